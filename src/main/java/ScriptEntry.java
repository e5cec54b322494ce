/**
 * Parses one script line of '@'-separated fields into an id, a numeric type and an argument
 * string, and supplies field helpers for it. getStringField returns the trimmed n-th field,
 * counting from 1, or "" when the line has fewer fields; e.g. field 3 of "5@1@a,b" is "a,b". On
 * failure parseIntField returns -1, and getIntField, which reads comma-separated fields, returns
 * -2.
 */
public final class ScriptEntry {
    public String args;
    public int id;
    public int type;

    public ScriptEntry(String line) {
        this.id = parseIntField(line, 1, (char)64);
        this.type = parseIntField(line, 2, (char)64);
        this.args = getStringField(line, 3, (char)64);
    }

    public static int parseIntField(String line, int n, char delimiter) {
        try {
            return Integer.parseInt(getStringField(line, n, delimiter));
        } catch (Exception e) {
            return -1;
        }
    }

    private static String getField(String line, int n) {
        return getStringField(line, n, ',');
    }

    public static String getStringField(String line, int n, char delimiter) {
        int start = -1;
        int current = 1;

        int end;
        do {
            end = line.indexOf(delimiter, start + 1);
            if (n == current) {
                if (end != -1) {
                    return line.substring(start + 1, end).trim();
                }
                return line.substring(start + 1, line.length()).trim();
            }

            if (end == -1) {
                return "";
            }

            ++current;
            start = end;
        } while(true);
    }

    public static int getIntField(String line, int n) {
        try {
            return Integer.parseInt(getField(line, n).trim());
        } catch (Exception e) {
            return -2;
        }
    }

    public static int parseId(String mapName) {
        // Parses the text after the first three characters, e.g. "abc12" gives 12; shorter names
        // or non-digits throw.
        return Integer.valueOf(mapName.substring(3));
    }
}

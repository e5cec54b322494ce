public final class ScriptEntry {
    public String args;
    public int id;
    public int type;

    public ScriptEntry(String line) {
        this.id = parseIntField(line, 1, (char)64);
        this.type = parseIntField(line, 2, (char)64);
        this.args = getStringField(line, 3, (char)64);
    }

    public static int parseIntField(String l, int n, char delimiter) {
        try {
            return Integer.parseInt(getStringField(l, n, delimiter));
        } catch (Exception e) {
            return -1;
        }
    }

    private static String getField(String l, int n) {
        return getStringField(l, n, ',');
    }

    public static String getStringField(String l, int n, char delimiter) {
        int start = -1;
        int c2 = 1;

        int end;
        do {
            end = l.indexOf(delimiter, start + 1);
            if (n == c2) {
                if (end != -1) {
                    return l.substring(start + 1, end).trim();
                }
                return l.substring(start + 1, l.length()).trim();
            }

            if (end == -1) {
                return "";
            }

            ++c2;
            start = end;
        } while(true);
    }

    public static int getIntField(String l, int n) {
        try {
            return Integer.parseInt(getField(l, n).trim());
        } catch (Exception e) {
            return -2;
        }
    }

    public static int parseId(String id) {
        return Integer.valueOf(id.substring(3));
    }
}

/*
 * Loads a script of ScriptEntry lines and runs them as a command queue. enqueueById copies an
 * entry, or the entries a type-99 entry lists, into pendingCommands and rewinds currentIndex to 0.
 * The caller then calls executeCurrent while hasPending is true; each call runs one command
 * against game state and advances the index. When the last pending command has run, the queue is
 * cleared and currentIndex returns to -1.
 */
import java.util.Vector;

public final class ScriptManager {
    /**
     * Index of the next command to run in pendingCommands; -1 means nothing is queued.
     */
    private static int currentIndex;
    public static Vector scriptLines;
    public static Vector pendingCommands;


    /**
     * Sets up the static vectors; loadScript adds to scriptLines, so an instance must be created
     * before the first load.
     */
    public ScriptManager() {
        scriptLines = new Vector(10,5);
        pendingCommands = new Vector(10,5);
        currentIndex = -1;
    }

    private static void resetAll() {
        if (scriptLines != null && scriptLines.size() > 0) {
            scriptLines.removeAllElements();
        }

        resetQueue();
    }

    public static void loadScript(String filename) {
        resetAll();
        TextFile file = new TextFile(filename);

        String line;
        while((line = file.readLine()) != null) {
            // Empty lines and lines starting with '#' are skipped; the check runs before trimming,
            // so an indented '#' line is still parsed.
            if (line.length() != 0 && !line.startsWith("#")) {
                scriptLines.addElement(new ScriptEntry(line.trim()));
            }
        }

        file.close();
    }

    private static void resetQueue() {
        if (pendingCommands != null && pendingCommands.size() > 0) {
            pendingCommands.removeAllElements();
        }

        currentIndex = -1;
    }

    public static boolean hasPending() {
        return currentIndex >= 0 && currentIndex < pendingCommands.size();
    }

    /**
     * Requires hasPending to be true; otherwise elementAt throws.
     */
    public static void executeCurrent() {
        ScriptEntry entry = (ScriptEntry)pendingCommands.elementAt(currentIndex);
        String args = entry.args;
        switch (entry.type) {
            case 0:
                // Arguments are a map name passed through parseId, then three comma-separated
                // integers; missing integers arrive as -2.
                GameState.setStart(ScriptEntry.parseId(ScriptEntry.getStringField(args, 1, ',')), ScriptEntry.getIntField(args, 2), ScriptEntry.getIntField(args, 3), ScriptEntry.getIntField(args, 4));
                MainMIDlet.gameView.setScreen(4);
                break;
            case 1:
                GameState.showMessage(args, 45);
                break;
            case 2:
                GameState.menuSelection = ScriptEntry.getIntField(args, 1);
                // Field 1 sets the menu selection, and field 2 is wrapped to 112 pixels for screen
                // 13.
                GameState.helpLines = MainMIDlet.wrapText(ScriptEntry.getStringField(args, 2, ','), GameState.textFont, 112);
                MainMIDlet.gameView.setScreen(13);
                break;
            case 3:
                MainMIDlet.gameView.restoreEnemies();
                break;
            case 4:
                GameState.screenGraphics.setColor(0);

                for(int i = 0; i != 30; ++i) {
                    GameState.screenGraphics.setClip(0, 0, 176, 208);
                    GameState.screenGraphics.fillRect(0, 0, 176, 208);
                }

                break;
            case 5:
                Transition.start(true, 3);
                break;
            case 6:
                GameState.taskFlags[ScriptEntry.getIntField(args, 1)] = 1;
                break;
            case 98:
                // '|'-separated tile changes: map id, x, y, tile code, redraw flag
                int cnt = 1;
                // Loops over '|' fields until one is empty, which getStringField returns once it
                // passes the last field.
                for(String change = ScriptEntry.getStringField(entry.args, cnt, '|'); change != null && !change.equals(""); change = ScriptEntry.getStringField(entry.args, ++cnt, '|')) {
                    int level = ScriptEntry.parseId(ScriptEntry.getStringField(change, 1, ',')),
                            x = ScriptEntry.parseIntField(change, 2, ','),
                            y = ScriptEntry.parseIntField(change, 3, ','),
                            state = ScriptEntry.parseIntField(change, 4, ','),
                            op = ScriptEntry.parseIntField(change, 5, ',');

                    // Op 1 also passes the change to setCellState; the loaded map below is updated
                    // whatever the op.
                    if (op == 1) {
                        MainMIDlet.gameView.setCellState(level, x, y, state);
                    }

                    if (level == GameState.levelId) {
                        // Replaces the thousands part of the cell and keeps its low three digits,
                        // e.g. cell 2015 with state 3 becomes 3015.
                        GameState.tileMap[y][x] = state * 1000 + GameState.tileMap[y][x] % 1000;
                    }
                }

                break;
            default:
                break;
        }

        ++currentIndex;
        // After the last command the queue is emptied, so the next enqueueById starts fresh.
        if (currentIndex >= pendingCommands.size()) {
            resetQueue();
        }

    }


    /**
     * Returns false only when id is unknown. Setting currentIndex to 0 restarts from the head even
     * if commands were already pending, so those run again.
     */
    public static boolean enqueueById(int id) {
        ScriptEntry entry = findById(id);
        if (entry == null) {
            return false;
        } else {
            // Type 99 lists the ids of other entries to queue
            if (entry.type == 99) {
                int subId;
                // getIntField returns -2 once the list runs out, which ends the loop; ids not
                // found are skipped, and nested type-99 entries are expanded recursively.
                for(int cnt = 1; (subId = ScriptEntry.getIntField(entry.args, cnt)) != -2; ++cnt) {
                    ScriptEntry subEntry = findById(subId);
                    if (subEntry != null) {
                        if (subEntry.type == 99) {
                            enqueueById(subEntry.id);
                        } else {
                            pendingCommands.addElement(subEntry);
                        }
                    }
                }
            } else {
                pendingCommands.addElement(entry);
            }
            currentIndex = 0;
        }
        return true;
    }

    private static ScriptEntry findById(int id) {
        ScriptEntry entry = null;

        // Searches from the end, so when two lines share an id the later one wins.
        for(int i = scriptLines.size() - 1; i >= 0; --i) {
            if ((entry = (ScriptEntry)scriptLines.elementAt(i)).id == id) {
                return entry;
            }
        }

        return null;
    }


}

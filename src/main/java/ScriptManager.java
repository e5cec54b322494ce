import java.util.Vector;

public final class ScriptManager {
    private static int currentIndex;
    public static Vector scriptLines;
    public static Vector pendingCommands;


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

    public static void executeCurrent() {
        ScriptEntry scr_cmd = (ScriptEntry)pendingCommands.elementAt(currentIndex);
        String cmd_args = scr_cmd.args;
        switch (scr_cmd.type) {
            case 0:
                GameState.setStart(ScriptEntry.parseId(ScriptEntry.getStringField(cmd_args, 1, ',')), ScriptEntry.getIntField(cmd_args, 2), ScriptEntry.getIntField(cmd_args, 3), ScriptEntry.getIntField(cmd_args, 4));
                MainMIDlet.gameView.setScreen(4);
                break;
            case 1:
                GameState.showMessage(cmd_args, 45);
                break;
            case 2:
                GameState.menuSelection = ScriptEntry.getIntField(cmd_args, 1);
                GameState.helpLines = MainMIDlet.wrapText(ScriptEntry.getStringField(cmd_args, 2, ','), GameState.textFont, 112);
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
                GameState.taskFlags[ScriptEntry.getIntField(cmd_args, 1)] = 1;
                break;
            case 98:
                // '|'-separated tile changes: map id, x, y, tile code, redraw flag
                int cnt = 1;
                for(String item_arg = ScriptEntry.getStringField(scr_cmd.args, cnt, '|'); item_arg != null && !item_arg.equals(""); item_arg = ScriptEntry.getStringField(scr_cmd.args, ++cnt, '|')) {
                    String substr = ScriptEntry.getStringField(item_arg, 1, ',');
                    int obj_id = ScriptEntry.parseId(substr),
                            x = ScriptEntry.parseIntField(item_arg, 2, ','),
                            y = ScriptEntry.parseIntField(item_arg, 3, ','),
                            field_code = ScriptEntry.parseIntField(item_arg, 4, ','),
                            op = ScriptEntry.parseIntField(item_arg, 5, ',');

                    if (op == 1) {
                        MainMIDlet.gameView.setCellState(obj_id, x, y, field_code);
                    }

                    if (obj_id == GameState.levelId) {
                        int i = y;
                        GameState.tileMap[i][x] = field_code * 1000 + GameState.tileMap[i][x] % 1000;
                    }
                }

                break;
            default:
                break;
        }

        ++currentIndex;
        if (currentIndex >= pendingCommands.size()) {
            resetQueue();
        }

    }


    public static boolean enqueueById(int id) {
        ScriptEntry entry = findById(id);
        if (entry == null) {
            return false;
        } else {
            // Type 99 lists the ids of other entries to queue
            if (entry.type == 99) {
                int subId;
                for(int cnt = 1; (subId = ScriptEntry.getIntField(entry.args, cnt)) != -2; ++cnt) {
                    ScriptEntry sentry = findById(subId);
                    if (sentry != null) {
                        if (sentry.type == 99) {
                            enqueueById(sentry.id);
                        } else {
                            pendingCommands.addElement(sentry);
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

        for(int i = scriptLines.size() - 1; i >= 0; --i) {
            if ((entry = (ScriptEntry)scriptLines.elementAt(i)).id == id) {
                return entry;
            }
        }

        return null;
    }


}

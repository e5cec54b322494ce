/*
 * Runs a full-screen tile-map game on a Nokia canvas, keeping level, map, player, camera and
 * inventory state mostly in static fields. Loading a level reads a binary map into tile, link,
 * object and enemy arrays. The image loaders then size and fill per-level image tables from those
 * arrays, and computeMapBounds turns the map size into the pixel limits that clampCamera uses to
 * place the 176×208 view around the player. Progress goes to an eight-record save store, whose
 * record order saveGame and loadGame must keep in step. A separate store holds a user string and
 * the coin count, and the drawing helpers clip, mirror, rotate or outline images and text.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that holds the whole game state. Because most fields are static, every loader and helper
 * below works on one shared level rather than on per-instance data.
 */
public final class GameState extends FullCanvas implements Runnable {

    public static final int[] colorTable;
    public static final int[] keysDown;
    public static final int[] indexTable;

    /**
     * Used by clampCamera when facing 0 to shrink the look-ahead margin: the margin is 208 minus
     * 48 minus this value.
     */
    private static int canvasWidth;
    /**
     * Used by clampCamera when facing 2 in the same way: the margin is 176 minus 48 minus this
     * value.
     */
    private static int canvasHeight;

    public static final String[] messages;

    public static int charWidth;

    public static int[] itemEquipped;

    public int cursorIndex;
    public int hillOffset;

    public static Graphics screenGraphics;

    private static Random random;

    private static boolean soundOn;

    private static Image cursorImage;
    private static Image bodyIcon;

    private static Image spriteSheet;
    private static Image[] buttonImages;

    private static boolean menuOpen;

    /**
     * Persisted as record 2 of the "721" store. loadRecordString parses it back in, and saveRecord
     * writes it out as decimal text.
     */
    private static int coins;

    /**
     * Indexed [row][column], with one short per tile read by loadMap in row-major order.
     */
    public static int[][] tileMap;
    /**
     * Each row holds two shorts followed by one byte, in the order loadMap reads them from the map
     * file.
     */
    public static int[][] mapLinks;
    /**
     * Each row holds two shorts and two bytes. Column 3 is the NPC type that loadNpcImages uses as
     * an index into its 27-slot image table.
     */
    public static int[][] enemyList;

    /**
     * Map size in tiles. computeMapBounds multiplies both values by 16 to get the pixel size, so
     * they must be set by loadMap first.
     */
    private static int mapCols;
    private static int mapRows;
    private static int mapWidth;
    private static int mapHeight;

    /**
     * Always set to 88, half the screen width, and used by clampCamera as the player x below which
     * the camera sticks to the left edge.
     */
    private static int bonusTimer;
    /**
     * The player x at or beyond which the camera sticks to the right edge: map width minus 88.
     */
    private static int cameraMaxX;
    /**
     * Half the screen height (104). At or above this player y the camera stays at the top edge,
     * and cameraMaxY plays the same role for the bottom edge.
     */
    private static int cameraMinY;
    private static int cameraMaxY;

    private static int cameraX;
    private static int cameraY;

    /**
     * Player position in map pixels. It is stored in save record 1 and drives camera placement.
     */
    private static int playerX;
    private static int playerY;

    private static Image bannerImage;

    private static Image[] npcImages;

    private static Image[] characterImages;

    private static Image effectImage;

    public static int levelId;

    /**
     * Four shorts per object. Its length sizes characterImages, with two extra slots for levels 16
     * to 18.
     */
    public static int[][] objectBounds;

    /**
     * Direction code 0 to 3. clampCamera mode 1 uses it to choose the axis and side on which to
     * keep look-ahead room.
     */
    public static int facing;

    private static int[] playerStats;

    public static int[][] enemyBounds;

    public static Sprite conduit;

    /**
     * Holds int[3] entries. saveGame writes them in vector order as three fields each in record 5.
     */
    private static Vector bagItems;

    /**
     * Six rows of four values, saved and restored in record 6 by identical nested loops so that
     * field numbers line up.
     */
    private int[][] equipSlots = {
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0}
    };

    /**
     * Holds Warp objects, each saved as four fields in record 4. saveGame walks the vector from
     * the end, while loadGame appends in field order, so a save and reload leaves the entries in
     * reverse order.
     */
    public Vector cellUpdates = new Vector(20);

    public static boolean debugMode;

    private static int[][] counters;

    /**
     * Only column 1 of each row is persisted, in record 3. Column 0 keeps its initial values.
     */
    private int[][] grid = {
        {1, 1},
        {20, 1}
    };

    /**
     * Rebuilds the NPC image table for the enemy types on the current map. Dropping the old table
     * and calling the collector first lets the previous level's images be reclaimed before new
     * ones load. Each type loads at most once because a filled slot is skipped. Types 25 and 26
     * reuse the images of types 11 and 6, each paired with its own palette file through
     * loadSplitImage.
     */
    private void loadNpcImages() {
        npcImages = null;
        System.gc();
        // With no enemies the table stays null and the fixed slots 21 and 22 below are not loaded
        // either.
        if (enemyList == null || enemyList.length == 0) {
            return;
        } else {
            npcImages = new Image[27];
        }
        for (int i = enemyList.length - 1; i >= 0; i--) {
            if (npcImages[enemyList[i][3]] == null) {
                // Type 25 is handled only here. The else-if below excludes it, so it is not loaded
                // a second time by the generic name.
                if (enemyList[i][3] == 25) {
                    npcImages[enemyList[i][3]] = loadSplitImage("/npc/npc_11.png", "npc/npc_25_plte0.plte");
                }
                if (enemyList[i][3] == 26) {
                    npcImages[enemyList[i][3]] = loadSplitImage("/npc/npc_6.png", "npc/npc_26_plte0.plte");
                } else if (enemyList[i][3] != 25) {
                    // Any other type n loads from "npc/npc_n". For example, type 7 resolves
                    // through loadImage to "/npc/npc_7.png".
                    npcImages[enemyList[i][3]] = loadImage(new StringBuffer().append("npc/npc_").append(enemyList[i][3]).toString());
                }
            }
        }
        // Slots 21 and 22 are filled whenever the map has any enemy, even if no enemy on it has
        // those types.
        npcImages[21] = loadImage("npc/npc_21");
        npcImages[22] = loadImage("npc/npc_22");
    }

    /**
     * Loads the scenery images for the current level into characterImages. The slot order of each
     * level's case is the order the rest of the game indexes them by.
     */
    private void loadObjectImages() {
        characterImages = null;
        System.gc();
        if (objectBounds != null && objectBounds.length > 0) {
            // Levels 16 to 18 get two more slots than the map has objects, because their case
            // below fills six slots.
            if (levelId >= 16 && levelId <= 18) {
                characterImages = new Image[objectBounds.length + 2];
            } else {
                characterImages = new Image[objectBounds.length];
            }
        }
        switch (levelId) {
            case 0:
                characterImages[0] = loadImage("object/house1");
                characterImages[1] = loadImage("object/house2");
                characterImages[2] = loadImage("object/house3");
                characterImages[3] = loadImage("object/house4");
                characterImages[4] = loadImage("object/tree1");
                characterImages[5] = loadImage("object/tree2");
                characterImages[6] = loadImage("object/fish");
                characterImages[7] = loadImage("object/door");
                // Slots 8 and 9 are cleared explicitly. drawImageAt skips null images, so those
                // objects draw nothing.
                characterImages[8] = null;
                characterImages[9] = null;
                // Only level 0 builds the conduit sprite, from its image plus a separate binary
                // description loaded by loadSpriteFile.
                conduit = new Sprite("/object/conduit.png");
                loadSpriteFile(conduit, "/object/conduit.bin");
                break;
            case 1:
                characterImages[0] = loadImage("object/house2");
                characterImages[1] = loadImage("object/tree1");
                break;
            case 2:
                characterImages[0] = loadImage("object/house2");
                characterImages[1] = loadImage("object/tree1");
                characterImages[2] = loadImage("object/tree2");
                break;
            // Level 7 and any level without a case load no scenery, and the table keeps only
            // nulls.
            case 7:
                break;
            case 3:
                characterImages[0] = loadImage("object/tree1");
                characterImages[1] = loadImage("object/house3");
                break;
            case 4:
                characterImages[0] = loadImage("object/cup");
                break;
            case 5:
            case 8:
            case 9:
            case 10:
            case 24:
            case 28:
                characterImages[0] = loadImage("object/guizi0");
                break;
            default:
                break;
            case 11:
                characterImages[0] = loadImage("object/house3");
                characterImages[1] = loadImage("object/tree1");
                characterImages[2] = loadImage("object/tree2");
                characterImages[3] = loadImage("object/house4");
                characterImages[4] = loadImage("object/tree5");
                characterImages[5] = loadImage("object/house1");
                characterImages[6] = loadImage("object/house2");
                break;
            case 12:
                characterImages[0] = loadImage("object/tree1");
                characterImages[1] = loadImage("object/tree2");
                characterImages[2] = loadImage("object/house3");
                characterImages[3] = loadImage("object/house1");
                characterImages[4] = loadImage("object/tree5");
                break;
            case 13:
            case 14:
                characterImages[0] = loadImage("object/tree1");
                characterImages[1] = loadImage("object/tree2");
                characterImages[2] = loadImage("object/house2");
                break;
            case 15:
                characterImages[0] = loadImage("object/tree2");
                characterImages[1] = loadImage("object/tree1");
                break;
            case 16:
            case 17:
            case 18:
                characterImages[0] = loadImage("object/1");
                characterImages[1] = loadImage("object/2");
                characterImages[2] = loadImage("object/3");
                characterImages[3] = loadImage("object/4");
                characterImages[4] = loadImage("object/fire1");
                characterImages[5] = loadImage("object/fire2");
                break;
            case 19:
                characterImages[0] = loadImage("object/tree3");
                characterImages[1] = loadImage("object/tree4");
                characterImages[2] = loadImage("object/house5");
                characterImages[3] = loadImage("object/house6");
                break;
            case 20:
                characterImages[0] = loadImage("object/house5");
                characterImages[1] = loadImage("object/tree3");
                characterImages[2] = loadImage("object/tree4");
                break;
            case 21:
                characterImages[0] = loadImage("object/tree3");
                characterImages[1] = loadImage("object/tree4");
                break;
            case 22:
                characterImages[0] = loadImage("object/tree3");
                break;
            case 23:
                characterImages[0] = loadImage("object/tree3");
                characterImages[1] = loadImage("object/tree4");
                characterImages[2] = loadImage("object/house5");
                break;
            case 26:
                characterImages[0] = loadImage("object/tree4");
                break;
            case 27:
                characterImages[0] = loadImage("object/tree1");
                characterImages[1] = loadImage("object/tree2");
                characterImages[2] = loadImage("object/house3");
                characterImages[3] = loadImage("object/house1");
                break;
        }
    }

    /**
     * Writes the whole progress state as eight comma-terminated text records into store "supermm1"
     * and returns whether that succeeded. loadGame reads records 1 to 8 in this same order, so
     * adding or moving a record needs the matching change there.
     */
    private boolean saveGame() {
        int i = 0;
        boolean result;
        try {
            SaveStore store = new SaveStore("supermm1");
            // Refuses to save when under 1024 bytes are free. It returns false before reset, so
            // the previous save stays intact.
            if (store.store.getSizeAvailable() < 1024) {
                store.close();
                return false;
            }
            store.reset();

            String menuFlag;
            // Record 1 has the layout "menu,debug,playerX,playerY,levelId,", with each flag stored
            // as 1 or 0. For example, menu open, debug off, player at (40,96) on level 3 gives
            // "1,0,40,96,3,".
            if (menuOpen == true) {
                menuFlag = "1,";
            } else {
                menuFlag = "0,";
            }
            String debugFlag;
            if (debugMode == true) {
                debugFlag = new StringBuffer().append(menuFlag).append(1).append(",").toString();
            } else {
                debugFlag = new StringBuffer().append(menuFlag).append(0).append(",").toString();
            }

            String saveString;
            saveString = new StringBuffer().append(debugFlag).append(playerX).append(",").append(playerY).append(",").append(levelId).append(",").toString();
            store.appendRecord(saveString);

            saveString = "";
            // Stats are written from the last index down. For a three-element array the record is
            // stats[2],stats[1],stats[0], which loadGame maps back with field = length - index.
            i = playerStats.length - 1;
            while (i >= 0) {
                saveString = new StringBuffer().append(saveString).append(playerStats[i]).append(",").toString();
                i--;
            }
            store.appendRecord(saveString);

            saveString = "";
            for (i = grid.length - 1; i >= 0; i--) {
                saveString = new StringBuffer().append(saveString).append(grid[i][1]).append(",").toString();
            }
            store.appendRecord(saveString);

            saveString = "";
            Warp warp;
            if (cellUpdates.size() > 0) {
                for (i = cellUpdates.size() - 1; i >= 0; i--) {
                    warp = (Warp) cellUpdates.elementAt(i);
                    saveString = new StringBuffer().append(saveString).append(warp.x).append(",").append(warp.y).append(",").append(warp.targetX).append(",").append(warp.targetY).append(",").toString();
                }
            }
            store.appendRecord(saveString);

            saveString = "";
            int[] iArr;
            int size;
            // Bag items are written in vector order, three fields per item. loadGame rebuilds them
            // in the same order.
            if ((size = bagItems.size()) > 0) {
                i = 0;
                while (i < size) {
                    iArr = (int[]) bagItems.elementAt(i);
                    saveString = new StringBuffer().append(saveString).append(iArr[0]).append(",").append(iArr[1]).append(",").append(iArr[2]).append(",").toString();
                    i++;
                }
            }
            store.appendRecord(saveString);

            saveString = "";
            // Equipment is written from the last row and last column backwards. loadGame walks the
            // same loops with a field counter starting at 1, so each value returns to its own
            // cell.
            for (i = equipSlots.length - 1; i >= 0; i--) {
                for (int j = equipSlots[i].length - 1; j >= 0; j--) {
                    saveString = new StringBuffer().append(saveString).append(equipSlots[i][j]).append(",").toString();
                }
            }
            store.appendRecord(saveString);

            saveString = "";
            for (i = itemEquipped.length - 1; i >= 0; i--) {
                saveString = new StringBuffer().append(saveString).append(itemEquipped[i]).append(",").toString();
            }
            store.appendRecord(saveString);
            saveString = "";
            // Only column 1 of each counter row is stored, from the last row to the first.
            for (i = counters.length - 1; i >= 0; i--) {
                saveString = new StringBuffer().append(saveString).append(counters[i][1]).append(",").toString();
            }
            store.appendRecord(saveString);
            store.close();
            result = true;
        } catch (Exception ex) {
            System.out.println("222222222222");
            result = false;
        }
        // Runs after both success and failure, to reclaim the many temporary strings built above.
        System.gc();
        return result;
    }

    /**
     * Restores the state written by saveGame from store "supermm1" and returns true on success. A
     * missing first record, or one reading "new", counts as no save and returns false without
     * changing any state. Every ScriptEntry.getField call here numbers fields from 1, in the same
     * order saveGame appended them.
     */
    private boolean loadGame() {
        try {
            SaveStore store = new SaveStore("supermm1");
            String recordString = store.readString(1);
            if (recordString == null || recordString.equals("new")) {
                store.close();
                return false;
            }

            int i;

            // The flags are set only for stored values 1 or 0. Any other value leaves the current
            // setting unchanged.
            if ((i = ScriptEntry.getField(recordString, 1)) == 1) {
                menuOpen = true;
            } else if (i == 0) {
                menuOpen = false;
            }

            if ((i = ScriptEntry.getField(recordString, 2)) == 1) {
                debugMode = true;
            } else if (i == 0) {
                debugMode = false;
            }

            playerX = ScriptEntry.getField(recordString, 3);
            playerY = ScriptEntry.getField(recordString, 4);
            levelId = ScriptEntry.getField(recordString, 5);

            recordString = store.readString(2);
            for (i = playerStats.length - 1; i >= 0; i--) {
                // This is the inverse of the save order. Index i reads field length - i, so with
                // length 3, index 2 reads field 1 and index 0 reads field 3.
                playerStats[i] = ScriptEntry.getField(recordString, playerStats.length - i);
            }

            recordString = store.readString(3);
            for (i = grid.length - 1; i >= 0; i--) {
                grid[i][1] = ScriptEntry.getField(recordString, grid.length - i);
            }

            recordString = store.readString(4);
            // Clears the old warps before reading, so that reloading does not add to entries
            // already in memory.
            if (cellUpdates.size() > 0) {
                cellUpdates.removeAllElements();
            }
            // fields are read in groups of four until a negative value ends the record
            int[] iArr = new int[4];
            int c = 0;
            int value;
            for (i = 1; (value = ScriptEntry.getField(recordString, i)) >= 0; i++) {
                iArr[c] = value;
                // A Warp is created only after the fourth value of a group. A trailing group of
                // fewer than four values is dropped.
                if (++c > 3) {
                    c = 0;
                    cellUpdates.addElement(new Warp(iArr[0], iArr[1], iArr[2], iArr[3]));
                    iArr = new int[4];
                }
            }

            recordString = store.readString(5);
            if (bagItems.size() > 0) {
                bagItems.removeAllElements();
            }
            // groups of three; -1 is a valid stored value here
            iArr = new int[3];
            c = 0;
            for (i = 1; (value = ScriptEntry.getField(recordString, i)) >= -1; i++) {
                iArr[c] = value;
                // A new array is allocated after each item because the vector keeps a reference to
                // the filled one.
                if (++c > 2) {
                    c = 0;
                    bagItems.addElement(iArr);
                    iArr = new int[3];
                }
            }

            recordString = store.readString(6);
            int index = 1;
            // Same loop shape and order as saveGame, with index advancing once per cell from 1 to
            // 24 across the six rows of four.
            for (c = equipSlots.length - 1; c >= 0; c--) {
                for (i = equipSlots[c].length - 1; i >= 0; i--) {
                    equipSlots[c][i] = ScriptEntry.getField(recordString, index);
                    index++;
                }
            }

            recordString = store.readString(7);
            c = 1;
            for (i = itemEquipped.length - 1; i >= 0; i--) {
                itemEquipped[i] = ScriptEntry.getField(recordString, c);
                c++;
            }

            recordString = store.readString(8);
            c = 1;
            for (i = counters.length - 1; i >= 0; i--) {
                counters[i][1] = ScriptEntry.getField(recordString, c);
                c++;
            }
            store.close();
            return true;
        } catch (Exception e) {
            // Any exception ends the load with false. Fields assigned before the exception keep
            // their new values.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Turns a name such as "object/tree1" into the resource "/object/tree1.png". It returns null
     * instead of throwing when the image cannot be created, and callers pass that null on to the
     * drawing helpers.
     */
    private static Image loadImage(String filename) {
        Image img = null;
        try {
            img = Image.createImage(new StringBuffer().append("/").append(filename).append(".png").toString());
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("create img ").append(filename).append(".png error.").toString());
        }
        return img;
    }

    /**
     * Skips null images, so images that failed to load simply do not appear.
     */
    private static void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    /**
     * Draws the text eight times in the outline colour, shifted one pixel in each direction
     * including the diagonals, then once in the fill colour on top. For text at (10,20) the
     * outline copies cover x 9 to 11 and y 19 to 21. The font is set here, so callers need not set
     * it.
     */
    private static void drawOutlinedText(Graphics g, int cx, int cy, String text, int outlineColor, int fillColor, int anchor) {
        g.setColor(outlineColor);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL));
        g.drawString(text, cx + 1, cy, anchor);
        g.drawString(text, cx - 1, cy, anchor);
        g.drawString(text, cx, cy + 1, anchor);
        g.drawString(text, cx, cy - 1, anchor);
        g.drawString(text, cx + 1, cy + 1, anchor);
        g.drawString(text, cx - 1, cy - 1, anchor);
        g.drawString(text, cx + 1, cy - 1, anchor);
        g.drawString(text, cx - 1, cy + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, cx, cy, anchor);
    }

    /**
     * Copies the clipW by clipH region at (srcX,srcY) of the image to (dstX,dstY). It does this by
     * drawing the whole image shifted so the region lands at the destination and clipping to it;
     * anchor 20 is TOP|LEFT. Afterwards the clip becomes the full 176×208 screen, not the clip the
     * caller had before.
     */
    private static void drawImageClipped(Image img, int srcX, int srcY, int clipW, int clipH, Graphics g, int dstX, int dstY) {
        g.setClip(dstX, dstY, clipW, clipH);
        if (img != null) {
            g.drawImage(img, dstX - srcX, dstY - srcY, 20);
        }
        g.setClip(0, 0, 176, 208);
    }

    // draws the region one column at a time, mirrored horizontally
    private static void drawImageMirrored(Graphics g, Image img, int x, int y, int srcX, int srcY, int width, int height) {
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // For column n the one-pixel clip at x+n shows source column srcX+width-1-n. With width 3,
        // n=0 shows srcX+2 and n=2 shows srcX, which reverses the region left to right.
        for (int n = 0; n < width; n++) {
            g.setClip(x + n, y, 1, height);
            g.drawImage(img, (x + n) - srcX - width + n + 1, y - srcY, 0);
        }
        // The clip is restored at the origin with the old width and height. The old clip origin is
        // not kept.
        g.setClip(0, 0, oldClipW, oldClipH);
    }

    /**
     * Draws the srcW by srcH region of the image at (dstX,dstY) after a transform chosen by
     * rotation code, using Nokia DirectGraphics for anything but code 0. Each case clips to the
     * destination box and shifts the draw point so that, once the whole image is transformed, the
     * chosen region lands inside that box. The caller's full clip rectangle is restored at the
     * end.
     */
    private static void drawImageRotated(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY, int rotation) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        if (rotation == 0) {
            g.setClip(dstX, dstY, srcW, srcH);
            g.drawImage(img, dstX - srcX, dstY - srcY, 0);
        } else {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            switch (rotation) {
                // Code 2 becomes DirectGraphics.FLIP_HORIZONTAL (8192). Mirroring moves the
                // region's left edge to width - srcX - srcW. For example, with image width 64,
                // srcX 16 and srcW 16, the draw point moves 32 pixels left.
                case 2:
                    g.setClip(dstX, dstY, srcW, srcH);
                    rotation = 8192;
                    dstX -= (img.getWidth() - srcX) - srcW;
                    dstY -= srcY;
                    break;
                // Code 3 applies the mirrored offsets on both axes and passes the code itself
                // unchanged to DirectGraphics, as the default case also does.
                case 3:
                    g.setClip(dstX, dstY, srcW, srcH);
                    dstX -= (img.getWidth() - srcX) - srcW;
                    dstY -= (img.getHeight() - srcY) - srcH;
                    break;
                default:
                    break;
                // Codes 5 and 6 become 270 and 90 degree rotations. The clip swaps width and
                // height because the rotated region is srcH wide and srcW tall.
                case 5:
                    g.setClip(dstX, dstY, srcH, srcW);
                    rotation = 270;
                    dstX -= (img.getHeight() - srcY) - srcH;
                    dstY -= srcX;
                    break;
                case 6:
                    g.setClip(dstX, dstY, srcH, srcW);
                    rotation = 90;
                    dstX -= srcY;
                    dstY -= (img.getWidth() - srcX) - srcW;
                    break;
            }
            dg.drawImage(img, dstX, dstY, 0, rotation);
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Returns a value from min to max, both included. For min 2 and max 5, the remainder is taken
     * mod 4, giving 2 to 5. Equal bounds return min without touching the generator.
     */
    private static int randomInRange(int min, int max) {
        if (min == max) {
            return min;
        }
        return min + Math.abs(random.nextInt()) % ((max + 1) - min);
    }

    /**
     * Reads a record from the store "721", creating the store if needed. Record 1 is returned as
     * text. Record 2 is parsed into coins and "" is returned, and any other id also gives "".
     * Every path closes the store before returning, and an Error is rethrown after closing.
     */
    private static String loadRecordString(int recordId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("721", true);
            // A store with no records is seeded with an empty record 1 and the current coin count
            // as record 2. "" is returned without reading, so coins keeps its in-memory value on
            // first run.
            if (rs.getNumRecords() == 0) {
                byte[] b = "".getBytes();
                rs.addRecord(b, 0, b.length);
                b = String.valueOf(coins).getBytes();
                rs.addRecord(b, 0, b.length);
                String result = "";
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (Exception e) {
                    System.err.println(e.toString());
                }
                return result;
            }
            byte[] data = rs.getRecord(recordId);
            if (recordId == 1) {
                String str = new String(data);
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (Exception e2) {
                    System.err.println(e2.toString());
                }
                return str;
            } else if (recordId == 2) {
                // A record that is not a decimal integer throws here. The outer handler closes the
                // store and returns "", leaving coins unchanged.
                coins = Integer.parseInt(new String(data));
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (Exception e3) {
                    System.err.println(e3.toString());
                }
                return "";
            } else {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (Exception e4) {
                    System.err.println(e4.toString());
                }
                return "";
            }
        } catch (Exception rse) {
            rse.printStackTrace();
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e5) {
                System.err.println(e5.toString());
            }
            return "";
        } catch (Error err) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e6) {
                System.err.println(e6.toString());
            }
            throw err;
        }
    }

    /**
     * Overwrites record 1 with the current user text, or record 2 with the coin count. Any other
     * id opens and closes the store without writing. It assumes loadRecordString has already
     * created both records, since setRecord cannot create them.
     */
    public static void saveRecord(int recordId) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore("721", true);
            if (recordId == 1) {
                data = MainMIDlet.currentUser.getBytes();
            } else if (recordId == 2) {
                data = String.valueOf(coins).getBytes();
            }
            if (data != null) {
                rs.setRecord(recordId, data, 0, data.length);
            }
        } catch (Exception rse) {
            rse.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                System.err.println(e.toString());
            }
        }
    }

    /**
     * Reads "/m/map<levelId>.bin": a column count and a row count as shorts, then rows times
     * columns tile shorts in row-major order. Four counted tables follow: links (short, short,
     * byte), object bounds (four shorts), enemies (short, short, byte, byte) and enemy bounds
     * (four shorts). Each table is filled from its last index to its first, so the first entry in
     * the file ends up at the highest index. For example, level 3 reads "/m/map3.bin".
     */
    private static void loadMap() {
        String mapFile = new StringBuffer().append("/m/map").append(String.valueOf(levelId)).append(".bin").toString();
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(mapFile.getClass().getResourceAsStream(mapFile));
            mapCols = dis.readShort();
            mapRows = dis.readShort();
            int cols = mapCols;
            int rows = mapRows;
            tileMap = new int[rows][cols];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    tileMap[r][c] = dis.readShort();
                }
            }
            mapLinks = new int[dis.readShort()][3];
            for (int i = mapLinks.length - 1; i >= 0; i--) {
                mapLinks[i][0] = dis.readShort();
                mapLinks[i][1] = dis.readShort();
                mapLinks[i][2] = dis.readByte();
            }
            objectBounds = new int[dis.readShort()][4];
            for (int i2 = objectBounds.length - 1; i2 >= 0; i2--) {
                objectBounds[i2][0] = dis.readShort();
                objectBounds[i2][1] = dis.readShort();
                objectBounds[i2][2] = dis.readShort();
                objectBounds[i2][3] = dis.readShort();
            }
            enemyList = new int[dis.readShort()][4];
            for (int i3 = enemyList.length - 1; i3 >= 0; i3--) {
                enemyList[i3][0] = dis.readShort();
                enemyList[i3][1] = dis.readShort();
                enemyList[i3][2] = dis.readByte();
                enemyList[i3][3] = dis.readByte();
            }
            enemyBounds = new int[dis.readShort()][4];
            for (int i4 = enemyBounds.length - 1; i4 >= 0; i4--) {
                enemyBounds[i4][0] = dis.readShort();
                enemyBounds[i4][1] = dis.readShort();
                enemyBounds[i4][2] = dis.readShort();
                enemyBounds[i4][3] = dis.readShort();
            }
            dis.close();
            dis = null;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e2) {
                // nothing more to release
            }
        }
    }

    /**
     * Must run after loadMap, because it derives pixel sizes from the tile counts at 16 pixels per
     * tile. The edge thresholds are half the 176×208 screen. For example, a 30-column map is 480
     * pixels wide and the camera pins right once the player x reaches 392.
     */
    private static void computeMapBounds() {
        mapWidth = mapCols << 4;
        mapHeight = mapRows << 4;
        bonusTimer = 88;
        cameraMaxX = mapWidth - 88;
        cameraMinY = 104;
        cameraMaxY = mapHeight - 104;
    }

    /**
     * Mode 0 snaps the camera so the player is centred, pinned to the map edges. Mode 1 moves the
     * camera gradually so there is room ahead of the player in the facing direction, while
     * steering the other axis back toward screen centre. Other modes leave the camera unchanged.
     */
    private static void clampCamera(int mode) {
        int limit = 0;
        switch (mode) {
            case 0:
                if (playerX <= bonusTimer) {
                    cameraX = 0;
                } else if (playerX >= cameraMaxX) {
                    // At the right edge the view shows the last 176 pixels. For a 480-pixel map
                    // with the player at x 400, cameraX becomes 304.
                    cameraX = (mapWidth - 176);
                } else {
                    cameraX = playerX - 88;
                }
                if (playerY <= cameraMinY) {
                    cameraY = 0;
                    return;
                } else if (playerY >= cameraMaxY) {
                    cameraY = (mapHeight - 208);
                    return;
                } else {
                    cameraY = playerY - 104;
                    return;
                }
            case 1:
                switch (facing) {
                    case 0:
                        // Facing 0 wants the margin 208 minus 48 minus canvasHeight, but never
                        // more than the player's y. When offsetY(playerY) falls below that margin,
                        // cameraY drops by the speedStep of the shortfall.
                        limit = 208 - (48 + canvasHeight);
                        if (playerY < limit) {
                            limit = playerY;
                        }
                        if (offsetY(playerY) < limit) {
                            cameraY -= speedStep(offsetY(playerY), limit);
                        }
                        // The side axis has a three-pixel dead zone around the screen centre of
                        // 88. Only below 87 or above 89 is cameraX stepped back toward it.
                        if (centerX() < 87) {
                            cameraX -= speedStep(centerX(), 87);
                            return;
                        } else if (centerX() > 89) {
                            cameraX += speedStep(centerX(), 89);
                            return;
                        } else {
                            return;
                        }
                    case 1:
                        // Facing 1 wants 160 pixels of room below the player, reduced to the
                        // distance left to the map bottom. It measures the current room as 208
                        // minus offsetY(playerY).
                        limit = 160;
                        if (mapHeight - playerY < 160) {
                            limit = mapHeight - playerY;
                        }
                        if (208 - offsetY(playerY) < limit) {
                            cameraY += speedStep(208 - offsetY(playerY), limit);
                        }
                        if (centerX() < 87) {
                            cameraX -= speedStep(centerX(), 87);
                            return;
                        } else if (centerX() > 89) {
                            cameraX += speedStep(centerX(), 89);
                            return;
                        } else {
                            return;
                        }
                    case 2:
                        // Facing 2 mirrors facing 0 on the horizontal axis, with canvasWidth and
                        // the 176-pixel width. The vertical dead zone is 103 to 105, around the
                        // centre of 104.
                        limit = 176 - (48 + canvasWidth);
                        if (playerX < limit) {
                            limit = playerX;
                        }
                        if (offsetX(playerX) < limit) {
                            cameraX -= speedStep(offsetX(playerX), limit);
                        }
                        if (centerY() < 103) {
                            cameraY -= speedStep(centerY(), 103);
                            return;
                        } else if (centerY() > 105) {
                            cameraY += speedStep(centerY(), 105);
                            return;
                        } else {
                            return;
                        }
                    case 3:
                        // Facing 3 wants 128 pixels of room to the right, reduced to the distance
                        // left to the map's right edge. The break after it falls through to the
                        // default return.
                        limit = 128;
                        if (mapWidth - playerX < 128) {
                            limit = mapWidth - playerX;
                        }
                        if (176 - offsetX(playerX) < limit) {
                            cameraX += speedStep(176 - offsetX(playerX), limit);
                        }
                        if (centerY() < 103) {
                            cameraY -= speedStep(centerY(), 103);
                            return;
                        } else if (centerY() > 105) {
                            cameraY += speedStep(centerY(), 105);
                            return;
                        }
                        break;
                }
            default:
                return;
        }
    }
}

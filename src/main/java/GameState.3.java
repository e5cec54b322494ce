/*
 * Drives screen changes and stage loading for a full-screen game canvas. setScreen records the new
 * state, resets per-screen counters and loads the images each screen needs, but only while their
 * fields are still null, so resources persist across screens until releaseImages drops them.
 * Screen 4 either diverts to a level dialog or shows a loading screen and hands stage preparation
 * to a background thread that calls enterStage. enterStage clears per-stage lists, builds sprites,
 * reads the enemy, smoke and chick tables for the current levelId and loads the map, calling
 * advanceTick after each step so frameTick measures progress. levelId selects every per-level
 * resource file, so it must be set before screen 4 is requested.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable {
    public static final int[] keysLeft;
    public static final int[] colorTable;
    public static final int[] keysDown;
    public static final int[] speedTable;
    public static final int[] gridIndices;
    public static final int[] indexTable;
    public static final int[] cancelKeys;
    private static String firstText;
    private static String downloadKey;
    private static int canvasWidth;
    private static int canvasHeight;
    public static final String[] messages;
    private static int pendingState;
    public static final Font labelFont;
    public int cursorIndex;
    public int[] anchor = new int[3];
    public int[] itemSlots = new int[50];
    private static Random random;
    /**
     * Current screen id. setScreen writes it before doing any setup, while enterStage writes it
     * only after the whole stage has loaded.
     */
    public static int gameState;
    public static Font textFont;
    public static int[] inventory;
    private static Image[] frameImages;
    public static int frameCounter;
    public static int menuSelection;
    public static int offsetZ;
    private static int comboFlag;
    private static Image cursorImage;
    private static Image bodyIcon;
    private static Image spriteSheet;
    private static Image backdropImage;
    private static Image bootsIcon;
    private static Image fontImage;
    private static Image frameImage;
    private static Image buttonBg;
    private static Image titleImage;
    private static Image backdrop;
    private static Image panelBg;
    private static Image heartIcon;
    private static Image coinIcon;
    private static Image cloudImage;
    private static Image arrowIcon;
    private static Image donghuaD;
    private static Image[] buttonImages;
    private static Image[] heroImages;
    private static boolean menuOpen;
    private static boolean pauseFlag;
    private static int animationIndex;
    public static String[] helpLines;
    public static int coins;
    private static Image[] effectImages;
    private static Vector bombs;
    private static Vector buffList;
    private static Vector dropList;
    private static int mapRows;
    private static int mapHeight;
    private static Image bannerImage;
    private static Image[] npcImages;
    private static Image effectImage;
    public static int levelId;
    /**
     * Loading-progress counter. Screen 4 zeroes it before a stage load, and advanceTick raises it
     * by one after each preparation step.
     */
    private int frameTick;
    private static Image[] arrowImages;
    private static Image hpImage;
    private static Vector effectList;
    private static Vector arrowList;
    private static int[] playerStats;
    private static int[][] arrowCoords;
    public static int[][] activeEnemies;
    private static int[][] enemyPositions;
    public int[][] dirFree;
    public static Sprite bgLayer;
    public static Sprite attackSkill;
    public static Sprite[] heroSprites;
    public static Sprite attackAnim;
    public static Sprite birdSprite;
    private static int[][] birdData;
    public static Sprite smokeSprite;
    private static int[][] shots;
    public static Sprite chickSprite;
    public static Sprite bgSprite;
    private static int[][] chickData;
    public static Sprite harmSprite;
    private static Vector pendingHits;
    private static Vector armorList;
    private static Vector accessoryList;
    private static Vector bullets;
    private static Sprite[] enemySprites;
    private static int[] enemyAnimFrame;
    private static int[] enemyAnim;
    private static int[][] attackTable;
    private static Image[] packImages;
    private static Image[] talentImages;
    private static Image[] bowImages;
    public Image backImage;
    public static boolean debugMode;
    /**
     * Rows of {level id, claimed flag}. claimStageFlag sets the flag to 1, and entering screen 2
     * resets every flag to 0.
     */
    private static int[][] counters;
    private Vector dialogLines = new Vector();
    private int dialogIndex;
    /**
     * Rows of {level id, flag} read by hasSpecialEvent. With these values, levels 1 and 0x14 (20)
     * match, because both rows carry a flag of 1.
     */
    private int[][] grid = new int[][]{{1, 1}, {0x14, 1}};
    /**
     * Receives the enemy table from enemyPositions' sibling activeEnemies when hasSpecialEvent
     * matches. This leaves activeEnemies null for that stage.
     */
    private int[][] pathGrid;
    /**
     * Set to -1 at the start of every stage load.
     */
    private static long countdownStart;

    /**
     * Switches to screen state. gameState is stored, animationIndex is zeroed and pauseFlag is
     * cleared before the per-screen setup, so every branch starts from the same animation state.
     * Unknown states, including 9 and 12, only get that common reset.
     */
    public final void setScreen(int state) {
        gameState = state;
        animationIndex = 0;
        pauseFlag = false;
        switch (state) {
            case -2: {
                // frameImages is filled as a unit from ota/1 to ota/6, so a null in slot 0 stands
                // for all six being unloaded.
                if (frameImages[0] == null) {
                    for (int i = 0; i < 6; i++) {
                        String res = "ota/" + (i + 1);
                        frameImages[i] = loadImage(res);
                    }
                }
                frameCounter = 0;
                offsetZ = 0;
                setToastMessages(null, null);
                return;
            }
            case -1: {
                frameCounter = 0;
                menuSelection = 0;
                if (frameImages[0] == null) {
                    for (int i = 0; i < 6; i++) {
                        String res = "ota/" + (i + 1);
                        frameImages[i] = loadImage(res);
                    }
                }
                if (backdropImage == null) {
                    backdropImage = loadImage("menu");
                }
                if (buttonBg == null) {
                    buttonBg = loadImage("fangxiang");
                }
                if (heroImages[0] == null) {
                    heroImages[0] = loadImage("mm1");
                }
                initScreen();
                setToastMessages("确定", "退出");
                return;
            }
            case 0:
                frameCounter = 0;
                menuSelection = -1;
                if (cursorImage == null) {
                    cursorImage = loadImage("logo0");
                }
                if (bodyIcon == null) {
                    bodyIcon = loadImage("logo1");
                }
                if (spriteSheet == null) {
                    spriteSheet = loadImage("logo2");
                }
                if (backdropImage == null) {
                    backdropImage = loadImage("menu");
                }
                setToastMessages(null, null);
                Transition.start(false, 3);
                return;
            case 1: {
                if (backdropImage == null) {
                    backdropImage = loadImage("menu");
                }
                if (backdrop == null) {
                    backdrop = loadImage("menu2");
                }

                setToastMessages(null, "跳过");
                frameCounter = 0;
                String infoText = MainMIDlet.readText(
                        "/info/info.bin");
                // The text read from info.bin always replaces any earlier helpLines. 136 is passed
                // to wrapText as the wrap width for textFont.
                helpLines = null;
                helpLines = MainMIDlet
                        .wrapText(infoText, textFont, 136);
                return;
            }
            case 2:
                menuOpen = false;
                // Clears the claimed flag of every counters row. Each level's entry can then be
                // claimed again by claimStageFlag on the next entry to screen 4.
                for (int i = counters.length - 1; i >= 0; i--) {
                    counters[i][1] = 0;
                }
                comboFlag = 0;
                loadMenuImages();
                setToastMessages("确定", null);
                playMidi(1);
                return;
            case 3:
                comboFlag = 0;
                if (frameImage == null) {
                    frameImage = loadImage("kuang");
                }
                setToastMessages("确定", null);
                playMidi(2);
                return;
            case 4: {
                // Entering a stage. If an unclaimed counters row matches levelId, the row is
                // marked and the dialog screen 21 is shown instead; the stage itself is not loaded
                // on this call. Otherwise frameTick is reset, loading screen 8 is shown and the
                // stage is prepared off the calling thread.
                clearState();
                if (claimStageFlag()) {
                    setScreen(21);
                    return;
                }
                frameTick = 0;
                setScreen(8);
                // The loader first repaints screen 8 and forces it out with serviceRepaints, then
                // sleeps 100 ms before calling enterStage(4). Because of this order, the loading
                // screen is on the display before the heavy work begins.
                Thread thread = new Thread() {
                    private final GameState game;

                    {
                        game = GameState.this;
                    }

                    public final void run() {
                        frameCounter = 0;
                        game.setScreen(8);
                        ((Canvas) game).repaint();
                        ((Canvas) game).serviceRepaints();
                        try {
                            Thread.sleep(100L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        game.enterStage(4);
                    }
                };
                thread.start();
                return;
            }
            case 5:
                if (backdropImage == null) {
                    backdropImage = loadImage("menu");
                }
                if (backdrop == null) {
                    backdrop = loadImage("menu2");
                }
                if (bootsIcon == null) {
                    bootsIcon = loadImage("volume");
                }

                frameCounter = 0;
                setToastMessages(null, "返回");
                // menuOpen is reset on screen 2 and set to true by enterStage. Once a stage has
                // been entered since the last visit to screen 2, this screen plays track 2 instead
                // of track 1.
                if (menuOpen) {
                    playMidi(2);
                    return;
                }
                playMidi(1);
                return;
            case 6:
            case 7:
                if (backdropImage == null) {
                    backdropImage = loadImage("menu");
                }
                if (backdrop == null) {
                    backdrop = loadImage("menu2");
                }
                // Help text is built only when helpLines is null. State 6 reads help.bin and state
                // 7 reads about.bin, both wrapped with 141 as the width.
                if (helpLines == null) {
                    helpLines = MainMIDlet
                            .wrapText(MainMIDlet.readText(gameState == 6 ? "help_about/help.bin" : "help_about/about.bin"),
                                    textFont, 141);
                }
                frameCounter = 0;
                setToastMessages(null, "返回");
                return;
            case 8:
                if (frameImages[0] == null) {
                    for (int i = 0; i < 6; i++) {
                        String res = "ota/" + (i + 1);
                        frameImages[i] = loadImage(res);
                    }
                }
                frameCounter = 0;
                setToastMessages(null, null);
                return;
            case 10:
                if (backdrop == null) {
                    backdrop = loadImage("menu2");
                }
                backImage = null;
                setToastMessages(null, "返回");
                return;
            case 11:
                // Before saving, slots 1 and 3 are set to ten times slots 2 and 4. For example, 12
                // in playerStats[2] puts 120 into playerStats[1].
                playerStats[1] = playerStats[2] * 10;
                playerStats[3] = playerStats[4] * 10;
                saveGame();
                if (backdrop == null) {
                    backdrop = loadImage("menu2");
                }
                setToastMessages(null, "返回");
                return;
            case 13:
                setToastMessages(null, null);
                if (backdrop == null) {
                    backdrop = loadImage("menu2");
                }
                frameCounter = 0;
                return;
            case 14:
                if (backdropImage == null) {
                    backdropImage = loadImage("menu");
                }
                if (backdrop == null) {
                    backdrop = loadImage("menu2");
                }
                offsetZ = 0;
                setToastMessages(null, "返回");
                playMidi(1);
                return;
            case 15:
            case 17:
            case 18:
            case 20:
                loadPackImages();
                if (panelBg == null) {
                    panelBg = loadImage("system1");
                }
                if (heartIcon == null) {
                    heartIcon = loadImage("system2");
                }

                if (backdrop == null) {
                    backdrop = loadImage("menu2");
                }
                if (backdropImage == null) {
                    backdropImage = loadImage("menu");
                }
                if (frameImage == null) {
                    frameImage = loadImage("kuang");
                }
                break;
            case 16:
                initScreen();
                return;
            case 19:
                if (backdropImage == null) {
                    backdropImage = loadImage("menu");
                }
                if (backdrop == null) {
                    backdrop = loadImage("menu2");
                    // Returns right after loading backdrop when it was missing. When backdrop was
                    // already present, the switch breaks instead; both paths end the method.
                    return;
                }
                break;
            case 21:
                loadDialog();
                return;
            case 100:
                if (talentImages[0] == null) {
                    for (int i = talentImages.length - 1; i >= 0;
                         i--) {
                        String res = "tianfu/" + i;
                        talentImages[i] = loadImage(res);
                    }
                }
                if (heartIcon == null) {
                    heartIcon = loadImage("system2");
                }
                frameCounter = 0;
                offsetZ = 0;
                setToastMessages(null, null);
                return;
            default:
                break;
        }
    }

    private static void loadMenuImages() {
        if (backdropImage == null) {
            backdropImage = loadImage("menu");
        }
        if (fontImage == null) {
            fontImage = loadImage("font");
        }
        if (frameImage == null) {
            frameImage = loadImage("kuang");
        }
        if (buttonBg == null) {
            buttonBg = loadImage("fangxiang");
        }
        if (titleImage == null) {
            titleImage = loadImage("title");
        }
        if (backdrop == null) {
            backdrop = loadImage("menu2");
        }
    }

    // Marks the first unclaimed entry for the current level as claimed.
    private static boolean claimStageFlag() {
        // The scan runs from the last row down, so if two unclaimed rows share a level, the later
        // row is claimed first. When nothing matches, it returns false and leaves counters
        // unchanged.
        for (int i = counters.length - 1; i >= 0; i--) {
            if (counters[i][1] == 0 &&
                    levelId == counters[i][0]) {
                counters[i][1] = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares dialog screen 21. It picks the background (back1 for level 14, otherwise the menu
     * image), reads the level's dialog lines (win.bin for level 14, otherwise
     * dialog/<levelId>.bin) and preloads every NPC portrait the lines refer to.
     */
    private void loadDialog() {
        if (backdropImage == null) {
            backdropImage = loadImage("menu");
        }
        if (backdrop == null) {
            backdrop = loadImage("menu2");
        }
        if (levelId == 14) {
            backImage = null;
            if (backImage == null) {
                backImage = loadImage("back1");
            }
        } else {
            backImage = backdropImage;
        }

        if (dialogLines != null && dialogLines.size() > 0) {
            dialogLines.removeAllElements();
        }
        if (levelId == 14) {
            dialogLines = MainMIDlet.readLines("dialog/win.bin");
        } else {
            dialogLines = MainMIDlet.readLines("dialog/" + levelId + ".bin");
        }
        dialogIndex = 0;
        int idx = 0;
        if ((npcImages) == null) {
            npcImages = new Image[27];
        }
        for (int i = dialogLines.size() - 1; i >= 0; i--) {
            String line = (String) dialogLines.elementAt(i);
            // Each line must begin with a two-digit NPC index. For example, a line starting "07"
            // loads npc/npc_7. The index must be below 27, the size of npcImages, and a shorter or
            // non-numeric prefix makes substring or parseInt throw.
            idx = Integer.parseInt(line.substring(0, 2));
            if (npcImages[idx] == null) {
                String res = "npc/npc_" + idx;
                npcImages[idx] = loadImage(res);
            }
        }
        setToastMessages(null, null);
    }

    /**
     * Drops image references so they can be collected. 0 releases the three logo images that
     * screen 0 loads, and 16 releases the stage images, heroImages[1] and [2], and bgSprite. Any
     * other value only requests garbage collection. Cleared fields are reloaded on demand by the
     * loaders that test them for null.
     */
    public static void releaseImages(int param) {
        switch (param) {
            case 0:
                if (cursorImage != null) {
                    cursorImage = null;
                }
                if (bodyIcon != null) {
                    bodyIcon = null;
                }
                if (spriteSheet != null) {
                    spriteSheet = null;
                }
                break;
            case 16:
                if (coinIcon != null) {
                    coinIcon = null;
                }
                if (cloudImage != null) {
                    cloudImage = null;
                }
                if (arrowIcon != null) {
                    arrowIcon = null;
                }
                if (donghuaD != null) {
                    donghuaD = null;
                }
                if (buttonImages != null) {
                    buttonImages = null;
                }
                if (heroImages[1] != null) {
                    heroImages[1] = null;
                }
                if (heroImages[2] != null) {
                    heroImages[2] = null;
                }
                bgSprite = null;
                break;
            default:
                break;

        }
        System.gc();
    }

    /**
     * True only for levels 21, 22, 23, 24 and 26. For these, enterStage uses the sy sprite set at
     * 24 by 38 instead of the walk set at 25 by 32.
     */
    private static boolean isSpecialStage() {
        int[] spec = new int[]{23, 24, 21, 22, 26};
        for (int i = spec.length - 1; i >= 0; i--) {
            if (spec[i] == levelId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties each per-stage list that exists, skipping those still null, and zeroes column 4 of
     * every attackTable row. attackTable itself must already be allocated, or the loop throws.
     */
    private static void clearLists() {
        if (armorList != null) {

            armorList.removeAllElements();
        }
        if (accessoryList != null) {

            accessoryList.removeAllElements();
        }
        if (bullets != null) {

            bullets.removeAllElements();
        }
        if (pendingHits != null) {

            pendingHits.removeAllElements();
        }
        if (effectList != null) {

            effectList.removeAllElements();
        }
        if (arrowList != null) {

            arrowList.removeAllElements();
        }
        for (int i = attackTable.length - 1; i >= 0; i--) {
            attackTable[i][4] = 0;
        }
    }

    // Counts loading steps while a stage is being prepared.
    private void advanceTick() {
        frameTick++;
    }

    /**
     * Prepares a stage on the loader thread; only param 4 does any work. Enemy data is read before
     * enemy sprites are built, because loadEnemySprites indexes its sprites by the type column of
     * activeEnemies. gameState becomes param only after every step has finished.
     */
    private void enterStage(int param) {
        setToastMessages(null, null);
        switch (param) {
            case 4:
                countdownStart = -1L;
                advanceTick();
                clearLists();
                advanceTick();
                advanceTick();

                // Sprites built by an earlier stage are kept. The else branch still calls
                // advanceTick the same number of times, so a full load always reaches the same
                // frameTick total whether or not the resources were cached.
                if (harmSprite == null) {
                    harmSprite = new Sprite(
                            "/enemy/harm.png");
                    advanceTick();
                    loadSpriteFile(harmSprite,
                            "/enemy/harm.bin");
                    advanceTick();
                } else {
                    advanceTick();
                    advanceTick();
                }

                if (hpImage == null) {
                    hpImage = loadImage("hp");

                    advanceTick();
                } else {
                    advanceTick();
                }
                if (effectImage == null) {
                    effectImage = loadImage("hero/shade");
                }
                if (bgLayer == null) {
                    bgLayer = new Sprite(
                            "/hero/hero_walk.png");
                    advanceTick();
                    loadSpriteFile(bgLayer,
                            "/hero/hero_walk.bin");
                    advanceTick();
                } else {
                    advanceTick();
                    advanceTick();
                }

                loadHeroSprites();
                advanceTick();
                if (isSpecialStage()) {
                    // Frame size for the special-stage sprite set. The non-special branch below
                    // uses 25 by 32 and also drops attackAnim.
                    canvasWidth = 24;
                    canvasHeight = 38;
                    if (attackAnim == null) {
                        attackAnim = new Sprite(
                                "/hero/sy.png");
                        advanceTick();
                        loadSpriteFile(attackAnim,
                                "/hero/sy.bin");

                        readStrideGrid(attackAnim,
                                "/hero/sy.dat");
                    }
                    setActiveSprites(attackAnim);
                    setMode(1);
                } else {
                    canvasWidth = 25;
                    canvasHeight = 32;
                    attackAnim = null;
                    advanceTick();
                    setActiveSprites(bgLayer);
                }

                advanceTick();
                loadEnemyData();
                advanceTick();
                loadObjectImages();
                advanceTick();

                loadEnemySprites();
                advanceTick();
                loadTile();
                advanceTick();
                loadSmokeData();
                advanceTick();
                loadChickData();
                advanceTick();

                if (birdSprite == null) {
                    birdSprite = new Sprite(
                            "/map/bird.png");
                    loadSpriteFile(birdSprite,
                            "/map/bird.bin");
                    // Bird rows are initialised only when the bird sprite is first created.
                    // Columns 2 and 3 are zeroed and column 4 gets randomInRange(50, 500), so
                    // later stages keep their bird state.
                    for (int i = birdData.length - 1; i >= 0;
                         i--) {
                        birdData[i][2] = 0;
                        birdData[i][3] = 0;
                        birdData[i][4] = randomInRange(50, 500);
                    }
                }
                advanceTick();

                // The first stage load allocates the five map effect images. Later loads instead
                // empty dropList, buffList and bombs, so those vectors must exist by then.
                if (effectImages == null) {
                    effectImages = new Image[5];
                    effectImages[0] =
                            loadImage("map/grass");
                    effectImages[1] =
                            loadImage("map/flower");
                    effectImages[2] =
                            loadImage("map/water0");
                    effectImages[3] =
                            loadImage("map/water1");
                    effectImages[4] =
                            loadImage("map/water2");
                } else {
                    dropList.removeAllElements();
                    buffList.removeAllElements();
                    bombs.removeAllElements();
                }
                advanceTick();
                loadPackImages();
                advanceTick();
                String fn = "event/event" + levelId + ".bin";
                ScriptManager.loadScript(fn);

                advanceTick();
                // Restores the hero sprite index saved in playerStats[8] and the colour in
                // playerStats[9]. The index selects the matching entry of heroSprites.
                setCurrentSprite(heroSprites[playerStats[8]],
                        playerStats[8],
                        playerStats[9]);

                // On level 8, the switch to the walk sprite, mode 5 and heroSprites[1] with colour
                // 0 happens only when menuOpen is still false (no stage entered since screen 2) or
                // when debugMode is on.
                if (levelId == 8) {
                    if (!menuOpen || debugMode) {
                        loadStage();
                        setActiveSprites(bgLayer);
                        setMode(5);
                        setCurrentSprite(heroSprites[1],
                                1, 0);
                    }
                }
                advanceTick();
                loadMap();
                advanceTick();

                applyCellStates();
                advanceTick();
                loadMapObjects();
                advanceTick();
                loadNpcImages();
                advanceTick();
                computeMapBounds();
                advanceTick();
                clampCamera(0);
                advanceTick();
                updateTileCache();

                advanceTick();
                // For levels matched by hasSpecialEvent, the enemy table moves to pathGrid and
                // activeEnemies becomes null. This happens after the enemy sprites have already
                // been built from it.
                if (hasSpecialEvent()) {
                    pathGrid = activeEnemies;
                    activeEnemies = null;
                }
                advanceTick();
                menuOpen = true;

                // messages must have an entry for every levelId that can be loaded, or this index
                // throws.
                showMessage(messages[levelId], 20);
                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();
                break;
            default:
                break;
        }

        gameState = param;
    }

    /**
     * Sets attackSkill to sprite and stores the sprite index and colour in playerStats[8] and [9].
     * enterStage reads those two slots back on the next stage load.
     */
    private static void setCurrentSprite(Sprite sprite, int rawY,
                                         int color) {
        if (attackSkill != sprite) {
            attackSkill = sprite;
        }
        playerStats[8] = rawY;
        playerStats[9] = color;
    }

    private static void loadTile() {
        // bannerImage is nulled before the new tile set loads, so the previous image can be
        // collected first.
        bannerImage = null;
        String res = "tile" + tileGroup();
        bannerImage = loadImage(res);
    }

    /**
     * Maps levelId to a tile set: 0 for levels 0–3, 11–15 and 27; 1 for levels 19–23 and 26; 2 for
     * levels 16–18; and 3 for any other level. For example, level 20 loads tile1.
     */
    private static int tileGroup() {
        if (levelId >= 0 && levelId <= 3) {
            return 0;
        }
        if (levelId >= 11 && levelId <= 15) {
            return 0;
        }
        if (levelId == 27) {
            return 0;
        }
        if (levelId >= 19 && levelId <= 23) {
            return 1;
        }
        if (levelId == 26) {
            return 1;
        }
        if (levelId >= 16 && levelId <= 18) {
            return 2;
        }
        return 3;
    }

    /**
     * Returns true when some grid row holds levelId together with a flag of 1. A null grid gives
     * false.
     */
    private boolean hasSpecialEvent() {
        if (grid != null) {
            for (int i = grid.length - 1; i >= 0; i--) {
                if (grid[i][0] == levelId && grid[i][1] == 1) {

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the pack/, tianfu/ and renwu/ images for indices 0 through each array's length minus
     * one. Slot 0 serves as the marker, because the loops fill from the top down and write slot 0
     * last.
     */
    private static void loadPackImages() {
        if (packImages[0] == null) {
            for (int i = packImages.length - 1; i >= 0; i--) {
                String res = "pack/" + i;
                packImages[i] = loadImage(res);
            }
        }
        if (talentImages[0] == null) {
            for (int i = talentImages.length - 1; i >= 0;
                 i--) {
                String res = "tianfu/" + i;
                talentImages[i] = loadImage(res);
            }
        }
        if (bowImages[0] == null) {
            for (int i = bowImages.length - 1; i >= 0; i--) {
                String res = "renwu/" + i;
                bowImages[i] = loadImage(res);
            }
        }
    }

    /**
     * Builds the cut, toxophily and magic hero sprites once; only the cut sprite also reads a .dat
     * grid. It then loads the two arrow images and their coordinate table once. advanceTick runs
     * between steps whether or not each resource was cached.
     */
    private void loadHeroSprites() {
        if (heroSprites[0] == null) {
            heroSprites[0] = new Sprite(
                    "/hero/hero_cut.png");
            loadSpriteFile(heroSprites[0],
                    "/hero/hero_cut.bin");

            readRawGrid(heroSprites[0],
                    "/hero/hero_cut.dat");
        }
        advanceTick();
        if (heroSprites[1] == null) {
            heroSprites[1] =
                    new Sprite(
                            "/hero/hero_toxophily.png");
            loadSpriteFile(heroSprites[1],
                    "/hero/hero_toxophily.bin");
        }
        advanceTick();
        if (heroSprites[2] == null) {
            heroSprites[2] = new Sprite(
                    "/hero/hero_magic.png");
            loadSpriteFile(heroSprites[2],
                    "/hero/hero_magic.bin");
        }
        advanceTick();
        if (null == arrowImages) {
            arrowImages = new Image[2];
            arrowImages[0] =
                    loadImage("hero/toxophily0");
            arrowImages[1] =
                    loadImage("hero/toxophily1");
            arrowCoords = readCoordinateTable(
                    "/hero/hero_arrow_coordinate.bin");
        }
    }

    /**
     * Builds one sprite per enemy type found in column 2 of activeEnemies, using an 8-slot array.
     * Type 5 reuses the enemy0 image with its palette file, and types 0 and 5 share enemy0.dat.
     * Types 2 and 3 also need slot 6 (hero magic with a palette), and type 4 needs slot 7 (enemy1
     * with a palette). When the level has no enemy table, it returns without building anything.
     */
    private void loadEnemySprites() {
        if (activeEnemies == null) {
            return;
        }
        enemySprites = null;
        enemyAnimFrame = null;
        enemyAnim = null;
        // The old arrays are released and collection is requested before the new ones are
        // allocated. This way, the previous stage's enemy sprites are not held alongside the new
        // set.
        System.gc();
        enemySprites = new Sprite[8];
        enemyAnimFrame = new int[activeEnemies.length];
        enemyAnim = new int[activeEnemies.length];
        for (int i = activeEnemies.length - 1; i >= 0; i--) {
            if (enemySprites[activeEnemies[i][2]] == null) {
                if (activeEnemies[i][2] == 5) {
                    enemySprites[activeEnemies[i][2]] =
                            new Sprite("/enemy/enemy" + 0 +
                                    ".png", "enemy/enemy0.plte");
                    loadSpriteFile(
                            enemySprites[activeEnemies[i][2]],
                            "/enemy/enemy0.bin");

                } else {
                    enemySprites[activeEnemies[i][2]] =
                            new Sprite("/enemy/enemy" +
                                    activeEnemies[i][2] + ".png");
                    loadSpriteFile(
                            enemySprites[activeEnemies[i][2]],
                            "/enemy/enemy" +
                                    activeEnemies[i][2] + ".bin");
                }
                if (activeEnemies[i][2] == 0 ||
                        activeEnemies[i][2] == 5) {
                    readRawGrid(
                            enemySprites[activeEnemies[i][2]],
                            "/enemy/enemy0.dat");
                } else if (activeEnemies[i][2] == 1) {
                    // After its sprite file loads, fixed pointData entries are overwritten for
                    // type 1 (one entry set to 0) and type 4 (two entries set to -8).
                    enemySprites[activeEnemies[i][2]]
                            .pointData[5][15] = 0;
                } else if (activeEnemies[i][2] == 4) {
                    enemySprites[activeEnemies[i][2]]
                            .pointData[3][3] = -8;
                    enemySprites[activeEnemies[i][2]]
                            .pointData[5][2] = -8;
                }
            }
            if (activeEnemies[i][2] == 2 &&
                    enemySprites[6] == null) {
                enemySprites[6] = new Sprite(
                        "/hero/hero_magic.png", "hero/hero_magic.plte");
                loadSpriteFile(enemySprites[6],
                        "/hero/hero_magic.bin");
            } else if (activeEnemies[i][2] == 3 &&
                    enemySprites[6] == null) {
                enemySprites[6] = new Sprite(
                        "/hero/hero_magic.png", "hero/hero_magic.plte");
                loadSpriteFile(enemySprites[6],
                        "/hero/hero_magic.bin");
            } else if (activeEnemies[i][2] == 4 &&
                    enemySprites[7] == null) {
                enemySprites[7] = new Sprite(
                        "/enemy/enemy1.png", "enemy/enemy1.plte");
                loadSpriteFile(enemySprites[7],
                        "/enemy/enemy1.bin");
            }
            // Column 8 of an enemy row is column 5 of that type's row in enemy_s.bin, because the
            // copy below starts at column 3.
            setEnemyFrame(i, activeEnemies[i][8]);
        }
    }

    /**
     * Rows of enemy<levelId>.bin hold two coordinates and a type. The coordinates are scaled by
     * 0x10 (16), so a row of (3, 5, 2) gives the position (48, 80) with type 2. When that file
     * cannot be read, activeEnemies and dirFree stay null and the method returns.
     */
    private void loadEnemyData() {
        int[][] data = null;
        activeEnemies = null;
        dirFree = null;
        try {
            data = MainMIDlet.readIntGrid(
                    "enemy/data/enemy" + levelId + ".bin");
        } catch (Exception ex) {
            return;
        }
        int[][] load_data =
                MainMIDlet.readIntGrid("enemy/data/enemy_s.bin");
        enemyPositions = new int[data.length][2];
        for (int i = 0; i < data.length; i++) {
            enemyPositions[i][0] = data[i][0] * 0x10;
            enemyPositions[i][1] = data[i][1] * 0x10;
        }
        // Each row holds three columns for position and type, followed by a copy of the
        // enemy_s.bin row for that type. The type must therefore be a valid row index of
        // enemy_s.bin.
        activeEnemies = new int[data.length][load_data[0].length + 3];
        for (int i = 0; i < data.length; i++) {
            activeEnemies[i][0] = data[i][0] * 0x10;
            activeEnemies[i][1] = data[i][1] * 0x10;
            activeEnemies[i][2] = data[i][2];
            for (int j = 0; j < load_data[0].length; j++) {
                activeEnemies[i][3 + j] =
                        load_data[data[i][2]][j];
            }
        }
        dirFree = new int[data.length][4];
    }

    /**
     * The smoke sprite is created once and kept. Smoke rows come from map/smoke<levelId>.bin, and
     * a read failure is ignored, leaving shots null.
     */
    private void loadSmokeData() {
        shots = null;
        if (smokeSprite == null) {
            smokeSprite = new Sprite(
                    "/map/smoke.png");
            loadSpriteFile(smokeSprite, "/map/smoke.bin");
        }
        try {
            shots = MainMIDlet.readIntGrid(
                    "map/smoke" + levelId + ".bin");
        } catch (Exception ex) {
        }
    }

    /**
     * The chick sprite is created once and kept. chickData is reset to null first, so a level
     * without a chick<levelId>.bin file keeps it null and returns before the randomisation.
     */
    private void loadChickData() {
        chickData = null;
        if (chickSprite == null) {
            chickSprite = new Sprite(
                    "/map/chick.png");
            loadSpriteFile(chickSprite, "/map/chick.bin");
        }

        try {
            chickData = MainMIDlet.readIntGrid(
                    "map/chick" + levelId + ".bin");
        } catch (Exception e) {
            return;
        }
        // Column 2 of each chick row gets randomInRange(0, n/4 - 1), where n is the length of
        // pointData[0]. For example, 32 entries give the bounds 0 and 7.
        for (int i = chickData.length - 1; i >= 0; i--) {
            chickData[i][2] = randomInRange(0,
                    (chickSprite.pointData[0].length >> 2) - 1);
        }
    }
}

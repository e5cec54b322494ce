/*
 * Runs the game's full-screen canvas. The constructor sets up fonts, saved data, map buffers and
 * menu images, and stores itself as the shared instance. The run loop then repaints about every 62
 * ms until its running flag goes false, and key presses become bits in a shared key mask. Nearly
 * all game data is static: maps, actors, item tables, images and event vectors. Every part of the
 * game therefore reads and writes one set of state through this one canvas. The visibility
 * callbacks pause painting and change the game state when the canvas is hidden.
 */
/*
 * Runs a full-screen 176x208 game on a FullCanvas. Each paint first turns the key masks filled by
 * the key callbacks into per-key states, then switches on gameState to draw one screen and read
 * its input, and last draws the bottom toasts and the Transition overlay. Screens change through
 * setScreen or by writing gameState directly. Several screens set exitRequested and start a
 * Transition fade, then switch only once the fade has ended. Most state is static and shared
 * between screens; frameCounter in particular is a scroll offset, a page offset or a frame tick,
 * depending on which screen is active.
 */
/**
 * All input is read inside paint rather than in the key callbacks, so one key-state update and one
 * screen step happen per repaint, and the Runnable loop that drives repaints sets the game speed.
 */
/*
 * Drives screen changes and stage loading for a full-screen game canvas. setScreen records the new
 * state, resets per-screen counters and loads the images each screen needs, but only while their
 * fields are still null, so resources persist across screens until releaseImages drops them.
 * Screen 4 either diverts to a level dialog or shows a loading screen and hands stage preparation
 * to a background thread that calls enterStage. enterStage clears per-stage lists, builds sprites,
 * reads the enemy, smoke and chick tables for the current levelId and loads the map, calling
 * advanceTick after each step so loadProgress measures progress. levelId selects every per-level
 * resource file, so it must be set before screen 4 is requested.
 */
/*
 * Runs a full-screen tile-map game on a Nokia canvas, keeping level, map, player, camera and
 * inventory state mostly in static fields. Loading a level reads a binary map into tile, link,
 * object and enemy arrays. The image loaders then size and fill per-level image tables from those
 * arrays, and computeMapBounds turns the map size into the pixel limits that clampCamera uses to
 * place the 176×208 view around the player. Progress goes to an eight-record save store, whose
 * record order saveGame and loadGame must keep in step. A separate store holds a user string and
 * the coin count, and the drawing helpers clip, mirror, rotate or outline images and text.
 */
/**
 * Canvas that holds the whole game state. Because most fields are static, every loader and helper
 * below works on one shared level rather than on per-instance data.
 */
/*
 * Draws a scrolling tile map with its objects and enemies, and tests whether a character box may
 * move across the tiles. The camera follows the player and is kept inside the map. Tiles are drawn
 * into a wrapping 192x224 off-screen buffer, where only newly exposed rows and columns are
 * redrawn, and each frame that buffer is copied to the screen in one to four pieces. Objects and
 * enemies are painted from their lists in reverse order; while painting they set blockedFlag when
 * the player's box hits their base, and repaint the player over objects he stands in front of. The
 * buffer must exist (initMapBuffer) and be fully filled (updateTileCache) before drawMap is used,
 * and canPass2 samples tileMap along the box's leading edge to decide passage and trigger tile
 * scripts.
 */
/**
 * All map, camera and player state lives in static fields, so every method here reads and writes
 * the same shared values; drawObjects is the only instance method.
 */
/*
 * Runs the player's single shot and the enemy movement and sight checks for a game drawn on a
 * Nokia FullCanvas, using static arrays that all the methods share. drawShot is called each frame.
 * It picks the shot's image and size from playerStats and draws it. When update is true it then
 * tests obstacles, enemy spots and enemies in that order, stops the shot on the first hit, and
 * otherwise moves it. hitsEnemy applies damage through damageEnemy and turns a surviving enemy
 * toward the shot. For enemy movement, updateEnemyPaths first clears blocked directions in
 * dirFree, so faceTowardPlayer only picks directions still marked 1.
 */
/*
 * Runs the enemies of a stage and draws them on a Nokia full-screen canvas. updateEntities is the
 * per-tick logic: it respawns, returns enemies to their posts, launches attacks and picks
 * directions. drawEntities moves and paints the enemies, runs their death countdown and repaints
 * the player over enemies it overlaps. drawArrows, drawExplosions and drawPlayerHitEffects animate the
 * shot and effect Vectors that updateEntities and drawArrows fill. All of this goes through static
 * fields: enemy rows, positions, shot lists and the playerHitPending/blockedFlag flags. A defeated
 * enemy counts down column 10 while blinking, then drops an item and gives experience. When every
 * enemy is done, checkEnemiesCleared queues script 1000.
 */
/**
 * Nearly all state is static, so every method here reads and writes one shared set of enemies,
 * shots and player values rather than per-instance data.
 */
/*
 * Runs the per-frame simulation and drawing for the player, enemies and their shots on a
 * full-screen canvas, all through static state shared by index. Each enemy is a row in
 * activeEnemies, paired by index with enemyPositions, enemyAnim, enemyAnimFrame and dirFree. The
 * paint routines both draw and, when asked, step one animation frame, so calling them advances the
 * game. Hits on enemies are not applied at once: checkHits only sets field 14 of an enemy row, and
 * applyFlaggedHits later applies the damage, so one swing or shot hurts each enemy at most
 * once. Hits on the player are tracked by playerHitPending until the attacking animation ends.
 */
/*
 * Runs the game's full-screen canvas, where each screen has a draw method that reads keys and
 * paints in the same call, once per frame. Almost all state is static and shared, and fields such
 * as frameCounter, menuIndex, offsetZ, arrowOffset and arrowReturning serve as cursors, timers or
 * scroll positions for whichever screen is active, so they need a sensible value whenever the
 * screen changes. Screens change through setScreen or by writing gameState directly. The splash,
 * main-menu and credits screens ignore keys while Transition.isActive is true, so fades are never
 * cut short. Network work runs on a new thread that first switches to screen -2 and the game view.
 */
/*
 * Draws the hero's character screens and reads their keys on a 176-pixel-wide layout. The screens
 * are an attribute panel, a four-tab grid menu (bag, tasks, talents, equipment), an action list
 * for one bag item and a wrapped description page. Each screen method reads key presses and paints
 * in the same call, so input takes effect before that frame is drawn. They share menuIndex,
 * cellIndex and tabRowFocused: the menu uses menuIndex as the tab and cellIndex as the cell, the action
 * list reuses menuIndex as its row, and the description page uses both to pick its text. The item
 * actions edit bagItems, slotState and playerStats directly.
 */
/**
 * Most state is static, so it is shared across instances, while tabRowFocused, blinkCounter, cellIndex
 * and slotState belong to each instance.
 */
/*
 * A full-screen canvas that also runs as a thread, drawing every screen of the game from shared
 * static fields rather than per-instance objects. The static `gameState` number picks the active
 * screen, and the handlers here change it when keys are pressed. Key handling goes through
 * `isAnyPressed` with the shared key-code tables, followed by `flagActionKeys`. Before any drawing
 * method runs, the images, sprite grids and coordinate tables it reads must be loaded. Positions
 * are kept in world coordinates plus `cameraX`/`cameraY` and turned into screen coordinates by
 * `offsetX`/`offsetY`.
 */
/**
 * The screen is treated as 176 by 208 throughout: layouts use 88 and 104 as the centre, and
 * translucent fills always cover that full area.
 */
/*
 * A full-screen game canvas that keeps most game state in static fields: the tile map, camera,
 * player stats, enemy arrays, the drop table and the bag. Each drawing routine also advances its
 * own animation when called (birds, shots, falling drops, snow), turning world coordinates into
 * screen ones with offsetX/offsetY and culling with isOnScreen. Player stats come from the level
 * in slot 0 via recalcStats, and equipment bonuses are then added or removed on top of them. Tile
 * state changes are recorded in cellStates and written into tileMap for the current levelId.
 * Sounds are created lazily in midiPlayers and released by clearState.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;

public final class GameState extends FullCanvas implements Runnable {


    /**
     * Key set checked by the menu for choosing a hero while in level 8.
     */
    public static final int[] keysOne = new int[] {1};

    static {
        (new int[1])[0] = 7;
    }

    // ---- 按键组：按键位序号（方向键与对应数字键） ----
    /**
     * Each of these public int tables lists key indices into keyStates that isAnyHeld or
     * isAnyPressed scan; in play keysUp, keysDown, keysLeft and keysRight select facings 0 to 3.
     */
   /**
    * Groups of key codes tested as a whole by isAnyPressed or isAnyHeld: keysLeft/keysRight and
    * keysUp/keysDown step selections back and forward, keysConfirm confirms and keysRightSoft goes
    * back.
    */
    public static final int[] keysUp = new int[] {14, 2};
    public static final int[] keysDown = new int[] {15, 8};
    /**
     * Cursor keys: up and down step by one; keysUp and keysDown move back and forward by rows
     * in grids and by one in the action list.
     */
    public static final int[] keysLeft = new int[] {16, 4};
    public static final int[] keysRight = new int[] {17, 6};
    public static final int[] keysFire = new int[] {18, 5};
    public static final int[] keysStar = new int[] {10};
    public static final int[] keysPound = new int[] {11};
    /**
     * Confirm takes FIRE (18), the left soft key (12) or the digit 5 key (5). The left soft key
     * therefore confirms as well as acting through keysLeftSoft.
     */

    /**
     * Key set that triggers the cell or action under the cursor.
     */
    public static final int[] keysConfirm = new int[] {18, 12, 5};
    public static final int[] keysLeftSoft = new int[] {12};
    public static final int[] keysRightSoft = new int[] {13};

    private static String userInfoPath = "userinfo";
    private static String userChangePath = "userchange";
    private static String uploadPath = "upload";
    private static String downloadPath = "download";

    // 主菜单项
    private static String[] mainMenuLabels = {"开始游戏", "积分排行", "读取进度", "设置", "游戏帮助", "关于信息", "退出游戏"};

    /**
     * playerBoxWidth and playerBoxHeight serve as the player's collision width and height in the
     * overlap, passability, clamping and snapping code, not as the screen size.
     */

    /**
     * Used by clampCamera when facing 0 to shrink the look-ahead margin: the margin is 208 minus
     * 48 minus this value.
     */

	/**
	 * In the shown code these two act as the width and height of the player's collision box passed
	 * to overlaps, and they also shift the camera thresholds in scrollCamera.
	 */
    /**
     * playerBoxWidth and playerBoxHeight also serve as the player's box width and height in the overlap
     * tests below, with playerX/playerY as its corner.
     */

    /**
     * Used as the player's collision box width; playerX plus half of it is the player's horizontal
     * centre.
     */
   /**
    * Used by `spawnShot` when it places the attack box for facings 3 and 1.
    */
    private static int playerBoxWidth = 25;
    /**
     * Used by clampCamera when facing 2 in the same way: the margin is 176 minus 48 minus this
     * value.
     */

    /**
     * Used as the player's collision box height; playerY plus it is the player's bottom edge,
     * where the sprite is anchored.
     */
    private static int playerBoxHeight = 32;

    // =========================================================================
    // [地图]
    // =========================================================================
    public static final String[] areaNames = {"\u97f3\u4e50\u4e4b\u90fd", "\u4e1c\u90e8\u5e73\u539f",
            "\u98ce\u8bed\u5976\u5976\u5bb6\u56ed", "\u767d\u83dc\u90e8\u843d", "\u9152\u5e97",
            "\u827e\u7433\u7684\u5bb6", "\u7231\u838e\u7684\u5bb6", "\u5bab\u6bbf\u5723\u5730", "\u796d\u7940",
            "\u65c5\u5e97", "\u98ce\u8bed\u5976\u5976\u7684\u5bb6", "\u4e0a\u53e4\u6797\u5730",
            "\u900d\u9065\u5c9b", "\u6076\u9b54\u7237\u7237\u7684\u540e\u9662", "\u4ed9\u4e50\u5c9b",
            "\u5e7d\u7075\u8c37", "\u51b0\u6d1e", "\u5e7d\u7075\u8c37\u6697\u6d1e", "\u6df1\u6f6d\u6eb6\u6d1e",
            "\u51b0\u4e4b\u56fd", "\u51b0\u5929", "\u52a0\u7eb3\u51b0\u5730", "\u6b7b\u4ea1\u51b0\u5ddd",
            "\u96ea\u5730", "\u5deb\u533b\u7684\u5bb6", "\u56fd\u738b\u5e9c\u4e0a", "\u788e\u9aa8\u51b0\u5cf0",
            "\u6076\u9b54\u7237\u7237\u5bb6\u56ed", "\u6076\u9b54\u7237\u7237\u7684\u5bb6"};

   /**
    * statusCode picks the status message; statusFrames counts the frames it stays visible. setStatus
    * sets both together.
    */
    private static int statusCode;
    private static int statusFrames;

    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style and small size. The constructor
     * asks for the same font again for textFont.
     */

    /**
     * Its width of the longest attribute caption places the value column.
     */
    public static final Font labelFont = Font.getFont(0, 0, 8);
    /**
     * The width of one sample character in labelFont and the font's full line height are both
     * measured once, when the class loads, before any instance exists.
     */
   /**
    * charWidth and charHeight lay out the pause menu; textLineHeight is the row spacing of the score
    * list and credits.
    */
    /**
     * Per-character width used to centre four-character action labels.
     */
    public static int charWidth = labelFont.stringWidth("\u5979");
    /**
     * Line height used to space the attribute panel, the grid title and the action list.
     */
    public static int charHeight = labelFont.getHeight();

    // Selected cell of the current menu tab.
    public int cellIndex;

    /**
     * True while focus is on the tab header row of the menu, false while a grid cell has focus.
     */
    public boolean tabRowFocused = true;
    /**
     * Frame counter for the blinking focused cell; only its parity is read.
     */
    public int blinkCounter;

    /**
     * Per task cell; 1 adds the shadeImage overlay.
     */
    public static int[] taskFlags = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0};

    // 任务说明与技能说明

    /**
     * Row chosen by menuIndex - 1, entry by cellIndex.
     */
    private static final String[][] taskTalentDescriptions = {
            {"\u7231\u838e\u7684\u8bf7\u6c42:\u7231\u838e\u7684\u5973\u513f\u6709\u75c5\u4e86\uff0c\u7231\u838e\u9700\u8981\u7167\u987e\u5979\u8131\u4e0d\u5f00\u8eab\uff0c\u9700\u8981\u4f60\u5e2e\u52a9\u5979\u53bb\u6e14\u7236\u90a3\u91cc\u4e70\u4e00\u4e9b\u9c7c\u56de\u6765\u3002",
                    "\u6f58\u591a\u62c9\u7684\u4fe1\uff1a\u6f58\u591a\u62c9\u5927\u4eba\u975e\u5e38\u6b22\u8fce\u4f60\u7684\u5230\u6765\uff0c\u5979\u9700\u8981\u4f60\u5e2e\u4ed6\u5e26\u4e00\u5c01\u4fe1\u53bb\u4e1c\u90e8\u5e73\u539f\u627e\u6307\u6325\u5b98\u745e\u514b\u3002",
                    "\u6307\u6325\u5b98\u7684\u6307\u793a\uff1a\u6700\u8fd1\u9644\u8fd1\u603b\u662f\u51fa\u6ca1\u5404\u79cd\u5e7d\u7075\uff0c\u60a8\u8981\u662f\u80fd\u5e2e\u52a9\u6211\u4eec\u6e05\u7406\u8fd9\u4e9b\u5e7d\u7075\u5c06\u4f1a\u83b7\u5f97\u6240\u6709\u536b\u5175\u7684\u5fe0\u8bda\u3002",
                    "\u7231\u7684\u5b88\u5019:\u98ce\u8bed\u5976\u5976\u7b49\u5f85\u672a\u5a5a\u592b\u5f52\u676550\u5e74\u4e86\uff0c\u5979\u7684\u8ba2\u5a5a\u6212\u6307\u4e22\u5931\u4e86\u5f88\u96be\u8fc7\uff0c\u5e0c\u671b\u4f60\u80fd\u5e2e\u5979\u627e\u56de\u6765\u3002",
                    "\u5b88\u62a4\u5c71\u4eba\u7684\u8981\u6c42\uff1a\u5f88\u591a\u602a\u7269\u5728\u9644\u8fd1\u51fa\u73b0\uff0c\u80fd\u4e0d\u80fd\u5e2e\u52a9\u628a\u8fd9\u4e9b\u602a\u7269\u6e05\u7406\u4e00\u4e0b\u3002",
                    "\u8349\u65e0\u7f3a\u7684\u8bf7\u6c42\uff1a\u767d\u83dc\u65cf\u7684\u52a0\u5c14\u5077\u4e86\u98ce\u8bed\u5976\u5976\u7684\u6212\u6307\u53bb\u602a\u7269\u90a3\u91cc\u6362\u53d6\u59bb\u5b50\uff0c\u5e0c\u671b\u4f60\u80fd\u628a\u5979\u6551\u56de\u6765\u3002",
                    "\u91cd\u75c5\u4e4b\u9645\uff1a\u795e\u7fbd\u9700\u8981\u53bb\u51b0\u5c71\u51b0\u5ddd\u548c\u51b0\u6c60\u53d6\u5f97\u51e0\u79cd\u4e0a\u597d\u7684\u836f\u6750\u624d\u80fd\u533b\u6cbb\u5c0f\u7530\u3002",
                    "\u5947\u602a\u7684\u516c\u4e3b\uff1a\u516c\u4e3b\u8fd9\u51e0\u5e74\u65e5\u76ca\u6d88\u7626\uff0c\u8bed\u8a00\u80fd\u529b\u9000\u5316\u3002\u4e3a\u4e86\u8ba9\u516c\u4e3b\u6062\u590d\u9700\u8981\u4f60\u53bb\u4e0a\u53e4\u6797\u5730\u53d6\u5f97\u4e0a\u53e4\u679d\u6761\u4e3a\u5979\u6cbb\u75c5\u3002",
                    "\u4ed9\u4e50\u5c9b\u7684\u5165\u53e3\uff1a\u4f20\u8bf4\u4e2d\u7684\u4ed9\u4e50\u5c9b\u662f\u771f\u6b63\u7684\u6076\u9b54\u751f\u5b58\u7684\u5730\u65b9\uff0c\u5165\u53e3\u53ea\u6709\u5deb\u533b\u7ef4\u514b\u591a\u5c14\u77e5\u9053\uff0c\u53bb\u8bf7\u4ed6\u5e2e\u52a9\u6216\u8bb8\u80fd\u8fdb\u5165\u3002"},
            {"\u96f7\u9706\u88c2\u95ea: \u53d1\u8d77\u4e00\u6b21\u5feb\u901f\u653b\u51fb\uff0c\u5251\u5149\u5982\u96f7\u9706\u95ea\u7535\u4e00\u822c\u8fc5\u901f\u5bf9\u76ee\u6807\u654c\u4eba\u9020\u6210\u5355\u4f53\u9ad8\u989d\u4f24\u5bb3\u91cd\u51fb\u3002",
                    "\u88ad\u98ce\u523a: \u805a\u529b\u6a2a\u5411\u821e\u8d77\u5251\u9635\uff0c\u4ea7\u751f\u5251\u6c14\uff0c\u5bf9\u6a2a\u541110\u7801\u8303\u56f4\u5185\u7684\u654c\u4eba\u9020\u6210\u7fa4\u4f53\u9ad8\u989d\u4f24\u5bb3\u3002",
                    "\u65cb\u98ce\u4e71\u821e\uff1a\u6325\u5251\u821e\u8d77\u4e00\u9635\u65cb\u98ce\uff0c\u5f15\u8d77\u5468\u56f4\u7a7a\u95f4\u6495\u88c2\uff0c\u5bf9\u5468\u56f415\u7801\u8303\u56f4\u5185\u7684\u5168\u90e8\u654c\u4eba\u9020\u6210\u7fa4\u4f53\u9ad8\u989d\u4f24\u5bb3\u3002",
                    "\u593a\u9b42\u5c04\u51fb\uff1a\u51dd\u795e\u5c04\u51fa\u81f4\u547d\u4e00\u7bad\uff0c\u547d\u4e2d\u540e\u5bf9\u76ee\u6807\u654c\u4eba\u9020\u6210\u81f4\u547d\u4e00\u51fb\u3002",
                    "\u9707\u8361\u5c04\u51fb\uff1a\u9ad8\u5f3a\u5ea6\u5c04\u51fb\uff0c\u547d\u4e2d\u540e\u5bf9\u76ee\u6807\u654c\u4eba\u9020\u6210\u81f4\u547d\u6253\u51fb\uff0c\u5e76\u4ea7\u751f\u9707\u8361\u6548\u679c\uff0c\u5bf9\u76ee\u6807\u5468\u56f410\u7801\u8303\u56f4\u5185\u7684\u654c\u4eba\u9020\u6210\u8f83\u5c0f\u7684\u4f24\u5bb3\u3002",
                    "\u71c3\u70e7\u4e4b\u7bad\uff1a\u53d1\u5c04\u4e00\u652f\u71c3\u70e7\u7684\u706b\u7bad\uff0c\u5bf9\u76ee\u6807\u654c\u4eba\u9020\u6210\u4f24\u5bb3\uff0c\u5e76\u4ea7\u751f\u6e85\u5c04\u6548\u679c\uff0c\u70b9\u71c3\u76ee\u6807\u5468\u56f415\u7801\u8303\u56f4\u5185\u654c\u4eba\u5bf9\u5176\u9020\u6210\u6301\u7eed\u706b\u7130\u4f24\u5bb3\u3002",
                    "\u51b0\u7206\u672f\uff1a\u53d1\u5c04\u4e00\u679a\u51b0\u7403\uff0c\u51fb\u4e2d\u654c\u4eba\u540e\u4ea7\u751f\u70b8\u88c2\uff0c\u5bf9\u76ee\u6807\u654c\u4eba\u9020\u6210\u5355\u4f53\u9ad8\u989d\u4f24\u5bb3\u3002",
                    "\u971c\u4e4b\u54c0\u4f24\uff1a\u8fde\u7eed\u53d1\u5c04\u4e09\u4e2a\u51b0\u523a\uff0c\u547d\u4e2d\u540e\u5bf9\u7eb5\u5411\u4e09\u4e2a\u654c\u4eba\u9020\u6210\u7fa4\u4f53\u9ad8\u989d\u4f24\u5bb3\u3002",
                    "\u51b0\u4e4b\u4f24\uff1a\u8fde\u7eed\u53d1\u5c042\u4e2a\u51b0\u7403\uff0c\u547d\u4e2d\u540e\u51b0\u7403\u5c06\u70b8\u88c2\uff0c\u5e76\u4ea7\u751f\u6e85\u5c04\u6548\u679c\uff0c\u5bf9\u76ee\u6807\u5468\u56f415\u7801\u8303\u56f4\u5185\u7684\u654c\u4eba\u9020\u6210\u7fa4\u4f53\u6301\u7eed\u4f24\u5bb3\u3002"}};

    public int introScrollStep;
    public int hillOffset;
    public int fadeStep;
    public int introTick;
    public int endStep;
    public int blinkFrame = 1;
    public int delayTicks;
    /**
     * Eight rows of five ints each. The third column grows from row to row (64 up to 138), and the
     * first and fourth columns start equal in every row.
     */
   // Per title letter: y offset, x, target y, fall speed, start time
    public final int[][] flyerPaths = {{5, 44, 64, 0, 22}, {5, 111, 66, 0, 28}, {5, 69, 84, 0, 35}, {5, 110, 102, 0, 39},
            {5, 29, 114, 0, 43}, {5, 78, 127, 0, 45}, {5, 52, 134, 0, 46}, {5, 135, 138, 0, 46}};
   // Intro hero: x, y, animation frame
    public int[] introHero = new int[3];
    public int maxSnowLevel = 180;
  /**
   * Snow intensity, moved up or down by drawSnow according to snowMode; it also sets the spawn
   * chance and the count of extra dots.
   */
    private int snowLevel = 0;

    /**
     * particleX, particleY and particleAge are separate arrays of the same length, 50.
     */
    public int[] particleX = new int[50];
    public int[] particleY = new int[50];
  /**
   * Per-particle age for drawSnow; 0 means the slot is free, and values 1 to 7 give a drawn square
   * of side age>>1.
   */
    public int[] particleAge = new int[50];
    public int snowMode = 2;

    /**
     * Set first thing in the constructor. The static mapKey calls instance.getGameAction, so key
     * mapping only works once a GameState has been built.
     */
    private static GameState instance;
    public static Graphics screenGraphics;
    private static Random random;

    /**
     * Written only by showNotify and hideNotify. While it is true, run still keeps its frame
     * timing but skips repaint and serviceRepaints.
     */
    private static boolean paused;
    /**
     * The run loop goes on only while this is true. The constructor sets it to true. When it
     * becomes false, the loop ends after its current frame and the MIDlet is destroyed.
     */
    private static boolean gameRunning;

    /**
     * hideNotify changes the value 4 into 9, so a state 4 that is interrupted does not resume as
     * 4.
     */
    /**
     * Current screen id. setScreen writes it before doing any setup, while enterStage writes it
     * only after the whole stage has loaded.
     */

    /**
     * Screen selector written here: 4 when the menu is left, 17 when the action list or
     * description page is left.
     */
   /**
    * The screen selector: `drawItemDetail` sets it to 17 or 18, and `drawEffects` does nothing
    * unless it is 4.
    */
    public static int gameState;

    private static String leftToast;
    private static String rightToast;

    public static Font textFont;
    /**
     * The text font's height plus 3 pixels. The constructor divides 136 by it to get rowsPerPage.
     * With a 13-pixel font, for example, this is 16, and 136 / 16 truncates to 8.
     */

    /**
     * Line step for description text.
     */
    private static int textLineHeight;
    // per-key state bits: 2 = pressed this frame, 4 = held
    public static int[] keyStates;

    private static boolean keyIsDown;
    /**
     * One bit per key index from mapKey, set by keyPressed with 1 << index. Indices run from 0 to
     * 18, so every key fits in an int. Pressing 5 sets bit 5 (value 32) and FIRE sets bit 18
     * (value 262144). keyPressed only ever adds bits, and none of the code here clears them.
     */
    private static int keyMask;
    /**
     * The bit for each key index is set by keyReleased; updateKeyStates reads it as a release mask
     * and clears it every frame.
     */
    private static int releasedKeyMask;

    private static Image[] frameImages = new Image[6];

    /**
     * Set when a screen starts a fade-out, so the screen switch waits until Transition.isActive
     * turns false.
     */
   /**
    * Set when confirm is pressed on the title screen and cleared once the fade-out transition has
    * ended, so the key is acted on only once.
    */
    private static boolean exitRequested;

    /**
     * Shared counter: the first visible line on the help and NPC-talk screens, and a tick on the
     * in-game screen, where its parity makes the exit marker blink.
     */

	/**
	 * drawObjects takes this modulo 6 to pick one of three images, each shown for two counts.
	 */
   /**
    * Frame counter for the loading animations; only its value modulo 5 matters.
    */
    public static int frameCounter;
   /**
    * Index of the login menu option, always 0 or 1.
    */
    public static int menuSelection;
   /**
    * First visible row of the score list; on the level-select screen it counts frames for the
    * opening slide instead.
    */
    public static int offsetZ;
   /**
    * Selected entry in the main menu and the pause menu, wrapping at both ends.
    */

    // Selected tab of the character menu, or selected entry of the item action list.
   /**
    * Chooses the list `drawItemDetail` reads: 0 means `bagItems`, 3 means the `slotState` rows.
    */
    private static int menuIndex;

    private static Image logoImage0;
    private static Image logoImage1;
    private static Image logoImage2;
    /**
     * Full-screen background drawn at (0, 0).
     */
    private static Image backdropImage;
    private static Image volumeImage;
    private static Image fontImage;
    /**
     * Action-list panel, drawn twice with a clipped slice between the copies.
     */
    private static Image frameImage;
    private static Image menuArrow;
    private static Image titleImage;

    /**
     * Central panel whose size drives all centring and grid spacing.
     */
    private static Image menuPanel;
    /**
     * Strip of four tab-header frames, cut out with drawImageClipped.
     */
    private static Image tabHeaders;
    /**
     * Cell frame; its size sets the grid spacing.
     */
    private static Image cellFrame;
    private static Image introBackdrop;
    private static Image cloudImage;
    private static Image introHill;
    private static Image letterBackdrop;

    private static Image[] titleLetters = new Image[8];
    private static Image[] heroImages = new Image[3];

    private static boolean gameInProgress;
    private static boolean arrowReturning;

   /**
    * Arrow bounce offset, 0 to 5; arrowReturning is true while it counts back down.
    */
    private static int arrowOffset;

    public static String[] helpLines;

    /**
     * Number of help lines that fit on the panel; when the text is shorter, the help screen draws
     * without scrolling.
     */
   /**
    * Rows shown per page on the score list.
    */
    private static int rowsPerPage;

    /**
     * Persisted as record 2 of the "721" store. loadRecordString parses it back in, and saveRecord
     * writes it out as decimal text.
     */
   /**
    * Sound level edited on the settings screen, kept within 0..100 in steps of 10.
    */
    public static int soundVolume;

    private SoundPlayer[] midiPlayers = new SoundPlayer[4];


    /**
     * Indexed [row][column], with one short per tile read by loadMap in row-major order.
     */

	/** 해당맵의 모든 타일정보를 갖고있는 2차원 배열 */

    /**
     * Indexed [row][col] over 16-pixel tiles; hitsWall takes the value modulo 1000 as the tile id
     * passed to isPassableTile.
     */
   /**
    * `drawEffects` matches tiles by their value modulo 1000.
    */
    public static int[][] tileMap;
    /**
     * Each row holds two shorts followed by one byte, in the order loadMap reads them from the map
     * file.
     */
	/** 해당맵에 나타나는 객체들의 좌표와 종류 */

    /**
     * Obstacle rows hold x, y and a type that indexes objectBounds.
     */
    public static int[][] mapObjects;
    /**
     * Each row holds two shorts and two bytes. Column 3 is the NPC type that loadNpcImages uses as
     * an index into its 27-slot image table.
     */
	/** 해당맵에 나타나는 몬스터들의 좌표와 종류 */

    /**
     * Rows hold x, y and a type that indexes npcBounds, whose entries 2 and 3 are read as width
     * and height.
     */
    public static int[][] mapNpcs;

    private static Image[] effectImages;

    /**
     * waterEffects, flowerEffects and grassEffects start with room for 4 elements each and grow as needed.
     */
   /**
    * These three lists hold entries of {world x, world y, `effectImages` index, frames left}.
    */
    private static Vector waterEffects = new Vector(4);
    private static Vector flowerEffects = new Vector(4);
    private static Vector grassEffects = new Vector(4);


    /**
     * Map size in tiles. computeMapBounds multiplies both values by 16 to get the pixel size, so
     * they must be set by loadMap first.
     */
	/** 맵의 타일 개수(전체) */
    private static int mapCols;
    private static int mapRows;
	/** 맵의 픽셀 크기 */
    private static int mapWidth;
    private static int mapHeight;

    /**
     * Always set to 88, half the screen width, and used by clampCamera as the player x below which
     * the camera sticks to the left edge.
     */
    private static int cameraMinX;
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
	/** 화면이 카메라인 것처럼 표현하기위한 변수 */
    private static int cameraX;
    private static int cameraY;

    /**
     * Player position in map pixels. It is stored in save record 1 and drives camera placement.
     */
	/**
	 * Player position in map pixels; canPass2 in mode 99 nudges it directly when only one side of
	 * a move is open.
	 */

    /**
     * Player top-left in world pixels; setStart sets it from tile coordinates times 16.
     */

    /**
     * Saved into returnPoint[1] and [2] when a kind 2 item is used.
     */
    /**
     * playerX and playerY are the player's map position in pixels, clamped against mapWidth and
     * mapHeight while moving.
     */
    private static int playerX;
    private static int playerY;
	/**
	 * Attack rectangle in map pixels, tested against the lower part of objects to decide whether
	 * the skill sprite is repainted over them.
	 */

    /**
     * Accumulated world position of a melee attack, moved by each frame's delta in paintPlayer.
     */
    private static int attackX;
    private static int attackY;
    private static int attackW;
    private static int attackH;
    /**
     * Together with cacheRight and cacheBottom this is the inclusive tile range already drawn into
     * mapBuffer; drawMap compares it with the view's range so that only new columns and rows are
     * rendered.
     */
    // 맵 캐시의 좌측 상단 타일 좌표
    private static int cacheLeft;
    private static int cacheTop;
    // 맵 캐시의 우측 하단 타일 좌표
    private static int cacheRight;
    private static int cacheBottom;

    /**
     * At 192x224 the buffer is one 16-pixel tile wider and taller than the 176x208 view (12x14
     * tiles). Tiles are stored at (column mod 12, row mod 14), so it works as a wrapping buffer.
     */
    // 타일맵을 보관하는 버퍼
    private static Image mapBuffer;
    // 이미지를 씌울 곳, mapBuffer 에 대한 객체이다.
    private static Graphics bufferGraphics;

    /**
     * Tile sheet read as a grid of 16x16 cells numbered row by row; its height also selects the
     * passability rule in isPassableTile.
     */
    // 타일의 이미지
    private static Image tileSheet;
    /**
     * Indexed by the fourth entry of each mapNpcs row; null entries are skipped when drawing.
     */
    private static Image[] npcImages;
    /**
     * Indexed by object kind, the third entry of a mapObjects row; kind 3 in tile group 2 also uses
     * the two following entries as animation frames.
     */
    private static Image[] objectImages;

    /**
     * Overlay drawn on marked task and talent cells.
     */
    private static Image shadeImage;

	
    /**
     * Value 0 enables the hard-coded handling of object kinds 7, 8 and 9 in drawObjects.
     */

    /**
     * Value 8 turns on hero selection in the menu, and a kind 2 item switches to it.
     */
    public static int levelId;
    /**
     * Each blocking test runs only while this is still false, so the first hit sticks; nothing in
     * these methods sets it back to false.
     */
    /**
     * Set when an enemy launches an attack or when the player's foot strip touches an enemy's foot
     * strip; nothing shown here clears it.
     */
    private static boolean blockedFlag;

    /**
     * Four shorts per object. Its length sizes objectImages, with two extra slots for levels 16
     * to 18.
     */
    /** 객체 종류별 소스 영역(x, y, 폭, 높이) */

    /**
     * Per obstacle type, entries 2 and 3 give the width and height used by every obstacle test.
     */
    public static int[][] objectBounds;

    /**
     * Loading-progress counter. Screen 4 zeroes it before a stage load, and advanceTick raises it
     * by one after each preparation step.
     */
   /**
    * The loading bar counts 33 as full.
    */
    private int loadProgress;
    private static Image[] arrowImages;
    private static Image hpImage;

    /**
     * 0 to 3, the direction that keysUp, keysDown, keysLeft and keysRight select in play; facings
     * 0 and 1 move along y, facings 2 and 3 along x.
     */

    /**
     * Direction code 0 to 3. clampCamera mode 1 uses it to choose the axis and side on which to
     * keep look-ahead room.
     */
    /** 플레이어 주인공의 방향 */
    public static int facing;

    /** 플레이어 주인공의 애니메이션 프레임 */
    private static int animFrame;
    /** 플레이어 주인공의 애니메이션 번호 */
    private static int animRow;

    /**
     * Set when an arrow first overlaps the player and cleared when that arrow's last frame applies
     * the damage, so only one arrow hit can be pending at a time.
     */

    /**
     * Set when an enemy frame or enemy shot overlaps the player box; when that animation or shot
     * ends, field 6 of the enemy row is subtracted from playerStats[1] and the flag is cleared, so
     * the player takes at most one hit per pass.
     */
    private static boolean playerHitPending;

    /**
     * Each entry is {frame} for a hit effect drawn over the player; drawArrows only adds one when
     * the list is empty.
     */
    private static Vector effectList = new Vector(1);

    /**
     * Entries are {x, y, frame, row} with x, y the bottom-centre anchor; follow-up shots add a
     * fifth field so they never spawn again.
     */
    private static Vector playerProjectiles = new Vector(2, 1);

    /**
     * Index 1 ends the game when it reaches zero or less, and indices 8 and 9 choose how an attack
     * starts.
     */
    /**
     * Only entry 8 is read here. While attackSkill is active, a value above zero lets the player
     * be repainted in front of objects, and exactly zero lets the skill sprite itself be
     * repainted.
     */

    /**
     * Read here as: 0 damage multiplier, 3 stored charge, 6 base shot damage, 8 shooting enabled
     * when 1, and 9 shot power from 0 to 2.
     */
    /**
     * Index 0 is the level raised by updateExperience (capped at 20), 1 is reduced by enemy shot
     * damage, 5 is rebuilt as 50 × level + experience, 8 selects the attackSkill branch in
     * drawEntities, and 10 is accumulated experience.
     */

    /**
     * Index 8 picks the attack kind (0 melee, 2 shot), index 9 a variant that changes offsets and
     * rows, and index 1 is reduced when the player is hit.
     */
   /**
    * Index 0 unlocks levels, 1/2 and 3/4 feed the two top bars, 5 is sent with a score upload, and
    * 8 picks the hero sprite and shield images.
    */

    /**
     * Index 0, 1, 3, 6 and 7 appear on the attribute panel; 2 and 4 scale the kind 0 and kind 1
     * item restores; 8 selects the hero and talent set; 9 is reset to 0 along with it.
     */
   /**
    * Slots 2 and 4 scale the amounts shown for items 0 and 1, and slot 9 picks the `arrowCoords`
    * row used for the attack box.
    */
  /**
   * Slot 0 is the level; recalcStats derives slots 2, 4, 6 and 7 from it.
   */
    private static int[] playerStats = new int[11];
    /**
     * Entries read here: 0 is an on flag (compared with 1), 6 and 7 a size, 11 and 12 a screen
     * position, and 8 to 12 the arguments passed to drawShotFrame.
     */

    /**
     * The single shot: 0 active flag, 1 and 2 map position, 3 frame counter, 5 direction, 6 and 7
     * size, 8 image, 9 frame, 10 transform, 11 and 12 screen position.
     */
   /**
    * Filled by `spawnShot`: slot 0 is a flag, 1 and 2 are the world position, 3 and 4 are
    * fixed values, 5 is the facing, and 6 and 7 are the size.
    */
    private static int[] shotState = new int[13];


    /**
     * Per shot frame: source x, y, width and height within the shot image.
     */
    private static int[][] arrowCoords;

    /** 몬스터 종류별 소스 영역(x, y, 폭, 높이) */
    public static int[][] npcBounds;

    /**
     * Per enemy: 2 type, 4 health, 8 facing direction; entries 10, 11 and 15 are also written on
     * death.
     */
    /**
     * One row per enemy, by column: 0–1 position it returns to and respawns at, 2 type 0–5
     * (indexes enemyBoxes and enemySprites), 4 health, 6 shot damage, 8 facing (0 up, 1 down, 2
     * left, 3 right), 10 death countdown, 11 cooldown ticks, 12–13 accumulated movement, 15 attack
     * flag for types 2 and 3.
     */

    /**
     * Per-enemy int rows: field 2 is the type and indexes enemySprites and enemyBoxes, 4 must
     * be above 0 to be hit, 8 is a direction code, 11 a countdown, 12 and 13 the step last added
     * to the position, 14 a pending-hit flag.
     */
    public static int[][] activeEnemies;


    // per enemy: x, y
    /**
     * Current position per enemy, moved by drawEntities and placeEntity and snapped back to
     * columns 0–1 by updateEntities.
     */

    /**
     * Top-left {x, y} of each enemy in world pixels, matched by index with activeEnemies.
     */
   /**
    * Top-left corner of each active enemy; enemyBoxes holds its box width and height, chosen by
    * activeEnemies[i][2].
    */
    private static int[][] enemyPositions;

    /**
     * Six rows of three ints. The first and last rows are the same, {24, 32, 10}.
     */

    /**
     * Per enemy type: 0 width and 1 height of the movement box, and 2 the sight range added beyond
     * the box.
     */
    /**
     * Per enemy type: {box width, box height, distance from the player used by placeEntity}.
     */

    /**
     * Collision {width, height} per enemy type, used for hits instead of the frame bounds.
     */
    private static final int[][] enemyBoxes = {{24, 32, 10}, {19, 31, 45}, {21, 35, 70}, {19, 33, 70}, {23, 30, 45},
            {24, 32, 10}};


    /**
     * Per enemy and direction, 1 means a step that way is allowed; updateEnemyPaths only ever
     * clears entries to 0.
     */
    /**
     * Per enemy, four flags indexed by direction; 1 means the enemy may move that way this tick.
     */

    /**
     * Per enemy, four flags indexed by direction code (0 up, 1 down, 2 left, 3 right); steerEntity
     * only picks a direction whose flag is 1.
     */
    public int[][] dirFree;

    /**
     * walkSprite, attackSkill and specialStageSprite are compared by identity with activeSprites to tell
     * which action is playing; only walkSprite with animRow 0 to 2 makes enemies and level-0 kinds 7
     * and 8 block.
     */
    public static Sprite walkSprite;
    public static Sprite attackSkill;

    /**
     * Indexed by the hero value in playerStats[8].
     */
    public static Sprite[] heroSprites = new Sprite[3];
    public static Sprite specialStageSprite;
    public static Sprite activeSprites;
    /**
     * Drawn for level-0 objects of kind 9, and conduitFrame advances once for each such object drawn.
     */
    public static Sprite conduit;

    /** conduit 스프라이트의 애니메이션 프레임 */
    private static int conduitFrame = 0;

    public static Sprite birdSprite;

  /**
   * Per-bird rows: 0 and 1 are world x and y, 2 is the active flag, 3 the frame, 4 the respawn
   * countdown, and 5 and 6 a per-flight drift added every frame.
   */
    private static int[][] birdData = new int[3][7];

    public static Sprite smokeSprite;

    private static int[][] smokeData;

    public static Sprite chickSprite;
    public static Sprite bgSprite;

    private static int[][] chickData;

    public static Sprite harmSprite;


    /**
     * hitsEnemy appends a two-element array {enemy index, 0} for each hit that leaves the enemy
     * alive.
     */
    /**
     * Entries are {enemy index, frame} drawn by drawExplosions; emptied whenever an enemy
     * respawns.
     */

    /**
     * Receives {enemyIndex, 0} for every hit that applyFlaggedHits applies.
     */
    private static Vector explosionList = new Vector(5);
    /**
     * Shots of enemy types 1 and 4 as {x, y, owner index, direction, frame}; while non-empty, no
     * type 1 or 4 enemy starts a new attack.
     */
    private static Vector projectileList = new Vector(3);
    /**
     * Type 2 attacks as {x, y, 0, 4, direction, owner index}; bullets below holds type 3 attacks
     * in the same layout.
     */
    private static Vector enemyBombs = new Vector(2, 1);

    /**
     * Enemy shots drawn with enemySprites[6]; entries hold {x, y, frame, row, direction}, and
     * spawned follow-ups hold a sixth field.
     */
    private static Vector enemyBullets = new Vector(2, 1);

    /**
     * Indexed by enemy type, except that index 7 is the sprite for type 4 shots.
     */
    private static Sprite[] enemySprites;
    /**
     * enemyAnimFrame is the frame within the row enemyAnim[i]; attack rows sit three above the
     * walk rows, which is why setEnemyAnim is called with ±3.
     */
    private static int[] enemyAnimFrame;

    /**
     * Animation row of each enemy, the group tests below compare against it.
     */
    private static int[] enemyAnim;
  /**
   * Drop rows: 0 and 1 are world position, 2 the image/type index into itemIcons, 3 and 5
   * extra values copied into the bag, and 4 is 1 while the drop lies on the ground.
   */
    private static int[][] itemDrops = new int[4][6];


    /**
     * Holds int[3] entries. saveGame writes them in vector order as three fields each in record 5.
     */

    // Each element is an int[] of {kind, image, level}.
  /**
   * Holds int[3] entries {type, value 3, value 5} taken from itemDrops; collectItems caps it at
   * 20.
   */
    private static Vector bagItems = new Vector(20);


    /**
     * Icons indexed by item kind, used by both bag and equipment cells.
     */
    private static Image[] itemIcons = new Image[11];
    /**
     * Talent icons indexed by cell.
     */
    private static Image[] skillIcons = new Image[9];

    /**
     * Task icons indexed by cell 0 to 8.
     */
    private static Image[] taskIcons = new Image[9];

    private static String statusText;
    private static int statusTimer;

    // 物品类型名称
    private static final String[] itemTypeNames = {"\u8840\u74f6", "\u84dd\u74f6", "\u56de\u57ce\u5377",
            "\u5934\u9970", "\u6218\u5200", "\u957f\u5f13", "\u6212\u6307", "\u6cd5\u6756", "\u5916\u5957",
            "\u88e4\u5b50", "\u9774\u5b50"};

    // 装备名前缀
    private static final String[] itemPrefixes = {"\u94f6\u8272", "\u6124\u6012", "\u667a\u6167", "\u5723\u6d01",
            "\u90aa\u6076", "\u795e\u79d8", "\u575a\u786c", "\u7070\u6697", "\u795e\u5723", "\u9057\u5fd8",
            "\u6708\u7259", "\u6b7b\u7075", "\u6697\u563f"};

    // 装备名后缀
    private static final String[] itemSuffixes = {"\u5929\u4f7f", "\u6076\u9b54", "\u5730\u72f1", "\u4fee\u7f57",
            "\u65e5\u5195", "\u6708\u8680", "\u5deb\u5996", "\u8ffd\u9b42", "\u5c01\u5370", "\u51b0\u971c",
            "\u70c8\u7130", "\u9b54\u7206", "\u98ce\u9b54"};

    /**
     * 13 rows of three ints, the same count as itemPrefixes. suffixStats likewise has 13 rows, the
     * same count as itemSuffixes.
     */
    private static final int[][] prefixStats = {{1, 1, 0}, {4, 1, 0}, {3, 6, 0}, {5, 12, 0}, {0, 0, 12}, {7, 12, 5},
            {12, 0, 0}, {20, 17, 0}, {8, 14, 41}, {24, 43, 0}, {18, 22, 23}, {18, 23, 20}, {24, 30, 18}};
    private static final int[][] suffixStats = {{0, 1, 0}, {2, 3, 0}, {4, 7, 5}, {10, 27, 0}, {12, 3, 0}, {9, 9, 6},
            {3, 15, 30}, {15, 28, 0}, {30, 45, 60}, {16, 18, 12}, {32, 12, 10}, {15, 38, 32}, {25, 32, 35}};


    /**
     * Six rows of four values, saved and restored in record 6 by identical nested loops so that
     * field numbers line up.
     */

    // Each slot holds {kind, image, occupied flag, level}.
   /**
    * One row per slot: index 0 is the item name, 1 the element and 3 the grade (inventory entries
    * keep the grade at index 2 instead).
    */
  /**
   * Per equipment slot: column 1 indexes prefixStats, column 2 is the equipped flag, and column
   * 3 indexes suffixStats.
   */
    private int[][] slotState = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};

    /**
     * Holds CellState objects, each saved as four fields in record 4. saveGame walks the vector from
     * the end, while loadGame appends in field order, so a save and reload leaves the entries in
     * reverse order.
     */
    public Vector cellStates = new Vector(20);

    public Image backImage;

    /**
     * Set true when a kind 2 item is used.
     */
    public static boolean returnScrollActive = false;

    /**
     * Holds the level, x and y that the level-8 exit marker restores.
     */
    /**
     * Indices 0 to 2 hold levelId, playerX and playerY, saved before a kind 2 item moves play to
     * level 8.
     */
    public static int[] returnPoint = new int[3];

    /**
     * Four pairs, each starting with a nonzero first value (8, 19, 20, 23) and a second value of
     * 0.
     */
    /**
     * Rows of {level id, claimed flag}. claimStageFlag sets the flag to 1, and entering screen 2
     * resets every flag to 0.
     */
    private static int[][] stageDialogFlags = {{8, 0}, {19, 0}, {20, 0}, {23, 0}};
    /**
     * Each element is a line whose first two characters are a two-digit portrait index and whose
     * remainder is the text.
     */
    private Vector dialogLines = new Vector();
    private int dialogIndex;
    private String currentLine;
    /**
     * dialogRows is the current line wrapped to 112 pixels; dialogRowIndex is the first wrapped
     * row on the current page.
     */
    private String[] dialogRows;
    private int dialogRowIndex;
    private int linesPerPage;
    /**
     * Number of rows drawn on the current dialog page in the last frame, which tells the key
     * handler whether the line has been fully shown.
     */
    private int rowsShown = 0;
    /**
     * Rows of {level id, flag} read by hasSpecialEvent. With these values, levels 1 and 0x14 (20)
     * match, because both rows carry a flag of 1.
     */

    /**
     * Only column 1 of each row is persisted, in record 3. Column 0 keeps its initial values.
     */
  /**
   * Rows of {level, pending flag}; restoreEnemies swaps ambushEnemies in as activeEnemies once per row
   * whose flag is still 1.
   */
    private int[][] ambushLevels = {{1, 1}, {20, 1}};
    /**
     * Receives the enemy table from enemyPositions' sibling activeEnemies when hasSpecialEvent
     * matches. This leaves activeEnemies null for that stage.
     */
    private int[][] ambushEnemies;

    /**
     * Set to -1 at the start of every stage load.
     */
   /**
    * countdownStart is moved forward on resume by the time spent paused, measured from
    * currentTime.
    */
  /**
   * -1 means no countdown is running; drawCountdown stores the start time on its first call for
   * the matching level.
   */
    private static long countdownStart = -1L;
    private static long currentTime = -1L;

    /**
     * The order of steps matters. instance is stored before anything that could need the canvas,
     * and textFont is created before textLineHeight and rowsPerPage are worked out from its height.
     */
    public GameState() {
        instance = this;
        gameInProgress = false;
        textFont = Font.getFont(0, 0, 8);
        textLineHeight = textFont.getHeight() + 3;
        rowsPerPage = 136 / textLineHeight;
        keyStates = new int[20];
        // setScreen is called with -1 before soundVolume and the random generator are set up.
        setScreen(-1);
        // Starting soundVolume at 30 means a later hideNotify will find soundVolume above zero and call
        // clearState.
        soundVolume = 30;
        loadMidi(0);

        random = new Random();
        // Setting this true is what lets the run loop iterate once a thread is started on this
        // Runnable.
        gameRunning = true;
        loadRecordString(2);
        initMapBuffer();
        loadMenuImages();
        GameUtils.loadScore();
    }

    /**
     * Each frame records its start time and, unless paused, requests a repaint. serviceRepaints
     * blocks until the pending paint finishes, so drawing and waiting never overlap. The loop then
     * yields until 62 ms have passed since the frame began, which caps the rate at about 16 frames
     * per second (1000 / 62). A frame that already took longer than 62 ms skips the wait.
     */
    public final void run() {
        while (gameRunning) {
            long currentTimeMillis = System.currentTimeMillis();
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            // 每帧至少间隔62毫秒
            while (System.currentTimeMillis() - currentTimeMillis < 62L) {
                // Thread.yield lets other threads, such as the event thread that calls keyPressed,
                // run during the wait. Because it keeps polling the clock instead of sleeping, the
                // wait stays busy.
                Thread.yield();
            }
        }
        // Reached only after the running flag has gone false. Passing true to destroyApp asks for
        // an unconditional shutdown.
        MainMIDlet.instance.destroyApp(true);
    }

    /**
     * The platform calls this when the canvas becomes visible. It lets the run loop paint again.
     */
    public final void showNotify() {
        paused = false;
    }

    /**
     * The platform calls this when the canvas is hidden, for example by a call or another screen.
     * Painting stops, state 4 is moved to 9, and clearState runs only when soundVolume is above zero.
     */
    public final void hideNotify() {
        // MicroEmulator also calls it when setCurrent shows the canvas that is already shown, and
        // the canvas stays on the display then.
        if (isShown()) {
            return;
        }
        paused = true;
        if (gameState == 4) {
            gameState = 9;
        }
        if (soundVolume > 0) {
            clearState();
        }
    }

    // 把按键码映射为按键位序号，未知按键返回 -1
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case -7:
                return 13;
            case -6:
                return 12;
            case 35:
                return 11;
            case 42:
                return 10;
            case 48:
                return 0;
            case 49:
                return 1;
            case 50:
                return 2;
            case 51:
                return 3;
            case 52:
                return 4;
            case 53:
                return 5;
            case 54:
                return 6;
            case 55:
                return 7;
            case 56:
                return 8;
            case 57:
                return 9;
            default:
                switch (instance.getGameAction(keyCode)) {
                    case 1:
                        return 14;
                    case 2:
                        return 16;
                    case 5:
                        return 17;
                    case 6:
                        return 15;
                    case 8:
                        return 18;
                    // Any other game action, such as GAME_A, or a code with no game action gives
                    // -1. keyPressed ignores -1.
                    default:
                        return -1;
                }
        }
    }

    /**
     * The GameUtils.paused check runs before the key is mapped, so even an unmapped key turns
     * GameUtils.soundEnabled on while that flag is set.
     */
    public final void keyPressed(int keyCode) {
        if (GameUtils.paused) GameUtils.soundEnabled = true;
        int keyIndex;
        if ((keyIndex = mapKey(keyCode)) != -1) {
            // Bits are ORed in, so holding several keys or pressing again before the mask is read
            // just keeps the bits set. Pressing 2 sets bit 2 (value 4), and pressing RIGHT sets
            // bit 17 (value 131072).
            keyMask |= 1 << keyIndex;
            // keyIsDown is set only for keys that map to an index, unlike the GameUtils.soundEnabled
            // change above.
            keyIsDown = true;
        }
    }

    /**
     * Clears the GameUtils confirmation flag and keyIsDown on any release, then records the release
     * bit; keys outside the mapping are ignored after the flag is cleared.
     */
    public final void keyReleased(int key) {
        GameUtils.soundEnabled = false;
        int keyIndex;
        if ((keyIndex = mapKey(key)) == -1) {
            return;
        }
        // The bit stays set until the next updateKeyStates, so a release that comes between frames
        // is not lost.
        releasedKeyMask |= 1 << keyIndex;
        keyIsDown = false;
    }

    public final void paint(Graphics g) {
        renderScreen(g);
    }

    /**
     * Anchor constants follow MIDP Graphics: 17 is TOP|HCENTER, 20 is TOP|LEFT and 3 is
     * HCENTER|VCENTER.
     */
    private void renderScreen(Graphics g) {
        screenGraphics = g;
        // This must run before any screen code, because every isAnyPressed and isAnyHeld call
        // below reads the states it writes.
        updateKeyStates();
        g.setFont(textFont);
        g.setClip(0, 0, 176, 208);

        switch (gameState) {
            // Only the splash screen returns before the toast and transition overlay at the end of
            // this method.
            case 0:
                drawSplash(g);
                return;
            case 1:
                drawCredits(g);
                break;
            case 2:
                drawMainMenu(g);
                break;
            case 5:
                drawSettings(g);
                break;
            case 6:
            case 7:
                {
                    // Cancel returns to the pause menu when the help was opened from it
                    // (gameInProgress), otherwise to the main menu.
                    if (isAnyPressed(keysRightSoft)) {
                        helpLines = null;
                        if (gameInProgress) {
                            setScreen(3);
                        } else {
                            setScreen(2);
                        }
                        // Clears the states of key indices 12 and 13 on the next frame, so the
                        // same press cannot also act on the new screen.
                        flagActionKeys();
                        break;
                    }
                    // Centers the panel on the 88-pixel midline; for a 150-pixel-wide backdrop,
                    // panelX is 13.
                    int panelX = 88 - menuPanel.getWidth() / 2;

                    drawImageAt(g, backdropImage, 0, 0, 20);
                    drawImageAt(g, menuPanel, panelX, 10, 20);
                    // Short text path: all lines fit, so they are drawn once with no scroll keys
                    // and no arrows.
                    if (helpLines.length <= rowsPerPage) {
                        g.setColor(0);
                        g.drawString(gameState == 6 ? "\u6e38\u620f\u5e2e\u52a9" : "\u5173\u4e8e\u4fe1\u606f", 88, 15, 17);
                        for (int i = helpLines.length - 1; i >= 0; --i) {
                            g.drawString(helpLines[frameCounter + i], panelX + 3 + 10, 31 + i * textLineHeight, 20);
                        }
                        break;
                    }
                    // Scrolls one line per press and clamps the offset; with 10 lines and
                    // rowsPerPage 6, frameCounter stays between 0 and 4.
                    if (isAnyPressed(keysDown)) {
                        ++frameCounter;
                        if (frameCounter >= (helpLines.length - rowsPerPage)) {
                            frameCounter = helpLines.length - rowsPerPage;
                        }
                    }
                    if (isAnyPressed(keysUp)) {
                        --frameCounter;
                        if (frameCounter < 0) {
                            frameCounter = 0;
                        }
                    }

                    g.setColor(0);
                    g.drawString(gameState == 6 ? "\u6e38\u620f\u5e2e\u52a9" : "\u5173\u4e8e\u4fe1\u606f", 88, 19, 17);
                    for (int i = rowsPerPage - 1; i >= 0; --i) {
                        g.drawString(helpLines[frameCounter + i], panelX + 6 + 10, 43 + i * textLineHeight, 20);
                    }
                    // Places the arrows 13 pixels above the bottom of the panel, which starts at y
                    // 10.
                    int arrowY = 10 + menuPanel.getHeight() - 13;
                    g.setColor(39168);
                    // scroll-down arrow
                    if (frameCounter != helpLines.length - rowsPerPage) {
                        g.fillRect(107, arrowY, 5, 2);
                        g.fillRect(108, arrowY + 2, 3, 2);
                        g.fillRect(109, arrowY + 4, 1, 1);
                    }
                    // scroll-up arrow
                    if (frameCounter != 0) {
                        g.fillRect(70, arrowY, 1, 1);
                        g.fillRect(69, arrowY + 1, 3, 2);
                        g.fillRect(68, arrowY + 3, 5, 2);
                    }
                    break;
                }
            case -1:
                drawLoginMenu(g);
                break;
            case -2:
                drawConnectingScreen(g);
                break;
            case 15:
                drawStats(g);
                setToastMessages(null, "\u8fd4\u56de");

                // The stats screen writes gameState directly instead of calling setScreen, and
                // clears both toasts on the way back.
                if (isAnyPressed(keysRightSoft)) {
                    flagActionKeys();
                    gameState = 4;
                    setToastMessages(null, null);
                }
                break;
            case 3:
                drawPauseMenu(g);
                break;
            case 8:
                drawLoadingBar(g);
                break;
            case 9:
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(16777215);
                g.drawString("\u6e38\u620f\u6682\u505c\u4e2d\uff0c\u6309*\u952e\u7ee7", 88, 90, 17);
                // Only the keysStar keys resume play from the pause screen.
                if (isAnyPressed(keysStar)) {
                    gameState = 4;
                }
                break;
            case 11: {
                // Holding cancel starts a fade-out; the switch to the main menu waits for the fade
                // to finish, as checked further below.
                if (isAnyHeld(keysRightSoft)) {
                    exitRequested = true;
                    flagActionKeys();
                    Transition.start(true, 3);
                    break;
                }
                drawGameFrame(g);
                drawMessageBox(g);
                String[] gameOverLines = {"", "\u6e38\u620f\u7ed3\u675f"};

                // The shift binds after the subtraction, so with a 16-pixel font the text is drawn
                // at 20 + 96 = 116.
                drawOutlinedText(g, 88, 20 + (208 - textFont.getHeight() >> 1), gameOverLines[1], 0, 16777215, 17);

                // Runs on the first frame after the fade-out ends: state is reset, the main menu
                // opens and a fade-in starts.
                if (exitRequested && !Transition.isActive()) {
                    clearState();
                    exitRequested = false;
                    gameInProgress = false;
                    setScreen(2);
                    Transition.start(false, 3);
                }
                break;
            }
            case 10:
                if (isAnyHeld(keysRightSoft)) {
                    exitRequested = true;
                    flagActionKeys();
                    Transition.start(true, 3);
                    break;
                }
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawMessageBox(g);
                String[] clearedLines = {"", "\u6e38\u620f\u901a\u5173"};
                drawOutlinedText(g, 88, 20 + (208 - textFont.getHeight() >> 1), clearedLines[1], 0, 16777215, 17);
                if (exitRequested && !Transition.isActive()) {
                    clearState();
                    exitRequested = false;
                    gameInProgress = false;
                    setScreen(2);
                    Transition.start(false, 3);
                }
                break;
            case 4: // in-game
                // Pending scripts take the whole frame, so no map drawing or input happens while
                // they run.
                if (ScriptManager.hasPending()) {
                    ScriptManager.executeCurrent();
                    break;
                }
                if (GameUtils.scoreChanged) {
                    // The message is chosen by score minus one, so score must be at least 1
                    // whenever scoreChanged is set.
                    String[] msgLines = GameUtils.wrapText(GameUtils.storyTexts[GameUtils.score - 1], textFont, 160);
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(16777215);
                    for (int i = msgLines.length - 1; i >= 0; --i) {
                        g.drawString(msgLines[i], 88, 8 + i * (textFont.getHeight() + 3), 17);
                    }
                    GameUtils.scoreTicks++;
                    // The message has to stay up for more than 20 frames before the confirmation
                    // flag is accepted.
                    if (GameUtils.scoreTicks > 20) {
                        GameUtils.paused = true;
                    }
                    // accept only after the message has been shown for a while and confirmed
                    if (GameUtils.scoreChanged && GameUtils.soundEnabled && GameUtils.paused) {
                        GameUtils.scoreChanged = false;
                        GameUtils.paused = false;
                        GameUtils.scoreTicks = 0;
                        // When sending fails, the player is sent to level 8 on the main menu with
                        // score lowered by one; when it succeeds, the score is saved.
                        if (!GameUtils.sendSms("10225", "51153")) {
                            levelId = 8;
                            GameUtils.score--;
                            clearState();
                            setScreen(2);
                            return;
                        }
                        GameUtils.saveScore();
                    }
                    return;
                }

                // Reaching levels 5, 3, 20 and 25 raises score to at least 1, 2, 3 and 4; the
                // score is never lowered here.
                switch (levelId) {
                    case 5:
                        if (GameUtils.score < 1) {
                            GameUtils.setScore(1);
                        }
                        break;
                    case 3:
                        if (GameUtils.score < 2) {
                            GameUtils.setScore(2);
                        }
                        break;
                    case 20:
                        if (GameUtils.score < 3) {
                            GameUtils.setScore(3);
                        }
                        break;
                    case 25:
                        if (GameUtils.score < 4) {
                            GameUtils.setScore(4);
                        }
                        break;
                }

                // The passes below draw back to front, so later calls paint over earlier ones;
                // blockedFlag is reset first, so the passes can set it again before movement reads
                // it.
                blockedFlag = false;
                drawMap(g);
                drawEffects(g);
                drawItems(g);
                collectItems();
                drawNpcs(g);
                paintPlayer(g, true, true);
                updateEntities();
                drawEntities(g, true);
                drawExplosions(g, true);
                drawShot(g, true);
                drawObjects(g);
                drawChicks(g);
                drawArrows(g, true);
                paintBombs(g, true);
                paintBullets(g, true);
                paintProjectiles(g, true);
                drawSmoke(g);
                drawBirds(g);
                tickMessage();
                drawMessage(g);
                if (tileSheet.getHeight() == 80) {
                    drawSnow(g);
                }
                drawProgressBars(g);
                drawCountdown(12, 2);
                drawTriangle(g, 3, 201, 1, 2629363);

                ++offsetZ;
                ++frameCounter;
                g.setClip(0, 0, 176, 208);

                // exit marker on level 8 that returns the player to the saved level and position
                if (levelId == 8 && returnScrollActive) {
                    // Drawn only when the tile is visible, and only on even frames, which makes it
                    // blink.
                    if (isOnScreen(16, 80, 16, 16) && frameCounter % 2 == 0) {
                        drawImageAt(g, itemIcons[2], offsetX(20), offsetY(78), 20);
                    }
                    // Stepping onto the 16x16 box at (16, 80) leaves level 8 and restores the
                    // level and position saved in returnPoint.
                    if (overlaps(playerX, playerY, playerBoxWidth, playerBoxHeight, 16, 80, 16, 16)) {
                        returnScrollActive = false;
                        levelId = returnPoint[0];
                        playerX = returnPoint[1];
                        playerY = returnPoint[2];
                        setScreen(4);
                        break;
                    }
                }
                if (playerStats[1] <= 0) {
                    setScreen(11);
                    break;
                }

                // No input is taken while a fade runs.
                if (Transition.isActive()) {
                    break;
                }
                if (isAnyPressed(keysLeftSoft)) {
                    setScreen(3);
                    flagActionKeys();
                    break;
                }
                // Special stages block the stats screen, the screen-17 menu and level select; the
                // pause menu is always available.
                if (isAnyPressed(keysRightSoft) && !isSpecialStage()) {
                    flagActionKeys();
                    setScreen(15);
                    break;
                }
                if (isAnyPressed(keysStar) && !isSpecialStage()) {
                    if (levelId == 8) {
                        menuIndex = 2;
                        cellIndex = 0;
                    }
                    setScreen(17);
                    flagActionKeys();
                    break;
                }
                if (isAnyPressed(keysPound) && !isSpecialStage()) {
                    setScreen(100);
                    flagActionKeys();
                    break;
                }
                // Movement and attack input run only while no skill animation plays and no arrows
                // are in flight; the return statements below skip the toast and transition
                // overlay.
                if (activeSprites != attackSkill && playerProjectiles.size() <= 0) {
                    if (activeSprites == specialStageSprite && animRow >= 6 && animRow <= 8) {
                        return;
                    }
                    // The step size is the current animation frame's offset, so movement speed
                    // follows the sprite data.
                    int frameX = getFrameX(animFrame, animRow, activeSprites);
                    int frameY = getFrameY(animFrame, animRow, activeSprites);

                    if (activeSprites == walkSprite && (animRow == 0 || animRow == 1)) {
                        frameX = 0;
                    }

                    // keep the player inside the map
                    if (playerX + frameX < 0) {
                        playerX = -frameX;
                    } else if (playerX + frameX + playerBoxWidth > mapWidth - 1) {
                        playerX = mapWidth - 1 - frameX - playerBoxWidth;
                    }
                    if (playerY + frameY < 0) {
                        playerY = -frameY;
                    } else if (playerY + frameY + playerBoxHeight > mapHeight - 1) {
                        playerY = mapHeight - 1 - frameY - playerBoxHeight;
                    }

                    if (isAnyHeld(keysUp)) {
                        // The first press in a new direction only turns the player; movement
                        // starts on the frames where facing already matches.
                        if (facing == 0 && playerY >= 0) {
                            if (!blockedFlag) {
                                if (canPass2(playerX + frameX, playerY + frameY, playerBoxWidth, playerBoxHeight, facing, 99)) {
                                    playerY += frameY;
                                    // scrollCamera receives the same delta, so anything following
                                    // the player moves by the same step.
                                    scrollCamera(0, 0, frameY);
                                } else if (playerY < 0) {
                                    playerY = 0;
                                }
                            }
                            // The mode numbers for walking and standing swap when specialStageSprite is
                            // the active sprite set.
                            if (activeSprites == specialStageSprite) {
                                setMode(3);
                            } else {
                                setMode(0);
                            }
                        } else {
                            facing = 0;
                            if (activeSprites == specialStageSprite) {
                                setMode(0);
                            } else {
                                setMode(3);
                            }
                        }
                    } else if (isAnyHeld(keysDown)) {
                        if (facing == 1 && playerY < mapHeight) {
                            if (!blockedFlag) {
                                if (canPass2(playerX + frameX, playerY + frameY, playerBoxWidth, playerBoxHeight, facing, 99)) {
                                    playerY += frameY;
                                    scrollCamera(0, 0, frameY);
                                } else if ((playerY + playerBoxHeight) % 16 != 0) {
                                    // snap to the next tile row
                                    playerY = ((playerY + playerBoxHeight >> 4) + 1 << 4) - playerBoxHeight;
                                }
                            }
                            if (activeSprites == specialStageSprite) {
                                setMode(4);
                            } else {
                                setMode(1);
                            }
                        } else {
                            facing = 1;
                            if (activeSprites == specialStageSprite) {
                                setMode(1);
                            } else {
                                setMode(4);
                            }
                        }
                    } else if (isAnyHeld(keysLeft)) {
                        if (facing == 2 && playerX >= 0) {
                            if (!blockedFlag) {
                                if (canPass2(playerX + frameX, playerY + frameY, playerBoxWidth, playerBoxHeight, facing, 99)) {
                                    playerX += frameX;
                                    scrollCamera(0, frameX, 0);
                                } else {
                                    // Rounds down to the tile column when blocked; 37 becomes 32.
                                    playerX = playerX >> 4 << 4;
                                }
                            }
                            if (activeSprites == specialStageSprite) {
                                setMode(5);
                            } else {
                                setMode(2);
                            }
                        } else {
                            facing = 2;
                            if (activeSprites == specialStageSprite) {
                                setMode(2);
                            } else {
                                setMode(5);
                            }
                        }
                    } else if (isAnyHeld(keysRight)) {
                        if (facing == 3 && playerX < mapWidth) {
                            if (!blockedFlag) {
                                // Facing 3 moves along x by minus the frame offset, unlike facing
                                // 2, which adds it.
                                if (canPass2(playerX - frameX, playerY + frameY, playerBoxWidth, playerBoxHeight, facing, 99)) {
                                    playerX -= frameX;
                                    scrollCamera(0, -frameX, 0);
                                } else if ((playerX + playerBoxWidth) % 16 != 0) {
                                    // snap to the next tile column
                                    playerX = ((playerX >> 4) + 2 << 4) - playerBoxWidth;
                                }
                            }
                            if (activeSprites == specialStageSprite) {
                                setMode(5);
                            } else {
                                setMode(2);
                            }
                        } else {
                            facing = 3;
                            if (activeSprites == specialStageSprite) {
                                setMode(2);
                            } else {
                                setMode(5);
                            }
                        }
                    } else if (shotState[3] <= 0 && isAnyPressed(keysFire)) {
                        if (activeSprites == specialStageSprite) {
                            if (facing == 3) {
                                setMode(8);
                            } else {
                                setMode(facing + 6);
                            }
                        } else {
                            setActiveSprites(attackSkill);
                            // Unless playerStats[8] is 1 or 2, the start position is recorded and
                            // playerStats[9] picks the mode set: 0 gives modes 3 to 5, 1 gives
                            // modes 0 to 2, anything else gives modes 6 to 8; facings 2 and 3
                            // share one mode.
                            if (playerStats[8] != 1 && playerStats[8] != 2) {
                                attackX = playerX;
                                attackY = playerY;
                                switch (facing) {
                                    case 0:
                                        if (playerStats[9] == 0) {
                                            setMode(3);
                                            break;
                                        }
                                        if (playerStats[9] == 1) {
                                            setMode(0);
                                            break;
                                        }
                                        setMode(6);
                                        break;
                                    case 1:
                                        if (playerStats[9] == 0) {
                                            setMode(4);
                                            break;
                                        }
                                        if (playerStats[9] == 1) {
                                            setMode(1);
                                            break;
                                        }
                                        setMode(7);
                                        break;
                                    case 2:
                                    case 3:
                                        if (playerStats[9] == 0) {
                                            setMode(5);
                                            break;
                                        }
                                        if (playerStats[9] == 1) {
                                            setMode(2);
                                            break;
                                        }
                                        setMode(8);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (facing == 3) {
                                setMode(2);
                            } else {
                                setMode(facing);
                            }
                        }
                    } else if (activeSprites == specialStageSprite) {
                        if (facing == 3) {
                            setMode(2);
                        } else {
                            setMode(facing);
                        }
                    } else {
                        // With no key held, the idle pose is picked for the current direction.
                        selectDirectionSprite();
                    }

                    playMidi(2);
                    // Runs after the move, so the camera follows the final position of this frame.
                    clampCamera(1);
                    break;
                }
                return;
            case 13: {
                drawGameFrame(g);

                paintBanner(g);

                int linesLength = 0;
                if (helpLines != null) {
                    linesLength = helpLines.length;
                }

                g.setColor(0);

                // Shows a two-line page starting at frameCounter, skipping lines past the end or
                // null.
                for (int i = 1; i >= 0; --i) {
                    if (frameCounter + i < linesLength && helpLines[frameCounter + i] != null) {
                        drawOutlinedText(g, 47, 163 + textLineHeight * i, helpLines[frameCounter + i], 1906820, 16777215, 20);
                    }
                }

                if (npcImages[menuSelection] != null) {
                    g.drawImage(npcImages[menuSelection], 27, 178, 3);
                }

                // Each press moves two lines ahead; once the next page has no lines, play resumes
                // and helpLines is dropped.
                if (isAnyPressed(keysConfirm)) {
                    frameCounter += 2;
                    for (int i = 1; i >= 0 && (frameCounter + i >= linesLength || helpLines[frameCounter + i] == null); --i) {
                        if (i == 0) {
                            gameState = 4;
                            helpLines = null;
                            break;
                        }
                    }
                }
                break;
            }
            case 14:
                drawScoreList(g);
                break;
            case 16:
                drawOpeningScene(g);
                break;
            case 17:
                setToastMessages(null, null);
                drawInventoryMenu(g);
                break;
            case 18:
                drawItemActions(g);
                break;
            case 19:
                drawDescription(g);
                break;
            case 20:
                drawItemDetail(g);
                break;
            case 21:
                // Key handling comes before drawing, so a page turn shows in the same frame.
                if (!Transition.isActive() && isAnyPressed(keysConfirm)) {
                    flagActionKeys();
                    if (dialogRows != null) {
                        // dialogRowIndex plus the rows drawn last frame reaching the wrapped length
                        // means the current line is finished.
                        if (dialogRowIndex + rowsShown >= dialogRows.length) {
                            // done with the current line
                            currentLine = null;
                            dialogRows = null;
                            if (dialogIndex < dialogLines.size() - 1) {
                                // At a reward stage, the next line is not entered directly; a fade
                                // starts, and afterwards the index skips ahead as handled below.
                                if (isRewardStage(dialogIndex)) {
                                    Transition.start(true, 3);
                                    exitRequested = true;
                                } else {
                                    dialogRowIndex = 0;
                                    dialogIndex++;
                                }
                            } else {
                                dialogLines.removeAllElements();
                                currentLine = null;
                                dialogRows = null;
                                dialogRowIndex = 0;
                                rowsShown = 0;
                                dialogIndex = 0;
                                System.gc();

                                if (levelId == 14) {
                                    setScreen(10);
                                    break;
                                }
                                setScreen(4);
                                break;
                            }
                        } else {
                            // next page of the current line
                            dialogRowIndex += linesPerPage;
                            rowsShown = 0;
                        }
                    }
                }

                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 208);

                if (backImage != null) {
                    g.drawImage(backImage, 88, 0, 17);
                }

                paintBanner(g);
                // Must be set before the key check of the next frame, which pages forward by this
                // amount.
                linesPerPage = 2;
                // Wraps a line only once, the first time it is shown; the key handler sets
                // dialogRows back to null to load the next one.
                if (dialogRows == null) {
                    currentLine = (String) dialogLines.elementAt(dialogIndex);
                    dialogRows = MainMIDlet.wrapText(currentLine.substring(2), textFont, 112);
                }

                g.setColor(0);
                if (dialogRows != null) {
                    rowsShown = 0;
                    while (rowsShown < linesPerPage && dialogRowIndex + rowsShown < dialogRows.length) {
                        drawOutlinedText(g, 47, 163 + textLineHeight * rowsShown, dialogRows[dialogRowIndex + rowsShown], 1906820, 16777215, 20);
                        rowsShown++;
                    }
                }

                // the first two characters of a line select the speaker portrait
                int portraitIndex = Integer.parseInt(currentLine.substring(0, 2));
                if (npcImages[portraitIndex] != null) {
                    g.drawImage(npcImages[portraitIndex], 27, 178, 3);
                }
                if (exitRequested && !Transition.isActive()) {
                    exitRequested = false;
                    Transition.start(false, 3);
                    dialogIndex += 2;
                    dialogRows = null;
                    dialogRowIndex = 0;
                }
                break;
            case 100:
                drawTierSelect(g);
                break;
            default:
                break;
        }

        // Every screen that breaks out of the switch ends here, so toasts and the fade overlay
        // draw over it.
        g.setColor(16777215);
        drawToasts();
        Transition.render(g);
    }

    /**
     * Pairs of levelId and dialog index at which the dialog screen runs a fade and skips ahead.
     */
    private static boolean isRewardStage(int lineIndex) {
        int[][] rewardStages = {
                {8, 4},
                {20, 7}
        };
        for (int i = 0; i < rewardStages.length; i++) {
            if (levelId == rewardStages[i][0] && lineIndex == rewardStages[i][1]) {
                return true;
            }
        }
        return false;
    }

    private static void drawMenuPanel(Graphics g) {
        // Same centering as the help screen: the backdrop is centered on x 88, with its top at y
        // 10.
        int panelX = 88 - menuPanel.getWidth() / 2;
        drawImageAt(g, backdropImage, 0, 0, 20);
        drawImageAt(g, menuPanel, panelX, 10, 20);
    }

    /**
     * Bits 12 and 13 count as released at the next updateKeyStates, which sets the states of those
     * key indices to zero.
     */
    private static void flagActionKeys() {
        releasedKeyMask |= 0x1000;
        releasedKeyMask |= 0x2000;
    }

    // Turns the released/pressed key masks into per-key states for this frame
    private static void updateKeyStates() {
        int tappedKeys;
        int bitIdx;

        // a key pressed and released within one frame still counts as pressed
        if ((tappedKeys = releasedKeyMask & keyMask) != 0) {
            int tempPressed = tappedKeys;
            bitIdx = -1;
            // Counts shifts until the mask is empty; mask 0b1010 gives index 3.
            do {
                bitIdx++;
            } while ((tappedKeys >>= 1) != 0);
            keyStates[bitIdx] = 6;
            releasedKeyMask = tempPressed;
            keyMask = 0;
            return;
        }

        int keyBit = 1;
        for (int i = 0; i < 20; i++) {
            // Without keyIsDown, every state is cleared each frame, so a key shows up only on
            // frames when its pressed bit is set.
            if (!keyIsDown && keyStates[i] != 0) {
                keyStates[i] = 0;
            }
            if ((releasedKeyMask & keyBit) != 0) {
                keyStates[i] = 0;
            } else {
                // With keyIsDown, a key that was pressed last frame drops to held only, and stays
                // held until its release bit clears it.
                if ((keyStates[i] & 2) != 0) {
                    keyStates[i] = 4;
                }
                if ((keyMask & keyBit) != 0 && (keyStates[i] & 4) == 0) {
                    keyStates[i] = 6;
                }
            }
            keyBit <<= 1;
        }

        // Both masks are consumed here; callbacks fill them again before the next frame.
        releasedKeyMask = 0;
        keyMask = 0;
    }

    /**
     * True if any listed key index has the held bit, which is set on the press frame and on later
     * held frames.
     */
    private static boolean isAnyHeld(int[] keyTypes) {
        for (int i = 0; i < keyTypes.length; i++) {
            if ((keyStates[keyTypes[i]] & 4) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only on a press frame, the frame where the state is 6.
     */
    private static boolean isAnyPressed(int[] keyTypes) {
        for (int i = 0; i < keyTypes.length; i++) {
            if ((keyStates[keyTypes[i]] & 2) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like isAnyPressed, but over all 20 key indices.
     */
    private static boolean hasPressedKey() {
        for (int i = 0; i < 20; i++) {
            if ((keyStates[i] & 2) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null hides a side; the texts persist across frames until replaced.
     */
    private static void setToastMessages(String leftText, String rightText) {
        leftToast = leftText;
        rightToast = rightText;
    }

    private static void drawToasts() {
        if (leftToast != null) {
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which pins the labels to the bottom
            // corners of the 208-pixel screen.
            drawOutlinedText(screenGraphics, 1, 207, leftToast, 10027008, 16777215, 36);
        }
        if (rightToast != null) {
            drawOutlinedText(screenGraphics, 175, 207, rightToast, 10027008, 16777215, 40);
        }
    }

    /**
     * Loads only the slots that are still null, so calling it again after a partial clear reloads
     * just what is missing.
     */
    private void loadImages() {
        if (introBackdrop == null) {
            introBackdrop = loadImage("donghua/donghua1");
        }
        if (cloudImage == null) {
            cloudImage = loadImage("donghua/donghua2");
        }
        if (introHill == null) {
            introHill = loadImage("donghua/donghua3");
        }
        if (letterBackdrop == null) {
            letterBackdrop = loadImage("donghua/donghua5");
        }

        for (int i = 0; i < titleLetters.length; ++i) {
            if (titleLetters[i] == null) {
                // Slot i loads npc_(i+3), so slot 0 is npc_3.
                titleLetters[i] = loadImage("npc/npc_" + (i + 3));
            }
        }

        for (int i = 0; i < 3; i++) {
            if (heroImages[i] == null) {
                // heroImages needs at least three slots, for mm1 to mm3.
                heroImages[i] = loadImage("mm" + (i + 1));
            }
        }

        if (backdropImage == null) {
            backdropImage = loadImage("menu");
        }
        if (titleImage == null) {
            titleImage = loadImage("title");
        }
        if (bgSprite == null) {
            // The sprite is built once, and its frame data and grid are read right after, so the
            // three loads stay together.
            bgSprite = new Sprite("/donghua/donghua4.png");
            loadSpriteFile(bgSprite, "/donghua/donghua.bin");
            readRawGrid(bgSprite, "/donghua/donghua.dat");
        }

        // These anchor values are written on every call, including when nothing else needs
        // loading.
        introHero[0] = 95;
        introHero[1] = 218;
    }

    /**
     * Switches to screen state. gameState is stored, arrowOffset is zeroed and arrowReturning is
     * cleared before the per-screen setup, so every branch starts from the same animation state.
     * Unknown states, including 9 and 12, only get that common reset.
     */
    public final void setScreen(int state) {
        gameState = state;
        arrowOffset = 0;
        arrowReturning = false;
        switch (state) {
            case -2: {
                // frameImages is filled as a unit from ota/1 to ota/6, so a null in slot 0 stands
                // for all six being unloaded.
                if (frameImages[0] == null) {
                    for (int i = 0; i < 6; i++) {
                        frameImages[i] = loadImage("ota/" + (i + 1));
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
                        frameImages[i] = loadImage("ota/" + (i + 1));
                    }
                }
                if (backdropImage == null) {
                    backdropImage = loadImage("menu");
                }
                if (menuArrow == null) {
                    menuArrow = loadImage("fangxiang");
                }
                if (heroImages[0] == null) {
                    heroImages[0] = loadImage("mm1");
                }
                loadImages();
                setToastMessages("确定", "退出");
                return;
            }
            case 0:
                frameCounter = 0;
                menuSelection = -1;
                if (logoImage0 == null) {
                    logoImage0 = loadImage("logo0");
                }
                if (logoImage1 == null) {
                    logoImage1 = loadImage("logo1");
                }
                if (logoImage2 == null) {
                    logoImage2 = loadImage("logo2");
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
                if (menuPanel == null) {
                    menuPanel = loadImage("menu2");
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
                gameInProgress = false;
                // Clears the claimed flag of every stageDialogFlags row. Each level's entry can then be
                // claimed again by claimStageFlag on the next entry to screen 4.
                for (int i = stageDialogFlags.length - 1; i >= 0; i--) {
                    stageDialogFlags[i][1] = 0;
                }
                menuIndex = 0;
                loadMenuImages();
                setToastMessages("确定", null);
                playMidi(1);
                return;
            case 3:
                menuIndex = 0;
                if (frameImage == null) {
                    frameImage = loadImage("kuang");
                }
                setToastMessages("确定", null);
                playMidi(2);
                return;
            case 4: {
                // Entering a stage. If an unclaimed stageDialogFlags row matches levelId, the row is
                // marked and the dialog screen 21 is shown instead; the stage itself is not loaded
                // on this call. Otherwise loadProgress is reset, loading screen 8 is shown and the
                // stage is prepared off the calling thread.
                clearState();
                if (claimStageFlag()) {
                    setScreen(21);
                    return;
                }
                loadProgress = 0;
                setScreen(8);
                // The loader first repaints screen 8 and forces it out with serviceRepaints, then
                // sleeps 100 ms before calling enterStage(4). Because of this order, the loading
                // screen is on the display before the heavy work begins.
                new Thread() {
                    private final GameState game;

                    {
                        game = GameState.this;
                    }

                    public final void run() {
                        frameCounter = 0;
                        game.setScreen(8);
                        game.repaint();
                        game.serviceRepaints();
                        try {
                            Thread.sleep(100L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        game.enterStage(4);
                    }
                }.start();
                return;
            }
            case 5:
                if (backdropImage == null) {
                    backdropImage = loadImage("menu");
                }
                if (menuPanel == null) {
                    menuPanel = loadImage("menu2");
                }
                if (volumeImage == null) {
                    volumeImage = loadImage("volume");
                }

                frameCounter = 0;
                setToastMessages(null, "返回");
                // gameInProgress is reset on screen 2 and set to true by enterStage. Once a stage has
                // been entered since the last visit to screen 2, this screen plays track 2 instead
                // of track 1.
                if (gameInProgress) {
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
                if (menuPanel == null) {
                    menuPanel = loadImage("menu2");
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
                        frameImages[i] = loadImage("ota/" + (i + 1));
                    }
                }
                frameCounter = 0;
                setToastMessages(null, null);
                return;
            case 10:
                if (menuPanel == null) {
                    menuPanel = loadImage("menu2");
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
                if (menuPanel == null) {
                    menuPanel = loadImage("menu2");
                }
                setToastMessages(null, "返回");
                return;
            case 13:
                setToastMessages(null, null);
                if (menuPanel == null) {
                    menuPanel = loadImage("menu2");
                }
                frameCounter = 0;
                return;
            case 14:
                if (backdropImage == null) {
                    backdropImage = loadImage("menu");
                }
                if (menuPanel == null) {
                    menuPanel = loadImage("menu2");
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
                if (tabHeaders == null) {
                    tabHeaders = loadImage("system1");
                }
                if (cellFrame == null) {
                    cellFrame = loadImage("system2");
                }

                if (menuPanel == null) {
                    menuPanel = loadImage("menu2");
                }
                if (backdropImage == null) {
                    backdropImage = loadImage("menu");
                }
                if (frameImage == null) {
                    frameImage = loadImage("kuang");
                }
                break;
            case 16:
                loadImages();
                return;
            case 19:
                if (backdropImage == null) {
                    backdropImage = loadImage("menu");
                }
                if (menuPanel == null) {
                    menuPanel = loadImage("menu2");
                    // Returns right after loading menuPanel when it was missing. When menuPanel was
                    // already present, the switch breaks instead; both paths end the method.
                    return;
                }
                break;
            case 21:
                loadDialog();
                return;
            case 100:
                if (skillIcons[0] == null) {
                    for (int i = skillIcons.length - 1; i >= 0;
                         i--) {
                        skillIcons[i] = loadImage("tianfu/" + i);
                    }
                }
                if (cellFrame == null) {
                    cellFrame = loadImage("system2");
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
        if (menuArrow == null) {
            menuArrow = loadImage("fangxiang");
        }
        if (titleImage == null) {
            titleImage = loadImage("title");
        }
        if (menuPanel == null) {
            menuPanel = loadImage("menu2");
        }
    }

    // Marks the first unclaimed entry for the current level as claimed.
    private static boolean claimStageFlag() {
        // The scan runs from the last row down, so if two unclaimed rows share a level, the later
        // row is claimed first. When nothing matches, it returns false and leaves stageDialogFlags
        // unchanged.
        for (int i = stageDialogFlags.length - 1; i >= 0; i--) {
            if (stageDialogFlags[i][1] == 0 &&
                    levelId == stageDialogFlags[i][0]) {
                stageDialogFlags[i][1] = 1;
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
        if (menuPanel == null) {
            menuPanel = loadImage("menu2");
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
                npcImages[idx] = loadImage("npc/npc_" + idx);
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
    public static void releaseImages(int screen) {
        switch (screen) {
            case 0:
                if (logoImage0 != null) {
                    logoImage0 = null;
                }
                if (logoImage1 != null) {
                    logoImage1 = null;
                }
                if (logoImage2 != null) {
                    logoImage2 = null;
                }
                break;
            case 16:
                if (introBackdrop != null) {
                    introBackdrop = null;
                }
                if (cloudImage != null) {
                    cloudImage = null;
                }
                if (introHill != null) {
                    introHill = null;
                }
                if (letterBackdrop != null) {
                    letterBackdrop = null;
                }
                if (titleLetters != null) {
                    titleLetters = null;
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
     * every itemDrops row. itemDrops itself must already be allocated, or the loop throws.
     */
    private static void clearLists() {
        if (projectileList != null) {

            projectileList.removeAllElements();
        }
        if (enemyBombs != null) {

            enemyBombs.removeAllElements();
        }
        if (enemyBullets != null) {

            enemyBullets.removeAllElements();
        }
        if (explosionList != null) {

            explosionList.removeAllElements();
        }
        if (effectList != null) {

            effectList.removeAllElements();
        }
        if (playerProjectiles != null) {

            playerProjectiles.removeAllElements();
        }
        for (int i = itemDrops.length - 1; i >= 0; i--) {
            itemDrops[i][4] = 0;
        }
    }

    // Counts loading steps while a stage is being prepared.
    private void advanceTick() {
        loadProgress++;
    }

    /**
     * Prepares a stage on the loader thread; only param 4 does any work. Enemy data is read before
     * enemy sprites are built, because loadEnemySprites indexes its sprites by the type column of
     * activeEnemies. gameState becomes param only after every step has finished.
     */
    private void enterStage(int state) {
        setToastMessages(null, null);
        switch (state) {
            case 4:
                countdownStart = -1L;
                advanceTick();
                clearLists();
                advanceTick();
                advanceTick();

                // Sprites built by an earlier stage are kept. The else branch still calls
                // advanceTick the same number of times, so a full load always reaches the same
                // loadProgress total whether or not the resources were cached.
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
                if (shadeImage == null) {
                    shadeImage = loadImage("hero/shade");
                }
                if (walkSprite == null) {
                    walkSprite = new Sprite(
                            "/hero/hero_walk.png");
                    advanceTick();
                    loadSpriteFile(walkSprite,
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
                    // uses 25 by 32 and also drops specialStageSprite.
                    playerBoxWidth = 24;
                    playerBoxHeight = 38;
                    if (specialStageSprite == null) {
                        specialStageSprite = new Sprite(
                                "/hero/sy.png");
                        advanceTick();
                        loadSpriteFile(specialStageSprite,
                                "/hero/sy.bin");

                        readStrideGrid(specialStageSprite,
                                "/hero/sy.dat");
                    }
                    setActiveSprites(specialStageSprite);
                    setMode(1);
                } else {
                    playerBoxWidth = 25;
                    playerBoxHeight = 32;
                    specialStageSprite = null;
                    advanceTick();
                    setActiveSprites(walkSprite);
                }

                advanceTick();
                loadEnemyData();
                advanceTick();
                initEnemyStats();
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
                // empty grassEffects, flowerEffects and waterEffects, so those vectors must exist by then.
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
                    grassEffects.removeAllElements();
                    flowerEffects.removeAllElements();
                    waterEffects.removeAllElements();
                }
                advanceTick();
                loadPackImages();
                advanceTick();
                ScriptManager.loadScript("event/event" + levelId + ".bin");

                advanceTick();
                // Restores the hero sprite index saved in playerStats[8] and the colour in
                // playerStats[9]. The index selects the matching entry of heroSprites.
                setCurrentSprite(heroSprites[playerStats[8]],
                        playerStats[8],
                        playerStats[9]);

                // On level 8, the switch to the walk sprite, mode 5 and heroSprites[1] with colour
                // 0 happens only when gameInProgress is still false (no stage entered since screen 2) or
                // when returnScrollActive is on.
                if (levelId == 8) {
                    if (!gameInProgress || returnScrollActive) {
                        setStartFromScript();
                        setActiveSprites(walkSprite);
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
                loadObjectImages();
                advanceTick();
                loadNpcImages();
                advanceTick();
                computeMapBounds();
                advanceTick();
                clampCamera(0);
                advanceTick();
                updateTileCache();

                advanceTick();
                // For levels matched by hasSpecialEvent, the enemy table moves to ambushEnemies and
                // activeEnemies becomes null. This happens after the enemy sprites have already
                // been built from it.
                if (hasSpecialEvent()) {
                    ambushEnemies = activeEnemies;
                    activeEnemies = null;
                }
                advanceTick();
                gameInProgress = true;

                // areaNames must have an entry for every levelId that can be loaded, or this index
                // throws.
                showMessage(areaNames[levelId], 20);
                repaint();
                serviceRepaints();
                break;
            default:
                break;
        }

        gameState = state;
    }

    /**
     * Sets attackSkill to sprite and stores the sprite index and colour in playerStats[8] and [9].
     * enterStage reads those two slots back on the next stage load.
     */
    private static void setCurrentSprite(Sprite sprite, int heroIndex,
                                         int skillLevel) {
        if (attackSkill != sprite) {
            attackSkill = sprite;
        }
        playerStats[8] = heroIndex;
        playerStats[9] = skillLevel;
    }

    private static void loadTile() {
        // tileSheet is nulled before the new tile set loads, so the previous image can be
        // collected first.
        tileSheet = null;
        tileSheet = loadImage("tile" + tileGroup());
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
     * Returns true when some ambushLevels row holds levelId together with a flag of 1. A null ambushLevels gives
     * false.
     */
    private boolean hasSpecialEvent() {
        if (ambushLevels != null) {
            for (int i = ambushLevels.length - 1; i >= 0; i--) {
                if (ambushLevels[i][0] == levelId && ambushLevels[i][1] == 1) {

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
        if (itemIcons[0] == null) {
            for (int i = itemIcons.length - 1; i >= 0; i--) {
                itemIcons[i] = loadImage("pack/" + i);
            }
        }
        if (skillIcons[0] == null) {
            for (int i = skillIcons.length - 1; i >= 0;
                 i--) {
                skillIcons[i] = loadImage("tianfu/" + i);
            }
        }
        if (taskIcons[0] == null) {
            for (int i = taskIcons.length - 1; i >= 0; i--) {
                taskIcons[i] = loadImage("renwu/" + i);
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
            setEnemyWalkAnim(i, activeEnemies[i][8]);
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
        int[][] typeStats =
                MainMIDlet.readIntGrid("enemy/data/enemy_s.bin");
        enemyPositions = new int[data.length][2];
        for (int i = 0; i < data.length; i++) {
            enemyPositions[i][0] = data[i][0] * 0x10;
            enemyPositions[i][1] = data[i][1] * 0x10;
        }
        // Each row holds three columns for position and type, followed by a copy of the
        // enemy_s.bin row for that type. The type must therefore be a valid row index of
        // enemy_s.bin.
        activeEnemies = new int[data.length][typeStats[0].length + 3];
        for (int i = 0; i < data.length; i++) {
            activeEnemies[i][0] = data[i][0] * 0x10;
            activeEnemies[i][1] = data[i][1] * 0x10;
            activeEnemies[i][2] = data[i][2];
            for (int j = 0; j < typeStats[0].length; j++) {
                activeEnemies[i][3 + j] =
                        typeStats[data[i][2]][j];
            }
        }
        dirFree = new int[data.length][4];
    }

    /**
     * The smoke sprite is created once and kept. Smoke rows come from map/smoke<levelId>.bin, and
     * a read failure is ignored, leaving smokeData null.
     */
    private void loadSmokeData() {
        smokeData = null;
        if (smokeSprite == null) {
            smokeSprite = new Sprite(
                    "/map/smoke.png");
            loadSpriteFile(smokeSprite, "/map/smoke.bin");
        }
        try {
            smokeData = MainMIDlet.readIntGrid(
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

    /**
     * Rebuilds the NPC image table for the enemy types on the current map. Dropping the old table
     * and calling the collector first lets the previous level's images be reclaimed before new
     * ones load. Each type loads at most once because a filled slot is skipped. Types 25 and 26
     * reuse the images of types 11 and 6, each paired with its own palette file through
     * loadWithPalette.
     */
    private void loadNpcImages() {
        npcImages = null;
        System.gc();
        // With no enemies the table stays null and the fixed slots 21 and 22 below are not loaded
        // either.
        if (mapNpcs == null || mapNpcs.length == 0) {
            return;
        } else {
            npcImages = new Image[27];
        }
        for (int i = mapNpcs.length - 1; i >= 0; i--) {
            if (npcImages[mapNpcs[i][3]] == null) {
                // Type 25 is handled only here. The else-if below excludes it, so it is not loaded
                // a second time by the generic name.
                if (mapNpcs[i][3] == 25) {
                    npcImages[mapNpcs[i][3]] = loadWithPalette("/npc/npc_11.png", "npc/npc_25_plte0.plte");
                }
                if (mapNpcs[i][3] == 26) {
                    npcImages[mapNpcs[i][3]] = loadWithPalette("/npc/npc_6.png", "npc/npc_26_plte0.plte");
                } else if (mapNpcs[i][3] != 25) {
                    // Any other type n loads from "npc/npc_n". For example, type 7 resolves
                    // through loadImage to "/npc/npc_7.png".
                    npcImages[mapNpcs[i][3]] = loadImage(new StringBuffer().append("npc/npc_").append(mapNpcs[i][3]).toString());
                }
            }
        }
        // Slots 21 and 22 are filled whenever the map has any enemy, even if no enemy on it has
        // those types.
        npcImages[21] = loadImage("npc/npc_21");
        npcImages[22] = loadImage("npc/npc_22");
    }

    /**
     * Loads the scenery images for the current level into objectImages. The slot order of each
     * level's case is the order the rest of the game indexes them by.
     */
    private void loadObjectImages() {
        objectImages = null;
        System.gc();
        if (objectBounds != null && objectBounds.length > 0) {
            // Levels 16 to 18 get two more slots than the map has objects, because their case
            // below fills six slots.
            if (levelId >= 16 && levelId <= 18) {
                objectImages = new Image[objectBounds.length + 2];
            } else {
                objectImages = new Image[objectBounds.length];
            }
        }
        switch (levelId) {
            case 0:
                objectImages[0] = loadImage("object/house1");
                objectImages[1] = loadImage("object/house2");
                objectImages[2] = loadImage("object/house3");
                objectImages[3] = loadImage("object/house4");
                objectImages[4] = loadImage("object/tree1");
                objectImages[5] = loadImage("object/tree2");
                objectImages[6] = loadImage("object/fish");
                objectImages[7] = loadImage("object/door");
                // Slots 8 and 9 are cleared explicitly. drawImageAt skips null images, so those
                // objects draw nothing.
                objectImages[8] = null;
                objectImages[9] = null;
                // Only level 0 builds the conduit sprite, from its image plus a separate binary
                // description loaded by loadSpriteFile.
                conduit = new Sprite("/object/conduit.png");
                loadSpriteFile(conduit, "/object/conduit.bin");
                break;
            case 1:
                objectImages[0] = loadImage("object/house2");
                objectImages[1] = loadImage("object/tree1");
                break;
            case 2:
                objectImages[0] = loadImage("object/house2");
                objectImages[1] = loadImage("object/tree1");
                objectImages[2] = loadImage("object/tree2");
                break;
            // Level 7 and any level without a case load no scenery, and the table keeps only
            // nulls.
            case 7:
                break;
            case 3:
                objectImages[0] = loadImage("object/tree1");
                objectImages[1] = loadImage("object/house3");
                break;
            case 4:
                objectImages[0] = loadImage("object/cup");
                break;
            case 5:
            case 8:
            case 9:
            case 10:
            case 24:
            case 28:
                objectImages[0] = loadImage("object/guizi0");
                break;
            default:
                break;
            case 11:
                objectImages[0] = loadImage("object/house3");
                objectImages[1] = loadImage("object/tree1");
                objectImages[2] = loadImage("object/tree2");
                objectImages[3] = loadImage("object/house4");
                objectImages[4] = loadImage("object/tree5");
                objectImages[5] = loadImage("object/house1");
                objectImages[6] = loadImage("object/house2");
                break;
            case 12:
                objectImages[0] = loadImage("object/tree1");
                objectImages[1] = loadImage("object/tree2");
                objectImages[2] = loadImage("object/house3");
                objectImages[3] = loadImage("object/house1");
                objectImages[4] = loadImage("object/tree5");
                break;
            case 13:
            case 14:
                objectImages[0] = loadImage("object/tree1");
                objectImages[1] = loadImage("object/tree2");
                objectImages[2] = loadImage("object/house2");
                break;
            case 15:
                objectImages[0] = loadImage("object/tree2");
                objectImages[1] = loadImage("object/tree1");
                break;
            case 16:
            case 17:
            case 18:
                objectImages[0] = loadImage("object/1");
                objectImages[1] = loadImage("object/2");
                objectImages[2] = loadImage("object/3");
                objectImages[3] = loadImage("object/4");
                objectImages[4] = loadImage("object/fire1");
                objectImages[5] = loadImage("object/fire2");
                break;
            case 19:
                objectImages[0] = loadImage("object/tree3");
                objectImages[1] = loadImage("object/tree4");
                objectImages[2] = loadImage("object/house5");
                objectImages[3] = loadImage("object/house6");
                break;
            case 20:
                objectImages[0] = loadImage("object/house5");
                objectImages[1] = loadImage("object/tree3");
                objectImages[2] = loadImage("object/tree4");
                break;
            case 21:
                objectImages[0] = loadImage("object/tree3");
                objectImages[1] = loadImage("object/tree4");
                break;
            case 22:
                objectImages[0] = loadImage("object/tree3");
                break;
            case 23:
                objectImages[0] = loadImage("object/tree3");
                objectImages[1] = loadImage("object/tree4");
                objectImages[2] = loadImage("object/house5");
                break;
            case 26:
                objectImages[0] = loadImage("object/tree4");
                break;
            case 27:
                objectImages[0] = loadImage("object/tree1");
                objectImages[1] = loadImage("object/tree2");
                objectImages[2] = loadImage("object/house3");
                objectImages[3] = loadImage("object/house1");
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
        SaveStore store = null;
        try {
            store = new SaveStore("supermm1");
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
            if (gameInProgress == true) {
                menuFlag = "1,";
            } else {
                menuFlag = "0,";
            }
            String debugFlag;
            if (returnScrollActive == true) {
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
            for (i = ambushLevels.length - 1; i >= 0; i--) {
                saveString = new StringBuffer().append(saveString).append(ambushLevels[i][1]).append(",").toString();
            }
            store.appendRecord(saveString);

            saveString = "";
            CellState cellState;
            if (cellStates.size() > 0) {
                for (i = cellStates.size() - 1; i >= 0; i--) {
                    cellState = (CellState) cellStates.elementAt(i);
                    saveString = new StringBuffer().append(saveString).append(cellState.level).append(",").append(cellState.col).append(",").append(cellState.row).append(",").append(cellState.state).append(",").toString();
                }
            }
            store.appendRecord(saveString);

            saveString = "";
            int[] fields;
            int size;
            // Bag items are written in vector order, three fields per item. loadGame rebuilds them
            // in the same order.
            if ((size = bagItems.size()) > 0) {
                i = 0;
                while (i < size) {
                    fields = (int[]) bagItems.elementAt(i);
                    saveString = new StringBuffer().append(saveString).append(fields[0]).append(",").append(fields[1]).append(",").append(fields[2]).append(",").toString();
                    i++;
                }
            }
            store.appendRecord(saveString);

            saveString = "";
            // Equipment is written from the last row and last column backwards. loadGame walks the
            // same loops with a field counter starting at 1, so each value returns to its own
            // cell.
            for (i = slotState.length - 1; i >= 0; i--) {
                for (int j = slotState[i].length - 1; j >= 0; j--) {
                    saveString = new StringBuffer().append(saveString).append(slotState[i][j]).append(",").toString();
                }
            }
            store.appendRecord(saveString);

            saveString = "";
            for (i = taskFlags.length - 1; i >= 0; i--) {
                saveString = new StringBuffer().append(saveString).append(taskFlags[i]).append(",").toString();
            }
            store.appendRecord(saveString);
            saveString = "";
            // Only column 1 of each counter row is stored, from the last row to the first.
            for (i = stageDialogFlags.length - 1; i >= 0; i--) {
                saveString = new StringBuffer().append(saveString).append(stageDialogFlags[i][1]).append(",").toString();
            }
            store.appendRecord(saveString);
            store.close();
            result = true;
        } catch (Exception ex) {
            System.out.println("222222222222");
            if (store != null) store.close();
            result = false;
        }
        // Runs after both success and failure, to reclaim the many temporary strings built above.
        System.gc();
        return result;
    }

    /**
     * Restores the state written by saveGame from store "supermm1" and returns true on success. A
     * missing first record, or one reading "new", counts as no save and returns false without
     * changing any state. Every ScriptEntry.getIntField call here numbers fields from 1, in the same
     * order saveGame appended them.
     */
    private boolean loadGame() {
        SaveStore store = null;
        try {
            store = new SaveStore("supermm1");
            String recordString = store.readString(1);
            if (recordString == null || recordString.equals("new")) {
                store.close();
                return false;
            }

            int i;

            // The flags are set only for stored values 1 or 0. Any other value leaves the current
            // setting unchanged.
            if ((i = ScriptEntry.getIntField(recordString, 1)) == 1) {
                gameInProgress = true;
            } else if (i == 0) {
                gameInProgress = false;
            }

            if ((i = ScriptEntry.getIntField(recordString, 2)) == 1) {
                returnScrollActive = true;
            } else if (i == 0) {
                returnScrollActive = false;
            }

            playerX = ScriptEntry.getIntField(recordString, 3);
            playerY = ScriptEntry.getIntField(recordString, 4);
            levelId = ScriptEntry.getIntField(recordString, 5);

            recordString = store.readString(2);
            for (i = playerStats.length - 1; i >= 0; i--) {
                // This is the inverse of the save order. Index i reads field length - i, so with
                // length 3, index 2 reads field 1 and index 0 reads field 3.
                playerStats[i] = ScriptEntry.getIntField(recordString, playerStats.length - i);
            }

            recordString = store.readString(3);
            for (i = ambushLevels.length - 1; i >= 0; i--) {
                ambushLevels[i][1] = ScriptEntry.getIntField(recordString, ambushLevels.length - i);
            }

            recordString = store.readString(4);
            // Clears the old warps before reading, so that reloading does not add to entries
            // already in memory.
            if (cellStates.size() > 0) {
                cellStates.removeAllElements();
            }
            // fields are read in groups of four until a negative value ends the record
            int[] fields = new int[4];
            int c = 0;
            int value;
            for (i = 1; (value = ScriptEntry.getIntField(recordString, i)) >= 0; i++) {
                fields[c] = value;
                // A CellState is created only after the fourth value of a group. A trailing group of
                // fewer than four values is dropped.
                if (++c > 3) {
                    c = 0;
                    cellStates.addElement(new CellState(fields[0], fields[1], fields[2], fields[3]));
                    fields = new int[4];
                }
            }

            recordString = store.readString(5);
            if (bagItems.size() > 0) {
                bagItems.removeAllElements();
            }
            // groups of three; -1 is a valid stored value here
            fields = new int[3];
            c = 0;
            for (i = 1; (value = ScriptEntry.getIntField(recordString, i)) >= -1; i++) {
                fields[c] = value;
                // A new array is allocated after each item because the vector keeps a reference to
                // the filled one.
                if (++c > 2) {
                    c = 0;
                    bagItems.addElement(fields);
                    fields = new int[3];
                }
            }

            recordString = store.readString(6);
            int index = 1;
            // Same loop shape and order as saveGame, with index advancing once per cell from 1 to
            // 24 across the six rows of four.
            for (c = slotState.length - 1; c >= 0; c--) {
                for (i = slotState[c].length - 1; i >= 0; i--) {
                    slotState[c][i] = ScriptEntry.getIntField(recordString, index);
                    index++;
                }
            }

            recordString = store.readString(7);
            c = 1;
            for (i = taskFlags.length - 1; i >= 0; i--) {
                taskFlags[i] = ScriptEntry.getIntField(recordString, c);
                c++;
            }

            recordString = store.readString(8);
            c = 1;
            for (i = stageDialogFlags.length - 1; i >= 0; i--) {
                stageDialogFlags[i][1] = ScriptEntry.getIntField(recordString, c);
                c++;
            }
            store.close();
            return true;
        } catch (Exception e) {
            // Any exception ends the load with false and closes the store. Fields assigned before
            // the exception keep their new values.
            e.printStackTrace();
            if (store != null) store.close();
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
                // Code 3 applies the mirrored offsets on both axes and becomes a 180 degree
                // rotation, which flips both.
                case 3:
                    g.setClip(dstX, dstY, srcW, srcH);
                    rotation = 180;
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
     * text. Record 2 is parsed into soundVolume and "" is returned, and any other id also gives "".
     * Every path closes the store before returning, and an Error is rethrown after closing.
     */
    private static String loadRecordString(int recordId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("721", true);
            // A store with no records is seeded with an empty record 1 and the current coin count
            // as record 2. "" is returned without reading, so soundVolume keeps its in-memory value on
            // first run.
            if (rs.getNumRecords() == 0) {
                byte[] b = "".getBytes();
                rs.addRecord(b, 0, b.length);
                b = String.valueOf(soundVolume).getBytes();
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
                // store and returns "", leaving soundVolume unchanged.
                soundVolume = Integer.parseInt(new String(data));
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
                data = String.valueOf(soundVolume).getBytes();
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
            mapObjects = new int[dis.readShort()][3];
            for (int i = mapObjects.length - 1; i >= 0; i--) {
                mapObjects[i][0] = dis.readShort();
                mapObjects[i][1] = dis.readShort();
                mapObjects[i][2] = dis.readByte();
            }
            objectBounds = new int[dis.readShort()][4];
            for (int i = objectBounds.length - 1; i >= 0; i--) {
                objectBounds[i][0] = dis.readShort();
                objectBounds[i][1] = dis.readShort();
                objectBounds[i][2] = dis.readShort();
                objectBounds[i][3] = dis.readShort();
            }
            mapNpcs = new int[dis.readShort()][4];
            for (int i = mapNpcs.length - 1; i >= 0; i--) {
                mapNpcs[i][0] = dis.readShort();
                mapNpcs[i][1] = dis.readShort();
                mapNpcs[i][2] = dis.readByte();
                mapNpcs[i][3] = dis.readByte();
            }
            npcBounds = new int[dis.readShort()][4];
            for (int i = npcBounds.length - 1; i >= 0; i--) {
                npcBounds[i][0] = dis.readShort();
                npcBounds[i][1] = dis.readShort();
                npcBounds[i][2] = dis.readShort();
                npcBounds[i][3] = dis.readShort();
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
        cameraMinX = 88;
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
                if (playerX <= cameraMinX) {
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
                        // Facing 0 wants the margin 208 minus 48 minus playerBoxHeight, but never
                        // more than the player's y. When offsetY(playerY) falls below that margin,
                        // cameraY drops by the speedStep of the shortfall.
                        limit = 208 - (48 + playerBoxHeight);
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
                        // Facing 2 mirrors facing 0 on the horizontal axis, with playerBoxWidth and
                        // the 176-pixel width. The vertical dead zone is 103 to 105, around the
                        // centre of 104.
                        limit = 176 - (48 + playerBoxWidth);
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

    /**
     * 플레이어 위치에 따라 카메라를 이동시킨다.
     * 플레이어가 맵 가장자리 48 픽셀 안에 있으면 카메라를 맵 끝에 고정한다.
     * @param mode 이동 모드(0 만 처리한다)
     * @param deltaX 카메라 X 이동량
     * @param deltaY 카메라 Y 이동량
     */
    private static void scrollCamera(int mode, int deltaX, int deltaY) {
    	
        // Thresholds lie 48 pixels plus the canvas size short of the far map edges. For example,
        // mapWidth 400 and playerBoxWidth 16 give rightPinX = 336, so a playerX of 340 pins cameraX at 400 -
        // 176 = 224.
        int bottomPinY = mapHeight - (48 + playerBoxHeight);
        int rightPinX = mapWidth - (48 + playerBoxWidth);

        // Only mode 0 moves the camera; any other value leaves it unchanged.
        switch (mode) {

        case 0:
            if(playerX <= 48) {
            	cameraX = 0;
            } else if(playerX >= rightPinX) {
            	cameraX = mapWidth - 176;
            } else {
                // Between the edge zones the camera just shifts by the given delta; drawMap and
                // updateTileCache clamp it to the map afterwards.
                cameraX += deltaX;
            }

            if(playerY <= 48) {
            	cameraY = 0;
            	return;
            }
            if(playerY >= bottomPinY) {
            	cameraY = mapHeight - 208;
            	return;
            }
            cameraY += deltaY;
            break;
        default:
            break;
        }
    }
    
    
    /**
     * 타일맵 버퍼를 한 번만 만든다.
     */
    private static final void initMapBuffer() {
    	
        // The buffer is made once and reused, so its tile contents carry over between frames and
        // drawMap only redraws the parts that change.
        if (mapBuffer == null) {
        	mapBuffer = Image.createImage(192, 224);
            bufferGraphics = mapBuffer.getGraphics(); // bufferGraphics 그래픽 객체를 얻는다.
        }
    }
    
    /**
     * 실제로 타일맵을 그린다.
     * 내부적으로 카메라 좌표가 변동되었을때 그래픽을 위한 변수들도 업데이트한다.
     *
     * @param g 그래픽
     */
    private static final void drawMap(Graphics g) {
    	
        // Keeps the camera in [0, mapWidth - 176] and [0, mapHeight - 208]; the upper bounds are
        // applied last, so they win when the map is smaller than the view.
        if (cameraX < 0) {
            cameraX = 0;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        if (cameraX > mapWidth - 176) {
            cameraX = mapWidth - 176;
        }

        if (cameraY > mapHeight - 208) {
            cameraY = mapHeight - 208;
        }

        // Inclusive tile range now covered by the view. At cameraX 0 it spans columns 0 to 176 >>
        // 4 = 11, twelve columns, matching the buffer's width in tiles.
        int leftCol = cameraX >> 4;// to MAP
        int topRow = cameraY >> 4;// to MAP
        int rightCol = cameraX + 176 >> 4;//  MAP 할당 X
        int bottomRow = cameraY + 208 >> 4;//  MAP 할당 Y

        // Columns are updated first, filling only the newly exposed columns over the new row
        // range. Rows are then filled across the new column range, so a diagonal move still draws
        // every new tile.
        if (leftCol != cacheLeft || rightCol != cacheRight) {

            // Moving right renders from the old right edge plus one to the new right edge; moving
            // left renders from the new left edge to the old left edge minus one. A move within
            // the same tiles changes neither bound and draws nothing.
            if (rightCol > cacheRight) {
                renderTiles(cacheRight + 1, topRow, rightCol, bottomRow);

            } else if (leftCol < cacheLeft) {
                renderTiles(leftCol, topRow, cacheLeft - 1, bottomRow);
            }

            // Recorded after rendering, so the next frame compares against what mapBuffer now holds.
            cacheLeft = leftCol;
            cacheRight = rightCol;
        }

        if (topRow != cacheTop || bottomRow != cacheBottom) {

            if (bottomRow > cacheBottom) {
                renderTiles(leftCol, cacheBottom + 1, rightCol, bottomRow);

            } else if (topRow < cacheTop) {
                renderTiles(leftCol, topRow, rightCol, cacheTop - 1);
            }

            cacheTop = topRow;
            cacheBottom = bottomRow;
        }

        // The view's top-left corner lands at (cameraX mod 192, cameraY mod 224) inside the
        // wrapping buffer.
        int width = mapBuffer.getWidth();  // 버퍼 폭
        int height = mapBuffer.getHeight();// 버퍼 높이
        int offsetX = cameraX % width;
        int offsetY = cameraY % height;
        int viewRight = cameraX + 176;
        int viewBottom = cameraY + 208;

        // True when the view does not wrap past the buffer's edge on that axis. For example,
        // cameraX 10 gives 10 < 186, one piece; cameraX 100 gives offsetX 100 and 276 mod 192 =
        // 84, so it wraps.
        boolean noWrapX = (offsetX < viewRight % width);
        boolean noWrapY = (offsetY < viewBottom % height);

        // Neither axis wraps, so the whole view is copied in one piece.
        if (noWrapX && noWrapY) {
            drawBufferRegion(g, offsetX, offsetY, 176, 208, 0, 0); // 화면 부분

        } else if (noWrapY) {

            // Horizontal wrap only. With cameraX 100 the first piece is 92 pixels wide from buffer
            // x 100, and the second is 84 pixels from buffer x 0, drawn at screen x 92; together
            // they make 176.
            int firstW = width - offsetX;

            drawBufferRegion(g, offsetX, offsetY, firstW, 208, 0, 0);
            drawBufferRegion(g, 0, offsetY, viewRight % width, 208, firstW, 0);

        } else if (noWrapX) {

            // Vertical wrap only: the top piece runs to the buffer's bottom, and the rest comes
            // from buffer row 0 and is drawn below it.
            int firstH = height - offsetY;
            drawBufferRegion(g, offsetX, offsetY, 176, firstH, 0,0);
            drawBufferRegion(g, offsetX, 0, 176, viewBottom % height, 0,firstH);

        } else {

            // Both axes wrap, so the view is stitched together from four corner pieces of the
            // buffer.
            int firstW = width - offsetX;
            int firstH = height - offsetY;

            drawBufferRegion(g, offsetX, offsetY, firstW, firstH,0, 0);
            drawBufferRegion(g, 0, offsetY, viewRight % width, firstH,firstW, 0);
            drawBufferRegion(g, offsetX, 0, firstW, viewBottom % height,0, firstH);
            drawBufferRegion(g, 0, 0, viewRight % width, viewBottom % height,firstW, firstH);
        }
    }

    /**
     * 타일맵의 캐시를 강제로 업데이트한다.
     */
    private static final void updateTileCache() {
    	
        // Same clamping as in drawMap, so the range computed below lies inside the map.
        if (cameraX < 0) {
            cameraX = 0;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        if (cameraX > mapWidth - 176) {
            cameraX = mapWidth - 176;
        }

        if (cameraY > mapHeight - 208) {
            cameraY = mapHeight - 208;
        }

        // Resets the cache to exactly the view's range and redraws every tile in it, so mapBuffer must
        // already exist. drawMap's partial updates build on this full fill for the current map and
        // camera.
        cacheLeft = cameraX >> 4;
        cacheTop = cameraY >> 4;
        cacheRight = cameraX + 176 >> 4;//176/16=11
        cacheBottom = cameraY + 208 >> 4;//208/16=13

        renderTiles(cacheLeft, cacheTop, cacheRight, cacheBottom);
    }

    /**
     *
     * @param   g  그래픽
     * @param   srcX 소스 x 평면
     * @param   srcY 소스 y 평면
     * @param   w  소스 width 폭
     * @param   h  소스 height 높이
     * @param   dstX 대상 x 평면
     * @param   dstY 대상 y 평면
     */
    private static final void drawBufferRegion(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY) {

        // The clip limits output to the destination rectangle, and the whole buffer is drawn
        // shifted so that source point (srcX, srcY) falls at (dstX, dstY). Anchor 20 is Graphics.TOP |
        // Graphics.LEFT, and the clip stays set on g after this returns.
        g.setClip(dstX, dstY, w, h);
        g.drawImage(mapBuffer, dstX - srcX, dstY - srcY, 20);
    }

    /**
     * 지정한 타일 영역을 버퍼에 그린다.
     *
     * @param leftCol 좌측 x 타일 번호
     * @param topRow 상단 y 타일 번호
     * @param rightCol 우측 x 타일 번호
     * @param bottomRow 하단 y 타일 번호
     */
    private static final void renderTiles(int leftCol, int topRow, int rightCol, int bottomRow) {
    	
        // Buffer size in tiles, 12 by 14 for the 192x224 buffer, used to wrap tile positions into
        // it.
        int bufCols = mapBuffer.getWidth() >> 4;//12
        int bufRows = mapBuffer.getHeight() >> 4; //14
        int tileId = 0;

        // With an empty map the modulo below would divide by zero, so nothing is drawn.
        if (mapRows == 0) {
            return;
        }

        for (int tileRow = topRow; tileRow <= bottomRow; tileRow++) {

            for (int tileCol = leftCol; tileCol <= rightCol; tileCol++) {

                // Map coordinates are wrapped by the map size, so positions past the map edge
                // repeat tiles from the opposite side.

                // Only the low three digits pick the tile image; the thousands part is the script
                // id that canPass2 reads.
                tileId = tileMap[tileRow % mapRows][tileCol % mapCols] % 1000;

                // Position inside mapBuffer. For example, map column 13 goes to buffer column 13 mod 12
                // = 1, which is x = 16.
                int destX = tileCol % bufCols << 4;
                int destY = tileRow % bufRows << 4;

                // Clipping to one 16x16 cell means that drawing the whole tile sheet leaves only
                // the chosen tile visible.
                bufferGraphics.setClip(destX, destY, 16, 16);

                // Source cell of tile tileId, counted row by row. With a sheet 160 pixels wide (10
                // tiles per row), tile 23 sits at column 3, row 2, which is source (48, 32).
                int srcX = tileId % (tileSheet.getWidth() >> 4) << 4;
                int srcY = (tileId / (tileSheet.getWidth() >> 4)) << 4;

                drawImageAt(bufferGraphics, tileSheet, destX - srcX, destY - srcY);
            }
        }
    }

    /**
     *
     * @param g 그래픽
     * @param pImage 이미지
     * @param x 대상 x,y
     * @param y 대상 x,y
     */
    private static final void drawImageAt(Graphics g, Image pImage, int x, int y) {
        g.drawImage(pImage, x, y, 20);
    }

    /**
     * 객체들의 좌표를 업데이트하여 그린다.
     *
     * @param g 그래픽
     */
    private void drawObjects(Graphics g) {
    	
        // Each mapObjects row holds x, y and an object kind; the kind indexes both objectBounds and
        // objectImages.
        if(mapObjects == null || mapObjects.length == 0)
            return;

        int j3 = 0;
        int k4 = 0;

        // j3 and k4 become the origin of the player's collision box. The frame offset is
        // subtracted on X when facing is 3 and added otherwise; any other facing leaves the origin
        // at 0, 0.
        switch (facing) {
        
        	case 0:
        	case 1:
        	case 2:
        		j3 = playerX + getFrameX(animFrame, animRow, activeSprites);
        		k4 = playerY + getFrameY(animFrame, animRow, activeSprites);
            break;
        	case 3:
        		j3 = playerX - getFrameX(animFrame, animRow, activeSprites);
        		k4 = playerY + getFrameY(animFrame, animRow, activeSprites);
        	break;
        	default:
            break;
        }

        // Walks the list from the last row to the first, so earlier rows are painted on top of
        // later ones.
        for (int i =mapObjects.length - 1; i >= 0; i--) {            

        	// Objects off screen are neither drawn nor tested for collision.
        	if(isOnScreen(mapObjects[i][0], mapObjects[i][1], objectBounds[mapObjects[i][2]][2], objectBounds[mapObjects[i][2]][3])) {
              
				// For level 0, kind 8 reuses the kind-7 image, mirrored through Nokia
				// DirectGraphics.
				if (levelId == 0 && mapObjects[i][2] == 8) {
					DirectGraphics dg = DirectUtils.getDirectGraphics(g);
					
					// 앞 번호의 이미지를 좌우 반전하여 그린다.
					dg.drawImage(objectImages[mapObjects[i][2] - 1], mapObjects[i][0] - cameraX, mapObjects[i][1] - cameraY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				} else 	if (levelId == 0 && mapObjects[i][2] == 9) {
					// The conduit sprite is anchored at the object's bottom centre. conduitFrame then
					// wraps to 0 after the last frame of row 0, whose frame count is taken as
					// pointData[0].length >> 2.
					if(conduit != null) { conduit.paint(mapObjects[i][0] + (objectBounds[mapObjects[i][2]][2] >> 1) - cameraX, mapObjects[i][1] + objectBounds[mapObjects[i][2]][3] - cameraY, true, false, 0, conduitFrame, g);
					if (conduitFrame == (conduit.pointData[0].length >> 2) -1) conduitFrame = 0;
					else conduitFrame ++; }
					
				} else if(tileGroup() == 2 && mapObjects[i][2] == 3) {
					// 프레임 카운터에 따라 세 장의 이미지를 번갈아 그린다.
					if (frameCounter % 6 >= 4) {
                        // frameCounter mod 6 of 4 or 5 draws the base image, 2 or 3 the next one,
                        // and 0 or 1 the one after that.
                        drawImageClipped(objectImages[mapObjects[i][2]], objectBounds[mapObjects[i][2]][0], objectBounds[mapObjects[i][2]][1], objectBounds[mapObjects[i][2]][2], objectBounds[mapObjects[i][2]][3], g, mapObjects[i][0] - cameraX, mapObjects[i][1]
                                - cameraY);
                    } else if (frameCounter % 6 >= 2) {
                        drawImageClipped(objectImages[mapObjects[i][2] + 1], objectBounds[mapObjects[i][2]][0], objectBounds[mapObjects[i][2]][1], objectBounds[mapObjects[i][2]][2], objectBounds[mapObjects[i][2]][3], g, mapObjects[i][0] - cameraX, mapObjects[i][1]
                                - cameraY);
                    } else {
                        drawImageClipped(objectImages[mapObjects[i][2] + 2], objectBounds[mapObjects[i][2]][0], objectBounds[mapObjects[i][2]][1], objectBounds[mapObjects[i][2]][2], objectBounds[mapObjects[i][2]][3], g, mapObjects[i][0] - cameraX, mapObjects[i][1]
                                - cameraY);
                    }
				} else {
					drawImageClipped(objectImages[mapObjects[i][2]], objectBounds[mapObjects[i][2]][0], objectBounds[mapObjects[i][2]][1], objectBounds[mapObjects[i][2]][2], objectBounds[mapObjects[i][2]][3], g, mapObjects[i][0] - cameraX, mapObjects[i][1]
							- cameraY);
				}
				
                // Level-0 kinds 7 and 8 block with a fixed 25x20 box 60 pixels below the object's
                // top, with kind 8 shifted 23 pixels right. These kinds skip the in-front repaint
                // below.
                if(levelId == 0 && mapObjects[i][2] == 7) {
                    if(!blockedFlag && activeSprites == walkSprite && animRow <= 2 && animRow >= 0) {
                    	blockedFlag = overlaps(j3, k4, playerBoxWidth, playerBoxHeight, mapObjects[i][0] , mapObjects[i][1] + 60, 25, 20);
                    }
                    
                } else if(levelId == 0 && mapObjects[i][2] == 8) {
                    if(!blockedFlag && activeSprites == walkSprite && animRow <= 2 && animRow >= 0)
                    {
                    	blockedFlag = overlaps(j3, k4, playerBoxWidth, playerBoxHeight, mapObjects[i][0] + 23, mapObjects[i][1] + 60, 25, 20);// 레벨 0 의 고정된 충돌 영역
                    }
                    
                } else {
                	
                    // Other objects block only with a strip across their full width, k pixels
                    // tall, starting l pixels down. An object 50 tall gives l = 20 and k = 5,
                    // which is rows 20 to 24; the part below l + k is where the player counts as
                    // standing in front.
                    int yOff = objectBounds[mapObjects[i][2]][3] - 30;
                    if (yOff < 0)
                    {
                        yOff = 0;
                    }
                    // k is 5, but never taller than the object itself.
                    int stripHeight = 5;
                    if (stripHeight > objectBounds[mapObjects[i][2]][3])
                    {
                        stripHeight = objectBounds[mapObjects[i][2]][3];
                        
                    }

                    // Blocks while activeSprites is walkSprite with animRow 0 to 2, or specialStageSprite
                    // with animRow 3 to 5.
                    if(!blockedFlag && (activeSprites == walkSprite && animRow <= 2 && animRow >= 0 || activeSprites == specialStageSprite && animRow <= 5 && animRow >= 3)) {
                    	blockedFlag = overlaps(j3, k4, playerBoxWidth, playerBoxHeight, mapObjects[i][0], mapObjects[i][1] + yOff, objectBounds[mapObjects[i][2]][2], stripHeight);
                    }

                    // 플레이어 이미지가 오브젝트 앞에 다시 그려져야 하는지 판단하는 부분
                    if((activeSprites != walkSprite) && (activeSprites != attackSkill || playerStats[8] <= 0) || !overlaps(j3, k4, playerBoxWidth, playerBoxHeight, mapObjects[i][0], mapObjects[i][1]
                      + yOff + stripHeight, objectBounds[mapObjects[i][2]][2], objectBounds[mapObjects[i][2]][3] - (yOff + stripHeight))
                      || centerY() <= mapObjects[i][1] - cameraY + (objectBounds[mapObjects[i][2]][3] >> 1))
                    {
                        // Reached when the player is not repainted in front. If the skill is
                        // active with playerStats[8] at 0, its box reaches the object's lower
                        // part, and the player's centre is below the object's middle, the skill
                        // sprite is painted again at the attack box's bottom centre.
                        if(activeSprites == attackSkill && playerStats[8] == 0 && overlaps(attackX, attackY, attackW, attackH , mapObjects[i][0], mapObjects[i][1] + yOff + stripHeight, objectBounds[mapObjects[i][2]][2], objectBounds[mapObjects[i][2]][3] - (yOff + stripHeight))
                          && centerY() > mapObjects[i][1] - cameraY + (objectBounds[mapObjects[i][2]][3] >> 1))
                        {
                            
                        	// Uses the previous frame, wrapping from 0 to the last frame of the
                        	// row.
                        	int prevFrame = 0;
                            if(animFrame == 0) {
                            	prevFrame = (activeSprites.pointData[animRow].length >> 2) - 1;
                            } else {
                            	prevFrame = animFrame - 1;
                            }
                            
                            
                            j3 = offsetX(attackX + (attackW >> 1));
                            
                            k4 = offsetY(attackY + attackH);
                            
                            if(activeSprites != null) {
                            	activeSprites.paint(j3, k4, facing != 3, false, animRow, prevFrame, g);
                            }
                            
                        } else if(activeSprites == specialStageSprite && overlaps(j3, k4, playerBoxWidth, playerBoxHeight, mapObjects[i][0], mapObjects[i][1]
                          + yOff + stripHeight, objectBounds[mapObjects[i][2]][2], objectBounds[mapObjects[i][2]][3] - (yOff + stripHeight))
                          && centerY() > mapObjects[i][1] - cameraY + (objectBounds[mapObjects[i][2]][3] >> 1)) {
                            
                        	// For specialStageSprite standing in front, the shared animFrame is stepped
                        	// back one (wrapping from 0 to the last frame) before paintPlayer
                        	// draws the player over the object.
                        	if(animFrame == 0) {
                            	animFrame = (activeSprites.pointData[animRow].length >> 2) - 1;
                            } else {
                            	animFrame--;
                            }
                            
                            paintPlayer(g, false, true);
                        }
                    }
                    else
                    {
                        // The player stands in front: the lower part overlaps and the centre is
                        // below the object's middle. animFrame is stepped back one, wrapping, and
                        // paintPlayer draws the player again above the object.
                        if(animFrame == 0) {
                        	animFrame = (activeSprites.pointData[animRow].length >> 2) - 1;
                        } else {
                        	animFrame--;
                        }
                        
                        paintPlayer(g, false, true);
                    }

                    // An active attack box that overlaps the object's lower part is redrawn
                    // through drawShotFrame so it stays above the object; its screen position is
                    // turned into map pixels by adding the camera.
                    if(shotState[0] == 1 && overlaps(shotState[11] + cameraX, shotState[12] + cameraY, shotState[6], shotState[7], mapObjects[i][0], mapObjects[i][1] + yOff + stripHeight, objectBounds[mapObjects[i][2]][2], objectBounds[mapObjects[i][2]][3] - (yOff + stripHeight))) {
                        
                    	drawShotFrame(g, shotState[8], shotState[9], shotState[10], shotState[11], shotState[12]);
                    }
                    
                }
            }
        }
    }
    /**
     * 
     * 몬스터 좌표를 업데이트하여 그린다.
     * @param g 그래픽
     */
    private static void drawNpcs(Graphics g) {
    	
        // mapNpcs rows hold x, y, a kind indexing npcBounds, and an image index into
        // npcImages.
        if(mapNpcs == null || mapNpcs.length == 0)
            return;

        
       // Reverse order, as for objects.
       for (int i = mapNpcs.length - 1; i >= 0; i--)
        {
            
           if(isOnScreen(mapNpcs[i][0], mapNpcs[i][1], npcBounds[mapNpcs[i][2]][2], npcBounds[mapNpcs[i][2]][3]))
            {
                if(npcImages[mapNpcs[i][3]] != null) {
                      drawImageClipped(npcImages[ mapNpcs[i][3]], npcBounds[mapNpcs[i][2]][0],
                      npcBounds[mapNpcs[i][2]][1], npcBounds[mapNpcs[i][2]][2],  npcBounds[mapNpcs[i][2]][3],g, mapNpcs[i][0] - cameraX, mapNpcs[i][1] - cameraY);
                }
                
                // Blocking is tested only while blockedFlag is false and activeSprites is walkSprite
                // with animRow 0 to 2.
                if(!blockedFlag && activeSprites == walkSprite && animRow <= 2 && animRow >= 0) {
                    
                	int probeY = playerY + getFrameY(animFrame, animRow, activeSprites);
                	int probeX;
                    if(facing == 3) {
                    	probeX = playerX - getFrameX(animFrame, animRow, activeSprites);
                    } else {
                    	probeX = playerX + getFrameX(animFrame, animRow, activeSprites);
                    }
                    
                    // 바라보는 방향으로 3 픽셀 앞을 검사한다.
                    switch(facing) {
                    // The probe box is shifted 3 pixels ahead: facing 0 moves it up, 1 down, 2
                    // left and 3 right.
                    case 0: probeY -= 3; break;
                    case 1: probeY += 3; break;
                    case 2: probeX -= 3; break;
                    case 3: probeX += 3; break;
                    }
                    
                    // The enemy's blocking box is inset 8 pixels on each side and spans its height
                    // minus 22 from the top, so a 48x40 kind gives a 32x18 box. If the height is
                    // under 22, the full height is used.
                    int spotHeight = npcBounds[mapNpcs[i][2]][3] - 22;
                    
                    if (spotHeight < 0) spotHeight = npcBounds[mapNpcs[i][2]][3];
                    blockedFlag = overlaps(probeX, probeY, playerBoxWidth, playerBoxHeight, mapNpcs[i][0] + 8, mapNpcs[i][1], npcBounds[mapNpcs[i][2]][2] - 16, spotHeight);
                }
            }
        }
    }
    /**
     * 캐릭터 박스가 이동 방향으로 지나갈 수 있는지 검사한다.
     * @param x,y 좌표 
     * @param width,height 폭,높이
     * @param direction 방향 0=상,1=하,2=좌,3=우
     * @param mode 99 이면 타일 이벤트를 실행하고 막힌 경우 플레이어 위치를 보정한다
     * @return 지나갈 수 있으면 true
     */
    private static boolean canPass2(int x, int y, int width, int height, int direction, int mode) {
    	
    	// Each sampled tile value is split into a tile index (value % 1000) and a script id (value
    	// / 1000). In mode 99 the first sample with a nonzero id is passed to
    	// ScriptManager.enqueueById and the move is refused; otherwise the move passes only if
    	// isPassableTile accepts every sample.
    	int touchPoint = 0x00;

        switch(direction) {
        	case 0: // Ypos--
        		// Moving up with a negative top is refused; otherwise case 0 falls through into
        		// the vertical code shared with case 1.
        		if(y < 0) {
        			return false;
        		}
        	case 1: // Ypos++
        {
            	// The box's x is clamped so the sampled columns lie within the map width.
            	if(x < 0) {
            		x = 0;
            	}
            	
            	if(x + width > mapWidth - 1) {
            		x = mapWidth - 1 - width;
            	}
            
              // Move the last position of Character box
              if(y + height >= mapHeight - 1) {
            	  // A box whose bottom reaches mapHeight - 1 is refused in both vertical
            	  // directions.
            	  return false;
              }

              // The sampled row is the bottom edge when moving down and 16 pixels above it when
              // moving up. Top 100 and height 24 give row 108 >> 4 = 6 going up and 124 >> 4 = 7
              // going down.
              if (direction == 0) {
                  touchPoint = y + height - 16;
              } else {
                  touchPoint = y + height;
              }
              
             // The number of samples grows with width: two up to 16 pixels, three up to 32, four
             // up to 48. Wider boxes print an error and are refused.
             if((width <= 16)) {

                  int leftCell = tileMap[touchPoint >> 4][x >> 4];
                  int left = leftCell % 1000;
                  int scriptId = leftCell / 1000;
                  
                  if(mode == 99  && scriptId > 0) {
                	  ScriptManager.enqueueById(scriptId);
                	  return false;
                  }

                  int rightCell = tileMap[touchPoint >> 4][x + width - 1 >> 4];
                  int right =  rightCell % 1000;
                  int scriptId2 = rightCell / 1000;

                  if(mode == 99  && scriptId2 > 0) {
                	  ScriptManager.enqueueById(scriptId2);
                	  return false;
                  }
                  
                  // Without mode 99 the answer is just whether both corners pass, with no side
                  // effects.
                  if(mode != 99) {
                	  return isPassableTile(left) && isPassableTile(right);
                  }
                  // In mode 99 a full pass returns true; any other outcome refuses the move, after
                  // the nudges below.
                  if(isPassableTile(left) && isPassableTile(right)) {
                  	return true;
                  }
                  // 한쪽만 열려 있으면 열린 쪽으로 플레이어를 조금 밀어 준다.
                  if(isPassableTile(left) && (x + width >> 4) >= (x + height - 6 - 4 >> 4))
                  	playerX = playerX % 2 == 0 ? playerX - 2 : playerX - 3;
                  
                  // Subtracting 2 from an even value or 3 from an odd one, and likewise adding,
                  // always lands on an even coordinate; for example, 7 becomes 4 or 10.
                  if(isPassableTile(right) && (x >> 4) <= (x + 6 >> 4)) 
                  	playerX = playerX % 2 == 0 ? playerX + 2 : playerX + 3;
                  return false;
                  
             } else if (width <= 16 * 2) {

                 int cell0 = tileMap[touchPoint >> 4][x >> 4];
                 int tile0 = cell0 % 1000;
                 int scriptId = cell0 / 1000;
                 
                 if(mode == 99 && scriptId > 0) {
                	 ScriptManager.enqueueById(scriptId);
                	 return false;
                 }
                 
                 int midIndex;
                 
                 // The middle sample is at half the width: x 40 and width 32 give (40 + 16) >> 4 =
                 // 3.
                 midIndex = (x + (width >> 1)) >> 4;
                 
                 int cell1 = tileMap[touchPoint >> 4][midIndex];
                 int tile1 = cell1 % 1000;
                 scriptId = cell1 / 1000;
                 
                 if(mode == 99 && scriptId > 0) {
                 	ScriptManager.enqueueById(scriptId);
                 	return false;
                 }

                 int cell2 = tileMap[touchPoint >> 4][x + width - 1 >> 4];
                 int tile2 = cell2 % 1000;
                 scriptId = cell2 / 1000;
                 
                 if(mode == 99 && scriptId > 0) {
                	 ScriptManager.enqueueById(scriptId);
                	 return false;
                 }
                 
                 if(mode != 99) {
                	 return isPassableTile(tile1) && isPassableTile(tile0) && isPassableTile(tile2);
                 }
                 if(isPassableTile(tile1) && isPassableTile(tile0) && isPassableTile(tile2)) {
                	 return true;
                 }
                 // A blocked middle column refuses the move without any nudge.
                 if(!isPassableTile(tile1)) {
                	 return false;
                 }

                 if(isPassableTile(tile0) && (x + width >> 4) >= (x + width - 6 - 8 >> 4)) {
                	 playerX = (playerX % 2 == 0) ? playerX - 2 : playerX - 3;
                	 // Unlike the narrow case, the nudged playerX is kept between 0 and mapWidth -
                	 // 1 - j.
                	 if(playerX < 0)
                		 playerX = 0;
                 }
	            
                 if(isPassableTile(tile2) && (x >> 4) <= (x + 6 + 8 >> 4)) {
                	 playerX = (playerX % 2 == 0) ? playerX + 2 : playerX + 3;
                	 if(playerX + width > mapWidth - 1)
                		 playerX = mapWidth - 1 - width;
                 }
                 return false;
            	 
             }
             else if(width <= 16 * 3) {

            	int cell0 = tileMap[touchPoint >> 4][x >> 4];
                int tile0 = cell0 % 1000;
                int scriptId = cell0 / 1000;
                if(mode == 99 && scriptId > 0) {
                	 ScriptManager.enqueueById(scriptId);
                	 return false;
                 }
                 
                // Inner samples sit at one third and two thirds of the width: x 0 and width 48
                // give columns 16 >> 4 = 1 and 32 >> 4 = 2.
                int tempPoint = x + width / 3 >> 4;
                int cell1 = tileMap[touchPoint >> 4][tempPoint];
                int tile1 = cell1 % 1000;
                scriptId = cell1 / 1000;
                
                if(mode == 99 && scriptId > 0) {
                	 ScriptManager.enqueueById(scriptId);
                	 return false;
                 }

                tempPoint = x + (width << 1) / 3 >> 4;
                int cell2 = tileMap[touchPoint >> 4][tempPoint];
                int tile2 = cell2 % 1000;
                scriptId = cell2 / 1000;
                
                if(mode == 99 && scriptId > 0) {
               	 ScriptManager.enqueueById(scriptId);
               	return false;
                }

                int cell3 = tileMap[touchPoint >> 4][x + width - 1 >> 4];
                int tile3 = cell3 % 1000;
                scriptId = cell3 / 1000;
                
                if(mode == 99 && scriptId > 0) {
                 	 ScriptManager.enqueueById(scriptId);
                 	return false;
                  }
                
                if(mode != 99) {
                	return isPassableTile(tile2) && isPassableTile(tile1) && isPassableTile(tile0) && isPassableTile(tile3);
                }
                if(isPassableTile(tile2) && isPassableTile(tile1) && isPassableTile(tile0) && isPassableTile(tile3)) {
                	return true;
                }
                // Nudging here happens only when both inner columns are open; either way the move
                // is refused.
                if(isPassableTile(tile2) && isPassableTile(tile1)) {
                  
                  if(isPassableTile(tile0) && (x + width >> 4) >= (x + width - 6 - 8 >> 4))
                  {
                  	playerX = (playerX % 2 == 0) ? playerX - 2 : playerX - 3;
                  }
                  
                  if(isPassableTile(tile3) && (x >> 4) <= (x + 6 + 8 >> 4)) {
                  	playerX = (playerX % 2 == 0) ? playerX + 2 : playerX + 3;
                  }
                  
                  return false;
                }
                return false;
            } else {
            	// After the message the switch is left and the method returns false.
            	System.out.println("canPass() Error!!!");
            }

            break;
        }

        case 2: // Xpos--
        	// Moving left with a negative x is refused; case 2 then falls through into case 3.
        	if(x < 0) {
        		return false;
        	}
        case 3: // Xpos++
        {
        	// A right edge at or past mapWidth - 1 is refused in both horizontal directions.
        	if(x + width >= mapWidth - 1) {
        		return false;
        	}
	
	        // The sampled column is the left edge when moving left and x + width when moving
	        // right.
	        if (direction == 2) {
	            touchPoint = x;
	        } else {
	            touchPoint = x + width;
	        }
	
	        // Boxes up to 16 pixels tall sample the top and bottom rows of that column.
	        if(height <= 16) {
	        	
	            int cell0 = tileMap[y >> 4][touchPoint >> 4];
	            int tile0 = cell0 % 1000;
	            int scriptId = cell0 / 1000;
	            
	            if(mode == 99  && scriptId > 0) {
               	 ScriptManager.enqueueById(scriptId);
               	 return false;
                }

	            int cell1 = tileMap[(y + height - 1) >> 4][touchPoint >> 4];
	            int tile1 = cell1 % 1000;
	            scriptId = cell1 / 1000;
	            
	            if(mode == 99  && scriptId > 0) {
               	 ScriptManager.enqueueById(scriptId);
               	 return false;
                }

	            if(mode != 99) {
	            	return isPassableTile(tile0) && isPassableTile(tile1);
	            }
	            if(isPassableTile(tile0) && isPassableTile(tile1)) {
	            	return true;
	            }
		            
	            // Mode 99 nudges playerY the same way, by 2 or 3 to an even value.
	            if(isPassableTile(tile0) && (y >> 4) >= (y - 6 - 8 >> 4)) {
	                playerY = (playerY % 2 == 0) ? playerY - 2 : playerY - 3;
	            }
		            
	            if(isPassableTile(tile1) && (y >> 4) <= (y + 6 + 8 >> 4)) {
	                playerY = (playerY % 2 == 0) ? playerY + 2 : playerY + 3;
	            }
                	
	            return false;
	            
	        }
	        
	        else {// 타일 사이즈보다 큼
	        	
	            // Taller boxes sample only their lower part: a row 12 pixels above the bottom and
	            // the bottom row itself. Top 100 and height 32 give rows 120 >> 4 = 7 and 131 >> 4
	            // = 8.
	            int relativePoint = (y + height - 16) + 4;
	            
	            int cell0 = tileMap[relativePoint >> 4][touchPoint >> 4];
	            
	            int tile0 = cell0 % 1000;
	            int scriptId = cell0 / 1000;
	            
	            if(mode == 99  && scriptId > 0) {
              	 ScriptManager.enqueueById(scriptId);
              	 return false;
               }
	            
	            int cell1 = tileMap[(y + height - 1) >> 4][touchPoint >> 4];
	            int tile1 = cell1 % 1000;
	            scriptId = cell1 / 1000;
	            
	            if(mode == 99  && scriptId > 0) {
               	 ScriptManager.enqueueById(scriptId);
               	 return false;
                }

	            if(mode != 99) {
	            	return isPassableTile(tile0) && isPassableTile(tile1);
	            }
	            if(isPassableTile(tile0) && isPassableTile(tile1)) {
	            	return true;
	            }
	            		
	            if(isPassableTile(tile0) && (y >> 4) >= (y - 6 - 8 >> 4)) {
	                playerY = (playerY % 2 == 0) ? playerY - 2 : playerY - 3;
	            }
		                
	            if(isPassableTile(tile1) && (y >> 4) <= (y + 6 + 8 >> 4)) {
	                playerY = (playerY % 2 == 0) ? playerY + 2 : playerY + 3;
	            }
	        }
	        // Leaves the switch after the nudges, so the move is refused.
	        break;
        }

        default:
        	break;
        }
        
        // Also the result for any direction other than 0 to 3.
        return false;
    }

    
    /**
     * 타일 이미지의 높이에 따라 해당 타일이 지나갈 수 있는 타일인지 판단한다.
     * @param tile_type 타일 번호
     * @return 지나갈 수 있으면 true
     */
    private static boolean isPassableTile(int tile_type) {
    	
    	// The rule depends on the tile sheet's height. A 96-tall sheet lists specific tiles; 128,
    	// 80 and 48 accept every tile up to a fixed index; any other height leaves border at 0, so
    	// only tile 0 passes. A true result is what canPass2 treats as open.
    	boolean result = false;
    	int border = 0;
    
        // For this sheet, tiles 4, 23, 34 and 40 to 47 pass.
        if(tileSheet.getHeight() == 96) {
	       		
        	if((tile_type == 4) || (tile_type == 23) ||
	        	(tile_type == 34) || ((tile_type >= 40) && (tile_type <= 47))) {
        		result = true;
        	} else {
        		result = false;
        	}
        	
        } else {
        	
        	 if(tileSheet.getHeight() == 128) {
        		border = 49;
        	 } else if(tileSheet.getHeight() == 80) {
        		border = 20;
        	 } else if(tileSheet.getHeight() == 48) {
        		border = 13;
        	 }
        	
        	 // The comparison is inclusive: with border 20, tile 20 passes and tile 21 does not.
        	 if(tile_type <= border) { 
        		 result = true;
        	 } else {
        		 result = false;
        	 }
        }
        
        return result;
    }

    /**
     * Directions throughout are 0 up, 1 down, 2 left and 3 right, matching the moves at the end.
     * With update false the shot is only drawn and never collides or moves.
     */
    private void drawShot(Graphics graphics, boolean update) {
        // When shooting is disabled the frame counter is reset, so the animation starts from zero
        // next time.
        if (playerStats[8] != 1) {
            shotState[3] = 0;
            return;
        }
        // The counter only counts down to 0 and then stays there. At 0, every modulo below gives
        // 0, so the frame settles on the first of its cycle.
        if (shotState[3] > 0) {
            shotState[3]--;
        }
        if (shotState[0] == 0) {
            return;
        }
        // pick image and frame by shot power, cycling frames with the counter
        if (playerStats[9] == 0) {
            shotState[8] = 0;
            shotState[9] = 0;
        } else if (playerStats[9] == 1) {
            // Example: counter 7 gives 7 % 2 = 1 and so frame 2 at power 1; at power 2 the same
            // counter gives 7 % 3 = 1 and frame 4.
            if (shotState[3] % 2 == 0) {
                shotState[8] = 0;
                shotState[9] = 1;
            } else {
                shotState[8] = 0;
                shotState[9] = 2;
            }
        } else if (playerStats[9] == 2) {
            if (shotState[3] % 3 == 0) {
                shotState[8] = 1;
                shotState[9] = 3;
            } else if (shotState[3] % 3 == 1) {
                shotState[8] = 1;
                shotState[9] = 4;
            } else {
                shotState[8] = 1;
                shotState[9] = 5;
            }
        }
        // vertical shots swap the frame's width and height
        if (shotState[5] <= 1) {
            shotState[6] = arrowCoords[shotState[9]][3];
            shotState[7] = arrowCoords[shotState[9]][2];
        } else {
            shotState[6] = arrowCoords[shotState[9]][2];
            shotState[7] = arrowCoords[shotState[9]][3];
        }
        // Right and down shots keep their leading edge between frames. Subtracting the size gives
        // the drawing corner, and the move step adds the size back, so each update nets exactly 10
        // pixels. Example: x 100 with width 12 draws at 88 and ends at 88 + 10 + 12 = 110.
        if (shotState[5] == 3) {
            shotState[1] -= shotState[6];
        } else if (shotState[5] == 1) {
            shotState[2] -= shotState[7];
        }
        // A shot that has left the visible area is switched off before it is drawn.
        if (!isOnScreen(shotState[1], shotState[2], shotState[6], shotState[7])) {
            shotState[0] = 0;
            return;
        }
        // Selects the transform code that drawImageRotated receives for each direction.
        switch (shotState[5]) {
            case 0:
                shotState[10] = 5;
                break;
            case 1:
                shotState[10] = 6;
                break;
            case 2:
                shotState[10] = 0;
                break;
            case 3:
                shotState[10] = 2;
                break;
            default:
                break;
        }
        // Only drawing uses screen coordinates; every collision test below works in map
        // coordinates.
        shotState[11] = offsetX(shotState[1]);
        shotState[12] = offsetY(shotState[2]);
        drawShotFrame(graphics, shotState[8], shotState[9], shotState[10], shotState[11], shotState[12]);
        if (!update) {
            return;
        }
        // The first blocking object ends the shot. One shot therefore damages at most one enemy,
        // and an enemy behind an obstacle base is not reached.
        if (hitsObstacleBase(shotState[1], shotState[2], shotState[6], shotState[7])) {
            shotState[0] = 0;
            return;
        }
        if (hitsNpc(shotState[1], shotState[2], shotState[6], shotState[7])) {
            shotState[0] = 0;
            return;
        }
        if (hitsEnemy(shotState[1], shotState[2], shotState[6], shotState[7])) {
            shotState[0] = 0;
            return;
        }
        switch (shotState[5]) {
            case 0:
                shotState[2] -= 10;
                return;
            case 1:
                shotState[2] += 10 + shotState[7];
                return;
            case 2:
                shotState[1] -= 10;
                return;
            case 3:
                shotState[1] += 10 + shotState[6];
                break;
            default:
                break;
        }
    }

    private static void drawShotFrame(Graphics graphics, int imageIndex, int frame, int transform, int x, int y) {
        // The clip is reset to the full 176 by 208 canvas before the region is drawn.
        graphics.setClip(0, 0, 176, 208);
        drawImageRotated(graphics, arrowImages[imageIndex], arrowCoords[frame][0], arrowCoords[frame][1], arrowCoords[frame][2],
                arrowCoords[frame][3], x, y, transform);
    }

    // collision with the bottom 5 pixels of visible obstacles
    private static boolean hitsObstacleBase(int x, int y, int width, int height) {
        if (mapObjects != null && mapObjects.length != 0) {
            for (int k = mapObjects.length - 1; k >= 0; k--) {
                // Types 7 and 8 use a fixed 25 by 20 box placed 60 pixels below the obstacle's
                // top; type 8 is shifted 23 pixels right.
                if (mapObjects[k][2] == 7) {
                    if (isOnScreen(mapObjects[k][0], mapObjects[k][1], objectBounds[mapObjects[k][2]][2],
                            objectBounds[mapObjects[k][2]][3])
                            && overlaps(x, y, width, height, mapObjects[k][0], mapObjects[k][1] + 60, 25, 20)) {
                        return true;
                    }
                } else if (mapObjects[k][2] == 8) {
                    if (isOnScreen(mapObjects[k][0], mapObjects[k][1], objectBounds[mapObjects[k][2]][2],
                            objectBounds[mapObjects[k][2]][3])
                            && overlaps(x, y, width, height, mapObjects[k][0] + 23, mapObjects[k][1] + 60, 25, 20)) {
                        return true;
                    }
                } else {
                    // The strip starts max(height - 30, 0) below the top and is min(5, height)
                    // tall. Example: height 50 gives a strip from 20 to 25, and height 20 gives
                    // one from 0 to 5.
                    int yOff;
                    if ((yOff = objectBounds[mapObjects[k][2]][3] - 30) < 0) {
                        yOff = 0;
                    }
                    int dy = 5;
                    if (5 > objectBounds[mapObjects[k][2]][3]) {
                        dy = objectBounds[mapObjects[k][2]][3];
                    }
                    if (isOnScreen(mapObjects[k][0], mapObjects[k][1], objectBounds[mapObjects[k][2]][2],
                            objectBounds[mapObjects[k][2]][3])
                            && overlaps(x, y, width, height, mapObjects[k][0], mapObjects[k][1] + yOff,
                                    objectBounds[mapObjects[k][2]][2], dy)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    // collision with the bottom 30 pixels of visible obstacles
    private static boolean hitsObstacles(int x, int y, int width, int height) {
        if (mapObjects != null && mapObjects.length != 0) {
            for (int k = mapObjects.length - 1; k >= 0; k--) {
                if (mapObjects[k][2] == 7) {
                    if (isOnScreen(mapObjects[k][0], mapObjects[k][1], objectBounds[mapObjects[k][2]][2],
                            objectBounds[mapObjects[k][2]][3])
                            && overlaps(x, y, width, height, mapObjects[k][0], mapObjects[k][1] + 60, 25, 20)) {
                        return true;
                    }
                } else if (mapObjects[k][2] == 8) {
                    if (isOnScreen(mapObjects[k][0], mapObjects[k][1], objectBounds[mapObjects[k][2]][2],
                            objectBounds[mapObjects[k][2]][3])
                            && overlaps(x, y, width, height, mapObjects[k][0] + 23, mapObjects[k][1] + 60, 25, 20)) {
                        return true;
                    }
                } else {
                    // Same start as in hitsObstacleBase, but the strip is min(30, height) tall. So
                    // height 50 covers 20 to 50, and an obstacle 30 or less tall is covered whole.
                    int yOff;
                    if ((yOff = objectBounds[mapObjects[k][2]][3] - 30) < 0) {
                        yOff = 0;
                    }
                    int dy = 30;
                    if (30 > objectBounds[mapObjects[k][2]][3]) {
                        dy = objectBounds[mapObjects[k][2]][3];
                    }
                    if (isOnScreen(mapObjects[k][0], mapObjects[k][1], objectBounds[mapObjects[k][2]][2],
                            objectBounds[mapObjects[k][2]][3])
                            && overlaps(x, y, width, height, mapObjects[k][0], mapObjects[k][1] + yOff,
                                    objectBounds[mapObjects[k][2]][2], dy)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Spots are tested only when visible. The hit box is trimmed 3 pixels on each side and keeps
     * the top height - 22 pixels, or the full height when that is negative. Example: width 30 and
     * height 40 give a 24 by 18 box.
     */
    private static boolean hitsNpc(int x, int y, int width, int height) {
        if (mapNpcs != null && mapNpcs.length != 0) {
            for (int k = mapNpcs.length - 1; k >= 0; k--) {
                int spotHeight;
                if ((spotHeight = npcBounds[mapNpcs[k][2]][3] - 22) < 0) {
                    spotHeight = npcBounds[mapNpcs[k][2]][3];
                }
                if (isOnScreen(mapNpcs[k][0], mapNpcs[k][1], npcBounds[mapNpcs[k][2]][2],
                        npcBounds[mapNpcs[k][2]][3])
                        && overlaps(x, y, width, height, mapNpcs[k][0] + 3, mapNpcs[k][1],
                                npcBounds[mapNpcs[k][2]][2] - 6, spotHeight)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // applies shot damage, with an extra charged hit when enough charge is stored
    private static void damageEnemy(int enemy) {
        // Example: power 1 and multiplier 2 cost 20 + 2*10*2 = 60. With at least 60 charge, the
        // enemy loses an extra 3*10*2 = 60 and the charge drops by 60. The base damage from entry
        // 6 is then applied either way.
        int chargeCost = 20 + (playerStats[9] + 1) * 10 * playerStats[0];
        if (playerStats[3] >= chargeCost) {
            activeEnemies[enemy][4] -= (playerStats[9] + 2) * 10 * playerStats[0];
            playerStats[3] -= chargeCost;
        }
        activeEnemies[enemy][4] -= playerStats[6];
    }

    /**
     * Only living enemies are tested, in index order, and only the first overlap counts.
     */
    private static boolean hitsEnemy(int x, int y, int width, int height) {
        if (activeEnemies == null) {
            return false;
        }
        for (int k = 0; k < activeEnemies.length; k++) {
            if (activeEnemies[k][4] > 0) {
                // The current frame number is built from two adjacent entries of the enemy type's
                // animation data, at a stride of 4 per step; that frame's bounds give the hit
                // box.
                int frame = Sprite.toShort(enemySprites[activeEnemies[k][2]].pointData[enemyAnim[k]][enemyAnimFrame[k] * 4],
                        enemySprites[activeEnemies[k][2]].pointData[enemyAnim[k]][enemyAnimFrame[k] * 4 + 1]);
                if (isOnScreen(enemyPositions[k][0], enemyPositions[k][1], enemySprites[activeEnemies[k][2]].bounds[frame][0],
                        enemySprites[activeEnemies[k][2]].bounds[frame][1]) && overlaps(x, y, width,
                        height, enemyPositions[k][0], enemyPositions[k][1], enemySprites[activeEnemies[k][2]].bounds[frame][0],
                        enemySprites[activeEnemies[k][2]].bounds[frame][1])) {
                    damageEnemy(k);
                    if (activeEnemies[k][4] <= 0) {
                        // A killed enemy switches to the death animation for its current facing,
                        // and its entries 10 and 11 are set to 10 and 15.
                        setEnemyDeathAnim(k, activeEnemies[k][8]);
                        activeEnemies[k][10] = 10;
                        activeEnemies[k][11] = 15;
                    } else {
                        // A surviving enemy that is not busy turns opposite to the shot's travel,
                        // toward where the shot came from; for example, a shot flying up (0) turns
                        // it down (1).
                        if (!isAttacking(k)) {
                            activeEnemies[k][8] = reverseDirection(shotState[5]);
                            setEnemyWalkAnim(k, activeEnemies[k][8]);
                        }
                        explosionList.addElement(new int[] {k, 0});
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // true when the area leaves the map or touches a non-walkable 16x16 tile
    private static boolean hitsWall(int x, int y, int width, int height) {
        // The whole area must lie inside the map, or it counts as blocked. The right and bottom
        // edges must be strictly less than the map size.
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight && x + width < mapWidth && y + height < mapHeight) {
            // The column and row ranges include every 16-pixel tile the edges touch. Example: x 10
            // with width 20 spans columns 0 to 1, since 30 / 16 = 1.
            int firstCol = x / 16;
            int lastCol = (x + width) / 16;
            int firstRow = y / 16;
            int lastRow = (y + height) / 16;
            for (int col = firstCol; col <= lastCol; col++) {
                for (int row = firstRow; row <= lastRow; row++) {
                    if (!isPassableTile(tileMap[row][col] % 1000)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Swaps 0 with 1 and 2 with 3, giving the opposite direction.
     */
    private static int reverseDirection(int direction) {
        if (direction != 0 && direction != 2) {
            direction--;
            return direction;
        }
        direction++;
        return direction;
    }

    /**
     * Maps 0 to 2, 2 to 1, 1 to 3 and 3 to 0, so four calls from any start visit every direction
     * once and return to that start.
     */
    private static int nextDirection(int direction) {
        if (direction <= 1) {
            direction += 2;
        } else if (direction == 2) {
            direction = 1;
        } else {
            direction = 0;
        }
        return direction;
    }

    // returns -1 when the enemy's line of sight reaches the player, else -2
    private static int checkEnemySight(int enemy, int offsetX, int offsetY, int width, int height) {
        if (activeEnemies[enemy][4] <= 0) {
            return -2;
        }
        // The player's box sits at playerX and playerY plus the current frame offset, with the x
        // offset mirrored when facing right (3).
        int playerOffsetX = getFrameX(animFrame, animRow, activeSprites);
        if (facing == 3) {
            playerOffsetX = -playerOffsetX;
        }
        int playerOffsetY = getFrameY(animFrame, animRow, activeSprites);
        int sightX;
        int sightY;
        int sightWidth;
        int sightHeight;
        // Facing up or down casts a 2-pixel-wide beam through the enemy's centre column, stretched
        // by the type's sight range above and below; left or right uses a 2-pixel-tall beam along
        // the centre row. Example: width 20, height 30 and range 40 give a beam at column 9, 110
        // tall.
        if (activeEnemies[enemy][8] <= 1) {
            sightX = enemyPositions[enemy][0] + offsetX + (width >> 1) - 1;
            sightY = enemyPositions[enemy][1] + offsetY - enemyBoxes[activeEnemies[enemy][2]][2];
            sightWidth = 2;
            sightHeight = height + (enemyBoxes[activeEnemies[enemy][2]][2] << 1);
        } else {
            sightX = enemyPositions[enemy][0] + offsetX - enemyBoxes[activeEnemies[enemy][2]][2];
            sightY = enemyPositions[enemy][1] + offsetY + (height >> 1) - 1;
            sightWidth = width + (enemyBoxes[activeEnemies[enemy][2]][2] << 1);
            sightHeight = 2;
        }
        if (overlaps(sightX, sightY, sightWidth, sightHeight, playerX + playerOffsetX, playerY + playerOffsetY,
                playerBoxWidth, playerBoxHeight)) {
            return -1;
        }
        return -2;
    }

    /**
     * Types 2, 3 and 4 start their walk animations at 0, all other types at 3. Left and right
     * share the third animation of the set.
     */
    private static void setEnemyWalkAnim(int enemy, int direction) {
        int base = 3;
        if (activeEnemies[enemy][2] > 1 && activeEnemies[enemy][2] != 5) {
            if (activeEnemies[enemy][2] <= 3) {
                base = 0;
            } else if (activeEnemies[enemy][2] == 4) {
                base = 0;
            }
        } else {
            base = 3;
        }
        switch (direction) {
            case 0:
                setEnemyAnim(enemy, base);
                return;
            case 1:
                setEnemyAnim(enemy, base + 1);
                return;
            case 2:
            case 3:
                setEnemyAnim(enemy, base + 2);
                break;
            default:
                break;
        }
    }

    /**
     * Types 2 and 3 take death animations from 3 and also clear entry 15; all other types start at
     * 0. Left and right again share one animation.
     */
    private static void setEnemyDeathAnim(int enemy, int direction) {
        int base = 0;
        if (activeEnemies[enemy][2] > 1 && activeEnemies[enemy][2] != 5) {
            if (activeEnemies[enemy][2] <= 3) {
                base = 3;
                activeEnemies[enemy][15] = 0;
            } else if (activeEnemies[enemy][2] == 4) {
                base = 0;
            }
        } else {
            base = 0;
        }
        switch (direction) {
            case 0:
                setEnemyAnim(enemy, base);
                return;
            case 1:
                setEnemyAnim(enemy, base + 1);
                return;
            case 2:
            case 3:
                setEnemyAnim(enemy, base + 2);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when the moved box would leave the map, allowing for the enemy's size, or would
     * overlap an obstacle's lower part. That part is the bottom 30 pixels, or the whole obstacle
     * when it is shorter. Visibility is not checked here, and types 7 and 8 get no special box.
     */
    private static boolean blockedByObstacle(int enemy, int dx, int dy) {
        if (enemyPositions[enemy][0] + dx >= 0 && enemyPositions[enemy][0] + dx < mapWidth - enemyBoxes[activeEnemies[enemy][2]][0]
                && enemyPositions[enemy][1] + dy >= 0
                && enemyPositions[enemy][1] + dy < mapHeight - enemyBoxes[activeEnemies[enemy][2]][1]) {
            for (int k = mapObjects.length - 1; k >= 0; k--) {
                int yOff;
                if ((yOff = objectBounds[mapObjects[k][2]][3] - 30) < 0) {
                    yOff = 0;
                }
                if (overlaps(enemyPositions[enemy][0] + dx, enemyPositions[enemy][1] + dy, enemyBoxes[activeEnemies[enemy][2]][0],
                        enemyBoxes[activeEnemies[enemy][2]][1], mapObjects[k][0], mapObjects[k][1] + yOff,
                        objectBounds[mapObjects[k][2]][2], objectBounds[mapObjects[k][2]][3] - yOff)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Uses the same top height - 22 rule as hitsNpc, but over the spot's full width.
     */
    private static boolean blockedByNpc(int enemy, int dx, int dy) {
        for (int k = mapNpcs.length - 1; k >= 0; k--) {
            int spotHeight;
            if ((spotHeight = npcBounds[mapNpcs[k][2]][3] - 22) < 0) {
                spotHeight = npcBounds[mapNpcs[k][2]][3];
            }
            if (overlaps(enemyPositions[enemy][0] + dx, enemyPositions[enemy][1] + dy, enemyBoxes[activeEnemies[enemy][2]][0],
                    enemyBoxes[activeEnemies[enemy][2]][1], mapNpcs[k][0], mapNpcs[k][1],
                    npcBounds[mapNpcs[k][2]][2], spotHeight)) {
                return true;
            }
        }
        return false;
    }

    // clears every direction in which a 15-pixel step would be blocked
    private void updateEnemyPaths(int enemy, int direction) {
        int dx = 0;
        int dy = 0;
        // nextDirection runs before each test, so the four passes check all four directions,
        // starting with the one after the given direction.
        for (int n = 4; n > 0; n--) {
            switch (direction = nextDirection(direction)) {
                case 0:
                    dx = 0;
                    dy = -15;
                    break;
                case 1:
                    dx = 0;
                    dy = 15;
                    break;
                case 2:
                    dx = -15;
                    dy = 0;
                    break;
                case 3:
                    dx = 15;
                    dy = 0;
                    break;
                default:
                    break;
            }
            // Only directions still allowed are tested. The wall test uses the 16-pixel strip at
            // the bottom of the enemy box, so walls block the feet rather than the whole body.
            if (dirFree[enemy][direction] == 1 && (blockedByObstacle(enemy, dx, dy)
                    || blockedByNpc(enemy, dx, dy)
                    || hitsWall(enemyPositions[enemy][0] + dx,
                            enemyPositions[enemy][1] + dy + enemyBoxes[activeEnemies[enemy][2]][1] - 16,
                            enemyBoxes[activeEnemies[enemy][2]][0], 16))) {
                dirFree[enemy][direction] = 0;
            }
        }
    }

    /**
     * x and y are compared with the player's centre at playerX and playerY. Each half size is (a +
     * b) >> 1, because + binds tighter than >>.
     */
    private void faceTowardPlayer(int x, int y, int type, int enemy) {
        int halfWidth = enemyBoxes[type][0] + playerBoxWidth >> 1;
        int halfHeight = enemyBoxes[type][1] + playerBoxHeight >> 1;
        int distX = playerX + (playerBoxWidth >> 1) - x;
        int distY = playerY + (playerBoxHeight >> 1) - y;
        // Chooses the vertical axis when the horizontal margin is at least the vertical one.
        // Example: half sizes 20 and 20 with distX 5 and distY 30 give 15 >= -10, so the enemy
        // turns down if direction 1 is allowed. A disallowed choice leaves the facing unchanged,
        // with no fallback to the other axis.
        if (halfWidth - Math.abs(distX) >= halfHeight - Math.abs(distY)) {
            if (distY > 0) {
                if (dirFree[enemy][1] == 1) {
                    activeEnemies[enemy][8] = 1;
                    return;
                }
            } else if (dirFree[enemy][0] == 1) {
                activeEnemies[enemy][8] = 0;
                return;
            }
        } else if (distX > 0) {
            if (dirFree[enemy][3] == 1) {
                activeEnemies[enemy][8] = 3;
                return;
            }
        } else if (dirFree[enemy][2] == 1) {
            activeEnemies[enemy][8] = 2;
        }
    }

    /**
     * True only for levels 2, 12, 13 and 15.
     */
    private static boolean isRespawnLevel() {
        int[] levels;
        for (int k = (levels = new int[]{2, 12, 13, 15}).length - 1; k >= 0; k--) {
            if (levelId == levels[k]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each tick, walks every enemy from last to first. A defeated enemy only waits to be revived,
     * on a bonus level. A live enemy with no shot of its own kind in flight may attack, keep
     * its heading, turn, or (type 4) jump next to the player. It ends with checkEnemiesCleared.
     */
    private void updateEntities() {
        if (activeEnemies == null || activeEnemies.length == 0) {
            return;
        }
        for (int i = activeEnemies.length - 1; i >= 0; i--) {
            // A defeated enemy does nothing; on a bonus level it is revived once its death
            // countdown is done and isNearScreen is false at its post.
            if (activeEnemies[i][4] <= 0) {
                if (isRespawnLevel() && activeEnemies[i][10] <= 0
                        && !isNearScreen(activeEnemies[i][0],
                                activeEnemies[i][1],
                                enemyBoxes[activeEnemies[i][2]][0],
                                enemyBoxes[activeEnemies[i][2]][1])) {
                    enemyPositions[i][0] = activeEnemies[i][0];
                    enemyPositions[i][1] = activeEnemies[i][1];
                    // The revived enemy is scaled to the player level: at level 3 health becomes
                    // 50 + 10 × 2 = 70 and damage 5 + 2 = 7.
                    activeEnemies[i][4] = 50 + (10 * (playerStats[0] - 1));
                    activeEnemies[i][6] = 5 + (playerStats[0] - 1);
                    explosionList.removeAllElements();
                }
            } else {
                // All four directions are reopened each tick before updateEnemyPaths closes the
                // ones that are barred for the current heading.
                for (int k = 3; k >= 0; k--) {
                    dirFree[i][k] = 1;
                }
                updateEnemyPaths(i, activeEnemies[i][8]);
                // isNearScreen is the same test drawEntities uses to skip an enemy; when it
                // fails for the current spot the enemy is put back at its post, provided the post
                // passes the same check as false.
                if (!isNearScreen(enemyPositions[i][0],
                        enemyPositions[i][1],
                        enemyBoxes[activeEnemies[i][2]][0],
                        enemyBoxes[activeEnemies[i][2]][1])) {
                    if (!isNearScreen(activeEnemies[i][0],
                            activeEnemies[i][1],
                            enemyBoxes[activeEnemies[i][2]][0],
                            enemyBoxes[activeEnemies[i][2]][1])) {
                        enemyPositions[i][0] = activeEnemies[i][0];
                        enemyPositions[i][1] = activeEnemies[i][1];
                    }
                } else if (!isAttacking(i)
                        && (activeEnemies[i][2] != 1 || projectileList.size() <= 0)
                        && (activeEnemies[i][2] != 2
                                || enemyBombs.size() <= 0)
                        && (activeEnemies[i][2] != 3 || enemyBullets.size() <= 0)
                        && (activeEnemies[i][2] != 4 || projectileList.size() <= 0)) {
                    // At the start of an animation cycle, types other than 4 only tick their
                    // cooldown and skip the rest of this tick. Type 4 skips only while its
                    // cooldown is still positive.
                    if (isFrameStart(i)) {
                        if (activeEnemies[i][2] != 4) {
                            if (activeEnemies[i][11] > 0) {
                                activeEnemies[i][11]--;
                            }
                            continue;
                        }
                        if (activeEnemies[i][11] > 0) {
                            activeEnemies[i][11]--;
                            continue;
                        }
                    }
                    // Each frame takes four shorts in pointData; the first pair is merged by
                    // Sprite.toShort into the index into bounds, which holds that frame's width
                    // and height.
                    int frame = Sprite.toShort(
                            enemySprites[activeEnemies[i][2]].pointData[enemyAnim[i]][(enemyAnimFrame[i] * 4)],
                            enemySprites[activeEnemies[i][2]].pointData[enemyAnim[i]][(enemyAnimFrame[i]
                                            * 4)
                                            + 1]);
                    int x = getFrameX(enemyAnimFrame[i], enemyAnim[i],
                            enemySprites[activeEnemies[i][2]]);
                    // When facing right the sprite is mirrored. The step becomes the width change
                    // from the previous frame plus the authored step, then negated: with widths 30
                    // after 24 and step 2, x = 30 − (24 − 2) = 8, giving −8.
                    if (activeEnemies[i][8] == 3) {
                        if (enemyAnimFrame[i] > 0) {
                            x = enemySprites[activeEnemies[i][2]].bounds[frame][0]
                                    - (enemySprites[activeEnemies[i][2]].bounds[frame
                                            - 1][0] - x);
                        }
                        x = -x;
                    }
                    int y = getFrameY(enemyAnimFrame[i], enemyAnim[i],
                            enemySprites[activeEnemies[i][2]]);
                    // A result of −1 means an attack starts now. A value of 0 or more is passed to
                    // isFrameEnd and closes the current heading. Any other value falls through to
                    // plain movement.
                    int sightResult =
                            checkEnemySight(i, x, y,
                            enemySprites[activeEnemies[i][2]].bounds[frame][0],
                            enemySprites[activeEnemies[i][2]].bounds[frame][1]);
                    if (sightResult == -1) {
                        blockedFlag = true;
                        faceTowardPlayer(spriteX(i), spriteY(i),
                                activeEnemies[i][2], i);
                        // The enemy turns toward its target and switches to the attack rows, three
                        // above its current walk row.
                        setEnemyWalkAnim(i, activeEnemies[i][8]);
                        setEnemyAnim(i, enemyAnim[i] + 3);
                        if (activeEnemies[i][2] == 2
                                || activeEnemies[i][2] == 3) {
                            activeEnemies[i][15] = 1;
                        }
                        // Type 1 fires from the sprite's edge, centred on a 16-wide shot. Facing
                        // up with a frame 30 wide, the shot starts 15 − 8 = 7 to the right and 17
                        // above the frame's position.
                        if (activeEnemies[i][2] == 1) {
                            int[] shot;
                            shot = new int[5];
                            shot[0] = enemyPositions[i][0] + x;
                            shot[1] = enemyPositions[i][1] + y;
                            switch (activeEnemies[i][8]) {
                            case 0:
                                shot[0] += (enemySprites[activeEnemies[i][2]].bounds[frame][0] >> 1) - 8;
                                shot[1] -= 17;
                                break;
                            case 1:
                                shot[0] += (enemySprites[activeEnemies[i][2]].bounds[frame][0] >> 1) - 8;
                                shot[1] += enemySprites[activeEnemies[i][2]].bounds[frame][1];
                                break;
                            case 2:
                                shot[0] -= 17;
                                shot[1] += (enemySprites[activeEnemies[i][2]].bounds[frame][1] >> 1) - 8;
                                break;
                            case 3:
                                shot[0] += 17;
                                shot[1] += (enemySprites[activeEnemies[i][2]].bounds[frame][1] >> 1) - 8;
                                break;
                            }
                            shot[2] = i;
                            shot[3] = activeEnemies[i][8];
                            shot[4] = 0;
                            projectileList.addElement(shot);
                        } else if (activeEnemies[i][2] == 2) {
                            int posX;
                            int posY;
                            posX = 0;
                            posY = 0;
                            switch (activeEnemies[i][8]) {
                            case 0:
                                posX = enemyPositions[i][0]
                                        + (enemyBoxes[activeEnemies[i][2]][0] >> 1);
                                posY = enemyPositions[i][1];
                                break;
                            case 1:
                                posX = enemyPositions[i][0]
                                        + (enemyBoxes[activeEnemies[i][2]][0] >> 1);
                                posY = enemyPositions[i][1]
                                        + enemyBoxes[activeEnemies[i][2]][1] + 40;
                                break;
                            case 2:
                                posX = enemyPositions[i][0] - 20;
                                posY = enemyPositions[i][1]
                                        + enemyBoxes[activeEnemies[i][2]][1];
                                break;
                            case 3:
                                posX = enemyPositions[i][0]
                                        + enemyBoxes[activeEnemies[i][2]][0] + 25;
                                posY = enemyPositions[i][1]
                                        + enemyBoxes[activeEnemies[i][2]][1];
                                break;
                            }
                            int[] shot = new int[6];
                            shot[0] = posX;
                            shot[1] = posY;
                            shot[2] = 0;
                            shot[3] = 4;
                            shot[4] = activeEnemies[i][8];
                            shot[5] = i;
                            enemyBombs.addElement(shot);
                        } else if (activeEnemies[i][2] == 3) {
                            int posX;
                            int posY;
                            posX = 0;
                            posY = 0;
                            switch (activeEnemies[i][8]) {
                            case 0:
                                posX = enemyPositions[i][0]
                                        + (enemyBoxes[activeEnemies[i][2]][0] >> 1);
                                posY = enemyPositions[i][1];
                                break;
                            case 1:
                                posX = enemyPositions[i][0]
                                        + (enemyBoxes[activeEnemies[i][2]][0] >> 1);
                                posY = enemyPositions[i][1]
                                        + enemyBoxes[activeEnemies[i][2]][1] + 40;
                                break;
                            case 2:
                                posX = enemyPositions[i][0] - 20;
                                posY = enemyPositions[i][1]
                                        + enemyBoxes[activeEnemies[i][2]][1];
                                break;
                            case 3:
                                posX = enemyPositions[i][0]
                                        + enemyBoxes[activeEnemies[i][2]][0] + 25;
                                posY = enemyPositions[i][1]
                                        + enemyBoxes[activeEnemies[i][2]][1];
                                break;
                            }
                            int[] shot = new int[6];
                            shot[0] = posX;
                            shot[1] = posY;
                            shot[2] = 0;
                            shot[3] = 4;
                            shot[4] = activeEnemies[i][8];
                            shot[5] = i;
                            enemyBullets.addElement(shot);
                        } else if (activeEnemies[i][2] == 4) {
                            int posX;
                            int posY;
                            posX = enemyPositions[i][0] + x;
                            posY = enemyPositions[i][1] + y;
                            switch (activeEnemies[i][8]) {
                            case 0:
                                posX += (enemySprites[7].bounds[frame][0] >> 1)
                                        - 8;
                                posY -= 17;
                                break;
                            case 1:
                                posX += (enemySprites[7].bounds[frame][0] >> 1)
                                        - 8;
                                posY += enemySprites[7].bounds[frame][1];
                                break;
                            case 2:
                                posX -= 17;
                                posY += (enemySprites[7].bounds[frame][1] >> 1)
                                        - 8;
                                break;
                            case 3:
                                posX += 17;
                                posY += (enemySprites[7].bounds[frame][1] >> 1)
                                        - 8;
                                break;
                            }
                            int[] shot = new int[5];
                            shot[0] = posX;
                            shot[1] = posY;
                            shot[2] = i;
                            shot[3] = activeEnemies[i][8];
                            shot[4] = 0;
                            projectileList.addElement(shot);
                        }
                    } else {
                        // When the isFrameEnd test on the result succeeds, the enemy leaves its
                        // attack or walk rows by type and waits a random 20–40 ticks. Otherwise
                        // its current heading is marked as closed.
                        if (sightResult >= 0) {
                            if (isFrameEnd(sightResult)) {
                                if (activeEnemies[i][2] > 1
                                        && activeEnemies[i][2] != 5) {
                                    if (activeEnemies[i][2] <= 3) {
                                        setEnemyAnim(i, enemyAnim[i] + 3);
                                        activeEnemies[i][15] = 0;
                                    }
                                } else {
                                    setEnemyAnim(i, enemyAnim[i] - 3);
                                }
                                activeEnemies[i][11] = (randomInRange(20, 40));
                                continue;
                            } else {
                                dirFree[i][activeEnemies[i][8]] = 0;
                            }
                        }
                        // Type 4 does not walk; it tries to reappear beside the player instead.
                        if (activeEnemies[i][2] == 4) {
                            placeEntity(i);
                        } else {
                            chooseDirection(i);
                            // A walker only steers and restarts its walk frames at the end of a
                            // cycle, and only while its heading is still open. steerEntity may
                            // close it in between, so the second test is needed.
                            if (isFrameEnd(i)) {
                                if (dirFree[i][activeEnemies[i][8]] == 1) {
                                    steerEntity(spriteX(i), spriteY(i),
                                            activeEnemies[i][8],
                                            activeEnemies[i][2], i);
                                }
                                if (dirFree[i][activeEnemies[i][8]] == 1) {
                                    setEnemyWalkAnim(i, activeEnemies[i][8]);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs after every enemy is handled, so a stage clear is seen in the same tick the last
        // enemy finishes.
        checkEnemiesCleared();
    }

    /**
     * Once every enemy is defeated and finished, queues script 1000 on the listed levels and drops
     * the enemy table. With the table null, later ticks return early, so the script is queued
     * once.
     */
    private void checkEnemiesCleared() {
        if (!allEnemiesDefeated()) {
            return;
        }
        int[] levels = { 1, 16, 17, 18, 20, 21, 22, 26 };
        for (int i = levels.length - 1; i >= 0; i--) {
            if (levelId == levels[i]) {
                ScriptManager.enqueueById(1000);
                activeEnemies = null;
                return;
            }
        }
    }

    /**
     * True only when the table has rows and each has health at or below zero and its death
     * countdown below zero, so its drop is done; null or empty gives false.
     */
    private static boolean allEnemiesDefeated() {
        if (activeEnemies == null || activeEnemies.length == 0) {
            return false;
        }
        for (int i = activeEnemies.length - 1; i >= 0; i--) {
            if (activeEnemies[i][4] > 0 || activeEnemies[i][10] >= 0) {
                return false;
            }
        }
        return true;
    }

    // 刷怪物
    private void placeEntity(int enemy) {
        int x = 0;
        int y = 0;
        int spriteWidth = enemyBoxes[activeEnemies[enemy][2]][0];
        int spriteHeight = enemyBoxes[activeEnemies[enemy][2]][1];
        int offset = enemyBoxes[activeEnemies[enemy][2]][2];
        int direction = randomInRange(0, 3);
        switch (direction) {
        case 0:
            x = playerX;
            y = playerY - offset;
            break;
        case 1:
            x = playerX;
            y = playerY + offset;
            break;
        case 2:
            x = playerX - offset;
            y = playerY;
            break;
        case 3:
            x = playerX + offset;
            y = playerY;
            break;
        }
        if (!isOnScreen(x, y, spriteWidth, spriteHeight)) {
            return;
        }
        if (hitsObstacles(x, y, spriteWidth, spriteHeight)) {
            return;
        }
        if (hitsWall(x, y, spriteWidth, spriteHeight)) {
            return;
        }
        if (hitsNpc(x, y, spriteWidth, spriteHeight)) {
            return;
        }
        enemyPositions[enemy][0] = x;
        enemyPositions[enemy][1] = y;
        // The new facing comes from reverseDirection applied to the chosen side.
        activeEnemies[enemy][8] = reverseDirection(direction);
    }

    /**
     * Paints and, when update is true, advances each type 1 or 4 shot along sprite row 9. With
     * update false the same frame is redrawn in place. Damage is applied when the shot's animation
     * ends, not when it first touches the player.
     */
    private static void drawArrows(Graphics g, boolean update) {
        if (projectileList == null || projectileList.size() == 0) {
            return;
        }
        if (activeEnemies == null) {
            return;
        }
        Sprite sprite = null;
        for (int i = projectileList.size() - 1; i >= 0; i--) {
            int[] arrowData = (int[]) projectileList.elementAt(i);
            int deltaX;
            int deltaY;
            // The sprite comes from the owner's type; an owner of another type keeps the sprite
            // from the previous entry.
            if (activeEnemies[arrowData[2]][2] == 1) {
                sprite = enemySprites[activeEnemies[arrowData[2]][2]];
            } else if (activeEnemies[arrowData[2]][2] == 4) {
                sprite = enemySprites[7];
            }
            deltaX = getFrameX(arrowData[4], 9, sprite);
            deltaY = getFrameY(arrowData[4], 9, sprite);
            // Row 9 steps are used as drawn for downward shots and negated on y for upward ones.
            // For sideways shots the axes are swapped: a step (3, 5) becomes (−5, 3) for left and
            // (5, 3) for right.
            switch (arrowData[3]) {
            case 0: // 上
                deltaY = -deltaY;
                break;
            case 1: // 下
                break;
            case 2: { // 左
                int oldX = deltaX;
                deltaX = -deltaY;
                deltaY = oldX;
                break;
            }
            case 3: { // 右
                int oldX = deltaX;
                deltaX = deltaY;
                deltaY = oldX;
                break;
            }
            }
            if (!update) {
                deltaX = 0;
                deltaY = 0;
            }
            arrowData[0] += deltaX;
            arrowData[1] += deltaY;
            int screenX = offsetX(arrowData[0]);
            int screenY = offsetY(arrowData[1]);
            int frame = Sprite.toShort(sprite.pointData[9][(arrowData[4] * 4)],
                    sprite.pointData[9][(arrowData[4] * 4) + 1]);
            // Sprites are anchored at their bottom centre, so half the frame width and the full
            // height are added to the top-left screen point.
            sprite.paint(screenX + (sprite.bounds[frame][0] >> 1),
                    screenY + sprite.bounds[frame][1], true, false, 9,
                    arrowData[4], g);
            if (!update) {
                continue;
            }
            // The last frame index is pointData length / 4 − 1, since each frame takes four
            // entries.
            if (arrowData[4] == (sprite.pointData[9].length >> 2) - 1) {
                projectileList.removeElementAt(i);
                // A pending hit turns into damage equal to the owner's column 6 and one hit
                // effect, but only when no effect is already playing. Otherwise the hit stays
                // pending for a later shot.
                if (playerHitPending && effectList.size() == 0) {
                    effectList.addElement(new int[] { 0 });
                    playerStats[1] -= activeEnemies[arrowData[2]][6];
                    playerHitPending = false;
                }
                continue;
            }
            if (!playerHitPending) {
                if (overlaps(playerX, playerY, playerBoxWidth, playerBoxHeight,
                        arrowData[0], arrowData[1], sprite.bounds[frame][0],
                        sprite.bounds[frame][1])) {
                    playerHitPending = true;
                }
            }
            arrowData[4]++;
            projectileList.setElementAt(arrowData, i);
        }
    }

    /**
     * Does nothing while the current heading is open. Otherwise it scans the four directions in a
     * cycle from a random start and takes the first open one. From 2 with only 1 open, it checks
     * 2, 3, 0, then takes 1.
     */
    private void chooseDirection(int enemy) {
        int count;
        if (dirFree[enemy][activeEnemies[enemy][8]] != 0) {
            return;
        }
        int direction = randomInRange(0, 3);
        for (count = 3; count >= 0; count--) {
            if (dirFree[enemy][direction] == 1) {
                activeEnemies[enemy][8] = direction;
                return;
            }
            direction++;
            if (direction > 3) {
                direction = 0;
            }
        }
        // The loop only falls through with count at −1, so this always runs when no direction is
        // open. Types 0, 1 and 5 move three rows down, types 2 and 3 three rows up with their
        // attack flag cleared, and type 4 stays as it is.
        if (count < 0) {
            if (activeEnemies[enemy][2] <= 1
                    || activeEnemies[enemy][2] == 5) {
                setEnemyAnim(enemy, enemyAnim[enemy] - 3);
            } else {
                if (activeEnemies[enemy][2] <= 3) {
                    setEnemyAnim(enemy, enemyAnim[enemy] + 3);
                    activeEnemies[enemy][15] = 0;
                }
            }
        }
    }

    /**
     * Entries are {enemy index, frame}; each plays harmSprite row 0 centred on that enemy's
     * current frame, offset by the camera. It advances one frame per call with update true and is
     * removed after its last frame.
     */
    private static void drawExplosions(Graphics g, boolean update) {
        if (explosionList.size() == 0) {
            return;
        }
        if (activeEnemies == null) {
            return;
        }
        for (int i = explosionList.size() - 1; i >= 0; i--) {
            int[] hitData = (int[]) explosionList.elementAt(i);
            int frame = Sprite.toShort(
                    enemySprites[activeEnemies[hitData[0]][2]].pointData[enemyAnim[hitData[0]]][(enemyAnimFrame[hitData[0]]
                            * 4)],
                    enemySprites[activeEnemies[hitData[0]][2]].pointData[enemyAnim[hitData[0]]][(enemyAnimFrame[hitData[0]]
                            * 4) + 1]);
            int halfWidth = enemySprites[activeEnemies[hitData[0]][2]].bounds[frame][0]
                    >> 1;
            int halfHeight = enemySprites[activeEnemies[hitData[0]][2]].bounds[frame][1]
                    >> 1;
            harmSprite.paint(
                    enemyPositions[hitData[0]][0]
                            + halfWidth
                            - cameraX,
                    enemyPositions[hitData[0]][1]
                            + halfHeight
                            - cameraY, true, false, 0,
                    hitData[1], g);
            if (!update) {
                continue;
            }
            if (hitData[1] == (harmSprite.pointData[0].length >> 2) - 1) {
                explosionList.removeElementAt(i);
            } else {
                hitData[1]++;
                explosionList.setElementAt(hitData, i);
            }
        }
    }

    /**
     * Draws each hit effect at the player's screen position plus half the canvas size, 10 lower.
     * Unlike the other helpers it advances a frame on every call, since it takes no update flag.
     */
    private static void drawPlayerHitEffects(Graphics g) {
        if (effectList.size() == 0) {
            return;
        }
        for (int i = effectList.size() - 1; i >= 0; i--) {
            int[] effect = (int[]) effectList.elementAt(i);
            harmSprite.paint(offsetX(playerX) + (playerBoxWidth >> 1),
                    offsetY(playerY) + (playerBoxHeight >> 1) + 10,
                    true, false, 0, effect[0], g);
            if (effect[0] == (harmSprite.pointData[0].length >> 2) - 1) {
                effectList.removeElementAt(i);
            } else {
                effect[0]++;
                effectList.setElementAt(effect, i);
            }
        }
    }

    // 升级
    private void updateExperience() {
        if (isSpecialStage()) {
            return;
        }
        playerStats[10] += 7 * playerStats[0]
                * (100 + randomInRange(1, 10)) / 100;
        if (playerStats[10] >= 50 * playerStats[0] && playerStats[0] < 20) {
            playerStats[0]++;
            showMessage("升级为" + playerStats[0], 30);
            // The cost is taken after the level has risen: from level 2 with 100, the level
            // becomes 3 and 100 − 150 = −50 remains.
            playerStats[10] -= 50 * playerStats[0];
            recalcStats();
            scaleEnemyStats();
        }
        playerStats[5] = 50 * playerStats[0] + playerStats[10];
    }

    // 怪物
    private void drawEntities(Graphics g, boolean update) {
        if (activeEnemies == null) {
            return;
        }
        int deltaX = getFrameX(animFrame, animRow, activeSprites);
        if (facing == 3) {
            deltaX = -deltaX;
        }
        int deltaY = getFrameY(animFrame, animRow, activeSprites);
        for (int i = activeEnemies.length - 1; i >= 0; i--) {
            // A defeated enemy whose countdown is exactly 0 drops its item and gives experience,
            // and is then pushed to −1 so this happens only once.
            if (activeEnemies[i][10] <= 0 && activeEnemies[i][4] <= 0) {
                if (activeEnemies[i][10] == 0) {
                    spawnItem(i);
                    activeEnemies[i][10]--;
                    updateExperience();
                }
                continue;
            }
            int boundsIndex = Sprite
                    .toShort(
                            enemySprites[activeEnemies[i][2]].pointData[enemyAnim[i]][(enemyAnimFrame[i]
                                    * 4)],
                            enemySprites[activeEnemies[i][2]].pointData[enemyAnim[i]][(enemyAnimFrame[i]
                                    * 4) + 1]);
            if (!isNearScreen(enemyPositions[i][0], enemyPositions[i][1],
                    enemyBoxes[activeEnemies[i][2]][0],
                    enemyBoxes[activeEnemies[i][2]][1])) {
                continue;
            }
            int deltaX2 = getFrameX(enemyAnimFrame[i], enemyAnim[i],
                    enemySprites[activeEnemies[i][2]]);
            // Same mirroring as updateEntities, except the first frame of a right-facing enemy
            // adds no step.
            if (activeEnemies[i][8] == 3) {
                if (enemyAnimFrame[i] > 0) {
                    deltaX2 = enemySprites[activeEnemies[i][2]].bounds[boundsIndex][0]
                            - (enemySprites[activeEnemies[i][2]].bounds[boundsIndex
                                    - 1][0] - deltaX2);
                }
                deltaX2 = -deltaX2;
                if (enemyAnimFrame[i] == 0) {
                    deltaX2 = 0;
                }
            }
            int deltaY2 = getFrameY(enemyAnimFrame[i], enemyAnim[i],
                    enemySprites[activeEnemies[i][2]]);
            if (!update) {
                deltaX2 = 0;
                deltaY2 = 0;
            }
            // Position moves only along an open heading or during an attack. Columns 12–13 record
            // the same steps, and the overlap tests subtract them to use the foot position before
            // movement.
            if (dirFree[i][activeEnemies[i][8]] == 1 || isAttacking(i)) {
                activeEnemies[i][12] += deltaX2;
                activeEnemies[i][13] += deltaY2;
                enemyPositions[i][0] += deltaX2;
                enemyPositions[i][1] += deltaY2;
            }
            if (!isOnScreen(enemyPositions[i][0], enemyPositions[i][1],
                    enemySprites[activeEnemies[i][2]].bounds[boundsIndex][0],
                    enemySprites[activeEnemies[i][2]].bounds[boundsIndex][1])) {
                continue;
            }
            // Compares a 5-pixel strip at the player's feet, 10 narrower than the player box, with
            // a 5-pixel strip at the enemy's feet.
            if (!blockedFlag) {
                blockedFlag = overlaps(
                        playerX + deltaX
                                + 5,
                        playerY + deltaY + playerBoxHeight - 5, playerBoxWidth - 10,
                        5, enemyPositions[i][0]
                                - activeEnemies[i][12] + 5,
                        enemyPositions[i][1]
                                - activeEnemies[i][13]
                                + enemyBoxes[activeEnemies[i][2]][1] - 5,
                        enemyBoxes[activeEnemies[i][2]][0] - 10 - 4, 5);
            }
            int screenX = offsetX(enemyPositions[i][0]);
            int screenY = offsetY(enemyPositions[i][1]);
            // 加上一半的宽度和整个高度
            int x = screenX + (enemySprites[activeEnemies[i][2]].bounds[boundsIndex][0] >> 1);
            int y = screenY + enemySprites[activeEnemies[i][2]].bounds[boundsIndex][1];

            if (enemySprites[activeEnemies[i][2]] != null) {
                // A defeated enemy with countdown left is skipped on calls where frameCounter is
                // even, and its countdown drops only then. A countdown of 10 therefore lasts about
                // 20 frames of blinking.
                if (activeEnemies[i][4] <= 0) {
                    if (frameCounter % 2 == 0) {
                        // 每隔一帧绘制一次
                        activeEnemies[i][10]--;
                        continue;
                    }
                }
                enemySprites[activeEnemies[i][2]].paint(x, y,
                        activeEnemies[i][8] != 3, false, enemyAnim[i],
                        enemyAnimFrame[i], g);
            }
            // When the player overlaps this enemy's foot strip, the player frame is stepped back
            // by one (wrapping from 0 to the row's last frame) and the player is repainted after
            // the enemy.
            if ((activeSprites == walkSprite
                    || (activeSprites == attackSkill && playerStats[8] > 0))
                    && overlaps(playerX
                            + deltaX, playerY, playerBoxWidth, playerBoxHeight,
                            enemyPositions[i][0]
                                    - activeEnemies[i][12] + 5,
                            enemyPositions[i][1]
                                    - activeEnemies[i][13]
                                    + enemyBoxes[activeEnemies[i][2]][1] - 5,
                            enemyBoxes[activeEnemies[i][2]][0] - 10 + 5, 5)) {
                if (animFrame == 0) {
                    animFrame = (activeSprites.pointData[animRow].length >> 2) - 1;
                } else {
                    animFrame--;
                }
                paintPlayer(g, false, true);
            } else if (activeSprites == attackSkill
                    && playerStats[8] == 0
                    && overlaps(attackX, attackY, attackW, attackH,
                            enemyPositions[i][0]
                                    - activeEnemies[i][12] + 5,
                            enemyPositions[i][1]
                                    - activeEnemies[i][13]
                                    + enemyBoxes[activeEnemies[i][2]][1] - 5,
                            enemyBoxes[activeEnemies[i][2]][0] - 10 + 5, 5)) {
                int frame;
                if ((frame = animFrame) == 0) {
                    frame = (activeSprites.pointData[animRow].length >> 2) - 1;
                } else {
                    frame--;
                }
                int drawX = attackX + (attackW >> 1);
                int drawY = attackY + attackH;
                int screenDrawX = offsetX(drawX);
                int screenDrawY = offsetY(drawY);
                if (activeSprites != null) {
                    activeSprites.paint(screenDrawX, screenDrawY, facing != 3,
                            false, animRow, frame, g);
                }
            } else if (activeSprites == specialStageSprite
                    && overlaps(playerX
                            + deltaX, playerY, playerBoxWidth, playerBoxHeight,
                            enemyPositions[i][0]
                                    - activeEnemies[i][12] + 5,
                            enemyPositions[i][1]
                                    - activeEnemies[i][13]
                                    + enemyBoxes[activeEnemies[i][2]][1] - 5,
                            enemyBoxes[activeEnemies[i][2]][0] - 10 + 5, 5)) {
                if (animFrame == 0) {
                    animFrame = (activeSprites.pointData[animRow].length >> 2) - 1;
                } else {
                    animFrame--;
                }
                paintPlayer(g, false, true);
            }
            if (!update) {
                continue;
            }
            advanceEntity(i, boundsIndex);
        }
    }

    /**
     * Types 0, 1 and 5 attack on rows 6–8. Types 2 and 3 attack on rows 3–5, but only while column
     * 15 is 1. Type 4 attacks on rows 3–5. Any other type is never attacking.
     */
    private static boolean isAttacking(int enemy) {
        switch (activeEnemies[enemy][2]) {
        case 0:
        case 1:
        case 5:
            if (enemyAnim[enemy] >= 6 && enemyAnim[enemy] <= 8) {
                return true;
            }
            break;
        case 2:
        case 3:
            if (enemyAnim[enemy] >= 3 && enemyAnim[enemy] <= 5
                    && activeEnemies[enemy][15] == 1) {
                return true;
            }
            break;
        case 4:
            if (enemyAnim[enemy] >= 3 && enemyAnim[enemy] <= 5) {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * True when the enemy's row is in the group handled at the end of a row: rows 0 to 2 for types
     * 0, 1, 4 and 5, and rows 3 to 5 for types 2 and 3, but only while field 15 is 0.
     */
    private static boolean isFrameStart(int index) {
        switch (activeEnemies[index][2]) {
            case 0:
            case 1:
            case 5:
                if (enemyAnim[index] >= 0 && enemyAnim[index] <= 2) return true;
                break;
            case 2:
            case 3:
                if (enemyAnim[index] >= 3 && enemyAnim[index] <= 5 && activeEnemies[index][15] == 0) return true;
                break;
            case 4:
                if (enemyAnim[index] >= 0 && enemyAnim[index] <= 2) return true;
                break;
        }
        return false;
    }

    /**
     * The row group matching the other side of isFrameStart: rows 3 to 5 for types 0, 1 and 5,
     * rows 0 to 2 for types 2, 3 and 4.
     */
    private static boolean isFrameEnd(int index) {
        switch (activeEnemies[index][2]) {
            case 0:
            case 1:
            case 5:
                if (enemyAnim[index] >= 3 && enemyAnim[index] <= 5) return true;
                break;
            case 2:
            case 3:
                if (enemyAnim[index] >= 0 && enemyAnim[index] <= 2) return true;
                break;
            case 4:
                if (enemyAnim[index] >= 0 && enemyAnim[index] <= 2) return true;
                break;
        }
        return false;
    }

    /**
     * Steps one enemy one frame; frame is the bounds index of the frame just drawn. A row holds
     * four values per frame, so a row of 24 values has frames 0 to 5 and the end-of-row branch
     * runs when the counter is 5.
     */
    private void advanceEntity(int index, int frame) {
        if (enemyAnimFrame[index] == (enemySprites[activeEnemies[index][2]].pointData[enemyAnim[index]].length >> 2) - 1) {
            if (isAttacking(index)) {
                if (activeEnemies[index][2] == 2 || activeEnemies[index][2] == 3) {
                    activeEnemies[index][15] = 0;
                }
                // Takes back the step stored in fields 12 and 13 before the enemy returns to a
                // non-attacking row.
                enemyPositions[index][0] -= activeEnemies[index][12];
                enemyPositions[index][1] -= activeEnemies[index][13];
                switch (activeEnemies[index][2]) {
                    case 4:
                        // Type 4 waits longer before acting again than the other types.
                        activeEnemies[index][11] = randomInRange(50, 100);
                        break;
                    default:
                        activeEnemies[index][11] = randomInRange(20, 50);
                        break;
                }
                if (activeEnemies[index][2] > 1 && activeEnemies[index][2] != 5) {
                    if (activeEnemies[index][2] <= 3) {
                        enemyAnimFrame[index] = 0;
                        activeEnemies[index][12] = 0;
                        activeEnemies[index][13] = 0;
                    } else if (activeEnemies[index][2] == 4) {
                        // Type 4 returns to the row three below the current one, for example row 4
                        // to 1; types 0, 1 and 5 below go back six rows.
                        setEnemyAnim(index, enemyAnim[index] - 3);
                    }
                } else {
                    setEnemyAnim(index, enemyAnim[index] - 6);
                }
                // Requiring an empty effectList means only one {0} entry is queued at a time.
                if (playerHitPending && effectList.size() == 0) {
                    effectList.addElement(new int[] {0});
                    playerStats[1] -= activeEnemies[index][6];
                    playerHitPending = false;
                }
            }
            if (isFrameStart(index)) {
                enemyPositions[index][0] -= activeEnemies[index][12];
                enemyPositions[index][1] -= activeEnemies[index][13];
                // A countdown of 0 or less lets the enemy take its next step in direction field 8;
                // otherwise the step is zeroed so the next cycle stands still.
                if (activeEnemies[index][11] <= 0) {
                    setEnemyWalkAnim(index, activeEnemies[index][8]);
                } else {
                    activeEnemies[index][12] = 0;
                    activeEnemies[index][13] = 0;
                }
            }
            // Loops the row back to its first frame whatever branch ran above.
            enemyAnimFrame[index] = 0;
        } else {
            // Mid-row, the player box is tested against this frame's bounds; the damage itself
            // waits for the row to end.
            if (!playerHitPending && overlaps(playerX, playerY, playerBoxWidth, playerBoxHeight, enemyPositions[index][0], enemyPositions[index][1], enemySprites[activeEnemies[index][2]].bounds[frame][0], enemySprites[activeEnemies[index][2]].bounds[frame][1])) {
                playerHitPending = true;
            }
            enemyAnimFrame[index]++;
        }
    }

    /**
     * Picks an enemy's direction code in field 8 from its position relative to the player's
     * centre.
     */
    private void steerEntity(int x, int y, int direction, int type, int index) {
        // distance to the player in 16-pixel tiles
        int dxTile = (playerX + (playerBoxWidth >> 1) - x) / 16;
        // Integer division truncates toward zero, so a centre 40 px right of x gives dxTile 2 and
        // 10 px gives 0.
        int dyTile = (playerY + (playerBoxHeight >> 1) - y) / 16;
        // With truncation, only players within 95 px on both axes are chased.
        if (Math.abs(dxTile) < 6 && Math.abs(dyTile) < 6) {
            // When the enemy is already nearly lined up on an axis it turns to face the player
            // instead of moving.
            if (Math.abs(y - (playerY + (playerBoxHeight >> 1))) > 10 && Math.abs(x - (playerX + (playerBoxWidth >> 1))) > 6) {
                // Direction changes happen only every 15th frame, so enemies do not jitter between
                // choices.
                if (frameCounter % 15 != 0) {
                    return;
                }
                switch (activeEnemies[index][2]) {
                    case 0:
                    case 3:
                    case 5:
                        // These types move horizontally whenever both tile distances are nonzero,
                        // and vertically only when dxTile is 0.
                        if (Math.abs(dxTile) > 0 && (Math.abs(dyTile) > 0 || Math.abs(dxTile) <= Math.abs(dyTile))) {
                            if (dxTile > 0) {
                                if (dirFree[index][3] == 1) {
                                    activeEnemies[index][8] = 3;
                                }
                            } else if (dxTile < 0) {
                                if (dirFree[index][2] == 1) {
                                    activeEnemies[index][8] = 2;
                                }
                            }
                        } else if (dyTile > 0) {
                            if (dirFree[index][1] == 1) {
                                activeEnemies[index][8] = 1;
                            }
                        } else if (dyTile < 0 && dirFree[index][0] == 1) {
                            activeEnemies[index][8] = 0;
                        }
                        break;
                    case 1:
                    case 2:
                        // Mirrors the case above with vertical movement preferred.
                        if (Math.abs(dyTile) > 0 && (Math.abs(dxTile) > 0 || Math.abs(dyTile) <= Math.abs(dxTile))) {
                            if (dyTile > 0) {
                                if (dirFree[index][1] == 1) {
                                    activeEnemies[index][8] = 1;
                                }
                            } else if (dyTile < 0) {
                                if (dirFree[index][0] == 1) {
                                    activeEnemies[index][8] = 0;
                                }
                            }
                        } else if (dxTile > 0) {
                            if (dirFree[index][3] == 1) {
                                activeEnemies[index][8] = 3;
                            }
                        } else if (dxTile < 0 && dirFree[index][2] == 1) {
                            activeEnemies[index][8] = 2;
                        }
                        break;
                }
            } else {
                faceTowardPlayer(x, y, type, index);
            }
        }
    }

    /**
     * Draws the player's shots and, when update is true, advances them one frame, checks hits and
     * spawns follow-ups. The loop runs backwards so removing the current entry or appending a new
     * one never skips an entry still to be visited.
     */
    private static void paintProjectiles
            (Graphics graphics, boolean update) {
        if (playerProjectiles.size() == 0) return;
        if (playerStats[8] != 2) return;

        int[] entry;
        for (int index = playerProjectiles.size() - 1; index >= 0; index--) {
            int dx = getFrameX((entry = (int[]) playerProjectiles.elementAt(index))[2], entry[3], attackSkill);
            // Variant 0 facing left mirrors the frame's horizontal step to match the flipped
            // drawing.
            if (playerStats[9] == 0 && facing == 2) {
                dx = -dx;
            }
            int dy = getFrameY(entry[2], entry[3], attackSkill);
            // Each frame takes four values in its row; the first two, combined by Sprite.toShort,
            // give the frame's bounds index.
            int frame = Sprite.toShort(attackSkill.pointData[entry[3]][entry[2] * 4], attackSkill.pointData[entry[3]][entry[2] * 4 + 1]);
            // The entry stores a bottom-centre anchor; it is turned into a top-left corner, moved,
            // kept as prevX/prevY for the hit test, then turned back.
            entry[0] -= attackSkill.bounds[frame][0] >> 1;
            entry[1] -= attackSkill.bounds[frame][1];
            entry[0] += dx;
            entry[1] += dy;
            int prevX = entry[0];
            int prevY = entry[1];
            entry[0] += attackSkill.bounds[frame][0] >> 1;
            entry[1] += attackSkill.bounds[frame][1];
            attackSkill.paint(offsetX(entry[0]), offsetY(entry[1]), playerStats[9] != 0 || facing != 2, false, entry[3], entry[2], graphics);
            if (update) {
                if (entry[2] == (attackSkill.pointData[entry[3]].length >> 2) - 1) {
                    playerProjectiles.removeElementAt(index);
                    // The shot has ended, so the hits flagged by checkHits during its flight are
                    // applied now.
                    applyFlaggedHits();
                } else {
                    checkHits(prevX, prevY, frame, attackSkill);
                    entry[2]++;
                    playerProjectiles.setElementAt(entry, index);
                    // at frame 7 a four-field shot spawns a follow-up 40 px further ahead
                    if (playerStats[9] == 2 && entry.length == 4 && entry[2] == 7) {
                        int[] spawn = new int[5];
                        spawn[0] = entry[0];
                        spawn[1] = entry[1];
                        spawn[2] = 0;
                        spawn[3] = entry[3];
                        switch (facing) {
                            case 0:
                                spawn[1] -= 40;
                                break;
                            case 1:
                                spawn[1] += 40;
                                break;
                            case 2:
                                spawn[0] -= 40;
                                break;
                            case 3:
                                spawn[0] += 40;
                                break;
                        }
                        playerProjectiles.addElement(spawn);
                    }
                }
            }
        }
    }

    /**
     * Same anchor and step scheme as paintProjectiles, but for enemy shots, and the target is the
     * player box rather than the enemies.
     */
    private static void paintBullets(Graphics graphics, boolean update) {
        if (enemyBullets.size() == 0) return;

        int[] entry;
        for (int index = enemyBullets.size() - 1; index >= 0; index--) {
            int dx = getFrameX((entry = (int[]) enemyBullets.elementAt(index))[2], entry[3], enemySprites[6]);
            int dy = getFrameY(entry[2], entry[3], enemySprites[6]);
            int frame = Sprite.toShort(enemySprites[6].pointData[entry[3]][entry[2] * 4], enemySprites[6].pointData[entry[3]][entry[2] * 4 + 1]);
            entry[0] -= enemySprites[6].bounds[frame][0] >> 1;
            entry[1] -= enemySprites[6].bounds[frame][1];
            entry[0] += dx;
            entry[1] += dy;
            int prevX = entry[0];
            int prevY = entry[1];
            entry[0] += enemySprites[6].bounds[frame][0] >> 1;
            entry[1] += enemySprites[6].bounds[frame][1];
            enemySprites[6].paint(offsetX(entry[0]), offsetY(entry[1]), true, false, entry[3], entry[2], graphics);
            if (update) {
                if (entry[2] == (enemySprites[6].pointData[entry[3]].length >> 2) - 1) {
                    enemyBullets.removeElementAt(index);
                    if (playerHitPending) {
                        effectList.addElement(new int[] {0});
                        // Field 6 of the enemy at entry[5] sets how much playerStats[1] drops.
                        playerStats[1] -= activeEnemies[entry[5]][6];
                        playerHitPending = false;
                    }
                } else {
                    if (!playerHitPending && overlaps(playerX, playerY, playerBoxWidth, playerBoxHeight, prevX, prevY, enemySprites[6].bounds[frame][0], enemySprites[6].bounds[frame][1])) {
                        playerHitPending = true;
                    }
                    entry[2]++;
                    enemyBullets.setElementAt(entry, index);
                    // Only five-field entries spawn; the spawn has six fields, so a shot splits
                    // once, at frame 7, 40 px further along its direction entry[4].
                    if (entry.length == 5 && entry[2] == 7) {
                        int[] spawn = new int[6];
                        spawn[0] = entry[0];
                        spawn[1] = entry[1];
                        spawn[2] = 0;
                        spawn[3] = entry[3];
                        spawn[4] = entry[4];
                        switch (entry[4]) {
                            case 0:
                                spawn[1] -= 40;
                                break;
                            case 1:
                                spawn[1] += 40;
                                break;
                            case 2:
                                spawn[0] -= 40;
                                break;
                            case 3:
                                spawn[0] += 40;
                                break;
                        }
                        enemyBullets.addElement(spawn);
                    }
                }
            }
        }
    }

    /**
     * Identical handling to paintBullets, run over enemyBombs instead of bullets.
     */
    private static void paintBombs(Graphics graphics, boolean update) {
        if (enemyBombs.size() == 0) return;

        int[] entry;
        for (int index = enemyBombs.size() - 1; index >= 0; index--) {
            int dx = getFrameX((entry = (int[]) enemyBombs.elementAt(index))[2], entry[3], enemySprites[6]);
            int dy = getFrameY(entry[2], entry[3], enemySprites[6]);
            int frame = Sprite.toShort(enemySprites[6].pointData[entry[3]][entry[2] * 4], enemySprites[6].pointData[entry[3]][entry[2] * 4 + 1]);
            entry[0] -= enemySprites[6].bounds[frame][0] >> 1;
            entry[1] -= enemySprites[6].bounds[frame][1];
            entry[0] += dx;
            entry[1] += dy;
            int prevX = entry[0];
            int prevY = entry[1];
            entry[0] += enemySprites[6].bounds[frame][0] >> 1;
            entry[1] += enemySprites[6].bounds[frame][1];
            enemySprites[6].paint(offsetX(entry[0]), offsetY(entry[1]), true, false, entry[3], entry[2], graphics);
            if (update) {
                if (entry[2] == (enemySprites[6].pointData[entry[3]].length >> 2) - 1) {
                    enemyBombs.removeElementAt(index);
                    if (playerHitPending) {
                        effectList.addElement(new int[] {0});
                        playerStats[1] -= activeEnemies[entry[5]][6];
                        playerHitPending = false;
                    }
                } else {
                    if (!playerHitPending && overlaps(playerX, playerY, playerBoxWidth, playerBoxHeight, prevX, prevY, enemySprites[6].bounds[frame][0], enemySprites[6].bounds[frame][1])) {
                        playerHitPending = true;
                    }
                    entry[2]++;
                    enemyBombs.setElementAt(entry, index);
                    if (entry.length == 5 && entry[2] == 7) {
                        int[] spawn = new int[6];
                        spawn[0] = entry[0];
                        spawn[1] = entry[1];
                        spawn[2] = 0;
                        spawn[3] = entry[3];
                        spawn[4] = entry[4];
                        switch (entry[4]) {
                            case 0:
                                spawn[1] -= 40;
                                break;
                            case 1:
                                spawn[1] += 40;
                                break;
                            case 2:
                                spawn[0] -= 40;
                                break;
                            case 3:
                                spawn[0] += 40;
                                break;
                        }
                        enemyBombs.addElement(spawn);
                    }
                }
            }
        }
    }

    /**
     * Marks enemies touched by an attack frame at (x, y) with the sprite's bounds for that frame.
     * Only live enemies inside the view whose field 14 is still 0 are tested, so repeated frames
     * of one swing flag an enemy once.
     */
    private static void checkHits(int x, int y, int frame, Sprite sprite) {
        if (activeEnemies == null) return;
        for (int index = activeEnemies.length - 1; index >= 0; index--) {
            if (activeEnemies[index][4] > 0 && isOnScreen(enemyPositions[index][0], enemyPositions[index][1], enemyBoxes[activeEnemies[index][2]][0], enemyBoxes[activeEnemies[index][2]][1])) {
                if (activeEnemies[index][14] == 0 && overlaps(x, y, sprite.bounds[frame][0], sprite.bounds[frame][1], enemyPositions[index][0], enemyPositions[index][1], enemyBoxes[activeEnemies[index][2]][0], enemyBoxes[activeEnemies[index][2]][1])) {
                    if (sprite == specialStageSprite) {
                        activeEnemies[index][14] = 1;
                    } else if (playerStats[8] == 0) {
                        // A melee hit only counts when the enemy lies on the facing side of the
                        // attack's centre.
                        if (isBeyondTarget(x, y, sprite.bounds[frame][0], sprite.bounds[frame][1], enemyPositions[index][0], enemyPositions[index][1], enemyBoxes[activeEnemies[index][2]][0], enemyBoxes[activeEnemies[index][2]][1])) {
                            activeEnemies[index][14] = 1;
                        }
                    } else {
                        activeEnemies[index][14] = 1;
                    }
                }
            }
        }
    }

    /**
     * Returns true when the enemy's centre lies further along the facing direction than the
     * attack's centre; for example facing right (3) with attack centre x 50 and enemy centre x 70
     * gives true.
     */
    private static boolean isBeyondTarget(int x, int y, int w, int h, int ox, int oy, int ow, int oh) {
        int cx = x + (w >> 1);
        int cy = y + (h >> 1);
        // Variant 2 measures from a point half the player box inside the attack box, not from its
        // centre.
        if (playerStats[9] == 2) {
            if (facing == 1 || facing == 3) {
                cx = x + (playerBoxWidth >> 1);
                cy = y + (playerBoxHeight >> 1);
            } else {
                cx = x + w - (playerBoxWidth >> 1);
                cy = y + h - (playerBoxHeight >> 1);
            }
        }
        int ocx = ox + (ow >> 1);
        int ocy = oy + (oh >> 1);
        switch (facing) {
            case 0:
                if (cy > ocy) {
                    return true;
                }
                break;
            case 1:
                if (cy < ocy) {
                    return true;
                }
                break;
            case 2:
                if (cx > ocx) {
                    return true;
                }
                break;
            case 3:
                if (cx < ocx) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Applies every hit flagged by checkHits: records it in explosionList, calls damageEnemy and
     * clears the flag, so each flag is applied exactly once.
     */
    private static void applyFlaggedHits() {
        if (activeEnemies == null) return;
        for (int index = activeEnemies.length - 1; index >= 0; index--) {
            if (activeEnemies[index][14] == 1) {
                explosionList.addElement(new int[] {index, 0});
                damageEnemy(index);
                activeEnemies[index][14] = 0;
                // An enemy whose field 4 fell to 0 or below gets a new animation for its direction
                // and fresh values in fields 10 and 11.
                if (activeEnemies[index][4] <= 0) {
                    setEnemyDeathAnim(index, activeEnemies[index][8]);
                    activeEnemies[index][10] = 10;
                    activeEnemies[index][11] = 15;
                }
            }
        }
    }

    /**
     * Steps the player animation one frame; (x, y, frame) describe the frame just drawn and are
     * used for hit tests mid-row.
     */
    private static void advanceAnimation(int x, int y, int frame) {
        if (animFrame == (activeSprites.pointData[animRow].length >> 2) - 1) {
            // End of a skill animation: the player returns to the walking sprite for its facing,
            // then the attack kind decides what follows.
            if (activeSprites == attackSkill) {
                setActiveSprites(walkSprite);
                selectDirectionSprite();
                if (playerStats[8] == 1) {
                    spawnShot();
                } else if (playerProjectiles.size() == 0 && playerStats[8] == 2) {
                    int spawnX = 0;
                    int spawnY = 0;
                    switch (facing) {
                        case 0:
                            spawnX = playerX + (playerBoxWidth >> 1) - 14;
                            spawnY = playerY;
                            if (playerStats[9] == 1 || playerStats[9] == 2) {
                                spawnX += 15;
                            }
                            break;
                        case 1:
                            spawnX = playerX + (playerBoxWidth >> 1) - 14;
                            spawnY = playerY + playerBoxHeight + 40;
                            if (playerStats[9] == 1 || playerStats[9] == 2) {
                                spawnX += 15;
                            }
                            break;
                        case 2:
                            spawnX = playerX - 20;
                            spawnY = playerY + playerBoxHeight;
                            break;
                        case 3:
                            // Facing right, the shot starts 25 px past the right edge of the
                            // player box at its bottom.
                            spawnX = playerX + playerBoxWidth + 25;
                            spawnY = playerY + playerBoxHeight;
                            break;
                    }
                    int[] entry = {spawnX, spawnY, 0, 0};
                    // Variant 0 shoots with row 3, variants 1 and 2 with row 4.
                    switch (playerStats[9]) {
                        case 0:
                            entry[3] = 3;
                            break;
                        case 1:
                        case 2:
                            entry[3] = 4;
                            break;
                    }
                    playerProjectiles.addElement(entry);
                } else {
                    applyFlaggedHits();
                }
            } else if (activeSprites == specialStageSprite && animRow >= 6 && animRow <= 8) {
                // Rows 6, 7 and 8 of specialStageSprite hand back to modes 0, 1 and 2.
                setMode(animRow - 6);
                applyFlaggedHits();
            }
            animFrame = 0;
        } else {
            if (activeSprites == attackSkill) {
                checkHits(x, y, frame, attackSkill);
            } else if (activeSprites == specialStageSprite && animRow >= 6 && animRow <= 8) {
                checkHits(x, y, frame, specialStageSprite);
            }
            animFrame++;
        }
    }

    /**
     * Left and right share mode 5; paintPlayer tells them apart by passing facing != 3 to paint.
     */
    private static void selectDirectionSprite() {
        switch (facing) {
            case 0:
                setMode(3);
                return;
            case 1:
                setMode(4);
                return;
            case 2:
            case 3:
                setMode(5);
                break;
        }
    }


    /**
     * Draws the player and, with withEffects, also draws effects and steps the animation, so it
     * must be called with withEffects once per frame only. Sprites are positioned by their
     * bottom-centre.
     */
    private void paintPlayer(Graphics graphics, boolean withShadow, boolean withEffects) {
        int frame = 0;
        int dx = 0;
        int dy = 0;
        int drawX;
        int drawY;
        int worldX;
        int worldY;
        // Melee attack: the sprite follows attackX/attackY, which build up from each frame's
        // delta.
        if (activeSprites == attackSkill && playerStats[8] == 0) {
            frame = Sprite.toShort(activeSprites.pointData[animRow][animFrame * 4], activeSprites.pointData[animRow][animFrame * 4 + 1]);
            int moveX = getFrameX(animFrame, animRow, activeSprites);
            if (facing == 3) {
                if (animFrame > 0) {
                    // Facing right mirrors the step by the change in frame width: previous width
                    // 20, current 24 and step 3 give 24 - (20 - 3) = 7, negated to -7.
                    moveX = activeSprites.bounds[frame][0] - (activeSprites.bounds[frame - 1][0] - moveX);
                }
                moveX = -moveX;
                if (animFrame == 0 && playerStats[9] == 2) {
                    moveX = 0;
                }
                // Variant 0 facing right ignores the table and moves only on frame 4, by -8.
                if (playerStats[9] == 0) {
                    switch (animFrame) {
                        case 4:
                            moveX = -8;
                            break;
                        default:
                            moveX = 0;
                            break;
                    }
                }
            }
            int moveY = getFrameY(animFrame, animRow, activeSprites);
            attackX += moveX;
            attackY += moveY;
            int screenX = offsetX(attackX);
            int screenY = offsetY(attackY);
            drawX = screenX + (activeSprites.bounds[frame][0] >> 1);
            drawY = screenY + activeSprites.bounds[frame][1];
            attackW = activeSprites.bounds[frame][0];
            attackH = activeSprites.bounds[frame][1];
            worldX = attackX;
            worldY = attackY;
        } else if (activeSprites == attackSkill && playerStats[8] == 2) {
            switch (facing) {
                case 0:
                    dx = 2;
                    dy = 5;
                    break;
                case 1:
                    dy = 14;
                    break;
                case 2:
                    dx = -4;
                    dy = 9;
                    break;
                case 3:
                    dx = 5;
                    dy = 10;
                    break;
            }
            drawX = offsetX(playerX) + (playerBoxWidth >> 1) + dx;
            drawY = offsetY(playerY) + playerBoxHeight + dy;
            attackX += drawX;
            attackY += drawY;
            worldX = playerX + dx;
            worldY = playerY + dy;
        } else {
            drawX = offsetX(playerX) + (playerBoxWidth >> 1);
            drawY = offsetY(playerY) + playerBoxHeight;
            worldX = playerX;
            worldY = playerY;
        }
        if (activeSprites == specialStageSprite && animRow >= 6 && animRow <= 8) {
            // These rows always use bounds entry 47 for the hit test in advanceAnimation.
            frame = 47;
            switch (facing) {
                case 0:
                    drawX -= 4;
                    drawY += 6;
                    break;
                case 1:
                    drawX--;
                    drawY += 4;
                    break;
                case 2:
                    drawX -= 4;
                    drawY += 4;
                    break;
                case 3:
                    drawX += 4;
                    drawY += 4;
                    break;
            }
        }
        if (activeSprites == specialStageSprite && animRow == 5 && (animFrame == 4 || animFrame == 5)) {
            switch (facing) {
                case 2:
                    drawX += 2;
                    break;
                case 3:
                    drawX -= 2;
                    break;
            }
        }
        // Resets the clip to the whole 176 by 208 area before drawing the shadow and sprite.
        graphics.setClip(0, 0, 176, 208);
        if (withShadow && shadeImage != null) {
            // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the image is centred under the
            // player's feet, 6 px lower.
            graphics.drawImage(shadeImage, offsetX(playerX) + (playerBoxWidth >> 1), offsetY(playerY) + playerBoxHeight + 6, 33);
        }
        if (activeSprites != null) {
            if (activeSprites == specialStageSprite && animRow == 4 && (animFrame == 4 || animFrame == 5)) {
                drawX += 2;
            }
            activeSprites.paint(drawX, drawY, facing != 3, false, animRow, animFrame, graphics);
        }
        if (!withEffects) return;
        drawPlayerHitEffects(graphics);
        // Hits are tested with the world position and frame just drawn, before the frame counter
        // moves on.
        advanceAnimation(worldX, worldY, frame);
    }

    /**
     * The view is a 176 by 208 rectangle at the camera position.
     */
    private static final boolean isOnScreen(int x, int y, int w, int h) {
        return overlaps(x, y, w, h, cameraX, cameraY, 176, 208);
    }

    /**
     * Adds 50 px on every side of the view: 176 + 100 = 276 and 208 + 100 = 308.
     */
    private static final boolean isNearScreen(int x, int y, int w, int h) {
        return overlaps(x, y, w, h, cameraX - 50, cameraY - 50, 276, 308);
    }

    // rectangle overlap test done on doubled centre coordinates
    private static boolean overlaps(int x, int y, int w, int h, int ox, int oy, int ow, int oh) {
        // Doubling avoids halving widths: x 0, w 10 against ox 8, ow 10 gives |10 - 26| = 16 < 20,
        // an overlap; at ox 10 it gives 20, not less than 20, so boxes that only touch do not
        // overlap.
        return Math.abs((x << 1) + w - ((ox << 1) + ow)) < w + ow && Math.abs((y << 1) + h - ((oy << 1) + oh)) < h + oh;
    }

    /**
     * Tile coordinates become pixels at 16 per tile, so tile (3, 5) starts the player at (48, 80).
     */
    public static void setStart(int level, int tileX, int tileY, int dir) {
        levelId = level;
        playerX = tileX * 16;
        playerY = tileY * 16;
        facing = dir;
    }

    /**
     * Takes the level id and start tile and direction from comma-separated fields 1 to 4 of the
     * first script line; a script must be loaded first.
     */
    private static void setStartFromScript() {
        String line = ((ScriptEntry) ScriptManager.scriptLines.elementAt(0)).args;
        setStart(ScriptEntry.parseId(ScriptEntry.getStringField(line, 1, ',')), ScriptEntry.getIntField(line, 2), ScriptEntry.getIntField(line, 3), ScriptEntry.getIntField(line, 4));
    }

    /**
     * Draws a 55 px strip at the bottom of the view: the backdrop's last 50 rows at y 158, then
     * its first 5 rows above them at y 153.
     */
    private static void paintBanner(Graphics graphics) {
        if (menuPanel == null) return;
        // Shift binds looser than minus, so this is (176 - width) >> 1; a 160 px backdrop is drawn
        // from x 8.
        drawImageClipped(menuPanel, 0, menuPanel.getHeight() - 50, menuPanel.getWidth(), 50, graphics, 176 - menuPanel.getWidth() >> 1, 158);
        drawImageClipped(menuPanel, 0, 0, menuPanel.getWidth(), 5, graphics, 176 - menuPanel.getWidth() >> 1, 153);
    }

   /**
    * Builds a frame for the status message from the backdrop: its bottom 50 rows at y 104 and its
    * top 5 rows at y 99, centred on the 176-pixel width. Without a backdrop it draws nothing.
    */
   private static void drawMessageBox(Graphics graphics) {
      if (menuPanel == null) {
         return;
      }
      drawImageClipped(menuPanel, 0, menuPanel.getHeight() - 50, menuPanel.getWidth(), 50, graphics, 176 - menuPanel.getWidth() >> 1, 104);
      drawImageClipped(menuPanel, 0, 0, menuPanel.getWidth(), 5, graphics, 176 - menuPanel.getWidth() >> 1, 99);
   }

   /**
    * Converts world coordinates to screen coordinates by subtracting the camera position.
    */
   private static int offsetX(int worldX) {
      return worldX - cameraX;
   }

   private static int offsetY(int worldY) {
      return worldY - cameraY;
   }

   /**
    * Screen position of the player, shifted by half the canvas so the camera origin sits at the
    * centre.
    */
   private static int centerX() {
      return playerX - cameraX + (playerBoxWidth >> 1);
   }

   private static int centerY() {
      return playerY - cameraY + (playerBoxHeight >> 1);
   }

   /**
    * Centre of an enemy's box: left edge plus half the box width. A box at x 40 and 24 wide gives
    * 52.
    */
   private static int spriteX(int index) {
      return enemyPositions[index][0] + (enemyBoxes[activeEnemies[index][2]][0] >> 1);
   }

   private static int spriteY(int index) {
      return enemyPositions[index][1] + (enemyBoxes[activeEnemies[index][2]][1] >> 1);
   }

   // A fifth of the distance, but at least 1.
   private static int speedStep(int from, int to) {
      int step;
      // From 0 to 23 gives 46 / 10 = 4. From 3 to 5 gives 4 / 10 = 0, raised to 1, so the step
      // never stalls short of the target.
      if ((step = Math.abs(from - to) * 2 / 10) == 0) {
         step = 1;
      }
      return step;
   }

   /**
    * Up and down wrap over the two options. Confirm opens an AccountForm titled with userInfoPath and
    * a mode label chosen by the selection; cancel clears gameRunning.
    */
   private static void drawLoginMenu(Graphics graphics) {
      String[] options = new String[]{"\u767b \u5f55", "\u6ce8 \u518c"};
      if (isAnyPressed(keysLeft)) {
         if (menuSelection > 0) {
            menuSelection--;
         } else {
            menuSelection = options.length - 1;
         }
      }
      if (isAnyPressed(keysRight)) {
         if (menuSelection < options.length - 1) {
            menuSelection++;
         } else {
            menuSelection = 0;
         }
      }
      if (isAnyPressed(GameState.keysConfirm)) {
         flagActionKeys();
         MainMIDlet.display.setCurrent(new AccountForm(userInfoPath, menuSelection == 0 ? "登录" : "注册"));
      }
      if (isAnyPressed(keysRightSoft)) {
         flagActionKeys();
         gameRunning = false;
      }
      int textX;
      // The label starts 5 pixels past the left arrow, and the right arrow sits 5 pixels past the
      // label. An arrow 10 wide gives textX 21.
      int rightX = (textX = (6 + menuArrow.getWidth() + 5)) + labelFont.stringWidth(options[menuSelection]) + 5;
      drawImageAt(graphics, backdropImage, 0, 0, 20);
      drawImageAt(graphics, heroImages[0], 176 - heroImages[0].getWidth(), 0, 20);
      drawImageMirrored(graphics, menuArrow, 6 - arrowOffset, 138, 0, 0, menuArrow.getWidth(), menuArrow.getHeight());
      drawOutlinedText(graphics, textX, 138, options[menuSelection], 16777215, 0, 20);
      drawImageAt(graphics, menuArrow, rightX + arrowOffset, 138, 20);
      // Arrows swing back and forth between 0 and 5 pixels.
      if (!arrowReturning) {
         arrowOffset++;
         if (arrowOffset == 5) {
            arrowReturning = true;
            return;
         }
      } else {
         arrowOffset--;
         if (arrowOffset == 0) {
            arrowReturning = false;
            return;
         }
      }
   }

   /**
    * Shows three images for 30 frames each. frameCounter does not advance while a fade runs, so
    * each fade holds the current frame.
    */
   private void drawSplash(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 176, 208);
      // Reached only after the closing fade ends, because the counter stays at 89 during it. The
      // images are freed before the screen changes.
      if (frameCounter >= 90) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 208);
         releaseImages(0);
         setScreen(16);
         return;
      }
      if (frameCounter < 30) {
         drawImageAt(graphics, logoImage0, 88, 104, 3);
         // A key press, once no fade is running, jumps to the last frame of this image. Frame 29
         // itself also enters here, so pending keys are flagged at every boundary.
         if (hasPressedKey() && !Transition.isActive() || frameCounter == 29) {
            flagActionKeys();
            frameCounter = 29;
         }
      } else if (frameCounter < 60) {
         drawImageAt(graphics, logoImage1, 88, 104, 3);
         if (hasPressedKey() && !Transition.isActive() || frameCounter == 59) {
            flagActionKeys();
            frameCounter = 59;
         }
      } else if (frameCounter < 90) {
         drawImageAt(graphics, logoImage2, 88, 104, 3);
         if (hasPressedKey() && !Transition.isActive() || frameCounter == 89) {
            flagActionKeys();
            frameCounter = 89;
            Transition.start(true, 3);
         }
      }
      // The opening fade starts on the very first frame.
      if (frameCounter == 0) {
         Transition.start(false, 3);
      }
      Transition.render(graphics);
      if (!Transition.isActive()) {
         frameCounter++;
      }
   }

   /**
    * helpLines holds the user's two fields first, then two strings per ranked entry.
    */
   private void drawScoreList(Graphics graphics) {
      if (isAnyPressed(keysRightSoft)) {
         // Back returns to screen 3 when gameInProgress is set, otherwise to screen 2; the list is
         // dropped either way.
         flagActionKeys();
         helpLines = null;
         if (gameInProgress) {
            setScreen(3);
            return;
         }
         setScreen(2);
         return;
      }
      int entryCount = 0;
      if (helpLines != null) {
         // The number of ranked entries: 22 strings give (22 - 2) >> 1 = 10.
         entryCount = helpLines.length - 2 >> 1;
      }
      drawMenuPanel(graphics);
      if (NetworkClient.requestDone && helpLines != null) {
         // When every entry fits on one page, all are drawn with no scrolling and no arrows.
         if (entryCount <= rowsPerPage) {
            graphics.setColor(0);
            // A "0" in either of the first two fields replaces the user's line with a prompt.
            if (!helpLines[0].trim().equals("0") && !helpLines[1].trim().equals("0")) {
               graphics.drawString(MainMIDlet.currentUser, 15, 20, 20);
               graphics.drawString(helpLines[0], 88, 20, 17);
               graphics.drawString(helpLines[1], 161, 20, 24);
            } else {
               graphics.drawString("您还没上传分数!", 88, 20, 17);
            }
            for (int row = entryCount - 1; row >= 0; row--) {
               // Entry k uses strings 2 + 2k and 3 + 2k, and its rank is shown as k + 1.
               graphics.drawString(helpLines[2 + (offsetZ + row << 1)], 15, 49 + row * textLineHeight, 20);
               graphics.drawString(helpLines[2 + (offsetZ + row << 1) + 1], 88, 49 + row * textLineHeight, 17);
               graphics.drawString(String.valueOf(offsetZ + row + 1), 161, 49 + row * textLineHeight, 24);
            }
            return;
         }
         if (isAnyPressed(keysDown)) {
            offsetZ++;
            // The page stops so the last entry is on the bottom row: 10 entries and 6 rows allow
            // offsetZ up to 4.
            if (offsetZ >= entryCount - rowsPerPage) {
               offsetZ = entryCount - rowsPerPage;
            }
         }
         if (isAnyPressed(keysUp)) {
            offsetZ--;
            if (offsetZ < 0) {
               offsetZ = 0;
            }
         }
         graphics.setColor(0);
         if (!helpLines[0].trim().equals("0") && !helpLines[1].trim().equals("0")) {
            graphics.drawString(MainMIDlet.currentUser, 15, 20, 20);
            graphics.drawString(helpLines[0], 88, 20, 17);
            graphics.drawString(helpLines[1], 161, 20, 24);
         } else {
            graphics.drawString("您还没上传分数!", 88, 20, 17);
         }
         for (int row = rowsPerPage - 1; row >= 0; row--) {
            graphics.drawString(helpLines[2 + (offsetZ + row << 1)], 15, 49 + row * textLineHeight, 20);
            graphics.drawString(helpLines[2 + (offsetZ + row << 1) + 1], 88, 49 + row * textLineHeight, 17);
            graphics.drawString(String.valueOf(offsetZ + row + 1), 161, 49 + row * textLineHeight, 24);
         }
         // Scroll indicators
         graphics.setColor(49, 255, 8);
         // The down arrow shows while more entries lie below; the up arrow at 281 shows while
         // scrolled down.
         if (offsetZ != entryCount - rowsPerPage) {
            graphics.fillRect(107, 196, 5, 2);
            graphics.fillRect(108, 198, 3, 2);
            graphics.fillRect(109, 200, 1, 1);
         }
         if (offsetZ != 0) {
            graphics.fillRect(70, 196, 1, 1);
            graphics.fillRect(69, 197, 3, 2);
            graphics.fillRect(68, 199, 5, 2);
         }
      } else {
         // Shown whenever the request has not finished or no list arrived.
         graphics.setColor(0);
         graphics.drawString("服务器忙，请重试!", 88, 20, 17);
         return;
      }
   }

   /**
    * frameCounter picks row 0, the sound level, or row 1, the account change; left and right
    * toggle between them.
    */
   private void drawSettings(Graphics graphics) {
      if (isAnyPressed(keysUp)) {
         if (frameCounter > 0) {
            frameCounter--;
         } else {
            frameCounter = 1;
         }
      } else if (isAnyPressed(keysDown)) {
         if (frameCounter < 1) {
            frameCounter++;
         } else {
            frameCounter = 0;
         }
      }
      if (isAnyPressed(keysRightSoft)) {
         flagActionKeys();
         if (gameInProgress) {
            setScreen(3);
         } else {
            setScreen(2);
         }
         // The setting is saved after the next screen is chosen, on every exit.
         saveRecord(2);
         return;
      }
      // Each change to the level plays a sample right away, tune 2 when gameInProgress is set, otherwise
      // tune 1.
      if (frameCounter == 0 && isAnyPressed(keysLeft)) {
         soundVolume -= 10;
         if (soundVolume < 0) {
            soundVolume = 0;
         }
         if (gameInProgress) {
            playMidi(2);
         } else {
            playMidi(1);
         }
      }
      if (frameCounter == 0 && isAnyPressed(keysRight)) {
         soundVolume += 10;
         if (soundVolume > 100) {
            soundVolume = 100;
         }
         if (gameInProgress) {
            playMidi(2);
         } else {
            playMidi(1);
         }
      }
      if (frameCounter == 1 && isAnyPressed(GameState.keysConfirm)) {
         flagActionKeys();
         MainMIDlet.display.setCurrent(new AccountForm(userChangePath, "修改"));
         return;
      }
      // Row 0 has no left soft-key label, because confirm does nothing there.
      if (frameCounter == 0) {
         setToastMessages(null, "返回");
      } else if (frameCounter == 1) {
         setToastMessages("确定", "返回");
      }
      drawMenuPanel(graphics);
      graphics.setColor(16777215);
      if (frameCounter == 0) {
         drawOutlinedText(graphics, 88, 69, "声音设置：", 10027008, 16777215, 17);
      } else {
         drawOutlinedText(graphics, 88, 69, "声音设置：", 16777215, 0, 17);
      }
      drawImageAt(graphics, volumeImage, 88, 94, 17);
      int barX = 88 - (volumeImage.getWidth() >> 1) + 2;
      graphics.setColor(16578818);
      // The bar fills 57 pixels at full level: 100 gives 57, 30 gives 17.
      graphics.fillRect(barX, 96, soundVolume * 57 / 100, 9);
      if (frameCounter == 1) {
         drawOutlinedText(graphics, 88, 138, "修改用户名/密码", 10027008, 16777215, 17);
         return;
      } else if (frameCounter == 0) {
         drawOutlinedText(graphics, 88, 138, "修改用户名/密码", 16777215, 0, 17);
         return;
      }
   }

   /**
    * key is how many frames the message stays up; state picks the text. setStatus(30, -2) shows
    * the -2 message for 30 frames.
    */
   public static void setStatus(int ticks, int messageCode) {
      GameState.statusFrames = ticks;
      GameState.statusCode = messageCode;
   }

   private void drawStatusMessage(Graphics graphics) {
      // Counts down by one per call, so the message stays visible for as many frames as the caller
      // asked.
      if (statusFrames <= 0) {
         return;
      }
      statusFrames--;
      drawMessageBox(graphics);
      String message = "";
      // Codes outside -7..-2 leave the text empty, while the frame is still drawn.
      switch (statusCode) {
         case -7:
            message = "服务器忙!请重试。";
            break;
         case -6:
            message = "积分上传成功。";
            break;
         case -5:
            message = "手机存储空间不足。";
            break;
         case -4:
            message = "您保存进度成功。";
            break;
         case -3:
            message = "您还没有开始游戏。";
            break;
         case -2:
            message = "您没有已保存进度。";
            break;
         default:
            break;
      }
      graphics.setClip(0, 0, 176, 208);
      drawOutlinedText(graphics, 88, 108, message, 0, 16777215, 17);
   }

   /**
    * Levels unlocked by playerStats[0]: below 7 only the first, 7 to 12 two, 13 or more all three.
    * Up and down wrap within those.
    */
   private void drawTierSelect(Graphics graphics) {
      String[] tierNames = new String[]{"级别-I", "级别-II", "级别-III"};
      int startX = 176 - cellFrame.getWidth() * 3 >> 1;
      int startY = 208 - cellFrame.getHeight() - 10;
      int maxTier = 0;
      if (playerStats[0] >= 13) {
         maxTier = 2;
      } else if (playerStats[0] >= 7) {
         maxTier = 1;
      }
      if (isAnyPressed(keysLeft)) {
         if (frameCounter <= 0) {
            frameCounter = maxTier;
         } else {
            frameCounter--;
         }
      } else if (isAnyPressed(keysRight)) {
         if (frameCounter >= maxTier) {
            frameCounter = 0;
         } else {
            frameCounter++;
         }
      } else {
         if (isAnyPressed(GameState.keysConfirm)) {
            // Confirm applies the chosen level to the hero's sprite before play resumes; cancel
            // returns to play without touching it.
            setCurrentSprite(heroSprites[playerStats[8]], playerStats[8], frameCounter);
            gameState = 4;
            setToastMessages(null, null);
            return;
         }
         if (isAnyPressed(keysRightSoft)) {
            gameState = 4;
            setToastMessages(null, null);
            return;
         }
      }
      drawGameFrame(graphics);
      graphics.setClip(0, 0, 176, 208);
      offsetZ++;
      int slide;
      // Black bars close in from top and bottom before the picker shows.
      if ((slide = offsetZ * offsetZ / 2) < 41) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, slide);
         graphics.fillRect(0, 208 - slide, 176, slide);
      } else {
         setToastMessages("确定", "返回");
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 41);
         graphics.fillRect(0, 167, 176, 41);
         // The highlight sits 2 pixels up and left of the chosen slot. Each hero owns three shield
         // images, starting at index playerStats[8] * 3.
         graphics.drawImage(cellFrame, startX + cellFrame.getWidth() * frameCounter - 2, startY - 2, 20);
         drawImageAt(graphics, skillIcons[playerStats[8] * 3], startX, startY, 20);
         drawImageAt(graphics, skillIcons[playerStats[8] * 3 + 1], startX + cellFrame.getWidth(), startY, 20);
         drawImageAt(graphics, skillIcons[playerStats[8] * 3 + 2], startX + (cellFrame.getWidth() << 1), startY, 20);
         drawOutlinedText(graphics, 88, 167, tierNames[frameCounter], 10027008, 16777215, 33);
      }
   }

   private void drawGameFrame(Graphics graphics) {
      // The calls run in paint order, so later layers cover earlier ones and the bars end up on
      // top.
      drawMap(graphics);
      drawEffects(graphics);
      drawItems(graphics);
      drawNpcs(graphics);
      paintPlayer(graphics, true, false);
      drawEntities(graphics, false);
      drawExplosions(graphics, false);
      drawShot(graphics, false);
      drawObjects(graphics);
      drawChicks(graphics);
      drawArrows(graphics, false);
      paintBombs(graphics, false);
      paintBullets(graphics, false);
      paintProjectiles(graphics, false);
      drawSmoke(graphics);
      drawBirds(graphics);
      drawMessage(graphics);
      if (tileSheet.getHeight() == 80) {
         drawSnow(graphics);
      }
      drawProgressBars(graphics);
   }

   private static void drawProgressBars(Graphics graphics) {
      int barX = 176 - hpImage.getWidth() >> 1;
      drawImageAt(graphics, hpImage, barX, 0, 20);
      graphics.setColor(0);
      graphics.setClip(0, 0, 176, 208);
      // Negative values are raised to 0, and the value is stored back, so the black cover never
      // runs past the bar.
      if (playerStats[1] < 0) {
         playerStats[1] = 0;
      }
      if (playerStats[3] < 0) {
         playerStats[3] = 0;
      }
      // Black covers the empty part of each bar.
      int filled = playerStats[1] * 59 / (playerStats[2] * 10);
      graphics.fillRect(barX + 3 + filled, 13, 59 - filled, 2);
      graphics.fillRect(barX + 86, 13, 59 - playerStats[3] * 59 / (playerStats[4] * 10), 2);
   }

   // Small triangle pointing up, down, left or right.
   private static void drawTriangle(Graphics graphics, int x, int y, int direction, int color) {
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(color);
      switch (direction) {
         // Each case fills a 5 by 5 triangle: 0 points up, 1 down, 2 left, 3 right. Other values
         // draw nothing, but the clip and colour are still changed.
         case 0:
            graphics.fillRect(x + 2, y, 1, 1);
            graphics.fillRect(x + 1, y + 1, 3, 2);
            graphics.fillRect(x, y + 3, 5, 2);
            return;
         case 1:
            graphics.fillRect(x, y, 5, 2);
            graphics.fillRect(x + 1, y + 2, 3, 2);
            graphics.fillRect(x + 2, y + 4, 1, 1);
            return;
         case 2:
            graphics.fillRect(x + 0, y + 2, 1, 1);
            graphics.fillRect(x + 1, y + 1, 2, 3);
            graphics.fillRect(x + 3, y, 2, 5);
            return;
         case 3:
            graphics.fillRect(x, y, 2, 5);
            graphics.fillRect(x + 2, y + 1, 2, 3);
            graphics.fillRect(x + 4, y + 2, 1, 1);
            return;
         default:
            return;
      }
   }

   private void drawCredits(Graphics graphics) {
      drawMenuPanel(graphics);
      graphics.setClip(20, 15, 136, 158);
      int length = helpLines.length;
      graphics.setColor(0);
      // Text starts at y 178, below the clip, so it scrolls up into view one pixel per frame, or
      // two while a keysDown key is held once fades end.
      int baseY = 178 - frameCounter;
      for (int line = 0; line < length; line++) {
         graphics.drawString(helpLines[line], 20, baseY + textLineHeight * line, 0);
      }
      frameCounter++;
      if (!Transition.isActive() && isAnyHeld(keysDown)) {
         frameCounter++;
      }
      if (frameCounter > length * textLineHeight + 208 - 40) {
         frameCounter = 0;
      }
      if (!Transition.isActive() && isAnyPressed(keysRightSoft)) {
         flagActionKeys();
         clearState();
         helpLines = null;
         setScreen(2);
         return;
      }
      graphics.setClip(0, 0, 176, 208);
      playMidi(0);
   }

   /**
    * mainMenuLabels only sets how many options there are; menuIndex is the selected one.
    */
   private void drawMainMenu(Graphics graphics) {
      int length;
      if (mainMenuLabels != null) {
         length = mainMenuLabels.length;
      } else {
         length = 0;
      }
      drawImageAt(graphics, backdropImage, 0, 0, 20);
      drawImageAt(graphics, titleImage, 1, 208 - titleImage.getHeight() - 15, 20);
      for (int slot = 0; slot < 3; slot++) {
         if (slot == menuIndex % 3) {
            drawImageAt(graphics, frameImage, 28 + 48 * slot, 11, 20);
            // fontImage is a strip of 20-pixel icons, shown three per page, and the selected slot
            // is raised 6 pixels. menuIndex 4 is page 1, slot 1, showing icons 3, 4 and 5.
            drawImageClipped(fontImage, 20 * (slot + menuIndex / 3 * 3), 0, 20, fontImage.getHeight(), graphics, 32 + 48 * slot, 31);
         } else {
            drawImageAt(graphics, frameImage, 28 + 48 * slot, 17, 20);
            // On the last option the other slots take icons slot - 1. With seven options and
            // menuIndex 6, slot 0 shows icon 6 while slots 1 and 2 show icons 0 and 1.
            if (menuIndex == length - 1) {
               drawImageClipped(fontImage, 20 * (slot - 1), 0, 20, fontImage.getHeight(), graphics, 32 + 48 * slot, 37);
            } else {
               drawImageClipped(fontImage, 20 * (slot + menuIndex / 3 * 3), 0, 20, fontImage.getHeight(), graphics, 32 + 48 * slot, 37);
            }
         }
      }
      drawImageMirrored(graphics, menuArrow, 6 - arrowOffset, 77, 0, 0, menuArrow.getWidth(), menuArrow.getHeight());
      drawImageAt(graphics, menuArrow, 155 + arrowOffset, 77, 20);
      if (!arrowReturning) {
         arrowOffset++;
         if (arrowOffset == 5) {
            arrowReturning = true;
         }
      } else {
         arrowOffset--;
         if (arrowOffset == 0) {
            arrowReturning = false;
         }
      }
      drawStatusMessage(graphics);
      // New game starts once the fade-out has finished.
      if (exitRequested && !Transition.isActive()) {
         exitRequested = false;
         levelId = 8;
         resetGame();
         if (cellStates != null) {
            cellStates.removeAllElements();
         }
         for (int row = this.ambushLevels.length - 1; row >= 0; row--) {
            this.ambushLevels[row][1] = 1;
         }
         Transition.start(false, 3);
         setScreen(4);
      } else {
         // No key is read while a fade runs.
         if (Transition.isActive()) {
            return;
         }
         if (isAnyPressed(keysLeft)) {
            if (menuIndex > 0) {
               menuIndex--;
            } else {
               menuIndex = length - 1;
            }
         }
         if (isAnyPressed(keysRight)) {
            if (menuIndex < length - 1) {
               menuIndex++;
            } else {
               menuIndex = 0;
            }
         }
         if (isAnyPressed(GameState.keysConfirm)) {
            flagActionKeys();
            // Option 0 starts a fade-out, and the game starts on a later frame in the branch
            // above. Option 1 fetches a list, 2 loads a save, 3 to 5 open screens 5, 6 and 7, and
            // 6 clears gameRunning.
            switch (menuIndex) {
               case 0:
                  clearState();
                  exitRequested = true;
                  Transition.start(true, 3);
                  return;
               case 1:
                  (new Thread() {
                     private final GameState game;

                     {
                        this.game = GameState.this;
                     }

                     public final void run() {
                        this.game.setScreen(-2);
                        MainMIDlet.display.setCurrent(MainMIDlet.gameView);
                        this.game.clearState();
                        NetworkClient.loadStringList(GameState.getDownloadPath());
                     }
                  }).start();
                  return;
               case 2:
                  if (loadGame()) {
                     clearState();
                     setScreen(4);
                     return;
                  }

                  // A failed load shows the -2 status for 30 frames.
                  setStatus(30, -2);
                  return;
               case 3:
                  setScreen(5);
                  return;
               case 4:
                  setScreen(6);
                  return;
               case 5:
                  setScreen(7);
                  return;
               case 6:
                  gameRunning = false;
                  break;
               default:
                  break;
            }

            return;
         } else {
            // The menu tune is requested on every frame without a confirm.
            playMidi(1);
            return;
         }
      }
   }

   /**
    * Left and right wrap over the five entries. A confirm acts at once and skips drawing for that
    * frame.
    */
   private void drawPauseMenu(Graphics graphics) {
      String[] items = new String[]{"继续游戏", "上传分数", "帮助信息", "游戏设置", "回主菜单"};
      int length = items.length;
      if (isAnyPressed(keysUp)) {
         if (menuIndex > 0) {
            menuIndex--;
         } else {
            menuIndex = length - 1;
         }
      }
      if (isAnyPressed(keysDown)) {
         if (menuIndex < length - 1) {
            menuIndex++;
         } else {
            menuIndex = 0;
         }
      }
      if (isAnyPressed(GameState.keysConfirm)) {
         flagActionKeys();
         switch (menuIndex) {
            case 0:
               gameState = 4;
               // Time spent paused is not counted.
               countdownStart += System.currentTimeMillis() - currentTime;
               setToastMessages(null, null);
               return;
            case 1:
               (new Thread() {
                  private final GameState game;

                  {
                     this.game = GameState.this;
                  }

                  public final void run() {
                     this.game.setScreen(-2);
                     MainMIDlet.display.setCurrent(MainMIDlet.gameView);
                     NetworkClient.submitScore(GameState.getUploadPath(), GameState.getPlayerStats()[5]);
                  }
               }).start();
               return;
            case 2:
               setScreen(6);
               return;
            case 3:
               setScreen(5);
               return;
            case 4:
               clearState();
               // Progress is saved before the return to screen 2.
               saveGame();
               setScreen(2);
               break;
            default:
               break;
         }
      } else {
         drawGameFrame(graphics);
         int i = 0;
         drawImageAt(graphics, frameImage, 54, 43, 20);
         drawImageAt(graphics, frameImage, 94, 43, 20);
         drawImageClipped(frameImage, 4, 0, 20, 122, graphics, 78, 43);
         // Centres four characters in a 68-pixel panel: a charWidth of 12 gives x 64.
         int labelX = 54 + (68 - charWidth * 4) / 2;
         // Even gaps around five rows in 122 pixels: a charHeight of 16 gives (122 - 80) / 6 = 7,
         // so rows start at y 53 and sit 23 apart.
         int gap = (122 - items.length * charHeight) / (items.length + 1);
         int y = 43 + gap + 3;
         graphics.setColor(0);

         for (i = 0; i < items.length; i++) {
            graphics.drawString(items[i], labelX, y + i * (gap + charHeight), 20);
         }

         graphics.setColor(10027008);
         // The selected entry is drawn a second time in its highlight colour over the plain one.
         graphics.drawString(items[menuIndex], labelX, y + menuIndex * (gap + charHeight), 20);
         drawStatusMessage(graphics);
      }
   }

    /** Draws the hero's attribute panel. */
    private static void drawStats(Graphics g) {
        // The labels mean level, life, magic, attack, defence and extra attributes; the last value
        // is a fixed text meaning none yet.
        final String[] labels = new String[]{
                "级别：",
                "生命值：",
                "魔法值：",
                "攻击力：",
                "防御力：",
                "附加属性："
        };
        // Only playerStats indices 0, 1, 3, 6 and 7 are shown here.
        final String[] values = new String[]{
                String.valueOf(playerStats[0]),
                String.valueOf(playerStats[1]),
                String.valueOf(playerStats[3]),
                String.valueOf(playerStats[6]),
                String.valueOf(playerStats[7]),
                "暂无"
        };
        // Centres the backdrop on (88, 104); a 150 by 130 backdrop, for example, lands at (13,
        // 39).
        final int x = 88 - menuPanel.getWidth() / 2;
        final int y = 104 - menuPanel.getHeight() / 2;
        // Splits the leftover height into seven gaps around six lines; a 130-pixel backdrop with
        // charHeight 15 gives (130 - 90) / 7 = 5, the remainder dropped by integer division.
        final int lineSpacing = (menuPanel.getHeight() - (charHeight * labels.length)) / (labels.length + 1);
        final int labelX = x + 8;
        final int lineY = y + lineSpacing;
        // Values start 2 pixels past the widest label, the extra-attribute caption, so all values
        // share one column.
        final int valueX = labelX + labelFont.stringWidth("附加属性：") + 2;
        // The full-screen background is skipped when backdropImage is null; the panel is always
        // drawn.
        if (backdropImage != null) {
            drawImageAt(g, backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        drawImageAt(g, menuPanel, x, y, Graphics.TOP | Graphics.LEFT);

        // Each row advances by one line height plus one gap, and label and value share that y.
        for (int i = 0; i < labels.length; i++) {
            drawOutlinedText(g, labelX, lineY + (charHeight + lineSpacing) * i,
                    labels[i], 16777215, 0, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText(g, valueX, lineY + (charHeight + lineSpacing) * i,
                    values[i], 16777215, 0, Graphics.TOP | Graphics.LEFT);
        }
    }


    /** Handles input for and draws the tabbed menu of items, tasks, talents and equipment. */
    private void drawInventoryMenu(final Graphics graphics) {
        // Left edge of the centred backdrop; headers, cells and icons are all offset from it.
        final int originX = 88 - menuPanel.getWidth() / 2;
        final String[] menuLabels = new String[]{"物 品", "任 务", "天 赋", "装 备"};
        // Cells per tab: a 5 by 4 bag grid (20), two rows of five and four for tasks and talents
        // (9), and six equipment slots.
        int cellCount = 0;
        if (menuIndex == 0) {
            cellCount = 20;
        } else if (menuIndex == 1) {
            cellCount = 9;
        } else if (menuIndex == 2) {
            cellCount = 9;
        } else if (menuIndex == 3) {
            cellCount = 6;
        }
        // With the header focused, up and down cycle tabs 0 to 3 with wrap-around; in a grid they
        // step cellIndex by one, and stepping past either end returns to the header with
        // cellIndex 0.
        if (isAnyPressed(keysLeft)) {
            if (tabRowFocused) {
                if (menuIndex > 0) {
                    menuIndex--;
                } else {
                    menuIndex = 3;
                }
            } else {
                if (cellIndex > 0) {
                    cellIndex--;
                } else {
                    tabRowFocused = true;
                    cellIndex = 0;
                }
            }
        }
        if (isAnyPressed(keysRight)) {
            if (tabRowFocused) {
                if (menuIndex < 3) {
                    menuIndex++;
                } else {
                    menuIndex = 0;
                }
            } else {
                if (cellIndex < cellCount - 1) {
                    cellIndex++;
                } else {
                    tabRowFocused = true;
                    cellIndex = 0;
                }
            }
        }
        // Left does nothing on the header; in grid tabs it moves back one row of five and from the
        // first row returns to the header, while the equipment tab steps by one.
        if (isAnyPressed(keysUp)) {
            if (tabRowFocused == true) {
            } else {
                if (menuIndex != 3) {
                    if (cellIndex >= 5) {
                        cellIndex -= 5;
                    } else {
                        cellIndex = 0;
                        tabRowFocused = true;
                    }
                } else {
                    if (cellIndex > 0) {
                        cellIndex--;
                    } else {
                        tabRowFocused = true;
                        cellIndex = 0;
                    }
                }
            }
        }
        // A keysDown press enters the grid from the header, keeping cellIndex; in a grid it
        // moves forward a row of five if a cell exists there. In tabs 1 and 2, cellIndex 4 fails
        // 4 < 9 - 5 and goes to the header, since the second row stops at four cells.
        if (isAnyPressed(keysDown)) {
            if (tabRowFocused) {
                tabRowFocused = false;
            } else {
                if (menuIndex != 3) {
                    if (cellIndex < cellCount - 5) {
                        cellIndex += 5;
                    } else {
                        cellIndex = 0;
                        tabRowFocused = true;
                    }
                } else {
                    if (cellIndex < cellCount - 1) {
                        cellIndex++;
                    } else {
                        tabRowFocused = true;
                        cellIndex = 0;
                    }
                }
            }
        }
        // Cancel switches to gameState 4 and returns before anything is drawn this frame.
        if (isAnyPressed(keysRightSoft)) {
            gameState = 4;
            flagActionKeys();
            return;
        }
        // Confirm acts only when a cell has focus, otherwise it falls through to drawing;
        // flagActionKeys runs before the tab check, even when the chosen cell turns out empty.
        if (isAnyPressed(keysConfirm)) {
            if (!tabRowFocused) {
                flagActionKeys();
                switch (menuIndex) {
                    case 0:
                        // Screen 18 opens only when bagItems has an element at cellIndex, the
                        // index drawItemActions reads; an empty bag or a blank cell does nothing.
                        if (bagItems.size() != 0) {
                            if (bagItems.size() < cellIndex + 1) {
                                return;
                            }
                            setScreen(18);
                            return;
                        }
                        return;
                    case 1:
                        setScreen(19);
                        return;
                    case 2:
                        setScreen(19);
                        return;
                    case 3:
                        // Equipment cells open screen 20 only when their slot's occupied flag is
                        // set.
                        if (slotState[cellIndex][2] == 0) {
                            return;
                        }
                        setScreen(20);
                        return;
                }
                return;
            }
        }
        // In level 8 a keysOne press picks the hero in groups of three cells: cellIndex 0 to
        // 2 gives 0, 3 to 5 gives 1, 6 to 8 gives 2. It is checked only on the talents tab with a
        // cell focused, where its hint is drawn.
        if (levelId == 8 && menuIndex == 2 && !tabRowFocused) {
            if (isAnyPressed(keysOne)) {
                playerStats[8] = cellIndex / 3;
                playerStats[9] = 0;
                setCurrentSprite(heroSprites[playerStats[8]], playerStats[8], playerStats[9]);
            }
        }
        // Unselected headers are drawn before the backdrop and the selected one after it, so only
        // the active tab overlaps the panel.
        drawImageAt(graphics, backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 4; i++) {
            if (menuIndex != i) {
                // The source steps by width/4 + 1 while the screen steps by width/4; a 203-pixel
                // strip gives 50-pixel frames read at 0, 51, 102 and 153 and drawn 50 pixels
                // apart.
                drawImageClipped(tabHeaders,
                        i * (tabHeaders.getWidth() / 4 + 1),
                        0, tabHeaders.getWidth() / 4, tabHeaders.getHeight(),
                        graphics, originX + i * (tabHeaders.getWidth() / 4), 1);
            }
        }
        drawImageAt(graphics, menuPanel, originX, 28, Graphics.TOP | Graphics.LEFT);
        drawImageClipped(tabHeaders,
                menuIndex * (tabHeaders.getWidth() / 4 + 1),
                0, tabHeaders.getWidth() / 4, tabHeaders.getHeight(),
                graphics, originX + menuIndex * (tabHeaders.getWidth() / 4), 3);

        drawOutlinedText(graphics, 88, 35, menuLabels[menuIndex],
                16777215, 0, Graphics.TOP | Graphics.HCENTER);
        // Five columns with six equal gaps, and four rows with five gaps below one text line; a
        // 150-wide backdrop with 20-wide buttons gives (150 - 100) / 6 = 8.
        final int hSpacing = (menuPanel.getWidth() - (5 * cellFrame.getWidth())) / 6;
        final int vSpacing = (menuPanel.getHeight() - charHeight - 4 * cellFrame.getHeight()) / 5;
        if (menuIndex == 0) {

            // Cell (col, row) sits at originX + hSpacing + (hSpacing + button width) * col and 35
            // + vSpacing + (vSpacing + button height) * row + 5; icons are inset 2 pixels and
            // overlays drawn 4 pixels down.
            for (int col = 0; col < 5; col++) {
                for (int row = 0; row < 4; row++) {
                    if (tabRowFocused == false) {
                        // The focused cell blinks: blinkCounter advances only in this branch, once
                        // per frame, and the frame is drawn on even counts.
                        if (col == cellIndex % 5 && row == cellIndex / 5) {
                            blinkCounter++;
                            if (blinkCounter % 2 == 0) {
                                drawImageAt(graphics, cellFrame,
                                        originX + hSpacing + (hSpacing + cellFrame.getWidth()) * col,
                                        35 + vSpacing + (vSpacing + cellFrame.getHeight()) * row + 5,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            drawImageAt(graphics, cellFrame,
                                    originX + hSpacing + (hSpacing + cellFrame.getWidth()) * col,
                                    35 + vSpacing + (vSpacing + cellFrame.getHeight()) * row + 5,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        drawImageAt(graphics, cellFrame,
                                originX + hSpacing + (hSpacing + cellFrame.getWidth()) * col,
                                35 + vSpacing + (vSpacing + cellFrame.getHeight()) * row + 5,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Icons follow their Vector index with the same cell formula and are picked by item
            // kind; they are drawn outside the blink test, so a selected item's icon stays visible
            // while only its frame flashes.
            for (int i = bagItems.size() - 1; i >= 0; i--) {
                final int[] item = (int[]) bagItems.elementAt(i);

                final int col = i % 5;
                final int row = i / 5;

                graphics.drawImage(itemIcons[item[0]],
                        originX + hSpacing + (hSpacing + cellFrame.getWidth()) * col + 2,
                        35 + vSpacing + (vSpacing + cellFrame.getHeight()) * row + 5 + 2,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else if (menuIndex == 1) {

            // Task cells show taskIcons by cell index, and the overlay for taskFlags 1 appears
            // only while a cell has focus.
            for (int i = 0; i < 2; i++) {
                // The second row holds only four cells.
                for (int k = 0; i == 1 ? k < 4 : k < 5; k++) {

                    if (tabRowFocused == false) {
                        if (k == cellIndex % 5 && i == cellIndex / 5) {
                            blinkCounter++;
                            if (blinkCounter % 2 == 0) {
                                drawImageAt(graphics, cellFrame,
                                        originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k,
                                        35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5,
                                        Graphics.TOP | Graphics.LEFT);
                                drawImageAt(graphics, taskIcons[i * 5 + k],
                                        originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k + 2,
                                        35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5 + 2,
                                        Graphics.TOP | Graphics.LEFT);
                                if (taskFlags[i * 5 + k] == 1) {
                                    drawImageAt(graphics, shadeImage,
                                            originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k,
                                            35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5 + 4,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        } else {
                            drawImageAt(graphics, cellFrame,
                                    originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k,
                                    35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5,
                                    Graphics.TOP | Graphics.LEFT);
                            drawImageAt(graphics, taskIcons[i * 5 + k],
                                    originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k + 2,
                                    35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5 + 2,
                                    Graphics.TOP | Graphics.LEFT);
                            if (taskFlags[i * 5 + k] == 1) {
                                drawImageAt(graphics, shadeImage,
                                        originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k,
                                        35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5 + 4,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        drawImageAt(graphics, cellFrame,
                                originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k,
                                35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5,
                                Graphics.TOP | Graphics.LEFT);
                        drawImageAt(graphics, taskIcons[i * 5 + k],
                                originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k + 2,
                                35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5 + 2,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else if (menuIndex == 2) {
            // Marks the talent cells of the hero in playerStats[8]: 0 owns cells 0 to 2, 1 owns
            // cells 3 to 5 (row 0 columns 3 and 4, row 1 column 0), 2 owns cells 6 to 8, matching
            // the cellIndex / 3 choice above.
            int[][] heroTalents;
            heroTalents = null;
            if (playerStats[8] == 0) {
                heroTalents = new int[][]{{1, 1, 1, 0, 0}, {0, 0, 0, 0, 0}};
            } else if (playerStats[8] == 1) {
                heroTalents = new int[][]{{0, 0, 0, 1, 1}, {1, 0, 0, 0, 0}};
            } else if (playerStats[8] == 2) {
                heroTalents = new int[][]{{0, 0, 0, 0, 0}, {0, 1, 1, 1, 0}};
            }
            for (int i = 0; i < 2; i++) {
                // The second row holds only four cells.
                for (int k = 0; i == 1 ? k < 4 : k < 5; k++) {
                    if (tabRowFocused == false) {
                        if (k == cellIndex % 5 && i == cellIndex / 5) {
                            blinkCounter++;
                            if (blinkCounter % 2 == 0) {
                                drawImageAt(graphics, cellFrame,
                                        originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k,
                                        35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5,
                                        Graphics.TOP | Graphics.LEFT);
                                drawImageAt(graphics,
                                        skillIcons[i * 5 + k],
                                        originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k + 2,
                                        35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5 + 2,
                                        Graphics.TOP | Graphics.LEFT);
                                // Cells marked 0 get the overlay, so the current hero's three
                                // talents are the plain ones.
                                if (heroTalents[i][k] == 0) {
                                    drawImageAt(graphics, shadeImage,
                                            originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k,
                                            35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5 + 4,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        } else {
                            drawImageAt(graphics, cellFrame,
                                    originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k,
                                    35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5,
                                    Graphics.TOP | Graphics.LEFT);
                            drawImageAt(graphics,
                                    skillIcons[i * 5 + k],
                                    originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k + 2,
                                    35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5 + 2,
                                    Graphics.TOP | Graphics.LEFT);
                            if (heroTalents[i][k] == 0) {
                                drawImageAt(graphics, shadeImage,
                                        originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k,
                                        35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5 + 4,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // The hint asks for key 1 and pairs with the keysOne check; it is
                        // redrawn at the same spot for every cell while a talent cell has focus in
                        // level 8.
                        if (levelId == 8) {
                            drawOutlinedText(graphics, 88, 158, "按1键选用",
                                    16777215, 0, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        drawImageAt(graphics, cellFrame,
                                originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k,
                                35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5,
                                Graphics.TOP | Graphics.LEFT);
                        drawImageAt(graphics,
                                skillIcons[i * 5 + k],
                                originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k + 2,
                                35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5 + 2,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else if (menuIndex == 3) {

            // Selected cell: h is its column, j its row.
            int selectedRow = 0;
            int selectedCol = 0;
            int cellsInRow = 0;
            int firstSlot = 0;
            int startCol = 0;
            // Maps cellIndex to column h and row j: 0 is (2, 0), 1 and 2 are columns 1 and 2 of
            // row 1, 3 is (3, 2), 4 and 5 are columns 2 and 3 of row 3.
            if (cellIndex == 0) {
                selectedCol = 2;
                selectedRow = 0;
            } else if (cellIndex == 1) {
                selectedCol = 1;
                selectedRow = 1;
            } else if (cellIndex == 2) {
                selectedCol = 2;
                selectedRow = 1;
            } else if (cellIndex == 3) {
                selectedCol = 3;
                selectedRow = 2;
            } else if (cellIndex == 4) {
                selectedCol = 2;
                selectedRow = 3;
            } else if (cellIndex == 5) {
                selectedCol = 3;
                selectedRow = 3;
            }

            // Each row lists its cell count, first column and first equipment slot.
            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    cellsInRow = 1;
                    startCol = 2;
                    firstSlot = 0;
                } else if (i == 1) {
                    cellsInRow = 2;
                    startCol = 1;
                    firstSlot = 1;
                } else if (i == 2) {
                    cellsInRow = 1;
                    startCol = 3;
                    firstSlot = 3;
                } else if (i == 3) {
                    cellsInRow = 2;
                    startCol = 2;
                    firstSlot = 4;
                }
                // The slot is firstSlot + k - startCol; row 3, column 3 gives 4 + 3 - 2 = 5, the
                // slot cellIndex 5 selects, so slot numbers and cellIndex agree.
                for (int k = startCol; k < startCol + cellsInRow; k++) {

                    if (tabRowFocused == false) {
                        if (k == selectedCol && i == selectedRow) {
                            blinkCounter++;
                            if (blinkCounter % 2 == 0) {
                                drawImageAt(graphics, cellFrame,
                                        originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k,
                                        35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5,
                                        Graphics.TOP | Graphics.LEFT);
                                // Only occupied slots show an icon, taken from itemIcons by
                                // the stored kind.
                                if (slotState[firstSlot + k - startCol][2] == 1) {
                                    drawImageAt(graphics, itemIcons[slotState[firstSlot + k - startCol][0]],
                                            originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k + 2,
                                            35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5 + 2,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        } else {
                            drawImageAt(graphics, cellFrame,
                                    originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k,
                                    35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5,
                                    Graphics.TOP | Graphics.LEFT);
                            if (slotState[firstSlot + k - startCol][2] == 1) {
                                drawImageAt(graphics, itemIcons[slotState[firstSlot + k - startCol][0]],
                                        originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k + 2,
                                        35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5 + 2,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        drawImageAt(graphics, cellFrame,
                                originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k,
                                35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5,
                                Graphics.TOP | Graphics.LEFT);
                        if (slotState[firstSlot + k - startCol][2] == 1) {
                            drawImageAt(graphics, itemIcons[slotState[firstSlot + k - startCol][0]],
                                    originX + hSpacing + (hSpacing + cellFrame.getWidth()) * k + 2,
                                    35 + vSpacing + (vSpacing + cellFrame.getHeight()) * i + 5 + 2,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
        // The details label appears only while a cell has focus, matching the confirm handling
        // above.
        if (tabRowFocused) {
            setToastMessages(null, "返回");
        } else {
            setToastMessages("详情", "返回");
        }
    }

    /** Handles input for and draws the action list of the selected bag item. */
    private void drawItemActions(final Graphics graphics) {
        // cellIndex is still the bag cell chosen in the menu.
        final int[] currentItem = (int[]) bagItems.elementAt(cellIndex);
        String[] actions = null;
        // Kinds 0 to 2 are consumables offered as use, higher kinds as equip; both lists keep the
        // same four positions.
        if (currentItem[0] <= 2) {
            actions = new String[]{
                    "查看属性",
                    "使用物品",
                    "抛弃物品",
                    "返    回"
            };
        } else {
            actions = new String[]{
                    "查看属性",
                    "装备物品",
                    "抛弃物品",
                    "返    回"
            };
        }
        final int actionCount = actions.length;
        // The else-if chain handles one key per frame; left and keysDown cycle menuIndex through
        // the actions with wrap-around, so left from 0 goes to 3.
        if (isAnyPressed(keysUp)) {
            if (menuIndex > 0) {
                menuIndex--;
            } else {
                menuIndex = actionCount - 1;
            }
        } else if (isAnyPressed(keysDown)) {
            if (menuIndex < actionCount - 1) {
                menuIndex++;
            } else {
                menuIndex = 0;
            }
        } else if (isAnyPressed(keysRightSoft)) {
            // Backing out resets menuIndex to 0, the bag tab value the menu reads as its tab.
            flagActionKeys();
            menuIndex = 0;
            gameState = 17;
            return;
        } else if (isAnyPressed(keysConfirm)) {
            // menuIndex here is the highlighted action row.
            switch (menuIndex) {
                case 0:
                    setScreen(20);
                    return;
                case 1:
                    final int[] bagItem;
                    if ((bagItem = (int[]) bagItems.elementAt(cellIndex))[0] == 0) {
                        // Adds playerStats[2] * 10 * (30 + r) / 100 in integer math, multiplying
                        // first; playerStats[2] 50 and r 5 give 50 * 10 * 35 / 100 = 175. Kind 1
                        // does the same for index 3 from index 4.
                        playerStats[1] += playerStats[2] * 10 * (30 + randomInRange(1, 10)) / 100;
                        bagItems.removeElementAt(cellIndex);
                    } else if (bagItem[0] == 1) {
                        playerStats[3] += playerStats[4] * 10 * (30 + randomInRange(1, 10)) / 100;
                        bagItems.removeElementAt(cellIndex);
                    } else if (bagItem[0] == 2) {
                        // Saves levelId and the player position before switching to level 8, and
                        // returns via setScreen(4) without the shared reset below.
                        bagItems.removeElementAt(cellIndex);
                        returnPoint[0] = levelId;
                        returnPoint[1] = playerX;
                        returnPoint[2] = playerY;
                        returnScrollActive = true;
                        levelId = 8;
                        setScreen(4);
                        return;
                    } else {
                        // Map the item kind to its equipment slot.
                        int slotIndex = 0;
                        switch (bagItem[0]) {
                            case 3:
                                slotIndex = 0;
                                break;
                            case 4:
                            case 5:
                            case 7:
                                slotIndex = 1;
                                break;
                            case 6:
                                slotIndex = 3;
                                break;
                            case 8:
                                slotIndex = 2;
                                break;
                            case 9:
                                slotIndex = 4;
                                break;
                            case 10:
                                slotIndex = 5;
                                break;
                            default:
                                break;
                        }
                        // An empty slot takes kind and image, sets its occupied flag and moves the
                        // bag level (index 2) to slot index 3; the item then leaves the bag and
                        // addPieceStats runs for the slot.
                        if (slotState[slotIndex][2] == 0) {
                            slotState[slotIndex][0] = bagItem[0];
                            slotState[slotIndex][1] = bagItem[1];
                            slotState[slotIndex][2] = 1;
                            slotState[slotIndex][3] = bagItem[2];
                            bagItems.removeElementAt(cellIndex);
                            addPieceStats(slotIndex);
                        } else {
                            // Swap the equipped piece with the bag item.
                            removePieceStats(slotIndex);
                            // removePieceStats ran while the slot still held the old piece and
                            // addPieceStats runs after the new one is written. The old piece's
                            // fields go back into the same bag array, keeping its bag position.
                            final int tmpKind = slotState[slotIndex][0];
                            final int tmpPrefix = slotState[slotIndex][1];
                            final int tmpSuffix = slotState[slotIndex][3];
                            slotState[slotIndex][0] = bagItem[0];
                            slotState[slotIndex][1] = bagItem[1];
                            slotState[slotIndex][3] = bagItem[2];
                            bagItem[0] = tmpKind;
                            bagItem[1] = tmpPrefix;
                            bagItem[2] = tmpSuffix;
                            bagItems.setElementAt(bagItem, cellIndex);
                            addPieceStats(slotIndex);
                        }
                    }
                    // Every use or equip path except kind 2 ends here, back to gameState 17 with
                    // menuIndex 0.
                    menuIndex = 0;
                    gameState = 17;
                    return;
                case 2:
                    // Discarding changes no stats; later items shift down one index.
                    bagItems.removeElementAt(cellIndex);
                    menuIndex = 0;
                    gameState = 17;
                    return;
                case 3:
                    menuIndex = 0;
                    gameState = 17;
                    return;
                default:
                    break;
            }
        }

        // The panel is two frameImage copies at x 54 and 94, joined by a 20 by 122 slice from
        // source x 4 drawn at x 78.
        if (backdropImage != null) {
            drawImageAt(graphics, backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        drawImageAt(graphics, frameImage, 54, 43, Graphics.TOP | Graphics.LEFT);
        drawImageAt(graphics, frameImage, 94, 43, Graphics.TOP | Graphics.LEFT);
        drawImageClipped(frameImage, 4, 0, 20, 122, graphics, 78, 43);

        // Centres four characters in a 68-pixel band from x 54; charWidth 12 gives 54 + (68 - 48)
        // / 2 = 64.
        final int actionX = 54 + (68 - charWidth * 4) / 2;
        // Five gaps around four lines in the 122-pixel panel; charHeight 14 gives (122 - 56) / 5 =
        // 13, so rows start at 59, 86, 113 and 140.
        final int verticalGap = (122 - actionCount * charHeight) / (actionCount + 1);
        final int actionY = 43 + verticalGap + 3;
        for (int i = 0; i < actions.length; i++) {
            graphics.drawString(actions[i], actionX,
                    actionY + i * (verticalGap + charHeight), Graphics.TOP | Graphics.LEFT);
        }

        // The highlighted action is redrawn over its plain copy in colour 10027008, which stays
        // set on graphics afterwards.
        graphics.setColor(10027008);
        graphics.drawString(actions[menuIndex], actionX,
                actionY + menuIndex * (verticalGap + charHeight), Graphics.TOP | Graphics.LEFT);
        setToastMessages("确定", "返回");
    }

    /** Draws the description text of the selected entry. */
    private void drawDescription(final Graphics graphics) {
        // For an even backdrop width, 176 - 2 * originX equals that width, so text wraps at width
        // minus 20 and starts 10 pixels in; width 150 gives originX 13 and wrap width 130.
        final int originX = 88 - menuPanel.getWidth() / 2;
        // menuIndex - 1 picks the row: tab 1 reads row 0, tab 2 row 1, tab 3 row 2.
        final String[] wrappedLines = MainMIDlet.wrapText(
                taskTalentDescriptions[menuIndex - 1][cellIndex], textFont, 176 - (originX << 1) - 20);
        drawImageAt(graphics, backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawImageAt(graphics, menuPanel, originX, 10, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        // Each y depends only on its index, so drawing last to first changes nothing; the step is
        // textLineHeight.
        for (int i = wrappedLines.length - 1; i >= 0; i--) {
            graphics.drawString(wrappedLines[i], originX + 10, 20 + i * textLineHeight,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Input is read after painting, so the frame that handles cancel still shows the text;
        // menuIndex and cellIndex are left unchanged.
        if (isAnyPressed(keysRightSoft)) {
            gameState = 17;
            setToastMessages("确定", "返回");
            flagActionKeys();
        } else {
            setToastMessages(null, "返回");
        }
    }

   /**
    * Builds five value strings in the same order as the labels, then draws them in a panel centred
    * on the screen. Values are filled only when `menuIndex` is 0 or 3.
    */
   private void drawItemDetail(Graphics graphics) {
      String[] values = null;
      if(menuIndex == 0) {
         int[] item = (int[])bagItems.elementAt(cellIndex);
         // Item types 0 to 2 carry no stats, so their three stat columns show "0" and only the
         // extra line differs.
         if(item[0] <= 2) {
            values = new String[]{itemTypeNames[item[0]], "0", "0", "0", ""};
            if(item[0] == 0) {
               // Worked example: with playerStats[2] = 50 and a draw of 5, the amount is
               // 50*10*35/100 = 175. A new draw is made on every repaint, so the number can change
               // from frame to frame.
               values[4] = "\u8865\u5145\u751f\u547d\u503c" + String.valueOf(playerStats[2] * 10 * (30 + randomInRange(1, 10)) / 100);
            } else if(item[0] == 1) {
               values[4] = "\u8865\u5145\u9b54\u6cd5\u503c" + String.valueOf(playerStats[4] * 10 * (30 + randomInRange(1, 10)) / 100);
            } else {
               values[4] = "\u4f20\u9001\u5230\u97f3\u4e50\u4e4b\u90fd";
            }
         } else {
            // Each stat column adds the element row and the grade row in the same column, so
            // element and grade bonuses stack.
            values = new String[]{itemPrefixes[item[1]] + itemSuffixes[item[2]] + itemTypeNames[item[0]], String.valueOf(prefixStats[item[1]][0] + suffixStats[item[2]][0]), String.valueOf(prefixStats[item[1]][1] + suffixStats[item[2]][1]), String.valueOf(prefixStats[item[1]][2] + suffixStats[item[2]][2]), "\u65e0"};
         }
      } else if(menuIndex == 3) {
         values = new String[]{itemPrefixes[slotState[cellIndex][1]] + itemSuffixes[slotState[cellIndex][3]] + itemTypeNames[slotState[cellIndex][0]], String.valueOf(prefixStats[slotState[cellIndex][1]][0] + suffixStats[slotState[cellIndex][3]][0]), String.valueOf(prefixStats[slotState[cellIndex][1]][1] + suffixStats[slotState[cellIndex][3]][1]), String.valueOf(prefixStats[slotState[cellIndex][1]][2] + suffixStats[slotState[cellIndex][3]][2]), "\u65e0"};
      }

      String[] labels = new String[]{"\u540d  \u79f0\uff1a", "\u8010  \u529b\uff1a", "\u667a  \u529b\uff1a", "\u653b  \u51fb\uff1a", "\u9644\u52a0\u5c5e\u6027\uff1a"};
      int panelX = 88 - menuPanel.getWidth() / 2;
      int panelY = 104 - menuPanel.getHeight() / 2;
      // Spaces the five rows evenly down the panel. For example, a panel height of 100 and a
      // charHeight of 12 give (100-60)/6 = 6, so rows start at panelY+6 and sit 18 apart.
      int gap = (menuPanel.getHeight() - labels.length * charHeight) / (labels.length + 1);
      int labelX = panelX + 8;
      int textY = panelY + gap;
      // All values start at one column just past the final label, so they line up.
      int valueX = labelX + labelFont.stringWidth("\u9644\u52a0\u5c5e\u6027\uff1a") + 2;
      if(backdropImage != null) {
         drawImageAt(graphics, backdropImage, 0, 0, 20);
      }

      drawImageAt(graphics, menuPanel, panelX, panelY, 20);

      for(int row = 0; row < labels.length; ++row) {
         drawOutlinedText(graphics, labelX, textY + (charHeight + gap) * row, labels[row], 16777215, 0, 20);
         drawOutlinedText(graphics, valueX, textY + (charHeight + gap) * row, values[row], 16777215, 0, 20);
      }

      // Back returns to the list the item came from; the soft key is drawn only on frames when
      // back was not pressed.
      if(isAnyPressed(keysRightSoft)) {
         flagActionKeys();
         if(menuIndex == 0) {
            gameState = 18;
         } else if(menuIndex == 3) {
            gameState = 17;
         }

      } else {
         setToastMessages(null, "\u8fd4\u56de");
      }
   }

   /**
    * Runs one frame of the intro as a chain of phases, each starting only when the previous one
    * has finished. First the backdrop scrolls, then the hill rises, then there is a pause, a fade
    * to black, falling title letters, a fade out, and finally the title screen. The counters are
    * never reset here, so one full pass happens per instance.
    */
   private void drawOpeningScene(final Graphics graphics) {
      // The backdrop moves down 2 px a frame until its top reaches y 0. For example, a 300 px
      // backdrop starts at y -92 and finishes after 46 frames.
      if(introScrollStep * 2 < -(208 - introBackdrop.getHeight())) {
         ++introScrollStep;
      } else {
         // The hill rises 4 px a frame until it is fully shown; the later phases wait for hillOffset
         // to pass 22.
         if(hillOffset * 2 * 2 < introHill.getHeight()) {
            ++hillOffset;
         }

         if(hillOffset > 22) {
            ++delayTicks;
            if(delayTicks > 10) {
               // Twelve steps give an alpha of 20*12 = 240; introTick only advances after that.
               if(fadeStep * 20 < 236) {
                  ++fadeStep;
               } else {
                  ++introTick;
                  if(introTick > 5) {
                     for(int letter = 0; letter < this.flyerPaths.length; ++letter) {
                        // A letter starts falling once introTick reaches its start time. Its
                        // speed grows by 3 each frame, so it accelerates, and it stops once its
                        // offset passes the target by 30.
                        if(introTick >= this.flyerPaths[letter][4] && this.flyerPaths[letter][0] < this.flyerPaths[letter][2] + 30) {
                           this.flyerPaths[letter][0] += this.flyerPaths[letter][3];
                           this.flyerPaths[letter][3] += 3;
                        }
                     }
                  }

                  if(introTick > 70 && endStep * 20 < 236) {
                     ++endStep;
                  }
               }
            }
         }
      }

      if(introTick < 80) {
         drawImageAt(graphics, introBackdrop, 0, 208 - introBackdrop.getHeight() + introScrollStep * 2, 20);
         drawImageAt(graphics, cloudImage, 176 - cloudImage.getWidth(), (208 - introBackdrop.getHeight()) * 2 + introScrollStep * 2 * 2, 20);
         drawImageAt(graphics, introHill, 0, 208 - hillOffset * 2 * 2, 20);
         // pointData keeps four values per frame: slots 0 and 1 combine into the frame rectangle
         // index, and slots 2 and 3 are the per-frame movement added to anchor.
         int frame = Sprite.toShort(bgSprite.pointData[0][this.introHero[2] * 4], bgSprite.pointData[0][this.introHero[2] * 4 + 1]);
         int dx = getFrameX(this.introHero[2], 0, bgSprite);
         int dy = getFrameY(this.introHero[2], 0, bgSprite);
         int frameWidth = bgSprite.bounds[frame][0];
         int frameHeight = bgSprite.bounds[frame][1];
         this.introHero[0] += dx;
         this.introHero[1] += dy;
         int screenX = offsetX(this.introHero[0]);
         int screenY = offsetY(this.introHero[1]);
         // The hero is lifted by the same hillOffset*4 as the hill, so it rises with it.
         bgSprite.paint(screenX + (frameWidth >> 1), screenY + frameHeight - hillOffset * 2 * 2, true, false, 0, this.introHero[2], graphics);
         // Advances the animation frame and wraps to 0 after the last four-value entry.
         if(this.introHero[2] == (bgSprite.pointData[0].length >> 2) - 1) {
            this.introHero[2] = 0;
         } else {
            ++this.introHero[2];
         }

         if(delayTicks > 10 && introTick <= 5) {
            fillTranslucent(graphics, 0, 0, 176, 208, withAlpha(0, 20 * fadeStep));
         }

         if(introTick > 5) {
            // Letters are drawn 40 px above their offset, so a letter that stops at target+30 ends
            // 10 px below its target.
            drawImageAt(graphics, letterBackdrop, 0, 0, 20);

            for(int letter = 0; letter < titleLetters.length; ++letter) {
               drawImageAt(graphics, titleLetters[letter], this.flyerPaths[letter][1], -40 + this.flyerPaths[letter][0], 20);
            }
         }

         if(introTick > 70 && introTick < 105) {
            fillTranslucent(graphics, 0, 0, 176, 208, withAlpha(0, 20 * endStep));
         }
      }

      // Past 80 the title screen replaces the intro. The flashing image is drawn only when
      // introTick is a multiple of 20, while blinkFrame alternates between 1 and 2 on every
      // frame.
      if(introTick > 80) {
         drawImageAt(graphics, backdropImage, 0, 0, 20);
         drawImageAt(graphics, heroImages[0], 176 - heroImages[0].getWidth(), 0, 20);
         if(introTick % 20 == 0) {
            drawImageAt(graphics, heroImages[this.blinkFrame], 103, 23, 20);
         }

         drawImageAt(graphics, titleImage, 0, 208 - titleImage.getHeight() - 10, 20);
         if(this.blinkFrame < 2) {
            ++this.blinkFrame;
         } else {
            this.blinkFrame = 1;
         }

         drawTriangle(graphics, 3, 201, 1, 2629363);
         if(!exitRequested && isAnyPressed(keysLeftSoft)) {
            flagActionKeys();
            exitRequested = true;
            Transition.start(true, 3);
         }
      }

      // The stage is loaded only after the fade-out transition has finished; then the fade back in
      // starts and state 1 is entered.
      if(exitRequested && !Transition.isActive()) {
         exitRequested = false;
         releaseImages(16);
         Transition.start(false, 3);
         setScreen(1);
      } else {
         this.playMidi(0);
      }

   }

   // Covers the area with blocks of one ARGB colour; drawRGB blends them over what is drawn
   private static void fillTranslucent(Graphics graphics, int x, int y, int width, int height, int color) {
      // The clip is reset first so a smaller clip left by earlier drawing does not cut the fill.
      graphics.setClip(0, 0, 176, 208);
      // Breaks the area into a 4 by 4 grid of blocks so one small buffer can be reused. For 176 by
      // 208 that is 44 by 52 = 2288 ints instead of 36608.
      int blockHeight = height >> 2;
      int blockWidth = width >> 2;
      int[] pixels = new int[blockHeight * blockWidth];

      int col;
      for(col = 0; col < pixels.length; ++col) {
         pixels[col] = color;
      }

      for(col = x; col < x + width; col += blockWidth) {
         for(int row = y; row < y + height; row += blockHeight) {
            graphics.drawRGB(pixels, 0, blockWidth, col, row, blockWidth, blockHeight, true);
         }
      }

   }

   /**
    * Keeps the low 24 bits of rgb and the low 8 bits of alpha. For example, black with alpha 240
    * gives 0xF0000000.
    */
   private static int withAlpha(int rgb, int alpha) {
      rgb &= 16777215;
      alpha &= 255;
      return alpha << 24 | rgb;
   }

   /**
    * Draws a five-frame animation with a sixth image laid over it. The row of offsets that matches
    * the frame places that overlay, using the TOP|HCENTER anchor (17).
    */
   private static void drawConnectingScreen(Graphics graphics) {
      int[][] offsets = new int[][]{{153, 6}, {131, 7}, {90, 8}, {58, 4}, {23, 0}};
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 176, 208);
      graphics.setColor(0);
      graphics.drawString("\u8054\u7f51\u4e2d\uff0c\u8bf7\u7a0d\u7b49!", 88, 52, 17);
      // Subtraction binds tighter than the shift, so this is (176 - width) / 2, which centres the
      // image.
      int x = 176 - frameImages[0].getWidth() >> 1;
      int y = 156 - frameImages[0].getHeight();
      int frame = frameCounter % 5;
      drawImageAt(graphics, frameImages[frame], x, y, 20);
      drawImageAt(graphics, frameImages[5], x + offsets[frame][0], y + offsets[frame][1], 17);
      ++frameCounter;

      // Each call blocks the calling thread for 100 ms, which sets the speed of the animation.
      try {
         Thread.sleep(100L);
      } catch (Exception ignored) {
      }
   }

   /**
    * The same animation as the connecting screen, plus a progress bar; here the thread only yields
    * instead of sleeping.
    */
   private void drawLoadingBar(Graphics graphics) {
      int[][] offsets = new int[][]{{153, 6}, {131, 7}, {90, 8}, {58, 4}, {23, 0}};
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 176, 208);
      graphics.setColor(0);
      graphics.drawString("\u8bf7\u7a0d\u7b49...", 88, 52, 17);
      int x = 176 - frameImages[0].getWidth() >> 1;
      int y = 156 - frameImages[0].getHeight();
      int frame = frameCounter % 5;
      drawImageAt(graphics, frameImages[frame], x, y, 20);
      drawImageAt(graphics, frameImages[5], x + offsets[frame][0], y + offsets[frame][1], 17);
      graphics.setColor(7432801);
      graphics.fillRect(44, 173, 90, 4);
      graphics.setColor(6306053);
      graphics.fillRect(45, 174, 88, 2);
      graphics.setColor(16711680);
      // The red fill is loadProgress*88/33 px wide. For example, 11 gives 29 px, and 33 fills all
      // 88 px of the inner bar.
      graphics.fillRect(45, 174, loadProgress * 88 / 33, 2);

      ++frameCounter;
      Thread.yield();
   }

   // Builds a PNG image from a base file and a palette file whose bytes are copied in at offset 41
   public final Image loadWithPalette(String basePath, String palettePath) {
      Image image = null;

      try {
         InputStream paletteStream = this.getClass().getResourceAsStream(palettePath);
         InputStream baseStream = this.getClass().getResourceAsStream(basePath);
         DataInputStream input = new DataInputStream(paletteStream);
         // The data file starts with two ints: the size of the full image buffer, then the length
         // of the patch bytes that follow.
         byte[] imageBytes = new byte[input.readInt()];
         byte[] palette = new byte[input.readInt()];
         // The base file fills the buffer from its start; the patch then overwrites the bytes from
         // offset 41 on, and only the result is decoded.
         baseStream.read(imageBytes);
         input.read(palette, 0, palette.length);
         System.arraycopy(palette, 0, imageBytes, 41, palette.length);
         paletteStream.close();
         image = Image.createImage(imageBytes, 0, imageBytes.length);
         baseStream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return image;
   }

   // First line holds "rows,columns,"; every following line holds comma-terminated values
   private int[][] readCoordinateTable(String path) {
      InputStream stream = null;
      StringBuffer buffer = new StringBuffer();
      int rows = 0;
      int columns = 0;
      int[][] table = null;

      try {
         int read;
         // Reads the header up to the first newline (10), splitting on commas (44). The first
         // number is the row count, and every later one overwrites the column count.
         for(stream = this.getClass().getResourceAsStream(path); (read = stream.read()) != -1 && read != 10; read = 0) {
            if(read != 44) {
               buffer.append((char)read);
            } else {
               if(rows == 0) {
                  rows = Integer.parseInt(buffer.toString());
               } else {
                  columns = Integer.parseInt(buffer.toString());
               }
               buffer.delete(0, buffer.length());
            }
         }

         table = new int[rows][columns];
         // As a side effect, `arrowCoords` is replaced by a new zero-filled array of the same
         // shape; the returned table is a separate array.
         arrowCoords = null;
         arrowCoords = new int[rows][columns];
         int row = 0;
         int column = 0;

         // Every value must end with a comma, and a newline moves to the next row. Any other byte,
         // such as a carriage return, becomes part of the number and makes parsing fail. For
         // example, "2,3," followed by the lines "1,2,3," and "4,5,6," gives {{1,2,3},{4,5,6}}.
         for(read = stream.read(); read != -1; read = stream.read()) {
            if(read == 10) {
               ++row;
               column = 0;
            } else if(read != 44) {
               buffer.append((char)read);
            } else {
               table[row][column] = Integer.parseInt(buffer.toString());
               buffer.delete(0, buffer.length());
               ++column;
            }
         }
      } catch (Exception e) {
         System.out.println("readCoordinate() error!!" + e);
      } finally {
         try {
            stream.close();
         } catch (Exception ignored) {
         }

      }

      return table;
   }

   /**
    * Takes the box size from a `arrowCoords` row chosen by playerStats[9] (0 gives row 0, 1 gives
    * row 1, 2 gives row 3). Any other value keeps the previous size.
    */
   private static void spawnShot() {
      if(playerStats[9] == 0) {
         // Facings 0 and 1 swap columns 2 and 3, so the box is turned for those facings compared
         // with facings 2 and 3.
         if(facing <= 1) {
            shotState[6] = arrowCoords[0][3];
            shotState[7] = arrowCoords[0][2];
         } else {
            shotState[6] = arrowCoords[0][2];
            shotState[7] = arrowCoords[0][3];
         }
      } else if(playerStats[9] == 1) {
         if(facing <= 1) {
            shotState[6] = arrowCoords[1][3];
            shotState[7] = arrowCoords[1][2];
         } else {
            shotState[6] = arrowCoords[1][2];
            shotState[7] = arrowCoords[1][3];
         }
      } else if(playerStats[9] == 2) {
         if(facing <= 1) {
            shotState[6] = arrowCoords[3][3];
            shotState[7] = arrowCoords[3][2];
         } else {
            shotState[6] = arrowCoords[3][2];
            shotState[7] = arrowCoords[3][3];
         }
      }

      // Positions are first worked out in screen terms relative to the player and only then have
      // the camera added, so the box is stored in world coordinates.
      switch(facing) {
         case 0:
            shotState[1] = centerX() - (shotState[6] >> 1);
            shotState[2] = playerY - cameraY - shotState[7];
            break;
         case 1:
            shotState[1] = centerX() - (shotState[6] >> 1);
            shotState[2] = playerY - cameraY + playerBoxHeight + 40;
            break;
         case 2:
            shotState[1] = playerX - cameraX - shotState[6];
            shotState[2] = centerY() - shotState[7];
            break;
         case 3:
            shotState[1] = playerX - cameraX + playerBoxWidth + 40;
            shotState[2] = centerY() - shotState[7];
            break;
         default:
            break;
      }

      shotState[0] = 1;
      shotState[1] += cameraX;
      shotState[2] += cameraY;
      shotState[3] = 19;
      shotState[4] = 20;
      shotState[5] = facing;
   }

   private void loadSpriteFile(Sprite sprite, String path) {
      sprite.load(this.getClass().getResourceAsStream(path));
   }

   private static void readRawGrid(Sprite sprite, String path) {
      DataInputStream input = new DataInputStream(path.getClass().getResourceAsStream(path));

      // Fills every cell in row-major order with one signed byte. A failed read is printed, that
      // cell keeps its old value, and the loop goes on.
      for(int row = 0; row < sprite.pointData.length; ++row) {
         for(int column = 0; column < sprite.pointData[row].length; ++column) {
            try {
               sprite.pointData[row][column] = input.readByte();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

   }

   // Reads only the x/y offsets (slots 2 and 3) of every four-value frame entry
   private static void readStrideGrid(Sprite sprite, String path) {
      DataInputStream input = new DataInputStream(path.getClass().getResourceAsStream(path));

      for(int row = 0; row < sprite.pointData.length; ++row) {
         // The number of frames per row comes from `specialStageSprite`, so the target sprite's rows must
         // be at least as long as `specialStageSprite`'s.
         for(int frame = 0; frame <= (specialStageSprite.pointData[row].length >> 2) - 1; ++frame) {
            try {
               sprite.pointData[row][frame * 4 + 2] = input.readByte();
               sprite.pointData[row][frame * 4 + 3] = input.readByte();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * The frame resets only when the mode actually changes, so calling this every frame with the
    * same mode keeps the animation going.
    */
   private static void setMode(int mode) {
      if(animRow != mode) {
         animFrame = 0;
         animRow = mode;
      }
   }

   /**
    * Changing an enemy's animation restarts its frame and also clears its slots 12 and 13.
    */
   private static void setEnemyAnim(int enemy, int anim) {
      if(enemyAnim[enemy] != anim) {
         enemyAnimFrame[enemy] = 0;
         activeEnemies[enemy][12] = 0;
         activeEnemies[enemy][13] = 0;
         enemyAnim[enemy] = anim;
      }
   }

   /**
    * With four values per frame, frame 3 reads slot 14 here and slot 15 in `getFrameY`.
    */
   private static int getFrameX(final int index, int row, final Sprite sprite) {
      return sprite.pointData[row][index * 4 + 2];
   }

   private static int getFrameY(final int index, int row, final Sprite sprite) {
      return sprite.pointData[row][index * 4 + 3];
   }

   private static void setActiveSprites(Sprite sprite) {
      if(activeSprites != sprite) {
         activeSprites = sprite;
         animFrame = 0;
      }

   }

   /**
    * Each frame, this may spawn effects on visible trigger tiles and then ages and draws the
    * existing ones. Map type 0 uses tiles 1, 2 and 68, type 1 only 38, and any other type draws
    * nothing.
    */
   private static void drawEffects(Graphics graphics) {
      if(gameState != 4) {
         return;
      }

      int flowerTile = -1;
      int grassTile = -1;
      int waterTile;
      if(tileGroup() == 0) {
         flowerTile = 1;
         grassTile = 2;
         waterTile = 68;
      } else if(tileGroup() == 1) {
         waterTile = 38;
      } else {
         return;
      }

      // 176/16 = 11 columns and 208/16 = 13 rows fit exactly, and one more is needed when the
      // camera is not on a tile edge. For example, cameraX 40 starts at column 2 and covers
      // columns 2 to 13.
      int columns = cameraX % 16 == 0 ? 11 : 12;
      int rows = cameraY % 16 == 0 ? 13 : 14;
      int firstColumn = cameraX / 16;
      int firstRow = cameraY / 16;
      graphics.setClip(0, 0, 176, 208);

      int row;
      int column;
      int tile;
      int[] effect;
      for(row = 0; row < rows; ++row) {
         for(column = 0; column < columns; ++column) {
            if(firstColumn + column < mapCols && firstRow + row < mapRows) {
               tile = tileMap[firstRow + row][firstColumn + column];
               if(tile % 1000 == grassTile) {
                  // Each matching visible tile gets a small random chance per frame, and each list
                  // is capped at three entries; every new effect lives 60 frames.
                  if(grassEffects.size() < 3 && randomInRange(0, 100) < 2) {
                     effect = new int[]{(firstColumn + column) * 16, (firstRow + row) * 16, 0, 60};
                     grassEffects.addElement(effect);
                  }
               } else if(tile % 1000 == flowerTile) {
                  if(flowerEffects.size() < 3 && randomInRange(0, 100) < 2) {
                     effect = new int[]{(firstColumn + column) * 16, (firstRow + row) * 16, 1, 60};
                     flowerEffects.addElement(effect);
                  }
               } else if(tile % 1000 == waterTile) {
                  if(waterEffects.size() < 3 && randomInRange(0, 100) < 3) {
                     int kind = randomInRange(2, 4);
                     effect = new int[]{(firstColumn + column) * 16, (firstRow + row) * 16, kind, 60};
                     waterEffects.addElement(effect);
                  }
               }
            }
         }
      }

      // The loops run backwards so that removing an entry does not skip the next one. Effects that
      // have gone off screen are dropped at once.
      for(row = waterEffects.size() - 1; row >= 0; --row) {
         effect = (int[])waterEffects.elementAt(row);
         if(!isOnScreen(effect[0], effect[1], 16, 16)) {
            waterEffects.removeElement(effect);
         } else {
            int screenX = offsetX(effect[0]);
            int screenY = offsetY(effect[1]);
            graphics.drawImage(effectImages[effect[2]], screenX, screenY, 20);
            --effect[3];
            if(effect[3] > 0) {
               // A bomb picks a new random image every 15 frames of its life.
               if(effect[3] % 15 == 0) {
                  effect[2] = randomInRange(2, 4);
               }

               waterEffects.setElementAt(effect, row);
            } else {
               waterEffects.removeElement(effect);
            }
         }
      }

      // Buffs and drops blink between 40 and 20 frames left
      for(row = flowerEffects.size() - 1; row >= 0; --row) {
         effect = (int[])flowerEffects.elementAt(row);
         if(!isOnScreen(effect[0], effect[1], 16, 16)) {
            flowerEffects.removeElement(effect);
         } else {
            --effect[3];
            if(effect[3] <= 0) {
               flowerEffects.removeElement(effect);
            } else {
               // The life is reduced before this test, so an entry is drawn at 59 to 41, hidden at
               // 40 to 21, drawn at 20 to 1, and removed at 0.
               if(effect[3] <= 20 || effect[3] > 40) {
                  int screenX = offsetX(effect[0]);
                  int screenY = offsetY(effect[1]);
                  graphics.drawImage(effectImages[effect[2]], screenX, screenY, 20);
               }

               flowerEffects.setElementAt(effect, row);
            }
         }
      }

      for(row = grassEffects.size() - 1; row >= 0; --row) {
         effect = (int[])grassEffects.elementAt(row);
         if(!isOnScreen(effect[0], effect[1], 16, 16)) {
            grassEffects.removeElement(effect);
         } else {
            --effect[3];
            if(effect[3] <= 0) {
               grassEffects.removeElement(effect);
            } else {
               // Drops follow the same life and blink timing as buffs.
               if(effect[3] <= 20 || effect[3] > 40) {
                  int screenX = offsetX(effect[0]);
                  int screenY = offsetY(effect[1]);
                  graphics.drawImage(effectImages[effect[2]], screenX, screenY, 20);
               }

               grassEffects.setElementAt(effect, row);
            }
         }
      }

   }

  private static void drawBirds(Graphics g) {
    // Birds are neither advanced nor drawn unless tileGroup() is 0, so their countdowns pause too.
    if (tileGroup() != 0)
      return;
    for (int i = birdData.length - 1; i >= 0; i--) {
      birdData[i][4] -= 1;
      // An idle bird respawns once its countdown runs out, placed just left of the camera at a
      // random height within the screen.
      if ((birdData[i][4] <= 0) && (birdData[i][2] == 0)) {
        birdData[i][2] = 1;
        birdData[i][3] = 0;
        birdData[i][0] = (cameraX - birdSprite.bounds[0][0] + 1);
        birdData[i][1] = (cameraY + randomInRange(0, 198));
        birdData[i][5] = randomInRange(0, 10);
        birdData[i][6] = randomInRange(-5, 5);
      }
      if (birdData[i][2] == 1) {
        // The bird is retired after its screen x passes 176, and it waits 50 to 500 calls
        // (randomInRange(50, 500)) before flying again.
        if (offsetX(birdData[i][0]) > 176) {
          birdData[i][2] = 0;
          birdData[i][4] = randomInRange(50, 500);
        } else {
          // The frame's part index is built from the first two of the four pointData entries per
          // frame, and the size of that part centres the bird horizontally and anchors it at its
          // bottom.
          int frame = Sprite.toShort(
              birdSprite.pointData[0][(birdData[i][3] * 4)],
              birdSprite.pointData[0][(birdData[i][3] * 4 + 1)]);
          int frameWidth = birdSprite.bounds[frame][0];
          int frameHeight = birdSprite.bounds[frame][1];
          int dX = getFrameX(birdData[i][3], 0, birdSprite) + birdData[i][5];
          int dY = getFrameY(birdData[i][3], 0, birdSprite) + birdData[i][6];
          birdData[i][0] += dX;
          birdData[i][1] += dY;
          dX = offsetX(birdData[i][0]);
          dY = offsetY(birdData[i][1]);
          birdSprite.paint(
              dX + (frameWidth >> 1),
              dY + frameHeight,
              true,
              false,
              0,
              birdData[i][3], g);
          // pointData[0] holds four entries per frame, so length>>2 is the frame count; the last
          // frame wraps to 0.
          if (birdData[i][3] == (birdSprite.pointData[0].length >> 2) - 1) {
            birdData[i][3] = 0;
          } else {
            birdData[i][3] += 1;
          }
        }
      }
    }
  }

  private static void drawSmoke(Graphics g) {
    if ((smokeData != null) && (smokeData.length != 0)) {
      for (int i = smokeData.length - 1; i >= 0; i--) {
        // Shots outside the view are neither moved nor animated, so they stay frozen until the
        // camera reaches them again.
        if (!isOnScreen(
            smokeData[i][0] - 4,
            smokeData[i][1] - 41, 9, 41)) {
        } else {
          int dX = getFrameX(smokeData[i][2], 0, smokeSprite);
          int dY = getFrameY(smokeData[i][2], 0, smokeSprite);
          smokeData[i][0] += dX;
          smokeData[i][1] += dY;
          dX = offsetX(smokeData[i][0]);
          dY = offsetY(smokeData[i][1]);
          smokeSprite.paint(dX, dY, true, false, 0, smokeData[i][2], g);
          // Each shot is drawn twice, 6 pixels apart.
          smokeSprite.paint(dX - 6, dY, true, false, 0, smokeData[i][2], g);
          if (smokeData[i][2] == (smokeSprite.pointData[0].length >> 2) - 1)
            smokeData[i][2] = 0;
          else
            smokeData[i][2] += 1;
        }
      }
    } else {
      return;
    }
  }

  private static void drawChicks(Graphics g) {
    if ((chickData != null) && (chickData.length != 0)) {
      for (int i = chickData.length - 1; i >= 0; i--) {
        // Chicks fall only vertically, and only while on screen, inside an 8 by 9 box above their
        // anchor point.
        if (!isOnScreen(chickData[i][0] - 4, chickData[i][1] - 9, 8, 9)) {
        } else {
          int dX = 0;
          int dY = getFrameY(chickData[i][2], 0, chickSprite);
          chickData[i][1] += dY;
          dX = offsetX(chickData[i][0]);
          dY = offsetY(chickData[i][1]);
          chickSprite.paint(dX, dY, true, false, 0, chickData[i][2], g);
          if (chickData[i][2] == (chickSprite.pointData[0].length >> 2) - 1)
            chickData[i][2] = 0;
          else
            chickData[i][2] += 1;
        }
      }
    } else {
      return;
    }
  }

  private static void recalcStats() {
    // Stats grow linearly with level: level 1 gives 10, 10, 20 and 0, and level 5 gives 18, 22, 40
    // and 40. Any equipment bonus added earlier is overwritten here.
    playerStats[2] = (10 + 2 * (playerStats[0] - 1));
    playerStats[4] = (10 + 3 * (playerStats[0] - 1));
    playerStats[6] = (20 + 5 * (playerStats[0] - 1));
    playerStats[7] = (10 * (playerStats[0] - 1));
  }

  private void scaleEnemyStats() {
    if ((activeEnemies == null) || (activeEnemies.length == 0))
      return;
    // In the special levels the stats are left unchanged.
    if (isSpecialState())
      return;
    for (int i = activeEnemies.length - 1; i >= 0; i--)
      if (activeEnemies[i][4] > 0) {
        activeEnemies[i][4] = (50 + 10 * (playerStats[0] - 1));
        activeEnemies[i][6] = (5 + (playerStats[0] - 1));
      }
  }

  private void initEnemyStats() {
    if ((activeEnemies == null) || (activeEnemies.length == 0)) {
      return;
    }
    if (isSpecialState()) {
      for (int i = activeEnemies.length - 1; i >= 0; i--) {
        // In special levels every enemy gets its stats from a random pseudo-level of 10 to 20 taken
        // four times over; drawing 10 gives (50 + 90) * 4 = 560 in slot 4, and slot 6 uses a
        // separate draw.
        activeEnemies[i][4] = ((50 + 10 * (randomInRange(10, 20) - 1)) * 4);
        activeEnemies[i][6] = ((5 + (randomInRange(10, 20) - 1)) * 4);
      }
      return;
    }

    for (int i = activeEnemies.length - 1; i >= 0; i--) {
      if (activeEnemies[i][4] > 0) {
        activeEnemies[i][4] = (50 + 10 * (playerStats[0] - 1));
        activeEnemies[i][6] = (5 + (playerStats[0] - 1));
      }
    }
  }

  private static boolean isSpecialState() {
    int[] special = {16, 17, 18, 20, 21, 22, 26};
    for (int i = special.length - 1; i >= 0; i--) {
      if (levelId == special[i])
        return true;
    }
    return false;
  }

  // Draws the remaining time as "0M : SS"; switches to screen 11 once time runs out.
  private void drawCountdown(int level, int minutes) {
    if ((levelId == level) && (countdownStart == -1L))
      countdownStart = System.currentTimeMillis();
    if ((levelId == level) && (countdownStart != -1L)) {
      screenGraphics.setFont(textFont);
      currentTime = System.currentTimeMillis();
      // Shows minutes minus the elapsed minutes, the one under way included, and 60 minus the
      // leftover seconds; with minutes 2 and 75 s elapsed that is 0 and 45, drawn as "00 : 45".
      long seconds = (currentTime - countdownStart) / 1000L;
      long secondsToDisplay = seconds % 60L;
      long minutesToDisplay = seconds / 60L + 1L;
      // Once the limit has run out, the timer is cleared and screen 11 is chosen; the string is
      // still drawn on this call.
      if (minutes - minutesToDisplay < 0L) {
        countdownStart = -1L;
        setScreen(11);
      }
      if ((minutes - minutesToDisplay == 0L) && (60L - secondsToDisplay <= 30L)) {
        // In the last 30 seconds the text turns red on seconds that are a multiple of minutes,
        // which makes it flash.
        if (secondsToDisplay % minutes == 0L) {
          screenGraphics.setColor(16711680);
        } else {
          screenGraphics.setColor(16184072);
        }
        if (60L - secondsToDisplay < 10L)
          screenGraphics.drawString("0" + (minutes - minutesToDisplay) + " : 0" +
              (60L - secondsToDisplay),
              88, 2, 17);
        else
          screenGraphics.drawString("0" + (minutes - minutesToDisplay) + " : " +
              (60L - secondsToDisplay),
              88, 2, 17);
      } else {
        screenGraphics.setColor(16184072);
        if (60L - secondsToDisplay < 10L)
          screenGraphics.drawString("0" + (minutes - minutesToDisplay) + " : 0" +
              (60L - secondsToDisplay),
              88, 2, 17);
        else
          screenGraphics.drawString("0" + (minutes - minutesToDisplay) + " : " +
              (60L - secondsToDisplay),
              88, 2, 17);
      }
    }
  }

  private void resetGame() {
    playerStats[0] = 1;
    // recalcStats must run first, because slots 1 and 3 are set to ten times the fresh slots 2 and
    // 4 (100 each at level 1).
    recalcStats();
    playerStats[1] = (playerStats[2] * 10);
    playerStats[3] = (playerStats[4] * 10);
    playerStats[10] = 0;
    playerStats[5] = (50 * playerStats[0] + playerStats[10]);
    // Clearing the equipped flags keeps addPieceStats and removePieceStats from applying bonuses
    // for old pieces.
    for (int i = slotState.length - 1; i >= 0; i--)
      slotState[i][2] = 0;
  }

  private void addPieceStats(int slot) {
    // Unequipped slots add nothing; the bonus is the piece's base stat plus the stat for its
    // level. This must be paired with removePieceStats on the same slot data, or the stats drift.
    if (slotState[slot][2] == 0) {
      return;
    }
    playerStats[2] += prefixStats[slotState[slot][1]][0] + suffixStats[slotState[slot][3]][0];
    playerStats[4] += prefixStats[slotState[slot][1]][1] + suffixStats[slotState[slot][3]][1];
    playerStats[6] += prefixStats[slotState[slot][1]][2] + suffixStats[slotState[slot][3]][2];
  }

  private void removePieceStats(int slot) {
    if (slotState[slot][2] == 0) {
      return;
    }
    playerStats[2] -= prefixStats[slotState[slot][1]][0] + suffixStats[slotState[slot][3]][0];
    playerStats[4] -= prefixStats[slotState[slot][1]][1] + suffixStats[slotState[slot][3]][1];
    playerStats[6] -= prefixStats[slotState[slot][1]][2] + suffixStats[slotState[slot][3]][2];
  }

  // The thousands of a tile value hold its state, the rest its tile index.
  public final void setCellState(int level, int col, int row, int state) {
    // An existing entry for the same level and cell only has its stored state replaced, and
    // tileMap is left for applyCellStates; a new entry is also written straight into tileMap when
    // it belongs to the current level.
    for (int i = cellStates.size() - 1; i >= 0; i--) {
      CellState cellState = (CellState) cellStates.elementAt(i);
      if ((level != cellState.level) || (col != cellState.col) || (row != cellState.row))
        continue;
      cellState.state = state;
      cellStates.setElementAt(cellState, i);
      return;
    }
    cellStates.addElement(new CellState(level, col, row, state));
    if (levelId == level)
      tileMap[row][col] = (state * 1000 + tileMap[row][col] % 1000);
  }

  private void applyCellStates() {
    // Only entries for the current levelId are written. Any exception, such as an index outside
    // tileMap, is printed and the remaining entries are skipped.
    try {
      for (int i = cellStates.size() - 1; i >= 0; i--) {
        CellState cellState = (CellState) cellStates.elementAt(i);
        if (levelId == cellState.level)
          tileMap[cellState.row][cellState.col] = (cellState.state * 1000 + tileMap[cellState.row][cellState.col] % 1000);
      }
    } catch (Exception e) {
      System.out.println("2222");
      e.printStackTrace();
    }
  }

  private void loadMidi(int i) {
    if (midiPlayers[i] == null) {
      midiPlayers[i] = new SoundPlayer(
          "/mid/" + i + ".mid",
          "audio/midi",
          -1);
      // The volume is taken from soundVolume.
      midiPlayers[i].setVolume(soundVolume);
    }
  }

  private void playMidi(int i) {
    // A sound that is already playing is not restarted; only its volume is refreshed.
    if ((midiPlayers[i] != null) && (midiPlayers[i].isPlaying())) {
      midiPlayers[i].setVolume(soundVolume);
      return;
    }
    if (midiPlayers[i] == null) {
      loadMidi(i);
    }
    midiPlayers[i].play();
  }

  public final void clearState() {
    for (int i = midiPlayers.length - 1; i >= 0; i--) {
      if ((midiPlayers[i] != null) && (midiPlayers[i].isPlaying())) {
        midiPlayers[i].stop();
      }
      // References are dropped as well, so the next playMidi call creates a new player.
      midiPlayers[i] = null;
    }
  }

  private void drawSnow(Graphics g) {
    // Intensity climbs by 6 per frame while snowMode is 2, from 0 to exactly 180 at the default
    // maxSnowLevel, and falls by 8 while bit 1 of snowMode is clear.
    if ((snowLevel < maxSnowLevel) && (snowMode == 2)) snowLevel += 6;
    if (((snowMode & 0x2) != 2) && (snowLevel > 0)) snowLevel -= 8;
    g.setColor(255, 255, 255);
    g.setClip(0, 0, 176, 208);
    for (int i = 0; i < 50; i++)
      if (particleAge[i] != 0) {
        g.fillRect(
            particleX[i],
            particleY[i],
            particleAge[i] >> 1,
            particleAge[i] >> 1);
        particleY[i] += 1;
        particleAge[i] += 1;
        // A particle lives 7 frames, falling 1 pixel per frame while its square grows from 0 to 3
        // pixels.
        if (particleAge[i] == 8) {
          particleAge[i] = 0;
        }
      } else if ((randomInt(10000) & 0xFF) < snowLevel) {
        particleX[i] = (randomInt(10000) % 176);
        particleY[i] = (randomInt(10000) % 208);
        particleAge[i] = 1;
      }
    // Also scatters snowLevel/6 random 2 by 2 dots each frame, which is 30 at full intensity.
    for (int j = 0; j < snowLevel / 6; j++)
      g.fillRect(
          randomInt(10000) % 176,
          randomInt(10000) % 208, 2, 2);
  }

  private static int randomInt(int i) {
    // The unsigned shift clears the sign bit, so the result lies in 0 to i-1; i of 0 yields 0.
    return i != 0 ? (random.nextInt() >>> 1) % i : 0;
  }

  public final void restoreEnemies() {
    for (int i = ambushLevels.length - 1; i >= 0; i--) {
      // A matching row fires only once, because its flag is cleared and ambushEnemies is nulled after
      // the swap.
      if ((ambushLevels[i][0] != levelId) || (ambushLevels[i][1] != 1))
        continue;
      ambushLevels[i][1] = 0;
      activeEnemies = ambushEnemies;
      ambushEnemies = null;
    }
  }

  private static void drawItems(Graphics g) {
    for (int i = itemDrops.length - 1; i >= 0; i--) {
      if ((itemDrops[i][4] == 1) &&
          (isOnScreen(
              itemDrops[i][0],
              itemDrops[i][1],
              itemIcons[itemDrops[i][2]].getWidth(),
              itemIcons[itemDrops[i][2]].getHeight()))) {
        // Anchor 20 is TOP|LEFT, so the image's top-left corner sits at the drop's position.
        g.drawImage(
            itemIcons[itemDrops[i][2]],
            offsetX(itemDrops[i][0]),
            offsetY(itemDrops[i][1]),
            20);
      }
    }
  }

  private static void collectItems() {
    int w = 0;
    int h = 0;
    if (itemDrops == null)
      return;
    for (int i = itemDrops.length - 1; i >= 0; i--)
      if (itemDrops[i][4] == 1) {
        // When an image is missing, w and h keep the previous drop's size, or 0 for the first one.
        if (itemIcons[itemDrops[i][2]] != null) {
          w = itemIcons[itemDrops[i][2]].getWidth();
          h = itemIcons[itemDrops[i][2]].getHeight();
        }
        // Only the middle third of the drop's image has to touch the player's box.
        if (!overlaps(itemDrops[i][0] + w / 3,
            itemDrops[i][1] + h / 3,
            w / 3, h / 3, playerX, playerY, playerBoxWidth,
            playerBoxHeight)) continue;
        if (bagItems.size() < 20) {
          itemDrops[i][4] = 0;
          int[] item = {
              itemDrops[i][2],
              itemDrops[i][3],
              itemDrops[i][5] };
          bagItems.addElement(item);
        } else {
          showMessage("<<\u5305\u88f9\u5df2\u6ee1>>", 50);
        }
      }
  }

  public static void showMessage(String msg, int ticks) {
    // A message in progress is never replaced; later calls are ignored until tickMessage brings
    // the timer to 0.
    if (statusTimer > 0) {
      return;
    }
    statusText = msg;
    statusTimer = ticks;
  }

  private static void tickMessage() {
    if (statusTimer <= 0) {
      return;
    }
    statusTimer -= 1;
  }

  private static void drawMessage(Graphics g) {
    if (statusTimer <= 0) {
      return;
    }
    g.setClip(0, 0, 176, 208);
    // Anchor 33 is HCENTER|BOTTOM, so the text is centred on x 88 and rests on y 168.
    drawOutlinedText(
        g,
        88,
        168, statusText,
        16777215,
        0,
        33);
  }

  // Places a drop at the enemy's position in the first free slot.
  private void spawnItem(int enemy) {
    if (isSpecialStage())
      return;
    if (itemDrops == null) {
      return;
    }
    int slot = itemDrops.length - 1;
    // Free slots are searched from the end; if every slot is active, no drop is made.
    while (slot >= 0) {
      if (itemDrops[slot][4] == 1) {
        slot--;
      } else {
        itemDrops[slot][0] =
            (enemyPositions[enemy][0] +
            enemyBoxes[activeEnemies[enemy][2]][0] / 3);
        itemDrops[slot][1] =
            (enemyPositions[enemy][1] +
            enemyBoxes[activeEnemies[enemy][2]][1] * 2 / 3);
        // A roll of 1 to 5 gives type 0, 6 to 8 gives type 1, and 9 or more gives a random type
        // from 2 to 10.
        int rate = randomInRange(1, 10);
        if (rate >= 9) {
          itemDrops[slot][2] = randomInRange(2, 10);
        } else if (rate >= 6) {
          itemDrops[slot][2] = 1;
        } else {
          itemDrops[slot][2] = 0;
        }
        // Types above 2 get values whose range widens with player level: at level 8, a type-5 drop
        // draws both from randomInRange(0, 8). Other types mark slot 3 with -1, and slot 5 keeps
        // whatever was there before.
        if (itemDrops[slot][2] > 2) {
          if (playerStats[0] >= 13) {
            itemDrops[slot][3] = randomInRange(0, 12);
            itemDrops[slot][5] = randomInRange(0, 12);
          } else if (playerStats[0] >= 7) {
            itemDrops[slot][3] = randomInRange(0, 8);
            itemDrops[slot][5] = randomInRange(0, 8);
          } else {
            itemDrops[slot][3] = randomInRange(0, 4);
            itemDrops[slot][5] = randomInRange(0, 4);
          }
        } else {
          itemDrops[slot][3] = -1;
        }

        itemDrops[slot][4] = 1;
        return;
      }
    }
  }

  public static void stepGame(GameState game, int stage) { game.enterStage(stage); }

  public static String getDownloadPath() {
    return downloadPath;
  }

  public static String getUploadPath() {
    return uploadPath;
  }

  /**
   * Returns the live array, so changes made by a caller alter the game's stats directly.
   */
  public static int[] getPlayerStats() {
    return playerStats;
  }

}

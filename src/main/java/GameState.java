/*
 * Runs the game's full-screen canvas. The constructor sets up fonts, saved data, map buffers and
 * menu images, and stores itself as the shared instance. The run loop then repaints about every 62
 * ms until its running flag goes false, and key presses become bits in a shared key mask. Nearly
 * all game data is static: maps, actors, item tables, images and event vectors. Every part of the
 * game therefore reads and writes one set of state through this one canvas. The visibility
 * callbacks pause painting and change the game state when the canvas is hidden.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable {

    public static final int[] defaultFlags = new int[] {1};

    static {
        (new int[1])[0] = 7;
    }

    // ---- 按键组：按键位序号（方向键与对应数字键） ----
    public static final int[] keysUp = new int[] {14, 2};
    public static final int[] keysDown = new int[] {15, 8};
    public static final int[] keysLeft = new int[] {16, 4};
    public static final int[] keysRight = new int[] {17, 6};
    public static final int[] keysFire = new int[] {18, 5};
    public static final int[] keysStar = new int[] {10};
    public static final int[] keysPound = new int[] {11};
    /**
     * Confirm takes FIRE (18), the left soft key (12) or the digit 5 key (5). The left soft key
     * therefore confirms as well as acting through keysLeftSoft.
     */
    public static final int[] keysConfirm = new int[] {18, 12, 5};
    public static final int[] keysLeftSoft = new int[] {12};
    public static final int[] keysRightSoft = new int[] {13};

    private static String titleText = "userinfo";
    private static String currentLevelName = "userchange";
    private static String uploadKey = "upload";
    private static String downloadKey = "download";

    // 主菜单项
    private static String[] hintLines = {"开始游戏", "积分排行", "读取进度", "设置", "游戏帮助", "关于信息", "退出游戏"};

    private static int canvasWidth = 25;
    private static int canvasHeight = 32;

    // =========================================================================
    // [地图]
    // =========================================================================
    public static final String[] messages = {"\u97f3\u4e50\u4e4b\u90fd", "\u4e1c\u90e8\u5e73\u539f",
            "\u98ce\u8bed\u5976\u5976\u5bb6\u56ed", "\u767d\u83dc\u90e8\u843d", "\u9152\u5e97",
            "\u827e\u7433\u7684\u5bb6", "\u7231\u838e\u7684\u5bb6", "\u5bab\u6bbf\u5723\u5730", "\u796d\u7940",
            "\u65c5\u5e97", "\u98ce\u8bed\u5976\u5976\u7684\u5bb6", "\u4e0a\u53e4\u6797\u5730",
            "\u900d\u9065\u5c9b", "\u6076\u9b54\u7237\u7237\u7684\u540e\u9662", "\u4ed9\u4e50\u5c9b",
            "\u5e7d\u7075\u8c37", "\u51b0\u6d1e", "\u5e7d\u7075\u8c37\u6697\u6d1e", "\u6df1\u6f6d\u6eb6\u6d1e",
            "\u51b0\u4e4b\u56fd", "\u51b0\u5929", "\u52a0\u7eb3\u51b0\u5730", "\u6b7b\u4ea1\u51b0\u5ddd",
            "\u96ea\u5730", "\u5deb\u533b\u7684\u5bb6", "\u56fd\u738b\u5e9c\u4e0a", "\u788e\u9aa8\u51b0\u5cf0",
            "\u6076\u9b54\u7237\u7237\u5bb6\u56ed", "\u6076\u9b54\u7237\u7237\u7684\u5bb6"};

    private static int layoutX;
    private static int layoutY;

    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style and small size. The constructor
     * asks for the same font again for textFont.
     */
    public static final Font labelFont = Font.getFont(0, 0, 8);
    /**
     * The width of one sample character in labelFont and the font's full line height are both
     * measured once, when the class loads, before any instance exists.
     */
    public static int charWidth = labelFont.stringWidth("\u5979");
    public static int charHeight = labelFont.getHeight();

    public int comboIndex;

    public boolean active = true;
    public int blinkCounter;
    public static int[] itemEquipped = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0};

    // 任务说明与技能说明
    private static final String[][] itemDescriptions = {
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

    public int cursorIndex;
    public int hillOffset;
    public int scrollOffset;
    public int focusIndex;
    public int endStep;
    public int blinkFrame = 1;
    public int delayTicks;
    /**
     * Eight rows of five ints each. The third column grows from row to row (64 up to 138), and the
     * first and fourth columns start equal in every row.
     */
    public final int[][] flyerPaths = {{5, 44, 64, 0, 22}, {5, 111, 66, 0, 28}, {5, 69, 84, 0, 35}, {5, 110, 102, 0, 39},
            {5, 29, 114, 0, 43}, {5, 78, 127, 0, 45}, {5, 52, 134, 0, 46}, {5, 135, 138, 0, 46}};
    public int[] anchor = new int[3];
    public int maxHeight = 180;
    private int idleTicks = 0;

    /**
     * particleX, particleY and itemSlots are separate arrays of the same length, 50.
     */
    public int[] particleX = new int[50];
    public int[] particleY = new int[50];
    public int[] itemSlots = new int[50];
    public int playerCount = 2;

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
    private static boolean gameOver;

    /**
     * hideNotify changes the value 4 into 9, so a state 4 that is interrupted does not resume as
     * 4.
     */
    public static int gameState;

    private static String message;
    private static String recordValue;

    public static Font textFont;
    /**
     * The text font's height plus 3 pixels. The constructor divides 136 by it to get cursorRow.
     * With a 13-pixel font, for example, this is 16, and 136 / 16 truncates to 8.
     */
    private static int lineHeight2;
    public static int[] inventory;

    private static boolean soundOn;
    /**
     * One bit per key index from mapKey, set by keyPressed with 1 << index. Indices run from 0 to
     * 18, so every key fits in an int. Pressing 5 sets bit 5 (value 32) and FIRE sets bit 18
     * (value 262144). keyPressed only ever adds bits, and none of the code here clears them.
     */
    private static int keyMask;
    private static int loadTimer;

    private static Image[] frameImages = new Image[6];

    private static boolean exitRequested;

    public static int frameCounter;
    public static int menuSelection;
    public static int offsetZ;
    private static int comboFlag;

    private static Image cursorImage;
    private static Image bodyIcon;
    private static Image spriteSheet;
    private static Image backdropImage;
    private static Image bootsIcon;
    private static Image enemyImage;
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

    private static Image[] buttonImages = new Image[8];
    private static Image[] heroImages = new Image[3];

    private static boolean menuOpen;
    private static boolean pauseFlag;

    private static int animationIndex;

    public static String[] helpLines;

    private static int cursorRow;
    public static int coins;

    private SoundPlayer[] effects = new SoundPlayer[4];

    public static int[][] tileMap;
    public static int[][] mapLinks;
    public static int[][] enemyList;

    private static Image[] effectImages;

    /**
     * bombs, buffList and dropList start with room for 4 elements each and grow as needed.
     */
    private static Vector bombs = new Vector(4);
    private static Vector buffList = new Vector(4);
    private static Vector dropList = new Vector(4);

    private static int mapCols;
    private static int mapRows;
    private static int mapWidth;
    private static int mapHeight;
    private static int bonusTimer;
    private static int cameraMaxX;
    private static int cameraMinY;
    private static int cameraMaxY;
    private static int cameraX;
    private static int cameraY;
    private static int playerX;
    private static int playerY;
    private static int attackX;
    private static int attackY;
    private static int attackW;
    private static int attackH;
    private static int cacheLeft;
    private static int cacheTop;
    private static int cacheRight;
    private static int cacheBottom;

    private static Image backImage2;
    private static Graphics bufferGraphics;

    private static Image bannerImage;
    private static Image[] npcImages;
    private static Image[] characterImages;

    private static Image effectImage;

    public static int levelId;
    private static boolean blockedFlag;
    public static int[][] objectBounds;

    private int frameTick;
    private static Image[] arrowImages;
    private static Image hpImage;

    public static int facing;

    private static int animFrame;
    private static int animRow;

    private static boolean bonusActive;

    private static Vector effectList = new Vector(1);
    private static Vector queuedEvents = new Vector(2, 1);

    private static int[] playerStats = new int[11];
    private static int[] equipBonus = new int[13];

    private static int[][] arrowCoords;

    public static int[][] enemyBounds;
    public static int[][] activeEnemies;

    private static int[][] enemyPositions;

    /**
     * Six rows of three ints. The first and last rows are the same, {24, 32, 10}.
     */
    private static final int[][] spriteFrames = {{24, 32, 10}, {19, 31, 45}, {21, 35, 70}, {19, 33, 70}, {23, 30, 45},
            {24, 32, 10}};

    public int[][] dirFree;

    public static Actor hero;
    public static Actor selectedActor;
    public static Actor[] partyMembers = new Actor[3];
    public static Actor companionActor;
    public static Actor opponentActor;
    public static Actor bossActor;

    private static int idleFrame = 0;

    public static Actor summonActor;

    private static int[][] birdData = new int[3][7];

    public static Actor followerActor;

    private static int[][] shots;

    public static Actor npcActor;
    public static Actor merchantActor;

    private static int[][] chickData;

    public static Actor guardActor;

    private static Vector actorList = new Vector(5);
    private static Vector projectileList = new Vector(3);
    private static Vector floatTextList = new Vector(2, 1);
    private static Vector hitEffectList = new Vector(2, 1);

    private static Actor[] actorPool;
    private static int[] actorOrder;
    private static int[] actorDepth;
    private static int[][] slotTable = new int[4][6];

    private static Vector textQueue = new Vector(20);

    private static Image[] itemIcons = new Image[11];
    private static Image[] skillIcons = new Image[9];
    private static Image[] skillIconsDim = new Image[9];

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

    private int[][] slotState = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    public Vector messageLog = new Vector(20);

    public Image backImage;
    public static boolean debugMode = false;

    public static int[] partyLevels = new int[3];

    /**
     * Four pairs, each starting with a nonzero first value (8, 19, 20, 23) and a second value of
     * 0.
     */
    private static int[][] counters = {{8, 0}, {19, 0}, {20, 0}, {23, 0}};
    private Vector dialogLines = new Vector();
    private int dialogIndex;
    private String currentLine;
    private String[] dialogOptions;
    private int optionIndex;
    private int linesPerPage;
    private int turnCount = 0;
    private int[][] grid = {{1, 1}, {20, 1}};
    private int[][] pathGrid;

    private static long countdownStart = -1L;
    private static long currentTime = -1L;

    /**
     * The order of steps matters. instance is stored before anything that could need the canvas,
     * and textFont is created before lineHeight2 and cursorRow are worked out from its height.
     */
    public GameState() {
        instance = this;
        menuOpen = false;
        textFont = Font.getFont(0, 0, 8);
        lineHeight2 = textFont.getHeight() + 3;
        cursorRow = 136 / lineHeight2;
        inventory = new int[20];
        // setScreen is called with -1 before coins and the random generator are set up.
        setScreen(-1);
        // Starting coins at 30 means a later hideNotify will find coins above zero and call
        // clearState.
        coins = 30;
        loadMidi(0);

        random = new Random();
        // Setting this true is what lets the run loop iterate once a thread is started on this
        // Runnable.
        gameOver = true;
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
        long lastTick = 0L;
        while (gameOver) {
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
     * Painting stops, state 4 is moved to 9, and clearState runs only when coins is above zero.
     */
    public final void hideNotify() {
        paused = true;
        if (gameState == 4) {
            gameState = 9;
        }
        if (coins > 0) {
            clearState();
        }
    }

    // 把按键码映射为按键位序号，未知按键返回 -1
    private static int mapKey(int i2) {
        switch (i2) {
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
                switch (instance.getGameAction(i2)) {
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
    public final void keyPressed(int i2) {
        if (GameUtils.paused) GameUtils.soundEnabled = true;
        int keyIndex;
        if ((keyIndex = mapKey(i2)) != -1) {
            // Bits are ORed in, so holding several keys or pressing again before the mask is read
            // just keeps the bits set. Pressing 2 sets bit 2 (value 4), and pressing RIGHT sets
            // bit 17 (value 131072).
            keyMask |= 1 << keyIndex;
            // soundOn is set only for keys that map to an index, unlike the GameUtils.soundEnabled
            // change above.
            soundOn = true;
        }
    }

}

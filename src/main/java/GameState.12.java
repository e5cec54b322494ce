/*
 * A full-screen game canvas that keeps most game state in static fields: the tile map, camera,
 * player stats, enemy arrays, the drop table and the bag. Each drawing routine also advances its
 * own animation when called (birds, shots, falling drops, snow), turning world coordinates into
 * screen ones with offsetX/offsetY and culling with isOnScreen. Player stats come from the level
 * in slot 0 via recalcStats, and equipment bonuses are then added or removed on top of them. Tile
 * state changes are recorded in cellUpdates and written into tileMap for the current levelId.
 * Sounds are created lazily in effects and released by clearState.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable {
  public static final int[] keysLeft;
  public static final int[] colorTable;
  public static final int[] speedTable;
  public static final int[] gridIndices;
  public static final int[] indexTable;
  public static final int[] cancelKeys;
  private static String firstText;
  private static String downloadKey;
  private static int canvasWidth;
  private static int canvasHeight;
  public static final String[] messages;
  public static final Font labelFont;
  public int endStep;
  public int[] anchor = new int[3];
  public int maxHeight = 180;
  /**
   * Snow intensity, moved up or down by drawSnow according to playerCount; it also sets the spawn
   * chance and the count of extra dots.
   */
  private int idleTicks = 0;
  public int[] particleX = new int[50];
  public int[] particleY = new int[50];
  /**
   * Per-particle age for drawSnow; 0 means the slot is free, and values 1 to 7 give a drawn square
   * of side age>>1.
   */
  public int[] itemSlots = new int[50];
  public int playerCount = 2;
  public static Graphics screenGraphics;
  private static Random random;
  public static Font textFont;
  private static boolean soundOn;
  private static Image[] frameImages;
  private static int comboFlag;
  private static Image spriteSheet;
  private static Image frameImage;
  private static int animationIndex;
  public static String[] helpLines;
  private static int cursorRow;
  public static int coins;
  private SoundPlayer[] effects = new SoundPlayer[4];
  public static int[][] tileMap;
  private static Vector bombs;
  private static int mapCols;
  private static int mapRows;
  private static int mapWidth;
  private static int mapHeight;
  private static int bonusTimer;
  private static int cameraMaxX;
  private static int cameraX;
  private static int cameraY;
  private static int playerX;
  private static int playerY;
  public static int levelId;
  /**
   * Slot 0 is the level; recalcStats derives slots 2, 4, 6 and 7 from it.
   */
  private static int[] playerStats;
  public static int[][] activeEnemies;
  private static int[][] enemyPositions;
  private static final int[][] enemyBoxSizes;
  public static Sprite bgLayer;
  public static Sprite birdSprite;
  /**
   * Per-bird rows: 0 and 1 are world x and y, 2 is the active flag, 3 the frame, 4 the respawn
   * countdown, and 5 and 6 a per-flight drift added every frame.
   */
  private static int[][] birdData;
  public static Sprite healSkill;
  private static int[][] shots;
  public static Sprite chickSprite;
  private static int[][] chickData;
  /**
   * Drop rows: 0 and 1 are world position, 2 the image/type index into effectImages2, 3 and 5
   * extra values copied into the bag, and 4 is 1 while the drop lies on the ground.
   */
  private static int[][] attackTable;
  /**
   * Holds int[3] entries {type, value 3, value 5} taken from attackTable; collectItems caps it at
   * 20.
   */
  private static Vector bagItems;
  private static Image[] effectImages2;
  private static String lastMessage;
  private static int messageTimer;
  private static final int[][] pieceBaseStats;
  private static final int[][] levelStats;
  /**
   * Per equipment slot: column 1 indexes pieceBaseStats, column 2 is the equipped flag, and column
   * 3 indexes levelStats.
   */
  private int[][] equipSlots = {
    {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
    {0, 0, 0, 0}, {0, 0, 0, 0}
  };
  public Vector cellUpdates = new Vector(20);
  /**
   * Rows of {level, pending flag}; restoreGrid swaps pathGrid in as activeEnemies once per row
   * whose flag is still 1.
   */
  private int[][] grid = {
    {1, 1}, {20, 1}
  };
  private int[][] pathGrid;
  /**
   * -1 means no countdown is running; drawCountdown stores the start time on its first call for
   * the matching level.
   */
  private static long countdownStart;
  private static long currentTime;

  private static void drawSparkles(Graphics g) {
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
          int kIndex = Sprite.toShort(
              birdSprite.pointData[0][(birdData[i][3] * 4)],
              birdSprite.pointData[0][(birdData[i][3] * 4 + 1)]);
          int sW = birdSprite.bounds[kIndex][0];
          int sH = birdSprite.bounds[kIndex][1];
          int dX = getFrameX(birdData[i][3], 0, birdSprite) + birdData[i][5];
          int dY = getFrameY(birdData[i][3], 0, birdSprite) + birdData[i][6];
          birdData[i][0] += dX;
          birdData[i][1] += dY;
          dX = offsetX(birdData[i][0]);
          dY = offsetY(birdData[i][1]);
          birdSprite.paint(
              dX + (sW >> 1),
              dY + sH,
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

  private static void drawShots(Graphics g) {
    if ((shots != null) && (shots.length != 0)) {
      for (int i = shots.length - 1; i >= 0; i--) {
        // Shots outside the view are neither moved nor animated, so they stay frozen until the
        // camera reaches them again.
        if (!isOnScreen(
            shots[i][0] - 4,
            shots[i][1] - 41, 9, 41)) {
        } else {
          int dX = getFrameX(shots[i][2], 0, healSkill);
          int dY = getFrameY(shots[i][2], 0, healSkill);
          shots[i][0] += dX;
          shots[i][1] += dY;
          dX = offsetX(shots[i][0]);
          dY = offsetY(shots[i][1]);
          healSkill.paint(dX, dY, true, false, 0, shots[i][2], g);
          // Each shot is drawn twice, 6 pixels apart.
          healSkill.paint(dX - 6, dY, true, false, 0, shots[i][2], g);
          if (shots[i][2] == (healSkill.pointData[0].length >> 2) - 1)
            shots[i][2] = 0;
          else
            shots[i][2] += 1;
        }
      }
    } else {
      return;
    }
  }

  private static void drawDrops(Graphics g) {
    if ((chickData != null) && (chickData.length != 0)) {
      for (int i = chickData.length - 1; i >= 0; i--) {
        // Drops fall only vertically, and only while on screen, inside an 8 by 9 box above their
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

  private void resetSpawnTimers() {
    if ((activeEnemies == null) || (activeEnemies.length == 0))
      return;
    // In the special levels the timers are left unchanged.
    if (isSpecialState())
      return;
    for (int i = activeEnemies.length - 1; i >= 0; i--)
      if (activeEnemies[i][4] > 0) {
        activeEnemies[i][4] = (50 + 10 * (playerStats[0] - 1));
        activeEnemies[i][6] = (5 + (playerStats[0] - 1));
      }
  }

  private void randomizeSpawnTimers() {
    if ((activeEnemies == null) || (activeEnemies.length == 0)) {
      return;
    }
    if (isSpecialState()) {
      for (int i = activeEnemies.length - 1; i >= 0; i--) {
        // In special levels every enemy gets timers from a random pseudo-level of 10 to 20 taken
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
      // Shows minutes minus whole elapsed minutes and 60 minus the leftover seconds; with minutes
      // 2 and 75 s elapsed that is 1 and 45, drawn as "01 : 45".
      long seconds = (currentTime - countdownStart) / 1000L;
      long secondsToDisplay = seconds % 60L;
      long minutesToDisplay = seconds / 60L;
      // Once the elapsed minutes exceed the limit, the timer is cleared and screen 11 is chosen;
      // the string is still drawn on this call.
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
    for (int i = equipSlots.length - 1; i >= 0; i--)
      equipSlots[i][2] = 0;
  }

  private void addPieceStats(int i) {
    // Unequipped slots add nothing; the bonus is the piece's base stat plus the stat for its
    // level. This must be paired with removePieceStats on the same slot data, or the stats drift.
    if (equipSlots[i][2] == 0) {
      return;
    }
    playerStats[2] += pieceBaseStats[equipSlots[i][1]][0] + levelStats[equipSlots[i][3]][0];
    playerStats[4] += pieceBaseStats[equipSlots[i][1]][1] + levelStats[equipSlots[i][3]][1];
    playerStats[6] += pieceBaseStats[equipSlots[i][1]][2] + levelStats[equipSlots[i][3]][2];
  }

  private void removePieceStats(int i) {
    if (equipSlots[i][2] == 0) {
      return;
    }
    playerStats[2] -= pieceBaseStats[equipSlots[i][1]][0] + levelStats[equipSlots[i][3]][0];
    playerStats[4] -= pieceBaseStats[equipSlots[i][1]][1] + levelStats[equipSlots[i][3]][1];
    playerStats[6] -= pieceBaseStats[equipSlots[i][1]][2] + levelStats[equipSlots[i][3]][2];
  }

  // The thousands of a tile value hold its state, the rest its tile index.
  public final void setCellState(int level, int row, int col, int state) {
    // An existing entry for the same level and cell only has its stored state replaced, and
    // tileMap is left for applyCellStates; a new entry is also written straight into tileMap when
    // it belongs to the current level.
    for (int i = cellUpdates.size() - 1; i >= 0; i--) {
      Warp c = (Warp) cellUpdates.elementAt(i);
      if ((level != c.level) || (row != c.col) || (col != c.row))
        continue;
      c.state = state;
      cellUpdates.setElementAt(c, i);
      return;
    }
    cellUpdates.addElement(new Warp(level, row, col, state));
    if (levelId == level)
      tileMap[col][row] = (state * 1000 + tileMap[col][row] % 1000);
  }

  private void applyCellStates() {
    // Only entries for the current levelId are written. Any exception, such as an index outside
    // tileMap, is printed and the remaining entries are skipped.
    try {
      for (int i = cellUpdates.size() - 1; i >= 0; i--) {
        Warp c = (Warp) cellUpdates.elementAt(i);
        if (levelId == c.level)
          tileMap[c.row][c.col] = (c.state * 1000 + tileMap[c.row][c.col] % 1000);
      }
    } catch (Exception e) {
      System.out.println("2222");
      e.printStackTrace();
    }
  }

  private void loadMidi(int i) {
    if (effects[i] == null) {
      effects[i] = new SoundPlayer(
          "/mid/" + i + ".mid",
          "audio/midi",
          -1);
      // The volume is taken from coins.
      effects[i].setVolume(coins);
    }
  }

  private void playMidi(int i) {
    // A sound that is already playing is not restarted; only its volume is refreshed.
    if ((effects[i] != null) && (effects[i].isPlaying())) {
      effects[i].setVolume(coins);
      return;
    }
    if (effects[i] == null) {
      loadMidi(i);
    }
    effects[i].play();
  }

  public final void clearState() {
    for (int i = effects.length - 1; i >= 0; i--) {
      if ((effects[i] != null) && (effects[i].isPlaying())) {
        effects[i].stop();
      }
      // References are dropped as well, so the next playMidi call creates a new player.
      effects[i] = null;
    }
  }

  private void drawSnow(Graphics page) {
    // Intensity climbs by 6 per frame while playerCount is 2, from 0 to exactly 180 at the default
    // maxHeight, and falls by 8 while bit 1 of playerCount is clear.
    if ((idleTicks < maxHeight) && (playerCount == 2)) idleTicks += 6;
    if (((playerCount & 0x2) != 2) && (idleTicks > 0)) idleTicks -= 8;
    page.setColor(255, 255, 255);
    page.setClip(0, 0, 176, 208);
    for (int i = 0; i < 50; i++)
      if (itemSlots[i] != 0) {
        page.fillRect(
            particleX[i],
            particleY[i],
            itemSlots[i] >> 1,
            itemSlots[i] >> 1);
        particleY[i] += 1;
        itemSlots[i] += 1;
        // A particle lives 7 frames, falling 1 pixel per frame while its square grows from 0 to 3
        // pixels.
        if (itemSlots[i] == 8) {
          itemSlots[i] = 0;
        }
      } else if ((randomInt(10000) & 0xFF) < idleTicks) {
        particleX[i] = (randomInt(10000) % 176);
        particleY[i] = (randomInt(10000) % 208);
        itemSlots[i] = 1;
      }
    // Also scatters idleTicks/6 random 2 by 2 dots each frame, which is 30 at full intensity.
    for (int j = 0; j < idleTicks / 6; j++)
      page.fillRect(
          randomInt(10000) % 176,
          randomInt(10000) % 208, 2, 2);
  }

  private static int randomInt(int i) {
    // The unsigned shift clears the sign bit, so the result lies in 0 to i-1; i of 0 yields 0.
    return i != 0 ? (random.nextInt() >>> 1) % i : 0;
  }

  public final void restoreGrid() {
    for (int i = grid.length - 1; i >= 0; i--) {
      // A matching row fires only once, because its flag is cleared and pathGrid is nulled after
      // the swap.
      if ((grid[i][0] != levelId) || (grid[i][1] != 1))
        continue;
      grid[i][1] = 0;
      activeEnemies = pathGrid;
      pathGrid = (int[][]) null;
    }
  }

  private static void drawItems(Graphics g) {
    for (int i = attackTable.length - 1; i >= 0; i--) {
      if ((attackTable[i][4] == 1) &&
          (isOnScreen(
              attackTable[i][0],
              attackTable[i][1],
              effectImages2[attackTable[i][2]].getWidth(),
              effectImages2[attackTable[i][2]].getHeight()))) {
        // Anchor 20 is TOP|LEFT, so the image's top-left corner sits at the drop's position.
        g.drawImage(
            effectImages2[attackTable[i][2]],
            offsetX(attackTable[i][0]),
            offsetY(attackTable[i][1]),
            20);
      }
    }
  }

  private static void collectItems() {
    int w = 0;
    int h = 0;
    if (attackTable == null)
      return;
    for (int i = attackTable.length - 1; i >= 0; i--)
      if (attackTable[i][4] == 1) {
        // When an image is missing, w and h keep the previous drop's size, or 0 for the first one.
        if (effectImages2[attackTable[i][2]] != null) {
          w = effectImages2[attackTable[i][2]].getWidth();
          h = effectImages2[attackTable[i][2]].getHeight();
        }
        // Only the middle third of the drop's image has to touch the player's box.
        if (!overlaps(attackTable[i][0] + w / 3,
            attackTable[i][1] + h / 3,
            w / 3, h / 3, playerX, playerY, canvasWidth,
            canvasHeight)) continue;
        if (bagItems.size() < 20) {
          attackTable[i][4] = 0;
          int[] item = {
              attackTable[i][2],
              attackTable[i][3],
              attackTable[i][5] };
          bagItems.addElement(item);
        } else {
          showMessage("<<\u5305\u88f9\u5df2\u6ee1>>", 50);
        }
      }
  }

  public static void showMessage(String msg, int ticks) {
    // A message in progress is never replaced; later calls are ignored until tickMessage brings
    // the timer to 0.
    if (messageTimer > 0) {
      return;
    }
    lastMessage = msg;
    messageTimer = ticks;
  }

  private static void tickMessage() {
    if (messageTimer <= 0) {
      return;
    }
    messageTimer -= 1;
  }

  private static void drawHelp(Graphics g) {
    if (messageTimer <= 0) {
      return;
    }
    g.setClip(0, 0, 176, 208);
    // Anchor 33 is HCENTER|BOTTOM, so the text is centred on x 88 and rests on y 168.
    drawOutlinedText(
        g,
        88,
        168, lastMessage,
        16777215,
        0,
        33);
  }

  // Places a drop at the enemy's position in the first free slot.
  private void spawnItem(int i) {
    if (isSpecialStage())
      return;
    if (attackTable == null) {
      return;
    }
    int slot = attackTable.length - 1;
    // Free slots are searched from the end; if every slot is active, no drop is made.
    while (slot >= 0) {
      if (attackTable[slot][4] == 1) {
        slot--;
      } else {
        attackTable[slot][0] =
            (enemyPositions[i][0] +
            enemyBoxSizes[activeEnemies[i][2]][0] / 3);
        attackTable[slot][1] =
            (enemyPositions[i][1] +
            enemyBoxSizes[activeEnemies[i][2]][1] * 2 / 3);
        // A roll of 1 to 5 gives type 0, 6 to 8 gives type 1, and 9 or more gives a random type
        // from 2 to 10.
        int rate = randomInRange(1, 10);
        if (rate >= 9) {
          attackTable[slot][2] = randomInRange(2, 10);
        } else if (rate >= 6) {
          attackTable[slot][2] = 1;
        } else {
          attackTable[slot][2] = 0;
        }
        // Types above 2 get values whose range widens with player level: at level 8, a type-5 drop
        // draws both from randomInRange(0, 8). Other types mark slot 3 with -1, and slot 5 keeps
        // whatever was there before.
        if (attackTable[slot][2] > 2) {
          if (playerStats[0] >= 13) {
            attackTable[slot][3] = randomInRange(0, 12);
            attackTable[slot][5] = randomInRange(0, 12);
          } else if (playerStats[0] >= 7) {
            attackTable[slot][3] = randomInRange(0, 8);
            attackTable[slot][5] = randomInRange(0, 8);
          } else {
            attackTable[slot][3] = randomInRange(0, 4);
            attackTable[slot][5] = randomInRange(0, 4);
          }
        } else {
          attackTable[slot][3] = -1;
        }

        attackTable[slot][4] = 1;
        return;
      }
    }
  }

  public static void stepGame(GameState game, int stage) { game.enterStage(stage); }

  public static String getSecondText() {
    return downloadKey;
  }

  public static String getFirstText() {
    return firstText;
  }

  /**
   * Returns the live array, so changes made by a caller alter the game's stats directly.
   */
  public static int[] getPlayerStats() {
    return playerStats;
  }
}

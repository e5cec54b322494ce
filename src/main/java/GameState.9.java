/*
 * Runs the game's full-screen canvas, where each screen has a draw method that reads keys and
 * paints in the same call, once per frame. Almost all state is static and shared, and fields such
 * as frameCounter, comboFlag, offsetZ, animationIndex and pauseFlag serve as cursors, timers or
 * scroll positions for whichever screen is active, so they need a sensible value whenever the
 * screen changes. Screens change through setScreen or by writing gameState directly. The splash,
 * main-menu and credits screens ignore keys while Transition.isActive is true, so fades are never
 * cut short. Network work runs on a new thread that first switches to screen -2 and the game view.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable {
   /**
    * Groups of key codes tested as a whole by isAnyPressed or isAnyHeld: keysUp/keysDown and
    * keysLeft/colorTable step selections back and forward, indexTable confirms and cancelKeys goes
    * back.
    */
   public static final int[] keysLeft;
   public static final int[] colorTable;
   public static final int[] keysUp;
   public static final int[] keysDown;
   public static final int[] speedTable;
   public static final int[] gridIndices;
   public static final int[] indexTable;
   public static final int[] cancelKeys;
   private static String titleText;
   private static String currentLevelName;
   private static String[] hintLines;
   private static int canvasWidth;
   private static int canvasHeight;
   public static final String[] messages;
   /**
    * pendingState picks the status message; lastKey counts the frames it stays visible. setStatus
    * sets both together.
    */
   private static int pendingState;
   private static int lastKey;
   public static final Font labelFont;
   /**
    * charWidth and lineHeight lay out the pause menu; lineHeight2 is the row spacing of the score
    * list and credits.
    */
   public static int charWidth;
   public static int lineHeight;
   public int cursorIndex;
   public int hillOffset;
   public int[] anchor = new int[3];
   public int[] itemSlots = new int[50];
   private static GameState instance;
   private static boolean gameOver;
   public static int gameState;
   private static String recordValue;
   private static int lineHeight2;
   public static int[] inventory;
   private static boolean soundOn;
   private static int loadTimer;
   private static Image[] frameImages;
   private static boolean exitRequested;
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
   private static int comboFlag;
   private static Image cursorImage;
   private static Image bodyIcon;
   private static Image spriteSheet;
   private static Image backdropImageField;
   private static Image bootsIcon;
   private static Image enemyImage;
   private static Image frameImage;
   private static Image buttonBg;
   private static Image titleImage;
   private static Image backdrop;
   private static Image heartIcon;
   private static Image[] buttonImages;
   private static Image[] heroImages;
   private static boolean menuOpen;
   private static boolean pauseFlag;
   /**
    * Arrow bounce offset, 0 to 5; pauseFlag is true while it counts back down.
    */
   private static int animationIndex;
   public static String[] helpLines;
   /**
    * Rows shown per page on the score list.
    */
   private static int cursorRow;
   /**
    * Sound level edited on the settings screen, kept within 0..100 in steps of 10.
    */
   public static int coins;
   private SoundPlayer[] effects = new SoundPlayer[4];
   private static Vector bombs;
   private static int mapCols;
   private static int mapRows;
   private static int mapWidth;
   private static int cameraX;
   private static int cameraY;
   private static int playerX;
   private static int playerY;
   private static Image bannerImage;
   public static int levelId;
   private static Image hpImage;
   /**
    * Index 0 unlocks levels, 1/2 and 3/4 feed the two top bars, 5 is sent with a score upload, and
    * 8 picks the hero sprite and shield images.
    */
   private static int[] playerStats;
   public static int[][] activeEnemies;
   /**
    * Top-left corner of each active enemy; enemyBoxSizes holds its box width and height, chosen by
    * activeEnemies[i][2].
    */
   private static int[][] enemyPositions;
   private static final int[][] enemyBoxSizes;
   public static Sprite bgLayer;
   public static Sprite[] heroSprites;
   private static Image[] shieldImages;
   public Vector cellUpdates = new Vector(20);
   private int[][] grid = new int[][]{{1, 1}, {20, 1}};
   /**
    * countdownStart is moved forward on resume by the time spent paused, measured from
    * currentTime.
    */
   private static long countdownStart;
   private static long currentTime;

   /**
    * Builds a frame for the status message from the backdrop: its bottom 50 rows at y 104 and its
    * top 5 rows at y 99, centred on the 176-pixel width. Without a backdrop it draws nothing.
    */
   private static void drawFooter(Graphics graphics) {
      if (backdrop == null) {
         return;
      }
      drawImageClipped(backdrop, 0, backdrop.getHeight() - 50, backdrop.getWidth(), 50, graphics, 176 - backdrop.getWidth() >> 1, 104);
      drawImageClipped(backdrop, 0, 0, backdrop.getWidth(), 5, graphics, 176 - backdrop.getWidth() >> 1, 99);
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
      return playerX - cameraX + (canvasWidth >> 1);
   }

   private static int centerY() {
      return playerY - cameraY + (canvasHeight >> 1);
   }

   /**
    * Centre of an enemy's box: left edge plus half the box width. A box at x 40 and 24 wide gives
    * 52.
    */
   private static int spriteX(int index) {
      return enemyPositions[index][0] + (enemyBoxSizes[activeEnemies[index][2]][0] >> 1);
   }

   private static int spriteY(int index) {
      return enemyPositions[index][1] + (enemyBoxSizes[activeEnemies[index][2]][1] >> 1);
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
    * Up and down wrap over the two options. Confirm opens an AccountForm titled with titleText and
    * a mode label chosen by the selection; cancel clears gameOver.
    */
   private static void drawLoginMenu(Graphics graphics) {
      String[] options = new String[]{"\u767b \u5f55", "\u6ce8 \u518c"};
      if (isAnyPressed(keysUp)) {
         if (menuSelection > 0) {
            menuSelection--;
         } else {
            menuSelection = options.length - 1;
         }
      }
      if (isAnyPressed(keysDown)) {
         if (menuSelection < options.length - 1) {
            menuSelection++;
         } else {
            menuSelection = 0;
         }
      }
      if (isAnyPressed(GameState.indexTable)) {
         flagActionKeys();
         MainMIDlet.display.setCurrent(new AccountForm(titleText, menuSelection == 0 ? "登录" : "注册"));
      }
      if (isAnyPressed(cancelKeys)) {
         flagActionKeys();
         gameOver = false;
      }
      int textX;
      // The label starts 5 pixels past the left arrow, and the right arrow sits 5 pixels past the
      // label. An arrow 10 wide gives textX 21.
      int rightX = (textX = (6 + buttonBg.getWidth() + 5)) + labelFont.stringWidth("登  录") + 5;
      drawImageAt(graphics, backdropImageField, 0, 0, 20);
      drawImageAt(graphics, heroImages[0], 176 - heroImages[0].getWidth(), 0, 20);
      drawImageRepeatedX(graphics, buttonBg, 6 - animationIndex, 138, 0, 0, buttonBg.getWidth(), buttonBg.getHeight());
      drawOutlinedText(graphics, textX, 138, options[menuSelection], 16777215, 0, 20);
      drawImageAt(graphics, buttonBg, rightX + animationIndex, 138, 20);
      // Arrows swing back and forth between 0 and 5 pixels.
      if (!pauseFlag) {
         animationIndex++;
         if (animationIndex == 5) {
            pauseFlag = true;
            return;
         }
      } else {
         animationIndex--;
         if (animationIndex == 0) {
            pauseFlag = false;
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
         drawImageAt(graphics, cursorImage, 88, 104, 3);
         // A key press, once no fade is running, jumps to the last frame of this image. Frame 29
         // itself also enters here, so pending keys are flagged at every boundary.
         if (hasPressedKey() && !Transition.isActive() || frameCounter == 29) {
            flagActionKeys();
            frameCounter = 29;
         }
      } else if (frameCounter < 60) {
         drawImageAt(graphics, bodyIcon, 88, 104, 3);
         if (hasPressedKey() && !Transition.isActive() || frameCounter == 59) {
            flagActionKeys();
            frameCounter = 59;
         }
      } else if (frameCounter < 90) {
         drawImageAt(graphics, spriteSheet, 88, 104, 3);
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
      if (isAnyPressed(cancelKeys)) {
         // Back returns to screen 3 when menuOpen is set, otherwise to screen 2; the list is
         // dropped either way.
         flagActionKeys();
         helpLines = null;
         if (menuOpen) {
            setScreen(3);
            return;
         }
         setScreen(2);
         return;
      }
      int visibleRows = 0;
      if (helpLines != null) {
         // The number of ranked entries: 22 strings give (22 - 2) >> 1 = 10.
         visibleRows = helpLines.length - 2 >> 1;
      }
      drawMenuPanel(graphics);
      if (NetworkClient.requestDone && helpLines != null) {
         // When every entry fits on one page, all are drawn with no scrolling and no arrows.
         if (visibleRows <= cursorRow) {
            graphics.setColor(0);
            // A "0" in either of the first two fields replaces the user's line with a prompt.
            if (!helpLines[0].trim().equals("0") && !helpLines[1].trim().equals("0")) {
               graphics.drawString(MainMIDlet.currentUser, 15, 20, 20);
               graphics.drawString(helpLines[0], 88, 20, 17);
               graphics.drawString(helpLines[1], 161, 20, 24);
            } else {
               graphics.drawString("您还没上传分数!", 88, 20, 17);
            }
            for (int row = visibleRows - 1; row >= 0; row--) {
               // Entry k uses strings 2 + 2k and 3 + 2k, and its rank is shown as k + 1.
               graphics.drawString(helpLines[2 + (offsetZ + row << 1)], 15, 49 + row * lineHeight2, 20);
               graphics.drawString(helpLines[2 + (offsetZ + row << 1) + 1], 88, 49 + row * lineHeight2, 17);
               graphics.drawString(String.valueOf(offsetZ + row + 1), 161, 49 + row * lineHeight2, 24);
            }
            return;
         }
         if (isAnyPressed(colorTable)) {
            offsetZ++;
            // The page stops so the last entry is on the bottom row: 10 entries and 6 rows allow
            // offsetZ up to 4.
            if (offsetZ >= visibleRows - cursorRow) {
               offsetZ = visibleRows - cursorRow;
            }
         }
         if (isAnyPressed(keysLeft)) {
            offsetZ--;
            if (offsetZ < 0) {
               offsetZ = 0;
            }
         }
         graphics.setColor(16777215);
         if (!helpLines[0].trim().equals("0") && !helpLines[1].trim().equals("0")) {
            graphics.drawString(MainMIDlet.currentUser, 15, 20, 20);
            graphics.drawString(helpLines[0], 88, 20, 17);
            graphics.drawString(helpLines[1], 161, 20, 24);
         } else {
            graphics.drawString("您还没上传分数!", 88, 20, 17);
         }
         for (int row = cursorRow - 1; row >= 0; row--) {
            graphics.drawString(helpLines[2 + (offsetZ + row << 1)], 15, 49 + row * lineHeight2, 20);
            graphics.drawString(helpLines[2 + (offsetZ + row << 1) + 1], 88, 49 + row * lineHeight2, 17);
            graphics.drawString(String.valueOf(offsetZ + row + 1), 161, 49 + row * lineHeight2, 24);
         }
         // Scroll indicators
         graphics.setColor(49, 255, 8);
         // The down arrow shows while more entries lie below; the up arrow at 281 shows while
         // scrolled down.
         if (offsetZ != visibleRows - cursorRow) {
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
      if (isAnyPressed(keysLeft)) {
         if (frameCounter > 0) {
            frameCounter--;
         } else {
            frameCounter = 1;
         }
      } else if (isAnyPressed(colorTable)) {
         if (frameCounter < 1) {
            frameCounter++;
         } else {
            frameCounter = 0;
         }
      }
      if (isAnyPressed(cancelKeys)) {
         flagActionKeys();
         if (menuOpen) {
            setScreen(3);
         } else {
            setScreen(2);
         }
         // The setting is saved after the next screen is chosen, on every exit.
         saveRecord(2);
         return;
      }
      // Each change to the level plays a sample right away, tune 2 when menuOpen is set, otherwise
      // tune 1.
      if (frameCounter == 0 && isAnyPressed(keysUp)) {
         coins -= 10;
         if (coins < 0) {
            coins = 0;
         }
         if (menuOpen) {
            playMidi(2);
         } else {
            playMidi(1);
         }
      }
      if (frameCounter == 0 && isAnyPressed(keysDown)) {
         coins += 10;
         if (coins > 100) {
            coins = 100;
         }
         if (menuOpen) {
            playMidi(2);
         } else {
            playMidi(1);
         }
      }
      if (frameCounter == 1 && isAnyPressed(GameState.indexTable)) {
         flagActionKeys();
         MainMIDlet.display.setCurrent(new AccountForm(currentLevelName, "修改"));
         return;
      }
      // Row 0 has no left soft-key label, because confirm does nothing there.
      if (frameCounter == 0) {
         setToastMessages((String)null, "返回");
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
      drawImageAt(graphics, bootsIcon, 88, 94, 17);
      int barX = 88 - (bootsIcon.getWidth() >> 1) + 2;
      graphics.setColor(16578818);
      // The bar fills 57 pixels at full level: 100 gives 57, 30 gives 17.
      graphics.fillRect(barX, 96, coins * 57 / 100, 9);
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
   public static void setStatus(int key, int state) {
      GameState.lastKey = key;
      GameState.pendingState = state;
   }

   private void drawStatusMessage(Graphics graphics) {
      // Counts down by one per call, so the message stays visible for as many frames as the caller
      // asked.
      if (lastKey <= 0) {
         return;
      }
      lastKey--;
      drawFooter(graphics);
      String message = "";
      // Codes outside -7..-2 leave the text empty, while the frame is still drawn.
      switch (pendingState) {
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
   private void drawLevelSelect(Graphics graphics) {
      String[] levelNames = new String[]{"级别-I", "级别-II", "级别-III"};
      int unusedIndex = 0;
      int startX = 176 - heartIcon.getWidth() * 3 >> 1;
      int startY = 208 - heartIcon.getHeight() - 10;
      int maxLevel = 0;
      if (playerStats[0] >= 13) {
         maxLevel = 2;
      } else if (playerStats[0] >= 7) {
         maxLevel = 1;
      }
      if (isAnyPressed(keysUp)) {
         if (frameCounter <= 0) {
            frameCounter = maxLevel;
         } else {
            frameCounter--;
         }
      } else if (isAnyPressed(keysDown)) {
         if (frameCounter >= maxLevel) {
            frameCounter = 0;
         } else {
            frameCounter++;
         }
      } else {
         if (isAnyPressed(GameState.indexTable)) {
            // Confirm applies the chosen level to the hero's sprite before play resumes; cancel
            // returns to play without touching it.
            setCurrentSprite(heroSprites[playerStats[8]], playerStats[8], frameCounter);
            gameState = 4;
            setToastMessages((String)null, (String)null);
            return;
         }
         if (isAnyPressed(cancelKeys)) {
            gameState = 4;
            setToastMessages((String)null, (String)null);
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
         graphics.drawImage(heartIcon, startX + heartIcon.getWidth() * frameCounter - 2, startY - 2, 20);
         drawImageAt(graphics, shieldImages[playerStats[8] * 3], startX, startY, 20);
         drawImageAt(graphics, shieldImages[playerStats[8] * 3 + 1], startX + heartIcon.getWidth(), startY, 20);
         drawImageAt(graphics, shieldImages[playerStats[8] * 3 + 2], startX + (heartIcon.getWidth() << 1), startY, 20);
         drawOutlinedText(graphics, 88, 167, levelNames[frameCounter], 10027008, 16777215, 33);
      }
   }

   private void drawGameFrame(Graphics graphics) {
      // The calls run in paint order, so later layers cover earlier ones and the bars end up on
      // top.
      drawMap(graphics);
      drawEffects(graphics);
      drawItems(graphics);
      drawEnemies(graphics);
      paintPlayer(graphics, true, false);
      drawEntities(graphics, false);
      drawExplosions(graphics, false);
      updateShot(graphics, false);
      drawBackground(graphics);
      drawDrops(graphics);
      drawArrows(graphics, false);
      paintBombs(graphics, false);
      paintBullets(graphics, false);
      paintProjectiles(graphics, false);
      drawShots(graphics);
      drawSparkles(graphics);
      drawHelp(graphics);
      if (bannerImage.getHeight() == 80) {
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
   private static void drawDigit(Graphics graphics, int x, int y, int digit, int color) {
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(color);
      switch (digit) {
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
      int unused = 0;
      int length = helpLines.length;
      graphics.setColor(0);
      // Text starts at y 178, below the clip, so it scrolls up into view one pixel per frame, or
      // two while a colorTable key is held once fades end.
      int baseY = 178 - frameCounter;
      for (int line = 0; line < length; line++) {
         graphics.drawString(helpLines[line], 20, baseY + lineHeight2 * line, 0);
      }
      frameCounter++;
      if (!Transition.isActive() && isAnyHeld(colorTable)) {
         frameCounter++;
      }
      if (frameCounter > length * lineHeight2 + 208 - 40) {
         frameCounter = 0;
      }
      if (!Transition.isActive() && isAnyPressed(cancelKeys)) {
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
    * hintLines only sets how many options there are; comboFlag is the selected one.
    */
   private void drawMainMenu(Graphics graphics) {
      int length;
      if (hintLines != null) {
         length = hintLines.length;
      } else {
         length = 0;
      }
      drawImageAt(graphics, backdropImageField, 0, 0, 20);
      drawImageAt(graphics, titleImage, 1, 208 - titleImage.getHeight() - 15, 20);
      for (int slot = 0; slot < 3; slot++) {
         if (slot == comboFlag % 3) {
            drawImageAt(graphics, frameImage, 28 + 48 * slot, 11, 20);
            // enemyImage is a strip of 20-pixel icons, shown three per page, and the selected slot
            // is raised 6 pixels. comboFlag 4 is page 1, slot 1, showing icons 3, 4 and 5.
            drawImageClipped(enemyImage, 20 * (slot + comboFlag / 3 * 3), 0, 20, enemyImage.getHeight(), graphics, 32 + 48 * slot, 31);
         } else {
            drawImageAt(graphics, frameImage, 28 + 48 * slot, 17, 20);
            // On the last option the other slots take icons slot - 1. With seven options and
            // comboFlag 6, slot 0 shows icon 6 while slots 1 and 2 show icons 0 and 1.
            if (comboFlag == length - 1) {
               drawImageClipped(enemyImage, 20 * (slot - 1), 0, 20, enemyImage.getHeight(), graphics, 32 + 48 * slot, 37);
            } else {
               drawImageClipped(enemyImage, 20 * (slot + comboFlag / 3 * 3), 0, 20, enemyImage.getHeight(), graphics, 32 + 48 * slot, 37);
            }
         }
      }
      drawImageRepeatedX(graphics, buttonBg, 6 - animationIndex, 77, 0, 0, buttonBg.getWidth(), buttonBg.getHeight());
      drawImageAt(graphics, buttonBg, 155 + animationIndex, 77, 20);
      if (!pauseFlag) {
         animationIndex++;
         if (animationIndex == 5) {
            pauseFlag = true;
         }
      } else {
         animationIndex--;
         if (animationIndex == 0) {
            pauseFlag = false;
         }
      }
      drawStatusMessage(graphics);
      // New game starts once the fade-out has finished.
      if (exitRequested && !Transition.isActive()) {
         exitRequested = false;
         levelId = 8;
         resetGame();
         if (cellUpdates != null) {
            cellUpdates.removeAllElements();
         }
         for (int row = this.grid.length - 1; row >= 0; row--) {
            this.grid[1][1] = 1;
         }
         Transition.start(false, 3);
         setScreen(4);
      } else {
         // No key is read while a fade runs.
         if (Transition.isActive()) {
            return;
         }
         if (isAnyPressed(keysUp)) {
            if (comboFlag > 0) {
               comboFlag--;
            } else {
               comboFlag = length - 1;
            }
         }
         if (isAnyPressed(keysDown)) {
            if (comboFlag < length - 1) {
               comboFlag++;
            } else {
               comboFlag = 0;
            }
         }
         if (isAnyPressed(GameState.indexTable)) {
            flagActionKeys();
            // Option 0 starts a fade-out, and the game starts on a later frame in the branch
            // above. Option 1 fetches a list, 2 loads a save, 3 to 5 open screens 5, 6 and 7, and
            // 6 clears gameOver.
            switch (comboFlag) {
               case 0:
                  clearState();
                  exitRequested = true;
                  Transition.start(true, 3);
                  return;
               case 1:
                  Thread worker;
                  (worker = new Thread() {
                     private final GameState game;

                     {
                        this.game = GameState.this;
                     }

                     public final void run() {
                        this.game.setScreen(-2);
                        MainMIDlet.display.setCurrent(MainMIDlet.gameView);
                        this.game.clearState();
                        NetworkClient.loadStringList(GameState.getSecondText());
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
                  gameOver = false;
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
      if (isAnyPressed(keysLeft)) {
         if (comboFlag > 0) {
            comboFlag--;
         } else {
            comboFlag = length - 1;
         }
      }
      if (isAnyPressed(colorTable)) {
         if (comboFlag < length - 1) {
            comboFlag++;
         } else {
            comboFlag = 0;
         }
      }
      if (isAnyPressed(GameState.indexTable)) {
         flagActionKeys();
         switch (comboFlag) {
            case 0:
               gameState = 4;
               // Time spent paused is not counted.
               countdownStart += System.currentTimeMillis() - currentTime;
               setToastMessages((String)null, (String)null);
               return;
            case 1:
               Thread worker;
               (worker = new Thread() {
                  private final GameState game;

                  {
                     this.game = GameState.this;
                  }

                  public final void run() {
                     this.game.setScreen(-2);
                     MainMIDlet.display.setCurrent(MainMIDlet.gameView);
                     NetworkClient.sendUserRequest(GameState.getFirstText(), GameState.getPlayerStats()[5]);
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
         // Even gaps around five rows in 122 pixels: a lineHeight of 16 gives (122 - 80) / 6 = 7,
         // so rows start at y 53 and sit 23 apart.
         int gap = (122 - items.length * lineHeight) / (items.length + 1);
         int y = 43 + gap + 3;
         graphics.setColor(0);

         for (i = 0; i < items.length; i++) {
            graphics.drawString(items[i], labelX, y + i * (gap + lineHeight), 20);
         }

         graphics.setColor(10027008);
         // The selected entry is drawn a second time in its highlight colour over the plain one.
         graphics.drawString(items[comboFlag], labelX, y + comboFlag * (gap + lineHeight), 20);
         drawStatusMessage(graphics);
      }
   }
}

/*
 * A full-screen canvas that also runs as a thread, drawing every screen of the game from shared
 * static fields rather than per-instance objects. The static `state` number picks the active
 * screen, and the handlers here change it when keys are pressed. Key handling goes through
 * `isKeyPressed` with the shared key-code tables, followed by `clearKeys`. Before any drawing
 * method runs, the images, sprite grids and coordinate tables it reads must be loaded. Positions
 * are kept in world coordinates plus `cameraX`/`cameraY` and turned into screen coordinates by
 * `toScreenX`/`toScreenY`.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen is treated as 176 by 208 throughout: layouts use 88 and 104 as the centre, and
 * translucent fills always cover that full area.
 */
public final class GameState extends FullCanvas implements Runnable {
   public static final int[] upKeys;
   public static final int[] downKeys;
   public static final int[] leftKeys;
   public static final int[] rightKeys;
   public static final int[] confirmKeys;
   public static final int[] backKeys;
   /**
    * Used by `layoutSpriteRect` when it places the attack box for facings 3 and 1.
    */
   private static int canvasWidth;
   private static int canvasHeight;
   public static final String[] menuTexts;
   private static int frameCount;
   public static final Font font;
   public static int lineHeight;
   public int selectedIndex;
   public int backdropScroll;
   public int hillRise;
   public int fadeInStep;
   public int titleTimer;
   public int fadeOutStep;
   public int titleFrame = 1;
   public int holdTimer;
   // Per title letter: y offset, x, target y, fall speed, start time
   public final int[][] titleLetters = {{5, 44, 64, 0, 22}, {5, 111, 66, 0, 28}, {5, 69, 84, 0, 35}, {5, 110, 102, 0, 39},
         {5, 29, 114, 0, 43}, {5, 78, 127, 0, 45}, {5, 52, 134, 0, 46}, {5, 135, 138, 0, 46}};
   // Intro hero: x, y, animation frame
   public int[] heroMotion = new int[3];
   private int stepCount = 0;
   public static Graphics screenGraphics;
   private static Random random;
   /**
    * The screen selector: `drawItemDetail` sets it to 17 or 18, and `drawEffects` does nothing
    * unless it is 4.
    */
   public static int state;
   private static int nextState;
   private static boolean busy;
   private static int menuIndex;
   private static int menuOffset;
   private static Image[] loadingFrames;
   /**
    * Set when confirm is pressed on the title screen and cleared once the fade-out transition has
    * ended, so the key is acted on only once.
    */
   private static boolean skipping;
   /**
    * Frame counter for the loading animations; only its value modulo 5 matters.
    */
   public static int loadingTick;
   /**
    * Chooses the list `drawItemDetail` reads: 0 means `inventory`, 3 means the `equipped` rows.
    */
   private static int itemSource;
   private static Image menuImage;
   private static Image dialogImage;
   private static Image hudImage;
   private static Image backgroundImage;
   private static Image titleFooter;
   private static Image detailPanel;
   private static Image introBackdrop;
   private static Image introCloud;
   private static Image introHill;
   private static Image titleBackdrop;
   private static Image[] titleLetterImages;
   private static Image[] titleImages;
   private static int mapIndex;
   /**
    * `drawEffects` matches tiles by their value modulo 1000.
    */
   public static int[][] mapTiles;
   private static Image[] effectImages;
   /**
    * These three lists hold entries of {world x, world y, `effectImages` index, frames left}.
    */
   private static Vector bombs;
   private static Vector buffList;
   private static Vector dropList;
   private static int mapColumns;
   private static int mapRows;
   private static int cameraX;
   private static int cameraY;
   private static int playerX;
   private static int playerY;
   /**
    * The loading bar counts 33 as full.
    */
   private int loadProgress;
   public static int facing;
   private static int animFrame;
   private static int animRow;
   /**
    * Slots 2 and 4 scale the amounts shown for items 0 and 1, and slot 9 picks the `frameSizes`
    * row used for the attack box.
    */
   private static int[] playerStats;
   /**
    * Filled by `layoutSpriteRect`: slot 0 is a flag, 1 and 2 are the world position, 3 and 4 are
    * fixed values, 5 is the facing, and 6 and 7 are the size.
    */
   private static int[] attackBox;
   private static int[][] frameSizes;
   public static int[][] activeEnemies;
   public static Sprite attackAnim;
   public static Sprite activeSprites;
   public static Sprite introAnim;
   private static int[] enemyAnimFrame;
   private static int[] enemyAnim;
   private static Vector inventory;
   private static final String[] itemNames;
   private static final String[] elementNames;
   private static final String[] gradeNames;
   private static final int[][] elementStats;
   private static final int[][] gradeStats;
   /**
    * One row per slot: index 0 is the item name, 1 the element and 3 the grade (inventory entries
    * keep the grade at index 2 instead).
    */
   private int[][] equipped = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};

   /**
    * Builds five value strings in the same order as the labels, then draws them in a panel centred
    * on the screen. Values are filled only when `itemSource` is 0 or 3.
    */
   private void drawItemDetail(Graphics graphics) {
      String[] values = null;
      if(itemSource == 0) {
         int[] item = (int[])inventory.elementAt(selectedIndex);
         // Item types 0 to 2 carry no stats, so their three stat columns show "0" and only the
         // extra line differs.
         if(item[0] <= 2) {
            values = new String[]{itemNames[item[0]], "0", "0", "0", ""};
            if(item[0] == 0) {
               // Worked example: with playerStats[2] = 50 and a draw of 5, the amount is
               // 50*10*35/100 = 175. A new draw is made on every repaint, so the number can change
               // from frame to frame.
               values[4] = "\u8865\u5145\u751f\u547d\u503c" + String.valueOf(playerStats[2] * 10 * (30 + randomInt(1, 10)) / 100);
            } else if(item[0] == 1) {
               values[4] = "\u8865\u5145\u9b54\u6cd5\u503c" + String.valueOf(playerStats[4] * 10 * (30 + randomInt(1, 10)) / 100);
            } else {
               values[4] = "\u4f20\u9001\u5230\u97f3\u4e50\u4e4b\u90fd";
            }
         } else {
            // Each stat column adds the element row and the grade row in the same column, so
            // element and grade bonuses stack.
            values = new String[]{elementNames[item[1]] + gradeNames[item[2]] + itemNames[item[0]], String.valueOf(elementStats[item[1]][0] + gradeStats[item[2]][0]), String.valueOf(elementStats[item[1]][1] + gradeStats[item[2]][1]), String.valueOf(elementStats[item[1]][2] + gradeStats[item[2]][2]), "\u65e0"};
         }
      } else if(itemSource == 3) {
         values = new String[]{elementNames[equipped[selectedIndex][1]] + gradeNames[equipped[selectedIndex][3]] + itemNames[equipped[selectedIndex][0]], String.valueOf(elementStats[equipped[selectedIndex][1]][0] + gradeStats[equipped[selectedIndex][3]][0]), String.valueOf(elementStats[equipped[selectedIndex][1]][1] + gradeStats[equipped[selectedIndex][3]][1]), String.valueOf(elementStats[equipped[selectedIndex][1]][2] + gradeStats[equipped[selectedIndex][3]][2]), "\u65e0"};
      }

      String[] labels = new String[]{"\u540d  \u79f0\uff1a", "\u8010  \u529b\uff1a", "\u667a  \u529b\uff1a", "\u653b  \u51fb\uff1a", "\u9644\u52a0\u5c5e\u6027\uff1a"};
      int panelX = 88 - detailPanel.getWidth() / 2;
      int panelY = 104 - detailPanel.getHeight() / 2;
      // Spaces the five rows evenly down the panel. For example, a panel height of 100 and a
      // lineHeight of 12 give (100-60)/6 = 6, so rows start at panelY+6 and sit 18 apart.
      int gap = (detailPanel.getHeight() - labels.length * lineHeight) / (labels.length + 1);
      int labelX = panelX + 8;
      int textY = panelY + gap;
      // All values start at one column just past the final label, so they line up.
      int valueX = labelX + font.stringWidth("\u9644\u52a0\u5c5e\u6027\uff1a") + 2;
      if(backgroundImage != null) {
         drawImage(graphics, backgroundImage, 0, 0, 20);
      }

      drawImage(graphics, detailPanel, panelX, panelY, 20);

      for(int row = 0; row < labels.length; ++row) {
         drawBorderedString(graphics, labelX, textY + (lineHeight + gap) * row, labels[row], 16777215, 0, 20);
         drawBorderedString(graphics, valueX, textY + (lineHeight + gap) * row, values[row], 16777215, 0, 20);
      }

      // Back returns to the list the item came from; the soft key is drawn only on frames when
      // back was not pressed.
      if(isKeyPressed(backKeys)) {
         clearKeys();
         if(itemSource == 0) {
            state = 18;
         } else if(itemSource == 3) {
            state = 17;
         }

      } else {
         drawSoftKeys((String)null, "\u8fd4\u56de");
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
      if(backdropScroll * 2 < -(208 - introBackdrop.getHeight())) {
         ++backdropScroll;
      } else {
         // The hill rises 4 px a frame until it is fully shown; the later phases wait for hillRise
         // to pass 22.
         if(hillRise * 2 * 2 < introHill.getHeight()) {
            ++hillRise;
         }

         if(hillRise > 22) {
            ++holdTimer;
            if(holdTimer > 10) {
               // Twelve steps give an alpha of 20*12 = 240; titleTimer only advances after that.
               if(fadeInStep * 20 < 236) {
                  ++fadeInStep;
               } else {
                  ++titleTimer;
                  if(titleTimer > 5) {
                     for(int letter = 0; letter < this.titleLetters.length; ++letter) {
                        // A letter starts falling once titleTimer reaches its start time. Its
                        // speed grows by 3 each frame, so it accelerates, and it stops once its
                        // offset passes the target by 30.
                        if(titleTimer >= this.titleLetters[letter][4] && this.titleLetters[letter][0] < this.titleLetters[letter][2] + 30) {
                           this.titleLetters[letter][0] += this.titleLetters[letter][3];
                           this.titleLetters[letter][3] += 3;
                        }
                     }
                  }

                  if(titleTimer > 70 && fadeOutStep * 20 < 236) {
                     ++fadeOutStep;
                  }
               }
            }
         }
      }

      if(titleTimer < 80) {
         drawImage(graphics, introBackdrop, 0, 208 - introBackdrop.getHeight() + backdropScroll * 2, 20);
         drawImage(graphics, introCloud, 176 - introCloud.getWidth(), (208 - introBackdrop.getHeight()) * 2 + backdropScroll * 2 * 2, 20);
         drawImage(graphics, introHill, 0, 208 - hillRise * 2 * 2, 20);
         // pointData keeps four values per frame: slots 0 and 1 combine into the frame rectangle
         // index, and slots 2 and 3 are the per-frame movement added to heroMotion.
         int frame = Sprite.toShort(introAnim.pointData[0][this.heroMotion[2] * 4], introAnim.pointData[0][this.heroMotion[2] * 4 + 1]);
         int dx = getFrameX(this.heroMotion[2], 0, introAnim);
         int dy = getFrameY(this.heroMotion[2], 0, introAnim);
         int frameWidth = introAnim.frameRects[frame][0];
         int frameHeight = introAnim.frameRects[frame][1];
         this.heroMotion[0] += dx;
         this.heroMotion[1] += dy;
         int screenX = toScreenX(this.heroMotion[0]);
         int screenY = toScreenY(this.heroMotion[1]);
         // The hero is lifted by the same hillRise*4 as the hill, so it rises with it.
         introAnim.paint(screenX + (frameWidth >> 1), screenY + frameHeight - hillRise * 2 * 2, true, false, 0, this.heroMotion[2], graphics);
         // Advances the animation frame and wraps to 0 after the last four-value entry.
         if(this.heroMotion[2] == (introAnim.pointData[0].length >> 2) - 1) {
            this.heroMotion[2] = 0;
         } else {
            ++this.heroMotion[2];
         }

         if(holdTimer > 10 && titleTimer <= 5) {
            fillTranslucent(graphics, 0, 0, 176, 208, withAlpha(0, 20 * fadeInStep));
         }

         if(titleTimer > 5) {
            // Letters are drawn 40 px above their offset, so a letter that stops at target+30 ends
            // 10 px below its target.
            drawImage(graphics, titleBackdrop, 0, 0, 20);

            for(int letter = 0; letter < titleLetterImages.length; ++letter) {
               drawImage(graphics, titleLetterImages[letter], this.titleLetters[letter][1], -40 + this.titleLetters[letter][0], 20);
            }
         }

         if(titleTimer > 70 && titleTimer < 105) {
            fillTranslucent(graphics, 0, 0, 176, 208, withAlpha(0, 20 * fadeOutStep));
         }
      }

      // Past 80 the title screen replaces the intro. The flashing image is drawn only when
      // titleTimer is a multiple of 20, while titleFrame alternates between 1 and 2 on every
      // frame.
      if(titleTimer > 80) {
         drawImage(graphics, backgroundImage, 0, 0, 20);
         drawImage(graphics, titleImages[0], 176 - titleImages[0].getWidth(), 0, 20);
         if(titleTimer % 20 == 0) {
            drawImage(graphics, titleImages[this.titleFrame], 103, 23, 20);
         }

         drawImage(graphics, titleFooter, 0, 208 - titleFooter.getHeight() - 10, 20);
         if(this.titleFrame < 2) {
            ++this.titleFrame;
         } else {
            this.titleFrame = 1;
         }

         drawIndicator(graphics, 3, 201, 1, 2629363);
         if(!skipping && isKeyPressed(confirmKeys)) {
            clearKeys();
            skipping = true;
            Transition.start(true, 3);
         }
      }

      // The stage is loaded only after the fade-out transition has finished; then the fade back in
      // starts and state 1 is entered.
      if(skipping && !Transition.isActive()) {
         skipping = false;
         loadStage(16);
         Transition.start(false, 3);
         setState(1);
      } else {
         this.updateFrame(0);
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
      int x = 176 - loadingFrames[0].getWidth() >> 1;
      int y = 156 - loadingFrames[0].getHeight();
      int frame = loadingTick % 5;
      drawImage(graphics, loadingFrames[frame], x, y, 20);
      drawImage(graphics, loadingFrames[5], x + offsets[frame][0], y + offsets[frame][1], 17);
      ++loadingTick;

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
      int x = 176 - loadingFrames[0].getWidth() >> 1;
      int y = 156 - loadingFrames[0].getHeight();
      int frame = loadingTick % 5;
      drawImage(graphics, loadingFrames[frame], x, y, 20);
      drawImage(graphics, loadingFrames[5], x + offsets[frame][0], y + offsets[frame][1], 17);
      graphics.setColor(7432801);
      graphics.fillRect(44, 173, 90, 4);
      graphics.setColor(6306053);
      graphics.fillRect(45, 174, 88, 2);
      graphics.setColor(16711680);
      // The red fill is loadProgress*88/33 px wide. For example, 11 gives 29 px, and 33 fills all
      // 88 px of the inner bar.
      graphics.fillRect(45, 174, loadProgress * 88 / 33, 2);

      ++loadingTick;
      Thread.yield();
   }

   // Builds an image from a base file and a data file whose bytes are copied in at offset 41
   public final Image loadSplitImage(String basePath, String dataPath) {
      Image image = null;

      try {
         InputStream dataStream = this.getClass().getResourceAsStream(dataPath);
         InputStream baseStream = this.getClass().getResourceAsStream(basePath);
         DataInputStream input = new DataInputStream(dataStream);
         // The data file starts with two ints: the size of the full image buffer, then the length
         // of the patch bytes that follow.
         byte[] imageBytes = new byte[input.readInt()];
         byte[] patch = new byte[input.readInt()];
         // The base file fills the buffer from its start; the patch then overwrites the bytes from
         // offset 41 on, and only the result is decoded.
         baseStream.read(imageBytes);
         input.read(patch, 0, patch.length);
         System.arraycopy(patch, 0, imageBytes, 41, patch.length);
         dataStream.close();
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
      int[][] table = (int[][])null;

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
         // As a side effect, `frameSizes` is replaced by a new zero-filled array of the same
         // shape; the returned table is a separate array.
         frameSizes = (int[][])null;
         frameSizes = new int[rows][columns];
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
    * Takes the box size from a `frameSizes` row chosen by playerStats[9] (0 gives row 0, 1 gives
    * row 1, 2 gives row 3). Any other value keeps the previous size.
    */
   private static void layoutSpriteRect() {
      if(playerStats[9] == 0) {
         // Facings 0 and 1 swap columns 2 and 3, so the box is turned for those facings compared
         // with facings 2 and 3.
         if(facing <= 1) {
            attackBox[6] = frameSizes[0][3];
            attackBox[7] = frameSizes[0][2];
         } else {
            attackBox[6] = frameSizes[0][2];
            attackBox[7] = frameSizes[0][3];
         }
      } else if(playerStats[9] == 1) {
         if(facing <= 1) {
            attackBox[6] = frameSizes[1][3];
            attackBox[7] = frameSizes[1][2];
         } else {
            attackBox[6] = frameSizes[1][2];
            attackBox[7] = frameSizes[1][3];
         }
      } else if(playerStats[9] == 2) {
         if(facing <= 1) {
            attackBox[6] = frameSizes[3][3];
            attackBox[7] = frameSizes[3][2];
         } else {
            attackBox[6] = frameSizes[3][2];
            attackBox[7] = frameSizes[3][3];
         }
      }

      // Positions are first worked out in screen terms relative to the player and only then have
      // the camera added, so the box is stored in world coordinates.
      switch(facing) {
         case 0:
            attackBox[1] = centerX() - (attackBox[6] >> 1);
            attackBox[2] = playerY - cameraY - attackBox[7];
            break;
         case 1:
            attackBox[1] = centerX() - (attackBox[6] >> 1);
            attackBox[2] = playerY - cameraY + canvasHeight + 40;
            break;
         case 2:
            attackBox[1] = playerX - cameraX - attackBox[6];
            attackBox[2] = centerY() - attackBox[7];
            break;
         case 3:
            attackBox[1] = playerX - cameraX + canvasWidth + 40;
            attackBox[2] = centerY() - attackBox[7];
            break;
         default:
            break;
      }

      attackBox[0] = 1;
      attackBox[1] += cameraX;
      attackBox[2] += cameraY;
      attackBox[3] = 19;
      attackBox[4] = 20;
      attackBox[5] = facing;
   }

   private void loadSpriteFile(Sprite sprite, String path) {
      InputStream stream = null;
      stream = this.getClass().getResourceAsStream(path);
      sprite.load(stream);
   }

   private static void readRawGrid(Sprite sprite, String path) {
      InputStream stream = null;
      stream = path.getClass().getResourceAsStream(path);
      DataInputStream input = new DataInputStream(stream);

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
      InputStream stream = null;
      stream = path.getClass().getResourceAsStream(path);
      DataInputStream input = new DataInputStream(stream);

      for(int row = 0; row < sprite.pointData.length; ++row) {
         // The number of frames per row comes from `attackAnim`, so the target sprite's rows must
         // be at least as long as `attackAnim`'s.
         for(int frame = 0; frame <= (attackAnim.pointData[row].length >> 2) - 1; ++frame) {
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
   private static void setUnitType(int unit, int type) {
      if(enemyAnim[unit] != type) {
         enemyAnimFrame[unit] = 0;
         activeEnemies[unit][12] = 0;
         activeEnemies[unit][13] = 0;
         enemyAnim[unit] = type;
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
      if(state != 4) {
         return;
      }

      int buffTile = -1;
      int dropTile = -1;
      int spareType = 0;
      int bombTile;
      if(getMapType() == 0) {
         buffTile = 1;
         dropTile = 2;
         bombTile = 68;
      } else if(getMapType() == 1) {
         bombTile = 38;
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
            if(firstColumn + column < mapColumns && firstRow + row < mapRows) {
               tile = mapTiles[firstRow + row][firstColumn + column];
               if(tile % 1000 == dropTile) {
                  // Each matching visible tile gets a small random chance per frame, and each list
                  // is capped at three entries; every new effect lives 60 frames.
                  if(dropList.size() < 3 && randomInt(0, 100) < 2) {
                     effect = new int[]{(firstColumn + column) * 16, (firstRow + row) * 16, 0, 60};
                     dropList.addElement(effect);
                  }
               } else if(tile % 1000 == buffTile) {
                  if(buffList.size() < 3 && randomInt(0, 100) < 2) {
                     effect = new int[]{(firstColumn + column) * 16, (firstRow + row) * 16, 1, 60};
                     buffList.addElement(effect);
                  }
               } else if(tile % 1000 == bombTile) {
                  if(bombs.size() < 3 && randomInt(0, 100) < 3) {
                     int kind = randomInt(2, 4);
                     effect = new int[]{(firstColumn + column) * 16, (firstRow + row) * 16, kind, 60};
                     bombs.addElement(effect);
                  }
               }
            }
         }
      }

      // The loops run backwards so that removing an entry does not skip the next one. Effects that
      // have gone off screen are dropped at once.
      for(row = bombs.size() - 1; row >= 0; --row) {
         effect = (int[])bombs.elementAt(row);
         if(!isVisible(effect[0], effect[1], 16, 16)) {
            bombs.removeElement(effect);
         } else {
            int screenX = toScreenX(effect[0]);
            int screenY = toScreenY(effect[1]);
            graphics.drawImage(effectImages[effect[2]], screenX, screenY, 20);
            --effect[3];
            if(effect[3] > 0) {
               // A bomb picks a new random image every 15 frames of its life.
               if(effect[3] % 15 == 0) {
                  effect[2] = randomInt(2, 4);
               }

               bombs.setElementAt(effect, row);
            } else {
               bombs.removeElement(effect);
            }
         }
      }

      // Buffs and drops blink between 40 and 20 frames left
      for(row = buffList.size() - 1; row >= 0; --row) {
         effect = (int[])buffList.elementAt(row);
         if(!isVisible(effect[0], effect[1], 16, 16)) {
            buffList.removeElement(effect);
         } else {
            --effect[3];
            if(effect[3] <= 0) {
               buffList.removeElement(effect);
            } else {
               // The life is reduced before this test, so an entry is drawn at 59 to 41, hidden at
               // 40 to 21, drawn at 20 to 1, and removed at 0.
               if(effect[3] <= 20 || effect[3] > 40) {
                  int screenX = toScreenX(effect[0]);
                  int screenY = toScreenY(effect[1]);
                  graphics.drawImage(effectImages[effect[2]], screenX, screenY, 20);
               }

               buffList.setElementAt(effect, row);
            }
         }
      }

      for(row = dropList.size() - 1; row >= 0; --row) {
         effect = (int[])dropList.elementAt(row);
         if(!isVisible(effect[0], effect[1], 16, 16)) {
            dropList.removeElement(effect);
         } else {
            --effect[3];
            if(effect[3] <= 0) {
               dropList.removeElement(effect);
            } else {
               // Drops follow the same life and blink timing as buffs.
               if(effect[3] <= 20 || effect[3] > 40) {
                  int screenX = toScreenX(effect[0]);
                  int screenY = toScreenY(effect[1]);
                  graphics.drawImage(effectImages[effect[2]], screenX, screenY, 20);
               }

               dropList.setElementAt(effect, row);
            }
         }
      }

   }
}

/*
 * Draws the hero's character screens and reads their keys on a 176-pixel-wide layout. The screens
 * are an attribute panel, a four-tab grid menu (bag, tasks, talents, equipment), an action list
 * for one bag item and a wrapped description page. Each screen method reads key presses and paints
 * in the same call, so input takes effect before that frame is drawn. They share comboFlag,
 * comboIndex and active: the menu uses comboFlag as the tab and comboIndex as the cell, the action
 * list reuses comboFlag as its row, and the description page uses both to pick its text. The item
 * actions edit bagItems, equipSlots and playerStats directly.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is static, so it is shared across instances, while active, blinkCounter, comboIndex
 * and equipSlots belong to each instance.
 */
public final class GameState extends FullCanvas implements Runnable {
    /**
     * True while focus is on the tab header row of the menu, false while a grid cell has focus.
     */
    public boolean active = true;
    /**
     * Frame counter for the blinking focused cell; only its parity is read.
     */
    public int blinkCounter;

    private static int canvasHeight;

    private static int canvasWidth;

    // Selected tab of the character menu, or selected entry of the item action list.
    private static int comboFlag;

    /**
     * Key set checked by the menu for choosing a hero while in level 8.
     */
    public static final int[] defaultFlags = {1};

    /**
     * Screen selector written here: 4 when the menu is left, 17 when the action list or
     * description page is left.
     */
    public static int gameState;

    /**
     * Value 8 turns on hero selection in the menu, and a kind 2 item switches to it.
     */
    public static int levelId;

    private static int pendingState;
    // Selected cell of the current menu tab.
    public int comboIndex;

    /**
     * Saved into partyLevels[1] and [2] when a kind 2 item is used.
     */
    private static int playerX;

    private static int playerY;

    /**
     * Set true when a kind 2 item is used.
     */
    public static boolean debugMode;
    /**
     * Indices 0 to 2 hold levelId, playerX and playerY, saved before a kind 2 item moves play to
     * level 8.
     */
    public static int[] partyLevels;

    // Each element is an int[] of {kind, image, level}.
    private static Vector bagItems;

    /**
     * Index 0, 1, 3, 6 and 7 appear on the attribute panel; 2 and 4 scale the kind 0 and kind 1
     * item restores; 8 selects the hero and talent set; 9 is reset to 0 along with it.
     */
    private static int[] playerStats;

    /**
     * Row chosen by comboFlag - 1, entry by comboIndex.
     */
    private static final String[][] itemDescriptions;

    /**
     * Key set that triggers the cell or action under the cursor.
     */
    public static final int[] indexTable;

    public static final String[] messages;

    /**
     * Its width of the longest attribute caption places the value column.
     */
    public static final Font labelFont;
    /**
     * Full-screen background drawn at (0, 0).
     */
    private static Image backdropImage;
    /**
     * Action-list panel, drawn twice with a clipped slice between the copies.
     */
    private static Image frameImage;

    /**
     * Central panel whose size drives all centring and grid spacing.
     */
    private static Image backdrop;
    /**
     * Strip of four tab-header frames, cut out with drawImageClipped.
     */
    private static Image panelBg;
    /**
     * Cell frame; its size sets the grid spacing.
     */
    private static Image btnImage;

    /**
     * Task icons indexed by cell 0 to 8.
     */
    private static Image[] bowImages;
    /**
     * Per-character width used to centre four-character action labels.
     */
    public static int charWidth;
    /**
     * Line height used to space the attribute panel, the grid title and the action list.
     */
    public static int lineHeight;

    /**
     * Per task cell; 1 adds the effectImage overlay.
     */
    public static int[] itemEquipped;

    public static Font textFont;

    // Each slot holds {kind, image, occupied flag, level}.
    private int[][] equipSlots = new int[][]{
            {0, 0, 0, 0},
            {0, 0, 0, 0},
            {0, 0, 0, 0},
            {0, 0, 0, 0},
            {0, 0, 0, 0},
            {0, 0, 0, 0}
    };

    /**
     * Icons indexed by item kind, used by both bag and equipment cells.
     */
    private static Image[] effectImages2;
    /**
     * Talent icons indexed by cell.
     */
    private static Image[] shieldImages;
    /**
     * Overlay drawn on marked task and talent cells.
     */
    private static Image effectImage;

    /**
     * Indexed by the hero value in playerStats[8].
     */
    public static Actor[] heroSprites;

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
        final int x = 88 - backdrop.getWidth() / 2;
        final int y = 104 - backdrop.getHeight() / 2;
        // Splits the leftover height into seven gaps around six lines; a 130-pixel backdrop with
        // lineHeight 15 gives (130 - 90) / 7 = 5, the remainder dropped by integer division.
        final int lineSpacing = (backdrop.getHeight() - (lineHeight * labels.length)) / (labels.length + 1);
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
        drawImageAt(g, backdrop, x, y, Graphics.TOP | Graphics.LEFT);

        // Each row advances by one line height plus one gap, and label and value share that y.
        for (int i = 0; i < labels.length; i++) {
            drawOutlinedText(g, labelX, lineY + (lineHeight + lineSpacing) * i,
                    labels[i], 16777215, 0, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText(g, valueX, lineY + (lineHeight + lineSpacing) * i,
                    values[i], 16777215, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static final int[] cancelKeys;


    /** Handles input for and draws the tabbed menu of items, tasks, talents and equipment. */
    private void drawMainMenu2(final Graphics graphics) {
        // Left edge of the centred backdrop; headers, cells and icons are all offset from it.
        final int originX = 88 - backdrop.getWidth() / 2;
        final String[] menuLabels = new String[]{"物 品", "任 务", "天 赋", "装 备"};
        // Cells per tab: a 5 by 4 bag grid (20), two rows of five and four for tasks and talents
        // (9), and six equipment slots.
        int rowCount = 0;
        if (comboFlag == 0) {
            rowCount = 20;
        } else if (comboFlag == 1) {
            rowCount = 9;
        } else if (comboFlag == 2) {
            rowCount = 9;
        } else if (comboFlag == 3) {
            rowCount = 6;
        }
        // With the header focused, up and down cycle tabs 0 to 3 with wrap-around; in a grid they
        // step comboIndex by one, and stepping past either end returns to the header with
        // comboIndex 0.
        if (isAnyPressed(keysUp)) {
            if (active) {
                if (comboFlag > 0) {
                    comboFlag--;
                } else {
                    comboFlag = 3;
                }
            } else {
                if (comboIndex > 0) {
                    comboIndex--;
                } else {
                    active = true;
                    comboIndex = 0;
                }
            }
        }
        if (isAnyPressed(keysDown)) {
            if (active) {
                if (comboFlag < 3) {
                    comboFlag++;
                } else {
                    comboFlag = 0;
                }
            } else {
                if (comboIndex < rowCount - 1) {
                    comboIndex++;
                } else {
                    active = true;
                    comboIndex = 0;
                }
            }
        }
        // Left does nothing on the header; in grid tabs it moves back one row of five and from the
        // first row returns to the header, while the equipment tab steps by one.
        if (isAnyPressed(keysLeft)) {
            if (active == true) {
            } else {
                if (comboFlag != 3) {
                    if (comboIndex >= 5) {
                        comboIndex -= 5;
                    } else {
                        comboIndex = 0;
                        active = true;
                    }
                } else {
                    if (comboIndex > 0) {
                        comboIndex--;
                    } else {
                        active = true;
                        comboIndex = 0;
                    }
                }
            }
        }
        // A colorTable press enters the grid from the header, keeping comboIndex; in a grid it
        // moves forward a row of five if a cell exists there. In tabs 1 and 2, comboIndex 4 fails
        // 4 < 9 - 5 and goes to the header, since the second row stops at four cells.
        if (isAnyPressed(colorTable)) {
            if (active) {
                active = false;
            } else {
                if (comboFlag != 3) {
                    if (comboIndex < rowCount - 5) {
                        comboIndex += 5;
                    } else {
                        comboIndex = 0;
                        active = true;
                    }
                } else {
                    if (comboIndex < rowCount - 1) {
                        comboIndex++;
                    } else {
                        active = true;
                        comboIndex = 0;
                    }
                }
            }
        }
        // Cancel switches to gameState 4 and returns before anything is drawn this frame.
        if (isAnyPressed(cancelKeys)) {
            gameState = 4;
            flagActionKeys();
            return;
        }
        // Confirm acts only when a cell has focus, otherwise it falls through to drawing;
        // flagActionKeys runs before the tab check, even when the chosen cell turns out empty.
        if (isAnyPressed(indexTable)) {
            if (!active) {
                flagActionKeys();
                switch (comboFlag) {
                    case 0:
                        // Screen 18 opens only when bagItems has an element at comboIndex, the
                        // index drawItemActions reads; an empty bag or a blank cell does nothing.
                        if (bagItems.size() != 0) {
                            if (bagItems.size() < comboIndex + 1) {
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
                        if (equipSlots[comboIndex][2] == 0) {
                            return;
                        }
                        setScreen(20);
                        return;
                }
                return;
            }
        }
        // In level 8 a defaultFlags press picks the hero in groups of three cells: comboIndex 0 to
        // 2 gives 0, 3 to 5 gives 1, 6 to 8 gives 2. It is checked on every tab, even with the
        // header focused.
        if (levelId == 8) {
            if (isAnyPressed(defaultFlags)) {
                playerStats[8] = comboIndex / 3;
                playerStats[9] = 0;
                setCurrentSprite(heroSprites[playerStats[8]], playerStats[8], playerStats[9]);
            }
        }
        // Unselected headers are drawn before the backdrop and the selected one after it, so only
        // the active tab overlaps the panel.
        drawImageAt(graphics, backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 4; i++) {
            if (comboFlag != i) {
                // The source steps by width/4 + 1 while the screen steps by width/4; a 203-pixel
                // strip gives 50-pixel frames read at 0, 51, 102 and 153 and drawn 50 pixels
                // apart.
                drawImageClipped(panelBg,
                        i * (panelBg.getWidth() / 4 + 1),
                        0, panelBg.getWidth() / 4, panelBg.getHeight(),
                        graphics, originX + i * (panelBg.getWidth() / 4), 1);
            }
        }
        drawImageAt(graphics, backdrop, originX, 28, Graphics.TOP | Graphics.LEFT);
        drawImageClipped(panelBg,
                comboFlag * (panelBg.getWidth() / 4 + 1),
                0, panelBg.getWidth() / 4, panelBg.getHeight(),
                graphics, originX + comboFlag * (panelBg.getWidth() / 4), 3);

        drawOutlinedText(graphics, 88, 35, menuLabels[comboFlag],
                16777215, 0, Graphics.TOP | Graphics.HCENTER);
        // Five columns with six equal gaps, and four rows with five gaps below one text line; a
        // 150-wide backdrop with 20-wide buttons gives (150 - 100) / 6 = 8.
        final int hSpacing = (backdrop.getWidth() - (5 * btnImage.getWidth())) / 6;
        final int vSpacing = (backdrop.getHeight() - lineHeight - 4 * btnImage.getHeight()) / 5;
        if (comboFlag == 0) {

            // Cell (col, row) sits at originX + hSpacing + (hSpacing + button width) * col and 35
            // + vSpacing + (vSpacing + button height) * row + 5; icons are inset 2 pixels and
            // overlays drawn 4 pixels down.
            for (int col = 0; col < 5; col++) {
                for (int row = 0; row < 4; row++) {
                    if (active == false) {
                        // The focused cell blinks: blinkCounter advances only in this branch, once
                        // per frame, and the frame is drawn on even counts.
                        if (col == comboIndex % 5 && row == comboIndex / 5) {
                            blinkCounter++;
                            if (blinkCounter % 2 == 0) {
                                drawImageAt(graphics, btnImage,
                                        originX + hSpacing + (hSpacing + btnImage.getWidth()) * col,
                                        35 + vSpacing + (vSpacing + btnImage.getHeight()) * row + 5,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            drawImageAt(graphics, btnImage,
                                    originX + hSpacing + (hSpacing + btnImage.getWidth()) * col,
                                    35 + vSpacing + (vSpacing + btnImage.getHeight()) * row + 5,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        drawImageAt(graphics, btnImage,
                                originX + hSpacing + (hSpacing + btnImage.getWidth()) * col,
                                35 + vSpacing + (vSpacing + btnImage.getHeight()) * row + 5,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            int itemSlot = 0;
            // Icons follow their Vector index with the same cell formula and are picked by item
            // kind; they are drawn outside the blink test, so a selected item's icon stays visible
            // while only its frame flashes.
            for (int i = bagItems.size() - 1; i >= 0; i--) {
                final int[] item = (int[]) bagItems.elementAt(i);

                final int col = i % 5;
                final int row = i / 5;

                graphics.drawImage(effectImages2[item[0]],
                        originX + hSpacing + (hSpacing + btnImage.getWidth()) * col + 2,
                        35 + vSpacing + (vSpacing + btnImage.getHeight()) * row + 5 + 2,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else if (comboFlag == 1) {

            // Task cells show bowImages by cell index, and the overlay for itemEquipped 1 appears
            // only while a cell has focus.
            for (int i = 0; i < 2; i++) {
                // The second row holds only four cells.
                for (int k = 0; i == 1 ? k < 4 : k < 5; k++) {

                    if (active == false) {
                        if (k == comboIndex % 5 && i == comboIndex / 5) {
                            blinkCounter++;
                            if (blinkCounter % 2 == 0) {
                                drawImageAt(graphics, btnImage,
                                        originX + hSpacing + (hSpacing + btnImage.getWidth()) * k,
                                        35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5,
                                        Graphics.TOP | Graphics.LEFT);
                                drawImageAt(graphics, bowImages[i * 5 + k],
                                        originX + hSpacing + (hSpacing + btnImage.getWidth()) * k + 2,
                                        35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5 + 2,
                                        Graphics.TOP | Graphics.LEFT);
                                if (itemEquipped[i * 5 + k] == 1) {
                                    drawImageAt(graphics, effectImage,
                                            originX + hSpacing + (hSpacing + btnImage.getWidth()) * k,
                                            35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5 + 4,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        } else {
                            drawImageAt(graphics, btnImage,
                                    originX + hSpacing + (hSpacing + btnImage.getWidth()) * k,
                                    35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5,
                                    Graphics.TOP | Graphics.LEFT);
                            drawImageAt(graphics, bowImages[i * 5 + k],
                                    originX + hSpacing + (hSpacing + btnImage.getWidth()) * k + 2,
                                    35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5 + 2,
                                    Graphics.TOP | Graphics.LEFT);
                            if (itemEquipped[i * 5 + k] == 1) {
                                drawImageAt(graphics, effectImage,
                                        originX + hSpacing + (hSpacing + btnImage.getWidth()) * k,
                                        35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5 + 4,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        drawImageAt(graphics, btnImage,
                                originX + hSpacing + (hSpacing + btnImage.getWidth()) * k,
                                35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5,
                                Graphics.TOP | Graphics.LEFT);
                        drawImageAt(graphics, bowImages[i * 5 + k],
                                originX + hSpacing + (hSpacing + btnImage.getWidth()) * k + 2,
                                35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5 + 2,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else if (comboFlag == 2) {
            // Marks the talent cells of the hero in playerStats[8]: 0 owns cells 0 to 2, 1 owns
            // cells 3 to 5 (row 0 columns 3 and 4, row 1 column 0), 2 owns cells 6 to 8, matching
            // the comboIndex / 3 choice above.
            int[][] shimaisiPower;
            shimaisiPower = null;
            if (playerStats[8] == 0) {
                shimaisiPower = new int[][]{{1, 1, 1, 0, 0}, {0, 0, 0, 0, 0}};
            } else if (playerStats[8] == 1) {
                shimaisiPower = new int[][]{{0, 0, 0, 1, 1}, {1, 0, 0, 0, 0}};
            } else if (playerStats[8] == 2) {
                shimaisiPower = new int[][]{{0, 0, 0, 0, 0}, {0, 1, 1, 1, 0}};
            }
            for (int i = 0; i < 2; i++) {
                // The second row holds only four cells.
                for (int k = 0; i == 1 ? k < 4 : k < 5; k++) {
                    if (active == false) {
                        if (k == comboIndex % 5 && i == comboIndex / 5) {
                            blinkCounter++;
                            if (blinkCounter % 2 == 0) {
                                drawImageAt(graphics, btnImage,
                                        originX + hSpacing + (hSpacing + btnImage.getWidth()) * k,
                                        35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5,
                                        Graphics.TOP | Graphics.LEFT);
                                drawImageAt(graphics,
                                        shieldImages[i * 5 + k],
                                        originX + hSpacing + (hSpacing + btnImage.getWidth()) * k + 2,
                                        35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5 + 2,
                                        Graphics.TOP | Graphics.LEFT);
                                // Cells marked 0 get the overlay, so the current hero's three
                                // talents are the plain ones.
                                if (shimaisiPower[i][k] == 0) {
                                    drawImageAt(graphics, effectImage,
                                            originX + hSpacing + (hSpacing + btnImage.getWidth()) * k,
                                            35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5 + 4,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        } else {
                            drawImageAt(graphics, btnImage,
                                    originX + hSpacing + (hSpacing + btnImage.getWidth()) * k,
                                    35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5,
                                    Graphics.TOP | Graphics.LEFT);
                            drawImageAt(graphics,
                                    shieldImages[i * 5 + k],
                                    originX + hSpacing + (hSpacing + btnImage.getWidth()) * k + 2,
                                    35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5 + 2,
                                    Graphics.TOP | Graphics.LEFT);
                            if (shimaisiPower[i][k] == 0) {
                                drawImageAt(graphics, effectImage,
                                        originX + hSpacing + (hSpacing + btnImage.getWidth()) * k,
                                        35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5 + 4,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // The hint asks for key 1 and pairs with the defaultFlags check; it is
                        // redrawn at the same spot for every cell while a talent cell has focus in
                        // level 8.
                        if (levelId == 8) {
                            drawOutlinedText(graphics, 88, 158, "按1键选用",
                                    16777215, 0, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        drawImageAt(graphics, btnImage,
                                originX + hSpacing + (hSpacing + btnImage.getWidth()) * k,
                                35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5,
                                Graphics.TOP | Graphics.LEFT);
                        drawImageAt(graphics,
                                shieldImages[i * 5 + k],
                                originX + hSpacing + (hSpacing + btnImage.getWidth()) * k + 2,
                                35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5 + 2,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else if (comboFlag == 3) {

            // Selected cell: h is its column, j its row.
            int j = 0;
            int h = 0;
            int pitchCnt = 0;
            int startHH = 0;
            int startCol = 0;
            // Maps comboIndex to column h and row j: 0 is (2, 0), 1 and 2 are columns 1 and 2 of
            // row 1, 3 is (3, 2), 4 and 5 are columns 2 and 3 of row 3.
            if (comboIndex == 0) {
                h = 2;
                j = 0;
            } else if (comboIndex == 1) {
                h = 1;
                j = 1;
            } else if (comboIndex == 2) {
                h = 2;
                j = 1;
            } else if (comboIndex == 3) {
                h = 3;
                j = 2;
            } else if (comboIndex == 4) {
                h = 2;
                j = 3;
            } else if (comboIndex == 5) {
                h = 3;
                j = 3;
            }

            // Each row lists its cell count, first column and first equipment slot.
            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    pitchCnt = 1;
                    startCol = 2;
                    startHH = 0;
                } else if (i == 1) {
                    pitchCnt = 2;
                    startCol = 1;
                    startHH = 1;
                } else if (i == 2) {
                    pitchCnt = 1;
                    startCol = 3;
                    startHH = 3;
                } else if (i == 3) {
                    pitchCnt = 2;
                    startCol = 2;
                    startHH = 4;
                }
                // The slot is startHH + k - startCol; row 3, column 3 gives 4 + 3 - 2 = 5, the
                // slot comboIndex 5 selects, so slot numbers and comboIndex agree.
                for (int k = startCol; k < startCol + pitchCnt; k++) {

                    if (active == false) {
                        if (k == h && i == j) {
                            blinkCounter++;
                            if (blinkCounter % 2 == 0) {
                                drawImageAt(graphics, btnImage,
                                        originX + hSpacing + (hSpacing + btnImage.getWidth()) * k,
                                        35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5,
                                        Graphics.TOP | Graphics.LEFT);
                                // Only occupied slots show an icon, taken from effectImages2 by
                                // the stored kind.
                                if (equipSlots[startHH + k - startCol][2] == 1) {
                                    drawImageAt(graphics, effectImages2[equipSlots[startHH + k - startCol][0]],
                                            originX + hSpacing + (hSpacing + btnImage.getWidth()) * k + 2,
                                            35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5 + 2,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        } else {
                            drawImageAt(graphics, btnImage,
                                    originX + hSpacing + (hSpacing + btnImage.getWidth()) * k,
                                    35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5,
                                    Graphics.TOP | Graphics.LEFT);
                            if (equipSlots[startHH + k - startCol][2] == 1) {
                                drawImageAt(graphics, effectImages2[equipSlots[startHH + k - startCol][0]],
                                        originX + hSpacing + (hSpacing + btnImage.getWidth()) * k + 2,
                                        35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5 + 2,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        drawImageAt(graphics, btnImage,
                                originX + hSpacing + (hSpacing + btnImage.getWidth()) * k,
                                35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5,
                                Graphics.TOP | Graphics.LEFT);
                        if (equipSlots[startHH + k - startCol][2] == 1) {
                            drawImageAt(graphics, effectImages2[equipSlots[startHH + k - startCol][0]],
                                    originX + hSpacing + (hSpacing + btnImage.getWidth()) * k + 2,
                                    35 + vSpacing + (vSpacing + btnImage.getHeight()) * i + 5 + 2,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
        // The details label appears only while a cell has focus, matching the confirm handling
        // above.
        if (active) {
            setToastMessages((String) null, "返回");
        } else {
            setToastMessages("详情", "返回");
        }
    }

    /** Handles input for and draws the action list of the selected bag item. */
    private void drawItemActions(final Graphics graphics) {
        // comboIndex is still the bag cell chosen in the menu.
        final int[] currentItem = (int[]) bagItems.elementAt(comboIndex);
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
        // The else-if chain handles one key per frame; left and colorTable cycle comboFlag through
        // the actions with wrap-around, so left from 0 goes to 3.
        if (isAnyPressed(keysLeft)) {
            if (comboFlag > 0) {
                comboFlag--;
            } else {
                comboFlag = actionCount - 1;
            }
        } else if (isAnyPressed(colorTable)) {
            if (comboFlag < actionCount - 1) {
                comboFlag++;
            } else {
                comboFlag = 0;
            }
        } else if (isAnyPressed(cancelKeys)) {
            // Backing out resets comboFlag to 0, the bag tab value the menu reads as its tab.
            flagActionKeys();
            comboFlag = 0;
            gameState = 17;
            return;
        } else if (isAnyPressed(indexTable)) {
            // comboFlag here is the highlighted action row.
            switch (comboFlag) {
                case 0:
                    setScreen(20);
                    return;
                case 1:
                    final int[] tmpItem;
                    if ((tmpItem = (int[]) bagItems.elementAt(comboIndex))[0] == 0) {
                        // Adds playerStats[2] * 10 * (30 + r) / 100 in integer math, multiplying
                        // first; playerStats[2] 50 and r 5 give 50 * 10 * 35 / 100 = 175. Kind 1
                        // does the same for index 3 from index 4.
                        playerStats[1] += playerStats[2] * 10 * (30 + randomInRange(1, 10)) / 100;
                        bagItems.removeElementAt(comboIndex);
                    } else if (tmpItem[0] == 1) {
                        playerStats[3] += playerStats[4] * 10 * (30 + randomInRange(1, 10)) / 100;
                        bagItems.removeElementAt(comboIndex);
                    } else if (tmpItem[0] == 2) {
                        // Saves levelId and the player position before switching to level 8, and
                        // returns via setScreen(4) without the shared reset below.
                        bagItems.removeElementAt(comboIndex);
                        partyLevels[0] = levelId;
                        partyLevels[1] = playerX;
                        partyLevels[2] = playerY;
                        debugMode = true;
                        levelId = 8;
                        setScreen(4);
                        return;
                    } else {
                        // Map the item kind to its equipment slot.
                        int slotIndex = 0;
                        switch (tmpItem[0]) {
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
                        if (equipSlots[slotIndex][2] == 0) {
                            equipSlots[slotIndex][0] = tmpItem[0];
                            equipSlots[slotIndex][1] = tmpItem[1];
                            equipSlots[slotIndex][2] = 1;
                            equipSlots[slotIndex][3] = tmpItem[2];
                            bagItems.removeElementAt(comboIndex);
                            addPieceStats(slotIndex);
                        } else {
                            // Swap the equipped piece with the bag item.
                            removePieceStats(slotIndex);
                            // removePieceStats ran while the slot still held the old piece and
                            // addPieceStats runs after the new one is written. The old piece's
                            // fields go back into the same bag array, keeping its bag position.
                            final int tmpKind = equipSlots[slotIndex][0];
                            final int tmpImg = equipSlots[slotIndex][1];
                            final int tmpLevel = equipSlots[slotIndex][3];
                            equipSlots[slotIndex][0] = tmpItem[0];
                            equipSlots[slotIndex][1] = tmpItem[1];
                            equipSlots[slotIndex][3] = tmpItem[2];
                            tmpItem[0] = tmpKind;
                            tmpItem[1] = tmpImg;
                            tmpItem[2] = tmpLevel;
                            bagItems.setElementAt(tmpItem, comboIndex);
                            addPieceStats(slotIndex);
                        }
                    }
                    // Every use or equip path except kind 2 ends here, back to gameState 17 with
                    // comboFlag 0.
                    comboFlag = 0;
                    gameState = 17;
                    return;
                case 2:
                    // Discarding changes no stats; later items shift down one index.
                    bagItems.removeElementAt(comboIndex);
                    comboFlag = 0;
                    gameState = 17;
                    return;
                case 3:
                    comboFlag = 0;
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
        // Five gaps around four lines in the 122-pixel panel; lineHeight 14 gives (122 - 56) / 5 =
        // 13, so rows start at 59, 86, 113 and 140.
        final int verticalGap = (122 - actionCount * lineHeight) / (actionCount + 1);
        final int actionY = 43 + verticalGap + 3;
        for (int i = 0; i < actions.length; i++) {
            graphics.drawString(actions[i], actionX,
                    actionY + i * (verticalGap + lineHeight), Graphics.TOP | Graphics.LEFT);
        }

        // The highlighted action is redrawn over its plain copy in colour 10027008, which stays
        // set on graphics afterwards.
        graphics.setColor(10027008);
        graphics.drawString(actions[comboFlag], actionX,
                actionY + comboFlag * (verticalGap + lineHeight), Graphics.TOP | Graphics.LEFT);
        setToastMessages("确定", "返回");
    }

    /** Draws the description text of the selected entry. */
    private void drawDescription(final Graphics graphics) {
        // For an even backdrop width, 176 - 2 * originX equals that width, so text wraps at width
        // minus 20 and starts 10 pixels in; width 150 gives originX 13 and wrap width 130.
        final int originX = 88 - backdrop.getWidth() / 2;
        // comboFlag - 1 picks the row: tab 1 reads row 0, tab 2 row 1, tab 3 row 2.
        final String[] wrappedLines = MainMIDlet.wrapText(
                itemDescriptions[comboFlag - 1][comboIndex], textFont, 176 - (originX << 1) - 20);
        drawImageAt(graphics, backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawImageAt(graphics, backdrop, originX, 10, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        // Each y depends only on its index, so drawing last to first changes nothing; the step is
        // lineHeight2.
        for (int i = wrappedLines.length - 1; i >= 0; i--) {
            graphics.drawString(wrappedLines[i], originX + 10, 20 + i * lineHeight2,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Input is read after painting, so the frame that handles cancel still shows the text;
        // comboFlag and comboIndex are left unchanged.
        if (isAnyPressed(cancelKeys)) {
            gameState = 17;
            setToastMessages("确定", "返回");
            flagActionKeys();
        } else {
            setToastMessages((String) null, "返回");
        }
    }

    /**
     * Line step for description text.
     */
    private static int lineHeight2;
    /**
     * Cursor keys: up and down step by one; keysLeft and colorTable move back and forward by rows
     * in grids and by one in the action list.
     */
    public static final int[] keysUp;
    public static final int[] keysDown;
    public static final int[] keysLeft;
    public static final int[] colorTable;
}

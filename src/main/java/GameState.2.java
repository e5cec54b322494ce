/*
 * Runs a full-screen 176x208 game on a FullCanvas. Each paint first turns the key masks filled by
 * the key callbacks into per-key states, then switches on gameState to draw one screen and read
 * its input, and last draws the bottom toasts and the Transition overlay. Screens change through
 * setScreen or by writing gameState directly. Several screens set exitRequested and start a
 * Transition fade, then switch only once the fade has ended. Most state is static and shared
 * between screens; frameCounter in particular is a scroll offset, a page offset or a frame tick,
 * depending on which screen is active.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All input is read inside paint rather than in the key callbacks, so one key-state update and one
 * screen step happen per repaint, and the Runnable loop that drives repaints sets the game speed.
 */
public final class GameState extends FullCanvas implements Runnable {
    /**
     * Each of these public int tables lists key indices into buffDur that isAnyHeld or
     * isAnyPressed scan; in play keysLeft, colorTable, keysUp and keysDown select facings 0 to 3.
     */
    public static final int[] keysLeft;
    public static final int[] colorTable;
    public static final int[] keysUp;
    public static final int[] keysDown;
    public static final int[] speedTable;
    public static final int[] gridIndices;
    public static final int[] keyMenu;
    public static final int[] indexTable;
    public static final int[] confirmKeys;
    public static final int[] cancelKeys;
    private static String savedText;
    private static String spareText;
    private static String noteText;
    /**
     * canvasWidth and canvasHeight serve as the player's collision width and height in the
     * overlap, passability, clamping and snapping code, not as the screen size.
     */
    private static int canvasWidth;
    private static int canvasHeight;
    public static final String[] textTable;
    private static int counter;
    private static int limit;
    public int comboIndex;
    public int[] anchor = new int[3];
    /**
     * The bit for each key index is set by keyReleased; updateKeyStates reads it as a release mask
     * and clears it every frame.
     */
    private int idleTicks = 0;
    public int[] itemSlots = new int[50];
    public static Graphics screenGraphics;
    public static int gameState;
    private static String message;
    private static String recordValue;
    public static Font textFont;
    private static int lineHeight2;
    // per-key state bits: 2 = pressed this frame, 4 = held
    public static int[] buffDur;
    private static boolean autoFire;
    private static int battery;
    private static int inventory;
    private static Image[] frameImages;
    /**
     * Set when a screen starts a fade-out, so the screen switch waits until Transition.isActive
     * turns false.
     */
    private static boolean exitRequested;
    /**
     * Shared counter: the first visible line on the help and NPC-talk screens, and a tick on the
     * in-game screen, where its parity makes the exit marker blink.
     */
    public static int frameCounter;
    public static int menuSelection;
    public static int secCounter;
    private static int comboFlag;
    private static Image spriteSheet;
    private static Image backdropImage;
    private static Image titleImage;
    private static Image backdrop;
    private static Image coinIcon;
    private static Image cloudImage;
    private static Image arrowIcon;
    private static Image donghuaD;
    private static Image[] buttonImages;
    private static Image[] heroImages;
    private static boolean menuOpen;
    private static int animationIndex;
    public static String[] helpLines;
    /**
     * Number of help lines that fit on the panel; when the text is shorter, the help screen draws
     * without scrolling.
     */
    private static int cursorRow;
    public static int coins;
    private static int mapCols;
    private static int mapRows;
    private static int mapWidth;
    private static int mapHeight;
    private static int bonusTimer;
    /**
     * playerX and playerY are the player's map position in pixels, clamped against mapWidth and
     * mapHeight while moving.
     */
    private static int cameraMaxX;
    private static int playerX;
    private static int playerY;
    private static int attackX;
    private static int attackY;
    private static Image bannerImage;
    private static Image[] npcImages;
    private static Image effectImage;
    public static int levelId;
    private static boolean blockedFlag;
    /**
     * 0 to 3, the direction that keysLeft, colorTable, keysUp and keysDown select in play; facings
     * 0 and 1 move along y, facings 2 and 3 along x.
     */
    public static int facing;
    private static int animFrame;
    private static int animRow;
    private static Vector arrowList;
    /**
     * Index 1 ends the game when it reaches zero or less, and indices 8 and 9 choose how an attack
     * starts.
     */
    private static int[] playerStats;
    private static int[] attackBox;
    public static Sprite bgLayer;
    public static Sprite attackSkill;
    public static Sprite attackAnim;
    public static Sprite activeSprites;
    public static Sprite bgSprite;
    private static Image[] effectImages2;
    public Image backImage;
    public static boolean debugMode;
    /**
     * Holds the level, x and y that the level-8 exit marker restores.
     */
    public static int[] partyLevels;
    /**
     * Each element is a line whose first two characters are a two-digit portrait index and whose
     * remainder is the text.
     */
    private Vector dialogLines = new Vector();
    private int dialogIndex;
    private String currentLine;
    /**
     * dialogOptions is the current line wrapped to 112 pixels; optionIndex is the first wrapped
     * row on the current page.
     */
    private String[] dialogOptions;
    private int optionIndex;
    private int linesPerPage;
    /**
     * Number of rows drawn on the current dialog page in the last frame, which tells the key
     * handler whether the line has been fully shown.
     */
    private int turnCount = 0;

    /**
     * Clears the SmsPrompt confirmation flag and autoFire on any release, then records the release
     * bit; keys outside the mapping are ignored after the flag is cleared.
     */
    public final void keyReleased(int key) {
        SmsPrompt.overrideSound = false;
        int keyIndex;
        if ((keyIndex = mapKey(key)) == -1) {
            return;
        }
        // The bit stays set until the next updateKeyStates, so a release that comes between frames
        // is not lost.
        inventory |= 1 << keyIndex;
        autoFire = false;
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
                drawRankings(g);
                break;
            case 6:
            case 7:
                {
                    // Cancel returns to the pause menu when the help was opened from it
                    // (menuOpen), otherwise to the main menu.
                    if (isAnyPressed(cancelKeys)) {
                        helpLines = null;
                        if (menuOpen) {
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
                    int panelX = 88 - backdrop.getWidth() / 2;

                    drawImageAt(g, backdropImage, 0, 0, 20);
                    drawImageAt(g, backdrop, panelX, 10, 20);
                    // Short text path: all lines fit, so they are drawn once with no scroll keys
                    // and no arrows.
                    if (helpLines.length <= cursorRow) {
                        g.setColor(0);
                        g.drawString(gameState == 6 ? "\u6e38\u620f\u5e2e\u52a9" : "\u5173\u4e8e\u4fe1\u606f", 88, 15, 17);
                        for (int i = helpLines.length - 1; i >= 0; --i) {
                            g.drawString(helpLines[frameCounter + i], panelX + 3 + 10, 31 + i * lineHeight2, 20);
                        }
                        break;
                    }
                    // Scrolls one line per press and clamps the offset; with 10 lines and
                    // cursorRow 6, frameCounter stays between 0 and 4.
                    if (isAnyPressed(colorTable)) {
                        ++frameCounter;
                        if (frameCounter >= (helpLines.length - cursorRow)) {
                            frameCounter = helpLines.length - cursorRow;
                        }
                    }
                    if (isAnyPressed(keysLeft)) {
                        --frameCounter;
                        if (frameCounter < 0) {
                            frameCounter = 0;
                        }
                    }

                    g.setColor(0);
                    g.drawString(gameState == 6 ? "\u6e38\u620f\u5e2e\u52a9" : "\u5173\u4e8e\u4fe1\u606f", 88, 19, 17);
                    for (int i = cursorRow - 1; i >= 0; --i) {
                        g.drawString(helpLines[frameCounter + i], panelX + 6 + 10, 43 + i * lineHeight2, 20);
                    }
                    // Places the arrows 13 pixels above the bottom of the panel, which starts at y
                    // 10.
                    int arrowY = 10 + backdrop.getHeight() - 13;
                    g.setColor(39168);
                    // scroll-down arrow
                    if (frameCounter != helpLines.length - cursorRow) {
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
                setToastMessages((String) null, "\u8fd4\u56de");

                // The stats screen writes gameState directly instead of calling setScreen, and
                // clears both toasts on the way back.
                if (isAnyPressed(cancelKeys)) {
                    flagActionKeys();
                    gameState = 4;
                    setToastMessages((String) null, (String) null);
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
                // Only the gridIndices keys resume play from the pause screen.
                if (isAnyPressed(gridIndices)) {
                    gameState = 4;
                }
                break;
            case 11: {
                // Holding cancel starts a fade-out; the switch to the main menu waits for the fade
                // to finish, as checked further below.
                if (isAnyHeld(cancelKeys)) {
                    exitRequested = true;
                    flagActionKeys();
                    Transition.start(true, 3);
                    break;
                }
                drawGameFrame(g);
                drawFooter(g);
                String[] cellDirections2 = {"", "\u6e38\u620f\u7ed3\u675f"};

                // The shift binds after the subtraction, so with a 16-pixel font the text is drawn
                // at 20 + 96 = 116.
                drawOutlinedText(g, 88, 20 + (208 - textFont.getHeight() >> 1), cellDirections2[1], 0, 16777215, 17);

                // Runs on the first frame after the fade-out ends: state is reset, the main menu
                // opens and a fade-in starts.
                if (exitRequested && !Transition.isActive()) {
                    clearState();
                    exitRequested = false;
                    menuOpen = false;
                    setScreen(2);
                    Transition.start(false, 3);
                }
                break;
            }
            case 10:
                if (isAnyHeld(cancelKeys)) {
                    exitRequested = true;
                    flagActionKeys();
                    Transition.start(true, 3);
                    break;
                }
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawFooter(g);
                String[] cellDirections = {"", "\u6e38\u620f\u901a\u5173"};
                drawOutlinedText(g, 88, 20 + (208 - textFont.getHeight() >> 1), cellDirections[1], 0, 16777215, 17);
                if (exitRequested && !Transition.isActive()) {
                    clearState();
                    exitRequested = false;
                    menuOpen = false;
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
                if (SmsPrompt.overrideShown) {
                    // The message is chosen by score minus one, so score must be at least 1
                    // whenever overrideShown is set.
                    String[] msgLines = SmsPrompt.wrapText(SmsPrompt.overrideMessages[SmsPrompt.score - 1], textFont, 160);
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(16777215);
                    for (int i = msgLines.length - 1; i >= 0; --i) {
                        g.drawString(msgLines[i], 88, 8 + i * (textFont.getHeight() + 3), 17);
                    }
                    SmsPrompt.overrideMessageInterval++;
                    // The message has to stay up for more than 20 frames before the confirmation
                    // flag is accepted.
                    if (SmsPrompt.overrideMessageInterval > 20) {
                        SmsPrompt.paused = true;
                    }
                    // accept only after the message has been shown for a while and confirmed
                    if (SmsPrompt.overrideShown && SmsPrompt.overrideSound && SmsPrompt.paused) {
                        SmsPrompt.overrideShown = false;
                        SmsPrompt.paused = false;
                        SmsPrompt.overrideMessageInterval = 0;
                        // When sending fails, the player is sent to level 8 on the main menu with
                        // score lowered by one; when it succeeds, the score is saved.
                        if (!SmsPrompt.sendSms("10225", "51153")) {
                            levelId = 8;
                            SmsPrompt.score--;
                            clearState();
                            setScreen(2);
                            return;
                        }
                        SmsPrompt.saveScore();
                    }
                    return;
                }

                // Reaching levels 5, 3, 20 and 25 raises score to at least 1, 2, 3 and 4; the
                // score is never lowered here.
                switch (levelId) {
                    case 5:
                        if (SmsPrompt.score < 1) {
                            SmsPrompt.setScore(1);
                        }
                        break;
                    case 3:
                        if (SmsPrompt.score < 2) {
                            SmsPrompt.setScore(2);
                        }
                        break;
                    case 20:
                        if (SmsPrompt.score < 3) {
                            SmsPrompt.setScore(3);
                        }
                        break;
                    case 25:
                        if (SmsPrompt.score < 4) {
                            SmsPrompt.setScore(4);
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
                drawEnemies(g);
                paintPlayer(g, true, true);
                updateEntities();
                drawEntities(g, true);
                drawExplosions(g, true);
                updateShot(g, true);
                drawBackground(g);
                drawDrops(g);
                drawArrows(g, true);
                paintBombs(g, true);
                paintBullets(g, true);
                paintProjectiles(g, true);
                drawShots(g);
                drawSparkles(g);
                tickMessage();
                drawHelp(g);
                if (bannerImage.getHeight() == 80) {
                    drawSnow(g);
                }
                drawProgressBars(g);
                drawCountdown(12, 2);
                drawDigit(g, 3, 201, 1, 2629363);

                ++secCounter;
                ++frameCounter;
                g.setClip(0, 0, 176, 208);

                // exit marker on level 8 that returns the player to the saved level and position
                if (levelId == 8 && debugMode) {
                    // Drawn only when the tile is visible, and only on even frames, which makes it
                    // blink.
                    if (isOnScreen(16, 80, 16, 16) && frameCounter % 2 == 0) {
                        drawImageAt(g, effectImages2[2], offsetX(20), offsetY(78), 20);
                    }
                    // Stepping onto the 16x16 box at (16, 80) leaves level 8 and restores the
                    // level and position saved in partyLevels.
                    if (overlaps(playerX, playerY, canvasWidth, canvasHeight, 16, 80, 16, 16)) {
                        debugMode = false;
                        levelId = partyLevels[0];
                        playerX = partyLevels[1];
                        playerY = partyLevels[2];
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
                if (isAnyPressed(confirmKeys)) {
                    setScreen(3);
                    flagActionKeys();
                    break;
                }
                // Special stages block the stats screen, the screen-17 menu and level select; the
                // pause menu is always available.
                if (isAnyPressed(cancelKeys) && !isSpecialStage()) {
                    flagActionKeys();
                    setScreen(15);
                    break;
                }
                if (isAnyPressed(gridIndices) && !isSpecialStage()) {
                    if (levelId == 8) {
                        comboFlag = 2;
                        comboIndex = 0;
                    }
                    setScreen(17);
                    flagActionKeys();
                    break;
                }
                if (isAnyPressed(keyMenu) && !isSpecialStage()) {
                    setScreen(100);
                    flagActionKeys();
                    break;
                }
                // Movement and attack input run only while no skill animation plays and no arrows
                // are in flight; the return statements below skip the toast and transition
                // overlay.
                if (activeSprites != attackSkill && arrowList.size() <= 0) {
                    if (activeSprites == attackAnim && animRow >= 6 && animRow <= 8) {
                        return;
                    }
                    // The step size is the current animation frame's offset, so movement speed
                    // follows the sprite data.
                    int frameX = getFrameX(animFrame, animRow, activeSprites);
                    int frameY = getFrameY(animFrame, animRow, activeSprites);

                    if (activeSprites == bgLayer && (animRow == 0 || animRow == 1)) {
                        frameX = 0;
                    }

                    // keep the player inside the map
                    if (playerX + frameX < 0) {
                        playerX = -frameX;
                    } else if (playerX + frameX + canvasWidth > mapWidth - 1) {
                        playerX = mapWidth - 1 - frameX - canvasWidth;
                    }
                    if (playerY + frameY < 0) {
                        playerY = -frameY;
                    } else if (playerY + frameY + canvasHeight > mapHeight - 1) {
                        playerY = mapHeight - 1 - frameY - canvasHeight;
                    }

                    if (isAnyHeld(keysLeft)) {
                        // The first press in a new direction only turns the player; movement
                        // starts on the frames where facing already matches.
                        if (facing == 0 && playerY >= 0) {
                            if (!blockedFlag) {
                                if (canPass2(playerX + frameX, playerY + frameY, canvasWidth, canvasHeight, facing, 99)) {
                                    playerY += frameY;
                                    // followPlayer receives the same delta, so anything following
                                    // the player moves by the same step.
                                    followPlayer(0, 0, frameY);
                                } else if (playerY < 0) {
                                    playerY = 0;
                                }
                            }
                            // The mode numbers for walking and standing swap when attackAnim is
                            // the active sprite set.
                            if (activeSprites == attackAnim) {
                                setMode(3);
                            } else {
                                setMode(0);
                            }
                        } else {
                            facing = 0;
                            if (activeSprites == attackAnim) {
                                setMode(0);
                            } else {
                                setMode(3);
                            }
                        }
                    } else if (isAnyHeld(colorTable)) {
                        if (facing == 1 && playerY < mapHeight) {
                            if (!blockedFlag) {
                                if (canPass2(playerX + frameX, playerY + frameY, canvasWidth, canvasHeight, facing, 99)) {
                                    playerY += frameY;
                                    followPlayer(0, 0, frameY);
                                } else if ((playerY + canvasHeight) % 16 != 0) {
                                    // snap to the next tile row
                                    playerY = ((playerY + canvasHeight >> 4) + 1 << 4) - canvasHeight;
                                }
                            }
                            if (activeSprites == attackAnim) {
                                setMode(4);
                            } else {
                                setMode(1);
                            }
                        } else {
                            facing = 1;
                            if (activeSprites == attackAnim) {
                                setMode(1);
                            } else {
                                setMode(4);
                            }
                        }
                    } else if (isAnyHeld(keysUp)) {
                        if (facing == 2 && playerX >= 0) {
                            if (!blockedFlag) {
                                if (canPass2(playerX + frameX, playerY + frameY, canvasWidth, canvasHeight, facing, 99)) {
                                    playerX += frameX;
                                    followPlayer(0, frameX, 0);
                                } else {
                                    // Rounds down to the tile column when blocked; 37 becomes 32.
                                    playerX = playerX >> 4 << 4;
                                }
                            }
                            if (activeSprites == attackAnim) {
                                setMode(5);
                            } else {
                                setMode(2);
                            }
                        } else {
                            facing = 2;
                            if (activeSprites == attackAnim) {
                                setMode(2);
                            } else {
                                setMode(5);
                            }
                        }
                    } else if (isAnyHeld(keysDown)) {
                        if (facing == 3 && playerX < mapWidth) {
                            if (!blockedFlag) {
                                // Facing 3 moves along x by minus the frame offset, unlike facing
                                // 2, which adds it.
                                if (canPass2(playerX - frameX, playerY + frameY, canvasWidth, canvasHeight, facing, 99)) {
                                    playerX -= frameX;
                                    followPlayer(0, -frameX, 0);
                                } else if ((playerX + canvasWidth) % 16 != 0) {
                                    // snap to the next tile column
                                    playerX = ((playerX >> 4) + 2 << 4) - canvasWidth;
                                }
                            }
                            if (activeSprites == attackAnim) {
                                setMode(5);
                            } else {
                                setMode(2);
                            }
                        } else {
                            facing = 3;
                            if (activeSprites == attackAnim) {
                                setMode(2);
                            } else {
                                setMode(5);
                            }
                        }
                    } else if (attackBox[3] <= 0 && isAnyPressed(speedTable)) {
                        if (activeSprites == attackAnim) {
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
                    } else if (activeSprites == attackAnim) {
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
                        drawOutlinedText(g, 47, 163 + lineHeight2 * i, helpLines[frameCounter + i], 1906820, 16777215, 20);
                    }
                }

                if (npcImages[menuSelection] != null) {
                    g.drawImage(npcImages[menuSelection], 27, 178, 3);
                }

                // Each press moves two lines ahead; once the next page has no lines, play resumes
                // and helpLines is dropped.
                if (isAnyPressed(indexTable)) {
                    frameCounter += 2;
                    for (int i = 1; i >= 0 && (frameCounter + i >= linesLength || helpLines[i] == null); --i) {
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
                drawIntro(g);
                break;
            case 17:
                setToastMessages((String) null, (String) null);
                drawMainMenu2(g);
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
                if (!Transition.isActive() && isAnyPressed(indexTable)) {
                    flagActionKeys();
                    if (dialogOptions != null) {
                        // optionIndex plus the rows drawn last frame reaching the wrapped length
                        // means the current line is finished.
                        if (optionIndex + turnCount >= dialogOptions.length) {
                            // done with the current line
                            currentLine = null;
                            dialogOptions = null;
                            if (dialogIndex < dialogLines.size() - 1) {
                                // At a reward stage, the next line is not entered directly; a fade
                                // starts, and afterwards the index skips ahead as handled below.
                                if (isRewardStage(dialogIndex)) {
                                    Transition.start(true, 3);
                                    exitRequested = true;
                                } else {
                                    optionIndex = 0;
                                    dialogIndex++;
                                }
                            } else {
                                dialogLines.removeAllElements();
                                currentLine = null;
                                dialogOptions = null;
                                optionIndex = 0;
                                turnCount = 0;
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
                            optionIndex += linesPerPage;
                            turnCount = 0;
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
                // dialogOptions back to null to load the next one.
                if (dialogOptions == null) {
                    currentLine = (String) dialogLines.elementAt(dialogIndex);
                    dialogOptions = MainMIDlet.wrapText(currentLine.substring(2), textFont, 112);
                }

                g.setColor(0);
                if (dialogOptions != null) {
                    turnCount = 0;
                    while (turnCount < linesPerPage && optionIndex + turnCount < dialogOptions.length) {
                        drawOutlinedText(g, 47, 163 + lineHeight2 * turnCount, dialogOptions[optionIndex + turnCount], 1906820, 16777215, 20);
                        turnCount++;
                    }
                }

                // the first two characters of a line select the speaker portrait
                int num2 = Integer.parseInt(currentLine.substring(0, 2));
                if (npcImages[num2] != null) {
                    g.drawImage(npcImages[num2], 27, 178, 3);
                }
                if (exitRequested && !Transition.isActive()) {
                    exitRequested = false;
                    Transition.start(false, 3);
                    dialogIndex += 2;
                    dialogOptions = null;
                    optionIndex = 0;
                }
                break;
            case 100:
                drawLevelSelect(g);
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
    private static boolean isRewardStage(int stage) {
        int[][] rewardStages = {
                {8, 4},
                {20, 7}
        };
        for (int i = 0; i < rewardStages.length; i++) {
            if (levelId == rewardStages[i][0] && stage == rewardStages[i][1]) {
                return true;
            }
        }
        return false;
    }

    private static void drawMenuPanel(Graphics g) {
        // Same centering as the help screen: the backdrop is centered on x 88, with its top at y
        // 10.
        int panelX = 88 - backdrop.getWidth() / 2;
        drawImageAt(g, backdropImage, 0, 0, 20);
        drawImageAt(g, backdrop, panelX, 10, 20);
    }

    /**
     * Bits 12 and 13 count as released at the next updateKeyStates, which sets the states of those
     * key indices to zero.
     */
    private static void flagActionKeys() {
        inventory |= 0x1000;
        inventory |= 0x2000;
    }

    // Turns the released/pressed key masks into per-key states for this frame
    private static void updateKeyStates() {
        int pressedKeys = 0;
        int prevStates;
        int bitIdx;

        // a key pressed and released within one frame still counts as pressed
        if ((prevStates = inventory & battery) != 0) {
            int tempPressed = prevStates;
            bitIdx = -1;
            // Counts shifts until the mask is empty; mask 0b1010 gives index 3.
            do {
                bitIdx++;
            } while ((prevStates >>= 1) != 0);
            buffDur[bitIdx] = 6;
            inventory = tempPressed;
            battery = 0;
            return;
        }

        int keyHeldCur = 1;
        for (int i = 0; i < 20; i++) {
            // Without autoFire, every state is cleared each frame, so a key shows up only on
            // frames when its pressed bit is set.
            if (!autoFire && buffDur[i] != 0) {
                buffDur[i] = 0;
            }
            if ((inventory & keyHeldCur) != 0) {
                buffDur[i] = 0;
            } else {
                // With autoFire, a key that was pressed last frame drops to held only, and stays
                // held until its release bit clears it.
                if ((buffDur[i] & 2) != 0) {
                    buffDur[i] = 4;
                }
                if ((battery & keyHeldCur) != 0 && (buffDur[i] & 4) == 0) {
                    buffDur[i] = 6;
                }
            }
            keyHeldCur <<= 1;
        }

        // Both masks are consumed here; callbacks fill them again before the next frame.
        inventory = 0;
        battery = 0;
    }

    /**
     * True if any listed key index has the held bit, which is set on the press frame and on later
     * held frames.
     */
    private static boolean isAnyHeld(int[] keyTypes) {
        for (int i = 0; i < keyTypes.length; i++) {
            if ((buffDur[keyTypes[i]] & 4) != 0) {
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
            if ((buffDur[keyTypes[i]] & 2) != 0) {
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
            if ((buffDur[i] & 2) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null hides a side; the texts persist across frames until replaced.
     */
    private static void setToastMessages(String leftText, String rightText) {
        message = leftText;
        recordValue = rightText;
    }

    private static void drawToasts() {
        if (message != null) {
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which pins the labels to the bottom
            // corners of the 208-pixel screen.
            drawOutlinedText(screenGraphics, 1, 207, message, 10027008, 16777215, 36);
        }
        if (recordValue != null) {
            drawOutlinedText(screenGraphics, 175, 207, recordValue, 10027008, 16777215, 40);
        }
    }

    /**
     * Loads only the slots that are still null, so calling it again after a partial clear reloads
     * just what is missing.
     */
    private void loadImages() {
        if (coinIcon == null) {
            coinIcon = loadImage("donghua/donghua1");
        }
        if (cloudImage == null) {
            cloudImage = loadImage("donghua/donghua2");
        }
        if (arrowIcon == null) {
            arrowIcon = loadImage("donghua/donghua3");
        }
        if (donghuaD == null) {
            donghuaD = loadImage("donghua/donghua5");
        }

        for (int i = 0; i < buttonImages.length; ++i) {
            if (buttonImages[i] == null) {
                // Slot i loads npc_(i+3), so slot 0 is npc_3.
                buttonImages[i] = loadImage("npc/npc_" + (i + 3));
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
        anchor[0] = 95;
        anchor[1] = 218;
    }
}

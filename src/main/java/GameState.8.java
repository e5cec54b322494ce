/*
 * Runs the per-frame simulation and drawing for the player, enemies and their shots on a
 * full-screen canvas, all through static state shared by index. Each enemy is a row in
 * activeEnemies, paired by index with enemyPositions, enemyAnim, enemyAnimFrame and dirFree. The
 * paint routines both draw and, when asked, step one animation frame, so calling them advances the
 * game. Hits on enemies are not applied at once: checkHits only sets field 14 of an enemy row, and
 * clearFinishedEntities later applies the damage, so one swing or shot hurts each enemy at most
 * once. Hits on the player are tracked by bonusActive until the attacking animation ends.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable {
    public static final int[] keysLeft;

    public static final int[] colorTable;

    public static final int[] keysDown;

    public static final int[] speedTable;

    public static final int[] gridIndices;

    public static final int[] indexTable;

    /**
     * Used as the player's collision box width; playerX plus half of it is the player's horizontal
     * centre.
     */
    private static int canvasWidth;

    /**
     * Used as the player's collision box height; playerY plus it is the player's bottom edge,
     * where the sprite is anchored.
     */
    private static int canvasHeight;

    public int blinkCounter;

    private static final String[][] itemDescriptions;

    public final int[][] flyerPaths =
            {{5, 44, 64, 0, 22}, {5, 111, 66, 0, 28}, {5, 69, 84, 0, 35}, {5, 110, 102, 0, 39}, {5, 29, 114, 0, 43}, {5, 78, 127, 0, 45}, {5, 52, 134, 0, 46}, {5, 135, 138, 0, 46}};

    private static boolean paused;

    private static boolean gameOver;

    private static String message;

    public static Font textFont;

    private static boolean soundOn;

    private static int keyMask;

    private static int loadTimer;

    public static int frameCounter;

    private static int comboFlag;

    private static Image spriteSheet;

    private static Image backdrop;

    private static int animationIndex;

    private static int cameraX;

    private static int cameraY;

    /**
     * Player top-left in world pixels; setStart sets it from tile coordinates times 16.
     */
    private static int playerX;

    private static int playerY;

    /**
     * Accumulated world position of a melee attack, moved by each frame's delta in paintPlayer.
     */
    private static int attackX;

    private static int attackY;

    private static int attackW;

    private static int attackH;

    private static Image effectImage;

    public static int levelId;

    public static int facing;

    private static int animFrame;

    private static int animRow;

    /**
     * Set when an enemy frame or enemy shot overlaps the player box; when that animation or shot
     * ends, field 6 of the enemy row is subtracted from playerStats[1] and the flag is cleared, so
     * the player takes at most one hit per pass.
     */
    private static boolean bonusActive;

    private static Vector effectList;

    /**
     * Entries are {x, y, frame, row} with x, y the bottom-centre anchor; follow-up shots add a
     * fifth field so they never spawn again.
     */
    private static Vector arrowList;

    /**
     * Index 8 picks the attack kind (0 melee, 2 shot), index 9 a variant that changes offsets and
     * rows, and index 1 is reduced when the player is hit.
     */
    private static int[] playerStats;

    /**
     * Per-enemy int rows: field 2 is the type and indexes enemySprites and enemyBoxSizes, 4 must
     * be above 0 to be hit, 8 is a direction code, 11 a countdown, 12 and 13 the step last added
     * to the position, 14 a pending-hit flag.
     */
    public static int[][] activeEnemies;

    /**
     * Top-left {x, y} of each enemy in world pixels, matched by index with activeEnemies.
     */
    private static int[][] enemyPositions;

    /**
     * Collision {width, height} per enemy type, used for hits instead of the frame bounds.
     */
    private static final int[][] enemyBoxSizes;

    /**
     * Per enemy, four flags indexed by direction code (0 up, 1 down, 2 left, 3 right); steerEntity
     * only picks a direction whose flag is 1.
     */
    public int[][] dirFree;

    public static Sprite bgLayer;

    public static Sprite attackSkill;

    public static Sprite attackAnim;

    public static Sprite activeSprites;

    /**
     * Receives {enemyIndex, 0} for every hit that clearFinishedEntities applies.
     */
    private static Vector pendingHits;

    private static Vector accessoryList;

    /**
     * Enemy shots drawn with enemySprites[6]; entries hold {x, y, frame, row, direction}, and
     * spawned follow-ups hold a sixth field.
     */
    private static Vector bullets;

    private static Sprite[] enemySprites;

    private static int[] enemyAnimFrame;

    /**
     * Animation row of each enemy, the group tests below compare against it.
     */
    private static int[] enemyAnim;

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
                        setUnitType(index, enemyAnim[index] - 3);
                    }
                } else {
                    setUnitType(index, enemyAnim[index] - 6);
                }
                // Requiring an empty effectList means only one {0} entry is queued at a time.
                if (bonusActive && effectList.size() == 0) {
                    int[] entry = {0};
                    effectList.addElement(entry);
                    playerStats[1] -= activeEnemies[index][6];
                    bonusActive = false;
                }
            }
            if (isFrameStart(index)) {
                enemyPositions[index][0] -= activeEnemies[index][12];
                enemyPositions[index][1] -= activeEnemies[index][13];
                // A countdown of 0 or less lets the enemy take its next step in direction field 8;
                // otherwise the step is zeroed so the next cycle stands still.
                if (activeEnemies[index][11] <= 0) {
                    setEnemyFrame(index, activeEnemies[index][8]);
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
            if (!bonusActive && overlaps(playerX, playerY, canvasWidth, canvasHeight, enemyPositions[index][0], enemyPositions[index][1], enemySprites[activeEnemies[index][2]].bounds[frame][0], enemySprites[activeEnemies[index][2]].bounds[frame][1])) {
                bonusActive = true;
            }
            enemyAnimFrame[index]++;
        }
    }

    /**
     * Picks an enemy's direction code in field 8 from its position relative to the player's
     * centre.
     */
    private void steerEntity(int x, int y, int w, int h, int index) {
        // distance to the player in 16-pixel tiles
        int dxTile = (playerX + (canvasWidth >> 1) - x) / 16;
        // Integer division truncates toward zero, so a centre 40 px right of x gives dxTile 2 and
        // 10 px gives 0.
        int dyTile = (playerY + (canvasHeight >> 1) - y) / 16;
        // With truncation, only players within 95 px on both axes are chased.
        if (Math.abs(dxTile) < 6 && Math.abs(dyTile) < 6) {
            // When the enemy is already nearly lined up on an axis it turns to face the player
            // instead of moving.
            if (Math.abs(y - (playerY + (canvasHeight >> 1))) > 10 && Math.abs(x - (playerX + (canvasWidth >> 1))) > 6) {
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
                faceTarget(x, y, h, index);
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
        if (arrowList.size() == 0) return;
        if (playerStats[8] != 2) return;

        int[] entry;
        for (int index = arrowList.size() - 1; index >= 0; index--) {
            int dx = getFrameX((entry = (int[]) arrowList.elementAt(index))[2], entry[3], attackSkill);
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
                    arrowList.removeElementAt(index);
                    // The shot has ended, so the hits flagged by checkHits during its flight are
                    // applied now.
                    clearFinishedEntities();
                } else {
                    checkHits(prevX, prevY, frame, attackSkill);
                    entry[2]++;
                    arrowList.setElementAt(entry, index);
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
                        arrowList.addElement(spawn);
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
        if (bullets.size() == 0) return;

        int[] entry;
        for (int index = bullets.size() - 1; index >= 0; index--) {
            int dx = getFrameX((entry = (int[]) bullets.elementAt(index))[2], entry[3], enemySprites[6]);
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
                    bullets.removeElementAt(index);
                    if (bonusActive) {
                        int[] spawn = {0};
                        effectList.addElement(spawn);
                        // Field 6 of the enemy at entry[5] sets how much playerStats[1] drops.
                        playerStats[1] -= activeEnemies[entry[5]][6];
                        bonusActive = false;
                    }
                } else {
                    if (!bonusActive && overlaps(playerX, playerY, canvasWidth, canvasHeight, prevX, prevY, enemySprites[6].bounds[frame][0], enemySprites[6].bounds[frame][1])) {
                        bonusActive = true;
                    }
                    entry[2]++;
                    bullets.setElementAt(entry, index);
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
                        bullets.addElement(spawn);
                    }
                }
            }
        }
    }

    /**
     * Identical handling to paintBullets, run over accessoryList instead of bullets.
     */
    private static void paintBombs(Graphics graphics, boolean update) {
        if (accessoryList.size() == 0) return;

        int[] entry;
        for (int index = accessoryList.size() - 1; index >= 0; index--) {
            int dx = getFrameX((entry = (int[]) accessoryList.elementAt(index))[2], entry[3], enemySprites[6]);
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
                    accessoryList.removeElementAt(index);
                    if (bonusActive) {
                        int[] spawn = {0};
                        effectList.addElement(spawn);
                        playerStats[1] -= activeEnemies[entry[5]][6];
                        bonusActive = false;
                    }
                } else {
                    if (!bonusActive && overlaps(playerX, playerY, canvasWidth, canvasHeight, prevX, prevY, enemySprites[6].bounds[frame][0], enemySprites[6].bounds[frame][1])) {
                        bonusActive = true;
                    }
                    entry[2]++;
                    accessoryList.setElementAt(entry, index);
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
                        accessoryList.addElement(spawn);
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
            if (activeEnemies[index][4] > 0 && isOnScreen(enemyPositions[index][0], enemyPositions[index][1], enemyBoxSizes[activeEnemies[index][2]][0], enemyBoxSizes[activeEnemies[index][2]][1])) {
                if (activeEnemies[index][14] == 0 && overlaps(x, y, sprite.bounds[frame][0], sprite.bounds[frame][1], enemyPositions[index][0], enemyPositions[index][1], enemyBoxSizes[activeEnemies[index][2]][0], enemyBoxSizes[activeEnemies[index][2]][1])) {
                    if (sprite == attackAnim) {
                        activeEnemies[index][14] = 1;
                    } else if (playerStats[8] == 0) {
                        // A melee hit only counts when the enemy lies on the facing side of the
                        // attack's centre.
                        if (isBeyondTarget(x, y, sprite.bounds[frame][0], sprite.bounds[frame][1], enemyPositions[index][0], enemyPositions[index][1], enemyBoxSizes[activeEnemies[index][2]][0], enemyBoxSizes[activeEnemies[index][2]][1])) {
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
                cx = x + (canvasWidth >> 1);
                cy = y + (canvasHeight >> 1);
            } else {
                cx = x + w - (canvasWidth >> 1);
                cy = y + h - (canvasHeight >> 1);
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
     * Applies every hit flagged by checkHits: records it in pendingHits, calls hurtEnemy and
     * clears the flag, so each flag is applied exactly once.
     */
    private static void clearFinishedEntities() {
        if (activeEnemies == null) return;
        for (int index = activeEnemies.length - 1; index >= 0; index--) {
            if (activeEnemies[index][14] == 1) {
                int[] entry = {index, 0};
                pendingHits.addElement(entry);
                hurtEnemy(index);
                activeEnemies[index][14] = 0;
                // An enemy whose field 4 fell to 0 or below gets a new animation for its direction
                // and fresh values in fields 10 and 11.
                if (activeEnemies[index][4] <= 0) {
                    setEnemyAnimation(index, activeEnemies[index][8]);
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
                setActiveSprites(bgLayer);
                selectDirectionSprite();
                if (playerStats[8] == 1) {
                    layoutSpriteRect();
                } else if (arrowList.size() == 0 && playerStats[8] == 2) {
                    int spawnX = 0;
                    int spawnY = 0;
                    switch (facing) {
                        case 0:
                            spawnX = playerX + (canvasWidth >> 1) - 14;
                            spawnY = playerY;
                            if (playerStats[9] == 1 || playerStats[9] == 2) {
                                spawnX += 15;
                            }
                            break;
                        case 1:
                            spawnX = playerX + (canvasWidth >> 1) - 14;
                            spawnY = playerY + canvasHeight + 40;
                            if (playerStats[9] == 1 || playerStats[9] == 2) {
                                spawnX += 15;
                            }
                            break;
                        case 2:
                            spawnX = playerX - 20;
                            spawnY = playerY + canvasHeight;
                            break;
                        case 3:
                            // Facing right, the shot starts 25 px past the right edge of the
                            // player box at its bottom.
                            spawnX = playerX + canvasWidth + 25;
                            spawnY = playerY + canvasHeight;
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
                    arrowList.addElement(entry);
                } else {
                    clearFinishedEntities();
                }
            } else if (activeSprites == attackAnim && animRow >= 6 && animRow <= 8) {
                // Rows 6, 7 and 8 of attackAnim hand back to modes 0, 1 and 2.
                setMode(animRow - 6);
                clearFinishedEntities();
            }
            animFrame = 0;
        } else {
            if (activeSprites == attackSkill) {
                checkHits(x, y, frame, attackSkill);
            } else if (activeSprites == attackAnim && animRow >= 6 && animRow <= 8) {
                checkHits(x, y, frame, attackAnim);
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
            drawX = offsetX(playerX) + (canvasWidth >> 1) + dx;
            drawY = offsetY(playerY) + canvasHeight + dy;
            attackX += drawX;
            attackY += drawY;
            worldX = playerX + dx;
            worldY = playerY + dy;
        } else {
            drawX = offsetX(playerX) + (canvasWidth >> 1);
            drawY = offsetY(playerY) + canvasHeight;
            worldX = playerX;
            worldY = playerY;
        }
        if (activeSprites == attackAnim && animRow >= 6 && animRow <= 8) {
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
        if (activeSprites == attackAnim && animRow == 5 && (animFrame == 4 || animFrame == 5)) {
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
        if (withShadow && effectImage != null) {
            // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the image is centred under the
            // player's feet, 6 px lower.
            graphics.drawImage(effectImage, offsetX(playerX) + (canvasWidth >> 1), offsetY(playerY) + canvasHeight + 6, 33);
        }
        if (activeSprites != null) {
            if (activeSprites == attackAnim && animRow == 4 && (animFrame == 4 || animFrame == 5)) {
                drawX += 2;
            }
            activeSprites.paint(drawX, drawY, facing != 3, false, animRow, animFrame, graphics);
        }
        if (!withEffects) return;
        drawEffects2(graphics);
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
    private static final boolean isNearScreenEdge(int x, int y, int w, int h) {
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
    private static void loadStage() {
        String line = ((ScriptEntry) ScriptManager.scriptLines.elementAt(0)).args;
        setStart(ScriptEntry.parseId(ScriptEntry.getStringField(line, 1, ',')), ScriptEntry.getIntField(line, 2), ScriptEntry.getIntField(line, 3), ScriptEntry.getIntField(line, 4));
    }

    /**
     * Draws a 55 px strip at the bottom of the view: the backdrop's last 50 rows at y 158, then
     * its first 5 rows above them at y 153.
     */
    private static void paintBanner(Graphics graphics) {
        if (backdrop == null) return;
        // Shift binds looser than minus, so this is (176 - width) >> 1; a 160 px backdrop is drawn
        // from x 8.
        drawImageClipped(backdrop, 0, backdrop.getHeight() - 50, backdrop.getWidth(), 50, graphics, 176 - backdrop.getWidth() >> 1, 158);
        drawImageClipped(backdrop, 0, 0, backdrop.getWidth(), 5, graphics, 176 - backdrop.getWidth() >> 1, 153);
    }
}

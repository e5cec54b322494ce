/*
 * Runs the player's single shot and the enemy movement and sight checks for a game drawn on a
 * Nokia FullCanvas, using static arrays that all the methods share. drawShot is called each frame.
 * It picks the shot's image and size from playerStats and draws it. When update is true it then
 * tests obstacles, enemy spots and enemies in that order, stops the shot on the first hit, and
 * otherwise moves it. hitsEnemy applies damage through damageEnemy and turns a surviving enemy
 * toward the shot. For enemy movement, updateEnemyPaths first clears blocked directions in
 * enemyMoveCounters, so faceTowardPlayer only picks directions still marked 1.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable {

    public static final int[] colorTable;

    public static final int[] speedTable;

    public static final int[] keysDown;

    public static final int[] keysLeft;

    public static final int[] indexTable;

    private static String currentLevelName;

    private static String[] characterNames;

    private static int playerWidth;

    private static int playerHeight;

    public static int gameMode;

    public int comboFlag;

    public boolean active = true;

    public int shotState;

    public int shelterFrame;

    private static boolean pauseFlag;

    private static boolean sfxEnabled;

    private static Image overlayImage;

    /**
     * Indexed [row][col] over 16-pixel tiles; hitsWall takes the value modulo 1000 as the tile id
     * passed to isWalkableTile.
     */
    public static int[][] tileMap;

    /**
     * Obstacle rows hold x, y and a type that indexes solidBounds.
     */
    public static int[][] transitions;

    /**
     * Rows hold x, y and a type that indexes enemyBounds, whose entries 2 and 3 are read as width
     * and height.
     */
    public static int[][] enemySpots;

    private static int mapWidth;

    private static int mapHeight;

    private static int scrollX;

    private static int scrollY;

    public static int currentLevel;

    /**
     * Per obstacle type, entries 2 and 3 give the width and height used by every obstacle test.
     */
    public static int[][] solidBounds;

    private static Image[] shotImages;

    public static int facing;

    private static int animFrame;

    private static int animRow;

    /**
     * Read here as: 0 damage multiplier, 3 stored charge, 6 base shot damage, 8 shooting enabled
     * when 1, and 9 shot power from 0 to 2.
     */
    private static int[] playerStats;

    /**
     * The single shot: 0 active flag, 1 and 2 map position, 3 frame counter, 5 direction, 6 and 7
     * size, 8 image, 9 frame, 10 transform, 11 and 12 screen position.
     */
    private static int[] shotState2;

    /**
     * Per shot frame: source x, y, width and height within the shot image.
     */
    private static int[][] shotBounds;

    public static int[][] enemyBounds;

    /**
     * Per enemy: 2 type, 4 health, 8 facing direction; entries 10, 11 and 15 are also written on
     * death.
     */
    public static int[][] enemies;

    private static int[][] enemyPos; // per enemy: x, y

    /**
     * Per enemy type: 0 width and 1 height of the movement box, and 2 the sight range added beyond
     * the box.
     */
    private static final int[][] enemyBounds2;

    /**
     * Per enemy and direction, 1 means a step that way is allowed; updateEnemyPaths only ever
     * clears entries to 0.
     */
    public int[][] enemyMoveCounters;

    public static Sprite playerSprite;

    /**
     * hitsEnemy appends a two-element array {enemy index, 0} for each hit that leaves the enemy
     * alive.
     */
    private static Vector shotGroupList;

    private static Sprite[] enemySprites;

    private static int[] enemySpriteIdMap;

    private static int[] enemyFrameIndex;

    /**
     * Directions throughout are 0 up, 1 down, 2 left and 3 right, matching the moves at the end.
     * With update false the shot is only drawn and never collides or moves.
     */
    private void drawShot(Graphics graphics, boolean update) {
        // When shooting is disabled the frame counter is reset, so the animation starts from zero
        // next time.
        if (playerStats[8] != 1) {
            shotState2[3] = 0;
            return;
        }
        // The counter only counts down to 0 and then stays there. At 0, every modulo below gives
        // 0, so the frame settles on the first of its cycle.
        if (shotState2[3] > 0) {
            shotState2[3]--;
        }
        if (shotState2[0] == 0) {
            return;
        }
        // pick image and frame by shot power, cycling frames with the counter
        if (playerStats[9] == 0) {
            shotState2[8] = 0;
            shotState2[9] = 0;
        } else if (playerStats[9] == 1) {
            // Example: counter 7 gives 7 % 2 = 1 and so frame 2 at power 1; at power 2 the same
            // counter gives 7 % 3 = 1 and frame 4.
            if (shotState2[3] % 2 == 0) {
                shotState2[8] = 0;
                shotState2[9] = 1;
            } else {
                shotState2[8] = 0;
                shotState2[9] = 2;
            }
        } else if (playerStats[9] == 2) {
            if (shotState2[3] % 3 == 0) {
                shotState2[8] = 1;
                shotState2[9] = 3;
            } else if (shotState2[3] % 3 == 1) {
                shotState2[8] = 1;
                shotState2[9] = 4;
            } else {
                shotState2[8] = 1;
                shotState2[9] = 5;
            }
        }
        // vertical shots swap the frame's width and height
        if (shotState2[5] <= 1) {
            shotState2[6] = shotBounds[shotState2[9]][3];
            shotState2[7] = shotBounds[shotState2[9]][2];
        } else {
            shotState2[6] = shotBounds[shotState2[9]][2];
            shotState2[7] = shotBounds[shotState2[9]][3];
        }
        // Right and down shots keep their leading edge between frames. Subtracting the size gives
        // the drawing corner, and the move step adds the size back, so each update nets exactly 10
        // pixels. Example: x 100 with width 12 draws at 88 and ends at 88 + 10 + 12 = 110.
        if (shotState2[5] == 3) {
            shotState2[1] -= shotState2[6];
        } else if (shotState2[5] == 1) {
            shotState2[2] -= shotState2[7];
        }
        // A shot that has left the visible area is switched off before it is drawn.
        if (!isOnScreen(shotState2[1], shotState2[2], shotState2[6], shotState2[7])) {
            shotState2[0] = 0;
            return;
        }
        // Selects the transform code that drawRegion receives for each direction.
        switch (shotState2[5]) {
            case 0:
                shotState2[10] = 5;
                break;
            case 1:
                shotState2[10] = 6;
                break;
            case 2:
                shotState2[10] = 0;
                break;
            case 3:
                shotState2[10] = 2;
                break;
            default:
                break;
        }
        // Only drawing uses screen coordinates; every collision test below works in map
        // coordinates.
        shotState2[11] = toScreenX(shotState2[1]);
        shotState2[12] = toScreenY(shotState2[2]);
        drawShotFrame(graphics, shotState2[8], shotState2[9], shotState2[10], shotState2[11], shotState2[12]);
        if (!update) {
            return;
        }
        // The first blocking object ends the shot. One shot therefore damages at most one enemy,
        // and an enemy behind an obstacle base is not reached.
        if (hitsObstacleBase(shotState2[1], shotState2[2], shotState2[6], shotState2[7])) {
            shotState2[0] = 0;
            return;
        }
        if (hitsEnemySpot(shotState2[1], shotState2[2], shotState2[6], shotState2[7])) {
            shotState2[0] = 0;
            return;
        }
        if (hitsEnemy(shotState2[1], shotState2[2], shotState2[6], shotState2[7])) {
            shotState2[0] = 0;
            return;
        }
        switch (shotState2[5]) {
            case 0:
                shotState2[2] -= 10;
                return;
            case 1:
                shotState2[2] += 10 + shotState2[7];
                return;
            case 2:
                shotState2[1] -= 10;
                return;
            case 3:
                shotState2[1] += 10 + shotState2[6];
                break;
            default:
                break;
        }
    }

    private static void drawShotFrame(Graphics graphics, int imageIndex, int frame, int transform, int x, int y) {
        // The clip is reset to the full 176 by 208 canvas before the region is drawn.
        graphics.setClip(0, 0, 176, 208);
        drawRegion(graphics, shotImages[imageIndex], shotBounds[frame][0], shotBounds[frame][1], shotBounds[frame][2],
                shotBounds[frame][3], x, y, transform);
    }

    // collision with the bottom 5 pixels of visible obstacles
    private static boolean hitsObstacleBase(int x, int y, int width, int height) {
        if (transitions != null && transitions.length != 0) {
            for (int k = transitions.length - 1; k >= 0; k--) {
                // Types 7 and 8 use a fixed 25 by 20 box placed 60 pixels below the obstacle's
                // top; type 8 is shifted 23 pixels right.
                if (transitions[k][2] == 7) {
                    if (isOnScreen(transitions[k][0], transitions[k][1], solidBounds[transitions[k][2]][2],
                            solidBounds[transitions[k][2]][3])
                            && overlaps(x, y, width, height, transitions[k][0], transitions[k][1] + 60, 25, 20)) {
                        return true;
                    }
                } else if (transitions[k][2] == 8) {
                    if (isOnScreen(transitions[k][0], transitions[k][1], solidBounds[transitions[k][2]][2],
                            solidBounds[transitions[k][2]][3])
                            && overlaps(x, y, width, height, transitions[k][0] + 23, transitions[k][1] + 60, 25, 20)) {
                        return true;
                    }
                } else {
                    // The strip starts max(height - 30, 0) below the top and is min(5, height)
                    // tall. Example: height 50 gives a strip from 20 to 25, and height 20 gives
                    // one from 0 to 5.
                    int yOff;
                    if ((yOff = solidBounds[transitions[k][2]][3] - 30) < 0) {
                        yOff = 0;
                    }
                    int dy = 5;
                    if (5 > solidBounds[transitions[k][2]][3]) {
                        dy = solidBounds[transitions[k][2]][3];
                    }
                    if (isOnScreen(transitions[k][0], transitions[k][1], solidBounds[transitions[k][2]][2],
                            solidBounds[transitions[k][2]][3])
                            && overlaps(x, y, width, height, transitions[k][0], transitions[k][1] + yOff,
                                    solidBounds[transitions[k][2]][2], dy)) {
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
        if (transitions != null && transitions.length != 0) {
            for (int k = transitions.length - 1; k >= 0; k--) {
                if (transitions[k][2] == 7) {
                    if (isOnScreen(transitions[k][0], transitions[k][1], solidBounds[transitions[k][2]][2],
                            solidBounds[transitions[k][2]][3])
                            && overlaps(x, y, width, height, transitions[k][0], transitions[k][1] + 60, 25, 20)) {
                        return true;
                    }
                } else if (transitions[k][2] == 8) {
                    if (isOnScreen(transitions[k][0], transitions[k][1], solidBounds[transitions[k][2]][2],
                            solidBounds[transitions[k][2]][3])
                            && overlaps(x, y, width, height, transitions[k][0] + 23, transitions[k][1] + 60, 25, 20)) {
                        return true;
                    }
                } else {
                    // Same start as in hitsObstacleBase, but the strip is min(30, height) tall. So
                    // height 50 covers 20 to 50, and an obstacle 30 or less tall is covered whole.
                    int yOff;
                    if ((yOff = solidBounds[transitions[k][2]][3] - 30) < 0) {
                        yOff = 0;
                    }
                    int dy = 30;
                    if (30 > solidBounds[transitions[k][2]][3]) {
                        dy = solidBounds[transitions[k][2]][3];
                    }
                    if (isOnScreen(transitions[k][0], transitions[k][1], solidBounds[transitions[k][2]][2],
                            solidBounds[transitions[k][2]][3])
                            && overlaps(x, y, width, height, transitions[k][0], transitions[k][1] + yOff,
                                    solidBounds[transitions[k][2]][2], dy)) {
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
    private static boolean hitsEnemySpot(int x, int y, int width, int height) {
        if (enemySpots != null && enemySpots.length != 0) {
            for (int k = enemySpots.length - 1; k >= 0; k--) {
                int spotHeight;
                if ((spotHeight = enemyBounds[enemySpots[k][2]][3] - 22) < 0) {
                    spotHeight = enemyBounds[enemySpots[k][2]][3];
                }
                if (isOnScreen(enemySpots[k][0], enemySpots[k][1], enemyBounds[enemySpots[k][2]][2],
                        enemyBounds[enemySpots[k][2]][3])
                        && overlaps(x, y, width, height, enemySpots[k][0] + 3, enemySpots[k][1],
                                enemyBounds[enemySpots[k][2]][2] - 6, spotHeight)) {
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
            enemies[enemy][4] -= (playerStats[9] + 2) * 10 * playerStats[0];
            playerStats[3] -= chargeCost;
        }
        enemies[enemy][4] -= playerStats[6];
    }

    /**
     * Only living enemies are tested, in index order, and only the first overlap counts.
     */
    private static boolean hitsEnemy(int x, int y, int width, int height) {
        if (enemies == null) {
            return false;
        }
        for (int k = 0; k < enemies.length; k++) {
            if (enemies[k][4] > 0) {
                // The current frame number is built from two adjacent entries of the enemy type's
                // animation data, at a stride of 4 per step; that frame's frameSizes give the hit
                // box.
                int frame = Sprite.toShort(enemySprites[enemies[k][2]].animations[enemyFrameIndex[k]][enemySpriteIdMap[k] * 4],
                        enemySprites[enemies[k][2]].animations[enemyFrameIndex[k]][enemySpriteIdMap[k] * 4 + 1]);
                if (isOnScreen(enemyPos[k][0], enemyPos[k][1], enemySprites[enemies[k][2]].frameSizes[frame][0],
                        enemySprites[enemies[k][2]].frameSizes[frame][1]) && overlaps(x, y, width,
                        height, enemyPos[k][0], enemyPos[k][1], enemySprites[enemies[k][2]].frameSizes[frame][0],
                        enemySprites[enemies[k][2]].frameSizes[frame][1])) {
                    damageEnemy(k);
                    if (enemies[k][4] <= 0) {
                        // A killed enemy switches to the death animation for its current facing,
                        // and its entries 10 and 11 are set to 10 and 15.
                        setEnemyDeathAnim(k, enemies[k][8]);
                        enemies[k][10] = 10;
                        enemies[k][11] = 15;
                    } else {
                        // A surviving enemy that is not busy turns opposite to the shot's travel,
                        // toward where the shot came from; for example, a shot flying up (0) turns
                        // it down (1).
                        if (!isEnemyBusy(k)) {
                            enemies[k][8] = reverseDirection(shotState2[5]);
                            setEnemyWalkAnim(k, enemies[k][8]);
                        }
                        int[] hit = {k, 0};
                        shotGroupList.addElement(hit);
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
                    if (!isWalkableTile(tileMap[row][col] % 1000)) {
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
        if (enemies[enemy][4] <= 0) {
            return -2;
        }
        // The player's box sits at scrollX and scrollY plus the current frame offset, with the x
        // offset mirrored when facing right (3).
        int playerOffsetX = frameOffsetX(animFrame, animRow, playerSprite);
        if (facing == 3) {
            playerOffsetX = -playerOffsetX;
        }
        int playerOffsetY = frameOffsetY(animFrame, animRow, playerSprite);
        int sightX;
        int sightY;
        int sightWidth;
        int sightHeight;
        // Facing up or down casts a 2-pixel-wide beam through the enemy's centre column, stretched
        // by the type's sight range above and below; left or right uses a 2-pixel-tall beam along
        // the centre row. Example: width 20, height 30 and range 40 give a beam at column 9, 110
        // tall.
        if (enemies[enemy][8] <= 1) {
            sightX = enemyPos[enemy][0] + offsetX + (width >> 1) - 1;
            sightY = enemyPos[enemy][1] + offsetY - enemyBounds2[enemies[enemy][2]][2];
            sightWidth = 2;
            sightHeight = height + (enemyBounds2[enemies[enemy][2]][2] << 1);
        } else {
            sightX = enemyPos[enemy][0] + offsetX - enemyBounds2[enemies[enemy][2]][2];
            sightY = enemyPos[enemy][1] + offsetY + (height >> 1) - 1;
            sightWidth = width + (enemyBounds2[enemies[enemy][2]][2] << 1);
            sightHeight = 2;
        }
        if (overlaps(sightX, sightY, sightWidth, sightHeight, scrollX + playerOffsetX, scrollY + playerOffsetY,
                playerWidth, playerHeight)) {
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
        if (enemies[enemy][2] > 1 && enemies[enemy][2] != 5) {
            if (enemies[enemy][2] <= 3) {
                base = 0;
            } else if (enemies[enemy][2] == 4) {
                base = 0;
            }
        } else {
            base = 3;
        }
        switch (direction) {
            case 0:
                setEnemyAnimation(enemy, base);
                return;
            case 1:
                setEnemyAnimation(enemy, base + 1);
                return;
            case 2:
            case 3:
                setEnemyAnimation(enemy, base + 2);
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
        if (enemies[enemy][2] > 1 && enemies[enemy][2] != 5) {
            if (enemies[enemy][2] <= 3) {
                base = 3;
                enemies[enemy][15] = 0;
            } else if (enemies[enemy][2] == 4) {
                base = 0;
            }
        } else {
            base = 0;
        }
        switch (direction) {
            case 0:
                setEnemyAnimation(enemy, base);
                return;
            case 1:
                setEnemyAnimation(enemy, base + 1);
                return;
            case 2:
            case 3:
                setEnemyAnimation(enemy, base + 2);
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
    private static boolean blockedByTransition(int enemy, int dx, int dy) {
        if (enemyPos[enemy][0] + dx >= 0 && enemyPos[enemy][0] + dx < mapWidth - enemyBounds2[enemies[enemy][2]][0]
                && enemyPos[enemy][1] + dy >= 0
                && enemyPos[enemy][1] + dy < mapHeight - enemyBounds2[enemies[enemy][2]][1]) {
            for (int k = transitions.length - 1; k >= 0; k--) {
                int yOff;
                if ((yOff = solidBounds[transitions[k][2]][3] - 30) < 0) {
                    yOff = 0;
                }
                if (overlaps(enemyPos[enemy][0] + dx, enemyPos[enemy][1] + dy, enemyBounds2[enemies[enemy][2]][0],
                        enemyBounds2[enemies[enemy][2]][1], transitions[k][0], transitions[k][1] + yOff,
                        solidBounds[transitions[k][2]][2], solidBounds[transitions[k][2]][3] - yOff)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Uses the same top height - 22 rule as hitsEnemySpot, but over the spot's full width.
     */
    private static boolean blockedBySpot(int enemy, int dx, int dy) {
        for (int k = enemySpots.length - 1; k >= 0; k--) {
            int spotHeight;
            if ((spotHeight = enemyBounds[enemySpots[k][2]][3] - 22) < 0) {
                spotHeight = enemyBounds[enemySpots[k][2]][3];
            }
            if (overlaps(enemyPos[enemy][0] + dx, enemyPos[enemy][1] + dy, enemyBounds2[enemies[enemy][2]][0],
                    enemyBounds2[enemies[enemy][2]][1], enemySpots[k][0], enemySpots[k][1],
                    enemyBounds[enemySpots[k][2]][2], spotHeight)) {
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
            if (enemyMoveCounters[enemy][direction] == 1 && (blockedByTransition(enemy, dx, dy)
                    || blockedBySpot(enemy, dx, dy)
                    || hitsWall(enemyPos[enemy][0] + dx,
                            enemyPos[enemy][1] + dy + enemyBounds2[enemies[enemy][2]][1] - 16,
                            enemyBounds2[enemies[enemy][2]][0], 16))) {
                enemyMoveCounters[enemy][direction] = 0;
            }
        }
    }

    /**
     * x and y are compared with the player's centre at scrollX and scrollY. Each half size is (a +
     * b) >> 1, because + binds tighter than >>.
     */
    private void faceTowardPlayer(int x, int y, int type, int enemy) {
        int halfWidth = enemyBounds2[type][0] + playerWidth >> 1;
        int halfHeight = enemyBounds2[type][1] + playerHeight >> 1;
        int distX = scrollX + (playerWidth >> 1) - x;
        int distY = scrollY + (playerHeight >> 1) - y;
        // Chooses the vertical axis when the horizontal margin is at least the vertical one.
        // Example: half sizes 20 and 20 with distX 5 and distY 30 give 15 >= -10, so the enemy
        // turns down if direction 1 is allowed. A disallowed choice leaves the facing unchanged,
        // with no fallback to the other axis.
        if (halfWidth - Math.abs(distX) >= halfHeight - Math.abs(distY)) {
            if (distY > 0) {
                if (enemyMoveCounters[enemy][1] == 1) {
                    enemies[enemy][8] = 1;
                    return;
                }
            } else if (enemyMoveCounters[enemy][0] == 1) {
                enemies[enemy][8] = 0;
                return;
            }
        } else if (distX > 0) {
            if (enemyMoveCounters[enemy][3] == 1) {
                enemies[enemy][8] = 3;
                return;
            }
        } else if (enemyMoveCounters[enemy][2] == 1) {
            enemies[enemy][8] = 2;
        }
    }

    /**
     * True only for levels 2, 12, 13 and 15.
     */
    private static boolean isSpecialLevel() {
        int[] levels;
        for (int k = (levels = new int[]{2, 12, 13, 15}).length - 1; k >= 0; k--) {
            if (currentLevel == levels[k]) {
                return true;
            }
        }
        return false;
    }
}

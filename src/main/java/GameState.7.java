/*
 * Runs the enemies of a stage and draws them on a Nokia full-screen canvas. updateEntities is the
 * per-tick logic: it respawns, returns enemies to their posts, launches attacks and picks
 * directions. drawEntities moves and paints the enemies, runs their death countdown and repaints
 * the player over enemies it overlaps. drawArrows, drawExplosions and drawEffects2 animate the
 * shot and effect Vectors that updateEntities and drawArrows fill. All of this goes through static
 * fields: enemy rows, positions, shot lists and the bonusActive/blockedFlag flags. A defeated
 * enemy counts down column 10 while blinking, then drops an item and gives experience. When every
 * enemy is done, handleNavigation queues script 1000.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every method here reads and writes one shared set of enemies,
 * shots and player values rather than per-instance data.
 */
public final class GameState extends FullCanvas implements Runnable {
    public static final int[] keysRight;
    public static final int[] keysLeft;
    public static final int[] colorTable;
    public static final int[] keysDown;
    public static final int[] speedTable;
    public static final int[] indexTable;
    private static String firstText;
    private static String[] hintLines;
    /**
     * canvasWidth and canvasHeight also serve as the player's box width and height in the overlap
     * tests below, with playerX/playerY as its corner.
     */
    private static int canvasWidth;
    private static int canvasHeight;
    private static int lastKey;
    public static final Font labelFont;
    public static int lineHeight;
    public boolean active = true;
    public int blinkCounter;
    private static final String[][] itemDescriptions;
    public int scrollOffset;
    public int focusIndex;
    private int idleTicks = 0;
    private static boolean paused;
    private static boolean gameOver;
    private static String message;
    private static String recordValue;
    private static int lineHeight2;
    private static boolean soundOn;
    public static int frameCounter;
    private static Image backgroundImage;
    private static Image spriteSheet;
    private static int cursorRow;
    private static int mapCols;
    private static int cameraX;
    private static int cameraY;
    private static int playerX;
    private static int playerY;
    private static int attackX;
    private static int attackY;
    private static int attackW;
    private static int attackH;
    public static int levelId;
    /**
     * Set when an enemy launches an attack or when the player's foot strip touches an enemy's foot
     * strip; nothing shown here clears it.
     */
    private static boolean blockedFlag;
    public static int facing;
    private static int animFrame;
    private static int animRow;
    /**
     * Set when an arrow first overlaps the player and cleared when that arrow's last frame applies
     * the damage, so only one arrow hit can be pending at a time.
     */
    private static boolean bonusActive;
    /**
     * Each entry is {frame} for a hit effect drawn over the player; drawArrows only adds one when
     * the list is empty.
     */
    private static Vector effectList;
    /**
     * Index 0 is the level raised by updateExperience (capped at 20), 1 is reduced by enemy shot
     * damage, 5 is rebuilt as 50 × level + experience, 8 selects the attackSkill branch in
     * drawEntities, and 10 is accumulated experience.
     */
    private static int[] playerStats;
    /**
     * One row per enemy, by column: 0–1 position it returns to and respawns at, 2 type 0–5
     * (indexes enemyBoxSizes and enemySprites), 4 health, 6 shot damage, 8 facing (0 up, 1 down, 2
     * left, 3 right), 10 death countdown, 11 cooldown ticks, 12–13 accumulated movement, 15 attack
     * flag for types 2 and 3.
     */
    public static int[][] activeEnemies;
    /**
     * Current position per enemy, moved by drawEntities and placeEntity and snapped back to
     * columns 0–1 by updateEntities.
     */
    private static int[][] enemyPositions;
    /**
     * Per enemy type: {box width, box height, distance from the player used by placeEntity}.
     */
    private static final int[][] enemyBoxSizes;
    /**
     * Per enemy, four flags indexed by direction; 1 means the enemy may move that way this tick.
     */
    public int[][] dirFree;
    public static Sprite bgLayer;
    public static Sprite attackSkill;
    public static Sprite attackAnim;
    public static Sprite activeSprites;
    public static Sprite effectSprite;
    /**
     * Entries are {enemy index, frame} drawn by drawExplosions; emptied whenever an enemy
     * respawns.
     */
    private static Vector pendingHits;
    /**
     * Shots of enemy types 1 and 4 as {x, y, owner index, direction, frame}; while non-empty, no
     * type 1 or 4 enemy starts a new attack.
     */
    private static Vector armorList;
    /**
     * Type 2 attacks as {x, y, 0, 4, direction, owner index}; bullets below holds type 3 attacks
     * in the same layout.
     */
    private static Vector accessoryList;
    private static Vector bullets;
    /**
     * Indexed by enemy type, except that index 7 is the sprite for type 4 shots.
     */
    private static Sprite[] enemySprites;
    /**
     * enemyAnimFrame is the frame within the row enemyAnim[i]; attack rows sit three above the
     * walk rows, which is why setUnitType is called with ±3.
     */
    private static int[] enemyAnimFrame;
    private static int[] enemyAnim;

    /**
     * Each tick, walks every enemy from last to first, and handles a defeated enemy on a bonus
     * level before any live one. An enemy with no shot of its own kind in flight may attack, keep
     * its heading, turn, or (type 4) jump next to the player. It ends with handleNavigation.
     */
    private void updateEntities() {
        if (activeEnemies == null || activeEnemies.length == 0) {
            return;
        }
        int index = 0;
        for (int i = activeEnemies.length - 1; i >= 0; i--) {
            // On a bonus level a defeated enemy is revived once its death countdown is done and
            // isNearScreenEdge is false at its post.
            if (activeEnemies[i][4] <= 0 && isBonusLevel()) {
                if (activeEnemies[i][10] <= 0
                        && !isNearScreenEdge(activeEnemies[i][0],
                                activeEnemies[i][1],
                                enemyBoxSizes[activeEnemies[i][2]][0],
                                enemyBoxSizes[activeEnemies[i][2]][1])) {
                    enemyPositions[i][0] = activeEnemies[i][0];
                    enemyPositions[i][1] = activeEnemies[i][1];
                    // The revived enemy is scaled to the player level: at level 3 health becomes
                    // 50 + 10 × 2 = 70 and damage 5 + 2 = 7.
                    activeEnemies[i][4] = 50 + (10 * (playerStats[0] - 1));
                    activeEnemies[i][6] = 5 + (playerStats[0] - 1);
                    pendingHits.removeAllElements();
                }
            } else {
                // All four directions are reopened each tick before blockDirections closes the
                // ones that are barred for the current heading.
                for (int k = 3; k >= 0; k--) {
                    dirFree[i][k] = 1;
                }
                blockDirections(i, activeEnemies[i][8]);
                // isNearScreenEdge is the same test drawEntities uses to skip an enemy; when it
                // fails for the current spot the enemy is put back at its post, provided the post
                // passes the same check as false.
                if (!isNearScreenEdge(enemyPositions[i][0],
                        enemyPositions[i][1],
                        enemyBoxSizes[activeEnemies[i][2]][0],
                        enemyBoxSizes[activeEnemies[i][2]][1])) {
                    if (!isNearScreenEdge(activeEnemies[i][0],
                            activeEnemies[i][1],
                            enemyBoxSizes[activeEnemies[i][2]][0],
                            enemyBoxSizes[activeEnemies[i][2]][1])) {
                        enemyPositions[i][0] = activeEnemies[i][0];
                        enemyPositions[i][1] = activeEnemies[i][1];
                    }
                } else if (!isAttacking(i)
                        && (activeEnemies[i][2] != 1 || armorList.size() <= 0)
                        && (activeEnemies[i][2] != 2
                                || accessoryList.size() <= 0)
                        && (activeEnemies[i][2] != 3 || bullets.size() <= 0)
                        && (activeEnemies[i][2] != 4 || armorList.size() <= 0)) {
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
                    int indexA =
                            tryAttack(i, x, y,
                            enemySprites[activeEnemies[i][2]].bounds[frame][0],
                            enemySprites[activeEnemies[i][2]].bounds[frame][1]);
                    if (indexA == -1) {
                        blockedFlag = true;
                        faceTarget(spriteX(i), spriteY(i),
                                activeEnemies[i][2], i);
                        // The enemy turns toward its target and switches to the attack rows, three
                        // above its current walk row.
                        setEnemyFrame(i, activeEnemies[i][8]);
                        setUnitType(i, enemyAnim[i] + 3);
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
                            armorList.addElement(shot);
                        } else if (activeEnemies[i][2] == 2) {
                            int posX;
                            int posY;
                            posX = 0;
                            posY = 0;
                            switch (activeEnemies[i][8]) {
                            case 0:
                                posX = enemyPositions[i][0]
                                        + (enemyBoxSizes[activeEnemies[i][2]][0] >> 1);
                                posY = enemyPositions[i][1];
                                break;
                            case 1:
                                posX = enemyPositions[i][0]
                                        + (enemyBoxSizes[activeEnemies[i][2]][0] >> 1);
                                posY = enemyPositions[i][1]
                                        + enemyBoxSizes[activeEnemies[i][2]][1] + 40;
                                break;
                            case 2:
                                posX = enemyPositions[i][0] - 20;
                                posY = enemyPositions[i][1]
                                        + enemyBoxSizes[activeEnemies[i][2]][1];
                                break;
                            case 3:
                                posX = enemyPositions[i][0]
                                        + enemyBoxSizes[activeEnemies[i][2]][0] + 25;
                                posY = enemyPositions[i][1]
                                        + enemyBoxSizes[activeEnemies[i][2]][1];
                                break;
                            }
                            int[] shot = new int[6];
                            shot[0] = posX;
                            shot[1] = posY;
                            shot[2] = 0;
                            shot[3] = 4;
                            shot[4] = activeEnemies[i][8];
                            shot[5] = i;
                            accessoryList.addElement(shot);
                        } else if (activeEnemies[i][2] == 3) {
                            int posX;
                            int posY;
                            posX = 0;
                            posY = 0;
                            switch (activeEnemies[i][8]) {
                            case 0:
                                posX = enemyPositions[i][0]
                                        + (enemyBoxSizes[activeEnemies[i][2]][0] >> 1);
                                posY = enemyPositions[i][1];
                                break;
                            case 1:
                                posX = enemyPositions[i][0]
                                        + (enemyBoxSizes[activeEnemies[i][2]][0] >> 1);
                                posY = enemyPositions[i][1]
                                        + enemyBoxSizes[activeEnemies[i][2]][1] + 40;
                                break;
                            case 2:
                                posX = enemyPositions[i][0] - 20;
                                posY = enemyPositions[i][1]
                                        + enemyBoxSizes[activeEnemies[i][2]][1];
                                break;
                            case 3:
                                posX = enemyPositions[i][0]
                                        + enemyBoxSizes[activeEnemies[i][2]][0] + 25;
                                posY = enemyPositions[i][1]
                                        + enemyBoxSizes[activeEnemies[i][2]][1];
                                break;
                            }
                            int[] shot = new int[6];
                            shot[0] = posX;
                            shot[1] = posY;
                            shot[2] = 0;
                            shot[3] = 4;
                            shot[4] = activeEnemies[i][8];
                            shot[5] = i;
                            bullets.addElement(shot);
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
                            armorList.addElement(shot);
                        }
                    } else {
                        // When the isFrameEnd test on the result succeeds, the enemy leaves its
                        // attack or walk rows by type and waits a random 20–40 ticks. Otherwise
                        // its current heading is marked as closed.
                        if (indexA >= 0) {
                            if (isFrameEnd(indexA)) {
                                if (activeEnemies[i][2] > 1
                                        && activeEnemies[i][2] != 5) {
                                    if (activeEnemies[i][2] <= 3) {
                                        setUnitType(i, enemyAnim[i] + 3);
                                        activeEnemies[i][15] = 0;
                                    }
                                } else {
                                    setUnitType(i, enemyAnim[i] - 3);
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
                                    setEnemyFrame(i, activeEnemies[i][8]);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs after every enemy is handled, so a stage clear is seen in the same tick the last
        // enemy finishes.
        handleNavigation();
    }

    /**
     * Once every enemy is defeated and finished, queues script 1000 on the listed levels and drops
     * the enemy table. With the table null, later ticks return early, so the script is queued
     * once.
     */
    private void handleNavigation() {
        if (!allEntitiesIdle()) {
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
     * True only when the table has rows and each has health and death countdown both at or below
     * zero; null or empty gives false.
     */
    private static boolean allEntitiesIdle() {
        if (activeEnemies == null || activeEnemies.length == 0) {
            return false;
        }
        for (int i = activeEnemies.length - 1; i >= 0; i--) {
            if (activeEnemies[i][4] > 0 || activeEnemies[i][10] > 0) {
                return false;
            }
        }
        return true;
    }

    // 刷怪物
    private void placeEntity(int spriteIndex) {
        int x = 0;
        int y = 0;
        int spriteWidth = enemyBoxSizes[activeEnemies[spriteIndex][2]][0];
        int spriteHeight = enemyBoxSizes[activeEnemies[spriteIndex][2]][1];
        int offset = enemyBoxSizes[activeEnemies[spriteIndex][2]][2];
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
        if (collidesWithTallObstacles(x, y, spriteWidth, spriteHeight)) {
            return;
        }
        if (collidesWithWalls(x, y, spriteWidth, spriteHeight)) {
            return;
        }
        if (isBlocked(x, y, spriteWidth, spriteHeight)) {
            return;
        }
        enemyPositions[spriteIndex][0] = x;
        enemyPositions[spriteIndex][1] = y;
        // The new facing comes from flipDirection applied to the chosen side.
        activeEnemies[spriteIndex][8] = flipDirection(direction);
    }

    /**
     * Paints and, when update is true, advances each type 1 or 4 shot along sprite row 9. With
     * update false the same frame is redrawn in place. Damage is applied when the shot's animation
     * ends, not when it first touches the player.
     */
    private static void drawArrows(Graphics g, boolean update) {
        if (armorList == null || armorList.size() == 0) {
            return;
        }
        if (activeEnemies == null) {
            return;
        }
        Sprite sprite = null;
        for (int i = armorList.size() - 1; i >= 0; i--) {
            int[] arrowData = (int[]) armorList.elementAt(i);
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
                armorList.removeElementAt(i);
                // A pending hit turns into damage equal to the owner's column 6 and one hit
                // effect, but only when no effect is already playing. Otherwise the hit stays
                // pending for a later shot.
                if (bonusActive && effectList.size() == 0) {
                    int[] effect = new int[] { 0 };
                    effectList.addElement(effect);
                    playerStats[1] -= activeEnemies[arrowData[2]][6];
                    bonusActive = false;
                }
                continue;
            }
            if (!bonusActive) {
                if (overlaps(playerX, playerY, canvasWidth, canvasHeight,
                        arrowData[0], arrowData[1], sprite.bounds[frame][0],
                        sprite.bounds[frame][1])) {
                    bonusActive = true;
                }
            }
            arrowData[4]++;
            armorList.setElementAt(arrowData, i);
        }
    }

    /**
     * Does nothing while the current heading is open. Otherwise it scans the four directions in a
     * cycle from a random start and takes the first open one. From 2 with only 1 open, it checks
     * 2, 3, 0, then takes 1.
     */
    private void chooseDirection(int spriteIndex) {
        int count;
        if (dirFree[spriteIndex][activeEnemies[spriteIndex][8]] != 0) {
            return;
        }
        int direction = randomInRange(0, 3);
        for (count = 3; count >= 0; count--) {
            if (dirFree[spriteIndex][direction] == 1) {
                activeEnemies[spriteIndex][8] = direction;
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
            if (activeEnemies[spriteIndex][2] <= 1
                    || activeEnemies[spriteIndex][2] == 5) {
                setUnitType(spriteIndex, enemyAnim[spriteIndex] - 3);
            } else {
                if (activeEnemies[spriteIndex][2] <= 3) {
                    setUnitType(spriteIndex, enemyAnim[spriteIndex] + 3);
                    activeEnemies[spriteIndex][15] = 0;
                }
            }
        }
    }

    /**
     * Entries are {enemy index, frame}; each plays effectSprite row 0 centred on that enemy's
     * current frame, offset by the camera. It advances one frame per call with update true and is
     * removed after its last frame.
     */
    private static void drawExplosions(Graphics g, boolean update) {
        if (pendingHits.size() == 0) {
            return;
        }
        if (activeEnemies == null) {
            return;
        }
        for (int i = pendingHits.size() - 1; i >= 0; i--) {
            int[] hitData = (int[]) pendingHits.elementAt(i);
            int frame = Sprite.toShort(
                    enemySprites[activeEnemies[hitData[0]][2]].pointData[enemyAnim[hitData[0]]][(enemyAnimFrame[hitData[0]]
                            * 4)],
                    enemySprites[activeEnemies[hitData[0]][2]].pointData[enemyAnim[hitData[0]]][(enemyAnimFrame[hitData[0]]
                            * 4) + 1]);
            int halfWidth = enemySprites[activeEnemies[hitData[0]][2]].bounds[frame][0]
                    >> 1;
            int halfHeight = enemySprites[activeEnemies[hitData[0]][2]].bounds[frame][1]
                    >> 1;
            effectSprite.paint(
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
            if (hitData[1] == (effectSprite.pointData[0].length >> 2) - 1) {
                pendingHits.removeElementAt(i);
            } else {
                hitData[1]++;
                pendingHits.setElementAt(hitData, i);
            }
        }
    }

    /**
     * Draws each hit effect at the player's screen position plus half the canvas size, 10 lower.
     * Unlike the other helpers it advances a frame on every call, since it takes no update flag.
     */
    private static void drawEffects2(Graphics g) {
        if (effectList.size() == 0) {
            return;
        }
        for (int i = effectList.size() - 1; i >= 0; i--) {
            int[] effect = (int[]) effectList.elementAt(i);
            int x = (canvasWidth >> 1);
            int y = (canvasHeight >> 1);
            effectSprite.paint(offsetX(playerX) + x,
                    offsetY(playerY) + y + 10,
                    true, false, 0, effect[0], g);
            if (effect[0] == (effectSprite.pointData[0].length >> 2) - 1) {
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
        // The random term is divided by 100 in integer arithmetic, so any result under 100 adds 0.
        // Level 2 then gains 7 × 2 × 100 = 1400.
        playerStats[10] += 7 * playerStats[0]
                * (100 + randomInRange(1, 10) / 100);
        if (playerStats[10] >= 50 * playerStats[0] && playerStats[0] < 20) {
            playerStats[0]++;
            showMessage("升级为" + playerStats[0], 30);
            // The cost is taken after the level has risen: from level 2 with 1400, the level
            // becomes 3 and 1400 − 150 = 1250 remains.
            playerStats[10] -= 50 * playerStats[0];
            recalcStats();
            resetSpawnTimers();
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
        int deltaY1 = 0;
        int deltaX1 = 0;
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
            int spriteIndex = Sprite
                    .toShort(
                            enemySprites[activeEnemies[i][2]].pointData[enemyAnim[i]][(enemyAnimFrame[i]
                                    * 4)],
                            enemySprites[activeEnemies[i][2]].pointData[enemyAnim[i]][(enemyAnimFrame[i]
                                    * 4) + 1]);
            if (!isNearScreenEdge(enemyPositions[i][0], enemyPositions[i][1],
                    enemyBoxSizes[activeEnemies[i][2]][0],
                    enemyBoxSizes[activeEnemies[i][2]][1])) {
                continue;
            }
            int deltaX2 = getFrameX(enemyAnimFrame[i], enemyAnim[i],
                    enemySprites[activeEnemies[i][2]]);
            // Same mirroring as updateEntities, except the first frame of a right-facing enemy
            // adds no step.
            if (activeEnemies[i][8] == 3) {
                if (enemyAnimFrame[i] > 0) {
                    deltaX2 = enemySprites[activeEnemies[i][2]].bounds[spriteIndex][0]
                            - (enemySprites[activeEnemies[i][2]].bounds[spriteIndex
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
                    enemySprites[activeEnemies[i][2]].bounds[spriteIndex][0],
                    enemySprites[activeEnemies[i][2]].bounds[spriteIndex][1])) {
                continue;
            }
            // Compares a 5-pixel strip at the player's feet, 10 narrower than the player box, with
            // a 5-pixel strip at the enemy's feet.
            if (!blockedFlag) {
                blockedFlag = overlaps(
                        playerX + deltaX
                                + 5,
                        playerY + deltaY + canvasHeight - 5, canvasWidth - 10,
                        5, enemyPositions[i][0]
                                - activeEnemies[i][12] + 5,
                        enemyPositions[i][1]
                                - activeEnemies[i][13]
                                + enemyBoxSizes[activeEnemies[i][2]][1] - 5,
                        enemyBoxSizes[activeEnemies[i][2]][0] - 10 - 4, 5);
            }
            int screenX = offsetX(enemyPositions[i][0]);
            int screenY = offsetY(enemyPositions[i][1]);
            // 加上一半的宽度和整个高度
            int x = screenX + (enemySprites[activeEnemies[i][2]].bounds[spriteIndex][0] >> 1);
            int y = screenY + enemySprites[activeEnemies[i][2]].bounds[spriteIndex][1];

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
            if ((activeSprites == bgLayer
                    || (activeSprites == attackSkill && playerStats[8] > 0))
                    && overlaps(playerX
                            + deltaX, playerY, canvasWidth, canvasHeight,
                            enemyPositions[i][0]
                                    - activeEnemies[i][12] + 5,
                            enemyPositions[i][1]
                                    - activeEnemies[i][13]
                                    + enemyBoxSizes[activeEnemies[i][2]][1] - 5,
                            enemyBoxSizes[activeEnemies[i][2]][0] - 10 + 5, 5)) {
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
                                    + enemyBoxSizes[activeEnemies[i][2]][1] - 5,
                            enemyBoxSizes[activeEnemies[i][2]][0] - 10 + 5, 5)) {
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
            } else if (activeSprites == attackAnim
                    && overlaps(playerX
                            + deltaX, playerY, canvasWidth, canvasHeight,
                            enemyPositions[i][0]
                                    - activeEnemies[i][12] + 5,
                            enemyPositions[i][1]
                                    - activeEnemies[i][13]
                                    + enemyBoxSizes[activeEnemies[i][2]][1] - 5,
                            enemyBoxSizes[activeEnemies[i][2]][0] - 10 + 5, 5)) {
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
            advanceEntity(i, spriteIndex);
        }
    }

    /**
     * Types 0, 1 and 5 attack on rows 6–8. Types 2 and 3 attack on rows 3–5, but only while column
     * 15 is 1. Type 4 attacks on rows 3–5. Any other type is never attacking.
     */
    private static boolean isAttacking(int spriteIndex) {
        switch (activeEnemies[spriteIndex][2]) {
        case 0:
        case 1:
        case 5:
            if (enemyAnim[spriteIndex] >= 6 && enemyAnim[spriteIndex] <= 8) {
                return true;
            }
            break;
        case 2:
        case 3:
            if (enemyAnim[spriteIndex] >= 3 && enemyAnim[spriteIndex] <= 5
                    && activeEnemies[spriteIndex][15] == 1) {
                return true;
            }
            break;
        case 4:
            if (enemyAnim[spriteIndex] >= 3 && enemyAnim[spriteIndex] <= 5) {
                return true;
            }
            break;
        }
        return false;
    }

}

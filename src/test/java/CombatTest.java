import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Combat with the three hero classes, the class choice on the altar (level 8), the skill tier
 * screen and the pause menu, played with keys. The fights are on level 11, reached with a warp to
 * tile (2, 10) facing right: its first enemy (type 0, post at tile (5, 10)) walks up to the hero.
 */
public class CombatTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.atMainMenu();
        phone.newGame();
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void everyClassKillsForExperienceAndBagsTheDropUntilTheBagIsFull() throws Exception {
        // archer (the class a new game starts with), mage, then the swordsman, who fills the bag
        for (int hero : new int[] {1, 2, 0}) {
            if (hero != 1) {
                phone.warp(8, 5, 6, 1);
            }
            chooseClass(hero);
            assertEquals(hero, stats()[8]);
            int level = stats()[0];
            // the archer's kill starts from a new game's experience, the others' one short of a level
            int up = hero == 1 ? 0 : 1;
            int before = up == 1 ? shortOfALevel() : stats()[10];
            // a hit takes the attack (playerStats[6]) and, while the magic (3) lasts, a charged extra
            int damage = stats()[6] + (stats()[3] >= 20 + 10 * level ? 20 * level : 0);
            List<Integer> healths = killFirstEnemy();
            assertEquals("class " + hero + ": " + healths, 50 + 10 * (level - 1), (int) healths.get(0));
            assertEquals("class " + hero + ": " + healths, healths.get(0) - damage, (int) healths.get(1));
            // once it has blinked out: one drop and the experience; at 50 x level the level rises
            // and the new level's cost is taken
            phone.waitFor("the drop", () -> lying() == 1, 5000);
            assertEquals(level + up, stats()[0]);
            assertGained(level, before - up * 50 * (level + 1), stats()[10]);
            assertEquals(50 * stats()[0] + stats()[10], stats()[5]);
            if (up == 1) {
                assertEquals("升级为" + (level + 1), phone.field("GameState", "statusText"));
            }
            int[] drop = null;
            for (int[] d : drops()) {
                if (d[4] == 1) {
                    drop = d.clone();
                }
            }
            int bagged = bag().size();
            walkRightUntilPickedUp(bagged);
            assertEquals(bagged + 1, bag().size());
            assertEquals(0, lying());
            int[] item = (int[]) bag().lastElement();
            assertEquals(drop[2], item[0]);
            assertEquals(drop[3], item[1]);
        }
        while (bag().size() < 20) {
            // the enemies' blows grow with the hero's level: drink a red potion (kind 0) when low
            if (stats()[1] < 60) {
                drinkPotion();
            }
            int bagged = bag().size();
            shortOfALevel();
            killFirstEnemy();
            phone.waitFor("the drop", () -> lying() == 1, 5000);
            walkRightUntilPickedUp(bagged);
            assertEquals(bagged + 1, bag().size());
        }
        // a level a kill: the level stops at 20, and no cost is taken there
        assertEquals(20, stats()[0]);
        int before = shortOfALevel();
        killFirstEnemy();
        phone.waitFor("the drop", () -> lying() == 1, 5000);
        assertEquals(20, stats()[0]);
        assertGained(20, before, stats()[10]);
        for (int i = 0; i < 8 && !"<<包裹已满>>".equals(phone.field("GameState", "statusText")); i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(20, bag().size());
        assertEquals(1, lying());
        assertEquals("<<包裹已满>>", phone.field("GameState", "statusText"));
        phone.saveScreen("combat_fullbag");
    }

    @Test
    public void theClassIsChosenOnTheAltarAndTheTiersOpenWithTheLevel() throws Exception {
        assertEquals(1, stats()[8]);
        phone.press(Phone.STAR);
        phone.waitForState(17, 5000);
        // on the altar the menu opens on the talents tab
        assertEquals(2, phone.field("GameState", "menuIndex"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        assertEquals(6, phone.field("GameState", "cellIndex"));
        phone.press('1');
        assertEquals(2, stats()[8]);
        assertSame(party()[2], phone.field("GameState", "attackSkill"));
        phone.saveScreen("talents");
        phone.press(Phone.UP);
        phone.press(Phone.LEFT);
        phone.press('1');
        assertEquals(0, stats()[8]);
        assertSame(party()[0], phone.field("GameState", "attackSkill"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(4, 5000);
        // below level 7 the tier screen has the first tier only
        phone.press(Phone.POUND);
        phone.waitForState(100, 5000);
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.field("GameState", "frameCounter"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(4, 5000);
        while (stats()[0] < 7) {
            int level = stats()[0];
            shortOfALevel();
            killFirstEnemy();
            phone.waitFor("level " + (level + 1), () -> stats()[0] == level + 1, 5000);
        }
        // away from the altar key 1 chooses nothing
        phone.press(Phone.STAR);
        phone.waitForState(17, 5000);
        phone.press(Phone.DOWN);
        assertEquals(5, phone.field("GameState", "cellIndex"));
        phone.press('1');
        assertEquals(0, stats()[8]);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(4, 5000);
        // at 7 the second tier opens, the third (13) stays shut: right wraps from the second
        phone.press(Phone.POUND);
        phone.waitForState(100, 5000);
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.field("GameState", "frameCounter"));
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.field("GameState", "frameCounter"));
        phone.press(Phone.LEFT);
        Thread.sleep(600);
        phone.saveScreen("tiers");
        phone.press(Phone.FIRE);
        phone.waitForState(4, 5000);
        assertEquals(1, stats()[9]);
        assertEquals(0, stats()[8]);
        // the second tier's swing kills too
        killFirstEnemy();
    }

    @Test
    public void onTheAltarKeyOneOnABagCellChoosesNothingAndPlayGoesOn() throws Exception {
        phone.press(Phone.STAR);
        phone.waitForState(17, 5000);
        // from the talents tab's header to the bag tab, into its grid, to cell 10
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.DOWN);
        for (int i = 0; i < 10; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(0, phone.field("GameState", "menuIndex"));
        assertEquals(10, phone.field("GameState", "cellIndex"));
        phone.press('1');
        assertEquals(1, stats()[8]);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(4, 5000);
        // the next level loads with the class unchanged
        phone.hold(Phone.DOWN, () -> (Integer) phone.field("GameState", "levelId") == 0, 10000);
        PlayTest.inPlay(phone, 0);
        assertEquals(1, stats()[8]);
        assertSame(party()[1], phone.field("GameState", "attackSkill"));
    }

    @Test
    public void aDefeatedEnemyDoesNothingMore() throws Exception {
        killFirstEnemy();
        phone.waitFor("the drop", () -> lying() == 1, 5000);
        int[] dead = enemies()[0].clone();
        int[] free = ((int[][]) phone.field("GameState", "dirFree"))[0];
        Arrays.fill(free, 0);
        Thread.sleep(1000);
        // it neither turns nor walks: its row and its open headings stay as they are
        assertArrayEquals(dead, enemies()[0]);
        assertArrayEquals(new int[4], free);
    }

    @Test
    public void theLastEnemyOfALevelThatScriptsTheClearDropsAndGivesExperience() throws Exception {
        // the ice cave (level 16): its first enemy (post at tile (6, 11)) is on screen, the other is already done
        phone.warp(16, 2, 7, 3);
        int[][] enemies = enemies();
        for (int i = 1; i < enemies.length; i++) {
            enemies[i][10] = -1;
            enemies[i][4] = 0;
        }
        int before = stats()[10];
        // the last one is struck down, with its blinking still to run
        enemies[0][10] = 2;
        enemies[0][4] = 0;
        phone.waitFor("the experience", () -> stats()[10] != before, 5000);
        assertGained(stats()[0], before, stats()[10]);
    }

    @Test
    public void thePauseMenuOpensHelpAndSettingsAndGoesOnWithTheGame() throws Exception {
        int y = playerY();
        phone.press(Phone.LEFT_SOFT);
        Thread.sleep(300);
        // the soft key that opens the menu does not also pick its first entry
        assertEquals(3, phone.state());
        phone.saveScreen("pause");
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(2, phone.field("GameState", "menuIndex"));
        phone.press(Phone.FIRE);
        phone.waitForState(6, 5000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(3, 5000);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitForState(5, 5000);
        int volume = (Integer) phone.field("GameState", "soundVolume");
        phone.press(Phone.RIGHT);
        assertEquals(volume + 10, phone.field("GameState", "soundVolume"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(3, 5000);
        assertEquals(0, phone.field("GameState", "menuIndex"));
        // the menu's keys do not walk the hero
        assertEquals(y, playerY());
        phone.press(Phone.FIRE);
        phone.waitForState(4, 5000);
        phone.press(Phone.DOWN);
        assertTrue(playerY() > y);
    }

    // ---- play helpers

    /** The character menu (*), talents tab, cell 3 * hero, key 1, back to play. */
    private void chooseClass(int hero) throws Exception {
        phone.press(Phone.STAR);
        phone.waitForState(17, 5000);
        // the menu keeps the focus where it was left: on the tab row the first time, in the grid later
        if ((Boolean) phone.field("GameState", "tabRowFocused")) {
            phone.press(Phone.DOWN);
        }
        for (int i = 0; i < hero * 3; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press('1');
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(4, 5000);
    }

    /** Drinks the first red potion of the bag: menu (*), bag tab, its cell, use. */
    private void drinkPotion() throws Exception {
        int cell = -1;
        for (int i = bag().size() - 1; i >= 0; i--) {
            if (((int[]) bag().elementAt(i))[0] == 0) {
                cell = i;
            }
        }
        if (cell < 0) {
            return;
        }
        int health = stats()[1];
        phone.press(Phone.STAR);
        phone.waitForState(17, 5000);
        while (!(Boolean) phone.field("GameState", "tabRowFocused")) {
            phone.press(Phone.UP);
        }
        while ((Integer) phone.field("GameState", "menuIndex") != 0) {
            phone.press(Phone.LEFT);
        }
        phone.press(Phone.DOWN);
        for (int i = 0; i < cell; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(cell, phone.field("GameState", "cellIndex"));
        phone.press(Phone.FIRE);
        phone.waitForState(18, 5000);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForState(17, 5000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(4, 5000);
        assertTrue(stats()[1] > health);
    }

    /**
     * Warps to level 11 and attacks its first enemy until it is dead; returns the healths it went
     * through, sampled every few milliseconds while the keys go in.
     */
    private List<Integer> killFirstEnemy() throws Exception {
        phone.warp(11, 2, 10, 3);
        final List<Integer> healths = new CopyOnWriteArrayList<Integer>();
        healths.add(enemies()[0][4]);
        Thread sampler = new Thread(() -> {
            try {
                while (healths.get(healths.size() - 1) > 0) {
                    int h = enemies()[0][4];
                    if (h != healths.get(healths.size() - 1)) {
                        healths.add(h);
                    }
                    Thread.sleep(5);
                }
            } catch (Exception e) {
                // the assertion below reports it
            }
        });
        sampler.start();
        for (int i = 0; i < 15 && enemies()[0][4] > 0; i++) {
            phone.press(Phone.FIRE);
        }
        sampler.join(1000);
        assertTrue("the enemy dies: " + healths + ", the hero's health " + stats()[1], enemies()[0][4] <= 0);
        return healths;
    }

    /** Puts the experience one short of the next level (50 x level), as long play leaves it. */
    private int shortOfALevel() throws Exception {
        stats()[10] = 50 * stats()[0] - 1;
        return stats()[10];
    }

    /** A kill adds 7 x level, and 1 to 10 per cent more. */
    private static void assertGained(int level, int from, int now) {
        assertTrue(from + " -> " + now + " at level " + level,
                now >= from + 7 * level * 101 / 100 && now <= from + 7 * level * 110 / 100);
    }

    /** Walks right until the bag takes something. */
    private void walkRightUntilPickedUp(int before) throws Exception {
        for (int i = 0; i < 8 && bag().size() == before; i++) {
            phone.press(Phone.RIGHT);
        }
    }

    private int[] stats() throws Exception {
        return (int[]) phone.field("GameState", "playerStats");
    }

    private int[][] enemies() throws Exception {
        return (int[][]) phone.field("GameState", "activeEnemies");
    }

    private int[][] drops() throws Exception {
        return (int[][]) phone.field("GameState", "itemDrops");
    }

    private Object[] party() throws Exception {
        return (Object[]) phone.field("GameState", "heroSprites");
    }

    private Vector<?> bag() throws Exception {
        return (Vector<?>) phone.field("GameState", "bagItems");
    }

    private int playerY() throws Exception {
        return (Integer) phone.field("GameState", "playerY");
    }

    /** Drops lying on the ground. */
    private int lying() throws Exception {
        int n = 0;
        for (int[] d : drops()) {
            n += d[4];
        }
        return n;
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The hero's screens in play: the attributes panel (right soft key, state 15) and the character
 * menu (*, state 17) with its bag, tasks, talents and equipment tabs, the action list of a bag item
 * (state 18), the description page (19) and the item detail (20).
 */
public class CharacterTest {

    private static final int KEY_1 = '1';
    /** The flat colour of every pack/ icon (bag and equipment cells show it when they hold an item). */
    private static final int ICON = 0xffc8b428;

    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void theAttributesScreenOpensInPlayAndGoesBack() throws Exception {
        play();
        int x = integer("playerX");
        int y = integer("playerY");
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(15, 2000);
        // the panel (menu2) covers the map
        shows(0xffebdcaa, 5000);
        phone.saveScreen("attributes");
        // neither confirm nor the arrows leave it or move the hero behind it
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT);
        assertEquals(15, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(4, 2000);
        assertEquals(x, integer("playerX"));
        assertEquals(y, integer("playerY"));
        // and it opens again
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(15, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(4, 2000);
    }

    @Test
    public void theCharacterMenuShowsItsTabsAndDescriptions() throws Exception {
        play();
        // on level 8 the menu opens on the talents tab, where key 1 picks the hero of the chosen cell
        phone.press(Phone.STAR);
        phone.waitForState(17, 2000);
        assertEquals(2, integer("menuIndex"));
        phone.press(Phone.DOWN);
        assertFalse((Boolean) phone.field("GameState", "tabRowFocused"));
        phone.press(KEY_1);
        assertEquals(0, stats()[8]);
        assertSame(((Object[]) phone.field("GameState", "heroSprites"))[0], phone.field("GameState", "attackSkill"));
        phone.saveScreen("menu-talents");
        // a talent's description, and back to the same tab
        phone.press(Phone.FIRE);
        phone.waitForState(19, 2000);
        Thread.sleep(200);
        phone.saveScreen("menu-description");
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(17, 2000);
        assertEquals(2, integer("menuIndex"));
        // the tasks tab: a task's description
        phone.press(Phone.UP);
        phone.press(Phone.LEFT);
        assertEquals(1, integer("menuIndex"));
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.waitForState(19, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(17, 2000);
        assertEquals(1, integer("menuIndex"));
        // the equipment tab: an empty slot opens nothing
        phone.press(Phone.UP);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals(3, integer("menuIndex"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(17, phone.state());
        // the bag (right wraps from equipment to it): the new game's bag is empty, a cell opens nothing
        phone.press(Phone.UP);
        phone.press(Phone.RIGHT);
        assertEquals(0, integer("menuIndex"));
        Thread.sleep(200);
        assertEquals(0, count(phone.screen(), ICON));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(17, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(4, 2000);
        assertEquals(0, stats()[8]);
    }

    @Test
    public void aPotionDroppedByAnEnemyIsViewedUsedAndAnotherDropped() throws Exception {
        play();
        // each kill drops an item, a potion with odds 8 in 10; the two enemies of level 11 come back
        // when the level is entered again
        for (int round = 0; round < 4 && (potion() < 0 || bag().size() < 2); round++) {
            phone.warp(11, 5, 7, 1);
            fightAndPickUp();
        }
        int cell = potion();
        assertTrue("no potion and another item in " + bagText(), cell >= 0 && bag().size() >= 2);
        List<int[]> bag = bag();
        int kind = bag.get(cell)[0];

        openBagItem(cell);
        // view: the item detail, and back to the actions
        phone.press(Phone.FIRE);
        phone.waitForState(20, 2000);
        Thread.sleep(200);
        phone.saveScreen("item-detail");
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(18, 2000);
        // use: HP (kind 0) or MP (kind 1) rises by 31 to 40 per cent of its maximum
        int[] before = stats();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForState(17, 2000);
        int[] after = stats();
        int value = kind == 0 ? 1 : 3;
        int max = before[value + 1] * 10;
        int gain = after[value] - before[value];
        assertTrue(kind + ": " + Arrays.toString(before) + " -> " + Arrays.toString(after),
                gain >= max * 31 / 100 && gain <= max * 40 / 100);
        bag.remove(cell);
        assertBag(bag);

        // drop: the item leaves the bag and nothing else changes
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(4, 2000);
        openBagItem(0);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForState(17, 2000);
        bag.remove(0);
        assertBag(bag);
        assertArrayEquals(after, stats());
    }

    @Test
    public void equippingRaisesTheStatsAndShowsOnTheEquipmentTab() throws Exception {
        play();
        // equipment drops with odds 2 in 10 per kill; placed as the pickup does: {kind, prefix, suffix}
        place(4, 1, 2);
        place(5, 0, 0);
        int[] base = stats();
        openBagItem(0);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForState(17, 2000);
        // prefix 1 {4, 1, 0} plus suffix 2 {4, 7, 5}
        assertArrayEquals(raised(base, 8, 8, 5), stats());
        assertBag(Arrays.asList(new int[] {5, 0, 0}));
        assertArrayEquals(new int[] {4, 1, 1, 2}, ((int[][]) phone.field("GameState", "slotState"))[1]);

        // the equipment tab shows it, and its weapon cell opens the detail
        phone.press(Phone.UP);
        phone.press(Phone.LEFT);
        assertEquals(3, integer("menuIndex"));
        shows(ICON, 300);
        phone.saveScreen("equipment");
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(1, integer("cellIndex"));
        phone.press(Phone.FIRE);
        phone.waitForState(20, 2000);
        Thread.sleep(200);
        phone.saveScreen("equipment-detail");
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(17, 2000);
        assertEquals(3, integer("menuIndex"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(4, 2000);

        // a second weapon swaps with the first, which goes back to its bag cell
        openBagItem(0);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForState(17, 2000);
        // prefix 0 {1, 1, 0} plus suffix 0 {0, 1, 0}
        assertArrayEquals(raised(base, 1, 2, 0), stats());
        assertBag(Arrays.asList(new int[] {4, 1, 2}));
        assertArrayEquals(new int[] {5, 0, 1, 0}, ((int[][]) phone.field("GameState", "slotState"))[1]);
    }

    @Test
    public void theTownPortalScrollGoesToLevel8AndItsMarkerBringsThePlayerBack() throws Exception {
        play();
        phone.warp(0, 2, 18, 0);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        int x = integer("playerX");
        int y = integer("playerY");
        // the scroll drops with odds 1 in 45 per kill; placed as the pickup does
        place(2, -1, 0);
        openBagItem(0);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        waitForPlay(8);
        assertEquals(0, bag().size());
        // level 8's start tile (5, 6)
        assertEquals(80, integer("playerX"));
        assertEquals(96, integer("playerY"));
        // the marker at (16, 80) to the left of the start
        walkTo(24, 88, 8);
        waitForPlay(0);
        assertEquals(x, integer("playerX"));
        assertEquals(y, integer("playerY"));
        assertFalse((Boolean) phone.field("GameState", "returnScrollActive"));
    }

    @Test
    public void theScreensStayShutOnSpecialStages() throws Exception {
        play();
        // level 24 is one of the stages the hero walks as the sy sprite
        phone.warp(24, 5, 9, 0);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.STAR);
        assertEquals(4, phone.state());
        phone.warp(0, 2, 18, 0);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(15, 2000);
    }

    // ---- helpers ----

    /** A fresh account and a new game, in play on level 8. */
    private void play() throws Exception {
        phone = Phone.atMainMenu();
        phone.newGame();
    }

    private int integer(String name) throws Exception {
        return (Integer) phone.field("GameState", name);
    }

    private int[] stats() throws Exception {
        return ((int[]) phone.field("GameState", "playerStats")).clone();
    }

    private static int[] raised(int[] stats, int stamina, int wisdom, int attack) {
        int[] r = stats.clone();
        r[2] += stamina;
        r[4] += wisdom;
        r[6] += attack;
        return r;
    }

    @SuppressWarnings("unchecked")
    private Vector<Object> bagItems() throws Exception {
        return (Vector<Object>) phone.field("GameState", "bagItems");
    }

    private List<int[]> bag() throws Exception {
        List<int[]> bag = new ArrayList<int[]>();
        for (Object o : bagItems()) {
            bag.add(((int[]) o).clone());
        }
        return bag;
    }

    private String bagText() throws Exception {
        StringBuilder b = new StringBuilder();
        for (int[] item : bag()) {
            b.append(Arrays.toString(item));
        }
        return b.toString();
    }

    private void assertBag(List<int[]> expected) throws Exception {
        List<int[]> bag = bag();
        assertEquals(bagText(), expected.size(), bag.size());
        for (int i = 0; i < bag.size(); i++) {
            assertArrayEquals(bagText(), expected.get(i), bag.get(i));
        }
    }

    /** The first bag cell that holds a potion (kind 0 or 1), or -1. */
    private int potion() throws Exception {
        List<int[]> bag = bag();
        for (int i = 0; i < bag.size(); i++) {
            if (bag.get(i)[0] <= 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts an item into the bag as collectItems does when the hero walks over a drop: the int[]
     * {kind, value 3, value 5} of the drop's itemDrops row, added to bagItems.
     */
    private void place(int kind, int prefix, int suffix) throws Exception {
        bagItems().addElement(new int[] {kind, prefix, suffix});
    }

    /** From play, opens the menu, goes to the bag tab and confirms the given cell: the action list. */
    private void openBagItem(int cell) throws Exception {
        phone.press(Phone.STAR);
        phone.waitForState(17, 2000);
        while (!(Boolean) phone.field("GameState", "tabRowFocused")) {
            phone.press(Phone.UP);
        }
        while (integer("menuIndex") != 0) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.DOWN);
        for (int i = 0; i < cell; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(cell, integer("cellIndex"));
        phone.press(Phone.FIRE);
        phone.waitForState(18, 2000);
        assertEquals(0, integer("menuIndex"));
    }

    private void waitForPlay(int level) {
        phone.waitFor("play on level " + level, () -> integer("levelId") == level && phone.state() == 4
                && !(Boolean) phone.call("ScriptManager", "hasPending", null), 20000);
    }

    /**
     * Walks with the arrow keys until the hero's 25 by 32 box holds the point, the level changes
     * or the hero is stuck.
     */
    private void walkTo(int x, int y, int level) throws Exception {
        int stuck = 0;
        for (int i = 0; i < 40 && stuck < 3 && integer("levelId") == level && phone.state() == 4; i++) {
            int px = integer("playerX");
            int py = integer("playerY");
            if (x < px + 4) {
                phone.press(Phone.LEFT);
            } else if (x > px + 21) {
                phone.press(Phone.RIGHT);
            } else if (y < py + 4) {
                phone.press(Phone.UP);
            } else if (y > py + 28) {
                phone.press(Phone.DOWN);
            } else {
                return;
            }
            stuck = px == integer("playerX") && py == integer("playerY") ? stuck + 1 : 0;
        }
    }

    /**
     * Fights the enemies of the level until each is down and has dropped its item (death countdown
     * past 0), turning to the nearest one before each shot, then walks over the drops.
     */
    private void fightAndPickUp() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            assertTrue("the fight took too long", System.currentTimeMillis() < end);
            assertEquals("the hero died", 4, phone.state());
            int[][] enemies = (int[][]) phone.field("GameState", "activeEnemies");
            int[][] at = (int[][]) phone.field("GameState", "enemyPositions");
            int near = -1;
            int best = Integer.MAX_VALUE;
            boolean pending = false;
            for (int i = 0; i < enemies.length; i++) {
                pending |= enemies[i][4] > 0 || enemies[i][10] >= 0;
                int d = Math.abs(at[i][0] - integer("playerX")) + Math.abs(at[i][1] - integer("playerY"));
                if (enemies[i][4] > 0 && d < best) {
                    best = d;
                    near = i;
                }
            }
            if (!pending) {
                break;
            }
            if (near >= 0) {
                int dx = at[near][0] - integer("playerX");
                int dy = at[near][1] - integer("playerY");
                int facing = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1);
                if (integer("facing") != facing) {
                    phone.press(new int[] {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT}[facing]);
                }
            }
            phone.press(Phone.FIRE);
        }
        int[][] drops = (int[][]) phone.field("GameState", "itemDrops");
        for (int[] drop : drops) {
            if (drop[4] == 1) {
                walkTo(drop[0] + 9, drop[1] + 9, integer("levelId"));
            }
        }
        Thread.sleep(300);
    }

    /** Waits until the screen shows at least this many pixels of the colour. */
    private void shows(int rgb, int pixels) {
        phone.waitFor(pixels + " pixels of " + Integer.toHexString(rgb), () -> count(phone.screen(), rgb) >= pixels, 2000);
    }

    static int count(BufferedImage screen, int rgb) {
        int n = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if (screen.getRGB(x, y) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Play on the map: the new game into level 8, walking and what stops the player, a door to
 * another level, and the two ways a game ends (the clock of level 12, no life left).
 */
public class PlayTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.atMainMenu();
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    // ---- helpers, also used by StoryTest ----

    static int get(Phone phone, String name) throws Exception {
        return (Integer) phone.field("GameState", name);
    }

    /** Holds a key down until the player has not moved for half a second: something stopped it. */
    static void holdUntilStill(Phone phone, int key) throws Exception {
        final long[] still = {System.currentTimeMillis() + 300};
        final int[] last = {-1, -1};
        phone.hold(key, () -> {
            int x = get(phone, "playerX"), y = get(phone, "playerY");
            if (x != last[0] || y != last[1]) {
                last[0] = x;
                last[1] = y;
                still[0] = Math.max(still[0], System.currentTimeMillis());
            }
            return System.currentTimeMillis() - still[0] > 500;
        }, 8000);
    }

    /** Waits for play on the level: loaded, no script pending, no fade running. */
    static void inPlay(Phone phone, int level) throws Exception {
        phone.waitFor("play on level " + level, () -> get(phone, "levelId") == level && phone.state() == 4
                && (Integer) phone.field("ScriptManager", "currentIndex") < 0
                && !(Boolean) phone.field("Transition", "active"), 15000);
        Thread.sleep(300);
    }

    /** From the start of level 8 through the doors 8 -> 0 to the door at the bottom of level 0 at this x. */
    static void toLevel0BottomDoor(Phone phone, int x, int level) throws Exception {
        phone.hold(Phone.DOWN, () -> get(phone, "levelId") == 0, 10000);
        inPlay(phone, 0);
        phone.hold(Phone.RIGHT, () -> get(phone, "playerX") >= x, 10000);
        phone.hold(Phone.DOWN, () -> get(phone, "levelId") == level, 10000);
    }

    private int[] position() throws Exception {
        return new int[] {get(phone, "levelId"), get(phone, "playerX"), get(phone, "playerY"), get(phone, "facing")};
    }

    // ---- tests ----

    @Test
    public void aNewGameGoesThroughTheAltarDialogAndTheLoadingScreenToTheStartOfLevel8() throws Exception {
        final List<Integer> states = new ArrayList<Integer>();
        Thread watch = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    int s = phone.state();
                    if (states.isEmpty() || states.get(states.size() - 1) != s) {
                        states.add(s);
                    }
                    Thread.sleep(5);
                }
            } catch (Exception e) {
                // the watch ends with the test
            }
        });
        phone.waitForState(2, 10000);
        Thread.sleep(1000);
        watch.start();
        phone.press(Phone.FIRE);
        phone.waitForState(21, 10000);
        Thread.sleep(500);
        phone.saveScreen("play-dialog8");
        assertEquals(8, get(phone, "levelId"));
        int pages = 0;
        while (phone.state() == 21 && pages < 10) {
            phone.press(Phone.FIRE);
            pages++;
        }
        // dialog/8.bin has three lines
        assertTrue("pages " + pages, pages >= 3);
        inPlay(phone, 8);
        watch.interrupt();
        watch.join();
        phone.saveScreen("play-start8");
        assertEquals(states.toString(), 4, (int) states.get(states.size() - 1));
        int dialog = states.indexOf(21);
        assertTrue(states.toString(), dialog >= 0 && states.subList(dialog, states.size()).contains(8));
        // event8.bin: 1@0@map8,5,6,1
        assertEquals("[8, 80, 96, 1]", java.util.Arrays.toString(position()));
    }

    @Test
    public void theArrowKeysWalkUntilAWallTheNpcOrAnObjectStopsThePlayer() throws Exception {
        phone.newGame();
        inPlay(phone, 8);
        // level 8 is 12x13 tiles with a wall ring; the NPC stands on the wall tiles at columns 2-3,
        // rows 1-2; the cupboard (32x48) stands at (128, 16) and blocks along y 34..39
        holdUntilStill(phone, Phone.UP);
        assertEquals(80, get(phone, "playerX"));
        // the feet stop below the top wall row; the box itself stops at the map's edge
        assertTrue("top edge: y " + get(phone, "playerY"), get(phone, "playerY") <= 4);
        holdUntilStill(phone, Phone.LEFT);
        assertEquals("stopped by the NPC", 64, get(phone, "playerX"));
        // down a little, clear of the NPC, but not as far as the door
        phone.hold(Phone.DOWN, () -> get(phone, "playerY") >= 96, 5000);
        holdUntilStill(phone, Phone.LEFT);
        assertEquals("left wall", 16, get(phone, "playerX"));
        holdUntilStill(phone, Phone.DOWN);
        assertEquals("bottom wall", 208 - 16 - 32, get(phone, "playerY"));
        holdUntilStill(phone, Phone.RIGHT);
        assertEquals("right wall", 192 - 16 - 25, get(phone, "playerX"));
        holdUntilStill(phone, Phone.UP);
        assertEquals("stopped by the cupboard", 40, get(phone, "playerY"));
        assertEquals(4, phone.state());
        assertEquals(8, get(phone, "levelId"));
    }

    @Test
    public void walkingOntoADoorTakesThePlayerToTheLevelAndPlaceTheScriptNames() throws Exception {
        phone.newGame();
        inPlay(phone, 8);
        // the door in the bottom wall of level 8: 2@0@map0,2,18,0
        phone.hold(Phone.DOWN, () -> get(phone, "levelId") != 8, 5000);
        inPlay(phone, 0);
        phone.saveScreen("play-level0");
        assertEquals("[0, 32, 288, 0]", java.util.Arrays.toString(position()));
        // and back through the door of level 0: map8,5,9,0
        phone.hold(Phone.DOWN, () -> get(phone, "levelId") != 0, 5000);
        inPlay(phone, 8);
        assertEquals("[8, 80, 144, 0]", java.util.Arrays.toString(position()));
    }

    @Test
    public void theClockOfLevel12RunsOutIntoGameOverAndTheRightSoftKeyLeavesForTheMenu() throws Exception {
        phone.newGame();
        inPlay(phone, 8);
        phone.warp(12, 2, 7, 3);
        inPlay(phone, 12);
        phone.waitFor("the clock", () -> (Long) phone.field("GameState", "countdownStart") != -1L, 5000);
        Thread.sleep(1000);
        assertEquals(4, phone.state());
        // the clock runs two minutes ("01 : 60" down to "00 : 01"); the test skips all but the
        // last second of it through the game's own start time
        phone.set("GameState", "countdownStart", System.currentTimeMillis() - 119000L);
        phone.waitForState(11, 5000);
        Thread.sleep(500);
        phone.saveScreen("play-timeout");
        assertEquals(12, get(phone, "levelId"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(2, 5000);
        assertTrue(!(Boolean) phone.field("GameState", "gameInProgress"));
    }

    @Test
    public void losingAllLifeEndsTheGame() throws Exception {
        phone.newGame();
        inPlay(phone, 8);
        // the ice cave: two strong enemies below the entrance
        phone.warp(16, 2, 7, 3);
        inPlay(phone, 16);
        final int[] least = {Integer.MAX_VALUE};
        Phone.Check over = () -> {
            least[0] = Math.min(least[0], ((int[]) phone.field("GameState", "playerStats"))[1]);
            return phone.state() == 11;
        };
        phone.hold(Phone.RIGHT, () -> get(phone, "playerX") >= 72 || over.ok(), 3000);
        phone.hold(Phone.DOWN, () -> get(phone, "playerY") >= 150 || over.ok(), 3000);
        phone.waitFor("game over", over, 30000);
        Thread.sleep(500);
        phone.saveScreen("play-dead");
        assertEquals(16, get(phone, "levelId"));
        assertTrue("life " + least[0], least[0] < 100);
    }
}

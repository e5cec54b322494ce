import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Progress saved from the pause menu and loaded from the main menu, and the settings kept in store "721". */
public class SaveTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.atMainMenu();
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** Logs in as the registered player and goes on to the main menu, ready for keys. */
    private void toMainMenu() throws Exception {
        phone.account(0, "ann", "pw");
        phone.toMainMenu();
    }

    private int intField(String name) throws Exception {
        return (Integer) phone.field("GameState", name);
    }

    @Test
    public void backToTheMainMenuSavesAndLoadProgressResumesThereAfterARestart() throws Exception {
        // no save yet: load progress only shows its message
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.state());
        assertEquals(-2, intField("statusCode"));
        phone.saveScreen("nosave");
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.newGame();
        // a few steps away from where a new game starts
        phone.hold(Phone.RIGHT, () -> false, 400);
        phone.hold(Phone.DOWN, () -> false, 400);
        int x = intField("playerX");
        int y = intField("playerY");
        assertTrue(x + "," + y, x != 5 * 16 && y != 6 * 16);
        int[] stats = ((int[]) phone.field("GameState", "playerStats")).clone();
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(3, 5000);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitForState(2, 5000);

        phone = phone.restart();
        toMainMenu();
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.waitFor("the level", () -> phone.state() == 4 || phone.state() == 21, 20000);
        Thread.sleep(300);
        phone.saveScreen("loaded");
        // not the level-8 dialog again, nor the start of level 8
        assertEquals(4, phone.state());
        assertEquals(8, intField("levelId"));
        assertEquals(x, intField("playerX"));
        assertEquals(y, intField("playerY"));
        assertArrayEquals(stats, (int[]) phone.field("GameState", "playerStats"));
    }

    @Test
    public void theVolumeAndTheUserNameOutlastARestart() throws Exception {
        int volume = intField("soundVolume");
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
        phone.waitForState(5, 5000);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.LEFT);
        assertEquals(volume + 10, intField("soundVolume"));
        phone.saveScreen("settings");
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(2, 5000);

        phone = phone.restart();
        phone.waitForState(-1, 10000);
        assertEquals(volume + 10, intField("soundVolume"));
        assertEquals("ann", phone.call("GameState", "loadRecordString", null, 1));
    }
}

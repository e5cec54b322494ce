import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The opening screens, the main menu with its help and about texts, the pause on interruption and the exits. */
public class MenuTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.withServer();
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** A new player registers and is in; the splash (state 0) follows. */
    private void login() throws Exception {
        phone.account(1, "ann", "pw");
        phone.waitForState(0, 10000);
    }

    private int combo() throws Exception {
        return (Integer) phone.field("GameState", "menuIndex");
    }

    /**
     * Read as the scroll offset of the story, help and about texts. The tests compare it before
     * and after key presses or waits.
     */
    private int scroll() throws Exception {
        return (Integer) phone.field("GameState", "frameCounter");
    }

    /**
     * Waits up to five seconds for Transition.active to turn false, so later reads see the settled
     * screen.
     */
    private void noFade() {
        phone.waitFor("the fade to end", () -> !(Boolean) phone.field("Transition", "active"), 5000);
    }

    @Test
    public void theOpeningRunsFromTheSplashThroughIntroAndStoryToTheMainMenu() throws Exception {
        login();
        // keys skip the splash's pictures
        phone.waitFor("the intro", () -> {
            // FIRE is pressed only while the splash is up, so no press lands on the intro. waitFor
            // repeats this check every 50 ms.
            if (phone.state() == 0) {
                phone.press(Phone.FIRE);
            }
            return phone.state() == 16;
        }, 15000);
        // the left soft key does nothing before the title is up
        phone.press(Phone.LEFT_SOFT);
        assertEquals(16, phone.state());
        assertFalse((Boolean) phone.field("GameState", "exitRequested"));
        // An introTick above 80 is taken as the moment the title is shown.
        phone.waitFor("the title", () -> (Integer) phone.field("GameState", "introTick") > 80, 20000);
        // the title waits for the left soft key
        Thread.sleep(1000);
        assertEquals(16, phone.state());
        phone.saveScreen("title");
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(1, 5000);
        noFade();
        // the story scrolls by itself and stays until it is skipped
        int at = scroll();
        Thread.sleep(1000);
        assertEquals(1, phone.state());
        assertTrue(scroll() > at);
        phone.saveScreen("story");
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(2, 5000);
    }

    @Test
    public void theMainMenuOpensHelpAndAboutWhoseTextsScroll() throws Exception {
        login();
        phone.toMainMenu();
        // seven entries, wrapping both ways
        phone.press(Phone.LEFT);
        assertEquals(6, combo());
        phone.press(Phone.RIGHT);
        assertEquals(0, combo());
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(4, combo());
        phone.saveScreen("mainmenu");
        phone.press(Phone.FIRE);
        phone.waitForState(6, 5000);
        int lines = ((String[]) phone.field("GameState", "helpLines")).length;
        int rows = (Integer) phone.field("GameState", "rowsPerPage");
        assertTrue(lines + " lines in " + rows + " rows", lines > rows);
        phone.press(Phone.DOWN);
        assertEquals(1, scroll());
        // After the first DOWN the offset is 1. Another lines - rows presses would overshoot the
        // last offset by one, which shows the offset is clamped at lines - rows.
        for (int i = 0; i < lines - rows; i++) {
            phone.press(Phone.DOWN);
        }
        // stops at the last page
        assertEquals(lines - rows, scroll());
        phone.saveScreen("help");
        phone.press(Phone.UP);
        assertEquals(lines - rows - 1, scroll());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(2, 5000);
        // Leaving the help page clears helpLines, so the about page loads its own text.
        assertNull(phone.field("GameState", "helpLines"));
        // Five RIGHT presses select the entry whose FIRE opens the about page (state 7).
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
        phone.waitForState(7, 5000);
        // the about text fits on one page, so it does not scroll
        String[] about = (String[]) phone.field("GameState", "helpLines");
        assertTrue(about.length + " lines", about.length > 0 && about.length <= rows);
        phone.press(Phone.DOWN);
        // A text no longer than one page keeps offset 0 when DOWN is pressed.
        assertEquals(0, scroll());
        phone.saveScreen("about");
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(2, 5000);
    }

    @Test
    public void hidingTheGameInPlayPausesItUntilStar() throws Exception {
        login();
        phone.toMainMenu();
        phone.newGame();
        // The alert stays up until the game reports state 9, and then the canvas is put back.
        phone.interrupt(() -> phone.state() == 9);
        phone.waitFor("the game shown again", () -> phone.current() == phone.field("MainMIDlet", "gameView"), 5000);
        Thread.sleep(300);
        phone.saveScreen("paused");
        // FIRE leaves the pause in place; only STAR returns to play (state 4).
        phone.press(Phone.FIRE);
        assertEquals(9, phone.state());
        phone.press(Phone.STAR);
        assertEquals(4, phone.state());
    }

    @Test
    public void theGameEndsFromTheLoginMenuAndFromTheMainMenu() throws Exception {
        // On the login menu, RIGHT_SOFT ends the MIDlet, which shows as MainMIDlet.instance
        // becoming null.
        phone.waitForState(-1, 10000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the MIDlet to end", () -> phone.field("MainMIDlet", "instance") == null, 5000);

        phone.stop();
        // A fresh phone with its own server, registered and at the main menu, for the second exit.
        phone = Phone.atMainMenu();
        // LEFT from entry 0 wraps to entry 6, whose FIRE ends the game.
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.waitFor("the MIDlet to end", () -> phone.field("MainMIDlet", "instance") == null, 5000);
    }

    @Test
    public void aTextFileLongerThanThirtyTwoBlocksIsReadWhole() throws Exception {
        // the help and about texts are read as TextFiles; this one is 40 blocks of 1024 bytes and a bit
        File dir = Files.createTempDirectory("texts").toFile();
        // 40 * 1024 + 10 = 40970 bytes, which is more than 32 blocks of 1024.
        byte[] text = new byte[40 * 1024 + 10];
        Arrays.fill(text, (byte) 'a');
        Files.write(new File(dir, "long.bin").toPath(), text);
        // With a null parent, TextFile comes from the built jar rather than the test classpath,
        // and the temporary directory listed first supplies /long.bin as a resource.
        ClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL(), new File("target/game.jar").toURI().toURL()}, null);
        Object file = loader.loadClass("TextFile").getConstructor(String.class).newInstance("/long.bin");
        // The data field must hold all 40970 bytes.
        assertEquals(text.length, ((byte[]) file.getClass().getField("data").get(file)).length);
    }
}

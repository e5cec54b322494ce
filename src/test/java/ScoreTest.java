import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Score upload from the pause menu and the ranking list of the main menu, against the server stand-in. */
public class ScoreTest {

    private Phone phone;
    private String url;

    @Before
    public void start() throws Exception {
        phone = Phone.withServer();
        url = phone.serverUrl();
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private static void upload(String url, String name, int score) throws Exception {
        // The server answers 1 only for a known user, so each name must be registered before its
        // upload.
        assertEquals(1, AccountTest.ask(url, "upload?username=" + AccountTest.hex(name) + "&score=" + score));
    }

    @Test
    public void theScoreUploadsFromThePauseMenu() throws Exception {
        AccountTest.register(url, "ann", "pw");
        phone.account(0, "ann", "pw");
        phone.toMainMenu();
        phone.newGame();
        // Entry 5 of playerStats is taken as the score; the test checks that the server ranks
        // exactly this value for ann.
        int score = ((int[]) phone.field("GameState", "playerStats"))[5];
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(3, 5000);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Choosing the second pause entry starts the upload; the test waits until the pause menu
        // (state 3) shows status -6.
        phone.waitFor("the upload's answer", () -> phone.state() == 3 && (Integer) phone.field("GameState", "statusCode") == -6, 10000);
        // the pause menu takes keys again once the answer is in
        phone.press(Phone.DOWN);
        assertEquals(1, phone.field("GameState", "menuIndex"));
        String[] list = ranking("ann");
        // The first two strings are the asking user's own score and rank; ann is the only ranked
        // user, so her rank is "1".
        assertEquals(String.valueOf(score), list[0]);
        assertEquals("1", list[1]);
    }

    @Test
    public void theRankingListShowsTheBestFirst() throws Exception {
        AccountTest.register(url, "ann", "pw");
        AccountTest.register(url, "bob", "pw");
        upload(url, "ann", 100);
        upload(url, "bob", 300);
        phone.account(0, "ann", "pw");
        phone.toMainMenu();
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.waitForState(14, 10000);
        // helpLines mirrors the download answer: ann's score 100 and rank 2, then bob with 300
        // ahead of ann with 100.
        assertArrayEquals(new String[] {"100", "2", "bob", "300", "ann", "100"}, (String[]) phone.field("GameState", "helpLines"));
        Thread.sleep(500);
        phone.saveScreen("ranking");
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(2, 5000);
    }

    @Test
    public void aLongRankingListScrollsAndIsDrawnInBlack() throws Exception {
        // Scores run 100, 110, … 210, so p11 ranks first and p10 second.
        for (int i = 0; i < 12; i++) {
            AccountTest.register(url, "p" + i, "pw");
            upload(url, "p" + i, 100 + 10 * i);
        }
        phone.account(0, "p0", "pw");
        phone.toMainMenu();
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.waitForState(14, 10000);
        // There are more entries than rows on a page, so the list has to scroll.
        assertTrue(12 > (Integer) phone.field("GameState", "rowsPerPage"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.field("GameState", "offsetZ"));
        // the first row shows the second entry, rank 2
        assertEquals("p10", ((String[]) phone.field("GameState", "helpLines"))[4]);
        Thread.sleep(500);
        phone.saveScreen("ranking_long");
        // the panel (menu2.png, 150x170 at (13, 10)) holds black text and no white
        java.awt.image.BufferedImage panel = phone.screen().getSubimage(13, 10, 150, 170);
        assertEquals(0, CharacterTest.count(panel, 0xFFFFFFFF));
        assertTrue(CharacterTest.count(panel, 0xFF000000) > 0);
    }

    /**
     * Reads the download answer as a short count followed by that many UTF strings, matching how
     * GameServer writes it.
     */
    private String[] ranking(String name) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url + "download?username=" + AccountTest.hex(name)).openConnection();
        try (java.io.DataInputStream in = new java.io.DataInputStream(c.getInputStream())) {
            String[] list = new String[in.readShort()];
            for (int i = 0; i < list.length; i++) {
                list[i] = in.readUTF();
            }
            return list;
        }
    }
}

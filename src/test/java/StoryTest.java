import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The story the map scripts tell: talks, tasks, toasts and tile changes, the ending on level 14,
 * and the SMS payment prompt on the way into level 5.
 */
public class StoryTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.atMainMenu();
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private int get(String name) throws Exception {
        return PlayTest.get(phone, name);
    }

    private void hold(int key, Phone.Check until) throws Exception {
        phone.hold(key, until, 10000);
    }

    private int[] tasks() throws Exception {
        return (int[]) phone.field("GameState", "taskFlags");
    }

    /** Column 8, rows 8 to 10 of level 1: the gap in the ambush wall. */
    private int[] gap() throws Exception {
        int[][] map = (int[][]) phone.field("GameState", "tileMap");
        return new int[] {map[8][8], map[9][8], map[10][8]};
    }

    @Test
    public void theNpcOfLevel6TalksPageByPageThenMarksTheTask() throws Exception {
        phone.newGame();
        PlayTest.inPlay(phone, 8);
        // level 0's door B17 leads into level 6
        PlayTest.toLevel0BottomDoor(phone, 272, 6);
        PlayTest.inPlay(phone, 6);
        assertEquals(0, tasks()[0]);
        // the NPC stands at columns 8-9; the tiles in front of it start its talk
        hold(Phone.RIGHT, () -> get("playerX") >= 128);
        hold(Phone.UP, () -> phone.state() == 13);
        Thread.sleep(300);
        phone.saveScreen("story-talk6");
        String[] lines = (String[]) phone.field("GameState", "helpLines");
        assertEquals("我的女儿病了，请帮我去渔夫那里买些鱼回来。", String.join("", lines));
        assertEquals(11, phone.field("GameState", "menuSelection"));
        int presses = 0;
        while (phone.state() == 13 && presses < 10) {
            assertEquals(0, tasks()[0]);
            assertEquals(2 * presses, get("frameCounter"));
            phone.press(Phone.FIRE);
            presses++;
        }
        // two lines a page
        assertEquals((lines.length + 1) / 2, presses);
        PlayTest.inPlay(phone, 6);
        assertEquals(1, tasks()[0]);
        // back in play: the keys walk again
        int y = get("playerY");
        hold(Phone.DOWN, () -> get("playerY") >= y + 16);
        assertEquals(4, phone.state());
    }

    @Test
    public void theAmbushGapToastsReleasesTheEnemiesAndStaysOpenAfterLeaving() throws Exception {
        // level 1 lies past the paid level 5
        phone.set("GameUtils", "score", 4);
        phone.newGame();
        PlayTest.inPlay(phone, 8);
        // level 0's door B12 leads into level 5, whose door R5 leads into level 1
        PlayTest.toLevel0BottomDoor(phone, 192, 5);
        PlayTest.inPlay(phone, 5);
        hold(Phone.UP, () -> get("playerY") <= 64);
        hold(Phone.RIGHT, () -> get("levelId") == 1);
        PlayTest.inPlay(phone, 1);
        int shut = gap()[0];
        assertTrue("the gap is a script tile: " + shut, shut >= 1000);
        assertEquals(null, phone.field("GameState", "activeEnemies"));
        // into the gap
        hold(Phone.RIGHT, () -> get("playerX") >= 120);
        phone.saveScreen("story-ambush");
        assertEquals("有埋伏！", phone.field("GameState", "statusText"));
        assertTrue(phone.field("GameState", "activeEnemies") != null);
        assertArrayEquals(new int[] {0, 0, 0}, gap());
        // out through the door of level 1 and in again
        hold(Phone.LEFT, () -> get("levelId") == 5);
        PlayTest.inPlay(phone, 5);
        hold(Phone.RIGHT, () -> get("levelId") == 1);
        PlayTest.inPlay(phone, 1);
        assertArrayEquals(new int[] {0, 0, 0}, gap());
        assertTrue(phone.field("GameState", "activeEnemies") != null);
    }

    @Test
    public void theMusicStoneOfLevel14EndsInTheWinDialogAndTheGameCleared() throws Exception {
        phone.newGame();
        PlayTest.inPlay(phone, 8);
        phone.warp(14, 2, 7, 3);
        PlayTest.inPlay(phone, 14);
        // the stone is the wall tiles (13, 5) and (14, 5)
        hold(Phone.RIGHT, () -> get("playerX") >= 208);
        hold(Phone.UP, () -> phone.state() != 4 || (Boolean) phone.field("Transition", "active"));
        assertEquals("仙乐响起……", phone.field("GameState", "statusText"));
        phone.waitForState(21, 10000);
        Thread.sleep(500);
        phone.saveScreen("story-win");
        assertEquals(3, ((Vector<?>) phone.field("GameState", "dialogLines")).size());
        int presses = 0;
        while (phone.state() == 21 && presses < 10) {
            phone.press(Phone.FIRE);
            presses++;
        }
        phone.waitForState(10, 5000);
        assertTrue("pages " + presses, presses >= 3);
        Thread.sleep(500);
        phone.saveScreen("story-cleared");
    }

    /** From level 8 to level 5 and the payment prompt (level 0's door B12). */
    private void toLevel5() throws Exception {
        PlayTest.inPlay(phone, 8);
        PlayTest.toLevel0BottomDoor(phone, 192, 5);
        phone.waitFor("level 5", () -> get("levelId") == 5 && phone.state() == 4, 10000);
    }

    @Test
    public void unpaidTheSmsPromptSendsThePlayerBackToTheMenuAndAsksAgainNextTime() throws Exception {
        phone.newGame();
        toLevel5();
        phone.waitFor("the prompt", () -> (Boolean) phone.field("GameUtils", "scoreChanged"), 5000);
        // the prompt takes a confirm once it has been up for 20 frames
        phone.waitFor("the prompt to take keys", () -> (Boolean) phone.field("GameUtils", "paused"), 5000);
        phone.saveScreen("story-sms");
        phone.press(Phone.FIRE);
        phone.waitForState(2, 5000);
        assertEquals(8, get("levelId"));
        assertEquals(0, phone.field("GameUtils", "score"));
        phone.newGame();
        toLevel5();
        phone.waitFor("the prompt again", () -> (Boolean) phone.field("GameUtils", "scoreChanged"), 5000);
        assertEquals(1, phone.field("GameUtils", "score"));
    }

    @Test
    public void paidThePlayerWalksOnIntoLevel5() throws Exception {
        phone.set("GameUtils", "score", 4);
        phone.newGame();
        toLevel5();
        PlayTest.inPlay(phone, 5);
        assertFalse((Boolean) phone.field("GameUtils", "scoreChanged"));
        int y = get("playerY");
        hold(Phone.UP, () -> get("playerY") <= y - 32);
        assertEquals(4, phone.state());
        assertEquals(5, get("levelId"));
        assertEquals(4, phone.field("GameUtils", "score"));
    }
}

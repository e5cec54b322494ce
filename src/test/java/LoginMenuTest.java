/*
 * Starts the game without a server, waits for the login menu (state -1) and checks that the game's
 * canvas is shown and draws at least four distinct colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class LoginMenuTest {

    @Test
    public void theLoginMenuIsDrawnAtStart() throws Exception {
        Phone phone = Phone.start();
        phone.waitForState(-1, 10000);
        Thread.sleep(500);
        phone.saveScreen("login");
        assertEquals(-1, phone.state());
        assertSame(phone.field("MainMIDlet", "gameView"), phone.current());
        BufferedImage screen = phone.screen();
        Set<Integer> colours = new HashSet<Integer>();
        // Scans a 176 by 208 pixel area. A blank or single-colour screen would leave one colour in
        // the set.
        for (int y = 0; y < 208; y++) {
            for (int x = 0; x < 176; x++) {
                colours.add(screen.getRGB(x, y));
            }
        }
        // the menu's backdrop, the picture, the arrows and the outlined label
        assertTrue(colours.toString(), colours.size() >= 4);
    }
}

/*
 * Drives the game's account flows end to end: each test gets a phone with a running game server,
 * enters names and passwords through its menus and forms, then checks the client's current user,
 * its saved record 1 and the server's own answers. The server is queried directly with ask, which
 * hex-encodes the parameters and reads a short code back. In these tests login answers 2 for the
 * right password, 1 for a wrong one and 0 for an unknown name, and registration answers 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Login, register and change of account through the game's menus and forms, against the server stand-in. */
public class AccountTest {

    /**
     * Replaced inside aServerThatIsDownIsBusy, so stop always shuts whichever phone is current.
     */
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

    /** Asks the server directly, as another phone would: hex UTF-8 parameters, one short back. */
    static int ask(String url, String query) throws Exception {
        // The query is appended as is, so the caller's url must already end where the endpoint
        // name begins, as the trailing slash of downUrl shows.
        HttpURLConnection c = (HttpURLConnection) new URL(url + query).openConnection();
        try (java.io.DataInputStream in = new java.io.DataInputStream(c.getInputStream())) {
            // readShort takes two bytes big-endian and throws EOFException if the reply is
            // shorter.
            return in.readShort();
        }
    }

    static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            // Two uppercase digits per byte, so "ann" becomes "616E6E", a CJK character takes six
            // digits and an empty string gives an empty parameter.
            b.append(String.format("%02X", x));
        }
        return b.toString();
    }

    static void register(String url, String name, String password) throws Exception {
        assertEquals(1, ask(url, "userinfo?username=" + hex(name) + "&password=" + hex(password) + "&type=" + hex("注册")));
    }

    private void loggedIn(String name) throws Exception {
        // Login is complete only once the game reaches state 0; the name must then be both the
        // current user and record 1.
        phone.waitForState(0, 10000);
        assertEquals(name, phone.field("MainMIDlet", "currentUser"));
        assertEquals(name, phone.call("GameState", "loadRecordString", null, 1));
    }

    @Test
    public void aNewUserRegistersAndIsIn() throws Exception {
        phone.account(1, "ann", "pw1");
        loggedIn("ann");
        assertEquals(2, ask(url, "userinfo?username=" + hex("ann") + "&password=" + hex("pw1") + "&type=" + hex("登录")));
    }

    @Test
    public void aUserLogsIn() throws Exception {
        register(url, "bob", "secret");
        phone.account(0, "bob", "secret");
        loggedIn("bob");
    }

    @Test
    public void aWrongPasswordOrAnUnknownNameKeepsTheForm() throws Exception {
        register(url, "bob", "secret");
        phone.account(0, "bob", "guess");
        // A wrong password brings the form back with only the password field (index 1) cleared;
        // the name stays.
        phone.waitFor("the form back, password cleared", () -> phone.current() instanceof Form
                && ((TextField) ((Form) phone.current()).get(1)).getString().isEmpty(), 10000);
        assertEquals("bob", ((TextField) ((Form) phone.current()).get(0)).getString());
        phone.type("eve", "secret");
        phone.command("确定");
        // An unknown name clears both fields and leaves no current user.
        phone.waitFor("the form back, both fields cleared", () -> phone.current() instanceof Form
                && ((TextField) ((Form) phone.current()).get(0)).getString().isEmpty(), 10000);
        assertEquals("", phone.field("MainMIDlet", "currentUser"));
    }

    @Test
    public void aTakenNameCannotRegister() throws Exception {
        register(url, "bob", "secret");
        phone.account(1, "bob", "other");
        phone.waitFor("the form back, fields cleared", () -> phone.current() instanceof Form
                && ((TextField) ((Form) phone.current()).get(0)).getString().isEmpty(), 10000);
        // The refused registration did not overwrite the password: "other" still answers 1, a
        // wrong password.
        assertEquals(1, ask(url, "userinfo?username=" + hex("bob") + "&password=" + hex("other") + "&type=" + hex("登录")));
    }

    @Test
    public void theAccountChangesFromSettings() throws Exception {
        register(url, "bob", "secret");
        phone.account(0, "bob", "secret");
        phone.toMainMenu();
        // Three steps right on the main menu then confirm lead to settings (state 5); one step
        // down and confirm open the change form.
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
        phone.waitForState(5, 5000);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor("the change form", () -> phone.current() instanceof Form, 5000);
        phone.type("rob", "newpw");
        phone.command("确定");
        phone.waitFor("settings again", () -> phone.state() == 5 && phone.current() == phone.field("MainMIDlet", "gameView"), 10000);
        assertEquals("rob", phone.field("MainMIDlet", "currentUser"));
        assertEquals("rob", phone.call("GameState", "loadRecordString", null, 1));
        assertEquals(2, ask(url, "userinfo?username=" + hex("rob") + "&password=" + hex("newpw") + "&type=" + hex("登录")));
        // After the change the old name answers 0, as any unknown name does.
        assertEquals(0, ask(url, "userinfo?username=" + hex("bob") + "&password=" + hex("secret") + "&type=" + hex("登录")));
    }

    @Test
    public void anEmptyFieldOnlyAlerts() throws Exception {
        // A name of one space counts as empty: the game only alerts and sends nothing, so an empty
        // name stays unknown (0).
        phone.account(1, " ", "pw");
        phone.waitFor("the alert", () -> phone.current() instanceof Alert, 5000);
        assertEquals(0, ask(url, "userinfo?username=" + hex("") + "&password=" + hex("pw") + "&type=" + hex("登录")));
    }

    @Test
    public void aServerThatIsDownIsBusy() throws Exception {
        phone.stop();
        // start(0) picks a free port; stopping at once leaves a URL with nothing listening, so the
        // login fails and the form returns without reaching state 0.
        GameServer down = new GameServer();
        String downUrl = "http://127.0.0.1:" + down.start(0) + "/gameserver/";
        down.stop();
        phone = Phone.start(downUrl);
        phone.account(0, "bob", "secret");
        phone.waitFor("the busy alert", () -> phone.current() instanceof Alert
                && ((Alert) phone.current()).getString().startsWith("服务器忙"), 10000);
        phone.waitFor("the form back", () -> phone.current() instanceof Form, 10000);
        assertTrue(phone.state() != 0);
    }
}

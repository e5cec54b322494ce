import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone the tests play on: MicroEmulator without a window, started from target/game.jad as a
 * player starts it, so the MIDlet runs in the emulator's own class loader. Keys go in through the
 * emulator's display, and the game's static fields are read from the MIDlet's classes.
 */
public class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int STAR = '*', POUND = '#';

    // one for the whole run: the emulator keeps painting to the display it was first given
    private static final DisplayComponent display = new NoUiDisplayComponent();
    private Common emulator;
    private File jad;
    private ClassLoader loader;
    private GameServer server;
    private String serverUrl;

    /** Starts the game from the built JAD, with the record stores kept in memory. */
    public static Phone start() throws Exception {
        return start(null);
    }

    /** Starts the game from a copy of the built JAD whose Game-Server names the given server. */
    public static Phone start(String server) throws Exception {
        File jad = new File("target/game.jad");
        if (server != null) {
            String text = new String(Files.readAllBytes(jad.toPath()), StandardCharsets.UTF_8);
            jad = new File("target/test.jad");
            Files.write(jad.toPath(), text.replaceAll("Game-Server: .*", "Game-Server: " + server).getBytes(StandardCharsets.UTF_8));
        }
        Phone phone = new Phone();
        phone.jad = jad;
        phone.launch(null);
        return phone;
    }

    /** Starts the server stand-in on a free port, and the game from a copy of its JAD that names it. */
    public static Phone withServer() throws Exception {
        GameServer server = new GameServer();
        String url = "http://127.0.0.1:" + server.start(0) + "/gameserver/";
        Phone phone = start(url);
        phone.server = server;
        phone.serverUrl = url;
        return phone;
    }

    /** With the server stand-in, a new player "ann" (password "pw") registered through the game, at the main menu. */
    public static Phone atMainMenu() throws Exception {
        Phone phone = withServer();
        phone.account(1, "ann", "pw");
        phone.toMainMenu();
        return phone;
    }

    public String serverUrl() {
        return serverUrl;
    }

    /** Ends the game and starts it again from its JAD, with the record stores it left behind. */
    public Phone restart() throws Exception {
        end();
        Phone phone = new Phone();
        phone.jad = jad;
        phone.server = server;
        phone.serverUrl = serverUrl;
        phone.launch(emulator.getRecordStoreManager());
        return phone;
    }

    private void launch(RecordStoreManager stores) {
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new Common(context);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add(jad.getAbsolutePath());
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        emulator.initParams(args, device, J2SEDevice.class);
        if (stores != null) {
            emulator.setRecordStoreManager(stores);
        }
        emulator.initMIDlet(true);
        waitFor("the game thread", new Check() {
            public boolean ok() throws Exception {
                loader = midlet().getClass().getClassLoader();
                return field("MainMIDlet", "gameView") != null;
            }
        }, 10000);
    }

    /** Ends the game, and the server stand-in it was started with. */
    public void stop() throws Exception {
        end();
        if (server != null) {
            server.stop();
        }
    }

    /** Ends the game's loop, as its exit does, so the MIDlet destroys itself. */
    private void end() throws Exception {
        set("GameState", "gameRunning", false);
        waitFor("the MIDlet to end", new Check() {
            public boolean ok() throws Exception {
                return field("MainMIDlet", "instance") == null;
            }
        }, 5000);
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** A class of the game, as the emulator's MIDlet class loader holds it. */
    public Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    public Object field(String className, String name) throws Exception {
        Field f = gameClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : field("MainMIDlet", "gameView"));
    }

    public int state() throws Exception {
        return ((Integer) field("GameState", "gameState")).intValue();
    }

    public Object call(String className, String method, Object target, Object... args) throws Exception {
        for (Method m : gameClass(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Presses and releases a key, each held for a few frames of the game's 62 ms loop. */
    public void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** What the phone shows: the game's canvas, a form or an alert. */
    public Displayable current() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().getCurrent();
    }

    /** Picks the command with this label on what the phone shows, as its soft key does. */
    public void command(String label) throws Exception {
        Displayable shown = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(shown)) {
            if (((Command) c).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().commandAction((Command) c, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    /** Types into the text fields of the form the phone shows, top to bottom. */
    public void type(String... texts) {
        Form form = (Form) current();
        for (int i = 0; i < texts.length; i++) {
            ((TextField) form.get(i)).setString(texts[i]);
        }
    }

    /** Sets a static field of the game. */
    public void set(String className, String name, Object value) throws Exception {
        Field f = gameClass(className).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Takes the player to a level as a warp tile of the map does: a type 0 script entry
     * (map, tile x, tile y, facing) that the game runs in play.
     */
    public void warp(int level, int tileX, int tileY, int dir) throws Exception {
        Object entry = gameClass("ScriptEntry").getConstructor(String.class)
                .newInstance("0@0@map" + level + "," + tileX + "," + tileY + "," + dir);
        Vector<Object> scriptLines = (Vector<Object>) field("ScriptManager", "scriptLines");
        synchronized (scriptLines) {
            scriptLines.addElement(entry);
        }
        call("ScriptManager", "enqueueById", null, 0);
        waitFor("level " + level, () -> (Integer) field("GameState", "levelId") == level && state() == 4
                && (Integer) field("ScriptManager", "currentIndex") < 0, 20000);
        Thread.sleep(300);
    }

    /** Something else takes the screen, as an incoming call does, then gives it back. */
    public void interrupt(Check meanwhile) throws Exception {
        Displayable game = current();
        javax.microedition.lcdui.Display phoneDisplay = MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().getDisplay();
        phoneDisplay.setCurrent(new Alert("call", "incoming call", null, null));
        waitFor("the game hidden", meanwhile, 5000);
        phoneDisplay.setCurrent(game);
    }

    /** Login (0) or register (1) from the login menu, through the account form. */
    public void account(int option, String name, String password) throws Exception {
        waitForState(-1, 10000);
        if (option == 1) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the account form", () -> current() instanceof Form, 5000);
        type(name, password);
        command("确定");
    }

    /** From the splash, through the intro and the story, to the main menu, skipping as a player does. */
    public void toMainMenu() {
        waitFor("the main menu", () -> {
            switch (state()) {
                case 0:
                    press(FIRE);
                    break;
                case 16:
                    press(LEFT_SOFT);
                    break;
                case 1:
                    press(RIGHT_SOFT);
                    break;
                default:
                    break;
            }
            return state() == 2 && !(Boolean) field("Transition", "active");
        }, 60000);
    }

    /** New game from the main menu, through the level-8 dialog, into play. */
    public void newGame() throws Exception {
        waitForState(2, 10000);
        Thread.sleep(1000);
        press(FIRE);
        waitFor("play", () -> {
            if (state() == 21) {
                press(FIRE);
            }
            return state() == 4 && !(Boolean) field("Transition", "active");
        }, 30000);
    }

    /** Holds a key down until the check holds (or the time is up), then lets it go, as a player walks. */
    public void hold(int key, Check until, long millis) throws Exception {
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyPressed(key);
        try {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end && !until.ok()) {
                Thread.sleep(10);
            }
        } finally {
            MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyReleased(key);
        }
        Thread.sleep(200);
    }

    public BufferedImage screen() {
        java.awt.Image image = ((org.microemu.device.j2se.J2SEMutableImage) display.getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image, 0, 0, null);
        return copy;
    }

    public void saveScreen(String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        ImageIO.write(screen(), "png", new File(dir, name + ".png"));
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public void waitFor(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what, last);
    }

    public void waitForState(final int state, long millis) {
        waitFor("state " + state, new Check() {
            public boolean ok() throws Exception {
                return state() == state;
            }
        }, millis);
    }
}

package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gameserver.GameServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone of the tests: the built MIDlet started from its JAD in MicroEmulator's Headless mode,
 * its record stores in a temporary folder, the game-server stand-in on a free loopback port, and
 * keys sent to the real GameScreen. Each test class runs in a JVM of its own.
 */
final class Phone {
    /**
     * Digit and star keys go as their character codes ('*' is 42); the arrow, select, soft and
     * clear keys use negative codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8, STAR = 42;
    /**
     * The index is the digit key; a character's position in its string is the number of presses
     * minus one, e.g. c is three presses of 2.
     */
    static final String[] KEYPAD = {" 0", "1.,:;-_'?!\"", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    static GameServer server;
    private static File home, jad, snapshot;
    private static String snapshotKey, keyOwner;
    private static boolean headlessStarted;

    private Phone() {
    }

    /** Starts the game with the JAD's Relay pointing at the stand-in; wipe clears the record stores first. */
    static void start(boolean wipe) throws Exception {
        // One server per JVM; port 0 gets a free port.
        if (server == null) {
            server = new GameServer(0, new File("stubs/server/gameserver"));
        }
        start(wipe, "http://127.0.0.1:" + server.port() + "/relay");
    }

    static void start(boolean wipe, String relay) throws Exception {
        // The running game is closed before its JAD is rewritten and its stores are wiped.
        quit();
        // The home folder is made once per JVM; user.home points MicroEmulator's .microemulator
        // folder into it.
        if (home == null) {
            home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
            jad = new File(home, "eoe-town.jad");
            Files.copy(new File("target/eoe-town.jar").toPath(), new File(home, "eoe-town.jar").toPath());
        }
        String text = new String(Files.readAllBytes(new File("target/eoe-town.jad").toPath()), "UTF-8");
        // Dot does not match a line break, so only the rest of the Relay line is replaced; a $ or
        // \ in relay would be read by replaceAll as a group reference or escape.
        Files.write(jad.toPath(), text.replaceAll("Relay: .*", "Relay: " + relay).getBytes("UTF-8"));
        if (wipe) {
            delete(stores());
        }
        // Each start clears the requests, so lastRequest and count see only this run.
        if (server != null) {
            synchronized (server) {
                server.requests.clear();
            }
        }
        // Headless mode starts only once per JVM; later starts go through the host's MIDlet list.
        if (!headlessStarted) {
            headlessStarted = true;
            Headless.main(new String[]{"--rms", "file", jad.getPath()});
        } else {
            // Select on the host's MIDlet list opens the JAD again, with a fresh class loader.
            waitFor("the host's MIDlet list", () -> current() instanceof List, 10);
            MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, current());
        }
        // The game field is set only once the game screen exists.
        waitFor("the game screen", () -> running() && game() != null, 20);
    }

    /** Closes the game if it still runs. */
    static void quit() throws Exception {
        if (running()) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // getMethod finds only public methods, so this needs destroyApp declared public in the
            // game's class.
            midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
            waitFor("the game to close", () -> !running(), 10);
        }
    }

    static boolean running() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Only the game's own MIDlet class counts; any other current MIDlet means the game is not
        // running.
        return midlet != null && midlet.getClass().getName().equals("com.ralneLia.eoe_town.EoETown");
    }

    private static File stores() {
        return new File(home, ".microemulator/suite-EoE Town");
    }

    /**
     * Deletes depth first; a missing file gives a null listing and ends without an error.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /**
     * The target is emptied first, so no store from an earlier test survives; only the top level
     * is copied.
     */
    private static void copy(File from, File to) throws IOException {
        delete(to);
        to.mkdirs();
        for (File file : from.listFiles()) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---- looking at the game ----

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object game() {
        return get(midlet(), "game");
    }

    /**
     * Walks up the superclasses, so the nearest class's field wins; a missing field fails the
     * test.
     */
    static Object get(Object object, String name) {
        try {
            for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(object);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        return get(game(), name);
    }

    /**
     * Only fields declared in the game's own class are found here, unlike get.
     */
    static void set(String name, Object value) throws Exception {
        Field field = game().getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(game(), value);
    }

    /**
     * Matched by name and number of arguments only; the first match in the nearest class is
     * invoked.
     */
    static Object call(Object object, String name, Object... args) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    try {
                        return method.invoke(object, args);
                    } catch (ReflectiveOperationException e) {
                        // An exception thrown by the method itself arrives wrapped and fails the
                        // test.
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static int screen() {
        return (Integer) get("screenId");
    }

    static int cursor() {
        return (Integer) get("cursor");
    }

    /** The lines of the popup on screen, or null. */
    static String[] popup() {
        Object menu = get("messageMenu");
        return menu == null ? null : (String[]) get(menu, "items");
    }

    static String popupText() {
        String[] lines = popup();
        // Lines are joined with #, which is why the tests write line breaks in expected texts as
        // #.
        return lines == null ? null : String.join("#", lines);
    }

    static int popupStyle() {
        return (Integer) get(get("messageMenu"), "style");
    }

    /** What paint draws now: each text, and each image as @x,y, joined by |. */
    static String painted() {
        // The leading bar puts a | on both sides of every text, which assertShown relies on.
        StringBuilder sb = new StringBuilder("|");
        Graphics g = new Graphics() {
            Font font = Font.getDefaultFont();

            public void drawString(String s, int x, int y, int anchor) {
                sb.append(s).append('|');
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                sb.append('@').append(x).append(',').append(y).append('|');
            }

            public void setFont(Font f) {
                font = f;
            }

            public Font getFont() {
                return font;
            }

            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void setClip(int x, int y, int w, int h) {
            }

            public int getClipX() {
                return 0;
            }

            public int getClipY() {
                return 0;
            }

            // The clip reports a 176 by 208 screen, so paint code that checks the clip draws
            // everything.
            public int getClipWidth() {
                return 176;
            }

            public int getClipHeight() {
                return 208;
            }

            public void setStrokeStyle(int style) {
            }

            // Images drawn by region leave no trace in the result.
            public void drawRegion(Image i, int x0, int y0, int w, int h, int t, int x, int y, int a) {
            }
        };
        CountDownLatch done = new CountDownLatch(1);
        // Paint runs on the game's event thread, in order with the key events.
        Display.getDisplay((MIDlet) midlet()).callSerially(() -> {
            try {
                call(game(), "paint", g);
            } catch (Exception e) {
                // A failure in paint ends up in the text, so the failing assertion shows it.
                sb.append(e);
            }
            done.countDown();
        });
        try {
            assertTrue("painted", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return sb.toString();
    }

    /** Checks that paint draws each of these texts, each whole. */
    static void assertShown(String... texts) {
        String shown = painted();
        for (String text : texts) {
            // Only a whole drawn text matches; part of a longer text does not.
            assertTrue(text + " in " + shown, shown.contains("|" + text + "|"));
        }
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static String storedText(int id) {
        return (String) call(midlet(), "loadRecord", "watgreet", id);
    }

    /** The fields of the newest request of a script, or null. */
    static Map<String, String> lastRequest(String script) {
        synchronized (server) {
            for (int i = server.requests.size() - 1; i >= 0; i--) {
                if (script.equals(server.requests.get(i).get("script"))) {
                    return server.requests.get(i);
                }
            }
        }
        return null;
    }

    static int count(String script) {
        int n = 0;
        synchronized (server) {
            for (Map<String, String> request : server.requests) {
                n += script.equals(request.get("script")) ? 1 : 0;
            }
        }
        return n;
    }

    // ---- acting on the game ----

    /** Waits for a condition; a busy machine may be slow, so no wait gives up within a minute. */
    static void waitFor(String what, BooleanSupplier condition, int seconds) throws Exception {
        // The number of seconds is only a floor; every wait allows at least 60 s.
        seconds = Math.max(seconds, 60);
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the state is changing; look again
            }
            if (System.currentTimeMillis() > end) {
                fail("waited " + seconds + " s for " + what + "; screen " + (running() ? screen() + ", popup " + popupText() + ", shown " + current().getTitle() : "closed"));
            }
            Thread.sleep(50);
        }
    }

    static void waitScreen(int id) throws Exception {
        waitFor("screen " + id, () -> screen() == id && !(Boolean) get("busy"), 30);
    }

    static void waitPopup(String text) throws Exception {
        waitFor("a popup with " + text, () -> popupText() != null && popupText().contains(text), 30);
        // After a popup appears, the tests wait 550 ms before pressing a key; closePopups keeps
        // the same pause.
        Thread.sleep(550);
    }

    /** Closes every popup on show with Select. */
    static void closePopups() throws Exception {
        while (popup() != null) {
            Thread.sleep(550);
            key(SELECT);
        }
    }

    static void waitIdle() throws Exception {
        waitFor("the request to end", () -> !(Boolean) get("busy"), 30);
    }

    /** Presses and releases a key once the game takes keys, and waits until it has handled it. */
    static void key(int code) throws Exception {
        // A key goes in once the game is idle, shows a popup, or has closed.
        waitFor("the game to take keys", () -> !running() || popup() != null || !(Boolean) get("busy"), 30);
        MIDlet midlet = (MIDlet) midlet();
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        settle(midlet);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    /** Waits until the game's event queue has run, or the game has closed. */
    private static void settle(MIDlet midlet) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The marker runs after every event queued before it, including this key.
        Display.getDisplay(midlet).callSerially(done::countDown);
        // Up to 1200 × 50 ms, one minute; a key that closes the game ends the wait early.
        for (int i = 0; i < 1200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            if (!running()) {
                return;
            }
        }
        assertTrue("the key was handled", done.getCount() == 0);
    }

    /** Types lower-case letters, digits and spaces by multi-tap, waiting where a key repeats. */
    static void type(String text) throws Exception {
        int last = -1;
        for (char c : text.toLowerCase().toCharArray()) {
            int key = 0;
            while (KEYPAD[key].indexOf(c) < 0) {
                key++;
            }
            // The same key twice in a row needs a pause, or the second press cycles the first
            // letter.
            if (key == last) {
                Thread.sleep(1600);
            }
            for (int i = 0; i <= KEYPAD[key].indexOf(c); i++) {
                // Sends the digit's character code, e.g. 50 for key 2.
                key('0' + key);
            }
            last = key;
        }
    }

    /** Types digits on a digits-only field: one press each. */
    static void typeDigits(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            key(c);
        }
    }

    /** Moves the cursor of a menu to a row with the down key. */
    static void cursorTo(int row) throws Exception {
        // Only Down is pressed, so a row above the cursor is reached only if the menu wraps; after
        // 12 presses the assertion fails.
        for (int i = 0; i < 12 && cursor() != row; i++) {
            key(DOWN);
        }
        assertTrue("cursor on " + row, cursor() == row);
    }

    /** Select on a row of a menu, then the screen it opens. */
    static void open(int row, int screen) throws Exception {
        cursorTo(row);
        key(SELECT);
        waitScreen(screen);
    }

    /** Goes back with the right soft key until this screen shows. */
    static void backTo(int id) throws Exception {
        // At most ten steps back, each waiting for its request to end.
        for (int i = 0; i < 10 && screen() != id; i++) {
            key(RIGHT_SOFT);
            waitIdle();
        }
        waitScreen(id);
    }

    /** Waits until the game takes commands: no mail read and no request pending. */
    private static void waitCommands() throws Exception {
        waitFor("the game to take commands", () -> (Boolean) get("mailRead") && !(Boolean) get("busy"), 30);
    }

    /** Fires the command with this label on the LCDUI screen shown. */
    static void command(String label) throws Exception {
        waitCommands();
        Displayable screen = current();
        Vector<?> commands = (Vector<?>) call(screen, "getCommands");
        for (Object command : commands) {
            if (((Command) command).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, screen);
                settle((MIDlet) midlet());
                return;
            }
        }
        fail("no command " + label + " on " + screen);
    }

    /** Picks the row with this text on the LCDUI list shown, as Select on it would. */
    static void pick(String item) throws Exception {
        waitCommands();
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            // The row text must match exactly; the first match is taken.
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
                settle((MIDlet) midlet());
                return;
            }
        }
        fail("no row " + item);
    }

    static void waitCurrent(String title) throws Exception {
        waitFor("the LCDUI screen " + title, () -> title.equals(current().getTitle()), 30);
    }

    // ---- fixtures ----

    /** A key on the credits goes on to the logo screen at once. */
    static void skipCredits() throws Exception {
        // The key is sent only once the credits have started, so it is not lost.
        waitFor("the credits", () -> screen() == 2 && (Boolean) get("started"), 10);
        key(SELECT);
    }

    /** Registers a nickname from the start. */
    static void register(String nick, String pass) throws Exception {
        skipCredits();
        waitScreen(11);
        closePopups();
        // Confirming a field moves the cursor to the next row, so the second Select opens the
        // password; row 3 registers.
        key(SELECT);
        type(nick);
        key(SELECT);
        key(SELECT);
        type(pass);
        key(SELECT);
        waitScreen(11);
        cursorTo(3);
        key(SELECT);
    }

    /**
     * A fresh account, and a phone that holds the texts, the scripts and that account's key: the
     * first time by registering through the game, later from a copy of those record stores.
     */
    static void installed(String nick) throws Exception {
        if (snapshot == null) {
            start(true);
            register(nick, "pw");
            // Hero creation shows once the texts and scripts are installed, so the stores are
            // complete to copy.
            waitFor("hero creation", () -> screen() == 30, 60);
            quit();
            snapshot = Files.createTempDirectory("stores").toFile();
            copy(stores(), snapshot);
            snapshotKey = server.account(nick).key;
        } else {
            // The game is closed before its stores are overwritten.
            quit();
            copy(snapshot, stores());
            // The key passes to the new account, so a key login never finds the previous one.
            server.account(keyOwner).key = "";
            server.createAccount(nick, "pw", snapshotKey);
        }
        keyOwner = nick;
    }

    /** A fresh account with these heroes, logged in by its key, the first hero standing in town. */
    static void inTown(String nick, String... heroes) throws Exception {
        installed(nick);
        for (String hero : heroes) {
            server.createHero(nick, hero);
        }
        startInTown();
    }

    /** Starts the game, logged in by its key, with the hero of the first slot in town. */
    static void startInTown() throws Exception {
        start(false);
        skipCredits();
        // Kept stores log in by key straight to the hero list; Select on the first row enters
        // town.
        waitScreen(14);
        closePopups();
        key(SELECT);
        waitScreen(40);
    }
}

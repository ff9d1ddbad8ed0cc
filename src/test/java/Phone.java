import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs GarfieldMidlet in MicroEmulator headless, with in-memory record stores and the emulator's
 * own MIDlet class loader, and presses keys through the emulator as a phone would. The game's
 * state is read through that class loader. One MIDlet runs per JVM.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;
    static Object canvas, screen, view;
    static Class<?> game;

    /** Starts the MIDlet after writing the given record stores (name, text, name, text...). */
    static void start(String... stores) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless headless = new Headless();
        Common emulator = (Common) field(Headless.class, "emulator").get(headless);
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "GarfieldMidlet")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        for (int i = 0; i < stores.length; i += 2) {
            write(stores[i], stores[i + 1].getBytes("ISO-8859-1"));
        }
        emulator.initMIDlet(true);
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas", () -> (canvas = display().getCurrent()) != null, 10000);
        game = midlet.getClass().getClassLoader().loadClass("GameScreen");
        waitFor("the game screen", () -> (screen = get(canvas, "menu")) != null, 20000);
        view = get(canvas, "level");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner.getClass(), name).get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A field of GameScreen, static or of the running screen. */
    static Object get(String name) {
        try {
            return field(game, name).get(screen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) throws Exception {
        field(game, name).set(screen, value);
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    /** Calls a GameScreen method of the running screen. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(screen, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    static int result() {
        return getInt("resultCode");
    }

    static int[] player() {
        return (int[]) get("playerState");
    }

    static void press(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    /** A key held for a few frames, then let go; after left or right, until a menu entry slides in. */
    static void tap(int key) throws InterruptedException {
        press(key);
        Thread.sleep(200);
        release(key);
        Thread.sleep(200);
        if (key == LEFT || key == RIGHT) {
            waitFor("the entry to slide in", () -> getInt("animMode") == 99, 5000);
        }
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (resultCode " + (game == null ? "-" : "" + result()) + ")");
            }
            Thread.sleep(20);
        }
    }

    static void waitForResult(int code) throws InterruptedException {
        waitFor("resultCode " + code, () -> result() == code, 15000);
    }

    /** The glyphs of the draw-command queue as text, one line per row of glyphs. */
    static String screenText() {
        short[] commands = (short[]) get(view, "commands");
        int count = (Integer) get(view, "commandCount");
        StringBuilder text = new StringBuilder();
        int lastY = Integer.MIN_VALUE;
        for (int i = 0; i + 6 <= Math.min(count, commands.length); i += 6) {
            if (commands[i + 5] == 4) {
                if (commands[i + 1] != lastY && text.length() > 0) text.append('\n');
                lastY = commands[i + 1];
                text.append((char) commands[i + 2]);
            }
        }
        return text.toString();
    }

    static void waitForText(String part) throws InterruptedException {
        waitFor("\"" + part + "\" on screen", () -> screenText().contains(part), 10000);
    }

    /** Holds a key until the condition holds. */
    static void holdUntil(int key, String what, BooleanSupplier condition) throws InterruptedException {
        press(key);
        try {
            waitFor(what, condition, 15000);
        } finally {
            release(key);
        }
    }

    /** Walks right (or left) until the player's x passes the given pixel. */
    static void walkTo(int x) throws InterruptedException {
        boolean right = player()[0] < x;
        holdUntil(right ? RIGHT : LEFT, "x " + x, () -> right ? player()[0] >= x : player()[0] <= x);
    }

    /** Collects both goal items of a level and walks into the exit sign. */
    static void completeLevel() throws InterruptedException {
        walkTo(660);
        waitFor("both goal items", () -> player()[19] == 2, 10000);
        holdUntil(RIGHT, "the exit sign", () -> result() == 18 || getInt("currentLevel") == 8 || player()[0] > 740);
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static void write(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
        else rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    /** From the start through the sound question (music off), the title and the main menu. */
    static void toMainMenu() throws Exception {
        waitFor("the sound question", () -> (Boolean) get(canvas, "inGame") && result() == 14, 20000);
        tap(SOFT_RIGHT);
        waitForResult(12);
        tap(SELECT);
        waitForResult(0);
    }

    /** The play menu's level list, from the main menu. */
    static void toLevelSelect() throws Exception {
        tap(SELECT);
        waitForResult(2);
        tap(RIGHT);
        tap(SELECT);
        waitForResult(3);
    }

    /** New game from the main menu, skipping the intro, until level 0 runs. */
    static void newGame() throws Exception {
        tap(SELECT);
        waitForResult(2);
        tap(SELECT);
        waitFor("the intro", () -> "SKIP".equals(get("titleText")), 10000);
        tap(SELECT);
        waitFor("level 0", () -> result() == 17 && player() != null && getInt("frameTick") > 5, 15000);
    }
}

/*
 * get, getInt, is, set and call reach GameScreen's static fields and methods by reflection, which
 * is how every test reads and steers game state. Input always follows one path: press or tap sends
 * the event, settle waits for the game loop to take it, release repeats the release until the key
 * is no longer held, and frames waits a little more. waitFor polls a condition every 30 ms, and
 * screenId reads the top of the game's screen stack.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts GameMidlet in MicroEmulator's headless host on a 240x320 screen (record stores in
 * memory), and drives the one GameScreen with keys and the pointer as a player does.
 * Each test class runs in its own JVM (see pom.xml), so each starts a fresh phone.
 */
class Emulator {
    static GameScreen screen;
    static Headless host;

    static void start() throws Exception {
        // As org.microemu.app.Headless.main does, with the screen made 240x320 before the MIDlet starts.
        host = new Headless();
        // The Common instance inside Headless is private, so it is taken out by reflection to be
        // set up by hand.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common common = (Common) f.get(host);
        // The arguments choose in-memory record stores, the system class loader and the JAD
        // properties for GameMidlet.
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "GameMidlet.jad", "GameMidlet"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // The display must be 240x320 before initMIDlet, because the game reads its screen size
        // when it starts.
        display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        display.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
        common.initMIDlet(true);
        // Polls for the static instance field for up to 100 × 50 ms, which is 5 s.
        for (int i = 0; i < 100 && get("instance") == null; i++) Thread.sleep(50);
        screen = (GameScreen) get("instance");
    }

    /** Reads one of GameScreen's own fields. */
    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        // The null target means only static fields can be read; an instance field would throw
        // NullPointerException.
        return f.get(null);
    }

    static int getInt(String name) throws Exception {
        // Going through Number accepts int, short or byte fields alike.
        return ((Number) get(name)).intValue();
    }

    static boolean is(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls one of GameScreen's own static methods. */
    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static void frames(int n) throws InterruptedException {
        // A frame is taken as 60 ms, so frames(10) sleeps 600 ms; this is a delay, not a count of
        // real frames.
        Thread.sleep(60L * n);
    }

    /** Waits until the game loop has taken the queued input and run two more frames. */
    static void settle() throws Exception {
        // The waitFor results are ignored, so settle returns after at most about 10 s even if the
        // game never catches up.
        waitFor(() -> getInt("keyCount") == 0, 5000);
        int tick = getInt("frameTick");
        // The check is greater than tick + 1, so two frames must pass: with tick 40, settle
        // returns at frameTick 42.
        waitFor(() -> getInt("frameTick") > tick + 1, 5000);
    }

    /**
     * Sends a release until the game no longer holds the key: an event queued while the game loop
     * empties its queue is dropped, and a dropped release would leave the key held.
     */
    static void release(int keyCode) throws Exception {
        // heldKeys is indexed by key code plus 10, so SELECT (-5) is index 5 and the pointer (47)
        // is index 57. The first pass always sends, and at most three are sent.
        for (int i = 0; i < 3 && (i == 0 || ((boolean[]) get("heldKeys"))[keyCode + 10]); i++) {
            // Code 47 stands for the pointer here, so its release goes to the game's last pointer
            // position.
            if (keyCode == 47) screen.pointerReleased(getInt("pointerX"), getInt("pointerY"));
            else screen.keyReleased(keyCode);
            settle();
        }
    }

    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        settle();
        release(keyCode);
        frames(2);
    }

    static void tap(int x, int y) throws Exception {
        screen.pointerPressed(x, y);
        settle();
        release(47);
        frames(2);
    }

    interface Condition { boolean holds() throws Exception; }

    static boolean waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) return true;
            Thread.sleep(30);
        }
        // One last check after the deadline, so a condition that becomes true at the very end
        // still counts.
        return c.holds();
    }

    static byte[] record(String store) throws Exception {
        // Passing false means a missing store throws RecordStoreNotFoundException instead of
        // creating one. The store is closed in every case, and only record 1 is read.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The menu screen on top of the screen stack. */
    static int screenId() throws Exception {
        int depth = getInt("screenDepth");
        // A negative depth means the stack is empty, which is reported as -1.
        return depth < 0 ? -1 : ((int[]) get("screenStack"))[depth];
    }

    /** Answers the sound prompt with select, leaves the intro with select, and waits for the main menu. */
    static void toMainMenu() throws Exception {
        waitFor(() -> is("dialogOpen"), 10000);
        press(SELECT);
        waitFor(() -> is("introInitialized"), 10000);
        press(SELECT);                  // leaves the intro at once
        waitFor(() -> !is("introActive") && getInt("screenDepth") == 0 && getInt("rowCount") > 0, 30000);
        // Ten frames is 600 ms for the menu's entry animation.
        frames(10);                     // the menu settles
    }

    /**
     * The game reads these key codes at heldKeys index code + 10.
     */
    static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_RIGHT = -7;
}

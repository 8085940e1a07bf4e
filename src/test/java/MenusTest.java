/*
 * Drives the main menu, options, help, about, the pause menu and the reset and exit questions
 * through the list cursor, the soft keys and the pointer, checking screen ids, dialog flags and
 * the saved "ropt" record. Tests run in name order on one shared emulator and build on each other:
 * a_keypad runs before a_menuMusic, which turns sound off, b_ flips sound and other options, d_
 * resets the stored data, and e_ ends the MIDlet, so it must stay last. Each test starts from the
 * main menu after backToMainMenu.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.sound.sampled.Clip;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus as a player uses them with the keypad and the pointer: options, help, resets and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * Row indices of the main menu list, as used with open.
     */
    static final int OPTIONS = 2, HELP = 3, ABOUT = 6, EXIT = 7;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        assertEquals(0, Emulator.screenId());
    }

    /** Presses key (again, if the busy game thread dropped it) until c holds. */
    static void pressUntil(int key, Emulator.Condition c) throws Exception {
        // At most three presses, each followed by a wait of up to 1.5 s, and the final assert
        // fails the test if c still does not hold.
        for (int i = 0; i < 3 && !c.holds(); i++) {
            Emulator.press(key);
            Emulator.waitFor(c, 1500);
        }
        assertTrue(c.holds());
    }

    /**
     * The list cursor's row. Each frame's width loop borrows cursorRow for a moment, so a value
     * counts only when it reads the same before and after the game starts another frame.
     */
    static int cursorRow() throws Exception {
        // Loops until two readings one frame apart agree; a reading whose frame wait times out
        // after 1 s is still compared.
        while (true) {
            int row = Emulator.getInt("cursorRow"), tick = Emulator.getInt("frameTick");
            Emulator.waitFor(() -> Emulator.getInt("frameTick") != tick, 1000);
            if (Emulator.getInt("cursorRow") == row) return row;
        }
    }

    /** Moves the list cursor to row with the down/up keys. */
    static void move(int row) throws Exception {
        // At most 12 single steps, each one pressed until the row actually changes, so a dropped
        // key does not count as a move.
        for (int i = 0; i < 12 && cursorRow() != row; i++) {
            int from = cursorRow();
            pressUntil(from < row ? Emulator.DOWN : Emulator.UP, () -> cursorRow() != from);
        }
        assertEquals(row, cursorRow());
    }

    /** Moves to row and selects it: a screen opens or a question shows. */
    static void open(int row) throws Exception {
        move(row);
        int depth = Emulator.getInt("screenDepth");
        // Either outcome counts: a new screen changes the depth, and a question sets dialogOpen
        // while the depth stays the same.
        pressUntil(Emulator.SELECT, () -> Emulator.getInt("screenDepth") != depth || Emulator.is("dialogOpen"));
    }

    /** Answers the open question with select (yes) or the right soft key (no). */
    static void answer(int key) throws Exception {
        pressUntil(key, () -> !Emulator.is("dialogOpen"));
    }

    static void backToMainMenu() throws Exception {
        // At most five backs, each one repeated until the depth changes, and the test fails unless
        // depth 0 is reached.
        for (int i = 0; i < 5 && Emulator.getInt("screenDepth") > 0; i++) {
            int depth = Emulator.getInt("screenDepth");
            pressUntil(Emulator.SOFT_RIGHT, () -> Emulator.getInt("screenDepth") != depth);
        }
        assertEquals(0, Emulator.getInt("screenDepth"));
    }

    /** The "ropt" record, or 5 bytes of -1 while nothing is saved yet. */
    static byte[] ropt() throws Exception {
        try {
            return Emulator.record("ropt");
        } catch (RecordStoreNotFoundException e) {
            // Five bytes of -1 never equal an option value the tests wait for, so option keeps
            // pressing until a real record exists.
            return new byte[] {-1, -1, -1, -1, -1};
        }
    }

    /** Selects the option row and waits until byte i of the "ropt" record is value. */
    static void option(int row, int key, int i, int value) throws Exception {
        move(row);
        // The loop ends as soon as the saved byte changes, which also proves the option was
        // written to the record store.
        pressUntil(key, () -> ropt()[i] == value);
    }

    @Before
    public void atMainMenu() throws Exception {
        backToMainMenu();
    }

    @Test
    public void a_keypadMovesListsAndAnswersDialogs() throws Exception {
        move(1);
        move(0);
        open(OPTIONS);
        assertEquals(4, Emulator.screenId());
        // Row 4 on the options screen is reset high scores. It only asks, so after "no" the
        // options screen (id 4) must still be on top.
        open(4);                                   // reset high scores asks first
        answer(Emulator.SOFT_RIGHT);               // no
        assertEquals(4, Emulator.screenId());
        backToMainMenu();
        assertEquals(0, Emulator.screenId());
    }

    /** Whether player plays: MicroEmulator's Player tells no state, its javax.sound Clip does. */
    static boolean playing(Object player) throws Exception {
        // Reads the private clip field of MicroEmulator's Player by reflection; this breaks if
        // that class renames the field.
        Field f = player.getClass().getDeclaredField("clip");
        f.setAccessible(true);
        return ((Clip) f.get(player)).isRunning();
    }

    @Test
    public void a_menuMusicPlaysWithSoundOnAndStopsWhenTurnedOff() throws Exception {
        // The start prompt turned sound on; sound 4 (the menu music) is loaded into its cache slot.
        Object music = ((Object[]) Emulator.get("soundCache"))[((short[]) Emulator.get("packedData"))[2325 + 4]];
        assertTrue(music instanceof Player);
        assertTrue("menu music plays", Emulator.waitFor(() -> playing(music), 3000));
        open(OPTIONS);
        // Waits until ropt byte 0 is 0, so the off setting has been saved before the music is
        // checked.
        option(0, Emulator.SELECT, 0, 0);                     // sound off
        assertTrue("menu music stops", Emulator.waitFor(() -> !playing(music), 3000));
    }

    @Test
    public void b_optionsAreSaved() throws Exception {
        open(OPTIONS);
        byte[] o = (byte[]) Emulator.get("options");
        // Option bytes read before any change: sound at 0, volume at 2, letters at 4.
        int sound = o[0], volume = o[2], letters = o[4];
        option(0, Emulator.SELECT, 0, 1 - sound);
        option(1, Emulator.SELECT, 1, 0);                     // vibration off
        // Volume wraps within 72: 64 + 8 gives 72 % 72 = 0, and 16 + 8 gives 24.
        option(2, Emulator.RIGHT, 2, (volume + 8) % 72);      // volume steps by 8
        Emulator.screen.pointerPressed(127, 140);  // drag along the gauge: first cell to fourth
        // Index 57 is the pointer's held flag (47 + 10), so the drag starts only after the press
        // has been registered.
        Emulator.waitFor(() -> ((boolean[]) Emulator.get("heldKeys"))[57], 2000);
        Emulator.screen.pointerDragged(157, 140);
        Emulator.frames(3);
        Emulator.screen.pointerReleased(157, 140);
        // Dragging from the gauge's first cell to its fourth must save volume 32.
        assertTrue(Emulator.waitFor(() -> ropt()[2] == 32, 3000));
        // With letters at 7 the next value is 5, otherwise it is letters + 1, for example 5 to 6.
        option(3, Emulator.SELECT, 4, letters == 7 ? 5 : letters + 1);  // item 32 cycles 5, 6, 7
        assertEquals(5, ropt().length);
    }

    @Test
    public void c_helpScrollsAboutAndModeHelp() throws Exception {
        open(HELP);
        assertEquals(1, Emulator.screenId());
        // Pressing DOWN must move scrollPosition above 0 before the drag is tried.
        pressUntil(Emulator.DOWN, () -> Emulator.getInt("scrollPosition") > 0);
        int line = Emulator.getInt("currentLine");
        Emulator.screen.pointerPressed(120, 200);  // drag the text up
        Emulator.waitFor(() -> ((boolean[]) Emulator.get("heldKeys"))[57], 2000);
        // Drags up from y 190 to 110 in 20-pixel steps, one frame apart.
        for (int y = 190; y >= 110; y -= 20) { Emulator.screen.pointerDragged(120, y); Emulator.frames(1); }
        Emulator.screen.pointerReleased(120, 110);
        assertTrue("drag scrolls", Emulator.waitFor(() -> Emulator.getInt("currentLine") > line, 3000));
        backToMainMenu();
        open(ABOUT);
        assertEquals(3, Emulator.screenId());
        backToMainMenu();

        // Row 0 of the main menu is Play; move(0) then picks the first mode on the mode list.
        open(0);                                   // Play, then the first mode
        move(0);
        pressUntil(Emulator.SELECT, () -> Emulator.is("inGame"));
        Emulator.frames(10);
        // (222, 303) is where the right soft key sits on this 240x320 screen. The tap is repeated,
        // up to three times, until the game leaves inGame.
        for (int i = 0; i < 3 && !Emulator.waitFor(() -> !Emulator.is("inGame"), 1500); i++)
            Emulator.tap(222, 303);                // pause menu
        assertEquals(2, Emulator.screenId());
        // Row 2 of the pause menu (screen 2) opens this mode's help, screen 13.
        open(2);                                   // help for this mode
        assertEquals(13, Emulator.screenId());
        pressUntil(Emulator.SOFT_RIGHT, () -> Emulator.screenId() == 2);
        open(3);                                   // leave the game (asks first)
        answer(Emulator.SELECT);
        assertTrue(Emulator.waitFor(() -> !Emulator.is("inGame") && Emulator.screenId() == 0, 5000));
    }

    @Test
    public void d_resetsRecordsAndCounters() throws Exception {
        // Visiting high scores makes record "4200" exist before it is read and overwritten.
        open(1);                                   // high scores: the first mode's table is cached
        backToMainMenu();
        byte[] scores = Emulator.record("4200");
        RecordStore rs = RecordStore.openRecordStore("4200", false);
        // Overwrites record 1 with zeros of the same length, so only a real reset can bring back
        // the first 40 bytes.
        rs.setRecord(1, new byte[scores.length], 0, scores.length);
        rs.closeRecordStore();
        open(OPTIONS);
        open(4);                                   // reset high scores
        answer(Emulator.SELECT);
        byte[] reset = Emulator.record("4200");
        for (int i = 0; i < 40; i++) assertEquals("default scores", scores[i], reset[i]);
        int key = Emulator.getInt("scoreTableKey");
        // The first int of record "420" plus scoreTableKey, read big-endian by ByteBuffer, must
        // match the cached top score.
        assertEquals("cached table is its key's", java.nio.ByteBuffer.wrap(Emulator.record("420" + key)).getInt(),
                ((int[]) Emulator.get("highScoreData"))[0]);

        int[] counters = (int[]) Emulator.get("counters");
        counters[1] = 500;
        // Row 5 of options is reset everything. The counters array is checked in place, so the
        // reset must clear it rather than replace it.
        open(5);                                   // reset everything
        answer(Emulator.SELECT);
        assertEquals(0, counters[1]);
        assertNotNull(Emulator.record("gamedata"));
    }

    @Test
    public void e_backAtRootAndExitEndTheMidlet() throws Exception {
        // SOFT_RIGHT at depth 0 opens the exit question instead of going back.
        pressUntil(Emulator.SOFT_RIGHT, () -> Emulator.is("dialogOpen"));  // back at the root asks to exit
        answer(Emulator.SOFT_RIGHT);               // no
        assertNotNull(Emulator.get("gameThread"));
        open(EXIT);
        assertTrue(Emulator.is("dialogOpen"));
        // A single press rather than pressUntil, because after "yes" the MIDlet shuts down and
        // dialogOpen may no longer be read reliably.
        Emulator.press(Emulator.SELECT);
        // gameThread becoming null shows the exit path went through the game's shutdown.
        assertTrue(Emulator.waitFor(() -> Emulator.get("gameThread") == null, 5000));
    }
}

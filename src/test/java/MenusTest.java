import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus as a player uses them with the keypad and the pointer: options, help, resets and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static final int OPTIONS = 2, HELP = 3, ABOUT = 6, EXIT = 7;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // The canvas keeps the size it was first asked for; if the game asked before the harness
        // set 240x320, forget it, so the game lays the screen out again at 240x320.
        for (String f : new String[] {"width", "height"}) {
            Field size = Displayable.class.getDeclaredField(f);
            size.setAccessible(true);
            size.setInt(Emulator.screen, -1);
        }
        Emulator.toMainMenu();
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("screenWidth") == 240, 5000));
        assertEquals(0, Emulator.screenId());
    }

    /** Moves the list cursor to row with the down/up keys and selects it. */
    static void open(int row) throws Exception {
        for (int i = 0; i < 9 && Emulator.getInt("cursorRow") != row; i++)
            Emulator.press(Emulator.getInt("cursorRow") < row ? Emulator.DOWN : Emulator.UP);
        assertEquals(row, Emulator.getInt("cursorRow"));
        Emulator.press(Emulator.SELECT);
    }

    static void backToMainMenu() throws Exception {
        for (int i = 0; i < 5 && Emulator.getInt("menuIndex") > 0; i++) Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, Emulator.getInt("menuIndex"));
    }

    static byte[] ropt() throws Exception {
        return Emulator.record("ropt");
    }

    /** Waits (the game thread may lag) until the option byte i stored in "ropt" is value. */
    static void stored(int i, int value) throws Exception {
        Emulator.waitFor(() -> ropt()[i] == value, 2000);
        assertEquals(value, ropt()[i]);
    }

    @Before
    public void atMainMenu() throws Exception {
        backToMainMenu();
    }

    @Test
    public void a_keypadMovesListsAndAnswersDialogs() throws Exception {
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.getInt("cursorRow"));
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.getInt("cursorRow"));
        open(OPTIONS);
        assertEquals(4, Emulator.screenId());
        open(4);                                   // reset high scores asks first
        assertTrue(Emulator.is("dialogOpen"));
        Emulator.press(Emulator.SOFT_RIGHT);       // no
        assertFalse(Emulator.is("dialogOpen"));
        backToMainMenu();
        assertEquals(0, Emulator.screenId());
    }

    @Test
    public void b_optionsAreSaved() throws Exception {
        open(OPTIONS);
        byte[] o = (byte[]) Emulator.get("saveData");
        int sound = o[0], letters = o[4];
        open(0);                                   // sound
        stored(0, 1 - sound);
        open(1);                                   // vibration
        stored(1, 0);
        int volume = o[2];
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);            // volume row: right steps up by 8
        stored(2, (volume + 8) % 72);
        Emulator.screen.pointerPressed(127, 140);  // drag along the gauge: first cell to fourth
        Emulator.frames(3);
        Emulator.screen.pointerDragged(157, 140);
        Emulator.frames(3);
        Emulator.screen.pointerReleased(157, 140);
        stored(2, 32);
        open(3);                                   // item 32 cycles 5, 6, 7
        stored(4, letters == 7 ? 5 : letters + 1);
        assertEquals(5, ropt().length);
    }

    @Test
    public void c_helpScrollsAboutAndModeHelp() throws Exception {
        open(HELP);
        assertEquals(1, Emulator.screenId());
        Emulator.press(Emulator.DOWN);
        assertTrue("down key scrolls", Emulator.waitFor(() -> Emulator.getInt("cursorPosition") > 0, 2000));
        int line = Emulator.getInt("currentLine");
        Emulator.screen.pointerPressed(120, 200);  // drag the text up
        Emulator.frames(2);
        for (int y = 190; y >= 110; y -= 20) { Emulator.screen.pointerDragged(120, y); Emulator.frames(1); }
        Emulator.screen.pointerReleased(120, 110);
        assertTrue("drag scrolls", Emulator.waitFor(() -> Emulator.getInt("currentLine") > line, 2000));
        backToMainMenu();
        open(ABOUT);
        assertEquals(3, Emulator.screenId());
        backToMainMenu();

        open(0);                                   // Play, then the first mode
        open(0);
        assertTrue("in game", Emulator.waitFor(() -> Emulator.is("hasDragLayer"), 10000));
        Emulator.frames(10);
        Emulator.tap(222, 303);                    // pause menu
        assertTrue(Emulator.waitFor(() -> Emulator.screenId() == 2, 5000));
        open(2);                                   // help for this mode
        assertEquals(13, Emulator.screenId());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(2, Emulator.screenId());
        open(3);                                   // leave the game (asks first)
        Emulator.press(Emulator.SELECT);
        assertTrue(Emulator.waitFor(() -> !Emulator.is("hasDragLayer") && Emulator.screenId() == 0, 5000));
    }

    @Test
    public void d_resetsRecordsAndCounters() throws Exception {
        byte[] scores = Emulator.record("4200");
        RecordStore rs = RecordStore.openRecordStore("4200", false);
        rs.setRecord(1, new byte[scores.length], 0, scores.length);
        rs.closeRecordStore();
        open(OPTIONS);
        open(4);                                   // reset high scores, yes
        Emulator.press(Emulator.SELECT);
        byte[] reset = Emulator.record("4200");
        for (int i = 0; i < 40; i++) assertEquals("default scores", scores[i], reset[i]);

        int[] counters = (int[]) Emulator.get("counters");
        counters[1] = 500;
        open(5);                                   // reset everything, yes
        Emulator.press(Emulator.SELECT);
        assertEquals(0, counters[1]);
        assertFalse(Emulator.is("dialogOpen"));
        assertNotNull(Emulator.record("gamedata"));
    }

    @Test
    public void e_backAtRootAndExitEndTheMidlet() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);       // back at the root asks to exit
        assertTrue(Emulator.is("dialogOpen"));
        Emulator.press(Emulator.SOFT_RIGHT);       // no
        assertNotNull(Emulator.get("gameThread"));
        open(EXIT);
        assertTrue(Emulator.is("dialogOpen"));
        Emulator.press(Emulator.SELECT);
        assertTrue(Emulator.waitFor(() -> Emulator.get("gameThread") == null, 3000));
    }
}

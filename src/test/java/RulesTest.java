import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the jobs rest on: word acceptance and scoring, the high-score table, the save record. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.tap(120, 76);          // Play
        Emulator.tap(120, 107);         // Relaxed (mode 0)
        assertTrue(Emulator.waitFor(() -> ready(), 20000));
        Emulator.frames(20);
    }

    /** In a game, with its input on, no message box and no queued step. */
    static boolean ready() throws Exception {
        return Emulator.is("hasDragLayer") && Emulator.is("inputEnabled") && !Emulator.is("active")
                && Emulator.getInt("queueHead") == Emulator.getInt("queueTail");
    }

    static Object[] buttons() throws Exception {
        return (Object[]) Emulator.get("buttons");
    }

    static int field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    static void tapSprite(int sprite) throws Exception {
        Object b = buttons()[sprite];
        Emulator.tap(field(b, "x"), field(b, "y"));
    }

    /** Taps the rack tiles that spell word (each tile once) and returns the sum of their letter points. */
    static int spell(String word) throws Exception {
        String alphabet = (String) Emulator.get("hintText");
        int[] points = (int[]) Emulator.get("iconColors");
        Object[] tiles = (Object[]) Emulator.get("menuItems");
        boolean[] used = new boolean[7];
        int sum = 0;
        for (int c = 0; c < word.length(); c++) {
            for (int t = 0; t < 7; t++) {
                int sprite = field(tiles[t], "slotId");
                int glyph = field(buttons()[sprite], "frame");
                if (!used[t] && alphabet.charAt(glyph) == word.charAt(c)) {
                    used[t] = true;
                    sum += points[glyph];
                    tapSprite(sprite);
                    break;
                }
            }
        }
        return sum;
    }

    static int score() throws Exception {
        return Emulator.getInt("lastRecordedScore");
    }

    static void submit() throws Exception {
        tapSprite(Emulator.getInt("submitButton"));
        Emulator.frames(10);
        answerNo();
    }

    /** An accepted word asks whether to look it up: "No" (the right button of the message box). */
    static void answerNo() throws Exception {
        if (Emulator.waitFor(() -> Emulator.is("active"), 1500)) {
            Emulator.frames(10);
            Emulator.tap(208, 218);
        }
        assertTrue(Emulator.waitFor(() -> ready(), 20000));
    }

    @Test
    public void a_wordFromRackAndDictionaryScoresItsLettersOnce() throws Exception {
        String[] words = (String[]) Emulator.get("validWords");
        String word = words[words.length - 1];
        int before = score();
        int points = spell(word);
        submit();
        assertEquals(before + points, score());
        assertTrue(java.util.Arrays.asList((String[]) Emulator.get("hintLines")).contains(word));

        spell(word);
        submit();
        assertEquals("found twice", before + points, score());
        String letters = (String) Emulator.get("currentWord");
        String notAWord = "" + letters.charAt(0) + letters.charAt(0);
        if (java.util.Arrays.asList(words).contains(notAWord)) notAWord = letters.substring(0, 1);
        spell(notAWord);
        submit();
        assertEquals("not a word", before + points, score());
    }

    @Test
    public void b_savedGameRecordReadsBackEveryField() throws Exception {
        String[] words = (String[]) Emulator.get("validWords");
        spell(words[0]);
        submit();
        Emulator.tap(222, 303);         // Menu: the pause menu
        Emulator.tap(120, 185);         // Main menu, then yes: the game is saved
        Emulator.tap(16, 303);
        assertTrue(Emulator.waitFor(() -> !Emulator.is("hasDragLayer"), 5000));

        Object[] slots = (Object[]) Emulator.get("slots");
        Object saved = slots[0];
        assertTrue(((Boolean) get(saved, "saved")).booleanValue());
        slots[0] = new GameSlot();
        assertTrue((Boolean) Emulator.call("loadGameData", new Class[0], new Object[0]));
        for (java.lang.reflect.Field f : GameSlot.class.getDeclaredFields()) {
            if (f.getName().equals("completed")) continue;   // not in the record
            f.setAccessible(true);
            Object before = f.get(saved), after = f.get(slots[0]);
            if (before instanceof int[]) assertArrayEquals(f.getName(), (int[]) before, (int[]) after);
            else assertEquals(f.getName(), before, after);
        }
    }

    @Test
    public void c_highScoreIsInsertedAtItsRankAndTheLastDrops() throws Exception {
        Emulator.tap(120, 76);          // Play, Relaxed: continue the saved game
        Emulator.tap(120, 107);
        Emulator.tap(120, 140);
        assertTrue(Emulator.waitFor(() -> ready(), 20000));
        Emulator.call("loadScores", new Class[] {int.class}, new Object[] {0});
        int[] table = ((int[]) Emulator.get("highScoreData")).clone();
        // the game ends with a score that ties rank 4: it goes below it, at rank 5
        Emulator.set("lastRecordedScore", table[3]);
        Emulator.set("scoreValid", true);
        Emulator.set("drawPending2", true);
        Emulator.set("gameOver2", true);
        Display display = (Display) GameMidlet.class.getField("display").get(null);
        assertTrue(Emulator.waitFor(() -> display.getCurrent() instanceof TextBox && Emulator.get("okCommand") != null, 5000));
        TextBox box = (TextBox) display.getCurrent();
        box.setString("ann");
        Emulator.screen.commandAction((javax.microedition.lcdui.Command) Emulator.get("okCommand"), box);
        assertTrue("high-score table shown", Emulator.waitFor(() -> !Emulator.is("hasDragLayer") && Emulator.screenId() == 19, 5000));

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emulator.record("4200")));
        int[] saved = new int[50];
        for (int i = 0; i < 50; i++) saved[i] = in.readInt();
        String[] names = new String[20];
        for (int i = 0; i < 20; i++) names[i] = in.readUTF();
        for (int i = 0; i < 4; i++) assertEquals(table[i], saved[i]);
        assertEquals(table[3], saved[4]);
        assertEquals("ANN", names[4]);
        for (int i = 5; i < 10; i++) assertEquals(table[i - 1], saved[i]);
        for (int i = 0; i < 10; i++) assertEquals("rank", i + 1, saved[10 + i]);
    }

    static Object get(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}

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
        assertTrue(Emulator.waitFor(() -> Emulator.is("hasDragLayer") && Emulator.get("validWords") != null
                && !Emulator.is("inputLocked"), 10000));
        Emulator.frames(20);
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
        // the accepted word asks a yes/no question: answer with the back key
        Emulator.waitFor(() -> !Emulator.is("inputLocked"), 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitFor(() -> !Emulator.is("inputLocked"), 10000));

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
    public void b_highScoreIsInsertedAtItsRankAndTheLastDrops() throws Exception {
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
}

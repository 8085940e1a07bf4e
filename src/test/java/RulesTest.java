/*
 * Drives the running game through Emulator to check word scoring, the hint statistic, the
 * save-record round trip and high-score insertion. Emulator reads and writes the game's fields by
 * name, calls its methods and taps screen points. The class setup starts one game in mode 0, and
 * every test works on that same game, so state carries from one test to the next. NAME_ASCENDING
 * runs them in prefix order a_, b_, c_, and c_ must come last because it ends the game. ready() is
 * the barrier that helpers wait on before they read any state.
 */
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
        // Waits up to 20 s for the first settled game state before any test runs, then lets 20
        // more frames pass.
        assertTrue(Emulator.waitFor(() -> ready(), 20000));
        Emulator.frames(20);
    }

    /** In a game, with its input on, no message box, no queued step, no animation running, every tile at rest. */
    static boolean ready() throws Exception {
        // The cheap flag checks come first; a queued step shows as queueHead differing from
        // queueTail.
        if (!Emulator.is("inGame") || !Emulator.is("inputEnabled") || Emulator.is("dialogActive")
                || Emulator.getInt("queueHead") != Emulator.getInt("queueTail")) return false;
        for (String animator : new String[] {"tileDropAnim"}) {
            int state = field(Emulator.get(animator), "state");
            // Only animator states 2 and 3 count as running; any other state passes.
            if (state == 2 || state == 3) return false;
        }
        Object[] tiles = (Object[]) Emulator.get("rackTiles");
        Object[] channels = (Object[]) Emulator.get("rackSlots");
        // Each of the 7 rack tiles must be at an end of its move: a selected tile at moveProgress
        // 65536, an unselected one at 0. Its slot's progress must also be 0, so a tile in mid-move
        // fails the check.
        for (int t = 0; t < 7; t++) {
            boolean placed = ((Boolean) get(tiles[t], "selected")).booleanValue();
            if (field(tiles[t], "moveProgress") != (placed ? 65536 : 0) || field(channels[t], "progress") != 0) return false;
        }
        return true;
    }

    static Object[] buttons() throws Exception {
        return (Object[]) Emulator.get("buttons");
    }

    static int field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not superclasses, and getInt
        // accepts only fields that widen to int.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    static void tapSprite(int sprite) throws Exception {
        // Taps at the x and y held in the button entry for that sprite index.
        Object b = buttons()[sprite];
        Emulator.tap(field(b, "x"), field(b, "y"));
    }

    /** Taps the rack tiles that spell word (each tile once) and returns the sum of their letter points. */
    static int spell(String word) throws Exception {
        // A tile's glyph index is its button's current frame, and that one index selects both its
        // character in glyphAlphabet and its points.
        String alphabet = (String) Emulator.get("glyphAlphabet");
        int[] points = (int[]) Emulator.get("letterPoints");
        Object[] tiles = (Object[]) Emulator.get("rackTiles");
        // used keeps a repeated letter off a tile already taken: for a word with two L's, the
        // second L takes the next unused L tile.
        boolean[] used = new boolean[7];
        int sum = 0;
        // A letter with no free matching tile is skipped without failing, so callers must pick
        // words the rack can spell.
        for (int c = 0; c < word.length(); c++) {
            for (int t = 0; t < 7; t++) {
                int sprite = field(tiles[t], "spriteId");
                int glyph = field(buttons()[sprite], "frame");
                if (!used[t] && alphabet.charAt(glyph) == word.charAt(c)) {
                    used[t] = true;
                    sum += points[glyph];
                    // placed is copied into an effectively final local so the lambda can capture
                    // it; after the c-th letter, placedCount must reach c + 1 within 5 s.
                    int placed = c + 1;
                    tapSprite(sprite);
                    assertTrue("tile placed", Emulator.waitFor(() -> Emulator.getInt("placedCount") == placed, 5000));
                    break;
                }
            }
        }
        return sum;
    }

    static int score() throws Exception {
        return Emulator.getInt("currentScore");
    }

    static void submit() throws Exception {
        // Taps the sprite whose index is in submitButton, gives the game 10 frames to react, then
        // dismisses the look-up question if one appears.
        tapSprite(Emulator.getInt("submitButton"));
        Emulator.frames(10);
        answerNo();
    }

    /** An accepted word asks whether to look it up: "No" (the right button of the message box). */
    static void answerNo() throws Exception {
        // Accepts either outcome: a message box, or the game settling straight back to ready with
        // no box.
        assertTrue(Emulator.waitFor(() -> Emulator.is("dialogActive") || ready(), 20000));
        if (Emulator.is("dialogActive")) {
            Emulator.frames(10);
            Emulator.tap(208, 218);
        }
        // Blocks until the board settles after the tap, so the caller reads the final score.
        assertTrue(Emulator.waitFor(() -> ready(), 20000));
    }

    /** The submit button's rule for mode 0, as handlePointerReleased hands a guess to it. */
    static void submitWord(String word) throws Exception {
        // Skips the rack: the word goes straight to submitClassicWord with score 1, so its letters
        // need not be on the board, and the effect is read from currentScore after 5 frames.
        Guess guess = new Guess();
        guess.word = word;
        guess.score = 1;
        Emulator.call("submitClassicWord", new Class[] {Guess.class}, new Object[] {guess});
        Emulator.frames(5);
    }

    @Test
    public void a_wordFromRackAndDictionaryScoresItsLettersOnce() throws Exception {
        String[] words = (String[]) Emulator.get("validWords");
        String word = words[0];
        // Takes the first valid word of at least 3 letters; because i starts at 0, words[0] is
        // checked twice before words[1].
        for (int i = 0; word.length() < 3; i++) word = words[i];
        int before = score();
        int points = spell(word);
        submit();
        // The score must rise by exactly the spelled tiles' points, each counted once: letters
        // worth 1, 3 and 3 add 7.
        assertEquals(before + points, score());
        assertTrue(java.util.Arrays.asList((String[]) Emulator.get("foundWords")).contains(word));

        submitWord(word);
        assertEquals("found twice", before + points, score());
        submitWord(((String) Emulator.get("rackWord")).substring(0, 1));   // the dictionary has 2 to 7 letters
        assertEquals("not a word", before + points, score());
    }

    @Test
    public void b_hintIsCountedForTheStatistics() throws Exception {
        // The hint places one tile, so placedCount reaching 1 marks it done; this assumes no tile
        // is placed before the tap.
        int before = ((int[]) Emulator.get("counters"))[4];
        tapSprite(Emulator.getInt("hintButton"));
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("placedCount") == 1, 5000));
        assertEquals("hints used", before + 1, ((int[]) Emulator.get("counters"))[4]);
    }

    @Test
    public void b_savedGameRecordReadsBackEveryField() throws Exception {
        Emulator.call("saveStageState", new Class[0], new Object[0]);
        Emulator.call("saveGameData", new Class[] {boolean.class}, new Object[] {true});
        Object[] slots = (Object[]) Emulator.get("slots");
        Object saved = slots[0];
        assertTrue(((Boolean) get(saved, "saved")).booleanValue());
        // The saved object is kept and its slot replaced by a fresh GameSlot, so every value
        // loadGameData restores must come from the record, not from the old object.
        slots[0] = new GameSlot();
        assertTrue((Boolean) Emulator.call("loadGameData", new Class[0], new Object[0]));
        // Compares every declared field of GameSlot, old against loaded: int arrays element by
        // element, all other values with equals.
        for (java.lang.reflect.Field f : GameSlot.class.getDeclaredFields()) {
            if (f.getName().equals("completed")) continue;   // not in the record
            f.setAccessible(true);
            Object before = f.get(saved), after = f.get(slots[0]);
            if (before == null && after instanceof int[]) before = new int[0];   // no extras: read back empty
            if (before instanceof int[]) assertArrayEquals(f.getName(), (int[]) before, (int[]) after);
            else assertEquals(f.getName(), before, after);
        }
    }

    @Test
    public void c_highScoreIsInsertedAtItsRankAndTheLastDrops() throws Exception {
        Emulator.call("loadScores", new Class[] {int.class}, new Object[] {0});
        // Cloned so the expected values survive the game rewriting highScoreData when the score
        // goes in.
        int[] table = ((int[]) Emulator.get("highScoreData")).clone();
        // the game ends with a score that ties rank 4: it goes below it, at rank 5
        Emulator.set("currentScore", table[3]);
        Emulator.set("scoreValid", true);
        Emulator.set("playedToEnd", true);
        // display is a public static field of GameMidlet, read by reflection.
        Display display = (Display) GameMidlet.class.getField("display").get(null);
        // set again while waiting: the loop's "leavingGame |= updateGame()" may write back the old value
        assertTrue(Emulator.waitFor(() -> {
            if (!(display.getCurrent() instanceof TextBox)) Emulator.set("leavingGame", true);
            return display.getCurrent() instanceof TextBox && Emulator.get("okCommand") != null;
        }, 20000));
        TextBox box = (TextBox) display.getCurrent();
        // Typed in lower case; the saved table must hold it upper-cased, as the check on names[4]
        // expects.
        box.setString("ann");
        // Sends OK through the screen's commandAction, the same listener path that a press of the
        // OK command takes.
        Emulator.screen.commandAction((javax.microedition.lcdui.Command) Emulator.get("okCommand"), box);
        assertTrue("high-score table shown", Emulator.waitFor(() -> !Emulator.is("inGame") && Emulator.screenId() == 19, 20000));

        // The record is read as 50 ints followed by 20 UTF strings; only the first 20 ints and
        // name 4 are checked.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emulator.record("4200")));
        int[] saved = new int[50];
        for (int i = 0; i < 50; i++) saved[i] = in.readInt();
        String[] names = new String[20];
        for (int i = 0; i < 20; i++) names[i] = in.readUTF();
        // With table t0..t9 and a new score equal to t3, the saved order is t0, t1, t2, t3, t3
        // (ANN), t4..t8, so t9 drops off, and the rank column at 10..19 stays 1..10.
        for (int i = 0; i < 4; i++) assertEquals(table[i], saved[i]);
        assertEquals(table[3], saved[4]);
        assertEquals("ANN", names[4]);
        for (int i = 5; i < 10; i++) assertEquals(table[i - 1], saved[i]);
        for (int i = 0; i < 10; i++) assertEquals("rank", i + 1, saved[10 + i]);
    }

    static Object get(Object o, String name) throws Exception {
        // Same lookup as field, but returns the raw value boxed, for boolean and object fields.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}

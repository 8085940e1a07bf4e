/*
 * Plays whole games through taps the way a player would: tapRow and softKey reach menu rows and
 * soft keys, tapSprite hits game sprites, play starts a mode, submit spells a word from rack
 * tiles, and leave goes back through the pause menu. Every step waits on GameScreen fields such as
 * inGame, inputEnabled, dialogActive and the screen stack, because input is taken by the game
 * thread a frame later. The tests also reload saved slots with loadGameData, which checks that
 * state survives a restart without a new JVM.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Playing: a game in each mode, a round to its end, pause, save and continue. */
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
    }

    /** Each test starts at the main menu. */
    @Before
    public void atMainMenu() throws Exception {
        // The previous test may still be animating back to the menu, so this waits up to 10 s and
        // then another 20 frames.
        assertTrue(Emulator.waitFor(() -> !Emulator.is("inGame") && screen() == 0, 10000));
        Emulator.frames(20);
    }

    /** Taps row i of the menu list just opened (its cursor on row 0); the screen's size is the game's. */
    static void tapRow(int i) throws Exception {
        Emulator.frames(8);
        // itemSpacing is called through reflection, so the pitch matches the game's own layout.
        int pitch = (Integer) Emulator.call("itemSpacing", new Class[0], new Object[0]);
        // cursorY has 11 fractional bits, so a value of 204800 gives y 100. Row i is i pitches
        // below that, which assumes the cursor is still on row 0.
        Emulator.tap(Emulator.getInt("screenWidth") / 2, (Emulator.getInt("cursorY") >> 11) + i * pitch);
    }

    static void softKey(boolean right) throws Exception {
        // On 240x320 this taps (16, 303) for the left soft key or (222, 303) for the right one.
        Emulator.tap(right ? Emulator.getInt("screenWidth") - 18 : 16, Emulator.getInt("screenHeight") - 17);
    }

    /** Answers the in-game yes/no panel. */
    static void answer(boolean yes) throws Exception {
        assertTrue(Emulator.waitFor(() -> Emulator.is("dialogActive"), 5000));
        // Ten frames let the panel finish moving in before its label positions are read.
        Emulator.frames(10);
        // label1 is the yes button and label2 is the no button, each tapped at the position the
        // game stores for it.
        if (yes) Emulator.tap(Emulator.getInt("label1X"), Emulator.getInt("label1Y"));
        else Emulator.tap(Emulator.getInt("label2X"), Emulator.getInt("label2Y"));
    }

    /** Runs the clock down to 50 ms, again until the round's end panel shows: the countdown's "remainingTime -= delta" may write back the old value. */
    static void runOut() throws Exception {
        assertTrue(Emulator.waitFor(() -> {
            // The value is set again on every poll, so a countdown that writes the old value back
            // is overridden until dialogActive appears, within 5 s.
            if (Emulator.getInt("remainingTime") > 50) Emulator.set("remainingTime", 50);
            return Emulator.is("dialogActive");
        }, 5000));
    }

    /** The menu screen on top, -1 while the stack is empty. */
    static int screen() throws Exception {
        return Emulator.getInt("screenDepth") < 0 ? -1 : Emulator.screenId();
    }

    static ButtonSlot sprite(int id) throws Exception {
        return ((ButtonSlot[]) Emulator.get("buttons"))[id];
    }

    /** Taps the sprite where no lower sprite (those win a press) overlaps it. */
    static void tapSprite(int id) throws Exception {
        ButtonSlot[] all = (ButtonSlot[]) Emulator.get("buttons");
        ButtonSlot b = all[id];
        // Starts at the sprite's centre and searches outward along y = centre only.
        int x = b.x + b.offsetX, y = b.y + b.offsetY;
        // Tries offsets 0, -1, +1, -2, +2 and so on up to half the width. For example, a sprite
        // centred at x 100 with a lower 20-wide sprite also centred at 100 is first free at dx 11,
        // so the tap lands at x 89.
        for (int dx = 0; dx < b.width / 2; dx++)
            for (int sx = -1; sx <= 1; sx += 2) {
                boolean free = true;
                // Only enabled, visible sprites with a lower id are checked, because those take a
                // press first.
                for (int k = 0; k < id; k++)
                    free &= !(all[k].enabled && all[k].visible && Math.abs(x + sx * dx - all[k].x - all[k].offsetX) <= all[k].width / 2
                            && Math.abs(y - all[k].y - all[k].offsetY) <= all[k].height / 2);
                if (free) { Emulator.tap(x + sx * dx, y); return; }
            }
        // If every offset is covered, the centre is tapped anyway.
        Emulator.tap(x, y);
    }

    /** Play → mode; on the continue screen the given row (0 continue, 1 new game, confirmed). */
    static void play(int mode, int choice) throws Exception {
        // Kept so the wait below can tell a freshly dealt rack (a new array) from the previous
        // game's.
        Object old = Emulator.get("rackTiles");
        tapRow(0);
        assertTrue(Emulator.waitFor(() -> screen() == 7, 5000));
        tapRow(mode);
        Emulator.frames(5);
        // Screen 18 appears only when the mode has a saved game. Row 1 (new game) asks first and
        // is confirmed with the left soft key.
        if (screen() == 18) {
            tapRow(choice);
            if (choice == 1) softKey(false);
        }
        // Readiness needs a new rack array, input enabled, the round started and the tile drop
        // finished (state 1), all within 15 s.
        assertTrue("game ready", Emulator.waitFor(() -> Emulator.is("inGame") && Emulator.get("rackTiles") != old && Emulator.is("inputEnabled")
                && Emulator.is("roundStarted") && ((Animator) Emulator.get("tileDropAnim")).state == 1, 15000));
    }

    /** Taps the word's letters from the rack onto the board and submits; answers "no" to the look-up. */
    static void submit(String word) throws Exception {
        LetterTile[] tiles = (LetterTile[]) Emulator.get("rackTiles");
        for (int i = 0; i < word.length(); i++)
            for (LetterTile t : tiles)
                if (t.visible && !t.selected && glyph(t.spriteId).charAt(0) == word.charAt(i)) {
                    // Taps up to three times until the tile shows as selected.
                    for (int n = 0; n < 3 && !t.selected; n++) tapSprite(t.spriteId);
                    break;
                }
        Emulator.frames(6);
        // Taps submit until the board empties, up to three tries.
        for (int n = 0; n < 3 && Emulator.getInt("placedCount") > 0; n++) tapSprite(Emulator.getInt("submitButton"));
        Emulator.Condition done = () -> Emulator.is("inputEnabled") && !Emulator.is("dialogActive")
                && ((int[]) Emulator.get("opQueue"))[Emulator.getInt("queueHead")] == 0;
        assertTrue(Emulator.waitFor(() -> Emulator.is("dialogActive") || done.holds(), 5000));
        // A panel here is the look-up question, and "no" keeps the game on screen.
        if (Emulator.is("dialogActive")) answer(false);
        assertTrue(Emulator.waitFor(done, 5000));
    }

    /** A word of the rack spelt from tiles inside the screen (the test phone's screen is narrower than the rack). */
    static String playable() throws Exception {
        int w = Emulator.getInt("screenWidth");
        for (String word : (String[]) Emulator.get("validWords")) {
            String left = "";
            for (LetterTile t : (LetterTile[]) Emulator.get("rackTiles")) {
                ButtonSlot b = sprite(t.spriteId);
                // A tile counts only if its right edge, x + width/2, is inside the screen width.
                if (t.visible && b.x + b.width / 2 < w) left += glyph(t.spriteId);
            }
            boolean ok = true;
            for (int i = 0; i < word.length() && ok; i++) {
                // Removes each used letter from left, so a word needs as many copies of a letter
                // as it uses.
                int k = left.indexOf(word.charAt(i));
                ok = k >= 0;
                if (ok) left = left.substring(0, k) + left.substring(k + 1);
            }
            if (ok) return word;
        }
        // Null when no valid word fits the tiles on screen.
        return null;
    }

    /** The visible rack tiles' letters, left to right. */
    static String rack() throws Exception {
        char[] rack = new char[7];
        int n = 0;
        for (LetterTile t : (LetterTile[]) Emulator.get("rackTiles"))
            if (t.visible) { rack[t.order] = glyph(t.spriteId).charAt(0); n++; }
        return new String(rack, 0, n);
    }

    static String row() throws Exception {
        // choices[selectedWord] is the row being solved in mode 3, whose letters form the rack.
        return ((String[]) Emulator.get("choices"))[Emulator.getInt("selectedWord")];
    }

    static String sorted(String s) {
        // Sorting compares letter multisets, so a shuffled rack still matches the word it came
        // from.
        char[] c = s.toCharArray();
        java.util.Arrays.sort(c);
        return new String(c);
    }

    static String glyph(int id) throws Exception {
        return (String) Emulator.call("getSpriteGlyph", new Class[] {int.class}, new Object[] {id});
    }

    /** In game: Menu → pause menu → Main menu, confirmed. */
    static void leave() throws Exception {
        tapSprite(Emulator.getInt("backButton"));
        // The back button opens the pause menu, screen 2. Row 3 there leaves the game and the left
        // soft key confirms.
        assertTrue(Emulator.waitFor(() -> screen() == 2, 5000));
        tapRow(3);
        softKey(false);
        assertTrue(Emulator.waitFor(() -> !Emulator.is("inGame") && screen() == 0, 10000));
    }

    /** The game-over "continue" (the give-up button's place). */
    static void continueAfterGame() throws Exception {
        // Waits for menuState 3 and for the bottom button to stop moving, so the tap hits the
        // button in its final place.
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("menuState") == 3 && Emulator.getInt("bottomButtonOffset") == 0, 10000));
        tapSprite(Emulator.getInt("giveUpButton"));
    }

    @Test
    public void eachModeDealsARackAndTakesWordsOnce() throws Exception {
        for (int mode = 0; mode < 5; mode++) {
            play(mode, 1);
            assertEquals(mode, Emulator.getInt("gameMode"));
            // Mode 3 deals the selected row's word; the other modes deal rackWord.
            String dealt = mode == 3 ? row() : (String) Emulator.get("rackWord");
            assertEquals("rack of mode " + mode, sorted(dealt), sorted(rack()));
            // The rack must hold the same letters but not in the dealt order.
            assertNotEquals("rack of mode " + mode + " mixed", dealt, rack());
            if (mode == 0) wordsToolsAndPaging();
            if (mode == 3) {
                int rows = 0;
                for (String w : (String[]) Emulator.get("choices")) if (w != null) rows++;
                assertEquals("five rows to solve", 5, rows);
                int first = Emulator.getInt("selectedWord");
                submit(dealt);
                // Bit 0x80 of the row's foundFlags marks it solved, and the selection must move to
                // another row.
                assertTrue("row solved", (((int[]) Emulator.get("foundFlags"))[first] & 0x80) != 0);
                assertNotEquals(first, Emulator.getInt("selectedWord"));
                assertEquals("next row's letters", sorted(row()), sorted(rack()));
            }
            // Mode 4 is not left, because the give-up below ends it instead.
            if (mode != 4) leave();
        }
        // Give up ends the daily puzzle; it is then played for today, also after a restart.
        tapSprite(Emulator.getInt("giveUpButton"));
        answer(true);
        assertTrue(Emulator.waitFor(() -> Emulator.is("gameOver"), 5000));
        continueAfterGame();
        // Runs twice: once with the live state, then after slot 4 is replaced and the record
        // reloaded, so "played today" must come from the saved data.
        for (int restart = 0; restart < 2; restart++) {
            atMainMenu();
            tapRow(0);
            tapRow(4);
            // Screen 20 is shown instead of a new daily game; two right soft keys return to the
            // main menu.
            assertTrue("played today", Emulator.waitFor(() -> screen() == 20, 5000));
            softKey(true);
            softKey(true);
            atMainMenu();
            ((GameSlot[]) Emulator.get("slots"))[4] = new GameSlot();
            Emulator.call("loadGameData", new Class[0], new Object[0]);
        }
    }

    /** A word scores once; a non-word is refused; hint, undo, clear and the list's pages. */
    static void wordsToolsAndPaging() throws Exception {
        String[] words = {playable()};
        // The same word is then submitted again; the count checked later proves a repeat scores
        // nothing.
        submit(words[0]);
        int score = Emulator.getInt("currentScore");
        assertTrue(score > 0);
        assertEquals(words[0], ((String[]) Emulator.get("foundWords"))[0]);
        submit(words[0]);
        String rack = (String) Emulator.get("rackWord"), none = null;
        // Looks for the first pair of two different rack positions whose two letters are not in
        // validWords, to use as a non-word.
        for (int i = 0; i < 7 && none == null; i++)
            for (int j = 0; j < 7; j++)
                if (i != j && java.util.Arrays.asList((String[]) Emulator.get("validWords")).indexOf("" + rack.charAt(i) + rack.charAt(j)) < 0)
                    none = "" + rack.charAt(i) + rack.charAt(j);
        submit(none);
        // After the repeat and the non-word, the score and the found count are still those of the
        // first word.
        assertEquals(score, Emulator.getInt("currentScore"));
        assertEquals(1, Emulator.getInt("foundWordCount"));
        tapSprite(Emulator.getInt("hintButton"));
        // A hint places one letter on the board, and tapping one unselected tile makes two.
        assertEquals("hint puts a letter", 1, Emulator.getInt("placedCount"));
        for (LetterTile t : (LetterTile[]) Emulator.get("rackTiles"))
            if (!t.selected) { tapSprite(t.spriteId); break; }
        assertEquals(2, Emulator.getInt("placedCount"));
        // The board button undoes the last placed letter, leaving one on the board.
        tapSprite(Emulator.getInt("boardButton"));
        assertEquals("undo", 1, Emulator.getInt("placedCount"));
        // Six frames pass before clear, so the undo has finished.
        Emulator.frames(6);
        tapSprite(Emulator.getInt("clearButton"));
        assertEquals("clear", 0, Emulator.getInt("placedCount"));
        tapSprite(Emulator.getInt("wordListNextButton"));
        // The next page shifts wordListScrollX above 0, and the previous page brings it back to
        // exactly 0.
        assertTrue("next page", Emulator.getInt("wordListScrollX") > 0);
        tapSprite(Emulator.getInt("wordListPrevButton"));
        assertEquals("previous page", 0, Emulator.getInt("wordListScrollX"));
    }

    @Test
    public void timedRoundRunsOutThenResultsAndHighScoreEntry() throws Exception {
        play(1, 1);
        int before = Emulator.getInt("remainingTime");
        Emulator.frames(10);
        // Ten frames (600 ms) must lower the clock.
        assertTrue("counts down", Emulator.getInt("remainingTime") < before);
        runOut();
        // "Yes" on the round's end panel leads to the results, menuState 3.
        answer(true);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("menuState") == 3, 5000));
        continueAfterGame();
        assertTrue("round 2", Emulator.waitFor(() -> Emulator.getInt("levelNumber") == 2 && Emulator.is("roundStarted"), 10000));
        // With no rounds left and a score of 99999, the next round's end is game over with a high
        // score.
        Emulator.set("roundsLeft", 0);
        Emulator.set("currentScore", 99999);
        runOut();
        answer(true);
        assertTrue(Emulator.waitFor(() -> Emulator.is("gameOver"), 5000));
        continueAfterGame();
        assertTrue("name entry", Emulator.waitFor(() -> GameMidlet.display.getCurrent() instanceof TextBox, 10000));
        TextBox box = (TextBox) GameMidlet.display.getCurrent();
        box.setString("ace");
        Command ok = (Command) Emulator.get("okCommand");
        // commandAction is called directly with the game's okCommand, as the phone would call it.
        Emulator.screen.commandAction(ok, box);
        assertTrue("high-score table", Emulator.waitFor(() -> !Emulator.is("inGame") && screen() == 19, 10000));
        // Reloads mode 1's table from its record, so the checks read what was stored. The name is
        // stored in upper case.
        Emulator.call("loadScores", new Class[] {int.class}, new Object[] {1});
        assertEquals("ACE", ((String[]) Emulator.get("highScoreNames"))[0]);
        assertEquals(99999, ((int[]) Emulator.get("highScoreData"))[0]);
        Emulator.frames(10);
        softKey(true);
        // If the right soft key tap was dropped, a key press backs out instead.
        if (!Emulator.waitFor(() -> screen() == 0, 3000)) Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void pauseMenuAndPhonePause() throws Exception {
        play(0, 1);
        // The back button leaves inGame and shows the pause menu, and row 0 resumes the game.
        tapSprite(Emulator.getInt("backButton"));
        assertTrue(Emulator.waitFor(() -> !Emulator.is("inGame") && screen() == 2, 5000));
        tapRow(0);
        assertTrue("back to game", Emulator.waitFor(() -> Emulator.is("inGame"), 5000));
        // hideNotify, as when a call comes in, must bring up the pause menu and set paused.
        Emulator.screen.hideNotify();
        assertTrue(Emulator.waitFor(() -> !Emulator.is("inGame") && screen() == 2, 5000));
        assertTrue(Emulator.is("paused"));
        // showNotify clears paused but stays on the pause menu until row 0 is tapped.
        Emulator.screen.showNotify();
        assertFalse(Emulator.is("paused"));
        tapRow(0);
        assertTrue(Emulator.waitFor(() -> Emulator.is("inGame"), 5000));
        leave();
    }

    @Test
    public void leftGameIsSavedAndContinuedAlsoAfterRestart() throws Exception {
        play(1, 1);
        String word = playable();
        submit(word);
        int score = Emulator.getInt("currentScore");
        assertEquals("found", 1, Emulator.getInt("foundWordCount"));
        String rack = (String) Emulator.get("rackWord");
        leave();
        // Leaving saves the timed slot with less than the full 120000 ms left but more than 0.
        int time = ((GameSlot[]) Emulator.get("slots"))[1].timeLeft;
        assertTrue(time > 0 && time < 120000);
        assertNotNull(Emulator.record("gamedata"));
        for (int restart = 0; restart < 2; restart++) {
            // Choice 0 continues the saved game, which must restore the score, the rack and the
            // first found word.
            play(1, 0);
            assertEquals(score, Emulator.getInt("currentScore"));
            assertEquals(rack, Emulator.get("rackWord"));
            assertEquals(word, ((String[]) Emulator.get("foundWords"))[0]);
            // The clock must resume within 5000 ms below the saved time, allowing for time that
            // passes while the game loads.
            assertTrue(Emulator.getInt("remainingTime") <= time && Emulator.getInt("remainingTime") > time - 5000);
            leave();
            // Taken from the slot after leaving, so the next pass compares against the newly saved
            // time.
            time = ((GameSlot[]) Emulator.get("slots"))[1].timeLeft;
            // A restart reads the record into fresh slots.
            GameSlot[] slots = (GameSlot[]) Emulator.get("slots");
            for (int i = 0; i < 5; i++) slots[i] = new GameSlot();
            Emulator.call("loadGameData", new Class[0], new Object[0]);
        }
    }
}

/*
 * Opens each carousel screen from the main menu and checks its pages' text as keys, side arrow
 * taps and a pointer drag step through them. The tests share one emulator started once, and each
 * one ends by going back to the main menu (screen 0) so the next test can open its row. open and
 * page both wait on GameScreen fields read by reflection.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The carousel screens: high scores, achievements and statistics, stepped with keys and the pointer. */
public class CarouselsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
    }

    /** Opens the main menu row at y, waits for the carousel screen's first page, returns its text. */
    static String open(int y, int screen) throws Exception {
        // Taps at x 120 at the row's height, so main menu rows must keep their vertical layout.
        Emulator.tap(120, y);
        assertTrue(Emulator.waitFor(() -> Emulator.screenId() == screen, 5000));
        return page(0, "");
    }

    static String text() throws Exception {
        return (String) Emulator.get("displayText");
    }

    /** Waits until the carousel shows page n, with text other than before; returns that text. */
    static String page(int n, String before) throws Exception {
        // Both page counters must agree and the layout must be ready, and the text has to differ
        // from before, so a page still showing the old text is not accepted.
        assertTrue("page " + n, Emulator.waitFor(() -> Emulator.getInt("shownPage") == n
                && Emulator.getInt("carouselPage") == n && Emulator.is("layoutReady") && !text().equals(before), 5000));
        return text();
    }

    static void back() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitFor(() -> Emulator.screenId() == 0, 5000));
    }

    @Test
    public void highScoresStepThroughTheModeTables() throws Exception {
        // The row at y 97 opens screen 19, whose first page is the first mode's table.
        String relaxed = open(97, 19);
        String[] rows = relaxed.split("\n");
        assertEquals(10, rows.length);
        assertTrue(rows[0], rows[0].contains(((String[]) Emulator.get("highScoreNames"))[0]));
        Emulator.press(Emulator.RIGHT);
        String timed = page(1, relaxed);
        // the side arrows beside the title band, by pointer
        Emulator.tap(230, 80);
        String third = page(2, timed);
        Emulator.tap(10, 80);
        assertEquals(timed, page(1, third));
        back();
    }

    @Test
    public void achievementsShowEarnedAndLockedIcons() throws Exception {
        // Set before the screen opens, so the first page must already show an earned icon.
        Emulator.set("achievements", Integer.valueOf(1));
        String first = open(162, 21);
        String[] labels = (String[]) Emulator.get("labels");
        assertTrue(first.contains(labels[109]));
        // displayText marks icons with the character 0x19 followed by a number, here 21 for earned
        // and 20 for locked.
        assertTrue("earned icon", first.contains("\u001921:"));
        // drag the wheel from right to left
        Emulator.screen.pointerPressed(200, 150);
        Emulator.frames(3);
        // Moves from x 190 to 60 in 10-pixel steps, 30 ms apart, so the wheel sees a steady
        // leftward drag.
        for (int x = 190; x >= 60; x -= 10) {
            Emulator.screen.pointerDragged(x, 150);
            Thread.sleep(30);
        }
        Emulator.frames(3);
        Emulator.screen.pointerReleased(60, 150);
        String second = page(1, first);
        assertTrue(second.contains(labels[110]));
        assertTrue("locked icon", second.contains("\u001920:"));
        back();
    }

    @Test
    public void statisticsShowCountersAndUnlockedRewards() throws Exception {
        ((int[]) Emulator.get("counters"))[1] = 150;
        String totals = open(184, 22);
        String[] labels = (String[]) Emulator.get("labels");
        assertTrue(totals, totals.contains(labels[57].replace("%1", "150")));
        Emulator.press(Emulator.RIGHT);
        assertTrue(page(1, totals).contains(labels[158]));
        Emulator.press(Emulator.RIGHT);
        // An empty "before" accepts any text on page 2, which must include label 157 with %1
        // filled in as 200.
        assertTrue(page(2, "").contains(labels[157].replace("%1", "200")));
        back();
    }
}

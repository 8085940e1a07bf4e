/*
 * Starts the emulator once and checks that, once the sound prompt is answered, the MIDlet reaches
 * screen 0 with its first menu row labelled and sound switched on.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The phone starts the MIDlet: loading, the sound prompt, the intro, then the main menu. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void startsThroughSoundPromptAndIntroToMainMenu() throws Exception {
        // Both flags must hold together, since the prompt is open while the intro is still active.
        assertTrue("sound prompt", Emulator.waitFor(() -> Emulator.is("dialogOpen") && Emulator.is("introActive"), 10000));
        Emulator.toMainMenu();
        assertEquals(0, Emulator.screenId());
        String[] labels = (String[]) Emulator.get("labels");
        short[] data = (short[]) Emulator.get("packedData");
        int[] rows = (int[]) Emulator.get("rowItemIds");
        assertEquals(1, rows[0]);
        // The label index is read from packedData at 2500 + row id * 4 + 3; the test only requires
        // that label to exist.
        assertNotNull(labels[data[2500 + rows[0] * 4 + 3]]);
        assertEquals("sound on after yes", 1, ((byte[]) Emulator.get("options"))[0]);
    }
}

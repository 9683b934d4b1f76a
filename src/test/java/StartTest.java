import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts, shows its splash and lands on the welcome screen with its texts. */
public class StartTest {
    @Test
    public void startsToTheWelcomeScreen() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.waitForScreen(30, 40);
        assertEquals(MainCanvas.STATE_CHAT, MainCanvas.drawState);
        assertTrue(MXit.loadRecord("p") != null);
        assertEquals("Welcome", MXit.getString(238));
        // The left soft key opens the first form (registration), whose title is text 238.
        Emulator.key(-6);
        Emulator.waitForScreen(10, 5);
    }
}

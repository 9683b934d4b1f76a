/*
 * Pressing '#' on the splash freezes it, so four seconds later the draw state is still 1; a second
 * '#' releases it to screen 40 within ten seconds.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** '#' on the splash holds it until '#' is pressed again. */
public class SplashKeysTest {
    @Test
    public void poundPausesTheSplash() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.waitForSplash();
        Emulator.key('#');
        Thread.sleep(4000);
        assertEquals(1, MainCanvas.drawState);
        Emulator.key('#');
        Emulator.waitForScreen(10, 40);
    }
}

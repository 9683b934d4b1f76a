import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J17: the presence form (Me, Status): away after a minute without keys and back on the next key,
 * presence, status message and mood, each sent to the server.
 */
public class PresenceTest {
    @Test
    public void awayPresenceStatusAndMood() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.register("0821110001", "secretpw");
        Emulator.press(-6);
        Emulator.choose("Me");
        Emulator.choose("Status");
        Emulator.waitForScreen(10, 43);
        Emulator.focus(370);
        Emulator.press(-5);
        Emulator.choose("After 1 minute");
        assertEquals(60, MXit.idleTimeout);
        // A minute passes without a key: the last activity is set back instead of waiting.
        java.lang.reflect.Field last = MainCanvas.class.getDeclaredField("lastActivity");
        last.setAccessible(true);
        last.setLong(MainCanvas.instance, System.currentTimeMillis() - 61000);
        Emulator.waitForRequest(10, "cm=60 2");
        Emulator.press(-1);
        Emulator.waitForRequest(10, "cm=60 1");
        Emulator.focus(364);
        Emulator.press(-5);
        Emulator.choose("Busy");
        Emulator.waitForRequest(10, "cm=60 4");
        Emulator.choose("Set status message");
        Emulator.fill(80, "At lunch");
        Emulator.press(-6);
        Emulator.waitForScreen(10, 43);
        Emulator.waitForRequest(10, "cm=31 At lunch");
        assertEquals("At lunch", Emulator.form().getLabel(80));
        // A mood change sends the status text again with the profile (61).
        Emulator.focus(900);
        Emulator.press(-5);
        Emulator.choose("Happy");
        Emulator.waitForRequest(10, "cm=61 At lunch|");
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Edit one's own profile (Me, My profile, OK sends the changed fields) and refresh it from the server. */
public class ProfileTest {
    @Test
    public void editAndRefresh() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.register("0821110002", "secretpw");
        Emulator.press(-6);
        Emulator.choose("Me");
        Emulator.choose("My profile");
        Emulator.waitForScreen(10, 5);
        Emulator.fill(264, "al@example.com");
        Emulator.press(-6);
        Emulator.waitForScreen(10, 20);
        Emulator.waitForRequest(10, "cm=58");
        Emulator.waitForRequest(1, "email|10|al@example.com");
        // The copy on the phone is lost (as when another phone changed the profile); Refresh (the
        // right soft key of the profile form, outside its editors) fetches the server's.
        MXit.profile.email = "";
        Emulator.press(-6);
        Emulator.choose("Me");
        Emulator.choose("My profile");
        Emulator.waitForScreen(10, 5);
        Emulator.focus(246);
        assertTrue(Emulator.waitFor(20, () -> !(MainCanvas.peekScreen() instanceof ContactScreen)
                && MainCanvas.cancelCommand == Command.REFRESH));
        Emulator.press(-7);
        Emulator.waitForRequest(10, "cm=57");
        Emulator.waitForScreen(10, 20);
        assertEquals("al@example.com", MXit.profile.email);
        Emulator.press(-6);
        Emulator.choose("Me");
        Emulator.choose("My profile");
        Emulator.waitForScreen(10, 5);
        assertEquals("al@example.com", Emulator.form().getFieldText(264));
    }
}

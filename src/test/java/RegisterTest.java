import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J2: a new user picks a country, its language and region (pickers 147-149 with the stand-in's
 * lists), registers through the welcome screen and the two registration forms and sees the contact list.
 */
public class RegisterTest {
    /** On the picker (screen id) on top: the next option of its group, then OK. */
    static void pick(int screen, final String code) throws Exception {
        Emulator.waitForScreen(20, screen);
        Emulator.press(-4);
        assertEquals(code, Emulator.form().getOption(620 + screen - 97).getText());
        Emulator.key(-6);
    }

    @Test
    public void registersAndIsLoggedIn() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.waitForScreen(30, 40);
        Emulator.key(-6);
        Emulator.waitForScreen(20, 5);
        for (int i = 0; !"ZA".equals(Emulator.form().getSelectedItem().getText()); i++) {
            assertTrue(i < 40);
            Emulator.press(-2);
        }
        Emulator.press(-5);   // the country row: the country picker
        pick(97, "KE");
        pick(98, "Swahili");
        pick(99, "Mombasa");
        Emulator.waitForScreen(20, 5);
        assertTrue(Emulator.form().findEntry("Mombasa", 0) != null);
        Emulator.register("0827156890", "secretpw");
        Emulator.waitForRequest(5, "cc=Kenya&reg=Swahili&lo=");
        Emulator.waitForRequest(5, "&ci=Mombasa&");
        assertEquals("254827156890", MXit.getLogin());   // with the dial prefix of the picked country
        assertTrue(MXit.isRegistered());
        assertEquals("Test User", MXit.profile.fullName);
    }
}

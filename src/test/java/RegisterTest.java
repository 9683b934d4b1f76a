import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * A new user picks a country, its language and region (pickers 147-149 with the stand-in's lists), registers
 * through the welcome screen and the two registration forms and sees the contact list.
 * A mistake on either form shows a message whose OK returns to that form as typed; the name, gender and birth
 * date reach the server and are still on the own profile and in the list's title after a restart.
 */
public class RegisterTest {
    /** On the picker (screen id) on top: the next option of its group, then OK. */
    static void pick(int screen, final String code) throws Exception {
        Emulator.waitForScreen(20, screen);
        Emulator.press(-4);
        assertEquals(code, Emulator.form().getOption(620 + screen - 97).getText());
        Emulator.key(-6);
    }

    /** The first run, in a JVM of its own. */
    public static void firstRun() throws Exception {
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
        Emulator.fill(638, "0827156890");
        Emulator.fill(57, Emulator.form().title);
        Emulator.key(-6);                       // NEXT without a password: text 1029
        Emulator.waitForScreen(10, 1);
        Emulator.key(-6);
        Emulator.waitForScreen(10, 5);
        assertTrue(Emulator.form().getFieldText(638).endsWith("827156890"));
        Emulator.fill(242, "secretpw");
        Emulator.fill(57, Emulator.form().title);
        Emulator.key(-6);
        assertTrue(Emulator.waitFor(20, () -> Emulator.form().findItem(272) != null));
        Emulator.key(-6);                       // NEXT without a name: text 1031
        Emulator.waitForScreen(10, 1);
        Emulator.key(-6);
        assertTrue(Emulator.waitFor(10, () -> Emulator.form().findItem(272) != null));
        Emulator.details("Anna Tester", MXit.getString(252), 641520000000L);   // female, 1990-05-01
        assertTrue(Emulator.waitFor(30, () -> MXit.profileStamp != -1L));   // the profile update's reply
    }

    @Test
    public void registersAndIsLoggedIn() throws Exception {
        String jad = Emulator.startServer();
        File rms = java.nio.file.Files.createTempDirectory("rms").toFile();
        Process first = Peer.start(jad, rms.getPath(), RegisterTest.class, "firstRun");
        assertTrue(first.waitFor(240, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());
        Emulator.waitForRequest(1, "cc=Kenya&reg=Swahili&lo=");
        Emulator.waitForRequest(1, "&ci=Mombasa&");
        Emulator.waitForRequest(1, "cm=11 254827156890|secretpw|150000|Anna Tester|");
        Emulator.waitForRequest(1, "fullname|10|Anna Tester|gender|2|0|birthdate|18|1990-05-01");
        Emulator.startMidlet(jad, rms.getPath());
        assertTrue(Emulator.waitFor(60, () -> Emulator.loggedIn() && "Anna Tester".equals(MainCanvas.mainForm.title)));
        Emulator.press(-6);
        Emulator.choose("Me");
        Emulator.choose("My profile");
        Emulator.waitForScreen(10, 5);
        assertEquals("Anna Tester", Emulator.form().getFieldText(272));
        assertEquals(MXit.getString(252), Emulator.form().getFieldText(249));
        assertEquals("1990-05-01", Emulator.form().getFieldText(247));
        Emulator.key(-6);                       // OK: nothing is missing
        Emulator.waitForScreen(10, 20);
        // Logged out, a login without a password (text 1029) and one with a wrong password (the server's
        // refusal): each message's OK returns to a login form, where the right password logs in.
        Emulator.waitForRequest(30, " cm=1 ");
        Emulator.waitForRequest(30, "usm");
        Emulator.logout(5);
        Emulator.focus(243);
        for (int i = Emulator.form().getSelectedItem().getText().length(); i > 0; i--) {
            Emulator.press(-8);
        }
        for (String password : new String[] {"", "wrongpw"}) {
            if (password.length() > 0) {
                Emulator.fill(243, password);
            }
            Emulator.key(-6);
            Thread.sleep(300);
            if (Emulator.topId() == 27) {
                Emulator.choose(4);
            }
            Emulator.waitForScreen(30, 1);
            Emulator.key(-6);
            Emulator.waitForScreen(10, 5);
        }
        Emulator.login(MXit.getLogin(), "secretpw", true);
        assertTrue(Emulator.waitFor(10, () -> "Anna Tester".equals(MainCanvas.mainForm.title)));
    }
}

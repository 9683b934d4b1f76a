import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * A registered user logs out with the menu (back to the account chooser), logs in again with the login
 * form ticking "remember password", and at the next start of the program is logged in without a form.
 */
public class LoginTest {
    /** The first run, in a JVM of its own. */
    public static void firstRun() throws Exception {
        Emulator.register("0823456890", "secretpw");
        Emulator.logout(5);
        Emulator.login(MXit.getLogin(), "secretpw", true);
    }

    @Test
    public void logsInAgainAndAtTheNextStart() throws Exception {
        String jad = Emulator.startServer();
        File rms = java.nio.file.Files.createTempDirectory("rms").toFile();   // a fresh store each run
        Process first = Peer.start(jad, rms.getPath(), LoginTest.class, "firstRun");
        assertTrue(first.waitFor(240, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());
        final int logins = Emulator.serverLog().split(" cm=1 ").length;
        Emulator.startMidlet(jad, rms.getPath());
        // The next start logs in without a form: the server gets a login and the contact list shows.
        assertTrue(Emulator.waitFor(60, new Emulator.Condition() {
            public boolean met() throws Exception {
                return Emulator.loggedIn() && Emulator.serverLog().split(" cm=1 ").length > logins;
            }
        }));
    }
}

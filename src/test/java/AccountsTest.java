import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * J5: several accounts on one phone. After the first user logs out, a second user (registered by another
 * copy) is added from the account chooser, the first is picked in the chooser and logged in again, and
 * then removed: the other account stays stored.
 */
public class AccountsTest {
    /** The second user, registered by a peer. */
    public static void registerSecond() throws Exception {
        Emulator.register("0845362980", "zebrapw");
    }

    @Test
    public void addsSwitchesAndRemovesAccounts() throws Exception {
        String jad = Emulator.startServer();
        Process peer = Peer.start(jad, null, AccountsTest.class, "registerSecond");
        assertTrue(peer.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, peer.exitValue());
        Emulator.startMidlet(jad, null);
        Emulator.register("0823456890", "secretpw");
        Emulator.logout(5);
        Emulator.key(-6);
        Emulator.choose(52);   // Add account: a login form that asks for the name
        Emulator.login("0845362980", "zebrapw", false);
        Emulator.waitForRequest(5, "0845362980 cm=1 0845362980|zebrapw");
        Thread.sleep(1500);   // the list settles after the login
        Emulator.logout(5);
        Emulator.focus(637);   // the chooser's accounts: pick the first
        Emulator.press(-5);
        Emulator.waitForScreen(10, 127);
        Emulator.choose("0823456890");
        Emulator.waitForScreen(10, 5);
        Emulator.login("0823456890", "secretpw", false);
        Emulator.waitForRequest(5, "0823456890 cm=1 0823456890|secretpw");
        Thread.sleep(1500);   // the list settles after the login
        Emulator.logout(5);
        Emulator.key(-6);
        Emulator.choose(221);   // Remove account, then confirm
        Emulator.waitForScreen(10, 1);
        Emulator.key(-6);
        Emulator.waitForScreen(10, 40);
        assertEquals(1, MXit.getAccountList().size());
        assertEquals("0845362980", ((Contact) MXit.getAccountList().elementAt(0)).name);
    }
}

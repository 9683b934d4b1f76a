import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Several accounts on one phone. After the first user logs out, a second user (registered by another
 * copy, with a chat room only it lists) is added from the account chooser on an empty form; then each is
 * picked in the chooser and logged in with its own stored password and sees its own list; removing the
 * second leaves the first.
 */
public class AccountsTest {
    /** The second user, registered by a peer; it creates the room "Zebras". */
    public static void registerSecond() throws Exception {
        Emulator.register("0845362980", "zebrapw");
        Emulator.key(-6);
        Emulator.choose("Chat rooms");
        Emulator.waitForScreen(10, 74);
        Emulator.fill(602, "Zebras");
        Emulator.key(-6);
        assertTrue(Emulator.waitFor(20, () -> Contact.findByName("Zebras") != null));
    }

    /** Logs out once the first contact list has come: its reply sends a request of its own. */
    private static void logout() throws Exception {
        assertTrue(Emulator.waitFor(30, () -> MainCanvas.contactListReceived));
        Emulator.logout(5);
    }

    /** Picks the account in the chooser and logs in with the password the form shows. */
    private static void pick(String login, String password) throws Exception {
        Emulator.focus(637);
        Emulator.press(-5);
        Emulator.waitForScreen(10, 127);
        Emulator.choose(login);
        Emulator.waitForScreen(10, 5);
        Emulator.key(-6);
        Emulator.choose(4);   // Login
        Emulator.waitForRequest(20, login + " cm=1 " + login + "|" + password);
        assertTrue(Emulator.waitFor(30, () -> Emulator.loggedIn() && MainCanvas.contactListReceived));   // its list came
    }

    @Test
    public void addsPicksAndRemovesAccounts() throws Exception {
        String jad = Emulator.startServer();
        Process peer = Peer.start(jad, null, AccountsTest.class, "registerSecond");
        assertTrue(peer.waitFor(180, TimeUnit.SECONDS));
        assertEquals(0, peer.exitValue());
        Emulator.startMidlet(jad, null);
        Emulator.register("0823456890", "secretpw");
        logout();
        Emulator.key(-6);
        Emulator.choose(52);   // Add account: a login form that asks for the name
        Emulator.waitForScreen(10, 5);
        assertEquals("", Emulator.form().getFieldText(243));
        Emulator.login("0845362980", "zebrapw", true);
        Emulator.waitForRequest(5, "0845362980 cm=1 0845362980|zebrapw");
        assertTrue(Emulator.waitFor(20, () -> Contact.findByName("Zebras") != null));
        logout();
        pick("0823456890", "secretpw");
        assertNull(Contact.findByName("Zebras"));
        logout();
        pick("0845362980", "zebrapw");
        assertTrue(Emulator.waitFor(20, () -> Contact.findByName("Zebras") != null));
        logout();
        Emulator.key(-6);
        Emulator.choose(221);   // Remove account, then confirm
        Emulator.waitForScreen(10, 1);
        Emulator.key(-6);
        Emulator.waitForScreen(10, 40);
        assertEquals(1, MXit.getAccountList().size());
        assertEquals("0823456890", ((Contact) MXit.getAccountList().elementAt(0)).name);
    }
}

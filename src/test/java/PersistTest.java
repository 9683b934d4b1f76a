import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The contact list and unread messages are saved and come back after a restart (a second JVM with the
 * same record stores); the second start is not taken for an upgrade (a changed option stays); Exit
 * while online sends the logout and ends the MIDlet.
 */
public class PersistTest {
    /** bob, a second copy: registers, invites alice, and once she has accepted sends her a message. */
    public static void bob() throws Exception {
        Emulator.register("0823459680", "secretpw");
        MainCanvas.network.addContact(new Contact(0, "", "0823456890", "Alice", 0, 0, null), "");
        Emulator.waitFor(60, () -> Contact.find("0823456890").isOnline());
        ConnectionWorker.sendMessage(Contact.find("0823456890"), "hello alice", 1, "", 0);
        Thread.sleep(2000);
    }

    /** alice again, after the restart: is logged in and finds bob with the unread message and her option. */
    public static void aliceAgain() throws Exception {
        assertTrue(Emulator.waitFor(60, () -> Emulator.loggedIn()));   // the registration kept the password
        assertTrue(MXit.hideOffline);
        Contact bob = Contact.find("0823459680");
        assertTrue(bob.hasUnreadMessages());
        assertEquals("hello alice", bob.lastMessage);
    }

    @Test
    public void contactsAndUnreadSurviveRestart() throws Exception {
        String jad = Emulator.startServer();
        File home = Files.createTempDirectory("rms").toFile();
        Emulator.startMidlet(jad, home.getPath());
        Emulator.register("0823456890", "secretpw");
        Process bob = Peer.start(jad, null, PersistTest.class, "bob");
        // The invitation is accepted on its prompt.
        Emulator.acceptInvitation();
        assertTrue(Emulator.waitFor(60, () -> Contact.find("0823459680").hasUnreadMessages()));
        assertEquals(0, bob.waitFor());
        // #1 on the contact list hides offline contacts (an option an upgrade would reset).
        assertTrue(Emulator.waitFor(20, () -> !MainCanvas.instance.loading && Emulator.topId() == 20));
        Emulator.press('#');
        Emulator.press('1');
        assertTrue(MXit.hideOffline);
        // Exit: Options, Exit.
        Emulator.key(-6);
        Emulator.choose(Command.EXIT.action);
        // The logout request goes out and, on its reply, the MIDlet ends.
        assertTrue(Emulator.waitFor(20, () -> org.microemu.MIDletBridge.getMIDletContext(MXit.getInstance()) == null));
        assertTrue(Emulator.serverLog().endsWith("- cm=2 0\n"));
        assertEquals(0, Peer.start(jad, home.getPath(), PersistTest.class, "aliceAgain").waitFor());
    }
}

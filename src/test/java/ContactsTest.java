import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J12-J14: a second user adds this one through the add-contact form, the invitation is accepted
 * here, then the contact is renamed through its details and removed.
 */
public class ContactsTest {
    static final String ALICE = "0823456890", BOB = "0825364980";

    /** Bob (a Peer): registers, adds Alice and waits until she is online in his list. */
    public static void bob() throws Exception {
        Emulator.register(BOB, "secretpw");
        Emulator.addContact(ALICE, "Alice");
        if (!Emulator.waitFor(90, new Emulator.Condition() {
            public boolean met() {
                return Contact.find(ALICE).presence == 1;
            }
        })) {
            throw new AssertionError("Alice did not accept");
        }
    }

    @Test
    public void addAcceptRenameAndRemove() throws Exception {
        String jad = Emulator.startServer();
        Emulator.startMidlet(jad, null);
        Emulator.register(ALICE, "secretpw");
        Process peer = Peer.start(jad, null, ContactsTest.class, "bob");
        Emulator.acceptInvitation();
        assertEquals(0, peer.waitFor());
        final Contact bob = Contact.find(BOB);
        assertTrue(Emulator.waitFor(30, new Emulator.Condition() {
            public boolean met() {
                return bob.presence == 1 && MainCanvas.mainForm.findEntry(bob, 0) != null;
            }
        }));

        // Details: the name gets a letter more.
        final String name = bob.name + "x";
        Emulator.focusRow(bob.name);
        Emulator.contactMenu(1312);
        Emulator.fill(442, "x");
        Emulator.key(-6);
        assertTrue(Emulator.waitFor(10, new Emulator.Condition() {
            public boolean met() {
                return name.equals(MainCanvas.mainForm.findEntry(bob, 0).getText());
            }
        }));

        // Remove, confirmed with Yes.
        Emulator.focusRow(name);
        Emulator.contactMenu(4);
        Emulator.key(-6);
        assertTrue(Emulator.waitFor(10, new Emulator.Condition() {
            public boolean met() {
                return MainCanvas.mainForm.findEntry(bob, 0) == null;
            }
        }));
        assertNull(Contact.find(BOB));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A second user adds this one through the add-contact form; its prompt is put off and the
 * user is invited back from his pending row, so a third user's invitation is the next one prompted,
 * and that one is blocked; then the contact is renamed through its details and removed.
 */
public class ContactsTest {
    static final String ALICE = "0823456890", BOB = "0825364980", CAROL = "0825364981";

    /** Carol (a Peer): registers and adds Alice. */
    public static void carol() throws Exception {
        Emulator.register(CAROL, "secretpw");
        Emulator.addContact(ALICE, "Alice");
        Emulator.waitForScreen(20, 20);
    }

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
        // The prompt is put off (later); Invite on Bob's pending row adds him back.
        Emulator.waitForScreen(180, 1);
        Emulator.key(-6);
        Emulator.choose(0);
        Emulator.waitForScreen(10, 20);
        Emulator.focusRow(BOB);
        Emulator.waitFor(10, () -> MainCanvas.cancelCommand.action == Command.INVITE.action);
        Emulator.key(-7);
        Emulator.waitForRequest(10, "cm=6 ");
        final Contact bob = Contact.find(BOB);
        assertTrue(Emulator.waitFor(30, new Emulator.Condition() {
            public boolean met() {   // no longer pending (Bob's peer ends, and goes offline, once he sees Alice)
                return bob.presence != -2 && MainCanvas.mainForm.findEntry(bob, 0) != null;
            }
        }));
        assertEquals(0, peer.waitFor());
        // Carol's invitation is the one prompted next (not Bob's again); she is blocked.
        Process carol = Peer.start(jad, null, ContactsTest.class, "carol");
        Emulator.waitForScreen(180, 1);
        String prompt = MessageTest.text((ChatScreen) MainCanvas.screenStack.lastElement());
        assertTrue(prompt, prompt.indexOf(CAROL) >= 0);
        Emulator.key(-6);
        Emulator.choose(Command.REJECT.action);   // Reject: the form with Reject and Block
        Emulator.waitForScreen(10, 157);
        Emulator.choose(MXit.getString(1340));
        Emulator.waitForScreen(10, 1);
        Emulator.key(-6);   // confirm
        Emulator.waitForRequest(30, "cm=33 " + CAROL);
        assertNull(Contact.find(CAROL));
        assertEquals(0, carol.waitFor());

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A contact group (folder) is made, a contact moved into it, the group renamed, messaged as a
 * whole, and removed.
 */
public class GroupsTest {
    static final String ALICE = "0823456890", BOB = "0825364980";

    /** Bob (a Peer): registers, adds Alice and waits for the message she sends to her group. */
    public static void bob() throws Exception {
        Emulator.register(BOB, "secretpw");
        Emulator.addContact(ALICE, "Alice");
        if (!Emulator.waitFor(120, new Emulator.Condition() {
            public boolean met() {
                return "hello all".equals(Contact.find(ALICE).lastMessage);
            }
        })) {
            throw new AssertionError("no group message");
        }
    }

    @Test
    public void makeMoveRenameMessageAndRemoveAGroup() throws Exception {
        String jad = Emulator.startServer();
        Emulator.startMidlet(jad, null);
        Emulator.register(ALICE, "secretpw");
        Process peer = Peer.start(jad, null, GroupsTest.class, "bob");
        Emulator.acceptInvitation();
        final Contact bob = Contact.find(BOB);
        // Bob's presence comes first: the list re-sorts when it does, under the focus.
        assertTrue(Emulator.waitFor(30, () -> bob.presence == 1 && MainCanvas.mainForm.findEntry(bob, 0) != null));

        Emulator.contactMenu(1341);
        Emulator.fill(231, "Friends");
        Emulator.key(-6);
        // Bob's details: the group choice moves on to Friends.
        Emulator.focusRow(bob.name);
        Emulator.contactMenu(1312);
        // A row editor can stay open over the choice (keys come from the test's thread): step up and back.
        for (int i = 0; i < 10 && !"Friends".equals(Emulator.form().getFieldText(273)); i++) {
            Emulator.press(-1);
            Emulator.focus(273);
            Emulator.waitFor(2, () -> !(MainCanvas.peekScreen() instanceof ContactScreen));
            Emulator.press(-4);
        }
        Emulator.waitFor(5, () -> !(MainCanvas.peekScreen() instanceof ContactScreen));
        Emulator.key(-6);
        assertTrue(Emulator.waitFor(20, new Emulator.Condition() {
            public boolean met() {
                return "Friends".equals(bob.group);
            }
        }));
        // Fire on the group's row opens it (Bob's row shows under it and takes the focus) and closes it.
        Emulator.focusRow("Friends");
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(10, () -> Contact.findGroup("Friends").expanded));
        Emulator.focusRow(bob.name);
        Emulator.focusRow("Friends");
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(10, () -> !((ListEntry) MainCanvas.mainForm.findEntry(bob, 0).parent).hasFlags(16)));
        // The group's details: its name gets a "2".
        Emulator.focusRow("Friends");
        Emulator.contactMenu(1312);
        Emulator.fill(232, "2");
        Emulator.key(-6);
        assertTrue(Emulator.waitFor(10, new Emulator.Condition() {
            public boolean met() {
                boolean listed = false;
                for (int i = 0; i < MainCanvas.mainForm.getItemCount(); i++) {
                    listed |= MainCanvas.mainForm.getItem(i).getText().startsWith("Friends2");
                }
                return "Friends2".equals(bob.group) && listed;
            }
        }));
        // Open (right soft key) writes to every member; Send is in the Options menu.
        Emulator.focusRow("Friends2");
        Emulator.key(-7);
        Emulator.type("hello all");
        Emulator.key(-6);
        Emulator.choose(MXit.getString(1309));
        assertEquals(0, peer.waitFor());
        // Remove the group, confirmed with Yes: Bob is left without a group.
        Emulator.focusRow("Friends2");
        Emulator.contactMenu(4);
        Emulator.key(-6);
        assertTrue(Emulator.waitFor(10, new Emulator.Condition() {
            public boolean met() {
                return "".equals(bob.group) && !MainCanvas.mainForm.getItem(0).getText().startsWith("Friends2");
            }
        }));
    }
}

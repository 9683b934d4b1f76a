import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J21: a picture offered by the file chooser stand-in is sent from the compose screen (upload,
 * record 10) and reaches the other user as a file offer in his chat.
 */
public class FilesTest {
    static final String ALICE = "0635490356", BOB = "0645390635";

    /** The peer: registers, adds Alice through the add-contact form and waits for the file offer in her chat. */
    public static void bob() throws Exception {
        Emulator.register(BOB, "secretpw");
        Emulator.addContact(ALICE, "Alice");
        if (!Emulator.waitFor(150, new Emulator.Condition() {
            public boolean met() {
                return MessageTest.text(Contact.find(ALICE).getChannel()).indexOf("icons.png") >= 0;
            }
        })) {
            throw new AssertionError("no file offer");
        }
    }

    @Test
    public void sendsAPictureFromTheChooser() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.register(ALICE, "secretpw");
        Process peer = Peer.start(Emulator.jad, null, FilesTest.class, "bob");
        Emulator.acceptInvitation();
        Emulator.waitForScreen(20, 20);
        assertTrue("online in the list", Emulator.waitFor(60, new Emulator.Condition() {
            public boolean met() {
                return MessageTest.row(BOB).iconId == 1;
            }
        }));
        MainCanvas.mainForm.focusItem(MessageTest.row(BOB));
        Emulator.key(-7);                                    // CHAT: compose to him
        assertTrue(Emulator.waitFor(10, new Emulator.Condition() {
            public boolean met() {
                return MainCanvas.screenStack.lastElement() == MainCanvas.currentScreen;
            }
        }));
        Emulator.key(-6);
        Emulator.choose(50);                                 // Send file: the chooser (48) offers the icon picture
        Emulator.waitForScreen(10, 48);
        Emulator.choose("icons.png");
        assertTrue(Emulator.waitFor(10, new Emulator.Condition() {
            public boolean met() {
                return Emulator.form().findItem(324) != null;
            }
        }));
        Emulator.fill(324, "icons");
        Emulator.key(-6);                                    // Send: upload, record 10
        Emulator.waitForRequest(20, ALICE + " cm=27");
        assertEquals(0, peer.waitFor());
    }
}

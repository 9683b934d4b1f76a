import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J21: a picture offered by the file chooser stand-in is sent from the compose screen (upload,
 * record 10) and reaches the other user as a file offer in his chat.
 */
public class FilesTest {
    /** The peer: registers, adds the sender and waits for the file offer in the sender's chat. */
    public static void receiver() throws Exception {
        Emulator.register("0823456892", "secretpw");
        Emulator.waitFor(60, new Emulator.Condition() {
            public boolean met() {
                return Contact.find("0823456891") != null;   // her invitation
            }
        });
        MainCanvas.network.addContact(new Contact(0, "", "0823456891", "Alice", 0, 0, null), "");
        if (!Emulator.waitFor(120, new Emulator.Condition() {
            public boolean met() {
                return shows(Contact.find("0823456891"), "icons.png");
            }
        })) {
            throw new AssertionError("no file offer");
        }
    }

    static boolean shows(Contact c, String text) {
        for (int i = 0; c != null && c.hasChannel() && i < c.getChannel().lines.size(); i++) {
            char[][] row = (char[][]) c.getChannel().lines.elementAt(i);
            if (row.length > 1 && new String(row[1]).indexOf(text) >= 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sendsAPictureFromTheChooser() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.register("0823456891", "secretpw");
        Process peer = Peer.start(Emulator.jad, null, FilesTest.class, "receiver");
        assertTrue(Emulator.waitFor(90, new Emulator.Condition() {
            public boolean met() throws Exception {
                return Emulator.serverLog().indexOf("0823456892 cm=") >= 0;
            }
        }));
        // The two add each other with the add request itself (J12's forms are another job's).
        MainCanvas.network.addContact(new Contact(0, "", "0823456892", "Bob", 0, 0, null), "");
        assertTrue(Emulator.waitFor(60, new Emulator.Condition() {
            public boolean met() {
                return Contact.find("0823456892") != null && Contact.find("0823456892").presence > 0;
            }
        }));
        MainCanvas.currentChat = Contact.find("0823456892");
        Command.dispatch(Command.CHAT);                      // compose to him
        assertTrue(Emulator.waitFor(10, new Emulator.Condition() {
            public boolean met() {
                return ((Screen2) MainCanvas.screenStack.lastElement()).commands.contains(Command.SEND_FILE);
            }
        }));
        ((Screen2) MainCanvas.screenStack.lastElement()).execute(Command.SEND_FILE);
        Emulator.waitForScreen(10, 48);                      // the chooser offers the icon picture
        assertTrue(Emulator.waitFor(10, new Emulator.Condition() {
            public boolean met() throws Exception {
                if (Emulator.form().screenId == 48 && Emulator.form().findItem(324) == null) {
                    Emulator.key(-5);
                }
                return Emulator.form().findItem(324) != null;
            }
        }));
        Emulator.fill(324, "icons");
        Emulator.key(-6);                                    // Send: upload, record 10
        assertTrue(Emulator.waitFor(20, new Emulator.Condition() {
            public boolean met() throws Exception {
                return Emulator.serverLog().indexOf("0823456891 cm=27") >= 0;
            }
        }));
        assertTrue(peer.waitFor(60, java.util.concurrent.TimeUnit.SECONDS) && peer.exitValue() == 0);
    }
}

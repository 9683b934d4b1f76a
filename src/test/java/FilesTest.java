import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Alice puts two files in the phone's file folder (root c/ of the JSR-75 file system), picks
 * each in the chooser and sends it to Bob (upload, record 10); Bob's chat shows each with its
 * commands: he fetches and opens them (the same bytes; the picture is kept as a wallpaper), deletes
 * one and forwards the other to Carol (form 36), who receives it.
 */
public class FilesTest {
    static final String ALICE = "0635490356", BOB = "0645390635", CAROL = "0655290536";
    static final String NOTE = "note.txt", PHOTO = "photo.png";

    static byte[] content(String name) throws Exception {
        return NOTE.equals(name) ? "A note from Alice\n".getBytes("UTF-8")
                : Files.readAllBytes(Paths.get("src/main/resources/icons.png"));
    }

    static void waitForText(final ChatScreen chat, final String text) throws Exception {
        if (!Emulator.waitFor(180, () -> MessageTest.text(chat).indexOf(text) >= 0)) {
            throw new AssertionError("no " + text + " in the chat");
        }
    }

    /** Moves the chat's focus with UP/DOWN to the button at offset k under the file's line, then FIRE. */
    static void pressButton(ChatScreen chat, String file, int k) throws Exception {
        int at = -1;
        for (int i = 0; i < chat.lines.size(); i++) {
            if (file.equals(new String(((char[][]) chat.lines.elementAt(i))[1]))) {
                at = i + 1 + k;
            }
        }
        java.lang.reflect.Field button = ChatScreen.class.getDeclaredField("focusedButton");
        button.setAccessible(true);
        for (int n = 0; n < 60 && button.getInt(chat) != at; n++) {
            Emulator.press(button.getInt(chat) < 0 || button.getInt(chat) > at ? -1 : -2);
        }
        Emulator.press(-5);
    }

    /** Fetches the file with the button at offset k (0 download, 1 open) and checks its bytes. */
    static void fetch(ChatScreen chat, final String name, int k) throws Exception {
        ContactData file = null;
        for (int i = 0; i < Callback.all().size(); i++) {
            Callback m = (Callback) Callback.all().elementAt(i);
            if (m.attachment != null && name.equals(m.attachment.fileName)) {
                file = m.attachment;
            }
        }
        final ContactData got = file;
        pressButton(chat, name, k);
        assertTrue(name, Emulator.waitFor(30, () -> java.util.Arrays.equals(content(name), got.data)));
    }

    /** Every request of the program went out and got its reply. */
    static boolean sent() throws Exception {
        for (String queue : new String[] {"sendQueue", "pendingQueue"}) {
            java.lang.reflect.Field f = ConnectionWorker.class.getDeclaredField(queue);
            f.setAccessible(true);
            if (!((java.util.Vector) f.get(MainCanvas.network)).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The peer: registers, adds Alice, accepts Carol, then opens, deletes and forwards Alice's files. */
    public static void bob() throws Exception {
        Emulator.register(BOB, "secretpw");
        Emulator.addContact(ALICE, "Alice");
        Emulator.acceptInvitation();
        Emulator.waitForScreen(20, 20);
        ChatScreen chat = Contact.find(ALICE).getChat();
        waitForText(chat, PHOTO);
        waitForText(chat, NOTE);
        MessageTest.focusContact(ALICE);
        Emulator.key(-7);                                    // CHAT: the input over the chat
        Emulator.waitFor(10, () -> MainCanvas.screenStack.lastElement() == MainCanvas.currentScreen);
        Emulator.key(-7);                                    // Back: the chat
        Emulator.waitFor(10, () -> MainCanvas.screenStack.lastElement() != MainCanvas.currentScreen);
        fetch(chat, NOTE, 0);                                // Download (57)
        fetch(chat, PHOTO, 1);                               // Open (67)
        assertTrue("kept as a wallpaper", MXit.wallpapers.contains(PHOTO));
        Screen2 top = MainCanvas.peekScreen();
        pressButton(chat, NOTE, 2);                          // Remove (68): confirm 1017, OK: 122
        Emulator.waitFor(10, () -> MainCanvas.peekScreen() != top);
        Emulator.key(-6);
        waitForText(chat, NOTE + MXit.getString(334));
        pressButton(chat, PHOTO, 4);                         // Forward (47): form 36 of the contacts
        Emulator.waitForScreen(10, 36);
        while (!CAROL.equals(((Contact) Emulator.form().getSelectedItem().value).address)) {
            Emulator.press(-2);
        }
        Emulator.press(-5);                                  // OK (action 4): forward, record 11
        assertTrue(Emulator.waitFor(30, () -> Emulator.topId() != 36 && sent()));
    }

    /** The peer: registers, adds Bob and waits for the forwarded picture in his chat. */
    public static void carol() throws Exception {
        Emulator.register(CAROL, "secretpw");
        Emulator.addContact(BOB, "Bob");
        Emulator.waitFor(150, () -> Contact.find(BOB) != null);
        waitForText(Contact.find(BOB).getChat(), PHOTO);
    }

    @Test
    public void sendsFilesFromThePhoneFolder() throws Exception {
        File home = Files.createTempDirectory("alice").toFile();
        File folder = new File(home, ".microemulator/filesystem/c");
        folder.mkdirs();
        Files.write(new File(folder, NOTE).toPath(), content(NOTE));
        Files.write(new File(folder, PHOTO).toPath(), content(PHOTO));
        Emulator.startMidlet(Emulator.startServer(), home.getPath());
        Emulator.register(ALICE, "secretpw");
        Process bob = Peer.start(Emulator.jad, null, FilesTest.class, "bob");
        Emulator.acceptInvitation();
        Emulator.waitForScreen(20, 20);
        assertTrue("online in the list", Emulator.waitFor(60, () -> MessageTest.row(BOB).iconId == 1));
        Process carol = Peer.start(Emulator.jad, null, FilesTest.class, "carol");
        MessageTest.focusContact(BOB);
        Emulator.key(-7);                                    // CHAT: compose to him
        for (String name : new String[] {PHOTO, NOTE}) {
            assertTrue(Emulator.waitFor(10, () -> MainCanvas.screenStack.lastElement() == MainCanvas.currentScreen));
            Emulator.key(-6);
            Emulator.choose(Command.SEND_FILE.action);       // Send file: the chooser (48) lists the folder
            Emulator.waitForScreen(10, 48);
            Emulator.choose(name);
            assertTrue(Emulator.waitFor(10, () -> Emulator.form().findItem(324) != null));
            Emulator.key(-6);                                // Send: upload, record 10
            Emulator.waitForRequest(20, ALICE + " cm=27");
            Emulator.key(-6);                                // Reply on the chat: the input again
            Emulator.press(-5);
        }
        assertEquals(0, bob.waitFor());
        assertEquals(0, carol.waitFor());
        // The phone closes the program (destroyApp) while a slow upload (a stored setting) is being
        // written: the connection's thread ends.
        Files.write(new File(folder, "big.bin").toPath(), new byte[30000]);
        MXit.slowUpload = true;
        Emulator.key(-6);
        Emulator.choose(Command.SEND_FILE.action);
        Emulator.waitForScreen(10, 48);
        Emulator.choose("big.bin");
        assertTrue(Emulator.waitFor(10, () -> Emulator.form().findItem(324) != null));
        final int out = MainCanvas.network.bytesOut;
        Emulator.key(-6);
        assertTrue(Emulator.waitFor(20, () -> MainCanvas.network.bytesOut > out + 30000));
        java.lang.reflect.Field thread = ConnectionWorker.class.getDeclaredField("mainThread");
        thread.setAccessible(true);
        final Thread writer = (Thread) thread.get(MainCanvas.network);
        MXit.getInstance().destroyApp(true);
        assertTrue(Emulator.waitFor(10, () -> !writer.isAlive()));
    }
}

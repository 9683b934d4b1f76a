import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Keys: Back (the right soft key) and the clear key leave the options menu, the presence form and the
 * format form, and the clear key an open chat, for the screen each came from; 3-6-9-8-5 forgets the stored
 * password, so the next start shows an empty login form and sends no login.
 */
public class KeysTest {
    /** The next start, on the same record stores. */
    public static void again() throws Exception {
        Emulator.waitForScreen(60, 5);
        assertEquals("", Emulator.form().getFieldText(243));
    }

    private static void closeCompose() throws Exception {
        while (MainCanvas.screenStack.lastElement() instanceof ContactScreen) {
            Emulator.key(-8);   // deletes a character, and on an empty line closes it
        }
        Emulator.waitForScreen(10, 80);
    }

    @Test
    public void backKeysAndForgetLogin() throws Exception {
        String jad = Emulator.startServer();
        File home = Files.createTempDirectory("rms").toFile();
        Emulator.startMidlet(jad, home.getPath());
        Emulator.register("0823456890", "secretpw");
        Emulator.key(-6);
        Emulator.waitForScreen(10, 27);
        Emulator.key(-7);
        Emulator.waitForScreen(10, 20);
        Emulator.key(-6);
        Emulator.waitForScreen(10, 27);
        Emulator.key(-8);
        Emulator.waitForScreen(10, 20);
        Emulator.key(-6);
        Emulator.choose("Me");
        Emulator.choose("Status");
        Emulator.waitForScreen(10, 43);
        Emulator.key(-7);
        Emulator.waitForScreen(10, 20);
        Emulator.key(-7);   // Open: the help contact's chat, with the compose line
        Emulator.waitForScreen(10, 80);
        Emulator.type("hi");
        Emulator.key(-6);
        Emulator.choose("Format");
        Emulator.waitForScreen(10, 68);
        Emulator.key(-7);
        assertTrue(Emulator.waitFor(10, () -> MainCanvas.screenStack.lastElement() == MainCanvas.currentScreen));
        closeCompose();
        Emulator.key(-8);
        Emulator.waitForScreen(10, 20);
        Emulator.type("36985");
        for (int i = 0; i < 4 && Emulator.topId() != 20; i++) {
            Emulator.key(-8);   // the 5 may have opened the chat
        }
        Emulator.key(-6);
        Emulator.choose(Command.EXIT.action);   // Exit
        assertTrue(Emulator.waitFor(20, () -> org.microemu.MIDletBridge.getMIDletContext(MXit.getInstance()) == null));
        int logins = Emulator.serverLog().split(" cm=1 ").length;
        assertEquals(0, Peer.start(jad, home.getPath(), KeysTest.class, "again").waitFor());
        assertEquals(logins, Emulator.serverLog().split(" cm=1 ").length);
    }
}

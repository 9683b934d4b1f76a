import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * After login: '#' shortcuts on the main list; its Options menu lists the list's commands and
 * runs the chosen one (Commands); Settings, then Options shows the display form 23, whose rows
 * change the settings, and the Alerts box turned off tells the server; Help sends ".help" to
 * the help contact and shows its answer.
 */
public class SettingsTest {
    static String chat(ChatScreen c) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < c.lines.size(); i++) {
            for (char[] part : (char[][]) c.lines.elementAt(i)) {
                b.append(part).append('\n');
            }
        }
        return b.toString();
    }

    /** After the restart: logged in again, the changes of the settings forms are kept. */
    public static void settingsKept() throws Exception {
        assertTrue(Emulator.waitFor(60, () -> Emulator.loggedIn()));
        assertTrue(MXit.keepAlive);
        assertEquals("proxyhost", MXit.proxyHost);
        assertEquals(1, MXit.loginMode);
        assertFalse(MXit.notifySound[0]);
        assertFalse(MXit.alertOn[1][0]);
    }

    @Test
    public void shortcutsMenuSettingsAndHelp() throws Exception {
        String jad = Emulator.startServer();
        java.io.File home = java.nio.file.Files.createTempDirectory("rms").toFile();
        Emulator.startMidlet(jad, home.getPath());
        Emulator.register("0823456890", "secretpw");
        boolean hide = MXit.hideOffline;
        Emulator.type("#1");
        assertEquals(!hide, MXit.hideOffline);
        int mode = MXit.avatarMode;
        Emulator.type("#0");
        assertEquals((mode + 1) % 3, MXit.avatarMode);
        // The left soft key opens the command menu with the main list's commands.
        Emulator.key(-6);
        Emulator.waitForScreen(5, 27);
        assertEquals(9, MainCanvas.commandMenu.getItemCount());
        Emulator.choose("Settings");
        Emulator.waitForScreen(5, 22);
        Emulator.choose("Options");
        Emulator.waitForScreen(5, 23);
        assertTrue(MXit.showClock);
        Emulator.choose("Show clock");
        assertFalse(MXit.showClock);
        Emulator.choose("Large font");
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, MXit.fontSize);
        Emulator.choose("Sort by status");
        assertEquals(1, MXit.orderMode);
        Emulator.key(-7);
        Emulator.waitForScreen(5, 22);
        Emulator.choose("Alerts");
        assertTrue(MXit.alertsEnabled);
        Emulator.choose("Alerts");
        assertFalse(MXit.alertsEnabled);
        Emulator.waitForRequest(5, "cm=58 0823456890|1|/client/settings|");
        // Alert level: Message, its sound off; High, its alert off.
        Emulator.choose(MXit.getString(296));
        Emulator.waitForScreen(5, 105);
        Emulator.choose(MXit.getString(441));
        Emulator.waitForScreen(5, 109);
        Emulator.choose(MXit.getString(395));
        assertFalse(MXit.notifySound[0]);
        Emulator.choose(MXit.getString(417));
        Emulator.waitForScreen(5, 115);
        Emulator.choose(MXit.getString(308));
        assertFalse(MXit.alertOn[1][0]);
        Emulator.key(-7);
        Emulator.key(-7);
        Emulator.key(-7);
        // Wallpapers lists the stored wallpapers (triples: the file name second).
        MXit.wallpapers.addElement("w1");
        MXit.wallpapers.addElement("sunset.png");
        MXit.wallpapers.addElement("");
        Emulator.choose(MXit.getString(411));
        Emulator.waitForScreen(5, 56);
        assertTrue(Emulator.form().findEntry("sunset.png", 0) != null);
        Emulator.key(-7);
        // Accounts: the login options, whose login mode is set to HTTP.
        Emulator.choose(MXit.getString(386));
        Emulator.waitForScreen(5, 64);
        assertTrue(Emulator.form().findItem(284) != null && Emulator.form().findItem(285) != null);
        Emulator.focus(387);
        Emulator.press(-4);
        assertEquals(1, MXit.loginMode);
        Emulator.key(-7);
        // Back returns to the command menu, where Help opens the help menu.
        Emulator.key(-7);
        Emulator.waitForScreen(5, 27);
        assertTrue(Emulator.waitFor(10, new Emulator.Condition() {
            public boolean met() {
                return Contact.getSystemContact(Contact.FLAG_HELP).hasChat();
            }
        }));
        Emulator.choose("Help");
        Emulator.waitForScreen(5, 19);
        Emulator.choose("Help");
        Emulator.waitForScreen(5, 80);
        assertTrue(Emulator.waitFor(10, new Emulator.Condition() {
            public boolean met() {
                return chat(Contact.getSystemContact(Contact.FLAG_HELP).getChat()).contains("Help: ");
            }
        }));
        Emulator.waitForRequest(5, "cm=10 help|.help|2|");
        // The list's Options (action 64, form 26): keep the connection alive; its proxy form 106.
        for (int i = 0; i < 5 && Emulator.topId() != 20; i++) {
            Emulator.key(-8);
        }
        Emulator.waitForScreen(5, 20);
        MainCanvas.mainForm.execute(Command.OPTIONS);
        Emulator.waitForScreen(5, 26);
        Emulator.choose(MXit.getString(43));
        assertTrue(MXit.keepAlive);
        Emulator.choose(MXit.getString(160));
        Emulator.waitForScreen(5, 106);
        Emulator.fill(160, "proxyhost");
        Emulator.key(-6);
        Emulator.waitForScreen(10, 20);
        // Exit, and the changes are kept after a restart.
        Emulator.key(-6);
        Emulator.choose(Command.EXIT.action);
        assertTrue(Emulator.waitFor(20, () -> org.microemu.MIDletBridge.getMIDletContext(MXit.getInstance()) == null));
        assertEquals(0, Peer.start(jad, home.getPath(), SettingsTest.class, "settingsKept").waitFor());
    }
}

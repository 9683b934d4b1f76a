import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * After login: '#' shortcuts on the main list (J24); its Options menu lists the list's commands and
 * runs the chosen one (Commands); Settings, then Options shows the display form 23, whose rows
 * change the settings, and the Alerts box turned off tells the server (J20); Help sends ".help" to
 * the help contact and shows its answer (J25).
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

    @Test
    public void shortcutsMenuSettingsAndHelp() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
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
        // Back returns to the command menu, where Help opens the help menu.
        Emulator.key(-7);
        Emulator.waitForScreen(5, 27);
        assertTrue(Emulator.waitFor(10, new Emulator.Condition() {
            public boolean met() {
                return Contact.getSystemContact(4096).hasChannel();
            }
        }));
        Emulator.choose("Help");
        Emulator.waitForScreen(5, 19);
        Emulator.choose("Help");
        Emulator.waitForScreen(5, 80);
        assertTrue(Emulator.waitFor(10, new Emulator.Condition() {
            public boolean met() {
                return chat(Contact.getSystemContact(4096).getChannel()).contains("Help: ");
            }
        }));
        Emulator.waitForRequest(5, "cm=10 help|.help|2|");
    }
}

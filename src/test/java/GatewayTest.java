import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From Settings, Accounts (login options 64), the list of other networks (162): two accounts are
 * logged in (the first after text 1144 for an empty password), the first is connected and disconnected
 * (its status texts in its gateway's chat) and the second removed.
 */
public class GatewayTest {
    static void logIn(String name, String password) throws Exception {
        Emulator.key(-5);                       // the network's row opens its login form
        Emulator.waitForScreen(10, 8);
        Emulator.fill(638, name);
        Emulator.fill(242, password);
        Emulator.key(-6);                       // OK: request 54; its reply marks the account registered
    }

    /** Options, Settings, Accounts (login options, form 64), Accounts: the list of other networks (25). */
    static void openList() throws Exception {
        Emulator.waitForScreen(10, 20);
        Emulator.key(-6);
        Emulator.choose("Settings");
        Emulator.waitForScreen(5, 22);
        Emulator.choose(MXit.getString(386));
        Emulator.waitForScreen(5, 64);
        Emulator.choose(MXit.getString(637));
        Emulator.waitForScreen(10, 25);
    }

    static boolean chatHas(int network, String text) {
        Contact gateway = Contact.getGateway(network);
        return gateway != null && gateway.hasChat() && SettingsTest.chat(gateway.getChat()).contains(text);
    }

    @Test
    public void logsInConnectsAndRemovesAccounts() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.register("0823456893", "secretpw");
        openList();
        // An empty password: text 1144, then Back to the form.
        Emulator.key(-5);
        Emulator.waitForScreen(10, 8);
        Emulator.fill(638, "bob@net");
        Emulator.key(-6);                       // OK without a password: text 1144; its Back returns to the form
        Emulator.waitForScreen(10, 1);
        assertTrue(SettingsTest.chat((ChatScreen) MainCanvas.peekScreen()).contains(MXit.getString(1144)));
        Emulator.key(-7);
        Emulator.waitForScreen(10, 8);
        assertEquals("bob@net", Emulator.form().getFieldText(638));
        Emulator.fill(242, "secret");
        Emulator.key(-6);                       // OK: request 54; its reply marks the account registered
        assertTrue(Emulator.waitFor(15, () -> MXit.isRegistered(1) && Emulator.topId() == 25));
        assertEquals("1 bob@net", Emulator.form().getItem(0).getText());
        assertTrue(Emulator.serverLog().indexOf("cm=54 bob@net|secret||1") >= 0);
        Emulator.focusRow("2 ");
        logIn("carol@chat", "pwd");
        assertTrue(Emulator.waitFor(15, () -> MXit.isRegistered(2) && Emulator.topId() == 25));
        assertEquals("2 carol@chat", Emulator.form().getItem(1).getText());
        // Connect and disconnect the first: "5" / "4" to its gateway, whose status texts show in its chat.
        Emulator.focusRow("1 ");
        Emulator.key(-6);                       // the list's commands: OK, Connect, Disconnect, Remove
        Emulator.choose(165);
        assertTrue(Emulator.waitFor(15, () -> chatHas(1, "STATUS: Online")));
        Emulator.waitForRequest(5, "cm=10 gw1|5|");
        Emulator.key(-6);
        Emulator.choose(166);
        assertTrue(Emulator.waitFor(15, () -> chatHas(1, "STATUS: Offline")));
        Emulator.waitForRequest(5, "cm=10 gw1|4|");
        // Remove the second: cleared here, unregistered at the server.
        Emulator.focusRow("2 ");
        Emulator.key(-6);
        Emulator.choose(22);
        assertTrue(Emulator.waitFor(10, () -> Emulator.serverLog().indexOf("cm=54 |||2") >= 0));
        assertFalse(MXit.isRegistered(2));
        assertTrue(MXit.isRegistered(1));
        assertEquals("2 " + MXit.getString(1077), Emulator.form().getItem(1).getText());
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J22: an account on another network is logged in from the gateway list (54) and removed again. */
public class GatewayTest {
    @Test
    public void logsInAndRemovesAnAccount() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.register("0823456893", "secretpw");
        // Nothing in the menus issues action 162 (the list's opener is not in the code).
        Command.dispatch(new Command((short) 162));
        Emulator.waitForScreen(10, 25);
        Emulator.key(-5);                       // the first network's row opens its login form
        Emulator.waitForScreen(10, 8);
        Emulator.fill(638, "bob@net");
        Emulator.key(-6);                       // OK without a password: text 1144; its Back returns to the form
        Emulator.waitForScreen(10, 1);
        Emulator.key(-7);
        Emulator.waitForScreen(10, 8);
        assertEquals("bob@net", Emulator.form().getFieldText(638));
        Emulator.fill(242, "secret");
        Emulator.key(-6);                       // OK: request 54; its reply marks the account registered
        assertTrue(Emulator.waitFor(15, new Emulator.Condition() {
            public boolean met() {
                return MXit.isRegistered(1) && Emulator.topId() == 25;
            }
        }));
        assertEquals("1 bob@net", Emulator.form().getItem(0).getText());
        assertTrue(Emulator.serverLog().indexOf("cm=54 bob@net|secret||1") >= 0);
        Emulator.key(-6);                       // the list's commands: OK, Connect, Disconnect, Remove
        Emulator.choose(22);                    // Remove: cleared here, unregistered at the server
        assertTrue(Emulator.waitFor(10, new Emulator.Condition() {
            public boolean met() throws Exception {
                return Emulator.serverLog().indexOf("cm=54 |||1") >= 0;
            }
        }));
        assertFalse(MXit.isRegistered(1));
        assertEquals("1 " + MXit.getString(1077), Emulator.form().getItem(0).getText());
    }
}

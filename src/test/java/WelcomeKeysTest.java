import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Before any login: the welcome screen's Options (right soft key) opens its form 26, and the hidden
 * key sequences typed there work. On the welcome screen itself 5 is fire and opens the first
 * form, whose login editor does not count keys toward the sequences.
 */
public class WelcomeKeysTest {
    /** Presses the keys without holding them: a held 8 scrolls on, and 5 may then open an editor, where keys
     *  do not count toward the sequences. */
    static void keys(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            Emulator.press(keys.charAt(i));
        }
    }

    @Test
    public void optionsAndHiddenSequences() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.waitForScreen(30, 40);
        MXit.setLogin("27820001111");
        MXit.setPassword("secret");
        MXit.setLoginState(1, true);
        Emulator.key(-7);
        Emulator.waitForScreen(10, 26);
        // 5-8-5-5-6-3-3 sets the unlock flag.
        keys("5855633");
        assertTrue(Emulator.waitFor(5, () -> MainCanvas.instance.cheatUnlocked));
        // 3-6-9-8-5 clears the stored login name, password and login state.
        assertEquals("27820001111", MXit.getLogin());
        keys("36985");
        assertEquals("", MXit.getLogin());
        assertEquals("", MXit.getPassword());
        assertEquals(0, MXit.loginState);
        // Back (right soft key) returns to the welcome screen.
        Emulator.key(-7);
        Emulator.waitForScreen(10, 40);
    }
}

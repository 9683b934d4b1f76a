import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2: a new user registers through the welcome screen and the two registration forms and sees the contact list. */
public class RegisterTest {
    @Test
    public void registersAndIsLoggedIn() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.register("0827156890", "secretpw");
        assertEquals("0827156890", MXit.getLogin());
        assertTrue(MXit.isRegistered());
        assertEquals("Test User", MXit.profile.fullName);
    }
}

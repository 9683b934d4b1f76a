import org.junit.Test;

/** Any other key on the splash ends its 1500 ms wait at once. */
public class SplashSkipTest {
    @Test
    public void otherKeyEndsTheSplash() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.waitForSplash();
        Emulator.key('1');
        Emulator.waitForScreen(1, 40);
    }
}

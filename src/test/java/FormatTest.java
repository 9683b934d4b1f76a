import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J11: in a chat's compose screen, Options > Format > Bold wraps the word at the caret; the server gets it so. */
public class FormatTest {
    @Test
    public void boldWordIsSent() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.register("0823456890", "secretpw");
        assertTrue(Emulator.waitFor(10, new Emulator.Condition() {
            public boolean met() {
                return MainCanvas.mainForm.getItemCount() > 0;
            }
        }));
        // Fire on the help contact's row opens its chat with the compose line.
        Emulator.key(-5);
        Emulator.waitForScreen(5, 80);
        Emulator.type("hello");
        Emulator.key(-6);
        Emulator.choose("Format");
        Emulator.waitForScreen(5, 68);
        Emulator.choose("Bold");
        assertEquals("*hello*", MainCanvas.currentScreen.getText());
        Emulator.key(-6);
        Emulator.choose("Send");
        Emulator.waitForRequest(5, "cm=10 help|*hello*|");
    }
}

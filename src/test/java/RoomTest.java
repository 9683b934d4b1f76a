import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * J16: a chat room is created from Chat rooms, listed, its member list asked for from its details
 * (".list", shown as the member form), and left.
 */
public class RoomTest {
    @Test
    public void createListMembersAndLeave() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.register("0821110003", "secretpw");
        Emulator.key(-6);
        Emulator.choose("Chat rooms");
        Emulator.waitForScreen(10, 74);
        Emulator.fill(602, "Fun");
        Emulator.key(-6);
        Emulator.waitForRequest(10, "cm=44 Fun|0");
        Emulator.waitFor(10, () -> Contact.findByName("Fun") != null);
        Contact room = Contact.findByName("Fun");
        assertEquals(true, room.isRoom());
        // Open it (right soft key on its row), then Details from the chat's options.
        Emulator.focusRow("Fun");
        Emulator.waitFor(10, () -> MainCanvas.cancelCommand.action == 9);
        Emulator.key(-7);
        Emulator.key(-6);
        Emulator.choose("Details");
        Emulator.waitForScreen(10, 187);
        Emulator.choose("Members");
        Emulator.waitForRequest(10, "cm=10 " + room.address + "|.list|");
        Emulator.waitForScreen(10, 223);
        Emulator.key(-7);
        Emulator.waitForScreen(10, 187);
        Emulator.choose("Leave chat room");
        Emulator.key(-6);
        Emulator.waitForRequest(10, "cm=5 Fun|" + room.address);
        Emulator.waitForScreen(10, 20);
        assertNull(Contact.find(room.address));
    }
}

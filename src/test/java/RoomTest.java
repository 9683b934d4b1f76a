import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Two users (Peers) invite this one at once and both invitations are accepted in turn; a chat room
 * is created with both from Chat rooms, each joins it on the notice's OK, a message reaches both, its
 * member list (".list", shown as the member form) shows both, a kicked member leaves it, and it is left.
 */
public class RoomTest {
    static final String ALICE = "0821110003", BOB = "0821110004", CAROL = "0821110005";

    @Test
    public void createListMembersAndLeave() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.register(ALICE, "secretpw", "Alice");
        Process bob = Peer.start(Emulator.jad, null, RoomTest.class, "bob");
        Process carol = Peer.start(Emulator.jad, null, RoomTest.class, "carol");
        // Both invitations are in before the first is answered; the second is prompted after it.
        assertTrue(Emulator.waitFor(300, () -> log(BOB + " cm=6 ") && log(CAROL + " cm=6 ")));
        Emulator.waitForPrompt(2);
        Emulator.acceptInvitation();
        Emulator.acceptInvitation();
        // Each member writes once its phone prompts invitations again (not in the first seconds after a login).
        assertTrue(Emulator.waitFor(120, () -> log(BOB + " cm=10 " + ALICE + "|ready") && log(CAROL + " cm=10 " + ALICE + "|ready")));
        Emulator.key(-6);
        Emulator.choose("Chat rooms");
        Emulator.waitForScreen(10, 74);
        Emulator.fill(602, "Fun");
        Emulator.choose("Bob");
        Emulator.choose("Carol");
        Emulator.key(-6);
        Emulator.waitForRequest(10, "cm=44 Fun|2|");
        Emulator.waitFor(10, () -> Contact.findByName("Fun") != null);
        final Contact room = Contact.findByName("Fun");
        assertEquals(true, room.isRoom());
        assertTrue(Emulator.waitFor(300, () -> log(BOB + " cm=52 " + room.address) && log(CAROL + " cm=52 " + room.address)));
        // Open it (right soft key on its row) and send a message to both.
        Emulator.focusRow("Fun");
        Emulator.waitFor(10, () -> MainCanvas.cancelCommand.action == Command.CHAT.action);
        Emulator.key(-7);
        Emulator.type("Hello room");
        Emulator.key(-6);   // Options: Edit, Send, ...
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitForRequest(10, "cm=10 " + room.address + "|Hello room|");
        // Details of the room: the member list shows both; Carol is kicked.
        members(room, "Bob", "Carol");
        Emulator.choose("Carol");
        Emulator.key(-6);   // KICK
        Emulator.waitForRequest(10, "cm=10 " + room.address + "|.kick Carol|");
        assertEquals(0, bob.waitFor());
        assertEquals(0, carol.waitFor());
        members(room, "Bob");
        Emulator.key(-7);
        Emulator.waitForScreen(10, 187);
        Emulator.choose("Leave chat room");
        Emulator.key(-6);
        Emulator.waitForRequest(10, "cm=5 Fun|" + room.address);
        Emulator.waitForScreen(10, 20);
        assertNull(Contact.find(room.address));
    }

    static boolean log(String text) throws Exception {
        return Emulator.serverLog().indexOf(text) >= 0;
    }

    /** Details, Members from the room's chat opened on the list: the member form (223) lists exactly these users. */
    static void members(Contact room, String... names) throws Exception {
        for (int i = 0; i < 8 && Emulator.topId() != 20; i++) {
            Emulator.key(-7);
            if (Emulator.topId() == 27) {   // the chat's Options: Details, Clear history, Close chat
                Emulator.choose("Close chat");
            }
        }
        Emulator.waitFor(10, () -> MainCanvas.mainForm.findEntry(room, 0) != null);   // the list may be rebuilding
        Emulator.focusRow("Fun");
        Emulator.waitFor(10, () -> MainCanvas.cancelCommand.action == Command.CHAT.action);
        Emulator.key(-7);
        Emulator.key(-6);
        Emulator.choose("Details");
        Emulator.waitForScreen(10, 187);
        Emulator.choose("Members");
        Emulator.waitForRequest(10, "cm=10 " + room.address + "|.list|");
        Emulator.waitForScreen(10, 223);
        java.util.Set shown = new java.util.HashSet();
        for (int i = Emulator.form().indexOf(644) + 1; i < Emulator.form().items.size(); i++) {
            shown.add(Emulator.form().getItem(i).getText());
        }
        assertEquals(new java.util.HashSet(java.util.Arrays.asList(names)), shown);
    }

    public static void bob() throws Exception {
        member(BOB, "Bob");
    }

    public static void carol() throws Exception {
        member(CAROL, "Carol");
    }

    /** A member: invites Alice, joins her room on the notice's OK and gets her message in it. */
    static void member(String login, String name) throws Exception {
        Emulator.register(login, "secretpw", name);
        Emulator.addContact(ALICE, "Alice");
        // Invitations that come in the first seconds after the login are listed, not prompted.
        final java.lang.reflect.Method idle = MainCanvas.class.getDeclaredMethod("isIdle");
        idle.setAccessible(true);
        Emulator.waitFor(60, () -> !((Boolean) idle.invoke(MainCanvas.instance)).booleanValue());
        MessageTest.chatWith(ALICE, "", "ready");
        Emulator.waitForScreen(300, 1);   // the room's notice
        Emulator.key(-6);   // OK
        if (!Emulator.waitFor(120, () -> Contact.findByName("Fun") != null && Contact.findByName("Fun").presence == 1
                && MessageTest.text(Contact.findByName("Fun").getChat()).indexOf("Hello room") >= 0)) {
            throw new AssertionError(login + " got no message in the room");
        }
    }
}

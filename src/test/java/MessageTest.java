import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With two copies of the program: bob (in a Peer) invites alice, alice accepts; each sees the
 * other online in the contact list, and a message goes each way, shown in each chat.
 */
public class MessageTest {
    static final String ALICE = "0824445555", BOB = "0826668888";

    @Test
    public void twoUsersChat() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.register(ALICE, "alicepass");
        Process bob = Peer.start(Emulator.jad, null, MessageTest.class, "bob");
        // The invitation prompt: Options, Accept, then OK on the contact form.
        Emulator.waitForScreen(90, 1);
        Emulator.key(-6);
        Emulator.key(-5);
        Emulator.waitForScreen(10, 53);
        Emulator.key(-6);
        // A message for a chat that is not on screen raises the unread mark.
        assertTrue(Emulator.waitFor(90, () -> "Hello alice".equals(Contact.find(BOB).lastMessage)));
        assertTrue(Contact.find(BOB).hasUnreadMessages());
        chatWith(BOB, "Hello alice", "Hi bob");
        // One for the chat on screen raises none.
        int unread = MXit.unreadCount;
        final ChatScreen chat = Contact.find(BOB).getChat();
        assertTrue(Emulator.waitFor(60, () -> text(chat).indexOf("On screen") >= 0));
        assertEquals(unread, MXit.unreadCount);
        // Reply on the chat opens its input line again.
        Emulator.key(-6);
        Emulator.press(-5);
        assertTrue("input", Emulator.waitFor(5, new Emulator.Condition() {
            public boolean met() {
                return MainCanvas.screenStack.lastElement() == MainCanvas.currentScreen;
            }
        }));
        Emulator.key(-7);   // Back to the chat
        assertTrue(Emulator.waitFor(5, () -> MainCanvas.screenStack.lastElement() != MainCanvas.currentScreen));
        // Options (right soft key): Clear history, after its question, empties the chat.
        Emulator.key(-7);
        Emulator.choose(99);
        Emulator.waitFor(10, () -> Emulator.topId() != 27);
        Emulator.key(-6);
        assertTrue(Emulator.waitFor(10, () -> text(chat).length() == 0));
        // Options, Close chat: the contact list shows and the chat has left the carousel.
        Emulator.key(-7);
        Emulator.choose(Command.CLOSE.action);
        Emulator.waitForScreen(10, 20);
        assertEquals(-1, MainCanvas.historyPanel.pages.indexOf(chat));
        assertEquals(0, bob.waitFor());
    }

    /** The peer: registers, adds alice through the add-contact form, then chats. */
    public static void bob() throws Exception {
        Emulator.register(BOB, "bobpass");
        Emulator.key(-6);   // Options: Add contact
        Emulator.key(-5);
        Emulator.waitForScreen(10, 15);
        Emulator.fill(-1, ALICE);
        Emulator.fill(442, "Alice");
        Emulator.key(-6);
        chatWith(ALICE, "Hi bob", "Hello alice");
        Emulator.key(-6);   // Reply, and one more message while Alice's chat is open
        Emulator.press(-5);
        Emulator.type("On screen");
        Emulator.key(-6);
        Emulator.press(-2);
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(5, () -> text(Contact.find(ALICE).getChat()).indexOf("On screen") >= 0));
    }

    /**
     * Waits until the contact is listed online, opens its chat and sends one message; the other side's
     * message (sent before or after) shows in the chat.
     */
    static void chatWith(final String address, String received, final String sent) throws Exception {
        Emulator.waitForScreen(20, 20);
        assertTrue("online in the list", Emulator.waitFor(60, new Emulator.Condition() {
            public boolean met() {
                return row(address).iconId == 1;
            }
        }));
        focusContact(address);
        Emulator.key(-7);   // CHAT
        Emulator.waitFor(10, new Emulator.Condition() {
            public boolean met() {
                return MainCanvas.screenStack.lastElement() == MainCanvas.currentScreen;
            }
        });
        Emulator.type(sent);
        Emulator.key(-6);   // Options: Edit, Send, ...
        Emulator.press(-2);
        Emulator.press(-5);
        final ChatScreen chat = Contact.find(address).getChat();
        assertTrue(Emulator.waitFor(5, new Emulator.Condition() {
            public boolean met() {
                return text(chat).indexOf(sent) >= 0;
            }
        }));
        assertTrue("received", Emulator.waitFor(60, new Emulator.Condition() {
            public boolean met() {
                return text(chat).indexOf(received) >= 0;
            }
        }));
    }

    /** Focuses the row of the address on the event thread, where the paint rebuilds the list with new rows. */
    static void focusContact(String address) throws Exception {
        Emulator.onEventThread(() -> MainCanvas.mainForm.focusItem(row(address)));
    }

    /** The contact list's row of the address. */
    static ListEntry row(String address) {
        for (int i = 0; i < MainCanvas.mainForm.items.size(); i++) {
            ListEntry e = (ListEntry) MainCanvas.mainForm.items.elementAt(i);
            if (e.value instanceof Contact && address.equals(((Contact) e.value).address)) {
                return e;
            }
        }
        return null;
    }

    /** The text of a chat's rows. */
    static String text(ChatScreen chat) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < chat.lines.size(); i++) {
            char[][] line = (char[][]) chat.lines.elementAt(i);
            for (int j = 0; j < line.length; j++) {
                sb.append(line[j]);
            }
        }
        return sb.toString();
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * In a chat's compose screen, Options > Format wraps the word at the caret in its markup (Bold, Italic,
 * a Colour from its list) and Emoticons inserts a picked code; the server gets the text so, and both chats
 * show the words bold, italic, coloured and the emoticon's icon, no markers.
 */
public class FormatTest {
    static final String ALICE = "0824445555", BOB = "0826668888";

    @Test
    public void markupShowsInBothChats() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.register(ALICE, "alicepass");
        Process bob = Peer.start(Emulator.jad, null, FormatTest.class, "bob");
        Emulator.acceptInvitation();
        Emulator.waitForScreen(20, 20);
        assertTrue("online", Emulator.waitFor(60, () -> MessageTest.row(BOB).iconId == 1));
        MessageTest.focusContact(BOB);
        Emulator.key(-7);   // CHAT
        Emulator.waitFor(10, () -> MainCanvas.screenStack.lastElement() == MainCanvas.currentScreen);
        Emulator.type("big");
        format("Bold");
        Emulator.type(" it");
        format("Italic");
        Emulator.type(" red");
        format("Colour");
        Emulator.waitForScreen(10, 107);
        Emulator.choose("#D05000");
        Emulator.type(" ");
        Emulator.key(-6);
        Emulator.choose("Emoticons");
        Emulator.waitForScreen(10, 70);
        assertEquals(10, Emulator.form().getItemCount());
        Emulator.choose(":)");
        Emulator.key(-6);
        Emulator.choose("Send");
        Emulator.waitForRequest(10, "cm=10 " + BOB + "|*big* /it/ #D05000red#?????? :)|");
        shown(BOB);
        assertEquals(0, bob.waitFor());
        // With a colour set, #3 (the phone's own text box), Reply and Send with the box empty: the
        // chat shows again.
        MXit.defaultColor = 0xD05000;
        Emulator.type("#3");
        Emulator.key(-6);   // Reply
        Emulator.press(-5);
        Screen2 box = MainCanvas.currentScreen;
        assertTrue(Emulator.waitFor(5, () -> MainCanvas.screenStack.lastElement() == box && box.getText() == null));
        assertTrue(box.displayable instanceof TextBox && box.commands.contains(Command.SEND));
        box.commandAction(Command.SEND, box.displayable);
        assertTrue("chat", Emulator.waitFor(5, () -> MainCanvas.getCurrentForm() == Contact.find(BOB).getChat()));
    }

    /** The peer: the keypad shortcuts show no markup; then it invites alice and sees her message. */
    public static void bob() throws Exception {
        Emulator.register(BOB, "bobpass");
        Emulator.key(-6);
        Emulator.choose("Help");
        Emulator.choose("Keypad shortcuts");
        Emulator.waitForScreen(10, 1);
        ChatScreen list = (ChatScreen) MainCanvas.peekScreen();
        String drawn = (String) ChatScreen.markup(new String(((char[][]) list.lines.lastElement())[1]))[0];
        assertTrue(drawn, drawn.indexOf("#1 - ") > 0 && drawn.indexOf('?') < 0);
        Emulator.key(-6);
        Emulator.waitForScreen(10, 20);
        Emulator.addContact(ALICE, "Alice");
        shown(ALICE);
    }

    private static void format(String item) throws Exception {
        Emulator.key(-6);
        Emulator.choose("Format");
        Emulator.waitForScreen(5, 68);
        Emulator.choose(item);
    }

    /** Waits for the message in the chat with address, drawn bold, italic, coloured and with the :) icon. */
    static void shown(String address) throws Exception {
        assertTrue("shown", Emulator.waitFor(120, () -> drawn(address) != null));
        int[] marks = (int[]) drawn(address)[1];
        assertEquals(Font.STYLE_BOLD, marks[0] & 7);
        assertEquals(Font.STYLE_ITALIC, marks[4] & 7);
        assertEquals(0xD05000 << 8 | 64, marks[7] & ~63);
        assertEquals(CachePage.getIndex(":)") << 8 | 128, marks[11]);
    }

    /** The text and marks the chat with address draws for a row reading "big it red :)", or null. */
    static Object[] drawn(String address) {
        Contact c = Contact.find(address);
        for (int i = 0; c != null && c.hasChat() && i < c.getChat().lines.size(); i++) {
            Object[] m = ChatScreen.markup(new String(((char[][]) c.getChat().lines.elementAt(i))[1]));
            if ("big it red :".equals(m[0])) {
                return m;
            }
        }
        return null;
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The presence form (Me, Status): away after a minute without keys and back on the next key,
 * presence, status message and mood, each sent to the server; a contact (Bob, a Peer) sees each status
 * message and mood in his list and in the chat with this user.
 */
public class PresenceTest {
    static final String ALICE = "0821110001", BOB = "0821110002";

    @Test
    public void awayPresenceStatusAndMood() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.register(ALICE, "secretpw");
        Process bob = Peer.start(Emulator.jad, null, PresenceTest.class, "bob");
        Emulator.acceptInvitation();
        Emulator.waitForRequest(180, BOB + " cm=10 " + ALICE + "|ready");   // Bob's chat with Alice is open
        Emulator.press(-6);
        Emulator.choose("Me");
        Emulator.choose("Status");
        Emulator.waitForScreen(10, 43);
        Emulator.focus(370);
        Emulator.press(-5);
        Emulator.choose("After 1 minute");
        assertEquals(60, MXit.idleTimeout);
        // A minute passes without a key: the last activity is set back instead of waiting.
        java.lang.reflect.Field last = MainCanvas.class.getDeclaredField("lastActivity");
        last.setAccessible(true);
        last.setLong(MainCanvas.instance, System.currentTimeMillis() - 61000);
        Emulator.waitForRequest(10, "cm=60 2");
        Emulator.press(-1);
        Emulator.waitForRequest(10, "cm=60 1");
        Emulator.focus(364);
        Emulator.press(-5);
        Emulator.choose("Busy");
        Emulator.waitForRequest(10, "cm=60 4");
        status("Set status message", "At lunch");
        assertEquals("At lunch", Emulator.form().getValueUnder(80));
        seenByBob("one");
        status("At lunch", "In a meeting");
        seenByBob("two");
        // A mood change sends the status text again with the profile (61) and the mood's id.
        mood(MXit.getString(905), "cm=61 In a meeting|0|4");
        seenByBob("three");
        mood(MXit.getString(908), "cm=61 In a meeting|0|7");
        assertEquals(0, bob.waitFor());
    }

    /** The status button (labelled with the last status message) opens the form that sets a new one. */
    static void status(String button, String text) throws Exception {
        Emulator.choose(button);
        Emulator.focus(80);
        for (int i = Emulator.form().getSelectedItem().getText().length(); i > 0; i--) {
            Emulator.press(-8);
        }
        Emulator.fill(80, text);
        Emulator.press(-6);
        Emulator.waitForScreen(10, 43);
        Emulator.waitForRequest(10, "cm=31 " + text);
    }

    /** Waits for Bob's word that he saw the last change: each change is made only once he saw the one before. */
    static void seenByBob(String word) throws Exception {
        Emulator.waitForRequest(180, BOB + " cm=10 " + ALICE + "|" + word);
    }

    static void mood(String name, String request) throws Exception {
        Emulator.focus(900);
        Emulator.press(-5);
        Emulator.choose(name);
        Emulator.waitForRequest(10, request);
    }

    /** Bob: adds Alice, opens her chat, and sees her status messages and moods as she sets them. */
    public static void bob() throws Exception {
        Emulator.register(BOB, "secretpw");
        Emulator.addContact(ALICE, "Alice");
        MessageTest.chatWith(ALICE, "", "ready");
        final Contact alice = Contact.find(ALICE);
        final ChatScreen chat = alice.getChat();
        see(() -> "At lunch".equals(alice.statusMessage), chat, "At lunch");
        say("one");
        see(() -> "In a meeting".equals(alice.statusMessage), chat, "In a meeting");
        say("two");
        see(() -> alice.mood == 4, chat, MXit.getString(905).toLowerCase());
        say("three");
        see(() -> alice.mood == 7, chat, MXit.getString(908).toLowerCase());
    }

    /** Tells Alice in a message that the last change was seen (sent in the background, as PersistTest sends one). */
    static void say(String word) {
        ConnectionWorker.sendMessage(Contact.find(ALICE), word, 1, "", 0);
    }

    /** Waits until Alice's contact shows the change and her chat has a line with the text. */
    static void see(Emulator.Condition listed, ChatScreen chat, String text) throws Exception {
        if (!Emulator.waitFor(120, listed) || !Emulator.waitFor(10, () -> MessageTest.text(chat).indexOf(text) >= 0)) {
            throw new AssertionError("Bob did not see " + text + "; chat: " + MessageTest.text(chat));
        }
    }
}

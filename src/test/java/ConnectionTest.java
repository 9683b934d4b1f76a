import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

/**
 * When the server cuts the connection the program connects again, logs in again and the contact
 * list is usable, also when the server was stopped a while and started again. Log out sends the
 * logout and returns to the login form; messages sent meanwhile are in the chat after one login; a
 * logout right after a login stays; Exit there (offline) ends the MIDlet without a request.
 */
public class ConnectionTest {
    static int logins() throws Exception {
        return Emulator.serverLog().split("0823456890 cm=1 ", -1).length - 1;
    }

    /** Options (left soft key) on the contact list, then the entry with the given action. */
    static void option(int action) throws Exception {
        assertTrue(Emulator.waitFor(20, () -> !MainCanvas.instance.loading && Emulator.topId() == 20));
        Emulator.key(-6);
        Emulator.choose(action);
    }

    /** Stops the stand-in server, and once the reconnect has failed starts it again on its ports. */
    static void restartServer(String login, String password) throws Exception {
        String log = Emulator.serverLog();
        String socket = log.replaceAll("(?s).*socket (\\d+).*", "$1"), http = log.replaceAll("(?s).*http (\\d+).*", "$1");
        Emulator.server.destroy();
        Emulator.server.waitFor();
        java.lang.reflect.Field thread = ConnectionWorker.class.getDeclaredField("mainThread");
        thread.setAccessible(true);
        assertTrue(Emulator.waitFor(90, () -> MainCanvas.network.state == 1 && !MXit.loggedIn
                && (thread.get(MainCanvas.network) == null || !((Thread) thread.get(MainCanvas.network)).isAlive())));
        String java = System.getProperty("java.home") + "/bin/java";
        Emulator.server = new ProcessBuilder(java, "stubs/StubServer.java", socket, http).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(Emulator.serverLog)).start();
        assertTrue(Emulator.waitFor(30, () -> {
            try {
                new java.net.Socket("127.0.0.1", Integer.parseInt(socket)).close();
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }));
        // The account is made again (a registration request over HTTP).
        new URL("http://127.0.0.1:" + http + "/http?cm=11&ms=" + login + "%01" + password).openStream().close();
    }

    /** Bob (a Peer): opens a chat with Alice, writes "ready", and once she is offline two messages. */
    public static void bobWritesWhileAliceIsAway() throws Exception {
        Emulator.register("0825364980", "bobpass");
        Emulator.addContact("0823456890", "Alice");
        assertTrue(Emulator.waitFor(120, () -> MessageTest.row("0823456890").iconId == 1));
        MessageTest.focusContact("0823456890");
        Emulator.key(-7);   // CHAT
        for (String text : new String[] { "ready", "first note", "second note" }) {
            if (!text.equals("ready")) {
                assertTrue(Emulator.waitFor(120, () -> Contact.find("0823456890").isOffline()));
                Emulator.key(-6);   // Reply opens the input line again
                Emulator.press(-5);
            }
            assertTrue(Emulator.waitFor(10, () -> MainCanvas.screenStack.lastElement() == MainCanvas.currentScreen));
            Emulator.type(text);
            Emulator.key(-6);   // Options: Edit, Send
            Emulator.press(-2);
            Emulator.press(-5);
        }
    }

    @Test
    public void reconnectLogOutAndExit() throws Exception {
        Emulator.startMidlet(Emulator.startServer(), null);
        Emulator.register("0823456890", "secretpw");
        int before = logins();
        String http = Emulator.serverLog().replaceAll("(?s).*http (\\d+).*", "$1");
        new URL("http://127.0.0.1:" + http + "/ctl?drop=0823456890").openStream().close();
        assertTrue(Emulator.waitFor(30, () -> logins() == before + 1 && MXit.loggedIn));
        // The server stopped a while and started again (the account made again): logged in by itself.
        restartServer("0823456890", "secretpw");
        assertTrue(Emulator.waitFor(120, () -> Emulator.loggedIn()));
        Process bob = Peer.start(Emulator.jad, null, ConnectionTest.class, "bobWritesWhileAliceIsAway");
        Emulator.acceptInvitation();
        assertTrue(Emulator.waitFor(120, () -> "ready".equals(Contact.find("0825364980").lastMessage)));
        // Log out (Options, Log out): the progress of the reconnect has ended, so the keys work.
        option(220);
        Emulator.waitForScreen(20, 5);
        assertFalse(MXit.loggedIn);
        assertTrue(Emulator.serverLog().endsWith("- cm=2 0\n"));
        // Bob's two messages, sent while logged out, are in the chat after one login.
        Emulator.waitForRequest(120, "second note");
        assertEquals(0, bob.waitFor());
        int logins = logins();
        Emulator.login("0823456890", "secretpw", false);
        // Logged out at once (requests of the login still queued): no login follows.
        Emulator.logout(5);
        assertTrue(Emulator.waitFor(30, () -> MessageTest.text(Contact.find("0825364980").getChat()).matches(".*first note.*second note.*")));
        assertFalse(Emulator.waitFor(25, () -> MXit.loggedIn || logins() > logins + 1));
        assertEquals(logins + 1, logins());
        // Exit (right soft key) from the login form, offline.
        int requests = Emulator.serverLog().length();
        Emulator.key(-7);
        assertTrue(Emulator.waitFor(10, () -> org.microemu.MIDletBridge.getMIDletContext(MXit.getInstance()) == null));
        assertEquals(requests, Emulator.serverLog().length());
    }
}

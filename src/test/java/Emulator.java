import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * Test helper: starts the stand-in server from stubs/ as a process, then the MIDlet in this JVM's
 * MicroEmulator without a window, and drives the canvas with keys. The MIDlet keeps static state,
 * so each test class runs in a JVM of its own (see pom.xml).
 */
public final class Emulator {
    public static Process server;
    public static String jad;
    /** What the stand-in server prints: one line per request ("login cm=N field|field..."). */
    public static File serverLog;

    private static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** Starts the stand-in server on free ports and writes a JAD that points at it. */
    public static String startServer() throws Exception {
        int socketPort = freePort();
        int httpPort = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/StubServer.java", "" + socketPort, "" + httpPort)
                .redirectErrorStream(true).redirectOutput(serverLog = new File("target/stub-" + socketPort + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
            }
        });
        File f = File.createTempFile("client", ".jad");
        FileWriter w = new FileWriter(f);
        w.write("MIDlet-1: Messenger,/icon.png,MXit\nMIDlet-Name: Messenger\nMIDlet-Vendor: Messenger developers\n"
                + "MIDlet-Version: 5.2.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "hl: socket://127.0.0.1:" + socketPort + "\nhh: http://127.0.0.1:" + httpPort + "/http\n"
                + "hl2: http://127.0.0.1:" + httpPort + "/http\nr: http://127.0.0.1:" + httpPort + "/reg\n");
        w.close();
        jad = f.getPath();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try {
                new java.net.Socket("127.0.0.1", socketPort).close();
                return jad;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("the stand-in server did not start");
    }

    /** Starts the MIDlet headless with the given JAD, record stores under the given folder (or in memory). */
    public static void startMidlet(String jadPath, String rmsHome) throws Exception {
        if (rmsHome != null) {
            System.setProperty("user.home", rmsHome);
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--rms", rmsHome == null ? "memory" : "file",
                "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", jadPath, "MXit" });
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Waits up to the given seconds for the condition. */
    public static boolean waitFor(int seconds, Condition c) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.met()) {
                    return true;
                }
            } catch (RuntimeException e) {
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The screen id of the top screen that is not a row's text editor, or -1. */
    public static int topId() {
        for (int i = MainCanvas.screenStack.size() - 1; i >= 0; i--) {
            Screen2 s = (Screen2) MainCanvas.screenStack.elementAt(i);
            if (!(s instanceof ContactScreen)) {
                return s.screenId;
            }
        }
        return -1;
    }

    public static void waitForScreen(int seconds, final int id) throws Exception {
        if (!waitFor(seconds, new Condition() {
            public boolean met() {
                return topId() == id;
            }
        })) {
            throw new AssertionError("screen " + id + " not shown; top is " + topId());
        }
    }

    /**
     * Runs a key handler on the display's event thread and waits for it, as the emulator's keypad
     * delivers keys: no paint then falls in the middle of a key.
     */
    static void onEventThread(Runnable handler) throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        MainCanvas.display.callSerially(() -> {
            try {
                handler.run();
            } finally {
                done.countDown();
            }
        });
        done.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Presses and releases one key on the canvas, as the emulator's keypad does. */
    public static void key(int code) throws Exception {
        idle();
        onEventThread(() -> MainCanvas.instance.keyPressed(code));
        Thread.sleep(60);
        onEventThread(() -> MainCanvas.instance.keyReleased(code));
        Thread.sleep(150);
    }

    /** Types text as a full keyboard would. */
    public static void type(String text) throws Exception {
        for (int i = 0; i < text.length(); i++) {
            key(text.charAt(i));
        }
    }

    /** Waits for the first splash: the version record "p" is written just before it is shown. */
    public static void waitForSplash() throws Exception {
        if (!waitFor(30, new Condition() {
            public boolean met() {
                return MXit.loadRecord("p") != null;
            }
        })) {
            throw new AssertionError("no splash");
        }
    }

    /** The form under a row editor, or the top screen. */
    public static MenuScreen form() {
        for (int i = MainCanvas.screenStack.size() - 1; i >= 0; i--) {
            Object s = MainCanvas.screenStack.elementAt(i);
            if (s instanceof MenuScreen && !(s instanceof ContactScreen)) {
                return (MenuScreen) s;
            }
        }
        return null;
    }

    /** Moves the focus down the form until the row with the given label id (its editor for inputs) has it. */
    public static void focus(int id) throws Exception {
        for (int i = 0; i < 40; i++) {
            Object top = MainCanvas.screenStack.lastElement();
            ListEntry e = form().getSelectedItem();
            if (e != null && e.id == id && (e.getType() != 10 || top instanceof ContactScreen)) {
                return;
            }
            press(-2);
        }
        throw new AssertionError("no row " + id);
    }

    /** Types into the input row with the label id; digits go in as digits (the editor in 123 mode). */
    public static void fill(int id, String text) throws Exception {
        focus(id);
        Object editor = MainCanvas.screenStack.lastElement();
        java.lang.reflect.Field mode = ContactScreen.class.getDeclaredField("mode");
        mode.setAccessible(true);
        mode.setInt(editor, Character.isDigit(text.charAt(0)) ? 3 : 0);
        String want = ((ContactScreen) editor).getText() + text;
        for (int i = 0; i < text.length(); i++) {
            press(text.charAt(i));
        }
        if (!want.equals(((ContactScreen) editor).getText())) {
            throw new AssertionError("typed " + want + ", the field shows " + ((ContactScreen) editor).getText());
        }
    }

    /** A short press: a key held over a tick of the canvas repeats. */
    public static void press(int code) throws Exception {
        idle();
        onEventThread(() -> {
            MainCanvas.instance.keyPressed(code);
            MainCanvas.instance.keyReleased(code);
        });
        Thread.sleep(150);
    }

    public static boolean loggedIn() {
        return MXit.loggedIn && topId() == 20;
    }

    /**
     * Registers a new account through the welcome screen, the registration form (with the activation code
     * the form shows as its title) and the details form; returns when the contact list is shown.
     */
    public static void register(String login, String password) throws Exception {
        register(login, password, login);   // the name is the number, as the rows show it
    }

    /** Registers as above with the given full name on the details form. */
    public static void register(String login, String password, String name) throws Exception {
        if (topId() != 5) {   // not yet on the registration form
            waitForScreen(30, 40);
            key(-6);
        }
        waitForScreen(20, 5);
        fill(638, login);
        fill(242, password);
        fill(57, form().title);
        key(-6);
        waitFor(20, new Condition() {
            public boolean met() {
                return form().findItem(272) != null;
            }
        });
        details(name, "Male", 315532800000L);
    }

    /** Focuses the row with the given text on the top form (menus wrap around) and presses fire. */
    public static void choose(final String text) throws Exception {
        for (int i = 0; i < 40; i++) {
            ListEntry e = form().getSelectedItem();
            if (e != null && text.equals(e.getText())) {
                press(-5);
                return;
            }
            press(-2);
        }
        throw new AssertionError("no row " + text + " on screen " + topId());
    }

    /** Presses DOWN on the top list until a row whose text starts with the given text has the focus. */
    public static void focusRow(String text) throws Exception {
        for (int i = 0; i < 30; i++) {
            ListEntry e = ((MenuScreen) MainCanvas.screenStack.lastElement()).getSelectedItem();
            if (e != null && e.getText().startsWith(text)) {
                return;
            }
            press(-2);
        }
        throw new AssertionError("no row " + text);
    }

    private static int requestMark;

    /** Waits for a request line containing the text, logged after the one the last call found. */
    public static void waitForRequest(int seconds, final String text) throws Exception {
        if (!waitFor(seconds, new Condition() {
            public boolean met() throws Exception {
                String log = serverLog();
                int at = log.indexOf(text, requestMark);
                if (at >= 0) {
                    requestMark = at + text.length();
                }
                return at >= 0;
            }
        })) {
            throw new AssertionError("the server got no " + text);
        }
    }

    /** Options, Contacts and the item with that text id (Details, Remove, New group) for the focused row. */
    public static void contactMenu(int id) throws Exception {
        key(-6);
        choose(MXit.getString(206));
        choose(MXit.getString(id));
    }

    /** Options, Add contact: the number and name in the add form (15), then OK. */
    public static void addContact(String number, String name) throws Exception {
        key(-6);
        choose(MXit.getString(139));
        fill(-1, number);
        fill(442, name);
        key(-6);
    }

    /** Waits for the invitation prompt and accepts it: Options, Accept, then OK on the contact form (53). */
    public static void acceptInvitation() throws Exception {
        waitForPrompt(1);
        key(-6);
        choose(MXit.getString(1314));
        waitForScreen(10, 53);
        key(-6);
    }

    /** What the stand-in server has logged so far: one line per request (login, cm, fields). */
    public static String serverLog() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(serverLog.toPath()));
    }

    /** Logs out with the contact list's menu entry (action 220); returns when the given start screen shows. */
    public static void logout(int startScreen) throws Exception {
        key(-6);
        choose(220);
        waitForScreen(30, startScreen);
    }

    /**
     * Logs in with the login form on top (the account chooser or the form of a new account): types the login
     * name where the form asks for it and the password over the stored one, sets "remember password" (284),
     * presses Login (in the soft-key menu when the form has more commands) and returns when the contact list
     * is shown.
     */
    public static void login(String login, String password, boolean remember) throws Exception {
        if (form().findItem(637) == null && form().findItem(638).getType() == 10) {
            fill(638, login);
        }
        focus(243);
        for (int i = form().getSelectedItem().getText().length(); i > 0; i--) {
            press(-8);
        }
        fill(243, password);
        focus(284);
        if (form().getSelectedItem().isChecked() != remember) {
            press(-5);
        }
        key(-6);
        Thread.sleep(300);
        if (topId() == 27) {
            choose(4);   // Login, first of the menu
        }
        if (!waitFor(30, new Condition() {
            public boolean met() {
                return loggedIn();
            }
        })) {
            throw new AssertionError("not logged in; top is " + topId());
        }
    }

    /** In the soft-key menu (27) on top, fires the first entry with the given action. */
    public static void choose(int action) throws Exception {
        waitForScreen(10, 27);
        while (((Command) form().getSelectedItem().payload).action != action) {
            press(-2);
        }
        press(-5);
    }

    /** Waits (up to 10 s) for a progress display to end: the canvas drops keys under it, but on the splash. */
    static void idle() throws Exception {
        waitFor(10, () -> !MainCanvas.instance.loading || MainCanvas.drawState == 1);
    }

    /** On the details form of a registration: the name, gender and birth date, NEXT, Continue; returns when the contact list shows. */
    public static void details(String name, String gender, long date) throws Exception {
        fill(272, name);
        focus(249);
        for (int n = 0; !gender.equals(form().getFieldText(249)); n++) {
            if (n == 60) {
                throw new AssertionError("gender not set");
            }
            press(-4);   // gender
        }
        focus(247);
        press(-5);   // the date editor (a platform DateField)
        waitForScreen(10, 124);
        Screen2 editor = (Screen2) MainCanvas.screenStack.lastElement();
        ((javax.microedition.lcdui.DateField) ((javax.microedition.lcdui.Form) editor.displayable).get(0))
                .setDate(new java.util.Date(date));
        editor.commandAction(Command.OK, editor.displayable);   // OK of the native screen
        Thread.sleep(300);
        key(-6);   // NEXT: the details are sent after the confirmation's Continue
        waitForScreen(10, 6);   // "Your details were sent..." with Continue
        Thread.sleep(300);
        key(-6);
        waitFor(30, new Condition() {
            public boolean met() {
                return MXit.loggedIn && topId() == 151;
            }
        });
        key(-7);   // BACK from the form shown after the registration (151)
        if (!waitFor(10, new Condition() {
            public boolean met() {
                return loggedIn();
            }
        })) {
            StringBuffer ids = new StringBuffer();
            for (int i = 0; i < MainCanvas.screenStack.size(); i++) {
                Screen2 sc = (Screen2) MainCanvas.screenStack.elementAt(i);
                ids.append(sc.screenId).append(sc == MainCanvas.mainForm ? "*" : "").append(' ');
            }
            throw new AssertionError("not logged in (" + MXit.loggedIn + "); screens " + ids);
        }
    }

    /**
     * Waits until this many invitations are queued and the first of them is prompted: one that comes in
     * later clears the prompt's flag (MainCanvas, invitations near 3866), so the first is prompted again
     * over whatever is on top, its accept form too.
     */
    public static void waitForPrompt(final int invitations) throws Exception {
        final java.lang.reflect.Field queue = MainCanvas.class.getDeclaredField("eventQueue");
        queue.setAccessible(true);
        if (!waitFor(180, () -> ((java.util.Vector) queue.get(null)).size() >= invitations && MainCanvas.contactPromptShown && topId() == 1)) {
            throw new AssertionError(invitations + " invitations not prompted; top is " + topId());
        }
    }
}

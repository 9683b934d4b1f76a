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
                .redirectErrorStream(true).redirectOutput(new File("target/stub-" + socketPort + ".log")).start();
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
                "--appclassloader", "system", "--propertiesjad", jadPath, "MXit" });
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

    /** Presses and releases one key on the canvas, as the emulator's keypad does. */
    public static void key(int code) throws Exception {
        MainCanvas.instance.keyPressed(code);
        Thread.sleep(60);
        MainCanvas.instance.keyReleased(code);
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

    /** What the stand-in server has logged so far (one line per request: login, cm, fields). */
    public static String serverLog() throws Exception {
        String port = jad == null ? "" : new String(java.nio.file.Files.readAllBytes(new File(jad).toPath()))
                .replaceAll("(?s).*hl: socket://127.0.0.1:(\\d+).*", "$1");
        return new String(java.nio.file.Files.readAllBytes(new File("target/stub-" + port + ".log").toPath()));
    }
}

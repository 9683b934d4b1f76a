import java.io.File;

/**
 * Test helper: a second copy of the program in a JVM of its own (the MIDlet keeps static state).
 * It starts the MIDlet with the given JAD and record-store folder ("-" for memory), runs one
 * static method of a test class, and exits 0 when that method returns.
 */
public final class Peer {
    public static void main(String[] args) throws Exception {
        int status = 1;
        try {
            Emulator.startMidlet(args[0], "-".equals(args[1]) ? null : args[1]);
            Class.forName(args[2]).getMethod(args[3]).invoke(null);
            status = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(status);
    }

    /** Starts the peer; its output goes to target/peer-CLASS-METHOD.log. */
    public static Process start(String jad, String rmsHome, Class c, String method) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        return new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "Peer", jad, rmsHome == null ? "-" : rmsHome, c.getName(), method)
                .redirectErrorStream(true).redirectOutput(new File("target/peer-" + c.getName() + "-" + method + ".log")).start();
    }
}

/**
 * The periodic check of the extra connection sessions that carry transfers (timeouts, finished
 * sessions); the canvas calls poll() about once a second while the network is enabled.
 */
public final class TransferQueue {

    private TransferQueue() {
    }

    public static void poll() {
        ConnectionWorker.tickAll();
    }
}

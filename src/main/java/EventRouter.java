/**
 * Routes commands of action 29 to the screen on show, and flushes its queue (action 114).
 */
public final class EventRouter {

    private EventRouter() {
    }

    /** Hands the command to the screen it comes from (processEvent sets it to the visible one). */
    public static void route(Command command) {
        command.source.handleCommand(command);
    }

    /** Nothing is held back, so there is nothing to flush. */
    public static void flush() {
    }
}

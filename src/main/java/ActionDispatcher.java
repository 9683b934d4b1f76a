/**
 * Stand-in for the file and media chooser (a device feature): MIDP 2.0 gives no file access, so its
 * screen (id 48) opens empty with a Back command, and the jobs it would run do nothing.
 */
public final class ActionDispatcher {

    private ActionDispatcher() {
    }

    /** Opens the chooser over the screen that issued the command, titled with its label. */
    public static void open(Command command, boolean send) {
        MenuScreen screen = new MenuScreen(command.source, command.getLabel(), 0, 48);
        screen.addCommand(Command.BACK);
        MainCanvas.instance.pushScreen(screen);
    }

    /** Runs a chooser job of the given mode (1, 2, 5 or 6); the stand-in has none. */
    public static void dispatch(Command command, int mode) {
    }

    /** Runs a chooser command that carries no file; the stand-in has none. */
    public static void handle(Command command) {
    }

    /** Refreshes the chooser's commands after a selection change; the stand-in has only Back. */
    public static void update() {
    }
}

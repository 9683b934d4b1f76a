/**
 * Application control: quitting the program.
 */
public final class AppControl {

    private AppControl() {
    }

    /** Leaves the program the way the exit command does. */
    public static void quit() {
        MainCanvas.instance.dismiss();
    }
}

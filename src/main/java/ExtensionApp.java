/**
 * An extension that runs as an application: launched from a command, activated from its chat
 * button, finished from its menu.
 */
public class ExtensionApp extends Extension {

    /** Started and not finished. */
    protected boolean running;

    protected ExtensionApp(String name) {
        super(name);
    }

    public void launch() {
        running = true;
    }

    /** Brings it to the front; true = the form that offered it may close. */
    public boolean activate() {
        if (!running) {
            launch();
        }
        return true;
    }

    public void finish() {
        running = false;
    }
}

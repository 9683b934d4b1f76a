import javax.microedition.lcdui.ChoiceGroup;

/**
 * An opt-in service beside MXit.startOptIn: keeps whether its opt-in box was accepted and opens its
 * form (id 95), whose OK comes back through handle.
 */
public final class ChoiceHelper {

    /** State of the opt-in box last applied. */
    public static boolean accepted;

    private ChoiceHelper() {
    }

    /** Stores the state of the first box of the opt-in form's choice group. */
    public static void apply(ChoiceGroup group) {
        if (group != null) {
            accepted = group.isSelected(0);
        }
    }

    /** Opens the service's form over the given screen. */
    public static void open(Screen2 parent, boolean again) {
        MenuScreen form = new MenuScreen(parent, "", 0, 95);
        form.addCommand(Command.BACK);
        form.addCommand(Command.OK);
        MainCanvas.instance.pushScreen(form);
    }

    /** The OK of the service's form: back to the screen it was opened over. */
    public static void handle(Command command) {
        MainCanvas.instance.pushScreen(command.source.parent);
    }
}

/**
 * An action carried by a chat button that runs on the current contact.
 */
public interface ContactAction {

    /** Runs the action on c; true keeps the form open. */
    boolean execute(Contact c);
}

/**
 * Moves the data stored under a temporary login to the real profile once the server has given
 * the user id: everything is written again under that id.
 */
public final class DataMigration {

    private DataMigration() {
    }

    public static void run() {
        Contact.saveAll();
        MXit.saveSettings();
        MXit.saveState();
    }
}

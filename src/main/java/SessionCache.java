import java.util.Vector;

/**
 * The data kept for the logged-in account during a session: the contact list and the message
 * items. clear() drops it when another account logs in and reads that account's stored contacts.
 */
public final class SessionCache {

    private SessionCache() {
    }

    /** Drops the list and the message items, then reads the current profile's contact store. */
    public static void clear() {
        Contact.clearAll();
        Vector items = Callback.all();
        synchronized (items) {
            items.removeAllElements();
        }
        Contact.load();
    }
}

/*
 * A server alert on show; current is the one being shown, or null.
 */
public final class Alerts
{
    public static Alerts current;

    /** Closes this alert: it is no longer the one shown. */
    public void dismiss()
    {
        if (current == this) current = null;
    }
}

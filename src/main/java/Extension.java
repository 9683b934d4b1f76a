import java.util.Hashtable;

/**
 * An add-on feature known to the program by name; Extension.get finds it. None is
 * registered, so get gives null and the callers go on without one.
 */
public class Extension {

    private static final Hashtable registry = new Hashtable();

    /** Name the extension is known by. */
    public final String name;

    protected Extension(String name) {
        this.name = name;
        registry.put(name, this);
    }

    /** The extension of that name, or null. */
    public static Extension get(String name) {
        return name == null ? null : (Extension) registry.get(name);
    }
}

/**
 * A loaded resource of the program; kind 2 is the icon set, which reload() loads again (after the
 * alternative-icons setting changed).
 */
public final class Resource {

    private static final Resource[] ICONS = { new Resource() };

    private Resource() {
    }

    /** The resource of a kind and index (kind 2, index 0: the icon set). */
    public static Resource get(int kind, int index) {
        return ICONS[0];
    }

    public void reload() {
        MenuScreen.loadImages();
    }
}

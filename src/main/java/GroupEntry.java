/**
 * Row data of a group list (screen 42): its name and a detail shown after it in the title.
 */
public final class GroupEntry {
    public String name = "";
    public String detail = "";
}

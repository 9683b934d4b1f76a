import java.util.Vector;

/**
 * A file or picture being sent or received: its data, name, type and server id, the chat
 * partner, and the chat rows that show its progress.
 */
public final class ContactData {

    /** Items with a server id, for find/delete. */
    private static final Vector items = new Vector();

    /** Conversation partner (a group: all its members). */
    public Contact recipient;
    /** Contact whose chat shows the progress when the item goes to a system contact. */
    public Contact sender;
    /** Content, or null. */
    public byte[] data;
    public String fileName = "";
    public String mimeType = "";
    public String hash = "";
    public String description = "";
    /** Info text sent with the file info request. */
    public String text = "";
    /** Server file id; -1 = not uploaded yet. */
    public long id = -1L;
    /** Also send to the broadcast system contact. */
    public boolean broadcast;
    /** Chat rows that show this transfer (one per recipient chat). */
    public char[][] lines;
    /** Content text (set by decrypt), null = none. */
    private String content;

    public ContactData() {
        register();
    }

    public ContactData(byte[] content) {
        this.data = content;
        register();
    }

    private void register() {
        synchronized (items) {
            items.addElement(this);
        }
    }

    public int getSize() {
        return data == null ? 0 : data.length;
    }

    /** Text shown in the file row and sent as file info. */
    public String getContent() {
        return content != null ? content : description != null ? description : "";
    }

    public ContactData copy() {
        ContactData c = new ContactData(data);
        c.recipient = recipient;
        c.sender = sender;
        c.fileName = fileName;
        c.mimeType = mimeType;
        c.hash = hash;
        c.description = description;
        c.text = text;
        c.id = id;
        c.broadcast = broadcast;
        c.lines = lines;
        c.content = content;
        return c;
    }

    /**
     * The fetched content of a received file; a picture is also kept in a record store of its own
     * and listed in MXit.wallpapers (name, store, type) for the files and wallpapers form (56).
     */
    public void keep(byte[] content) {
        data = content;
        String store = "wp" + id;
        try {
            MXit.createImage(content);
        } catch (Exception e) {
            return;
        }
        if (!MXit.wallpapers.contains(store)) {
            MXit.saveFile(store, content);
            MXit.wallpapers.addElement(fileName);
            MXit.wallpapers.addElement(store);
            MXit.wallpapers.addElement(mimeType);
            MXit.saveSettings();
        }
    }

    /** Applies the entered key: the content is decrypted with it (throws when that fails). */
    public void decrypt(String key) throws Exception {
        String s = data != null ? new String(data, "UTF-8") : getContent();
        content = MXit.encrypt(false, key, s);
    }

    /** Shows the content over parent. */
    public void show(Screen2 parent) {
        MainCanvas.showMessageText(content != null ? content : describe(null), parent, false);
    }

    /** Name, type, size and description of the item. */
    public String describe(ChatScreen chat) {
        StringBuffer sb = new StringBuffer(fileName == null ? "" : fileName);
        if (mimeType != null && mimeType.length() > 0) {
            sb.append('\n').append(mimeType);
        }
        if (data != null) {
            sb.append('\n').append(data.length);
        }
        if (description != null && description.length() > 0) {
            sb.append('\n').append(description);
        }
        return sb.toString();
    }

    /** The item with that server id, or null. */
    public static ContactData find(long id) {
        synchronized (items) {
            for (int i = items.size() - 1; i >= 0; i--) {
                ContactData d = (ContactData) items.elementAt(i);
                if (d.id == id) {
                    return d;
                }
            }
        }
        return null;
    }

    /** Drops the stored data of the file with that id. */
    public static void delete(long id) {
        synchronized (items) {
            for (int i = items.size() - 1; i >= 0; i--) {
                ContactData d = (ContactData) items.elementAt(i);
                if (d.id == id) {
                    d.data = null;
                    items.removeElementAt(i);
                }
            }
        }
    }
}

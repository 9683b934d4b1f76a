import java.util.Vector;

/**
 * One chat message item: its text and mode flags, the
 * conversation partner, an attached file, and the first of its rows in the chat.
 */
public final class Callback {

    private static final String ENCRYPTED = "<mxitencrypted ver=\"5.2\"/>";

    /** Message items that are shown in a chat. */
    private static final Vector items = new Vector();

    /** Conversation partner: the sender of an incoming message, the recipient of an own one. */
    public Contact contact;
    /** Message text. */
    public String text;
    /** Mode bits: 0x10 shared key, 0x20 default key, 0x200 message. */
    public int flags;
    /** Id and type of a dialog or system line. */
    public int id;
    public int type;
    /** Attached file, or null. */
    public ContactData attachment;
    /** The first chat row of this message (a char[][]), set by the chat that shows it. */
    public Object firstRow;
    /** Number of chat rows of this message. */
    public int rowCount;
    /** Written here (true) or received. */
    private final boolean outgoing;

    /** A message to c (own message), or with c null one that came in (the caller sets contact). */
    public Callback(Contact c, String text) {
        this.contact = c;
        this.text = text;
        this.outgoing = c != null;
        register();
    }

    /** A dialog or system line. */
    public Callback(Contact c, int id, int type, String text) {
        this.contact = c;
        this.id = id;
        this.type = type;
        this.text = text;
        this.outgoing = false;
        register();
    }

    /** A message carrying a file. */
    public Callback(ContactData d) {
        this.attachment = d;
        this.contact = d.recipient;
        this.text = d.fileName == null ? "" : d.fileName;
        this.outgoing = false;
        register();
    }

    private void register() {
        synchronized (items) {
            items.addElement(this);
        }
    }

    /**
     * Applies the entered key to an encrypted message: the text is decrypted with the default
     * key (0x20) and the shared key (0x10), the reverse order of the encryption. The key is
     * kept on c until forgetKey().
     */
    public void decrypt(Contact c, String key) throws Exception {
        String body = text.startsWith(ENCRYPTED) ? text.substring(ENCRYPTED.length()) : text;
        if ((flags & 0x20) != 0) {
            body = MXit.encrypt(false, MXit.getDefaultKey(), body);
        }
        if ((flags & 0x10) != 0) {
            if (key == null || key.length() == 0) {
                throw new Exception();
            }
            body = MXit.encrypt(false, key, body);
        }
        text = body;
        flags &= ~0x30;
        c.sharedKey = key;
    }

    /**
     * The text a chat shows for m: its text, and with file the name of an attached file
     * (the other flags are not used by the chats).
     */
    public static Object render(Callback m, boolean file, boolean header, boolean time) {
        if (file && m.attachment != null && m.attachment.fileName != null && !m.attachment.fileName.equals(m.text)) {
            return m.text + "\n" + m.attachment.fileName;
        }
        return m.text;
    }

    /** The message items shown in chats (items no chat shows are dropped); also its lock. */
    public static Vector all() {
        synchronized (items) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (((Callback) items.elementAt(i)).firstRow == null) {
                    items.removeElementAt(i);
                }
            }
        }
        return items;
    }

    /** The item carrying d, or null. */
    public static Callback find(ContactData d) {
        synchronized (items) {
            for (int i = items.size() - 1; i >= 0; i--) {
                Callback m = (Callback) items.elementAt(i);
                if (m.attachment == d) {
                    return m;
                }
            }
        }
        return null;
    }

    /** The messages of c's chat, oldest first; limit 0 = all, n = the last n. */
    public static Vector collect(int limit, Contact c) {
        Vector result = new Vector();
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                Callback m = (Callback) items.elementAt(i);
                if (m.contact == c && m.text != null) {
                    result.addElement(m);
                }
            }
        }
        while (limit > 0 && result.size() > limit) {
            result.removeElementAt(0);
        }
        return result;
    }

    /** The chat export: one "name: text" line per message, sep between messages, UTF-8. */
    public static byte[] merge(Vector messages, int limit, String sep) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < messages.size(); i++) {
            Callback m = (Callback) messages.elementAt(i);
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(m.outgoing ? MXit.self.name : m.contact.name).append(": ").append(m.text).append('\n');
        }
        try {
            return sb.toString().getBytes("UTF-8");
        } catch (Exception e) {
            return sb.toString().getBytes();
        }
    }
}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/*
 * One protocol event: a request queued for the server (command, "ms=" fields, attached value), or a
 * reply or push parsed from a server frame, which is handed to MainCanvas on its own thread.
 */
public final class ChatEvent {

    /** Incoming type-9 events received while the app was closing. */
    public static Vector pending = new Vector();

    /** Unsent events restored from the last session. */
    public static Vector queue = new Vector();

    /** Parsed events waiting to be handed to the canvas thread. */
    private static final Vector incoming = new Vector();

    /** Command number of the frame, sent or received. */
    public int command;

    /** Request: "ms=" / "cr=" strings (two byte arrays for 27). Reply: all row values in order. */
    public Vector fields;

    /** Request: attached value. Reply: the value of the matched request, else null. */
    public Object payload;

    /** Receiver of the reply; null means MainCanvas. */
    public Listener handler;

    /** Record type of a binary (27) request. */
    public int recordType;

    /** Command number of the received frame. */
    public int responseCommand;

    /** Command of the matched request, 0 for a push. */
    public int requestCommand;

    /** Type of the first binary reply record. */
    public int subType;

    /** <code>true</code> if the result code is 0. */
    public boolean success;

    /** The request this event answers. */
    public ChatEvent request;

    private int resultCode;

    private String text = "";

    /** Text rows of the reply, each a String[]. */
    private Vector rows = new Vector();

    /** Received body, kept for storing. */
    private byte[] raw;

    /** Tag and data of the first binary reply record. */
    private long recordTag;

    private byte[] recordData;

    public ChatEvent(int command, Vector fields, Object payload) {
        this.command = command;
        this.fields = fields;
        this.payload = payload;
    }

    /**
     * Login and registration go before other requests.
     * @return <code>true</code> for commands 1 and 11
     */
    public final boolean isPriority() {
        return this.command == 1 || this.command == 11;
    }

    /**
     * Background requests (ping, poll) are not retried.
     * @return <code>true</code> for replies to 17 and 1000
     */
    public final boolean isQuiet() {
        return this.requestCommand == 17 || this.requestCommand == 1000;
    }

    public final byte[] getHeader() {
        return (byte[]) this.fields.elementAt(0);
    }

    public final byte[] getPayload() {
        return (byte[]) this.fields.elementAt(1);
    }

    /**
     * Marks this request as failed locally and hands it on as its own reply.
     * @param code result code
     */
    public final void setError(int code) {
        this.success = false;
        this.resultCode = code;
        this.text = MXit.getString(1123);
        this.requestCommand = this.command;
        this.request = this;
        post(this);
    }

    /**
     * Reads one reply body of the given length, matches it to the request and posts it.
     * @param in stream to read from
     * @param length body length in bytes
     * @param req pending request, or <code>null</code>
     * @return <code>true</code> if the body answers the request
     */
    public final boolean parse(InputStream in, int length, ChatEvent req) throws IOException {
        byte[] body = new byte[length];
        int n = 0;
        while (n < length) {
            int r = in.read(body, n, length - n);
            if (r < 0) {
                throw new IOException();
            }
            n += r;
        }

        ChatEvent reply = this;
        if (this.command != 0) {
            /* HTTP: this is the request */
            reply = new ChatEvent(0, null, null);
            req = this;
        }
        reply.decode(body);
        this.responseCommand = reply.command;
        ConnectionWorker.connected = true;

        boolean matched = req != null && req.command == reply.command;
        if (matched) {
            reply.requestCommand = req.command;
            reply.payload = req.payload;
            reply.handler = req.handler;
            reply.request = req;
            if (reply.command == 27 && reply.rows.isEmpty() && reply.recordData == null && reply.subType == 0) {
                reply.subType = req.recordType;
            }
        } else {
            reply.requestCommand = 0;
            reply.payload = null;
        }

        /* session state the next requests need */
        if (reply.success && (reply.command == 1 || reply.command == 11) && !reply.rows.isEmpty()) {
            MXit.setSessionToken(reply.cell(0, 1));
            int keepAlive = reply.getKeepAlive();
            if (keepAlive > 0) {
                ConnectionWorker.maxPollInterval = keepAlive;
            }
        }
        if (matched && reply.success && reply.subType == 10 && reply.payload instanceof ContactData) {
            ((ContactData) reply.payload).id = reply.recordTag;
        }
        if (matched && reply.success && reply.subType == 8 && ContactData.find(reply.recordTag) != null) {
            ContactData.find(reply.recordTag).keep(reply.recordData);
        }

        post(reply);
        return matched;
    }

    /**
     * Splits a body into command, result, text and rows (or binary records for 27).
     * @param body received bytes
     */
    private void decode(byte[] body) {
        this.raw = body;
        this.fields = new Vector();
        int p = indexOf(body, 0, 0);
        this.command = this.responseCommand = MXit.parseInt(utf(body, 0, p), 0);
        int q = indexOf(body, p + 1, 0);
        String result = utf(body, p + 1, q);
        int sep = result.indexOf('\u0001');
        this.resultCode = MXit.parseInt(sep < 0 ? result : result.substring(0, sep), 0);
        this.text = sep < 0 ? "" : result.substring(sep + 1);
        this.success = this.resultCode == 0;

        if (this.command == 27) {
            /* binary records: type:u8 len:i32 tag:i64 (status:i32 | size:i32 data) */
            if (q + 14 <= body.length) {
                try {
                    DataInputStream ds = new DataInputStream(
                            new ByteArrayInputStream(body, q + 1, body.length - q - 1));
                    this.subType = ds.readUnsignedByte();
                    int len = ds.readInt();
                    this.recordTag = ds.readLong();
                    int size = ds.readInt();
                    if (len > 12) {
                        this.recordData = new byte[size];
                        ds.readFully(this.recordData);
                    }
                } catch (IOException e) {
                }
            }
            return;
        }

        while (q < body.length) {
            int e = indexOf(body, q + 1, 0);
            String row = utf(body, q + 1, e);
            Vector cells = new Vector();
            int s = 0;
            for (int i = 0; i <= row.length(); i++) {
                if (i == row.length() || row.charAt(i) == '\u0001') {
                    cells.addElement(row.substring(s, i));
                    this.fields.addElement(row.substring(s, i));
                    s = i + 1;
                }
            }
            String[] values = new String[cells.size()];
            cells.copyInto(values);
            this.rows.addElement(values);
            q = e;
        }
    }

    private static int indexOf(byte[] b, int from, int value) {
        while (from < b.length && b[from] != value) {
            from++;
        }
        return from;
    }

    private static String utf(byte[] b, int from, int to) {
        if (from >= to) {
            return "";
        }
        try {
            return new String(b, from, to - from, "UTF-8");
        } catch (Exception e) {
            return new String(b, from, to - from);
        }
    }

    /** Value of a row cell, or "" when absent. */
    private String cell(int row, int col) {
        if (row < this.rows.size()) {
            String[] r = (String[]) this.rows.elementAt(row);
            if (col < r.length) {
                return r[col];
            }
        }
        return "";
    }

    private static void post(ChatEvent e) {
        synchronized (incoming) {
            incoming.addElement(e);
        }
    }

    /**
     * Hands every parsed event to its receiver; runs on the canvas thread (MXit.processEvents).
     */
    public static void dispatch() {
        while (true) {
            ChatEvent e;
            synchronized (incoming) {
                if (incoming.isEmpty()) {
                    return;
                }
                e = (ChatEvent) incoming.firstElement();
                incoming.removeElementAt(0);
            }
            if (e.handler != null) {
                e.handler.processEvent(e);
            } else {
                MainCanvas.instance.processEvent(e);
            }
        }
    }

    public final int getResultCode() {
        return this.resultCode;
    }

    public final String getText() {
        return this.text;
    }

    /**
     * Contact rows of a list (3) or change (7, 200) event.
     * @return Vector of Contact
     */
    public final Vector getContacts() {
        Vector v = new Vector();
        for (int i = 0; i < this.rows.size(); i++) {
            Contact c = new Contact(0, cell(i, 2), cell(i, 0), cell(i, 1),
                                    MXit.parseInt(cell(i, 4), 0), MXit.parseInt(cell(i, 3), 0), null);
            c.presence = MXit.parseInt(cell(i, 4), 0);
            c.mood = MXit.parseInt(cell(i, 5), 0);
            c.statusMessage = cell(i, 6);
            c.avatarId = cell(i, 7);
            c.flags = MXit.parseInt(cell(i, 8), 0);
            v.addElement(c);
        }
        return v;
    }

    /**
     * Message of a type-9 event: from, text, msgType, flags, time [, fileId, name, mime, size, description].
     * @return the message, or <code>null</code> if the sender is unknown
     */
    public final Callback getMessage() {
        Contact from = Contact.find(cell(0, 0));
        if (from == null) {
            return null;
        }
        if (cell(0, 5).length() > 0) {
            ContactData d = new ContactData();
            d.id = Long.parseLong(cell(0, 5));
            d.fileName = cell(0, 6);
            d.mimeType = cell(0, 7);
            d.description = cell(0, 9);
            d.recipient = from;
            Callback m = new Callback(d);
            m.contact = from;
            return m;
        }
        Callback m = new Callback(null, cell(0, 1));
        m.contact = from;
        m.flags = MXit.parseInt(cell(0, 3), 0);
        return m;
    }

    /**
     * Invitation rows of a type-51 event: address, name, group, type, message, inviter.
     * @return Vector of Contact in state -2
     */
    public final Vector getInvites() {
        Vector v = new Vector();
        for (int i = 0; i < this.rows.size(); i++) {
            Contact c = new Contact(0, cell(i, 2), cell(i, 0), cell(i, 1), -2,
                                    MXit.parseInt(cell(i, 3), 0), null);
            c.presence = -2;
            c.inviteText = cell(i, 4);
            c.inviter = cell(i, 5);
            v.addElement(c);
        }
        return v;
    }

    /** First value of the first row. */
    public final String getValue() {
        return cell(0, 0);
    }

    public final String getUserId() {
        return cell(0, 0);
    }

    /** Server time of the login reply, seconds since 1970 UTC. */
    public final long getServerTime() {
        return parseLong(cell(0, 2));
    }

    /** Profile stamp of the login reply, or of a 58 reply. */
    public final long getProfileStamp() {
        return parseLong(this.command == 58 ? cell(0, 0) : cell(0, 3));
    }

    public final int getLoginFlags() {
        return MXit.parseInt(cell(0, 4), 0);
    }

    public final String getConfig() {
        return cell(0, 5);
    }

    public final int getServerOptions() {
        return MXit.parseInt(cell(0, 6), 0);
    }

    public final int getServerVersion() {
        return MXit.parseInt(cell(0, 7), 0);
    }

    /** Keep-alive of the login reply in ms. */
    public final int getKeepAlive() {
        return MXit.parseInt(cell(0, 8), 0);
    }

    public final boolean getShareProfile() {
        return "1".equals(cell(0, 9));
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Applies the attributes of a 57 reply ([address], then [name, type, value] rows) to their contact.
     */
    public final void applyAttributes() {
        String address = cell(0, 0);
        boolean isOwn = MXit.self != null && address.equals(MXit.self.address);
        Contact c = isOwn ? MXit.self : Contact.find(address);
        for (int i = 1; i < this.rows.size(); i++) {
            String name = cell(i, 0);
            String value = cell(i, 2);
            if ("/client/settings".equals(name)) {
                MXit.applyConfig(value);
            } else if (c == null) {
                continue;
            } else if ("fullname".equals(name) && value.length() > 0) {
                c.name = value;
            } else if ("statusmsg".equals(name)) {
                c.statusMessage = value;
            } else if ("avatarid".equals(name)) {
                c.avatarId = value;
            } else if ("lastmodified".equals(name) && isOwn) {
                MXit.profileStamp = parseLong(value);
            }
        }
        if (isOwn) {
            MXit.saveState();
            applyProfile();
        }
    }

    /** The own profile fields of a 57 reply go into the profile form's values; the wait screen closes. */
    private void applyProfile() {
        MXit.Profile p = MXit.profile;
        for (int i = 1; i < this.rows.size(); i++) {
            String name = cell(i, 0);
            String value = cell(i, 2);
            if ("fullname".equals(name)) {
                p.fullName = value;
            } else if ("firstname".equals(name)) {
                p.firstName = value;
            } else if ("lastname".equals(name)) {
                p.lastName = value;
            } else if ("email".equals(name)) {
                p.email = value;
            } else if ("mobilenumber".equals(name)) {
                p.mobileNumber = value;
            } else if ("birthdate".equals(name)) {
                p.birthdate = value;
            } else if ("gender".equals(name)) {
                p.gender = MXit.parseInt(value, -1);
            } else if ("hidenumber".equals(name)) {
                p.hideNumber = "1".equals(value);
            }
        }
        p.title = p.fullName;
        if (MainCanvas.mainForm != null && p.fullName.length() > 0) {
            MainCanvas.mainForm.setTitle(p.fullName);
        }
        MXit.saveSettings();
        MainCanvas.instance.stop();
    }

    /**
     * Reads an event stored by <code>write</code>.
     * @param in stream to read from
     * @return the decoded event
     */
    public static ChatEvent read(DataInputStream in) throws IOException {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        ChatEvent e = new ChatEvent(0, null, null);
        e.decode(body);
        return e;
    }

    /**
     * Stores the received body of this event.
     * @param out stream to write to
     */
    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(this.raw.length);
        out.write(this.raw);
    }

    /**
     * Unsent events restored from the last session.
     * @return Vector of ChatEvent
     */
    public static Vector getPendingEvents() {
        return queue;
    }
}

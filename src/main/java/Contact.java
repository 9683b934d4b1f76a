import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One entry of the contact list (a person, a group, a room or a gateway), also the own user and a
 * stored account; the static part is the registry of all contacts and their record store.
 */
public class Contact {

    /** All roster contacts, group contacts included, in display order; also the lock of the list. */
    public static final Vector contacts = new Vector();

    /** Set when the list lost or gained entries outside the normal flow; read by isModified(). */
    public static boolean changed;

    /** Addresses the user blocked: their contacts are not added and their messages are dropped. */
    private static final Vector ignored = new Vector();

    /** Gateway settings: key "gateway,key" to Integer (key 10 = auto-connect, 11 = online). */
    private static final Hashtable gatewaySettings = new Hashtable();

    /** Next running id handed to a registered contact (0 stays "no contact"). */
    private static int nextId = 1;

    /**
     * Networks that can be added to the list, by account index: contact type, minimum address
     * length, text id of the name field on the add/edit form.
     */
    private static final int[][] NETWORKS = {
        {0, 3, 442}, {1, 3, 442}, {2, 3, 442}, {3, 3, 442}, {4, 3, 442}, {5, 3, 442}
    };

    /** Contact type of a room (MultiMx) invitation. */
    private static final int TYPE_ROOM = 14;

    /** Flag bits. */
    static final int FLAG_HELP = 0x1000;
    static final int FLAG_BROADCAST = 0x2000;
    static final int FLAG_VERIFIED = 0x4000;
    static final int FLAG_LOCKED = 0x8000;
    static final int FLAG_HIDDEN = 0x10000;
    static final int FLAG_FILES = 0x20000;
    static final int FLAG_GATEWAY = 0x40000;
    static final int FLAG_KEY_KEPT = 0x200000;
    static final int FLAG_SKIP_KEY = 0x400000;

    /** Running id of a registered contact; 0 for the "no contact" placeholder. */
    public int id;
    /** User id, number or address; null only for the placeholder, "" for a group. */
    public String address;
    /** Nickname shown in the list and as chat title. */
    public String name = "";
    /** Name of the group this contact belongs to ("" = none); a group contact's own name. */
    public String group = "";
    /** Alert category (0..2) used with MXit.getAlertLevel. */
    public int alertCategory;
    /** Contact type: 0 native, gateway types from accountFor, 14 room invitation. */
    public int type;
    /** -2 invitation pending, 0 offline, 1 online, 2 away, 4 busy; 7 = not to be added. */
    public int presence;
    /** Mood 0..10, 0 = none. */
    public int mood;
    /** Status line, or null. */
    public String statusMessage;
    /** Flag bits, see the FLAG_ constants. */
    public int flags;
    /** Avatar / profile data from the server (avatar id). */
    public Object avatarId;
    /** Avatar images; [0] may be null. */
    public Image[] avatars = new Image[1];

    /** Listed at all, and listed under its group. */
    public boolean visible = true;
    public boolean grouped = true;
    /** A group contact is open in the list. */
    public boolean expanded;
    /** Highlighted row. */
    public boolean flagged;
    /** Holds messages the user has not read. */
    public boolean notified;
    /** Log presence and mood changes into the chat. */
    public boolean notifyChanges = true;
    /** No alerts for this contact. */
    public boolean muted;
    /** The chat with this contact is active (messages went both ways in this session). */
    public boolean active;
    /** Invitation sent by us and not yet answered. */
    public boolean invited;
    /** Pending room data has been merged into this contact. */
    public boolean merged;
    /** A message was sent to it in this session. */
    public boolean messageSent;
    /** Must be written by the next saveAll(). */
    public boolean needsSave;

    /** Shared key for encrypted messages, or null. */
    public String sharedKey;
    /** Encryption mode bits: 0x10 shared key, 0x20 default key. */
    public int encryptionMode;
    /** Room members: addresses joined with " , ". */
    public String members;
    /** Invitation text of a received invitation. */
    public String inviteText;
    /** Name of the one who invited, for an invitation that is only a notice. */
    public String inviter;
    /** Last message received, shown when an inactive chat opens. */
    public String lastMessage;
    /** Id of a pending request of this contact (0 = none). */
    public int pendingId;
    /** Id of a separate connection session for this contact (0 = main connection). */
    public int sessionPort;

    /** Own user and stored accounts. */
    public String countryCode = "";
    public String languageCode = "";
    public String server = "";
    public int connectionType;
    public boolean restricted;
    public String fullName = "";
    public String[] passwords = new String[1];
    public String mobileNumber = "";

    /** Group contact made by the group constructor. */
    private boolean isGroupContact;
    /** The contact's chat screen, made on first use. */
    private ChatScreen chat;
    /** Messages not read yet (Callback); kept in the store so they survive a restart. */
    private final Vector unread = new Vector();
    /** A new message arrived since the row was last seen. */
    private boolean alert;

    /** The "no contact" placeholder. */
    public Contact() {
    }

    /** A group contact named groupName with the given alert category. */
    public Contact(int alertCategory, String groupName) {
        this.alertCategory = alertCategory;
        this.address = "";
        this.group = groupName;
        this.name = groupName;
        this.isGroupContact = true;
        // A group is listed as online, so the main list offers to chat with its members.
        this.presence = 1;
    }

    /** A plain contact as it comes from the server or the add form. */
    public Contact(int alertCategory, String group, String address, String name, int presence, int type,
            String statusMessage) {
        this.alertCategory = alertCategory;
        this.group = group == null ? "" : group;
        this.address = address;
        this.name = name == null ? "" : name;
        this.presence = presence;
        this.type = type;
        this.statusMessage = statusMessage;
    }

    public String toString() {
        return name;
    }

    // ---------------------------------------------------------------------------------------
    // Registry

    /** Adds c to the list unless its address is there; now = sort and save at once. */
    public static void add(Contact c, boolean now) {
        synchronized (contacts) {
            if (!c.isGroupContact && find(c.address) != null || contacts.contains(c)) {
                return;
            }
            if (c.id == 0) {
                c.id = nextId++;
            }
            c.needsSave = true;
            contacts.addElement(c);
            if (now) {
                sort();
            }
        }
        if (now) {
            saveAll();
        }
    }

    /** Removes c from the list (null is ignored). */
    public static void remove(Contact c) {
        if (c == null) {
            return;
        }
        synchronized (contacts) {
            if (contacts.removeElement(c)) {
                changed = true;
            }
        }
    }

    /** The registered contact with that address, or null. */
    public static Contact find(String address) {
        if (address == null) {
            return null;
        }
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact) contacts.elementAt(i);
                if (!c.isGroupContact && address.equals(c.address)) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The registered contact or group with that name, or null. */
    public static Contact findByName(String name) {
        if (name == null) {
            return null;
        }
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact) contacts.elementAt(i);
                if (name.equals(c.name)) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Orders the list: contacts without a group first, then each group contact followed by its
     * members; groups by name, contacts by name within their part.
     */
    public static void sort() {
        synchronized (contacts) {
            Vector all = new Vector();
            Vector loose = new Vector();
            Vector groups = new Vector();
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact) contacts.elementAt(i);
                all.addElement(c);
                if (c.isGroupContact) {
                    insertByName(groups, c);
                } else if (!c.hasGroup() || findGroup(c.group) == null) {
                    insertByName(loose, c);
                }
            }
            contacts.removeAllElements();
            for (int i = 0; i < loose.size(); i++) {
                contacts.addElement(loose.elementAt(i));
            }
            for (int i = 0; i < groups.size(); i++) {
                Contact g = (Contact) groups.elementAt(i);
                contacts.addElement(g);
                Vector groupMembers = new Vector();
                for (int j = 0; j < all.size(); j++) {
                    Contact c = (Contact) all.elementAt(j);
                    if (!c.isGroupContact && g.group.equals(c.group)) {
                        insertByName(groupMembers, c);
                    }
                }
                for (int j = 0; j < groupMembers.size(); j++) {
                    contacts.addElement(groupMembers.elementAt(j));
                }
            }
        }
    }

    private static void insertByName(Vector v, Contact c) {
        String key = c.name.toLowerCase();
        int i = 0;
        while (i < v.size() && ((Contact) v.elementAt(i)).name.toLowerCase().compareTo(key) <= 0) {
            i++;
        }
        v.insertElementAt(c, i);
    }

    /** True once after the list changed outside the normal flow. */
    public static boolean isModified() {
        boolean result = changed;
        changed = false;
        return result;
    }

    /** Server confirmed a delete: value is the Contact or its address. */
    public static void onDeleted(Object value) {
        remove(value instanceof Contact ? (Contact) value : find(String.valueOf(value)));
        saveAll();
    }

    /** Server confirmed a block: the contact goes and its address is ignored from now on. */
    public static void onBlocked(Object value) {
        String address = value instanceof Contact ? ((Contact) value).address : String.valueOf(value);
        if (address != null && !ignored.contains(address)) {
            ignored.addElement(address);
        }
        remove(find(address));
        saveAll();
    }

    /** True for a blocked address. */
    public static boolean isIgnored(String address) {
        return address != null && ignored.contains(address);
    }

    /** Contacts of these types in a presence push are handled later (after the list is in). */
    public static boolean isDeferredType(int type) {
        return type == TYPE_ROOM;
    }

    /** Copies the server data of a freshly parsed contact into this registered one. */
    public void update(Contact from) {
        presence = from.presence;
        mood = from.mood;
        statusMessage = from.statusMessage;
        if (from.name != null && from.name.length() > 0) {
            name = from.name;
        }
        if (!isFixedGroup(type) || from.group.length() > 0) {
            group = from.group;
        }
        type = from.type;
        flags = from.flags & ~(FLAG_KEY_KEPT | FLAG_SKIP_KEY) | flags & (FLAG_KEY_KEPT | FLAG_SKIP_KEY);
        if (from.avatarId != null) {
            avatarId = from.avatarId;
        }
        if (presence == -2) {
            inviteText = from.inviteText;
        }
        needsSave = true;
    }

    // ---------------------------------------------------------------------------------------
    // Groups

    public boolean isGroup() {
        return isGroupContact;
    }

    public boolean hasGroup() {
        return group != null && !group.equals("");
    }

    /** The group contact of that name, or null. */
    public static Contact findGroup(String name) {
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact) contacts.elementAt(i);
                if (c.isGroupContact && c.group.equals(name)) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Makes the group contact for name when members use that group and it has none yet. */
    public static void ensureGroup(String name) {
        if (name == null || name.equals("") || findGroup(name) != null || getGroupMembers(name).isEmpty()) {
            return;
        }
        Contact g = new Contact(0, name);
        g.expanded = isGroupExpanded(name);
        add(g, true);
    }

    /** Stored open state of a group. */
    public static boolean isGroupExpanded(String name) {
        Contact g = findGroup(name);
        return g != null ? g.expanded : storedExpanded.contains(name);
    }

    /** Group names stored as open (read from the store before their group contact exists). */
    private static final Vector storedExpanded = new Vector();

    /** The non-group contacts of a group (never null). */
    public static Vector getGroupMembers(String name) {
        Vector result = new Vector();
        if (name == null || name.equals("")) {
            return result;
        }
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact) contacts.elementAt(i);
                if (!c.isGroupContact && name.equals(c.group)) {
                    result.addElement(c);
                }
            }
        }
        return result;
    }

    /** Members of a room, or of a group. */
    public int memberCount() {
        if (isRoom()) {
            if (members == null || members.trim().length() == 0) {
                return 0;
            }
            return MXit.split(members, ',').length;
        }
        return isGroupContact ? getGroupMembers(group).size() : 0;
    }

    /** A group chat is joined when it has members. */
    public boolean isJoined() {
        return isGroupContact && memberCount() > 0;
    }

    /** A room (group chat): opening it inactive asks it for its state. */
    public boolean isGroupChat() {
        return isRoom();
    }

    /** The group's alert category goes to each member. */
    public static void refreshGroup(Contact groupContact) {
        Vector groupMembers = getGroupMembers(groupContact.group);
        for (int i = 0; i < groupMembers.size(); i++) {
            Contact c = (Contact) groupMembers.elementAt(i);
            c.alertCategory = groupContact.alertCategory;
            c.needsSave = true;
        }
        groupContact.needsSave = true;
    }

    /** A member got its group from pending data: the group exists and the member takes its alert category. */
    public static void updateGroup(Contact member) {
        Contact g = findGroup(member.group);
        if (g != null) {
            member.alertCategory = g.alertCategory;
        }
        member.needsSave = true;
    }

    /** Types whose group the user cannot change. */
    public static boolean isFixedGroup(int type) {
        return type == TYPE_ROOM || isGatewayType(type);
    }

    // ---------------------------------------------------------------------------------------
    // Presence, mood, status

    public static boolean isOffline(int presence) {
        return presence <= 0;
    }

    public boolean isOffline() {
        return isOffline(presence);
    }

    public boolean isOnline() {
        return !isOffline(presence);
    }

    /** Icon id of a presence in the built-in set: 0 offline, 1..4 by presence, 5 invitation pending. */
    public static int getPresenceIcon(int type, int presence) {
        if (presence == -2) {
            return 5;
        }
        if (presence < 0 || presence > 4) {
            return 0;
        }
        return presence;
    }

    /** Text of the presence (texts 365/366/368 for 1/2/4, 367 offline, 369 invitation). */
    public String getPresenceText() {
        if (presence >= 1 && presence <= 4) {
            return MXit.getString(364 + presence);
        }
        return MXit.getString(presence == -2 ? 369 : 367);
    }

    /** Text of the mood (texts 901..911). */
    public String getMoodText() {
        return MXit.getString(901 + (mood < 0 || mood > 10 ? 0 : mood));
    }

    /** Alert when it comes online. */
    public boolean isWatched() {
        return !muted && !isGroupContact;
    }

    // ---------------------------------------------------------------------------------------
    // Row state

    public boolean hasAlert() {
        return alert;
    }

    public boolean hasUnreadMessages() {
        return notified;
    }

    /** The row was seen: the new-message alert stops. */
    public void setSeen(boolean seen) {
        if (seen) {
            alert = false;
        }
    }

    /** Sets the unread state; clearing it marks every message read. */
    public void setNotified(boolean value) {
        notified = value;
        if (!value) {
            alert = false;
            if (!unread.isEmpty()) {
                MainCanvas.addUnread(-unread.size());
                unread.removeAllElements();
                saveAll();
            }
        }
    }

    public boolean isLocked() {
        return (flags & FLAG_LOCKED) != 0;
    }

    public boolean isHidden() {
        return (flags & FLAG_HIDDEN) != 0;
    }

    public boolean isVerified() {
        return (flags & FLAG_VERIFIED) != 0 || type == 0 && presence >= 0 && address != null;
    }

    public void setActive(boolean value) {
        active = value;
    }

    /** A real contact is selected (not the placeholder). */
    public boolean isValid() {
        return address != null;
    }

    /** The compose menu has to be built again (file sending depends on the contact). */
    public boolean isMenuStale() {
        return true;
    }

    public boolean canReceiveFiles() {
        return !isGroupContact && type == 0 || (flags & FLAG_FILES) != 0;
    }

    /** Colour codes in the text are understood by native contacts only. */
    public boolean usesColor() {
        return type == 0;
    }

    /** Not a roster contact: a room or an invitation. */
    public boolean isTemporary() {
        return type == TYPE_ROOM || presence == -2 && !contacts.contains(this);
    }

    /** An invitation of a gateway contact is taken without an alert. */
    public boolean isAutoAdded() {
        return isGatewayType(type);
    }

    /** An invitation that is only a notice (there is an inviter). */
    public boolean isNotice() {
        return inviter != null && inviter.length() > 0;
    }

    // ---------------------------------------------------------------------------------------
    // Chat screen and messages

    /** The contact's chat screen, made on first use. */
    public ChatScreen getChat() {
        if (chat == null) {
            chat = new ChatScreen(this);
        }
        return chat;
    }

    public boolean hasChat() {
        return chat != null;
    }

    /**
     * Puts an incoming message into the chat. Bit 2 of the result: no alert needed (the chat is
     * on screen).
     */
    public int addMessage(Callback message) {
        ChatScreen chat = getChat();
        chat.appendMessage(this, message, 0);
        active = true;
        if (message.attachment == null) {
            lastMessage = message.text;
        }
        // The chat shown: a page of the carousel, or the chat under its input line.
        Screen2 shown = MainCanvas.getVisibleScreen();
        if (shown instanceof CarouselScreen) {
            shown = ((CarouselScreen) shown).getCurrentPage();
        }
        if (shown == chat || shown instanceof ContactScreen && shown.parent == chat) {
            return 2;
        }
        if (!muted) {
            alert = true;
        }
        notified = true;
        unread.addElement(message);
        needsSave = true;
        if (MainCanvas.instance != null) {
            MainCanvas.addUnread(1);
        } else {
            MXit.unreadCount++;
        }
        chat.markUnread(0);
        saveAll();
        return 0;
    }

    /** An entered key failed: forget it. */
    public void forgetKey() {
        sharedKey = null;
        flags &= ~FLAG_KEY_KEPT;
    }

    // ---------------------------------------------------------------------------------------
    // Encryption key

    /** Messages are encrypted with a shared key that is not remembered: ask for it. */
    public boolean requiresSharedKey() {
        return (encryptionMode & 0x10) != 0 && (flags & FLAG_KEY_KEPT) == 0;
    }

    /** The key prompt may offer to send without the key. */
    public boolean allowsSkip() {
        return (encryptionMode & 0x20) == 0;
    }

    // ---------------------------------------------------------------------------------------
    // Rooms, gateways, system contacts, networks

    public boolean isRoom() {
        return type == TYPE_ROOM;
    }

    private static boolean isGatewayType(int type) {
        return type > 0 && type < NETWORKS.length;
    }

    public boolean isGateway() {
        return (flags & FLAG_GATEWAY) != 0;
    }

    /** Account index of this gateway (its type). */
    public int getGatewayId() {
        return type;
    }

    /** The gateway contact of an account index, or null. */
    public static Contact getGateway(int gateway) {
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact) contacts.elementAt(i);
                if (c.isGateway() && c.type == gateway) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Key 10 = auto-connect, key 11 = online, each 1/0. */
    public static void setGatewaySetting(int gateway, int key, int value) {
        gatewaySettings.put(gateway + "," + key, new Integer(value));
    }

    static int getGatewaySetting(int gateway, int key) {
        Integer v = (Integer) gatewaySettings.get(gateway + "," + key);
        return v == null ? 0 : v.intValue();
    }

    /** The gateway went offline: its contacts go offline. */
    public static void clearGateway(Contact gw) {
        if (gw == null) {
            return;
        }
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact) contacts.elementAt(i);
                if (c != gw && c.type == gw.type && !c.isGroupContact) {
                    c.presence = 0;
                }
            }
        }
        changed = true;
    }

    /** Gateway contacts show the online state stored under key 11. */
    public static void refreshGateways() {
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact) contacts.elementAt(i);
                if (c.isGateway()) {
                    c.presence = getGatewaySetting(c.type, 11) == 1 ? 1 : 0;
                }
            }
        }
        changed = true;
    }

    /** The contact carrying that system flag (0x1000 help, 0x2000 broadcast), or null. */
    public static Contact getSystemContact(int flag) {
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact) contacts.elementAt(i);
                if ((c.flags & flag) != 0) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Contact type of an account index. */
    public static int accountFor(int index) {
        return NETWORKS[index][0];
    }

    /** Form field id for an account index; field 9 = the name input. */
    public static int fieldIdFor(int index, int field) {
        return field == 9 ? NETWORKS[index][2] : field;
    }

    /** Limit of an account index; which 2 = minimum address length. */
    public static int getLimit(int index, int which) {
        return which == 2 ? NETWORKS[index][1] : 0;
    }

    /** Removes every contact of that type. */
    public static void removeAccount(int type) {
        synchronized (contacts) {
            for (int i = contacts.size() - 1; i >= 0; i--) {
                Contact c = (Contact) contacts.elementAt(i);
                if (c.type == type && !c.isGroupContact) {
                    contacts.removeElementAt(i);
                    changed = true;
                }
            }
        }
        saveAll();
    }

    // ---------------------------------------------------------------------------------------
    // Record store

    /** Profile id whose store load() has read (it reads each one once). */
    private static String loadedFor;

    /** True while load() runs: nothing is saved then. */
    private static boolean loading;

    /** Forgets the list and what came from the store (another account logs in). */
    static void clearAll() {
        synchronized (contacts) {
            contacts.removeAllElements();
            ignored.removeAllElements();
            gatewaySettings.clear();
            storedExpanded.removeAllElements();
            loadedFor = null;
            changed = true;
        }
    }

    private static String storeName() {
        return new StringBuffer().append("ac").append(MXit.storePrefix).append(MXit.profile.id).toString();
    }

    /**
     * Writes the whole list to the contact store: record 1 the blocked addresses and gateway
     * settings, then one record per contact with its unread messages.
     */
    public static void saveAll() {
        if (loading || MXit.profile == null || MXit.profile.id == null || MXit.profile.id.length() == 0) {
            return;
        }
        String name = storeName();
        synchronized (contacts) {
            try {
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (Exception e) {
                }
                RecordStore store = RecordStore.openRecordStore(name, true);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeInt(1);
                    out.writeInt(ignored.size());
                    for (int i = 0; i < ignored.size(); i++) {
                        out.writeUTF((String) ignored.elementAt(i));
                    }
                    out.writeInt(gatewaySettings.size());
                    for (java.util.Enumeration e = gatewaySettings.keys(); e.hasMoreElements();) {
                        String key = (String) e.nextElement();
                        out.writeUTF(key);
                        out.writeInt(((Integer) gatewaySettings.get(key)).intValue());
                    }
                    out.flush();
                    byte[] b = bytes.toByteArray();
                    store.addRecord(b, 0, b.length);
                    for (int i = 0; i < contacts.size(); i++) {
                        Contact c = (Contact) contacts.elementAt(i);
                        b = c.toRecord();
                        store.addRecord(b, 0, b.length);
                        c.needsSave = false;
                    }
                } finally {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    private byte[] toRecord() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(isGroupContact);
        out.writeUTF(address == null ? "" : address);
        out.writeUTF(name);
        out.writeUTF(group);
        out.writeInt(alertCategory);
        out.writeInt(type);
        out.writeInt(presence == -2 || isGroupContact ? presence : 0);
        out.writeInt(mood);
        out.writeInt(flags);
        out.writeUTF(statusMessage == null ? "" : statusMessage);
        out.writeBoolean(expanded);
        out.writeBoolean(muted);
        out.writeBoolean(notifyChanges);
        out.writeBoolean(visible);
        out.writeBoolean(grouped);
        out.writeUTF((flags & FLAG_KEY_KEPT) != 0 && sharedKey != null ? sharedKey : "");
        out.writeInt(encryptionMode);
        out.writeUTF(inviteText == null ? "" : inviteText);
        out.writeUTF(lastMessage == null ? "" : lastMessage);
        out.writeInt(unread.size());
        for (int i = 0; i < unread.size(); i++) {
            Callback m = (Callback) unread.elementAt(i);
            out.writeUTF(m.text == null ? "" : m.text);
            out.writeInt(m.flags);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Reads the contact store of the current profile back into the list (contacts already in the
     * list are kept) and puts the stored unread messages into their chats again.
     */
    public static void load() {
        if (MXit.profile == null || MXit.profile.id == null || MXit.profile.id.length() == 0
                || MXit.profile.id.equals(loadedFor)) {
            return;
        }
        loadedFor = MXit.profile.id;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName(), false);
        } catch (Exception e) {
            return;
        }
        loading = true;
        try {
            int count = store.getNextRecordID();
            for (int id = 1; id < count; id++) {
                byte[] b;
                try {
                    b = store.getRecord(id);
                } catch (Exception e) {
                    continue;
                }
                if (b == null) {
                    continue;
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
                if (id == 1) {
                    in.readInt();
                    for (int n = in.readInt(); n > 0; n--) {
                        String a = in.readUTF();
                        if (!ignored.contains(a)) {
                            ignored.addElement(a);
                        }
                    }
                    for (int n = in.readInt(); n > 0; n--) {
                        String key = in.readUTF();
                        gatewaySettings.put(key, new Integer(in.readInt()));
                    }
                    continue;
                }
                fromRecord(in);
            }
        } catch (Exception e) {
        } finally {
            loading = false;
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        sort();
        changed = true;
    }

    private static void fromRecord(DataInputStream in) throws IOException {
        boolean isGroup = in.readBoolean();
        String address = in.readUTF();
        String name = in.readUTF();
        String group = in.readUTF();
        int alertCategory = in.readInt();
        Contact c = isGroup ? new Contact(alertCategory, group)
                : new Contact(alertCategory, group, address, name, 0, in.readInt(), null);
        if (isGroup) {
            c.type = in.readInt();
        }
        c.presence = in.readInt();
        c.mood = in.readInt();
        c.flags = in.readInt();
        String status = in.readUTF();
        c.statusMessage = status.length() == 0 ? null : status;
        c.expanded = in.readBoolean();
        c.muted = in.readBoolean();
        c.notifyChanges = in.readBoolean();
        c.visible = in.readBoolean();
        c.grouped = in.readBoolean();
        String key = in.readUTF();
        c.sharedKey = key.length() == 0 ? null : key;
        c.encryptionMode = in.readInt();
        String text = in.readUTF();
        c.inviteText = text.length() == 0 ? null : text;
        text = in.readUTF();
        c.lastMessage = text.length() == 0 ? null : text;
        Vector messages = new Vector();
        for (int n = in.readInt(); n > 0; n--) {
            Callback m = new Callback(null, in.readUTF());
            m.contact = c;
            m.flags = in.readInt();
            messages.addElement(m);
        }
        if (isGroup ? findGroup(group) != null : find(address) != null) {
            return;
        }
        if (isGroup && c.expanded && !storedExpanded.contains(group)) {
            storedExpanded.addElement(group);
        }
        add(c, false);
        for (int i = 0; i < messages.size(); i++) {
            c.addMessage((Callback) messages.elementAt(i));
        }
        c.needsSave = false;
    }

    /** An index of another network's account (an index of the gateway list). */
    public static boolean isNetwork(int index) {
        return isGatewayType(index);
    }
}

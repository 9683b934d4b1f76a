import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Listener, Runnable {
    public static int mode;
    public static boolean debugMode = false;
    public static boolean paused = false;
    public static MainCanvas instance;
    public boolean dirty;
    public static boolean closing = false;
    public static long timestamp;
    public String statusText = "";
    public String currentForm2;
    private String displayName;
    private String lastError;
    public static Contact currentChat = new Contact();
    public static long startTime;
    public static String clockText = "";
    private static Vector pendingMessages = new Vector();
    public boolean loading;
    public static int drawState = 1;
    public static Vector screenStack = new Vector();
    private Vector addedCommands = new Vector();
    public int cursorPos = 0;
    Image splashImage;
    private Screen2 activeView;
    public boolean active;
    public static Screen2 currentScreen;
    public static MenuScreen chatForm;
    public static MenuScreen chatForm2;
    public static MenuScreen contactForm;
    public static MenuScreen mainForm;
    private long lastActivity2;
    public static ConnectionWorker network;
    public static Vector history = new Vector();
    public int plasmaIndex;

    private final void processPendingEvents() {
        synchronized (this.addedCommands) {
            if (this.addedCommands.size() > 0) {
                new Vector();
                Vector queue = this.addedCommands;
                int flags = this.cursorPos;
                while (queue.size() > 0) {
                    ChatEvent event = (ChatEvent) queue.firstElement();
                    flags = processEvent(flags, event);
                    queue.removeElement(event);
                }
                markPending(flags);
            }
        }
    }

    public static void updateClock() {
        if (MXit.showClock) {
            clockText = MXit.formatDate(new Date(TimeZone.getDefault().getRawOffset() == 0L ? System.currentTimeMillis()
                    : System.currentTimeMillis() - startTime * 1000L), 2, false).substring(0, 5);
        }
    }

    // True while the connection is busy or there was activity within the last ten seconds.
    private boolean isIdle() {
        if (!network.busy && lastActivity2 + 10000L <= System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    private static int statusCodeOf(Contact contact) {
        if (contact.isGroup()) {
            if (contact.expanded) {
                return 16;
            }
            return 17;
        }
        return Contact.getIconCode(contact.type, contact.presence);
    }

    public final void refreshItem(ListEntry listEntry, Contact contact) {
        if (listEntry == null) {
            return;
        }
        int i;
        if (listEntry.isLink()) {
            i = -1;
            if (!listEntry.hasFlag(16)) {
                Vector members = Contact.getGroupMembers(contact.group);
                boolean alert = false;
                boolean unread = false;
                int size = members.size();
                for (int j = 0; j < size; j++) {
                    Contact member = (Contact) members.elementAt(j);
                    alert |= member.hasAlert();
                    unread |= member.hasUnreadMessages();
                    if (member.flagged && (!MXit.hideOffline || MXit.hideOffline && !member.isOffline())) {
                        contact.flagged = true;
                    }
                }
                if (alert) {
                    i = 14;
                } else if (unread) {
                    i = 15;
                }
            } else {
                contact.setSeen(true);
            }
            listEntry.icon = statusCodeOf((Contact) listEntry.data);
        } else {
            listEntry.icon = statusCodeOf(contact);
            i = !contact.hasAlert() && contact.presence != -2 ? contact.hasUnreadMessages() ? 15 : -1 : 14;
        }
        listEntry.overlay = i;
        if (isIdle()) {
            contact.setSeen(true);
            listEntry.setLocked(false);
            return;
        }
        listEntry.setLocked(contact.isLocked());
    }

    public static void showNotice(Screen2 screen2, String str, Command command) {
        showChatDialog(screen2, str, false, false, null, command, 3);
    }

    public static final void sendByCode(int i, Screen2 screen2, boolean z) {
        if (i > 0) {
            sendText(MXit.getString(i), screen2, z);
        }
    }

    public static final void sendText(String str, Screen2 screen2, boolean z) {
        if (str != null) {
            instance.dispatchMessage(str, screen2, z, null, true, 2);
        }
    }

    public static final void sendByCodeQuiet(int i, Screen2 screen2) {
        sendTextQuiet(MXit.getString(i), screen2);
    }

    public static final void sendTextQuiet(String str, Screen2 screen2) {
        instance.dispatchMessage(str, screen2, false, null, false, 2);
    }

    public final void dispatchMessage(String str, Screen2 screen2, boolean z, Command command, boolean z2, int i) {
        if (z) {
            ConnectionWorker.enabled = false;
        }
        if (MXit.keepScreens || (screen2 != null && screen2.flags == 128)) {
            if (this.loading || drawState == 1) {
                this.loading = false;
                screenStack.removeAllElements();
                screenStack.addElement(this.activeView == null ? mainForm : this.activeView);
            }
        } else {
            screenStack.removeAllElements();
            screenStack.addElement(this.activeView == null ? mainForm : this.activeView);
        }
        Screen2 topScreen = peekScreen();
        if (screen2 == null && !z) {
            screen2 = topScreen;
        }
        if (screen2 != null && Screen2.isTransient(screen2.type)) {
            screen2 = screen2.parent;
        }
        if (topScreen instanceof MenuScreen) {
            showChatDialog(topScreen, str, z2, z, screen2, command, i);
        } else {
            showFormMessage(str, screen2, z, command);
        }
        if (z2) {
            MXit.vibrate(z ? 200 : 50);
        }
    }

    private static void showChatDialog(Screen2 screen2, String str, boolean z, boolean z2, Screen2 screen22, Command command, int i) {
        Vector vector = new Vector();
        vector.addElement(command);
        showChatDialogList(screen2, str, z, z2, screen22, vector, i);
    }

    public static void showChatDialogList(Screen2 screen2, String str, boolean z, boolean z2, Screen2 target, Vector vector, int i) {
        ChatScreen chatScreen = new ChatScreen(screen2, null, 4, 1);
        chatScreen.setupDialog();
        if (z2) {
            chatScreen.addCommand(Command.dismissCommand);
        } else {
            Command command;
            if (i == 5) {
                command = new Command(3, 4, 3, (short) 117);
            } else if (i == 4) {
                command = new Command(5, 3, 2, (short) 24);
            } else if (i == 2) {
                command = new Command(3, 4, 3, (short) 0);
            } else {
                command = new Command(23, 2, 2, (short) 0);
            }
            if (i != 6) {
                chatScreen.addCommand(command);
            }
            command.data = target;
            for (int i2 = 0; i2 < vector.size(); i2++) {
                chatScreen.addCommand((Command) vector.elementAt(i2));
            }
        }
        Callback message = new Callback(null, 0, 7, (z ? MenuScreen.getRootLabel() : chatScreen.getPrefix()) + str);
        message.flags |= 512;
        chatScreen.addItem(message);
        instance.pushScreen(chatScreen);
    }

    public static final void showFormMessage(String str, Screen2 screen2, boolean z, Command command) {
        Screen2 screen22;
        if (z) {
            screen22 = new Screen2(new Form(null), null, instance, 16, 5);
            screen22.addCommand(Command.dismissCommand);
        } else {
            screen22 = new Screen2(new Form(null), screen2, null, 59, 5);
        }
        screen22.addCommand(command);
        screen22.setText(MXit.replace(str, "\\/", "/"));
        instance.pushScreen(screen22);
    }

    private static void sendUsmCommand() {
        MXit.sendCommand("usm" + MXit.fieldSeparator + MXit.self.address);
    }

    private void displayMessageList(Command command) {
        ChatScreen chatScreen = command != null ? (ChatScreen) command.screen : null;
        Vector events;
        if (command == null) {
            events = ChatEvent.getPendingEvents();
        } else {
            events = (Vector) ((ChatScreen) peekScreen()).data;
            events.removeElement(command.data);
            if (events.size() == 0) {
                sendUsmCommand();
                command.screen = mainForm;
                return;
            }
            if (chatScreen == null) {
                chatScreen = new ChatScreen(null, 54, 9, 89);
            }
            command.screen = chatScreen;
        }
        if (events.size() == 0) {
            sendUsmCommand();
            return;
        }
        if (chatScreen == null) {
            chatScreen = new ChatScreen(null, 54, 9, 89);
        }
        chatScreen.clear();
        chatScreen.addCommand(Command.acceptCommand);
        chatScreen.addCommand(Command.declineCommand);
        chatScreen.setTitleId(1054);
        chatScreen.data = events;
        Vector vector = new Vector();
        for (int i = 0; i < events.size(); i++) {
            ChatEvent chatEvent = (ChatEvent) events.elementAt(i);
            if (chatEvent.messageType == 27) {
                ContactData contactData = (ContactData) chatEvent.payload;
                contactData.contact = Contact.find(contactData.contact.address);
                Callback callback = new Callback(contactData);
                callback.text = contactData.title + "  ";
                ChatScreen.appendHeader(3, 4, MXit.self.name, contactData.contact.name, 0, vector);
                ChatScreen.appendText(callback.text, callback, vector);
                ChatScreen.appendButton(MXit.getString(56), (short) 30, contactData, chatScreen.getLayout().width, vector);
            } else if (chatEvent.messageType == 10 || chatEvent.messageType == 34) {
                String address = MXit.split(((String) chatEvent.fields.elementAt(0)).substring("ms=".length()), '\u0001')[0];
                Contact contact = Contact.find(address);
                String[] parts = MXit.split((String) chatEvent.fields.elementAt(0), '\u0001');
                Callback callback2 = new Callback(null, parts[parts.length - 3] + "  ");
                ChatScreen.appendHeader(3, 4, MXit.self.name, contact == null ? address : contact.name, 0, vector);
                ChatScreen.appendText(callback2.text, callback2, vector);
                ChatScreen.appendButton(MXit.getString(56), (short) 30, chatEvent, chatScreen.getLayout().width, vector);
            }
            ChatScreen.appendText("\n", new Callback(null, "\n"), vector);
        }
        chatScreen.setContent(null, vector, 0, -1);
        this.activeView = chatScreen;
    }

    private final void refreshChatList() {
        synchronized (Contact.contacts) {
            Vector vector = Contact.contacts;
            ListEntry groupEntry = null;
            int itemCount = 0;
            if ((this.cursorPos & 4) == 4 || (this.cursorPos & 8) == 8) {
                if ((this.cursorPos & 4) == 4) {
                    Contact.sort();
                }
                ListEntry selectedEntry = mainForm.getSelectedItem();
                Contact selected = null;
                if (selectedEntry != null) {
                    selected = (Contact) selectedEntry.data;
                    selectedEntry = null;
                }
                mainForm.clearItems();
                int online = 0;
                int offline = 0;
                int size = vector.size();
                for (int i3 = 0; i3 < size; i3++) {
                    Contact contact = (Contact) vector.elementAt(i3);
                    if (contact.visible && contact.grouped) {
                        ListEntry entry;
                        if (contact.isGroup()) {
                            entry = mainForm.addGroupEntry(contact.group);
                            entry.setFlag(contact.expanded, 16);
                            if (groupEntry != null) {
                                groupEntry.label = groupEntry.label + " (" + online + ")";
                                if (MXit.hideOffline && offline > 0 && online == 0 && itemCount + 1 == mainForm.getItemCount()) {
                                    mainForm.removeItem(groupEntry);
                                }
                            }
                            online = 0;
                            offline = 0;
                            groupEntry = entry;
                            itemCount = mainForm.getItemCount();
                        } else {
                            entry = new ListEntry(contact.name, Command.openCommand);
                            if (contact.hasGroup()) {
                                if (groupEntry != null) {
                                    entry.parent = groupEntry;
                                }
                                if (contact.isOffline()) {
                                    offline++;
                                } else {
                                    online++;
                                }
                            }
                            // Offline contacts without unread messages are hidden when offline contacts are hidden
                            if (MXit.hideOffline && contact.isOffline() && !contact.hasUnreadMessages()) {
                                continue;
                            }
                            mainForm.addItem(entry);
                        }
                        entry.data = contact;
                        refreshItem(entry, contact);
                        if (selected == contact) {
                            selectedEntry = entry;
                        }
                    }
                }
                if (groupEntry != null) {
                    groupEntry.label = groupEntry.label + " (" + online + ")";
                    if (MXit.hideOffline && online == 0 && itemCount == mainForm.getItemCount()) {
                        mainForm.removeItem(groupEntry);
                    }
                }
                mainForm.relayout();
                if (selectedEntry != null) {
                    mainForm.focusItem(selectedEntry);
                } else {
                    mainForm.setSelected(0);
                }
            } else if ((this.cursorPos & 2) == 2) {
                int count = mainForm.getItemCount();
                Vector items = mainForm.getItems();
                for (int i4 = 0; i4 < count; i4++) {
                    ListEntry entry = (ListEntry) items.elementAt(i4);
                    if (entry.data != null && entry.data instanceof Contact) {
                        refreshItem(entry, (Contact) entry.data);
                    }
                }
            }
            this.cursorPos = 0;
            if (currentChat.address == null) {
                currentChat = getSelectedItem();
            }
        }
    }

    private void markPending(int flags) {
        synchronized (Contact.contacts) {
            this.cursorPos |= flags;
            if (this.cursorPos != 0 && isTopScreenType(20)) {
                requestRedraw(27);
            }
        }
    }

    public static void addUnread(int count) {
        if (count > 0 && instance.cursorPos < 2) {
            instance.markPending(2);
        }
        if ((MXit.unreadCount += count) < 0) {
            MXit.unreadCount = 0;
        }
    }

    private void closeChat(Contact contact) {
        if (contact == null) {
            return;
        }
        setGroupName(contact, Contact.getGroupMembers(contact.group), "");
        Contact.remove(contact);
        Contact.changed = true;
        markPending(4);
        MXit.saveContacts();
        requestRedraw(27);
    }

    private synchronized int processEvent(int flags, ChatEvent event) {
        boolean vibrate = false;
        int alertLevel = 0;
        switch (event.type) {
            case 0:
                return 0;
            case 3:
            case 7:
            case 200: {
                Vector contacts = event.getContacts();
                int size = contacts.size();
                for (int i = 0; i < size; i++) {
                    Contact contact = (Contact) contacts.elementAt(i);
                    if (event.type == 7 && Contact.isDeferredType(contact.type)) {
                        int result;
                        synchronized (this.addedCommands) {
                            event.type = 200;
                            this.addedCommands.addElement(event);
                            result = flags;
                        }
                        return result;
                    }
                    Contact existing = Contact.find(contact.address);
                    if (existing != null) {
                        flags |= 4;
                        int presence = existing.presence;
                        int mood = existing.mood;
                        if (existing.hasChat() && contact.statusMessage != null && !"".equals(contact.statusMessage)
                                && !contact.statusMessage.equals(existing.statusMessage)) {
                            existing.getChatLog().addLine(existing, contact.statusMessage, 4);
                        }
                        if (MXit.avatarsEnabled && event.type != 3) {
                            MXit.updateAvatar(existing, contact.profileData, false);
                        }
                        existing.update(contact);
                        if (existing.presence != presence) {
                            if (!existing.isTemporary() && existing.hasChat() && existing.notifyChanges) {
                                existing.getChatLog().addLine(existing, existing + MXit.getString(204) + existing.getPresenceText(), 4);
                            }
                            if (isTopScreenType(7) && currentChat == existing && !MXit.compactMode) {
                                currentScreen.setTitle(existing + " (" + existing.getPresenceText() + ")");
                            }
                            if (existing.isWatched() && !isIdle() && existing.presence == 1) {
                                int level = MXit.getAlertLevel(existing.settings, 2);
                                if (level > alertLevel) {
                                    alertLevel = level;
                                }
                                vibrate |= MXit.shouldVibrate(existing.settings, 2);
                            }
                        }
                        if (existing.mood != mood && existing.hasChat() && existing.notifyChanges && existing.mood != 0) {
                            existing.getChatLog().addLine(existing, existing + MXit.getString(204) + existing.getMoodText().toLowerCase(), 4);
                        }
                        if (existing == currentChat) {
                            requestRedraw(1);
                        }
                    } else if (contact.presence != 7) {
                        if (Contact.isIgnored(contact.address)) {
                            continue;
                        }
                        flags = 4;
                        Contact.add(contact, false);
                        existing = contact;
                        if (contact.isGateway()) {
                            existing.group = "";
                            existing.grouped = false;
                            existing.presence = 1;
                        }
                        for (int j = 0; j < pendingMessages.size(); j++) {
                            Contact pending = (Contact) pendingMessages.elementAt(j);
                            if (contact.address.equals(pending.address)) {
                                contact.settings = pending.settings;
                                if (!pending.group.equals("")) {
                                    contact.group = pending.group;
                                    Contact.updateGroup(contact);
                                }
                                contact.merged = true;
                                if (pending.invitedBy != null && pending.invitedBy.length() > 0) {
                                    String[] addresses = MXit.split(pending.invitedBy, ',');
                                    String names = "";
                                    for (int k = 0; k < addresses.length; k++) {
                                        if (addresses[k] != null) {
                                            if (!names.equals("") && k != 0) {
                                                names = names + " , ";
                                            }
                                            names = names + Contact.find(addresses[k].trim()).name;
                                        }
                                    }
                                    contact.getChatLog().addInfo(formatText(614, names), -1);
                                }
                                break;
                            }
                        }
                    }
                    // Create the group entry when the contact's group is not known yet
                    if (existing != null && !existing.isTemporary() && !existing.group.equals("") && existing.grouped
                            && Contact.findGroup(existing.group) == null) {
                        Contact group = new Contact(existing.settings, existing.group);
                        Contact.add(group, false);
                        group.expanded = Contact.isGroupExpanded(existing.group);
                        MXit.saveContacts();
                    }
                }
                if (isTopScreenType(25)) {
                    MenuScreen.refreshSelected();
                }
                break;
            }
            case 9: {
                Callback message = event.getMessage();
                Contact sender;
                if (message != null && !Contact.isIgnored((sender = message.contact).address)) {
                    if (MXit.hideOffline && !sender.hasUnreadMessages()) {
                        flags = 4;
                    }
                    if (sender.isGateway()) {
                        int gatewayId = sender.getGatewayId();
                        boolean isError = message.text.startsWith("ERROR:");
                        boolean online = "STATUS: Online".equals(message.text);
                        boolean offline = "STATUS: Offline".equals(message.text);
                        boolean authFailed = "ERROR: Authentication Failure. AutoLogin disabled.".equals(message.text);
                        if (authFailed) {
                            online = false;
                            offline = true;
                            MXit.setAutoLogin(gatewayId, false);
                        }
                        if (online) {
                            Contact.setGatewaySetting(gatewayId, 11, 1);
                        } else if (offline) {
                            Contact.setGatewaySetting(gatewayId, 11, 0);
                            Contact.clearGateway(Contact.getGateway(sender.getGatewayId()));
                            Contact.refreshGateways();
                        }
                        if (isIdle() && online) {
                            Contact.setGatewaySetting(gatewayId, 10, 1);
                        }
                        if (isTopScreenType(25)) {
                            MenuScreen.refreshSelected();
                        }
                        if (isError) {
                            sendText(message.text.substring(7), null, false);
                        }
                        return 0;
                    }
                    String[] lines;
                    if (sender.isMultiMx() && history.contains(sender.address)
                            && message.text.startsWith("The following users are in this MultiMx:")
                            && (lines = MXit.split(message.text, '\n')).length > 1) {
                        Vector vector = new Vector();
                        for (int i5 = 1; i5 < lines.length - 1; i5++) {
                            if (!lines[i5].equals(MXit.self.name)) {
                                vector.addElement(lines[i5]);
                            }
                        }
                        Command command = new Command((short) 223);
                        command.data = vector;
                        history.removeElement(sender.address);
                        handleCommand(command);
                        return 0;
                    }
                    if ((sender.addMessage(message) & 2) == 0) {
                        refreshItem(mainForm.findEntry(sender, 0), sender);
                        int level = MXit.getAlertLevel(sender.settings, 0);
                        if (level > 0) {
                            alertLevel = level;
                        }
                        vibrate = false | MXit.shouldVibrate(sender.settings, 0);
                    }
                }
                break;
            }
            case 51: {
                Vector invites = event.getInvites();
                boolean single = invites.size() <= 1;
                for (int i6 = 0; i6 < invites.size(); i6++) {
                    Contact contact = (Contact) invites.elementAt(i6);
                    Contact existing = Contact.find(contact.address);
                    if (existing != null) {
                        existing.invited = false;
                        if (existing.presence != -2) {
                            network.sendInvite(existing);
                        }
                    } else {
                        if (drawState != 4 || drawState == 4 && !contact.isAutoAdded()) {
                            int level = MXit.getAlertLevel(contact.settings, 1);
                            if (level > alertLevel) {
                                alertLevel = level;
                            }
                            vibrate = MXit.shouldVibrate(contact.settings, 1);
                        }
                        Contact.add(contact, single);
                        Screen2 screen2;
                        if (!isIdle() && (screen2 = peekScreen()).type != 5) {
                            Screen2 parent = screen2.parent;
                            if (parent instanceof ContactScreen && parent.parent.isOpen()) {
                                currentChat.getChatLog();
                            }
                            closing = false;
                            enqueue(contact);
                        }
                        flags = 4;
                    }
                }
                break;
            }
            default:
                break;
        }
        MXit.alert(vibrate, alertLevel);
        return flags;
    }

    private void checkSkinAndStart() {
        MXit.loggedIn = true;
        MXit.loginState = 1;
        if (MXit.resourceList.indexOf("plas2.png") != -1) {
            drawState = 1;
            this.plasmaIndex = 1;
            runLoadSequence();
        } else {
            instance.start2(MXit.getString(104), mainForm);
        }
        ConnectionWorker.setEnabled(true);
        network.sendClientInfo();
    }
}

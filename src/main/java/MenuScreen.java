/*
 * A screen the program draws itself: a header with the title, a body of ListEntry rows (a list or a
 * form) with focus and scrolling, and the soft-key bar. Also holds the shared fonts, metrics and
 * drawing helpers of the self-drawn screens, the form builders, and the registry of long-lived forms.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class MenuScreen extends Screen2 {
    public static Font headerFont, bodyFont, smallFont;
    public static int smallFontHeight, smallFontMargin;
    /** Default row height. */
    public static int rowHeight;
    public static int avatarSize, iconGap, iconSpacing, childIndent;
    /** The body style; colour 0 is the background used for the overlay wash. */
    public static Theme bodyStyle;
    /** Side margin of rows and menus, height of the header and the soft-key bar. */
    static int margin, headerHeight, softKeyHeight;
    /** Long-lived screens, relaid out together after a font or theme change. */
    private static final Vector openScreens = new Vector();
    private static final SoftKeyBar softKeys = new SoftKeyBar();

    /** The rows in order; children of a row follow it with that row as parent. */
    public Vector items = new Vector();
    public String title;
    /** Item index of the focused row, -1 when none. */
    private int focus = -1;
    private int savedFocus = -1;
    /** Vertical content scroll in px; on-canvas origin of the screen; popup width and laid-out height. */
    public int scrollOffset, originX, originY, popupWidth, contentHeight;
    public int updateMode;
    public int memberCount;
    /** Carousel this panel belongs to, or null. */
    public CarouselScreen carousel;
    private Command backCommand;
    private final Bounds header = new Bounds();
    private final Bounds body = new Bounds();
    private int lastDragY = -1, dragPressY = -1;

    public MenuScreen(Screen2 parent, String title, int type, int screenId) {
        super(screenId);
        this.parent = parent;
        this.title = title;
        this.type = type;
        // Forms 22 and 29 carry their check box (alerts 636, show offline 224) before the options.
        if (screenId == 22) {
            addCheckBox(636);
        } else if (screenId == 29) {
            addCheckBox(224);
        }
        relayout();
    }

    public MenuScreen(Screen2 parent, int titleId, int type, int screenId) {
        this(parent, MXit.getString(titleId), type, screenId);
    }

    /** A plain form (kind 0). */
    public MenuScreen(Screen2 parent, int titleId, int screenId) {
        this(parent, MXit.getString(titleId), 0, screenId);
    }

    // ---------------------------------------------------------------- fonts, metrics, drawing

    /** One-time set-up before any screen is built; false is a reduced set-up with default fonts. */
    public static void initialize(boolean full) {
        if (full) {
            initStyles();
            resetFonts(false);
            resetFonts(true);
            loadImages();
        } else {
            Theme.reload();
            bodyStyle = Theme.getStyle(0, 1);
            resetFonts(false);
        }
    }

    public static void initStyles() {
        Theme.reload();
        bodyStyle = Theme.getStyle(0, 1);
    }

    /** Chooses the fonts (the configured size when full, else medium) and the metrics from them. */
    public static void resetFonts(boolean full) {
        int size = full && MXit.fontSize != 0 ? MXit.fontSize : Font.SIZE_MEDIUM;
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
        headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallFontHeight = smallFont.getHeight();
        smallFontMargin = 1;
        int icon = IconSet.forId(0).isBlank() ? 12 : IconSet.forId(0).height;
        if (rowHeight == 0 || !full) {
            rowHeight = Math.max(bodyFont.getHeight(), icon) + 4;
        } else {
            rowHeight = Math.max(rowHeight, bodyFont.getHeight() + 4);
        }
        avatarSize = rowHeight - 2;
        iconGap = 2;
        iconSpacing = icon + iconGap;
        childIndent = icon;
        margin = 2;
        headerHeight = headerFont.getHeight() + 4;
        softKeyHeight = bodyFont.getHeight() + 4;
        Theme.applyFont(bodyFont);
    }

    /** Loads the built-in icon strip and the packaged theme files. */
    public static void loadImages() {
        IconSet.loadBuiltIn("/icons.png", 12);
        Theme.loadResources();
    }

    /** Takes the reloaded theme's styles. */
    public static void applyTheme(boolean redraw) {
        bodyStyle = Theme.getStyle(0, 1);
        if (redraw) {
            refreshAll(true);
        }
    }

    /** Visible height of the font's glyphs. */
    public static int getFontDescent(Font f) {
        return f.getBaselinePosition() - getFontTopOffset(f);
    }

    /** Blank pixels above the glyphs in the font's line box. */
    public static int getFontTopOffset(Font f) {
        return (f.getHeight() - f.getBaselinePosition()) / 2;
    }

    /** Fills the rect with a gradient from c1 to c2, top to bottom when vertical, else left to right. */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2,
        boolean horizontal, boolean vertical) {
        int color = g.getColor();
        int steps = vertical ? h : w;
        for (int i = 0; i < steps; i++) {
            int r = mix(c1 >> 16 & 0xFF, c2 >> 16 & 0xFF, i, steps);
            int gr = mix(c1 >> 8 & 0xFF, c2 >> 8 & 0xFF, i, steps);
            int b = mix(c1 & 0xFF, c2 & 0xFF, i, steps);
            g.setColor(r, gr, b);
            if (vertical) {
                g.drawLine(x, y + i, x + w - 1, y + i);
            } else {
                g.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
        g.setColor(color);
    }

    private static int mix(int a, int b, int i, int n) {
        return n <= 1 ? a : a + (b - a) * i / (n - 1);
    }

    /** Bevel: top and left edges in c1, bottom and right edges in c2. */
    public static void drawBorder(Graphics g, int x, int y, int w, int h, int c1, int c2) {
        int color = g.getColor();
        g.setColor(c1);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y, x, y + h);
        g.setColor(c2);
        g.drawLine(x, y + h, x + w, y + h);
        g.drawLine(x + w, y, x + w, y + h);
        g.setColor(color);
    }

    /** Translucent wash of colour argb over the rect. */
    public static void fillTranslucent(Graphics g, int argb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] line = new int[w];
        for (int i = 0; i < w; i++) {
            line[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(line, 0, w, x, y + j, w, 1, true);
        }
    }

    /** Markup put before the text of error dialogs. */
    public static String getErrorPrefix() {
        return "";
    }

    /** Markup put before shortcut and notice lines. */
    public static String getNoticePrefix() {
        return "";
    }

    // ---------------------------------------------------------------- registry and form factories

    public void registerOpenScreen() {
        if (!openScreens.contains(this)) {
            openScreens.addElement(this);
        }
    }

    public void close() {
        openScreens.removeElement(this);
    }

    /** Relays out every long-lived screen and those on the stack. */
    public static void refreshAll(boolean redraw) {
        for (int i = 0; i < openScreens.size(); i++) {
            ((MenuScreen) openScreens.elementAt(i)).relayout();
        }
        for (int i = 0; i < MainCanvas.screenStack.size(); i++) {
            ((Screen2) MainCanvas.screenStack.elementAt(i)).relayout();
        }
        MainCanvas.requestRedraw(27);
    }

    /** Rebuilds the shared drawing set-up: the default fonts (false), then the configured ones (true). */
    public static void resetStyles(boolean full) {
        bodyStyle = Theme.getStyle(0, 1);
        resetFonts(full);
    }

    /** Rebuilds the root menu (the main list). */
    public static void rebuildMainList() {
        if (MainCanvas.mainForm != null) {
            MainCanvas.mainForm.rebuild();
        }
    }

    /** Forgets the long-lived screens (at the end of a session). */
    public static void forgetOpenScreens() {
        openScreens.removeAllElements();
    }

    /**
     * Builds and shows the form for a form action; c carries the payload. Forms whose fields the OK
     * handlers read: 74 (and 91, "Chat rooms") new room (name 602, group 273, contacts to tick after
     * 604), 187 for a room its details (members, leave, invite the ticked contacts), 223 a room's
     * members to kick, 178 status message (form 100, field 80), 132 profile note (form 96, field
     * 629); 147-149 the registration pickers, 146 login options (form 64), 64 Options (form 26, with
     * the proxy form 106), 144 wallpapers (form 56), 173 alert level (screen 105, forms 109-120); any
     * other action gets a form with its title text and OK / Back.
     */
    public static void showForm(int action, Command c) {
        Screen2 top = MainCanvas.peekScreen();
        MenuScreen form = null;
        Contact room = MainCanvas.currentChat;
        Command ok = Command.OK;
        switch (action) {
            case 187:
                if (!room.isRoom()) {
                    form = contactForm(top, room);
                    break;
                }
                // A room's details: members (action 93), leave (94), and contacts to tick for
                // the invite command (action 95), which reads items 602 and 604 as form 74 does.
                form = new MenuScreen(top, room.name, 0, 187);
                form.addButton(MXit.getString(604), (short) 93);
                form.addButton(MXit.getString(1352), (short) 94);
                ok = Command.ROOM_INVITE;
                // falls through: the rest of the room's form is that of a new room
            case 91:
            case 74:
                if (form == null) {
                    form = new MenuScreen(top, 74, 0, 74);
                }
                form.addInputItem(602, action == 187 ? room.name : "", 64, 0);
                // Group 273 (None or a contact group) goes with the request (getChosenGroup).
                form.findOrAddById(273);
                ListEntry groups = form.addChoiceGroup(273);
                groups.selectEntry(addOptionToGroup(230, groups));
                for (int i = 0; i < Contact.contacts.size(); i++) {
                    Contact group = (Contact) Contact.contacts.elementAt(i);
                    if (group.isGroup()) {
                        addOptionToGroupByText(group.group, groups);
                    }
                }
                form.findOrAddById(604);
                for (int i = 0; i < Contact.contacts.size(); i++) {
                    Contact contact = (Contact) Contact.contacts.elementAt(i);
                    if (!contact.isGroup() && !contact.isRoom()) {
                        ListEntry row = new ListEntry(3, contact.name);
                        row.setChecked(false);
                        row.value = contact.address;
                        form.addItem(row);
                    }
                }
                break;
            case 223:
                // The room's members from its ".list" reply; ticked ones are kicked (action 224,
                // which reads the check rows after item 644).
                form = new MenuScreen(top, 604, 0, 223);
                form.findOrAddById(644);
                Vector names = (Vector) c.payload;
                for (int i = 0; i < names.size(); i++) {
                    ListEntry row = new ListEntry(3, (String) names.elementAt(i));
                    row.setChecked(false);
                    form.addItem(row);
                }
                ok = Command.KICK;
                break;
            case 162:
                form = gatewayList(top.screenId == 25 ? top.parent : top);
                break;
            case 147:
            case 148:
            case 149:
                form = picker(top, action - 147);
                ok = new Command(3, 4, 3, (short) (action + 28));
                break;
            case 146:
                form = loginOptions(top);
                ok = null;
                break;
            case 144:
                form = filesForm(top);
                ok = Command.DELETE;
                break;
            case 173:
                form = alertMenu(top);
                ok = null;
                break;
            case 178:
                form = new MenuScreen(top, 80, 0, 100);
                form.addInputItem(80, MXit.profile.statusLabel, 64, 0);
                break;
            case 132:
                form = new MenuScreen(top, 629, 0, 96);
                form.addInputItem(629, MXit.profileNote, 256, 0);
                break;
            case 182:
                // Add contact (form 15): row 0 the number, name, group, alert level, invitation text.
                form = new MenuScreen(top, 139, 0, 15);
                form.addInputItem(-1, "", 64, TextField.PHONENUMBER);
                form.addInputItem(Contact.fieldIdFor(0, 9), "", 64, 0);
                form.addContactRows(true, "", 0);
                form.addInputItem(441, "", 256, 0);
                form.data = new Integer(0);
                break;
            case 28:
                // New contact group (form 11).
                form = new MenuScreen(top, 1341, 0, 11);
                form.addInputItem(231, "", 64, 0);
                form.addContactRows(false, "", 0);
                break;
            case 159:
                form = contactForm(top, (Contact) c.payload);
                break;
            case 157:
                // Reject an invitation (action 24) or block its sender (action 53).
                form = new MenuScreen(top, 1315, 0, 157);
                form.addButtonById(1315, (short) 24);
                form.addButtonById(1340, (short) 53);
                break;
            case 107:
                // The colours of the packaged table, each once; a chosen row inserts its code (action 106).
                form = new MenuScreen(top, 50, 0, action);
                Vector colors = new Vector();
                for (int i = 0; i < Theme.count(); i++) {
                    Integer rgb = new Integer(Theme.color(i));
                    if (!colors.contains(rgb)) {
                        colors.addElement(rgb);
                        form.addButton(MXit.colorCode(rgb.intValue()), (short) 106).color = rgb.intValue();
                    }
                }
                break;
            case 70:
                // The loaded pages' emoticons with their icons; a chosen row inserts its code (action 88).
                form = new MenuScreen(top, 1311, 0, action);
                for (int i = 0; i < CachePage.pages.size(); i++) {
                    CacheFrame[] frames = ((CachePage) CachePage.pages.elementAt(i)).frames;
                    for (int k = 0; k < frames.length; k++) {
                        ListEntry row = form.addButton(frames[k].code, (short) 88);
                        row.value = frames[k];
                        row.setIconId(CachePage.getIndex(frames[k].code));
                    }
                }
                break;
            case 47:
                // Forward a received file (form 36): a row for each contact; its OK (action 4)
                // forwards the chat's last pressed file to the picked row's contact.
                form = new MenuScreen(top, 1390, 0, 36);
                for (int i = 0; i < Contact.contacts.size(); i++) {
                    Contact contact = (Contact) Contact.contacts.elementAt(i);
                    if (!contact.isGroup() && !contact.isRoom()) {
                        form.addButton(contact.name, (short) 4).value = contact;
                    }
                }
                break;
            case 64:
                if (MainCanvas.getCurrentForm() instanceof ChatScreen && MainCanvas.getCurrentForm().isChat()) {
                    // A chat's options: details, send file, clear history, close.
                    form = new MenuScreen(top, 9, 1, 27);
                    form.addCommandItem(Command.DETAILS.getLabel(), Command.DETAILS);
                    if (room.canReceiveFiles()) {
                        form.addCommandItem(Command.SEND_FILE.getLabel(), Command.SEND_FILE);
                    }
                    form.addButtonById(1319, (short) 99);
                    form.addCommandItem(Command.CLOSE.getLabel(), Command.CLOSE);
                    ok = null;
                    break;
                }
                form = settingsForm(top, action);
                break;
            case 151:   // shown after the registration: it leaves to the contact list
                form = new MenuScreen(MainCanvas.mainForm, action, 0, action);
                break;
            default:
                form = settingsForm(top, action);
                break;
        }
        if (c != null && form.data == null) {
            form.data = c.payload;
        }
        form.addCommand(ok);
        form.addCommand(Command.BACK);
        MainCanvas.instance.pushScreen(form);
    }

    /**
     * Accept an invitation / details of a contact (form 53): name (232 for a group), group, alert
     * level.
     */
    private static MenuScreen contactForm(Screen2 top, Contact contact) {
        MenuScreen form = new MenuScreen(top, contact.name, 0, 53);
        form.data = contact;
        if (!contact.isGroup()) {
            form.addLinkItem(contact.address);
        }
        form.addInputItem(contact.isGroup() ? 232 : Contact.fieldIdFor(0, 9), contact.name, 64, 0);
        form.addContactRows(!contact.isGroup(), contact.group, contact.alertCategory);
        return form;
    }

    /** Shows the form for an id again. */
    public static void reload(int id) {
        showForm(id, null);
    }

    /** The menu a gauge level picks, under parent. */
    public static Screen2 levelMenu(Screen2 parent, int level) {
        MenuScreen menu = new MenuScreen(parent, "", 0, level);
        menu.addCommand(Command.BACK);
        return menu;
    }

    /** Rebuilds the gateway list (screen 25) when it is shown. */
    public static void refreshGatewayList() {
        if (MainCanvas.isTopScreenType(25)) {
            MainCanvas.peekScreen().relayout();
            MainCanvas.requestRedraw(8);
        }
    }

    /** Rebuilds this form's layout from its rows. */
    public void rebuild() {
        stale = false;
        relayout();
    }

    /** Restores the saved focus. */
    public void restoreFocus() {
        if (savedFocus >= 0 && savedFocus < items.size()) {
            setSelectedIndex(savedFocus);
        }
    }

    public void removeSavedPosition() {
        savedFocus = -1;
    }

    // ---------------------------------------------------------------- row builders

    /** Appends e; it belongs to this screen unless it already has a parent row. */
    public void addItem(ListEntry e) {
        if (e.parent == null) {
            e.parent = this;
        }
        items.addElement(e);
        if (focus < 0 && isFocusable(e)) {
            focus = items.size() - 1;
        }
        stale = true;
    }

    private ListEntry add(ListEntry e, int id) {
        e.id = id;
        addItem(e);
        return e;
    }

    private ListEntry addLabel(String text, int id) {
        ListEntry e = new ListEntry(0, text);
        e.setSelected(false);
        return add(e, id);
    }

    /** The row with item id; a header row with the text of that id is appended when there is none. */
    public ListEntry findOrAddById(int id) {
        for (int i = 0; i < items.size(); i++) {
            ListEntry e = (ListEntry) items.elementAt(i);
            if (e.id == id) {
                return e;
            }
        }
        return addLabel(MXit.getString(id), id);
    }

    /** An expandable section header; rows given it as parent show while it has flag 16. */
    public ListEntry addSubtitle(String text) {
        return add(new ListEntry(6, text), MXit.getTextId(text));
    }

    public ListEntry addSubtitle(int id) {
        return add(new ListEntry(6, MXit.getString(id)), id);
    }

    /** A fixed, non-editable text row. */
    public ListEntry addLinkItem(String text) {
        return addLabel(text, -1);
    }

    /**
     * A label row (unless labelId is -1) and a text-input row with the label's id, or the id of the
     * row before it.
     */
    public ListEntry addInputItem(int labelId, String text, int maxSize, int constraints) {
        int id = labelId;
        String label = "";
        if (labelId != -1) {
            label = MXit.getString(labelId);
            addLabel(label, labelId);
        } else if (!items.isEmpty()) {
            ListEntry last = (ListEntry) items.lastElement();
            id = last.id;
            label = last.getText();
        }
        return add(new ListEntry(label, text, maxSize, constraints), id);
    }

    /** A label row and a date row (type 11) showing the date. */
    public ListEntry addDateField(int labelId, int mode, Calendar date) {
        String label = MXit.getString(labelId);
        addLabel(label, labelId);
        DateField field = new DateField(label, mode);
        field.setDate(date.getTime());
        return add(new ListEntry(field), labelId);
    }

    /** An unchecked check-box row (type 3). */
    public ListEntry addCheckBox(int id) {
        ListEntry e = new ListEntry(3, MXit.getString(id));
        e.setChecked(false);
        return add(e, id);
    }

    /** A drop-down choice group (type 14) with no options yet. */
    public ListEntry addChoiceGroup(int id) {
        ListEntry e = new ListEntry(new Vector());
        // 18: the drop-down arrow of the built-in strip.
        e.altIconId = 18;
        return add(e, id);
    }

    /** Appends an option (type 4) with the text of textId to group. */
    public static ListEntry addOptionToGroup(int textId, ListEntry group) {
        ListEntry e = addOptionToGroupByText(MXit.getString(textId), group);
        e.id = textId;
        return e;
    }

    public static ListEntry addOptionToGroupByText(String text, ListEntry group) {
        ListEntry e = new ListEntry(4, text);
        Vector options = (Vector) group.payload;
        e.parent = group;
        e.index = options.size();
        e.id = e.index;
        options.addElement(e);
        group.layout();
        return e;
    }

    /** An option with an icon and an option id. */
    public ListEntry addIconOption(int iconId, int textId, int id, ListEntry group) {
        ListEntry e = addOptionToGroup(textId, group);
        e.setIconId(iconId);
        e.id = id;
        group.layout();
        return e;
    }

    /** An option (type 2) that carries a command. */
    public static ListEntry addCommandOption(int textId, Command c, ListEntry group) {
        ListEntry e = new ListEntry(MXit.getString(textId), c);
        Vector options = (Vector) group.payload;
        e.parent = group;
        e.index = options.size();
        e.id = textId;
        options.addElement(e);
        return e;
    }

    /**
     * For a group: appends a blank option. For an option: makes it its group's choice and closes the
     * drop-down over the form.
     */
    public static void addBlankOption(ListEntry e) {
        if (e.isGroup()) {
            addOptionToGroupByText("", e);
            return;
        }
        if (e.parent instanceof ListEntry) {
            ListEntry group = (ListEntry) e.parent;
            group.selectEntry(e);
            group.layout();
            // A picked account (a row holding its Contact) is handled as the account pick (MainCanvas action 12 on form 5).
            Command.EMPTY.entry = e.value instanceof Contact ? e : group;
            if (group.parent instanceof Screen2 && MainCanvas.peekScreen() != group.parent) {
                MainCanvas.instance.pushScreen((Screen2) group.parent);
            }
        }
    }

    /** A command row (type 2) running action. */
    public ListEntry addButton(String label, short action) {
        return add(new ListEntry(label, new Command(action)), -1);
    }

    public ListEntry addButtonById(int textId, short action) {
        return add(new ListEntry(MXit.getString(textId), new Command(action)), textId);
    }

    /** A row for an existing command. */
    public void addCommandItem(String label, Command c) {
        add(new ListEntry(label, c), -1);
    }

    /** A contact-group row of the main list (type 6); flag 16 means expanded. */
    public ListEntry addGroupEntry(String group) {
        return add(new ListEntry(6, group), -1);
    }

    public void removeItem(ListEntry e) {
        int i = items.indexOf(e);
        if (i < 0) {
            return;
        }
        items.removeElementAt(i);
        if (focus >= items.size() || focus > i) {
            focus--;
        }
        if (focus < 0 && !items.isEmpty()) {
            focus = nextFocusable(-1, 1);
        }
        stale = true;
    }

    public void removeItem(int id) {
        int i = indexOf(id);
        if (i >= 0) {
            removeItem((ListEntry) items.elementAt(i));
        }
    }

    public void clearItems() {
        items.removeAllElements();
        focus = -1;
        scrollOffset = 0;
        stale = true;
    }

    /** Removes all commands; the rows stay. */
    public void clearAll() {
        clearCommands();
    }

    /** The command Back runs. */
    public void setBackCommand(Command c) {
        if (backCommand != null) {
            removeCommand(backCommand);
        }
        backCommand = c;
        addCommand(c);
    }

    /** Redraws the row after its content changed. */
    public void updateEntry(ListEntry e) {
        if (e != null) {
            e.refresh();
        }
        MainCanvas.requestRedraw(8);
    }

    /** Chooses the option at position in the group with item id groupId. */
    public void selectOptionAt(int groupId, int position) {
        ListEntry group = findItem(groupId);
        if (group != null) {
            group.selectIndex(position);
            group.layout();
        }
    }

    // ---------------------------------------------------------------- lookups and state

    public ListEntry getItem(int index) {
        return (ListEntry) items.elementAt(index);
    }

    public int getItemCount() {
        return items.size();
    }

    /** Item index of the row with item id, -1 when none. */
    public int indexOf(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (((ListEntry) items.elementAt(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    /** The row with item id, a field row before a label row of the same id; children searched too. */
    public ListEntry findItem(int id) {
        ListEntry found = null;
        for (int i = 0; i < items.size(); i++) {
            ListEntry e = (ListEntry) items.elementAt(i);
            if (e.id == id && (found == null || e.getType() != 0)) {
                found = e;
            }
        }
        for (int i = 0; found == null && i < items.size(); i++) {
            ListEntry e = (ListEntry) items.elementAt(i);
            if (e.isGroup()) {
                found = e.findById(id);
            }
        }
        return found;
    }

    /** The option with optionId in the group at item index groupIndex. */
    public ListEntry findItemInGroup(int optionId, int groupIndex) {
        if (groupIndex < 0 || groupIndex >= items.size()) {
            return null;
        }
        return getItem(groupIndex).findById(optionId);
    }

    /** First row at index from or later whose value is the object (or whose text equals it). */
    public ListEntry findEntry(Object value, int from) {
        for (int i = Math.max(0, from); i < items.size(); i++) {
            ListEntry e = (ListEntry) items.elementAt(i);
            if (value != null && (value == e.value || value.equals(e.getText()))) {
                return e;
            }
        }
        return null;
    }

    /** The chosen option of the group with item id. */
    public ListEntry getOption(int groupId) {
        ListEntry group = findItem(groupId);
        return group == null ? null : group.getSelected();
    }

    /** First header row (type 0 or 6) at index from or later. */
    public ListEntry findNextHeader(int from) {
        for (int i = Math.max(0, from); i < items.size(); i++) {
            ListEntry e = (ListEntry) items.elementAt(i);
            if (e.getType() == 0 || e.isLink()) {
                return e;
            }
        }
        return null;
    }

    /** Input text of a field; "true"/"false" for a check box; the chosen option's text for a group. */
    public String getFieldText(int id) {
        ListEntry e = findItem(id);
        if (e == null) {
            return null;
        }
        if (e.getType() == 3) {
            return e.isChecked() ? "true" : "false";
        }
        if (e.isGroup()) {
            ListEntry chosen = e.getSelected();
            return chosen == null ? "" : chosen.getText();
        }
        // A value shown without an editor (a link row, as the login name of a registered phone) stands under its heading.
        int next = items.indexOf(e) + 1;
        if (e.getType() == 0 && next < items.size() && getItem(next).id == -1 && getItem(next).getType() == 0) {
            return getItem(next).getText();
        }
        return e.getText();
    }

    public boolean isSelected(int id) {
        ListEntry e = findItem(id);
        return e != null && e.isChecked();
    }

    public ListEntry getSelectedItem() {
        return focus >= 0 && focus < items.size() ? (ListEntry) items.elementAt(focus) : null;
    }

    public int getSelectedIndex() {
        return focus;
    }

    public int toItemIndex(int focusIndex) {
        return focusIndex;
    }

    /** Moves the focus to the row at index and scrolls it into view. */
    public void setSelectedIndex(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        focus = index;
        savedFocus = index;
        ListEntry e = getItem(index);
        int view = bodyHeight();
        int top = e.posY - headerOffset();
        if (top < scrollOffset) {
            scrollOffset = top;
        } else if (top + e.height > scrollOffset + view) {
            scrollOffset = top + e.height - view;
        }
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - view)));
    }

    public void focusItem(ListEntry e) {
        setSelectedIndex(items.indexOf(e));
    }

    /** Activates the focused row. */
    public void select() {
        ListEntry e = getSelectedItem();
        if (e != null) {
            e.activate();
            MainCanvas.requestRedraw(8);
        }
    }

    /** Back is allowed where there is a screen to go back to (for a chat page, the carousel's). */
    public boolean canGoBack() {
        return parent != null || carousel != null && carousel.parent != null;
    }

    /** Key of a carousel page; the screen itself by default. */
    public Object getKey() {
        return this;
    }

    public boolean isCarousel() {
        return false;
    }

    /** Everything but the transient kinds covers the whole canvas. */
    public boolean isFullScreen() {
        return !isTransient(type);
    }

    /** A drop-down over a row of another transient screen, which it must not replace. */
    public boolean isInlineItem() {
        return type == 13 && parent != null && isTransient(parent.type);
    }

    public boolean isListMode() {
        return false;
    }

    public boolean needsRefresh() {
        return stale;
    }

    /** Brings a stale screen up to date as it is shown. */
    public void touch() {
        if (stale) {
            refresh();
        }
    }

    public void refresh() {
        stale = false;
        relayout();
    }

    public void invalidate(boolean all) {
        stale = true;
        if (all) {
            for (int i = 0; i < items.size(); i++) {
                ((ListEntry) items.elementAt(i)).refresh();
            }
        }
    }

    public Bounds getHeaderBounds() {
        return header;
    }

    /** The style of the panel drop-downs and menus are drawn in. */
    public Theme getPopupStyle() {
        return Theme.getStyle(13, 2);
    }

    /** Colour of a panel: 0 frame, 1 foreground, 2 background. */
    public int panelColor(int index, Theme panel) {
        return index == 0 ? panel.frame : index == 1 ? panel.foreground : panel.background;
    }

    public SoftKeyBar getSoftKeyBar() {
        softKeys.height = MXit.customSoftKeys ? softKeyHeight : 0;
        softKeys.top = canvasHeight() - softKeys.height;
        return softKeys;
    }

    public void setTitle(String title) {
        this.title = title;
        MainCanvas.requestRedraw(1);
    }

    public void execute(Command c) {
        if (c == null) {
            return;
        }
        // A command chosen in a menu or drop-down over this screen closes it first.
        Screen2 top = MainCanvas.peekScreen();
        if (top != this && top != null && top.parent == this && isTransient(top.type) && !isTransient(type)) {
            MainCanvas.instance.pushScreen(this);
        }
        // Back on a popup on top (which getVisibleScreen skips) returns to the screen its command
        // carries (a message's form), else to the screen it came from.
        if (c.action == 0 && top == this && isTransient(type) && (parent != null || c.payload instanceof Screen2)) {
            MainCanvas.instance.pushScreen(c.payload instanceof Screen2 ? (Screen2) c.payload : parent);
            return;
        }
        super.execute(c);
    }

    // ---------------------------------------------------------------- layout and painting

    static int canvasWidth() {
        return MainCanvas.instance != null ? MainCanvas.instance.getWidth() : 176;
    }

    static int canvasHeight() {
        return MainCanvas.instance != null ? MainCanvas.instance.getHeight() : 176;
    }

    private int panelWidth() {
        if (type == 13) {
            return popupWidth > 0 ? popupWidth : canvasWidth() - 2 * margin;
        }
        return isTransient(type) ? canvasWidth() - 4 * margin : canvasWidth();
    }

    /** Rows' posY count from the panel's origin, below the header a popup does not draw. */
    private int headerOffset() {
        return type == 13 ? 0 : headerHeight;
    }

    private int bodyTop() {
        return originY + headerOffset();
    }

    private int bodyHeight() {
        int bottom = getSoftKeyBar().top;
        if (isTransient(type)) {
            return Math.max(0, Math.min(contentHeight, bottom - bodyTop()));
        }
        return Math.max(0, bottom - bodyTop());
    }

    private static boolean isVisible(ListEntry e) {
        if (!(e.parent instanceof ListEntry)) {
            return true;
        }
        ListEntry row = (ListEntry) e.parent;
        return row.isGroup() || row.hasFlags(16);
    }

    private static boolean isFocusable(ListEntry e) {
        return isVisible(e) && e.hasFlags(32) && !e.isDivider();
    }

    /** Places the rows one under another and, for menus and dialogs, the panel over the soft keys. */
    public void relayout() {
        if (bodyFont == null) {
            return;
        }
        int width = panelWidth();
        header.extent = headerHeight;
        header.width = width;
        header.font = headerFont;
        body.font = bodyFont;
        body.width = width - 2 * margin;
        body.indent = 0;
        body.textPadding = 0;
        int y = headerOffset();
        for (int i = 0; i < items.size(); i++) {
            ListEntry e = (ListEntry) items.elementAt(i);
            e.posX = (type == 13 ? originX : 0) + margin;
            e.posY = y;
            e.width = body.width;
            if (!isVisible(e)) {
                e.height = 0;
                continue;
            }
            int h = rowHeight;
            if (screenId == 20 && e.value instanceof Contact && MXit.statusLinesEnabled && MXit.avatarMode != 0) {
                h += smallFontHeight + smallFontMargin;
            }
            e.height = h;
            y += h;
        }
        contentHeight = y - headerOffset();
        if (isTransient(type) && type != 13) {
            originX = 2 * margin;
            int room = getSoftKeyBar().top - headerHeight;
            originY = getSoftKeyBar().top - Math.min(contentHeight, room) - headerHeight;
        }
        if (focus >= items.size() || focus >= 0 && !isFocusable(getItem(focus))) {
            focus = nextFocusable(focus >= items.size() ? -1 : focus, 1);
        }
        int view = bodyHeight();
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - view)));
        stale = false;
    }

    /** Paints header, rows and soft-key bar at origin (x, y). */
    public void paintPanel(Graphics g, int x, int y) {
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        int width = panelWidth();
        int bodyTop = y + headerOffset();
        int bodyHeight = bodyHeight();
        Theme style = Theme.getStyle(type, isTransient(type) ? 2 : 1);
        if (type != 13) {
            Theme head = Theme.getStyle(type, 0);
            g.setColor(head.background);
            g.fillRect(x, y, width, headerHeight);
            g.setColor(head.foreground);
            g.setFont(headerFont);
            g.drawString(title == null ? "" : title, x + margin, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(style.background);
        g.fillRect(x, bodyTop, width, bodyHeight);
        g.clipRect(x, bodyTop, width, bodyHeight);
        body.left = x;
        body.width = width - 2 * margin;
        body.focusColor = Theme.color(6);
        g.setFont(bodyFont);
        for (int i = 0; i < items.size(); i++) {
            ListEntry e = (ListEntry) items.elementAt(i);
            if (e.height == 0) {
                continue;
            }
            int top = y + e.posY - scrollOffset;
            if (top + e.height < bodyTop || top > bodyTop + bodyHeight) {
                continue;
            }
            // A group row shows its choice; a contact row draws the contact's extras.
            if (e.isGroup()) {
                e.layout();
            } else if (e.value instanceof Contact) {
                e.selection = e.value;
            }
            if (i == focus) {
                body.top = top;
                body.extent = e.height;
                e.drawFocus(g, this, body);
                g.setColor(Theme.color(7));
            } else {
                g.setColor(style.foreground);
            }
            g.setFont(bodyFont);
            e.draw(g, y - scrollOffset, body.textOffset(e.height), body);
        }
        g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
        if (isTransient(type)) {
            g.setClip(0, 0, canvasWidth(), canvasHeight());
            g.setColor(style.frame);
            g.drawRect(x, y, width - 1, (bodyTop - y) + bodyHeight);
        }
        g.setClip(0, 0, canvasWidth(), canvasHeight());
        SoftKeyBar bar = getSoftKeyBar();
        if (bar.height > 0) {
            bar.paint(g, canvasWidth(), bodyFont);
        }
    }

    // ---------------------------------------------------------------- input

    /** Index of the next focusable row from index in direction step, wrapping; -1 when none. */
    private int nextFocusable(int index, int step) {
        int n = items.size();
        for (int k = 1; k <= n; k++) {
            int i = ((index + step * k) % n + n) % n;
            if (isFocusable((ListEntry) items.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /** UP/DOWN move the focus; LEFT/RIGHT change the option of a focused group. */
    public boolean keyAction(int keyCode, int gameAction) {
        switch (gameAction) {
            case Canvas.UP:
            case Canvas.DOWN: {
                int next = nextFocusable(focus, gameAction == Canvas.UP ? -1 : 1);
                if (next >= 0) {
                    setSelectedIndex(next);
                }
                MainCanvas.requestRedraw(8);
                return true;
            }
            case Canvas.LEFT:
            case Canvas.RIGHT: {
                ListEntry e = getSelectedItem();
                if (e == null || !e.isGroup() || ((Vector) e.payload).isEmpty()) {
                    return false;
                }
                Vector options = (Vector) e.payload;
                ListEntry chosen = e.getSelected();
                int i = chosen == null ? 0 : options.indexOf(chosen);
                i = (i + (gameAction == Canvas.LEFT ? -1 : 1) + options.size()) % options.size();
                e.selectIndex(i);
                e.layout();
                Command.EMPTY.entry = e;
                execute(Command.EMPTY);
                MainCanvas.requestRedraw(8);
                return true;
            }
            default:
                if (keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM9) {
                    scrollOffset = Math.max(0, Math.min(Math.max(0, contentHeight - bodyHeight()),
                        scrollOffset + (keyCode == Canvas.KEY_NUM3 ? -bodyHeight() : bodyHeight())));
                    MainCanvas.requestRedraw(8);
                    return true;
                }
                return false;
        }
    }

    /** A tap: a soft key in the bar, else focus and activate the row under (x, y). */
    public void tapAt(int x, int y) {
        SoftKeyBar bar = getSoftKeyBar();
        if (bar.height > 0 && y >= bar.top) {
            int key = bar.keyAt(x, canvasWidth());
            execute(key == 0 ? MainCanvas.leftCommand : key == 2 ? MainCanvas.cancelCommand
                : MainCanvas.middleCommand != null ? MainCanvas.middleCommand : MainCanvas.leftCommand);
            return;
        }
        int bodyTop = bodyTop();
        if (x < originX || x >= originX + panelWidth() || y < bodyTop || y >= bodyTop + bodyHeight()) {
            if (isTransient(type) && parent != null && y >= bodyTop + bodyHeight() || y < originY) {
                MainCanvas.instance.pushScreen(parent);
            }
            return;
        }
        int contentY = y - originY + scrollOffset;
        for (int i = 0; i < items.size(); i++) {
            ListEntry e = (ListEntry) items.elementAt(i);
            if (e.height > 0 && contentY >= e.posY && contentY < e.posY + e.height) {
                if (isFocusable(e)) {
                    setSelectedIndex(i);
                    select();
                }
                return;
            }
        }
    }

    public void onDrag() {
        MainCanvas.requestRedraw(8);
    }

    /** Scrolls the content with the pointer; true when it moved. */
    public boolean drag(int x, int y, int pressY) {
        if (pressY != dragPressY) {
            dragPressY = pressY;
            lastDragY = pressY;
        }
        int old = scrollOffset;
        scrollOffset = Math.max(0, Math.min(Math.max(0, contentHeight - bodyHeight()), scrollOffset + lastDragY - y));
        lastDragY = y;
        return scrollOffset != old;
    }

    /** Scrolls on by the flung distance; true when it scrolled. */
    public boolean fling(int distance, long ms, boolean down) {
        int old = scrollOffset;
        int step = distance / 2;
        scrollOffset = Math.max(0, Math.min(Math.max(0, contentHeight - bodyHeight()),
            scrollOffset + (down ? -step : step)));
        dragPressY = -1;
        MainCanvas.requestRedraw(8);
        return scrollOffset != old;
    }

    public void release(int y, int pressY) {
        dragPressY = -1;
    }

    /** One step of a held UP or DOWN key. */
    public void scroll(int keyCode) {
        int action = MainCanvas.instance.getGameAction(keyCode);
        if (action == Canvas.UP || action == Canvas.DOWN) {
            keyAction(keyCode, action);
        }
    }

    public void scrollFast(int keyCode) {
        scroll(keyCode);
        scroll(keyCode);
    }

    public void onKeyReleased() {
        MainCanvas.lastKeyCode = 0;
    }

    /** The text of the row after the row with item id (the value under a header), or null. */
    public String getValueUnder(int id) {
        int i = indexOf(id);
        return i < 0 || i + 1 >= items.size() ? null : getItem(i + 1).getText();
    }

    /** The group (273: None and every group) and alert level (296) choices of the contact forms. */
    private void addContactRows(boolean withGroup, String group, int alertCategory) {
        if (withGroup) {
            findOrAddById(273);
            ListEntry groups = addChoiceGroup(273);
            groups.selectEntry(addOptionToGroup(230, groups));
            for (int i = 0; i < Contact.contacts.size(); i++) {
                Contact g = (Contact) Contact.contacts.elementAt(i);
                if (g.isGroup()) {
                    ListEntry option = addOptionToGroupByText(g.group, groups);
                    if (g.group.equals(group)) {
                        groups.selectEntry(option);
                    }
                }
            }
        }
        findOrAddById(296);
        ListEntry levels = addChoiceGroup(296);
        for (int i = 0; i < 3; i++) {
            ListEntry option = addOptionToGroup(416 + i, levels);
            if (i == alertCategory) {
                levels.selectEntry(option);
            }
        }
    }

    /**
     * The accounts on other networks (form 162, screen 25): a row per network index opens its login
     * form 8 (name at item 1, password at item 3, OK carrying the index); the list's commands connect,
     * disconnect (actions 165 / 166) and remove (action 22) the selected network's account.
     */
    private static MenuScreen gatewayList(Screen2 parent) {
        MenuScreen list = new MenuScreen(parent, 637, 0, 25);
        for (int i = 1; Contact.isNetwork(i); i++) {
            MenuScreen login = new MenuScreen(list, 1077, 0, 8);
            login.addInputItem(638, MXit.getAccountUser(i), 64, 0);
            login.addInputItem(242, "", 64, TextField.PASSWORD);
            Command ok = new Command(3, 4, 3, (short) 4);
            ok.payload = new Integer(i);
            login.addCommand(ok);
            login.addCommand(Command.BACK);
            String user = MXit.getAccountUser(i);
            Command open = new Command((short) 7);
            open.payload = login;
            list.add(new ListEntry(i + " " + (MXit.isRegistered(i) ? user : MXit.getString(1077)), open), -1).index = i;
        }
        list.addCommand(new Command(1380, (short) 165));
        list.addCommand(new Command(1381, (short) 166));
        list.addCommand(new Command(1074, (short) 22));
        return list;
    }

    /**
     * The picker of registration level 0 country (screen 97), 1 language (98) or 2 region (99): group
     * 620 + level holds the code of each entry ("name|code", or a name alone) that action 175 + level
     * looks up; the current one is chosen.
     */
    private static MenuScreen picker(Screen2 top, int level) {
        MainCanvas canvas = MainCanvas.instance;
        String[] entries = level == 0 ? canvas.countryEntries : level == 1 ? canvas.languageEntries : canvas.regionEntries;
        String current = level == 0 ? canvas.countryCode : level == 1 ? canvas.languageCode : canvas.regionCode;
        MenuScreen form = new MenuScreen(top, level == 0 ? 623 : level == 1 ? 625 : 632, 0, 97 + level);
        ListEntry group = form.addChoiceGroup(620 + level);
        for (int i = 0; entries != null && i < entries.length; i++) {
            String code = entries[i].substring(entries[i].indexOf('|') + 1);
            ListEntry option = addOptionToGroupByText(code, group);
            if (MXit.sameText(code, current)) {
                group.selectEntry(option);
            }
        }
        return form;
    }

    /**
     * Login options (form 64): remember password 284, remember user name 285, the login mode 387
     * (the connection of account slot 4: 0 socket, 1 HTTP) and the accounts on other networks (162).
     */
    private static MenuScreen loginOptions(Screen2 top) {
        MenuScreen form = new MenuScreen(top, 387, 0, 64);
        form.addCheckBox(284).setChecked(MXit.rememberPassword);
        form.addCheckBox(285).setChecked(MXit.rememberUser);
        form.findOrAddById(387);
        ListEntry modes = form.addChoiceGroup(387);
        ListEntry socket = addOptionToGroup(1382, modes);
        ListEntry http = addOptionToGroup(1383, modes);
        modes.selectEntry(MXit.loginMode == 1 ? http : socket);
        form.addButtonById(637, (short) 162);
        return form;
    }

    /**
     * Options (form 26): keep alive 43, log in automatically 44, hash shortcuts 303, and the proxy
     * form 106 (host 160, port 361, direct connection 161 ticked when it is off) with its OK.
     */
    private static MenuScreen connectionForm(Screen2 top) {
        MenuScreen form = new MenuScreen(top, 9, 0, 26);
        form.addCheckBox(43).setChecked(MXit.keepAlive);
        form.addCheckBox(44).setChecked(MXit.rememberPassword);
        form.addCheckBox(303).setChecked(MXit.hashShortcutsEnabled);
        MenuScreen proxy = new MenuScreen(form, 160, 0, 106);
        proxy.addInputItem(160, MXit.proxyHost, 64, 0);
        proxy.addInputItem(361, MXit.proxyPort, 16, TextField.NUMERIC);
        proxy.addCheckBox(161).setChecked(!MXit.directConnection);
        proxy.addCommand(Command.OK);
        proxy.addCommand(Command.BACK);
        form.add(new ListEntry(MXit.getString(160), proxy), -1);
        return form;
    }

    /**
     * Wallpapers (form 56): group 347 with one option per stored wallpaper (triples of
     * MXit.wallpapers, file name at + 1), then a row per wallpaper (its index) and per cached page,
     * which DELETE removes.
     */
    private static MenuScreen filesForm(Screen2 top) {
        MenuScreen form = new MenuScreen(top, 411, 0, 56);
        form.findOrAddById(347);
        ListEntry group = form.addChoiceGroup(347);
        for (int i = 0; i + 2 < MXit.wallpapers.size(); i += 3) {
            String name = String.valueOf(MXit.wallpapers.elementAt(i + 1));
            ListEntry option = addOptionToGroupByText(name, group);
            if (option.index == MXit.wallpaperIndex) {
                group.selectEntry(option);
            }
            form.add(new ListEntry(name, (Command) null), -1).index = option.index;
        }
        for (int i = 0; CachePage.pages != null && i < CachePage.pages.size(); i++) {
            CachePage page = (CachePage) CachePage.pages.elementAt(i);
            form.add(new ListEntry(page.name, (Command) null), -1).value = page;
        }
        return form;
    }

    /**
     * Alert level (screen 105): per event (0 message 441, 1 invitation 369, 2 presence 364) its form
     * 109 + event with sound 395 and vibrate 42, and under it per contact alert level (416-418) the
     * form 112 + 3 * level + event (data {level, event}): alert on 308 and tone 307 (0 none).
     */
    private static MenuScreen alertMenu(Screen2 top) {
        MenuScreen menu = new MenuScreen(top, 296, 0, 105);
        int[] events = {441, 369, 364};
        for (int e = 0; e < events.length; e++) {
            MenuScreen notify = new MenuScreen(menu, events[e], 0, 109 + e);
            ListEntry sound = notify.addCheckBox(395);
            sound.setChecked(MXit.notifySound[e]);
            sound.index = e;
            ListEntry vibrate = notify.addCheckBox(42);
            vibrate.setChecked(MXit.notifyVibrate[e]);
            vibrate.index = e;
            for (int level = 0; level < 3; level++) {
                MenuScreen alert = new MenuScreen(notify, 416 + level, 0, 112 + 3 * level + e);
                alert.data = new int[] {level, e};
                alert.addCheckBox(308).setChecked(MXit.alertOn[level][e]);
                alert.findOrAddById(307);
                ListEntry tones = alert.addChoiceGroup(307);
                addOptionToGroupByText(MXit.getString(230), tones);
                for (int t = 1; t <= MXit.tones.length; t++) {
                    addOptionToGroupByText(MXit.getString(307) + " " + t, tones);
                }
                tones.selectIndex(MXit.alertTone[level][e]);
                alert.addCommand(Command.BACK);
                notify.add(new ListEntry(MXit.getString(416 + level), alert), -1);
            }
            notify.addCommand(Command.BACK);
            menu.add(new ListEntry(MXit.getString(events[e]), notify), -1);
        }
        return menu;
    }

    /**
     * The form of action 174, the display options (form 23): one check row for each option the change
     * handler reads by id (fonts carry their Font); of 64 the Options form 26; any other action gets a
     * form with its title text.
     */
    private static MenuScreen settingsForm(Screen2 top, int action) {
        if (action == 64) {
            return connectionForm(top);
        }
        if (action != 174) {
            return new MenuScreen(top, action, 0, action);
        }
        MenuScreen form = new MenuScreen(top, 278, 0, 23);
        int[] ids = {84, 126, 129, 131, 283, 83, 151, 152, 153, 393, 394, 280, 281, 282, 448};
        int size = MXit.fontSize == 0 ? Font.SIZE_MEDIUM : MXit.fontSize;
        boolean[] on = {MXit.altIcons, MXit.customEditor && MXit.editorActive, MXit.carouselEnabled,
                MXit.showClock, MXit.vibrateEnabled, MXit.backupEnabled, MXit.avatarMode == 0,
                MXit.avatarMode == 1, MXit.avatarMode == 2, MXit.orderMode == 0, MXit.orderMode == 1,
                size == Font.SIZE_SMALL, size == Font.SIZE_MEDIUM, size == Font.SIZE_LARGE, MXit.touchEnabled};
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        for (int i = 0; i < ids.length - (MXit.touchSupported ? 0 : 1); i++) {
            ListEntry e = form.addCheckBox(ids[i]);
            e.setChecked(on[i]);
            if (ids[i] >= 280 && ids[i] <= 282) {
                e.value = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, sizes[ids[i] - 280]);
            }
        }
        return form;
    }
}

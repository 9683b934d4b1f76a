/*
 * A self-drawn text view made of display rows: a conversation with a contact, the home chat, the list
 * of stored events and the message dialogs (some callers name it Channel or QueryScreen).
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ChatScreen extends MenuScreen {
    /**
     * Row kinds. A row is a char[][]: segment 0 is {kind, style}, segment 1 the text; a progress
     * row's segment 1 is {bytes high, bytes low, text...} (see buildLine). A "part" handed to
     * insertLines is such a row, so takeLines gives back the rows themselves.
     */
    private static final char HEADER = 'h', TEXT = 't', INFO = 'i', BUTTON = 'b', PROGRESS = 'p';

    /** Commands of button rows, by row (rows hash by identity). */
    private static final Hashtable buttons = new Hashtable();

    /** Chat partner; null for the home chat, dialogs and lists. */
    public Contact contact;
    /** Display rows, oldest first. */
    public Vector lines = new Vector();
    /** Colour put before outgoing text; -1 = none. */
    public int textColor = -1;
    /** Mode picked from a list for this chat (action 108). */
    public int mode;

    private int capacity = 500;
    private Command lastCommand;
    /** Rows of a link's echo, appended by flushPending. */
    private Vector pending;
    private boolean active = true;
    private boolean unread;
    private boolean dialog;
    /** Index of the focused button row, or -1. */
    private int button = -1;
    /** Content y of each row, content height, visible height, on-screen body top, last maximum scroll. */
    private int[] tops = new int[0];
    private int total, view, viewTop, lastMax;
    private int measuredWidth;
    private Font measuredFont;
    private final Hashtable heights = new Hashtable();

    public ChatScreen(Screen2 parent, int titleId, int type, int screenId) {
        super(parent, titleId, type, screenId);
    }

    public ChatScreen(Screen2 parent, String title, int type, int screenId) {
        super(parent, title, type, screenId);
    }

    /** The conversation with a contact (built by Contact.getChannel). */
    public ChatScreen(Contact contact) {
        super(null, contact.name, 9, 9);
        this.contact = contact;
        // Reply opens the input for this chat (action 9); replyCommand's action 26 starts a new registration.
        addCommand(new Command(1317, 4, 3, (short) 9));
        addCommand(Command.chatOptionsCommand);
    }

    public void setCapacity(int rows) {
        capacity = rows;
        trim();
    }

    public boolean isChat() {
        return contact != null;
    }

    public Object getKey() {
        return contact != null ? (Object) contact : this;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Pop-up message box: its text is centred. */
    public void setupDialog() {
        dialog = true;
    }

    /** Markup put before the text of a plain dialog (an alert uses MenuScreen.getRootLabel()). */
    public String getPrefix() {
        return "";
    }

    public void setTitleId(int id) {
        setTitle(MXit.getString(id));
    }

    /** Replaces the content by this text. */
    public void setText(String text) {
        clearHistory();
        addRows(TEXT, 0, text, null);
        repaint();
    }

    public void setTextId(int id) {
        setText(MXit.getString(id));
    }

    /** The content box; width sizes buttons. */
    public Bounds getLayout() {
        Bounds b = new Bounds();
        b.width = canvasWidth() - 8;
        b.font = bodyFont;
        return b;
    }

    /** Content changed elsewhere: show it again. */
    public void refresh() {
        super.refresh();
        repaint();
    }

    /** Drops all rows and all commands. */
    public void clear() {
        clearHistory();
        clearCommands();
    }

    /** Drops the conversation rows; commands stay. */
    public void clearHistory() {
        for (int i = 0; i < lines.size(); i++) {
            buttons.remove(lines.elementAt(i));
        }
        lines.removeAllElements();
        heights.clear();
        scrollOffset = lastMax = 0;
        button = -1;
        repaint();
    }

    /** Marks unread content; the carousel then lists this page's key until it is shown. */
    public void markUnread(int level) {
        if (MainCanvas.getCurrentForm() == this) {
            return;
        }
        unread = true;
        CarouselScreen carousel = MainCanvas.historyPanel;
        if (carousel != null && !carousel.unreadKeys.contains(getKey())) {
            carousel.unreadKeys.addElement(getKey());
        }
    }

    // ------------------------------------------------------------------ adding content

    /** Renders a message into rows at the end (type 0 contact, 1 self, 2 prepared, 4 status, -1 info). */
    public void appendMessage(Contact c, Callback m, int type) {
        remember(m, addMessageRows(c, m.text, type));
    }

    /** Same, with m already rendered by Callback.render (its text, or a Vector of rows). */
    public void addMessage(Contact c, Callback m, int type, Object rendered) {
        if (rendered instanceof Vector && ((Vector) rendered).size() > 0) {
            remember(m, insertLines(null, (Vector) rendered, 0, -1));
        } else if (rendered instanceof String) {
            remember(m, addMessageRows(c, (String) rendered, type));
        } else {
            appendMessage(c, m, type);
        }
    }

    public void addMessage(Contact c, String text, int type) {
        addMessageRows(c, text, type);
    }

    /** An informational line (e.g. "inactive", the last message, who invited). */
    public void showText(String text, int type) {
        addRows(INFO, type, text, null);
        repaint();
    }

    /** A notice that stands for a message's rows, followed by those rows when given. */
    public void addNotice(String text, Object rendered) {
        showText(text, -1);
        if (rendered instanceof Vector) {
            insertLines(null, (Vector) rendered, 0, -1);
        }
    }

    /** One message without a sender line. */
    public void addItem(Callback m) {
        remember(m, addRows(TEXT, 0, m.text, null));
        repaint();
    }

    public static void appendHeader(int style, int icon, String from, String to, int time, Vector parts) {
        parts.addElement(row(HEADER, style, from + " > " + to));
    }

    public static void appendText(String text, Callback owner, Vector parts) {
        char[][] row = row(TEXT, 0, text);
        if (owner != null && owner.key == null) {
            owner.key = row;
            owner.count = 1;
        }
        parts.addElement(row);
    }

    /** A button row that issues Command(action) carrying payload. */
    public static void appendButton(String label, short action, Object payload, int width, Vector parts) {
        Command c = new Command(action);
        c.payload = payload;
        char[][] row = row(BUTTON, 0, label);
        buttons.put(row, c);
        parts.addElement(row);
    }

    /** Inserts parts (rows) at row index at (-1 = end); returns the new rows. */
    public Vector insertLines(Object unused, Vector parts, int unused2, int at) {
        Vector rows = new Vector();
        int pos = at < 0 || at > lines.size() ? lines.size() : at;
        for (int i = 0; i < parts.size(); i++) {
            lines.insertElementAt(parts.elementAt(i), pos++);
            rows.addElement(parts.elementAt(i));
        }
        trim();
        repaint();
        return rows;
    }

    /** The parts of count rows starting at firstRow. */
    public Vector takeLines(char[][] firstRow, int count) {
        Vector parts = new Vector();
        int start = lines.indexOf(firstRow);
        for (int i = start; start >= 0 && i < start + count && i < lines.size(); i++) {
            parts.addElement(lines.elementAt(i));
        }
        return parts;
    }

    public void removeLines(char[][] firstRow, int count, boolean a, boolean b, boolean c) {
        int start = lines.indexOf(firstRow);
        for (int i = 0; start >= 0 && i < count && start < lines.size(); i++) {
            lines.removeElementAt(start);
        }
        button = -1;
    }

    /**
     * A file line (kind 110) or upload progress line (kind 108) in this chat: text, then text2 below
     * it. Returns the segment that updateProgress writes the bytes sent into.
     */
    public char[] buildLine(int kind, String text, int value, String text2, int extra) {
        String s = text2 == null || text2.length() == 0 ? text : text + "\n" + text2;
        char[] seg = new char[s.length() + 2];
        s.getChars(0, s.length(), seg, 2);
        updateProgress(value, seg);
        char[][] row = {{PROGRESS, (char) kind}, seg};
        insertLines(null, vector(row), 0, -1);
        return seg;
    }

    public static void updateProgress(int bytesSent, char[] segment) {
        segment[0] = (char) (bytesSent >>> 16);
        segment[1] = (char) bytesSent;
    }

    /** Shows the state of a transfer in the chat that shows its progress. */
    public static void showTransferStatus(ContactData file, String text) {
        Contact c = file.sender != null ? file.sender : file.recipient;
        if (c != null) {
            c.getChannel().showText(text, -1);
        }
    }

    public Command getLastCommand() {
        return lastCommand;
    }

    public boolean hasPending() {
        return pending != null;
    }

    /** Appends the echo prepared when a link was chosen. */
    public void flushPending() {
        Vector rows = pending;
        pending = null;
        insertLines(null, rows, 0, -1);
    }

    private void remember(Callback m, Vector rows) {
        if (rows.size() > 0) {
            m.key = rows.firstElement();
            m.count = rows.size();
        }
    }

    private Vector addMessageRows(Contact c, String text, int type) {
        if (type != 0 && type != 1 && type != 2) {
            Vector rows = addRows(INFO, type, text, null);
            repaint();
            return rows;
        }
        String from = type == 0 ? (c != null ? c.name : "") : MXit.self.name;
        Vector rows = addRows(HEADER, type, from, null);
        addRows(TEXT, type, text, rows);
        repaint();
        return rows;
    }

    /** Adds the rows of one text; a "$label$" link becomes a button row that sends the label. */
    private Vector addRows(char kind, int style, String text, Vector rows) {
        if (rows == null) {
            rows = new Vector();
        }
        Vector parts = new Vector();
        StringBuffer plain = new StringBuffer();
        int i = 0;
        int a;
        int b;
        while (text != null && (a = text.indexOf('$', i)) >= 0 && (b = text.indexOf('$', a + 1)) > a) {
            plain.append(text.substring(i, a)).append(text.substring(a + 1, b));
            parts.addElement(text.substring(a + 1, b));
            i = b + 1;
        }
        if (text != null) {
            plain.append(text.substring(i));
        }
        Vector rendered = vector(row(kind, style, plain.toString()));
        for (int k = 0; k < parts.size(); k++) {
            appendButton((String) parts.elementAt(k), (short) 30, parts.elementAt(k), 0, rendered);
        }
        Vector added = insertLines(null, rendered, 0, -1);
        for (int k = 0; k < added.size(); k++) {
            rows.addElement(added.elementAt(k));
        }
        return rows;
    }

    private static char[][] row(char kind, int style, String text) {
        return new char[][] {{kind, (char) style}, (text == null ? "" : text).toCharArray()};
    }

    private static Vector vector(Object o) {
        Vector v = new Vector();
        v.addElement(o);
        return v;
    }

    private void trim() {
        while (lines.size() > capacity) {
            buttons.remove(lines.elementAt(0));
            heights.remove(lines.elementAt(0));
            lines.removeElementAt(0);
        }
    }

    private void repaint() {
        if (MainCanvas.getCurrentForm() == this) {
            MainCanvas.requestRedraw(8);
        }
    }

    // ------------------------------------------------------------------ drawing

    private static String text(char[][] row) {
        if (row[0][0] != PROGRESS) {
            return new String(row[1]);
        }
        String s = new String(row[1], 2, row[1].length - 2);
        if (row[0][1] == 108) {
            s = s + " (" + (((row[1][0] << 16) | row[1][1]) / 1024) + " KB)";
        }
        return s;
    }

    private int textWidth() {
        return (isTransient(type) ? canvasWidth() - 4 * margin : canvasWidth()) - 2 * margin - 4;
    }

    /** Measures every row; tops[i] is row i's content y, total the content height. */
    private void measure() {
        int width = textWidth();
        if (width != measuredWidth || bodyFont != measuredFont) {
            heights.clear();
            measuredWidth = width;
            measuredFont = bodyFont;
        }
        int n = lines.size();
        if (tops.length != n) {
            tops = new int[n];
        }
        int y = 0;
        for (int i = 0; i < n; i++) {
            char[][] row = (char[][]) lines.elementAt(i);
            Integer h = (Integer) heights.get(row);
            if (h == null || row[0][0] == PROGRESS) {
                int rh = bodyFont.getHeight();
                h = new Integer(row[0][0] == BUTTON ? rh + 6 : wrap(text(row), bodyFont, width).size() * rh + 2);
                heights.put(row, h);
            }
            tops[i] = y;
            y += h.intValue();
        }
        total = y;
    }

    /** Start and end offsets of each line of text broken to fit width (at spaces where possible). */
    static Vector wrap(String s, Font f, int width) {
        Vector out = new Vector();
        int n = s.length();
        int start = 0;
        do {
            int end = start;
            int space = -1;
            int w = 0;
            while (end < n && s.charAt(end) != '\n') {
                w += f.charWidth(s.charAt(end));
                if (w > width && end > start) {
                    break;
                }
                if (s.charAt(end) == ' ') {
                    space = end;
                }
                end++;
            }
            int next = end < n && s.charAt(end) == '\n' ? end + 1 : end;
            if (end < n && s.charAt(end) != '\n' && space > start) {
                end = next = space + 1;
            }
            out.addElement(new int[] {start, end});
            start = next;
        } while (start < n);
        return out;
    }

    /** The body holds the rows, not ListEntry items; a dialog is as high as its text. */
    public void relayout() {
        int offset = scrollOffset;
        super.relayout();
        if (lines == null || bodyFont == null) {
            return;
        }
        scrollOffset = offset;
        measure();
        contentHeight = total;
        if (isTransient(type)) {
            int bottom = getSoftKeyBar().top;
            scrollY = bottom - Math.min(total, bottom - headerHeight) - headerHeight;
        }
    }

    /** Header and soft keys as any MenuScreen, then the visible rows; the newest stay in view. */
    public void paintPanel(Graphics g, int x, int y) {
        super.paintPanel(g, x, y);
        measure();
        int width = textWidth();
        int top = y + headerHeight;
        int bottom = getSoftKeyBar().top;
        int hidden = 0;
        Screen2 s = MainCanvas.peekScreen();
        if (s instanceof ContactScreen && s.screenId == 7 && s.parent == this) {
            hidden = ((ContactScreen) s).boxHeight();
        }
        if (isTransient(type)) {
            bottom = Math.min(bottom, top + total);
        }
        view = bottom - hidden - top;
        viewTop = top;
        int max = Math.max(0, total - view);
        if (scrollOffset >= lastMax) {
            scrollOffset = max;
        }
        scrollOffset = Math.min(scrollOffset, max);
        lastMax = max;
        contentHeight = total + hidden;
        g.clipRect(x, top, width + 2 * margin + 4, Math.max(0, view));
        Font f = bodyFont;
        int h = f.getHeight();
        for (int i = 0; i < Math.min(lines.size(), tops.length); i++) {
            int rowY = top - scrollOffset + tops[i];
            if (rowY > bottom || top - scrollOffset + (i + 1 < tops.length ? tops[i + 1] : total) < top) {
                continue;
            }
            char[][] row = (char[][]) lines.elementAt(i);
            String str = text(row);
            char kind = row[0][0];
            int left = x + margin + 2;
            if (kind == BUTTON) {
                int w = f.stringWidth(str) + 12;
                g.setColor(Theme.color(i == button ? 6 : 12));
                g.fillRoundRect(left, rowY + 1, w, h + 4, 6, 6);
                g.setColor(Theme.color(5));
                g.drawRoundRect(left, rowY + 1, w, h + 4, 6, 6);
                g.setColor(Theme.color(1));
                g.setFont(f);
                g.drawString(str, left + 6, rowY + 3, Graphics.TOP | Graphics.LEFT);
                continue;
            }
            g.setFont(kind == HEADER ? Font.getFont(f.getFace(), Font.STYLE_BOLD, f.getSize())
                : kind == INFO ? Font.getFont(f.getFace(), Font.STYLE_ITALIC, f.getSize()) : f);
            g.setColor(kind == HEADER ? Theme.color(row[0][1] == 0 ? 4 : 5)
                : kind == INFO ? Theme.color(28) : Theme.color(1));
            Vector parts = wrap(str, f, width);
            for (int k = 0; k < parts.size(); k++) {
                int[] p = (int[]) parts.elementAt(k);
                int lx = dialog ? left + (width - f.substringWidth(str, p[0], p[1] - p[0])) / 2 : left;
                g.drawSubstring(str, p[0], p[1] - p[0], lx, rowY + k * h, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, canvasWidth(), canvasHeight());
        if (MainCanvas.getCurrentForm() == this) {
            unread = false;
        }
    }

    // ------------------------------------------------------------------ input

    /** UP/DOWN move to the next button near the view, else scroll; other keys as any MenuScreen. */
    public boolean keyAction(int keyCode, int gameAction) {
        if (gameAction != 1 && gameAction != 6) {
            return super.keyAction(keyCode, gameAction);
        }
        int step = bodyFont.getHeight() * 2;
        int dir = gameAction == 1 ? -1 : 1;
        int start = scrollOffset;
        int i = button >= 0 ? button + dir : dir > 0 ? 0 : lines.size() - 1;
        for (; i >= 0 && i < lines.size() && i < tops.length; i += dir) {
            if (((char[][]) lines.elementAt(i))[0][0] == BUTTON) {
                if (dir > 0 ? tops[i] >= start && tops[i] < start + view + step
                    : tops[i] < start + view && tops[i] >= start - step) {
                    button = i;
                    if (tops[i] < start || tops[i] + step > start + view) {
                        scrollBy(dir * step);
                    }
                    MainCanvas.requestRedraw(8);
                    return true;
                }
                if (dir > 0 ? tops[i] >= start + view + step : tops[i] < start - step) {
                    break;
                }
            }
        }
        button = -1;
        scrollBy(dir * step);
        return true;
    }

    private void scrollBy(int dy) {
        scrollOffset = Math.max(0, Math.min(lastMax, scrollOffset + dy));
        MainCanvas.requestRedraw(8);
    }

    /** FIRE: the focused button, else the left command (reply, or a dialog's first command). */
    public void select() {
        if (button >= 0 && button < lines.size()) {
            press((char[][]) lines.elementAt(button));
        } else {
            execute(MainCanvas.leftCommand);
        }
    }

    /** A tap on a button row presses it; the soft keys as any MenuScreen. */
    public void tapAt(int x, int y) {
        if (y >= getSoftKeyBar().top || y < viewTop) {
            super.tapAt(x, y);
            return;
        }
        for (int i = Math.min(tops.length, lines.size()) - 1; i >= 0; i--) {
            if (viewTop - scrollOffset + tops[i] <= y) {
                button = i;
                press((char[][]) lines.elementAt(i));
                return;
            }
        }
    }

    private void press(char[][] row) {
        Command c = (Command) buttons.get(row);
        if (c == null || !active) {
            return;
        }
        lastCommand = c;
        if (c.payload instanceof String && contact != null) {
            pending = vector(row(HEADER, 1, MXit.self.name));
            pending.addElement(row(TEXT, 1, (String) c.payload));
        }
        execute(c);
    }
}

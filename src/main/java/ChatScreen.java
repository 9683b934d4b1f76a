/*
 * A self-drawn text view made of display rows: a conversation with a contact, the home chat, the list
 * of stored events and the message dialogs.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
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
    private int focusedButton = -1;
    /** Content y of each row, content height, visible height, on-screen body top, last maximum scroll. */
    private int[] rowTops = new int[0];
    private int totalHeight, viewHeight, viewTop, lastMaxScroll;
    private int measuredWidth;
    private Font measuredFont;
    private final Hashtable heights = new Hashtable();

    public ChatScreen(Screen2 parent, int titleId, int type, int screenId) {
        super(parent, titleId, type, screenId);
    }

    public ChatScreen(Screen2 parent, String title, int type, int screenId) {
        super(parent, title, type, screenId);
    }

    /** The conversation with a contact (built by Contact.getChat). */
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

    /** Markup put before the text of a plain dialog (an alert uses MenuScreen.getErrorPrefix()). */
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
    public Bounds getContentBounds() {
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
        scrollOffset = lastMaxScroll = 0;
        focusedButton = -1;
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
        if (m.attachment != null && type == 0) {
            // A received file's commands: download (57), open (67), delete (68), details (69) and
            // forward (47: form 36 of the contacts, whose OK forwards the last pressed file).
            Vector parts = new Vector();
            int[] labels = {78, 56, 4, 1312, 1390};
            short[] actions = {57, 67, 68, 69, 47};
            for (int i = 0; i < labels.length; i++) {
                appendButton(MXit.getString(labels[i]), actions[i], m.attachment, 0, parts);
            }
            insertLines(null, parts, 0, -1);
        }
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
        if (owner != null && owner.firstRow == null) {
            owner.firstRow = row;
            owner.rowCount = 1;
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
        focusedButton = -1;
    }

    /**
     * A file line (kind 110) or upload progress line (kind 108) in this chat: text, then detail below
     * it. Returns the segment that updateProgress writes the bytes sent into.
     */
    public char[] buildLine(int kind, String text, int bytesSent, String detail, int extra) {
        String s = detail == null || detail.length() == 0 ? text : text + "\n" + detail;
        char[] seg = new char[s.length() + 2];
        s.getChars(0, s.length(), seg, 2);
        updateProgress(bytesSent, seg);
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
            c.getChat().showText(text, -1);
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
            m.firstRow = rows.firstElement();
            m.rowCount = rows.size();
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
        int linkStart;
        int linkEnd;
        while (text != null && (linkStart = text.indexOf('$', i)) >= 0 && (linkEnd = text.indexOf('$', linkStart + 1)) > linkStart) {
            plain.append(text.substring(i, linkStart)).append(text.substring(linkStart + 1, linkEnd));
            parts.addElement(text.substring(linkStart + 1, linkEnd));
            i = linkEnd + 1;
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

    /**
     * The text as drawn: the format markup left out and each emoticon code one character. Each of
     * its characters has marks: bits 0-2 the Font style bits (bold from "*", italic from "/",
     * underlined from "_", each opened at a word's start and closed by its next marker), bits 3-5
     * the size step plus 2 (".+" bigger, ".-" smaller, to the end), bit 6 a colour in bits 8-31
     * ("#RRGGBB" up to "#??????"), bit 7 an emoticon whose icon id is in bits 8-31.
     * Returns {the text, its marks}.
     */
    static Object[] markup(String s) {
        StringBuffer out = new StringBuffer();
        int[] marks = new int[s.length()];
        int style = 2 << 3;
        int color = -1;
        boolean start = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String code = "";
            for (Enumeration e = CachePage.indexByKey.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                if (key.length() > code.length() && s.startsWith(key, i)) {
                    code = key;
                }
            }
            int bit = c == '*' ? Font.STYLE_BOLD : c == '/' ? Font.STYLE_ITALIC : c == '_' ? Font.STYLE_UNDERLINED : 0;
            if (code.length() > 0) {
                marks[out.length()] = CachePage.getIndex(code) << 8 | 128;
                out.append(c);
                i += code.length() - 1;
                start = false;
            } else if (bit != 0 && ((style & bit) != 0 || start && s.indexOf(c, i + 1) > i)) {
                style ^= bit;
            } else if (c == '.' && (s.startsWith("+", i + 1) || s.startsWith("-", i + 1))) {
                style = style & ~(7 << 3) | Math.max(0, Math.min(4, (style >> 3) + (s.charAt(++i) == '+' ? 1 : -1))) << 3;
            } else if (s.startsWith("#??????", i)) {
                color = -1;
                i += 6;
            } else if (c == '#' && i + 7 <= s.length() && hex(s.substring(i + 1, i + 7)) >= 0) {
                color = hex(s.substring(i + 1, i + 7));
                i += 6;
            } else {
                marks[out.length()] = style | (color >= 0 ? color << 8 | 64 : 0);
                out.append(c);
                start = c == ' ' || c == '\t' || c == '\r' || c == '\n';
            }
        }
        return new Object[] {out.toString(), marks};
    }

    /** The font a row's text is drawn in before its markup: bold for headers, italic for notices. */
    private static Font base(char kind, Font f) {
        return kind == HEADER ? Font.getFont(f.getFace(), Font.STYLE_BOLD, f.getSize())
            : kind == INFO ? Font.getFont(f.getFace(), Font.STYLE_ITALIC, f.getSize()) : f;
    }

    /** The value of six hex digits, or -1. */
    private static int hex(String digits) {
        try {
            return Integer.parseInt(digits, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The font of characters with these marks: f with their style, a size up or down per step. */
    static Font font(Font f, int marks) {
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        int size = f.getSize() == Font.SIZE_SMALL ? 0 : f.getSize() == Font.SIZE_LARGE ? 2 : 1;
        return Font.getFont(f.getFace(), f.getStyle() | marks & 7, sizes[Math.max(0, Math.min(2, size + (marks >> 3 & 7) - 2))]);
    }

    private static int charWidth(String s, int[] marks, Font f, int i) {
        return (marks[i] & 128) != 0 ? IconSet.forId(marks[i] >>> 8).width : font(f, marks[i]).charWidth(s.charAt(i));
    }

    /** Height of one wrapped line: its tallest font or icon, at least f's. */
    private static int lineHeight(String s, int[] marks, Font f, int[] p) {
        int h = f.getHeight();
        for (int i = p[0]; i < p[1]; i++) {
            h = Math.max(h, (marks[i] & 128) != 0 ? IconSet.forId(marks[i] >>> 8).height : font(f, marks[i]).getHeight());
        }
        return h;
    }

    private int textWidth() {
        return (isTransient(type) ? canvasWidth() - 4 * margin : canvasWidth()) - 2 * margin - 4;
    }

    /** Measures every row; rowTops[i] is row i's content y, totalHeight the content height. */
    private void measure() {
        int width = textWidth();
        if (width != measuredWidth || bodyFont != measuredFont) {
            heights.clear();
            measuredWidth = width;
            measuredFont = bodyFont;
        }
        int n = lines.size();
        if (rowTops.length != n) {
            rowTops = new int[n];
        }
        int y = 0;
        for (int i = 0; i < n; i++) {
            char[][] row = (char[][]) lines.elementAt(i);
            Integer h = (Integer) heights.get(row);
            if (h == null || row[0][0] == PROGRESS) {
                int rh = bodyFont.getHeight();
                h = new Integer(row[0][0] == BUTTON ? rh + 6 : 2);
                if (row[0][0] != BUTTON) {
                    Object[] m = markup(text(row));
                    Font base = base(row[0][0], bodyFont);
                    Vector parts = wrap((String) m[0], (int[]) m[1], base, width);
                    for (int k = 0; k < parts.size(); k++) {
                        h = new Integer(h.intValue() + lineHeight((String) m[0], (int[]) m[1], base, (int[]) parts.elementAt(k)));
                    }
                }
                heights.put(row, h);
            }
            rowTops[i] = y;
            y += h.intValue();
        }
        totalHeight = y;
    }

    /** Start and end offsets of each line of text broken to fit width (at spaces where possible). */
    static Vector wrap(String s, Font f, int width) {
        return wrap(s, null, f, width);
    }

    /** The same for a text drawn with marks (see markup): each character as wide as it is drawn. */
    static Vector wrap(String s, int[] marks, Font f, int width) {
        Vector out = new Vector();
        int n = s.length();
        int start = 0;
        do {
            int end = start;
            int space = -1;
            int w = 0;
            while (end < n && s.charAt(end) != '\n') {
                w += marks == null ? f.charWidth(s.charAt(end)) : charWidth(s, marks, f, end);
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
        contentHeight = totalHeight;
        if (isTransient(type)) {
            int bottom = getSoftKeyBar().top;
            originY = bottom - Math.min(totalHeight, bottom - headerHeight) - headerHeight;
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
        Screen2 topScreen = MainCanvas.peekScreen();
        if (topScreen instanceof ContactScreen && topScreen.screenId == 7 && topScreen.parent == this) {
            hidden = ((ContactScreen) topScreen).boxHeight();
        }
        if (isTransient(type)) {
            bottom = Math.min(bottom, top + totalHeight);
        }
        viewHeight = bottom - hidden - top;
        viewTop = top;
        int max = Math.max(0, totalHeight - viewHeight);
        if (scrollOffset >= lastMaxScroll) {
            scrollOffset = max;
        }
        scrollOffset = Math.min(scrollOffset, max);
        lastMaxScroll = max;
        contentHeight = totalHeight + hidden;
        g.clipRect(x, top, width + 2 * margin + 4, Math.max(0, viewHeight));
        Font f = bodyFont;
        int h = f.getHeight();
        for (int i = 0; i < Math.min(lines.size(), rowTops.length); i++) {
            int rowY = top - scrollOffset + rowTops[i];
            if (rowY > bottom || top - scrollOffset + (i + 1 < rowTops.length ? rowTops[i + 1] : totalHeight) < top) {
                continue;
            }
            char[][] row = (char[][]) lines.elementAt(i);
            String str = text(row);
            char kind = row[0][0];
            int left = x + margin + 2;
            if (kind == BUTTON) {
                int w = f.stringWidth(str) + 12;
                g.setColor(Theme.color(i == focusedButton ? 6 : 12));
                g.fillRoundRect(left, rowY + 1, w, h + 4, 6, 6);
                g.setColor(Theme.color(5));
                g.drawRoundRect(left, rowY + 1, w, h + 4, 6, 6);
                g.setColor(Theme.color(1));
                g.setFont(f);
                g.drawString(str, left + 6, rowY + 3, Graphics.TOP | Graphics.LEFT);
                continue;
            }
            Font base = base(kind, f);
            int color = kind == HEADER ? Theme.color(row[0][1] == 0 ? 4 : 5)
                : kind == INFO ? Theme.color(28) : Theme.color(1);
            // The text is drawn as its markup says (see markup), in runs of equal marks.
            Object[] m = markup(str);
            str = (String) m[0];
            int[] marks = (int[]) m[1];
            Vector parts = wrap(str, marks, base, width);
            int ly = rowY;
            for (int k = 0; k < parts.size(); k++) {
                int[] p = (int[]) parts.elementAt(k);
                int lh = lineHeight(str, marks, base, p);
                int lx = left;
                if (dialog) {
                    for (int j = p[0]; j < p[1]; j++) {
                        lx += charWidth(str, marks, base, j);
                    }
                    lx = left + (width - (lx - left)) / 2;
                }
                for (int j = p[0], runEnd; j < p[1]; j = runEnd) {
                    for (runEnd = j + 1; runEnd < p[1] && marks[runEnd] == marks[j]; runEnd++) {
                    }
                    if ((marks[j] & 128) != 0) {
                        IconSet icon = IconSet.forId(marks[j] >>> 8);
                        for (int c = j; c < runEnd; c++, lx += icon.width) {
                            icon.draw(g, lx, ly + (lh - icon.height) / 2, marks[j] >>> 8);
                        }
                        continue;
                    }
                    Font runFont = font(base, marks[j]);
                    g.setFont(runFont);
                    g.setColor((marks[j] & 64) != 0 ? marks[j] >>> 8 : color);
                    g.drawSubstring(str, j, runEnd - j, lx, ly + lh - runFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                    lx += runFont.substringWidth(str, j, runEnd - j);
                }
                ly += lh;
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
        if (gameAction != Canvas.UP && gameAction != Canvas.DOWN) {
            return super.keyAction(keyCode, gameAction);
        }
        int step = bodyFont.getHeight() * 2;
        int dir = gameAction == Canvas.UP ? -1 : 1;
        int start = scrollOffset;
        int i = focusedButton >= 0 ? focusedButton + dir : dir > 0 ? 0 : lines.size() - 1;
        for (; i >= 0 && i < lines.size() && i < rowTops.length; i += dir) {
            if (((char[][]) lines.elementAt(i))[0][0] == BUTTON) {
                if (dir > 0 ? rowTops[i] >= start && rowTops[i] < start + viewHeight + step
                    : rowTops[i] < start + viewHeight && rowTops[i] >= start - step) {
                    focusedButton = i;
                    if (rowTops[i] < start || rowTops[i] + step > start + viewHeight) {
                        scrollBy(dir * step);
                    }
                    MainCanvas.requestRedraw(8);
                    return true;
                }
                if (dir > 0 ? rowTops[i] >= start + viewHeight + step : rowTops[i] < start - step) {
                    break;
                }
            }
        }
        focusedButton = -1;
        scrollBy(dir * step);
        return true;
    }

    private void scrollBy(int dy) {
        scrollOffset = Math.max(0, Math.min(lastMaxScroll, scrollOffset + dy));
        MainCanvas.requestRedraw(8);
    }

    /** FIRE: the focused button, else the left command (reply, or a dialog's first command). */
    public void select() {
        if (focusedButton >= 0 && focusedButton < lines.size()) {
            press((char[][]) lines.elementAt(focusedButton));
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
        for (int i = Math.min(rowTops.length, lines.size()) - 1; i >= 0; i--) {
            if (viewTop - scrollOffset + rowTops[i] <= y) {
                focusedButton = i;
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

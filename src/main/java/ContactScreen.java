/*
 * The canvas-drawn text editor: the chat's input line (screen 7, drawn above the soft keys of its
 * chat) and the editor laid over a form's text row (screen 107).
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ContactScreen extends MenuScreen {
    /** Box of the editor last laid out; extent = the height of its wrapped text. */
    public static Bounds activeBox;
    /** Text-entry mode shared by the editors: 0 abc, 1 Abc, 2 ABC, 3 123. */
    public static int inputMode = 1;
    private static final String[] MODES = {"abc", "Abc", "ABC", "123"};
    /** Letters of the phone keys 0-9, then those of '*'. */
    private static final String[] KEYS = {
        " 0", ".,?!'\"1-()@/:_", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9",
        "*+=<>#%&;~"
    };
    /** Lines of the chat input shown at most; more scroll. */
    private static final int MAX_LINES = 4;

    /** Set on every text change; the row clears it after re-measuring. */
    public boolean changed;

    private final StringBuffer text = new StringBuffer();
    private int caret;
    private int maxLength = 1000;
    private int constraints;
    private int mode = inputMode;
    private int x, y, width, height;
    private int lastLineCount = -1;
    private boolean layoutNeeded = true;
    private final Bounds box = new Bounds();
    /** Key being multi-tapped, the time of its last press and the letter it shows. */
    private int tapKey;
    private long tapTime;
    private int letterIndex;

    /** The chat input. */
    public ContactScreen(int screenId) {
        this(12, screenId);
    }

    public ContactScreen(int type, int screenId) {
        super(null, "", type, screenId);
    }

    /**
     * On-screen top of a row editor: the row's y (posY less the form's scroll) is taken from the top
     * of the form's body, which lies under the form's header.
     */
    private int screenY() {
        return y + (parent instanceof MenuScreen && parent.type != 13 ? ((MenuScreen) parent).originY + headerHeight : 0);
    }

    private boolean isChatInput() {
        return screenId == 7;
    }

    public boolean isTextEditor() {
        return true;
    }

    // ------------------------------------------------------------------ text

    /** The whole text ("" when empty). */
    public String getText() {
        return text.toString();
    }

    /** Replaces the text, caret to the end; null is "". */
    public void setText(String s) {
        text.setLength(0);
        if (s != null) {
            text.append(s.length() > maxLength ? s.substring(0, maxLength) : s);
        }
        caret = text.length();
        edited();
    }

    /** What an unfocused row prints: the text, or one '*' per character for a password. */
    public String getVisibleText() {
        if ((constraints & TextField.PASSWORD) != 0) {
            return MXit.padLeft("", text.length(), '*');
        }
        return text.toString();
    }

    public int getCursor() {
        return caret;
    }

    public int getLength() {
        return text.length();
    }

    public void getChars(char[] chars) {
        text.getChars(0, Math.min(chars.length, text.length()), chars, 0);
    }

    /** Inserts at position as far as the maximum size allows; the caret goes after it. */
    public void insert(String s, int position) {
        int room = maxLength - text.length();
        if (s == null || room <= 0) {
            return;
        }
        if (s.length() > room) {
            s = s.substring(0, room);
        }
        position = Math.max(0, Math.min(position, text.length()));
        text.insert(position, s);
        caret = position + s.length();
        edited();
    }

    /** The actions that clear the input (59, 105) empty the text. */
    public void clearAll() {
        setText("");
    }

    public boolean canGoBack() {
        return text.length() == 0;
    }

    public void setMaxLength(int max) {
        maxLength = max;
        if (text.length() > max) {
            setText(text.toString());
        }
    }

    public void setConstraints(int c) {
        constraints = c;
        edited();
    }

    public void setConstraints(boolean keep, int c, int unused) {
        setConstraints(c);
    }

    public int getConstraints() {
        return constraints;
    }

    public void setInputMode(int m) {
        mode = m;
    }

    /** The font changed: measure and wrap again, keeping the text. */
    public void reset(boolean keepText) {
        lastLineCount = -1;
        edited();
    }

    private void edited() {
        changed = true;
        layoutNeeded = true;
        tapKey = 0;
    }

    // ------------------------------------------------------------------ placing over a form row

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getLineCount() {
        return lines(textWidth()).size();
    }

    public int getLastLineCount() {
        return lastLineCount;
    }

    public void setLastLineCount(int count) {
        lastLineCount = count;
    }

    public boolean needsLayout() {
        return layoutNeeded || activeBox != box;
    }

    /** Wraps the text for the row's box and makes that box activeBox. */
    public void layout(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        box.width = w;
        box.font = bodyFont;
        box.top = screenY();
        box.extent = Math.max(h, getLineCount() * bodyFont.getHeight() + 4);
        activeBox = box;
        layoutNeeded = false;
    }

    /** A row editor shows its form's commands and issues them from the form. */
    public void setBackScreen(Screen2 s) {
        super.setBackScreen(s);
        if (!isChatInput() && s != null) {
            commands = s.commands;
        }
    }

    public void execute(Command c) {
        if (!isChatInput() && parent != null) {
            parent.execute(c);
        } else {
            super.execute(c);
        }
    }

    // ------------------------------------------------------------------ drawing

    private int textWidth() {
        return (isChatInput() ? canvasWidth() : width) - 8 - bodyFont.stringWidth(MODES[1]);
    }

    private Vector lines(int w) {
        return ChatScreen.wrap(getVisibleText(), bodyFont, Math.max(w, 8));
    }

    /** Height of the chat input's box. */
    public int boxHeight() {
        return Math.min(getLineCount(), MAX_LINES) * bodyFont.getHeight() + 6;
    }

    /** Line of the caret within the wrapped lines. */
    private static int lineOf(Vector lines, int pos) {
        for (int k = 0; k < lines.size(); k++) {
            int[] p = (int[]) lines.elementAt(k);
            if (pos < p[1] || k == lines.size() - 1 || pos == p[1] && ((int[]) lines.elementAt(k + 1))[0] > pos) {
                return k;
            }
        }
        return 0;
    }

    public void paintPanel(Graphics g, int px, int py) {
        Font f = bodyFont;
        int fh = f.getHeight();
        int bx = isChatInput() ? 0 : x;
        int bw = isChatInput() ? canvasWidth() : width;
        int bh = isChatInput() ? boxHeight() : (activeBox == box ? box.extent : height);
        int by = isChatInput() ? getSoftKeyBar().top - bh : screenY();
        String s = getVisibleText();
        Vector ls = lines(textWidth());
        int line = lineOf(ls, caret);
        int first = isChatInput() ? Math.max(0, line - MAX_LINES + 1) : 0;
        g.setClip(bx, by, bw, bh);
        g.setColor(Theme.color(0));
        g.fillRect(bx, by, bw, bh);
        g.setColor(Theme.color(5));
        g.drawRect(bx, by, bw - 1, bh - 1);
        g.setFont(f);
        int tx = bx + 3 + (isChatInput() ? 0 : box.indent);
        for (int k = first; k < ls.size(); k++) {
            int[] p = (int[]) ls.elementAt(k);
            int ly = by + 3 + (k - first) * fh;
            g.setColor(Theme.color(1));
            g.drawSubstring(s, p[0], p[1] - p[0], tx, ly, Graphics.TOP | Graphics.LEFT);
            if (k == line) {
                int cx = tx + f.substringWidth(s, p[0], Math.max(0, Math.min(caret, p[1]) - p[0]));
                g.setColor(Theme.color(4));
                g.drawLine(cx, ly, cx, ly + fh - 1);
            }
        }
        g.setColor(Theme.color(28));
        String m = MODES[effectiveMode()];
        g.drawString(m, bx + bw - 3, by + 3, Graphics.TOP | Graphics.RIGHT);
        g.setClip(0, 0, canvasWidth(), canvasHeight());
    }

    // ------------------------------------------------------------------ keys

    private int effectiveMode() {
        int kind = constraints & TextField.CONSTRAINT_MASK;
        return kind == TextField.NUMERIC || kind == TextField.PHONENUMBER ? 3 : mode;
    }

    /**
     * Every key comes here while the editor is on top: soft keys run the left command or delete
     * (the cancel command once empty), digits multi-tap through letters (digits in 123 mode), '#'
     * changes the mode, other characters of a full keyboard go in as typed, LEFT/RIGHT move the
     * caret and UP/DOWN move between lines, leaving the editor at its first and last line.
     */
    public boolean keyAction(int keyCode, int gameAction) {
        int lines = getLineCount();
        int softKey = MainCanvas.getSoftKeyId(keyCode);
        if (softKey == 1000) {
            execute(MainCanvas.leftCommand);
            return true;
        } else if (softKey == 1001 || keyCode == 8 || keyCode == -8) {
            if (caret == 0) {
                execute(MainCanvas.cancelCommand);
                return true;
            }
            text.deleteCharAt(--caret);
            edited();
        } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR) {
            typeKey(keyCode);
        } else if (keyCode == Canvas.KEY_POUND) {
            if (effectiveMode() == 3 && mode != 3) {
                insert("#", caret);
            } else {
                mode = inputMode = (mode + 1) % MODES.length;
            }
        } else if (keyCode >= 32 && keyCode != 127) {
            insert(String.valueOf((char) keyCode), caret);
        } else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
            caret = Math.max(0, Math.min(text.length(), caret + (gameAction == Canvas.LEFT ? -1 : 1)));
            tapKey = 0;
        } else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            Vector ls = lines(textWidth());
            int k = lineOf(ls, caret);
            int to = k + (gameAction == Canvas.UP ? -1 : 1);
            if (to < 0 || to >= ls.size()) {
                return leave(keyCode, gameAction);
            }
            int[] from = (int[]) ls.elementAt(k);
            int[] p = (int[]) ls.elementAt(to);
            caret = Math.min(p[0] + caret - from[0], to == ls.size() - 1 ? p[1] : Math.max(p[0], p[1] - 1));
            tapKey = 0;
        } else if (gameAction == Canvas.FIRE) {
            execute(MainCanvas.middleCommand != null ? MainCanvas.middleCommand : MainCanvas.leftCommand);
            return true;
        } else {
            return false;
        }
        MainCanvas.requestRedraw(getLineCount() != lines ? 27 : 8);
        return true;
    }

    /**
     * FIRE reaches a form's editor this way; so does key 5 (a game action on many phones), which
     * then types.
     */
    public void select() {
        int key = MainCanvas.lastKeyCode;
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            keyAction(key, 0);
        } else {
            execute(MainCanvas.leftCommand);
        }
    }

    /** UP/DOWN past the first or last line: the chat scrolls, a form moves its focus off the row. */
    private boolean leave(int keyCode, int gameAction) {
        if (parent instanceof MenuScreen) {
            if (!isChatInput()) {
                MainCanvas.instance.pushScreen(parent);
            }
            ((MenuScreen) parent).keyAction(keyCode, gameAction);
            MainCanvas.requestRedraw(27);
        }
        return false;
    }

    /** Multi-tap: the same key within a second replaces the last letter by the next of its key. */
    private void typeKey(int keyCode) {
        String letters = KEYS[keyCode == Canvas.KEY_STAR ? 10 : keyCode - Canvas.KEY_NUM0];
        if (effectiveMode() == 3) {
            insert(String.valueOf((char) keyCode), caret);
            return;
        }
        long now = System.currentTimeMillis();
        if (keyCode == tapKey && now - tapTime < 1000 && caret > 0) {
            letterIndex = (letterIndex + 1) % letters.length();
            text.setCharAt(caret - 1, letterCase(letters.charAt(letterIndex), caret - 1));
            changed = true;
        } else {
            int length = text.length();
            letterIndex = 0;
            insert(String.valueOf(letterCase(letters.charAt(0), caret)), caret);
            if (text.length() == length) {
                return;
            }
        }
        tapKey = keyCode;
        tapTime = now;
    }

    /** Upper case in ABC mode, and in Abc mode at the start of the text or of a sentence. */
    private char letterCase(char c, int pos) {
        boolean start = pos == 0 || pos >= 2 && text.charAt(pos - 1) == ' ' && ".?!".indexOf(text.charAt(pos - 2)) >= 0;
        return mode == 2 || mode == 1 && start ? Character.toUpperCase(c) : c;
    }

    // ------------------------------------------------------------------ touch

    /** With touch input the text is edited in a native box (screen 108) that returns here with OK. */
    public void tapAt(int tx, int ty) {
        int top = isChatInput() ? getSoftKeyBar().top - boxHeight() : screenY();
        int bottom = top + (isChatInput() ? boxHeight() : activeBox == box ? box.extent : height);
        if (ty >= top && ty < bottom) {
            if (MXit.touchEnabled) {
                Screen2 s = new Screen2(new TextBox(null, getText(), maxLength, constraints), this,
                    MainCanvas.instance, 108, 5);
                s.addCommand(Command.OK);
                MainCanvas.instance.pushScreen(s);
            }
        } else if (!isChatInput() && parent instanceof MenuScreen) {
            MainCanvas.instance.pushScreen(parent);
            ((MenuScreen) parent).tapAt(tx, ty);
        } else {
            super.tapAt(tx, ty);
        }
    }

    /** A held key repeats only the arrows here: 2 and 8 (UP and DOWN too) type once, not each tick. */
    public void scroll(int keyCode) {
        if (keyCode < 0) {
            super.scroll(keyCode);
        }
    }
}

/*
 * The base of every screen: its commands, parent (the screen to go back to), kind (type), screen id
 * and per-screen data. Built directly it wraps a native lcdui Screen (TextBox or Form, kind 5) whose
 * commands it hands to its listener (MainCanvas.processEvent); new Screen2(-2) is the empty-stack mark.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

public class Screen2 implements CommandListener {
    /** Receives the commands of screens built without a listener of their own. */
    public static Listener host;

    /** Kind: 5 native lcdui screen, 13 drop-down popup, 1 and 10 option menus, 4 dialogs, 2 main list. */
    public int type;
    public int screenId;
    /** The screen to return to. */
    public Screen2 parent;
    /** Per-screen payload: form mode, the ListEntry being edited, a Contact ... */
    public Object data;
    /** This screen's commands, in priority order. */
    public Vector commands = new Vector();
    /** The wrapped native screen; null for self-drawn screens. */
    public Displayable displayable;
    public int flags;
    /** Set when the content changed; the run loop then calls refresh. */
    public boolean stale;
    private Listener listener;

    /** A screen that only carries a screen id (-2 marks an empty stack). */
    public Screen2(int screenId) {
        this.screenId = screenId;
        this.type = screenId;
    }

    /** Wraps a native screen; a null listener falls back to Screen2.host. */
    public Screen2(Displayable d, Screen2 parent, Listener listener, int screenId, int type) {
        this.displayable = d;
        this.parent = parent;
        this.listener = listener;
        this.screenId = screenId;
        this.type = type;
        if (d != null) {
            d.setCommandListener(this);
        }
    }

    /** Kinds stacked above one base screen: option menus (1, 10), dialogs (4) and popups (13). */
    public static boolean isTransient(int type) {
        return type == 1 || type == 4 || type == 10 || type == 13;
    }

    /** Adds c once; null is ignored. */
    public void addCommand(Command c) {
        if (c == null || commands.contains(c)) {
            return;
        }
        commands.addElement(c);
        if (displayable != null) {
            displayable.addCommand(c);
        }
    }

    public void removeCommand(Command c) {
        commands.removeElement(c);
        if (displayable != null && c != null) {
            displayable.removeCommand(c);
        }
    }

    public void clearCommands() {
        while (!commands.isEmpty()) {
            removeCommand((Command) commands.lastElement());
        }
    }

    /** A command of the native screen: issued like a soft key. */
    public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
        if (c instanceof Command) {
            execute((Command) c);
        }
    }

    /** Issues c from this screen: marks it with this screen and its id and hands it to the listener. */
    public void execute(Command c) {
        if (c == null) {
            return;
        }
        c.source = this;
        c.screenId = screenId;
        Listener target = listener != null ? listener : host;
        if (target != null) {
            target.processEvent(c);
        }
    }

    /**
     * Screen-local handling of a command the canvas has no case for: the menu commands open the
     * command menu over this screen; a command from elsewhere is issued from this screen.
     */
    public void handleCommand(Command c) {
        if (c == null) {
            return;
        }
        if ((c.action == 14 || c.action == 23) && MainCanvas.commandMenu != null && MainCanvas.commandMenu != this) {
            MainCanvas.commandMenu.parent = this;
            MainCanvas.instance.pushScreen(MainCanvas.commandMenu);
        } else if (c.source != this) {
            execute(c);
        }
    }

    public void setBackScreen(Screen2 s) {
        parent = s;
    }

    /** Text of the field with item id; a native screen has none. */
    public String getFieldText(int id) {
        return null;
    }

    /** The wrapped form's item of a kind: 1 Gauge, 3 ChoiceGroup, 5 DateField (else the item at index kind). */
    public Item getFormItem(int kind) {
        if (!(displayable instanceof Form)) {
            return null;
        }
        Form form = (Form) displayable;
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (kind == 1 && item instanceof Gauge || kind == 3 && item instanceof ChoiceGroup
                || kind == 5 && item instanceof DateField) {
                return item;
            }
        }
        return kind >= 0 && kind < form.size() ? form.get(kind) : null;
    }

    public void setItem(Item item) {
        if (displayable instanceof Form) {
            ((Form) displayable).append(item);
        }
    }

    /** TextBox: its text; Form: a text item in place of any earlier one. */
    public void setText(String text) {
        if (displayable instanceof TextBox) {
            TextBox box = (TextBox) displayable;
            if (text != null && text.length() > box.getMaxSize()) {
                text = text.substring(0, box.getMaxSize());
            }
            box.setString(text);
        } else if (displayable instanceof Form) {
            Form form = (Form) displayable;
            for (int i = form.size() - 1; i >= 0; i--) {
                if (form.get(i) instanceof StringItem) {
                    form.delete(i);
                }
            }
            form.append(new StringItem(null, text));
        }
    }

    /** The typed text, or null when there is none. */
    public String getText() {
        if (displayable instanceof TextBox) {
            String s = ((TextBox) displayable).getString();
            return s == null || s.length() == 0 ? null : s;
        }
        return null;
    }

    public int getCursor() {
        return displayable instanceof TextBox ? ((TextBox) displayable).getCaretPosition() : 0;
    }

    public int getLength() {
        return displayable instanceof TextBox ? ((TextBox) displayable).size() : 0;
    }

    public void getChars(char[] chars) {
        if (displayable instanceof TextBox) {
            ((TextBox) displayable).getChars(chars);
        }
    }

    public void insert(String text, int position) {
        if (displayable instanceof TextBox) {
            ((TextBox) displayable).insert(text, position);
        }
    }

    public void setTitle(String title) {
        if (displayable instanceof Screen) {
            ((Screen) displayable).setTitle(title);
        }
    }

    /** True for a row editor: its data is the ListEntry being edited. */
    public boolean isRowEditor() {
        return data instanceof ListEntry;
    }

    /** Screens whose rows show contact extras; none by default. */
    public boolean showsContactExtras() {
        return false;
    }

    /** True for a chat bound to a contact (ChatScreen). */
    public boolean isChat() {
        return false;
    }

    /** True for the canvas text-input view (ContactScreen). */
    public boolean isTextEditor() {
        return false;
    }

    /** True while this screen is on the screen stack. */
    public boolean isOpen() {
        return MainCanvas.screenStack.contains(this);
    }

    public boolean isIdle() {
        return true;
    }

    public boolean needsRepaint() {
        return true;
    }

    /** Rebuilds the content of a stale screen. */
    public void refresh() {
        stale = false;
    }

    /** Recomputes the layout; nothing to do for a native screen. */
    public void relayout() {
    }

    public boolean drag(int x, int y, int pressY) {
        return false;
    }

    public boolean fling(int distance, long ms, boolean down) {
        return false;
    }

    public void release(int y, int pressY) {
    }

    public void scroll(int keyCode) {
    }

    public void scrollFast(int keyCode) {
    }

    public void onKeyReleased() {
    }
}

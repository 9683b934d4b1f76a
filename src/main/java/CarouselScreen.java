/*
 * The carousel of open chats (screen 80, MainCanvas.historyPanel): it shows one page at a time, keys
 * 4 and 6 page through them and it remembers the pages with unread content.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CarouselScreen extends MenuScreen {
    /** Open pages (chats). */
    public Vector pages = new Vector();
    /** Index of the page shown. */
    public int current;
    /** getKey() of the pages with unread content. */
    public Vector unreadKeys = new Vector();
    /** When false every page gets a CLOSE command. */
    public boolean persistent;
    /** "2/3" drawn in the page's header. */
    private String position = "";

    public CarouselScreen(MenuScreen parent, int titleId, int screenId) {
        super(parent, titleId, screenId);
    }

    public void init() {
        pages.removeAllElements();
        unreadKeys.removeAllElements();
        current = 0;
        position = "";
    }

    public boolean isCarousel() {
        return true;
    }

    /** The page shown (this carousel itself while it has none). */
    public MenuScreen getCurrentPage() {
        return pages.isEmpty() ? this : (MenuScreen) pages.elementAt(current);
    }

    /** Adds the page once (index -1 = at the end) and, with show, makes it the one shown. */
    public void addPage(MenuScreen page, int index, boolean show) {
        if (!pages.contains(page)) {
            if (index < 0 || index > pages.size()) {
                pages.addElement(page);
            } else {
                pages.insertElementAt(page, index);
            }
            page.carousel = this;
            if (!persistent) {
                page.addCommand(Command.CLOSE);
            }
        }
        if (show) {
            showPage(pages.indexOf(page));
            layoutCurrentPage();
            updatePosition();
        }
    }

    public void showPage(int index) {
        current = index;
        unreadKeys.removeElement(getCurrentPage().getKey());
    }

    public void layoutCurrentPage() {
        getCurrentPage().relayout();
    }

    public void updatePosition() {
        position = pages.size() > 1 ? (current + 1) + "/" + pages.size() : "";
    }

    /** Takes the page out of the carousel (nothing when it is not in it). */
    public void closePage(MenuScreen page) {
        int index = pages.indexOf(page);
        if (index < 0) {
            return;
        }
        pages.removeElementAt(index);
        unreadKeys.removeElement(page.getKey());
        page.carousel = null;
        page.removeCommand(Command.CLOSE);
        if (current > index || current >= pages.size()) {
            current = Math.max(0, current - 1);
        }
        if (!pages.isEmpty()) {
            showPage(current);
        }
        updatePosition();
    }

    /** LEFT/RIGHT (keys 4 and 6) show the previous or next page; other keys go to the page. */
    public boolean keyAction(int keyCode, int gameAction) {
        if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
            if (pages.size() < 2) {
                return false;
            }
            showPage((current + (gameAction == Canvas.LEFT ? -1 : 1) + pages.size()) % pages.size());
            layoutCurrentPage();
            updatePosition();
            MainCanvas.instance.applyCommands(this, false);
            return true;
        }
        return !pages.isEmpty() && getCurrentPage().keyAction(keyCode, gameAction);
    }

    public void paintPanel(Graphics g, int x, int y) {
        if (pages.isEmpty()) {
            super.paintPanel(g, x, y);
            return;
        }
        getCurrentPage().paintPanel(g, x, y);
        g.setColor(Theme.color(3));
        g.setFont(smallFont);
        g.drawString(position, x + canvasWidth() - 3, y + 2, Graphics.TOP | Graphics.RIGHT);
    }

    // The page does the rest: commands are issued from it, and taps, drags and scrolling go to it.

    public void execute(Command c) {
        if (pages.isEmpty()) {
            super.execute(c);
        } else {
            getCurrentPage().execute(c);
        }
    }

    public void select() {
        if (!pages.isEmpty()) {
            getCurrentPage().select();
        }
    }

    public void tapAt(int x, int y) {
        if (pages.isEmpty()) {
            super.tapAt(x, y);
        } else {
            getCurrentPage().tapAt(x, y);
        }
    }

    public boolean drag(int x, int y, int pressY) {
        return !pages.isEmpty() && getCurrentPage().drag(x, y, pressY);
    }

    public void release(int y, int pressY) {
        if (!pages.isEmpty()) {
            getCurrentPage().release(y, pressY);
        }
    }

    public void scroll(int keyCode) {
        if (!pages.isEmpty()) {
            getCurrentPage().scroll(keyCode);
        }
    }

    public void scrollFast(int keyCode) {
        if (!pages.isEmpty()) {
            getCurrentPage().scrollFast(keyCode);
        }
    }

    public boolean canGoBack() {
        return pages.isEmpty() || getCurrentPage().canGoBack();
    }
}

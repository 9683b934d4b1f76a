/*
 * The soft-key bar a MenuScreen draws at the bottom of the canvas: its y range (hit-tested for taps)
 * and the labels of the left, middle and right commands.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SoftKeyBar {
    public int top;
    public int height;

    /** Paints the bar across width with the labels of MainCanvas' left, middle and cancel commands. */
    public void paint(Graphics g, int width, Font font) {
        g.setColor(Theme.color(8));
        g.fillRect(0, top, width, height);
        g.setColor(Theme.color(9));
        g.setFont(font);
        int y = top + (height - font.getHeight()) / 2;
        if (MainCanvas.leftCommand != null) {
            g.drawString(MainCanvas.leftCommand.getLabel(), 2, y, Graphics.TOP | Graphics.LEFT);
        }
        if (MainCanvas.middleCommand != null) {
            g.drawString(MainCanvas.middleCommand.getLabel(), width / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (MainCanvas.cancelCommand != null) {
            g.drawString(MainCanvas.cancelCommand.getLabel(), width - 2, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** Which soft key x falls on: 0 left, 1 middle, 2 right. */
    public int keyAt(int x, int width) {
        if (x < width / 3) {
            return 0;
        }
        return x >= width - width / 3 ? 2 : 1;
    }
}

/*
 * Metrics of one panel or row of a MenuScreen, handed to ListEntry.draw and drawFocus: width, paddings,
 * indent, font, the on-screen top of the focused row and the panel's extent.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Bounds {
    /** x of the row area on screen. */
    public int left;
    public int width;
    /** On-screen y of the focused row, set before drawFocus. */
    public int top;
    public int marginTop, marginBottom;
    public int indent;
    public int textPadding;
    /** Height of the panel described: the header's height, or the focused row's height. */
    public int extent;
    public Font font;
    /** Colour of the default focus bar. */
    public int focusColor;

    /** y of the text inside a row of the given height: the font's line box centred in it. */
    public int textOffset(int rowHeight) {
        return (rowHeight - font.getHeight()) / 2;
    }

    /** Default focus highlight: a bar at (left, top), width wide, extent high. */
    public void paintDefault(Graphics g) {
        int color = g.getColor();
        g.setColor(focusColor);
        g.fillRect(left, top, width, extent);
        g.setColor(color);
    }
}

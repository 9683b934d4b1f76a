/*
 * An icon strip: an image cut into equal tiles, each drawn by a global icon id. The built-in strip
 * (/icons.png) holds ids 0 to 63; cache pages add their emoticon strips (CachePage.prepareImages) at
 * the next free ids. An animated (framed) strip is one icon whose tiles are its frames.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class IconSet {
    /** Ids reserved for the built-in strip. */
    static final int BUILT_IN = 64;
    private static final Vector sets = new Vector();
    private static final IconSet BLANK = new IconSet(null, 0, 0, false);
    private static int nextIndex = BUILT_IN;

    private Image image;
    private int columns;
    private boolean framed;
    private int idCount;
    public int width, height;
    /** First global icon id of this strip. */
    public int baseIndex = -1;
    /** Tile order of an animated strip's frames; null shows the tiles in order. */
    public int[] frameOrder;

    public IconSet(Image bitmap, int tileWidth, int tileHeight, boolean framed) {
        image = bitmap;
        width = tileWidth;
        height = tileHeight;
        this.framed = framed;
    }

    /** Registers the built-in strip at id 0, replacing any earlier one. */
    static void loadBuiltIn(String name, int tileSize) {
        try {
            IconSet set = new IconSet(Image.createImage(name), tileSize, tileSize, false);
            set.columns = set.image.getWidth() / tileSize;
            set.idCount = BUILT_IN;
            set.baseIndex = 0;
            for (int i = sets.size() - 1; i >= 0; i--) {
                if (((IconSet) sets.elementAt(i)).baseIndex == 0) {
                    sets.removeElementAt(i);
                }
            }
            sets.insertElementAt(set, 0);
        } catch (Exception e) {
        }
    }

    /** Cuts the strip into tiles and takes the next free ids, so forId(baseIndex + n) finds it. */
    public void prepare() {
        columns = Math.max(1, image.getWidth() / Math.max(1, width));
        int count = columns * Math.max(1, image.getHeight() / Math.max(1, height));
        idCount = framed ? 1 : count;
        if (framed && frameOrder == null) {
            frameOrder = new int[count];
            for (int i = 0; i < count; i++) {
                frameOrder[i] = i;
            }
        }
        baseIndex = nextIndex;
        nextIndex += idCount;
        sets.addElement(this);
    }

    /** The strip holding icon id; a blank set for -1 or an unknown id, never null. */
    public static IconSet forId(int id) {
        if (id >= 0) {
            for (int i = 0; i < sets.size(); i++) {
                IconSet set = (IconSet) sets.elementAt(i);
                if (id >= set.baseIndex && id < set.baseIndex + set.idCount) {
                    return set;
                }
            }
        }
        return BLANK;
    }

    public boolean isBlank() {
        return image == null;
    }

    /** Draws icon id with its top-left at (x, y); an animated strip draws its current frame. */
    public void draw(Graphics g, int x, int y, int id) {
        if (image == null) {
            return;
        }
        int tile = id - baseIndex;
        if (framed && frameOrder != null && frameOrder.length > 0) {
            tile = frameOrder[(int) ((System.currentTimeMillis() / 200) % frameOrder.length)];
        }
        int sx = (tile % columns) * width;
        int sy = (tile / columns) * height;
        if (sy + height > image.getHeight()) {
            return;
        }
        g.drawRegion(image, sx, sy, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
}

/*
 * The colours and panel styles the self-drawn screens use: a global colour table (read from the
 * packaged colour table /colors.txt, else compiled-in defaults), one style per panel, and the packaged
 * theme files the first splash reads (Theme.resources).
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class Theme {
    /**
     * Colour indices: 0 background, 1 text, 2 header background, 3 header text, 4 accent, 5 input
     * outline and focus frame, 6 focus bar, 7 focused text, 8 soft-key bar, 9 soft-key text, 10 popup
     * background, 11 popup border, 26 loading screen, 28 divider and status line.
     */
    private static final int[] DEFAULTS = {
        0xFFFFFF, 0x000000, 0x1F3F6F, 0xFFFFFF, 0xD05000, 0x6080B0, 0xC8D8F0, 0x000000,
        0x1F3F6F, 0xFFFFFF, 0xF4F4F4, 0x404040, 0xE0E0E0, 0x000000, 0xFFFFFF, 0x000000,
        0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000,
        0xFFFFFF, 0x000000, 0x1F3F6F, 0x000000, 0x808080, 0x000000, 0xFFFFFF, 0x000000
    };

    private static int[] colors = DEFAULTS;
    /** Styles by panel: 0 header, 1 body, 2 popup. */
    private static Theme[] styles;
    /** Packaged theme files by name (e.g. "plas1.png" → its bytes); null after the splashes. */
    public static Hashtable resources;
    static Font font;

    /** True when the panel covers what is under it, so a popup of this style needs a full redraw. */
    public boolean opaque;
    /** Background, foreground and frame colour of the panel. */
    int background, foreground, frame;

    public static int color(int index) {
        return index >= 0 && index < colors.length ? colors[index] : 0;
    }

    /** The number of colours in the table. */
    public static int count() {
        return colors.length;
    }

    /** The style of panel (0 header, 1 body, 2 popup) for screens of the given kind; never null. */
    public static Theme getStyle(int type, int panel) {
        if (styles == null) {
            reload();
        }
        if (panel == 2 && !Screen2.isTransient(type)) {
            panel = 1;
        }
        return styles[panel < 0 || panel > 2 ? 1 : panel];
    }

    /** Reads the colour table and rebuilds the panel styles. */
    public static void reload() {
        int[] table = new int[DEFAULTS.length];
        System.arraycopy(DEFAULTS, 0, table, 0, table.length);
        byte[] data = readResource("/colors.txt");
        if (data != null) {
            int index = 0;
            int start = 0;
            for (int i = 0; i <= data.length && index < table.length; i++) {
                if (i == data.length || data[i] == '\n') {
                    String line = new String(data, start, i - start).trim();
                    start = i + 1;
                    if (line.length() > 0 && line.charAt(0) != '#') {
                        try {
                            table[index] = Integer.parseInt(line, 16);
                        } catch (NumberFormatException e) {
                        }
                        index++;
                    }
                }
            }
        }
        colors = table;
        styles = new Theme[] {
            newStyle(true, 2, 3, 2), newStyle(true, 0, 1, 5), newStyle(false, 10, 1, 11)
        };
    }

    private static Theme newStyle(boolean opaque, int background, int foreground, int frame) {
        Theme t = new Theme();
        t.opaque = opaque;
        t.background = color(background);
        t.foreground = color(foreground);
        t.frame = color(frame);
        return t;
    }

    /** Records the body font the styles are drawn with. */
    public static void applyFont(Font f) {
        font = f;
    }

    /** Loads the packaged files the splash sequence reads into resources. */
    static void loadResources() {
        resources = new Hashtable();
        byte[] data = readResource("/plas1.png");
        if (data != null) {
            resources.put("plas1.png", data);
        }
    }

    static byte[] readResource(String name) {
        try {
            InputStream in = Theme.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}

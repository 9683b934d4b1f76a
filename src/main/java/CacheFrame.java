/*
 * One frame of a cache page: an emoticon code (or ".{name}" markup) and the icon it stands for,
 * a tile of the page's strip or an animated strip of its own.
 */
import javax.microedition.lcdui.Image;

public final class CacheFrame
{
    /** The page this frame was read from. */
    public final CachePage page;

    /** The emoticon code, such as ":)", under which CachePage indexes the frame's icon. */
    public String code;

    /** Own PNG strip, or null when the frame uses the page's strip. */
    public byte[] imageData;
    /** Tile counts across and down the own strip. */
    public int columns;
    public int rows;

    /** True when the frame is one icon (its strip's first id) rather than the next tile of the page. */
    public boolean singleFrame;

    /** Set by CachePage.prepareImages: the own strip or the page's. */
    public IconSet image;

    /** Animation order of the own strip's tiles, one tile index per byte; empty means in order. */
    private byte[] sequence;

    public CacheFrame(CachePage page)
    {
        this.page = page;
    }

    /**
     * Reads one frame block (167): image bytes, columns, rows, flags, sequence, then field 133
     * with the code. Leaves the reader at the end of the block.
     */
    public void parse(DataReader reader)
    {
        int end = reader.beginBlock(167);
        reader.beginParameters();
        imageData = reader.readBytes();
        if (imageData.length == 0) imageData = null;
        columns = reader.readInt();
        rows = reader.readInt();
        singleFrame = (reader.readInt() & 1) != 0;
        sequence = reader.readBytes();
        code = reader.readString(133);
        reader.endBlock(end);
    }

    /**
     * Decodes the own strip and drops its bytes, as the page does with its own.
     */
    public Image createImage()
    {
        Image bitmap = MXit.createImage(imageData);
        imageData = null;
        return bitmap;
    }

    /**
     * Tile indexes in animation order: the stored sequence, or every tile in turn.
     */
    public int[] getFrameData()
    {
        int[] frames = new int[sequence.length > 0 ? sequence.length : columns * rows];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = sequence.length > 0 ? sequence[i] & 0xFF : i;
        }
        return frames;
    }
}

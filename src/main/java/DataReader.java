/*
 * Reads a cache-page record: big-endian ints, length-prefixed byte arrays and keyed fields
 * (id, payload length, payload), all at an absolute position in one byte array.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class DataReader
{
    /** Absolute offset of the next byte to read. */
    public int position;

    private final byte[] data;

    public DataReader(byte[] data)
    {
        this.data = data;
    }

    /**
     * Reads the object type at the start of the record; another type is rejected.
     */
    public void readHeader(int type)
    {
        if (readInt() != type) throw new IllegalArgumentException("type");
    }

    /**
     * Reads the id and length of a keyed field or block and returns the absolute offset of its end.
     */
    public int beginBlock(int id)
    {
        if (readInt() != id) throw new IllegalArgumentException("field " + id);
        int length = readInt();
        return position + length;
    }

    /**
     * Starts a run of unkeyed values; their count is stored first and not needed to read them.
     */
    public void beginParameters()
    {
        readInt();
    }

    /**
     * Reads a length and that many bytes.
     */
    public byte[] readBytes()
    {
        byte[] bytes = new byte[readInt()];
        System.arraycopy(data, position, bytes, 0, bytes.length);
        position += bytes.length;
        return bytes;
    }

    public int readInt()
    {
        int start = position;
        position += 4;
        return (data[start] << 24) | ((data[start + 1] & 0xFF) << 16) | ((data[start + 2] & 0xFF) << 8) | (data[start + 3] & 0xFF);
    }

    /**
     * True when a field with this id starts at the position, before end; nothing is consumed.
     */
    public boolean hasField(int id, int end)
    {
        if (position >= end) return false;
        int start = position;
        boolean found = readInt() == id;
        position = start;
        return found;
    }

    /**
     * Reads a keyed field holding one UTF string.
     */
    public String readString(int id)
    {
        int end = beginBlock(id);
        String text;
        try {
            text = new DataInputStream(new ByteArrayInputStream(data, position, end - position)).readUTF();
        }
        catch (IOException e) {
            throw new IllegalArgumentException("field " + id);
        }
        position = end;
        return text;
    }

    /**
     * Reads a keyed field holding one int.
     */
    public int readIntField(int id)
    {
        int end = beginBlock(id);
        int value = readInt();
        position = end;
        return value;
    }

    /**
     * Moves to the end of a block, skipping whatever was not read.
     */
    public void endBlock(int end)
    {
        position = end;
    }
}

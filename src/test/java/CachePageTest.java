import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Cache pages: page records (format of shared/map/cachepages.md 1.2) in the store the program
 * reads at start give their emoticon codes icons drawn from the page strips, the built-in page
 * (loaded first) the codes no stored page has; the confirmations
 * of action 118 (delete the selected page) and 121 (clear all) empty the store and the index of
 * the stored pages.
 */
public class CachePageTest {
    /** Keyed field: id, payload length, payload. */
    private static byte[] field(int id, byte[] payload) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(id);
        o.writeInt(payload.length);
        o.write(payload);
        return b.toByteArray();
    }

    private static byte[] utf(String s) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeUTF(s);
        return b.toByteArray();
    }

    /** A page record: a row of one-colour 8x8 tiles, and a frame for each code on the next tile. */
    private static byte[] page(String name, int[] colours, String... codes) throws Exception {
        java.awt.image.BufferedImage strip = new java.awt.image.BufferedImage(8 * colours.length, 8, 1);
        for (int x = 0; x < strip.getWidth(); x++) {
            for (int y = 0; y < 8; y++) {
                strip.setRGB(x, y, colours[x / 8]);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(strip, "png", png);
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (String code : codes) {
            // 5 parameters: no own image, 0 columns, 0 rows, no flags, no sequence; then the code.
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(new byte[] { 0, 0, 0, 5 });
            f.write(new byte[20]);
            f.write(field(133, utf(code)));
            frames.write(field(167, f.toByteArray()));
        }
        ByteArrayOutputStream main = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(main);
        m.writeInt(3);
        m.writeInt(png.size());
        png.writeTo(m);
        m.writeInt(colours.length);
        m.writeInt(1);
        m.write(field(133, utf(name)));
        m.write(field(166, frames.toByteArray()));
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] { 0, 0, 0, 4 });
        record.write(field(108, main.toByteArray()));
        return record.toByteArray();
    }

    /** The colour of the icon the program gives an emoticon code. */
    private static int colour(String code) {
        int id = CachePage.getIndex(code);
        Image image = Image.createImage(8, 8);
        IconSet.forId(id).draw(image.getGraphics(), 0, 0, id);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 4, 4, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    /** Shows a confirmation carrying the action over the list and takes it with the left soft key. */
    private static void confirm(MenuScreen list, int action) throws Exception {
        MainCanvas.showNotice(list, "", new Command(343, 4, 3, (short) action));
        Emulator.key(-6);
    }

    @Test
    public void pagesLoadDrawDeleteAndClear() throws Exception {
        // MicroEmulator's file for the store "cemostore" + storePrefix + profile id (both empty
        // before a login): name, version, time, next id, then id, length and bytes of each record.
        File home = File.createTempFile("rms", "");
        home.delete();
        File folder = new File(home, ".microemulator/suite-null");
        folder.mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, "cemostore.rs")));
        out.writeUTF("cemostore");
        out.writeInt(2);
        out.writeLong(0);
        out.writeInt(3);
        byte[][] records = { page("faces", new int[] { 0xFF0000, 0x0000FF }, ":)", ":("),
                page("more", new int[] { 0x00FF00 }, ":D") };
        for (int i = 0; i < 2; i++) {
            out.writeInt(i + 1);
            out.writeInt(records[i].length);
            out.write(records[i]);
        }
        out.close();

        Emulator.startMidlet(Emulator.startServer(), home.getPath());
        Emulator.waitForScreen(30, 40);
        assertEquals(0xFF0000, colour(":)"));
        assertEquals(0x0000FF, colour(":("));
        assertEquals(0x00FF00, colour(":D"));
        // The built-in page gives the other moods of the presence form (":z" has mood 10) their icons.
        ListEntry moods = MainCanvas.presenceForm.findItem(900);
        assertEquals(CachePage.getIndex(":)"), moods.findById(4).getIconId());
        assertTrue(moods.findById(10).getIconId() == CachePage.getIndex(":z") && CachePage.getIndex(":z") >= 0);

        // Action 118 deletes the page of the selected row.
        MenuScreen list = new MenuScreen(MainCanvas.mainForm, "", 0, 144);
        ListEntry row = new ListEntry(3, "faces");
        row.value = CachePage.findByName("faces");
        list.addItem(row);
        confirm(list, 118);
        RecordStore store = RecordStore.openRecordStore("cemostore", false);
        assertEquals(1, store.getNumRecords());
        assertEquals("more", new CachePage(store.getRecord(store.getNextRecordID() - 1)).name);
        store.closeRecordStore();
        assertEquals(-1, CachePage.getIndex(":)"));
        assertEquals(0x00FF00, colour(":D"));
        assertFalse(MXit.accessTimes.contains("faces"));

        // Action 121 clears every page: the store is gone and no code has an icon.
        confirm(list, 121);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("cemostore"));
        assertEquals(-1, CachePage.getIndex(":D"));
        assertTrue(MXit.accessTimes.isEmpty());
        // The built-in page stays, with the icons of its codes.
        assertTrue(CachePage.getIndex(":z") >= 0);
    }
}

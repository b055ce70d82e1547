import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the main game's data archive in its plainest working form: /head.bfc (the index) and
 * /0.bfc (the one bank), in the formats that Device's reader and boot loader define
 * (initFileIndex, seekFile, loadStage). Images are blank placeholders; the tables hold neutral
 * values of the sizes the loader reads. Run by the build: java src/build/MakeData.java OUTDIR
 */
public class MakeData {

    static final int SPRITES = 4000;      // sprite indices the game draws go up to 3995
    static final short IMAGE_FILE = 1;    // the one placeholder PNG all sprites are cut from
    static final short PALETTE_FILE = 2;  // its palette entry, which recoloured sprites override

    public static void main(String[] args) throws IOException {
        Map<Short, byte[]> entries = new LinkedHashMap<>();
        entries.put((short) 4278, spriteTable());
        entries.put((short) 31687, sineTable());
        entries.put((short) 24172, shorts(16 * 8));                 // 16 rows of 8
        entries.put((short) -24395, shorts(20 * 12));               // 20 palette rows
        entries.put((short) -4122, shorts(19 * 9));                 // 19 records, no optional values
        entries.put((short) 10303, shorts(96 * 3));
        entries.put((short) 27937, scripts());
        entries.put((short) 12804, colours());
        entries.put((short) -22541, stateTable());
        entries.put((short) 27405, new byte[30 * 22]);              // 30 regions without stages
        entries.put((short) -24285, blankAnimation());              // the two screen animations
        entries.put((short) 14277, blankAnimation());               // that a new game loads
        for (short id : new short[] {-13501, -25380, -3130, 30614, 169, -9002, -5088, -21665,
                24575, 17669, -23296, -29974, -6299, -8926, 20268, -11547}) {
            entries.put(id, blankAnimation());                      // the looks (Device colorTable)
        }
        entries.put(IMAGE_FILE, blankPng(320, 240));
        entries.put(PALETTE_FILE, new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0}); // flags, count-1, CRC, one RGB

        File out = new File(args.length > 0 ? args[0] : "target/classes");
        out.mkdirs();
        ByteArrayOutputStream bank = new ByteArrayOutputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(head);
        index.writeShort(entries.size());
        for (Map.Entry<Short, byte[]> e : entries.entrySet()) {
            index.writeShort(e.getKey());
            index.writeByte(0);                  // cache the entry after its first read
            int24(index, bank.size());
            index.writeByte(0);                  // bank 0: /0.bfc
            int24(index, e.getValue().length);
            bank.write(e.getValue());
        }
        write(new File(out, "head.bfc"), head.toByteArray());
        write(new File(out, "0.bfc"), bank.toByteArray());
    }

    /** Sprite kinds (8 shorts each), then images (kind byte, image file, palette file). */
    static byte[] spriteTable() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(SPRITES);
        d.writeShort(1);
        for (int i = 0; i < SPRITES; i++) {
            int w = 16, h = 16;
            if (i == 3402) {                     // title splash: the whole screen
                w = 320;
                h = 240;
            } else if (i == 3412) {              // title logo
                w = 200;
                h = 60;
            }
            short[] row = {0, (short) w, (short) h, 0, 0, 0, (short) (w / 2), (short) (h / 2)};
            for (short s : row) {
                d.writeShort(s);
            }
        }
        d.writeByte(0);                          // kind 0: built from an image file
        d.writeShort(IMAGE_FILE);
        d.writeShort(PALETTE_FILE);
        return b.toByteArray();
    }

    /** 360 sine values; the loader shifts them left by 2, giving 16.16 fixed point. */
    static byte[] sineTable() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int deg = 0; deg < 360; deg++) {
            d.writeShort((int) Math.round(Math.sin(Math.toRadians(deg)) * 16383));
        }
        return b.toByteArray();
    }

    /** 565 shared script blocks: text id, flags, body length 1, and a body that stops the script. */
    static byte[] scripts() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int i = 0; i < 565; i++) {
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(1);
        }
        return b.toByteArray();
    }

    /** Colour blocks of four that palette index bytes (0..127) pick from. */
    static byte[] colours() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int i = 0; i < 128 * 4; i++) {
            d.writeInt(0x808080);
        }
        return b.toByteArray();
    }

    /** 52 sprite-state rows whose layout bits (6-7 = 3) say: no animation ids follow. */
    static byte[] stateTable() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int i = 0; i < 52; i++) {
            d.writeShort(0xC0);
        }
        return b.toByteArray();
    }

    /** One frame long, one frame with no sprites. */
    static byte[] blankAnimation() {
        return new byte[] {0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0};
    }

    static byte[] shorts(int n) {
        return new byte[n * 2];
    }

    static byte[] blankPng(int w, int h) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", b);
        return b.toByteArray();
    }

    static void int24(DataOutputStream d, int v) throws IOException {
        d.writeByte(v >> 16);
        d.writeByte(v >> 8);
        d.writeByte(v);
    }

    static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }
}

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the main game's data archive in its plainest working form: /head.bfc (the index) and
 * /0.bfc (the one bank), in the formats that Device's reader and boot loader define
 * (initFileIndex, seekFile, loadStage). Images are blank placeholders; the tables hold neutral
 * values of the sizes the loader reads. Run by the build: java src/build/MakeData.java OUTDIR
 */
public class MakeData {

    static final int SPRITES = 11520;     // up to the seven units' sprite blocks (3653 + 1121 a slot) and 11500-11519
    static final int CHUNK_SPRITE = 11500, CHUNKS = 20;
    static final short IMAGE_FILE = 1;    // the one placeholder PNG all sprites are cut from
    /** The animations of the markers over units and objects (Device.drawKinds). */
    static final short[] MARKERS = {-17016, -8441, 14277, -24285, 23204, 13643, -3269, 29825, -19555, -8281, -31063,
        -20770, 9195, -1343, -15752, 18517, 14221, 13638, -5914, 32354};
    static final short PALETTE_FILE = 2;  // its palette entry, which the units' colour slots override

    /** Shared script blocks that differ from the plain one: block index, then text id, flags and body. */
    static final Map<Integer, short[]> BLOCKS = new TreeMap<>();
    /** Sprite definitions (table -4122) with an action: index, then caption text id and the action's block. */
    static final Map<Integer, int[]> ACTION_DEFS = new TreeMap<>();
    /** Objects of the first map with an action: definition index, tile x and y. */
    static final List<int[]> ACTION_OBJECTS = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        playData();
        menuData();
        questData();
        gameData();
        Map<Short, byte[]> entries = new LinkedHashMap<>();
        entries.put((short) 4278, spriteTable());
        entries.put((short) 31687, sineTable());
        entries.put((short) 24172, shorts(16 * 8));                 // 16 rows of 8
        entries.put((short) -24395, shorts(20 * 12));               // 20 palette rows
        entries.put((short) -4122, spriteDefinitions());
        entries.put((short) 10303, shorts(96 * 3));
        entries.put((short) 27937, scripts());
        entries.put((short) 12804, colours());
        miniGameData(entries);
        entries.put((short) 27405, new byte[30 * 22]);              // 30 regions without stages
        for (short id : new short[] {-13501, -25380, -3130, 30614, 169, -9002, -5088, -21665,
                24575, 17669, -23296, -29974, -6299, -8926, 20268, -11547}) {
            entries.put(id, blankAnimation());                      // the looks (Device colorTable)
        }
        for (short id : MARKERS) {                                  // among them the two screen animations
            entries.put(id, blankAnimation());                      // that a new game loads
        }
        entries.put((short) -26973, new byte[21 * 9]);              // 9 score bands for each of 21 codes
        entries.put((short) 602, firstMap());                       // maps 4 and 3 (Device.m_codeTable),
        entries.put((short) 15389, firstMap());                     // where the new game's options start
        for (short id : new short[] {13865, 7021, -4018}) {         // the segments of the intro
            entries.put(id, blankSegment());                        // (Device.animTable[0])
        }
        menus(entries);                                             // the in-game menu's lists
        entries.put(IMAGE_FILE, blankPng(320, 240));
        entries.put(PALETTE_FILE, new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0});  // flags, 1 colour, CRC, black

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
        d.writeShort(1 + CHUNKS);
        for (int i = 0; i < SPRITES; i++) {
            int w = 16, h = 16, image = 0, origin = 1;
            if (i == 3402) {                     // title splash: the whole screen
                w = 320;
                h = 240;
            } else if (i == 3412) {              // title logo
                w = 200;
                h = 60;
            } else if (i >= CHUNK_SPRITE && i < CHUNK_SPRITE + CHUNKS) {
                w = 89;                          // the map's 89-pixel chunk buffers, each its own image
                h = 89;
                image = 1 + i - CHUNK_SPRITE;
                origin = 0;
            }
            short[] row = {(short) image, (short) w, (short) h, 0, 0, 0, (short) (w / 2 * origin), (short) (h / 2 * origin)};
            for (short s : row) {
                d.writeShort(s);
            }
        }
        d.writeByte(0);                          // kind 0: built from an image file
        d.writeShort(IMAGE_FILE);
        d.writeShort(PALETTE_FILE);
        for (int i = 0; i < CHUNKS; i++) {
            d.writeByte(3);                      // kind 3: a blank mutable image
            d.writeShort(0);
            d.writeShort(0);
        }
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
            short[] block = BLOCKS.getOrDefault(i, new short[] {0, 0, 1});
            d.writeShort(block[0]);
            d.writeShort(block[1]);
            d.writeShort(block.length - 2);
            for (int k = 2; k < block.length; k++) {
                d.writeShort(block[k]);
            }
        }
        return b.toByteArray();
    }

    /** Colour blocks of four that palette index bytes pick from; the looks' index bytes run to 71. */
    static byte[] colours() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int i = 0; i < 72 * 4; i++) {
            d.writeInt(0x808080);
        }
        return b.toByteArray();
    }

    /**
     * A map as state 0 reads it: three header words (spawn point count; objects of the first group
     * in the low byte, of the second in the high byte; event id low, script count high), rows and
     * columns of 16 by 8 pixel cells, a tile word per cell, runs of upper tile words, the walk layer
     * (width, height, two offsets, runs of cell values; 3 blocks), the first tile of each tileset,
     * objects, spawn points and script ids.
     */
    static byte[] firstMap() throws IOException {
        int rows = 40, cols = 24, walk = 24;
        int[][] spawns = {{15, 4, 2}, {21, 2, 1}, {23, 2, 3}, {22, 4, 0}, {23, 5, 2}};  // x, y, facing; 0 the player's, the units' away from the objects
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(spawns.length);
        d.writeShort(2 + ACTION_OBJECTS.size());
        d.writeShort(0);
        d.writeByte(rows);
        d.writeByte(cols);
        for (int i = 0; i < rows * cols; i++) {
            d.writeShort(1);                     // the first tile of tileset 0
        }
        byte[] upper = runs(rows * cols, 255, 2);
        d.writeShort(upper.length);
        d.write(upper);
        d.writeByte(walk);
        d.writeByte(walk);
        d.writeByte(0);
        d.writeByte(0);
        d.write(runs(walk * walk, 127, 1));      // every cell free
        d.writeShort(3);                         // tilesets of 198, 147 and 77 tiles (Device.panelRects)
        d.writeShort(0);
        d.writeShort(198);
        d.writeShort(198 + 147);
        object(d, 0, 0x10, 13, 8);               // sprite definition 0 (table -4122)
        object(d, 0, 0x20, 18, 5);               // prop definition 0 (table 10303)
        for (int[] o : ACTION_OBJECTS) {
            object(d, o[0], 0x11, o[1], o[2]);   // a sprite definition, pickable by the pointer (flag 1)
        }
        for (int[] p : spawns) {
            spawn(d, p[0], p[1], p[2]);
        }
        return b.toByteArray();
    }

    /**
     * The in-game menu's lists: 55 trophies (icon byte, name and description ids), the names of
     * the 20 characters that the extras list shows (each row of -24395: name, packed fields, ten
     * look values), and two quests (resource 27405; see questData), the second one offered once
     * the first is finished. Text ids are plain numbers; every text shows its own id.
     */
    static void menus(Map<Short, byte[]> entries) throws IOException {
        ByteArrayOutputStream icons = new ByteArrayOutputStream(), names = new ByteArrayOutputStream(),
                texts = new ByteArrayOutputStream();
        DataOutputStream n = new DataOutputStream(names), t = new DataOutputStream(texts);
        for (int k = 0; k < 55; k++) {
            icons.write(k % 4);                  // sprites 2-5
            n.writeShort(1400 + k);
            t.writeShort(1500 + k);
        }
        entries.put((short) 13907, icons.toByteArray());
        entries.put((short) 14453, names.toByteArray());
        entries.put((short) -11209, texts.toByteArray());

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int k = 0; k < 20; k++) {
            d.writeShort(1200 + k);
            d.write(new byte[22]);
        }
        entries.put((short) -24395, b.toByteArray());

        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        quest(d, 5 << 12 | 2, 310, 1301, 1300, 1302, 0, new int[][][] {
                {{1303}, {311, 5 << 12 | 3, 1304, 0}, {311, 5 << 12 | 3, 1305, 1}, {-1, 1, 1306}, {312, 0, 1307}},
                {{1308}, {311, 5 << 12 | 2, 1309, 0}, {-1, 0, 1310}}});
        quest(d, 5 << 12 | 3, -1, 1321, 1320, 1322, 1,
                new int[][][] {{{1323}, {311, 5 << 12 | 2, 1325, 0}, {-1, 1, 1324}}});
        d.write(new byte[28 * 22]);              // 28 regions without stages
        entries.put((short) 27405, b.toByteArray());
    }

    /**
     * A quest region of resource 27405: its giver (an entity id, (map + 1) << 12 | object), start block, stage count, action
     * label, route length - 1 (0), name, title (its one route), the quests that must be finished
     * first (a bit each) and a condition mask (0). Each stage: its text, then
     * its cells, active and of kind 0 (action block, target entity, row text, option the row
     * carries), and its options (block or -1, 1 when it ends the quest, text); no tiles.
     */
    static void quest(DataOutputStream d, int giver, int start, int label, int name, int title, int before,
            int[][][] stages) throws IOException {
        for (int v : new int[] {giver, start, stages.length, label, 0, name, title}) {
            d.writeShort(v);
        }
        d.writeInt(before);
        d.writeInt(0);
        for (int[][] stage : stages) {
            d.writeShort(0);
            d.writeShort(stage[0][0]);
            int cells = 0;
            while (1 + cells < stage.length && stage[1 + cells].length == 4) {
                cells++;
            }
            d.writeShort(cells);
            for (int c = 1; c <= cells; c++) {
                d.writeShort(1);
                d.writeShort(0);
                for (int v : stage[c]) {
                    d.writeShort(v);
                }
                d.writeShort(-1);                // no script of its own
            }
            d.writeShort(stage.length - 1 - cells);
            for (int o = 1 + cells; o < stage.length; o++) {
                d.writeShort(stage[o][0]);
                d.writeShort(stage[o][1]);
                d.writeShort(0);
                d.writeShort(stage[o][2]);
            }
            d.writeShort(0);
        }
    }

    /**
     * The sprite definitions in the reader's form (Device, table -4122): a header word (bits 0-2 one
     * linked action, bits 3-5 the approach cells), caption, [action block], resource, hotspot,
     * [cells], flags (2: tooltip), and four plain words. A definition with an action has its
     * caption as tooltip and one approach cell, the tile right of the object.
     */
    static byte[] spriteDefinitions() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int i = 0; i < 19; i++) {
            int[] def = ACTION_DEFS.get(i);
            if (def == null) {
                b.write(new byte[9 * 2]);
                continue;
            }
            d.writeShort(1 | 1 << 3);
            d.writeShort(def[0]);
            d.writeShort(def[1]);
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(1);                     // approach cell x +1, y 0
            d.writeShort(2);
            b.write(new byte[4 * 2]);
        }
        return b.toByteArray();
    }

    /** A map object of definition def at tile x, y whose action (listed with its caption) runs block. */
    static void actionObject(int def, int caption, int block, int x, int y) {
        ACTION_DEFS.put(def, new int[] {caption, block});
        ACTION_OBJECTS.add(new int[] {def, x, y});
    }

    /** A shared script block: text id (its name in the action list), flags, then the bytecode. */
    static void block(int index, int text, int flags, int... body) {
        short[] block = new short[body.length + 2];
        block[0] = (short) text;
        block[1] = (short) flags;
        for (int k = 0; k < body.length; k++) {
            block[k + 2] = (short) body[k];
        }
        BLOCKS.put(index, block);
    }

    /**
     * Play on the map: two objects (entity slots 2 and 3). The first one's action (block
     * 1) sets flag 1 and counter 0, tests the counter and jumps to block 2, which waits, shows a
     * notice and walks the leader to the second object; flag 2 of block 1 saves the game when the
     * action ends. The second object's action (block 3) waits while the object exists. The leader's idle script (block
     * 30) waits.
     */
    static void playData() {
        actionObject(1, 600, 1, 13, 4);
        actionObject(2, 604, 3, 11, 4);
        block(1, 601, 2,
                52, 1,                           // flags[0] = true
                7, 0, 1,                         // counter 0 = 1
                9, 0, 4, 1, 2,                   // unless counter 0 == 1, skip the jump
                11, 2,                           // continue in block 2
                1);
        block(2, 0, 0,
                2, 100,                          // wait 1000 ticks
                38, 602, 603,                    // a notice: title 602, text 603
                28, 30, 5 << 12 | 3,             // this unit walks next to object 3 of map 4
                1);
        block(3, 605, 0,
                81, 30,                          // this slot's script clears itself when it ends
                22,                              // wait while the object exists
                1);
        block(30, 0, 0, 2, 10, 1);               // idle: wait 100 ticks
    }

    /**
     * The in-game menu: an object whose action (block 300) records what the menu's
     * screens show (trophy 1, character 2 met, stat 0 and the first score) and opens the
     * wardrobe from play.
     */
    static void menuData() {
        actionObject(5, 1600, 300, 16, 3);
        block(300, 1601, 0,
                35, 1,                           // trophy 1
                52, 2,                           // flags[1]: character 2 met
                57, 0, 40,                       // stat 0 + 40
                58, 30,                          // score 0 + 30
                40,                              // the wardrobe
                1);
    }

    /**
     * Quests: the first quest is given by object 2; its start block (310) sets counter 2.
     * Its first stage offers two rows on object 3 that both run block 311 (listed, flag 1): option
     * 0 ends the quest, option 1 runs block 312 (counter 3) and moves on to the last stage, whose
     * row on the giver finishes it.
     */
    static void questData() {
        block(310, 0, 0, 7, 2, 1, 1);
        block(311, 0, 1, 1);
        block(312, 0, 0, 7, 3, 1, 1);
    }

    /**
     * The mini-games: an object whose action (block 400) counts its uses in counter 1 and
     * starts the throw (0), then the bars (2), then the shake (3) with op 37, reporting the result
     * with the object; after that it opens the versus screen (op 61). The catch (1) and the duel (4)
     * are played against a unit: their blocks (404, 405) are listed on units (flag 2).
     */
    static void gameData() {
        actionObject(10, 630, 400, 17, 6);
        block(400, 631, 0,
                8, 1,                            // counter 1 + 1
                9, 1, 4, 1, 2, 11, 401,          // the first use: the throw
                9, 1, 4, 2, 2, 11, 402,          // the second: the bars
                9, 1, 4, 3, 2, 11, 403,          // the third: the shake
                61,                              // then the versus screen
                1);
        block(401, 0, 0, 37, 0, 33, 1);
        block(402, 0, 0, 37, 2, 33, 1);
        block(403, 0, 0, 37, 3, 33, 1);
        block(404, 634, 2, 37, 1, 32, 1);       // the catch against the unit chosen
        block(405, 635, 2, 37, 4, 32, 1);       // the duel against it
    }

    /** An animation of five frames that does not loop: a sprite state showing it ends and returns to state 0. */
    static final short ONE_SHOT = 4413;

    /** An empty animation that loops: units are drawn in every state, so each state shows at least this. */
    static final short PLAIN = 4414;

    /**
     * The mini-games: the sprite states that a mini-game waits out (the unit's route is done)
     * and the catch's missed unit (6), which acts again only once its state ends, show the one-shot
     * animation and end (mode 2, first animation only); the other states loop the plain one.
     */
    static void miniGameData(Map<Short, byte[]> entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        java.util.List<Integer> ending = java.util.Arrays.asList(3, 6, 7, 13, 15, 18, 19, 20, 34, 37, 38, 51);
        for (int i = 0; i < 52; i++) {
            if (ending.contains(i)) {
                d.writeShort(0x40 | 2);
                d.writeShort(ONE_SHOT);
            } else {
                d.writeShort(0x40);
                d.writeShort(PLAIN);
            }
        }
        entries.put((short) -22541, b.toByteArray());
        entries.put(ONE_SHOT, new byte[] {0, 0, 0, 5, 0, 1, 0, 0, 0, 0, 0, 0});
        entries.put(PLAIN, new byte[] {0, 0, (byte) 0x80, 5, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0});
    }

    /** Runs of value 0 over n cells: a count of at most max, then a value of the given width. */
    static byte[] runs(int n, int max, int width) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (; n > 0; n -= max) {
            b.write(Math.min(n, max));
            b.write(new byte[width], 0, width);
        }
        return b.toByteArray();
    }

    /** A map object: definition id, flags (0x10 sprite definition, 0x20 prop), tile y and x. */
    static void object(DataOutputStream d, int def, int flags, int x, int y) throws IOException {
        d.writeShort(def);
        d.writeShort(flags);
        d.writeByte(y);
        d.writeByte(x);
    }

    /** A spawn point: tile x in the low byte and y in the high byte of the first word, facing next. */
    static void spawn(DataOutputStream d, int x, int y, int facing) throws IOException {
        d.writeShort(y << 8 | x);
        d.writeShort(facing);
    }

    /** A cutscene segment that ends at time 1: no shapes, parts, clips or tracks. */
    static byte[] blankSegment() {
        return new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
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

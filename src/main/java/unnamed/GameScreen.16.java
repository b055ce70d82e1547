/*
 * Holds the game canvas's static state and runs three jobs on it: drawing one frame with an
 * optional screen-transition wipe and a 40 ms frame cap, reading packed resources, and saving and
 * restoring settings. Resource reads work in a fixed order. loadIndex reads the index in /head.bfc
 * and builds the CRC table. loadResource hashes a name with crc16, and seekEntry then places
 * either a cached buffer or a stream over a numbered .bfc file at that entry. The read helpers
 * consume from whichever one seekEntry selected. saveState2 and loadState write and read one byte
 * record with the same length-prefixed layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static GameScreen instance;
    public static int tickCount = 0;
    private static int lastKey;
    public static Graphics graphics;
    private static int anchorX;
    private static int anchorY;
    private static boolean inMenu;
    private static boolean assetsLoaded = false;
    private static byte lastKey2 = -1;
    private static boolean animating = false;
    public static byte[] byteData;
    private static byte modeByte;
    private static byte[] modeTable;
    private static byte optionIndex;
    private static byte optionCount;
    private static short[] bitmapIndexA =
            new short[]{66, 67, 68, 69, 70, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 74, 75, 76, 77, 78, 0, 0, 0};
    private static short[] bitmapIndexB =
            new short[]{
                79, 80, 81, 82, 83, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 119, 120, 121, 87, 88, 89, 90, 91, -1, -1, -1
            };
    private static boolean soundOn = true;
    private static boolean musicOn = true;
    public static byte currentMusic;
    private static boolean paused2 = false;
    private static short[] levelSlots = new short[24];
    private static byte[] itemSlots = new byte[30];
    private static byte[] flagBytes = new byte[18];
    private static boolean[] levelLoaded = new boolean[3];
    private static int frameDelay2 = 40;
    public static int score;
    public static byte[] keyBuffer = new byte[16];
    private static int argA;
    private static int argB;
    /**
     * Start of the current transition in elapsed time; -1 means not started yet, and the next
     * renderFrame call sets it.
     */
    private static int shakeTicks;
    private static int elapsed;
    private static int dropDelay;
    private static int argC;
    private static boolean canInput;
    private static int animDelay;
    private static int idleDelay;
    public static int stage;
    public static int baseIndex;
    public static short[] itemY;
    public static byte animA;
    private static long lastFrameTime;
    private static long currentTime;
    private static boolean recordingEnabled;
    private static DataInputStream recordStream;
    /**
     * Size of the entry most recently placed by seekEntry, or of the last record read by
     * loadIndex.
     */
    private static int entrySize;
    private static boolean inNameEntry;
    /**
     * Byte position of recordStream inside the open .bfc file, kept in step by every stream read
     * so seekEntry can skip forward instead of reopening.
     */
    private static int recordIndex;
    private static int currentFile;
    private static int currentEntry;
    /**
     * When true, reads come from entryCache[currentEntry] at cachePos rather than from
     * recordStream.
     */
    private static boolean entryCached;
    private static byte[][] entryCache;
    private static int cachePos;
    private static short[] entryIds;
    /**
     * A negative flag leaves the entry to be streamed; zero or above makes seekEntry load it whole
     * into entryCache.
     */
    private static byte[] entryFlags;
    /**
     * Byte offset of each entry inside its .bfc file.
     */
    private static int[] cacheIdA;
    /**
     * Number of the .bfc file that holds each entry, used to build names such as "/3.bfc".
     */
    private static byte[] cacheIdB;
    private static int[] entrySizes;
    private static int entryCount;
    private static int crcPolynomial;
    private static int[] crcTable2;
    private static String recordStoreName;

    /**
     * Draws one frame. While canInput is false, transition progress j runs from 0 to 2000: 0 to
     * 1000 covers the screen and 1000 to 2000 uncovers it. For example, with dropDelay 400 and 200
     * ms elapsed since the start, j = animDelay + 500. After updating, it flushes the canvas and
     * sleeps so that frames are at least 40 ms apart.
     */
    private static void renderFrame() {
        Device.update();
        clearPendingDraws();
        advanceInput();
        if (!canInput) {
            clearInput();
            resetLayout();
            if (shakeTicks == -1) {
                shakeTicks = elapsed;
            }
            int i = elapsed - shakeTicks;
            int j = animDelay + i * 1000 / dropDelay;
            // idleDelay is used up first, so progress stays frozen until it reaches zero.
            if (idleDelay > 0) {
                idleDelay -= frameDelay2;
            } else {
                elapsed += frameDelay2;
            }
            // While animDelay is 0, progress is held at the covered midpoint and setPending(argA,
            // argB) runs on each such frame.
            if (animDelay == 0 && j > 1000) {
                j = 1000;
                setPending(argA, argB);
            }
            if (j > 2000) {
                canInput = true;
                animating = false;
            } else {
                int index;
                switch (argC) {
                    case 0:
                        index = graphics.getColor();
                        graphics.setColor(0);
                        setClip(0, 0, 240, 320);
                        fillRect(0, 0, 240, 320);
                        graphics.setColor(index);
                        break;
                    case 1:
                        drawCloseWipe(j);
                        break;
                    case 2:
                        drawSlideWipe(j);
                        break;
                    // Mode 3 plays the slide wipe in reverse by mirroring progress.
                    case 3:
                        j = 2000 - j;
                        drawSlideWipe(j);
                        break;
                    // Mode 4 is a grid of 106x80 cells that close as progress nears 1000 and open
                    // again after it. k is the distance from the nearer end, scaled to a bar
                    // height from 1 to 41; for example, j = 500 gives 1 + 500*80/2000 = 21.
                    case 4:
                        int k = j;
                        if (j > 1000) {
                            k = 2000 - k;
                        }
                        k = 1 + k * 80 / 2000;
                        index = graphics.getColor();
                        graphics.setColor(0);
                        setClip(0, 0, 240, 320);
                        boolean flag = true;
                        // Each row holds three cells, an odd count, so the toggled flag alternates
                        // between rows too. This gives a checkerboard of bars growing up from the
                        // bottom and down from the top; the third column runs past the 240-pixel
                        // width and is clipped.
                        for (int row = 0; row < 320; row += 80) {
                            for (int col = 0; col < 240; col += 106) {
                                if (flag) {
                                    fillRect(col, row + (80 - k), 106, k);
                                } else {
                                    fillRect(col, row, 106, k);
                                }
                                flag = flag == false;
                            }
                        }
                        graphics.setColor(index);
                        break;
                    case 5:
                        drawCloseWipe(j);
                        break;
                    default:
                        break;
                }
            }
        }
        instance.flushGraphics();
        currentTime = System.currentTimeMillis();
        // Sleeps off the rest of the 40 ms budget; a frame that already took 40 ms or more does
        // not sleep.
        if (currentTime - lastFrameTime < 40L) {
            sleepFor(40L - (currentTime - lastFrameTime));
        }
        lastFrameTime = System.currentTimeMillis();
    }

    public static void sleepFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Requests a collection, then yields up to ten times. It returns early as soon as the reported
     * free memory falls below the reading taken before the request.
     */
    public static void collectGarbage() {
        long freeMemory = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0; i < 10; i++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeMemory) {
                return;
            }
        }
    }

    private static boolean isSaveEnabled() {
        return recordingEnabled;
    }

    /**
     * Maps a level of 1 or more to 100 + level*80 ms, so 1 gives 180 ms and 0 or less does
     * nothing. It also does nothing unless recordingEnabled is set and device control is
     * supported.
     */
    private static void vibrate(int duration) {
        if (duration > 0) {
            duration = 100 + duration * 80;
            if (recordingEnabled && DeviceControl.isSupported()) {
                Device.control.vibrate(duration);
            }
        }
    }

    /**
     * Linear search of the index loaded by loadIndex; returns -1 when the id is absent.
     */
    private static int findEntry(short id) {
        short[] ids = entryIds;
        int count = entryCount;
        for (int i = 0; i < count; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the whole entry at the stream's current position into a new buffer. It switches reads
     * to that buffer by setting entryCached and resetting cachePos, and moves recordIndex past the
     * bytes consumed, because the stream itself has advanced.
     */
    private static void loadEntry(int index) {
        try {
            currentEntry = index;
            entryCached = true;
            cachePos = 0;
            entryCache[index] = new byte[entrySize];
            int offset = 0;
            int remaining = entrySize;
            while (remaining > 0) {
                int read = recordStream.read(entryCache[index], offset, remaining);
                remaining -= read;
                offset += read;
            }
            // entries stored at the same offset of the same file share one buffer
            for (int i = 0; i < entryCount; i++) {
                if (i != index && cacheIdA[i] == cacheIdA[index] && cacheIdB[i] == cacheIdB[index]) {
                    entryCache[i] = entryCache[index];
                }
            }
            recordIndex += entrySize;
        } catch (Exception e) {
        }
    }

    /**
     * Must run before any lookup, since it fills the CRC table used by crc16 and the index arrays
     * used by findEntry. Read errors are swallowed. entryCount is set before the records are read,
     * so a partial read still sizes entryCache to the full count.
     */
    private static void loadIndex() {
        currentFile = -1;
        recordIndex = 0;
        // build the CRC-16 lookup table
        for (int i = 0; i < 256; i++) {
            int crc = 0;
            int value = i << 8;
            // Table-driven CRC-16, most significant bit first: for each byte value, eight shift
            // steps apply crcPolynomial whenever the top bit of crc XOR value is set, and the
            // result is masked to 16 bits.
            for (int bit = 0; bit < 8; bit++) {
                int next;
                if (((crc ^ value) & 0x8000) != 0) {
                    next = crc << 1 ^ crcPolynomial;
                } else {
                    next = crc << 1;
                }
                value <<= 1;
                crc = next & 0xffff;
            }
            crcTable2[i] = crc;
        }
        try {
            String name = "/head.bfc";
            recordStream = new DataInputStream(name.getClass().getResourceAsStream(name));
            int count = recordStream.readUnsignedShort();
            entryCount = count;
            entryIds = new short[count];
            entryFlags = new byte[count];
            cacheIdA = new int[count];
            cacheIdB = new byte[count];
            entrySizes = new int[count];
            // each record: id, flags, 24-bit offset, file number, 24-bit size
            for (int i = 0; i < count; i++) {
                entryIds[i] = (short) recordStream.readUnsignedShort();
                entryFlags[i] = recordStream.readByte();
                cacheIdA[i] = recordStream.readUnsignedByte() << 16
                        | recordStream.readUnsignedByte() << 8
                        | recordStream.readUnsignedByte();
                cacheIdB[i] = (byte) recordStream.readUnsignedByte();
                entrySizes[i] = entrySize = recordStream.readUnsignedByte() << 16
                        | recordStream.readUnsignedByte() << 8
                        | recordStream.readUnsignedByte();
            }
        } catch (Exception e) {
        }
        entryCache = new byte[entryCount][];
        entryCached = false;
    }

    /**
     * Hashes a name into the 16-bit id stored in the index. It starts at 0xFFFF and feeds each
     * char as two bytes, high then low, so "a" feeds 0x00 and then 0x61.
     */
    private static short crc16(String text) {
        int crc = 65535;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            byte hi = (byte) (c >> 8);
            crc = (crc << 8 ^ crcTable2[(crc >> 8 ^ hi) & 255]) & 65535;
            byte lo = (byte) c;
            crc = (crc << 8 ^ crcTable2[(crc >> 8 ^ lo) & 255]) & 65535;
        }
        return (short) crc;
    }

    /**
     * Falls back to a plain resource file "/" + name when the hashed id is not in the packed index
     * or cannot be opened.
     */
    public static byte[] loadResource(String name) {
        byte[] bytes = loadBytes(crc16(name));
        if (bytes == null) {
            return readResourceBytes(name, null, null, null);
        }
        return bytes;
    }

    /**
     * Reads a whole stream into a buffer whose size doubles on each call. The first call fills
     * 2048 bytes. Each recursive call copies the filled buffer into one twice as large and keeps
     * reading until readByte throws at end of stream, then returns the trimmed bytes. A 3000-byte
     * file fills 2048, recurses with 4096, reads 952 more and returns 3000 bytes.
     */
    private static byte[] readResourceBytes(
            String name, byte[] buffer, InputStream stream, DataInputStream dis) {
        // Only the first call opens the stream; recursive calls pass the open stream along.
        if (dis == null || stream == null) {
            stream = name.getClass().getResourceAsStream("/" + name);
            dis = new DataInputStream(stream);
        }
        int pos;
        byte[] newBuf;
        if (buffer == null) {
            pos = 0;
            newBuf = new byte[2048];
        } else {
            pos = buffer.length;
            newBuf = new byte[buffer.length << 1];
            System.arraycopy(buffer, 0, newBuf, 0, buffer.length);
        }
        try {
            while (pos < newBuf.length) {
                newBuf[pos] = dis.readByte();
                pos++;
            }
            return readResourceBytes(name, newBuf, stream, dis);
        } catch (Exception e) {
            byte[] result = new byte[pos];
            for (int i = 0; i < pos; i++) {
                result[i] = newBuf[i];
            }
            try {
                dis.close();
                return result;
            } catch (Exception e2) {
                return result;
            }
        }
    }

    /**
     * Returns null when the id is unknown or its file cannot be opened; otherwise reads exactly
     * entrySize bytes from the position seekEntry set.
     */
    public static byte[] loadBytes(short id) {
        if (!seekEntry(id)) {
            return null;
        }
        byte[] data = new byte[entrySize];
        readBytes(data, 0, entrySize);
        return data;
    }

    /**
     * Reads entrySize/2 big-endian shorts; an odd trailing byte is left unread.
     */
    private static short[] loadShorts(short id) {
        if (!seekEntry(id)) {
            return null;
        }
        short[] data = new short[entrySize >> 1];
        for (int i = 0; i < data.length; i++) {
            data[i] = readShort();
        }
        return data;
    }

    /**
     * Points the read helpers at an entry and sets entrySize. A cached buffer is used directly. If
     * the entry lies later in the file already open, the stream skips forward. Otherwise the file
     * is reopened and skipped to the entry's offset. Returns false for an unknown id or a failed
     * open.
     */
    private static boolean seekEntry(short id) {
        // During name entry a loading spinner is drawn and flushed, and input is cleared, so the
        // screen shows progress while files are read.
        if (inNameEntry) {
            drawLoadingSpinner();
            instance.flushGraphics();
            clearInput();
        }
        int index = findEntry(id);
        currentEntry = index;
        cachePos = 0;
        entryCached = false;
        if (index >= 0 && entryCache[index] != null) {
            entrySize = entrySizes[index];
            entryCached = true;
            return true;
        }
        if (index == -1) {
            return false;
        }
        entrySize = entrySizes[index];
        // Forward skipping is possible only within the same file and at or before the target
        // offset, because the stream cannot move backward.
        if (currentFile == cacheIdB[index] && recordIndex <= cacheIdA[index]) {
            int skip = cacheIdA[index] - recordIndex;
            if (entryCached) {
                cachePos += skip;
            } else {
                recordIndex += skip;
                try {
                    // skip may move fewer bytes than asked, so it is repeated until the gap is
                    // closed.
                    while (skip > 0) {
                        skip = (int) (skip - recordStream.skip(skip));
                    }
                } catch (Exception e) {
                }
            }
            if (entryFlags[index] >= 0 && entryCache[index] == null) {
                loadEntry(index);
            }
            return true;
        }
        try {
            // Resets currentFile and currentEntry when the old stream is closed, so a failed open
            // cannot be taken for the previous file.
            if (recordStream != null) {
                try {
                    recordStream.close();
                    currentEntry = -1;
                    currentFile = -1;
                } catch (Exception e2) {
                }
                recordStream = null;
            }
            recordStream =
                    new DataInputStream(
                            instance
                                    .getClass()
                                    .getResourceAsStream("/" + cacheIdB[index] + ".bfc"));
            recordStream.skip(cacheIdA[index]);
            currentFile = cacheIdB[index];
            recordIndex = cacheIdA[index];
            if (entryFlags[index] >= 0 && entryCache[index] == null) {
                loadEntry(index);
            }
            return true;
        } catch (Exception e4) {
            return false;
        }
    }

    /**
     * Copies length bytes from the current entry. The cached path writes from index 0 of buf and
     * advances cachePos. The stream path adds the full length to recordIndex up front and loops
     * because read may return fewer bytes; it returns null if the stream throws.
     */
    private static byte[] readBytes(byte[] buf, int offset, int length) {
        if (entryCached) {
            System.arraycopy(entryCache[currentEntry], cachePos, buf, 0, length);
            cachePos += length;
            return buf;
        }
        recordIndex += length;
        int read = 0;
        try {
            while (length > 0) {
                read = recordStream.read(buf, offset, length);
                length -= read;
                offset += read;
            }
            return buf;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Big-endian like DataInputStream.readShort, so cached and streamed entries decode the same;
     * returns -1 on a stream error.
     */
    private static short readShort() {
        if (entryCached) {
            short value =
                    (short)
                            (entryCache[currentEntry][cachePos] << 8
                                    | entryCache[currentEntry][cachePos + 1] & 255);
            cachePos += 2;
            return value;
        }
        recordIndex += 2;
        try {
            return recordStream.readShort();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns 0 to 255, or -1 if the stream throws.
     */
    private static int readUnsignedByte() {
        if (entryCached) {
            int value = entryCache[currentEntry][cachePos] & 255;
            cachePos++;
            return value;
        }
        recordIndex++;
        try {
            return recordStream.readUnsignedByte();
        } catch (Exception e) {
            return -1;
        }
    }

    private static byte readByte() {
        if (entryCached) {
            byte value = entryCache[currentEntry][cachePos];
            cachePos++;
            return value;
        }
        recordIndex++;
        try {
            return recordStream.readByte();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258. It returns -1 on a stream error, which is
     * indistinguishable from a stored -1.
     */
    private static int readInt() {
        if (entryCached) {
            int value =
                    (entryCache[currentEntry][cachePos] & 255) << 24
                            | (entryCache[currentEntry][cachePos + 1] & 255) << 16
                            | (entryCache[currentEntry][cachePos + 2] & 255) << 8
                            | entryCache[currentEntry][cachePos + 3] & 255;
            cachePos += 4;
            return value;
        }
        recordIndex += 4;
        try {
            return recordStream.readInt();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Writes the settings record. Four single bytes come first (lastKey2, recordingEnabled,
     * soundOn, musicOn). Then each array follows as a 4-byte little-endian length and its
     * contents, and levelSlots is written as low byte then high byte per short. The 20 base bytes
     * are those four flags plus the four length headers; with default sizes the record is 20 + 30
     * + 18 + 3 + 48 = 119 bytes.
     */
    private static void saveState2() {
        int index = 20;
        if (itemSlots != null) {
            index += itemSlots.length;
        }
        if (flagBytes != null) {
            index += flagBytes.length;
        }
        if (levelLoaded != null) {
            index += levelLoaded.length;
        }
        if (levelSlots != null) {
            index += levelSlots.length << 1;
        }
        // index is reused: first as the total size, then as the write position.
        byte[] data = new byte[index];
        index = 0;
        index++;
        data[0] = lastKey2;
        index++;
        data[1] = (byte) (recordingEnabled ? 1 : 0);
        index++;
        data[2] = (byte) (soundOn ? 1 : 0);
        index++;
        data[3] = (byte) (musicOn ? 1 : 0);
        int len = itemSlots == null ? 0 : itemSlots.length;
        index++;
        data[4] = (byte) len;
        index++;
        data[5] = (byte) (len >> 8);
        index++;
        data[6] = (byte) (len >> 16);
        index++;
        data[7] = (byte) (len >>> 24);

        for (int i = 0; i < len; i++) {
            data[index++] = itemSlots[i];
        }

        len = flagBytes == null ? 0 : flagBytes.length;
        data[index++] = (byte) len;
        data[index++] = (byte) (len >> 8);
        data[index++] = (byte) (len >> 16);
        data[index++] = (byte) (len >>> 24);

        for (int i = 0; i < len; i++) {
            data[index++] = flagBytes[i];
        }

        len = levelLoaded == null ? 0 : levelLoaded.length;
        data[index++] = (byte) len;
        data[index++] = (byte) (len >> 8);
        data[index++] = (byte) (len >> 16);
        data[index++] = (byte) (len >>> 24);

        for (int i = 0; i < len; i++) {
            data[index++] = (byte) (levelLoaded[i] ? 1 : 0);
        }

        len = levelSlots == null ? 0 : levelSlots.length;
        data[index++] = (byte) len;
        data[index++] = (byte) (len >> 8);
        data[index++] = (byte) (len >> 16);
        data[index++] = (byte) (len >>> 24);

        for (int i = 0; i < len; i++) {
            data[index++] = (byte) levelSlots[i];
            data[index++] = (byte) (levelSlots[i] >> 8);
        }

        saveRecord(data, recordStoreName);
    }

    /**
     * Reverses saveState2's layout, decoding each length as little-endian. It returns false when
     * no record exists or the data is too short. Fields read before such a failure keep their new
     * values.
     */
    private static boolean loadState() {
        byte[] data = readRecord(recordStoreName);
        if (data == null) {
            return false;
        }
        int index = 0;
        try {
            lastKey2 = data[0];
            index++;
            recordingEnabled = data[1] == 1;
            index++;
            soundOn = data[2] == 1;
            index++;
            musicOn = data[3] == 1;
            index++;
            int len =
                    (data[4] & 255)
                            + (data[5] << 8 & 65280)
                            + (data[6] << 16 & 16711680)
                            + (data[7] << 24 & -16777216);
            index += 4;
            // An empty itemSlots or flagBytes array is restored as null. levelLoaded and
            // levelSlots are restored as empty arrays.
            itemSlots = null;
            if (len > 0) {
                itemSlots = new byte[len];
                for (int i = 0; i < len; i++) {
                    itemSlots[i] = data[i + 8];
                }
                // Item bytes start right after the 8-byte header; with length 0, index stays at 8.
                index = 8 + len;
            }
            len =
                    (data[index] & 255)
                            + (data[index + 1] << 8 & 65280)
                            + (data[index + 2] << 16 & 16711680)
                            + (data[index + 3] << 24 & -16777216);
            index += 4;
            flagBytes = null;
            if (len > 0) {
                flagBytes = new byte[len];
                for (int i = 0; i < len; i++) {
                    flagBytes[i] = data[index + i];
                }
                index += len;
            }
            len =
                    (data[index] & 255)
                            + (data[index + 1] << 8 & 65280)
                            + (data[index + 2] << 16 & 16711680)
                            + (data[index + 3] << 24 & -16777216);
            index += 4;
            levelLoaded = new boolean[len];
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    levelLoaded[i] = data[index + i] == 1;
                }
                index += len;
            }
            len =
                    (data[index] & 255)
                            + (data[index + 1] << 8 & 65280)
                            + (data[index + 2] << 16 & 16711680)
                            + (data[index + 3] << 24 & -16777216);
            index += 4;
            // Each short is rebuilt from its low byte plus its high byte shifted left by 8; the
            // cast back to short restores negative values.
            levelSlots = new short[len];
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    levelSlots[i] =
                            (short)
                                    ((data[index + (i << 1)] & 255)
                                            + (data[index + (i << 1) + 1] << 8 & 65280));
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

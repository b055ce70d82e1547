/*
 * Drives each displayed frame, reads game files out of the bundled .bfc archives, and saves and
 * restores settings and slot data. renderFrame sends out pending drawing and key state, advances a
 * timed screen transition, and paces frames to at least 40 ms apart. File access starts with an
 * index read from head.bfc. A name is hashed with a table-driven CRC-16 into a short id, and that
 * id gives a bank archive, an offset and a size. seekFile then positions either a shared stream or
 * an in-memory buffer, and the read helpers take the entry's bytes from there. All reader state is
 * static and shared, so a seek must come before the reads of an entry, and those reads must finish
 * before the next seek.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Static state and helpers for frame rendering, timing, a cached file reader over the bundled
// .bfc archives, and saving and loading of settings.
public final class PMCanvas extends GameCanvas implements Runnable {
    private static PMCanvas instance;
    private static int gameState = 0;
    public static int frameCount = 0;
    public static Graphics graphics;
    private static int selectedItem;
    private static boolean initialized;
    private static byte currentSlot = -1;
    private static long frameStartTime;
    private static long elapsedTime;
    private static short hintIcon;
    private static long randomSeed;
    private static boolean loading;
    private static AnimFrame[] buttons;
    private static int effectCount;
    private static byte animFrame3;
    private static int currentState = 2;
    private static boolean paused = false;
    public static byte[] levelData;
    public static byte currentLevel;
    public static byte currentMode;
    private static boolean firstRun = true;
    private static boolean vibrateOn = true;
    private static boolean gameStarted = false;
    private static short[] slotItems = new short[24];
    private static byte[] frameFlagsA = new byte[30];
    private static byte[] byteBuffer = new byte[18];
    private static short[] scoreTable = new short[42];
    private static short[] highScores = new short[3];
    private static byte[] itemFlags;
    private static boolean[] unlockedFlags;
    private static boolean[] slotUsed = new boolean[3];
    private static int framesPerSecond = 40;
    public static int score;
    private static AnimFrame[] sprites2 = new AnimFrame[30];
    public static byte language;
    private static int currentAnim;
    private static int currentVersion;
    private static int last_prepare_call;
    private static int capture_count;
    private static int next_step_delay;
    private static int currentAnimIndex;
    private static boolean steps_available;
    private static int progress_increment;
    private static int delay;
    public static int timeLeft;
    public static int lives;
    public static int bonus;
    public static byte difficulty;
    private static long previousTime;
    private static long currentTime;
    private static boolean musicOn;
    private static DataInputStream fileStream;
    private static int assetSize;
    private static boolean busy;
    private static int fileOffset;
    private static int currentFileId;
    private static int currentEntry;
    private static boolean cachedMode;
    private static byte[][] entryCache;
    private static int cachePos;
    private static short[] fileIds;
    private static byte[] fileCached;
    private static int[] fileOffsets2;
    private static byte[] fileBanks;
    private static int[] fileSizes2;
    private static int fileCount2;
    private static int crcPoly;
    private static int[] crcTable;
    private static String saveName;

    /**
     * Runs one frame: it calls out to music, pending drawing and key state, then draws one step of
     * the transition while steps_available is false. Last, it flushes the buffer and waits so
     * frames stay at least 40 ms apart.
     */
    private static void renderFrame() {
        MusicPlayer.applyEnabled();
        drawPending();
        advanceKeyState();
        if (!steps_available) {
            resetCounters2();
            updateTimers();
            // A last_prepare_call of -1 marks a transition that has no start yet, so its first
            // frame anchors elapsed time at the current capture_count.
            if (last_prepare_call == -1) {
                last_prepare_call = capture_count;
            }
            // capture_count grows by framesPerSecond, which is 40, each frame. With
            // next_step_delay 1000, progress_increment 0 and 25 frames passed, timePassed is 1000
            // and progress reaches 1000.
            int timePassed = capture_count - last_prepare_call;

            // 0..1000 is the first half of the transition, 1000..2000 the second
            int animDirection = progress_increment + timePassed * 1000 / next_step_delay;
            // While delay is positive, the frame uses it up instead of advancing capture_count, so
            // the transition holds still for that many units first.
            if (delay <= 0) {
                capture_count += framesPerSecond;
            } else {
                delay -= framesPerSecond;
            }
            // When progress_increment is zero, progress is capped at the midpoint and queueRequest
            // is called with currentAnim and currentVersion. The second half can start only after
            // progress_increment becomes nonzero.
            if (progress_increment == 0 && animDirection > 1000) {
                animDirection = 1000;
                queueRequest(currentAnim, currentVersion);
            }
            // Past 2000 the transition is over: steps_available stops further transition drawing
            // and paused is cleared.
            if (animDirection > 2000) {
                steps_available = true;
                paused = false;
            } else {
                switch (currentAnimIndex) {
                    // Covers the whole 320 by 240 screen in black and restores the caller's color
                    // afterwards.
                    case 0:
                        int orig = graphics.getColor();
                        graphics.setColor(0);
                        setClipRect(0, 0, 320, 240);
                        fillRect(0, 0, 320, 240);
                        graphics.setColor(orig);
                        break;
                    case 1:
                        drawFadeIn(animDirection);
                        break;
                    case 2:
                        drawWipe(animDirection);
                        break;
                    case 3:
                        // Reverses progress, so the wipe runs from 2000 back down to 0.
                        drawWipe(2000 - animDirection);
                        break;
                    case 4:
                        // Progress folds at the midpoint, so bars grow up to 1000 and then shrink;
                        // at 1500 progress becomes 500.
                        int progress = animDirection;
                        if (animDirection > 1000) {
                            progress = 2000 - progress;
                        }

                        // At progress 1000 the height is 1 + 1000*60/2000 = 31 pixels, about half
                        // of each 60-pixel block; at 0 it is 1 pixel.
                        int barHeight = 1 + progress * 60 / 2000;

                        int oldCol = graphics.getColor();
                        graphics.setColor(0);
                        setClipRect(0, 0, 320, 240);
                        // blocks of 80x60 alternate between growing from the bottom and from the top
                        boolean invertedColumns = true;
                        for (int actualPosY = 0; actualPosY < 240; actualPosY += 60) {
                            for (int actualPosX = 0; actualPosX < 320; actualPosX += 80) {
                                if (invertedColumns) {
                                    fillRect(actualPosX, actualPosY + (60 - barHeight), 80, barHeight);
                                } else {
                                    fillRect(actualPosX, actualPosY, 80, barHeight);
                                }
                                // A row holds four 80-pixel cells, an even count, so every row
                                // starts with the same state. The result is alternating columns
                                // that line up down the screen, not a checkerboard.
                                invertedColumns = !invertedColumns;
                            }
                        }
                        graphics.setColor(oldCol);
                        break;
                    case 5:
                        drawFadeIn(animDirection);
                        break;
                    default:
                        break;
                }
            }
        }

        instance.flushGraphics();
        // keep each frame at least 40 ms long
        if ((currentTime = System.currentTimeMillis()) - previousTime < 40L) {
            // If 25 ms have passed since the last frame, this sleeps for the remaining 15 ms.
            sleepMs(40L - (currentTime - previousTime));
        }
        // The time is taken after the sleep, so the next frame's 40 ms budget starts when this
        // frame really ended.
        previousTime = System.currentTimeMillis();
    }

    /**
     * Any exception, interruption included, is swallowed, so the sleep may end early without
     * notice.
     */
    public static void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch(Exception e) {}
    }

    /**
     * Asks for a collection, then yields up to ten times and stops early once free memory reads
     * lower than it did before the call.
     */
    public static void requestGc() {
        long current = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i=0; i<10; i++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < current) {
                return;
            }
        }
    }

    private static boolean isMusicOn() {
        return musicOn;
    }

    /**
     * Turns a positive level into a vibration of 100 ms plus 50 ms per unit, so level 2 gives 200
     * ms. It fires only when musicOn is set and SoundPlayer reports support; zero or negative
     * levels do nothing.
     */
    private static void playEffect(int millis) {
        if (millis > 0) {
            int ms = 100 + millis * 50;
            if (musicOn) {
                if (SoundPlayer.isSupported()) {
                    MusicPlayer.engine.vibrate2(ms);
                }
            }
        }
    }

    /**
     * Linear search over the index. It returns -1 for an id that head.bfc does not list, and
     * seekFile treats that as not found.
     */
    private static int findFile(short id) {
        for (int i=0; i<fileCount2; i++) {
            if (fileIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    // Reads the whole entry into memory and shares the buffer with entries stored at the same place.
    private static void loadEntry(int id) {
        // Precondition: fileStream sits at the start of the entry and assetSize holds its size, as
        // seekFile arranges. Cached mode is switched on before reading, so later reads of this
        // entry come from the buffer and not the stream.
        try {
            currentEntry = id;
            cachedMode = true;
            cachePos = 0;
            entryCache[id] = new byte[assetSize];
            int offset = 0;
            int remaining = assetSize;
            // Loops because InputStream.read may return fewer bytes than were asked for.
            while (remaining > 0) {
                int read = fileStream.read(entryCache[id], offset, remaining);
                remaining -= read;
                offset += read;
            }
            // Entries at the same bank and offset hold the same bytes, so they share this array,
            // and a later seek to any of them finds the cache.
            for (int i=0; i<fileCount2; i++) {
                if (i != id) {
                    if (fileOffsets2[i] == fileOffsets2[id] && fileBanks[i] == fileBanks[id]) {
                        entryCache[i] = entryCache[id];
                    }
                }
            }
            // The stream really was consumed, so fileOffset moves forward with it and stays usable
            // for later forward skips.
            fileOffset += assetSize;
        } catch(Exception e) {}
    }

    /**
     * Must run before any lookup, with crcPoly already set. On a first call, if reading head.bfc
     * throws, fileCount2 stays 0, entryCache is empty, and every lookup misses.
     */
    private static void initFileIndex() {
        currentFileId = -1;
        fileOffset = 0;

        // CRC-16 lookup table for the file name hashes
        for (int i=0; i<256; i++) {
            // Builds the table most significant bit first: each byte value goes into the top of a
            // 16-bit register, which is clocked eight times against crcPoly.
            int productRegister = i << 8;
            int resultRegister = 0;
            for (int j=0; j<8; j++) {
                if (((resultRegister ^ productRegister) & 0x8000) != 0) {
                    resultRegister = (resultRegister << 1) ^ crcPoly;
                } else {
                    resultRegister <<= 1;
                }
                // Masks the register back to 16 bits, because int shifts carry past bit 15.
                resultRegister &= 0xFFFF;
                productRegister <<= 1;
            }
            crcTable[i] = resultRegister;
        }

        try {
            String fileName = "/" + "head" + ".bfc";
            fileStream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
            DataInputStream headData = fileStream;
            fileCount2 = headData.readUnsignedShort();
            fileIds = new short[fileCount2];
            fileCached = new byte[fileCount2];
            fileOffsets2 = new int[fileCount2];
            fileBanks = new byte[fileCount2];
            fileSizes2 = new int[fileCount2];

            // each entry: id, cache flag, 24-bit offset, bank number, 24-bit size
            for (int i = 0; i < fileCount2; i++) {
                fileIds[i] = (short) headData.readUnsignedShort();
                fileCached[i] = headData.readByte();
                // Three unsigned bytes form a 24-bit value; for example, 0x01 0x02 0x03 gives
                // 0x010203, which is 66051.
                fileOffsets2[i] = (headData.readUnsignedByte() << 16) | (headData.readUnsignedByte() << 8) | headData.readUnsignedByte();
                fileBanks[i] = (byte) headData.readUnsignedByte();
                // assetSize ends up holding the last entry's size, and each seek sets it again
                // before any read.
                assetSize = fileSizes2[i] = (headData.readUnsignedByte() << 16) | (headData.readUnsignedByte() << 8) | headData.readUnsignedByte();
            }

        } catch (Exception e) {
        }
        // One cache slot per index entry; slots stay null until loadEntry fills them.
        entryCache = new byte[fileCount2][];
        cachedMode = false;
    }

    /**
     * Starts from 0xFFFF and feeds each UTF-16 char through the table, high byte then low byte.
     * The 16-bit result, cast to short, is the id that findFile compares against fileIds.
     */
    private static short crc16(String s) {
        int crc = 0xFFFF;
        for (int i=0; i<s.length(); i++) {
            byte b1 = (byte) (s.charAt(i) >> 8);
            crc = (crcTable[(b1 ^ (crc >> 8)) & 0xFF] ^ (crc << 8)) & 0xFFFF;
            byte b2 = (byte) s.charAt(i);
            crc = (crcTable[(b2 ^ (crc >> 8)) & 0xFF] ^ (crc << 8)) & 0xFFFF;
        }
        return (short)crc;
    }

    /**
     * Tries the archives first. If no entry matches the hashed name, it reads the plain resource
     * "/" plus the name instead.
     */
    public static byte[] readResource(String s) {
        byte[] b = readFileBytes(crc16(s));
        if (b == null) {
            return readStreamFully(s, null, null, null);
        }
        return b;
    }

    /**
     * Fills a 2048-byte buffer one byte at a time; when it is full, it doubles the buffer and
     * recurses. The first exception, normally end of stream, stops the read, and the bytes so far
     * are copied out exactly. A 3000-byte resource fills 2048 bytes, recurses into 4096 and
     * returns 3000. A missing resource gives a zero-length array.
     */
    private static byte[] readStreamFully(String s, byte[] b, InputStream is, DataInputStream dis) {
        if (dis == null || is == null) {
            is = s.getClass().getResourceAsStream("/" + s);
            dis = new DataInputStream(is);
        }
        byte[] b2;
        int i;
        if (b == null) {
            b2 = new byte[2048];
            i = 0;
        } else {
            i = b.length;
            b2 = new byte[b.length << 1];
            System.arraycopy(b, 0, b2, 0, b.length);
        }
        try {
            for (; i < b2.length; i++) {
                b2[i] = dis.readByte();
            }
            return readStreamFully(s, b2, is, dis);
        } catch (Exception e) {

            final byte[] b3 = new byte[i];
            for (int k = 0; k < i; k++) {
                b3[k] = b2[k];
            }
            try {
                dis.close();
            } catch (Exception e2) {}
            return b3;
        }
    }

    /**
     * Returns null for an id not in the index. Otherwise it returns assetSize bytes, taken from
     * the cache or the stream, whichever seekFile chose.
     */
    public static byte[] readFileBytes(short file) {
        if (!seekFile(file)) {
            new StringBuffer().append("PMCanvas.PMFile_fileToByteArray(): WARNING! Unable to find file: ").append(file).append(" in the bfc. Check /res/bfc.log to make sure the file is in the build.").toString();
            return null;
        }
        byte[] bytes = new byte[assetSize];
        readInto(bytes, 0, assetSize);
        return bytes;
    }

    /**
     * Reads big-endian shorts. An odd size drops the last byte, so a 7-byte entry gives 3 shorts.
     */
    private static short[] readFileShorts(short file) {
        if (!seekFile(file)) {
            return null;
        }
        final short[] array = new short[assetSize / 2];
        for (int i = 0; i < array.length; ++i) {
            array[i] = readShort();
        }
        return array;
    }

    // Positions the reader at the given file, drawing the loading screen meanwhile when busy.
    private static boolean seekFile(final short id) {
        // While busy, each seek also redraws the loading screen at most every 200 ms and calls
        // pickAmbientSound at most every 4 s, so long loads keep the display moving.
        if (busy) {
            final long currentTimeMillis = System.currentTimeMillis();
            // If more than 5 s passed since the previous seek, randomSeed goes back to 0, so the
            // ambient sound fires on this seek.
            if (currentTimeMillis - frameStartTime > 5000L) {
                frameStartTime = currentTimeMillis;
                randomSeed = 0L;
            }
            frameStartTime = currentTimeMillis;
            if (currentTimeMillis - randomSeed >= 4000L) {
                randomSeed = currentTimeMillis;
                pickAmbientSound();
            }
            if (currentTimeMillis - elapsedTime >= 200L) {
                elapsedTime = currentTimeMillis;
                graphics.setColor(9266272);
                fillRect(0, 0, 320, 240);
                sprites2[currentState] = buttons[animFrame3];
                if (loading) {
                    drawMessageBox(266, currentState - 50, hintIcon, 3);
                }
                else {
                    drawBar(27, 108, 266, 24, currentState - 50, 2);
                }
                // effectCount gains 200 per redraw, so the frame advances every third redraw (200,
                // 400, 600 is at least 500). animFrame3 cycles through 0 to 3.
                effectCount += 200;
                if (effectCount >= 500) {
                    if (animFrame3++ >= 3) {
                        animFrame3 = 0;
                    }
                    effectCount = 0;
                }
            }
            instance.flushGraphics();
            resetCounters2();
        }
        // Every seek starts in stream mode at buffer position 0 and records the entry index before
        // choosing a path.
        final int fileIdx = findFile(id);
        currentEntry = fileIdx;
        cachePos = 0;
        cachedMode = false;
        // An entry already in memory needs no stream work: reads start at position 0 of its
        // buffer.
        if (fileIdx >= 0 && entryCache[fileIdx] != null) {
            assetSize = fileSizes2[fileIdx];
            cachedMode = true;
            return true;
        }
        if (fileIdx != -1) {
            assetSize = fileSizes2[fileIdx];
            // same archive and still ahead of the current position: skip forward
            if (currentFileId == fileBanks[fileIdx] && fileOffset <= fileOffsets2[fileIdx]) {
                int n = fileOffsets2[fileIdx] - fileOffset;
                if (cachedMode) {
                    cachePos += n;
                }
                else {
                    // fileOffset moves to the target first, and the loop repeats because skip may
                    // skip fewer bytes than asked.
                    fileOffset += n;
                    try {
                        while (n > 0) {
                            n -= (int)fileStream.skip(n);
                        }
                    }
                    catch (Exception ex) {}
                }
                // An entry whose cache byte is not negative is read whole into memory on first
                // access; loadEntry then switches to cached mode.
                if (fileCached[fileIdx] >= 0 && entryCache[fileIdx] == null) {
                    loadEntry(fileIdx);
                }
                return true;
            }
            // Any other case is a different bank or a position already passed, and streams can't
            // rewind. So the old stream is closed, and the bank file is reopened (bank 3 opens
            // "/3.bfc") and skipped to the offset.
            try {
                if (fileStream != null) {
                    try {
                        fileStream.close();
                        currentEntry = -1;
                        currentFileId = -1;
                    }
                    catch (Exception ex2) {}
                    fileStream = null;
                }
                fileStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + fileBanks[fileIdx] + ".bfc"));
                fileStream.skip(fileOffsets2[fileIdx]);
                currentFileId = fileBanks[fileIdx];
                fileOffset = fileOffsets2[fileIdx];
                if (fileCached[fileIdx] >= 0 && entryCache[fileIdx] == null) {
                    loadEntry(fileIdx);
                }
                return true;
            }
            catch (Exception ex3) {
                // A failure while opening or skipping reports the entry as not found.
                return false;
            }
        }
        return false;
    }

    /**
     * In stream mode it moves fileOffset forward first, then reads until all desireLength bytes
     * arrive, looping over short reads. A stream error returns null.
     */
    private static byte[] readInto(byte[] b, int offset, int desireLength) {
        if (cachedMode) {
            System.arraycopy(entryCache[currentEntry], cachePos, b, 0, desireLength);
            cachePos += desireLength;
            return b;
        }
        fileOffset += desireLength;
        try {
            while (desireLength > 0) {
                final int read = fileStream.read(b, offset, desireLength);
                desireLength -= read;
                offset += read;
            }
            return b;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Big-endian in both modes; for example, 0x12 0x34 gives 0x1234. A stream error gives -1.
     */
    private static short readShort() {
        if (cachedMode) {
            final short n = (short)((entryCache[currentEntry][cachePos] << 8) | (entryCache[currentEntry][cachePos + 1] & 0xFF));
            cachePos += 2;
            return n;
        }
        fileOffset += 2;
        try {
            return fileStream.readShort();
        }
        catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Gives 0 to 255 on success and -1 on a stream error, so failure stays outside the byte range.
     */
    private static int readUnsignedByte() {
        if (cachedMode) {
            return entryCache[currentEntry][cachePos++] & 0xFF;
        }
        ++fileOffset;
        try {
            return fileStream.readUnsignedByte();
        }
        catch (Exception ex) {
            return -1;
        }
    }

    private static byte readByte() {
        if (cachedMode) {
            return entryCache[currentEntry][cachePos++];
        }
        ++fileOffset;
        try {
            return fileStream.readByte();
        }
        catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Builds the cached value big-endian, as DataInputStream.readInt does, so cached and streamed
     * reads of the same bytes agree.
     */
    private static int readInt() {
        if (cachedMode) {
            final int n = ((entryCache[currentEntry][cachePos] & 0xFF) << 24) | ((entryCache[currentEntry][cachePos + 1] & 0xFF) << 16) | ((entryCache[currentEntry][cachePos + 2] & 0xFF) << 8) | (entryCache[currentEntry][cachePos + 3] & 0xFF);
            cachePos += 4;
            return n;
        }
        fileOffset += 4;
        try {
            return fileStream.readInt();
        }
        catch (Exception ex) {
            return -1;
        }
    }

    // Layout: four flag bytes, then each array as a little-endian 32-bit length followed by its items.
    private static void saveState() {
        // The fixed 20 bytes are the four flag bytes plus four 4-byte lengths. With the default
        // arrays, the items add 30 + 18 + 3 + 24*2 = 99, for 119 bytes in all.
        int length = 20;
        if (frameFlagsA != null) {
            length = 20 + frameFlagsA.length;
        }
        if (byteBuffer != null) {
            length += byteBuffer.length;
        }
        if (slotUsed != null) {
            length += slotUsed.length;
        }
        if (slotItems != null) {
            length += slotItems.length * 2;
        }
        final byte[] array = new byte[length];
        int n = 0;
        array[n++] = currentSlot;
        array[n++] = (byte)(musicOn ? 1 : 0);
        array[n++] = (byte)(firstRun ? 1 : 0);
        array[n++] = (byte)(vibrateOn ? 1 : 0);
        int length2;
        if (frameFlagsA == null) {
            length2 = 0;
        }
        else {
            length2 = frameFlagsA.length;
        }
        array[n++] = (byte)length2;
        array[n++] = (byte)(length2 >> 8);
        array[n++] = (byte)(length2 >> 16);
        // Stores the length low byte first, so 30 is written as 30, 0, 0, 0.
        array[n++] = (byte)(length2 >>> 24);
        for (int i = 0; i < length2; ++i) {
            array[n++] = frameFlagsA[i];
        }
        int length3;
        if (byteBuffer == null) {
            length3 = 0;
        }
        else {
            length3 = byteBuffer.length;
        }
        array[n++] = (byte)length3;
        array[n++] = (byte)(length3 >> 8);
        array[n++] = (byte)(length3 >> 16);
        array[n++] = (byte)(length3 >>> 24);
        for (int j = 0; j < length3; ++j) {
            array[n++] = byteBuffer[j];
        }
        int length4;
        if (slotUsed == null) {
            length4 = 0;
        }
        else {
            length4 = slotUsed.length;
        }
        array[n++] = (byte)length4;
        array[n++] = (byte)(length4 >> 8);
        array[n++] = (byte)(length4 >> 16);
        array[n++] = (byte)(length4 >>> 24);
        for (int k = 0; k < length4; ++k) {
            // Each boolean is stored as 1 or 0, and loadState treats only 1 as true.
            array[n++] = (byte)(slotUsed[k] ? 1 : 0);
        }
        int length5;
        if (slotItems == null) {
            length5 = 0;
        }
        else {
            length5 = slotItems.length;
        }
        array[n++] = (byte)length5;
        array[n++] = (byte)(length5 >> 8);
        array[n++] = (byte)(length5 >> 16);
        array[n++] = (byte)(length5 >>> 24);
        for (int m = 0; m < length5; ++m) {
            // Each short is written low byte first, so 0x0102 is stored as 2, 1.
            array[n++] = (byte)slotItems[m];
            array[n++] = (byte)(slotItems[m] >> 8);
        }
        // Written under saveName, the same name loadState reads back.
        saveRecord(array, saveName);
    }

    /**
     * Parses fields in the same order saveState writes them. It returns false when there is no
     * record or when any index runs past the array; fields parsed before such a failure keep their
     * new values.
     */
    private static boolean loadState() {
        final byte[] byteArray = readRecord(saveName);
        if (byteArray == null) {
            return false;
        }
        int n = 0;
        try {
            currentSlot = byteArray[n++];
            musicOn = (byteArray[n++] == 1);
            firstRun = (byteArray[n++] == 1);
            vibrateOn = (byteArray[n++] == 1);
            // Rebuilds the little-endian length, so bytes 30, 0, 0, 0 give 30.
            final int n2 = (byteArray[n] & 0xFF) + ((byteArray[n + 1] << 8) & 0xFF00) + ((byteArray[n + 2] << 16) & 0xFF0000) + ((byteArray[n + 3] << 24) & 0xFF000000);
            n += 4;
            frameFlagsA = null;
            // A zero length leaves frameFlagsA null, while slotUsed and slotItems below become
            // empty arrays. saveState writes null and empty both as length 0.
            if (n2 > 0) {
                frameFlagsA = new byte[n2];
                for (int i = 0; i < n2; ++i) {
                    frameFlagsA[i] = byteArray[i + n];
                }
                n += n2;
            }
            final int n3 = (byteArray[n] & 0xFF) + ((byteArray[n + 1] << 8) & 0xFF00) + ((byteArray[n + 2] << 16) & 0xFF0000) + ((byteArray[n + 3] << 24) & 0xFF000000);
            n += 4;
            byteBuffer = null;
            if (n3 > 0) {
                byteBuffer = new byte[n3];
                for (int j = 0; j < n3; ++j) {
                    byteBuffer[j] = byteArray[n + j];
                }
                n += n3;
            }
            final int n4 = (byteArray[n] & 0xFF) + ((byteArray[n + 1] << 8) & 0xFF00) + ((byteArray[n + 2] << 16) & 0xFF0000) + ((byteArray[n + 3] << 24) & 0xFF000000);
            n += 4;
            slotUsed = new boolean[n4];
            if (n4 > 0) {
                for (int k = 0; k < n4; ++k) {
                    slotUsed[k] = (byteArray[n + k] == 1);
                }
                n += n4;
            }
            final int n5 = (byteArray[n] & 0xFF) + ((byteArray[n + 1] << 8) & 0xFF00) + ((byteArray[n + 2] << 16) & 0xFF0000) + ((byteArray[n + 3] << 24) & 0xFF000000);
            n += 4;
            slotItems = new short[n5];
            if (n5 > 0) {
                for (int m = 0; m < n5; ++m) {
                    // Rebuilds each short low byte first, so bytes 2, 1 give 0x0102.
                    slotItems[m] = (short)((byteArray[n + (m << 1)] & 0xFF) + ((byteArray[n + (m << 1) + 1] << 8) & 0xFF00));
                }
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
}

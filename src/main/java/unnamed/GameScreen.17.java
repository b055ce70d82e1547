/*
 * Static helpers of a GameCanvas that restore saved game state from a record store, rebuild
 * compact packed image resources into PNG streams for Image.createImage, and draw sprites as
 * rotated or mirrored regions of shared images. loadHeader gets record 1 of the store named
 * "PMDATA" plus a slot number through readRecord and spreads its little-endian fields over many
 * static fields; saveRecord writes a byte array back as record 1. A sprite is an index into
 * parallel short arrays: entryA gives its shared image, entryB/entryC its size,
 * drawOffsetX/drawOffsetY its source corner and anchorX2/anchorY2 its anchor. Images load lazily
 * on first draw and are shared by every sprite with the same entryA value. A 14-slot palette cache
 * is filled both by createImage on a miss and by storePaletteEntry, and graphics must be set
 * before any draw call.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

   /**
    * Bit masks handed to isKeyPressed by the two soft-key pickers.
    */
   private static final int RIGHT_SOFT_KEY = 4096, LEFT_SOFT_KEY = 2048;
   private static int flagsA = 0, flagsB = 0;
   public static int tickCount = 0;

   /**
    * Maps a transform index (quarter turns times two, plus one when mirrored) to the Sprite
    * transform constant given to drawRegion.
    */
   private static final int[] tileOrder = {0, 2, 5, 7, 3, 1, 6, 4};

   public static Graphics graphics;
   private static int cursorIndex2;
   private static boolean hintShown;
   private static boolean animating = false;

   public static byte[] levelData;

   private static short[] bitmapIndexA = {66, 67, 68, 69, 70, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 74, 75, 76,
           77, 78, 0, 0, 0};
   private static short[] bitmapIndexB = {79, 80, 81, 82, 83, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 119, 120, 121, 87, 88, 89,
           90, 91, -1, -1, -1};
   private static boolean soundOn = true;
   public static byte currentMusic;
   private static short[] levelSlots = new short[24];
   private static short[] menuWidths = new short[22];
   private static short[] menuOffsets = new short[3];
   private static byte[] dataA;
   private static boolean[] flagsA2;
   private static int cycleLimit;
   private static short controlMode = 34;
   private static int completedMask;
   private static int activeRow = -1;
   private static int indexB = -1;
   private static int activeCol;
   public static int score;
   public static byte[] keyBuffer = new byte[16];
   private static short checksumShort;
   private static int countB2;
   public static int magic;
   private static byte[] baseSlot;
   private static byte[] extraB;
   private static int[] intListA;
   private static int[] counters;
   private static boolean[] boolFlagsA;
   private static int flagCount;
   public static boolean[] enabledFlags;
   public static byte savedByte36;
   public static byte savedByte37;
   public static byte savedByte38;
   public static byte boundMinY;
   public static byte animB;
   public static byte animC;
   public static Effect2[] effects;
   public static short[] cmdTargets;
   public static short[][] animations;
   public static boolean paused;
   private static int[] cacheIdA;
   private static byte[] cacheIdB;
   /**
    * Sprite-handle indices recorded by the pickers for clearPendingDraws; a negative value skips
    * that draw.
    */
   private static int leftSoftIndex;
   private static int rightSoftIndex;
   private static int[] offsetsX;
   private static int[] offsetsY;
   private static int[] spriteHandles;
   private static byte[] headerTemplate;
   private static int currentFlags;
   private static int currentFrames;
   private static int currentOffset;
   private static byte[] currentData;
   /**
    * Keys of the 14-slot palette cache; a slot's flags, colour count, CRC and RGB bytes sit at the
    * same index in the arrays below, and a slot with both keys zero counts as free in
    * storePaletteEntry.
    */
   private static int[] cacheKeysA;
   private static int[] cacheKeysB;
   private static byte[][] frameData;
   private static byte[] frameFlagsA;
   private static int[] frameCountsA;
   /**
    * Holds the finished CRC written after the palette bytes, not a position.
    */
   private static int[] frameOffsetsA;
   /**
    * Next slot createImage fills on a cache miss.
    */
   private static int cacheNext;
   /**
    * CRC lookup table, built once on the first updateCrc call.
    */
   private static int[] crcTable;
   /**
    * Per-sprite image index; several sprites may share one entry in images.
    */
   private static short[] entryA;
   private static short[] entryB;
   private static short[] entryC;
   private static short[] entryD;
   private static short[] anchorX2;
   private static short[] anchorY2;
   private static short[] drawOffsetX;
   private static short[] drawOffsetY;
   private static Image[] images;
   /**
    * The low three bits give the image kind: 0 is decoded from resources, 3 is a blank mutable
    * image, other kinds are never loaded or drawn.
    */
   private static byte[] imageFlags;
   private static short[] imageDataIdsA;
   private static short[] imageDataIdsB;

   /**
    * Returns true only when the record exists and every field parsed; fields are read in a fixed
    * order, so the layout written by the saving side must match exactly.
    */
   private static boolean loadHeader(int slot) {
      byte[] data;
      if ((data = readRecord("PMDATA" + slot)) == null) {
         return false;
      }
      int pos = 0;

      try {
         // Four bytes, lowest first: bytes 0x10, 0x27, 0x00, 0x00 give 0x2710, which is 10000;
         // masking each shifted byte stops sign extension from a negative byte.
         magic = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         flagCount = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         countB2 = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         activeRow = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         indexB = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         activeCol = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         completedMask = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         cycleLimit = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         // Two-byte fields use the same lowest-first rule, then are narrowed to short.
         controlMode = (short) ((data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00'));
         pos += 2;
         checksumShort = (short) ((data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00'));
         pos += 2;
         savedByte36 = data[pos + 0];
         ++pos;
         savedByte37 = data[pos + 0];
         ++pos;
         savedByte38 = data[pos + 0];
         ++pos;
         currentMusic = data[pos + 0];
         ++pos;
         // Each array that follows is stored as a 4-byte element count and then the elements.
         int count = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         // The byte arrays stay null when their count is zero or negative, while the boolean,
         // short and int arrays below become empty arrays instead.
         baseSlot = null;
         if (count > 0) {
            baseSlot = new byte[count];

            for (int idx = 0; idx < count; idx++) {
               baseSlot[idx] = data[pos + idx + 0];
            }

            pos = pos + count + 0;
         }

         count = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         extraB = null;
         if (count > 0) {
            extraB = new byte[count];

            for (int idx = 0; idx < count; idx++) {
               extraB[idx] = data[pos + idx + 0];
            }

            pos = pos + count + 0;
         }

         count = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         dataA = null;
         if (count > 0) {
            dataA = new byte[count];

            for (int idx = 0; idx < count; idx++) {
               dataA[idx] = data[pos + idx + 0];
            }

            pos = pos + count + 0;
         }

         count = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         // A stored byte of exactly 1 means true; any other value reads as false.
         boolFlagsA = new boolean[count];
         if (count > 0) {
            for (int idx = 0; idx < count; idx++) {
               boolFlagsA[idx] = data[pos + idx + 0] == 1;
            }

            pos = pos + count + 0;
         }

         count = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         enabledFlags = new boolean[count];
         if (count > 0) {
            for (int idx = 0; idx < count; idx++) {
               enabledFlags[idx] = data[pos + idx + 0] == 1;
            }

            pos = pos + count + 0;
         }

         count = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         flagsA2 = new boolean[count];
         if (count > 0) {
            for (int idx = 0; idx < count; idx++) {
               flagsA2[idx] = data[pos + idx + 0] == 1;
            }

            pos = pos + count + 0;
         }

         count = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         menuOffsets = new short[count];
         if (count > 0) {
            for (int idx = 0; idx < count; idx++) {
               // Element idx starts 2*idx bytes into the block, so a count of 3 consumes 6 bytes
               // before pos moves on.
               menuOffsets[idx] = (short) ((data[pos + (idx << 1) + 0] & 255) + (data[pos + (idx << 1) + 1] << 8 & '\uff00'));
            }

            pos = pos + (count << 1) + 0;
         }

         count = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         menuWidths = new short[count];
         if (count > 0) {
            for (int idx = 0; idx < count; idx++) {
               menuWidths[idx] = (short) ((data[pos + (idx << 1) + 0] & 255) + (data[pos + (idx << 1) + 1] << 8 & '\uff00'));
            }

            pos = pos + (count << 1) + 0;
         }

         count = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         intListA = new int[count];
         if (count > 0) {
            for (int idx = 0; idx < count; idx++) {
               // Four bytes per element, so pos advances by count << 2.
               intListA[idx] = (data[pos + (idx << 2) + 0] & 255) + (data[pos + (idx << 2) + 1] << 8 & '\uff00') + (data[pos + (idx << 2) + 2] << 16 & 16711680) + (data[pos + (idx << 2) + 3] << 24 & -16777216);
            }

            pos = pos + (count << 2) + 0;
         }

         count = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         counters = new int[count];
         if (count > 0) {
            for (int idx = 0; idx < count; idx++) {
               counters[idx] = (data[pos + (idx << 2) + 0] & 255) + (data[pos + (idx << 2) + 1] << 8 & '\uff00') + (data[pos + (idx << 2) + 2] << 16 & 16711680) + (data[pos + (idx << 2) + 3] << 24 & -16777216);
            }

            pos = pos + (count << 2) + 0;
         }

         count = (data[pos + 0] & 255) + (data[pos + 1] << 8 & '\uff00') + (data[pos + 2] << 16 & 16711680) + (data[pos + 3] << 24 & -16777216);
         pos += 4;
         // Last block of the record, so pos is not advanced afterwards.
         Effect2.c = new int[count];
         if (count > 0) {
            for (int idx = 0; idx < count; idx++) {
               Effect2.c[idx] = (data[pos + (idx << 2) + 0] & 255) + (data[pos + (idx << 2) + 1] << 8 & '\uff00') + (data[pos + (idx << 2) + 2] << 16 & 16711680) + (data[pos + (idx << 2) + 3] << 24 & -16777216);
            }
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Keeps one record per store: creates the store if absent, adds the data as the first record
    * when empty, otherwise overwrites record 1. Any exception is swallowed, so a failed save is
    * silent.
    */
   private static void saveRecord(byte[] data, String name) {
      Object result = null;

      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore(name, true)) != null) {
            // In an empty store, addRecord gives the new record id 1, which is the id readRecord
            // reads back.
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
         }

      } catch (Exception e) {
         ;
      }
   }

   /**
    * Returns record 1 of the named store, or null on any exception.
    */
   private static byte[] readRecord(String name) {
      byte[] data = null;
      RecordStore store = null;

      byte[] result;
      try {
         // Opening with create set makes a missing store appear empty; getRecord(1) then throws,
         // and the caller sees null.
         if ((store = RecordStore.openRecordStore(name, true)) != null) {
            data = store.getRecord(1);
            store.closeRecordStore();
            // Cleared after a successful close so the finally block closes only a store left open
            // by an exception.
            store = null;
         }

         result = data;
      } catch (Exception e) {
         result = null;
         return result;
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception ignored) {
         }

      }

      return result;
   }

   /**
    * Returns left or right when that soft key is pressed, left winning if both are, otherwise -1;
    * always -1 while animating. The indices are kept for clearPendingDraws even when no key is
    * pressed.
    */
   private static int pickActiveIndex(int left, int right) {
      if (animating) {
         return -1;
      } else {
         leftSoftIndex = left;
         rightSoftIndex = right;
         if (isKeyPressed(LEFT_SOFT_KEY)) {
            return left;
         } else if (isKeyPressed(RIGHT_SOFT_KEY)) {
            return right;
         } else {
            return -1;
         }
      }
   }

   /**
    * Same as pickActiveIndex, plus a fallback that picks left when left is non-negative, bit 0 of
    * flagsA is set and bit 0 of flagsB is clear.
    */
   private static int pickActiveIndexFlag(int left, int right, boolean unusedFlag) {
      if (animating) {
         return -1;
      } else {
         leftSoftIndex = left;
         rightSoftIndex = right;
         if (isKeyPressed(LEFT_SOFT_KEY)) {
            return left;
         } else if (isKeyPressed(RIGHT_SOFT_KEY)) {
            return right;
         } else if (left >= 0 && (flagsA & 1) > 0) {
            if ((flagsB & 1) == 0) {
               return left;
            } else {
               return -1;
            }
         } else {
            return -1;
         }
      }
   }

   /**
    * Draws the sprites recorded by the last pick at the bottom corners, then resets each index to
    * -1 so one pick yields one draw. Does nothing, and keeps the indices, while spriteHandles is
    * null.
    */
   private static void clearPendingDraws() {
      if (spriteHandles == null) {
         return;
      }
      if (leftSoftIndex >= 0) {
         // The left label hangs at x 3 and the right one ends at x 237: with offsetsX 40 and
         // offsetsY 20 the right sprite goes to (197, 297).
         drawSprite(spriteHandles[leftSoftIndex], 3, 317 - offsetsY[leftSoftIndex]);
         leftSoftIndex = -1;
      }

      if (rightSoftIndex >= 0) {
         drawSprite(spriteHandles[rightSoftIndex], 237 - offsetsX[rightSoftIndex], 317 - offsetsY[rightSoftIndex]);
         rightSoftIndex = -1;
      }

   }

   /**
    * Big-endian, the byte order of PNG length and CRC fields: 300 becomes 0, 0, 1, 44.
    */
   private static byte[] intToBytes(int value) {
      byte[] bytes;
      (bytes = new byte[4])[0] = (byte) (value >>> 24);
      bytes[1] = (byte) (value >> 16);
      bytes[2] = (byte) (value >> 8);
      bytes[3] = (byte) value;
      return bytes;
   }

   /**
    * Both names are turned into resource ids by crc16 before decoding.
    */
   public static Image loadImagePair(String dataName, String paletteName) {
      return createImage(crc16(dataName), crc16(paletteName));
   }

   /**
    * Returns null when the data id loads nothing; otherwise decodes the bytes as-is or, for packed
    * data, builds a PNG in memory first.
    */
   private static Image createImage(short dataId, short paletteId) {
      byte[] data;
      if ((data = loadBytes(dataId)) == null) {
         return null;
      }
      // Anything without a PNG signature is a packed image: rebuild a PNG stream around it
      if (data[0] != -119 && data[1] != 80) {
         byte[] packed = data;
         // Template bytes supply the PNG signature and IHDR start (0-28), a 13-byte extra chunk
         // (29-41), the PLTE type (42-45), the IDAT type (46-49) and the closing 12-byte chunk
         // (52-63).
         if (headerTemplate == null) {
            headerTemplate = loadBytes((short) -8473);
         }

         // Packed layout: byte 0 colour type, bytes 2-5 low bytes of width and height, 6-9 IHDR
         // CRC, 10-13 image-data CRC, 14-17 the last four image-data bytes, pixel data from byte
         // 18.
         int pixelLength = packed.length - 18;
         // Signature and IHDR take 33 bytes, image data adds length, type and CRC, and 12 bytes
         // close the stream: a 518-byte packed image gives 33 + 516 + 12 = 561.
         int pngLength = 33 + (pixelLength + 12 + 4) + 12;
         int paletted;
         // Colour type 3 is indexed colour, which needs a palette from the cache or the resource
         // stream.
         if ((paletted = packed[0] == 3 ? 1 : 0) != 0) {
            int resource = resourceIndex(paletteId);
            int keyA = cacheIdA[resource];
            byte keyB = cacheIdB[resource];
            int slot = 0;

            // Linear scan of all 14 slots; a match reuses that slot's palette without reading
            // anything.
            while (true) {
               if (slot < 14) {
                  if (cacheKeysA[slot] != keyA || cacheKeysB[slot] != keyB) {
                     ++slot;
                     continue;
                  }

                  currentFlags = frameFlagsA[slot];
                  currentFrames = frameCountsA[slot];
                  currentOffset = frameOffsetsA[slot];
                  currentData = frameData[slot];
               } else {
                  // Miss: reads flags, entry count and CRC for the palette id, then three RGB
                  // bytes per entry, into slot cacheNext.
                  int next = cacheNext;
                  seekEntry(paletteId);
                  frameFlagsA[next] = readByte();
                  // The stored count is one less than the real one, giving 1 to 256 entries.
                  frameCountsA[next] = 1 + readUnsignedByte();
                  frameOffsetsA[next] = readInt();
                  frameData[next] = new byte[frameCountsA[next] * 3];
                  readBytes(frameData[next], 0, frameData[next].length);
                  cacheKeysA[next] = keyA;
                  cacheKeysB[next] = keyB;
                  currentFlags = frameFlagsA[next];
                  currentFrames = frameCountsA[next];
                  currentOffset = frameOffsetsA[next];
                  currentData = frameData[next];
                  ++cacheNext;
                  // Once cacheNext reaches 14 it wraps to 10, so later misses cycle through slots
                  // 10-13.
                  if (cacheNext >= 14) {
                     cacheNext = 10;
                  }
               }

               // PLTE adds 12 bytes of framing plus the colours, and the extra chunk 13 more when
               // flag bit 0 is set: 16 colours with the bit set add 12 + 48 + 13 = 73.
               pngLength += 12 + currentFrames * 3 + 13 * (currentFlags & 1);
               break;
            }
         }

         byte[] png = new byte[pngLength];
         System.arraycopy(headerTemplate, 0, png, 0, 29);
         // Only the low two bytes of width (18-19) and height (22-23) are patched; the higher
         // bytes come from the template.
         png[18] = packed[2];
         png[19] = packed[3];
         png[22] = packed[4];
         png[23] = packed[5];
         // The IHDR CRC comes precomputed from the packed header, so nothing is recomputed here.
         png[29] = packed[6];
         png[30] = packed[7];
         png[31] = packed[8];
         png[32] = packed[9];
         png[25] = packed[0];
         int offset = 33;
         if (paletted != 0) {
            // PLTE chunk: big-endian length, type from the template, RGB bytes, then the cached
            // CRC.
            System.arraycopy(intToBytes(currentFrames * 3), 0, png, 33, 4);
            png[37] = headerTemplate[42];
            png[38] = headerTemplate[43];
            png[39] = headerTemplate[44];
            png[40] = headerTemplate[45];
            System.arraycopy(currentData, 0, png, 41, currentData.length);
            offset = 41 + currentData.length;
            System.arraycopy(intToBytes(currentOffset), 0, png, offset, 4);
            offset += 4;
            // Flag bit 0 appends the template's 13-byte chunk right after PLTE.
            if ((currentFlags & 1) == 1) {
               System.arraycopy(headerTemplate, 29, png, offset, 13);
               offset += 13;
            }
         }

         // The declared length covers pixelLength + 4 because the four bytes from packed[14] close
         // the chunk data, just before the CRC from packed[10].
         System.arraycopy(intToBytes(pixelLength + 4), 0, png, offset, 4);
         System.arraycopy(headerTemplate, 46, png, offset + 4, 4);
         System.arraycopy(packed, 18, png, offset + 8, pixelLength);
         int tail = offset + (pixelLength + 8);
         System.arraycopy(packed, 14, png, tail, 4);
         System.arraycopy(packed, 10, png, tail + 4, 4);
         System.arraycopy(headerTemplate, 52, png, tail + 8, 12);
         // Drops the reference to the cached palette; the cache slot still holds its own.
         currentData = null;
         data = png;
      }

      Image image = Image.createImage(data, 0, data.length);
      // Collects the temporary PNG buffer and pauses 10 ms after each decode.
      System.gc();
      sleepFor(10L);
      return image;
   }

   /**
    * Feeds bytes into a running reflected CRC; the caller starts with -1 and inverts the result
    * itself, so several calls can be chained.
    */
   private static int updateCrc(int crc, byte[] bytes) {
      if (crcTable == null) {
         crcTable = new int[256];

         for (int n = 0; n < 256; n++) {
            int value = n;

            for (int bit = 0; bit < 8; bit++) {
               value = (value & 1) > 0 ? -306674912 ^ value >>> 1 : value >>> 1;
            }

            crcTable[n] = value;
         }
      }

      for (int idx = 0; idx < bytes.length; idx++) {
         // One table lookup per byte: the low byte of crc XOR the input picks the entry, and crc
         // shifts right eight bits.
         crc = crcTable[(crc ^ bytes[idx]) & 255] ^ crc >>> 8;
      }

      return crc;
   }

   private static void drawSprite(int sprite, int x, int y) {
      drawSpriteTransformed(sprite, x, y, false, 0);
   }

   /**
    * Draws only kinds 0 and 3; a negative sprite does nothing and an unloaded image is loaded
    * first. Per-sprite bits in entryD add to the caller's transform: bit 0 mirrors, bits 1-2 times
    * 45 add quarter turns, so entryD 5 means mirrored and turned 180 degrees.
    */
   public static void drawSpriteTransformed(int sprite, int x, int y, boolean mirror, int rotation) {
      if (sprite < 0) {
         return;
      }
      short imageIndex = entryA[sprite];
      if (images[imageIndex] == null) {
         loadImage(sprite);
      }

      if (entryD[sprite] != 0) {
         mirror |= (entryD[sprite] & 1) > 0;
         rotation += (entryD[sprite] & 6) * 45;
      }

      int kind;
      if ((kind = imageFlags[imageIndex] & 7) == 0 || kind == 3) {
         Image image = images[imageIndex];
         short width = entryB[sprite];
         short height = entryC[sprite];
         short srcX = drawOffsetX[sprite];
         short srcY = drawOffsetY[sprite];
         int anchorX = anchorX2[sprite];
         int anchorY = anchorY2[sprite];
         // Rounds to the nearest quarter turn: rotation 100 gives (145 / 90) & 3 = 1, index 2, or
         // 3 when mirrored.
         int transform = ((rotation + 45) / 90 & 3) << 1;
         if (mirror) {
            transform |= 1;
         }

         // Move the anchor point along with the rotated/mirrored region
         switch (transform) {
            case 1:
               anchorX = width - anchorX;
               break;
            // Example for a 20 by 10 region with anchor (4, 3): a quarter turn moves the anchor to
            // (7, 4).
            case 2: {
               int previousX = anchorX;
               anchorX = height - anchorY;
               anchorY = previousX;
               break;
            }
            case 3: {
               int previousX = anchorX;
               anchorX = height - anchorY;
               anchorY = width - previousX;
               break;
            }
            case 4:
               anchorX = width - anchorX;
               anchorY = height - anchorY;
               break;
            case 5:
               anchorY = height - anchorY;
               break;
            case 6: {
               int previousX = anchorX;
               anchorX = anchorY;
               anchorY = width - previousX;
               break;
            }
            case 7: {
               int previousX = anchorX;
               anchorX = anchorY;
               anchorY = previousX;
               break;
            }
            default:
               break;
         }

         // With anchor 0 the region's top-left corner is placed, so the anchor offset is
         // subtracted first to put the sprite anchor at (x, y).
         graphics.drawRegion(image, srcX, srcY, width, height, tileOrder[transform], x - anchorX, y - anchorY, 0);
      }
   }

   /**
    * No guard for negative sprites, unlike spriteAnchorX and spriteAnchorY.
    */
   public static int spriteWidth(int sprite) {
      return entryB[sprite];
   }

   public static int spriteHeight(int sprite) {
      return entryC[sprite];
   }

   /**
    * A negative sprite has no anchor and yields 0.
    */
   public static int spriteAnchorX(int sprite) {
      if (sprite >= 0) {
         return anchorX2[sprite];
      }
      return 0;
   }

   public static int spriteAnchorY(int sprite) {
      if (sprite >= 0) {
         return anchorY2[sprite];
      } else {
         return 0;
      }
   }

   /**
    * Fills the shared image slot only if empty, so loading one sprite also serves every sprite
    * with the same entryA value.
    */
   public static void loadImage(int sprite) {
      if (sprite < 0) {
      } else {
         short imageIndex;
         if (images[imageIndex = entryA[sprite]] == null) {
            int kind;
            if ((kind = imageFlags[imageIndex] & 7) == 0) {
               images[imageIndex] = createImage(imageDataIdsA[imageIndex], imageDataIdsB[imageIndex]);
            } else if (kind == 3) {
               // Kind 3 gets a blank mutable image of the sprite's own size rather than decoded
               // data.
               images[imageIndex] = Image.createImage(entryB[sprite], entryC[sprite]);
            }

         }
      }
   }

   /**
    * Clears the shared slot, which affects every sprite using that image; the next draw or load
    * decodes it again.
    */
   public static void unloadImage(int sprite) {
      if (sprite < 0) {
      } else {
         images[entryA[sprite]] = null;
      }
   }

   /**
    * Overrides the palette used when a kind-0 image is next decoded, so it shows only after that
    * image is unloaded and loaded again; null colours free the slot.
    */
   private static void storePaletteEntry(int sprite, int[] colors) {
      short imageIndex = entryA[sprite];
      switch (imageFlags[imageIndex] & 7) {
         case 0: {
            short paletteId = imageDataIdsB[imageIndex];
            int resource = resourceIndex(paletteId);
            int slot = -1;

            // Scans slots 0-9: a slot already keyed to this palette wins, even over an earlier
            // free slot; otherwise the first free one is used.
            for (int idx = 0; idx < 10; idx++) {
               if (cacheKeysB[idx] == cacheIdB[resource] && cacheKeysA[idx] == cacheIdA[resource] || slot < 0 && cacheKeysB[idx] == 0 && cacheKeysA[idx] == 0) {
                  slot = idx;
               }
            }

            if (colors == null) {
               cacheKeysB[slot] = 0;
               cacheKeysA[slot] = 0;
               frameData[slot] = null;
               return;
            }

            cacheKeysB[slot] = cacheIdB[resource];
            cacheKeysA[slot] = cacheIdA[resource];
            // Flag 1 makes createImage add the 13-byte extra chunk after this palette.
            frameFlagsA[slot] = 1;
            frameCountsA[slot] = colors.length;
            frameData[slot] = new byte[colors.length * 3];
            int pos = 0;

            for (int idx = 0; idx < colors.length; idx++) {
               // Each colour is 0xRRGGBB: 0x336699 becomes bytes 0x33, 0x66, 0x99.
               frameData[slot][pos++] = (byte) (colors[idx] >> 16);
               frameData[slot][pos++] = (byte) (colors[idx] >> 8);
               frameData[slot][pos++] = (byte) (colors[idx]);
            }

            // CRC over the "PLTE" chunk type followed by the palette bytes
            int crc = updateCrc(-1, new byte[]{80, 76, 84, 69});
            crc = updateCrc(crc, frameData[slot]);
            // -crc - 1 equals ~crc, the final inversion that completes the chunk CRC.
            frameOffsetsA[slot] = -crc - 1;
            break;
         }
         default:
            break;
      }
   }

   /**
    * Unloads each listed sprite's shared image, so other sprites on those images lose them too.
    */
   private static void unloadImages(int[] sprites) {
      for (int idx = 0; idx < sprites.length; idx++) {
         unloadImage(sprites[idx]);
      }

   }

   private static void loadImages(int[] sprites) {
      for (int idx = 0; idx < sprites.length; idx++) {
         loadImage(sprites[idx]);
      }

   }

   /**
    * Loads every sprite in every group; sprites sharing an image decode it once.
    */
   private static void loadImageGroups(int[][] groups) {
      for (int group = 0; group < groups.length; group++) {
         for (int idx = 0; idx < groups[group].length; idx++) {
            loadImage(groups[group][idx]);
         }
      }

   }

   /**
    * Covers first through first + count - 1: (10, 3) loads sprites 10, 11 and 12.
    */
   private static void loadImageRange(int first, int count) {
      int end = count + first;

      for (int sprite = first; sprite < end; sprite++) {
         loadImage(sprite);
      }

   }

   private static void unloadImageRange(int first, int count) {
      int end = count + first;

      for (int sprite = first; sprite < end; sprite++) {
         unloadImage(sprite);
      }

   }

}

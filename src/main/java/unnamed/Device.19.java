/*
 * Loads and draws sprite images on a GameCanvas, and reads and writes save data in RMS record
 * stores. Each sprite index points through imageCollection to a shared Image slot. ensureLoaded
 * fills that slot lazily, either from packed file data that buildImage rewraps as a PNG using a
 * cached or overridden palette, or as a blank mutable image. drawSpriteTransformed combines
 * per-sprite flags with the caller's flip and rotation and draws through the static graphics,
 * which must be set before any drawing. readPMData restores a numbered save slot, field by field,
 * into static state that other classes also read.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every instance and caller shares the same sprite tables, palette cache
 * and save fields.
 */
public final class Device extends GameCanvas implements Runnable {
	private static int cursorX = 0;
	private static int activeCount = 0;
	public static int tickCount = 0;
	// drawRegion transform for each rotation/mirror index
	private static final int[] paletteOrder = {0, 2, 5, 7, 3, 1, 6, 4};
	public static Graphics graphics;
	private static Widget[] widgets;
	private static int selection;
	private static boolean disabled = false;
	public static byte[] sharedData;
	public static byte gameMode;
	public static byte currentLevel;
	private static byte[] stats = new byte[30];
	private static byte[] equipment = new byte[18];
	private static short[] frameCoordsB = new short[42];
	private static short[] frameCoordsC = new short[3];
	private static byte[] extraData;
	private static boolean[] flagsArray;
	private static int frameLimit;
	private static short fontSize = 24;
	private static int doneMask;
	private static int activeRegion = -1;
	private static int activeLevel = -1;
	private static int activeSlot;
	public static int score;
	private static short animFlags;
	public static byte difficulty;
	private static int count;
	public static int langId;
	private static byte[] dataA;
	private static byte[] dataB;
	private static int[] bounds;
	private static int[] dataD;
	private static boolean[] boolsA;
	private static int effectCount2;
	public static boolean[] boolsB;
	public static Entity[] entities;
	public static short[] itemIds;
	public static short[] itemValues;
	public static byte attackMode;
	public static byte bytesH;
	public static byte battleRound;
	public static byte menuIndex;
	public static byte menuTop;
	public static byte menuSize;
	public static ScriptInterpreter[] scripts;
	public static short[] spriteIds;
	public static short[][] spriteGroups;
	public static boolean soundEnabled;
	private static int[] fileOffsets2;
	private static byte[] fileBanks;
	/**
	 * Targets recorded by selectTarget and selectTargetFlagged for drawPending to draw;
	 * drawPending sets each back to -1 after drawing it.
	 */
	private static int cursorA;
	private static int cursorB;
	private static int[] yOffsets;
	private static int[] xOffsets;
	private static int[] spriteIndexes;
	private static byte[] headerTemplate;
	private static int currentFlags;
	private static int currentCount;
	private static int currentExtra;
	private static byte[] currentData;
	/**
	 * Palette cache of 14 parallel slots, keyed by a file offset (cacheKeys) and a bank
	 * (cacheTags). A slot's palette bytes, entry count, stored CRC and flags live at the same
	 * index in the arrays that follow.
	 */
	private static int[] cacheKeys;
	private static int[] cacheTags;
	private static byte[][] cachePalettes;
	private static byte[] cacheFlags;
	private static int[] cacheCounts;
	private static int[] cacheChecksums;
	/**
	 * Next slot buildImage overwrites when a palette is not cached; after reaching 14 it wraps to
	 * 10, not 0.
	 */
	private static int cacheNext;
	private static int[] crcTable2;
	/**
	 * Maps a sprite index to its slot in images and imageFlags2, so several sprites can share one
	 * loaded Image.
	 */
	private static short[] imageCollection;
	private static short[] imageWidths;
	private static short[] imageHeights;
	/**
	 * Per-sprite bit 0 forces a horizontal flip; bits 1-2 add quarter turns, because (flags & 6) *
	 * 45 gives 0, 90, 180 or 270.
	 */
	private static short[] imageFlags;
	private static short[] imageOffsetX;
	private static short[] imageOffsetY;
	private static short[] imageSrcX;
	private static short[] imageSrcY;
	private static Image[] images;
	/**
	 * Low three bits give a collection's kind: 0 is built from file data, 3 is a blank mutable
	 * image, and any other kind is never loaded or drawn.
	 */
	private static byte[] imageFlags2;
	/**
	 * imageDataA and imageDataB hold each collection's image key and palette key for buildImage.
	 */
	private static short[] imageDataA;
	private static short[] imageDataB;

	/**
	 * Returns false when the record is missing or too short. Ints are little-endian, so bytes
	 * 0x10, 0x02, 0, 0 give 528. The fixed header is eight ints, two shorts and four bytes (40
	 * bytes). Length-prefixed arrays follow. If an exception stops the parse, fields already
	 * assigned keep their new values.
	 */
	private static boolean readPMData(int slot) {
		byte[] data;
		if ((data = readRecord(new StringBuffer().append("PMDATA").append(slot).toString())) == null) {
			return false;
		}
		int offset = 0;
		try {
			// Masking each shifted byte stops sign extension from a negative byte spilling into
			// the higher bytes.
			langId = ((data[offset++] & 255) + ((data[offset++] << 8) & '\uff00')
					+ ((data[offset++] << 16) & 16711680) + ((data[offset++] << 24) & ~16777215));
			effectCount2 = ((data[offset++] & 255) + ((data[offset++] << 8) & '\uff00')
					+ ((data[offset++] << 16) & 16711680) + ((data[offset++] << 24) & ~16777215));
			count = ((data[offset++] & 255) + ((data[offset++] << 8) & '\uff00')
					+ ((data[offset++] << 16) & 16711680) + ((data[offset++] << 24) & ~16777215));
			activeRegion = ((data[offset++] & 255) + ((data[offset++] << 8) & '\uff00')
					+ ((data[offset++] << 16) & 16711680) + ((data[offset++] << 24) & ~16777215));
			activeLevel = ((data[offset++] & 255) + ((data[offset++] << 8) & '\uff00')
					+ ((data[offset++] << 16) & 16711680) + ((data[offset++] << 24) & ~16777215));
			activeSlot = ((data[offset++] & 255) + ((data[offset++] << 8) & '\uff00')
					+ ((data[offset++] << 16) & 16711680) + ((data[offset++] << 24) & ~16777215));
			doneMask = ((data[offset++] & 255) + ((data[offset++] << 8) & '\uff00')
					+ ((data[offset++] << 16) & 16711680) + ((data[offset++] << 24) & ~16777215));
			frameLimit = ((data[offset++] & 255) + ((data[offset++] << 8) & '\uff00')
					+ ((data[offset++] << 16) & 16711680) + ((data[offset++] << 24) & ~16777215));
			fontSize = (short) ((data[offset++] & 255) + ((data[offset++] << 8) & '\uff00'));
			animFlags = (short) ((data[offset++] & 255) + ((data[offset++] << 8) & '\uff00'));
			attackMode = data[offset++];
			bytesH = data[offset++];
			battleRound = data[offset++];
			currentLevel = data[offset++];

			int length = (data[offset] & 255)
					+ ((data[offset + 1] << 8) & '\uff00')
					+ ((data[offset + 2] << 16) & 16711680)
					+ ((data[offset + 3] << 24) & ~16777215);
			offset += 4;
			// The three byte arrays become null when their length is zero or negative. The later
			// boolean, short and int arrays become empty arrays instead, and a negative length
			// there throws and the method returns false.
			dataA = null;
			if (length > 0) {
				dataA = new byte[length];

				for (int i = 0; i < length; ++i) {
					dataA[i] = data[i + offset];
				}

				offset += length;
			}

			length = (data[offset] & 255)
					+ ((data[offset + 1] << 8) & '\uff00')
					+ ((data[offset + 2] << 16) & 16711680)
					+ ((data[offset + 3] << 24) & ~16777215);
			offset += 4;
			dataB = null;
			if (length > 0) {
				dataB = new byte[length];

				for (int i = 0; i < length; ++i) {
					dataB[i] = data[i + offset];
				}

				offset += length;
			}

			length = (data[offset] & 255)
					+ ((data[offset + 1] << 8) & '\uff00')
					+ ((data[offset + 2] << 16) & 16711680)
					+ ((data[offset + 3] << 24) & ~16777215);
			offset += 4;
			extraData = null;
			if (length > 0) {
				extraData = new byte[length];

				for (int i = 0; i < length; ++i) {
					extraData[i] = data[i + offset];
				}

				offset += length;
			}

			length = (data[offset] & 255)
					+ ((data[offset + 1] << 8) & '\uff00')
					+ ((data[offset + 2] << 16) & 16711680)
					+ ((data[offset + 3] << 24) & ~16777215);
			offset += 4;
			boolsA = new boolean[length];
			if (length > 0) {
				for (int i = 0; i < length; ++i) {
					// Only the byte value 1 reads as true; every other value reads as false.
					boolsA[i] = data[i + offset] == 1;
				}

				offset += length;
			}

			length = (data[offset] & 255)
					+ ((data[offset + 1] << 8) & '\uff00')
					+ ((data[offset + 2] << 16) & 16711680)
					+ ((data[offset + 3] << 24) & ~16777215);
			offset += 4;
			boolsB = new boolean[length];
			if (length > 0) {
				for (int i = 0; i < length; ++i) {
					boolsB[i] = data[i + offset] == 1;
				}

				offset += length;
			}

			length = (data[offset] & 255)
					+ ((data[offset + 1] << 8) & '\uff00')
					+ ((data[offset + 2] << 16) & 16711680)
					+ ((data[offset + 3] << 24) & ~16777215);
			offset += 4;
			flagsArray = new boolean[length];
			if (length > 0) {
				for (int i = 0; i < length; ++i) {
					flagsArray[i] = data[i + offset] == 1;
				}

				offset += length;
			}

			length = (data[offset] & 255)
					+ ((data[offset + 1] << 8) & '\uff00')
					+ ((data[offset + 2] << 16) & 16711680)
					+ ((data[offset + 3] << 24) & ~16777215);
			offset += 4;
			frameCoordsC = new short[length];
			if (length > 0) {
				for (int i = 0; i < length; ++i) {
					// Each short takes two bytes, so element i starts at offset + 2i.
					frameCoordsC[i] = (short) ((data[i + i + offset] & 255)
							+ ((data[i + i + offset + 1] << 8) & '\uff00'));
				}

				offset += length * 2;
			}

			length = (data[offset] & 255)
					+ ((data[offset + 1] << 8) & '\uff00')
					+ ((data[offset + 2] << 16) & 16711680)
					+ ((data[offset + 3] << 24) & ~16777215);
			offset += 4;
			frameCoordsB = new short[length];
			if (length > 0) {
				for (int i = 0; i < length; ++i) {
					frameCoordsB[i] = (short) ((data[i + i + offset] & 255)
							+ ((data[i + i + offset + 1] << 8) & '\uff00'));
				}

				offset += length * 2;
			}

			length = (data[offset] & 255)
					+ ((data[offset + 1] << 8) & '\uff00')
					+ ((data[offset + 2] << 16) & 16711680)
					+ ((data[offset + 3] << 24) & ~16777215);
			offset += 4;
			bounds = new int[length];
			if (length > 0) {
				for (int i = 0; i < length; ++i) {
					bounds[i] = (data[offset + (i << 2)] & 255)
							+ ((data[offset + (i << 2) + 1] << 8) & '\uff00')
							+ ((data[offset + (i << 2) + 2] << 16) & 16711680)
							+ ((data[offset + (i << 2) + 3] << 24) & ~16777215);
				}

				offset += length * 4;
			}

			length = (data[offset] & 255)
					+ ((data[offset + 1] << 8) & '\uff00')
					+ ((data[offset + 2] << 16) & 16711680)
					+ ((data[offset + 3] << 24) & ~16777215);
			offset += 4;
			dataD = new int[length];
			if (length > 0) {
				for (int i = 0; i < length; ++i) {
					dataD[i] = (data[offset + (i << 2)] & 255)
							+ ((data[offset + (i << 2) + 1] << 8) & '\uff00')
							+ ((data[offset + (i << 2) + 2] << 16) & 16711680)
							+ ((data[offset + (i << 2) + 3] << 24) & ~16777215);
				}

				offset += length * 4;
			}

			length = (data[offset] & 255)
					+ ((data[offset + 1] << 8) & '\uff00')
					+ ((data[offset + 2] << 16) & 16711680)
					+ ((data[offset + 3] << 24) & ~16777215);
			offset += 4;
			// This last array does not advance offset, so any bytes after it are ignored.
			ScriptInterpreter.counters = new int[length];
			if (length > 0) {
				for (int i = 0; i < length; ++i) {
					ScriptInterpreter.counters[i] = (data[offset + (i << 2)] & 255)
							+ ((data[offset + (i << 2) + 1] << 8) & '\uff00')
							+ ((data[offset + (i << 2) + 2] << 16) & 16711680)
							+ ((data[offset + (i << 2) + 3] << 24) & ~16777215);
				}
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Record ID 1 is the first record added to a new store, so this either adds that record or
	 * overwrites it. Every exception is ignored, so a failed save leaves no sign to the caller.
	 */
	private static void saveRecord(byte[] dataBuffer, String recordName) {
		RecordStore recordStore = null;

		try {
			if ((recordStore = RecordStore.openRecordStore(recordName, true)) != null) {
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(dataBuffer, 0, dataBuffer.length);
				} else {
					recordStore.setRecord(1, dataBuffer, 0, dataBuffer.length);
				}

				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
			;
		}
	}

	private static byte[] readRecord(String recordName) {
		byte[] dataBuffer = null;
		RecordStore recordStore = null;

		try {
			// Opening with create set to true means a missing store is created empty; getRecord(1)
			// then throws, and the method returns null.
			if ((recordStore = RecordStore.openRecordStore(recordName, true)) != null) {
				dataBuffer = recordStore.getRecord(1);
				recordStore.closeRecordStore();
				recordStore = null;
			}
		} catch (Exception e) {
			dataBuffer = null;
		}

		// Still non-null only when getRecord threw after the store opened, so the store is closed
		// here.
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
				;
			}
		}

		return dataBuffer;
	}

	/**
	 * Returns targetA or targetB when key 2048 or 4096 is pressed, and -1 otherwise. Both targets
	 * are stored as pending first so drawPending shows them. When disabled, nothing is stored.
	 */
	private static int selectTarget(int targetA, int targetB) {
		if (disabled) {
			return -1;
		} else {
			cursorA = targetA;
			cursorB = targetB;
			if (isKeyPressed(2048)) {
				return targetA;
			} else {
				return isKeyPressed(4096) ? targetB : -1;
			}
		}
	}

	private static int selectTargetFlagged(int targetA, int targetB, boolean includePast) {
		if (disabled) {
			return -1;
		} else {
			cursorA = targetA;
			cursorB = targetB;
			if (isKeyPressed(2048)) {
				return targetA;
			} else if (isKeyPressed(4096)) {
				return targetB;
			} else if (includePast && targetA >= 0 && (cursorX & 1) > 0
					&& (activeCount & 1) == 0) {
				return targetA;
			} else {
				return -1;
			}
		}
	}

	private static void drawPending() {
		if (spriteIndexes == null) {
			return;
		} else {
			if (cursorA >= 0) {
				// Target A is drawn at x = 3. Target B uses yOffsets for its x and xOffsets for
				// its y, both measured back from 317 and 237.
				drawSprite(spriteIndexes[cursorA], 3, 237 - xOffsets[cursorA]);
				cursorA = -1;
			}

			if (cursorB >= 0) {
				drawSprite(spriteIndexes[cursorB], 317 - yOffsets[cursorB], 237 - xOffsets[cursorB]);
				cursorB = -1;
			}

		}
	}

	/**
	 * Big-endian, as PNG chunk lengths and CRCs require, unlike the little-endian ints readPMData
	 * reads. For example, 48 gives 0, 0, 0, 0x30.
	 */
	private static byte[] intToBytes(int n) {
		byte[] m = new byte[4];
		m[0] = (byte) (n >>> 24);
		m[1] = (byte) (n >> 16);
		m[2] = (byte) (n >> 8);
		m[3] = (byte) n;
		return m;
	}

	/**
	 * Each name is turned into a short key with crc16 before lookup.
	 */
	public static Image loadImage(String filePath, String fileName) {
		return buildImage(crc16(filePath), crc16(fileName));
	}

	private static Image buildImage(short imageKey, short paletteKey) {
		byte[] data;
		if ((data = readFileBytes(imageKey)) == null) {
			return null;
		}
		// Data that is not a PNG already is rebuilt into one using the header template
		if (data[0] != -119 && data[1] != 80) {
			if (headerTemplate == null) {
				headerTemplate = readFileBytes((short) -8473);
			}
			// The packed data holds 18 header bytes and then pixel bytes. With 118 bytes,
			// pixelLength is 100 and pngLength is 33 + 116 + 12 = 161. The 33 covers the signature
			// and header chunk. The 116 covers the data chunk: 12 bytes of overhead plus
			// pixelLength + 4 bytes of data. The last 12 come from the template.
			int pixelLength = data.length - 18;
			int pngLength = 33 + (pixelLength + 12 + 4) + 12;
			boolean hasPalette = data[0] == 3;
			if (hasPalette) {
				int cacheSlot = findFile(paletteKey);
				int offset = fileOffsets2[cacheSlot];
				byte bankID = fileBanks[cacheSlot];

				// The search runs from slot 0 upward and stops at the first match. An override
				// that createPaletteImage put in a low slot for the same offset and bank therefore
				// wins over the file's palette.
				for (cacheSlot = 0; cacheSlot < 14; ++cacheSlot) {
					if (cacheKeys[cacheSlot] == offset
							&& cacheTags[cacheSlot] == bankID) {
						currentFlags = cacheFlags[cacheSlot];
						currentCount = cacheCounts[cacheSlot];
						currentExtra = cacheChecksums[cacheSlot];
						currentData = cachePalettes[cacheSlot];
						break;
					}
				}

				if (cacheSlot >= 14) {
					cacheSlot = cacheNext;
					seekFile(paletteKey);
					cacheFlags[cacheSlot] = readByte();
					// The file stores the entry count minus one, so a stored 15 yields 16 entries
					// and 48 palette bytes.
					cacheCounts[cacheSlot] = 1 + readUnsignedByte();
					cacheChecksums[cacheSlot] = readInt();
					cachePalettes[cacheSlot] = new byte[cacheCounts[cacheSlot] * 3];
					readInto(cachePalettes[cacheSlot], 0,
							cachePalettes[cacheSlot].length);
					cacheKeys[cacheSlot] = offset;
					cacheTags[cacheSlot] = bankID;
					currentFlags = cacheFlags[cacheSlot];
					currentCount = cacheCounts[cacheSlot];
					currentExtra = cacheChecksums[cacheSlot];
					currentData = cachePalettes[cacheSlot];
					if (++cacheNext >= 14) {
						cacheNext = 10;
					}
				}

				// Adds the palette chunk (12 bytes of overhead plus 3 per entry) and, when flag
				// bit 0 is set, a 13-byte chunk copied from the template. For 16 entries with the
				// flag set, this adds 12 + 48 + 13 = 73.
				pngLength += 12 + currentCount * 3 + 13 * (currentFlags & 1);
			}

			byte[] png = new byte[pngLength];
			System.arraycopy(headerTemplate, 0, png, 0, 29);
			// Overwrites the low two bytes of the big-endian width and height fields, the colour
			// type and the header chunk's CRC with values from the packed header.
			png[18] = data[2];
			png[19] = data[3];
			png[22] = data[4];
			png[23] = data[5];
			png[29] = data[6];
			png[30] = data[7];
			png[31] = data[8];
			png[32] = data[9];
			png[25] = data[0];
			int position = 33;
			if (hasPalette) {
				System.arraycopy(intToBytes(currentCount * 3), 0, png, 33, 4);
				png[37] = headerTemplate[42];
				png[38] = headerTemplate[43];
				png[39] = headerTemplate[44];
				png[40] = headerTemplate[45];
				System.arraycopy(currentData, 0, png, 41,
						currentData.length);
				position = 41 + currentData.length;
				System.arraycopy(intToBytes(currentExtra), 0, png, position, 4);
				position += 4;
				if ((currentFlags & 1) == 1) {
					System.arraycopy(headerTemplate, 29, png, position, 13);
					position += 13;
				}
			}

			// The data chunk's payload is the pixel bytes plus bytes 14-17 of the packed data,
			// which is why its length is pixelLength + 4. Bytes 10-13 then serve as its CRC, and
			// the last 12 template bytes close the file.
			System.arraycopy(intToBytes(pixelLength + 4), 0, png,
					position, 4);
			System.arraycopy(headerTemplate, 46, png, position + 4, 4);
			System.arraycopy(data, 18, png, position + 8,
					pixelLength);
			position += pixelLength + 8;
			System.arraycopy(data, 14, png, position, 4);
			System.arraycopy(data, 10, png, position + 4, 4);
			System.arraycopy(headerTemplate, 52, png, position + 8, 12);
			currentData = null;
			data = png;
		}

		Image recordImg = Image.createImage(data, 0, data.length);
		// The packed and rebuilt byte arrays are unreachable once createImage returns, and a
		// collection then runs right away, followed by a 10 ms pause through sleepMs.
		System.gc();
		sleepMs(10L);
		return recordImg;
	}

	/**
	 * Builds a 256-entry table once, then folds each buffer byte into runningCrc. Chained calls
	 * continue one CRC over several buffers. Starting from -1 and inverting the result, as
	 * createPaletteImage does, gives the CRC that PNG chunks carry.
	 */
	private static int updateCrc(int runningCrc, byte[] buffer) {
		if (crcTable2 == null) {
			crcTable2 = new int[256];

			for (int entry = 0; entry < 256; ++entry) {
				int value = entry;

				for (int bit = 0; bit < 8; ++bit) {
					if ((value & 1) > 0) {
						value = -306674912 ^ value >>> 1;
					} else {
						value >>>= 1;
					}
				}

				crcTable2[entry] = value;
			}
		}

		for (int i = 0; i < buffer.length; ++i) {
			runningCrc = crcTable2[(runningCrc ^ buffer[i]) & 255]
					^ runningCrc >>> 8;
		}

		return runningCrc;
	}

	private static void drawSprite(int spriteIndex, int x, int y) {
		drawSpriteTransformed(spriteIndex, x, y, false, 0);
	}

	/**
	 * A negative index draws nothing. An unloaded collection is loaded first. Only kinds 0 and 3
	 * are drawn; other kinds are skipped without a trace.
	 */
	public static void drawSpriteTransformed(int spriteIndex,
			int x,
			int y,
			boolean flipH,
			int rotation) {
		if (spriteIndex < 0) {
			return;
		}

		short collection = imageCollection[spriteIndex];

		if (images[collection] == null) {
			ensureLoaded(spriteIndex);
		}

		if (imageFlags[spriteIndex] != 0) {
			flipH |= (imageFlags[spriteIndex] & 1) > 0;
			rotation += (imageFlags[spriteIndex] & 6) * 45;
		}

		int kind;
		if ((kind = imageFlags2[collection] & 7) == 0 || kind == 3) {
			Image image = images[collection];
			short width = imageWidths[spriteIndex];
			short height = imageHeights[spriteIndex];
			short srcX = imageSrcX[spriteIndex];
			short srcY = imageSrcY[spriteIndex];
			int originX = imageOffsetX[spriteIndex];
			int originY = imageOffsetY[spriteIndex];
			// Rounds rotation to the nearest quarter turn, mod 4, times 2, with the flip in bit 0.
			// For example, rotation 100 gives (145 / 90) & 3 = 1, so transform is 2, and a flip
			// makes it 3.
			int transform = ((rotation + 45) / 90 & 3) << 1;
			if (flipH) {
				transform |= 1;
			}

			// Moves the sprite's origin to where it lands inside the transformed region. For a
			// flip alone with width 20 and originX 5, originX becomes 15. The anchor of 0 places
			// the region's top-left corner at x - originX and y - originY.
			switch (transform) {
				case 1:
					originX = width - originX;
					break;
				case 2: {
					int previousX = originX;
					originX = height - originY;
					originY = previousX;
					break;
				}
				case 3: {
					int previousX = originX;
					originX = height - originY;
					originY = width - previousX;
					break;
				}
				case 4:
					originX = width - originX;
					originY = height - originY;
					break;
				case 5:
					originY = height - originY;
					break;
				case 6: {
					int previousX = originX;
					originX = originY;
					originY = width - previousX;
					break;
				}
				case 7: {
					int previousX = originX;
					originX = originY;
					originY = previousX;
					break;
				}
				default:
					break;
			}

			graphics.drawRegion(
					image,
					srcX,
					srcY,
					width,
					height,
					paletteOrder[transform],
					x - originX,
					y - originY,
					0
			);
		}

	}

	public static int getImageWidth(int spriteIndex) {
		return imageWidths[spriteIndex];
	}

	public static int getImageHeight(int spriteIndex) {
		return imageHeights[spriteIndex];
	}

	public static int getOriginX(int spriteIndex) {
		return spriteIndex >= 0 ? imageOffsetX[spriteIndex] : 0;
	}

	public static int getOriginY(int spriteIndex) {
		return spriteIndex >= 0 ? imageOffsetY[spriteIndex] : 0;
	}

	/**
	 * Loading is per collection, so the first sprite that needs a shared Image fills it for all
	 * the others. A kind-3 blank image takes the size of whichever sprite triggers it. Collections
	 * of other kinds stay null, so this runs again on every draw.
	 */
	public static void ensureLoaded(int spriteIndex) {
		if (spriteIndex < 0) {
			return;
		}

		short spriteAddr = imageCollection[spriteIndex];

		if (images[spriteAddr] == null) {
			int kind;
			if (spriteIndex == 2530 || spriteIndex == 2052 || spriteIndex == 1574) {
				// Prints a trace line only for these three indexes.
				System.out.println(new StringBuffer().append("LOADING LEG IMAGE: ").append(spriteIndex).append(" collection: ").append(spriteAddr).toString());
			}

			if ((kind = imageFlags2[spriteAddr] & 7) == 0) {
				images[spriteAddr] = buildImage(imageDataA[spriteAddr], imageDataB[spriteAddr]);
			} else if (kind == 3) {
				images[spriteAddr] = Image.createImage(imageWidths[spriteIndex], imageHeights[spriteIndex]);
			}
		}

	}

	/**
	 * Places a palette override in one of slots 0 to 9, keyed by the same file offset and bank
	 * that buildImage looks up. It only affects images built afterwards; an Image already loaded
	 * keeps its palette until releaseImage and a later ensureLoaded rebuild it.
	 */
	private static void createPaletteImage(int spriteIndex, int[] colors) {
		short spriteAddr = imageCollection[spriteIndex];
		switch (imageFlags2[spriteAddr] & 7) {
			case 0: {
				short paletteKey = imageDataB[spriteAddr];
				int fileId = findFile(paletteKey);
				int pmSlot = -1;

				for (int i = 0; i < 10; ++i) {
					// Keeps the last slot that matches this palette. If none matches, it takes the
					// first empty slot, meaning both tag and key are zero.
					if (cacheTags[i] == fileBanks[fileId] && cacheKeys[i] == fileOffsets2[fileId] || pmSlot < 0 && cacheTags[i] == 0 && cacheKeys[i] == 0) {
						pmSlot = i;
					}
				}

				// A null colors array clears the override, so buildImage falls back to the file's
				// palette on the next build.
				if (colors == null) {
					cacheTags[pmSlot] = 0;
					cacheKeys[pmSlot] = 0;
					cachePalettes[pmSlot] = null;
					return;
				}

				cacheTags[pmSlot] = fileBanks[fileId];
				cacheKeys[pmSlot] = fileOffsets2[fileId];
				// Flag bit 0 makes buildImage add the 13-byte template chunk after the palette.
				cacheFlags[pmSlot] = 1;
				cacheCounts[pmSlot] = colors.length;
				cachePalettes[pmSlot] = new byte[colors.length * 3];
				int position = 0;
				for (int i = 0; i < colors.length; ++i) {
					// Each colour is packed as 0xRRGGBB, so 0x336699 becomes 0x33, 0x66, 0x99.
					cachePalettes[pmSlot][position++] = (byte) (colors[i] >> 16);
					cachePalettes[pmSlot][position++] = (byte) (colors[i] >> 8);
					cachePalettes[pmSlot][position++] = (byte) colors[i];
				}

				// CRC over the "PLTE" chunk type followed by the palette bytes
				int crc = updateCrc(updateCrc(-1, new byte[]{80, 76, 84, 69}), cachePalettes[pmSlot]);
				cacheChecksums[pmSlot] = ~crc;
				break;
			}
			default:
				break;
		}

	}

	/**
	 * Clears the whole shared collection slot, so every sprite that maps to it is reloaded on its
	 * next draw.
	 */
	public static void releaseImage(int spriteIndex) {
		if (spriteIndex >= 0) {
			images[imageCollection[spriteIndex]] = null;
		}
	}

	private static void loadImages(int[] spriteIndices) {
		for (int i = 0; i < spriteIndices.length; ++i) {
			ensureLoaded(spriteIndices[i]);
		}

	}

	private static void loadImageGroups(int[][] groups) {
		for (int group = 0; group < groups.length; ++group) {
			for (int i = 0; i < groups[group].length; ++i) {
				ensureLoaded(groups[group][i]);
			}
		}

	}

	/**
	 * Covers indexes startIndex to startIndex + count - 1; a count of zero or less does nothing.
	 */
	private static void ensureLoadedRange(int startIndex, int count) {
		for (int index = startIndex; index < startIndex + count; ++index) {
			ensureLoaded(index);
		}

	}

	private static void releaseRange(int startIndex, int count) {
		for (int index = startIndex; index < startIndex + count; ++index) {
			releaseImage(index);
		}

	}

	private static void releaseImages(int[] spriteIndices) {
		for (int i = 0; i < spriteIndices.length; ++i) {
			releaseImage(spriteIndices[i]);
		}

	}

	private static void releaseImageGroups(int[][] groups) {
		for (int group = 0; group < groups.length; ++group) {
			for (int i = 0; i < groups[group].length; ++i) {
				releaseImage(groups[group][i]);
			}
		}

	}

	public static void onShow() {
	}

	public static void onHide() {
	}

	public static void unpause() {
	}

	public static void destroy() {
	}

}

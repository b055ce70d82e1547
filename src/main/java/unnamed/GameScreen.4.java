/*
 * Parses one packed level blob into parallel per-entry tables (10 entries, each a chain of layers
 * holding action cells and choosable sub-entries) and then drives progress through them.
 * refreshActiveSlots lists the uncompleted entries whose mask rules pass. tryTriggerSprite selects
 * one as activeRow at layer 0. Each advanceCell call records a choice and moves activeCol on until
 * the entry is marked in completedMask, after which applyTriggers may switch controlMode and
 * music. activeRow and activeCol are shared by nearly every method; -1 means nothing is selected,
 * and advanceCell and setActionEnabled need a selection first. Unlock bits, frame timing and an
 * on-screen offset are kept in further static fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int tickCount = 0;

	private static int currentLevelIndex = 0;

	private static int auxIndex = 0;

	/**
	 * The negative codes sit beside keypad digits in keyCodeMap, where each row groups every raw
	 * code that counts as one logical key; row 0, for example, holds KEY_NUM5 plus two negative
	 * codes.
	 */
	private static final short MAXCODE = -6;
	private static final short LOWCODE = -7;
	private static final int LEFTCODE = -3;
	private static final int RIGHTCODE = -4;
	private static final int UPCODE = -1;
	private static final int DOWNCODE = -2;

	// 按键映射
	private static short[][] keyCodeMap = {

	{ GameCanvas.KEY_NUM5, MAXCODE, -5 },
			{ GameCanvas.KEY_NUM0 },
			{ LOWCODE },
			{ GameCanvas.KEY_NUM4, LEFTCODE },
			{ GameCanvas.KEY_NUM6, RIGHTCODE },
			{ GameCanvas.KEY_NUM2, UPCODE },
			{ GameCanvas.KEY_NUM8, DOWNCODE },
			{ GameCanvas.KEY_NUM1 },
			{ GameCanvas.KEY_NUM3 },
			{ GameCanvas.KEY_NUM7 },
			{ GameCanvas.KEY_NUM9 }

	};

	private static final int[] tileOrder = { 0, 2, 5, 7, 3, 1, 6, 4 };
	private static Graphics screenGraphics;
	public static Graphics bufferGraphics;
	private static boolean pauseRequested = false;
	private static boolean buttonRelease;

	private static int cameraX;
	private static int cameraY;

	private static int flagMask;

	private static boolean inMenu;
	/**
	 * -1 is the value resetGame restores.
	 */
	private static byte keyHeld = -1;
	private static short[] cellTypes;
	private static short[] cellFlags;

	public static byte[] byteTable;

	public static byte byteValue;

	/**
	 * Both tables are indexed by the featureIndex of unlockFeature and give the second and third
	 * arguments of the enqueued event, so featureIndex must stay within their 26 entries.
	 */
	private static short[] bitmapIndexA = { 66, 67, 68, 69, 70, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 74, 75, 76, 77, 78, 0, 0, 0 },
			bitmapIndexB = { 79, 80, 81, 82, 83, -1, -1, -1, -1, -1, -1, -1,
					-1, -1, -1, 119, 120, 121, 87, 88, 89, 90, 91, -1, -1, -1 };

	private static boolean soundOn = true;

	/**
	 * Besides its own meaning, musicOn gates whether applyTriggers(true) sets inEditMode.
	 */
	private static boolean musicOn = true;

	public static byte currentMusic;

	private static boolean inEditMode = false;

	/**
	 * Bit set of unlocked features; initLevelData starts it at 1 << 22, so only feature 22 begins
	 * unlocked.
	 */
	private static int bitCheckValue;

	/**
	 * Bit set read by isFlagUnlocked and mapped by getDifficultyIndex; 34 is binary 100010, so
	 * flags 1 and 5 test as unlocked at the start.
	 */
	private static short controlMode = 34;

	/**
	 * Three flags that resetGame clears and that isTriggered and allTriggersClear read.
	 */
	private static boolean[] levelLoaded = new boolean[3];

	/**
	 * triggerIds through triggerControl are parallel tables indexed by trigger i in applyTriggers;
	 * each triggerSubIds row lists entry indexes that must all be completed before the trigger
	 * applies.
	 */
	private static byte[] triggerIds = { 1, 2, 3, 4 };

	private static int[][] triggerSubIds = { { 5 }, { 7 }, { 8 }, { 9 } };

	/**
	 * -1 leaves the current music unchanged.
	 */
	private static int[] triggerMusic = { -1, 2, -1, -1 };

	private static int[] triggerParam = { 9, 0, 0, 0 };

	private static int[] triggerValue = { -1000, -1, 0, 0 };

	/**
	 * New controlMode for each trigger; 123 maps to difficulty index 1, while 127 and -1 map to 2.
	 */
	private static short[] triggerControl = { 123, 127, -1, -1 };

	/**
	 * These per-entry tables, filled by initLevelData, are indexed [slot] for the 10 entries, then
	 * [layer] up to spriteLayers[slot], then [cell] or [sub] within a layer.
	 */
	private static short[] spriteId;

	private static short[] spriteX;

	private static byte[] spriteLayers;

	private static short[] spriteAttack;

	private static short[] spriteDefense;

	private static short[][] spriteCoords;

	private static int[] spriteMask;
	private static int[] spriteMask2;

	private static short[][][] spriteFrames;

	private static byte[][] spriteCounts;

	private static boolean[][][] actionEnabled;

	private static byte[][][] actionTypes;

	private static short[][][][] actionArgs;

	private static short[][][] actionRanges;

	private static byte[][] subCounts;

	private static short[][][][] subArgs;
	private static short[][][] subRanges;
	private static boolean[][][] subFlags;
	private static byte[][][] subData;

	/**
	 * Bit i is set once entry i has passed its last layer or taken a flagged sub-entry.
	 */
	private static int completedMask;

	/**
	 * Per entry and layer, the index of the chosen sub-entry; -1 means not chosen yet and -2 marks
	 * a layer skipped by a flagged choice.
	 */
	private static byte[][] cellState;
	/**
	 * Visible entry indexes packed from position 0; the first -1 ends the list, which is how every
	 * loop over it stops.
	 */
	private static byte[] activeSlots;

	/**
	 * Pairs of key and value built by collectEffects and searched by findEffectValue.
	 */
	private static int[] effectList;

	/**
	 * The selected entry; -1 means none, and activeCol then is -1 as well.
	 */
	private static int activeRow = -1;

	/**
	 * Holds the entry that advanceCell completed last.
	 */
	private static int indexB = -1;
	private static int activeCol;
	private static boolean buttonHeld;
	private static boolean dirtyMap;

	private static Effect levelA;
	private static Effect enemyTimer;
	/**
	 * Parallel tables: an entry carrying bit stateMasks[i] in spriteMask2 needs the flag bits to
	 * equal stateIds[i], and the combo rule also needs entry stateIdx[i] completed.
	 */
	private static int[] stateIds = { 0, 2 };
	private static int[] stateMasks = { 0x40000000, 0x20000000 };
	private static int[] stateIdx = { 0, 1 };
	/**
	 * Milliseconds per frame, always kept between 12 and 200 by updateTiming.
	 */
	private static int frameDelay2 = 40;
	public static int score;
	private static long lastTime;
	private static int accumulator;
	private static int sampleCount;
	public static short cursorX2;
	public static short cursorY2;
	public static byte[] keyBuffer = new byte[16];
	private static int[] intListA;
	public static short[] entityPosX;
	public static Actor[] actors;
	public static byte[] actorOrder;
	public static byte actorA;
	public static byte configA;
	public static byte configB;
	public static byte configC;
	public static byte animA;
	public static byte boundMinY;
	public static byte animB;
	public static byte animC;
	private static Effect2 actionHandler;

	private static void initLevelData() {
		// Bit 22 is the only feature unlocked after a reset.
		bitCheckValue = 1 << 22;

		controlMode = 34;
		initCellTypes();
		initCellFlags();
		// Every table has exactly 10 slots, so the blob must hold exactly 10 entry records.
		spriteId = new short[10];
		spriteX = new short[10];
		spriteLayers = new byte[10];
		spriteAttack = new short[10];
		spriteDefense = new short[10];
		spriteCoords = new short[10][];
		spriteMask = new int[10];
		spriteMask2 = new int[10];
		spriteFrames = new short[10][][];
		spriteCounts = new byte[10][];

		subCounts = new byte[10][];

		actionEnabled = new boolean[10][][];
		actionTypes = new byte[10][][];
		actionArgs = new short[10][][][];
		actionRanges = new short[10][][];

		subRanges = new short[10][][];
		subFlags = new boolean[10][][];
		subArgs = new short[10][][][];
		subData = new byte[10][][];

		collectGarbage();
		collectGarbage();
		byte[] data = loadBytes((short) 27405);

		int pos = 0;

		// Each field is a big-endian 16-bit word: the high byte is shifted and masked to strip
		// sign extension, then ORed with the masked low byte, so bytes 0xFF,0x9C give 0xFF9C,
		// which is -100 as a short.
		for (int slot = 0; slot < 10; slot++) {
			spriteId[slot] = (short) ((data[pos] << 8) & 0xFF00
					| (data[pos + 1]) & 0xFF);
			pos += 2;

			spriteX[slot] = (short) ((data[pos] << 8) & 0xFF00
					| (data[pos + 1]) & 0xFF);
			pos += 2;

			// Read as a word but narrowed to byte, so only the low byte counts: word 0x0003 gives
			// 3 layers.
			byte layerCount = (byte) ((data[pos] << 8) & 0xFF00
					| (data[pos + 1]) & 0xFF);

			spriteLayers[slot] = layerCount;
			pos += 2;

			spriteAttack[slot] = (short) ((data[pos] << 8) & 0xFF00
					| (data[pos + 1]) & 0xFF);
			pos += 2;

			// Stored as the last index, not the count: a value of 2 makes the loop below read 3
			// words.
			short pointCount = (short) ((data[pos] << 8) & 0xFF00
					| (data[pos + 1]) & 0xFF);

			pos += 2;

			spriteDefense[slot] = (short) ((data[pos] << 8) & 0xFF00
					| (data[pos + 1]) & 0xFF);
			pos += 2;

			spriteCoords[slot] = new short[pointCount + 1];

			for (int point = 0; point < pointCount + 1; point++) {
				spriteCoords[slot][point] = (short) ((data[pos] << 8) & 0xFF00
						| (data[pos + 1]) & 0xFF);
				pos += 2;
			}

			// The two masks are 32-bit big-endian values built from four bytes, each masked into
			// its own byte lane.
			spriteMask[slot] = ((data[pos] << 24) & 0xFF000000
					| (data[pos + 1] << 16) & 0x00FF0000
					| (data[pos + 2] << 8) & 0x0000FF00 | (data[pos + 3]) & 0x000000FF);
			pos += 4;

			spriteMask2[slot] = ((data[pos] << 24) & 0xFF000000
					| (data[pos + 1] << 16) & 0x00FF0000
					| (data[pos + 2] << 8) & 0x0000FF00 | (data[pos + 3]) & 0x000000FF);
			pos += 4;
			// All per-layer tables for the slot are sized by layerCount before the layer records
			// are read.
			spriteFrames[slot] = new short[layerCount][];
			spriteCounts[slot] = new byte[layerCount];

			subCounts[slot] = new byte[layerCount];

			actionEnabled[slot] = new boolean[layerCount][];
			actionTypes[slot] = new byte[layerCount][];
			actionArgs[slot] = new short[layerCount][][];
			actionRanges[slot] = new short[layerCount][];

			subRanges[slot] = new short[layerCount][];
			subFlags[slot] = new boolean[layerCount][];
			subArgs[slot] = new short[layerCount][][];
			subData[slot] = new byte[layerCount][];

			for (int layer = 0; layer < layerCount; layer++) {
				short blockCount = (short) ((data[pos] << 8) & 0xFF00
						| (data[pos + 1]) & 0xFF);

				pos += 2;

				spriteFrames[slot][layer] = new short[blockCount + 1];
				for (int frame = 0; frame < blockCount + 1; frame++) {
					spriteFrames[slot][layer][frame] = (short) ((data[pos] << 8) & 0xFF00
							| (data[pos + 1]) & 0xFF);
					pos += 2;
				}

				// Only the low byte counts, as with layerCount.
				byte cellCount = (byte) ((data[pos] << 8) & 0xFF00 | (data[pos + 1]) & 0xFF);

				spriteCounts[slot][layer] = cellCount;
				pos += 2;

				actionEnabled[slot][layer] = new boolean[cellCount];
				actionTypes[slot][layer] = new byte[cellCount];
				actionArgs[slot][layer] = new short[cellCount][];
				actionRanges[slot][layer] = new short[cellCount];
				for (int cell = 0; cell < cellCount; cell++) {
					// A cell is enabled when the low byte is positive as a signed byte, so 0x0001
					// enables it and 0x0080 (-128) does not.
					actionEnabled[slot][layer][cell] = (byte) ((data[pos] << 8) & 0xFF00
							| (data[pos + 1]) & 0xFF) > 0;
					pos += 2;

					byte cellType = (byte) ((data[pos] << 8) & 0xFF00 | (data[pos + 1]) & 0xFF);

					actionTypes[slot][layer][cell] = cellType;
					pos += 2;
					// Type 0 reads four argument words and types 1 and 2 read three; any other
					// type reads none, and every cell then ends with one range word.
					switch (cellType) {
					case 0:
						actionArgs[slot][layer][cell] = new short[4];
						for (int arg = 0; arg < 4; arg++) {
							actionArgs[slot][layer][cell][arg] = (short) ((data[pos] << 8) & 0xFF00
									| (data[pos + 1]) & 0xFF);
							pos += 2;
						}
						break;
					case 1:
						actionArgs[slot][layer][cell] = new short[3];

						for (int arg = 0; arg < 3; arg++) {
							actionArgs[slot][layer][cell][arg] = (short) ((data[pos] << 8) & 0xFF00
									| (data[pos + 1]) & 0xFF);
							pos += 2;
						}
						break;
					case 2:
						actionArgs[slot][layer][cell] = new short[3];

						for (int arg = 0; arg < 3; arg++) {
							actionArgs[slot][layer][cell][arg] = (short) ((data[pos] << 8) & 0xFF00
									| (data[pos + 1]) & 0xFF);
							pos += 2;

						}
					default:
						break;
					}

					// Action id that notifyActionMatch passes to actionHandler.handle; -1 means
					// the cell fires nothing.
					actionRanges[slot][layer][cell] = (short) ((data[pos] << 8) & 0xFF00
							| (data[pos + 1]) & 0xFF);
					pos += 2;
				}
				// Only the low byte data[pos + 1] is read, but both bytes of the word are skipped.
				byte subTotal = (byte) data[pos + 1];

				subCounts[slot][layer] = subTotal;
				pos += 2;

				subRanges[slot][layer] = new short[subTotal];
				subFlags[slot][layer] = new boolean[subTotal];
				subArgs[slot][layer] = new short[subTotal][];
				for (int sub = 0; sub < subTotal; sub++) {
					subRanges[slot][layer][sub] = (short) ((data[pos] << 8) & 0xFF00
							| (data[pos + 1]) & 0xFF);
					pos += 2;

					short flagValue = (short) ((data[pos] << 8) & 0xFF00
							| (data[pos + 1]) & 0xFF);
					// Only the exact value 1 marks a sub-entry as finishing its entry early.
					subFlags[slot][layer][sub] = flagValue == 1;
					pos += 2;

					short pointMax = (short) ((data[pos] << 8) & 0xFF00
							| (data[pos + 1]) & 0xFF);

					pos += 2;
					// As with the other point lists, pointMax is the last index, so pointMax + 1
					// words follow.
					subArgs[slot][layer][sub] = new short[pointMax + 1];

					for (int point = 0; point < pointMax + 1; point++) {
						subArgs[slot][layer][sub][point] = (short) ((data[pos] << 8) & 0xFF00
								| (data[pos + 1]) & 0xFF);
						pos += 2;
					}
				}
				byte dataCount = (byte) ((data[pos] << 8) & 0xFF00 | (data[pos + 1]) & 0xFF);

				pos += 2;
				// A count of zero, or a low byte of 0x80 or more (negative as a byte), leaves the
				// layer without data, so getCurrentCellData can return null.
				if (dataCount > 0) {
					subData[slot][layer] = new byte[dataCount];
					for (int index = 0; index < dataCount; index++) {
						subData[slot][layer][index] = (byte) ((data[pos] << 8) & 0xFF00
								| (data[pos + 1]) & 0xFF);
						pos += 2;
					}
				} else {
					subData[slot][layer] = null;
				}
			}
		}

		levelA = Effect.load((short) (-24285));

		levelA.init();

		enemyTimer = Effect.load((short) 14277);

		enemyTimer.init();

		// Clearing the selection here lets the -1 checks in notifyActionMatch, collectEffects,
		// triggerActiveCell and getCurrentCellData treat the new level as having nothing selected.
		activeRow = -1;
		indexB = -1;
		activeCol = -1;
		completedMask = 0;

		// The 15-slot array is allocated only once and reused; it is refilled with -1 so the list
		// reads as empty.
		if (activeSlots == null) {
			activeSlots = new byte[15];
		}

		fillByteArray(activeSlots, -1);
		// One state byte per layer of each entry, all -1 until advanceCell records a choice.
		cellState = new byte[10][];
		for (int slot = 0; slot < cellState.length; slot++) {
			cellState[slot] = new byte[spriteLayers[slot]];
			for (int cell = 0; cell < cellState[slot].length; cell++) {
				cellState[slot][cell] = -1;
			}
		}

		resetInput();
		resetGameState();
		collectGarbage();

		collectGarbage();
	}

	/**
	 * Restores the sound flags and key state, reparses the whole level, clears the three
	 * levelLoaded flags and only then calls saveState2.
	 */
	private static void resetGame() {
		soundOn = true;
		musicOn = true;
		keyHeld = -1;
		initLevelData();
		for (int i1 = 0; i1 < 3; i1++) {
			levelLoaded[i1] = false;
		}
		saveState2();
	}

	private static boolean isTriggered(int index) {
		return levelLoaded[index];
	}

	private static boolean allTriggersClear() {
		for (int index = 0; index < 3; index++) {
			if (levelLoaded[index]) {
				return false;
			}
		}
		return true;
	}

	private static void setCurrentMusic(int music) {
		// buttonRelease is cleared only on an actual change of track, so setting the same music
		// again leaves it as it is.
		if (music != currentMusic) {
			buttonRelease = false;
		}
		currentMusic = (byte) music;
	}

	/**
	 * 根据位索引返回是否解锁
	 * 
	 * @param flag
	 *            位索引
	 * @return
	 */

	public static final boolean isFlagUnlocked(int flag) {
		// Tests bit flag of controlMode; with controlMode 34, flags 1 and 5 return true and flag 0
		// returns false.
		if ((controlMode & (1 << flag)) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param featureIndex
	 *            要解锁的位置
	 * @param featureType
	 *            未使用
	 * @param unlockType
	 *            传给事件的参数
	 */
	public static void unlockFeature(int featureIndex, int featureType,
			int unlockType) {

		// Setting the bit is what makes each unlock fire its event at most once: a feature whose
		// bit is already set returns before enqueueEvent.
		if ((bitCheckValue & (1 << featureIndex)) != 0) {
			return;
		}
		enqueueEvent(0, bitmapIndexA[featureIndex],
				bitmapIndexB[featureIndex], unlockType);

		bitCheckValue |= 1 << featureIndex;

		// Unlocking feature 0 or 1 sets both bits, so a later unlockFeature(1) after
		// unlockFeature(0) returns early without an event.
		if (featureIndex == 0 || featureIndex == 1) {
			bitCheckValue |= 1;
			bitCheckValue |= 2;
		}

	}

	public static boolean isFeatureUnlocked(int flagMask) {
		// The parameter is a bit index, not a mask, and it shadows the static field of the same
		// name.
		if ((bitCheckValue & (1 << flagMask)) != 0) {
			return true;
		}
		return false;
	}

	private static void lockFeature(int feature) {
		// Clears the bit without any event, so the next unlockFeature for it will enqueue one
		// again.
		bitCheckValue &= ~(1 << feature);
	}

	private static int getDifficultyIndex() {
		// 34 gives 0 and 123 gives 1; every other value, including 127 and -1 from triggerControl,
		// gives 2.
		switch (controlMode) {
		case 34: {
			return 0;
		}
		case 123: {
			return 1;
		}
		default:
			break;
		}
		return 2;
	}

	/**
	 * 执行当前选项中与给定参数匹配的动作
	 */
	public static void notifyActionMatch(int actionType, int arg1, int type,
			int spriteId1, int spriteId2) {
		// Does nothing while no entry is selected, and type 12 is ignored entirely.
		if (activeRow == -1 || type == 12) {
			return;
		}
		int count = actionEnabled[activeRow][activeCol].length;
		for (int index = 0; index < count; index++) {

			if (!actionEnabled[activeRow][activeCol][index]
					|| (int) actionTypes[activeRow][activeCol][index] != actionType) {
				continue;
			}
			short[] args = actionArgs[activeRow][activeCol][index];
			short actionId = actionRanges[activeRow][activeCol][index];

			boolean matched = false;

			// Type 0 matches arg1 against args[1] and type against args[0]. Type 1 matches type
			// and spriteId1, and when args[0] is 1 or 4 it also needs args[2] to equal spriteId2
			// or be 0 as a wildcard. Type 2 treats args[2] as a threshold: args {x, 5, 3} matches
			// arg1 5 with type 4 but not with type 2.
			switch (actionType) {
			case 0:
				if (args[1] == arg1 && args[0] == type) {
					matched = true;
				}
				break;
			case 1:
				if (args[0] == 4 || args[0] == 1) {
					if (args[0] == type && args[1] == spriteId1
							&& (args[2] == spriteId2 || args[2] == 0)) {
						matched = true;
					}
				} else if (args[0] == type && args[1] == spriteId1) {
					matched = true;
				}

				break;
			case 2:
				if (args[1] == arg1 && args[2] <= type) {
					matched = true;
				}
				break;
			}
			// 找到要执行的动作id
			if (actionId != -1 && matched) {

				// The loop does not stop after a match, so every enabled matching cell fires its
				// id, in cell order.
				actionHandler.handle((int) actionId);
			}
		}

	}

	public static boolean tryTriggerSprite(int spriteIndex) {
		// The vibration happens before the search, even when nothing matches.
		vibrate(4);
		boolean found = false;
		for (int slot = 0; slot < activeSlots.length; slot++) {
			if (activeSlots[slot] == -1) {
				return found;
			}
			// On a match the entry is selected at layer 0, its cells register their slots, and
			// handle runs the entry's spriteX id; found reports whether that handle call returned
			// true.
			if (spriteId[activeSlots[slot]] == spriteIndex) {
				activeRow = activeSlots[slot];

				activeCol = 0;

				triggerActiveCell();
				if (actionHandler.handle((int) spriteX[activeRow])) {
					found = true;
				}

				postEvent(4, -1, -1);
				// With activeRow now set, refreshActiveSlots clears the list and returns early, so
				// the next iteration reads -1 and returns; only the first matching entry is ever
				// selected.
				refreshActiveSlots();
			}
		}
		return found;
	}

	private static int[] collectEffects(int spriteIndex) {
		effectList = null;
		// Without a selection, the first visible entry with this spriteId yields {12, its attack
		// value, 0}, and no match yields null with effectList left null.
		if (activeRow == -1) {
			for (int index = 0; index < activeSlots.length; index++) {
				if (activeSlots[index] == -1) {
					break;
				}

				if (activeSlots[index] != -1) {
					int slot = activeSlots[index];
					if (spriteId[slot] == spriteIndex) {
						return new int[] { 12, spriteAttack[slot], 0 };
					}
				}
			}
			return null;
		}

		int count = actionEnabled[activeRow][activeCol].length;

		// Sized for the worst case of every cell producing three result values and one two-value
		// pair; unused places stay -1, so callers must stop at -1.
		int[] results = new int[count * 3];
		fillIntArray(results, -1);
		effectList = new int[count << 1];

		fillIntArray(effectList, -1);

		int resultIdx = 0;
		int effectIdx = 0;

		for (int cell = 0; cell < count; cell++) {
			if (!actionEnabled[activeRow][activeCol][cell]) {
				continue;
			}

			short[] args = actionArgs[activeRow][activeCol][cell];
			short targetId;
			if (actionTypes[activeRow][activeCol][cell] == 0) {
				// An args[1] of 0 acts as a wildcard, but only for sprite indexes below 11.
				if ((targetId = args[1]) == spriteIndex
						|| (spriteIndex < 11 && targetId == 0)) {
					// Type 0 cells go to results as a triple {args[0], args[2], args[3]} when
					// hasMask(args[0], 1) holds, and otherwise to effectList as the pair {args[0],
					// args[3]}.
					if (hasMask(args[0], 1)) {
						results[resultIdx] = args[0];
						results[resultIdx + 1] = args[2];
						results[resultIdx + 2] = args[3];
						resultIdx += 3;
					} else {
						effectList[effectIdx] = args[0];
						effectList[effectIdx + 1] = args[3];
						effectIdx += 2;
					}
				}
			} else if (actionTypes[activeRow][activeCol][cell] == 1) {
				// Type 1 cells map their kind to a fixed effect key with value 0; kinds 1 and 4
				// apply only when args[2] equals spriteIndex or is 0. A kind outside 0–4 keeps
				// matched true, so it takes a pair with key -1.
				short kind = args[0];
				short arg = args[2];

				boolean matched = true;
				switch (kind) {
				case 0:
					effectList[effectIdx] = 27;
					break;
				case 1:
					if (arg == spriteIndex || arg == 0) {
						effectList[effectIdx] = 33;
					} else {
						matched = false;
					}
					break;
				case 2:

					effectList[effectIdx] = 34;
					break;
				case 3:
					effectList[effectIdx] = 28;
					break;
				case 4:
					if (arg == spriteIndex || arg == 0) {
						effectList[effectIdx] = 37;
					} else {
						matched = false;
					}
					break;
				}

				if (matched) {
					effectList[effectIdx + 1] = 0;

					effectIdx += 2;
				}
			}
		}

		return results;
	}

	private static byte findEffectValue(int key) {
		if (effectList != null) {
			// Keys sit at even positions; the first match wins, and for {33, 0, -1, -1}, key 33
			// returns 0. No list or no match gives -1.
			for (int i = 0; i < effectList.length; i += 2) {
				if (effectList[i] == key) {
					return (byte) effectList[i + 1];
				}
			}
		}
		return -1;
	}

	private static void refreshActiveSlots() {

		for (int slot = 0; slot < activeSlots.length; slot++) {
			activeSlots[slot] = -1;
		}
		removeSlots(-1000, 3);

		// While an entry is selected the visible list is left empty.
		if (activeRow != -1) {

			return;
		}
		int slotIdx = 0;
		// Entries already completed never reappear; the others go through the state rule, the
		// combo rule and the prerequisite rule, in that order.
		for (int entity = 0; entity < 10; entity++) {
			boolean visible = false, noStateMask = true;
			if (isCompleted(entity)) {
				continue;
			}
			// 检查互斥显示mask
			for (int state = 0; state < stateIds.length; state++) {
				// An entry with bit 30 or 29 of spriteMask2 is shown only when getFlagBits(0, 4)
				// equals the paired stateId, 0 or 2.
				if ((spriteMask2[entity] & stateMasks[state]) > 0) {
					noStateMask = false;
					if (getFlagBits(0, 4) == stateIds[state]) {
						visible = true;
						break;
					}
				}
			}

			// 检查combo状态
			if (noStateMask && (spriteMask2[entity] & 0x01000000) > 0) {
				// noStateMask is cleared inside this loop, so an entry with the combo bit never
				// reaches the prerequisite rule, even when no state matches.
				for (int comboIdx = 0; comboIdx < stateIds.length; comboIdx++) {
					noStateMask = false;
					if (getFlagBits(0, 4) == stateIds[comboIdx]
							&& isCompleted(stateIdx[comboIdx])) {
						visible = true;
						break;
					}
				}
			}

			// 前置条件：所需实体均已完成
			if (noStateMask) {
				// Prerequisites: each bit i set in spriteMask needs entry i completed; spriteMask
				// 0b101 hides the entry until entries 0 and 2 are both done.
				visible = true;
				for (int index2 = 0; index2 < 10; index2++) {
					if (index2 < 32) {
						if ((spriteMask[entity] & (1 << index2)) > 0
								&& !isCompleted(index2)) {
							visible = false;
							break;
						}
					} else {
						index2 -= 32;
						if ((spriteMask2[entity] & (1 << index2)) > 0
								&& !isCompleted(index2)) {
							visible = false;
							break;
						}
					}
				}
			}

			// These two bits compare intListA[0] with intListA[1] and hide the entry on opposite
			// outcomes, so intListA must already hold at least two values.
			if ((spriteMask2[entity] & 0x04000000) != 0
					&& intListA[0] <= intListA[1]) {
				visible = false;
			}

			if ((spriteMask2[entity] & 0x02000000) != 0
					&& intListA[0] > intListA[1]) {
				visible = false;
			}

			if (visible) {
				// Visible entries are packed in entry order and each registers its spriteId;
				// filling all 15 slots stops the scan.
				activeSlots[slotIdx] = (byte) entity;
				slotIdx++;
				addSlot(spriteId[entity], 3, -1);
				if (slotIdx >= activeSlots.length) {
					return;
				}
			}
		}
	}

	private static boolean isCompleted(int index) {
		if ((completedMask & (1 << index)) > 0) {
			return true;
		}
		return false;
	}

	private static void triggerActiveCell() {
		if (activeRow == -1 || activeCol == -1) {
			return;
		}
		// Slots of the previous layer are removed first, so only the current layer's cells stay
		// registered.
		removeSlots(-1000, 2);
		boolean[] enabled = actionEnabled[activeRow][activeCol];
		short[][] args = actionArgs[activeRow][activeCol];
		for (int i = 0; i < enabled.length; i++) {
			if (!enabled[i]) {
				continue;
			}

			byte type;
			// The values registered here are the same fields notifyActionMatch compares: args[1]
			// for type 0, args[1] for type 2 only when args[0] is 0, and args[2] for type 1 with
			// args[0] equal to 4.
			if ((type = actionTypes[activeRow][activeCol][i]) == 0) {
				short value = args[i][1];
				addSlot(value, 2, -1);
			} else if (type == 2) {
				short value = args[i][0];
				short value2 = args[i][1];
				if (value == 0) {
					addSlot(value2, 2, -1);
				}
			} else if (type == 1 && args[i][0] == 4) {
				short value = args[i][2];
				addSlot(value, 2, -1);
			}
		}
	}

	public static boolean advanceCell(int cellIdx) {
		vibrate(4);
		boolean result = false;
		// An entry must be selected and cellIdx must be below subCounts for the current layer.
		boolean flag = subFlags[activeRow][activeCol][cellIdx];
		cellState[activeRow][activeCol] = (byte) cellIdx;
		short subRange = subRanges[activeRow][activeCol][cellIdx];
		// The column moves on before handle runs, so the handled action already sees the next
		// layer as current.
		activeCol++;
		if (actionHandler.handle((int) subRange)) {
			result = true;
		}

		// A flagged choice marks the following layer -2 and ends the entry below.
		if (flag && activeCol < cellState[activeRow].length) {
			cellState[activeRow][activeCol] = -2;
		}
		// With spriteLayers 3, a plain choice at layer 2 makes activeCol 3, which completes the
		// entry. Completion clears the selection before refreshActiveSlots so the list is rebuilt,
		// and before applyTriggers so triggers see the new completed bit.
		if (activeCol >= spriteLayers[activeRow] || flag) {
			removeSlots(-1000, 2);
			vibrate(6);

			// 标记该条目已完成
			completedMask |= 1 << activeRow;
			indexB = activeRow;
			activeRow = -1;
			activeCol = -1;
			buttonHeld = true;
			refreshActiveSlots();
			applyTriggers(true);
			postEvent(4, -1, 1);
		} else {
			triggerActiveCell();

			postEvent(4, -1, 1);
		}
		return result;
	}

	private static void applyTriggers(boolean fromCell) {
		for (int i = 0; i < triggerIds.length; i++) {
			// Triggers whose input bit is already set are skipped; otherwise every entry listed in
			// triggerSubIds must be completed, so trigger 0 needs entry 5 and then sets
			// controlMode 123.
			if (!testInputBit(triggerIds[i])) {
				boolean matches = true;
				for (int j = 0; j < triggerSubIds[i].length; j++) {
					if (!isCompleted(triggerSubIds[i][j])) {
						matches = false;
					}
				}
				if (matches) {
					controlMode = triggerControl[i];
					if (triggerMusic[i] != -1) {
						setCurrentMusic(triggerMusic[i]);
					}
					applyTrigger(triggerIds[i], triggerParam[i], triggerValue[i],
							0);
				}
			}
		}
		// Only a call coming from entry completion, with musicOn true, sets inEditMode.
		if (fromCell && musicOn) {
			inEditMode = true;
		}
	}

	public static void setActionEnabled(int index, boolean enabled) {
		// Needs a selected entry; dirtyMap records that the cell table has changed.
		actionEnabled[activeRow][activeCol][index] = enabled;
		dirtyMap = true;
	}

	private static byte[] getCurrentCellData() {
		if (activeRow < 0 || activeCol < 0) {
			return null;
		}
		// Can be null when the layer's data count was not positive.
		return subData[activeRow][activeCol];
	}

	// 将多个动画组合为一个
	private static Animation buildExpr(short[] parts) {
		int count;
		// A single id returns its animation directly; several are composed as the first plus the
		// rest. An empty array makes count -1 and parts[0] throws ArrayIndexOutOfBoundsException.
		if ((count = parts.length - 1) > 0) {
			Animation first = ImageDrawer.getAnimation(parts[0]);

			Animation[] rest = new Animation[count];
			for (int k = 0; k < count; k++) {
				rest[k] = ImageDrawer.getAnimation(parts[k + 1]);
			}
			Animation expr = ImageDrawer.compose(first, rest);
			// Once compose has returned, the temporary array entries are nulled.
			for (int k = 0; k < count; k++) {
				rest[k] = null;
			}
			return expr;
		}

		return ImageDrawer.getAnimation(parts[0]);
	}

	private static void initTiming() {
		// Backdating by 24 ms makes the first updateTiming measure about 24 ms instead of the 12
		// ms floor.
		lastTime = System.currentTimeMillis() - 24;
		sampleCount = 0;
		accumulator = 0;
		frameDelay2 = 40;
		// Seeds frameDelay2 and score from the same 40 ms, matching what updateTiming computes
		// later.
		score = fixedMul(40 << 16, 65);
	}

	private static void updateTiming() {
		long now;
		int elapsed;
		// Each sample is clamped to 12..200 ms, so a 500 ms stall counts as 200 and a 5 ms frame
		// as 12.
		if ((elapsed = (int) ((now = System.currentTimeMillis()) - lastTime)) < 12) {
			elapsed = 12;
		} else if (elapsed > 200) {
			elapsed = 200;
		}
		lastTime = now;
		accumulator += elapsed;
		// Every 30 frames the average replaces the single sample: an accumulated 900 ms gives 30
		// ms; in between, frameDelay2 follows the last clamped sample.
		if (++sampleCount >= 30) {
			if ((elapsed = accumulator / sampleCount) < 12) {
				elapsed = 12;
			} else if (elapsed > 200) {
				elapsed = 200;
			}
			accumulator = 0;
			sampleCount = 0;
		}
		frameDelay2 = elapsed;
		// score is recomputed from the same elapsed value shifted left by 16, so it always tracks
		// frameDelay2.
		score = fixedMul(elapsed << 16, 65);
	}

	public static void noOpUpdate() {
	}

	public static int getDefaultState() {
		return 0;
	}

	private static void fillIntArray(int[] array, int value) {
		int index = array.length;
		while (--index >= 0) {
			array[index] = -1;
		}
	}

	private static void fillByteArray(byte[] array, int value) {
		// Fills from the end toward index 0; an empty array is left as it is.
		int index = array.length;
		while (--index >= 0) {
			array[index] = (byte) value;
		}
	}

	private static int indexOfShort(int value, short[] array, int end) {
		// Searches backwards from end - 1, so it returns the last match below end: 7 in {7, 3, 7}
		// with end 3 gives 2, and end 0 always gives -1.
		int i = end;
		while (--i >= 0) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}

	private static void updateViewOffset(int tileX, int tileY) {
		// x depends on tileX - tileY and y on tileX + tileY, each scaled by two fixedMul calls.
		int x1 = fixedMul(fixedMul(tileX - tileY, 58617), 1172343);
		int x2 = fixedMul(fixedMul(tileX + tileY, 29308), 1172343);
		// Subtraction binds tighter than the shift, so the camera offset is removed before the
		// shift right by 16 and then 8 or 4 is added.
		cursorX2 = (short) (8 + (x1 - cameraX >> 16));
		cursorY2 = (short) (4 + (x2 - cameraY >> 16));
	}
}

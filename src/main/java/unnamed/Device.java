/*
 * Declares the whole state of a MIDP GameCanvas subclass that also implements Runnable as static
 * fields. The fields are counters, flags, coordinates, lookup tables of numeric ids, groups of
 * parallel arrays that share one index, and references to labels, animations, tweens, actors and
 * effects. Because every field is static, all Device objects and every caller share a single copy.
 * The public fields can be read and written directly from other classes. Static initializers run
 * top to bottom in declaration order, which matters where one field is initialized from another.
 */
package unnamed;

import dk.PMMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * GameCanvas brings the MIDP game API's off-screen buffer and key-state polling. None of the
 * fields below belongs to an object, so their values last as long as the class stays loaded.
 */
public final class Device extends GameCanvas implements Runnable  {

	private static Device instance;
	/**
	 * This field is public and explicitly null, so other classes can read it before it is set.
	 * Calling through it before assignment throws NullPointerException.
	 */
	public static PMMIDlet midlet = null;
	/**
	 * Numeric static fields start at 0 whether or not the zero is written out, so the explicit
	 * zeros here behave exactly like the implicit ones further down.
	 */
	private static int cursorX = 0;
	private static int activeCount = 0;
	public static int tickCount = 0;
	private static int blinkTimer = 0;
	private static int cameraY = 0;
	private static int dragX = 0;
	private static int dragY = 0;
	private static int dragFrames = 0;
	/**
	 * There are eleven rows of different lengths, from one entry (the row holding only -7) to five
	 * entries. Code that walks a row must use that row's own length, not a fixed width.
	 */
	private static short[][] categoryIcons = new short[][]{new short[]{53, 103, -6, -5, 71}, new short[]{48, 109, 77}, new short[]{-7}, new short[]{52, 102, -3, 70}, new short[]{54, 104, -4, 72}, new short[]{50, 116, -1, 84}, new short[]{56, 98, -2, 66, 78}, new short[]{49, 114, 82}, new short[]{51, 121, 89}, new short[]{55, 118, 86}, new short[]{57, 110, 78}};
	/**
	 * Holds each of 0 to 7 exactly once, so mapping an index through it reorders eight entries
	 * without dropping or repeating one. For example, index 2 maps to 5 and index 5 maps to 1. The
	 * final modifier fixes only the reference, so the entries can still be overwritten.
	 */
	private static final int[] paletteOrder = new int[]{0, 2, 5, 7, 3, 1, 6, 4};
	private static Graphics screenGraphics;
	/**
	 * Public, unlike screenGraphics above. It is null until assigned, and both fields hold the
	 * same lcdui Graphics type.
	 */
	public static Graphics graphics;
	private static int cameraX;
	private static int cameraY2;
	private static boolean paused2 = false;
	/**
	 * Both rows have length zero, so a loop over either row runs no times. Reading any element
	 * throws ArrayIndexOutOfBoundsException. Final locks only the outer array, so a row can still
	 * be swapped for another array.
	 */
	private static final int[][] emptyIndexLists = new int[][]{new int[0], new int[0]};
	private static boolean soundEnabled;
	private static int frameTick = 0;
	private static int cameraX2;
	private static int cameraY3;
	private static boolean dirty;
	private static int cameraX3;
	private static int cameraY4;
	private static short currentMenu;
	private static short cursorCol;
	private static boolean flashOn;
	private static int animFrame2;
	private static int cameraTargetY;
	private static int cameraYFixed;
	private static int blinkTicks;
	private static int hintCount;
	private static int anchorX;
	private static int anchorY;
	private static int coinCount;
	private static int cursorSlot;
	private static int accelX;
	private static int accelY;
	private static int animPhase;
	private static int animPhase2;
	private static boolean soundOn;
	private static short focusIcon;
	private static int frameCounter;
	private static int comboCount;
	private static int actionCooldown;
	private static short animFrame;
	/**
	 * Has room for exactly two shorts, at indexes 0 and 1, and starts zero-filled.
	 */
	private static short[] actionBuffer = new short[2];
	private static boolean paused;
	private static boolean historyReady = false;
	private static int holdTimer;
	private static boolean autoPlay;
	private static short cursorX2;
	private static short cursorY;
	private static byte cursorWidth;
	private static byte cursorHeight;
	/**
	 * Starts at -1, which lies outside every array index, so it cannot be mistaken for slot 0. As
	 * a byte it holds only -128 to 127.
	 */
	private static byte currentSlot = -1;
	private static TextLabel[] sprites;
	private static int spriteCount;
	private static long frameStartTime;
	private static long elapsedTime;
	/**
	 * Holds the seven values 127 to 133, but 130 comes second, so picking by index gives this
	 * order, not ascending order.
	 */
	private static short[] ambientSoundIds = new short[]{127, 130, 128, 129, 131, 132, 133};
	private static short hintIcon;
	private static short hudY;
	private static long randomSeed;
	private static boolean loading;
	private static TextLabel[] buttons;
	private static int effectCount;
	private static byte animFrame3;
	/**
	 * The only state field here that starts at a non-zero value, 2, rather than the default 0.
	 */
	private static int currentState = 2;
	private static boolean disabled = false;
	private static boolean firstRun2 = false;
	private static boolean assetsLoaded = false;
	/**
	 * This array and dirDy are read as pairs by index, giving four unit steps: 0 is (1,0), 1 is
	 * (0,1), 2 is (-1,0) and 3 is (0,-1). The opposite of direction d is (d + 2) & 3, so 1
	 * reverses to 3. The next direction in the cycle is (d + 1) & 3.
	 */
	private static byte[] dirDx = new byte[]{1, 0, -1, 0};
	private static byte[] dirDy = new byte[]{0, 1, 0, -1};
	private static int eventCount;
	private static short[] eventTimes;
	private static short[] cellStates;
	private static short[] cellFlags;
	private static short[] eventTypes;
	private static short[] cellValues;
	private static short nodeCount;
	private static int goalDx;
	private static int columnCount;
	private static short anchorIndex;
	private static short startNode;
	private static int boardCols;
	/**
	 * Public and null until some code assigns a byte array to it.
	 */
	public static byte[] saveData;
	private static short[] flags;
	private static byte flagCount;
	private static byte[] tileFlags;
	private static byte boardWidth;
	private static byte animPhase3;
	public static byte musicVolume;
	public static byte mode;
	/**
	 * Has 26 entries, like tileIds below, and both arrays hold -1 at indexes 5 to 14, so they line
	 * up as parallel rows over one index. At indexes 15 to 17 and 23 to 25 this array holds 0,
	 * while tileIds holds 203 to 205 and -1.
	 */
	private static short[] commandCodes = new short[]{135, 136, 137, 138, 139, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 149, 150, 151, 152, 153, 0, 0, 0};
	private static short[] tileIds = new short[]{154, 155, 156, 157, 158, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 203, 204, 205, 168, 169, 170, 171, 172, -1, -1, -1};
	private static boolean firstRun = true;
	private static boolean vibrateOn = true;
	public static byte currentLevel;
	private static boolean bonusPending = false;
	/**
	 * These fixed-size buffers start zero-filled with lengths 24, 30, 18, 42 and 3. An index at or
	 * past a buffer's length throws ArrayIndexOutOfBoundsException.
	 */
	private static short[] slotItems = new short[24];
	private static byte[] frameFlagsA = new byte[30];
	private static byte[] byteBuffer = new byte[18];
	private static short[] frameCoordsB = new short[42];
	private static short[] frameCoordsC = new short[3];
	private static byte[] extraData;
	private static boolean[] flagsArray;
	private static int frameLimit;
	/**
	 * (1 << 4) + (1 << 3) is 16 + 8, so the field starts at 24. The cast is needed because the sum
	 * is an int.
	 */
	private static short fontSize = (short) ((1 << 4) + (1 << 3));
	/**
	 * Three booleans, all false at start, the same count as the three-entry shop arrays further
	 * down.
	 */
	private static boolean[] slotUsed = new boolean[3];
	private static int currentSlot2 = 0;
	/**
	 * bonusIds, bonusRequirements, bonusTriggers, bonusParams, bonusValues and bonusScales all
	 * have four entries, so one index selects a matching column across all six arrays.
	 */
	private static byte[] bonusIds = new byte[]{1, 2, 3, 4};
	/**
	 * The rows have lengths 2, 8, 2 and 2, so each row must be read with its own length. The
	 * second row lists eight values from 13 to 23, skipping 15, 18 and 21.
	 */
	private static int[][] bonusRequirements = new int[][]{new int[]{7, 11}, new int[]{13, 14, 16, 17, 19, 20, 22, 23}, new int[]{25, 26}, new int[]{28, 29}};
	private static int[] bonusTriggers = new int[]{-1, 6, -1, -1};
	private static int[] bonusParams = new int[]{9, 0, 0, 0};
	private static int[] bonusValues = new int[]{-1000, -1, 0, 0};
	private static short[] bonusScales = new short[]{63, 127, -1, -1};
	/**
	 * 1000 here and 1000 / 25 in frameDelay share the same base of 1000.
	 */
	private static int slotDelay = 1000;
	private static short[] bgTilesA;
	private static short[] bgTilesB;
	private static byte[] bgAttrs;
	private static short[] fgTilesA;
	private static short[] fgTilesB;
	private static short[][] levelRoutes;
	private static int[] levelSeeds;
	private static int[] flagMask;
	private static short[][][] stageLayouts;
	private static byte[][] stageCounts;
	private static boolean[][][] cellFlagGrid;
	private static byte[][][] spawnTable;
	private static short[][][][] pathTable;
	private static short[][][] stageExtra;
	private static byte[][] stageLengths;
	private static short[][][][] stageData;
	private static short[][][] stageRows;
	private static boolean[][][] stageRowFlags;
	private static byte[][][] cellTileGrid;
	private static int doneMask;
	private static byte[][] choiceState;
	private static byte[] activeSlots;
	private static int[] actionTable;
	/**
	 * Both fields start at -1, outside every index, so they differ from a real region or level 0
	 * until set.
	 */
	private static int activeRegion = -1;
	private static int activeLevel = -1;
	private static int activeSlot;
	private static boolean autoScroll;
	private static boolean autoFire;
	private static Animation activeScreen;
	private static Animation nextScreen;
	/**
	 * This array and cueBits, cueOrder are all four long and read by the same index.
	 */
	private static int[] cueKinds = new int[]{0, 1, 2, 3};
	/**
	 * Four distinct single bits, 1 << 27 through 1 << 30. Any combination ORed into one int can
	 * still be split apart, and none of them touches the sign bit 1 << 31.
	 */
	private static int[] cueBits = new int[]{(1 << 30), (1 << 28), (1 << 29), (1 << 27)};
	/**
	 * Lists the indexes 0 to 3 once each. Reading cueBits through it gives 1 << 30, 1 << 27, 1 <<
	 * 28 and then 1 << 29.
	 */
	private static int[] cueOrder = new int[]{0, 3, 1, 2};
	private static byte gridScaleX = 0;
	private static byte gridScaleY = 0;
	private static int originX;
	private static int originY;
	private static int bgmTrack;
	private static int[] cellMasks;
	/**
	 * optionIds, optionKinds and optionValues each hold three shorts, so one index addresses a
	 * matching triple.
	 */
	private static short[] optionIds = new short[3];
	private static short[] optionKinds = new short[3];
	private static short[] optionValues = new short[3];
	/**
	 * Seven rows of six shorts. The odd positions are the same in every row: 247 - 49 = 198, 196 -
	 * 49 = 147 and 126 - 49 = 77. The even positions grow by 422 from one row to the next, for
	 * example 9, 431, 853. The largest value, 2886, fits well inside a short.
	 */
	private static short[][] panelRects = new short[][]{new short[]{9, 247 - 49, 207, 196 - 49, 354, 126 - 49}, new short[]{431, 247 - 49, 629, 196 - 49, 776, 126 - 49}, new short[]{853, 247 - 49, 1051, 196 - 49, 1198, 126 - 49}, new short[]{1275, 247 - 49, 1473, 196 - 49, 1620, 126 - 49}, new short[]{1697, 247 - 49, 1895, 196 - 49, 2042, 126 - 49}, new short[]{2119, 247 - 49, 2317, 196 - 49, 2464, 126 - 49}, new short[]{2541, 247 - 49, 2739, 196 - 49, 2886, 126 - 49}};
	/**
	 * 1000 / 25 divides exactly to 40. Integer division truncates, so a divisor of 30 would give
	 * 33, not 33.3.
	 */
	private static int frameDelay = 1000 / 25;
	public static int frameDelay2;
	private static long lastMillis;
	private static int[] counterA;
	private static int[] counterB;
	private static int[] counterC;
	private static int counterIndex;
	private static int cameraTargetX;
	private static int cameraTargetY2;
	public static short cursorX3;
	public static short cursorY2;

	/**
	 * 8 * 1 + 4 is 12 and 8 * 2 + 2 is 18. The final modifier covers both barOffsets and barColors
	 * because they share this declaration, yet the elements of both arrays stay writable.
	 */
	private static final int[] barOffsets = new int[]{8 * 1 + 4, 8 * 2 + 2}, barColors = new int[]{16386839, 127128, 54015, 10121262};
	/**
	 * Public, with 16 entries, so other classes index it directly and must stay within 0 to 15.
	 */
	public static byte[] keyBuffer = new byte[16];
	/**
	 * Two entries each, so only indexes 0 and 1 exist in keyPressTimes and keyReleaseTimes.
	 */
	private static int[] keyPressTimes = new int[2];
	private static int[] keyReleaseTimes = new int[2];
	private static int keyHeld;
	private static int keyPressed;
	private  static int keyReleased;
	/**
	 * This queue and hudStrings both have 32 slots and start zero-filled.
	 */
	private static int[] inputQueue = new int[32];
	private static int[] hudTextIds = new int[]{3348, 3362, 3360};
	private static boolean enabled = true;
	private static short[] hudStrings = new short[32];
	/**
	 * The literal 0xfffffffe does not fit a positive int, so it is stored in two's complement as
	 * -2. It therefore compares equal to -2 and differs from -1.
	 */
	private static int lastError = 0xfffffffe;
	/**
	 * Copies TextFactory.defaultColor once, while Device is being initialized, and that read first
	 * initializes TextFactory if needed. Because the value is a primitive copy, later changes to
	 * TextFactory.defaultColor do not reach this field.
	 */
	private static int defaultColor = TextFactory.defaultColor;
	/**
	 * fileHandles, fileSizes, fileOffsets, fileStamps and fileFlags each have eight entries, so
	 * one index addresses one record across all five. A ninth record has no room. fileStamps is
	 * the only long array of the group.
	 */
	private static int[] fileHandles = new int[8];
	private static int[] fileSizes = new int[8];
	private static int[] fileOffsets = new int[8];
	private static long[] fileStamps = new long[8];
	private static int[] fileFlags = new int[8];
	private static int fileCount = 0;
	private static int fileIndex = 0;

	/**
	 * Four int slots, zero at start.
	 */
	private static int[] netBuffers = new int[4];
	private static int focusIndex;
	private static int netState;
	private static int netRetries;
	private static int netTimeout;
	private static long netStartTime;
	private static int netSequence;


	private static boolean blinkState;
	private static long blinkDeadline;
	/**
	 * Three rows of nine ids. Rows 0 and 1 are identical except at index 4, where row 0 holds 3423
	 * and row 1 holds 3425. Row 2 holds a different set of nine values.
	 */
	private static int[][] menuTextIds = new int[][]{new int[]{3430, 3426, 3432, 3427, 3423, 3429, 3431, 3428, 3433}, new int[]{3430, 3426, 3432, 3427, 3425, 3429, 3431, 3428, 3433}, new int[]{3441, 3435, 3439, 3436, 3442, 3437, 3440, 3434, 3438}};
	/**
	 * Its three values equal entries 3, 4 and 5 of menuTextIds row 2, in the same order.
	 */
	private static int[] menuCodesA = new int[]{3436, 3442, 3437};
	private static int[] menuCodesB = new int[]{3443, 3445, 3444};
	/**
	 * Six rows of four bytes each. Rows 4 and 5 hold the same values, {2, 1, 1, 0}.
	 */
	private static byte[][] menuLayout = new byte[][]{new byte[]{1, 0, 0, 0}, new byte[]{0, 0, 1, 0}, new byte[]{0, 0, 1, 3}, new byte[]{2, 1, 0, 0}, new byte[]{2, 1, 1, 0}, new byte[]{2, 1, 1, 0}};
	/**
	 * Thirty references, all null until filled, so every slot needs a null check or an assignment
	 * before use.
	 */
	private static TextLabel[] sprites2 = new TextLabel[30];
	/**
	 * (1 << 1) is 2, (1 << 1) + (1 << 0) is 3 and (1 << 2) is 4, so the three ids are 2, 3 and 4.
	 * They sit in parallel with buttonTextIds, buttonWidths and buttonEnabled, which also have
	 * three entries each.
	 */
	private static final byte[] buttonIds = new byte[]{(1 << 1), (1 << 1) + (1 << 0), (1 << 2)};
	private static short[] buttonTextIds = new short[]{2969, 2970, 2971};
	/**
	 * The shifts give 16 + 4 = 20, 16 + 4 = 20 and 16 + 1 = 17.
	 */
	private static short[] buttonWidths = new short[]{(1 << 4) + (1 << 2), (1 << 4) + (1 << 2), (1 << 4) + (1 << 0)};
	private static boolean buttonFocused;
	private static boolean[] buttonEnabled = new boolean[3];
	private static byte buttonIndex;
	private static int buttonCount;
	private static int buttonHover = 0;
	private static int buttonPressed = 0;
	/**
	 * Ten consecutive values, 2972 to 2981, so entry i equals 2972 + i.
	 */
	private static short[] buttonLabelIds = new short[]{2972, 2973, 2974, 2975, 2976, 2977, 2978, 2979, 2980, 2981};
	private static int buttonBaseY;
	private static int buttonEndY;
	private static int hudOffsetB;
	private static int hintTimer;
	private static int currentItem;
	private static int currentItemFrame;
	private static int currentItemAlt;
	private static int dragStartY;
	private static int dragDeltaX;

	private static int dragDeltaY;
	private static int itemWidthB;
	private static int itemHeightB;
	private static int itemXB;
	private static int panelWidth;


	private static int panelMinWidth;
	private static int panelEdgeWidth;
	private static int panelHeight;
	private static int buttonY;
	private static int buttonX;

	private static int panelYA;
	private static int menuIndex;
	private static int zoomTarget;
	private static int panTargetA;
	private static int panTargetB;
	private static short buttonIcon;
	private static short fogLevel;
	private static short hintIconB;
	private static int labelA;


	private static int dayLength;
	private static int hpBarTarget;
	private static int frameStep;

	private static boolean dayNightEnabled;
	private static int cinematicCurrent;
	private static int cinematicTarget;
	/**
	 * Five consecutive values, 198 to 202.
	 */
	private static short[] dialogIcons = new short[]{198, 199, 200, 201, 202};
	private static boolean dialogOpen = false;
	/**
	 * The dialog kind, sizes, positions and the OK and cancel action fields with their arguments
	 * all start at -1. That value lies outside any index or size, so an unset field never equals a
	 * real 0.
	 */
	private static int dialogKind = -1;
	private static boolean dialogClosed = false;
	private static boolean dialogMulti = false;
	private static int dialogWidth = -1;
	private static int dialogHeight = -1;
	private static int currentBgm = -1;
	private static int dialogY = -1;
	private static int dialogInnerW = -1;
	private static int dialogInnerH = -1;
	private static int dialogInnerX = -1;
	private static int dialogInnerY = -1;
	private static int dialogOkAction = -1;
	private static int dialogOkArg1 = -1;
	private static int dialogOkArg2 = -1;
	private static int dialogCancelAction = -1;
	private static int dialogCancelArg1 = -1;
	private static int dialogCancelArg2 = -1;
	private static byte dialogResult;
	private static byte animSet;
	private static short animFlags;
	private static byte animStep;
	private static byte animSubStep;
	private static short animFrame4;
	private static byte animState;
	private static byte animNextState;
	private static int clockNow;
	private static int clockDeadline;
	private static byte itemOwner;
	private static int itemSerial;
	private static byte itemRarity;
	private static int itemScore;
	/**
	 * The rows have lengths 3, 3, 1, 3 and 3, so a fixed stride of three would misread the third
	 * row.
	 */
	private static short[][] animTable = new short[][]{new short[]{13865, 7021, -4018}, new short[]{-4313, -15773, 10560}, new short[]{8322}, new short[]{-32240, -20652, 17527}, new short[]{-27513, -17981, 21216}};
	/**
	 * Sixteen consecutive values, 618 to 633, split into rows of 4, 3, 3, 3 and 3. Each row starts
	 * one past where the previous row ends.
	 */
	private static int[][] bossPatternsB = new int[][]{new int[]{618, 619, 620, 621}, new int[]{622, 623, 624}, new int[]{625, 626, 627}, new int[]{628, 629, 630}, new int[]{631, 632, 633}};
	/**
	 * bossOffsets and bossIndices each hold three ints and can share an index.
	 */
	private static int[] bossOffsets = new int[]{0, 9, 13};
	private static int[] bossIndices = new int[]{6, 0, 1};
	/**
	 * charSlots, charXs, charYs and charFrames each hold four entries, one per index 0 to 3.
	 */
	private static byte[] charSlots = new byte[4];
	private static short[] charXs = new short[4];
	private static short[] charYs = new short[4];
	private static short[] charFrames = new short[4];
	private static int bestScore;
	private static int charIndex;
	private static int charState;
	private static int bonus;
	public static byte statusCode;
	private static boolean charVisible;
	private static int charTimer;
	private static int charSpeed;
	/**
	 * Both charTarget and charLastTarget start at -1, so the two are equal before any target is
	 * chosen.
	 */
	private static int charTarget = -1;
	/**
	 * Seven consecutive values, 56 to 62. charAnimB below holds 112 to 118, so charAnimB[i] is
	 * always charAnimA[i] + 56.
	 */
	private static short[] charAnimA = new short[]{56, 57, 58, 59, 60, 61, 62};
	private static short[] charAnimB = new short[]{112, 113, 114, 115, 116, 117, 118};
	private static int charLastTarget = -1;
	private static int charHold = 0;
	private static int charFlag;
	private static long charStamp;
	private static int charSelected = 0;
	private static short[] charPosA;
	private static short[] charPosB;
	private static byte[] charBytes;
	private static int[] charIds;
	private static short[] charTilesA;
	private static short[] charTilesB;



	private static int rowIndexA = 0;
	private static short leftArrowValue = -1;
	private static short rightArrowValue = -1;
	private static TextLabel leftPanelImage = null;
	private static TextLabel rightPanelImage = null;
	private static int panelIconId = 337;
	private static int panelHeight2;

	/**
	 * 1 << 0 is simply 1.
	 */
	private static int panelRow = (1 << 0);
	private static int leftStatValue;
	private static int rightStatValue;
	private static int leftStatMax;
	private static int rightStatMax;

	private static byte[] listItemSlots;
	private static short[] listItemIds;
	private static TextLabel infoImage;
    private static short infoIconId = 375;
	private static byte rowMode = 0;

	private static TextLabel headerImage;
	private static TextLabel nextPageImage;
	private static TextLabel centerSprite;
	private static TextLabel rowItemG;
	private static TextLabel rowItemH;
	private static short rowValue;
	private static TextLabel[] entryImages;
	private static int entryImageWidth;
	private static int entryImageMax;
	private static int pageCount;
	private static int centerIndex;
	private static short[] filteredIds;
	private static byte[] filteredTypes;
	/**
	 * Three values in descending order: 3531, 3530, 3529.
	 */
	private static short[] pickupIds = new short[]{3531, 3530, 3529};
	private static int pickupCount = 4;
	private static boolean pickupActive = false;
	private static int pickupIndex = 0;
	/**
	 * Seven ids, the same count as categoryOrder, gaugeWidthsA and gaugeWidthsB, so all four
	 * arrays can share an index from 0 to 6.
	 */
	private static short[] categoryIds = new short[]{347, 348, 349, 351, 353, 352, 350};
	/**
	 * The shifts give {4, 3, 1, 5, 6, 2, 0}, each of 0 to 6 exactly once. Reading a seven-entry
	 * array through it reorders the entries without losing any.
	 */
	private static byte[] categoryOrder = new byte[]{(1 << 2), (1 << 1) + (1 << 0), (1 << 0), (1 << 2) + (1 << 0), (1 << 2) + (1 << 1), (1 << 1), (0 << 0)};
	private static Tween characterGaugeA;
	private static Tween characterGaugeB;
	/**
	 * Unlike gaugeWidthsB, which rises steadily from 10 to 160, this array mixes signs, with -50,
	 * -28 and -6 among its entries.
	 */
	private static short[] gaugeWidthsA = new short[]{0, -50, -28, 73, -6, 32, 8};
	private static short[] gaugeWidthsB = new short[]{10, 44, 71, 81, 109, 140, 160};
	private static int categoryIndex;
	private static boolean iconVisible;
	private static boolean iconFlash;
	private static short entryWidth;
	private static int blinkTimer2 = 0;
	private static boolean blinkOn = true;
	private static boolean iconLocked = false;
	private static int iconIndex;
	private static int iconSelected = 0;
	private static boolean confirmExit = false;
	private static short[] mainMenuIds = new short[]{579, 580, 578, 354, 355, 581, 577};
	/**
	 * Matches playMenuValues at indexes 0 and 1 (392 and 393). At indexes 2 and 3 the value is one
	 * more than the id: 383 becomes 384 and 390 becomes 391.
	 */
	private static short[] playMenuIds = new short[]{392, 393, 383, 390};
	private static short[] playMenuValues = new short[]{392, 393, 384, 391};
	/**
	 * Each difficultyValues entry is one more than the difficultyIds entry at the same index, and
	 * the ids rise in steps of 7 from 394 to 422.
	 */
	private static short[] difficultyIds = new short[]{394, 401, 408, 415, 422};
	private static short[] difficultyValues = new short[]{395, 402, 409, 416, 423};
	/**
	 * Each shopCostsB entry is one more than the matching shopCostsA entry, for example 429 and
	 * 430.
	 */
	private static short[] shopCostsA = new short[]{429, 431, 433, 435};
	private static short[] shopCostsB = new short[]{430, 432, 434, 436};
	/**
	 * The first five entries hold -2 and only the last holds an ordinary id, 583.
	 */
	private static short[] settingsIds = new short[]{-2, -2, -2, -2, -2, 583};
	/**
	 * 0xb2 to 0xb6 are 178 to 182, five consecutive values.
	 */
	private static short[] actionIconIds = new short[]{0xb2, 0xb3, 0xb4, 0xb5, 0xb6};
	private static short[] saveMenuIds = new short[4];
	private static boolean saveConfirm = false;
	private static int pendingSlot;
	private static int selectedMode = -1;
	private static int selectedValue = -1;
	/**
	 * Holds the same array object as playMenuIds, not a copy, so a write through either name shows
	 * in both; activeValues aliases playMenuValues the same way. This works because static
	 * initializers run in declaration order and both source arrays are declared above.
	 */
	private static short[] activeIds = playMenuIds;
	private static short[] activeValues = playMenuValues;
	private static TextLabel selectedSprite;
	/**
	 * shopItems, the shopTypes arrays, shopSetsA, slotData and shopShortsA all have three entries.
	 * The inner rows of slotData and shopShortsA are null until assigned.
	 */
	private static TextLabel[] shopItems = new TextLabel[3];
	private static byte[] shopTypesA = new byte[3];
	private static byte[] shopTypesB = new byte[3];
	private static byte[] shopTypesC = new byte[3];
	private static Animation[] shopSetsA = new Animation[3];
	private static byte[][] slotData = new byte[3][];
	private static short[][] shopShortsA = new short[3][];
	private static int highlightedSlot = -1;

	/**
	 * Each cardTextIdsAlt entry is the cardTextIds entry plus 4: 360 becomes 364, 362 becomes 366,
	 * 363 becomes 367 and 361 becomes 365.
	 */
	private static short[] cardTextIds = new short[]{360, 362, 363, 361};
	private static short[] cardTextIdsAlt = new short[]{364, 366, 367, 365};

	/**
	 * Array and object fields without an initializer, from here down, are null. Reading an element
	 * or length before assignment throws NullPointerException.
	 */
	private static int[][] saveTableA;
	private static short[] menuItems;
	private static int menuSelection;
	private static boolean saveDirty;
	private static boolean hasBackup;
	private static byte[] backupData;
	private static boolean restoreNeeded;
	private static boolean canGoUp;
	private static boolean canGoDown;
	private static int[] rowTextIds;
	private static int[] colTextIds;
	private static short[][][] levelLayouts;
	private static short[] saveShortsB;
	private static int[] cellFlags2;
	private static int saveIndex;
	private static int[][] levelSlots;
	private static int[][] cellTextA;
	private static int[][] cellTextB;
	private static int boardLeft;
	private static int boardTop;
	private static int boardWidth2;
	private static int gridWidth;
	private static int selectedLevel;
	private static int selectedCol;
	private static int colCount;


	private static short[][] colorTable;
	private static Animation board;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int hintAx;
	private static int hintAy;
	private static int hintBy;
	private static int gridTop;
	private static int gridBottom;
	private static int gridLeft;
	private static int headerX;
	private static int baseX;
	private static int headerW;
	private static int menuTimer;
	private static int baseY;
	private static int menuColor;
	private static int menuFlags;
	private static int areaLeft;
	private static int areaRight;
	private static int areaTop;
	private static int areaBottom;
	private static int contentHeight;
	private static int cellHeight;
	private static int scrollOffsetY;
	private static int scrollOffsetX;
	private static int scrollOffsetX2;
	private static int scrollOffsetY2;
	private static int[][] cellMap;
	private static boolean textReady;
	private static short currentChar;
	private static int cursorPos;



	private static TextLabel textItem;
	private static Animation panel;
	private static short[] panelIcons;
	private static boolean exitRequested;
	private static short[] menuItems2;
	private static short[] optionItems;
	private static short[] categoryIconIds;
	private static short[] optionValues2;
	private static byte[] optionBytes;
	private static byte[] levelIndices;
	private static byte[] optionIndex;
	private static int selectedOption;
	private static Widget widget;
	private static Object[] sharedObjects;
	private static boolean gameOver;
	private static boolean inMenu;
	public static boolean stopped;
	private static int dialogX;
	private static int dialogY2;

	private static int currentScreenKind;
	private static int dialogHeight2;
	private static int baseTime;
	private static int dialogPos;
	private static int dialogLength;
	private static int dialogChoice;
	private static boolean dialogPrompt;
	private static int dialogSpeed;
	private static int dialogDelay;
	private static int[] dialogIdsA;
	private static int[] dialogIdsB;
	private static short[] dialogShortsA;
	private static short[] dialogShortsB;
	private static short[] dialogShortsC;
	private static short[] dialogShortsD;
	private static int dialogCount;
	private static short[] dialogShortsE;
	private static int count;
	private static short[][] dialogTable;
	public static int langId;
	private static short[] effectShortsA;
	private static short[] effectShortsB;
	private static byte[][] effectBytes;
	private static short[][] cueCounts;
	private static TextLabel effectItem;
	private static byte[] dataA;
	private static byte[] dataB;
	private static int[] bounds;
	private static int[] dataD;
	private static boolean[] boolsA;
	private static int effectCount2;
	public static byte[] saveBlob;
	public static boolean[] boolsB;
	private static short[] partShortsA;
	private static short[] codes;
	private static byte[] partBytes;
	private static short[] keys;
	private static boolean[] keyFlags;
	private static byte[][] partBytesA;
	private static byte[][] partBytesB;
	private static byte[][][] partBytesC;
	private static byte[][] partBytesD;
	private static short[] damageTable;
	private static int[] levelThresholdsA;
	private static int[] levelThresholdsB;
	private static int[] partIntsC;
	private static int[] partIntsD;
	private static int[][] partTable;
	private static int[] bonusUp;
	private static int[] bonusDown;
	private static int currentId;
	private static int currentCode;
	private static int currentBand;
	private static boolean keyHit;
	private static int partTimer;
	private static int indexX;
	private static int indexY;
	private static int indexZ;
	private static int indexW;
	private static int[] palettes;
	private static byte[] partBytesE;
	private static short[] partShortsE;
	private static short[] partShortsF;
	public static Animation[] animations;
	private static short[] partShortsG;
	private static int[] cachedSprites;
	private static int[][] cellMapA;
	private static int[][] cellMapB;
	/**
	 * A blank static final. Java requires it to be assigned exactly once during class
	 * initialization. After that the reference cannot change, though its elements can.
	 */
	private static final short[] fixedFrameIds;
	private static short[] frameIds;
	private static Animation[] layerAnimations;
	private static byte[] layerKinds;
	private static short[] layerXs;
	private static short[] layerYs;
	private static TextLabel[] layerLabels;
	private static short[][][] frameParts;
	private static short[] frameWidths;
	private static short[][][] frameRects;
	private static int[][][] frameColors;
	private static short[][] frameOffsets;
	/**
	 * These sprite arrays are public, so other classes index them directly. Any index used must
	 * stay below the length each array is given when allocated.
	 */
	public static short[] spriteXs;
	public static short[] spriteYs;
	public static int spriteTotal;
	public static int spriteCapacity;
	private static short[] spriteWidths;
	private static short[] spriteHeights;
	public static int[] spriteColors;
	public static int[] spriteFlags;
	private static boolean[] spriteVisible;
	public static short[] spriteFrames;
	public static short[] spriteDepths;
	private static short[] spriteOrder;
	private static byte[] spriteLayers;
	private static short[] spriteAnimIds;
	private static short[] spriteAnimTimes;
	private static short[] spriteAnimFrames;
	private static Animation[] spriteAnimations;
	private static short[] spriteTargets;
	public static int objectCount;
	private static short objectCursor;
	private static short objectLimit;
	private static short[] objectXs;
	private static short[] objectYs;
	public static short[] objectTypes;
	public static short[] objectStates;
	/**
	 * As a public byte, playerCount holds at most 127. Incrementing past that wraps to -128 once
	 * the result is cast back to byte.
	 */
	public static byte playerCount;
	private static byte playerIndex;
	private static int[] playerScores;
	private static Animation[] playerAnimations;
	private static short playerFrame;
	public static Effect[] effects;
	private static byte effectKind;
	public static byte[] effectLevels;
	private static int[] effectTimers;
	private static byte effectPhase;
	private static int effectTotal;
	private static short[] effectFrames;
	/**
	 * These level counters are public bytes. An expression such as stageIndex + 1 produces an int
	 * and needs a cast before it can be stored back.
	 */
	public static byte stageIndex;
	public static byte roundIndex;
	public static byte waveIndex;
	public static byte partIndex;
	private static int stageTimer;
	private static int stageScore;
	public static byte difficulty;
	public static byte speedLevel;
	public static byte lives;
	public static byte continues;
	private static short[] unitIds;
	private static Actor currentActor;
	public static Actor[] actors;
	private static short[] actorFrames;
	public static short[] actorIds;
	private static byte[] actorKinds;
	private static byte[] actorTeams;
	private static byte[] actorStates;
	private static byte actorIndex;
	private static boolean actorMoving;
	private static boolean actorAttacking;
	private static short[] actorXs;
	private static short[] actorYs;
	private static byte pathLength;
	private static short[][] pathXs;
	private static short[][] pathYs;
	private static byte[][] pathDirs;
	private static boolean pathReady;
	private static short[] routeXs;
	private static short[] routeYs;
	private static short[] routeCosts;
	private static byte routeIndex;
	private static short routeTarget;
	private static byte routeStep;
	/**
	 * A two-level array, so each row is a separate object that may be null or have its own length.
	 */
	public static short[][] mapTiles;
	private static short[] mapRow;
	private static int mapWidth;
	private static int mapHeight;
	private static int mapX;
	private static int mapY;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static int tileSize;
	private static int tileCount;
	private static Tween fadeTween;
	private static Tween slideTween;
	private static Tween zoomTween;
	private static Tween moveTween;
	private static Tween alphaTween;
	private static int[] tweenStarts;
	private static int[] tweenEnds;
	private static boolean tweening;
	/**
	 * Like fixedFrameIds, a blank static final assigned exactly once at class initialization.
	 * fadeLevels and popupIds below follow the same rule.
	 */
	private static final int[] tweenSteps;
	private static int[] tweenValues;
	private static int tweenCount;
	private static boolean[] tweenDone;
	private static int[] tweenDelays;
	private static int tweenIndex;
	private static final int[] fadeLevels;
	private static int fadeLevel;
	private static int fadeTarget;
	private static int[] fadeColors;
	/**
	 * shakeX, shakeY and shakeTime start at 0 and shaking starts false, so all of them read as
	 * zero or false until something changes them.
	 */
	private static int shakeX;
	private static int shakeY;
	private static int shakeTime;
	private static boolean shaking;
	private static Tween popupTween;
	private static Tween hideTween;
	private static int popupTimer;
	private static boolean popupShown;
	private static Animation[] popupAnimations;
	private static final short[] popupIds;
	private static int popupX;
	private static int popupY;
	private static int popupWidth;
	private static int popupHeight;
	private static int popupState;
	private static boolean popupModal;
	/**
	 * The touch and swipe coordinates all start at 0, so a difference such as touchX - touchStartX
	 * is 0 before any assignment.
	 */
	private static int touchX;
	private static int touchY;
	private static int touchStartX;
	private static int touchStartY;
	private static int touchEndX;
	private static int touchEndY;
	private static int touchTime;
	private static int swipeDx;
	private static int swipeDy;
	private static int swipeSpeed;
	private static int swipeDir;
	private static int listTop;
	private static int listBottom;
	private static int listLeft;
	private static int listRight;
	private static int listScroll;
	private static int listOffset;
	private static int listItemHeight;
	private static int listCount;
	private static int listSelected;
	private static int listFirst;
	private static int listLast;
	private static int listVelocity;
	private static int listTarget;
	private static int listHeight;
	private static int barX;
	private static int barY;
	private static int barWidth;
	private static int barHeight;
	/**
	 * barValue and barMax both start at 0. Any division by barMax made before it is set throws
	 * ArithmeticException.
	 */
	private static int barValue;
	private static int barMax;
	private static int labelX;
	private static int labelY;
	private static int labelWidth;
	private static boolean listDragging;
	private static int dragOriginX;
	private static int dragOriginY;
	private static Tween scrollTween;
	private static Tween bounceTween;
	private static int hudLeft;
	private static int hudTop;
	private static int hudWidth;
	private static int hudHeight;
	private static int hudScore;
	private static int hudLives;
	private static int hudTime;
	private static int hudLevel;
	private static int hudBonus;
	private static int hudCombo;
	private static int hudFlash;
	/**
	 * Both hudVisible and hudDirty start false, the default for boolean static fields.
	 */
	private static boolean hudVisible;
	private static boolean hudDirty;
	private static TextLabel hudLabel;
	private static int bossX;
	private static int bossY;
	/**
	 * bossHp and bossMaxHp also start at 0, so a ratio of the two has the same divide-by-zero risk
	 * as the bar fields.
	 */
	private static int bossHp;
	private static int bossMaxHp;
	private static int bossState;
	private static int bossTimer;
	private static int bossPhase;
	private static int bossFrame;
	private static int bossTargetX;
	private static int bossTargetY;
	private static int bossSpeed;
	private static int bossAttack;
	private static int bossCooldown;
	private static int bossPattern;
	private static int bossStep;
	private static int bossDelay;
	private static int[] bossHits;
	private static boolean[] bossParts;
	private static int shotX;
	private static int shotY;
	private static int shotSpeed;
	private static boolean shotActive;
	private static int shotCount;
	/**
	 * shotTimes, shotFrames and the shot coordinate arrays stay null until allocated, unlike the
	 * scalar shot fields, which simply start at 0.
	 */
	private static int[] shotTimes;
	private static short[] shotFrames;
	private static int shotIndex;
	private static int[] shotXs;
	private static int[] shotYs;
	private static int[] shotDirs;
	private static int resultScore;
	private static int resultBonus;
	private static int resultTime;
	private static int resultRank;
	private static int resultStars;
	private static int resultTotal;
	private static int resultStep;
	/**
	 * The three result flags start false.
	 */
	private static boolean resultShown;
	private static boolean resultSaved;
	private static boolean resultNewBest;
	private static int tutorialStep;
	private static int tutorialTimer;
	private static int tutorialX;
	private static int tutorialY;
	private static boolean tutorialActive;
	private static int loadStep;
	private static int loadTotal;
	private static int loadProgress;
	private static int loadTimer;
	private static int loadResource;
	/**
	 * loadOrder, loadSizes and loadKinds are blank static finals. Each is assigned once during
	 * class initialization and can never be replaced afterwards.
	 */
	private static final int[] loadOrder;
	private static final int[] loadSizes;
	private static final int[] loadKinds;
	private static int soundId;
	private static int soundPriority;
	private static int soundTimer;
	private static int soundVolume;
	private static int musicId;
	private static int musicTimer;
	private static int musicLoop;
	private static int musicPosition;
	private static int[] soundQueue;
	/**
	 * soundLengths, musicIds and musicLengths are further blank static finals with the same
	 * single-assignment rule.
	 */
	private static final int[] soundLengths;
	private static Tween[] soundTweens;
	private static boolean soundPlaying;
	private static final int[] musicIds;
	private static final int[] musicLengths;
	private static int musicIndex;
	private static Tween musicFade;
	private static int menuFrame;
	private static int menuScroll;
	private static int menuItemCount;
	private static int menuTop;
	private static Animation menuBackground;
	private static Animation menuForeground;
	private static int menuState;
	/**
	 * menuOpening and menuClosing both start false.
	 */
	private static boolean menuOpening;
	private static boolean menuClosing;
	private static int introStep;
	private static int introTimer;
	private static int introFrame;
	private static int introX;
	private static int introY;
	private static int introSpeed;
	private static int introAlpha;
	private static int introDelay;
	private static int introLength;
	private static int introPage;
	private static int introLine;
	/**
	 * introSkipped starts false.
	 */
	private static boolean introSkipped;
	/**
	 * creditXs, creditYs and creditIds are null until assigned, while creditCount starts at 0.
	 */
	private static int[] creditXs;
	private static int[] creditYs;
	private static int[] creditIds;
	private static int creditIndex;
	private static int creditTimer;
	private static int creditScroll;
	private static int creditCount;
	private static int creditSpeed;
	/**
	 * pauseOptions is null until assigned, and pauseIndex starts at 0.
	 */
	private static int[] pauseOptions;
	private static int pauseIndex;
	private static boolean pauseShown;
	private static boolean pauseConfirm;
	private static int exitTimer;
	private static int exitStep;
	/**
	 * As a byte, exitChoice holds -128 to 127, and it starts at 0 like the other exit fields.
	 */
	private static byte exitChoice;
	private static int exitDelay;
}

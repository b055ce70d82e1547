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
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import java.io.InputStream;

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
	public static PMMIDlet m_Main = null;
	/**
	 * Numeric static fields start at 0 whether or not the zero is written out, so the explicit
	 * zeros here behave exactly like the implicit ones further down.
	 */
	private static int m_keyCurFrame = 0;
	private static int activeCount = 0;
	public static int m_iCounter = 0;
	private static int m_lastKeyMask = 0;
	private static int m_specialCurFrame = 0;
	private static int m_specialPrevFrame = 0;
	private static int m_specialPending = 0;
	private static int dragFrames = 0;
	/**
	 * There are eleven rows of different lengths, from one entry (the row holding only -7) to five
	 * entries. Code that walks a row must use that row's own length, not a fixed width.
	 */
	private static short[][] g_amTab = new short[][]{new short[]{53, 103, -6, -5, 71}, new short[]{48, 109, 77}, new short[]{-7}, new short[]{52, 102, -3, 70}, new short[]{54, 104, -4, 72}, new short[]{50, 116, -1, 84}, new short[]{56, 98, -2, 66, 78}, new short[]{49, 114, 82}, new short[]{51, 121, 89}, new short[]{55, 118, 86}, new short[]{57, 110, 78}};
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
	private static int surfaceWidth;
	private static int surfaceHeight;
	private static boolean soundsRegistered = false;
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
	private static short state;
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
	private static short[] partyMembers = new short[2];
	private static boolean paused;
	private static boolean partyInitialized = false;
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
	private static int labelPoolIndex;
	private static long frameStartTime;
	private static long nextNoteStep;
	/**
	 * Holds the seven values 127 to 133, but 130 comes second, so picking by index gives this
	 * order, not ascending order.
	 */
	private static short[] randomIds = new short[]{127, 130, 128, 129, 131, 132, 133};
	private static short hintIcon;
	private static short lastRandomId;
	private static long randomSeed;
	private static boolean loading;
	private static TextLabel[] buttons;
	private static int effectCount;
	private static byte animFrame3;
	/**
	 * The only state field here that starts at a non-zero value, 2, rather than the default 0.
	 */
	private static int menuSpeed = 2;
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
	private static int openCount;
	private static short[] openNodes;
	private static short[] fScores;
	private static short[] gScores;
	private static short[] parents;
	private static short[] nodeSlots;
	private static short nodeCount;
	private static int goalX;
	private static int goalY;
	private static short goalNode;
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
	private static byte boardHeight;
	public static byte boardOriginX;
	public static byte boardOriginY;
	/**
	 * Has 26 entries, like tileIds below, and both arrays hold -1 at indexes 5 to 14, so they line
	 * up as parallel rows over one index. At indexes 15 to 17 and 23 to 25 this array holds 0,
	 * while tileIds holds 203 to 205 and -1.
	 */
	private static short[] CUSTOM_CMD_CODES = new short[]{135, 136, 137, 138, 139, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 149, 150, 151, 152, 153, 0, 0, 0};
	private static short[] CUSTOM_TILE_IDS = new short[]{154, 155, 156, 157, 158, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 203, 204, 205, 168, 169, 170, 171, 172, -1, -1, -1};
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
	private static int[] bonusModes = new int[]{-1, 6, -1, -1};
	private static int[] bonusActionArgs = new int[]{9, 0, 0, 0};
	private static int[] bonusActionValues = new int[]{-1000, -1, 0, 0};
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
	private static int[] conditionMasks;
	private static short[][][] stageLayouts;
	private static byte[][] stageCounts;
	private static boolean[][][] cellFlagGrid;
	private static byte[][][] spawnTable;
	private static short[][][][] pathTable;
	private static short[][][] cellValues;
	private static byte[][] stageLengths;
	private static short[][][][] stageData;
	private static short[][][] stageRows;
	private static boolean[][][] stageRowFlags;
	private static byte[][][] cellTileGrid;
	private static int doneMask;
	private static byte[][] choiceState;
	private static byte[] availableIds;
	private static int[] actionCodes;
	/**
	 * Both fields start at -1, outside every index, so they differ from a real region or level 0
	 * until set.
	 */
	public static int currentQuest = -1;
	private static int activeLevel = -1;
	private static int currentStep;
	private static boolean showCompleted;
	private static boolean autoFire;
	private static Animation activeScreen;
	private static Animation nextScreen;
	/**
	 * This array and cueBits, cueOrder are all four long and read by the same index.
	 */
	private static int[] variantValues = new int[]{0, 1, 2, 3};
	/**
	 * Four distinct single bits, 1 << 27 through 1 << 30. Any combination ORed into one int can
	 * still be split apart, and none of them touches the sign bit 1 << 31.
	 */
	private static int[] variantMasks = new int[]{(1 << 30), (1 << 28), (1 << 29), (1 << 27)};
	/**
	 * Lists the indexes 0 to 3 once each. Reading cueBits through it gives 1 << 30, 1 << 27, 1 <<
	 * 28 and then 1 << 29.
	 */
	private static int[] variantQuests = new int[]{0, 3, 1, 2};
	private static byte mapColumns = 0;
	private static byte mapRows = 0;
	private static int backgroundColor;
	private static int mapHeightFixed;
	private static int mapTint;
	private static int[] cellMasks;
	/**
	 * optionIds, optionKinds and optionValues each hold three shorts, so one index addresses a
	 * matching triple.
	 */
	private static short[] mapExtras = new short[3];
	private static short[] memberIds = new short[3];
	private static short[] memberSlots = new short[3];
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
	private static int frameTime = 1000 / 25;
	public static int frameDelay2;
	private static long lastFrameTime;
	private static int[] chunkX;
	private static int[] chunkY;
	private static int[] chunkLastUse;
	private static int chunkFrame;
	private static int cameraTargetX;
	private static int cameraTargetY2;
	public static short cursorX3;
	public static short cursorY2;

	/**
	 * 8 * 1 + 4 is 12 and 8 * 2 + 2 is 18. The final modifier covers both barOffsets and barColors
	 * because they share this declaration, yet the elements of both arrays stay writable.
	 */
	private static final int[] barHeights = new int[]{8 * 1 + 4, 8 * 2 + 2}, barColors = new int[]{16386839, 127128, 54015, 10121262};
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
	private static int menuCount;
	private  static int keyReleased;
	/**
	 * This queue and hudStrings both have 32 slots and start zero-filled.
	 */
	private static int[] menuIcons = new int[32];
	private static int[] menuIconIds = new int[]{3348, 3362, 3360};
	private static boolean menuEnabled = true;
	private static short[] hudStrings = new short[32];
	/**
	 * The literal 0xfffffffe does not fit a positive int, so it is stored in two's complement as
	 * -2. It therefore compares equal to -2 and differs from -1.
	 */
	private static int menuCancelValue = 0xfffffffe;
	/**
	 * Copies TextFactory.wrappedLines once, while Device is being initialized, and that read first
	 * initializes TextFactory if needed. Because the value is a primitive copy, later changes to
	 * TextFactory.wrappedLines do not reach this field.
	 */
	private static int listCursor = TextFactory.wrappedLines;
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
	private static short[] menuTexts = new short[]{2969, 2970, 2971};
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
	private static short[] hudIcons = new short[]{2972, 2973, 2974, 2975, 2976, 2977, 2978, 2979, 2980, 2981};
	private static int buttonBaseY;
	private static int buttonEndY;
	private static int hudOffsetB;
	private static int statIndex;
	private static int currentItem;
	private static int currentItemFrame;
	private static int currentItemAlt;
	private static int dragStartY;
	private static int dragDeltaX;

	private static int dragDeltaY;
	private static int itemWidthB;
	private static int statBarWidth;
	private static int statBarX;
	private static int statPanelWidth;


	private static int statPanelHeight;
	private static int panelEdgeWidth;
	private static int panelYA;
	private static int panelHeight;
	private static int buttonX;

	private static int buttonY;
	private static int menuIndex;
	private static int zoomTarget;
	private static int panTargetA;
	private static int panTargetB;
	private static short statLabel;
	private static short statBarValue;
	private static short statBarBonusValue;
	private static int statBarScale;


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
	private static int[] messageNextState = new int[]{0, 9, 13};
	private static int[] messageNextParam = new int[]{6, 0, 1};
	/**
	 * charSlots, charXs, charYs and charFrames each hold four entries, one per index 0 to 3.
	 */
	private static byte[] messageTypes = new byte[4];
	private static short[] charXs = new short[4];
	private static short[] messageParams = new short[4];
	private static short[] charFrames = new short[4];
	private static int messageHead;
	private static int charIndex;
	private static int charState;
	private static int bonus;
	public static byte gameMode;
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
	private static short[] variantsA = new short[]{56, 57, 58, 59, 60, 61, 62};
	private static short[] variantsB = new short[]{112, 113, 114, 115, 116, 117, 118};
	private static int titleState = -1;
	private static int titlePhase = 0;
	private static int titleTime;
	private static long lastTime;
	private static int trophyCursor = 0;
	private static short[] trophyNames;
	private static short[] trophyDescriptions;
	private static byte[] trophyIcons;
	private static int[] listIcons;
	private static short[] listNames;
	private static short[] listDescriptions;



	private static int detailIndex = 0;
	private static short detailIconA = -1;
	private static short detailIconB = -1;
	private static TextLabel detailTitle = null;
	private static TextLabel detailText = null;
	private static int detailTextId = 337;
	private static int detailLines;

	/**
	 * 1 << 0 is simply 1.
	 */
	private static int detailFont = (1 << 0);
	private static int detailBarA;
	private static int detailBarB;
	private static int detailExtraA;
	private static int detailExtraB;

	private static byte[] extraIds;
	private static short[] extraNames;
	private static TextLabel noExtrasText;
    private static short noExtrasTextId = 375;
	private static byte rowMode = 0;

	private static TextLabel helpTitle;
	private static TextLabel helpPageLabel;
	private static TextLabel helpPageText;
	private static TextLabel helpTitleHeader;
	private static TextLabel helpPageHeader;
	private static short rowValue;
	private static TextLabel[] helpPages;
	private static int helpTextHeight;
	private static int helpVisibleHeight;
	private static int helpPageCount;
	private static int helpPage;
	private static short[] unlockedNames;
	private static byte[] unlockedIds;
	/**
	 * Three values in descending order: 3531, 3530, 3529.
	 */
	private static short[] rankIcons = new short[]{3531, 3530, 3529};
	private static int pickupCount = 4;
	private static boolean fromGame = false;
	private static int resultTimer = 0;
	/**
	 * Seven ids, the same count as categoryOrder, gaugeWidthsA and gaugeWidthsB, so all four
	 * arrays can share an index from 0 to 6.
	 */
	private static short[] characterNameIds = new short[]{347, 348, 349, 351, 353, 352, 350};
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
	private static short[] helpTopics = new short[]{392, 393, 383, 390};
	private static short[] helpTexts = new short[]{392, 393, 384, 391};
	/**
	 * Each difficultyValues entry is one more than the difficultyIds entry at the same index, and
	 * the ids rise in steps of 7 from 394 to 422.
	 */
	private static short[] helpSubTopicsA = new short[]{394, 401, 408, 415, 422};
	private static short[] helpSubTextsA = new short[]{395, 402, 409, 416, 423};
	/**
	 * Each shopCostsB entry is one more than the matching shopCostsA entry, for example 429 and
	 * 430.
	 */
	private static short[] helpSubTopicsB = new short[]{429, 431, 433, 435};
	private static short[] helpSubTextsB = new short[]{430, 432, 434, 436};
	/**
	 * The first five entries hold -2 and only the last holds an ordinary id, 583.
	 */
	private static short[] optionItems = new short[]{-2, -2, -2, -2, -2, 583};
	/**
	 * 0xb2 to 0xb6 are 178 to 182, five consecutive values.
	 */
	private static short[] languageItems = new short[]{0xb2, 0xb3, 0xb4, 0xb5, 0xb6};
	private static short[] saveMenuIds = new short[4];
	private static boolean deleteMode = false;
	private static int pendingSlot;
	private static int helpTopic = -1;
	private static int helpText = -1;
	/**
	 * Holds the same array object as playMenuIds, not a copy, so a write through either name shows
	 * in both; activeValues aliases playMenuValues the same way. This works because static
	 * initializers run in declaration order and both source arrays are declared above.
	 */
	private static short[] currentTopics = helpTopics;
	private static short[] currentTexts = helpTexts;
	private static TextLabel selectedSprite;
	/**
	 * shopItems, the shopTypes arrays, shopSetsA, slotData and shopShortsA all have three entries.
	 * The inner rows of slotData and shopShortsA are null until assigned.
	 */
	private static TextLabel[] shopItems = new TextLabel[3];
	private static byte[] shopTypesA = new byte[3];
	private static byte[] shopTypesB = new byte[3];
	private static byte[] shopTypesC = new byte[3];
	private static Animation[] slotAnimations = new Animation[3];
	private static byte[][] slotData = new byte[3][];
	private static short[][] shopShortsA = new short[3][];
	private static int previewSlot = -1;

	/**
	 * Each cardTextIdsAlt entry is the cardTextIds entry plus 4: 360 becomes 364, 362 becomes 366,
	 * 363 becomes 367 and 361 becomes 365.
	 */
	private static short[] cardTextIds = new short[]{360, 362, 363, 361};
	private static short[] cardTextIdsAlt = new short[]{364, 366, 367, 365};
        // Numbers the entries 0..29 across rows of 12, 12 and 6, so entry [r][c] equals 12 * r +
        // c.

	/**
	 * Array and object fields without an initializer, from here down, are null. Reading an element
	 * or length before assignment throws NullPointerException.
	 */
	private static int[][] unlockGroups = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, {12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23},
                {24, 25, 26, 27, 28, 29}};
	private static short[] menuItems = new short[]{370, 371, 372, 373, 374, 376};
	private static int menuSelection;
	private static boolean saveDirty;
	private static boolean hasBackup;
	private static byte[] backupData;
	private static boolean restoreNeeded;
	private static boolean canGoUp;
	private static boolean canGoDown;
	private static int[] rowTextIds = new int[]{3603, 3609, 3607, 3605, 3611, 3613, 3615, 3617, 3619, 3621, 3623, 3625};
        // Each focus id is its icon id plus one at the same index, e.g. 3603 and 3604, so the two
        // arrays must stay the same length and order.
	private static int[] colTextIds = new int[]{3604, 3610, 3608, 3606, 3612, 3614, 3616, 3618, 3620, 3622, 3624, 3626};
        // Each triple begins 0 and the group's first id from m_lvlImageIds; the third value is -1
        // or one of that group's three ids.
	private static short[][][] levelLayouts = new short[][][]{{{0, 3573, -1}, {0, 3573, 3573}, {0, 3573, 3574}, {0, 3573, 3575}},
                {{0, 3555, -1}, {0, 3555, 3555}, {0, 3555, 3556}, {0, 3555, 3557}}};
	private static short[] saveShortsB = new short[]{3573, 3574, 3575, 3555, 3556, 3557};
	private static int[] cellFlags2 = new int[]{1044735, 389215, 6813311, 520447, 10439156, 9783636, 15158900, 9914868};
	private static int saveIndex;
	private static int[][] fixedSlots = new int[][]{{0, 1}, {0, 1, 2, 3}};
	private static int[][] cellTextA = new int[][]{{3627, 3629}, {3631, 3633, 3635, 3637}, {3641, 3643, 3645, 3647}};
        // Again each focus id is the matching button id plus one, row by row: 3627 and 3628, 3641
        // and 3642.
	private static int[][] cellTextB = new int[][]{{3628, 3630}, {3632, 3634, 3636, 3638}, {3642, 3644, 3646, 3648}};
	private static int boardLeft = -1;
	private static int boardTop = -1;
	private static int boardWidth2;
	private static int gridWidth;
	private static int selectedLevel;
	private static int selectedCol;
	private static int colCount;


	private static short[][] colorTable = new short[][]{{-13501, -25380, -3130, 30614, 169, -9002, -5088, -21665},
                {24575, 17669, -23296, -29974, -6299, -8926, 20268, -11547}};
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
	private static int panelCenterX;
	private static int baseY;
	private static int menuColor;
	private static int optionRowY;
	private static int areaLeft;
	private static int areaRight;
	private static int optionsLeft;
	private static int areaBottom;
	private static int optionSize;
	private static int cellHeight;
	private static int listScrollTarget;
	private static int optionScroll;
	private static int optionScrollTarget;
	private static int scrollOffsetY2;
	private static int[][] levelSlots;
	private static boolean textReady = false;
	private static short currentChar = 0;
	private static int cursorPos = 0;



	private static TextLabel titleText = null;
	private static Animation previewBoard = null;
	private static short[] previewFrames;
	private static boolean returnToSubmenu;
	private static short[] pauseMenuItems = new short[]{194, 195, 354, 355, 196, 197};
	private static short[] optionLabels = new short[]{439, 437, 441, 443};
        // Mode names repeat the four option labels and then add four more; each option's
        // description is its label id plus one, e.g. 439 and 440.
	private static short[] m_dirTextFocusIds = new short[]{439, 437, 441, 443, 344, 343, 346, 345};
	private static short[] optionDescriptions = new short[]{440, 438, 442, 444};
	private static byte[] defaultOutfits = new byte[]{0, 1, 2, 3};
	private static byte[] levelIndices = new byte[]{4, 3, 4, 3, 1, 0, 2, 5};
	private static byte[] colorIndices = new byte[]{0, 1, 2, 3};
	private static int selectedOption;
	private static Widget menuScreen = null;
	private static Object[] menuItemObjects = new Object[5];
	private static boolean moreGamesPending = true;
	private static boolean m_keyDrctnIsFree = false;
	public static boolean interrupted = false;
	/** the quest option of the action row chosen last (scripts' choice, op 83), -1 for none */
	public static int dialogX;
	private static int dialogY2;

	private static int nextState;
	private static int nextStateParam;
	private static int last_prepare_call;
	private static int capture_count;
	private static int next_step_delay;
	private static int dialogChoice;
	private static boolean m_keyIsDetected = true;
	private static int progress_increment;
	private static int delay;
	private static int[] scoreTotals = new int[]{3417, 3415, 3416};
	private static int[] typeIcons = new int[]{3420, 3421, 3418, 3419};
	private static short[] m_confirmTextIds = new short[]{455, 456, 457};
        // Each confirm focus id is its confirm text id plus three: 455 and 458.
	private static short[] m_confirmFocusTextIds = new short[]{458, 459, 460};
        // Each mask starts at the bit given at the same index in m_fieldShifts. For example, 14
        // spans three bits from bit 1, 1792 spans three bits from bit 8, and 14336 spans three
        // bits from bit 11.
	private static short[] extraNameIds = new short[]{1, 14, 48, 192, 1792, 14336};
	private static short[] dialogShortsD = new short[]{0, 1, 4, 6, 8, 11};
	private static int dialogCount;
	private static short[] dialogShortsE;
	private static int count;
	private static short[][] dialogTable;
	public static int langId;
	private static short[] effectShortsA;
	private static short[] effectShortsB;
	private static byte[][] effectBytes;
	private static short[][] cueCounts;
	private static TextLabel textItem;
	private static byte[] dataA = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
	private static byte[] dataB;
	private static int[] bounds;
	private static int[] dataD;
	private static boolean[] boolsA;
	private static int effectCount2;
	public static byte[] g_multipliers = new byte[]{1, 2, 4};
	public static boolean[] boolsB;
	private static short[] partShortsA = new short[]{0, 0, 0, 0, 1, 1, 15, 31, 0, 2, 0, 15, 63, 0, 0, 57, 125, 8, 255, 0, 0};
	private static short[] codes = new short[]{6, 5, 7, 4, 443, 444, 445, 446, 447, 448, 449, 450, 451, 452, 453, 454, 455, 456, 457,
                458, 459};
	private static byte[] partBytes;
	private static short[] keys = new short[]{448, 449, 450, 451};
	private static boolean[] keyFlags = new boolean[]{true, false, true, true, true, true, true, true, true, true, false, false, true,
                true, true, true, true, true, true, false, false, false, true, true, true, true, true, true, false,
                false, false, false, false, true, true, true};
	private static byte[][] partBytesA = new byte[][]{{0, -3, 3, 0}, {-3, 0, 0, 3}, {0, 3, 0, -3}, {3, 0, -3, 0}};
        // The value at [i][j] is 2 minus the absolute difference of i and j, so it is 2 on the
        // diagonal and 0 at opposite corners.
	private static byte[][] partBytesB = new byte[][]{{2, 1, 0}, {1, 2, 1}, {0, 1, 2}};
	private static byte[][][] partBytesC = new byte[][][]{{{1, 0, 0}, {2, 1, 0}, {3, 2, 1}}, {{0, 1, 0}, {1, 2, 1}, {2, 3, 2}},
                {{0, 0, 1}, {0, 1, 2}, {1, 2, 3}}};
	private static byte[][] partBytesD = new byte[][]{{1, 0, -1}, {0, 1, 0}, {-1, 0, 1}};
	private static short[] damageTable = new short[]{445, 446, 447, 448, 449, 450, 451, 452, 453};
	private static int[] levelThresholdsA = new int[]{-100, -50, 0, 50, 120};
	private static int[] levelThresholdsB = new int[]{0, 50, 120};
	private static int[] partIntsC;
	private static int[] partIntsD;
	private static int[][] partTable;
	private static int[] bonusUp = new int[]{4, 5, 6};
	private static int[] bonusDown = new int[]{7, 8, 9};
	private static int currentId;
	private static int currentCode;
	private static int currentBand;
	private static boolean keyHit;
	private static int partTimer;
	private static int indexX;
	private static int indexY;
	private static int indexZ;
	private static int indexW;
        // Consecutive bases differ by 1121 (4774 - 3653). m_worldAniIds and m_worldExtraIds use
        // the same step from one world to the next.
	private static int[] palettes = new int[]{3653, 4774, 5895, 7016, 8137, 9258, 10379};
	private static byte[] partBytesE;
	private static short[] partShortsE;
	private static short[] partShortsF = new short[]{0, 0};
	public static Animation[] frames;
	private static short[] partShortsG = new short[]{634, 637, 636, 635, 638, 639, 641, 642, 644, 645, 646, 647};
	private static int[] cachedSprites;
	private static int[][] m_frameSetMain = new int[][]{{11, 0, 14, 15, 13}, {7, 6, 5, 4}, {16, 17, 18, 19}, {20, 21, 22, 23},
                {24, 25, 26, 27}, {28, 29, 30, 31}, {-1}, {32, 33, 34, 35}, {36, 37, 38, 39}, {-1}};
	private static int[][] m_frameSetAlt = new int[][]{{11, 0, 14, 15, 13}, {-1}, {40, 41, 42, 43}, {44, 45, 46, 47}, {68, 69, 70, 71},
                {48, 49, 50, 51}, {52, 53, 54, 55, 10, 3, 8, 11, 12, 0, 1, 2}, {56, 57, 58, 59}, {60, 61, 62, 63},
                {64, 65, 66, 67, 10, 3, 8, 11, 12, 0, 1, 2}};
	/**
	 * A blank static final. Java requires it to be assigned exactly once during class
	 * initialization. After that the reference cannot change, though its elements can.
	 */
	private static final short[] drawKinds = new short[]{-17016, -8441, 14277, -24285, 23204, 13643, -3269, 29825, -19555, -8281, -31063,
                -20770, 9195, -1343, -15752, 18517, 14221, 13638, -5914, 32354};
	private static short[] objectIds;
	private static Animation[] objectDrawers;
	private static byte[] objectKinds;
	private static short[] objectX;
	private static short[] objectY;
	private static TextLabel[] objectSprites;
        // Each world's block is the previous block plus 1121, e.g. 3653 becomes 4774 and 3895
        // becomes 5016, and each world's first id matches m_worldBaseIds.
	private static short[][][] frameTable = new short[][][]{{{3653, 3774}, {3895, 3945}, {4109, 4128, 4147}, {4166, 4194},
                {4222, 4287, 4352}, {4486, 4558, 4630, 4702}, {4417}, {4418}, {4481}},
                {{4774, 4895}, {5016, 5066}, {5230, 5249, 5268}, {5287, 5315}, {5343, 5408, 5473},
                {5607, 5679, 5751, 5823}, {5538}, {5539}, {5602}},
                {{5895, 6016}, {6137, 6187}, {6351, 6370, 6389}, {6408, 6436}, {6464, 6529, 6594},
                {6728, 6800, 6872, 6944}, {6659}, {6660}, {6723}},
                {{7016, 7137}, {7258, 7308}, {7472, 7491, 7510}, {7529, 7557}, {7585, 7650, 7715},
                {7849, 7921, 7993, 8065}, {7780}, {7781}, {7844}},
                {{8137, 8258}, {8379, 8429}, {8593, 8612, 8631}, {8650, 8678}, {8706, 8771, 8836},
                {8970, 9042, 9114, 9186}, {8901}, {8902}, {8965}},
                {{9258, 9379}, {9500, 9550}, {9714, 9733, 9752}, {9771, 9799}, {9827, 9892, 9957},
                {10091, 10163, 10235, 10307}, {10022}, {10023}, {10086}},
                {{10379, 10500}, {10621, 10671}, {10835, 10854, 10873}, {10892, 10920}, {10948, 11013, 11078},
                {11212, 11284, 11356, 11428}, {11143}, {11144}, {11207}}};
	private static short[] extraFrames = new short[]{3649, 3650, 3651, 3652};
	private static short[][][] animTable2 = new short[][][]{{{3995, 4014, 4033}, {4052, 4071, 4090}},
                {{5116, 5135, 5154}, {5173, 5192, 5211}},
                {{6237, 6256, 6275}, {6294, 6313, 6332}}, {{7358, 7377, 7396}, {7415, 7434, 7453}},
                {{8479, 8498, 8517}, {8536, 8555, 8574}}, {{9600, 9619, 9638}, {9657, 9676, 9695}},
                {{10721, 10740, 10759}, {10778, 10797, 10816}}};
	private static int[][][] layoutTable = new int[][][]{{{-1, 1, -1, 1, 1, 3, -1, -1, -1, -1}, {-1, 1, -1, 0, 0, 1, -1, 0, -1, -1}},
                {{-1, 0, -1, 1, 2, 2, -1, -1, -1, -1}, {-1, 0, -1, 0, 1, 0, -1, -1, -1, -1}},
                {{1, 0, -1, 1, 2, 2, -1, -1, -1, -1}, {0, 0, -1, 0, 0, 0, -1, 0, -1, -1}},
                {{-1, 1, -1, 1, 2, 3, 0, -1, -1, -1}, {-1, 0, -1, 0, 0, 0, -1, -1, -1, -1}},
                {{-1, 1, 2, 1, 1, 3, -1, -1, 0, 3}, {-1, 1, 2, 0, 0, 1, -1, 0, 0, 3}},
                {{-1, 0, 0, 1, 2, 2, -1, -1, 0, 1}, {-1, 0, 0, 0, 1, 0, -1, -1, 0, 1}},
                {{1, 0, 1, 1, 2, 2, -1, -1, 0, 0}, {0, 0, 1, 0, 0, 0, -1, 0, 0, 0}},
                {{-1, 1, 2, 1, 2, 3, 0, -1, 0, 2}, {-1, 0, 2, 0, 0, 0, -1, -1, 0, 2}}};
	private static short[][] frameIndex;
        // Pairs index by index with g_aniLength, and start plus length often lands on the next
        // listed id: 3653 + 121 = 3774 and 3895 + 50 = 3945, as in world 0 of m_worldAniIds.
	/**
	 * These sprite arrays are public, so other classes index them directly. Any index used must
	 * stay below the length each array is given when allocated.
	 */
	public static short[] collectionIds = new short[]{3653, 3895, 4128, 4166, 4222, 4486, 4417, 4418, 4481, 3649, 4052};
	public static short[] imageOffsets = new short[]{121, 50, 19, 28, 65, 72, 1, 63, 5, 1, 19};
	public static int entityCount;
	public static int objectCount;
	private static short[] entityFlags;
	private static short[] actorMode;
	public static int[] posX;
	public static int[] posY;
	private static boolean[] hasAnimation;
	public static short[] spriteX;
	public static short[] spriteY;
	private static short[] entitySize;
	private static byte[] slotBits;
	private static short[] actorRecord;
	private static short[] entityKind;
	private static short[] entityResource;
	private static Animation[] entityAnimators;
	private static short[] drawOrder;
	public static int dirtyFlags;
	private static short objectCursor;
	private static short objectLimit;
	private static short[] recordData;
	private static short[] rowTable;
	public static short[] iconIds;
	public static short[] enemyIds;
	/**
	 * As a public byte, playerCount holds at most 127. Incrementing past that wraps to -128 once
	 * the result is cast back to byte.
	 */
	public static byte defaultDirection = -1;
	private static byte fullSlotMask = 127;
	private static int[] animEntityIds;
	private static Animation[] animations;
	private static short drawOrderStart;
	public static Unit[] units;
	private static byte playerCount;
	public static byte[] bytesE;
	private static int[] spawnPoints;
	public static byte spawnPointCount;
	private static int usedSpawnMask;
	private static short[] entityFrames;
	private static int mapScriptCount;
	/**
	 * These level counters are public bytes. An expression such as stageIndex + 1 produces an int
	 * and needs a cast before it can be stored back.
	 */
	public static byte g_selRow = -1;
	public static byte attackMode = -1;
	public static byte bytesH = -1;
	public static byte battleRound;
	private static int specialTimer;
	private static int rotationTimer;
	public static byte boundsLeft;
	public static byte boundsTop;
	public static byte boundsRight;
	public static byte boundsBottom;
	private static short[] m_codeTable = new short[]{14977, 29548, -9459, 15389, 602, 11027, 29703};
	private static ScriptInterpreter eventSink;
	public static ScriptInterpreter[] items;
	private static short[] queuedActions;
	public static short[] queuedTargets;
	private static byte[] queuedFirstArgs;
	private static byte[] queuedSecondArgs;
	private static byte[] queuedThirdArgs;
	private static byte pathLength;
	private static boolean inputEnabled;
	private static boolean repeatEnabled;
	private static short[] pathEntities;
	private static short[] pathCodes;
	private static byte pathCount;
	private static short[][] groupEntities;
	private static short[][] groupTargets;
	private static byte[][] groupFlags;
	private static boolean groupMode;
	private static short[] savedPathEntities;
	private static short[] savedPathTargets;
	private static short[] savedPathCodes;
	private static byte savedPathCount;
	private static short lastCode;
	private static byte savedStep;
	/**
	 * A two-level array, so each row is a separate object that may be null or have its own length.
	 */
	public static short[][] g_layout = new short[][]{{14, 16, 30, 0}, {2, 50, 0, 76, 11, -4}};
	private static short[] groupDestinations = new short[]{254, 255, 256, 257, 258, 259, 260};
	private static int menuCenterX = 0;
	private static int menuCenterY = 290;
        // The fixed twin holds the same 290 shifted into the upper 16 bits (290 * 65536 =
        // 19005440). The other plain and Fixed pairs below follow the same rule and must be
        // changed together.
	private static int gaugePanelX = 290 << 16;
	private static int gaugePanelY = 160;
	private static int gaugePanelWidth = 0;
	private static int gaugePanelHeight;
	private static int menuRow;
	private static int menuCol;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static int tileSize;
	private static int tileCount;
	private static Tween leftTweenX;
	private static Tween leftTweenY;
	private static Tween rightTweenX;
	private static Tween rightTweenY;
	private static Tween pourTween;
	private static int[] leftMarkerImages = new int[]{3476, 3477, 3478};
	private static int[] rightMarkerImages = new int[]{3476, 3479, 3480};
	private static boolean leftChosen;
        // This and the following per-level tables each hold 13 entries, so they are read with one
        // shared index from 0 to 12.
	/**
	 * Like fixedFrameIds, a blank static final assigned exactly once at class initialization.
	 * fadeLevels and popupIds below follow the same rule.
	 */
	private static final int[] gaugeRowStarts = new int[]{3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 6, 6, 7};
	private static int[] m_speedPerLevel = new int[]{22282, 22282, 22282, 16384, 16384, 16384, 16384, 16384, 13107, 13107, 11141,
                11141, 9830};
	private static int answerBase;
	private static boolean[] rowActive;
	private static int[] m_durationPerLevel = new int[]{5500, 5000, 4500, 5000, 4800, 4600, 4200, 5800, 5600, 5400, 6000, 5400, 6000};
	private static int gaugeMax;
	private static final int[] m_scorePerLevel = new int[]{100, 100, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200};
	private static int shakeStage;
	private static int roundStep;
	private static int[] m_rewardPerLevel = new int[]{1, 1, 1, 2, 2, 2, 2, 5, 5, 5, 10, 10, 20};
	/**
	 * shakeX, shakeY and shakeTime start at 0 and shaking starts false, so all of them read as
	 * zero or false until something changes them.
	 */
	private static int shakeScreen;
	private static int menuTimer;
	private static int shakeTime;
	private static boolean shakeReplay;
	private static Tween levelTween;
	private static Tween labelIndicator;
	private static int balanceAccum;
	private static boolean balanceMoving;
	private static Animation[] shakeAnimations;
	private static final short[] m_checkPair = new short[]{-7199, 9277};
	private static int dialogCenterX = 160;
	private static int jitterX = 0;
	private static int jitterY = 290;
	private static int boxTop = 290 << 16;
	private static int menuX2 = 0;
	private static boolean shakeWon;
	/**
	 * The touch and swipe coordinates all start at 0, so a difference such as touchX - touchStartX
	 * is 0 before any assignment.
	 */
	private static int duelBarY = 0;
	private static int duelPanelX = 72;
	private static int duelPanelY = 72 << 16;
	private static int duelPanelWidth = 0;
	private static int duelPanelHeight = 0;
	private static int duelControlsY = 290;
	private static int duelControlsHeight = 290 << 16;
	private static int hintY = 0;
	private static int hintWidth = 120;
	private static int lineHeight;
	private static int duelResultWidth;
	private static int duelResultHeight;
	private static int duelLeftButtonX;
	private static int duelRightButtonX;
	private static int infoCenterY;
	private static int infoX;
	private static int infoY;
	private static int infoW;
	private static int infoH;
	private static int leftColumnX;
	private static int rightColumnX;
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
	private static boolean duelPending = true;
	private static int firstChoice = 1;
	private static int secondChoice = 613;
	private static Tween balanceTween;
	private static Tween choiceTween;
	private static int duelLeft = 5000;
	private static int duelWidth = 9830;
	private static int duelBarWidth;
	private static int duelTrackLength;
	private static int duelHalfColumns;
	private static int playerAction;
	private static int opponentAction;
	private static int opponentNextMove;
	private static int playerActionTime;
	private static int opponentActionTime;
	private static int duelScreen;
	/**
	 * Both hudVisible and hudDirty start false, the default for boolean static fields.
	 */
	private static boolean opponentWindingUp;
	private static boolean opponentRecovering;
	private static TextLabel infoText;
	private static int idleTime;
	private static int duelTextFont;
	/**
	 * bossHp and bossMaxHp also start at 0, so a ratio of the two has the same divide-by-zero risk
	 * as the bar fields.
	 */
	private static int opponentIndex;
	private static int duelResult;
	private static int duelTime;
	private static int rowPanelX;
	private static int rowPanelY;
	private static int throwBoxWidth;
	private static int throwBoxHeight;
	private static int throwBoxCenterY;
	private static int meterLeft;
	private static int menuBottom;
	private static int hudRowY;
	private static int gapWidth;
	private static int shakeLives;
	private static int idleLimit = 5000;
	private static int[] gapPositions;
	private static boolean[] gapVisible;
	private static int optionCount;
	private static int optionIndex2;
	private static int blinkTime;
	private static boolean altGapSprite;
	private static int missCount;
	/**
	 * shotTimes, shotFrames and the shot coordinate arrays stay null until allocated, unlike the
	 * scalar shot fields, which simply start at 0.
	 */
	private static int[] missMarks;
	private static short[] m_hitImageIds = new short[]{3456, 3457, 3456};
	private static int rowCursorX = 1000;
	private static int[] hitPoints = new int[]{1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5};
	private static int[] stepCounts = new int[]{1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3};
	private static int[] sweepSpeeds = new int[]{19660, 22282, 26214, 30146, 34078, 39321, 45219, 52428, 60293, 68812, 79298, 91095,
                104857};
	private static int sweepFraction = 1;
	private static int bannerAlpha;
	private static int cursorFrame;
	private static int sweepTime;
	private static int sweepDirection;
	private static int savedSweepTime;
	private static int resultStep;
	/**
	 * The three result flags start false.
	 */
	private static boolean shotFired;
	private static boolean allTargetsHit;
	private static boolean throwReplay;
	private static int throwScreen;
	private static int throwRound;
	private static int throwTime;
	private static int drawMode;
	private static boolean throwWon;
	private static int barsBoxX;
	private static int pickPanelX;
	private static int barsBoxWidth;
	private static int barsBoxHeight;
	private static int pickPanelHeight;
	/**
	 * loadOrder, loadSizes and loadKinds are blank static finals. Each is assigned once during
	 * class initialization and can never be replaced afterwards.
	 */
	private static final int[] barLimits = new int[]{3472, 3473, 3474};
	private static final int[] meterColors = new int[]{16711680, 16735779, 65280};
        // The steps are about one third, two thirds and all of 65536 (65536 / 3 is about 21845).
        // They pair index by index with the three gauge colors and image ids.
	private static final int[] m_gaugeThresholds = new int[]{21845, 43690, 65536};
	private static int rankRowH;
	private static int rankGap;
	private static int rankY;
	private static int rankX;
	private static int rankWidth;
	private static int rankHeight;
	private static int rankLeft;
	private static int rankRight;
	private static int[] barPositions;
	/**
	 * soundLengths, musicIds and musicLengths are further blank static finals with the same
	 * single-assignment rule.
	 */
	private static final int[] decayChances = new int[]{8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
	private static Tween[] barTweens;
	private static boolean barsReplay;
	private static final int[] roundPoints = new int[]{1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5};
	private static final int[] m_durationTable = new int[]{6500, 7000, 7500, 8000, 8500, 9000, 9500, 10000, 10500, 11000, 11500, 12000,
                12500};
	private static int pickGameState = 0;
	private static Tween selectorTween;
	private static int selectedBar = 290;
	private static int barsScreen = 290 << 16;
	private static int barsRound = 12;
	private static int m_midX = 160;
	private static Animation shopLabelA;
	private static Animation shopLabelB;
	private static int barsTime;
	/**
	 * menuOpening and menuClosing both start false.
	 */
	private static boolean barsWon;
	private static boolean failShown;
	private static int catchFullWidth;
	private static int catchWidthSpan;
	private static int catchFullHeight;
	private static int catchHeightSpan;
	private static int catchBoxX;
	private static int catchBoxY;
	private static int catchBoxWidth;
	private static int catchBoxHeight;
	private static int catchCenterX;
	private static int catchCenterY;
	private static int swingDuration = 750;
	/**
	 * introSkipped starts false.
	 */
	private static boolean swingBack;
	/**
	 * creditXs, creditYs and creditIds are null until assigned, while creditCount starts at 0.
	 */
	private static int[] catchPoints = new int[]{1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5};
	private static int[] swingSpeeds = new int[]{19660, 20971, 22937, 24903, 26869, 28835, 31457, 33423, 36700, 39321, 42598, 45219,
                49152};
	private static int[] m_decayTable = new int[]{32768, 32768, 32768, 32768, 29491, 29491, 26214, 26214, 22937, 19660, 16384, 13107,
                9830};
	private static int zoneCenter;
	private static int zoneScale;
	private static int swingFraction;
	private static int markerX;
	private static int dialogKind2;
	/**
	 * pauseOptions is null until assigned, and pauseIndex starts at 0.
	 */
	private static int[] m_fxImageIds = new int[]{3468, 3469, 3470};
	private static int swingTime;
	private static boolean catchPressed;
	private static boolean catchReplay;
	private static int catchScreen;
	private static int catchRound;
	/**
	 * As a byte, exitChoice holds -128 to 127, and it starts at 0 like the other exit fields.
	 */
	private static byte catchDirection;
	private static int catchTarget;
    private static int catchTime;
    private static boolean catchWon;
    private static short exitCode;
    public static int g_selection = -1;
    private static int spawnTick;
    private static int bonusLevel;
    private static boolean m_changed;
    private static short[] segmentData;
    private static short[] clipData;
    private static int segmentIndex;
    private static int segmentTicks;
    private static int elapsedTime;
    private static int segmentEnd;
    private static short currentSegmentId = -1;
    private static byte[][] propBytes;
    private static short[] propExtra;
    private static short[] partShape;
    private static short[] partX;
    private static short[] partY;
    private static short[] partAngle;
    private static short[] partScale;
    private static boolean[] partFlip;
    private static boolean[] partVisible;
    private static short[] partOrder;
    private static long seedTime;
    private static int[] sinTable;
    private static int[] cosTable;
    private static boolean m_informSysInfo = true;
    private static int currentState;
    /**
     * The run loop stops when this becomes -1; the static block starts it at -2.
     */
    public static int m_iGameState = -2;
    private static int m_nextGameState;
    private static int stateParam;
    /**
     * Chooses the run loop branch: true means the progress screen and game step, false means state
     * handling.
     */
    public static boolean m_isRunning;
    private static long previousTime;
    private static long currentTime;
    private static boolean musicOn = true;
    private static DataInputStream fileStream = null;
    private static int assetSize;
    private static boolean busy = false;
    private static int fileOffset = -1;
    private static int currentFileId = -1;
    private static int currentEntry = -1;
    private static boolean cachedMode;
    private static byte[][] entryCache;
    private static int cachePos = 0;
    private static short[] fileIds;
    private static byte[] fileCached;
    private static int[] fileOffsets2;
    private static byte[] fileBanks;
    private static int[] fileSizes2;
    private static int fileCount2;
    private static int m_crcPoly = 4129;
        // Sized to 256 entries, one per possible byte value; the shown code allocates it but does
        // not fill it.
    private static int[] crcTable = new int[256];
    private static String saveName = "PMDATA";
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
        // The six slot arrays share length 14 and are indexed in parallel, so one slot number
        // addresses its key, size, data, flags, id and age.
    private static int[] cacheKeys = new int[14];
    private static int[] cacheTags = new int[14];
    private static byte[][] cachePalettes = new byte[14][];
    private static byte[] cacheFlags = new byte[14];
    private static int[] cacheCounts = new int[14];
    private static int[] cacheChecksums = new int[14];
    private static int cacheNext = 10;
    private static int[] crcTable2;
    private static int spriteKinds;
    private static short[] imageCollection;
    private static short[] imageWidths;
    private static short[] imageHeights;
    private static short[] imageFlags;
    private static short[] imageOffsetX;
    private static short[] imageOffsetY;
    private static short[] imageSrcX;
    private static short[] imageSrcY;
    private static int imageCount;
    private static Image[] images;
    private static byte[] imageFlags2;
    private static short[] imageDataA;
    private static short[] imageDataB;

    static {
    }

	// ---------------- members from Device.2.java ----------------
/*
 * Runs a full-screen 320x240 game canvas on its own thread and keeps nearly all game state and
 * lookup tables in static fields, so one shared instance serves every static method. The loop in
 * run takes one of three paths on each pass. While m_isRunning is set, it draws a progress screen,
 * runs one game step, flushes the buffer and advances input. When m_informSysInfo is set, it hands
 * control from the current state to m_nextGameState through runState. Otherwise it steps the
 * current state. keyPressed and keyReleased fold key codes into bit masks, and catchUserInput
 * turns them into the per-frame masks that isKeyDown and isKeyPressed read.
 */
/**
 * The constructor stores the instance in m_midGame, so static code such as run reaches the canvas
 * through the last Device constructed.
 */

    /**
     * super(false) keeps GameCanvas key events enabled, so keyPressed and keyReleased below
     * receive each code.
     */
    public Device() {
        super(false);

        setFullScreenMode(true);

        // Later instances overwrite this static link, and static methods always use the newest
        // one.
        instance = this;
    }

    /**
     * Clearing m_iCounter when the canvas is hidden drops every held bit, so no key is seen as
     * still down when the display comes back.
     */
    public final void hideNotify() {
        m_iCounter = 0;

        // Setting m_isRunning sends the next loop pass into the progress screen branch of run.
        m_isRunning = true;
        MusicPlayer.stop();
        MusicPlayer.setEnabled();
        MusicPlayer.stop();
    }

    public final void showNotify() {
    }

    /**
     * Starts run on a new thread at priority 5 (Thread.NORM_PRIORITY); m_Main must be set first
     * because run calls m_Main.exit when it ends.
     */
    public final void start(PMMIDlet mm) {
        m_Main = mm;

        Thread t = new Thread(this);
        t.setPriority(5);
        t.start();
    }

    public final void run() {
        // The GameCanvas offscreen Graphics is fetched before anything draws; flushGraphics later
        // copies this buffer to the display.
        screenGraphics = getGraphics();

        setRenderTarget(-1);

        setClip(0, 0, 320, 240);

        try {
            queueRequest(8, 0);

            m_isRunning = false;

            // The body runs at least once before m_iGameState is checked, so the first pass
            // happens even if the state is already -1.
            do {
                if (m_isRunning) {
                    // initFileIndex and EffectMng.init must run before EffectMng.drawText below;
                    // the m_isReady guard keeps them from running again.
                    if (!assetsLoaded) {
                        initFileIndex();
                        TextFactory.loadFonts();
                        assetsLoaded = true;
                    }

                    // Black fills the whole 320x240 screen, then a grey band from y 100 to 140 is
                    // drawn behind the text centred at 160,120.
                    graphics.setColor(0);
                    fillRect(0, 0, 320, 240);

                    graphics.setColor(0xcccccc);
                    fillRect(0, 100, 320, 40);

                    int pos;

                    // A negative progress position is clamped to 0 before it picks the text piece,
                    // so the index passed to getTxtPiece is never below zero.
                    if ((pos = Controls.getKeyHintId()) < 0) {
                        pos = 0;
                    }

                    TextFactory.drawText(160, 120, TextFactory.formatInt(pos, 1), 1, 3);

                    // Leaves the running mode when m_isRunning was cleared, or when bit 1 went
                    // down this frame while bit 2048 is not held. Code -6 sets both bits (see
                    // keyPressed), so that code alone does not end it.
                    if (!m_isRunning || isKeyPressed(1) && !isKeyDown(2048)) {
                        m_isRunning = false;

                        // Counters and frame flags are reset before the sound choice, so the next
                        // state starts from a clean input and flag state.
                        resetCounters2();

                        resetFrameTimer();

                        // Only states 1, 7, 9, 10, 11 and 12 can trigger sound 1 here. State 1
                        // needs m_informGetDefyHelp false, and state 7 needs m_nowSelAmmoID_m of
                        // at least 2.
                        if (m_iGameState == 1) {
                            if (!confirmExit) {
                                startSound(1, -1);
                            }
                        } else if (m_iGameState == 7) {
                            if (titleState >= 2) {
                                startSound(1, -1);
                            }
                        } else if (m_iGameState == 11 || m_iGameState == 10 || m_iGameState == 9
                                || m_iGameState == 12) {
                            startSound(1, -1);
                        }
                    }

                    // The order runGame, flushGraphics, catchUserInput means a frame is drawn from
                    // the input seen last frame, and the new input is sampled only after the frame
                    // is shown.
                    onIdle();

                    instance.flushGraphics();

                    catchUserInput();
                } else if (m_informSysInfo) {
                    runState(m_iGameState, 2);

                    currentState = m_iGameState;

                    m_informSysInfo = false;

                    runState(m_iGameState = m_nextGameState, 0);

                    resetCounters2();
                } else {
                    // With no switch pending and m_isRunning clear, the current state is stepped
                    // with phase 1 on each pass.
                    runState(m_iGameState, 1);
                }
            } while (m_iGameState != -1);

            MusicPlayer.stop();

            MusicPlayer.setEnabled();
        } catch (Exception e) {
            System.out.println("it's in run>>>>>>>>>>>>");
        }

        m_Main.exit();
    }

    // Moves the key state on by one frame and drops released keys
    private static void catchUserInput() {
        // The short pause comes before the snapshot, so any key events that arrive during it are
        // included in this frame.
        sleepMs(5L);

        // The previous mask must be saved before m_keyCurFrame is overwritten, or isKeyPressed
        // could no longer tell a new press from a held key.
        activeCount = m_keyCurFrame;

        m_keyCurFrame = m_iCounter;

        // Released bits are removed only after the snapshot. A key pressed and released within one
        // frame is therefore still down for exactly one frame. Example: press sets bit 4, release
        // marks bit 4, this frame reads 4, and the next frame reads 0.
        m_iCounter &= ~m_lastKeyMask;

        m_lastKeyMask = 0;

        m_specialPrevFrame = m_specialCurFrame;

        m_specialCurFrame = m_specialPending;

        m_specialPending = m_specialPending;

        dragFrames = 0;
    }

    // Maps a key code to the bit of its row in the key table
    private static int getKeyMask(int keyCode) {
        for (int row = 0; row < g_amTab.length; row++) {
            for (int col = 0; col < g_amTab[row].length; col++) {
                if (keyCode == g_amTab[row][col]) {
                    return 1 << row;
                }
            }
        }
        // Codes found in no row map to bit 30 (1073741824). The rows only reach bit 10, so an
        // unknown key never aliases a listed one.
        return 1073741824;
    }

    protected final void keyPressed(int keyCode) {
        // Only in state 14, while not running and not changing screen, keys first go to the scroll
        // message box. When processKey returns 1, m_keyDrctnIsFree takes the box's finished flag.
        if (menuScreen != null && m_keyIsDetected && m_iGameState == 14 && !m_isRunning && !interrupted) {
            if (menuScreen.processKey(keyCode) == 1) {
                m_keyDrctnIsFree = menuScreen.isFinished();
            }
        }

        // The row bit is set for every code, including -6 and -7, before the extra bits below are
        // added.
        m_iCounter |= getKeyMask(keyCode);

        super.keyPressed(keyCode);

        // Code -6 also puts 0x800 into both the live mask and the release mask, so 0x800 lasts
        // exactly one frame. Bit 1 from row 0 stays set until the key is released.
        if (keyCode == -6) {
            m_lastKeyMask |= 0x800;
            m_iCounter |= 0x800;
        }

        // Code -7 makes both its row bit 4 and 0x1000 one-frame pulses by marking them released at
        // once. Holding this key does not keep bit 4 set past the next frame.
        if (keyCode == -7) {
            m_lastKeyMask |= 4;
            m_lastKeyMask |= 0x1000;
            m_iCounter |= 0x1000;
        }
    }

    /**
     * Release only marks the row bit in m_lastKeyMask; the live mask keeps it until catchUserInput
     * runs, so the release takes effect at the next frame boundary.
     */
    protected final void keyReleased(int keyCode) {
        m_lastKeyMask |= getKeyMask(keyCode);
        super.keyReleased(keyCode);
    }

    /**
     * Whether the key is held in the current frame; the high bit selects the special key set.
     */
    private static boolean isKeyDown(int key) {
        // With bit 31 set, the low 31 bits are tested against the special set. The result is true
        // if any requested bit is held.
        if ((key & 0x80000000) != 0) {
            if ((m_specialCurFrame & (key & 0x7fffffff)) > 0) {
                return true;
            }
            return false;
        }
        // Several bits can be passed together; true if any one of them is down in this frame's
        // snapshot.
        if ((m_keyCurFrame & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Whether the key went down in the current frame; the high bit selects the special key set.
     */
    private static boolean isKeyPressed(int key) {
        if ((key & 0x80000000) != 0) {
            int mask = key & 0x7fffffff;
            // A press is reported only on the frame the bit first appears. For example, a key held
            // over frames 1, 2 and 3 gives true at frame 1 and false at frames 2 and 3.
            if ((m_specialCurFrame & mask) != 0 && (m_specialPrevFrame & mask) == 0) {
                return true;
            }
            return false;
        }
        // Both masks are frame snapshots, so the answer does not change within a frame even if key
        // events arrive while it runs.
        if ((m_keyCurFrame & key) != 0 && (activeCount & key) == 0) {
            return true;
        }
        return false;
    }

	// ---------------- members from Device.3.java ----------------
/*
 * Device is a canvas class that holds most of the game's shared static state along with helper
 * routines: drawing wrappers, lazy sound registration and playback, a rotating pool of text
 * labels, and an A* pathfinder over a grid of tile types. Every drawing helper works on the static
 * graphics field, so setRenderTarget has to pick the screen or an off-screen image before any
 * drawing call. The pathfinder reads tileFlags. The block methods overwrite entries in tileFlags,
 * and restoreTiles puts the old values back, so any blocks placed before findPath change the route
 * it returns. findPath writes its path into the shared saveData buffer.
 */

private static void resetCounters2() {
	m_keyCurFrame = activeCount = m_iCounter = m_lastKeyMask = m_specialCurFrame = m_specialPrevFrame = m_specialPending = dragFrames = 0;
}

// -1 selects the screen, any other value one of the off-screen images
private static void setRenderTarget(int target) {
	// The screen surface is a fixed 320x240, whatever size the canvas reports.
	if (target == -1) {

		graphics = screenGraphics;
		surfaceWidth = 320;
		surfaceHeight = 240;

	} else {

		// target indexes the size tables directly, but reaches the image array only through
		// imageCollection, so two targets can share one image.
		short imageIndex = imageCollection[target];

		graphics = images[imageIndex].getGraphics();
		surfaceWidth = imageWidths[target];
		surfaceHeight = imageHeights[target];

	}
}

private static void setDrawColor(int color) {
	graphics.setColor(color);
}

private static void setRgbColor(int red, int green, int blue) {
	graphics.setColor(red, green, blue);
}

private static void fillRect(int x, int y, int w, int h) {
	graphics.fillRect(x, y, w, h);
}

private static void drawRectangle(int x, int y, int w, int h) {
	graphics.drawRect(x, y, w, h);
}

private static void drawLine(int x1, int y1, int x2, int y2) {
	graphics.drawLine(x1, y1, x2, y2);
}

private static void fillTriangleClipped(int x1, int y1, int x2, int y2, int x3, int y3) {
	// Skips the call only when all three vertices are past the same edge; a triangle that
	// straddles the surface is still drawn and clipped by Graphics.
	if( ( x1 < 0 && x2 < 0 && x3 < 0 ) || ( y1 < 0 && y2 < 0 && y3 < 0 ) ||
		( x1 > surfaceWidth && x2 > surfaceWidth && x3 > surfaceWidth ) ||
		( y1 > surfaceHeight && y2 > surfaceHeight && y3 > surfaceHeight ) )
	{
		return;
	}
	graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
}

private static void setClip(int x, int y, int w, int h) {
	graphics.setClip(x, y, w, h);
}

private static void resetClip() {
	graphics.setClip(0, 0, 320, 240);
}

private static boolean playSound(int id) {
	return startSound(id, 1);
}

// registers all sounds on first use
private static boolean startSound(int id, int loops) {
	// Registration happens once, on the first sound request, so the first call pays the cost of
	// setting every sound up.
	if (!soundsRegistered) {
		MusicPlayer.load(1, "main_menu_music", 1);
		MusicPlayer.load(0, "ui_toggle", 1);
		MusicPlayer.load(6, "sfx_bad_stuff", 1);
		MusicPlayer.load(12, "sfx_bell", 1);
		MusicPlayer.load(14, "sfx_complete_chapter", 1);
		MusicPlayer.load(8, "sfx_crafting", 1);
		MusicPlayer.load(10, "sfx_drama", 1);
		MusicPlayer.load(7, "sfx_fighting_cheer", 1);
		MusicPlayer.load(3, "sfx_lose_minigame", 1);
		MusicPlayer.load(5, "sfx_quest_complete", 1);
		MusicPlayer.load(13, "sfx_romantic", 1);
		MusicPlayer.load(11, "sfx_seething", 1);
		MusicPlayer.load(9, "sfx_violin", 1);
		MusicPlayer.load(2, "sfx_win_minigame", 1);
		soundsRegistered = true;
	}
	return MusicPlayer.play(id, loops);
}

private static void stopMusic(int id) {
	// Stops sound 1, the menu music, whatever id is passed in.
	MusicPlayer.stop(1);
}

public static void playEventSound(int type, int list) {
	int soundId = -1;
	switch (type) {
		case 0:
			soundId = 6;
			break;
		case 1:
			soundId = 13;
			break;
		case 2:
			soundId = 5;
			break;
		case 3:
			soundId = 4;
			break;
		case 4:
			{
				int length;
				// The length check stops an empty list from reaching a modulo by zero.
				if ((length = emptyIndexLists[list].length) > 0) {
					soundId = emptyIndexLists[list][nextRandom() % length];
				}
				break;
			}
		default:
			break;
	}
	if (soundId != -1) {
		startSound(soundId, 1);
	}
}

	private static void resetFlags() {
		hintCount = blinkTicks = cameraTargetY = animFrame2 = cameraY3 = frameTick = 0;
		flashOn = dirty = false;
	}

private static void suspendState(boolean flag) {
	// If the state is already -8, it is not copied again, so savedState keeps the state that was
	// active before the suspension.
	if (!flashOn && state != -8) {
		currentMenu = state;
		state = -8;
	}
}

public static void setSavedState(int value) {
	currentMenu = (short) value;
}

// (160, 120) in 16.16 fixed point is the centre of the screen
public static void centerOn(int x, int y) {
	setPosition(x, y);
	// For example, cursorX3 = 200 gives cameraX2 = (200 - 160) << 16, so the camera's left edge
	// sits at x 40. The values used are cursorX3 and cursorY2 as they stand after setPosition.
	cameraX2 = (cursorX3 << 16) - 10485760;
	cameraY3 = (cursorY2 << 16) - 7864320;
}

	public static final boolean isFinished() {
		return dirty;
	}

	private static void resetState2() {
		accelY = 0;
		accelX = 0;
		focusIcon = -1;
		paused = false;
		soundOn = false;
		actionCooldown = 0;
		cursorX2 = -1;
		autoPlay = false;
		holdTimer = 0;
		cursorY = 0;
		setAnimFrame(0);
	}

	private static final void setAnimFrame(int frame) {
		animFrame = (short) frame;
	}

	public static final short getSelectedSlot() { return focusIcon; }

	public static void setPaused(boolean value) {
		paused = value;
		// Unpausing clears cursor, cooldown, acceleration and animation state through resetState2,
		// so input held during the pause does not carry over.
		if (!value) {
			resetState2();
		}
	}

	public static final boolean isPaused() {
		return paused;
	}

// negative ids select a reserved label, others reuse the next label of the pool
private static TextLabel getLabel(int id) {
	if (id < 0) {
		// reservedLabels has 30 entries, so only ids -50 to -21 are valid; -50 maps to slot 0.
		return sprites2[id + 50];
	}
	// The index is incremented before it is used, so with 25 pool slots the 26th call reuses the
	// label from the 1st. Callers must not keep a pooled label across that many calls.
	if (++labelPoolIndex >= 25) {
		labelPoolIndex = 0;
	}
	return TextFactory.reuseText(id, sprites[labelPoolIndex]);
}

private static void loadLabels() {
	TextLabel button = TextFactory.newText(174);
	buttons[0] = button;

	// The three dotted variants are built from the same base text, which gives four frames of an
	// ellipsis animation.
	buttons[1] = TextFactory.appendString(button, ".");
	buttons[2] = TextFactory.appendString(button, "..");
	buttons[3] = TextFactory.appendString(button, "...");
}

// picks an id that differs from the previous one, giving up after a few tries
private static void pickRandomId() {
	int length = randomIds.length;
	int tries = 8;
	int index;
	do {
		index = nextRandom() % length;
	} while ((hintIcon = randomIds[index]) == lastRandomId && tries-- > 0);
	lastRandomId = hintIcon;
}

public static void stopAllSounds() {
	MusicPlayer.stop();
}

private static void initLabels() {
	loadLabels();
}

// board-relative x in the high byte, y in the low byte
private static short packNode(int x, int y) {
	// Board-relative coordinates must lie between 0 and 255. For example, (5, 3) with origin (2,
	// 1) packs to (3 << 8) | 2 = 770.
	return (short) ((x - boardOriginX) << 8 | (y - boardOriginY));
}

// A* search; writes the path as x/y byte pairs into saveData and returns its length in bytes, or -1
public static int findPath(int fromX, int fromY, int toX, int toY, byte lastDir, boolean calcDir)
{
	// A blocked target fails at once, without any search.
	if ( getTile( toX, toY ) == 3 )
		return -1;

	openCount = 0;
	nodeCount = 0;

	// Every slot is cleared, so scores from the previous search are discarded; node slots are then
	// handed out again from 0.
	for ( int i=nodeSlots.length; --i>=0; )
		nodeSlots[i] = -1;

	startNode = packNode( fromX, fromY );
	goalNode = packNode( toX, toY );
	goalX = toX - boardOriginX;
	goalY = toY - boardOriginY;

	pushOpen( startNode );
	setGScore( startNode, (short)0 );
	setFScore( startNode, heuristic( startNode ) );
	// 30920 ends the parent chain
	setParent( startNode, (short)30920 );

	// The neighbour order comes from the start-to-goal direction, and because of the strict
	// comparison below, the first neighbour pushed wins any tie in f score.
	final byte startDir = directionTo( fromX, fromY, toX, toY );

	while ( openCount > 0 )
	{
		short bestScore = 32767;
		int aIndex = -1;

		// This is a linear scan, and the strict < keeps the earliest open node among equal scores.
		for ( int i = 0; i < openCount; ++i )
		{
			short score;
			if ( ( score = fScores[nodeIndex( openNodes[i] )] ) < bestScore )
			{
				bestScore = score;
				aIndex = i;
			}
		}

		final short aNode = openNodes[aIndex];

		if ( aNode == goalNode )
		{
			// Each cell of the path, from the goal back to the start, is stored as two bytes of
			// board-relative x and y. The start's parent sentinel ends the walk, so the start cell
			// is included.
			final byte[] buffer = saveData;

			short bufferO = 0x00;
			short cur = goalNode;

			while ( cur != 30920 )
			{
				buffer[bufferO]   = (byte)( cur >> 0x08 );
				buffer[bufferO+1] = (byte)cur;
				cur = parents[nodeIndex( cur )];
				bufferO += 0x02;
			}

			// reverse the pairs so that the path runs from start to goal
			final int bufferE = bufferO >> 0x01;

			for ( int i = 0x00; i < bufferE; i += 0x02 )
			{
				final byte tX = buffer[i];
				final byte tY = buffer[i + 1];
				buffer[i] = buffer[bufferO - 2 - i];
				buffer[i + 1] = buffer[bufferO - 1 - i];
				buffer[bufferO - 2 - i] = tX;
				buffer[bufferO - 1 - i] = tY;
			}
			// The return value is a byte count, two per cell; a path covering 4 cells returns 8.
			return bufferO;
		}

		// The expanded node is removed by shifting the later entries down, which keeps the
		// insertion order that breaks ties.
		for ( int i = 0; i < openCount; ++i )
			if ( openNodes[i] == aNode )
			{
				for ( int i2 = i; i2 < openCount - 1; ++i2 )
					openNodes[i2] = openNodes[i2 + 1];

				--openCount;
				break;
			}

		final int slotIndex = ( aNode >> 0x08 ) + boardCols * ( aNode & 0xFF );

		// Giving the expanded node a slot marks it as visited for the neighbour check below.
		if ( nodeSlots[slotIndex] == -1 )
			nodeSlots[slotIndex] = nodeCount++;

		final int aNodeX = aNode >> 0x08;
		final int aNodeY = aNode & 0xFF;

		for ( int i = 0x00; i < 0x04; ++i )
		{
			int dir;

			if ( !calcDir )
				dir = startDir + i;
			else
			{
				dir = lastDir + i;

				// the first step only tries the directions one and two turns from lastDir
				if ( i == 0x00 || i == 0x03 )
					continue;
			}

			// dir can reach 6 (3 + 3), so subtracting 4 once wraps it back into 0 to 3.
			if ( dir >= 0x04 )
				dir -= 0x04;

			final int cX = aNodeX + dirDx[dir];
			final int cY = aNodeY + dirDy[dir];
			// Cells off the board count as blocked, so the search never leaves the grid.
			final byte tile = cX >= 0 && cY >= 0 && cX < boardWidth && cY < boardHeight
					? tileFlags[boardWidth * cY + cX] : (byte) 3;

			if ( tile == 3 )
				continue;

			// 600 is the node budget; once that many cells have slots, the search gives up and
			// returns -1.
			if ( nodeCount >= 600 )
				return -1;

			final short cNode = (short) ( ( cX << 0x08 ) | cY );

			boolean inOpen = false;

			for ( int j = 0x00; j < openCount; ++j )
				if ( openNodes[j] == cNode )
				{
					inOpen = true;
					break;
				}

			// A cell that already has a slot and is no longer open has been expanded, and is not
			// added again.
			if ( !inOpen && nodeSlots[( cNode >> 8 ) + boardCols * ( cNode & 0xFF )] != -1 )
				continue;

			if ( !inOpen )
			{
				setParent( cNode, aNode );

				// g grows by the step cost of the neighbour's tile. From g 20 onto a type 1 tile,
				// for example, g becomes 28.
				final short gScore = (short) ( getGScore( aNode ) + moveCost( tile ) );
				final short hScore = heuristic( cNode );

				setGScore( cNode, gScore );
				setFScore( cNode, (short) ( gScore + hScore ) );
				pushOpen( cNode );
			}
			else
			{
				final int gScore = getGScore( aNode ) + moveCost( tile );

				if ( gScore < getGScore( cNode ) )
				{
					setParent( cNode, aNode );
					setGScore( cNode, (short)gScore );
					setFScore( cNode, (short) ( gScore + heuristic( cNode ) ) );
				}
			}
		}

		// After the first expansion, calcDir is cleared, so later nodes use the startDir ordering
		// over all four directions.
		calcDir = false;
	}
	return -1;
}

private static boolean isWalkable(int x, int y) {
	return getTile(x, y) != 3;
}

// slot of a packed node in the score arrays, assigned on first use
private static int nodeIndex(short key) {
	// Slots are handed out in order of first use, so the score arrays only need as many entries as
	// there are cells touched, which the 600-node check bounds.
	final int index = ( key >> 0x08 ) + boardCols * ( key & 0xFF );

	short slot = nodeSlots[index];

	if (slot == -1) {
		nodeSlots[index] = nodeCount;
		slot = nodeCount++;
	}
	return slot;
}

// tile type at a world position; 3 (blocked) outside the board
private static int getTile(int x, int y) {
	// World coordinates are shifted by the board origin before the bounds test.
	int x2 = x - boardOriginX;
	int y2 = y - boardOriginY;
	if (x2 >= 0 && y2 >= 0 && x2 < boardWidth && y2 < boardHeight)
		return tileFlags[boardWidth * y2 + x2];
	return 3;
}

private static void pushOpen(short node) {
	openNodes[openCount] = node;
	openCount++;
}

private static short moveCost(int tile) {
	if (tile == 0)
		return 10;
	if (tile == 1)
		return 8;
	return 12;
}

private static short heuristic(short node) {
	int dx2 = goalX - (node >> 8);
	int dy2 = goalY - (node & 0xFF);
	if (dx2 < 0)
		dx2 = -dx2;
	if (dy2 < 0)
		dy2 = -dy2;
	// This is Manhattan distance times 15. With dx = 3 and dy = -2, it gives 5 * 15 = 75.
	return (short) ((dx2 + dy2) * 15);
}

private static void setParent(short node, short parent) {
	parents[nodeIndex(node)] = parent;
}

private static void setFScore(short node, short value) {
	fScores[nodeIndex(node)] = value;
}

private static void setGScore(short node, short value) {
	gScores[nodeIndex(node)] = value;
}

private static short getGScore(short node) {
	return gScores[nodeIndex(node)];
}

// marks a tile as blocked and remembers its old type for restoreTiles
public static void blockTile(int x, int y) {
	int x2 = x - boardOriginX;
	int y2 = y - boardOriginY;
	// There are no bounds checks, so (x, y) must lie on the board, and flags must have room for
	// another pair.
	int index = flagCount << 1;
	int tileIndex = boardWidth * y2 + x2;
	short oldTile = tileFlags[tileIndex];
	flags[index++] = (short) tileIndex;
	flags[index] = oldTile;
	tileFlags[tileIndex] = 3;
	flagCount++;
}

public static void blockHorizontal(int x1, int x2, int y, int gap1, int gap2) {
	short[] flagsArr = flags;
	byte[] tileArr = tileFlags;
	int minX = x1 - boardOriginX;
	int maxX = x2 - boardOriginX;
	int rowY = y - boardOriginY;
	int g1 = gap1 - boardOriginX;
	int g2 = gap2 - boardOriginX;
	if (minX > maxX) {
		int t = minX;
		minX = maxX;
		maxX = t;
	}
	// Entries are appended after the existing log, so several block calls can be undone together
	// by one restoreTiles.
	int c = flagCount << 1;
	int tileIndex = boardWidth * rowY + minX;
	int loopCount = maxX - minX + 1;
	for (int x = 0; x < loopCount; x++) {
		// Positions are skipped when the board column minX + x equals g1 or g2.
		if (minX + x != g1 && minX + x != g2) {
			int idx = tileIndex + x;
			flagsArr[c++] = (short) idx;
			flagsArr[c++] = tileArr[idx];
			tileArr[idx] = 3;
			flagCount++;
		}
	}
}

public static void blockVertical(int y1, int y2, int x, int gap1, int gap2) {
	short[] flagsArr = flags;
	byte[] tileArr = tileFlags;
	int colX = x - boardOriginX;
	int minY = y1 - boardOriginY;
	int maxY = y2 - boardOriginY;
	int g1 = gap1 - boardOriginY;
	int g2 = gap2 - boardOriginY;
	if (minY > maxY) {
		int t = minY;
		minY = maxY;
		maxY = t;
	}
	int i = flagCount << 1;
	// Each step down one row advances tileIndex by a whole row width, whether or not that cell is
	// skipped.
	int tileIndex = boardWidth * minY + colX;
	int loopCount = maxY - minY + 1;
	for (int y = 0; y < loopCount; y++) {
		if (minY + y != g1 && minY + y != g2) {
			int idx = tileIndex;
			flagsArr[i++] = (short) idx;
			flagsArr[i++] = tileArr[idx];
			tileArr[idx] = 3;
			flagCount++;
			tileIndex += boardWidth;
		} else {
			tileIndex += boardWidth;
		}
	}
}

public static void blockRect(int x1, int y1, int x2, int y2) {
	short[] flagsArr = flags;
	byte[] tileArr = tileFlags;
	int minX = x1 - boardOriginX;
	int maxX = x2 - boardOriginX;
	int minY = y1 - boardOriginY;
	int maxY = y2 - boardOriginY;
	if (minX > maxX) {
		int t = minX;
		minX = maxX;
		maxX = t;
	}
	if (minY > maxY) {
		int t = minY;
		minY = maxY;
		maxY = t;
	}
	int i = flagCount << 1;
	int tileIndex = boardWidth * minY + minX;
	int rows = maxY - minY + 1;
	int cols = maxX - minX + 1;
	// Every cell in the inclusive rectangle is logged and blocked; a 2 by 3 rectangle adds 6
	// pairs.
	for (int y = 0; y < rows; y++) {
		for (int x = 0; x < cols; x++) {
			int idx = tileIndex + x;
			flagsArr[i++] = (short) idx;
			flagsArr[i++] = tileArr[idx];
			tileArr[idx] = 3;
			flagCount++;
		}
		tileIndex += boardWidth;
	}
}

public static void restoreTiles() {
	if (flagCount == 0)
		return;
	short[] flagsArr = flags;
	byte[] tileArr = tileFlags;
	// Restoring newest-first means a tile blocked twice gets its first recorded value, its
	// original type, written last.
	for (int i = flagCount; --i >= 0;) {
		int idx = i << 1;
		tileArr[flagsArr[idx]] = (byte) flagsArr[idx + 1];
	}
	flagCount = 0;
}

	// ---------------- members from Device.4.java ----------------
/*
 * Holds the game's global state in static fields of a GameCanvas that also runs as a Runnable, and
 * saves that state per save slot. loadData resets progress and rebuilds the per-region level
 * tables from a packed big-endian resource. saveData flattens the progress fields into one
 * little-endian record, writes it under a slot-specific name and copies a short summary into
 * per-slot arrays. reset clears every slot by reloading the tables and dropping the used flags.
 * frameLimit serves as an unlock bitmask and fontSize as a stage selector, and the small query
 * methods at the end share both. loadData must run before saveData, because saveData reads
 * choiceState and cellFlagGrid, which loadData allocates.
 */
    
    // Serializes the current game state and stores it in the record of the current slot.
    public static void saveData() {
        int i4;
        // Flattens cueCounts rows 0 and 1, 21 entries each, so cueCounts[1][4] lands at index 25.
        // Each row must hold at least 21 entries.
        for (i4 = 0; i4 < 2; i4++) {
            for (int col = 0; col < 21; col++) {
                frameCoordsB[(i4 * 21) + col] = cueCounts[i4][col];
            }
        }
        for (i4 = 0; i4 < 3; i4++) {
            frameCoordsC[i4] = dialogTable[0][i4];
        }
        
        // Counts the bytes across all 30 choiceState rows. For example, rows of length 3 and 2
        // with the rest empty give 5.
        i4 = 0;
        for (int region = 0; region < 30; region++) {
            int length = choiceState[region].length;
            for (int entry = 0; entry < length; entry++) {
                i4++;
            }
        }
        
        extraData = new byte[i4];
        fillBytes(extraData, -1);
        i4 = 0;
        // Copies the rows back to back with no separators, so row boundaries can be recovered only
        // from the per-region stage counts, not from the record.
        for (int region = 0; region < 30; region++) {
            byte[] regionChoices = choiceState[region];
            for (int entry = 0; entry < choiceState[region].length; entry++) {
                extraData[i4] = regionChoices[entry];
                i4++;
            }
        }
        
        // cellFlagGrid is indexed here by region and then by activeSlot as the stage index.
        if (currentQuest != -1 && currentStep != -1) {
            boolean[] cellFlags = cellFlagGrid[currentQuest][currentStep];
            int cellTotal = cellFlags.length;
            flagsArray = new boolean[cellTotal];
            for (int cell = 0; cell < cellTotal; cell++) {
                flagsArray[cell] = cellFlags[cell];
            }
        }
        
        // 84 bytes of fixed header and length fields, followed by the variable-length arrays
        i4 = 84;
        
        // Each variable part adds its element count times its element size: 1 for bytes and
        // booleans, 2 for shorts, 4 for ints. This total must match the writes below exactly, or
        // the index runs past the end of record.
        if (dataA != null) {
            i4 = 84 + dataA.length;
        }
        if (dataB != null) {
            i4 += dataB.length;
        }
        if (extraData != null) {
            i4 += extraData.length;
        }
        if (boolsA != null) {
            i4 += boolsA.length;
        }
        if (boolsB != null) {
            i4 += boolsB.length;
        }
        if (flagsArray != null) {
            i4 += flagsArray.length;
        }
        if (frameCoordsC != null) {
            i4 += frameCoordsC.length * 2;
        }
        if (frameCoordsB != null) {
            i4 += frameCoordsB.length * 2;
        }
        if (bounds != null) {
            i4 += bounds.length * 4;
        }
        if (dataD != null) {
            i4 += dataD.length * 4;
        }
        if (ScriptInterpreter.counters != null) {
            i4 += ScriptInterpreter.counters.length * 4;
        }
        
        byte[] record = new byte[i4];
        int pos = 0 + 1;
        // Header ints are written little-endian, lowest byte first, so a langId of 258 becomes 2,
        // 1, 0, 0. Using >>> on the top byte gives the same byte as >> once it is cast.
        record[0] = (byte) langId;
        int next = pos + 1;
        record[pos] = (byte) (langId >> 8);
        pos = next + 1;
        record[next] = (byte) (langId >> 16);
        next = pos + 1;
        record[pos] = (byte) (langId >>> 24);
        pos = next + 1;
        record[next] = (byte) effectCount2;
        next = pos + 1;
        record[pos] = (byte) (effectCount2 >> 8);
        pos = next + 1;
        record[next] = (byte) (effectCount2 >> 16);
        next = pos + 1;
        record[pos] = (byte) (effectCount2 >>> 24);
        pos = next + 1;
        record[next] = (byte) count;
        next = pos + 1;
        record[pos] = (byte) (count >> 8);
        pos = next + 1;
        record[next] = (byte) (count >> 16);
        next = pos + 1;
        record[pos] = (byte) (count >>> 24);
        pos = next + 1;
        record[next] = (byte) currentQuest;
        next = pos + 1;
        record[pos] = (byte) (currentQuest >> 8);
        pos = next + 1;
        record[next] = (byte) (currentQuest >> 16);
        next = pos + 1;
        record[pos] = (byte) (currentQuest >>> 24);
        pos = next + 1;
        record[next] = (byte) activeLevel;
        next = pos + 1;
        record[pos] = (byte) (activeLevel >> 8);
        pos = next + 1;
        record[next] = (byte) (activeLevel >> 16);
        next = pos + 1;
        record[pos] = (byte) (activeLevel >>> 24);
        pos = next + 1;
        record[next] = (byte) currentStep;
        next = pos + 1;
        record[pos] = (byte) (currentStep >> 8);
        pos = next + 1;
        record[next] = (byte) (currentStep >> 16);
        next = pos + 1;
        record[pos] = (byte) (currentStep >>> 24);
        pos = next + 1;
        record[next] = (byte) doneMask;
        next = pos + 1;
        record[pos] = (byte) (doneMask >> 8);
        pos = next + 1;
        record[next] = (byte) (doneMask >> 16);
        next = pos + 1;
        record[pos] = (byte) (doneMask >>> 24);
        pos = next + 1;
        record[next] = (byte) frameLimit;
        next = pos + 1;
        record[pos] = (byte) (frameLimit >> 8);
        pos = next + 1;
        record[next] = (byte) (frameLimit >> 16);
        next = pos + 1;
        record[pos] = (byte) (frameLimit >>> 24);
        pos = next + 1;
        // fontSize and animFlags are shorts and take two bytes each. The four byte fields after
        // them take one each, so the header is 40 bytes before the first length field.
        record[next] = (byte) fontSize;
        next = pos + 1;
        record[pos] = (byte) (fontSize >> 8);
        pos = next + 1;
        record[next] = (byte) animFlags;
        next = pos + 1;
        record[pos] = (byte) (animFlags >> 8);
        pos = next + 1;
        record[next] = attackMode;
        next = pos + 1;
        record[pos] = bytesH;
        pos = next + 1;
        record[next] = battleRound;
        next = pos + 1;
        record[pos] = currentLevel;
        // Each array is written as a 4-byte little-endian element count followed by its elements.
        // A null array is written as count 0, exactly like an empty one.
        int pos2 = dataA == null ? 0 : dataA.length;
        pos = next + 1;
        record[next] = (byte) pos2;
        next = pos + 1;
        record[pos] = (byte) (pos2 >> 8);
        pos = next + 1;
        record[next] = (byte) (pos2 >> 16);
        next = pos + 1;
        record[pos] = (byte) (pos2 >>> 24);
        for (i4 = 0; i4 < pos2; i4++) {
            record[next] = dataA[i4];
            next++;
        }
        
        int len;
        if (dataB == null) {
            len = 0;
        } else {
            len = dataB.length;
        }
        pos2 = next + 1;
        record[next] = (byte) len;
        next = pos2 + 1;
        record[pos2] = (byte) (len >> 8);
        pos2 = next + 1;
        record[next] = (byte) (len >> 16);
        next = pos2 + 1;
        record[pos2] = (byte) (len >>> 24);
        for (i4 = 0; i4 < len; i4++) {
            record[next] = dataB[i4];
            next++;
        }
        
        if (extraData == null) {
            len = 0;
        } else {
            len = extraData.length;
        }
        pos2 = next + 1;
        record[next] = (byte) len;
        next = pos2 + 1;
        record[pos2] = (byte) (len >> 8);
        pos2 = next + 1;
        record[next] = (byte) (len >> 16);
        next = pos2 + 1;
        record[pos2] = (byte) (len >>> 24);
        for (i4 = 0; i4 < len; i4++) {
            record[next] = extraData[i4];
            next++;
        }
        
        if (boolsA == null) {
            len = 0;
        } else {
            len = boolsA.length;
        }
        pos2 = next + 1;
        record[next] = (byte) len;
        next = pos2 + 1;
        record[pos2] = (byte) (len >> 8);
        pos2 = next + 1;
        record[next] = (byte) (len >> 16);
        next = pos2 + 1;
        record[pos2] = (byte) (len >>> 24);
        for (i4 = 0; i4 < len; i4++) {
            // Booleans are stored as one byte each, 1 for true and 0 for false.
            record[next] = boolsA[i4] ? (byte) 1 : (byte) 0;
            next++;
        }
        
        if (boolsB == null) {
            len = 0;
        } else {
            len = boolsB.length;
        }
        pos2 = next + 1;
        record[next] = (byte) len;
        next = pos2 + 1;
        record[pos2] = (byte) (len >> 8);
        pos2 = next + 1;
        record[next] = (byte) (len >> 16);
        next = pos2 + 1;
        record[pos2] = (byte) (len >>> 24);
        for (i4 = 0; i4 < len; i4++) {
            record[next] = boolsB[i4] ? (byte) 1 : (byte) 0;
            next++;
        }
        
        if (flagsArray == null) {
            len = 0;
        } else {
            len = flagsArray.length;
        }
        pos2 = next + 1;
        record[next] = (byte) len;
        next = pos2 + 1;
        record[pos2] = (byte) (len >> 8);
        pos2 = next + 1;
        record[next] = (byte) (len >> 16);
        next = pos2 + 1;
        record[pos2] = (byte) (len >>> 24);
        for (i4 = 0; i4 < len; i4++) {
            record[next] = flagsArray[i4] ? (byte) 1 : (byte) 0;
            next++;
        }
        
        if (frameCoordsC == null) {
            len = 0;
        } else {
            len = frameCoordsC.length;
        }
        pos2 = next + 1;
        record[next] = (byte) len;
        next = pos2 + 1;
        record[pos2] = (byte) (len >> 8);
        pos2 = next + 1;
        record[next] = (byte) (len >> 16);
        next = pos2 + 1;
        record[pos2] = (byte) (len >>> 24);
        for (i4 = 0; i4 < len; i4++) {
            // Shorts are written low byte first, so -2 (0xFFFE) gives 0xFE and then 0xFF.
            record[next] = (byte) frameCoordsC[i4];
            next++;
            record[next] = (byte) (frameCoordsC[i4] >> 8);
            next++;
        }
        
        if (frameCoordsB == null) {
            len = 0;
        } else {
            len = frameCoordsB.length;
        }
        pos2 = next + 1;
        record[next] = (byte) len;
        next = pos2 + 1;
        record[pos2] = (byte) (len >> 8);
        pos2 = next + 1;
        record[next] = (byte) (len >> 16);
        next = pos2 + 1;
        record[pos2] = (byte) (len >>> 24);
        for (i4 = 0; i4 < len; i4++) {
            record[next] = (byte) frameCoordsB[i4];
            next++;
            record[next] = (byte) (frameCoordsB[i4] >> 8);
            next++;
        }
        
        if (bounds == null) {
            len = 0;
        } else {
            len = bounds.length;
        }
        pos2 = next + 1;
        record[next] = (byte) len;
        next = pos2 + 1;
        record[pos2] = (byte) (len >> 8);
        pos2 = next + 1;
        record[next] = (byte) (len >> 16);
        next = pos2 + 1;
        record[pos2] = (byte) (len >>> 24);
        for (i4 = 0; i4 < len; i4++) {
            // Ints take four bytes each, low byte first, the same as the header fields.
            record[next] = (byte) bounds[i4];
            next++;
            record[next] = (byte) (bounds[i4] >> 8);
            next++;
            record[next] = (byte) (bounds[i4] >> 16);
            next++;
            record[next] = (byte) (bounds[i4] >>> 24);
            next++;
        }
        
        if (dataD == null) {
            len = 0;
        } else {
            len = dataD.length;
        }
        pos2 = next + 1;
        record[next] = (byte) len;
        next = pos2 + 1;
        record[pos2] = (byte) (len >> 8);
        pos2 = next + 1;
        record[next] = (byte) (len >> 16);
        next = pos2 + 1;
        record[pos2] = (byte) (len >>> 24);
        for (i4 = 0; i4 < len; i4++) {
            record[next] = (byte) dataD[i4];
            next++;
            record[next] = (byte) (dataD[i4] >> 8);
            next++;
            record[next] = (byte) (dataD[i4] >> 16);
            next++;
            record[next] = (byte) (dataD[i4] >>> 24);
            next++;
        }
        
        if (ScriptInterpreter.counters == null) {
            len = 0;
        } else {
            len = ScriptInterpreter.counters.length;
        }
        pos2 = next + 1;
        record[next] = (byte) len;
        next = pos2 + 1;
        record[pos2] = (byte) (len >> 8);
        pos2 = next + 1;
        record[next] = (byte) (len >> 16);
        next = pos2 + 1;
        record[pos2] = (byte) (len >>> 24);
        for (i4 = 0; i4 < len; i4++) {
            // The script interpreter's counters are stored like the other int arrays, so the
            // record also carries script state.
            record[next] = (byte) ScriptInterpreter.counters[i4];
            next++;
            record[next] = (byte) (ScriptInterpreter.counters[i4] >> 8);
            next++;
            record[next] = (byte) (ScriptInterpreter.counters[i4] >> 16);
            next++;
            record[next] = (byte) (ScriptInterpreter.counters[i4] >>> 24);
            next++;
        }
        
        // The record name is "PMDATA" plus the slot number, for example "PMDATA2" for slot 2. The
        // slot is marked used only after saveRecord returns.
        saveRecord(record, "PMDATA" + currentSlot2);
        slotUsed[currentSlot2] = true;
        
        // Copies a summary into the per-slot arrays, for example bytes 10 to 19 of frameFlagsA for
        // slot 1. Unlike the writes above, these copies need dataA to be non-null with at least 10
        // bytes and dataB with at least 6.
        pos = currentSlot2 * 10;
        int dst = pos;
        i4 = 0;
        
        while (dst < (pos + 10)) {
            frameFlagsA[dst] = dataA[i4];
            dst++;
            i4++;
        }
        
        pos = currentSlot2 * 6;
        dst = pos;
        i4 = 0;
        
        while (dst < (pos + 6)) {
            byteBuffer[dst] = dataB[i4];
            dst++;
            i4++;
        }
        
        // Sets the slot's 8 item entries to -1 first, so shorter text leaves -1 in the tail.
        // effectItem must not be longer than 8 characters, or the copy runs into the next slot's
        // block.
        for (dst = (pos = currentSlot2 << 3); dst < (pos + 8); dst++) {
            slotItems[dst] = -1;
        }
        
        dst = pos;
        i4 = 0;
        
        while (dst < (pos + textItem.length())) {
            slotItems[dst] = TextFactory.getChar(textItem, i4);
            dst++;
            i4++;
        }
        
        // saveState runs last, after slotUsed and the per-slot arrays have changed.
        saveState();
    }
    
    // Resets the progress data and parses the level tables from resource 27405 (big-endian 16/32-bit values).
    private static void loadData() {
        // Leaves only bit 22 of the unlock mask set and puts fontSize back to its default of 24.
        frameLimit = 4194304;
        fontSize = (short) 24;
        initPanels();
        resetObjects();
        // Allocates the 30 region entries here. The per-stage arrays are sized later from each
        // region's stage count.
        bgTilesA = new short[30];
        bgTilesB = new short[30];
        bgAttrs = new byte[30];
        fgTilesA = new short[30];
        fgTilesB = new short[30];
        levelRoutes = new short[30][];
        levelSeeds = new int[30];
        conditionMasks = new int[30];
        stageLayouts = new short[30][][];
        stageCounts = new byte[30][];
        stageLengths = new byte[30][];
        cellFlagGrid = new boolean[30][][];
        spawnTable = new byte[30][][];
        pathTable = new short[30][][][];
        cellValues = new short[30][][];
        stageRows = new short[30][][];
        stageRowFlags = new boolean[30][][];
        stageData = new short[30][][][];
        cellTileGrid = new byte[30][][];
        requestGc();
        byte[] levelData = readFileBytes((short) 27405);
        int pos = 0;
        for (int region = 0; region < 30; region++) {
            // Each 16-bit value is big-endian: the high byte is shifted and masked, and the low
            // byte is masked to drop its sign extension. Bytes 0x01, 0x2C give 300, and 0xFF, 0xFE
            // give -2 after the cast to short.
            bgTilesA[region] = (short) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
            pos += 2;
            bgTilesB[region] = (short) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
            pos += 2;
            // The region's stage count is narrowed to a byte, so it must be 0 to 127. It sizes
            // every per-stage table of the region and the region's choiceState row.
            byte stageCount = bgAttrs[region] = (byte) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
            pos += 2;
            fgTilesA[region] = (short) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
            pos += 2;
            // lastRouteIdx is the last index of the route list, not its length, so lastRouteIdx+1 route values follow
            // after fgTilesB.
            short lastRouteIdx = (short) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
            pos += 2;
            fgTilesB[region] = (short) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
            pos += 2;
            levelRoutes[region] = new short[lastRouteIdx + 1];
            for (int route = 0; route < lastRouteIdx + 1; route++) {
                levelRoutes[region][route] = (short) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
                pos += 2;
            }
            // Reads a 32-bit big-endian value, where ~0xffffff keeps only the top byte's bits.
            // Bytes 0, 0, 1, 0 give 256.
            levelSeeds[region] = levelData[pos] << 24 & ~0xffffff | levelData[pos + 1] << 16 & 0xff0000 | levelData[pos + 2] << 8 & 0xff00
                    | levelData[pos + 3] & 0xff;
            pos += 4;
            conditionMasks[region] = levelData[pos] << 24 & ~0xffffff | levelData[pos + 1] << 16 & 0xff0000 | levelData[pos + 2] << 8 & 0xff00
                    | levelData[pos + 3] & 0xff;
            pos += 4;
            stageLayouts[region] = new short[stageCount][];
            stageCounts[region] = new byte[stageCount];
            stageLengths[region] = new byte[stageCount];
            cellFlagGrid[region] = new boolean[stageCount][];
            spawnTable[region] = new byte[stageCount][];
            pathTable[region] = new short[stageCount][][];
            cellValues[region] = new short[stageCount][];
            stageRows[region] = new short[stageCount][];
            stageRowFlags[region] = new boolean[stageCount][];
            stageData[region] = new short[stageCount][][];
            cellTileGrid[region] = new byte[stageCount][];
            for (int stage = 0; stage < stageCount; stage++) {
                // As with the routes, lastLayoutIdx is the last index, so the layout holds lastLayoutIdx+1 values.
                short lastLayoutIdx = (short) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
                pos += 2;
                stageLayouts[region][stage] = new short[lastLayoutIdx + 1];
                for (int entry = 0; entry < lastLayoutIdx + 1; entry++) {
                    stageLayouts[region][stage][entry] = (short) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
                    pos += 2;
                }
                // The cell count read here sizes the four per-cell arrays of this stage.
                byte cellCount = stageCounts[region][stage] = (byte) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
                pos += 2;
                cellFlagGrid[region][stage] = new boolean[cellCount];
                spawnTable[region][stage] = new byte[cellCount];
                pathTable[region][stage] = new short[cellCount][];
                cellValues[region][stage] = new short[cellCount];
                for (int cell = 0; cell < cellCount; cell++) {
                    // The flag is true only when the value, narrowed to a byte, is positive, that
                    // is, a low byte from 1 to 127.
                    cellFlagGrid[region][stage][cell] = (byte) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff) > 0;
                    pos += 2;
                    byte spawnType = spawnTable[region][stage][cell] = (byte) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
                    pos += 2;
                    // The spawn type sets how many path values follow: 4 for type 0, 3 for types 1
                    // and 2, and none otherwise, which leaves that pathTable entry null. The read
                    // position depends on this, so any new type needs its own case to keep later
                    // fields aligned.
                    switch (spawnType) {
                        case 0:
                            pathTable[region][stage][cell] = new short[4];
                            for (int k = 0; k < 4; k++) {
                                pathTable[region][stage][cell][k] = (short) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
                                pos += 2;
                            }
                            break;
                        case 1:
                            pathTable[region][stage][cell] = new short[3];
                            for (int k = 0; k < 3; k++) {
                                pathTable[region][stage][cell][k] = (short) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
                                pos += 2;
                            }
                            break;
                        case 2:
                            pathTable[region][stage][cell] = new short[3];
                            for (int k = 0; k < 3; k++) {
                                pathTable[region][stage][cell][k] = (short) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
                                pos += 2;
                            }
                            break;
                        default:
                            break;
                    }
                    // Every cell ends with one more 16-bit value, whatever its type.
                    cellValues[region][stage][cell] = (short) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
                    pos += 2;
                }
                // Takes the row count from the low byte of the 16-bit field only. The += 2 still
                // steps past both bytes.
                byte rowCount = stageLengths[region][stage] = levelData[pos + 1];
                pos += 2;
                stageRows[region][stage] = new short[rowCount];
                stageRowFlags[region][stage] = new boolean[rowCount];
                stageData[region][stage] = new short[rowCount][];
                for (int row = 0; row < rowCount; row++) {
                    stageRows[region][stage][row] = (short) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
                    pos += 2;
                    short rowFlag = (short) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
                    // The row flag is true only when the value is exactly 1.
                    stageRowFlags[region][stage][row] = rowFlag == 1;
                    pos += 2;
                    short lastDataIdx = (short) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
                    pos += 2;
                    stageData[region][stage][row] = new short[lastDataIdx + 1];
                    for (int entry = 0; entry < lastDataIdx + 1; entry++) {
                        stageData[region][stage][row][entry] = (short) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
                        pos += 2;
                    }
                }
                // A tile count of 0 or less leaves this stage's cellTileGrid entry null, so
                // readers must check for null.
                byte tileCount = (byte) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
                pos += 2;
                if (tileCount > 0) {
                    cellTileGrid[region][stage] = new byte[tileCount];
                    for (int tile = 0; tile < tileCount; tile++) {
                        cellTileGrid[region][stage][tile] = (byte) (levelData[pos] << 8 & 0xff00 | levelData[pos + 1] & 0xff);
                        pos += 2;
                    }
                } else {
                    cellTileGrid[region][stage] = null;
                }
            }
        }
        // Both animations are loaded and then prepared on every call to loadData.
        activeScreen = Animation.load((short) -24285);
        activeScreen.prepare();
        nextScreen = Animation.load((short) 14277);
        nextScreen.prepare();
        currentQuest = -1;
        activeLevel = -1;
        currentStep = -1;
        doneMask = 0;
        // Reuses the 15-byte activeSlots array if one exists, but always refills it with -1.
        if (availableIds == null) {
            availableIds = new byte[15];
        }
        fillBytes(availableIds, -1);
        choiceState = new byte[30][];
        // Gives each region one choice byte per stage, all starting at -1.
        for (int i = 0; i < choiceState.length; i++) {
            choiceState[i] = new byte[bgAttrs[i]];
            for (int stage = 0; stage < choiceState[i].length; stage++) {
                choiceState[i][stage] = (byte) -1;
            }
        }
        resetAnim();
        initState();
    }
    
    /**
     * Restores the first-run and vibration flags and clears currentSlot to -1. It then rebuilds
     * all tables through loadData, marks all three slots free and saves.
     */
    private static void reset() {
        firstRun = true;
        vibrateOn = true;
        currentSlot = (byte) -1;
        loadData();
        for (int i = 0; i < 3; i++) {
            slotUsed[i] = false;
        }
        saveState();
    }
    
    /**
     * The slot is not range-checked, so it must be 0 to 2.
     */
    private static boolean isSlotUsed(int slot) {
        return slotUsed[slot];
    }
    
    /**
     * Returns true only when none of the 3 slots is marked used.
     */
    private static boolean isAllSlotsFree() {
        for (int i = 0; i < 3; i++) {
            if (slotUsed[i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * soundEnabled is cleared only when the mode actually changes, so setting the same mode again
     * keeps it. The mode is stored narrowed to a byte.
     */
    public static void setMode(int mode) {
        if (mode != currentLevel) {
            soundEnabled = false;
        }
        currentLevel = (byte) mode;
    }
    
    /**
     * Tests bit i of fontSize. With the default 24, this is true only for i equal to 3 or 4.
     */
    public static final boolean hasStageFlag(int i) {
        if ((fontSize & (1 << i)) != 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Acts only the first time: while bit id is clear, it enqueues noticeType, the id's command and tile
     * codes and duration, then sets the bit, and later calls do nothing. Ids 0 and 1 set both bits 0 and
     * 1, so unlocking either one stops the other from ever being enqueued. From the starting mask
     * 1 << 22, id 0 gives (1 << 22) | 3.
     */
    public static void unlockAchievement(int id, int noticeType, int duration) {
        if ((frameLimit & (1 << id)) == 0) {
            enqueueNotice(noticeType, CUSTOM_CMD_CODES[id], CUSTOM_TILE_IDS[id], duration);
            frameLimit |= 1 << id;
            if (id == 0 || id == 1) {
                frameLimit |= 1;
                frameLimit |= 2;
            }
        }
    }
    
    public static boolean isUnlocked(int id) {
        if ((frameLimit & (1 << id)) != 0) {
            return true;
        }
        return false;
    }
    
    private static void setUnlocked(int id) {
        frameLimit |= 1 << id;
    }
    
    /**
     * -1 ^ (1 << id) has every bit set except bit id. For id 3, only bit 3 (value 8) is cleared.
     */
    private static void clearUnlocked(int id) {
        frameLimit &= -1 ^ (1 << id);
    }
    
    /**
     * Maps fontSize 24 to 0 and 63 to 1, and any other value to 2.
     */
    private static int getStageType() {
        switch (fontSize) {
            case (short) 24:
                return 0;
            case (short) 63:
                return 1;
            default:
                return 2;
        }
    }

	// ---------------- members from Device.5.java ----------------
/*
 * Runs a game canvas whose quest progress lives in static tables indexed by quest number, step and
 * cell. refreshAvailable lists the unfinished quests whose conditions hold, and tryActivate starts
 * one whose id matches. During a quest, buildActions and fireTriggers test player input against
 * the active cells of the current step, and advanceStep records the chosen option and, on the last
 * step, sets the quest's bit in completedMask for updateBonuses to check. Nearly every quest
 * method reads currentQuest and currentStep, which are -1 while no quest runs. The rest are 16.16
 * fixed-point helpers for frame timing, isometric projection, easing and progress bars, plus
 * direction math and a small menu list.
 */
/**
 * Every field and method shown is static, so all callers share one set of quest, timing and menu
 * state.
 */

    /**
     * Walks the current step's active cells whose kind equals type and jumps eventSink to a cell's
     * stageExtra target on a match. Kind 0 needs arr[1] == target and arr[0] == x; kind 1 compares
     * x and y, and for subtypes 4 and 1 also durability with 0 as a wildcard; kind 2 fires once x
     * reaches arr[2], e.g. arr[2] = 5 fires for x = 7 but not x = 4. Nothing happens when no quest
     * runs or x is 12.
     */
    public static void fireTriggers(int type, int target, int x, int y, int durability) {
        if (currentQuest != -1 && x != 12) {
            int len = cellFlagGrid[currentQuest][currentStep].length;

            for (int i = 0; i < len; ++i) {
                if (cellFlagGrid[currentQuest][currentStep][i] && spawnTable[currentQuest][currentStep][i] == type) {
                    short[] arr = pathTable[currentQuest][currentStep][i];
                    int val = cellValues[currentQuest][currentStep][i];
                    boolean matches = false;
                    switch (type) {
                        case 0: matches = arr[1] == target && arr[0] == x; break;
                        case 1: {
                            if (arr[0] == 4 || arr[0] == 1) {
                                matches = arr[0] == x && arr[1] == y && (arr[2] == durability || arr[2] == 0);
                            } else {
                                matches = arr[0] == x && arr[1] == y;
                            }
                        } break;
                        case 2: matches = arr[1] == target && arr[2] <= x; break;
                    }

                    // A matched cell with target -1 does nothing, and every matching cell jumps,
                    // so one call can fire several targets.
                    if (val != -1 && matches) {
                        eventSink.tryJump(val);
                    }
                }
            }
        }
    }

    /**
     * Starts every offered quest whose bgTilesA entry equals id: step 0, placement of its step
     * objects, then the quest's start jump. Returns true when a start jump succeeded. The scan
     * stops at the first -1 slot.
     */
    public static boolean tryActivate(int id) {
        playEffect(4);
        boolean ok = false;
        int i = 0;

        while (i < availableIds.length) {
            if (availableIds[i] != -1) {
                if (bgTilesA[availableIds[i]] == id) {
                    currentQuest = availableIds[i];
                    currentStep = 0;
                    // Objects for step 0 must be placed before the jump runs.
                    runCurrentEffects();
                    if (eventSink.tryJump(bgTilesB[currentQuest])) {
                        ok = true;
                    }
                    enterScreen(4, -1, -1);
                    // With currentQuest now set, refreshAvailable clears every slot to -1 and adds
                    // none back.
                    refreshAvailable();
                }

                ++i;
            } else {
                return ok;
            }
        }

        return ok;
    }

    /**
     * While no quest runs, returns {12, fgTilesA[quest], 0} for the first offered quest whose
     * bgTilesA equals id, or null. During a quest, returns triples for kind-0 cells that pass
     * hasFlag(arr[0], 1), padded with -1, and writes the other kind-0 cells and the kind-1 cells
     * into actionCodes as (code, argument) pairs for getActionArg.
     */
    private static int[] buildActions(int id) {
        // Cleared first so getActionArg returns -1 while no quest runs.
        actionCodes = null;
        if (currentQuest == -1) {
            for (int slot = 0; slot < availableIds.length && availableIds[slot] != -1; ++slot) {
                if (availableIds[slot] != -1 && bgTilesA[availableIds[slot]] == id) {
                    return new int[]{12, fgTilesA[availableIds[slot]], 0};
                }
            }

            return null;
        } else {
            int count = spawnTable[currentQuest][currentStep].length;
            int[] result = new int[count * 3];
            clearInts(result, -1);
            actionCodes = new int[count << 1];
            clearInts(actionCodes, -1);
            int iter = 0;
            int codeIndex = 0;

            for (int i = 0; i < count; ++i) {
                if (cellFlagGrid[currentQuest][currentStep][i]) {
                    short[] arr = pathTable[currentQuest][currentStep][i];
                    if (spawnTable[currentQuest][currentStep][i] == 0) {
                        short routeTarget;
                        // Route target 0 is a wildcard only for ids below 21: id 5 matches a cell
                        // with target 0, id 30 only one with target 30.
                        if ((routeTarget = arr[1]) == id || (id < 21 && routeTarget == 0)) {
                            if (testRecordFlag(arr[0], 1)) {
                                result[iter] = arr[0];
                                result[iter + 1] = arr[2];
                                result[iter + 2] = arr[3];
                                iter += 3;
                            } else {
                                actionCodes[codeIndex] = arr[0];
                                actionCodes[codeIndex + 1] = arr[3];
                                codeIndex += 2;
                            }
                        }
                    } else if (spawnTable[currentQuest][currentStep][i] == 1) {
                        // Kind-1 subtypes map to fixed action codes; subtypes 1 and 4 also need
                        // target equal to id or 0, otherwise no pair is written and codeIndex
                        // stays put.
                        short type = arr[0];
                        short target = arr[2];
                        boolean ok = true;
                        switch (type) {
                            case 0: actionCodes[codeIndex] = 31; break;
                            case 1: {
                                if (target == id || target == 0) {
                                    actionCodes[codeIndex] = 49;
                                } else {
                                    ok = false;
                                }
                            } break;
                            case 2: actionCodes[codeIndex] = 50; break;
                            case 3: actionCodes[codeIndex] = 32; break;
                            case 4: {
                                if (target == id || target == 0) {
                                    actionCodes[codeIndex] = 80;
                                } else {
                                    ok = false;
                                }
                            } break;
                        }

                        if (ok) {
                            // Kind-1 pairs always carry argument 0.
                            actionCodes[codeIndex + 1] = 0;
                            codeIndex += 2;
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * Returns the argument of the first pair whose code matches, or -1 when there is no match or
     * no pair list.
     */
    private static byte getActionArg(int code) {
        if (actionCodes != null) {
            for (int i = 0; i < actionCodes.length; i += 2) {
                if (actionCodes[i] == code) {
                    return (byte) actionCodes[i + 1];
                }
            }
        }

        return -1;
    }

    /**
     * Rebuilds availableIds and the group-3 objects from scratch; while a quest runs both stay
     * empty. Each unfinished quest 0..29 is offered when a variant bit in its conditionMasks
     * matches getFlag(0, 4), or, with bit 24 and no variant bits, when the current variant's quest
     * is completed, or otherwise when all its prerequisite quests are completed. The score bits
     * can still veto it afterwards.
     */
    private static void refreshAvailable() {
        for (int slot = 0; slot < availableIds.length; ++slot) {
            availableIds[slot] = -1;
        }

        removeObject(-1000, 3);
        if (currentQuest != -1) {
            return;
        }
        int count = 0;

        for (int quest = 0; quest < 30; ++quest) {
            boolean available = false;
            boolean unconditional = true;
            if (!isCompleted(quest)) {
                int v = 0;

                while (true) {
                    if (v < variantValues.length) {
                        // Variant bits not set for this quest are skipped; any set one makes the
                        // quest conditional.
                        if ((conditionMasks[quest] & variantMasks[v]) <= 0) {
                            ++v;
                            continue;
                        }

                        unconditional = false;
                        if (getFlag(0, 4) != variantValues[v]) {
                            ++v;
                            continue;
                        }

                        available = true;
                    }
                    break;
                }

                if (unconditional && (conditionMasks[quest] & 16777216) > 0) {
                    for (v = 0; v < variantValues.length; ++v) {
                        // For bit-24 quests, unconditional turns false as soon as this loop runs,
                        // so their prerequisite masks are not checked.
                        unconditional = false;
                        if (getFlag(0, 4) == variantValues[v] && isCompleted(variantQuests[v])) {
                            available = true;
                            break;
                        }
                    }
                }

                if (unconditional) {
                    available = true;

                    // Each set bit v of prerequisiteMasks[quest] names a quest that must be
                    // completed, e.g. mask 5 needs quests 0 and 2.
                    for (v = 0; v < 30; ++v) {
                        if (v < 32) {
                            if ((levelSeeds[quest] & 1 << v) > 0 && !isCompleted(v)) {
                                available = false;
                                break;
                            }
                        } else {
                            v -= 32;
                            if ((conditionMasks[quest] & 1 << v) > 0 && !isCompleted(v)) {
                                available = false;
                                break;
                            }
                        }
                    }
                }

                // The score conditions run last, so they override any earlier result.
                if ((conditionMasks[quest] & 67108864) != 0 && scoreTotals[0] <= scoreTotals[1]) {
                    available = false;
                }

                if ((conditionMasks[quest] & 33554432) != 0 && scoreTotals[0] > scoreTotals[1]) {
                    available = false;
                }

                if (available) {
                    availableIds[count] = (byte) quest;
                    ++count;
                    addObject(bgTilesA[quest], 3, -1);
                    // Filling the last slot stops the scan, so later quests are not offered.
                    if (count >= availableIds.length) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only quests 0 to 30 can test true, because bit 31 gives a negative value that fails the > 0
     * test.
     */
    public static boolean isCompleted(int quest) {
        return (doneMask & (1 << quest)) > 0;
    }

    /**
     * Rebuilds object group 2 from the current step's active cells: the target of kind-0 cells, of
     * kind-2 cells with mode 0, and the arr[2] value of kind-1 subtype-4 cells. Clearing the group
     * first keeps the previous step's objects from lingering.
     */
    private static void runCurrentEffects() {
        if (currentQuest != -1 && currentStep != -1) {
            removeObject(-1000, 2);
            boolean[] active = cellFlagGrid[currentQuest][currentStep];
            short[][] paths = pathTable[currentQuest][currentStep];

            for (int i = 0; i < active.length; ++i) {
                if (active[i]) {
                    byte kind;
                    if ((kind = spawnTable[currentQuest][currentStep][i]) == 0) {
                        addObject(paths[i][1], 2, -1);
                    } else if (kind == 2) {
                        short mode = paths[i][0];
                        short target = paths[i][1];
                        if (mode == 0) {
                            addObject(target, 2, -1);
                        }
                    } else if (kind == 1 && paths[i][0] == 4) {
                        addObject(paths[i][2], 2, -1);
                    }
                }
            }
        }
    }

    /**
     * Records option i for the current step, jumps to its stageRows target and advances. The quest
     * finishes when the new step equals bgAttrs or the option is flagged as ending; e.g. with
     * bgAttrs 3, a choice made at step 2 moves currentStep to 3 and finishes. Returns whether the
     * jump succeeded.
     */
    public static boolean advanceStep(int i) {
        playEffect(4);
        boolean jumped = false;
        boolean yes = stageRowFlags[currentQuest][currentStep][i];
        choiceState[currentQuest][currentStep] = (byte) i;
        int index = stageRows[currentQuest][currentStep][i];

        // Incrementing before the -2 write puts the end marker in the slot after the recorded
        // choice, where getStepLabels stops.
        ++currentStep;
        if (eventSink.tryJump(index)) {
            jumped = true;
        }

        if (yes && currentStep < choiceState[currentQuest].length) {
            choiceState[currentQuest][currentStep] = -2;
        }

        if (currentStep < bgAttrs[currentQuest] && !yes) {
            runCurrentEffects();
            enterScreen(4, -1, 1);
        } else {
            removeObject(-1000, 2);
            playEffect(6);
            // The completion bit is set before refreshAvailable and updateBonuses so that
            // dependent quests and bonus requirements already count this quest.
            doneMask |= (1 << currentQuest);
            activeLevel = currentQuest;
            currentQuest = -1;
            currentStep = -1;
            showCompleted = true;
            refreshAvailable();
            updateBonuses(true);
            enterScreen(4, -1, 1);
        }

        return jumped;
    }

    /**
     * Grants every bonus not yet owned whose required quests are all completed: it sets
     * currentBonusScale, calls setMode unless the mode is -1, then queues the bonus action. When
     * notify is set and notices are enabled, the notice is flagged even if nothing was granted.
     */
    private static void updateBonuses(boolean notify) {
        for (int i = 0; i < bonusIds.length; ++i) {
            if (!hasAnimFlag(bonusIds[i])) {
                boolean met = true;

                for (int j = 0; j < bonusRequirements[i].length; ++j) {
                    if (!isCompleted(bonusRequirements[i][j])) {
                        met = false;
                    }
                }

                if (met) {
                    fontSize = bonusScales[i];
                    if (bonusModes[i] != -1) {
                        setMode(bonusModes[i]);
                    }

                    queueAction(bonusIds[i], bonusActionArgs[i], bonusActionValues[i], 0);
                }
            }
        }

        if (notify && firstRun) {
            bonusPending = true;
        }
    }

    /**
     * Needs a running quest, since it indexes with currentQuest and currentStep.
     */
    public static void setActiveFlag(int index, boolean value) {
        cellFlagGrid[currentQuest][currentStep][index] = value;
        autoFire = true;
    }

    /**
     * Only a quest value of -1 while no completion is being shown yields the current step's text,
     * or text 329 when no step text applies; any other case gives text 328.
     */
    private static TextLabel getStepLabel(int quest) {
        if (quest == -1 && !showCompleted) {
            return currentQuest != -1 && currentStep != -1 && currentStep < stageLayouts[currentQuest].length
                    ? buildLabel(stageLayouts[currentQuest][currentStep])
                    : TextFactory.newText(329);
        } else {
            return TextFactory.newText(328);
        }
    }

    /**
     * Chooses the quest to describe: the one given, else the just-finished quest once (clearing
     * showCompleted), else the running one, else the single text 330. Entry 0 is the quest title,
     * and each later entry describes the option chosen at one step. Entries past the running
     * quest's current step, or after a -2 marker, stay null; e.g. at step 2 only entries 1 and 2
     * are filled.
     */
    private static TextLabel[] getStepLabels(int quest) {
        int target;
        if (quest == -1) {
            if (showCompleted) {
                showCompleted = false;
                target = activeLevel;
            } else {
                if (currentQuest == -1) {
                    return new TextLabel[]{TextFactory.newText(330)};
                }

                target = currentQuest;
            }
        } else {
            target = quest;
        }

        TextLabel[] labels;
        (labels = new TextLabel[stageData[target].length + 1])[0] = buildLabel(levelRoutes[target]);

        for (int i = 1; i < labels.length; ++i) {
            if (currentQuest != -1 && i > currentStep && currentQuest == target) {
                break;
            }

            byte choice;
            if ((choice = choiceState[target][i - 1]) == -2) {
                break;
            }

            labels[i] = buildLabel(stageData[target][i - 1][choice]);
        }

        return labels;
    }

    // first id is the template, the rest are its arguments
    private static TextLabel buildLabel(short[] ids) {
        int argCount;
        if ((argCount = ids.length - 1) > 0) {
            TextLabel template = TextFactory.newText(ids[0]);
            TextLabel[] args = new TextLabel[argCount];

            int i;
            for (i = 0; i < argCount; ++i) {
                args[i] = TextFactory.newText(ids[i + 1]);
            }

            TextLabel label = TextFactory.formatText(template, args);

            for (i = 0; i < argCount; ++i) {
                args[i] = null;
            }

            return label;
        } else {
            return TextFactory.newText(ids[0]);
        }
    }

    /**
     * Backdates lastFrameTime by 24 ms so the first updateFrameTiming sees a real gap, and
     * restores the 40 ms default.
     */
    private static void resetFrameTimer() {
        lastFrameTime = System.currentTimeMillis() - 24L;
        frameTime = 40;
        frameDelay2 = fixedMul(40 << 16, 65);
    }

    /**
     * Measures the time since the last call and clamps it, e.g. 5 ms becomes 12 and a 500 ms stall
     * becomes 200, so frameScale stays within a fixed range.
     */
    private static void updateFrameTiming() {
        long now;
        int elapsed;
        if ((elapsed = (int) ((now = System.currentTimeMillis()) - lastFrameTime)) < 12) {
            elapsed = 12;
        } else if (elapsed > 200) {
            elapsed = 200;
        }

        lastFrameTime = now;
        frameTime = elapsed;
        frameDelay2 = fixedMul(elapsed << 16, 65);
    }

    public static void onIdle() {
    }

    public static int getZeroCount() {
        return 0;
    }

    // always fills with -1
    private static void clearInts(int[] values, int unused) {
        int index = values.length;

        while (--index >= 0) {
            values[index] = -1;
        }
    }

    private static void fillBytes(byte[] values, int value) {
        int index = values.length;

        while (--index >= 0) {
            values[index] = (byte) value;
        }
    }

    /**
     * Only the first count entries are searched, from the end, so count must not exceed
     * values.length.
     */
    private static int lastIndexOf(int value, short[] values, int count) {
        int index = count;

        while (--index >= 0) {
            if (values[index] == value) {
                return index;
            }
        }

        return -1;
    }

    /**
     * With timerCounts null only timerCount resets; otherwise timerValues must be at least as long
     * as timerCounts.
     */
    private static void resetCounters() {
        chunkFrame = 0;
        if (chunkLastUse != null) {
            for (int index = 0; index < chunkLastUse.length; ++index) {
                chunkY[index] = -131072000;
                chunkLastUse[index] = 0;
            }
        }
    }

    /**
     * Frees resources 11500 onward first, then drops the arrays, so resetCounters afterwards only
     * zeroes timerCount.
     */
    private static void releaseTimers() {
        releaseRange(11500, 20);
        chunkLastUse = null;
        chunkX = null;
        chunkY = null;
        requestGc();
    }

    // isometric projection of map coordinates, relative to the camera
    private static void setOffsetFromCamera(int x, int y) {
        int projectedX = fixedMul(fixedMul(x - y, 58617), 1172343);
        int projectedY = fixedMul(fixedMul(x + y, 29308), 1172343);
        cursorX3 = (short) (8 + (projectedX - cameraX2 >> 16));
        cursorY2 = (short) (4 + (projectedY - cameraY3 >> 16));
    }

    /**
     * Same projection as setOffsetFromCamera but ignores the camera, giving positions relative to
     * the map origin.
     */
    public static void setPosition(int x, int y) {
        int projectedX = fixedMul(fixedMul(x - y, 58617), 1172343);
        int projectedY = fixedMul(fixedMul(x + y, 29308), 1172343);
        cursorX3 = (short) (8 + (projectedX >> 16));
        cursorY2 = (short) (4 + (projectedY >> 16));
    }

    /**
     * All ids are unloaded, in reverse, before any is loaded again.
     */
    private static void reloadResources(short[] ids) {
        for (int index = ids.length; --index >= 0; ) {
            releaseImage(ids[index]);
        }

        for (int index = 0; index < ids.length; ++index) {
            ensureLoaded(ids[index]);
        }
    }

    /**
     * Frames at or past the ends return the endpoints exactly. Table indexes run 0..89 for cases 1
     * and 2, 0..179 for case 3 and 90..269 for case 4, so the tables must cover those ranges.
     * Cases 1 to 4 multiply (to - from) by a 16.16 weight, so that difference must stay small
     * enough for the product to fit in an int. An unknown easing returns -1.
     */
    private static int interpolate(int easing, int from, int to, int frame, int totalFrames) {
        if (frame >= totalFrames) {
            return to;
        }

        if (frame <= 0) {
            return from;
        }

        switch (easing) {
            // linear
            case 0:
                // E.g. from 0 to 100 at frame 1 of 4 gives 25.
                return from + (to - from) * frame / totalFrames;

            case 1: {
                int idx = frame * 90 / totalFrames;
                return from + ((to - from) * (65536 - sinTable[idx]) >> 16);
            }

            case 2: {
                int idx = frame * 90 / totalFrames;
                return from + ((to - from) * cosTable[idx] >> 16);
            }

            case 3: {
                int idx = frame * 180 / totalFrames;
                if (idx < 90) {
                    return from + ((to - from) * (cosTable[idx] / 2) >> 16);
                }

                return from + ((to - from) * (65536 - cosTable[idx] / 2) >> 16);
            }

            case 4: {
                int idx = 90 + frame * 180 / totalFrames;
                return from + ((to - from) * (32768 - cosTable[idx] / 2) >> 16);
            }

            default:
                return -1;
        }
    }

    // moves a 16.16 value a fraction (speed / 256) of the way to the target, snapping when closer than 1.0
    private static int stepTowards(int current, int target, int speed, int minDiff) {
        if (current != target) {
            int diff = target - current;
            if (Math.abs(diff) < 65536) {
                return target;
            }

            int move = diff * speed >> 8;
            if (move == 0) {
                move = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
            } else if ((diff > 0 && current + move > target) || (diff < 0 && current + move < target)) {
                move = diff;
            }

            current += move;
        }

        return current;
    }

    /**
     * Draws the background, then a fill for value against 100 << 16, e.g. 50 << 16 fills half.
     * Flag 0x20 makes the bar vertical by swapping length and thickness. Flag 0x10 reverses the
     * fill, so horizontal bars fill from the right and vertical ones from the top instead of the
     * bottom. Bits 1, 2, 4 and 8 draw the left, right, top and bottom edges. Text is drawn only on
     * horizontal bars.
     */
    private static void drawProgressBar(int x, int y, int barWidth, int offsetIdx, int value, int flags, int colorIdx, int y2) {
        int barH = barHeights[offsetIdx];
        int barW = barWidth;
        if ((flags & 0x20) > 0) {
            barW = barH;
            barH = barWidth;
        }

        graphics.setColor(barColors[3]);
        fillRect(x, y, barW, barH);

        graphics.setColor(barColors[colorIdx]);
        int ratio = fixedDiv(value, 100 << 16);
        if ((flags & 0x20) > 0) {
            int fillH = fixedMul(barH << 16, ratio) >> 16;
            if ((flags & 0x10) > 0) {
                fillRect(x, y, barW, fillH);
            } else {
                fillRect(x, y + barH - fillH, barW, fillH);
            }
        } else {
            int fillW = fixedMul(barW << 16, ratio) >> 16;
            if ((flags & 0x10) > 0) {
                fillRect(x + barW - fillW, y, fillW, barH);
            } else {
                fillRect(x, y, fillW, barH);
            }
        }

        graphics.setColor(0);
        if ((flags & 1) > 0) {
            drawLine(x, y, x, y + barH);
        }

        if ((flags & 2) > 0) {
            drawLine(x + barW, y, x + barW, y + barH);
        }

        if ((flags & 4) > 0) {
            drawLine(x, y, x + barW, y);
        }

        if ((flags & 8) > 0) {
            drawLine(x, y + barH, x + barW + 1, y + barH);
        }

        if (y2 != -1 && (flags & 0x20) == 0) {
            drawScrollingText(x + 3, y, barW - 3, barH, y2, 1);
        }
    }

    /**
     * Restores the previous color, so callers keep their drawing state.
     */
    private static void drawSeparator(int y) {
        int color = graphics.getColor();
        graphics.setColor(14269252);
        drawLine(24, y, 297, y);
        graphics.setColor(color);
    }

    /**
     * With negOnly, returns 1 when row 1 is positive and 3 otherwise; without it, returns 2 for
     * zero, 1 for positive and 0 for negative.
     */
    private static int getDirectionState(int index, boolean negOnly) {
        if (negOnly) {
            if (cueCounts[1][index] > 0) {
                return 1;
            }
        } else {
            if (cueCounts[0][index] == 0 || cueCounts[0][index] == 0) {
                return 2;
            }

            if (cueCounts[0][index] > 0) {
                return 1;
            }

            if (cueCounts[0][index] < 0) {
                return 0;
            }
        }

        return 3;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Both products are taken in 64 bits before the shift, so two 16.16 vectors give a 16.16
     * result without overflowing.
     */
    private static int dotProduct(int[] first, int[] second) {
        return (int) (((long) first[0] * (long) second[0] + (long) first[1] * (long) second[1]) >> 16);
    }

    /**
     * The >> 16 returns whole units rather than a 16.16 value.
     */
    private static int mulShift(int value, int numerator, int denominator) {
        return fixedMul(value, fixedDiv(numerator, denominator)) >> 16;
    }

    public static int scaleRatio(int value, int ratio) {
        return fixedDiv(fixedMul(value, 100 << 16), ratio);
    }

    public static final int randomBetween(int min, int max) {
        return nextRandom() % (max - min + 1) + min;
    }

    /**
     * All four edges count as inside.
     */
    public static final boolean isInside(int px, int py, int left, int top, int right, int bottom) {
        if (left <= px && px <= right && top <= py && py <= bottom) {
            return true;
        }
        return false;
    }

    // 0 = right, 1 = down, 2 = left, 3 = up
    public static byte directionTo(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy;
        if ((dy = y2 - y1) == 0) {
            if (dx > 0) {
                return 0;
            }
            return 2;
        }

        if (dx == 0) {
            if (dy > 0) {
                return 1;
            }
            return 3;
        }

        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            if (dx > 0) {
                return 0;
            }
            return 2;
        }

        if (dy > 0) {
            return 1;
        }
        return 3;
    }

    /**
     * The & 3 wraps, e.g. 3 becomes 1; rotateDirection also accepts negative turns, since -1 & 3
     * is 3.
     */
    public static final byte oppositeDirection(int direction) {
        return (byte) (direction + 2 & 3);
    }

    public static final byte rotateDirection(int direction, int turn) {
        return (byte) (direction + turn & 3);
    }

    /**
     * Covers the 320 by 240 screen with 32 by 24 tiles except inside the box, then draws the edge
     * pieces and corners. The box is clamped to the screen, and each edge piece is drawn only when
     * that edge lies inside the screen.
     */
    private static void drawFrame(int x, int y, int width, int height) {
        int top = Math.max(0, y);
        int bottom = Math.min(y + height, 240);
        int left = Math.max(0, x);
        int right = Math.min(x + width, 320);
        int tileLeft = x - 32;
        int tileTop = y - 24;

        for (int row = 0; row < 240; row += 24) {
            for (int col = 0; col < 320; col += 32) {
                if (row < tileTop || row > bottom || col < tileLeft || col > right) {
                    drawSprite(3411, col, row);
                }
            }
        }

        for (int col = left; col < right; col += 24) {
            if (top > 0) {
                drawSprite(3405, col, top);
            }
            if (bottom < 240) {
                drawSprite(3406, col, bottom);
            }
        }

        for (int row = top; row < bottom; row += 24) {
            if (left > 0) {
                drawSprite(3403, left, row);
            }
            if (right < 320) {
                drawSprite(3404, right, row);
            }
        }

        drawSprite(3407, left, top);
        drawSprite(3408, right, top);
        drawSprite(3409, left, bottom);
        drawSprite(3410, right, bottom);
    }

    /**
     * Appends at menuCount, up to 32 items, the length of menuItems and menuIcons. A negative
     * iconIndex leaves the item without an icon; any addition clears the selection and lays the
     * menu out again.
     */
    private static void addMenuItem(int itemId, int iconIndex) {
        int index = menuCount;
        menuCount++;
        hudStrings[index] = (short) itemId;
        menuIcons[index] = -1;
        if (iconIndex >= 0) {
            menuIcons[index] = menuIconIds[iconIndex];
        }
        keyHeld = -1;
        resetFocus();
    }

    private static int getMenuCount() {
        return menuCount;
    }

    private static boolean isMenuEnabled() {
        return menuEnabled;
    }

    /**
     * Cancel is offered only after setMenuCancelValue stored a value other than -2.
     */
    private static int showMenu() {
        return selectFromMenu(hudStrings, menuIcons, menuCancelValue != -2);
    }

    private static void setMenuCancelValue(int value) {
        menuCancelValue = value;
    }

    private static int getMenuSelection() {
        return keyHeld;
    }

    /**
     * Unused slots are marked -2 and cancel is switched off, so a new menu starts here before its
     * addMenuItem calls.
     */
    private static void resetMenu() {
        menuCount = 0;
        menuCancelValue = -2;
        for (int i = 0; i < hudStrings.length; i++) {
            hudStrings[i] = -2;
        }
        keyHeld = -1;
        resetFocus();
    }

    private static void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
    }

    /**
     * Draws the action menu rows with their icons in the menu area and returns the row hit this
     * frame, or -1; cancel allowed adds the back soft key.
     */
    private static int selectFromMenu(short[] entries, int[] icons, boolean cancelAllowed) {
        return layoutItems(menuX, menuY, menuWidth, 0, -2, entries, icons, 5000, 5, 1, cancelAllowed ? 0 : -1);
    }

    /**
     * Starts a music track with the given loop count; the delay before it starts is not used.
     * Tracks 15 to 17 (the world themes) are not among the 15 registered sounds.
     */
    private static void playMusic(int track, int loops, int delayMs) {
        startSound(track, loops);
    }

	// ---------------- members from Device.6.java ----------------
/*
 * Draws the UI text, panels and lists on the shared Graphics. Text too wide for its box scrolls
 * sideways using one of eight marquee slots keyed by text id. Text too tall for its panel either
 * scrolls upward by itself or is paged with keys, and both cases use one shared set of vertical
 * scroll fields. Panels are nine-piece sprite frames and tiled fills, chosen through the
 * menuLayout and menuTextIds tables. layoutItems draws rows of text ids, moves the shared
 * focusIndex on key presses and returns the row that was hit. resetFocus clears the focus, scroll
 * and marquee state, which otherwise carries over between frames and calls.
 */
// Canvas helpers that draw scrolling text, menus, item lists, panels and clipping.
// Used here, declared in other parts of this class:
//   private static boolean isKeyPressed(int)
//   private static void drawRectangle(int, int, int, int)
//   private static void drawSprite(int, int, int)
//   private static TextBuffer getLabel(int)
//   by name only: drawLine, setClipRect, setRgbColor, fillRect, drawMessageBox, resetCounters2, resetClip, fixedMul, selectTarget

    private static void setFocusIndex(int index) {
        focusIndex = index;
    }

    /**
     * Stores the current clip so restoreClip can put it back after a temporary clip; there is only
     * one saved slot, so save and restore pairs cannot nest.
     */
    private static void saveClip() {
        netBuffers[0] = graphics.getClipX();
        netBuffers[1] = graphics.getClipY();
        netBuffers[2] = graphics.getClipWidth();
        netBuffers[3] = graphics.getClipHeight();
    }

    private static void restoreClip() {
        setClip(netBuffers[0], netBuffers[1], netBuffers[2], netBuffers[3]);
    }

    /**
     * Draws one line of text in a box, centred when it fits. Otherwise the text scrolls sideways
     * inside the box, with its timing kept per text id in a marquee slot, so the scroll carries on
     * across frames without the caller tracking it.
     */
    private static void drawScrollingText(int x, int y, int width, int height, int textId, int fontId) {
        if (textId == -1) {
            return;
        }
        TextLabel text = getLabel(textId);
        int textWidth = TextFactory.getTextWidth(text, fontId);
        // Only text strictly narrower than the box is centred; text exactly as wide as the box
        // takes the scrolling path.
        if (textWidth < width) {
            TextFactory.drawText(x + (width >> 1), y + (height + 1 >> 1), text, fontId, 3);
            return;
        }
        // The scroll range leaves a 3-pixel margin on each side. For text 150 wide in a box 100
        // wide the range is 56, so at full offset the text starts at x + 3 - 56 and ends at x +
        // 97, 3 pixels inside the right edge.
        fileIndex = textWidth - width + 6;
        saveClip();
        // Clips only horizontally; the vertical clip spans the full 240-pixel height.
        setClip(x, 0, width, 240);
        x += 3;
        int id = textId;
        int slotIndex = 0;
        int result;
        // Looks for the slot already tracking this text id. If none is found, the loop claims the
        // next slot, and the text is drawn at offset 0 this frame.
        while (true) {
            if (slotIndex >= 8) {
                int newSlot = id;
                // Because the index is incremented first, the first claim after start-up uses slot
                // 1, and slot 0 is used only after the index wraps.
                if (++fileCount >= 8) {
                    fileCount = 0;
                }
                fileHandles[fileCount] = newSlot;
                fileSizes[fileCount] = 0;
                fileOffsets[fileCount] = 0;
                fileStamps[fileCount] = System.currentTimeMillis();
                // The maximum is kept in 16.16 fixed point to match the accumulated offset.
                fileFlags[fileCount] = fileIndex << 16;
                result = 0;
                break;
            }
            if (fileHandles[slotIndex] != id) {
                slotIndex++;
                continue;
            }
            int entry = slotIndex;
            long now = System.currentTimeMillis();
            long elapsed = now - fileStamps[entry];
            switch (fileOffsets[entry]) {
                // Phase 0 holds the text at its start for 1200 ms, then starts scrolling.
                case 0:
                    if (elapsed > 1200) {
                        fileOffsets[entry] = 2;
                        fileStamps[entry] = now;
                    }
                    break;
                // Phase 1 holds the text at its end for 1200 ms, then jumps back to offset 0 and
                // the start pause.
                case 1:
                    if (elapsed > 1200) {
                        fileOffsets[entry] = 0;
                        fileStamps[entry] = now;
                        fileSizes[entry] = 0;
                    }
                    break;
                // Phase 2 adds a step computed by fixedMul from the milliseconds since the last
                // draw, so the scroll follows elapsed time rather than frame count. For that
                // reason the stamp is renewed on every draw. The offset is clamped at the maximum,
                // which then starts the end pause.
                case 2:
                    fileStamps[entry] = now;
                    int step = fixedMul((int) elapsed << 16, 500);
                    fileSizes[entry] += step;
                    if (fileSizes[entry] > fileFlags[entry]) {
                        fileSizes[entry] = fileFlags[entry];
                        fileOffsets[entry] = 1;
                        fileStamps[entry] = now;
                    }
                    break;
            }
            // Drops the 16 fraction bits to get a whole-pixel offset.
            result = fileSizes[slotIndex] >> 16;
            break;
        }
        int offset = result;
        // The text is drawn to the left of the box start by the offset; restoreClip then brings
        // back the caller's clip, which the box clip replaced.
        TextFactory.drawText(x - offset, y + (height + 1 >> 1), text, fontId, 6);
        restoreClip();
    }

    /**
     * Frees every marquee slot: -999 matches no text id, so each text starts again from offset 0.
     */
    private static void resetSlots() {
        for (int slot = 0; slot < 8; slot++) {
            fileSizes[slot] = 0;
            fileHandles[slot] = -999;
        }
    }

    private static void drawTextBlock(int x, int y, int width, int height, TextLabel text, int textId, int fontId, int colour, int align) {
        layoutText(x, y, width, height, text, textId, fontId, colour, align, 0, 0, 0);
    }

    private static void drawTextIndexed(int x, int y, int width, int height, int textId, int fontId, int colour, int align, int flags, int padding) {
        layoutText(x, y, width, height, getLabel(textId), textId, 0, 0, align, flags, 0, 0);
    }

    /**
     * Places text in a box shrunk by padX and padY on each side and picks the anchor point from
     * the flags. Bit 1 anchors at the horizontal centre and bit 8 at the right edge. Bit 0x20
     * anchors at the bottom edge unless 0x40 is also set. Bit 2 centres the wrapped block
     * vertically.
     */
    private static void layoutText(int x, int y, int width, int height, TextLabel text, int textId, int fontId, int colour, int align, int flags, int padX, int padY) {
        int textX = x + padX;
        int textY = y + padY;
        width -= padX << 1;
        height -= padY << 1;
        if ((flags & 1) != 0) {
            textX += width >> 1;
        }
        else if ((flags & 8) != 0) {
            textX += width;
        }
        if ((flags & 0x40) == 0 && (flags & 0x20) != 0) {
            textY += height;
        }
        TextFactory.useFont(fontId);
        // The result is used as the number of wrapped lines for this text at this width and font.
        int lines = TextFactory.wrapText(text, textId, width, fontId);
        if ((flags & 2) != 0) {
            // Centres the block vertically: height 40, font height 12 and 2 lines give (40 - 24)
            // >> 1 = 8 pixels down. Flag 2 is then swapped for 0x10 before the flags go to the
            // renderer.
            textY += height - TextFactory.getFontHeight() * lines >> 1;
            flags ^= 2;
            flags |= 0x10;
        }
        // Multi-line text goes through the cached wrapping renderer. A single line is drawn
        // directly, and flag 4 then becomes horizontal centring at the middle of the box.
        if (lines > 1) {
            TextFactory.drawWrappedText(text, textId, width, fontId, colour, align, textX, textY, flags);
        }
        else {
            if ((flags & 4) != 0) {
                flags &= ~4;
                flags |= 1;
                textX += width >> 1;
            }
            TextFactory.drawText(textX, textY, text, fontId, flags);
        }
    }

    /**
     * Resets the shared vertical scroll. A line offset of -1 marks paging as not started. Phase 1
     * with a zero start time makes the next auto-scroll draw see a long elapsed time, so it at
     * once enters the 1200 ms start pause at offset 0.
     */
    private static void resetScroll() {
        netRetries = -1;
        netTimeout = 0;
        netStartTime = 0L;
        netSequence = 1;
    }

    /**
     * Clears focus and all scroll state, so the next layoutItems call focuses its first selectable
     * row and every text starts scrolling again.
     */
    private static void resetFocus() {
        focusIndex = -1;
        netState = -1;
        resetScroll();
        resetSlots();
    }

    /**
     * Draws one menu row background and its label, where kind is the label's text id. variant
     * picks the background style, and inset moves the label right to leave room for an icon.
     */
    private static void drawMenuItem(int x, int y, int width, int height, boolean selected, int kind, int variant, int inset) {
        // Text id 578 gets a gradient drawn line by line. Each channel moves from the base colour
        // toward 77, 152, 45, with row i taking i/rows of the distance, so the last row stops one
        // step short of the end colour.
        if (kind == 578) {
            int colour = selected ? 12303291 : 24371;
            int base = colour;
            int rows = height;
            int rowWidth = width;
            int rowY = y;
            int rowX = x;
            int red = base >> 16 & 255;
            int green = base >> 8 & 255;
            int blue = base & 255;
            int right = rowX + rowWidth;
            for (int i = 0; i < rows; i++) {
                setRgbColor(red + (77 - red) * i / rows & 255, green + (152 - green) * i / rows & 255, blue + (45 - blue) * i / rows & 255);
                int lineY = i + rowY;
                drawLine(rowX, lineY, right, lineY);
            }
            graphics.setColor(11944222);
            drawLine(x, y + height - 1, x + width, y + height - 1);
            drawScrollingLabel(x, y, width, height, kind, 0);
            return;
        }
        // Variant 5 makes the row 2 pixels shorter, tiles the left and right sprites down its
        // edges clipped at the row bottom, and fills the middle with the centre tile; fillTiled
        // then resets the clip.
        if (variant == 5) {
            boolean alt = selected;
            int kind2 = kind;
            int rowH = height;
            int rowW = width;
            int rowY2 = y;
            int rowX2 = x;
            rowH -= 2;
            int[] tiles = alt ? menuCodesB : menuCodesA;
            int tileH = rowH;
            int tileW = rowW;
            int tileY = rowY2;
            int tileX = rowX2;
            int firstTile = tiles[0];
            int lastTile = tiles[2];
            setClip(0, 0, 320, tileY + tileH);
            short step = imageHeights[firstTile];
            for (int py = tileY; py < tileY + tileH; py += step) {
                drawSprite(firstTile, tileX, py);
                drawSprite(lastTile, tileX + tileW, py);
            }
            fillTiled(tileX, tileY, tileW, tileH, tiles[1]);
            drawScrollingLabel(rowX2, rowY2, rowW, rowH, kind2, 1);
            return;
        }
        // Other variants fill with one tiled sprite: variant 3 always uses its own sprite, and the
        // rest use one sprite for selected rows and another for unselected rows.
        if (variant != 3) {
            if (selected) {
                fillTiled(x, y, width, height, 3424);
            }
            else {
                fillTiled(x, y, width, height, 3423);
            }
        }
        else {
            fillTiled(x, y, width, height, 3425);
        }
        // The bottom separator is skipped for variant 2; for variant 3 it is drawn only while
        // keyReleased is positive.
        if (variant != 2 && (variant != 3 || variant == 3 && keyReleased > 0)) {
            graphics.setColor(11944222);
            int bottom = y + height - 1;
            drawLine(x, bottom, x + width, bottom);
        }
        drawScrollingLabel(x + inset, y, width - inset, height, kind, 0);
    }

    /**
     * Tiles a sprite from the top-left corner across the rectangle, stepping by the sprite's own
     * size. The clip trims partial tiles at the right and bottom, and resetClip then clears the
     * clip rather than restoring an earlier one.
     */
    private static void fillTiled(int x, int y, int width, int height, int tileSet) {
        short tileW = imageWidths[tileSet];
        short tileH = imageHeights[tileSet];
        setClip(x, y, width, height);
        for (int py = y; py < y + height; py += tileH) {
            for (int px = x; px < x + width; px += tileW) {
                drawSprite(tileSet, px, py);
            }
        }
        resetClip();
    }

    /**
     * Height of the top edge sprite of a frame set; drawTextFit uses it to place the scroll arrows
     * outside the frame.
     */
    private static int getTileHeight(int index) {
        int tile = menuTextIds[index][1];
        return imageHeights[tile];
    }

    /**
     * Width of the left edge sprite of a frame set.
     */
    private static int getTileWidth(int index) {
        int tile = menuTextIds[index][3];
        return imageWidths[tile];
    }

    /**
     * Returns y plus twice the height of the frame set's top edge sprite.
     */
    private static int getTileBottom(int y, int index) {
        int tile = menuTextIds[index][1];
        return y + (imageHeights[tile] << 1);
    }

    private static void drawSpriteFrame(int x, int y, int width, int height, int tileSet) {
        drawTileGroup(x, y, width, height, tileSet, true);
    }

    /**
     * With full set, builds a nine-piece frame. The top and bottom edges repeat across the width
     * at the top sprite's width, clipped at the right side, and the side edges repeat down at the
     * left sprite's height, clipped at the bottom. The centre is then filled, and the four corners
     * are drawn last over the edge ends. Otherwise only the centre fill is drawn.
     */
    private static void drawTileGroup(int x, int y, int width, int height, int group, boolean full) {
        if (full) {
            int[] ids = menuTextIds[group];
            int h = height;
            int w = width;
            int top = y;
            int left = x;
            int topTile = ids[1];
            int bottomTile = ids[7];
            short topStep = imageWidths[topTile];
            setClip(0, 0, left + w, 240);
            for (int px = left; px < left + w; px += topStep) {
                drawSprite(topTile, px, top);
                drawSprite(bottomTile, px, top + h);
            }
            int leftTile = ids[3];
            int rightTile = ids[5];
            short sideStep = imageHeights[leftTile];
            setClip(0, 0, 320, top + h);
            for (int py = top; py < top + h; py += sideStep) {
                drawSprite(leftTile, left, py);
                drawSprite(rightTile, left + w, py);
            }
            fillTiled(left, top, w, h, ids[4]);
            drawSprite(ids[0], left, top);
            drawSprite(ids[2], left + w, top);
            drawSprite(ids[6], left, top + h);
            drawSprite(ids[8], left + w, top + h);
            return;
        }
        fillTiled(x, y, width, height, menuTextIds[group][4]);
    }

    private static void drawScrollingLabel(int x, int y, int width, int height, int textId, int fontId) {
        drawScrollingText(x, y, width, height, textId, fontId);
    }

    /**
     * Maps a text kind to the frame set drawn around its scrolling text: 0 to set 1, 1 and 2 to
     * set 0, 3 to 5 to set 2, and any other value to set 0.
     */
    private static int panelKindOf(int value) {
        switch (value) {
            case 0:
                return 1;
            case 1:
            case 2:
                return 0;
            case 3:
            case 4:
            case 5:
                return 2;
        }
        return 0;
    }

    /**
     * Draws the frame for the kind, then its text inside a 3-pixel border, either as a one-line
     * marquee or as laid-out text depending on the kind's mode; kind 5 moves the text 7 pixels
     * down.
     */
    private static void drawPanelFrame(int x, int y, int width, int height, TextLabel text, int textId, int kind) {
        drawSpriteFrame(x, y, width, height, menuLayout[kind][0]);
        if (kind == 5) {
            y += 7;
        }
        if (menuLayout[kind][2] == 0) {
            drawScrollingText(x + 3, y + 3, width - 6, height - 6, textId, menuLayout[kind][1]);
        }
        else {
            layoutText(x, y, width, height, text, textId, menuLayout[kind][1], 0, listCursor, menuLayout[kind][3], 3, 3);
        }
    }

    private static void drawLabel(int x, int y, int width, int height, int textId, int fontId) {
        drawTextSlot(x, y, width, height, getLabel(textId), textId, fontId);
    }

    private static void drawTextSlot(int x, int y, int width, int height, TextLabel text, int textId, int kind) {
        drawTextFit(x, y, width, height, text, textId, kind, false);
    }

    private static void drawTextWrapped(int x, int y, int width, int height, int textId, int kind, boolean flag) {
        drawTextFit(x, y, width, height, getLabel(textId), textId, kind, true);
    }

    /**
     * Draws text in a panel of the given kind. Kinds 0 and 3, and any unknown kind, go straight to
     * drawPanelFrame. Kinds 1, 2, 4 and 5 first count the wrapped lines, and text that fits also
     * goes to drawPanelFrame. Text that does not fit either scrolls by itself when wrap is set or
     * is paged with keys, and both use the shared vertical scroll fields.
     */
    private static void drawTextFit(int x, int y, int width, int height, TextLabel text, int textId, int kind, boolean wrap) {
        int sizeClass;
        switch (kind) {
            case 0:
            case 3:
                sizeClass = 0;
                break;
            case 1:
            case 2:
            case 4:
            case 5:
                sizeClass = 1;
                break;
            default:
                sizeClass = 0;
                break;
        }
        if (sizeClass == 0) {
            int panelKind = kind;
            int panelTextId = textId;
            int panelHeight = height;
            int panelWidth = width;
            int panelY = y;
            int panelX = x;
            drawPanelFrame(panelX, panelY, panelWidth, panelHeight, getLabel(panelTextId), panelTextId, panelKind);
            return;
        }
        int innerWidth = width - 6;
        int innerHeight = height;
        if (kind == 5) {
            innerHeight -= 6;
        }
        byte tileSet = menuLayout[kind][1];
        int rows = TextFactory.wrapText(text, textId, innerWidth, tileSet);
        // Overflow test: the line count times the font's getFontWidth value is compared with the
        // inner height, and reaching that height counts as not fitting.
        if (innerHeight <= rows * TextFactory.getLineHeight(tileSet)) {
            if (wrap) {
                int wrapKind = kind;
                int wrapTextId = textId;
                TextLabel wrapText = text;
                int wrapInner = innerWidth;
                int wrapRows = rows;
                int wrapHeight = height;
                int wrapWidth = width;
                int wrapY = y;
                int wrapX = x;
                drawSpriteFrame(wrapX, wrapY, wrapWidth, wrapHeight, panelKindOf(wrapKind));
                if (wrapKind == 5) {
                    wrapY += 7;
                }
                drawScrollingEntry(wrapX, wrapY, wrapHeight, wrapRows, wrapInner, wrapText, wrapTextId, wrapKind);
                return;
            }
            if (netRetries == -1) {
                netRetries = 0;
            }
            int altOffset;
            // Kind 5 reserves 18 pixels at the top and moves the up arrow 19 pixels down.
            int pad = (altOffset = kind == 5 ? 1 : 0) == 0 ? 0 : 18;
            int frameKind;
            int frameH = getTileHeight(frameKind = panelKindOf(kind));
            byte tileSet2;
            // Counts the whole lines that fit. Height 60 with 12-pixel lines and no pad gives (60
            // - 6) / 12 = 4. With 7 wrapped lines the maximum line offset is then 3, and at offset
            // 1 there are 2 lines left below.
            int visibleRows = (height - 6 - pad) / TextFactory.getLineHeight(tileSet2 = menuLayout[kind][1]);
            int maxScroll;
            int scrollLeft = (maxScroll = rows - visibleRows) - netRetries;
            drawSpriteFrame(x, y, width, height, frameKind);
            // The up arrow shows when the text is scrolled past its first line, and the down arrow
            // when lines remain below. Both blink with blinkState and sit outside the frame by the
            // height of its top edge.
            if (netRetries != 0 && blinkState) {
                int arrowY = y + 5 - frameH;
                if (altOffset != 0) {
                    arrowY += 19;
                }
                drawSprite(3446, x + (width >> 1), arrowY);
            }
            if (scrollLeft > 0 && blinkState) {
                drawSprite(3447, x + (width >> 1), y + height - 5 + frameH);
            }
            // The line offset and the visible row count are passed in the colour and align
            // arguments, which layoutText hands to drawCachedText only for multi-line text.
            drawTextBlock(x + 3, y + pad + 3, width - 6, height - 6, text, textId, tileSet2, netRetries, visibleRows);
            // Keys are read after drawing, so a change shows on the next frame. Key mask 32 lowers
            // the line offset, not below 0; mask 64 raises it, not above the maximum.
            if (isKeyPressed(32)) {
                netRetries = Math.max(--netRetries, 0);
            }
            if (isKeyPressed(64)) {
                netRetries = Math.min(++netRetries, maxScroll);
            }
        }
        else {
            drawPanelFrame(x, y, width, height, text, textId, kind);
        }
    }

    /**
     * Scrolls wrapped text upward inside the panel with the same phase cycle as the marquee: a
     * 1200 ms pause at the top, scrolling by elapsed time, a 1200 ms pause at the bottom, then a
     * jump back to the top.
     */
    private static void drawScrollingEntry(int x, int y, int height, int rows, int width, TextLabel text, int textId, int kind) {
        byte tileSet;
        int charW = TextFactory.getLineHeight(tileSet = menuLayout[kind][1]);
        int innerH = height - 6;
        // Scroll range in 16.16 fixed point: 6 lines of 12 pixels in a panel 50 high give 72 - 44
        // + 3 = 31 pixels.
        int maxOffset = rows * charW - innerH + 3 << 16;
        long now = System.currentTimeMillis();
        long elapsed = now - netStartTime;
        switch (netSequence) {
            case 0:
                if (elapsed > 1200) {
                    netSequence = 2;
                    netStartTime = now;
                }
                break;
            case 1:
                if (elapsed > 1200) {
                    netSequence = 0;
                    netStartTime = now;
                    netTimeout = 0;
                }
                break;
            case 2:
                netStartTime = now;
                int step = fixedMul((int) elapsed << 16, 500);
                if ((netTimeout += step) > maxOffset) {
                    netTimeout = maxOffset;
                    netSequence = 1;
                    netStartTime = now;
                }
                break;
        }
        // Clips from y down to 3 pixels above the panel bottom, across the full 320-pixel width,
        // then draws the text raised by the whole-pixel offset.
        setClip(0, y, 320, height - 3);
        drawTextBlock(x + 3, y + 3 - (netTimeout >> 16), width, innerH, text, textId, tileSet, 0, listCursor);
        resetClip();
    }

    /**
     * Always lays out at y 43 with height 169, variant 5002 and style 5, with no header, icons or
     * targets.
     */
    private static int drawItemPanel(int x, int y, int width, int height, short[] entries, int selected) {
        return layoutItems(x, 43, width, 169, -2, entries, null, 5002, 5, -1, -1);
    }

    /**
     * Returns the height of the tallest sprite among the non-negative ids plus 1 pixel, or 0 for a
     * null or all-negative array.
     */
    private static int maxHeightOf(int[] rows) {
        int result = 0;
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                int id;
                if ((id = rows[i]) >= 0) {
                    result = Math.max(result, imageHeights[id] + 1);
                }
            }
        }
        return result;
    }

    /**
     * Counts the entries other than -2, which marks a gap that takes no row.
     */
    private static int countValidItems(short[] entries) {
        int count = 0;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != -2) {
                count++;
            }
        }
        return count;
    }

    private static int drawItemListFixed(int x, int y, int width, int height, short[] entries, int variant, int style, int targetA, int targetB) {
        return drawIconList(88, y, 144, 0, entries, null, 5000, 5, targetA, targetB);
    }

    private static int drawItemBox(int x, int y, int width, int height, short[] entries, int variant, int style, int targetA, int targetB) {
        return layoutItems(x, y, width, height, -2, entries, null, variant, style, targetA, targetB);
    }

    private static int drawIconList(int x, int y, int width, int height, short[] entries, int[] icons, int variant, int style, int targetA, int targetB) {
        return layoutItems(x, y, width, height, -2, entries, icons, variant, style, targetA, targetB);
    }

    /**
     * Draws a list of text-id rows and handles its keys in the same pass, returning the index of
     * the row hit this frame, or -1. Focus is kept in focusIndex between calls, and the visible
     * window is worked out again on each call from the focused row. Rows outside the window are
     * still walked as locked rows: they are not drawn but still update netState.
     */
    private static int layoutItems(int x, int y, int width, int height, int headerId, short[] entries, int[] icons, int variant, int style, int targetA, int targetB) {
        int savedFocus = focusIndex;
        // Any header id other than -2 requests a header, which takes a 14-pixel row at the top.
        int hasHeader = headerId != -2 ? 1 : 0;
        int iconHeight = 0;
        if (icons != null) {
            iconHeight = maxHeightOf(icons);
        }
        short[] list = entries;
        int listIndex = 0;
        int firstIndex;
        // Finds the first index that is not a gap, or -1 if every entry is a gap.
        while (true) {
            if (listIndex >= list.length) {
                firstIndex = -1;
                break;
            }
            if (list[listIndex] != -2) {
                firstIndex = listIndex;
                break;
            }
            listIndex++;
        }
        int firstValid = firstIndex;
        // Rows are at least 14 pixels high, or taller to fit the tallest icon.
        int rowH = Math.max(iconHeight, 14);
        int sel = focusIndex != -1 ? focusIndex : firstValid;
        if (hasHeader != 0 && height > 0) {
            height -= 14;
        }
        int visibleCount;
        // A height of 0 or less means unlimited rows (9999); half the page is used to keep the
        // focused row centred.
        int half = (visibleCount = height > 0 ? height / rowH : 9999) >> 1;
        int total;
        int overflow;
        // A list longer than one page reserves a 6-pixel strip on the right for the scrollbar and
        // shows only one page.
        int scrollPad = (overflow = (total = countValidItems(entries)) > visibleCount ? 1 : 0) != 0 ? 6 : 0;
        int shown = overflow != 0 ? visibleCount : total;
        int firstShown;
        // The window start keeps the focused row half a page down until the list end is reached.
        // With first valid 0, 9 visible rows and 20 rows in all, focus 10 gives max(0, 6) = 6,
        // showing rows 6 to 14. Focus 18 gives max(0, 14) = 14, which is clamped to 20 - 9 = 11.
        if (sel - firstValid >= half && visibleCount < total) {
            firstShown = Math.min(Math.max(firstValid, sel - half), total - visibleCount + firstValid);
            Math.min(visibleCount, total - firstShown);
        }
        else {
            firstShown = firstValid;
            Math.min(total, visibleCount);
        }
        int hit = -1;
        // With style bit 8, a row counts as hit just by holding focus (state 2); otherwise it must
        // be confirmed (state 4).
        int activeState = (style & 8) != 0 ? 2 : 4;
        int rowY = y;
        // The frame height covers the shown rows, the header, and 15 extra pixels for the
        // separated last row of variant 5001; variant 5002 draws no frame.
        int panelH = rowH * shown;
        if (hasHeader != 0) {
            panelH += 14;
        }
        if (variant == 5001) {
            panelH += 15;
        }
        if (variant != 5002) {
            drawSpriteFrame(x, y, width, panelH, 0);
        }
        if (hasHeader != 0) {
            drawMenuItem(x, rowY, width, 14, false, headerId, 3, 0);
            rowY += 14;
        }
        int shownCount = 0;
        for (int idx = 0; idx < entries.length; idx++) {
            if (entries[idx] != -2) {
                int inRange;
                // Rows outside the window get flags 0x20 and 0x40: they cannot take focus and are
                // not drawn, but as locked rows they still update netState.
                int rowFlagsExtra = (inRange = idx >= firstShown && shownCount < shown ? 1 : 0) != 0 ? 0 : 96;
                int iconWidth = 0;
                // In variant 5001, the row at index total - 1 is pushed 15 pixels down and gets a
                // separator line above it.
                int lastRow = variant == 5001 && idx == total - 1 ? 1 : 0;
                if (icons != null && icons[idx] >= 0) {
                    int iconId = icons[idx];
                    // The label is inset by the icon width plus 2.
                    iconWidth = imageWidths[iconId] + 2;
                }
                if (lastRow != 0) {
                    rowY += 15;
                }
                // The 5002 panel draws its rows in menu item variant 5; the others use variant 0.
                int inset = variant == 5002 ? 5 : 0;
                short item = entries[idx];
                int rowFlags = style | rowFlagsExtra;
                boolean canSelect = (rowFlags & 0x20) == 0;
                int isLocked = (rowFlags & 0x40) != 0 ? 1 : 0;
                // Once focus has been cleared, the first later row that can take focus gets it;
                // this is how key mask 64 moves focus on within the same pass.
                if (focusIndex == -1 && canSelect) {
                    focusIndex = idx;
                }
                int rowState = 1;
                if (focusIndex == idx) {
                    rowState = 2;
                }
                int keyMask = 0;
                if ((rowFlags & 4) != 0) {
                    keyMask = 1;
                }
                if ((rowFlags & 1) != 0) {
                    keyMask |= 0x800;
                }
                // Only the focused row reads keys. Mask 32 moves focus to netState, which on the
                // first row is the value left by the previous call or by resetFocus. Mask 64
                // clears focus so a later row can take it. The confirm mask, built from style bits
                // 4 and 1, marks the row confirmed unless disabled is set.
                if (rowState == 2) {
                    if (isKeyPressed(32)) {
                        focusIndex = netState;
                        resetCounters2();
                    }
                    else if (isKeyPressed(64)) {
                        focusIndex = -1;
                        resetCounters2();
                    }
                    else if (isKeyPressed(keyMask) && !disabled) {
                        rowState = 4;
                    }
                }
                if (isLocked == 0) {
                    drawMenuItem(x, rowY, width - scrollPad, rowH, focusIndex == idx, item, inset, iconWidth);
                }
                // Recorded after the key handling, so the focused row sees the index left by an
                // earlier row.
                if (canSelect || isLocked != 0) {
                    netState = idx;
                }
                if (rowState == activeState) {
                    hit = idx;
                }
                if (inRange != 0) {
                    if (icons != null && icons[idx] >= 0) {
                        short iconH = imageHeights[icons[idx]];
                        // Centres the icon vertically and moves odd-height icons up one pixel: a
                        // 14-pixel row and an icon 9 high give 7 - 4 - 1 = 2 pixels below the row
                        // top.
                        drawSprite(icons[idx], x + 1, rowY + (rowH >> 1) - (iconH >> 1) - (iconH & 1));
                    }
                    shownCount++;
                    rowY += rowH;
                }
                if (lastRow != 0) {
                    graphics.setColor(11944222);
                    int sepY = rowY - rowH - 1;
                    drawLine(x, sepY, x + width, sepY);
                }
            }
        }
        // With style bit 1, no row hit and a target given, a result of targetA from selectTarget
        // makes the focused row the hit.
        if ((style & 1) != 0 && hit == -1 && (targetA != -1 || targetB != -1) && selectTarget(targetA, targetB) == targetA && focusIndex != -1) {
            hit = focusIndex;
        }
        // A change of focus restarts the shared vertical scroll, so text shown for the new row
        // starts from its top.
        if (savedFocus != focusIndex) {
            resetScroll();
        }
        if (overflow != 0) {
            int topY = hasHeader != 0 ? y + 14 : y;
            int barH = shown * rowH;
            int barX = x + width - scrollPad;
            // The 5002 panel shortens the bar by 2 pixels and moves it right by the width of frame
            // set 2's left edge sprite.
            if (variant == 5002) {
                barH -= 2;
                barX += getTileWidth(2);
            }
            // Thumb size and position are proportional. 9 shown rows of 14 pixels give a 126-pixel
            // bar, and 20 rows in all give a thumb of 126 * 9 / 20 = 56 pixels. Focus 10 places it
            // (126 - 56) * 10 / 19 = 36 pixels down.
            int thumbH = barH * shown / total;
            int thumbY = topY + (barH - thumbH) * (sel - firstValid) / (total - 1);
            graphics.setColor(9120787);
            fillRect(barX, topY, scrollPad, barH);
            graphics.setColor(15028263);
            fillRect(barX, thumbY, scrollPad, thumbH);
            graphics.setColor(1118481);
            drawRectangle(barX, topY, scrollPad, barH);
            drawRectangle(barX, thumbY, scrollPad, thumbH);
        }
        return hit;
    }

    private static void drawMessageBoxDefault(int x, int y, int width) {
        drawMessageBox(x, y, width, 6);
    }

    /**
     * True with a chance of p in 65536, from the 16-bit random source.
     */
    private static boolean rollChance(int p) {
        return nextRandomBits() < p;
    }

    /**
     * Whole tiles between two 16.16 map points, counting steps along both axes.
     */
    private static byte distanceBetween(int fromX, int fromY, int toX, int toY) {
        return (byte) (Math.abs(toX - fromX) + Math.abs(toY - fromY) >> 16);
    }

    /**
     * Height of the current menu list (hudStrings with menuIcons) with its frame.
     */
    private static int getCount() {
        return measureLayout(hudStrings, menuIcons, false);
    }

	// ---------------- members from Device.7.java ----------------
/*
 * Holds the game's shared static state and drives several screens drawn on a 320 by 240 area:
 * centred message boxes, a yes/no dialog, an item info panel and a timed cutscene player. The
 * cutscene player alternates text pages with vector-drawn segments loaded from resource files. A
 * dialog follows a fixed call order: showDialog sets its layout and actions, drawDialog paints it
 * each frame, handleDialogInput sends the chosen action to enterScreen, and closeDialog ends it. A
 * cutscene follows its own order: resetAnim, then queueAction to store where to go when it ends,
 * then startAnim, then updateGame once per frame, then finishAnim.
 */
/**
 * Every field is static, so all callers share one copy of the dialog, panel and cutscene state.
 */


    /**
     * Height is a 14-pixel title plus 12 pixels per wrapped line plus 6 pixels, capped at 192, and
     * the box is centred on (160, 120). For example, width 200 and 3 lines give 14 + 36 + 6 = 56,
     * placed at x 60 and y 92.
     */
    private static void drawMessageBox(int width, int titleId, int textIndex, int style) {
        int height;
        if ((height = 14 + TextFactory.wrapText(
                getLabel(textIndex),
                textIndex, width - 6, 0 )
         * 12 + 6 ) > 192 ) {
            height = 192;
        }
        int x = 160 - ( width >> 1 );
        int y = 120 - ( height >> 1 );
        drawSpriteFrame( x, y, width, height, 1 );
        drawScrollingText( x, y, width, 14, titleId, 0 );
        drawTileGroup(
                x, y + 14, width, height - 14, (byte) 0, false);
        int innerWidth = width - 6;
        TextLabel labelCopy;
        int lines;
        // This test only fails after the cap. With 14 lines the height is 188 and 15 * 12 = 180
        // fits within 182. With 15 lines the height is capped at 192 and 16 * 12 = 192 is more
        // than 186, so the text goes through drawTextLines.
        if (( ( lines = TextFactory.wrapText(
                labelCopy = getLabel( textIndex ),
                textIndex, innerWidth, 0 ) ) +
               1) * 12 > height - 6 ) {
            // the text does not fit, so it is drawn line by line
            drawScrollingEntry(
                    x, y + 14, height - 14, lines, innerWidth, labelCopy, textIndex, 0);
            return;
        }
        drawTextIndexed( x + 3, y + 14, innerWidth, height - 14, textIndex, 0, 0, listCursor, style, 0 );
    }

    private static void fillPanel(int x, int y, int w, int h, int color) {
        drawSpriteFrame(x, y, w, h, color);
    }

    /**
     * Returns the total of the row lengths times the widest width (at least 14), plus twice what
     * getTileHeight(0) returns.
     */
    private static int measureLayout(short[] rows, int[] widths, boolean flag) {
        int sum1 = countValidItems(rows);
        int max1 = Math.max(maxHeightOf(widths), 14);
        getTileHeight(0);
        return (sum1 * max1) + (getTileHeight(0) << 1);
    }

    /**
     * Flips blinkState at most once every 500 ms. A caller that polls more slowly gets one flip
     * per call once the deadline has passed.
     */
    private static void toggleBlink() {
        long nowMillis;
        if ((nowMillis = System.currentTimeMillis()) > blinkDeadline) {
            blinkDeadline = nowMillis + 500L;
            blinkState = !blinkState;
        }
    }

    private static void resetGame() {
        resetState2();
        resetSlots();
        resetCounters2();
        for (int i = 0; i < sprites2.length; i++) {
            sprites2[i] = null;
        }
    }

    private static void initState() {
        ensureLoaded(2963);
        ensureLoaded(2965);
        ensureLoaded(2966);
        ensureLoaded(2967);
        ensureLoaded(2968);
        ensureLoaded(2972);
        // currentItem -1 means no item is selected, so selectItem will treat the next item as new.
        buttonCount = 0xf00000;
        buttonIndex = 2;
        buttonBaseY = 0;
        dayNightEnabled = false;
        cinematicCurrent = cinematicTarget = 0;
        currentItem = -1;
        statIndex = -1;
        menuIndex = panTargetA = panTargetB = zoomTarget = 0;
    }

    /**
     * Passing -1, or calling while counterQ is not -1, hides the panel. A new item rebuilds the
     * whole layout. Reselecting the current item only restarts the 5000 hint timer.
     */
    private static void selectItem(int item) {
        if ( item == -1 || g_selection != -1 ) {
            panTargetB = panTargetA = statIndex = 0;
            currentItem = -1;
            return;
        }
        if (item != currentItem) {
            currentItem = item;
            // getFlag fields 2 and 3 pick the two images. dragStartY and dragDeltaX take the first
            // image's width and height, and itemWidthB and itemHeightB take the second's.
            currentItemFrame = typeIcons[getFlag(currentItem, 2)];
            currentItemAlt = scoreTotals[getFlag(currentItem, 3)];
            dragStartY = imageWidths[currentItemFrame];
            dragDeltaX = imageHeights[currentItemFrame];
            itemWidthB = imageWidths[currentItemAlt];
            statBarWidth = imageHeights[currentItemAlt];
            statPanelWidth = 6 + dragDeltaX + statBarWidth;
            statPanelHeight = 20 + ( barHeights[1] << 1 );
            panelEdgeWidth = Math.max(dragStartY, itemWidthB) + 4;
            // 10485760 >> 16 is 160. Example: image widths 30 and 40 give panelEdgeWidth 44,
            // panelYA 116 and panelHeight 112.
            panelHeight = ( panelYA = ( 10485760 >> 16 ) - panelEdgeWidth ) - 4;
            // The shift applies to the difference, so each image is centred inside the edge width.
            // Continuing the example, dragDeltaY is 160 + 7 = 167 and itemXB is 160 + 2 = 162.
            dragDeltaY = 160 + ( panelEdgeWidth - dragStartY >> 1 );
            statBarX = 160 + ( panelEdgeWidth - itemWidthB >> 1 );
            // Continuing the example, buttonY is 160 + 44 + 58 = 262 and buttonX is 262 - 56 =
            // 206.
            buttonX = ( buttonY = 160 + panelEdgeWidth + ( panelYA >> 1 ) ) - ( panelHeight >> 1 );
            // The pan targets are 16.16 fixed point. The width is never below panelMinWidth, which
            // is 20 + 2 * 18 = 56.
            panTargetB = Math.max(statPanelWidth, statPanelHeight) << 16;
            panTargetA = 160 << 16;
            statIndex = 5000;
        } else if ( item == currentItem ) {
            statIndex = 5000;
        }
    }

    /**
     * Hiding sets the cinematic target to 32 << 16 and turns dayNightEnabled on. Showing only sets
     * the target back to 0 and leaves dayNightEnabled as it is.
     */
    public static void setHintVisible(boolean visible) {
        if ( !visible ) {
            dayNightEnabled = true;
            cinematicTarget = Math.max( -3, 32 ) << 16;
            return;
        }
        cinematicTarget = 0;
    }

    /**
     * Ignored while a dialog is already open, so the first request wins. The width is fixed at
     * 256, and the height is 12 pixels per wrapped line plus one extra line plus 6. For example, 2
     * lines give 42, which centres at x 32 and y 99. dialogKind must index dialogIcons, which
     * holds 5 entries.
     */
    private static void showDialog(int kind, int okAction, int okArg1, int okArg2, int cancelAction, int cancelArg1, int cancelArg2) {
        if ( dialogOpen ) {
            return;
        }
        dialogKind = kind;
        dialogOpen = true;
        dialogOkAction = okAction;
        dialogOkArg1 = okArg1;
        dialogOkArg2 = okArg2;
        dialogCancelAction = cancelAction;
        dialogCancelArg1 = cancelArg1;
        dialogCancelArg2 = cancelArg2;
        dialogResult = 0;
        int lineCount = TextFactory.wrapText(
                getLabel(dialogIcons[dialogKind]), -1, 250, 0);
        dialogWidth = 256;
        dialogHeight = ( lineCount + 1 ) * 12 + 6;
        currentBgm = ( 320 - dialogWidth ) >> 1;
        dialogY = ( 240 - dialogHeight ) >> 1;
        dialogInnerW = dialogWidth - 6;
        dialogInnerH = dialogHeight - 6;
        dialogInnerX = currentBgm + 3;
        dialogInnerY = dialogY + 3;
        dialogMulti = lineCount > 1;
        resetCounters2();
    }

    private static void drawDialog() {
        // dialogClosed is set by closeDialog and stays true until the next call here clears it.
        dialogClosed = false;
        if ( !dialogOpen ) {
            return;
        }
        drawStripes();
        fillPanel(currentBgm, dialogY, dialogWidth, dialogHeight, 0);
        short icon = dialogIcons[dialogKind];
        // More than one line is drawn as framed wrapped text; a single line is drawn as a plain
        // block.
        if ( dialogMulti ) {
            drawTextIndexed( dialogInnerX, dialogInnerY, dialogInnerW, dialogInnerH, icon, 0, 0, listCursor, 3, 0);
        } else {
            drawScrollingText(dialogInnerX, dialogInnerY, dialogInnerW, dialogInnerH, icon, 0);
        }
        selectTarget( 1, 0 );
    }

    /**
     * Returns true whenever a dialog is open, and clears the input even when nothing was chosen,
     * so callers can skip their own input handling that frame. A choice of 1 runs the ok action
     * and 0 runs the cancel action.
     */
    private static boolean handleDialogInput() {
        if ( !dialogOpen ) {
            return false;
        }
        int choice;
        if ( ( choice = selectTargetFlagged(
                1, 0, true ) ) == 1) {
            dialogResult = 1;
            if ( dialogOkAction != -500 ) {
                dialogResult = 2;
                if ( dialogKind == 1 ) {
                    dialogResult = 3;
                }
                // The dialog stays open here. A later closeDialog sees result 2 or 3 and closes
                // it, saving first when the result is 3.
                enterScreen(dialogOkAction, dialogOkArg1, dialogOkArg2);
            } else {
                closeDialog();
            }
        } else if ( choice == 0 ) {
            dialogResult = 1;
            if ( dialogCancelAction != -500 ) {
                dialogResult = 2;
                enterScreen(dialogCancelAction, dialogCancelArg1, dialogCancelArg2);
            } else {
                closeDialog();
            }
        }
        resetState2();
        return true;
    }

    public static boolean closeDialog() {
        if ( !dialogOpen ) {
            return false;
        }
        // Result 0 leaves the dialog open. Result 3 saves and then falls through to the normal
        // close.
        switch ( dialogResult ) {
            case 3:
                saveData();
                // falls through
            case 1:
            case 2:
                dialogOpen = false;
                resetCounters2();
                dialogClosed = true;
                break;
            default:
                break;
        }
        boolean closed = dialogResult != 0;
        dialogResult = 0;
        return closed;
    }


    /**
     * Returns count 16.16 fractions rising to 0x10000, with the last entry forced to exactly
     * 0x10000. In mode 1 with count 5, stepSize is 16384, giving 0, 16384, 32768, 49152, 65536.
     */
    public static int[] buildScaleTable(int count, int mode) {
        int[] table;
        switch ( mode ) {
            case 1:                                    // linear ramp from 0 to 1.0 (16.16)
                int steps = count;
                int[] ramp = new int[count];
                int stepSize = 0x10000 / ( steps - 1 );
                int accum = 0;
                for ( int k = 0; k < steps; k++ ) {
                    ramp[k] = accum;
                    accum += stepSize;
                }
                ramp[steps - 1] = 0x10000;
                table = ramp;
                break;
            case 2:                                    // (1 - cos) / 2 curve over 0..180 degrees
                table = buildCurveTable(count);
                break;
            case 3:                                    // sine curve over 0..90 degrees
                int[] curve;
                if ( count < 2 ) {
                    curve = new int[1];
                    curve[0] = 0x10000;
                } else {
                    steps = count;
                    curve = new int[steps];
                    // 5898240 is 90 << 16, so the angle goes from 0 to 90 degrees in 16.16. With
                    // count 3 the samples fall at 0, 45 and 90 degrees.
                    stepSize = 5898240 / ( steps - 1 );
                    accum = 0;
                    for ( int k = 0; k < steps; k++ ) {
                        int frac, whole;
                        // accum >> 8 keeps the angle in 8.8 form. whole is the integer degree, and
                        // the low 8 bits blend sinTable[whole] with the next entry. The modulo by
                        // 360 keeps nextWhole inside the table at the end.
                        int nextWhole = ( whole = ( frac = accum >> 8 ) >> 8 ) + 1;
                        curve[k] = ( cosTable[whole % 360] * ( 256 - ( frac % 256 ) ) +
                                 cosTable[nextWhole % 360] * ( frac % 256 ) ) >> 8;
                        accum += stepSize;
                    }
                    curve[steps - 1] = 0x10000;
                }
                table = curve;
                break;
            default:                                    // (1 - cos) / 2 curve over 0..180 degrees
                table = buildCurveTable(count);
                break;
        }
        return table;
    }

    /**
     * A count below 2 gives the single value 0x10000. Otherwise 11796480 (180 << 16) is split into
     * count - 1 steps. For example, count 5 samples 0, 45, 90, 135 and 180 degrees, interpolating
     * cosTable the same way as the sine branch. Subtracting from 0x10000 and halving gives the
     * rising curve.
     */
    private static int[] buildCurveTable(int count) {
        int[] table;
        if ( count < 2 ) {
            table = new int[1];
            table[0] = 0x10000;
        } else {
            table = new int[count];
            int stepSize = 11796480 / ( count - 1 );
            int accum = 0;
            for ( int k = 0; k < count; k++ ) {
                int frac, whole;
                int nextWhole = ( whole = ( frac = accum >> 8 ) >> 8 ) + 1;
                table[k] = ( 0x10000 - ( ( sinTable[whole % 360] * ( 256 - ( frac % 256 ) ) +
                              sinTable[nextWhole % 360] * ( frac % 256 ) ) >> 8 ) ) >> 1;
                accum += stepSize;
            }
            table[count - 1] = 0x10000;
        }
        return table;
    }

    /**
     * Clears the record of which sets have been started, as hasAnimFlag reports it.
     */
    private static void resetAnim() {
        animSet = 0;
        animFlags = 0;
        animNextState = -1;
    }

    private static boolean hasAnimFlag(int bit) {
        if ( ( animFlags & ( 1 << bit ) ) != 0 ) {
            return true;
        }
        return false;
    }

    /**
     * A set of -1 only adopts animNextState. Any other set restarts at its first text page.
     * animSubStep -1 makes the first timeout in updateGame select segment 0. Zeroing the clock
     * makes that page last just over 10000 units.
     */
    private static void startAnim(int set) {
        resetFrameTimer();
        if ( set == -1 ) {
            animState = animNextState;
            return;
        }
        if ( set != 0 ) {
            startSound( 14, 1 );
        }
        animState = 0;
        animSet = (byte) set;
        animFlags |= (short) (1 << set);
        animStep = 0;
        animSubStep = -1;
        TextFactory.loadPack( 7 );
        animFrame4 = (short) bossPatternsB[animSet][0];
        resetFrameTimer();
        clockDeadline = 0;
        clockNow = 0;
    }

    /**
     * itemOwner and itemSerial become the screen and argument passed to enterScreen when
     * updateGame finishes the cutscene.
     */
    private static void queueAction(int action, int arg1, int serialIn, int arg3) {
        itemRarity = (byte) action;
        itemOwner = (byte) arg1;
        itemSerial = serialIn;
        itemScore = 0;
        clockNow = 0;
    }

    /**
     * Only acts once updateGame has set animState to 2, releasing the slot that startAnim
     * selected.
     */
    private static void finishAnim() {
        if ( animState != 2 ) {
            return;
        }
        TextFactory.unloadPack( 7 );
        releaseBuffers();
    }

    private static void updateCutscene() {
        updateFrameTiming();
        int finished = 0;
        // The page timeout alone steps through the set: first each entry of animTable, then, once
        // animSubStep has run past them, each remaining text page. Because animSubStep is not
        // reset, every later timeout moves to the next page or ends the cutscene.
        if ( animState == 0 && ( clockNow - clockDeadline ) > 10000 ) {
            if ( ++animSubStep >= animTable[animSet].length ) {
                if ( ++animStep < bossPatternsB[animSet].length ) {
                    animNextState = 0;
                    advanceAnimFrame();
                } else {
                    finished = 1;
                }
            } else {
                animNextState = 1;
                releaseBuffers();
                short frameId;
                // Reloading is skipped when the same segment id is already loaded. The resource is
                // read in this order: end time, shape ids, part count, clip slot count, then the
                // track records.
                if ( ( frameId = animTable[animSet][animSubStep] ) != currentSegmentId ) {
                    // load the new segment's shapes, parts and tracks
                    currentSegmentId = frameId;
                    clearProperties();
                    seekFile(frameId);
                    segmentEnd = readShort();
                    propExtra = new short[readShort()];
                    for ( int i = 0; i < propExtra.length; i++ ) {
                        propExtra[i] = readShort();
                    }
                    short partCount;
                    partCount = readShort();
                    short countA, countB;
                    countA = countB = partCount;
                    partShape = new short[countA];
                    partX = new short[countB];
                    partY = new short[countB];
                    partAngle = new short[countB];
                    partScale = new short[countB];
                    partOrder = new short[countB];
                    partFlip = new boolean[countB];
                    partVisible = new boolean[countB];
                    for ( int i = 0; i < partShape.length; i++ ) {
                        partShape[i] = 0;
                        partX[i] = 0;
                        partY[i] = 0;
                        // The default 4096 becomes 0x10000 after the << 4 in the draw code.
                        // partScale 0 selects table entry 0 and the axis-aligned rectangle path.
                        partAngle[i] = 4096;
                        partScale[i] = 0;
                        partOrder[i] = (short) i;
                        partFlip[i] = false;
                        partVisible[i] = true;
                    }
                    short segCount;
                    clipData = new short[ segCount = readShort() ];
                    segmentData = new short[ segCount = readShort() ];
                    for ( int i = 0; i < segCount; i++ ) {
                        segmentData[i] = readShort();
                    }
                    // The array is allocated only on the first load, and it is reused after that.
                    if (propBytes == null) {
                        propBytes = new byte[propExtra.length][];
                    }
                    // shapes with the same id share their data
                    for ( int i = 0; i < propExtra.length; i++ ) {
                        propBytes[i] = null;
                        for ( int j = 0; j < i; j++ ) {
                            if ( propExtra[i] == propExtra[j] ) {
                                propBytes[i] = propBytes[j];
                                break;
                            }
                        }
                        if ( propBytes[i] == null ) {
                            propBytes[i] = readFileBytes(propExtra[i]);
                        }
                    }
                    segmentIndex = 0;
                    elapsedTime = 0;
                    segmentTicks = 0;
                    for ( int i = 0; i < clipData.length; i++ ) {
                        clipData[i] = -1;
                    }
                }
                clockDeadline = clockNow + frameTime;
                enterScreen(15, -1, -1);
            }
        }
        // segmentTicks adds frameDelay each frame and elapsedTime is a tenth of it, so the default
        // 40 moves the segment forward 4 time units per frame.
        if ( animState == 1 ) {
            int frameDelayCopy = frameTime;
            elapsedTime = ( segmentTicks += frameDelayCopy ) / 10;
            // Runs the parked records again each frame and frees a slot once elapsedTime reaches
            // that record's end time at offset +3.
            for ( int i = 0; i < clipData.length; i++ ) {
                if ( clipData[i] >= 0 ) {
                    stepTrack(clipData[i]);
                    if ( elapsedTime >= segmentData[clipData[i] + 3] ) {
                        clipData[i] = -1;
                    }
                }
            }
            // Starts every record whose start time has been reached, in list order. A 5-short
            // record that is still running is parked in the first free slot. When no slot is free
            // it runs only this once.
            while ( segmentIndex < segmentData.length && elapsedTime >= segmentData[segmentIndex + 1] ) {
                if ( stepTrack(segmentIndex) ) {
                    if ( elapsedTime < segmentData[segmentIndex + 3] ) {
                        for ( int i = 0; i < clipData.length; i++ ) {
                            if ( clipData[i] == -1 ) {
                                clipData[i] = (short) segmentIndex;
                                break;
                            }
                        }
                    }
                    segmentIndex += 5;
                    continue;
                }
                segmentIndex += 3;
            }
            // The segment ends by time alone. The next step shows the set's next text page, or the
            // cutscene finishes when no page is left.
            if ( ( elapsedTime >= segmentEnd ? 1 : 0 ) != 0 ) {
                if ( ++animStep >= bossPatternsB[animSet].length ) {
                    finished = 1;
                } else {
                    animNextState = 0;
                    advanceAnimFrame();
                }
            }
        }
        clearScreen();
        setClip( 28, 36, 264, 168 );
        if ( animState == 0 ) {
            drawTextWrapped( 28, 36, 264, 168, animFrame4, 2, true );
        } else if ( animState == 1 ) {
            int originY = 120;
            int originX = 160;
            // Each part's offset is scaled around (160, 120). cosV and sinV combine the part's
            // size factor with the table angle picked by partScale. Shape points are rotated as
            // (cos x - sin y, sin x + cos y) and shifted right 16 bits. A flipped part negates x
            // before rotation, which mirrors it.
            for ( int i = 0; i < partOrder.length; i++ ) {
                short idx = partOrder[i];
                if ( partVisible[idx] ) {
                    int px = originX + ( fixedMul(partX[idx], 51904512 ) >> 16 );
                    int py = originY + ( fixedMul(partY[idx], 51904512 ) >> 16 );
                    int angle = fixedMul( ( partAngle[idx] & 0xFFFF ) << 4, 64880 );
                    byte[] shapeData = propBytes[partShape[idx]];
                    short scale = partScale[idx];
                    boolean flip = partFlip[idx];
                    short scaleCopy = scale;
                    int angleCopy = angle;
                    int pyCopy = py;
                    int pxCopy = px;
                    byte[] shapeCopy = shapeData;
                    // Byte 0 of the shape data is skipped. Each opcode is followed by its own
                    // signed operands.
                    int k = 1;
                    int cosV = fixedMul(angleCopy, sinTable[scaleCopy]);
                    int sinV = fixedMul(angleCopy, cosTable[scaleCopy]);
                    // shape opcodes: 0 colour, 1 circle, 2 triangle, 3 quad or rectangle, 4 line
                    while ( k < shapeCopy.length ) {
                        switch ( shapeCopy[k] ) {
                            case 0:
                                setRgbColor( shapeCopy[k + 1] & 0xFF, shapeCopy[k + 2] & 0xFF, shapeCopy[k + 3] & 0xFF );
                                k += 4;
                                continue;
                            case 1: {
                                // Despite the local names, the first operand is the centre's x
                                // offset, the second its y offset and the third half the diameter
                                // before scaling.
                                int radius = shapeCopy[k + 1];
                                byte bx = shapeCopy[k + 2];
                                byte by = shapeCopy[k + 3];
                                k += 4;
                                if ( flip ) {
                                    radius = -radius;
                                }
                                int d2 = ( by * angleCopy << 1 ) >> 16;
                                int ay = pyCopy + ( ( sinV * radius + cosV * bx ) >> 16 );
                                int ax = pxCopy + ( ( cosV * radius - sinV * bx ) >> 16 );
                                int half = d2 >> 1;
                                graphics.fillArc( ax - half, ay - half, d2, d2, 0, 360 );
                                continue;
                            }
                            case 2: {
                                k++;
                                int x1 = shapeCopy[k++];
                                byte y1 = shapeCopy[k++];
                                int x2 = shapeCopy[k++];
                                byte y2 = shapeCopy[k++];
                                int x3 = shapeCopy[k++];
                                byte y3 = shapeCopy[k++];
                                if ( flip ) {
                                    x1 = -x1;
                                    x2 = -x2;
                                    x3 = -x3;
                                }
                                fillTriangleClipped(  pxCopy + ( ( cosV * x1 - sinV * y1 ) >> 16 ), pyCopy + ( ( sinV * x1 + cosV * y1 ) >> 16 ), pxCopy + ( ( cosV * x2 - sinV * y2 ) >> 16 ),
                                        pyCopy + ( ( sinV * x2 + cosV * y2 ) >> 16 ), pxCopy + ( ( cosV * x3 - sinV * y3 ) >> 16 ), pyCopy + ( ( sinV * x3 + cosV * y3 ) >> 16 ));
                                continue;
                            }
                            case 3: {
                                k++;
                                int x1 = shapeCopy[k++];
                                byte y1 = shapeCopy[k++];
                                int x2 = shapeCopy[k++];
                                byte y2 = shapeCopy[k++];
                                int x3 = shapeCopy[k++];
                                byte y3 = shapeCopy[k++];
                                if ( flip ) {
                                    x1 = -x1;
                                    x2 = -x2;
                                    x3 = -x3;
                                }
                                // A quad with rotation index 0 skips its fourth corner. It is
                                // drawn as a rectangle from corner 1, with width taken from corner
                                // 2 and height from corner 3. Any other rotation splits it into
                                // triangles 1-2-3 and 1-3-4.
                                if ( scaleCopy != 0 ) {
                                    int x4 = shapeCopy[k++];
                                    byte y4 = shapeCopy[k++];
                                    if ( flip ) {
                                        x4 = -x4;
                                    }
                                    int q1 = pxCopy + ( ( cosV * x1 - sinV * y1 ) >> 16 );
                                    int q2 = pyCopy + ( ( sinV * x1 + cosV * y1 ) >> 16 );
                                    int q3 = pxCopy + ( ( cosV * x2 - sinV * y2 ) >> 16 );
                                    int q4 = pyCopy + ( ( sinV * x2 + cosV * y2 ) >> 16 );
                                    int q5 = pxCopy + ( ( cosV * x3 - sinV * y3 ) >> 16 );
                                    int q6 = pyCopy + ( ( sinV * x3 + cosV * y3 ) >> 16 );
                                    int q7 = pxCopy + ( ( cosV * x4 - sinV * y4 ) >> 16 );
                                    int q8 = pyCopy + ( ( sinV * x4 + cosV * y4 ) >> 16 );
                                    fillTriangleClipped(  q1, q2, q3, q4, q5, q6 );
                                    fillTriangleClipped(  q1, q2, q5, q6, q7, q8 );
                                    continue;
                                }
                                // unrotated: drawn as an axis-aligned rectangle
                                k += 2;
                                fillRect(pxCopy + ( ( x1 * angleCopy ) >> 16 ), pyCopy + ( ( y1 * angleCopy ) >> 16 ), ( ( ( x2 - x1 ) * angleCopy ) >> 16 ) + 1, ( ( ( y3 - y1 ) * angleCopy ) >> 16 ) + 1);
                                continue;
                            }
                            case 4: {
                                int x1 = shapeCopy[k + 1];
                                byte y1 = shapeCopy[k + 2];
                                int x2 = shapeCopy[k + 3];
                                byte y2 = shapeCopy[k + 4];
                                k += 5;
                                if ( flip ) {
                                    x1 = -x1;
                                    x2 = -x2;
                                }
                                drawLine( pxCopy + ( ( cosV * x1 - sinV * y1 ) >> 16 ), pyCopy + ( ( sinV * x1 + cosV * y1 ) >> 16 ),
                                        pxCopy + ( ( cosV * x2 - sinV * y2 ) >> 16 ), pyCopy + ( ( sinV * x2 + cosV * y2 ) >> 16 ) );
                                continue;
                            }
                            default:
                                continue;
                        }
                    }
                }
            }
        }
        resetClip();
        drawFrame(  28, 36, 264, 168);
        int choice;
        // Button 4 skips ahead: on a text page it moves the clock past the timeout, and during a
        // segment it sets the end time to 0. Both take effect on the next frame. Button 5 ends the
        // cutscene at once.
        if ( ( choice = selectTargetFlagged(4, 5, true) ) == 4 ) {
            if ( animState == 0 ) {
                clockNow += 10000;
            } else if ( animState == 1 ) {
                segmentEnd = 0;
            }
        } else if ( choice == 5 ) {
            finished = 1;
        }
        // State 2 stops further steps and lets finishAnim release its slot. Control goes to the
        // screen stored by queueAction.
        if ( finished != 0 ) {
            animState = 2;
            byte doneAction = itemOwner;
            int doneArg = itemSerial;
            enterScreen(doneAction, doneArg, 1);
        }
        clockNow += frameTime;
        renderFrame();
    }

    /**
     * Shows the text page for the current animStep. Setting the deadline to now plus frameDelay
     * restarts the 10000-unit page timeout.
     */
    private static void advanceAnimFrame() {
        animFrame4 = (short) bossPatternsB[animSet][animStep];
        clockDeadline = clockNow + frameTime;
        enterScreen(15, -1, -1);
    }

	// ---------------- members from Device.8.java ----------------
/*
 * Runs one frame of game logic and drawing for a J2ME GameCanvas, with nearly all state held in
 * static fields that every method reads and writes. Four-slot notice queue, music switching and
 * level teardown support updateGame, the per-frame step. updateGame advances animators and script
 * interpreters, drains a three-entry action queue, and moves a 16.16 fixed-point pointer with
 * friction and target homing. It then eases the camera and HUD panels and decays unit stats every
 * 500 time units. Finally it branches on lives into pointer, list or plain-update handling before
 * drawing the dialog and frame.
 */
/**
 * Positions, velocities and camera values marked with << 16 or >> 16 are 16.16 fixed point, so
 * 65536 is 1.0; the shared statics must be set up by level loading before updateGame runs.
 */

	/**
	 * Writes the notice into slot bestScore, then wraps the write index modulo 4; for example
	 * bestScore 3 writes slot 3 and the next write goes to slot 0. Returns false, storing nothing,
	 * when four notices are already pending.
	 */
	public static boolean enqueueNotice(int type, int arg1, int arg2, int duration) {
		if (charState < 4) {
			messageTypes[messageHead] = (byte) type;
			charXs[messageHead] = (short) arg1;
			messageParams[messageHead] = (short) arg2;
			charFrames[messageHead] = (short) duration;
			messageHead = (messageHead + 1) % 4;
			charState++;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares the elapsed time against the duration of the entry at charIndex before adding dt,
	 * so enterScreen(3, 0, -1) runs on the first call after the duration has been reached. With no
	 * pending notices the timer is held at zero so the next notice is timed from scratch. This
	 * method never changes charIndex or charState itself.
	 */
	private static void tickQueueTimer(int dt) {
		if (charState > 0) {
			if (bonus >= charFrames[charIndex]) {
				bonus = 0;
				enterScreen(3, 0, -1);
			}
			bonus = bonus + dt;
		} else {
			bonus = 0;
		}
	}

	private static void updateMusic() {
		int stageType;
		// Does nothing while the stage type is unchanged, so tracks are only restarted on a change
		// of stage.
		if ((stageType = getStageType()) != charTarget) {
			// All three tracks are stopped before one is started, which leaves at most one of 9,
			// 10 and 11 playing.
			MusicPlayer.stop(9);
			MusicPlayer.stop(10);
			MusicPlayer.stop(11);
			charTarget = -1;
			// Type 0 maps to track 9, type 1 to track 10, and any other value to track 11.
			if (stageType == 0) {
				MusicPlayer.play(9, -1);
			} else if (stageType == 1) {
				MusicPlayer.play(10, -1);
			} else {
				MusicPlayer.play(11, -1);
			}
			charTarget = stageType;
			return;
		}
	}

	private static void releaseLevel() {
		// State is cleared first, before any player or array is dropped.
		clearQueue();
		if (units != null) {
			int num = 21;
			// The pre-decrement visits indices 20 down to 0; index 0 is skipped, so the leader
			// unit survives a level release.
			while (--num >= 0) {
				int idx = num;
				if (playerCount >= 0 && idx != 0 && units[idx] != null) {
					units[idx].detach();
					units[idx] = null;
					playerCount--;
					// Collection is requested after every released unit.
					requestGc();
				}
			}
		}
		// These per-actor arrays are nulled, so the next level load must rebuild them before
		// updateGame runs again.
		bytesE = null;
		posY = null;
		posX = null;
		drawOrder = null;
		entitySize = null;
		entityKind = null;
		entityResource = null;
		actorRecord = null;
		spriteY = null;
		spriteX = null;
		actorMode = null;
		entityFlags = null;
		slotBits = null;
		entityFrames = null;
		// Releases the three images named by optionKinds.
		for (int j = 0; j < 3; j++) {
			releaseImage(memberIds[j]);
		}
		cellMasks = null;
		tileFlags = null;
		setPaused(true);
		requestGc();
	}

	private static void updateGame() {
		// The start sound is chosen on the sixth call. For a currentLevel outside 0..6
		// soundEnabled stays false, so the check repeats on every later frame.
		if (!soundEnabled && ++frameTick > 5) {
			switch (currentLevel) {
				case 0: {
					playSound(11);
					soundEnabled = true;
					break;
				}
				case 1: {
					playSound(8);
					soundEnabled = true;
					break;
				}
				case 2: {
					playSound(7);
					soundEnabled = true;
					break;
				}
				case 3: {
					playSound(12);
					soundEnabled = true;
					break;
				}
				case 4: {
					playSound(8);
					soundEnabled = true;
					break;
				}
				case 5: {
					playSound(10);
					soundEnabled = true;
					break;
				}
				case 6: {
					playSound(9);
					soundEnabled = true;
					break;
				}
				default:
					break;
			}
		}
		toggleBlink();
		boolean dialogActive = handleDialogInput();
		updateFrameTiming();
		int delta;
		// The same step drives every timer this frame, so changing frameDelay speeds up or slows
		// down everything together.
		int step = delta = frameTime;
		activeScreen.advance(step);
		nextScreen.advance(step);
		// While a region and slot are active, effects run once when autoFire is set. Every 1000
		// units, each entry of kind 2 in the slot fires trigger type 2 with the id stored at index
		// 1 of its path entry.
		if (currentQuest != -1 && currentStep != -1) {
			if (autoFire) {
				autoFire = false;
				runCurrentEffects();
			}
			if ((slotDelay -= step) <= 0) {
				slotDelay = 1000;
				int count = spawnTable[currentQuest][currentStep].length;
				for (int j = 0; j < count; j++) {
					if (spawnTable[currentQuest][currentStep][j] == 2) {
						short id = pathTable[currentQuest][currentStep][j][1];
						fireTriggers(2, id, countNeighbors(0, id), -1, -1);
					}
				}
			}
		}
		int advanceBy = delta;
		eventSink.advance(advanceBy);
		ScriptInterpreter first;
		(first = items[0]).advance(advanceBy);
		ScriptInterpreter head = first;
		short[] shields = queuedActions;
		short[] anims = queuedTargets;
		byte[] colorRs = queuedFirstArgs;
		byte[] colorGs = queuedSecondArgs;
		byte[] colorBs = queuedThirdArgs;
		short headTarget = head.getTarget();
		// shields, anims and the three color arrays form a queue of up to three pending actions,
		// with pathLength as the count. When the leader goes idle, the entries shift down by one
		// and the vacated anim is set to -1. For example pathLength 3 becomes 2, entries 1 and 2
		// move to 0 and 1, and the new head is started.
		if (pathLength > 0) {
			if (inputEnabled) {
				if (units[0].canAct()) {
					pathLength--;
					for (int k = 0; k < 2; k++) {
						shields[k] = shields[k + 1];
						anims[k] = anims[k + 1];
						colorRs[k] = colorRs[k + 1];
						colorGs[k] = colorGs[k + 1];
						colorBs[k] = colorBs[k + 1];
					}
					anims[pathLength] = -1;
					if (pathLength > 0)
						issueAction(shields[0], anims[0], colorRs[0], colorGs[0], colorBs[0]);
				} else if (shields[0] != head.getTarget()) {
				}
			}
		} else if (!head.isSpecial() && head.isUnblocked()) {
			shields[0] = headTarget;
			anims[0] = toInternalIndex(head.currentEntity);
			colorRs[0] = head.params[0];
			colorGs[0] = head.params[1];
			colorBs[0] = head.params[2];
			pathLength = 1;
		}
		// While the lead has a target, the first queued entity is selected if it is dynamic.
		// Otherwise input is re-enabled in modes 0 and 1 and the lead jumps to position 30.
		if (first.getTarget() != -1) {
			if (isEntityDynamic(queuedTargets[0]))
				selectItem(toExternalIndex(queuedTargets[0]));
		} else {
			if (!isInputEnabled() && (gameMode == 0 || gameMode == 1))
				setInputEnabled(true);
			first.jumpTo(30);
		}
		// In every mode except 3, the interpreters of units bytesE[1..6] also advance.
		if (gameMode != 3) {
			ScriptInterpreter[] os = items;
			for (int k = 1; k < 7; k++) {
				os[bytesE[k]].advance(advanceBy);
			}
		}
		boolean wasBonus = bonusPending;
		int itemPending;
		// The whole simulation block below runs only when no item timer is pending (itemRarity <
		// 0) and no bonus dialog is waiting.
		if ((itemPending = itemRarity >= 0 ? 1 : 0) == 0 && !wasBonus) {
			int fd = frameTime;
			int dt4 = fd;
			int dt5 = fd;
			int dt6 = fd;
			// coinCount and cursorSlot are the pointer velocity. With no input and no homing,
			// friction applies: below 104856 (about 1.6) the velocity snaps to zero, otherwise it
			// moves 52428 (about 0.8) toward zero. For example 200000 becomes 147572.
			if (accelX == 0 && accelY == 0 && !soundOn) {
				if (Math.abs(coinCount) < 104856)
					coinCount = 0;
				else if (coinCount > 0)
					coinCount = coinCount - 52428;
				else if (coinCount < 0)
					coinCount = coinCount + 52428;
				if (Math.abs(cursorSlot) < 104856)
					cursorSlot = 0;
				else if (cursorSlot > 0)
					cursorSlot = cursorSlot - 52428;
				else if (cursorSlot < 0)
					cursorSlot = cursorSlot + 52428;
				// While a target is focused, the pointer anchor is pinned to its hotspot. For
				// indices below lives3 the offset comes from the record word at +9, low byte x and
				// high byte y, both signed, with x negated when actorMode bit 8 is set. Higher
				// indices use Unit.offsetX and Unit.offsetY at index sIdx - lives3.
				if (focusIcon >= 0) {
					short tgtB = focusIcon;
					int[] dcLocal = keyPressTimes;
					short sIdx = tgtB;
					short sx = spriteX[sIdx];
					short sy = spriteY[sIdx];
					int px, py;
					if (sIdx < objectCount) {
						short rec;
						int dx = (byte) (rec = recordData[actorRecord[sIdx] + 9]) << 7 >> 7;
						px = sx + ((actorMode[sIdx] & 8) != 0 ? -dx : dx);
						py = sy + ((byte) (rec >> 8 & 0xff) << 7 >> 7);
					} else {
						int dk = sIdx - objectCount;
						px = sx + Unit.offsetX[dk];
						py = sy + Unit.offsetY[dk];
					}
					dcLocal[0] = px;
					dcLocal[1] = py;
					anchorX = keyPressTimes[0] << 16;
					anchorY = keyPressTimes[1] << 16;
				}
			} else {
				// An acceleration opposing the current velocity is quadrupled, so reversing is
				// faster than speeding up. The velocity then gains accel times half the frame
				// step.
				if (accelX > 0 && coinCount < 0 || accelX < 0 && coinCount > 0)
					accelX <<= 2;
				if (accelY > 0 && cursorSlot < 0 || accelY < 0 && cursorSlot > 0)
					accelY <<= 2;
				coinCount = coinCount + accelX * (dt6 >> 1);
				cursorSlot = cursorSlot + accelY * (dt6 >> 1);
			}
			// Velocity is capped at ±16777 (about 0.256). The anchor moves by velocity times step
			// and stays 943718 (about 14.4) inside 0 and originX or originY. At the cap with step
			// 40 that is 671080, about 10.24 units per frame.
			coinCount = clamp(coinCount, -16777, 16777);
			cursorSlot = clamp(cursorSlot, -16777, 16777);
			anchorX = clamp(anchorX + coinCount * dt6, 943718,
					backgroundColor - 943718);
			anchorY = clamp(anchorY + cursorSlot * dt6, 943718,
					mapHeightFixed - 943718);
			// Acceleration is cleared every frame unless homing, so motion needs fresh input on
			// each call.
			if (!soundOn)
				accelY = accelX = 0;
			boolean stop = false;
			// Both timers count down only while something is focused. holdTimer crossing zero, or
			// losing focus, turns the tooltip off.
			if (focusIcon != -1) {
				if (actionCooldown > 0)
					actionCooldown -= dt5;
				if (holdTimer > 0 && (holdTimer -= dt5) <= 0)
					stop = true;
				if (!soundOn && !autoPlay && holdTimer == 0) {
					short tgtC = focusIcon;
					boolean pick;
					// The caption is looked up only when the focus differs from the one remembered
					// in cursorX2, so each focus change shows the tooltip once. Dynamic entities
					// use the table value at index tgtC - lives3. Others need bit 2 of
					// getRecordMinX to show anything. The box is text width plus 10 wide and 17
					// high, shown for 1000 units.
					if (cursorX2 != tgtC) {
						cursorX2 = tgtC;
						cursorY = 0;
						if (isEntityDynamic(tgtC)) {
							cursorY = getTableValue(tgtC - objectCount);
							cursorWidth = (byte) (TextFactory.getTextWidth(getLabel(cursorY), 1) + 10);
							cursorHeight = 17;
							pick = true;
						} else if ((getRecordMinX(tgtC) & 2) == 0) {
							pick = false;
						} else {
							cursorY = getRecordMinY(tgtC);
							cursorWidth = (byte) (TextFactory.getTextWidth(getLabel(cursorY), 1) + 10);
							cursorHeight = 17;
							pick = true;
						}
					} else {
						pick = false;
					}
					if (pick) {
						holdTimer = 1000;
						autoPlay = true;
					}
				}
			} else {
				stop = true;
			}
			if (stop)
				autoPlay = false;
			// While homing toward (animPhase, animPhase2), a negative dot product of remaining
			// offset and velocity means the pointer has passed the goal. It then snaps onto the
			// goal and all motion is zeroed.
			if (soundOn) {
				keyPressTimes[0] = animPhase - anchorX;
				keyPressTimes[1] = animPhase2 - anchorY;
				keyReleaseTimes[0] = coinCount;
				keyReleaseTimes[1] = cursorSlot;
				if (dotProduct(keyPressTimes, keyReleaseTimes) < 0) {
					soundOn = false;
					anchorX = animPhase;
					anchorY = animPhase2;
					cursorSlot = coinCount = accelY = accelX = 0;
				}
			}
			// Focus is dropped once homing has ended, the cooldown has run out and a direction is
			// held.
			if (!soundOn && actionCooldown <= 0 && (charTimer != 0 || charSpeed != 0)) {
				focusIcon = -1;
				actionCooldown = 0;
			}
			if (focusIcon != -1)
				setAnimFrame(1);
			else
				setAnimFrame(0);
			int dt8 = dt4;
			int dt9 = dt4;
			short[] spriteFlags = actorMode;
			short[] entityPlayers = entityResource;
			short[] entityStates = entityKind;
			boolean[] alive = hasAnimation;
			Animation[] animators = entityAnimators;
			// Actors with actorMode bit 0x10 clear and state bit 2 set are animated. Alive ones
			// tick every matching entry of the ten-slot active animator table and remove finished
			// entries; the continue skips their own animator.
			int unitCount = objectCount;
			while (--unitCount >= 0) {
				if ((spriteFlags[unitCount] & 0x10) == 0 && (entityStates[unitCount] & 2) != 0) {
					if (alive[unitCount]) {
						short sid = toExternalIndex(unitCount);
						int dtLocal = dt9;
						short sid2 = sid;
						for (int q = 0; q < 10; q++) {
							if (animEntityIds[q] == sid2) {
								animations[q].advance(dtLocal);
								if (animations[q].isFinished())
									removeEntity(animEntityIds[q]);
							}
						}
						continue;
					}
					animators[entityPlayers[unitCount]].advance(dt9);
				}
			}
			for (int q = 0; q < 7; q++)
				units[bytesE[q]].updateMovement(dt9);
			int dt10 = dt8;
			Unit[] playerList = units;
			// Every time rotationTimer passes 3000, units 1..6 are refreshed. Those without flag
			// 647 are cleared; the rest get buildMask bits, minus bit 4 while scrolling. A zero
			// mask leaves the status untouched.
			if ((rotationTimer = rotationTimer + dt10) > 3000) {
				rotationTimer = 0;
				for (int q = 1; q < 7; q++) {
					byte pi = bytesE[q];
					if (!playerList[pi].checkConditions(647)) {
						playerList[pi].clearPending();
					} else {
						int flags = buildMask(pi);
						if (isPaused())
							flags &= ~4;
						if (flags != 0)
							playerList[pi].addPending(flags);
					}
				}
			}
			Unit leader = playerList[0];
			// During firstRun, specialTimer stops growing once past 20000, and from then on the
			// leader gets its status mask whenever idle, with bits 1, 2 and 4 removed while
			// scrolling. Outside firstRun the leader status is cleared every frame.
			if (firstRun) {
				if ((specialTimer > 20000 ? 1 : 0) != 0) {
					if (leader.canAct()) {
						int flags = buildMask(0);
						if (isPaused())
							flags &= ~7;
						leader.addPending(flags);
					}
				} else {
					specialTimer += dt10;
				}
			} else {
				leader.clearPending();
			}
			// The leader, at bytesE[0], is animated only during firstRun.
			int startIdx = firstRun ? 0 : 1;
			for (int q = startIdx; q < 7; q++)
				playerList[bytesE[q]].advance(dt10);
			// dirtyFlags bit 2 asks for actors flagged 0x40 to be reprojected. setPosition leaves
			// its result in cursorX3 and cursorY2, which become the sprite coordinates. Bit 1 is
			// raised if any actor changed, and bit 2 is always cleared.
			if ((dirtyFlags & 2) != 0) {
				short[] flagsArr = actorMode;
				int[] xArr = posX;
				int[] yArr = posY;
				short[] sxArr = spriteX;
				short[] syArr = spriteY;
				boolean changed = false;
				int unitCount4 = objectCount;
				while (--unitCount4 >= 0) {
					if ((flagsArr[unitCount4] & 0x40) != 0) {
						changed = true;
						flagsArr[unitCount4] &= ~0x40;
						setPosition(xArr[unitCount4], yArr[unitCount4]);
						sxArr[unitCount4] = cursorX3;
						syArr[unitCount4] = cursorY2;
					}
				}
				if (changed)
					dirtyFlags |= 1;
				dirtyFlags &= ~2;
			}
			int camX, camY;
			// The camera focus is chosen by currentMenu: -1 follows the pointer and -2 is fixed at
			// (160, 120). An actor index uses its position minus bounds bytes shifted by 14 (a
			// quarter unit each), with the bytes swapped when flipped, then projected. Other
			// indices use the sprite position raised by 40.
			if (currentMenu == -1) {
				camX = anchorX;
				camY = anchorY;
			} else if (currentMenu == -2) {
				camX = 10485760;
				camY = 7864320;
			} else if (currentMenu < objectCount) {
				int ax = posX[currentMenu];
				int ay = posY[currentMenu];
				int bounds = entitySize[currentMenu] & 0xffff;
				int fx, fy;
				if ((actorMode[currentMenu] & 8) != 0) {
					fx = ax - ((bounds >> 8 & 0xff) << 14);
					fy = ay - ((bounds & 0xff) << 14);
				} else {
					fx = ax - ((bounds & 0xff) << 14);
					fy = ay - ((bounds >> 8 & 0xff) << 14);
				}
				setPosition(fx, fy);
				camX = cursorX3 << 16;
				camY = cursorY2 << 16;
			} else {
				camX = spriteX[currentMenu] << 16;
				camY = spriteY[currentMenu] - 40 << 16;
			}
			cameraYFixed = camY;
			// Subtracting 160 and 120 (as 16.16) puts the focus at the centre of the view. A
			// nonzero blinkTicks or hintCount shifts it by 160 or 120 minus its own magnitude, in
			// the direction of its sign.
			int tx = camX - 10485760;
			int ty = camY - 7864320;
			if (blinkTicks != 0)
				tx += blinkTicks > 0 ? 10485760 - blinkTicks : -(10485760 + blinkTicks);
			if (hintCount != 0)
				ty += hintCount > 0 ? 7864320 - hintCount : -(7864320 + hintCount);
			int clampX = clamp(tx, 0, cameraX3);
			int clampY = clamp(ty, 0, cameraY4);
			int dxCam = clampX - cameraX2;
			int dyCam = clampY - cameraY3;
			int absDx = dxCam >= 0 ? dxCam : -dxCam;
			int absDy = dyCam >= 0 ? dyCam : -dyCam;
			// Differences under 314572 (about 4.8) are ignored so the camera does not creep.
			// Larger ones move by 3 times the difference scaled by frameDelay2, and dirty records
			// that the camera is moving.
			if (absDx < 314572)
				dxCam = 0;
			if (absDy < 314572)
				dyCam = 0;
			int stepX = 0, stepY = 0;
			if (dxCam == 0 && dyCam == 0) {
				dirty = false;
			} else {
				stepX = fixedMul(frameDelay2, fixedMul(dxCam, 196608));
				stepY = fixedMul(frameDelay2, fixedMul(dyCam, 196608));
				dirty = true;
			}
			cameraX2 = clamp(cameraX2 + stepX, 0, cameraX3);
			cameraY3 = clamp(cameraY3 + stepY, 0, cameraY4);
			int dt12 = dt4;
			// Whole multiples of 1000 move into bonusLevel and the remainder is kept; for example
			// 2040 adds 2 and leaves 40.
			if ((spawnTick = spawnTick + dt4) > 1000) {
				int secs = spawnTick / 1000;
				spawnTick = spawnTick - secs * 1000;
				bonusLevel += secs;
			}
			// Mode 2 excludes the leader from stat decay.
			int lifeFlag = gameMode == 2 ? 1 : 0;
			int dt13 = dt12;
			if (!dayNightEnabled) {
				count += dt13;
				if (dialogCount > 0)
					dialogCount = Math.max(0, dialogCount - dt13);
				// Every 500 units each unit's three stats in dialogTable change. Each stat uses an
				// eight-short group of dialogShortsE: the rate at +1 plus a random -12..0,
				// multiplied by +6 when below the +4 threshold or by +7 when above +5. Stats keep
				// 8 fractional bits, so the clamp 25600 is 100.0.
				if (count > 500) {
					count = 0;
					short[] shortsE = dialogShortsE;
					int ci = 7;
					while (--ci >= 0) {
						byte who = bytesE[ci];
						if (lifeFlag != 0 && who == 0 || items[who] != null && items[who].getTarget() == 0)
							continue;
						short[] vals = dialogTable[who];
						int vi = 0;
						int si = 0;
						while (vi < 3) {
							// In level 6 the second stat of non-leader units is left unchanged.
							if (who == 0 || currentLevel != 6 || vi != 1) {
								int change = (shortsE[si + 1] << 8) + randomBetween(-12, 0);
								short cur;
								if ((cur = vals[vi]) < shortsE[si + 4]) {
									change = fixedMul(change, shortsE[si + 6] << 8);
								} else if (cur > shortsE[si + 5])
									change = fixedMul(change, shortsE[si + 7] << 8);
								vals[vi] = (short) clamp(cur + (change >> 8), 0, 25600);
								if (who == 0) {
									int axis = vi;
									short st;
									// Leader checks apply only when the lead target is neither 0
									// nor 2; otherwise dialogCount is refilled to 10000, holding
									// off the reset below.
									if ((st = items[0].getTarget()) != 0 && st != 2) {
										if (dialogCount <= 0) {
											short[] hv;
											// If either of the leader's first two stats is zero
											// after the grace period, both reset to 19200 (75.0)
											// and the level indexed by flag (0, 4) is started.
											if ((hv = dialogTable[0])[1] == 0 || hv[0] == 0) {
												playEffect(4);
												selectItem(-1);
												clearUnlocked(22);
												hv[0] = 19200;
												hv[1] = 19200;
												byte fi = getFlag(0, 4);
												enterGame(levelIndices[fi]);
											}
											short hval = hv[axis];
											// Below 2560 (10.0) and below 7680 (30.0) each unlock
											// one achievement per axis: 21 and 20 for axis 1, 19
											// and 18 for axis 0. They are cleared again once the
											// value rises above those marks.
											if (axis == 1) {
												if (hval < 2560) {
													if (!isUnlocked(21))
														unlockAchievement(21, 0, 0);
												} else if (hval < 7680) {
													if (!isUnlocked(20))
														unlockAchievement(20, 0, 0);
												}
												if (hval > 7680)
													clearUnlocked(20);
												if (hval > 2560)
													clearUnlocked(21);
											} else if (axis == 0) {
												if (hval < 2560) {
													if (!isUnlocked(19))
														unlockAchievement(19, 0, 0);
												} else if (hval < 7680) {
													if (!isUnlocked(18))
														unlockAchievement(18, 0, 0);
												}
												if (hval > 7680)
													clearUnlocked(18);
												if (hval > 2560)
													clearUnlocked(19);
											}
										}
									} else
										dialogCount = 10000;
								}
							}
							vi++;
							si += 8;
						}
					}
				}
			}
			int tickStep = dt4;
			// Object slots of kind 16 drift down by the step and are removed at 1100; other kinds
			// are removed when their drawer finishes.
			for (int oi = 0; oi < 25; oi++) {
				switch (objectKinds[oi]) {
					case 16:
						objectY[oi] += tickStep;
						if (objectY[oi] >= 1100)
							removeObject(objectIds[oi], objectKinds[oi]);
						break;
					default:
						if (objectDrawers[oi] != null) {
							objectDrawers[oi].advance(tickStep);
							if (objectDrawers[oi].isFinished()) {
								removeObject(objectIds[oi], objectKinds[oi]);
							}
						}
						break;
				}
			}
			// 4194304 is 64.0, so HUD panels slide 64 units per unit of frameDelay2.
			frameStep = fixedMul(frameDelay2, 4194304);
			short[] dialogVals = dialogTable[0];
			boolean anyLow = false;
			for (int di = 0; di < 3; di++) {
				// A value of exactly 8960 (35.0) keeps the button's previous state, so it does not
				// flicker at the boundary.
				if (dialogVals[di] < 8960) {
					buttonEnabled[di] = true;
					anyLow = true;
				} else if (dialogVals[di] > 8960)
					buttonEnabled[di] = false;
			}
			if (buttonIndex != 2) {
				if (!anyLow) {
					buttonPressed = 0;
				} else {
					// Each enabled button adds its width plus 6 of spacing, and one trailing gap
					// is removed; all three give 26 + 26 + 23 - 6 = 69.
					int sum = 0;
					for (int bi = 0; bi < 3; bi++) {
						if (buttonEnabled[bi]) {
							sum += 6 + buttonWidths[bi];
						}
					}
					if (sum > 0) {
						sum -= 6;
					}
					buttonPressed = intToFixed(sum);
				}
				// buttonHover eases toward buttonPressed by frameStep, snapping once within
				// max(1.0, twice the step).
				int max = Math.max(65536, frameStep << 1);
				if (Math.abs(buttonPressed - buttonHover) <= max) {
					buttonHover = buttonPressed;
				} else {
					int dir = 1;
					if (buttonPressed < buttonHover) {
						dir = -1;
					}
					buttonHover += dir * frameStep;
				}
			}
			// Button panel states: 0 slides in until buttonCount reaches 201.0, then 3; 1 slides
			// out to 240.0, then 2. State 2 is hidden and reopens with effect 4. State 3 is shown
			// and calls unlockAchievement for each enabled button on every frame.
			if (anyLow || buttonIndex != 2) {
				switch (buttonIndex) {
					case 0:
						if (!anyLow)
							buttonIndex = 1;
						if ((buttonCount -= frameStep) <= 13172736) {
							buttonCount = 13172736;
							buttonIndex = 3;
						}
						break;
					case 1:
						if (!buttonFocused && anyLow)
							buttonIndex = 0;
						if ((buttonCount += frameStep) >= 15728640) {
							buttonCount = 15728640;
							buttonIndex = 2;
						}
						break;
					case 2:
						if (!buttonFocused && anyLow) {
							playEffect(4);
							buttonIndex = 0;
						}
						break;
					case 3:
						for (int bj = 0; bj < 3; bj++) {
							if (buttonEnabled[bj]) {
								unlockAchievement(buttonIds[bj], 0, 750);
							}
						}
						if (!anyLow)
							buttonIndex = 1;
						break;
					default:
						break;
				}
			}
			// The hint expires once hintTimer runs out while not enabled; then both pan targets
			// return to zero.
			if (!isMenuEnabled() && (statIndex -= frameTime) < 0) {
				currentItem = -1;
			}
			if (statIndex <= 0 || currentItem < 0) {
				panTargetA = 0;
				panTargetB = 0;
			}
			// speed is frameDelay2 times 160. menuIndex moves at twice that and zoomTarget at
			// once, both snapping within max(1.0, 4 speed).
			int speed = fixedMul(frameDelay2, 10485760);
			int max2 = Math.max(65536, speed << 2);
			if (Math.abs(panTargetA - menuIndex) <= max2) {
				menuIndex = panTargetA;
			} else {
				int dir = 1;
				if (panTargetA < menuIndex) {
					dir = -1;
				}
				menuIndex += dir * (speed << 1);
			}
			if (Math.abs(panTargetB - zoomTarget) <= max2) {
				zoomTarget = panTargetB;
			} else {
				int dir = 1;
				if (panTargetB < zoomTarget) {
					dir = -1;
				}
				zoomTarget += dir * speed;
			}
			if ((buttonBaseY = fixedToInt(zoomTarget)) > 0) {
				buttonBaseY += getTileHeight(0);
			}
			// Panel height is 35 for the first queued action plus 26 for each other, so three
			// entries give 87. With the menu open it is capped at 320 minus the menu width, 2, and
			// two margins.
			int target = 0;
			if (pathLength > 0) {
				target += 35;
			}
			for (int ti = 1; ti < pathLength; ti++) {
				target += 26;
			}
			if (menuIndex > 0) {
				int limit = 320 - fixedToInt(menuIndex) - 2 - (getTileWidth(0) << 1);
				if (target > limit)
					target = limit;
			}
			hpBarTarget = intToFixed(target);
			int max3 = Math.max(65536, frameStep << 2);
			if (Math.abs(hpBarTarget - dayLength) <= max3) {
				dayLength = hpBarTarget;
			} else {
				int dir = 1;
				if (hpBarTarget < dayLength) {
					dir = -1;
				}
				dayLength += dir * (frameStep << 1);
			}
			// hudOffsetB is zero only when the panel is fully collapsed, both target and current
			// at 0.
			if (dayLength == hpBarTarget && dayLength == 0)
				hudOffsetB = 0;
			else
				hudOffsetB = 28 + getTileHeight(0);
			// Moving at 64 per frameDelay2, the value clamps onto its target in either direction,
			// but dayNightEnabled is cleared only when the target is reached while decreasing.
			if (dayNightEnabled && cinematicTarget != cinematicCurrent) {
				int dir = cinematicTarget - cinematicCurrent > 0 ? 1 : 0;
				int step2 = fixedMul(frameDelay2, 4194304);
				cinematicCurrent = cinematicCurrent + (dir != 0 ? step2 : -step2);
				if (dir != 0) {
					if (cinematicCurrent >= cinematicTarget)
						cinematicCurrent = cinematicTarget;
				} else if (cinematicCurrent <= cinematicTarget) {
					cinematicCurrent = cinematicTarget;
					dayNightEnabled = false;
				}
			}
			drawScene();
		}
		// lives selects the mode: 0 free pointer, 1 choice list, 2 plain state update; any other
		// value only draws.
		switch (gameMode) {
			case 0:
				if (!dialogActive && itemPending == 0) {
					if (!paused) {
						// Pointer and tooltip are drawn relative to the camera; the tooltip box
						// sits left of and above the pointer by its width plus 4 and height plus
						// 2.
						int relX = anchorX - cameraX2 >> 16;
						int relY = anchorY - cameraY3 >> 16;
						drawSprite(partyMembers[animFrame], relX, relY);
						if (autoPlay) {
							int ry = relY;
							int rx = relX;
							byte cw = cursorWidth;
							byte ch = cursorHeight;
							int bx = rx - (cw + 4);
							int by = ry - (ch + 2);
							setDrawColor(13548469);
							fillRect(bx, by, cw, ch);
							setDrawColor(2624001);
							drawRectangle(bx, by, cw - 1, ch - 1);
							TextFactory.drawText(bx + (cw >> 1), by + (ch >> 1) - 5 + 1, getLabel(cursorY), 1, 17);
						}
					}
					switch (selectTarget(2, 3)) {
						case 2:
							enterScreen(6, 0, -1);
							break;
						case 3:
							enterScreen(5, 0, -1);
							break;
						default:
							if (!paused) {
								boolean moved = false;
								if (charVisible && actionCooldown <= 0)
									charVisible = false;
								// Directions are rebuilt each frame: horizontal -1 or 1 from masks
								// 648 and 1296, vertical 1 or -1 from 416 and 1600.
								charSpeed = 0;
								charTimer = 0;
								if (isKeyDown(648))
									charTimer = -1;
								else if (isKeyDown(1296))
									charTimer = 1;
								if (isKeyDown(416))
									charSpeed = 1;
								else if (isKeyDown(1600))
									charSpeed = -1;
								if (charTimer == 0 && charSpeed == 0) {
									if (isKeyPressed(1))
										moved = true;
								} else if (!charVisible) {
									int ct = charTimer;
									int cs = charSpeed;
									int dirX = ct;
									actionCooldown = 200;
									boolean mustWait;
									if (soundOn)
										mustWait = true;
									else {
										// Key mask 2040 forgets the tooltip focus instead of
										// moving. Otherwise accel is ±26214 (about 0.4), with the
										// vertical sign inverted.
										if (isKeyPressed(2040))
											cursorX2 = -1;
										else {
											holdTimer = 0;
											if (dirX != 0)
												accelX = dirX > 0 ? 26214 : -26214;
											if (cs != 0)
												accelY = cs > 0 ? -26214 : 26214;
											if (!soundOn) {
												short[] order = drawOrder;
												short[] flags = entityFlags;
												short[] xs = spriteX;
												short[] ys = spriteY;
												short[] modes = actorMode;
												short[] records = recordData;
												short[] recordIdx = actorRecord;
												byte[] offX = Unit.offsetX;
												byte[] offY = Unit.offsetY;
												int bestDist = 1600;
												short bestIdx = -1;
												keyPressTimes[0] = coinCount;
												keyPressTimes[1] = cursorSlot;
												short found;
												if (coinCount == 0 && cursorSlot == 0) {
													found = -1;
												} else {
													int remaining = entityCount;
													int px = anchorX >> 16;
													int py = anchorY >> 16;
													int base = objectCount;
													// The candidate search covers the first cameraX4
													// entries of drawOrder that have flag bit 1, lie
													// within 320 by 240 of the pointer and are not on
													// it. A candidate wins only if its hotspot lies
													// ahead of the velocity (positive dot product) and
													// nearer than any before. bestDist starts at 1600,
													// so only hotspots within 40 units count.
													while (--remaining >= 0) {
														short sid;
														if ((sid = order[remaining]) >= 0 && (flags[sid] & 1) != 0) {
															short sx = xs[sid];
															short sy = ys[sid];
															int ddx = px - sx;
															int ddy = py - sy;
															int adx = ddx < 0 ? -ddx : ddx;
															int ady = ddy < 0 ? -ddy : ddy;
															if (adx <= 320 && ady <= 240 && (adx != 0 || ady != 0)) {
																int targetX, targetY;
																if (sid < base) {
																	short rec2;
																	int dx2 = (byte) (rec2 = records[recordIdx[sid] + 9]) << 7 >> 7;
																	targetX = sx + ((modes[sid] & 8) != 0 ? -dx2 : dx2);
																	targetY = sy + ((byte) (rec2 >> 8 & 0xff) << 7 >> 7);
																} else {
																	int dk2 = sid - base;
																	targetX = sx + offX[dk2];
																	targetY = sy + offY[dk2];
																}
																int vx = px - targetX;
																int vy = py - targetY;
																int dist2 = vx * vx + vy * vy;
																if (vx == 0 && vy == 0)
																	continue;
																keyReleaseTimes[0] = (targetX << 16) - anchorX;
																keyReleaseTimes[1] = (targetY << 16) - anchorY;
																if (dotProduct(keyPressTimes, keyReleaseTimes) > 0 && dist2 < bestDist) {
																	bestIdx = sid;
																	bestDist = dist2;
																	frameCounter = targetX;
																	comboCount = targetY;
																}
															}
														}
													}
													found = bestIdx;
												}
												focusIcon = found;
												if (found != -1) {
													animPhase = frameCounter << 16;
													animPhase2 = comboCount << 16;
													int sdx = animPhase - anchorX;
													int sdy = animPhase2 - anchorY;
													// integer square root of the squared distance, in 16.16 fixed point
													long lx = sdx, ly = sdy;
													// For an offset of (3.0, 4.0), dist is 25 × 65536 =
													// 1638400 and the root is 1280, that is 5.0 with 8
													// fractional bits. Hence the << 8 that brings it to
													// 16.16.
													long dist = (lx * lx >> 16) + (ly * ly >> 16);
													long pow = 0L, scale = 1L;
													for (long pw = dist; pw > 0L; pw = dist / scale) {
														pow = scale;
														scale *= 100L;
													}
													long root = 0L;
													long rootAcc = 0L;
													for (; pow > 0L; pow /= 100L) {
														long lim = dist / pow;
														long baseV;
														for (long cand = baseV = 10L * rootAcc; cand < baseV + 10L && cand * cand <= lim; cand += 1L)
															rootAcc = cand;
													}
													root = rootAcc;
													// The offset is normalised by the reciprocal length,
													// giving (0.6, 0.8) in the example, and scaled by
													// 2097 (about 0.032) as the homing acceleration.
													int inv = fixedDiv(65536, (int) (root << 8));
													int nx = fixedMul(sdx, inv), ny = fixedMul(sdy, inv);
													accelX = fixedMul(nx, 2097);
													accelY = fixedMul(ny, 2097);
													soundOn = true;
												}
											}
										}
										mustWait = false;
									}
									charVisible = mustWait;
								}
								if (moved) {
									boolean hit;
									if (focusIcon >= 0) {
										soundOn = false;
										hit = true;
									} else {
										hit = false;
									}
									// A selection in progress aborts homing. An already queued
									// target only gets a caption and event -2; units and static
									// objects fill the choice list differently.
									if (hit) {
										short target2 = getSelectedSlot();
										resetCounters2();
										clearPathTables();
										groupMode = false;
										int queuedAt;
										if ((queuedAt = lastIndexOf(target2, queuedTargets, pathLength)) >= 0) {
										}
										boolean dynamic = isEntityDynamic(target2);
										if (queuedAt >= 0) {
											setMenuCancelValue(dynamic ? getTableValue(toLocalIndex(target2)) : getRecordMinY(target2));
											addPathStep(-2, 268, (byte) -1);
										} else if (dynamic) {
											int unitIdx;
											setMenuCancelValue(lastCode = getTableValue(unitIdx = target2 - objectCount));
											boolean engaged = units[unitIdx].isHeld();
											int special = unitIdx != bytesH && !isPlayerJumping(unitIdx) ? 0 : 1;
											int free = !engaged ? 1 : 0;
											int listAll = !engaged && special == 0 ? 1 : 0;
											int queuedCount = 0;
											int[] actions;
											if (free != 0 && (actions = buildActions(unitIdx)) != null) {
												for (int k = 0; k < actions.length; k += 3) {
													if (actions[k] == -1)
														break;
													addGroupStep(actions[k], actions[k + 1], (byte) actions[k + 2], -1);
													queuedCount++;
												}
											}
											// For an idle, non-special unit the list holds all 565
											// catalogue events with flag bit 2. It excludes those
											// whose code entry in partShortsA has the bit for
											// countNeighbors(0, owner) set. bitIndex is the lowest
											// set bit among bits 3..9 of the entry, so 0x28 gives
											// 0 and 0x30 gives 1; with none set it is -1.
											if (listAll != 0) {
												short[] icons = iconIds;
												short[] enemies = enemyIds;
												for (int k = 0; k < 565; k++) {
													short entry;
													if (((entry = icons[enemies[k] + 1]) & 2) != 0) {
														int owner = unitIdx;
														int eventId = k;
														int codeIdx = -1;
														for (int c = 0; c < codes.length; c++) {
															if (codes[c] == eventId) {
																codeIdx = c;
																break;
															}
														}
														if ((codeIdx != -1 && ((1 << countNeighbors(0, owner)) & partShortsA[codeIdx]) != 0 ? 0
																: 1) != 0) {
															int bitIndex = -1;
															if ((entry & 0x3f8) != 0) {
																int bits = (entry & 0x3f8) >> 3;
																int n;
																for (n = 0; n < 7 && (bits & 1) == 0; n++, bits >>= 1) {
																}
																bitIndex = n;
															}
															addGroupStep(k, 0, getActionArg(k), bitIndex);
														}
													}
												}
											} else if (engaged) {
												addGroupStep(460, 0, (byte) -1, -1);
											} else if (special != 0 && queuedCount == 0) {
												addGroupStep(5, 0, (byte) -1, -1);
											}
											selectItem(unitIdx);
										} else {
											short slot = target2;
											short[] records = recordData;
											short recordBase = actorRecord[slot];
											setMenuCancelValue(records[recordBase]);
											int[] actions;
											if ((actions = buildActions(toExternalIndex(slot))) != null) {
												for (int k = 0; k < actions.length; k += 3) {
													if (actions[k] == -1)
														break;
													addPathStep(actions[k], actions[k + 1], (byte) actions[k + 2]);
												}
											}
											short linkedEvent;
											// Record word +10, when non-negative, names one extra
											// linked event.
											if ((linkedEvent = records[recordBase + 10]) >= 0)
												addPathStep(linkedEvent, iconIds[enemyIds[linkedEvent]], getActionArg(linkedEvent));
											int special;
											switch (toExternalIndex(slot)) {
												case 4173:
												case 8210:
												case 12324:
												case 12335:
												case 16397:
												case 20525:
												case 20531:
												case 24603:
												case 28685:
												case 28701:
													special = 1;
													break;
												default:
													special = 0;
													break;
											}
											if (special != 0)
												addPathStep(406, 0, (byte) -1);
											short focused;
											// For records with bit 4 at +5 that the leader is not
											// focused on, every footprint cell is tested against
											// the leader's cell. The count is at record +1 and one
											// packed cell per word starts at +11, with the byte
											// order swapped when flipped. Event -3 is queued only
											// if the leader is not standing on the object; an
											// absent leader counts as not standing there.
											if ((records[recordBase + 5] & 4) != 0 && ((focused = getFirstPlayer().getTarget()) == -1 || focused != slot)) {
												short idx = slot;
												int occupied;
												search: {
													if (!units[0].isBusy()) {
														int[] xs = posX;
														int[] ys = posY;
														int baseX = xs[idx] >> 16;
														int baseY = ys[idx] >> 16;
														short rec = actorRecord[idx];
														short[] recs;
														short cellCount = (recs = recordData)[rec + 1];
														int flipped = (actorMode[idx] & 8) != 0 ? 1 : 0;
														int c = 0;
														int pos = rec + 11;
														int base = objectCount;
														while (c < cellCount) {
															short cell = recs[pos];
															int cx;
															int cy;
															if (flipped != 0) {
																cx = baseX + (byte) (cell >> 8 & 0xff);
																cy = baseY + (byte) cell;
															} else {
																cx = baseX + (byte) cell;
																cy = baseY + (byte) (cell >> 8 & 0xff);
															}
															int playerSlot = base + 0;
															if (xs[playerSlot] >> 16 == cx && ys[playerSlot] >> 16 == cy) {
																occupied = 1;
																break search;
															}
															c++;
															pos++;
														}
													}
													occupied = 0;
												}
												if (occupied == 0)
													addPathStep(-3, 269, getActionArg(-3));
											}
										}
										// Every successful selection ends by switching to state 1
										// with the list enabled.
										clearQueue();
										setMenuEnabled(true);
										setFocusIndex(0);
										setGameMode((byte) 1);
									} else {
										int px = anchorX;
										int py = anchorY;
										// The pointer, less (8, 4), goes through a fixed linear
										// map divided by 937846. Adding 32768 before the shift
										// rounds each coordinate to the nearest whole cell.
										int rx = px - 524288;
										int ry = py - 262144;
										cameraTargetX = fixedDiv(fixedMul(rx, 29308) - fixedMul(ry, -58617), 937846);
										cameraTargetY2 = fixedDiv(fixedMul(rx, -29308) + fixedMul(ry, 58617), 937846);
										int tileX = cameraTargetX + 32768 >> 16;
										int tileY = cameraTargetY2 + 32768 >> 16;
										if (isWalkable(tileX, tileY)) {
											int wantY = tileY;
											int wantX = tileX;
											Unit[] units = Device.units;
											int[] xs = posX;
											int[] ys = posY;
											int k = 0;
											int base = objectCount;
											// Scans the seven units in bytesE order; any present
											// unit already on the target cell blocks the move
											// action.
											while (true) {
												int blocked;
												if (k < 7) {
													byte who;
													int pos = (who = bytesE[k]) + base;
													if (units[who].isBusy() || xs[pos] >> 16 != wantX || ys[pos] >> 16 != wantY) {
														k++;
														continue;
													}
													blocked = 1;
												} else
													blocked = 0;
												if (blocked == 0) {
													issueAction(-3, -1, (byte) tileX, (byte) tileY, (byte) -1);
												}
												break;
											}
										}
									}
								}
							}
							break;
					}
				}
				// A pending bonus opens dialog 1 and returns at once, so drawDialog and
				// renderFrame are skipped on this frame.
				if (wasBonus) {
					bonusPending = false;
					showDialog(1, 0, 0, -1, 0, 0, -1);
					return;
				}
				if (!dialogActive) {
					tickQueueTimer(delta);
					if (!showCompleted) {
						int dt14 = delta;
						boolean stop;
						// The item timer runs only while itemRarity >= 0. Once clockNow passes
						// itemScore, rarities 1 and 2 switch to state 3, event 15 runs, and the
						// early return skips drawing for this frame.
						if (itemRarity < 0) {
							clockNow = 0;
							stop = false;
						} else if ((clockNow += dt14) > itemScore) {
							if (itemRarity == 1 || itemRarity == 2) {
								setGameMode((byte) 3);
							}
							queueRequest(15, itemRarity);
							itemRarity = -1;
							stop = true;
						} else {
							stop = false;
						}
						if (stop) {
							return;
						}
					}
				}
				break;
			case 1: {
				if (menuEnabled) {
					int dlgX = 88;
					int dlgW = 0;
					// keyHeld picks the dialog column: 0 puts it at x 168 below the buttonEndY
					// strip, 1 at x 8 below the larger of the two side panels, and any other value
					// at x 88 with no offset.
					switch (keyHeld) {
						case 0:
							dlgX = 168;
							dlgW = (getTileHeight(0) << 1) + buttonEndY;
							break;
						case 1:
							dlgX = 8;
							if (buttonBaseY <= 0 && hudOffsetB <= 0) {
								break;
							}
							dlgW = (getTileHeight(0) << 1) + Math.max(buttonBaseY, hudOffsetB);
							break;
						default:
							break;
					}
					int dlgY = 217 - getTileHeight(0);
					// When the list is shorter than the space left, half of the slack is added to
					// the top offset to centre it. For example 213 available and 100 used add 56.
					if (getCount() < dlgY - dlgW) {
						dlgW += dlgY - dlgW - getCount() >> 1;
					}
					// The list is rebuilt only after zoomTarget has reached panTargetB.
					if (zoomTarget >= panTargetB) {
						keyHeld = layoutItems(dlgX, dlgW, 144, dlgY - dlgW, menuCancelValue, hudStrings, menuIcons, 5000, 5, -1, -1);
					}
				}
				int sel = 0;
				int dirSel = 1;
				// An empty stack reverses the selection direction.
				if (getMenuCount() == 0) {
					dirSel = -1;
				}
				// A result of 0 closes the list, unless busy, in which case the path is restored
				// and the list stays open.
				if (selectTargetFlagged(dirSel, 0, true) == 0) {
					if (groupMode) {
						restorePath(-1);
						break;
					}
					sel = 1;
				}
				int top = getMenuSelection();
				if (sel == 0 && top >= 0) {
					short slot = getSelectedSlot();
					int topCopy = top;
					boolean handled;
					short option;
					// Option -1 restores the path and keeps the list open, -2 removes the slot's
					// move, and any other option queues a move when input is on. A row that carries
					// a quest option (its flag, not -1) hands it on as the choice and switches
					// input off.
					if ((option = pathEntities[top]) != -1) {
						if (option != -2) {
							if (isInputEnabled())
								queueMove(option, slot);
							if ((dialogX = getPathFlag(topCopy)) != -1) {
								setInputEnabled(false);
							}
						} else {
							dequeueMove(slot);
						}
						handled = true;
					} else {
						restorePath(topCopy);
						handled = false;
					}
					if (handled) {
						sel = 1;
					}
				}
				// Closing returns to state 0 and resets the menu.
				if (sel != 0) {
					resetFlags();
					setGameMode((byte) 0);
					resetMenu();
				}
				break;
			}
			case 2:
				tickQueueTimer(delta);
				updateState();
				break;
			default:
				break;
		}
		// Reached every frame except after the early returns above.
		drawDialog();
		renderFrame();
	}

	// ---------------- members from Device.9.java ----------------
/*
 * Draws one full frame of the game onto a 320 by 240 canvas, layer by layer: the tile map, then
 * the map objects, then the HUD panels, then the overlay of the active minigame. The map is not
 * drawn tile by tile each frame: it is cut into 89-pixel square chunks, each rendered once into
 * one of twenty cached images, and those images are reused until evicted. Map objects are drawn in
 * the order held in drawOrder, which is re-sorted only when bit 0 of dirtyFlags is set. Most
 * positions are 16.16 fixed point and are shifted right by 16 to get pixels. The minigame overlay
 * is chosen by minigame and then by that game's own state field.
 */
/**
 * Every field is static, so drawScene works on one shared set of game state no matter how many
 * Device objects exist.
 */

    /**
     * Paints the layers in a fixed order, so each later layer covers the earlier ones: cached map
     * chunks, sorted objects, counter panel, menu bar, stat panel, icon bar, shade, minigame
     * overlay.
     */
    private static void drawScene() {
        resetClip();
        int viewX = cameraX2 >> 16;
        int viewY = cameraY3 >> 16;
        // A null chunkLastUse marks the first call, so all three cache arrays are created
        // together. The 89 by 89 sizes for ids 11500 to 11519 are recorded before
        // createImageBuffers(11500, 20) is called for that same range.
        if (chunkLastUse == null) {
            chunkLastUse = new int[20];
            chunkX = new int[20];
            chunkY = new int[20];
            for (int chunk = 0; chunk < 20; chunk++) {
                int imageId = chunk + 11500;
                imageWidths[imageId] = 89;
                imageHeights[imageId] = 89;
            }
            createImageBuffers(11500, 20);
            resetCounters();
        }
        // Default grid origin, 44 pixels (about half a chunk) above and left of the view; it is
        // used only when no cached chunk is on screen.
        int startX = viewX - 44;
        int startY = viewY - 44;
        int chunk = 0;
        // align the chunk grid to a cached chunk that is still on screen
        while (chunk < chunkX.length) {
            int cachedX = chunkX[chunk];
            int cachedY = chunkY[chunk];
            // Skips a slot whose 89-pixel square lies wholly right of, below, left of or above the
            // 320 by 240 view.
            if (cachedX - viewX >= 320 || cachedY - viewY >= 240 || cachedX - viewX + 89 < 0 || cachedY - viewY + 89 < 0) {
                chunk++;
                continue;
            }
            // Steps back from the cached chunk in 89-pixel strides until it reaches the view edge,
            // so new chunks line up with the cached ones and can be reused. For example, cachedX
            // 500 with viewX 330 gives 500, 411, 322.
            startX = cachedX;
            for (startY = cachedY; startY > viewY; startY -= 89) {}
            for (; startX > viewX; startX -= 89) {}
            break;
        }
        // The origin lies at most 88 pixels before the view edge, so the loops cover the screen
        // with 4 or 5 columns and 3 or 4 rows. That is never more than the 20 cache slots.
        for (int y = startY; y < viewY + 240; y += 89) {
            for (int x = startX; x < viewX + 320; x += 89) {
                // Scans for the slot with the smallest chunkLastUse. An exact position match takes
                // that slot instead and sets oldest to -1 to mark a hit.
                int oldest = 999999;
                int slot = -1;
                for (int k = 0; k < chunkX.length; k++) {
                    if (chunkLastUse[k] < oldest) {
                        oldest = chunkLastUse[k];
                        slot = k;
                    }
                    if (chunkX[k] == x && chunkY[k] == y) {
                        slot = k;
                        oldest = -1;
                        break;
                    }
                }
                // On a miss, slot is the least recently drawn slot, and its image is rendered over
                // with the chunk at (x, y).
                if (oldest >= 0) {
                    // chunk not cached: render its tiles into the least recently used slot
                    int chunkTop = y;
                    int chunkLeft = x;
                    int target = slot;
                    setRenderTarget(target + 11500);
                    int top = chunkTop;
                    int left = chunkLeft;
                    // A negative mapTint skips the clear, so the buffer keeps whatever it
                    // held under transparent tiles.
                    if (mapTint >= 0) {
                        int color = mapTint;
                        graphics.setColor(color);
                        fillRect(0, 0, 320, 240);
                    }
                    int[] tiles = cellMasks;
                    short[] firstIds = mapExtras;
                    short[] imageIds = memberIds;
                    // Cells are 16 pixels wide and 8 tall; a chunk at left 100 starts at column 6.
                    // Math.max clamps chunks left of or above the map origin to cell 0.
                    int firstColumn = Math.max(0, left >> 4);
                    int firstRow = Math.max(0, top >> 3);
                    byte columns = mapColumns;
                    byte rows = mapRows;
                    // Seven columns and thirteen rows are enough to cover 89 pixels at any
                    // alignment; both ends are clamped to the map size.
                    int endColumn = firstColumn + 5 + 2;
                    int endRow = firstRow + 11 + 2;
                    if (endColumn > columns) {
                        endColumn = columns;
                    }
                    if (endRow > rows) {
                        endRow = rows;
                    }
                    int row = firstRow;
                    int rowOffset = firstRow * columns;
                    while (row < endRow) {
                        int index = rowOffset + firstColumn;
                        int column = firstColumn;
                        while (column < endColumn) {
                            // Tile position relative to the chunk's top-left corner; it goes
                            // negative for tiles cut by the chunk edge.
                            int tileX = (column << 4) - left;
                            int tileY = (row << 3) - top;
                            int cell = tiles[index];
                            // each cell packs two 16-bit layers: tile, tileset and transform
                            for (int layer = 0; layer < 2; layer++) {
                                int tile;
                                // Tile numbers are 1-based, so a zero in the low 10 bits means the
                                // layer is empty.
                                if ((tile = cell & 0x3ff) > 0) {
                                    tile--;
                                    int tileset = (cell & 0xc00) >> 10;
                                    // Example: a low half of 0x0405 gives tile 5, stored as 4, in
                                    // tileset 1, so the image is 4 - tilesetFirstIds[1] +
                                    // tilesetImageIds[1], drawn untransformed.
                                    int imageId = tile - firstIds[tileset] + imageIds[tileset];
                                    // Transforms 1 to 3 pass the flag and angle shown, with x
                                    // shifted by the tile width 16, y by the tile height 8, or
                                    // both, so the tile stays in its cell.
                                    switch ((cell & 0xc000) >> 14) {
                                        case 0:
                                            drawSprite(imageId, tileX, tileY);
                                            break;
                                        case 1:
                                            drawSpriteTransformed(imageId, tileX + 16, tileY, true, 0);
                                            break;
                                        case 2:
                                            drawSpriteTransformed(imageId, tileX, tileY + 8, true, 180);
                                            break;
                                        case 3:
                                            drawSpriteTransformed(imageId, tileX + 16, tileY + 8, false, 180);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The shift brings the upper layer into the low bits, so it is
                                // drawn second and on top. The masks read only the low 16 bits, so
                                // the sign fill of >>= has no effect.
                                cell >>= 16;
                            }
                            column++;
                            index++;
                        }
                        row++;
                        rowOffset += columns;
                    }
                    // The slot's position is recorded only after its tiles are drawn, in world
                    // pixels, so later frames can match it.
                    chunkX[target] = chunkLeft;
                    chunkY[target] = chunkTop;
                    setRenderTarget(-1);
                }
                // Hits and fresh renders are blitted the same way. Stamping with chunkFrame keeps
                // chunks on screen from being evicted before older ones.
                drawSprite(slot + 11500, chunkX[slot] - viewX, chunkY[slot] - viewY);
                chunkLastUse[slot] = chunkFrame;
            }
        }
        // Advanced once per frame, so every chunk drawn in this frame shares the same stamp.
        chunkFrame++;
        if ((dirtyFlags & 1) != 0) {
            // re-sort the draw order so overlapping objects are drawn back to front
            short[] order = drawOrder;
            int[] posX = Device.posX;
            int[] posY = Device.posY;
            short[] sizes = entitySize;
            int start = drawOrderStart;
            int length = order.length;
            short current;
            // Walks drawOrder from drawOrderStart up to the first negative entry. Each pass moves
            // every later object that overlaps the current one in the tested way to just before
            // it.
            for (; start < length && (current = order[start]) >= 0; start++) {
                int x1 = posX[current];
                int y1 = posY[current];
                int size1 = sizes[current] & 0xffff;
                // (w & 0xff) << 15 is half the width in 16.16. (size & 0xff00) << 7 is half the
                // height, since the high byte is already shifted by 8. Size 0x1020 gives left = x
                // - 16.0 and top = y - 8.0.
                int left1 = x1 - ((size1 & 0xff) << 15);
                int top1 = y1 - ((size1 & 0xff00) << 7);
                int insertAt = start;
                for (int other = start + 1; other < length; other++) {
                    short otherId;
                    if ((otherId = order[other]) >= 0) {
                        int x2 = posX[otherId];
                        int y2 = posY[otherId];
                        int size2 = sizes[otherId] & 0xffff;
                        int left2 = x2 - ((size2 & 0xff) << 15);
                        int top2 = y2 - ((size2 & 0xff00) << 7);
                        // Tests whether the other object's span from left2 to x2 overlaps the
                        // current span from left1 to x1. If so, the other object moves ahead when
                        // the current y1 lies below its top2.
                        if (left2 < x1 && x2 > left1 || x2 > left1 && x2 < x1) {
                            if (y1 > top2) {
                                short moved = order[other];
                                // Shifting entries insertAt to other - 1 up by one keeps the rest
                                // in order. insertAt then advances, so several moved objects keep
                                // the order they were found in.
                                for (int k = other; k > insertAt; k--) {
                                    order[k] = order[k - 1];
                                }
                                order[insertAt] = moved;
                                insertAt++;
                            }
                        } else if ((top2 < y1 && y2 > top1 || y2 > top1 && y2 < y1) && x1 > left2) {
                            short moved = order[other];
                            for (int k = other; k > insertAt; k--) {
                                order[k] = order[k - 1];
                            }
                            order[insertAt] = moved;
                            insertAt++;
                        }
                    }
                }
            }
            // Cleared only after the full pass, so the order is rebuilt at most once per frame.
            dirtyFlags &= ~1;
        }
        short[] order = drawOrder;
        short[] pixelX = spriteX;
        short[] pixelY = spriteY;
        short[] flags = actorMode;
        short[] kinds = entityKind;
        short[] graphicIds = entityResource;
        boolean[] linked = hasAnimation;
        short[] defs = recordData;
        short[] defIndex = actorRecord;
        Animation[] animations = entityAnimators;
        Unit[] units = Device.units;
        int scrollX = cameraX2 >> 16;
        int scrollY = cameraY3 >> 16;
        int count = entityCount;
        int staticCount = objectCount;
        short id;
        // Stops at objectCount or at the first negative id, whichever comes first.
        objects: for (int position = 0; position < count && (id = order[position]) >= 0; position++) {
            short objectFlag;
            // Flag 0x10 hides an object entirely. Flag 8 is passed as the flip argument for every
            // kind of object.
            if (((objectFlag = flags[id]) & 0x10) == 0) {
                int screenX = pixelX[id] - scrollX;
                int screenY = pixelY[id] - scrollY;
                // Ids below staticObjectCount take their graphic from objectGraphics. Higher ids
                // index players at id - staticObjectCount.
                if (id < staticCount) {
                    short graphic = graphicIds[id];
                    // Kind bit 2 makes the graphic an index into objectAnimations; otherwise the
                    // graphic is an image id.
                    if ((kinds[id] & 2) != 0) {
                        if (animations[graphic].isInView(screenX, screenY)) {
                            // A linked object is drawn only by the linkedAnimations entry whose
                            // key matches; if none of the ten match, it is skipped. Id 5 on
                            // mapIndex 2 gives key 5 | 3 << 12 = 12293.
                            if (linked[id]) {
                                int key = id & 0xfff | currentLevel + 1 << 12;
                                int k = 0;
                                while (true) {
                                    if (k >= 10) {
                                        continue objects;
                                    }
                                    if (animEntityIds[k] == key) {
                                        Device.animations[k].drawWithFlip(screenX, screenY, (objectFlag & 8) != 0);
                                        continue objects;
                                    }
                                    k++;
                                }
                            }
                            // Bit 0x40 of the sixth short of the object's definition selects
                            // drawLinked, which is passed 3356 and the same key form as above.
                            if ((defs[defIndex[id] + 5] & 0x40) != 0) {
                                animations[graphic].renderFrame(screenX, screenY, (objectFlag & 8) != 0, null, 3356, id & 0xfff | currentLevel + 1 << 12);
                            } else {
                                animations[graphic].drawWithFlip(screenX, screenY, (objectFlag & 8) != 0);
                            }
                        }
                    } else {
                        boolean flipped = (objectFlag & 8) != 0;
                        short width;
                        // When flipped, the anchor is mirrored: width 40 with anchor 10 becomes
                        // 30.
                        int halfWidth = (width = imageWidths[graphic]) >> 1;
                        int halfHeight = imageHeights[graphic] >> 1;
                        int anchorX = getOriginX(graphic);
                        if (flipped) {
                            anchorX = width - anchorX;
                        }
                        int centerX = screenX - anchorX + halfWidth;
                        int centerY = screenY - getOriginY(graphic) + halfHeight;
                        // Draws only if the image rectangle, found from its center and half sizes,
                        // touches the screen. Width 40, anchor 10 and screenX -25 give centerX
                        // -15, and 15 <= 20, so it is drawn.
                        if ((centerX < 0 ? -centerX <= halfWidth : centerX - 320 < halfWidth) && (centerY < 0 ? -centerY <= halfHeight : centerY - 240 < halfHeight)) {
                            drawSpriteTransformed(graphic, screenX, screenY, flipped, 0);
                        }
                    }
                } else {
                    Unit unit;
                    // Empty unit slots are skipped. Units are culled with margins of 32 pixels
                    // sideways and 80 vertically, so screenX from -31 to 351 passes.
                    if ((unit = units[id - staticCount]) != null
                            && ((screenX >= 0 ? screenX - 320 : -screenX) < 32 && (screenY >= 0 ? screenY - 240 : -screenY) < 80)) {
                        unit.queueMove(screenX, screenY);
                    }
                }
            }
        }
        resetClip();
        // The counter panel sits at the top right, one doubled margin below hudTop. hudBottom
        // records its lower edge plus one margin.
        int margin = getTileWidth(0) << 1;
        int panelY = buttonBaseY + margin;
        // The height works out to 11, so the text is centered at panelY + 5.
        int panelHeight = Math.max(6, 7) + 4;
        int textY = panelY + (panelHeight >> 1);
        TextLabel countText;
        // Width is the count text width in font 2 plus 13; a 30-pixel text gives 43 and panelX =
        // 277 - margin.
        int panelWidth = TextFactory.getTextWidth(countText = TextFactory.formatInt(134, langId), 2) + 7 + 6;
        int panelX;
        drawSpriteFrame(panelX = 320 - panelWidth - margin, panelY, panelWidth, panelHeight, 0);
        buttonEndY = panelY + panelHeight + getTileWidth(0);
        TextFactory.drawText(panelX + 2, textY, countText, 2, 6);
        drawSprite(2965, panelX + panelWidth - 2, panelY + 2);
        // Menu bar state 2 hides the bar.
        if (buttonIndex != 2) {
            int barY = buttonCount >> 16;
            int barWidth = buttonHover >> 16;
            int barX;
            // Shift binds looser than minus, so this is (320 - barWidth) >> 1, which centers the
            // bar; width 200 gives x 60.
            int fillX = barX = 320 - barWidth >> 1;
            drawSprite(2966, barX, barY);
            drawFrame(barX, barY, barWidth, 34);
            // The do-while always lays at least one 4-pixel fill piece, even at zero width. The
            // last piece may run past the bar width.
            do {
                drawSprite(2968, fillX, barY);
                fillX += 4;
            } while (fillX < barX + barWidth);
            int itemX = barX;
            // Only visible texts advance itemX, so hidden entries leave no gap.
            for (int k = 0; k < 3; k++) {
                if (buttonEnabled[k]) {
                    drawSprite(menuTexts[k], itemX, barY + 17);
                    itemX += buttonWidths[k] + 6;
                }
            }
            resetClip();
            drawSprite(2967, barX + barWidth, barY);
        }
        // The panel stays on screen while it resizes toward its target, even after the timer runs
        // out or statIndex goes negative.
        if (hudOffsetB > 0 && statIndex >= 0 || statPanelWidth != panelEdgeWidth || statPanelHeight != panelYA) {
            int height = statPanelHeight >> 16;
            int width = statPanelWidth >> 16;
            int left = 320 - width;
            // Nothing is drawn when both the width and height are zero.
            if (height != 0 || width != 0) {
                drawSpriteFrame(left, 0, width, height, 0);
                drawTileGroup(left, 0, itemWidthB, height, 1, false);
                // contents only once the panel has finished resizing
                if (statPanelWidth == panelEdgeWidth && statPanelHeight == panelYA) {
                    graphics.setColor(14269252);
                    drawLine(left + itemWidthB, 0, left + itemWidthB, height);
                    // Centers the two stacked images vertically inside the panel, with the second
                    // 2 pixels below the first.
                    int imageY = 0 + (height - dragDeltaY >> 1) + 2;
                    drawSprite(currentItem, dragStartY, imageY);
                    int secondY = imageY + (2 + currentItemAlt);
                    drawSprite(currentItemFrame, dragDeltaX, secondY);
                    int index = statIndex;
                    int labelIndex = 0;
                    short value = cueCounts[0][index];
                    short bonus = cueCounts[1][index];
                    int[] thresholds = levelThresholdsA;
                    short compared = value;
                    // A positive bonus switches to bonusThresholds and starts the label index at
                    // 5. The index then adds one for each threshold reached: thresholds {10, 20,
                    // 30} with value 25 give label 2.
                    if (bonus > 0) {
                        labelIndex = 5;
                        thresholds = levelThresholdsB;
                        compared = bonus;
                    }
                    for (int k = 0; k < thresholds.length; k++) {
                        if (compared >= thresholds[k]) {
                            labelIndex++;
                        }
                    }
                    statLabel = partShortsA[labelIndex];
                    drawLabel(statBarX, 2, statBarWidth, 12, statLabel, 0);
                    // The scale and both bar values are stored in fields, so they hold the last
                    // values drawn.
                    statBarScale = getDirectionState(statIndex, false);
                    statBarValue = pickDamage(0, statIndex, false);
                    drawProgressBar(statBarX, 16, statBarWidth, 1, computeWeight(0, statIndex, false), 15, statBarScale, statBarValue);
                    // The second bar sits at 16 + 18 + 2 = 36 and is drawn with scale 1.
                    int barY = 16 + barHeights[1];
                    barY += 2;
                    statBarBonusValue = pickDamage(0, statIndex, true);
                    drawProgressBar(statBarX, barY, statBarWidth, 1, computeWeight(0, statIndex, true), 15, 1, statBarBonusValue);
                }
            }
        }
        // Drawn while icons exist or while the width still differs from its target.
        if (pathLength != 0 || dayLength != hpBarTarget) {
            int width = dayLength >> 16;
            drawSpriteFrame(0, 0, width, 28, 0);
            drawFrame(0, 0, width, 28);
            int iconX = 2;
            for (int k = 0; k < pathLength; k++) {
                int index = k;
                short iconId = queuedActions[index];
                // Only the first icon checks items[0].getStatus(). A differing status of -4
                // replaces the icon with the -4 one.
                if (index == 0) {
                    short status = items[0].getTarget();
                    if (iconId != status) {
                        switch (status) {
                            case -4:
                                iconId = -4;
                                break;
                            default:
                                break;
                        }
                    }
                }
                int icon;
                // Maps an icon id to a hudIcons index from 0 to 9; any unlisted id uses index 2.
                switch (iconId) {
                    case -4:
                        icon = 9;
                        break;
                    case -3:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 61:
                        icon = 0;
                        break;
                    case 0:
                        icon = 7;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 460:
                        icon = 1;
                        break;
                    case 11:
                        icon = 4;
                        break;
                    case 12:
                        icon = 6;
                        break;
                    case 32:
                        icon = 3;
                        break;
                    case 49:
                        icon = 8;
                        break;
                    case 50:
                        icon = 5;
                        break;
                    default:
                        icon = 2;
                        break;
                }
                int iconIndex = icon;
                if (icon >= 0) {
                    // The first slot uses frame 2963 and is 33 pixels wide; the others use 2964
                    // and are 26 wide.
                    drawSprite(k == 0 ? 2963 : 2964, iconX, 2);
                    drawSprite(hudIcons[iconIndex], iconX + 12, 14);
                    // Stops once the next x passes the current width: at width 70 icons are drawn
                    // at 2, 35 and 61, then the loop breaks.
                    if ((iconX += k == 0 ? 33 : 26) > width) {
                        break;
                    }
                }
            }
            resetClip();
        }
        // Shades everything except bands of shadeHeight pixels at the top and bottom; a height of
        // 40 covers rows 40 to 199.
        if (dayNightEnabled) {
            int height = cinematicCurrent >> 16;
            shadeRect(0, height, 320, 240 - (height << 1));
        }
        // Each minigame picks what to draw from its own state field; states not listed draw
        // nothing for that game.
        minigames: switch (g_selection) {
            case 0:
                switch (throwScreen) {
                    case 0:
                    case 6:
                        drawSpriteFrame(rowPanelX, rowPanelY, throwBoxWidth, throwBoxHeight, 0);
                        break;
                    case 1:
                        // Dialog 204 is shown with text 142 and a second text chosen by
                        // rowGameWon.
                        if (throwReplay) {
                            drawMessageBoxDefault(204, 142, 592);
                            break;
                        }
                        drawMessageBoxDefault(204, 142, 161);
                        break;
                    case 2:
                        drawSpriteFrame(rowPanelX, rowPanelY, throwBoxWidth, throwBoxHeight, 0);
                        drawPlayers();
                        for (int k = 0; k < missCount; k++) {
                            drawSprite(m_hitImageIds[k], missMarks[k], hudRowY);
                        }
                        drawSprite(cursorFrame, bannerAlpha, hudRowY);
                        // The highlight over the cursor shows only while rowHighlightShown is set
                        // and rowBlinkTimer is below 250.
                        if (shotFired && sweepTime < 250) {
                            drawSprite(3458, bannerAlpha, throwBoxCenterY);
                        }
                        break;
                    case 4:
                        if (throwReplay) {
                            drawMessageBoxDefault(204, 587, 589);
                            break;
                        }
                        drawMessageBoxDefault(204, 587, 588);
                        break;
                    case 5:
                        drawSpriteFrame(rowPanelX, rowPanelY, throwBoxWidth, throwBoxHeight, 0);
                        drawPlayers();
                        // The board is drawn at once, but the closing dialog appears only after
                        // rowGameTimer exceeds 1500.
                        if (throwTime > 1500) {
                            drawMessageBoxDefault(204, 590, 591);
                        }
                        return;
                    default:
                        break;
                }
                break;
            case 1:
                switch (catchScreen) {
                    case 0:
                    case 9:
                        drawSpriteFrame(catchBoxX, catchBoxY, catchBoxWidth, catchBoxHeight, 0);
                        break minigames;
                    case 2:
                        if (catchReplay) {
                            drawMessageBoxDefault(204, 144, 598);
                            break minigames;
                        }
                        drawMessageBoxDefault(204, 144, 163);
                        break minigames;
                    case 4:
                    case 5:
                        {
                            drawSpriteFrame(catchBoxX, catchBoxY, catchBoxWidth, catchBoxHeight, 0);
                            drawProgressBar();
                            // Image 0 is used in state 4 and image 2 in state 5.
                            int imageIndex = 0;
                            if (catchScreen == 7) {
                                imageIndex = 1;
                            }
                            if (catchScreen == 5) {
                                imageIndex = 2;
                            }
                            drawSprite(m_fxImageIds[imageIndex], markerX, dialogKind2);
                            break minigames;
                        }
                    case 6:
                        if (catchReplay) {
                            drawMessageBoxDefault(204, 593, 595);
                            break minigames;
                        }
                        drawMessageBoxDefault(204, 593, 594);
                        break minigames;
                    case 7:
                        // The dialog waits until player 0's animation has finished.
                        if (Device.units[0].route.isDone()) {
                            drawMessageBox(204, 596, 597, 17);
                            break minigames;
                        }
                        break;
                    case 8:
                        drawSpriteFrame(catchBoxX, catchBoxY, catchBoxWidth, catchBoxHeight, 0);
                        drawProgressBar();
                        drawMessageBoxDefault(204, 593, 594);
                        break;
                    default:
                        break minigames;
                }
                return;
            case 2:
                switch (barsScreen) {
                    case 0:
                    case 7:
                        // drawGridGame gets false in states 0 and 7 and true in state 2.
                        drawScoreBoard(false);
                        break;
                    case 1:
                        if (barsReplay) {
                            drawMessageBoxDefault(204, 143, 604);
                            break;
                        }
                        drawMessageBoxDefault(204, 143, 162);
                        break;
                    case 2:
                        drawScoreBoard(true);
                        break;
                    case 4:
                        if (barsReplay) {
                            drawMessageBoxDefault(204, 599, 601);
                            break;
                        }
                        drawMessageBoxDefault(204, 599, 600);
                        break;
                    case 6:
                        drawMessageBoxDefault(204, 602, 603);
                        return;
                    default:
                        break;
                }
                break;
            case 3:
                {
                    // Rows stack upward from here: the mark row 3 pixels above the panel bottom,
                    // the gauge bar 23 higher, and the pointer 19 above that.
                    int bottom = gaugePanelY + gaugePanelHeight - 3;
                    switch (shakeScreen) {
                        case 2:
                            if (shakeReplay) {
                                drawMessageBoxDefault(204, 140, 610);
                                break minigames;
                            }
                            drawMessageBoxDefault(204, 140, 159);
                            break minigames;
                        case 3:
                        case 4:
                        case 9:
                            {
                                drawSpriteFrame(gaugePanelX, gaugePanelY, gaugePanelWidth, gaugePanelHeight, 0);
                                int rowBottom = bottom;
                                // The mark box is 37 by 20, centered on gaugeCenterX.
                                int left = menuCenterY - 18;
                                int right = menuCenterY + 18;
                                int boxTop = rowBottom - 20;
                                int markY = rowBottom - 10;
                                graphics.setColor(0);
                                drawRectangle(left, boxTop, 37, 20);
                                drawFrame(left, boxTop, 37, 20);
                                // Marks are drawn 34 pixels apart, offset by gaugeScroll. At least
                                // one is drawn, and drawing stops at the box's right edge or at
                                // the end of gaugeMarks.
                                int markX = left + pourTween.getValue();
                                int markIndex = gaugeRowStarts[shakeStage] - answerBase;
                                int markImage = 3496;
                                do {
                                    if (rowActive[markIndex]) {
                                        markImage = 3495;
                                    }
                                    drawSprite(markImage, markX + 3, markY);
                                    markX += 34;
                                    markIndex++;
                                } while (markX < right && markIndex < rowActive.length);
                                resetClip();
                                bottom -= 23;
                                int gaugeBottom = bottom;
                                // Remaining share in 16.16: gaugeMax 200 with value 50 gives
                                // 49152, so a 94-pixel inner width fills 70. gaugeMax must be
                                // nonzero, or the division throws ArithmeticException.
                                int fill = 65536 * (gaugeMax - menuTimer) / gaugeMax;
                                int innerWidth = menuCenterX - 6;
                                int gaugeTop = gaugeBottom - 16;
                                int gaugeLeft = menuCenterY - innerWidth / 2;
                                graphics.setColor(46029);
                                fillRect(gaugeLeft, gaugeTop, innerWidth * fill / 65536, 16);
                                graphics.setColor(0);
                                drawRectangle(gaugeLeft, gaugeTop, innerWidth, 16);
                                bottom -= 19;
                                int pointerY = bottom;
                                drawCursorFrame(menuCenterY + jitterX, pointerY + jitterY, labelIndicator.getValue(), levelTween.getValue(), 3475);
                                if (dialogCenterX != -1) {
                                    shakeAnimations[dialogCenterX].draw(menuCenterY, jitterX);
                                }
                                // The marker frame comes from the marker's height above the
                                // pointer, with 42 pixels spanning all frames, clamped to valid
                                // indexes. With 4 frames, 21 pixels gives frame 2.
                                int leftStep = (pointerY - leftTweenY.getValue()) * leftMarkerImages.length / 42;
                                int rightStep = (pointerY - rightTweenY.getValue()) * rightMarkerImages.length / 42;
                                int leftFrame = Math.max(0, Math.min(leftMarkerImages.length - 1, leftStep));
                                int rightFrame = Math.max(0, Math.min(rightMarkerImages.length - 1, rightStep));
                                // The left marker is passed anchor x 0 and the right one 65536,
                                // both with 32768 for y.
                                drawCursorFrame(leftTweenX.getValue(), leftTweenY.getValue(), 0, 32768, leftMarkerImages[leftFrame]);
                                drawCursorFrame(rightTweenX.getValue(), rightTweenY.getValue(), 65536, 32768, rightMarkerImages[rightFrame]);
                                break minigames;
                            }
                        case 5:
                            // The dialog waits until player 0's animation has finished.
                            if (Device.units[0].route.isDone()) {
                                drawMessageBoxDefault(204, 605, 606);
                                break minigames;
                            }
                            break;
                        case 6:
                            if (Device.units[0].route.isDone()) {
                                drawMessageBoxDefault(204, 608, 609);
                                break minigames;
                            }
                            break;
                        case 7:
                            drawMessageBoxDefault(204, 605, 607);
                            break;
                        default:
                            drawSpriteFrame(gaugePanelX, gaugePanelY, gaugePanelWidth, gaugePanelHeight, 0);
                            break minigames;
                    }
                    return;
                }
            case 4:
                switch (duelScreen) {
                    case 0:
                        drawSpriteFrame(menuX2, duelBarY, duelPanelX, duelPanelY, 0);
                        drawMenuBox();
                        return;
                    case 2:
                        drawMessageBoxDefault(204, 141, 160);
                        return;
                    case 3:
                        {
                            drawSpriteFrame(menuX2, duelBarY, duelPanelX, duelPanelY, 0);
                            drawMenuBox();
                            int barY = duelBarY;
                            // Power is a 16.16 share: with a bar width of 100, 32768 fills 50
                            // pixels over the full-width base fill.
                            int power = balanceTween.getValue();
                            int top = barY;
                            int filled = duelBarWidth * power / 65536;
                            graphics.setColor(16711680);
                            fillRect(duelWidth, top, duelBarWidth, 10);
                            graphics.setColor(65280);
                            fillRect(duelWidth, top, filled, 10);
                            int trackY = duelBarY;
                            int trackX = duelLeft;
                            // Track layout: left end, a 52-pixel step, duelTrackLength 10-pixel
                            // pieces, the middle image, a 50-pixel step, the same number of
                            // pieces, then the right end. With a length of 3 the right end lands
                            // 162 pixels right of duelTrackX.
                            drawSprite(3500, trackX, trackY);
                            trackX += 52;
                            for (int k = 0; k < duelTrackLength; k++) {
                                drawSprite(3498, trackX, trackY);
                                trackX += 10;
                            }
                            drawSprite(3499, trackX, trackY);
                            trackX += 50;
                            for (int k = 0; k < duelTrackLength; k++) {
                                drawSprite(3498, trackX, trackY);
                                trackX += 10;
                            }
                            drawSprite(3501, trackX, trackY);
                            // The marker sits a quarter of the controls height above
                            // duelControlsY, and the buttons a quarter below it.
                            drawSprite(3497, choiceTween.getValue(), duelControlsY - duelControlsHeight / 4);
                            int leftImage = 3502;
                            // Pressed buttons swap to their alternate images.
                            if (opponentWindingUp) {
                                leftImage = 3504;
                            }
                            drawSprite(leftImage, duelLeftButtonX, duelControlsY + duelControlsHeight / 4);
                            int rightImage = 3503;
                            if (opponentRecovering) {
                                rightImage = 3505;
                            }
                            drawSprite(rightImage, duelRightButtonX, duelControlsY + duelControlsHeight / 4);
                            return;
                        }
                    case 4:
                        // The dialog waits until both player 0 and the opponent have finished
                        // animating.
                        if (Device.units[0].route.isDone() && Device.units[opponentIndex].route.isDone()) {
                            drawMessageBox(204, 612, 614, 17);
                            return;
                        }
                        break;
                    case 5:
                        drawSpriteFrame(infoX, infoY, infoW, infoH, 0);
                        // The text, marker and buttons appear only once duelResultTimer reaches
                        // 450.
                        if (duelTime >= 450) {
                            int textTop = lineHeight + 3;
                            TextFactory.drawWrappedText(infoText, opponentIndex, hintY, duelTextFont, 0, TextFactory.wrappedLines, menuX2, textTop, 17);
                            // The marker goes below the wrapped text: the line count times the
                            // line height plus 13.
                            int markerY = textTop + (idleTime * TextFactory.getLineHeight(duelTextFont) + 3 + 10);
                            drawSprite(3497, choiceTween.getValue(), markerY);
                            // Math.max gives 43 here, so the buttons sit 46 pixels below the
                            // marker.
                            int buttonY = markerY + (3 + Math.max(35, 43));
                            drawSprite(3515, duelLeftButtonX, buttonY);
                            drawSprite(3516, duelRightButtonX, buttonY);
                        }
                        resetClip();
                        break;
                    case 8:
                        drawSpriteFrame(menuX2, duelBarY, duelPanelX, duelPanelY, 0);
                        drawMenuBox();
                        return;
                    default:
                        return;
                }
                break;
            default:
                return;
        }
    }

	// ---------------- members from Device.10.java ----------------
/*
 * Static state drives a chain of game screens: the title sequence, trophies, record details,
 * extras, help pages, unlocks, statistics, results and a versus setup. Most screens pair an init
 * method, a per-frame update method and an exit method. The init method loads resources and fills
 * the shared arrays that the update method then reads every frame, so init must run before the
 * first update, and exit releases what init loaded. Each update clears the screen, draws, reads
 * keys through the menu helpers and checkSoftKeys, and calls changeState with a state, a parameter
 * and a transition to move to the next screen. Every branch ends with finishFrame.
 */
/**
 * Every field and method is static, so there is only one set of screen state, and screens pass
 * data to each other through these fields.
 */

    /**
     * Resets the scene, then clears menus, then sets mode -1, in that order.
     */
    private static void leaveGame() {
        releaseLevel();
        resetMenu();
        setGameMode((byte) -1);
    }

    /**
     * Clears the intro flag and sets fadeLevel to zero; 0 << 16 is zero in 16.16 fixed point.
     */
    private static void stopIntro() {
        menuEnabled = false;
        blinkTicks = 0 << 16;
    }

    /**
     * Only stores the new mode; the old value is read but nothing uses it.
     */
    private static void setGameMode(byte newMode) {
        gameMode = newMode;
    }

    /**
     * True only for mode 2; enterGame sets mode 3, so this returns false right after enterGame.
     */
    private static boolean isPlaying() {
        if (gameMode == 2) {
            return true;
        }
        return false;
    }

    /**
     * The level is loaded before the mode changes and before enterScreen(0, -1, 1) switches
     * screens, so the next state sees the loaded level.
     */
    public static void enterGame(int level) {
        setMode(level);
        setGameMode((byte) 3);
        int param = -1;
        enterScreen(0, param, 1);
    }

    public static void pickRandomVariantA() {
        // The remainder picks one of the seven ids; for example a random value of 10 gives index 3
        // and plays 59.
        int index = nextRandom() % variantsA.length;
        enqueueNotice(0, 55, variantsA[index], 0);
    }

    public static void pickRandomVariantB() {
        // Same selection as pickRandomVariantA, over variantsB and with 111 in place of 55.
        int index = nextRandom() % variantsB.length;
        enqueueNotice(0, 111, variantsB[index], 0);
    }

    private static void initTitle(int state) {
        titleState = state;
        // Each resource set is loaded only if it is not already present, so calling this again
        // does not reload it.
        if (!TextFactory.isLoaded(3)) {
            TextFactory.loadPack(3);
        }
        if (!TextFactory.isLoaded(4)) {
            TextFactory.loadPack(4);
        }
        // Only the splash state needs image 3402, and it also starts the fade.
        if (titleState == 2) {
            ensureLoaded(3402);
            startSound(1, -1);
        }
        // Resetting the clock here means the first updateTitle delta counts only the time since
        // init, not the time spent loading.
        lastTime = System.currentTimeMillis();
        titleTime = 0;
        resetFrameTimer();
    }

    private static void exitTitle() {
        if (titleState == 3) {
            releaseImage(3402);
        }
        resetFocus();
    }

    private static void updateTitle() {
        long currentTimeMillis = System.currentTimeMillis();
        // The delta is cast to int before it is added; a frame gap of 40 ms adds 40.
        titleTime += (int) (currentTimeMillis - lastTime);
        lastTime = currentTimeMillis;
        clearScreen();
        switch (titleState) {
            case 0:
                {
                    drawStripes();
                    int choice;
                    // The menu is centred vertically: (240 - (5 * 14 + 14)) >> 1 gives y 78.
                    // confirmed is 1 when runMenu returns a choice or key 1 is pressed, and 0
                    // otherwise.
                    int confirmed = (choice = layoutItems(88, 240 - (languageItems.length * 14 + 14) >> 1, 144, 0, 177, languageItems, null, 5000, 5, 1, -1)) == -1
                            && !isKeyPressed(1) ? 0 : 1;
                    // The screen stays in this state until the left soft key returns 1 or
                    // confirmed is set.
                    if (selectTarget(1, -1) != 1 && confirmed == 0) {
                        break;
                    }
                    // The language is stored, saved and applied before the texts are reloaded, so
                    // changeState(7, ...) runs with the new language's texts.
                    TextFactory.setLanguage(currentSlot = (byte) choice);
                    saveState();
                    loadLabels();
                    enterScreen(7, 1, -1);
                    break;
                }
            case 1:
                {
                    drawStripes();
                    drawMessageBox(144, 185, 186, 3);
                    int answer;
                    // runYesNo returns -1 while no answer has been given; answer 1 turns sound on.
                    // The flag is set before sound 15 plays and Sound.refresh runs.
                    if ((answer = selectTargetFlagged(1, 0, true)) != -1) {
                        MusicPlayer.s_Enabled = answer == 1;
                        MusicPlayer.init(15);
                        MusicPlayer.setEnabled();
                        enterScreen(8, 1, -1);
                    }
                    break;
                }
            case 2:
                graphics.setColor(0);
                fillRect(0, 0, 320, 240);
                drawSprite(3402, 160, 120);
                // A frame that pushes the time past 3100 sets it back to 0, so the switch to state
                // 3 happens only when a frame lands between 3001 and 3100. For example, 3050
                // advances, but 3150 starts the wait again.
                if (titleTime > 3100) {
                    titleTime = 0;
                }
                if (titleTime > 3000) {
                    titleState = 3;
                    titleTime = 0;
                }
                break;
            case 3:
                drawTitleBackground();
                switch (titlePhase) {
                    case 0:
                        {
                            // Moves from y -69 to y 86 over 1400 ms. The phase advances only on a
                            // frame where the returned y is exactly 86.
                            int logoY = interpolate(2, -69, 86, titleTime, 1400);
                            drawLogo(160, logoY);
                            if (logoY == 86) {
                                titlePhase = 1;
                            }
                            // Each phase calls finishFrame and returns, so the finishFrame after
                            // the outer switch runs only for the other title states.
                            renderFrame();
                            return;
                        }
                    case 1:
                        {
                            drawLogo(160, 86);
                            // blinking key hint
                            if ((titleTime / 700 & 1) > 0) {
                                int hintId;
                                // A negative hint id falls back to text 0.
                                if ((hintId = Controls.getKeyHintId()) < 0) {
                                    hintId = 0;
                                }
                                TextLabel hint;
                                // Subtracting half the text width from 160 centres the hint
                                // horizontally.
                                TextFactory.drawText(160 - TextFactory.getTextWidth(hint = TextFactory.formatInt(hintId, 1), 2) / 2, 165, hint, 2, 20);
                            }
                            // Key 1 starts the exit slide unless isKeyDown(2048) is true. The timer
                            // is reset so the slide starts from y 86.
                            if (isKeyPressed(1) && !isKeyDown(2048)) {
                                titleTime = 0;
                                titlePhase = 2;
                            }
                            renderFrame();
                            return;
                        }
                    case 2:
                        {
                            // Slides from y 86 to y 5 over 900 ms, then moves to state 1 when y
                            // reaches exactly 5.
                            int logoY = interpolate(4, 86, 5, titleTime, 900);
                            drawLogo(160, logoY);
                            if (logoY == 5) {
                                enterScreen(1, 0, -1);
                            }
                            renderFrame();
                            return;
                        }
                    default:
                        renderFrame();
                        return;
                }
            default:
                break;
        }
        renderFrame();
    }

    /**
     * Image 3412 is loaded on every call and always drawn at x 160. The two title texts are placed
     * 26 and 62 pixels below the logo's y.
     */
    private static void drawLogo(int x, int y) {
        ensureLoaded(3412);
        drawSprite(3412, 160, y);
        TextFactory.drawText(136, y + 26, getLabel(13), 3, 40);
        TextFactory.drawText(160, y + 62, getLabel(14), 4, 33);
    }

    private static void updateTrophies() {
        clearScreen();
        updateFrameTiming();
        drawStripes();
        drawWindow(373);
        // runIconList returns the highlighted row, which then selects the description drawn below
        // the list.
        trophyCursor = drawIconList(20, 35, 280, 0, listNames, listIcons, 5000, 8, -1, -1);
        // The description box starts just under the measured list height plus 16, minus twice the
        // list padding, and it stretches down to y 212.
        int textY = 35 + (measureLayout(listNames, listIcons, false) + 16 - 2 * getTileHeight(0));
        drawLabel(20, textY, 280, 212 - textY, listDescriptions[trophyCursor], 1);
        // Soft key 0 goes back to state 6 with transition 3.
        if (selectTarget(-1, 0) == 0) {
            enterScreen(6, 0, 3);
        }
        renderFrame();
    }

    private static void initTrophies() {
        TextFactory.loadPack(4);
        // Three placeholder rows use name 465, description 466 and no icon (-1). Unlocked trophies
        // overwrite them in trophy order.
        listDescriptions = new short[3];
        listNames = new short[3];
        listIcons = new int[3];
        for (int slot = 0; slot < 3; slot++) {
            listNames[slot] = 465;
            listDescriptions[slot] = 466;
            listIcons[slot] = -1;
        }
        trophyIcons = readFileBytes((short) 13907);
        trophyNames = readFileShorts((short) 14453);
        trophyDescriptions = readFileShorts((short) -11209);
        // When trophyCount is 0 the scan is skipped and only the placeholders remain.
        if (effectCount2 > 0) {
            int slot = 0;
            for (int trophy = 0; trophy < 55; trophy++) {
                if (boolsA[trophy]) {
                    listNames[slot] = trophyNames[trophy];
                    listDescriptions[slot] = trophyDescriptions[trophy];
                    // Icon ids are offset by 2, the same first id passed to loadImageGroup below.
                    listIcons[slot] = 2 + trophyIcons[trophy];
                    slot++;
                }
            }
        }
        ensureLoadedRange(2, 4);
        resetScroll();
    }

    private static void exitTrophies() {
        // Undoes initTrophies: it unloads the image group, drops the three loaded tables and
        // unloads pack 4.
        releaseRange(2, 4);
        trophyIcons = null;
        trophyNames = null;
        trophyDescriptions = null;
        TextFactory.unloadPack(4);
        resetFocus();
    }

    private static void updateDetails() {
        updateFrameTiming();
        clearScreen();
        sprites2[0] = detailTitle;
        drawWindow(-50);
        // Fields 2 and 3 of the record choose the type and stat, and both index the icon and name
        // tables below.
        byte type = getFlag(detailIndex, 2);
        byte stat = getFlag(detailIndex, 3);
        int typeIcon = typeIcons[type];
        short typeHeight = imageHeights[typeIcon];
        int statIcon = scoreTotals[stat];
        short statHeight = imageHeights[statIcon];
        int typeIconForWidth = typeIcons[type];
        short typeWidth = imageWidths[typeIconForWidth];
        int statIconForWidth = scoreTotals[stat];
        short statWidth = imageWidths[statIconForWidth];
        TextLabel typeName = getLabel(cardTextIds[type]);
        TextLabel statName = getLabel(m_confirmFocusTextIds[stat]);
        int blockWidth = Math.max(typeWidth + TextFactory.getTextWidth(typeName, 1), statWidth + TextFactory.getTextWidth(statName, 1)) + 3;
        int maxHeight = Math.max(typeHeight, statHeight);
        int maxWidth = Math.max(typeWidth, statWidth);
        int left = 160 - (blockWidth >> 1);
        TextFactory.drawWrappedText(detailText, detailTextId, 258, detailFont, 0, detailLines, 160, 41, 17);
        int y;
        // The divider sits 6 pixels below the wrapped text: 41 plus line height times line count
        // plus 6.
        drawSeparator(y = 41 + (TextFactory.getLineHeight(detailFont) * detailLines + 6));
        y += 6;
        // Each icon is bottom-aligned to the taller one. With heights 20 and 14, the type icon
        // gets offset 0 and the stat icon gets offset 6.
        int typeY = y + (maxHeight - typeHeight);
        drawSprite(typeIcons[type], left, typeY);
        int typeBottom = typeY + typeHeight;
        // Both labels start at left + maxWidth + 6, so they line up even when the icons differ in
        // width.
        TextFactory.drawText(left + maxWidth + 6, typeBottom, typeName, 1, 36);
        typeBottom += 3;
        int statY = typeBottom + (maxHeight - statHeight);
        drawSprite(scoreTotals[stat], left, statY);
        int statBottom = statY + statHeight;
        TextFactory.drawText(left + maxWidth + 6, statBottom, statName, 1, 36);
        statBottom += 6;
        drawSeparator(statBottom);
        statBottom += 18;
        TextFactory.drawText(160, statBottom, getLabel(336), 0, 33);
        statBottom += 3;
        drawProgressBar(39, statBottom, 243, 1, detailBarA, 15, detailExtraA, detailIconA);
        // The second gauge sits one barHeights[1] step plus 3 pixels below the first.
        int secondBarY = statBottom + barHeights[1];
        secondBarY += 3;
        drawProgressBar(39, secondBarY, 243, 1, detailBarB, 15, detailExtraB, detailIconB);
        if (selectTarget(-1, 0) == 0) {
            enterScreen(18, 0, 3);
        }
        renderFrame();
    }

    private static void initDetails(int index) {
        detailIndex = index;
        detailIconA = pickTile(0, detailIndex, false);
        detailIconB = pickTile(0, detailIndex, true);
        // A positive bar value is replaced by 100 << 16, which is 100 percent in 16.16 fixed
        // point. A zero or negative value is kept as it is.
        if ((detailBarA = computeWeight(0, detailIndex, false)) > 0) {
            detailBarA = 100 << 16;
        }
        detailExtraA = getDirectionState(detailIndex, false);
        if ((detailBarB = computeWeight(0, detailIndex, true)) > 0) {
            detailBarB = 100 << 16;
        }
        detailExtraB = getDirectionState(detailIndex, true);
        byte hero = getFlag(detailIndex, 1);
        // The character name whose type matches the record's hero is put into the template and
        // wrapped. If no slot matches, detailText and detailLines keep their earlier values.
        for (int slot = 0; slot < categoryOrder.length; slot++) {
            if (hero == categoryOrder[slot]) {
                detailLines = TextFactory.wrapText(detailText = TextFactory.insertText(getLabel(detailTextId), getLabel(characterNameIds[slot]).toString()), detailTextId, 258, detailFont);
            }
        }
        TextLabel[] parts;
        (parts = new TextLabel[2])[0] = TextFactory.newText(getTableValue(detailIndex));
        parts[1] = TextFactory.newText(m_dirTextFocusIds[getFlag(detailIndex, 4)]);
        // The title comes from template 335 filled with the record's name and its role name, which
        // is chosen by record field 4.
        detailTitle = TextFactory.formatText(getLabel(335), parts);
        resetScroll();
    }

    private static void updateExtras() {
        updateFrameTiming();
        clearScreen();
        drawStripes();
        drawWindow(374);
        if (extraIds != null) {
            int choice;
            // Picking an entry opens state 17 with that entry's 1-based extra id.
            if ((choice = drawItemPanel(40, 35, 240, 185, extraNames, 5)) != -1) {
                enterScreen(17, extraIds[choice], 2);
            } else if (selectTarget(-1, 0) == 0) {
                enterScreen(6, 0, 2);
            }
        } else {
            // With no extras, only the message wrapped by initExtras is drawn, and the left soft
            // key is passed as -1.
            TextFactory.drawWrappedText(noExtrasText, noExtrasTextId, 240, 0, 0, TextFactory.wrappedLines, 160, 35, 17);
        }
        int leftKey = -1;
        if (extraIds != null) {
            leftKey = 1;
        }
        if (selectTarget(leftKey, 0) == 0) {
            enterScreen(6, 0, 3);
        }
        renderFrame();
    }

    private static void initExtras() {
        int count = 0;
        // The first pass counts entries so that both arrays are sized exactly. The second pass
        // fills them in the same order.
        for (int slot = 0; slot < effectShortsA.length; slot++) {
            if (countNeighbors(0, slot + 1) > 0 || boolsB[slot]) {
                count++;
            }
        }
        if (count > 0) {
            extraIds = new byte[count];
            extraNames = new short[count];
            int next = 0;
            for (int slot = 0; slot < effectShortsA.length; slot++) {
                if (countNeighbors(0, slot + 1) > 0 || boolsB[slot]) {
                    // Ids are slot + 1, the same index passed to getProgress. If slots 0 and 2
                    // qualify, extraIds becomes {1, 3}.
                    extraIds[next] = (byte) (slot + 1);
                    extraNames[next] = effectShortsA[slot];
                    next++;
                }
            }
        } else {
            extraIds = null;
            extraNames = null;
            // The message is wrapped once here, and updateExtras draws it using
            // Resources.wrappedLines.
            TextFactory.wrapText(noExtrasText = TextFactory.newText(noExtrasTextId), noExtrasTextId, 240, 0);
        }
        resetScroll();
    }

    private static void exitExtras() {
        resetFocus();
    }

    private static void updateHelp() {
        updateFrameTiming();
        clearScreen();
        drawWindow(371);
        // The topic title box is drawn under header 333, and the page text under header 334. A
        // line at y 58 and a line at y 110 separate the blocks.
        drawTextFit(20, 51, 280, 28, helpTitle, -1, 5, true);
        helpTitleHeader = TextFactory.reuseText(333, helpTitleHeader);
        TextFactory.drawText(20, 45, helpTitleHeader, 0, 20);
        graphics.setColor(11944222);
        drawLine(20, 58, 300, 58);
        if (!TextFactory.same(helpPageText, (TextLabel) null)) {
            drawTextSlot(20, 103, 280, 101, helpPageText, -2, 5);
        }
        helpPageHeader = TextFactory.reuseText(334, helpPageHeader);
        TextFactory.drawText(20, 97, helpPageHeader, 0, 20);
        graphics.setColor(11944222);
        drawLine(20, 110, 300, 110);
        if (!TextFactory.same(helpPageLabel, (TextLabel) null)) {
            TextFactory.drawText(300, 97, helpPageLabel, 0, 8);
        }
        // Each arrow shows only when there are several pages, a page exists in that direction, and
        // arrowsVisible is set.
        if (helpPageCount > 1 && helpPage > 0 && blinkState) {
            drawSprite(3448, 15, 153);
        }
        if (helpPageCount > 1 && helpPage < helpPageCount - 1 && blinkState) {
            drawSprite(3449, 305, 153);
        }
        if (selectTarget(-1, 0) == 0) {
            // Back returns to returnState, except when that state is 0 or 16; those cases go to
            // state 0 with parameter 4.
            if (dialogY2 != 0 && dialogY2 != 16) {
                enterScreen(dialogY2, 0, 3);
            } else {
                enterScreen(0, 4, 3);
            }
        } else if (helpPageCount > 1) {
            int oldPage = helpPage;
            int leftPressed = isKeyPressed(8) ? 1 : 0;
            int rightPressed = isKeyPressed(16) ? 1 : 0;
            // Keys 8 and 16 move one page back or forward, kept within 0 to helpPageCount - 1.
            if (leftPressed != 0 && helpPageCount > 1 && helpPage > 0) {
                helpPage = Math.max(helpPage - 1, 0);
            }
            if (rightPressed != 0 && helpPageCount > 1 && helpPage < helpPageCount - 1) {
                helpPage = Math.min(helpPage + 1, helpPageCount);
            }
            // The page is rebuilt only when the index actually changed.
            if (helpPage != oldPage) {
                refreshHelpPage();
            }
        }
        renderFrame();
    }

    private static void initHelp(int topic) {
        try {
            System.out.println(new StringBuffer().append("parameter >>>>>>>").append(topic).toString());
            helpTitle = getStepLabel(rowValue = (short) topic);
            helpPages = getStepLabels(rowValue);
            helpPageCount = 0;
            helpPage = 0;
            if (helpPages != null && !TextFactory.same(helpPages[0], (TextLabel) null)) {
                // Pages are counted up to the first empty label, so entries after a gap are never
                // shown.
                for (int page = 0; page < helpPages.length && !TextFactory.same(helpPages[page], (TextLabel) null); page++) {
                    helpPageCount++;
                }
            }
            helpPage = 0;
            // Topic -1 opens on its last page; other topics open on page 0.
            if (rowValue == -1) {
                helpPage = helpPageCount - 1;
            }
            refreshHelpPage();
            resetScroll();
            return;
        } catch (Exception e) {
            System.out.println("it's in initttttttttt");
            return;
        }
    }

    private static void refreshHelpPage() {
        if (helpPageCount > 1) {
            // The label is built as text 211, page number, text 213, page count, text 212. Index 1
            // of 3 pages gives 211, "2", 213, "3", 212. It is rebuilt only when there are several
            // pages.
            helpPageLabel = TextFactory.concat(helpPageLabel = TextFactory.concat(helpPageLabel = TextFactory.concat(helpPageLabel = TextFactory.concat(helpPageLabel = TextFactory.newText(211), TextFactory.numberText(helpPage + 1)), TextFactory.newText(213)), TextFactory.numberText(helpPageCount)), TextFactory.newText(212));
        }
        if (!TextFactory.same(helpPageText = helpPages[helpPage], (TextLabel) null)) {
            // The wrapped height of the page is stored for scrolling, and resetScroll below starts
            // each page at its top.
            helpTextHeight = TextFactory.wrapText(helpPageText, -2, 280, 1);
            helpVisibleHeight = 9;
        }
        if (helpTextHeight > helpVisibleHeight) {
        }
        resetScroll();
    }

    private static void updateUnlocks() {
        clearScreen();
        drawWindow(371);
        int choice = -1;
        int leftKey = -1;
        if (unlockedNames != null) {
            choice = drawItemPanel(32, 35, 256, 185, unlockedNames, 5);
            leftKey = 1;
        }
        if (selectTarget(leftKey, 0) == 0) {
            enterScreen(6, 0, 3);
        }
        if (choice != -1) {
            byte unlockId = unlockedIds[choice];
            int group = -1;
            // Finds the row of unlockGroups that contains the chosen id. The inner break leaves
            // the row, and the outer check stops the search.
            for (int row = 0; row < unlockGroups.length; row++) {
                for (int column = 0; column < unlockGroups[row].length; column++) {
                    if (unlockGroups[row][column] == unlockId) {
                        group = row;
                        break;
                    }
                }
                if (group != -1) {
                    break;
                }
            }
            // The pack is loaded only when the row differs from getWorld(). Row 0 loads pack 9 and
            // row 1 loads pack 10; any other row, including -1 when the id is not found, loads
            // pack 11.
            if (group != getStageType()) {
                if (group == 0) {
                    TextFactory.loadPack(9);
                } else if (group == 1) {
                    TextFactory.loadPack(10);
                } else {
                    TextFactory.loadPack(11);
                }
            }
            // Opens state 4 with the unlock id as its parameter.
            enterScreen(4, unlockId, 3);
        }
        renderFrame();
    }

    private static void initUnlocks() {
        int mask = doneMask;
        int count = 0;
        // count the set bits of the unlock mask
        for (; mask != 0; mask >>= 1) {
            // Counts set bits: mask 0b1011 gives 3.
            count += mask & 1;
        }
        if (count == 0) {
            unlockedNames = null;
            unlockedIds = null;
            return;
        }
        unlockedNames = new short[count];
        unlockedIds = new byte[count];
        int next = 0;
        for (int bit = 0; bit < 30; bit++) {
            // Each set bit adds its name, and the bit position is stored as the unlock id, so bit
            // 5 gives id 5.
            if ((1 << bit & doneMask) != 0) {
                unlockedNames[next] = fgTilesB[bit];
                unlockedIds[next] = (byte) bit;
                next++;
            }
        }
    }

    private static void exitUnlocks() {
        resetFocus();
        unlockedNames = null;
        unlockedIds = null;
        // Returning to the game is resumed only when the previous state was 6.
        if (dialogY2 == 6) {
            updateMusic();
        }
    }

    private static void updateStats() {
        updateFrameTiming();
        clearScreen();
        drawWindow(372);
        fromGame = false;
        for (int column = 0; column < 3; column++) {
            int areaHeight = 84;
            int columnWidth = 96;
            // Three columns 96 pixels wide start at x 16, 112 and 208.
            int columnX = 16 + column * 96;
            int stat = column;
            int icon;
            int iconId = icon = scoreTotals[stat];
            short iconWidth = imageWidths[iconId];
            int iconY = 43 + (areaHeight - 90) / 2;
            drawSprite(icon, columnX + columnWidth / 2 - iconWidth / 2, iconY);
            drawLabel(columnX, iconY + 25, columnWidth, 18, m_confirmTextIds[stat], 0);
            int barHeight = barHeights[0];
            int barY = iconY + 25 + 18;
            short[] ranks = rankIcons;
            // values are 16.16 fixed point
            int value = dataD[stat] << 16;
            int fullScale = 100 << 16;
            int current = value;
            int length = ranks.length;
            // step is 100 divided by the number of ranks, about 33.3 for three ranks. The loop
            // keeps the highest level whose threshold level * step is below the value, so 50
            // percent gives rank 1 and 0 percent stays at rank 0.
            int step = fixedDiv(fullScale, length << 16);
            int rank = 0;
            for (int level = 0; level < length; level++) {
                if (current > fixedMul(level << 16, step)) {
                    rank = level;
                }
            }
            short rankIcon;
            short rankId = rankIcon = rankIcons[rank];
            short rankWidth;
            int rowWidth = (rankWidth = imageWidths[rankId]) + barHeight + 3;
            // The rank image and the gauge form one row of width rankWidth + barHeight + 3,
            // centred in the column, with the image at the right end.
            drawSprite(rankIcon, columnX + columnWidth / 2 - rowWidth / 2 + rowWidth - rankWidth, barY);
            int gaugeX = columnX + columnWidth / 2 - rowWidth / 2;
            int statValue = dataD[stat] << 16;
            drawProgressBar(gaugeX, barY, 35, 0, scaleRatio(statValue, 100 << 16), 47, 1, -1);
        }
        int areaHeight = 84;
        int areaTop = 127;
        int blockHeight = barHeights[1] + 12 + 3;
        int bannerId = 3532;
        int badgeId = -1;
        int badgeX = 0;
        short badgeY = 0;
        // When entry 1 is larger, the other banner is used and a badge is drawn at 45 percent of
        // that banner's width and at its full height.
        if (bounds[1] > bounds[0]) {
            bannerId = 3533;
            badgeId = 3534;
            badgeX = imageWidths[3533] * 45 / 100;
            badgeY = imageHeights[3533];
        }
        short bannerHeight = imageHeights[bannerId];
        // The banner and the gauge block are centred together within the 84-pixel area that starts
        // at y 127.
        int bannerY = areaTop + (areaHeight / 2 - (blockHeight + bannerHeight + 3) / 2);
        drawSprite(bannerId, 160, bannerY);
        drawSprite(badgeId, badgeX + 160, bannerY + badgeY);
        int gaugeY = bannerY + bannerHeight + 3;
        int winValue = bounds[0] << 16;
        // Both gauges are 136 pixels wide, one starting at x 160 and the other at x 24, so
        // together they span 24 to 296 and meet at the centre.
        drawProgressBar(160, gaugeY, 136, 1, scaleRatio(winValue, 100 << 16), 14, 2, -1);
        int lossValue = bounds[1] << 16;
        drawProgressBar(24, gaugeY, 136, 1, scaleRatio(lossValue, 100 << 16), 29, 0, -1);
        int labelY = gaugeY + barHeights[1] + 3;
        // Each label is aligned to the outer end of its gauge: 461 at x 296 and 462 at x 24.
        TextFactory.drawText(296, labelY, getLabel(461), 0, 24);
        TextFactory.drawText(24, labelY, getLabel(462), 0, 20);
        if (selectTarget(-1, 0) == 0) {
            enterScreen(6, 0, 3);
        }
        renderFrame();
    }

    private static void initResults() {
        // exitResults unloads the same group, so these two calls must stay matched.
        ensureLoadedRange(3517, 18);
        resultTimer = 0;
    }

    private static void exitResults() {
        releaseRange(3517, 18);
    }

    private static void initVersus(int mode) {
        // Mode 1 skips the character, tween and music setup and only loads images and resets
        // units.
        if (mode != 1) {
            // Finds the slot for heroType. If none matches, characterSlot keeps its earlier value.
            for (int slot = 0; slot < categoryOrder.length; slot++) {
                if (categoryOrder[slot] == currentLevel) {
                    categoryIndex = slot;
                    break;
                }
            }
            int widest = 0;
            int index = characterNameIds.length;
            while (--index >= 0) {
                int width;
                if ((width = TextFactory.getTextWidth(getLabel(characterNameIds[index]), 0)) > widest) {
                    widest = width;
                }
            }
            // The name column is the widest character name plus 12 pixels.
            entryWidth = (short) (widest + 12);
            // Tweens are created only once, so later calls keep the existing tweens and their
            // first starting offsets.
            if (characterGaugeA == null) {
                characterGaugeA = new Tween(gaugeWidthsA[categoryIndex], 5);
            }
            if (characterGaugeB == null) {
                characterGaugeB = new Tween(gaugeWidthsB[categoryIndex], 5);
            }
            iconFlash = false;
            iconVisible = false;
            // Worlds 0, 1 and 2 play music 15, 16 and 17; any other world plays none.
            switch (getStageType()) {
                case 0:
                    playMusic(15, 2, 1000);
                    break;
                case 1:
                    playMusic(16, 2, 1000);
                    break;
                case 2:
                    playMusic(17, 2, 1000);
                    break;
                default:
                    break;
            }
        }
        ensureLoadedRange(2982, 16);
        resetAllPlayers();
        Unit unit;
        (unit = units[0]).setTarget(-1, 0);
        unit.stepAnimation(0);
        resetScroll();
    }

    private static void exitVersus() {
        resetFocus();
    }

    /**
     * Starts a screen frame: the blink phase that list arrows and cursors read moves on, the clip
     * goes back to the whole screen, since the frame and tile helpers leave it narrowed, and the
     * screen is filled with the backdrop colour that the stripes, windows and panels are drawn
     * over.
     */
    private static void clearScreen() {
        toggleBlink();
        resetClip();
        graphics.setColor(9266272);
        fillRect(0, 0, 320, 240);
    }

    /**
     * Draws the level as it stands and shades it, so the pause menu shows the game dimmed behind
     * its list.
     */
    private static void dimBackground() {
        drawScene();
        shadeRect(0, 0, 320, 240);
    }

    /**
     * Darkens the area by drawing every second row in black.
     */
    private static void shadeRect(int x, int y, int width, int height) {
        graphics.setColor(0);
        for (int row = y; row < y + height; row += 2) {
            fillRect(x, row, width, 1);
        }
    }

    /**
     * Gives each of count sprite ids from first a blank mutable image of its recorded size, for
     * drawScene's map chunk cache to draw into.
     */
    private static void createImageBuffers(int first, int count) {
        for (int id = first; id < first + count; id++) {
            images[imageCollection[id]] = Image.createImage(imageWidths[id], imageHeights[id]);
        }
    }

    /**
     * Shows one frame of the loading screen while a level is parsed: the backdrop, the loading
     * text and the hint box, as seekFile draws them for the boot loader.
     */
    private static void refreshLoading() {
        resetClip();
        graphics.setColor(9266272);
        fillRect(0, 0, 320, 240);
        sprites2[menuSpeed] = buttons[animFrame3];
        drawMessageBox(266, menuSpeed - 50, hintIcon, 3);
        instance.flushGraphics();
    }

	// ---------------- members from Device.11.java ----------------
/*
 * Runs several menu screens of a game canvas through shared static state: a category picker, a
 * main menu, a save-slot list, a card choice screen and a wardrobe editor. Screens are split into
 * setup steps that load resources and reset fields, per-frame update methods that tick timers,
 * draw, read keys and call enterScreen to move on, and for the wardrobe an exit step that releases
 * what setup loaded. Screen numbers pass through setGameState and switchScreen. Menus mark hidden
 * entries by storing -2 in their id arrays. Drawing works in a 320 by 240 space.
 */
/**
 * Every field and method shown is static, so the screens share one copy of each value and pass
 * state to each other through these fields rather than through parameters.
 */

    /**
     * Per-frame update of the category picker. It draws first and reads input afterwards, so a key
     * press shows on the next frame. Left and right move among positions whose stage flag is set;
     * selecting a different stage starts it, while selecting the current one, or a selectTarget
     * result of 0, leaves through enterScreen(0, 0, 1).
     */
    private static void updateMenu() {
        updateFrameTiming();
        tickQueueTimer(frameTime);
        characterGaugeA.advance();
        characterGaugeB.advance();
        // Targets are set again every frame, so a change of categoryIndex below reaches the tweens
        // on the next frame's advance.
        characterGaugeA.setTarget(gaugeWidthsA[categoryIndex]);
        characterGaugeB.setTarget(gaugeWidthsB[categoryIndex]);
        int confirm = 0;
        int select = 0;
        int goRight = 0;
        int goLeft = 0;
        iconFlash = false;
        iconVisible = false;
        // Held keys only choose between the two arrow sprites drawn by drawMenu; movement uses
        // isKeyPressed below.
        if (isKeyDown(16)) {
            iconFlash = true;
        } else if (isKeyDown(8)) {
            iconVisible = true;
        }
        // Example: with frameDelay 40, thirteen frames reach 520 and flip blinkOn; the timer
        // restarts at 0 and drops the 20 ms excess.
        if ((blinkTimer2 += frameTime) >= 500) {
            blinkOn = !blinkOn;
            blinkTimer2 = 0;
        }
        drawMenu();
        switch (selectTarget(1, 0)) {
            case 0:
                confirm = 1;
                break;
            case 1:
                select = 1;
                break;
            default:
                break;
        }
        if (isKeyPressed(1)) {
            select = 1;
        } else if (isKeyPressed(16)) {
            goRight = 1;
        } else if (isKeyPressed(8)) {
            goLeft = 1;
        }
        if (goLeft != 0) {
            // Steps left until a position with its flag set, but stops at position 0 even if that
            // position's flag is clear.
            do {
                if (--categoryIndex < 0) {
                    categoryIndex = 0;
                }
            } while (!hasStageFlag(categoryOrder[categoryIndex]) && categoryIndex > 0);
        } else if (goRight != 0) {
            // previous keeps the last flagged position, so when nothing to the right is flagged
            // the index returns to its start. Example: from 2 with 3 and 4 clear and 5 set, the
            // loop ends on 5; with 3 to 6 all clear it walks to 6 and then resets to 2.
            int previous = categoryIndex;
            boolean found;
            do {
                if (++categoryIndex >= gaugeWidthsA.length) {
                    categoryIndex = gaugeWidthsA.length - 1;
                }
                if (found = hasStageFlag(categoryOrder[categoryIndex])) {
                    previous = categoryIndex;
                }
            } while (!found && categoryIndex < gaugeWidthsA.length - 1);
            categoryIndex = previous;
        } else if (select != 0) {
            byte code = categoryOrder[categoryIndex];
            // Starting the stage that is already current is avoided; that case is handled as a
            // confirm instead.
            if (currentLevel != code) {
                enterGame(code);
                leaveGame();
            } else {
                confirm = 1;
            }
        }
        if (confirm != 0) {
            int zeroA = 0;
            enterScreen(0, zeroA, 1);
        }
        renderFrame();
    }

    /**
     * Draws the picker: a backdrop, one sprite per flagged category (2984 plus the position when
     * selected, otherwise 2991 plus the position), the tweened sprite 3471, and a title bar whose
     * blinking arrows appear only when another flagged category exists on that side.
     */
    private static void drawMenu() {
        graphics.setColor(4269582);
        fillRect(52, 0, 216, 240);
        drawSprite(2982, 160, 231);
        drawSprite(2983, 160, 231);
        int length = categoryOrder.length;
        while (--length >= 0) {
            if (hasStageFlag(categoryOrder[length])) {
                drawSprite((categoryIndex == length ? 2984 : 2991) + length, 160, 231);
            }
        }
        drawSprite(3471, 160 + characterGaugeA.getValue(), 231 - characterGaugeB.getValue());
        drawFrame(52, 0, 216, 240);
        // Shift binds looser than subtraction, so x is (320 - entryWidth) / 2; with entryWidth 100
        // the title spans 110 to 210.
        drawLabel(320 - entryWidth >> 1, 9, entryWidth, 18, characterNameIds[categoryIndex], 0);
        int textX = (entryWidth >> 1) + 20;
        int idx2 = categoryIndex;
        int hasPrev;
        // Looks for any flagged category left of the current one, matching the left navigation in
        // updateMenu.
        while (true) {
            if (--idx2 < 0) {
                hasPrev = 0;
                break;
            }
            if (hasStageFlag(categoryOrder[idx2])) {
                hasPrev = 1;
                break;
            }
        }
        if (hasPrev != 0 && blinkOn) {
            drawSprite(iconVisible ? 3452 : 3450, 160 - textX, 18);
        }
        int nextIdx = categoryIndex + 1;
        int hasNext;
        while (true) {
            if (nextIdx >= categoryOrder.length) {
                hasNext = 0;
                break;
            }
            if (hasStageFlag(categoryOrder[nextIdx])) {
                hasNext = 1;
                break;
            }
            nextIdx++;
        }
        if (hasNext != 0 && blinkOn) {
            drawSprite(iconFlash ? 3453 : 3451, textX + 160, 18);
        }
    }

    /**
     * Prepares a screen before it is shown: screen-specific setup in the switch, then a shared
     * tail that loads fonts 3 and 4 and sprite 3412 unless confirmExit is set, and finally a timer
     * restart. Screens 9, 10 and 11 do their work and move straight on through switchScreen.
     */
    private static void setGameState(int screen) {
        iconIndex = screen;
        loading = true;
        // Parsed as leaving screen 14, or leaving screen 5 for anything other than 7 or 8.
        if (dialogY2 == 14 || dialogY2 == 5 && screen != 7 && screen != 8) {
            startSound(1, -1);
        }
        switch (screen) {
            case 0:
                {
                    // The more-games screen is built only once; later visits reuse the stored
                    // moreGamesAvailable.
                    if (moreGamesPending) {
                        moreGamesPending = false;
                        menuScreen = new ArenaScreen(320, 240);
                        TextFactory.loadPack(5);
                        TextFactory.loadPack(6);
                        // Positions 0 to 4 get font data 5, then position 2 is replaced with font
                        // data 6.
                        for (int slot = 0; slot < 5; slot++) {
                            menuItemObjects[slot] = TextFactory.fontData[5];
                        }
                        menuItemObjects[2] = TextFactory.fontData[6];
                        menuScreen.setItems(menuItemObjects);
                        menuScreen.setContent(readResource("moregames"));
                        m_keyDrctnIsFree = menuScreen.isAvailable();
                    }
                    if (!m_keyDrctnIsFree) {
                        mainMenuIds[2] = -2;
                    }
                    iconIndex = 0;
                    battleRound = -1;
                    bytesH = -1;
                    attackMode = -1;
                    mainMenuIds[0] = 579;
                    // Hides the first entry when all three slots are in use, and the second when
                    // none are.
                    int slot = 0;
                    int allSlotsUsed;
                    while (true) {
                        if (slot >= 3) {
                            allSlotsUsed = 1;
                            break;
                        }
                        if (!slotUsed[slot]) {
                            allSlotsUsed = 0;
                            break;
                        }
                        slot++;
                    }
                    if (allSlotsUsed != 0) {
                        mainMenuIds[0] = -2;
                    }
                    mainMenuIds[1] = 580;
                    if (isAllSlotsFree()) {
                        mainMenuIds[1] = -2;
                    }
                    break;
                }
            case 2:
                focusIndex = currentSlot;
                break;
            case 4:
                selectedSprite = TextFactory.insertText(selectedSprite = TextFactory.newText(582), ((MIDlet) m_Main).getAppProperty("MIDlet-Version"));
                break;
            case 5:
                previewSlot = -1;
                // Builds one save-list row per slot; an unused slot keeps id 585 and whatever
                // label and data its arrays already held.
                for (int slot = 0; slot < 3; slot++) {
                    saveMenuIds[slot] = 585;
                    loadState();
                    if (slotUsed[slot]) {
                        // Counts non-empty positions among the slot's eight items, then copies
                        // that many leading positions into a label; items {4, 9, -1, ...} give a
                        // two-character label.
                        int count = 0;
                        int base;
                        for (int j = base = slot << 3; j < base + 8; j++) {
                            if (slotItems[j] != -1) {
                                count++;
                            }
                        }
                        shopItems[slot] = new TextLabel(count, 0);
                        shopItems[slot].setLength(count);
                        int t = base;
                        int k = 0;
                        while (t < base + count) {
                            TextFactory.setChar(shopItems[slot], k, slotItems[t]);
                            t++;
                            k++;
                        }
                        // Slots 0, 1 and 2 get the negative ids -50, -49 and -48 in place of text
                        // id 585.
                        saveMenuIds[slot] = (short) (slot - 50);
                        // Each slot owns six bytes of byteBuffer; for slot 1 these are indices 6
                        // to 11, of which 6, 8, 10 and 11 are read here.
                        int offset = slot * 6;
                        shopTypesA[slot] = byteBuffer[offset + 4];
                        shopTypesB[slot] = byteBuffer[offset];
                        shopTypesC[slot] = byteBuffer[offset + 2];
                        byte shape = byteBuffer[offset + 5];
                        shopShortsA[slot] = levelLayouts[shopTypesB[slot]][shape];
                        // The literal only fixes the length at ten; every element is overwritten
                        // from frameFlagsA below.
                        slotData[slot] = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
                        int start;
                        int src = start = slot * 10;
                        int dst = 0;
                        while (src < start + slotData[slot].length) {
                            slotData[slot][dst] = frameFlagsA[src];
                            src++;
                            dst++;
                        }
                        short colorIndex = colorTable[shopTypesB[slot]][shopTypesA[slot]];
                        slotAnimations[slot] = Animation.load(colorIndex, 8947848);
                    }
                    sprites2[slot] = shopItems[slot];
                }
                saveMenuIds[saveMenuIds.length - 1] = 584;
                deleteMode = false;
                break;
            case 7:
                // confirmExit makes the shared tail skip its font and sprite loading.
                confirmExit = true;
                iconIndex = 1;
                clearQueue();
                break;
            case 8:
                confirmExit = true;
                iconIndex = 3;
                clearQueue();
                break;
            case 9:
            case 10:
                {
                    // Screen 9 clears the pending slot and saves; both 9 and 10 then return to the
                    // save list, or to screen 0 once no slot is left.
                    int reset = screen == 9 ? 1 : 0;
                    if (reset != 0) {
                        int slotIndex = pendingSlot;
                        slotUsed[slotIndex] = false;
                        saveState();
                    }
                    deleteMode = false;
                    if (isAllSlotsFree()) {
                        switchScreen(0);
                    } else {
                        switchScreen(5);
                    }
                    iconIndex = 5;
                    break;
                }
            case 11:
                {
                    reset();
                    setGameMode((byte) 1);
                    // Makes the shared tail play sound 1 once and clear this flag.
                    iconLocked = true;
                    switchScreen(0);
                    break;
                }
            default:
                break;
        }
        if (!confirmExit) {
            if (!TextFactory.isLoaded(3)) {
                TextFactory.loadPack(3);
            }
            if (!TextFactory.isLoaded(4)) {
                TextFactory.loadPack(4);
            }
            if (iconLocked) {
                iconLocked = false;
                startSound(1, -1);
            }
            ensureLoaded(3412);
        }
        resetScroll();
    }

    /**
     * Closes the current screen before entering the next, passing 2 and 3 in turn as the third
     * argument; the first call passes 3 because iconSelected starts at 0.
     */
    private static void switchScreen(int screen) {
        resetFocus();
        // alternates the transition sound between the two variants
        iconSelected ^= 1;
        enterScreen(1, screen, 2 + iconSelected);
    }

    /**
     * Draws the 304 by 14 header at (8, 8): a non-negative id goes through drawTitle, while a
     * negative one gets a panel with drawText on top.
     */
    private static void setGameState2(int textId) {
        if (textId >= 0) {
            drawLabel(8, 8, 304, 14, textId, 0);
            return;
        }
        drawSpriteFrame(8, 8, 304, 14, 1);
        drawScrollingText(8, 8, 304, 14, textId, 0);
    }

    /**
     * Fills the border around a 304 by 177 panel at (8, 35): 35-pixel bands at top and bottom and
     * 8-pixel strips at the sides, then draws the header over the top band.
     */
    private static void drawWindow(int textId) {
        graphics.setColor(9266272);
        fillRect(0, 0, 320, 35);
        fillRect(0, 205, 320, 35);
        fillRect(0, 0, 8, 240);
        fillRect(312, 0, 8, 240);
        setGameState2(textId);
        drawSpriteFrame(8, 35, 304, 177, 0);
    }

    /**
     * Fills the top 71 rows and tiles two 8-pixel-wide sprites across the width at heights 71 and
     * 191, forty copies of each.
     */
    private static void drawStripes() {
        graphics.setColor(16777215);
        fillRect(0, 0, 320, 71);
        for (int x = 0; x < 320; x += 8) {
            drawSprite(3413, x, 71);
            drawSprite(3414, x, 191);
        }
    }

    /**
     * Each sprite is loaded on demand before drawing; the middle piece is tiled at x = 104, 112,
     * up to 200, thirteen copies.
     */
    private static void drawTitleBackground() {
        ensureLoaded(3399);
        drawSprite(3399, 0, 0);
        ensureLoaded(3400);
        for (int x = 104; x < 203; x += 8) {
            drawSprite(3400, x, 0);
        }
        ensureLoaded(3401);
        drawSprite(3401, 320, 0);
        graphics.setColor(5392718);
        fillRect(0, 200, 320, 40);
    }

    private static void initSettings() {
        resetScroll();
        focusIndex = getFlag(0, 2);
    }

    private static void leaveSettings() {
        resetFocus();
    }

    /**
     * Per-frame update of the card choice screen. The icon menu's choice is written to profile[2]
     * every frame, so it stays current as the user moves, and its description is drawn under the
     * menu. The choice indexes four-entry id arrays, so the menu must return 0 to 3.
     */
    private static void updateCardMenu() {
        updateFrameTiming();
        clearScreen();
        drawStripes();
        setGameState2(357);
        int choice = drawIconList(8, 34, 304, 0, cardTextIds, typeIcons, 5000, 8, 1, 0);
        // Places the description just under the measured menu height, less two font lines plus 12
        // pixels; the paragraph then fills down to y = 212.
        int textY = 34 + (measureLayout(cardTextIds, typeIcons, false) - 2 * getTileHeight(0) + 12);
        drawTextWrapped(8, textY, 304, 212 - textY, cardTextIdsAlt[choice], 1, true);
        dataB[2] = (byte) choice;
        int key;
        // Soft key 1 moves on to screen 12 and soft key 0 goes to screen 9.
        if ((key = selectTargetFlagged(1, 0, true)) == 1) {
            enterScreen(12, 0, 2);
        } else if (key == 0) {
            enterScreen(9, 0, 3);
        }
        renderFrame();
    }

    /**
     * Per-frame main menu update; initMainMenu must run first so unavailable entries are hidden.
     * The menu is centred on y = 120 by subtracting half its measured height.
     */
    private static void updateMainMenu() {
        updateFrameTiming();
        clearScreen();
        // A selectTarget result of 0 requests screen 0; the rest of this frame is still drawn.
        if (selectTarget(1, 0) == 0) {
            enterScreen(0, 0, -1);
        }
        drawStripes();
        // Only a result inside menuItems is dispatched; ids missing from the switch, -2 included,
        // do nothing.
        if ((menuSelection = drawItemListFixed(88, 120 - measureLayout(menuItems, null, true) / 2, 144, 0, menuItems, 5000, 5, 1, 0)) >= 0 && menuSelection < menuItems.length) {
            switch (menuItems[menuSelection]) {
                case 370:
                    enterScreen(4, -1, 2);
                    break;
                case 371:
                    enterScreen(19, 0, 2);
                    break;
                case 372:
                    enterScreen(20, 0, 2);
                    break;
                case 373:
                    enterScreen(21, 0, 2);
                    break;
                case 374:
                    enterScreen(18, 0, 2);
                    break;
                case 376:
                    enterScreen(16, 1, -1);
                    break;
                default:
                    break;
            }
        }
        renderFrame();
    }

    /**
     * Hides entry 0 unless activeRegion is set, entry 1 while doneMask is 0, and entry 5 always,
     * by storing -2; menuItems needs at least six entries.
     */
    private static void initMainMenu() {
        menuItems[0] = currentQuest != -1 ? (short) 370 : (short) -2;
        menuItems[1] = doneMask != 0 ? (short) 371 : (short) -2;
        menuItems[5] = -2;
        resetScroll();
    }

    /**
     * Returns false outside 0 to 11. Category 2 depends only on setting (0, 5); the others read
     * cellFlags2. Example: outfit 3, variant 1, category 4 tests bit 16 of cellFlags2[3].
     */
    private static boolean isCategoryAvailable(int outfit, int variant, int category) {
        if (category >= 0 && category < 12) {
            if (category == 2) {
                if (getFlag(0, 5) != 0) {
                    return true;
                }
                return false;
            }
            // one bit per category, twelve bits per variant
            if ((cellFlags2[outfit] >> variant * 12 + category & 1) > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Sets up the wardrobe: picks the swatch table from the outfit setting, handles two special
     * requests, loads sprites and the board animation unless coming back from screen 3, then
     * selects the first available category. inTransition is forced true during setup and restored
     * at the end, so a caller already in a transition keeps that state.
     */
    private static void enterWardrobe(int request) {
        boolean wasInTransition = musicOn;
        musicOn = true;
        TextFactory.loadPack(8);
        int outfit;
        // Outfits 4 and above use the alternate swatches; this choice is made before request -1000
        // shifts the outfit.
        if ((outfit = getFlag(0, 4)) >= 4) {
            levelSlots = m_frameSetAlt;
        } else {
            levelSlots = m_frameSetMain;
        }
        // Request -1000 starts a new look: the outfit moves into the 4-and-above range (3 becomes
        // 7), its default is stored, colour slots 2 to 9 are seeded, a prompt is shown, and
        // saveDirty makes the next confirm apply the setting.
        if (request == -1000) {
            if (outfit < 4) {
                dataB[4] = (byte) (outfit + 4);
                outfit += 4;
            }
            byte defaults = defaultOutfits[outfit];
            dataB[1] = defaults;
            dataB[5] = (byte) 0;
            byte[] initialSlots = {-1, -1, 40, 44, 68, 48, 52, 56, 60, 64};
            for (int k = 2; k < initialSlots.length; k++) {
                dataA[k] = initialSlots[k];
            }
            enqueueNotice(1, 463, 464, 0);
            saveDirty = true;
        } else if (request == -1002) {
            backupData = new byte[dataA.length];
            for (int k = 0; k < backupData.length; k++) {
                backupData[k] = dataA[k];
            }
            hasBackup = true;
            restoreNeeded = false;
        }
        // Resources survive a trip to screen 3, matching exitWardrobe, which keeps them when the
        // next screen is 3.
        if (menuCenterX != 3) {
            // For outfits 1 and 5, slot 3 copies slot 2 before the palette is built.
            if (outfit == 1 || outfit == 5) {
                dataA[3] = dataA[2];
            }
            int[] palette;
            // A null palette skips recolouring sprite 3539.
            if ((palette = decodeColors(dataA, true)) != null) {
                createPaletteImage(3539, palette);
            }
            loadImages(colTextIds);
            loadImageGroups(cellTextB);
            loadImages(rowTextIds);
            loadImageGroups(cellTextA);
            byte variant = getFlag(0, 0);
            (board = Animation.load(colorTable[variant][outfit], 8947848)).release();
            board.prepare();
            ensureLoadedRange(3535, 4);
        }
        // Clears the selection so selectCategory starts from none; the loop then picks the lowest
        // available category, and none at all if all twelve are unavailable.
        selectedLevel = -1;
        byte variant = getFlag(0, 0);
        for (int category = 0; category < 12; category++) {
            if (isCategoryAvailable(outfit, variant, category)) {
                moveLevelCursor(category, true);
                break;
            }
        }
        resetScroll();
        musicOn = wasInTransition;
    }

    /**
     * Mirrors enterWardrobe: releases its sprites, board and group 8 unless the next screen is 3.
     * A pending restore is handed on through queueEvent before both backup flags are cleared.
     */
    private static void exitWardrobe() {
        if (dialogY2 != 3) {
            releaseImages(colTextIds);
            releaseImageGroups(cellTextB);
            releaseImages(rowTextIds);
            releaseImageGroups(cellTextA);
            board.release();
            board = null;
            releaseRange(3535, 4);
            TextFactory.unloadPack(8);
        }
        if (hasBackup) {
            if (restoreNeeded) {
                addObject(0, 16, -50);
            }
            hasBackup = false;
            restoreNeeded = false;
        }
        resetFocus();
    }

    /**
     * Per-frame wardrobe update: eases both scroll offsets, advances the board animation, draws,
     * then handles keys 32 and 64 for the category and keys 8 and 16 for the option. The soft keys
     * then confirm or cancel depending on saveDirty, hasBackup and restoreNeeded.
     */
    private static void updateWardrobe() {
        updateFrameTiming();
        clearScreen();
        tickQueueTimer(frameTime);
        cellHeight = stepTowards(cellHeight, listScrollTarget, frameTime, 8);
        optionScroll = stepTowards(optionScroll, optionScrollTarget, frameTime, 8);
        board.advance(frameTime);
        drawWardrobe();
        if (isKeyPressed(32)) {
            moveLevelCursor(selectedLevel - 1, false);
        } else if (isKeyPressed(64)) {
            moveLevelCursor(selectedLevel + 1, false);
        }
        if (isKeyPressed(8)) {
            selectSlot(selectedCol - 1, false);
        } else if (isKeyPressed(16)) {
            selectSlot(selectedCol + 1, false);
        }
        // Passes -1 instead of the back label while a new look is unsaved, and instead of the
        // confirm label while a backup exists but nothing needs restoring.
        int backLabel = 0;
        int confirmLabel = 1;
        if (saveDirty) {
            backLabel = -1;
        }
        if (hasBackup && !restoreNeeded) {
            confirmLabel = -1;
        }
        int key;
        if ((key = selectTargetFlagged(confirmLabel, backLabel, true)) == 1) {
            // Confirm: an unsaved new look clears saveDirty and applies setting (0, 1) before
            // screen 0; with a backup it just returns to screen 0; otherwise it goes to screen 10.
            if (saveDirty) {
                saveDirty = false;
                setMode(getFlag(0, 1));
                enterScreen(0, -1, 2);
            } else if (hasBackup) {
                enterScreen(0, -1, 2);
            } else {
                enterScreen(10, 0, 2);
            }
        } else if (key == 0) {
            // Back: with a backup, colorSlots are copied back from it when restoreNeeded is set,
            // then screen 0 is entered; otherwise screen 11.
            if (hasBackup) {
                if (restoreNeeded) {
                    for (int k = 0; k < backupData.length; k++) {
                        dataA[k] = backupData[k];
                    }
                    restoreNeeded = false;
                }
                enterScreen(0, -1, 3);
            } else {
                enterScreen(11, 0, 3);
            }
        }
        renderFrame();
    }

    /**
     * Fills the screen and draws the four pieces that enterWardrobe loads as the range starting at
     * 3535.
     */
    private static void drawWardrobeBackground() {
        graphics.setColor(3541516);
        fillRect(0, 0, 320, 240);
        drawSprite(3535, 0, 0);
        drawSprite(3536, 0, 0);
        drawSprite(3537, 0, 0);
        drawSprite(3538, 0, 0);
    }

    /**
     * Draws the category list, the option strip for the selected category and the board. Rows and
     * options are drawn inside clip rectangles and shifted by the integer part of the fixed-point
     * scroll offsets, so only the visible window shows.
     */
    private static void drawWardrobe() {
        byte variant = getFlag(0, 0);
        byte outfit = getFlag(0, 4);
        byte pose = getFlag(0, 5);
        drawWardrobeBackground();
        setGameState2(358);
        drawSpriteFrame(8, menuX, menuY, menuWidth, 1);
        if (canGoUp) {
            drawSprite(3446, hintAx, hintAy);
        }
        if (canGoDown) {
            drawSprite(3447, hintAx, hintBy);
        }
        setClip(8, gridTop - 1, menuY, gridBottom - gridTop + 2);
        int rowY = gridTop - 1 + (cellHeight >> 16);
        int sprite = -1;
        // Only available categories take a row; the selected row uses its highlighted sprite and a
        // boardLeft + 3 step, the others a boardTop + 3 step.
        for (int category = 0; category < 12; category++) {
            if (isCategoryAvailable(outfit, variant, category)) {
                sprite = colTextIds[category];
                if (selectedLevel == category) {
                    sprite = rowTextIds[category];
                }
                drawSprite(sprite, gridLeft, rowY);
                if (selectedLevel == category) {
                    rowY += boardLeft + 3;
                } else {
                    rowY += boardTop + 3;
                }
            }
        }
        resetClip();
        drawSpriteFrame(headerX, baseX, headerW, 42, 1);
        graphics.setColor(11944222);
        drawLine(headerX, baseY, headerX + headerW, baseY);
        // Replaces the category label for certain combinations of outfit, variant and category.
        short labelId = partShortsA[selectedLevel];
        if ((outfit == 1 || outfit == 5) && selectedLevel == 4) {
            labelId = 648;
        }
        if ((outfit == 3 || outfit == 7) && selectedLevel == 7) {
            labelId = 643;
        }
        if (variant == 0 && selectedLevel == 5) {
            labelId = 640;
        }
        int labelWidth = headerW - 16;
        drawScrollingText(panelCenterX - (labelWidth >> 1), menuColor - 6, labelWidth, 12, labelId, 0);
        if (selectedCol > 0) {
            drawSprite(3450, areaLeft, optionRowY);
        }
        if (selectedCol < colCount - 1) {
            drawSprite(3451, areaRight, optionRowY);
        }
        // The clip is one pixel wider when the last option is selected.
        int extra = 1;
        if (selectedCol == colCount - 1) {
            extra = 2;
        }
        setClip(optionsLeft, baseY, areaBottom - optionsLeft + extra, baseX + 42 - baseY);
        int optionX = optionsLeft + (optionScroll >> 16);
        for (int option = 0; option < colCount; option++) {
            // Categories 2 and up show colour swatches from swatchTable row selectedLevel - 2;
            // categories 0 and 1 show sprites.
            if (selectedLevel >= 2) {
                int swatch = levelSlots[selectedLevel - 2][option];
                int highlight = -1;
                if (option == selectedCol) {
                    highlight = 11944222;
                }
                int top = optionRowY - (optionSize >> 1);
                int size1 = optionSize;
                int size2 = optionSize;
                int frameColor = highlight;
                int height = size2;
                int width = size1;
                int y = top;
                int x = optionX;
                int colorIndex = swatch;
                // Width is at least 5, and the width less 2 is split into three equal stripes.
                // Example: size 20 gives stripe 6, with stripes at x + 2, x + 8 and x + 14, each
                // height - 2 tall.
                int max = Math.max(5, width);
                // each swatch has three stripe colours followed by an outline colour
                int index = colorIndex << 2;
                int stripe = (max - 2) / 3;
                int stripeX = x;
                for (int s = 0; s < 3; s++) {
                    int color = cachedSprites[index];
                    graphics.setColor(color);
                    fillRect(stripeX + 2, y + 2, stripe, height - 2);
                    stripeX += stripe;
                    index++;
                }
                // The selected swatch's two outer rectangles use the highlight colour and a third,
                // inner one its own outline colour; other swatches get two rectangles in their
                // outline colour.
                int outline = frameColor != -1 ? frameColor : cachedSprites[index];
                graphics.setColor(outline);
                drawRectangle(x, y, max, height);
                drawRectangle(x + 1, y + 1, max - 2, height - 2);
                if (frameColor != -1) {
                    int inner = cachedSprites[index];
                    graphics.setColor(inner);
                    drawRectangle(x + 2, y + 2, max - 4, height - 4);
                }
            } else {
                switch (selectedLevel) {
                    case 0:
                        sprite = cellTextB[selectedLevel][option];
                        if (option == selectedCol) {
                            sprite = cellTextA[selectedLevel][option];
                        }
                        break;
                    case 1:
                        {
                            int offset = 0;
                            // With variant 1, category 1 reads row 2 of the sprite tables.
                            if (variant == 1) {
                                offset = 1;
                            }
                            sprite = cellTextB[selectedLevel + offset][option];
                            if (option == selectedCol) {
                                sprite = cellTextA[selectedLevel + offset][option];
                            }
                            break;
                        }
                    default:
                        break;
                }
                if (sprite != -1) {
                    drawSprite(sprite, optionX + (optionSize >> 1), optionRowY);
                }
            }
            // Options are spaced by their size plus a 3-pixel gap.
            optionX += optionSize + 3;
        }
        resetClip();
        // The board uses the layout picked by the variant and pose settings.
        board.drawWithRemap(166, 216, levelLayouts[variant][pose]);
    }

	// ---------------- members from Device.12.java ----------------
/*
 * Runs the level-setup, name-entry, pause-menu, option-select and embedded menu screens of a
 * canvas-based game, keeping all their state in static fields that the per-frame update methods
 * share. On the setup screen, moveLevelCursor picks a row among the levels that isCellSet reports
 * as available, and selectSlot picks a column in that row. The chosen value is stored in dataA or
 * dataB, the palette image is rebuilt when the colours decode, and layoutLevelGrid and
 * layoutSlotGrid recompute 16.16 fixed-point scroll offsets so the selection stays visible. Each
 * screen has enter, update and exit methods; the update methods draw a frame, read keys and switch
 * screens through enterScreen or startTransition.
 */

    /**
     * Moves the row cursor toward target, skipping unavailable rows in the direction of travel; if
     * nothing available lies that way, the cursor stays put. Example: from row 3 with target 4,
     * rows 4 unset and 5 set, the cursor lands on 5; if no row from 4 to 11 is set, it stays on 3.
     */
    private static void moveLevelCursor(int target, boolean refresh) {
        int previous = selectedLevel;
        selectedLevel = clamp(target, 0, 11);
        boolean found = false;
        byte category = getFlag(0, 0);
        byte mode = getFlag(0, 4);
        int level;
        // When target equals the current row, neither scan runs, found stays false and only the
        // arrow flags are recomputed.
        if (selectedLevel > previous) {
            for (level = selectedLevel; level < 12; ++level) {
                if (isCategoryAvailable(mode, category, level)) {
                    selectedLevel = level;
                    found = true;
                    break;
                }
            }
        } else if (selectedLevel < previous) {
            for (level = selectedLevel; level >= 0; --level) {
                if (isCategoryAvailable(mode, category, level)) {
                    selectedLevel = level;
                    found = true;
                    break;
                }
            }
        }

        canGoUp = false;
        for (level = selectedLevel - 1; level >= 0; --level) {
            if (isCategoryAvailable(mode, category, level)) {
                canGoUp = true;
                break;
            }
        }

        canGoDown = false;
        for (level = selectedLevel + 1; level < 12; ++level) {
            if (isCategoryAvailable(mode, category, level)) {
                canGoDown = true;
                break;
            }
        }

        if (!found) {
            selectedLevel = previous;
        }

        // The column list, cell height and palette are rebuilt only on a real row change.
        if (selectedLevel != previous) {
            int[] colors;
            if (refresh && (colors = decodeColors(dataA, true)) != null) {
                createPaletteImage(3539, colors);
                board.release();
                board.prepare();
                reloadResources(saveShortsB);
            }

            if (selectedLevel >= 2) {
                colCount = levelSlots[selectedLevel - 2].length;
                // Cell height is 60% of that span, rounded up to even, so halving it stays exact;
                // e.g. a span of 35 gives 21, then 22.
                cellHeight = (baseX + 42 - baseY) * 6 / 10;
                if (cellHeight % 2 == 1) {
                    ++cellHeight;
                }

                // Restores the column whose value is already stored for this row, or falls back to
                // the first column.
                boolean matched = false;
                for (int slot = 0; slot < levelSlots[selectedLevel - 2].length; ++slot) {
                    if (levelSlots[selectedLevel - 2][slot] == dataA[selectedLevel - 2]) {
                        selectSlot(slot, true);
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    selectSlot(0, true);
                }
            } else {
                colCount = fixedSlots[selectedLevel].length;
                byte slot = 0;
                // Rows 0 and 1 take their saved column from flag slots 0 and 5 and use a fixed
                // 22-pixel cell.
                switch (selectedLevel) {
                    case 0:
                        slot = getFlag(0, 0);
                        cellHeight = 22;
                        break;
                    case 1:
                        slot = getFlag(0, 5);
                        cellHeight = 22;
                }

                selectSlot(slot, true);
            }

            // Runs after selectSlot because the strip position depends on the row just chosen.
            layoutLevelGrid();
        }
    }

    /**
     * Clamps the column and, when it changed or force is set, relays out the slot list and writes
     * the choice back into dataA or dataB. Callers pass force after a row change so a row whose
     * column index stays the same is still stored and redrawn.
     */
    private static void selectSlot(int target, boolean force) {
        int previous = selectedCol;
        selectedCol = clamp(target, 0, colCount - 1);
        if (selectedCol != previous || force) {
            layoutSlotGrid();
            if (selectedLevel >= 2) {
                dataA[selectedLevel - 2] = (byte) levelSlots[selectedLevel - 2][selectedCol];
                checkSaveChanged();
                byte mode;
                // With mode 1 or 5, choosing on row 4 also copies that value into dataA[3], so the
                // two entries match.
                if (selectedLevel == 4 && ((mode = getFlag(0, 4)) == 1 || mode == 5)) {
                    dataA[3] = dataA[2];
                    checkSaveChanged();
                }

                int[] colors;
                if ((colors = decodeColors(dataA, true)) != null) {
                    createPaletteImage(3539, colors);
                    // Row 2 reruns processShorts, while other rows rebuild the board with release
                    // and prepare.
                    if (selectedLevel == 2) {
                        reloadResources(saveShortsB);
                    } else {
                        board.release();
                        board.prepare();
                    }
                }
            }

            switch (selectedLevel) {
                case 0:
                    dataB[0] = (byte) selectedCol;
                    // The board is parsed again only when its table id changes, avoiding a reload
                    // on every column move.
                    if (board.getId() != colorTable[getFlag(0, 0)][getFlag(0, 4)]) {
                        board = Animation.load(colorTable[getFlag(0, 0)][getFlag(0, 4)], 8947848);
                        board.release();
                        board.prepare();
                    }

                    reloadResources(saveShortsB);
                    break;
                case 1:
                    dataB[5] = (byte) selectedCol;
                    // The strip is laid out again after a row 1 choice, since the set of available
                    // rows may depend on it.
                    layoutLevelGrid();
            }

        }
    }

    /**
     * Counts the available rows into saveIndex and finds the selected row's place among them, then
     * computes scrollOffsetX. When the strip is wider than the visible span, the offset is scaled
     * by overflow / width, so the first cell shows at 0 and the last at the far edge. Otherwise
     * the strip is centred.
     */
    private static void layoutLevelGrid() {
        saveIndex = 0;
        byte mode = getFlag(0, 4);
        byte category = getFlag(0, 0);
        int position = 0;
        for (int slot = 0; slot < 12; ++slot) {
            if (isCategoryAvailable(mode, category, slot)) {
                if (slot == selectedLevel) {
                    position = saveIndex;
                }

                ++saveIndex;
            }
        }

        // The first cell is boardLeft wide and each later cell boardTop wide, with 3-pixel gaps.
        // Example: 4 rows, boardLeft 40, boardTop 30 give 40 + 90 + 18 = 148.
        gridWidth = boardLeft + (saveIndex - 1) * boardTop + (saveIndex + 2) * 3;
        int offset = 0;
        if (position > 0) {
            // Left edge of the selected cell; with the values above, position 2 gives 40 + 30 + 9
            // = 79.
            offset = boardLeft + (position - 1) * boardTop + (position + 1) * 3;
        }

        if (position == saveIndex - 1) {
            offset += 3;
        }

        // scroll offset in 16.16 fixed point
        int overflow;
        if ((overflow = (gridWidth - (gridBottom - gridTop)) << 16) > 0) {
            // Continuing the example with a visible span of 100, overflow is 48 and the offset is
            // about -(79 * 48 / 148), roughly -25.6 pixels.
            optionScroll = -fixedDiv(fixedMul(offset << 16, overflow), gridWidth << 16);
        } else {
            // Non-positive overflow: half the spare width, still in 16.16.
            optionScroll = (gridBottom - gridTop - gridWidth << 16) >> 1;
        }
    }

    /**
     * Vertical counterpart of layoutLevelGrid for the column list, using colCount cells of
     * cellHeight with 3-pixel gaps.
     */
    private static void layoutSlotGrid() {
        optionSize = colCount * cellHeight + (colCount + 2) * 3;
        scrollOffsetY2 = 0;
        // The first cell starts at -3, so it lines up with the top padding.
        int offset = -3;
        if (selectedCol > 0) {
            offset = selectedCol * cellHeight + (selectedCol - 1) * 3;
        }

        // scroll offset in 16.16 fixed point
        int overflow;
        if ((overflow = (optionSize - (areaBottom - optionsLeft) + 3) << 16) > 0) {
            scrollOffsetY2 = -fixedDiv(fixedMul(offset << 16, overflow), optionSize << 16);
        } else {
            // With no overflow, the offset is half of the span areaRight - areaLeft minus
            // contentHeight.
            scrollOffsetY2 = (areaRight - areaLeft - optionSize << 16) >> 1;
        }
    }

    /**
     * Sets restoreNeeded when any byte of dataA differs from backupData; dataA must be at least as
     * long as backupData. Without a backup, the flag keeps its last value.
     */
    private static void checkSaveChanged() {
        if (hasBackup) {
            restoreNeeded = false;
            for (int index = 0; index < backupData.length; ++index) {
                if (backupData[index] != dataA[index]) {
                    restoreNeeded = true;
                }
            }
        }
    }

    /**
     * State 7 finishes entry: it stores the pending letter, trims the name to the letters entered
     * and commits the session. Any other state starts entry with eight blanks and the cursor on
     * 'A', builds the title from rank and mode names, and prepares the board preview.
     */
    private static void enterNameEntry(int state) {
        if (state == 7) {
            // The pending letter is written explicitly, because the buffer may still hold the
            // blink placeholder.
            TextFactory.setChar(textItem, cursorPos, currentChar);
            textItem.setLength(cursorPos + 1);
            queueAction(0, 0, 0, 0);
            resetFocus();
            resetState2();
            setGameMode((byte) 1);
            enterScreen(0, -1, -1);
            return;
        }
        cursorPos = 0;
        // 65 is 'A', 32 a blank
        currentChar = 65;
        (textItem = new TextLabel(8, 0)).setLength(8);
        for (int index = 0; index < 8; index++) {
            TextFactory.setChar(textItem, index, (short) 32);
        }
        TextLabel title = getLabel(359);
        byte rank = getFlag(0, 2);
        byte mode = getFlag(0, 4);
        // The rank from flag slot 2 indexes cardTextIds, so it must be 0..3.
        TextLabel rankName = getLabel(cardTextIds[rank]);
        TextLabel modeName = getLabel(m_dirTextFocusIds[mode]);
        titleText = TextFactory.formatText(title, new TextLabel[]{rankName, modeName});
        byte category = getFlag(0, 0);
        byte boardMode = getFlag(0, 4);
        byte style = getFlag(0, 5);
        previewBoard = Animation.load(colorTable[category][boardMode], 8947848);
        int[] colors;
        // The preview uses the same colour decode and palette image 3539 as the setup screen.
        if ((colors = decodeColors(dataA, true)) != null) {
            createPaletteImage(3539, colors);
            previewBoard.release();
            previewBoard.prepare();
            reloadResources(saveShortsB);
        }
        previewFrames = levelLayouts[category][style];
        resetScroll();
    }

    private static void exitNameEntry() {
        if (previewBoard != null) {
            previewBoard.release();
            previewBoard = null;
        }
        closeDialog();
        resetFocus();
    }

    /**
     * Draws the name entry each frame and handles one key per frame. Advance writes the letter and
     * moves right, up to index 7. Erase blanks the cell and moves left. The up and down keys cycle
     * the letter through 'A'..'Z' with wraparound.
     */
    private static void updateNameEntry() {
        clearScreen();
        drawStripes();
        if (!handleDialogInput()) {
            // 63 is '?', shown while the cursor blinks off
            short shown = (textReady = blinkState) ? currentChar : (short) 63;
            TextFactory.setChar(textItem, cursorPos, shown);
            drawStripes();
            sprites2[0] = titleText;
            drawLabel(8, 8, 304, 18, -50, 0);
            fillPanel(39, 42, 243, 18, 0);
            TextFactory.drawText(160, 51, textItem, 0, 3);
            previewBoard.drawWithRemap(166, 216, previewFrames);
            boolean erased = false;
            if (isKeyPressed(16)) {
                if (cursorPos < 7) {
                    TextFactory.setChar(textItem, cursorPos, currentChar);
                    cursorPos++;
                    // A cell that does not hold an uppercase letter, such as a blank, starts at
                    // 'A'.
                    if ((currentChar = TextFactory.getChar(textItem, cursorPos)) < 65 || currentChar > 90) {
                        currentChar = 65;
                    }
                }
            } else if (isKeyPressed(12)) {
                if (cursorPos > 0) {
                    // The current cell is blanked first, so neither the pending letter nor the
                    // placeholder is left behind.
                    TextFactory.setChar(textItem, cursorPos, (short) 32);
                    cursorPos--;
                    currentChar = TextFactory.getChar(textItem, cursorPos);
                    erased = true;
                }
            } else if (isKeyPressed(64)) {
                // cycle through 'A'..'Z'
                if (++currentChar > 90) {
                    currentChar = 65;
                }
            } else if (isKeyPressed(32) && --currentChar < 65) {
                currentChar = 90;
            }
            int result;
            if ((result = selectTargetFlagged(1, 0, true)) == 1) {
                showDialog(4, 12, 7, -1, -500, -1, -1);
            } else if (result == 0 && !erased) {
                enterScreen(10, 0, 3);
            }
        }
        if (dialogOpen) {
            closeDialog();
        }
        drawDialog();
        renderFrame();
    }

    /**
     * Shows the pause list, roughly centred around y 120, and acts on the chosen item's text id:
     * resume, reset then resume, quit, a transition, or the two screen 1 substates 7 and 8.
     */
    private static void updatePauseMenu() {
        clearScreen();
        dimBackground();
        drawStripes();
        if (!handleDialogInput()) {
            int choice;
            if ((choice = drawItemListFixed(88, 120 - (measureLayout(pauseMenuItems, null, true) >> 1), 144, 0, pauseMenuItems, 5000, 5, -1, -1)) != -1) {
                switch (pauseMenuItems[choice]) {
                    case 194:
                        returnFromSubmenu();
                        break;
                    case 195:
                        resetState2();
                        returnFromSubmenu();
                        break;
                    case 196:
                        // Quitting from mode 2 also stops sound and the running game.
                        switch (gameMode) {
                            case 2:
                                stopMusic((byte) 0);
                                leaveGame();
                                setPaused(false);
                                break;
                            default:
                                break;
                        }
                        returnToSubmenu = false;
                        // With confirmOnQuit, quitting goes through a transition instead of going
                        // straight to screen 1.
                        if (vibrateOn) {
                            showDialog(1, 1, 0, 1, 1, 0, 1);
                            break;
                        }
                        resetState2();
                        enterScreen(1, 0, 1);
                        break;
                    case 197:
                        showDialog(0, -1, 0, 1, -500, -1, -1);
                        break;
                    case 354:
                        enterScreen(1, 7, -1);
                        break;
                    case 355:
                        enterScreen(1, 8, -1);
                        break;
                    default:
                        break;
                }
            }
            // The soft key result 0 resumes, just like the resume item.
            if (selectTarget(1, 0) == 0) {
                returnFromSubmenu();
            }
        }
        drawDialog();
        renderFrame();
    }

    private static void closePauseMenu() {
        resetFocus();
        enterScreen(5, 0, -1);
    }

    private static void returnFromSubmenu() {
        if (returnToSubmenu) {
            returnToSubmenu = false;
            enterScreen(0, 2, -1);
            return;
        }
        enterScreen(0, 0, -1);
    }

    private static void loadMenuState() {
        // Starts focus on the entry matching the mode in flag slot 4.
        focusIndex = getFlag(0, 4);
        resetScroll();
    }

    private static void leaveMenuState() {
        resetFocus();
    }

    /**
     * Lists the options with the selected option's description drawn in a box below the list,
     * whose top follows the measured list height and whose bottom stays at 212.
     */
    private static void updateOptionSelect() {
        clearScreen();
        drawStripes();
        closeDialog();
        drawWindow(356);
        selectedOption = drawItemBox(8, 38, 304, 0, optionLabels, 5000, 8, 1, 0);
        int top = 38 + (measureLayout(optionLabels, null, false) + 16 - 2 * getTileHeight(0));
        drawTextWrapped(8, top, 304, 212 - top, optionDescriptions[selectedOption], 1, true);
        int result;
        if ((result = selectTargetFlagged(1, 0, true)) == 1) {
            byte code = defaultOutfits[selectedOption];
            // The option's code goes into dataB[4], and its colour is looked up in two steps,
            // through colorIndices and then colorCodes, into dataB[1].
            dataB[4] = code;
            byte color = levelIndices[colorIndices[selectedOption]];
            dataB[1] = color;
            setMode(getFlag(0, 1));
            enterScreen(9, 0, 2);
        } else if (result == 0) {
            enterScreen(1, 0, 3);
        }
        renderFrame();
    }

    /**
     * Runs the embedded menu widget each frame. interrupted is checked again before every step, so
     * once it becomes set, even during update, the rest of the frame, endFrame included, is
     * skipped. When the widget stops running, control returns to screen 1.
     */
    private static void updateMenuScreen() {
        if (!interrupted) {
            menuScreen.update();
        }
        if (!interrupted && menuScreen.isRunning()) {
            menuScreen.paint(graphics);
        }
        if (!interrupted && !menuScreen.isRunning()) {
            enterScreen(1, 0, 1);
        }
        if (!interrupted) {
            renderFrame();
        }
    }

    /**
     * menuScreen must already be assigned. A failed init falls back to screen 1, leaving module 12
     * loaded.
     */
    private static void enterMenuScreen() {
        TextFactory.loadPack(12);
        if (!menuScreen.init()) {
            enterScreen(1, 0, 1);
            return;
        }
        menuScreen.queueMessage("MAIN_MENU");
    }

    /**
     * Undoes enterMenuScreen: it marks the menu finished, releases resources 5 and 6, drops the
     * widget, resumes the game and unloads module 12.
     */
    private static void exitMenuScreen() {
        moreGamesPending = true;
        m_keyDrctnIsFree = false;
        TextFactory.unloadPack(5);
        TextFactory.unloadPack(6);
        menuScreen = null;
        updateMusic();
        resetFocus();
        TextFactory.unloadPack(12);
    }

	// ---------------- members from Device.13.java ----------------
/*
 * Holds the game's shared state in static fields and builds it in a staged loader: each call to
 * loadStage runs one numbered step, reading sprite, angle, record and palette tables from the
 * resource file through seekFile and the read helpers, then resets the play state and finally
 * enters the first screen through enterScreen. The steps must run in order, because later steps
 * use arrays that earlier ones fill, such as imageWidths in step 1 and partShortsE from step 6
 * used in step 7. Around this sit two screen transition painters, clamped counters for health,
 * score and points, a randomized 21-by-3 panel table and a small set of flags limited to three.
 */
/**
 * All state is static and shared through the static graphics field, which the fill and clip
 * helpers below draw with, so every method here acts on one global game state rather than on an
 * instance.
 */

  /**
   * Runs one loading step per call, picked by the current dialogX, which is incremented before the
   * step runs, so steps 0 to 10 take eleven calls and later calls match no case. requestGc is
   * called before every step, and steps 5 and 9 bracket their work with the busy flag.
   */
  private static void loadStage() {
    int step = dialogX++;
    requestGc();

    switch (step) {
      case 0:
        // ── Step 0: file index and fonts ──
        if (!assetsLoaded) {
          initFileIndex();
          TextFactory.loadFonts();
          assetsLoaded = true;
        }
        break;

      case 1:
        // ── Step 1: sprite table, angle tables, first sprites ──
        {
          // The mask keeps the low 31 bits of the clock, so the stored seed is never negative.
          seedTime = (int) (System.currentTimeMillis() & 0x7fffffffL);
          // The block layout is fixed: two counts, then eight shorts per sprite kind, then one
          // byte and two shorts per image. The read order must match it exactly.
          seekFile((short) 4278);
          spriteKinds = readShort();
          imageCount = readShort();
          imageCollection = new short[spriteKinds];
          imageWidths = new short[spriteKinds];
          imageHeights = new short[spriteKinds];
          imageFlags = new short[spriteKinds];
          imageSrcX = new short[spriteKinds];
          imageSrcY = new short[spriteKinds];
          imageOffsetX = new short[spriteKinds];
          imageOffsetY = new short[spriteKinds];
          images = new Image[imageCount];
          imageFlags2 = new byte[imageCount];
          imageDataA = new short[imageCount];
          imageDataB = new short[imageCount];
          for (int idx = 0; idx < spriteKinds; idx++) {
            imageCollection[idx] = readShort();
            imageWidths[idx] = readShort();
            imageHeights[idx] = readShort();
            imageFlags[idx] = readShort();
            imageSrcX[idx] = readShort();
            imageSrcY[idx] = readShort();
            imageOffsetX[idx] = readShort();
            imageOffsetY[idx] = readShort();
          }
          for (int idx = 0; idx < imageCount; idx++) {
            imageFlags2[idx] = readByte();
            imageDataA[idx] = readShort();
            imageDataB[idx] = readShort();
          }
          // Built only on the first pass. Each value is multiplied by 4 by the shift and copied
          // into cosTable 90 entries later, e.g. the value for idx 300 also lands in cosTable[30].
          if (sinTable == null) {
            cosTable = new int[360];
            sinTable = new int[360];
            seekFile((short) 31687);
            for (int idx = 0; idx < 360; idx++) {
              sinTable[idx] = (readShort() << 2);
              cosTable[(idx + 90) % 360] = sinTable[idx];
            }
          }
          // Caches six consecutive sprite kinds starting at 3393 together with their sizes:
          // yOffsets takes the width and xOffsets the height, as written. Each one is then loaded
          // through ensureLoaded. The bounds check always passes because the arrays have just been
          // given length 6.
          spriteIndexes = null;
          yOffsets = null;
          xOffsets = null;
          spriteIndexes = new int[6];
          yOffsets = new int[6];
          xOffsets = new int[6];
          cursorA = -1;
          cursorB = -1;
          int row = 0;
          int spriteIndex = 3393;
          while (row < 6) {
            int value = spriteIndex;
            int slotIdx = row;
            if (spriteIndexes != null && slotIdx >= 0 && slotIdx < spriteIndexes.length) {
              spriteIndexes[slotIdx] = value;
              yOffsets[slotIdx] = imageWidths[value];
              xOffsets[slotIdx] = imageHeights[value];
            }
            ensureLoaded(spriteIndex);
            row++;
            spriteIndex++;
          }
          break;
        }
      case 2:
        // ── Step 2: text buffers and fonts ──
        {
          labelPoolIndex = 0;
          sprites = new TextLabel[25];
          int remaining = 25;
          // Fills the 25 buffers from index 24 down to 0.
          while (--remaining >= 0) {
            sprites[remaining] = new TextLabel();
          }
          TextFactory.loadPack(3);
          TextFactory.loadPack(5);
          TextFactory.loadPack(6);
          break;
        }
      case 3:
        // ── Step 3: preloads and game state init ──
        resetFocus();
        ensureLoadedRange(3423, 23);
        ensureLoadedRange(3446, 8);
        ensureLoadedRange(3413, 2);
        ensureLoadedRange(3415, 8);
        frameStartTime = -5000L;
        nextNoteStep = 0L;
        hintIcon = 0;
        lastRandomId = 0;
        randomSeed = 0L;
        loading = false;
        pickRandomId();
        buttons = new TextLabel[4];
        loadLabels();
        effectCount = 0;
        animFrame3 = 0;
        // firstRun2 is true when loadState reports failure; step 4 and step 9 both branch on it.
        firstRun2 = !loadState();
        break;

      case 4:
        // ── Step 4: text style selection ──
        {
          if (firstRun2) {
            currentSlot = -1;
          }
          int flip = 0;
          byte next;
          // A negative style is decoded as -1 - value and marks flip, e.g. -3 becomes style 2 with
          // flip 1.
          if ((next = (byte) TextFactory.getStyle(currentSlot)) < 0) {
            next = (byte) (-1 - next);
            flip = 1;
          }
          TextFactory.setLanguage(next);
          loadLabels();
          currentSlot = next;
          // The second argument is 0 only when header is above 1 and the style came back negative;
          // otherwise it is 1.
          queueRequest(7, (TextFactory.header <= 1 ? 0 : flip) != 0 ? 0 : 1);
          break;
        }
      case 5:
        // ── Step 5: data tables ──
        {
          // Stays true until the end of step 9.
          busy = true;
          requestGc();
          dialogShortsE = readFileShorts((short) 24172);
          effectShortsA = new short[20];
          effectShortsB = new short[20];
          effectBytes = new byte[21][10];
          // Reads 20 rows of two shorts and ten values narrowed to bytes; effectBytes has 21 rows,
          // so its last row keeps its zero bytes.
          seekFile((short) -24395);
          for (int k = 0; k < 20; k++) {
            effectShortsA[k] = readShort();
            effectShortsB[k] = readShort();
            for (int m = 0; m < 10; m++) {
              effectBytes[k][m] = (byte) readShort();
            }
          }
          dataB = new byte[6];
          resetKeys();
          initPanels();
          resetAnim();
          requestGc();
          byte[] table1 = readFileBytes((short) -4122);
          recordData = new short[304];
          int row = 0;
          int out = 0;
          int pos = 0;
          while (row < 19) {
            // Header word: bits 0-2 and 3-5 hold the counts of the optional values that follow
            int packed = (table1[pos] << 8 & 65280) | (table1[pos + 1] & 255);
            pos += 2;
            int countA = packed & 7;
            int countB = (packed & 56) >> 3;
            recordData[out + 7] = (short) ((packed & 768) >> 8);
            recordData[out] = (short) ((table1[pos] << 8 & 65280) | (table1[pos + 1] & 255));
            pos += 2;
            int inner = 0;
            int dst = out + 10;
            // This loop writes the single slot at +10. It takes a value from the stream only when
            // countA is at least 1, and stores -1 otherwise.
            while (inner <= 0) {
              short value;
              if (inner < countA) {
                value = (short) ((table1[pos] << 8 & 65280) | (table1[pos + 1] & 255));
                pos += 2;
              } else {
                value = -1;
              }
              recordData[dst] = value;
              inner++;
              dst++;
            }
            recordData[out + 8] = (short) ((table1[pos] << 8 & 65280) | (table1[pos + 1] & 255));
            pos += 2;
            recordData[out + 9] = (short) ((table1[pos] << 8 & 65280) | (table1[pos + 1] & 255));
            pos += 2;
            int e = 0;
            int ofs = out + 11;
            // Up to five optional values go to +11..+15, with missing ones left at 0. Since the
            // stream position depends on the counts, input records vary in length while each
            // output record always takes 16 shorts.
            while (e < 5) {
              short value = 0;
              if (e < countB) {
                value = (short) ((table1[pos] << 8 & 65280) | (table1[pos + 1] & 255));
                pos += 2;
              }
              recordData[ofs] = value;
              e++;
              ofs++;
            }
            recordData[out + 1] = (short) countB;
            recordData[out + 5] = (short) ((table1[pos] << 8 & 65280) | (table1[pos + 1] & 255));
            pos += 2;
            recordData[out + 6] = (short) ((table1[pos] << 8 & 65280) | (table1[pos + 1] & 255));
            pos += 2;
            recordData[out + 2] = (short) ((table1[pos] << 8 & 65280) | (table1[pos + 1] & 255));
            pos += 2;
            recordData[out + 3] = (short) ((table1[pos] << 8 & 65280) | (table1[pos + 1] & 255));
            pos += 2;
            recordData[out + 4] = (short) ((table1[pos] << 8 & 65280) | (table1[pos + 1] & 255));
            pos += 2;
            row++;
            out += 16;
          }
          requestGc();
          byte[] table2 = readFileBytes((short) 10303);
          rowTable = new short[288];
          int group = 0;
          int outIdx = 0;
          int inPos = 0;
          while (group < 96) {
            // Only the low byte of each group's first word is kept; the other two words are copied
            // whole.
            int packedB = (table2[inPos] << 8 & 65280) | (table2[inPos + 1] & 255);
            inPos += 2;
            rowTable[outIdx] = (short) (packedB & 255);
            rowTable[outIdx + 1] = (short) ((table2[inPos] << 8 & 65280) | (table2[inPos + 1] & 255));
            inPos += 2;
            rowTable[outIdx + 2] = (short) ((table2[inPos] << 8 & 65280) | (table2[inPos + 1] & 255));
            inPos += 2;
            group++;
            outIdx += 3;
          }
          requestGc();
          short[] iconShorts;
          iconIds = iconShorts = readFileShorts((short) 27937);
          enemyIds = new short[565];
          // Start offsets of variable-length entries; each entry's length sits at +2
          int offset = 0;
          for (int enemy = 0; enemy < 565; enemy++) {
            enemyIds[enemy] = (short) offset;
            // For example, if iconShorts[2] is 4, entry 0 spans 4 + 3 = 7 shorts and entry 1 starts
            // at offset 7.
            offset += iconShorts[offset + 2] + 3;
          }
          break;
        }
      case 6:
        // ── Step 6: palette tables and layout metrics ──
        {
          int[] frameCoords;
          // If the seek fails, cachedSprites is left null; otherwise the block is read as
          // assetSize / 4 four-byte integers.
          if (!seekFile((short) 12804)) {
            frameCoords = null;
          } else {
            int[] coords = new int[assetSize / 4];
            for (int k = 0; k < coords.length; k++) {
              coords[k] = readInt();
            }
            frameCoords = coords;
          }
          cachedSprites = frameCoords;
          seekFile((short) -22541);
          partShortsE = new short[156];
          int pos = 0;
          for (int row = 0; row < 52; row++) {
            partShortsE[pos] = readShort();
            // The palette kind decides which of the row's two ids are present in the stream: 0
            // reads both, 1 only the first, 2 only the second. Any other kind reads neither and
            // leaves both at the array's zero, which step 7 skips.
            switch (getSpritePalette(row)) {
              case 0:
                partShortsE[pos + 1] = readShort();
                partShortsE[pos + 2] = readShort();
                break;
              case 1:
                partShortsE[pos + 1] = readShort();
                partShortsE[pos + 2] = 0;
                break;
              case 2:
                partShortsE[pos + 1] = 0;
                partShortsE[pos + 2] = readShort();
                break;
              default:
                break;
            }
            pos += 3;
          }
          frames = new Animation[104];
          fillBytes(partBytesE = new byte[7], -1);
          for (int row = 0; row < imageOffsets.length; row++) {
          }
          // Every one of the 7 rows starts as a copy of collectionIds, so collectionIds must hold
          // at most 12 entries.
          frameIndex = new short[7][12];
          for (int row = 0; row < 7; row++) {
            for (int col = 0; col < collectionIds.length; col++) {
              frameIndex[row][col] = collectionIds[col];
            }
          }
          resetObjects();
          layoutLevelGrid();
          layoutSlotGrid();
          boardLeft = 22;
          boardTop = 20;
          boardWidth2 = 22;
          int offset = 0;
          // The layout values chain off menuX and boardWidth2. With boardWidth2 22, menuY is 28,
          // hintAx and gridLeft are 22, headerX is 52, headerW is 260, menuTimer is 182 and
          // areaLeft/areaRight/areaTop/areaBottom are 65/299/68/296. Whatever menuX is, hintBy is
          // 193, gridBottom 185, gridTop menuX+16, baseY menuX+18, menuColor menuX+9 and menuFlags
          // menuX+30.
          menuX = getTileBottom(14, offset) + 16;
          menuY = boardWidth2 + 6;
          menuWidth = 201 - menuX;
          hintAx = 8 + (menuY >> 1);
          hintAy = menuX + 3 + 5;
          hintBy = menuX + menuWidth - 8;
          gridTop = hintAy + 5 + 3;
          gridBottom = hintBy - 3 - 5;
          gridLeft = 8 + (menuY >> 1);
          headerX = 24 + menuY;
          baseX = menuX;
          headerW = 312 - headerX;
          panelCenterX = headerX + (headerW >> 1);
          baseY = baseX + 18;
          menuColor = baseX + (baseY - baseX >> 1);
          optionRowY = baseX + 42 - (baseX + 42 - baseY >> 1);
          areaLeft = headerX + 13;
          areaRight = headerX + headerW - 13;
          optionsLeft = areaLeft + 3;
          areaBottom = areaRight - 3;
          break;
        }
      case 7:
        // ── Step 7: animations ──
        {
          short[] partShorts = partShortsE;
          Animation[] anims = frames;
          int row = 0;
          int pos = 0;
          int slot = 0;
          // Row r's two ids sit at partShorts[3r+1] and [3r+2] and load into slots 2r and 2r+1;
          // zero means no animation.
          while (row < 52) {
            short first = partShorts[pos + 1];
            short second = partShorts[pos + 2];
            if (first != 0) {
              anims[slot] = Animation.load(first);
            }
            if (second != 0) {
              anims[slot + 1] = Animation.load(second);
            }
            row++;
            slot += 2;
            pos += 3;
          }
          ensureLoaded(3334);
          break;
        }
      case 8:
        // ── Step 8: preload range ──
        ensureLoadedRange(2982, 16);
        break;

      case 9:
        // ── Step 9: game state reset and saved state ──
        {
          // Clears the four character slots, walking from index 3 down to 0.
          int slot = 4;
          while (--slot >= 0) {
            messageTypes[slot] = 0;
            short[] xs = charXs;
            messageParams[slot] = 0;
            xs[slot] = 0;
            charFrames[slot] = 0;
          }
          bonus = 0;
          charState = 0;
          charIndex = 0;
          messageHead = 0;
          initState();
          openNodes = new short[600];
          openCount = 0;
          fScores = new short[600];
          gScores = new short[600];
          parents = new short[600];
          saveData = new byte[300];
          flags = new short[160];
          flagCount = 0;
          nodeSlots = null;
          tileFlags = null;
          // Interpreters 0 to 20 fill items; one more, built with 22, is kept apart as eventSink.
          items = new ScriptInterpreter[21];
          for (int k = 0; k < 21; k++) {
            items[k] = new ScriptInterpreter(k);
          }
          eventSink = new ScriptInterpreter(22);
          queuedActions = new short[3];
          queuedTargets = new short[3];
          queuedFirstArgs = new byte[3];
          queuedSecondArgs = new byte[3];
          queuedThirdArgs = new byte[3];
          resetQueues();
          pathEntities = new short[28];
          pathCodes = new short[28];
          pathCount = 0;
          savedPathEntities = new short[28];
          savedPathTargets = new short[28];
          savedPathCodes = new short[28];
          savedPathCount = 0;
          lastCode = 0;
          groupEntities = new short[7][8];
          groupTargets = new short[7][8];
          groupFlags = new byte[7][8];
          units = new Unit[21];
          int unit = 21;
          while (--unit >= 0) {
            units[unit] = null;
          }
          Unit.initTables();
          spawnPoints = new int[15];
          for (int hudSlot = 0; hudSlot < hudStrings.length; hudSlot++) {
            hudStrings[hudSlot] = -2;
            menuIcons[hudSlot] = -1;
          }
          menuCancelValue = -2;
          keyHeld = 2;
          // currentSlot is captured before the reset or load and put back afterwards, so the style
          // chosen in step 4 is what saveState writes.
          byte savedSlot = currentSlot;
          boolean wasFirstRun = firstRun2;
          currentLevel = 4;
          if (wasFirstRun) {
            reset();
          } else {
            loadState();
          }
          frameLimit = 4194304;
          currentSlot = savedSlot;
          saveState();
          busy = false;
          break;
        }
      case 10:
        // ── Step 10: enter the first screen ──
        {
          int mode = 2;
          // Because the choice argument is 1, enterScreen queues request (2, 0) rather than screen
          // 7 directly.
          enterScreen(7, mode, 1);
          break;
        }
    }

    // Progress bar during the early steps
    if (dialogX < 5) {
      // Runs only after steps 0 to 3. The bar grows by 40 per completed step, e.g. 120 pixels
      // after step 2. The 160 cap keeps it 3 pixels inside the 166-wide frame on each side.
      graphics.setColor(9266272);
      fillRect(0, 0, 320, 240);
      graphics.setColor(13548469);
      fillRect(77, 104, 166, 32);
      if (dialogX > 0) {
        int barWidth;
        if ((barWidth = dialogX * 40) > 160) {
          barWidth = 160;
        }
        graphics.setColor(0);
        fillRect(80, 107, barWidth, 26);
      }
      renderFrame();
    }
  }

  /**
   * Always passes 1 as the choice, so the pending request is (2, 0).
   */
  public static void startLevel(int stage, int mode) {
    enterScreen(stage, mode, 1);
  }

  /**
   * Saves the previous screen kind into dialogY2 and clears the target with selectTarget(-1, -1).
   * It queues the requested screen directly only when the choice is -1; otherwise it queues
   * request (2, 0) and keeps the screen kind and height in currentScreenKind and dialogHeight2.
   */
  public static void enterScreen(int screenKind, int dialogHeight, int dialogChoiceValue) {
    dialogY2 = m_iGameState;
    nextState = screenKind;
    nextStateParam = dialogHeight;
    dialogChoice = dialogChoiceValue;
    selectTarget(-1, -1);
    if (dialogChoiceValue == -1) {
      queueRequest(screenKind, dialogHeight);
    } else {
      queueRequest(2, 0);
    }
    resetCounters2();
  }

  /**
   * Progress runs from 0 to 2000 and mirrors around 1000. At 500 or 1500 each black band is 1 +
   * 500 × 240 / 2000 = 61 rows; at 1000 the bands are 121 rows each and cover the whole screen.
   * The previous colour is restored afterwards.
   */
  private static void drawFadeIn(int progress) {
    if (progress > 1000) {
      progress = 2000 - progress;
    }
    int bandHeight = 1 + progress * 240 / 2000;
    int color = graphics.getColor();
    graphics.setColor(0);
    setClip(0, 0, 320, 240);
    fillRect(0, 0, 320, bandHeight);
    fillRect(0, 240 - bandHeight, 320, bandHeight);
    graphics.setColor(color);
  }

  /**
   * The black panel's right edge sits at progress × 320 / 1000, e.g. 160 at 500. Up to 1000, six
   * stripes of width 6 down to 1, spaced 8 pixels apart, lead past that edge. Above 1000 they
   * trail to its left: at 1500 the panel starts at 160 and the first stripe covers 153 to 158.
   */
  private static void drawWipe(int progress) {
    int offset = progress * 320 / 1000;
    int color = graphics.getColor();
    graphics.setColor(0);
    setClip(0, 0, 320, 240);
    fillRect(offset - 320, 0, 320, 240);
    int x = offset + 1;
    if (progress > 1000) {
      int width = 321;
      for (int step = 6; step > 0; step--) {
        fillRect(offset - width - step, 0, step, 240);
        width += step + (8 - step);
      }
    } else {
      for (int width = 6; width > 0; width--) {
        fillRect(x, 0, width, 240);
        x += width + (8 - width);
      }
    }
    graphics.setColor(color);
  }

  /**
   * Allocates lazily, zeroes all six entries and sets index 5 to 1.
   */
  private static void resetKeys() {
    if (dataB == null) {
      dataB = new byte[6];
    }
    fillBytes(dataB, 0);
    dataB[5] = (byte) 1;
  }

  /**
   * Index 0 always gives 4; index k from 1 to 20 gives effectShortsA[k - 1].
   */
  private static short getTableValue(int index) {
    if (index == 0) {
      return 4;
    }
    return effectShortsA[index - 1];
  }

  /**
   * Group 0 reads dataB directly. Other groups extract a bit field from effectShortsB[group - 1]
   * using the mask and shift tables at index, e.g. mask 0x30 and shift 4 on value 0x25 give 2.
   * Those two tables must be non-null for any group above 0.
   */
  public static byte getFlag(int group, int index) {
    if (group == 0) {
      return dataB[index];
    }
    short mask = extraNameIds[index];
    short shift = dialogShortsD[index];
    return (byte) ((effectShortsB[group - 1] & mask) >> shift);
  }

  /**
   * The result is clamped to 0..100, so large or negative amounts saturate.
   */
  public static void addHealth(int index, int amount) {
    dataD[index] = clamp(dataD[index] + amount, 0, 100);
  }

  /**
   * Queues object 10 for index 0 and 11 for any other index before clamping, so the object is
   * added even when the clamp leaves the score unchanged.
   */
  public static void addScore(int index, int amount) {
    if (index == 0) {
      addObject(0, 10, -1);
    } else {
      addObject(0, 11, -1);
    }
    bounds[index] = clamp(bounds[index] + amount, 0, 100);
  }

  /**
   * Each panel value is min(25600, 24320 - (((r % 39) - 20) << 8)). For a non-negative random r, r
   * % 39 of 0 gives 29440, capped to 25600, and 38 gives 19712.
   */
  private static void initPanels() {
    menuCenterX = 0;
    menuCenterY = 840;
    leftChosen = false;
    if (dialogTable == null) {
      dialogTable = new short[21][3];
    }
    int row = 21;
    while (--row >= 0) {
      int col = 3;
      while (--col >= 0) {
        short value = (short) Math.min(25600, 24320 - (nextRandom() % 39 - 20 << 8));
        dialogTable[row][col] = value;
      }
    }
    count = 0;
    langId = 5;
    cueCounts = new short[2][21];
    for (int outer = 0; outer < 2; outer++) {
      for (int inner = 0; inner < 21; inner++) {
        cueCounts[outer][inner] = -101;
      }
    }
    boolsA = new boolean[55];
    effectCount2 = 0;
    bounds = new int[2];
    dataD = new int[3];
    boolsB = new boolean[20];
  }

  /**
   * The clamp to 0..25600 keeps the narrowing to short from wrapping.
   */
  public static void adjustPanel(int row, int col, int delta) {
    int value = dialogTable[row][col] + delta;
    dialogTable[row][col] = (short) clamp(value, 0, 25600);
  }

  /**
   * Row k of dialogShortsE spans 8 shorts. Each of the row's three values below the threshold at
   * offset 8k+3 ORs in the bits stored at 8k+2.
   */
  private static int buildMask(int row) {
    short[] thresholds = dialogTable[row];
    short[] shortsE = dialogShortsE;
    int mask = 0;
    int k = 0;
    int idx = 0;
    while (k < 3) {
      if (thresholds[k] < shortsE[idx + 3]) {
        mask |= shortsE[idx + 2];
      }
      k++;
      idx += 8;
    }
    return mask;
  }

  /**
   * Queues object 16 carrying the points, then adds them to langId with an upper cap of 30000 and
   * no lower bound.
   */
  public static void addPoints(int points) {
    addObject(0, 16, points);
    int total;
    langId = (short) ((total = langId + points) > 30000 ? 30000 : total);
  }

  /**
   * Does nothing once three flags are set, even for a flag that is already on. Otherwise it sets
   * the flag and recounts all 55, so setting a flag twice leaves the count unchanged.
   */
  public static void enableFlag(int index) {
    if (effectCount2 >= 3) {
      return;
    }
    boolsA[index] = true;
    effectCount2 = 0;
    for (int k = 0; k < 55; k++) {
      if (boolsA[k]) {
        effectCount2++;
      }
    }
  }

  /**
   * Always allowed, and recounts in the same way, which lets enableFlag work again once fewer than
   * three flags are set.
   */
  public static void disableFlag(int index) {
    boolsA[index] = false;
    effectCount2 = 0;
    for (int k = 0; k < 55; k++) {
      if (boolsA[k]) {
        effectCount2++;
      }
    }
  }

  /**
   * Called right after each spawnPoint(0) of a full level load. The load needs nothing from it:
   * the spawn point stays in the local and the path-search state is set up by findPath itself.
   */
  private static void clearPath() {
  }

  /**
   * First step of continuing a saved game. readPMData and the caller have already put every
   * saved value back, and the party units are spawned by the level load that follows, so nothing
   * is left to restore here.
   */
  private static void restoreParty() {
  }

	// ---------------- members from Device.14.java ----------------
/*
 * Keeps the game world's shared state in static arrays and works on it: map objects and units,
 * animation slots, an action queue, path and group tables, and a menu minigame. Every per-entity
 * array uses one internal index: map objects come first, `0..objectCount-1`, and units follow, at
 * `objectCount + unitIndex`. Positions are 16.16 fixed point, and `>> 16` gives the tile. Units
 * get approach slots from `pickDirection`, claim them through `slotBits`, and are found by the
 * search methods. Player actions either run at once through `scripts[0]` or wait in a three-entry
 * queue. The path stack keeps saved copies so that `restorePath` can expand a group and later
 * rebuild the list as it was.
 */

   // Picks the free, walkable neighbouring slot closest to the target; defaultDirection if none qualifies.
   public static int pickDirection(int index, int targetX, int targetY, boolean skipUsed, int variant)
   {
     int[] xs = posX;
     int[] ys = posY;
     // Only whole tiles take part in the search; the fraction is dropped.
     int tileX = xs[index] >> 16;
     int tileY = ys[index] >> 16;
     int deltaX = targetX - tileX;
     int deltaY = targetY - tileY;
     int best = defaultDirection;
     int bestDistance = Integer.MAX_VALUE;
     // Units try the four cardinal cells, one or two tiles away as the low bit of `variant`
     // selects. The loop runs dir 3, 2, 1, 0 and takes a new best only on a strictly smaller
     // distance, so ties go to the higher direction.
     if (index >= objectCount) {
       int step = (variant & 1) == 0 ? 1 : 2;
       int dir = 4;
       while (--dir >= 0) {
         if (skipUsed && (slotBits[index] & 1 << dir) != 0) {
           continue;
         }
         int offsetX = 0;
         int offsetY = 0;
         switch (dir) {
         case 0:
           offsetX = step;
           break;
         case 1:
           offsetY = step;
           break;
         case 2:
           offsetX = -step;
           break;
         case 3:
           offsetY = -step;
           break;
         default:
           break;
         }
         if (isWalkable(tileX + offsetX, tileY + offsetY)) {
           // This is the Manhattan distance from the candidate cell to the target. Example: a unit
           // at (5,5) with target (7,5) and step 1 scores dir 0 (+1,0) as |1-2| = 1 and dir 2
           // (-1,0) as 3, so dir 0 wins.
           int diffX = offsetX - deltaX;
           int diffY = offsetY - deltaY;
           int distance = (diffX < 0 ? -diffX : diffX) + (diffY < 0 ? -diffY : diffY);
           if (distance < bestDistance) {
             best = dir;
             bestDistance = distance;
           }
         }
       }
     } else {
       // Objects list their own slot offsets, one signed byte pair per slot. State bit 8 swaps
       // which byte holds x, so a turned object reuses the same record. Ties here keep the lowest
       // slot.
       short offset = actorRecord[index];
       short[] records = recordData;
       short slotCount = records[offset + 1];
       boolean swapped = (actorMode[index] & 8) != 0;
       int slot = 0;
       int cursor = offset + 11;
       while (slot < slotCount)
       {
         if (!skipUsed || (slotBits[index] & 1 << slot) == 0)
         {
           short packed = records[cursor];
           byte offsetX;
           byte offsetY;
           if (swapped)
           {
             offsetX = (byte)(packed >> 8 & 0xFF);
             offsetY = (byte)packed;
           } else {
             offsetX = (byte)packed;
             offsetY = (byte)(packed >> 8 & 0xFF);
           }
           if (isWalkable(tileX + offsetX, tileY + offsetY)) {
             int diffX = offsetX - deltaX;
             int diffY = offsetY - deltaY;
             int distance = (diffX < 0 ? -diffX : diffX) + (diffY < 0 ? -diffY : diffY);
             if (distance < bestDistance)
             {
               best = slot;
               bestDistance = distance;
             }
           }
         }
         slot++;
         cursor++;
       }
     }
     // For units the result is a direction; for objects it is a slot index. If no free, walkable
     // candidate exists, `defaultDirection` is returned unchanged.
     return best;
   }

   public static boolean setSlotBit(int index, int slot) {
     // Units always take the per-slot path, because 32 has bit 0x20 set. Objects use the flag
     // value from their record.
     short flags = isEntityDynamic(index) ? (short) 32 : getRecordMinX(index);
     if ((flags & 0x20) != 0) {
       // Returns true only if this call claimed the slot; a slot that is already held returns
       // false.
       if ((slotBits[index] & 1 << slot) == 0) {
         slotBits[index] |= 1 << slot;
         return true;
       }
     }
     else if (slotBits[index] == 0) {
       slotBits[index] = fullSlotMask;
       return true;
     }

     return false;
   }

   public static void clearSlotBit(int index, int slot) {
     // Releases exactly what `setSlotBit` took: one bit for per-slot entities, the whole mask
     // otherwise.
     short flags = isEntityDynamic(index) ? (short) 32 : getRecordMinX(index);
     if ((flags & 0x20) != 0) {
       slotBits[index] &= ~(1 << slot);
       return;
     }
     slotBits[index] = 0;
   }

   public static final boolean isSlotEmpty(int index)
   {
     return slotBits[index] == 0; 
   } 

   public static boolean isSlotNotFull(int index) {
     if (isSlotEmpty(index))
       return true;
     // Units always have four slots; objects read their count from record word +1.
     short slotCount = isEntityDynamic(index) ? (short) 4 : recordData[actorRecord[index] + 1];

     // The entity is full only when every low `slotCount` bit is set. Example: with 3 slots the
     // limit is 7, and bits 0b101 = 5 still leave slot 1 free.
     if (slotBits[index] < (1 << slotCount) - 1)
     {
       return true;
     }

     return false;
   }

   /**
    * Returns the internal index of a unit with no slot claimed, or -1. `preferred` is taken first
    * if it is a unit that exists.
    */
   public static int findFreeEntity(int excludedUnit, int preferred, boolean unused)
   {
     int objects = objectCount;
     Unit[] allUnits = units;

     if ((preferred != -1) && (preferred >= objects) && (allUnits[(preferred - objects)] != null)) {
       isSlotNotFull(preferred);
       if (isSlotEmpty(preferred)) {
         return preferred;
       }
     }

     // Starts at a random position and covers all seven positions once, wrapping past 6. Example:
     // start 5 visits positions 4, 3, 2, 1, 0, 6, 5. This spreads the choice over the units.
     int start = nextRandom() % 7;

     int count = 7;
     while (--count >= 0) {
       int position = start + count;
       if (position >= 7)
         position -= 7;
       byte unitIndex = bytesE[position];

       // The excluded unit and units that are not ready to act are skipped.
       if ((unitIndex != excludedUnit) && (allUnits[unitIndex].isReadyToAct())) {
         int entity = unitIndex + objects;
         isSlotNotFull(entity);
         if (isSlotEmpty(entity)) {
           return entity;
         }
       }
     }

     return -1;
   }

   /**
    * Searches map objects only, measuring from unit `unitIndex`. A candidate needs entity flag
    * 0x10, a type bit shared with `typeMask`, and at least one free slot.
    */
   public static int findNearestEntity(int typeMask, int unitIndex, boolean unused)
   {
     int[] xs = posX;
     int[] ys = posY;
     short[] flags = entityFlags;
     short[] records = recordData;
     short[] offsets = actorRecord;
     int objects = objectCount;

     int bestDistance = Integer.MAX_VALUE;
     int best = -1;

     int origin = unitIndex + objects;
     int originX = xs[origin];
     int originY = ys[origin];

     for (int i = 0; i < objects; i++)
     {
       if (((flags[i] & 0x10) != 0) && 
         ((typeMask & records[(offsets[i] + 6)]) != 0) && 
         (isSlotNotFull(i)))
       {
         int diffX = xs[i] - originX;
         int diffY = ys[i] - originY;

         // The addition binds before the shift, so the summed fixed-point distance becomes whole
         // tiles. On equal distance the earlier index is kept.
         int distance = (diffX < 0 ? -diffX : diffX) + (diffY < 0 ? -diffY : diffY) >> 16;

         if (distance < bestDistance)
         {
           best = i;
           bestDistance = distance;
         }
       }
     }
     if (best != -1) {
       return best;
     }

     return -1;
   }

   /**
    * `entity` is in external form, and `hasAnimation` is marked through its internal index. The
    * call does nothing if the entity already has a slot or if all ten slots are in use.
    */
   public static void addEntity(int entity, int animationId)
   {
     for (int k = 0; k < 10; k++)
     {
       if (animEntityIds[k] == entity) {
         return;
       }
     }

     for (int k = 0; k < 10; k++)
     {
       if (animEntityIds[k] == -1)
       {
         animEntityIds[k] = entity;

         animations[k] = Animation.load((short)animationId);

         animations[k].prepare();

         animations[k].setPosition(0);

         short internalIdx = toInternalIndex(entity);

         hasAnimation[internalIdx] = true;

         return;
       }
     }
   }

   /**
    * Same slot rules as `addEntity`, but it takes an animation that is already loaded and does not
    * prepare it.
    */
   private static void addEntityWithAnimation(int entity, Animation animation)
   {
     for (int i = 0; i < 10; i++)
     {
       if (animEntityIds[i] == entity) {
         return;
       }
     }

     for (int i = 0; i < 10; i++)
     {
       if (animEntityIds[i] == -1)
       {
         animEntityIds[i] = entity;

         animations[i] = animation;

         animations[i].setPosition(0);

         short internalIdx = toInternalIndex(entity);

         hasAnimation[internalIdx] = true;

         return;
       }
     }
   }

   /**
    * Clears every slot that holds the entity and unmarks its `hasAnimation` entry.
    */
   public static void removeEntity(int entity)
   {
     for (int i = 0; i < 10; i++)
     {
       if (animEntityIds[i] == entity)
       {
         short internalIdx = toInternalIndex(entity);

         hasAnimation[internalIdx] = false;

         animEntityIds[i] = -1;
         animations[i] = null;
       }
     }
   }

   /**
    * Returns false only when no unit can be placed: the seven-unit limit, no slot from
    * `allocSlot`, or a missing spawn point. Indices outside 0..20 and a hero away from `heroMap`
    * count as handled.
    */
   private static boolean spawnEntity(int unitIndex)
   {
     if ((unitIndex < 0) || (unitIndex >= 21)) {
       return true;
     }

     if (playerCount >= 7) {
       return false;
     }

     if ((unitIndex == bytesH) && (boardOriginY != battleRound)) {
       return true;
     }

     resetMenu();

     // Units other than 0 that already exist are left in place. Unit 0 is stopped and later
     // respawned on the same object.
     if (units[unitIndex] != null)
     {
       if (unitIndex != 0)
         return true;
       units[0].stop();
     }

     byte slot = allocSlot(unitIndex);

     if (slot == -1) {
       return false;
     }

     int spawnSlot = 0;

     // Other units pick a random spawn point from 1..spawnPointCount-2 that is not yet taken.
     // Example: with 5 points the candidates are 1 to 3. After 100 tries the last candidate is
     // used even if it is taken.
     if (unitIndex != 0) {
       seedTime = (int)(System.currentTimeMillis() & 0x7FFFFFFFL);

       int range = spawnPointCount - 2;

       int tries = 100;
       while (true) {
         boolean taken = true;
         int candidate = nextRandom() % range + 1;

         if ((usedSpawnMask & 1 << candidate) == 0) {
           taken = false;
         }

         if (!taken || --tries <= 0) {
           spawnSlot = candidate;
           break;
         }
       }
     }
     if (spawnPoints[spawnSlot] == 0)
     {
       return false;
     }

     // Example: the packed value 0x020305 gives tile (5,3) facing 2.
     int packed = spawnPoints[spawnSlot];
     int x = (byte)packed << 16;
     int y = (byte)(packed >> 8 & 0xFF) << 16;
     byte direction = (byte)(packed >> 16 & 0xFF);

     // Unit 0 gets flags 64 and every other unit 65, so bit 0 tells them apart.
     int flags = unitIndex == 0 ? 64 : 65;

     int entity = objectCount + unitIndex;
     entityFlags[entity] = (short)flags;
     actorMode[entity] &= ~0x10;
     dirtyFlags |= 2;

     posX[entity] = x;
     posY[entity] = y;

     drawOrder[entity] = (short)entity;

     Unit.offsetX[unitIndex] = 0;
     Unit.offsetY[unitIndex] = -40;

     // 257 is 0x0101, a 1×1 footprint; `getEntityDistance` reads the width from the low byte and
     // the height from the high byte.
     entitySize[entity] = 257;

     short entityId = (short)entity;

     if (units[unitIndex] == null) {
       units[unitIndex] = new Unit(unitIndex, entityId, direction, slot);
     } else {
       units[0].setIndexAndDirection(entityId, direction);
     }

     if (unitIndex == bytesH)
     {
       units[unitIndex].stepAnimation(21);

       units[unitIndex].setMode(1);
     }

     playerCount++;

     // Marks the spawn point as taken so that later spawns on this map avoid it.
     usedSpawnMask |= 1 << spawnSlot;

     return true;
   }

   private static short firstEntityIndex(int unused)
   {
     return (short)spawnPoints[0];
   }

   public static final short getSpriteFrame2(int index)
   {
     return entityFrames[index];
   }

   private static Unit getFirstPlayer()
   {
     return units[0];
   }

   public static final Unit getPlayer(int index)
   {
     return units[index];
   }

   public static final void setPlayerState(int index, int state)
   {
     units[index].stepAnimation(state);
   }

   public static final boolean isPlayerActive(int index)
   {
     return units[index].isBusy();
   }

   public static final boolean isPlayerDone(int index)
   {
     return units[index].canAct();
   }

   public static final void setPlayerSpeed(int index, int command)
   {
     units[index].requestCommand(command);
   }

   public static final void resetPlayer(int index)
   {
     units[index].setLinked(true);
   }

   public static final boolean isPlayerJumping(int index)
   {
     return units[index].isLinked();
   }

   public static void resetAllPlayers()
   {
     for (int i = 1; i < 7; i++)
     {
       units[bytesE[i]].setLinked(false);
     }
   }

   // Map objects get the current map number in the high bits; units lose the object offset
   public static short toExternalIndex(int index)
   {
     // Negative internal indices map to -1, the value `toInternalIndex` treats as none.
     if (index < 0) {
       return -1;
     }

     if (index < objectCount)
     {
       // The map number is stored plus one, so objects on map 0 still have a nonzero top nibble.
       // Example: object 37 on map 2 becomes 0x3025. Units map to their unit index, for example
       // `objectCount+4` becomes 4.
       return (short)(index & 0xFFF | currentLevel + 1 << 12);
     }

     return (short)(index - objectCount);
   }

   public static short toInternalIndex(int index)
   {
     if (index == -1) {
       return -1;
     }

     // Any set top nibble marks an object, and only its low 12 bits are kept; the map number is
     // not checked. Other values are unit indices and are shifted back past the objects.
     if ((index & 0xF000) != 0) {
       return (short)(index & 0xFFF);
     }

     return (short)(index + objectCount);
   }
   
   public static final boolean isEntityOwned(int index)
   {
     return !units[index].route.isDone();
   }

   public static final boolean isEntityDynamic(int index)
   {
     if (index >= objectCount) {
       return true;
     }
     return false;
   }

   public static final byte toLocalIndex(int index) {
     return (byte)(index - objectCount);
   }

   public static byte getEntityDistance(int from, int to) {
     int fromX = posX[from];
     int fromY = posY[from];
     int toX = posX[to];
     int toY = posY[to];

     // Units are measured from their position. For objects the target point moves back by half the
     // width and height: `(w << 15)` is w/2 in 16.16.
     if (to >= objectCount) {
       return distanceBetween(fromX, fromY, toX, toY);
     }

     int size = entitySize[to] & 0xFFFF;

     return distanceBetween(fromX, fromY, toX - ((size & 0xFF) << 15), toY - ((size & 0xFF00) << 7));
   }

   private static void clearQueue()
   {
     specialTimer = 0;

     // The null checks let this run before any unit exists.
     if (units != null && units[0] != null)
     {
       units[0].clearPending();
     }
   }

   /**
    * Builds a one-tile-wide box between unit 0 and the given entity. It is vertical if they share
    * a column; otherwise it is horizontal on unit 0's row, ignoring the other entity's y. Example:
    * (3,4) and (6,9) give left 2, top 3, right 7, bottom 5.
    */
   public static void computeBounds(int index)
   {
     int heroX = posX[objectCount] >> 16;
     int heroY = posY[objectCount] >> 16;
     int otherX = posX[index] >> 16;
     int otherY = posY[index] >> 16;

     int top;
     int bottom;
     int right;
     int left;

     if (heroX == otherX) {
       if (heroY < otherY) {
         top = heroY;
         bottom = otherY;
       }
       else {
         top = otherY;
         bottom = heroY;
       }

       right = heroX;
       left = heroX;
     }
     else {
       if (heroX < otherX) {
         left = heroX;
         right = otherX;
       }
       else {
         left = otherX;
         right = heroX;
       }

       bottom = heroY;
       top = heroY;
     }

     boundsLeft = (byte)(left - 1);
     boundsTop = (byte)(top - 1);
     boundsRight = (byte)(right + 1);
     boundsBottom = (byte)(bottom + 1);
   }

   /**
    * Reinitializes the main script and every entry in `scripts`, then turns input and repeat back
    * on.
    */
   private static void disposeAll() {
     eventSink.initialize();
     int i = items.length;
     while (--i >= 0)
       items[i].initialize();
     setInputFlags(true, true);
   }

   private static void updateTimer2() {
     short focus = currentMenu;
     if (focus != -1) {
       // Compares the focus entity's screen x with the view column in pixels (16 per column).
       // Example: column 20 gives 320; screenX 100 leaves 220 > 186, so the pan is +84 pixels in
       // 16.16 and `panSide` is 0.
       boolean onRight = 186 < (mapColumns << 4) - spriteX[focus];
       surfaceWidth = (onRight ? 84 : -84) << 16;
       backgroundColor = (byte) (onRight ? 0 : 1);
     }
   }

   /**
    * Pushes an ungrouped, unsaved entry. A target of 0 means the entity type's default target.
    */
   private static void addPathStep(int entity, int target, byte flag) {
     pushPathEntry(entity, 0, flag, (byte)-1, false);

     if (target == 0)
       target = iconIds[enemyIds[entity]];

     addMenuItem(target, flag);
   }

   /**
    * For a group, the entity takes the first free member slot and the pushed entry stands for the
    * whole group, with entity -1 and the group's destination. The flag becomes 0 only if a slot
    * was found and `flag` is not -1.
    */
   private static void addGroupStep(int entity, int target, byte flag, int group) {
     int pathEntity;
     byte pathFlag;
     int destination;
     if (group >= 0) {
       pathEntity = -1;
       pathFlag = -1;

       for (int member = 0; member < 8; member++) {
         if (groupEntities[group][member] >= 0)
           continue;
         groupEntities[group][member] = (short)entity;
         groupTargets[group][member] = iconIds[enemyIds[entity]];

         groupFlags[group][member] = flag;

         if (flag != -1)
           pathFlag = 0;

         break;
       }

       destination = groupDestinations[group];
     } else {
       pathEntity = entity;
       pathFlag = flag;

       if (target == 0) {
         target = iconIds[enemyIds[entity]];
       }

       destination = target;
     }

     // Keeps one path entry per group. Ungrouped calls pass -1, which never equals the stored 255,
     // so they are always pushed.
     int entry = pathCount;
     while (--entry >= 0) {
       if (group == (pathCodes[entry] >> 8 & 0xFF))
         return;
     }
     // Saved entries let `restorePath(-1)` rebuild this list after a group has been expanded.
     pushPathEntry(pathEntity, destination, pathFlag, (byte)group, true);

     addMenuItem(destination, pathFlag);
   }

   /**
    * An index of 0 or more expands that entry's group into one unsaved entry per member,
    * remembering the current step. A negative index leaves group mode and rebuilds the list from
    * the saved copies.
    */
   private static void restorePath(int index) {
     if (index >= 0)
     {
       savedStep = (byte)mapHeightFixed;

       resetMenu();

       groupMode = true;

       byte group = (byte)(pathCodes[index] >> 8 & 0xFF);

       menuCancelValue = groupDestinations[group];

       pathCount = 0;

       for (int i = 0; i < 8; i++)
       {
         if (groupEntities[group][i] >= 0)
         {
           // Members are pushed with save=false, so the saved ungrouped list stays as it was for
           // the later restore.
           pushPathEntry(groupEntities[group][i], 0, groupFlags[group][i], (byte)-1, false);

           addMenuItem(groupTargets[group][i], groupFlags[group][i]);
         }
       }
     }
     else
     {
       groupMode = false;
       resetMenu();
       menuCancelValue = lastCode;
       pathCount = savedPathCount;

       for (int i = 0; i < savedPathCount; i++) {
         pathEntities[i] = savedPathEntities[i];
         pathCodes[i] = savedPathCodes[i];

         addMenuItem(savedPathTargets[i], (byte)pathCodes[i]);
       }

       listCursor = savedStep;
     }

     updateTimer2();
   }

   public static boolean queueMove(int action, int target) {
     return issueAction(action, target, (byte)0, (byte)0, (byte)0);
   }

   /**
    * If unit 0 can act, the action starts at once in `scripts[0]`. The target is claimed when it
    * is -1 or the action is -3, and a target unit is sent command 2. Otherwise the action is
    * queued while input is enabled. The result is always true.
    */
   private static boolean issueAction(int action, int target, byte firstArg, byte secondArg, byte thirdArg)
   {
     clearQueue();

     Unit unit = units[0];

     if (unit.canAct())
     {
       unit.notifyNeighbors(0);

       if ((target == -1) || (action == -3))
         unit.claim(target, classifyCell(action));

       if ((target != -1) && (isEntityDynamic(target)))
       {
         setPlayerSpeed((byte)(target - objectCount), 2);
       }

       items[0].startAt((short)action, (short)target, firstArg, secondArg, thirdArg);
     }
     else if (inputEnabled)
     {
       byte slot;
       // A full queue overwrites its last entry. Example: with three waiting, a new action
       // replaces slot 2.
       if (pathLength == 3) {
         slot = 2;
       } else {
         slot = pathLength++;
       }

       queuedActions[slot] = (short)action;
       queuedTargets[slot] = (short)target;
       queuedFirstArgs[slot] = firstArg;
       queuedSecondArgs[slot] = secondArg;
       queuedThirdArgs[slot] = thirdArg;
     }

     return true;
   }

   /**
    * Cancels the action on `target`. The queue head, which is the running action, is stopped
    * through command 0. Later entries are removed and the rest moved up.
    */
   public static void dequeueMove(int target) {
     clearQueue();

     if (target == -1) {
       return;
     }

     Unit unit = units[0];

     unit.notifyNeighbors(0);

     unit.claim(-1, 0);

     if (pathLength > 0) {
       int position = lastIndexOf(target, queuedTargets, pathLength);

       if (position == 0) {
         unit.requestCommand(0);

         return;
       }

       if (position > 0) {
         pathLength--;

         for (int j = position; j < pathLength; j++) {
           queuedActions[j] = queuedActions[(j + 1)];
           queuedTargets[j] = queuedTargets[(j + 1)];
           queuedFirstArgs[j] = queuedFirstArgs[(j + 1)];
           queuedSecondArgs[j] = queuedSecondArgs[(j + 1)];
           queuedThirdArgs[j] = queuedThirdArgs[(j + 1)];
         }

         // Only the target of the freed tail slot is reset to -1; its other fields keep their old
         // values.
         queuedTargets[pathLength] = -1;
       }
     }
   }

   /**
    * Returns 1 when the action's record has flag 1024 or the action is 29, otherwise 0; negative
    * actions give 0.
    */
   public static byte classifyCell(int action)
   {
     if (action < 0) {
       return 0;
     }

     int i = 0;

     if (testRecordFlag(action, 1024))
     {
       i = 1;
     }
     else if (action == 29)
     {
       i = 1;
     }

     return (byte)i;
   }

   private static void clearPathTables()
   {
     pathCount = 0;
     savedPathCount = 0;

     // Empties all seven groups by marking each member and flag -1; `groupTargets` is left as it
     // is.
     int i = 7;
     while (--i >= 0)
     {
       short[] entities = groupEntities[i];
       byte[] flags = groupFlags[i];

       int j = 8;
       while (--j >= 0) {
         entities[j] = -1;
         flags[j] = -1;
       }
     }
   }

   private static void pushPathEntry(int entity, int target, byte flag, byte group, boolean save)
   {
     // A group of -1 goes into the high byte as 255. The flag keeps its low byte, which
     // `getPathFlag` sign-extends back.
     pathCodes[pathCount] = (short)(flag & 0xFF | group << 8 & 0xFF00);

     pathEntities[pathCount] = (short)entity;

     // The saved copy sits at the same position, and `savedPathCount` follows the highest saved
     // entry plus one.
     if (save) {
       savedPathCodes[pathCount] = pathCodes[pathCount];
       savedPathEntities[pathCount] = pathEntities[pathCount];

       savedPathTargets[pathCount] = (short)target;

       savedPathCount = (byte)(pathCount + 1);
     }

     pathCount++;
   }

   private static byte getPathFlag(int index)
   {
     return (byte)pathCodes[index];
   }

   private static void resetQueues()
   {
     pathLength = 0;
     repeatEnabled = true;
     inputEnabled = true;

     // Clears all three queue slots, so stale targets cannot match in `dequeueMove`.
     int i = 3;
     while (--i >= 0) {
       queuedActions[i] = -1;
       queuedTargets[i] = -1;
       queuedThirdArgs[i] = 0;
       queuedSecondArgs[i] = 0;
       queuedFirstArgs[i] = 0;
     }
   }

   public static final void setInputFlags(boolean input, boolean repeat)
   {
     inputEnabled = input;
     repeatEnabled = repeat;
   }

   public static void setInputEnabled(boolean input)
   {
     inputEnabled = input;
   }

   public static final boolean isInputEnabled()
   {
     return inputEnabled;
   }

   public static final boolean isRepeatEnabled()
   {
     return repeatEnabled;
   }

   private static void resetMenu(boolean keepScreen)
   {
     if (!keepScreen) {
       setPaused(false);
     }

     gaugePanelX = 0;
     gaugePanelY = 0;
     gaugePanelWidth = 0;
     gaugePanelHeight = 0;
     boxTop = 0;
     menuTimer = 0;

     releaseRange(3475, 22);
   }

   /**
    * Each state change resets `stateTime`. The switch then sets the tween targets and the round
    * data that the new state needs.
    */
   private static void setMenuState(int state)
   {
     boxTop = 0;
     shakeScreen = state;

     switch (state)
     {
     // State 2 goes straight to state 0 if it is already unlocked: flag 23 in alternate mode,
     // otherwise flag 5.
     case 2:
       if (shakeReplay) {
         if (isUnlocked(23)) {
           setMenuState(0);
           return;
         }
         break;
       }
       if (isUnlocked(5)) {
         setMenuState(0);
         return;
       }
       break;
     case 3:
       leftTweenX.setTarget(menuCenterX - 30);
       leftTweenY.setTarget(menuCenterY);
       rightTweenX.setTarget(menuCenterX + 30);
       rightTweenY.setTarget(menuCenterY);

       // Loads this round's balance step and limit.
       roundStep = m_speedPerLevel[shakeStage];
       gaugeMax = m_durationPerLevel[shakeStage];

       return;
     case 4:
       {
         if (leftChosen)
         {
           leftTweenX.setTarget(menuCenterX - 22);
           leftTweenY.setTarget(menuCenterY - 42 - 3);
         }
         else
         {
           rightTweenX.setTarget(menuCenterX + 22);
           rightTweenY.setTarget(menuCenterY - 42 - 3);
         }

         int answer = gaugeRowStarts[shakeStage] - answerBase;

         // The balance moves only when the chosen side matches the round's answer; nothing here
         // sets `balanceMoving` back to false.
         if (rowActive[answer] == leftChosen)
         {
           balanceMoving = true;
         }

         boolean left = leftChosen;

         if (balanceMoving) {
           // Each move is smaller as `balanceAccum` grows. Example: with `roundStep` 16384, the
           // first move is 65536 and the next 32768. Left lowers the target, and the result is
           // clamped to 0..65536.
           int current = labelIndicator.getTarget();
           int next;
           if (left)
             next = current - 65536 / (1 + balanceAccum / roundStep);
           else {
             next = current + 65536 / (1 + balanceAccum / roundStep);
           }

           balanceAccum = Math.min(65536, balanceAccum + roundStep);
           labelIndicator.setTarget(Math.min(65536, Math.max(0, next)));
         }

         units[0].stepAnimation(3);

         return;
       }
     case 5:
       playEffect(4);

       // Uses `reset` instead of `setTarget`, so both sides jump to ±37 at once.
       leftTweenX.reset(menuCenterX - 37);
       leftTweenY.reset(menuCenterY);
       rightTweenX.reset(menuCenterX + 37);
       rightTweenY.reset(menuCenterY);

       setUnlocked(10);

       menuTimer = 0;

       units[0].stepAnimation(18);

       return;
     case 6:
       units[0].stepAnimation(15);

       addObject(0, 14, -1);

       shakeWon = false;

       break;
     // States 0 and 1 and any other value center both sides 30 pixels from the middle.
     default:
       leftTweenX.setTarget(menuCenterX - 30);
       leftTweenY.setTarget(menuCenterY);
       rightTweenX.setTarget(menuCenterX + 30);
       rightTweenY.setTarget(menuCenterY);
       return;
     }
   }

   private static void selectMenuItem(int item)
   {
     if (item == -1) {
       dialogCenterX = -1;

       return;
     }

     // Choosing the same item again still restarts its animation from the beginning.
     if (item != dialogCenterX)
     {
       dialogCenterX = item;
     }

     shakeAnimations[dialogCenterX].setPosition(0);
   }

   /**
    * Approach point written by `computeActorMove` for Unit and ScriptInterpreter: x, y, facing.
    */
   public static byte[] coordBuffer = new byte[3];
   /**
    * Unit slot run from this device; `Unit.requestCommand` stops and snaps every other slot.
    */
   public static byte localSlot;
   /**
    * Slot of the one unit linked through `Unit.setLinked`, or -1.
    */
   public static byte followerId = -1;
   public static boolean s_ScreenReady;
   public static int s_PendingScreen = -1;
   public static boolean s_IsMuted;

   // Debug hooks of the script interpreter and of unit creation; they do nothing here.
   public static void traceQuery() {}
   public static void traceControl() {}
   public static void traceCommand() {}
   public static void traceAnimate() {}
   public static void beginCreate() {}
   public static void endCreate() {}
   public static void logState() {}
   public static void checkpoint() {}
   public static void markChanged() {}
   public static void refresh() {}
   public static void reportMissing() {}

   /**
    * An entity takes part in play while its actorMode bit 0x10 is clear, as spawning leaves it.
    */
   public static boolean isActive(int index)
   {
     return (actorMode[index] & 0x10) == 0;
   }

   /**
    * Packed spawn point `i`: signed tile x in the low byte, tile y in the next.
    */
   public static short spawnPoint(int i)
   {
     return (short)spawnPoints[i];
   }

   /**
    * `ext` is a unit index or an object in external form, `(map + 1) << 12 | object`.
    */
   public static boolean entityExists(int ext)
   {
     if (ext < 0) {
       return false;
     }
     if ((ext & 0xF000) == 0) {
       return units[ext] != null;
     }
     return (ext >> 12) == currentLevel + 1 && isActive(ext & 0xFFF);
   }

   /**
    * Reads the flag that `setActiveFlag` writes for the running quest step.
    */
   public static boolean isSpriteShown(int index)
   {
     return cellFlagGrid[currentQuest][currentStep][index];
   }

   /**
    * Unit 0 is never removed; any other unit is detached and its slot emptied.
    */
   public static void removeUnit(int slot)
   {
     if (playerCount < 0 || slot <= 0 || units[slot] == null) {
       return;
     }
     units[slot].detach();
     units[slot] = null;
     playerCount--;
     requestGc();
   }

   /**
    * Starts the mini-game that `updateState` runs while play is in gameMode 2 (0 throw, 1 catch,
    * 2 bars, 3 shake, 4 duel; 4 keeps units out of the bounds box) on its rules screen. arg is the
    * entity the result is reported with (fireTriggers), entity the internal index of the unit
    * played against in the catch and the duel. A game whose round 3 was reached once is a replay.
    */
   public static void applyMotion(int scene, int arg, int entity)
   {
     g_selection = scene;
     exitCode = (short) arg;
     switch (scene) {
     case 0:
       throwReplay = isUnlocked(12);
       throwRound = missCount = 0;
       missMarks = new int[3];
       optionCount = 3;
       menuBottom = 8192;
       meterLeft = 160 - 135 / 2;
       throwBoxCenterY = hudRowY = 120;
       initRandomPositions(true);
       units[0].stepAnimation(15);
       setGapState(1);
       break;
     case 1:
       catchReplay = isUnlocked(14);
       catchRound = 0;
       catchWon = catchPressed = false;
       catchCenterX = 160;
       catchCenterY = 120;
       catchFullWidth = 290;
       catchWidthSpan = 290 << 16;
       catchFullHeight = 60;
       catchHeightSpan = 60 << 16;
       zoneScale = m_decayTable[0];
       zoneCenter = catchCenterX;
       catchTarget = entity - objectCount;
       catchDirection = units[catchTarget].direction;
       units[0].stepAnimation(49);
       units[catchTarget].setDirection((byte) (catchDirection + 2 & 3));
       setEndState(2);
       break;
     case 2:
       barsReplay = isUnlocked(13);
       barsRound = selectedBar = 0;
       barsWon = failShown = false;
       pickPanelHeight = 120;
       rankY = 110;
       rankX = 90;
       rankRowH = 20;
       rankGap = 60;
       rankLeft = 100;
       rankRight = 160;
       rankWidth = 120;
       rankHeight = 8;
       barPositions = new int[] {rankY, rankY + 40, rankY + 80};
       barTweens = new Tween[3];
       for (int k = 0; k < 3; k++) {
         barTweens[k] = new Tween(m_gaugeThresholds[1], 2048);
       }
       selectorTween = new Tween(barPositions[0], 8);
       pickGameState = m_durationTable[0];
       shopLabelA = Animation.load((short) 4413);
       shopLabelB = Animation.load((short) 4413);
       setShopState(1);
       break;
     case 3:
       shakeReplay = isUnlocked(10);
       shakeStage = balanceAccum = jitterX = jitterY = 0;
       shakeWon = leftChosen = balanceMoving = false;
       shakeLives = 3;
       leftTweenX = new Tween(menuCenterX - 30, 4);
       leftTweenY = new Tween(menuCenterY, 4);
       rightTweenX = new Tween(menuCenterX + 30, 4);
       rightTweenY = new Tween(menuCenterY, 4);
       pourTween = new Tween(0, 4);
       levelTween = new Tween(0, 4096);
       labelIndicator = new Tween(0x8000, 4096);
       shakeAnimations = new Animation[] {Animation.load((short) 4413), Animation.load((short) 4413)};
       selectMenuItem(-1);
       units[0].stepAnimation(3);
       setMenuState(2);
       break;
     case 4:
       opponentIndex = entity - objectCount;
       duelResult = playerAction = opponentAction = opponentNextMove = 0;
       playerActionTime = opponentActionTime = idleTime = 0;
       duelPending = false;
       dialogCenterX = 160;
       boxTop = 60;
       jitterX = 290 << 16;
       jitterY = 72 << 16;
       duelPanelWidth = duelResultHeight = 290 << 16;
       duelPanelHeight = 40 << 16;
       duelControlsY = 200;
       infoCenterY = 120;
       duelResultWidth = 270;
       duelBarY = 160;
       firstChoice = 120;
       secondChoice = 200;
       balanceTween = new Tween(32768, 1024);
       choiceTween = new Tween(duelBarY, 8);
       units[opponentIndex].stepAnimation(13);
       units[0].stepAnimation(12);
       duelScreen = -1;
       setInfoState(2);
       break;
     }
     enterScreen(0, 2, -1);
   }

   /**
    * Turns off every flag that `enableFlag` set.
    */
   public static void clearEffects()
   {
     for (int k = 0; k < 55; k++) {
       boolsA[k] = false;
     }
     effectCount2 = 0;
   }

   public static boolean hasDialog()
   {
     return dialogOpen;
   }

   /**
    * Whole tiles between two units, measured as in script opcode 29.
    */
   public static int distance(int slotA, int slotB)
   {
     int a = objectCount + slotA;
     int b = objectCount + slotB;
     return Math.abs(posX[a] - posX[b]) + Math.abs(posY[a] - posY[b]) >> 16;
   }

   /**
    * Stores a value where `getFlag(0, index)` reads it.
    */
   public static void setSlotValue(int index, int value)
   {
     dataB[index] = (byte)value;
   }

	// ---------------- members from Device.15.java ----------------
/*
 * Holds the shared static state and routines behind several timed game screens drawn on a single
 * GameCanvas. Each screen follows the same cycle: a state setter switches on an int and starts
 * animations on players, a layout routine scales base sizes by an integer value against 450 and
 * centres the result, and a draw routine paints from the fields that layout filled in. A result
 * routine ends each screen by choosing a win or lose branch, then calls its reset routine,
 * setGameState(0), resetCounters2 and commitPending(false) in that order. The reset routines zero
 * the layout fields and release a fixed range of resource ids.
 */

    // Scales the panel size by value / 450 and centres it.
    private static void scaleLevelPanel(int value) {
        // Width and height both scale by the same value, and the top-left corner is then placed so
        // the box stays centred on centerX and panelTop. For example, a menuRow of 100 with
        // centerX 120 gives panelLeft 70.
        int tableValue = menuCenterX;
        menuRow = 0 + mulShift(tableValue, value << 16, 450 << 16);
        int panelValue = gaugePanelX;
        menuCol = 0 + mulShift(panelValue, value << 16, 450 << 16);
        gaugePanelWidth = menuCenterY - (menuRow >> 1);
        gaugePanelHeight = gaugePanelY - (menuCol >> 1);
    }

    private static void showResultDialog() {
        // flashing picks the win branch: animation 18, trigger flag 1 and sound 2. Otherwise the
        // lose branch uses 38, flag 0 and sound 3. The third trigger argument, 3, marks this
        // screen, where the other result routines pass 0, 1, 2 or 4.
        if (shakeWon) {
            units[0].stepAnimation(18);
            fireTriggers(1, -1, 3, 1, exitCode);
            startSound(2, 1);
        } else {
            units[0].stepAnimation(38);
            fireTriggers(1, -1, 3, 0, exitCode);
            startSound(3, 1);
        }
        // The screen is torn down before the game state returns to 0, and pending changes are
        // committed last.
        resetMenu(false);
        setGameMode((byte) 0);
        g_selection = -1;
        resetCounters2();
        suspendState(false);
    }

    private static void resetLevelState() {
        resetIndicators();
        if (rowActive == null) rowActive = new boolean[100];
        // combo must be a valid index into rowOffsets.
        answerBase = gaugeRowStarts[shakeStage];
        for (int index = 0; index < rowActive.length; index++) {
            // Each row flag is re-rolled every round, so no flag carries over from the previous
            // level.
            rowActive[index] = nextRandomBits() > 32768;
        }
        menuTimer = 0;
        setMenuState(3);
    }

    /**
     * alpha is a 16.16 fraction of the frame height. With height 40 and alpha 0x8000, offsetY is
     * 20, so a 20-pixel-high bar is filled upward from y, half the frame wide on each side of x.
     * The sprite is then drawn over it.
     */
    private static void drawCursorFrame(int x, int y, int scale, int alpha, int frame) {
        short width = imageWidths[frame];
        short height = imageHeights[frame];
        int halfWidth = width / 2;
        int offsetY = height * alpha / 0x10000;
        // scale blends each colour channel from the first constant to the second. At scale 0 the
        // bar uses the first set, and at 65536 it uses the second.
        setRgbColor(lerp(226, 169, scale), lerp(224, 14, scale), lerp(27, 6, scale));
        fillRect(x - halfWidth, y - offsetY, width - 1, offsetY - 1);
        drawSprite(frame, x, y);
    }

    // Blends two values by a 16.16 weight t.
    private static int lerp(int from, int to, int t) {
        // The shift applies to the whole sum because + binds tighter than >>. With from 226, to
        // 169 and t 32768, the result is (226*32768 + 169*32768) >> 16 = 197, with the half
        // dropped.
        return from * (65536 - t) + to * t >> 16;
    }

    private static void resetIndicators() {
        balanceAccum = 0;
        levelTween.reset(0);
        labelIndicator.setTarget(0x8000);
    }

    private static void updateBonusTimer() {
        // Once bonusTimer passes animFrame5 the round ends and costs one life. At lives2 1 it
        // falls to 0 and the menu moves to state 6 without restarting. Above that, a new round is
        // rolled.
        if (menuTimer > gaugeMax) {
            resetIndicators();
            if (--shakeLives <= 0) {
                setMenuState(6);
                return;
            }
            resetLevelState();
        }
    }

    private static void resetDisplay(boolean keep) {
        if (!keep) setPaused(false);
        menuX2 = 0;
        duelBarY = 0;
        duelPanelX = 0;
        duelPanelY = 0;
        duelTime = 0;
        releaseRange(3497, 20);
    }

    private static void setInfoState(int newState) {
        // Setting the current state again does nothing, so its animations and scores are not
        // re-applied.
        if (newState == duelScreen) return;
        duelTime = 0;
        duelScreen = newState;
        switch (newState) {
            case 2:
                // If unlock 6 is set, state 2 is skipped and state 0 is entered through a
                // recursive call, which also resets deviceRating again.
                if (isUnlocked(6)) {
                    setInfoState(0);
                    return;
                }
                break;
            case 3:
                duelResult = 0;
                return;
            case 4:
                units[0].stepAnimation(20);
                units[opponentIndex].stepAnimation(37);
                return;
            case 5:
                playEffect(4);
                choiceTween.setTarget(dialogCenterX);
                infoText = TextFactory.reuseText(613, infoText);
                idleTime = TextFactory.wrapText(infoText, opponentIndex, duelResultWidth, duelTextFont);
                // Height is lines times line height plus 10 + 43 + 12. For example, 3 lines at 12
                // pixels gives 101, stored in 16.16 form for layoutHud to scale.
                duelLeftButtonX = idleTime * TextFactory.getLineHeight(duelTextFont) + 10 + Math.max(43, 35) + 12;
                duelRightButtonX = duelLeftButtonX << 16;
                duelResult = 0;
                units[opponentIndex].stepAnimation(20);
                units[0].stepAnimation(27);
                return;
            case 6: {
                units[0].stepAnimation(37);
                addScore(1, 5);
                addPoints(20);
                int playerSlot = opponentIndex;
                short cue = cueCounts[0][playerSlot];
                // Math.min caps the value passed at -51. A cue of 10, for instance, gives min(-51,
                // -10) = -51.
                setStatA(opponentIndex, Math.min(-51, cue - 20));
                break;
            }
            case 7:
                units[opponentIndex].stepAnimation(34);
                units[0].stepAnimation(18);
                addScore(0, 5);
                adjustStats(opponentIndex, -20, 0);
                return;
            default:
                break;
        }
    }

    // Scales the dialog box by value / 450 and centres it.
    private static void scaleDialogBox(int value) {
        int tableValue = jitterX;
        duelPanelX = 0 + mulShift(tableValue, value << 16, 450 << 16);
        int boxValue = jitterY;
        duelPanelY = 0 + mulShift(boxValue, value << 16, 450 << 16);
        menuX2 = dialogCenterX - (duelPanelX >> 1);
        duelBarY = boxTop - (duelPanelY >> 1);
    }

    private static void layoutMenu(int value) {
        int hintValue = duelPanelWidth;
        // Same scaling as scaleDialogBox, but it also places two column centres a quarter of the
        // width either side of dialogCenterX. With hintWidth 200 and centre 120 they land at 70
        // and 170.
        hintWidth = 0 + mulShift(hintValue, value << 16, 450 << 16);
        int hintScrollValue = duelPanelHeight;
        lineHeight = 0 + mulShift(hintScrollValue, value << 16, 450 << 16);
        duelControlsHeight = dialogCenterX - (hintWidth >> 1);
        hintY = duelControlsY - (lineHeight >> 1);
        leftColumnX = dialogCenterX - (hintWidth / 4);
        rightColumnX = dialogCenterX + (hintWidth / 4);
    }

    private static void layoutHud(int value) {
        int barValue = duelResultHeight;
        // infoBaseHeight is already shifted left by 16 in setInfoState, while infoBaseWidth is
        // passed in the same way, so both go through mulShift on equal footing.
        infoW = 0 + mulShift(barValue, value << 16, 450 << 16);
        int infoValue = duelRightButtonX;
        infoH = 0 + mulShift(infoValue, value << 16, 450 << 16);
        infoX = dialogCenterX - (infoW >> 1);
        infoY = infoCenterY - (infoH >> 1);
        leftColumnX = dialogCenterX - (infoW / 4);
        rightColumnX = dialogCenterX + (infoW / 4);
    }

    private static void showMenuOne() {
        // Only spawnCount 0 and 2 fire a trigger and a sound. Any other count ends the screen
        // silently, though both players are still reset to animation 0.
        if (duelResult == 0) {
            fireTriggers(1, -1, 4, 1, exitCode);
            startSound(2, 1);
        } else if (duelResult == 2) {
            fireTriggers(1, -1, 4, 0, exitCode);
            startSound(3, 1);
        }
        units[opponentIndex].stepAnimation(0);
        units[0].stepAnimation(0);
        setGameMode((byte) 0);
        g_selection = -1;
        resetDisplay(false);
        resetCounters2();
        suspendState(false);
    }

    private static void drawMenuBox() {
        fillPanel(duelControlsHeight, hintY, hintWidth, lineHeight, 0);
    }

    private static void initRandomPositions(boolean reset) {
        gapPositions = new int[optionCount];
        gapVisible = new boolean[optionCount];
        // fadeLevel 0 and 1 both read stepCounts[0]. The count read must not exceed optionCount or
        // the arrays below overflow.
        optionIndex2 = stepCounts[Math.max(0, throwRound - 1)];
        for (int index = 0; index < optionIndex2; index++) {
            gapVisible[index] = true;
            int i;
            int attempts = 0;
            int candidate = 0;
            int min = 5242;
            int max = 60293;
            boolean fits;
            do {
                // Each candidate is clamped into [min, max] and rejected if it lies within
                // gapWidth plus 10% of any earlier gap, so gaps never overlap or touch.
                candidate = clamp(nextRandomBits(), min, max);
                fits = true;
                for (i = 0; i < index; i++) {
                    if (Math.abs(gapPositions[i] - candidate) < menuBottom * 11 / 10) {
                        fits = false;
                    }
                }
                // attempts is per gap, so every gap gets its own 1000 tries.
                if (++attempts > 1000) {
                    // Too many tries: spread the gaps evenly instead
                    for (i = 0; i < optionIndex2; i++) {
                        // Even spread for n gaps is (i+1) * 65536/(n+1). For n = 3 this gives
                        // 16384, 32768 and 49152. The break leaves fits false, so the current slot
                        // keeps its even-spread value. Later gaps still try random placement
                        // against these positions.
                        gapPositions[i] = (i + 1) * (65536 / (optionIndex2 + 1));
                    }
                    break;
                }
            } while (!fits);
            if (fits) {
                gapPositions[index] = candidate;
            }
        }
        // Only a full reset clears the banner and stage outcome. A reroll keeps them.
        if (reset) {
            sweepFraction = 0;
            bannerAlpha = meterLeft;
            shotFired = false;
            sweepTime = 0;
            throwTime = 0;
            throwWon = false;
        }
    }

    private static void resetStatsScreen(boolean keep) {
        if (!keep) setPaused(false);
        throwTime = 0;
        rowPanelX = 0;
        rowPanelY = 0;
        throwBoxWidth = 0;
        throwBoxHeight = 0;
        shotFired = false;
        sweepFraction = 0;
        sweepTime = 0;
        // sweepDirection starts at 1 rather than 0, unlike the other sweep fields.
        sweepDirection = 1;
        releaseRange(3454, 12);
    }

    private static void setGapState(int state) {
        throwScreen = state;
        // throwTime is cleared on every change, including the recursive jump to state 0.
        throwTime = 0;
        switch (throwScreen) {
            case 1:
                // The unlock checked depends on dialogWide: 24 when wide, 7 otherwise. If it is
                // set, state 1 is skipped straight to state 0.
                if (throwReplay) {
                    if (isUnlocked(24)) setGapState(0);
                } else if (isUnlocked(7)) setGapState(0);
                break;
            case 2:
                units[0].stepAnimation(14);
                drawMode = 0;
                cursorFrame = 3459;
                break;
            case 3:
                playEffect(4);
                drawMode = 0;
                cursorFrame = 3459;
                startSound(2, 1);
                units[0].stepAnimation(19);
                break;
            case 5:
                drawMode = 2;
                cursorFrame = 3459;
                missCount = 3;
                break;
        }
    }

    private static void showDialogResult() {
        // Trigger flag 1 plus sound 2 on a won stage, flag 0 plus sound 3 otherwise. Screen id 0
        // is used here.
        if (throwWon) {
            units[0].stepAnimation(19);
            fireTriggers(1, -1, 0, 1, exitCode);
            startSound(2, 1);
        } else {
            units[0].stepAnimation(38);
            fireTriggers(1, -1, 0, 0, exitCode);
            startSound(3, 1);
        }
        resetStatsScreen(false);
        setGameMode((byte) 0);
        g_selection = -1;
        resetCounters2();
        suspendState(false);
    }

    private static void drawPlayers() {
        int i;
        switch (drawMode) {
            case 0:
                drawSprite(3461, meterLeft, hudRowY);
                drawSprite(3462, meterLeft, hudRowY);
                int barCount = menuBottom;
                // gapWidth and each gap's left edge go through fixedMul with 135 in 16.16, and the
                // product is shifted back to whole pixels.
                int centerPos = fixedMul(barCount, 135 << 16) >> 16;
                for (i = 0; i < optionIndex2; i++) {
                    if (gapVisible[i]) {
                        // The stored position is a gap centre, so half the width is subtracted to
                        // get its left edge.
                        int offset = gapPositions[i] - (menuBottom >> 1);
                        int barPos = fixedMul(offset, 135 << 16) >> 16;
                        int clipX = barPos + meterLeft;
                        // The clip exposes only a strip the width of one gap, at full 240 height.
                        // Drawing the full sprite through it shows just that slice.
                        setClip(clipX, 0, centerPos, 240);
                        int spriteId = 3463;
                        if (altGapSprite) {
                            spriteId = 3464;
                        }
                        drawSprite(spriteId, meterLeft, hudRowY);
                        // The clip is restored after each gap, so later drawing is not limited to
                        // the last strip.
                        resetClip();
                    }
                }
                break;
            // Mode 2 draws a fixed overlay with no gaps. Any other mode, such as 1, draws nothing.
            case 2:
                drawSprite(3461, meterLeft, hudRowY);
                drawSprite(3465, meterLeft, hudRowY);
                break;
        }
    }

    private static void resetEndScreen(boolean keep) {
        if (!keep) setPaused(false);
        barsBoxX = 0;
        pickPanelX = 0;
        barsBoxWidth = 0;
        barsBoxHeight = 0;
        barsTime = 0;
        releaseRange(3471, 4);
        // Both labels must be non-null here. They are nulled after release, so a second reset
        // before they are recreated would fail.
        shopLabelA.release();
        shopLabelA = null;
        shopLabelB.release();
        shopLabelB = null;
    }

    private static void setShopState(int option) {
        barsScreen = option;
        barsTime = 0;
        switch (barsScreen) {
            case 1:
                // As in setGapState, optionsWide selects unlock 25 or 8, and an unlocked state 1
                // redirects to state 0.
                if (barsReplay) {
                    if (isUnlocked(25)) setShopState(0);
                } else if (isUnlocked(8)) setShopState(0);
                return;
            case 3:
                playEffect(4);
                units[0].stepAnimation(18);
                break;
        }
    }

    private static void showShopResult() {
        if (barsWon) {
            units[0].stepAnimation(18);
            fireTriggers(1, -1, 2, 1, exitCode);
            startSound(2, 1);
            // The label is set before resetEndScreen releases and nulls both labels, so this order
            // must be kept.
            addEntityWithAnimation(exitCode, shopLabelA);
        } else {
            units[0].stepAnimation(38);
            fireTriggers(1, -1, 2, 0, exitCode);
            startSound(3, 1);
            addEntityWithAnimation(exitCode, shopLabelB);
        }
        resetEndScreen(false);
        setGameMode((byte) 0);
        g_selection = -1;
        resetCounters2();
        suspendState(false);
    }

    private static void drawScoreBoard(boolean drawBars) {
        fillPanel(barsBoxX, pickPanelX, barsBoxWidth, barsBoxHeight, 0);
        if (!drawBars) return;
        int barY = rankY;
        for (int index = 0; index < 3; index++) {
            int rankXValue = rankX;
            int barValue = barTweens[index].getValue();
            int barX = rankXValue;
            int rowY = barY;
            // The default colour is the last entry, used when the value is not below either
            // threshold.
            int barColor = meterColors[meterColors.length - 1];
            graphics.setColor(0x555555);
            fillRect(rowY, barX, rankRowH, rankGap);
            for (int k = 0; k < 2; k++) {
                // The first threshold the value falls under picks the colour. Only rankSizes[0]
                // and [1] are checked.
                if (barValue < m_gaugeThresholds[k]) {
                    barColor = meterColors[k];
                    break;
                }
            }
            // Fill is a 16.16 fraction of rankGap. A value of 0x8000 with rankGap 40 fills 20
            // pixels, placed against the far end of the meter by offsetting with rankGap - filled.
            int filled = barValue * rankGap / 65536;
            graphics.setColor(barColor);
            fillRect(rowY, barX + rankGap - filled, rankRowH, filled);
            graphics.setColor(0);
            drawRectangle(rowY, barX, rankRowH, rankGap);
            drawSprite(barLimits[index], barY, rankX + rankGap);
            // Each meter advances by twice rankRowH, leaving a space as wide as a meter between
            // neighbours.
            barY += rankRowH << 1;
        }
        graphics.setColor(0x555555);
        fillRect(rankLeft, rankRight, rankWidth, rankHeight);
        graphics.setColor(46029);
        int width = rankWidth;
        int cost = pickGameState;
        int bar = m_durationTable[barsRound];
        // The fill length comes from mulShift of rankWidth by the time left against the round's
        // duration, all in 16.16.
        int barWidth = mulShift(width << 16, cost << 16, bar << 16);
        fillRect(rankLeft, rankRight, barWidth, rankHeight);
        graphics.setColor(0);
        drawRectangle(rankLeft, rankRight, rankWidth, rankHeight);
        drawSprite(3471, selectorTween.getValue(), selectedBar);
    }

    private static void resetInfoScreen(boolean keep) {
        if (!keep) setPaused(false);
        catchBoxX = 0;
        catchBoxY = 0;
        catchBoxWidth = 0;
        catchBoxHeight = 0;
        catchTime = 0;
        // markerX returns to 76, the left end of the progress track drawn by drawProgressBar.
        markerX = 76;
        releaseRange(3466, 5);
    }

    private static void setEndState(int dialog) {
        catchScreen = dialog;
        catchTime = 0;
        switch (dialog) {
            case 2:
                // Unlike the other setters, an unlocked state 2 skips to state 3 rather than 0.
                if (isUnlocked(9)) setEndState(3);
                break;
            case 3:
                units[0].stepAnimation(51);
                break;
            case 4:
                units[0].stepAnimation(50);
                break;
            case 6:
                playEffect(4);
                swingBack = false;
                swingTime = 0;
                break;
            case 7:
                catchTime = 0;
                // Adds endKind to endPlayer's flags before that player's animation starts.
                units[catchTarget].setDirection(catchDirection);
                units[catchTarget].stepAnimation(6);
                units[0].stepAnimation(7);
                break;
        }
    }

    private static void showInfoResult() {
        // Same win or lose pattern as the other result routines, with screen id 1.
        if (catchWon) {
            units[0].stepAnimation(18);
            fireTriggers(1, -1, 1, 1, exitCode);
            startSound(2, 1);
        } else {
            units[0].stepAnimation(38);
            fireTriggers(1, -1, 1, 0, exitCode);
            startSound(3, 1);
        }
        resetInfoScreen(false);
        setGameMode((byte) 0);
        g_selection = -1;
        resetCounters2();
        suspendState(false);
    }

    private static void drawProgressBar() {
        int barY = catchCenterY;
        // The track is 168 pixels wide, running from 76 to 244, where the end sprites sit. The
        // fill is a 16.16 fraction of it centred on hudRow. For example, hudCol 0x8000 gives 84
        // pixels, and with hudRow 160 it spans 118 to 202.
        int barWidth = 168 * zoneScale / 65536;
        graphics.setColor(34816);
        fillRect(76, barY - 5, 168, 10);
        graphics.setColor(65280);
        fillRect(zoneCenter - barWidth / 2, barY - 5, barWidth, 10);
        graphics.setColor(0);
        // The outline is one pixel smaller in each dimension than the filled track.
        drawRectangle(76, barY - 5, 167, 9);
        drawSprite(3466, 76, barY);
        drawSprite(3467, 244, barY);
    }

	// ---------------- members from Device.16.java ----------------
/*
 * Runs five timed mini-games on a GameCanvas, keeping all state in static fields. Each call to
 * updateState advances the game that miniGame selects by frameTime milliseconds. Every game keeps
 * a screen number and a timer. A call turns soft keys and key presses into screen changes, then
 * advances tweens, scores and layouts for whichever screen is now current; the catch game does
 * these two steps in the opposite order. Opening and closing screens grow or shrink a box over 450
 * ms, fractions are 16.16 fixed point with 65536 as 1.0, and the position of units[0]'s route
 * often decides when play may continue.
 */

    // Advances the currently running mini-game by one frame.
    private static void updateState() {
        // Each case handles one game's frame and returns on its own.
        switch (g_selection) {
        case 0: {
            throwTime += frameTime;
            // Key ids 1 and 3 are the values later compared against key. A value of -1 is passed
            // for a soft key the current screen does not offer, which here is the left key during
            // the opening, round-3 pause and closing screens.
            int softLeft = 1;
            int softRight = 3;
            if (throwScreen == 0 || throwScreen == 3 || throwScreen == 6) {
                softLeft = -1;
            }

            if (throwScreen == 0 || throwScreen == 1 || throwScreen == 4 || throwScreen == 3 || throwScreen == 5 || throwScreen == 6) {
                softRight = -1;
            }

            // The third argument is false only on play screen 2.
            int key = selectTargetFlagged(softLeft, softRight, throwScreen != 2);
            switch (throwScreen) {
            case 0:
                // A press during the opening jumps throwTime to 450. The time-driven switch below
                // then finishes the opening within this same call.
                if (isKeyPressed(Integer.MAX_VALUE)) {
                    throwTime = 450;
                }
                break;
            case 1:
                // Sets the replay flag 24 or the first-run flag 7, then starts the opening box.
                if (key == 1) {
                    if (throwReplay) {
                        setUnlocked(24);
                    } else {
                        setUnlocked(7);
                    }

                    setGapState(0);
                }
                break;
            case 2:
                // Leaving with soft key 1 counts as a win only outside replay and after at least
                // one round is cleared. Both outcomes close through screen 6.
                if (key == 1) {
                    if (throwRound > 0 && !throwReplay) {
                        throwWon = true;
                        setGapState(6);
                        break;
                    }
                    throwWon = false;
                    setGapState(6);
                    break;
                }
                if (key == 3) {
                    // Calls enterScreen(5, 1, -1) and leaves throwScreen as it is.
                    enterScreen(5, 1, -1);
                }

                // Only one shot is allowed per pass. shotFired blocks further shots until the
                // time-driven part resolves this one.
                if (isKeyPressed(1) && !shotFired) {
                    shotFired = true;
                    // The sweep position is saved so that a miss can resume the cursor where it
                    // stopped. sweepTime restarts at 0 to time the 250 ms pause.
                    savedSweepTime = sweepTime;
                    sweepTime = 0;
                    cursorFrame = 3460;
                    boolean hit = false;

                    // Only the first active target whose window contains the cursor is hit. For
                    // example, a position of 32768 with targetWidth 8192 gives a window from 28672
                    // to 36864, with both ends excluded.
                    for (int target = 0; target < optionCount; ++target) {
                        if (gapVisible[target]) {
                            int left = gapPositions[target] - (menuBottom >> 1);
                            int right = gapPositions[target] + (menuBottom >> 1);
                            if (sweepFraction > left && sweepFraction < right) {
                                gapVisible[target] = false;
                                hit = true;
                                // Because of the max(0, round - 1) index, rounds 0 and 1 both
                                // score hitPoints[0].
                                addPoints(hitPoints[Math.max(0, throwRound - 1)]);
                                break;
                            }
                        }
                    }

                    if (!hit) {
                        units[0].stepAnimation(10);
                        // The miss mark is clamped inside 5242..60293 before being scaled onto the
                        // 135-pixel meter.
                        int clamped = clamp(sweepFraction, 5242, 60293);
                        missMarks[missCount] = meterLeft + (fixedMul(135 << 16, clamped) >> 16);
                        if (++missCount >= 3) {
                            setGapState(5);
                        } else {
                            // On a miss that is not the third, the player's route moves to
                            // position 14. The pause below waits for that position before
                            // resuming.
                            units[0].route.setState(14);
                        }
                    } else {
                        // Even after a hit, the round is clear only if every other target is also
                        // inactive.
                        allTargetsHit = true;

                        for (int target = 0; target < optionCount; ++target) {
                            if (gapVisible[target]) {
                                allTargetsHit = false;
                                break;
                            }
                        }
                    }
                }
                break;
            case 4:
                // In replay, soft key 1 reports the win through openMenu. Otherwise it sets unlock
                // 12, so screen 3 is not shown again, and play resumes.
                if (key == 1) {
                    if (throwReplay) {
                        throwWon = true;
                        showDialogResult();
                        break;
                    }
                    setUnlocked(12);
                    setGapState(2);
                }
                break;
            case 5:
                if (key == 1) {
                    setGapState(6);
                }
                break;
            default:
                break;
            }

            // This time-driven part runs after key handling, so it sees any screen set above.
            switch (throwScreen) {
            case 0:
                if (throwTime > 450) {
                    throwTime = 450;
                }

                // The box grows in proportion to throwTime out of 450 ms, so at 225 ms it is half
                // its final size. Subtracting half of each side keeps it centred on x 160 and
                // throwBoxCenterY.
                throwBoxWidth = mulShift(19005440, throwTime << 16, 450 << 16);
                throwBoxHeight = mulShift(3342336, throwTime << 16, 450 << 16);
                rowPanelX = 160 - (throwBoxWidth >> 1);
                rowPanelY = throwBoxCenterY - (throwBoxHeight >> 1);
                if (throwTime >= 450) {
                    setGapState(2);
                    throwTime = 450;
                }
                return;
            case 2:
                // blinkOn toggles each time blinkTime passes 500 ms.
                if ((blinkTime += frameTime) > 500) {
                    blinkTime = 0;
                    altGapSprite = !altGapSprite;
                }

                sweepTime += frameTime;
                // While a shot is pending, the cursor holds still. The result is applied once 250
                // ms have passed and the player's route stands at position 14.
                if (shotFired) {
                    if (sweepTime > 250 && units[0].route.state == 14) {
                        if (allTargetsHit) {
                            throwRound = Math.min(throwRound + 1, sweepSpeeds.length);
                            initRandomPositions(false);
                            // Clearing allTargetsHit before returning makes the next call take the
                            // resume branch below. That branch restores the sweep and allows a new
                            // shot.
                            allTargetsHit = false;
                            // Round 3 ends a replay as a win. Outside replay it pauses on screen 3
                            // only until unlock 12 has been set.
                            if (throwRound == 3) {
                                if (throwReplay) {
                                    throwWon = true;
                                    setGapState(6);
                                    return;
                                }
                                if (!isUnlocked(12)) {
                                    setGapState(3);
                                    return;
                                }
                            }
                            return;
                        }
                        sweepTime = savedSweepTime;
                        cursorFrame = 3459;
                        shotFired = false;
                    }
                    return;
                }

                int speedIndex = Math.max(0, throwRound - 1);
                // Example: sweepDuration 1000 with a speed of 131072 gives 131072 >> 4 = 8192, and
                // 4096000 / 8192 = 500 ms per pass. A speed of 65536 keeps the full sweepDuration.
                int period = (rowCursorX << 12) / (sweepSpeeds[speedIndex] >> 4);
                if (sweepTime > period) {
                    sweepTime = 0;
                    sweepDirection = -sweepDirection;
                }
                // Example: sweepTime 250 of a 500 ms period gives 32768, which puts cursorX 67
                // pixels right of meterLeft.
                sweepFraction = fixedDiv(sweepTime << 16, period << 16);
                if (sweepDirection < 0) {
                    sweepFraction = 65536 - sweepFraction;
                }
                bannerAlpha = meterLeft + (fixedMul(135 << 16, sweepFraction) >> 16);
                return;
            case 3:
                // Screen 3 waits for the player's route to finish before showing screen 4.
                if (units[0].route.isDone()) {
                    setGapState(4);
                }
                return;
            case 6:
                // After 450 ms, a replay win goes back through screens 3 and 4, where soft key 1
                // calls openMenu. Every other outcome calls openMenu at once.
                if (throwTime > 450) {
                    if (throwReplay && throwWon) {
                        setGapState(3);
                        return;
                    }

                    showDialogResult();
                    return;
                }

                // The closing mirrors the opening: the box starts at 290 by 51 and shrinks by the
                // same term that grew the opening box.
                throwBoxWidth = 290 - mulShift(19005440, throwTime << 16, 450 << 16);
                throwBoxHeight = 51 - mulShift(3342336, throwTime << 16, 450 << 16);
                rowPanelX = 160 - (throwBoxWidth >> 1);
                rowPanelY = throwBoxCenterY - (throwBoxHeight >> 1);
                return;
            default:
                return;
            }
        }
        case 1: {
            // Unlike the other games, the time-driven part runs before the keys are read, so a
            // press stored below is judged on the next call.
            catchTime += frameTime;
            // The marker's y is re-derived every frame, 6 pixels above the box centre.
            dialogKind2 = catchCenterY - 6;
            switch (catchScreen) {
            case 0:
                if (catchTime >= 450) {
                    setEndState(4);
                    break;
                }

                catchBoxWidth = mulShift(catchWidthSpan, catchTime << 16, 450 << 16);
                catchBoxHeight = mulShift(catchHeightSpan, catchTime << 16, 450 << 16);
                catchBoxX = catchCenterX - (catchBoxWidth >> 1);
                catchBoxY = catchCenterY - (catchBoxHeight >> 1);
                break;
            case 3:
                // After the route finishes, catchTarget gets the direction opposite catchDirection
                // within 0..3: for example 1 becomes 3, and 3 becomes (3 + 2) & 3 = 1. The swing
                // restarts forward from 0, and catchTime is preset to 450, the value case 0 waits
                // for.
                if (units[0].route.isDone()) {
                    byte facing = (byte) (catchDirection + 2 & 3);
                    units[catchTarget].setDirection(facing);
                    catchTime = 450;
                    swingBack = false;
                    swingTime = 0;
                    setEndState(0);
                }
                break;
            case 4:
                catchBoxX = catchCenterX - (catchBoxWidth >> 1);
                catchBoxY = catchCenterY - (catchBoxHeight >> 1);
                // With frameTime 40 this removes 13107 × 40 / 1000 = 524 per frame, stopping at
                // 6553.
                zoneScale -= 13107 * frameTime / 1000;
                zoneScale = Math.max(6553, zoneScale);
                if (catchPressed) {
                    // At a zoneScale of 65536, halfZone is 168 / 2 = 84. At the 6553 floor, (6553
                    // × 168) >> 16 = 16 gives a halfZone of 8.
                    int halfZone = ((zoneScale * 168) >> 16) / 2;
                    // A press with the marker on or beyond either zone edge is a miss: catchTarget
                    // loses 20 through adjustStats and the game moves to screen 7.
                    if (markerX <= zoneCenter - halfZone || markerX >= zoneCenter + halfZone) {
                        adjustStats(catchTarget, -20, 0);
                        setEndState(7);
                        break;
                    }

                    addPoints(catchPoints[catchRound]);
                    // catchRound is capped at swingSpeeds.length - 1 because it also indexes
                    // swingSpeeds and zoneSizes.
                    catchRound = Math.min(catchRound + 1, swingSpeeds.length - 1);
                    units[0].stepAnimation(13);
                    // Round 3 shows screen 6 on the first run and in every replay.
                    if (catchRound == 3 && (!isUnlocked(14) || catchReplay)) {
                        setEndState(6);
                    }

                    // Checking the screen keeps screen 6 from being overwritten; otherwise screen
                    // 5 sets up the next zone.
                    if (catchScreen == 4) {
                        setEndState(5);
                    }
                }

                // The press is consumed every frame, whether or not it was judged.
                catchPressed = false;
                // The marker swings only while the player's route is at position 50; otherwise it
                // holds still.
                if (units[0].route.state == 50) {
                    if (swingBack) {
                        swingTime -= frameTime;
                    } else {
                        swingTime += frameTime;
                    }

                    int period = (swingDuration << 12) / (swingSpeeds[catchRound] >> 4);
                    // At either end the direction reverses and swingTime is pulled back into
                    // 0..period, so the marker bounces between x 76 and 244.
                    if (swingTime < 0 || swingTime > period) {
                        swingBack = !swingBack;
                        swingTime = Math.max(0, Math.min(swingTime, period));
                    }

                    swingFraction = fixedDiv(swingTime << 16, period << 16);
                    markerX = 76 + (fixedMul(168 << 16, swingFraction) >> 16);
                }
                break;
            case 5:
                if (units[0].route.isDone()) {
                    // Example: a zoneScale of 32768 gives a halfSpan of 42, so zoneCenter is drawn
                    // at random between catchCenterX - 42 and catchCenterX + 42, keeping the whole
                    // zone inside the 168-pixel span.
                    zoneScale = m_decayTable[catchRound];
                    int halfSpan = (zoneScale * 84) >> 16;
                    int low = catchCenterX - 84 + halfSpan;
                    int high = catchCenterX + 84 - halfSpan;
                    // When the zone fills the whole span, high is not above low and the previous
                    // zoneCenter is kept.
                    if (high > low) {
                        zoneCenter = low + nextRandomBits() % (high - low);
                    }
                    setEndState(4);
                }
                break;
            case 9:
                // The closing shrinks the box for 450 ms. After that, a replay win passes through
                // screen 6 and every other outcome calls exitLevel.
                if (catchTime > 450) {
                    if (catchReplay && catchWon) {
                        setEndState(6);
                        break;
                    }
                    showInfoResult();
                    break;
                }

                catchBoxWidth = catchFullWidth - mulShift(catchWidthSpan, catchTime << 16, 450 << 16);
                catchBoxHeight = catchFullHeight - mulShift(catchHeightSpan, catchTime << 16, 450 << 16);
                catchBoxX = catchCenterX - (catchBoxWidth >> 1);
                catchBoxY = catchCenterY - (catchBoxHeight >> 1);
                break;
            default:
                break;
            }

            int softLeft = 1;
            int softRight = 3;
            if (catchScreen == 7 || catchScreen == 2 || catchScreen == 8 || catchScreen == 6 || catchScreen == 3) {
                softRight = -1;
            }

            // This reads as screen 3, or as screen 7 while the route is still running.
            if (catchScreen == 3 || catchScreen == 7 && !units[0].route.isDone()) {
                softLeft = -1;
            }

            int key = selectTargetFlagged(softLeft, softRight, catchScreen != 4);
            switch (catchScreen) {
            case 0:
                if (isKeyPressed(Integer.MAX_VALUE)) {
                    catchTime = 450;
                    return;
                }
                break;
            case 2:
                if (key == 1) {
                    setUnlocked(9);
                    setEndState(3);
                    return;
                }
                break;
            case 4:
                if (key == 1) {
                    // As in the other games, quitting counts as a win only outside replay and
                    // after at least one round.
                    if (catchRound > 0 && !catchReplay) {
                        catchWon = true;
                    } else {
                        catchWon = false;
                    }
                    setEndState(9);
                } else if (key == 3) {
                    enterScreen(5, 1, -1);
                }

                // The press is stored and swingTime restarts. The next call judges it against the
                // markerX shown when the key was pressed, then begins a new swing.
                if (isKeyPressed(1) && !catchPressed) {
                    catchPressed = true;
                    swingTime = 0;
                    return;
                }
                break;
            case 6:
                if (key == 1) {
                    // A replay ends here as a win. Otherwise unlock 14 is set so that round 3 no
                    // longer stops on screen 6 outside replay.
                    if (catchReplay) {
                        catchWon = true;
                        showInfoResult();
                        return;
                    }

                    setUnlocked(14);
                    setEndState(4);
                }
                break;
            case 7:
                // After a miss, leaving waits for the player's route to finish.
                if (units[0].route.isDone() && key == 1) {
                    showInfoResult();
                    return;
                }
                break;
            case 8:
                if (key == 1) {
                    setEndState(9);
                    return;
                }
                break;
            default:
                break;
            }
            return;
        }
        case 2: {
            barsTime += frameTime;
            int softLeft = 1;
            int softRight = 3;
            // Screen 5 withholds both soft keys until it moves to screen 6 on its own.
            if (barsScreen == 1 || barsScreen == 6 || barsScreen == 5 || barsScreen == 4) {
                softRight = -1;
            }

            if (barsScreen == 5) {
                softLeft = -1;
            }

            int key = selectTargetFlagged(softLeft, softRight, barsScreen != 2);
            switch (barsScreen) {
            case 1:
                if (key == 1) {
                    if (barsReplay) {
                        setUnlocked(25);
                    } else {
                        setUnlocked(8);
                    }

                    setShopState(0);
                }
                break;
            case 2:
                if (key == 1) {
                    // A quit with no round cleared, or in replay, also plays animation 0 on the
                    // player before closing.
                    if (barsRound > 0 && !barsReplay) {
                        barsWon = true;
                        setShopState(7);
                        break;
                    }
                    units[0].stepAnimation(0);
                    barsWon = false;
                    setShopState(7);
                    break;
                }
                if (key == 3) {
                    enterScreen(5, 1, -1);
                }

                // The selection wraps through bars 0..2 in both directions, and the selector tween
                // follows to that bar's position.
                if (isKeyPressed(8)) {
                    if (--selectedBar < 0) {
                        selectedBar = 2;
                    }

                    selectorTween.setTarget(barPositions[selectedBar]);
                    break;
                }
                if (isKeyPressed(16)) {
                    if (++selectedBar >= 3) {
                        selectedBar = 0;
                    }

                    selectorTween.setTarget(barPositions[selectedBar]);
                    break;
                }
                if (isKeyPressed(33)) {
                    // The press raises the bar's target by 8192, an eighth of 1.0, never above
                    // m_gaugeThresholds[2]. The tween then eases the shown level up over the following
                    // frames.
                    int barLevel = barTweens[selectedBar].getTarget();
                    barTweens[selectedBar].setTarget(Math.min(m_gaugeThresholds[2], barLevel + 8192));
                }
                break;
            case 4:
                if (key == 1) {
                    if (barsReplay) {
                        barsWon = true;
                        showShopResult();
                        break;
                    }
                    setUnlocked(13);
                    setShopState(2);
                }
                break;
            case 6:
                if (key == 1) {
                    showShopResult();
                }
                break;
            default:
                break;
            }

            // The selector tween advances on every screen, so its movement finishes even after
            // play ends.
            selectorTween.advance();
            switch (barsScreen) {
            case 0:
                if (barsTime >= 450) {
                    setShopState(2);
                    barsTime = 450;
                }

                barsBoxWidth = mulShift(19005440, barsTime << 16, 450 << 16);
                barsBoxHeight = mulShift(5505024, barsTime << 16, 450 << 16);
                barsBoxX = 160 - (barsBoxWidth >> 1);
                pickPanelX = pickPanelHeight - (barsBoxHeight >> 1);
                return;
            case 2:
                // Each bar advances, then may lose nextRandomBits() / 8 of its target (r << 13
                // over 65536), never going below 0.
                for (int bar = 0; bar < 3; ++bar) {
                    barTweens[bar].advance();
                    int barLevel = barTweens[bar].getTarget();
                    if (nextRandom() < decayChances[barsRound]) {
                        int decayed = barLevel - (nextRandomBits() << 13) / 65536;
                        barTweens[bar].setTarget(Math.max(0, decayed));
                    }
                }

                // When the round timer runs out, any bar under m_gaugeThresholds[0] fails the game.
                // Otherwise the round advances, and points are scored only if no bar is under
                // m_gaugeThresholds[1].
                if ((pickGameState -= frameTime) <= 0) {
                    boolean failed = false;
                    boolean low = false;

                    for (int bar = 0; bar < 3; ++bar) {
                        if (barTweens[bar].getTarget() < m_gaugeThresholds[0]) {
                            failed = true;
                        } else if (barTweens[bar].getTarget() < m_gaugeThresholds[1]) {
                            low = true;
                        }
                    }

                    if (failed) {
                        setShopState(5);
                    } else {
                        // A round ending with a low bar still advances, but it earns neither
                        // points nor the success animation.
                        barsRound = Math.min(roundPoints.length - 1, barsRound + 1);
                        if (!low) {
                            addEntityWithAnimation(exitCode, shopLabelA);
                            addPoints(roundPoints[barsRound]);
                        }

                        pickGameState = m_durationTable[barsRound];
                        // Round 3 ends a replay as a win. On the first run it pauses on screen 3,
                        // then screen 4 until unlock 13 is set.
                        if (barsRound == 3) {
                            if (barsReplay) {
                                barsWon = true;
                                setShopState(7);
                                startSound(2, 1);
                            } else if (!isUnlocked(13)) {
                                setShopState(3);
                                startSound(2, 1);
                            }
                        }
                    }
                }

                // The player's animation 3 restarts whenever its route has finished, for as long
                // as play continues.
                if (units[0].route.isDone()) {
                    units[0].stepAnimation(3);
                }
                return;
            case 3:
                if (units[0].route.isDone()) {
                    setShopState(4);
                }
                return;
            case 5:
                // The failure effects run once, 450 ms after entering screen 5. barsTime then
                // restarts, so the 1500 ms wait before screen 6 counts from the effects.
                if (!failShown && barsTime > 450) {
                    units[0].stepAnimation(38);
                    fireTriggers(1, -1, 2, 0, exitCode);
                    startSound(3, 1);
                    addEntityWithAnimation(exitCode, shopLabelB);
                    failShown = true;
                    barsTime = 0;
                    return;
                }
                if (barsTime > 1500) {
                    setShopState(6);
                }
                return;
            case 7:
                // Closes like the throw box, from 290 by 84. A replay win then revisits screens 3
                // and 4.
                if (barsTime > 450) {
                    if (barsReplay && barsWon) {
                        setShopState(3);
                        return;
                    }

                    showShopResult();
                    return;
                }

                barsBoxWidth = 290 - mulShift(19005440, barsTime << 16, 450 << 16);
                barsBoxHeight = 84 - mulShift(5505024, barsTime << 16, 450 << 16);
                barsBoxX = 160 - (barsBoxWidth >> 1);
                pickPanelX = pickPanelHeight - (barsBoxHeight >> 1);
                return;
            default:
                return;
            }
        }
        case 3: {
            boxTop += frameTime;
            menuTimer += frameTime;
            // All five tweens advance every frame, whatever the screen.
            leftTweenX.advance();
            leftTweenY.advance();
            rightTweenX.advance();
            rightTweenY.advance();
            pourTween.advance();
            int softLeft = 1;
            int softRight = 3;
            if (shakeScreen == 6 && !units[0].route.isDone()) {
                softLeft = -1;
                softRight = -1;
            }

            if (shakeScreen == 6 || shakeScreen == 8 || shakeScreen == 7 || shakeScreen == 5 || shakeScreen == 0 || shakeScreen == 2) {
                softRight = -1;
            }

            int key = selectTargetFlagged(softLeft, softRight, shakeScreen != 3);
            switch (shakeScreen) {
            case 0:
                if (isKeyPressed(Integer.MAX_VALUE)) {
                    boxTop = 450;
                }
                break;
            case 2:
                if (key == 1) {
                    if (shakeReplay) {
                        setUnlocked(23);
                    } else {
                        setUnlocked(5);
                    }

                    setMenuState(0);
                }
                break;
            case 3:
                if (key == 1) {
                    // Quitting counts as a win only outside replay and after at least one stage.
                    if (shakeStage > 0 && !shakeReplay) {
                        shakeWon = true;
                        showResultDialog();
                        break;
                    }
                    shakeWon = false;
                    showResultDialog();
                    break;
                }
                if (key == 3) {
                    enterScreen(5, 1, -1);
                }

                // Left or right records the side in leftChosen and moves to screen 4, which judges
                // the result once shakeTime passes 250.
                if (isKeyPressed(8)) {
                    leftChosen = true;
                    setMenuState(4);
                    break;
                }
                if (isKeyPressed(16)) {
                    leftChosen = false;
                    setMenuState(4);
                }
                break;
            case 5:
                if (key == 1) {
                    resetLevelState();
                }
                break;
            case 6:
            case 7:
                if (key == 1) {
                    showResultDialog();
                }
                break;
            default:
                break;
            }

            // levelTween is advanced and then re-aimed at levelTarget every frame, so it follows
            // any change to levelTarget smoothly.
            levelTween.advance();
            labelIndicator.advance();
            levelTween.setTarget(balanceAccum);
            // A finished animation is rewound to frame 0 and selectMenuItem(-1) is called; -1
            // is the value this check treats as no active animation.
            if (dialogCenterX != -1) {
                shakeAnimations[dialogCenterX].advance(frameTime);
                if (shakeAnimations[dialogCenterX].isFinished()) {
                    shakeAnimations[dialogCenterX].setPosition(0);
                    selectMenuItem(-1);
                }
            }

            switch (shakeScreen) {
            case 0:
                // The opening lays out at the growing shakeTime and starts the first round at 450
                // ms.
                if (boxTop >= 450) {
                    resetLevelState();
                    return;
                }
                scaleLevelPanel(boxTop);
                return;
            case 3:
                updateBonusTimer();
                scaleLevelPanel(450);
                return;
            case 4:
                updateBonusTimer();
                scaleLevelPanel(450);
                // The result is judged once 250 ms have passed on screen 4, using shakeHit.
                if (boxTop > 250) {
                    if (balanceMoving) {
                        // Each hit counts hitsNeeded down. At 0, the stage's points are added and
                        // shakeStage rises, capped at stageThresholds.length - 1.
                        if (--answerBase <= 0) {
                            addPoints(m_rewardPerLevel[shakeStage]);
                            if ((shakeStage = Math.min(gaugeRowStarts.length - 1, shakeStage + 1)) == 3) {
                                if (shakeReplay) {
                                    shakeWon = true;
                                    setMenuState(8);
                                    return;
                                }
                                if (!isUnlocked(10)) {
                                    setMenuState(5);
                                    return;
                                }
                            }
                            // beginShakeRound runs here, yet the two lines after this block still
                            // set screen 3 and animation 0.
                            resetLevelState();
                        } else {
                            // While hits are still needed, the pour tween jumps 31 above its
                            // target and eases back to 0.
                            int pourTarget = pourTween.getTarget();
                            pourTween.setValue(pourTarget + 31);
                            pourTween.setTarget(0);
                        }
                        selectMenuItem(0);
                        setMenuState(3);
                    } else {
                        // A miss plays animation 1 and shakes the view on screen 9.
                        selectMenuItem(1);
                        setMenuState(9);
                    }
                    // shakeHit is cleared after every judgement, so each judgement starts from a
                    // miss.
                    balanceMoving = false;
                }
                return;
            case 5:
                scaleLevelPanel(450);
                return;
            case 8:
                scaleLevelPanel(450 - boxTop);
                if (boxTop >= 450) {
                    setMenuState(7);
                }
                return;
            case 9:
                scaleLevelPanel(450);
                // The jitter lasts for the current stage's time limit; afterwards the offsets
                // return to 0 and play resumes on screen 3.
                if (boxTop > m_scorePerLevel[shakeStage]) {
                    jitterX = 0;
                    jitterY = 0;
                    setMenuState(3);
                    return;
                }
                // Each frame picks offsets of nextRandom() % 2 and nextRandom() % 5, each negated
                // when a further draw exceeds 128.
                jitterX = nextRandom() % 2;
                if (nextRandom() > 128) {
                    jitterX = -jitterX;
                }
                jitterY = nextRandom() % 5;
                if (nextRandom() > 128) {
                    jitterY = -jitterY;
                }
                return;
            default:
                scaleLevelPanel(450);
                return;
            }
        }
        case 4: {
            // All four duel timers run every frame; each action restarts its own timer.
            duelTime += frameTime;
            playerActionTime += frameTime;
            opponentActionTime += frameTime;
            idleTime += frameTime;
            int softLeft = 1;
            int softRight = 3;
            // On screen 5, the left soft key appears only while choiceTween rests exactly on
            // firstChoice or secondChoice.
            if (duelScreen == 0 || duelScreen == 5 && choiceTween.getValue() != firstChoice && choiceTween.getValue() != secondChoice) {
                softLeft = -1;
            }

            if (duelScreen == 0 || duelScreen == 2 || duelScreen == 4 && units[0].route.isDone() && units[opponentIndex].route.isDone()) {
                softRight = -1;
            }

            int key = selectTargetFlagged(softLeft, softRight, duelScreen != 3);
            switch (duelScreen) {
            case 0:
                if (isKeyPressed(Integer.MAX_VALUE)) {
                    duelTime = 450;
                }
                break;
            case 2:
                if (key == 1) {
                    setUnlocked(6);
                    setInfoState(0);
                }
                break;
            case 3:
                // Leaving with soft key 1 closes through screen 8 without setting duelResult.
                if (key == 1) {
                    setInfoState(8);
                    break;
                }
                if (key == 3) {
                    enterScreen(5, 1, -1);
                    break;
                }
                // Key 8 from idle meets the opponent's move. A wind-up (1) is forced straight into
                // an attack (2), with both timers restarted. An attack under 600 ms old sets both
                // timers to 1200, so it resolves in this same call. An older attack makes the
                // press do nothing. In every other case the player then takes action 3.
                if (isKeyPressed(8)) {
                    if (playerAction == 0) {
                        if (opponentAction == 1) {
                            opponentAction = 2;
                            units[opponentIndex].stepAnimation(11);
                            opponentActionTime = 0;
                            playerActionTime = 0;
                        } else if (opponentAction == 2) {
                            if (opponentActionTime >= 600) {
                                break;
                            }
                            opponentActionTime = 1200;
                            playerActionTime = 1200;
                        } else {
                            playerActionTime = 0;
                        }
                        idleTime = 0;
                        duelPending = true;
                        playerAction = 3;
                        units[0].stepAnimation(12);
                        choiceTween.setTarget(firstChoice);
                    }
                    break;
                }
                // Key 16 from idle starts player action 2, which lands 1200 ms later.
                if (isKeyPressed(16) && playerAction == 0) {
                    duelPending = true;
                    playerAction = 2;
                    units[0].stepAnimation(11);
                    choiceTween.setTarget(secondChoice);
                    playerActionTime = 0;
                    idleTime = 0;
                }
                break;
            case 4:
                // Soft keys on screen 4 work only once both units' routes have finished.
                if (units[0].route.isDone() && units[opponentIndex].route.isDone()) {
                    if (key == 1) {
                        showMenuOne();
                        break;
                    }
                    if (key == 3) {
                        enterScreen(5, 1, -1);
                    }
                }
                break;
            case 5:
                // After 450 ms, keys 8 and 16 move choiceTween. Key 1 goes to screen 7 for
                // firstChoice or screen 6 for secondChoice, judged by the tween's target, so a
                // press while it moves still counts.
                if (duelTime >= 450) {
                    if (key == 1) {
                        if (choiceTween.getTarget() == firstChoice) {
                            setInfoState(7);
                            break;
                        }
                        if (choiceTween.getTarget() == secondChoice) {
                            setInfoState(6);
                        }
                        break;
                    }
                    if (key == 3) {
                        enterScreen(5, 1, -1);
                        break;
                    }
                    if (isKeyPressed(8)) {
                        choiceTween.setTarget(firstChoice);
                        break;
                    }
                    if (isKeyPressed(16)) {
                        choiceTween.setTarget(secondChoice);
                    }
                }
                break;
            default:
                break;
            }

            // The layout is recomputed each frame from constants. 126 / 10 / 2 gives 6 half
            // columns, a width of 154 + 120 = 274, and a left edge of (320 - 274) / 2 = 23. The
            // inner area starts at x 36 and is 248 wide.
            duelHalfColumns = Math.max(0, 126) / 10 / 2;
            duelWidth = 154 + (duelHalfColumns << 1) * 10;
            duelLeft = (320 - duelWidth) / 2;
            duelBarWidth = duelLeft + 13;
            duelTrackLength = duelWidth - 26;
            choiceTween.advance();
            int change = 0;
            int hitUnit = 0;
            switch (duelScreen) {
            case 0:
                // duelTime is set to exactly 450 on entering screen 3. It keeps rising there and
                // times the opponent's decisions.
                if (duelTime >= 450) {
                    duelTime = 450;
                    setInfoState(3);
                    return;
                }
                layoutMenu(duelTime);
                scaleDialogBox(duelTime);
                return;
            case 3:
                // Any player action returns to idle 2000 ms after it started.
                if (playerAction != 0 && playerActionTime > 2000) {
                    playerAction = 0;
                }

                // A player action 2 lands after 1200 ms. Against opponent action 3 the player is
                // pushed back by 3120. Against opponent action 2 both units stagger, for a +655
                // nudge. Against opponent action 0 or 1 the opponent takes 8192.
                if (duelPending) {
                    if (playerActionTime > 1200 && playerAction == 2) {
                        if (opponentAction != 0 && opponentAction != 1) {
                            if (opponentAction == 3) {
                                hitUnit = 0;
                                change = -3120;
                                new StringBuffer().append(" --> Player knocked back, change: ").append(-3120).toString();
                            } else if (opponentAction == 2) {
                                units[opponentIndex].stepAnimation(17);
                                units[0].stepAnimation(17);
                                change = 655;
                            }
                        } else {
                            hitUnit = opponentIndex;
                            change = 8192;
                            new StringBuffer().append(" --> Opponent got hit, change: ").append(8192).toString();
                        }
                    } else if (opponentActionTime > 1200 && opponentAction == 2) {
                        if (playerAction == 0) {
                            hitUnit = 0;
                            change = -8192;
                            new StringBuffer().append(" --> Player got hit, change: ").append(-8192).toString();
                        } else if (playerAction == 3) {
                            hitUnit = opponentIndex;
                            change = 3120;
                            new StringBuffer().append(" --> Opponent knocked back, change: ").append(3120).toString();
                        } else if (playerAction == 2) {
                            units[opponentIndex].stepAnimation(17);
                            units[0].stepAnimation(17);
                            change = 655;
                        }
                    }

                    // The change is added to the shown balance rather than the target, then
                    // clamped to 0..65536; for example, from 32768 an unanswered player hit aims
                    // at 40960. Only changes larger than the clash's 655 play animation 17 on
                    // hitUnit. duelPending stays set until some exchange resolves.
                    if (change != 0) {
                        int balance = balanceTween.getValue() + change;
                        balanceTween.setTarget(clamp(balance, 0, 65536));
                        if (Math.abs(change) > 655) {
                            units[hitUnit].stepAnimation(17);
                        }
                        duelPending = false;
                    }
                }

                // The opponent's decisions pause while the player's action 2 is in flight.
                if (playerAction != 2) {
                    // An opponent held in action 2 or 3 for more than 2000 ms drops to idle in the
                    // else branch, then waits 1000 ms before its next decision.
                    if (opponentAction != 2 && opponentAction != 3 || opponentActionTime <= 2000) {
                        // Each time duelTime passes opponentNextMove, an idle opponent rolls
                        // nextRandom() % 100 and schedules the next roll 1000 ms later. Below
                        // chance (30, or 100 once idleTime exceeds idleLimit) it winds up.
                        // Otherwise, below 60 it takes action 3, and any higher roll leaves it
                        // idle.
                        int roll = nextRandom() % 100;
                        int chance = 30;
                        switch (opponentAction) {
                        case 0:
                            if (duelTime > opponentNextMove) {
                                opponentNextMove = duelTime + 1000;
                                if (idleTime > idleLimit) {
                                    chance = 100;
                                }
                                if (roll < chance) {
                                    opponentNextMove = duelTime + 1000;
                                    opponentAction = 1;
                                    opponentWindingUp = true;
                                    opponentRecovering = false;
                                    break;
                                }
                                if (roll < 60) {
                                    opponentAction = 3;
                                    units[opponentIndex].stepAnimation(12);
                                }
                            }
                            break;
                        case 1:
                            // A wind-up becomes an attack once its 1000 ms pass. This sets
                            // duelPending and restarts opponentActionTime for the 1200 ms landing.
                            if (duelTime > opponentNextMove) {
                                opponentActionTime = 0;
                                opponentWindingUp = false;
                                opponentRecovering = false;
                                duelPending = true;
                                opponentAction = 2;
                                units[opponentIndex].stepAnimation(11);
                            }
                            break;
                        default:
                            break;
                        }
                    } else {
                        opponentActionTime = 0;
                        opponentWindingUp = false;
                        opponentRecovering = true;
                        opponentAction = 0;
                        opponentNextMove = duelTime + 1000;
                    }
                }

                layoutMenu(450);
                scaleDialogBox(450);
                balanceTween.advance();
                // Win and loss are checked against the balance target, and only while the player
                // is idle. At 0 the duel is lost (duelResult 2) and closes through screen 8. At
                // 65536, screen 5 offers the two choices.
                if (playerAction == 0) {
                    if (balanceTween.getTarget() <= 0) {
                        duelResult = 2;
                        setInfoState(8);
                    } else if (balanceTween.getTarget() >= 65536) {
                        setInfoState(5);
                    }
                }

                // Once the player's action has run 2000 ms, the choice tween returns to
                // neutralChoice on every frame.
                if (playerActionTime >= 2000) {
                    choiceTween.setTarget(duelBarY);
                }
                return;
            case 5:
                // duelTime is clamped so the 450 - duelTime layouts below never go negative.
                if (duelTime >= 450) {
                    duelTime = 450;
                }

                // The panel and bar shrink while the result area grows over the same 450 ms.
                scaleDialogBox(450 - duelTime);
                layoutMenu(450 - duelTime);
                layoutHud(duelTime);
                // Once the result area is fully open, animation 44 is stepped on the opponent
                // whenever its route has finished.
                if (duelTime >= 450 && units[opponentIndex].route.isDone()) {
                    units[opponentIndex].stepAnimation(44);
                }
                return;
            case 6:
            case 7:
                if (duelTime >= 450) {
                    duelTime = 450;
                }

                layoutHud(450 - duelTime);
                // Screens 6 and 7 shrink the result area, then finish the duel as soon as the
                // player's route is done.
                if (units[0].route.isDone()) {
                    showMenuOne();
                }
                return;
            case 8:
                if (duelTime >= 450) {
                    duelTime = 450;
                    // A lost duel waits on screen 4 for both routes and soft key 1; any other
                    // ending calls finishDuel when the 450 ms are up.
                    if (duelResult == 2) {
                        setInfoState(4);
                    } else {
                        showMenuOne();
                    }
                }

                layoutMenu(450 - duelTime);
                scaleDialogBox(450 - duelTime);
                return;
            default:
                // Any other screen collapses all three layouts to size 0.
                layoutMenu(0);
                scaleDialogBox(0);
                layoutHud(0);
                return;
            }
        }
        default:
        }

    }

	// ---------------- members from Device.17.java ----------------
/*
 * Keeps keyed animation state for a set of drawable parts in parallel static arrays, with 16.16
 * fixed-point helpers, a 48-bit random generator and a one-slot pending request. stepTrack reads
 * one packed segment from segmentData, works out a value for the current elapsedTime2 and hands it
 * to setProperty, which writes it into the part arrays. Those arrays must be allocated before
 * stepping, and clearProperties or releaseBuffers null them again.
 */

// Applies one animation track segment: either sets a value directly (mode 15)
// or interpolates between two keyed values with the given easing mode.
private static boolean stepTrack(int index) {
        int entity = segmentData[index] >> 8 & 0xFF;
        int mode = (segmentData[index] & 0xF0) >> 4;
        int prop = segmentData[index] & 0xF;
        // Mode 15 writes the start value at once and returns false; every interpolated segment
        // returns true.
        if(mode == 15) {
            setProperty(entity, prop, segmentData[index + 2]);
            return false;
        }
        // Example for mode 0: start 10, end 30, values 0 to 100, elapsedTime2 20 gives elapsed 10
        // and span 20, so the result is 50.
        int elapsed = elapsedTime - segmentData[index + 1];
        int span = segmentData[index + 3] - segmentData[index + 1];
        int from = segmentData[index + 2];
        int to = segmentData[index + 4];
        // Property 3 values are read as unsigned 16-bit, so a stored -1 interpolates as 65535.
        if(prop == 3) {
            from &= 0xFFFF;
            to &= 0xFFFF;
        }
        int result = 0;
        // Clamping first keeps the step indices within the table ranges and keeps span out of a
        // zero division once elapsed has reached it.
        if(elapsed >= span)
            result = to;
        else
        if(elapsed <= 0)
            result = from;
        else
        {
            int step;
            // The sine and cosine tables hold 65536 for 1.0; >> 6 brings them to the 1024 used here.
            switch(mode)
            {
            case 0:
                result = from + ((to - from) * elapsed) / span;
                break;

            case 1:
                step = (elapsed * 90) / span;
                result = from + (((to - from) * (1024 - (sinTable[step] >> 6))) >> 10);
                break;

            case 2:
                step = (elapsed * 90) / span;
                result = from + (((to - from) * (cosTable[step] >> 6)) >> 10);
                break;

            case 3:
                if((step = (elapsed * 180) / span) < 90)
                    result = from + (((to - from) * ((cosTable[step] >> 6) / 2)) >> 10);
                else
                    result = from + (((to - from) * (1024 - (cosTable[step] >> 6) / 2)) >> 10);
                break;

            case 4:
                // Steps here run from 90 up to just under 270.
                step = 90 + (elapsed * 180) / span;
                result = from + (((to - from) * (512 - (cosTable[step] >> 6) / 2)) >> 10);
                break;

            default:
                break;
            }
        }
        setProperty(entity, prop, (short)result);
        return true;
    }

/**
 * Also drops segment and clip data, so both must be reloaded before stepTrack runs again.
 */
private static void releaseBuffers() {
        clearProperties();
        clipData = null;
        segmentData = null;
    }

private static void setProperty(int id, int prop, short value) {
        switch(prop)
        {
        case 0:
            partShape[id] = value;
            return;

        case 1:
            partX[id] = value;
            return;

        case 2:
            partY[id] = value;
            return;

        case 3:
            partAngle[id] = value;
            return;

        case 4:
            // Wraps into 0 to 359: 725 becomes 5, and -30 becomes 330.
            if(value >= 360 || value < 0)
                value %= 360;
            if(value < 0)
                value += 360;
            partScale[id] = value;
            return;

        case 5:
            partFlip[id] = value == 1;
            return;

        case 6:
            partVisible[id] = value == 1;
            return;

        case 7:
            // Moves the part within the draw order by 'value' slots
            int found = 0;
            for(int j = 0; j < partOrder.length; j++)
                if(partOrder[j] == id)
                {
                    found = j;
                    break;
                }

            // Example: order [a,b,c,d], moving c by -2 gives target 0; b and a shift up one slot
            // and c lands first, giving [c,a,b,d]. The target must stay inside the array.
            int target = found + value;
            if(value < 0)
            {
                for(int k = found; k > target; k--)
                    partOrder[k] = partOrder[k - 1];

            }
            if(value > 0)
            {
                for(int k = found; k < target; k++)
                    partOrder[k] = partOrder[k + 1];

            }
            partOrder[target] = (short)id;
            break;

        default:
            break;
        }
    }

private static void clearProperties() {
        propBytes = null;
        propExtra = null;
        partShape = null;
        partX = null;
        partY = null;
        partAngle = null;
        partScale = null;
        partOrder = null;
        partFlip = null;
        partVisible = null;
    }

/**
 * Example: 3 becomes 196608, which is 3.0 in 16.16.
 */
private static int intToFixed(int value) {
        return value << 16;
    }

/**
 * The long product keeps the overflow out: 1.5 (98304) times 2.0 (131072) gives 196608, which is
 * 3.0.
 */
public static final int fixedMul(int a, int b) {
    return (int)(((long)a * b) >> 16);
}

public static final int fixedDiv(int a, int b) {
    // A zero divisor yields Integer.MAX_VALUE, not an exception.
    if (b == 0) return Integer.MAX_VALUE;
    return (int) (((long) a << 16) / b);
}

private static int fixedToInt(int value) {
        return value >> 16;
    }

// 48-bit linear congruential generator
public static final int nextRandom() {
    // Only the low 48 bits are kept, and the shift returns the top 8 of them, so results run from
    // 0 to 255.
    seedTime = (seedTime * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
    return (int) (seedTime >>> 40);
}

private static int nextRandomBits() {
    // Same step as nextRandom, but it returns the top 16 of the 48 bits, from 0 to 65535.
    seedTime = (seedTime * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
    return (int) (seedTime >>> 32);
}

/**
 * A single slot: a second call before the flag is cleared replaces the earlier coordinates.
 */
private static void queueRequest(int x, int y) {
        m_nextGameState = x;
        stateParam = y;
        m_informSysInfo = true;
    }

	// ---------------- members from Device.18.java ----------------
/*
 * Runs the game as a set of numbered states, each driven through runState with phase 0 on entry, 1
 * once per frame and 2 on exit, all sharing the static fields declared here rather than instance
 * state. State 0 parses a map resource into tile arrays and a family of parallel entity arrays,
 * places characters and positions the camera. State 1 drives the title screen pages, settings,
 * help and save slots, and state 3 shows the head of a four-entry message ring and picks the next
 * state from it. Most other states hand their phases to enterStateN, updateStateN and exitStateN
 * helpers. Exit handlers read nextState, so the destination must be recorded before phase 2 runs,
 * and any exception thrown during a phase is caught and printed, which ends that phase early.
 */
/**
 * 游戏引擎设备类 - 封装Canvas绘制与按键处理
 */

    /**
     * 状态处理：phase 0 进入，1 更新，2 退出
     */
    private static void runState(int state, int phase) {
        // Negative states are ignored, so -1 can be passed to mean no state without a check at the
        // call site.
        if (state < 0) {
            return;
        }
        // Any exception from a phase handler lands in the catch at the end: the rest of that phase
        // is skipped and the current state is left as it was.
        try {
            switch (state) {
                case 0:
                    switch (phase) {
                        case 0:
                            {
                                // For state 0, parameter -1 requests a full load of mapIndex; 2,
                                // 4, 5 and 6 re-enter an already loaded level with a different
                                // sub-state, level start or music choice.
                                int param = stateParam;
                                updateMusic();
                                int startLevel = 0;
                                int startMusic = 0;
                                int notReady;
                                // notReady records that isReady(0) was false; then a transition
                                // starts (mode 5 for a full load, 0 otherwise), a full load does
                                // not start music, and levelTimer keeps its value.
                                if ((notReady = !hasAnimFlag(0) ? 1 : 0) != 0) {
                                    queueAction(0, 0, param == -1 ? 5 : 0, 0);
                                }
                                int subState = 0;
                                if (param == -1) {
                                    // loading stays true through the whole parse so refreshLoading
                                    // can show progress; it is switched off just before the first
                                    // object update.
                                    loading = true;
                                    refreshLoading();
                                    byte mapId = currentLevel;
                                    refreshLoading();
                                    byte memberMap = mapId;
                                    // Each map's row of mapMemberTable holds three (id, slot)
                                    // pairs: for index 1 the id is element 2 and the slot element
                                    // 3, and every id is loaded at once.
                                    for (int index = 0; index < 3; index++) {
                                        memberIds[index] = panelRects[memberMap][index << 1];
                                        memberSlots[index] = panelRects[memberMap][(index << 1) + 1];
                                        ensureLoaded(memberIds[index]);
                                    }
                                    mapTint = -1;
                                    switch (memberMap) {
                                        case 0:
                                        case 2:
                                        case 6:
                                            mapTint = 149366;
                                            break;
                                        default:
                                            break;
                                    }
                                    // 地图文件头
                                    byte[] data;
                                    // The resource starts with three big-endian 16-bit words: the
                                    // low 4 bits of the first give the trigger count, the second
                                    // packs the two object counts (low byte first group, high byte
                                    // second), and the third packs the event id (low byte) and the
                                    // script count (high byte). A second word of 0x0205 gives 5
                                    // objects of the first kind and 2 of the second.
                                    int header0 = (data = readFileBytes(m_codeTable[mapId]))[0] << 8 & 0xff00 | data[1] & 0xff;
                                    int header1 = data[2] << 8 & 0xff00 | data[3] & 0xff;
                                    int header2 = data[4] << 8 & 0xff00 | data[5] & 0xff;
                                    short triggerTotal = (short) (header0 & 0xf);
                                    short countA = (short) (header1 & 0xff);
                                    short countB = (short) (header1 >> 8 & 0xff);
                                    short eventId = (short) (header2 & 0xff);
                                    short scriptTotal = (short) (header2 >> 8 & 0xff);
                                    short scriptSize = scriptTotal;
                                    short eventValue = eventId;
                                    short countBCopy = countB;
                                    short countACopy = countA;
                                    drawOrderStart = eventValue;
                                    playerCount = 0;
                                    // triggerData is cleared in place rather than reallocated, so
                                    // its fixed length bounds how many triggers a map may declare.
                                    int length = spawnPoints.length;
                                    while (--length >= 0) {
                                        spawnPoints[length] = 0;
                                    }
                                    spawnPointCount = 0;
                                    usedSpawnMask = 0;
                                    // mapScripts is reallocated at exactly the script count from
                                    // the header and then zeroed.
                                    int scriptIdx = (entityFrames = new short[scriptSize]).length;
                                    while (--scriptIdx >= 0) {
                                        entityFrames[scriptIdx] = 0;
                                    }
                                    mapScriptCount = 0;
                                    short secondCount = countBCopy;
                                    // 地图对象之后预留 21 个角色槽位
                                    int slots = (objectCount = countACopy + secondCount) + 21;
                                    entityCount = slots;
                                    int size = slots;
                                    // All entity arrays are parallel and indexed by the same slot,
                                    // so they are reallocated together at the new size.
                                    entityFlags = new short[slots];
                                    actorMode = new short[size];
                                    posX = new int[size];
                                    posY = new int[size];
                                    hasAnimation = new boolean[size];
                                    spriteX = new short[size];
                                    spriteY = new short[size];
                                    entitySize = new short[size];
                                    slotBits = new byte[size];
                                    actorRecord = new short[size];
                                    entityResource = new short[size];
                                    entityKind = new short[size];
                                    drawOrder = new short[size];
                                    dirtyFlags = 3;
                                    // Ten timers start at -1, and effects and the three queues get
                                    // fresh fixed capacities on every full load.
                                    clearInts(animEntityIds = new int[10], -1);
                                    animations = new Animation[10];
                                    effectCount = 0;
                                    specialTimer = 0;
                                    partIntsC = new int[5];
                                    partIntsD = new int[5];
                                    partTable = new int[5][10];
                                    partBytes = readFileBytes((short) -26973);
                                    short[] states = actorMode;
                                    int[] xs = posX;
                                    int[] ys = posY;
                                    short[] screenXs = spriteX;
                                    short[] screenYs = spriteY;
                                    short[] sizes = entitySize;
                                    byte[] directions = slotBits;
                                    short[] ids = drawOrder;
                                    // Every slot, objects and character slots alike, starts with
                                    // state 80, position 0, screen position -1 and id -1; objects
                                    // overwrite these as they are parsed, and unused character
                                    // slots keep them.
                                    for (int index = 0; index < entityCount; index++) {
                                        states[index] = 80;
                                        ys[index] = 0;
                                        xs[index] = 0;
                                        screenYs[index] = -1;
                                        screenXs[index] = -1;
                                        sizes[index] = 0;
                                        directions[index] = 0;
                                        ids[index] = -1;
                                    }
                                    objectCursor = 0;
                                    objectLimit = 0;
                                    byte[] buffer = data;
                                    // Bytes 6 and 7 give rows and then columns, and pos ends at 8,
                                    // where the tile words begin; tileTotal is rows times columns.
                                    int pos = 6;
                                    pos++;
                                    byte rows = buffer[6];
                                    pos++;
                                    byte columns;
                                    int tileTotal = (columns = buffer[7]) * rows;
                                    mapColumns = columns;
                                    mapRows = rows;
                                    // Columns are 16 pixels wide and rows 8 pixels high before the
                                    // shift into 16.16; 20 columns by 40 rows give 320 by 320
                                    // pixels.
                                    backgroundColor = columns << 4 << 16;
                                    mapHeightFixed = rows << 3 << 16;
                                    int width = backgroundColor;
                                    int height = mapHeightFixed;
                                    // 20971520 and 15728640 are 320 << 16 and 240 << 16, so the
                                    // camera may scroll until the right or bottom edge of a
                                    // 320-by-240 view meets the map edge; a smaller map gives a
                                    // negative maximum.
                                    cameraX3 = width - 20971520;
                                    cameraY4 = height - 15728640;
                                    int[] tiles = cellMasks = new int[tileTotal];
                                    // First pass: one big-endian 16-bit word per tile forms the
                                    // low half of each tileData entry.
                                    for (int index = 0; index < tileTotal; index++) {
                                        tiles[index] = (buffer[pos] << 8 & 0xff00 | buffer[pos + 1] & 0xff) & 0xffff;
                                        pos += 2;
                                    }
                                    // A 16-bit byte length of the run block follows; afterwards
                                    // the parser jumps by this length, so the next section is
                                    // found from the stored length rather than from where run
                                    // decoding stopped.
                                    int runBytes = buffer[pos] << 8 & 0xff00 | buffer[pos + 1] & 0xff;
                                    pos += 2;
                                    int runStart = pos;
                                    // 行程编码的图块高 16 位
                                    int tile = 0;
                                    // Each run is three bytes: an unsigned count and a 16-bit
                                    // value ORed into the high half of that many tiles. A count of
                                    // 0 still writes one tile because the loop tests after
                                    // writing, and runs must not reach past tileTotal.
                                    while (tile < tileTotal) {
                                        int run = buffer[pos] & 0xff;
                                        int high = (buffer[pos + 1] << 8 & 0xff00 | buffer[pos + 2] & 0xff) << 16 & ~0xffff;
                                        do {
                                            int target = tile;
                                            tile++;
                                            tiles[target] |= high;
                                        } while (--run > 0);
                                        pos += 3;
                                    }
                                    int cursor = runBytes + runStart;
                                    // The layer header is four signed bytes: width, height and two
                                    // offsets; layerStride equals the width, so cell (x, y) sits
                                    // at y * width + x.
                                    byte layerW = buffer[cursor++];
                                    byte layerH = buffer[cursor++];
                                    byte offsetX = buffer[cursor++];
                                    byte offsetY = buffer[cursor++];
                                    byte offsetXCopy = offsetX;
                                    byte layerHCopy = layerH;
                                    byte layerWCopy = layerW;
                                    boardWidth = layerW;
                                    boardHeight = layerHCopy;
                                    boardOriginX = offsetXCopy;
                                    boardOriginY = offsetY;
                                    boardCols = layerWCopy;
                                    int cellTotal;
                                    // layerCells is allocated with the same cell count as
                                    // layerTiles but is not filled here.
                                    tileFlags = new byte[cellTotal = layerWCopy * layerHCopy];
                                    nodeSlots = new short[cellTotal];
                                    byte[] cells = tileFlags;
                                    int cell = 0;
                                    int cellLength = cells.length;
                                    // Layer cells use two-byte runs of count and value, with the
                                    // count read as a signed byte; as with tile runs, a count of 0
                                    // or less still writes one cell. Runs (3, 7) and (1, 2) fill
                                    // 7, 7, 7, 2.
                                    while (cell < cellLength) {
                                        int repeat = buffer[cursor];
                                        byte value = buffer[cursor + 1];
                                        do {
                                            cells[cell++] = value;
                                        } while (--repeat > 0);
                                        cursor += 2;
                                    }
                                    // A 16-bit count of 16-bit extra values follows; mapExtras has
                                    // room for three.
                                    int extraCount = buffer[cursor] << 8 & 0xff00 | buffer[cursor + 1] & 0xff;
                                    cursor += 2;
                                    for (int index = 0; index < extraCount; index++) {
                                        mapExtras[index] = (short) (buffer[cursor] << 8 & 0xff00 | buffer[cursor + 1] & 0xff);
                                        cursor += 2;
                                    }
                                    // 地图对象
                                    int offset = cursor;
                                    int objectTotal = countA + countB;
                                    // Each object record is six bytes: definition id and flags as
                                    // big-endian shorts, then row and column as signed bytes,
                                    // followed by a point list when flag value 4 is set. Objects
                                    // fill slots from entityCursor upward in file order.
                                    for (int index = 0; index < objectTotal; index++) {
                                        short defId = (short) (data[offset] << 8 & 0xff00 | data[offset + 1] & 0xff);
                                        offset += 2;
                                        short flags = (short) (data[offset] << 8 & 0xff00 | data[offset + 1] & 0xff);
                                        offset += 2;
                                        byte tileY = data[offset++];
                                        short tileX = data[offset++];
                                        short objY = tileY;
                                        short objX = tileX;
                                        short objFlags = flags;
                                        short objDef = defId;
                                        short slot = objectCursor;
                                        hasAnimation[slot] = false;
                                        entityFlags[slot] = objFlags;
                                        // State bit 0x10 is cleared; flag 2 marks a flipped object
                                        // and sets state bit 8, and flag 8 sets state bit 0x20.
                                        actorMode[slot] &= ~0x10;
                                        int flipped;
                                        if ((flipped = (objFlags & 2) != 0 ? 1 : 0) != 0) {
                                            actorMode[slot] |= 8;
                                        }
                                        if ((objFlags & 8) != 0) {
                                            actorMode[slot] |= 0x20;
                                        }
                                        // Positions are stored as tile coordinates shifted into
                                        // 16.16, not as pixels; worldToPoint converts them later.
                                        posX[slot] = objX << 16;
                                        posY[slot] = objY << 16;
                                        drawOrder[slot] = slot;
                                        int defIndex = 0;
                                        short bounds = 0;
                                        // Flag 0x10 selects a sprite definition (16 shorts per
                                        // entry: size at +4, type at +7, resource at +8); flag
                                        // 0x20 a prop definition (3 shorts per entry: type at +0,
                                        // resource at +1, size at +2). With neither flag, index,
                                        // size and resource all stay 0.
                                        if ((objFlags & 0x10) != 0) {
                                            defIndex = objDef << 4;
                                            bounds = recordData[defIndex + 4];
                                        } else if ((objFlags & 0x20) != 0) {
                                            defIndex = objDef * 3;
                                            bounds = rowTable[defIndex + 2];
                                        }
                                        // 翻转时交换宽高
                                        entitySize[slot] = flipped == 0 ? bounds : (short) ((bounds >> 8 & 0xff) | bounds << 8);
                                        actorRecord[slot] = (short) defIndex;
                                        short resource = 0;
                                        int kind = 0;
                                        short resourceType = 0;
                                        if ((objFlags & 0x10) != 0) {
                                            resourceType = recordData[defIndex + 7];
                                            resource = recordData[defIndex + 8];
                                        } else if ((objFlags & 0x20) != 0) {
                                            resourceType = rowTable[defIndex];
                                            resource = rowTable[defIndex + 1];
                                        }
                                        // Resource type 0 gives kind 1, loaded with loadCharacter
                                        // later; type 1 gives kind 2 and replaces the resource
                                        // with the next animation index, so the first three
                                        // animated objects get 0, 1 and 2; type 2 gives kind 4.
                                        switch (resourceType) {
                                            case 0:
                                                kind = 1;
                                                break;
                                            case 1:
                                                kind = 2;
                                                resource = objectLimit++;
                                                break;
                                            case 2:
                                                kind = 4;
                                                break;
                                            default:
                                                break;
                                        }
                                        entityResource[slot] = resource;
                                        entityKind[slot] = (short) kind;
                                        objectCursor++;
                                        // The point list is skipped here: a 16-bit count, then two
                                        // bytes per point, so the offset stays aligned with the
                                        // next record.
                                        if ((flags & 4) != 0) {
                                            int pointTotal = data[offset] << 8 & 0xff00 | data[offset + 1] & 0xff;
                                            offset += 2;
                                            for (int point = 0; point < pointTotal; point++) {
                                                offset++;
                                                offset++;
                                            }
                                        }
                                    }
                                    // Counts kind-2 objects whose resource is not -1, which equals
                                    // animationCount, to size entityAnimations so every animation
                                    // index handed out during the parse has a place.
                                    int animated = 0;
                                    int remaining = objectCount;
                                    while (--remaining >= 0) {
                                        short kindValue;
                                        if ((entityResource[remaining]) != -1 && (((kindValue = entityKind[remaining]) & 1) == 0 && (kindValue & 2) != 0)) {
                                            animated++;
                                        }
                                    }
                                    entityAnimators = new Animation[animated];
                                    // Each trigger is two big-endian words packed into one int,
                                    // the first in the low half: words 0x0001 and 0x0002 give
                                    // 0x00020001.
                                    for (int index = 0; index < triggerTotal; index++) {
                                        int low = data[offset] << 8 & 0xff00 | data[offset + 1] & 0xff;
                                        int highPart = data[offset + 2] << 8 & 0xff00 | data[offset + 3] & 0xff;
                                        offset += 4;
                                        spawnPoints[spawnPointCount++] = low & 0xffff | highPart << 16;
                                    }
                                    // Script ids follow as 16-bit words, one per script counted in
                                    // the header.
                                    for (int index = 0; index < scriptTotal; index++) {
                                        short script = (short) (data[offset] << 8 & 0xff00 | data[offset + 1] & 0xff);
                                        entityFrames[mapScriptCount++] = script;
                                        offset += 2;
                                    }
                                    resetCounters();
                                    // spawnPoint returns a packed short whose low byte is passed
                                    // to tileToPoint as x and high byte as y, both read as signed
                                    // and shifted into 16.16; the result comes back through pointX
                                    // and pointY.
                                    short spawn = spawnPoint(0);
                                    clearPath();
                                    // The default party of characters 0 and 1 is created only on
                                    // the first full load; later loads keep the existing party.
                                    if (!partyInitialized) {
                                        partyInitialized = true;
                                        ensureLoaded(0);
                                        ensureLoaded(1);
                                        partyMembers[0] = 0;
                                        partyMembers[1] = 1;
                                        animFrame = 0;
                                    }
                                    setOffsetFromCamera((byte) spawn << 16, (byte) (spawn >> 8 & 0xff) << 16);
                                    // spawnX and spawnY keep the spawn point's pixel position in
                                    // 16.16.
                                    anchorX = cursorX3 << 16;
                                    anchorY = cursorY2 << 16;
                                    resetState2();
                                    // The spawn is queried again after placeCamera, and the camera
                                    // is offset so that point sits 160 by 120 pixels (10485760 and
                                    // 7864320 in 16.16) from its top-left corner, the middle of a
                                    // 320-by-240 view.
                                    short cameraSpawn = spawnPoint(0);
                                    clearPath();
                                    setOffsetFromCamera((byte) cameraSpawn << 16, (byte) (cameraSpawn >> 8 & 0xff) << 16);
                                    cameraX2 = (cursorX3 << 16) - 10485760;
                                    cameraY3 = (cursorY2 << 16) - 7864320;
                                    currentMenu = -1;
                                    Device.state = -8;
                                    int objects = objectCount;
                                    // Second pass over map objects: kind 1 loads the character
                                    // named by its resource, and kind 2 creates an animation from
                                    // the definition's resource field and stores it at the index
                                    // assigned during parsing.
                                    for (int index = 0; index < objects; index++) {
                                        short objFlags = entityFlags[index];
                                        short animationId = 0;
                                        int table = 0;
                                        if ((objFlags & 0x10) != 0) {
                                            table = 0;
                                        } else if ((objFlags & 0x20) != 0) {
                                            table = 1;
                                        }
                                        short defIndex = actorRecord[index];
                                        short res;
                                        if ((res = entityResource[index]) != -1) {
                                            short kindValue;
                                            if (((kindValue = entityKind[index]) & 1) != 0) {
                                                ensureLoaded(res);
                                            } else if ((kindValue & 2) != 0) {
                                                if (table == 0) {
                                                    animationId = recordData[defIndex + 8];
                                                } else if (table == 1) {
                                                    animationId = rowTable[defIndex + 1];
                                                }
                                                Animation[] animations = entityAnimators;
                                                // Animation.create may return null, which leaves
                                                // that entry empty; a created animation is flipped
                                                // to match state bit 8, started, and set to a random
                                                // frame so copies of one animation do not move in
                                                // step.
                                                Animation created = Animation.load(animationId);
                                                animations[res] = created;
                                                Animation animation = created;
                                                if (created != null) {
                                                    animation.updateBounds((actorMode[index] & 8) != 0);
                                                    animation.prepare();
                                                    animation.setPosition(nextRandom() % animation.getLength());
                                                }
                                            }
                                        }
                                    }
                                    // 放置角色：spawnCharacter 失败时返回 true
                                    int needSpawn = 1;
                                    // Character 0 is always placed first, then the follower when
                                    // followerId is not -1 (also set active), then leaderId.
                                    spawnEntity(0);
                                    if (followerId != -1) {
                                        spawnEntity(followerId);
                                        units[followerId].setLinked(true);
                                    }
                                    spawnEntity(bytesH);
                                    byte[] sceneList;
                                    // Scene characters of the current scene area are tried in
                                    // order; the first one that belongs to this map and spawns
                                    // successfully ends the list and cancels the random fill
                                    // below.
                                    if ((sceneList = currentQuest >= 0 && currentStep >= 0 ? spawnTable[currentQuest][currentStep] : null) != null) {
                                        for (int index = 0; index < sceneList.length; index++) {
                                            if (getFlag(sceneList[index], 1) == currentLevel && !spawnEntity(sceneList[index])) {
                                                needSpawn = 0;
                                                break;
                                            }
                                        }
                                    }
                                    // Ids 1 to 20 are then checked for party membership by
                                    // scanning partySlots; the first party member on this map that
                                    // spawns ends the scan. This pass runs whether or not the
                                    // scene list placed someone.
                                    for (int id = 1; id < 21; id++) {
                                        int wanted = id;
                                        int slotIndex = 0;
                                        int inParty;
                                        while (true) {
                                            if (slotIndex >= availableIds.length) {
                                                inParty = 0;
                                                break;
                                            }
                                            if (availableIds[slotIndex] != -1 && bgTilesA[availableIds[slotIndex]] == wanted) {
                                                inParty = 1;
                                                break;
                                            }
                                            slotIndex++;
                                        }
                                        if (inParty != 0 && getFlag(id, 1) == currentLevel && !spawnEntity(id)) {
                                            needSpawn = 0;
                                            break;
                                        }
                                    }
                                    if (needSpawn != 0) {
                                        int start;
                                        // If nothing extra was placed, ids are tried from a random
                                        // start, wrapping through all 21: a start of 17 tries 17
                                        // to 20, then 0 to 16. Character 0 and the follower are
                                        // skipped, and only characters whose map equals mapIndex
                                        // qualify.
                                        int end = (start = nextRandom() % 21) + 21;
                                        for (int step = start; step < end; step++) {
                                            int id = step;
                                            if (step >= 21) {
                                                id -= 21;
                                            }
                                            if (id != 0 && id != followerId && getFlag(id, 1) == currentLevel && !spawnEntity(id)) {
                                                needSpawn = 0;
                                                break;
                                            }
                                        }
                                    }
                                    if (needSpawn != 0) {
                                        // As a last step, random ids are drawn until one whose
                                        // entry in characters is still null spawns; the loop
                                        // repeats until spawnCharacter reports success, whatever
                                        // map that character belongs to.
                                        boolean failed = true;
                                        do {
                                            int id = nextRandom() % 21;
                                            if (units[id] == null) {
                                                failed = spawnEntity(id);
                                            }
                                        } while (failed);
                                    }
                                    // activeCharacters lists loaded characters in id order and
                                    // holds seven entries, so at most seven characters may be
                                    // loaded here; unfilled entries stay 0.
                                    bytesE = new byte[7];
                                    int activeTotal = 0;
                                    for (int id = 0; id < 21; id++) {
                                        if (units[id] != null) {
                                            bytesE[activeTotal++] = (byte) id;
                                        }
                                    }
                                    compactPending();
                                    int[] xs2 = posX;
                                    int[] ys2 = posY;
                                    short[] screenXs2 = spriteX;
                                    short[] screenYs2 = spriteY;
                                    // All seven entries are walked, so unfilled ones recompute
                                    // character 0's screen point; each character's entity slot is
                                    // its id plus objectCount, and worldToPoint delivers the
                                    // screen point through pointX and pointY.
                                    int remainingActive = 7;
                                    int base = objectCount;
                                    while (--remainingActive >= 0) {
                                        int slot = bytesE[remainingActive] + base;
                                        setPosition(xs2[slot], ys2[slot]);
                                        screenXs2[slot] = cursorX3;
                                        screenYs2[slot] = cursorY2;
                                    }
                                    // Redraw bit 1 is set and loading ends, then objects and the
                                    // view are updated once before the fade and clearInput, so the
                                    // first visible frame already shows the placed entities.
                                    dirtyFlags |= 1;
                                    refreshLoading();
                                    loading = false;
                                    clearPathTables();
                                    resetQueues();
                                    removeObject(-1000, 15);
                                    resetCounters2();
                                    startLevel = 1;
                                    startMusic = notReady == 0 ? 1 : 0;
                                } else {
                                    // Re-entry without a reload: 2 selects sub-state 2, 4 restarts
                                    // the level logic, 5 restarts music, and 6 selects sub-state 2
                                    // only while an event is pending.
                                    switch (param) {
                                        case 2:
                                            subState = 2;
                                            break;
                                        case 4:
                                            startLevel = 1;
                                            break;
                                        case 5:
                                            startMusic = 1;
                                            break;
                                        case 6:
                                            if (g_selection != -1) {
                                                subState = 2;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The track is chosen per map from Sound.mapTracks.
                                if (startMusic != 0) {
                                    short track = MusicPlayer.mapTracks[currentLevel];
                                    MusicPlayer.play(track, -1);
                                }
                                if (startLevel != 0) {
                                    refreshAvailable();
                                }
                                if (notReady == 0) {
                                    frameTick = 0;
                                }
                                // Every entry, full or not, resets the timers and the shake before
                                // setSubState runs with 0, or 2 when the parameter chose it.
                                resetFrameTimer();
                                charVisible = false;
                                charTimer = 0;
                                charSpeed = 0;
                                setGameMode((byte) subState);
                                return;
                            }
                        case 1:
                            updateGame();
                            return;
                        case 2:
                            // Leaving the level: gameMode 1 stores a checkpoint if
                            // checkpointEnabled and marks it saved, and gameMode 3 clears it.
                            switch (gameMode) {
                                case 1:
                                    if (menuEnabled) {
                                        resetMenu();
                                        inputEnabled = true;
                                    }
                                    break;
                                case 3:
                                    leaveGame();
                                    break;
                                default:
                                    break;
                            }
                            closeDialog();
                            resetFocus();
                            // Level data stays loaded when the next state is 0, 3, 4, 5, 6, 13 or 16,
                            // so those states can return to the level without a new parse (the quest
                            // page returns with (0, 4)); any other destination unloads it.
                            if (nextState != 3 && nextState != 0 && nextState != 16 && nextState != 6 && nextState != 5 && nextState != 13 && nextState != 4) {
                                releaseLevel();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (phase) {
                        case 0:
                            setGameState(stateParam);
                            return;
                        case 1:
                            updateFrameTiming();
                            clearScreen();
                            // Menu pages are drawn and handled only while isBusy is false;
                            // drawOverlay and flush still run on every frame.
                            if (!handleDialogInput()) {
                                switch (iconIndex) {
                                    case 0:
                                        {
                                            drawTitleBackground();
                                            drawLogo(160, 5);
                                            int quit = 0;
                                            int choice;
                                            // The main menu acts on the chosen text id: 354 opens
                                            // settings, 355 resets and opens the help list, 580
                                            // the save slots, 581 the about page, 578 moves to
                                            // state 14, 579 moves to state 11 after picking a save
                                            // slot, and 577 opens a confirmation.
                                            if ((choice = drawItemBox(88, 84, 144, 128, mainMenuIds, 5000, 5, 1, -1)) != -1) {
                                                switch (mainMenuIds[choice]) {
                                                    case 354:
                                                        switchScreen(1);
                                                        break;
                                                    case 355:
                                                        currentTopics = helpTopics;
                                                        currentTexts = helpTexts;
                                                        switchScreen(3);
                                                        break;
                                                    case 577:
                                                        quit = 1;
                                                        break;
                                                    case 578:
                                                        enterScreen(14, 0, 2);
                                                        break;
                                                    case 579:
                                                        // A new game starts from fresh progress data, as
                                                        // Continue does before it reads a slot, and takes
                                                        // the first slot that isSlotUsed reports free;
                                                        // when all three are used, saveSlot keeps its
                                                        // previous value.
                                                        loadData();
                                                        for (int slot = 0; slot < 3; slot++) {
                                                            if (!isSlotUsed(slot)) {
                                                                currentSlot2 = slot;
                                                                break;
                                                            }
                                                        }
                                                        enterScreen(11, 0, 2);
                                                        break;
                                                    case 580:
                                                        switchScreen(5);
                                                        break;
                                                    case 581:
                                                        switchScreen(4);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            if (quit != 0) {
                                                showDialog(0, -1, 0, 1, -500, 0, 0);
                                            }
                                            break;
                                        }
                                    case 1:
                                        {
                                            // Labels are recomputed every frame from the current
                                            // flags, so the list always shows the result of the
                                            // last toggle.
                                            optionItems[0] = (short) (MusicPlayer.s_Enabled ? 175 : 176);
                                            optionItems[1] = (short) (musicOn ? 188 : 187);
                                            optionItems[2] = (short) (firstRun ? 189 : 190);
                                            optionItems[3] = (short) (vibrateOn ? 191 : 192);
                                            optionItems[5] = confirmExit ? (short) -2 : (short) 583;
                                            drawStripes();
                                            int choice;
                                            // The list is centred on y 120: a menu 84 pixels tall
                                            // starts at 120 - 42 = 78.
                                            if ((choice = drawItemListFixed(88, 120 - (measureLayout(optionItems, null, true) >> 1), 144, 0, optionItems, 5000, 5, -1, -1))
                                                    != -1) {
                                                switch (choice) {
                                                    case 0:
                                                        // Toggling sound flips the flag at once; only when
                                                        // audioReady is set is the change applied and
                                                        // playback started or stopped. When enabled outside
                                                        // the game and from none of the listed states, track
                                                        // 1 plays; otherwise the current state's track
                                                        // plays.
                                                        MusicPlayer.s_Enabled = !MusicPlayer.s_Enabled;
                                                        if (soundsRegistered) {
                                                            MusicPlayer.setEnabled();
                                                            if (MusicPlayer.s_Enabled) {
                                                                if (!confirmExit && dialogY2 != 15 && dialogY2 != 3 && dialogY2 != 0 && dialogY2 != 21
                                                                        && dialogY2 != 17 && dialogY2 != 18 && dialogY2 != 4 && dialogY2 != 19
                                                                        && dialogY2 != 20 && dialogY2 != 13 && dialogY2 != 16 && dialogY2 != 6
                                                                        && dialogY2 != 5 && dialogY2 != 14 && dialogY2 != 8 && dialogY2 != 2) {
                                                                    startSound(1, -1);
                                                                    break;
                                                                }
                                                                playEffect(0);
                                                                break;
                                                            }
                                                            MusicPlayer.stop();
                                                        }
                                                        break;
                                                    case 1:
                                                        {
                                                            // Vibration is flipped from isVibrationOn, and a
                                                            // short vibrate(2) runs only when it has just been
                                                            // switched on.
                                                            boolean enabled = !isMusicOn();
                                                            boolean vibrateNow = enabled;
                                                            musicOn = enabled;
                                                            if (vibrateNow) {
                                                                playEffect(2);
                                                            }
                                                            break;
                                                        }
                                                    case 2:
                                                        firstRun = !firstRun;
                                                        break;
                                                    case 3:
                                                        vibrateOn = !vibrateOn;
                                                        break;
                                                    case 4:
                                                        switchScreen(2);
                                                        break;
                                                    case 5:
                                                        showDialog(3, 1, 11, -1, -500, 0, 0);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Every choice on this page, including opening the
                                                // language page, is followed by saveSettings, since
                                                // the breaks above only leave the choice switch.
                                                saveState();
                                            }
                                            // softKey returning 0 is the back action: from the pause menu
                                            // it goes back there, otherwise it returns to the main
                                            // menu.
                                            if (selectTarget(1, 0) == 0) {
                                                if (confirmExit) {
                                                    confirmExit = false;
                                                    closePauseMenu();
                                                    break;
                                                }
                                                switchScreen(0);
                                            }
                                            break;
                                        }
                                    case 2:
                                        {
                                            drawStripes();
                                            // The y position is (240 - (items * 14 + 14)) >> 1
                                            // because subtraction binds tighter than the shift:
                                            // five items give (240 - 84) >> 1 = 78.
                                            int choice = layoutItems(88, 240 - (languageItems.length * 14 + 14) >> 1, 144, 0, 177, languageItems, null,
                                                    5000, 8, 1, -1);
                                            int key;
                                            // softKeyChoice returning 1 confirms: the language is
                                            // changed, texts reloaded and settings saved only when
                                            // the choice differs from LanguageInfo.current(); 0
                                            // cancels. Both return to the settings page.
                                            if ((key = selectTargetFlagged(1, 0, true)) == 1) {
                                                if (choice != currentSlot) {
                                                    TextFactory.setLanguage(currentSlot = (byte) choice);
                                                    loadLabels();
                                                    saveState();
                                                }
                                                switchScreen(1);
                                                break;
                                            }
                                            if (key == 0) {
                                                switchScreen(1);
                                            }
                                            break;
                                        }
                                    case 3:
                                        {
                                            drawWindow(355);
                                            int choice = drawItemPanel(32, 35, 256, 185, currentTopics, 5);
                                            int key = selectTarget(1, 0);
                                            // Topics 392 and 393 replace the shown list with their
                                            // sub-list, preselect its first text and stay on page
                                            // 3; any other topic shows the text at the same
                                            // position in currentTexts on page 6.
                                            if (choice != -1) {
                                                helpTopic = currentTopics[choice];
                                                listCursor = 0;
                                                if (helpTopic == 392) {
                                                    currentTopics = helpSubTopicsA;
                                                    currentTexts = helpSubTextsA;
                                                    helpText = helpSubTextsA[listCursor];
                                                    switchScreen(3);
                                                    break;
                                                }
                                                if (helpTopic == 393) {
                                                    currentTopics = helpSubTopicsB;
                                                    currentTexts = helpSubTextsB;
                                                    helpText = helpSubTextsB[listCursor];
                                                    switchScreen(3);
                                                    break;
                                                }
                                                helpText = currentTexts[choice];
                                                switchScreen(6);
                                                break;
                                            }
                                            // Back from the top list leaves help, back to the
                                            // pause menu or to the main menu; back from a
                                            // sub-list restores the top list with listCursor -1.
                                            if (key == 0) {
                                                if (currentTopics == helpTopics) {
                                                    if (confirmExit) {
                                                        confirmExit = false;
                                                        closePauseMenu();
                                                        break;
                                                    }
                                                    switchScreen(0);
                                                    break;
                                                }
                                                currentTopics = helpTopics;
                                                currentTexts = helpTexts;
                                                listCursor = -1;
                                                switchScreen(3);
                                            }
                                            break;
                                        }
                                    case 4:
                                        // The about page draws aboutText in a box and returns to
                                        // the main menu on the back key.
                                        drawWindow(581);
                                        drawTextSlot(24, 51, 272, 145, selectedSprite, 582, 4);
                                        if (selectTarget(-1, 0) == 0) {
                                            switchScreen(0);
                                        }
                                        break;
                                    case 5:
                                        {
                                            // Slot preview animations advance by frameDelay every
                                            // frame, whether or not their slot is highlighted.
                                            for (int slot = 0; slot < 3; slot++) {
                                                if (slotAnimations[slot] != null) {
                                                    slotAnimations[slot].advance(frameTime);
                                                }
                                            }
                                            drawStripes();
                                            setGameState2(580);
                                            // The last entry reads 584 normally and -2 in delete
                                            // mode, and the menu style 5000 or 5001 follows the
                                            // same switch.
                                            saveMenuIds[saveMenuIds.length - 1] = deleteMode ? (short) -2 : (short) 584;
                                            int style = deleteMode ? 5000 : 5001;
                                            int choice;
                                            // When the highlight moves to another slot, that
                                            // slot's palette is rebuilt and applied and its
                                            // animation restarted; previewSlot records the slot so
                                            // this happens once per change.
                                            if ((choice = drawItemBox(8, 35, 80, 0, saveMenuIds, style, 8, -1, -1)) != previewSlot && choice >= 0 && choice < 3) {
                                                previewSlot = choice;
                                                int[] palette;
                                                if (slotAnimations[choice] != null && (palette = decodeColors(slotData[choice], true)) != null) {
                                                    createPaletteImage(3539, palette);
                                                    slotAnimations[choice].release();
                                                    slotAnimations[choice].prepare();
                                                }
                                            }
                                            int selected = choice;
                                            // Details are drawn only for a used slot: a 208-by-24
                                            // frame at x 104 holding the chapter icon and the
                                            // location name.
                                            if (choice >= 0 && selected < 3 && isSlotUsed(selected)) {
                                                drawSpriteFrame(104, 35, 208, 24, 0);
                                                if (!TextFactory.same(shopItems[selected], (TextLabel) null)) {
                                                    int icon;
                                                    int iconW = getImageWidth(icon = typeIcons[shopTypesB[selected]]);
                                                    short nameId;
                                                    TextLabel name;
                                                    int nameW = TextFactory.getTextWidth(name = getLabel(nameId = saveShortsB[shopTypesA[selected]]), 0);
                                                    int iconY = 47 - getImageHeight(icon) / 2;
                                                    int total;
                                                    int iconX;
                                                    // Icon and name are centred when name width + icon
                                                    // width + 12 is below 208: a 100-pixel name and a
                                                    // 16-pixel icon give 128, so the icon goes to 104 +
                                                    // 40 + 3 = 147 and the name to 147 + 16 + 6 = 169.
                                                    // Otherwise the icon sits at 107 and the name is
                                                    // clipped to the remaining width.
                                                    if ((total = nameW + iconW + 6 + 6) < 208) {
                                                        TextFactory.drawText((iconX = 104 + (208 - total) / 2 + 3) + iconW + 6, 47, name, 0,
                                                                6);
                                                    } else {
                                                        iconX = 107;
                                                        int textOffset = iconW + 6;
                                                        drawScrollingText(textOffset + 104, 35, 208 - textOffset, 24, nameId, 0);
                                                    }
                                                    drawSprite(icon, iconX, iconY);
                                                }
                                                if (slotAnimations[selected] != null) {
                                                    slotAnimations[selected].drawWithRemap(173, 192, shopShortsA[selected]);
                                                }
                                            }
                                            // The confirm soft key is offered only when the delete
                                            // entry or a used slot is highlighted.
                                            int softKeyMode = -1;
                                            if (choice != -1 && (choice == 3 || isSlotUsed(choice))) {
                                                softKeyMode = 1;
                                            }
                                            int key;
                                            // Back first leaves delete mode, restoring entry 584
                                            // and moving the cursor to 0; a second back returns to
                                            // the main menu.
                                            if ((key = selectTarget(softKeyMode, 0)) == 0) {
                                                if (deleteMode) {
                                                    deleteMode = false;
                                                    saveMenuIds[3] = 584;
                                                    listCursor = 0;
                                                    break;
                                                }
                                                switchScreen(0);
                                                break;
                                            }
                                            // Continues only on a confirm, either soft key 1 or
                                            // key 1 while the confirm soft key is offered, and
                                            // never with nothing highlighted.
                                            if (key != 1 && (softKeyMode == -1 || !isKeyPressed(1)) || choice == -1) {
                                                break;
                                            }
                                            // Choosing the delete entry turns on delete mode with
                                            // the cursor on the first used slot, or 0 when none is
                                            // used.
                                            if (choice == 3) {
                                                deleteMode = true;
                                                listCursor = 0;
                                                for (int slot = 0; slot < 3; slot++) {
                                                    if (isSlotUsed(slot)) {
                                                        listCursor = slot;
                                                        break;
                                                    }
                                                }
                                                saveMenuIds[3] = -2;
                                                break;
                                            }
                                            if (isSlotUsed(choice)) {
                                                // In delete mode a used slot opens a confirmation,
                                                // with the slot kept in deleteSlot; otherwise the
                                                // slot is loaded.
                                                if (deleteMode) {
                                                    pendingSlot = choice;
                                                    showDialog(2, 1, 9, 1, 1, 10, -1);
                                                    break;
                                                }
                                                if (isSlotUsed(choice)) {
                                                    currentSlot2 = choice;
                                                    // Game data is cleared before readSlot; if the read
                                                    // fails, the page returns to the main menu instead
                                                    // of entering the level.
                                                    loadData();
                                                    int loaded;
                                                    if (!readPMData(currentSlot2)) {
                                                        loaded = 0;
                                                    } else {
                                                        // 每个存档位 8 个物品
                                                        int itemTotal = 0;
                                                        int first;
                                                        // Only non-empty entries of the slot's eight are
                                                        // counted, but the first itemTotal entries are
                                                        // copied, so used items must come first in the
                                                        // block; slot 1 reads entries 8 to 15.
                                                        for (int item = first = currentSlot2 << 3; item < first + 8; item++) {
                                                            if (slotItems[item] != -1) {
                                                                itemTotal++;
                                                            }
                                                        }
                                                        (textItem = new TextLabel(itemTotal, 0)).setLength(itemTotal);
                                                        int item = first;
                                                        int entry = 0;
                                                        while (item < first + itemTotal) {
                                                            TextFactory.setChar(textItem, entry, slotItems[item]);
                                                            item++;
                                                            entry++;
                                                        }
                                                        // Character values are rebuilt from the flattened
                                                        // 2-by-21 block, and the party values fill row 0 of
                                                        // partyValues.
                                                        for (int row = 0; row < 2; row++) {
                                                            for (int id = 0; id < 21; id++) {
                                                                cueCounts[row][id] = frameCoordsB[row * 21 + id];
                                                            }
                                                        }
                                                        for (int index = 0; index < 3; index++) {
                                                            dialogTable[0][index] = frameCoordsC[index];
                                                        }
                                                        // Quest choices are restored with one running index
                                                        // across all 30 quests, so quest 1's choices start
                                                        // right after quest 0's last choice.
                                                        int flagIndex = 0;
                                                        for (int eventId = 0; eventId < 30; eventId++) {
                                                            for (int bit = 0; bit < choiceState[eventId].length; bit++) {
                                                                choiceState[eventId][bit] = extraData[flagIndex++];
                                                            }
                                                        }
                                                        // Scene flags are restored only when a scene and
                                                        // area are current, and then for that area alone.
                                                        if (currentQuest != -1 && currentStep != -1) {
                                                            int length = cellFlagGrid[currentQuest][currentStep].length;
                                                            for (int index = 0; index < length; index++) {
                                                                cellFlagGrid[currentQuest][currentStep][index] = flagsArray[index];
                                                            }
                                                        }
                                                        // Party, position, level logic, map and view are
                                                        // restored in this order, then audio stops and state
                                                        // 0 is entered with parameter -1, so the map is
                                                        // fully parsed again.
                                                        restoreParty();
                                                        runCurrentEffects();
                                                        refreshAvailable();
                                                        updateBonuses(false);
                                                        resetFlags();
                                                        loaded = 1;
                                                    }
                                                    if (loaded != 0) {
                                                        MusicPlayer.stop();
                                                        enterScreen(0, -1, -1);
                                                        break;
                                                    }
                                                    switchScreen(0);
                                                }
                                            }
                                            break;
                                        }
                                    case 6:
                                        drawWindow(355);
                                        // Page 6 draws the topic title and its text; back returns
                                        // to page 3, which still shows the list the topic came
                                        // from.
                                        drawLabel(24, 51, 272, 5, helpTopic, 3);
                                        drawLabel(24, 80, 272, 120, helpText, 4);
                                        if (selectTarget(-1, 0) == 0) {
                                            switchScreen(3);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            drawDialog();
                            renderFrame();
                            return;
                        case 2:
                            closeDialog();
                            // Leaving for state 11 frees text packs 3 and 4 and builds the in-game
                            // menu layout; leaving for state 14 loads text pack 1. Slot preview
                            // animations are released in every case and their entries set to null.
                            if (nextState == 11) {
                                TextFactory.unloadPack(3);
                                TextFactory.unloadPack(4);
                                dataA = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
                                resetKeys();
                            } else if (nextState == 14) {
                                TextFactory.loadPack(1);
                            }
                            for (int slot = 0; slot < 3; slot++) {
                                if (slotAnimations[slot] != null) {
                                    slotAnimations[slot].release();
                                    slotAnimations[slot] = null;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (phase) {
                        case 0:
                            {
                                // Credits restart from the first line with timer and fade at 0 and
                                // the skip flag cleared; creditDelay is 500, or 150 when
                                // creditMode is 0.
                                disabled = true;
                                m_keyIsDetected = false;
                                last_prepare_call = 0;
                                capture_count = 0;
                                progress_increment = 0;
                                delay = 0;
                                next_step_delay = 500;
                                if (dialogChoice == 0) {
                                    next_step_delay = 150;
                                }
                                return;
                            }
                        case 1:
                            updateFrameTiming();
                            renderFrame();
                            return;
                        case 2:
                            // On exit the credit counters are set to fixed end values: timer 1000,
                            // index -1, fade 300.
                            progress_increment = 1000;
                            last_prepare_call = -1;
                            delay = 300;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (phase) {
                        case 0:
                            {
                                resetFrameTimer();
                                break;
                            }
                        case 1:
                            updateFrameTiming();
                            // The head message's type chooses the background (scene, panel or box)
                            // and then the text: types 0 and 1 show their stored id with its
                            // parameter, and type 2 shows text 206 with its parameter.
                            switch (messageTypes[charIndex]) {
                                case 0:
                                    drawScene();
                                    break;
                                case 1:
                                    drawWardrobe();
                                    break;
                                case 2:
                                    drawStripes();
                                    break;
                                default:
                                    break;
                            }
                            switch (messageTypes[charIndex]) {
                                case 0:
                                case 1:
                                    drawMessageBoxDefault(256, charXs[charIndex], messageParams[charIndex]);
                                    break;
                                case 2:
                                    drawMessageBoxDefault(256, 206, messageParams[charIndex]);
                                    break;
                                default:
                                    break;
                            }
                            // Confirm by soft key 1 or key 1. The next state and parameter are
                            // read before the head entry is cleared, because clearing sets its
                            // type to 0, which would select type 0's entries.
                            if (selectTarget(1, -1) == 1 || isKeyPressed(1)) {
                                int next = messageNextState[messageTypes[charIndex]];
                                int nextParam = messageNextParam[messageTypes[charIndex]];
                                // The head entry is zeroed and the head advances modulo 4 only
                                // while messages are queued; with an empty queue the state still
                                // changes.
                                if (charState > 0) {
                                    messageTypes[charIndex] = 0;
                                    short[] ids = charXs;
                                    int head = charIndex;
                                    messageParams[charIndex] = 0;
                                    ids[head] = 0;
                                    charFrames[charIndex] = 0;
                                    charIndex = (charIndex + 1) % 4;
                                    charState--;
                                }
                                enterScreen(next, nextParam, -1);
                            }
                            renderFrame();
                            return;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (phase) {
                        case 0:
                            initHelp(stateParam);
                            return;
                        case 1:
                            updateHelp();
                            return;
                        case 2:
                            helpPageText = null;
                            helpPageLabel = null;
                            helpTitle = null;
                            helpTextHeight = -1;
                            helpPageCount = -1;
                            helpVisibleHeight = -1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    switch (phase) {
                        case 0:
                            {
                                // Parameter 1 sets endFlag, and every entry stops audio and resets
                                // the timers.
                                if (stateParam == 1) {
                                    returnToSubmenu = true;
                                }
                                MusicPlayer.stop();
                                resetFrameTimer();
                                return;
                            }
                        case 1:
                            updatePauseMenu();
                            return;
                        case 2:
                            resetFocus();
                            closeDialog();
                            // Returning to state 1 with a parameter other than 7 or 8 disposes
                            // character 0, resets the party and clears scripts, so characters[0]
                            // must be loaded at that point.
                            if (nextState == 1 && nextStateParam != 7 && nextStateParam != 8) {
                                units[0].detach();
                                units[0] = null;
                                releaseLevel();
                                disposeAll();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    switch (phase) {
                        case 0:
                            {
                                initMainMenu();
                                return;
                            }
                        case 1:
                            updateMainMenu();
                            return;
                        case 2:
                            resetFocus();
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    switch (phase) {
                        case 0:
                            initTitle(stateParam);
                            return;
                        case 1:
                            updateTitle();
                            return;
                        case 2:
                            exitTitle();
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    switch (phase) {
                        case 0:
                            {
                                if (stateParam == 0) {
                                    dialogX = -1;
                                }
                                return;
                            }
                        case 1:
                            loadStage();
                            return;
                        case 2:
                            resetCounters2();
                            break;
                        default:
                            break;
                    }
                    break;
                case 9:
                    switch (phase) {
                        case 0:
                            enterWardrobe(stateParam);
                            return;
                        case 1:
                            updateWardrobe();
                            return;
                        case 2:
                            exitWardrobe();
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    switch (phase) {
                        case 0:
                            {
                                initSettings();
                                return;
                            }
                        case 1:
                            updateCardMenu();
                            return;
                        case 2:
                            leaveSettings();
                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                    switch (phase) {
                        case 0:
                            {
                                loadMenuState();
                                return;
                            }
                        case 1:
                            updateOptionSelect();
                            return;
                        case 2:
                            leaveMenuState();
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    switch (phase) {
                        case 0:
                            enterNameEntry(stateParam);
                            return;
                        case 1:
                            updateNameEntry();
                            return;
                        case 2:
                            exitNameEntry();
                            break;
                        default:
                            break;
                    }
                    break;
                case 13:
                    switch (phase) {
                        case 0:
                            initVersus(stateParam);
                            return;
                        case 1:
                            updateMenu();
                            return;
                        case 2:
                            exitVersus();
                            break;
                        default:
                            break;
                    }
                    break;
                case 14:
                    switch (phase) {
                        case 0:
                            {
                                enterMenuScreen();
                                return;
                            }
                        case 1:
                            updateMenuScreen();
                            return;
                        case 2:
                            exitMenuScreen();
                            break;
                        default:
                            break;
                    }
                    break;
                case 15:
                    switch (phase) {
                        case 0:
                            startAnim(stateParam);
                            return;
                        case 1:
                            updateCutscene();
                            return;
                        case 2:
                            finishAnim();
                            break;
                        default:
                            break;
                    }
                    break;
                case 16:
                    // State 16 does no work in any phase here.
                    switch (phase) {
                        case 0:
                            {
                                break;
                            }
                        case 1:
                            return;
                        default:
                            break;
                    }
                    break;
                case 17:
                    switch (phase) {
                        case 0:
                            // State 17 has no exit handler, so phase 2 does nothing for it.
                            initDetails(stateParam);
                            break;
                        case 1:
                            updateDetails();
                            return;
                        default:
                            break;
                    }
                    break;
                case 18:
                    switch (phase) {
                        case 0:
                            {
                                initExtras();
                                return;
                            }
                        case 1:
                            updateExtras();
                            return;
                        case 2:
                            exitExtras();
                            break;
                        default:
                            break;
                    }
                    break;
                case 19:
                    switch (phase) {
                        case 0:
                            {
                                initUnlocks();
                                return;
                            }
                        case 1:
                            updateUnlocks();
                            return;
                        case 2:
                            exitUnlocks();
                            break;
                        default:
                            break;
                    }
                    break;
                case 20:
                    switch (phase) {
                        case 0:
                            {
                                initResults();
                                return;
                            }
                        case 1:
                            updateStats();
                            return;
                        case 2:
                            exitResults();
                            break;
                        default:
                            break;
                    }
                    break;
                case 21:
                    switch (phase) {
                        case 0:
                            {
                                initTrophies();
                                break;
                            }
                        case 1:
                            updateTrophies();
                            break;
                        case 2:
                            exitTrophies();
                            return;
                        default:
                            return;
                    }
                    break;
                default:
                    return;
            }
        } catch (Exception ex) {
            // Only a fixed line is printed; the exception itself is not reported, and runState
            // returns normally.
            System.out.println("it's execute???????????????????????????????????");
        }
    }

	// ---------------- members from Device.19.java ----------------
/*
 * Loads and draws sprite images on a GameCanvas, and reads and writes save data in RMS record
 * stores. Each sprite index points through imageCollection to a shared Image slot. ensureLoaded
 * fills that slot lazily, either from packed file data that buildImage rewraps as a PNG using a
 * cached or overridden palette, or as a blank mutable image. drawSpriteTransformed combines
 * per-sprite flags with the caller's flip and rotation and draws through the static graphics,
 * which must be set before any drawing. readPMData restores a numbered save slot, field by field,
 * into static state that other classes also read.
 */
/**
 * All state is static, so every instance and caller shares the same sprite tables, palette cache
 * and save fields.
 */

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
			currentQuest = ((data[offset++] & 255) + ((data[offset++] << 8) & '\uff00')
					+ ((data[offset++] << 16) & 16711680) + ((data[offset++] << 24) & ~16777215));
			activeLevel = ((data[offset++] & 255) + ((data[offset++] << 8) & '\uff00')
					+ ((data[offset++] << 16) & 16711680) + ((data[offset++] << 24) & ~16777215));
			currentStep = ((data[offset++] & 255) + ((data[offset++] << 8) & '\uff00')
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
			} else if (includePast && targetA >= 0 && (m_keyCurFrame & 1) > 0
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
	private static byte[] intToBytes(int value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value >>> 24);
		bytes[1] = (byte) (value >> 16);
		bytes[2] = (byte) (value >> 8);
		bytes[3] = (byte) value;
		return bytes;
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

	// ---------------- members from MainCanvas.java ----------------
/*
 * Holds the game's shared static state and runs a per-id scoring round over it. startLevel2 stores
 * the current id and code, builds a score in partTimer from lookup tables and the id's recent code
 * history, and endTurn applies that score to the id's two stats in cueCounts, queues a bonus
 * object and resets the round, so endTurn must follow a startLevel2 that got past its early
 * returns. countNeighbors, pickTile, pickDamage and computeWeight turn the same two stats into a
 * level, a table entry or a progress ratio. The other methods manage palette slots, a packed
 * 25-entry object list, the drawOrder queue and actor step targets.
 */

   public static boolean startLevel2(int id, int code) {
      // Id 0 returns at once and leaves every field of the round untouched.
      if (id == 0) {
         return true;
      }
      currentId = id;
      currentCode = code;
      indexX = getFlag(0, 2);
      indexY = getFlag(currentId, 2);
      indexZ = getFlag(0, 3);
      indexW = getFlag(currentId, 3);
      // A level of 0 resets both stats to 0 before scoring, so this round starts from zeroed
      // stats.
      if ((currentBand = countNeighbors(0, currentId)) == 0) {
         setStatA(currentId, 0);
         clearStatB(currentId, 0);
      }

      // Searches from the end, so if a code appears twice the later index wins.
      int index = codes.length;
      int codeIndex;
      while (true) {
         if (--index < 0) {
            codeIndex = -1;
            break;
         }
         if (codes[index] == currentCode) {
            codeIndex = index;
            break;
         }
      }

      int score;
      // An unknown code returns true with partTimer left at -1000.
      if (codeIndex == -1) {
         score = -1000;
      } else {
         // partBytes holds nine entries per code, one per band.
         score = partBytes[codeIndex * 9 + currentBand];
      }
      partTimer = score;
      if (score == -1000) {
         return true;
      }

      // keyHit is only ever set here, and only when the code is in keys, so endTurn has to clear
      // it for the next round.
      for (int k = 0; k < keys.length; k++) {
         if (code == keys[k]) {
            keyHit = keyFlags[currentBand];
         }
      }

      partTimer += partBytesA[indexY][indexX];
      partTimer += partBytesB[indexZ][indexW];

      // Each entry of dataD is bucketed into one of three equal fixed-point ranges of 0..100.
      int[] steps = {0, 1, 2};
      for (int row = 0; row < dataD.length; row++) {
         int value = dataD[row] << 16;
         int count = steps.length;
         int stepSize = fixedDiv(100 << 16, count << 16);
         int bucket = 0;
         // bucket ends as the highest step whose lower edge the value exceeds, with edges of 0,
         // about 33.3 and about 66.7. For example, 50 beats 0 and 33.3 but not 66.7, so it lands
         // in bucket 1, while 0 beats no edge and stays in bucket 0.
         for (int step = 0; step < count; step++) {
            if (value > fixedMul(step << 16, stepSize)) {
               bucket = step;
            }
         }
         partTimer += partBytesC[row][bucket][indexW];
      }

      int result = partTimer;
      int search = partIntsC.length;
      int slot;
      while (true) {
         if (--search < 0) {
            slot = -1;
            break;
         }
         if (partIntsC[search] == currentId) {
            slot = search;
            break;
         }
      }

      if (slot != -1) {
         // Keep the last ten codes of this id; repeating a code turns the score against it.
         partIntsD[slot] = menuCenterX;
         // Shifts the history down one place, dropping the oldest of the ten codes.
         for (int k = 9; k > 0; k--) {
            partTable[slot][k] = partTable[slot][k - 1];
         }
         partTable[slot][0] = currentCode;
         boolean repeated = true;
         boolean frequent = false;
         // repeated means entries 1 and 2 both match, which makes three equal codes in a row
         // counting the new one.
         for (int k = 1; k < 3; k++) {
            if (partTable[slot][k] != currentCode) {
               repeated = false;
               break;
            }
         }
         if (!repeated) {
            int hits = 1;
            // hits starts at 1 for the new entry, so frequent means six or more of the ten stored
            // codes are this one.
            for (int k = 1; k < 10; k++) {
               if (partTable[slot][k] == currentCode && ++hits >= 6) {
                  frequent = true;
                  break;
               }
            }
         }
         // A positive score flips sign, for example 12 becomes -12, and a score of zero or below
         // doubles, for example -4 becomes -8. A score of 0 stays 0, and the method then reports
         // no change.
         if (repeated || frequent) {
            if (result > 0) {
               result = -result;
            } else {
               result <<= 1;
            }
         }
      } else {
         // Replace the least recently used history slot.
         int oldest = menuCenterX;
         // Only the first five slots are candidates; slot 0 is taken first, then any slot whose
         // stamp is strictly lower, and on equal stamps the earlier slot is kept.
         for (int k = 0; k < 5; k++) {
            if (slot == -1 || partIntsD[k] < oldest) {
               slot = k;
               oldest = partIntsD[k];
            }
         }
         partIntsD[slot] = menuCenterX;
         partIntsC[slot] = currentId;
         partTable[slot][0] = currentCode;
         // A reused slot starts a fresh history holding only the new code.
         for (int k = 1; k < 10; k++) {
            partTable[slot][k] = 0;
         }
      }

      // Returns false only when the history rule altered the score.
      boolean changed = result != partTimer;
      partTimer = result;
      if (!changed) {
         return true;
      }
      return false;
   }

   public static void endTurn() {
      int bonus = -1;
      int threshold = 0;
      if (partTimer > 0) {
         // threshold rises by 5 for each entry, so the last entry taken has index
         // ceil(partTimer/5)-1, capped at the table's end. For example, 12 passes thresholds 0, 5
         // and 10 and picks bonusUp[2]. A score of 0 leaves bonus at -1 and no object is added.
         for (int k = 0; k < bonusUp.length && partTimer > threshold; threshold += 5, k++) {
            bonus = bonusUp[k];
         }
      } else if (partTimer < 0) {
         for (int k = 0; k < bonusDown.length && partTimer < threshold; threshold -= 5, k++) {
            bonus = bonusDown[k];
         }
      }

      // When keyHit is set the score moves the extra stat, otherwise the base stat.
      if (keyHit) {
         adjustStats(currentId, 0, partTimer);
      } else {
         adjustStats(currentId, partTimer, 0);
      }

      for (int k = 0; k < partBytesD[indexW].length; k++) {
         addHealth(k, partBytesD[indexW][k]);
      }

      int band;
      // The level is taken again after the stats change; if it differs from the band saved by
      // startLevel2, triggers fire with the new level, and a level of 6 or more overrides the
      // bonus with kind 13.
      if ((band = countNeighbors(0, currentId)) != currentBand) {
         fireTriggers(2, currentId, band, -1, -1);
         if (band >= 6) {
            bonus = 13;
         }
      }

      if (bonus != -1) {
         // addObject ignores this call if the id already has an object of the same kind.
         addObject(currentId, bonus, -1);
      }

      // Clears the round so that the next startLevel2 starts fresh, which matters most for keyHit.
      currentCode = 0;
      partTimer = 0;
      keyHit = false;
      currentId = 0;
      currentBand = 0;
   }

   public static int countNeighbors(int type, int id) {
      int level = 0;
      // Only type 0 is handled; any other type gives level 0.
      if (type == 0) {
         short base = cueCounts[0][id];
         short extra = cueCounts[1][id];
         int[] thresholds = levelThresholdsA;
         short value = base;
         // A positive extra stat moves the scale up: the level starts at 5 and counts the
         // levelThresholdsB entries reached, otherwise it counts the levelThresholdsA entries the
         // base stat reaches. For example, a base that reaches three thresholds gives level 3.
         if (extra > 0) {
            level = 5;
            thresholds = levelThresholdsB;
            value = extra;
         }
         for (int k = 0; k < thresholds.length; k++) {
            if (value >= thresholds[k]) {
               level++;
            }
         }
      }
      return level;
   }

   private static short pickTile(int type, int id, boolean useExtra) {
      short value;
      // A base of -101 maps straight to damageTable[0] unless the extra stat is asked for.
      if ((value = cueCounts[0][id]) == -101 && !useExtra) {
         return damageTable[0];
      }
      int index = 0;
      int offset = 0;
      int[] thresholds = levelThresholdsA;
      if (useExtra) {
         if ((value = cueCounts[1][id]) <= 0) {
            return damageTable[0];
         }
         offset = 5;
         thresholds = levelThresholdsB;
      }

      // index becomes one past the last threshold the value reaches, plus 5 for the extra row; if
      // no threshold is reached it stays 0.
      for (int k = 0; k < thresholds.length; k++) {
         if (value >= thresholds[k]) {
            index = offset + k + 1;
         }
      }
      return damageTable[index];
   }

   private static short pickDamage(int type, int id, boolean useExtra) {
      // A level of 0 short-circuits to the fixed value 445 rather than a table entry.
      if (countNeighbors(0, id) == 0) {
         return 445;
      }
      int level = 0;
      int index;
      if (useExtra) {
         short value;
         if ((value = cueCounts[1][id]) <= 0) {
            index = 0;
         } else {
            // The highest of the first three levelThresholdsB entries reached gives 7, 8 or 9,
            // capped to the last table index; reaching none gives 0.
            for (int k = 0; k < 3; k++) {
               if (value >= levelThresholdsB[k]) {
                  level = k + 7;
               }
            }
            index = Math.min(level, damageTable.length - 1);
         }
      } else {
         short value = cueCounts[0][id];
         int zeroIndex = 0;
         // zeroIndex is the last position in levelThresholdsA that holds 0, and it anchors the
         // non-negative scale.
         for (int k = 0; k < 5; k++) {
            if (levelThresholdsA[k] == 0) {
               zeroIndex = k;
            }
         }
         if (value >= 0) {
            // Each threshold exceeded from zeroIndex on gives 4 plus its distance from zeroIndex,
            // capped at 5. For example, with zeroIndex 2 and the value above entries 2 and 3, the
            // level is 5. A value above none gives index 0, and a negative value always gives
            // index 1.
            for (int k = zeroIndex; k < 5; k++) {
               if (value > levelThresholdsA[k]) {
                  level = 4 + (k - zeroIndex);
               }
            }
            index = Math.min(level, 5);
         } else {
            index = 1;
         }
      }
      return damageTable[index];
   }

   // Progress of the stat between its surrounding thresholds, as a 16.16 fixed-point ratio.
   private static int computeWeight(int type, int id, boolean useExtra) {
      short value;
      if ((value = cueCounts[0][id]) == -101 && !useExtra) {
         return 0;
      }
      int current = 0;
      int lower = 0;
      int upper = 0;
      if (useExtra) {
         if (cueCounts[1][id] <= 0) {
            return 0;
         }
         int level = countNeighbors(0, id);
         current = cueCounts[1][id] << 16;
         // Level 8 is the top of the extra scale and reports full progress.
         if (level == 8) {
            return 100 << 16;
         }
         level -= 6;
         lower = levelThresholdsB[level] << 16;
         upper = levelThresholdsB[level + 1] << 16;
      } else if (value >= 0) {
         if (value > levelThresholdsA[4]) {
            return 100 << 16;
         }
         current = value << 16;
         // The interval used is the one just above the highest non-negative threshold the value
         // exceeds.
         for (int k = 0; k < 4; k++) {
            if (levelThresholdsA[k] >= 0 && value > levelThresholdsA[k]) {
               lower = levelThresholdsA[k] << 16;
               upper = levelThresholdsA[k + 1] << 16;
            }
         }
      } else {
         if (value < levelThresholdsA[1]) {
            return 100 << 16;
         }
         // Negative values measure progress in magnitude between |A[k]| and |A[k-1]|, and anything
         // below A[1] counts as full.
         for (int k = 2; k < 4 && value <= levelThresholdsA[k] && levelThresholdsA[k] <= 0; k++) {
            if (value < levelThresholdsA[k]) {
               current = Math.abs(value) << 16;
               lower = Math.abs(levelThresholdsA[k]) << 16;
               upper = Math.abs(levelThresholdsA[k - 1]) << 16;
            }
         }
      }

      // An empty interval, including one where no threshold matched and both bounds stayed 0,
      // returns 0 before the division.
      if (upper - lower == 0) {
         return 0;
      }
      return scaleRatio(current - lower, upper - lower);
   }

   private static void adjustStats(int id, int baseDelta, int extraDelta) {
      // Zeroing the stats of a level-0 id first means the deltas are added to 0.
      if (countNeighbors(0, id) == 0) {
         setStatA(id, 0);
         clearStatB(id, 0);
      }

      short base = (short) clamp(cueCounts[0][id] + baseDelta, -100, 150);
      cueCounts[0][id] = base;
      short extra = (short) clamp(cueCounts[1][id] + extraDelta, -1, 150);
      cueCounts[1][id] = extra;
   }

   private static void setStatA(int id, int value) {
      short clamped = (short) clamp(value, -100, 150);
      cueCounts[0][id] = clamped;
   }

   private static void clearStatB(int id, int value) {
      // The value argument is ignored; the extra stat is always set to 0.
      cueCounts[1][id] = 0;
   }

   public static byte allocSlot(int value) {
      // Value 0 always takes slot 0 and overwrites what was there.
      if (value == 0) {
         partBytesE[0] = (byte) value;
         return 0;
      }
      // Any other value takes the first free slot from 1 to 6; when all are used the result is -1
      // and nothing is stored.
      for (int slot = 1; slot < 7; slot++) {
         if (partBytesE[slot] == -1) {
            partBytesE[slot] = (byte) value;
            return (byte) slot;
         }
      }
      return -1;
   }

   public static void loadSlot(int slot) {
      if (partBytesE[slot] == -1) {
         return;
      }
      int source;
      byte[] data;
      // Value 0 uses dataA; any other value v uses effectBytes[v-1].
      if ((source = partBytesE[slot]) == 0) {
         data = dataA;
      } else {
         source--;
         data = effectBytes[source];
      }

      int[] colors = decodeColors(data, false);
      createPaletteImage(palettes[slot], colors);
      // Releases the ranges listed in frameIndex before loading them again, so each load is
      // balanced by a release.
      releaseFrame(slot);

      // frameIndex entries 1 to 11 pair with imageOffsets 0 to 10; entry 0 is not an image and is
      // skipped.
      for (int k = 0; k < 11; k++) {
         if (frameIndex[slot][k + 1] != -1) {
            ensureLoadedRange(frameIndex[slot][k + 1], imageOffsets[k]);
         }
      }
   }

   public static void freeSlot(byte slot) {
      partBytesE[slot] = -1;
      releaseFrame(slot);
   }

   public static short[] getSpriteArgs(int sprite) {
      // Each sprite owns three shorts: a packed header word followed by two arguments.
      int base = sprite * 3;
      partShortsF[0] = partShortsE[base + 1];
      partShortsF[1] = partShortsE[base + 2];
      // Returns the same shared array on every call, so a caller must read it before the next
      // call.
      return partShortsF;
   }

   public static boolean hasSpriteFlag(int sprite, int bit) {
      // The header packs type in bits 0-1, four flags in bits 2-5, palette in bits 6-7 and frame
      // in bits 8-15. For example, 0x0345 gives type 1, flag bit 0 set, palette 1 and frame 3.
      short flags = (short) ((partShortsE[sprite * 3] & 0x3c) >> 2);
      return (short) (flags >> bit & 1) > 0;
   }

   public static int getSpriteType(int sprite) {
      return partShortsE[sprite * 3] & 3;
   }

   public static int getSpriteFrame(int sprite) {
      return partShortsE[sprite * 3] >> 8 & 0xff;
   }

   public static int getSpritePalette(int sprite) {
      return (partShortsE[sprite * 3] & 0xc0) >> 6;
   }

   // Builds a palette: a transparent key color, then four colors per index byte.
   private static int[] decodeColors(byte[] data, boolean withShadow) {
      if (data == null) {
         return null;
      }
      // Holds one key color plus ten groups of four, which reads ten index bytes; the shadow
      // variant adds one more fixed entry at the end.
      int size = 41;
      if (withShadow) {
         size++;
      }

      int[] colors = new int[size];
      colors[0] = 16711935;
      int end = colors.length;
      if (withShadow) {
         end--;
      }

      int out = 1;
      int in = 0;
      while (out < end) {
         // Each index byte picks a block of four consecutive colors in cachedSprites.
         int base = data[in] << 2;
         for (int k = 0; k < 4; k++) {
            colors[out + k] = cachedSprites[base + k];
         }
         out += 4;
         in++;
      }

      if (withShadow) {
         colors[colors.length - 1] = 4210761;
      }
      return colors;
   }

   private static void resetObjects() {
      // Drops the references in the old arrays before replacing them.
      if (objectDrawers != null) {
         for (int k = 0; k < objectDrawers.length; k++) {
            objectDrawers[k] = null;
         }
         objectDrawers = null;
         objectIds = null;
         objectKinds = null;
         objectX = null;
         objectY = null;
         for (int k = 0; k < objectSprites.length; k++) {
            objectSprites[k] = null;
         }
         objectSprites = null;
      }

      objectDrawers = new Animation[25];
      short[] ids = new short[25];
      objectIds = ids;
      int index = ids.length;
      while (--index >= 0) {
         ids[index] = -1;
      }
      // Kinds start at -1 like ids, so every slot begins empty.
      fillBytes(objectKinds = new byte[25], -1);
      objectX = new short[25];
      objectY = new short[25];
      objectSprites = new TextLabel[25];
   }

   public static void addObject(int id, int kind, int value) {
      short[] ids = objectIds;
      byte[] kinds = objectKinds;
      // Because used slots stay packed, the first empty slot is the end of the list, and checking
      // only the slots before it is enough to catch duplicates.
      for (int slot = 0; slot < 25; slot++) {
         if (ids[slot] == -1) {
            if (kind != 16) {
               for (int k = 0; k < slot; k++) {
                  if (ids[k] == id && kinds[k] == kind) {
                     return;
                  }
               }
               objectDrawers[slot] = Animation.load(drawKinds[kind]);
            } else {
               // Kind 16 is a text item showing value, with a horizontal offset of -6 to 5 when
               // nextRandom is non-negative and a vertical counter starting at 0. It skips the
               // duplicate check, so several can stack on one id.
               objectX[slot] = (short) (nextRandom() % 12 - 6);
               objectY[slot] = 0;
               objectSprites[slot] = TextFactory.formatInt(134, value);
            }
            ids[slot] = (short) id;
            kinds[slot] = (byte) kind;
            return;
         }
      }
   }

   public static void removeObject(int id, int kind) {
      for (int slot = 0; slot < 25; slot++) {
         // An id of -1000 matches every id of the given kind.
         if (objectKinds[slot] == kind && (objectIds[slot] == id || id == -1000)) {
            objectIds[slot] = -1;
            objectDrawers[slot] = null;
            objectKinds[slot] = -1;
            objectX[slot] = -1;
            objectY[slot] = -1;
            objectSprites[slot] = null;

            // Shifts the later entries left to keep the list packed; slot is then stepped back so
            // the entry moved into this slot is checked too.
            for (int k = slot; k < 24; k++) {
               objectIds[k] = objectIds[k + 1];
               objectDrawers[k] = objectDrawers[k + 1];
               objectKinds[k] = objectKinds[k + 1];
               objectX[k] = objectX[k + 1];
               objectY[k] = objectY[k + 1];
               objectSprites[k] = objectSprites[k + 1];
            }

            objectIds[24] = -1;
            objectDrawers[24] = null;
            objectSprites[24] = null;
            objectKinds[24] = -1;
            objectX[24] = -1;
            objectY[24] = -1;
            slot--;
         }
      }
   }

   public static void drawObjects(int id, int x, int y) {
      for (int slot = 0; slot < 25; slot++) {
         if (objectIds[slot] == id) {
            switch (objectKinds[slot]) {
            case 2:
               if (objectDrawers[slot] != null) {
                  // Kind 2 is drawn 10 pixels higher for ids below 21 whose player is linked.
                  if (id < 21 && units[id] != null && units[id].isLinked()) {
                     objectDrawers[slot].draw(x, y - 10);
                     break;
                  }
                  objectDrawers[slot].draw(x, y);
               }
               break;
            case 16: {
               // Text items sit at their stored horizontal offset, with a vertical offset that
               // interpolate derives from the item's objectY counter.
               int rise = 10 - interpolate(2, 0, 20, objectY[slot], 1100);
               TextFactory.drawText(x + objectX[slot], y + rise, objectSprites[slot], 0, 33);
               break;
            }
            default:
               if (objectDrawers[slot] != null) {
                  objectDrawers[slot].draw(x, y);
               }
               break;
            }
         }
      }
   }

   public static void loadFrame(int slot) {
      if (partBytesE[slot] == -1) {
         return;
      }
      // The slot's stored value provides the layout, the variant and the extra selector through
      // getFlag.
      byte layout = getFlag(partBytesE[slot], 4);
      byte variant = getFlag(partBytesE[slot], 0);
      byte flags = partBytesE[slot];
      frameIndex[slot][0] = 1;
      int[] parts = layoutTable[layout][variant];

      // Parts 0 to 8 map to frameIndex entries 1 to 9 through the slot's own frameTable, part 9
      // maps to entry 10 through extraFrames, and -1 marks an absent part.
      for (int k = 0; k < 9; k++) {
         if (parts[k] != -1) {
            frameIndex[slot][k + 1] = frameTable[slot][k][parts[k]];
         } else {
            frameIndex[slot][k + 1] = -1;
         }
      }

      if (parts[9] != -1) {
         frameIndex[slot][10] = extraFrames[parts[9]];
      } else {
         frameIndex[slot][10] = -1;
      }

      int extra;
      // An extra selector of 0 means no entry; any other value n picks animTable2 entry n-1.
      if ((extra = getFlag(flags, 5) - 1) != -1) {
         frameIndex[slot][11] = animTable2[slot][variant][extra];
         return;
      }
      frameIndex[slot][11] = -1;
   }

   public static short[] getFrameIndex(int slot) {
      // Returns the live array, so changes made through it alter the slot's state.
      return frameIndex[slot];
   }

   private static void releaseFrame(int slot) {
      for (int k = 0; k < 11; k++) {
         if (frameIndex[slot][k + 1] != -1) {
            releaseRange(frameIndex[slot][k + 1], imageOffsets[k]);
         }
      }
   }

   // Moves the valid entries of drawOrder to the front, leaving -1 gaps at the end.
   private static void compactPending() {
      short[] order = drawOrder;
      int length = order.length;
      // Keeps the valid entries in their order, for example [3,-1,-1,5] becomes [3,5,-1,-1].
      for (int k = 0; k < length; k++) {
         if (order[k] < 0) {
            for (int next = k + 1; next < length; next++) {
               short value;
               if ((value = order[next]) >= 0) {
                  order[k] = value;
                  order[next] = -1;
                  break;
               }
            }
         }
      }
   }

   public static void removePending(int value) {
      short[] order = drawOrder;
      int length = order.length;
      for (int k = 0; k < length; k++) {
         // Removes every occurrence of the value, not just the first.
         if (order[k] == value) {
            order[k] = -1;
         }
      }
      compactPending();
   }

   public static boolean testRecordFlag(int index, int mask) {
      // Tests the mask against the iconIds entry one past the index given by enemyIds.
      if ((mask & iconIds[enemyIds[index] + 1]) != 0) {
         return true;
      }
      return false;
   }

   private static short getRecordMinX(int actor) {
      return recordData[actorRecord[actor] + 5];
   }

   private static short getRecordMinY(int actor) {
      return recordData[actorRecord[actor]];
   }

   public static final short getRecordMaxX(int actor, int unused) {
      return recordData[actorRecord[actor] + 10];
   }

   public static void setActorFlag(int actor, boolean set) {
      if (set) {
         entityFlags[actor] |= 1;
         return;
      }
      entityFlags[actor] &= ~1;
   }

   // Writes the target tile (x, y) and facing of an actor's step into out.
   public static boolean computeActorMove(int actor, int step, byte[] out, int flags) {
      int dy = 0;
      int dx = 0;
      byte facing;
      if (actor < objectCount) {
         short record = actorRecord[actor];
         // Entry 1 of the record holds the step count; a step past it returns false and leaves out
         // untouched.
         if (step >= recordData[record + 1]) {
            return false;
         }

         // Each step is one short holding two signed bytes; mode bit 8 swaps which byte is dx.
         short offset = recordData[record + 11 + step];
         int bounds = entitySize[actor] & 0xffff;
         // Half the width comes from the low byte of actorBounds; shifting the high byte by 9
         // halves it as well.
         int halfWidth = (bounds & 0xff) >> 1;
         int halfHeight = (bounds & 0xff00) >> 9;
         if ((actorMode[actor] & 8) != 0) {
            dx = (byte) (offset >> 8 & 0xff);
            dy = (byte) offset;
         } else {
            dx = (byte) offset;
            dy = (byte) (offset >> 8 & 0xff);
         }

         // Facing 0 to 3 follows the dominant axis. For example, with halfWidth 8, halfHeight 4,
         // dx 3 and dy -2, dy is not positive but is at least -4, so dx > 0 gives facing 2.
         if (halfWidth > halfHeight) {
            if (dy > 0) {
               facing = 3;
            } else if (dy >= -halfHeight) {
               facing = dx > 0 ? (byte) 2 : (byte) 0;
            } else {
               facing = 1;
            }
         } else if (dx > 0) {
            facing = 2;
         } else if (dx < -halfWidth) {
            facing = 0;
         } else if (dy > 0) {
            facing = 3;
         } else {
            facing = 1;
         }
      } else {
         // Actors from lives3 on move one tile in a fixed direction per step, or two when flag bit
         // 0 is set. (step + 2) & 3 gives facings 2, 3, 0 and 1 for steps 0 to 3, matching the
         // record rule that dx > 0 means 2 and dy > 0 means 3.
         int distance = (flags & 1) == 0 ? 1 : 2;
         switch (step) {
         case 0:
            dx = distance;
            break;
         case 1:
            dy = distance;
            break;
         case 2:
            dx = -distance;
            break;
         case 3:
            dy = -distance;
            break;
         default:
            break;
         }
         facing = (byte) (step + 2 & 3);
      }

      // Adds the offset to the upper 16 bits of the actor position and truncates the result to a
      // byte.
      out[0] = (byte) ((posX[actor] >> 16) + dx);
      out[1] = (byte) ((posY[actor] >> 16) + dy);
      out[2] = facing;
      return true;
   }

	// ---------------- members from PMCanvas.java ----------------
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
// Static state and helpers for frame rendering, timing, a cached file reader over the bundled
// .bfc archives, and saving and loading of settings.

    /**
     * Runs one frame: it calls out to music, pending drawing and key state, then draws one step of
     * the transition while steps_available is false. Last, it flushes the buffer and waits so
     * frames stay at least 40 ms apart.
     */
    private static void renderFrame() {
        MusicPlayer.setEnabled();
        drawPending();
        catchUserInput();
        if (!m_keyIsDetected) {
            resetCounters2();
            resetFocus();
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
                capture_count += frameTime;
            } else {
                delay -= frameTime;
            }
            // When progress_increment is zero, progress is capped at the midpoint and queueRequest
            // is called with currentAnim and currentVersion. The second half can start only after
            // progress_increment becomes nonzero.
            if (progress_increment == 0 && animDirection > 1000) {
                animDirection = 1000;
                queueRequest(nextState, nextStateParam);
            }
            // Past 2000 the transition is over: steps_available stops further transition drawing
            // and paused is cleared.
            if (animDirection > 2000) {
                m_keyIsDetected = true;
                disabled = false;
            } else {
                switch (dialogChoice) {
                    // Covers the whole 320 by 240 screen in black and restores the caller's color
                    // afterwards.
                    case 0:
                        int orig = graphics.getColor();
                        graphics.setColor(0);
                        setClip(0, 0, 320, 240);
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
                        setClip(0, 0, 320, 240);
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
                    MusicPlayer.s_SoundPlayer.vibrate2(ms);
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
                    resultRegister = (resultRegister << 1) ^ m_crcPoly;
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
    private static short crc16(String name) {
        int crc = 0xFFFF;
        for (int i=0; i<name.length(); i++) {
            byte hiByte = (byte) (name.charAt(i) >> 8);
            crc = (crcTable[(hiByte ^ (crc >> 8)) & 0xFF] ^ (crc << 8)) & 0xFFFF;
            byte loByte = (byte) name.charAt(i);
            crc = (crcTable[(loByte ^ (crc >> 8)) & 0xFF] ^ (crc << 8)) & 0xFFFF;
        }
        return (short)crc;
    }

    /**
     * Tries the archives first. If no entry matches the hashed name, it reads the plain resource
     * "/" plus the name instead.
     */
    public static byte[] readResource(String name) {
        byte[] bytes = readFileBytes(crc16(name));
        if (bytes == null) {
            return readStreamFully(name, null, null, null);
        }
        return bytes;
    }

    /**
     * Fills a 2048-byte buffer one byte at a time; when it is full, it doubles the buffer and
     * recurses. The first exception, normally end of stream, stops the read, and the bytes so far
     * are copied out exactly. A 3000-byte resource fills 2048 bytes, recurses into 4096 and
     * returns 3000. A missing resource gives a zero-length array.
     */
    private static byte[] readStreamFully(String name, byte[] prevBuf, InputStream is, DataInputStream dis) {
        if (dis == null || is == null) {
            is = name.getClass().getResourceAsStream("/" + name);
            dis = new DataInputStream(is);
        }
        byte[] buf;
        int i;
        if (prevBuf == null) {
            buf = new byte[2048];
            i = 0;
        } else {
            i = prevBuf.length;
            buf = new byte[prevBuf.length << 1];
            System.arraycopy(prevBuf, 0, buf, 0, prevBuf.length);
        }
        try {
            for (; i < buf.length; i++) {
                buf[i] = dis.readByte();
            }
            return readStreamFully(name, buf, is, dis);
        } catch (Exception e) {

            final byte[] result = new byte[i];
            for (int k = 0; k < i; k++) {
                result[k] = buf[k];
            }
            try {
                dis.close();
            } catch (Exception e2) {}
            return result;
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
                pickRandomId();
            }
            if (currentTimeMillis - nextNoteStep >= 200L) {
                nextNoteStep = currentTimeMillis;
                graphics.setColor(9266272);
                fillRect(0, 0, 320, 240);
                sprites2[menuSpeed] = buttons[animFrame3];
                if (loading) {
                    drawMessageBox(266, menuSpeed - 50, hintIcon, 3);
                }
                else {
                    drawLabel(27, 108, 266, 24, menuSpeed - 50, 2);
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
                int toSkip = fileOffsets2[fileIdx] - fileOffset;
                if (cachedMode) {
                    cachePos += toSkip;
                }
                else {
                    // fileOffset moves to the target first, and the loop repeats because skip may
                    // skip fewer bytes than asked.
                    fileOffset += toSkip;
                    try {
                        while (toSkip > 0) {
                            toSkip -= (int)fileStream.skip(toSkip);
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
                int toSkip = fileOffsets2[fileIdx];
                while (toSkip > 0) {
                    toSkip -= (int)fileStream.skip(toSkip);
                }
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
    private static byte[] readInto(byte[] buf, int offset, int desireLength) {
        if (cachedMode) {
            System.arraycopy(entryCache[currentEntry], cachePos, buf, 0, desireLength);
            cachePos += desireLength;
            return buf;
        }
        fileOffset += desireLength;
        try {
            while (desireLength > 0) {
                final int read = fileStream.read(buf, offset, desireLength);
                desireLength -= read;
                offset += read;
            }
            return buf;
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
            final short value = (short)((entryCache[currentEntry][cachePos] << 8) | (entryCache[currentEntry][cachePos + 1] & 0xFF));
            cachePos += 2;
            return value;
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
            final int value = ((entryCache[currentEntry][cachePos] & 0xFF) << 24) | ((entryCache[currentEntry][cachePos + 1] & 0xFF) << 16) | ((entryCache[currentEntry][cachePos + 2] & 0xFF) << 8) | (entryCache[currentEntry][cachePos + 3] & 0xFF);
            cachePos += 4;
            return value;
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
        final byte[] record = new byte[length];
        int pos = 0;
        record[pos++] = currentSlot;
        record[pos++] = (byte)(musicOn ? 1 : 0);
        record[pos++] = (byte)(firstRun ? 1 : 0);
        record[pos++] = (byte)(vibrateOn ? 1 : 0);
        int flagsALen;
        if (frameFlagsA == null) {
            flagsALen = 0;
        }
        else {
            flagsALen = frameFlagsA.length;
        }
        record[pos++] = (byte)flagsALen;
        record[pos++] = (byte)(flagsALen >> 8);
        record[pos++] = (byte)(flagsALen >> 16);
        // Stores the length low byte first, so 30 is written as 30, 0, 0, 0.
        record[pos++] = (byte)(flagsALen >>> 24);
        for (int i = 0; i < flagsALen; ++i) {
            record[pos++] = frameFlagsA[i];
        }
        int bufferLen;
        if (byteBuffer == null) {
            bufferLen = 0;
        }
        else {
            bufferLen = byteBuffer.length;
        }
        record[pos++] = (byte)bufferLen;
        record[pos++] = (byte)(bufferLen >> 8);
        record[pos++] = (byte)(bufferLen >> 16);
        record[pos++] = (byte)(bufferLen >>> 24);
        for (int j = 0; j < bufferLen; ++j) {
            record[pos++] = byteBuffer[j];
        }
        int slotUsedLen;
        if (slotUsed == null) {
            slotUsedLen = 0;
        }
        else {
            slotUsedLen = slotUsed.length;
        }
        record[pos++] = (byte)slotUsedLen;
        record[pos++] = (byte)(slotUsedLen >> 8);
        record[pos++] = (byte)(slotUsedLen >> 16);
        record[pos++] = (byte)(slotUsedLen >>> 24);
        for (int k = 0; k < slotUsedLen; ++k) {
            // Each boolean is stored as 1 or 0, and loadState treats only 1 as true.
            record[pos++] = (byte)(slotUsed[k] ? 1 : 0);
        }
        int slotItemsLen;
        if (slotItems == null) {
            slotItemsLen = 0;
        }
        else {
            slotItemsLen = slotItems.length;
        }
        record[pos++] = (byte)slotItemsLen;
        record[pos++] = (byte)(slotItemsLen >> 8);
        record[pos++] = (byte)(slotItemsLen >> 16);
        record[pos++] = (byte)(slotItemsLen >>> 24);
        for (int m = 0; m < slotItemsLen; ++m) {
            // Each short is written low byte first, so 0x0102 is stored as 2, 1.
            record[pos++] = (byte)slotItems[m];
            record[pos++] = (byte)(slotItems[m] >> 8);
        }
        // Written under saveName, the same name loadState reads back.
        saveRecord(record, saveName);
    }

    /**
     * Parses fields in the same order saveState writes them. It returns false when there is no
     * record or when any index runs past the array; fields parsed before such a failure keep their
     * new values.
     */
    private static boolean loadState() {
        final byte[] record = readRecord(saveName);
        if (record == null) {
            return false;
        }
        int pos = 0;
        try {
            currentSlot = record[pos++];
            musicOn = (record[pos++] == 1);
            firstRun = (record[pos++] == 1);
            vibrateOn = (record[pos++] == 1);
            // Rebuilds the little-endian length, so bytes 30, 0, 0, 0 give 30.
            final int flagsALen = (record[pos] & 0xFF) + ((record[pos + 1] << 8) & 0xFF00) + ((record[pos + 2] << 16) & 0xFF0000) + ((record[pos + 3] << 24) & 0xFF000000);
            pos += 4;
            frameFlagsA = null;
            // A zero length leaves frameFlagsA null, while slotUsed and slotItems below become
            // empty arrays. saveState writes null and empty both as length 0.
            if (flagsALen > 0) {
                frameFlagsA = new byte[flagsALen];
                for (int i = 0; i < flagsALen; ++i) {
                    frameFlagsA[i] = record[i + pos];
                }
                pos += flagsALen;
            }
            final int bufferLen = (record[pos] & 0xFF) + ((record[pos + 1] << 8) & 0xFF00) + ((record[pos + 2] << 16) & 0xFF0000) + ((record[pos + 3] << 24) & 0xFF000000);
            pos += 4;
            byteBuffer = null;
            if (bufferLen > 0) {
                byteBuffer = new byte[bufferLen];
                for (int j = 0; j < bufferLen; ++j) {
                    byteBuffer[j] = record[pos + j];
                }
                pos += bufferLen;
            }
            final int slotUsedLen = (record[pos] & 0xFF) + ((record[pos + 1] << 8) & 0xFF00) + ((record[pos + 2] << 16) & 0xFF0000) + ((record[pos + 3] << 24) & 0xFF000000);
            pos += 4;
            slotUsed = new boolean[slotUsedLen];
            if (slotUsedLen > 0) {
                for (int k = 0; k < slotUsedLen; ++k) {
                    slotUsed[k] = (record[pos + k] == 1);
                }
                pos += slotUsedLen;
            }
            final int slotItemsLen = (record[pos] & 0xFF) + ((record[pos + 1] << 8) & 0xFF00) + ((record[pos + 2] << 16) & 0xFF0000) + ((record[pos + 3] << 24) & 0xFF000000);
            pos += 4;
            slotItems = new short[slotItemsLen];
            if (slotItemsLen > 0) {
                for (int m = 0; m < slotItemsLen; ++m) {
                    // Rebuilds each short low byte first, so bytes 2, 1 give 0x0102.
                    slotItems[m] = (short)((record[pos + (m << 1)] & 0xFF) + ((record[pos + (m << 1) + 1] << 8) & 0xFF00));
                }
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
}

/*
 * Drives the game from a thread started by startGame. run loops until activeState is -1, on each
 * pass showing a pause screen while paused, switching states through handleEvent with an exit call
 * followed by an enter call, or ticking the active state. Key events become bit masks through
 * keyMask: keyPressed and keyReleased only update the live and pending-release bits, advanceInput
 * turns those into a current and a previous snapshot, and isKeyDown and isKeyPressed read the
 * snapshots. Sound ids are registered on the first play, and event numbers map onto them.
 * findNearestTarget picks the closest flagged entity ahead of a facing vector and stores a
 * fixed-point pull toward it, which resetSelection clears.
 */
package unnamed;

import dk.PMMIDlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// This file holds one section of the GameScreen class; the other sections live in other files.
// It covers key handling, sound calls, motion and selection resets, target search and the main loop.
// Members used here that are declared in other sections:
// private static void handleEvent(int a, int b)
// private static void loadIndex()
// private static void clearPendingDraws()
// public static void updateShiftOffsets(int x, int y)
// public static final int fixedMul(int a, int b)
// public static final int fixedDiv(int a, int b)
// private static void resetLayout()
public final class GameScreen extends GameCanvas implements Runnable {
   /**
    * Set by the constructor to the most recently built GameScreen; run calls flushGraphics through
    * it because run's helpers are static.
    */
   private static GameScreen instance;
   public static PMMIDlet midlet;
   /**
    * Key bits held at the latest advanceInput; isKeyDown reads this for masks without the top bit.
    */
   private static int flagsA;
   /**
    * Copy of flagsA from the advanceInput before, taken before flagsA is refreshed; isKeyPressed
    * needs both to detect a fresh press.
    */
   private static int flagsB;
   /**
    * Live key bits: keyPressed ORs bits in as events arrive, advanceInput copies them to flagsA
    * and then drops released bits, and hideNotify and clearInput zero them.
    */
   public static int tickCount;
   /**
    * Bits to drop from tickCount at the next advanceInput; keyReleased adds the released key, and
    * keyPressed adds the soft-key bits at once so they last a single snapshot.
    */
   private static int lastKey;
   /**
    * Current snapshot of a second key channel, tested when a mask passed to isKeyDown or
    * isKeyPressed has its top bit set; advanceInput loads it from currentLevelIndex.
    */
   private static int levelIndex;
   /**
    * Value of levelIndex before the last advanceInput, the earlier side of the top-bit branch in
    * isKeyPressed.
    */
   private static int phase;
   private static int currentLevelIndex;
   private static int scrollOffset;
   private static short[][] keyCodeMap;
   private static Graphics screenGraphics;
   public static Graphics graphics;
   /**
    * Becomes true once registerSounds has run, so playSoundChannel registers the sound ids only on
    * its first call.
    */
   private static boolean pauseRequested;
   /**
    * Two empty lists, one per group, from which playSfxForEvent picks for event 4.
    */
   private static final int[][] emptyPairs;
   /**
    * Camera position in 16.16 fixed point; setScrollPosition derives it and resetMotion zeroes it.
    */
   private static int cameraX;
   private static int cameraY;
   private static boolean dirtyFlag3;
   private static short currentIndex;
   /**
    * Value that saveAndSetDirection moves into currentIndex, leaving -8 behind as a marker that it
    * has been taken.
    */
   private static short direction;
   private static boolean directionSaved;
   private static int frameCounter;
   private static int jumpTimer;
   private static int cursorDelay;
   private static int flashTimer;
   /**
    * playerX and openScene hold the player position in 16.16 fixed point; findNearestTarget shifts
    * them right by 16 for pixel distances.
    */
   private static int playerX;
   private static int openScene;
   /**
    * Target point in 16.16, set by findNearestTarget when it finds a target.
    */
   private static int anchorX;
   private static int anchorY;
   /**
    * Per-axis pull toward the selected target, produced by findNearestTarget and cleared by
    * resetSelection.
    */
   private static int accelX;
   private static int accelY;
   /**
    * Facing vector for the target search; when both are zero findNearestTarget selects nothing.
    */
   private static int homeX;
   private static int homeY;
   private static boolean dirtyFlag;
   /**
    * Entity index chosen by findNearestTarget, or -1 when there is none; getTargetIndex returns
    * it.
    */
   private static short selectedSlot;
   /**
    * heldItems and loadedChunk hold the pixel coordinates of the best target found so far during
    * findNearestTarget.
    */
   private static int heldItems;
   private static int loadedChunk;
   private static int cooldown;
   private static short cursorIndex;
   private static boolean inMenu;
   private static int cursorIndex2;
   private static boolean hintShown;
   private static short charX;
   private static short charY;
   /**
    * Ring of Animation slots that getSprite hands to ImageDrawer.loadSprite; actorCount is the
    * slot used last.
    */
   private static Animation[] actorPool;
   private static int actorCount;
   /**
    * Set after the first pause screen loads the index and initialises ImageDrawer, so that work
    * happens once.
    */
   private static boolean assetsLoaded2 = false;
   public static byte[] levelData;
   private static byte cursorX;
   public static byte difficulty3;
   public static byte currentMusic;
   private static short[] levelSlots;
   public static int score;
   public static short cursorX2;
   public static short cursorY2;
   public static byte[] keyBuffer;
   /**
    * Reused two-element vectors for the dot product in findNearestTarget: scratchPos holds the
    * facing, scratchVel the offset to a candidate.
    */
   private static int[] scratchPos;
   private static int[] scratchVel;
   /**
    * Sprites reached by negative ids in getSprite, ids -50 to -41 mapping to slots 0 to 9.
    */
   private static Animation[] activeSprites;
   private static int lastMenu;
   private static boolean inMenuFlag;
   private static int[][] menuItemIds;
   private static short[] iconIds2;
   private static boolean advancedMode;
   private static int[] frameIdsA;
   private static int[] frameIdsB;
   private static short[][][] paletteTable;
   private static short[] colorKeys;
   private static int[] colorValues;
   private static int[][] rowCounts;
   private static int[][] activeLabels;
   private static int[][] buttonIdsB;
   private static int cursorRow;
   private static int cursorCol;
   private static short[][] colorTable;
   private static boolean hasMessage;
   private static short messageId;
   private static int messageTimer;
   private static Animation currentSprite;
   private static Effect currentMenu;
   private static short[] itemIdsA;
   private static short[] itemIdsB;
   private static short[] colorIndex;
   private static short[] itemIdsD;
   private static byte[] flagsA3;
   private static byte[] flagsB2;
   private static byte[] flagsC;
   private static InputBox inputHandler;
   private static Object[] moreGamesItems;
   private static boolean moreGamesInit;
   private static boolean inputFlag;
   public static boolean busy;
   private static boolean canInput;
   private static int[] sideLevelsA;
   private static int[] sideLevelsB;
   private static short[] pathX;
   private static short[] pathY;
   private static short[] bitMasks;
   private static short[] bitShifts;
   private static byte[] baseSlot;
   public static byte[] colorTable2;
   private static short[] blockedIds;
   private static short[] frameTable;
   private static short[] bonusIds;
   private static boolean[] bonusFlags;
   private static byte[][] dirDeltaX;
   private static byte[][] colBonus;
   private static byte[][][] cellBonus;
   private static byte[][] lineBonus;
   private static short[] iconIds3;
   private static int[] listWeightsA;
   private static int[] listWeightsB;
   private static int[] plusRewards;
   private static int[] bottomIds;
   private static int[] baseIds;
   private static short[] infoBuffer;
   private static short[] scrollSpeeds;
   private static int[][] slotMapA;
   private static int[][] slotMapB;
   private static final short[] itemClasses;
   private static short[][][] frameRects;
   private static short[] extraFrames;
   private static short[][][] animFrames;
   private static int[][][] animOffsets;
   public static short[] paletteA;
   public static short[] paletteB2;
   public static int stage;
   public static int baseIndex;
   private static short[] entityFlagsB;
   private static short[] directionFlags;
   public static int[] baseX;
   public static int[] baseY;
   public static short[] entityPosX;
   public static short[] entityPosY;
   private static short[] entityKinds;
   private static short[] drawOrder;
   public static int dirtyFlags;
   private static short[] dataTable;
   public static byte choiceIndex;
   private static byte defaultMoveMask;
   public static byte optionIndex;
   public static byte itemIndex;
   public static byte npcIndex;
   private static int sceneIndex;
   public static byte dialogIndex;
   public static byte dialogPage;
   private static short[] bossFrames;
   public static short[][] animations;
   private static short[] hiddenIds;
   private static short[] paletteB;
   public static int currentState;
   /**
    * When true, run leaves activeState, records it in previousState and enters nextState on its
    * next pass, then clears this flag.
    */
   private static boolean firstFrame;
   private static int previousState;
   /**
    * State ticked by run; it is -2 before the first switch, and -1 stops the loop and exits the
    * MIDlet.
    */
   public static int activeState;
   private static int nextState;
   /**
    * While true, run draws the pause screen instead of ticking the state; hideNotify sets it.
    */
   public static boolean paused;
   private static boolean recordingEnabled;
   private static DataInputStream recordStream;
   private static boolean inNameEntry;
   private static int recordIndex;
   private static int currentFile;
   private static int currentEntry;
   private static int cachePos;
   private static int crcPoly;
   private static int[] crcTable2;
   private static String recordStoreName;
   private static int[] cacheKeysA;
   private static int[] cacheKeysB;
   private static byte[][] frameData;
   private static byte[] frameFlagsA;
   private static int[] frameCountsA;
   private static int[] frameOffsetsA;
   private static int cacheNext;

   static {
      midlet = null;
      flagsA = 0;
      flagsB = 0;
      tickCount = 0;
      lastKey = 0;
      levelIndex = 0;
      phase = 0;
      currentLevelIndex = 0;
      scrollOffset = 0;
      // Row r gives bit 1 << r: row 0 (key 5, codes -6 and -5) gives 1, row 1 (key 0) gives 2, row
      // 2 (-7) gives 4, rows 3 to 6 (4 or -3, 6 or -4, 2 or -1, 8 or -2) give 8 to 64, and keys 1,
      // 3, 7 and 9 give 128 to 1024. Codes 48 to 57 are the digit keys.
      keyCodeMap = new short[][]{{53, -6, -5}, {48}, {-7}, {52, -3}, {54, -4}, {50, -1}, {56, -2}, {49}, {51}, {55}, {57}};
      pauseRequested = false;
      emptyPairs = new int[][]{new int[0], new int[0]};
      levelSlots = new short[24];
      keyBuffer = new byte[16];
      scratchPos = new int[2];
      scratchVel = new int[2];
      activeSprites = new Animation[10];
      lastMenu = -1;
      inMenuFlag = false;
      menuItemIds = new int[][]{{0, 1, 2, 3, 4, 5}, {6, 7}, {8, 9}};
      iconIds2 = new short[]{231, 232, 233, 234, 235, 237};
      advancedMode = false;
      frameIdsA = new int[]{796, 802, 800, 798, 804, 806, 808, 810, 812, 814, 816, 818};
      frameIdsB = new int[]{797, 803, 801, 799, 805, 807, 809, 811, 813, 815, 817, 819};
      paletteTable = new short[][][]{{{0, 768, -1}, {0, 768, 768}, {0, 768, 769}, {0, 768, 770}}, {{0, 750, -1}, {0, 750, 750}, {0, 750, 751}, {0, 750, 752}}};
      colorKeys = new short[]{768, 769, 770, 750, 751, 752};
      colorValues = new int[]{1044735, 0, 6813311, 0, 10439156, 0, 15158900, 0};
      rowCounts = new int[][]{{0, 1}, {0, 1, 2, 3}};
      activeLabels = new int[][]{{820, 822}, {824, 826, 828, 830}, {834, 836, 838, 840}};
      buttonIdsB = new int[][]{{821, 823}, {825, 827, 829, 831}, {835, 837, 839, 841}};
      cursorRow = -1;
      cursorCol = -1;
      colorTable = new short[][]{{-13501, -1, -3130, -1, 169, -1, -5088, -1}, {24575, -1, -23296, -1, -6299, -1, 20268, -1}};
      hasMessage = false;
      messageId = 0;
      messageTimer = 0;
      currentSprite = null;
      currentMenu = null;
      itemIdsA = new short[]{110, 111, 216, 217, 112, 113};
      itemIdsB = new short[]{255, 257};
      colorIndex = new short[]{255, 0, 257, 0, 210, 0, 211, 0};
      itemIdsD = new short[]{256, 258};
      flagsA3 = new byte[]{0, 2};
      flagsB2 = new byte[]{1, -1, 1, -1, 0, -1, 0};
      flagsC = new byte[]{0, 2};
      inputHandler = null;
      moreGamesItems = null;
      moreGamesInit = true;
      inputFlag = false;
      busy = false;
      canInput = true;
      sideLevelsA = new int[]{670, 668, 669};
      sideLevelsB = new int[]{673, 674, 671, 672};
      pathX = new short[]{268, 269, 270};
      pathY = new short[]{271, 272, 273};
      bitMasks = new short[]{1, 14, 48, 192, 1792, 14336};
      bitShifts = new short[]{0, 1, 4, 6, 8, 11};
      baseSlot = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
      colorTable2 = new byte[]{1, 2, 4};
      blockedIds = new short[]{0, 0, 0, 0, 1, 1, 15, 31, 0, 2, 0, 15, 63, 0, 0, 57, 125, 8, 255, 0, 0};
      frameTable = new short[]{6, 5, 7, 4, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168};
      bonusIds = new short[]{157, 158, 159, 160};
      bonusFlags = new boolean[]{true, false, true, true, true, true, true, true, true, true, false, false, true, true, true, true, true, true, true, false, false, false, true, true, true, true, true, true, false, false, false, false, false, true, true, true};
      dirDeltaX = new byte[][]{{0, -3, 3, 0}, {-3, 0, 0, 3}, {0, 3, 0, -3}, {3, 0, -3, 0}};
      colBonus = new byte[][]{{2, 1, 0}, {1, 2, 1}, {0, 1, 2}};
      cellBonus = new byte[][][]{{{1, 0, 0}, {2, 1, 0}, {3, 2, 1}}, {{0, 1, 0}, {1, 2, 1}, {2, 3, 2}}, {{0, 0, 1}, {0, 1, 2}, {1, 2, 3}}};
      lineBonus = new byte[][]{{1, 0, -1}, {0, 1, 0}, {-1, 0, 1}};
      iconIds3 = new short[]{259, 260, 261, 262, 263, 264, 265, 266, 267};
      listWeightsA = new int[]{-100, -50, 0, 50, 120};
      listWeightsB = new int[]{0, 50, 120};
      plusRewards = new int[]{4, 5, 6};
      bottomIds = new int[]{7, 8, 9};
      baseIds = new int[]{844, 1852, 2860};
      infoBuffer = new short[]{0, 0};
      scrollSpeeds = new short[]{336, 339, 338, 337, 340, 341, 343, 344, 345, 346, 347, 348};
      slotMapA = new int[][]{{11, 0, 14, 15, 13}, {7, 6, 5, 4}, {16, 17, 18, 19}, {20, 21, 22, 23}, {24, 25, 26, 27}, {28, 29, 30, 31}, {-1}, {32, 33, 34, 35}, {36, 37, 38, 39}, {-1}};
      slotMapB = new int[][]{{11, 0, 14, 15, 13}, {-1}, {40, 41, 42, 43}, {44, 45, 46, 47}, {68, 69, 70, 71}, {48, 49, 50, 51}, {52, 53, 54, 55, 10, 3, 8, 11, 12, 0, 1, 2}, {56, 57, 58, 59}, {60, 61, 62, 63}, {64, 65, 66, 67, 10, 3, 8, 11, 12, 0, 1, 2}};
      itemClasses = new short[]{-17016, -8441, 14277, -24285, 23204, 13643, -3269, 29825, -19555, -8281, -31063, -20770, 9195, -1343, -15752, 18517, 14221, 13638, -5914, 32354};
      frameRects = new short[][][]{{{844, 952}, {1060, 1104}, {1262, 1281, 1300}, {1319, 1345}, {1371, 1425, 1479}, {1592, 1657, 1722, 1787}, {1533}, {1534}, {1587}}, {{1852, 1960}, {2068, 2112}, {2270, 2289, 2308}, {2327, 2353}, {2379, 2433, 2487}, {2600, 2665, 2730, 2795}, {2541}, {2542}, {2595}}, {{2860, 2968}, {3076, 3120}, {3278, 3297, 3316}, {3335, 3361}, {3387, 3441, 3495}, {3608, 3673, 3738, 3803}, {3549}, {3550}, {3603}}};
      extraFrames = new short[]{842, -1, -1, 843};
      animFrames = new short[][][]{{{1148, 1167, 1186}, {1205, 1224, 1243}}, {{2156, 2175, 2194}, {2213, 2232, 2251}}, {{3164, 3183, 3202}, {3221, 3240, 3259}}};
      animOffsets = new int[][][]{{{-1, 1, -1, 1, 1, 3, -1, -1, -1, -1}, {-1, 1, -1, 0, 0, 1, -1, 0, -1, -1}}, {new int[0], new int[0]}, {{1, 0, -1, 1, 2, 2, -1, -1, -1, -1}, {0, 0, -1, 0, 0, 0, -1, 0, -1, -1}}, {new int[0], new int[0]}, {{-1, 1, 2, 1, 1, 3, -1, -1, 0, 3}, {-1, 1, 2, 0, 0, 1, -1, 0, 0, 3}}, {new int[0], new int[0]}, {{1, 0, 1, 1, 2, 2, -1, -1, 0, 0}, {0, 0, 1, 0, 0, 0, -1, 0, 0, 0}}, {new int[0], new int[0]}};
      paletteA = new short[]{844, 1060, 1281, 1319, 1371, 1592, 1533, 1534, 1587, 842, 1205};
      paletteB2 = new short[]{108, 44, 19, 26, 54, 65, 1, 53, 5, 1, 19};
      choiceIndex = -1;
      defaultMoveMask = 127;
      optionIndex = -1;
      itemIndex = -1;
      npcIndex = -1;
      sceneIndex = 0;
      bossFrames = new short[]{-9459, 602, 29703};
      animations = new short[][]{{14, 16, 30, 0}, {2, 50, 0, 76, 11, -4}};
      hiddenIds = new short[]{0, 14, 1, 13, 2, 36};
      paletteB = new short[]{140, 141, 142, 143, 144, 145, 146};
      currentState = -1;
      firstFrame = true;
      activeState = -2;
      recordingEnabled = true;
      recordStream = null;
      inNameEntry = false;
      recordIndex = -1;
      currentFile = -1;
      currentEntry = -1;
      cachePos = 0;
      crcPoly = 4129;
      crcTable2 = new int[256];
      recordStoreName = "PMDATA";
      cacheKeysA = new int[14];
      cacheKeysB = new int[14];
      frameData = new byte[14][];
      frameFlagsA = new byte[14];
      frameCountsA = new int[14];
      frameOffsetsA = new int[14];
      cacheNext = 10;
   }

   /**
    * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased, which
    * feed the key masks.
    */
   public GameScreen() {
      super(false);
      this.setFullScreenMode(true);
      instance = this;
   }

   /**
    * Drops all held keys and enters the pause screen when the canvas is hidden, stopping and
    * releasing audio; the resume branch in run starts the music again.
    */
   public final void hideNotify() {
      tickCount = 0;
      paused = true;
      GameLoop.stopAll();
      GameLoop.release();
      GameLoop.stopAll();
   }

   public final void showNotify() {
   }

   /**
    * Keeps the MIDlet for the final exit call and runs the main loop on a new thread at normal
    * priority, 5.
    */
   public final void startGame(PMMIDlet owner) {
      midlet = owner;
      Thread thread;
      (thread = new Thread(this)).setPriority(5);
      thread.start();
   }

   /**
    * On each pass the loop either shows the pause screen, performs a pending state switch, or
    * ticks the active state through handleEvent with phase 1, and it continues until activeState
    * becomes -1.
    */
   public final void run() {
      screenGraphics = this.getGraphics();
      graphics = screenGraphics;
      // The clip covers the full 240 by 320 screen, the same area that the pause screen fills and
      // resetClip restores.
      setClip(0, 0, 240, 320);
      setPending(8, 0);
      paused = false;

      do {
         if (paused) {
            // Loading happens on the first pause only; assetsLoaded2 stops it from repeating.
            if (!assetsLoaded2) {
               loadIndex();
               ImageDrawer.init();
               assetsLoaded2 = true;
            }

            graphics.setColor(0);
            fillRect(0, 0, 240, 320);
            graphics.setColor(13548469);
            fillRect(0, 140, 240, 40);
            int textIndex;
            // A negative selection is clamped to text 0, so the pause message always has a valid
            // index.
            if ((textIndex = Input.getSelected()) < 0) {
               textIndex = 0;
            }

            ImageDrawer.drawText(120, 160, ImageDrawer.getText(textIndex, 1), 1, 3);
            // Resume on a fresh press of key bit 1 unless the left soft key is held
            if (!paused || isKeyPressed(1) && !isKeyDown(2048)) {
               paused = false;
               clearInput();
               resetLayout();
               // Music id 1 restarts looping (-1) only in state 1 when inMenuFlag is off, state 7
               // when lastMenu is 2 or more, state 9 when advancedMode is off, and states 10, 11
               // and 12; all other states resume silent.
               if (activeState == 1) {
                  if (!inMenuFlag) {
                     playSoundChannel(1, -1);
                  }
               } else if (activeState == 7) {
                  if (lastMenu >= 2) {
                     playSoundChannel(1, -1);
                  }
               } else {
                  int replayMusic = activeState != 9 || advancedMode ? 0 : 1;
                  if (activeState == 11 || activeState == 10 || replayMusic != 0 || activeState == 12) {
                     playSoundChannel(1, -1);
                  }
               }
            }

            // Queued draws are cleared, the buffer is shown, and the key snapshots advance so the
            // next pass sees this frame's presses.
            clearPendingDraws();
            ((GameCanvas)instance).flushGraphics();
            advanceInput();
         } else if (firstFrame) {
            handleEvent(activeState, 2);
            previousState = activeState;
            firstFrame = false;
            handleEvent(activeState = nextState, 0);
            // Clearing input stops a key that triggered the switch from counting as a press in the
            // new state.
            clearInput();
         } else {
            handleEvent(activeState, 1);
         }
      } while(activeState != -1);

      // Reached once a state sets activeState to -1: audio is stopped and freed before the MIDlet
      // exits.
      GameLoop.stopAll();
      GameLoop.release();
      midlet.exit();
   }

   /**
    * Shifts the key channels by one frame: the previous snapshot keeps the old current one, the
    * current one takes the live bits, and only then are released keys removed, so a key pressed
    * and released between two calls still shows for one frame. Example: key 5 pressed and released
    * sets bit 1 in tickCount and lastKey; flagsA becomes 1, then tickCount returns to 0.
    */
   private static void advanceInput() {
      // A 5 ms sleep paces the loop and gives other threads time to run.
      sleepFor(5L);
      flagsB = flagsA;
      flagsA = tickCount;
      tickCount &= ~lastKey;
      lastKey = 0;
      phase = levelIndex;
      levelIndex = currentLevelIndex;
      currentLevelIndex = currentLevelIndex;
      scrollOffset = 0;
   }

   /**
    * Returns 1 << row for the first row of keyCodeMap that contains the code, or 1 << 30 for any
    * unlisted code, a bit that no listed key sets. Example: -3 is in row 3, giving 8.
    */
   private static int keyMask(int keyCode) {
      for (int row = 0; row < keyCodeMap.length; ++row) {
         for (int col = 0; col < keyCodeMap[row].length; ++col) {
            if (keyCode == keyCodeMap[row][col]) {
               return 1 << row;
            }
         }
      }

      return 1073741824;
   }

   /**
    * The text input box gets the key first, but only in state 14 while not paused or busy;
    * inputFlag records whether it has finished.
    */
   protected final void keyPressed(int keyCode) {
      if (inputHandler != null && canInput && activeState == 14 && !paused && !busy && inputHandler.handleKey(keyCode) == 1) {
         inputFlag = inputHandler.isDone();
      }

      tickCount |= keyMask(keyCode);
      super.keyPressed(keyCode);
      // Code -6 also sets 2048 and -7 sets 4096, and both are queued in lastKey, so those bits
      // last only until the next advanceInput; -7 also queues its own bit 4. Because -6 sets bit 1
      // together with 2048, the pause screen does not resume on it.
      if (keyCode == -6) {
         lastKey |= 2048;
         tickCount |= 2048;
      }

      if (keyCode == -7) {
         lastKey = lastKey | 4 | 4096;
         tickCount |= 4096;
      }

   }

   /**
    * Only queues the bit; tickCount keeps it until the next advanceInput has recorded it.
    */
   protected final void keyReleased(int keyCode) {
      lastKey |= keyMask(keyCode);
      super.keyReleased(keyCode);
   }

   /**
    * A mask with the top bit set tests levelIndex with that bit removed; otherwise it tests
    * flagsA. The result is true if any bit of the mask is held.
    */
   private static boolean isKeyDown(int mask) {
      if ((mask & -2147483648) != 0) {
         if ((levelIndex & (mask &= 2147483647)) > 0) {
            return true;
         }
      } else if ((flagsA & mask) != 0) {
         return true;
      }

      return false;
   }

   /**
    * True only when a mask bit is set in the current snapshot and none of the mask's bits was set
    * in the previous one, so holding one key of a group blocks presses of the others in that
    * group.
    */
   private static boolean isKeyPressed(int mask) {
      int bits;
      if ((mask & -2147483648) != 0) {
         if ((levelIndex & (bits = mask & 2147483647)) != 0 && (phase & bits) == 0) {
            return true;
         }
      } else if ((flagsA & mask) != 0 && (flagsB & mask) == 0) {
         return true;
      }

      return false;
   }

   /**
    * Zeroes every key channel and snapshot, so no key counts as held or newly pressed until new
    * events arrive.
    */
   private static void clearInput() {
      flagsA = 0;
      flagsB = 0;
      tickCount = 0;
      lastKey = 0;
      levelIndex = 0;
      phase = 0;
      currentLevelIndex = 0;
      scrollOffset = 0;
   }

   private static void setDrawColor(int color) {
      graphics.setColor(color);
   }

   private static void fillRect(int x, int y, int width, int height) {
      graphics.fillRect(x, y, width, height);
   }

   private static void drawRectOutline(int x, int y, int width, int height) {
      graphics.drawRect(x, y, width, height);
   }

   private static void drawLine(int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   private static void setClip(int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }

   private static void resetClip() {
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Registers fourteen sound ids with their resource names, each with the same third argument of
    * 1.
    */
   private static void registerSounds() {
      GameLoop.register(1, "main_menu_music", 1);
      GameLoop.register(0, "ui_toggle", 1);
      GameLoop.register(6, "sfx_bad_stuff", 1);
      GameLoop.register(12, "sfx_bell", 1);
      GameLoop.register(14, "sfx_complete_chapter", 1);
      GameLoop.register(8, "sfx_crafting", 1);
      GameLoop.register(10, "sfx_drama", 1);
      GameLoop.register(7, "sfx_fighting_cheer", 1);
      GameLoop.register(3, "sfx_lose_minigame", 1);
      GameLoop.register(5, "sfx_quest_complete", 1);
      GameLoop.register(13, "sfx_romantic", 1);
      GameLoop.register(11, "sfx_seething", 1);
      GameLoop.register(9, "sfx_violin", 1);
      GameLoop.register(2, "sfx_win_minigame", 1);
      pauseRequested = true;
   }

   private static boolean playSound(int sound) {
      return playSoundChannel(sound, 1);
   }

   /**
    * The second argument is the loop count passed to GameLoop.play, with -1 used for the looping
    * music in run; the result of GameLoop.play is returned.
    */
   private static boolean playSoundChannel(int sound, int loops) {
      if (!pauseRequested) {
         registerSounds();
      }

      return GameLoop.play(sound, loops);
   }

   /**
    * Stops sound id 1, the id registered as main_menu_music, whatever argument is passed.
    */
   private static void stopSounds(int sound) {
      GameLoop.stop(1);
   }

   /**
    * Maps an event number to a sound id and plays it once: 0 to sfx_bad_stuff (6), 1 to
    * sfx_romantic (13), 2 to sfx_quest_complete (5), 3 to id 4; any other event plays nothing.
    */
   public static void playSfxForEvent(int sound, int group) {
      int none = -1;
      switch(sound) {
      case 0:
         sound = 6;
         break;
      case 1:
         sound = 13;
         break;
      case 2:
         sound = 5;
         break;
      case 3:
         sound = 4;
         break;
      case 4:
         // Event 4 picks a random entry of emptyPairs[group], so group must be 0 or 1; with an
         // empty list the sound stays -1 and nothing plays.
         if ((sound = emptyPairs[group].length) > 0) {
            sound = emptyPairs[group][nextRandom() % sound];
         } else {
            sound = none;
         }
         break;
      default:
         sound = none;
      }

      if (sound != -1) {
         playSoundChannel(sound, 1);
      }

   }

   /**
    * Zeroes the motion timers and camera, clears directionSaved and makes isReady return false
    * until dirtyFlag3 is set again.
    */
   private static void resetMotion() {
      flashTimer = 0;
      cursorDelay = 0;
      jumpTimer = 0;
      frameCounter = 0;
      cameraY = 0;
      cameraX = 0;
      directionSaved = false;
      dirtyFlag3 = false;
   }

   /**
    * Moves direction into currentIndex once: afterwards direction is -8, so later calls leave
    * currentIndex alone until direction changes.
    */
   private static void saveAndSetDirection(boolean unused) {
      if (!directionSaved && direction != -8) {
         currentIndex = (short)(direction);
         direction = -8;
      }

   }

   public static void setSavedDirection(int index) {
      currentIndex = (short)index;
   }

   /**
    * Centres the 16.16 camera on cursorX2 and cursorY2 as they stand after updateShiftOffsets:
    * 7864320 is 120 << 16 and 10485760 is 160 << 16, half of the 240 by 320 screen. Example:
    * cursorX2 = 300 gives cameraX = 180 << 16.
    */
   public static void setScrollPosition(int x, int y) {
      updateShiftOffsets(x, y);
      cameraX = (cursorX2 << 16) - 7864320;
      cameraY = (cursorY2 << 16) - 10485760;
   }

   /**
    * Reports dirtyFlag3, which resetMotion clears.
    */
   public static final boolean isReady() {
      return dirtyFlag3;
   }

   /**
    * Drops the current target (selectedSlot -1), the pull in accelX and accelY and the menu flag,
    * and zeroes the related cursors and timers.
    */
   private static void resetSelection() {
      accelY = 0;
      accelX = 0;
      selectedSlot = -1;
      inMenu = false;
      dirtyFlag = false;
      cooldown = 0;
      charX = -1;
      hintShown = false;
      cursorIndex2 = 0;
      charY = 0;
      int index = 0;
      cursorIndex = (short)index;
   }

   private static final void setFrameIndex(int index) {
      cursorIndex = (short)index;
   }

   /**
    * Scans the first stage entries of drawOrder backwards for entities with flag bit 1 within 240
    * by 320 pixels of the player and measures to each one's target point. It keeps the nearest
    * point that lies ahead of the facing vector and within 40 pixels, then stores the pick in
    * selectedSlot and, when there is one, a pull toward it in accelX and accelY.
    */
   private static void findNearestTarget() {
      short[] order = drawOrder;
      short[] flags = entityFlagsB;
      short[] posX = entityPosX;
      short[] posY = entityPosY;
      short[] dirs = directionFlags;
      short[] data = dataTable;
      short[] kinds = entityKinds;
      byte[] actorOffsetX = Actor.offsetX;
      byte[] actorOffsetY = Actor.offsetY;
      // 1600 is 40 squared, so only points closer than 40 pixels can be picked. Example: a point
      // 30 right and 10 down scores 900 + 100 = 1000 and qualifies.
      int bestDistance = 1600;
      short best = -1;
      scratchPos[0] = homeX;
      scratchPos[1] = homeY;
      short found;
      // With no facing vector every dot product would be 0, so the search is skipped.
      if (homeX == 0 && homeY == 0) {
         found = -1;
      } else {
         int remaining = stage;
         int px = playerX >> 16;
         int py = openScene >> 16;
         int firstActor = baseIndex;
         while (--remaining >= 0) {
            short entity;
            if ((entity = order[remaining]) >= 0 && (flags[entity] & 1) != 0) {
               short ex = posX[entity];
               short ey = posY[entity];
               int dx = px - ex;
               int dy = py - ey;
               int absX = dx < 0 ? -dx : dx;
               int absY = dy < 0 ? -dy : dy;
               // The window rejects distant entities cheaply and skips an entity standing exactly
               // on the player.
               if (absX <= 240 && absY <= 320 && (absX != 0 || absY != 0)) {
                  int tx;
                  int ty;
                  // Entities below baseIndex take their offset from dataTable: the low byte is the
                  // signed x offset, mirrored when direction bit 8 is set, and the high byte is
                  // the signed y offset; the shifts by 7 leave these byte values unchanged.
                  // Entities from baseIndex up use Actor.offsetX and Actor.offsetY at entity -
                  // baseIndex.
                  if (entity < firstActor) {
                     short offsets;
                     int offX = (byte) (offsets = data[kinds[entity] + 9]) << 7 >> 7;
                     tx = ex + ((dirs[entity] & 8) != 0 ? -offX : offX);
                     ty = ey + ((byte) (offsets >> 8 & 0xff) << 7 >> 7);
                  } else {
                     int actor = entity - firstActor;
                     tx = ex + actorOffsetX[actor];
                     ty = ey + actorOffsetY[actor];
                  }
                  int distX = px - tx;
                  int distY = py - ty;
                  int distance = distX * distX + distY * distY;
                  // A target point on the player has no direction and would later give a zero
                  // length.
                  if (distX == 0 && distY == 0) {
                     continue;
                  }
                  // Offset from the player to the candidate in 16.16, the scale of playerX and
                  // openScene.
                  scratchVel[0] = (tx << 16) - playerX;
                  scratchVel[1] = (ty << 16) - openScene;
                  // only targets in front of the facing direction count
                  if (dotProduct(scratchPos, scratchVel) > 0 && distance < bestDistance) {
                     best = entity;
                     bestDistance = distance;
                     heldItems = tx;
                     loadedChunk = ty;
                  }
               }
            }
         }
         found = (short) best;
      }

      // selectedSlot is updated even when nothing is found, but in that case the pull keeps its
      // previous value.
      selectedSlot = found;
      if (found != -1) {
         anchorX = heldItems << 16;
         anchorY = loadedChunk << 16;
         int deltaX = anchorX - playerX;
         int deltaY = anchorY - openScene;
         long wideX = deltaX;
         long wideY = deltaY;
         // Each product is in 32.32, and the shift brings the sum back to 16.16, so its square
         // root is the length times 256. Example: 30 px gives deltaX 1966080, lengthSquared
         // 58982400 and root 7680, and 7680 << 8 is 1966080 again.
         long lengthSquared = (wideX * wideX >> 16) + (wideY * wideY >> 16);
         // integer square root, two decimal digits at a time
         long place = 0L;
         long power = 1L;
         for (long rest = lengthSquared; rest > 0L; rest = lengthSquared / power) {
            place = power;
            power *= 100L;
         }
         long root = 0L;
         for (; place > 0L; place /= 100L) {
            long leading = lengthSquared / place;
            long start;
            for (long digit = start = 10L * root; digit < start + 10L && digit * digit <= leading; digit += 1L) {
               root = digit;
            }
         }
         // Candidates exactly on the player were skipped, so the length is at least one pixel and
         // root is never 0. Multiplying deltaX and deltaY by the inverse length gives a unit
         // direction, which is then scaled by 2097 into accelX and accelY.
         int inverse = fixedDiv(65536, (int) (root << 8));
         int unitX = fixedMul(deltaX, inverse);
         int unitY = fixedMul(deltaY, inverse);
         accelX = fixedMul(unitX, 2097);
         accelY = fixedMul(unitY, 2097);
         // Marks that a pull is set; resetSelection clears it.
         dirtyFlag = true;
      }
   }

   public static final short getTargetIndex() {
      return selectedSlot;
   }

   /**
    * Turning this off also clears the target and the pull through resetSelection.
    */
   public static void setRunning(boolean running) {
      inMenu = running;
      if (!running) {
         resetSelection();
      }

   }

   public static final boolean isRunning() {
      return inMenu;
   }

   /**
    * Negative ids return a preset sprite from activeSprites at id + 50. Other ids are loaded by
    * ImageDrawer into the next actorPool slot: actorCount rises before use and wraps to 0 at 25,
    * so the slots run 1 to 24 and then 0, and a returned sprite's slot is used again after 25
    * further loads.
    */
   private static Animation getSprite(int id) {
      if (id < 0) {
         return activeSprites[id - -50];
      } else if (++actorCount >= 25) {
         actorCount = 0;
         return ImageDrawer.loadSprite(id, actorPool[actorCount]);
      } else {
         return ImageDrawer.loadSprite(id, actorPool[actorCount]);
      }
   }
}

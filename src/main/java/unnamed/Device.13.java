/*
 * Holds the game's shared state in static fields and builds it in a staged loader: each call to
 * loadStage runs one numbered step, reading sprite, angle, record and palette tables from the
 * resource file through seekFile and the read helpers, then resets the play state and finally
 * enters the first screen through enterScreen. The steps must run in order, because later steps
 * use arrays that earlier ones fill, such as imageWidths in step 1 and partShortsE from step 6
 * used in step 7. Around this sit two screen transition painters, clamped counters for health,
 * score and points, a randomized 21-by-3 panel table and a small set of flags limited to three.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static and shared through the static graphics field, which the fill and clip
 * helpers below draw with, so every method here acts on one global game state rather than on an
 * instance.
 */
public final class Device extends GameCanvas implements Runnable {
  private static int activeCount = 0;

  public static int tickCount = 0;

  private static int dragX = 0;

  private static final int[] paletteOrder = {0, 2, 5, 7, 3, 1, 6, 4};

  public static Graphics graphics;

  private static int animPhase2;

  private static boolean soundOn;

  private static short focusIcon;

  private static int frameCounter;

  private static byte cursorWidth;

  private static byte cursorHeight;

  /**
   * Starts at -1 and is forced back to -1 in loader step 4 when no saved state could be loaded.
   */
  private static byte currentSlot = -1;

  private static TextBuffer[] sprites;

  private static int spriteCount;

  private static long frameStartTime;

  private static long elapsedTime;

  private static short hintIcon;

  private static short hudY;

  private static long randomSeed;

  private static boolean loading;

  private static TextBuffer[] buttons;

  private static int effectCount;

  private static byte animFrame3;

  private static int currentState = 2;

  private static boolean disabled = false;

  private static boolean firstRun2 = false;

  private static boolean assetsLoaded = false;

  private static int eventCount;

  private static short[] eventTimes;

  private static short[] cellStates;

  private static short[] cellFlags;

  private static short[] eventTypes;

  private static short[] cellValues;

  public static byte[] saveData;

  private static short[] flags;

  private static byte flagCount;

  private static byte[] tileFlags;

  private static boolean firstRun = true;

  public static byte currentLevel;

  private static boolean bonusPending = false;

  private static short[] slotItems = new short[24];

  private static byte[] byteBuffer = new byte[18];

  private static short[] frameCoordsB = new short[42];

  private static short[] frameCoordsC = new short[3];

  private static byte[] extraData;

  private static int frameLimit;

  public static int frameDelay2;

  public static short cursorX3;

  private static int keyHeld;

  /**
   * Kept the same length as hudStrings, because step 9 resets both arrays in one loop bounded by
   * hudStrings.length.
   */
  private static int[] inputQueue = new int[32];

  private static short[] hudStrings = new short[32];

  /**
   * Step 9 sets this back to the same -2 it starts with.
   */
  private static int lastError = -2;

  private static byte[] charSlots = new byte[4];

  private static short[] charXs = new short[4];

  private static short[] charYs = new short[4];

  private static short[] charFrames = new short[4];

  private static int bestScore;

  private static int charIndex;

  private static int charState;

  private static int bonus;

  public static byte lives;

  private static int boardLeft;

  private static int boardTop;

  private static int boardWidth2;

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

  /**
   * Doubles as the loader's step counter: loadStage reads and then increments it on every call,
   * and the progress bar width is derived from it.
   */
  private static int dialogX;

  private static int dialogY2;

  private static int currentScreenKind;

  private static int dialogHeight2;

  private static int dialogChoice;

  private static short[] dialogShortsC;

  private static short[] dialogShortsD;

  private static short[] dialogShortsE;

  private static int count;

  /**
   * 21 rows of three values, each kept between 0 and 25600 by adjustPanel and compared against
   * thresholds in buildMask.
   */
  private static short[][] dialogTable;

  /**
   * Starts at 5 in initPanels and is raised by addPoints, never above 30000.
   */
  public static int langId;

  private static short[] effectShortsA;

  private static short[] effectShortsB;

  private static byte[][] effectBytes;

  /**
   * Two rows of 21 entries, all set to -101 by initPanels.
   */
  private static short[][] cueCounts;

  private static byte[] dataB;

  private static int[] bounds;

  private static int[] dataD;

  /**
   * 55 flags; effectCount2 is recounted from them on every change, and enableFlag stops setting
   * flags once three are set.
   */
  private static boolean[] boolsA;

  private static int effectCount2;

  public static boolean[] boolsB;

  private static byte[] partBytesE;

  private static short[] partShortsE;

  /**
   * Two slots per palette row (52 rows × 2 = 104); step 7 fills slot 2r and 2r+1 from row r and
   * leaves a slot null when its id is 0.
   */
  public static Animation[] frames;

  private static int[] cachedSprites;

  private static short[][] frameIndex;

  public static short[] collectionIds;

  public static short[] imageOffsets;

  public static int lives3;

  public static short[] spriteY;

  public static int dirtyFlags;

  /**
   * 19 decoded records of 16 shorts each (19 × 16 = 304), filled in loader step 5.
   */
  private static short[] recordData;

  /**
   * 96 groups of three shorts (96 × 3 = 288).
   */
  private static short[] rowTable;

  public static short[] iconIds;

  /**
   * Start offset of each of the 565 variable-length entries inside iconIds.
   */
  public static short[] enemyIds;

  public static Unit[] players;

  private static int[] boardOffsets;

  public static byte bytesH;

  public static byte bytesL;

  private static ScriptInterpreter eventSink;

  public static ScriptInterpreter[] items;

  private static short[] shieldTimers;

  public static short[] animationIds;

  private static byte[] colorR;

  private static byte[] colorG;

  private static byte[] colorB;

  private static short[] actionOptions;

  private static short[] cellY;

  private static byte rowIndex;

  private static short[][] stripX;

  private static short[][] stripY;

  private static byte[][] stripFlags;

  private static short[] cellWidths;

  private static short[] cellHeights;

  private static short[] cellFlags3;

  private static byte lastIndex;

  private static short lastCode;

  private static int spawnTick;

  private static int bonusLevel;

  private static boolean spawnEnabled;

  private static long seedTime;

  private static int[] sinTable;

  /**
   * Filled from the same 360 values as sinTable, stored 90 entries further on, wrapping at 360.
   */
  private static int[] cosTable;

  public static int previousScreenKind;

  private static int assetSize;

  private static boolean busy;

  private static int cursorA;

  private static int cursorB;

  private static int[] yOffsets;

  private static int[] xOffsets;

  private static int[] spriteIndexes;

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
          TextRenderer.loadFonts();
          assetsLoaded = true;
        }
        break;

      case 1:
        // ── Step 1: sprite table, angle tables, first sprites ──
        {
          int startTime;
          // The mask keeps the low 31 bits of the clock, so the stored seed is never negative.
          seedTime = startTime = (int) (System.currentTimeMillis() & 0x7fffffffL);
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
          spriteCount = 0;
          sprites = new TextBuffer[25];
          int remaining = 25;
          // Fills the 25 buffers from index 24 down to 0.
          while (--remaining >= 0) {
            sprites[remaining] = new TextBuffer();
          }
          int fontA = 3;
          TextRenderer.selectFont(3);
          int fontB = 5;
          TextRenderer.selectFont(5);
          int fontC = 6;
          TextRenderer.selectFont(6);
          break;
        }
      case 3:
        // ── Step 3: preloads and game state init ──
        clearBoard();
        ensureLoadedRange(3423, 23);
        ensureLoadedRange(3446, 8);
        ensureLoadedRange(3413, 2);
        ensureLoadedRange(3415, 8);
        frameStartTime = -5000L;
        elapsedTime = 0L;
        hintIcon = 0;
        hudY = 0;
        randomSeed = 0L;
        loading = false;
        pickAmbientSound();
        buttons = new TextBuffer[4];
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
          if ((next = (byte) TextRenderer.getStyle(currentSlot)) < 0) {
            next = (byte) (-1 - next);
            flip = 1;
          }
          TextRenderer.setStyle(next);
          loadLabels();
          currentSlot = next;
          // The second argument is 0 only when header is above 1 and the style came back negative;
          // otherwise it is 1.
          queueRequest(7, (TextRenderer.header <= 1 ? 0 : flip) != 0 ? 0 : 1);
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
          short[] shorts2;
          iconIds = shorts2 = readFileShorts((short) 27937);
          enemyIds = new short[565];
          // Start offsets of variable-length entries; each entry's length sits at +2
          int offset = 0;
          for (int e2 = 0; e2 < 565; e2++) {
            enemyIds[e2] = (short) offset;
            // For example, if shorts2[2] is 4, entry 0 spans 4 + 3 = 7 shorts and entry 1 starts
            // at offset 7.
            offset += shorts2[offset + 2] + 3;
          }
          break;
        }
      case 6:
        // ── Step 6: palette tables and layout metrics ──
        {
          int flagValue = 12804;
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
            int kind;
            // The palette kind decides which of the row's two ids are present in the stream: 0
            // reads both, 1 only the first, 2 only the second. Any other kind reads neither and
            // leaves both at the array's zero, which step 7 skips.
            switch (kind = getSpritePalette(row)) {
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
            short[] offsets = imageOffsets;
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
          int unusedA = 0;
          int lead = 14;
          int offset = 0;
          int unusedB = 14;
          // The layout values chain off menuX and boardWidth2. With boardWidth2 22, menuY is 28,
          // hintAx and gridLeft are 22, headerX is 52, headerW is 260, menuTimer is 182 and
          // areaLeft/areaRight/areaTop/areaBottom are 65/299/68/296. Whatever menuX is, hintBy is
          // 193, gridBottom 185, gridTop menuX+16, baseY menuX+18, menuColor menuX+9 and menuFlags
          // menuX+30.
          menuX = computeMenuX(14, offset) + 16;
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
          menuTimer = headerX + (headerW >> 1);
          baseY = baseX + 18;
          menuColor = baseX + (baseY - baseX >> 1);
          menuFlags = baseX + 42 - (baseX + 42 - baseY >> 1);
          areaLeft = headerX + 13;
          areaRight = headerX + headerW - 13;
          areaTop = areaLeft + 3;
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
            charSlots[slot] = 0;
            short[] xs = charXs;
            charYs[slot] = 0;
            xs[slot] = 0;
            charFrames[slot] = 0;
          }
          bonus = 0;
          charState = 0;
          charIndex = 0;
          bestScore = 0;
          initState();
          eventTimes = new short[600];
          eventCount = 0;
          cellStates = new short[600];
          cellFlags = new short[600];
          eventTypes = new short[600];
          saveData = new byte[300];
          flags = new short[160];
          flagCount = 0;
          cellValues = null;
          tileFlags = null;
          // Interpreters 0 to 20 fill items; one more, built with 22, is kept apart as eventSink.
          items = new ScriptInterpreter[21];
          for (int k = 0; k < 21; k++) {
            items[k] = new ScriptInterpreter(k);
          }
          eventSink = new ScriptInterpreter(22);
          shieldTimers = new short[3];
          animationIds = new short[3];
          colorR = new byte[3];
          colorG = new byte[3];
          colorB = new byte[3];
          resetQueues();
          actionOptions = new short[28];
          cellY = new short[28];
          rowIndex = 0;
          cellWidths = new short[28];
          cellHeights = new short[28];
          cellFlags3 = new short[28];
          lastIndex = 0;
          lastCode = 0;
          stripX = new short[7][8];
          stripY = new short[7][8];
          stripFlags = new byte[7][8];
          players = new Unit[21];
          int k2 = 21;
          while (--k2 >= 0) {
            players[k2] = null;
          }
          Unit.initTables();
          boardOffsets = new int[15];
          for (int k3 = 0; k3 < hudStrings.length; k3++) {
            hudStrings[k3] = -2;
            inputQueue[k3] = -1;
          }
          lastError = -2;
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
          int stage = 7;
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
    dialogY2 = previousScreenKind;
    currentScreenKind = screenKind;
    dialogHeight2 = dialogHeight;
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
    setClipRect(0, 0, 320, 240);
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
    setClipRect(0, 0, 320, 240);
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
    short mask = dialogShortsC[index];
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
    spawnTick = 0;
    bonusLevel = 840;
    spawnEnabled = false;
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
}

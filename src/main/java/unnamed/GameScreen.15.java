/*
 * Drives one game canvas through a set of numbered screens, and keeps all of its state in static
 * fields that each screen phase reads and writes in turn. handleEvent is the single entry point:
 * eventKind selects a screen and eventSub selects its phase, and most entry phases read pendingY
 * to choose a path. The largest path is screen 0 entered with pendingY -1. It decodes a level
 * resource into per-entity arrays, fixed-point map sizes, path nodes and a run-length collision
 * map, then builds sprites from that data, so the arrays must be allocated before decoding fills
 * them. Screen 1 runs the title menus stage by stage, including the three save slots, and most
 * other screens hand each phase to a helper.
 */
package unnamed;

import dk.PMMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Every field below is static, so all GameScreen instances share one copy of this state. A value
 * left behind by one screen phase is exactly what the next phase reads, which is why the order of
 * events matters.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * The help screen setup in screen 1 reads the MIDlet-Version property through this reference.
     * The field starts as null, so it must be assigned before that menu stage is entered.
     */
    public static PMMIDlet midlet = null;
    private static int flagsA = 0;
    private static int flagsB = 0;
    public static int tickCount = 0;
    private static int levelIndex = 0;
    private static int phase = 0;
    private static int currentLevelIndex = 0;
    private static int scrollOffset = 0;
    /**
     * Each row lists the raw key codes that count as one logical key. A row holds one to three
     * codes, and there are eleven rows in all.
     */
    private static short[][] keyCodeMap = new short[][] { { 53, -6, -5 }, { 48 }, { -7 }, { 52, -3 }, { 54, -4 }, { 50, -1 }, { 56, -2 }, { 49 }, { 51 }, { 55 }, { 57 } };
    /**
     * Holds a permutation of 0 to 7 in which each value appears exactly once.
     */
    private static final int[] tileOrder = new int[] { 0, 2, 5, 7, 3, 1, 6, 4 };
    public static Graphics graphics;
    private static boolean pauseRequested = false;
    private static final int[][] emptyPairs = new int[][] { {}, {} };
    private static boolean dirtyFlag2;
    /**
     * Reset to 0 on level-screen entry, but only when input bit 0 tested set.
     */
    private static int idleTicks = 0;

    private static int cameraX;

    private static int cameraY;

    private static int mapWidth;

    private static int flagMask;

    private static short currentIndex;

    private static short direction;

    private static boolean directionSaved;

    private static int frameCounter;

    private static int jumpTimer;

    private static int lastY;

    private static int cursorDelay;

    private static int flashTimer;

    private static int playerX;

    private static int openScene;

    private static int anchorX;

    private static int anchorY;

    private static int accelX;

    private static int accelY;

    private static int homeX;

    private static int homeY;

    private static boolean dirtyFlag;

    private static short selectedSlot;

    private static int heldItems;

    private static int loadedChunk;

    private static int cooldown;

    private static short cursorIndex;

    private static short[] buttonStates = new short[2];

    private static boolean inMenu;
    /**
     * Lets images 0 and 1 and the two buttonStates entries be set up only on the first full level
     * load. Nothing in handleEvent sets it back to false.
     */
    private static boolean assetsLoaded = false;
    private static int cursorIndex2;

    private static boolean hintShown;

    private static byte facingDir;

    /**
     * Starts at -1 and later holds the banner index that was last confirmed in the option sub-menu
     * at stage 2.
     */
    private static byte lastKey2 = -1;

    private static Actor[] actorPool;

    private static int actorCount;

    private static Actor[] effectPool;

    private static int effectCount;

    private static byte difficulty;

    private static boolean animating = false;

    private static boolean helpShown = false;

    private static boolean assetsLoaded2 = false;

    private static int frameIndex;

    /**
     * Read together with dirDeltaY by a direction index from 0 to 3. The four indices give the
     * unit steps (1,0), (0,1), (-1,0) and (0,-1) in turn.
     */
    private static byte[] dirDeltas = new byte[] { 1, 0, -1, 0 };

    private static byte[] dirDeltaY = new byte[] { 0, 1, 0, -1 };

    private static int bossPhase;

    private static short[] cellFlags;

    private static short[] nodeIndexByKey;

    private static int bonusCount;

    private static short goalCode;

    private static int frameDelay;

    private static short[] spawnPoints;

    private static byte blinkPhase;

    /**
     * Sized to tailA times tailB during the level load, and filled from run-length pairs in the
     * resource.
     */
    private static byte[] collisionMap;

    private static byte cursorX;

    private static byte cursorY;

    public static byte[] levelData;

    /**
     * difficulty3 takes the third tail byte after the run section, and levelExtra takes the
     * fourth.
     */
    public static byte difficulty3;

    public static byte levelExtra;

    private static boolean soundOn = true;

    private static boolean musicOn = true;

    /**
     * Indexes the introLayout row, levelResourceIds and ActionHandler.actionTable during a level
     * load. The introLayout lookup only has three rows, so this value must be 0, 1 or 2 there.
     */
    public static byte currentMusic;

    private static boolean paused2 = false;

    /**
     * Holds three save slots of eight entries each. Slot s starts at s << 3, and -1 marks an empty
     * entry.
     */
    private static short[] levelSlots = new short[24];

    /**
     * Holds ten bytes per save slot. Slot s starts at s * 10 and is copied into slotScripts.
     */
    private static byte[] itemSlots = new byte[30];

    /**
     * Holds six bytes per save slot. Offsets 0, 2, 4 and 5 give the slot's level, stage, world and
     * palette kind.
     */
    private static byte[] flagBytes = new byte[18];

    /**
     * Holds two rows of eleven values that are copied row-major into counterTable when a slot
     * loads.
     */
    private static short[] menuWidths = new short[22];

    /**
     * Copied into bonusTable[0] when a slot loads.
     */
    private static short[] menuOffsets = new short[3];

    private static byte[] dataA;

    private static boolean[] flagsA2;

    /**
     * Holds one flag per save slot. Menu case 9 clears the flag for pendingSlot.
     */
    private static boolean[] levelLoaded = new boolean[3];

    private static int currentSlot = 0;

    private static boolean[][][] actionEnabled;

    private static byte[][] cellState;

    /**
     * -1 means there is no active cell. Restoring actionEnabled from flagsA2 only happens when
     * both activeRow and activeCol are not -1.
     */
    private static int activeRow = -1;

    private static int activeCol;

    /**
     * Takes the second map byte of the level data (levelRows), while mapHeight takes the first
     * (levelCols).
     */
    private static byte mapWidth2 = 0;

    private static byte mapHeight = 0;

    /**
     * Both tile sizes are 16.16 fixed-point pixel spans. For example, a levelRows value of 20
     * gives 20 * 16 = 320 pixels, stored as 320 << 16.
     */
    private static int tileWidthPx;

    private static int tileHeightPx;

    private static int bgColor;

    /**
     * Holds one int per map cell. The low half comes from the per-cell word, and the high half is
     * ORed in from the run section.
     */
    private static int[] pathNodes;

    /**
     * Holds two values read from the level's start list, so a start count above two would index
     * past the end.
     */
    private static short[] startPoint = new short[2];

    /**
     * spawnTypes and spawnParams are both filled from the even and odd columns of one introLayout
     * row.
     */
    private static short[] spawnTypes = new short[2];

    private static short[] spawnParams = new short[2];

    /**
     * Holds one row of six values per level kind. Only columns 0 to 3 are read, as (type, param)
     * pairs for spawn slots 0 and 1. For example, kind 1 gives the pairs (169, 111) and (119, 50).
     */
    private static short[][] introLayout = new short[][] { { 8, 111, 119, 50, -1, 0 }, { 169, 111, 280, 50, -1, 0 }, { 330, 111, 441, 50, -1, 0 } };

    /**
     * Passed to setSpeed on every save-slot sprite on each frame of the slot screen.
     */
    private static int frameDelay2 = 40;

    public static int score;

    public static short cursorX2;

    public static short cursorY2;

    public static byte[] keyBuffer = new byte[16];

    private static int focusIndex;

    /**
     * The title slot setup writes entries 0 to 2 from slotMenus, including null for slots that are
     * not triggered.
     */
    private static Actor[] activeSprites = new Actor[10];

    public static byte cursorRow2;

    private static boolean dirty;

    private static int moveDx;

    private static int moveDy;

    private static int lastMenu = -1;

    private static Actor topMenu;

    private static Actor subMenu;

    private static Actor infoMenu;

    private static int cursorIndex4;

    private static int scrollIndex;

    private static int focusIndex2;

    /**
     * Set by menu case 11 so that the next menu entry outside inMenuFlag plays sound channel 1
     * once, then clears it.
     */
    private static boolean pendingReturn = false;

    private static int menuStage;

    /**
     * Set when the menus are entered through pendingY 7 or 8. In that case, backing out of options
     * or the level list calls restoreMenu instead of returning to stage 0.
     */
    private static boolean inMenuFlag = false;

    /**
     * Holds the title menu entries. Setup replaces entries with -2 when they should not be
     * offered, and the pick handler dispatches on the id stored at the picked index.
     */
    private static short[] frameIds = new short[] { 312, 313, 311, 216, 217, 314, 310 };

    private static short[] levelMenuIdsA = new short[] { 246, 242, 244 };

    private static short[] levelMenuIdsB = new short[] { 246, 243, 245 };

    private static short[] themeMenuIdsA = new short[] { 247, 249, 251, 253 };

    private static short[] themeMenuIdsB = new short[] { 248, 250, 252, 254 };

    /**
     * Entries 0 to 3 are rewritten on every options frame from the current settings. Entry 5
     * switches between 316 and -2 depending on inMenuFlag, and entry 4 stays -2.
     */
    private static short[] optionMenuIds = new short[] { -2, -2, -2, -2, -2, 316 };

    private static short[] bannerIds = new short[] { 96, 97, 98, 99, 100 };

    /**
     * Entries 0 to 2 are the save slots and entry 3 is the last menu item. That item shows 317, or
     * -2 while a delete confirmation is pending.
     */
    private static short[] slotMenuIds = new short[4];

    /**
     * True while the slot screen is in delete-confirm mode. In that mode picking a slot queues
     * deletion instead of loading it.
     */
    private static boolean confirmPending = false;

    private static int pendingSlot;

    /**
     * Both stay at -1 until a level-list pick sets them. Stage 6 then draws whatever they hold.
     */
    private static int selectedLevel = -1;

    private static int selectedStage = -1;

    /**
     * Reads the static levelMenuIdsA through a null-typed expression. Java resolves this as a
     * static field access without dereferencing anything, so the list starts on the level pair.
     */
    private static short[] activeMenuIds = ((GameScreen) null).levelMenuIdsA;

    private static short[] activeMenuNext = ((GameScreen) null).levelMenuIdsB;

    private static Actor helpMenu;

    private static Actor[] slotMenus = new Actor[3];

    private static byte[] slotWorlds = new byte[3];

    private static byte[] slotLevels2 = new byte[3];

    private static byte[] slotStages = new byte[3];

    private static Sprite[] slotSprites = new Sprite[3];

    private static byte[][] slotScripts = new byte[3][];

    private static short[][] slotPalettes = new short[3][];

    /**
     * -1 means no slot is highlighted. The slot screen compares the new pick against this value so
     * the palette is rebuilt only when the selection moves.
     */
    private static int highlightedSlot = -1;

    private static short[][][] paletteTable;

    private static short[][] colorTable;

    private static boolean gameFinished;

    private static short[] colorIndex;

    private static int nextEvent;

    private static int currentMenuKind;

    private static int argA;

    private static int shakeTicks;

    private static int elapsed;

    private static int dropDelay;

    private static int argC;

    private static boolean canInput;

    private static int animDelay;

    private static int idleDelay;

    private static int[] sideLevelsB;

    private static short[][] bonusTable;

    private static short[][] counterTable;

    private static Actor enemyMenu;

    private static byte[] introBytes;

    private static int[] recentIds;

    /**
     * Dispatches a screen event: eventKind picks the screen, eventSub the phase
     * (0 on entry, 1 every frame, 2 on exit).
     */
    private static void handleEvent(int eventKind, int eventSub) {
        // Negative event kinds are ignored, so a value of -1 can be passed to mean no screen.
        if (eventKind < 0) {
            return;
        }
        switch (eventKind) {
        case 0:
            switch (eventSub) {
            case 0: {
                // A pendingY of -1 selects a full level load. Values 2, 4, 5 and 6 select lighter
                // return paths further down.
                int prevLevel = pendingY;
                int refreshFlag = 0;
                // Releases four image ranges and collects garbage before any level arrays are
                // allocated.
                unloadImageRange(734, 60);
                unloadImageRange(794, 1);
                unloadImageRange(795, 1);
                unloadImageRange(796, 46);
                collectGarbage();
                updateMenuSelection();
                int needRefresh = 0;
                int playFlag = 0;
                int blockedFlag;
                // blockedFlag is 1 when input bit 0 is not set. In that case an event is sent with
                // 5 for a full load or 0 otherwise. The same flag later stops the start action and
                // keeps idleTicks from being reset.
                if ((blockedFlag = !testInputBit(0) ? 1 : 0) != 0) {
                    sendEvent(0, 0, (prevLevel == -1) ? 5 : 0, 0);
                }
                int nextState = 0;

                if (prevLevel == -1) {
                    refreshFlag = 1;
                    // inNameEntry stays true for the whole load and is cleared again once the load
                    // is finished.
                    inNameEntry = true;

                    collectGarbage();

                    collectGarbage();
                    // currentMusic is the level kind. It picks the introLayout row, the level
                    // resource and, later, the start action.
                    final byte levelKind = currentMusic;
                    collectGarbage();
                    int kindIdx = levelKind;

                    // Each of the two spawn slots takes a type from column 2*slot and a parameter
                    // from column 2*slot+1, then loads the image for that type.
                    for (int slot = 0; slot < 2; ++slot) {
                        spawnTypes[slot] = introLayout[kindIdx][slot << 1];
                        spawnParams[slot] = introLayout[kindIdx][(slot << 1) + 1];
                        loadImage(spawnTypes[slot]);
                    }

                    // Kinds 0, 2 and 3 share one background color, and any other kind leaves
                    // bgColor at -1.
                    bgColor = -1;

                    switch (kindIdx) {
                    case 0:
                    case 2:
                    case 3:
                        bgColor = 149366;
                        break;
                    default:
                        break;
                    }

                    byte[] levelBytes;
                    // The header is three big-endian 16-bit words in bytes 0 to 5. Masking with
                    // 0xff00 and 0xff undoes byte sign extension. For example, the bytes 0x01 and
                    // 0x82 give 0x0100 | 0x82 = 0x0182, which is 386.
                    final int headerWord0 = (((levelBytes = loadBytes(levelResourceIds[levelKind]))[0] << 8) & 0xff00)
                            | (levelBytes[1] & 0xff);
                    final int headerWord1 = ((levelBytes[2] << 8) & 0xff00) | (levelBytes[3] & 0xff);
                    final int headerWord2 = ((levelBytes[4] << 8) & 0xff00) | (levelBytes[5] & 0xff);
                    // Only the low nibble of word 0 is kept, so from 0 to 15 spawn records are
                    // read near the end.
                    short entityCountA = (short) (headerWord0 & 0xf);
                    // The low byte of word 1 gives tileRows and the high byte gives tileCols.
                    // Their sum is the number of six-byte entity records. For example, 0x0305
                    // gives 5 and 3, which means 8 records.
                    final short tileRows = (short) (headerWord1 & 0xff);
                    final short tileCols = (short) ((headerWord1 >> 8) & 0xff);
                    // The low byte of word 2 becomes drawCursor, and the high byte sizes
                    // cellValues2 and counts the cell values read last.
                    short cellCount = (short) (headerWord2 & 0xff);
                    short cellCountB = (short) ((headerWord2 >> 8) & 0xff);
                    short cellCountCopy = cellCountB;
                    short startCursor = cellCount;
                    short sizeA = tileCols;
                    short sizeB = tileRows;
                    drawCursor = startCursor;

                    activeCount = 0;

                    {
                        // Clears every slotIds entry from the end down, so spawnTypeCount can
                        // refill from index 0.
                        int length = slotIds.length;
                        while (--length >= 0) {
                            slotIds[length] = 0;
                        }
                    }

                    spawnTypeCount = 0;
                    usedSpawnMask = 0;
                    {
                        int length = (cellValues2 = new short[cellCountCopy]).length;
                        while (--length >= 0) {
                            cellValues2[length] = 0;
                        }
                    }
                    stage2Index = 0;
                    // baseIndex counts the entities that come from level records. Eleven more rows
                    // are reserved past them, so 8 records give arrays of 19. stage keeps that
                    // total and bounds the reset loop.
                    int entityTotal = (baseIndex = sizeA + sizeB) + 11;
                    stage = entityTotal;
                    entityFlagsB = new short[entityTotal];
                    directionFlags = new short[entityTotal];
                    baseX = new int[entityTotal];
                    baseY = new int[entityTotal];
                    entityAlive = new boolean[entityTotal];
                    entityPosX = new short[entityTotal];
                    entityPosY = new short[entityTotal];
                    entitySprites = new short[entityTotal];
                    unitMoveMask = new byte[entityTotal];
                    entityKinds = new short[entityTotal];
                    entityGroups = new short[entityTotal];
                    entityStates = new short[entityTotal];
                    drawOrder = new short[entityTotal];

                    moveStep = 3;

                    fillIntArray(activeIds = new int[10], -1);
                    activeTimers = new Sprite[10];

                    animTimer = 0;
                    attackCounter = 0;
                    recentIds = new int[5];
                    recentTimes = new int[5];
                    recentKeys = new int[5][10];

                    {
                        int introKey = -26973;
                        introBytes = loadBytes((short) introKey);
                    }

                    sceneIndex = 0;
                    {
                        // Every entity row, including the eleven extra ones, starts with flags 80
                        // (0x50, bits 0x10 and 0x40), zero base coordinates, position -1 and draw
                        // order -1. Level records clear bit 0x10 later on, so only the extra rows
                        // keep it.
                        short[] entityFlagsLocal = directionFlags;
                        int[] baseXLocal = baseX;
                        int[] baseYLocal = baseY;
                        short[] entityPosXLocal = entityPosX;
                        short[] entityPosYLocal = entityPosY;
                        short[] entitySpritesLocal = entitySprites;
                        byte[] unitMoveLocal = unitMoveMask;
                        short[] drawOrderLocal = drawOrder;
                        for (int idx = 0; idx < stage; ++idx) {
                            entityFlagsLocal[idx] = 80;
                            baseYLocal[idx] = 0;
                            baseXLocal[idx] = 0;
                            entityPosYLocal[idx] = -1;
                            entityPosXLocal[idx] = -1;
                            entitySpritesLocal[idx] = 0;
                            unitMoveLocal[idx] = 0;
                            drawOrderLocal[idx] = -1;
                        }
                    }
                    entityIndex = 0;
                    spawnIndex = 0;
                    byte levelCols;
                    byte levelRows;
                    int cellTotal;
                    int cC1;
                    int cD1;
                    int[] pathLocal;
                    int bitsLen;
                    byte tailA;
                    byte tailB;
                    byte tailC;
                    byte tailD;
                    byte colsOut;
                    byte rowsOut;
                    byte sizeOut;
                    byte[] bt1;
                    int fillPos;
                    int fillCount;
                    byte fillValue;
                    {
                        byte[] levelBytesCopy = levelBytes;
                        // Decoding continues after the six header bytes, and readPos advances by
                        // exactly the bytes each field uses.
                        int readPos = 6;

                        // The first map byte goes into levelCols and the second into levelRows.
                        // cellTotal is their product, and pathNodes holds one entry per cell.
                        levelCols = levelBytesCopy[readPos++];
                        levelRows = levelBytesCopy[readPos++];

                        cellTotal = levelRows * levelCols;
                        mapWidth2 = (byte) levelRows;
                        mapHeight = (byte) levelCols;

                        // Multiplies to pixels and shifts into 16.16 fixed point. For example,
                        // levelCols 30 gives 30 * 8 = 240 pixels, stored as 240 << 16 in
                        // tileHeightPx. mapWidth and flagMask are those spans minus fixed offsets.
                        cC1 = tileWidthPx = levelRows << 4 << 16;
                        cD1 = tileHeightPx = levelCols << 3 << 16;

                        mapWidth = cC1 - 15728640;
                        flagMask = cD1 - 20971520;
                    {
                        // The first pass stores one big-endian 16-bit word per cell into the low
                        // half, which leaves the high half zero for the run pass.
                        pathLocal = pathNodes = new int[cellTotal];

                        for (int p = 0; p < cellTotal; ++p) {
                            pathLocal[p] = ((levelBytesCopy[readPos] << 8) & 0xff00)
                                    | (levelBytesCopy[readPos + 1] & 0xff);
                            readPos += 2;
                        }

                        // runCount is the byte length of the run section, not a number of runs.
                        // readPos is reset from runStart plus this length once the loop ends,
                        // instead of relying on what the loop consumed.
                        int runCount = ((levelBytesCopy[readPos] << 8) & 0xff00) | (levelBytesCopy[readPos + 1] & 0xff);
                        readPos += 2;

                        int runStart = readPos;

                        // Each run ORs the same high half-word into runLen consecutive nodes.
                        for (int runFill = 0; runFill < cellTotal;) {
                            // Each run record is three bytes: a length, then a 16-bit value
                            // shifted into the high half. For example, the record 02 00 05 ORs
                            // 0x00050000 into two nodes. Because the loop is a do-while, a length
                            // of 0 still fills one node, and runs that go past cellTotal throw
                            // ArrayIndexOutOfBoundsException.
                            int runLen = levelBytesCopy[readPos] & 0xff;
                            final int runBits = (((levelBytesCopy[readPos + 1] << 8) & 0xff00) | (levelBytesCopy[readPos + 2] & 0xff)) << 16 & ~0xffff;
                            do {
                                int runIdx = runFill++;
                                pathLocal[runIdx] |= runBits;
                            } while (--runLen > 0);
                            readPos += 3;
                        }

                        readPos = runCount + runStart;
                        // The four tail bytes set cursorX and frameDelay (tailA), cursorY (tailB),
                        // difficulty3 (tailC) and levelExtra (tailD).
                        tailA = levelBytesCopy[readPos++];
                        tailB = levelBytesCopy[readPos++];
                        tailC = levelBytesCopy[readPos++];
                        tailD = levelBytesCopy[readPos++];

                        colsOut = tailC;
                        rowsOut = tailB;
                        sizeOut = tailA;

                        cursorX = (byte) tailA;
                        cursorY = (byte) rowsOut;
                        difficulty3 = (byte) colsOut;
                        levelExtra = (byte) tailD;
                        frameDelay = sizeOut;

                        // The collision map and nodeIndexByKey share the size tailA times tailB.
                        // The bytes are signed, so a tail byte above 127 makes the size negative
                        // and the allocation throws.
                        collisionMap = new byte[bitsLen = sizeOut * rowsOut];
                        nodeIndexByKey = new short[bitsLen];
                    }
                    {
                        bt1 = collisionMap;
                        fillPos = 0;
                        fillCount = bt1.length;
                    }
                    {
                        byte[] bt1Copy = bt1;
                        int bt1Len = bt1Copy.length;

                        // Run-length decoded collision map: count, value pairs.
                        for (fillPos = 0; fillPos < bt1Len;) {
                            // Each pair is a signed count followed by a value. Because the loop is
                            // a do-while, a count of 0 or below still writes one cell. For
                            // example, the pair 03 01 writes 1 into three consecutive cells.
                            fillCount = levelBytesCopy[readPos];
                            fillValue = levelBytesCopy[readPos + 1];
                            do {
                                bt1Copy[fillPos++] = fillValue;
                            } while (--fillCount > 0);
                            readPos += 2;
                        }

                        // startPoint has room for two values, so a larger count read here throws
                        // ArrayIndexOutOfBoundsException.
                        int startCount = ((levelBytesCopy[readPos] << 8) & 0xff00) | (levelBytesCopy[readPos + 1] & 0xff);
                        readPos += 2;

                        for (int si = 0; si < startCount; ++si) {
                            startPoint[si] = (short) ((levelBytesCopy[readPos] << 8) & 0xff00
                                    | levelBytesCopy[readPos + 1] & 0xff);
                            readPos += 2;
                        }

                        int entPos = readPos;
                        // entTotal equals baseIndex, so each of the rows allocated for level
                        // entities is filled exactly once, in record order.
                        int entTotal = tileRows + tileCols;

                        {
                            for (int ei = 0; ei < entTotal; ++ei) {
                                // Each record holds a 16-bit type, 16-bit flags, and two single
                                // bytes. It is followed by an extra list when flag 4 is set.
                                final short entType = (short) ((levelBytes[entPos] << 8) & 0xff00 | levelBytes[entPos + 1] & 0xff);
                                entPos += 2;
                                final short entFlags = (short) ((levelBytes[entPos] << 8) & 0xff00 | levelBytes[entPos + 1] & 0xff);
                                entPos += 2;
                                final byte entX = levelBytes[entPos++];
                                final short entY = (short) levelBytes[entPos++];

                                final short entXs = (short) entX;
                                final short entYs = entY;
                                final short entFlagsS = (short) entFlags;
                                final short entTypeS = (short) entType;

                                final short qIdx = entityIndex;
                                entityAlive[qIdx] = false;

                                entityFlagsB[qIdx] = entFlagsS;

                                // Bit 0x10 is cleared for level entities. Record flag 2 sets
                                // direction bit 8, which later mirrors the entity's sprite, and
                                // record flag 8 sets bit 0x20.
                                directionFlags[qIdx] &= ~0x10;

                                final int flipBit;
                                if ((flipBit = ((entFlagsS & 2) != 0) ? 1 : 0) != 0) {
                                    directionFlags[qIdx] |= 8;
                                }

                                if ((entFlagsS & 8) != 0) {
                                    directionFlags[qIdx] |= 0x20;
                                }

                                // baseX comes from the record's second position byte and baseY
                                // from its first, both shifted into 16.16 fixed point.
                                baseX[qIdx] = entYs << 16;
                                baseY[qIdx] = entXs << 16;
                                drawOrder[qIdx] = (short) qIdx;

                                {
                                    // With flag 0x10, the entity uses a dataTable entry sixteen
                                    // shorts wide. With flag 0x20, it uses a shapeTable2 entry
                                    // three shorts wide. With neither flag, kindOff and uVal stay
                                    // 0. For example, type 2 with flag 0x10 gives kindOff 32 and
                                    // sprite value dataTable[36].
                                    int kindOff = 0;
                                    short uVal = 0;

                                    if ((entFlagsS & 0x10) != 0) {
                                        uVal = dataTable[(kindOff = entTypeS << 4) + 4];
                                    } else if ((entFlagsS & 0x20) != 0) {
                                        uVal = shapeTable2[(kindOff = entTypeS * 3) + 2];
                                    }

                                    // A mirrored entity gets the two bytes of uVal swapped. For
                                    // example, 0x0102 becomes 0x01 | 0x10200, which casts to the
                                    // short 0x0201.
                                    entitySprites[qIdx] = (short) ((flipBit == 0) ? (short) uVal
                                            : (short) (((uVal >> 8) & 0xff) | (uVal << 8)));
                                    entityKinds[qIdx] = (short) kindOff;

                                    short groupVal = 0;
                                    int stateVal = 0;
                                    short kindCode = 0;

                                    if ((entFlagsS & 0x10) != 0) {
                                        kindCode = dataTable[kindOff + 7];
                                        groupVal = dataTable[kindOff + 8];
                                    } else if ((entFlagsS & 0x20) != 0) {
                                        kindCode = shapeTable2[kindOff];
                                        groupVal = shapeTable2[kindOff + 1];
                                    }

                                    // The kind code becomes state bits: 0 gives 1 and 2 gives 4.
                                    // Code 1 gives 2 and replaces the group with the next
                                    // spawnIndex, so those entities are numbered 0, 1, 2 and so
                                    // on. Any other code leaves the state at 0.
                                    switch (kindCode) {
                                    case 0:
                                        stateVal = 1;
                                        break;
                                    case 1:
                                        stateVal = 2;
                                        groupVal = (short) spawnIndex++;
                                        break;
                                    case 2:
                                        stateVal = 4;
                                        break;
                                    default:
                                        break;
                                    }

                                    entityGroups[qIdx] = groupVal;
                                    entityStates[qIdx] = (short) stateVal;
                                }

                                ++entityIndex;

                                // Only the extra list's length is used. Each entry is skipped two
                                // bytes at a time without being stored.
                                if ((entFlags & 4) != 0) {
                                    int extraCount = ((levelBytes[entPos] << 8) & 0xff00) | (levelBytes[entPos + 1] & 0xff);
                                    entPos += 2;
                                    for (int ex = 0; ex < extraCount; ++ex) {
                                        ++entPos;
                                        ++entPos;
                                    }
                                }
                            }
                        }

                        {
                            // Counts entities whose group is not -1 and whose state has bit 2
                            // without bit 1. Only kind code 1 produces that combination, and its
                            // groups run from 0 upward, so entityTimers has one slot per group
                            // index.
                            int timerCount = 0;
                            int entityRemain = baseIndex;

                            while (--entityRemain >= 0) {
                                short[] entityFlagsTmp = entityFlagsB;
                                short[] entityKindsTmp = entityKinds;
                                short kindA;
                                short kindB;
                                if ((kindA = entityGroups[entityRemain]) != -1
                                        && ((((kindB = entityStates[entityRemain]) & 1) == 0) && (kindB & 2) != 0)) {
                                    ++timerCount;
                                }
                            }

                            entityTimers = new Sprite[timerCount];
                        }

                        // Each spawn record is four bytes: an id in the low half and a value in
                        // the high half. For example, id 7 with value 2 packs to 0x00020007.
                        for (int sp = 0; sp < entityCountA; ++sp) {
                            final int slotId = ((levelBytes[entPos] << 8) & 0xff00) | (levelBytes[entPos + 1] & 0xff);
                            final int slotVal = ((levelBytes[entPos + 2] << 8) & 0xff00) | (levelBytes[entPos + 3] & 0xff);
                            entPos += 4;
                            slotIds[spawnTypeCount++] = (slotId & 0xffff) | (slotVal << 16);
                        }

                        // The last section of the level data is cellCountB big-endian shorts,
                        // stored in file order into cellValues2.
                        for (int cv = 0; cv < cellCountB; ++cv) {
                            final short cellVal = (short) ((levelBytes[entPos] << 8) & 0xff00
                                    | levelBytes[entPos + 1] & 0xff);
                            cellValues2[stage2Index++] = cellVal;
                            entPos += 2;
                        }
                    }
                    }

                    // The low byte of the unit value becomes the x offset and the high byte the y
                    // offset. Both are sign-extended and shifted to 16.16. For example, 0x0305
                    // passes 5 << 16 and 3 << 16.
                    short aG1 = getFirstUnitValue(0);

                    wrapper_S();

                    // Images 0 and 1 and the initial button states are only set on the first full
                    // load, and later loads skip them.
                    if (!assetsLoaded) {
                        assetsLoaded = true;
                        loadImage(0);
                        loadImage(1);
                        buttonStates[0] = 0;
                        buttonStates[1] = 1;
                        cursorIndex = 0;
                    }

                    updateViewOffset((((byte) aG1) << 16), (((byte) (aG1 >> 8)) << 16));

                    // Player and scene positions are taken from cursorX2 and cursorY2 right after
                    // the view update. resetSelection is then called, the same unit lookup and
                    // view update are repeated, and the camera is placed at a fixed offset from
                    // the cursor.
                    playerX = cursorX2 << 16;
                    openScene = cursorY2 << 16;

                    resetSelection();

                    short aG2 = getFirstUnitValue(0);

                    wrapper_S();

                    updateViewOffset((((byte) aG2) << 16), (((byte) (aG2 >> 8)) << 16));

                    cameraX = (cursorX2 << 16) - 7864320;

                    cameraY = (cursorY2 << 16) - 10485760;

                    currentIndex = -1;
                    direction = -8;

                    {
                        int unitCount = baseIndex;

                        // A second pass over the level entities creates their visuals. State bit 1
                        // loads the image named by the group. State bit 2 reads the same table
                        // column used during decoding and stores a new sprite in entityTimers at
                        // the group index.
                        for (int ui = 0; ui < unitCount; ++ui) {
                            final short uFlags = entityFlagsB[ui];
                            short uVal = 0;
                            int uMode = 0;

                            if ((uFlags & 0x10) != 0) {
                                uMode = 0;
                            } else if ((uFlags & 0x20) != 0) {
                                uMode = 1;
                            }

                            final short uKind = entityKinds[ui];
                            short uGroup;
                            if ((uGroup = entityGroups[ui]) != -1) {
                                short uState;
                                if ((((uState = entityStates[ui]) & 1) != 0)) {
                                    loadImage(uGroup);
                                } else if ((uState & 2) != 0) {
                                    if (uMode == 0) {
                                        uVal = dataTable[uKind + 8];
                                    } else if (uMode == 1) {
                                        uVal = shapeTable2[uKind + 1];
                                    }
                                    final Sprite[] timerArr = entityTimers;
                                    final Sprite newSprite = Sprite.createSprite(uVal);
                                    timerArr[uGroup] = newSprite;
                                    final Sprite spriteRef = newSprite;
                                    if (newSprite != null) {
                                        // Direction bit 8, set from record flag 2, mirrors the
                                        // sprite. The start frame is randomIndex modulo
                                        // frameCount, so sprites of one kind are not all in step.
                                        spriteRef.setMirrored((directionFlags[ui] & 8) != 0);
                                        spriteRef.refresh();
                                        spriteRef.setFrame(randomIndex() % spriteRef.frameCount());
                                    }
                                }
                            }
                        }
                    }

                    // A full load calls setupWave with false. The pendingY 4 return path below
                    // calls it with true.
                    setupWave(false);
                    updateUnits();

                    collectGarbage();
                    collectGarbage();
                    clearPending();
                    resetQueue();

                    removeSlots(-1000, 15);

                    loadImageRange(705, 2);
                    loadImageRange(707, 9);

                    // Ends the inNameEntry span opened at the start of the load. playFlag is then
                    // set only if input bit 0 was set.
                    inNameEntry = false;
                    clearInput();
                    needRefresh = 1;
                    playFlag = 0 == blockedFlag ? 1 : 0;
                } else {
                    // pendingY 2 moves to state 2. Value 4 rebuilds the wave, refreshes the units
                    // and re-targets. Value 5 only runs the start action. Value 6 moves to state 2
                    // only when currentState is not -1. Any other value does nothing here.
                    switch (prevLevel) {
                    default:
                        break;
                    case 2:
                        nextState = 2;
                        break;
                    case 4:
                        needRefresh = 1;
                        inNameEntry = true;
                        setupWave(true);
                        updateUnits();
                        findNearestTarget();
                        inNameEntry = false;
                        refreshFlag = 1;
                        break;
                    case 5:
                        playFlag = 1;
                        break;
                    case 6:
                        if (currentState != -1) {
                            nextState = 2;
                        }
                        break;
                    }
                }
                if (playFlag != 0) {
                    // The start action is chosen by currentMusic, the same level kind that picked
                    // the resource.
                    short effectId = ActionHandler.actionTable[currentMusic];
                    final ActionHandler[] effectList = effects;
                    ActionHandler.runAction(effectId);
                }

                if (needRefresh != 0) {
                    refreshActiveSlots();
                }

                if (blockedFlag == 0) {
                    idleTicks = 0;
                }

                // Runs on every entry path, full load or not, so timing and movement deltas always
                // start from zero before setState.
                initTiming();
                dirty = false;
                moveDx = 0;
                moveDy = 0;

                setState((byte) nextState);

                if (refreshFlag != 0) {
                    collectGarbage();
                }
            }
                break;
            case 1:
                resumeFromPause();
                break;
            case 2:
                // cursorRow2 1 clears the menu items and re-enables input when the menu is
                // enabled. cursorRow2 3 releases resources and sets state -1.
                switch (cursorRow2) {
                default:
                    break;
                case 1:
                    if (isMenuEnabled()) {
                        clearMenuItems();
                        setInputEnabled(true);
                    }
                    break;
                case 3:
                    releaseResources();
                    disposeAll();
                    setState((byte) -1);
                    break;
                }

                closeDialog2();
                resetCaches();
                // Garbage collection on exit is skipped when argA is 0, 3, 5, 6 or 16.
                if (argA != 3 && argA != 0 && argA != 16 && argA != 6 && argA != 5) {
                    collectGarbage();
                }
                break;
            }
            break;
        case 1:
            switch (eventSub) {
            case 0: {
                int prevLevel1;
                // menuStage starts out equal to pendingY. Cases 0, 7, 8, 9 and 10 overwrite it
                // below.
                menuStage = prevLevel1 = pendingY;

                int menuFlag = 0;

                int menuFlag2 = 0;

                // Sound channel 1 plays on menu entry after menu kind 14. It also plays after kind
                // 5, unless the entry came through 7 or 8.
                if (currentMenuKind == 14
                        || (currentMenuKind == 5 && (prevLevel1 != 7 && prevLevel1 != 8))) {
                    playSoundChannel(1, -1);
                }

                switch (prevLevel1) {
                default:
                    break;
                case 0:
                    // With no save data, title entry 2 is replaced by -2.
                    if (!hasSaveData()) {
                        frameIds[2] = -2;
                    }

                    menuStage = 0;
                    configC = -1;
                    configB = -1;
                    configA = -1;

                    frameIds[0] = 312;
                    {
                        // Entry 312 later picks the first slot where isTriggered is false. This
                        // loop sets allClear only when all three slots are triggered, and in that
                        // case the entry is hidden.
                        int triggerIdx = 0;

                        int allClear;
                        while (true) {
                            if (triggerIdx >= 3) {
                                allClear = 1;
                                break;
                            }
                            if (!isTriggered(triggerIdx)) {
                                allClear = 0;
                                break;
                            }
                            ++triggerIdx;
                        }

                        if (allClear != 0) {
                            frameIds[0] = -2;
                        }
                    }

                    frameIds[1] = 313;

                    if (allTriggersClear()) {
                        frameIds[1] = -2;
                    }
                    break;
                case 2:
                    focusIndex = Input.read();
                    break;
                case 4:
                    // Builds the help text from text 315 and appends the MIDlet-Version
                    // application property, which is why midlet must already be set.
                    helpMenu = ExprFactory.withVersion(helpMenu = ExprFactory.loadText(315),
                            ((MIDlet) midlet).getAppProperty("MIDlet-Version"));
                    break;
                case 5:
                    highlightedSlot = -1;

                    // Each slot starts out labeled 318. For a triggered slot, every non -1 entry
                    // among its eight is counted, but the copy takes the first itemCount entries.
                    // The two only match when the used entries sit at the front of the slot.
                    for (int slotIdx = 0; slotIdx < 3; ++slotIdx) {
                        slotMenuIds[slotIdx] = 318;
                        loadState();
                        if (isTriggered(slotIdx)) {
                            int itemCount = 0;
                            int slotEnd;
                            for (int bi2 = (slotEnd = slotIdx << 3); bi2 < slotEnd + 8; ++bi2) {
                                if (levelSlots[bi2] != -1) {
                                    ++itemCount;
                                }
                            }

                            slotMenus[slotIdx] = new Actor(itemCount, 0);
                            slotMenus[slotIdx].setSize(itemCount);
                            int bi3 = slotEnd;
                            int fillIdx = 0;
                            while (bi3 < slotEnd + itemCount) {
                                ExprFactory.addElement(slotMenus[slotIdx], fillIdx, levelSlots[bi3]);
                                ++bi3;
                                ++fillIdx;
                            }

                            // A triggered slot's label becomes slotIdx - 50, so slots 0, 1 and 2
                            // use -50, -49 and -48.
                            slotMenuIds[slotIdx] = (short) (slotIdx - 50);

                            int baseOff = slotIdx * 6;
                            slotWorlds[slotIdx] = flagBytes[baseOff + 4];
                            slotLevels2[slotIdx] = flagBytes[baseOff + 0];
                            slotStages[slotIdx] = flagBytes[baseOff + 2];

                            final byte paletteKind = flagBytes[baseOff + 5];
                            slotPalettes[slotIdx] = paletteTable[slotLevels2[slotIdx]][paletteKind];
                            // The literal bytes are all overwritten, because the copy loop runs
                            // the full ten bytes from itemSlots starting at slotIdx * 10.
                            slotScripts[slotIdx] = new byte[] { 15, 5, 16, 20, 24, 28, 15, 32, 36, 15 };
                            int scriptStart;
                            int scriptPos = scriptStart = slotIdx * 10;
                            int scriptIdx = 0;
                            while (scriptPos < scriptStart + slotScripts[slotIdx].length) {
                                slotScripts[slotIdx][scriptIdx] = itemSlots[scriptPos];
                                ++scriptPos;
                                ++scriptIdx;
                            }

                            final short iconId = colorTable[slotLevels2[slotIdx]][slotWorlds[slotIdx]];
                            slotSprites[slotIdx] = Sprite.createSprite(iconId, 12258552);
                        }

                        // activeSprites receives whatever slotMenus holds, so a slot that is not
                        // triggered passes on its earlier value or null.
                        activeSprites[slotIdx] = slotMenus[slotIdx];
                    }

                    slotMenuIds[slotMenuIds.length - 1] = 317;
                    confirmPending = false;
                    break;
                case 7:
                    inMenuFlag = true;
                    menuStage = 1;
                    break;
                case 8:
                    inMenuFlag = true;
                    menuStage = 3;
                    break;
                case 9:
                case 10: {
                    // Cases 9 and 10 share this code. Only 9 clears levelLoaded for pendingSlot
                    // and saves. Both then leave confirm mode and return to stage 0 or 5, and
                    // menuStage is set to 5 directly afterwards.
                    int isNine = prevLevel1 == 9 ? 1 : 0;
                    int fA = isNine;
                    int fB = isNine;
                    if (isNine != 0) {
                        final int pending1 = pendingSlot;
                        levelLoaded[pending1] = false;
                        saveState2();
                    }
                    confirmPending = false;

                    if (allTriggersClear()) {
                        setMenuStage(0);
                    } else {
                        setMenuStage(5);
                    }

                    menuStage = 5;
                    break;
                }
                // Resets the game and stops sound 1. pendingReturn then makes the channel 1 play
                // once at the end of this same entry, because inMenuFlag is false here.
                case 11:
                    resetGame();
                    stopSounds(1);
                    pendingReturn = true;
                    setMenuStage(0);
                    break;
                }

                // Outside inMenuFlag, text slots 3 and 4 are loaded only if they are not already
                // loaded. Image 665 is loaded only for the title stage.
                if (!inMenuFlag) {
                    if (!ExprFactory.isLoaded(3)) {
                        ExprFactory.loadSlot(3);
                    }
                    if (!ExprFactory.isLoaded(4)) {
                        ExprFactory.loadSlot(4);
                    }

                    if (prevLevel1 == 0) {
                        loadImage(665);
                    }

                    if (pendingReturn) {
                        pendingReturn = false;
                        playSoundChannel(1, -1);
                    }
                }
                initTiming();
            }
                break;
            case 1:
                updateBlinkTimer();
                updateTiming();
                // When updateDialog returns true, the stage code is skipped for that frame, but
                // the panel refresh and renderFrame below still run.
                if (!updateDialog()) {
                    switch (menuStage) {
                    default:
                        break;
                    case 0: {
                        drawBackdropLocal();
                        drawSlotPanel(120, 5);

                        int pickedOpt = 0;
                        int pickedItem;

                        // pickMenuItem gives an index into frameIds, or -1. The switch dispatches
                        // on the id stored at that index, so hiding an entry with -2 does not
                        // shift what the others do.
                        if ((pickedItem = pickMenuItem(66, 83, 108, 214, frameIds, 5000, 5, 1, -1)) != -1) {
                            switch (frameIds[pickedItem]) {
                            default:
                                break;
                            case 311:
                                setScreenState(14, 0, 2);
                                break;
                            case 312: {
                                // Chooses the first slot that is not triggered. If all are
                                // triggered, currentSlot keeps its old value, but entry 312 is
                                // hidden in that case.
                                for (int freeIdx = 0; freeIdx < 3; ++freeIdx) {
                                    if (!isTriggered(freeIdx)) {
                                        currentSlot = freeIdx;
                                        break;
                                    }
                                }
                                setScreenState(11, 0, 2);
                                break;
                            }
                            case 216:
                                setMenuStage(1);
                                break;
                            case 217:
                                activeMenuIds = levelMenuIdsA;
                                activeMenuNext = levelMenuIdsB;
                                setMenuStage(3);
                                break;
                            case 310:
                                pickedOpt = 1;
                                break;
                            case 313:
                                setMenuStage(5);
                                break;
                            case 314:
                                setMenuStage(4);
                                break;
                            }
                        }

                        if (pickedOpt != 0) {
                            queueScene(0, -1, 0, 1, -500, 0, 0);
                        }
                    }
                        break;

                    case 1: {
                        // Labels are rebuilt every frame from the live settings, so a toggle shows
                        // its new state on the next frame.
                        optionMenuIds[0] = (short) (GameLoop.vibrateOn ? 93 : 94);
                        optionMenuIds[1] = (short) (isSaveEnabled() ? 104 : 103);
                        optionMenuIds[2] = (short) (soundOn ? 105 : 106);
                        optionMenuIds[3] = (short) (musicOn ? 107 : 108);
                        optionMenuIds[5] = inMenuFlag ? (short) -2 : (short) 316;

                        drawBackdrop();

                        int optPick;
                        // The inner call's result is halved and subtracted from 160 to give the
                        // list's top. For example, a result of 100 puts the list at y 110.
                        if ((optPick = pickMenuOption(66, 160 - (pickMenuOption(optionMenuIds, null, true) >> 1), 108, 0, optionMenuIds, 5000, 5, -1, -1)) != -1) {
                            switch (optPick) {
                            case 0:
                                GameLoop.vibrateOn = !GameLoop.vibrateOn;
                                // Toggling vibration only takes effect immediately when
                                // pauseRequested is set. Turning it on plays channel 1 unless
                                // inMenuFlag is set or sceneId is one of the listed scenes, in
                                // which case it calls vibrate(0). Turning it off stores
                                // readSettings in frameIndex first.
                                if (pauseRequested) {
                                    GameLoop.stopVibrate();
                                    if (GameLoop.vibrateOn) {
                                        GameLoop.startVibrate(frameIndex);
                                        if (!inMenuFlag && sceneId != 15 && sceneId != 3 && sceneId != 0 && sceneId != 21 && sceneId != 17 && sceneId != 18 && sceneId != 4 &&
                                                      sceneId != 19 && sceneId != 20 && sceneId != 13 && sceneId != 16 && sceneId != 6 && sceneId != 5 &&
                                                      sceneId != 14 && sceneId != 8 && sceneId != 2) {
                                            playSoundChannel(1, -1);
                                        } else {
                                            vibrate(0);
                                        }
                                    } else {
                                        frameIndex = GameLoop.readSettings();
                                        GameLoop.startVibrate(0);
                                        GameLoop.applySettings();
                                    }
                                }
                                break;
                            case 1: {
                                // recordingEnabled takes the inverse of isSaveEnabled.
                                // setActionEnabled(2) is called only when that value turns true.
                                final boolean toggled = !isSaveEnabled();
                                final boolean toggledA = toggled;
                                final boolean toggledB = toggled;
                                recordingEnabled = toggled;
                                if (toggledA) {
                                    setActionEnabled(2);
                                }
                            }
                                break;
                            case 2:
                                soundOn = !soundOn;
                                break;
                            case 3:
                                musicOn = !musicOn;
                                break;
                            case 4:
                                setMenuStage(2);
                                break;
                            case 5:
                                queueScene(3, 1, 11, -1, -500, 0, 0);
                                break;
                            default:
                                break;
                            }
                            // Every option pick is saved, including the ones that only switch
                            // stage.
                            saveState2();
                        }

                        // A back result of 0 returns to the game menu through restoreMenu when the
                        // menus were opened in game, and to stage 0 otherwise.
                        if (setDirection(1, 0) == 0) {
                            if (inMenuFlag) {
                                inMenuFlag = false;
                                restoreMenu();
                            } else {
                                setMenuStage(0);
                            }
                        }
                    }
                        break;
                    case 2: {
                        drawBackdrop();
                        // Shift binds looser than minus, so the top is (320 - (5 * 14 + 14)) >> 1
                        // = (320 - 84) >> 1 = 118 for the five banners.
                        final int slotPick = pickMenuOption(66, 320 - (bannerIds.length * 14 + 14) >> 1, 108, 0, 95,
                                bannerIds, null, 5000, 8, 1, -1);
                        int fOpt;
                        // A result of 1 confirms. The pick is stored in lastKey2 and applied only
                        // when it differs from Input.read(). A result of 0 simply goes back.
                        if ((fOpt = readSelectionA(1, 0, true)) == 1) {
                            if (slotPick != Input.read()) {
                                ExprFactory.setSlot(lastKey2 = (byte) slotPick);
                                initLoadingFrames();
                                saveState2();
                            }
                            setMenuStage(1);
                        } else if (fOpt == 0) {
                            setMenuStage(1);
                        }
                    }
                        break;
                    case 3: {
                        showSelectMenu(217);
                        // Picking 246 swaps in the theme lists and reopens stage 3, with
                        // selectedStage taken from themeMenuIdsB[0], which is 248. Any other pick
                        // takes its paired id from activeMenuNext and opens stage 6.
                        final int levelPick = pickSubMenu(24, 35, 192, 259, activeMenuIds, 5);
                        final int sideOpt = setDirection(1, 0);
                        if (levelPick != -1) {
                            selectedLevel = activeMenuIds[levelPick];
                            focusIndex = 0;
                            if (selectedLevel == 246) {
                                activeMenuIds = themeMenuIdsA;
                                activeMenuNext = themeMenuIdsB;
                                selectedStage = themeMenuIdsB[focusIndex];
                                setMenuStage(3);
                            } else {
                                selectedStage = activeMenuNext[levelPick];
                                setMenuStage(6);
                            }
                        } else if (sideOpt == 0) {
                            // Backing out of the level list leaves the menus. Backing out of the
                            // theme list restores the level lists with focusIndex -1.
                            if (activeMenuIds == levelMenuIdsA) {
                                if (inMenuFlag) {
                                    inMenuFlag = false;
                                    restoreMenu();
                                } else {
                                    setMenuStage(0);
                                }
                            } else {
                                activeMenuIds = levelMenuIdsA;
                                activeMenuNext = levelMenuIdsB;
                                focusIndex = -1;
                                setMenuStage(3);
                            }
                        }
                    }
                        break;
                    case 4: {
                        showSelectMenu(314);
                        drawTextPanel(24, 51, 192, 230, helpMenu, 315, 4);

                        if (setDirection(-1, 0) == 0) {
                            setMenuStage(0);
                        }
                    }
                        break;
                    case 5: {
                        for (int gi2 = 0; gi2 < 3; ++gi2) {
                            if (slotSprites[gi2] != null) {
                                slotSprites[gi2].setSpeed(frameDelay2);
                            }
                        }
                        drawEndBackground();
                        drawHeader(313);
                        // Confirm mode hides the last entry and switches the option key from 5001
                        // to 5000.
                        slotMenuIds[slotMenuIds.length - 1] = confirmPending ? (short) -2 : (short) 317;
                        final int slotOptKey = confirmPending ? 5000 : 5001;
                        int slotPick2;
                        // The palette and the slot sprite are rebuilt only when the pick moves to
                        // a different slot from 0 to 2.
                        if ((slotPick2 = pickMenuItem(8, 35, 60, 0, slotMenuIds, slotOptKey, 8, -1, -1)) != highlightedSlot
                                && slotPick2 >= 0 && slotPick2 < 3) {
                            highlightedSlot = slotPick2;
                            int[] palette1;
                            if (slotSprites[slotPick2] != null && (palette1 = buildPalette(slotScripts[slotPick2], true)) != null) {
                                storePaletteEntry(734, palette1);
                                slotSprites[slotPick2].show();
                                slotSprites[slotPick2].refresh();
                            }
                        }

                        final int slotIdx2 = slotPick2;
                        // The title box, name and sprite are drawn only when the picked slot is
                        // triggered.
                        if (slotPick2 >= 0 && slotIdx2 < 3 && isTriggered(slotIdx2)) {
                            drawTitleBox(84, 35, 148, 24, 0);

                            if (!ExprFactory.sameContent(slotMenus[slotIdx2], (Actor) null)) {
                                int nameKind;
                                final int nameW = spriteWidth(nameKind = sideLevelsB[slotStages[slotIdx2]]);
                                short nameId;
                                Actor nameMenu;
                                final int nameMeasure = ExprFactory.measureText(
                                        (nameMenu = getSprite(nameId = colorIndex[slotWorlds[slotIdx2]])), 0);
                                int nameX = 47 - (spriteHeight(nameKind) / 2);

                                int nameY;
                                int nameLayout;
                                // The icon, name and two 6-pixel gaps are centered inside the
                                // 148-pixel box when they fit. For example, a name of 60 and an
                                // icon of 20 give 92, which places nameY at 84 + 28 + 3 = 115 and
                                // the text at 141. Otherwise nameY is 87 and the name is drawn
                                // animated in the remaining width.
                                if ((nameLayout = (nameMeasure + nameW + 6 + 6)) < 148) {
                                    int nameEndX;
                                    ExprFactory.drawText(nameEndX = (nameY = 84 + (148 - nameLayout) / 2 + 3) + nameW + 6, 47, nameMenu, 0, 6);
                                } else {
                                    nameY = 87;
                                    int nameEnd = nameW + 6;
                                    drawAnimatedItem(nameEnd + 84, 35, 148 - nameEnd, 24, nameId, 0);
                                }

                                // nameY and nameX are passed to drawSprite as its second and third
                                // arguments.
                                drawSprite(nameKind, nameY, nameX);
                            }
                            if (slotSprites[slotIdx2] != null) {
                                slotSprites[slotIdx2].drawAt(158, 244, slotPalettes[slotIdx2]);
                            }
                        }
                        // slotAnyKind is 1 when the pick is the last entry or a triggered slot,
                        // and -1 otherwise. It is passed to setDirection.
                        int slotAnyKind = -1;
                        if (slotPick2 != -1 && (slotPick2 == 3 || isTriggered(slotPick2))) {
                            slotAnyKind = 1;
                        }
                        int slotAct;
                        // Going back cancels confirm mode and restores entry 3 when confirm mode
                        // is on. Otherwise it returns to the title stage.
                        if ((slotAct = setDirection(slotAnyKind, 0)) == 0) {
                            if (confirmPending) {
                                confirmPending = false;
                                slotMenuIds[3] = 317;
                                focusIndex = 0;
                            } else {
                                setMenuStage(0);
                            }
                        } else if (slotAct != 1 && (slotAnyKind == -1 || !isKeyPressed(1)) || slotPick2 == -1) {
                        } else if (slotPick2 == 3) {
                            confirmPending = true;
                            focusIndex = 0;
                            for (int firstIdx = 0; firstIdx < 3; ++firstIdx) {
                                if (isTriggered(firstIdx)) {
                                    focusIndex = firstIdx;
                                    break;
                                }
                            }
                            slotMenuIds[3] = -2;
                        } else if (isTriggered(slotPick2)) {
                            if (confirmPending) {
                                // pendingSlot is the value that menu case 9 above reads when it
                                // clears levelLoaded and saves.
                                pendingSlot = slotPick2;
                                queueScene(2, 1, 9, 1, 1, 10, -1);
                            } else if (isTriggered(slotPick2)) {
                                int chosen = slotPick2;
                                currentSlot = slotPick2;
                                inNameEntry = true;
                                // Text slots 3 to 6 and the assets are released before the slot's
                                // header and data are loaded.
                                ExprFactory.unloadSlot(3);
                                ExprFactory.unloadSlot(4);
                                ExprFactory.unloadSlot(5);
                                ExprFactory.unloadSlot(6);
                                unloadAssets();
                                initLevelData();
                                int loadOk;
                                // If the header fails to load, the menu returns to the title
                                // stage, and no level state is copied.
                                if (!loadHeader(currentSlot)) {
                                    loadOk = 0;
                                } else {
                                    int ilCount = 0;
                                    int ilEnd;
                                    // Uses the same count-then-copy rule as the slot setup: only
                                    // entries that are not -1 are counted, and the first that many
                                    // entries are copied.
                                    for (int ilIdx = ilEnd = currentSlot << 3; ilIdx < ilEnd + 8; ++ilIdx) {
                                        if (levelSlots[ilIdx] != -1) {
                                            ++ilCount;
                                        }
                                    }
                                    enemyMenu = new Actor(ilCount, 0);
                                    enemyMenu.setSize(ilCount);
                                    int ilCopy = ilEnd;
                                    int ilFill = 0;
                                    while (ilCopy < ilEnd + ilCount) {
                                        ExprFactory.addElement(enemyMenu, ilFill, levelSlots[ilCopy]);
                                        ++ilCopy;
                                        ++ilFill;
                                    }

                                    // Copies the saved tables back: counterTable row-major from
                                    // menuWidths, bonusTable[0] from menuOffsets, and the rows of
                                    // cellState in order from dataA. dataA must therefore hold at
                                    // least as many bytes as those ten rows.
                                    for (int r = 0; r < 2; ++r) {
                                        for (int c = 0; c < 11; ++c) {
                                            counterTable[r][c] = menuWidths[r * 11 + c];
                                        }
                                    }

                                    for (int m = 0; m < 3; ++m) {
                                        bonusTable[0][m] = menuOffsets[m];
                                    }

                                    int bIdx = 0;
                                    for (int r2 = 0; r2 < 10; ++r2) {
                                        for (int c2 = 0; c2 < cellState[r2].length; ++c2) {
                                            cellState[r2][c2] = dataA[bIdx++];
                                        }
                                    }

                                    // The flag restore only runs for a cell set in both activeRow
                                    // and activeCol, and copies as many flags as that cell holds.
                                    if (activeRow != -1 && activeCol != -1) {
                                        int flagLen = actionEnabled[activeRow][activeCol].length;
                                        for (int f = 0; f < flagLen; ++f) {
                                            actionEnabled[activeRow][activeCol][f] = flagsA2[f];
                                        }
                                    }
                                    cellFlagsRestore();

                                    triggerActiveCell();
                                    refreshActiveSlots();
                                    prepareLevel(false);
                                    resetSlotList();
                                    loadOk = 1;
                                }
                                // On success the settings are applied and screen 0 is entered.
                                // inNameEntry is cleared on both outcomes.
                                if (loadOk != 0) {
                                    GameLoop.applySettings();
                                    setScreenState(0, -1, -1);
                                } else {
                                    setMenuStage(0);
                                }
                                inNameEntry = false;
                            }
                        }
                    }
                        break;
                    case 6: {
                        showSelectMenu(217);
                        // Shows the selected level and stage ids. Backing out returns to the list
                        // at stage 3.
                        drawItemAt(24, 51, 192, 5, selectedLevel, 3);
                        drawItemAt(24, 80, 192, 200, selectedStage, 4);
                        if (setDirection(-1, 0) == 0) {
                            setMenuStage(3);
                        }
                    }
                        break;
                    }
                }
                // Runs after every stage, and also while a dialog is open, so the panel and the
                // frame are drawn on each tick.
                drawScrollPanelRefresh();

                renderFrame();
                break;
            case 2:
                leaveGame();
                break;
            }
            break;
        case 2:
            switch (eventSub) {
            case 0: {
                int prevLevel2 = pendingY;
                animating = true;
                canInput = false;
                shakeTicks = 0;
                elapsed = 0;
                animDelay = 0;
                idleDelay = 0;
                // The drop delay starts at 500 and is cut to 150 when argC is 0.
                dropDelay = 500;
                if (argC == 0) {
                    dropDelay = 150;
                }
            }
                break;
            case 1:
                updateBlinkTimer();
                renderFrame();
                break;
            case 2:
                // On exit the delays are set to fixed values and shakeTicks to -1.
                animDelay = 1000;
                shakeTicks = -1;
                idleDelay = 300;
                break;
            }
            break;
        case 3:
            switch (eventSub) {
            case 0: {
                int prevLevel3 = pendingY;
                initTiming();
            }
                break;
            case 1:
                processEvent();
                break;
            }
            break;
        case 4:
            switch (eventSub) {
            case 0:
                loadCategory(pendingY);
                break;
            case 1:
                drawCategoryMenu();
                break;
            case 2:
                // Drops all three menu references and sets the three indices to -1, so the next
                // entry starts with nothing selected.
                subMenu = null;
                infoMenu = null;
                topMenu = null;
                cursorIndex4 = -1;
                focusIndex2 = -1;
                scrollIndex = -1;
                break;
            }
            break;
        case 5:
            switch (eventSub) {
            case 0: {
                int prevLevel5;
                // An entry value of 1 marks the game as finished before the settings are applied.
                if ((prevLevel5 = pendingY) == 1) {
                    gameFinished = true;
                }
                GameLoop.applySettings();
                initTiming();
            }
                break;
            case 1:
                updateDialogState();
                break;
            case 2:
                refreshDialog();
                break;
            }
            break;
        case 6:
            switch (eventSub) {
            case 0: {
                int prevLevel6 = pendingY;
                updateMenuItems();
            }
                break;
            case 1:
                drawMainMenu();
                break;
            case 2:
                resetCaches();
                break;
            }
            break;
        case 7:
            switch (eventSub) {
            case 0:
                loadPageSlots(pendingY);
                break;
            case 1:
                updateScreen();
                break;
            case 2:
                // Image 664 is unloaded only when lastMenu is 3.
                if (lastMenu == 3) {
                    unloadImage(664);
                }
                resetCaches();
                break;
            }
            break;
        case 8:
            switch (eventSub) {
            case 0: {
                int prevLevel8;
                // An entry value of 0 resets nextEvent to -1. Other values keep it.
                if ((prevLevel8 = pendingY) == 0) {
                    nextEvent = -1;
                }
            }
                break;
            case 1:
                updateStage();
                break;
            case 2:
                advanceStage();
                break;
            }
            break;
        case 9:
            switch (eventSub) {
            case 0:
                setScreen(pendingY);
                break;
            case 1:
                handleInput();
                break;
            case 2:
                closeDialog();
                break;
            }
            break;
        case 10:
            switch (eventSub) {
            case 0: {
                int prevLevel10 = pendingY;
                initRandom();
            }
                break;
            case 1:
                drawOptionsScreen();
                break;
            case 2:
                clearScreen();
                break;
            }
            break;
        case 11:
            switch (eventSub) {
            case 0: {
                int prevLevel11 = pendingY;
                startMenu();
            }
                break;
            case 1:
                finishMenu();
                break;
            case 2:
                cancelMenu();
                break;
            }
            break;
        case 12:
            switch (eventSub) {
            case 0:
                enterMenuState(pendingY);
                break;
            case 1:
                updateMenuState();
                break;
            case 2:
                exitMenuState();
                break;
            }
            break;
        case 13:
            switch (eventSub) {
            case 0: {
                // Screens 13 and 16 read pendingY but take no action in any phase.
                int prevLevel13 = pendingY;
            }
                break;
            case 1:
                break;
            }
            break;
        case 14:
            switch (eventSub) {
            case 0: {
                int prevLevel14 = pendingY;
                prepareSlots();
            }
                break;
            case 1:
                finishSlots();
                break;
            case 2:
                unloadAssets();
                break;
            }
            break;
        case 15:
            switch (eventSub) {
            case 0:
                enterSceneAt(pendingY);
                break;
            case 1:
                updateTransition();
                break;
            case 2:
                updateTransition2();
                break;
            }
            break;
        case 16:
            switch (eventSub) {
            case 0: {
                int prevLevel16 = pendingY;
            }
                break;
            case 1:
                break;
            }
            break;
        case 17:
            switch (eventSub) {
            case 0:
                // Screen 17 handles entry and per-frame phases only, with nothing on exit.
                selectSlot(pendingY);
                break;
            case 1:
                drawPairRow();
                break;
            }
            break;
        case 18:
            switch (eventSub) {
            case 0: {
                int prevLevel18 = pendingY;
                buildSaveList();
            }
                break;
            case 1:
                showSelectMenu2();
                break;
            case 2:
                toggleSide2();
                break;
            }
            break;
        case 19:
            switch (eventSub) {
            case 0: {
                int prevLevel19 = pendingY;
                buildItemList();
            }
                break;
            case 1:
                drawItemMenu();
                break;
            case 2:
                resetItemList();
                break;
            }
            break;
        case 20:
            switch (eventSub) {
            case 0: {
                int prevLevel20 = pendingY;
                showHint();
            }
                break;
            case 1:
                drawStatsScreen();
                break;
            case 2:
                hideHint();
                break;
            }
            break;
        case 21:
            switch (eventSub) {
            case 0: {
                int prevLevel21 = pendingY;
                loadAssets();
            }
                break;
            case 1:
                updateAssetScreen();
                break;
            case 2:
                unloadAssets2();
                break;
            }
            break;
        default:
            break;
        }
    }
}

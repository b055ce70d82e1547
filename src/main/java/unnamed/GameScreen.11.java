/*
 * Builds the game's static state in a fixed series of load stages, and draws a progress bar on the
 * first few. It also draws two full-screen wipes and keeps the tables of flags, counters, bonus
 * values and timers that the rest of the game reads and changes. advanceStage is called over and
 * over; each call runs one stage picked by nextEvent and then moves nextEvent on. Later stages
 * read tables that earlier ones filled, so the order must hold: stage 7 needs the layoutPatterns
 * and sprites array from stage 6, and stage 9 depends on helpShown and lastKey2 from stages 3 and
 * 4. Screen changes go through setScreenState, which stores the request in argA to argC and sets a
 * pending state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: staged startup loading, screen transitions and wipes, and the
// flag and counter bookkeeping of the game state.
public final class GameScreen extends GameCanvas implements Runnable {
    public static int tickCount = 0;
    private static int lastKey = 0;
    private static int currentLevelIndex = 0;
    private static Graphics screenGraphics;
    public static Graphics graphics;
    private static int anchorX;
    private static int anchorY;
    private static int accelX;
    private static int accelY;
    private static short charY;
    private static byte hintWidth;
    private static byte lastKey2 = -1;
    private static Actor[] actorPool;
    private static int actorCount;
    private static long startTime;
    private static Actor[] effectPool;
    private static int effectCount;
    private static byte difficulty;
    private static boolean helpShown = false;
    private static boolean assetsLoaded2 = false;
    /**
     * Y step for each of four directions, indexed 0 to 3.
     */
    private static byte[] dirDeltaY = {0, 1, 0, -1};
    private static int bossPhase;
    private static short[] cellValues;
    private static short[] cellTypes;
    private static short[] cellFlags;
    private static short[] cameFrom;
    private static short[] nodeIndexByKey;
    private static int frameDelay;
    public static byte[] levelData;
    private static short[] spawnPoints;
    private static byte blinkPhase;
    private static byte[] collisionMap;
    private static byte cursorX;
    private static byte cursorY;
    private static short[] bitmapIndexB = {79, 80, 81, 82, 83, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 119, 120, 121, 87, 88, 89,
            90, 91, -1, -1, -1};
    private static boolean soundOn = true;
    private static boolean musicOn = true;
    public static byte currentMusic;
    private static boolean paused2 = false;
    private static int cycleLimit;
    public static int score;
    public static byte[] keyBuffer = new byte[16];
    private static int difficulty2;
    private static int[] itemFlags = new int[32];
    private static short[] menuSizes = new short[32];
    private static int lastKey3 = -2;
    /**
     * Three rows of nine sprite entry indices; row 0, column 1 sets the panel geometry built in
     * stage 6.
     */
    private static int[][] frameSprites = {{683, 679, 685, 680, 676, 682, 684, 681, 686},
            {683, 679, 685, 680, 678, 682, 684, 681, 686}, {694, 688, 692, 689, 695, 690, 693, 687, 691}};
    private static byte[] sfxIds = new byte[4];
    private static short[] sfxVolumes = new short[4];
    private static short[] sfxPitch = new short[4];
    private static short[] sfxPriority = new short[4];
    private static int leftMargin;
    private static int topMargin;
    private static int rowCount;
    private static int colCount;
    private static int layoutX;
    private static int layoutY;
    private static int cellSize2;
    private static int headerX;
    private static int headerWidth;
    private static int footerWidth;
    private static int arrowX;
    private static int arrowY;
    private static int arrowY2;
    private static int labelWidth;
    private static int labelEnd;
    private static int bottomY;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int panelCenter;
    private static int barRight;
    private static int barMid;
    private static int arrowRowY;
    private static int innerLeft;
    private static int innerRight;
    private static int gridLeft;
    private static int gridRight;
    /**
     * Stage counter for advanceStage: it is read and then moved on once per call, so each stage
     * runs once, in order.
     */
    private static int nextEvent;
    private static int currentMenuKind;
    private static int argA;
    private static int argB;
    private static int argC;
    private static short[] bitMasks;
    private static short[] bitShifts;
    private static short[] groupData;
    private static int countB2;
    private static short[][] bonusTable;
    public static int magic;
    private static short[] rowLimits;
    private static short[] flagMasks;
    private static byte[][] cellTable;
    private static short[][] counterTable;
    private static byte[] extraB;
    private static int[] intListA;
    private static int[] counters;
    private static boolean[] boolFlagsA;
    private static int flagCount;
    public static boolean[] enabledFlags;
    private static byte[] slotOwners;
    private static short[] layoutPatterns;
    public static Sprite[] sprites;
    private static int[] paletteColors;
    private static short[][] paletteRows;
    public static short[] paletteA;
    public static short[] paletteB2;
    public static int baseIndex;
    public static int[] baseY;
    private static short[] dataTable;
    private static short[] shapeTable2;
    public static short[] itemX;
    public static short[] itemY;
    public static Sprite2[] actors;
    private static int[] slotIds;
    public static byte actorA;
    public static byte animA;
    public static byte animB;
    public static byte animC;
    private static ActionHandler actionHandler;
    public static ActionHandler[] effects;
    private static short[] actionIds;
    public static short[] cmdTargets;
    private static byte[] cmdArgA;
    private static byte[] cmdArgB;
    private static byte[] cmdArgC;
    private static short[] questIds;
    private static short[] questFlags;
    private static byte savedCount;
    private static short[][] pathTable;
    private static short[][] pathCosts;
    private static byte[][] pathFlags;
    private static short[] delayA;
    private static short[] delayB;
    private static short[] backupFlags;
    private static byte backupCount;
    private static short delayStep;
    private static int minTime;
    private static int maxTime;
    private static boolean waiting;
    private static long elapsedTime;
    /**
     * One value per degree, 0 to 359; filled only once, the first time stage 1 runs.
     */
    private static int[] angleTable;
    private static int[] angleTableRev;
    public static int currentScreen;
    private static int entrySize;
    private static boolean inNameEntry;
    private static int minIndex;
    private static int maxIndex;
    private static int[] offsetsX;
    private static int[] offsetsY;
    private static int[] spriteHandles;
    private static int entryCount;
    /**
     * Per-entry records read in stage 1, eight shorts per entry, all indexed by the same entry
     * number.
     */
    private static short[] entryA;
    private static short[] entryB;
    private static short[] entryC;
    private static short[] entryD;
    private static short[] anchorX2;
    private static short[] anchorY2;
    private static short[] drawOffsetX;
    private static short[] drawOffsetY;
    private static int imageCount;
    /**
     * One slot per image; imageFlags and the two data id arrays are filled from the same stage 1
     * records.
     */
    private static Image[] images;
    private static byte[] imageFlags;
    private static short[] imageDataIdsA;
    private static short[] imageDataIdsB;

    private static void advanceStage() {
        // Post-increment: the stage that runs is the old value, while the progress bar below reads
        // the new one.
        int stage = nextEvent++;
        collectGarbage();
        switch (stage) {
            case 0:
                // assetsLoaded2 makes this work happen at most once, even if the stage sequence is
                // started again.
                if (!assetsLoaded2) {
                    initResources();
                    ExprFactory.init();
                    ExprFactory.loadBank(5);
                    ExprFactory.loadBank(6);
                    collectGarbage();
                    assetsLoaded2 = true;
                }
                break;

            case 1:
                // Masking with Integer.MAX_VALUE clears the sign bit, so the stored time is never
                // negative.
                elapsedTime = System.currentTimeMillis() & Integer.MAX_VALUE;
                seekEntry((short) 4278);
                // The two counts are read first because they size every array below; the reads
                // that follow must stay in this exact stream order.
                entryCount = readShort();
                imageCount = readShort();
                entryA = new short[entryCount];
                entryB = new short[entryCount];
                entryC = new short[entryCount];
                entryD = new short[entryCount];
                drawOffsetX = new short[entryCount];
                drawOffsetY = new short[entryCount];
                anchorX2 = new short[entryCount];
                anchorY2 = new short[entryCount];
                images = new Image[imageCount];
                imageFlags = new byte[imageCount];
                imageDataIdsA = new short[imageCount];
                imageDataIdsB = new short[imageCount];
                for (int i = 0; i < entryCount; i++) {
                    entryA[i] = readShort();
                    entryB[i] = readShort();
                    entryC[i] = readShort();
                    entryD[i] = readShort();
                    drawOffsetX[i] = readShort();
                    drawOffsetY[i] = readShort();
                    anchorX2[i] = readShort();
                    anchorY2[i] = readShort();
                }
                for (int i = 0; i < imageCount; i++) {
                    imageFlags[i] = readByte();
                    imageDataIdsA[i] = readShort();
                    imageDataIdsB[i] = readShort();
                }
                // The angle table is loaded once and kept across runs of this stage.
                if (angleTable == null) {
                    angleTableRev = new int[360];
                    angleTable = new int[360];
                    seekEntry((short) 31687);
                    for (int i = 0; i < 360; i++) {
                        // Each stored short is scaled by four. angleTableRev is the same table
                        // moved 90 degrees: angleTableRev[90] gets angleTable[0], and
                        // angleTableRev[0] gets angleTable[270].
                        angleTable[i] = readShort() << 2;
                        angleTableRev[(i + 90) % 360] = angleTable[i];
                    }
                }

                spriteHandles = null;
                offsetsX = null;
                offsetsY = null;
                spriteHandles = new int[6];
                offsetsX = new int[6];
                offsetsY = new int[6];
                minIndex = -1;
                maxIndex = -1;

                // Slot s takes sprite entry 658 + s, so the six slots cover entries 658 to 663;
                // entry goes up in the loop header and slot goes up in the body.
                for (int slot = 0, entry = 658; slot < 6; entry++) {
                    int k = entry;
                    int s = slot;
                    if (spriteHandles != null && s >= 0 && s < spriteHandles.length) {
                        spriteHandles[s] = k;
                        // Each slot's offsets are copied from entryB and entryC of its entry,
                        // which stage 1 filled just above.
                        offsetsX[s] = entryB[k];
                        offsetsY[s] = entryC[k];
                    }
                    loadImage(entry);

                    ++slot;
                }
                break;

            case 2: {
                actorCount = 0;
                // Twenty-five Actor objects are made up front and kept in actorPool.
                actorPool = new Actor[25];
                for (int i = 25; --i >= 0; ) {
                    actorPool[i] = new Actor();
                }

                int unitA = 3;
                ExprFactory.loadGroup(unitA);
                int unitB = 5;
                ExprFactory.loadGroup(unitB);
                break;
            }

            case 3:
                resetLayout();
                loadImageRange(676, 23);
                loadImageRange(699, 6);
                loadImageRange(666, 2);
                loadImageRange(668, 8);
                startTime = 0L;
                effectPool = new Actor[4];
                loadLoadingFrames();
                effectCount = 0;
                difficulty = 0;
                // helpShown becomes true when loadState returns false; stages 4 and 9 then take
                // their fresh-start branches.
                helpShown = !loadState();
                break;

            case 4: {
                if (helpShown) {
                    lastKey2 = -1;
                }
                int flip = 0;
                // A negative result stands for index -1 - code with a flip. For example, -3
                // becomes index 2 with flip set to 1.
                byte code = (byte) ExprFactory.resolveIndex(lastKey2);
                if (code < 0) {
                    code = (byte) (-1 - code);
                    flip = 1;
                }
                ExprFactory.applyIndex(code);
                loadLoadingFrames();
                lastKey2 = code;
                // The second argument is 0 only when there is more than one index and flip is 1;
                // otherwise it is 1. With indexCount 1, a flip gives 1.
                setPending(7, (ExprFactory.indexCount <= 1 ? 0 : flip) != 0 ? 0 : 1);
                break;
            }

            case 5: {
                inNameEntry = true;
                collectGarbage();
                groupData = loadShorts((short) 24172);
                rowLimits = new short[10];
                flagMasks = new short[10];
                // Each cell is read as a short and narrowed to a byte, so only its low eight bits
                // are kept.
                cellTable = new byte[11][10];
                seekEntry((short) -24395);
                for (int i = 0; i < 10; )
                {
                    rowLimits[i] = readShort();
                    flagMasks[i] = readShort();
                    for(int j = 0; j < 10; ++j)
                    {
                        cellTable[i][j] = (byte)readShort();
                    }

                    ++i;
                }

                extraB = new byte[6];
                resetFlags();
                initGameState();
                resetInput();
                collectGarbage();
                byte[] data1 = loadBytes((short) -4122);
                dataTable = new short[144];
                // nine records of 16 slots each, read as big-endian shorts
                int row = 0;
                int base = 0;
                int offset = 0;
                while (row < 9) {
                    // Two bytes are joined big-endian. The masks stop the sign of the first byte
                    // from spreading, and the short cast brings it back, so bytes 0x81 and 0x02
                    // give 0x8102, which is negative as a short.
                    int header = data1[offset] << 8 & 0xFF00 | data1[offset + 1] & 0xFF;
                    offset += 2;
                    // Header bits 0-2 give the length of the first list, bits 3-5 the length of
                    // the second, and bits 8-9 go to slot 7. For example, 0x0219 gives 1, 3 and 2.
                    int firstCount = header & 7;
                    int secondCount = (header & 0x38) >> 3;
                    dataTable[base + 7] = (short) ((header & 0x300) >> 8);
                    // Slot 0 of the 16-slot record takes the short that comes right after the
                    // header.
                    dataTable[base] = (short) (data1[offset] << 8 & 0xFF00 | data1[offset + 1] & 0xFF);
                    offset += 2;

                    // only one slot is reserved for the first list
                    int col = 0;
                    int pos = base + 10;
                    while (col <= 0) {
                        short value;
                        if (col < firstCount) {
                            value = (short) (data1[offset] << 8 & 0xFF00 | data1[offset + 1] & 0xFF);
                            offset += 2;
                        } else {
                            // When the first list is empty, slot 10 holds -1.
                            value = -1;
                        }
                        dataTable[pos] = value;
                        col++;
                        pos++;
                    }

                    // Slots 8 and 9 sit between the two lists in the stream.
                    dataTable[base + 8] = (short) (data1[offset] << 8 & 0xFF00 | data1[offset + 1] & 0xFF);
                    offset += 2;
                    dataTable[base + 9] = (short) (data1[offset] << 8 & 0xFF00 | data1[offset + 1] & 0xFF);
                    offset += 2;

                    col = 0;
                    pos = base + 11;
                    // The second list fills slots 11 to 15; places past secondCount get 0 and use
                    // no input.
                    while (col < 5) {
                        short value = 0;
                        if (col < secondCount) {
                            value = (short) (data1[offset] << 8 & 0xFF00 | data1[offset + 1] & 0xFF);
                            offset += 2;
                        }
                        dataTable[pos] = value;
                        col++;
                        pos++;
                    }

                    // Slot 1 records how many of slots 11 to 15 came from the data.
                    dataTable[base + 1] = (short) secondCount;
                    // The last five shorts go to slots 5, 6, 2, 3 and 4 in that order, which
                    // matches the stream layout, not the slot order.
                    dataTable[base + 5] = (short) (data1[offset] << 8 & 0xFF00 | data1[offset + 1] & 0xFF);
                    offset += 2;
                    dataTable[base + 6] = (short) (data1[offset] << 8 & 0xFF00 | data1[offset + 1] & 0xFF);
                    offset += 2;
                    dataTable[base + 2] = (short) (data1[offset] << 8 & 0xFF00 | data1[offset + 1] & 0xFF);
                    offset += 2;
                    dataTable[base + 3] = (short) (data1[offset] << 8 & 0xFF00 | data1[offset + 1] & 0xFF);
                    offset += 2;
                    dataTable[base + 4] = (short) (data1[offset] << 8 & 0xFF00 | data1[offset + 1] & 0xFF);
                    offset += 2;
                    row++;
                    // Each record takes 16 slots, so nine records fill all 144 entries of
                    // dataTable.
                    base += 16;
                }

                collectGarbage();
                data1 = loadBytes((short)10303);
                shapeTable2 = new short[54];
                int entry = 0;
                int readPos = 0;

                // There are 18 triples of three shorts, 54 in all. The first of each keeps only
                // the low byte of its header.
                for(int writePos = 0; entry < 18; writePos += 3) {
                    int header = 0xFF00 & data1[readPos] << 8 | 0xFF & data1[readPos + 1];
                    readPos += 2;
                    shapeTable2[writePos] = (short)(header & 255);
                    shapeTable2[writePos + 1] = (short)(0xFF00 & data1[readPos] << 8 | 0xFF & data1[readPos + 1]);
                    readPos += 2;
                    shapeTable2[writePos + 2] = (short)(0xFF00 & data1[readPos] << 8 | 0xFF & data1[readPos + 1]);
                    readPos += 2;
                    ++entry;
                }

                collectGarbage();
                itemX = loadShorts((short)27937);
                itemY = new short[211];
                int start = 0;

                // itemY records where each of the 211 variable-length records in itemX starts. A
                // record at start is itemX[start + 2] + 3 shorts long, so if itemX[2] is 4, the
                // next record starts at 7.
                for(int item = 0; item < 211; ++item) {
                    itemY[item] = (short)start;
                    start += itemX[start + 2] + 3;
                }
                break;
            }

            case 6: {
                // The palette is read only when seekEntry succeeds; entrySize >> 2 counts
                // four-byte ints. If the seek fails, paletteColors becomes null.
                int[] palette = seekEntry((short) 12804) ? new int[entrySize >> 2] : null;
                if (palette != null) {
                    for (int i = 0; i < palette.length; i++) {
                        palette[i] = readInt();
                    }
                }
                paletteColors = palette;

                seekEntry((short) -22541);
                layoutPatterns = new short[153];
                int index = 0;
                int pattern = 0;
                while (pattern < 51) {
                    layoutPatterns[index] = readShort();
                    // The first short of each triple is always read; getTopBits decides which of
                    // the other two come from the stream. Case 0 reads both, 1 only the first, 2
                    // only the second, and any other value leaves both at 0.
                    switch (getTopBits(pattern)) {
                        case 0:
                            layoutPatterns[index + 1] = readShort();
                            layoutPatterns[index + 2] = readShort();
                            break;

                        case 1:
                            layoutPatterns[index + 1] = readShort();
                            layoutPatterns[index + 2] = 0;
                            break;

                        case 2:
                            layoutPatterns[index + 1] = 0;
                            layoutPatterns[index + 2] = readShort();
                            break;

                        default:
                            break;
                    }

                    pattern++;
                    index += 3;
                }

                sprites = new Sprite[102];
                fillByteArray(slotOwners = new byte[3], -1);
                for (int i = 0; i < paletteB2.length; ++i) {
                }

                paletteRows = new short[3][12];
                for (int i = 0; i < 3; i++) {
                    // paletteA is copied into each of the three 12-entry rows, so it must hold no
                    // more than 12 values.
                    for (int j = 0; j < paletteA.length; j++) {
                        paletteRows[i][j] = paletteA[j];
                    }
                }

                resetSlots();
                resetPanelState();
                resetHintState();
                layoutX = 16;
                layoutY = 14;
                cellSize2 = 16;
                // panel geometry follows the width of the frame's edge sprite
                int frameSprite = frameSprites[0][1];
                // Worked example: if entryC of the frame sprite is 10, headerX is 50 and
                // footerWidth is 236. Then arrowY is 56, arrowY2 is 280, boxX is 46, boxW is 186,
                // panelCenter is 139, barRight is 68, barMid is 59 and arrowRowY is 80.
                headerX = (entryC[frameSprite] << 1) + 14 + 16;
                headerWidth = cellSize2 + 6;
                footerWidth = 286 - headerX;
                arrowX = 8 + (headerWidth >> 1);
                arrowY = headerX + 3 + 3;
                arrowY2 = headerX + footerWidth - 6;
                labelWidth = arrowY + 3 + 3;
                labelEnd = arrowY2 - 3 - 3;
                bottomY = 8 + (headerWidth >> 1);
                boxX = 24 + headerWidth;
                boxY = headerX;
                boxW = 232 - boxX;
                panelCenter = boxX + (boxW >> 1);
                barRight = boxY + 18;
                barMid = boxY + (barRight - boxY >> 1);
                // Shifts bind more loosely than minus, so this is the midpoint between barRight
                // and boxY + 42.
                arrowRowY = boxY + 42 - (boxY + 42 - barRight >> 1);
                innerLeft = boxX + 10;
                innerRight = boxX + boxW - 10;
                gridLeft = innerLeft + 3;
                gridRight = innerRight - 3;
                break;
            }

            case 7: {
                // Pattern i gives sprites i*2 and i*2+1, so 51 patterns fill all 102 slots. An id
                // of 0 leaves its slot null.
                for(int i = 0; i < 51; ++i) {
                    short first = layoutPatterns[i * 3 + 1];
                    short second = layoutPatterns[i * 3 + 2];
                    if (first != 0) {
                        sprites[i * 2] = Sprite.load(first);
                    }
                    if (second != 0) {
                        sprites[i * 2 + 1] = Sprite.load(second);
                    }
                }

                loadImage(602);
                collectGarbage();
                break;
            }

            case 9: {
                for (int i = 4; --i >= 0; ) {
                    sfxIds[i] = 0;
                    sfxVolumes[i] = sfxPitch[i] = sfxPriority[i] = 0;
                }

                leftMargin = topMargin = rowCount = colCount = 0;
                registerSounds();
                cellValues = new short[330];
                bossPhase = 0;
                cellTypes = new short[330];
                cellFlags = new short[330];
                cameFrom = new short[330];
                levelData = new byte[165];
                spawnPoints = new short[160];
                blinkPhase = 0;
                nodeIndexByKey = null;
                collisionMap = null;
                effects = new ActionHandler[11];
                for (int i = 0; i < 11; i++) {
                    effects[i] = new ActionHandler(i);
                }
                actionHandler = new ActionHandler(12);
                actionIds = new short[3];
                cmdTargets = new short[3];
                cmdArgA = new byte[3];
                cmdArgB = new byte[3];
                cmdArgC = new byte[3];
                resetQueue();
                questIds = new short[28];
                questFlags = new short[28];
                savedCount = 0;
                delayA = new short[28];
                delayB = new short[28];
                backupFlags = new short[28];
                backupCount = 0;
                delayStep = 0;
                pathTable = new short[7][8];
                pathCosts = new short[7][8];
                pathFlags = new byte[7][8];
                actors = new Sprite2[11];
                for (int i = 11; --i >= 0; ) {
                    actors[i] = null;
                }
                Sprite2.resetAll();
                slotIds = new int[15];

                for (int i = 0; i < menuSizes.length; i++) {
                    menuSizes[i] = -2;
                    itemFlags[i] = -1;
                }
                lastKey3 = -2;
                difficulty2 = 2;
                // lastKey2 is saved here and put back after resetGame or loadState, so the value
                // stage 4 chose survives those calls.
                byte savedLast = lastKey2;
                boolean restart = helpShown;
                currentMusic = 1;
                // restart keeps helpShown from stage 3: when loading the saved state failed there,
                // the game is reset; otherwise the state is loaded again.
                if (restart) {
                    resetGame();
                } else {
                    loadState();
                }
                cycleLimit = 4194304;
                lastKey2 = savedLast;
                resetGameState();
                saveState2();
                inNameEntry = false;
                break;
            }

            // The final stage hands control over through setScreenState. Stage 8, and any stage
            // past 10, does nothing but still moves nextEvent on.
            case 10:
                setScreenState(7, 2, 1);
                break;

            default:
                break;
        }

        // The loading screen is drawn only after stages 0 to 3, while nextEvent is 1 to 4.
        if (nextEvent < 5) {
            graphics.setColor(9266272);
            fillRect(0, 0, 240, 320);
            graphics.setColor(13548469);
            fillRect(57, 147, 126, 26);

            if (nextEvent > 0) {
                // The bar grows 30 pixels per finished stage; after stage 2, nextEvent is 3 and
                // the bar is 90 wide.
                int w = nextEvent * 30;

                if (w > 120) {
                    w = 120;
                }

                graphics.setColor(0);
                fillRect(60, 150, w, 20);
            }
            renderFrame();
        }
    }

    private static void refreshScreen2() {
        clearInput();
    }

    /**
     * The flag is always 1, so the request always goes through pending state 2 with its arguments
     * held, never straight to the target.
     */
    public static void scheduleScreen(int screen, int arg) {
        setScreenState(screen, arg, 1);
    }

    public static void setScreenState(int kind, int first, int flag) {
        // The screen being left is saved before the new request is stored in argA, argB and argC.
        currentMenuKind = currentScreen;
        argA = kind;
        argB = first;
        argC = flag;
        pickActiveIndex(-1, -1);
        // Only flag -1 sets the target right away; any other flag pends state 2 with 0.
        if (flag == -1) {
            setPending(kind, first);
        } else {
            setPending(2, 0);
        }
        clearInput();
    }

    /**
     * Black bands close in from the top and bottom until 1000, then open again. Progress above
     * 1000 is folded back, so 1500 acts like 500 and gives a band of 1 + 500*320/2000 = 81 pixels.
     * At 1000 each band is 161 pixels, so the two overlap and the screen is fully black.
     */
    private static void drawCloseWipe(int progress) {
        if (progress > 1000) {
            progress = 2000 - progress;
        }

        int band = 1 + progress * 320 / 2000;
        // The caller's colour is saved and set back at the end, so the wipe leaves the graphics
        // colour unchanged.
        int color = graphics.getColor();

        graphics.setColor(0);
        setClip(0, 0, 240, 320);
        fillRect(0, 0, 240, band);
        fillRect(0, 320 - band, 240, band);
        graphics.setColor(color);
    }

    private static void drawSlideWipe(int progress) {
        // A black block 240 wide has its right edge at edge. At progress 500, edge is 120 and the
        // block covers x from -120 to 120.
        int edge = progress * 240 / 1000;
        int color = graphics.getColor();

        graphics.setColor(0);
        setClip(0, 0, 240, 320);
        fillRect(edge - 240, 0, 240, 320);

        int x = edge + 1;
        // Six stripes, 6 pixels wide down to 1, are spaced 8 pixels apart, since w grows by step +
        // (8 - step). Past 1000 they trail to the left of the block: at 1500, edge is 360 and the
        // first stripe starts at 113. Before that they lead to the right, starting at edge + 1,
        // for example 121 at progress 500.
        if (progress > 1000) {
            int w = 241;
            for (int step = 6; step > 0; step--) {
                fillRect(edge - w - step, 0, step, 320);
                w += step + (8 - step);
            }
        } else {
            for (int w = 6; w > 0; w--) {
                fillRect(x, 0, w, 320);
                x += w + (8 - w);
            }
        }

        graphics.setColor(color);
    }

    private static void resetFlags() {
        // extraB is made here if it does not exist yet, so this works before stage 5 has run.
        if (extraB == null) {
            extraB = new byte[6];
        }
        fillByteArray(extraB, 0);
        // Every entry is cleared except entry 5, which starts at 1.
        extraB[5] = 1;
    }

    private static short getRowLimit(int index) {
        // Index 0 gives a fixed 4. Index n from 1 to 10 reads rowLimits[n - 1].
        if (index == 0) {
            return 4;
        }
        return rowLimits[index - 1];
    }

    /**
     * Group 0 reads extraB[bit] directly. Other groups take a bit field from flagMasks[group - 1]:
     * with mask 0x30, shift 4 and a word of 0x25, the result is 0x20 >> 4 = 2.
     */
    public static byte getFlagBits(int group, int bit) {
        if (group == 0) {
            return extraB[bit];
        }
        short mask = bitMasks[bit];
        short shift = bitShifts[bit];
        return (byte) ((flagMasks[group - 1] & mask) >> shift);
    }

    public static void addCounter(int index, int amount) {
        // The result is kept between 0 and 100: 95 plus 10 gives 100.
        counters[index] = clampValue(counters[index] + amount, 0, 100);
    }

    public static void addScore(int kind, int amount) {
        // An entry is recorded in slot 10 for kind 0 and in slot 11 for any other kind; intListA
        // has two entries, so only kinds 0 and 1 are valid.
        if (kind == 0) {
            addSlot(0, 10, -1);
        } else {
            addSlot(0, 11, -1);
        }

        intListA[kind] = clampValue(intListA[kind] + amount, 0, 100);
    }

    private static void initGameState() {
        minTime = 0;
        // Every call resets the timing values and makes the counter and flag arrays anew, which
        // wipes their earlier contents.
        maxTime = 840;
        waiting = false;

        if (bonusTable == null) {
            bonusTable = new short[11][3];
        }

        for (int i = 11; --i >= 0; ) {
            for (int j = 3; --j >= 0; ) {
                // Precedence gives ((r % 39) - 20) << 8. For a non-negative r, that is a shift of
                // -20 to 18 steps of 256, giving 19712 to 29440, and the result is capped at
                // 25600. So r % 39 = 0 gives 25600 and 38 gives 19712.
                short v = (short) Math.min(25600, 24320 - (nextRandom() % 39 - 20 << 8));
                bonusTable[i][j] = v;
            }

        }

        countB2 = 0;
        magic = 5;

        counterTable = new short[2][11];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 11; j++) {
                // Each counter entry starts at -101.
                counterTable[i][j] = -101;
            }

        }

        boolFlagsA = new boolean[15];
        flagCount = 0;
        intListA = new int[2];
        counters = new int[3];
        enabledFlags = new boolean[10];

    }

    public static void adjustLevel(int row, int col, int delta) {
        int value = bonusTable[row][col] + delta;
        // The range 0 to 25600 matches the cap used when the table is filled.
        bonusTable[row][col] = (short) clampValue(value, 0, 25600);
    }

    private static int computeBitmask(int row) {
        short[] bonus = bonusTable[row];
        short[] groups = groupData;

        int mask = 0;
        // groupData is read as records of 8 shorts, one per column. The bit in slot 2 of a record
        // is set when the row's value is below the limit in slot 3. For example, values under
        // their limits in columns 0 and 2 OR together those two records' bits.
        for (int k = 0, offset = 0; k < 3; ++k, offset += 8) {
            if (bonus[k] < groups[offset + 3]) {
                mask |= groups[offset + 2];
            }
        }

        return mask;
    }


    public static void addTimer(int amount) {
        // The amount is recorded in slot 16 before magic changes.
        addSlot(0, 16, amount);
        int total = magic + amount;
        // Only the top is capped, at 30000: 29990 plus 20 gives 30000.
        magic = (short) (total > 30000 ? 30000 : total);
    }

    public static void enableFlag(int flag) {
        // Once three flags are set, further enables are ignored. Setting a flag that is already
        // set leaves the count as it was.
        if (flagCount >= 3) {
            return;
        }

        boolFlagsA[flag] = true;
        // flagCount is counted again over all 15 entries, not just adjusted, so it always equals
        // the number of true entries.
        flagCount = 0;
        for (int j = 0; j < 15; j++) {
            if (boolFlagsA[j]) {
                flagCount++;
            }
        }
    }

    public static void disableFlag(int flag) {
        // Clearing a flag that is already clear leaves the count unchanged after the recount.
        boolFlagsA[flag] = false;
        flagCount = 0;
        for (int j = 0; j < 15; j++) {
            if (boolFlagsA[j]) {
                flagCount++;
            }

        }
    }


}

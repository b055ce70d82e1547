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
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class Device extends GameCanvas implements Runnable {
    public static int tickCount = 0;
    private static int sfxVol = 0;
    private static int musicVol = 0;
    
    private static short[][] keyCodes = { { 53, 103, -6, -5, 71 }, { 48, 109, 77 }, { -7 }, { 52, 102, -3, 70 }, { 54, 104, -4, 72 }, { 50, 116, -1, 84 }, { 56, 98, -2, 66, 78 }, { 49, 114, 82 }, { 51, 121, 89 }, { 55, 118, 86 }, { 57, 110, 78 } };
    private static final int[] transformMap = { 0, 2, 5, 7, 3, 1, 6, 4 };
    
    private static Graphics screenGraphics;
    public static Graphics graphics;
    
    private static boolean soundEnabled;
    private static byte currentSlot = -1;
    
    private static boolean qualityHigh = false;
    private static boolean disabled = false;
    
    /**
     * unlockAchievement indexes this table and CUSTOM_TILE_IDS by the same id and passes the pair
     * at that index to enqueue together. Both tables have 26 entries, so ids run from 0 to 25.
     */
    private static short[] CUSTOM_CMD_CODES = { 135, 136, 137, 138, 139, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 149, 150, 151, 152, 153, 0, 0, 0 };
    private static short[] CUSTOM_TILE_IDS = { 154, 155, 156, 157, 158, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 203, 204, 205, 168, 169, 170, 171, 172, -1, -1, -1 };
    
    private static boolean firstRun = true;
    private static boolean vibrateOn = true;
    
    public static byte currentLevel;
    /**
     * saveData fills this with per-slot copies, 8 entries for each of the 3 slots. A slot's block
     * starts at slot*8, and entries past the copied text hold -1.
     */
    private static short[] slotItems = new short[24];
    /**
     * saveData copies 10 bytes of dataA here for each slot, in a block starting at slot*10 (3
     * slots, 30 bytes).
     */
    private static byte[] frameFlagsA = new byte[30];
    /**
     * saveData copies 6 bytes of dataB here for each slot, in a block starting at slot*6 (3 slots,
     * 18 bytes).
     */
    private static byte[] byteBuffer = new byte[18];
    /**
     * Holds rows 0 and 1 of cueCounts, flattened by saveData so that row r, entry j sits at
     * r*21+j.
     */
    private static short[] frameCoordsB = new short[42];
    /**
     * Holds the first three entries of dialogTable[0], copied on every save.
     */
    private static short[] frameCoordsC = new short[3];
    
    /**
     * Holds choiceState flattened row after row, rebuilt on every save.
     */
    private static byte[] extraData;
    /**
     * Holds a copy of the active stage's cell flags. When no region or stage is active, it keeps
     * the value from the previous save, which may be null.
     */
    private static boolean[] flagsArray;
    /**
     * Bitmask read by isUnlocked and set by unlockAchievement. loadData starts it at 4194304,
     * which is 1 << 22, so only bit 22 is set at first.
     */
    private static int frameLimit;
    /**
     * hasStageFlag reads this as a bitmask and getStageType compares it as a value. The default 24
     * has bits 3 and 4 set.
     */
    private static short fontSize = 24;
    
    /**
     * Records which of the 3 save slots hold a record. saveData sets an entry and reset clears all
     * of them.
     */
    private static boolean[] slotUsed = new boolean[3];
    /**
     * Slot 0 to 2 that saveData writes. It chooses both the record name and the offset of the
     * per-slot summaries.
     */
    private static int currentSlot2 = 0;
    
    /**
     * loadData fills these tables with one entry for each of 30 regions. The nested tables below
     * are indexed next by stage within the region, then by cell or row.
     */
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
    private static short[][][] cellValues;
    private static byte[][] stageLengths;
    private static short[][][][] stageData;
    private static short[][][] stageRows;
    private static boolean[][][] stageRowFlags;
    private static byte[][][] cellTileGrid;
    private static int doneMask;
    /**
     * Holds one byte per stage of each region. loadData sizes each row from bgAttrs and fills it
     * with -1.
     */
    private static byte[][] choiceState;
    private static byte[] activeSlots;
    /**
     * -1 here and in activeSlot means nothing is active. saveData copies cell flags only when
     * neither activeRegion nor activeSlot is -1.
     */
    private static int activeRegion = -1;
    private static int activeLevel = -1;
    private static int activeSlot;
    
    private static Animation activeScreen;
    private static Animation nextScreen;
    
    private static short animFlags;
    public static byte difficulty;
    private static int count;
    private static short[][] dialogTable;
    public static int langId;
    private static short[][] cueCounts;
    private static GameText effectItem;
    private static byte[] dataA;
    private static byte[] dataB;
    private static int[] bounds;
    private static int[] dataD;
    private static boolean[] boolsA;
    private static int effectCount2;
    public static boolean[] boolsB;
    public static short[] enemyIds;
    public static byte attackMode;
    public static Unit[] players;
    public static byte[] playerStates;
    public static byte lives;
    public static byte battleSide;
    public static byte bytesH;
    public static byte battleRound;
    
    // Serializes the current game state and stores it in the record of the current slot.
    private static void saveData() {
        int i4;
        // Flattens cueCounts rows 0 and 1, 21 entries each, so cueCounts[1][4] lands at index 25.
        // Each row must hold at least 21 entries.
        for (i4 = 0; i4 < 2; i4++) {
            for (int i5 = 0; i5 < 21; i5++) {
                frameCoordsB[(i4 * 21) + i5] = cueCounts[i4][i5];
            }
        }
        for (i4 = 0; i4 < 3; i4++) {
            frameCoordsC[i4] = dialogTable[0][i4];
        }
        
        // Counts the bytes across all 30 choiceState rows. For example, rows of length 3 and 2
        // with the rest empty give 5.
        i4 = 0;
        for (int i5 = 0; i5 < 30; i5++) {
            int length = choiceState[i5].length;
            for (int i6 = 0; i6 < length; i6++) {
                i4++;
            }
        }
        
        extraData = new byte[i4];
        fillBytes(extraData, -1);
        i4 = 0;
        // Copies the rows back to back with no separators, so row boundaries can be recovered only
        // from the per-region stage counts, not from the record.
        for (int i7 = 0; i7 < 30; i7++) {
            byte[] bArr = choiceState[i7];
            for (int i8 = 0; i8 < choiceState[i7].length; i8++) {
                extraData[i4] = bArr[i8];
                i4++;
            }
        }
        
        // cellFlagGrid is indexed here by region and then by activeSlot as the stage index.
        if (activeRegion != -1 && activeSlot != -1) {
            boolean[] zArr = cellFlagGrid[activeRegion][activeSlot];
            int length2 = zArr.length;
            flagsArray = new boolean[length2];
            for (int i9 = 0; i9 < length2; i9++) {
                flagsArray[i9] = zArr[i9];
            }
        }
        
        // 84 bytes of fixed header and length fields, followed by the variable-length arrays
        i4 = 84;
        
        // Each variable part adds its element count times its element size: 1 for bytes and
        // booleans, 2 for shorts, 4 for ints. This total must match the writes below exactly, or
        // the index runs past the end of bArr2.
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
        
        byte[] bArr2 = new byte[i4];
        int i10 = 0 + 1;
        // Header ints are written little-endian, lowest byte first, so a langId of 258 becomes 2,
        // 1, 0, 0. Using >>> on the top byte gives the same byte as >> once it is cast.
        bArr2[0] = (byte) langId;
        int i11 = i10 + 1;
        bArr2[i10] = (byte) (langId >> 8);
        i10 = i11 + 1;
        bArr2[i11] = (byte) (langId >> 16);
        i11 = i10 + 1;
        bArr2[i10] = (byte) (langId >>> 24);
        i10 = i11 + 1;
        bArr2[i11] = (byte) effectCount2;
        i11 = i10 + 1;
        bArr2[i10] = (byte) (effectCount2 >> 8);
        i10 = i11 + 1;
        bArr2[i11] = (byte) (effectCount2 >> 16);
        i11 = i10 + 1;
        bArr2[i10] = (byte) (effectCount2 >>> 24);
        i10 = i11 + 1;
        bArr2[i11] = (byte) count;
        i11 = i10 + 1;
        bArr2[i10] = (byte) (count >> 8);
        i10 = i11 + 1;
        bArr2[i11] = (byte) (count >> 16);
        i11 = i10 + 1;
        bArr2[i10] = (byte) (count >>> 24);
        i10 = i11 + 1;
        bArr2[i11] = (byte) activeRegion;
        i11 = i10 + 1;
        bArr2[i10] = (byte) (activeRegion >> 8);
        i10 = i11 + 1;
        bArr2[i11] = (byte) (activeRegion >> 16);
        i11 = i10 + 1;
        bArr2[i10] = (byte) (activeRegion >>> 24);
        i10 = i11 + 1;
        bArr2[i11] = (byte) activeLevel;
        i11 = i10 + 1;
        bArr2[i10] = (byte) (activeLevel >> 8);
        i10 = i11 + 1;
        bArr2[i11] = (byte) (activeLevel >> 16);
        i11 = i10 + 1;
        bArr2[i10] = (byte) (activeLevel >>> 24);
        i10 = i11 + 1;
        bArr2[i11] = (byte) activeSlot;
        i11 = i10 + 1;
        bArr2[i10] = (byte) (activeSlot >> 8);
        i10 = i11 + 1;
        bArr2[i11] = (byte) (activeSlot >> 16);
        i11 = i10 + 1;
        bArr2[i10] = (byte) (activeSlot >>> 24);
        i10 = i11 + 1;
        bArr2[i11] = (byte) doneMask;
        i11 = i10 + 1;
        bArr2[i10] = (byte) (doneMask >> 8);
        i10 = i11 + 1;
        bArr2[i11] = (byte) (doneMask >> 16);
        i11 = i10 + 1;
        bArr2[i10] = (byte) (doneMask >>> 24);
        i10 = i11 + 1;
        bArr2[i11] = (byte) frameLimit;
        i11 = i10 + 1;
        bArr2[i10] = (byte) (frameLimit >> 8);
        i10 = i11 + 1;
        bArr2[i11] = (byte) (frameLimit >> 16);
        i11 = i10 + 1;
        bArr2[i10] = (byte) (frameLimit >>> 24);
        i10 = i11 + 1;
        // fontSize and animFlags are shorts and take two bytes each. The four byte fields after
        // them take one each, so the header is 40 bytes before the first length field.
        bArr2[i11] = (byte) fontSize;
        i11 = i10 + 1;
        bArr2[i10] = (byte) (fontSize >> 8);
        i10 = i11 + 1;
        bArr2[i11] = (byte) animFlags;
        i11 = i10 + 1;
        bArr2[i10] = (byte) (animFlags >> 8);
        i10 = i11 + 1;
        bArr2[i11] = battleSide;
        i11 = i10 + 1;
        bArr2[i10] = bytesH;
        i10 = i11 + 1;
        bArr2[i11] = battleRound;
        i11 = i10 + 1;
        bArr2[i10] = currentLevel;
        // Each array is written as a 4-byte little-endian element count followed by its elements.
        // A null array is written as count 0, exactly like an empty one.
        int i12 = dataA == null ? 0 : dataA.length;
        i10 = i11 + 1;
        bArr2[i11] = (byte) i12;
        i11 = i10 + 1;
        bArr2[i10] = (byte) (i12 >> 8);
        i10 = i11 + 1;
        bArr2[i11] = (byte) (i12 >> 16);
        i11 = i10 + 1;
        bArr2[i10] = (byte) (i12 >>> 24);
        for (i4 = 0; i4 < i12; i4++) {
            bArr2[i11] = dataA[i4];
            i11++;
        }
        
        int i13;
        if (dataB == null) {
            i13 = 0;
        } else {
            i13 = dataB.length;
        }
        i12 = i11 + 1;
        bArr2[i11] = (byte) i13;
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >> 8);
        i12 = i11 + 1;
        bArr2[i11] = (byte) (i13 >> 16);
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >>> 24);
        for (i4 = 0; i4 < i13; i4++) {
            bArr2[i11] = dataB[i4];
            i11++;
        }
        
        if (extraData == null) {
            i13 = 0;
        } else {
            i13 = extraData.length;
        }
        i12 = i11 + 1;
        bArr2[i11] = (byte) i13;
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >> 8);
        i12 = i11 + 1;
        bArr2[i11] = (byte) (i13 >> 16);
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >>> 24);
        for (i4 = 0; i4 < i13; i4++) {
            bArr2[i11] = extraData[i4];
            i11++;
        }
        
        if (boolsA == null) {
            i13 = 0;
        } else {
            i13 = boolsA.length;
        }
        i12 = i11 + 1;
        bArr2[i11] = (byte) i13;
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >> 8);
        i12 = i11 + 1;
        bArr2[i11] = (byte) (i13 >> 16);
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >>> 24);
        for (i4 = 0; i4 < i13; i4++) {
            // Booleans are stored as one byte each, 1 for true and 0 for false.
            bArr2[i11] = boolsA[i4] ? (byte) 1 : (byte) 0;
            i11++;
        }
        
        if (boolsB == null) {
            i13 = 0;
        } else {
            i13 = boolsB.length;
        }
        i12 = i11 + 1;
        bArr2[i11] = (byte) i13;
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >> 8);
        i12 = i11 + 1;
        bArr2[i11] = (byte) (i13 >> 16);
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >>> 24);
        for (i4 = 0; i4 < i13; i4++) {
            bArr2[i11] = boolsB[i4] ? (byte) 1 : (byte) 0;
            i11++;
        }
        
        if (flagsArray == null) {
            i13 = 0;
        } else {
            i13 = flagsArray.length;
        }
        i12 = i11 + 1;
        bArr2[i11] = (byte) i13;
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >> 8);
        i12 = i11 + 1;
        bArr2[i11] = (byte) (i13 >> 16);
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >>> 24);
        for (i4 = 0; i4 < i13; i4++) {
            bArr2[i11] = flagsArray[i4] ? (byte) 1 : (byte) 0;
            i11++;
        }
        
        if (frameCoordsC == null) {
            i13 = 0;
        } else {
            i13 = frameCoordsC.length;
        }
        i12 = i11 + 1;
        bArr2[i11] = (byte) i13;
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >> 8);
        i12 = i11 + 1;
        bArr2[i11] = (byte) (i13 >> 16);
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >>> 24);
        for (i4 = 0; i4 < i13; i4++) {
            // Shorts are written low byte first, so -2 (0xFFFE) gives 0xFE and then 0xFF.
            bArr2[i11] = (byte) frameCoordsC[i4];
            i11++;
            bArr2[i11] = (byte) (frameCoordsC[i4] >> 8);
            i11++;
        }
        
        if (frameCoordsB == null) {
            i13 = 0;
        } else {
            i13 = frameCoordsB.length;
        }
        i12 = i11 + 1;
        bArr2[i11] = (byte) i13;
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >> 8);
        i12 = i11 + 1;
        bArr2[i11] = (byte) (i13 >> 16);
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >>> 24);
        for (i4 = 0; i4 < i13; i4++) {
            bArr2[i11] = (byte) frameCoordsB[i4];
            i11++;
            bArr2[i11] = (byte) (frameCoordsB[i4] >> 8);
            i11++;
        }
        
        if (bounds == null) {
            i13 = 0;
        } else {
            i13 = bounds.length;
        }
        i12 = i11 + 1;
        bArr2[i11] = (byte) i13;
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >> 8);
        i12 = i11 + 1;
        bArr2[i11] = (byte) (i13 >> 16);
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >>> 24);
        for (i4 = 0; i4 < i13; i4++) {
            // Ints take four bytes each, low byte first, the same as the header fields.
            bArr2[i11] = (byte) bounds[i4];
            i11++;
            bArr2[i11] = (byte) (bounds[i4] >> 8);
            i11++;
            bArr2[i11] = (byte) (bounds[i4] >> 16);
            i11++;
            bArr2[i11] = (byte) (bounds[i4] >>> 24);
            i11++;
        }
        
        if (dataD == null) {
            i13 = 0;
        } else {
            i13 = dataD.length;
        }
        i12 = i11 + 1;
        bArr2[i11] = (byte) i13;
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >> 8);
        i12 = i11 + 1;
        bArr2[i11] = (byte) (i13 >> 16);
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >>> 24);
        for (i4 = 0; i4 < i13; i4++) {
            bArr2[i11] = (byte) dataD[i4];
            i11++;
            bArr2[i11] = (byte) (dataD[i4] >> 8);
            i11++;
            bArr2[i11] = (byte) (dataD[i4] >> 16);
            i11++;
            bArr2[i11] = (byte) (dataD[i4] >>> 24);
            i11++;
        }
        
        if (ScriptInterpreter.counters == null) {
            i13 = 0;
        } else {
            i13 = ScriptInterpreter.counters.length;
        }
        i12 = i11 + 1;
        bArr2[i11] = (byte) i13;
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >> 8);
        i12 = i11 + 1;
        bArr2[i11] = (byte) (i13 >> 16);
        i11 = i12 + 1;
        bArr2[i12] = (byte) (i13 >>> 24);
        for (i4 = 0; i4 < i13; i4++) {
            // The script interpreter's counters are stored like the other int arrays, so the
            // record also carries script state.
            bArr2[i11] = (byte) ScriptInterpreter.counters[i4];
            i11++;
            bArr2[i11] = (byte) (ScriptInterpreter.counters[i4] >> 8);
            i11++;
            bArr2[i11] = (byte) (ScriptInterpreter.counters[i4] >> 16);
            i11++;
            bArr2[i11] = (byte) (ScriptInterpreter.counters[i4] >>> 24);
            i11++;
        }
        
        // The record name is "PMDATA" plus the slot number, for example "PMDATA2" for slot 2. The
        // slot is marked used only after saveRecord returns.
        saveRecord(bArr2, "PMDATA" + currentSlot2);
        slotUsed[currentSlot2] = true;
        
        // Copies a summary into the per-slot arrays, for example bytes 10 to 19 of frameFlagsA for
        // slot 1. Unlike the writes above, these copies need dataA to be non-null with at least 10
        // bytes and dataB with at least 6.
        i10 = currentSlot2 * 10;
        int i5 = i10;
        i4 = 0;
        
        while (i5 < (i10 + 10)) {
            frameFlagsA[i5] = dataA[i4];
            i5++;
            i4++;
        }
        
        i10 = currentSlot2 * 6;
        i5 = i10;
        i4 = 0;
        
        while (i5 < (i10 + 6)) {
            byteBuffer[i5] = dataB[i4];
            i5++;
            i4++;
        }
        
        // Sets the slot's 8 item entries to -1 first, so shorter text leaves -1 in the tail.
        // effectItem must not be longer than 8 characters, or the copy runs into the next slot's
        // block.
        for (i5 = (i10 = currentSlot2 << 3); i5 < (i10 + 8); i5++) {
            slotItems[i5] = -1;
        }
        
        i5 = i10;
        i4 = 0;
        
        while (i5 < (i10 + effectItem.length())) {
            slotItems[i5] = TextRenderer.getChar(effectItem, i4);
            i5++;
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
        flagMask = new int[30];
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
        byte[] bArr = readFileBytes((short) 27405);
        int i3 = 0;
        for (int i4 = 0; i4 < 30; i4++) {
            // Each 16-bit value is big-endian: the high byte is shifted and masked, and the low
            // byte is masked to drop its sign extension. Bytes 0x01, 0x2C give 300, and 0xFF, 0xFE
            // give -2 after the cast to short.
            bgTilesA[i4] = (short) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
            i3 += 2;
            bgTilesB[i4] = (short) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
            i3 += 2;
            // The region's stage count is narrowed to a byte, so it must be 0 to 127. It sizes
            // every per-stage table of the region and the region's choiceState row.
            byte stageCount = bgAttrs[i4] = (byte) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
            i3 += 2;
            fgTilesA[i4] = (short) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
            i3 += 2;
            // s is the last index of the route list, not its length, so s+1 route values follow
            // after fgTilesB.
            short s = (short) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
            i3 += 2;
            fgTilesB[i4] = (short) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
            i3 += 2;
            levelRoutes[i4] = new short[s + 1];
            for (int i5 = 0; i5 < s + 1; i5++) {
                levelRoutes[i4][i5] = (short) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
                i3 += 2;
            }
            // Reads a 32-bit big-endian value, where ~0xffffff keeps only the top byte's bits.
            // Bytes 0, 0, 1, 0 give 256.
            levelSeeds[i4] = bArr[i3] << 24 & ~0xffffff | bArr[i3 + 1] << 16 & 0xff0000 | bArr[i3 + 2] << 8 & 0xff00
                    | bArr[i3 + 3] & 0xff;
            i3 += 4;
            flagMask[i4] = bArr[i3] << 24 & ~0xffffff | bArr[i3 + 1] << 16 & 0xff0000 | bArr[i3 + 2] << 8 & 0xff00
                    | bArr[i3 + 3] & 0xff;
            i3 += 4;
            stageLayouts[i4] = new short[stageCount][];
            stageCounts[i4] = new byte[stageCount];
            stageLengths[i4] = new byte[stageCount];
            cellFlagGrid[i4] = new boolean[stageCount][];
            spawnTable[i4] = new byte[stageCount][];
            pathTable[i4] = new short[stageCount][][];
            cellValues[i4] = new short[stageCount][];
            stageRows[i4] = new short[stageCount][];
            stageRowFlags[i4] = new boolean[stageCount][];
            stageData[i4] = new short[stageCount][][];
            cellTileGrid[i4] = new byte[stageCount][];
            for (int i6 = 0; i6 < stageCount; i6++) {
                // As with the routes, s2 is the last index, so the layout holds s2+1 values.
                short s2 = (short) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
                i3 += 2;
                stageLayouts[i4][i6] = new short[s2 + 1];
                for (int i5 = 0; i5 < s2 + 1; i5++) {
                    stageLayouts[i4][i6][i5] = (short) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
                    i3 += 2;
                }
                // The cell count read here sizes the four per-cell arrays of this stage.
                byte cellCount = stageCounts[i4][i6] = (byte) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
                i3 += 2;
                cellFlagGrid[i4][i6] = new boolean[cellCount];
                spawnTable[i4][i6] = new byte[cellCount];
                pathTable[i4][i6] = new short[cellCount][];
                cellValues[i4][i6] = new short[cellCount];
                for (int i5 = 0; i5 < cellCount; i5++) {
                    // The flag is true only when the value, narrowed to a byte, is positive, that
                    // is, a low byte from 1 to 127.
                    cellFlagGrid[i4][i6][i5] = (byte) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff) > 0;
                    i3 += 2;
                    byte spawnType = spawnTable[i4][i6][i5] = (byte) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
                    i3 += 2;
                    // The spawn type sets how many path values follow: 4 for type 0, 3 for types 1
                    // and 2, and none otherwise, which leaves that pathTable entry null. The read
                    // position depends on this, so any new type needs its own case to keep later
                    // fields aligned.
                    switch (spawnType) {
                        case 0:
                            pathTable[i4][i6][i5] = new short[4];
                            for (int length = 0; length < 4; length++) {
                                pathTable[i4][i6][i5][length] = (short) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
                                i3 += 2;
                            }
                            break;
                        case 1:
                            pathTable[i4][i6][i5] = new short[3];
                            for (int length = 0; length < 3; length++) {
                                pathTable[i4][i6][i5][length] = (short) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
                                i3 += 2;
                            }
                            break;
                        case 2:
                            pathTable[i4][i6][i5] = new short[3];
                            for (int length = 0; length < 3; length++) {
                                pathTable[i4][i6][i5][length] = (short) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
                                i3 += 2;
                            }
                            break;
                        default:
                            break;
                    }
                    // Every cell ends with one more 16-bit value, whatever its type.
                    cellValues[i4][i6][i5] = (short) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
                    i3 += 2;
                }
                // Takes the row count from the low byte of the 16-bit field only. The += 2 still
                // steps past both bytes.
                byte rowCount = stageLengths[i4][i6] = bArr[i3 + 1];
                i3 += 2;
                stageRows[i4][i6] = new short[rowCount];
                stageRowFlags[i4][i6] = new boolean[rowCount];
                stageData[i4][i6] = new short[rowCount][];
                for (int i5 = 0; i5 < rowCount; i5++) {
                    stageRows[i4][i6][i5] = (short) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
                    i3 += 2;
                    short s3 = (short) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
                    // The row flag is true only when the value is exactly 1.
                    stageRowFlags[i4][i6][i5] = s3 == 1;
                    i3 += 2;
                    short s4 = (short) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
                    i3 += 2;
                    stageData[i4][i6][i5] = new short[s4 + 1];
                    for (int i2 = 0; i2 < s4 + 1; i2++) {
                        stageData[i4][i6][i5][i2] = (short) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
                        i3 += 2;
                    }
                }
                // A tile count of 0 or less leaves this stage's cellTileGrid entry null, so
                // readers must check for null.
                byte tileCount = (byte) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
                i3 += 2;
                if (tileCount > 0) {
                    cellTileGrid[i4][i6] = new byte[tileCount];
                    for (int i5 = 0; i5 < tileCount; i5++) {
                        cellTileGrid[i4][i6][i5] = (byte) (bArr[i3] << 8 & 0xff00 | bArr[i3 + 1] & 0xff);
                        i3 += 2;
                    }
                } else {
                    cellTileGrid[i4][i6] = null;
                }
            }
        }
        // Both animations are loaded and then prepared on every call to loadData.
        activeScreen = Animation.load((short) -24285);
        activeScreen.prepare();
        nextScreen = Animation.load((short) 14277);
        nextScreen.prepare();
        activeRegion = -1;
        activeLevel = -1;
        activeSlot = -1;
        doneMask = 0;
        // Reuses the 15-byte activeSlots array if one exists, but always refills it with -1.
        if (activeSlots == null) {
            activeSlots = new byte[15];
        }
        fillBytes(activeSlots, -1);
        choiceState = new byte[30][];
        // Gives each region one choice byte per stage, all starting at -1.
        for (int i = 0; i < choiceState.length; i++) {
            choiceState[i] = new byte[bgAttrs[i]];
            for (int i8 = 0; i8 < choiceState[i].length; i8++) {
                choiceState[i][i8] = (byte) -1;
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
    private static void setMode(int mode) {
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
     * Acts only the first time: while bit id is clear, it enqueues i2, the id's command and tile
     * codes and i3, then sets the bit, and later calls do nothing. Ids 0 and 1 set both bits 0 and
     * 1, so unlocking either one stops the other from ever being enqueued. From the starting mask
     * 1 << 22, id 0 gives (1 << 22) | 3.
     */
    public static void unlockAchievement(int id, int i2, int i3) {
        if ((frameLimit & (1 << id)) == 0) {
            enqueue(i2, CUSTOM_CMD_CODES[id], CUSTOM_TILE_IDS[id], i3);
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
}

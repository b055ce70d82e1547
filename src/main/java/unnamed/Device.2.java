/*
 * Runs a full-screen 320x240 game canvas on its own thread and keeps nearly all game state and
 * lookup tables in static fields, so one shared instance serves every static method. The loop in
 * run takes one of three paths on each pass. While m_isRunning is set, it draws a progress screen,
 * runs one game step, flushes the buffer and advances input. When m_informSysInfo is set, it hands
 * control from the current state to m_nextGameState through runState. Otherwise it steps the
 * current state. keyPressed and keyReleased fold key codes into bit masks, and catchUserInput
 * turns them into the per-frame masks that isKeyDown and isKeyPressed read.
 */
package unnamed;

import dk.PMMIDlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The constructor stores the instance in m_midGame, so static code such as run reaches the canvas
 * through the last Device constructed.
 */
public final class Device extends GameCanvas implements Runnable {
    private static Device m_midGame;
    public static PMMIDlet m_Main = null;
    private static int m_keyCurFrame = 0;
    private static int m_keyPrevFrame = 0;
    /**
     * Live key bits written by the key callbacks; released bits are removed only in
     * catchUserInput, after the snapshot, so a tap shorter than one frame is still seen for one
     * frame.
     */
    public static int m_iCounter = 0;
    /**
     * Bits of keys released since the last frame; catchUserInput clears these bits from m_iCounter
     * and then resets this mask to zero.
     */
    private static int m_lastKeyMask = 0;
    /**
     * Second key set, checked only when a key argument has bit 31 set; catchUserInput copies
     * m_specialPending into m_specialCurFrame once per frame.
     */
    private static int m_specialCurFrame = 0;
    private static int m_specialPrevFrame = 0;
    private static int m_specialPending = 0;
    private static int m_keyClearFrame = 0;
    /**
     * A code found in row r yields 1 << r, so row 0 gives 1 and row 10 gives 1024. Code 78 appears
     * in rows 6 and 10, and getKeyMask returns the first match, so it yields 64.
     */
    private static short[][] g_amTab = {{53, 103, -6, -5, 71}, {48, 109, 77}, {-7}, {52, 102, -3, 70}, {54, 104, -4, 72},
            {50, 116, -1, 84}, {56, 98, -2, 66, 78}, {49, 114, 82}, {51, 121, 89}, {55, 118, 86}, {57, 110, 78}};
    private static Graphics m_midG;
    public static Graphics g;
    /**
     * Set after the first running pass has built the file index and EffectMng, so that setup
     * happens once per process.
     */
    private static boolean m_isReady = false;
    public static byte[] g_abData;
    private static boolean m_bootFlag = false;
    private static boolean[] m_flags;
    public static byte g_mode;
    private static int m_nowSelAmmoID_m = -1;
    private static boolean m_informGetDefyHelp = false;
    private static int[][] m_mpMat;
    private static short[] m_labelIds;
    private static int[] m_iconIds;
    private static int[] m_iconFocusIds;
    private static short[][][] g_abLvlID;
    private static short[] m_lvlImageIds;
    private static int[] m_awEventColor;
    private static int[][] m_optionIndices;
    private static int[][] m_buttonImageIds;
    private static int[][] m_buttonFocusImageIds;
    private static int m_winLvlSel;
    private static int m_winWorldSel;
    private static short[][] m_checkCodes;
    private static boolean m_isPasswordSymbolOn;
    private static short m_selIndex;
    private static int m_nowTypeID;
    private static GameItem m_item;
    private static GameNode m_node;
    private static short[] m_menuItems;
    private static short[] m_dirTextIds;
    private static short[] m_dirTextIdsExt;
    private static short[] m_dirTextFocusIds;
    private static byte[] m_typeIDCor;
    private static byte[] m_levelTypeMap;
    private static byte[] m_slotOrder;
    private static ScrollMsgBox m_menuBoxScrMsg;
    private static Object[] m_objects;
    private static boolean m_msgBoxGuide;
    private static boolean m_keyDrctnIsFree;
    public static boolean m_cngScr;
    private static boolean m_keyIsDetected;
    private static int[] m_arrowImageIds;
    private static int[] m_panelImageIds;
    private static short[] m_confirmTextIds;
    private static short[] m_confirmFocusTextIds;
    private static short[] m_fieldMasks;
    private static short[] m_fieldShifts;
    private static byte[] m_stepSizes;
    public static byte[] g_multipliers;
    private static short[] m_defaultValues;
    private static short[] m_attrTextIds;
    private static short[] m_statTextIds;
    private static boolean[] m_enabledFlags;
    private static byte[][] m_moveOffsets;
    private static byte[][] m_distanceTable;
    private static byte[][][] m_weightTable;
    private static byte[][] m_directionTable;
    private static short[] m_infoTextIds;
    private static int[] m_bonusSteps;
    private static int[] m_bonusLevels;
    private static int[] m_leftSlots;
    private static int[] m_rightSlots;
    private static int[] m_worldBaseIds;
    private static short[] m_cursorPos;
    private static short[] m_effectIds;
    private static int[][] m_frameSetMain;
    private static int[][] m_frameSetAlt;
    private static final short[] m_hashTable;
    private static short[][][] m_worldAniIds;
    private static short[] m_bossImageIds;
    private static short[][][] m_worldExtraIds;
    private static int[][][] m_roleParams;
    public static short[] g_aniStart;
    public static short[] g_aniLength;
    public static int g_worldIndex;
    public static int g_levelIndex;
    public static short[] g_levelData;
    public static byte g_stopLevel;
    private static byte m_maxValue;
    public static byte g_selRow;
    public static byte g_selCol;
    public static byte g_selItem;
    public static byte g_option;
    public static byte g_subMode;
    private static short[] m_codeTable;
    public static short[][] g_layout;
    private static short[] m_soundIds;
    private static int m_scrollX;
    private static int m_barTarget;
    private static int m_barTargetFixed;
    private static int m_centerX;
    private static int m_barOffset;
    private static int[] m_starImageIds;
    private static int[] m_starAltImageIds;
    private static final int[] m_countsPerLevel;
    private static int[] m_speedPerLevel;
    private static int[] m_durationPerLevel;
    private static final int[] m_scorePerLevel;
    private static int[] m_rewardPerLevel;
    private static final short[] m_checkPair;
    private static int m_posX;
    private static int m_posY;
    private static int m_limitTop;
    private static int m_limitTopFixed;
    private static int m_offsetTop;
    private static int m_offsetSide;
    private static int m_limitSide;
    private static int m_limitSideFixed;
    private static int m_offsetBottom;
    private static int m_offsetExtra;
    private static int m_limitBottom;
    private static int m_limitBottomFixed;
    private static int m_offsetLast;
    private static int m_centerY;
    private static boolean m_showHud;
    private static int m_multiplier;
    private static int m_seed;
    private static int m_timeLimit;
    private static int m_speedFactor;
    private static short[] m_hitImageIds;
    private static int m_interval;
    private static int[] m_countTable;
    private static int[] m_lifeTable;
    private static int[] m_speedTable;
    private static int m_step;
    private static final int[] m_gaugeImageIds;
    private static final int[] m_gaugeColors;
    private static final int[] m_gaugeThresholds;
    private static final int[] m_sizeTable;
    private static final int[] m_bonusTable;
    private static final int[] m_durationTable;
    private static int m_counter;
    private static int m_limitEnd;
    private static int m_limitEndFixed;
    private static int m_rowCount;
    private static int m_midX;
    private static int m_flashTimer;
    private static int m_delay;
    private static int[] m_levelCountTable;
    private static int[] m_growthTable;
    private static int[] m_decayTable;
    private static int[] m_fxImageIds;
    private static int m_timer;
    private static boolean m_paused;
    private static short m_currentId;
    public static int g_selection;
    private static int m_startTick;
    private static int m_endTick;
    private static boolean m_changed;
    private static short[] m_primaryValues;
    private static short[] m_secondaryValues;
    private static int m_left;
    private static int m_top;
    private static int m_width;
    private static int m_height;
    private static short m_lastId;
    private static byte[][] m_chunks;
    private static short[] m_xs;
    private static short[] m_ys;
    private static short[] m_ws;
    private static short[] m_hs;
    private static short[] m_dxs;
    private static short[] m_dys;
    private static boolean[] m_visible;
    private static boolean[] m_active;
    private static short[] m_order;
    private static long m_lastTime;
    private static int[] m_startTimes;
    private static int[] m_endTimes;
    private static boolean m_informSysInfo;
    private static int m_prevGameState;
    /**
     * The run loop stops when this becomes -1; the static block starts it at -2.
     */
    public static int m_iGameState;
    private static int m_nextGameState;
    private static int m_stateTimer;
    /**
     * Chooses the run loop branch: true means the progress screen and game step, false means state
     * handling.
     */
    public static boolean m_isRunning;
    private static long m_lLast;
    private static long m_lCurr;
    private static boolean g_bMusicOn;
    private static DataInputStream m_dataStream;
    private static int m_qtyOfRead;
    private static boolean m_busy4iFile2RW;
    private static int m_idx4iFile2RW;
    private static int m_nowSubFileID;
    private static int m_nowOfRmsRec;
    private static boolean m_informNewSaveExi;
    private static byte[][] m_fileCache;
    private static int m_cacheSerial;
    private static short[] m_imageSizes;
    private static byte[] m_abLoadNum;
    private static int[] m_avIdFileAddr;
    private static byte[] m_abChrctrData;
    private static int[] m_fileLengths;
    private static int m_qtyOfFile;
    private static int m_crcPoly;
    private static int[] m_crcTab;
    private static String fileNameAndLength;
    private static int m_offSet;
    private static int m_nowSubFileLen;
    private static int[] m_subFileOffsets;
    private static int[] m_subFileLengths;
    private static int[] m_subFileIds;
    private static byte[] m_readBuffer;
    private static int m_qtySprCmp;
    private static int m_qtyImage;
    private static int m_qtySubFile;
    private static byte[] m_abSprCmpByte;
    private static int[] m_slotKeys;
    private static int[] m_slotSizes;
    private static byte[][] m_slotData;
    private static byte[] m_slotFlags;
    private static int[] m_slotIds;
    private static int[] m_slotAges;
    private static int m_maxSlots;
    private static int[] m_idxSprCmpName;
    private static int m_iCeil;
    private static short[] m_avImageHeight;
    private static short[] m_avImageWidth;
    private static short[] m_avDX;
    private static short[] m_avDY;
    private static short[] m_avDW;
    private static short[] m_avDH;
    private static short[] m_avSprCmpHeight;
    private static short[] m_avSprCmpWidth;
    private static int m_qtyImageSet;
    private static Image[] m_iImageSetAry;
    private static byte[] m_sprFlags;
    private static short[] m_abSprCmpCentr;
    private static short[] m_sprOffsets;

    static {
        short[] dialogTextIds = {461, 462, 455, 456, 457};
        short[] popupTextIds = {377, 378, 379, 381};
        short[] menuTextIds = {119, 124, 120, 121, 122, 123};
        // Numbers the entries 0..29 across rows of 12, 12 and 6, so entry [r][c] equals 12 * r +
        // c.
        m_mpMat = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, {12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23},
                {24, 25, 26, 27, 28, 29}};
        m_labelIds = new short[]{370, 371, 372, 373, 374, 376};
        m_iconIds = new int[]{3603, 3609, 3607, 3605, 3611, 3613, 3615, 3617, 3619, 3621, 3623, 3625};
        // Each focus id is its icon id plus one at the same index, e.g. 3603 and 3604, so the two
        // arrays must stay the same length and order.
        m_iconFocusIds = new int[]{3604, 3610, 3608, 3606, 3612, 3614, 3616, 3618, 3620, 3622, 3624, 3626};
        // Each triple begins 0 and the group's first id from m_lvlImageIds; the third value is -1
        // or one of that group's three ids.
        g_abLvlID = new short[][][]{{{0, 3573, -1}, {0, 3573, 3573}, {0, 3573, 3574}, {0, 3573, 3575}},
                {{0, 3555, -1}, {0, 3555, 3555}, {0, 3555, 3556}, {0, 3555, 3557}}};
        m_lvlImageIds = new short[]{3573, 3574, 3575, 3555, 3556, 3557};
        m_awEventColor = new int[]{1044735, 389215, 6813311, 520447, 10439156, 9783636, 15158900, 9914868};
        m_optionIndices = new int[][]{{0, 1}, {0, 1, 2, 3}};
        m_buttonImageIds = new int[][]{{3627, 3629}, {3631, 3633, 3635, 3637}, {3641, 3643, 3645, 3647}};
        // Again each focus id is the matching button id plus one, row by row: 3627 and 3628, 3641
        // and 3642.
        m_buttonFocusImageIds = new int[][]{{3628, 3630}, {3632, 3634, 3636, 3638}, {3642, 3644, 3646, 3648}};
        m_winLvlSel = -1;
        m_winWorldSel = -1;
        m_checkCodes = new short[][]{{-13501, -25380, -3130, 30614, 169, -9002, -5088, -21665},
                {24575, 17669, -23296, -29974, -6299, -8926, 20268, -11547}};
        m_isPasswordSymbolOn = false;
        m_selIndex = 0;
        m_nowTypeID = 0;
        m_item = null;
        m_node = null;
        m_menuItems = new short[]{194, 195, 354, 355, 196, 197};
        m_dirTextIds = new short[]{439, 437, 441, 443};
        m_dirTextIdsExt = new short[]{439, 437, 441, 443, 344, 343, 346, 345};
        // Focus text ids are the direction text ids plus one, e.g. 439 and 440, while
        // m_dirTextIdsExt repeats the same four ids and then adds four more.
        m_dirTextFocusIds = new short[]{440, 438, 442, 444};
        m_typeIDCor = new byte[]{0, 1, 2, 3};
        m_levelTypeMap = new byte[]{4, 3, 4, 3, 1, 0, 2, 5};
        m_slotOrder = new byte[]{0, 1, 2, 3};
        m_menuBoxScrMsg = null;
        m_objects = new Object[5];
        m_msgBoxGuide = true;
        m_keyDrctnIsFree = false;
        m_cngScr = false;
        m_keyIsDetected = true;
        m_arrowImageIds = new int[]{3417, 3415, 3416};
        m_panelImageIds = new int[]{3420, 3421, 3418, 3419};
        m_confirmTextIds = new short[]{455, 456, 457};
        // Each confirm focus id is its confirm text id plus three: 455 and 458.
        m_confirmFocusTextIds = new short[]{458, 459, 460};
        // Each mask starts at the bit given at the same index in m_fieldShifts. For example, 14
        // spans three bits from bit 1, 1792 spans three bits from bit 8, and 14336 spans three
        // bits from bit 11.
        m_fieldMasks = new short[]{1, 14, 48, 192, 1792, 14336};
        m_fieldShifts = new short[]{0, 1, 4, 6, 8, 11};
        m_stepSizes = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
        g_multipliers = new byte[]{1, 2, 4};
        m_defaultValues = new short[]{0, 0, 0, 0, 1, 1, 15, 31, 0, 2, 0, 15, 63, 0, 0, 57, 125, 8, 255, 0, 0};
        m_attrTextIds = new short[]{6, 5, 7, 4, 443, 444, 445, 446, 447, 448, 449, 450, 451, 452, 453, 454, 455, 456, 457,
                458, 459};
        m_statTextIds = new short[]{448, 449, 450, 451};
        m_enabledFlags = new boolean[]{true, false, true, true, true, true, true, true, true, true, false, false, true,
                true, true, true, true, true, true, false, false, false, true, true, true, true, true, true, false,
                false, false, false, false, true, true, true};
        m_moveOffsets = new byte[][]{{0, -3, 3, 0}, {-3, 0, 0, 3}, {0, 3, 0, -3}, {3, 0, -3, 0}};
        // The value at [i][j] is 2 minus the absolute difference of i and j, so it is 2 on the
        // diagonal and 0 at opposite corners.
        m_distanceTable = new byte[][]{{2, 1, 0}, {1, 2, 1}, {0, 1, 2}};
        m_weightTable = new byte[][][]{{{1, 0, 0}, {2, 1, 0}, {3, 2, 1}}, {{0, 1, 0}, {1, 2, 1}, {2, 3, 2}},
                {{0, 0, 1}, {0, 1, 2}, {1, 2, 3}}};
        m_directionTable = new byte[][]{{1, 0, -1}, {0, 1, 0}, {-1, 0, 1}};
        m_infoTextIds = new short[]{445, 446, 447, 448, 449, 450, 451, 452, 453};
        m_bonusSteps = new int[]{-100, -50, 0, 50, 120};
        m_bonusLevels = new int[]{0, 50, 120};
        m_leftSlots = new int[]{4, 5, 6};
        m_rightSlots = new int[]{7, 8, 9};
        // Consecutive bases differ by 1121 (4774 - 3653). m_worldAniIds and m_worldExtraIds use
        // the same step from one world to the next.
        m_worldBaseIds = new int[]{3653, 4774, 5895, 7016, 8137, 9258, 10379};
        m_cursorPos = new short[]{0, 0};
        m_effectIds = new short[]{634, 637, 636, 635, 638, 639, 641, 642, 644, 645, 646, 647};
        m_frameSetMain = new int[][]{{11, 0, 14, 15, 13}, {7, 6, 5, 4}, {16, 17, 18, 19}, {20, 21, 22, 23},
                {24, 25, 26, 27}, {28, 29, 30, 31}, {-1}, {32, 33, 34, 35}, {36, 37, 38, 39}, {-1}};
        m_frameSetAlt = new int[][]{{11, 0, 14, 15, 13}, {-1}, {40, 41, 42, 43}, {44, 45, 46, 47}, {68, 69, 70, 71},
                {48, 49, 50, 51}, {52, 53, 54, 55, 10, 3, 8, 11, 12, 0, 1, 2}, {56, 57, 58, 59}, {60, 61, 62, 63},
                {64, 65, 66, 67, 10, 3, 8, 11, 12, 0, 1, 2}};
        m_hashTable = new short[]{-17016, -8441, 14277, -24285, 23204, 13643, -3269, 29825, -19555, -8281, -31063,
                -20770, 9195, -1343, -15752, 18517, 14221, 13638, -5914, 32354};
        // Each world's block is the previous block plus 1121, e.g. 3653 becomes 4774 and 3895
        // becomes 5016, and each world's first id matches m_worldBaseIds.
        m_worldAniIds = new short[][][]{{{3653, 3774}, {3895, 3945}, {4109, 4128, 4147}, {4166, 4194},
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
        m_bossImageIds = new short[]{3649, 3650, 3651, 3652};
        m_worldExtraIds = new short[][][]{{{3995, 4014, 4033}, {4052, 4071, 4090}},
                {{5116, 5135, 5154}, {5173, 5192, 5211}},
                {{6237, 6256, 6275}, {6294, 6313, 6332}}, {{7358, 7377, 7396}, {7415, 7434, 7453}},
                {{8479, 8498, 8517}, {8536, 8555, 8574}}, {{9600, 9619, 9638}, {9657, 9676, 9695}},
                {{10721, 10740, 10759}, {10778, 10797, 10816}}};
        m_roleParams = new int[][][]{{{-1, 1, -1, 1, 1, 3, -1, -1, -1, -1}, {-1, 1, -1, 0, 0, 1, -1, 0, -1, -1}},
                {{-1, 0, -1, 1, 2, 2, -1, -1, -1, -1}, {-1, 0, -1, 0, 1, 0, -1, -1, -1, -1}},
                {{1, 0, -1, 1, 2, 2, -1, -1, -1, -1}, {0, 0, -1, 0, 0, 0, -1, 0, -1, -1}},
                {{-1, 1, -1, 1, 2, 3, 0, -1, -1, -1}, {-1, 0, -1, 0, 0, 0, -1, -1, -1, -1}},
                {{-1, 1, 2, 1, 1, 3, -1, -1, 0, 3}, {-1, 1, 2, 0, 0, 1, -1, 0, 0, 3}},
                {{-1, 0, 0, 1, 2, 2, -1, -1, 0, 1}, {-1, 0, 0, 0, 1, 0, -1, -1, 0, 1}},
                {{1, 0, 1, 1, 2, 2, -1, -1, 0, 0}, {0, 0, 1, 0, 0, 0, -1, 0, 0, 0}},
                {{-1, 1, 2, 1, 2, 3, 0, -1, 0, 2}, {-1, 0, 2, 0, 0, 0, -1, -1, 0, 2}}};
        // Pairs index by index with g_aniLength, and start plus length often lands on the next
        // listed id: 3653 + 121 = 3774 and 3895 + 50 = 3945, as in world 0 of m_worldAniIds.
        g_aniStart = new short[]{3653, 3895, 4128, 4166, 4222, 4486, 4417, 4418, 4481, 3649, 4052};
        g_aniLength = new short[]{121, 50, 19, 28, 65, 72, 1, 63, 5, 1, 19};
        g_stopLevel = -1;
        m_maxValue = 127;
        g_selRow = -1;
        g_selCol = -1;
        g_selItem = -1;
        m_codeTable = new short[]{14977, 29548, -9459, 15389, 602, 11027, 29703};
        g_layout = new short[][]{{14, 16, 30, 0}, {2, 50, 0, 76, 11, -4}};
        m_soundIds = new short[]{254, 255, 256, 257, 258, 259, 260};
        m_scrollX = 0;
        m_barTarget = 290;
        // The fixed twin holds the same 290 shifted into the upper 16 bits (290 * 65536 =
        // 19005440). The other plain and Fixed pairs below follow the same rule and must be
        // changed together.
        m_barTargetFixed = 290 << 16;
        m_centerX = 160;
        m_barOffset = 0;
        m_starImageIds = new int[]{3476, 3477, 3478};
        m_starAltImageIds = new int[]{3476, 3479, 3480};
        // This and the following per-level tables each hold 13 entries, so they are read with one
        // shared index from 0 to 12.
        m_countsPerLevel = new int[]{3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 6, 6, 7};
        m_speedPerLevel = new int[]{22282, 22282, 22282, 16384, 16384, 16384, 16384, 16384, 13107, 13107, 11141,
                11141, 9830};
        m_durationPerLevel = new int[]{5500, 5000, 4500, 5000, 4800, 4600, 4200, 5800, 5600, 5400, 6000, 5400, 6000};
        m_scorePerLevel = new int[]{100, 100, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200};
        m_rewardPerLevel = new int[]{1, 1, 1, 2, 2, 2, 2, 5, 5, 5, 10, 10, 20};
        m_checkPair = new short[]{-7199, 9277};
        m_posX = 160;
        m_posY = 0;
        m_limitTop = 290;
        m_limitTopFixed = 290 << 16;
        m_offsetTop = 0;
        m_offsetSide = 0;
        m_limitSide = 72;
        m_limitSideFixed = 72 << 16;
        m_offsetBottom = 0;
        m_offsetExtra = 0;
        m_limitBottom = 290;
        m_limitBottomFixed = 290 << 16;
        m_offsetLast = 0;
        m_centerY = 120;
        m_showHud = true;
        int[] levelGroups = {1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5};
        m_multiplier = 1;
        m_seed = 613;
        m_timeLimit = 5000;
        m_speedFactor = 9830;
        m_hitImageIds = new short[]{3456, 3457, 3456};
        m_interval = 1000;
        m_countTable = new int[]{1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5};
        m_lifeTable = new int[]{1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3};
        m_speedTable = new int[]{19660, 22282, 26214, 30146, 34078, 39321, 45219, 52428, 60293, 68812, 79298, 91095,
                104857};
        m_step = 1;
        m_gaugeImageIds = new int[]{3472, 3473, 3474};
        m_gaugeColors = new int[]{16711680, 16735779, 65280};
        // The steps are about one third, two thirds and all of 65536 (65536 / 3 is about 21845).
        // They pair index by index with the three gauge colors and image ids.
        m_gaugeThresholds = new int[]{21845, 43690, 65536};
        m_sizeTable = new int[]{8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        m_bonusTable = new int[]{1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5};
        m_durationTable = new int[]{6500, 7000, 7500, 8000, 8500, 9000, 9500, 10000, 10500, 11000, 11500, 12000,
                12500};
        m_counter = 0;
        m_limitEnd = 290;
        m_limitEndFixed = 290 << 16;
        m_rowCount = 12;
        m_midX = 160;
        int flashStart = m_flashTimer;
        m_delay = 750;
        m_levelCountTable = new int[]{1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5};
        m_growthTable = new int[]{19660, 20971, 22937, 24903, 26869, 28835, 31457, 33423, 36700, 39321, 42598, 45219,
                49152};
        m_decayTable = new int[]{32768, 32768, 32768, 32768, 29491, 29491, 26214, 26214, 22937, 19660, 16384, 13107,
                9830};
        m_fxImageIds = new int[]{3468, 3469, 3470};
        g_selection = -1;
        m_lastId = -1;
        m_informSysInfo = true;
        m_iGameState = -2;
        g_bMusicOn = true;
        m_dataStream = null;
        m_busy4iFile2RW = false;
        m_idx4iFile2RW = -1;
        m_nowSubFileID = -1;
        m_nowOfRmsRec = -1;
        m_cacheSerial = 0;
        m_crcPoly = 4129;
        // Sized to 256 entries, one per possible byte value; the shown code allocates it but does
        // not fill it.
        m_crcTab = new int[256];
        fileNameAndLength = "PMDATA";
        // The six slot arrays share length 14 and are indexed in parallel, so one slot number
        // addresses its key, size, data, flags, id and age.
        m_slotKeys = new int[14];
        m_slotSizes = new int[14];
        m_slotData = new byte[14][];
        m_slotFlags = new byte[14];
        m_slotIds = new int[14];
        m_slotAges = new int[14];
        m_maxSlots = 10;
    }

    /**
     * super(false) keeps GameCanvas key events enabled, so keyPressed and keyReleased below
     * receive each code.
     */
    public Device() {
        super(false);

        setFullScreenMode(true);

        // Later instances overwrite this static link, and static methods always use the newest
        // one.
        m_midGame = this;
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
        MusicPlayer.applyEnabled();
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
        m_midG = getGraphics();

        initDisplay(-1);

        setClipRect(0, 0, 320, 240);

        try {
            queueRequest(8, 0);

            m_isRunning = false;

            // The body runs at least once before m_iGameState is checked, so the first pass
            // happens even if the state is already -1.
            do {
                if (m_isRunning) {
                    // initFileIndex and EffectMng.init must run before EffectMng.drawText below;
                    // the m_isReady guard keeps them from running again.
                    if (!m_isReady) {
                        initFileIndex();
                        EffectMng.init();
                        m_isReady = true;
                    }

                    // Black fills the whole 320x240 screen, then a grey band from y 100 to 140 is
                    // drawn behind the text centred at 160,120.
                    g.setColor(0);
                    fillRect(0, 0, 320, 240);

                    g.setColor(0xcccccc);
                    fillRect(0, 100, 320, 40);

                    int pos;

                    // A negative progress position is clamped to 0 before it picks the text piece,
                    // so the index passed to getTxtPiece is never below zero.
                    if ((pos = MIBoot.getPrgrsPos()) < 0) {
                        pos = 0;
                    }

                    EffectMng.drawText(160, 120, EffectMng.getTxtPiece(pos, 1), 1, 3);

                    // Leaves the running mode when m_isRunning was cleared, or when bit 1 went
                    // down this frame while bit 2048 is not held. Code -6 sets both bits (see
                    // keyPressed), so that code alone does not end it.
                    if (!m_isRunning || isKeyPressed(1) && !isKeyDown(2048)) {
                        m_isRunning = false;

                        // Counters and frame flags are reset before the sound choice, so the next
                        // state starts from a clean input and flag state.
                        resetCounters2();

                        clearFrameFlags();

                        // Only states 1, 7, 9, 10, 11 and 12 can trigger sound 1 here. State 1
                        // needs m_informGetDefyHelp false, and state 7 needs m_nowSelAmmoID_m of
                        // at least 2.
                        if (m_iGameState == 1) {
                            if (!m_informGetDefyHelp) {
                                playSound(1, -1);
                            }
                        } else if (m_iGameState == 7) {
                            if (m_nowSelAmmoID_m >= 2) {
                                playSound(1, -1);
                            }
                        } else if (m_iGameState == 11 || m_iGameState == 10 || m_iGameState == 9
                                || m_iGameState == 12) {
                            playSound(1, -1);
                        }
                    }

                    // The order runGame, flushGraphics, catchUserInput means a frame is drawn from
                    // the input seen last frame, and the new input is sampled only after the frame
                    // is shown.
                    runGame();

                    m_midGame.flushGraphics();

                    catchUserInput();
                } else if (m_informSysInfo) {
                    runState(m_iGameState, 2);

                    m_prevGameState = m_iGameState;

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

            MusicPlayer.applyEnabled();
        } catch (Exception e) {
            System.out.println("it's in run>>>>>>>>>>>>");
        }

        m_Main.exit();
    }

    // Moves the key state on by one frame and drops released keys
    private static void catchUserInput() {
        // The short pause comes before the snapshot, so any key events that arrive during it are
        // included in this frame.
        sleep(5L);

        // The previous mask must be saved before m_keyCurFrame is overwritten, or isKeyPressed
        // could no longer tell a new press from a held key.
        m_keyPrevFrame = m_keyCurFrame;

        m_keyCurFrame = m_iCounter;

        // Released bits are removed only after the snapshot. A key pressed and released within one
        // frame is therefore still down for exactly one frame. Example: press sets bit 4, release
        // marks bit 4, this frame reads 4, and the next frame reads 0.
        m_iCounter &= ~m_lastKeyMask;

        m_lastKeyMask = 0;

        m_specialPrevFrame = m_specialCurFrame;

        m_specialCurFrame = m_specialPending;

        m_specialPending = m_specialPending;

        m_keyClearFrame = 0;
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
        if (m_menuBoxScrMsg != null && m_keyIsDetected && m_iGameState == 14 && !m_isRunning && !m_cngScr) {
            if (m_menuBoxScrMsg.processKey(keyCode) == 1) {
                m_keyDrctnIsFree = m_menuBoxScrMsg.isFinished();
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
        if ((m_keyCurFrame & key) != 0 && (m_keyPrevFrame & key) == 0) {
            return true;
        }
        return false;
    }
}

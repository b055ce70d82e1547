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
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 游戏引擎设备类 - 封装Canvas绘制与按键处理
 */
public final class Device extends GameCanvas implements Runnable {
    private static int frameCounter = 0;
    public static int globalTimer = 0;
    private static int keyRepeat = 0;
    private static int keyHeld = 0;
    private static int lastKey = 0;
    private static int keyBuffer = 0;
    private static int keyState = 0;
    /** 每个动作对应的按键码 */
    private static short[][] keyMap = {{53, 103, -6, -5, 71}, {48, 109, 77}, {-7}, {52, 102, -3, 70}, {54, 104, -4, 72},
            {50, 116, -1, 84}, {56, 98, -2, 66, 78}, {49, 114, 82}, {51, 121, 89}, {55, 118, 86}, {57, 110, 78}};
    private static Graphics bufferGraphics;
    public static Graphics graphics;
    private static int drawMode;
    /**
     * Gates the settings-page sound toggle: while false, flipping AudioManager.enabled only
     * changes the flag, and neither apply, playback nor stop is called.
     */
    private static boolean audioReady = false;
    private static final int[][] emptyLists = {new int[0], new int[0]};
    private static boolean suspended;
    /**
     * Reset to 0 on level entry only when isReady(0) returned true at the start of that entry, so
     * entering while not ready keeps the running count.
     */
    private static int levelTimer = 0;
    /** 摄像机坐标（16.16 定点） */
    private static int cameraX;
    private static int cameraY;
    /**
     * Largest camera position in 16.16 units: the map width or height minus 320 or 240 pixels, set
     * on every full map load.
     */
    private static int cameraMaxX;
    private static int cameraMaxY;
    /**
     * Both are reset on every full map load, to -1 and -8 respectively.
     */
    private static short scrollStepX;
    private static short scrollStepY;
    private static boolean cameraLocked;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int focusEntity;
    /** 出生点坐标（16.16 定点） */
    private static int spawnX;
    private static int spawnY;
    private static int moveSpeedX;
    private static int moveSpeedY;
    private static int moveStepX;
    private static int moveStepY;
    private static int walkTimer;
    private static int walkFrame;
    private static boolean walking;
    private static short facing;
    private static int stepCount;
    private static int encounterTimer;
    private static int encounterRate;
    /**
     * Index into partyMembers of the leading member; the first full load sets it to 0, with
     * characters 0 and 1 as the two members.
     */
    private static short leaderIndex;
    /**
     * Character ids of the two party members, filled with 0 and 1 the first time a level is fully
     * loaded.
     */
    private static short[] partyMembers = new short[2];
    private static boolean partyChanged;
    /**
     * Becomes true on the first full map load and is never cleared in runState, so the default
     * party of characters 0 and 1 is created only once.
     */
    private static boolean partyInitialized = false;
    private static int partySize;
    private static boolean partyLocked;
    private static short cursorX;
    private static short cursorY;
    /**
     * Starts at -1 and is set to the chosen position on the language page, then handed to
     * TextUtil.setLanguage.
     */
    private static byte language = -1;
    private static GameText[] textLines;
    private static int textLineCount;
    private static long lastFrameTime;
    private static long frameStartTime;
    private static short dialogWidth;
    private static short dialogHeight;
    private static long pauseTime;
    private static boolean frameSkipped;
    private static GameText[] menuTexts;
    private static int menuCount;
    private static byte menuStyle;
    private static int menuSpeed = 2;
    /**
     * Set when the credits state is entered; runState never clears it.
     */
    private static boolean creditsStarted = false;
    private static boolean creditsDone = false;
    private static boolean quitRequested = false;
    private static int scriptPos;
    private static short[] scriptStack;
    private static short[] scriptArgs;
    private static short[] layerCells;
    private static int layerStride;
    public static byte[] saveBuffer;
    private static byte[] layerTiles;
    private static byte layerWidth;
    private static byte layerHeight;
    public static byte layerOffsetX;
    public static byte layerOffsetY;
    /**
     * Text ids per item position; -1 marks positions that have no name entry.
     */
    private static short[] itemNameIds = {154, 155, 156, 157, 158, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 203, 204, 205, 168,
            169, 170, 171, 172, -1, -1, -1};
    /**
     * Toggled from the settings page, where its value picks which of two text ids labels the third
     * entry; the new value is written by saveSettings.
     */
    private static boolean showHints = true;
    /**
     * Toggled from the settings page like showHints, labelling the fourth entry with one of two
     * text ids.
     */
    private static boolean fastText = true;
    /**
     * Index of the current map: it selects the map resource, its row of mapMemberTable, its music
     * track, and which characters may spawn on a load.
     */
    public static byte mapIndex;
    /**
     * Item ids for all three save slots, eight per slot: slot s owns entries s*8 to s*8+7, so slot
     * 2 uses 16 to 23, and -1 marks an empty entry.
     */
    private static short[] savedItems = new short[24];
    /**
     * Two rows of 21 character values flattened row by row, so row r and character id c sit at
     * r*21+c; row 1, id 5 is entry 26.
     */
    private static short[] savedCharacterValues = new short[42];
    /**
     * Three values copied into row 0 of partyValues when a slot is loaded.
     */
    private static short[] savedPartyValues = new short[3];
    /**
     * Flags of all 30 events stored back to back; loading walks them with one running index, so
     * their order and per-event lengths must match eventFlags.
     */
    private static byte[] savedEventFlags;
    /**
     * Flag values for the scene area that is current at load time, copied into sceneFlags only
     * when both sceneIndex and sceneArea are set.
     */
    private static boolean[] savedSceneFlags;
    /**
     * Slot, 0 to 2, used for the next save or load; a new game picks the first unused slot and
     * keeps the previous value when all three are in use.
     */
    private static int saveSlot = 0;
    /**
     * Maps a value from partySlots to a character id; the map loader uses it to test whether a
     * character is in the party.
     */
    private static short[] slotCharacters;
    /**
     * Indexed by scene, then area; one area's array is restored from savedSceneFlags on load.
     */
    private static boolean[][][] sceneFlags;
    /**
     * Per scene and area, the character ids a map load tries first when it places extra
     * characters.
     */
    private static byte[][][] sceneCharacters;
    /**
     * Thirty rows of event flags, one row per event, restored from savedEventFlags when a slot is
     * loaded.
     */
    private static byte[][] eventFlags;
    /**
     * Entries of -1 are empty; any other entry indexes slotCharacters.
     */
    private static byte[] partySlots;
    /**
     * -1 means no scene is set; together with sceneArea it selects entries of sceneCharacters and
     * sceneFlags.
     */
    private static int sceneIndex = -1;
    private static int sceneArea;
    /**
     * Map size in tiles, read from bytes 6 and 7 of the map resource, rows first.
     */
    private static byte mapColumns = 0;
    private static byte mapRows = 0;
    /**
     * Map size in 16.16 pixels: columns are 16 pixels wide and rows 8 pixels high, so 30 columns
     * give 480 pixels, stored as 480 << 16.
     */
    private static int mapWidthFixed;
    private static int mapHeightFixed;
    /**
     * -1 unless the map index is 0, 2 or 6, which all get the same fixed value on load.
     */
    private static int mapTint;
    /**
     * One int per tile in row-major order: the low 16 bits come straight from the map resource and
     * the high 16 bits from the run-length block after them.
     */
    private static int[] tileData;
    /**
     * Holds up to three 16-bit values from the map resource; the count stored in the file must not
     * exceed three.
     */
    private static short[] mapExtras = new short[3];
    /**
     * Three character ids, each with a slot value in memberSlots, taken from consecutive pairs in
     * this map's row of mapMemberTable.
     */
    private static short[] memberIds = new short[3];
    private static short[] memberSlots = new short[3];
    /**
     * Time step passed to the save-slot preview animations on each frame of the slot page.
     */
    private static int frameDelay = 40;
    public static int viewHeight;
    /**
     * Output of tileToPoint and worldToPoint: those calls write these two fields instead of
     * returning a value, so they must be read right after each call.
     */
    public static short pointX;
    public static short pointY;
    /**
     * When true, leaving the level in gameMode 1 writes a checkpoint and sets checkpointSaved.
     */
    private static boolean checkpointEnabled = true;
    /**
     * Highlighted row shared by the list pages; reset to 0 on entering a help sub-list or delete
     * mode, and to -1 when returning to the top help list.
     */
    private static int listCursor;
    /**
     * Indexed by message type: after a message of type 0, 1 or 2 is confirmed, state 0, 9 or 13
     * follows, with parameter 6, 0 or 1 from messageNextParam.
     */
    private static int[] messageNextState = {0, 9, 13};
    private static int[] messageNextParam = {6, 0, 1};
    /** 消息队列（环形，长度 4） */
    private static byte[] messageTypes = new byte[4];
    private static short[] messageIds = new short[4];
    private static short[] messageParams = new short[4];
    private static short[] messageExtras = new short[4];
    /**
     * Index of the oldest queued message; it advances modulo 4 when that message is confirmed, so
     * from 3 it wraps to 0.
     */
    private static int messageHead;
    /**
     * Number of queued messages; the head is cleared and advanced only while this is above 0.
     */
    private static int messageCount;
    /**
     * On leaving the level, mode 1 saves a checkpoint when enabled and mode 3 clears it.
     */
    public static byte gameMode;
    /**
     * Screen shake switch and offsets; every level entry switches shaking off and zeroes both
     * offsets.
     */
    private static boolean shaking;
    private static int shakeX;
    private static int shakeY;
    /**
     * Panel texts and positions of state 4; its exit sets the three texts to null and the three
     * indexes to -1.
     */
    private static GameText panelTitle;
    private static GameText panelText;
    private static GameText panelHint;
    private static int panelCursor;
    private static int panelOffset;
    private static int panelPage;
    /**
     * Page shown by the title state: 0 main menu, 1 settings, 2 language list, 3 help list, 4
     * about text, 5 save slots, 6 a help text.
     */
    private static int menuPage;
    /**
     * When true, backing out of the settings page or the top help list calls resumeGame instead of
     * returning to page 0, and the settings list replaces its last entry with -2.
     */
    private static boolean fromGame = false;
    /**
     * Text ids of the main menu entries; runState switches on the chosen id, not its position, so
     * reordering the array keeps every action attached to its entry.
     */
    private static short[] mainMenuItems = {579, 580, 578, 354, 355, 581, 577};
    /**
     * Top-level help titles, parallel to helpTexts; choosing 392 or 393 opens a sub-list instead
     * of a text.
     */
    private static short[] helpTopics = {392, 393, 383, 390};
    private static short[] helpTexts = {392, 393, 384, 391};
    /**
     * Sub-list opened by topic 392, with each entry's text at the same position in helpSubTextsA.
     */
    private static short[] helpSubTopicsA = {394, 401, 408, 415, 422};
    private static short[] helpSubTextsA = {395, 402, 409, 416, 423};
    /**
     * Sub-list opened by topic 393, parallel to helpSubTextsB.
     */
    private static short[] helpSubTopicsB = {429, 431, 433, 435};
    private static short[] helpSubTextsB = {430, 432, 434, 436};
    /**
     * Settings page labels: entries 0 to 3 and 5 are rewritten every frame from the current
     * settings, entry 4 keeps -2, and the chosen position, not the id, selects the action.
     */
    private static short[] optionItems = {-2, -2, -2, -2, -2, 583};
    /**
     * Language labels; the chosen position is the language index passed to TextUtil.setLanguage.
     */
    private static short[] languageItems = {178, 179, 180, 181, 182};
    /**
     * Entries of the save slot page: positions 0 to 2 are the slots and position 3 toggles delete
     * mode, reading 584 normally and -2 while deleting.
     */
    private static short[] slotItems = new short[4];
    private static boolean deleteMode = false;
    /**
     * Slot chosen for deletion, stored just before the confirmation dialog opens.
     */
    private static int deleteSlot;
    /**
     * Title and body text ids shown by help page 6; both stay -1 until a topic is chosen.
     */
    private static int helpTopic = -1;
    private static int helpText = -1;
    /**
     * List that help page 3 shows; it is swapped between helpTopics and the two sub-lists, with
     * currentTexts always set to the matching text array.
     */
    private static short[] currentTopics = helpTopics;
    private static short[] currentTexts = helpTexts;
    private static GameText aboutText;
    /**
     * Per-slot preview data indexed 0 to 2: name, location index, chapter index, animation,
     * palette bytes and frame data.
     */
    private static GameText[] slotNames = new GameText[3];
    private static byte[] slotLocations = new byte[3];
    private static byte[] slotChapters = new byte[3];
    private static Animation[] slotAnimations = new Animation[3];
    private static byte[][] slotPalettes = new byte[3][];
    private static short[][] slotFrames = new short[3][];
    /**
     * Slot whose animation and palette were last applied; -1 means none, so the first highlighted
     * slot always triggers a refresh.
     */
    private static int previewSlot = -1;
    /**
     * Set when state 5 is entered with parameter 1; runState never clears it.
     */
    private static boolean endFlag;
    /**
     * Text id per location index, used with slotLocations to label a save slot.
     */
    private static short[] locationNames;
    /**
     * Reset to -1 when state 8 is entered with parameter 0; any other parameter keeps the previous
     * result.
     */
    private static int selectionResult;
    /**
     * Destination of the pending state change, read by the exit handlers to decide what to free or
     * keep.
     */
    private static int nextState;
    private static int nextStateParam;
    private static int creditIndex;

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
                                prepareLevel();
                                int startLevel = 0;
                                int startMusic = 0;
                                int notReady;
                                // notReady records that isReady(0) was false; then a transition
                                // starts (mode 5 for a full load, 0 otherwise), a full load does
                                // not start music, and levelTimer keeps its value.
                                if ((notReady = !isReady(0) ? 1 : 0) != 0) {
                                    startTransition(0, 0, param == -1 ? 5 : 0, 0);
                                }
                                int subState = 0;
                                if (param == -1) {
                                    // loading stays true through the whole parse so refreshLoading
                                    // can show progress; it is switched off just before the first
                                    // object update.
                                    loading = true;
                                    refreshLoading();
                                    byte currentMap;
                                    byte mapId = currentMap = mapIndex;
                                    refreshLoading();
                                    byte memberMap = mapId;
                                    // Each map's row of mapMemberTable holds three (id, slot)
                                    // pairs: for index 1 the id is element 2 and the slot element
                                    // 3, and every id is loaded at once.
                                    for (int index = 0; index < 3; index++) {
                                        memberIds[index] = mapMemberTable[memberMap][index << 1];
                                        memberSlots[index] = mapMemberTable[memberMap][(index << 1) + 1];
                                        loadCharacter(memberIds[index]);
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
                                    int header0 = (data = loadResource(mapResources[mapId]))[0] << 8 & 0xff00 | data[1] & 0xff;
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
                                    mapEventId = eventValue;
                                    mapEventStep = 0;
                                    // triggerData is cleared in place rather than reallocated, so
                                    // its fixed length bounds how many triggers a map may declare.
                                    int length = triggerData.length;
                                    while (--length >= 0) {
                                        triggerData[length] = 0;
                                    }
                                    triggerCount = 0;
                                    triggerIndex = 0;
                                    short scriptSizeCopy = scriptSize;
                                    // mapScripts is reallocated at exactly the script count from
                                    // the header and then zeroed.
                                    int length1 = (mapScripts = new short[scriptSize]).length;
                                    while (--length1 >= 0) {
                                        mapScripts[length1] = 0;
                                    }
                                    mapScriptCount = 0;
                                    short secondCount = countBCopy;
                                    short firstCount = countACopy;
                                    // 地图对象之后预留 21 个角色槽位
                                    int slots = (objectCount = countACopy + secondCount) + 21;
                                    entityCount = slots;
                                    int size = slots;
                                    // All entity arrays are parallel and indexed by the same slot,
                                    // so they are reallocated together at the new size.
                                    entityFlags = new short[slots];
                                    entityState = new short[size];
                                    entityX = new int[size];
                                    entityY = new int[size];
                                    entityHidden = new boolean[size];
                                    entityScreenX = new short[size];
                                    entityScreenY = new short[size];
                                    entitySize = new short[size];
                                    entityDirection = new byte[size];
                                    entityDefIndex = new short[size];
                                    entityResource = new short[size];
                                    entityKind = new short[size];
                                    entityIds = new short[size];
                                    redrawFlags = 3;
                                    // Ten timers start at -1, and effects and the three queues get
                                    // fresh fixed capacities on every full load.
                                    fill(timers = new int[10], -1);
                                    effects = new Animation[10];
                                    effectCount = 0;
                                    effectIndex = 0;
                                    queueX = new int[5];
                                    queueY = new int[5];
                                    queueData = new int[5][10];
                                    int tableId = -26973;
                                    lookupTable = loadTable((short) -26973);
                                    short[] states = entityState;
                                    int[] xs = entityX;
                                    int[] ys = entityY;
                                    short[] screenXs = entityScreenX;
                                    short[] screenYs = entityScreenY;
                                    short[] sizes = entitySize;
                                    byte[] directions = entityDirection;
                                    short[] ids = entityIds;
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
                                    entityCursor = 0;
                                    animationCount = 0;
                                    byte[] buffer = data;
                                    // Bytes 6 and 7 give rows and then columns, and pos ends at 8,
                                    // where the tile words begin; tileTotal is rows times columns.
                                    int pos = 6;
                                    pos++;
                                    byte rows = buffer[6];
                                    pos++;
                                    byte columns;
                                    int tileTotal = (columns = buffer[7]) * rows;
                                    mapColumns = (byte) columns;
                                    mapRows = (byte) rows;
                                    // Columns are 16 pixels wide and rows 8 pixels high before the
                                    // shift into 16.16; 20 columns by 40 rows give 320 by 320
                                    // pixels.
                                    mapWidthFixed = columns << 4 << 16;
                                    mapHeightFixed = rows << 3 << 16;
                                    int width = mapWidthFixed;
                                    int height = mapHeightFixed;
                                    int widthCopy = width;
                                    // 20971520 and 15728640 are 320 << 16 and 240 << 16, so the
                                    // camera may scroll until the right or bottom edge of a
                                    // 320-by-240 view meets the map edge; a smaller map gives a
                                    // negative maximum.
                                    cameraMaxX = width - 20971520;
                                    cameraMaxY = height - 15728640;
                                    int[] tiles = tileData = new int[tileTotal];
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
                                    layerWidth = (byte) layerW;
                                    layerHeight = (byte) layerHCopy;
                                    layerOffsetX = (byte) offsetXCopy;
                                    layerOffsetY = (byte) offsetY;
                                    layerStride = layerWCopy;
                                    int cellTotal;
                                    // layerCells is allocated with the same cell count as
                                    // layerTiles but is not filled here.
                                    layerTiles = new byte[cellTotal = layerWCopy * layerHCopy];
                                    layerCells = new short[cellTotal];
                                    byte[] cells = layerTiles;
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
                                        short tileX = (short) data[offset++];
                                        short objY = (short) tileY;
                                        short objX = tileX;
                                        short objFlags = flags;
                                        short objDef = defId;
                                        short slot = entityCursor;
                                        entityHidden[slot] = false;
                                        entityFlags[slot] = objFlags;
                                        // State bit 0x10 is cleared; flag 2 marks a flipped object
                                        // and sets state bit 8, and flag 8 sets state bit 0x20.
                                        entityState[slot] &= ~0x10;
                                        int flipped;
                                        if ((flipped = (objFlags & 2) != 0 ? 1 : 0) != 0) {
                                            entityState[slot] |= 8;
                                        }
                                        if ((objFlags & 8) != 0) {
                                            entityState[slot] |= 0x20;
                                        }
                                        // Positions are stored as tile coordinates shifted into
                                        // 16.16, not as pixels; worldToPoint converts them later.
                                        entityX[slot] = objX << 16;
                                        entityY[slot] = objY << 16;
                                        entityIds[slot] = (short) slot;
                                        int defIndex = 0;
                                        short bounds = 0;
                                        // Flag 0x10 selects a sprite definition (16 shorts per
                                        // entry: size at +4, type at +7, resource at +8); flag
                                        // 0x20 a prop definition (3 shorts per entry: type at +0,
                                        // resource at +1, size at +2). With neither flag, index,
                                        // size and resource all stay 0.
                                        if ((objFlags & 0x10) != 0) {
                                            defIndex = objDef << 4;
                                            bounds = spriteDefs[defIndex + 4];
                                        } else if ((objFlags & 0x20) != 0) {
                                            defIndex = objDef * 3;
                                            bounds = propDefs[defIndex + 2];
                                        }
                                        // 翻转时交换宽高
                                        entitySize[slot] = flipped == 0 ? bounds : (short) (bounds >> 8 | bounds << 8);
                                        entityDefIndex[slot] = (short) defIndex;
                                        short resource = 0;
                                        int kind = 0;
                                        short resourceType = 0;
                                        if ((objFlags & 0x10) != 0) {
                                            resourceType = spriteDefs[defIndex + 7];
                                            resource = spriteDefs[defIndex + 8];
                                        } else if ((objFlags & 0x20) != 0) {
                                            resourceType = propDefs[defIndex];
                                            resource = propDefs[defIndex + 1];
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
                                                resource = animationCount++;
                                                break;
                                            case 2:
                                                kind = 4;
                                                break;
                                            default:
                                                break;
                                        }
                                        entityResource[slot] = resource;
                                        entityKind[slot] = (short) kind;
                                        entityCursor++;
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
                                        short[] flagsCopy = entityFlags;
                                        short[] defsCopy = entityDefIndex;
                                        short res;
                                        short kindValue;
                                        if ((res = entityResource[remaining]) != -1 && (((kindValue = entityKind[remaining]) & 1) == 0 && (kindValue & 2) != 0)) {
                                            animated++;
                                        }
                                    }
                                    entityAnimations = new Animation[animated];
                                    // Each trigger is two big-endian words packed into one int,
                                    // the first in the low half: words 0x0001 and 0x0002 give
                                    // 0x00020001.
                                    for (int index = 0; index < triggerTotal; index++) {
                                        int low = data[offset] << 8 & 0xff00 | data[offset + 1] & 0xff;
                                        int highPart = data[offset + 2] << 8 & 0xff00 | data[offset + 3] & 0xff;
                                        offset += 4;
                                        triggerData[triggerCount++] = low & 0xffff | highPart << 16;
                                    }
                                    // Script ids follow as 16-bit words, one per script counted in
                                    // the header.
                                    for (int index = 0; index < scriptTotal; index++) {
                                        short script = (short) (data[offset] << 8 & 0xff00 | data[offset + 1] & 0xff);
                                        mapScripts[mapScriptCount++] = script;
                                        offset += 2;
                                    }
                                    buildMap();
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
                                        loadCharacter(0);
                                        loadCharacter(1);
                                        partyMembers[0] = 0;
                                        partyMembers[1] = 1;
                                        leaderIndex = 0;
                                    }
                                    tileToPoint((byte) spawn << 16, (byte) (spawn >> 8 & 0xff) << 16);
                                    // spawnX and spawnY keep the spawn point's pixel position in
                                    // 16.16.
                                    spawnX = pointX << 16;
                                    spawnY = pointY << 16;
                                    placeCamera();
                                    // The spawn is queried again after placeCamera, and the camera
                                    // is offset so that point sits 160 by 120 pixels (10485760 and
                                    // 7864320 in 16.16) from its top-left corner, the middle of a
                                    // 320-by-240 view.
                                    short cameraSpawn = spawnPoint(0);
                                    clearPath();
                                    tileToPoint((byte) cameraSpawn << 16, (byte) (cameraSpawn >> 8 & 0xff) << 16);
                                    cameraX = (pointX << 16) - 10485760;
                                    cameraY = (pointY << 16) - 7864320;
                                    scrollStepX = -1;
                                    scrollStepY = -8;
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
                                        short defIndex = entityDefIndex[index];
                                        short res;
                                        if ((res = entityResource[index]) != -1) {
                                            short kindValue;
                                            if (((kindValue = entityKind[index]) & 1) != 0) {
                                                loadCharacter(res);
                                            } else if ((kindValue & 2) != 0) {
                                                if (table == 0) {
                                                    animationId = spriteDefs[defIndex + 8];
                                                } else if (table == 1) {
                                                    animationId = propDefs[defIndex + 1];
                                                }
                                                Animation[] animations = entityAnimations;
                                                // Animation.create may return null, which leaves
                                                // that entry empty; a created animation is flipped
                                                // to match state bit 8, started, and set to a random
                                                // frame so copies of one animation do not move in
                                                // step.
                                                Animation created = Animation.create(animationId);
                                                animations[res] = created;
                                                Animation animation = created;
                                                if (created != null) {
                                                    animation.setFlipped((entityState[index] & 8) != 0);
                                                    animation.start();
                                                    animation.setFrame(random() % animation.frameCount());
                                                }
                                            }
                                        }
                                    }
                                    // 放置角色：spawnCharacter 失败时返回 true
                                    int placedIndex = 0;
                                    int needSpawn = 1;
                                    // Character 0 is always placed first, then the follower when
                                    // followerId is not -1 (also set active), then leaderId.
                                    spawnCharacter(0);
                                    if (followerId != -1) {
                                        spawnCharacter(followerId);
                                        characters[followerId].setActive(true);
                                    }
                                    spawnCharacter(leaderId);
                                    byte[] sceneList;
                                    // Scene characters of the current scene area are tried in
                                    // order; the first one that belongs to this map and spawns
                                    // successfully ends the list and cancels the random fill
                                    // below.
                                    if ((sceneList = sceneIndex >= 0 && sceneArea >= 0 ? sceneCharacters[sceneIndex][sceneArea] : null) != null) {
                                        for (int index = 0; index < sceneList.length; index++) {
                                            if (characterInfo(sceneList[index], 1) == mapIndex && !spawnCharacter(sceneList[index])) {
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
                                            if (slotIndex >= partySlots.length) {
                                                inParty = 0;
                                                break;
                                            }
                                            if (partySlots[slotIndex] != -1 && slotCharacters[partySlots[slotIndex]] == wanted) {
                                                inParty = 1;
                                                break;
                                            }
                                            slotIndex++;
                                        }
                                        if (inParty != 0 && characterInfo(id, 1) == mapIndex && !spawnCharacter(id)) {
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
                                        int end = (start = randomIndex() % 21) + 21;
                                        for (int step = start; step < end; step++) {
                                            int id = step;
                                            if (step >= 21) {
                                                id -= 21;
                                            }
                                            if (id != 0 && id != followerId && characterInfo(id, 1) == mapIndex && !spawnCharacter(id)) {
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
                                            int id = randomIndex() % 21;
                                            if (characters[id] == null) {
                                                failed = spawnCharacter(id);
                                            }
                                        } while (failed);
                                    }
                                    // activeCharacters lists loaded characters in id order and
                                    // holds seven entries, so at most seven characters may be
                                    // loaded here; unfilled entries stay 0.
                                    activeCharacters = new byte[7];
                                    int activeTotal = 0;
                                    for (int id = 0; id < 21; id++) {
                                        if (characters[id] != null) {
                                            activeCharacters[activeTotal++] = (byte) id;
                                        }
                                    }
                                    sortCharacters();
                                    int[] xs2 = entityX;
                                    int[] ys2 = entityY;
                                    short[] screenXs2 = entityScreenX;
                                    short[] screenYs2 = entityScreenY;
                                    // All seven entries are walked, so unfilled ones recompute
                                    // character 0's screen point; each character's entity slot is
                                    // its id plus objectCount, and worldToPoint delivers the
                                    // screen point through pointX and pointY.
                                    int remainingActive = 7;
                                    int base = objectCount;
                                    while (--remainingActive >= 0) {
                                        int slot = activeCharacters[remainingActive] + base;
                                        worldToPoint(xs2[slot], ys2[slot]);
                                        screenXs2[slot] = pointX;
                                        screenYs2[slot] = pointY;
                                    }
                                    // Redraw bit 1 is set and loading ends, then objects and the
                                    // view are updated once before the fade and clearInput, so the
                                    // first visible frame already shows the placed entities.
                                    redrawFlags |= 1;
                                    refreshLoading();
                                    loading = false;
                                    updateObjects();
                                    updateView();
                                    fade(-1000, 15);
                                    clearInput();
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
                                            if (pendingEvent != -1) {
                                                subState = 2;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The track is chosen per map from Sound.mapTracks.
                                if (startMusic != 0) {
                                    short track = Sound.mapTracks[mapIndex];
                                    Sound[] soundList = sounds;
                                    Sound.play(track);
                                }
                                if (startLevel != 0) {
                                    beginLevel();
                                }
                                if (notReady == 0) {
                                    levelTimer = 0;
                                }
                                // Every entry, full or not, resets the timers and the shake before
                                // setSubState runs with 0, or 2 when the parameter chose it.
                                resetTimers();
                                shaking = false;
                                shakeX = 0;
                                shakeY = 0;
                                setSubState((byte) subState);
                                return;
                            }
                        case 1:
                            updateLevel();
                            return;
                        case 2:
                            // Leaving the level: gameMode 1 stores a checkpoint if
                            // checkpointEnabled and marks it saved, and gameMode 3 clears it.
                            switch (gameMode) {
                                case 1:
                                    if (checkpointEnabled) {
                                        saveCheckpoint();
                                        boolean saved = true;
                                        checkpointSaved = true;
                                    }
                                    break;
                                case 3:
                                    clearCheckpoint();
                                    break;
                                default:
                                    break;
                            }
                            releaseScreen();
                            stopEffects();
                            // Level data stays loaded when the next state is 0, 3, 5, 6 or 16, so
                            // those states can return to the level without a new parse; any other
                            // destination unloads it.
                            if (nextState != 3 && nextState != 0 && nextState != 16 && nextState != 6 && nextState != 5) {
                                unloadLevel();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (phase) {
                        case 0:
                            enterTitle(stateParam);
                            return;
                        case 1:
                            updateInput();
                            updateTitle();
                            // Menu pages are drawn and handled only while isBusy is false;
                            // drawOverlay and flush still run on every frame.
                            if (!isBusy()) {
                                switch (menuPage) {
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
                                            if ((choice = drawIconMenu(88, 84, 144, 128, mainMenuItems, 5000, 5, 1, -1)) != -1) {
                                                switch (mainMenuItems[choice]) {
                                                    case 354:
                                                        setMenuPage(1);
                                                        break;
                                                    case 355:
                                                        currentTopics = helpTopics;
                                                        currentTexts = helpTexts;
                                                        setMenuPage(3);
                                                        break;
                                                    case 577:
                                                        quit = 1;
                                                        break;
                                                    case 578:
                                                        changeState(14, 0, 2);
                                                        break;
                                                    case 579:
                                                        // A new game takes the first slot that isSlotUsed
                                                        // reports free; when all three are used, saveSlot
                                                        // keeps its previous value.
                                                        for (int slot = 0; slot < 3; slot++) {
                                                            if (!isSlotUsed(slot)) {
                                                                saveSlot = slot;
                                                                break;
                                                            }
                                                        }
                                                        changeState(11, 0, 2);
                                                        break;
                                                    case 580:
                                                        setMenuPage(5);
                                                        break;
                                                    case 581:
                                                        setMenuPage(4);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            if (quit != 0) {
                                                showConfirm(0, -1, 0, 1, -500, 0, 0);
                                            }
                                            break;
                                        }
                                    case 1:
                                        {
                                            // Labels are recomputed every frame from the current
                                            // flags, so the list always shows the result of the
                                            // last toggle.
                                            optionItems[0] = (short) (AudioManager.enabled ? 175 : 176);
                                            optionItems[1] = (short) (vibrationOn ? 188 : 187);
                                            optionItems[2] = (short) (showHints ? 189 : 190);
                                            optionItems[3] = (short) (fastText ? 191 : 192);
                                            optionItems[5] = fromGame ? (short) -2 : (short) 583;
                                            drawMenuBackground();
                                            int choice;
                                            // The list is centred on y 120: a menu 84 pixels tall
                                            // starts at 120 - 42 = 78.
                                            if ((choice = drawMenu(88, 120 - (menuHeight(optionItems, null, true) >> 1), 144, 0, optionItems, 5000, 5, -1, -1))
                                                    != -1) {
                                                switch (choice) {
                                                    case 0:
                                                        // Toggling sound flips the flag at once; only when
                                                        // audioReady is set is the change applied and
                                                        // playback started or stopped. When enabled outside
                                                        // the game and from none of the listed states, track
                                                        // 1 plays; otherwise the current state's track
                                                        // plays.
                                                        AudioManager.enabled = !AudioManager.enabled;
                                                        if (audioReady) {
                                                            AudioManager.apply();
                                                            if (AudioManager.enabled) {
                                                                if (!fromGame && currentState != 15 && currentState != 3 && currentState != 0 && currentState != 21
                                                                        && currentState != 17 && currentState != 18 && currentState != 4 && currentState != 19
                                                                        && currentState != 20 && currentState != 13 && currentState != 16 && currentState != 6
                                                                        && currentState != 5 && currentState != 14 && currentState != 8 && currentState != 2) {
                                                                    playTrack(1, -1);
                                                                    break;
                                                                }
                                                                playStateTrack(0);
                                                                break;
                                                            }
                                                            AudioManager.stop();
                                                        }
                                                        break;
                                                    case 1:
                                                        {
                                                            // Vibration is flipped from isVibrationOn, and a
                                                            // short vibrate(2) runs only when it has just been
                                                            // switched on.
                                                            boolean enabled = !isVibrationOn();
                                                            boolean vibrateNow = enabled;
                                                            boolean stored = enabled;
                                                            vibrationOn = enabled;
                                                            if (vibrateNow) {
                                                                vibrate(2);
                                                            }
                                                            break;
                                                        }
                                                    case 2:
                                                        showHints = !showHints;
                                                        break;
                                                    case 3:
                                                        fastText = !fastText;
                                                        break;
                                                    case 4:
                                                        setMenuPage(2);
                                                        break;
                                                    case 5:
                                                        showConfirm(3, 1, 11, -1, -500, 0, 0);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Every choice on this page, including opening the
                                                // language page, is followed by saveSettings, since
                                                // the breaks above only leave the choice switch.
                                                saveSettings();
                                            }
                                            // softKey returning 0 is the back action: from in-game
                                            // it resumes play, otherwise it returns to the main
                                            // menu.
                                            if (softKey(1, 0) == 0) {
                                                if (fromGame) {
                                                    fromGame = false;
                                                    resumeGame();
                                                    break;
                                                }
                                                setMenuPage(0);
                                            }
                                            break;
                                        }
                                    case 2:
                                        {
                                            drawMenuBackground();
                                            // The y position is (240 - (items * 14 + 14)) >> 1
                                            // because subtraction binds tighter than the shift:
                                            // five items give (240 - 84) >> 1 = 78.
                                            int choice = drawTitledMenu(88, 240 - (languageItems.length * 14 + 14) >> 1, 144, 0, 177, languageItems, null,
                                                    5000, 8, 1, -1);
                                            int key;
                                            // softKeyChoice returning 1 confirms: the language is
                                            // changed, texts reloaded and settings saved only when
                                            // the choice differs from LanguageInfo.current(); 0
                                            // cancels. Both return to the settings page.
                                            if ((key = softKeyChoice(1, 0, true)) == 1) {
                                                if (choice != LanguageInfo.current()) {
                                                    TextUtil.setLanguage(language = (byte) choice);
                                                    reloadTexts();
                                                    saveSettings();
                                                }
                                                setMenuPage(1);
                                                break;
                                            }
                                            if (key == 0) {
                                                setMenuPage(1);
                                            }
                                            break;
                                        }
                                    case 3:
                                        {
                                            drawHeader(355);
                                            int choice = drawList(32, 35, 256, 185, currentTopics, 5);
                                            int key = softKey(1, 0);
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
                                                    setMenuPage(3);
                                                    break;
                                                }
                                                if (helpTopic == 393) {
                                                    currentTopics = helpSubTopicsB;
                                                    currentTexts = helpSubTextsB;
                                                    helpText = helpSubTextsB[listCursor];
                                                    setMenuPage(3);
                                                    break;
                                                }
                                                helpText = currentTexts[choice];
                                                setMenuPage(6);
                                                break;
                                            }
                                            // Back from the top list leaves help, resuming the
                                            // game or returning to the main menu; back from a
                                            // sub-list restores the top list with listCursor -1.
                                            if (key == 0) {
                                                if (currentTopics == helpTopics) {
                                                    if (fromGame) {
                                                        fromGame = false;
                                                        resumeGame();
                                                        break;
                                                    }
                                                    setMenuPage(0);
                                                    break;
                                                }
                                                currentTopics = helpTopics;
                                                currentTexts = helpTexts;
                                                listCursor = -1;
                                                setMenuPage(3);
                                            }
                                            break;
                                        }
                                    case 4:
                                        // The about page draws aboutText in a box and returns to
                                        // the main menu on the back key.
                                        drawHeader(581);
                                        drawTextBox(24, 51, 272, 145, aboutText, 582, 4);
                                        if (softKey(-1, 0) == 0) {
                                            setMenuPage(0);
                                        }
                                        break;
                                    case 5:
                                        {
                                            // Slot preview animations advance by frameDelay every
                                            // frame, whether or not their slot is highlighted.
                                            for (int slot = 0; slot < 3; slot++) {
                                                if (slotAnimations[slot] != null) {
                                                    slotAnimations[slot].update(frameDelay);
                                                }
                                            }
                                            drawSaveBackground();
                                            drawTitleBar(580);
                                            // The last entry reads 584 normally and -2 in delete
                                            // mode, and the menu style 5000 or 5001 follows the
                                            // same switch.
                                            slotItems[slotItems.length - 1] = deleteMode ? (short) -2 : (short) 584;
                                            int style = deleteMode ? 5000 : 5001;
                                            int choice;
                                            // When the highlight moves to another slot, that
                                            // slot's palette is rebuilt and applied and its
                                            // animation restarted; previewSlot records the slot so
                                            // this happens once per change.
                                            if ((choice = drawIconMenu(8, 35, 80, 0, slotItems, style, 8, -1, -1)) != previewSlot && choice < 3) {
                                                previewSlot = choice;
                                                int[] palette;
                                                if (slotAnimations[choice] != null && (palette = buildPalette(slotPalettes[choice], true)) != null) {
                                                    applyPalette(3539, palette);
                                                    slotAnimations[choice].release();
                                                    slotAnimations[choice].start();
                                                }
                                            }
                                            int selected = choice;
                                            // Details are drawn only for a used slot: a 208-by-24
                                            // frame at x 104 holding the chapter icon and the
                                            // location name.
                                            if (choice >= 0 && selected < 3 && isSlotUsed(selected)) {
                                                drawFrame(104, 35, 208, 24, 0);
                                                if (!TextUtil.same(slotNames[selected], (GameText) null)) {
                                                    int icon;
                                                    int iconW = iconWidth(icon = chapterIcons[slotChapters[selected]]);
                                                    short nameId;
                                                    GameText name;
                                                    int nameW = TextUtil.width(name = textOf(nameId = locationNames[slotLocations[selected]]), 0);
                                                    int iconY = 47 - iconHeight(icon) / 2;
                                                    int total;
                                                    int iconX;
                                                    // Icon and name are centred when name width + icon
                                                    // width + 12 is below 208: a 100-pixel name and a
                                                    // 16-pixel icon give 128, so the icon goes to 104 +
                                                    // 40 + 3 = 147 and the name to 147 + 16 + 6 = 169.
                                                    // Otherwise the icon sits at 107 and the name is
                                                    // clipped to the remaining width.
                                                    if ((total = nameW + iconW + 6 + 6) < 208) {
                                                        int textX;
                                                        TextUtil.draw(textX = (iconX = 104 + (208 - total) / 2 + 3) + iconW + 6, 47, name, 0,
                                                                6);
                                                    } else {
                                                        iconX = 107;
                                                        int textOffset = iconW + 6;
                                                        drawTextClipped(textOffset + 104, 35, 208 - textOffset, 24, nameId, 0);
                                                    }
                                                    drawIcon(icon, iconX, iconY);
                                                }
                                                if (slotAnimations[selected] != null) {
                                                    slotAnimations[selected].draw(173, 192, slotFrames[selected]);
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
                                            if ((key = softKey(softKeyMode, 0)) == 0) {
                                                if (deleteMode) {
                                                    deleteMode = false;
                                                    slotItems[3] = 584;
                                                    listCursor = 0;
                                                    break;
                                                }
                                                setMenuPage(0);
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
                                                slotItems[3] = -2;
                                                break;
                                            }
                                            if (isSlotUsed(choice)) {
                                                // In delete mode a used slot opens a confirmation,
                                                // with the slot kept in deleteSlot; otherwise the
                                                // slot is loaded.
                                                if (deleteMode) {
                                                    deleteSlot = choice;
                                                    showConfirm(2, 1, 9, 1, 1, 10, -1);
                                                    break;
                                                }
                                                if (isSlotUsed(choice)) {
                                                    int chosen = choice;
                                                    saveSlot = choice;
                                                    // Game data is cleared before readSlot; if the read
                                                    // fails, the page returns to the main menu instead
                                                    // of entering the level.
                                                    clearGameData();
                                                    int loaded;
                                                    if (!readSlot(saveSlot)) {
                                                        loaded = 0;
                                                    } else {
                                                        // 每个存档位 8 个物品
                                                        int itemTotal = 0;
                                                        int first;
                                                        // Only non-empty entries of the slot's eight are
                                                        // counted, but the first itemTotal entries are
                                                        // copied, so used items must come first in the
                                                        // block; slot 1 reads entries 8 to 15.
                                                        for (int item = first = saveSlot << 3; item < first + 8; item++) {
                                                            if (savedItems[item] != -1) {
                                                                itemTotal++;
                                                            }
                                                        }
                                                        (inventory = new GameText(itemTotal, 0)).setCount(itemTotal);
                                                        int item = first;
                                                        int entry = 0;
                                                        while (item < first + itemTotal) {
                                                            TextUtil.set(inventory, entry, savedItems[item]);
                                                            item++;
                                                            entry++;
                                                        }
                                                        // Character values are rebuilt from the flattened
                                                        // 2-by-21 block, and the party values fill row 0 of
                                                        // partyValues.
                                                        for (int row = 0; row < 2; row++) {
                                                            for (int id = 0; id < 21; id++) {
                                                                characterValues[row][id] = savedCharacterValues[row * 21 + id];
                                                            }
                                                        }
                                                        for (int index = 0; index < 3; index++) {
                                                            partyValues[0][index] = savedPartyValues[index];
                                                        }
                                                        // Event flags are restored with one running index
                                                        // across all 30 events, so event 1's flags start
                                                        // right after event 0's last flag.
                                                        int flagIndex = 0;
                                                        for (int eventId = 0; eventId < 30; eventId++) {
                                                            byte[][] flags = eventFlags;
                                                            for (int bit = 0; bit < eventFlags[eventId].length; bit++) {
                                                                eventFlags[eventId][bit] = savedEventFlags[flagIndex++];
                                                            }
                                                        }
                                                        // Scene flags are restored only when a scene and
                                                        // area are current, and then for that area alone.
                                                        if (sceneIndex != -1 && sceneArea != -1) {
                                                            int length = sceneFlags[sceneIndex][sceneArea].length;
                                                            for (int index = 0; index < length; index++) {
                                                                sceneFlags[sceneIndex][sceneArea][index] = savedSceneFlags[index];
                                                            }
                                                        }
                                                        // Party, position, level logic, map and view are
                                                        // restored in this order, then audio stops and state
                                                        // 0 is entered with parameter -1, so the map is
                                                        // fully parsed again.
                                                        restoreParty();
                                                        restorePosition();
                                                        beginLevel();
                                                        refreshMap(false);
                                                        resetView();
                                                        loaded = 1;
                                                    }
                                                    if (loaded != 0) {
                                                        AudioManager.stop();
                                                        changeState(0, -1, -1);
                                                        break;
                                                    }
                                                    setMenuPage(0);
                                                }
                                            }
                                            break;
                                        }
                                    case 6:
                                        drawHeader(355);
                                        // Page 6 draws the topic title and its text; back returns
                                        // to page 3, which still shows the list the topic came
                                        // from.
                                        drawTextArea(24, 51, 272, 5, helpTopic, 3);
                                        drawTextArea(24, 80, 272, 120, helpText, 4);
                                        if (softKey(-1, 0) == 0) {
                                            setMenuPage(3);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            drawOverlay();
                            flush();
                            return;
                        case 2:
                            releaseScreen();
                            // Leaving for state 11 frees text packs 3 and 4 and builds the in-game
                            // menu layout; leaving for state 14 loads text pack 1. Slot preview
                            // animations are released in every case and their entries set to null.
                            if (nextState == 11) {
                                TextUtil.freePack(3);
                                TextUtil.freePack(4);
                                menuLayout = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
                                initGameMenu();
                            } else if (nextState == 14) {
                                loadTexts(1);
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
                                int param = stateParam;
                                // Credits restart from the first line with timer and fade at 0 and
                                // the skip flag cleared; creditDelay is 500, or 150 when
                                // creditMode is 0.
                                creditsStarted = true;
                                creditsSkipped = false;
                                creditIndex = 0;
                                creditLine = 0;
                                creditTimer = 0;
                                creditFade = 0;
                                creditDelay = 500;
                                if (creditMode == 0) {
                                    creditDelay = 150;
                                }
                                return;
                            }
                        case 1:
                            updateInput();
                            flush();
                            return;
                        case 2:
                            // On exit the credit counters are set to fixed end values: timer 1000,
                            // index -1, fade 300.
                            creditTimer = 1000;
                            creditIndex = -1;
                            creditFade = 300;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (phase) {
                        case 0:
                            {
                                int param = stateParam;
                                resetTimers();
                                break;
                            }
                        case 1:
                            updateInput();
                            // The head message's type chooses the background (scene, panel or box)
                            // and then the text: types 0 and 1 show their stored id with its
                            // parameter, and type 2 shows text 206 with its parameter.
                            switch (messageTypes[messageHead]) {
                                case 0:
                                    drawMessageScene();
                                    break;
                                case 1:
                                    drawMessagePanel();
                                    break;
                                case 2:
                                    drawMessageBox();
                                    break;
                                default:
                                    break;
                            }
                            switch (messageTypes[messageHead]) {
                                case 0:
                                case 1:
                                    drawMessage(256, messageIds[messageHead], messageParams[messageHead]);
                                    break;
                                case 2:
                                    drawMessage(256, 206, messageParams[messageHead]);
                                    break;
                                default:
                                    break;
                            }
                            // Confirm by soft key 1 or key 1. The next state and parameter are
                            // read before the head entry is cleared, because clearing sets its
                            // type to 0, which would select type 0's entries.
                            if (softKey(1, -1) == 1 || isKeyPressed(1)) {
                                int next = messageNextState[messageTypes[messageHead]];
                                int nextParam = messageNextParam[messageTypes[messageHead]];
                                // The head entry is zeroed and the head advances modulo 4 only
                                // while messages are queued; with an empty queue the state still
                                // changes.
                                if (messageCount > 0) {
                                    messageTypes[messageHead] = 0;
                                    short[] ids = messageIds;
                                    int head = messageHead;
                                    messageParams[messageHead] = 0;
                                    ids[head] = 0;
                                    messageExtras[messageHead] = 0;
                                    messageHead = (messageHead + 1) % 4;
                                    messageCount--;
                                }
                                changeState(next, nextParam, -1);
                            }
                            flush();
                            return;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (phase) {
                        case 0:
                            enterState4(stateParam);
                            return;
                        case 1:
                            updateState4();
                            return;
                        case 2:
                            panelText = null;
                            panelHint = null;
                            panelTitle = null;
                            panelCursor = -1;
                            panelPage = -1;
                            panelOffset = -1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    switch (phase) {
                        case 0:
                            {
                                int param;
                                // Parameter 1 sets endFlag, and every entry stops audio and resets
                                // the timers.
                                if ((param = stateParam) == 1) {
                                    endFlag = true;
                                }
                                AudioManager.stop();
                                resetTimers();
                                return;
                            }
                        case 1:
                            updateState5();
                            return;
                        case 2:
                            stopEffects();
                            releaseScreen();
                            // Returning to state 1 with a parameter other than 7 or 8 disposes
                            // character 0, resets the party and clears scripts, so characters[0]
                            // must be loaded at that point.
                            if (nextState == 1 && nextStateParam != 7 && nextStateParam != 8) {
                                characters[0].dispose();
                                characters[0] = null;
                                resetParty();
                                clearScripts();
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
                                int param = stateParam;
                                enterState6();
                                return;
                            }
                        case 1:
                            updateState6();
                            return;
                        case 2:
                            stopEffects();
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    switch (phase) {
                        case 0:
                            enterState7(stateParam);
                            return;
                        case 1:
                            updateState7();
                            return;
                        case 2:
                            exitState7();
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    switch (phase) {
                        case 0:
                            {
                                int param;
                                if ((param = stateParam) == 0) {
                                    selectionResult = -1;
                                }
                                return;
                            }
                        case 1:
                            updateState8();
                            return;
                        case 2:
                            clearInput();
                            break;
                        default:
                            break;
                    }
                    break;
                case 9:
                    switch (phase) {
                        case 0:
                            enterState9(stateParam);
                            return;
                        case 1:
                            updateState9();
                            return;
                        case 2:
                            exitState9();
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    switch (phase) {
                        case 0:
                            {
                                int param = stateParam;
                                enterState10();
                                return;
                            }
                        case 1:
                            updateState10();
                            return;
                        case 2:
                            exitState10();
                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                    switch (phase) {
                        case 0:
                            {
                                int param = stateParam;
                                enterState11();
                                return;
                            }
                        case 1:
                            updateState11();
                            return;
                        case 2:
                            exitState11();
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    switch (phase) {
                        case 0:
                            enterState12(stateParam);
                            return;
                        case 1:
                            updateState12();
                            return;
                        case 2:
                            exitState12();
                            break;
                        default:
                            break;
                    }
                    break;
                case 13:
                    switch (phase) {
                        case 0:
                            enterState13(stateParam);
                            return;
                        case 1:
                            updateState13();
                            return;
                        case 2:
                            exitState13();
                            break;
                        default:
                            break;
                    }
                    break;
                case 14:
                    switch (phase) {
                        case 0:
                            {
                                int param = stateParam;
                                enterState14();
                                return;
                            }
                        case 1:
                            updateState14();
                            return;
                        case 2:
                            exitState14();
                            break;
                        default:
                            break;
                    }
                    break;
                case 15:
                    switch (phase) {
                        case 0:
                            enterState15(stateParam);
                            return;
                        case 1:
                            updateState15();
                            return;
                        case 2:
                            exitState15();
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
                                int param = stateParam;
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
                            enterState17(stateParam);
                            break;
                        case 1:
                            updateState17();
                            return;
                        default:
                            break;
                    }
                    break;
                case 18:
                    switch (phase) {
                        case 0:
                            {
                                int param = stateParam;
                                enterState18();
                                return;
                            }
                        case 1:
                            updateState18();
                            return;
                        case 2:
                            exitState18();
                            break;
                        default:
                            break;
                    }
                    break;
                case 19:
                    switch (phase) {
                        case 0:
                            {
                                int param = stateParam;
                                enterState19();
                                return;
                            }
                        case 1:
                            updateState19();
                            return;
                        case 2:
                            exitState19();
                            break;
                        default:
                            break;
                    }
                    break;
                case 20:
                    switch (phase) {
                        case 0:
                            {
                                int param = stateParam;
                                enterState20();
                                return;
                            }
                        case 1:
                            updateState20();
                            return;
                        case 2:
                            exitState20();
                            break;
                        default:
                            break;
                    }
                    break;
                case 21:
                    switch (phase) {
                        case 0:
                            {
                                int param = stateParam;
                                enterState21();
                                break;
                            }
                        case 1:
                            updateState21();
                            break;
                        case 2:
                            exitState21();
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
}

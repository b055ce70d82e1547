/*
 * Holds the game canvas's shared static state. Its main pieces are a throttled loading spinner, an
 * A* grid path search, temporary wall marking on the collision grid, and a save routine. findPath
 * searches collisionMap, a row-major grid cursorX cells wide and cursorY tall in which tile 3 is a
 * wall, and keeps per-node data in flat arrays indexed through nodeIndexByKey. markTile,
 * markHLine, markVLine and markRect turn cells into walls and log their old values in spawnPoints,
 * so findPath routes around those cells until restoreTiles writes the logged values back.
 * saveState serializes fields and arrays little-endian into one record named after currentSlot,
 * then copies per-slot summaries into fixed-size slot tables.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int tickCount = 0;
    public static Graphics graphics;
    public static byte[] keyBuffer = new byte[16];
    public static byte difficulty3;
    public static int magic;
    public static int gameState;
    public static byte configA;
    /**
     * Time of the last spinner redraw, used to limit redraws to one per 200 ms.
     */
    private static long startTime;
    private static Animation[] effectPool;
    private static int effectCount;
    private static byte difficulty;
    // Step offsets for the four directions.
    private static byte[] dirX = {1, 0, -1, 0};
    /**
     * Together with dirX: index 0 steps +x, 1 steps +y, 2 steps -x and 3 steps -y; findPath
     * rotates this order.
     */
    private static byte[] dirY = {0, 1, 0, -1};
    private static byte[] cellTypeGrid;
    /**
     * Number of live entries at the front of the open list cellValues.
     */
    private static int bossPhase;
    private static short[] cellValues;
    /**
     * Per node slot: accumulated cost plus heuristic, the value findPath compares when it picks
     * the next node.
     */
    private static short[] cellTypes;
    /**
     * Per node slot: accumulated step cost from the search origin.
     */
    private static short[] cellFlags;
    /**
     * Per node slot: packed key of the node it was reached from.
     */
    private static short[] cameFrom;
    /**
     * Maps x + frameDelay * y to a node slot; -1 means the cell has no slot yet in the current
     * search.
     */
    private static short[] nodeIndexByKey;
    /**
     * Next free node slot, reset to 0 at the start of each search.
     */
    private static short cursorIndex3;
    /**
     * With bonusCount, the grid-relative end cell that the heuristic measures toward.
     */
    private static int actionTimer;
    private static int bonusCount;
    /**
     * Packed key whose removal from the open list ends the search.
     */
    private static short goalKey;
    /**
     * Row stride used when indexing nodeIndexByKey.
     */
    private static int frameDelay;
    /**
     * Packed key of the cell where the search begins.
     */
    private static short goalCode;
    /**
     * Receives the path from findPath as x,y byte pairs.
     */
    public static byte[] levelData;
    // Pairs of (cell index, previous tile value) for tiles blocked temporarily.
    private static short[] spawnPoints;
    private static Animation enemyMenu;
    /**
     * Number of (index, old tile) pairs logged in spawnPoints; pair n occupies entries 2n and
     * 2n+1.
     */
    private static byte blinkPhase;
    private static short[][] bonusTable;
    private static short[][] counterTable;
    private static boolean musicOn = true;
    /**
     * 22 entries, a 2 by 11 copy of counterTable made by saveState.
     */
    private static short[] menuWidths = new short[22];
    /**
     * One flag per save slot; there are three slots.
     */
    private static boolean[] levelLoaded = new boolean[3];
    /**
     * -1 means unset; together with completedMask it selects the actionEnabled row that saveState
     * copies.
     */
    private static int activeRow = -1;
    private static int indexB = -1;
    private static int completedMask;
    private static byte[][] cellState;
    private static int cycleLimit;
    private static int savedCounter;
    private static short controlMode = 34;
    public static byte configB;
    private static boolean[][][] actionEnabled;
    private static int currentSlot = 0;
    private static int count1;
    public static byte configC;
    /**
     * Three save slots times 10 bytes each.
     */
    private static byte[] itemSlots = new byte[30];
    private static int[] intListA;
    public static short[] itemX;
    public static short[] itemY;
    public static byte itemKind;
    public static byte difficulty2;
    /**
     * Row-major tile grid cursorX wide; a value of 3 blocks movement.
     */
    private static byte[] collisionMap;
    private static byte cursorX;
    private static byte cursorY;
    /**
     * Three save slots times 8 entries each.
     */
    private static short[] levelSlots = new short[24];
    public static byte currentMusic;
    private static boolean[] boolFlagsA;
    /**
     * Copy of bonusTable[0][0..2] made by saveState.
     */
    private static short[] menuOffsets = new short[3];
    public static Actor[] actors;
    private static byte[] dataA;
    private static byte[] baseSlot;
    private static int[] counters;
    public static boolean[] enabledFlags;
    private static byte[] extraB;
    private static boolean[] flagsA2;
    /**
     * Three save slots times 6 bytes each.
     */
    private static byte[] flagBytes = new byte[18];
    private static int flagCount;
    private static int score = 0;
    private static short checksumShort;

    private static void initLoadingFrames() {
        loadLoadingFrames();
    }

    /**
     * Redraws at most once per 200 ms. Each redraw clears the 240x320 area and adds 200 to
     * effectCount, so the frame advances on every third redraw (200, 400, then 600 reaches 500),
     * about every 600 ms.
     */
    private static void drawLoadingSpinner() {
        long l = System.currentTimeMillis();
        if (l - startTime < 200L) {
            return;
        }
        startTime = l;
        graphics.setColor(9266272);
        fillRect(0, 0, 240, 320);
        effectCount += 200;
        if (effectCount >= 500) {
            // difficulty holds the spinner frame index here. The post-increment compares the old
            // value, so an old 3 becomes 4 and is reset to 0, cycling frames 0 to 3.
            if (difficulty++ >= 3) {
                difficulty = 0;
            }
            effectCount = 0;
        }
        ImageDrawer.draw(120, 160, effectPool[difficulty], 0, 17);
    }

    /**
     * Fills effectPool slots 0 to 3 with animation 92 and its variants with one, two and three dot
     * suffixes; effectPool must already hold at least four entries.
     */
    private static void loadLoadingFrames() {
        Animation animation = ImageDrawer.loadAnimation(92);
        effectPool[0] = animation;
        effectPool[1] = ImageDrawer.withSuffix(animation, ".");
        effectPool[2] = ImageDrawer.withSuffix(animation, "..");
        effectPool[3] = ImageDrawer.withSuffix(animation, "...");
    }

    public static void updateGame() {
        GameLoop.tick();
    }

    // Packs grid-relative coordinates as x << 8 | y.
    private static short toKey(int x, int y) {
        // Subtracting the grid origin makes keys grid-relative; with offsets 4 and 2, (10,7)
        // becomes (6,5), giving key 0x0605 = 1541. y must fit in 0..255, or it spills into the x
        // byte.
        x -= difficulty3;
        y -= difficulty2;
        return (short) (x << 8 | y);
    }

    /**
     * A* search that starts at (goalX,goalY) and ends when (startX,startY) is taken from the open
     * list; both are absolute coordinates. Returns the number of bytes written to levelData (two
     * per node, both endpoints included), or -1 if the end cell is a wall, the open list empties,
     * or the node budget runs out. After the final reversal the buffer lists nodes from
     * (goalX,goalY) to (startX,startY).
     */
    public static int findPath(int goalX, int goalY, int startX, int startY, byte startDir, boolean useStartDir) {
        if (tileAt(startX, startY) == 3) {
            return -1;
        }
        // Empties the open list and the slot allocator. Clearing nodeIndexByKey to -1 marks every
        // cell as unseen, which the expanded-node test below relies on.
        bossPhase = 0;
        cursorIndex3 = 0;
        short[] array = nodeIndexByKey;
        int i = array.length;
        while (--i >= 0) {
            array[i] = -1;
        }
        goalCode = toKey(goalX, goalY);
        goalKey = toKey(startX, startY);
        // The heuristic measures toward (startX,startY), converted to grid-relative form.
        actionTimer = startX - difficulty3;
        bonusCount = startY - difficulty2;
        // Seeds the origin with cost 0 and a sentinel parent; the sentinel is what ends path
        // reconstruction. The origin takes slot 0 here.
        pushOpen(goalCode);
        setFScore(goalCode, (short) 0);
        setGScore(goalCode, heuristic(goalCode));
        setParent(goalCode, (short) 30920);
        // The result rotates the neighbour order below; values 0 to 3 keep every rotated index
        // within the four-entry tables.
        byte actionEnabled = getDirectionBetween(goalX, goalY, startX, startY);
        while (bossPhase > 0) {
            // Find the open node with the lowest F score.
            short leastCost = 32767;
            int bestIndex = -1;
            // The strict < keeps the earliest open entry when scores tie.
            for (int j = 0; j < bossPhase; j++) {
                short node;
                int idx = nodeIndex(node = cellValues[j]);
                short score;
                if ((score = cellTypes[idx]) < leastCost) {
                    leastCost = score;
                    bestIndex = j;
                }
            }
            short node;
            // Taking the end cell's key from the open list finishes the search.
            if ((node = cellValues[bestIndex]) == goalKey) {
                // Reconstruct path into levelData buffer (bottom-up, then flip)
                byte[] buf = levelData;
                short depth = 0;
                short cur = goalKey;
                // Follows parents back to the origin's sentinel; each node adds its x byte, then
                // its y byte.
                while (cur != 30920) {
                    buf[depth] = (byte) (cur >> 8);
                    buf[depth + 1] = (byte) cur;
                    short parent = cur;
                    int idx = nodeIndex(cur);
                    cur = cameFrom[idx];
                    depth += 2;
                }
                // Reverse the path in place
                i = depth >> 1;
                // Swaps node pairs, not single bytes. With depth 8 (four nodes), i = 4, so j = 0
                // swaps with 6 and j = 2 swaps with 4; with depth 6, the middle pair at 2 swaps
                // with itself.
                for (int j = 0; j < i; j += 2) {
                    byte tmp0 = buf[j];
                    byte tmp1 = buf[j + 1];
                    int end = depth - 2 - j;
                    buf[j] = buf[end];
                    buf[j + 1] = buf[end + 1];
                    buf[end] = tmp0;
                    buf[end + 1] = tmp1;
                }
                return depth;
            }
            // Remove the chosen node from the open set
            short chosen = node;
            int k = 0;
            while (k < bossPhase) {
                if (cellValues[k] != chosen) {
                    k++;
                } else {
                    // Shifting keeps the remaining open entries in insertion order, which the tie
                    // rule above depends on.
                    for (int m = k; m < bossPhase - 1; m++) {
                        cellValues[m] = cellValues[m + 1];
                    }
                    bossPhase--;
                    break;
                }
            }
            // Mark node as closed
            int keyPos = (node >> 8) + frameDelay * (node & 255);
            if (nodeIndexByKey[keyPos] == -1) {
                nodeIndexByKey[keyPos] = cursorIndex3;
                cursorIndex3++;
            }
            int px = node >> 8;
            int py = node & 255;
            int unused0 = 0;
            // With useStartDir set, the first expansion tries only d = 1 and d = 2, that is
            // startDir + 1 and startDir + 2 mod 4. For example, startDir 0 tries +y and then -x,
            // so the origin never steps in direction startDir or startDir + 3.
            for (int d = 0; d < 4; d++) {
                int dirIdx;
                if (!useStartDir) {
                    dirIdx = d + actionEnabled;
                } else {
                    dirIdx = d + startDir;
                    if (d == 0 || d == 3) {
                        continue;
                    }
                }
                // A single subtraction is enough because d is at most 3.
                if (dirIdx >= 4) {
                    dirIdx -= 4;
                }
                int tx = px + dirX[dirIdx];
                int ty = py + dirY[dirIdx];
                byte cell;
                // Cells off the grid count as walls, matching tileAt.
                if (!(tx >= 0 && ty >= 0 && tx < cursorX && ty < cursorY)) {
                    cell = 3;
                } else {
                    cell = collisionMap[cursorX * ty + tx];
                }
                if (cell != 3) {
                    // Gives up once 330 slots are in use. Each passable neighbour takes at most
                    // one new slot, so slot indices stay below 330.
                    if (cursorIndex3 >= 330) {
                        return -1;
                    }
                    short neighbor = (short) (tx << 8 | ty);
                    short neighborKey = neighbor;
                    keyPos = (neighbor >> 8) + frameDelay * (neighbor & 255);
                    boolean inOpenSet = false;
                    int w = 0;
                    while (w < bossPhase) {
                        if (cellValues[w] == neighborKey) {
                            inOpenSet = true;
                            break;
                        }
                        w++;
                    }
                    // A neighbour that has a slot but is no longer in the open list has already
                    // been expanded, so it is skipped.
                    if (!inOpenSet && (nodeIndexByKey[keyPos] != -1)) {
                        continue;
                    }
                    // An open neighbour is re-parented only when this route gives a strictly lower
                    // accumulated cost.
                    if (inOpenSet) {
                        int tentativeG = getFScore(node) + stepCost(cell);
                        if (tentativeG < getFScore(neighborKey)) {
                            setParent(neighborKey, node);
                            setFScore(neighborKey, (short) tentativeG);
                            setGScore(neighborKey, (short) (tentativeG + heuristic(neighborKey)));
                        }
                    } else {
                        // For a new neighbour, cost = parent cost + stepCost(tile). For example,
                        // parent cost 20 plus tile 1 gives 28, and with heuristic 90 its ordering
                        // value is 118.
                        setParent(neighborKey, node);
                        int g = getFScore(node) + stepCost(cell);
                        int h = heuristic(neighborKey);
                        setFScore(neighborKey, (short) g);
                        setGScore(neighborKey, (short) (g + h));
                        pushOpen(neighborKey);
                    }
                }
            }
            // The direction restriction applies to the origin's expansion only.
            useStartDir = false;
        }
        // The open list emptied before the end cell was reached.
        return -1;
    }

    /**
     * Off-grid coordinates read as 3 in tileAt, so they count as impassable.
     */
    private static boolean isPassable(int x, int y) {
        if (tileAt(x, y) != 3) {
            return true;
        }
        return false;
    }

    // Returns the node's slot in the score arrays, assigning a new one on first use.
    private static int nodeIndex(short node) {
        // Shares cursorIndex3 with findPath, so the first lookup of any cell, setters included,
        // takes a slot.
        int keyPos = (node >> 8) + frameDelay * (node & 255);
        short index;
        if ((index = nodeIndexByKey[keyPos]) == -1) {
            nodeIndexByKey[keyPos] = cursorIndex3;
            index = cursorIndex3;
            cursorIndex3++;
        }
        return index;
    }

    /**
     * Takes absolute coordinates; anything outside the cursorX by cursorY grid reads as 3, the
     * wall value.
     */
    private static int tileAt(int x, int y) {
        x -= difficulty3;
        y -= difficulty2;
        if (x >= 0 && y >= 0 && x < cursorX && y < cursorY) {
            return collisionMap[cursorX * y + x];
        }
        return 3;
    }

    private static void pushOpen(short node) {
        cellValues[bossPhase] = node;
        bossPhase++;
    }

    /**
     * Tile 1 costs 8, tile 0 costs 10 and any other passable tile costs 12; findPath never calls
     * this for tile 3.
     */
    private static short stepCost(int tile) {
        if (tile == 0) {
            return 10;
        }
        return (short) (tile == 1 ? 8 : 12);
    }

    /**
     * Manhattan distance to (actionTimer, bonusCount) times 15. For example, node (2,5) toward
     * (6,3) gives (4 + 2) * 15 = 90.
     */
    private static short heuristic(short node) {
        int dx = actionTimer - (node >> 8);
        int dy = bonusCount - (node & 255);
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        return (short) ((dx + dy) * 15);
    }

    /**
     * findPath follows these parent links from the end cell to rebuild the path.
     */
    private static void setParent(short node, short parent) {
        int idx = nodeIndex(node);
        cameFrom[idx] = parent;
    }

    private static void setGScore(short node, short score) {
        int idx = nodeIndex(node);
        cellTypes[idx] = score;
    }

    private static void setFScore(short node, short score) {
        int idx = nodeIndex(node);
        cellFlags[idx] = score;
    }

    private static short getFScore(short node) {
        int idx = nodeIndex(node);
        return cellFlags[idx];
    }

    /**
     * Blocks one cell given in absolute coordinates, which are not range-checked. It first logs
     * the cell's index and old tile as pair number blinkPhase in spawnPoints, then sets the cell
     * to 3.
     */
    public static void markTile(int x, int y) {
        x -= difficulty3;
        y -= difficulty2;
        int slot = blinkPhase << 1;
        int idx = cursorX * y + x;
        short old = (short) collisionMap[idx];
        spawnPoints[slot] = (short) idx;
        spawnPoints[slot + 1] = old;
        collisionMap[idx] = 3;
        blinkPhase++;
    }

    /**
     * Blocks the inclusive run x1..x2 in row y, skipping columns cxA and cxB, and logs one pair
     * per blocked cell. For example, x1 = 5, x2 = 2, cxA = 3 and cxB outside the run swap to 2..5
     * and block 2, 4 and 5, adding three pairs.
     */
    public static void markHLine(int x1, int x2, int y, int cxA, int cxB) {
        short[] history = spawnPoints;
        byte[] collision = collisionMap;

        x1 -= difficulty3;
        x2 -= difficulty3;
        y -= difficulty2;
        cxA -= difficulty3;
        cxB -= difficulty3;
        if (x1 > x2) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }

        int writeIdx = blinkPhase << 1;
        int rowStart = cursorX * y + x1;
        int lineLen = x2 - x1 + 1;

        for (int i = 0; i < lineLen; i++) {
            if (x1 + i != cxA && x1 + i != cxB) {
                int cellIdx = rowStart + i;
                history[writeIdx++] = (short) cellIdx;
                history[writeIdx++] = (short) collision[cellIdx];
                collision[cellIdx] = 3;
                blinkPhase++;
            }
        }
    }

    /**
     * Column counterpart of markHLine: cxA and cxB are rows here, so they are shifted by
     * difficulty2. rowIdx advances one row (cursorX cells) whether or not a cell is skipped.
     */
    public static void markVLine(int y1, int y2, int x, int cxA, int cxB) {
        short[] history = spawnPoints;
        byte[] collision = collisionMap;

        x -= difficulty3;
        y1 -= difficulty2;
        y2 -= difficulty2;
        cxA -= difficulty2;
        cxB -= difficulty2;

        if (y1 > y2) {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }

        int i = blinkPhase << 1;
        int rowIdx = cursorX * y1 + x;
        int numRows = y2 - y1 + 1;
        for (int row = 0; row < numRows; row++) {
            if (y1 + row == cxA || y1 + row == cxB) {
                rowIdx += cursorX;
            } else {
                int cellIdx = rowIdx;
                history[i++] = (short) cellIdx;
                history[i++] = (short) collision[cellIdx];
                collision[cellIdx] = 3;
                blinkPhase++;
                rowIdx += cursorX;
            }
        }
    }

    /**
     * Blocks every cell of the inclusive rectangle with no gaps, with corners given in either
     * order; a 2 by 3 rectangle logs six pairs.
     */
    public static void markRect(int x1, int y1, int x2, int y2) {
        short[] history = spawnPoints;
        byte[] collision = collisionMap;
        x1 -= difficulty3;
        x2 -= difficulty3;
        y1 -= difficulty2;
        y2 -= difficulty2;
        if (x1 > x2) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }

        if (y1 > y2) {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }

        int writeIdx = blinkPhase << 1;
        int rowStart = cursorX * y1 + x1;
        int numRows = y2 - y1 + 1;
        int numCols = x2 - x1 + 1;

        for (int row = 0; row < numRows; row++) {
            for (int col = 0; col < numCols; col++) {
                int cellIdx = rowStart + col;
                history[writeIdx++] = (short) cellIdx;
                history[writeIdx++] = (short) collision[cellIdx];
                collision[cellIdx] = 3;
                blinkPhase++;
            }
            rowStart += cursorX;
        }
    }

    /**
     * Undoes the marks newest first, so a cell marked twice ends with the value logged by its
     * first mark, its tile before any marking. Setting blinkPhase to 0 empties the log.
     */
    public static void restoreTiles() {
        if (blinkPhase != 0) {
            short[] history = spawnPoints;
            byte[] collision = collisionMap;

            int count = blinkPhase;
            while (--count >= 0) {
                int pos = count << 1;
                collision[history[pos]] = (byte) history[pos + 1];
            }

            blinkPhase = 0;
        }
    }

    /**
     * Gathers state into staging fields, writes one little-endian record named "PMDATA" plus
     * currentSlot, then updates the per-slot tables. currentSlot must be 0, 1 or 2: levelLoaded
     * has three entries, and itemSlots, flagBytes and levelSlots hold three blocks of 10, 6 and 8
     * entries.
     */
    private static void saveState() {
        // Rows 0 and 1 of counterTable fill menuWidths row-major; entry [r][c] goes to index r *
        // 11 + c.
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 11; c++) {
                menuWidths[r * 11 + c] = counterTable[r][c];
            }
        }
        for (int c = 0; c < 3; c++) {
            menuOffsets[c] = bonusTable[0][c];
        }
        // Only the first 10 rows of cellState are counted and flattened into dataA in row order;
        // the copy overwrites every -1 from the fill.
        int totalCells = 0;
        for (int r = 0; r < 10; r++) {
            for (int i = 0, n = cellState[r].length; i < n; i++) {
                totalCells++;
            }
        }
        dataA = new byte[totalCells];
        fillByteArray(dataA, -1);
        int flatIdx = 0;
        for (int r = 0; r < 10; r++) {
            for (int i = 0; i < cellState[r].length; i++) {
                dataA[flatIdx++] = cellState[r][i];
            }
        }
        // The row is copied only when both indices are set; otherwise flagsA2 keeps its earlier
        // value, which may be null.
        if (activeRow != -1 && completedMask != -1) {
            flagsA2 = new boolean[actionEnabled[activeRow][completedMask].length];
            for (int b = 0, n = actionEnabled[activeRow][completedMask].length; b < n; b++) {
                flagsA2[b] = actionEnabled[activeRow][completedMask][b];
            }
        }
        int savedLevel = currentSlot;
        // 84 fixed bytes: eight ints (32), two shorts (4), four single bytes (4), and a 4-byte
        // length prefix for each of the eleven arrays (44). Payloads add 1 byte per byte or
        // boolean, 2 per short and 4 per int.
        int size = 84;
        if (baseSlot != null) size += baseSlot.length;
        if (extraB != null) size += extraB.length;
        if (dataA != null) size += dataA.length;
        if (boolFlagsA != null) size += boolFlagsA.length;
        if (enabledFlags != null) size += enabledFlags.length;
        if (flagsA2 != null) size += flagsA2.length;
        if (menuOffsets != null) size += menuOffsets.length << 1;
        if (menuWidths != null) size += menuWidths.length << 1;
        if (intListA != null) size += intListA.length << 2;
        if (counters != null) size += counters.length << 2;
        if (ActionHandler.values != null) size += ActionHandler.values.length << 2;
        byte[] data = new byte[size];
        int pos = 0;
        // Each int is written low byte first; any reader of the record must use the same order and
        // widths.
        data[pos++] = (byte) magic;
        data[pos++] = (byte) (magic >> 8);
        data[pos++] = (byte) (magic >> 16);
        data[pos++] = (byte) (magic >>> 24);
        data[pos++] = (byte) flagCount;
        data[pos++] = (byte) (flagCount >> 8);
        data[pos++] = (byte) (flagCount >> 16);
        data[pos++] = (byte) (flagCount >>> 24);
        data[pos++] = (byte) count1;
        data[pos++] = (byte) (count1 >> 8);
        data[pos++] = (byte) (count1 >> 16);
        data[pos++] = (byte) (count1 >>> 24);
        data[pos++] = (byte) activeRow;
        data[pos++] = (byte) (activeRow >> 8);
        data[pos++] = (byte) (activeRow >> 16);
        data[pos++] = (byte) (activeRow >>> 24);
        data[pos++] = (byte) indexB;
        data[pos++] = (byte) (indexB >> 8);
        data[pos++] = (byte) (indexB >> 16);
        data[pos++] = (byte) (indexB >>> 24);
        data[pos++] = (byte) completedMask;
        data[pos++] = (byte) (completedMask >> 8);
        data[pos++] = (byte) (completedMask >> 16);
        data[pos++] = (byte) (completedMask >>> 24);
        data[pos++] = (byte) cycleLimit;
        data[pos++] = (byte) (cycleLimit >> 8);
        data[pos++] = (byte) (cycleLimit >> 16);
        data[pos++] = (byte) (cycleLimit >>> 24);
        data[pos++] = (byte) savedCounter;
        data[pos++] = (byte) (savedCounter >> 8);
        data[pos++] = (byte) (savedCounter >> 16);
        data[pos++] = (byte) (savedCounter >>> 24);
        // controlMode and checksumShort take two bytes each; the three config fields and
        // currentMusic take one each.
        data[pos++] = (byte) controlMode;
        data[pos++] = (byte) (controlMode >> 8);
        data[pos++] = (byte) checksumShort;
        data[pos++] = (byte) (checksumShort >> 8);
        data[pos++] = (byte) configA;
        data[pos++] = (byte) configB;
        data[pos++] = (byte) configC;
        data[pos++] = (byte) currentMusic;
        // Each array is written as a 4-byte length followed by its elements; a null array becomes
        // length 0 with no elements.
        int bsLen = baseSlot == null ? 0 : baseSlot.length;
        data[pos++] = (byte) bsLen;
        data[pos++] = (byte) (bsLen >> 8);
        data[pos++] = (byte) (bsLen >> 16);
        data[pos++] = (byte) (bsLen >>> 24);
        for (int j = 0; j < bsLen; j++) {
            data[pos++] = baseSlot[j];
        }
        int exLen = extraB == null ? 0 : extraB.length;
        data[pos++] = (byte) exLen;
        data[pos++] = (byte) (exLen >> 8);
        data[pos++] = (byte) (exLen >> 16);
        data[pos++] = (byte) (exLen >>> 24);
        for (int j = 0; j < exLen; j++) {
            data[pos++] = extraB[j];
        }
        int dLen = dataA == null ? 0 : dataA.length;
        data[pos++] = (byte) dLen;
        data[pos++] = (byte) (dLen >> 8);
        data[pos++] = (byte) (dLen >> 16);
        data[pos++] = (byte) (dLen >>> 24);
        for (int j = 0; j < dLen; j++) {
            data[pos++] = dataA[j];
        }
        int bfLen = boolFlagsA == null ? 0 : boolFlagsA.length;
        data[pos++] = (byte) bfLen;
        data[pos++] = (byte) (bfLen >> 8);
        data[pos++] = (byte) (bfLen >> 16);
        data[pos++] = (byte) (bfLen >>> 24);
        // Booleans are stored as 1 or 0.
        for (int j = 0; j < bfLen; j++) {
            data[pos++] = (byte) (boolFlagsA[j] ? 1 : 0);
        }
        int efLen = enabledFlags == null ? 0 : enabledFlags.length;
        data[pos++] = (byte) efLen;
        data[pos++] = (byte) (efLen >> 8);
        data[pos++] = (byte) (efLen >> 16);
        data[pos++] = (byte) (efLen >>> 24);
        for (int j = 0; j < efLen; j++) {
            data[pos++] = (byte) (enabledFlags[j] ? 1 : 0);
        }
        int faLen = flagsA2 == null ? 0 : flagsA2.length;
        data[pos++] = (byte) faLen;
        data[pos++] = (byte) (faLen >> 8);
        data[pos++] = (byte) (faLen >> 16);
        data[pos++] = (byte) (faLen >>> 24);
        for (int j = 0; j < faLen; j++) {
            data[pos++] = (byte) (flagsA2[j] ? 1 : 0);
        }
        int moLen = menuOffsets == null ? 0 : menuOffsets.length;
        data[pos++] = (byte) moLen;
        data[pos++] = (byte) (moLen >> 8);
        data[pos++] = (byte) (moLen >> 16);
        data[pos++] = (byte) (moLen >>> 24);
        // Shorts are stored low byte first, two bytes each.
        for (int j = 0; j < moLen; j++) {
            data[pos++] = (byte) menuOffsets[j];
            data[pos++] = (byte) (menuOffsets[j] >> 8);
        }
        int mwLen = menuWidths == null ? 0 : menuWidths.length;
        data[pos++] = (byte) mwLen;
        data[pos++] = (byte) (mwLen >> 8);
        data[pos++] = (byte) (mwLen >> 16);
        data[pos++] = (byte) (mwLen >>> 24);
        for (int j = 0; j < mwLen; j++) {
            data[pos++] = (byte) menuWidths[j];
            data[pos++] = (byte) (menuWidths[j] >> 8);
        }
        int ilLen = intListA == null ? 0 : intListA.length;
        data[pos++] = (byte) ilLen;
        data[pos++] = (byte) (ilLen >> 8);
        data[pos++] = (byte) (ilLen >> 16);
        data[pos++] = (byte) (ilLen >>> 24);
        for (int j = 0; j < ilLen; j++) {
            data[pos++] = (byte) intListA[j];
            data[pos++] = (byte) (intListA[j] >> 8);
            data[pos++] = (byte) (intListA[j] >> 16);
            data[pos++] = (byte) (intListA[j] >>> 24);
        }
        int cLen = counters == null ? 0 : counters.length;
        data[pos++] = (byte) cLen;
        data[pos++] = (byte) (cLen >> 8);
        data[pos++] = (byte) (cLen >> 16);
        data[pos++] = (byte) (cLen >>> 24);
        for (int j = 0; j < cLen; j++) {
            data[pos++] = (byte) counters[j];
            data[pos++] = (byte) (counters[j] >> 8);
            data[pos++] = (byte) (counters[j] >> 16);
            data[pos++] = (byte) (counters[j] >>> 24);
        }
        int acLen = ActionHandler.values == null ? 0 : ActionHandler.values.length;
        data[pos++] = (byte) acLen;
        data[pos++] = (byte) (acLen >> 8);
        data[pos++] = (byte) (acLen >> 16);
        data[pos++] = (byte) (acLen >>> 24);
        for (int j = 0; j < acLen; j++) {
            data[pos++] = (byte) ActionHandler.values[j];
            data[pos++] = (byte) (ActionHandler.values[j] >> 8);
            data[pos++] = (byte) (ActionHandler.values[j] >> 16);
            data[pos++] = (byte) (ActionHandler.values[j] >>> 24);
        }
        saveRecord(data, "PMDATA" + savedLevel);
        levelLoaded[currentSlot] = true;

        // Copies the first 10 bytes of baseSlot into this slot's block of itemSlots (slot 1 uses
        // 10..19). Unlike the length-prefixed serialization above, this needs baseSlot non-null
        // with at least 10 entries.
        int slot = currentSlot * 10;
        for (int j = 0, n = slot + 10; slot < n; j++) {
            itemSlots[slot++] = baseSlot[j];
        }
        // The first 6 bytes of extraB go into flagBytes starting at currentSlot * 6, so extraB
        // needs at least 6 entries.
        slot = currentSlot * 6;
        for (int j = 0, n = slot + 6; slot < n; j++) {
            flagBytes[slot++] = extraB[j];
        }
        // Clears the slot's eight levelSlots entries to -1, then stores enemyMenu's frames from
        // the start of the block; enemyMenu must have at most eight frames to stay inside this
        // slot's block.
        int base = currentSlot << 3;
        for (slot = base; slot < base + 8; slot++) {
            levelSlots[slot] = -1;
        }
        slot = base;
        for (int j = 0, n = base + enemyMenu.frameCount(); slot < n; j++) {
            levelSlots[slot++] = ImageDrawer.frameAt(enemyMenu, j);
        }
        saveState2();
    }

}

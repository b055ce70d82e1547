/*
 * Renders the in-game frame and drives the front-end and slot-detail screens, with every piece of
 * state held in static fields shared across the methods. drawScene paints layers in a fixed order:
 * a background fill, the tile map, a depth-sorted list of entities and actors, and then the HUD
 * pieces. Later layers cover earlier ones. The camera and the animated panel sizes are 16.16
 * fixed-point values, shifted right by 16 before they are used as pixels. setScreen must run
 * before updateScreen, loadAssets before loadPageSlots, and selectSlot before drawPairRow, because
 * each of the first calls fills the fields the second one reads.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int tickCount = 0;

    private static int levelIndex = 0;
    private static int phase = 0;
    private static int scrollOffset = 0;

    public static Graphics graphics;

    private static final int[][] emptyPairs = {new int[0], new int[0]};

    /**
     * Camera position in 16.16 fixed point. drawScene shifts it right by 16 to get the pixel
     * offset that it subtracts from tile and entity positions.
     */
    private static int cameraX;
    private static int cameraY;
    private static boolean dirtyFlag3;

    private static int mapWidth;
    private static int flagMask;

    private static short currentIndex;
    private static short direction;
    private static boolean directionSaved;
    private static int frameCounter;
    private static int jumpTimer;
    private static int cursorDelay;
    private static int flashTimer;
    private static int accelX;
    private static short selectedSlot;
    private static int heldItems;
    private static byte lastKey2 = -1;
    private static boolean assetsLoaded2 = false;

    private static int frameIndex;

    public static byte[] levelData;

    private static byte blinkPhase;
    public static byte difficulty3;
    private static boolean musicOn = true;

    public static byte currentMusic;
    private static byte mapWidth2 = 0;
    private static byte mapHeight = 0;
    private static int bgColor;
    /**
     * Row-major tile grid with mapWidth2 columns, where each int holds two 16-bit entries, low
     * half first. Bits 0-9 hold the tile number plus one (0 means empty), bits 10-11 the bank and
     * bits 14-15 the orientation.
     */
    private static int[] pathNodes;
    /**
     * Per-bank tables, indexed by the bank bits: a tile maps to sprite id tile - startPoint[bank]
     * + spawnTypes[bank].
     */
    private static short[] startPoint = new short[2];
    private static short[] spawnTypes = new short[2];

    public static int score;
    /**
     * Only index 1 is read here, as the vertical step between stacked sliders.
     */
    private static final int[] hudSpacing = {12, 18};

    public static byte[] keyBuffer = new byte[16];
    private static boolean menuEnabled = true;
    /**
     * drawPairRow puts slotImageA into slot 0 before it calls drawFrame.
     */
    private static Animation[] activeSprites = new Animation[10];
    /**
     * Parallel with hudTextWidths. drawScene draws a label only when the matching layerActive flag
     * is set, then moves right by that width plus 6.
     */
    private static short[] hudTextIds = {497, 498, 499};
    private static short[] hudTextWidths = {20, 20, 17};
    private static boolean[] layerActive = new boolean[3];
    private static byte mode;
    private static int panelY;
    private static int panelSize = 0;
    /**
     * Indexed by the iconRow value 0-9 that drawScene picks from each action id.
     */
    private static short[] hudIconIds = {500, 501, 502, 503, 504, 505, 506, 507, 508, 509};
    private static int hudTop;
    private static int hudBottom;
    private static int lifeTimer;
    private static int lifeState;
    private static int titleX;
    private static int subtitleX;
    private static int titleWidth;
    private static int titleY;
    private static int subtitleY;
    private static int bannerHeight;
    private static int bannerWidth;
    private static int bannerY;
    private static int bannerX;
    /**
     * Current banner width (A) and height (B) in 16.16. drawScene draws the banner while they
     * differ from their targets or while lifeTimer and lifeState keep it open, and adds its
     * contents only once both have reached their targets.
     */
    private static int bannerCurA;
    private static int bannerCurB;
    private static int bannerTargetA;
    private static int bannerTargetB;
    private static short iconTextId;
    private static short countA;
    private static short countB;
    private static int levelA2;
    private static int listCount;
    private static int listSize;
    private static boolean fading;
    private static int fadeLevel;
    public static byte cursorRow2;
    private static short[] menuIdsA = {42, 43, 44, 45, 46, 47, 48};
    private static short[] menuIdsB = {50, 51, 52, 53, 54, 55, 56};
    private static int lastMenu = -1;
    private static int subState = 0;
    private static int stateTime;
    /**
     * Start of the interval that updateScreen adds to stateTime on each call, so stateTime counts
     * milliseconds since setScreen.
     */
    private static long stateStartMs;
    private static boolean introDone = false;
    private static int selectedPage = 0;
    private static short[] slotWidths;
    private static short[] slotNames;
    private static byte[] slotLevels;
    private static int[] slotCounts;
    private static short[] slotIconsA;
    private static short[] slotIconsB;
    private static int selectedSlot2 = 0;
    private static short slotTopA = -1;
    private static short slotTopB = -1;
    private static Animation slotImageA = null;
    private static Animation slotImageB = null;
    private static int panelBaseId = 207;
    private static int slotRowH;
    private static int panelCols = 1;
    private static int slotSizeA;
    private static int slotSizeB;
    private static int slotExtraA;
    private static int slotExtraB;
    /**
     * Parallel with rowTypes: selectSlot finds the index whose rowTypes value matches the slot's
     * flag bits and uses rowIds at that index.
     */
    private static short[] rowIds = {212, 213, 212, 212, 215, 214, 212};
    private static byte[] rowTypes = {1, 5, 4, 6, 2, 0, 3};
    private static short[] bannerIds = {96, 97, 98, 99, 100};
    private static short[] iconIds = {222, 224, 225, 223};
    private static short[] colorIndex;
    private static int[] sideLevelsA;
    private static int[] sideLevelsB;
    private static short[] pathY;
    public static int magic;
    private static short[][] counterTable;
    private static boolean[] boolFlagsA;
    private static int flagCount;
    private static short[] iconIds3;
    private static int[] listWeightsA;
    private static int[] listWeightsB;
    public static int stage;
    public static int baseIndex;
    private static short[] entityFlagsB;
    private static short[] directionFlags;
    public static int[] baseX;
    public static int[] baseY;
    private static boolean[] entityAlive;
    public static short[] entityPosX;
    public static short[] entityPosY;
    private static short[] entitySprites;
    private static short[] entityKinds;
    private static short[] entityStates;
    private static short[] entityGroups;
    /**
     * Indexed by entity group, not by entity index.
     */
    private static Effect[] entityTimers;
    /**
     * Entity indices in paint order. A negative entry ends the list.
     */
    private static short[] drawOrder;
    /**
     * Bit 0 asks drawScene to re-sort drawOrder, and drawScene clears the bit after sorting.
     */
    public static int dirtyFlags;
    private static short[] dataTable;
    public static short[] itemX;
    /**
     * Ten parallel slots. An id is the key (entity & 0xfff) | (currentMusic + 1) << 12, and the
     * Effect at the same slot draws that entity in place of its group's Effect.
     */
    private static int[] activeIds;
    private static Effect[] activeTimers;
    private static short drawCursor;
    public static Actor[] actors;
    public static byte configA;
    public static byte animB;
    public static byte animC;
    public static Effect2[] effects;
    private static short[] actionIds;
    public static short[] cmdTargets;
    private static byte actionCount;
    public static int statusValue;
    public static boolean paused;
    private static short[] entryB;
    private static short[] entryC;

    /**
     * Paints one full frame for a 240x320 screen. Each block after the map draws over what came
     * before, so the HUD always ends up above the scene.
     */
    private static void drawScene() {
        resetClip();
        int offX = cameraX >> 16;
        int offY = cameraY >> 16;
        int offX2 = offX;
        int offY2 = offY;
        // A negative bgColor skips the clear, and the tile layer then draws over whatever the
        // buffer already holds.
        if (bgColor >= 0) {
            graphics.setColor(bgColor);
            fillRect(0, 0, 240, 320);
        }
        int[] pathNodes2 = pathNodes;
        short[] startPoint2 = startPoint;
        short[] spawnTypes2 = spawnTypes;
        // Tiles are 16 px wide and 8 px tall, so a pixel offset becomes a column with >> 4 and a
        // row with >> 3. For example, offX 50 starts at column 3. Clamping at 0 keeps a camera
        // left of or above the map on the first cell.
        int startCol = Math.max(0, offX2 >> 4);
        int startRow = Math.max(0, offY2 >> 3);
        byte cols = mapWidth2;
        byte rows = mapHeight;
        // 240/16 gives 15 visible columns and 320/8 gives 40 rows, and 2 more of each cover partly
        // visible cells at the edges. Both ends are then capped at the map size.
        int endCol = startCol + 15 + 2;
        int endRow = startRow + 40 + 2;
        if (endCol > cols) {
            endCol = cols;
        }
        if (endRow > rows) {
            endRow = rows;
        }
        // rowBase keeps row * cols up to date by adding, so cellIndex needs no multiply per row.
        for (int row = startRow, rowBase = startRow * cols; row < endRow; row++, rowBase += cols) {
            int cellIndex = rowBase + startCol;
            for (int col = startCol; col < endCol; col++, cellIndex++) {
                int cellX = (col << 4) - offX2;
                int cellY = (row << 3) - offY2;
                // each cell packs two 16-bit tile entries
                int cell = pathNodes2[cellIndex];
                // Layer 0 reads the low 16 bits and layer 1 the high 16 bits after the shift at
                // the end of the pass. Only masked bits are read, so sign extension from the shift
                // does no harm.
                for (int layer = 0; layer < 2; layer++) {
                    int tile;
                    // Stored tile numbers are one higher so that 0 can mean empty. For example,
                    // low half 0x4405 gives tile 4, bank 1 and orientation 1.
                    if ((tile = cell & 0x3ff) > 0) {
                        tile--;
                        int bank;
                        if ((bank = (cell & 0xc00) >> 10) == 2) {
                            // bank 2 is never drawn here
                            cell >>= 16;
                            continue;
                        }
                        int spriteId = (tile - startPoint2[bank]) + spawnTypes2[bank];
                        // Orientation selects the flag and angle passed to drawSpriteTransformed.
                        // Case 0 draws plainly, and cases 1-3 move the draw point by the tile
                        // width 16, the tile height 8, or both, to match the transform.
                        switch ((cell & 0xc000) >> 14) {
                            case 0:
                                drawSprite(spriteId, cellX, cellY);
                                break;
                            case 1:
                                drawSpriteTransformed(spriteId, cellX + 16, cellY, true, 0);
                                break;
                            case 2:
                                drawSpriteTransformed(spriteId, cellX, cellY + 8, true, 180);
                                break;
                            case 3:
                                drawSpriteTransformed(spriteId, cellX + 16, cellY + 8, false, 180);
                                break;
                            default:
                                break;
                        }
                    }
                    cell >>= 16;
                }
            }
        }
        if ((dirtyFlags & 1) != 0) {
            // re-sort the draw order so overlapping entities are drawn back to front
            short[] drawOrder2 = drawOrder;
            short[] directionFlags2 = directionFlags;
            int[] baseX2 = baseX;
            int[] baseY2 = baseY;
            short[] entitySprites2 = entitySprites;
            int drawCursor2 = drawCursor;
            int length = drawOrder2.length;
            short current;
            // Walks drawOrder from drawCursor until the end or a negative entry. For each entity,
            // lx subtracts the low byte of its entitySprites entry, shifted left 15, from baseX,
            // and ly does the same with the high byte (0xff00 << 7 equals the byte << 15) from
            // baseY.
            for (; drawCursor2 < length && (current = drawOrder2[drawCursor2]) >= 0; drawCursor2++) {
                int ex = baseX2[current];
                int ey = baseY2[current];
                int flags = entitySprites2[current] & 0xffff;
                int lx = ex - ((flags & 0xff) << 15);
                int ly = ey - ((flags & 0xff00) << 7);
                int insertAt = drawCursor2;
                for (int next = drawCursor2 + 1; next < length; next++) {
                    short other;
                    if ((other = drawOrder2[next]) >= 0) {
                        int ox = baseX2[other];
                        int oy = baseY2[other];
                        int oflags = entitySprites2[other] & 0xffff;
                        int olx = ox - ((oflags & 0xff) << 15);
                        int oly = oy - ((oflags & 0xff00) << 7);
                        // When the two x ranges overlap and the current entity lies lower (ey >
                        // oly), the other entity is moved back to insertAt and the entries between
                        // are shifted right, so it paints earlier. insertAt then advances, which
                        // keeps several moved entries in the order they were found.
                        if ((olx < ex && ox > lx) || (ox > lx && ox < ex)) {
                            if (ey > oly) {
                                short tmp = drawOrder2[next];
                                for (int shift = next; shift > insertAt; shift--) {
                                    drawOrder2[shift] = drawOrder2[shift - 1];
                                }
                                drawOrder2[insertAt] = tmp;
                                insertAt++;
                            }
                        } else if ((oly < ey && oy > ly) || (oy > ly && oy < ey)) {
                            if (ex > olx) {
                                short tmp = drawOrder2[next];
                                for (int shift = next; shift > insertAt; shift--) {
                                    drawOrder2[shift] = drawOrder2[shift - 1];
                                }
                                drawOrder2[insertAt] = tmp;
                                insertAt++;
                            }
                        }
                    }
                }
            }
            // Clearing bit 0 makes the sort run only on frames that set the flag again.
            dirtyFlags &= ~1;
        }
        short[] drawOrder3 = drawOrder;
        short[] x = entityPosX;
        short[] y = entityPosY;
        short[] entityFlagsB2 = entityFlagsB;
        short[] directionFlags3 = directionFlags;
        short[] entityStates2 = entityStates;
        short[] entityGroups2 = entityGroups;
        boolean[] entityAlive2 = entityAlive;
        short[] dataTable2 = dataTable;
        short[] entityKinds2 = entityKinds;
        Effect[] entityTimers2 = entityTimers;
        Actor[] actors2 = actors;
        int x2 = cameraX >> 16;
        int y2 = cameraY >> 16;
        int stage2 = stage;
        int baseIndex2 = baseIndex;
        short entity;
        entities:
        for (int index = 0; index < stage2 && (entity = drawOrder3[index]) >= 0; index++) {
            short flags2;
            if (((flags2 = directionFlags3[entity]) & 0x10) == 0) {
                int relX = x[entity] - x2;
                int relY = y[entity] - y2;
                // Indices below baseIndex are map entities drawn through their group. From
                // baseIndex on, index - baseIndex selects an Actor slot.
                if (entity < baseIndex2) {
                    short group = entityGroups2[entity];
                    // With state bit 2 the group's Effect draws, but only if it reports the
                    // position visible. For an alive entity the key is searched in activeIds: a
                    // match draws with that slot's Effect, and with no match among the 10 slots
                    // nothing is drawn for it this frame.
                    if ((entityStates2[entity] & 2) != 0) {
                        if (entityTimers2[group].isVisible(relX, relY)) {
                            if (entityAlive2[entity]) {
                                // Precedence makes this (entity & 0xfff) | ((currentMusic + 1) <<
                                // 12). For example, entity 5 with currentMusic 2 gives 0x3005.
                                int key = entity & 0xfff | currentMusic + 1 << 12;
                                int slot = 0;
                                while (true) {
                                    if (slot >= 10) {
                                        continue entities;
                                    }
                                    if (activeIds[slot] == key) {
                                        activeTimers[slot].draw(relX, relY, (flags2 & 8) != 0);
                                        continue entities;
                                    }
                                    slot++;
                                }
                            }
                            // Bit 0x40 of the kind's sixth dataTable entry selects drawLinked,
                            // which receives 603 and the same key, in place of a plain draw.
                            if ((dataTable2[entityKinds2[entity] + 5] & 0x40) != 0) {
                                entityTimers2[group].drawLinked(relX, relY, (flags2 & 8) != 0, null, 603, entity & 0xfff | currentMusic + 1 << 12);
                            } else {
                                entityTimers2[group].draw(relX, relY, (flags2 & 8) != 0);
                            }
                        }
                    } else {
                        // Other entities draw as a single sprite chosen by group. A mirrored
                        // sprite measures its anchor from the right edge. dx and dy place the
                        // sprite's centre on screen, and it is culled once it sits more than half
                        // its size outside 240x320. For example, width 20, anchor 4 and relX -10
                        // give dx -4, which is drawn.
                        boolean mirrored = (flags2 & 8) != 0;
                        short width;
                        int halfW = (width = entryB[group]) >> 1;
                        int halfH = entryC[group] >> 1;
                        int anchorX = spriteAnchorX(group);
                        if (mirrored) {
                            anchorX = width - anchorX;
                        }
                        int dx = relX - anchorX + halfW;
                        int dy = relY - spriteAnchorY(group) + halfH;
                        if ((dx < 0 ? -dx <= halfW : dx - 240 < halfW) && (dy < 0 ? -dy <= halfH : dy - 320 < halfH)) {
                            drawSpriteTransformed(group, relX, relY, mirrored, 0);
                        }
                    }
                } else {
                    Actor actor;
                    if ((actor = actors2[entity - baseIndex2]) != null) {
                        // dx2 and dy2 measure how far past the screen edge the actor lies. Actors
                        // are drawn only within 32 px horizontally and 80 px vertically of the
                        // screen.
                        int dx2 = relX >= 0 ? relX - 240 : -relX;
                        int dy2 = relY >= 0 ? relY - 320 : -relY;
                        if (dx2 < 32 && dy2 < 80) {
                            actor.draw(relX, relY);
                        }
                    }
                }
            }
        }
        resetClip();
        // Score box at the top right: the margin is twice the height of tile 0, the row is 12 px
        // high (max(8,7)+4), and the width is the text width plus 13. hudBottom records where the
        // box ends.
        int hudX = getTileHeight(0) << 1;
        int hudRowY = hudTop + hudX;
        int hudRowH = Math.max(8, 7) + 4;
        int hudMidY = hudRowY + (hudRowH >> 1);
        Animation hudIcon;
        int hudW = ImageDrawer.textWidth(hudIcon = ImageDrawer.valueText(65, magic), 2) + 7 + 6;
        int hudLeft;
        drawPanel(hudLeft = 240 - hudW - hudX, hudRowY, hudW, hudRowH, 0);
        hudBottom = hudRowY + hudRowH + getTileHeight(0);
        ImageDrawer.drawText(hudLeft + 2, hudMidY, hudIcon, 2, 6);
        drawSprite(493, hudLeft + hudW - 2, hudRowY + 2);
        // Mode 2 hides the label panel. Its top and width are 16.16 and it is centred
        // horizontally. 4-px strips of sprite 496 tile the width under a 34-px-high clip, and the
        // do-while draws one strip even for width 0.
        if (mode != 2) {
            int panelTop = panelY >> 16;
            int pw = panelSize >> 16;
            int pxStart;
            int pxStart2 = pxStart = (240 - pw) >> 1;
            drawSprite(494, pxStart2, panelTop);
            setClip(pxStart2, panelTop, pw, 34);
            do {
                drawSprite(496, pxStart, panelTop);
                pxStart += 4;
            } while (pxStart < pxStart2 + pw);
            int labelX = pxStart2;
            for (int slot = 0; slot < 3; slot++) {
                if (layerActive[slot]) {
                    drawSprite(hudTextIds[slot], labelX, panelTop + 17);
                    labelX += hudTextWidths[slot] + 6;
                }
            }
            resetClip();
            // The clip is reset first so the right cap, sprite 495, can sit outside the panel
            // width.
            drawSprite(495, pxStart2 + pw, panelTop);
        }
        if ((lifeTimer > 0 && lifeState >= 0) || bannerCurA != bannerTargetA || bannerCurB != bannerTargetB) {
            int bannerH = bannerCurB >> 16;
            int bannerW = bannerCurA >> 16;
            int left = 240 - bannerW;
            if (bannerH != 0 || bannerW != 0) {
                drawPanel(left, 0, bannerW, bannerH, 0);
                drawOverlayFrameHelper(left, 0, bannerWidth, bannerH, (byte) 1, false);
                if (bannerCurA == bannerTargetA && bannerCurB == bannerTargetB) {
                    graphics.setColor(14269252);
                    drawLine(left + bannerWidth, 0, left + bannerWidth, bannerH);
                    // Centres content of bannerHeight inside the current banner height, then adds
                    // 2.
                    int titleLineY = (bannerH - bannerHeight >> 1) + 2;
                    drawSprite(titleX, titleY, titleLineY);
                    int subtitleLineY = titleLineY + (2 + titleWidth);
                    drawSprite(subtitleX, subtitleY, subtitleLineY);
                    // Rank counts how many thresholds the weight meets. A positive counterTable[1]
                    // value starts at 5 and uses listWeightsB, otherwise counterTable[0] is used
                    // with listWeightsA. For example, weight 30 against {10, 25, 50} gives rank 2,
                    // which picks iconIds3[2].
                    int state = lifeState;
                    int rank = 0;
                    short weightA = counterTable[0][state];
                    short weightB = counterTable[1][state];
                    int[] weights = listWeightsA;
                    short weight = weightA;
                    if (weightB > 0) {
                        rank = 5;
                        weights = listWeightsB;
                        weight = weightB;
                    }
                    for (int level = 0; level < weights.length; level++) {
                        if (weight >= weights[level]) {
                            rank++;
                        }
                    }
                    iconTextId = iconIds3[rank];
                    drawAnimatedItem(bannerX, 2, bannerY, 12, iconTextId, 0);
                    levelA2 = getStatusCode(lifeState, false);
                    countA = lookupMarkValue(0, lifeState, false);
                    // Two sliders for the false and true variants of lifeState. The second sits
                    // hudSpacing[1] + 2 px below y 16.
                    drawSlider(bannerX, 16, bannerY, 1, computeRatio(0, lifeState, false), 15, levelA2, countA);
                    int countRowY = 16 + hudSpacing[1];
                    countRowY += 2;
                    countB = lookupMarkValue(0, lifeState, true);
                    drawSlider(bannerX, countRowY, bannerY, 1, computeRatio(0, lifeState, true), 15, 1, countB);
                    int rowGap = hudSpacing[1];
                }
            }
        }
        // Action strip at the top left, drawn while actions exist or while its 16.16 width
        // listCount is still moving toward listSize.
        if (actionCount != 0 || listCount != listSize) {
            int listW = listCount >> 16;
            drawPanel(0, 0, listW, 28, 0);
            setClip(0, 0, listW, 28);
            int listStart = 0;
            int listX = 2;
            for (int slot = 0; slot < actionCount; slot++) {
                int actionIndex = slot;
                short action = actionIds[actionIndex];
                // The first slot shows the -4 icon whenever effects[0] reports -4, whatever
                // actionIds[0] holds.
                if (actionIndex == 0) {
                    short current = effects[0].getActionId();
                    if (action != current) {
                        switch (current) {
                            case -4:
                                action = -4;
                                break;
                            default:
                                break;
                        }
                    }
                }
                int iconRow;
                // Maps action ids to hudIconIds rows. Any id not listed falls to row 2.
                switch (action) {
                    case -4:
                        iconRow = 9;
                        break;
                    case -3:
                    case 13:
                    case 14:
                    case 36:
                        iconRow = 0;
                        break;
                    case 0:
                        iconRow = 7;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 169:
                        iconRow = 1;
                        break;
                    case 11:
                        iconRow = 4;
                        break;
                    case 12:
                        iconRow = 6;
                        break;
                    case 28:
                        iconRow = 3;
                        break;
                    case 33:
                        iconRow = 8;
                        break;
                    case 34:
                        iconRow = 5;
                        break;
                    default:
                        iconRow = 2;
                        break;
                }
                int iconIndex = iconRow;
                if (iconRow >= 0) {
                    // The first slot uses frame 491 and takes 33 px, later slots use 492 and take
                    // 26 px. Drawing stops as soon as the next x passes the visible width.
                    int frameId = slot == 0 ? 491 : 492;
                    drawSprite(frameId, listX, 2);
                    drawSprite(hudIconIds[iconIndex], listX + 12, 14);
                    if ((listX += slot == 0 ? 33 : 26) > listW) {
                        break;
                    }
                }
            }
            resetClip();
        }
        // Fade band: the top is at fadeH and the height is 320 - 2 * fadeH, so it closes in evenly
        // from top and bottom.
        if (fading) {
            int fadeH = fadeLevel >> 16;
            drawOverlayFrame(0, fadeH, 240, 320 - (fadeH << 1));
        }
    }

    private static void resetScroll() {
        boolean enabled = false;
        menuEnabled = false;
        int scroll = 0;
        cursorDelay = 0 << 16;
    }

    private static void setState(byte newState) {
        byte oldState = cursorRow2;
        cursorRow2 = newState;
    }

    private static boolean inResultState() {
        return cursorRow2 == 2;
    }

    public static void enterScreen(int screen) {
        setCurrentMusic(screen);
        setState((byte) 3);
        setScreenState(0, -1, 1);
    }

    /**
     * Picks an entry of menuIdsA by nextRandom() modulo its length and queues it with code 41.
     * showMenuB does the same with menuIdsB and 49.
     */
    public static void showMenuA() {
        int idx = nextRandom() % menuIdsA.length;
        enqueueEvent(0, 41, menuIdsA[idx], 0);
    }

    public static void showMenuB() {
        int idx = nextRandom() % menuIdsB.length;
        enqueueEvent(0, 49, menuIdsB[idx], 0);
    }

    /**
     * Image banks 3 and 4 load only if not already loaded, so repeated calls reuse them. Screen 2
     * also loads image 664 and plays on channel 1. The timer and input are reset so a press made
     * before the switch is not read by the new screen.
     */
    private static void setScreen(int screen) {
        lastMenu = screen;
        if (!ImageDrawer.isLoaded(3)) {
            ImageDrawer.load(3);
        }
        if (!ImageDrawer.isLoaded(4)) {
            ImageDrawer.load(4);
        }
        if (lastMenu == 2) {
            loadImage(664);
            playSoundChannel(1, -1);
        }
        stateStartMs = System.currentTimeMillis();
        stateTime = 0;
        clearInput();
    }

    /**
     * Adds the wall-clock time since the last call to stateTime, then draws the screen chosen by
     * lastMenu. Every branch finishes with renderFrame.
     */
    private static void updateScreen() {
        long nowMs = System.currentTimeMillis();
        stateTime += (int) (nowMs - stateStartMs);
        stateStartMs = nowMs;
        updateBlinkTimer();
        switch (lastMenu) {
            case 0: {
                drawBackdrop();
                int choice;
                // The menu top centres 14-px rows: (320 - (5*14 + 14)) >> 1 = 118. A choice counts
                // when selectFromMenu returns an index or key 1 is pressed.
                boolean chosen = (choice = selectFromMenu(66, 320 - ((bannerIds.length * 14) + 14) >> 1, 108, 0, 95, bannerIds, null, 5000, 5, 1, -1)) != -1 || isKeyPressed(1);
                int picked = pickActiveIndex(1, -1);
                if (picked == 1 || chosen) {
                    ImageDrawer.select(lastKey2 = (byte) choice);
                    applySelection();
                    saveState2();
                    setScreenState(7, 1, -1);
                }
                renderFrame();
                return;
            }
            case 1: {
                drawBackdrop();
                drawPrompt(108, 101, 102, 3);
                int answer;
                // readChoice returns -1 until answered, and answer 1 sets GameLoop.enabled.
                // frameIndex takes GameLoop.readState() after configure. When disabled, reset(0)
                // runs before start.
                if ((answer = readChoice(1, 0, true)) != -1) {
                    GameLoop.enabled = answer == 1;
                    GameLoop.configure(15);
                    frameIndex = GameLoop.readState();
                    if (!GameLoop.enabled) {
                        GameLoop.reset(0);
                    }
                    GameLoop.start();
                    setScreenState(8, 1, -1);
                }
                renderFrame();
                return;
            }
            case 2:
                graphics.setColor(0);
                fillRect(0, 0, 240, 320);
                drawSprite(664, 120, 160);
                // startIntro runs once, 300 ms after entry, guarded by introDone. stateTime keeps
                // counting, so the move to screen 3 comes 3000 ms after entry, and stateTime is
                // zeroed there so the panel slide starts from 0.
                if (!introDone) {
                    if (stateTime > 300) {
                        introDone = true;
                        startIntro();
                    }
                } else if (stateTime > 3000) {
                    lastMenu = 3;
                    stateTime = 0;
                }
                renderFrame();
                return;
            case 3:
                drawBackground();
                switch (subState) {
                    case 0: {
                        // Slides the panel from -68 to 126 over 1400 ms. State 1 starts once it
                        // reaches 126.
                        int panelTop = interpolateValue(2, -68, 126, stateTime, 1400);
                        drawSlotPanel(120, panelTop);
                        if (panelTop == 126) {
                            subState = 1;
                        }
                        break;
                    }
                    case 1: {
                        drawSlotPanel(120, 126);
                        // Shows the prompt during every odd 700-ms interval. A negative keyIndex
                        // falls back to 0, and the text is centred on x 120.
                        if ((stateTime / 700 & 1) > 0) {
                            int keyIndex;
                            if ((keyIndex = Input.keyIndex()) < 0) {
                                keyIndex = 0;
                            }
                            Animation keyText;
                            ImageDrawer.drawPlainText(120 - (ImageDrawer.textWidth(keyText = ImageDrawer.textFor(keyIndex, 1), 2) / 2), 204, keyText, 2);
                        }
                        // Key 1 counts only while 2048 is not held. stateTime is zeroed so the
                        // 900-ms slide up to y 5 starts from 0, and the screen changes when the
                        // panel arrives.
                        if (isKeyPressed(1) && !isKeyHeld(2048)) {
                            stateTime = 0;
                            subState = 2;
                        }
                        break;
                    }
                    case 2: {
                        int panelTop = interpolateValue(4, 126, 5, stateTime, 900);
                        drawSlotPanel(120, panelTop);
                        if (panelTop == 5) {
                            setScreenState(1, 0, -1);
                        }
                        break;
                    }
                    default:
                        break;
                }
                renderFrame();
                return;
            default:
                renderFrame();
                return;
        }
    }

    private static void drawSlotPanel(int x, int y) {
        loadImage(665);
        drawSprite(665, 120, y);
        ImageDrawer.drawText(104, y + 28, getSprite(13), 3, 40);
        ImageDrawer.drawText(120, y + 48, getSprite(14), 4, 33);
    }

    /**
     * Lists the three slots that loadAssets built and draws the chosen slot's detail box below the
     * list, from listTop down to y 297. Choice 0 moves to screen state 6.
     */
    private static void loadPageSlots() {
        updateBlinkTimer();
        updateTiming();
        drawBackdrop();
        drawHeader(234);
        selectedPage = selectFromList(26, 35, 188, 0, slotIconsA, slotCounts, 5000, 8, -1, -1);
        // listTop is the list's measured height plus 16 below y 35, less twice the height of tile
        // 0.
        int listTop = 35 + ((computeStage(slotIconsA, slotCounts, false) + 16) - (2 * getTileHeight(0)));
        drawItemAt(26, listTop, 188, 297 - listTop, slotIconsB[selectedPage], 1);
        if (pickActiveIndex(-1, 0) == 0) {
            setScreenState(6, 0, 3);
        }
        renderFrame();
    }

    /**
     * Every slot starts with icons 278/279 and count -1. The loop then copies the entries flagged
     * in boolFlagsA, in ascending order, into the next free slot with count 2 + level. For
     * example, flags at 4 and 9 fill slots 0 and 1, and slot 2 keeps its defaults.
     */
    private static void loadAssets() {
        int bank = 4;
        ImageDrawer.open(4);
        slotIconsB = new short[3];
        slotIconsA = new short[3];
        slotCounts = new int[3];
        for (int slot = 0; slot < 3; slot++) {
            slotIconsA[slot] = 278;
            slotIconsB[slot] = 279;
            slotCounts[slot] = -1;
        }
        slotLevels = loadBytes((short) 13907);
        slotWidths = loadShorts((short) 14453);
        slotNames = loadShorts((short) -11209);
        if (flagCount > 0) {
            int filled = 0;
            for (int index = 0; index < 15; index++) {
                if (boolFlagsA[index]) {
                    slotIconsA[filled] = slotWidths[index];
                    slotIconsB[filled] = slotNames[index];
                    slotCounts[filled] = 2 + slotLevels[index];
                    filled++;
                }
            }
        }
        loadImageRange(2, 4);
        initTiming();
    }

    /**
     * Undoes loadAssets: it releases the same image range 2-4, drops the three tables, closes bank
     * 4, clears caches and then collects garbage twice.
     */
    private static void unloadAssets() {
        unloadImageRange(2, 4);
        slotLevels = null;
        slotWidths = null;
        slotNames = null;
        int bank = 4;
        ImageDrawer.close(4);
        resetCaches();
        collectGarbage();
        collectGarbage();
    }

    /**
     * Reads the text, row height and slider values that selectSlot prepared. A wrapped text block
     * starts at y 41 with a rule below it, followed by a side-type row and a right-type row. Each
     * row has a sprite with text to its right, and the whole pair is centred on x 120.
     */
    private static void drawPairRow() {
        updateTiming();
        updateBlinkTimer();
        activeSprites[0] = slotImageA;
        drawFrame(-50);
        byte leftType = getFlagBits(selectedSlot2, 2);
        byte rightType = getFlagBits(selectedSlot2, 3);
        int leftSprite = sideLevelsB[leftType];
        short leftH = entryC[leftSprite];
        int rightSprite = sideLevelsA[rightType];
        short rightH = entryC[rightSprite];
        int leftSprite2 = sideLevelsB[leftType];
        short leftW = entryB[leftSprite2];
        int rightSprite2 = sideLevelsA[rightType];
        short rightW = entryB[rightSprite2];
        Animation leftText = getSprite(iconIds[leftType]);
        Animation rightText = getSprite(pathY[rightType]);
        // rowWidth covers the wider of the two sprite-plus-text rows plus 3, and rowX centres it.
        // Both texts start maxW + 6 to the right, so they line up.
        int rowWidth = Math.max(leftW + ImageDrawer.textWidth(leftText, 1), rightW + ImageDrawer.textWidth(rightText, 1)) + 3;
        int maxH = Math.max(leftH, rightH);
        int maxW = Math.max(leftW, rightW);
        int rowX = 120 - (rowWidth >> 1);
        ImageDrawer.drawWrapped(slotImageB, panelBaseId, 190, panelCols, 0, slotRowH, 120, 41, 17);
        int ruleY;
        // The rule sits 6 px below the wrapped block, whose height is its line count times
        // slotRowH.
        drawHorizontalRule(ruleY = 41 + (ImageDrawer.lineCount(panelCols) * slotRowH) + 6);
        // Adding maxH - h bottom-aligns the sprites. For example, heights 10 and 16 draw the
        // shorter sprite 6 px lower.
        int leftY = ruleY + 6 + (maxH - leftH);
        drawSprite(sideLevelsB[leftType], rowX, leftY);
        int leftTextY = leftY + leftH;
        ImageDrawer.drawText(rowX + maxW + 6, leftTextY, leftText, 1, 36);
        int rightY = leftTextY + 3 + (maxH - rightH);
        drawSprite(sideLevelsA[rightType], rowX, rightY);
        int rightTextY = rightY + rightH;
        ImageDrawer.drawText(rowX + maxW + 6, rightTextY, rightText, 1, 36);
        int secondRuleY = rightTextY + 6;
        drawHorizontalRule(secondRuleY);
        int captionY = secondRuleY + 16 + 2;
        ImageDrawer.drawText(120, captionY, getSprite(206), 0, 33);
        int sliderY = captionY + 3;
        drawSlider(31, sliderY, 179, 1, slotSizeA, 15, slotExtraA, slotTopA);
        // The second slider sits hudSpacing[1] + 3 = 21 px below the first.
        int sliderY2 = sliderY + hudSpacing[1] + 3;
        drawSlider(31, sliderY2, 179, 1, slotSizeB, 15, slotExtraB, slotTopB);
        int rowGap = hudSpacing[1];
        // Choice 0 leaves for screen state 18.
        if (pickActiveIndex(-1, 0) == 0) {
            setScreenState(18, 0, 3);
        }
        renderFrame();
    }

    /**
     * Prepares everything drawPairRow reads for one slot: slider tops, sizes and status codes for
     * both variants, the wrapped description, and the formatted header.
     */
    private static void selectSlot(int slot) {
        selectedSlot2 = slot;
        slotTopA = lookupTopValue(0, selectedSlot2, false);
        slotTopB = lookupTopValue(0, selectedSlot2, true);
        // Any positive ratio is replaced by 100 << 16, so the slider shows full. Zero or negative
        // results are kept. For example, 3 << 16 becomes 100 << 16.
        if ((slotSizeA = computeRatio(0, selectedSlot2, false)) > 0) {
            int percent = 100;
            slotSizeA = 100 << 16;
        }
        slotExtraA = getStatusCode(selectedSlot2, false);
        if ((slotSizeB = computeRatio(0, selectedSlot2, true)) > 0) {
            int percent = 100;
            slotSizeB = 100 << 16;
        }
        slotExtraB = getStatusCode(selectedSlot2, true);
        byte rowType = getFlagBits(selectedSlot2, 1);
        // rowTypes holds seven distinct values, so at most one index matches. With no match,
        // slotImageB and slotRowH keep their previous values.
        for (int index = 0; index < rowTypes.length; index++) {
            if (rowType == rowTypes[index]) {
                slotRowH = ImageDrawer.wrap(slotImageB = ImageDrawer.concat(getSprite(panelBaseId), getSprite(rowIds[index]).toString()), panelBaseId, 190, panelCols);
            }
        }
        // Template 205 is filled with two parts: the text for the slot's row limit and the
        // colorIndex text chosen by flag bits 4.
        Animation[] parts = new Animation[2];
        parts[0] = ImageDrawer.textById(getRowLimit(selectedSlot2));
        parts[1] = ImageDrawer.textById(colorIndex[getFlagBits(selectedSlot2, 4)]);
        slotImageA = ImageDrawer.format(getSprite(205), parts);
        // initTiming also ends loadAssets, while updateTiming runs at the start of drawPairRow and
        // loadPageSlots.
        initTiming();
    }
}

/*
 * Draws one full frame of the game onto a 320 by 240 canvas, layer by layer: the tile map, then
 * the map objects, then the HUD panels, then the overlay of the active minigame. The map is not
 * drawn tile by tile each frame: it is cut into 89-pixel square chunks, each rendered once into
 * one of twenty cached images, and those images are reused until evicted. Map objects are drawn in
 * the order held in drawOrder, which is re-sorted only when bit 0 of dirtyFlags is set. Most
 * positions are 16.16 fixed point and are shifted right by 16 to get pixels. The minigame overlay
 * is chosen by minigame and then by that game's own state field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field is static, so drawScene works on one shared set of game state no matter how many
 * Device objects exist.
 */
public final class Device extends GameCanvas implements Runnable {
    private static Device instance;
    public static int state = 0;
    public static Graphics graphics;
    private static int tickCount = 0;
    /**
     * Camera position in 16.16 fixed point; drawScene takes the pixel with >> 16, so 0x00A48000 is
     * pixel 164.
     */
    private static int cameraX;
    private static int cameraY;
    private static boolean paused;
    private static short selectedTextId;
    private static int scrollOffset;
    public static byte[] saveData;
    private static byte[] progress;
    public static byte mode;
    public static byte nextMode;
    public static byte mapIndex;
    /**
     * Map size in cells; tile lookups use row * mapColumns + column, and the byte type limits both
     * to 127.
     */
    private static byte mapColumns = 0;
    private static byte mapRows = 0;
    private static int backgroundColor;
    /**
     * One int per map cell, row-major. Each 16-bit half is a layer: bits 0-9 hold a 1-based tile
     * number (0 means empty), bits 10-11 the tileset, and bits 14-15 the transform.
     */
    private static int[] tileMap;
    /**
     * Per tileset, the first tile number it covers; drawScene subtracts it and adds the matching
     * tilesetImageIds entry to get an image id.
     */
    private static short[] tilesetFirstIds = new short[3];
    private static short[] tilesetImageIds = new short[3];
    public static int score;
    /**
     * World pixel of the top-left corner of the chunk held in each of the 20 cache slots; slot k
     * draws as image 11500 + k.
     */
    private static int[] chunkX;
    private static int[] chunkY;
    /**
     * The chunkFrame value at which each slot was last drawn; the slot with the smallest value is
     * overwritten on a cache miss.
     */
    private static int[] chunkLastUse;
    private static int chunkFrame;
    public static short currentTextId;
    /**
     * drawScene reads only index 1, which sets the gap between the two stat bars.
     */
    private static final int[] BAR_OFFSETS = {12, 18};
    /**
     * Image ids laid out left to right in the menu bar when the matching menuTextVisible entry is
     * set, each advancing by its menuTextWidths entry plus 6.
     */
    private static short[] menuTexts = {2969, 2970, 2971};
    private static short[] menuTextWidths = {20, 20, 17};
    private static boolean[] menuTextVisible = new boolean[3];
    private static byte menuBarState;
    /**
     * menuBarY and menuBarWidth are 16.16 fixed point.
     */
    private static int menuBarY;
    private static int menuBarWidth = 0;
    private static short[] hudIcons = {2972, 2973, 2974, 2975, 2976, 2977, 2978, 2979, 2980, 2981};
    private static int hudTop;
    private static int hudBottom;
    private static int statPanelTimer;
    private static int statIndex;
    private static int statImageTop;
    private static int statImageBottom;
    private static int statImageTopHeight;
    private static int statImageTopX;
    private static int statImageBottomX;
    private static int statImagesHeight;
    private static int statPanelDivider;
    private static int statBarWidth;
    private static int statBarX;
    private static int statPanelWidth;
    private static int statPanelHeight;
    /**
     * The stat panel keeps drawing while its 16.16 size differs from these targets, and shows its
     * contents only once both match.
     */
    private static int statPanelTargetWidth;
    private static int statPanelTargetHeight;
    private static short statLabel;
    private static short statBarValue;
    private static short statBarBonusValue;
    private static int statBarScale;
    /**
     * 16.16 width of the icon bar; the bar is drawn while it differs from iconBarTargetWidth even
     * with no icons.
     */
    private static int iconBarWidth;
    private static int iconBarTargetWidth;
    private static boolean shadeActive;
    /**
     * 16.16 height of the bands left unshaded at the top and bottom of the screen.
     */
    private static int shadeHeight;
    public static byte difficulty;
    public static int hudCount;
    private static short[][] statValues;
    private static short[] statLabels;
    private static int[] statThresholds;
    private static int[] bonusThresholds;
    public static int objectCount;
    public static int staticObjectCount;
    private static short[] objectExtents;
    private static short[] objectFlags;
    /**
     * 16.16 positions read by the draw-order sort; objectPixelX and objectPixelY hold the pixel
     * positions used for drawing.
     */
    public static int[] objectX;
    public static int[] objectY;
    private static boolean[] objectLinked;
    public static short[] objectPixelX;
    public static short[] objectPixelY;
    /**
     * Packed size per object, with width in the low byte and height in the high byte, both in
     * pixels.
     */
    private static short[] objectSizes;
    private static short[] objectDefIndex;
    private static short[] objectKinds;
    private static short[] objectGraphics;
    private static Animation[] objectAnimations;
    /**
     * Object ids in drawing order; the first negative entry ends the list for both the sort and
     * the draw loop.
     */
    private static short[] drawOrder;
    /**
     * Bit 0 asks drawScene to re-sort drawOrder; drawScene clears the bit once the sort pass is
     * done.
     */
    public static int dirtyFlags;
    private static short[] objectDefs;
    /**
     * Up to ten keys of the form (id & 0xfff) | (mapIndex + 1) << 12, matched by index with
     * linkedAnimations.
     */
    private static int[] linkedKeys;
    private static Animation[] linkedAnimations;
    /**
     * Position in drawOrder where re-sorting begins; entries before it keep their place.
     */
    private static short drawOrderStart;
    public static Unit[] players;
    public static byte inputMode;
    public static byte menuMode;
    public static ScriptInterpreter[] items;
    private static short[] hudIconIds;
    public static short[] textIds;
    private static byte hudIconCount;
    private static int gaugeWidth;
    private static int gaugeCenterX;
    private static int gaugePanelX;
    private static int gaugePanelY;
    private static int gaugePanelWidth;
    private static int gaugePanelHeight;
    private static Tween leftMarkerX;
    private static Tween leftMarkerY;
    private static Tween rightMarkerX;
    private static Tween rightMarkerY;
    private static Tween gaugeScroll;
    private static int[] leftMarkerImages;
    private static int[] rightMarkerImages;
    /**
     * Indexed by gaugeLevel; minus gaugeRowOffset it gives the first gaugeMarks entry shown in the
     * mark row.
     */
    private static final int[] gaugeRowStarts;
    private static int gaugeRowOffset;
    private static boolean[] gaugeMarks;
    private static int gaugeMax;
    private static int gaugeLevel;
    private static int gaugeGameState;
    private static int gaugeValue;
    private static boolean gaugeGameWon;
    private static Tween pointerAnchorY;
    private static Tween pointerAnchorX;
    private static Animation[] gaugeEffects;
    private static int gaugeEffectIndex;
    private static int gaugeEffectY;
    private static int pointerOffsetX;
    private static int pointerOffsetY;
    private static int duelTextWidth;
    private static int duelBarY;
    private static int duelPanelX;
    private static int duelPanelY;
    private static int duelPanelWidth;
    private static int duelPanelHeight;
    private static int duelControlsY;
    private static int duelControlsHeight;
    private static int duelTextTo;
    private static int duelResultX;
    private static int duelResultY;
    private static int duelResultWidth;
    private static int duelResultHeight;
    private static int duelLeftButtonX;
    private static int duelRightButtonX;
    private static Tween duelPower;
    private static Tween duelMarkerX;
    private static int duelTrackX;
    private static int duelBarX;
    private static int duelBarWidth;
    private static int duelTrackLength;
    private static int duelGameState;
    private static boolean duelLeftPressed;
    private static boolean duelRightPressed;
    private static TextBuffer duelText;
    private static int duelTextLineCount;
    private static int duelTextFont;
    private static int duelTextFrom;
    private static int duelOpponent;
    private static int duelResultTimer;
    private static int rowPanelX;
    private static int rowPanelY;
    private static int rowPanelWidth;
    private static int rowPanelHeight;
    private static int rowHighlightY;
    private static int rowItemsY;
    private static int rowItemCount;
    private static int[] rowItemX;
    private static short[] rowItemImages;
    private static int rowCursorX;
    private static int rowCursorY;
    private static int rowCursorImage;
    private static int rowBlinkTimer;
    private static boolean rowHighlightShown;
    private static boolean rowGameWon;
    private static int rowGameState;
    private static int rowGameTimer;
    private static boolean gridGameWon;
    private static int gridGameState;
    private static int pickPanelX;
    private static int pickPanelY;
    private static int pickPanelWidth;
    private static int pickPanelHeight;
    private static int pickImageX;
    private static int pickImageY;
    private static int[] pickImages;
    private static boolean pickGameWon;
    private static int pickGameState;
    /**
     * Chooses the overlay: 0 row, 1 pick, 2 grid, 3 gauge, 4 duel; any other value draws no
     * overlay.
     */
    public static int minigame;
    /**
     * Sizes indexed by image id; drawScene writes 89 for the chunk images 11500 to 11519 and reads
     * them when culling static images.
     */
    private static short[] imageWidths;
    private static short[] imageHeights;

    /**
     * Paints the layers in a fixed order, so each later layer covers the earlier ones: cached map
     * chunks, sorted objects, counter panel, menu bar, stat panel, icon bar, shade, minigame
     * overlay.
     */
    private static void drawScene() {
        resetClip();
        int viewX = cameraX >> 16;
        int viewY = cameraY >> 16;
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
            refreshImages();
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
                    int chunkWidth = 89;
                    int chunkHeight = 89;
                    int top = chunkTop;
                    int left = chunkLeft;
                    // A negative backgroundColor skips the clear, so the buffer keeps whatever it
                    // held under transparent tiles.
                    if (backgroundColor >= 0) {
                        int color = backgroundColor;
                        graphics.setColor(color);
                        fillRect(0, 0, 320, 240);
                    }
                    int[] tiles = tileMap;
                    short[] firstIds = tilesetFirstIds;
                    short[] imageIds = tilesetImageIds;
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
                                    int localTile;
                                    // Example: a low half of 0x0405 gives tile 5, stored as 4, in
                                    // tileset 1, so the image is 4 - tilesetFirstIds[1] +
                                    // tilesetImageIds[1], drawn untransformed.
                                    int imageId = (localTile = tile - firstIds[tileset]) + imageIds[tileset];
                                    int transform;
                                    // Transforms 1 to 3 pass the flag and angle shown, with x
                                    // shifted by the tile width 16, y by the tile height 8, or
                                    // both, so the tile stays in its cell.
                                    switch (transform = (cell & 0xc000) >> 14) {
                                        case 0:
                                            drawImage(imageId, tileX, tileY);
                                            break;
                                        case 1:
                                            drawImageTransformed(imageId, tileX + 16, tileY, true, 0);
                                            break;
                                        case 2:
                                            drawImageTransformed(imageId, tileX, tileY + 8, true, 180);
                                            break;
                                        case 3:
                                            drawImageTransformed(imageId, tileX + 16, tileY + 8, false, 180);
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
                drawImage(slot + 11500, chunkX[slot] - viewX, chunkY[slot] - viewY);
                chunkLastUse[slot] = chunkFrame;
            }
        }
        // Advanced once per frame, so every chunk drawn in this frame shares the same stamp.
        chunkFrame++;
        if ((dirtyFlags & 1) != 0) {
            // re-sort the draw order so overlapping objects are drawn back to front
            short[] order = drawOrder;
            short[] flags = objectFlags;
            int[] posX = objectX;
            int[] posY = objectY;
            short[] sizes = objectSizes;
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
        short[] pixelX = objectPixelX;
        short[] pixelY = objectPixelY;
        short[] extents = objectExtents;
        short[] flags = objectFlags;
        short[] kinds = objectKinds;
        short[] graphicIds = objectGraphics;
        boolean[] linked = objectLinked;
        short[] defs = objectDefs;
        short[] defIndex = objectDefIndex;
        Animation[] animations = objectAnimations;
        Unit[] units = players;
        int scrollX = cameraX >> 16;
        int scrollY = cameraY >> 16;
        int count = objectCount;
        int staticCount = staticObjectCount;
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
                        if (animations[graphic].isVisible(screenX, screenY)) {
                            // A linked object is drawn only by the linkedAnimations entry whose
                            // key matches; if none of the ten match, it is skipped. Id 5 on
                            // mapIndex 2 gives key 5 | 3 << 12 = 12293.
                            if (linked[id]) {
                                int key = id & 0xfff | mapIndex + 1 << 12;
                                int k = 0;
                                while (true) {
                                    if (k >= 10) {
                                        continue objects;
                                    }
                                    if (linkedKeys[k] == key) {
                                        linkedAnimations[k].draw(screenX, screenY, (objectFlag & 8) != 0);
                                        continue objects;
                                    }
                                    k++;
                                }
                            }
                            // Bit 0x40 of the sixth short of the object's definition selects
                            // drawLinked, which is passed 3356 and the same key form as above.
                            if ((defs[defIndex[id] + 5] & 0x40) != 0) {
                                animations[graphic].drawLinked(screenX, screenY, (objectFlag & 8) != 0, null, 3356, id & 0xfff | mapIndex + 1 << 12);
                            } else {
                                animations[graphic].draw(screenX, screenY, (objectFlag & 8) != 0);
                            }
                        }
                    } else {
                        boolean flipped = (objectFlag & 8) != 0;
                        short width;
                        // When flipped, the anchor is mirrored: width 40 with anchor 10 becomes
                        // 30.
                        int halfWidth = (width = imageWidths[graphic]) >> 1;
                        int halfHeight = imageHeights[graphic] >> 1;
                        int anchorX = getImageAnchorX(graphic);
                        if (flipped) {
                            anchorX = width - anchorX;
                        }
                        int centerX = screenX - anchorX + halfWidth;
                        int centerY = screenY - getImageAnchorY(graphic) + halfHeight;
                        // Draws only if the image rectangle, found from its center and half sizes,
                        // touches the screen. Width 40, anchor 10 and screenX -25 give centerX
                        // -15, and 15 <= 20, so it is drawn.
                        if ((centerX < 0 ? -centerX <= halfWidth : centerX - 320 < halfWidth) && (centerY < 0 ? -centerY <= halfHeight : centerY - 240 < halfHeight)) {
                            drawImageTransformed(graphic, screenX, screenY, flipped, 0);
                        }
                    }
                } else {
                    Unit unit;
                    // Empty unit slots are skipped. Units are culled with margins of 32 pixels
                    // sideways and 80 vertically, so screenX from -31 to 351 passes.
                    if ((unit = units[id - staticCount]) != null
                            && ((screenX >= 0 ? screenX - 320 : -screenX) < 32 && (screenY >= 0 ? screenY - 240 : -screenY) < 80)) {
                        unit.render(screenX, screenY);
                    }
                }
            }
        }
        resetClip();
        // The counter panel sits at the top right, one doubled margin below hudTop. hudBottom
        // records its lower edge plus one margin.
        int margin = getMargin(0) << 1;
        int panelY = hudTop + margin;
        // The height works out to 11, so the text is centered at panelY + 5.
        int panelHeight = Math.max(6, 7) + 4;
        int textY = panelY + (panelHeight >> 1);
        TextBuffer countText;
        // Width is the count text width in font 2 plus 13; a 30-pixel text gives 43 and panelX =
        // 277 - margin.
        int panelWidth = TextDrawer.getWidth(countText = TextDrawer.getText(134, hudCount), 2) + 7 + 6;
        int panelX;
        drawPanel(panelX = 320 - panelWidth - margin, panelY, panelWidth, panelHeight, 0);
        hudBottom = panelY + panelHeight + getMargin(0);
        TextDrawer.drawText(panelX + 2, textY, countText, 2, 6);
        drawImage(2965, panelX + panelWidth - 2, panelY + 2);
        // Menu bar state 2 hides the bar.
        if (menuBarState != 2) {
            int barY = menuBarY >> 16;
            int widthFixed;
            int barWidth = (widthFixed = menuBarWidth) >> 16;
            int barX;
            // Shift binds looser than minus, so this is (320 - barWidth) >> 1, which centers the
            // bar; width 200 gives x 60.
            int fillX = barX = 320 - barWidth >> 1;
            drawImage(2966, barX, barY);
            drawFrame(barX, barY, barWidth, 34);
            // The do-while always lays at least one 4-pixel fill piece, even at zero width. The
            // last piece may run past the bar width.
            do {
                drawImage(2968, fillX, barY);
                fillX += 4;
            } while (fillX < barX + barWidth);
            int itemX = barX;
            // Only visible texts advance itemX, so hidden entries leave no gap.
            for (int k = 0; k < 3; k++) {
                if (menuTextVisible[k]) {
                    drawImage(menuTexts[k], itemX, barY + 17);
                    itemX += menuTextWidths[k] + 6;
                }
            }
            resetClip();
            drawImage(2967, barX + barWidth, barY);
        }
        // The panel stays on screen while it resizes toward its target, even after the timer runs
        // out or statIndex goes negative.
        if (statPanelTimer > 0 && statIndex >= 0 || statPanelWidth != statPanelTargetWidth || statPanelHeight != statPanelTargetHeight) {
            int heightFixed;
            int height = (heightFixed = statPanelHeight) >> 16;
            int widthFixed;
            int width = (widthFixed = statPanelWidth) >> 16;
            int left = 320 - width;
            // Nothing is drawn when both the width and height are zero.
            if (height != 0 || width != 0) {
                drawPanel(left, 0, width, height, 0);
                drawPanelSection(left, 0, statPanelDivider, height, 1, false);
                // contents only once the panel has finished resizing
                if (statPanelWidth == statPanelTargetWidth && statPanelHeight == statPanelTargetHeight) {
                    graphics.setColor(14269252);
                    drawLine(left + statPanelDivider, 0, left + statPanelDivider, height);
                    // Centers the two stacked images vertically inside the panel, with the second
                    // 2 pixels below the first.
                    int imageY = 0 + (height - statImagesHeight >> 1) + 2;
                    drawImage(statImageTop, statImageTopX, imageY);
                    int secondY = imageY + (2 + statImageTopHeight);
                    drawImage(statImageBottom, statImageBottomX, secondY);
                    int index = statIndex;
                    int offset = 0;
                    int labelIndex = 0;
                    short value = statValues[0][index];
                    short bonus = statValues[1][index];
                    int[] thresholds = statThresholds;
                    short compared = value;
                    // A positive bonus switches to bonusThresholds and starts the label index at
                    // 5. The index then adds one for each threshold reached: thresholds {10, 20,
                    // 30} with value 25 give label 2.
                    if (bonus > 0) {
                        labelIndex = 5;
                        thresholds = bonusThresholds;
                        compared = bonus;
                    }
                    for (int k = 0; k < thresholds.length; k++) {
                        if (compared >= thresholds[k]) {
                            labelIndex++;
                        }
                    }
                    statLabel = statLabels[labelIndex];
                    drawLabel(statBarX, 2, statBarWidth, 12, statLabel, 0);
                    // The scale and both bar values are stored in fields, so they hold the last
                    // values drawn.
                    statBarScale = getStatBarScale(statIndex, false);
                    statBarValue = getStatBarValue(0, statIndex, false);
                    drawBar(statBarX, 16, statBarWidth, 1, getStatBarMax(0, statIndex, false), 15, statBarScale, statBarValue);
                    // The second bar sits at 16 + 18 + 2 = 36 and is drawn with scale 1.
                    int barY = 16 + BAR_OFFSETS[1];
                    barY += 2;
                    statBarBonusValue = getStatBarValue(0, statIndex, true);
                    drawBar(statBarX, barY, statBarWidth, 1, getStatBarMax(0, statIndex, true), 15, 1, statBarBonusValue);
                    int barGap = BAR_OFFSETS[1];
                }
            }
        }
        // Drawn while icons exist or while the width still differs from its target.
        if (hudIconCount != 0 || iconBarWidth != iconBarTargetWidth) {
            int widthFixed;
            int width = (widthFixed = iconBarWidth) >> 16;
            drawPanel(0, 0, width, 28, 0);
            drawFrame(0, 0, width, 28);
            int offset = 0;
            int iconX = 2;
            for (int k = 0; k < hudIconCount; k++) {
                int index = k;
                short iconId = hudIconIds[index];
                // Only the first icon checks items[0].getStatus(). A differing status of -4
                // replaces the icon with the -4 one.
                if (index == 0) {
                    short status = items[0].getStatus();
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
                    int frame;
                    // The first slot uses frame 2963 and is 33 pixels wide; the others use 2964
                    // and are 26 wide.
                    drawImage(frame = k == 0 ? 2963 : 2964, iconX, 2);
                    drawImage(hudIcons[iconIndex], iconX + 12, 14);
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
        if (shadeActive) {
            int height = shadeHeight >> 16;
            shadeRect(0, height, 320, 240 - (height << 1));
        }
        // Each minigame picks what to draw from its own state field; states not listed draw
        // nothing for that game.
        minigames: switch (minigame) {
            case 0:
                switch (rowGameState) {
                    case 0:
                    case 6:
                        drawPanel(rowPanelX, rowPanelY, rowPanelWidth, rowPanelHeight, 0);
                        break;
                    case 1:
                        // Dialog 204 is shown with text 142 and a second text chosen by
                        // rowGameWon.
                        if (rowGameWon) {
                            drawDialog(204, 142, 592);
                            break;
                        }
                        drawDialog(204, 142, 161);
                        break;
                    case 2:
                        drawPanel(rowPanelX, rowPanelY, rowPanelWidth, rowPanelHeight, 0);
                        drawRowGameBoard();
                        for (int k = 0; k < rowItemCount; k++) {
                            drawImage(rowItemImages[k], rowItemX[k], rowItemsY);
                        }
                        drawImage(rowCursorImage, rowCursorX, rowCursorY);
                        // The highlight over the cursor shows only while rowHighlightShown is set
                        // and rowBlinkTimer is below 250.
                        if (rowHighlightShown && rowBlinkTimer < 250) {
                            drawImage(3458, rowCursorX, rowHighlightY);
                        }
                        break;
                    case 4:
                        if (rowGameWon) {
                            drawDialog(204, 587, 589);
                            break;
                        }
                        drawDialog(204, 587, 588);
                        break;
                    case 5:
                        drawPanel(rowPanelX, rowPanelY, rowPanelWidth, rowPanelHeight, 0);
                        drawRowGameBoard();
                        // The board is drawn at once, but the closing dialog appears only after
                        // rowGameTimer exceeds 1500.
                        if (rowGameTimer > 1500) {
                            drawDialog(204, 590, 591);
                        }
                        return;
                    default:
                        break;
                }
                break;
            case 1:
                switch (pickGameState) {
                    case 0:
                    case 9:
                        drawPanel(pickPanelX, pickPanelY, pickPanelWidth, pickPanelHeight, 0);
                        break minigames;
                    case 2:
                        if (pickGameWon) {
                            drawDialog(204, 144, 598);
                            break minigames;
                        }
                        drawDialog(204, 144, 163);
                        break minigames;
                    case 4:
                    case 5:
                        {
                            drawPanel(pickPanelX, pickPanelY, pickPanelWidth, pickPanelHeight, 0);
                            drawPickGameBoard();
                            // Image 0 is used in state 4 and image 2 in state 5.
                            int imageIndex = 0;
                            if (pickGameState == 7) {
                                imageIndex = 1;
                            }
                            if (pickGameState == 5) {
                                imageIndex = 2;
                            }
                            drawImage(pickImages[imageIndex], pickImageX, pickImageY);
                            break minigames;
                        }
                    case 6:
                        if (pickGameWon) {
                            drawDialog(204, 593, 595);
                            break minigames;
                        }
                        drawDialog(204, 593, 594);
                        break minigames;
                    case 7:
                        // The dialog waits until player 0's animation has finished.
                        if (players[0].anim.isFinished()) {
                            drawDialogAligned(204, 596, 597, 17);
                            break minigames;
                        }
                        break;
                    case 8:
                        drawPanel(pickPanelX, pickPanelY, pickPanelWidth, pickPanelHeight, 0);
                        drawPickGameBoard();
                        drawDialog(204, 593, 594);
                        break;
                    default:
                        break minigames;
                }
                return;
            case 2:
                switch (gridGameState) {
                    case 0:
                    case 7:
                        // drawGridGame gets false in states 0 and 7 and true in state 2.
                        drawGridGame(false);
                        break;
                    case 1:
                        if (gridGameWon) {
                            drawDialog(204, 143, 604);
                            break;
                        }
                        drawDialog(204, 143, 162);
                        break;
                    case 2:
                        drawGridGame(true);
                        break;
                    case 4:
                        if (gridGameWon) {
                            drawDialog(204, 599, 601);
                            break;
                        }
                        drawDialog(204, 599, 600);
                        break;
                    case 6:
                        drawDialog(204, 602, 603);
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
                    switch (gaugeGameState) {
                        case 2:
                            if (gaugeGameWon) {
                                drawDialog(204, 140, 610);
                                break minigames;
                            }
                            drawDialog(204, 140, 159);
                            break minigames;
                        case 3:
                        case 4:
                        case 9:
                            {
                                drawPanel(gaugePanelX, gaugePanelY, gaugePanelWidth, gaugePanelHeight, 0);
                                int rowBottom = bottom;
                                int maxValue = gaugeMax;
                                int currentValue = gaugeValue;
                                int maxCopy = gaugeMax;
                                // The mark box is 37 by 20, centered on gaugeCenterX.
                                int left = gaugeCenterX - 18;
                                int right = gaugeCenterX + 18;
                                int boxTop = rowBottom - 20;
                                int markY = rowBottom - 10;
                                graphics.setColor(0);
                                drawRect(left, boxTop, 37, 20);
                                drawFrame(left, boxTop, 37, 20);
                                // Marks are drawn 34 pixels apart, offset by gaugeScroll. At least
                                // one is drawn, and drawing stops at the box's right edge or at
                                // the end of gaugeMarks.
                                int markX = left + gaugeScroll.getValue();
                                int markIndex = gaugeRowStarts[gaugeLevel] - gaugeRowOffset;
                                int markImage = 3496;
                                do {
                                    if (gaugeMarks[markIndex]) {
                                        markImage = 3495;
                                    }
                                    drawImage(markImage, markX + 3, markY);
                                    markX += 34;
                                    markIndex++;
                                } while (markX < right && markIndex < gaugeMarks.length);
                                resetClip();
                                bottom -= 23;
                                int gaugeBottom = bottom;
                                // Remaining share in 16.16: gaugeMax 200 with value 50 gives
                                // 49152, so a 94-pixel inner width fills 70. gaugeMax must be
                                // nonzero, or the division throws ArithmeticException.
                                int fill = 65536 * (gaugeMax - gaugeValue) / gaugeMax;
                                int innerWidth = gaugeWidth - 6;
                                int gaugeTop = gaugeBottom - 16;
                                int gaugeLeft = gaugeCenterX - innerWidth / 2;
                                graphics.setColor(46029);
                                fillRect(gaugeLeft, gaugeTop, innerWidth * fill / 65536, 16);
                                graphics.setColor(0);
                                drawRect(gaugeLeft, gaugeTop, innerWidth, 16);
                                bottom -= 19;
                                int pointerY = bottom;
                                drawImageAnchored(gaugeCenterX + pointerOffsetX, pointerY + pointerOffsetY, pointerAnchorX.getValue(), pointerAnchorY.getValue(), 3475);
                                if (gaugeEffectIndex != -1) {
                                    gaugeEffects[gaugeEffectIndex].drawAt(gaugeCenterX, gaugeEffectY);
                                }
                                // The marker frame comes from the marker's height above the
                                // pointer, with 42 pixels spanning all frames, clamped to valid
                                // indexes. With 4 frames, 21 pixels gives frame 2.
                                int leftStep = (pointerY - leftMarkerY.getValue()) * leftMarkerImages.length / 42;
                                int rightStep = (pointerY - rightMarkerY.getValue()) * rightMarkerImages.length / 42;
                                int leftFrame = Math.max(0, Math.min(leftMarkerImages.length - 1, leftStep));
                                int rightFrame = Math.max(0, Math.min(rightMarkerImages.length - 1, rightStep));
                                // The left marker is passed anchor x 0 and the right one 65536,
                                // both with 32768 for y.
                                drawImageAnchored(leftMarkerX.getValue(), leftMarkerY.getValue(), 0, 32768, leftMarkerImages[leftFrame]);
                                drawImageAnchored(rightMarkerX.getValue(), rightMarkerY.getValue(), 65536, 32768, rightMarkerImages[rightFrame]);
                                break minigames;
                            }
                        case 5:
                            // The dialog waits until player 0's animation has finished.
                            if (players[0].anim.isFinished()) {
                                drawDialog(204, 605, 606);
                                break minigames;
                            }
                            break;
                        case 6:
                            if (players[0].anim.isFinished()) {
                                drawDialog(204, 608, 609);
                                break minigames;
                            }
                            break;
                        case 7:
                            drawDialog(204, 605, 607);
                            break;
                        default:
                            drawPanel(gaugePanelX, gaugePanelY, gaugePanelWidth, gaugePanelHeight, 0);
                            break minigames;
                    }
                    return;
                }
            case 4:
                switch (duelGameState) {
                    case 0:
                        drawPanel(duelPanelX, duelPanelY, duelPanelWidth, duelPanelHeight, 0);
                        drawDuelBoard();
                        return;
                    case 2:
                        drawDialog(204, 141, 160);
                        return;
                    case 3:
                        {
                            drawPanel(duelPanelX, duelPanelY, duelPanelWidth, duelPanelHeight, 0);
                            drawDuelBoard();
                            int barY = duelBarY;
                            // Power is a 16.16 share: with a bar width of 100, 32768 fills 50
                            // pixels over the full-width base fill.
                            int power = duelPower.getValue();
                            int top = barY;
                            int filled = duelBarWidth * power / 65536;
                            graphics.setColor(16711680);
                            fillRect(duelBarX, top, duelBarWidth, 10);
                            graphics.setColor(65280);
                            fillRect(duelBarX, top, filled, 10);
                            int trackY = duelBarY;
                            int trackX = duelTrackX;
                            // Track layout: left end, a 52-pixel step, duelTrackLength 10-pixel
                            // pieces, the middle image, a 50-pixel step, the same number of
                            // pieces, then the right end. With a length of 3 the right end lands
                            // 162 pixels right of duelTrackX.
                            drawImage(3500, trackX, trackY);
                            trackX += 52;
                            for (int k = 0; k < duelTrackLength; k++) {
                                drawImage(3498, trackX, trackY);
                                trackX += 10;
                            }
                            drawImage(3499, trackX, trackY);
                            trackX += 50;
                            for (int k = 0; k < duelTrackLength; k++) {
                                drawImage(3498, trackX, trackY);
                                trackX += 10;
                            }
                            drawImage(3501, trackX, trackY);
                            // The marker sits a quarter of the controls height above
                            // duelControlsY, and the buttons a quarter below it.
                            drawImage(3497, duelMarkerX.getValue(), duelControlsY - duelControlsHeight / 4);
                            int leftImage = 3502;
                            // Pressed buttons swap to their alternate images.
                            if (duelLeftPressed) {
                                leftImage = 3504;
                            }
                            drawImage(leftImage, duelLeftButtonX, duelControlsY + duelControlsHeight / 4);
                            int rightImage = 3503;
                            if (duelRightPressed) {
                                rightImage = 3505;
                            }
                            drawImage(rightImage, duelRightButtonX, duelControlsY + duelControlsHeight / 4);
                            return;
                        }
                    case 4:
                        // The dialog waits until both player 0 and the opponent have finished
                        // animating.
                        if (players[0].anim.isFinished() && players[duelOpponent].anim.isFinished()) {
                            drawDialogAligned(204, 612, 614, 17);
                            return;
                        }
                        break;
                    case 5:
                        drawPanel(duelResultX, duelResultY, duelResultWidth, duelResultHeight, 0);
                        // The text, marker and buttons appear only once duelResultTimer reaches
                        // 450.
                        if (duelResultTimer >= 450) {
                            int textTop = duelResultY + 3;
                            TextDrawer.drawWrapped(duelText, duelTextFrom, duelTextTo, duelTextFont, 0, TextDrawer.textColor, duelTextWidth, textTop, 17);
                            // The marker goes below the wrapped text: the line count times the
                            // line height plus 13.
                            int markerY = textTop + (duelTextLineCount * TextDrawer.getLineHeight(duelTextFont) + 3 + 10);
                            drawImage(3497, duelMarkerX.getValue(), markerY);
                            // Math.max gives 43 here, so the buttons sit 46 pixels below the
                            // marker.
                            int buttonY = markerY + (3 + Math.max(35, 43));
                            drawImage(3515, duelLeftButtonX, buttonY);
                            drawImage(3516, duelRightButtonX, buttonY);
                        }
                        resetClip();
                        break;
                    case 8:
                        drawPanel(duelPanelX, duelPanelY, duelPanelWidth, duelPanelHeight, 0);
                        drawDuelBoard();
                        return;
                    default:
                        return;
                }
                break;
            default:
                return;
        }
    }
}

/*
 * Draws the UI text, panels and lists on the shared Graphics. Text too wide for its box scrolls
 * sideways using one of eight marquee slots keyed by text id. Text too tall for its panel either
 * scrolls upward by itself or is paged with keys, and both cases use one shared set of vertical
 * scroll fields. Panels are nine-piece sprite frames and tiled fills, chosen through the
 * menuLayout and menuTextIds tables. layoutItems draws rows of text ids, moves the shared
 * focusIndex on key presses and returns the row that was hit. resetFocus clears the focus, scroll
 * and marquee state, which otherwise carries over between frames and calls.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Canvas helpers that draw scrolling text, menus, item lists, panels and clipping.
// Used here, declared in other parts of this class:
//   private static boolean isKeyPressed(int)
//   private static void drawRectangle(int, int, int, int)
//   private static void drawSprite(int, int, int)
//   private static TextBuffer getText(int)
//   by name only: drawLine, setClipRect, setRgbColor, fillRect, drawMessageBox, resetCounters2, resetClip, fixedMul, selectTarget
public final class Device extends GameCanvas implements Runnable {

    private static Device instance;
    private static int cursorX = 0;
    private static int activeCount = 0;
    public static int tickCount = 0;
    private static int dragX = 0;
    public static Graphics graphics;
    private static int cameraY3;
    private static boolean dirty;
    private static int cameraY;
    private static int cameraY2;
    /**
     * When true, the confirm keys of layoutItems rows are ignored, while focus keys still move
     * focus.
     */
    private static boolean disabled = false;
    public static byte[] saveData;
    public static byte musicVolume;
    public static byte mode;
    public static short cursorX3;
    /**
     * Only its sign matters here: a positive value makes variant 3 menu rows draw their bottom
     * separator line.
     */
    private static int keyReleased;
    /**
     * drawPanelFrame and drawScrollingEntry pass this as the align argument of layoutText.
     */
    private static int defaultColor = TextRenderer.autoWidth;
    // Marquee slots: text id, current offset, phase, phase start time and maximum offset.
    private static int[] fileHandles = new int[8];
    /**
     * These arrays run parallel to the slot ids above and hold, per slot: the offset in 16.16
     * fixed point, the phase (0 waiting at the start, 2 scrolling, 1 waiting at the end), when the
     * phase or last step began, and the maximum offset in 16.16.
     */
    private static int[] fileSizes = new int[8];
    private static int[] fileOffsets = new int[8];
    private static long[] fileStamps = new long[8];
    private static int[] fileFlags = new int[8];
    /**
     * Index of the slot most recently claimed; it is advanced before use and wraps at 8, so once
     * all eight hold text the earliest claimed slot is reused first.
     */
    private static int fileCount = 0;
    /**
     * Scratch value holding the current text's overflow plus margin in pixels, set on each
     * scrolling draw.
     */
    private static int fileIndex = 0;
    /**
     * Clip rectangle saved by saveClip, as x, y, width and height.
     */
    private static int[] netBuffers = new int[4];
    /**
     * Index into the current entries array of the focused row, or -1 when layoutItems should give
     * focus to the first selectable row it reaches.
     */
    private static int focusIndex;
    /**
     * Index of the last row layoutItems recorded that could take focus or was locked; key mask 32
     * moves focus to it.
     */
    private static int netState;
    /**
     * Shared vertical scroll for one text at a time: the line offset for key paging (-1 until
     * first used), the pixel offset in 16.16 for auto-scroll, the phase start time, and the
     * auto-scroll phase, whose values mean the same as the marquee phases.
     */
    private static int netRetries;
    private static int netTimeout;
    private static long netStartTime;
    private static int netSequence;
    /**
     * Scroll arrows in drawTextFit are drawn only while this is true.
     */
    private static boolean blinkState;
    /**
     * Three frame sets of nine sprite ids each, laid out as a 3x3 grid in reading order: corners
     * at 0, 2, 6 and 8, edges at 1, 3, 5 and 7, and the centre fill at 4.
     */
    private static int[][] menuTextIds = {{3430, 3426, 3432, 3427, 3423, 3429, 3431, 3428, 3433}, {3430, 3426, 3432, 3427, 3425, 3429, 3431, 3428, 3433}, {3441, 3435, 3439, 3436, 3442, 3437, 3440, 3434, 3438}};
    /**
     * Left, middle and right tile sprites for variant 5 menu rows; the B set is used for the
     * selected row.
     */
    private static int[] menuCodesA = {3436, 3442, 3437};
    private static int[] menuCodesB = {3443, 3445, 3444};
    /**
     * One row per text kind: frame set, font, 0 for a one-line marquee or nonzero for laid-out
     * text, and the layoutText flags.
     */
    private static byte[][] menuLayout = {{1, 0, 0, 0}, {0, 0, 1, 0}, {0, 0, 1, 3}, {2, 1, 0, 0}, {2, 1, 1, 0}, {2, 1, 1, 0}};
    public static byte lives;
    public static int lives3;
    public static int[] actorX;
    public static short[] spriteY;
    public static byte bytesH;
    public static ScriptInterpreter[] items;
    public static int pendingSlot;
    public static boolean active;
    // Sprite sizes, indexed by sprite id.
    private static short[] imageWidths;
    private static short[] imageHeights;

    private static void setFocusIndex(int index) {
        focusIndex = index;
    }

    /**
     * Stores the current clip so restoreClip can put it back after a temporary clip; there is only
     * one saved slot, so save and restore pairs cannot nest.
     */
    private static void saveClip() {
        netBuffers[0] = graphics.getClipX();
        netBuffers[1] = graphics.getClipY();
        netBuffers[2] = graphics.getClipWidth();
        netBuffers[3] = graphics.getClipHeight();
    }

    private static void restoreClip() {
        setClipRect(netBuffers[0], netBuffers[1], netBuffers[2], netBuffers[3]);
    }

    /**
     * Draws one line of text in a box, centred when it fits. Otherwise the text scrolls sideways
     * inside the box, with its timing kept per text id in a marquee slot, so the scroll carries on
     * across frames without the caller tracking it.
     */
    private static void drawScrollingText(int x, int y, int width, int height, int textId, int fontId) {
        if (textId == -1) {
            return;
        }
        TextBuffer text = getText(textId);
        int textWidth = TextRenderer.measureText(text, fontId);
        // Only text strictly narrower than the box is centred; text exactly as wide as the box
        // takes the scrolling path.
        if (textWidth < width) {
            TextRenderer.drawTextCentered(x + (width >> 1), y + (height + 1 >> 1), text, fontId, 3);
            return;
        }
        // The scroll range leaves a 3-pixel margin on each side. For text 150 wide in a box 100
        // wide the range is 56, so at full offset the text starts at x + 3 - 56 and ends at x +
        // 97, 3 pixels inside the right edge.
        fileIndex = textWidth - width + 6;
        saveClip();
        // Clips only horizontally; the vertical clip spans the full 240-pixel height.
        setClipRect(x, 0, width, 240);
        x += 3;
        int id = textId;
        int slotIndex = 0;
        int result;
        // Looks for the slot already tracking this text id. If none is found, the loop claims the
        // next slot, and the text is drawn at offset 0 this frame.
        while (true) {
            if (slotIndex >= 8) {
                int newSlot = id;
                // Because the index is incremented first, the first claim after start-up uses slot
                // 1, and slot 0 is used only after the index wraps.
                if (++fileCount >= 8) {
                    fileCount = 0;
                }
                fileHandles[fileCount] = newSlot;
                fileSizes[fileCount] = 0;
                fileStamps[fileCount] = System.currentTimeMillis();
                // The maximum is kept in 16.16 fixed point to match the accumulated offset.
                fileFlags[fileCount] = fileIndex << 16;
                result = 0;
                break;
            }
            if (fileHandles[slotIndex] != id) {
                slotIndex++;
                continue;
            }
            int entry = slotIndex;
            long now = System.currentTimeMillis();
            long elapsed = now - fileStamps[entry];
            switch (fileOffsets[entry]) {
                // Phase 0 holds the text at its start for 1200 ms, then starts scrolling.
                case 0:
                    if (elapsed > 1200) {
                        fileOffsets[entry] = 2;
                        fileStamps[entry] = now;
                    }
                    break;
                // Phase 1 holds the text at its end for 1200 ms, then jumps back to offset 0 and
                // the start pause.
                case 1:
                    if (elapsed > 1200) {
                        fileOffsets[entry] = 0;
                        fileStamps[entry] = now;
                        fileSizes[entry] = 0;
                    }
                    break;
                // Phase 2 adds a step computed by fixedMul from the milliseconds since the last
                // draw, so the scroll follows elapsed time rather than frame count. For that
                // reason the stamp is renewed on every draw. The offset is clamped at the maximum,
                // which then starts the end pause.
                case 2:
                    fileStamps[entry] = now;
                    int step = fixedMul((int) elapsed << 16, 500);
                    fileSizes[entry] += step;
                    if (fileSizes[entry] > fileFlags[entry]) {
                        fileSizes[entry] = fileFlags[entry];
                        fileOffsets[entry] = 1;
                        fileStamps[entry] = now;
                    }
                    break;
            }
            // Drops the 16 fraction bits to get a whole-pixel offset.
            result = fileSizes[slotIndex] >> 16;
            break;
        }
        int offset = result;
        // The text is drawn to the left of the box start by the offset; restoreClip then brings
        // back the caller's clip, which the box clip replaced.
        TextRenderer.drawTextCentered(x - offset, y + (height + 1 >> 1), text, fontId, 6);
        restoreClip();
    }

    /**
     * Frees every marquee slot: -999 matches no text id, so each text starts again from offset 0.
     */
    private static void resetSlots() {
        for (int slot = 0; slot < 8; slot++) {
            fileSizes[slot] = 0;
            fileHandles[slot] = -999;
        }
    }

    private static void drawTextBlock(int x, int y, int width, int height, TextBuffer text, int textId, int fontId, int colour, int align) {
        layoutText(x, y, width, height, text, textId, fontId, colour, align, 0, 0, 0);
    }

    private static void drawTextIndexed(int x, int y, int width, int height, int textId, int fontId, int colour, int align, int flags, int padding) {
        layoutText(x, y, width, height, getText(textId), textId, 0, 0, align, flags, 0, 0);
    }

    /**
     * Places text in a box shrunk by padX and padY on each side and picks the anchor point from
     * the flags. Bit 1 anchors at the horizontal centre and bit 8 at the right edge. Bit 0x20
     * anchors at the bottom edge unless 0x40 is also set. Bit 2 centres the wrapped block
     * vertically.
     */
    private static void layoutText(int x, int y, int width, int height, TextBuffer text, int textId, int fontId, int colour, int align, int flags, int padX, int padY) {
        int textX = x + padX;
        int textY = y + padY;
        width -= padX << 1;
        height -= padY << 1;
        if ((flags & 1) != 0) {
            textX += width >> 1;
        }
        else if ((flags & 8) != 0) {
            textX += width;
        }
        if ((flags & 0x40) == 0 && (flags & 0x20) != 0) {
            textY += height;
        }
        TextRenderer.useFont(fontId);
        // The result is used as the number of wrapped lines for this text at this width and font.
        int lines = TextRenderer.glyphWidth(text, textId, width, fontId);
        if ((flags & 2) != 0) {
            // Centres the block vertically: height 40, font height 12 and 2 lines give (40 - 24)
            // >> 1 = 8 pixels down. Flag 2 is then swapped for 0x10 before the flags go to the
            // renderer.
            textY += height - TextRenderer.getFontHeight() * lines >> 1;
            flags ^= 2;
            flags |= 0x10;
        }
        // Multi-line text goes through the cached wrapping renderer. A single line is drawn
        // directly, and flag 4 then becomes horizontal centring at the middle of the box.
        if (lines > 1) {
            TextRenderer.drawCachedText(text, textId, width, fontId, colour, align, textX, textY, flags);
        }
        else {
            if ((flags & 4) != 0) {
                flags &= ~4;
                flags |= 1;
                textX += width >> 1;
            }
            TextRenderer.drawTextCentered(textX, textY, text, fontId, flags);
        }
    }

    /**
     * Resets the shared vertical scroll. A line offset of -1 marks paging as not started. Phase 1
     * with a zero start time makes the next auto-scroll draw see a long elapsed time, so it at
     * once enters the 1200 ms start pause at offset 0.
     */
    private static void resetScroll() {
        netRetries = -1;
        netTimeout = 0;
        netStartTime = 0L;
        netSequence = 1;
    }

    /**
     * Clears focus and all scroll state, so the next layoutItems call focuses its first selectable
     * row and every text starts scrolling again.
     */
    private static void resetFocus() {
        focusIndex = -1;
        netState = -1;
        resetScroll();
        resetSlots();
    }

    /**
     * Draws one menu row background and its label, where kind is the label's text id. variant
     * picks the background style, and inset moves the label right to leave room for an icon.
     */
    private static void drawMenuItem(int x, int y, int width, int height, boolean selected, int kind, int variant, int inset) {
        // Text id 578 gets a gradient drawn line by line. Each channel moves from the base colour
        // toward 77, 152, 45, with row i taking i/rows of the distance, so the last row stops one
        // step short of the end colour.
        if (kind == 578) {
            int colour = selected ? 12303291 : 24371;
            int altColour = 5085229;
            int base = colour;
            int rows = height;
            int rowWidth = width;
            int rowY = y;
            int rowX = x;
            int red = base >> 16 & 255;
            int green = base >> 8 & 255;
            int blue = base & 255;
            int right = rowX + rowWidth;
            for (int i = 0; i < rows; i++) {
                setRgbColor(red + (77 - red) * i / rows & 255, green + (152 - green) * i / rows & 255, blue + (45 - blue) * i / rows & 255);
                int lineY = i + rowY;
                drawLine(rowX, lineY, right, lineY);
            }
            graphics.setColor(11944222);
            drawLine(x, y + height - 1, x + width, y + height - 1);
            drawScrollingLabel(x, y, width, height, kind, 0);
            return;
        }
        // Variant 5 makes the row 2 pixels shorter, tiles the left and right sprites down its
        // edges clipped at the row bottom, and fills the middle with the centre tile; fillTiled
        // then resets the clip.
        if (variant == 5) {
            boolean alt = selected;
            int kind2 = kind;
            int rowH = height;
            int rowW = width;
            int rowY2 = y;
            int rowX2 = x;
            rowH -= 2;
            int[] tiles = alt ? menuCodesB : menuCodesA;
            int tileH = rowH;
            int tileW = rowW;
            int tileY = rowY2;
            int tileX = rowX2;
            int firstTile = tiles[0];
            int lastTile = tiles[2];
            setClipRect(0, 0, 320, tileY + tileH);
            short step = imageHeights[firstTile];
            for (int py = tileY; py < tileY + tileH; py += step) {
                drawSprite(firstTile, tileX, py);
                drawSprite(lastTile, tileX + tileW, py);
            }
            fillTiled(tileX, tileY, tileW, tileH, tiles[1]);
            drawScrollingLabel(rowX2, rowY2, rowW, rowH, kind2, 1);
            return;
        }
        // Other variants fill with one tiled sprite: variant 3 always uses its own sprite, and the
        // rest use one sprite for selected rows and another for unselected rows.
        if (variant != 3) {
            if (selected) {
                fillTiled(x, y, width, height, 3424);
            }
            else {
                fillTiled(x, y, width, height, 3423);
            }
        }
        else {
            fillTiled(x, y, width, height, 3425);
        }
        // The bottom separator is skipped for variant 2; for variant 3 it is drawn only while
        // keyReleased is positive.
        if (variant != 2 && (variant != 3 || variant == 3 && keyReleased > 0)) {
            graphics.setColor(11944222);
            int bottom = y + height - 1;
            drawLine(x, bottom, x + width, bottom);
        }
        drawScrollingLabel(x + inset, y, width - inset, height, kind, 0);
    }

    /**
     * Tiles a sprite from the top-left corner across the rectangle, stepping by the sprite's own
     * size. The clip trims partial tiles at the right and bottom, and resetClip then clears the
     * clip rather than restoring an earlier one.
     */
    private static void fillTiled(int x, int y, int width, int height, int tileSet) {
        short tileW = imageWidths[tileSet];
        short tileH = imageHeights[tileSet];
        setClipRect(x, y, width, height);
        for (int py = y; py < y + height; py += tileH) {
            for (int px = x; px < x + width; px += tileW) {
                drawSprite(tileSet, px, py);
            }
        }
        resetClip();
    }

    /**
     * Height of the top edge sprite of a frame set; drawTextFit uses it to place the scroll arrows
     * outside the frame.
     */
    private static int getTileHeight(int index) {
        int tile = menuTextIds[index][1];
        return imageHeights[tile];
    }

    /**
     * Width of the left edge sprite of a frame set.
     */
    private static int getTileWidth(int index) {
        int tile = menuTextIds[index][3];
        return imageWidths[tile];
    }

    /**
     * Returns y plus twice the height of the frame set's top edge sprite.
     */
    private static int getTileBottom(int y, int index) {
        int tile = menuTextIds[index][1];
        return y + (imageHeights[tile] << 1);
    }

    private static void drawSpriteFrame(int x, int y, int width, int height, int tileSet) {
        drawTileGroup(x, y, width, height, tileSet, true);
    }

    /**
     * With full set, builds a nine-piece frame. The top and bottom edges repeat across the width
     * at the top sprite's width, clipped at the right side, and the side edges repeat down at the
     * left sprite's height, clipped at the bottom. The centre is then filled, and the four corners
     * are drawn last over the edge ends. Otherwise only the centre fill is drawn.
     */
    private static void drawTileGroup(int x, int y, int width, int height, int group, boolean full) {
        if (full) {
            int[] ids = menuTextIds[group];
            int h = height;
            int w = width;
            int top = y;
            int left = x;
            int topTile = ids[1];
            int bottomTile = ids[7];
            short topStep = imageWidths[topTile];
            setClipRect(0, 0, left + w, 240);
            for (int px = left; px < left + w; px += topStep) {
                drawSprite(topTile, px, top);
                drawSprite(bottomTile, px, top + h);
            }
            int leftTile = ids[3];
            int rightTile = ids[5];
            short sideStep = imageHeights[leftTile];
            setClipRect(0, 0, 320, top + h);
            for (int py = top; py < top + h; py += sideStep) {
                drawSprite(leftTile, left, py);
                drawSprite(rightTile, left + w, py);
            }
            fillTiled(left, top, w, h, ids[4]);
            drawSprite(ids[0], left, top);
            drawSprite(ids[2], left + w, top);
            drawSprite(ids[6], left, top + h);
            drawSprite(ids[8], left + w, top + h);
            return;
        }
        fillTiled(x, y, width, height, menuTextIds[group][4]);
    }

    private static void drawScrollingLabel(int x, int y, int width, int height, int textId, int fontId) {
        drawScrollingText(x, y, width, height, textId, fontId);
    }

    /**
     * Maps a text kind to the frame set drawn around its scrolling text: 0 to set 1, 1 and 2 to
     * set 0, 3 to 5 to set 2, and any other value to set 0.
     */
    private static int panelKindOf(int value) {
        switch (value) {
            case 0:
                return 1;
            case 1:
            case 2:
                return 0;
            case 3:
            case 4:
            case 5:
                return 2;
        }
        return 0;
    }

    /**
     * Draws the frame for the kind, then its text inside a 3-pixel border, either as a one-line
     * marquee or as laid-out text depending on the kind's mode; kind 5 moves the text 7 pixels
     * down.
     */
    private static void drawPanelFrame(int x, int y, int width, int height, TextBuffer text, int textId, int kind) {
        drawSpriteFrame(x, y, width, height, menuLayout[kind][0]);
        if (kind == 5) {
            y += 7;
        }
        if (menuLayout[kind][2] == 0) {
            drawScrollingText(x + 3, y + 3, width - 6, height - 6, textId, menuLayout[kind][1]);
        }
        else {
            layoutText(x, y, width, height, text, textId, menuLayout[kind][1], 0, defaultColor, menuLayout[kind][3], 3, 3);
        }
    }

    private static void drawLabel(int x, int y, int width, int height, int textId, int fontId) {
        drawTextSlot(x, y, width, height, getText(textId), textId, fontId);
    }

    private static void drawTextSlot(int x, int y, int width, int height, TextBuffer text, int textId, int kind) {
        drawTextFit(x, y, width, height, text, textId, kind, false);
    }

    private static void drawTextWrapped(int x, int y, int width, int height, int textId, int kind, boolean flag) {
        drawTextFit(x, y, width, height, getText(textId), textId, kind, true);
    }

    /**
     * Draws text in a panel of the given kind. Kinds 0 and 3, and any unknown kind, go straight to
     * drawPanelFrame. Kinds 1, 2, 4 and 5 first count the wrapped lines, and text that fits also
     * goes to drawPanelFrame. Text that does not fit either scrolls by itself when wrap is set or
     * is paged with keys, and both use the shared vertical scroll fields.
     */
    private static void drawTextFit(int x, int y, int width, int height, TextBuffer text, int textId, int kind, boolean wrap) {
        int kindCopy = kind;
        int sizeClass;
        switch (kind) {
            case 0:
            case 3:
                sizeClass = 0;
                break;
            case 1:
            case 2:
            case 4:
            case 5:
                sizeClass = 1;
                break;
            default:
                sizeClass = 0;
                break;
        }
        if (sizeClass == 0) {
            int panelKind = kind;
            int panelTextId = textId;
            int panelHeight = height;
            int panelWidth = width;
            int panelY = y;
            int panelX = x;
            drawPanelFrame(panelX, panelY, panelWidth, panelHeight, getText(panelTextId), panelTextId, panelKind);
            return;
        }
        int innerWidth = width - 6;
        int innerHeight = height;
        if (kind == 5) {
            innerHeight -= 6;
        }
        byte tileSet = menuLayout[kind][1];
        int rows = TextRenderer.glyphWidth(text, textId, innerWidth, tileSet);
        // Overflow test: the line count times the font's getFontWidth value is compared with the
        // inner height, and reaching that height counts as not fitting.
        if (innerHeight <= rows * TextRenderer.getFontWidth(tileSet)) {
            if (wrap) {
                int wrapKind = kind;
                int wrapTextId = textId;
                TextBuffer wrapText = text;
                int wrapInner = innerWidth;
                int wrapRows = rows;
                int wrapHeight = height;
                int wrapWidth = width;
                int wrapY = y;
                int wrapX = x;
                drawSpriteFrame(wrapX, wrapY, wrapWidth, wrapHeight, panelKindOf(wrapKind));
                if (wrapKind == 5) {
                    wrapY += 7;
                }
                drawScrollingEntry(wrapX, wrapY, wrapHeight, wrapRows, wrapInner, wrapText, wrapTextId, wrapKind);
                return;
            }
            if (netRetries == -1) {
                netRetries = 0;
            }
            int altOffset;
            // Kind 5 reserves 18 pixels at the top and moves the up arrow 19 pixels down.
            int pad = (altOffset = kind == 5 ? 1 : 0) == 0 ? 0 : 18;
            int frameKind;
            int frameH = getTileHeight(frameKind = panelKindOf(kind));
            byte tileSet2;
            // Counts the whole lines that fit. Height 60 with 12-pixel lines and no pad gives (60
            // - 6) / 12 = 4. With 7 wrapped lines the maximum line offset is then 3, and at offset
            // 1 there are 2 lines left below.
            int visibleRows = (height - 6 - pad) / TextRenderer.getFontWidth(tileSet2 = menuLayout[kind][1]);
            int maxScroll;
            int scrollLeft = (maxScroll = rows - visibleRows) - netRetries;
            drawSpriteFrame(x, y, width, height, frameKind);
            // The up arrow shows when the text is scrolled past its first line, and the down arrow
            // when lines remain below. Both blink with blinkState and sit outside the frame by the
            // height of its top edge.
            if (netRetries != 0 && blinkState) {
                int arrowY = y + 5 - frameH;
                if (altOffset != 0) {
                    arrowY += 19;
                }
                drawSprite(3446, x + (width >> 1), arrowY);
            }
            if (scrollLeft > 0 && blinkState) {
                drawSprite(3447, x + (width >> 1), y + height - 5 + frameH);
            }
            // The line offset and the visible row count are passed in the colour and align
            // arguments, which layoutText hands to drawCachedText only for multi-line text.
            drawTextBlock(x + 3, y + pad + 3, width - 6, height - 6, text, textId, tileSet2, netRetries, visibleRows);
            // Keys are read after drawing, so a change shows on the next frame. Key mask 32 lowers
            // the line offset, not below 0; mask 64 raises it, not above the maximum.
            if (isKeyPressed(32)) {
                netRetries = Math.max(--netRetries, 0);
            }
            if (isKeyPressed(64)) {
                netRetries = Math.min(++netRetries, maxScroll);
            }
        }
        else {
            drawPanelFrame(x, y, width, height, text, textId, kind);
        }
    }

    /**
     * Scrolls wrapped text upward inside the panel with the same phase cycle as the marquee: a
     * 1200 ms pause at the top, scrolling by elapsed time, a 1200 ms pause at the bottom, then a
     * jump back to the top.
     */
    private static void drawScrollingEntry(int x, int y, int height, int rows, int width, TextBuffer text, int textId, int kind) {
        byte tileSet;
        int charW = TextRenderer.getFontWidth(tileSet = menuLayout[kind][1]);
        int innerH = height - 6;
        int totalH;
        // Scroll range in 16.16 fixed point: 6 lines of 12 pixels in a panel 50 high give 72 - 44
        // + 3 = 31 pixels.
        int maxOffset = (totalH = rows * charW) - innerH + 3 << 16;
        long now = System.currentTimeMillis();
        long elapsed = now - netStartTime;
        switch (netSequence) {
            case 0:
                if (elapsed > 1200) {
                    netSequence = 2;
                    netStartTime = now;
                }
                break;
            case 1:
                if (elapsed > 1200) {
                    netSequence = 0;
                    netStartTime = now;
                    netTimeout = 0;
                }
                break;
            case 2:
                netStartTime = now;
                int step = fixedMul((int) elapsed << 16, 500);
                if ((netTimeout += step) > maxOffset) {
                    netTimeout = maxOffset;
                    netSequence = 1;
                    netStartTime = now;
                }
                break;
        }
        // Clips from y down to 3 pixels above the panel bottom, across the full 320-pixel width,
        // then draws the text raised by the whole-pixel offset.
        setClipRect(0, y, 320, height - 3);
        drawTextBlock(x + 3, y + 3 - (netTimeout >> 16), width, innerH, text, textId, tileSet, 0, defaultColor);
        resetClip();
    }

    /**
     * Always lays out at y 43 with height 169, variant 5002 and style 5, with no header, icons or
     * targets.
     */
    private static int drawItemPanel(int x, int y, int width, int height, short[] entries, int selected) {
        return layoutItems(x, 43, width, 169, -2, entries, null, 5002, 5, -1, -1);
    }

    /**
     * Returns the height of the tallest sprite among the non-negative ids plus 1 pixel, or 0 for a
     * null or all-negative array.
     */
    private static int maxHeightOf(int[] rows) {
        int result = 0;
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                int id;
                if ((id = rows[i]) >= 0) {
                    result = Math.max(result, imageHeights[id] + 1);
                }
            }
        }
        return result;
    }

    /**
     * Counts the entries other than -2, which marks a gap that takes no row.
     */
    private static int countValidItems(short[] entries) {
        int count = 0;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != -2) {
                count++;
            }
        }
        return count;
    }

    private static int drawItemListFixed(int x, int y, int width, int height, short[] entries, int variant, int style, int targetA, int targetB) {
        return drawIconList(88, y, 144, 0, entries, null, 5000, 5, targetA, targetB);
    }

    private static int drawItemBox(int x, int y, int width, int height, short[] entries, int variant, int style, int targetA, int targetB) {
        return layoutItems(x, y, width, height, -2, entries, null, variant, style, targetA, targetB);
    }

    private static int drawIconList(int x, int y, int width, int height, short[] entries, int[] icons, int variant, int style, int targetA, int targetB) {
        return layoutItems(x, y, width, height, -2, entries, icons, variant, style, targetA, targetB);
    }

    /**
     * Draws a list of text-id rows and handles its keys in the same pass, returning the index of
     * the row hit this frame, or -1. Focus is kept in focusIndex between calls, and the visible
     * window is worked out again on each call from the focused row. Rows outside the window are
     * still walked as locked rows: they are not drawn but still update netState.
     */
    private static int layoutItems(int x, int y, int width, int height, int headerId, short[] entries, int[] icons, int variant, int style, int targetA, int targetB) {
        int savedFocus = focusIndex;
        // Any header id other than -2 requests a header, which takes a 14-pixel row at the top.
        int hasHeader = headerId != -2 ? 1 : 0;
        int iconHeight = 0;
        if (icons != null) {
            iconHeight = maxHeightOf(icons);
        }
        short[] list = entries;
        int listIndex = 0;
        int firstIndex;
        // Finds the first index that is not a gap, or -1 if every entry is a gap.
        while (true) {
            if (listIndex >= list.length) {
                firstIndex = -1;
                break;
            }
            if (list[listIndex] != -2) {
                firstIndex = listIndex;
                break;
            }
            listIndex++;
        }
        int firstValid = firstIndex;
        // Rows are at least 14 pixels high, or taller to fit the tallest icon.
        int rowH = Math.max(iconHeight, 14);
        int sel = focusIndex != -1 ? focusIndex : firstValid;
        if (hasHeader != 0 && height > 0) {
            height -= 14;
        }
        int visibleCount;
        // A height of 0 or less means unlimited rows (9999); half the page is used to keep the
        // focused row centred.
        int half = (visibleCount = height > 0 ? height / rowH : 9999) >> 1;
        int total;
        int overflow;
        // A list longer than one page reserves a 6-pixel strip on the right for the scrollbar and
        // shows only one page.
        int scrollPad = (overflow = (total = countValidItems(entries)) > visibleCount ? 1 : 0) != 0 ? 6 : 0;
        int shown = overflow != 0 ? visibleCount : total;
        int firstShown;
        // The window start keeps the focused row half a page down until the list end is reached.
        // With first valid 0, 9 visible rows and 20 rows in all, focus 10 gives max(0, 6) = 6,
        // showing rows 6 to 14. Focus 18 gives max(0, 14) = 14, which is clamped to 20 - 9 = 11.
        if (sel - firstValid >= half && visibleCount < total) {
            int max1;
            firstShown = Math.min(max1 = Math.max(firstValid, sel - firstValid - half), total - visibleCount + firstValid);
            Math.min(visibleCount, total - firstShown);
        }
        else {
            firstShown = firstValid;
            Math.min(total, visibleCount);
        }
        int hit = -1;
        // With style bit 8, a row counts as hit just by holding focus (state 2); otherwise it must
        // be confirmed (state 4).
        int activeState = (style & 8) != 0 ? 2 : 4;
        int rowY = y;
        // The frame height covers the shown rows, the header, and 15 extra pixels for the
        // separated last row of variant 5001; variant 5002 draws no frame.
        int panelH = rowH * shown;
        if (hasHeader != 0) {
            panelH += 14;
        }
        if (variant == 5001) {
            panelH += 15;
        }
        if (variant != 5002) {
            drawSpriteFrame(x, y, width, panelH, 0);
        }
        if (hasHeader != 0) {
            drawMenuItem(x, rowY, width, 14, false, headerId, 3, 0);
            rowY += 14;
        }
        int shownCount = 0;
        for (int idx = 0; idx < entries.length; idx++) {
            if (entries[idx] != -2) {
                int inRange;
                // Rows outside the window get flags 0x20 and 0x40: they cannot take focus and are
                // not drawn, but as locked rows they still update netState.
                int rowFlagsExtra = (inRange = idx >= firstShown && shownCount < shown ? 1 : 0) != 0 ? 0 : 96;
                int iconWidth = 0;
                // In variant 5001, the row at index total - 1 is pushed 15 pixels down and gets a
                // separator line above it.
                int lastRow = variant == 5001 && idx == total - 1 ? 1 : 0;
                int hasIcon;
                if ((hasIcon = icons != null && icons[idx] >= 0 ? 1 : 0) != 0) {
                    int iconId = icons[idx];
                    // The label is inset by the icon width plus 2.
                    iconWidth = imageWidths[iconId] + 2;
                }
                if (lastRow != 0) {
                    rowY += 15;
                }
                // The 5002 panel draws its rows in menu item variant 5; the others use variant 0.
                int inset = variant == 5002 ? 5 : 0;
                short item = entries[idx];
                int rowFlags = style | rowFlagsExtra;
                boolean canSelect = (rowFlags & 0x20) == 0;
                int isLocked = (rowFlags & 0x40) != 0 ? 1 : 0;
                // Once focus has been cleared, the first later row that can take focus gets it;
                // this is how key mask 64 moves focus on within the same pass.
                if (focusIndex == -1 && canSelect) {
                    focusIndex = idx;
                }
                int rowState = 1;
                int focused;
                if ((focused = focusIndex == idx ? 1 : 0) != 0) {
                    rowState = 2;
                }
                int keyMask = 0;
                if ((rowFlags & 4) != 0) {
                    keyMask = 1;
                }
                if ((rowFlags & 1) != 0) {
                    keyMask |= 0x800;
                }
                // Only the focused row reads keys. Mask 32 moves focus to netState, which on the
                // first row is the value left by the previous call or by resetFocus. Mask 64
                // clears focus so a later row can take it. The confirm mask, built from style bits
                // 4 and 1, marks the row confirmed unless disabled is set.
                if (rowState == 2) {
                    if (isKeyPressed(32)) {
                        focusIndex = netState;
                        resetCounters2();
                    }
                    else if (isKeyPressed(64)) {
                        focusIndex = -1;
                        resetCounters2();
                    }
                    else if (isKeyPressed(keyMask) && !disabled) {
                        rowState = 4;
                    }
                }
                if (isLocked == 0) {
                    drawMenuItem(x, rowY, width - scrollPad, rowH, focusIndex == idx, item, inset, iconWidth);
                }
                // Recorded after the key handling, so the focused row sees the index left by an
                // earlier row.
                if (canSelect || isLocked != 0) {
                    netState = idx;
                }
                if (rowState == activeState) {
                    hit = idx;
                }
                if (inRange != 0) {
                    if (icons != null && icons[idx] >= 0) {
                        short iconH = imageHeights[icons[idx]];
                        // Centres the icon vertically and moves odd-height icons up one pixel: a
                        // 14-pixel row and an icon 9 high give 7 - 4 - 1 = 2 pixels below the row
                        // top.
                        drawSprite(icons[idx], x + 1, rowY + (rowH >> 1) - (iconH >> 1) - (iconH & 1));
                    }
                    shownCount++;
                    rowY += rowH;
                }
                if (lastRow != 0) {
                    graphics.setColor(11944222);
                    int sepY = rowY - rowH - 1;
                    drawLine(x, sepY, x + width, sepY);
                }
            }
        }
        // With style bit 1, no row hit and a target given, a result of targetA from selectTarget
        // makes the focused row the hit.
        if ((style & 1) != 0 && hit == -1 && (targetA != -1 || targetB != -1) && selectTarget(targetA, targetB) == targetA && focusIndex != -1) {
            hit = focusIndex;
        }
        // A change of focus restarts the shared vertical scroll, so text shown for the new row
        // starts from its top.
        if (savedFocus != focusIndex) {
            resetScroll();
        }
        if (overflow != 0) {
            int topY = hasHeader != 0 ? y + 14 : y;
            int barH = shown * rowH;
            int barX = x + width - scrollPad;
            // The 5002 panel shortens the bar by 2 pixels and moves it right by the width of frame
            // set 2's left edge sprite.
            if (variant == 5002) {
                barH -= 2;
                barX += getTileWidth(2);
            }
            // Thumb size and position are proportional. 9 shown rows of 14 pixels give a 126-pixel
            // bar, and 20 rows in all give a thumb of 126 * 9 / 20 = 56 pixels. Focus 10 places it
            // (126 - 56) * 10 / 19 = 36 pixels down.
            int thumbH = barH * shown / total;
            int thumbY = topY + (barH - thumbH) * (sel - firstValid) / (total - 1);
            graphics.setColor(9120787);
            fillRect(barX, topY, scrollPad, barH);
            graphics.setColor(15028263);
            fillRect(barX, thumbY, scrollPad, thumbH);
            graphics.setColor(1118481);
            drawRectangle(barX, topY, scrollPad, barH);
            drawRectangle(barX, thumbY, scrollPad, thumbH);
        }
        return hit;
    }

    private static void drawMessageBoxDefault(int x, int y, int width) {
        drawMessageBox(x, y, width, 6);
    }
}

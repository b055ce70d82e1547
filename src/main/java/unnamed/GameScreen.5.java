package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static GameScreen instance;

    private static int flagsA = 0;
    private static int flagsB = 0;
    public static int tickCount = 0;
    private static int lastKey = 0;
    private static int levelIndex = 0;
    private static int phase = 0;

    public static Graphics graphics;

    private static final int[][] emptyPairs = {new int[0], new int[0]};

    private static boolean dirtyFlag2;
    private static int idleTicks = 0;
    private static int cameraX;
    private static int cameraY;

    private static boolean dirtyFlag3;

    public static byte[] levelData;
    private static short[] spawnPoints;

    public static byte difficulty3, currentMusic;

    public static int score;

    public static short cursorX2, cursorY2;

    private static final int[] hudSpacing = {12, 18};

    private static final int[] colorPalette = {16386839, 127128, 54015, 10121262};

    public static byte[] keyBuffer = new byte[16];

    private static int cachedIndex;
    private static int stackSize;
    private static int[] itemFlags = new int[32];
    private static int[] itemSpriteIds = {614, 627, 625};
    private static boolean menuEnabled = true;
    private static short[] menuSizes = new short[32];

    private static int lastKey3 = -2;
    private static int outlineType = ImageDrawer.defaultMode;

    private static int[] animKeys = new int[8];
    private static int[] animProgress = new int[8];
    private static int[] animPhase = new int[8];
    private static long[] animStartTime = new long[8];
    private static int[] animMaxProgress = new int[8];
    private static int animIndex = 0;
    private static int animOffset = 0;

    private static int[] clipRect = new int[4];

    private static int focusIndex;
    private static int hoverIndex;
    private static int scrollPos;
    private static int scrollAmount;
    private static long scrollStartTime;
    private static int scrollPhase;

    private static boolean nameEntryDone;

    private static int[][] frameSprites = {
            {683, 679, 685, 680, 676, 682, 684, 681, 686},
            {683, 679, 685, 680, 678, 682, 684, 681, 686},
            {694, 688, 692, 689, 695, 690, 693, 687, 691}
    };

    private static int[] edgeSpritesA = {689, 695, 690};
    private static int[] edgeSpritesB = {696, 698, 697};

    private static byte[][] panelStyles = {
            {1, 0, 0, 0},
            {0, 0, 1, 0},
            {0, 0, 1, 3},
            {2, 1, 0, 0},
            {2, 1, 1, 0},
            {2, 1, 1, 0}
    };

    private static short[][] counterTable;
    public static int[] baseX;
    public static short[] entityPosX;
    public static short[] entityPosY;
    public static byte[] actorOrder;
    public static byte actorA;
    public static ActionHandler[] effects;
    public static short[] cmdTargets;
    public static short[][] animations;
    public static int currentState;
    private static int[] angleTable;
    private static int[] angleTableRev;
    public static int spriteCount;
    public static boolean paused;
    private static short[] entryB, entryC;

    public static void updateShiftOffsets(int angleA, int angleB) {
        int x1 = fixedMul(fixedMul(angleA - angleB, 58617), 1172343);
        int x2 = fixedMul(fixedMul(angleA + angleB, 29308), 1172343);
        cursorX2 = (short) (8 + (x1 >> 16));
        cursorY2 = (short) (4 + (x2 >> 16));
    }

    private static void processTileArray(short[] tiles) {
        for (int l = tiles.length; --l >= 0; ) {
            releaseItem(tiles[l]);
        }
        for (int l = 0; l < tiles.length; l++) {
            acquireItem(tiles[l]);
        }
    }

    private static int interpolateValue(int mode, int from, int to, int step, int total) {
        if (step >= total) {
            return to;
        }
        if (step <= 0) {
            return from;
        }
        switch (mode) {
            case 0:
                return from + (to - from) * step / total;

            case 1:
                int a = step * 90 / total;
                return from + ((to - from) * (65536 - angleTable[a]) >> 16);

            case 2:
                int b = step * 90 / total;
                return from + ((to - from) * angleTableRev[b] >> 16);

            case 3:
                int c;
                if ((c = step * 180 / total) < 90) {
                    return from + ((to - from) * (angleTableRev[c] / 2) >> 16);
                } else {
                    return from + ((to - from) * (65536 - (angleTableRev[c] / 2)) >> 16);
                }
            case 4:
                int d = 90 + step * 180 / total;
                return from + ((to - from) * (32768 - (angleTableRev[d] / 2)) >> 16);
            default:
                return -1;
        }
    }

    private static int approachTarget(int current, int target, int rate, int unused) {
        if (current != target) {
            int delta;
            if (Math.abs(delta = target - current) < 65536) {
                return target;
            }
            int stepSize;
            if ((stepSize = (delta * rate) >> 8) == 0) {
                stepSize = (delta > 0) ? 1 : ((delta < 0) ? -1 : 0);
            } else if ((delta > 0 && (current + stepSize) > target) || (delta < 0 && (current + stepSize) < target)) {
                stepSize = delta;
            }
            current += stepSize;
        }
        return current;
    }

    private static void drawSlider(int x, int y, int w, int side, int value, int flags, int colorIndex, int spriteId) {
        int sizeA = hudSpacing[side];
        // bit 0x20: vertical bar, width and thickness swap
        if ((flags & 0x20) > 0) {
            int temp = sizeA;
            sizeA = w;
            w = temp;
        }
        int trackColor = colorPalette[3];
        graphics.setColor(trackColor);
        fillRect(x, y, w, sizeA);
        int fillColor = colorPalette[colorIndex];
        graphics.setColor(fillColor);
        int full = 100;
        int scaled = fixedDiv(value, full << 16);
        if ((flags & 0x20) > 0) {
            int x1;
            int filled = (x1 = fixedMul(sizeA << 16, scaled)) >> 16;
            if ((flags & 0x10) > 0) {
                fillRect(x, y, w, filled);
            } else {
                fillRect(x, y + sizeA - filled, w, filled);
            }
        } else {
            int x1;
            int filled = (x1 = fixedMul(w << 16, scaled)) >> 16;
            if ((flags & 0x10) > 0) {
                fillRect(x + w - filled, y, filled, sizeA);
            } else {
                fillRect(x, y, filled, sizeA);
            }
        }
        graphics.setColor(0);

        if ((flags & 0x1) > 0) {
            drawLine(x, y, x, y + sizeA);
        }
        if ((flags & 0x2) > 0) {
            drawLine(x + w, y, x + w, y + sizeA);
        }
        if ((flags & 0x4) > 0) {
            drawLine(x, y, x + w, y);
        }
        if ((flags & 0x8) > 0) {
            drawLine(x, y + sizeA, x + w + 1, y + sizeA);
        }
        if (spriteId != -1 && (flags & 0x20) == 0) {
            drawAnimatedItem(x + 3, y, w - 3, sizeA, spriteId, 1);
        }
    }

    private static void drawHorizontalRule(int y) {
        int savedColor = graphics.getColor();
        graphics.setColor(14269252);
        drawLine(20, y, 221, y);
        graphics.setColor(savedColor);
    }

    private static int getStatusCode(int index, boolean flagged) {
        if (flagged) {
            if (counterTable[1][index] > 0) {
                return 1;
            }
        } else {
            if (counterTable[0][index] == 0 || counterTable[0][index] == 0) {
                return 2;
            }
            if (counterTable[0][index] > 0) {
                return 1;
            }
            if (counterTable[0][index] < 0) {
                return 0;
            }
        }
        return 3;
    }

    private static int clampValue(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    private static int dotProduct(int[] vecA, int[] vecB) {
        return (int) (((long) vecA[0] * vecB[0] + (long) vecA[1] * vecB[1]) >> 16);
    }

    private static int scaleByPercent(int value, int percent) {
        int full = 100;
        return fixedDiv(fixedMul(value, full << 16), percent);
    }

    public static final int randomInRange(int low, int high) {
        return (nextRandomInt() % (high - low + 1)) + low;
    }

    public static final boolean isPointInRect(int px, int py, int left, int top, int right, int bottom) {
        if (left <= px && px <= right && top <= py && py <= bottom) {
            return true;
        }
        return false;
    }

    public static byte getDirectionBetween(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy;
        if ((dy = y2 - y1) == 0) {
            return dx > 0 ? (byte) 0 : (byte) 2;
        }
        if (dx == 0) {
            return dy > 0 ? (byte) 1 : (byte) 3;
        }
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            return dx > 0 ? (byte) 0 : (byte) 2;
        }
        return dy > 0 ? (byte) 1 : (byte) 3;
    }

    public static final byte getOppositeDirection(int dir) {
        return (byte) ((dir + 2) & 3);
    }

    public static final byte addDirections(int dirA, int dirB) {
        return (byte) ((dirA + dirB) & 3);
    }

    private static void drawOverlayFrame(int x, int y, int w, int h) {
        graphics.setColor(10255960);
        if (y >= 0) {
            fillRect(0, 0, 240, y);
        }
        if (y + h < 320) {
            fillRect(0, y + h, 240, 320);
        }
        if (x >= 0) {
            fillRect(0, y, x, h);
        }
        if (x + w < 240) {
            fillRect(x + w, y, 240, h);
        }
        graphics.setColor(5121304);
        for (int ring = 0; ring < 3; ring++) {
            drawRectOutline(x - ring, y - ring, w + ring * 2, h + ring * 2);
        }
    }

    private static void pushStackItem(int value, int index) {
        int slot = stackSize++;
        menuSizes[slot] = (short) value;
        itemFlags[slot] = -1;
        if (index >= 0) {
            itemFlags[slot] = itemSpriteIds[index];
        }
        cachedIndex = -1;
        resetLayout();
    }

    private static int getStackSize() {
        return stackSize;
    }

    private static boolean isMenuEnabled() {
        return menuEnabled;
    }

    private static int computeStackValue() {
        return findActiveCount(menuSizes, itemFlags, lastKey3 != -2);
    }

    private static void setPendingAction(int action) {
        lastKey3 = action;
    }

    private static int getCachedIndex() {
        return cachedIndex;
    }

    private static void resetStack() {
        stackSize = 0;
        lastKey3 = -2;
        for (int index = 0; index < menuSizes.length; index++) {
            menuSizes[index] = -2;
        }
        cachedIndex = -1;
        resetCaches();
    }

    private static void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
    }

    private static void setFocusIndex(int index) {
        focusIndex = index;
    }

    private static void saveClipRect() {
        clipRect[0] = graphics.getClipX();
        clipRect[1] = graphics.getClipY();
        clipRect[2] = graphics.getClipWidth();
        clipRect[3] = graphics.getClipHeight();
    }

    private static void restoreClipRect() {
        setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }

    // Draws centered text, or scrolls it back and forth when it is wider than the box.
    private static void drawAnimatedItem(int x, int y, int w, int h, int spriteId, int style) {
        if (spriteId == -1) {
            return;
        }
        Animation anim;
        int measured;
        if ((measured = ImageDrawer.measureItem(anim = getSprite(spriteId), style)) < w) {
            ImageDrawer.drawItemImage(x + (w >> 1), y + (h + 1 >> 1), anim, style, 3);
            return;
        }
        animOffset = measured - w + 6;
        saveClipRect();
        setClip(x, 0, w, 320);
        x += 3;
        int slotId = spriteId;
        int slot = 0;
        int progress;
        while (true) {
            if (slot >= 8) {
                int freeSlot = slotId;
                if (++animIndex >= 8) {
                    animIndex = 0;
                }
                animKeys[animIndex] = freeSlot;
                animProgress[animIndex] = 0;
                animPhase[animIndex] = 0;
                animStartTime[animIndex] = System.currentTimeMillis();
                animMaxProgress[animIndex] = animOffset << 16;
                progress = 0;
                break;
            }
            if (animKeys[slot] != slotId) {
                slot++;
                continue;
            }
            int found = slot;
            long now;
            long elapsed = (now = System.currentTimeMillis()) - animStartTime[found];
            switch (animPhase[found]) {
                case 0:
                    if (elapsed > 1200L) {
                        animPhase[found] = 2;
                        animStartTime[found] = now;
                    }
                    break;
                case 1:
                    if (elapsed > 1200L) {
                        animPhase[found] = 0;
                        animStartTime[found] = now;
                        animProgress[found] = 0;
                    }
                    break;
                case 2:
                    animStartTime[found] = now;
                    int stepAmount = fixedMul((int) elapsed << 16, 500);
                    if ((animProgress[found] += stepAmount) > animMaxProgress[found]) {
                        animProgress[found] = animMaxProgress[found];
                        animPhase[found] = 1;
                        animStartTime[found] = now;
                    }
                    break;
            }
            progress = animProgress[slot] >> 16;
            break;
        }
        int offsetX = progress;
        ImageDrawer.drawItemImage(x - offsetX, y + (h + 1 >> 1), anim, style, 6);
        restoreClipRect();
    }

    private static void resetAnimations() {
        if (animProgress != null) {
            for (int index = 0; index < 8; index++) {
                animProgress[index] = 0;
                animKeys[index] = -999;
            }
        }
    }

    private static void drawFramedPanel(int x, int y, int w, int h, Animation anim, int spriteId, int style, int extra, int extra2) {
        drawScrollableFrame(x, y, w, h, anim, spriteId, style, extra, extra2, 0, 0, 0);
    }

    private static void drawIconAt(int x, int y, int w, int h, int spriteId, int style, int extra, int extra2, int extra3, int extra4) {
        drawScrollableFrame(x, y, w, h, getSprite(spriteId), spriteId, 0, 0, extra3, extra4, 0, 0);
    }

    private static void drawScrollableFrame(int x, int y, int w, int h, Animation anim, int spriteId, int style, int extra, int extra2, int flags, int padX, int padY) {
        int innerX = x + padX;
        int innerY = y + padY;
        int innerW = w - (padX << 1);
        int innerH = h - (padY << 1);
        if ((flags & 1) != 0) {
            innerX += innerW >> 1;
        } else if ((flags & 8) != 0) {
            innerX += innerW;
        }
        if ((flags & 64) == 0) {
            if ((flags & 32) != 0) {
                innerY += innerH;
            }
        }
        ImageDrawer.setLayoutWidth(style);
        int rows = ImageDrawer.countRows(anim, spriteId, innerW, style);
        if ((flags & 2) != 0) {
            innerY += innerH - ImageDrawer.getRowHeight() * rows >> 1;
            flags = flags ^ 2 | 16;
        }
        if (rows > 1) {
            ImageDrawer.drawWrapped(anim, spriteId, innerW, style, extra, extra2, innerX, innerY, flags);
            return;
        }
        int drawX = innerX;
        if ((flags & 4) != 0) {
            flags = flags & ~4 | 1;
            drawX += innerW >> 1;
        }
        ImageDrawer.drawItemImage(drawX, innerY, anim, style, flags);
    }

    private static void resetScrollState() {
        scrollPos = -1;
        scrollAmount = 0;
        scrollStartTime = 0L;
        scrollPhase = 1;
    }

    private static void resetLayout() {
        focusIndex = -1;
        hoverIndex = -1;
        resetScrollState();
        resetAnimations();
    }

    private static void drawTitledBox(int x, int y, int w, int h, boolean selected, int kind, int style, int indent) {
        if (kind == 311) {
            fillGradient(x, y, w, h, selected ? 12303291 : 24371, 5085229);
            graphics.setColor(11944222);
            drawLine(x, y + h - 1, x + w, y + h - 1);
            drawBorderedBox(x, y, w, h, kind, 0);
            return;
        }
        if (style == 5) {
            h -= 2;
            int[] edges = selected ? edgeSpritesB : edgeSpritesA;
            int leftSprite = edges[0];
            int rightSprite = edges[2];
            setClip(0, 0, 240, y + h);
            short step = entryC[leftSprite];
            for (int sy = y; sy < y + h; sy += step) {
                drawSprite(leftSprite, x, sy);
                drawSprite(rightSprite, x + w, sy);
            }
            fillTiledRect(x, y, w, h, edges[1]);
            drawBorderedBox(x, y, w, h, kind, 1);
            return;
        }
        if (style != 3) {
            if (selected) {
                fillTiledRect(x, y, w, h, 677);
            } else {
                fillTiledRect(x, y, w, h, 676);
            }
        } else {
            fillTiledRect(x, y, w, h, 678);
        }
        if (style != 2 && (style != 3 || style == 3 && stackSize > 0)) {
            graphics.setColor(11944222);
            int lineY = y + h - 1;
            drawLine(x, lineY, x + w, lineY);
        }
        drawBorderedBox(x + indent, y, w - indent, h, kind, 0);
    }

    private static void fillTiledRect(int x, int y, int w, int h, int spriteId) {
        short stepX = entryB[spriteId];
        short stepY = entryC[spriteId];
        setClip(x, y, w, h);
        for (int sy = y; sy < y + h; sy += stepY) {
            for (int sx = x; sx < x + w; sx += stepX) {
                drawSprite(spriteId, sx, sy);
            }
        }
        resetClip();
    }

    private static int getTileHeight(int index) {
        int spriteId = frameSprites[index][1];
        return entryC[spriteId];
    }

    private static int getTileWidth(int index) {
        int spriteId = frameSprites[index][3];
        return entryB[spriteId];
    }

    private static void drawTile(int x, int y, int w, int h, int frameIndex) {
        drawTileLayer(x, y, w, h, frameIndex, true);
    }

    private static void drawTileLayer(int x, int y, int w, int h, int index, boolean layered) {
        if (layered) {
            int[] sprites = frameSprites[index];
            int topEdge = sprites[1];
            int bottomEdge = sprites[7];
            short stepTop = entryB[topEdge];
            setClip(0, 0, x + w, 320);
            for (int sx = x; sx < x + w; sx += stepTop) {
                drawSprite(topEdge, sx, y);
                drawSprite(bottomEdge, sx, y + h);
            }
            int leftSide = sprites[3];
            int rightSide = sprites[5];
            short stepSide = entryC[leftSide];
            setClip(0, 0, 240, y + h);
            for (int sy = y; sy < y + h; sy += stepSide) {
                drawSprite(leftSide, x, sy);
                drawSprite(rightSide, x + w, sy);
            }
            fillTiledRect(x, y, w, h, sprites[4]);
            drawSprite(sprites[0], x, y);
            drawSprite(sprites[2], x + w, y);
            drawSprite(sprites[6], x, y + h);
            drawSprite(sprites[8], x + w, y + h);
            return;
        }
        fillTiledRect(x, y, w, h, frameSprites[index][4]);
    }

    private static void drawBorderedBox(int x, int y, int w, int h, int kind, int extra) {
        drawAnimatedItem(x, y, w, h, kind, extra);
    }

    private static int getPanelEdgeDirection(int index) {
        switch (index) {
            case 0:
                return 1;
            case 1:
            case 2:
                return 0;
            case 3:
            case 4:
            case 5:
                return 2;
            default:
                return 0;
        }
    }

    private static void drawPanelBorder(int x, int y, int w, int h, Animation anim, int spriteId, int style) {
        drawTile(x, y, w, h, panelStyles[style][0]);
        if (style == 5) {
            y += 7;
        }
        if (panelStyles[style][2] == 0) {
            drawAnimatedItem(x + 3, y + 3, w - 6, h - 6, spriteId, panelStyles[style][1]);
            return;
        }
        drawScrollableFrame(x, y, w, h, anim, spriteId, panelStyles[style][1], 0, outlineType, panelStyles[style][3], 3, 3);
    }

    private static void drawItemAt(int x, int y, int w, int h, int spriteId, int style) {
        drawItemWithBorder(x, y, w, h, getSprite(spriteId), spriteId, style);
    }

    private static void drawItemWithBorder(int x, int y, int w, int h, Animation anim, int spriteId, int style) {
        drawItemPanel(x, y, w, h, anim, spriteId, style, false);
    }

    private static void drawItemBox(int x, int y, int w, int h, int spriteId, int style, boolean selected) {
        drawItemPanel(x, y, w, h, getSprite(spriteId), spriteId, style, true);
    }

    private static void drawItemPanel(int x, int y, int w, int h, Animation anim, int spriteId, int style, boolean active) {
        int kindFlag;
        switch (style) {
            case 1:
            case 2:
            case 4:
            case 5:
                kindFlag = 1;
                break;
            case 0:
            case 3:
            default:
                kindFlag = 0;
                break;
        }
        if (kindFlag == 0) {
            drawPanelBorder(x, y, w, h, getSprite(spriteId), spriteId, style);
            return;
        }
        int style1 = 0;
        int innerW = w - 6;
        int innerH = h;
        if (style == 5) {
            style1 = 1;
            innerH -= 6;
        }
        byte bandStyle = panelStyles[style][1];
        int rowCount = ImageDrawer.countRows(anim, spriteId, innerW, bandStyle);
        // text taller than the panel: auto-scrolling or key-scrolled view
        if (innerH <= rowCount * ImageDrawer.getStep(bandStyle)) {
            if (active) {
                drawTile(x, y, w, h, getPanelEdgeDirection(style));
                if (style == 5) {
                    y += 7;
                }
                drawScrollPanel(x, y, h, rowCount, innerW, anim, spriteId, style);
            } else {
                if (scrollPos == -1) {
                    scrollPos = 0;
                }
                int bandOffset = 0;
                char bandPad = '\u0000';
                if (style1 != 0) {
                    bandOffset = 1;
                    bandPad = (char) 15;
                }
                int colorIndex = getPanelEdgeDirection(style);
                int edgeHeight = getTileHeight(colorIndex);
                int visibleRows = (h - 6 - (int) bandPad) / ImageDrawer.getStep(panelStyles[style][1]);
                int scrollRange = (rowCount - visibleRows) - scrollPos;
                drawTile(x, y, w, h, colorIndex);
                if (scrollPos != 0 && nameEntryDone) {
                    int arrowY = (y + 3) - edgeHeight;
                    if (bandOffset != 0) {
                        arrowY += 17;
                    }
                    drawSprite(699, x + (w >> 1), arrowY);
                }
                drawFramedPanel(x + 3, ((y + (int) bandPad) + 3), w - 6, h - 6, anim, spriteId, panelStyles[style][1], scrollPos, visibleRows);
                if (scrollRange > 0 && nameEntryDone) {
                    int arrowY = (y + h - 3) + edgeHeight;
                    drawSprite(700, x + (w >> 1), arrowY);
                }
                if (isKeyPressed(32)) {
                    scrollPos = Math.max(--scrollPos, 0);
                }
                if (isKeyPressed(64)) {
                    scrollPos = Math.min(++scrollPos, rowCount - visibleRows);
                }
            }
        } else {
            drawPanelBorder(x, y, w, h, anim, spriteId, style);
        }
    }

    // Scrolls the text down, pauses at the end, then jumps back to the top.
    private static void drawScrollPanel(int x, int y, int panelH, int rowCount, int innerW, Animation anim, int spriteId, int style) {
        byte styleByte = panelStyles[style][1];
        int stepSize = ImageDrawer.getStep(styleByte);
        int viewportH = panelH - 6;
        int totalH = rowCount * stepSize;
        int scrollLimit = totalH - viewportH + 3 << 16;
        long now;
        long elapsed = (now = System.currentTimeMillis()) - scrollStartTime;
        switch (scrollPhase) {
            case 0:
                if (elapsed > 1200L) {
                    scrollPhase = 2;
                    scrollStartTime = now;
                }
                break;
            case 1:
                if (elapsed > 1200L) {
                    scrollPhase = 0;
                    scrollStartTime = now;
                    scrollAmount = 0;
                }
                break;
            case 2:
                scrollStartTime = now;
                int stepAmount = fixedMul((int) elapsed << 16, 500);
                if ((scrollAmount += stepAmount) > scrollLimit) {
                    scrollAmount = scrollLimit;
                    scrollPhase = 1;
                    scrollStartTime = now;
                }
                break;
        }
        setClip(0, y, 240, panelH - 3);
        drawFramedPanel(x + 3, y + 3 - (scrollAmount >> 16), innerW, viewportH, anim, spriteId, styleByte, 0, outlineType);
        resetClip();
    }
}

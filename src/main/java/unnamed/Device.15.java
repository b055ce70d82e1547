/*
 * Holds the shared static state and routines behind several timed game screens drawn on a single
 * GameCanvas. Each screen follows the same cycle: a state setter switches on an int and starts
 * animations on players, a layout routine scales base sizes by an integer value against 450 and
 * centres the result, and a draw routine paints from the fields that layout filled in. A result
 * routine ends each screen by choosing a win or lose branch, then calls its reset routine,
 * setGameState(0), resetCounters2 and commitPending(false) in that order. The reset routines zero
 * the layout fields and release a fixed range of resource ids.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class Device extends GameCanvas implements Runnable {

    public static int tickCount = 0;
    public static Graphics graphics;
    private static boolean autoPlay;
    private static short cursorY;
    private static byte cursorWidth;
    private static byte cursorHeight;
    private static byte currentSlot = -1;
    private static TextLabel[] sprites;
    private static int spriteCount;
    private static long frameStartTime;
    private static long elapsedTime;
    private static long randomSeed;
    private static short[] eventTypes;
    private static short[] cellValues;
    private static short nodeCount;
    private static int goalDx;
    private static int columnCount;
    private static short anchorIndex;
    private static short startNode;
    private static int boardCols;
    public static byte[] saveData;
    private static short[] flags;
    private static byte flagCount;
    private static byte[] tileFlags;
    public static byte musicVolume;
    private static short[] tileIds = {154, 155, 156, 157, 158, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 203, 204, 205, 168, 169, 170, 171, 172, -1, -1, -1};
    public static int frameDelay2;
    public static short cursorX3;
    public static byte lives;
    public static boolean isPlaying;
    private static short[][] cueCounts;
    public static int lives3;
    public static int[] actorX;
    public static short[] spriteY;
    public static short[] iconIds;
    public static Unit[] players;
    public static byte activeMode;
    public static short[][] animationTable;
    private static int panelBaseWidth;
    private static int centerX;
    private static int panelScroll;
    private static int panelTop;
    private static int panelLeft;
    private static int panelTop2;
    private static int menuRow;
    private static int menuCol;
    private static final int[] rowOffsets;
    private static int rowBase;
    /**
     * Allocated on first use by resetLevelState and kept afterwards, so later rounds refill the
     * same 100 entries.
     */
    private static boolean[] rowActive;
    private static int animFrame5;
    private static int combo;
    private static int lives2;
    private static int bonusTimer;
    private static Tween pixelCacheA;
    private static Tween labelIndicator;
    private static int progressStep;
    private static boolean flashing;
    private static int dialogCenterX;
    private static int dialogBaseWidth;
    private static int boxScroll;
    private static int boxTop;
    private static int menuX2;
    private static int menuY2;
    private static int menuW;
    private static int menuH;
    private static int hintBaseWidth;
    private static int hintScroll;
    private static int hintTop;
    private static int hintX;
    private static int hintY;
    private static int hintWidth;
    private static int lineHeight;
    private static int textWidth;
    private static int infoBaseWidth;
    private static int infoTextHeight;
    private static int infoBaseHeight;
    private static int infoCenterY;
    private static int infoX;
    private static int infoY;
    private static int infoW;
    private static int infoH;
    private static int leftColumnX;
    private static int rightColumnX;
    private static Tween iconCache;
    private static int screenMode;
    private static TextLabel infoText;
    private static int lineCount;
    private static int fontId;
    private static int textStyle;
    private static int pauseTimer;
    private static int playerIndex;
    private static int spawnCount;
    private static int deviceRating;
    private static int hudX;
    private static int hudTopY;
    private static int hudW;
    private static int hudH;
    private static int menuBottom;
    private static int hudRowY;
    private static int gapWidth;
    /**
     * Gap positions in 16.16 form. Only the first optionIndex2 entries are filled and marked
     * visible, and the arrays are sized by optionCount.
     */
    private static int[] gapPositions;
    private static boolean[] gapVisible;
    private static int optionCount;
    private static int optionIndex2;
    private static boolean altGapSprite;
    private static int entryCount;
    private static int[] stepCounts;
    private static int bannerX;
    private static int bannerIcon;
    private static int bannerAlpha;
    private static int bannerStep;
    private static int bannerTimer;
    private static boolean bannerShown;
    private static boolean dialogWide;
    private static int screenKind;
    private static int drawMode;
    private static int fadeLevel;
    private static int stageTimer;
    private static boolean stageWon;
    private static int shopPanelX;
    private static int shopPanelY;
    private static int shopPanelWidth;
    private static int shopPanelHeight;
    private static final int[] meterIcons;
    private static final int[] meterColors;
    private static final int[] rankSizes;
    private static int rankRowH;
    private static int rankGap;
    private static int rankY;
    private static int rankX;
    private static int rankWidth;
    private static int rankHeight;
    private static int rankLeft;
    private static int rankRight;
    private static Tween[] rankBars;
    private static boolean optionsWide;
    private static final int[] shopPrices;
    private static int shopCost;
    private static Tween shopBar;
    private static int shopX;
    private static int menuOption;
    private static int shopIndex;
    private static Animation shopLabelA;
    private static Animation shopLabelB;
    private static int shopTimer;
    private static boolean shopDirty;
    private static int gameHudX;
    private static int gameHudY;
    private static int gameHudW;
    private static int gameHudH;
    private static int hudBottom;
    private static boolean markerHit;
    private static int hudRow;
    private static int hudCol;
    private static int iconX;
    private static int endCount;
    private static int dialogKind2;
    private static byte endKind;
    private static int endPlayer;
    private static int endScore;
    private static boolean endDone;
    private static short exitCode;
    /**
     * Indexed by frame id in drawCursorFrame, alongside imageHeights.
     */
    private static short[] imageWidths;
    private static short[] imageHeights;

    // Scales the panel size by value / 450 and centres it.
    private static void scaleLevelPanel(int value) {
        // Width and height both scale by the same value, and the top-left corner is then placed so
        // the box stays centred on centerX and panelTop. For example, a menuRow of 100 with
        // centerX 120 gives panelLeft 70.
        int tableValue = panelBaseWidth;
        int valueCopy = value;
        int limit = 450;
        menuRow = 0 + mulShift(tableValue, value << 16, 450 << 16);
        int panelValue = panelScroll;
        int valueCopy2 = value;
        int limit2 = 450;
        menuCol = 0 + mulShift(panelValue, value << 16, 450 << 16);
        panelLeft = centerX - (menuRow >> 1);
        panelTop2 = panelTop - (menuCol >> 1);
    }

    private static void showResultDialog() {
        // flashing picks the win branch: animation 18, trigger flag 1 and sound 2. Otherwise the
        // lose branch uses 38, flag 0 and sound 3. The third trigger argument, 3, marks this
        // screen, where the other result routines pass 0, 1, 2 or 4.
        if (flashing) {
            players[0].stepAnimation(18);
            fireTriggers(1, -1, 3, 1, exitCode);
            int soundIndex = 2;
            playSound(2, 1);
        } else {
            players[0].stepAnimation(38);
            fireTriggers(1, -1, 3, 0, exitCode);
            int soundIndex = 3;
            playSound(3, 1);
        }
        // The screen is torn down before the game state returns to 0, and pending changes are
        // committed last.
        resetMenu(false);
        setGameState((byte) 0);
        resetCounters2();
        commitPending(false);
    }

    private static void resetLevelState() {
        resetIndicators();
        if (rowActive == null) rowActive = new boolean[100];
        // combo must be a valid index into rowOffsets.
        rowBase = rowOffsets[combo];
        for (int index = 0; index < rowActive.length; index++) {
            // Each row flag is re-rolled every round, so no flag carries over from the previous
            // level.
            rowActive[index] = nextRandomBits() > 32768;
        }
        bonusTimer = 0;
        setMenuState(3);
    }

    /**
     * alpha is a 16.16 fraction of the frame height. With height 40 and alpha 0x8000, offsetY is
     * 20, so a 20-pixel-high bar is filled upward from y, half the frame wide on each side of x.
     * The sprite is then drawn over it.
     */
    private static void drawCursorFrame(int x, int y, int scale, int alpha, int frame) {
        short width = imageWidths[frame];
        short height = imageHeights[frame];
        int halfWidth = width / 2;
        int offsetY = height * alpha / 0x10000;
        // scale blends each colour channel from the first constant to the second. At scale 0 the
        // bar uses the first set, and at 65536 it uses the second.
        setRgbColor(lerp(226, 169, scale), lerp(224, 14, scale), lerp(27, 6, scale));
        fillRect(x - halfWidth, y - offsetY, width - 1, offsetY - 1);
        drawSprite(frame, x, y);
    }

    // Blends two values by a 16.16 weight t.
    private static int lerp(int from, int to, int t) {
        // The shift applies to the whole sum because + binds tighter than >>. With from 226, to
        // 169 and t 32768, the result is (226*32768 + 169*32768) >> 16 = 197, with the half
        // dropped.
        return from * (65536 - t) + to * t >> 16;
    }

    private static void resetIndicators() {
        progressStep = 0;
        pixelCacheA.reset(0);
        labelIndicator.setTarget(0x8000);
    }

    private static void updateBonusTimer() {
        // Once bonusTimer passes animFrame5 the round ends and costs one life. At lives2 1 it
        // falls to 0 and the menu moves to state 6 without restarting. Above that, a new round is
        // rolled.
        if (bonusTimer > animFrame5) {
            resetIndicators();
            if (--lives2 <= 0) {
                setMenuState(6);
                return;
            }
            resetLevelState();
        }
    }

    private static void resetDisplay(boolean keep) {
        if (!keep) leaveScreen(false);
        menuX2 = 0;
        menuY2 = 0;
        menuW = 0;
        menuH = 0;
        deviceRating = 0;
        releaseRange(3497, 20);
    }

    private static void setInfoState(int newState) {
        // Setting the current state again does nothing, so its animations and scores are not
        // re-applied.
        if (newState == screenMode) return;
        deviceRating = 0;
        screenMode = newState;
        switch (newState) {
            case 2:
                // If unlock 6 is set, state 2 is skipped and state 0 is entered through a
                // recursive call, which also resets deviceRating again.
                if (isUnlocked(6)) {
                    setInfoState(0);
                    return;
                }
                break;
            case 3:
                pauseTimer = 0;
                return;
            case 4:
                players[0].stepAnimation(20);
                players[playerIndex].stepAnimation(37);
                return;
            case 5:
                playEffect(4);
                iconCache.setTarget(dialogCenterX);
                infoText = TextFactory.loadText(613, infoText);
                lineCount = TextFactory.wrapText(infoText, textStyle, textWidth, fontId);
                // Height is lines times line height plus 10 + 43 + 12. For example, 3 lines at 12
                // pixels gives 101, stored in 16.16 form for layoutHud to scale.
                infoTextHeight = lineCount * TextFactory.lineHeight(fontId) + 10 + Math.max(43, 35) + 12;
                infoBaseHeight = infoTextHeight << 16;
                spawnCount = 0;
                players[playerIndex].stepAnimation(20);
                players[0].stepAnimation(27);
                return;
            case 6: {
                players[0].stepAnimation(37);
                addScore(1, 5);
                addPoints(20);
                int playerSlot = playerIndex;
                short cue = cueCounts[0][playerSlot];
                // Math.min caps the value passed at -51. A cue of 10, for instance, gives min(-51,
                // -10) = -51.
                setUnitStat(playerIndex, Math.min(-51, cue - 20));
                break;
            }
            case 7:
                players[playerIndex].stepAnimation(34);
                players[0].stepAnimation(18);
                addScore(0, 5);
                adjustStats(playerIndex, -20, 0);
                return;
            default:
                break;
        }
    }

    // Scales the dialog box by value / 450 and centres it.
    private static void scaleDialogBox(int value) {
        int tableValue = dialogBaseWidth;
        int valueCopy = value;
        int limit = 450;
        menuW = 0 + mulShift(tableValue, value << 16, 450 << 16);
        int boxValue = boxScroll;
        int valueCopy2 = value;
        int limit2 = 450;
        menuH = 0 + mulShift(boxValue, value << 16, 450 << 16);
        menuX2 = dialogCenterX - (menuW >> 1);
        menuY2 = boxTop - (menuH >> 1);
    }

    private static void layoutMenu(int value) {
        int hintValue = hintBaseWidth;
        int valueCopy = value;
        int limit = 450;
        // Same scaling as scaleDialogBox, but it also places two column centres a quarter of the
        // width either side of dialogCenterX. With hintWidth 200 and centre 120 they land at 70
        // and 170.
        hintWidth = 0 + mulShift(hintValue, value << 16, 450 << 16);
        int hintScrollValue = hintScroll;
        int valueCopy2 = value;
        int limit2 = 450;
        lineHeight = 0 + mulShift(hintScrollValue, value << 16, 450 << 16);
        hintX = dialogCenterX - (hintWidth >> 1);
        hintY = hintTop - (lineHeight >> 1);
        leftColumnX = dialogCenterX - (hintWidth / 4);
        rightColumnX = dialogCenterX + (hintWidth / 4);
    }

    private static void layoutHud(int value) {
        int barValue = infoBaseWidth;
        int valueCopy = value;
        int limit = 450;
        // infoBaseHeight is already shifted left by 16 in setInfoState, while infoBaseWidth is
        // passed in the same way, so both go through mulShift on equal footing.
        infoW = 0 + mulShift(barValue, value << 16, 450 << 16);
        int infoValue = infoBaseHeight;
        int valueCopy2 = value;
        int limit2 = 450;
        infoH = 0 + mulShift(infoValue, value << 16, 450 << 16);
        infoX = dialogCenterX - (infoW >> 1);
        infoY = infoCenterY - (infoH >> 1);
        leftColumnX = dialogCenterX - (infoW / 4);
        rightColumnX = dialogCenterX + (infoW / 4);
    }

    private static void showMenuOne() {
        // Only spawnCount 0 and 2 fire a trigger and a sound. Any other count ends the screen
        // silently, though both players are still reset to animation 0.
        if (spawnCount == 0) {
            fireTriggers(1, -1, 4, 1, exitCode);
            playSound(2, 1);
        } else if (spawnCount == 2) {
            fireTriggers(1, -1, 4, 0, exitCode);
            playSound(3, 1);
        }
        players[playerIndex].stepAnimation(0);
        players[0].stepAnimation(0);
        setGameState((byte) 0);
        resetDisplay(false);
        resetCounters2();
        commitPending(false);
    }

    private static void drawMenuBox() {
        fillPanel(hintX, hintY, hintWidth, lineHeight, 0);
    }

    private static void initRandomPositions(boolean reset) {
        gapPositions = new int[optionCount];
        gapVisible = new boolean[optionCount];
        // fadeLevel 0 and 1 both read stepCounts[0]. The count read must not exceed optionCount or
        // the arrays below overflow.
        optionIndex2 = stepCounts[Math.max(0, fadeLevel - 1)];
        for (int index = 0; index < optionIndex2; index++) {
            gapVisible[index] = true;
            int i;
            int attempts = 0;
            int p = 0;
            int min = 5242;
            int max = 60293;
            boolean b;
            do {
                // Each candidate is clamped into [min, max] and rejected if it lies within
                // gapWidth plus 10% of any earlier gap, so gaps never overlap or touch.
                p = clamp(nextRandomBits(), min, max);
                b = true;
                for (i = 0; i < index; i++) {
                    if (Math.abs(gapPositions[i] - p) < gapWidth * 11 / 10) {
                        b = false;
                    }
                }
                // attempts is per gap, so every gap gets its own 1000 tries.
                if (++attempts > 1000) {
                    // Too many tries: spread the gaps evenly instead
                    for (i = 0; i < optionIndex2; i++) {
                        // Even spread for n gaps is (i+1) * 65536/(n+1). For n = 3 this gives
                        // 16384, 32768 and 49152. The break leaves b false, so the current slot
                        // keeps its even-spread value. Later gaps still try random placement
                        // against these positions.
                        gapPositions[i] = (i + 1) * (65536 / (optionIndex2 + 1));
                    }
                    break;
                }
            } while (!b);
            if (b) {
                gapPositions[index] = p;
            }
        }
        // Only a full reset clears the banner and stage outcome. A reroll keeps them.
        if (reset) {
            bannerAlpha = 0;
            bannerX = menuBottom;
            bannerShown = false;
            bannerTimer = 0;
            stageTimer = 0;
            stageWon = false;
        }
    }

    private static void resetStatsScreen(boolean keep) {
        if (!keep) leaveScreen(false);
        stageTimer = 0;
        hudX = 0;
        hudTopY = 0;
        hudW = 0;
        hudH = 0;
        bannerShown = false;
        bannerAlpha = 0;
        bannerTimer = 0;
        // bannerStep starts at 1 rather than 0, unlike the other banner fields.
        bannerStep = 1;
        releaseRange(3454, 12);
    }

    private static void setGapState(int state) {
        screenKind = state;
        // stageTimer is cleared on every change, including the recursive jump to state 0.
        stageTimer = 0;
        switch (screenKind) {
            case 1:
                // The unlock checked depends on dialogWide: 24 when wide, 7 otherwise. If it is
                // set, state 1 is skipped straight to state 0.
                if (dialogWide) {
                    if (isUnlocked(24)) setGapState(0);
                } else if (isUnlocked(7)) setGapState(0);
                break;
            case 2:
                players[0].stepAnimation(14);
                drawMode = 0;
                bannerIcon = 3459;
                break;
            case 3:
                playEffect(4);
                drawMode = 0;
                bannerIcon = 3459;
                int soundIndex = 2;
                playSound(2, 1);
                players[0].stepAnimation(19);
                break;
            case 5:
                drawMode = 2;
                bannerIcon = 3459;
                entryCount = 3;
                break;
        }
    }

    private static void showDialogResult() {
        // Trigger flag 1 plus sound 2 on a won stage, flag 0 plus sound 3 otherwise. Screen id 0
        // is used here.
        if (stageWon) {
            players[0].stepAnimation(19);
            fireTriggers(1, -1, 0, 1, exitCode);
            int soundIndex = 2;
            playSound(2, 1);
        } else {
            players[0].stepAnimation(38);
            fireTriggers(1, -1, 0, 0, exitCode);
            int soundIndex = 3;
            playSound(3, 1);
        }
        resetStatsScreen(false);
        setGameState((byte) 0);
        resetCounters2();
        commitPending(false);
    }

    private static void drawPlayers() {
        int i;
        switch (drawMode) {
            case 0:
                drawSprite(3461, menuBottom, hudRowY);
                drawSprite(3462, menuBottom, hudRowY);
                int barCount = gapWidth;
                // gapWidth and each gap's left edge go through fixedMul with 135 in 16.16, and the
                // product is shifted back to whole pixels.
                int centerPos = fixedMul(barCount, 135 << 16) >> 16;
                for (i = 0; i < optionIndex2; i++) {
                    if (gapVisible[i]) {
                        // The stored position is a gap centre, so half the width is subtracted to
                        // get its left edge.
                        int offset = gapPositions[i] - (gapWidth >> 1);
                        int barPos = fixedMul(offset, 135 << 16) >> 16;
                        int clipX = barPos + menuBottom;
                        // The clip exposes only a strip the width of one gap, at full 240 height.
                        // Drawing the full sprite through it shows just that slice.
                        setClipRect(clipX, 0, centerPos, 240);
                        int spriteId = 3463;
                        if (altGapSprite) {
                            spriteId = 3464;
                        }
                        drawSprite(spriteId, menuBottom, hudRowY);
                        // The clip is restored after each gap, so later drawing is not limited to
                        // the last strip.
                        resetClip();
                    }
                }
                break;
            // Mode 2 draws a fixed overlay with no gaps. Any other mode, such as 1, draws nothing.
            case 2:
                drawSprite(3461, menuBottom, hudRowY);
                drawSprite(3465, menuBottom, hudRowY);
                break;
        }
    }

    private static void resetEndScreen(boolean keep) {
        if (!keep) leaveScreen(false);
        shopPanelX = 0;
        shopPanelY = 0;
        shopPanelWidth = 0;
        shopPanelHeight = 0;
        shopTimer = 0;
        releaseRange(3471, 4);
        // Both labels must be non-null here. They are nulled after release, so a second reset
        // before they are recreated would fail.
        shopLabelA.release();
        shopLabelA = null;
        shopLabelB.release();
        shopLabelB = null;
    }

    private static void setShopState(int option) {
        menuOption = option;
        shopTimer = 0;
        switch (menuOption) {
            case 1:
                // As in setGapState, optionsWide selects unlock 25 or 8, and an unlocked state 1
                // redirects to state 0.
                if (optionsWide) {
                    if (isUnlocked(25)) setShopState(0);
                } else if (isUnlocked(8)) setShopState(0);
                return;
            case 3:
                playEffect(4);
                players[0].stepAnimation(18);
                break;
        }
    }

    private static void showShopResult() {
        if (shopDirty) {
            players[0].stepAnimation(18);
            fireTriggers(1, -1, 2, 1, exitCode);
            int soundIndex = 2;
            playSound(2, 1);
            // The label is set before resetEndScreen releases and nulls both labels, so this order
            // must be kept.
            setShopLabel(exitCode, shopLabelA);
        } else {
            players[0].stepAnimation(38);
            fireTriggers(1, -1, 2, 0, exitCode);
            int soundIndex = 3;
            playSound(3, 1);
            setShopLabel(exitCode, shopLabelB);
        }
        resetEndScreen(false);
        setGameState((byte) 0);
        resetCounters2();
        commitPending(false);
    }

    private static void drawScoreBoard(boolean drawBars) {
        fillPanel(shopPanelX, shopPanelY, shopPanelWidth, shopPanelHeight, 0);
        if (!drawBars) return;
        int barY = rankY;
        for (int index = 0; index < 3; index++) {
            int rankXValue = rankX;
            int barValue = rankBars[index].getValue();
            int barX = rankXValue;
            int rowY = barY;
            // The default colour is the last entry, used when the value is not below either
            // threshold.
            int barColor = meterColors[meterColors.length - 1];
            graphics.setColor(0x555555);
            fillRect(rowY, barX, rankRowH, rankGap);
            for (int k = 0; k < 2; k++) {
                // The first threshold the value falls under picks the colour. Only rankSizes[0]
                // and [1] are checked.
                if (barValue < rankSizes[k]) {
                    barColor = meterColors[k];
                    break;
                }
            }
            // Fill is a 16.16 fraction of rankGap. A value of 0x8000 with rankGap 40 fills 20
            // pixels, placed against the far end of the meter by offsetting with rankGap - filled.
            int filled = barValue * rankGap / 65536;
            graphics.setColor(barColor);
            fillRect(rowY, barX + rankGap - filled, rankRowH, filled);
            graphics.setColor(0);
            drawRectangle(rowY, barX, rankRowH, rankGap);
            drawSprite(meterIcons[index], barY, rankX + rankGap);
            // Each meter advances by twice rankRowH, leaving a space as wide as a meter between
            // neighbours.
            barY += rankRowH << 1;
        }
        graphics.setColor(0x555555);
        fillRect(rankLeft, rankRight, rankWidth, rankHeight);
        graphics.setColor(46029);
        int width = rankWidth;
        int cost = shopCost;
        int bar = shopPrices[shopIndex];
        // The fill length comes from mulShift of rankWidth by shopCost against the current item's
        // price, all in 16.16.
        int barWidth = mulShift(width << 16, cost << 16, bar << 16);
        fillRect(rankLeft, rankRight, barWidth, rankHeight);
        graphics.setColor(0);
        drawRectangle(rankLeft, rankRight, rankWidth, rankHeight);
        drawSprite(3471, shopBar.getValue(), shopX);
    }

    private static void resetInfoScreen(boolean keep) {
        if (!keep) leaveScreen(false);
        gameHudX = 0;
        gameHudY = 0;
        gameHudW = 0;
        gameHudH = 0;
        endScore = 0;
        // iconX returns to 76, the left end of the progress track drawn by drawProgressBar.
        iconX = 76;
        releaseRange(3466, 5);
    }

    private static void setEndState(int dialog) {
        dialogKind2 = dialog;
        endScore = 0;
        switch (dialog) {
            case 2:
                // Unlike the other setters, an unlocked state 2 skips to state 3 rather than 0.
                if (isUnlocked(9)) setEndState(3);
                break;
            case 3:
                players[0].stepAnimation(51);
                break;
            case 4:
                players[0].stepAnimation(50);
                break;
            case 6:
                playEffect(4);
                markerHit = false;
                endCount = 0;
                break;
            case 7:
                endScore = 0;
                // Adds endKind to endPlayer's flags before that player's animation starts.
                players[endPlayer].addFlag(endKind);
                players[endPlayer].stepAnimation(6);
                players[0].stepAnimation(7);
                break;
        }
    }

    private static void showInfoResult() {
        // Same win or lose pattern as the other result routines, with screen id 1.
        if (endDone) {
            players[0].stepAnimation(18);
            fireTriggers(1, -1, 1, 1, exitCode);
            int soundIndex = 2;
            playSound(2, 1);
        } else {
            players[0].stepAnimation(38);
            fireTriggers(1, -1, 1, 0, exitCode);
            int soundIndex = 3;
            playSound(3, 1);
        }
        resetInfoScreen(false);
        setGameState((byte) 0);
        resetCounters2();
        commitPending(false);
    }

    private static void drawProgressBar() {
        int barY = hudBottom;
        // The track is 168 pixels wide, running from 76 to 244, where the end sprites sit. The
        // fill is a 16.16 fraction of it centred on hudRow. For example, hudCol 0x8000 gives 84
        // pixels, and with hudRow 160 it spans 118 to 202.
        int barWidth = 168 * hudCol / 65536;
        graphics.setColor(34816);
        fillRect(76, barY - 5, 168, 10);
        graphics.setColor(65280);
        fillRect(hudRow - barWidth / 2, barY - 5, barWidth, 10);
        graphics.setColor(0);
        // The outline is one pixel smaller in each dimension than the filled track.
        drawRectangle(76, barY - 5, 167, 9);
        drawSprite(3466, 76, barY);
        drawSprite(3467, 244, barY);
    }

}

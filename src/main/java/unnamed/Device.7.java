/*
 * Holds the game's shared static state and drives several screens drawn on a 320 by 240 area:
 * centred message boxes, a yes/no dialog, an item info panel and a timed cutscene player. The
 * cutscene player alternates text pages with vector-drawn segments loaded from resource files. A
 * dialog follows a fixed call order: showDialog sets its layout and actions, drawDialog paints it
 * each frame, handleDialogInput sends the chosen action to enterScreen, and closeDialog ends it. A
 * cutscene follows its own order: resetAnim, then queueAction to store where to go when it ends,
 * then startAnim, then updateGame once per frame, then finishAnim.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field is static, so all callers share one copy of the dialog, panel and cutscene state.
 */
public final class Device extends GameCanvas implements Runnable {
    private static Device instance;
    private static int tickCount = 0;
    public static int keys = 0;
    private static int blinkTimer = 0;
    private static int cameraY = 0;
    private static int dragX = 0;
    private static int dragY = 0;
    private static int dragFrames = 0;
    private static short[][] categoryIcons = {
        { 53, 103, -6, -5, 71 }, { 48, 109, 77 }, { -7 }, { 52, 102, -3, 70 }, { 54, 104, -4, 72 },
        { 50, 116, -1, 84 }, { 56, 98, -2, 66, 78 }, { 49, 114, 82 }, { 51, 121, 89 }, { 55, 118, 86 },
        { 57, 110, 78 },
    };
    private static final int[] paletteOrder = { 0, 2, 5, 7, 3, 1, 6, 4 };
    private static Graphics bufferGraphics;
    public static Graphics graphics;
    private static int frameCounter;
    private static int animTick;
    private static boolean flashOn;
    private static short currentMenu;
    private static short previousMenu;
    private static boolean menuChanged;
    private static int menuSelection;
    private static int eventCount;
    private static short[] ambientSoundIds = {
        127, 130, 128, 129, 131, 132, 133
    };
    private static int scrollOffset;
    public static byte[] saveBuffer;
    private static byte menuState;
    public static byte mode;
    private static short[] commandCodes = {
        135, 136, 137, 138, 139, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        0, 0, 0, 149, 150, 151, 152, 153, 0, 0, 0
    };
    private static boolean firstRun = true;
    private static short[] slotItems = new short[24];
    /**
     * Clock units added to clockNow and segmentTicks on each cutscene frame.
     */
    private static int frameDelay = 40;
    public static int selectedIndex;
    public static short cursorPos;
    private static final int[] barOffsets = { 12, 18 };
    private static int defaultColor = TextFactory.textColor;
    private static boolean blinkState;
    /**
     * Time in milliseconds after which toggleBlink may flip blinkState again.
     */
    private static long blinkDeadline;
    /**
     * Thirty label slots that resetGame sets back to null.
     */
    private static TextLabel[] sprites2 = new TextLabel[30];
    private static byte buttonIndex;
    private static int buttonCount, buttonBaseY;
    private static int hintTimer;
    private static int currentItem, currentItemFrame;
    private static int currentItemAlt;
    private static int dragStartY;
    private static int dragDeltaX;
    private static int dragDeltaY;
    private static int itemWidthB, itemHeightB, itemXB;
    private static int panelWidth;
    private static int panelMinWidth;
    private static int panelEdgeWidth;
    private static int panelYA;
    private static int panelHeight;
    private static int buttonX, buttonY;
    private static int menuIndex;
    private static int zoomTarget;
    private static int panTargetA, panTargetB;
    private static boolean dayNightEnabled;
    private static int cinematicCurrent;
    private static int cinematicTarget;

    private static short[] dialogIcons = {
        198, 199, 200, 201, 202
    };
    /**
     * The dialog fields stay -1 until showDialog fills them. An action of -500 means the button
     * only closes the dialog.
     */
    private static boolean dialogOpen = false;
    private static int dialogKind = -1;
    private static boolean dialogClosed = false, dialogMulti = false;
    private static int dialogWidth = -1, dialogHeight = -1, dialogX = -1, dialogY = -1;
    private static int dialogInnerW = -1, dialogInnerH = -1, dialogInnerX = -1, dialogInnerY = -1;
    private static int dialogOkAction = -1, dialogOkArg1 = -1, dialogOkArg2 = -1;
    private static int dialogCancelAction = -1, dialogCancelArg1 = -1, dialogCancelArg2 = -1;
    /**
     * 0 means still open, 1 means closed without an action, 2 means an action was sent to
     * enterScreen, and 3 means the same for dialog kind 1, which also saves on close.
     */
    private static byte dialogResult;
    private static byte animSet;
    private static short animFlags;
    private static byte animStep, animSubStep;
    private static short animFrame4;
    /**
     * animState is 0 while a text page shows, 1 while a segment plays and 2 once finished.
     * animNextState is the value that startAnim(-1) copies into animState.
     */
    private static byte animState, animNextState;
    /**
     * Cutscene clock: clockNow grows by frameDelay each frame, and a text page ends when clockNow
     * exceeds clockDeadline by more than 10000.
     */
    private static int clockNow, clockDeadline;
    private static byte itemOwner;
    private static int itemSerial;
    private static byte itemRarity;
    private static int itemScore;
    // segment ids played by each animation set
    private static short[][] animTable = {
        { 13865, 7021, -4018 }, { -4313, -15773, 10560 },
        { 8322 }, { -32240, -20652, 17527 }, { -27513, -17981, 21216 }
    };
    // text ids shown by each animation set
    private static int[][] bossPatternsB = {
        { 618, 619, 620, 621 }, { 622, 623, 624 },
        { 625, 626, 627 }, { 628, 629, 630 }, { 631, 632, 633 }
    };

    public static byte lives;
    private static int[] altIconIds;
    private static int[] iconIds;
    public static int timerValue;
    public static short[] animationIds;
    public static short[] enemyIds;
    public static short[] itemIds;
    public static byte battleRound;
    public static byte spriteCount;
    public static Entity[] entities;
    public static short[] resourceIds;
    public static int counterQ;
    /**
     * Flat list of track records, each read at segmentIndex: offset +1 is a start time, and a
     * record that stepTrack accepts is 5 shorts long with an end time at +3. Any other record is 3
     * shorts long.
     */
    private static short[] segmentData;
    /**
     * Slots holding the start index of a record still running; -1 marks a free slot.
     */
    private static short[] clipData;
    private static int segmentIndex;
    private static int segmentTicks;
    private static int elapsedTime;
    private static int segmentEnd;
    private static short currentSegmentId;
    /**
     * Shape byte arrays indexed by partShape. Entries with the same id share one array.
     */
    private static byte[][] propBytes;
    private static short[] propExtra;
    private static short[] partShape;
    private static short[] partX;
    private static short[] partY;
    private static short[] partAngle;
    private static short[] partScale;
    private static boolean[] partFlip;
    private static boolean[] partVisible;
    /**
     * Draw order of the parts; it starts as 0, 1, 2 and so on at each segment load.
     */
    private static short[] partOrder;
    private static int[] cosTable;
    private static int[] sinTable;
    public static int score;
    public static boolean paused;
    private static short[] imageWidths;
    private static short[] imageHeights;


    /**
     * Height is a 14-pixel title plus 12 pixels per wrapped line plus 6 pixels, capped at 192, and
     * the box is centred on (160, 120). For example, width 200 and 3 lines give 14 + 36 + 6 = 56,
     * placed at x 60 and y 92.
     */
    private static void drawMessageBox(int width, int titleId, int textIndex, int style) {
        TextLabel label;
        int height;
        if ((height = 14 + TextFactory.wrapLineCount(
                label = getText(textIndex),
                textIndex, width - 6, 0 )
         * 12 + 6 ) > 192 ) {
            height = 192;
        }
        int x = 160 - ( width >> 1 );
        int y = 120 - ( height >> 1 );
        drawFrame( x, y, width, height, 1 );
        drawTextBlock( x, y, width, 14, titleId, 0 );
        drawTextRows(
                x, y + 14, width, height - 14, (byte) 0, false);
        int innerWidth = width - 6;
        TextLabel labelCopy;
        int lines;
        // This test only fails after the cap. With 14 lines the height is 188 and 15 * 12 = 180
        // fits within 182. With 15 lines the height is capped at 192 and 16 * 12 = 192 is more
        // than 186, so the text goes through drawTextLines.
        if (( ( lines = TextFactory.wrapLineCount(
                labelCopy = getText( textIndex ),
                textIndex, innerWidth, 0 ) ) +
               1) * 12 > height - 6 ) {
            // the text does not fit, so it is drawn line by line
            drawTextLines(
                    x, y + 14, height - 14, lines, innerWidth, labelCopy, textIndex, 0);
            return;
        }
        drawTextFrame( x + 3, y + 14, innerWidth, height - 14, textIndex, 0, 0, defaultColor, style, 0 );
    }

    private static void fillPanel(int x, int y, int w, int h, int color) {
        drawFrame(x, y, w, h, color);
    }

    /**
     * Returns the total of the row lengths times the widest width (at least 14), plus twice what
     * markDirty(0) returns.
     */
    private static int measureLayout(short[] rows, int[] widths, boolean flag) {
        int sum1 = sumLengths(rows);
        int max1 = Math.max(maxOf(widths), 14);
        markDirty(0);
        return (sum1 * max1) + (markDirty(0) << 1);
    }

    /**
     * Flips blinkState at most once every 500 ms. A caller that polls more slowly gets one flip
     * per call once the deadline has passed.
     */
    private static void toggleBlink() {
        long nowMillis;
        if ((nowMillis = System.currentTimeMillis()) > blinkDeadline) {
            blinkDeadline = nowMillis + 500L;
            blinkState = !blinkState;
        }
    }

    private static void resetGame() {
        resetInput();
        resetSprites();
        resetCounters2();
        for (int i = 0; i < sprites2.length; i++) {
            sprites2[i] = null;
        }
    }

    private static void initState() {
        ensureLoaded(2963);
        ensureLoaded(2965);
        ensureLoaded(2966);
        ensureLoaded(2967);
        ensureLoaded(2968);
        ensureLoaded(2972);
        // currentItem -1 means no item is selected, so selectItem will treat the next item as new.
        buttonCount = 0xf00000;
        buttonIndex = 2;
        buttonBaseY = 0;
        dayNightEnabled = false;
        cinematicCurrent = cinematicTarget = 0;
        currentItem = -1;
        hintTimer = -1;
        menuIndex = panTargetA = panTargetB = zoomTarget = 0;
    }

    /**
     * Passing -1, or calling while counterQ is not -1, hides the panel. A new item rebuilds the
     * whole layout. Reselecting the current item only restarts the 5000 hint timer.
     */
    private static void selectItem(int item) {
        if ( item == -1 || counterQ != -1 ) {
            panTargetB = panTargetA = hintTimer = 0;
            currentItem = -1;
            return;
        }
        if (item != currentItem) {
            currentItem = item;
            // getFlag fields 2 and 3 pick the two images. dragStartY and dragDeltaX take the first
            // image's width and height, and itemWidthB and itemHeightB take the second's.
            currentItemFrame = iconIds[getFlag(currentItem, 2)];
            currentItemAlt = altIconIds[getFlag(currentItem, 3)];
            dragStartY = imageWidths[currentItemFrame];
            dragDeltaX = imageHeights[currentItemFrame];
            itemWidthB = imageWidths[currentItemAlt];
            itemHeightB = imageHeights[currentItemAlt];
            panelWidth = 6 + dragDeltaX + itemHeightB;
            panelMinWidth = 20 + ( barOffsets[1] << 1 );
            panelEdgeWidth = Math.max(dragStartY, itemWidthB) + 4;
            // 10485760 >> 16 is 160. Example: image widths 30 and 40 give panelEdgeWidth 44,
            // panelYA 116 and panelHeight 112.
            panelHeight = ( panelYA = ( 10485760 >> 16 ) - panelEdgeWidth ) - 4;
            // The shift applies to the difference, so each image is centred inside the edge width.
            // Continuing the example, dragDeltaY is 160 + 7 = 167 and itemXB is 160 + 2 = 162.
            dragDeltaY = 160 + ( panelEdgeWidth - dragStartY >> 1 );
            itemXB = 160 + ( panelEdgeWidth - itemWidthB >> 1 );
            // Continuing the example, buttonY is 160 + 44 + 58 = 262 and buttonX is 262 - 56 =
            // 206.
            buttonX = ( buttonY = 160 + panelEdgeWidth + ( panelYA >> 1 ) ) - ( panelHeight >> 1 );
            // The pan targets are 16.16 fixed point. The width is never below panelMinWidth, which
            // is 20 + 2 * 18 = 56.
            panTargetB = Math.max(panelWidth, panelMinWidth) << 16;
            panTargetA = 160 << 16;
            hintTimer = 5000;
        } else if ( item == currentItem ) {
            hintTimer = 5000;
        }
    }

    /**
     * Hiding sets the cinematic target to 32 << 16 and turns dayNightEnabled on. Showing only sets
     * the target back to 0 and leaves dayNightEnabled as it is.
     */
    public static void setHintVisible(boolean visible) {
        if ( !visible ) {
            dayNightEnabled = true;
            cinematicTarget = Math.max( -3, 32 ) << 16;
            return;
        }
        cinematicTarget = 0;
    }

    /**
     * Ignored while a dialog is already open, so the first request wins. The width is fixed at
     * 256, and the height is 12 pixels per wrapped line plus one extra line plus 6. For example, 2
     * lines give 42, which centres at x 32 and y 99. dialogKind must index dialogIcons, which
     * holds 5 entries.
     */
    private static void showDialog(int kind, int okAction, int okArg1, int okArg2, int cancelAction, int cancelArg1, int cancelArg2) {
        if ( dialogOpen ) {
            return;
        }
        dialogKind = kind;
        dialogOpen = true;
        dialogOkAction = okAction;
        dialogOkArg1 = okArg1;
        dialogOkArg2 = okArg2;
        dialogCancelAction = cancelAction;
        dialogCancelArg1 = cancelArg1;
        dialogCancelArg2 = cancelArg2;
        dialogResult = 0;
        TextLabel label;
        int lineCount = TextFactory.wrapLineCount(
                label = getText(dialogIcons[dialogKind]), -1, 250, 0);
        dialogWidth = 256;
        dialogHeight = ( lineCount + 1 ) * 12 + 6;
        dialogX = ( 320 - dialogWidth ) >> 1;
        dialogY = ( 240 - dialogHeight ) >> 1;
        dialogInnerW = dialogWidth - 6;
        dialogInnerH = dialogHeight - 6;
        dialogInnerX = dialogX + 3;
        dialogInnerY = dialogY + 3;
        dialogMulti = lineCount > 1;
        resetCounters2();
    }

    private static void drawDialog() {
        // dialogClosed is set by closeDialog and stays true until the next call here clears it.
        dialogClosed = false;
        if ( !dialogOpen ) {
            return;
        }
        drawStripes();
        fillPanel(dialogX, dialogY, dialogWidth, dialogHeight, 0);
        short icon = dialogIcons[dialogKind];
        // More than one line is drawn as framed wrapped text; a single line is drawn as a plain
        // block.
        if ( dialogMulti ) {
            drawTextFrame( dialogInnerX, dialogInnerY, dialogInnerW, dialogInnerH, icon, 0, 0, defaultColor, 3, 0);
        } else {
            drawTextBlock(dialogInnerX, dialogInnerY, dialogInnerW, dialogInnerH, icon, 0);
        }
        selectTarget( 1, 0 );
    }

    /**
     * Returns true whenever a dialog is open, and clears the input even when nothing was chosen,
     * so callers can skip their own input handling that frame. A choice of 1 runs the ok action
     * and 0 runs the cancel action.
     */
    private static boolean handleDialogInput() {
        if ( !dialogOpen ) {
            return false;
        }
        int choice;
        if ( ( choice = selectTargetFlagged(
                1, 0, true ) ) == 1) {
            dialogResult = 1;
            if ( dialogOkAction != -500 ) {
                dialogResult = 2;
                if ( dialogKind == 1 ) {
                    dialogResult = 3;
                }
                // The dialog stays open here. A later closeDialog sees result 2 or 3 and closes
                // it, saving first when the result is 3.
                enterScreen(dialogOkAction, dialogOkArg1, dialogOkArg2);
            } else {
                closeDialog();
            }
        } else if ( choice == 0 ) {
            dialogResult = 1;
            if ( dialogCancelAction != -500 ) {
                dialogResult = 2;
                enterScreen(dialogCancelAction, dialogCancelArg1, dialogCancelArg2);
            } else {
                closeDialog();
            }
        }
        resetInput();
        return true;
    }

    private static void closeDialog() {
        if ( !dialogOpen ) {
            return;
        }
        // Result 0 leaves the dialog open. Result 3 saves and then falls through to the normal
        // close.
        switch ( dialogResult ) {
            case 3:
                saveData();
                // falls through
            case 1:
            case 2:
                dialogOpen = false;
                resetCounters2();
                dialogClosed = true;
                break;
            default:
                break;
        }
        dialogResult = 0;
    }


    /**
     * Returns count 16.16 fractions rising to 0x10000, with the last entry forced to exactly
     * 0x10000. In mode 1 with count 5, stepSize is 16384, giving 0, 16384, 32768, 49152, 65536.
     */
    public static int[] buildScaleTable(int count, int mode) {
        int[] table;
        switch ( mode ) {
            case 1:                                    // linear ramp from 0 to 1.0 (16.16)
                int steps = count;
                int[] ramp = new int[count];
                int stepSize = 0x10000 / ( steps - 1 );
                int accum = 0;
                for ( int k = 0; k < steps; k++ ) {
                    ramp[k] = accum;
                    accum += stepSize;
                }
                ramp[steps - 1] = 0x10000;
                table = ramp;
                break;
            case 2:                                    // (1 - cos) / 2 curve over 0..180 degrees
                table = buildCurveTable(count);
                break;
            case 3:                                    // sine curve over 0..90 degrees
                int[] curve;
                if ( count < 2 ) {
                    curve = new int[1];
                    curve[0] = 0x10000;
                } else {
                    steps = count;
                    curve = new int[steps];
                    // 5898240 is 90 << 16, so the angle goes from 0 to 90 degrees in 16.16. With
                    // count 3 the samples fall at 0, 45 and 90 degrees.
                    stepSize = 5898240 / ( steps - 1 );
                    accum = 0;
                    for ( int k = 0; k < steps; k++ ) {
                        int frac, whole;
                        // accum >> 8 keeps the angle in 8.8 form. whole is the integer degree, and
                        // the low 8 bits blend sinTable[whole] with the next entry. The modulo by
                        // 360 keeps nextWhole inside the table at the end.
                        int nextWhole = ( whole = ( frac = accum >> 8 ) >> 8 ) + 1;
                        curve[k] = ( sinTable[whole % 360] * ( 256 - ( frac % 256 ) ) +
                                 sinTable[nextWhole % 360] * ( frac % 256 ) ) >> 8;
                        accum += stepSize;
                    }
                    curve[steps - 1] = 0x10000;
                }
                table = curve;
                break;
            default:                                    // (1 - cos) / 2 curve over 0..180 degrees
                table = buildCurveTable(count);
                break;
        }
        return table;
    }

    /**
     * A count below 2 gives the single value 0x10000. Otherwise 11796480 (180 << 16) is split into
     * count - 1 steps. For example, count 5 samples 0, 45, 90, 135 and 180 degrees, interpolating
     * cosTable the same way as the sine branch. Subtracting from 0x10000 and halving gives the
     * rising curve.
     */
    private static int[] buildCurveTable(int count) {
        int[] table;
        if ( count < 2 ) {
            table = new int[1];
            table[0] = 0x10000;
        } else {
            table = new int[count];
            int stepSize = 11796480 / ( count - 1 );
            int accum = 0;
            for ( int k = 0; k < count; k++ ) {
                int frac, whole;
                int nextWhole = ( whole = ( frac = accum >> 8 ) >> 8 ) + 1;
                table[k] = ( 0x10000 - ( ( cosTable[whole % 360] * ( 256 - ( frac % 256 ) ) +
                              cosTable[nextWhole % 360] * ( frac % 256 ) ) >> 8 ) ) >> 1;
                accum += stepSize;
            }
            table[count - 1] = 0x10000;
        }
        return table;
    }

    /**
     * Clears the record of which sets have been started, as hasAnimFlag reports it.
     */
    private static void resetAnim() {
        animSet = 0;
        animFlags = 0;
        animNextState = -1;
    }

    private static boolean hasAnimFlag(int flag) {
        if ( ( animFlags & ( 1 << flag ) ) != 0 ) {
            return true;
        }
        return false;
    }

    /**
     * A set of -1 only adopts animNextState. Any other set restarts at its first text page.
     * animSubStep -1 makes the first timeout in updateGame select segment 0. Zeroing the clock
     * makes that page last just over 10000 units.
     */
    private static void startAnim(int set) {
        markDirty2();
        if ( set == -1 ) {
            animState = animNextState;
            return;
        }
        if ( set != 0 ) {
            int slot = 14;
            playSound( 14, 1 );
        }
        animState = 0;
        animSet = (byte) set;
        animFlags |= (short) (1 << set);
        animStep = 0;
        animSubStep = -1;
        int slotCount = 7;
        TextFactory.selectSlot( 7 );
        animFrame4 = (short) bossPatternsB[animSet][0];
        stepTrack2();
        clockDeadline = 0;
        clockNow = 0;
    }

    /**
     * itemOwner and itemSerial become the screen and argument passed to enterScreen when
     * updateGame finishes the cutscene.
     */
    private static void queueAction(int action, int arg1, int serialIn, int arg3) {
        itemRarity = (byte) action;
        itemOwner = (byte) arg1;
        itemSerial = serialIn;
        itemScore = 0;
        clockNow = 0;
    }

    /**
     * Only acts once updateGame has set animState to 2, releasing the slot that startAnim
     * selected.
     */
    private static void finishAnim() {
        if ( animState != 2 ) {
            return;
        }
        int slot = 7;
        TextFactory.releaseSlot( 7 );
        releaseBuffers();
    }

    private static void updateGame() {
        updateTimer();
        int finished = 0;
        // The page timeout alone steps through the set: first each entry of animTable, then, once
        // animSubStep has run past them, each remaining text page. Because animSubStep is not
        // reset, every later timeout moves to the next page or ends the cutscene.
        if ( animState == 0 && ( clockNow - clockDeadline ) > 10000 ) {
            if ( ++animSubStep >= animTable[animSet].length ) {
                if ( ++animStep < bossPatternsB[animSet].length ) {
                    animNextState = 0;
                    advanceAnimFrame();
                } else {
                    finished = 1;
                }
            } else {
                animNextState = 1;
                releaseBuffers();
                short frameId;
                // Reloading is skipped when the same segment id is already loaded. The resource is
                // read in this order: end time, shape ids, part count, clip slot count, then the
                // track records.
                if ( ( frameId = animTable[animSet][animSubStep] ) != currentSegmentId ) {
                    // load the new segment's shapes, parts and tracks
                    currentSegmentId = frameId;
                    clearProperties();
                    seekFile(frameId);
                    segmentEnd = readShort();
                    propExtra = new short[readShort()];
                    for ( int i = 0; i < propExtra.length; i++ ) {
                        propExtra[i] = readShort();
                    }
                    short partCount;
                    partCount = readShort();
                    short countA, countB;
                    countA = countB = partCount;
                    partShape = new short[countA];
                    partX = new short[countB];
                    partY = new short[countB];
                    partAngle = new short[countB];
                    partScale = new short[countB];
                    partOrder = new short[countB];
                    partFlip = new boolean[countB];
                    partVisible = new boolean[countB];
                    for ( int i = 0; i < partShape.length; i++ ) {
                        partShape[i] = 0;
                        partX[i] = 0;
                        partY[i] = 0;
                        // The default 4096 becomes 0x10000 after the << 4 in the draw code.
                        // partScale 0 selects table entry 0 and the axis-aligned rectangle path.
                        partAngle[i] = 4096;
                        partScale[i] = 0;
                        partOrder[i] = (short) i;
                        partFlip[i] = false;
                        partVisible[i] = true;
                    }
                    short segCount;
                    clipData = new short[ segCount = readShort() ];
                    segmentData = new short[ segCount = readShort() ];
                    for ( int i = 0; i < segCount; i++ ) {
                        segmentData[i] = readShort();
                    }
                    // The array is allocated only on the first load, and it is reused after that.
                    if (propBytes == null) {
                        propBytes = new byte[propExtra.length][];
                    }
                    // shapes with the same id share their data
                    for ( int i = 0; i < propExtra.length; i++ ) {
                        propBytes[i] = null;
                        for ( int j = 0; j < i; j++ ) {
                            if ( propExtra[i] == propExtra[j] ) {
                                propBytes[i] = propBytes[j];
                                break;
                            }
                        }
                        if ( propBytes[i] == null ) {
                            short propId;
                            propBytes[i] = readFileBytes(propId = propExtra[i]);
                        }
                    }
                    segmentIndex = 0;
                    elapsedTime = 0;
                    segmentTicks = 0;
                    for ( int i = 0; i < clipData.length; i++ ) {
                        clipData[i] = -1;
                    }
                }
                clockDeadline = clockNow + frameDelay;
                enterScreen(15, -1, -1);
            }
        }
        // segmentTicks adds frameDelay each frame and elapsedTime is a tenth of it, so the default
        // 40 moves the segment forward 4 time units per frame.
        if ( animState == 1 ) {
            int frameDelayCopy = frameDelay;
            elapsedTime = ( segmentTicks += frameDelayCopy ) / 10;
            // Runs the parked records again each frame and frees a slot once elapsedTime reaches
            // that record's end time at offset +3.
            for ( int i = 0; i < clipData.length; i++ ) {
                if ( clipData[i] >= 0 ) {
                    stepTrack(clipData[i]);
                    if ( elapsedTime >= segmentData[clipData[i] + 3] ) {
                        clipData[i] = -1;
                    }
                }
            }
            // Starts every record whose start time has been reached, in list order. A 5-short
            // record that is still running is parked in the first free slot. When no slot is free
            // it runs only this once.
            while ( segmentIndex < segmentData.length && elapsedTime >= segmentData[segmentIndex + 1] ) {
                if ( stepTrack(segmentIndex) ) {
                    if ( elapsedTime < segmentData[segmentIndex + 3] ) {
                        for ( int i = 0; i < clipData.length; i++ ) {
                            if ( clipData[i] == -1 ) {
                                clipData[i] = (short) segmentIndex;
                                break;
                            }
                        }
                    }
                    segmentIndex += 5;
                    continue;
                }
                segmentIndex += 3;
            }
            // The segment ends by time alone. The next step shows the set's next text page, or the
            // cutscene finishes when no page is left.
            if ( ( elapsedTime >= segmentEnd ? 1 : 0 ) != 0 ) {
                if ( ++animStep >= bossPatternsB[animSet].length ) {
                    finished = 1;
                } else {
                    animNextState = 0;
                    advanceAnimFrame();
                }
            }
        }
        beginFrame();
        clipPanel( 28, 36, 264, 168 );
        if ( animState == 0 ) {
            drawTextLabel( 28, 36, 264, 168, animFrame4, 2, true );
        } else if ( animState == 1 ) {
            int baseX = 120;
            int baseY = 160;
            int scaleFix = 25952256;
            int originY = 120;
            int originX = 160;
            // Each part's offset is scaled around (160, 120). cosV and sinV combine the part's
            // size factor with the table angle picked by partScale. Shape points are rotated as
            // (cos x - sin y, sin x + cos y) and shifted right 16 bits. A flipped part negates x
            // before rotation, which mirrors it.
            for ( int i = 0; i < partOrder.length; i++ ) {
                short idx = partOrder[i];
                if ( partVisible[idx] ) {
                    int px = originX + ( fixedMul(partX[idx], 51904512 ) >> 16 );
                    int py = originY + ( fixedMul(partY[idx], 51904512 ) >> 16 );
                    int angle = fixedMul( ( partAngle[idx] & 0xFFFF ) << 4, 64880 );
                    byte[] shapeData = propBytes[partShape[idx]];
                    short scale = partScale[idx];
                    boolean flip = partFlip[idx];
                    short scaleCopy = scale;
                    int angleCopy = angle;
                    int pyCopy = py;
                    int pxCopy = px;
                    byte[] shapeCopy = shapeData;
                    // Byte 0 of the shape data is skipped. Each opcode is followed by its own
                    // signed operands.
                    int k = 1;
                    int cosV = fixedMul(angleCopy, cosTable[scaleCopy]);
                    int sinV = fixedMul(angleCopy, sinTable[scaleCopy]);
                    // shape opcodes: 0 colour, 1 circle, 2 triangle, 3 quad or rectangle, 4 line
                    while ( k < shapeCopy.length ) {
                        switch ( shapeCopy[k] ) {
                            case 0:
                                setRgbColor( shapeCopy[k + 1] & 0xFF, shapeCopy[k + 2] & 0xFF, shapeCopy[k + 3] & 0xFF );
                                k += 4;
                                continue;
                            case 1: {
                                // Despite the local names, the first operand is the centre's x
                                // offset, the second its y offset and the third half the diameter
                                // before scaling.
                                int radius = shapeCopy[k + 1];
                                byte bx = shapeCopy[k + 2];
                                byte by = shapeCopy[k + 3];
                                k += 4;
                                if ( flip ) {
                                    radius = -radius;
                                }
                                int diam;
                                int d2 = ( diam = by * angleCopy << 1 ) >> 16;
                                int vy;
                                int ay = pyCopy + ( ( vy = sinV * radius + cosV * bx ) >> 16 );
                                int vx;
                                int ax = pxCopy + ( ( vx = cosV * radius - sinV * bx ) >> 16 );
                                int half = d2 >> 1;
                                graphics.fillArc( ax - half, ay - half, d2, d2, 0, 360 );
                                continue;
                            }
                            case 2: {
                                k++;
                                int x1 = shapeCopy[k++];
                                byte y1 = shapeCopy[k++];
                                int x2 = shapeCopy[k++];
                                byte y2 = shapeCopy[k++];
                                int x3 = shapeCopy[k++];
                                byte y3 = shapeCopy[k++];
                                if ( flip ) {
                                    x1 = -x1;
                                    x2 = -x2;
                                    x3 = -x3;
                                }
                                int v1, v2, v3, v4, v5, v6;
                                fillTriangleClipped(  pxCopy + ( ( v1 = cosV * x1 - sinV * y1 ) >> 16 ), pyCopy + ( ( v2 = sinV * x1 + cosV * y1 ) >> 16 ), pxCopy + ( ( v3 = cosV * x2 - sinV * y2 ) >> 16 ),
                                        pyCopy + ( ( v4 = sinV * x2 + cosV * y2 ) >> 16 ), pxCopy + ( ( v5 = cosV * x3 - sinV * y3 ) >> 16 ), pyCopy + ( ( v6 = sinV * x3 + cosV * y3 ) >> 16 ));
                                continue;
                            }
                            case 3: {
                                k++;
                                int x1 = shapeCopy[k++];
                                byte y1 = shapeCopy[k++];
                                int x2 = shapeCopy[k++];
                                byte y2 = shapeCopy[k++];
                                int x3 = shapeCopy[k++];
                                byte y3 = shapeCopy[k++];
                                if ( flip ) {
                                    x1 = -x1;
                                    x2 = -x2;
                                    x3 = -x3;
                                }
                                // A quad with rotation index 0 skips its fourth corner. It is
                                // drawn as a rectangle from corner 1, with width taken from corner
                                // 2 and height from corner 3. Any other rotation splits it into
                                // triangles 1-2-3 and 1-3-4.
                                if ( scaleCopy != 0 ) {
                                    int x4 = shapeCopy[k++];
                                    byte y4 = shapeCopy[k++];
                                    if ( flip ) {
                                        x4 = -x4;
                                    }
                                    int v1, v2, v3, v4, v5, v6, v7, v8;
                                    int q1 = pxCopy + ( ( v1 = cosV * x1 - sinV * y1 ) >> 16 );
                                    int q2 = pyCopy + ( ( v2 = sinV * x1 + cosV * y1 ) >> 16 );
                                    int q3 = pxCopy + ( ( v3 = cosV * x2 - sinV * y2 ) >> 16 );
                                    int q4 = pyCopy + ( ( v4 = sinV * x2 + cosV * y2 ) >> 16 );
                                    int q5 = pxCopy + ( ( v5 = cosV * x3 - sinV * y3 ) >> 16 );
                                    int q6 = pyCopy + ( ( v6 = sinV * x3 + cosV * y3 ) >> 16 );
                                    int q7 = pxCopy + ( ( v7 = cosV * x4 - sinV * y4 ) >> 16 );
                                    int q8 = pyCopy + ( ( v8 = sinV * x4 + cosV * y4 ) >> 16 );
                                    fillTriangleClipped(  q1, q2, q3, q4, q5, q6 );
                                    fillTriangleClipped(  q1, q2, q5, q6, q7, q8 );
                                    continue;
                                }
                                // unrotated: drawn as an axis-aligned rectangle
                                k += 2;
                                int u1, u2, u3, u4;
                                fillRect(pxCopy + ( ( u1 = x1 * angleCopy ) >> 16 ), pyCopy + ( ( u2 = y1 * angleCopy ) >> 16 ), ( ( u3 = ( x2 - x1 ) * angleCopy ) >> 16 ) + 1, ( ( u4 = ( y3 - y1 ) * angleCopy ) >> 16 ) + 1);
                                continue;
                            }
                            case 4: {
                                int x1 = shapeCopy[k + 1];
                                byte y1 = shapeCopy[k + 2];
                                int x2 = shapeCopy[k + 3];
                                byte y2 = shapeCopy[k + 4];
                                k += 5;
                                if ( flip ) {
                                    x1 = -x1;
                                    x2 = -x2;
                                }
                                int w1, w2, w3, w4;
                                drawLine( pxCopy + ( ( w1 = cosV * x1 - sinV * y1 ) >> 16 ), pyCopy + ( ( w2 = sinV * x1 + cosV * y1 ) >> 16 ),
                                        pxCopy + ( ( w3 = cosV * x2 - sinV * y2 ) >> 16 ), pyCopy + ( ( w4 = sinV * x2 + cosV * y2 ) >> 16 ) );
                                continue;
                            }
                            default:
                                continue;
                        }
                    }
                }
            }
        }
        stepTrack2Done();
        drawStripes2(  28, 36, 264, 168);
        int choice;
        // Button 4 skips ahead: on a text page it moves the clock past the timeout, and during a
        // segment it sets the end time to 0. Both take effect on the next frame. Button 5 ends the
        // cutscene at once.
        if ( ( choice = selectTargetFlagged(4, 5, true) ) == 4 ) {
            if ( animState == 0 ) {
                clockNow += 10000;
            } else if ( animState == 1 ) {
                segmentEnd = 0;
            }
        } else if ( choice == 5 ) {
            finished = 1;
        }
        // State 2 stops further steps and lets finishAnim release its slot. Control goes to the
        // screen stored by queueAction.
        if ( finished != 0 ) {
            animState = 2;
            byte doneAction = itemOwner;
            int doneArg = itemSerial;
            byte doneArg1 = doneAction;
            enterScreen(doneAction, doneArg, 1);
        }
        clockNow += frameDelay;
        renderFrame();
    }

    /**
     * Shows the text page for the current animStep. Setting the deadline to now plus frameDelay
     * restarts the 10000-unit page timeout.
     */
    private static void advanceAnimFrame() {
        animFrame4 = (short) bossPatternsB[animSet][animStep];
        clockDeadline = clockNow + frameDelay;
        enterScreen(15, -1, -1);
    }
}

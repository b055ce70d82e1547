/*
 * Drives a J2ME game screen whose state lives entirely in static fields shared by every method, so
 * each call reads and changes the same globals. drawList draws a vertical list each frame, moves
 * focus with keys, scrolls around the focused row and returns the chosen row; the other list
 * helpers pass fixed geometry into it. A modal dialog must be opened by openDialog before
 * drawDialog and handleDialogInput act on it, and closeDialog2 then uses the dialogResult that
 * handleDialogInput recorded. Tutorial pages advance on a timer in updateStage, notices pass
 * through a four-slot ring queue, and releaseResources frees level arrays and images before
 * loading menu image ranges.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{

    private static GameScreen instance;

    private static int flagsA = 0;

    private static int flagsB = 0;

    public static int tickCount = 0;
    private static int lastKey = 0;

    private static int levelIndex = 0;

    private static int phase = 0;
    private static int currentLevelIndex = 0;
    private static int scrollOffset = 0;

    private static short[][] keyCodeMap = {
            {53, -6, -5},
            {48},
            {-7},
            {52, -3},
            {54, -4},
            {50, -1},
            {56, -2},
            {49},
            {51},
            {55},
            {57}
    };

    /**
     * Contains each value from 0 to 7 exactly once, so it can reorder eight items.
     */
    private static final int[] tileOrder = {0, 2, 5, 7, 3, 1, 6, 4};

    private static Graphics screenGraphics;
    public static Graphics graphics;
    private static boolean pauseRequested = false;

    private static final int[][] emptyPairs = {new int[0], new int[0]};

    private static boolean dirtyFlag2;
    private static int idleTicks = 0;
    private static int cameraX;
    private static int cameraY;
    private static boolean dirtyFlag3;
    private static int mapWidth;
    private static int flagMask;
    private static short currentIndex;
    private static short direction;
    private static short selectedSlot;
    private static int heldItems;
    private static short charX;
    private static boolean animating = false;
    private static short[] nodeIndexByKey;
    private static int bonusCount;
    public static byte[] levelData;
    private static byte blinkPhase;
    private static byte[] collisionMap;
    public static byte difficulty3;
    public static byte currentMusic;
    private static int[] pathNodes;
    private static short[] spawnTypes = new short[2];
    private static int frameDelay2 = 40;
    public static int score;
    private static final int[] hudSpacing = {12, 18};
    public static byte[] keyBuffer = new byte[16];
    /**
     * Copied from ExprFactory.defaultOutline once, when the class is initialised, and used as the
     * outline style for message and dialog text.
     */
    private static int outlineType = ExprFactory.defaultOutline;
    private static int focusIndex;
    private static int hoverIndex;
    private static boolean blinkOn;
    private static long blinkDeadline;
    /**
     * Ten slots; resetCaches sets every one back to null.
     */
    private static Actor[] activeSprites = new Actor[10];
    private static byte mode;
    private static int panelY;
    private static int hudTop;
    private static int lifeTimer;
    private static int lifeState;
    private static int titleX;
    private static int subtitleX;
    private static int titleSpan;
    private static int titleWidth;
    private static int titleY;
    private static int subtitleSpan;
    private static int subtitleHeight;
    private static int subtitleY;
    private static int bannerHeight;
    private static int bannerMinHeight;
    private static int bannerWidth;
    private static int bannerSpace;
    private static int bannerY;
    private static int bannerX;
    private static int bannerCenterX;
    private static int bannerCurA;
    private static int bannerCurB;
    private static int bannerTargetA;
    private static int bannerTargetB;
    private static boolean fading;
    private static int fadeLevel;
    private static int fadeTarget;
    /**
     * Text ids for dialogs; openDialog and drawDialog index this by dialogIndex, so the index must
     * lie between 0 and 4.
     */
    private static short[] waveIds = {114, 115, 116, 117, 118};
    private static boolean dialogOpen = false;
    private static int dialogIndex = -1;
    private static boolean dialogJustClosed = false;
    private static boolean dialogScrolls = false;
    private static int dialogWidth = -1;
    private static int dialogHeight = -1;
    private static int dialogX = -1;
    private static int dialogY = -1;
    private static int dialogInnerWidth = -1;
    private static int dialogInnerHeight = -1;
    private static int dialogInnerX = -1;
    private static int dialogInnerY = -1;
    /**
     * When confirmState or cancelState holds -500, handleDialogInput closes the dialog instead of
     * switching screen state.
     */
    private static int confirmState = -1;
    private static int confirmArg1 = -1;
    private static int confirmArg2 = -1;
    private static int cancelState = -1;
    private static int cancelArg1 = -1;
    private static int cancelArg2 = -1;
    private static byte dialogResult;
    private static byte tutorialIndex;
    private static short checksumShort;
    private static byte pageIndex;
    private static short pageTextId;
    private static byte tutorialState;
    private static int holdTimer;
    private static int pageStartTime;
    private static byte returnState;
    private static int returnArg;
    private static byte pendingEvent;
    private static int holdLimit;
    /**
     * One row of page text ids per tutorial, with four pages in the first row and three in the
     * others; startTutorial and updateStage index it by tutorialIndex, so indexes run from 0 to 4.
     */
    private static int[][] levelIds = {{320, 321, 322, 323}, {324, 325, 326}, {327, 328, 329}, {330, 331, 332}, {333, 334, 335}};
    /**
     * Indexed by a queued notice's type; with three entries, processEvent only works for types 0
     * to 2.
     */
    private static int[] noticeNextStates = {0, 9, 13};
    private static int[] noticeNextArgs = {6, 0, 1};
    /**
     * These four arrays form a ring queue of up to four notices: leftMargin is the write slot,
     * topMargin the head, rowCount the number queued and colCount the time spent waiting on the
     * head.
     */
    private static byte[] sfxIds = new byte[4];
    private static short[] sfxVolumes = new short[4];
    private static short[] sfxPitch = new short[4];
    private static short[] sfxPriority = new short[4];
    private static int leftMargin;
    private static int topMargin;
    private static int rowCount;
    private static int colCount;
    private static int currentTrack = -1;
    private static int[] sideLevelsA;
    private static int[] sideLevelsB;
    public static int baseIndex;
    private static short[] entityFlagsB;
    private static short[] directionFlags;
    public static int[] baseX;
    public static int[] baseY;
    public static short[] entityPosX;
    public static short[] entityPosY;
    private static short[] entitySprites;
    private static byte[] unitMoveMask;
    private static short[] entityKinds;
    private static short[] entityStates;
    private static short[] entityGroups;
    private static Sprite[] entityTimers;
    private static short[] drawOrder;
    public static int zIndex;
    public static short[] itemY;
    public static Sprite2[] actors;
    public static byte[] actorOrder;
    private static short[] cellValues2;
    public static byte configB;
    public static byte animB;
    public static byte animC;
    public static ActionHandler[] effects;
    public static short[] cmdTargets;
    public static short[][] animations;
    public static int currentState;
    public static boolean paused;
    private static short[] entryB;
    private static short[] entryC;

    /**
     * Uses a fixed top of 43, height 243, list type 5002 (no frame, inset text), flags 5 and no
     * soft keys; only x, width and items come from the caller.
     */
    private static int drawMenuList(int x, int y, int width, int height, short[] items, int flags) {
        return drawList(x, 43, width, 243, -2, items, null, 5002, 5, -1, -1);
    }

    /**
     * Returns the tallest icon height plus one, taken from entryC and skipping negative ids; gives
     * 0 for a null array, so the caller's minimum row height of 14 still applies.
     */
    private static int getMaxIconHeight(int[] icons) {
        int result = 0;

        if (icons != null) {
            for (int i = 0; i < icons.length; ++i) {
                int icon = icons[i];

                if (icon >= 0) {
                    result = Math.max(result, entryC[icon] + 1);
                }
            }
        }

        return result;
    }

    private static int countEntries(short[] items) {
        int count = 0;

        for (int i = 0; i < items.length; ++i) {
            // -2 marks an empty slot
            if (items[i] != -2) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Passes a fixed x of 66, width 108 and height 0, and a height of 0 makes drawList treat the
     * list as having no row limit, so it never scrolls.
     */
    private static int drawCenteredList(int x, int y, int width, int height, short[] items, int listType,
                                        int flags, int softKeyLeft, int softKeyRight) {
        return drawIconList(66, y, 108, 0, items, null, 5000, 5, softKeyLeft, softKeyRight);
    }

    private static int drawTextList(int x, int y, int width, int height, short[] items, int listType,
                                    int flags, int softKeyLeft, int softKeyRight) {
        return drawList(x, y, width, height, -2, items, null, listType, flags, softKeyLeft, softKeyRight);
    }

    private static int drawIconList(int x, int y, int width, int height, short[] items, int[] icons,
                                    int listType, int flags, int softKeyLeft, int softKeyRight) {
        return drawList(x, y, width, height, -2, items, icons, listType, flags, softKeyLeft, softKeyRight);
    }

    /**
     * Call once per frame: it draws the rows and handles this frame's keys together. It returns
     * the index of the row chosen this frame, or -1. Empty slots hold -2 and keep their array
     * position, so returned and focus indexes are array indexes, not counts.
     */
    private static int drawList(int x, int y, int width, int height, int titleId, short[] items,
                                int[] icons, int listType, int flags, int softKeyLeft, int softKeyRight) {
        int previousFocus = focusIndex;
        boolean hasTitle = titleId != -2;
        int maxIconHeight = 0;

        if (icons != null) {
            maxIconHeight = getMaxIconHeight(icons);
        }

        short[] entries = items;
        int index = 0;
        int first;

        // Finds the first non-empty slot; first stays -1 when every slot holds -2.
        while (true) {
            if (index >= entries.length) {
                first = -1;
                break;
            }

            if (entries[index] != -2) {
                first = index;
                break;
            }

            ++index;
        }

        int firstEntry = first;
        int rowHeight = Math.max(maxIconHeight, 14);
        // When nothing has focus yet, the window is positioned as if the first entry had it.
        int focused = focusIndex != -1 ? focusIndex : firstEntry;

        if (hasTitle && height > 0) {
            height -= 14;
        }

        // A height of zero or less means no limit: 9999 rows fit, so scrollable stays false.
        int visibleRows = height > 0 ? height / rowHeight : 9999;
        int halfRows = visibleRows >> 1;
        int count = countEntries(items);
        boolean scrollable = count > visibleRows;
        int scrollBarWidth = scrollable ? 6 : 0;
        int shownRows = scrollable ? visibleRows : count;
        int start;

        // Centres the window on the focused row, clamped so it never passes the end. Example: 20
        // entries, 8 visible rows, first entry 0, focus 10: halfRows is 4, so start = min(max(0,
        // 6), 12) = 6.
        if (focused - firstEntry >= halfRows && visibleRows < count) {
            start = Math.min(Math.max(firstEntry, focused - halfRows), count - visibleRows + firstEntry);
            Math.min(visibleRows, count - start);
        } else {
            start = firstEntry;
            Math.min(count, visibleRows);
        }

        int selected = -1;
        // With flag 8, a row counts as selected merely by being focused (state 2); otherwise it
        // must be activated by a key (state 4).
        int activateState = (flags & 8) != 0 ? 2 : 4;
        int rowY = y;
        int boxHeight = rowHeight * shownRows;

        if (hasTitle) {
            boxHeight += 14;
        }

        // List type 5001 reserves 20 extra pixels for the gap drawn above its last entry.
        if (listType == 5001) {
            boxHeight += 20;
        }

        if (listType != 5002) {
            drawFrame(x, y, width, boxHeight, 0);
        }

        if (hasTitle) {
            drawListRow(x, y, width, 14, false, titleId, 3, 0);
            rowY += 14;
        }

        int drawn = 0;
        int lastEntry = items.length - 1;

        while (lastEntry >= 0 && items[lastEntry] == -2) {
            --lastEntry;
        }

        for (int i = 0; i < items.length; ++i) {
            if (items[i] != -2) {
                boolean visible = i >= start && drawn < shownRows;
                // Rows outside the window get flags 32 and 64, so they can neither take focus nor
                // be drawn.
                int hiddenFlags = visible ? 0 : 96;
                int iconOffset = 0;
                boolean separator = listType == 5001 && i == lastEntry;

                if (icons != null && icons[i] >= 0) {
                    iconOffset = entryB[icons[i]] + 2;
                }

                if (separator) {
                    rowY += 20;
                }

                int textInset = listType == 5002 ? 5 : 0;
                int rowFlags = flags | hiddenFlags;
                int rowState = 1;
                boolean focusable = (rowFlags & 32) == 0;
                boolean hidden = (rowFlags & 64) != 0;

                // A focus index of -1 is taken by the next focusable row, which is how pressing
                // key 64 moves focus down by one.
                if (focusIndex == -1 && focusable) {
                    focusIndex = i;
                }

                if (focusIndex == i) {
                    rowState = 2;
                }

                int actionKeys = 0;

                if ((rowFlags & 4) != 0) {
                    actionKeys = 1;
                }

                if ((rowFlags & 1) != 0) {
                    actionKeys |= 2048;
                }

                if (rowState == 2) {
                    // Key 32 moves focus to hoverIndex, the last focusable or hidden row before
                    // this one. clearInput stops the same press from being handled again by a
                    // later row in this pass.
                    if (isKeyPressed(32)) {
                        focusIndex = hoverIndex;
                        clearInput();
                    } else if (isKeyPressed(64)) {
                        focusIndex = -1;
                        clearInput();
                    } else if (isKeyPressed(actionKeys) && !animating) {
                        rowState = 4;
                    }
                }

                if (!hidden) {
                    drawListRow(x, rowY, width - scrollBarWidth, rowHeight, focusIndex == i, items[i], textInset, iconOffset);
                }

                if (focusable || hidden) {
                    hoverIndex = i;
                }

                if (rowState == activateState) {
                    selected = i;
                }

                if (visible) {
                    if (icons != null && icons[i] >= 0) {
                        int icon = icons[i];
                        short spriteHeight = entryC[icon];
                        // Centres the icon vertically, rounding odd heights upward. Example: row
                        // height 14, icon height 9 gives an offset of 7 - 4 - 1 = 2.
                        drawSprite(icon, x + 1, rowY + (rowHeight >> 1) - (spriteHeight >> 1) - (spriteHeight & 1));
                    }

                    ++drawn;
                    rowY += rowHeight;
                }

                if (separator) {
                    graphics.setColor(11944222);
                    // rowY has already moved past this row, so this line sits one pixel above the
                    // top of the separated last row.
                    int lineY = rowY - rowHeight - 1;
                    drawLine(x, lineY, x + width, lineY);
                }
            }
        }

        // With flag 1, if no row was chosen and pickActiveIndex returns the left soft key, the
        // focused row is returned as the choice.
        if ((flags & 1) != 0 && selected == -1 && (softKeyLeft != -1 || softKeyRight != -1)
                && pickActiveIndex(softKeyLeft, softKeyRight) == softKeyLeft && focusIndex != -1) {
            selected = focusIndex;
        }

        if (previousFocus != focusIndex) {
            resetScrollState();
        }

        // scroll bar
        if (scrollable) {
            int barY = hasTitle ? y + 14 : y;
            int barHeight = shownRows * rowHeight;
            int barX = x + width - scrollBarWidth;

            if (listType == 5002) {
                barHeight -= 2;
                barX += getTileWidth(2);
            }

            // Thumb size is proportional to the share of entries shown. Example: 8 rows of 14
            // pixels over 20 entries gives a bar of 112 and a thumb of 44; with focus 10, thumbY =
            // barY + 68 * 10 / 19 = barY + 35. Reaching this code means scrollable is set, so
            // count is greater than visibleRows.
            int thumbHeight = barHeight * shownRows / count;
            int thumbY = barY + (barHeight - thumbHeight) * (focused - firstEntry) / (count - 1);
            graphics.setColor(9120787);
            fillRect(barX, barY, scrollBarWidth, barHeight);
            graphics.setColor(15028263);
            fillRect(barX, thumbY, scrollBarWidth, thumbHeight);
            graphics.setColor(1118481);
            drawRectOutline(barX, barY, scrollBarWidth, barHeight);
            drawRectOutline(barX, thumbY, scrollBarWidth, thumbHeight);
        }

        return selected;
    }

    private static void drawMessageBox(int width, int titleId, int textId, int style) {
        Actor text = getSprite(textId);
        // Height is a 14-pixel title, 12 pixels per wrapped line and 6 pixels of padding. Example:
        // 3 lines give 56, centred on 120,160 at y 132.
        int height = 14 + ExprFactory.countLines(text, textId, width - 6, 0) * 12 + 6;

        if (height > 256) {
            height = 256;
        }

        int boxX = 120 - (width >> 1);
        int boxY = 160 - (height >> 1);
        drawFrame(boxX, boxY, width, height, 1);
        drawBorderedBoxPart(boxX, boxY, width, 14, titleId, 0);
        drawPanelBody(boxX, boxY + 14, width, height - 14, 0, false);
        int textWidth = width - 6;
        Actor wrapped = getSprite(textId);
        int lines = ExprFactory.countLines(wrapped, textId, textWidth, 0);

        // Uncapped, height - 6 equals lines * 12 + 14, which always fits (lines + 1) * 12.
        // Scrolling therefore only happens once the 256 cap applies, for example 25 lines giving
        // 312 > 250.
        if ((lines + 1) * 12 > height - 6) {
            drawScrollingText(boxX, boxY + 14, height - 14, lines, textWidth, wrapped, textId, 0);
            return;
        }

        drawTextBlock(boxX + 3, boxY + 14, textWidth, height - 14, textId, 0, 0, outlineType, style, 0);
    }

    private static void drawBox(int x, int y, int width, int height, int style) {
        drawFrame(x, y, width, height, style);
    }

    /**
     * Returns the rows' total height plus twice the height of tile 0.
     */
    private static int measureListHeight(short[] items, int[] icons, boolean option) {
        int count = countEntries(items);

        int rowHeight = Math.max(getMaxIconHeight(icons), 14);
        getTileHeight(0);

        return count * rowHeight + (getTileHeight(0) << 1);
    }

    /**
     * Toggles blinkOn at most once per call, 500 ms after the last toggle; a late call starts the
     * next 500 ms from now, so delays are not made up.
     */
    private static void updateBlinkTimer() {
        long now = System.currentTimeMillis();

        if (now > blinkDeadline) {
            blinkDeadline = now + 500L;
            blinkOn = !blinkOn;
        }
    }

    private static void resetCaches() {
        resetLayout();
        resetAnimations();

        clearInput();

        if (activeSprites != null) {
            for (int i = 0; i < activeSprites.length; ++i) {
                activeSprites[i] = null;
            }
        }
    }

    private static void resetGameState() {
        resetImageGroup(491);
        resetImageGroup(493);
        resetImageGroup(494);
        resetImageGroup(495);
        resetImageGroup(496);
        resetImageGroup(500);
        // 20971520 equals 320 << 16, the same 16.16 fixed-point form used for bannerTargetA and
        // bannerTargetB.
        panelY = 20971520;
        mode = 2;
        hudTop = 0;
        fading = false;
        fadeTarget = 0;
        fadeLevel = 0;
        lifeState = -1;
        lifeTimer = -1;
        bannerTargetA = 0;
        bannerCurA = 0;
        bannerTargetB = 0;
        bannerCurB = 0;
    }

    /**
     * Passing -1, or calling while currentState is not -1, collapses the banner targets. A new
     * selection recomputes the layout and a repeated one only refreshes the 5000 timer.
     */
    private static void setSelection(int selection) {
        if (selection == -1 || currentState != -1) {
            bannerTargetB = 0;
            bannerTargetA = 0;
            lifeTimer = 0;
            lifeState = -1;
            return;
        }

        if (selection != lifeState) {
            lifeState = selection;
            titleX = sideLevelsB[getFlagBits(lifeState, 2)];
            subtitleX = sideLevelsA[getFlagBits(lifeState, 3)];
            titleSpan = entryB[titleX];
            titleWidth = entryC[titleX];
            subtitleSpan = entryB[subtitleX];
            subtitleHeight = entryC[subtitleX];
            // Example: with titleSpan 40 and subtitleSpan 30, bannerWidth is 44 and bannerSpace is
            // 120 - 44 = 76 (7864320 >> 16 is 120). bannerY becomes 72, titleY 122, subtitleY 127,
            // bannerCenterX 202 and bannerX 166. bannerMinHeight is always 8 + 36 + 12 = 56.
            bannerHeight = 3 + 3 + titleWidth + subtitleHeight;
            bannerMinHeight = 8 + (hudSpacing[1] << 1) + 12;
            bannerWidth = 2 + 2 + Math.max(titleSpan, subtitleSpan);
            bannerSpace = (7864320 >> 16) - bannerWidth;
            bannerY = bannerSpace - 4;
            titleY = 120 + (bannerWidth - titleSpan >> 1);
            subtitleY = 120 + (bannerWidth - subtitleSpan >> 1);
            bannerCenterX = 120 + bannerWidth + (bannerSpace >> 1);
            bannerX = bannerCenterX - (bannerY >> 1);
            bannerTargetB = Math.max(bannerHeight, bannerMinHeight) << 16;
            bannerTargetA = 120 << 16;
            lifeTimer = 5000;
        } else if (selection == lifeState) {
            lifeTimer = 5000;
        }
    }

    public static void setScreenVisible(boolean visible) {
        if (!visible) {
            fading = true;
            // Hiding sets a 16.16 fade target of 68; showing only lowers the target and leaves
            // fading as it is.
            fadeTarget = Math.max(68, 16) << 16;
        } else {
            fadeTarget = 0;
        }
    }

    private static void openDialog(int index, int onConfirmState, int onConfirmArg1, int onConfirmArg2,
                                   int onCancelState, int onCancelArg1, int onCancelArg2) {
        // A second open call while a dialog is showing is ignored, so the first dialog's callbacks
        // are kept.
        if (dialogOpen) {
            return;
        }

        dialogIndex = index;
        dialogOpen = true;
        confirmState = onConfirmState;
        confirmArg1 = onConfirmArg1;
        confirmArg2 = onConfirmArg2;
        cancelState = onCancelState;
        cancelArg1 = onCancelArg1;
        cancelArg2 = onCancelArg2;
        dialogResult = 0;

        Actor text = getSprite(waveIds[dialogIndex]);
        // Wraps the text at 186, the inner width of the fixed 192-pixel dialog.
        int lines = ExprFactory.countLines(text, -1, 186, 0);
        dialogWidth = 192;
        dialogHeight = (lines + 1) * 12 + 6;
        // Subtraction binds tighter than the shift, so this is (240 - 192) >> 1 = 24. Example: 2
        // lines give a height of 42 and dialogY = (320 - 42) >> 1 = 139.
        dialogX = 240 - dialogWidth >> 1;
        dialogY = 320 - dialogHeight >> 1;
        dialogScrolls = lines > 1;
        dialogInnerWidth = dialogWidth - 6;
        dialogInnerHeight = dialogHeight - 6;
        dialogInnerX = dialogX + 3;
        dialogInnerY = dialogY + 3;
        // Clears input so the key that opened the dialog does not answer it in the same frame.
        clearInput();
    }

    private static void drawDialog() {
        // Reset on each draw, so dialogJustClosed stays true only until the next frame's
        // drawDialog.
        dialogJustClosed = false;

        if (!dialogOpen) {
            return;
        }

        drawBackdrop();
        drawBox(dialogX, dialogY, dialogWidth, dialogHeight, 0);

        short waveId = waveIds[dialogIndex];

        if (dialogScrolls) {
            drawTextBlock(dialogInnerX, dialogInnerY, dialogInnerWidth, dialogInnerHeight, waveId, 0, 0, outlineType, 3, 0);
        } else {
            drawBorderedBoxPart(dialogInnerX, dialogInnerY, dialogInnerWidth, dialogInnerHeight, waveId, 0);
        }

        pickActiveIndex(1, 0);
    }

    /**
     * Returns true whenever a dialog is open, so the caller can skip its own input handling for
     * that frame.
     */
    private static boolean handleDialogInput() {
        if (!dialogOpen) {
            return false;
        }

        int choice = pickActiveIndexFlag(1, 0, true);

        // Choice 1 confirms and choice 0 cancels. dialogResult becomes 1 for a plain close, 2 when
        // the screen state changes and 3 when dialog 1 is confirmed.
        if (choice == 1) {
            dialogResult = 1;

            if (confirmState != -500) {
                dialogResult = 2;
                if (dialogIndex == 1) {
                    dialogResult = 3;
                }

                setScreenState(confirmState, confirmArg1, confirmArg2);
            } else {
                closeDialog2();
            }
        } else if (choice == 0) {
            dialogResult = 1;

            if (cancelState != -500) {
                dialogResult = 2;
                setScreenState(cancelState, cancelArg1, cancelArg2);
            } else {
                closeDialog2();
            }
        }

        resetLayout();
        return true;
    }

    private static void closeDialog2() {
        if (!dialogOpen) {
            return;
        }

        // Result 3 repaints and flushes the current screen and applies the pending state before
        // falling through to the close. Result 0 leaves the dialog open, and every path then
        // resets dialogResult.
        switch (dialogResult) {
            case 3:
                paintCurrentScreen();
                ((GameCanvas) instance).flushGraphics();
                applyPendingState();
                // falls through
            case 1:
            case 2:
                dialogOpen = false;
                clearInput();
                dialogJustClosed = true;
                break;

            default:
                break;
        }

        dialogResult = 0;
    }

    private static void resetInput() {
        tutorialIndex = 0;
        checksumShort = 0;
        pendingEvent = -1;
    }

    /**
     * Reports whether startTutorial has marked this tutorial index since the last resetInput.
     */
    private static boolean testInputBit(int bit) {
        if ((checksumShort & (1 << bit)) != 0) {
            return true;
        }

        return false;
    }

    private static void startTutorial(int index) {
        // Screen resources are released even when index is -1, which then starts nothing.
        releaseScreenResources();

        if (index == -1) {
            return;
        }

        if (index != 0) {
            playSoundChannel(14, 1);
        }

        tutorialState = 0;
        tutorialIndex = (byte) index;
        // Records that this tutorial has been shown; index must lie between 0 and 15 to fit the
        // short.
        checksumShort |= (short) (1 << index);
        pageIndex = 0;
        ExprFactory.playTrack(7);
        pageTextId = (short) levelIds[tutorialIndex][0];
        initTiming();
        pageStartTime = 0;
        holdTimer = 0;
    }

    /**
     * Stores the state and argument that updateStage switches to when the tutorial ends.
     */
    private static void setTutorialReturn(int event, int state, int arg, int extra) {
        pendingEvent = (byte) event;
        returnState = (byte) state;
        returnArg = arg;
        holdLimit = 0;
        holdTimer = 0;
    }

    /**
     * Acts only after updateStage has marked the tutorial finished (state 2), stopping track 7
     * that startTutorial started.
     */
    private static void updateTransition() {
        if (tutorialState != 2) {
            return;
        }

        ExprFactory.stopTrack(7);
        collectGarbage();
        collectGarbage();
    }

    private static void updateStage() {
        boolean finished = false;
        updateTiming();

        // holdTimer grows by frameDelay2, 40 by default, per frame, so a page lasts 251 frames: 40
        // * 251 = 10040 > 10000. Running past the last page ends the tutorial.
        if (tutorialState == 0 && holdTimer - pageStartTime > 10000) {
            ++pageIndex;

            if (pageIndex >= levelIds[tutorialIndex].length) {
                finished = true;
            } else {
                pageTextId = (short) levelIds[tutorialIndex][pageIndex];
                // The next page is timed from one frame ahead, because holdTimer is raised by
                // frameDelay2 at the end of this call.
                pageStartTime = holdTimer + frameDelay2;
                setScreenState(15, -1, -1);
            }
        }

        saveClipRect();
        setClip(12, 88, 216, 144);

        if (tutorialState == 0) {
            drawSlideText(12, 88, 216, 144, pageTextId, 2, true);
        }

        restoreClipRect();
        drawOverlayFrame(12, 88, 216, 144);

        switch (pickActiveIndexFlag(4, 5, true)) {
            case 4:
                if (tutorialState == 0) {
                    // Adding 10000 pushes the difference over the limit, so the page advances on
                    // the next call.
                    holdTimer += 10000;
                }
                break;

            case 5:
                finished = true;
                break;
        }

        if (finished) {
            tutorialState = 2;
            byte state = returnState;
            int arg = returnArg;
            // Returns to the state saved by setTutorialReturn, passing 1 as the extra argument.
            setScreenState(state, arg, 1);
        }

        holdTimer += frameDelay2;
        renderFrame();
    }

    /**
     * Returns false and drops the notice when four are already queued. The write slot wraps, so 3
     * is followed by 0.
     */
    public static boolean enqueueEvent(int type, int titleId, int textId, int delay) {
        if (rowCount < 4) {
            sfxIds[leftMargin] = (byte) type;
            sfxVolumes[leftMargin] = (short) titleId;
            sfxPitch[leftMargin] = (short) textId;
            sfxPriority[leftMargin] = (short) delay;
            leftMargin = (leftMargin + 1) % 4;
            ++rowCount;
            return true;
        }

        return false;
    }

    private static void advanceEventTimer(int elapsed) {
        if (rowCount > 0) {
            // The head's delay is compared before elapsed time is added, so the state switch comes
            // on the first call after the delay is reached.
            if (colCount >= sfxPriority[topMargin]) {
                colCount = 0;
                setScreenState(3, 0, -1);
            }

            colCount += elapsed;
        } else {
            colCount = 0;
        }
    }

    private static void processEvent() {
        updateTiming();

        switch (sfxIds[topMargin]) {
            case 0:
                drawPlayfieldBackdrop();
                break;

            case 1:
                drawMenuBackdrop();
                break;

            default:
                break;
        }

        switch (sfxIds[topMargin]) {
            case 0:
            case 1: {
                short titleId = sfxVolumes[topMargin];
                short textId = sfxPitch[topMargin];

                drawMessageBox(192, titleId, textId, 6);
                break;
            }

            default:
                break;
        }

        if (pickActiveIndex(1, -1) == 1 || isKeyPressed(1)) {
            // The type is read before the slot is cleared, because clearing sets the type to 0.
            int nextState = noticeNextStates[sfxIds[topMargin]];
            int nextArg = noticeNextArgs[sfxIds[topMargin]];

            if (rowCount > 0) {
                sfxIds[topMargin] = 0;
                sfxVolumes[topMargin] = sfxPitch[topMargin] = 0;
                sfxPriority[topMargin] = 0;
                topMargin = (topMargin + 1) % 4;
                --rowCount;
            }

            setScreenState(nextState, nextArg, -1);
        }

        renderFrame();
    }

    /**
     * Switches music only when the difficulty changes; currentTrack starts at -1, so the first
     * call always starts a track. Difficulty 0 plays track 9, 1 plays 10 and any other value plays
     * 11.
     */
    private static void updateMenuSelection() {
        int difficulty = getDifficultyIndex();

        if (difficulty != currentTrack) {
            ExprFactory.stopTrack(9);
            ExprFactory.stopTrack(10);
            ExprFactory.stopTrack(11);

            currentTrack = -1;

            collectGarbage();
            collectGarbage();

            if (difficulty == 0) {
                ExprFactory.playTrack(9);
            } else if (difficulty == 1) {
                ExprFactory.playTrack(10);
            } else {
                ExprFactory.playTrack(11);
            }

            currentTrack = difficulty;
        }
    }

    private static void releaseResources() {
        if (actors != null) {
            // The pre-decrement removes units 10 down to 0, eleven in all.
            int unit = 11;

            while (--unit >= 0) {
                removeUnit(unit);
            }
        }

        actorOrder = null;

        if (entityTimers != null) {
            for (int i = 0; i < baseIndex; ++i) {
                short group = entityGroups[i];

                if (group >= 0) {
                    // Bit 1 of an entity's state means its group is an image to unload; bit 2
                    // means it owns an entityTimers object, which is released and cleared.
                    if ((entityStates[i] & 1) != 0) {
                        unloadImage(group);
                    } else if ((entityStates[i] & 2) != 0) {
                        entityTimers[group].c();
                        entityTimers[group] = null;
                    }
                }
            }
        }

        entityTimers = null;
        baseY = null;
        baseX = null;
        drawOrder = null;
        entitySprites = null;
        entityStates = null;
        entityGroups = null;
        entityKinds = null;
        entityPosY = null;
        entityPosX = null;
        directionFlags = null;
        entityFlagsB = null;
        unitMoveMask = null;
        collectGarbage();

        cellValues2 = null;

        // Both spawn type images are unloaded; spawnTypes always has two entries.
        for (int i = 0; i < 2; ++i) {
            unloadImage(spawnTypes[i]);
        }

        pathNodes = null;
        nodeIndexByKey = null;
        collisionMap = null;
        setInputFlags(true);

        loadImageRange(705, 2);
        loadImageRange(707, 9);
        collectGarbage();
        collectGarbage();
    }
}

/*
 * Runs the level-setup, name-entry, pause-menu, option-select and embedded menu screens of a
 * canvas-based game, keeping all their state in static fields that the per-frame update methods
 * share. On the setup screen, moveLevelCursor picks a row among the levels that isCellSet reports
 * as available, and selectSlot picks a column in that row. The chosen value is stored in dataA or
 * dataB, the palette image is rebuilt when the colours decode, and layoutLevelGrid and
 * layoutSlotGrid recompute 16.16 fixed-point scroll offsets so the selection stays visible. Each
 * screen has enter, update and exit methods; the update methods draw a frame, read keys and switch
 * screens through enterScreen or startTransition.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class Device extends GameCanvas implements Runnable {
    public static int tickCount = 0;
    private static int frameTick = 0;
    private static int cursorX = 0;
    private static int cursorY = 0;
    private static int cursorWidth = 0;
    private static int cursorHeight = 0;
    private static short[][] categoryIcons = {{53, 103, -6, -5, 71}, {48, 109, 77}, {-7}, {52, 102, -3, 70}, {54, 104, -4, 72},
            {50, 116, -1, 84}, {56, 98, -2, 66, 78}, {49, 114, 82}, {51, 121, 89}, {55, 118, 86}, {57, 110, 78}};
    public static Graphics graphics;
    private static int frameCounter = 0;
    private static boolean blinkState;
    private static int animPhase;
    /**
     * The setup screen does not use this; columns are tracked in selectedCol.
     */
    private static int cursorSlot;
    private static int cursorImageId;
    private static short hintIcon;
    private static byte cursorWidth2;
    private static byte cursorHeight2;
    private static byte currentSlot = -1;
    private static TextBuffer[] sprites2;
    private static int spriteCount;
    private static long frameStartTime;
    private static long elapsedTime;
    private static short[] ambientSoundIds = {127, 130, 128, 129, 131, 132, 133};
    private static short cursorX2;
    private static short cursorY2;
    private static long randomSeed;
    private static boolean blinkState2;
    private static TextBuffer[] buttons;
    private static int effectCount;
    /**
     * Public byte buffer; the methods here never read or write it.
     */
    public static byte[] saveBytes;
    public static byte musicVolume;
    public static byte soundVolume;
    private static boolean firstRun = true;
    private static boolean confirmOnQuit = true;
    public static int lives;
    public static short hudY;
    private static int focusIndex;
    private static boolean cursorVisible;
    private static TextBuffer[] sprites = new TextBuffer[30];
    private static boolean overlayVisible = false;
    public static byte gameMode;
    private static short[] cardTextIds = {360, 362, 363, 361};
    /**
     * When set, checkSaveChanged compares dataA against backupData and reports any difference
     * through restoreNeeded.
     */
    private static boolean hasBackup;
    private static byte[] backupData;
    private static boolean restoreNeeded;
    /**
     * Set by moveLevelCursor: true when an available level exists above or below the current row,
     * whether or not the cursor moved.
     */
    private static boolean canGoUp;
    private static boolean canGoDown;
    private static short[][][] previewFrameTable;
    private static short[] saveShortsB;
    /**
     * Reused by layoutLevelGrid as the number of available levels counted in the last pass.
     */
    private static int saveIndex;
    /**
     * Column values for rows 0 and 1; rows from 2 up read their columns from levelSlots[row - 2]
     * instead.
     */
    private static int[][] fixedSlots;
    private static int boardLeft;
    private static int boardTop;
    private static int gridWidth;
    /**
     * Current row on the setup screen, always within 0..11 and always a row that was available
     * when it was chosen.
     */
    private static int selectedLevel;
    private static int selectedCol;
    /**
     * Number of columns in the current row; selectSlot clamps selectedCol to 0..colCount - 1.
     */
    private static int colCount;
    private static short[][] colorTable;
    private static Animation board;
    private static int gridTop;
    private static int gridBottom;
    private static int baseX;
    private static int baseY;
    private static int areaLeft;
    private static int areaRight;
    private static int areaTop;
    private static int areaBottom;
    private static int contentHeight;
    private static int cellHeight;
    /**
     * Horizontal scroll of the level strip, in 16.16 fixed point; scrollOffsetY2 below is the
     * matching value for the slot list.
     */
    private static int scrollOffsetX;
    private static int scrollOffsetY2;
    /**
     * Indexed by row - 2; the chosen entry is written into dataA at the same index.
     */
    private static int[][] levelSlots;
    private static boolean textReady;
    private static short currentChar;
    /**
     * Index of the letter being edited in textItem, kept within 0..7.
     */
    private static int cursorPos;
    private static TextBuffer titleText;
    private static Animation previewBoard;
    private static short[] previewFrames;
    /**
     * One-shot flag read by returnFromSubmenu to choose screen 0 substate 2 instead of substate 0;
     * it is cleared as soon as it is used.
     */
    private static boolean returnToSubmenu;
    private static short[] pauseMenuItems;
    private static short[] optionLabels;
    private static short[] modeNameIds;
    private static short[] optionDescriptions;
    private static byte[] optionCodes;
    private static byte[] colorCodes;
    private static byte[] colorIndices;
    private static int selectedOption;
    private static Widget menuScreen;
    private static boolean menuFinished;
    private static boolean menuRunning;
    /**
     * Public so outside code can stop the embedded menu; updateMenuScreen checks it again before
     * every step.
     */
    public static boolean interrupted;
    private static TextBuffer textItem;
    /**
     * Per-row choices for rows 2 and up; dataB holds row 0 in index 0, row 1 in index 5 and the
     * option screen's codes in indexes 4 and 1.
     */
    private static byte[] dataA;
    private static byte[] dataB;
    public static int roundCount;
    public static short[] enemyIds;
    public static int difficulty;
    public static short[] cardIds;
    public static byte stage;
    public static byte area;
    public static byte zone;
    public static ScriptInterpreter[] items;
    public static boolean paused;

    /**
     * Moves the row cursor toward target, skipping unavailable rows in the direction of travel; if
     * nothing available lies that way, the cursor stays put. Example: from row 3 with target 4,
     * rows 4 unset and 5 set, the cursor lands on 5; if no row from 4 to 11 is set, it stays on 3.
     */
    private static void moveLevelCursor(int target, boolean refresh) {
        int previous = selectedLevel;
        selectedLevel = clamp(target, 0, 11);
        boolean found = false;
        byte category = getFlag(0, 0);
        byte mode = getFlag(0, 4);
        int level;
        // When target equals the current row, neither scan runs, found stays false and only the
        // arrow flags are recomputed.
        if (selectedLevel > previous) {
            for (level = selectedLevel; level < 12; ++level) {
                if (isCellSet(mode, category, level)) {
                    selectedLevel = level;
                    found = true;
                    break;
                }
            }
        } else if (selectedLevel < previous) {
            for (level = selectedLevel; level >= 0; --level) {
                if (isCellSet(mode, category, level)) {
                    selectedLevel = level;
                    found = true;
                    break;
                }
            }
        }

        canGoUp = false;
        for (level = selectedLevel - 1; level >= 0; --level) {
            if (isCellSet(mode, category, level)) {
                canGoUp = true;
                break;
            }
        }

        canGoDown = false;
        for (level = selectedLevel + 1; level < 12; ++level) {
            if (isCellSet(mode, category, level)) {
                canGoDown = true;
                break;
            }
        }

        if (!found) {
            selectedLevel = previous;
        }

        // The column list, cell height and palette are rebuilt only on a real row change.
        if (selectedLevel != previous) {
            int[] colors;
            if (refresh && (colors = decodeColors(dataA, true)) != null) {
                createPaletteImage(3539, colors);
                board.release();
                board.prepare();
                processShorts(saveShortsB);
            }

            if (selectedLevel >= 2) {
                colCount = levelSlots[selectedLevel - 2].length;
                // Cell height is 60% of that span, rounded up to even, so halving it stays exact;
                // e.g. a span of 35 gives 21, then 22.
                cellHeight = (baseX + 42 - baseY) * 6 / 10;
                if (cellHeight % 2 == 1) {
                    ++cellHeight;
                }

                // Restores the column whose value is already stored for this row, or falls back to
                // the first column.
                boolean matched = false;
                for (int slot = 0; slot < levelSlots[selectedLevel - 2].length; ++slot) {
                    if (levelSlots[selectedLevel - 2][slot] == dataA[selectedLevel - 2]) {
                        selectSlot(slot, true);
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    selectSlot(0, true);
                }
            } else {
                colCount = fixedSlots[selectedLevel].length;
                byte slot = 0;
                // Rows 0 and 1 take their saved column from flag slots 0 and 5 and use a fixed
                // 22-pixel cell.
                switch (selectedLevel) {
                    case 0:
                        slot = getFlag(0, 0);
                        cellHeight = 22;
                        break;
                    case 1:
                        slot = getFlag(0, 5);
                        cellHeight = 22;
                }

                selectSlot(slot, true);
            }

            // Runs after selectSlot because the strip position depends on the row just chosen.
            layoutLevelGrid();
        }
    }

    /**
     * Clamps the column and, when it changed or force is set, relays out the slot list and writes
     * the choice back into dataA or dataB. Callers pass force after a row change so a row whose
     * column index stays the same is still stored and redrawn.
     */
    private static void selectSlot(int target, boolean force) {
        int previous = selectedCol;
        selectedCol = clamp(target, 0, colCount - 1);
        if (selectedCol != previous || force) {
            layoutSlotGrid();
            if (selectedLevel >= 2) {
                dataA[selectedLevel - 2] = (byte) levelSlots[selectedLevel - 2][selectedCol];
                checkSaveChanged();
                byte mode;
                // With mode 1 or 5, choosing on row 4 also copies that value into dataA[3], so the
                // two entries match.
                if (selectedLevel == 4 && ((mode = getFlag(0, 4)) == 1 || mode == 5)) {
                    dataA[3] = dataA[2];
                    checkSaveChanged();
                }

                int[] colors;
                if ((colors = decodeColors(dataA, true)) != null) {
                    createPaletteImage(3539, colors);
                    // Row 2 reruns processShorts, while other rows rebuild the board with release
                    // and prepare.
                    if (selectedLevel == 2) {
                        processShorts(saveShortsB);
                    } else {
                        board.release();
                        board.prepare();
                    }
                }
            }

            switch (selectedLevel) {
                case 0:
                    dataB[0] = (byte) selectedCol;
                    // The board is parsed again only when its table id changes, avoiding a reload
                    // on every column move.
                    if (board.getId() != colorTable[getFlag(0, 0)][getFlag(0, 4)]) {
                        board = Animation.parse(colorTable[getFlag(0, 0)][getFlag(0, 4)], 8947848);
                        board.release();
                        board.prepare();
                    }

                    processShorts(saveShortsB);
                    break;
                case 1:
                    dataB[5] = (byte) selectedCol;
                    // The strip is laid out again after a row 1 choice, since the set of available
                    // rows may depend on it.
                    layoutLevelGrid();
            }

        }
    }

    /**
     * Counts the available rows into saveIndex and finds the selected row's place among them, then
     * computes scrollOffsetX. When the strip is wider than the visible span, the offset is scaled
     * by overflow / width, so the first cell shows at 0 and the last at the far edge. Otherwise
     * the strip is centred.
     */
    private static void layoutLevelGrid() {
        saveIndex = 0;
        byte mode = getFlag(0, 4);
        byte category = getFlag(0, 0);
        int position = 0;
        for (int slot = 0; slot < 12; ++slot) {
            if (isCellSet(mode, category, slot)) {
                if (slot == selectedLevel) {
                    position = saveIndex;
                }

                ++saveIndex;
            }
        }

        // The first cell is boardLeft wide and each later cell boardTop wide, with 3-pixel gaps.
        // Example: 4 rows, boardLeft 40, boardTop 30 give 40 + 90 + 18 = 148.
        gridWidth = boardLeft + (saveIndex - 1) * boardTop + (saveIndex + 2) * 3;
        int offset = 0;
        if (position > 0) {
            // Left edge of the selected cell; with the values above, position 2 gives 40 + 30 + 9
            // = 79.
            offset = boardLeft + (position - 1) * boardTop + (position + 1) * 3;
        }

        if (position == saveIndex - 1) {
            offset += 3;
        }

        // scroll offset in 16.16 fixed point
        int overflow;
        if ((overflow = (gridWidth - (gridBottom - gridTop)) << 16) > 0) {
            // Continuing the example with a visible span of 100, overflow is 48 and the offset is
            // about -(79 * 48 / 148), roughly -25.6 pixels.
            scrollOffsetX = -fixedDiv(fixedMul(offset << 16, overflow), gridWidth << 16);
        } else {
            // Non-positive overflow: half the spare width, still in 16.16.
            scrollOffsetX = (gridBottom - gridTop - gridWidth << 16) >> 1;
        }
    }

    /**
     * Vertical counterpart of layoutLevelGrid for the column list, using colCount cells of
     * cellHeight with 3-pixel gaps.
     */
    private static void layoutSlotGrid() {
        contentHeight = colCount * cellHeight + (colCount + 2) * 3;
        scrollOffsetY2 = 0;
        // The first cell starts at -3, so it lines up with the top padding.
        int offset = -3;
        if (selectedCol > 0) {
            offset = selectedCol * cellHeight + (selectedCol - 1) * 3;
        }

        // scroll offset in 16.16 fixed point
        int overflow;
        if ((overflow = (contentHeight - (areaBottom - areaTop) + 3) << 16) > 0) {
            scrollOffsetY2 = -fixedDiv(fixedMul(offset << 16, overflow), contentHeight << 16);
        } else {
            // With no overflow, the offset is half of the span areaRight - areaLeft minus
            // contentHeight.
            scrollOffsetY2 = (areaRight - areaLeft - contentHeight << 16) >> 1;
        }
    }

    /**
     * Sets restoreNeeded when any byte of dataA differs from backupData; dataA must be at least as
     * long as backupData. Without a backup, the flag keeps its last value.
     */
    private static void checkSaveChanged() {
        if (hasBackup) {
            restoreNeeded = false;
            for (int index = 0; index < backupData.length; ++index) {
                if (backupData[index] != dataA[index]) {
                    restoreNeeded = true;
                }
            }
        }
    }

    /**
     * State 7 finishes entry: it stores the pending letter, trims the name to the letters entered
     * and commits the session. Any other state starts entry with eight blanks and the cursor on
     * 'A', builds the title from rank and mode names, and prepares the board preview.
     */
    private static void enterNameEntry(int state) {
        if (state == 7) {
            // The pending letter is written explicitly, because the buffer may still hold the
            // blink placeholder.
            Utils.setChar(textItem, cursorPos, currentChar);
            textItem.setLength(cursorPos + 1);
            queueAction(0, 0, 0, 0);
            resetSelection();
            resetInput();
            Session.commit(1);
            enterScreen(0, -1, -1);
            return;
        }
        cursorPos = 0;
        // 65 is 'A', 32 a blank
        currentChar = 65;
        (textItem = new TextBuffer(8, 0)).setLength(8);
        for (int index = 0; index < 8; index++) {
            Utils.setChar(textItem, index, (short) 32);
        }
        TextBuffer title = getText(359);
        byte rank = getFlag(0, 2);
        byte mode = getFlag(0, 4);
        // The rank from flag slot 2 indexes cardTextIds, so it must be 0..3.
        TextBuffer rankName = getText(cardTextIds[rank]);
        TextBuffer modeName = getText(modeNameIds[mode]);
        titleText = Utils.format(title, new TextBuffer[]{rankName, modeName});
        byte category = getFlag(0, 0);
        byte boardMode = getFlag(0, 4);
        byte style = getFlag(0, 5);
        previewBoard = Animation.parse(colorTable[category][boardMode], 8947848);
        int[] colors;
        // The preview uses the same colour decode and palette image 3539 as the setup screen.
        if ((colors = decodeColors(dataA, true)) != null) {
            createPaletteImage(3539, colors);
            previewBoard.release();
            previewBoard.prepare();
            processShorts(saveShortsB);
        }
        previewFrames = previewFrameTable[category][style];
        initTimer();
    }

    private static void exitNameEntry() {
        if (previewBoard != null) {
            previewBoard.release();
            previewBoard = null;
        }
        closeDialog();
        releaseScreen();
    }

    /**
     * Draws the name entry each frame and handles one key per frame. Advance writes the letter and
     * moves right, up to index 7. Erase blanks the cell and moves left. The up and down keys cycle
     * the letter through 'A'..'Z' with wraparound.
     */
    private static void updateNameEntry() {
        clearScreen();
        drawBackground();
        if (!isTransitioning()) {
            // 63 is '?', shown while the cursor blinks off
            short shown = (textReady = cursorVisible) ? currentChar : (short) 63;
            Utils.setChar(textItem, cursorPos, shown);
            drawHeader();
            sprites[0] = titleText;
            drawFrame(8, 8, 304, 18, -50, 0);
            fillPanel(39, 42, 243, 18, 0);
            Utils.drawText(160, 51, textItem, 0, 3);
            previewBoard.draw(166, 216, previewFrames);
            boolean erased = false;
            if (isKeyPressed(16)) {
                if (cursorPos < 7) {
                    Utils.setChar(textItem, cursorPos, currentChar);
                    cursorPos++;
                    // A cell that does not hold an uppercase letter, such as a blank, starts at
                    // 'A'.
                    if ((currentChar = Utils.getChar(textItem, cursorPos)) < 65 || currentChar > 90) {
                        currentChar = 65;
                    }
                }
            } else if (isKeyPressed(12)) {
                if (cursorPos > 0) {
                    // The current cell is blanked first, so neither the pending letter nor the
                    // placeholder is left behind.
                    Utils.setChar(textItem, cursorPos, (short) 32);
                    cursorPos--;
                    currentChar = Utils.getChar(textItem, cursorPos);
                    erased = true;
                }
            } else if (isKeyPressed(64)) {
                // cycle through 'A'..'Z'
                if (++currentChar > 90) {
                    currentChar = 65;
                }
            } else if (isKeyPressed(32) && --currentChar < 65) {
                currentChar = 90;
            }
            int result;
            if ((result = pollConfirm(1, 0, true)) == 1) {
                startTransition(4, 12, 7, -1, -500, -1, -1);
            } else if (result == 0 && !erased) {
                enterScreen(10, 0, 3);
            }
        }
        if (overlayVisible) {
            drawSoftKeys();
        }
        drawTransition();
        endFrame();
    }

    /**
     * Shows the pause list, roughly centred around y 120, and acts on the chosen item's text id:
     * resume, reset then resume, quit, a transition, or the two screen 1 substates 7 and 8.
     */
    private static void updatePauseMenu() {
        clearScreen();
        dimBackground();
        drawBackground();
        if (!isTransitioning()) {
            int choice;
            if ((choice = selectListItem(88, 120 - (measureLayout(pauseMenuItems, null, true) >> 1), 144, 0, pauseMenuItems, 5000, 5, -1, -1)) != -1) {
                switch (pauseMenuItems[choice]) {
                    case 194:
                        returnFromSubmenu();
                        break;
                    case 195:
                        resetInput();
                        returnFromSubmenu();
                        break;
                    case 196:
                        // Quitting from mode 2 also stops sound and the running game.
                        switch (gameMode) {
                            case 2:
                                stopSound((byte) 0);
                                stopGame();
                                setRunning(false);
                                break;
                            default:
                                break;
                        }
                        returnToSubmenu = false;
                        // With confirmOnQuit, quitting goes through a transition instead of going
                        // straight to screen 1.
                        if (confirmOnQuit) {
                            startTransition(1, 1, 0, 1, 1, 0, 1);
                            break;
                        }
                        resetInput();
                        enterScreen(1, 0, 1);
                        break;
                    case 197:
                        startTransition(0, -1, 0, 1, -500, -1, -1);
                        break;
                    case 354:
                        enterScreen(1, 7, -1);
                        break;
                    case 355:
                        enterScreen(1, 8, -1);
                        break;
                    default:
                        break;
                }
            }
            // The soft key result 0 resumes, just like the resume item.
            if (pollSoftKey(1, 0) == 0) {
                returnFromSubmenu();
            }
        }
        drawTransition();
        endFrame();
    }

    private static void closePauseMenu() {
        releaseScreen();
        enterScreen(5, 0, -1);
    }

    private static void returnFromSubmenu() {
        if (returnToSubmenu) {
            returnToSubmenu = false;
            enterScreen(0, 2, -1);
            return;
        }
        enterScreen(0, 0, -1);
    }

    private static void loadMenuState() {
        // Starts focus on the entry matching the mode in flag slot 4.
        focusIndex = getFlag(0, 4);
        initTimer();
    }

    private static void leaveMenuState() {
        releaseScreen();
    }

    /**
     * Lists the options with the selected option's description drawn in a box below the list,
     * whose top follows the measured list height and whose bottom stays at 212.
     */
    private static void updateOptionSelect() {
        clearScreen();
        drawBackground();
        drawSoftKeys();
        drawTitle(356);
        selectedOption = selectOptionRow(8, 38, 304, 0, optionLabels, 5000, 8, 1, 0);
        int top = 38 + (measureLayout(optionLabels, null, false) + 16 - 2 * measureSlot(0));
        drawOptionRow(8, top, 304, 212 - top, optionDescriptions[selectedOption], 1, true);
        int result;
        if ((result = pollConfirm(1, 0, true)) == 1) {
            byte code = optionCodes[selectedOption];
            // The option's code goes into dataB[4], and its colour is looked up in two steps,
            // through colorIndices and then colorCodes, into dataB[1].
            dataB[4] = code;
            byte color = colorCodes[colorIndices[selectedOption]];
            dataB[1] = color;
            applyPalette(getFlag(0, 1));
            enterScreen(9, 0, 2);
        } else if (result == 0) {
            enterScreen(1, 0, 3);
        }
        endFrame();
    }

    /**
     * Runs the embedded menu widget each frame. interrupted is checked again before every step, so
     * once it becomes set, even during update, the rest of the frame, endFrame included, is
     * skipped. When the widget stops running, control returns to screen 1.
     */
    private static void updateMenuScreen() {
        if (!interrupted) {
            menuScreen.update();
        }
        if (!interrupted && menuScreen.isRunning()) {
            menuScreen.paint(graphics);
        }
        if (!interrupted && !menuScreen.isRunning()) {
            enterScreen(1, 0, 1);
        }
        if (!interrupted) {
            endFrame();
        }
    }

    /**
     * menuScreen must already be assigned. A failed init falls back to screen 1, leaving module 12
     * loaded.
     */
    private static void enterMenuScreen() {
        Utils.loadModule(12);
        if (!menuScreen.init()) {
            enterScreen(1, 0, 1);
            return;
        }
        menuScreen.queueMessage("MAIN_MENU");
    }

    /**
     * Undoes enterMenuScreen: it marks the menu finished, releases resources 5 and 6, drops the
     * widget, resumes the game and unloads module 12.
     */
    private static void exitMenuScreen() {
        menuFinished = true;
        menuRunning = false;
        Utils.release(5);
        Utils.release(6);
        menuScreen = null;
        resumeGame();
        releaseScreen();
        Utils.unloadModule(12);
    }
}

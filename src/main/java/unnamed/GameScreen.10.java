/*
 * Runs a set of menu screens on a game canvas, all through static state: character customisation,
 * name entry, the main menu, a shop and a more-games menu. On the customisation screen, moveCursor
 * picks one of twelve categories and setListIndex picks an option inside it. The option is written
 * into colorChoices or settingValues. The layout methods then set fixed-point scroll targets,
 * while drawLevelSelect draws from the current categoryScroll and optionScroll values. The
 * per-frame update methods draw their screen, read keys or list picks, and move between screens
 * through setScreenState. The load and exit methods for name entry and more-games release the
 * models and resource groups that their setup code loaded.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
        extends GameCanvas
        implements Runnable {
    public static int counter = 0;
    private static int elapsedTicks = 0;
    private static int stepIndex = 0;
    private static int stateValue = 0;
    private static short[][] keyCodeMap = {{53, -6, -5}, {48}, {-7}, {52, -3}, {54, -4}, {50, -1}, {56, -2}, {49}, {51}, {55}, {57}};
    private static final int[] mapIndex = {0, 2, 5, 7, 3, 1, 6, 4};
    public static Graphics graphics;
    private static int keyValue;
    private static boolean keyLatched;
    private static int keyDelay;
    private static int keyMask;
    private static short messageId;
    private static boolean paused;
    private static short promptId;
    private static short titleId;
    private static byte dialogKind;
    private static byte dialogAnswer;
    private static byte dialogSelection = -1;
    private static TextBuffer[] dialogTexts;
    private static int dialogTextCount;
    private static long frameStart;
    private static TextBuffer[] infoTexts;
    private static int infoTextCount;
    private static byte infoState;
    private static boolean soundOn = false;
    private static boolean vibrationOn = false;
    private static boolean musicOn = false;
    private static int musicTrack;
    private static byte[] stepDeltas = {1, 0, -1, 0};
    private static int loopState;
    public static byte[] sharedData;
    private static byte pendingState;
    public static byte languageIndex;
    private static boolean showIntro = true;
    public static byte levelIndex;
    public static int bestScore;
    public static byte[] keyStates = new byte[16];
    private static int variantFlag;
    private static boolean blinkOn;
    private static TextBuffer[] titleTexts = new TextBuffer[10];
    private static boolean redrawBackdrop = false;
    public static byte gameMode;
    private static short[] modeTextIds = {222, 224, 225, 223};
    private static boolean trackChanges;
    private static byte[] savedColors;
    private static boolean colorsChanged;
    private static boolean hasPrevCategory;
    private static boolean hasNextCategory;
    private static int[] selectedCategoryIcons;
    private static int[] categoryIcons;
    private static short[][][] poseFrames;
    private static short[] paletteTiles;
    private static int visibleCategoryCount;
    private static int[][] optionIds;
    private static int[][] selectedOptionIcons;
    private static int[][] optionIcons;
    private static int selectedCategoryHeight;
    private static int categoryHeight;
    private static int categoryListHeight;
    private static int categoryIndex;
    private static int optionIndex;
    private static int optionCount;
    private static short[][] modelIds;
    private static CharacterModel previewModel;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int arrowX;
    private static int arrowUpY;
    private static int arrowDownY;
    private static int listTop;
    private static int listBottom;
    private static int listX;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxCenterX;
    private static int dividerY;
    private static int titleCenterY;
    private static int optionRowY;
    private static int leftArrowX;
    private static int rightArrowX;
    private static int optionsLeft;
    private static int optionsRight;
    private static int optionsWidth;
    private static int optionSize;
    // scroll offsets in 16.16 fixed point
    private static int categoryScroll;
    /**
     * Scroll destination set by updateListLayout, in the same 16.16 format as categoryScroll;
     * drawLevelSelect draws from categoryScroll, not from this.
     */
    private static int categoryScrollTarget;
    private static int optionScroll;
    private static int optionScrollTarget;
    /**
     * One row per colour category, reached as categoryIndex - 2; each entry is a colour-set number
     * that selects four consecutive swatchColors entries.
     */
    private static int[][] colorOptions;
    private static boolean letterVisible;
    private static short currentLetter;
    private static int cursorPosition;
    private static TextBuffer namePrompt;
    private static CharacterModel nameModel;
    private static short[] namePose;
    private static boolean returnToGame;
    private static short[] menuItems;
    private static short[] shopItems;
    private static short[] variantTextIds;
    private static short[] shopDescriptions;
    private static byte[] shopItemValues;
    private static byte[] musicTracks;
    private static byte[] shopMusicIndex;
    private static int shopIndex;
    private static MoreGamesScreen moreGames;
    private static Object[] moreGamesIcons;
    private static boolean moreGamesPending;
    private static boolean moreGamesAvailable;
    public static boolean suspended;
    private static int screenId;
    private static int subScreenId;
    private static TextBuffer nameText;
    /**
     * One chosen colour-set number per colour category, also indexed by categoryIndex - 2;
     * buildPalette turns this array into the preview palette.
     */
    private static byte[] colorChoices;
    private static byte[] settingValues;
    private static short[] categoryTitles;
    /**
     * Groups of four colours per colour set, starting at set << 2: entries 0-2 are the swatch
     * stripes and entry 3 is the frame colour.
     */
    private static int[] swatchColors;
    public static int roundNumber;
    public static int[] roundScores;
    public static short[] mapTiles;
    public static short[] mapTileFlags;
    public static Entity[] actors;
    public static byte[] actorFlags;
    public static byte playerIndex;
    public static byte opponentIndex;
    public static boolean roundOver;
    private static boolean savingName;

    /**
     * Draws the customisation screen in layers: a header, then a clipped vertical category list,
     * then an info box holding the category title and a clipped horizontal option row, and last
     * the preview model. Only categories that pass isFlagSet for the current variant and mode bits
     * take up space in the list.
     */
    private static void drawLevelSelect() {
        byte mode = getFlagBits(0, 0);
        byte variant = getFlagBits(0, 4);
        byte pose = getFlagBits(0, 5);
        drawEndBackground();
        drawHeader(220);
        drawPanelFrame(8, panelY, panelWidth, panelHeight, 1);
        if (hasPrevCategory) {
            drawSprite(699, arrowX, arrowUpY);
        }
        if (hasNextCategory) {
            drawSprite(700, arrowX, arrowDownY);
        }
        setClip(8, listTop - 1, panelWidth, listBottom - listTop + 2);
        // Only the integer part of the 16.16 scroll is used, so a scroll of -5 << 16 shifts the
        // list up 5 pixels.
        int itemY = listTop - 1 + (categoryScroll >> 16);
        int icon = -1;
        for (int i = 0; i < 12; i++) {
            // Disabled categories leave no gap; each enabled one advances the row by its height
            // plus 3, and the selected one uses the taller selected height.
            if (isFlagSet(variant, mode, i)) {
                icon = categoryIcons[i];
                if (categoryIndex == i) {
                    icon = selectedCategoryIcons[i];
                }
                drawSprite(icon, listX, itemY);
                if (categoryIndex == i) {
                    itemY += selectedCategoryHeight + 3;
                } else {
                    itemY += categoryHeight + 3;
                }
            }
        }
        resetClip();
        drawPanelFrame(boxX, boxY, boxWidth, 42, 1);
        graphics.setColor(11944222);
        drawLine(boxX, dividerY, boxX + boxWidth, dividerY);
        short title = categoryTitles[categoryIndex];
        // In mode 0, category 5 shows text 342 instead of its usual title.
        if (mode == 0 && categoryIndex == 5) {
            title = 342;
        }
        int textWidth = boxWidth - 16;
        drawAnimatedItem(boxCenterX - (textWidth >> 1), titleCenterY - 6, textWidth, 12, title, 0);
        if (optionIndex > 0) {
            drawSprite(703, leftArrowX, optionRowY);
        }
        if (optionIndex < optionCount - 1) {
            drawSprite(704, rightArrowX, optionRowY);
        }
        // The clip spans the option area plus 1 pixel, or plus 2 when the last option is selected.
        int clipExtra = 1;
        if (optionIndex == optionCount - 1) {
            clipExtra = 2;
        }
        setClip(optionsLeft, dividerY, optionsRight - optionsLeft + clipExtra, boxY + 42 - dividerY);
        int itemX = optionsLeft + (optionScroll >> 16);
        for (int i = 0; i < optionCount; i++) {
            // Categories 2 and up are colour categories and draw swatches; categories 0 and 1 draw
            // icon sprites.
            if (categoryIndex >= 2) {
                // colour swatch: three stripes inside a frame
                int colorSet = colorOptions[categoryIndex - 2][i];
                int highlight = -1;
                if (i == optionIndex) {
                    highlight = 11944222;
                }
                int top = optionRowY - (optionSize >> 1);
                // The frame is at least 5 pixels wide, and each of the three stripes is (size - 2)
                // / 3 wide; with optionSize 16, the stripes are 4 pixels each, starting at itemX +
                // 2.
                int size = Math.max(5, optionSize);
                int colorIndex = colorSet << 2;
                int stripeWidth = (size - 2) / 3;
                int stripeX = itemX;
                for (int s = 0; s < 3; s++) {
                    graphics.setColor(swatchColors[colorIndex]);
                    fillRect(stripeX + 2, top + 2, stripeWidth, optionSize - 2);
                    stripeX += stripeWidth;
                    colorIndex++;
                }
                // After the stripe loop, colorIndex points at the set's fourth colour; a selected
                // swatch gets the highlight frame plus an inner frame in that fourth colour.
                graphics.setColor(highlight != -1 ? highlight : swatchColors[colorIndex]);
                drawRect(itemX, top, size, optionSize);
                drawRect(itemX + 1, top + 1, size - 2, optionSize - 2);
                if (highlight != -1) {
                    graphics.setColor(swatchColors[colorIndex]);
                    drawRect(itemX + 2, top + 2, size - 4, optionSize - 4);
                }
            } else {
                switch (categoryIndex) {
                    case 0:
                        icon = optionIcons[categoryIndex][i];
                        if (i == optionIndex) {
                            icon = selectedOptionIcons[categoryIndex][i];
                        }
                        break;
                    case 1: {
                        int offset = 0;
                        // In mode 1, category 1 takes its icons from the next optionIcons row, so
                        // row 2 holds the mode-1 options.
                        if (mode == 1) {
                            offset = 1;
                        }
                        icon = optionIcons[categoryIndex + offset][i];
                        if (i == optionIndex) {
                            icon = selectedOptionIcons[categoryIndex + offset][i];
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (icon != -1) {
                    drawSprite(icon, itemX + (optionSize >> 1), optionRowY);
                }
            }
            // Each option occupies optionSize plus a 3-pixel gap, which matches the spacing
            // updateGridLayout assumes.
            itemX += optionSize + 3;
        }
        resetClip();
        // The preview pose comes from poseFrames[mode][pose], using flag fields 0 and 5.
        previewModel.draw(144, 252, poseFrames[mode][pose]);
    }

    /**
     * Clamps the requested index to 0-11, then scans in the direction of travel for the first
     * category enabled by isFlagSet. For example, moving from 3 to 4 with 4 disabled and 5 enabled
     * lands on 5. If the scan finds nothing, or the index did not move, the previous category
     * stays and the method returns before any rebuild.
     */
    private static void moveCursor(int newCursorRaw, boolean refreshPalette) {
        int previous = categoryIndex;
        categoryIndex = clampValue(newCursorRaw, 0, 11);
        boolean found = false;
        byte mode = getFlagBits(0, 0);
        byte variant = getFlagBits(0, 4);
        if (categoryIndex > previous) {
            for (int candidate = categoryIndex; candidate < 12; candidate++) {
                if (isFlagSet(variant, mode, candidate)) {
                    categoryIndex = candidate;
                    found = true;
                    break;
                }
            }
        } else if (categoryIndex < previous) {
            for (int candidate = categoryIndex; candidate >= 0; candidate--) {
                if (isFlagSet(variant, mode, candidate)) {
                    categoryIndex = candidate;
                    found = true;
                    break;
                }
            }
        }
        // The arrow flags record whether any enabled category exists above or below;
        // drawLevelSelect shows the up and down arrows from them.
        hasPrevCategory = false;
        for (int i = categoryIndex - 1; i >= 0; i--) {
            if (isFlagSet(variant, mode, i)) {
                hasPrevCategory = true;
                break;
            }
        }
        hasNextCategory = false;
        for (int i = categoryIndex + 1; i < 12; i++) {
            if (isFlagSet(variant, mode, i)) {
                hasNextCategory = true;
                break;
            }
        }
        if (!found) {
            categoryIndex = previous;
        }
        // The palette, option row and list layout are rebuilt only on a real category change.
        if (categoryIndex == previous) {
            return;
        }
        int[] palette;
        // When asked, the current colour choices are applied to the preview model and the palette
        // tiles before the new category is set up.
        if (refreshPalette && (palette = buildPalette(colorChoices, true)) != null) {
            storePaletteEntry(734, palette);
            previewModel.release();
            previewModel.rebuild();
            processTileArray(paletteTiles);
        }
        if (categoryIndex >= 2) {
            optionCount = colorOptions[categoryIndex - 2].length;
            // The swatch size is 60% of the box height below the divider, rounded up to an even
            // number, so optionSize >> 1 centres it exactly; a 25-pixel area gives 15, which
            // becomes 16.
            if ((optionSize = (boxY + 42 - dividerY) * 6 / 10) % 2 == 1) {
                optionSize++;
            }
            boolean selected = false;
            // Preselects the option equal to the stored colour choice, and falls back to option 0
            // when none matches.
            for (int i = 0; i < colorOptions[categoryIndex - 2].length; i++) {
                if (colorOptions[categoryIndex - 2][i] == colorChoices[categoryIndex - 2]) {
                    setListIndex(i, true);
                    selected = true;
                    break;
                }
            }
            if (!selected) {
                setListIndex(0, true);
            }
        } else {
            optionCount = optionIds[categoryIndex].length;
            byte initialIndex = 0;
            // Icon categories start at the option held in flag field 0 or 5 and use 16-pixel
            // icons.
            switch (categoryIndex) {
                case 0:
                    initialIndex = getFlagBits(0, 0);
                    optionSize = 16;
                    break;
                case 1:
                    initialIndex = getFlagBits(0, 5);
                    optionSize = 16;
                    break;
                default:
                    break;
            }
            // Passing true forces setListIndex to lay out the row and store the value even when
            // the index is unchanged.
            setListIndex(initialIndex, true);
        }
        updateListLayout();
    }

    /**
     * Clamps the index to 0 through optionCount - 1. It returns early only when the index is
     * unchanged and adjustToBounds is false. Otherwise it re-lays out the option row and stores
     * the choice for the current category.
     */
    private static void setListIndex(int newIndex, boolean adjustToBounds) {
        int previous = optionIndex;
        if ((optionIndex = clampValue(newIndex, 0, optionCount - 1)) == previous && !adjustToBounds) {
            return;
        }
        updateGridLayout();
        if (categoryIndex >= 2) {
            colorChoices[categoryIndex - 2] = (byte) colorOptions[categoryIndex - 2][optionIndex];
            // With change tracking on, colorsChanged is set when any colour choice differs from
            // savedColors.
            if (trackChanges) {
                colorsChanged = false;
                for (int i = 0; i < savedColors.length; i++) {
                    if (savedColors[i] != colorChoices[i]) {
                        colorsChanged = true;
                    }
                }
            }
            if (categoryIndex == 4) {
                getFlagBits(0, 4);
            }
            int[] palette;
            if ((palette = buildPalette(colorChoices, true)) != null) {
                storePaletteEntry(734, palette);
                // Category 2 refreshes only the palette tiles; the other colour categories release
                // and rebuild the preview model so it picks up the new palette entry 734.
                if (categoryIndex == 2) {
                    processTileArray(paletteTiles);
                    return;
                }
                previewModel.release();
                previewModel.rebuild();
            }
            return;
        }
        switch (categoryIndex) {
            case 0:
                // Category 0 stores its option in settingValues[0], reloads the preview model when
                // the id for the current mode and variant fields differs, and then refreshes the
                // tiles.
                settingValues[0] = (byte) optionIndex;
                if (previewModel.getId() != modelIds[getFlagBits(0, 0)][getFlagBits(0, 4)]) {
                    (previewModel = CharacterModel.load(modelIds[getFlagBits(0, 0)][getFlagBits(0, 4)], 12258552)).release();
                    previewModel.rebuild();
                }
                processTileArray(paletteTiles);
                return;
            case 1:
                // Category 1 stores its option in settingValues[5] and recomputes the category
                // list layout.
                settingValues[5] = (byte) optionIndex;
                updateListLayout();
                break;
            default:
                return;
        }
    }

    /**
     * Finds the selected category's position among the enabled ones and sets categoryScrollTarget
     * from it. The total height counts one selected-height row, the other rows at categoryHeight,
     * and 3-pixel gaps. For example, four visible categories with a selected height of 30 and a
     * normal height of 20 give 30 + 60 + 18 = 108.
     */
    private static void updateListLayout() {
        visibleCategoryCount = 0;
        byte saltPage = getFlagBits(0, 4);
        byte saltMode = getFlagBits(0, 0);
        int selectedIndex = 0;
        for (int i = 0; i < 12; i++) {
            if (isFlagSet(saltPage, saltMode, i)) {
                if (i == categoryIndex) {
                    selectedIndex = visibleCategoryCount;
                }
                visibleCategoryCount++;
            }
        }
        categoryListHeight = selectedCategoryHeight + (visibleCategoryCount - 1) * categoryHeight + (visibleCategoryCount + 2) * 3;
        int itemStartPos = 0;
        if (selectedIndex > 0) {
            // This is the top offset of the selected item. Rows above it all use the normal
            // height, except the first row, which is counted at the selected height.
            itemStartPos = selectedCategoryHeight + (selectedIndex - 1) * categoryHeight + (selectedIndex + 1) * 3;
        }
        if (selectedIndex == visibleCategoryCount - 1) {
            itemStartPos += 3;
        }
        // When the list overflows the visible area, the target maps the selected item's offset
        // proportionally onto the overflow. For example, an item at 150 in a 200-pixel list shown
        // in 100 pixels scrolls by -75.
        int maxScroll = (categoryListHeight - (listBottom - listTop)) << 16;
        if (maxScroll > 0) {
            categoryScrollTarget = -fixedDiv(fixedMul(itemStartPos << 16, maxScroll), categoryListHeight << 16);
            return;
        }
        // list fits: centre it
        categoryScrollTarget = (listBottom - listTop - categoryListHeight) << 16 >> 1;
    }

    /**
     * The horizontal version of updateListLayout: it sets optionScrollTarget from the selected
     * option's offset within the row width. Every option has the same optionSize, with 3-pixel
     * gaps and extra gap space counted at the ends.
     */
    private static void updateGridLayout() {
        optionsWidth = optionCount * optionSize + (optionCount + 2) * 3;
        optionScrollTarget = 0;
        // The first option uses offset -3, so at index 0 the proportional target is slightly
        // positive rather than zero.
        int itemPos = -3;
        if (optionIndex > 0) {
            itemPos = optionIndex * optionSize + (optionIndex - 1) * 3;
        }
        // The extra 3 pixels in the overflow let the last option scroll fully past the right edge
        // of the clip.
        int maxScroll = (optionsWidth - (optionsRight - optionsLeft) + 3) << 16;
        if (maxScroll > 0) {
            optionScrollTarget = -fixedDiv(fixedMul(itemPos << 16, maxScroll), optionsWidth << 16);
            return;
        }
        // row fits: centre it between the arrows
        optionScrollTarget = (rightArrowX - leftArrowX - optionsWidth) << 16 >> 1;
    }

    /**
     * Step 7 finishes name entry. It unloads resource groups 3-6, shuts down more-games, commits
     * the current letter and trims the name to cursorPosition + 1 characters. It then clears the
     * view, effects and actors, saves slot 1 with savingName raised during the save, and returns
     * to screen 0. Any other step starts entry with eight spaces, the cursor at 0 and the letter
     * 'A'.
     */
    private static void setupNameEntry(int step) {
        if (step == 7) {
            // finish: store the entered name and leave
            savingName = true;
            Resources.unload(3);
            Resources.unload(4);
            Resources.unload(5);
            Resources.unload(6);
            exitMoreGames();
            Resources.setChar(nameText, cursorPosition, currentLetter);
            nameText.setLength(cursorPosition + 1);
            resetView(0, 0, 0, 0);
            clearEffects();
            clearActors();
            SaveData.save(1);
            savingName = false;
            setScreenState(0, -1, -1);
            return;
        }
        cursorPosition = 0;
        currentLetter = 65;
        (nameText = new TextBuffer(8, 0)).setLength(8);
        for (int i = 0; i < 8; i++) {
            Resources.setChar(nameText, i, (short) 32);
        }
        TextBuffer prompt = getText(221);
        // The prompt fills text 221 with a mode name chosen by flag field 2 through modeTextIds,
        // which has four entries, and a variant name chosen by field 4.
        byte modeSetting = getFlagBits(0, 2);
        byte variantSetting = getFlagBits(0, 4);
        TextBuffer modeName = getText(modeTextIds[modeSetting]);
        TextBuffer variantName = getText(variantTextIds[variantSetting]);
        namePrompt = Resources.format(prompt, new TextBuffer[]{modeName, variantName});
        byte mode = getFlagBits(0, 0);
        byte variant = getFlagBits(0, 4);
        byte pose = getFlagBits(0, 5);
        // The model for name entry is picked the same way as the preview model:
        // modelIds[mode][variant], with the current colour palette applied.
        nameModel = CharacterModel.load(modelIds[mode][variant], 12258552);
        int[] palette;
        if ((palette = buildPalette(colorChoices, true)) != null) {
            storePaletteEntry(734, palette);
            nameModel.release();
            nameModel.rebuild();
            processTileArray(paletteTiles);
        }
        namePose = poseFrames[mode][pose];
        initTiming();
    }

    /**
     * Releases the name-entry model and dialog, then clears caches and runs collection twice.
     */
    private static void disposeNameEntry() {
        if (nameModel != null) {
            nameModel.release();
            nameModel = null;
        }
        closeDialog2();
        resetCaches();
        collectGarbage();
        collectGarbage();
    }

    /**
     * Handles one name-entry frame while no dialog is open. The cursor cell shows the current
     * letter when blinkOn is set, and '?' otherwise. The keys act on the name as follows: mask 16
     * commits the letter and moves right, up to position 7. Mask 12 blanks the cell and moves
     * left. Masks 64 and 32 step the letter through A-Z with wraparound, so 'Z' plus one becomes
     * 'A'.
     */
    private static void updateNameEntry() {
        updateTiming();
        updateBlinkTimer();
        if (!updateDialog()) {
            // blinking cursor: '?' while hidden
            short letter = (letterVisible = blinkOn) ? currentLetter : (short) 63;
            Resources.setChar(nameText, cursorPosition, letter);
            drawEndBackground();
            titleTexts[0] = namePrompt;
            drawTitleBar(8, 8, 224, 18, -50, 0);
            drawPanelFrame(31, 42, 179, 18, 0);
            Resources.drawText(120, 51, nameText, 0, 3);
            nameModel.draw(120, 252, namePose);
            boolean erased = false;
            if (isKeyPressed(16)) {
                if (cursorPosition < 7) {
                    Resources.setChar(nameText, cursorPosition, currentLetter);
                    cursorPosition++;
                    // The letter under the new cursor position is reused only if it is A-Z, so a
                    // blank cell starts at 'A'.
                    if ((currentLetter = Resources.getChar(nameText, cursorPosition)) < 65 || currentLetter > 90) {
                        currentLetter = 65;
                    }
                }
            } else if (isKeyPressed(12)) {
                if (cursorPosition > 0) {
                    Resources.setChar(nameText, cursorPosition, (short) 32);
                    cursorPosition--;
                    currentLetter = Resources.getChar(nameText, cursorPosition);
                    erased = true;
                }
            } else if (isKeyPressed(64)) {
                if (++currentLetter > 90) {
                    currentLetter = 65;
                }
            } else if (isKeyPressed(32) && --currentLetter < 65) {
                currentLetter = 90;
            }
            int option;
            // Result 1 queues an effect; result 0 leaves for screen 10, but not on the same frame
            // that erased a letter.
            if ((option = pickActiveIndexFlag(1, 0, true)) == 1) {
                queueEffect(4, 12, 7, -1, -500, -1, -1);
            } else if (option == 0 && !erased) {
                setScreenState(10, 0, 3);
            }
        }
        if (redrawBackdrop) {
            drawBackdrop();
        }
        paintDialog();
        renderFrame();
    }

    /**
     * Handles one main-menu frame. The chosen list entry is dispatched by its text id, not its
     * position, so menuItems can be reordered or shortened without changing the switch. The list
     * position is 160 minus half the measured item size, which centres it on 160.
     */
    private static void updateMainMenu() {
        updateTiming();
        drawScene();
        updateBlinkTimer();
        if (!updateDialog()) {
            int option;
            if ((option = pickListItem(66, 160 - (measureItems(menuItems, null, true) >> 1), 108, 0, menuItems, 5000, 5, -1, -1)) != -1) {
                switch (menuItems[option]) {
                    case 110:
                        goBack();
                        break;
                    case 111:
                        clearActors();
                        goBack();
                        break;
                    case 112:
                        // In game mode 2, starting resets the game to level 0 with a fresh round
                        // before play begins.
                        switch (gameMode) {
                            case 2:
                                selectLevel((byte) 0);
                                resetRound();
                                saveAndSetDirection(false);
                                break;
                            default:
                                break;
                        }
                        returnToGame = false;
                        // With showIntro set, starting queues an effect instead of going straight
                        // to screen 1.
                        if (showIntro) {
                            queueEffect(1, 1, 0, 1, 1, 0, 1);
                            break;
                        }
                        clearActors();
                        setScreenState(1, 0, 1);
                        break;
                    case 113:
                        queueEffect(0, -1, 0, 1, -500, -1, -1);
                        break;
                    case 216:
                        setScreenState(1, 7, -1);
                        break;
                    case 217:
                        setScreenState(1, 8, -1);
                        break;
                    default:
                        break;
                }
            }
            // When countMatches(1, 0) finds nothing, the menu closes through goBack.
            if (countMatches(1, 0) == 0) {
                goBack();
            }
        }
        paintDialog();
        renderFrame();
    }

    private static void switchToScreenFive() {
        resetCaches();
        setScreenState(5, 0, -1);
    }

    /**
     * Returns to screen 0 sub-screen 2 once, if returnToGame was set, and clears the flag;
     * otherwise it returns to sub-screen 0.
     */
    private static void goBack() {
        if (returnToGame) {
            returnToGame = false;
            setScreenState(0, 2, -1);
            return;
        }
        setScreenState(0, 0, -1);
    }

    /**
     * Actor 0 and the level resources are released only on screen 1 outside sub-screens 7 and 8,
     * which are the two entries the main menu opens directly.
     */
    private static void unloadLevel() {
        resetCaches();
        closeDialog2();
        if (screenId == 1 && subScreenId != 7 && subScreenId != 8) {
            actors[0].dispose();
            actors[0] = null;
            releaseResources();
            bonusCount();
        }
    }

    private static void setFocusFromFlags() {
        // Any positive variant field collapses to 1, so variantFlag acts as a yes/no marker.
        if ((variantFlag = getFlagBits(0, 4)) > 0) {
            variantFlag = 1;
        }
        initTiming();
    }

    private static void refreshScreen() {
        resetCaches();
    }

    /**
     * Handles one shop frame. The description box starts below the measured list and stretches
     * down to y = 297. Confirming (result 1) copies the item's value into setting 4 and its mapped
     * music track into setting 1. It then starts the music from flag field 1 and opens screen 9;
     * result 0 goes back to screen 1.
     */
    private static void updateShopScreen() {
        updateTiming();
        updateBlinkTimer();
        drawBackdrop();
        drawHeader(218);
        shopIndex = selectListItem(8, 38, 224, 0, shopItems, 5000, 8, 1, 0);
        int boxTop = 38 + (measureItems(shopItems, null, false) + 16 - 2 * getTileHeight(0));
        drawChoiceBox(8, boxTop, 224, 297 - boxTop, shopDescriptions[shopIndex], 1, true);
        int option;
        if ((option = pickActiveIndexFlag(1, 0, true)) == 1) {
            settingValues[4] = shopItemValues[shopIndex];
            settingValues[1] = musicTracks[shopMusicIndex[shopIndex]];
            setCurrentMusic(getFlagBits(0, 1));
            setScreenState(9, 0, 2);
        } else if (option == 0) {
            setScreenState(1, 0, 3);
        }
        renderFrame();
    }

    /**
     * Each step is skipped while suspended. Otherwise the menu is updated and painted while it
     * runs, and control returns to screen 1 once it stops.
     */
    private static void updateMoreGames() {
        if (!suspended) {
            moreGames.update();
        }
        if (!suspended && moreGames.isRunning()) {
            moreGames.paint(graphics);
        }
        if (!suspended && !moreGames.isRunning()) {
            setScreenState(1, 0, 1);
        }
        if (!suspended) {
            renderFrame();
        }
    }

    /**
     * The menu is built only when moreGamesPending is set; later calls just return the cached
     * availability. Every icon slot holds image 5, except slot 2, which holds image 6.
     */
    private static boolean loadMoreGames() {
        if (moreGamesPending) {
            moreGamesPending = false;
            moreGames = new MoreGamesMenu(240, 320);
            if (moreGamesIcons == null) {
                moreGamesIcons = new Object[5];
            }
            Resources.load(5);
            Resources.load(6);
            for (int i = 0; i < 5; i++) {
                moreGamesIcons[i] = Resources.images[5];
            }
            moreGamesIcons[2] = Resources.images[6];
            moreGames.setIcons(moreGamesIcons);
            moreGames.configure(loadResource("moregames"));
            moreGamesAvailable = moreGames.isAvailable();
        }
        return moreGamesAvailable;
    }

    /**
     * Turns on resource group 12, then falls back to screen 1 when the menu is unavailable;
     * otherwise it opens the menu's "MAIN_MENU" section.
     */
    private static void handleMoreGamesKey() {
        Resources.enable(12);
        if (!moreGames.isAvailable()) {
            setScreenState(1, 0, 1);
            return;
        }
        moreGames.configure("MAIN_MENU");
    }

    /**
     * Undoes loadMoreGames: it sets moreGamesPending again so the next load builds a fresh menu,
     * unloads groups 5 and 6, drops the references and turns off group 12.
     */
    private static void exitMoreGames() {
        moreGamesPending = true;
        moreGamesAvailable = false;
        Resources.unload(5);
        Resources.unload(6);
        moreGames = null;
        moreGamesIcons = null;
        collectGarbage();
        resetCaches();
        Resources.disable(12);
        collectGarbage();
        collectGarbage();
    }
}

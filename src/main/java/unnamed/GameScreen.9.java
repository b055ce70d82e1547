/*
 * Runs a set of menu screens for a game canvas, with all of their state held in static fields that
 * every screen shares. Each screen has a setup step that fills the arrays it lists: buildSaveList,
 * loadCategory, buildItemList and openDialog. It then has a per-frame method that draws the
 * screen, reads keys through pickActiveIndex or pickActiveIndexFlag, switches screens with
 * setScreenState and finishes with renderFrame. Some screens also have a teardown step that
 * releases what setup loaded: resetItemList, closeDialog and leaveGame. The setup step must run
 * before that screen's per-frame method, because the frame code reads entryIds, pages, itemLabels
 * or characterEffect without building them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas: menu screens, the stats screen and the customization dialog.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static int stateFlags = 0;
    public static int globalCounter = 0;
    private static int cursorX = 0;
    private static int cursorY = 0;
    private static int auxValue = 0;

    private static final int[] permutation = new int[] {0, 2, 5, 7, 3, 1, 6, 4};

    public static Graphics graphics;

    private static int stepCounter = 0;
    private static int activeIndex;
    private static boolean sceneReady;
    private static short animationFrame;
    private static int regionX;
    private static int regionY;
    private static int regionWidth;
    private static int regionHeight;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;
    private static boolean redrawPending;
    private static short currentTextId;
    private static int timerStart;
    private static int timerElapsed;
    private static int timerLimit;
    private static short pendingTextId;
    private static short[] textPair = new short[2];
    private static boolean optionEnabled;
    private static boolean inputLocked = false;
    private static int inputDelay;
    private static boolean keyHeld;
    private static short selectedTextId;
    private static byte[] directionSteps = {1, 0, -1, 0};
    private static short[] hintIds;
    public static byte[] saveData;
    private static byte pendingState;
    public static byte gameMode;
    public static byte difficulty;
    private static short[] itemNameIds;
    private static short[][] categoryTitles;
    private static short[][][] categoryEntryTexts;
    private static short[][][][] categoryPageTexts;
    private static int unlockedItemMask;
    private static byte[][] categoryPageStates;
    /**
     * -1 means no category has been reached yet; loadCategory then shows a single placeholder page
     * and updateMenuItems hides the first menu entry.
     */
    private static int currentCategory = -1;
    /**
     * Shown instead of currentCategory by the next loadCategory(-1) call while showPendingCategory
     * is set.
     */
    private static int pendingCategory = -1;
    /**
     * Within the current category, loadCategory builds pages only up to this entry number, and the
     * header uses it to pick one of the category's entry texts.
     */
    private static int currentEntry;
    /**
     * One-shot flag: loadCategory clears it as soon as it switches to pendingCategory.
     */
    private static boolean showPendingCategory;
    /**
     * Fixed step passed each dialog frame to the animations, the camera easing and the character
     * effect.
     */
    private static int frameDelta = 40;
    public static int currentState;

    // two text sizes used as spacing on the stats screen
    private static final int[] textSizes = new int[] {12, 18};

    public static byte[] slotData = new byte[16];
    private static int progressValue;
    private static boolean arrowsVisible;
    public static byte levelIndex;
    /**
     * Parallel to entryLabels; holds 1-based indexes into entryTitleIds, and both arrays are null
     * when nothing qualifies for the list.
     */
    private static byte[] entryIds;
    private static short[] entryLabels;
    private static Animation emptyMessage;
    private static short emptyMessageId = 236;
    private static Animation headerLabel;
    private static Animation pageCounterLabel;
    private static Animation pageLabel;
    private static Animation titleCaption;
    private static Animation pageCaption;
    private static short requestedCategory;
    /**
     * Slot 0 is the category title and later slots are pages; the first null slot ends the list
     * when pageCount is counted.
     */
    private static Animation[] pages;
    private static int pageHeight;
    private static int visibleHeight;
    private static int pageCount;
    private static int pageIndex;
    private static short[] itemLabels;
    private static byte[] itemIds;
    /**
     * Ordered by rating: drawStatsScreen picks a higher index for a higher stat value, so 730 is
     * used for the lowest values.
     */
    private static short[] ratingIcons = new short[] {730, 729, 728};
    private static boolean statsAnimated = false;
    private static int hintTimer = 0;
    private static int sideToggle = 0;
    /**
     * Up to three effects; leaveGame resets each non-null one and empties its slot.
     */
    private static Effect[] effects = new Effect[3];
    /**
     * Parallel to optionDescriptions; the index chosen in the icon row selects the description
     * shown under it.
     */
    private static short[] optionLabels = new short[] {222, 224, 225, 223};
    private static short[] optionDescriptions = new short[] {226, 228, 229, 227};
    /**
     * Rows of item ids; the row that holds an item decides which resource group drawItemMenu loads
     * (row 0 → 9, row 1 → 10, anything else or not found → 11).
     */
    private static int[][] itemGroups;
    /**
     * Text ids of the main menu entries; -2 in a slot hides that entry.
     */
    private static short[] menuItems;
    private static int menuSelection;
    private static boolean introMode;
    private static boolean editMode;
    private static byte[] savedSlotValues;
    private static boolean changesMade;
    private static int[] dialogImages;
    private static int[] menuImages;
    /**
     * One int per character, with twelve flag bits for each world, read by isFlagSet.
     */
    private static int[] unlockFlags;
    private static int[][] dialogImageGroups;
    private static int[][] menuImageGroups;
    private static int cursorRow;
    private static int cursorColumn;
    private static short[][] characterEffectIds;
    private static Effect characterEffect;
    private static int cameraX;
    private static int targetCameraX;
    private static int cameraY;
    private static int targetCameraY;
    private static int[][] activeLayout;
    private static byte[] characterDefaults;
    private static int returnState;
    private static int previousState;
    private static int[] statIcons;
    private static int[] optionIcons;
    private static short[] statNames;
    private static short[] entryTitleIds;
    private static byte[] slotValues;
    private static byte[] settings;
    private static int[] balanceValues;
    private static int[] statValues;
    /**
     * Parallel to entryTitleIds; an unlocked entry is listed by buildSaveList even when its rank
     * count is zero.
     */
    public static boolean[] entryUnlocked;
    private static int[][] basicLayout;
    private static int[][] extendedLayout;
    public static short[] positionsX;
    public static short[] positionsY;
    public static byte[] selectionBuffer;
    private static int selectionCount;
    public static byte headerMode;
    public static byte footerMode;
    public static byte layerMode;
    public static byte blendMode;
    public static EffectLayer[] overlays;
    public static short[][] textTables;
    private static int dialogMode;
    public static boolean paused;
    private static boolean busy;
    private static short[] spriteWidths;
    private static short[] spriteHeights;

    private static void showSelectMenu() {

        updateTiming();
        updateBlinkTimer();
        drawBackdrop();
        drawFrame(235);

        if (entryIds != null) {
            final int selectedIndex;
            // findIndexInRect returns the index of the chosen label in entryLabels, or -1; the
            // matching 1-based entry id is passed on to state 17.
            if ((selectedIndex = findIndexInRect(30, 35, 180, 259, entryLabels, 5)) != -1) {
                setScreenState(17, entryIds[selectedIndex], 2);
            } else if (pickActiveIndex(-1, 0) == 0) {
                setScreenState(6, 0, 2);
            }
        }

        // nothing to list yet
        else {
            // Drawn only when buildSaveList found nothing and prepared emptyMessage in advance.
            ImageDrawer.drawWrapped(emptyMessage, emptyMessageId, 180, 0, 0, ImageDrawer.defaultStyle, 120, 35, 17);
        }

        // With no entries the confirm key is disabled (-1), so only the back result 0 leaves the
        // screen.
        int confirmKey = -1;
        if (entryIds != null) {
            confirmKey = 1;
        }

        final int action;
        if ((action = pickActiveIndex(confirmKey, 0)) == 0) {
            setScreenState(6, 0, 3);
        }

        renderFrame();
    }

    /**
     * Builds the list in two passes over entryTitleIds: one counts the qualifying entries to size
     * the arrays, and one fills them. An entry qualifies when countRank(0, index + 1) is positive
     * or entryUnlocked[index] is set. For example, with four titles where only entries 0 and 2
     * qualify, entryIds becomes {1, 3} and entryLabels becomes {entryTitleIds[0],
     * entryTitleIds[2]}.
     */
    private static void buildSaveList() {

        int count = 0;
        for (int i1 = 0; i1 < entryTitleIds.length; i1++) {
            if (countRank(0, i1 + 1) > 0 || entryUnlocked[i1]) {
                count++;
            }
        }

        if (count > 0) {

            // The second pass must use the same test as the counting loop, or slot would run past
            // the array end or leave slots unfilled.
            entryIds = new byte[count];
            entryLabels = new short[count];
            for (int slot = 0, index = 0; index < entryTitleIds.length; index++) {
                if (countRank(0, index + 1) > 0 || entryUnlocked[index]) {
                    entryIds[slot] = (byte) (index + 1);
                    entryLabels[slot] = entryTitleIds[index];
                    slot++;
                }
            }

        }

        else {
            entryIds = null;
            entryLabels = null;
            // Prepared once here so the per-frame draw only has to paint the cached text.
            emptyMessage = ImageDrawer.getText(emptyMessageId);
            ImageDrawer.prepareText(emptyMessage, emptyMessageId, 180, 0);
        }

        initTiming();
    }

    private static void refreshScreen() {
        resetCaches();
    }

    /**
     * Draws the category screen from the labels loadCategory and updateCategoryLabel prepared,
     * then handles back and page scrolling.
     */
    private static void drawCategoryMenu() {

        updateTiming();
        updateBlinkTimer();
        drawFrame(232);
        drawItemPanel(26, 51, 188, 28, headerLabel, -1, 5, true);

        titleCaption = ImageDrawer.getCachedText(203, titleCaption);
        ImageDrawer.drawText(26, 45, titleCaption, 0);
        graphics.setColor(11944222);
        drawLine(26, 58, 214, 58);

        // Page text is drawn only when the current page label is not empty.
        if (!ImageDrawer.sameText(pageLabel, null)) {
            drawItemWithBorder(26, 103, 188, 175, pageLabel, -2, 5);
        }

        pageCaption = ImageDrawer.getCachedText(204, pageCaption);
        ImageDrawer.drawText(26, 97, pageCaption, 0);
        graphics.setColor(11944222);
        drawLine(26, 110, 214, 110);

        if (!ImageDrawer.sameText(pageCounterLabel, null)) {
            ImageDrawer.drawTextAligned(214, 97, pageCounterLabel, 0, 8);
        }

        // draw left arrow
        if (pageCount > 1 && pageIndex > 0 && arrowsVisible) {
            drawSprite(701, 23, 190);
        }

        // draw right arrow
        if (pageCount > 1 && pageIndex < pageCount - 1 && arrowsVisible) {
            drawSprite(702, 217, 190);
        }

        if (pickActiveIndex(-1, 0) == 0) {
            // Returns to the screen that opened the category view, except that 0 and 16 lead to
            // state 0 with argument 4.
            if (returnState != 0 && returnState != 16) {
                setScreenState(returnState, 0, 3);
            } else {
                setScreenState(0, 4, 3);
            }
        }

        // scroll through pages
        else if (pageCount > 1) {
            final int previousPage = pageIndex;

            boolean left, right;
            left = isKeyPressed(8);
            right = isKeyPressed(16);

            if (left && pageCount > 1 && pageIndex > 0) {
                pageIndex = Math.max(pageIndex - 1, 0);
            }

            if (right && pageCount > 1 && pageIndex < pageCount - 1) {
                // The guard already requires pageIndex < pageCount - 1, so the new index never
                // goes past the last page even though the clamp uses pageCount.
                pageIndex = Math.min(pageIndex + 1, pageCount);
            }

            // Labels and scroll state are rebuilt only when the page really changed, not on every
            // key press.
            if (pageIndex != previousPage) {
                updateCategoryLabel();
            }

        }

        renderFrame();
    }

    /**
     * Builds the page labels for a category; -1 means show the latest one, which is
     * pendingCategory when flagged and otherwise currentCategory.
     */
    private static void loadCategory(final int category) {

        short requested = (short) category;
        requestedCategory = requested;

        // When asked for the latest category without a pending one, the header shows the current
        // entry's text if currentCategory and currentEntry index a real entry, and text 199
        // otherwise; any other request shows text 198.
        headerLabel = requested == -1 && !showPendingCategory
                ? currentCategory != -1 && currentEntry != -1 && currentEntry < categoryEntryTexts[currentCategory].length
                        ? buildExpr(categoryEntryTexts[currentCategory][currentEntry])
                        : ImageDrawer.getText(199)
                : ImageDrawer.getText(198);

        Animation[] loaded;
        // The labelled block lets the no-category case skip page building and yield a single page
        // of text 200.
        build: {
            int source;
            if ((source = requestedCategory) == -1) {
                if (showPendingCategory) {
                    showPendingCategory = false;
                    source = pendingCategory;
                } else {
                    if (currentCategory == -1) {
                        loaded = new Animation[] {ImageDrawer.getText(200)};
                        break build;
                    }
                    source = currentCategory;
                }
            }

            // title first, then the pages reached so far
            Animation[] built = new Animation[categoryPageTexts[source].length + 1];
            built[0] = buildExpr(categoryTitles[source]);
            byte state;
            // In the current category, pages stop after currentEntry; in any category, they stop
            // at the first page whose state is -2. The state otherwise picks the text variant of
            // the page. For example, with currentEntry 2 and five pages, slots 0 to 2 are built
            // and slots 3 to 5 stay null.
            for (int page = 1; page < built.length
                    && (currentCategory == -1 || page <= currentEntry || currentCategory != source)
                    && (state = categoryPageStates[source][page - 1]) != -2; page++) {
                built[page] = buildExpr(categoryPageTexts[source][page - 1][state]);
            }
            loaded = built;
        }
        pages = loaded;

        pageCount = 0;
        pageIndex = 0;

        // count created labels
        if (pages != null && !ImageDrawer.sameText(pages[0], null)) {
            // Counting stops at the first null slot, so unbuilt trailing pages are not counted.
            for (int page = 0; page < pages.length && !ImageDrawer.sameText(pages[page], null); page++) {
                pageCount++;
            }
        }

        pageIndex = 0;
        if (requestedCategory == -1) {
            // Asking for the latest category opens on its last built page.
            pageIndex = pageCount - 1;
        }

        updateCategoryLabel();

        if (returnState == 0 || returnState == 16) {

            byte[] cells;
            if ((cells = getCurrentCellData()) != null) {
                // Removes every unit from 10 down to 0 that is not listed in the current cell
                // data; for example, cells {3, 7} remove units 0–2, 4–6 and 8–10.
                int unit = 11;
                while (--unit >= 0) {
                    int i = 0;
                    while (i < cells.length && unit != cells[i]) {
                        i++;
                    }
                    if (i == cells.length) {
                        removeUnit(unit);
                    }
                }
            }

            selectionBuffer = null;
            selectionCount = 0;
        }

        initTiming();
    }

    /**
     * Rebuilds the page counter caption, measures the current page and resets scrolling; call it
     * after pages or pageIndex change.
     */
    private static void updateCategoryLabel() {

        // page counter caption, only when there is more than one page
        if (pageCount > 1) {
            // Caption is text 123, the 1-based page number, text 125, the page count and then text
            // 124; for pageIndex 1 of 3 the numbers are 2 and 3.
            pageCounterLabel = ImageDrawer.getText(123);
            pageCounterLabel = ImageDrawer.concat(pageCounterLabel, ImageDrawer.numberText(pageIndex + 1));
            pageCounterLabel = ImageDrawer.concat(pageCounterLabel, ImageDrawer.getText(125));
            pageCounterLabel = ImageDrawer.concat(pageCounterLabel, ImageDrawer.numberText(pageCount));
            pageCounterLabel = ImageDrawer.concat(pageCounterLabel, ImageDrawer.getText(124));
        } else {
            pageCounterLabel = null;
        }

        // The height is measured at the 188-pixel text width only for a non-empty page; otherwise
        // pageHeight keeps its previous value.
        if (!ImageDrawer.sameText(pageLabel = pages[pageIndex], null)) {
            pageHeight = ImageDrawer.measureText(pageLabel, -2, 188, 1);
            visibleHeight = 15;
        }

        if (pageHeight > visibleHeight) {
            int height = pageHeight;
            int visible = visibleHeight;
        }

        resetScrollState();
    }

    private static void drawItemMenu() {

        updateBlinkTimer();
        drawFrame(232);

        // With no items, selected stays -1 and the confirm key is disabled, so only back (result
        // 0) can act.
        int selected = -1;
        int confirmKey = -1;
        if (itemLabels != null) {
            selected = findIndexInRect(24, 35, 192, 259, itemLabels, 5);
            confirmKey = 1;
        }

        if (pickActiveIndex(confirmKey, 0) == 0) {
            setScreenState(6, 0, 3);
        }

        if (selected != -1) {

            final byte item = itemIds[selected];

            // find the group the item belongs to
            int group = -1;
            // Both loops break on the first match, so an item listed in several rows belongs to
            // the earliest row.
            for (int i = 0; i < itemGroups.length; i++) {
                for (int j = 0; j < itemGroups[i].length; j++) {
                    if (itemGroups[i][j] == item) {
                        group = i;
                        break;
                    }
                }
                if (group != -1) {
                    break;
                }
            }

            // A resource group is loaded only when it differs from the one already current.
            if (group != getCurrentGroup()) {
                if (group == 0) {
                    ImageDrawer.loadGroup(9);
                } else if (group == 1) {
                    ImageDrawer.loadGroup(10);
                } else {
                    ImageDrawer.loadGroup(11);
                }
            }

            setScreenState(4, item, 3);
        }

        renderFrame();
    }

    /**
     * Counts the set bits of unlockedItemMask to size the arrays, then lists items 0 to 9 whose
     * bit is set. For example, mask 0b101 gives count 2, itemIds {0, 2} and the matching name ids.
     * Both arrays are null when no bit is set.
     */
    private static void buildItemList() {

        // count the unlocked items
        int mask = unlockedItemMask;
        int count = 0;
        for (; mask != 0; mask >>= 1) {
            count += mask & 1;
        }

        if (count == 0) {
            itemLabels = null;
            itemIds = null;
            return;
        }

        itemLabels = new short[count];
        itemIds = new byte[count];
        int slot = 0;
        for (int item = 0; item < 10; item++) {
            if ((1 << item & unlockedItemMask) != 0) {
                itemLabels[slot] = itemNameIds[item];
                itemIds[slot] = (byte) item;
                slot++;
            }
        }

    }

    private static void resetItemList() {

        resetCaches();

        itemLabels = null;
        itemIds = null;

        // Coming back from state 6 also refreshes the menu selection.
        if (previousState == 6) {
            updateMenuSelection();
        }
    }

    /**
     * Draws three stat columns and a two-sided balance panel underneath, then returns to state 6
     * on back.
     */
    private static void drawStatsScreen() {

        updateTiming();
        updateBlinkTimer();
        drawFrame(233);

        statsAnimated = false;

        // one column per stat
        for (int column = 0; column < 3; column++) {
            final int panelHeight = 121;
            final int columnWidth = 69;
            // Columns are 69 pixels wide, starting at x = 16, 85 and 154.
            final int left = 16 + column * 69;

            final int icon = statIcons[column];
            final short iconWidth = spriteWidths[icon];
            // (121 - 74) / 2 is 23, so the icon row sits at y = 66, the name at 84 and the bar row
            // at 102.
            final int iconY = 43 + (panelHeight - 74) / 2;
            drawSprite(icon, left + columnWidth / 2 - iconWidth / 2, iconY);
            drawAnimatedItem(left, iconY + 18, columnWidth, 18, statNames[column], 0);

            final int textSize = textSizes[0];
            final int barY = iconY + 18 + 18;

            // pick the rating icon for the stat value
            final int value = statValues[column] << 16;
            final int length = ratingIcons.length;
            final int step = fixedDivide(100 << 16, length << 16);
            int rating = 0;
            for (int i = 0; i < length; i++) {
                if (value > fixedMultiply(i << 16, step)) {
                    rating = i;
                }
            }

            final short ratingIcon = ratingIcons[rating];
            final short ratingWidth = spriteWidths[ratingIcon];
            // The row is the 12-pixel text size plus 3 pixels of gap plus the icon; it is centred
            // in the column, with the slider at its left edge and the icon right-aligned.
            final int rowWidth = ratingWidth + textSize + 3;
            drawSprite(ratingIcon, left + columnWidth / 2 - rowWidth / 2 + rowWidth - ratingWidth, barY);
            drawSlider(left + columnWidth / 2 - rowWidth / 2, barY, 26, 0, fixedRatio(statValues[column] << 16, 100 << 16), 47,
                    1, -1);
        }

        final int panelHeight = 121;
        final int top = 164;
        // Row height is 18 + 12 + 3 = 33; the title icon, the bars and the labels are centred as
        // one block in the 121-pixel panel starting at y = 164.
        final int rowHeight = textSizes[1] + 12 + 3;

        int titleIcon = 731;
        int badgeIcon = -1;
        int badgeX = 0;
        short badgeY = 0;
        // When the second balance value is larger, the alternate title is used, with a badge
        // placed 45% across it and at its full height.
        if (balanceValues[1] > balanceValues[0]) {
            titleIcon = 732;
            badgeIcon = 733;
            badgeX = spriteWidths[732] * 45 / 100;
            badgeY = spriteHeights[732];
        }

        final short titleHeight = spriteHeights[titleIcon];
        final int titleY = top + (panelHeight / 2 - (rowHeight + titleHeight + 3) / 2);
        drawSprite(titleIcon, 120, titleY);
        drawSprite(badgeIcon, badgeX + 120, titleY + badgeY);

        final int barY = titleY + titleHeight + 3;
        // Two 100-pixel sliders share one row, one starting at x = 120 and one at x = 20, each
        // filled by its balance percentage.
        drawSlider(120, barY, 100, 1, fixedRatio(balanceValues[0] << 16, 100 << 16), 14, 2, -1);
        drawSlider(20, barY, 100, 1, fixedRatio(balanceValues[1] << 16, 100 << 16), 29, 0, -1);

        final int labelY = barY + textSizes[1] + 3;
        ImageDrawer.drawTextAligned(220, labelY, getSprite(274), 0, 24);
        ImageDrawer.drawTextAligned(20, labelY, getSprite(275), 0, 20);

        if (pickActiveIndex(-1, 0) == 0) {
            setScreenState(6, 0, 3);
        }

        renderFrame();

    }

    private static void showHint() {
        // Must stay paired with hideHint, which unloads the same 18 images starting at 716.
        loadImageRange(716, 18);
        hintTimer = 0;
    }

    private static void hideHint() {
        unloadImageRange(716, 18);
    }

    /**
     * Releases what the screen being left loaded: state 11 frees image groups 3 to 6 and restores
     * fixed slot defaults, and state 14 releases loader resource 1.
     */
    private static void leaveGame() {

        closeOverlay();

        if (previousState == 11) {

            ImageDrawer.freeImages(3);
            ImageDrawer.freeImages(4);
            ImageDrawer.freeImages(5);
            ImageDrawer.freeImages(6);

            initBaseSlots();
            slotValues = new byte[] {15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
            resetFlags();
        }

        else if (previousState == 14) {
            ResourceLoader.release(1);
        }

        unloadImage(665);

        for (int i = 0; i < 3; i++) {
            // Each effect is reset before its slot is cleared.
            if (effects[i] != null) {
                effects[i].reset();
                effects[i] = null;
            }
        }
    }

    private static void toggleSide(final int target) {
        resetCaches();
        // Alternates between 0 and 1, so successive calls pass transition argument 2 and then 3.
        sideToggle ^= 1;
        setScreenState(1, target, 2 + sideToggle);
    }

    private static void drawHeader(final int textId) {

        // Non-negative ids go through drawItemAt; negative ids get a window frame first and are
        // drawn as an animated item.
        if (textId >= 0) {
            drawItemAt(8, 8, 224, 14, textId, 0);
        } else {
            drawWindowFrame(8, 8, 224, 14, 1);
            drawAnimatedItem(8, 8, 224, 14, textId, 0);
        }

    }

    /**
     * Paints 35-pixel bands at the top and bottom and 8-pixel side bands, then the header and a
     * window from y = 35 down to y = 297.
     */
    private static void drawFrame(final int textId) {

        graphics.setColor(9266272);

        // frame
        fillRect(0, 0, 240, 0 + 35);
        fillRect(0, 285, 240, 0 + 35);
        fillRect(0, 0, 8, 320);
        fillRect(232, 0, 8, 320);

        drawHeader(textId);

        drawWindowFrame(0 + 8, 35, 240 - 16, 262, 0);

    }

    private static void fillGradient(int x, int y, int w, int h, int startColor, int endColor) {
        int ys = (startColor >> 16) & 0xFF;
        int gs = (startColor >> 8) & 0xFF;
        int bs = startColor & 0xFF;

        int ye = (endColor >> 16) & 0xFF;
        int ge = (endColor >> 8) & 0xFF;
        int be = endColor & 0xFF;
        int x_w = x+w;

        // Each row interpolates every channel linearly: row i gets start + (end − start) × i / h.
        // Row 0 is exactly the start colour and the last row stops one step short of the end
        // colour. A height of zero or less draws nothing.
        for (int i = 0; i < h; i++) {
            int r = ys + (ye - ys) * i / h; r &= 0xFF;
            int g = gs + (ge - gs) * i / h; g &= 0xFF;
            int b = bs + (be - bs) * i / h; b &= 0xFF;

            graphics.setColor(r, g, b);
            drawLine(x, i + y, x_w, i + y);
        }
    }

    private static void drawBackdrop() {
        graphics.setColor(16777215);
        fillRect(0, 0, 240, 71);

        // Tiles are laid every 6 pixels across the 240-pixel width, in one row at y = 71 and one
        // at y = 161.
        for (int x = 0; x < 240; x += 6) {
            drawSprite(666, x, 71);
            drawSprite(667, x, 161);
        }

        graphics.setColor(854281);
        // Fills the remaining strip from y = 251 to the bottom at 320.
        fillRect(0, 161 + 90, 240, 69);
    }

    private static void drawBackground() {
        fillGradient(0, 0, 240, 320, 16777215, 5195340);
    }

    private static void initRandom() {

        initTiming();
        progressValue = getFlagBits(0, 2);

    }

    private static void clearScreen() {
        resetCaches();
    }

    private static void drawOptionsScreen() {
        updateTiming();
        updateBlinkTimer();
        drawBackdrop();
        drawHeader(219);

        // The index under the highlight picks the description and is written into settings[2] on
        // every frame, so the setting follows the highlight without a confirm step.
        final int selected = layoutIconRow(8, 34, 224, 0, optionLabels, optionIcons, 5000, 8, 1, 0);

        // description box below the icon row
        final int y = 34 + (measureIconRow(optionLabels, optionIcons, false) - 2 * getTileHeight(0) + 12);
        drawItemBox(8, y, 224, 297 - y, optionDescriptions[selected], 1, true);

        settings[2] = (byte) selected;

        final int action;
        // Confirm (1) goes to state 12 and back (0) goes to state 9.
        if ((action = pickActiveIndexFlag(1, 0, true)) == 1) {
            setScreenState(12, 0, 2);
        } else if (action == 0) {
            setScreenState(9, 0, 3);
        }

        renderFrame();
    }

    private static void drawMainMenu() {

        updateTiming();
        updateBlinkTimer();

        // Back is checked before the menu is drawn and leads to state 0 with transition -1.
        if (pickActiveIndex(1, 0) == 0) {
            setScreenState(0, 0, -1);
        }
        drawScene();

        // menu centred vertically around y = 160
        if ((menuSelection = layoutMenu(66, 160 - measureIconRow(menuItems, null, true) / 2, 108, 0, menuItems, 5000, 5, 1, 0)) >= 0
                && menuSelection < menuItems.length) {
            switch (menuItems[menuSelection]) {
                case 231:
                    setScreenState(4, -1, 2);
                    break;
                case 232:
                    setScreenState(19, 0, 2);
                    break;
                case 233:
                    setScreenState(20, 0, 2);
                    break;
                case 234:
                    setScreenState(21, 0, 2);
                    break;
                case 235:
                    setScreenState(18, 0, 2);
                    break;
                case 237:
                    setScreenState(16, 1, -1);
                    break;
                default:
                    break;
            }
        }

        renderFrame();
    }

    private static void updateMenuItems() {

        // -2 hides a menu entry
        menuItems[0] = currentCategory != -1 ? (short) 231 : (short) -2;
        menuItems[1] = unlockedItemMask != 0 ? (short) 232 : (short) -2;
        menuItems[5] = -2;

        initTiming();
    }

    /**
     * Flag 2 ignores character and world and is true whenever getFlagBits(0, 5) is non-zero. Other
     * flags in 0–11 read bit world × 12 + flag of the character's word; for example, world 1 flag
     * 3 reads bit 15. Anything outside 0–11 is false.
     */
    private static boolean isFlagSet(final int character, final int world, final int flag) {

        if (flag >= 0 && flag < 12) {

            if (flag == 2) {
                return getFlagBits(0, 5) != 0;
            }

            // twelve flags per world
            return (unlockFlags[character] >> world * 12 + flag & 1) > 0;

        } else {
            return false;
        }

    }

    /**
     * Sets up the customization dialog for a mode: -1000 is the first visit with default slot
     * values, and -1002 edits with a backup for cancelling. Unless dialogMode is 3, it also loads
     * the images and builds the character effect.
     */
    private static void openDialog(final int mode) {

        final boolean wasBusy = busy;
        // busy is restored to its earlier value at the end, so a call made while already busy
        // leaves it set.
        busy = true;
        ImageDrawer.loadGroup(8);

        int character;
        // The layout is chosen from the character value before the first-visit adjustment below
        // shifts it by 4.
        if ((character = getFlagBits(0, 4)) >= 4) {
            activeLayout = extendedLayout;
        } else {
            activeLayout = basicLayout;
        }

        if (mode == -1000) {

            if (character < 4) {
                settings[4] = (byte) (character + 4);
                character += 4;
            }

            byte defaultValue = characterDefaults[character];
            settings[1] = defaultValue;
            settings[5] = 0;

            byte[] defaults = {-1, -1, 40, 44, 68, 48, 52, 56, 60, 64};
            // Starts at index 2, so the first two slot values keep their current contents.
            for (int i = 2; i < defaults.length; i++) {
                slotValues[i] = defaults[i];
            }

            enqueueEvent(1, 276, 277, 0);
            introMode = true;
        }

        // keep a copy to restore when the dialog is cancelled
        else if (mode == -1002) {
            savedSlotValues = new byte[slotValues.length];
            for (int i = 0; i < savedSlotValues.length; i++) {
                savedSlotValues[i] = slotValues[i];
            }
            editMode = true;
            changesMade = false;
        }

        if (dialogMode != 3) {

            int[] palette;
            // The palette entry is stored only when buildPalette returns one.
            if ((palette = buildPalette(slotValues, true)) != null) {
                storePaletteEntry(734, palette);
            }

            loadImages(menuImages);
            loadImageGroups(menuImageGroups);
            loadImages(dialogImages);
            loadImageGroups(dialogImageGroups);

            final byte world = getFlagBits(0, 0);
            // The effect is picked by world and by the possibly adjusted character.
            characterEffect = Effect.create(characterEffectIds[world][character], 12258552);
            characterEffect.reset();
            characterEffect.start();

        }

        // The cursor starts on the first of the twelve flags that is set, and stays at -1 when
        // none is.
        cursorRow = -1;
        final byte world = getFlagBits(0, 0);

        for (int i = 0; i < 12; i++) {
            if (isFlagSet(character, world, i)) {
                moveCursor(i, true);
                break;
            }
        }

        initTiming();

        busy = wasBusy;
    }

    /**
     * Undoes openDialog: when the previous state was not 3 it unloads the same images and groups
     * and drops the effect. An edit that changed values also records slot 0 with 16 and -50.
     */
    private static void closeDialog() {

        if (previousState != 3) {

            unloadImages(menuImages);
            unloadImageGroups(menuImageGroups);
            unloadImages(dialogImages);
            unloadImageGroups(dialogImageGroups);

            characterEffect.reset();
            characterEffect = null;

            ImageDrawer.unloadGroup(8);
            collectGarbage();
            collectGarbage();
        }

        if (editMode) {

            if (changesMade) {
                addSlot(0, 16, -50);
            }

            editMode = false;
            changesMade = false;
        }

        resetCaches();
    }

    /**
     * Per-frame dialog step: advances animations, eases the camera toward its target, moves the
     * cursor on key input and handles confirm and back.
     */
    private static void handleInput() {

        updateTiming();
        updateBlinkTimer();

        updateAnimations(frameDelta);
        // approach moves each camera coordinate toward its target using the fixed frame step and a
        // factor of 8.
        cameraX = approach(cameraX, targetCameraX, frameDelta, 8);
        cameraY = approach(cameraY, targetCameraY, frameDelta, 8);

        characterEffect.update(frameDelta);

        updateCharPosition();

        // Keys 32 and 64 move the row, and keys 8 and 16 move the column.
        if (isKeyPressed(32)) {
            moveCursor(cursorRow - 1, false);
        } else if (isKeyPressed(64)) {
            moveCursor(cursorRow + 1, false);
        }

        if (isKeyPressed(8)) {
            setListIndex(cursorColumn - 1, false);
        } else if (isKeyPressed(16)) {
            setListIndex(cursorColumn + 1, false);
        }

        int backKey = 0;
        int confirmKey = 1;

        if (introMode) {
            // the dialog cannot be left backwards on the first visit
            backKey = -1;
        }

        // In edit mode, confirm stays disabled until something has changed, so an unchanged edit
        // can only be left with back.
        if (editMode && !changesMade) {
            confirmKey = -1;
        }

        final int action;
        if ((action = pickActiveIndexFlag(confirmKey, backKey, true)) == 1) {

            // Confirm ends the first visit (and sets the music from the flags) or an edit by going
            // to state 0; otherwise it moves on to state 10.
            if (introMode) {
                introMode = false;
                setCurrentMusic(getFlagBits(0, 1));
                setScreenState(0, -1, 2);
            } else if (editMode) {
                setScreenState(0, -1, 2);
            } else {
                setScreenState(10, 0, 2);
            }

        } else if (action == 0) {

            // Back from an edit copies the saved values over any changes before returning to state
            // 0; outside edit mode, back goes to state 11.
            if (editMode) {

                // restore the values saved when the dialog opened
                if (changesMade) {
                    for (int i = 0; i < savedSlotValues.length; i++) {
                        slotValues[i] = savedSlotValues[i];
                    }
                    changesMade = false;
                }

                setScreenState(0, -1, 3);

            } else {
                setScreenState(11, 0, 3);
            }

        }

        renderFrame();
    }

    private static void drawEndBackground() {
        // Same full-screen vertical gradient as drawBackground, with different end colours.
        fillGradient(0, 0, 240, 320, 0, 3541516);
    }

}

/*
 * Runs several menu screens of a game canvas through shared static state: a category picker, a
 * main menu, a save-slot list, a card choice screen and a wardrobe editor. Screens are split into
 * setup steps that load resources and reset fields, per-frame update methods that tick timers,
 * draw, read keys and call enterScreen to move on, and for the wardrobe an exit step that releases
 * what setup loaded. Screen numbers pass through setGameState and switchScreen. Menus mark hidden
 * entries by storing -2 in their id arrays. Drawing works in a 320 by 240 space.
 */
package unnamed;

import dk.PMMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and method shown is static, so the screens share one copy of each value and pass
 * state to each other through these fields rather than through parameters.
 */
public final class Device extends GameCanvas implements Runnable {
    public static PMMIDlet midlet = null;
    public static int tickCount = 0;
    private static int blinkTimer = 0;
    private static int cameraY = 0;
    private static short[][] categoryIcons = {{53, 103, -6, -5, 71}, {48, 109, 77}, {-7}, {52, 102, -3, 70}, {54, 104, -4, 72}, {50, 116, -1, 84}, {56, 98, -2, 66, 78}, {49, 114, 82}, {51, 121, 89}, {55, 118, 86}, {57, 110, 78}};
    public static Graphics graphics;
    private static int cameraX2 = 0;
    private static int cameraTargetY;
    private static boolean anchorY;
    private static int coinCount;
    private static int cursorSlot;
    private static int accelX;
    private static int accelY;
    private static int storedX;
    private static int storedY;
    private static boolean soundOn;
    private static short focusIcon;
    private static int frameCounter;
    private static int comboCount;
    private static int actionCooldown;
    private static short animFrame;
    private static short[] actionBuffer = new short[2];
    private static boolean paused;
    private static boolean interrupted = false;
    private static int holdTimer;
    private static boolean autoPlay;
    private static short cursorX2;
    private static short cursorY;
    private static boolean loading;
    public static byte[] saveData;
    public static byte musicVolume;
    public static byte mode;
    private static boolean firstRun = true;
    public static byte currentLevel;
    /**
     * Eight item ids per save slot, slot s using indices s*8 to s*8+7; -1 marks an empty position,
     * as counted when the save list is built.
     */
    private static short[] slotItems = new short[24];
    /**
     * Ten bytes per save slot, copied into slotData when the save list is built.
     */
    private static byte[] frameFlagsA = new byte[30];
    /**
     * Six bytes per save slot; the save list reads offsets 0, 2, 4 and 5 of each group.
     */
    private static byte[] byteBuffer = new byte[18];
    private static short[] frameCoordsC = new short[3];
    private static byte[] extraData;
    /**
     * Whether each of the three save slots holds data; decides which main menu and save list
     * entries are hidden.
     */
    private static boolean[] slotUsed = new boolean[3];
    private static int doneMask;
    private static int activeRegion = -1;
    private static int frameDelay = 40;
    public static int frameDelay2;
    public static short cursorX3;
    private static int focusIndex;
    private static TextLabel[] sprites2 = new TextLabel[30];
    public static byte lives;
    private static short[] categoryIds = {347, 348, 349, 351, 353, 352, 350};
    /**
     * Maps a position in the category picker to the stage code passed to hasStageFlag and
     * startLevel; positions whose code has no flag are skipped.
     */
    private static byte[] categoryOrder = {4, 3, 1, 5, 6, 2, 0};
    private static Tween characterGaugeA;
    private static Tween characterGaugeB;
    /**
     * Per-position targets for the two tweens that offset sprite 3471 horizontally (A) and
     * vertically (B) in drawMenu; both are indexed by categoryIndex and match categoryOrder's
     * length.
     */
    private static short[] gaugeWidthsA = {0, -50, -28, 73, -6, 32, 8};
    private static short[] gaugeWidthsB = {10, 44, 71, 81, 109, 140, 160};
    private static int categoryIndex;
    private static boolean iconVisible;
    private static boolean iconFlash;
    private static short entryWidth;
    /**
     * Milliseconds summed from frameDelay; blinkOn flips each time this reaches 500.
     */
    private static int blinkTimer2 = 0;
    private static boolean blinkOn = true;
    private static boolean iconLocked = false;
    private static int iconIndex;
    private static int iconSelected = 0;
    private static boolean confirmExit = false;
    /**
     * Main menu text ids; setGameState overwrites entries 0 to 2 with -2 to hide them.
     */
    private static short[] mainMenuIds = {579, 580, 578, 354, 355, 581, 577};
    /**
     * Three slot entries plus a final fixed entry; a used slot s stores s - 50 here instead of a
     * text id.
     */
    private static short[] saveMenuIds = new short[4];
    private static boolean saveConfirm = false;
    private static int pendingSlot;
    private static TextLabel selectedSprite;
    private static TextLabel[] shopItems = new TextLabel[3];
    private static byte[] shopTypesA = new byte[3];
    private static byte[] shopTypesB = new byte[3];
    private static byte[] shopTypesC = new byte[3];
    private static Animation[] shopSetsA = new Animation[3];
    private static byte[][] slotData = new byte[3][];
    private static short[][] shopShortsA = new short[3][];
    private static int highlightedSlot = -1;
    /**
     * Option ids for the card menu, paired by index with the description ids in cardTextIdsAlt.
     */
    private static short[] cardTextIds = {360, 362, 363, 361};
    private static short[] cardTextIdsAlt = {364, 366, 367, 365};
    private static short[] menuItems;
    private static int menuSelection;
    private static boolean saveDirty;
    private static boolean hasBackup;
    private static byte[] backupData;
    private static boolean restoreNeeded;
    private static boolean canGoUp;
    private static boolean canGoDown;
    private static int[] rowTextIds;
    private static int[] colTextIds;
    private static short[][][] levelLayouts;
    /**
     * One int per outfit; bit variant*12 + category marks that category as available.
     */
    private static int[] cellFlags2;
    private static int[][] cellTextA;
    private static int[][] cellTextB;
    private static int boardLeft;
    private static int boardTop;
    private static int selectedLevel;
    private static int selectedCol;
    private static int colCount;
    private static short[][] colorTable;
    private static Animation board;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int hintAx;
    private static int hintAy;
    private static int hintBy;
    private static int gridTop;
    private static int gridBottom;
    private static int gridLeft;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelCenterX;
    private static int dividerY;
    private static int labelY;
    private static int optionRowY;
    private static int leftArrowX;
    private static int rightArrowX;
    private static int optionsLeft;
    private static int optionsRight;
    private static int optionSize;
    /**
     * Scroll offsets are 16.16 fixed point: drawWardrobe uses only the integer part (>> 16), and
     * updateWardrobe eases each toward its target.
     */
    private static int listScroll;
    private static int listScrollTarget;
    private static int optionScroll;
    private static int optionScrollTarget;
    private static int[][] swatchTable;
    private static byte[] defaultOutfits;
    private static BaseScreen menuScreen;
    private static Object[] menuItemObjects;
    private static boolean moreGamesPending;
    private static boolean moreGamesAvailable;
    public static boolean menuOpen;
    private static int activeScreen;
    private static int followingScreen;
    private static int[] menuIcons;
    private static byte[] colorSlots;
    private static byte[] profile;
    private static short[] categoryTextIds;
    /**
     * Four colours per swatch: three stripe colours followed by an outline colour.
     */
    private static int[] swatchColors;
    private static int[][] swatchesNormal;
    private static int[][] swatchesAlt;
    public static int[] counters;
    public static short[] itemIds;
    public static Entity[] entities;
    public static byte[] flags;
    public static byte attackMode;
    public static byte battleTurn;
    public static byte battleRound;
    public static byte roundIndex;
    public static byte levelIndex;
    public static Actor[] actors;
    public static short[] shortValues;
    public static short[][] shortTables;
    private static int previousScreen;
    public static int score;
    public static boolean gameOver;
    private static boolean inTransition;

    /**
     * Per-frame update of the category picker. It draws first and reads input afterwards, so a key
     * press shows on the next frame. Left and right move among positions whose stage flag is set;
     * selecting a different stage starts it, while selecting the current one, or a selectTarget
     * result of 0, leaves through enterScreen(0, 0, 1).
     */
    private static void updateMenu() {
        updateTimer();
        tickQueueTimer(frameDelay);
        characterGaugeA.advance();
        characterGaugeB.advance();
        // Targets are set again every frame, so a change of categoryIndex below reaches the tweens
        // on the next frame's advance.
        characterGaugeA.setTarget(gaugeWidthsA[categoryIndex]);
        characterGaugeB.setTarget(gaugeWidthsB[categoryIndex]);
        int confirm = 0;
        int select = 0;
        int goRight = 0;
        int goLeft = 0;
        iconFlash = false;
        iconVisible = false;
        // Held keys only choose between the two arrow sprites drawn by drawMenu; movement uses
        // isKeyPressed below.
        if (isKeyHeld(16)) {
            iconFlash = true;
        } else if (isKeyHeld(8)) {
            iconVisible = true;
        }
        // Example: with frameDelay 40, thirteen frames reach 520 and flip blinkOn; the timer
        // restarts at 0 and drops the 20 ms excess.
        if ((blinkTimer2 += frameDelay) >= 500) {
            blinkOn = !blinkOn;
            blinkTimer2 = 0;
        }
        drawMenu();
        switch (selectTarget(1, 0)) {
            case 0:
                confirm = 1;
                break;
            case 1:
                select = 1;
                break;
            default:
                break;
        }
        if (isKeyPressed(1)) {
            select = 1;
        } else if (isKeyPressed(16)) {
            goRight = 1;
        } else if (isKeyPressed(8)) {
            goLeft = 1;
        }
        if (goLeft != 0) {
            // Steps left until a position with its flag set, but stops at position 0 even if that
            // position's flag is clear.
            do {
                if (--categoryIndex < 0) {
                    categoryIndex = 0;
                }
            } while (!hasStageFlag((int) categoryOrder[categoryIndex]) && categoryIndex > 0);
        } else if (goRight != 0) {
            // previous keeps the last flagged position, so when nothing to the right is flagged
            // the index returns to its start. Example: from 2 with 3 and 4 clear and 5 set, the
            // loop ends on 5; with 3 to 6 all clear it walks to 6 and then resets to 2.
            int previous = categoryIndex;
            boolean found;
            do {
                if (++categoryIndex >= gaugeWidthsA.length) {
                    categoryIndex = gaugeWidthsA.length - 1;
                }
                if (found = hasStageFlag((int) categoryOrder[categoryIndex])) {
                    previous = categoryIndex;
                }
            } while (!found && categoryIndex < gaugeWidthsA.length - 1);
            categoryIndex = previous;
        } else if (select != 0) {
            byte code = categoryOrder[categoryIndex];
            // Starting the stage that is already current is avoided; that case is handled as a
            // confirm instead.
            if (currentLevel != code) {
                startLevel((int) code);
                resetState();
            } else {
                confirm = 1;
            }
        }
        if (confirm != 0) {
            int zeroA = 0;
            int zeroB = 0;
            enterScreen(0, zeroA, 1);
        }
        renderFrame();
    }

    /**
     * Draws the picker: a backdrop, one sprite per flagged category (2984 plus the position when
     * selected, otherwise 2991 plus the position), the tweened sprite 3471, and a title bar whose
     * blinking arrows appear only when another flagged category exists on that side.
     */
    private static void drawMenu() {
        graphics.setColor(4269582);
        fillRect(52, 0, 216, 240);
        drawSprite(2982, 160, 231);
        drawSprite(2983, 160, 231);
        int length = categoryOrder.length;
        while (--length >= 0) {
            if (hasStageFlag((int) categoryOrder[length])) {
                int sprite;
                drawSprite((sprite = categoryIndex == length ? 2984 : 2991) + length, 160, 231);
            }
        }
        drawSprite(3471, 160 + characterGaugeA.getValue(), 231 - characterGaugeB.getValue());
        drawGrid(52, 0, 216, 240);
        int x;
        // Shift binds looser than subtraction, so x is (320 - entryWidth) / 2; with entryWidth 100
        // the title spans 110 to 210.
        drawTitle(x = 320 - entryWidth >> 1, 9, entryWidth, 18, categoryIds[categoryIndex], 0);
        int textX = (entryWidth >> 1) + 20;
        int idx2 = categoryIndex;
        int hasPrev;
        // Looks for any flagged category left of the current one, matching the left navigation in
        // updateMenu.
        while (true) {
            if (--idx2 < 0) {
                hasPrev = 0;
                break;
            }
            if (hasStageFlag((int) categoryOrder[idx2])) {
                hasPrev = 1;
                break;
            }
        }
        if (hasPrev != 0 && blinkOn) {
            drawSprite(iconVisible ? 3452 : 3450, 160 - textX, 18);
        }
        int nextIdx = categoryIndex + 1;
        int hasNext;
        while (true) {
            if (nextIdx >= categoryOrder.length) {
                hasNext = 0;
                break;
            }
            if (hasStageFlag((int) categoryOrder[nextIdx])) {
                hasNext = 1;
                break;
            }
            nextIdx++;
        }
        if (hasNext != 0 && blinkOn) {
            drawSprite(iconFlash ? 3453 : 3451, textX + 160, 18);
        }
    }

    /**
     * Prepares a screen before it is shown: screen-specific setup in the switch, then a shared
     * tail that loads fonts 3 and 4 and sprite 3412 unless confirmExit is set, and finally a timer
     * restart. Screens 9, 10 and 11 do their work and move straight on through switchScreen.
     */
    private static void setGameState(int screen) {
        iconIndex = screen;
        loading = true;
        int unusedFlag1 = 0;
        int unusedFlag2 = 0;
        // Parsed as leaving screen 14, or leaving screen 5 for anything other than 7 or 8.
        if (activeScreen == 14 || activeScreen == 5 && screen != 7 && screen != 8) {
            playSound(1, -1);
        }
        switch (screen) {
            case 0:
                {
                    // The more-games screen is built only once; later visits reuse the stored
                    // moreGamesAvailable.
                    if (moreGamesPending) {
                        moreGamesPending = false;
                        menuScreen = new ArenaScreen(320, 240);
                        TextRenderer.load(5);
                        TextRenderer.load(6);
                        // Positions 0 to 4 get font data 5, then position 2 is replaced with font
                        // data 6.
                        for (int slot = 0; slot < 5; slot++) {
                            menuItemObjects[slot] = TextRenderer.fontData[5];
                        }
                        menuItemObjects[2] = TextRenderer.fontData[6];
                        menuScreen.setItems(menuItemObjects);
                        menuScreen.setContent(getTextResource("moregames"));
                        moreGamesAvailable = menuScreen.isAvailable();
                    }
                    if (!moreGamesAvailable) {
                        mainMenuIds[2] = -2;
                    }
                    iconIndex = 0;
                    battleRound = -1;
                    battleTurn = -1;
                    attackMode = -1;
                    mainMenuIds[0] = 579;
                    // Hides the first entry when all three slots are in use, and the second when
                    // none are.
                    int slot = 0;
                    int allSlotsUsed;
                    while (true) {
                        if (slot >= 3) {
                            allSlotsUsed = 1;
                            break;
                        }
                        if (!slotUsed[slot]) {
                            allSlotsUsed = 0;
                            break;
                        }
                        slot++;
                    }
                    if (allSlotsUsed != 0) {
                        mainMenuIds[0] = -2;
                    }
                    mainMenuIds[1] = 580;
                    if (isAllSlotsFree()) {
                        mainMenuIds[1] = -2;
                    }
                    break;
                }
            case 2:
                focusIndex = InputState.current();
                break;
            case 4:
                selectedSprite = TextRenderer.insertValue(selectedSprite = TextRenderer.getText(582), ((MIDlet) midlet).getAppProperty("MIDlet-Version"));
                break;
            case 5:
                highlightedSlot = -1;
                // Builds one save-list row per slot; an unused slot keeps id 585 and whatever
                // label and data its arrays already held.
                for (int slot = 0; slot < 3; slot++) {
                    saveMenuIds[slot] = 585;
                    loadState();
                    if (slotUsed[slot]) {
                        // Counts non-empty positions among the slot's eight items, then copies
                        // that many leading positions into a label; items {4, 9, -1, ...} give a
                        // two-character label.
                        int count = 0;
                        int base;
                        for (int j = base = slot << 3; j < base + 8; j++) {
                            if (slotItems[j] != -1) {
                                count++;
                            }
                        }
                        shopItems[slot] = new TextLabel(count, 0);
                        shopItems[slot].setLength(count);
                        int t = base;
                        int k = 0;
                        while (t < base + count) {
                            TextRenderer.setChar(shopItems[slot], k, slotItems[t]);
                            t++;
                            k++;
                        }
                        // Slots 0, 1 and 2 get the negative ids -50, -49 and -48 in place of text
                        // id 585.
                        saveMenuIds[slot] = (short) (slot - 50);
                        // Each slot owns six bytes of byteBuffer; for slot 1 these are indices 6
                        // to 11, of which 6, 8, 10 and 11 are read here.
                        int offset = slot * 6;
                        shopTypesA[slot] = byteBuffer[offset + 4];
                        shopTypesB[slot] = byteBuffer[offset];
                        shopTypesC[slot] = byteBuffer[offset + 2];
                        byte shape = byteBuffer[offset + 5];
                        shopShortsA[slot] = levelLayouts[shopTypesB[slot]][shape];
                        // The literal only fixes the length at ten; every element is overwritten
                        // from frameFlagsA below.
                        slotData[slot] = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
                        int start;
                        int p = start = slot * 10;
                        int q = 0;
                        while (p < start + slotData[slot].length) {
                            slotData[slot][q] = frameFlagsA[p];
                            p++;
                            q++;
                        }
                        short colorIndex = colorTable[shopTypesB[slot]][shopTypesA[slot]];
                        shopSetsA[slot] = Animation.parse(colorIndex, 8947848);
                    }
                    sprites2[slot] = shopItems[slot];
                }
                saveMenuIds[saveMenuIds.length - 1] = 584;
                saveConfirm = false;
                break;
            case 7:
                // confirmExit makes the shared tail skip its font and sprite loading.
                confirmExit = true;
                iconIndex = 1;
                clearState();
                break;
            case 8:
                confirmExit = true;
                iconIndex = 3;
                clearState();
                break;
            case 9:
            case 10:
                {
                    // Screen 9 clears the pending slot and saves; both 9 and 10 then return to the
                    // save list, or to screen 0 once no slot is left.
                    int reset = screen == 9 ? 1 : 0;
                    int unusedC = reset;
                    int unusedD = reset;
                    if (reset != 0) {
                        int slotIndex = pendingSlot;
                        slotUsed[slotIndex] = false;
                        saveState();
                    }
                    saveConfirm = false;
                    if (isAllSlotsFree()) {
                        switchScreen(0);
                    } else {
                        switchScreen(5);
                    }
                    iconIndex = 5;
                    break;
                }
            case 11:
                {
                    reset();
                    int unusedE = 1;
                    MusicPlayer.setMode(1);
                    // Makes the shared tail play sound 1 once and clear this flag.
                    iconLocked = true;
                    switchScreen(0);
                    break;
                }
            default:
                break;
        }
        if (!confirmExit) {
            if (!TextRenderer.isLoaded(3)) {
                TextRenderer.load(3);
            }
            if (!TextRenderer.isLoaded(4)) {
                TextRenderer.load(4);
            }
            if (iconLocked) {
                iconLocked = false;
                playSound(1, -1);
            }
            ensureLoaded(3412);
        }
        initTimer();
    }

    /**
     * Closes the current screen before entering the next, passing 2 and 3 in turn as the third
     * argument; the first call passes 3 because iconSelected starts at 0.
     */
    private static void switchScreen(int screen) {
        closeScreen();
        // alternates the transition sound between the two variants
        iconSelected ^= 1;
        enterScreen(1, screen, 2 + iconSelected);
    }

    /**
     * Draws the 304 by 14 header at (8, 8): a non-negative id goes through drawTitle, while a
     * negative one gets a panel with drawText on top.
     */
    private static void setGameState2(int textId) {
        if (textId >= 0) {
            drawTitle(8, 8, 304, 14, textId, 0);
            return;
        }
        drawPanel(8, 8, 304, 14, 1);
        drawText(8, 8, 304, 14, textId, 0);
    }

    /**
     * Fills the border around a 304 by 177 panel at (8, 35): 35-pixel bands at top and bottom and
     * 8-pixel strips at the sides, then draws the header over the top band.
     */
    private static void drawWindow(int textId) {
        graphics.setColor(9266272);
        fillRect(0, 0, 320, 35);
        fillRect(0, 205, 320, 35);
        fillRect(0, 0, 8, 240);
        fillRect(312, 0, 8, 240);
        setGameState2(textId);
        drawPanel(8, 35, 304, 177, 0);
    }

    /**
     * Fills the top 71 rows and tiles two 8-pixel-wide sprites across the width at heights 71 and
     * 191, forty copies of each.
     */
    private static void drawStripes() {
        graphics.setColor(16777215);
        fillRect(0, 0, 320, 71);
        for (int x = 0; x < 320; x += 8) {
            drawSprite(3413, x, 71);
            drawSprite(3414, x, 191);
        }
    }

    /**
     * Each sprite is loaded on demand before drawing; the middle piece is tiled at x = 104, 112,
     * up to 200, thirteen copies.
     */
    private static void drawTitleBackground() {
        ensureLoaded(3399);
        drawSprite(3399, 0, 0);
        ensureLoaded(3400);
        for (int x = 104; x < 203; x += 8) {
            drawSprite(3400, x, 0);
        }
        ensureLoaded(3401);
        drawSprite(3401, 320, 0);
        graphics.setColor(5392718);
        fillRect(0, 200, 320, 40);
    }

    private static void initSettings() {
        initTimer();
        focusIndex = getSetting(0, 2);
    }

    private static void leaveSettings() {
        closeScreen();
    }

    /**
     * Per-frame update of the card choice screen. The icon menu's choice is written to profile[2]
     * every frame, so it stays current as the user moves, and its description is drawn under the
     * menu. The choice indexes four-entry id arrays, so the menu must return 0 to 3.
     */
    private static void updateCardMenu() {
        updateTimer();
        prepareFrame();
        drawStripes();
        setGameState2(357);
        int choice = runIconMenu(8, 34, 304, 0, cardTextIds, menuIcons, 5000, 8, 1, 0);
        // Places the description just under the measured menu height, less two font lines plus 12
        // pixels; the paragraph then fills down to y = 212.
        int textY = 34 + (measureMenu(cardTextIds, menuIcons, false) - 2 * getFontHeight(0) + 12);
        drawParagraph(8, textY, 304, 212 - textY, cardTextIdsAlt[choice], 1, true);
        profile[2] = (byte) choice;
        int key;
        // Soft key 1 moves on to screen 12 and soft key 0 goes to screen 9.
        if ((key = handleSoftKeys(1, 0, true)) == 1) {
            enterScreen(12, 0, 2);
        } else if (key == 0) {
            enterScreen(9, 0, 3);
        }
        renderFrame();
    }

    /**
     * Per-frame main menu update; initMainMenu must run first so unavailable entries are hidden.
     * The menu is centred on y = 120 by subtracting half its measured height.
     */
    private static void updateMainMenu() {
        updateTimer();
        prepareFrame();
        // A selectTarget result of 0 requests screen 0; the rest of this frame is still drawn.
        if (selectTarget(1, 0) == 0) {
            enterScreen(0, 0, -1);
        }
        drawMenuBackground();
        // Only a result inside menuItems is dispatched; ids missing from the switch, -2 included,
        // do nothing.
        if ((menuSelection = runMenu(88, 120 - measureMenu(menuItems, null, true) / 2, 144, 0, menuItems, 5000, 5, 1, 0)) >= 0 && menuSelection < menuItems.length) {
            short itemId;
            switch (itemId = menuItems[menuSelection]) {
                case 370:
                    enterScreen(4, -1, 2);
                    break;
                case 371:
                    enterScreen(19, 0, 2);
                    break;
                case 372:
                    enterScreen(20, 0, 2);
                    break;
                case 373:
                    enterScreen(21, 0, 2);
                    break;
                case 374:
                    enterScreen(18, 0, 2);
                    break;
                case 376:
                    enterScreen(16, 1, -1);
                    break;
                default:
                    break;
            }
        }
        renderFrame();
    }

    /**
     * Hides entry 0 unless activeRegion is set, entry 1 while doneMask is 0, and entry 5 always,
     * by storing -2; menuItems needs at least six entries.
     */
    private static void initMainMenu() {
        menuItems[0] = activeRegion != -1 ? (short) 370 : (short) -2;
        menuItems[1] = doneMask != 0 ? (short) 371 : (short) -2;
        menuItems[5] = -2;
        initTimer();
    }

    /**
     * Returns false outside 0 to 11. Category 2 depends only on setting (0, 5); the others read
     * cellFlags2. Example: outfit 3, variant 1, category 4 tests bit 16 of cellFlags2[3].
     */
    private static boolean isCategoryAvailable(int outfit, int variant, int category) {
        if (category >= 0 && category < 12) {
            if (category == 2) {
                if (getSetting(0, 5) != 0) {
                    return true;
                }
                return false;
            }
            // one bit per category, twelve bits per variant
            if ((cellFlags2[outfit] >> variant * 12 + category & 1) > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Sets up the wardrobe: picks the swatch table from the outfit setting, handles two special
     * requests, loads sprites and the board animation unless coming back from screen 3, then
     * selects the first available category. inTransition is forced true during setup and restored
     * at the end, so a caller already in a transition keeps that state.
     */
    private static void enterWardrobe(int request) {
        boolean wasInTransition = inTransition;
        inTransition = true;
        int group = 8;
        TextRenderer.acquireGroup(8);
        int outfit;
        // Outfits 4 and above use the alternate swatches; this choice is made before request -1000
        // shifts the outfit.
        if ((outfit = getSetting(0, 4)) >= 4) {
            swatchTable = swatchesAlt;
        } else {
            swatchTable = swatchesNormal;
        }
        // Request -1000 starts a new look: the outfit moves into the 4-and-above range (3 becomes
        // 7), its default is stored, colour slots 2 to 9 are seeded, a prompt is shown, and
        // saveDirty makes the next confirm apply the setting.
        if (request == -1000) {
            if (outfit < 4) {
                profile[4] = (byte) (outfit + 4);
                outfit += 4;
            }
            byte defaults = defaultOutfits[outfit];
            profile[1] = (byte) defaults;
            profile[5] = (byte) 0;
            byte[] initialSlots = {-1, -1, 40, 44, 68, 48, 52, 56, 60, 64};
            for (int k = 2; k < initialSlots.length; k++) {
                colorSlots[k] = initialSlots[k];
            }
            showPrompt(1, 463, 464, 0);
            saveDirty = true;
        } else if (request == -1002) {
            backupData = new byte[colorSlots.length];
            for (int k = 0; k < backupData.length; k++) {
                backupData[k] = colorSlots[k];
            }
            hasBackup = true;
            restoreNeeded = false;
        }
        // Resources survive a trip to screen 3, matching exitWardrobe, which keeps them when the
        // next screen is 3.
        if (previousScreen != 3) {
            // For outfits 1 and 5, slot 3 copies slot 2 before the palette is built.
            if (outfit == 1 || outfit == 5) {
                colorSlots[3] = colorSlots[2];
            }
            int[] palette;
            // A null palette skips recolouring sprite 3539.
            if ((palette = buildPalette(colorSlots, true)) != null) {
                recolorSprite(3539, palette);
            }
            loadSprites(colTextIds);
            loadSpriteTable(cellTextB);
            loadSprites(rowTextIds);
            loadSpriteTable(cellTextA);
            byte variant = getSetting(0, 0);
            (board = Animation.parse(colorTable[variant][outfit], 8947848)).reset();
            board.start();
            ensureLoadedRange(3535, 4);
        }
        // Clears the selection so selectCategory starts from none; the loop then picks the lowest
        // available category, and none at all if all twelve are unavailable.
        selectedLevel = -1;
        byte variant = getSetting(0, 0);
        for (int category = 0; category < 12; category++) {
            if (isCategoryAvailable(outfit, variant, category)) {
                selectCategory(category, true);
                break;
            }
        }
        initTimer();
        inTransition = wasInTransition;
    }

    /**
     * Mirrors enterWardrobe: releases its sprites, board and group 8 unless the next screen is 3.
     * A pending restore is handed on through queueEvent before both backup flags are cleared.
     */
    private static void exitWardrobe() {
        if (followingScreen != 3) {
            releaseSprites(colTextIds);
            releaseSpriteTable(cellTextB);
            releaseSprites(rowTextIds);
            releaseSpriteTable(cellTextA);
            board.reset();
            board = null;
            releaseRange(3535, 4);
            int group = 8;
            TextRenderer.releaseGroup(8);
        }
        if (hasBackup) {
            if (restoreNeeded) {
                queueEvent(0, 16, -50);
            }
            hasBackup = false;
            restoreNeeded = false;
        }
        closeScreen();
    }

    /**
     * Per-frame wardrobe update: eases both scroll offsets, advances the board animation, draws,
     * then handles keys 32 and 64 for the category and keys 8 and 16 for the option. The soft keys
     * then confirm or cancel depending on saveDirty, hasBackup and restoreNeeded.
     */
    private static void updateWardrobe() {
        updateTimer();
        prepareFrame();
        tickQueueTimer(frameDelay);
        listScroll = approach(listScroll, listScrollTarget, frameDelay, 8);
        optionScroll = approach(optionScroll, optionScrollTarget, frameDelay, 8);
        board.update(frameDelay);
        drawWardrobe();
        if (isKeyPressed(32)) {
            selectCategory(selectedLevel - 1, false);
        } else if (isKeyPressed(64)) {
            selectCategory(selectedLevel + 1, false);
        }
        if (isKeyPressed(8)) {
            selectOption(selectedCol - 1, false);
        } else if (isKeyPressed(16)) {
            selectOption(selectedCol + 1, false);
        }
        // Passes -1 instead of the back label while a new look is unsaved, and instead of the
        // confirm label while a backup exists but nothing needs restoring.
        int backLabel = 0;
        int confirmLabel = 1;
        if (saveDirty) {
            backLabel = -1;
        }
        if (hasBackup && !restoreNeeded) {
            confirmLabel = -1;
        }
        int key;
        if ((key = handleSoftKeys(confirmLabel, backLabel, true)) == 1) {
            // Confirm: an unsaved new look clears saveDirty and applies setting (0, 1) before
            // screen 0; with a backup it just returns to screen 0; otherwise it goes to screen 10.
            if (saveDirty) {
                saveDirty = false;
                applySetting(getSetting(0, 1));
                enterScreen(0, -1, 2);
            } else if (hasBackup) {
                enterScreen(0, -1, 2);
            } else {
                enterScreen(10, 0, 2);
            }
        } else if (key == 0) {
            // Back: with a backup, colorSlots are copied back from it when restoreNeeded is set,
            // then screen 0 is entered; otherwise screen 11.
            if (hasBackup) {
                if (restoreNeeded) {
                    for (int k = 0; k < backupData.length; k++) {
                        colorSlots[k] = backupData[k];
                    }
                    restoreNeeded = false;
                }
                enterScreen(0, -1, 3);
            } else {
                enterScreen(11, 0, 3);
            }
        }
        renderFrame();
    }

    /**
     * Fills the screen and draws the four pieces that enterWardrobe loads as the range starting at
     * 3535.
     */
    private static void drawWardrobeBackground() {
        graphics.setColor(3541516);
        fillRect(0, 0, 320, 240);
        drawSprite(3535, 0, 0);
        drawSprite(3536, 0, 0);
        drawSprite(3537, 0, 0);
        drawSprite(3538, 0, 0);
    }

    /**
     * Draws the category list, the option strip for the selected category and the board. Rows and
     * options are drawn inside clip rectangles and shifted by the integer part of the fixed-point
     * scroll offsets, so only the visible window shows.
     */
    private static void drawWardrobe() {
        byte variant = getSetting(0, 0);
        byte outfit = getSetting(0, 4);
        byte pose = getSetting(0, 5);
        drawWardrobeBackground();
        setGameState2(358);
        drawPanel(8, menuX, menuY, menuWidth, 1);
        if (canGoUp) {
            drawSprite(3446, hintAx, hintAy);
        }
        if (canGoDown) {
            drawSprite(3447, hintAx, hintBy);
        }
        setClip(8, gridTop - 1, menuY, gridBottom - gridTop + 2);
        int scroll;
        int rowY = gridTop - 1 + ((scroll = listScroll) >> 16);
        int sprite = -1;
        // Only available categories take a row; the selected row uses its highlighted sprite and a
        // boardLeft + 3 step, the others a boardTop + 3 step.
        for (int category = 0; category < 12; category++) {
            if (isCategoryAvailable(outfit, variant, category)) {
                sprite = colTextIds[category];
                if (selectedLevel == category) {
                    sprite = rowTextIds[category];
                }
                drawSprite(sprite, gridLeft, rowY);
                if (selectedLevel == category) {
                    rowY += boardLeft + 3;
                } else {
                    rowY += boardTop + 3;
                }
            }
        }
        resetClip();
        drawPanel(panelX, panelY, panelWidth, 42, 1);
        graphics.setColor(11944222);
        drawLine(panelX, dividerY, panelX + panelWidth, dividerY);
        // Replaces the category label for certain combinations of outfit, variant and category.
        short labelId = categoryTextIds[selectedLevel];
        if ((outfit == 1 || outfit == 5) && selectedLevel == 4) {
            labelId = 648;
        }
        if ((outfit == 3 || outfit == 7) && selectedLevel == 7) {
            labelId = 643;
        }
        if (variant == 0 && selectedLevel == 5) {
            labelId = 640;
        }
        int labelWidth = panelWidth - 16;
        drawText(panelCenterX - (labelWidth >> 1), labelY - 6, labelWidth, 12, labelId, 0);
        if (selectedCol > 0) {
            drawSprite(3450, leftArrowX, optionRowY);
        }
        if (selectedCol < colCount - 1) {
            drawSprite(3451, rightArrowX, optionRowY);
        }
        // The clip is one pixel wider when the last option is selected.
        int extra = 1;
        if (selectedCol == colCount - 1) {
            extra = 2;
        }
        setClip(optionsLeft, dividerY, optionsRight - optionsLeft + extra, panelY + 42 - dividerY);
        int scroll2;
        int optionX = optionsLeft + ((scroll2 = optionScroll) >> 16);
        for (int option = 0; option < colCount; option++) {
            // Categories 2 and up show colour swatches from swatchTable row selectedLevel - 2;
            // categories 0 and 1 show sprites.
            if (selectedLevel >= 2) {
                int swatch = swatchTable[selectedLevel - 2][option];
                int highlight = -1;
                if (option == selectedCol) {
                    highlight = 11944222;
                }
                int top = optionRowY - (optionSize >> 1);
                int size1 = optionSize;
                int size2 = optionSize;
                int frameColor = highlight;
                int height = size2;
                int width = size1;
                int y = top;
                int x = optionX;
                int colorIndex = swatch;
                // Width is at least 5, and the width less 2 is split into three equal stripes.
                // Example: size 20 gives stripe 6, with stripes at x + 2, x + 8 and x + 14, each
                // height - 2 tall.
                int max = Math.max(5, width);
                // each swatch has three stripe colours followed by an outline colour
                int index = colorIndex << 2;
                int stripe = (max - 2) / 3;
                int stripeX = x;
                for (int s = 0; s < 3; s++) {
                    int color = swatchColors[index];
                    graphics.setColor(color);
                    fillRect(stripeX + 2, y + 2, stripe, height - 2);
                    stripeX += stripe;
                    index++;
                }
                // The selected swatch's two outer rectangles use the highlight colour and a third,
                // inner one its own outline colour; other swatches get two rectangles in their
                // outline colour.
                int outline = frameColor != -1 ? frameColor : swatchColors[index];
                graphics.setColor(outline);
                drawRect(x, y, max, height);
                drawRect(x + 1, y + 1, max - 2, height - 2);
                if (frameColor != -1) {
                    int inner = swatchColors[index];
                    graphics.setColor(inner);
                    drawRect(x + 2, y + 2, max - 4, height - 4);
                }
            } else {
                switch (selectedLevel) {
                    case 0:
                        sprite = cellTextB[selectedLevel][option];
                        if (option == selectedCol) {
                            sprite = cellTextA[selectedLevel][option];
                        }
                        break;
                    case 1:
                        {
                            int offset = 0;
                            // With variant 1, category 1 reads row 2 of the sprite tables.
                            if (variant == 1) {
                                offset = 1;
                            }
                            sprite = cellTextB[selectedLevel + offset][option];
                            if (option == selectedCol) {
                                sprite = cellTextA[selectedLevel + offset][option];
                            }
                            break;
                        }
                    default:
                        break;
                }
                if (sprite != -1) {
                    drawSprite(sprite, optionX + (optionSize >> 1), optionRowY);
                }
            }
            // Options are spaced by their size plus a 3-pixel gap.
            optionX += optionSize + 3;
        }
        resetClip();
        // The board uses the layout picked by the variant and pose settings.
        board.draw(166, 216, levelLayouts[variant][pose]);
    }
}

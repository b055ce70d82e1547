/*
 * Static state drives a chain of game screens: the title sequence, trophies, record details,
 * extras, help pages, unlocks, statistics, results and a versus setup. Most screens pair an init
 * method, a per-frame update method and an exit method. The init method loads resources and fills
 * the shared arrays that the update method then reads every frame, so init must run before the
 * first update, and exit releases what init loaded. Each update clears the screen, draws, reads
 * keys through the menu helpers and checkSoftKeys, and calls changeState with a state, a parameter
 * and a transition to move to the next screen. Every branch ends with finishFrame.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field and method is static, so there is only one set of screen state, and screens pass
 * data to each other through these fields.
 */
public final class Device extends GameCanvas implements Runnable {
    private static int stateTimer = 0;
    public static int frameNumber = 0;
    private static int stateStep = 0;
    private static int subStep = 0;
    private static int scrollOffset = 0;
    // key codes accepted for each action
    private static short[][] keyCodes = {{53, 103, -6, -5, 71}, {48, 109, 77}, {-7}, {52, 102, -3, 70}, {54, 104, -4, 72},
            {50, 116, -1, 84}, {56, 98, -2, 66, 78}, {49, 114, 82}, {51, 121, 89}, {55, 118, 86}, {57, 110, 78}};
    public static Graphics graphics;
    private static boolean paused = false;
    private static final int[][] keyQueues = {new int[0], new int[0]};
    private static boolean keyHeld;
    private static int keyState = 0;
    private static int lastKey;
    private static int repeatKey;
    private static boolean needsRepaint;
    private static int viewX;
    private static int viewY;
    private static short cursorX;
    private static short cursorY;
    private static boolean cursorVisible;
    private static int posX;
    private static int posY;
    private static int speedX;
    private static int fadeLevel;
    private static int speedY;
    private static int targetX;
    private static int targetY;
    private static int startX;
    private static int startY;
    private static int endX;
    private static int endY;
    private static int moveDuration;
    private static int moveElapsed;
    private static short dialogId;
    private static int dialogLine;
    private static int dialogCount;
    /**
     * Stays -1 until the language menu in title state 0 stores the chosen index, which is then
     * saved and passed to Resources.setLanguage.
     */
    private static byte language = -1;
    private static int menuCursor;
    private static short[] menuItems;
    public static byte[] saveData;
    public static byte chapter;
    public static byte stage;
    private static boolean firstFrame = true;
    public static byte heroType;
    private static short[] recentIds = new short[3];
    private static short[] unlockNameIds;
    private static int unlockMask;
    public static int gameTime;
    public static short mapId;
    /**
     * Index 0 is the gauge size used in the stats columns, and index 1 is the vertical step
     * between stacked gauges in the details and stats screens.
     */
    private static final int[] barHeights = {12, 18};
    private static boolean introPending = true;
    private static boolean arrowsVisible;
    /**
     * updateDetails puts its title label in slot 0 just before it calls drawScreenTitle with -50
     * instead of a text id.
     */
    private static TextLabel[] textSlots = new TextLabel[30];
    public static byte gameMode;
    private static short[] variantsA = {56, 57, 58, 59, 60, 61, 62};
    private static short[] variantsB = {112, 113, 114, 115, 116, 117, 118};
    /**
     * Values used by updateTitle: 0 language menu, 1 sound question, 2 timed splash image, 3
     * animated logo; -1 until initTitle runs.
     */
    private static int titleState = -1;
    /**
     * Sub-phase of title state 3: 0 drops the logo in, 1 waits for a key, 2 slides the logo up.
     */
    private static int titlePhase = 0;
    /**
     * Milliseconds summed from System.currentTimeMillis deltas, and reset to 0 whenever a timed
     * step starts.
     */
    private static int titleTime;
    private static long lastTime;
    private static int trophyCursor = 0;
    private static short[] trophyNames;
    private static short[] trophyDescriptions;
    private static byte[] trophyIcons;
    private static int[] listIcons;
    private static short[] listNames;
    private static short[] listDescriptions;
    private static int detailIndex = 0;
    private static short detailIconA = -1;
    private static short detailIconB = -1;
    private static TextLabel detailTitle = null;
    private static TextLabel detailText = null;
    /**
     * Template text into which initDetails inserts a character name; it is also the id passed when
     * wrapping and drawing that text.
     */
    private static int detailTextId = 337;
    private static int detailLines;
    private static int detailFont = 1;
    private static int detailBarA;
    private static int detailBarB;
    private static int detailExtraA;
    private static int detailExtraB;
    private static byte[] extraIds;
    private static short[] extraNames;
    private static TextLabel noExtrasText;
    private static short noExtrasTextId = 375;
    private static TextLabel helpTitle;
    private static TextLabel helpPageLabel;
    private static TextLabel helpPageText;
    private static TextLabel helpTitleHeader;
    private static TextLabel helpPageHeader;
    private static short helpTopic;
    private static TextLabel[] helpPages;
    private static int helpTextHeight;
    private static int helpVisibleHeight;
    private static int helpPageCount;
    private static int helpPage;
    private static short[] unlockedNames;
    private static byte[] unlockedIds;
    /**
     * Rank images ordered by the rank index that updateStats computes, where index 0 is the lowest
     * band.
     */
    private static short[] rankIcons = {3531, 3530, 3529};
    private static boolean statsAnimated = false;
    private static int resultTimer = 0;
    /**
     * Parallel to characterTypes: slot i pairs name id characterNameIds[i] with hero type
     * characterTypes[i], so type 4 is shown with name 347.
     */
    private static short[] characterNameIds = {347, 348, 349, 351, 353, 352, 350};
    private static byte[] characterTypes = {4, 3, 1, 5, 6, 2, 0};
    private static Tween leftTween;
    private static Tween rightTween;
    /**
     * Indexed by characterSlot, these give the starting values of leftTween and rightTween.
     */
    private static short[] leftOffsets = {0, -50, -28, 73, -6, 32, 8};
    private static short[] rightOffsets = {10, 44, 71, 81, 109, 140, 160};
    private static int characterSlot;
    private static boolean leftDone;
    private static boolean rightDone;
    private static short nameColumnWidth;
    private static short[] languageNameIds = {178, 179, 180, 181, 182};
    private static short[] typeNameIds = {360, 362, 363, 361};
    /**
     * Each row holds unlock ids, and the row index chosen in updateUnlocks selects resource pack
     * 9, 10 or 11.
     */
    private static int[][] unlockGroups;
    private static short[] roleNameIds;
    public static boolean active;
    private static int returnState;
    private static int previousState;
    private static int[] statIcons;
    private static int[] typeIcons;
    private static short[] statLabelIds;
    private static short[] statNameIds;
    private static short[] extraNameIds;
    /**
     * Only entries 0 and 1 are read; updateStats compares them to pick the banner and draws one
     * gauge for each.
     */
    private static int[] winPercents;
    private static int[] statPercents;
    /**
     * Indexed by trophy number 0 to 54 in initTrophies.
     */
    private static boolean[] trophyUnlocked;
    private static int trophyCount;
    public static boolean[] extrasUnlocked;
    public static int playerLevel;
    public static short[] levelData;
    public static int levelIndex;
    public static short[] levelFlags;
    public static Unit[] units;
    public static byte difficulty;
    public static byte teamSize;
    public static byte roundNumber;
    public static Entity[] entities;
    public static short[] entityIds;
    public static short[][] entityFrames;
    public static int frameTimer;
    public static boolean gameOver;
    private static short[] imageWidths;
    private static short[] imageHeights;

    /**
     * Resets the scene, then clears menus, then sets mode -1, in that order.
     */
    private static void leaveGame() {
        resetScene();
        clearMenus();
        setMode((byte) -1);
    }

    /**
     * Clears the intro flag and sets fadeLevel to zero; 0 << 16 is zero in 16.16 fixed point.
     */
    private static void stopIntro() {
        boolean skip = false;
        introPending = false;
        int start = 0;
        fadeLevel = 0 << 16;
    }

    /**
     * Only stores the new mode; the old value is read but nothing uses it.
     */
    private static void setMode(byte newMode) {
        byte oldMode = gameMode;
        gameMode = newMode;
    }

    /**
     * True only for mode 2; enterGame sets mode 3, so this returns false right after enterGame.
     */
    private static boolean isPlaying() {
        if (gameMode == 2) {
            return true;
        }
        return false;
    }

    /**
     * The level is loaded before the mode changes and before changeState(0, -1, 1) switches
     * screens, so the next state sees the loaded level.
     */
    public static void enterGame(int level) {
        loadLevel(level);
        setMode((byte) 3);
        int param = -1;
        int offset = 0;
        changeState(0, param, 1);
    }

    public static void pickRandomVariantA() {
        // The remainder picks one of the seven ids; for example a random value of 10 gives index 3
        // and plays 59.
        int index = nextRandom() % variantsA.length;
        playEffect(0, 55, variantsA[index], 0);
    }

    public static void pickRandomVariantB() {
        // Same selection as pickRandomVariantA, over variantsB and with 111 in place of 55.
        int index = nextRandom() % variantsB.length;
        playEffect(0, 111, variantsB[index], 0);
    }

    private static void initTitle(int state) {
        titleState = state;
        // Each resource set is loaded only if it is not already present, so calling this again
        // does not reload it.
        if (!Resources.isLoaded(3)) {
            Resources.load(3);
        }
        if (!Resources.isLoaded(4)) {
            Resources.load(4);
        }
        // Only the splash state needs image 3402, and it also starts the fade.
        if (titleState == 2) {
            loadImage(3402);
            startFade(1, -1);
        }
        // Resetting the clock here means the first updateTitle delta counts only the time since
        // init, not the time spent loading.
        lastTime = System.currentTimeMillis();
        titleTime = 0;
        resetTimers();
    }

    private static void exitTitle() {
        if (titleState == 3) {
            unloadImage(3402);
        }
        releaseScreen();
    }

    private static void updateTitle() {
        long currentTimeMillis = System.currentTimeMillis();
        // The delta is cast to int before it is added; a frame gap of 40 ms adds 40.
        titleTime += (int) (currentTimeMillis - lastTime);
        lastTime = currentTimeMillis;
        clearScreen();
        switch (titleState) {
            case 0:
                {
                    drawBackground();
                    int choice;
                    // The menu is centred vertically: (240 - (5 * 14 + 14)) >> 1 gives y 78.
                    // confirmed is 1 when runMenu returns a choice or key 1 is pressed, and 0
                    // otherwise.
                    int confirmed = (choice = runMenu(88, 240 - (languageNameIds.length * 14 + 14) >> 1, 144, 0, 177, languageNameIds, null, 5000, 5, 1, -1)) == -1
                            && !isKeyPressed(1) ? 0 : 1;
                    // The screen stays in this state until the left soft key returns 1 or
                    // confirmed is set.
                    if (checkSoftKeys(1, -1) != 1 && confirmed == 0) {
                        break;
                    }
                    // The language is stored, saved and applied before the texts are reloaded, so
                    // changeState(7, ...) runs with the new language's texts.
                    Resources.setLanguage(language = (byte) choice);
                    saveSettings();
                    reloadTexts();
                    changeState(7, 1, -1);
                    break;
                }
            case 1:
                {
                    drawBackground();
                    drawQuestion(144, 185, 186, 3);
                    int answer;
                    // runYesNo returns -1 while no answer has been given; answer 1 turns sound on.
                    // The flag is set before sound 15 plays and Sound.refresh runs.
                    if ((answer = runYesNo(1, 0, true)) != -1) {
                        Sound.enabled = answer == 1;
                        Sound.play(15);
                        Sound.refresh();
                        changeState(8, 1, -1);
                    }
                    break;
                }
            case 2:
                graphics.setColor(0);
                fillRect(0, 0, 320, 240);
                drawImage(3402, 160, 120);
                // A frame that pushes the time past 3100 sets it back to 0, so the switch to state
                // 3 happens only when a frame lands between 3001 and 3100. For example, 3050
                // advances, but 3150 starts the wait again.
                if (titleTime > 3100) {
                    titleTime = 0;
                }
                if (titleTime > 3000) {
                    titleState = 3;
                    titleTime = 0;
                }
                break;
            case 3:
                drawTitleBackground();
                switch (titlePhase) {
                    case 0:
                        {
                            // Moves from y -69 to y 86 over 1400 ms. The phase advances only on a
                            // frame where the returned y is exactly 86.
                            int logoY = interpolate(2, -69, 86, titleTime, 1400);
                            drawLogo(160, logoY);
                            if (logoY == 86) {
                                titlePhase = 1;
                            }
                            // Each phase calls finishFrame and returns, so the finishFrame after
                            // the outer switch runs only for the other title states.
                            finishFrame();
                            return;
                        }
                    case 1:
                        {
                            drawLogo(160, 86);
                            int hintY = 165;
                            // blinking key hint
                            if ((titleTime / 700 & 1) > 0) {
                                int hintId;
                                // A negative hint id falls back to text 0.
                                if ((hintId = Controls.getKeyHintId()) < 0) {
                                    hintId = 0;
                                }
                                TextLabel hint;
                                // Subtracting half the text width from 160 centres the hint
                                // horizontally.
                                Resources.drawText(160 - Resources.getTextWidth(hint = Resources.createText(hintId, 1), 2) / 2, 165, hint, 2);
                            }
                            // Key 1 starts the exit slide unless hasKey(2048) is true. The timer
                            // is reset so the slide starts from y 86.
                            if (isKeyPressed(1) && !hasKey(2048)) {
                                titleTime = 0;
                                titlePhase = 2;
                            }
                            finishFrame();
                            return;
                        }
                    case 2:
                        {
                            // Slides from y 86 to y 5 over 900 ms, then moves to state 1 when y
                            // reaches exactly 5.
                            int logoY = interpolate(4, 86, 5, titleTime, 900);
                            drawLogo(160, logoY);
                            if (logoY == 5) {
                                changeState(1, 0, -1);
                            }
                            finishFrame();
                            return;
                        }
                    default:
                        finishFrame();
                        return;
                }
            default:
                break;
        }
        finishFrame();
    }

    /**
     * Image 3412 is loaded on every call and always drawn at x 160. The two title texts are placed
     * 26 and 62 pixels below the logo's y.
     */
    private static void drawLogo(int x, int y) {
        loadImage(3412);
        drawImage(3412, 160, y);
        Resources.drawTextAligned(136, y + 26, getText(13), 3, 40);
        Resources.drawTextAligned(160, y + 62, getText(14), 4, 33);
    }

    private static void updateTrophies() {
        clearScreen();
        processInput();
        drawBackground();
        drawHeaderTitle(373);
        // runIconList returns the highlighted row, which then selects the description drawn below
        // the list.
        trophyCursor = runIconList(20, 35, 280, 0, listNames, listIcons, 5000, 8, -1, -1);
        // The description box starts just under the measured list height plus 16, minus twice the
        // list padding, and it stretches down to y 212.
        int textY = 35 + (measureList(listNames, listIcons, false) + 16 - 2 * getListPadding(0));
        drawTextBox(20, textY, 280, 212 - textY, listDescriptions[trophyCursor], 1);
        // Soft key 0 goes back to state 6 with transition 3.
        if (checkSoftKeys(-1, 0) == 0) {
            changeState(6, 0, 3);
        }
        finishFrame();
    }

    private static void initTrophies() {
        int pack = 4;
        Resources.loadPack(4);
        // Three placeholder rows use name 465, description 466 and no icon (-1). Unlocked trophies
        // overwrite them in trophy order.
        listDescriptions = new short[3];
        listNames = new short[3];
        listIcons = new int[3];
        for (int slot = 0; slot < 3; slot++) {
            listNames[slot] = 465;
            listDescriptions[slot] = 466;
            listIcons[slot] = -1;
        }
        trophyIcons = loadBytes((short) 13907);
        trophyNames = loadShorts((short) 14453);
        trophyDescriptions = loadShorts((short) -11209);
        // When trophyCount is 0 the scan is skipped and only the placeholders remain.
        if (trophyCount > 0) {
            int slot = 0;
            for (int trophy = 0; trophy < 55; trophy++) {
                if (trophyUnlocked[trophy]) {
                    listNames[slot] = trophyNames[trophy];
                    listDescriptions[slot] = trophyDescriptions[trophy];
                    // Icon ids are offset by 2, the same first id passed to loadImageGroup below.
                    listIcons[slot] = 2 + trophyIcons[trophy];
                    slot++;
                }
            }
        }
        loadImageGroup(2, 4);
        requestRepaint();
    }

    private static void exitTrophies() {
        // Undoes initTrophies: it unloads the image group, drops the three loaded tables and
        // unloads pack 4.
        unloadImageGroup(2, 4);
        trophyIcons = null;
        trophyNames = null;
        trophyDescriptions = null;
        int pack = 4;
        Resources.unloadPack(4);
        releaseScreen();
    }

    private static void updateDetails() {
        processInput();
        clearScreen();
        textSlots[0] = detailTitle;
        drawScreenTitle(-50);
        // Fields 2 and 3 of the record choose the type and stat, and both index the icon and name
        // tables below.
        byte type = getRecordValue(detailIndex, 2);
        byte stat = getRecordValue(detailIndex, 3);
        int typeIcon = typeIcons[type];
        short typeHeight = imageHeights[typeIcon];
        int statIcon = statIcons[stat];
        short statHeight = imageHeights[statIcon];
        int typeIconForWidth = typeIcons[type];
        short typeWidth = imageWidths[typeIconForWidth];
        int statIconForWidth = statIcons[stat];
        short statWidth = imageWidths[statIconForWidth];
        TextLabel typeName = getText(typeNameIds[type]);
        TextLabel statName = getText(statNameIds[stat]);
        int blockWidth = Math.max(typeWidth + Resources.getTextWidth(typeName, 1), statWidth + Resources.getTextWidth(statName, 1)) + 3;
        int maxHeight = Math.max(typeHeight, statHeight);
        int maxWidth = Math.max(typeWidth, statWidth);
        int left = 160 - (blockWidth >> 1);
        Resources.drawWrappedText(detailText, detailTextId, 258, detailFont, 0, detailLines, 160, 41, 17);
        int y;
        // The divider sits 6 pixels below the wrapped text: 41 plus line height times line count
        // plus 6.
        drawDivider(y = 41 + (Resources.getLineHeight(detailFont) * detailLines + 6));
        y += 6;
        // Each icon is bottom-aligned to the taller one. With heights 20 and 14, the type icon
        // gets offset 0 and the stat icon gets offset 6.
        int typeY = y + (maxHeight - typeHeight);
        drawImage(typeIcons[type], left, typeY);
        int typeBottom = typeY + typeHeight;
        // Both labels start at left + maxWidth + 6, so they line up even when the icons differ in
        // width.
        Resources.drawTextAligned(left + maxWidth + 6, typeBottom, typeName, 1, 36);
        typeBottom += 3;
        int statY = typeBottom + (maxHeight - statHeight);
        drawImage(statIcons[stat], left, statY);
        int statBottom = statY + statHeight;
        Resources.drawTextAligned(left + maxWidth + 6, statBottom, statName, 1, 36);
        statBottom += 6;
        drawDivider(statBottom);
        statBottom += 18;
        Resources.drawTextAligned(160, statBottom, getText(336), 0, 33);
        statBottom += 3;
        drawGauge(39, statBottom, 243, 1, detailBarA, 15, detailExtraA, detailIconA);
        // The second gauge sits one barHeights[1] step plus 3 pixels below the first.
        int secondBarY = statBottom + barHeights[1];
        secondBarY += 3;
        drawGauge(39, secondBarY, 243, 1, detailBarB, 15, detailExtraB, detailIconB);
        int barHeight = barHeights[1];
        if (checkSoftKeys(-1, 0) == 0) {
            changeState(18, 0, 3);
        }
        finishFrame();
    }

    private static void initDetails(int index) {
        detailIndex = index;
        detailIconA = getRecordIcon(0, detailIndex, false);
        detailIconB = getRecordIcon(0, detailIndex, true);
        // A positive bar value is replaced by 100 << 16, which is 100 percent in 16.16 fixed
        // point. A zero or negative value is kept as it is.
        if ((detailBarA = getRecordBar(0, detailIndex, false)) > 0) {
            int full = 100;
            detailBarA = 100 << 16;
        }
        detailExtraA = getRecordExtra(detailIndex, false);
        if ((detailBarB = getRecordBar(0, detailIndex, true)) > 0) {
            int full = 100;
            detailBarB = 100 << 16;
        }
        detailExtraB = getRecordExtra(detailIndex, true);
        byte hero = getRecordValue(detailIndex, 1);
        // The character name whose type matches the record's hero is put into the template and
        // wrapped. If no slot matches, detailText and detailLines keep their earlier values.
        for (int slot = 0; slot < characterTypes.length; slot++) {
            if (hero == characterTypes[slot]) {
                detailLines = Resources.wrapText(detailText = Resources.insertText(getText(detailTextId), getText(characterNameIds[slot]).toString()), detailTextId, 258, detailFont);
            }
        }
        TextLabel[] parts;
        (parts = new TextLabel[2])[0] = Resources.loadText(getRecordNameId(detailIndex));
        parts[1] = Resources.loadText(roleNameIds[getRecordValue(detailIndex, 4)]);
        // The title comes from template 335 filled with the record's name and its role name, which
        // is chosen by record field 4.
        detailTitle = Resources.formatText(getText(335), parts);
        requestRepaint();
    }

    private static void updateExtras() {
        processInput();
        clearScreen();
        drawBackground();
        drawScreenTitle(374);
        if (extraIds != null) {
            int choice;
            // Picking an entry opens state 17 with that entry's 1-based extra id.
            if ((choice = runTextList(40, 35, 240, 185, extraNames, 5)) != -1) {
                changeState(17, extraIds[choice], 2);
            } else if (checkSoftKeys(-1, 0) == 0) {
                changeState(6, 0, 2);
            }
        } else {
            // With no extras, only the message wrapped by initExtras is drawn, and the left soft
            // key is passed as -1.
            Resources.drawWrappedText(noExtrasText, noExtrasTextId, 240, 0, 0, Resources.wrappedLines, 160, 35, 17);
        }
        int leftKey = -1;
        if (extraIds != null) {
            leftKey = 1;
        }
        int softKey;
        if ((softKey = checkSoftKeys(leftKey, 0)) == 0) {
            changeState(6, 0, 3);
        }
        finishFrame();
    }

    private static void initExtras() {
        int count = 0;
        // The first pass counts entries so that both arrays are sized exactly. The second pass
        // fills them in the same order.
        for (int slot = 0; slot < extraNameIds.length; slot++) {
            if (getProgress(0, slot + 1) > 0 || extrasUnlocked[slot]) {
                count++;
            }
        }
        if (count > 0) {
            extraIds = new byte[count];
            extraNames = new short[count];
            int next = 0;
            for (int slot = 0; slot < extraNameIds.length; slot++) {
                if (getProgress(0, slot + 1) > 0 || extrasUnlocked[slot]) {
                    // Ids are slot + 1, the same index passed to getProgress. If slots 0 and 2
                    // qualify, extraIds becomes {1, 3}.
                    extraIds[next] = (byte) (slot + 1);
                    extraNames[next] = extraNameIds[slot];
                    next++;
                }
            }
        } else {
            extraIds = null;
            extraNames = null;
            // The message is wrapped once here, and updateExtras draws it using
            // Resources.wrappedLines.
            Resources.wrapText(noExtrasText = Resources.loadText(noExtrasTextId), noExtrasTextId, 240, 0);
        }
        requestRepaint();
    }

    private static void exitExtras() {
        releaseScreen();
    }

    private static void updateHelp() {
        processInput();
        clearScreen();
        drawScreenTitle(371);
        // The topic title box is drawn under header 333, and the page text under header 334. A
        // line at y 58 and a line at y 110 separate the blocks.
        drawTextArea(20, 51, 280, 28, helpTitle, -1, 5, true);
        helpTitleHeader = Resources.cachedText(333, helpTitleHeader);
        Resources.drawText(20, 45, helpTitleHeader, 0);
        graphics.setColor(11944222);
        drawLine(20, 58, 300, 58);
        if (!Resources.same(helpPageText, (TextLabel) null)) {
            drawScrollText(20, 103, 280, 101, helpPageText, -2, 5);
        }
        helpPageHeader = Resources.cachedText(334, helpPageHeader);
        Resources.drawText(20, 97, helpPageHeader, 0);
        graphics.setColor(11944222);
        drawLine(20, 110, 300, 110);
        if (!Resources.same(helpPageLabel, (TextLabel) null)) {
            Resources.drawTextAligned(300, 97, helpPageLabel, 0, 8);
        }
        int previousOffset = 0;
        int nextOffset = 0;
        // Each arrow shows only when there are several pages, a page exists in that direction, and
        // arrowsVisible is set.
        if (helpPageCount > 1 && helpPage > 0 && arrowsVisible) {
            drawImage(3448, 15, 153);
        }
        if (helpPageCount > 1 && helpPage < helpPageCount - 1 && arrowsVisible) {
            drawImage(3449, 305, 153);
        }
        if (checkSoftKeys(-1, 0) == 0) {
            // Back returns to returnState, except when that state is 0 or 16; those cases go to
            // state 0 with parameter 4.
            if (returnState != 0 && returnState != 16) {
                changeState(returnState, 0, 3);
            } else {
                changeState(0, 4, 3);
            }
        } else if (helpPageCount > 1) {
            int oldPage = helpPage;
            int leftPressed = isKeyPressed(8) ? 1 : 0;
            int rightPressed = isKeyPressed(16) ? 1 : 0;
            // Keys 8 and 16 move one page back or forward, kept within 0 to helpPageCount - 1.
            if (leftPressed != 0 && helpPageCount > 1 && helpPage > 0) {
                helpPage = Math.max(helpPage - 1, 0);
            }
            if (rightPressed != 0 && helpPageCount > 1 && helpPage < helpPageCount - 1) {
                helpPage = Math.min(helpPage + 1, helpPageCount);
            }
            // The page is rebuilt only when the index actually changed.
            if (helpPage != oldPage) {
                refreshHelpPage();
            }
        }
        finishFrame();
    }

    private static void initHelp(int topic) {
        try {
            System.out.println(new StringBuffer().append("parameter >>>>>>>").append(topic).toString());
            helpTitle = getHelpTitle(helpTopic = (short) topic);
            helpPages = getHelpPages(helpTopic);
            helpPageCount = 0;
            helpPage = 0;
            if (helpPages != null && !Resources.same(helpPages[0], (TextLabel) null)) {
                // Pages are counted up to the first empty label, so entries after a gap are never
                // shown.
                for (int page = 0; page < helpPages.length && !Resources.same(helpPages[page], (TextLabel) null); page++) {
                    helpPageCount++;
                }
            }
            helpPage = 0;
            // Topic -1 opens on its last page; other topics open on page 0.
            if (helpTopic == -1) {
                helpPage = helpPageCount - 1;
            }
            refreshHelpPage();
            requestRepaint();
            return;
        } catch (Exception e) {
            System.out.println("it's in initttttttttt");
            return;
        }
    }

    private static void refreshHelpPage() {
        if (helpPageCount > 1) {
            // The label is built as text 211, page number, text 213, page count, text 212. Index 1
            // of 3 pages gives 211, "2", 213, "3", 212. It is rebuilt only when there are several
            // pages.
            helpPageLabel = Resources.concat(helpPageLabel = Resources.concat(helpPageLabel = Resources.concat(helpPageLabel = Resources.concat(helpPageLabel = Resources.loadText(211), Resources.numberText(helpPage + 1)), Resources.loadText(213)), Resources.numberText(helpPageCount)), Resources.loadText(212));
        }
        if (!Resources.same(helpPageText = helpPages[helpPage], (TextLabel) null)) {
            // The wrapped height of the page is stored for scrolling, and resetScroll below starts
            // each page at its top.
            helpTextHeight = Resources.wrapText(helpPageText, -2, 280, 1);
            helpVisibleHeight = 9;
        }
        if (helpTextHeight > helpVisibleHeight) {
            int textHeight = helpTextHeight;
            int visibleHeight = helpVisibleHeight;
        }
        resetScroll();
    }

    private static void updateUnlocks() {
        clearScreen();
        drawScreenTitle(371);
        int choice = -1;
        int leftKey = -1;
        if (unlockedNames != null) {
            choice = runTextList(32, 35, 256, 185, unlockedNames, 5);
            leftKey = 1;
        }
        if (checkSoftKeys(leftKey, 0) == 0) {
            changeState(6, 0, 3);
        }
        if (choice != -1) {
            byte unlockId = unlockedIds[choice];
            int group = -1;
            // Finds the row of unlockGroups that contains the chosen id. The inner break leaves
            // the row, and the outer check stops the search.
            for (int row = 0; row < unlockGroups.length; row++) {
                for (int column = 0; column < unlockGroups[row].length; column++) {
                    if (unlockGroups[row][column] == unlockId) {
                        group = row;
                        break;
                    }
                }
                if (group != -1) {
                    break;
                }
            }
            // The pack is loaded only when the row differs from getWorld(). Row 0 loads pack 9 and
            // row 1 loads pack 10; any other row, including -1 when the id is not found, loads
            // pack 11.
            if (group != getWorld()) {
                if (group == 0) {
                    int pack = 9;
                    Resources.loadPack(9);
                } else if (group == 1) {
                    int pack = 10;
                    Resources.loadPack(10);
                } else {
                    int pack = 11;
                    Resources.loadPack(11);
                }
            }
            // Opens state 4 with the unlock id as its parameter.
            changeState(4, unlockId, 3);
        }
        finishFrame();
    }

    private static void initUnlocks() {
        int mask = unlockMask;
        int count = 0;
        // count the set bits of the unlock mask
        for (; mask != 0; mask >>= 1) {
            // Counts set bits: mask 0b1011 gives 3.
            count += mask & 1;
        }
        if (count == 0) {
            unlockedNames = null;
            unlockedIds = null;
            return;
        }
        unlockedNames = new short[count];
        unlockedIds = new byte[count];
        int next = 0;
        for (int bit = 0; bit < 30; bit++) {
            int isSet;
            // Each set bit adds its name, and the bit position is stored as the unlock id, so bit
            // 5 gives id 5.
            if ((isSet = (1 << bit & unlockMask) != 0 ? 1 : 0) != 0) {
                unlockedNames[next] = unlockNameIds[bit];
                unlockedIds[next] = (byte) bit;
                next++;
            }
        }
    }

    private static void exitUnlocks() {
        releaseScreen();
        unlockedNames = null;
        unlockedIds = null;
        // Returning to the game is resumed only when the previous state was 6.
        if (previousState == 6) {
            resumeGame();
        }
    }

    private static void updateStats() {
        processInput();
        clearScreen();
        drawScreenTitle(372);
        statsAnimated = false;
        for (int column = 0; column < 3; column++) {
            int areaHeight = 84;
            int columnWidth = 96;
            int top = 43;
            // Three columns 96 pixels wide start at x 16, 112 and 208.
            int columnX = 16 + column * 96;
            int stat = column;
            int icon;
            int iconId = icon = statIcons[stat];
            short iconWidth = imageWidths[iconId];
            int iconY = 43 + (areaHeight - 90) / 2;
            drawImage(icon, columnX + columnWidth / 2 - iconWidth / 2, iconY);
            drawLabel(columnX, iconY + 25, columnWidth, 18, statLabelIds[stat], 0);
            int barHeight = barHeights[0];
            int barY = iconY + 25 + 18;
            short[] ranks = rankIcons;
            int percent;
            // values are 16.16 fixed point
            int value = (percent = statPercents[stat]) << 16;
            int hundred = 100;
            int fullScale = 100 << 16;
            int current = value;
            short[] rankList = ranks;
            int length = ranks.length;
            // step is 100 divided by the number of ranks, about 33.3 for three ranks. The loop
            // keeps the highest level whose threshold level * step is below the value, so 50
            // percent gives rank 1 and 0 percent stays at rank 0.
            int step = fixedDivide(fullScale, length << 16);
            int rank = 0;
            for (int level = 0; level < length; level++) {
                if (current > fixedMultiply(level << 16, step)) {
                    rank = level;
                }
            }
            short rankIcon;
            short rankId = rankIcon = rankIcons[rank];
            short rankWidth;
            int rowWidth = (rankWidth = imageWidths[rankId]) + barHeight + 3;
            // The rank image and the gauge form one row of width rankWidth + barHeight + 3,
            // centred in the column, with the image at the right end.
            drawImage(rankIcon, columnX + columnWidth / 2 - rowWidth / 2 + rowWidth - rankWidth, barY);
            int rowLeft;
            int gaugeX = rowLeft = columnX + columnWidth / 2 - rowWidth / 2;
            int statPercent;
            int statValue = (statPercent = statPercents[stat]) << 16;
            int divisor = 100;
            drawGauge(gaugeX, barY, 35, 0, fixedRatio(statValue, 100 << 16), 47, 1, -1);
        }
        int areaHeight = 84;
        int areaTop = 127;
        int blockHeight = barHeights[1] + 12 + 3;
        int bannerId = 3532;
        int badgeId = -1;
        int badgeX = 0;
        short badgeY = 0;
        // When entry 1 is larger, the other banner is used and a badge is drawn at 45 percent of
        // that banner's width and at its full height.
        if (winPercents[1] > winPercents[0]) {
            bannerId = 3533;
            badgeId = 3534;
            badgeX = imageWidths[3533] * 45 / 100;
            badgeY = imageHeights[3533];
        }
        short bannerHeight = imageHeights[bannerId];
        // The banner and the gauge block are centred together within the 84-pixel area that starts
        // at y 127.
        int bannerY = areaTop + (areaHeight / 2 - (blockHeight + bannerHeight + 3) / 2);
        drawImage(bannerId, 160, bannerY);
        drawImage(badgeId, badgeX + 160, bannerY + badgeY);
        int gaugeY = bannerY + bannerHeight + 3;
        int wins;
        int winValue = (wins = winPercents[0]) << 16;
        int hundred = 100;
        // Both gauges are 136 pixels wide, one starting at x 160 and the other at x 24, so
        // together they span 24 to 296 and meet at the centre.
        drawGauge(160, gaugeY, 136, 1, fixedRatio(winValue, 100 << 16), 14, 2, -1);
        int losses;
        int lossValue = (losses = winPercents[1]) << 16;
        int hundredB = 100;
        drawGauge(24, gaugeY, 136, 1, fixedRatio(lossValue, 100 << 16), 29, 0, -1);
        int labelY = gaugeY + barHeights[1] + 3;
        // Each label is aligned to the outer end of its gauge: 461 at x 296 and 462 at x 24.
        Resources.drawTextAligned(296, labelY, getText(461), 0, 24);
        Resources.drawTextAligned(24, labelY, getText(462), 0, 20);
        if (checkSoftKeys(-1, 0) == 0) {
            changeState(6, 0, 3);
        }
        finishFrame();
    }

    private static void initResults() {
        // exitResults unloads the same group, so these two calls must stay matched.
        loadImageGroup(3517, 18);
        resultTimer = 0;
    }

    private static void exitResults() {
        unloadImageGroup(3517, 18);
    }

    private static void initVersus(int mode) {
        // Mode 1 skips the character, tween and music setup and only loads images and resets
        // units.
        if (mode != 1) {
            // Finds the slot for heroType. If none matches, characterSlot keeps its earlier value.
            for (int slot = 0; slot < characterTypes.length; slot++) {
                if (characterTypes[slot] == heroType) {
                    characterSlot = slot;
                    break;
                }
            }
            int widest = 0;
            int index = characterNameIds.length;
            while (--index >= 0) {
                int width;
                if ((width = Resources.getTextWidth(getText(characterNameIds[index]), 0)) > widest) {
                    widest = width;
                }
            }
            // The name column is the widest character name plus 12 pixels.
            nameColumnWidth = (short) (widest + 12);
            // Tweens are created only once, so later calls keep the existing tweens and their
            // first starting offsets.
            if (leftTween == null) {
                leftTween = new Tween(leftOffsets[characterSlot], 5);
            }
            if (rightTween == null) {
                rightTween = new Tween(rightOffsets[characterSlot], 5);
            }
            rightDone = false;
            leftDone = false;
            // Worlds 0, 1 and 2 play music 15, 16 and 17; any other world plays none.
            switch (getWorld()) {
                case 0:
                    playMusic(15, 2, 1000);
                    break;
                case 1:
                    playMusic(16, 2, 1000);
                    break;
                case 2:
                    playMusic(17, 2, 1000);
                    break;
                default:
                    break;
            }
        }
        loadImageGroup(2982, 16);
        resetUnits();
        Unit unit;
        (unit = units[0]).setDirection(-1, 0);
        unit.setState(0);
        requestRepaint();
    }

    private static void exitVersus() {
        releaseScreen();
    }
}

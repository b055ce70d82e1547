/*
 * Runs a game canvas whose quest progress lives in static tables indexed by quest number, step and
 * cell. refreshAvailable lists the unfinished quests whose conditions hold, and tryActivate starts
 * one whose id matches. During a quest, buildActions and fireTriggers test player input against
 * the active cells of the current step, and advanceStep records the chosen option and, on the last
 * step, sets the quest's bit in completedMask for updateBonuses to check. Nearly every quest
 * method reads currentQuest and currentStep, which are -1 while no quest runs. The rest are 16.16
 * fixed-point helpers for frame timing, isometric projection, easing and progress bars, plus
 * direction math and a small menu list.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field and method shown is static, so all callers share one set of quest, timing and menu
 * state.
 */
public final class Device extends GameCanvas implements Runnable {

    private static int pendingScreen = 0;

    public static int gameState = 0;

    private static int loadProgress = 0;

    // key codes accepted for each action
    private static short[][] categoryIcons = {{53, 103, -6, -5, 71}, {48, 109, 77}, {-7}, {52, 102, -3, 70}, {54, 104, -4, 72},
            {50, 116, -1, 84}, {56, 98, -2, 66, 78}, {49, 114, 82}, {51, 121, 89}, {55, 118, 86}, {57, 110, 78}};

    public static Graphics graphics;

    private static int scrollX;

    private static int scrollY;

    private static boolean paused = false;

    private static final int[][] touchPoints = {new int[0], new int[0]};

    private static boolean keyHeld;

    private static int keyState = 0;

    private static int cameraX;

    private static int cameraY;

    private static boolean soundEnabled;

    private static long lastTick;

    public static byte[] saveBuffer;

    public static byte currentLevel;

    public static byte currentArea;

    private static short[] tileIds = {154, 155, 156, 157, 158, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 203, 204, 205, 168,
            169, 170, 171, 172, -1, -1, -1};

    private static boolean bonusNoticeEnabled = true;

    private static boolean bonusNoticePending = false;

    private static short currentBonusScale = 24;

    /**
     * bonusIds, bonusRequirements, bonusModes, bonusActionArgs, bonusActionValues and bonusScales
     * are parallel arrays indexed by bonus slot; updateBonuses grants slot i once every quest
     * listed in bonusRequirements[i] is completed, e.g. slot 2 needs quests 25 and 26.
     */
    private static byte[] bonusIds = {1, 2, 3, 4};

    private static int[][] bonusRequirements = {{7, 11}, {13, 14, 16, 17, 19, 20, 22, 23}, {25, 26}, {28, 29}};

    /**
     * -1 means the bonus queues its action without calling setMode.
     */
    private static int[] bonusModes = {-1, 6, -1, -1};

    private static int[] bonusActionArgs = {9, 0, 0, 0};

    private static int[] bonusActionValues = {-1000, -1, 0, 0};

    private static short[] bonusScales = {63, 127, -1, -1};

    /**
     * Per-quest id that tryActivate and buildActions compare against, and that refreshAvailable
     * registers in object group 3 for each available quest.
     */
    private static short[] bgTilesA;

    /**
     * Per-quest jump target handed to eventSink.tryJump when the quest starts.
     */
    private static short[] bgTilesB;

    /**
     * Per-quest step count; advanceStep finishes the quest once currentStep reaches it.
     */
    private static byte[] bgAttrs;

    /**
     * Per-quest value returned as the middle element of buildActions' triple while no quest runs.
     */
    private static short[] fgTilesA;

    /**
     * Per-quest text id list that buildLabel turns into the first entry of getStepLabels.
     */
    private static short[][] levelRoutes;

    /**
     * Bit v set means quest v must be completed before this quest becomes available.
     */
    private static int[] prerequisiteMasks;

    /**
     * Besides the bits listed in variantMasks, bit 24 ties availability to a variant quest being
     * completed, bit 26 requires scoreTotals[0] > scoreTotals[1] and bit 25 requires the opposite.
     */
    private static int[] conditionMasks;

    /**
     * [quest][step] text id list for the label of the step in progress.
     */
    private static short[][][] stageLayouts;

    /**
     * [quest][step][cell] whether a cell takes part in matching; setActiveFlag changes the current
     * step's cells.
     */
    private static boolean[][][] cellFlagGrid;

    /**
     * [quest][step][cell] cell kind (0, 1 or 2), which selects how pathTable entries are read.
     */
    private static byte[][][] spawnTable;

    /**
     * [quest][step][cell] parameter list of a cell; its meaning depends on the cell kind.
     */
    private static short[][][][] pathTable;

    /**
     * [quest][step][cell] jump target fired by fireTriggers, or -1 for none.
     */
    private static short[][][] stageExtra;

    /**
     * [quest][step][choice] text id list describing the chosen option in the quest log.
     */
    private static short[][][][] stageData;

    /**
     * [quest][step][choice] jump target taken by advanceStep.
     */
    private static short[][][] stageRows;

    /**
     * [quest][step][choice] true when picking that option ends the quest at once.
     */
    private static boolean[][][] stageRowFlags;

    /**
     * One bit per quest number, set by advanceStep when the quest finishes.
     */
    private static int completedMask;

    /**
     * [quest][step] index of the option chosen at each step; -2 marks where an early-ending quest
     * stopped.
     */
    private static byte[][] choiceState;

    /**
     * Quest numbers currently offered, packed from slot 0 and padded with -1.
     */
    private static byte[] availableIds;

    /**
     * Flat (code, argument) pairs built by buildActions and scanned by getActionArg.
     */
    private static int[] actionCodes;

    private static int currentQuest = -1;

    /**
     * Kept so getStepLabels can show a just-finished quest once after currentQuest returns to -1.
     */
    private static int lastQuest = -1;

    private static int currentStep;

    /**
     * One-shot flag consumed by getStepLabels.
     */
    private static boolean showCompleted;

    private static boolean flagsChanged;

    /**
     * Parallel arrays: variant v applies when getFlag(0, 4) equals variantValues[v],
     * conditionMasks bit variantMasks[v] restricts a quest to that variant, and variantQuests[v]
     * is the quest whose completion unlocks bit-24 quests.
     */
    private static int[] variantValues = {0, 1, 2, 3};

    private static int[] variantMasks = {1073741824, 268435456, 536870912, 134217728};

    private static int[] variantQuests = {0, 3, 1, 2};

    /**
     * Milliseconds between the last two frames, clamped to 12..200 by updateFrameTiming.
     */
    private static int frameDelta = 40;

    public static int frameScale;

    private static long lastFrameTime;

    /**
     * Parallel per-timer arrays; resetCounters rewinds them and releaseTimers drops them.
     */
    private static int[] timerTargets;

    private static int[] timerValues;

    private static int[] timerCounts;

    private static int timerCount;

    /**
     * Pixel output of setPosition and setOffsetFromCamera.
     */
    public static short screenX;

    public static short screenY;

    /**
     * Bar thickness in pixels, selected by drawProgressBar's offsetIdx.
     */
    private static final int[] barOffsets = {12, 18};

    /**
     * Index 3 is the bar background; the other entries are fill colors picked by colorIdx.
     */
    private static final int[] barColors = {16386839, 127128, 54015, 10121262};

    private static int menuSelection;

    private static int menuCount;

    /**
     * Parallel to menuItems; -1 means the item has no icon.
     */
    private static int[] menuIcons = new int[32];

    private static int[] menuIconIds = {3348, 3362, 3360};

    private static boolean menuEnabled = true;

    private static short[] menuItems = new short[32];

    /**
     * -2 means the menu offers no cancel.
     */
    private static int menuCancelValue = -2;

    public static byte languageId;

    /**
     * Row 0 is read for its sign and row 1 only for being positive, by getDirectionState.
     */
    private static short[][] directionStates;

    /**
     * Two totals compared by the bit-25 and bit-26 quest conditions.
     */
    private static int[] scoreTotals;

    public static short[] itemCounts;

    public static int score;

    public static byte[] optionValues;

    public static byte optionSound;

    public static byte optionMusic;

    public static byte optionVibrate;

    public static byte optionSpeed;

    public static byte optionHints;

    public static byte optionControls;

    public static byte optionDisplay;

    public static byte optionLanguage;

    private static EventSink eventSink;

    public static EventSink[] eventSinks;

    public static short[] loadedIds;

    public static short[][] animationFrames;

    public static int playerMoney;

    private static int[] sinTable;

    private static int[] cosTable;

    /**
     * Walks the current step's active cells whose kind equals type and jumps eventSink to a cell's
     * stageExtra target on a match. Kind 0 needs arr[1] == target and arr[0] == x; kind 1 compares
     * x and y, and for subtypes 4 and 1 also durability with 0 as a wildcard; kind 2 fires once x
     * reaches arr[2], e.g. arr[2] = 5 fires for x = 7 but not x = 4. Nothing happens when no quest
     * runs or x is 12.
     */
    public static void fireTriggers(int type, int target, int x, int y, int durability) {
        if (currentQuest != -1 && x != 12) {
            int len = cellFlagGrid[currentQuest][currentStep].length;

            for (int i = 0; i < len; ++i) {
                if (cellFlagGrid[currentQuest][currentStep][i] && spawnTable[currentQuest][currentStep][i] == type) {
                    short[] arr = pathTable[currentQuest][currentStep][i];
                    int val = stageExtra[currentQuest][currentStep][i];
                    boolean matches = false;
                    switch (type) {
                        case 0 -> matches = arr[1] == target && arr[0] == x;
                        case 1 -> {
                            if (arr[0] == 4 || arr[0] == 1) {
                                matches = arr[0] == x && arr[1] == y && (arr[2] == durability || arr[2] == 0);
                            } else {
                                matches = arr[0] == x && arr[1] == y;
                            }
                        }
                        case 2 -> matches = arr[1] == target && arr[2] <= x;
                    }

                    // A matched cell with target -1 does nothing, and every matching cell jumps,
                    // so one call can fire several targets.
                    if (val != -1 && matches) {
                        eventSink.tryJump(val);
                    }
                }
            }
        }
    }

    /**
     * Starts every offered quest whose bgTilesA entry equals id: step 0, placement of its step
     * objects, then the quest's start jump. Returns true when a start jump succeeded. The scan
     * stops at the first -1 slot, where it returns false directly.
     */
    public static boolean tryActivate(int id) {
        playEffect(4);
        boolean ok = false;
        int i = 0;

        while (i < availableIds.length) {
            if (availableIds[i] != -1) {
                if (bgTilesA[availableIds[i]] == id) {
                    currentQuest = availableIds[i];
                    currentStep = 0;
                    // Objects for step 0 must be placed before the jump runs.
                    runCurrentEffects();
                    if (eventSink.tryJump(bgTilesB[currentQuest])) {
                        ok = true;
                    }
                    enterScreen(4, -1, -1);
                    // With currentQuest now set, refreshAvailable clears every slot to -1 and adds
                    // none back.
                    refreshAvailable();
                }

                ++i;
            } else {
                return false;
            }
        }

        return ok;
    }

    /**
     * While no quest runs, returns {12, fgTilesA[quest], 0} for the first offered quest whose
     * bgTilesA equals id, or null. During a quest, returns triples for kind-0 cells that pass
     * hasFlag(arr[0], 1), padded with -1, and writes the other kind-0 cells and the kind-1 cells
     * into actionCodes as (code, argument) pairs for getActionArg.
     */
    private static int[] buildActions(int id) {
        // Cleared first so getActionArg returns -1 while no quest runs.
        actionCodes = null;
        if (currentQuest == -1) {
            for (int slot = 0; slot < availableIds.length && availableIds[slot] != -1; ++slot) {
                if (availableIds[slot] != -1 && bgTilesA[availableIds[slot]] == id) {
                    return new int[]{12, fgTilesA[availableIds[slot]], 0};
                }
            }

            return null;
        } else {
            int count = spawnTable[currentQuest][currentStep].length;
            int[] result = new int[count * 3];
            clearInts(result, -1);
            actionCodes = new int[count << 1];
            clearInts(actionCodes, -1);
            int iter = 0;
            int codeIndex = 0;

            for (int i = 0; i < count; ++i) {
                if (cellFlagGrid[currentQuest][currentStep][i]) {
                    short[] arr = pathTable[currentQuest][currentStep][i];
                    if (spawnTable[currentQuest][currentStep][i] == 0) {
                        short routeTarget;
                        // Route target 0 is a wildcard only for ids below 21: id 5 matches a cell
                        // with target 0, id 30 only one with target 30.
                        if ((routeTarget = arr[1]) == id || (id < 21 && routeTarget == 0)) {
                            if (hasFlag(arr[0], 1)) {
                                result[iter] = arr[0];
                                result[iter + 1] = arr[2];
                                result[iter + 2] = arr[3];
                                iter += 3;
                            } else {
                                actionCodes[codeIndex] = arr[0];
                                actionCodes[codeIndex + 1] = arr[3];
                                codeIndex += 2;
                            }
                        }
                    } else if (spawnTable[currentQuest][currentStep][i] == 1) {
                        // Kind-1 subtypes map to fixed action codes; subtypes 1 and 4 also need
                        // target equal to id or 0, otherwise no pair is written and codeIndex
                        // stays put.
                        short type = arr[0];
                        short target = arr[2];
                        boolean ok = true;
                        switch (type) {
                            case 0 -> actionCodes[codeIndex] = 31;
                            case 1 -> {
                                if (target == id || target == 0) {
                                    actionCodes[codeIndex] = 49;
                                } else {
                                    ok = false;
                                }
                            }
                            case 2 -> actionCodes[codeIndex] = 50;
                            case 3 -> actionCodes[codeIndex] = 32;
                            case 4 -> {
                                if (target == id || target == 0) {
                                    actionCodes[codeIndex] = 80;
                                } else {
                                    ok = false;
                                }
                            }
                        }

                        if (ok) {
                            // Kind-1 pairs always carry argument 0.
                            actionCodes[codeIndex + 1] = 0;
                            codeIndex += 2;
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * Returns the argument of the first pair whose code matches, or -1 when there is no match or
     * no pair list.
     */
    private static byte getActionArg(int code) {
        if (actionCodes != null) {
            for (int i = 0; i < actionCodes.length; i += 2) {
                if (actionCodes[i] == code) {
                    return (byte) actionCodes[i + 1];
                }
            }
        }

        return -1;
    }

    /**
     * Rebuilds availableIds and the group-3 objects from scratch; while a quest runs both stay
     * empty. Each unfinished quest 0..29 is offered when a variant bit in its conditionMasks
     * matches getFlag(0, 4), or, with bit 24 and no variant bits, when the current variant's quest
     * is completed, or otherwise when all its prerequisite quests are completed. The score bits
     * can still veto it afterwards.
     */
    private static void refreshAvailable() {
        for (int slot = 0; slot < availableIds.length; ++slot) {
            availableIds[slot] = -1;
        }

        removeObject(-1000, 3);
        if (currentQuest != -1) {
            return;
        }
        int count = 0;

        for (int quest = 0; quest < 30; ++quest) {
            boolean available = false;
            boolean unconditional = true;
            if (!isCompleted(quest)) {
                int v = 0;

                while (true) {
                    if (v < variantValues.length) {
                        // Variant bits not set for this quest are skipped; any set one makes the
                        // quest conditional.
                        if ((conditionMasks[quest] & variantMasks[v]) <= 0) {
                            ++v;
                            continue;
                        }

                        unconditional = false;
                        if (getFlag(0, 4) != variantValues[v]) {
                            ++v;
                            continue;
                        }

                        available = true;
                    }
                    break;
                }

                if (unconditional && (conditionMasks[quest] & 16777216) > 0) {
                    for (v = 0; v < variantValues.length; ++v) {
                        // For bit-24 quests, unconditional turns false as soon as this loop runs,
                        // so their prerequisite masks are not checked.
                        unconditional = false;
                        if (getFlag(0, 4) == variantValues[v] && isCompleted(variantQuests[v])) {
                            available = true;
                            break;
                        }
                    }
                }

                if (unconditional) {
                    available = true;

                    // Each set bit v of prerequisiteMasks[quest] names a quest that must be
                    // completed, e.g. mask 5 needs quests 0 and 2.
                    for (v = 0; v < 30; ++v) {
                        if (v < 32) {
                            if ((prerequisiteMasks[quest] & 1 << v) > 0 && !isCompleted(v)) {
                                available = false;
                                break;
                            }
                        } else {
                            v -= 32;
                            if ((conditionMasks[quest] & 1 << v) > 0 && !isCompleted(v)) {
                                available = false;
                                break;
                            }
                        }
                    }
                }

                // The score conditions run last, so they override any earlier result.
                if ((conditionMasks[quest] & 67108864) != 0 && scoreTotals[0] <= scoreTotals[1]) {
                    available = false;
                }

                if ((conditionMasks[quest] & 33554432) != 0 && scoreTotals[0] > scoreTotals[1]) {
                    available = false;
                }

                if (available) {
                    availableIds[count] = (byte) quest;
                    ++count;
                    addObject(bgTilesA[quest], 3, -1);
                    // Filling the last slot stops the scan, so later quests are not offered.
                    if (count >= availableIds.length) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only quests 0 to 30 can test true, because bit 31 gives a negative value that fails the > 0
     * test.
     */
    private static boolean isCompleted(int quest) {
        return (completedMask & (1 << quest)) > 0;
    }

    /**
     * Rebuilds object group 2 from the current step's active cells: the target of kind-0 cells, of
     * kind-2 cells with mode 0, and the arr[2] value of kind-1 subtype-4 cells. Clearing the group
     * first keeps the previous step's objects from lingering.
     */
    private static void runCurrentEffects() {
        if (currentQuest != -1 && currentStep != -1) {
            removeObject(-1000, 2);
            boolean[] active = cellFlagGrid[currentQuest][currentStep];
            short[][] paths = pathTable[currentQuest][currentStep];

            for (int i = 0; i < active.length; ++i) {
                if (active[i]) {
                    byte kind;
                    if ((kind = spawnTable[currentQuest][currentStep][i]) == 0) {
                        addObject(paths[i][1], 2, -1);
                    } else if (kind == 2) {
                        short mode = paths[i][0];
                        short target = paths[i][1];
                        if (mode == 0) {
                            addObject(target, 2, -1);
                        }
                    } else if (kind == 1 && paths[i][0] == 4) {
                        addObject(paths[i][2], 2, -1);
                    }
                }
            }
        }
    }

    /**
     * Records option i for the current step, jumps to its stageRows target and advances. The quest
     * finishes when the new step equals bgAttrs or the option is flagged as ending; e.g. with
     * bgAttrs 3, a choice made at step 2 moves currentStep to 3 and finishes. Returns whether the
     * jump succeeded.
     */
    public static boolean advanceStep(int i) {
        playEffect(4);
        boolean flag = false;
        boolean yes = stageRowFlags[currentQuest][currentStep][i];
        choiceState[currentQuest][currentStep] = (byte) i;
        int index = stageRows[currentQuest][currentStep][i];

        // Incrementing before the -2 write puts the end marker in the slot after the recorded
        // choice, where getStepLabels stops.
        ++currentStep;
        if (eventSink.tryJump(index)) {
            flag = true;
        }

        if (yes) {
            choiceState[currentQuest][currentStep] = -2;
        }

        if (currentStep < bgAttrs[currentQuest] && !yes) {
            runCurrentEffects();
            enterScreen(4, -1, 1);
        } else {
            removeObject(-1000, 2);
            playEffect(6);
            // The completion bit is set before refreshAvailable and updateBonuses so that
            // dependent quests and bonus requirements already count this quest.
            completedMask |= (1 << currentQuest);
            lastQuest = currentQuest;
            currentQuest = -1;
            currentStep = -1;
            showCompleted = true;
            refreshAvailable();
            updateBonuses(true);
            enterScreen(4, -1, 1);
        }

        return flag;
    }

    /**
     * Grants every bonus not yet owned whose required quests are all completed: it sets
     * currentBonusScale, calls setMode unless the mode is -1, then queues the bonus action. When
     * notify is set and notices are enabled, the notice is flagged even if nothing was granted.
     */
    private static void updateBonuses(boolean notify) {
        for (int i = 0; i < bonusIds.length; ++i) {
            if (!hasBonus(bonusIds[i])) {
                boolean met = true;

                for (int j = 0; j < bonusRequirements[i].length; ++j) {
                    if (!isCompleted(bonusRequirements[i][j])) {
                        met = false;
                    }
                }

                if (met) {
                    currentBonusScale = bonusScales[i];
                    if (bonusModes[i] != -1) {
                        setMode(bonusModes[i]);
                    }

                    queueAction(bonusIds[i], bonusActionArgs[i], bonusActionValues[i], 0);
                }
            }
        }

        if (notify && bonusNoticeEnabled) {
            bonusNoticePending = true;
        }
    }

    /**
     * Needs a running quest, since it indexes with currentQuest and currentStep.
     */
    public static void setActiveFlag(int index, boolean value) {
        cellFlagGrid[currentQuest][currentStep][index] = value;
        flagsChanged = true;
    }

    /**
     * Only a quest value of -1 while no completion is being shown yields the current step's text,
     * or text 329 when no step text applies; any other case gives text 328.
     */
    private static TextLabel getStepLabel(int quest) {
        if (quest == -1 && !showCompleted) {
            return currentQuest != -1 && currentStep != -1 && currentStep < stageLayouts[currentQuest].length
                    ? buildLabel(stageLayouts[currentQuest][currentStep])
                    : TextFactory.newText(329);
        } else {
            return TextFactory.newText(328);
        }
    }

    /**
     * Chooses the quest to describe: the one given, else the just-finished quest once (clearing
     * showCompleted), else the running one, else the single text 330. Entry 0 is the quest title,
     * and each later entry describes the option chosen at one step. Entries past the running
     * quest's current step, or after a -2 marker, stay null; e.g. at step 2 only entries 1 and 2
     * are filled.
     */
    private static TextLabel[] getStepLabels(int quest) {
        int target;
        if (quest == -1) {
            if (showCompleted) {
                showCompleted = false;
                target = lastQuest;
            } else {
                if (currentQuest == -1) {
                    return new TextLabel[]{TextFactory.newText(330)};
                }

                target = currentQuest;
            }
        } else {
            target = quest;
        }

        TextLabel[] labels;
        (labels = new TextLabel[stageData[target].length + 1])[0] = buildLabel(levelRoutes[target]);

        for (int i = 1; i < labels.length; ++i) {
            if (currentQuest != -1 && i > currentStep && currentQuest == target) {
                break;
            }

            byte choice;
            if ((choice = choiceState[target][i - 1]) == -2) {
                break;
            }

            labels[i] = buildLabel(stageData[target][i - 1][choice]);
        }

        return labels;
    }

    // first id is the template, the rest are its arguments
    private static TextLabel buildLabel(short[] ids) {
        int argCount;
        if ((argCount = ids.length - 1) > 0) {
            TextLabel template = TextFactory.newText(ids[0]);
            TextLabel[] args = new TextLabel[argCount];

            int i;
            for (i = 0; i < argCount; ++i) {
                args[i] = TextFactory.newText(ids[i + 1]);
            }

            TextLabel label = TextFactory.formatTemplate(template, args);

            for (i = 0; i < argCount; ++i) {
                args[i] = null;
            }

            return label;
        } else {
            return TextFactory.newText(ids[0]);
        }
    }

    /**
     * Backdates lastFrameTime by 24 ms so the first updateFrameTiming sees a real gap, and
     * restores the 40 ms default.
     */
    private static void resetFrameTimer() {
        lastFrameTime = System.currentTimeMillis() - 24L;
        frameDelta = 40;
        frameScale = fixedMul(40 << 16, 65);
    }

    /**
     * Measures the time since the last call and clamps it, e.g. 5 ms becomes 12 and a 500 ms stall
     * becomes 200, so frameScale stays within a fixed range.
     */
    private static void updateFrameTiming() {
        long now;
        int elapsed;
        if ((elapsed = (int) ((now = System.currentTimeMillis()) - lastFrameTime)) < 12) {
            elapsed = 12;
        } else if (elapsed > 200) {
            elapsed = 200;
        }

        lastFrameTime = now;
        frameDelta = elapsed;
        frameScale = fixedMul(elapsed << 16, 65);
    }

    public static void onIdle() {
    }

    public static int getZeroCount() {
        return 0;
    }

    // always fills with -1
    private static void clearInts(int[] values, int unused) {
        int index = values.length;

        while (--index >= 0) {
            values[index] = -1;
        }
    }

    private static void fillBytes(byte[] values, int value) {
        int index = values.length;

        while (--index >= 0) {
            values[index] = (byte) value;
        }
    }

    /**
     * Only the first count entries are searched, from the end, so count must not exceed
     * values.length.
     */
    private static int lastIndexOf(int value, short[] values, int count) {
        int index = count;

        while (--index >= 0) {
            if (values[index] == value) {
                return index;
            }
        }

        return -1;
    }

    /**
     * With timerCounts null only timerCount resets; otherwise timerValues must be at least as long
     * as timerCounts.
     */
    private static void resetCounters() {
        timerCount = 0;
        if (timerCounts != null) {
            for (int index = 0; index < timerCounts.length; ++index) {
                timerValues[index] = -131072000;
                timerCounts[index] = 0;
            }
        }
    }

    /**
     * Frees resources 11500 onward first, then drops the arrays, so resetCounters afterwards only
     * zeroes timerCount.
     */
    private static void releaseTimers() {
        unloadRange(11500, 20);
        timerCounts = null;
        timerTargets = null;
        timerValues = null;
        requestGc();
    }

    // isometric projection of map coordinates, relative to the camera
    private static void setOffsetFromCamera(int x, int y) {
        int projectedX = fixedMul(fixedMul(x - y, 58617), 1172343);
        int projectedY = fixedMul(fixedMul(x + y, 29308), 1172343);
        screenX = (short) (8 + (projectedX - cameraX >> 16));
        screenY = (short) (4 + (projectedY - cameraY >> 16));
    }

    /**
     * Same projection as setOffsetFromCamera but ignores the camera, giving positions relative to
     * the map origin.
     */
    public static void setPosition(int x, int y) {
        int projectedX = fixedMul(fixedMul(x - y, 58617), 1172343);
        int projectedY = fixedMul(fixedMul(x + y, 29308), 1172343);
        screenX = (short) (8 + (projectedX >> 16));
        screenY = (short) (4 + (projectedY >> 16));
    }

    /**
     * All ids are unloaded, in reverse, before any is loaded again.
     */
    private static void reloadResources(short[] ids) {
        for (int index = ids.length; --index >= 0; ) {
            unloadResource(ids[index]);
        }

        for (int index = 0; index < ids.length; ++index) {
            loadResource(ids[index]);
        }
    }

    /**
     * Frames at or past the ends return the endpoints exactly. Table indexes run 0..89 for cases 1
     * and 2, 0..179 for case 3 and 90..269 for case 4, so the tables must cover those ranges.
     * Cases 1 to 4 multiply (to - from) by a 16.16 weight, so that difference must stay small
     * enough for the product to fit in an int. An unknown easing returns -1.
     */
    private static int interpolate(int easing, int from, int to, int frame, int totalFrames) {
        if (frame >= totalFrames) {
            return to;
        }

        if (frame <= 0) {
            return from;
        }

        switch (easing) {
            // linear
            case 0:
                // E.g. from 0 to 100 at frame 1 of 4 gives 25.
                return from + (to - from) * frame / totalFrames;

            case 1: {
                int idx = frame * 90 / totalFrames;
                return from + ((to - from) * (65536 - sinTable[idx]) >> 16);
            }

            case 2: {
                int idx = frame * 90 / totalFrames;
                return from + ((to - from) * cosTable[idx] >> 16);
            }

            case 3: {
                int idx = frame * 180 / totalFrames;
                if (idx < 90) {
                    return from + ((to - from) * (cosTable[idx] / 2) >> 16);
                }

                return from + ((to - from) * (65536 - cosTable[idx] / 2) >> 16);
            }

            case 4: {
                int idx = 90 + frame * 180 / totalFrames;
                return from + ((to - from) * (32768 - cosTable[idx] / 2) >> 16);
            }

            default:
                return -1;
        }
    }

    // moves a 16.16 value a fraction (speed / 256) of the way to the target, snapping when closer than 1.0
    private static int stepTowards(int current, int target, int speed, int minDiff) {
        if (current != target) {
            int diff = target - current;
            if (Math.abs(diff) < 65536) {
                return target;
            }

            int move = diff * speed >> 8;
            if (move == 0) {
                move = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
            } else if ((diff > 0 && current + move > target) || (diff < 0 && current + move < target)) {
                move = diff;
            }

            current += move;
        }

        return current;
    }

    /**
     * Draws the background, then a fill for value against 100 << 16, e.g. 50 << 16 fills half.
     * Flag 0x20 makes the bar vertical by swapping length and thickness. Flag 0x10 reverses the
     * fill, so horizontal bars fill from the right and vertical ones from the top instead of the
     * bottom. Bits 1, 2, 4 and 8 draw the left, right, top and bottom edges. Text is drawn only on
     * horizontal bars.
     */
    private static void drawProgressBar(int x, int y, int barWidth, int offsetIdx, int value, int flags, int colorIdx, int y2) {
        int barH = barOffsets[offsetIdx];
        int barW = barWidth;
        if ((flags & 0x20) > 0) {
            barW = barH;
            barH = barWidth;
        }

        graphics.setColor(barColors[3]);
        fillRect(x, y, barW, barH);

        graphics.setColor(barColors[colorIdx]);
        int ratio = fixedDiv(value, 100 << 16);
        if ((flags & 0x20) > 0) {
            int fillH = fixedMul(barH << 16, ratio) >> 16;
            if ((flags & 0x10) > 0) {
                fillRect(x, y, barW, fillH);
            } else {
                fillRect(x, y + barH - fillH, barW, fillH);
            }
        } else {
            int fillW = fixedMul(barW << 16, ratio) >> 16;
            if ((flags & 0x10) > 0) {
                fillRect(x + barW - fillW, y, fillW, barH);
            } else {
                fillRect(x, y, fillW, barH);
            }
        }

        graphics.setColor(0);
        if ((flags & 1) > 0) {
            drawLine(x, y, x, y + barH);
        }

        if ((flags & 2) > 0) {
            drawLine(x + barW, y, x + barW, y + barH);
        }

        if ((flags & 4) > 0) {
            drawLine(x, y, x + barW, y);
        }

        if ((flags & 8) > 0) {
            drawLine(x, y + barH, x + barW + 1, y + barH);
        }

        if (y2 != -1 && (flags & 0x20) == 0) {
            drawValueText(x + 3, y, barW - 3, barH, y2, 1);
        }
    }

    /**
     * Restores the previous color, so callers keep their drawing state.
     */
    private static void drawSeparator(int y) {
        int color = graphics.getColor();
        graphics.setColor(14269252);
        drawLine(24, y, 297, y);
        graphics.setColor(color);
    }

    /**
     * With negOnly, returns 1 when row 1 is positive and 3 otherwise; without it, returns 2 for
     * zero, 1 for positive and 0 for negative.
     */
    private static int getDirectionState(int index, boolean negOnly) {
        if (negOnly) {
            if (directionStates[1][index] > 0) {
                return 1;
            }
        } else {
            if (directionStates[0][index] == 0 || directionStates[0][index] == 0) {
                return 2;
            }

            if (directionStates[0][index] > 0) {
                return 1;
            }

            if (directionStates[0][index] < 0) {
                return 0;
            }
        }

        return 3;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Both products are taken in 64 bits before the shift, so two 16.16 vectors give a 16.16
     * result without overflowing.
     */
    private static int dotProduct(int[] first, int[] second) {
        return (int) (((long) first[0] * (long) second[0] + (long) first[1] * (long) second[1]) >> 16);
    }

    /**
     * The >> 16 returns whole units rather than a 16.16 value.
     */
    private static int mulShift(int value, int numerator, int denominator) {
        return fixedMul(value, fixedDiv(numerator, denominator)) >> 16;
    }

    private static int scaleRatio(int value, int ratio) {
        return fixedDiv(fixedMul(value, 100 << 16), ratio);
    }

    public static final int randomBetween(int min, int max) {
        return nextRandom() % (max - min - 1) + min;
    }

    /**
     * All four edges count as inside.
     */
    public static final boolean isInside(int px, int py, int left, int top, int right, int bottom) {
        if (left <= px && px <= right && top <= py && py <= bottom) {
            return true;
        }
        return false;
    }

    // 0 = right, 1 = down, 2 = left, 3 = up
    public static byte directionTo(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy;
        if ((dy = y2 - y1) == 0) {
            if (dx > 0) {
                return 0;
            }
            return 2;
        }

        if (dx == 0) {
            if (dy > 0) {
                return 1;
            }
            return 3;
        }

        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            if (dx > 0) {
                return 0;
            }
            return 2;
        }

        if (dy > 0) {
            return 1;
        }
        return 3;
    }

    /**
     * The & 3 wraps, e.g. 3 becomes 1; rotateDirection also accepts negative turns, since -1 & 3
     * is 3.
     */
    public static final byte oppositeDirection(int direction) {
        return (byte) (direction + 2 & 3);
    }

    public static final byte rotateDirection(int direction, int turn) {
        return (byte) (direction + turn & 3);
    }

    /**
     * Covers the 320 by 240 screen with 32 by 24 tiles except inside the box, then draws the edge
     * pieces and corners. The box is clamped to the screen, and each edge piece is drawn only when
     * that edge lies inside the screen.
     */
    private static void drawFrame(int x, int y, int width, int height) {
        int top = Math.max(0, y);
        int bottom = Math.min(y + height, 240);
        int left = Math.max(0, x);
        int right = Math.min(x + width, 320);
        int tileLeft = x - 32;
        int tileTop = y - 24;

        for (int row = 0; row < 240; row += 24) {
            for (int col = 0; col < 320; col += 32) {
                if (row < tileTop || row > bottom || col < tileLeft || col > right) {
                    drawTile(3411, col, row);
                }
            }
        }

        for (int col = left; col < right; col += 24) {
            if (top > 0) {
                drawTile(3405, col, top);
            }
            if (bottom < 240) {
                drawTile(3406, col, bottom);
            }
        }

        for (int row = top; row < bottom; row += 24) {
            if (left > 0) {
                drawTile(3403, left, row);
            }
            if (right < 320) {
                drawTile(3404, right, row);
            }
        }

        drawTile(3407, left, top);
        drawTile(3408, right, top);
        drawTile(3409, left, bottom);
        drawTile(3410, right, bottom);
    }

    /**
     * Appends at menuCount, up to 32 items, the length of menuItems and menuIcons. A negative
     * iconIndex leaves the item without an icon; any addition clears the selection and lays the
     * menu out again.
     */
    private static void addMenuItem(int itemId, int iconIndex) {
        int index = menuCount;
        menuCount++;
        menuItems[index] = (short) itemId;
        menuIcons[index] = -1;
        if (iconIndex >= 0) {
            menuIcons[index] = menuIconIds[iconIndex];
        }
        menuSelection = -1;
        layoutMenu();
    }

    private static int getMenuCount() {
        return menuCount;
    }

    private static boolean isMenuEnabled() {
        return menuEnabled;
    }

    /**
     * Cancel is offered only after setMenuCancelValue stored a value other than -2.
     */
    private static int showMenu() {
        return selectFromMenu(menuItems, menuIcons, menuCancelValue != -2);
    }

    private static void setMenuCancelValue(int value) {
        menuCancelValue = value;
    }

    private static int getMenuSelection() {
        return menuSelection;
    }

    /**
     * Unused slots are marked -2 and cancel is switched off, so a new menu starts here before its
     * addMenuItem calls.
     */
    private static void resetMenu() {
        menuCount = 0;
        menuCancelValue = -2;
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = -2;
        }
        menuSelection = -1;
        clearMenuLayout();
    }

    private static void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
    }

}

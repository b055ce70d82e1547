/*
 * Models how one actor's actions change its relationship with other characters, and also keeps
 * per-slot character graphics, an indicator list, packed cell data and actor records, all in
 * static state. evaluateAction scores an action on a target from a reaction table, attribute
 * affinities, trait bands and a five-entry history that penalises repeats. It leaves the target,
 * score and previous level in statics, and applyAction then consumes and clears them, so the two
 * must be called in that order. applyAction turns the score into mood or bonus changes, resource
 * changes, a level-change event and an indicator. For characters, selectParts fills the slot's
 * part list, which loadCharacter then loads after building the slot's palette.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable 
{
    public static int counter = 0;
    public static Graphics graphics;
    private static int savedX;
    private static int savedY;
    private static boolean savedFlag;
    private static short[] shortBuffer;
    private static short[] spareShortBuffer;
    public static byte[] levelData;
    public static byte difficulty;
    public static byte currentMusic;
    public static int score;
    public static byte[] keyBuffer = new byte[16];
    public static byte mode;
    private static byte[][] altPaletteIndices;
    /**
     * Row 0 holds the mood value and row 1 the bonus value, indexed by target; changeStats clamps
     * mood to -100..150 and bonus to -1..150.
     */
    private static short[][] relationStats;
    private static byte[] basePaletteIndices;
    private static int[] traitValues;
    public static boolean[] flags;
    private static short[] actionIds;
    /**
     * Flattened table of nine entries per action, one per relation level, read at actionIndex * 9
     * + level.
     */
    private static byte[] actionReactions;
    private static short[] toggleActions;
    private static boolean[] bonusByLevel;
    private static byte[][] primaryAffinity;
    private static byte[][] secondaryAffinity;
    private static byte[][][] traitModifiers;
    private static byte[][] resourceEffects;
    private static short[] levelIcons;
    private static int[] moodThresholds;
    private static int[] bonusThresholds;
    /**
     * The history has five slots (the replacement loop only scans five); recentTimes holds each
     * slot's last currentTime, and recentActions keeps ten actions per slot with the newest at
     * index 0.
     */
    private static int[] recentTargets;
    private static int[] recentTimes;
    private static int[][] recentActions;
    private static int[] positiveIcons;
    private static int[] negativeIcons;
    private static int currentTarget;
    private static int currentAction;
    private static int previousLevel;
    private static boolean applyToBonus;
    private static int actionScore;
    private static int playerAttr2;
    private static int targetAttr2;
    private static int playerAttr3;
    private static int targetAttr3;
    private static int[] paletteSlots;
    /**
     * Slot 0 always holds character 0, slots 1 and 2 hold any other character, and -1 marks a free
     * slot.
     */
    private static byte[] characterSlots;
    /**
     * Three shorts per cell: a packed word read by the getCell* accessors, then the two position
     * values returned by getCellPosition.
     */
    private static short[] cellData;
    /**
     * Shared result buffer of getCellPosition, overwritten by every call.
     */
    private static short[] pairBuffer;
    public static Animation[] sprites;
    private static int[] paletteColors;
    /**
     * The indicator arrays from here on are parallel, 25 entries each; an owner of -1 marks an
     * empty slot.
     */
    private static final short[] indicatorAnimationIds;
    private static short[] indicatorOwners;
    private static Animation[] indicatorAnimations;
    private static byte[] indicatorTypes;
    private static short[] indicatorOffsetsX;
    private static short[] indicatorTimers;
    private static Picture[] indicatorImages;
    private static short[][][] partResources;
    private static short[] sharedPartResources;
    private static short[][][] extraPartResources;
    private static int[][][] partSelections;
    /**
     * Per character slot: entry 0 is set to 1 by selectParts, and entries 1..11 hold the first
     * resource id of parts 0..10, or -1 when the part is absent.
     */
    private static short[][] loadedParts;
    public static short[] indexTable;
    public static short[] partResourceCounts;
    public static int actorCount;
    private static short[] actorFlags;
    private static short[] actorOrientation;
    public static int[] actorX;
    public static int[] actorY;
    public static short[] markerX;
    public static short[] markerY;
    private static short[] actorSizes;
    private static short[] actorDataOffsets;
    /**
     * Negative entries are free; compactPending keeps the valid ids packed at the front.
     */
    private static short[] pendingIds;
    private static short[] actorData;
    public static short[] typeData;
    public static short[] typeDataOffsets;
    public static Actor[] actors;
    public static byte[] typeCodes;
    public static byte gameState;
    public static byte subState;
    public static byte menuState;
    public static short[] valueTable;
    public static short[][] valueTables;
    /**
     * Timestamp written into recentTimes, so the oldest history slot is the one replaced.
     */
    private static int currentTime;

    // Scores an action towards a target; returns true when the score was not altered by repetition.
    public static boolean evaluateAction(int target, int action) {
        // Index 0 is the one whose attributes are read as the player's below; target 0 changes no
        // state at all.
        if (target == 0) {
            return true;
        }
        // Kept in statics because applyAction reads them afterwards instead of taking parameters.
        currentTarget = target;
        currentAction = action;
        playerAttr2 = getAttribute(0, 2);
        targetAttr2 = getAttribute(currentTarget, 2);
        playerAttr3 = getAttribute(0, 3);
        targetAttr3 = getAttribute(currentTarget, 3);
        // previousLevel is kept so applyAction can tell whether the level changed; at level 0 both
        // stats are first zeroed.
        if ((previousLevel = getRelationLevel(0, currentTarget)) == 0) {
            resetMood(currentTarget, 0);
            resetBonus(currentTarget, 0);
        }
        int actionIndex = -1;
        // Searching backwards means the last matching entry wins if an action id appears twice.
        for (int i = actionIds.length - 1; i >= 0; i--) {
            if (actionIds[i] == currentAction) {
                actionIndex = i;
                break;
            }
        }
        int baseScore;
        if (actionIndex == -1) {
            // An unknown action leaves actionScore at the sentinel -1000 and returns true before
            // any history or bonus handling.
            baseScore = -1000;
        } else {
            // For example, action index 2 at relation level 4 reads entry 22.
            baseScore = actionReactions[actionIndex * 9 + previousLevel];
        }
        actionScore = baseScore;
        if (baseScore == -1000) {
            return true;
        }
        // applyToBonus is only assigned for toggle actions; otherwise it keeps the false that
        // applyAction leaves behind.
        for (int i = 0; i < toggleActions.length; i++) {
            if (action == toggleActions[i]) {
                applyToBonus = bonusByLevel[previousLevel];
            }
        }
        // The two affinity tables are indexed in opposite orders: primary by target then player,
        // secondary by player then target.
        actionScore += primaryAffinity[targetAttr2][playerAttr2];
        actionScore += secondaryAffinity[playerAttr3][targetAttr3];
        // each trait value (0..100) falls into one of three bands
        int bandCount = 3;
        // The shifts put values into 16.16 form, and the band is the highest b with value above b
        // * 100/3. A trait of 50 passes 0 and 33.3 but not 66.7, giving band 1; a trait of 0
        // exceeds nothing and stays in band 0; 100 gives band 2.
        for (int i = 0; i < traitValues.length; i++) {
            int value = traitValues[i] << 16;
            int bandWidth = fixedDiv(100 << 16, bandCount << 16);
            int band = 0;
            for (int b = 0; b < bandCount; b++) {
                if (value > fixedMul(b << 16, bandWidth)) {
                    band = b;
                }
            }
            actionScore += traitModifiers[i][band][targetAttr3];
        }
        int newScore = actionScore;
        int slot = -1;
        // Finds the history slot already used by this target, if any.
        for (int i = recentTargets.length - 1; i >= 0; i--) {
            if (recentTargets[i] == currentTarget) {
                slot = i;
                break;
            }
        }
        if (slot != -1) {
            recentTimes[slot] = currentTime;
            // Shifts the history one place, dropping the action at index 9.
            for (int i = 9; i > 0; i--) {
                recentActions[slot][i] = recentActions[slot][i - 1];
            }
            recentActions[slot][0] = currentAction;
            boolean repeatedInRow = true;
            boolean repeatedOften = false;
            // Checking entries 1 and 2 means three identical actions in a row, counting the
            // current one, trigger the penalty.
            for (int i = 1; i < 3; i++) {
                if (recentActions[slot][i] != currentAction) {
                    repeatedInRow = false;
                    break;
                }
            }
            if (!repeatedInRow) {
                // The count starts at 1 for the current action, so six occurrences within the last
                // ten trigger the penalty.
                int count = 1;
                for (int i = 1; i < 10; i++) {
                    if (recentActions[slot][i] == currentAction && ++count >= 6) {
                        repeatedOften = true;
                        break;
                    }
                }
            }
            if (repeatedInRow || repeatedOften) {
                // A positive score flips sign (8 becomes -8) and any other is doubled (-3 becomes
                // -6); a zero score stays zero and counts as unchanged.
                if (newScore > 0) {
                    newScore = -newScore;
                } else {
                    newScore <<= 1;
                }
            }
        } else {
            // replace the least recently used entry
            int oldest = currentTime;
            // slot is still -1 here, so index 0 is taken first and then any entry with a smaller
            // time; on ties the lowest index is kept.
            for (int i = 0; i < 5; i++) {
                if (slot == -1 || recentTimes[i] < oldest) {
                    slot = i;
                    oldest = recentTimes[i];
                }
            }
            recentTimes[slot] = currentTime;
            recentTargets[slot] = currentTarget;
            recentActions[slot][0] = currentAction;
            // Clears the rest of the slot so actions done to the target it replaced do not count
            // as repeats.
            for (int i = 1; i < 10; i++) {
                recentActions[slot][i] = 0;
            }
        }
        // Returns false only when a repetition penalty altered the score.
        boolean changed = newScore != actionScore;
        actionScore = newScore;
        if (!changed) {
            return true;
        }
        return false;
    }

    public static void applyAction() {
        int icon = -1;
        int threshold = 0;
        // Steps of 5 pick the icon. A score of 12 passes thresholds 0, 5 and 10 and stops at 15,
        // giving positiveIcons[2]; the table length caps the step. A score of 0 leaves the icon at
        // -1.
        if (actionScore > 0) {
            int i = 0;
            for (; i < positiveIcons.length && actionScore > threshold; threshold += 5, i++) {
                icon = positiveIcons[i];
            }
        } else if (actionScore < 0) {
            int i = 0;
            for (; i < negativeIcons.length && actionScore < threshold; threshold -= 5, i++) {
                icon = negativeIcons[i];
            }
        }
        // The whole score goes either to bonus or to mood, never both.
        if (applyToBonus) {
            changeStats(currentTarget, 0, actionScore);
        } else {
            changeStats(currentTarget, actionScore, 0);
        }
        // Each entry of the target's resourceEffects row is applied to the resource with the same
        // index.
        for (int i = 0; i < resourceEffects[targetAttr3].length; i++) {
            changeResource(i, resourceEffects[targetAttr3][i]);
        }
        int level;
        // Compared with the level saved by evaluateAction; levels of 6 and above, the bonus range,
        // replace any score icon with 13.
        if ((level = getRelationLevel(0, currentTarget)) != previousLevel) {
            pushEvent(2, currentTarget, level, -1, -1);
            if (level >= 6) {
                icon = 13;
            }
        }
        if (icon != -1) {
            addIndicator(currentTarget, icon, -1);
        }
        // Clearing the shared state keeps one action's target, score or bonus choice from leaking
        // into the next.
        currentAction = 0;
        actionScore = 0;
        applyToBonus = false;
        currentTarget = 0;
        previousLevel = 0;
    }

    // Levels 0..5 come from the mood value, levels above 5 from a positive bonus value.
    public static int getRelationLevel(int kind, int target) {
        // Only kind 0 is computed; any other kind yields 0. A positive bonus switches to the bonus
        // thresholds and starts at 5, so with three bonus thresholds the level reaches at most 8,
        // the value getLevelProgress treats as full.
        int level = 0;
        if (kind == 0) {
            short mood = relationStats[0][target];
            short bonus = relationStats[1][target];
            int[] thresholds = moodThresholds;
            short value = mood;
            if (bonus > 0) {
                level = 5;
                thresholds = bonusThresholds;
                value = bonus;
            }
            for (int i = 0; i < thresholds.length; i++) {
                if (value >= thresholds[i]) {
                    level++;
                }
            }
        }
        return level;
    }

    private static short getLevelIcon(int kind, int target, boolean bonus) {
        short value;
        // A mood of -101 short-circuits to the first icon unless the bonus icon is requested.
        if ((value = relationStats[0][target]) == -101 && !bonus) {
            return levelIcons[0];
        }
        int icon = 0;
        int base = 0;
        int[] thresholds = moodThresholds;
        if (bonus) {
            if ((value = relationStats[1][target]) <= 0) {
                return levelIcons[0];
            }
            base = 5;
            thresholds = bonusThresholds;
        }
        // The last threshold met decides; icon i + 1 above the base, with bonus icons starting
        // after the five mood icons.
        for (int i = 0; i < thresholds.length; i++) {
            if (value >= thresholds[i]) {
                icon = base + i + 1;
            }
        }
        return levelIcons[icon];
    }

    private static short getStatusIcon(int kind, int target, boolean bonus) {
        // Level 0 returns the id 259 directly rather than an entry of levelIcons.
        if (getRelationLevel(0, target) == 0) {
            return 259;
        }
        int icon = 0;
        int index;
        if (bonus) {
            short value;
            if ((value = relationStats[1][target]) <= 0) {
                index = 0;
            } else {
                // Icons 7..9 follow the first three bonus thresholds; if none is met the icon
                // stays 0, and the result is capped to the table's last index.
                for (int i = 0; i < 3; i++) {
                    if (value >= bonusThresholds[i]) {
                        icon = i + 7;
                    }
                }
                index = Math.min(icon, levelIcons.length - 1);
            }
        } else {
            short value = relationStats[0][target];
            int zeroIndex = 0;
            // zeroIndex is the last mood threshold equal to zero, or 0 if none is.
            for (int i = 0; i < 5; i++) {
                if (moodThresholds[i] == 0) {
                    zeroIndex = i;
                }
            }
            if (value >= 0) {
                // Counts from the zero threshold. With zeroIndex 2, a mood above thresholds 2 and
                // 3 gives 4 + 1 = 5; a non-negative mood above none of them gives icon 0.
                for (int i = zeroIndex; i < 5; i++) {
                    if (value > moodThresholds[i]) {
                        icon = 4 + (i - zeroIndex);
                    }
                }
                index = Math.min(icon, 5);
            } else {
                // Every negative mood shares icon 1.
                index = 1;
            }
        }
        return levelIcons[index];
    }

    // Progress towards the next level as a 16.16 fixed-point value.
    private static int getLevelProgress(int kind, int target, boolean bonus) {
        short mood;
        if ((mood = relationStats[0][target]) == -101 && !bonus) {
            return 0 << 16;
        }
        int value = 0;
        int lower = 0;
        int upper = 0;
        if (bonus) {
            if (relationStats[1][target] <= 0) {
                return 0 << 16;
            }
            int level = getRelationLevel(0, target);
            value = relationStats[1][target] << 16;
            // At level 8 there is no next bonus threshold, so progress is full.
            if (level == 8) {
                return 100 << 16;
            }
            // Bonus levels start at 6 for the first threshold, so subtracting 6 gives the index of
            // the lower bound.
            level -= 6;
            lower = bonusThresholds[level] << 16;
            upper = bonusThresholds[level + 1] << 16;
        } else if (mood >= 0) {
            if (mood > moodThresholds[4]) {
                return 100 << 16;
            }
            value = mood << 16;
            // The last non-negative threshold below the mood becomes the lower bound and the next
            // one the upper. For example, with bounds 20 and 50, a mood of 30 gives ratio(10, 30).
            for (int i = 0; i < 4; i++) {
                if (moodThresholds[i] >= 0 && mood > moodThresholds[i]) {
                    lower = moodThresholds[i] << 16;
                    upper = moodThresholds[i + 1] << 16;
                }
            }
        } else {
            if (mood < moodThresholds[1]) {
                return 100 << 16;
            }
            // Negative moods use absolute values, so progress grows as mood falls towards the more
            // negative threshold; below threshold 1 progress is full.
            for (int i = 2; i < 4 && mood <= moodThresholds[i] && moodThresholds[i] <= 0; i++) {
                if (mood < moodThresholds[i]) {
                    value = Math.abs(mood) << 16;
                    lower = Math.abs(moodThresholds[i]) << 16;
                    upper = Math.abs(moodThresholds[i - 1]) << 16;
                }
            }
        }
        // A zero span, including when no branch set the bounds, returns 0 instead of dividing by
        // zero.
        if (upper - lower == 0) {
            return 0;
        }
        return ratio(value - lower, upper - lower);
    }

    private static void changeStats(int target, int moodDelta, int bonusDelta) {
        // A relation at level 0 is zeroed before the deltas apply, so the deltas count from 0.
        if (getRelationLevel(0, target) == 0) {
            resetMood(target, 0);
            resetBonus(target, 0);
        }
        // Clamped before narrowing to short; mood 140 plus 20 stores 150.
        short mood = (short) clamp(relationStats[0][target] + moodDelta, -100, 150);
        relationStats[0][target] = mood;
        short bonus = (short) clamp(relationStats[1][target] + bonusDelta, -1, 150);
        relationStats[1][target] = bonus;
    }

    private static void resetMood(int target, int unusedValue) {
        short mood = (short) clamp(0, -100, 150);
        relationStats[0][target] = mood;
    }

    private static void resetBonus(int target, int unusedValue) {
        relationStats[1][target] = 0;
    }

    public static byte allocateCharacterSlot(int character) {
        // Character 0 always takes slot 0.
        if (character == 0) {
            characterSlots[0] = (byte) character;
            return 0;
        }
        // Other characters take the first free slot among 1 and 2; -1 means both are taken. The
        // same character can be placed twice.
        for (int slot = 1; slot < 3; slot++) {
            if (characterSlots[slot] == -1) {
                characterSlots[slot] = (byte) character;
                return (byte) slot;
            }
        }
        return -1;
    }

    public static void loadCharacter(int slot) {
        if (characterSlots[slot] == -1) {
            return;
        }
        int index;
        byte[] paletteIndices;
        if ((index = characterSlots[slot]) == 0) {
            paletteIndices = basePaletteIndices;
        } else {
            // Non-zero characters use alternate index rows shifted by one, with index bytes 2 and
            // 3 copied from the base so palette entries 9..16 always match the base palette.
            index--;
            altPaletteIndices[index][2] = basePaletteIndices[2];
            altPaletteIndices[index][3] = basePaletteIndices[3];
            paletteIndices = altPaletteIndices[index];
        }
        int[] palette = buildPalette(paletteIndices, false);
        setPalette(paletteSlots[slot], palette);
        // The slot's current parts are released before its parts are loaded again.
        unloadParts(slot);
        int loaded = 0;
        // Part p loads partResourceCounts[p] consecutive ids starting at entry p + 1 of the slot's
        // part list.
        for (int part = 0; part < 11; part++) {
            if (loadedParts[slot][part + 1] != -1) {
                for (int i = 0; i < partResourceCounts[part]; i++) {
                    loadResource(loadedParts[slot][part + 1] + i);
                    // The counter runs 0..11, so yieldFrame is called after every twelfth load to
                    // spread the work over frames.
                    if (loaded++ > 10) {
                        loaded = 0;
                        yieldFrame();
                    }
                }
            }
        }
    }

    /**
     * The slot is marked free before its parts are released; the part list itself is left in
     * place.
     */
    public static void freeCharacterSlot(byte slot) {
        characterSlots[slot] = -1;
        unloadParts(slot);
    }

    public static short[] getCellPosition(int cell) {
        int base = cell * 3;
        pairBuffer[0] = cellData[base + 1];
        pairBuffer[1] = cellData[base + 2];
        return pairBuffer;
    }

    public static boolean hasCellFlag(int cell, int bit) {
        // Bits 2..5 of the cell word hold four flags; a word of 0x14 shifts down to 5, so flags 0
        // and 2 are set.
        if ((((cellData[cell * 3] & 0x3c) >> 2) >> bit & 1) > 0) {
            return true;
        }
        return false;
    }

    public static int getCellType(int cell) {
        // Bits 0..1 of the cell word.
        return cellData[cell * 3] & 3;
    }

    public static int getCellHigh(int cell) {
        // Bits 8..15; the mask drops sign extension from the short.
        return cellData[cell * 3] >> 8 & 0xff;
    }

    public static int getCellGroup(int cell) {
        // Bits 6..7 of the cell word.
        return (cellData[cell * 3] & 0xc0) >> 6;
    }

    // Entry 0 is the transparent colour, then four colours per index byte.
    private static int[] buildPalette(byte[] indices, boolean withShadow) {
        if (indices == null) {
            return null;
        }
        // 41 entries: the transparent entry plus ten groups of four, so ten index bytes are read;
        // withShadow appends one more fixed entry.
        int size = 41;
        if (withShadow) {
            size++;
        }
        int[] palette = new int[size];
        palette[0] = 16711935;
        int end = palette.length;
        if (withShadow) {
            end--;
        }
        int dst = 1;
        int src = 0;
        while (dst < end) {
            // Each index byte picks four consecutive colours; an index of 3 copies
            // paletteColors[12..15] into the group's four entries.
            int base = indices[src] << 2;
            for (int i = 0; i < 4; i++) {
                palette[dst + i] = paletteColors[base + i];
            }
            dst += 4;
            src++;
        }
        if (withShadow) {
            palette[palette.length - 1] = 4210761;
        }
        return palette;
    }

    private static void resetIndicators() {
        // Old entries are nulled before the arrays are dropped, so any reference held elsewhere to
        // these arrays no longer keeps the animations and images.
        if (indicatorAnimations != null) {
            for (int i = 0; i < indicatorAnimations.length; i++) {
                indicatorAnimations[i] = null;
            }
            indicatorAnimations = null;
            indicatorOwners = null;
            indicatorTypes = null;
            indicatorOffsetsX = null;
            indicatorTimers = null;
            for (int i = 0; i < indicatorImages.length; i++) {
                indicatorImages[i] = null;
            }
            indicatorImages = null;
        }
        // New arrays start empty: owners and types of -1 mark unused slots.
        indicatorAnimations = new Animation[25];
        indicatorOwners = new short[25];
        for (int i = indicatorOwners.length - 1; i >= 0; i--) {
            indicatorOwners[i] = -1;
        }
        fill(indicatorTypes = new byte[25], -1);
        indicatorOffsetsX = new short[25];
        indicatorTimers = new short[25];
        indicatorImages = new Picture[25];
        loadResourceRange(604, 54);
    }

    // Type 16 shows a value picture, other types an animation (one per owner and type).
    public static void addIndicator(int owner, int type, int value) {
        short[] owners = indicatorOwners;
        byte[] types = indicatorTypes;
        // removeIndicator shifts entries down, so used slots are packed at the front and the first
        // empty slot ends them; if all 25 are used the indicator is dropped.
        for (int slot = 0; slot < 25; slot++) {
            if (owners[slot] == -1) {
                if (type != 16) {
                    // The duplicate check covers only slots before the free one, which holds every
                    // used slot given the packing above.
                    for (int i = 0; i < slot; i++) {
                        if (owners[i] == owner && types[i] == type) {
                            return;
                        }
                    }
                    indicatorAnimations[slot] = Animation.create(indicatorAnimationIds[type]);
                } else {
                    // A horizontal jitter that lies in -6..5 when random() is non-negative.
                    indicatorOffsetsX[slot] = (short) (random() % 12 - 6);
                    indicatorTimers[slot] = 0;
                    indicatorImages[slot] = Renderer.createLabel(65, value);
                }
                owners[slot] = (short) owner;
                types[slot] = (byte) type;
                return;
            }
        }
    }

    // An owner of -1000 removes the type from every owner.
    public static void removeIndicator(int owner, int type) {
        for (int slot = 0; slot < 25; slot++) {
            // When an entry is removed, the later entries shift down one place and the last slot
            // is cleared.
            if (indicatorTypes[slot] == type && (indicatorOwners[slot] == owner || owner == -1000)) {
                indicatorOwners[slot] = -1;
                indicatorAnimations[slot] = null;
                indicatorTypes[slot] = -1;
                indicatorOffsetsX[slot] = -1;
                indicatorTimers[slot] = -1;
                indicatorImages[slot] = null;
                for (int i = slot; i < 24; i++) {
                    indicatorOwners[i] = indicatorOwners[i + 1];
                    indicatorAnimations[i] = indicatorAnimations[i + 1];
                    indicatorTypes[i] = indicatorTypes[i + 1];
                    indicatorOffsetsX[i] = indicatorOffsetsX[i + 1];
                    indicatorTimers[i] = indicatorTimers[i + 1];
                    indicatorImages[i] = indicatorImages[i + 1];
                }
                indicatorOwners[24] = -1;
                indicatorAnimations[24] = null;
                indicatorImages[24] = null;
                indicatorTypes[24] = -1;
                indicatorOffsetsX[24] = -1;
                indicatorTimers[24] = -1;
                // Rechecks the same index, which now holds the entry shifted in; two matching
                // neighbours at slots 3 and 4 are both removed.
                slot--;
            }
        }
    }

    public static void drawIndicators(int owner, int x, int y) {
        for (int slot = 0; slot < 25; slot++) {
            if (indicatorOwners[slot] == owner) {
                switch (indicatorTypes[slot]) {
                    case 2:
                        if (indicatorAnimations[slot] != null) {
                            // Type 2 is drawn 10 pixels higher for owners below 11 whose actor is
                            // raised.
                            if (owner < 11 && actors[owner] != null && actors[owner].isRaised()) {
                                indicatorAnimations[slot].draw(x, y - 10);
                                break;
                            }
                            indicatorAnimations[slot].draw(x, y);
                        }
                        break;
                    case 16:
                        {
                            // The vertical offset is 10 minus an animationOffset computed from the
                            // slot's timer, so it changes as the timer changes.
                            int offsetY = 10 - animationOffset(2, 0, 20, indicatorTimers[slot], 1100);
                            Renderer.draw(x + indicatorOffsetsX[slot], y + offsetY, indicatorImages[slot], 0, 33);
                            break;
                        }
                    default:
                        if (indicatorAnimations[slot] != null) {
                            indicatorAnimations[slot].draw(x, y);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Must run before loadCharacter, which loads whatever this leaves in the slot's part list.
     */
    public static void selectParts(int slot) {
        if (characterSlots[slot] == -1) {
            return;
        }
        byte bodyType = getAttribute(characterSlots[slot], 4);
        byte variant = getAttribute(characterSlots[slot], 0);
        byte character = characterSlots[slot];
        loadedParts[slot][0] = 1;
        // Attributes 4 and 0 of the character choose its selection row: entries 0..8 index
        // per-slot part tables, entry 9 the shared table, and -1 means no part.
        int[] selection = partSelections[bodyType][variant];
        for (int i = 0; i < 9; i++) {
            if (selection[i] != -1) {
                loadedParts[slot][i + 1] = partResources[slot][i][selection[i]];
            } else {
                loadedParts[slot][i + 1] = -1;
            }
        }
        if (selection[9] != -1) {
            loadedParts[slot][10] = sharedPartResources[selection[9]];
        } else {
            loadedParts[slot][10] = -1;
        }
        int extra;
        // Attribute 5 of 0 means no extra part; otherwise attribute 5 minus 1 picks one within the
        // variant.
        if ((extra = getAttribute(character, 5) - 1) != -1) {
            loadedParts[slot][11] = extraPartResources[slot][variant][extra];
            return;
        }
        loadedParts[slot][11] = -1;
    }

    public static short[] getParts(int slot) {
        return loadedParts[slot];
    }

    private static void unloadParts(int slot) {
        int released = 0;
        for (int part = 0; part < 11; part++) {
            // Part 9, the shared part, is skipped here, while loadCharacter does load it.
            if (part != 9 && loadedParts[slot][part + 1] != -1) {
                for (int i = 0; i < partResourceCounts[part]; i++) {
                    releaseResource(loadedParts[slot][part + 1] + i);
                    // Yields after every twelfth release, like loadCharacter does for loads.
                    if (released++ > 10) {
                        released = 0;
                        yieldFrame();
                    }
                }
            }
        }
    }

    // Moves valid entries forward over freed (negative) ones.
    private static void compactPending() {
        short[] pending = pendingIds;
        int length = pending.length;
        // Each hole takes the next valid id after it, which keeps their order: [5, -1, -1, 7]
        // becomes [5, 7, -1, -1].
        for (int i = 0; i < length; i++) {
            if (pending[i] < 0) {
                for (int j = i + 1; j < length; j++) {
                    short id;
                    if ((id = pending[j]) >= 0) {
                        pending[i] = id;
                        pending[j] = -1;
                        break;
                    }
                }
            }
        }
    }

    public static void removePending(int id) {
        short[] pending = pendingIds;
        int length = pending.length;
        for (int i = 0; i < length; i++) {
            // Every copy of the id is cleared before compacting.
            if (pending[i] == id) {
                pending[i] = -1;
            }
        }
        compactPending();
    }

    public static boolean hasTypeFlag(int type, int mask) {
        // The second short of a type's record is a bitmask; any shared bit counts.
        if ((mask & typeData[typeDataOffsets[type] + 1]) != 0) {
            return true;
        }
        return false;
    }

    private static short getActorSecondaryValue(int actor) {
        // Actor records start at actorDataOffsets[actor]; this value is at offset 5, the primary
        // one at 0 and the tertiary one at 10.
        return actorData[actorDataOffsets[actor] + 5];
    }

    private static short getActorPrimaryValue(int actor) {
        return actorData[actorDataOffsets[actor]];
    }

    public static final short getActorTertiaryValue(int actor, int unusedValue) {
        return actorData[actorDataOffsets[actor] + 10];
    }

    public static void setActorFlag(int actor, boolean enabled) {
        if (enabled) {
            // Bit 0 of actorFlags; the other bits are kept.
            actorFlags[actor] |= 1;
            return;
        }
        actorFlags[actor] &= ~1;
    }

    // Writes the cell next to the actor in the given direction and the facing back into out.
    public static boolean getNeighbourCell(int actor, int direction, byte[] out, int step) {
        int dy = 0;
        int dx = 0;
        byte facing;
        // For indices below actorCount, record word 1 is the number of directions and words 11
        // onward pack one offset per direction.
        if (actor < actorCount) {
            short offset = actorDataOffsets[actor];
            if (direction >= actorData[offset + 1]) {
                return false;
            }
            short delta = actorData[offset + 11 + direction];
            // The low byte of the size is the width and the high byte the height; shifting the
            // high byte by 9 halves it.
            int size = actorSizes[actor] & 0xffff;
            int halfWidth = (size & 0xff) >> 1;
            int halfHeight = (size & 0xff00) >> 9;
            // Orientation bit 8 swaps which byte of the packed offset is x and which is y.
            if ((actorOrientation[actor] & 8) != 0) {
                dx = (byte) (delta >> 8 & 0xff);
                dy = (byte) delta;
            } else {
                dx = (byte) delta;
                dy = (byte) (delta >> 8 & 0xff);
            }
            // Facing follows where the offset sits against the actor's size. For a wide actor with
            // half-height 2, an offset of (-1, -3) lies above it, giving facing 1.
            if (halfWidth > halfHeight) {
                if (dy > 0) {
                    facing = 3;
                } else if (dy >= -halfHeight) {
                    facing = dx > 0 ? (byte) 2 : (byte) 0;
                } else {
                    facing = 1;
                }
            } else {
                if (dx > 0) {
                    facing = 2;
                } else if (dx < -halfWidth) {
                    facing = 0;
                } else if (dy > 0) {
                    facing = 3;
                } else {
                    facing = 1;
                }
            }
        } else {
            // Other indices step one cell, or two on odd steps, along +x, +y, -x or -y, and face
            // the opposite way: direction 1 gives facing 3.
            int distance = (step & 1) == 0 ? 1 : 2;
            switch (direction) {
                case 0:
                    dx = distance;
                    break;
                case 1:
                    dy = distance;
                    break;
                case 2:
                    dx = -distance;
                    break;
                case 3:
                    dy = -distance;
                    break;
                default:
                    break;
            }
            facing = (byte) (direction + 2 & 3);
        }
        // Positions are 16.16, so the cell is the integer part plus the offset, truncated to a
        // byte: x of 5 << 16 with dx 2 gives 7.
        out[0] = (byte) ((actorX[actor] >> 16) + dx);
        out[1] = (byte) ((actorY[actor] >> 16) + dy);
        out[2] = facing;
        return true;
    }
}

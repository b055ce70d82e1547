/*
 * Runs one frame of the game in updateFrame. It first plays a startup sound and checks modal and
 * hold buttons, then advances ambient and queued actions. Unless a dialog event or a reset is
 * pending, it then updates cursor physics, object and actor animation, AI and auto-action timers,
 * camera easing, stat drift with its faint and warning thresholds, and the sizes of the overlay
 * panels. A switch on gameState then handles cursor input and target selection in state 0, the
 * command list in state 1 and timed random-outcome actions in state 2. All state lives in static
 * fields shared with the rest of the class, mostly 16.16 fixed-point integers and parallel arrays.
 * Actors sit after the objects at index objectCount plus the actor slot.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Per-frame update of the game world: timers, cursor and camera movement, status panels,
// the action queue and input handling.
public final class GameScreen extends GameCanvas implements Runnable {
    private static GameScreen instance;
    private static int cursorIndex = 0;
    public static int tickCount = 0;
    private static int menuRows = 0;
    private static int menuCols = 0;
    private static int menuFocus = 0;
    private static short[][] buttonLayout = {{53, -6, -5}, {48}, {-7}, {52, -3}, {54, -4}, {50, -1}, {56, -2}, {49}, {51}, {55},
            {57}};
    private static final int[] keyOrder = {0, 2, 5, 7, 3, 1, 6, 4};
    private static Graphics offscreenGraphics;
    public static Graphics screenGraphics;
    private static boolean goalSoundPlayed;
    private static int startupFrames = 0;
    /**
     * Top-left of the view in 16.16 fixed point. It eases toward the focus point each frame and is
     * kept within 0..cameraMaxX.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * True while the camera still has a distance beyond the dead zone to cover; cleared when both
     * axes fall inside it.
     */
    private static boolean cameraMoving;
    private static int cameraMaxX;
    private static int cameraMaxY;
    /**
     * What the camera follows: -1 the cursor, -2 a fixed point, an index below objectCount an
     * object, and any higher index an actor at that index minus objectCount.
     */
    private static short cameraTarget;
    private static short savedCameraTarget;
    /**
     * Vertical focus chosen in the last world update, before the camera offsets and clamping are
     * applied.
     */
    private static int cameraFocusY;
    /**
     * Signed shifts of the framing. A positive value moves the wanted camera position by the
     * centring constant minus the offset; a negative one moves it the other way.
     */
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    /**
     * Cursor position in 16.16 fixed point; its screen pixel is (cursorX - cameraX) >> 16.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Velocity in 16.16 units per millisecond, clamped to plus or minus 16777 every frame.
     */
    private static int cursorVelX;
    private static int cursorVelY;
    /**
     * Acceleration set by input for a single frame; it is cleared after each frame unless the
     * cursor is auto-moving.
     */
    private static int cursorAccelX;
    private static int cursorAccelY;
    /**
     * Destination of auto-movement. It counts as reached once the velocity points away from it,
     * and the cursor then snaps onto it.
     */
    private static int cursorDestX;
    private static int cursorDestY;
    private static boolean cursorAutoMoving;
    /**
     * Combined index of the target under the cursor (objects first, then actors), or -1 for none.
     * While it is set and no direction is held, the cursor snaps onto it.
     */
    private static short hoverTarget;
    /**
     * Milliseconds, started at 200 by each move input. It must run out before a held direction
     * drops the hover and before moveRepeatLock releases.
     */
    private static int moveCooldown;
    private static short cursorFrame;
    private static short[] cursorSprites = new short[2];
    private static boolean cursorHidden;
    /**
     * Counts down from 1000 ms while a tooltip is shown. A new tooltip can appear only while this
     * is exactly 0, which a move input restores.
     */
    private static int tooltipDelay;
    private static boolean tooltipVisible;
    /**
     * Target the last tooltip was built for. The same target never shows a tooltip twice in a row
     * until this is set to -1.
     */
    private static short tooltipTarget;
    private static short tooltipTextId;
    private static byte tooltipWidth;
    private static byte tooltipHeight;
    private static short lastSelection;
    private static int selectionTimer;
    private static short selectionX;
    private static short selectionY;
    public static byte[] saveFlags;
    /**
     * Stored sound setting; it is not read by updateFrame.
     */
    private static byte soundMode;
    public static byte difficulty;
    /**
     * When false, the player's actor is stopped every frame and order slot 0 is skipped by the
     * tick loop.
     */
    private static boolean autoActEnabled = true;
    public static byte heroIndex;
    private static boolean resetRequested = false;
    /**
     * Counts down from 1000 ms; each expiry queues a type-2 event for every matching slot of the
     * current room.
     */
    private static int ambientTimer = 1000;
    /**
     * Indexed by zone, room and slot. A slot whose type is 2 takes its event target from element 1
     * of the matching zoneData entry.
     */
    private static byte[][][] zoneTypes;
    private static short[][][][] zoneData;
    /**
     * Room logic in updateFrame runs only when both this and roomIndex are not -1.
     */
    private static int zoneIndex = -1;
    private static int roomIndex;
    private static boolean eventsSuspended;
    /**
     * One-shot flag: the next frame clears it and then calls onRoomEntered, so the handler runs
     * once per entry.
     */
    private static boolean roomEntered;
    private static Effect backgroundEffect;
    private static Effect foregroundEffect;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Milliseconds that each updateFrame call adds to timers, cursor motion and animations.
     */
    private static int frameTime = 40;
    public static int timeScale;
    /**
     * Isometric grid coordinates of the cursor in 16.16, computed when a click lands on empty
     * ground.
     */
    private static int gridX;
    private static int gridY;
    /**
     * Output of toGrid, read right after each call; the values are only valid until the next call
     * overwrites them.
     */
    public static short tileX;
    public static short tileY;
    public static byte[] keyBuffer = new byte[16];
    private static int[] tmpPoint = new int[2];
    private static int[] tmpVector = new int[2];
    private static int listLayout;
    private static int listResult;
    private static int[] listValues = new int[32];
    private static boolean listVisible = true;
    private static short[] listItems = new short[32];
    private static int listSelection = -2;
    /**
     * Feature ids unlocked for each low stat while the warning bar is shown, one per stat 0 to 2.
     */
    private static final byte[] warningIcons = {2, 3, 4};
    /**
     * Pixel widths of the three warning icons. The bar adds 6 between neighbours, so stats 0 and 2
     * together give 20 + 6 + 17 = 43.
     */
    private static short[] warningWidths = {20, 20, 17};
    private static boolean warningsLocked;
    /**
     * Per-stat warning flags. Each is set below 8960, cleared above it, and left unchanged at
     * exactly 8960.
     */
    private static boolean[] warningActive = new boolean[3];
    /**
     * Warning bar phase: 0 sliding in, 1 sliding out, 2 hidden, 3 shown.
     */
    private static byte warningState;
    /**
     * Fixed-point bar position. It moves by slideStep between 18415616 (shown) and 20971520
     * (hidden).
     */
    private static int warningPos;
    private static int warningWidth = 0;
    private static int warningTargetWidth = 0;
    /**
     * Message banner height in whole pixels plus one line height, or 0 when the banner is
     * collapsed; the list layout reads it.
     */
    private static int bannerHeight;
    private static int headerHeight;
    /**
     * Height reserved for the queue bar in the list layout; it is 0 only when the bar is fully
     * collapsed.
     */
    private static int listBannerHeight;
    private static int messageTimer;
    private static int messageId;
    private static int messageWidth;
    private static int messageHeight;
    private static int messageTargetWidth;
    private static int messageTargetHeight;
    /**
     * Current and target height of the queue bar in fixed point; the current value slides toward
     * the target each frame.
     */
    private static int queueBarHeight;
    private static int queueBarTarget;
    /**
     * Per-frame slide distance for the panels, recomputed every world update as
     * fixedMul(timeScale, 4194304).
     */
    private static int slideStep;
    /**
     * While true, the stat drift timer does not advance.
     */
    private static boolean panelSliding;
    private static int panelPos;
    private static int panelTarget;
    private static int eventTimer;
    /**
     * Event waiting to open a dialog, or negative for none. While it is set, the whole world
     * update block is skipped.
     */
    private static byte pendingEvent;
    /**
     * Milliseconds eventTimer must exceed before the pending event's dialog opens.
     */
    private static int eventDelay;
    /**
     * Selects the per-frame branch: 0 free cursor, 1 command list, 2 timed action. It is set to 3
     * when event 1 or 2 opens its dialog, and 3 stops the other actors' queues from updating.
     */
    public static byte gameState;
    /**
     * Set when a move is pressed during auto-movement. Further directions are then ignored until
     * moveCooldown runs out.
     */
    private static boolean moveRepeatLock;
    /**
     * Direction read from the keys this frame, -1, 0 or 1 per axis. Any non-zero value can drop
     * the hover once the cooldown ends.
     */
    private static int inputDirX;
    private static int inputDirY;
    /**
     * Screens entered when the player faints, chosen with getFlagBits(0, 4).
     */
    private static byte[] faintScreens;
    /**
     * Milliseconds during which the player's faint and threshold checks are skipped. It is set to
     * 10000 whenever the player's queue reports state 0 or 2.
     */
    private static int statDecayPause;
    /**
     * Eight shorts per stat. Element 1 is the base drift, 4 and 5 are the low and high bounds, and
     * 6 and 7 are the multipliers used below and above those bounds.
     */
    private static short[] statRules;
    private static int statTimer;
    /**
     * Three stats per actor, each kept within 0..25600 by the drift step.
     */
    private static short[][] actorStats;
    /**
     * Parallel to itemUseIds. Each mask holds one bit per rank from countRank; a set bit keeps the
     * item out of that actor's list.
     */
    private static short[] itemUseMasks;
    private static short[] itemUseIds;
    /**
     * Twenty-five parallel effect slots, each holding a target, an animation, a type and, for type
     * 16, an elapsed-time counter.
     */
    private static short[] effectTargets;
    private static Effect[] effectAnims;
    private static byte[] effectTypes;
    private static short[] effectTimers;
    public static int objectCount;
    private static short[] objectLayers;
    /**
     * Per-object bit flags: 8 mirrors the stored offsets, 0x10 skips animation, and 0x40 marks a
     * position change that still needs a tile recompute.
     */
    private static short[] objectStates;
    /**
     * Positions in 16.16 fixed point; entries from objectCount onward belong to actors.
     */
    public static int[] objectX;
    public static int[] objectY;
    private static boolean[] objectLinked;
    /**
     * Tile coordinates from toGrid, refreshed for objects flagged 0x40 when dirtyFlags bit 2 is
     * set.
     */
    public static short[] objectTileX;
    public static short[] objectTileY;
    /**
     * Two packed byte offsets in units of 1 << 14, subtracted from the position to find the camera
     * focus. The two bytes swap roles when the object is mirrored.
     */
    private static short[] objectOrigins;
    /**
     * Start of each object's record in objectDefs. Element 0 is the label, 1 the cell count, 5
     * flags, 9 the packed cursor offset, 10 a linked item or a negative value, and 11 onward the
     * packed cells.
     */
    private static short[] objectDefOffsets;
    private static short[] objectKinds;
    /**
     * Index into animations for each object that is not linked.
     */
    private static short[] objectAnimIndex;
    private static Effect[] animations;
    /**
     * Bit 2 requests a tile recompute; bit 1 is set when that recompute changed any object.
     */
    public static int dirtyFlags;
    private static short[] objectDefs;
    public static short[] itemData;
    public static short[] itemOffsets;
    public static byte itemMode;
    /**
     * Ten slots pairing an encoded object id with an animation. A linked object advances every
     * slot carrying its id, and a finished slot is released.
     */
    private static int[] linkedIds;
    private static Effect[] linkedAnims;
    public static Actor[] actors;
    /**
     * Three actor indices giving the update order. Slots 1 and 2 receive AI actions every 3
     * seconds, and their action queues update unless gameState is 3.
     */
    public static byte[] actorOrder;
    public static byte leaderActor;
    public static byte targetActor;
    public static byte escortActor;
    public static byte rivalActor;
    /**
     * Milliseconds of world updates accumulated; the hidden warning bar can only return once this
     * exceeds 2500.
     */
    private static int idleTime;
    /**
     * Counts world time up to 20000 ms. Past that, an idle player starts an automatic action every
     * frame.
     */
    private static int autoActTimer;
    /**
     * Counts to 3000 ms between AI decisions for order slots 1 and 2.
     */
    private static int aiTimer;
    public static byte roundIndex;
    public static byte turnIndex;
    public static byte phaseIndex;
    private static Effect2 ambientQueue;
    public static Effect2[] actionQueues;
    /**
     * Three-entry queue of the player's actions, held in parallel arrays. Entry 0 is the current
     * action, and the queue shifts forward when the player goes idle.
     */
    private static short[] queuedIds;
    public static short[] queuedTargets;
    private static byte[] queuedParams;
    private static byte[] queuedModes;
    private static byte[] queuedFlags;
    /**
     * Number of valid queue entries, from 0 to 3. It also sets the queue bar height: 35 pixels for
     * the first entry and 26 for each further one.
     */
    private static byte queueLength;
    private static boolean queueActive;
    /**
     * Per list item: -1 restores a state, -2 cancels on the target, and any other value is a
     * command placed on the target.
     */
    private static short[] menuCommands;
    private static short[] menuCommandFlags;
    /**
     * When set, an empty focus in the list restores the previous state instead of closing the
     * menu.
     */
    private static boolean menuRestorePending;
    private static short selectedLabel;
    public static short[][] layouts;
    /**
     * Pairs of hero index and message id, read two at a time for the special objects.
     */
    private static short[] reactionPairs;
    private static int searchTimer;
    private static boolean searchSucceeded;
    private static int opponentIndex;
    private static int duelOutcome;
    private static int duelTimer;
    private static int scanTimer;
    private static boolean scanSucceeded;
    private static Effect successEffect;
    private static Effect failureEffect;
    private static int castTimer;
    private static boolean castSucceeded;
    private static int talkTimer;
    private static boolean talkSucceeded;
    private static short actionTarget;
    /**
     * Selects which timed action gameState 2 runs, 0 to 4, each with its own timer and delay.
     */
    public static int actionType;
    private static int secondTimer;
    /**
     * Whole seconds of world time. secondTimer keeps the remainder, so 1040 ms adds one second and
     * leaves 40.
     */
    private static int elapsedSeconds;
    public static int resultCode;
    public static boolean resultReady;

    /**
     * Advances everything by frameTime milliseconds in a fixed order: queues first, then the world
     * update (skipped while an event or reset is pending), then the gameState branch, then
     * animations and audio. It returns early, skipping the final two calls, when a reset starts or
     * an event dialog opens.
     */
    private static void updateFrame() {
        // Plays the hero's sound once, on the sixth call. For a hero index other than 0 to 2 the
        // flag is never set, so the counter keeps rising and no sound plays.
        if (!goalSoundPlayed && ++startupFrames > 5) {
            switch (heroIndex) {
                case 0:
                    {
                        playSound(7);
                        goalSoundPlayed = true;
                        break;
                    }
                case 1:
                    {
                        playSound(8);
                        goalSoundPlayed = true;
                        break;
                    }
                case 2:
                    {
                        playSound(9);
                        goalSoundPlayed = true;
                        break;
                    }
                default:
                    break;
            }
        }
        handleGoalFlash();
        // A modal button result blocks cursor input, the scene advance and event dialogs in state
        // 0 for this frame.
        boolean modal = processModalButton();
        processHoldButton();
        int frameDt;
        // Every sub-update this frame reuses this one step, so timers, animations and motion stay
        // in step.
        int dt = frameDt = frameTime;
        backgroundEffect.update(dt);
        foregroundEffect.update(dt);
        // Room logic runs only with both a zone and a room set. Entering a room fires its handler
        // once before the ambient timer is checked.
        if (zoneIndex != -1 && roomIndex != -1) {
            if (roomEntered) {
                roomEntered = false;
                onRoomEntered();
            }
            // When the timer expires it restarts at 1000 instead of carrying the overshoot, so
            // events come at least one second apart.
            if ((ambientTimer -= dt) <= 0) {
                ambientTimer = 1000;
                int length = zoneTypes[zoneIndex][roomIndex].length;
                for (int slot = 0; slot < length; slot++) {
                    if (zoneTypes[zoneIndex][roomIndex][slot] == 2) {
                        short target = zoneData[zoneIndex][roomIndex][slot][1];
                        queueEvent(2, target, countRank(0, target), -1, -1);
                    }
                }
            }
        }
        int stepDt = frameDt;
        ambientQueue.update(stepDt);
        Effect2 playerQueue;
        (playerQueue = actionQueues[0]).update(stepDt);
        Effect2 queue = playerQueue;
        short[] ids = queuedIds;
        short[] targets = queuedTargets;
        byte[] params = queuedParams;
        byte[] modes = queuedModes;
        byte[] flagsArr = queuedFlags;
        short current = queue.getCurrent();
        if (queueLength > 0) {
            // The next entry starts only after the player's actor reports idle, so one queued
            // action never overlaps another.
            if (queueActive) {
                if (actors[0].isIdle()) {
                    // Shift the queue forward by one entry
                    queueLength--;
                    for (int slot = 0; slot < 2; slot++) {
                        ids[slot] = ids[slot + 1];
                        targets[slot] = targets[slot + 1];
                        params[slot] = params[slot + 1];
                        modes[slot] = modes[slot + 1];
                        flagsArr[slot] = flagsArr[slot + 1];
                    }
                    // The freed tail entry gets target -1 so later target searches over
                    // queueLength do not match it.
                    targets[queueLength] = -1;
                    if (queueLength > 0) {
                        performAction(ids[0], targets[0], params[0], modes[0], flagsArr[0]);
                    }
                } else if (ids[0] != queue.getCurrent()) {}
            }
        } else if (!queue.isBusy() && queue.hasPending()) {
            ids[0] = current;
            targets[0] = decodeIndex(queue.target);
            params[0] = queue.args[0];
            modes[0] = queue.args[1];
            flagsArr[0] = queue.args[2];
            queueLength = 1;
        }
        // While the player's queue has an action, a static target keeps the selection on it. When
        // the queue becomes empty, input returns in states 0 and 1 and the queue restarts with id
        // 26.
        if (playerQueue.getCurrent() != -1) {
            if (isStaticIndex(queuedTargets[0])) {
                setSelection(encodeIndex(queuedTargets[0]));
            }
        } else {
            if (!isInputEnabled() && (gameState == 0 || gameState == 1)) {
                setInputEnabled(true);
            }
            playerQueue.start(26);
        }
        if (gameState != 3) {
            Effect2[] queues = actionQueues;
            // Order slots 1 and 2 are the non-player actors.
            for (int slot = 1; slot < 3; slot++) {
                Effect2 other;
                (other = queues[actorOrder[slot]]).update(stepDt);
            }
        }
        boolean resetPending = resetRequested;
        int eventPending;
        // The whole world simulation below freezes while an event waits for its dialog or a reset
        // is requested.
        if ((eventPending = pendingEvent >= 0 ? 1 : 0) == 0 && !resetPending) {
            int step = frameTime;
            int worldDt = step;
            int timerDt = step;
            int moveDt = step;
            if (cursorAccelX == 0 && cursorAccelY == 0 && !cursorAutoMoving) {
                // No direction held: slow the cursor down and snap it onto the hovered target
                if (Math.abs(cursorVelX) < 104856) {
                    cursorVelX = 0;
                } else if (cursorVelX > 0) {
                    cursorVelX -= 52428;
                } else if (cursorVelX < 0) {
                    cursorVelX += 52428;
                }
                if (Math.abs(cursorVelY) < 104856) {
                    cursorVelY = 0;
                } else if (cursorVelY > 0) {
                    cursorVelY -= 52428;
                } else if (cursorVelY < 0) {
                    cursorVelY += 52428;
                }
                if (hoverTarget >= 0) {
                    short hover = hoverTarget;
                    short hoverCopy = hoverTarget;
                    int[] point = tmpPoint;
                    short index = hoverCopy;
                    short baseTileX = objectTileX[index];
                    short baseTileY = objectTileY[index];
                    int px;
                    int py;
                    if (index < objectCount) {
                        short offsets;
                        // The low byte of def element 9 is a signed x offset, negated for mirrored
                        // objects, and the high byte is a signed y offset. Actors use the Actor
                        // offset tables instead.
                        int dx = (byte) (offsets = objectDefs[objectDefOffsets[index] + 9]) << 7 >> 7;
                        px = baseTileX + ((objectStates[index] & 8) != 0 ? -dx : dx);
                        py = baseTileY + ((byte) (offsets >> 8 & 0xff) << 7 >> 7);
                    } else {
                        int actorSlot = index - objectCount;
                        px = baseTileX + Actor.offsetX[actorSlot];
                        py = baseTileY + Actor.offsetY[actorSlot];
                    }
                    point[0] = px;
                    point[1] = py;
                    // The cursor snaps onto the hovered target's tile plus that offset, as a 16.16
                    // value.
                    cursorX = tmpPoint[0] << 16;
                    cursorY = tmpPoint[1] << 16;
                }
            } else {
                // Reversing direction brakes four times as hard
                if (cursorAccelX > 0 && cursorVelX < 0 || cursorAccelX < 0 && cursorVelX > 0) {
                    cursorAccelX <<= 2;
                }
                if (cursorAccelY > 0 && cursorVelY < 0 || cursorAccelY < 0 && cursorVelY > 0) {
                    cursorAccelY <<= 2;
                }
                // Adds acceleration times half the frame time. At the initial frameTime of 40,
                // 26214 × 20 = 524280, which the clamp below cuts to 16777, so a held key reaches
                // full speed in one frame.
                cursorVelX += cursorAccelX * (moveDt >> 1);
                cursorVelY += cursorAccelY * (moveDt >> 1);
            }
            cursorVelX = clampValue(cursorVelX, -16777, 16777);
            cursorVelY = clampValue(cursorVelY, -16777, 16777);
            // Keeps the cursor 943718 fixed-point units inside each map edge. At full speed with a
            // 40 ms step it moves 671080 units per frame.
            cursorX = clampValue(cursorX + cursorVelX * moveDt, 943718, mapWidth - 943718);
            cursorY = clampValue(cursorY + cursorVelY * moveDt, 943718, mapHeight - 943718);
            // Manual acceleration only lasts for the frame in which input set it. Auto-movement
            // keeps its acceleration until the destination is passed.
            if (!cursorAutoMoving) {
                cursorAccelY = 0;
                cursorAccelX = 0;
            }
            int hideTooltip = 0;
            if (hoverTarget != -1) {
                if (moveCooldown > 0) {
                    moveCooldown -= timerDt;
                }
                // The tooltip hides when the delay crosses zero. Because the delay can end below
                // zero, it must be reset to 0 before another tooltip can show.
                if (tooltipDelay > 0 && (tooltipDelay -= timerDt) <= 0) {
                    hideTooltip = 1;
                }
                if (!cursorAutoMoving && !tooltipVisible && tooltipDelay == 0) {
                    short hovered = hoverTarget;
                    int showTooltip;
                    if (tooltipTarget != hovered) {
                        tooltipTarget = hovered;
                        tooltipTextId = 0;
                        int labelWidth;
                        // Actors and objects with flag 2 get a tooltip from their label; its width
                        // is the text width plus 10 and its height is 17. Other objects get none.
                        if (isStaticIndex(hovered)) {
                            tooltipTextId = actorLabel(hovered - objectCount);
                            tooltipWidth = (byte) ((labelWidth = ImageDrawer.textWidth(getText(tooltipTextId), 1)) + 10);
                            tooltipHeight = 17;
                            showTooltip = 1;
                        } else if ((getObjectFlags(hovered) & 2) == 0) {
                            showTooltip = 0;
                        } else {
                            tooltipTextId = objectLabel(hovered);
                            tooltipWidth = (byte) ((labelWidth = ImageDrawer.textWidth(getText(tooltipTextId), 1)) + 10);
                            tooltipHeight = 17;
                            showTooltip = 1;
                        }
                    } else {
                        showTooltip = 0;
                    }
                    if (showTooltip != 0) {
                        tooltipDelay = 1000;
                        tooltipVisible = true;
                    }
                }
            } else {
                hideTooltip = 1;
            }
            if (hideTooltip != 0) {
                tooltipVisible = false;
            }
            if (cursorAutoMoving) {
                // Stop once the cursor has passed its destination
                tmpPoint[0] = cursorDestX - cursorX;
                tmpPoint[1] = cursorDestY - cursorY;
                tmpVector[0] = cursorVelX;
                tmpVector[1] = cursorVelY;
                if (dotProduct(tmpPoint, tmpVector) < 0) {
                    cursorAutoMoving = false;
                    cursorX = cursorDestX;
                    cursorY = cursorDestY;
                    cursorVelY = 0;
                    cursorVelX = 0;
                    cursorAccelY = 0;
                    cursorAccelX = 0;
                }
            }
            // Holding a direction past the move cooldown lets go of the hovered target, so the
            // cursor can glide freely.
            if (!cursorAutoMoving && moveCooldown <= 0 && (inputDirX != 0 || inputDirY != 0)) {
                hoverTarget = -1;
                moveCooldown = 0;
            }
            short hoverNow = hoverTarget;
            // Frame 1 marks a cursor over a target and frame 0 a free cursor.
            if (hoverTarget != -1) {
                setFrameIndex(1);
            } else {
                setFrameIndex(0);
            }
            int worldStep = worldDt;
            int animDt = worldDt;
            short[] states = objectStates;
            short[] layers = objectLayers;
            short[] animIndex = objectAnimIndex;
            short[] kinds = objectKinds;
            boolean[] linked = objectLinked;
            Effect[] anims = animations;
            int remaining = objectCount;
            // Walks the objects from last to first. Only objects without state bit 0x10 and with
            // kind bit 2 animate.
            while (--remaining >= 0) {
                if ((states[remaining] & 0x10) == 0 && (kinds[remaining] & 2) != 0) {
                    // A linked object may own several of the ten linked slots. It advances each
                    // one and releases those that finished, instead of using its own animation.
                    if (linked[remaining]) {
                        short linkId = encodeIndex(remaining);
                        int linkDt = animDt;
                        short linkKey = linkId;
                        for (int slot = 0; slot < 10; slot++) {
                            if (linkedIds[slot] == linkKey) {
                                linkedAnims[slot].update(linkDt);
                                if (linkedAnims[slot].isFinished()) {
                                    releaseSlot(linkedIds[slot]);
                                }
                            }
                        }
                        continue;
                    }
                    anims[animIndex[remaining]].update(animDt);
                }
            }
            for (int slot = 0; slot < 3; slot++) {
                actors[actorOrder[slot]].update(animDt);
            }
            int aiDt = worldStep;
            Actor[] actorList = actors;
            // Every 3 seconds, each non-player actor either stops, when checkState(647) fails, or
            // starts an action from its bitmask. In the result state, bit 4 is removed from the
            // mask first.
            if ((aiTimer += aiDt) > 3000) {
                aiTimer = 0;
                int objectTotal = objectCount;
                for (int slot = 1; slot < 3; slot++) {
                    byte actorIndex = actorOrder[slot];
                    if (!actorList[actorIndex].checkState(647)) {
                        actorList[actorIndex].stopAction();
                    } else {
                        int mask = computeBitmask(actorIndex);
                        if (inResultState()) {
                            mask &= ~4;
                        }
                        if (mask != 0) {
                            actorList[actorIndex].startAction(mask);
                        }
                    }
                }
            }
            Actor player = actorList[0];
            if (autoActEnabled) {
                // Once the timer passes 20000 it is not reset here, so an idle player keeps
                // getting automatic actions with bits 1, 2 and 4 removed in the result state.
                if ((autoActTimer > 20000 ? 1 : 0) != 0) {
                    if (player.isIdle()) {
                        int mask = computeBitmask(0);
                        if (inResultState()) {
                            mask &= ~7;
                        }
                        player.startAction(mask);
                    }
                } else {
                    autoActTimer += aiDt;
                }
            } else {
                player.stopAction();
            }
            // With auto-action off, order slot 0 is left out of the tick.
            int first = autoActEnabled ? 0 : 1;
            int actorBase = objectCount;
            for (; first < 3; first++) {
                actorList[actorOrder[first]].tick(aiDt);
            }
            // Only objects flagged 0x40 are converted back to tiles, and the flag is cleared so
            // each move is converted once. Bit 2 is always cleared, and bit 1 is set if anything
            // changed.
            if ((dirtyFlags & 2) != 0) {
                // Recompute the tile position of every object that moved
                short[] stateList = objectStates;
                int[] posX = objectX;
                int[] posY = objectY;
                short[] tileXs = objectTileX;
                short[] tileYs = objectTileY;
                int moved = 0;
                int idx = objectCount;
                while (--idx >= 0) {
                    if ((stateList[idx] & 0x40) != 0) {
                        moved = 1;
                        stateList[idx] &= ~0x40;
                        toGrid(posX[idx], posY[idx]);
                        tileXs[idx] = tileX;
                        tileYs[idx] = tileY;
                    }
                }
                if (moved != 0) {
                    dirtyFlags |= 1;
                }
                dirtyFlags &= ~2;
            }
            idleTime += worldStep;
            int focusX;
            int focusY;
            // Target -2 uses exactly the constants subtracted below, so its raw camera position is
            // 0,0 before offsets.
            if (cameraTarget == -1) {
                focusX = cursorX;
                focusY = cursorY;
            } else if (cameraTarget == -2) {
                focusX = 7864320;
                focusY = 10485760;
            } else if (cameraTarget < objectCount) {
                int baseX = objectX[cameraTarget];
                int baseY = objectY[cameraTarget];
                // Origin bytes are in units of 1 << 14 and are subtracted from the position before
                // conversion to a tile. A mirrored object swaps which byte applies to x and which
                // to y.
                int origin = objectOrigins[cameraTarget] & 0xffff;
                int originX;
                int originY;
                if ((objectStates[cameraTarget] & 8) != 0) {
                    originX = baseX - ((origin >> 8 & 0xff) << 14);
                    originY = baseY - ((origin & 0xff) << 14);
                } else {
                    originX = baseX - ((origin & 0xff) << 14);
                    originY = baseY - ((origin >> 8 & 0xff) << 14);
                }
                toGrid(originX, originY);
                focusX = tileX << 16;
                focusY = tileY << 16;
            } else {
                // An actor's focus is its tile lifted 40 units up.
                focusX = objectTileX[cameraTarget] << 16;
                focusY = objectTileY[cameraTarget] - 40 << 16;
            }
            cameraFocusY = focusY;
            // Subtracting these constants makes the focus the centre of the view.
            int wantX = focusX - 7864320;
            int wantY = focusY - 10485760;
            if (cameraOffsetX != 0) {
                wantX += cameraOffsetX > 0 ? 7864320 - cameraOffsetX : -(7864320 + cameraOffsetX);
            }
            if (cameraOffsetY != 0) {
                wantY += cameraOffsetY > 0 ? 10485760 - cameraOffsetY : -(10485760 + cameraOffsetY);
            }
            // Clamping before the distance check keeps the camera from trying to move past the map
            // edges.
            int clampedX = clampValue(wantX, 0, cameraMaxX);
            int clampedY = clampValue(wantY, 0, cameraMaxY);
            int diffX = clampedX - cameraX;
            int diffY = clampedY - cameraY;
            int absX = diffX >= 0 ? diffX : -diffX;
            int absY = diffY >= 0 ? diffY : -diffY;
            // Distances under 314572 on an axis are ignored, so the camera does not creep over
            // tiny differences.
            if (absX < 314572) {
                diffX = 0;
            }
            if (absY < 314572) {
                diffY = 0;
            }
            int spareX = 0;
            int spareY = 0;
            int stepX;
            int stepY;
            if (diffX == 0 && diffY == 0) {
                stepY = 0;
                stepX = 0;
                cameraMoving = false;
            } else {
                // The step is the remaining distance scaled by 196608 and then by timeScale, so
                // the camera covers a share of the gap each frame and slows as it closes in.
                stepX = fixedMul(timeScale, fixedMul(diffX, 196608));
                stepY = fixedMul(timeScale, fixedMul(diffY, 196608));
                cameraMoving = true;
            }
            cameraX = clampValue(cameraX + stepX, 0, cameraMaxX);
            cameraY = clampValue(cameraY + stepY, 0, cameraMaxY);
            int clockDt = worldDt;
            int statDt = worldDt;
            // Converts whole seconds only and keeps the remainder, so no time is lost between
            // calls.
            if ((secondTimer += worldDt) > 1000) {
                int seconds = secondTimer / 1000;
                secondTimer -= seconds * 1000;
                int previousSeconds = elapsedSeconds;
                elapsedSeconds += seconds;
            }
            // During a timed action (state 2) the player's stats do not drift.
            int skipPlayer = gameState == 2 ? 1 : 0;
            int decayDt = statDt;
            if (!panelSliding) {
                statTimer += decayDt;
                if (statDecayPause > 0) {
                    statDecayPause = Math.max(0, statDecayPause - decayDt);
                }
                if (statTimer > 500) {
                    // Drift every actor's stats by the rules, eight values per stat
                    statTimer = 0;
                    short[] rules = statRules;
                    int orderSlot = 3;
                    while (--orderSlot >= 0) {
                        byte actorIndex = actorOrder[orderSlot];
                        if (skipPlayer != 0 && actorIndex == 0 || actionQueues[actorIndex] != null && actionQueues[actorIndex].getCurrent() == 0) {
                            continue;
                        }
                        short[] stats = actorStats[actorIndex];
                        int stat = 0;
                        int rule = 0;
                        while (stat < 3) {
                            // For hero 2, stat 1 of the non-player actors does not drift.
                            if (actorIndex == 0 || heroIndex != 2 || stat != 1) {
                                int base;
                                int change = (base = rules[rule + 1] << 8) + randomRange(-12, 0);
                                short value;
                                if ((value = stats[stat]) < rules[rule + 4]) {
                                    change = fixedMul(change, rules[rule + 6] << 8);
                                } else if (value > rules[rule + 5]) {
                                    change = fixedMul(change, rules[rule + 7] << 8);
                                }
                                // The change is stored in 8.8 form. A base of 3 and a roll of -5
                                // with no multiplier give 763, which adds 763 >> 8 = 2; the result
                                // is clamped to 0..25600.
                                stats[stat] = (short) clampValue(value + (change >> 8), 0, 25600);
                                if (actorIndex == 0) {
                                    int statIndex = stat;
                                    short queueState;
                                    if ((queueState = actionQueues[0].getCurrent()) != 0 && queueState != 2) {
                                        if (statDecayPause <= 0) {
                                            short[] playerStats;
                                            // If stat 0 or 1 of the player reaches 0, the player
                                            // faints: a vibration, the selection is cleared,
                                            // feature 22 is locked, both stats reset to 19200, and
                                            // a faint screen is entered.
                                            if ((playerStats = actorStats[0])[1] == 0 || playerStats[0] == 0) {
                                                vibrate(4);
                                                setSelection(-1);
                                                lockFeature(22);
                                                playerStats[0] = 19200;
                                                playerStats[1] = 19200;
                                                byte pick = getFlagBits(0, 4);
                                                enterScreen((int) faintScreens[pick]);
                                            }
                                            short level = playerStats[statIndex];
                                            // Below 2560 unlocks feature 21, and 2560 to 7679
                                            // unlocks 20. Above 7680, 20 locks, and above 2560, 21
                                            // locks. At 1000 only 21 unlocks and 20 keeps whatever
                                            // state it had.
                                            if (statIndex == 1) {
                                                if (level < 2560) {
                                                    if (!isFeatureUnlocked(21)) {
                                                        unlockFeature(21, 0, 0);
                                                    }
                                                } else if (level < 7680 && !isFeatureUnlocked(20)) {
                                                    unlockFeature(20, 0, 0);
                                                }
                                                if (level > 7680) {
                                                    lockFeature(20);
                                                }
                                                if (level > 2560) {
                                                    lockFeature(21);
                                                }
                                            } else if (statIndex == 0) {
                                                if (level < 2560) {
                                                    if (!isFeatureUnlocked(19)) {
                                                        unlockFeature(19, 0, 0);
                                                    }
                                                } else if (level < 7680 && !isFeatureUnlocked(18)) {
                                                    unlockFeature(18, 0, 0);
                                                }
                                                if (level > 7680) {
                                                    lockFeature(18);
                                                }
                                                if (level > 2560) {
                                                    lockFeature(19);
                                                }
                                            }
                                        }
                                    } else {
                                        // While the player's queue is in state 0 or 2, the faint
                                        // and threshold checks stay paused for 10 seconds.
                                        statDecayPause = 10000;
                                    }
                                }
                            }
                            stat++;
                            rule += 8;
                        }
                    }
                }
            }
            int effectDt = worldDt;
            // Type-16 slots expire 1100 ms after they are set up. Every other type with an
            // animation is removed once its animation finishes.
            for (int effect = 0; effect < 25; effect++) {
                switch (effectTypes[effect]) {
                    case 16:
                        effectTimers[effect] += effectDt;
                        if (effectTimers[effect] >= 1100) {
                            removeEffect(effectTargets[effect], effectTypes[effect]);
                        }
                        break;
                    default:
                        if (effectAnims[effect] != null) {
                            effectAnims[effect].update(effectDt);
                            if (effectAnims[effect].isFinished()) {
                                removeEffect(effectTargets[effect], effectTypes[effect]);
                            }
                        }
                        break;
                }
            }
            // Recomputed from timeScale every frame, so all panel slides follow the same speed.
            slideStep = fixedMul(timeScale, 4194304);
            short[] heroStats = actorStats[0];
            int anyLow = 0;
            for (int stat = 0; stat < 3; stat++) {
                // A stat exactly at 8960 keeps its previous warning flag, which stops the flag
                // from toggling at the threshold.
                if (heroStats[stat] < 8960) {
                    warningActive[stat] = true;
                    anyLow = 1;
                } else if (heroStats[stat] > 8960) {
                    warningActive[stat] = false;
                }
            }
            // The bar width eases toward the sum of the active icon widths. It snaps to the target
            // once within max(65536, 2 × slideStep), so it never overshoots.
            if (warningState != 2) {
                if (anyLow == 0) {
                    warningTargetWidth = 0;
                } else {
                    int width = 0;
                    for (int stat = 0; stat < 3; stat++) {
                        if (warningActive[stat]) {
                            width += 6 + warningWidths[stat];
                        }
                    }
                    if (width > 0) {
                        width -= 6;
                    }
                    warningTargetWidth = toFixed(width);
                }
                int limit = Math.max(65536, slideStep << 1);
                if (Math.abs(warningTargetWidth - warningWidth) <= limit) {
                    warningWidth = warningTargetWidth;
                } else {
                    int sign = 1;
                    if (warningTargetWidth < warningWidth) {
                        sign = -1;
                    }
                    warningWidth += sign * slideStep;
                }
            }
            // Nothing happens while the bar is hidden and no stat is low.
            if (anyLow != 0 || warningState != 2) {
                switch (warningState) {
                    case 0:
                        if (anyLow == 0) {
                            warningState = 1;
                        }
                        // Sliding in ends at 18415616 in state 3. If every stat recovers
                        // meanwhile, the state turns to sliding out on the same frame.
                        if ((warningPos -= slideStep) <= 18415616) {
                            warningPos = 18415616;
                            warningState = 3;
                        }
                        break;
                    case 1:
                        if (!warningsLocked && anyLow != 0) {
                            warningState = 0;
                        }
                        if ((warningPos += slideStep) >= 20971520) {
                            warningPos = 20971520;
                            warningState = 2;
                        }
                        break;
                    case 2:
                        // The hidden bar returns with a vibration only when it is not locked, a
                        // stat is low and more than 2500 ms of world time have passed.
                        if (!warningsLocked && anyLow != 0 && idleTime > 2500) {
                            vibrate(4);
                            warningState = 0;
                        }
                        break;
                    case 3:
                        // While shown, the icon feature for each low stat is unlocked every frame
                        // with 750.
                        for (int stat = 0; stat < 3; stat++) {
                            if (warningActive[stat]) {
                                unlockFeature(warningIcons[stat], 0, 750);
                            }
                        }
                        if (anyLow == 0) {
                            warningState = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            // An unheld message counts down by frameTime; when it runs out, messageId becomes -1
            // and the banner's target size becomes zero.
            if (!isMessageHeld() && (messageTimer -= frameTime) < 0) {
                messageId = -1;
            }
            if (messageTimer <= 0 || messageId < 0) {
                messageTargetWidth = 0;
                messageTargetHeight = 0;
            }
            // Width grows at twice growStep and height at growStep. Each snaps to its target once
            // within max(65536, 4 × growStep).
            int growStep = fixedMul(timeScale, 8388608);
            int maxStep = Math.max(65536, growStep << 2);
            if (Math.abs(messageTargetWidth - messageWidth) <= maxStep) {
                messageWidth = messageTargetWidth;
            } else {
                int sign = 1;
                if (messageTargetWidth < messageWidth) {
                    sign = -1;
                }
                messageWidth += sign * (growStep << 1);
            }
            if (Math.abs(messageTargetHeight - messageHeight) <= maxStep) {
                messageHeight = messageTargetHeight;
            } else {
                int sign = 1;
                if (messageTargetHeight < messageHeight) {
                    sign = -1;
                }
                messageHeight += sign * growStep;
            }
            // A visible banner reserves one extra line height below it.
            if ((bannerHeight = fromFixed(messageHeight)) > 0) {
                bannerHeight += lineHeight(0);
            }
            int barHeight = 0;
            if (queueLength > 0) {
                barHeight += 35;
            }
            for (int slot = 1; slot < queueLength; slot++) {
                barHeight += 26;
            }
            // While a message is shown, the queue bar is limited to 240 minus the message width in
            // pixels, minus 2 and two font spacings. With three entries it asks for 35 + 26 + 26 =
            // 87.
            if (messageWidth > 0) {
                int heightLimit = 240 - fromFixed(messageWidth) - 2 - (getFontSpacing(0) << 1);
                if (barHeight > heightLimit) {
                    barHeight = heightLimit;
                }
            }
            queueBarTarget = toFixed(barHeight);
            // Steps by 2 × slideStep and snaps within max(65536, 4 × slideStep), so the bar cannot
            // oscillate around its target.
            int barStep = Math.max(65536, slideStep << 2);
            if (Math.abs(queueBarTarget - queueBarHeight) <= barStep) {
                queueBarHeight = queueBarTarget;
            } else {
                int sign = 1;
                if (queueBarTarget < queueBarHeight) {
                    sign = -1;
                }
                queueBarHeight += sign * (slideStep << 1);
            }
            if (queueBarHeight == queueBarTarget && queueBarHeight == 0) {
                listBannerHeight = 0;
            } else {
                listBannerHeight = 28 + lineHeight(0);
            }
            // A forward slide stops at the target but leaves panelSliding set. Only a backward
            // slide clears it on arrival, so the stat drift stays paused after a forward slide.
            if (panelSliding && panelTarget != panelPos) {
                int forward = panelTarget - panelPos > 0 ? 1 : 0;
                int slide = fixedMul(timeScale, 4194304);
                panelPos += forward != 0 ? slide : -slide;
                if (forward != 0) {
                    if (panelPos >= panelTarget) {
                        panelPos = panelTarget;
                    }
                } else if (panelPos <= panelTarget) {
                    panelPos = panelTarget;
                    panelSliding = false;
                }
            }
            updateOverlays();
        }
        switch (gameState) {
            case 0:
                // Cursor input and drawing run only without a modal button and without a pending
                // event.
                if (!modal && eventPending == 0) {
                    if (!cursorHidden) {
                        int screenX = cursorX - cameraX >> 16;
                        int screenY = cursorY - cameraY >> 16;
                        drawSprite(cursorSprites[cursorFrame], screenX, screenY);
                        if (tooltipVisible) {
                            int tipY = screenY;
                            int tipX = screenX;
                            byte tipWidth = tooltipWidth;
                            byte tipHeight = tooltipHeight;
                            // The tooltip box sits above and to the left of the cursor, separated
                            // by 4 pixels horizontally and 2 vertically, with its text centred
                            // inside.
                            int left = tipX - (tipWidth + 4);
                            int top = tipY - (tipHeight + 2);
                            setDrawColor(13548469);
                            fillRect(left, top, tipWidth, tipHeight);
                            setDrawColor(2624001);
                            drawRectOutline(left, top, tipWidth - 1, tipHeight - 1);
                            ImageDrawer.drawText(left + (tipWidth >> 1), top + (tipHeight >> 1) - 5 + 1, getText(tooltipTextId), 1, 17);
                        }
                    }
                    // Results 2 and 3 switch to screen states 6 and 5 and skip cursor input for
                    // the frame.
                    switch (pickActiveIndex(2, 3)) {
                        case 2:
                            setScreenState(6, 0, -1);
                            break;
                        case 3:
                            setScreenState(5, 0, -1);
                            break;
                        default:
                            if (!cursorHidden) {
                                int confirm = 0;
                                if (moveRepeatLock && moveCooldown <= 0) {
                                    moveRepeatLock = false;
                                }
                                inputDirY = 0;
                                inputDirX = 0;
                                // The key masks group several keys per direction. An x key wins
                                // over none, and the first matching y mask wins.
                                if (isAnyKeyPressed(648)) {
                                    inputDirX = -1;
                                } else if (isAnyKeyPressed(1296)) {
                                    inputDirX = 1;
                                }
                                if (isAnyKeyPressed(416)) {
                                    inputDirY = 1;
                                } else if (isAnyKeyPressed(1600)) {
                                    inputDirY = -1;
                                }
                                // Confirm counts only when no direction is held, so moving and
                                // selecting never happen on the same frame.
                                if (inputDirX == 0 && inputDirY == 0) {
                                    if (isKeyPressed(1)) {
                                        confirm = 1;
                                    }
                                } else if (!moveRepeatLock) {
                                    int dirX = inputDirX;
                                    int dirY = inputDirY;
                                    int horizontal = dirX;
                                    moveCooldown = 200;
                                    boolean lock;
                                    // A move pressed during auto-movement only starts the cooldown
                                    // and lock; it does not change the course.
                                    if (cursorAutoMoving) {
                                        lock = true;
                                    } else {
                                        // With key mask 2040 pressed, the move only clears
                                        // tooltipTarget, so the tooltip for the current target can
                                        // show again.
                                        if (isKeyPressed(2040)) {
                                            tooltipTarget = -1;
                                        } else {
                                            tooltipDelay = 0;
                                            if (horizontal != 0) {
                                                cursorAccelX = horizontal > 0 ? 26214 : -26214;
                                            }
                                            if (dirY != 0) {
                                                // A positive y input accelerates toward negative
                                                // screen y.
                                                cursorAccelY = dirY > 0 ? -26214 : 26214;
                                            }
                                            if (!cursorAutoMoving) {
                                                findNearestTarget();
                                            }
                                        }
                                        lock = false;
                                    }
                                    moveRepeatLock = lock;
                                }
                                if (confirm != 0) {
                                    short hover = hoverTarget;
                                    int selected;
                                    if (hoverTarget >= 0) {
                                        cursorAutoMoving = false;
                                        selected = 1;
                                    } else {
                                        selected = 0;
                                    }
                                    // A confirm with a hovered target opens the command list for
                                    // it and stops auto-movement.
                                    if (selected != 0) {
                                        short target = getTargetIndex();
                                        clearKeyState();
                                        clearPending();
                                        menuRestorePending = false;
                                        int queued;
                                        // A target already in the queue only gets its label and
                                        // message 152; no new options are listed.
                                        if ((queued = indexOfShort(target, queuedTargets, queueLength)) >= 0) {
                                            short[] queuedIdsCopy = queuedIds;
                                        }
                                        boolean isActor = isStaticIndex(target);
                                        if (queued >= 0) {
                                            short label;
                                            setPendingAction(label = isActor ? actorLabel(toLocalIndex(target)) : objectLabel(target));
                                            queueMessage(-2, 152, (byte) -1);
                                        } else if (isActor) {
                                            short targetCopy = target;
                                            int actorIndex;
                                            setPendingAction(selectedLabel = actorLabel(actorIndex = target - objectCount));
                                            boolean down = actors[actorIndex].isDown();
                                            // An actor counts as a partner when it is the escort
                                            // or isUnitAlive holds. An awake actor that is not a
                                            // partner is a stranger.
                                            int partner = actorIndex != escortActor && !isUnitAlive(actorIndex) ? 0 : 1;
                                            int awake = !down ? 1 : 0;
                                            int stranger = !down && partner == 0 ? 1 : 0;
                                            int shown = 0;
                                            int[] effects;
                                            if (awake != 0 && (effects = collectEffects(actorIndex)) != null) {
                                                // collectEffects returns triples of id, value and
                                                // parameter, ended by -1 or by the array's end.
                                                for (int entry = 0; entry < effects.length && effects[entry] != -1; entry += 3) {
                                                    queueMessageWithIcon(effects[entry], effects[entry + 1], (byte) effects[entry + 2], -1);
                                                    shown++;
                                                }
                                            }
                                            if (stranger != 0) {
                                                // List every usable item this actor has not been shown yet
                                                short[] items = itemData;
                                                short[] offsets = itemOffsets;
                                                // Only items with flag 2 are offered. An item is
                                                // listed unless a use entry exists for it and has
                                                // this actor's rank bit set.
                                                for (int item = 0; item < 211; item++) {
                                                    short itemFlags;
                                                    if (((itemFlags = items[offsets[item] + 1]) & 2) != 0) {
                                                        int who = actorIndex;
                                                        int itemId = item;
                                                        int useSlot = -1;
                                                        for (int useIndex = 0; useIndex < itemUseIds.length; useIndex++) {
                                                            if (itemUseIds[useIndex] == itemId) {
                                                                useSlot = useIndex;
                                                                break;
                                                            }
                                                        }
                                                        int bit;
                                                        if ((useSlot != -1 && ((bit = 1 << countRank(0, who)) & itemUseMasks[useSlot]) != 0 ? 0
                                                                : 1) != 0) {
                                                            int icon = -1;
                                                            // The icon is the position of the lowest set bit
                                                            // among flag bits 3 to 9. For example, flags 0x20
                                                            // give bits 4 and icon 2; no such bit gives -1.
                                                            if ((itemFlags & 0x3f8) != 0) {
                                                                int bits = (itemFlags & 0x3f8) >> 3;
                                                                int shift;
                                                                for (shift = 0; shift < 7 && (bits & 1) == 0; shift++, bits >>= 1) {}
                                                                icon = shift;
                                                            }
                                                            queueMessageWithIcon(item, 0, findEffectValue(item), icon);
                                                        }
                                                    }
                                                }
                                            } else if (down) {
                                                queueMessageWithIcon(169, 0, (byte) -1, -1);
                                            } else if (partner != 0 && shown == 0) {
                                                queueMessageWithIcon(5, 0, (byte) -1, -1);
                                            }
                                            setSelection(actorIndex);
                                        } else {
                                            short objectIndex = target;
                                            short[] defs = objectDefs;
                                            short defOffset = objectDefOffsets[objectIndex];
                                            short label;
                                            setPendingAction(label = defs[defOffset]);
                                            short encoded;
                                            int[] effects;
                                            if ((effects = collectEffects(encoded = encodeIndex(objectIndex))) != null) {
                                                for (int entry = 0; entry < effects.length && effects[entry] != -1; entry += 3) {
                                                    queueMessage(effects[entry], effects[entry + 1], (byte) effects[entry + 2]);
                                                }
                                            }
                                            short linkedItem;
                                            // A non-negative element 10 names a linked item,
                                            // queued with the first word of its item data.
                                            if ((linkedItem = defs[defOffset + 10]) >= 0) {
                                                queueMessage(linkedItem, itemData[itemOffsets[linkedItem]], findEffectValue(linkedItem));
                                            }
                                            short objectCopy = objectIndex;
                                            int special;
                                            // Only these three encoded object ids list the
                                            // reactions of heroes other than the current one, each
                                            // gated by its flag.
                                            switch (encodeIndex(objectIndex)) {
                                                case 4108:
                                                case 8209:
                                                case 12306:
                                                    special = 1;
                                                    break;
                                                default:
                                                    special = 0;
                                                    break;
                                            }
                                            if (special != 0) {
                                                int pairs = reactionPairs.length >> 1;
                                                for (int pair = 0; pair < pairs; pair++) {
                                                    if (reactionPairs[pair << 1] != heroIndex && isFlagUnlocked((int) reactionPairs[pair << 1])) {
                                                        queueMessage(reactionPairs[(pair << 1) + 1], 0, (byte) -1);
                                                    }
                                                }
                                            }
                                            short playerTarget;
                                            // Objects with def flag 4 that the player is not
                                            // already targeting get message -3/153 unless the
                                            // player stands on one of their cells.
                                            if ((defs[defOffset + 5] & 4) != 0 && ((playerTarget = getPlayer().getTargetId()) == -1 || playerTarget != objectIndex)) {
                                                short checked = objectIndex;
                                                int spare = 0;
                                                int adjacent;
                                                // Is the player standing on one of the object's cells?
                                                search: {
                                                    if (!actors[0].isHidden()) {
                                                        int[] posX = objectX;
                                                        int[] posY = objectY;
                                                        int baseX = posX[checked] >> 16;
                                                        int baseY = posY[checked] >> 16;
                                                        short def = objectDefOffsets[checked];
                                                        short[] defTable;
                                                        short cellCount = (defTable = objectDefs)[def + 1];
                                                        int flipped = (objectStates[checked] & 8) != 0 ? 1 : 0;
                                                        int cell = 0;
                                                        int cellOffset = def + 11;
                                                        int firstActor = objectCount;
                                                        while (cell < cellCount) {
                                                            short packed = defTable[cellOffset];
                                                            int cellX;
                                                            int cellY;
                                                            // Each packed cell is a signed byte offset from the
                                                            // object's whole-unit position. The low byte is x
                                                            // unless the object is mirrored, in which case the
                                                            // bytes swap.
                                                            if (flipped != 0) {
                                                                cellX = baseX + (byte) (packed >> 8 & 0xff);
                                                                cellY = baseY + (byte) packed;
                                                            } else {
                                                                cellX = baseX + (byte) packed;
                                                                cellY = baseY + (byte) (packed >> 8 & 0xff);
                                                            }
                                                            int playerSlot = firstActor + 0;
                                                            if (posX[playerSlot] >> 16 == cellX && posY[playerSlot] >> 16 == cellY) {
                                                                adjacent = 1;
                                                                break search;
                                                            }
                                                            cell++;
                                                            cellOffset++;
                                                        }
                                                    }
                                                    // This is reached only when no cell matched or the
                                                    // player is hidden.
                                                    adjacent = 0;
                                                }
                                                if (adjacent == 0) {
                                                    queueMessage(-3, 153, findEffectValue(-3));
                                                }
                                            }
                                        }
                                        // Opens the list: the selection resets, the game is marked
                                        // busy and the state becomes 1. The break skips the walk
                                        // code below.
                                        resetSelection();
                                        setBusy(true);
                                        setCursor(0);
                                        setState((byte) 1);
                                        break;
                                    }
                                    // Nothing hovered: convert the cursor to an isometric cell and try to walk there
                                    int pointerX = cursorX;
                                    int pointerY = cursorY;
                                    int pointerCopy = pointerX;
                                    // The pointer is shifted by a fixed origin and then passed
                                    // through the inverse isometric transform. Adding 32768 before
                                    // the shift rounds each grid coordinate to the nearest cell.
                                    int offsetX = pointerX - 524288;
                                    int offsetY = pointerY - 262144;
                                    gridX = fixedDiv(fixedMul(offsetX, 29308) - fixedMul(offsetY, -58617), 937846);
                                    gridY = fixedDiv(fixedMul(offsetX, -29308) + fixedMul(offsetY, 58617), 937846);
                                    int cellX = gridX + 32768 >> 16;
                                    int cellY = gridY + 32768 >> 16;
                                    if (isWalkable(cellX, cellY)) {
                                        int rowY = cellY;
                                        int colX = cellX;
                                        byte[] order = actorOrder;
                                        Actor[] actorList = actors;
                                        int[] posX = objectX;
                                        int[] posY = objectY;
                                        int slot = 0;
                                        int firstActor = objectCount;
                                        // Loops over the three order slots and stops at the first
                                        // visible actor standing on the cell; the walk is queued
                                        // only when none is there.
                                        while (true) {
                                            int occupied;
                                            if (slot < 3) {
                                                byte actorIndex;
                                                int objectSlot = (actorIndex = actorOrder[slot]) + firstActor;
                                                if (actorList[actorIndex].isHidden() || posX[objectSlot] >> 16 != colX || posY[objectSlot] >> 16 != rowY) {
                                                    slot++;
                                                    continue;
                                                }
                                                occupied = 1;
                                            } else {
                                                occupied = 0;
                                            }
                                            if (occupied == 0) {
                                                performAction(-3, -1, (byte) cellX, (byte) cellY, (byte) -1);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
                // A reset returns right after starting the transition, so the scene, event,
                // animation and audio updates are skipped this frame.
                if (resetPending) {
                    resetRequested = false;
                    beginTransition(1, 0, 0, -1, 0, 0, -1);
                    return;
                }
                if (!modal) {
                    advanceScene(frameDt);
                    if (!eventsSuspended) {
                        int eventDt = frameDt;
                        int fired;
                        // With no pending event the timer stays at 0, so the delay counts from the
                        // moment an event is set.
                        if (pendingEvent < 0) {
                            eventTimer = 0;
                            fired = 0;
                        } else if ((eventTimer += eventDt) > eventDelay) {
                            // Events 1 and 2 move to state 3 before the dialog opens. Returning
                            // afterwards skips the animation and audio updates for this frame.
                            if (pendingEvent == 1 || pendingEvent == 2) {
                                setState((byte) 3);
                            }
                            showDialog(15, pendingEvent);
                            pendingEvent = -1;
                            fired = 1;
                        } else {
                            fired = 0;
                        }
                        if (fired != 0) {
                            return;
                        }
                    }
                }
                break;
            case 1:
                {
                    if (listVisible) {
                        int listX = 66;
                        int listTop = 0;
                        // Layout 0 puts the list at x 124 below two lines and the header. Layout 1
                        // puts it at x 8 and pushes it down only when a banner is showing.
                        switch (listLayout) {
                            case 0:
                                listX = 124;
                                listTop = (lineHeight(0) << 1) + headerHeight;
                                break;
                            case 1:
                                listX = 8;
                                if (bannerHeight <= 0 && listBannerHeight <= 0) {
                                    break;
                                }
                                listTop = (lineHeight(0) << 1) + Math.max(bannerHeight, listBannerHeight);
                                break;
                            default:
                                break;
                        }
                        int listBottom = 302 - lineHeight(0);
                        // A short list is centred in the remaining space; with 200 pixels of space
                        // and a list 120 high, the top moves down by 40.
                        if (getListHeight() < listBottom - listTop) {
                            listTop += listBottom - listTop - getListHeight() >> 1;
                        }
                        // The list is laid out only after the message banner has finished growing,
                        // so it does not jump while the banner expands.
                        if (messageHeight >= messageTargetHeight) {
                            listResult = layoutList(listX, listTop, 108, listBottom - listTop, listSelection, listItems, listValues, 5000, 5, -1, -1);
                        }
                    }
                    int done = 0;
                    int direction = 1;
                    // The focus moves backward when the stack is empty and forward otherwise. A
                    // zero result either restores the previous state or closes the list.
                    if (getStackSize() == 0) {
                        direction = -1;
                    }
                    int focus;
                    if ((focus = setFocusIndex(direction, 0, true)) == 0) {
                        if (menuRestorePending) {
                            restoreState(-1);
                            break;
                        }
                        done = 1;
                    }
                    int chosen = getFocusedItemInfo();
                    if (done == 0 && chosen >= 0) {
                        short target = getTargetIndex();
                        int item = chosen;
                        short command;
                        int handled;
                        // -1 restores a state and keeps the list open. -2 cancels on the target.
                        // Any other command is placed only while input is enabled, and a flag
                        // whose low byte is not -1 then disables input.
                        if ((command = menuCommands[chosen]) != -1) {
                            if (command != -2) {
                                if (isInputEnabled()) {
                                    tryPlaceAt(command, target);
                                }
                                if ((byte) menuCommandFlags[item] != -1) {
                                    setInputEnabled(false);
                                }
                            } else {
                                cancelCommand(target);
                            }
                            handled = 1;
                        } else {
                            restoreState(item);
                            handled = 0;
                        }
                        if (handled != 0) {
                            done = 1;
                        }
                    }
                    // Closing returns to the free-cursor state and resets the phase.
                    if (done != 0) {
                        closeMenu();
                        setState((byte) 0);
                        resetPhase();
                    }
                    break;
                }
            case 2:
                advanceScene(frameDt);
                // Each action resolves after its delay with a 75% chance of success
                switch (actionType) {
                    case 0:
                        // The scan resolves after 4000 ms. Success plays animation 20 and sound 2,
                        // failure animation 37 and sound 3; both queue event 1 with the result and
                        // return to state 0.
                        if ((scanTimer += frameTime) > 4000) {
                            if (scanSucceeded = nextRandom() % 100 < 75) {
                                triggerFeedback(5);
                            }
                            if (scanSucceeded) {
                                actors[0].playAnimation(20);
                                queueEvent(1, -1, 0, 1, actionTarget);
                                playSound(2);
                            } else {
                                actors[0].playAnimation(37);
                                queueEvent(1, -1, 0, 0, actionTarget);
                                playSound(3);
                            }
                            setScanMode(false);
                            setState((byte) 0);
                            finishAction();
                            setWaiting(false);
                        }
                        break;
                    case 1:
                        // Talking resolves after 2000 ms. The event's third argument is 1, telling
                        // it apart from the other actions.
                        if ((talkTimer += frameTime) > 2000) {
                            if (talkSucceeded = nextRandom() % 100 < 75) {
                                triggerFeedback(5);
                            }
                            if (talkSucceeded) {
                                actors[0].playAnimation(19);
                                queueEvent(1, -1, 1, 1, actionTarget);
                                playSound(2);
                            } else {
                                actors[0].playAnimation(37);
                                queueEvent(1, -1, 1, 0, actionTarget);
                                playSound(3);
                            }
                            setTalkMode(false);
                            setState((byte) 0);
                            finishAction();
                            setWaiting(false);
                        }
                        break;
                    case 2:
                        // Casting resolves after 4000 ms and, unlike the other actions, attaches
                        // the success or failure effect to the target.
                        if ((castTimer += frameTime) > 4000) {
                            if (castSucceeded = nextRandom() % 100 < 75) {
                                triggerFeedback(5);
                            }
                            if (castSucceeded) {
                                actors[0].playAnimation(19);
                                queueEvent(1, -1, 2, 1, actionTarget);
                                playSound(2);
                                attachEffect(actionTarget, successEffect);
                            } else {
                                actors[0].playAnimation(37);
                                queueEvent(1, -1, 2, 0, actionTarget);
                                playSound(3);
                                attachEffect(actionTarget, failureEffect);
                            }
                            setCastMode(false);
                            setState((byte) 0);
                            finishAction();
                            setWaiting(false);
                        }
                        break;
                    case 3:
                        // Searching resolves after 2000 ms with action code 3.
                        if ((searchTimer += frameTime) > 2000) {
                            if (searchSucceeded = nextRandom() % 100 < 75) {
                                triggerFeedback(5);
                            }
                            if (searchSucceeded) {
                                actors[0].playAnimation(19);
                                queueEvent(1, -1, 3, 1, actionTarget);
                                playSound(2);
                            } else {
                                actors[0].playAnimation(37);
                                queueEvent(1, -1, 3, 0, actionTarget);
                                playSound(3);
                            }
                            setSearchMode(false);
                            setState((byte) 0);
                            finishAction();
                            setWaiting(false);
                        }
                        break;
                    case 4:
                        // A duel resolves after 5000 ms with outcome 0 on success and 2 otherwise.
                        // Both fighters return to animation 0 either way.
                        if ((duelTimer += frameTime) > 5000) {
                            duelOutcome = 2;
                            if (nextRandom() % 100 < 75) {
                                duelOutcome = 0;
                            }
                            if (duelOutcome == 0) {
                                triggerFeedback(5);
                            }
                            if (duelOutcome == 0) {
                                queueEvent(1, -1, 4, 1, actionTarget);
                                playSound(2);
                            } else if (duelOutcome == 2) {
                                queueEvent(1, -1, 4, 0, actionTarget);
                                playSound(3);
                            }
                            actors[opponentIndex].playAnimation(0);
                            actors[0].playAnimation(0);
                            setState((byte) 0);
                            setDuelMode(false);
                            finishAction();
                            setWaiting(false);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Runs every frame unless an early return above left updateFrame first.
        updateAnimations();
        updateAudio();
    }
}

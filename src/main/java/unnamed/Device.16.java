/*
 * Runs five timed mini-games on a GameCanvas, keeping all state in static fields. Each call to
 * updateState advances the game that miniGame selects by frameTime milliseconds. Every game keeps
 * a screen number and a timer. A call turns soft keys and key presses into screen changes, then
 * advances tweens, scores and layouts for whichever screen is now current; the catch game does
 * these two steps in the opposite order. Opening and closing screens grow or shrink a box over 450
 * ms, fractions are 16.16 fixed point with 65536 as 1.0, and the position of units[0]'s route
 * often decides when play may continue.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class Device extends GameCanvas implements Runnable {

    public static int status = 0;
    private static final int[] shuffleOrder = new int[]{0, 2, 5, 7, 3, 1, 6, 4};
    public static Graphics graphics;
    private static boolean enabled;
    private static short selection;
    private static short scrollOffset;
    private static byte stage;
    private static byte subStage;
    private static byte pendingIndex = -1;
    private static TextLabel[] labels;
    private static int labelCount;
    private static long lastMenuOffset;
    private static long nextNoteStep;
    private static short[] sequence;
    private static short[] sequenceOffsets;
    private static int sequenceLength;
    private static int sequencePosition;
    private static short currentValue;
    private static short[] valueList;
    private static byte progressSegments;
    private static byte music;
    public static byte mode;
    public static byte subMode;
    private static short[] frameIds = new short[]{154, 155, 156, 157, 158, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 203,
            204, 205, 168, 169, 170, 171, 172, -1, -1, -1};
    /**
     * Milliseconds added to every game timer on each updateState call. Against the 450 ms
     * transitions, an opening finishes on the twelfth call: 11 × 40 = 440 is still short, and 12 ×
     * 40 = 480 is clamped to 450.
     */
    private static int frameTime = 40;
    public static int level;
    public static short itemIndex;
    public static byte goalIndex;
    public static short[] primaryTable;
    public static int selectedIndex;
    public static short[] secondaryTable;
    /**
     * units[0] is the player's unit in every game, as the duel's hit logic shows; the duel
     * opponent is units[opponentIndex] and the catch target is units[catchTarget].
     */
    public static Unit[] units;
    private static Tween rampTween;
    private static Tween rotationAnimation;
    private static Tween swayTween;
    private static Tween fadeTween;
    private static Tween pourTween;
    private static boolean leftChosen;
    /**
     * Only its length is used here: it caps shakeStage, and reaching stage 3 ends a shake run.
     */
    private static final int[] stageThresholds;
    private static int hitsNeeded;
    /**
     * Per stage, how many milliseconds the miss jitter of shake screen 9 lasts before play
     * resumes.
     */
    private static final int[] stageTimeLimits;
    private static int shakeStage;
    /**
     * Points added when a shake stage's hitsNeeded reaches 0, indexed by the stage just finished.
     */
    private static int[] stagePoints;
    private static int shakeScreen;
    private static int shakeClock;
    private static boolean shakeReplay;
    private static Tween levelTween;
    private static Tween levelEchoTween;
    private static int levelTarget;
    private static boolean shakeHit;
    private static Animation[] shakeAnimations;
    private static int activeAnimation;
    private static int jitterX;
    private static int jitterY;
    private static int shakeTime;
    private static boolean shakeWon;
    private static int neutralChoice;
    private static boolean duelPending;
    private static int firstChoice;
    private static int secondChoice;
    private static Tween balanceTween;
    private static Tween choiceTween;
    private static int duelLeft;
    private static int duelWidth;
    private static int duelInnerLeft;
    private static int duelInnerWidth;
    private static int duelHalfColumns;
    private static int playerAction;
    private static int opponentAction;
    private static int opponentNextMove;
    private static int playerActionTime;
    private static int opponentActionTime;
    private static int duelScreen;
    private static boolean opponentWindingUp;
    private static boolean opponentRecovering;
    private static int idleTime;
    /**
     * Milliseconds of player inactivity (idleTime) after which an idle opponent always winds up
     * instead of rolling a 30 chance.
     */
    private static int idleLimit;
    private static int opponentIndex;
    /**
     * The value 2 marks a lost duel; screen 8 then goes to screen 4 instead of calling finishDuel
     * directly.
     */
    private static int duelResult;
    private static int duelTime;
    private static int throwBoxX;
    private static int throwBoxY;
    private static int throwBoxWidth;
    private static int throwBoxHeight;
    private static int throwBoxCenterY;
    private static int meterLeft;
    private static int targetWidth;
    /**
     * Centre of each target as a 16.16 fraction of the meter, compared against sweepFraction.
     */
    private static int[] targetPositions;
    /**
     * Cleared when a shot hits that target; the round is clear once none of the first targetCount
     * entries remain set.
     */
    private static boolean[] targetsActive;
    private static int targetCount;
    private static int blinkTime;
    private static boolean blinkOn;
    private static int missCount;
    /**
     * Pixel x of each missed shot, filled in by missCount order; the third miss ends the throw
     * game.
     */
    private static int[] missMarks;
    private static int sweepDuration;
    private static int[] hitPoints;
    /**
     * Per-round 16.16 speed multipliers indexed by max(0, throwRound - 1); the array's length also
     * caps throwRound.
     */
    private static int[] sweepSpeeds;
    /**
     * Cursor position along the meter, 0 to 65536, recomputed from sweepTime while no shot is
     * pending.
     */
    private static int sweepFraction;
    private static int cursorX;
    private static int cursorFrame;
    private static int sweepTime;
    /**
     * Flips sign at the end of each pass; when negative, the fraction is mirrored so the cursor
     * travels back.
     */
    private static int sweepDirection;
    private static int savedSweepTime;
    private static boolean shotFired;
    private static boolean allTargetsHit;
    private static boolean throwReplay;
    private static int throwScreen;
    private static int throwRound;
    private static int throwTime;
    private static boolean throwWon;
    private static int barsBoxX;
    private static int barsBoxY;
    private static int barsBoxWidth;
    private static int barsBoxHeight;
    private static int barsBoxCenterY;
    /**
     * Three bar levels: a bar below [0] at the end of a round fails the game, one below [1]
     * withholds the points, and [2] caps how high a press can raise a bar.
     */
    private static final int[] barLimits;
    private static int[] barPositions;
    /**
     * Indexed by barsRound; in each frame, a bar decays when nextRandom() falls below this entry.
     */
    private static final int[] decayChances;
    private static Tween[] barTweens;
    private static boolean barsReplay;
    /**
     * Read with the round just reached, so finishing round 0 scores entry 1. Its length also caps
     * barsRound.
     */
    private static final int[] roundPoints;
    /**
     * Milliseconds each bars round lasts, loaded into roundTimeLeft for the round just reached.
     */
    private static final int[] roundDurations;
    private static int roundTimeLeft;
    private static Tween selectorTween;
    private static int selectedBar;
    private static int barsScreen;
    private static int barsRound;
    private static Animation successAnimation;
    private static Animation failAnimation;
    private static int barsTime;
    private static boolean barsWon;
    private static boolean failShown;
    private static int catchFullWidth;
    private static int catchWidthSpan;
    private static int catchFullHeight;
    private static int catchHeightSpan;
    private static int catchBoxX;
    private static int catchBoxY;
    private static int catchBoxWidth;
    private static int catchBoxHeight;
    private static int catchCenterX;
    private static int catchCenterY;
    private static int swingDuration;
    private static boolean swingBack;
    private static int[] catchPoints;
    private static int[] swingSpeeds;
    /**
     * Per-round 16.16 zone scale loaded into zoneScale when a catch round is set up; at 65536 the
     * zone spans 168 pixels.
     */
    private static int[] zoneSizes;
    private static int zoneCenter;
    /**
     * Shrinks during catch screen 4, so waiting makes the target zone narrower.
     */
    private static int zoneScale;
    private static int swingFraction;
    private static int markerX;
    private static int markerY;
    private static int swingTime;
    private static boolean catchPressed;
    private static boolean catchReplay;
    private static int catchScreen;
    private static int catchRound;
    private static byte catchDirection;
    private static int catchTarget;
    private static int catchTime;
    private static boolean catchWon;
    private static short eventActor;
    /**
     * Chooses the branch of updateState: 0 drives the throw fields, 1 the catch fields, 2 the bars
     * fields, 3 the shake fields and 4 the duel fields. Any other value makes updateState do
     * nothing.
     */
    public static int miniGame;
    public static boolean busy;

    // Advances the currently running mini-game by one frame.
    private static void updateState() {
        // Each case handles one game's frame and returns on its own.
        switch (miniGame) {
        case 0: {
            throwTime += frameTime;
            // Key ids 1 and 3 are the values later compared against key. A value of -1 is passed
            // for a soft key the current screen does not offer, which here is the left key during
            // the opening, round-3 pause and closing screens.
            int softLeft = 1;
            int softRight = 3;
            if (throwScreen == 0 || throwScreen == 3 || throwScreen == 6) {
                softLeft = -1;
            }

            if (throwScreen == 0 || throwScreen == 1 || throwScreen == 4 || throwScreen == 3 || throwScreen == 5 || throwScreen == 6) {
                softRight = -1;
            }

            // The third argument is false only on play screen 2.
            int key = handleSoftKeys(softLeft, softRight, throwScreen != 2);
            switch (throwScreen) {
            case 0:
                // A press during the opening jumps throwTime to 450. The time-driven switch below
                // then finishes the opening within this same call.
                if (isKeyPressed(Integer.MAX_VALUE)) {
                    throwTime = 450;
                }
                break;
            case 1:
                // Sets the replay flag 24 or the first-run flag 7, then starts the opening box.
                if (key == 1) {
                    if (throwReplay) {
                        setUnlocked(24);
                    } else {
                        setUnlocked(7);
                    }

                    setThrowScreen(0);
                }
                break;
            case 2:
                // Leaving with soft key 1 counts as a win only outside replay and after at least
                // one round is cleared. Both outcomes close through screen 6.
                if (key == 1) {
                    if (throwRound > 0 && !throwReplay) {
                        throwWon = true;
                        setThrowScreen(6);
                        break;
                    }
                    throwWon = false;
                    setThrowScreen(6);
                    break;
                }
                if (key == 3) {
                    // Calls enterScreen(5, 1, -1) and leaves throwScreen as it is.
                    enterScreen(5, 1, -1);
                }

                // Only one shot is allowed per pass. shotFired blocks further shots until the
                // time-driven part resolves this one.
                if (isKeyPressed(1) && !shotFired) {
                    shotFired = true;
                    // The sweep position is saved so that a miss can resume the cursor where it
                    // stopped. sweepTime restarts at 0 to time the 250 ms pause.
                    savedSweepTime = sweepTime;
                    sweepTime = 0;
                    cursorFrame = 3460;
                    boolean hit = false;

                    // Only the first active target whose window contains the cursor is hit. For
                    // example, a position of 32768 with targetWidth 8192 gives a window from 28672
                    // to 36864, with both ends excluded.
                    for (int target = 0; target < targetCount; ++target) {
                        if (targetsActive[target]) {
                            int left = targetPositions[target] - (targetWidth >> 1);
                            int right = targetPositions[target] + (targetWidth >> 1);
                            if (sweepFraction > left && sweepFraction < right) {
                                targetsActive[target] = false;
                                hit = true;
                                // Because of the max(0, round - 1) index, rounds 0 and 1 both
                                // score hitPoints[0].
                                addPoints(hitPoints[Math.max(0, throwRound - 1)]);
                                break;
                            }
                        }
                    }

                    if (!hit) {
                        units[0].stepAnimation(10);
                        // The miss mark is clamped inside 5242..60293 before being scaled onto the
                        // 135-pixel meter.
                        int clamped = clamp(sweepFraction, 5242, 60293);
                        missMarks[missCount] = meterLeft + (fixedMul(135 << 16, clamped) >> 16);
                        if (++missCount >= 3) {
                            setThrowScreen(5);
                        } else {
                            // On a miss that is not the third, the player's route moves to
                            // position 14. The pause below waits for that position before
                            // resuming.
                            units[0].route.advance(14);
                        }
                    } else {
                        // Even after a hit, the round is clear only if every other target is also
                        // inactive.
                        allTargetsHit = true;

                        for (int target = 0; target < targetCount; ++target) {
                            if (targetsActive[target]) {
                                allTargetsHit = false;
                                break;
                            }
                        }
                    }
                }
                break;
            case 4:
                // In replay, soft key 1 reports the win through openMenu. Otherwise it sets unlock
                // 12, so screen 3 is not shown again, and play resumes.
                if (key == 1) {
                    if (throwReplay) {
                        throwWon = true;
                        openMenu();
                        break;
                    }
                    setUnlocked(12);
                    setThrowScreen(2);
                }
                break;
            case 5:
                if (key == 1) {
                    setThrowScreen(6);
                }
                break;
            default:
                break;
            }

            // This time-driven part runs after key handling, so it sees any screen set above.
            switch (throwScreen) {
            case 0:
                if (throwTime > 450) {
                    throwTime = 450;
                }

                // The box grows in proportion to throwTime out of 450 ms, so at 225 ms it is half
                // its final size. Subtracting half of each side keeps it centred on x 160 and
                // throwBoxCenterY.
                throwBoxWidth = mulDiv(19005440, throwTime << 16, 450 << 16);
                throwBoxHeight = mulDiv(3342336, throwTime << 16, 450 << 16);
                throwBoxX = 160 - (throwBoxWidth >> 1);
                throwBoxY = throwBoxCenterY - (throwBoxHeight >> 1);
                if (throwTime >= 450) {
                    setThrowScreen(2);
                    throwTime = 450;
                }
                return;
            case 2:
                // blinkOn toggles each time blinkTime passes 500 ms.
                if ((blinkTime += frameTime) > 500) {
                    blinkTime = 0;
                    blinkOn = !blinkOn;
                }

                sweepTime += frameTime;
                // While a shot is pending, the cursor holds still. The result is applied once 250
                // ms have passed and the player's route stands at position 14.
                if (shotFired) {
                    if (sweepTime > 250 && units[0].route.position == 14) {
                        if (allTargetsHit) {
                            throwRound = Math.min(throwRound + 1, sweepSpeeds.length);
                            applyFlag(false);
                            // Clearing allTargetsHit before returning makes the next call take the
                            // resume branch below. That branch restores the sweep and allows a new
                            // shot.
                            allTargetsHit = false;
                            // Round 3 ends a replay as a win. Outside replay it pauses on screen 3
                            // only until unlock 12 has been set.
                            if (throwRound == 3) {
                                if (throwReplay) {
                                    throwWon = true;
                                    setThrowScreen(6);
                                    return;
                                }
                                if (!isUnlocked(12)) {
                                    setThrowScreen(3);
                                    return;
                                }
                            }
                            return;
                        }
                        sweepTime = savedSweepTime;
                        cursorFrame = 3459;
                        shotFired = false;
                    }
                    return;
                }

                int speedIndex = Math.max(0, throwRound - 1);
                // Example: sweepDuration 1000 with a speed of 131072 gives 131072 >> 4 = 8192, and
                // 4096000 / 8192 = 500 ms per pass. A speed of 65536 keeps the full sweepDuration.
                int period = (sweepDuration << 12) / (sweepSpeeds[speedIndex] >> 4);
                if (sweepTime > period) {
                    sweepTime = 0;
                    sweepDirection = -sweepDirection;
                }
                // Example: sweepTime 250 of a 500 ms period gives 32768, which puts cursorX 67
                // pixels right of meterLeft.
                sweepFraction = fixedDiv(sweepTime << 16, period << 16);
                if (sweepDirection < 0) {
                    sweepFraction = 65536 - sweepFraction;
                }
                cursorX = meterLeft + (fixedMul(135 << 16, sweepFraction) >> 16);
                return;
            case 3:
                // Screen 3 waits for the player's route to finish before showing screen 4.
                if (units[0].route.isFinished()) {
                    setThrowScreen(4);
                }
                return;
            case 6:
                // After 450 ms, a replay win goes back through screens 3 and 4, where soft key 1
                // calls openMenu. Every other outcome calls openMenu at once.
                if (throwTime > 450) {
                    if (throwReplay && throwWon) {
                        setThrowScreen(3);
                        return;
                    }

                    openMenu();
                    return;
                }

                // The closing mirrors the opening: the box starts at 290 by 51 and shrinks by the
                // same term that grew the opening box.
                throwBoxWidth = 290 - mulDiv(19005440, throwTime << 16, 450 << 16);
                throwBoxHeight = 51 - mulDiv(3342336, throwTime << 16, 450 << 16);
                throwBoxX = 160 - (throwBoxWidth >> 1);
                throwBoxY = throwBoxCenterY - (throwBoxHeight >> 1);
                return;
            default:
                return;
            }
        }
        case 1: {
            // Unlike the other games, the time-driven part runs before the keys are read, so a
            // press stored below is judged on the next call.
            catchTime += frameTime;
            // The marker's y is re-derived every frame, 6 pixels above the box centre.
            markerY = catchCenterY - 6;
            switch (catchScreen) {
            case 0:
                if (catchTime >= 450) {
                    setCatchScreen(4);
                    break;
                }

                catchBoxWidth = mulDiv(catchWidthSpan, catchTime << 16, 450 << 16);
                catchBoxHeight = mulDiv(catchHeightSpan, catchTime << 16, 450 << 16);
                catchBoxX = catchCenterX - (catchBoxWidth >> 1);
                catchBoxY = catchCenterY - (catchBoxHeight >> 1);
                break;
            case 3:
                // After the route finishes, catchTarget gets the direction opposite catchDirection
                // within 0..3: for example 1 becomes 3, and 3 becomes (3 + 2) & 3 = 1. The swing
                // restarts forward from 0, and catchTime is preset to 450, the value case 0 waits
                // for.
                if (units[0].route.isFinished()) {
                    byte facing = (byte) (catchDirection + 2 & 3);
                    units[catchTarget].addFlag(facing);
                    catchTime = 450;
                    swingBack = false;
                    swingTime = 0;
                    setCatchScreen(0);
                }
                break;
            case 4:
                catchBoxX = catchCenterX - (catchBoxWidth >> 1);
                catchBoxY = catchCenterY - (catchBoxHeight >> 1);
                // With frameTime 40 this removes 13107 × 40 / 1000 = 524 per frame, stopping at
                // 6553.
                zoneScale -= 13107 * frameTime / 1000;
                zoneScale = Math.max(6553, zoneScale);
                if (catchPressed) {
                    // At a zoneScale of 65536, halfZone is 168 / 2 = 84. At the 6553 floor, (6553
                    // × 168) >> 16 = 16 gives a halfZone of 8.
                    int halfZone = ((zoneScale * 168) >> 16) / 2;
                    // A press with the marker on or beyond either zone edge is a miss: catchTarget
                    // loses 20 through adjustStats and the game moves to screen 7.
                    if (markerX <= zoneCenter - halfZone || markerX >= zoneCenter + halfZone) {
                        adjustStats(catchTarget, -20, 0);
                        setCatchScreen(7);
                        break;
                    }

                    addPoints(catchPoints[catchRound]);
                    // catchRound is capped at swingSpeeds.length - 1 because it also indexes
                    // swingSpeeds and zoneSizes.
                    catchRound = Math.min(catchRound + 1, swingSpeeds.length - 1);
                    units[0].stepAnimation(13);
                    // Round 3 shows screen 6 on the first run and in every replay.
                    if (catchRound == 3 && (!isUnlocked(14) || catchReplay)) {
                        setCatchScreen(6);
                    }

                    // Checking the screen keeps screen 6 from being overwritten; otherwise screen
                    // 5 sets up the next zone.
                    if (catchScreen == 4) {
                        setCatchScreen(5);
                    }
                }

                // The press is consumed every frame, whether or not it was judged.
                catchPressed = false;
                // The marker swings only while the player's route is at position 50; otherwise it
                // holds still.
                if (units[0].route.position == 50) {
                    if (swingBack) {
                        swingTime -= frameTime;
                    } else {
                        swingTime += frameTime;
                    }

                    int period = (swingDuration << 12) / (swingSpeeds[catchRound] >> 4);
                    // At either end the direction reverses and swingTime is pulled back into
                    // 0..period, so the marker bounces between x 76 and 244.
                    if (swingTime < 0 || swingTime > period) {
                        swingBack = !swingBack;
                        swingTime = Math.max(0, Math.min(swingTime, period));
                    }

                    swingFraction = fixedDiv(swingTime << 16, period << 16);
                    markerX = 76 + (fixedMul(168 << 16, swingFraction) >> 16);
                }
                break;
            case 5:
                if (units[0].route.isFinished()) {
                    // Example: a zoneScale of 32768 gives a halfSpan of 42, so zoneCenter is drawn
                    // at random between catchCenterX - 42 and catchCenterX + 42, keeping the whole
                    // zone inside the 168-pixel span.
                    zoneScale = zoneSizes[catchRound];
                    int halfSpan = (zoneScale * 84) >> 16;
                    int low = catchCenterX - 84 + halfSpan;
                    int high = catchCenterX + 84 - halfSpan;
                    // When the zone fills the whole span, high is not above low and the previous
                    // zoneCenter is kept.
                    if (high > low) {
                        zoneCenter = low + nextRandomBits() % (high - low);
                    }
                    setCatchScreen(4);
                }
                break;
            case 9:
                // The closing shrinks the box for 450 ms. After that, a replay win passes through
                // screen 6 and every other outcome calls exitLevel.
                if (catchTime > 450) {
                    if (catchReplay && catchWon) {
                        setCatchScreen(6);
                        break;
                    }
                    exitLevel();
                    break;
                }

                catchBoxWidth = catchFullWidth - mulDiv(catchWidthSpan, catchTime << 16, 450 << 16);
                catchBoxHeight = catchFullHeight - mulDiv(catchHeightSpan, catchTime << 16, 450 << 16);
                catchBoxX = catchCenterX - (catchBoxWidth >> 1);
                catchBoxY = catchCenterY - (catchBoxHeight >> 1);
                break;
            default:
                break;
            }

            int softLeft = 1;
            int softRight = 3;
            if (catchScreen == 7 || catchScreen == 2 || catchScreen == 8 || catchScreen == 6 || catchScreen == 3) {
                softRight = -1;
            }

            // This reads as screen 3, or as screen 7 while the route is still running.
            if (catchScreen == 3 || catchScreen == 7 && !units[0].route.isFinished()) {
                softLeft = -1;
            }

            int key = handleSoftKeys(softLeft, softRight, catchScreen != 4);
            switch (catchScreen) {
            case 0:
                if (isKeyPressed(Integer.MAX_VALUE)) {
                    catchTime = 450;
                    return;
                }
                break;
            case 2:
                if (key == 1) {
                    setUnlocked(9);
                    setCatchScreen(3);
                    return;
                }
                break;
            case 4:
                if (key == 1) {
                    // As in the other games, quitting counts as a win only outside replay and
                    // after at least one round.
                    if (catchRound > 0 && !catchReplay) {
                        catchWon = true;
                    } else {
                        catchWon = false;
                    }
                    setCatchScreen(9);
                } else if (key == 3) {
                    enterScreen(5, 1, -1);
                }

                // The press is stored and swingTime restarts. The next call judges it against the
                // markerX shown when the key was pressed, then begins a new swing.
                if (isKeyPressed(1) && !catchPressed) {
                    catchPressed = true;
                    swingTime = 0;
                    return;
                }
                break;
            case 6:
                if (key == 1) {
                    // A replay ends here as a win. Otherwise unlock 14 is set so that round 3 no
                    // longer stops on screen 6 outside replay.
                    if (catchReplay) {
                        catchWon = true;
                        exitLevel();
                        return;
                    }

                    setUnlocked(14);
                    setCatchScreen(4);
                }
                break;
            case 7:
                // After a miss, leaving waits for the player's route to finish.
                if (units[0].route.isFinished() && key == 1) {
                    exitLevel();
                    return;
                }
                break;
            case 8:
                if (key == 1) {
                    setCatchScreen(9);
                    return;
                }
                break;
            default:
                break;
            }
            return;
        }
        case 2: {
            barsTime += frameTime;
            int softLeft = 1;
            int softRight = 3;
            // Screen 5 withholds both soft keys until it moves to screen 6 on its own.
            if (barsScreen == 1 || barsScreen == 6 || barsScreen == 5 || barsScreen == 4) {
                softRight = -1;
            }

            if (barsScreen == 5) {
                softLeft = -1;
            }

            int key = handleSoftKeys(softLeft, softRight, barsScreen != 2);
            switch (barsScreen) {
            case 1:
                if (key == 1) {
                    if (barsReplay) {
                        setUnlocked(25);
                    } else {
                        setUnlocked(8);
                    }

                    setBarsScreen(0);
                }
                break;
            case 2:
                if (key == 1) {
                    // A quit with no round cleared, or in replay, also plays animation 0 on the
                    // player before closing.
                    if (barsRound > 0 && !barsReplay) {
                        barsWon = true;
                        setBarsScreen(7);
                        break;
                    }
                    units[0].stepAnimation(0);
                    barsWon = false;
                    setBarsScreen(7);
                    break;
                }
                if (key == 3) {
                    enterScreen(5, 1, -1);
                }

                // The selection wraps through bars 0..2 in both directions, and the selector tween
                // follows to that bar's position.
                if (isKeyPressed(8)) {
                    if (--selectedBar < 0) {
                        selectedBar = 2;
                    }

                    selectorTween.setTarget(barPositions[selectedBar]);
                    break;
                }
                if (isKeyPressed(16)) {
                    if (++selectedBar >= 3) {
                        selectedBar = 0;
                    }

                    selectorTween.setTarget(barPositions[selectedBar]);
                    break;
                }
                if (isKeyPressed(33)) {
                    // The press raises the bar's target by 8192, an eighth of 1.0, never above
                    // barLimits[2]. The tween then eases the shown level up over the following
                    // frames.
                    int barLevel = barTweens[selectedBar].getTarget();
                    barTweens[selectedBar].setTarget(Math.min(barLimits[2], barLevel + 8192));
                }
                break;
            case 4:
                if (key == 1) {
                    if (barsReplay) {
                        barsWon = true;
                        exitLevelRows();
                        break;
                    }
                    setUnlocked(13);
                    setBarsScreen(2);
                }
                break;
            case 6:
                if (key == 1) {
                    exitLevelRows();
                }
                break;
            default:
                break;
            }

            // The selector tween advances on every screen, so its movement finishes even after
            // play ends.
            selectorTween.advance();
            switch (barsScreen) {
            case 0:
                if (barsTime >= 450) {
                    setBarsScreen(2);
                    barsTime = 450;
                }

                barsBoxWidth = mulDiv(19005440, barsTime << 16, 450 << 16);
                barsBoxHeight = mulDiv(5505024, barsTime << 16, 450 << 16);
                barsBoxX = 160 - (barsBoxWidth >> 1);
                barsBoxY = barsBoxCenterY - (barsBoxHeight >> 1);
                return;
            case 2:
                // Each bar advances, then may lose nextRandomBits() / 8 of its target (r << 13
                // over 65536), never going below 0.
                for (int bar = 0; bar < 3; ++bar) {
                    barTweens[bar].advance();
                    int barLevel = barTweens[bar].getTarget();
                    if (nextRandom() < decayChances[barsRound]) {
                        int decayed = barLevel - (nextRandomBits() << 13) / 65536;
                        barTweens[bar].setTarget(Math.max(0, decayed));
                    }
                }

                // When the round timer runs out, any bar under barLimits[0] fails the game.
                // Otherwise the round advances, and points are scored only if no bar is under
                // barLimits[1].
                if ((roundTimeLeft -= frameTime) <= 0) {
                    boolean failed = false;
                    boolean low = false;

                    for (int bar = 0; bar < 3; ++bar) {
                        if (barTweens[bar].getTarget() < barLimits[0]) {
                            failed = true;
                        } else if (barTweens[bar].getTarget() < barLimits[1]) {
                            low = true;
                        }
                    }

                    if (failed) {
                        setBarsScreen(5);
                    } else {
                        // A round ending with a low bar still advances, but it earns neither
                        // points nor the success animation.
                        barsRound = Math.min(roundPoints.length - 1, barsRound + 1);
                        if (!low) {
                            attachAnimation(eventActor, successAnimation);
                            addPoints(roundPoints[barsRound]);
                        }

                        roundTimeLeft = roundDurations[barsRound];
                        // Round 3 ends a replay as a win. On the first run it pauses on screen 3,
                        // then screen 4 until unlock 13 is set.
                        if (barsRound == 3) {
                            if (barsReplay) {
                                barsWon = true;
                                setBarsScreen(7);
                                playSound(2, 1);
                            } else if (!isUnlocked(13)) {
                                setBarsScreen(3);
                                playSound(2, 1);
                            }
                        }
                    }
                }

                // The player's animation 3 restarts whenever its route has finished, for as long
                // as play continues.
                if (units[0].route.isFinished()) {
                    units[0].stepAnimation(3);
                }
                return;
            case 3:
                if (units[0].route.isFinished()) {
                    setBarsScreen(4);
                }
                return;
            case 5:
                // The failure effects run once, 450 ms after entering screen 5. barsTime then
                // restarts, so the 1500 ms wait before screen 6 counts from the effects.
                if (!failShown && barsTime > 450) {
                    units[0].stepAnimation(38);
                    fireTriggers(1, -1, 2, 0, eventActor);
                    playSound(3, 1);
                    attachAnimation(eventActor, failAnimation);
                    failShown = true;
                    barsTime = 0;
                    return;
                }
                if (barsTime > 1500) {
                    setBarsScreen(6);
                }
                return;
            case 7:
                // Closes like the throw box, from 290 by 84. A replay win then revisits screens 3
                // and 4.
                if (barsTime > 450) {
                    if (barsReplay && barsWon) {
                        setBarsScreen(3);
                        return;
                    }

                    exitLevelRows();
                    return;
                }

                barsBoxWidth = 290 - mulDiv(19005440, barsTime << 16, 450 << 16);
                barsBoxHeight = 84 - mulDiv(5505024, barsTime << 16, 450 << 16);
                barsBoxX = 160 - (barsBoxWidth >> 1);
                barsBoxY = barsBoxCenterY - (barsBoxHeight >> 1);
                return;
            default:
                return;
            }
        }
        case 3: {
            shakeTime += frameTime;
            shakeClock += frameTime;
            // All five tweens advance every frame, whatever the screen.
            rampTween.advance();
            rotationAnimation.advance();
            swayTween.advance();
            fadeTween.advance();
            pourTween.advance();
            int softLeft = 1;
            int softRight = 3;
            if (shakeScreen == 6 && !units[0].route.isFinished()) {
                softLeft = -1;
                softRight = -1;
            }

            if (shakeScreen == 6 || shakeScreen == 8 || shakeScreen == 7 || shakeScreen == 5 || shakeScreen == 0 || shakeScreen == 2) {
                softRight = -1;
            }

            int key = handleSoftKeys(softLeft, softRight, shakeScreen != 3);
            switch (shakeScreen) {
            case 0:
                if (isKeyPressed(Integer.MAX_VALUE)) {
                    shakeTime = 450;
                }
                break;
            case 2:
                if (key == 1) {
                    if (shakeReplay) {
                        setUnlocked(23);
                    } else {
                        setUnlocked(5);
                    }

                    setShakeScreen(0);
                }
                break;
            case 3:
                if (key == 1) {
                    // Quitting counts as a win only outside replay and after at least one stage.
                    if (shakeStage > 0 && !shakeReplay) {
                        shakeWon = true;
                        finishShake();
                        break;
                    }
                    shakeWon = false;
                    finishShake();
                    break;
                }
                if (key == 3) {
                    enterScreen(5, 1, -1);
                }

                // Left or right records the side in leftChosen and moves to screen 4, which judges
                // the result once shakeTime passes 250.
                if (isKeyPressed(8)) {
                    leftChosen = true;
                    setShakeScreen(4);
                    break;
                }
                if (isKeyPressed(16)) {
                    leftChosen = false;
                    setShakeScreen(4);
                }
                break;
            case 5:
                if (key == 1) {
                    beginShakeRound();
                }
                break;
            case 6:
            case 7:
                if (key == 1) {
                    finishShake();
                }
                break;
            default:
                break;
            }

            // levelTween is advanced and then re-aimed at levelTarget every frame, so it follows
            // any change to levelTarget smoothly.
            levelTween.advance();
            levelEchoTween.advance();
            levelTween.setTarget(levelTarget);
            // A finished animation is rewound to frame 0 and playShakeAnimation(-1) is called; -1
            // is the value this check treats as no active animation.
            if (activeAnimation != -1) {
                shakeAnimations[activeAnimation].update(frameTime);
                if (shakeAnimations[activeAnimation].isFinished()) {
                    shakeAnimations[activeAnimation].setFrame(0);
                    playShakeAnimation(-1);
                }
            }

            switch (shakeScreen) {
            case 0:
                // The opening lays out at the growing shakeTime and starts the first round at 450
                // ms.
                if (shakeTime >= 450) {
                    beginShakeRound();
                    return;
                }
                layoutShake(shakeTime);
                return;
            case 3:
                updateShakeMotion();
                layoutShake(450);
                return;
            case 4:
                updateShakeMotion();
                layoutShake(450);
                // The result is judged once 250 ms have passed on screen 4, using shakeHit.
                if (shakeTime > 250) {
                    if (shakeHit) {
                        // Each hit counts hitsNeeded down. At 0, the stage's points are added and
                        // shakeStage rises, capped at stageThresholds.length - 1.
                        if (--hitsNeeded <= 0) {
                            addPoints(stagePoints[shakeStage]);
                            if ((shakeStage = Math.min(stageThresholds.length - 1, shakeStage + 1)) == 3) {
                                if (shakeReplay) {
                                    shakeWon = true;
                                    setShakeScreen(8);
                                    return;
                                }
                                if (!isUnlocked(10)) {
                                    setShakeScreen(5);
                                    return;
                                }
                            }
                            // beginShakeRound runs here, yet the two lines after this block still
                            // set screen 3 and animation 0.
                            beginShakeRound();
                        } else {
                            // While hits are still needed, the pour tween jumps 31 above its
                            // target and eases back to 0.
                            int pourTarget = pourTween.getTarget();
                            pourTween.setValue(pourTarget + 31);
                            pourTween.setTarget(0);
                        }
                        playShakeAnimation(0);
                        setShakeScreen(3);
                    } else {
                        // A miss plays animation 1 and shakes the view on screen 9.
                        playShakeAnimation(1);
                        setShakeScreen(9);
                    }
                    // shakeHit is cleared after every judgement, so each judgement starts from a
                    // miss.
                    shakeHit = false;
                }
                return;
            case 5:
                layoutShake(450);
                return;
            case 8:
                layoutShake(450 - shakeTime);
                if (shakeTime >= 450) {
                    setShakeScreen(7);
                }
                return;
            case 9:
                layoutShake(450);
                // The jitter lasts for the current stage's time limit; afterwards the offsets
                // return to 0 and play resumes on screen 3.
                if (shakeTime > stageTimeLimits[shakeStage]) {
                    jitterX = 0;
                    jitterY = 0;
                    setShakeScreen(3);
                    return;
                }
                // Each frame picks offsets of nextRandom() % 2 and nextRandom() % 5, each negated
                // when a further draw exceeds 128.
                jitterX = nextRandom() % 2;
                if (nextRandom() > 128) {
                    jitterX = -jitterX;
                }
                jitterY = nextRandom() % 5;
                if (nextRandom() > 128) {
                    jitterY = -jitterY;
                }
                return;
            default:
                layoutShake(450);
                return;
            }
        }
        case 4: {
            // All four duel timers run every frame; each action restarts its own timer.
            duelTime += frameTime;
            playerActionTime += frameTime;
            opponentActionTime += frameTime;
            idleTime += frameTime;
            int softLeft = 1;
            int softRight = 3;
            // On screen 5, the left soft key appears only while choiceTween rests exactly on
            // firstChoice or secondChoice.
            if (duelScreen == 0 || duelScreen == 5 && choiceTween.getValue() != firstChoice && choiceTween.getValue() != secondChoice) {
                softLeft = -1;
            }

            if (duelScreen == 0 || duelScreen == 2 || duelScreen == 4 && units[0].route.isFinished() && units[opponentIndex].route.isFinished()) {
                softRight = -1;
            }

            int key = handleSoftKeys(softLeft, softRight, duelScreen != 3);
            switch (duelScreen) {
            case 0:
                if (isKeyPressed(Integer.MAX_VALUE)) {
                    duelTime = 450;
                }
                break;
            case 2:
                if (key == 1) {
                    setUnlocked(6);
                    setDuelScreen(0);
                }
                break;
            case 3:
                // Leaving with soft key 1 closes through screen 8 without setting duelResult.
                if (key == 1) {
                    setDuelScreen(8);
                    break;
                }
                if (key == 3) {
                    enterScreen(5, 1, -1);
                    break;
                }
                // Key 8 from idle meets the opponent's move. A wind-up (1) is forced straight into
                // an attack (2), with both timers restarted. An attack under 600 ms old sets both
                // timers to 1200, so it resolves in this same call. An older attack makes the
                // press do nothing. In every other case the player then takes action 3.
                if (isKeyPressed(8)) {
                    if (playerAction == 0) {
                        if (opponentAction == 1) {
                            opponentAction = 2;
                            units[opponentIndex].stepAnimation(11);
                            opponentActionTime = 0;
                            playerActionTime = 0;
                        } else if (opponentAction == 2) {
                            if (opponentActionTime >= 600) {
                                break;
                            }
                            opponentActionTime = 1200;
                            playerActionTime = 1200;
                        } else {
                            playerActionTime = 0;
                        }
                        idleTime = 0;
                        duelPending = true;
                        playerAction = 3;
                        units[0].stepAnimation(12);
                        choiceTween.setTarget(firstChoice);
                    }
                    break;
                }
                // Key 16 from idle starts player action 2, which lands 1200 ms later.
                if (isKeyPressed(16) && playerAction == 0) {
                    duelPending = true;
                    playerAction = 2;
                    units[0].stepAnimation(11);
                    choiceTween.setTarget(secondChoice);
                    playerActionTime = 0;
                    idleTime = 0;
                }
                break;
            case 4:
                // Soft keys on screen 4 work only once both units' routes have finished.
                if (units[0].route.isFinished() && units[opponentIndex].route.isFinished()) {
                    if (key == 1) {
                        finishDuel();
                        break;
                    }
                    if (key == 3) {
                        enterScreen(5, 1, -1);
                    }
                }
                break;
            case 5:
                // After 450 ms, keys 8 and 16 move choiceTween. Key 1 goes to screen 7 for
                // firstChoice or screen 6 for secondChoice, judged by the tween's target, so a
                // press while it moves still counts.
                if (duelTime >= 450) {
                    if (key == 1) {
                        if (choiceTween.getTarget() == firstChoice) {
                            setDuelScreen(7);
                            break;
                        }
                        if (choiceTween.getTarget() == secondChoice) {
                            setDuelScreen(6);
                        }
                        break;
                    }
                    if (key == 3) {
                        enterScreen(5, 1, -1);
                        break;
                    }
                    if (isKeyPressed(8)) {
                        choiceTween.setTarget(firstChoice);
                        break;
                    }
                    if (isKeyPressed(16)) {
                        choiceTween.setTarget(secondChoice);
                    }
                }
                break;
            default:
                break;
            }

            // The layout is recomputed each frame from constants. 126 / 10 / 2 gives 6 half
            // columns, a width of 154 + 120 = 274, and a left edge of (320 - 274) / 2 = 23. The
            // inner area starts at x 36 and is 248 wide.
            duelHalfColumns = Math.max(0, 126) / 10 / 2;
            duelWidth = 154 + (duelHalfColumns << 1) * 10;
            duelLeft = (320 - duelWidth) / 2;
            duelInnerLeft = duelLeft + 13;
            duelInnerWidth = duelWidth - 26;
            choiceTween.advance();
            int change = 0;
            int hitUnit = 0;
            switch (duelScreen) {
            case 0:
                // duelTime is set to exactly 450 on entering screen 3. It keeps rising there and
                // times the opponent's decisions.
                if (duelTime >= 450) {
                    duelTime = 450;
                    setDuelScreen(3);
                    return;
                }
                layoutDuelBar(duelTime);
                layoutDuelPanel(duelTime);
                return;
            case 3:
                // Any player action returns to idle 2000 ms after it started.
                if (playerAction != 0 && playerActionTime > 2000) {
                    playerAction = 0;
                }

                // A player action 2 lands after 1200 ms. Against opponent action 3 the player is
                // pushed back by 3120. Against opponent action 2 both units stagger, for a +655
                // nudge. Against opponent action 0 or 1 the opponent takes 8192.
                if (duelPending) {
                    if (playerActionTime > 1200 && playerAction == 2) {
                        if (opponentAction != 0 && opponentAction != 1) {
                            if (opponentAction == 3) {
                                hitUnit = 0;
                                change = -3120;
                                new StringBuffer().append(" --> Player knocked back, change: ").append(-3120).toString();
                            } else if (opponentAction == 2) {
                                units[opponentIndex].stepAnimation(17);
                                units[0].stepAnimation(17);
                                change = 655;
                            }
                        } else {
                            hitUnit = opponentIndex;
                            change = 8192;
                            new StringBuffer().append(" --> Opponent got hit, change: ").append(8192).toString();
                        }
                    } else if (opponentActionTime > 1200 && opponentAction == 2) {
                        if (playerAction == 0) {
                            hitUnit = 0;
                            change = -8192;
                            new StringBuffer().append(" --> Player got hit, change: ").append(-8192).toString();
                        } else if (playerAction == 3) {
                            hitUnit = opponentIndex;
                            change = 3120;
                            new StringBuffer().append(" --> Opponent knocked back, change: ").append(3120).toString();
                        } else if (playerAction == 2) {
                            units[opponentIndex].stepAnimation(17);
                            units[0].stepAnimation(17);
                            change = 655;
                        }
                    }

                    // The change is added to the shown balance rather than the target, then
                    // clamped to 0..65536; for example, from 32768 an unanswered player hit aims
                    // at 40960. Only changes larger than the clash's 655 play animation 17 on
                    // hitUnit. duelPending stays set until some exchange resolves.
                    if (change != 0) {
                        int balance = balanceTween.getValue() + change;
                        balanceTween.setTarget(clamp(balance, 0, 65536));
                        if (Math.abs(change) > 655) {
                            units[hitUnit].stepAnimation(17);
                        }
                        duelPending = false;
                    }
                }

                // The opponent's decisions pause while the player's action 2 is in flight.
                if (playerAction != 2) {
                    // An opponent held in action 2 or 3 for more than 2000 ms drops to idle in the
                    // else branch, then waits 1000 ms before its next decision.
                    if (opponentAction != 2 && opponentAction != 3 || opponentActionTime <= 2000) {
                        // Each time duelTime passes opponentNextMove, an idle opponent rolls
                        // nextRandom() % 100 and schedules the next roll 1000 ms later. Below
                        // chance (30, or 100 once idleTime exceeds idleLimit) it winds up.
                        // Otherwise, below 60 it takes action 3, and any higher roll leaves it
                        // idle.
                        int roll = nextRandom() % 100;
                        int chance = 30;
                        switch (opponentAction) {
                        case 0:
                            if (duelTime > opponentNextMove) {
                                opponentNextMove = duelTime + 1000;
                                if (idleTime > idleLimit) {
                                    chance = 100;
                                }
                                if (roll < chance) {
                                    opponentNextMove = duelTime + 1000;
                                    opponentAction = 1;
                                    opponentWindingUp = true;
                                    opponentRecovering = false;
                                    break;
                                }
                                if (roll < 60) {
                                    opponentAction = 3;
                                    units[opponentIndex].stepAnimation(12);
                                }
                            }
                            break;
                        case 1:
                            // A wind-up becomes an attack once its 1000 ms pass. This sets
                            // duelPending and restarts opponentActionTime for the 1200 ms landing.
                            if (duelTime > opponentNextMove) {
                                opponentActionTime = 0;
                                opponentWindingUp = false;
                                opponentRecovering = false;
                                duelPending = true;
                                opponentAction = 2;
                                units[opponentIndex].stepAnimation(11);
                            }
                            break;
                        default:
                            break;
                        }
                    } else {
                        opponentActionTime = 0;
                        opponentWindingUp = false;
                        opponentRecovering = true;
                        opponentAction = 0;
                        opponentNextMove = duelTime + 1000;
                    }
                }

                layoutDuelBar(450);
                layoutDuelPanel(450);
                balanceTween.advance();
                // Win and loss are checked against the balance target, and only while the player
                // is idle. At 0 the duel is lost (duelResult 2) and closes through screen 8. At
                // 65536, screen 5 offers the two choices.
                if (playerAction == 0) {
                    if (balanceTween.getTarget() <= 0) {
                        duelResult = 2;
                        setDuelScreen(8);
                    } else if (balanceTween.getTarget() >= 65536) {
                        setDuelScreen(5);
                    }
                }

                // Once the player's action has run 2000 ms, the choice tween returns to
                // neutralChoice on every frame.
                if (playerActionTime >= 2000) {
                    choiceTween.setTarget(neutralChoice);
                }
                return;
            case 5:
                // duelTime is clamped so the 450 - duelTime layouts below never go negative.
                if (duelTime >= 450) {
                    duelTime = 450;
                }

                // The panel and bar shrink while the result area grows over the same 450 ms.
                layoutDuelPanel(450 - duelTime);
                layoutDuelBar(450 - duelTime);
                layoutDuelResult(duelTime);
                // Once the result area is fully open, animation 44 is stepped on the opponent
                // whenever its route has finished.
                if (duelTime >= 450 && units[opponentIndex].route.isFinished()) {
                    units[opponentIndex].stepAnimation(44);
                }
                return;
            case 6:
            case 7:
                if (duelTime >= 450) {
                    duelTime = 450;
                }

                layoutDuelResult(450 - duelTime);
                // Screens 6 and 7 shrink the result area, then finish the duel as soon as the
                // player's route is done.
                if (units[0].route.isFinished()) {
                    finishDuel();
                }
                return;
            case 8:
                if (duelTime >= 450) {
                    duelTime = 450;
                    // A lost duel waits on screen 4 for both routes and soft key 1; any other
                    // ending calls finishDuel when the 450 ms are up.
                    if (duelResult == 2) {
                        setDuelScreen(4);
                    } else {
                        finishDuel();
                    }
                }

                layoutDuelBar(450 - duelTime);
                layoutDuelPanel(450 - duelTime);
                return;
            default:
                // Any other screen collapses all three layouts to size 0.
                layoutDuelBar(0);
                layoutDuelPanel(0);
                layoutDuelResult(0);
                return;
            }
        }
        default:
        }

    }
}

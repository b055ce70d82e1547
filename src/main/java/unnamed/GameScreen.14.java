package unnamed;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int tickCount = 0;
    private static short focusIndex;
    private static short previousFocusIndex;
    private static boolean focusSaved;
    private static int cameraY;
    private static int scrollOffsetY;
    private static short auxValue;
    private static short[] auxPair = new short[2];
    private static int auxCounter;
    private static short[] auxTable;
    private static boolean[][][] triggerActive;
    private static byte[][][] triggerKind;
    private static short[][][][] triggerParams;
    private static int areaIndex = -1;
    private static int zoneIndex;
    public static int score;
    public static byte[] keyBuffer = new byte[16];
    private static boolean restartFlag;
    private static byte sceneStep;
    public static byte cursorRow2;
    public static int baseIndex;
    public static short[] entityPosX;
    public static short[] entityPosY;
    public static byte itemKind;
    public static Sprite2[] actors;
    public static byte animA;
    private static boolean actionPending;
    private static int rewardTimer2;
    private static int targetActor;
    private static int cooldownTimerB;
    private static Sprite conveyor;
    private static Sprite cursor;
    private static int viewTimer;
    private static byte savedDirection;
    private static int facingActor;
    private static int stepCounter;
    private static short lastInput2;
    public static int currentState;
    private static long elapsedTime;
    private static boolean hasLayer;
    private static int fxCount;
    private static int pendingY;

    /**
     * Applies a state change in one pass. It records the state and input code, runs that state's
     * setup (cases 0 to 4), then either adjusts the vertical scroll offset or moves focus to
     * targetIndex. It ends by arming the restart flag, resetting the scene step and calling
     * setState with 2.
     */
    public static void changeState(int newState, int inputCode, int targetIndex) {
        currentState = newState;
        lastInput2 = (short)inputCode;
        // Stays -1 only for states outside 0 to 4, which send control to the focus-switch branch
        // below.
        int scrollLimit = -1;
        int searchState = newState;
        // Scan the current zone's triggers for an active one of kind 1 matching the new state
        if (areaIndex != -1 && zoneIndex != -1) {
            int count = triggerActive[areaIndex][zoneIndex].length;
            // Stops at the first trigger in the current zone that is active, of kind 1 and whose
            // first parameter equals the new state; otherwise it runs to the trigger count.
            for (int i = 0; i < count
                    && (!triggerActive[areaIndex][zoneIndex][i]
                        || triggerKind[areaIndex][zoneIndex][i] != 1
                        || triggerParams[areaIndex][zoneIndex][i][0] != searchState); i++) {}
        }
        switch(newState) {
            case 0:
                actors[0].setAnimation(15);
                scrollLimit = 320;
                break;
            case 1:
                stepCounter = 0;
                // Turns the absolute actor index into an index into actors by subtracting
                // baseIndex.
                facingActor = (byte)(targetIndex - baseIndex);
                savedDirection = actors[facingActor].direction;
                actors[0].setAnimation(49);
                // Because + binds tighter than &, this is (dir + 2) & 3, the opposite of four
                // directions: 1 gives 3, and 3 gives 5 & 3 = 1.
                actors[facingActor].setDirection((byte)(savedDirection + 2 & 3));
                scrollLimit = 320;
                break;
            case 2:
                conveyor = Sprite.load((short)29101);
                conveyor.start();
                cursor = Sprite.load((short)13430);
                cursor.start();
                viewTimer = 0;
                scrollLimit = 320;
                break;
            case 3:
                actors[0].setAnimation(3);
                rewardTimer2 = 0;
                scrollLimit = 320;
                break;
            case 4:
                cooldownTimerB = 0;
                targetActor = encodeIndex(targetIndex);
                actors[targetActor].setAnimation(13);
                actors[0].setAnimation(12);
                scrollLimit = 320;
                break;
            default:
                break;
        }

        if (scrollLimit != -1) {
            focusIndex = decodeIndex(0);
            int offset;
            // The offset is the focus entity's Y minus the integer camera Y, plus 40; for example,
            // Y 400 with camera 100 gives 340.
            if ((offset = entityPosY[focusIndex] - (cameraY >> 16) + 40) - scrollLimit > 0) {
                // Only the part past the limit is stored, in 16.16 form: 340 - 320 = 20 becomes 20
                // << 16.
                scrollOffsetY = offset - scrollLimit << 16;
            }
        } else {
            // Keeps the focus that was in place before the first switch, so later calls don't
            // overwrite it while focusSaved stays true.
            if (!focusSaved) {
                previousFocusIndex = focusIndex;
                focusSaved = true;
            }

            focusIndex = (short)targetIndex;
        }

        actionPending = false;
        restartFlag = true;
        sceneStep = 1;
        setState((byte)2);
    }

    /**
     * Clears scroll and focus, and runs the current state's teardown when arg is true.
     */
    private static void exitState(boolean arg) {
        setInputFlags(true, true);
        scrollOffsetY = 0 << 16;
        focusIndex = -1;
        resetPhase();
        restartFlag = false;
        if (arg) {
            switch(currentState) {
                case 0:
                    resetCounter(true);
                    break;
                case 1:
                    checkPause(true);
                    break;
                case 2:
                    disposeViews(true);
                    break;
                case 3:
                    checkRestart(true);
                    break;
                case 4:
                    checkResume(true);
                    break;
                default:
                    break;
            }
        }

        // Set after the switch because the switch reads currentState; -1 then marks that no state
        // is active.
        currentState = -1;
    }

    // 16.16 fixed-point helpers
    private static int toFixed(int value) {
        return value << 16;
    }

    /**
     * The product is widened to long before the shift to avoid overflow, so 1.5 (98304) times 2.0
     * (131072) gives 196608, which is 3.0.
     */
    public static final int fixedMul(int a, int b) {
        return (int)((long)a * (long)b >> 16);
    }

    public static final int fixedDiv(int a, int b) {
        // A zero divisor yields Integer.MAX_VALUE instead of throwing an ArithmeticException.
        return b == 0 ? 2147483647 : (int)(((long)a << 16) / (long)b);
    }

    private static int fromFixed(int value) {
        return value >> 16;
    }

    // 48-bit linear congruential generator
    public static final int randomLong() {
        // The 48-bit generator uses the java.util.Random multiplier and increment, with
        // elapsedTime as its state, and returns the top 8 bits, so results fall in 0 to 255.
        return (int)((elapsedTime = elapsedTime * 25214903917L + 11L & 281474976710655L) >>> 40);
    }

    private static int randomWide() {
        // It advances the same shared state as randomLong, so the two methods interleave one
        // sequence, and it returns the top 16 bits, so results fall in 0 to 65535.
        return (int)((elapsedTime = elapsedTime * 25214903917L + 11L & 281474976710655L) >>> 32);
    }

    /**
     * Stores both values and sets hasLayer so the pending pair is marked as present.
     */
    private static void setPending(int first, int second) {
        fxCount = first;
        pendingY = second;
        hasLayer = true;
    }
}

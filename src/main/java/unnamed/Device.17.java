/*
 * Keeps keyed animation state for a set of drawable parts in parallel static arrays, with 16.16
 * fixed-point helpers, a 48-bit random generator and a one-slot pending request. stepTrack reads
 * one packed segment from segmentData, works out a value for the current elapsedTime2 and hands it
 * to setProperty, which writes it into the part arrays. Those arrays must be allocated before
 * stepping, and clearProperties or releaseBuffers null them again.
 */
package unnamed;
import javax.microedition.lcdui.game.GameCanvas;

public final class Device extends GameCanvas implements Runnable {
  private static short[] ambientSoundIds = { 127, 130, 128, 129, 131, 132, 133 };

  private static byte autoScreenCountdown;
  private static short autoScreenArg1;
  private static short autoScreenArg2;
  private static short[] commandCodes = {
    135, 136, 137, 138, 139, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 149, 150,
    151, 152, 153, 0, 0, 0
  };
  private static short[] tileIds = {
    154, 155, 156, 157, 158, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 203, 204, 205, 168, 169,
    170, 171, 172, -1, -1, -1
  };
  public static byte lives;
  public static short[] sharedShorts;
  public static int dirtyFlags;
  public static byte bytesL;
  private static short[] segmentData;
  private static short[] clipData;
  private static int elapsedTime2;

  private static byte[][] propBytes;
  private static short[] propExtra;

  /**
   * Parallel arrays indexed by part id; partOrder instead lists part ids in draw order.
   */
  private static short[] partShape;
  private static short[] partX;
  private static short[] partY;
  private static short[] partAngle;
  private static short[] partScale;
  private static boolean[] partFlip;
  private static boolean[] partVisible;
  private static short[] partOrder;

  private static long seedTime;

/**
 * Looked up by step indices and applied with a shift of 10, so an entry of 1024 acts as a full
 * weight.
 */
private static int[] sinTable;
private static int[] cosTable;

  private static boolean hasRequest;
  private static int requestX;
  private static int requestY;

// Applies one animation track segment: either sets a value directly (mode 15)
// or interpolates between two keyed values with the given easing mode.
private static boolean stepTrack(int index) {
        int entity = segmentData[index] >> 8 & 0xFF;
        int mode = (segmentData[index] & 0xF0) >> 4;
        int prop = segmentData[index] & 0xF;
        // Mode 15 writes the start value at once and returns false; every interpolated segment
        // returns true.
        if(mode == 15) {
            setProperty(entity, prop, segmentData[index + 2]);
            return false;
        }
        // Example for mode 0: start 10, end 30, values 0 to 100, elapsedTime2 20 gives elapsed 10
        // and span 20, so the result is 50.
        int elapsed = elapsedTime2 - segmentData[index + 1];
        int span = segmentData[index + 3] - segmentData[index + 1];
        int from = segmentData[index + 2];
        int to = segmentData[index + 4];
        // Property 3 values are read as unsigned 16-bit, so a stored -1 interpolates as 65535.
        if(prop == 3) {
            from &= 0xFFFF;
            to &= 0xFFFF;
        }
        int result = 0;
        // Clamping first keeps the step indices within the table ranges and keeps span out of a
        // zero division once elapsed has reached it.
        if(elapsed >= span)
            result = to;
        else
        if(elapsed <= 0)
            result = from;
        else
        {
            int step;
            switch(mode)
            {
            case 0:
                result = from + ((to - from) * elapsed) / span;
                break;

            case 1:
                step = (elapsed * 90) / span;
                result = from + (((to - from) * (1024 - sinTable[step])) >> 10);
                break;

            case 2:
                step = (elapsed * 90) / span;
                result = from + (((to - from) * cosTable[step]) >> 10);
                break;

            case 3:
                if((step = (elapsed * 180) / span) < 90)
                    result = from + (((to - from) * (cosTable[step] / 2)) >> 10);
                else
                    result = from + (((to - from) * (1024 - cosTable[step] / 2)) >> 10);
                break;

            case 4:
                // Steps here run from 90 up to just under 270.
                step = 90 + (elapsed * 180) / span;
                result = from + (((to - from) * (512 - cosTable[step] / 2)) >> 10);
                break;

            default:
                break;
            }
        }
        setProperty(entity, prop, (short)result);
        return true;
    }

/**
 * Also drops segment and clip data, so both must be reloaded before stepTrack runs again.
 */
private static void releaseBuffers() {
        clearProperties();
        clipData = null;
        segmentData = null;
    }

private static void setProperty(int id, int prop, short value) {
        switch(prop)
        {
        case 0:
            partShape[id] = value;
            return;

        case 1:
            partX[id] = value;
            return;

        case 2:
            partY[id] = value;
            return;

        case 3:
            partAngle[id] = value;
            return;

        case 4:
            // Wraps into 0 to 359: 725 becomes 5, and -30 becomes 330.
            if(value >= 360 || value < 0)
                value %= 360;
            if(value < 0)
                value += 360;
            partScale[id] = value;
            return;

        case 5:
            partFlip[id] = value == 1;
            return;

        case 6:
            partVisible[id] = value == 1;
            return;

        case 7:
            // Moves the part within the draw order by 'value' slots
            int found = 0;
            for(int j = 0; j < partOrder.length; j++)
                if(partOrder[j] == id)
                {
                    found = j;
                    break;
                }

            // Example: order [a,b,c,d], moving c by -2 gives target 0; b and a shift up one slot
            // and c lands first, giving [c,a,b,d]. The target must stay inside the array.
            int target = found + value;
            if(value < 0)
            {
                for(int k = found; k > target; k--)
                    partOrder[k] = partOrder[k - 1];

            }
            if(value > 0)
            {
                for(int k = found; k < target; k++)
                    partOrder[k] = partOrder[k + 1];

            }
            partOrder[target] = (short)id;
            break;

        default:
            break;
        }
    }

private static void clearProperties() {
        propBytes = null;
        propExtra = null;
        partShape = null;
        partX = null;
        partY = null;
        partAngle = null;
        partScale = null;
        partOrder = null;
        partFlip = null;
        partVisible = null;
    }

/**
 * Example: 3 becomes 196608, which is 3.0 in 16.16.
 */
private static int intToFixed(int value) {
        return value << 16;
    }

/**
 * The long product keeps the overflow out: 1.5 (98304) times 2.0 (131072) gives 196608, which is
 * 3.0.
 */
public static final int fixedMul(int a, int b) {
    return (int)(((long)a * b) >> 16);
}

public static final int fixedDiv(int a, int b) {
    // A zero divisor yields Integer.MAX_VALUE, not an exception.
    if (b == 0) return Integer.MAX_VALUE;
    return (int) (((long) a << 16) / b);
}

private static int fixedToInt(int value) {
        return value >> 16;
    }

// 48-bit linear congruential generator
public static final int nextRandom() {
    // Only the low 48 bits are kept, and the shift returns the top 8 of them, so results run from
    // 0 to 255.
    seedTime = (seedTime * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
    return (int) (seedTime >>> 40);
}

private static int nextRandomBits() {
    // Same step as nextRandom, but it returns the top 16 of the 48 bits, from 0 to 65535.
    seedTime = (seedTime * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
    return (int) (seedTime >>> 32);
}

/**
 * A single slot: a second call before the flag is cleared replaces the earlier coordinates.
 */
private static void queueRequest(int x, int y) {
        requestX = x;
        requestY = y;
        hasRequest = true;
    }
}

/*
 * Static game state and logic for a grid map whose entities sit in shared parallel arrays. Indices
 * below baseIndex are map entities, and indices from baseIndex up are actor units backed by the
 * actors array, with positions held as 16.16 fixed point. Movement code picks the step toward a
 * target cell and claims or frees directions through per-entity move masks. Units are spawned into
 * packed spawn points, and player commands either run at once or wait in a three-entry queue. A
 * saved entry list can be swapped for the members of one group through storeState and
 * restoreState, with backup arrays keeping the top level so it can be rebuilt afterwards.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas
implements Runnable
{
  public static int tickCount = 0;
  public static Graphics graphics;
  private static int cursorDelay;
  private static int homeY;
  private static short selectedSlot;
  private static int heldItems;
  private static int loadedChunk;
  private static int cooldown;
  private static short[] cameFrom;
  private static short[] nodeIndexByKey;
  private static short cursorIndex3;
  private static int actionTimer;
  private static int bonusCount;
  private static short goalKey;
  private static short goalCode;
  private static int frameDelay;
  public static byte[] levelData;
  public static byte difficulty3;
  public static byte currentMusic;
  private static short[] spriteId;
  /**
   * Entries of -1 are empty; other values index spriteId, and setupWave spawns each unit 1 to 10
   * whose number appears there.
   */
  private static byte[] activeSlots;
  private static byte mapWidth2 = 0;
  public static int score;
  public static short cursorX2;
  public static short cursorY2;
  public static byte[] keyBuffer = new byte[16];
  private static int difficulty2;
  private static int cachedIndex;
  private static int lastKey3 = -2;
  private static int focusIndex;
  public static byte cursorRow2;
  public static Effect[] sprites;
  public static short[] paletteA;
  public static short[] paletteB2;
  public static int stage;
  public static int baseIndex;
  private static short[] entityFlagsB;
  private static short[] directionFlags;
  /**
   * Fixed-point positions: >> 16 gives the map cell, and spawnUnit stores a spawn cell shifted
   * left by 16.
   */
  public static int[] baseX;
  public static int[] baseY;
  private static boolean[] entityAlive;
  public static short[] entityPosX;
  public static short[] entityPosY;
  private static short[] entitySprites;
  /**
   * Per-entity bit mask of claimed step directions or slots; zero means nothing is claimed, which
   * isEmpty and canAccept rely on.
   */
  private static byte[] unitMoveMask;
  private static short[] entityKinds;
  private static short[] drawOrder;
  public static int dirtyFlags;
  private static short[] dataTable;
  public static short[] itemX;
  public static short[] itemY;
  public static byte itemKind;
  private static byte defaultMoveMask;
  /**
   * Ten-entry table of encoded entity ids with running effects; -1 marks a free entry, matched by
   * index with activeTimers.
   */
  private static int[] activeIds;
  private static Effect[] activeTimers;
  public static Actor[] actors;
  private static byte activeCount;
  /**
   * Local indices of the existing actors in ascending order, rebuilt at the end of setupWave;
   * updateUnits and refreshUnits read all three entries.
   */
  public static byte[] actorOrder;
  private static int[] slotIds;
  private static byte spawnTypeCount;
  /**
   * One bit per spawn point already taken in this wave, so random placement prefers points not yet
   * used.
   */
  private static int usedSpawnMask;
  private static short[] cellValues2;
  public static byte actorA;
  public static byte configA;
  public static byte configB;
  public static byte configC;
  private static int attackCounter;
  public static byte animA;
  public static byte boundMinY;
  public static byte animB;
  public static byte animC;
  private static Effect2 actionHandler;
  public static Effect2[] effects;
  private static short[] actionIds;
  public static short[] cmdTargets;
  private static byte[] cmdArgA;
  private static byte[] cmdArgB;
  private static byte[] cmdArgC;
  private static byte actionCount;
  private static boolean inputEnabled;
  private static boolean paused3;
  private static short[] questIds;
  /**
   * Each entry packs a flag in the low byte and a group number in the high byte; storeState writes
   * it and restoreState reads the group back as a signed byte.
   */
  private static short[] questFlags;
  private static byte savedCount;
  /**
   * Eight member slots per group, where a negative entry means empty; pathCosts and pathFlags hold
   * the matching cost and flag.
   */
  private static short[][] pathTable;
  private static short[][] pathCosts;
  private static byte[][] pathFlags;
  private static boolean restoring;
  private static short[] delayA;
  private static short[] delayB;
  private static short[] backupFlags;
  private static byte backupCount;
  private static short delayStep;
  private static byte lastTurn;
  private static short[] paletteB;
  private static int eventTimerA;
  private static Effect eventActorA;
  private static Effect cursorSprite;
  private static long elapsedTime;
  public static int stateFlags;

  // Picks the step whose landing cell is closest (Manhattan distance) to the target cell.
  public static int findBestStep(int i1, int i2, int i3, boolean z1, int i4) {
    // The current cell is the integer part of the fixed-point position, and i12 and i13 are the
    // target offset from it.
    int[] x = baseX;
    int[] y = baseY;
    int i10 = x[i1] >> 16;
    int i11 = y[i1] >> 16;
    int i12 = i2 - i10;
    int i13 = i3 - i11;
    // When no candidate landing cell is passable, the result falls back to itemKind.
    int i14 = itemKind;
    int i15 = Integer.MAX_VALUE;
    if (i1 >= baseIndex) {
      // Bit 0 of i4 chooses a step length of one or two cells for actor units.
      int i16 = (i4 & 1) == 0 ? 1 : 2;
      int i7 = 4;
      // Directions run from 3 down to 0, and the strict less-than keeps the first best one, so
      // ties favour 3 (up), then 2, 1, 0. For example, from (5,5) toward (7,5) with step 1, right
      // lands at distance 1 and up at distance 3, so the method returns 0.
      while (--i7 >= 0) {
        // With z1 set, directions already claimed in the move mask are skipped.
        if (z1 && (unitMoveMask[i1] & (1 << i7)) != 0) {
          continue;
        }
        int dx = 0;
        int dy = 0;
        switch (i7) {
          case 0:
            dx = i16;
            break;
          case 1:
            dy = i16;
            break;
          case 2:
            dx = -i16;
            break;
          case 3:
            dy = -i16;
            break;
          default:
            break;
        }
        if (isPassable(i10 + dx, i11 + dy)) {
          int i23 = dx - i12;
          int i25 = dy - i13;
          int i22 = (i23 < 0 ? -i23 : i23) + (i25 < 0 ? -i25 : i25);
          if (i22 < i15) {
            i14 = i7;
            i15 = i22;
          }
        }
      }
    }
    else {
      // Map entities read their step count at dataTable[kind + 1] and their packed step offsets
      // from dataTable[kind + 11] onward.
      short[] dt = dataTable;
      short s1 = entityKinds[i1];
      short s2 = dt[s1 + 1];
      // Flag bit 8 swaps the bytes, so the high byte becomes the x offset and the low byte the y
      // offset.
      boolean z5 = (directionFlags[i1] & 8) != 0;
      int i18 = 0;
      int i19 = s1 + 11;
      while (i18 < s2) {
        if (!z1 || (unitMoveMask[i1] & (1 << i18)) == 0) {
          short s3 = dt[i19];
          byte i5;
          byte i6;
          if (z5) {
            i5 = (byte) (s3 >> 8 & 255);
            i6 = (byte) s3;
          }
          else {
            i5 = (byte) s3;
            i6 = (byte) (s3 >> 8 & 255);
          }
          if (isPassable(i10 + i5, i11 + i6)) {
            int i23 = i5 - i12;
            int i25 = i6 - i13;
            int i22 = (i23 < 0 ? -i23 : i23) + (i25 < 0 ? -i25 : i25);
            if (i22 < i15) {
              i14 = i18;
              i15 = i22;
            }
          }
        }
        i18++;
        i19++;
      }
    }
    return i14;
  }

  public static boolean trySetFlag(int i1, int i2) {
    // Actor units always take the per-bit branch; map entities take it only when stat bit 32 is
    // set, and otherwise claim the whole mask at once as defaultMoveMask.
    short s1 = isStaticIndex(i1) ? (short) 32 : readStatFive(i1);
    if ((s1 & 32) != 0) {
      // Returns false when the bit is already claimed, so two callers cannot take the same
      // direction.
      if ((unitMoveMask[i1] & (1 << i2)) == 0) {
        unitMoveMask[i1] |= (1 << i2);
        return true;
      }
    }
    else if (unitMoveMask[i1] == 0) {
      unitMoveMask[i1] = defaultMoveMask;
      return true;
    }
    return false;
  }

  public static void clearFlag(int i1, int i2) {
    // Mirrors trySetFlag: it clears one bit in per-bit mode, and otherwise releases the whole
    // mask.
    short s1 = isStaticIndex(i1) ? (short) 32 : readStatFive(i1);
    if ((s1 & 32) != 0) {
      unitMoveMask[i1] &= ~(1 << i2);
      return;
    }
    unitMoveMask[i1] = 0;
  }

  public static final boolean isEmpty(int i1) {
    return unitMoveMask[i1] == 0;
  }

  public static boolean canAccept(int i1) {
    if (isEmpty(i1)) {
      return true;
    }
    // The full mask is (1 << count) - 1, with a count of 4 for actor units, giving 15; any smaller
    // value means at least one bit is still free.
    short s1 = isStaticIndex(i1) ? (short) 4 : dataTable[entityKinds[i1] + 1];
    return unitMoveMask[i1] < (1 << s1) - 1;
  }

  public static int findFreeSlot(int i1, int i2, boolean z1) {
    short[] ea = entityFlagsB;
    short[] dt = dataTable;
    short[] ek = entityKinds;
    int i18 = baseIndex;
    Actor[] ua = actors;
    // A preferred entity is returned only when it is an actor unit that exists and has an empty
    // mask.
    if (i2 != -1 && i2 >= i18 && ua[i2 - i18] != null) {
      canAccept(i2);
      if (isEmpty(i2)) {
        return i2;
      }
    }
    // The three ordered actors are tried starting from a random rotation; with a start of 1, the
    // order visited is 0, 2, 1.
    int i4 = nextRandom() % 3;
    int i9 = 3;
    while (--i9 >= 0) {
      int i10 = i4 + i9;
      if (i10 >= 3) {
        i10 -= 3;
      }
      byte b1 = actorOrder[i10];
      // i1 is an actor-local index here, so the excluded actor is never picked.
      if (b1 != i1 && ua[b1].isAvailable()) {
        int i6 = b1 + i18;
        canAccept(i6);
        if (isEmpty(i6)) {
          return i6;
        }
      }
    }
    return -1;
  }

  public static int findNearestMatch(int i1, int i2, boolean z1) {
    int[] x = baseX;
    int[] y = baseY;
    short[] ea = entityFlagsB;
    short[] dt = dataTable;
    short[] ek = entityKinds;
    int i12 = baseIndex;
    int i9 = Integer.MAX_VALUE;
    int i4 = -1;
    // i2 is actor-local, and it is converted to its entity index to take the reference position.
    int i10 = i2 + i12;
    int i11 = x[i10];
    int i13 = y[i10];
    for (int i5 = 0; i5 < i12; i5++) {
      // Only map entities with flag bit 16 are candidates, and they must share a bit of i1 with
      // dataTable[kind + 6] and still have a free mask bit.
      if ((ea[i5] & 16) != 0 && (i1 & dt[ek[i5] + 6]) != 0 && canAccept(i5)) {
        int i6 = x[i5] - i11;
        int i7 = y[i5] - i13;
        // The fixed-point differences are summed and then shifted, giving a Manhattan distance in
        // whole cells; the first closest entity wins ties.
        int i3 = (i6 < 0 ? -i6 : i6) + (i7 < 0 ? -i7 : i7) >> 16;
        if (i3 < i9) {
          i4 = i5;
          i9 = i3;
        }
      }
    }
    if (i4 != -1) {
      return i4;
    }
    return -1;
  }

  public static void registerSlot(int i1, int i2) {
    byte b = 0;
    // An id that is already registered is left alone, so its effect is not restarted.
    while (b < 10) {
      if (activeIds[b] == i1) {
        return;
      }
      b = (byte)(b + 1);
    }
    byte b2 = 0;
    // When all ten entries are taken, the registration is dropped without notice.
    while (b2 < 10) {
      if (activeIds[b2] == -1) {
        activeIds[b2] = i1;
        activeTimers[b2] = Effect.load((short)i2);
        activeTimers[b2].prepare();
        activeTimers[b2].setFrame(0);
        // i1 is an encoded id, and it is decoded to the entity index before marking that entity
        // alive.
        short s = decodeIndex(i1);
        entityAlive[s] = true;
        return;
      }
      b2 = (byte)(b2 + 1);
    }
  }

  /**
   * Same as registerSlot, but it takes an already built effect and does not call prepare on it.
   */
  private static void registerSlotWith(int i1, Effect e) {
    byte b = 0;
    while (b < 10) {
      if (activeIds[b] == i1) {
        return;
      }
      b = (byte)(b + 1);
    }
    byte b2 = 0;
    while (b2 < 10) {
      if (activeIds[b2] == -1) {
        activeIds[b2] = i1;
        activeTimers[b2] = e;
        activeTimers[b2].setFrame(0);
        short s = decodeIndex(i1);
        entityAlive[s] = true;
        return;
      }
      b2 = (byte)(b2 + 1);
    }
  }

  public static void releaseSlot(int i1) {
    byte b = 0;
    // Clears every entry holding the id, not only the first one, and marks the entity as not
    // alive.
    while (b < 10) {
      if (activeIds[b] == i1) {
        short s = decodeIndex(i1);
        entityAlive[s] = false;
        activeIds[b] = -1;
        activeTimers[b] = null;
      }
      b = (byte)(b + 1);
    }
  }

  /**
   * Returns false only when the unit could not be placed, because three units are active, no slot
   * was allocated or the spawn point is empty. Returning true also covers skipped cases, and
   * setupWave stops spawning on the first false.
   */
  private static boolean spawnUnit(int i1) {
    collectGarbage();
    collectGarbage();
    collectGarbage();
    if (i1 < 0 || i1 >= 11) {
      return true;
    }
    if (activeCount >= 3) {
      return false;
    }
    // Unit configB is skipped outside the music value configC, but it still counts as success.
    if (i1 == configB && currentMusic != configC) {
      return true;
    }
    collectGarbage();
    // Existing units are left in place, except the player (index 0), which is reset and placed
    // again.
    if (actors[i1] != null) {
      if (i1 != 0) {
        return true;
      }
      actors[0].reset();
    }
    byte b = allocSlot(i1);
    if (b == -1) {
      return false;
    }
    int i2 = 0;
    if (i1 != 0) {
      elapsedTime = System.currentTimeMillis() & 2147483647L;
      // Non-player units draw a spawn point from 1 to spawnTypeCount - 2, assuming a non-negative
      // random value; for example, a count of 5 gives points 1 to 3.
      int i3 = spawnTypeCount - 2;
      int i6 = 100;
      // Pick a random spawn point not used yet, giving up after 100 tries.
      while (true) {
        int i4 = nextRandom() % i3 + 1;
        if ((usedSpawnMask & (1 << i4)) == 0 || --i6 <= 0) {
          i2 = i4;
          break;
        }
      }
    }
    if (slotIds[i2] == 0) {
      return false;
    }
    // The spawn entry packs the x cell in byte 0, the y cell in byte 1 and a value passed to the
    // Actor in byte 2, each read as a signed byte.
    int i3 = slotIds[i2];
    int i6 = (byte) i3 << 16;
    int i7 = (byte) (i3 >> 8 & 255) << 16;
    byte b2 = (byte) (i3 >> 16 & 255);
    // The player gets flags 64 and other units get 65.
    int i8 = i1 == 0 ? 64 : 65;
    int i11 = baseIndex + i1;
    entityFlagsB[i11] = (short) i8;
    directionFlags[i11] &= ~0x10;
    dirtyFlags |= 2;
    baseX[i11] = i6;
    baseY[i11] = i7;
    drawOrder[i11] = (short) i11;
    Actor.offsetX[i1] = 0;
    Actor.offsetY[i1] = -40;
    entitySprites[i11] = 257;
    // A new Actor is built only when the slot is null; the player object is reused through place.
    short s1 = (short) i11;
    if (actors[i1] == null) {
      actors[i1] = new Actor(i1, s1, b2, b);
    } else {
      actors[0].place(s1, b2);
    }
    if (i1 == configB) {
      actors[i1].setState(24);
      actors[i1].setMode(1);
    }
    activeCount = (byte)(activeCount + 1);
    usedSpawnMask |= 1 << i2;
    return true;
  }

  private static void removeUnit(int i1) {
    // The player is never removed, and only units that exist lower activeCount.
    if (activeCount < 0 || i1 == 0) {
      return;
    }
    if (actors[i1] == null) {
      return;
    }
    actors[i1].dispose();
    actors[i1] = null;
    activeCount = (byte)(activeCount - 1);
    collectGarbage();
  }

  private static void setupWave(boolean z1) {
    // z4 stays true until some spawnUnit call fails, and each later phase runs only while it is
    // still true.
    boolean z4 = true;
    if (!z1) {
      spawnUnit(0);
    }
    if (configA != -1) {
      spawnUnit(configA);
      actors[configA].setActive(true);
    }
    spawnUnit(configB);
    byte[] b2;
    if ((b2 = getCurrentCellData()) != null) {
      for (int i4 = 0; i4 < b2.length; i4++) {
        if (getFlagBits(b2[i4], 1) == currentMusic && !spawnUnit(b2[i4])) {
          z4 = false;
          break;
        }
      }
    }
    if (currentMusic == 1) {
      spawnUnit(9);
      spawnUnit(8);
    }
    // Spawns units 1 to 10 that appear in activeSlots and match the current music value in their
    // flag bits.
    for (int i8 = 1; i8 < 11; i8++) {
      boolean z5 = false;
      for (int i6 = 0; i6 < activeSlots.length; i6++) {
        if (activeSlots[i6] != -1 && spriteId[activeSlots[i6]] == i8) {
          z5 = true;
          break;
        }
      }
      if (z5 && getFlagBits(i8, 1) == currentMusic && !spawnUnit(i8)) {
        z4 = false;
        break;
      }
    }
    if (z4) {
      // Tries all eleven indices once, starting at a random one and wrapping past 10 back to 0,
      // while skipping the player and configA.
      int i2 = nextRandom() % 11;
      int i3 = i2 + 11;
      for (int i4 = i2; i4 < i3; i4++) {
        int i5 = i4;
        if (i4 >= 11) {
          i5 -= 11;
        }
        if (i5 != 0 && i5 != configA && getFlagBits(i5, 1) == currentMusic && !spawnUnit(i5)) {
          z4 = false;
          break;
        }
      }
    }
    if (z4) {
      boolean z2 = true;
      // Keeps spawning random units until spawnUnit returns false, which happens at the latest
      // once three units are active.
      do {
        int i2 = nextRandom() % 11;
        if (actors[i2] == null) {
          z2 = spawnUnit(i2);
        }
      } while (z2);
    }
    // Collects existing actor indices in ascending order into exactly three entries.
    actorOrder = new byte[3];
    int i1 = 0;
    for (int i3 = 0; i3 < 11; i3++) {
      if (actors[i3] != null) {
        actorOrder[i1++] = (byte)i3;
      }
    }
  }

  private static void updateUnits() {
    compactFreeList();
    int[] bx = baseX;
    int[] by = baseY;
    short[] px = entityPosX;
    short[] py = entityPosY;
    int i4 = 3;
    int i2 = baseIndex;
    // For each ordered unit, updateShiftOffsets turns the fixed-point position into cursorX2 and
    // cursorY2, which are copied into the entity's position arrays.
    while (--i4 >= 0) {
      int i1 = actorOrder[i4] + i2;
      updateShiftOffsets(bx[i1], by[i1]);
      px[i1] = cursorX2;
      py[i1] = cursorY2;
    }
    dirtyFlags |= 1;
  }

  private static short getFirstUnitValue(int i1) {
    // Returns spawn entry 0, the player's point in spawnUnit, truncated to its x and y cell bytes,
    // whatever argument is passed.
    return (short)slotIds[0];
  }

  public static final short getCellValue(int i1) {
    return cellValues2[i1];
  }

  private static Actor getPlayer() {
    return actors[0];
  }

  public static final Actor getUnit(int i1) {
    return actors[i1];
  }

  public static final void setUnitState(int i1, int i2) {
    actors[i1].setState(i2);
  }

  public static final boolean isUnitReady(int i1) {
    return actors[i1].isReady();
  }

  public static final boolean isUnitDone(int i1) {
    return actors[i1].isIdle();
  }

  public static final void setUnitFlag(int i1, int i2) {
    actors[i1].setFlag(i2);
  }

  public static final void activateUnit(int i1) {
    actors[i1].setActive(true);
  }

  public static final boolean isUnitAlive(int i1) {
    return actors[i1].isAlive();
  }

  public static void refreshUnits() {
    int i1 = 1;
    // Deactivates the second and third ordered units and leaves actorOrder[0] active.
    while (i1 < 3) {
      actors[actorOrder[i1]].setActive(false);
      i1++;
    }
  }

  public static short encodeIndex(int i1) {
    if (i1 < 0) {
      return -1;
    }
    if (i1 < baseIndex) {
      // Map indices keep their low 12 bits and get currentMusic + 1 in the top 4 bits. For
      // example, with baseIndex 200 and currentMusic 0, index 37 encodes to 4133, while actor
      // entity 202 encodes to 2.
      return (short)(i1 & 4095 | (currentMusic + 1) << 12);
    }
    return (short)(i1 - baseIndex & 65535);
  }

  public static short decodeIndex(int i1) {
    if (i1 == -1) {
      return -1;
    }
    // A nonzero top nibble marks a map index, so 4133 decodes to 37; small values are actor-local,
    // so 2 decodes to 202. The music tag is dropped.
    if ((i1 & 61440) != 0) {
      return (short)(i1 & 4095);
    }
    return (short)(i1 + baseIndex);
  }

  public static final boolean checkUnitFlag(int i1) {
    return actors[i1].anim.isRunning();
  }

  public static final boolean isStaticIndex(int i1) {
    return i1 >= baseIndex;
  }

  public static final byte toLocalIndex(int i1) {
    return (byte)(i1 - baseIndex);
  }

  public static byte getDirection(int i1, int i2) {
    int i3 = baseX[i1];
    int i5 = baseY[i1];
    int i6 = baseX[i2];
    int i8 = baseY[i2];
    if (i2 >= baseIndex) {
      return getDirectionBetween(i3, i5, i6, i8);
    }
    // For map targets, the packed low and high bytes each move the aim point back by half a cell
    // per unit; 0x0302 shifts x by one cell and y by one and a half.
    int i7 = entitySprites[i2] & 0xffff;
    return getDirectionBetween(i3, i5, i6 - ((i7 & 0xff) << 15), i8 - ((i7 & 0xff00) << 7));
  }

  private static void resetPhase() {
    attackCounter = 0;
    if (actors != null && actors[0] != null) {
      actors[0].clearTarget();
    }
  }

  public static void computeBounds(int i1) {
    // Entity baseIndex is the player unit, so the span runs between the player's cell and the cell
    // of i1.
    int i2 = baseX[baseIndex] >> 16;
    int i3 = baseY[baseIndex] >> 16;
    int i4 = baseX[i1] >> 16;
    int i5 = baseY[i1] >> 16;
    int minX;
    int minY;
    int maxX;
    int maxY;
    // In the same column the span is vertical; otherwise it is horizontal along the player's row,
    // even when i1 is on another row.
    if (i2 == i4) {
      if (i3 < i5) {
        minY = i3;
        maxY = i5;
      } else {
        minY = i5;
        maxY = i3;
      }
      maxX = i2;
      minX = i2;
    } else {
      if (i2 < i4) {
        minX = i2;
        maxX = i4;
      } else {
        minX = i4;
        maxX = i2;
      }
      maxY = i3;
      minY = i3;
    }
    // The box grows by one cell on each side; the player at (4,6) and a target at (8,6) give x
    // from 3 to 9 and y from 5 to 7.
    animA = (byte)(minX - 1);
    boundMinY = (byte)(minY - 1);
    animB = (byte)(maxX + 1);
    animC = (byte)(maxY + 1);
  }

  private static void disposeAll() {
    actionHandler.reset();
    int i1 = effects.length;
    while (--i1 >= 0) {
      effects[i1].reset();
    }
    // After every effect is reset, both input flags are turned back on.
    setInputFlags(true, true);
  }

  private static void updateScroll() {
    short s1;
    if ((s1 = selectedSlot) == -1) {
      return;
    }
    // The map width times 16 is compared with the x position; a width of 20 gives 320, and an x of
    // 150 leaves 170, which is more than 139, so the offset is +62 and the side is 0.
    boolean z1 = 139 < (mapWidth2 << 4) - entityPosX[s1] ? true : false;
    cursorDelay = (z1 ? 62 : -62) << 16;
    difficulty2 = z1 ? 0 : 1;
  }

  private static void queueMove(int i1, int i2, byte b1) {
    storeState(i1, 0, b1, (byte)-1, false);
    // A zero cost means the default cost itemX[itemY[i1]] is used.
    if (i2 == 0) {
      i2 = itemX[itemY[i1]];
    }
    pushStackItem(i2, b1);
  }

  private static void queueMoveSlot(int i1, int i2, byte b1, int i3) {
    int i4;
    byte b2;
    int i5;
    // With a group, i1 goes into the first free of that group's eight slots, and the saved entry
    // stands for the group itself with id -1 and cost paletteB[i3]. If all eight slots are full,
    // nothing is stored in the group.
    if (i3 >= 0) {
      i4 = -1;
      b2 = -1;
      int i6 = 0;
      while (i6 < 8) {
        if (pathTable[i3][i6] >= 0) {
          i6++;
          continue;
        }
        pathTable[i3][i6] = (short)i1;
        short s1 = itemX[itemY[i1]];
        pathCosts[i3][i6] = s1;
        pathFlags[i3][i6] = b1;
        if (b1 != -1) {
          b2 = 0;
        }
        break;
      }
      i5 = paletteB[i3];
    } else {
      i4 = i1;
      b2 = b1;
      if (i2 == 0) {
        i2 = itemX[itemY[i1]];
      }
      i5 = i2;
    }
    int i7 = savedCount;
    // Only one saved entry per group is kept; a negative i3 never matches the 0 to 255 high byte,
    // so direct entries always get through.
    while (--i7 >= 0) {
      if (i3 == (questFlags[i7] >> 8 & 255)) {
        return;
      }
    }
    // The entry is also written to the backup arrays, so restoreState(-1) can rebuild the
    // top-level list.
    storeState(i4, i5, b2, (byte)i3, true);
    pushStackItem(i5, b2);
  }

  private static void restoreState(int i1) {
    // Entering a group replaces the saved list with the group's members, stored without backup so
    // the top-level copy survives.
    if (i1 >= 0) {
      lastTurn = (byte)cachedIndex;
      flushState();
      restoring = true;
      byte b1 = (byte)(questFlags[i1] >> 8 & 255);
      lastKey3 = paletteB[b1];
      savedCount = 0;
      for (int i2 = 0; i2 < 8; i2++) {
        if (pathTable[b1][i2] >= 0) {
          storeState(pathTable[b1][i2], 0, pathFlags[b1][i2], (byte)-1, false);
          pushStackItem(pathCosts[b1][i2], pathFlags[b1][i2]);
        }
      }
    } else {
      // Leaving a group rebuilds the list from the backup arrays and restores the focus saved on
      // entry.
      restoring = false;
      flushState();
      lastKey3 = delayStep;
      savedCount = backupCount;
      for (int i2 = 0; i2 < backupCount; i2++) {
        questIds[i2] = delayA[i2];
        questFlags[i2] = backupFlags[i2];
        pushStackItem(delayB[i2], (byte)questFlags[i2]);
      }
      focusIndex = lastTurn;
    }
    updateScroll();
  }

  public static boolean tryPlaceAt(int i1, int i2) {
    return sendCommand(i1, i2, (byte)0, (byte)0, (byte)0);
  }

  private static boolean sendCommand(int i1, int i2, byte b1, byte b2, byte b3) {
    resetPhase();
    Actor ua;
    // An idle player runs the command at once through effects[0]; otherwise, when input is
    // enabled, it is queued.
    if ((ua = actors[0]).isIdle()) {
      ua.setCommand(0);
      if (i2 == -1 || i1 == -3) {
        ua.setTarget(i2, getTerrainCost(i1));
      }
      // A target that is an actor unit gets flag 2 on its Actor.
      if (i2 != -1 && isStaticIndex(i2)) {
        setUnitFlag((byte)(i2 - baseIndex), 2);
      }
      effects[0].dispatch((short)i1, (short)i2, b1, b2, b3);
    } else if (inputEnabled) {
      // Queue the command while the player is busy; the last slot is overwritten when full.
      byte b4;
      if (actionCount == 3) {
        b4 = 2;
      } else {
        b4 = actionCount;
        actionCount = (byte)(actionCount + 1);
      }
      actionIds[b4] = (short)i1;
      cmdTargets[b4] = (short)i2;
      cmdArgA[b4] = b1;
      cmdArgB[b4] = b2;
      cmdArgC[b4] = b3;
    }
    // Always returns true, whether the command ran, was queued or was dropped.
    return true;
  }

  public static void cancelCommand(int i1) {
    resetPhase();
    // A -1 target does nothing except resetPhase.
    if (i1 == -1) {
      return;
    }
    Actor ua;
    (ua = actors[0]).setCommand(0);
    ua.setTarget(-1, 0);
    if (actionCount > 0) {
      int i4;
      // A match at the queue head is not removed; the player only gets flag 0. A later match is
      // removed by shifting the following entries down, and other results leave the queue
      // unchanged.
      if ((i4 = indexOfShort(i1, cmdTargets, actionCount)) == 0) {
        ua.setFlag(0);
        return;
      }
      if (i4 > 0) {
        actionCount = (byte)(actionCount - 1);
        for (int i2 = i4; i2 < actionCount; i2++) {
          actionIds[i2] = actionIds[i2 + 1];
          cmdTargets[i2] = cmdTargets[i2 + 1];
          cmdArgA[i2] = cmdArgA[i2 + 1];
          cmdArgB[i2] = cmdArgB[i2 + 1];
          cmdArgC[i2] = cmdArgC[i2 + 1];
        }
        cmdTargets[actionCount] = -1;
      }
    }
  }

  public static byte getTerrainCost(int i1) {
    if (i1 < 0) {
      return 0;
    }
    byte b1 = 0;
    // Cost 1 applies to ids with mask bit 1024 and to id 25; every other id, including negative
    // ones, gets 0.
    if (hasMask(i1, 1024)) {
      b1 = 1;
    } else if (i1 == 25) {
      b1 = 1;
    }
    return b1;
  }

  private static void clearPending() {
    savedCount = 0;
    backupCount = 0;
    // Clears groups 0 to 6; costs stay as they were because each slot counts as empty through its
    // negative id.
    int i1 = 7;
    while (--i1 >= 0) {
      short[] sei = pathTable[i1];
      byte[] bei = pathFlags[i1];
      int i2 = 8;
      while (--i2 >= 0) {
        sei[i2] = -1;
        bei[i2] = -1;
      }
    }
  }

  private static void storeState(int i1, int i2, byte b1, byte b2, boolean z1) {
    byte b3 = savedCount;
    // The flag fills the low byte and the group the high byte; flag 2 with group -1 gives 0xFF02.
    questFlags[b3] = (short)(0xFF & b1 | 0xFF00 & b2 << 8);
    questIds[b3] = (short)i1;
    if (z1) {
      backupFlags[b3] = questFlags[b3];
      delayA[b3] = questIds[b3];
      delayB[b3] = (short)i2;
      // backupCount follows the latest backed-up position, not a separate count.
      backupCount = (byte)(b3 + 1);
    }
    savedCount = (byte)(savedCount + 1);
  }

  private static void resetQueue() {
    actionCount = 0;
    paused3 = true;
    inputEnabled = true;
    // Empties all three queue slots and turns both input flags back on.
    int i3 = 3;
    while (--i3 >= 0) {
      int i1 = i3;
      actionIds[i1] = -1;
      cmdTargets[i1] = -1;
      cmdArgA[i1] = 0;
      cmdArgB[i1] = 0;
      cmdArgC[i1] = 0;
    }
  }

  public static final void setInputFlags(boolean z1, boolean z2) {
    inputEnabled = z1;
    paused3 = z2;
  }

  private static void setInputEnabled(boolean z1) {
    inputEnabled = z1;
  }

  public static final boolean isInputEnabled() {
    return inputEnabled;
  }

  public static final boolean isPaused() {
    return paused3;
  }

  private static void checkRestart(boolean z1) {
    // A false argument leaves the current state through exitState(false).
    if (!z1) {
      exitState(false);
    }
  }

  private static void checkResume(boolean z1) {
    if (!z1) {
      exitState(false);
    }
  }

  private static void resetCounter(boolean z1) {
    if (!z1) {
      exitState(false);
    }
    // The event timer is cleared whether or not the state was left.
    eventTimerA = 0;
  }

  private static void disposeViews(boolean z1) {
    if (!z1) {
      exitState(false);
    }
    // Both views must be set, since each is released and then set to null.
    eventActorA.release();
    eventActorA = null;
    cursorSprite.release();
    cursorSprite = null;
  }

  private static void checkPause(boolean z1) {
    // Same as checkRestart: a false argument calls exitState(false).
    if (!z1) {
      exitState(false);
    }
  }

}

/*
 * Holds the game's shared static state and runs a per-id scoring round over it. startLevel2 stores
 * the current id and code, builds a score in partTimer from lookup tables and the id's recent code
 * history, and endTurn applies that score to the id's two stats in cueCounts, queues a bonus
 * object and resets the round, so endTurn must follow a startLevel2 that got past its early
 * returns. countNeighbors, pickTile, pickDamage and computeWeight turn the same two stats into a
 * level, a table entry or a progress ratio. The other methods manage palette slots, a packed
 * 25-entry object list, the drawOrder queue and actor step targets.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
   public static int tickCount = 0;
   public static Graphics graphics;
   private static int comboCount;
   private static int actionCooldown;
   private static short animFrame;
   private static boolean firstRun2 = false;
   private static boolean assetsLoaded = false;
   public static byte[] saveData;
   public static byte musicVolume;
   public static int frameDelay2;
   public static short cursorX3;
   public static byte lives;
   public static boolean isPlaying;
   private static byte[][] effectBytes;
   /**
    * Row 0 holds each id's base stat and row 1 its extra stat; adjustStats clamps them to
    * -100..150 and -1..150.
    */
   private static short[][] cueCounts;
   private static byte[] dataA;
   private static int[] dataD;
   private static short[] codes;
   private static byte[] partBytes;
   private static short[] keys;
   private static boolean[] keyFlags;
   /**
    * partBytesA is read at [indexY][indexX] and partBytesB at [indexZ][indexW], both with indexes
    * from getFlag.
    */
   private static byte[][] partBytesA;
   private static byte[][] partBytesB;
   private static byte[][][] partBytesC;
   private static byte[][] partBytesD;
   private static short[] damageTable;
   private static int[] levelThresholdsA;
   private static int[] levelThresholdsB;
   private static int[] partIntsC;
   private static int[] partIntsD;
   /**
    * Per history slot, the ten most recent codes, newest at index 0.
    */
   private static int[][] partTable;
   private static int[] bonusUp;
   private static int[] bonusDown;
   private static int currentId;
   private static int currentCode;
   private static int currentBand;
   private static boolean keyHit;
   /**
    * Score built by startLevel2 and used and then zeroed by endTurn.
    */
   private static int partTimer;
   private static int indexX;
   private static int indexY;
   private static int indexZ;
   private static int indexW;
   private static int[] palettes;
   /**
    * Seven palette slots: -1 marks a free slot, slot 0 is only ever given value 0, and other
    * values go to slots 1 to 6.
    */
   private static byte[] partBytesE;
   private static short[] partShortsE;
   private static short[] partShortsF;
   public static Animation[] frames;
   private static int[] cachedSprites;
   private static final short[] drawKinds;
   /**
    * The object arrays run in parallel over 25 slots; an id of -1 marks an empty slot, and
    * removeObject keeps the used slots packed at the front.
    */
   private static short[] objectIds;
   private static Animation[] objectDrawers;
   private static byte[] objectKinds;
   private static short[] objectX;
   private static short[] objectY;
   private static TextBuffer[] objectSprites;
   private static short[][][] frameTable;
   private static short[] extraFrames;
   private static short[][][] animTable2;
   private static int[][][] layoutTable;
   private static short[][] frameIndex;
   public static short[] collectionIds;
   public static short[] imageOffsets;
   public static int lives3;
   private static short[] actorFlags;
   private static short[] actorMode;
   public static int[] actorX;
   public static int[] actorY;
   public static short[] spriteY;
   private static short[] actorBounds;
   private static short[] actorRecord;
   /**
    * Entries below zero are gaps; compactPending moves them to the end.
    */
   private static short[] drawOrder;
   public static int dirtyFlags;
   private static short[] recordData;
   public static short[] iconIds;
   public static short[] enemyIds;
   public static Unit[] players;
   public static byte battleSide;
   public static byte bytesJ;
   public static byte bytesK;
   public static short[] animationIds;
   public static short[][] animationTable;
   private static int bonusLevel;

   public static boolean startLevel2(int id, int code) {
      // Id 0 returns at once and leaves every field of the round untouched.
      if (id == 0) {
         return true;
      }
      currentId = id;
      currentCode = code;
      indexX = getFlag(0, 2);
      indexY = getFlag(currentId, 2);
      indexZ = getFlag(0, 3);
      indexW = getFlag(currentId, 3);
      // A level of 0 resets both stats to 0 before scoring, so this round starts from zeroed
      // stats.
      if ((currentBand = countNeighbors(0, currentId)) == 0) {
         setStatA(currentId, 0);
         clearStatB(currentId, 0);
      }

      // Searches from the end, so if a code appears twice the later index wins.
      int index = codes.length;
      int codeIndex;
      while (true) {
         if (--index < 0) {
            codeIndex = -1;
            break;
         }
         if (codes[index] == currentCode) {
            codeIndex = index;
            break;
         }
      }

      int score;
      // An unknown code returns true with partTimer left at -1000.
      if (codeIndex == -1) {
         score = -1000;
      } else {
         // partBytes holds nine entries per code, one per band.
         score = partBytes[codeIndex * 9 + currentBand];
      }
      partTimer = score;
      if (score == -1000) {
         return true;
      }

      // keyHit is only ever set here, and only when the code is in keys, so endTurn has to clear
      // it for the next round.
      for (int k = 0; k < keys.length; k++) {
         if (code == keys[k]) {
            keyHit = keyFlags[currentBand];
         }
      }

      partTimer += partBytesA[indexY][indexX];
      partTimer += partBytesB[indexZ][indexW];

      // Each entry of dataD is bucketed into one of three equal fixed-point ranges of 0..100.
      int[] steps = {0, 1, 2};
      for (int row = 0; row < dataD.length; row++) {
         int value = dataD[row] << 16;
         int count = steps.length;
         int stepSize = fixedDiv(100 << 16, count << 16);
         int bucket = 0;
         // bucket ends as the highest step whose lower edge the value exceeds, with edges of 0,
         // about 33.3 and about 66.7. For example, 50 beats 0 and 33.3 but not 66.7, so it lands
         // in bucket 1, while 0 beats no edge and stays in bucket 0.
         for (int step = 0; step < count; step++) {
            if (value > fixedMul(step << 16, stepSize)) {
               bucket = step;
            }
         }
         partTimer += partBytesC[row][bucket][indexW];
      }

      int result = partTimer;
      int search = partIntsC.length;
      int slot;
      while (true) {
         if (--search < 0) {
            slot = -1;
            break;
         }
         if (partIntsC[search] == currentId) {
            slot = search;
            break;
         }
      }

      if (slot != -1) {
         // Keep the last ten codes of this id; repeating a code turns the score against it.
         partIntsD[slot] = bonusLevel;
         // Shifts the history down one place, dropping the oldest of the ten codes.
         for (int k = 9; k > 0; k--) {
            partTable[slot][k] = partTable[slot][k - 1];
         }
         partTable[slot][0] = currentCode;
         boolean repeated = true;
         boolean frequent = false;
         // repeated means entries 1 and 2 both match, which makes three equal codes in a row
         // counting the new one.
         for (int k = 1; k < 3; k++) {
            if (partTable[slot][k] != currentCode) {
               repeated = false;
               break;
            }
         }
         if (!repeated) {
            int hits = 1;
            // hits starts at 1 for the new entry, so frequent means six or more of the ten stored
            // codes are this one.
            for (int k = 1; k < 10; k++) {
               if (partTable[slot][k] == currentCode && ++hits >= 6) {
                  frequent = true;
                  break;
               }
            }
         }
         // A positive score flips sign, for example 12 becomes -12, and a score of zero or below
         // doubles, for example -4 becomes -8. A score of 0 stays 0, and the method then reports
         // no change.
         if (repeated || frequent) {
            if (result > 0) {
               result = -result;
            } else {
               result <<= 1;
            }
         }
      } else {
         // Replace the least recently used history slot.
         int oldest = bonusLevel;
         // Only the first five slots are candidates; a slot is taken only if its stamp is strictly
         // below bonusLevel, and on equal stamps the earlier slot is kept.
         for (int k = 0; k < 5; k++) {
            if (partIntsD[k] < oldest) {
               slot = k;
               oldest = partIntsD[k];
            }
         }
         partIntsD[slot] = bonusLevel;
         partIntsC[slot] = currentId;
         partTable[slot][0] = currentCode;
         // A reused slot starts a fresh history holding only the new code.
         for (int k = 1; k < 10; k++) {
            partTable[slot][k] = 0;
         }
      }

      // Returns false only when the history rule altered the score.
      boolean changed = result != partTimer;
      partTimer = result;
      if (!changed) {
         return true;
      }
      return false;
   }

   public static void endTurn() {
      int bonus = -1;
      int threshold = 0;
      if (partTimer > 0) {
         // threshold rises by 5 for each entry, so the last entry taken has index
         // ceil(partTimer/5)-1, capped at the table's end. For example, 12 passes thresholds 0, 5
         // and 10 and picks bonusUp[2]. A score of 0 leaves bonus at -1 and no object is added.
         for (int k = 0; k < bonusUp.length && partTimer > threshold; threshold += 5, k++) {
            bonus = bonusUp[k];
         }
      } else if (partTimer < 0) {
         for (int k = 0; k < bonusDown.length && partTimer < threshold; threshold -= 5, k++) {
            bonus = bonusDown[k];
         }
      }

      // When keyHit is set the score moves the extra stat, otherwise the base stat.
      if (keyHit) {
         adjustStats(currentId, 0, partTimer);
      } else {
         adjustStats(currentId, partTimer, 0);
      }

      for (int k = 0; k < partBytesD[indexW].length; k++) {
         addHealth(k, partBytesD[indexW][k]);
      }

      int band;
      // The level is taken again after the stats change; if it differs from the band saved by
      // startLevel2, triggers fire with the new level, and a level of 6 or more overrides the
      // bonus with kind 13.
      if ((band = countNeighbors(0, currentId)) != currentBand) {
         fireTriggers(2, currentId, band, -1, -1);
         if (band >= 6) {
            bonus = 13;
         }
      }

      if (bonus != -1) {
         // addObject ignores this call if the id already has an object of the same kind.
         addObject(currentId, bonus, -1);
      }

      // Clears the round so that the next startLevel2 starts fresh, which matters most for keyHit.
      currentCode = 0;
      partTimer = 0;
      keyHit = false;
      currentId = 0;
      currentBand = 0;
   }

   public static int countNeighbors(int type, int id) {
      int level = 0;
      // Only type 0 is handled; any other type gives level 0.
      if (type == 0) {
         short base = cueCounts[0][id];
         short extra = cueCounts[1][id];
         int[] thresholds = levelThresholdsA;
         short value = base;
         // A positive extra stat moves the scale up: the level starts at 5 and counts the
         // levelThresholdsB entries reached, otherwise it counts the levelThresholdsA entries the
         // base stat reaches. For example, a base that reaches three thresholds gives level 3.
         if (extra > 0) {
            level = 5;
            thresholds = levelThresholdsB;
            value = extra;
         }
         for (int k = 0; k < thresholds.length; k++) {
            if (value >= thresholds[k]) {
               level++;
            }
         }
      }
      return level;
   }

   private static short pickTile(int type, int id, boolean useExtra) {
      short value;
      // A base of -101 maps straight to damageTable[0] unless the extra stat is asked for.
      if ((value = cueCounts[0][id]) == -101 && !useExtra) {
         return damageTable[0];
      }
      int index = 0;
      int offset = 0;
      int[] thresholds = levelThresholdsA;
      if (useExtra) {
         if ((value = cueCounts[1][id]) <= 0) {
            return damageTable[0];
         }
         offset = 5;
         thresholds = levelThresholdsB;
      }

      // index becomes one past the last threshold the value reaches, plus 5 for the extra row; if
      // no threshold is reached it stays 0.
      for (int k = 0; k < thresholds.length; k++) {
         if (value >= thresholds[k]) {
            index = offset + k + 1;
         }
      }
      return damageTable[index];
   }

   private static short pickDamage(int type, int id, boolean useExtra) {
      // A level of 0 short-circuits to the fixed value 445 rather than a table entry.
      if (countNeighbors(0, id) == 0) {
         return 445;
      }
      int level = 0;
      int index;
      if (useExtra) {
         short value;
         if ((value = cueCounts[1][id]) <= 0) {
            index = 0;
         } else {
            // The highest of the first three levelThresholdsB entries reached gives 7, 8 or 9,
            // capped to the last table index; reaching none gives 0.
            for (int k = 0; k < 3; k++) {
               if (value >= levelThresholdsB[k]) {
                  level = k + 7;
               }
            }
            index = Math.min(level, damageTable.length - 1);
         }
      } else {
         short value = cueCounts[0][id];
         int zeroIndex = 0;
         // zeroIndex is the last position in levelThresholdsA that holds 0, and it anchors the
         // non-negative scale.
         for (int k = 0; k < 5; k++) {
            if (levelThresholdsA[k] == 0) {
               zeroIndex = k;
            }
         }
         if (value >= 0) {
            // Each threshold exceeded from zeroIndex on gives 4 plus its distance from zeroIndex,
            // capped at 5. For example, with zeroIndex 2 and the value above entries 2 and 3, the
            // level is 5. A value above none gives index 0, and a negative value always gives
            // index 1.
            for (int k = zeroIndex; k < 5; k++) {
               if (value > levelThresholdsA[k]) {
                  level = 4 + (k - zeroIndex);
               }
            }
            index = Math.min(level, 5);
         } else {
            index = 1;
         }
      }
      return damageTable[index];
   }

   // Progress of the stat between its surrounding thresholds, as a 16.16 fixed-point ratio.
   private static int computeWeight(int type, int id, boolean useExtra) {
      short value;
      if ((value = cueCounts[0][id]) == -101 && !useExtra) {
         return 0;
      }
      int current = 0;
      int lower = 0;
      int upper = 0;
      if (useExtra) {
         if (cueCounts[1][id] <= 0) {
            return 0;
         }
         int level = countNeighbors(0, id);
         current = cueCounts[1][id] << 16;
         // Level 8 is the top of the extra scale and reports full progress.
         if (level == 8) {
            return 100 << 16;
         }
         level -= 6;
         lower = levelThresholdsB[level] << 16;
         upper = levelThresholdsB[level + 1] << 16;
      } else if (value >= 0) {
         if (value > levelThresholdsA[4]) {
            return 100 << 16;
         }
         current = value << 16;
         // The interval used is the one just above the highest non-negative threshold the value
         // exceeds.
         for (int k = 0; k < 4; k++) {
            if (levelThresholdsA[k] >= 0 && value > levelThresholdsA[k]) {
               lower = levelThresholdsA[k] << 16;
               upper = levelThresholdsA[k + 1] << 16;
            }
         }
      } else {
         if (value < levelThresholdsA[1]) {
            return 100 << 16;
         }
         // Negative values measure progress in magnitude between |A[k]| and |A[k-1]|, and anything
         // below A[1] counts as full.
         for (int k = 2; k < 4 && value <= levelThresholdsA[k] && levelThresholdsA[k] <= 0; k++) {
            if (value < levelThresholdsA[k]) {
               current = Math.abs(value) << 16;
               lower = Math.abs(levelThresholdsA[k]) << 16;
               upper = Math.abs(levelThresholdsA[k - 1]) << 16;
            }
         }
      }

      // An empty interval, including one where no threshold matched and both bounds stayed 0,
      // returns 0 before the division.
      if (upper - lower == 0) {
         return 0;
      }
      return scaleRatio(current - lower, upper - lower);
   }

   private static void adjustStats(int id, int baseDelta, int extraDelta) {
      // Zeroing the stats of a level-0 id first means the deltas are added to 0.
      if (countNeighbors(0, id) == 0) {
         setStatA(id, 0);
         clearStatB(id, 0);
      }

      short base = (short) clamp(cueCounts[0][id] + baseDelta, -100, 150);
      cueCounts[0][id] = base;
      short extra = (short) clamp(cueCounts[1][id] + extraDelta, -1, 150);
      cueCounts[1][id] = extra;
   }

   private static void setStatA(int id, int value) {
      short clamped = (short) clamp(value, -100, 150);
      cueCounts[0][id] = clamped;
   }

   private static void clearStatB(int id, int value) {
      // The value argument is ignored; the extra stat is always set to 0.
      cueCounts[1][id] = 0;
   }

   public static byte allocSlot(int value) {
      // Value 0 always takes slot 0 and overwrites what was there.
      if (value == 0) {
         partBytesE[0] = (byte) value;
         return 0;
      }
      // Any other value takes the first free slot from 1 to 6; when all are used the result is -1
      // and nothing is stored.
      for (int slot = 1; slot < 7; slot++) {
         if (partBytesE[slot] == -1) {
            partBytesE[slot] = (byte) value;
            return (byte) slot;
         }
      }
      return -1;
   }

   public static void loadSlot(int slot) {
      if (partBytesE[slot] == -1) {
         return;
      }
      int source;
      byte[] data;
      // Value 0 uses dataA; any other value v uses effectBytes[v-1].
      if ((source = partBytesE[slot]) == 0) {
         data = dataA;
      } else {
         source--;
         data = effectBytes[source];
      }

      int[] colors = decodeColors(data, false);
      fillBytes(palettes[slot], colors);
      // Releases the ranges listed in frameIndex before loading them again, so each load is
      // balanced by a release.
      releaseFrame(slot);

      // frameIndex entries 1 to 11 pair with imageOffsets 0 to 10; entry 0 is not an image and is
      // skipped.
      for (int k = 0; k < 11; k++) {
         if (frameIndex[slot][k + 1] != -1) {
            ensureLoadedRange(frameIndex[slot][k + 1], imageOffsets[k]);
         }
      }
   }

   public static void freeSlot(byte slot) {
      partBytesE[slot] = -1;
      releaseFrame(slot);
   }

   public static short[] getSpriteArgs(int sprite) {
      // Each sprite owns three shorts: a packed header word followed by two arguments.
      int base = sprite * 3;
      partShortsF[0] = partShortsE[base + 1];
      partShortsF[1] = partShortsE[base + 2];
      // Returns the same shared array on every call, so a caller must read it before the next
      // call.
      return partShortsF;
   }

   public static boolean hasSpriteFlag(int sprite, int bit) {
      // The header packs type in bits 0-1, four flags in bits 2-5, palette in bits 6-7 and frame
      // in bits 8-15. For example, 0x0345 gives type 1, flag bit 0 set, palette 1 and frame 3.
      short flags = (short) ((partShortsE[sprite * 3] & 0x3c) >> 2);
      return (short) (flags >> bit & 1) > 0;
   }

   public static int getSpriteType(int sprite) {
      return partShortsE[sprite * 3] & 3;
   }

   public static int getSpriteFrame(int sprite) {
      return partShortsE[sprite * 3] >> 8 & 0xff;
   }

   public static int getSpritePalette(int sprite) {
      return (partShortsE[sprite * 3] & 0xc0) >> 6;
   }

   // Builds a palette: a transparent key color, then four colors per index byte.
   private static int[] decodeColors(byte[] data, boolean withShadow) {
      if (data == null) {
         return null;
      }
      // Holds one key color plus ten groups of four, which reads ten index bytes; the shadow
      // variant adds one more fixed entry at the end.
      int size = 41;
      if (withShadow) {
         size++;
      }

      int[] colors = new int[size];
      colors[0] = 16711935;
      int end = colors.length;
      if (withShadow) {
         end--;
      }

      int out = 1;
      int in = 0;
      while (out < end) {
         // Each index byte picks a block of four consecutive colors in cachedSprites.
         int base = data[in] << 2;
         for (int k = 0; k < 4; k++) {
            colors[out + k] = cachedSprites[base + k];
         }
         out += 4;
         in++;
      }

      if (withShadow) {
         colors[colors.length - 1] = 4210761;
      }
      return colors;
   }

   private static void resetObjects() {
      // Drops the references in the old arrays before replacing them.
      if (objectDrawers != null) {
         for (int k = 0; k < objectDrawers.length; k++) {
            objectDrawers[k] = null;
         }
         objectDrawers = null;
         objectIds = null;
         objectKinds = null;
         objectX = null;
         objectY = null;
         for (int k = 0; k < objectSprites.length; k++) {
            objectSprites[k] = null;
         }
         objectSprites = null;
      }

      objectDrawers = new Animation[25];
      short[] ids = new short[25];
      objectIds = ids;
      int index = ids.length;
      while (--index >= 0) {
         ids[index] = -1;
      }
      // Kinds start at -1 like ids, so every slot begins empty.
      fill(objectKinds = new byte[25], -1);
      objectX = new short[25];
      objectY = new short[25];
      objectSprites = new TextBuffer[25];
   }

   public static void addObject(int id, int kind, int value) {
      short[] ids = objectIds;
      byte[] kinds = objectKinds;
      // Because used slots stay packed, the first empty slot is the end of the list, and checking
      // only the slots before it is enough to catch duplicates.
      for (int slot = 0; slot < 25; slot++) {
         if (ids[slot] == -1) {
            if (kind != 16) {
               for (int k = 0; k < slot; k++) {
                  if (ids[k] == id && kinds[k] == kind) {
                     return;
                  }
               }
               objectDrawers[slot] = Animation.load(drawKinds[kind]);
            } else {
               // Kind 16 is a text item showing value, with a horizontal offset of -6 to 5 when
               // nextRandom is non-negative and a vertical counter starting at 0. It skips the
               // duplicate check, so several can stack on one id.
               objectX[slot] = (short) (nextRandom() % 12 - 6);
               objectY[slot] = 0;
               objectSprites[slot] = TextRenderer.formatInt(134, value);
            }
            ids[slot] = (short) id;
            kinds[slot] = (byte) kind;
            return;
         }
      }
   }

   public static void removeObject(int id, int kind) {
      for (int slot = 0; slot < 25; slot++) {
         // An id of -1000 matches every id of the given kind.
         if (objectKinds[slot] == kind && (objectIds[slot] == id || id == -1000)) {
            objectIds[slot] = -1;
            objectDrawers[slot] = null;
            objectKinds[slot] = -1;
            objectX[slot] = -1;
            objectY[slot] = -1;
            objectSprites[slot] = null;

            // Shifts the later entries left to keep the list packed; slot is then stepped back so
            // the entry moved into this slot is checked too.
            for (int k = slot; k < 24; k++) {
               objectIds[k] = objectIds[k + 1];
               objectDrawers[k] = objectDrawers[k + 1];
               objectKinds[k] = objectKinds[k + 1];
               objectX[k] = objectX[k + 1];
               objectY[k] = objectY[k + 1];
               objectSprites[k] = objectSprites[k + 1];
            }

            objectIds[24] = -1;
            objectDrawers[24] = null;
            objectSprites[24] = null;
            objectKinds[24] = -1;
            objectX[24] = -1;
            objectY[24] = -1;
            slot--;
         }
      }
   }

   public static void drawObjects(int id, int x, int y) {
      for (int slot = 0; slot < 25; slot++) {
         if (objectIds[slot] == id) {
            switch (objectKinds[slot]) {
            case 2:
               if (objectDrawers[slot] != null) {
                  // Kind 2 is drawn 10 pixels higher for ids below 21 whose player is linked.
                  if (id < 21 && players[id] != null && players[id].isLinked()) {
                     objectDrawers[slot].draw(x, y - 10);
                     break;
                  }
                  objectDrawers[slot].draw(x, y);
               }
               break;
            case 16: {
               // Text items sit at their stored horizontal offset, with a vertical offset that
               // interpolate derives from the item's objectY counter.
               int rise = 10 - interpolate(2, 0, 20, objectY[slot], 1100);
               TextRenderer.drawTextCentered(x + objectX[slot], y + rise, objectSprites[slot], 0, 33);
               break;
            }
            default:
               if (objectDrawers[slot] != null) {
                  objectDrawers[slot].draw(x, y);
               }
               break;
            }
         }
      }
   }

   public static void loadFrame(int slot) {
      if (partBytesE[slot] == -1) {
         return;
      }
      // The slot's stored value provides the layout, the variant and the extra selector through
      // getFlag.
      byte layout = getFlag(partBytesE[slot], 4);
      byte variant = getFlag(partBytesE[slot], 0);
      byte flags = partBytesE[slot];
      frameIndex[slot][0] = 1;
      int[] parts = layoutTable[layout][variant];

      // Parts 0 to 8 map to frameIndex entries 1 to 9 through the slot's own frameTable, part 9
      // maps to entry 10 through extraFrames, and -1 marks an absent part.
      for (int k = 0; k < 9; k++) {
         if (parts[k] != -1) {
            frameIndex[slot][k + 1] = frameTable[slot][k][parts[k]];
         } else {
            frameIndex[slot][k + 1] = -1;
         }
      }

      if (parts[9] != -1) {
         frameIndex[slot][10] = extraFrames[parts[9]];
      } else {
         frameIndex[slot][10] = -1;
      }

      int extra;
      // An extra selector of 0 means no entry; any other value n picks animTable2 entry n-1.
      if ((extra = getFlag(flags, 5) - 1) != -1) {
         frameIndex[slot][11] = animTable2[slot][variant][extra];
         return;
      }
      frameIndex[slot][11] = -1;
   }

   public static short[] getFrameIndex(int slot) {
      // Returns the live array, so changes made through it alter the slot's state.
      return frameIndex[slot];
   }

   private static void releaseFrame(int slot) {
      for (int k = 0; k < 11; k++) {
         if (frameIndex[slot][k + 1] != -1) {
            releaseRange(frameIndex[slot][k + 1], imageOffsets[k]);
         }
      }
   }

   // Moves the valid entries of drawOrder to the front, leaving -1 gaps at the end.
   private static void compactPending() {
      short[] order = drawOrder;
      int length = order.length;
      // Keeps the valid entries in their order, for example [3,-1,-1,5] becomes [3,5,-1,-1].
      for (int k = 0; k < length; k++) {
         if (order[k] < 0) {
            for (int next = k + 1; next < length; next++) {
               short value;
               if ((value = order[next]) >= 0) {
                  order[k] = value;
                  order[next] = -1;
                  break;
               }
            }
         }
      }
   }

   public static void removePending(int value) {
      short[] order = drawOrder;
      int length = order.length;
      for (int k = 0; k < length; k++) {
         // Removes every occurrence of the value, not just the first.
         if (order[k] == value) {
            order[k] = -1;
         }
      }
      compactPending();
   }

   public static boolean testRecordFlag(int index, int mask) {
      // Tests the mask against the iconIds entry one past the index given by enemyIds.
      if ((mask & iconIds[enemyIds[index] + 1]) != 0) {
         return true;
      }
      return false;
   }

   private static short getRecordMinX(int actor) {
      return recordData[actorRecord[actor] + 5];
   }

   private static short getRecordMinY(int actor) {
      return recordData[actorRecord[actor]];
   }

   public static final short getRecordMaxX(int actor, int unused) {
      return recordData[actorRecord[actor] + 10];
   }

   public static void setActorFlag(int actor, boolean set) {
      if (set) {
         actorFlags[actor] |= 1;
         return;
      }
      actorFlags[actor] &= ~1;
   }

   // Writes the target tile (x, y) and facing of an actor's step into out.
   public static boolean computeActorMove(int actor, int step, byte[] out, int flags) {
      int dy = 0;
      int dx = 0;
      byte facing;
      if (actor < lives3) {
         short record = actorRecord[actor];
         // Entry 1 of the record holds the step count; a step past it returns false and leaves out
         // untouched.
         if (step >= recordData[record + 1]) {
            return false;
         }

         // Each step is one short holding two signed bytes; mode bit 8 swaps which byte is dx.
         short offset = recordData[record + 11 + step];
         int bounds = actorBounds[actor] & 0xffff;
         // Half the width comes from the low byte of actorBounds; shifting the high byte by 9
         // halves it as well.
         int halfWidth = (bounds & 0xff) >> 1;
         int halfHeight = (bounds & 0xff00) >> 9;
         if ((actorMode[actor] & 8) != 0) {
            dx = (byte) (offset >> 8 & 0xff);
            dy = (byte) offset;
         } else {
            dx = (byte) offset;
            dy = (byte) (offset >> 8 & 0xff);
         }

         // Facing 0 to 3 follows the dominant axis. For example, with halfWidth 8, halfHeight 4,
         // dx 3 and dy -2, dy is not positive but is at least -4, so dx > 0 gives facing 2.
         if (halfWidth > halfHeight) {
            if (dy > 0) {
               facing = 3;
            } else if (dy >= -halfHeight) {
               facing = dx > 0 ? (byte) 2 : (byte) 0;
            } else {
               facing = 1;
            }
         } else if (dx > 0) {
            facing = 2;
         } else if (dx < -halfWidth) {
            facing = 0;
         } else if (dy > 0) {
            facing = 3;
         } else {
            facing = 1;
         }
      } else {
         // Actors from lives3 on move one tile in a fixed direction per step, or two when flag bit
         // 0 is set. (step + 2) & 3 gives facings 2, 3, 0 and 1 for steps 0 to 3, matching the
         // record rule that dx > 0 means 2 and dy > 0 means 3.
         int distance = (flags & 1) == 0 ? 1 : 2;
         switch (step) {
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
         facing = (byte) (step + 2 & 3);
      }

      // Adds the offset to the upper 16 bits of the actor position and truncates the result to a
      // byte.
      out[0] = (byte) ((actorX[actor] >> 16) + dx);
      out[1] = (byte) ((actorY[actor] >> 16) + dy);
      out[2] = facing;
      return true;
   }
}

/*
 * Keeps the game world's shared state in static arrays and works on it: map objects and units,
 * animation slots, an action queue, path and group tables, and a menu minigame. Every per-entity
 * array uses one internal index: map objects come first, `0..objectCount-1`, and units follow, at
 * `objectCount + unitIndex`. Positions are 16.16 fixed point, and `>> 16` gives the tile. Units
 * get approach slots from `pickDirection`, claim them through `slotBits`, and are found by the
 * search methods. Player actions either run at once through `scripts[0]` or wait in a three-entry
 * queue. The path stack keeps saved copies so that `restorePath` can expand a group and later
 * rebuild the list as it was.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class Device extends GameCanvas implements Runnable{
	   public static int tempTimes = 0;
	   private static final int[] slotOrder = { 0 , 2 , 5 , 7 , 3 , 1 , 6 , 4 };
	   public static Graphics graphics;
	   private static int panOffset;
	   private static short focusEntity;
	   private static int menuDelay;
	   private static short[] pairBuffer = new short[ 2 ];
	   private static boolean active;
	   private static boolean initialized = false;
	   private static int pendingValue;
	   private static boolean pendingFlag;
	   private static short selection;
	   private static long lastTime;
	   /**
	    * Unit direction vectors in the order right, down, left, up; `pickDirection` uses the same
	    * numbering for its offsets.
	    */
	   private static byte[] dirX = { 1 , 0 , -1 , 0 };
	   private static byte[] dirY = { 0 , 1 , 0 , -1 };
	   private static int searchCount;
	   private static short[] openList;
	   private static short[] closedList;
	   private static short[] costList;
	   
	   public static byte[] tileFlags;
	   public static byte gameMode;
	   public static byte currentMap;
	   private static byte viewColumn = 0;
	   private static int panSide;
	   private static int currentStep;
	   /**
	    * Replaced by a group's destination or by `savedTarget` whenever `restorePath` runs.
	    */
	   private static int activeTarget = -2;
	   private static int restoredStep;
	   public static byte clanStatus;
	   
	   public static boolean nineEvilWarriors;

	   public static short[] tileLayer;
	   public static short[] objectLayer;
	   public static int layerSize;
	   public static int objectCount;
	   private static short[] entityFlags;
	   private static short[] entityState;
	   /**
	    * 16.16 fixed-point world coordinates per entity; the tile is the value shifted right by
	    * 16, and a spawn stores tile << 16.
	    */
	   public static int[] posX;
	   public static int[] posY;
	   private static boolean[] hasAnimation;
	   public static short[] screenX;
	   public static short[] screenY;
	   private static short[] entitySize;
	   /**
	    * Occupancy of each entity's approach slots. Units and objects whose record flag has 0x20
	    * set use one bit per slot. Any other object is claimed whole, by storing `fullSlotMask`.
	    */
	   private static byte[] slotBits;
	   /**
	    * Start of each object's record in `recordData`. Word +1 is its slot count, word +6 its
	    * type mask, and word +11 onward one packed slot offset per slot.
	    */
	   private static short[] recordOffset;
	   private static short[] sortIndex;
	   /**
	    * Bit 2 is set each time `spawnEntity` places a unit.
	    */
	   public static int dirtyFlags;
	   private static short[] recordData;
	   public static short[] typeTargets;
	   public static short[] entityType;
	   public static byte defaultDirection;
	   private static byte fullSlotMask;
	   /**
	    * Ten animation slots in step with `animations`; -1 marks a free slot. Ids are stored in
	    * external index form.
	    */
	   private static int[] animEntityIds;
	   private static Animation[] animations;
	   public static Unit[] units;
	   private static byte unitCount;
	   /**
	    * Maps the positions 0..6 to unit indices. `findFreeEntity` walks it in a rotation, and
	    * `resetAllPlayers` skips position 0.
	    */
	   public static byte[] unitOrder;
	   /**
	    * Packed spawn points: the low byte is the signed tile x, the next byte the tile y, the
	    * third byte the facing. A value of 0 means no spawn point. Point 0 is always used for unit
	    * 0.
	    */
	   private static int[] spawnPoints;
	   private static byte spawnPointCount;
	   /**
	    * One bit per spawn point already taken on this map, so that later units avoid it.
	    */
	   private static int usedSpawnMask;
	   private static short[] spriteFrames;
	   public static byte lastMap;
	   public static byte entryPoint;
	   public static byte heroIndex;
	   public static byte heroMap;
	   private static int eventCount;
	   public static byte boundsLeft;
	   public static byte boundsTop;
	   public static byte boundsRight;
	   public static byte boundsBottom;
	   
	   private static ScriptInterpreter mainScript;
	   
	   public static ScriptInterpreter[] scripts;
	   
	   /**
	    * Queue of up to three pending player actions, stored as parallel arrays and indexed up to
	    * `queueLength`.
	    */
	   private static short[] queuedActions;
	   public static short[] queuedTargets;
	   private static byte[] queuedFirstArgs;
	   private static byte[] queuedSecondArgs;
	   private static byte[] queuedThirdArgs;
	   private static byte queueLength;
	   private static boolean inputEnabled;
	   private static boolean repeatEnabled;
	   private static short[] pathEntities;
	   /**
	    * Each code has the path flag in the low byte and the group number in the high byte; group
	    * -1 is stored as 255.
	    */
	   private static short[] pathCodes;
	   private static byte pathCount;
	   /**
	    * Seven groups of eight member slots each; -1 marks a free member.
	    */
	   private static short[][] groupEntities;
	   private static short[][] groupTargets;
	   private static byte[][] groupFlags;
	   private static boolean groupMode;
	   private static short[] savedPathEntities;
	   private static short[] savedPathTargets;
	   private static short[] savedPathCodes;
	   private static byte savedPathCount;
	   private static short savedTarget;
	   private static byte savedStep;
	   public static short[][] regionTable;
	   private static short[] groupDestinations;
	   private static int menuCenterX;
	   private static int menuCenterY;
	   private static int menuScrollX;
	   private static int menuScrollY;
	   private static int menuOffsetX;
	   private static int menuOffsetY;
	   private static Tween leftTweenX;
	   private static Tween leftTweenY;
	   private static Tween rightTweenX;
	   private static Tween rightTweenY;
	   private static boolean leftChosen;
	   private static final int[] roundAnswers;
	   private static int[] roundSteps;
	   private static int answerBase;
	   private static boolean[] answerIsLeft;
	   private static int[] roundLimits;
	   private static int roundLimit;
	   private static int round;
	   private static int roundStep;
	   private static int menuState;
	   private static int menuTimer;
	   private static boolean altMode;
	   private static Tween balanceTween;
	   private static int balanceAccum;
	   private static boolean balanceMoving;
	   private static Animation[] menuAnimations;
	   private static int selectedItem;
	   private static int stateTime;
	   private static boolean finished;
	   public static int result;
	   private static long randomSeed;

   // Picks the free, walkable neighbouring slot closest to the target; defaultDirection if none qualifies.
   public static int pickDirection(int index, int targetX, int targetY, boolean skipUsed, int variant)
   {
     int[] xs = posX;
     int[] ys = posY;
     // Only whole tiles take part in the search; the fraction is dropped.
     int tileX = xs[index] >> 16;
     int tileY = ys[index] >> 16;
     int deltaX = targetX - tileX;
     int deltaY = targetY - tileY;
     int best = defaultDirection;
     int bestDistance = Integer.MAX_VALUE;
     // Units try the four cardinal cells, one or two tiles away as the low bit of `variant`
     // selects. The loop runs dir 3, 2, 1, 0 and takes a new best only on a strictly smaller
     // distance, so ties go to the higher direction.
     if (index >= objectCount) {
       int step = (variant & 1) == 0 ? 1 : 2;
       int dir = 4;
       while (--dir >= 0) {
         if (skipUsed && (slotBits[index] & 1 << dir) != 0) {
           continue;
         }
         int offsetX = 0;
         int offsetY = 0;
         switch (dir) {
         case 0:
           offsetX = step;
           break;
         case 1:
           offsetY = step;
           break;
         case 2:
           offsetX = -step;
           break;
         case 3:
           offsetY = -step;
           break;
         default:
           break;
         }
         if (isWalkable(tileX + offsetX, tileY + offsetY)) {
           // This is the Manhattan distance from the candidate cell to the target. Example: a unit
           // at (5,5) with target (7,5) and step 1 scores dir 0 (+1,0) as |1-2| = 1 and dir 2
           // (-1,0) as 3, so dir 0 wins.
           int diffX = offsetX - deltaX;
           int diffY = offsetY - deltaY;
           int distance = (diffX < 0 ? -diffX : diffX) + (diffY < 0 ? -diffY : diffY);
           if (distance < bestDistance) {
             best = dir;
             bestDistance = distance;
           }
         }
       }
     } else {
       // Objects list their own slot offsets, one signed byte pair per slot. State bit 8 swaps
       // which byte holds x, so a turned object reuses the same record. Ties here keep the lowest
       // slot.
       short offset = recordOffset[index];
       short[] records = recordData;
       short slotCount = records[offset + 1];
       boolean swapped = (entityState[index] & 8) != 0;
       int slot = 0;
       int cursor = offset + 11;
       while (slot < slotCount)
       {
         if (!skipUsed || (slotBits[index] & 1 << slot) == 0)
         {
           short packed = records[cursor];
           byte offsetX;
           byte offsetY;
           if (swapped)
           {
             offsetX = (byte)(packed >> 8 & 0xFF);
             offsetY = (byte)packed;
           } else {
             offsetX = (byte)packed;
             offsetY = (byte)(packed >> 8 & 0xFF);
           }
           if (isWalkable(tileX + offsetX, tileY + offsetY)) {
             int diffX = offsetX - deltaX;
             int diffY = offsetY - deltaY;
             int distance = (diffX < 0 ? -diffX : diffX) + (diffY < 0 ? -diffY : diffY);
             if (distance < bestDistance)
             {
               best = slot;
               bestDistance = distance;
             }
           }
         }
         slot++;
         cursor++;
       }
     }
     // For units the result is a direction; for objects it is a slot index. If no free, walkable
     // candidate exists, `defaultDirection` is returned unchanged.
     return best;
   }

   public static boolean setSlotBit(int index, int slot) {
     // Units always take the per-slot path, because 32 has bit 0x20 set. Objects use the flag
     // value from their record.
     short flags = isEntityDynamic(index) ? (short) 32 : getRecordMinX(index);
     if ((flags & 0x20) != 0) {
       // Returns true only if this call claimed the slot; a slot that is already held returns
       // false.
       if ((slotBits[index] & 1 << slot) == 0) {
         slotBits[index] |= 1 << slot;
         return true;
       }
     }
     else if (slotBits[index] == 0) {
       slotBits[index] = fullSlotMask;
       return true;
     }

     return false;
   }

   public static void clearSlotBit(int index, int slot) {
     // Releases exactly what `setSlotBit` took: one bit for per-slot entities, the whole mask
     // otherwise.
     short flags = isEntityDynamic(index) ? (short) 32 : getRecordMinX(index);
     if ((flags & 0x20) != 0) {
       slotBits[index] &= ~(1 << slot);
       return;
     }
     slotBits[index] = 0;
   }

   public static final boolean isSlotEmpty(int index)
   {
     return slotBits[index] == 0; 
   } 

   public static boolean isSlotNotFull(int index) {
     if (isSlotEmpty(index))
       return true;
     // Units always have four slots; objects read their count from record word +1.
     short slotCount = isEntityDynamic(index) ? (short) 4 : recordData[recordOffset[index] + 1];

     // The entity is full only when every low `slotCount` bit is set. Example: with 3 slots the
     // limit is 7, and bits 0b101 = 5 still leave slot 1 free.
     if (slotBits[index] < (1 << slotCount) - 1)
     {
       return true;
     }

     return false;
   }

   /**
    * Returns the internal index of a unit with no slot claimed, or -1. `preferred` is taken first
    * if it is a unit that exists.
    */
   public static int findFreeEntity(int excludedUnit, int preferred, boolean unused)
   {
     int objects = objectCount;
     Unit[] allUnits = units;

     if ((preferred != -1) && (preferred >= objects) && (allUnits[(preferred - objects)] != null)) {
       isSlotNotFull(preferred);
       if (isSlotEmpty(preferred)) {
         return preferred;
       }
     }

     // Starts at a random position and covers all seven positions once, wrapping past 6. Example:
     // start 5 visits positions 4, 3, 2, 1, 0, 6, 5. This spreads the choice over the units.
     int start = nextRandom() % 7;

     int count = 7;
     while (--count >= 0) {
       int position = start + count;
       if (position >= 7)
         position -= 7;
       byte unitIndex = unitOrder[position];

       // The excluded unit and units that are not ready to act are skipped.
       if ((unitIndex != excludedUnit) && (allUnits[unitIndex].isReadyToAct())) {
         int entity = unitIndex + objects;
         isSlotNotFull(entity);
         if (isSlotEmpty(entity)) {
           return entity;
         }
       }
     }

     return -1;
   }

   /**
    * Searches map objects only, measuring from unit `unitIndex`. A candidate needs entity flag
    * 0x10, a type bit shared with `typeMask`, and at least one free slot.
    */
   public static int findNearestEntity(int typeMask, int unitIndex, boolean unused)
   {
     int[] xs = posX;
     int[] ys = posY;
     short[] flags = entityFlags;
     short[] records = recordData;
     short[] offsets = recordOffset;
     int objects = objectCount;

     int bestDistance = Integer.MAX_VALUE;
     int best = -1;

     int origin = unitIndex + objects;
     int originX = xs[origin];
     int originY = ys[origin];

     for (int i = 0; i < objects; i++)
     {
       if (((flags[i] & 0x10) != 0) && 
         ((typeMask & records[(offsets[i] + 6)]) != 0) && 
         (isSlotNotFull(i)))
       {
         int diffX = xs[i] - originX;
         int diffY = ys[i] - originY;

         // The addition binds before the shift, so the summed fixed-point distance becomes whole
         // tiles. On equal distance the earlier index is kept.
         int distance = (diffX < 0 ? -diffX : diffX) + (diffY < 0 ? -diffY : diffY) >> 16;

         if (distance < bestDistance)
         {
           best = i;
           bestDistance = distance;
         }
       }
     }
     if (best != -1) {
       return best;
     }

     return -1;
   }

   /**
    * `entity` is in external form, and `hasAnimation` is marked through its internal index. The
    * call does nothing if the entity already has a slot or if all ten slots are in use.
    */
   public static void addEntity(int entity, int animationId)
   {
     for (int k = 0; k < 10; k++)
     {
       if (animEntityIds[k] == entity) {
         return;
       }
     }

     for (int k = 0; k < 10; k++)
     {
       if (animEntityIds[k] == -1)
       {
         animEntityIds[k] = entity;

         animations[k] = Animation.load((short)animationId);

         animations[k].prepare();

         animations[k].setPosition(0);

         short s = toInternalIndex(entity);

         hasAnimation[s] = true;

         return;
       }
     }
   }

   /**
    * Same slot rules as `addEntity`, but it takes an animation that is already loaded and does not
    * prepare it.
    */
   private static void addEntityWithAnimation(int entity, Animation animation)
   {
     for (int i = 0; i < 10; i++)
     {
       if (animEntityIds[i] == entity) {
         return;
       }
     }

     for (int i = 0; i < 10; i++)
     {
       if (animEntityIds[i] == -1)
       {
         animEntityIds[i] = entity;

         animations[i] = animation;

         animations[i].setPosition(0);

         short s = toInternalIndex(entity);

         hasAnimation[s] = true;

         return;
       }
     }
   }

   /**
    * Clears every slot that holds the entity and unmarks its `hasAnimation` entry.
    */
   public static void removeEntity(int entity)
   {
     for (int i = 0; i < 10; i++)
     {
       if (animEntityIds[i] == entity)
       {
         short s = toInternalIndex(entity);

         hasAnimation[s] = false;

         animEntityIds[i] = -1;
         animations[i] = null;
       }
     }
   }

   /**
    * Returns false only when no unit can be placed: the seven-unit limit, no slot from
    * `allocSlot`, or a missing spawn point. Indices outside 0..20 and a hero away from `heroMap`
    * count as handled.
    */
   private static boolean spawnEntity(int unitIndex)
   {
     if ((unitIndex < 0) || (unitIndex >= 21)) {
       return true;
     }

     if (unitCount >= 7) {
       return false;
     }

     if ((unitIndex == heroIndex) && (currentMap != heroMap)) {
       return true;
     }

     resetStack();

     // Units other than 0 that already exist are left in place. Unit 0 is stopped and later
     // respawned on the same object.
     if (units[unitIndex] != null)
     {
       if (unitIndex != 0)
         return true;
       units[0].stop();
     }

     byte slot = allocSlot(unitIndex);

     if (slot == -1) {
       return false;
     }

     int spawnSlot = 0;

     // Other units pick a random spawn point from 1..spawnPointCount-2 that is not yet taken.
     // Example: with 5 points the candidates are 1 to 3. After 100 tries the last candidate is
     // used even if it is taken.
     if (unitIndex != 0) {
       randomSeed = (int)(System.currentTimeMillis() & 0x7FFFFFFFL);

       int range = spawnPointCount - 2;

       int tries = 100;
       while (true) {
         boolean taken = true;
         int candidate = nextRandom() % range + 1;

         if ((usedSpawnMask & 1 << candidate) == 0) {
           taken = false;
         }

         if (!taken || --tries <= 0) {
           spawnSlot = candidate;
           break;
         }
       }
     }
     if (spawnPoints[spawnSlot] == 0)
     {
       return false;
     }

     // Example: the packed value 0x020305 gives tile (5,3) facing 2.
     int packed = spawnPoints[spawnSlot];
     int x = (byte)packed << 16;
     int y = (byte)(packed >> 8 & 0xFF) << 16;
     byte direction = (byte)(packed >> 16 & 0xFF);

     // Unit 0 gets flags 64 and every other unit 65, so bit 0 tells them apart.
     int flags = unitIndex == 0 ? 64 : 65;

     int entity = objectCount + unitIndex;
     entityFlags[entity] = (short)flags;
     entityState[entity] &= ~0x10;
     dirtyFlags |= 2;

     posX[entity] = x;
     posY[entity] = y;

     sortIndex[entity] = (short)entity;

     Unit.offsetX[unitIndex] = 0;
     Unit.offsetY[unitIndex] = -40;

     // 257 is 0x0101, a 1×1 footprint; `getEntityDistance` reads the width from the low byte and
     // the height from the high byte.
     entitySize[entity] = 257;

     short s1 = (short)entity;

     if (units[unitIndex] == null) {
       units[unitIndex] = new Unit(unitIndex, s1, direction, slot);
     } else {
       units[0].respawn(s1, direction);
     }

     if (unitIndex == heroIndex)
     {
       units[unitIndex].stepAnimation(21);

       units[unitIndex].setMode(1);
     }

     unitCount++;

     // Marks the spawn point as taken so that later spawns on this map avoid it.
     usedSpawnMask |= 1 << spawnSlot;

     return true;
   }

   private static short firstEntityIndex(int unused)
   {
     return (short)spawnPoints[0];
   }

   public static final short getSpriteFrame2(int index)
   {
     return spriteFrames[index];
   }

   private static Unit getFirstPlayer()
   {
     return units[0];
   }

   public static final Unit getPlayer(int index)
   {
     return units[index];
   }

   public static final void setPlayerState(int index, int state)
   {
     units[index].stepAnimation(state);
   }

   public static final boolean isPlayerActive(int index)
   {
     return units[index].isBusy();
   }

   public static final boolean isPlayerDone(int index)
   {
     return units[index].canAct();
   }

   public static final void setPlayerSpeed(int index, int command)
   {
     units[index].requestCommand(command);
   }

   public static final void resetPlayer(int index)
   {
     units[index].setLinked(true);
   }

   public static final boolean isPlayerJumping(int index)
   {
     return units[index].isLinked();
   }

   public static void resetAllPlayers()
   {
     for (int i = 1; i < 7; i++)
     {
       units[unitOrder[i]].setLinked(false);
     }
   }

   // Map objects get the current map number in the high bits; units lose the object offset
   public static short toExternalIndex(int index)
   {
     // Negative internal indices map to -1, the value `toInternalIndex` treats as none.
     if (index < 0) {
       return -1;
     }

     if (index < objectCount)
     {
       // The map number is stored plus one, so objects on map 0 still have a nonzero top nibble.
       // Example: object 37 on map 2 becomes 0x3025. Units map to their unit index, for example
       // `objectCount+4` becomes 4.
       return (short)(index & 0xFFF | currentMap + 1 << 12);
     }

     return (short)(index - objectCount);
   }

   public static short toInternalIndex(int index)
   {
     if (index == -1) {
       return -1;
     }

     // Any set top nibble marks an object, and only its low 12 bits are kept; the map number is
     // not checked. Other values are unit indices and are shifted back past the objects.
     if ((index & 0xF000) != 0) {
       return (short)(index & 0xFFF);
     }

     return (short)(index + objectCount);
   }
   
   public static final boolean isEntityOwned(int index)
   {
     return units[index].route.isActive();
   }

   public static final boolean isEntityDynamic(int index)
   {
     if (index >= objectCount) {
       return true;
     }
     return false;
   }

   public static final byte toLocalIndex(int index) {
     return (byte)(index - objectCount);
   }

   public static byte getEntityDistance(int from, int to) {
     int fromX = posX[from];
     int fromY = posY[from];
     int toX = posX[to];
     int toY = posY[to];

     // Units are measured from their position. For objects the target point moves back by half the
     // width and height: `(w << 15)` is w/2 in 16.16.
     if (to >= objectCount) {
       return distanceBetween(fromX, fromY, toX, toY);
     }

     int size = entitySize[to] & 0xFFFF;

     return distanceBetween(fromX, fromY, toX - ((size & 0xFF) << 15), toY - ((size & 0xFF00) << 7));
   }

   private static void clearQueue()
   {
     eventCount = 0;

     // The null checks let this run before any unit exists.
     if (units != null && units[0] != null)
     {
       units[0].clearPending();
     }
   }

   /**
    * Builds a one-tile-wide box between unit 0 and the given entity. It is vertical if they share
    * a column; otherwise it is horizontal on unit 0's row, ignoring the other entity's y. Example:
    * (3,4) and (6,9) give left 2, top 3, right 7, bottom 5.
    */
   public static void computeBounds(int index)
   {
     int heroX = posX[objectCount] >> 16;
     int heroY = posY[objectCount] >> 16;
     int otherX = posX[index] >> 16;
     int otherY = posY[index] >> 16;

     int top;
     int bottom;
     int right;
     int left;

     if (heroX == otherX) {
       if (heroY < otherY) {
         top = heroY;
         bottom = otherY;
       }
       else {
         top = otherY;
         bottom = heroY;
       }

       right = heroX;
       left = heroX;
     }
     else {
       if (heroX < otherX) {
         left = heroX;
         right = otherX;
       }
       else {
         left = otherX;
         right = heroX;
       }

       bottom = heroY;
       top = heroY;
     }

     boundsLeft = (byte)(left - 1);
     boundsTop = (byte)(top - 1);
     boundsRight = (byte)(right + 1);
     boundsBottom = (byte)(bottom + 1);
   }

   /**
    * Reinitializes the main script and every entry in `scripts`, then turns input and repeat back
    * on.
    */
   private static void disposeAll() {
     mainScript.initialize();
     int i = scripts.length;
     while (--i >= 0)
       scripts[i].initialize();
     setInputFlags(true, true);
   }

   private static void updateTimer2() {
     short focus = focusEntity;
     if (focus != -1) {
       // Compares the focus entity's screen x with the view column in pixels (16 per column).
       // Example: column 20 gives 320; screenX 100 leaves 220 > 186, so the pan is +84 pixels in
       // 16.16 and `panSide` is 0.
       boolean onRight = 186 < (viewColumn << 4) - screenX[focus];
       panOffset = (onRight ? 84 : -84) << 16;
       panSide = (byte) (onRight ? 0 : 1);
     }
   }

   /**
    * Pushes an ungrouped, unsaved entry. A target of 0 means the entity type's default target.
    */
   private static void addPathStep(int entity, int target, byte flag) {
     pushPathEntry(entity, 0, flag, (byte)-1, false);

     if (target == 0)
       target = typeTargets[entityType[entity]];

     markPathTarget(target, flag);
   }

   /**
    * For a group, the entity takes the first free member slot and the pushed entry stands for the
    * whole group, with entity -1 and the group's destination. The flag becomes 0 only if a slot
    * was found and `flag` is not -1.
    */
   private static void addGroupStep(int entity, int target, byte flag, int group) {
     int pathEntity;
     byte pathFlag;
     int destination;
     if (group >= 0) {
       pathEntity = -1;
       pathFlag = -1;

       for (int n = 0; n < 8; n++) {
         if (groupEntities[group][n] >= 0)
           continue;
         groupEntities[group][n] = (short)entity;
         groupTargets[group][n] = typeTargets[entityType[entity]];

         groupFlags[group][n] = flag;

         if (flag != -1)
           pathFlag = 0;

         break;
       }

       destination = groupDestinations[group];
     } else {
       pathEntity = entity;
       pathFlag = flag;

       if (target == 0) {
         target = typeTargets[entityType[entity]];
       }

       destination = target;
     }

     // Keeps one path entry per group. Ungrouped calls pass -1, which never equals the stored 255,
     // so they are always pushed.
     int n = pathCount;
     while (--n >= 0) {
       if (group == (pathCodes[n] >> 8 & 0xFF))
         return;
     }
     // Saved entries let `restorePath(-1)` rebuild this list after a group has been expanded.
     pushPathEntry(pathEntity, destination, pathFlag, (byte)group, true);

     markPathTarget(destination, pathFlag);
   }

   /**
    * An index of 0 or more expands that entry's group into one unsaved entry per member,
    * remembering the current step. A negative index leaves group mode and rebuilds the list from
    * the saved copies.
    */
   private static void restorePath(int index) {
     if (index >= 0)
     {
       savedStep = (byte)currentStep;

       clearPathStack();

       groupMode = true;

       byte group = (byte)(pathCodes[index] >> 8 & 0xFF);

       activeTarget = groupDestinations[group];

       pathCount = 0;

       for (int i = 0; i < 8; i++)
       {
         if (groupEntities[group][i] >= 0)
         {
           // Members are pushed with save=false, so the saved ungrouped list stays as it was for
           // the later restore.
           pushPathEntry(groupEntities[group][i], 0, groupFlags[group][i], (byte)-1, false);

           markPathTarget(groupTargets[group][i], groupFlags[group][i]);
         }
       }
     }
     else
     {
       groupMode = false;
       clearPathStack();
       activeTarget = savedTarget;
       pathCount = savedPathCount;

       for (int i = 0; i < savedPathCount; i++) {
         pathEntities[i] = savedPathEntities[i];
         pathCodes[i] = savedPathCodes[i];

         markPathTarget(savedPathTargets[i], (byte)pathCodes[i]);
       }

       restoredStep = savedStep;
     }

     updateTimer2();
   }

   public static boolean queueMove(int action, int target) {
     return issueAction(action, target, (byte)0, (byte)0, (byte)0);
   }

   /**
    * If unit 0 can act, the action starts at once in `scripts[0]`. The target is claimed when it
    * is -1 or the action is -3, and a target unit is sent command 2. Otherwise the action is
    * queued while input is enabled. The result is always true.
    */
   private static boolean issueAction(int action, int target, byte firstArg, byte secondArg, byte thirdArg)
   {
     clearQueue();

     Unit unit = units[0];

     if (unit.canAct())
     {
       unit.notifyNeighbors(0);

       if ((target == -1) || (action == -3))
         unit.claim(target, classifyCell(action));

       if ((target != -1) && (isEntityDynamic(target)))
       {
         setPlayerSpeed((byte)(target - objectCount), 2);
       }

       scripts[0].startAt((short)action, (short)target, firstArg, secondArg, thirdArg);
     }
     else if (inputEnabled)
     {
       byte slot;
       // A full queue overwrites its last entry. Example: with three waiting, a new action
       // replaces slot 2.
       if (queueLength == 3) {
         slot = 2;
       } else {
         slot = queueLength++;
       }

       queuedActions[slot] = (short)action;
       queuedTargets[slot] = (short)target;
       queuedFirstArgs[slot] = firstArg;
       queuedSecondArgs[slot] = secondArg;
       queuedThirdArgs[slot] = thirdArg;
     }

     return true;
   }

   /**
    * Cancels the action on `target`. The queue head, which is the running action, is stopped
    * through command 0. Later entries are removed and the rest moved up.
    */
   public static void dequeueMove(int target) {
     clearQueue();

     if (target == -1) {
       return;
     }

     Unit unit = units[0];

     unit.notifyNeighbors(0);

     unit.claim(-1, 0);

     if (queueLength > 0) {
       int position = indexOfShort(target, queuedTargets, queueLength);

       if (position == 0) {
         unit.requestCommand(0);

         return;
       }

       if (position > 0) {
         queueLength--;

         for (int j = position; j < queueLength; j++) {
           queuedActions[j] = queuedActions[(j + 1)];
           queuedTargets[j] = queuedTargets[(j + 1)];
           queuedFirstArgs[j] = queuedFirstArgs[(j + 1)];
           queuedSecondArgs[j] = queuedSecondArgs[(j + 1)];
           queuedThirdArgs[j] = queuedThirdArgs[(j + 1)];
         }

         // Only the target of the freed tail slot is reset to -1; its other fields keep their old
         // values.
         queuedTargets[queueLength] = -1;
       }
     }
   }

   /**
    * Returns 1 when the action's record has flag 1024 or the action is 29, otherwise 0; negative
    * actions give 0.
    */
   public static byte classifyCell(int action)
   {
     if (action < 0) {
       return 0;
     }

     int i = 0;

     if (testRecordFlag(action, 1024))
     {
       i = 1;
     }
     else if (action == 29)
     {
       i = 1;
     }

     return (byte)i;
   }

   private static void clearPathTables()
   {
     pathCount = 0;
     savedPathCount = 0;

     // Empties all seven groups by marking each member and flag -1; `groupTargets` is left as it
     // is.
     int i = 7;
     while (--i >= 0)
     {
       short[] entities = groupEntities[i];
       byte[] flags = groupFlags[i];

       int j = 8;
       while (--j >= 0) {
         entities[j] = -1;
         flags[j] = -1;
       }
     }
   }

   private static void pushPathEntry(int entity, int target, byte flag, byte group, boolean save)
   {
     // A group of -1 goes into the high byte as 255. The flag keeps its low byte, which
     // `getPathFlag` sign-extends back.
     pathCodes[pathCount] = (short)(flag & 0xFF | group << 8 & 0xFF00);

     pathEntities[pathCount] = (short)entity;

     // The saved copy sits at the same position, and `savedPathCount` follows the highest saved
     // entry plus one.
     if (save) {
       savedPathCodes[pathCount] = pathCodes[pathCount];
       savedPathEntities[pathCount] = pathEntities[pathCount];

       savedPathTargets[pathCount] = (short)target;

       savedPathCount = (byte)(pathCount + 1);
     }

     pathCount++;
   }

   private static byte getPathFlag(int index)
   {
     return (byte)pathCodes[index];
   }

   private static void resetQueues()
   {
     queueLength = 0;
     repeatEnabled = true;
     inputEnabled = true;

     // Clears all three queue slots, so stale targets cannot match in `dequeueMove`.
     int i = 3;
     while (--i >= 0) {
       queuedActions[i] = -1;
       queuedTargets[i] = -1;
       queuedThirdArgs[i] = 0;
       queuedSecondArgs[i] = 0;
       queuedFirstArgs[i] = 0;
     }
   }

   public static final void setInputFlags(boolean input, boolean repeat)
   {
     inputEnabled = input;
     repeatEnabled = repeat;
   }

   private static void setInputEnabled(boolean input)
   {
     inputEnabled = input;
   }

   public static final boolean isInputEnabled()
   {
     return inputEnabled;
   }

   public static final boolean isRepeatEnabled()
   {
     return repeatEnabled;
   }

   private static void resetMenu(boolean keepScreen)
   {
     if (!keepScreen) {
       leaveScreen(false);
     }

     menuScrollX = 0;
     menuScrollY = 0;
     menuOffsetX = 0;
     menuOffsetY = 0;
     stateTime = 0;
     menuTimer = 0;

     releaseRange(3475, 22);
   }

   /**
    * Each state change resets `stateTime`. The switch then sets the tween targets and the round
    * data that the new state needs.
    */
   private static void setMenuState(int state)
   {
     stateTime = 0;
     menuState = state;

     switch (state)
     {
     // State 2 goes straight to state 0 if it is already unlocked: flag 23 in alternate mode,
     // otherwise flag 5.
     case 2:
       if (altMode) {
         if (isUnlocked(23)) {
           setMenuState(0);
           return;
         }
         break;
       }
       if (isUnlocked(5)) {
         setMenuState(0);
         return;
       }
       break;
     case 3:
       leftTweenX.setTarget(menuCenterX - 30);
       leftTweenY.setTarget(menuCenterY);
       rightTweenX.setTarget(menuCenterX + 30);
       rightTweenY.setTarget(menuCenterY);

       // Loads this round's balance step and limit.
       roundStep = roundSteps[round];
       roundLimit = roundLimits[round];

       return;
     case 4:
       {
         if (leftChosen)
         {
           leftTweenX.setTarget(menuCenterX - 22);
           leftTweenY.setTarget(menuCenterY - 42 - 3);
         }
         else
         {
           rightTweenX.setTarget(menuCenterX + 22);
           rightTweenY.setTarget(menuCenterY - 42 - 3);
         }

         int answer = roundAnswers[round] - answerBase;

         // The balance moves only when the chosen side matches the round's answer; nothing here
         // sets `balanceMoving` back to false.
         if (answerIsLeft[answer] == leftChosen)
         {
           balanceMoving = true;
         }

         boolean left = leftChosen;

         if (balanceMoving) {
           // Each move is smaller as `balanceAccum` grows. Example: with `roundStep` 16384, the
           // first move is 65536 and the next 32768. Left lowers the target, and the result is
           // clamped to 0..65536.
           int current = balanceTween.getTarget();
           int next;
           if (left)
             next = current - 65536 / (1 + balanceAccum / roundStep);
           else {
             next = current + 65536 / (1 + balanceAccum / roundStep);
           }

           balanceAccum = Math.min(65536, balanceAccum + roundStep);
           balanceTween.setTarget(Math.min(65536, Math.max(0, next)));
         }

         units[0].stepAnimation(3);

         return;
       }
     case 5:
       playEffect(4);

       // Uses `reset` instead of `setTarget`, so both sides jump to ±37 at once.
       leftTweenX.reset(menuCenterX - 37);
       leftTweenY.reset(menuCenterY);
       rightTweenX.reset(menuCenterX + 37);
       rightTweenY.reset(menuCenterY);

       setUnlocked(10);

       menuTimer = 0;

       units[0].stepAnimation(18);

       return;
     case 6:
       units[0].stepAnimation(15);

       addObject(0, 14, -1);

       finished = false;

       break;
     // States 0 and 1 and any other value center both sides 30 pixels from the middle.
     default:
       leftTweenX.setTarget(menuCenterX - 30);
       leftTweenY.setTarget(menuCenterY);
       rightTweenX.setTarget(menuCenterX + 30);
       rightTweenY.setTarget(menuCenterY);
       return;
     }
   }

   private static void selectMenuItem(int item)
   {
     if (item == -1) {
       selectedItem = -1;

       return;
     }

     // Choosing the same item again still restarts its animation from the beginning.
     if (item != selectedItem)
     {
       selectedItem = item;
     }

     menuAnimations[selectedItem].setPosition(0);
   }
}

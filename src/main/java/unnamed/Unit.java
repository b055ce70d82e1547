/*
 * Drives one grid-moving unit in a slot: it plans a route as a list of straight legs, moves a
 * 16.16 fixed-point position along them each tick, and replans when other units' moves cross or
 * block the current leg. advance() is the timer-driven decision step: every 2500 ticks it serves
 * pending requests, and otherwise it sends non-player units to a free spawn point after a random
 * delay. updateMovement() moves the unit, resolves conflicts and runs a deferred command. Units
 * share state through Device arrays (positions, the seven-entry order in Device.bytesE, the unit
 * table) and through claim(), which reserves a slot bit on another object and which
 * notifyNeighbors() releases.
 */
package unnamed;

public final class Unit
{

    /**
     * Slot number; slot 0 gets player handling (no autonomous moves, requests go through
     * Device.queueMove, no initial flag 8), and the slot indexes Device.items and offsetX/offsetY
     * and is compared with Device.bytesE entries to skip this unit.
     */
    private byte slot;
    /**
     * Index into Device.posX, posY, spriteX and spriteY for this unit; other units' positions are
     * read at their slot plus Device.objectCount.
     */
    private short index;

    /**
     * Sprite for the unit; stepAnimation and route.update keep flag 2 matched to whether its
     * animation is finished.
     */
    public Sprite route;
    /**
     * Facing and movement direction, 0..3: in updateMovement 0 moves +x, 1 +y, 2 -x and 3 -y, so
     * even values are horizontal.
     */
    public byte direction;

    /**
     * Bits: 1 route active (isBusy), 2 animation running, 4 linked, 8 short-delay move due, 16
     * waiting, 32 held. The mask -13 equals ~12, so canAct needs every bit except 4 and 8 clear,
     * and resetAnimation clears all but those two.
     */
    private byte flags;
    /**
     * The low three bits are request kinds matched against Device.g_multipliers in advance();
     * clearPending clears only these bits.
     */
    private byte pending;

    /**
     * Ticks since pending requests were last served; reaching 2500 triggers a round.
     */
    private short waitTicks;
    /**
     * moveTicks counts up toward delayTicks; passing it triggers an autonomous move attempt, and a
     * value of zero means a new random delay must be drawn first.
     */
    private short moveTicks;
    private short delayTicks;
    /**
     * While true, advance() only zeroes its timers; setPaused takes the inverted value.
     */
    private boolean paused;

    /**
     * Object reserved through claim(), or -1; targetDist holds the value pickDirection returned,
     * which is needed to clear the same slot bit on release.
     */
    private short target;
    private byte targetDist;
    /**
     * Route legs: pathX[i] is the board-relative coordinate where leg i ends (x for an even
     * direction, y for an odd one) and pathY[i] is that leg's direction. Each array has 75
     * entries, allocated once and kept across reset().
     */
    private byte[] pathX = null;
    private byte[] pathY = null;
    /**
     * Number of legs and the leg being travelled; pathIndex is -1 when there is no route.
     */
    private short pathLength;
    private short pathIndex;
    /**
     * Destination tile of the route, -1 when none. tileZ, when not negative, is the facing set on
     * arrival; a value of -1 also makes computePath reject a tile held by an idle unit.
     */
    private byte tileX;
    private byte tileY;
    private byte tileZ;
    /**
     * End of the current leg in 16.16 fixed point, rewritten on each moving tick; other units read
     * it in their collision scan as this unit's goal.
     */
    private int fineX;
    private int fineY;
    /**
     * Script interpreter for this slot, taken from Device.items in the constructor and set to null
     * by detach().
     */
    private ScriptInterpreter motion;

    /**
     * Holds the last dynamic entity picked from a pending request and is passed to
     * Device.findFreeEntity; -1 after reset.
     */
    private short speed;
    /**
     * Set by computePath when the start lies inside the Device bounds rectangle while g_selection
     * is 4; it keeps updateMovement from treating that rectangle as blocking.
     */
    private boolean blocked;
    /**
     * Consecutive blocked ticks. With MAX_RETRIES at 2, a unit blocked on three ticks in a row
     * replans, replans, then moves anyway and the count restarts.
     */
    private byte retries;
    private static int MAX_RETRIES = 2;

    /**
     * Per-slot drawing offsets written by setMode; initTables must run first, and the 21 entries
     * limit slot to below 21.
     */
    public static byte[] offsetX;
    public static byte[] offsetY;

    /**
     * A command from requestCommand that could not run yet; updateMovement runs it once canAct()
     * is true.
     */
    private boolean wantsMove;
    private byte command;

    /**
     * Creation is bracketed by Device.checkpoint, beginCreate and endCreate. reset() can run
     * before motion is fetched because it does not use motion. Slot 0 also registers through
     * Device.addObject(slot, 0, -1).
     */
    public Unit(int slotIndex, int objectIndex, int initialDirection, byte spriteKind)
    {
        Device.checkpoint();
        Device.beginCreate();
        slot = (byte)slotIndex;
        index = (short)(objectIndex);
        direction = (byte)(initialDirection);
        route = new Sprite(slotIndex, spriteKind);
        reset();
        motion = Device.items[slot];
        if(slot == 0)
        {
            Device.addObject(slot, 0, -1);
        }
        Device.endCreate();
        Device.checkpoint();
    }

    /**
     * Returns the unit to idle with no route, destination or claim. It sets target to -1 without
     * releasing the slot bit, so a caller holding a reservation must call claim(-1, 0) first, as
     * stop() does. Non-player units get flag 8, so their first autonomous move comes after a
     * 0–1000 tick delay.
     */
    private void reset()
    {
        flags = 0;
        addFlag(slot != 0 ? (byte)8 : 0);
        target = -1;
        targetDist = Device.defaultDirection;
        if(pathX == null)
        {
            pathX = new byte[75];
        }
        if(pathY == null)
        {
            pathY = new byte[75];
        }
        pathIndex = -1;
        pathLength = -1;
        tileX = -1;
        tileY = -1;
        tileZ = (byte)-1;
        fineX = 0;
        fineY = 0;
        blocked = false;
        moveTicks = 0;
        delayTicks = 0;
        waitTicks = 0;
        speed = -1;
        setPaused(true);
        clearPending();
        retries = (byte)0;
        wantsMove = false;
    }

    /**
     * Rebinds the unit to another position index and facing, clears every flag except 4 and 8, and
     * unpauses it.
     */
    public final void setIndexAndDirection(int index, int direction)
    {
        this.index = (short)index;
        this.direction = (byte)direction;
        resetAnimation();
        setPaused(true);
        wantsMove = false;
    }

    /**
     * Order matters: clearRoute(2) snaps the position to a whole tile, and claim(-1, 0) releases
     * the reservation while target still names it; only then does reset() overwrite target and the
     * rest of the state.
     */
    public final void stop()
    {
        clearRoute(2);
        motion.initialize();
        claim(-1, 0);
        reset();
        route.reset();
    }

    /**
     * motion is null afterwards, so any later call that uses it, such as canAct or stop, throws
     * NullPointerException.
     */
    public final void detach()
    {
        Device.freeSlot(route.flags);
        motion = null;
        Device.removePending(index);
    }

    /**
     * Keeps only the low two bits, so 5 becomes 1 and -1 becomes 3.
     */
    public final void setDirection(int newDirection)
    {
        byte mask = 3;
        direction = (byte)(newDirection & mask);
    }

    /**
     * Per-tick update. While a route is active it checks the current leg against the units listed
     * in Device.bytesE, may replan, and otherwise moves one step. It then advances the sprite and
     * runs a deferred command.
     */
    public final void updateMovement(int ticks)
    {
        if((flags & 1) != 0)
        {
            // positions are 16.16 fixed point
            int[] posX = Device.posX;
            int[] posY = Device.posY;
            // Per-tick distance in 16.16 units, derived from Device.frameDelay2 through
            // Device.fixedMul; the same step is used in all four directions.
            int step = Device.fixedMul(Device.frameDelay2, 275251);
            // Leg ends are stored relative to the board, so the origin is added before comparing
            // them with absolute positions.
            int pathCoord = pathX[pathIndex] << 16;
            int originX = Device.boardOriginX << 16;
            int originY = Device.boardOriginY << 16;

            // On an even direction only x changes, so the goal keeps the current y; on an odd
            // direction it keeps the current x.
            if((pathY[pathIndex] & 1) == 0) // horizontal leg
            {
                fineX = pathCoord + originX;
                fineY = posY[index];
            } else
            {
                fineX = posX[index];
                fineY = pathCoord + originY;
            }

            byte[] order = Device.bytesE;
            Unit[] units = Device.units;
            int base = Device.objectCount;
            boolean avoid = false;
            byte heading = pathY[pathIndex];
            int curX = posX[index] >> 16;
            int curY = posY[index] >> 16;
            int goalX = fineX >> 16;
            int goalY = fineY >> 16;
            int dx = goalX - curX;
            int dy = goalY - curY;
            int distX = dx >= 0 ? dx : -dx;
            int distY = dy >= 0 ? dy : -dy;
            // Distance in tiles within which an idle unit ahead counts as blocking; it drops to 2
            // on the last leg.
            int reach = 4;
            boolean blockedAhead = false;
            boolean atTarget = goalX == tileX && goalY == tileY;

            if(atTarget)
            {
                reach = 2;
            }

            // In selection mode 4, a leg that starts or ends inside the bounds rectangle is
            // treated as blocked and the unit scan is skipped, unless blocked shows the route
            // began inside it.
            if(Device.g_selection == 4 && (Device.isInside(curX, curY, Device.boundsLeft, Device.boundsTop, Device.boundsRight, Device.boundsBottom) || Device.isInside(goalX, goalY, Device.boundsLeft, Device.boundsTop, Device.boundsRight, Device.boundsBottom)) && !blocked)
            {
                avoid = true;
                blockedAhead = true;
            }

            boolean headOn = false;
            boolean crossing = false;

            // look for other units whose movement crosses or blocks this leg
            int remaining = !avoid ? 7 : 0;
            // Scans order entries 6 down to 0; when avoid is already set, remaining starts at 0
            // and the body never runs.
            while(--remaining >= 0)
            {
                byte other;
                if((other = order[remaining]) != slot)
                {
                    Unit unit = units[other];
                    int otherIndex = other + base;
                    int otherX = posX[otherIndex] >> 16;
                    int otherY = posY[otherIndex] >> 16;
                    int offX = otherX - curX;
                    int offY = otherY - curY;
                    boolean sameColumn = offX == 0;
                    boolean sameRow = offY == 0;
                    boolean horizontal = (heading & 1) == 0;
                    // Busy units are compared by their legs; idle ones are handled at the end as
                    // obstacles standing on this leg.
                    if(unit.isBusy())
                    {
                        byte otherHeading = unit.direction;
                        boolean parallel = ((heading ^ otherHeading) & 1) == 0;
                        boolean sameHeading = (heading ^ otherHeading) == 0;
                        // Parallel legs matter only on the same row for horizontal moves or the
                        // same column for vertical moves.
                        if(parallel)
                        {
                            if(horizontal && !sameRow || !horizontal && !sameColumn)
                            {
                                continue;
                            }
                            int otherGoalX = unit.fineX >> 16;
                            int otherGoalY = unit.fineY >> 16;
                            int spanX = Math.abs(otherGoalX - otherX);
                            int spanY = Math.abs(otherGoalY - otherY);
                            int margin = 0;
                            if(horizontal)
                            {
                                // Proximity test: the other unit is examined if its distance minus
                                // one is less than both legs' lengths plus 4. Example: offX 6,
                                // distX 3 and spanX 0 give 5 < 7.
                                if((offX >= 0 ? offX : -offX) - 1 < distX + spanX + 4)
                                {
                                    if(heading == 0)
                                    {
                                        // For heading 0 (+x), two cases are ignored: a unit behind
                                        // whose goal is also behind, and a unit beyond the goal
                                        // whose goal is further out.
                                        if(offX < 0 && otherGoalX < curX || otherX > goalX && otherGoalX > goalX)
                                        {
                                            continue;
                                        }
                                        if(sameHeading)
                                        {
                                            if(offX > 0 && otherX < goalX)
                                            {
                                                margin = 2;
                                            }
                                        } else
                                        {
                                            margin = 4;
                                        }
                                    } else
                                    {
                                        if(offX > 0 && otherGoalX > curX || otherX < goalX && otherGoalX < goalX)
                                        {
                                            continue;
                                        }
                                        if(sameHeading)
                                        {
                                            if(offX < 0 && otherX > goalX)
                                            {
                                                margin = 2;
                                            }
                                        } else
                                        {
                                            margin = 4;
                                        }
                                    }

                                    // Only opposite headings get here with margin 4. The other
                                    // unit's span on this row is then blocked, with the goal tile
                                    // passed as a limit on the last leg and the start tile when
                                    // both share a column; otherwise -100 is passed.
                                    if(margin != 0 && !sameHeading && (offX >= 0 ? offX : -offX) < margin)
                                    {
                                        int goalLimit = -100;
                                        int startLimit = -100;
                                        if(atTarget)
                                        {
                                            goalLimit = goalX;
                                        }
                                        if(curX == otherX)
                                        {
                                            startLimit = curX;
                                        }
                                        Device.blockHorizontal(otherX, otherGoalX, curY, goalLimit, startLimit);
                                        crossing = true;
                                        avoid = true;
                                    }
                                }
                                continue;
                            }

                            // Vertical mirror of the test above, with heading 1 (+y) and 3 (-y).
                            if((offY >= 0 ? offY : -offY) - 1 < distY + spanY + 4)
                            {
                                if(heading == 1)
                                {
                                    if(offY < 0 && otherGoalY < curY || otherY > goalY && otherGoalY > goalY)
                                    {
                                        continue;
                                    }
                                    if(sameHeading)
                                    {
                                        if(offY > 0 && otherY < goalY)
                                        {
                                            margin = 2;
                                        }
                                    } else
                                    {
                                        margin = 4;
                                    }
                                } else
                                {
                                    if(offY > 0 && otherGoalY > curY || otherY < goalY && otherGoalY < goalY)
                                    {
                                        continue;
                                    }
                                    if(sameHeading)
                                    {
                                        if(offY < 0 && otherY > goalY)
                                        {
                                            margin = 2;
                                        }
                                    } else
                                    {
                                        margin = 4;
                                    }
                                }

                                if(margin != 0 && !sameHeading && (offY >= 0 ? offY : -offY) < margin)
                                {
                                    int goalLimit = -100;
                                    int startLimit = -100;
                                    if(!sameHeading)
                                    {
                                        if(atTarget)
                                        {
                                            goalLimit = goalY;
                                        }
                                        if(curY == otherY)
                                        {
                                            startLimit = curY;
                                        }
                                    }
                                    Device.blockVertical(otherY, otherGoalY, curX, goalLimit, startLimit);
                                    crossing = true;
                                    avoid = true;
                                }
                            }
                            continue;
                        }

                        // perpendicular movement
                        int otherGoalY = 666;
                        // 666 marks that the other unit's goal on that axis was not read.
                        int otherGoalX = 666;
                        if(horizontal)
                        {
                            // Units behind the start or past the goal along this leg are ignored,
                            // as are those whose own leg leads away from this row or column.
                            if(heading == 0 && (offX < 0 || otherX > goalX) || heading == 2 && (offX > 0 || otherX < goalX))
                            {
                                continue;
                            }
                            otherGoalY = unit.fineY >> 16;
                            if(offY > 0 && otherGoalY > curY || offY < 0 && otherGoalY < curY)
                            {
                                continue;
                            }
                        } else
                        {
                            if(heading == 1 && (offY < 0 || otherY > goalY) || heading == 3 && (offY > 0 || otherY < goalY))
                            {
                                continue;
                            }
                            otherGoalX = unit.fineX >> 16;
                            if(offX > 0 && otherGoalX > curX || offX < 0 && otherGoalX < curX)
                            {
                                continue;
                            }
                        }

                        int absX = offX >= 0 ? offX : -offX;
                        int absY = offY >= 0 ? offY : -offY;
                        // Acts only when the offsets on the two axes differ by less than 2 and the
                        // unit is within one tile across this leg. Example: offX 1 and offY 2 give
                        // |1-2| = 1 and absX 1, so the vertical span the other unit travels is
                        // blocked.
                        if(Math.abs(absX - absY) < 2)
                        {
                            if(horizontal)
                            {
                                if(absX < 2)
                                {
                                    if(otherGoalY != 666)
                                    {
                                        otherGoalY = unit.fineY >> 16;
                                    }
                                    int low;
                                    int high;
                                    // low and high order the span according to which side of this
                                    // row the other unit starts on.
                                    if(offY < 0)
                                    {
                                        low = otherY;
                                        high = otherGoalY;
                                    } else
                                    {
                                        low = otherGoalY;
                                        high = otherY;
                                    }
                                    Device.blockVertical(low, high, otherX, -100, -100);
                                    headOn = true;
                                    avoid = true;
                                }
                                continue;
                            }
                            if(absY < 2)
                            {
                                if(otherGoalX != 666)
                                {
                                    otherGoalX = unit.fineX >> 16;
                                }
                                int low;
                                int high;
                                if(offX < 0)
                                {
                                    low = otherX;
                                    high = otherGoalX;
                                } else
                                {
                                    low = otherGoalX;
                                    high = otherX;
                                }
                                Device.blockHorizontal(low, high, otherY, -100, -100);
                                headOn = true;
                                avoid = true;
                            }
                        }
                        continue;
                    }

                    // idle unit standing on the current leg
                    if(!blockedAhead && (!sameColumn || !sameRow))
                    {
                        // An idle unit on this row or column, between here and the goal and within
                        // reach tiles, blocks the leg. A unit on the very same tile is ignored,
                        // and the first hit stops further checks.
                        if(horizontal)
                        {
                            if(sameRow && (heading == 0 ? offX >= 0 && otherX <= goalX : offX <= 0 && otherX >= goalX))
                            {
                                blockedAhead = (offX >= 0 ? offX : -offX) <= reach;
                            }
                            continue;
                        }
                        if(sameColumn && (heading == 1 ? offY >= 0 && otherY <= goalY : offY <= 0 && otherY >= goalY))
                        {
                            blockedAhead = (offY >= 0 ? offY : -offY) <= reach;
                        }
                    }
                }
            }

            boolean targetOccupied = false;

            // When blocked ahead, every idle unit's tile is blocked for the replan. One standing
            // on the destination marks it occupied, unless it is motion.currentEntity.
            if(blockedAhead)
            {
                short leader = motion.currentEntity;
                int orderIndex = 7;
                while(--orderIndex >= 0)
                {
                    byte other;
                    if((other = order[orderIndex]) != slot && !units[other].isBusy())
                    {
                        int otherIndex = other + base;
                        int otherX = posX[otherIndex] >> 16;
                        int otherY = posY[otherIndex] >> 16;
                        if(otherX == tileX && otherY == tileY)
                        {
                            if(leader == other)
                            {
                                continue;
                            }
                            targetOccupied = true;
                        }
                        Device.blockTile(otherX, otherY);
                    }
                }
                avoid = true;
            }

            int reasons;
            if(avoid)
            {
                // Reason bits: 1 blocked ahead, 2 crossing, 4 head-on, 8 last leg, 16 last leg
                // with a free destination.
                reasons = (blockedAhead ? 1 : 0) | (crossing ? 2 : 0) | (headOn ? 4 : 0)
                        | (atTarget ? 8 : 0) | (atTarget && !targetOccupied ? 16 : 0);
            } else
            {
                reasons = 0;
            }

            replan:
            {
                // Each blocked tick uses one retry; while retries stays within MAX_RETRIES the
                // unit replans and does not move this tick.
                if(reasons != 0)
                {
                    retries++;
                    if(retries <= MAX_RETRIES)
                    {
                        // recompute path around the obstacle
                        boolean avoidCrossing = (reasons & 2) != 0;
                        boolean reachedTarget = (reasons & 8) != 0;
                        boolean targetFree = (reasons & 0x10) != 0;
                        short leader = motion.currentEntity;
                        // When the destination is not known to be free and the script has a
                        // current entity in 0..4095 (so not -1), the reservation around that
                        // entity is redone. A destination from Device.computeActorMove then
                        // replaces tileX/Y/Z and the script's params.
                        if(!targetFree && (leader & ~0xfff) == 0)
                        {
                            int leaderIndex = Device.objectCount + leader;
                            byte waypoint = Device.classifyCell(motion.getTarget());
                            // The old claim is dropped first because claim() returns at once when
                            // the candidate equals the current target.
                            claim(-1, 0);
                            if(claim(leaderIndex, waypoint))
                            {
                                byte[] result = Device.coordBuffer;
                                if(Device.computeActorMove(leaderIndex, targetDist, result, waypoint))
                                {
                                    byte[] destination = motion.params;
                                    tileX = destination[0] = result[0];
                                    tileY = destination[1] = result[1];
                                    tileZ = destination[2] = result[2];
                                }
                            }
                        }

                        // A tileZ of -1 also makes computePath refuse a destination held by an
                        // idle unit.
                        boolean found = computePath(tileX, tileY, tileZ, avoidCrossing, tileZ == -1) > 0;
                        boolean tryNextWaypoint = false;
                        boolean abort = false;
                        boolean stranded = false;
                        // Without a path, no entity aborts and an entity tries the next waypoint.
                        // With a path on the last leg, an entity still tries the next waypoint if
                        // an idle unit stands on the destination; with no entity it aborts unless
                        // the destination was free.
                        if(!found)
                        {
                            if(leader == -1)
                            {
                                abort = true;
                            } else
                            {
                                tryNextWaypoint = true;
                            }
                        } else if(reachedTarget)
                        {
                            if(leader != -1)
                            {
                                byte[] unitOrder = Device.bytesE;
                                Unit[] allUnits = Device.units;
                                boolean occupied = false;
                                int orderIndex = 7;
                                while(--orderIndex >= 0)
                                {
                                    byte other;
                                    if((other = unitOrder[orderIndex]) == slot || allUnits[other].isBusy())
                                    {
                                        continue;
                                    }
                                    int otherIndex = other + Device.objectCount;
                                    if(Device.posX[otherIndex] >> 16 == tileX && Device.posY[otherIndex] >> 16 == tileY)
                                    {
                                        occupied = true;
                                        break;
                                    }
                                }
                                if(occupied)
                                {
                                    tryNextWaypoint = true;
                                }
                            } else if(!targetFree)
                            {
                                abort = true;
                            }
                        }

                        // A linked unit aborts here. Otherwise, if the script has a target, its
                        // state is saved and the route dropped; if not, the unit is stranded.
                        if(tryNextWaypoint)
                        {
                            if(!isLinked())
                            {
                                if(motion.getTarget() != -1)
                                {
                                    motion.saveState();
                                    clearRoute(1);
                                } else
                                {
                                    abort = true;
                                    stranded = true;
                                }
                            } else
                            {
                                abort = true;
                            }
                        }
                        // Without an abort, the replanned or cleared route takes effect on the
                        // next tick.
                        if(!stranded && !abort)
                        {
                            break replan;
                        }
                        // Abort: drop the route snapped to a tile, make other units release claims
                        // on this unit, release its own, request command 1, and set flag 8 for
                        // non-player units so advance() schedules a short-delay move.
                        clearRoute(1);
                        notifyNeighbors(1);
                        claim(-1, 0);
                        requestCommand(1);
                        addFlag(slot != 0 ? (byte)8 : 0);
                        break replan;
                    }
                }

                // Reached when not blocked or when retries are used up; the counter restarts and
                // the unit moves.
                retries = 0;
                Device.dirtyFlags |= 1;

                // Each case moves by step; on reaching or passing the leg end it clamps to that
                // end and goes to the next leg, testing >= for increasing directions and <= for
                // decreasing ones.
                switch(direction)
                {
                case 0:
                    {
                        posX[index] += step;
                        int end = pathCoord + originX;
                        if(posX[index] >= end)
                        {
                            posX[index] = end;
                            advanceStep();
                        }
                        break;
                    }
                case 1:
                    {
                        posY[index] += step;
                        int end = pathCoord + originY;
                        if(posY[index] >= end)
                        {
                            posY[index] = end;
                            advanceStep();
                        }
                        break;
                    }
                case 2:
                    {
                        posX[index] -= step;
                        int end = pathCoord + originX;
                        if(posX[index] <= end)
                        {
                            posX[index] = end;
                            advanceStep();
                        }
                        break;
                    }
                case 3:
                    {
                        posY[index] -= step;
                        int end = pathCoord + originY;
                        if(posY[index] <= end)
                        {
                            posY[index] = end;
                            advanceStep();
                        }
                        break;
                    }
                default:
                    break;
                }
            }
            // Runs on every tick with an active route, including replanning ticks.
            syncToMap();
        }

        // route.update returning true means the animation finished, so flag 2 is cleared.
        if(route.update(ticks))
        {
            clearFlag((byte)2);
        }

        // Runs a command deferred by requestCommand once no blocking flag is set and the script
        // allows it.
        if(wantsMove && canAct())
        {
            wantsMove = false;
            runCommand();
        }
    }

    /**
     * Device.setPosition is given the fixed-point position first; the sprite coordinates are then
     * read from Device.cursorX3 and cursorY2.
     */
    private void syncToMap()
    {
        Device.setPosition(Device.posX[index], Device.posY[index]);
        Device.spriteX[index] = Device.cursorX3;
        Device.spriteY[index] = Device.cursorY2;
        Device.dirtyFlags |= 1;
    }

    /**
     * Called with the ticks elapsed. Apart from a paused unit, the unit must be linked or pass
     * checkConditions(43): able to act, not linked, active and without a route.
     */
    public final void advance(int elapsed)
    {
        if(paused)
        {
            moveTicks = 0;
            waitTicks = 0;
            return;
        }

        boolean active = false;
        boolean linked;
        // linked is assigned inside the condition so later branches can use it even when the
        // second test is not evaluated.
        if((linked = isLinked()) || checkConditions(43))
        {
            active = true;
        }

        if(!active)
        {
            return;
        }

        boolean isPlayer = slot == 0;
        boolean urgent = false;

        waitTicks += elapsed;
        // Non-player units inside the bounds rectangle in selection mode 4 get moveTicks 10000
        // against delayTicks 5000, which makes the move test below pass on this call. Linked units
        // qualify only when no flag other than 4 and 8 is set.
        if(!isPlayer && Device.g_selection == 4 && Device.isInside(Device.posX[index] >> 16, Device.posY[index] >> 16, Device.boundsLeft, Device.boundsTop, Device.boundsRight, Device.boundsBottom))
        {
            waitTicks = 0;
            if(!linked ? checkConditions(5) : (flags & ~0xc) == 0)
            {
                moveTicks = 10000;
                delayTicks = 5000;
                urgent = true;
            }
        }

        int handled = 0;
        // Only unlinked units serve pending requests, once per 2500 ticks. result -1 means the
        // unit is inactive or is Device.queuedTargets[0]; 1 means a request was started and 0 that
        // none was.
        if(!linked && waitTicks >= 2500)
        {
            waitTicks = 0;
            int result;
            choose:
            {
                if(!Device.isActive(index) || index == Device.queuedTargets[0])
                {
                    result = -1;
                } else if((pending & 7) != 0)
                {
                    // handle pending requests starting at a random kind
                    int start = Device.nextRandom() % 3;
                    int offset = 3;
                    while(--offset >= 0)
                    {
                        int kindIndex;
                        // Wraps start + offset back into 0..2. For example, start 2 with offset 2 gives 4,
                        // then 1.
                        if((kindIndex = start + offset) >= 3)
                        {
                            kindIndex -= 3;
                        }

                        byte kind = Device.g_multipliers[kindIndex];

                        // The kind's bit is cleared before trying, so a kind that finds nothing is
                        // not retried until it is added again.
                        if((pending & kind) != 0)
                        {
                            pending &= (byte)~kind;

                            int candidate = -1;
                            // Kinds with bit 1 or 2 search for the nearest entity; bit 4 searches
                            // for a free one using the stored speed value and overrides the first
                            // result.
                            if((kind & 3) != 0)
                            {
                                candidate = Device.findNearestEntity(kind, slot, false);
                            }

                            if((kind & 4) != 0)
                            {
                                candidate = Device.findFreeEntity(slot, speed, true);
                            }

                            if(candidate != -1)
                            {
                                boolean special;
                                short action;
                                // Dynamic entities use action 5 and are remembered in speed;
                                // others take their action from Device.getRecordMaxX.
                                if(special = Device.isEntityDynamic(candidate))
                                {
                                    action = 5;
                                    speed = (short)candidate;
                                } else
                                {
                                    action = Device.getRecordMaxX(candidate, 0);
                                }

                                if(action != -1)
                                {
                                    boolean claimed = true;
                                    // The player's request is queued with Device.queueMove. Other
                                    // units make others release claims on them, claim the
                                    // candidate and start the script at the action. If the claim
                                    // fails, the loop goes on to the remaining kinds.
                                    if(slot == 0)
                                    {
                                        if(Device.queueMove(action, candidate))
                                        {
                                            clearPending();
                                            result = 1;
                                            break choose;
                                        }
                                    } else
                                    {
                                        notifyNeighbors(0);
                                        if(!claim(candidate, 0))
                                        {
                                            claimed = false;
                                        }

                                        if(special)
                                        {
                                            Device.setPlayerSpeed(Device.toLocalIndex(candidate), 3);
                                        }

                                        if(claimed)
                                        {
                                            clearPending();
                                            motion.startAt(action, (short)candidate, (byte)0, (byte)0, (byte)0);
                                            result = 1;
                                            break choose;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    result = 0;
                } else
                {
                    result = 0;
                }
            }
            handled = result;
        }

        // The player stops here and never gets the autonomous move below.
        if(isPlayer)
        {
            return;
        }

        // Any result, including -1, resets the move timer so the next call draws a new delay.
        if(handled != 0)
        {
            moveTicks = 0;
            return;
        }

        // Delay ranges: 500–2000 ticks if the claimed target is an object below
        // Device.objectCount; 0–1000 once when flag 8 is set, which consumes the flag; otherwise
        // 4000–10000. The first two count as urgent.
        if(moveTicks == 0)
        {
            int minDelay;
            int maxDelay;
            if(target != -1 && target < Device.objectCount)
            {
                minDelay = 500;
                maxDelay = 2000;
                urgent = true;
            } else if((flags & 8) != 0)
            {
                minDelay = 0;
                maxDelay = 1000;
                urgent = true;
                clearFlag((byte)8);
            } else
            {
                minDelay = 4000;
                maxDelay = 10000;
            }
            if(minDelay >= 0)
            {
                delayTicks = (short)Device.randomBetween(minDelay, maxDelay);
            }
        }
        moveTicks += elapsed;

        if(moveTicks > delayTicks)
        {
            moveTicks = 0;
            // The ternary binds loosest: unlinked units need checkConditions(5), meaning able to
            // act and not Device.queuedTargets[0], while linked units need no flags other than 4
            // and 8 and an urgent move.
            if(!linked ? checkConditions(5) : (flags & ~0xc) == 0 && urgent)
            {
                boolean wander = false;
                // A non-urgent move is a wander, allowed only while fewer than 4 order entries are
                // busy.
                if(!urgent)
                {
                    Unit[] units = Device.units;
                    byte[] order = Device.bytesE;
                    int busyCount = 0;
                    int orderIndex = 7;

                    while(--orderIndex >= 0)
                    {
                        if(units[order[orderIndex]].isBusy())
                        {
                            busyCount++;
                        }
                    }

                    wander = busyCount < 4;
                }

                if(wander || urgent)
                {
                    Unit[] units = Device.units;
                    int[] posX = Device.posX;
                    int[] posY = Device.posY;

                    // pick a free spawn point starting at a random one
                    int start = Device.nextRandom() % Device.spawnPointCount;
                    // Same rotation as above: with spawnPointCount 5 and start 3, offsets 4 down
                    // to 0 visit points 2, 1, 0, 4, 3. A count of zero would throw
                    // ArithmeticException in the modulo.
                    int offset = Device.spawnPointCount;

                    while(--offset >= 0)
                    {
                        int pointIndex;
                        if((pointIndex = start + offset) >= Device.spawnPointCount)
                        {
                            pointIndex -= Device.spawnPointCount;
                        }

                        short point;
                        // A spawn point packs x in the low byte and y in the next byte.
                        byte pointX = (byte)(point = Device.spawnPoint(pointIndex));
                        byte pointY = (byte)(point >> 8 & 0xff);

                        // A point is taken if an idle unit stands on it or another unit has it as
                        // its destination.
                        boolean free = true;
                        int orderIndex = 7;
                        int base = Device.objectCount;
                        while(--orderIndex >= 0)
                        {
                            byte other = Device.bytesE[orderIndex];
                            Unit unit;
                            if(!(unit = units[other]).isBusy())
                            {
                                int otherIndex = other + base;
                                if(pointX == posX[otherIndex] >> 16 && pointY == posY[otherIndex] >> 16)
                                {
                                    free = false;
                                    break;
                                }
                            }
                            if(other != slot && (pointX == unit.tileX && pointY == unit.tileY))
                            {
                                free = false;
                                break;
                            }
                        }

                        if(free)
                        {
                            // A free point inside the bounds rectangle in selection mode 4 ends
                            // the search for this call instead of trying further points.
                            if(Device.g_selection == 4 && Device.isInside(pointX, pointY, Device.boundsLeft, Device.boundsTop, Device.boundsRight, Device.boundsBottom))
                            {
                                return;
                            }

                            Device.logState();

                            // On success, other units release claims on this unit, it releases its
                            // own, and the script's entity is cleared.
                            if(findPath(pointX, pointY, -1) > 0)
                            {
                                Device.logState();
                                notifyNeighbors(0);
                                claim(-1, 0);
                                motion.clearEntity();
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the route sprite at x, y with the current facing unless bit 0x80 of flags is set,
     * which makes the byte negative.
     */
    public final void queueMove(int x, int y)
    {
        if(flags < 0)
        {
            return;
        } else
        {
            route.draw(x, y, direction);
            return;
        }
    }

    /**
     * Public route request without crossing avoidance; z of -1 means no final facing and also
     * rejects a destination held by an idle unit.
     */
    public final int findPath(int x, int y, int z)
    {
        return computePath(x, y, z, false, z == -1);
    }

    /**
     * Returns the length from Device.findPath, or -1 when checkOccupied finds an idle unit on the
     * target. The destination is recorded even when no path is found, and Device.restoreTiles runs
     * after every search. On success it stores the legs, faces the first one, starts animation 1
     * and sets flag 1.
     */
    private int computePath(int x, int y, int z, boolean avoidCrossing, boolean checkOccupied)
    {
        Unit[] units = Device.units;
        int[] posX = Device.posX;
        int[] posY = Device.posY;
        int startX = posX[index] >> 16;
        int startY = posY[index] >> 16;
        int base = Device.objectCount;
        boolean free = true;
        blocked = false;
        if(checkOccupied)
        {
            for(int orderIndex = 7; --orderIndex >= 0;)
            {
                byte other;
                if((other = Device.bytesE[orderIndex]) != slot && !units[other].isBusy())
                {
                    int otherIndex = other + base;
                    if(x == posX[otherIndex] >> 16 && y == posY[otherIndex] >> 16)
                    {
                        free = false;
                        break;
                    }
                }
            }
        }
        int length = -1;
        if(free)
        {
            // In selection mode 4 the bounds rectangle is blocked for the search, unless the unit
            // starts inside it, in which case blocked is set instead.
            if(Device.g_selection == 4)
            {
                if(!Device.isInside(startX, startY, Device.boundsLeft, Device.boundsTop, Device.boundsRight, Device.boundsBottom))
                {
                    Device.blockRect(Device.boundsLeft, Device.boundsTop, Device.boundsRight, Device.boundsBottom);
                } else
                {
                    blocked = true;
                }
            }
            tileX = (byte)x;
            tileY = (byte)y;
            tileZ = (byte)z;
            length = Device.findPath(startX, startY, x, y, direction, avoidCrossing);
        }
        Device.restoreTiles();
        if(length > 0)
        {
            // A buffer of 2 or fewer entries is a single tile, so one leg in the current direction
            // ends on it. pathIndex is still set to 0 below.
            if(length <= 2)
            {
                pathX[0] = (byte)((direction & 1) == 0 ? x : y);
                pathY[0] = direction;
                pathLength = 1;
            } else
            {
                // turn the tile list into (direction, coordinate) legs
                byte[] buffer = Device.saveData;
                // Rewritten in place: reading stays two bytes ahead of writing, so no unread tile
                // pair is overwritten.
                int out = 0;
                int in = 0;
                byte prevX = buffer[in++];
                byte prevY = buffer[in++];
                Device.directionTo(buffer[0], buffer[1], buffer[2], buffer[3]);
                while(in < length)
                {
                    byte nextX = buffer[in++];
                    byte nextY = buffer[in++];
                    byte dir = Device.directionTo(prevX, prevY, nextX, nextY);
                    buffer[out++] = dir;
                    if((dir & 1) == 0)
                    {
                        buffer[out++] = nextX;
                    } else
                    {
                        buffer[out++] = nextY;
                    }
                    prevX = nextX;
                    prevY = nextY;
                }
                // keep only the legs where the direction changes
                short count = 0;
                // Example: tiles (0,0),(1,0),(2,0),(2,1) with directions A, A, B (A even, B odd)
                // give pairs (A,1),(A,2),(B,1). Only pairStart 4 differs from the pair before it,
                // emitting leg (A, 2); the last pair adds (B, 1), so pathLength is 2.
                for(int pairStart = 2; pairStart < out; pairStart += 2)
                {
                    if(buffer[pairStart] != buffer[pairStart - 2])
                    {
                        pathX[count] = buffer[pairStart - 1];
                        pathY[count] = buffer[pairStart - 2];
                        count++;
                    }
                }
                pathX[count] = buffer[out - 1];
                pathY[count] = buffer[out - 2];
                pathLength = (short)(count + 1);
            }
            pathIndex = 0;
            direction = pathY[pathIndex];
            stepAnimation(1);
            addFlag((byte)1);
        }
        return length;
    }

    /**
     * Moves to the next leg and takes its direction. After the last leg, clearRoute(0) ends the
     * route but keeps tileX/Y/Z, so the unit can turn to tileZ and be placed exactly on tileX,
     * tileY before the destination is cleared.
     */
    private void advanceStep()
    {
        ++pathIndex;
        if(pathIndex < pathLength)
        {
            direction = ((byte)(pathY[pathIndex] & 0xff));
            return;
        }
        clearRoute(0);
        if(tileZ >= 0)
        {
            direction = ((byte)(tileZ & 0xff));
        }

        Device.posX[index] = tileX << 16;
        Device.posY[index] = tileY << 16;

        syncToMap();

        tileX = tileY = tileZ = -1;
    }

    public final boolean isBusy()
    {
        return (flags & 1) != 0;
    }

    /**
     * Ends the route: stops the animation, clears every flag but 4 and 8 (so isBusy becomes false)
     * and forgets the current leg. A non-zero mode also clears the destination.
     */
    public final void clearRoute(int mode)
    {
        Device.markChanged();
        stepAnimation(0);
        resetAnimation();
        if(mode != 0)
        {
            // Adding half a tile (32768) before masking rounds to the nearest tile: 0x38000 (3.5)
            // becomes 4, while 0x37FFF stays 3. This applies only to indices below
            // Device.entityCount.
            if(index < Device.entityCount)
            {
                // snap to the nearest whole tile
                Device.posX[index] = Device.posX[index] + 32768 & 0xffff0000;
                Device.posY[index] = Device.posY[index] + 32768 & 0xffff0000;
                syncToMap();
            }
            tileY = tileX = tileZ = -1;
        }
        pathIndex = -1;
        fineX = fineY = 0;
    }

    /**
     * Sets the sprite state and copies route.isDone() into flag 2.
     */
    public final void stepAnimation(int animation)
    {
        route.setState(animation);
        if(route.isDone())
        {
            clearFlag((byte)2);
        } else
        {
            addFlag((byte)2);
        }
    }

    /**
     * True only when no flag other than 4 and 8 is set and the script's isSpecial() also returns
     * true.
     */
    public final boolean canAct()
    {
        return (flags & -13) == 0 && motion.isSpecial();
    }

    /**
     * Places the unit on a whole tile at (x, y) and masks the facing to 0..3.
     */
    public final void placeAt(int x, int y, int newDirection)
    {
        Device.posX[index] = x << 16;
        Device.posY[index] = y << 16;
        syncToMap();
        setDirection(newDirection);
    }

    private void resetAnimation()
    {
        Device.markChanged();
        clearFlag((byte)-13);
    }

    private void addFlag(byte bits)
    {
        flags = (byte)(flags | bits);
    }

    private void clearFlag(byte bits)
    {
        flags = (byte)(flags & ~bits);
    }

    /**
     * Must run before setMode, which writes offsetX and offsetY by slot.
     */
    public static void initTables()
    {
        offsetX = new byte[21];
        offsetY = new byte[21];
    }

    public final boolean isWaiting()
    {
        return (flags & 0x10) != 0;
    }

    public final boolean isHeld()
    {
        return (flags & 0x20) != 0;
    }

    /**
     * Mode 0 sets waiting and mode 1 sets held, each with its own offset. Any other mode restores
     * the default offset and clears waiting, or clears held only when not waiting, so clearing
     * both takes two calls. Non-player units with a target call Device.setActorFlag, with false in
     * mode 0 and true in the default case.
     */
    public final void setMode(int mode)
    {
        int dx, dy;
        switch(mode)
        {
        case 0:
            dx = 24;
            dy = -40;
            if(slot != 0 && target != -1)
            {
                Device.setActorFlag(target, false);
            }
            addFlag((byte)16);
            break;

        case 1:
            dx = 0;
            dy = -16;
            addFlag((byte)32);
            break;

        default:
            dx = 0;
            dy = -40;

            if(slot != 0 && target != -1)
            {
                Device.setActorFlag(target, true);
            }

            if(isWaiting())
            {
                clearFlag((byte)0x10);
                break;
            }
            if(isHeld())
            {
                clearFlag((byte)0x20);
            }
            break;
        }

        offsetX[slot] = (byte)dx;
        offsetY[slot] = (byte)dy;
    }

    /**
     * Reserves a slot on object candidate. The same candidate returns true at once; otherwise the
     * old reservation is released using its stored value, and -1 just releases and returns true. A
     * new reservation needs Device.isSlotNotFull, a pickDirection result from this unit's tile
     * other than Device.defaultDirection, and a successful setSlotBit. On failure it returns false
     * with no target held.
     */
    public final boolean claim(int candidate, int mode)
    {
        if(candidate != -1 && candidate == target)
        {
            return true;
        }

        if(target != -1)
        {
            Device.clearSlotBit(target, targetDist);
            target = -1;
            targetDist = Device.defaultDirection;
        }

        if(candidate == -1)
        {
            return true;
        }

        if(Device.isSlotNotFull(candidate))
        {
            int x = Device.posX[index] >> 16;
            int y = Device.posY[index] >> 16;
            int reserved;

            if((reserved = Device.pickDirection(candidate, x, y, true, mode)) != Device.defaultDirection && Device.setSlotBit(candidate, reserved))
            {
                target = (short)(candidate);
                targetDist = (byte)reserved;
                return true;
            }
        }
        return false;
    }

    public final short getTarget()
    {
        return target;
    }

    public final byte getTargetDist()
    {
        return targetDist;
    }

    /**
     * Writes the reservation fields directly, without setting or clearing any slot bit through
     * Device.
     */
    public final void setTarget(int newTarget, int dist)
    {
        target = (short)newTarget;
        targetDist = (byte)dist;
    }

    /**
     * Records the command and runs it now, unless the unit has no route and cannot act, in which
     * case updateMovement runs it later. For any slot but Device.localSlot, the script is told
     * whether it was deferred, and when it runs now the route is first cleared and snapped.
     */
    public final void requestCommand(int newCommand)
    {
        wantsMove = true;
        command = (byte)(newCommand);
        boolean busyFree = false;

        if((flags & 1) == 0 && !canAct())
        {
            busyFree = true;
        }

        if(slot != Device.localSlot)
        {
            motion.setFinish(busyFree);
            if(!busyFree)
            {
                clearRoute(1);
            }
        }
        if(!busyFree)
        {
            runCommand();
            wantsMove = false;
        }
    }

    /**
     * Commands 2 and 3 release this unit's own claim; any other makes the other units release
     * their claims on it.
     */
    private void runCommand()
    {
        if(command == 2 || command == 3)
        {
            claim(-1, 0);
            return;
        }
        notifyNeighbors(0);
    }

    /**
     * Reasons 0 and 1 both make every other order entry whose target equals this unit's index
     * release that claim; other reasons do nothing.
     */
    public final void notifyNeighbors(int reason)
    {
        for(int i = 0; i < 7; i++)
        {
            byte other;
            if((other = Device.bytesE[i]) != slot)
            {
                Unit unit = Device.units[other];
                short self = index;
                switch(reason)
                {
                case 0:
                case 1:
                    if(unit.target == self)
                    {
                        unit.claim(-1, 0);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Linking sets flag 4, calls Device.addObject(slot, 1, -1), jumps the script to 29 and stores
     * the slot in Device.followerId; unlinking undoes these. A call that does not change the state
     * does nothing.
     */
    public final void setLinked(boolean link)
    {
        boolean linked = isLinked();

        if(link)
        {
            if(!linked)
            {
                addFlag((byte)4);
                Device.addObject(slot, 1, -1);
                motion.jumpTo(29);
                Device.followerId = slot;
            }
        } else
        if(linked)
        {
            clearFlag((byte)4);
            motion.setFinish(false);
            Device.removeObject(slot, 1);
            Device.followerId = -1;
        }
    }

    public final boolean isLinked()
    {
        if((flags & 4) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final void clearPending()
    {
        pending &= 0xF8;
    }

    public final void addPending(int bits)
    {
        pending |= bits;
    }

    /**
     * Ready means able to act, active, not linked and holding no claim.
     */
    public final boolean isReadyToAct()
    {
        return canAct() && Device.isActive(index) && (flags & 4) == 0 && target == -1;
    }

    public final void setPaused(boolean running)
    {
        // The running flag is inverted: setPaused(true) leaves the unit running and setPaused(false)
        // pauses it. reset() and setIndexAndDirection() therefore leave it unpaused.
        paused = !running;
    }

    /**
     * Each set bit of required is tested, and met gains that bit only when it holds: 1 can act, 2
     * not linked, 4 not Device.queuedTargets[0], 8 active, 16 no target, 32 no route, 64 selection
     * 4, 128 not paused, 256 gameMode not 2, 512 not the local slot. Any other bit can never be
     * met, so it makes the result false. Example: 43 needs 1, 2, 8 and 32.
     */
    public final boolean checkConditions(int required)
    {
        int met = 0;
        if((required & 1) != 0)
        {
            met |= canAct() ? 1 : 0;
        }
        if((required & 0x20) != 0)
        {
            met |= (flags & 1) != 0 ? 0 : 32;
        }
        if((required & 2) != 0)
        {
            met |= (flags & 4) != 0 ? 0 : 2;
        }
        if((required & 4) != 0)
        {
            met |= index == Device.queuedTargets[0] ? 0 : 4;
        }

        if((required & 8) != 0)
        {
            met |= Device.isActive(index) ? 8 : 0;
        }
        if((required & 0x10) != 0)
        {
            met |= target == -1 ? 16 : 0;
        }

        if((required & 0x40) != 0)
        {
            met |= Device.g_selection == 4 ? 64 : 0;
        }

        if((required & 0x80) != 0)
        {
            met |= paused ? 0 : 128;
        }

        if((required & 0x100) != 0)
        {
            met |= Device.gameMode == 2 ? 0 : 256;
        }

        if((required & 0x200) != 0)
        {
            met |= slot == Device.localSlot ? 0 : 512;
        }
        return met == required;
    }
}

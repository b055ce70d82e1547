/*
 * Runs compact bytecode scripts for one unit slot. The scripts are stored as short arrays.
 * startAt, jumpTo, tryJump and saveState choose a code array, an end offset and a start pc, and
 * the caller then calls advance with the elapsed ticks. advance runs opcodes in a loop until a
 * yield, a stop or the end of the code, and each opcode reads its inline operands after its own
 * word and moves pc by its own width. Operands of 1000 and above usually name a local register,
 * and loadOperands turns a unit or entity reference into raw, entity and unit-slot forms. Wait
 * conditions live in fields and are checked again at the start of each advance, while counters is
 * static and so is shared by every interpreter.
 */
package unnamed;

/**
 * Interpreter for the engine's bytecode scripts, with eight local registers,
 * eight shared counters and an eight-level call stack.
 */
public final class ScriptInterpreter {

    /**
     * Unit slot this interpreter drives. Slots below 21 index Device.units directly, and larger
     * slots fall back to unit 0 in opcodes 14 and 76. Slot 0 also gets completion hooks and
     * notices, and opcodes 33 and 34 only act for slot 0 or 22.
     */
    private byte slot;
    /**
     * Jumps (opcode 11) and calls (opcode 55) move pc but leave this at the started script,
     * because they call setPosition with preserveTarget. The completion hooks in advance read it.
     */
    private short target;        // current script index (-1 = none, >=0 = shared script data, <0 = preset script)
    private short[] code;        // active bytecode array
    /**
     * advance does nothing once pc reaches this and no wait is pending. reset sets it to 0, so an
     * idle interpreter returns at once.
     */
    private short codeLength;    // end offset of active code region
    /**
     * Holds -1 when the script has no entity. loadOperands reads it for reference codes 32 and 33,
     * opcode 71 copies it into a register, and opcode 28 can replace it.
     */
    public short currentEntity;
    /**
     * Holds the destination x, y and facing, set by startAt or by opcode 28. Opcode 14 paths the
     * unit to all three, opcode 51 with facing 4 or 5 reads index 2, and opcode 72 stores index 2
     * in a register.
     */
    public byte[] params;

    /**
     * Offset into code. Stop opcodes set it to 32767 so that it is past any short codeLength.
     */
    private int pc;              // program counter
    private boolean waiting;     // blocked on a wait condition
    /**
     * 0 means no timed wait. Opcode 2 with n = 5 at tick 40 sets 90, and the wait clears on the
     * first advance where tick exceeds 90.
     */
    private int waitUntil;       // tick when a timed wait expires

    /**
     * Operand values 1000 to 1007 read these eight registers, and register writes index them with
     * the operand minus 1000.
     */
    private int[] registers; // local R0-R7
    /**
     * Static, so every interpreter reads and writes the same eight values through opcodes 7 to 10.
     */
    public static int[] counters = new int[8]; // shared counters

    /**
     * Counts elapsed ticks for timed waits. resetFlags zeroes it, which happens on every start,
     * jump and call, so opcode 55 saves it and the return restores it.
     */
    private int tick;            // elapsed ticks in current run
    private byte savedA;         // unit waited on until it stops moving
    private byte savedB;         // unit waited on until its action is done
    private boolean paused;      // waiting while the game reports busy

    /**
     * Last value drawn by opcode 13, kept so the next draw can avoid repeating it.
     */
    private int lastResult;
    /**
     * Work area of 32 words for generated prologues and for the copy of preset -3. Code built here
     * must fit in those 32 words.
     */
    private short[] buffer;

    /**
     * isSpecial matches target against these values. Because -1 is in the list, an idle
     * interpreter also counts as special.
     */
    private static short[] specialIds = {-1, 30};
    /**
     * isUnblocked returns false while target is any of these script indices.
     */
    private static short[] blockedIds = {467, 463, 466, 462, 461, 464, 465};
    /**
     * Same values as blockedIds but a separate array, so writing to one leaves the other as it is.
     */
    public static short[] spriteIds = {467, 463, 466, 462, 461, 464, 465};

    /**
     * Output of loadOperands: [0] raw value, [1] entity reference, [2] unit slot. Each call
     * overwrites all three, so opcodes copy the value they need before loading a second operand.
     */
    private short[] operands;
    /**
     * Set by setFinish(true) or by opcode 81 from another interpreter, and tested by opcode 80.
     * When the script completes, advance calls reset if this is set.
     */
    private boolean finishAfter;

    // Function call stack (8 levels)
    private byte callDepth;
    /**
     * Parallel frame arrays of eight entries each, created on the first call opcode. Entry i holds
     * the caller's code, end, return pc and tick at depth i.
     */
    private short[][] callStackCode;
    private short[] callStackEnd;
    private int[] callStackPc;
    private int[] callStackTick;

    /**
     * Script index and entity that saveState interrupted. Opcode 76 restarts or abandons them.
     */
    private short savedTarget;
    private short savedEntity;
    /**
     * Retry budget for opcode 76. The post-decrement test gives eight retry passes from a start
     * value of 8.
     */
    private byte repeatCount;

    /**
     * Allocates the per-instance arrays, then initialize leaves the interpreter idle with no code.
     */
    public ScriptInterpreter(int slot) {
        Device.traceQuery();
        this.slot = (byte) slot;
        this.currentEntity = -1;
        this.params = new byte[3];
        this.buffer = new short[32];
        this.registers = new int[8];
        this.operands = new short[3];
        this.initialize();
    }

    // ------------------------------------------------------------------
    //  Script control
    // ------------------------------------------------------------------

    /**
     * Starts execution at the given script index with optional entity params.
     */
    public final void startAt(short index, short entity, byte destX, byte destY, byte facing) {
        // Clears waits and drops every call frame so the new script starts at top level. target
        // keeps the requested index even if index is replaced by the walk preset below.
        this.resetFlags();
        this.callDepth = 0;
        this.target = index;

        boolean hasEntity;
        short entityIdx;
        // Entity numbers at or above Device.objectCount refer to units, the same offset
        // loadOperands adds for unit slots. Only these get the wait and face steps of the
        // prologue.
        if (entity >= Device.objectCount) {
            hasEntity = true;
            entityIdx = Device.toLocalIndex(entity);
        } else {
            hasEntity = false;
            entityIdx = -1;
        }

        byte resolvedA = destX;
        byte resolvedB = destY;
        byte resolvedC = facing;

        // With an entity, claims it for this slot's unit and works out where to stand. Device.posX
        // and Device.posY are shifted right by 16 to get whole cells.
        if (entity != -1) {
            Unit unit = Device.units[this.slot];
            int slotIdx = Device.objectCount + this.slot;
            byte moveFlags = Device.classifyCell(index);
            unit.claim(entity, moveFlags);

            // A negative getTargetDist means no side has been chosen yet. A direction is then
            // picked from the unit's current cell, and it is recorded only if it differs from
            // Device.defaultDirection and Device.setSlotBit accepts it.
            int pathResult = unit.getTargetDist();
            if (pathResult < 0) {
                pathResult = Device.pickDirection(entity, Device.posX[slotIdx] >> 16, Device.posY[slotIdx] >> 16, false, moveFlags);
                if (pathResult != Device.defaultDirection && Device.setSlotBit(entity, pathResult)) {
                    unit.setTarget(entity, pathResult);
                }
            }

            // Device.coordBuffer is shared scratch space. A successful computeActorMove overrides
            // the destX, destY and facing passed by the caller.
            byte[] coords = Device.coordBuffer;
            if (Device.computeActorMove(entity, pathResult, coords, moveFlags)) {
                resolvedA = coords[0];
                resolvedB = coords[1];
                resolvedC = coords[2];
            }

            // If the unit is not already standing on the resolved cell, the walk preset -3 runs
            // first. For example, a unit at (4,7) with destination (5,7) switches to -3, while a
            // unit already at (5,7) keeps the requested index.
            if (index != -3 && ((Device.posX[slotIdx] >> 16) - resolvedA != 0 || (Device.posY[slotIdx] >> 16) - resolvedB != 0)) {
                index = -3;
            }
        }

        // For a shared script with an entity, the unit is already in place. The buffer gets a
        // prologue that turns the units and waits, followed by opcode 11 to the real block.
        if (index >= 0) {
            // Non-negative: script from the shared script data
            if (entity != -1) {
                int pos = emitPrologue(this.buffer, 0, hasEntity, entityIdx);
                this.buffer[pos++] = 11; // switch to script
                this.buffer[pos++] = this.target;
                this.code = this.buffer;
                this.codeLength = (short) pos;
                this.pc = 0;
            } else {
                // Device.enemyIds maps the index to a block start inside Device.iconIds. The word
                // at start+2 holds the code length and the code begins at start+3. For example,
                // start 100 with iconIds[102] = 20 runs pc 103 up to end 123.
                this.code = Device.iconIds;
                short blockStart = Device.enemyIds[index];
                this.codeLength = (short) (blockStart + 3 + Device.iconIds[blockStart + 2]);
                this.pc = blockStart + 3;
            }
        } else {
            // Negative: preset script at -(index + 3)
            short[] entityScript = Device.g_layout[-(index - -3)];
            int scriptIdx = 0;
            int scriptLen = entityScript.length;
            short[] activeCode = entityScript;

            // Only preset -3 is copied into the buffer, so that a prologue can be appended after
            // it. Other presets run straight from the Device.g_layout array.
            if (index == -3) {
                activeCode = this.buffer;
                for (; scriptIdx < scriptLen; scriptIdx++) {
                    this.buffer[scriptIdx] = entityScript[scriptIdx];
                }
            }

            // Appends only when the walk was put in front of a different requested script. The
            // copy plus the 10-word maximum prologue plus the 2-word jump must fit in 32 words,
            // and scriptLen grows by exactly the words added.
            if (this.target != index && index == -3) {
                int startIdx = scriptIdx;
                int pos = emitPrologue(this.buffer, scriptIdx, hasEntity, entityIdx);
                this.buffer[pos++] = 11;
                this.buffer[pos++] = this.target;
                scriptLen += (pos - startIdx);
                activeCode = this.buffer;
            }

            this.code = activeCode;
            this.codeLength = (short) scriptLen;
            this.pc = 0;
        }

        // params is written after the code is chosen, so the prologue's facing opcodes read these
        // resolved values when they run.
        this.currentEntity = Device.toExternalIndex(entity);
        this.params[0] = resolvedA;
        this.params[1] = resolvedB;
        this.params[2] = resolvedC;
    }

    /**
     * Writes opcodes that turn this unit to the facing in params and then yield. When a unit
     * entity is involved, it also waits for that unit's action (unless it is Device.bytesH),
     * yields again, and turns that unit the opposite way. Returns the next free position, which is
     * 4 words on from pos without an entity and 7 or 10 with one.
     */
    private static int emitPrologue(short[] buf, int pos, boolean hasEntity, short entityIdx) {
        buf[pos++] = 51;   // set facing
        buf[pos++] = 30;   // of this unit
        buf[pos++] = 4;    // to the facing in params
        buf[pos++] = 0;    // yield

        if (hasEntity) {
            if (entityIdx != Device.bytesH) {
                buf[pos++] = 18; // wait for the entity's action
                buf[pos++] = entityIdx;
                buf[pos++] = 0;  // yield
            }

            buf[pos++] = 51;   // set facing
            buf[pos++] = entityIdx;
            buf[pos++] = 5;    // opposite to the facing in params
        }

        return pos;
    }

    /**
     * Queues move -1 for the entity through Device.queueMove, the same call opcode 12 makes.
     */
    public static void resetEntity(short entity) {
        Device.queueMove(entity, -1);
    }

    /**
     * While a script is active, target is kept and only pc moves to the new block. When idle,
     * target becomes scriptIndex. Returns whether a script was active. A negative index only
     * rewinds pc in the current code array.
     */
    public final boolean tryJump(int scriptIndex) {
        boolean unchanged = this.target != -1;
        this.setPosition(scriptIndex, unchanged, false);
        if (unchanged) return true;
        return false;
    }

    /**
     * Unlike tryJump, this always replaces target and clears currentEntity.
     */
    public final void jumpTo(int scriptIndex) {
        this.setPosition(scriptIndex, false, false);
    }

    /**
     * Clears all wait state before moving. A non-negative index loads a block from the shared
     * script data, as startAt does. A negative index keeps the current code array and codeLength
     * and only rewinds pc to 0.
     */
    private void setPosition(int index, boolean preserveTarget, boolean preserveEntity) {
        if (!preserveTarget) {
            this.target = (short) index;
        }
        this.resetFlags();

        if (index >= 0) {
            this.code = Device.iconIds;
            short blockStart = Device.enemyIds[index];
            this.codeLength = (short) (blockStart + 3 + Device.iconIds[blockStart + 2]);
            this.pc = blockStart + 3;
        } else {
            this.pc = 0;
        }

        if (!preserveEntity) {
            this.currentEntity = -1;
        }
    }

    /**
     * Deferred finishing lets the script run to its end and then reset from advance. Otherwise the
     * script stops at once.
     */
    public final void setFinish(boolean deferred) {
        if (deferred) {
            this.finishAfter = true;
        } else {
            this.reset();
        }
    }

    /**
     * Leaves code, currentEntity and params as they are. A codeLength of 0 with pc 0 is enough for
     * advance to return early.
     */
    private void reset() {
        this.target = -1;
        this.codeLength = 0;
        this.pc = 0;
        this.waiting = false;
    }

    public final void saveState() {
        // currentEntity is stored in its external form. Opcode 76 later passes it through
        // loadOperands to get an entity reference.
        this.savedTarget = this.target;
        this.savedEntity = this.currentEntity;


        // startAt does not touch repeatCount, so this count survives into preset -4 (layout entry
        // 1), which runs with no entity and a facing of -1.
        this.repeatCount = 8;
        this.startAt((short) -4, (short) -1, (byte) 0, (byte) 0, (byte) -1);
    }

    public final short getTarget() {
        return this.target;
    }

    /**
     * Setting callDepth to 0 discards any frames but keeps the stack arrays for reuse. buffer[0]
     * is set to -1 before any prologue is built.
     */
    public final void initialize() {
        this.target = -1;
        this.code = null;
        this.codeLength = 0;
        this.pc = 0;
        this.buffer[0] = -1;
        this.callDepth = 0;
        this.resetFlags();
    }

    /**
     * A value of -1 in savedA or savedB means no unit wait is pending.
     */
    private void resetFlags() {
        this.tick = 0;
        this.finishAfter = false;
        this.paused = false;
        this.waiting = false;
        this.waitUntil = 0;
        this.savedA = -1;
        this.savedB = -1;
    }

    public final void clearEntity() {
        this.currentEntity = -1;
    }

    // ------------------------------------------------------------------
    //  Main execution loop
    // ------------------------------------------------------------------

    public final void advance(int elapsed) {
        // A pending wait keeps advance running even after the code has ended, so the completion
        // hooks below fire only once the wait clears.
        if (this.pc >= this.codeLength && !this.waiting) return;

        this.tick += elapsed;

        // Each of the four wait conditions clears on its own, and waiting ends only when all of
        // them are clear. The timer uses a strict comparison, so waitUntil 90 clears at tick 91.
        if (this.waiting) {
            if (this.waitUntil != 0 && this.waitUntil < this.tick) {
                this.waitUntil = 0;
            }
            if (this.savedA >= 0 && !Device.isPlayerActive(this.savedA)) {
                this.savedA = -1;
            }
            if (this.savedB >= 0 && Device.isPlayerDone(this.savedB)) {
                this.savedB = -1;
            }
            if (this.paused && !Device.isFinished()) {
                this.paused = false;
            }
            if (this.waitUntil == 0 && this.savedA < 0 && this.savedB < 0 && !this.paused) {
                this.waiting = false;
            }
        }

        if (!this.waiting) {
            // dir decides what happens at the end of the code: 1 leaves the loop, and 0 keeps
            // running the caller a frame was just popped back to.
            ScriptInterpreter self = this;
            int dir = 1;
            int endPc;

            // Each case either continues to the next opcode in the same frame, breaks out of run
            // with endPc set, or breaks out of the switch to the shared pc += 4 used by the 4-word
            // opcodes 13, 19 and 83.
            run:
            while (true) {
                if (self.pc < self.codeLength) {
                    switch (self.code[self.pc]) {
                        // Yield: the frame ends with pc just past this opcode, and the next
                        // advance resumes there.
                        case 0:
                            endPc = self.pc + 1;
                            break run;
                        // Stop: an endPc of 32767 is past any end, so the completion hooks run in
                        // this same call.
                        case 1:
                            Device.traceControl();
                            self.waiting = false;
                            endPc = 32767;
                            break run;
                        case 2:
                            Device.traceQuery();
                            // Setting waiting does not stop this loop, which runs on until the
                            // next yield (0). Later frames then skip execution until the wait
                            // clears, so every wait opcode must be followed by a yield. Here the
                            // delay is the operand times 10 ticks.
                            self.waiting = true;
                            self.waitUntil = self.tick + self.code[self.pc + 1] * 10;
                            self.pc += 2;
                            continue;
                        case 3:
                            Device.traceControl();
                            self.waiting = false;
                            endPc = 32767;
                            break run;
                        case 4: {
                            Device.traceControl();
                            // Layout is op, register (1000+n), value. For example, 4,1002,7 sets
                            // R2 to 7 and 4,1002,1000 copies R0 into R2. A literal of 1000 or more
                            // cannot be stored this way.
                            int val = self.code[self.pc + 2];
                            if (val >= 1000) {
                                val = self.registers[val - 1000];
                            }
                            self.registers[self.code[self.pc + 1] - 1000] = val;
                            self.pc += 3;
                            continue;
                        }
                        case 5:
                            Device.traceControl();
                            self.registers[self.code[self.pc + 1] - 1000]++;
                            self.pc += 2;
                            continue;
                        case 6: {
                            Device.traceControl();
                            // Layout is op, register, comparator, value, skip. On a failed
                            // comparison pc moves skip words past the end of this 5-word
                            // instruction. For example, skip 3 jumps over one following 3-word
                            // instruction.
                            int compareValue = self.code[self.pc + 3];
                            if (compareValue >= 1000) {
                                compareValue = self.registers[compareValue - 1000];
                            }
                            if (!compare(self.registers[self.code[self.pc + 1] - 1000],
                                    self.code[self.pc + 2], compareValue)) {
                                self.pc += self.code[self.pc + 4];
                            }
                            self.pc += 5;
                            continue;
                        }
                        case 7: {
                            Device.traceControl();
                            // Unlike opcode 4, the destination is a plain counter index 0 to 7,
                            // and a source of 1000 or more reads a counter rather than a register.
                            int val = self.code[self.pc + 2];
                            if (val >= 1000) {
                                val = counters[val - 1000];
                            }
                            counters[self.code[self.pc + 1]] = val;
                            self.pc += 3;
                            continue;
                        }
                        case 8:
                            Device.traceControl();
                            counters[self.code[self.pc + 1]]++;
                            self.pc += 2;
                            continue;
                        case 9: {
                            Device.traceControl();
                            // Same layout and skip rule as opcode 6, but both sides read counters.
                            int compareValue = self.code[self.pc + 3];
                            if (compareValue >= 1000) {
                                compareValue = counters[compareValue - 1000];
                            }
                            if (!compare(counters[self.code[self.pc + 1]],
                                    self.code[self.pc + 2], compareValue)) {
                                self.pc += self.code[self.pc + 4];
                            }
                            self.pc += 5;
                            continue;
                        }
                        case 10:
                            Device.traceControl();
                            // An operand of -1 clears all eight counters; any other value clears
                            // that one counter.
                            if (self.code[self.pc + 1] == -1) {
                                for (int k = 0; k < counters.length; k++) {
                                    counters[k] = 0;
                                }
                            } else {
                                counters[self.code[self.pc + 1]] = 0;
                            }
                            self.pc += 2;
                            continue;
                        case 11: {
                            // Jumps without pushing a frame, so reaching the end of the new block
                            // returns to whatever frame was already on the stack. A block of -1 is
                            // a 2-word no-op.
                            Device.traceCommand();
                            short block = self.code[self.pc + 1];
                            if (block != -1) {
                                self.setPosition(block, true, true);
                                continue;
                            }
                            self.pc += 2;
                            continue;
                        }
                        case 12: {
                            short act = self.code[self.pc + 1];
                            if (act >= 0) {
                                Device.queueMove(act, -1);
                                continue;
                            }
                            self.pc += 2;
                            continue;
                        }
                        case 13: {
                            Device.traceControl();
                            // Redraws while the value equals the previous draw, up to five draws
                            // in total. With low equal to high the result can still repeat. The
                            // register operand sits at pc+3 and the instruction leaves through the
                            // shared pc += 4.
                            short low = self.code[self.pc + 1];
                            short high = self.code[self.pc + 2];
                            int attempts = 4;
                            int drawn;
                            while ((drawn = Device.randomBetween(low, high)) == self.lastResult && attempts-- > 0) {
                                // retry
                            }
                            self.lastResult = drawn;
                            self.registers[self.code[self.pc + 3] - 1000] = drawn;
                            break;
                        }
                        case 14: {
                            Device.traceControl();
                            // Paths this slot's unit to params. A negative findPath result makes
                            // the unit request command 1 and release its claim, and slot 0 also
                            // queues a notice. This is a 1-word instruction.
                            Unit unit = Device.units[self.slot < 21 ? self.slot : (byte) 0];

                            if (unit != null && unit.findPath(self.params[0], self.params[1], self.params[2]) < 0) {
                                unit.requestCommand(1);
                                unit.claim(-1, 0);
                                if (self.slot == 0) {
                                    Device.enqueueNotice(0, 11, 12, 0);
                                }
                            }
                            self.pc++;
                            continue;
                        }
                        case 15: {
                            // Layout is op, unit, expected, skip. Equality comparator 4 tests
                            // isPlayerActive as 0 or 1 against the expected value and skips on a
                            // mismatch.
                            self.loadOperands(self.code[self.pc + 1]);
                            short unitSlot = self.operands[2];
                            Device.traceQuery();
                            boolean grounded = Device.isPlayerActive(unitSlot);
                            if (!compare(grounded ? 1 : 0, 4, self.code[self.pc + 2])) {
                                self.pc += self.code[self.pc + 3];
                            }
                            self.pc += 4;
                            continue;
                        }
                        case 16: {
                            // Waits until Device.isPlayerActive reports the unit as inactive; see
                            // the check at the start of advance.
                            self.loadOperands(self.code[self.pc + 1]);
                            short unitSlot = self.operands[2];
                            Device.traceQuery();
                            self.savedA = (byte) unitSlot;
                            self.waiting = true;
                            self.pc += 2;
                            continue;
                        }
                        // Sets the unit's state. A non-zero third word also waits until
                        // Device.isPlayerDone reports the unit finished.
                        case 17: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short unitSlot = self.operands[2];
                            short state = self.code[self.pc + 2];
                            Device.traceCommand();
                            Device.setPlayerState(unitSlot, state);
                            if (self.code[self.pc + 3] != 0) {
                                self.savedB = (byte) unitSlot;
                                self.waiting = true;
                            }
                            self.pc += 4;
                            continue;
                        }
                        case 18: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short unitSlot = self.operands[2];
                            Device.traceQuery();
                            self.savedB = (byte) unitSlot;
                            self.waiting = true;
                            self.pc += 2;
                            continue;
                        }
                        case 19: {
                            // The duration can come from a register and is shifted left 8 bits, so
                            // 3 becomes 768.
                            self.loadOperands(self.code[self.pc + 1]);
                            short unitSlot = self.operands[2];
                            int dur = self.code[self.pc + 3];
                            if (dur >= 1000) {
                                dur = self.registers[dur - 1000];
                            }
                            Device.adjustPanel(unitSlot, self.code[self.pc + 2], dur << 8);
                            Device.traceAnimate();
                            break;
                        }
                        case 20: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short unitSlot = self.operands[2];
                            short kind = self.code[self.pc + 2];
                            Device.traceCommand();
                            Device.addObject(unitSlot, kind, -1);
                            self.pc += 3;
                            continue;
                        }
                        case 21: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short unitSlot = self.operands[2];
                            short kind = self.code[self.pc + 2];
                            Device.traceCommand();
                            Device.removeObject(unitSlot, kind);
                            self.pc += 3;
                            continue;
                        }
                        // Stalls on this opcode, ending the frame with pc unchanged, while
                        // currentEntity still exists. It moves on only once the entity is gone.
                        case 22: {
                            Device.traceQuery();
                            if (!Device.entityExists(self.currentEntity)) {
                                self.pc++;
                            } else { endPc = self.pc; break run; }
                            continue;
                        }
                        case 23: {
                            // The flag index can come from a register; the flag is set on for any
                            // non-zero second operand.
                            int flagIndex = self.code[self.pc + 1];
                            if (flagIndex >= 1000) {
                                flagIndex = self.registers[flagIndex - 1000];
                            }
                            Device.traceCommand();
                            Device.setActiveFlag(flagIndex, self.code[self.pc + 2] != 0);
                            self.pc += 3;
                            continue;
                        }
                        case 24: {
                            int spriteId = self.code[self.pc + 1];
                            if (spriteId >= 1000) {
                                spriteId = self.registers[spriteId - 1000];
                            }
                            Device.traceQuery();
                            // Same shape as 22: advances only while the sprite is hidden, so the
                            // script stalls here while the sprite shows.
                            if (!Device.isSpriteShown(spriteId)) {
                                self.pc += 2;
                            } else { endPc = self.pc; break run; }
                            continue;
                        }
                        case 25: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short unitSlot = self.operands[2];
                            Device.traceQuery();
                            Device.removeUnit(unitSlot);
                            self.pc += 2;
                            continue;
                        }
                        case 26: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short unitSlot = self.operands[2];
                            Device.traceQuery();
                            if (!compare(Device.isPlayerJumping(unitSlot) ? 1 : 0, 4, self.code[self.pc + 2])) {
                                self.pc += self.code[self.pc + 3];
                            }
                            self.pc += 4;
                            continue;
                        }
                        case 27:
                            Device.traceControl();
                            Device.checkpoint();
                            self.pc++;
                            continue;
                        // Moves a unit toward an entity. It claims the target, computes the
                        // approach cell and paths to it, and records the entity and cell in
                        // currentEntity and params. If the path fails, the target is released and
                        // claimed again with flags 0 before the next try.
                        case 28: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short unitSlot = self.operands[2];
                            self.loadOperands(self.code[self.pc + 2]);
                            short entityRef = self.operands[1];
                            Device.traceCommand();
                            if (entityRef >= 0) {
                                Unit unit = Device.getPlayer(unitSlot);
                                if (unit != null) {
                                    unit.notifyNeighbors(0);
                                    byte moveFlags = 0;
                                    // Cell-classification flags apply only when this slot's own
                                    // unit is jumping; otherwise the flags stay 0.
                                    if (self.slot < 21 && Device.isPlayerJumping(self.slot)) {
                                        moveFlags = Device.classifyCell(self.target);
                                    }
                                    if (unit.claim(entityRef, moveFlags)) {
                                        int attempts = 4;
                                        // At most four passes: a successful path sets attempts to
                                        // 0 and the pre-decrement stops the loop. A failed
                                        // computeActorMove also uses up a pass.
                                        do {
                                            short claimedTarget = unit.getTarget();
                                            byte side = unit.getTargetDist();
                                            byte[] coords = Device.coordBuffer;
                                            if (Device.computeActorMove(claimedTarget, side, coords, moveFlags)) {
                                                byte destX = coords[0];
                                                byte destY = coords[1];
                                                byte destFacing = coords[2];
                                                self.currentEntity = Device.toExternalIndex(claimedTarget);
                                                self.params[0] = destX;
                                                self.params[1] = destY;
                                                self.params[2] = destFacing;
                                                if (unit.findPath(destX, destY, destFacing) < 0) {
                                                    unit.claim(-1, 0);
                                                    unit.claim(claimedTarget, 0);
                                                } else {
                                                    attempts = 0;
                                                }
                                            }
                                        } while (--attempts > 0);
                                    }
                                }
                            }
                            self.pc += 3;
                            continue;
                        }
                        case 29: {
                            Device.traceCommand();
                            self.loadOperands(self.code[self.pc + 1]);
                            short entityA = self.operands[1];
                            self.loadOperands(self.code[self.pc + 2]);
                            short entityB = self.operands[1];
                            // Manhattan distance in whole cells. Addition binds tighter than the
                            // shift, so the 16.16 sum is shifted once. For example, dx 0x30000 and
                            // dy 0x10000 give 4. The layout is op, A, B, comparator, threshold,
                            // skip.
                            int dist = Math.abs(Device.posX[entityA] - Device.posX[entityB])
                                    + Math.abs(Device.posY[entityA] - Device.posY[entityB]) >> 16;
                            int threshold = self.code[self.pc + 4];
                            if (threshold >= 1000) {
                                threshold = self.registers[threshold - 1000];
                            }
                            if (!compare(dist, self.code[self.pc + 3], threshold)) {
                                self.pc += self.code[self.pc + 5];
                            }
                            self.pc += 6;
                            continue;
                        }
                        case 30: {
                            Device.traceCommand();
                            // Hands the operand to Device.enterGame, then stops the script like
                            // opcodes 1 and 3.
                            Device.enterGame(self.code[self.pc + 1]);
                            self.waiting = false;
                            endPc = 32767;
                            break run;
                        }
                        case 31: {
                            Device.traceCommand();
                            // Compares Device.boardOriginY with a literal: op, comparator, value,
                            // skip.
                            if (!compare(Device.boardOriginY, self.code[self.pc + 1], self.code[self.pc + 2])) {
                                self.pc += self.code[self.pc + 3];
                            }
                            self.pc += 4;
                            continue;
                        }
                        case 32: {
                            Device.getFlag(0, 4);
                            Device.traceCommand();
                            if (!compare(Device.getFlag(0, 4), 4, self.code[self.pc + 1])) {
                                self.pc += self.code[self.pc + 2];
                            }
                            self.pc += 3;
                            continue;
                        }
                        // Slots other than 0 and 22 skip the operand without changing the mode.
                        case 33:
                            if (self.slot == 0 || self.slot == 22) {
                                short mode = self.code[self.pc + 1];
                                Device.traceQuery();
                                Device.setMode(mode);
                            }
                            self.pc += 2;
                            continue;
                        case 34: {
                            short classId = self.code[self.pc + 1];
                            Device.traceQuery();
                            // With comparator 1, the skip is taken when Device.currentLevel is
                            // below classId, and only for slot 0 or 22. Other slots always fall
                            // through.
                            if (!compare(Device.currentLevel, 1, classId)
                                    && (self.slot == 0 || self.slot == 22)) {
                                self.pc += self.code[self.pc + 2];
                            }
                            self.pc += 3;
                            continue;
                        }
                        case 35:
                            Device.traceQuery();
                            Device.enableFlag(self.code[self.pc + 1]);
                            self.pc += 2;
                            continue;
                        case 36:
                            Device.traceQuery();
                            Device.disableFlag(self.code[self.pc + 1]);
                            self.pc += 2;
                            continue;
                        case 37: {
                            // The motion gets the raw value and entity reference of one operand.
                            // Motion 4 also recomputes the entity's bounds.
                            short motion = self.code[self.pc + 1];
                            self.loadOperands(self.code[self.pc + 2]);
                            short motionArg = self.operands[0];
                            short entityRef = self.operands[1];
                            Device.traceCommand();
                            Device.applyMotion(motion, motionArg, entityRef);
                            if (motion == 4) {
                                Device.computeBounds(entityRef);
                            }
                            self.pc += 3;
                            continue;
                        }
                        case 38: {
                            Device.traceCommand();
                            short g1 = self.code[self.pc + 1];
                            short g2 = self.code[self.pc + 2];
                            Device.enqueueNotice(0, g1, g2, 0);
                            self.pc += 3;
                            continue;
                        }
                        case 39:
                            Device.traceControl();
                            Device.clearEffects();
                            self.pc++;
                            continue;
                        case 40:
                            Device.traceControl();
                            Device.enterScreen(9, -1002, 1);
                            self.pc++;
                            continue;
                        case 41:
                            Device.traceControl();
                            Device.refresh();
                            self.pc++;
                            continue;
                        case 42: {
                            Device.traceCommand();
                            // The entity here is a literal word and does not go through
                            // loadOperands.
                            short entity = self.code[self.pc + 1];
                            short animationId = self.code[self.pc + 2];
                            Device.addEntity(entity, animationId);
                            self.pc += 3;
                            continue;
                        }
                        case 43:
                            Device.traceQuery();
                            Device.addPoints(self.code[self.pc + 1]);
                            self.pc += 2;
                            continue;
                        case 44: {
                            // Random timed wait using the same scaling as opcode 2: a draw of 3
                            // waits 30 ticks. Like every wait, it needs a following yield.
                            int timerVal = Device.randomBetween(
                                    self.code[self.pc + 1],
                                    self.code[self.pc + 2]);
                            Device.traceQuery();
                            self.waiting = true;
                            self.waitUntil = self.tick + timerVal * 10;
                            self.pc += 3;
                            continue;
                        }
                        case 45:
                            Device.traceControl();
                            // Holds the script until an advance finds Device.isFinished false.
                            self.waiting = true;
                            self.paused = true;
                            self.pc++;
                            continue;
                        case 46: {
                            Device.traceControl();
                            short savedState = self.code[self.pc + 1];
                            // Negative values pass through unchanged, while non-negative ones are
                            // converted with Device.toInternalIndex.
                            if (savedState < 0) {
                                Device.setSavedState(savedState);
                            } else {
                                Device.setSavedState(Device.toInternalIndex(savedState));
                            }
                            self.pc += 2;
                            continue;
                        }
                        case 47: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short unitSlot = self.operands[2];
                            Device.traceQuery();
                            if (!compare(Device.isEntityOwned(unitSlot) ? 1 : 0, 4, self.code[self.pc + 2])) {
                                self.pc += self.code[self.pc + 3];
                            }
                            self.pc += 4;
                            continue;
                        }
                        case 48: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short entityRef = self.operands[1];
                            Device.traceQuery();
                            // Compares the selected slot from Device.getSelectedSlot with the
                            // operand's entity reference.
                            if (!compare(Device.getSelectedSlot() == entityRef ? 1 : 0, 4, self.code[self.pc + 2])) {
                                self.pc += self.code[self.pc + 3];
                            }
                            self.pc += 4;
                            continue;
                        }
                        case 49:
                            // Closes an open dialog first, then sets both input flags from whether
                            // the operand is positive.
                            if (Device.hasDialog()) {
                                Device.closeDialog();
                            }
                            Device.traceCommand();
                            boolean inputOn = self.code[self.pc + 1] > 0;
                            Device.setInputFlags(inputOn, inputOn);
                            self.pc += 2;
                            continue;
                        case 50:
                            Device.traceControl();
                            // Short-circuit evaluation calls closeDialog whenever a dialog exists,
                            // and the tested value is 1 only when it also returns true.
                            if (!compare(Device.hasDialog() && Device.closeDialog() ? 1 : 0, 4, self.code[self.pc + 1])) {
                                self.pc += self.code[self.pc + 2];
                            }
                            self.pc += 3;
                            continue;
                        case 51: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short targetIdx = self.operands[2];
                            // Facing is a literal or a register. Values 4 and above use params[2],
                            // and 5 uses its opposite, so 6 also takes params[2] unchanged.
                            int facing = self.code[self.pc + 2];
                            if (facing >= 1000) {
                                facing = self.registers[facing - 1000];
                            }
                            if (facing >= 4) {
                                byte paramFacing = self.params[2];
                                if (facing == 5) {
                                    paramFacing = Device.oppositeDirection(paramFacing);
                                }
                                facing = paramFacing;
                            }
                            Device.traceCommand();
                            Device.getPlayer(targetIdx).setDirection(facing);
                            self.pc += 3;
                            continue;
                        }
                        case 52:
                            Device.traceQuery();
                            // The operand is 1-based, so 1 sets Device.boolsB[0].
                            Device.boolsB[self.code[self.pc + 1] - 1] = true;
                            self.pc += 2;
                            continue;
                        case 53:
                            Device.traceQuery();
                            // Records the unit in Device.bytesH and copies Device.boardOriginY
                            // into Device.battleRound. Opcode 54 undoes this using Device.bytesH,
                            // so 53 must run before it. emitPrologue skips waiting on that unit.
                            Device.units[self.code[self.pc + 1]].stepAnimation(21);
                            Device.bytesH = (byte) self.code[self.pc + 1];
                            Device.battleRound = Device.boardOriginY;
                            self.pc += 2;
                            continue;
                        case 54:
                            Device.traceQuery();
                            Device.units[Device.bytesH].stepAnimation(48);
                            Device.bytesH = -1;
                            Device.battleRound = -1;
                            self.pc++;
                            continue;
                        case 55: {
                            Device.traceCommand();
                            // Call: pushes the caller's code, end, return pc (past this 2-word
                            // instruction) and tick, then jumps while keeping target and entity.
                            // The callee returns when it runs past its end. A negative block is a
                            // no-op.
                            short functionBlock = self.code[self.pc + 1];
                            if (functionBlock >= 0) {
                                ScriptInterpreter sub = self;
                                ScriptInterpreter push = self;
                                if (self.callStackCode == null) {
                                    push.callDepth = 0;
                                    push.callStackCode = new short[8][];
                                    push.callStackEnd = new short[8];
                                    push.callStackPc = new int[8];
                                    push.callStackTick = new int[8];
                                }
                                push.callStackCode[push.callDepth] = push.code;
                                push.callStackEnd[push.callDepth] = push.codeLength;
                                push.callStackPc[push.callDepth] = push.pc + 2;
                                push.callStackTick[push.callDepth] = push.tick;
                                push.callDepth++;
                                sub.setPosition(functionBlock, true, true);
                                continue;
                            }
                            self.pc += 2;
                            continue;
                        }
                        case 56: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short slotA = self.operands[2];
                            self.loadOperands(self.code[self.pc + 2]);
                            short slotB = self.operands[2];
                            // Unlike the comparison opcodes, this skips when the distance is below
                            // the literal in the fourth word. The layout is op, A, B, threshold,
                            // skip.
                            int distance = Device.distance(slotA, slotB);
                            if (distance < self.code[self.pc + 3]) {
                                self.pc += self.code[self.pc + 4];
                            }
                            self.pc += 5;
                            continue;
                        }
                        case 57:
                            // Opcodes 57 to 59 pass literal operands to Device.addHealth and
                            // Device.addScore. Opcode 58 uses score index 0 and opcode 59 uses
                            // index 1.
                            Device.addHealth(self.code[self.pc + 1], self.code[self.pc + 2]);
                            self.pc += 3;
                            continue;
                        case 58:
                            Device.addScore(0, self.code[self.pc + 1]);
                            self.pc += 2;
                            continue;
                        case 59:
                            Device.addScore(1, self.code[self.pc + 1]);
                            self.pc += 2;
                            continue;
                        case 60:
                            // The skip is taken when there is no entity, when the slot is not 0,
                            // or when startLevel2 returns true. Short-circuit evaluation means
                            // startLevel2 runs only for slot 0 with an entity.
                            if (self.currentEntity == -1 || self.slot != 0
                                    || Device.startLevel2(self.currentEntity, self.target)) {
                                self.pc += self.code[self.pc + 1];
                            }
                            self.pc += 2;
                            continue;
                        case 61:
                            Device.traceControl();
                            // Starts level 13 through Device.startLevel and stops the script.
                            Device.startLevel(13, 0);
                            self.waiting = false;
                            endPc = 32767;
                            break run;
                        case 62: {
                            Device.traceQuery();
                            // Opcodes 62 and 64 share the op, id, expected, skip layout and test
                            // unlock or completion as 0 or 1. Opcode 63 unlocks the id.
                            short achievementId = self.code[self.pc + 1];
                            if (!compare(Device.isUnlocked(achievementId) ? 1 : 0, 4, self.code[self.pc + 2])) {
                                self.pc += self.code[self.pc + 3];
                            }
                            self.pc += 4;
                            continue;
                        }
                        case 63: {
                            Device.traceQuery();
                            Device.unlockAchievement(self.code[self.pc + 1], 0, 0);
                            self.pc += 2;
                            continue;
                        }
                        case 64: {
                            Device.traceQuery();
                            short questId = self.code[self.pc + 1];
                            if (!compare(Device.isCompleted(questId) ? 1 : 0, 4, self.code[self.pc + 2])) {
                                self.pc += self.code[self.pc + 3];
                            }
                            self.pc += 4;
                            continue;
                        }
                        case 65: {
                            int raw = self.code[self.pc + 1];
                            boolean freeze = raw != 0;
                            Device.traceQuery();
                            // Freezes only when freeze is set and the game is not frozen.
                            // Unfreezing happens only when freeze is clear and it is frozen. Controls
                            // are always set to the opposite of freeze.
                            if (!Device.isPaused() || !freeze) {
                                if (Device.isPaused() && !freeze) {
                                    Device.setPaused(false);
                                }
                            } else {
                                Device.setPaused(true);
                            }
                            Device.setInputEnabled(!freeze);
                            self.pc += 2;
                            continue;
                        }
                        case 66: {
                            // Like opcode 28, but makes one try with flags 0 and places the unit
                            // directly on the computed cell instead of pathing.
                            self.loadOperands(self.code[self.pc + 1]);
                            short unitSlot = self.operands[2];
                            self.loadOperands(self.code[self.pc + 2]);
                            short entityRef = self.operands[1];
                            Device.traceQuery();
                            if (entityRef >= 0) {
                                Unit unit = Device.getPlayer(unitSlot);
                                if (unit != null && unit.claim(entityRef, 0)) {
                                    short claimedTarget = unit.getTarget();
                                    byte side = unit.getTargetDist();
                                    byte[] coords = Device.coordBuffer;
                                    if (Device.computeActorMove(claimedTarget, side, coords, 0)) {
                                        unit.placeAt(coords[0], coords[1], coords[2]);
                                    }
                                }
                            }
                            self.pc += 3;
                            continue;
                        }
                        case 67: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short unitSlot = self.operands[2];
                            Device.traceQuery();
                            Unit unit = Device.getPlayer(unitSlot);
                            // Only 90, 180 and 270 rotate the unit; any other value gives 0
                            // quarter turns. For example, 270 gives 3.
                            int degrees = self.code[self.pc + 2];
                            int quarterTurns;
                            switch (degrees) {
                                case 90:
                                    quarterTurns = 1;
                                    break;
                                case 180:
                                    quarterTurns = 2;
                                    break;
                                case 270:
                                    quarterTurns = 3;
                                    break;
                                default:
                                    quarterTurns = 0;
                                    break;
                            }
                            unit.setDirection(Device.rotateDirection(unit.direction, quarterTurns));
                            self.pc += 3;
                            continue;
                        }
                        case 68: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short entityRef = self.operands[1];
                            short expected = self.code[self.pc + 2];
                            Device.traceQuery();
                            // Layout is op, entity, expected, skip.
                            int result = Device.isSlotNotFull(entityRef) ? 1 : 0;
                            if (!compare(result != 0 ? 1 : 0, 4, expected)) {
                                self.pc += self.code[self.pc + 3];
                            }
                            self.pc += 4;
                            continue;
                        }
                        case 69: {
                            // A negative operand passes through unchanged. Otherwise its entity
                            // reference becomes the saved state and the view is centred on that
                            // entity's position.
                            short savedState = self.code[self.pc + 1];
                            Device.traceQuery();
                            if (savedState < 0) {
                                Device.setSavedState(savedState);
                            } else {
                                self.loadOperands(savedState);
                                short entry = self.operands[1];
                                Device.setSavedState(entry);
                                Device.centerOn(Device.posX[entry], Device.posY[entry]);
                            }
                            self.pc += 2;
                            continue;
                        }
                        case 70: {
                            // Turns the unit named in the first operand to the value
                            // Device.getEntityDistance returns for the first and second
                            // references. Opcode 73 uses the opposite of that value.
                            self.loadOperands(self.code[self.pc + 1]);
                            short fromRef = self.operands[1];
                            short unitSlot = self.operands[2];
                            self.loadOperands(self.code[self.pc + 2]);
                            short toRef = self.operands[1];
                            Device.traceQuery();
                            if (toRef >= 0) {
                                Unit unit = Device.getPlayer(unitSlot);
                                if (unit != null) {
                                    unit.setDirection(Device.getEntityDistance(fromRef, toRef));
                                }
                            }
                            self.pc += 3;
                            continue;
                        }
                        case 71: {
                            // Stores the external entity index, or -1 when there is none, in the
                            // register.
                            int registerIndex = self.code[self.pc + 1] - 1000;
                            Device.traceQuery();
                            self.registers[registerIndex] = self.currentEntity;
                            self.pc += 2;
                            continue;
                        }
                        case 72: {
                            int registerIndex = self.code[self.pc + 1] - 1000;
                            Device.traceQuery();
                            self.registers[registerIndex] = self.params[2];
                            self.pc += 2;
                            continue;
                        }
                        case 73: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short fromRef = self.operands[1];
                            short unitSlot = self.operands[2];
                            self.loadOperands(self.code[self.pc + 2]);
                            short toRef = self.operands[1];
                            Device.traceQuery();
                            if (toRef >= 0) {
                                Unit unit = Device.getPlayer(unitSlot);
                                if (unit != null) {
                                    unit.setDirection(Device.oppositeDirection(Device.getEntityDistance(fromRef, toRef)));
                                }
                            }
                            self.pc += 3;
                            continue;
                        }
                        case 74:
                            // After pc += 2, opcode 75's body reads its unit and link from the new
                            // pc+1 and pc+2. A 74 instruction therefore spans five words, and its
                            // third word is not read.
                            Device.setSlotValue(self.code[self.pc + 1], Device.getFlag(self.slot, 0));
                            self.pc += 2;
                            // falls through into 75
                        case 75: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short unitSlot = self.operands[2];
                            Device.traceCommand();
                            boolean link = self.code[self.pc + 2] > 0;
                            Device.getPlayer(unitSlot).setLinked(link);
                            self.pc += 3;
                            continue;
                        }
                        case 76: {
                            Device.traceControl();
                            // While retries remain, it restarts the saved script on the saved
                            // entity unless that slot is occupied and this unit is not targeting
                            // it. In that case, or with no saved entity, it steps one word
                            // forward. startAt replaces code and pc, so the loop continues in the
                            // restarted script.
                            if (self.repeatCount-- > 0) {
                                if (self.savedEntity != -1) {
                                    self.loadOperands(self.savedEntity);
                                    short entityRef = self.operands[1];
                                    if (!Device.isSlotEmpty(entityRef)
                                            && Device.units[self.slot].getTarget() != entityRef) {
                                        self.pc++;
                                        continue;
                                    }
                                    self.startAt(self.savedTarget, entityRef,
                                            (byte) 0, (byte) 0, (byte) -1);
                                    self.savedTarget = -1;
                                } else {
                                    self.pc++;
                                }
                                continue;
                            }
                            // Once retries run out, it gives up. For unit 0 it dequeues the saved
                            // entity's move, or requests command 0 if there is no saved entity;
                            // other units request command 0. The script then stops.
                            byte unitIdx = self.slot < 21 ? self.slot : (byte) 0;
                            Unit unit = Device.units[unitIdx];
                            if (unitIdx == 0) {
                                self.loadOperands(self.savedEntity);
                                short restore = self.operands[1];
                                if (restore != -1) {
                                    Device.dequeueMove(restore);
                                } else {
                                    unit.requestCommand(0);
                                }
                            } else {
                                unit.requestCommand(0);
                            }
                            self.savedTarget = -1;
                            self.waiting = false;
                            endPc = 32767;
                            break run;
                        }
                        case 77: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short actor = self.operands[1];
                            Device.traceCommand();
                            boolean enable = self.code[self.pc + 2] > 0;
                            Device.setActorFlag(actor, enable);
                            self.pc += 3;
                            continue;
                        }
                        case 78: {
                            // Compares the unit-slot forms of two operands: op, A, comparator, B,
                            // skip. For example, with slot 3, A = 30 and B = 2 test 3 against 2.
                            self.loadOperands(self.code[self.pc + 1]);
                            short valueA = self.operands[2];
                            self.loadOperands(self.code[self.pc + 3]);
                            short valueB = self.operands[2];
                            if (!compare(valueA, self.code[self.pc + 2], valueB)) {
                                self.pc += self.code[self.pc + 4];
                            }
                            self.pc += 5;
                            continue;
                        }
                        case 79: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short unitSlot = self.operands[2];
                            Device.traceCommand();
                            Device.getPlayer(unitSlot).setMode(self.code[self.pc + 2]);
                            self.pc += 3;
                            continue;
                        }
                        case 80:
                            Device.traceQuery();
                            // Lets a script check whether it was asked to finish when it
                            // completes.
                            if (!compare(self.finishAfter ? 1 : 0, 4, self.code[self.pc + 1])) {
                                self.pc += self.code[self.pc + 2];
                            }
                            self.pc += 3;
                            continue;
                        case 81:
                            // Marks the interpreter at Device.items for that slot, so it resets
                            // when its own script next completes.
                            self.loadOperands(self.code[self.pc + 1]);
                            short scriptSlot = self.operands[2];
                            Device.items[scriptSlot].finishAfter = true;
                            self.pc += 2;
                            continue;
                        case 82: {
                            self.loadOperands(self.code[self.pc + 1]);
                            short unitSlot = self.operands[2];
                            Device.traceQuery();
                            boolean matches = false;
                            // Selector 0 tests isWaiting and 1 tests isHeld; any other selector
                            // gives false.
                            switch (self.code[self.pc + 2]) {
                                case 0:
                                    matches = Device.getPlayer(unitSlot).isWaiting();
                                    break;
                                case 1:
                                    matches = Device.getPlayer(unitSlot).isHeld();
                                    break;
                            }
                            if (!compare(matches ? 1 : 0, 4, self.code[self.pc + 3])) {
                                self.pc += self.code[self.pc + 4];
                            }
                            self.pc += 5;
                            continue;
                        }
                        case 83: {
                            Device.traceQuery();
                            int choice = self.code[self.pc + 1];
                            // Choice 5 means whatever choice is current. With Device.dialogX at 2
                            // it becomes 2 and matches, while with Device.dialogX at -1 the value
                            // 5 never matches.
                            if (choice == 5 && Device.dialogX >= 0) {
                                choice = Device.dialogX;
                            }
                            if (!compare(Device.dialogX == choice ? 1 : 0, 4, self.code[self.pc + 2])) {
                                self.pc += self.code[self.pc + 3];
                            }
                            break;
                        }
                        default:
                            continue;
                    }

                    self.pc += 4;
                    continue;
                }
                // The switch only finishes through the continues, the 4-word path or break run, so
                // this point is reached only when pc is at or past the end. A frame is popped and
                // the caller resumes in the same frame; at top level the loop exits.
                if (self.pc >= self.codeLength && !self.waiting) {
                    ScriptInterpreter pop = self;
                    if (self.callDepth > 0) {
                        ScriptInterpreter returnTo = pop;
                        pop.callDepth--;
                        returnTo.code = returnTo.callStackCode[returnTo.callDepth];
                        returnTo.codeLength = returnTo.callStackEnd[returnTo.callDepth];
                        returnTo.pc = returnTo.callStackPc[returnTo.callDepth];
                        // The callee ran with tick reset by setPosition, so the caller's tick is
                        // put back on return.
                        returnTo.tick = returnTo.callStackTick[returnTo.callDepth];
                        dir = 0;
                    } else {
                        dir = 1;
                    }
                }
                if (dir != 0) {
                    endPc = self.pc;
                    break;
                }
            }

            this.pc = endPc;
            // Completion runs only when no wait is pending. Hooks fire only for slot 0 with a
            // shared script (target of 0 or more), and record flag 2 also saves data.
            if (this.pc >= this.codeLength && !this.waiting) {
                ScriptInterpreter done = this;
                Device.traceQuery();
                if (done.target >= 0 && done.slot == 0) {
                    if (Device.testRecordFlag(done.target, 2)) {
                        Device.saveData();
                    }
                    Device.fireTriggers(0, done.currentEntity, done.target, 0, 0);
                    // The quest action (12) starts the quest of the entity it was done on; an
                    // action chosen from a row that carries a quest option advances the quest by it.
                    if (done.target == 12) {
                        Device.tryActivate(done.currentEntity);
                    } else if (Device.dialogX >= 0 && Device.currentQuest != -1) {
                        Device.advanceStep(Device.dialogX);
                    }
                    // Clearing Device.dialogX makes a dialog choice count once, for the script
                    // that completed after it.
                    Device.dialogX = -1;
                }
                // target -1 marks the interpreter idle for getTarget and isSpecial. code, params
                // and currentEntity are kept until the next start.
                done.target = -1;
                Device.traceQuery();
                // A deferred finish also zeroes codeLength, so later advances return at once.
                if (this.finishAfter) {
                    this.reset();
                    return;
                }
            }
            return;
        }
    }

    /**
     * Comparator codes 0 to 5 mean >, >=, <, <=, == and !=. Any other code returns false, so the
     * conditional opcodes take their skip. Boolean tests pass 4 with an expected value of 0 or 1.
     */
    private static boolean compare(int a, int op, int b) {
        switch (op) {
            case 0:
                return a > b;
            case 1:
                return a >= b;
            case 2:
                return a < b;
            case 3:
                return a <= b;
            case 4:
                return a == b;
            case 5:
                return a != b;
            default:
                return false;
        }
    }

    private void loadOperands(int operand) {
        int rawValue = -1, entityRef = -1, unitSlot = -1;

        // Indirects through R0 to R7 once. A register that holds 1000 to 1007 is not followed
        // again and falls into the masked branch below.
        if (operand >= 1000 && operand < 1008) {
            operand = this.registers[operand - 1000];
        }

        // Values below 21, including negatives, are unit slots whose entity reference is offset by
        // Device.objectCount. For example, 3 gives raw 3, slot 3 and reference objectCount+3.
        if (operand < 21) {
            rawValue = operand;
            unitSlot = operand;
            entityRef = operand + Device.objectCount;
        } else if (operand < 1000) {
            // Codes 30, 32 and 33 refer to this slot, the current entity as a slot, and the
            // current entity masked to 12 bits. Any other value from 21 to 999 leaves all three
            // outputs at -1.
            switch (operand) {
                case 32:
                    rawValue = this.currentEntity;
                    unitSlot = this.currentEntity;
                    entityRef = this.currentEntity + Device.objectCount;
                    break;
                case 30:
                    rawValue = this.slot;
                    unitSlot = this.slot;
                    entityRef = this.slot + Device.objectCount;
                    break;
                case 33:
                    rawValue = this.currentEntity;
                    entityRef = this.currentEntity & 0xFFF;
                    unitSlot = -1;
                    break;
            }
        } else {
            // Values of 1000 and above keep their low 12 bits as the entity reference and have no
            // unit slot; for example, 4100 gives reference 4.
            rawValue = operand;
            entityRef = operand & 0xFFF;
            unitSlot = -1;
        }

        this.operands[0] = (short) rawValue;
        this.operands[1] = (short) entityRef;
        this.operands[2] = (short) unitSlot;
    }

    /**
     * Scans specialIds backwards for the current target.
     */
    public final boolean isSpecial() {
        int i = specialIds.length;
        while (--i >= 0) {
            if (specialIds[i] == this.target) return true;
        }
        return false;
    }

    /**
     * Returns true unless the current target appears in blockedIds.
     */
    public final boolean isUnblocked() {
        int i = blockedIds.length;
        while (--i >= 0) {
            if (blockedIds[i] == this.target) return false;
        }
        return true;
    }
}

/*
 * Runs one frame of game logic and drawing for a J2ME GameCanvas, with nearly all state held in
 * static fields that every method reads and writes. Four-slot notice queue, music switching and
 * level teardown support updateGame, the per-frame step. updateGame advances animators and script
 * interpreters, drains a three-entry action queue, and moves a 16.16 fixed-point pointer with
 * friction and target homing. It then eases the camera and HUD panels and decays unit stats every
 * 500 time units. Finally it branches on lives into pointer, list or plain-update handling before
 * drawing the dialog and frame.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Positions, velocities and camera values marked with << 16 or >> 16 are 16.16 fixed point, so
 * 65536 is 1.0; the shared statics must be set up by level loading before updateGame runs.
 */
public final class Device extends GameCanvas implements Runnable {
	private static int cursorX = 0;
	private static int activeCount = 0;
	public static int tickCount = 0;
	private static int blinkTimer = 0;
	private static int cameraY = 0;
	private static int dragX = 0;
	private static int dragY = 0;
	private static int dragFrames = 0;
	private static Graphics screenGraphics;
	public static Graphics graphics;
	private static int cameraX;
	private static int cameraY2;
	private static boolean paused2 = false;
	private static final int[][] emptyIndexLists = { new int[0], new int[0] };
	private static boolean soundEnabled;
	private static int frameTick = 0;
	private static int cameraX2;
	private static int cameraY3;
	private static boolean dirty;
	private static int cameraX3;
	private static int cameraY4;
	private static short currentMenu;
	private static int cameraTargetY;
	private static int cameraYFixed;
	private static int blinkTicks;
	private static int hintCount;
	private static int anchorX;
	private static int anchorY;
	private static int coinCount;
	private static int cursorSlot;
	private static int accelX;
	private static int accelY;
	private static int animPhase;
	private static int animPhase2;
	private static boolean soundOn;
	private static short focusIcon;
	private static int frameCounter;
	private static int comboCount;
	private static int actionCooldown;
	private static short animFrame;
	/**
	 * Pointer sprite ids drawn in mode 0, indexed by animFrame: 0 when nothing is focused, 1 when
	 * a target is focused.
	 */
	private static short[] actionBuffer = new short[2];
	private static boolean paused;
	private static boolean historyReady = false;
	private static int holdTimer;
	private static boolean autoPlay;
	private static short cursorX2;
	private static short cursorY;
	private static byte cursorWidth;
	private static byte cursorHeight;
	private static short hintIcon;
	private static short hudY;
	private static long randomSeed;
	/**
	 * Paired with dirDy, index 0..3 gives the unit steps (1,0), (0,1), (-1,0) and (0,-1).
	 */
	private static byte[] dirDx = { 1, 0, -1, 0 };
	private static byte[] dirDy = { 0, 1, 0, -1 };
	private static short[] eventTimes;
	private static short[] cellStates;
	public static byte[] saveData;
	private static byte[] tileFlags;
	private static byte boardWidth;
	public static byte musicVolume;
	public static byte mode;
	private static boolean firstRun = true;
	public static byte currentLevel;
	private static boolean bonusPending = false;
	/**
	 * Countdown for the spawn-slot triggers in updateGame, in the same units as frameDelay;
	 * refilled to 1000 each time it reaches zero.
	 */
	private static int slotDelay = 1000;
	private static byte[][][] spawnTable;
	private static short[][][][] pathTable;
	private static int activeRegion = -1;
	private static int activeSlot;
	private static boolean autoScroll;
	private static boolean autoFire;
	private static Animator activeScreen;
	private static Animator nextScreen;
	private static int originX;
	private static int originY;
	private static int[] cellMasks;
	private static short[] optionKinds = new short[3];
	/**
	 * Time step added to every timer on each call of updateGame.
	 */
	private static int frameDelay = 40;
	public static int frameDelay2;
	private static int cameraTargetX;
	private static int cameraTargetY2;
	public static short cursorX3;
	public static short cursorY2;
	/**
	 * Used as a two-element vector scratch buffer for hotspots and dot products, together with
	 * keyReleaseTimes.
	 */
	private static int[] keyPressTimes = new int[2];
	private static int[] keyReleaseTimes = new int[2];
	private static int keyHeld;
	private static int keyPressed;
	private static int[] inputQueue = new int[32];
	private static boolean enabled = true;
	private static short[] hudStrings = new short[32];
	private static int lastError = -2;
	/**
	 * Achievement ids unlocked per enabled stat button, parallel to buttonWidths and
	 * buttonEnabled.
	 */
	private static final byte[] buttonIds = { 2, 3, 4 };
	private static short[] buttonWidths = { 20, 20, 17 };
	private static boolean buttonFocused;
	private static boolean[] buttonEnabled = new boolean[3];
	private static byte buttonIndex;
	private static int buttonCount;
	private static int buttonHover = 0;
	private static int buttonPressed = 0;
	private static int buttonBaseY;
	private static int buttonEndY;
	private static int hudOffsetB;
	private static int hintTimer;
	private static int currentItem;
	private static int menuIndex;
	private static int zoomTarget;
	private static int panTargetA;
	private static int panTargetB;
	private static int dayLength;
	private static int hpBarTarget;
	private static int frameStep;
	private static boolean dayNightEnabled;
	private static int cinematicCurrent;
	private static int cinematicTarget;
	private static int clockNow;
	private static byte itemRarity;
	private static int itemScore;
	/**
	 * charSlots, charXs, charYs and charFrames form a four-entry ring buffer: bestScore is the
	 * write index, charIndex the read index, charState the pending count and bonus the time spent
	 * on the current entry.
	 */
	private static byte[] charSlots = new byte[4];
	private static short[] charXs = new short[4];
	private static short[] charYs = new short[4];
	private static short[] charFrames = new short[4];
	private static int bestScore;
	private static int charIndex;
	private static int charState;
	private static int bonus;
	public static byte lives;
	private static boolean charVisible;
	private static int charTimer;
	private static int charSpeed;
	/**
	 * Stage type whose track updateMusic last started; -1 means none has been started.
	 */
	private static int charTarget = -1;
	private static byte[] levelIndices;
	public static boolean isPlaying;
	private static int dialogCount;
	private static short[] dialogShortsE;
	private static int count;
	private static short[][] dialogTable;
	private static short[] partShortsA;
	private static short[] codes;
	private static short[] objectIds;
	private static Animator[] objectDrawers;
	private static byte[] objectKinds;
	private static short[] objectY;
	public static int cameraX4;
	public static int lives3;
	private static short[] actorFlags;
	private static short[] actorMode;
	public static int[] actorX;
	public static int[] actorY;
	private static boolean[] entityAlive;
	public static short[] spriteX;
	public static short[] spriteY;
	private static short[] actorBounds;
	private static byte[] entityKinds;
	private static short[] actorRecord;
	private static short[] entityStateFlags;
	private static short[] entityPlayerIdx;
	private static Animator[] entityAnimators;
	private static short[] drawOrder;
	public static int dirtyFlags;
	private static short[] recordData;
	public static short[] iconIds;
	public static short[] enemyIds;
	public static byte difficulty;
	private static int[] activeEntityIds;
	private static Animator[] activeAnimators;
	public static Unit[] players;
	private static byte playerCount;
	public static byte[] bytesE;
	private static short[] entityFrames;
	public static byte battleSide;
	public static byte attackMode;
	public static byte bytesH;
	public static byte battleRound;
	private static int specialTimer;
	private static int rotationTimer;
	public static byte bytesJ;
	public static byte bytesL;
	public static byte bytesM;
	private static ScriptInterpreter eventSink;
	public static ScriptInterpreter[] items;
	private static short[] shieldTimers;
	public static short[] animationIds;
	private static byte[] colorR;
	private static byte[] colorG;
	private static byte[] colorB;
	private static byte pathLength;
	private static boolean hasFocus;
	private static short[] actionOptions;
	private static boolean isBusy;
	private static short lastCode;
	public static short[][] animationTable;
	public static int counterQ;
	private static int spawnTick;
	private static int bonusLevel;
	public static int cycleCount;
	public static boolean active;

	/**
	 * Writes the notice into slot bestScore, then wraps the write index modulo 4; for example
	 * bestScore 3 writes slot 3 and the next write goes to slot 0. Returns false, storing nothing,
	 * when four notices are already pending.
	 */
	public static boolean enqueueNotice(int type, int arg1, int arg2, int duration) {
		if (charState < 4) {
			charSlots[bestScore] = (byte) type;
			charXs[bestScore] = (short) arg1;
			charYs[bestScore] = (short) arg2;
			charFrames[bestScore] = (short) duration;
			bestScore = (bestScore + 1) % 4;
			charState++;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares the elapsed time against the duration of the entry at charIndex before adding dt,
	 * so enterScreen(3, 0, -1) runs on the first call after the duration has been reached. With no
	 * pending notices the timer is held at zero so the next notice is timed from scratch. This
	 * method never changes charIndex or charState itself.
	 */
	private static void tickQueueTimer(int dt) {
		if (charState > 0) {
			if (bonus >= charFrames[charIndex]) {
				bonus = 0;
				enterScreen(3, 0, -1);
			}
			bonus = bonus + dt;
		} else {
			bonus = 0;
		}
	}

	private static void updateMusic() {
		int stageType;
		// Does nothing while the stage type is unchanged, so tracks are only restarted on a change
		// of stage.
		if ((stageType = getStageType()) != charTarget) {
			int trackA = 9;
			// All three tracks are stopped before one is started, which leaves at most one of 9,
			// 10 and 11 playing.
			Media.stopMusic(9);
			int trackB = 10;
			Media.stopMusic(10);
			int trackC = 11;
			Media.stopMusic(11);
			charTarget = -1;
			// Type 0 maps to track 9, type 1 to track 10, and any other value to track 11.
			if (stageType == 0) {
				int track = 9;
				Media.playMusic(9);
			} else if (stageType == 1) {
				int track = 10;
				Media.playMusic(10);
			} else {
				int track = 11;
				Media.playMusic(11);
			}
			charTarget = stageType;
			return;
		}
	}

	private static void releaseLevel() {
		// State is cleared first, before any player or array is dropped.
		clearState();
		int i = 0;
		if (players != null) {
			int num = 21;
			// The pre-decrement visits indices 20 down to 0; index 0 is skipped, so the leader
			// unit survives a level release.
			while (--num >= 0) {
				int idx = num;
				if (playerCount >= 0 && idx != 0 && players[idx] != null) {
					players[idx].release();
					players[idx] = null;
					playerCount--;
					// Collection is requested after every released unit.
					requestGc();
				}
			}
		}
		// These per-actor arrays are nulled, so the next level load must rebuild them before
		// updateGame runs again.
		bytesE = null;
		actorY = null;
		actorX = null;
		drawOrder = null;
		actorBounds = null;
		entityStateFlags = null;
		entityPlayerIdx = null;
		actorRecord = null;
		spriteY = null;
		spriteX = null;
		actorMode = null;
		actorFlags = null;
		entityKinds = null;
		entityFrames = null;
		// Releases the three images named by optionKinds.
		for (int j = 0; j < 3; j++) {
			releaseImage(optionKinds[j]);
		}
		cellMasks = null;
		tileFlags = null;
		leaveScreen(true);
		requestGc();
	}

	private static void updateGame() {
		// The start sound is chosen on the sixth call. For a currentLevel outside 0..6
		// soundEnabled stays false, so the check repeats on every later frame.
		if (!soundEnabled && ++frameTick > 5) {
			switch (currentLevel) {
				case 0: {
					playSfx(11);
					soundEnabled = true;
					break;
				}
				case 1: {
					playSfx(8);
					soundEnabled = true;
					break;
				}
				case 2: {
					playSfx(7);
					soundEnabled = true;
					break;
				}
				case 3: {
					playSfx(12);
					soundEnabled = true;
					break;
				}
				case 4: {
					playSfx(8);
					soundEnabled = true;
					break;
				}
				case 5: {
					playSfx(10);
					soundEnabled = true;
					break;
				}
				case 6: {
					playSfx(9);
					soundEnabled = true;
					break;
				}
				default:
					break;
			}
		}
		toggleBlink();
		boolean dialogActive = handleDialogInput();
		updateTimer();
		int delta;
		// The same step drives every timer this frame, so changing frameDelay speeds up or slows
		// down everything together.
		int step = delta = frameDelay;
		activeScreen.tick(step);
		nextScreen.tick(step);
		// While a region and slot are active, effects run once when autoFire is set. Every 1000
		// units, each entry of kind 2 in the slot fires trigger type 2 with the id stored at index
		// 1 of its path entry.
		if (activeRegion != -1 && activeSlot != -1) {
			if (autoFire) {
				autoFire = false;
				runCurrentEffects();
			}
			if ((slotDelay -= step) <= 0) {
				slotDelay = 1000;
				int count = spawnTable[activeRegion][activeSlot].length;
				for (int j = 0; j < count; j++) {
					if (spawnTable[activeRegion][activeSlot][j] == 2) {
						short id = pathTable[activeRegion][activeSlot][j][1];
						fireTriggers(2, id, countNeighbors(0, id), -1, -1);
					}
				}
			}
		}
		int advanceBy = delta;
		eventSink.advance(advanceBy);
		ScriptInterpreter first;
		(first = items[0]).advance(advanceBy);
		ScriptInterpreter head = first;
		short[] shields = shieldTimers;
		short[] anims = animationIds;
		byte[] colorRs = colorR;
		byte[] colorGs = colorG;
		byte[] colorBs = colorB;
		short headTarget = head.getTarget();
		// shields, anims and the three color arrays form a queue of up to three pending actions,
		// with pathLength as the count. When the leader goes idle, the entries shift down by one
		// and the vacated anim is set to -1. For example pathLength 3 becomes 2, entries 1 and 2
		// move to 0 and 1, and the new head is started.
		if (pathLength > 0) {
			if (hasFocus) {
				if (players[0].isIdle()) {
					pathLength--;
					for (int k = 0; k < 2; k++) {
						shields[k] = shields[k + 1];
						anims[k] = anims[k + 1];
						colorRs[k] = colorRs[k + 1];
						colorGs[k] = colorGs[k + 1];
						colorBs[k] = colorBs[k + 1];
					}
					anims[pathLength] = -1;
					if (pathLength > 0)
						startAction(shields[0], anims[0], colorRs[0], colorGs[0], colorBs[0]);
				} else if (shields[0] != head.getTarget()) {
				}
			}
		} else if (!head.isSpecial() && head.isUnblocked()) {
			shields[0] = headTarget;
			anims[0] = toInternalIndex(head.currentEntity);
			colorRs[0] = head.params[0];
			colorGs[0] = head.params[1];
			colorBs[0] = head.params[2];
			pathLength = 1;
		}
		// While the lead has a target, the first queued entity is selected if it is dynamic.
		// Otherwise input is re-enabled in modes 0 and 1 and the lead jumps to position 30.
		if (first.getTarget() != -1) {
			if (isEntityDynamic(animationIds[0]))
				selectItem(toExternalIndex(animationIds[0]));
		} else {
			if (!isInputEnabled() && (lives == 0 || lives == 1))
				setInputEnabled(true);
			first.jumpTo(30);
		}
		// In every mode except 3, the interpreters of units bytesE[1..6] also advance.
		if (lives != 3) {
			ScriptInterpreter[] os = items;
			for (int k = 1; k < 7; k++) {
				ScriptInterpreter other;
				(other = os[bytesE[k]]).advance(advanceBy);
			}
		}
		boolean wasBonus = bonusPending;
		int itemPending;
		// The whole simulation block below runs only when no item timer is pending (itemRarity <
		// 0) and no bonus dialog is waiting.
		if ((itemPending = itemRarity >= 0 ? 1 : 0) == 0 && !wasBonus) {
			int fd = frameDelay;
			int dt4 = fd;
			int dt5 = fd;
			int dt6 = fd;
			// coinCount and cursorSlot are the pointer velocity. With no input and no homing,
			// friction applies: below 104856 (about 1.6) the velocity snaps to zero, otherwise it
			// moves 52428 (about 0.8) toward zero. For example 200000 becomes 147572.
			if (accelX == 0 && accelY == 0 && !soundOn) {
				if (Math.abs(coinCount) < 104856)
					coinCount = 0;
				else if (coinCount > 0)
					coinCount = coinCount - 52428;
				else if (coinCount < 0)
					coinCount = coinCount + 52428;
				if (Math.abs(cursorSlot) < 104856)
					cursorSlot = 0;
				else if (cursorSlot > 0)
					cursorSlot = cursorSlot - 52428;
				else if (cursorSlot < 0)
					cursorSlot = cursorSlot + 52428;
				// While a target is focused, the pointer anchor is pinned to its hotspot. For
				// indices below lives3 the offset comes from the record word at +9, low byte x and
				// high byte y, both signed, with x negated when actorMode bit 8 is set. Higher
				// indices use Unit.offsetX and Unit.offsetY at index sIdx - lives3.
				if (focusIcon >= 0) {
					short tgtA = focusIcon;
					short tgtB = focusIcon;
					int[] dcLocal = keyPressTimes;
					short sIdx = tgtB;
					short sx = spriteX[sIdx];
					short sy = spriteY[sIdx];
					int px, py;
					if (sIdx < lives3) {
						short rec;
						int dx = (byte) (rec = recordData[actorRecord[sIdx] + 9]) << 7 >> 7;
						px = sx + ((actorMode[sIdx] & 8) != 0 ? -dx : dx);
						py = sy + ((byte) (rec >> 8 & 0xff) << 7 >> 7);
					} else {
						int dk = sIdx - lives3;
						px = sx + Unit.offsetX[dk];
						py = sy + Unit.offsetY[dk];
					}
					dcLocal[0] = px;
					dcLocal[1] = py;
					anchorX = keyPressTimes[0] << 16;
					anchorY = keyPressTimes[1] << 16;
				}
			} else {
				// An acceleration opposing the current velocity is quadrupled, so reversing is
				// faster than speeding up. The velocity then gains accel times half the frame
				// step.
				if (accelX > 0 && coinCount < 0 || accelX < 0 && coinCount > 0)
					accelX <<= 2;
				if (accelY > 0 && cursorSlot < 0 || accelY < 0 && cursorSlot > 0)
					accelY <<= 2;
				coinCount = coinCount + accelX * (dt6 >> 1);
				cursorSlot = cursorSlot + accelY * (dt6 >> 1);
			}
			// Velocity is capped at ±16777 (about 0.256). The anchor moves by velocity times step
			// and stays 943718 (about 14.4) inside 0 and originX or originY. At the cap with step
			// 40 that is 671080, about 10.24 units per frame.
			coinCount = clamp(coinCount, -16777, 16777);
			cursorSlot = clamp(cursorSlot, -16777, 16777);
			anchorX = clamp(anchorX + coinCount * dt6, 943718,
					originX - 943718);
			anchorY = clamp(anchorY + cursorSlot * dt6, 943718,
					originY - 943718);
			// Acceleration is cleared every frame unless homing, so motion needs fresh input on
			// each call.
			if (!soundOn)
				accelY = accelX = 0;
			boolean stop = false;
			// Both timers count down only while something is focused. holdTimer crossing zero, or
			// losing focus, turns the tooltip off.
			if (focusIcon != -1) {
				if (actionCooldown > 0)
					actionCooldown -= dt5;
				if (holdTimer > 0 && (holdTimer -= dt5) <= 0)
					stop = true;
				if (!soundOn && !autoPlay && holdTimer == 0) {
					short tgtC = focusIcon;
					boolean pick;
					// The caption is looked up only when the focus differs from the one remembered
					// in cursorX2, so each focus change shows the tooltip once. Dynamic entities
					// use the table value at index tgtC - lives3. Others need bit 2 of
					// getRecordMinX to show anything. The box is text width plus 10 wide and 17
					// high, shown for 1000 units.
					if (cursorX2 != tgtC) {
						cursorX2 = tgtC;
						cursorY = 0;
						int width;
						if (isEntityDynamic(tgtC)) {
							cursorY = getTableValue(tgtC - lives3);
							cursorWidth = (byte) ((width = Media.textWidth(getText(cursorY), 1)) + 10);
							cursorHeight = 17;
							pick = true;
						} else if ((getRecordMinX(tgtC) & 2) == 0) {
							pick = false;
						} else {
							cursorY = getRecordMinY(tgtC);
							cursorWidth = (byte) ((width = Media.textWidth(getText(cursorY), 1)) + 10);
							cursorHeight = 17;
							pick = true;
						}
					} else {
						pick = false;
					}
					if (pick) {
						holdTimer = 1000;
						autoPlay = true;
					}
				}
			} else {
				stop = true;
			}
			if (stop)
				autoPlay = false;
			// While homing toward (animPhase, animPhase2), a negative dot product of remaining
			// offset and velocity means the pointer has passed the goal. It then snaps onto the
			// goal and all motion is zeroed.
			if (soundOn) {
				keyPressTimes[0] = animPhase - anchorX;
				keyPressTimes[1] = animPhase2 - anchorY;
				keyReleaseTimes[0] = coinCount;
				keyReleaseTimes[1] = cursorSlot;
				if (dotProduct(keyPressTimes, keyReleaseTimes) < 0) {
					soundOn = false;
					anchorX = animPhase;
					anchorY = animPhase2;
					cursorSlot = coinCount = accelY = accelX = 0;
				}
			}
			// Focus is dropped once homing has ended, the cooldown has run out and a direction is
			// held.
			if (!soundOn && actionCooldown <= 0 && (charTimer != 0 || charSpeed != 0)) {
				focusIcon = -1;
				actionCooldown = 0;
			}
			short tgtD = focusIcon;
			if (focusIcon != -1)
				setAnimFrame(1);
			else
				setAnimFrame(0);
			int dt8 = dt4;
			int dt9 = dt4;
			short[] spriteFlags = actorMode;
			short[] spriteFlags2 = actorFlags;
			short[] entityPlayers = entityPlayerIdx;
			short[] entityStates = entityStateFlags;
			boolean[] alive = entityAlive;
			Animator[] animators = entityAnimators;
			// Actors with actorMode bit 0x10 clear and state bit 2 set are animated. Alive ones
			// tick every matching entry of the ten-slot active animator table and remove finished
			// entries; the continue skips their own animator.
			int unitCount = lives3;
			while (--unitCount >= 0) {
				if ((spriteFlags[unitCount] & 0x10) == 0 && (entityStates[unitCount] & 2) != 0) {
					if (alive[unitCount]) {
						short sid = toExternalIndex(unitCount);
						int dtLocal = dt9;
						short sid2 = sid;
						for (int q = 0; q < 10; q++) {
							if (activeEntityIds[q] == sid2) {
								activeAnimators[q].tick(dtLocal);
								if (activeAnimators[q].isFinished())
									removeEntity(activeEntityIds[q]);
							}
						}
						continue;
					}
					animators[entityPlayers[unitCount]].tick(dt9);
				}
			}
			for (int q = 0; q < 7; q++)
				players[bytesE[q]].update(dt9);
			int dt10 = dt8;
			Unit[] playerList = players;
			// Every time rotationTimer passes 3000, units 1..6 are refreshed. Those without flag
			// 647 are cleared; the rest get buildMask bits, minus bit 4 while scrolling. A zero
			// mask leaves the status untouched.
			if ((rotationTimer = rotationTimer + dt10) > 3000) {
				rotationTimer = 0;
				int unitCount2 = lives3;
				for (int q = 1; q < 7; q++) {
					byte pi = bytesE[q];
					if (!playerList[pi].hasFlag(647)) {
						playerList[pi].clearStatus();
					} else {
						int flags = buildMask(pi);
						if (isScrolling())
							flags &= ~4;
						if (flags != 0)
							playerList[pi].setStatus(flags);
					}
				}
			}
			Unit leader = playerList[0];
			// During firstRun, specialTimer stops growing once past 20000, and from then on the
			// leader gets its status mask whenever idle, with bits 1, 2 and 4 removed while
			// scrolling. Outside firstRun the leader status is cleared every frame.
			if (firstRun) {
				if ((specialTimer > 20000 ? 1 : 0) != 0) {
					if (leader.isIdle()) {
						int flags = buildMask(0);
						if (isScrolling())
							flags &= ~7;
						leader.setStatus(flags);
					}
				} else {
					specialTimer += dt10;
				}
			} else {
				leader.clearStatus();
			}
			// The leader, at bytesE[0], is animated only during firstRun.
			int startIdx = firstRun ? 0 : 1;
			int unitCount3 = lives3;
			for (int q = startIdx; q < 7; q++)
				playerList[bytesE[q]].animate(dt10);
			// dirtyFlags bit 2 asks for actors flagged 0x40 to be reprojected. setPosition leaves
			// its result in cursorX3 and cursorY2, which become the sprite coordinates. Bit 1 is
			// raised if any actor changed, and bit 2 is always cleared.
			if ((dirtyFlags & 2) != 0) {
				short[] flagsArr = actorMode;
				int[] xArr = actorX;
				int[] yArr = actorY;
				short[] sxArr = spriteX;
				short[] syArr = spriteY;
				boolean changed = false;
				int unitCount4 = lives3;
				while (--unitCount4 >= 0) {
					if ((flagsArr[unitCount4] & 0x40) != 0) {
						changed = true;
						flagsArr[unitCount4] &= ~0x40;
						setPosition(xArr[unitCount4], yArr[unitCount4]);
						sxArr[unitCount4] = cursorX3;
						syArr[unitCount4] = cursorY2;
					}
				}
				if (changed)
					dirtyFlags |= 1;
				dirtyFlags &= ~2;
			}
			int camX, camY;
			// The camera focus is chosen by currentMenu: -1 follows the pointer and -2 is fixed at
			// (160, 120). An actor index uses its position minus bounds bytes shifted by 14 (a
			// quarter unit each), with the bytes swapped when flipped, then projected. Other
			// indices use the sprite position raised by 40.
			if (currentMenu == -1) {
				camX = anchorX;
				camY = anchorY;
			} else if (currentMenu == -2) {
				camX = 10485760;
				camY = 7864320;
			} else if (currentMenu < lives3) {
				int ax = actorX[currentMenu];
				int ay = actorY[currentMenu];
				int bounds = actorBounds[currentMenu] & 0xffff;
				int fx, fy;
				if ((actorMode[currentMenu] & 8) != 0) {
					fx = ax - ((bounds >> 8 & 0xff) << 14);
					fy = ay - ((bounds & 0xff) << 14);
				} else {
					fx = ax - ((bounds & 0xff) << 14);
					fy = ay - ((bounds >> 8 & 0xff) << 14);
				}
				setPosition(fx, fy);
				camX = cursorX3 << 16;
				camY = cursorY2 << 16;
			} else {
				camX = spriteX[currentMenu] << 16;
				camY = spriteY[currentMenu] - 40 << 16;
			}
			cameraYFixed = camY;
			// Subtracting 160 and 120 (as 16.16) puts the focus at the centre of the view. A
			// nonzero blinkTicks or hintCount shifts it by 160 or 120 minus its own magnitude, in
			// the direction of its sign.
			int tx = camX - 10485760;
			int ty = camY - 7864320;
			if (blinkTicks != 0)
				tx += blinkTicks > 0 ? 10485760 - blinkTicks : -(10485760 + blinkTicks);
			if (hintCount != 0)
				ty += hintCount > 0 ? 7864320 - hintCount : -(7864320 + hintCount);
			int clampX = clamp(tx, 0, cameraX3);
			int clampY = clamp(ty, 0, cameraY4);
			int dxCam = clampX - cameraX2;
			int dyCam = clampY - cameraY3;
			int absDx = dxCam >= 0 ? dxCam : -dxCam;
			int absDy = dyCam >= 0 ? dyCam : -dyCam;
			// Differences under 314572 (about 4.8) are ignored so the camera does not creep.
			// Larger ones move by 3 times the difference scaled by frameDelay2, and dirty records
			// that the camera is moving.
			if (absDx < 314572)
				dxCam = 0;
			if (absDy < 314572)
				dyCam = 0;
			int stepX = 0, stepY = 0;
			if (dxCam == 0 && dyCam == 0) {
				dirty = false;
			} else {
				stepX = fixedMul(frameDelay2, fixedMul(dxCam, 196608));
				stepY = fixedMul(frameDelay2, fixedMul(dyCam, 196608));
				dirty = true;
			}
			cameraX2 = clamp(cameraX2 + stepX, 0, cameraX3);
			cameraY3 = clamp(cameraY3 + stepY, 0, cameraY4);
			int dt11 = dt4;
			int dt12 = dt4;
			// Whole multiples of 1000 move into bonusLevel and the remainder is kept; for example
			// 2040 adds 2 and leaves 40.
			if ((spawnTick = spawnTick + dt4) > 1000) {
				int secs = spawnTick / 1000;
				spawnTick = spawnTick - secs * 1000;
				int previous = bonusLevel;
				bonusLevel += secs;
			}
			// Mode 2 excludes the leader from stat decay.
			int lifeFlag = lives == 2 ? 1 : 0;
			int dt13 = dt12;
			if (!dayNightEnabled) {
				count += dt13;
				if (dialogCount > 0)
					dialogCount = Math.max(0, dialogCount - dt13);
				// Every 500 units each unit's three stats in dialogTable change. Each stat uses an
				// eight-short group of dialogShortsE: the rate at +1 plus a random -12..0,
				// multiplied by +6 when below the +4 threshold or by +7 when above +5. Stats keep
				// 8 fractional bits, so the clamp 25600 is 100.0.
				if (count > 500) {
					count = 0;
					short[] shortsE = dialogShortsE;
					int ci = 7;
					while (--ci >= 0) {
						byte who = bytesE[ci];
						if (lifeFlag != 0 && who == 0 || items[who] != null && items[who].getTarget() == 0)
							continue;
						short[] vals = dialogTable[who];
						int vi = 0;
						int si = 0;
						while (vi < 3) {
							// In level 6 the second stat of non-leader units is left unchanged.
							if (who == 0 || currentLevel != 6 || vi != 1) {
								int rawBase;
								int change = (rawBase = shortsE[si + 1] << 8) + randomRange(-12, 0);
								short cur;
								if ((cur = vals[vi]) < shortsE[si + 4]) {
									change = fixedMul(change, shortsE[si + 6] << 8);
								} else if (cur > shortsE[si + 5])
									change = fixedMul(change, shortsE[si + 7] << 8);
								vals[vi] = (short) clamp(cur + (change >> 8), 0, 25600);
								if (who == 0) {
									int axis = vi;
									short st;
									// Leader checks apply only when the lead target is neither 0
									// nor 2; otherwise dialogCount is refilled to 10000, holding
									// off the reset below.
									if ((st = items[0].getTarget()) != 0 && st != 2) {
										if (dialogCount <= 0) {
											short[] hv;
											// If either of the leader's first two stats is zero
											// after the grace period, both reset to 19200 (75.0)
											// and the level indexed by flag (0, 4) is started.
											if ((hv = dialogTable[0])[1] == 0 || hv[0] == 0) {
												playEffect(4);
												selectItem(-1);
												clearUnlocked(22);
												hv[0] = 19200;
												hv[1] = 19200;
												byte fi = getFlag(0, 4);
												startLevel((int) levelIndices[fi]);
											}
											short hval = hv[axis];
											// Below 2560 (10.0) and below 7680 (30.0) each unlock
											// one achievement per axis: 21 and 20 for axis 1, 19
											// and 18 for axis 0. They are cleared again once the
											// value rises above those marks.
											if (axis == 1) {
												if (hval < 2560) {
													if (!isUnlocked(21))
														unlockAchievement(21, 0, 0);
												} else if (hval < 7680) {
													if (!isUnlocked(20))
														unlockAchievement(20, 0, 0);
												}
												if (hval > 7680)
													clearUnlocked(20);
												if (hval > 2560)
													clearUnlocked(21);
											} else if (axis == 0) {
												if (hval < 2560) {
													if (!isUnlocked(19))
														unlockAchievement(19, 0, 0);
												} else if (hval < 7680) {
													if (!isUnlocked(18))
														unlockAchievement(18, 0, 0);
												}
												if (hval > 7680)
													clearUnlocked(18);
												if (hval > 2560)
													clearUnlocked(19);
											}
										}
									} else
										dialogCount = 10000;
								}
							}
							vi++;
							si += 8;
						}
					}
				}
			}
			int tickStep = dt4;
			// Object slots of kind 16 drift down by the step and are removed at 1100; other kinds
			// are removed when their drawer finishes.
			for (int oi = 0; oi < 25; oi++) {
				switch (objectKinds[oi]) {
					case 16:
						objectY[oi] += tickStep;
						if (objectY[oi] >= 1100)
							removeObject(objectIds[oi], objectKinds[oi]);
						break;
					default:
						if (objectDrawers[oi] != null) {
							objectDrawers[oi].tick(tickStep);
							if (objectDrawers[oi].isFinished()) {
								removeObject(objectIds[oi], objectKinds[oi]);
							}
						}
						break;
				}
			}
			// 4194304 is 64.0, so HUD panels slide 64 units per unit of frameDelay2.
			frameStep = fixedMul(frameDelay2, 4194304);
			short[] dialogVals = dialogTable[0];
			boolean anyLow = false;
			for (int di = 0; di < 3; di++) {
				// A value of exactly 8960 (35.0) keeps the button's previous state, so it does not
				// flicker at the boundary.
				if (dialogVals[di] < 8960) {
					buttonEnabled[di] = true;
					anyLow = true;
				} else if (dialogVals[di] > 8960)
					buttonEnabled[di] = false;
			}
			if (buttonIndex != 2) {
				if (!anyLow) {
					buttonPressed = 0;
				} else {
					// Each enabled button adds its width plus 6 of spacing, and one trailing gap
					// is removed; all three give 26 + 26 + 23 - 6 = 69.
					int sum = 0;
					for (int bi = 0; bi < 3; bi++) {
						if (buttonEnabled[bi]) {
							sum += 6 + buttonWidths[bi];
						}
					}
					if (sum > 0) {
						sum -= 6;
					}
					buttonPressed = intToFixed(sum);
				}
				// buttonHover eases toward buttonPressed by frameStep, snapping once within
				// max(1.0, twice the step).
				int max = Math.max(65536, frameStep << 1);
				if (Math.abs(buttonPressed - buttonHover) <= max) {
					buttonHover = buttonPressed;
				} else {
					int dir = 1;
					if (buttonPressed < buttonHover) {
						dir = -1;
					}
					buttonHover += dir * frameStep;
				}
			}
			// Button panel states: 0 slides in until buttonCount reaches 201.0, then 3; 1 slides
			// out to 240.0, then 2. State 2 is hidden and reopens with effect 4. State 3 is shown
			// and calls unlockAchievement for each enabled button on every frame.
			if (anyLow || buttonIndex != 2) {
				switch (buttonIndex) {
					case 0:
						if (!anyLow)
							buttonIndex = 1;
						if ((buttonCount -= frameStep) <= 13172736) {
							buttonCount = 13172736;
							buttonIndex = 3;
						}
						break;
					case 1:
						if (!buttonFocused && anyLow)
							buttonIndex = 0;
						if ((buttonCount += frameStep) >= 15728640) {
							buttonCount = 15728640;
							buttonIndex = 2;
						}
						break;
					case 2:
						if (!buttonFocused && anyLow) {
							playEffect(4);
							buttonIndex = 0;
						}
						break;
					case 3:
						for (int bj = 0; bj < 3; bj++) {
							if (buttonEnabled[bj]) {
								unlockAchievement(buttonIds[bj], 0, 750);
							}
						}
						if (!anyLow)
							buttonIndex = 1;
						break;
					default:
						break;
				}
			}
			// The hint expires once hintTimer runs out while not enabled; then both pan targets
			// return to zero.
			if (!isEnabled() && (hintTimer -= frameDelay) < 0) {
				currentItem = -1;
			}
			if (hintTimer <= 0 || currentItem < 0) {
				panTargetA = 0;
				panTargetB = 0;
			}
			// speed is frameDelay2 times 160. menuIndex moves at twice that and zoomTarget at
			// once, both snapping within max(1.0, 4 speed).
			int speed = fixedMul(frameDelay2, 10485760);
			int max2 = Math.max(65536, speed << 2);
			if (Math.abs(panTargetA - menuIndex) <= max2) {
				menuIndex = panTargetA;
			} else {
				int dir = 1;
				if (panTargetA < menuIndex) {
					dir = -1;
				}
				menuIndex += dir * (speed << 1);
			}
			if (Math.abs(panTargetB - zoomTarget) <= max2) {
				zoomTarget = panTargetB;
			} else {
				int dir = 1;
				if (panTargetB < zoomTarget) {
					dir = -1;
				}
				zoomTarget += dir * speed;
			}
			if ((buttonBaseY = fixedToInt(zoomTarget)) > 0) {
				buttonBaseY += paddingFor(0);
			}
			// Panel height is 35 for the first queued action plus 26 for each other, so three
			// entries give 87. With the menu open it is capped at 320 minus the menu width, 2, and
			// two margins.
			int target = 0;
			if (pathLength > 0) {
				target += 35;
			}
			for (int ti = 1; ti < pathLength; ti++) {
				target += 26;
			}
			if (menuIndex > 0) {
				int limit = 320 - fixedToInt(menuIndex) - 2 - (frameMargin(0) << 1);
				if (target > limit)
					target = limit;
			}
			hpBarTarget = intToFixed(target);
			int max3 = Math.max(65536, frameStep << 2);
			if (Math.abs(hpBarTarget - dayLength) <= max3) {
				dayLength = hpBarTarget;
			} else {
				int dir = 1;
				if (hpBarTarget < dayLength) {
					dir = -1;
				}
				dayLength += dir * (frameStep << 1);
			}
			// hudOffsetB is zero only when the panel is fully collapsed, both target and current
			// at 0.
			if (dayLength == hpBarTarget && dayLength == 0)
				hudOffsetB = 0;
			else
				hudOffsetB = 28 + paddingFor(0);
			// Moving at 64 per frameDelay2, the value clamps onto its target in either direction,
			// but dayNightEnabled is cleared only when the target is reached while decreasing.
			if (dayNightEnabled && cinematicTarget != cinematicCurrent) {
				int dir = cinematicTarget - cinematicCurrent > 0 ? 1 : 0;
				int step2 = fixedMul(frameDelay2, 4194304);
				cinematicCurrent = cinematicCurrent + (dir != 0 ? step2 : -step2);
				if (dir != 0) {
					if (cinematicCurrent >= cinematicTarget)
						cinematicCurrent = cinematicTarget;
				} else if (cinematicCurrent <= cinematicTarget) {
					cinematicCurrent = cinematicTarget;
					dayNightEnabled = false;
				}
			}
			renderMap();
		}
		// lives selects the mode: 0 free pointer, 1 choice list, 2 plain state update; any other
		// value only draws.
		switch (lives) {
			case 0:
				if (!dialogActive && itemPending == 0) {
					if (!paused) {
						// Pointer and tooltip are drawn relative to the camera; the tooltip box
						// sits left of and above the pointer by its width plus 4 and height plus
						// 2.
						int relX = anchorX - cameraX2 >> 16;
						int relY = anchorY - cameraY3 >> 16;
						drawSprite(actionBuffer[animFrame], relX, relY);
						if (autoPlay) {
							int ry = relY;
							int rx = relX;
							byte cw = cursorWidth;
							byte ch = cursorHeight;
							int bx = rx - (cw + 4);
							int by = ry - (ch + 2);
							setDrawColor(13548469);
							fillRect(bx, by, cw, ch);
							setDrawColor(2624001);
							drawRectangle(bx, by, cw - 1, ch - 1);
							Media.drawText(bx + (cw >> 1), by + (ch >> 1) - 5 + 1, getText(cursorY), 1, 17);
						}
					}
					switch (selectTarget(2, 3)) {
						case 2:
							enterScreen(6, 0, -1);
							break;
						case 3:
							enterScreen(5, 0, -1);
							break;
						default:
							if (!paused) {
								boolean moved = false;
								if (charVisible && actionCooldown <= 0)
									charVisible = false;
								// Directions are rebuilt each frame: horizontal -1 or 1 from masks
								// 648 and 1296, vertical 1 or -1 from 416 and 1600.
								charSpeed = 0;
								charTimer = 0;
								if (rollChance(648))
									charTimer = -1;
								else if (rollChance(1296))
									charTimer = 1;
								if (rollChance(416))
									charSpeed = 1;
								else if (rollChance(1600))
									charSpeed = -1;
								if (charTimer == 0 && charSpeed == 0) {
									if (isKeyPressed(1))
										moved = true;
								} else if (!charVisible) {
									int ct = charTimer;
									int cs = charSpeed;
									int dirX = ct;
									actionCooldown = 200;
									boolean mustWait;
									if (soundOn)
										mustWait = true;
									else {
										// Key mask 2040 forgets the tooltip focus instead of
										// moving. Otherwise accel is ±26214 (about 0.4), with the
										// vertical sign inverted.
										if (isKeyPressed(2040))
											cursorX2 = -1;
										else {
											holdTimer = 0;
											if (dirX != 0)
												accelX = dirX > 0 ? 26214 : -26214;
											if (cs != 0)
												accelY = cs > 0 ? -26214 : 26214;
											if (!soundOn) {
												short[] order = drawOrder;
												short[] flags = actorFlags;
												short[] xs = spriteX;
												short[] ys = spriteY;
												short[] modes = actorMode;
												short[] records = recordData;
												short[] recordIdx = actorRecord;
												byte[] offX = Unit.offsetX;
												byte[] offY = Unit.offsetY;
												int bestDist = 1600;
												short bestIdx = -1;
												keyPressTimes[0] = coinCount;
												keyPressTimes[1] = cursorSlot;
												short found;
												if (coinCount == 0 && cursorSlot == 0) {
													found = -1;
												} else {
													int remaining = cameraX4;
													int px = anchorX >> 16;
													int py = anchorY >> 16;
													int base = lives3;
													// The candidate search covers the first cameraX4
													// entries of drawOrder that have flag bit 1, lie
													// within 320 by 240 of the pointer and are not on
													// it. A candidate wins only if its hotspot lies
													// ahead of the velocity (positive dot product) and
													// nearer than any before. bestDist starts at 1600,
													// so only hotspots within 40 units count.
													while (--remaining >= 0) {
														short sid;
														if ((sid = order[remaining]) >= 0 && (flags[sid] & 1) != 0) {
															short sx = xs[sid];
															short sy = ys[sid];
															int ddx = px - sx;
															int ddy = py - sy;
															int adx = ddx < 0 ? -ddx : ddx;
															int ady = ddy < 0 ? -ddy : ddy;
															if (adx <= 320 && ady <= 240 && (adx != 0 || ady != 0)) {
																int targetX, targetY;
																if (sid < base) {
																	short rec2;
																	int dx2 = (byte) (rec2 = records[recordIdx[sid] + 9]) << 7 >> 7;
																	targetX = sx + ((modes[sid] & 8) != 0 ? -dx2 : dx2);
																	targetY = sy + ((byte) (rec2 >> 8 & 0xff) << 7 >> 7);
																} else {
																	int dk2 = sid - base;
																	targetX = sx + offX[dk2];
																	targetY = sy + offY[dk2];
																}
																int vx = px - targetX;
																int vy = py - targetY;
																int dist2 = vx * vx + vy * vy;
																if (vx == 0 && vy == 0)
																	continue;
																keyReleaseTimes[0] = (targetX << 16) - anchorX;
																keyReleaseTimes[1] = (targetY << 16) - anchorY;
																if (dotProduct(keyPressTimes, keyReleaseTimes) > 0 && dist2 < bestDist) {
																	bestIdx = sid;
																	bestDist = dist2;
																	frameCounter = targetX;
																	comboCount = targetY;
																}
															}
														}
													}
													found = (short) bestIdx;
												}
												focusIcon = found;
												short foundCopy = found;
												if (found != -1) {
													animPhase = frameCounter << 16;
													animPhase2 = comboCount << 16;
													int sdx = animPhase - anchorX;
													int sdy = animPhase2 - anchorY;
													// integer square root of the squared distance, in 16.16 fixed point
													long lx = sdx, ly = sdy;
													// For an offset of (3.0, 4.0), dist is 25 × 65536 =
													// 1638400 and the root is 1280, that is 5.0 with 8
													// fractional bits. Hence the << 8 that brings it to
													// 16.16.
													long dist = (lx * lx >> 16) + (ly * ly >> 16);
													long pow = 0L, scale = 1L;
													for (long pw = dist; pw > 0L; pw = dist / scale) {
														pow = scale;
														scale *= 100L;
													}
													long root = 0L;
													long rootAcc = 0L;
													for (; pow > 0L; pow /= 100L) {
														long lim = dist / pow;
														long baseV;
														for (long cand = baseV = 10L * rootAcc; cand < baseV + 10L && cand * cand <= lim; cand += 1L)
															rootAcc = cand;
													}
													root = rootAcc;
													// The offset is normalised by the reciprocal length,
													// giving (0.6, 0.8) in the example, and scaled by
													// 2097 (about 0.032) as the homing acceleration.
													int inv = fixedDiv(65536, (int) (root << 8));
													int nx = fixedMul(sdx, inv), ny = fixedMul(sdy, inv);
													accelX = fixedMul(nx, 2097);
													accelY = fixedMul(ny, 2097);
													soundOn = true;
												}
											}
										}
										mustWait = false;
									}
									charVisible = mustWait;
								}
								if (moved) {
									short selected = focusIcon;
									boolean hit;
									if (focusIcon >= 0) {
										soundOn = false;
										hit = true;
									} else {
										hit = false;
									}
									// A selection in progress aborts homing. An already queued
									// target only gets a caption and event -2; units and static
									// objects fill the choice list differently.
									if (hit) {
										short target2 = getSelectedSlot();
										clearFilteredList();
										clearPathTables();
										isBusy = false;
										int queuedAt;
										if ((queuedAt = indexOfShort(target2, animationIds, pathLength)) >= 0) {
											short[] queued = shieldTimers;
										}
										boolean dynamic = isEntityDynamic(target2);
										if (queuedAt >= 0) {
											short caption;
											setLimit(caption = dynamic ? getTableValue(toLocalIndex(target2)) : getRecordMinY(target2));
											queueEvent(-2, 268, (byte) -1);
										} else if (dynamic) {
											short slot = target2;
											int unitIdx;
											setLimit(lastCode = getTableValue(unitIdx = target2 - lives3));
											boolean engaged = players[unitIdx].isEngaged();
											int special = unitIdx != bytesH && !isPlayerJumping(unitIdx) ? 0 : 1;
											int free = !engaged ? 1 : 0;
											int listAll = !engaged && special == 0 ? 1 : 0;
											int queuedCount = 0;
											int[] actions;
											if (free != 0 && (actions = buildActions(unitIdx)) != null) {
												for (int k = 0; k < actions.length; k += 3) {
													if (actions[k] == -1)
														break;
													queueEventAt(actions[k], actions[k + 1], (byte) actions[k + 2], -1);
													queuedCount++;
												}
											}
											// For an idle, non-special unit the list holds all 565
											// catalogue events with flag bit 2. It excludes those
											// whose code entry in partShortsA has the bit for
											// countNeighbors(0, owner) set. bitIndex is the lowest
											// set bit among bits 3..9 of the entry, so 0x28 gives
											// 0 and 0x30 gives 1; with none set it is -1.
											if (listAll != 0) {
												short[] icons = iconIds;
												short[] enemies = enemyIds;
												for (int k = 0; k < 565; k++) {
													short entry;
													if (((entry = icons[enemies[k] + 1]) & 2) != 0) {
														int owner = unitIdx;
														int eventId = k;
														int codeIdx = -1;
														for (int c = 0; c < codes.length; c++) {
															if (codes[c] == eventId) {
																codeIdx = c;
																break;
															}
														}
														int bit;
														if ((codeIdx != -1 && ((bit = 1 << countNeighbors(0, owner)) & partShortsA[codeIdx]) != 0 ? 0
																: 1) != 0) {
															int bitIndex = -1;
															if ((entry & 0x3f8) != 0) {
																int bits = (entry & 0x3f8) >> 3;
																int n;
																for (n = 0; n < 7 && (bits & 1) == 0; n++, bits >>= 1) {
																}
																bitIndex = n;
															}
															queueEventAt(k, 0, eventCategory(k), bitIndex);
														}
													}
												}
											} else if (engaged) {
												queueEventAt(460, 0, (byte) -1, -1);
											} else if (special != 0 && queuedCount == 0) {
												queueEventAt(5, 0, (byte) -1, -1);
											}
											selectItem(unitIdx);
										} else {
											short slot = target2;
											short[] records = recordData;
											short recordBase = actorRecord[slot];
											short caption;
											setLimit(caption = records[recordBase]);
											short externalId;
											int[] actions;
											if ((actions = buildActions(externalId = toExternalIndex(slot))) != null) {
												for (int k = 0; k < actions.length; k += 3) {
													if (actions[k] == -1)
														break;
													queueEvent(actions[k], actions[k + 1], (byte) actions[k + 2]);
												}
											}
											short linkedEvent;
											// Record word +10, when non-negative, names one extra
											// linked event.
											if ((linkedEvent = records[recordBase + 10]) >= 0)
												queueEvent(linkedEvent, iconIds[enemyIds[linkedEvent]], eventCategory(linkedEvent));
											short slotCopy = slot;
											int special;
											switch (toExternalIndex(slot)) {
												case 4173:
												case 8210:
												case 12324:
												case 12335:
												case 16397:
												case 20525:
												case 20531:
												case 24603:
												case 28685:
												case 28701:
													special = 1;
													break;
												default:
													special = 0;
													break;
											}
											if (special != 0)
												queueEvent(406, 0, (byte) -1);
											short focused;
											// For records with bit 4 at +5 that the leader is not
											// focused on, every footprint cell is tested against
											// the leader's cell. The count is at record +1 and one
											// packed cell per word starts at +11, with the byte
											// order swapped when flipped. Event -3 is queued only
											// if the leader is not standing on the object; an
											// absent leader counts as not standing there.
											if ((records[recordBase + 5] & 4) != 0 && ((focused = getFirstPlayer().getFocusedEntity()) == -1 || focused != slot)) {
												short idx = slot;
												int unused = 0;
												int occupied;
												search: {
													if (!players[0].isAbsent()) {
														int[] xs = actorX;
														int[] ys = actorY;
														int baseX = xs[idx] >> 16;
														int baseY = ys[idx] >> 16;
														short rec = actorRecord[idx];
														short[] recs;
														short cellCount = (recs = recordData)[rec + 1];
														int flipped = (actorMode[idx] & 8) != 0 ? 1 : 0;
														int c = 0;
														int pos = rec + 11;
														int base = lives3;
														while (c < cellCount) {
															short cell = recs[pos];
															int cx;
															int cy;
															if (flipped != 0) {
																cx = baseX + (byte) (cell >> 8 & 0xff);
																cy = baseY + (byte) cell;
															} else {
																cx = baseX + (byte) cell;
																cy = baseY + (byte) (cell >> 8 & 0xff);
															}
															int playerSlot = base + 0;
															if (xs[playerSlot] >> 16 == cx && ys[playerSlot] >> 16 == cy) {
																occupied = 1;
																break search;
															}
															c++;
															pos++;
														}
													}
													occupied = 0;
												}
												if (occupied == 0)
													queueEvent(-3, 269, eventCategory(-3));
											}
										}
										// Every successful selection ends by switching to state 1
										// with the list enabled.
										clearQueue();
										setEnabled(true);
										setTargetLimit(0);
										setGameState((byte) 1);
									} else {
										int px = anchorX;
										int py = anchorY;
										int pxCopy = px;
										// The pointer, less (8, 4), goes through a fixed linear
										// map divided by 937846. Adding 32768 before the shift
										// rounds each coordinate to the nearest whole cell.
										int rx = px - 524288;
										int ry = py - 262144;
										cameraTargetX = fixedDiv(fixedMul(rx, 29308) - fixedMul(ry, -58617), 937846);
										cameraTargetY2 = fixedDiv(fixedMul(rx, -29308) + fixedMul(ry, 58617), 937846);
										int tileX = cameraTargetX + 32768 >> 16;
										int tileY = cameraTargetY2 + 32768 >> 16;
										if (isWalkable(tileX, tileY)) {
											int wantY = tileY;
											int wantX = tileX;
											byte[] order = bytesE;
											Unit[] units = players;
											int[] xs = actorX;
											int[] ys = actorY;
											int k = 0;
											int base = lives3;
											// Scans the seven units in bytesE order; any present
											// unit already on the target cell blocks the move
											// action.
											while (true) {
												int blocked;
												if (k < 7) {
													byte who;
													int pos = (who = bytesE[k]) + base;
													if (units[who].isAbsent() || xs[pos] >> 16 != wantX || ys[pos] >> 16 != wantY) {
														k++;
														continue;
													}
													blocked = 1;
												} else
													blocked = 0;
												if (blocked == 0) {
													startAction(-3, -1, (byte) tileX, (byte) tileY, (byte) -1);
												}
												break;
											}
										}
									}
								}
							}
							break;
					}
				}
				// A pending bonus opens dialog 1 and returns at once, so drawDialog and
				// renderFrame are skipped on this frame.
				if (wasBonus) {
					bonusPending = false;
					showDialog(1, 0, 0, -1, 0, 0, -1);
					return;
				}
				if (!dialogActive) {
					tickQueueTimer(delta);
					if (!autoScroll) {
						int dt14 = delta;
						boolean stop;
						// The item timer runs only while itemRarity >= 0. Once clockNow passes
						// itemScore, rarities 1 and 2 switch to state 3, event 15 runs, and the
						// early return skips drawing for this frame.
						if (itemRarity < 0) {
							clockNow = 0;
							stop = false;
						} else if ((clockNow += dt14) > itemScore) {
							if (itemRarity == 1 || itemRarity == 2) {
								setGameState((byte) 3);
							}
							runEvent(15, itemRarity);
							itemRarity = -1;
							stop = true;
						} else {
							stop = false;
						}
						if (stop) {
							return;
						}
					}
				}
				break;
			case 1: {
				if (enabled) {
					int dlgX = 88;
					int dlgW = 0;
					// keyHeld picks the dialog column: 0 puts it at x 168 below the buttonEndY
					// strip, 1 at x 8 below the larger of the two side panels, and any other value
					// at x 88 with no offset.
					switch (keyHeld) {
						case 0:
							dlgX = 168;
							dlgW = (paddingFor(0) << 1) + buttonEndY;
							break;
						case 1:
							dlgX = 8;
							if (buttonBaseY <= 0 && hudOffsetB <= 0) {
								break;
							}
							dlgW = (paddingFor(0) << 1) + Math.max(buttonBaseY, hudOffsetB);
							break;
						default:
							break;
					}
					int dlgY = 217 - paddingFor(0);
					// When the list is shorter than the space left, half of the slack is added to
					// the top offset to centre it. For example 213 available and 100 used add 56.
					if (getCount() < dlgY - dlgW) {
						dlgW += dlgY - dlgW - getCount() >> 1;
					}
					// The list is rebuilt only after zoomTarget has reached panTargetB.
					if (zoomTarget >= panTargetB) {
						keyPressed = createDialogList(dlgX, dlgW, 144, dlgY - dlgW, lastError, hudStrings, inputQueue, 5000, 5, -1, -1);
					}
				}
				int sel = 0;
				int dirSel = 1;
				// An empty stack reverses the selection direction.
				if (getStackSize() == 0) {
					dirSel = -1;
				}
				int result;
				// A result of 0 closes the list, unless busy, in which case the path is restored
				// and the list stays open.
				if ((result = selectTargetFlagged(dirSel, 0, true)) == 0) {
					if (isBusy) {
						restorePath(-1);
						break;
					}
					sel = 1;
				}
				int top = getStackTop();
				if (sel == 0 && top >= 0) {
					short slot = getSelectedSlot();
					int topCopy = top;
					boolean handled;
					short option;
					// Option -1 restores the path and keeps the list open, -2 removes the slot's
					// move, and any other option queues a move when input is on. Input is then
					// switched off if ensureLoaded returns anything but -1.
					if ((option = actionOptions[top]) != -1) {
						if (option != -2) {
							if (isInputEnabled())
								queueMove(option, slot);
							if (ensureLoaded(topCopy) != -1) {
								setInputEnabled(false);
							}
						} else {
							dequeueMove(slot);
						}
						handled = true;
					} else {
						restorePath(topCopy);
						handled = false;
					}
					if (handled) {
						sel = 1;
					}
				}
				// Closing returns to state 0 and resets the menu.
				if (sel != 0) {
					clearFlags();
					setGameState((byte) 0);
					resetMenu();
				}
				break;
			}
			case 2:
				tickQueueTimer(delta);
				updateState();
				break;
			default:
				break;
		}
		// Reached every frame except after the early returns above.
		drawDialog();
		renderFrame();
	}
}

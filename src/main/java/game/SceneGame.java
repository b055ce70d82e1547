/*
 * Runs the main play scene. setItemCount reads the room, object, action, motive,
 * relationship-state and item tables from a resource, fills the twenty object slots of the current
 * room, picks the cursor's neighbours, and then loads a save or resets the state. Each frame
 * setSelection advances game time through tickWorld, which decays motives, runs the chosen action,
 * counts down timers and raises one-time messages. onKeyPress moves the cursor, opens action menus
 * and drives the pause menu with its relationship, inventory and quest pages. Logic marks screen
 * parts dirty in the shared uiFlags bits, and paintContent redraws only those parts and clears
 * their bits.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.CodeOps;
import unnamed.CodeWriter;
import unnamed.GameEngine;
import unnamed.ItemFactory;
import unnamed.Layout;
import unnamed.MenuPanel;
import unnamed.ResourceLoader;
import javax.microedition.lcdui.Image;

public final class SceneGame extends MenuPanel {

	// scene state
	private int sceneState = 0;
	/**
	 * Scene coordinates handed to engine.requestScene when setSceneState(2) leaves this scene; the
	 * pause menu sets them just before leaving.
	 */
	private int screenX = 0;
	private int screenY = -1;
	/**
	 * Milliseconds spent in the current scene state; reset to zero by setSceneState.
	 */
	private int elapsedMs;
	/**
	 * Recomputed by applyQuestStep when a quest finishes; true only when every quest has its
	 * completion bit set, which lets tickWorld show message 117 once.
	 */
	private boolean allQuestsDone;
	private int startScene;

	// game state
	private int state = 0;
	/**
	 * Milliseconds since the last changeState; message pages ignore keys until it reaches 512, and
	 * intro and sleep states fade by it.
	 */
	private int stateTicks = 0;
	/**
	 * One-time message bits tested by tickWorld (1, 2, 16, 4, 8, 64 in that order) plus bit 32,
	 * which latches while motive 2 is empty; saved and loaded as one int.
	 */
	private static int eventFlags;
	/**
	 * Dirty bits shared between logic and painting: 1 label, 2 soft keys, 4 motive bars, 8 motive
	 * icons, 16 HUD strip, 32 backdrop, 64 room, 128 objects, 256 selection marker, 512 money,
	 * 1024 message page, 2048 menus. Setting -1 marks everything.
	 */
	private static int uiFlags;
	private boolean paused;
	private short[] pauseMenuItems;
	private int pauseMenuState;
	/**
	 * Real milliseconds not yet turned into game minutes; tickWorld converts each full 1000 into
	 * one minute.
	 */
	private int hourAccumulator;
	/**
	 * Game clock in minutes; only its value modulo 1440 is used when checking whether a minute of
	 * the day has been crossed.
	 */
	private int timeOfDay;
	private static Image spriteSheet;
	private int roomIndex = 0;
	private static byte[][] roomData;
	/**
	 * Index, from 0 to 19, of the object slot under the cursor; its type is
	 * objectSlots[currentSlot << 2].
	 */
	private static int currentSlot = 0;
	/**
	 * Slot indices the cursor jumps to for each direction key, filled by chooseObjectChoices.
	 */
	private static int slotLeft = 0;
	private static int slotDown = 0;
	private static int slotRight = 0;
	private static int slotUp = 0;
	/**
	 * Two-element scratch buffer that CodeOps.getSpriteOffset writes an x and y offset into;
	 * shared by every caller, so its contents are only valid right after the call.
	 */
	private static int[] tmpOffset = new int[2];
	// five bytes per record: type, room, x, y, extra
	private byte[] roomLayout = new byte[1000];
	// four ints per slot: type, x, y, extra
	private int[] objectSlots = new int[80];
	/**
	 * Slot that drawRoom marks with the cursor sprite and the effect sprite; performAction sets it
	 * after an action so the mark follows the cursor through doors.
	 */
	private int focusSlot = 0;
	/**
	 * Two shorts per object type: [type*2] is the sprite drawn, and [type*2+1] is the name text,
	 * also shown as the menu title; a negative name makes chooseObjectChoices skip the object.
	 */
	private short[] objectSprites;
	private static short numMotives;
	/**
	 * One row per motive: [0] text shown when it runs low, [1] starting value, [2] signed change
	 * applied each game minute.
	 */
	private static short[][] motives;
	/**
	 * Current motive levels, kept between 0 and 4000 by the code that changes them; 1400 or less
	 * counts as low on the HUD.
	 */
	private static int[] motiveValues;
	private short[] choiceItems;
	/**
	 * Index into actions of the action now running, or -1 when none runs; tickWorld feeds its
	 * motive each minute until its timer or the motive cap ends it.
	 */
	private int selectedObject;
	/**
	 * Game minutes left for the running action; tickWorld ends the action when this reaches zero.
	 */
	private int objectTimer;
	/**
	 * One row per action: [0] menu text id, [1] motive index it feeds, [2] duration in minutes,
	 * [3] gain per minute.
	 */
	private static short[][] actions;
	/**
	 * Rows of action indices offered by each menu class; rows 5 to 12 belong to the eight
	 * relationship classes, and row 4 is pointed at one of them before a sim's menu is built.
	 */
	private static byte[][] itemClasses;
	/**
	 * Relationship value for each of the nine sims, clamped to plus or minus 32767 after each
	 * interaction and pulled 256 toward zero once per game day.
	 */
	private int[] objectStats;
	/**
	 * Relationship class of each sim, an index into classProps.
	 */
	private byte[] objectClasses;
	/**
	 * One row per relationship class: [0] label text, [1] stat threshold for entering the class,
	 * [2] multiplier for the stat change of an interaction.
	 */
	private short[][] classProps;
	/**
	 * Sprite drawn above the focused object while effectTimer is positive: 52 after a stat gain,
	 * 51 after a loss.
	 */
	private short effectSprite = 6;
	private short effectTimer = 0;
	private int blinkCounter = 0;
	private boolean blinkOn = false;
	private int scrollTop = 0;
	private int visibleRows = 0;
	private int money;
	/**
	 * Count owned for each item, parallel to itemIds; quest steps set an entry to 1 or clear it to
	 * 0.
	 */
	private byte[] itemOwned;
	/**
	 * Menu array for the inventory page, sized five header shorts plus one per item.
	 */
	private short[] inventory;
	private short[] itemIds;
	private int introStep;
	/**
	 * Best candidate slot per sector for chooseObjectChoices: sectors 0 to 3 are narrow cones
	 * below, right, left and above the cursor, and 4 to 7 are wider cones in the same order.
	 */
	private static int[] nearestSlots = new int[8];
	private static int[] nearestDistances = new int[8];
	private static int[] farthestSlots = new int[8];
	private static int[] farthestDistances = new int[8];
	/**
	 * Sixteen signed projections of an object's offset; a pair of them both positive puts the
	 * object inside one sector.
	 */
	private static int[] probeCoords = new int[16];
	private int listScroll = 0;
	private int listCursor = 0;
	/**
	 * Set while painting the quest list when its rows run past the bottom of the screen, so the
	 * down key may scroll it.
	 */
	private boolean canScrollDown;
	private int listCount;
	private int subCursor;
	private int[] subList;
	private int subScroll;
	private int subVisible;
	private int subTotal;
	private boolean subMode;
	/**
	 * Written into saves in the nine-int block that loadState reads past.
	 */
	private static int[] savedTimers = new int[9];
	private static int[] actionTimers = new int[9];
	/**
	 * Room index of each of the nine sims; sim n appears in that room as object type n + 21.
	 */
	private static byte[] simLocations = {0, 2, 1, 4, 4, 3, 5, 5, 6};
	private boolean boostActive = false;

	// quest data: column indices into a quest step row
	private byte idField = 1;
	private byte rewardField = 2;
	private byte setItemField = 3;
	private byte clearItemField = 4;
	private byte moneyField = 5;
	/**
	 * Index of the quest in progress, or -1 when none is active; questStep is the row within
	 * quests[questGiver] to do next.
	 */
	private byte questGiver = -1;
	private byte questStep = -1;
	/**
	 * Per quest, bit n is set once step n is done, and the sign bit is set once the whole quest is
	 * done.
	 */
	private int[] questProgress = {0, 0, 0, 0};
	/**
	 * Object type of the sim who hands out each quest.
	 */
	private byte[] questGiverIds = {22, 22, 24, 27};
	private short[] questSprites = {125, 138, 148, 163};
	private short[] subMenuIds = {188, 189, 190, 191};
	// step rows: {action, target object, step text, item given, item taken, money}
	private short[][][] quests = {
			{
					{1, 12, 126, -1, -1, 0},
					{2, 13, 127, -1, -1, 0},
					{3, 14, 130, -1, -1, 0},
					{4, 22, 131, -1, -1, 0},
					{5, 23, 135, -1, -1, 0},
					{6, 22, 134, -1, -1, 0}
			},
			{
					{7, 23, 141, 0, -1, 0},
					{8, 21, 143, -1, 0, 0},
					{9, 23, 146, -1, -1, 0},
					{10, 22, 147, -1, -1, -10}
			},
			{
					{11, 26, 150, -1, -1, 0},
					{12, 24, 152, 1, -1, 0},
					{13, 26, 153, -1, 1, 0},
					{14, 24, 156, -1, -1, 0},
					{15, 25, 158, -1, -1, 0},
					{16, 24, 160, -1, -1, 0},
					{17, 25, 162, -1, -1, 100}
			},
			{
					{18, 26, 165, 3, -1, 0},
					{19, 27, 167, -1, 3, 1000},
					{20, 14, 169, -1, -1, 0},
					{21, 26, 171, -1, -1, 1000},
					{22, 23, 173, -1, -1, 0},
					{23, 21, 175, 4, -1, 0},
					{24, 23, 177, -1, 4, 0},
					{25, 22, 179, 5, -1, 0},
					{26, 23, 181, -1, 5, 0},
					{27, 28, 183, -1, -1, 0},
					{28, 28, 185, -1, -1, 0},
					{29, 23, 187, -1, -1, 0}
			}
	};

	// flag constants – UI
	private static final int UI_SOFTKEYS = 2;
	/**
	 * Dirty bit for the money display in the HUD.
	 */
	private static final int UI_MONEY = 512;

	// game modes
	private static final int MODE_INTRO = 0;
	private static final int MODE_PLAY = 1;
	private static final int MODE_INTERACT = 3;
	private static final int MODE_MESSAGE = 4;

	static {
		int[] table = {98, 480, 1200, 100, 360, 1260, 99, 360, 1320, 101, 600, 1380, 102, 360, 1200, 103, 420, 1260, 104,
				420, 1260, 105, 420, 1260, 106, 420, 1260};
	}

	// -----------------------------------------------------------------------------------------------------------------

	private static void setEventFlag(int bits) {
		// Bits are only ever added here; the welcome-style messages stay shown once for the rest
		// of the save, except bit 32, which tickWorld clears directly.
		eventFlags |= bits;
	}

	private static boolean hasEventFlag(int bits) {
		// True if any of the given bits is set, so a multi-bit mask means "any of", not "all of".
		if ((eventFlags & bits) != 0) {
			return true;
		}
		return false;
	}

	private static void setUiFlag(int bits) {
		uiFlags |= bits;
	}

	private static void clearUiFlag(int bits) {
		uiFlags &= ~bits;
	}

	public SceneGame(GameEngine engine) {
		super(engine);
		// Loads the sprite sheet whose 16x8 tiles drawClippedSprite cuts out for floors and walls.
		spriteSheet = ResourceLoader.loadImage(13);
	}

	public final void refresh() {
		GameEngine.flashKeys(8, -1);
		// Drops the static sprite sheet reference so it can be collected.
		spriteSheet = null;
	}

	public final void reset() {
		// When play is running and not paused, this forces a full redraw and opens the pause menu
		// through updateCursor.
		if (sceneState == 4 && !paused) {
			setUiFlag(-1);
			updateCursor();
		}
		if (paused) {
			setUiFlag(-1);
		}
	}

	private void updateCursor() {
		// Opens the pause menu on its main list with the cursor on the first entry (index 2 of a
		// menu array holds the cursor).
		paused = true;
		pauseMenuState = 0;
		pauseMenuItems[2] = 0;
		setUiFlag(UI_SOFTKEYS);
		screen.setSoftKeys(4, 16);
	}

	private void exitPauseMenu() {
		paused = false;
		pauseMenuState = 0;
		// Closing the menu marks the whole screen dirty so the room it covered is repainted, then
		// returns to play.
		setUiFlag(-1);
		changeState(MODE_PLAY);
	}

	private void processKeysPauseMenu(int keys, int pressed) {
		// Pause menu states: 0 main list, 2 relationships, 3 inventory, 4 quest list, 5 quest
		// page, 6 to 8 confirmation pages.
		GameEngine engine = screen;
		// In the inventory page the back input returns to the main list; other keys only move the
		// inventory cursor.
		if (pauseMenuState == 3) {
			if (handleInput(keys, pressed, 0, 4)) {
				pauseMenuState = 0;
				engine.setSoftKeys(4, 16);
				setUiFlag(-1);
				return;
			}
			if (engine.navigateMenu(inventory, keys)) {
				engine.setSoftKeys(4, 0);
				setUiFlag(2048);
			}
			return;
		}
		// States 6, 7 and 8 are handled after this block by the confirmation code.
		if (pauseMenuState != 6 && pauseMenuState != 8 && pauseMenuState != 7) {
			// While a MenuPanel mode opened from entries 21 or 22 is active, it takes all keys.
			if (isActive()) {
				handleKeyEvent(keys, pressed);
				setUiFlag(-1);
				return;
			}
			if (handleInput(keys, pressed, 0, 4)) {
				// Back from a quest page returns to the quest list; back from the main list closes
				// the menu; back from any other page returns to the main list.
				if (pauseMenuState == 5) {
					pauseMenuState = 4;
					engine.setSoftKeys(4, 16);
					return;
				}
				if (!isActive() && pauseMenuState == 0) {
					exitPauseMenu();
					return;
				}
				setMode(-1);
				pauseMenuState = 0;
				setUiFlag(-1);
				listScroll = 0;
				return;
			}
			if (pauseMenuState == 2) {
				if (handleInput(keys, pressed, 8196, 0)) {
					scrollTop = Math.max(0, scrollTop - 1);
					return;
				}
				if (handleInput(keys, pressed, 16640, 0)) {
					// Upper bound keeps the last page full: with nine sims and five visible rows
					// scrollTop stops at 4.
					scrollTop = Math.min(scrollTop + 1, objectStats.length - visibleRows);
					return;
				}
			} else if (pauseMenuState == 4) {
				if (handleInput(keys, pressed, 8196, 0)) {
					listScroll = Math.max(0, listScroll - 1);
					listCursor = Math.max(0, listCursor - 1);
					return;
				}
				if (handleInput(keys, pressed, 16640, 0)) {
					// The cursor always moves, but the list scrolls only while painting reported
					// rows hidden below the screen.
					if (canScrollDown) {
						listScroll = Math.min(listScroll + 1, subMenuIds.length - 1);
					}
					listCursor = Math.min(listCursor + 1, subMenuIds.length - 1);
					return;
				}
				if (handleInput(keys, pressed, 4128, 16)) {
					subList = getQuestSteps(listCursor);
					listCount = subList.length;
					subCursor = 0;
					subVisible = 0;
					subScroll = 0;
					// The active quest's page opens on its newest entry instead of its title.
					if (listCursor == questGiver) {
						subCursor = listCount - 1;
					}
					pauseMenuState = 5;
					engine.setSoftKeys(4, 0);
					return;
				}
			} else if (pauseMenuState == 5) {
				// On a quest page these masks, which onKeyPress uses for up and down, step between
				// entries; the ones it uses for left and right scroll the text.
				if (handleInput(keys, pressed, 32784, 0)) {
					subCursor = Math.max(0, subCursor - 1);
					subScroll = 0;
					return;
				}
				if (handleInput(keys, pressed, 65600, 0)) {
					subCursor = Math.min(subCursor + 1, listCount - 1);
					subScroll = 0;
					return;
				}
				if (handleInput(keys, pressed, 8196, 0)) {
					// Scrolling only applies when the laid-out text has more lines than fit;
					// subTotal and subVisible are set while painting.
					if (subTotal > subVisible) {
						subScroll = Math.max(0, subScroll - 1);
						return;
					}
				} else if (handleInput(keys, pressed, 16640, 0)) {
					if (subTotal > subVisible) {
						subScroll = Math.min(subScroll + 1, subTotal - subVisible);
						return;
					}
				} else if (subMode && handleInput(keys, pressed, 4128, 8)) {
					subMode = false;
					exitPauseMenu();
					return;
				}
			} else {
				if (handleInput(keys, pressed, 4128, 16)) {
					// Menu arrays keep their entries from index 5 on, so the chosen text id is at
					// 5 plus the cursor.
					short item = pauseMenuItems[5 + pauseMenuItems[2]];
					switch (item) {
					case 21:
						setMode(0);
						setUiFlag(-1);
						return;
					case 22:
						setUiFlag(-1);
						setMode(1);
						engine.setSoftKeys(4, 0);
						return;
					case 27:
						exitPauseMenu();
						return;
					case 29:
						setUiFlag(-1);
						pauseMenuState = 7;
						// Entries 29, 30 and 32 each show a confirmation page; what confirming
						// does depends on the state set here.
						engine.setSoftKeys(64, 32);
						setupMenu(109);
						return;
					case 30:
						setUiFlag(-1);
						pauseMenuState = 8;
						engine.setSoftKeys(64, 32);
						setupMenu(31);
						return;
					case 32:
						setUiFlag(-1);
						pauseMenuState = 6;
						engine.setSoftKeys(64, 32);
						setupMenu(33);
						break;
					case 44:
						pauseMenuState = 2;
						scrollTop = 0;
						setUiFlag(UI_SOFTKEYS);
						engine.setSoftKeys(4, 0);
						return;
					case 45:
						pauseMenuState = 4;
						listCursor = 0;
						engine.setSoftKeys(4, 16);
						return;
					case 46: {
						// list every owned item, or a placeholder entry when nothing is owned
						boolean found = false;
						// Rebuilds the inventory menu each time it opens, so counts reflect the
						// current itemOwned values.
						GameEngine.initMenuRows(inventory, 46, 10);
						for (int itemIndex = 0; itemIndex < itemOwned.length; itemIndex++) {
							if (itemOwned[itemIndex] > 0) {
								GameEngine.addMenuItem(inventory, itemIds[itemIndex]);
								found = true;
							}
						}
						if (!found) {
							// Text 88 stands in when nothing is owned; the inventory painter
							// checks for it and then draws no counts.
							GameEngine.addMenuItem(inventory, 88);
						}
						GameEngine.clampMenuRows(inventory);
						pauseMenuState = 3;
						setUiFlag(UI_SOFTKEYS);
						engine.setSoftKeys(4, 0);
						return;
					}
					default:
						break;
					}
					return;
				}
				if (pauseMenuState == 0 && engine.navigateMenu(pauseMenuItems, keys)) {
					setUiFlag(2048);
				}
			}
			return;
		}
		if (handleInput(keys, pressed, 4128, 32)) {
			// States 7 and 8 save before acting; 7 then resumes play, while 6 and 8 leave the
			// scene through setSceneState(2) with screen position (1, -1).
			if (pauseMenuState == 8 || pauseMenuState == 7) {
				screen.saveGameData();
			}
			if (pauseMenuState != 7) {
				screenX = 1;
				screenY = -1;
				setSceneState(2);
				return;
			}
			exitPauseMenu();
			return;
		}
		// Back from a confirmation page returns to the main pause list.
		if (handleInput(keys, pressed, 0, 64)) {
			screen.setSoftKeys(4, 16);
			setUiFlag(2048);
			pauseMenuState = 0;
		}
	}

	private void tickWorld(int delta) {
		hourAccumulator += delta;
		// The remainder stays in the accumulator, so 2500 ms gives two minutes and leaves 500 for
		// the next call; exactly 1000 waits for the next call.
		if (hourAccumulator > 1000) {
			int minutes = hourAccumulator / 1000;
			hourAccumulator -= minutes * 1000;
			// The clock, messages and motive updates are frozen while a menu or message is open
			// and in the interactive states 0 and 2.
			if (state != MODE_INTERACT && state != MODE_MESSAGE && !isInteractiveState(state)) {
				int previousTime = timeOfDay;
				timeOfDay += minutes;
				int currentTime = timeOfDay;
				// Only the first unseen message in this chain fires per tick, so the tutorial
				// messages appear one after another on successive minutes.
				if (!hasEventFlag(1)) {
					System.out.println("Event: welcome");
					setEventFlag(1);
					setupMenu(92);
					changeState(MODE_MESSAGE);
				} else if (!hasEventFlag(2)) {
					System.out.println("Event: HUD");
					setEventFlag(2);
					setupMenu(93);
					changeState(MODE_MESSAGE);
				} else if (!hasEventFlag(16)) {
					System.out.println("Event: viewwishes");
					setEventFlag(16);
					setupMenu(96);
					changeState(MODE_MESSAGE);
				} else if (!hasEventFlag(4)) {
					System.out.println("Event: cursor");
					setEventFlag(4);
					setupMenu(94);
					changeState(MODE_MESSAGE);
				} else if (!hasEventFlag(8)) {
					System.out.println("Event: get food");
					setEventFlag(8);
					setupMenu(95);
					changeState(MODE_MESSAGE);
				} else if (!hasEventFlag(64) && allQuestsDone) {
					setEventFlag(64);
					setupMenu(117);
					changeState(MODE_MESSAGE);
				}

				// Fires once when the clock passes minute 1 of a day; each sim's stat moves 256
				// toward zero, so 300 becomes 44 and 100 becomes 0.
				if (isInTimeWindow(previousTime, currentTime, 1)) {
					for (int sim = 0; sim < 9; sim++) {
						if (objectStats[sim] >= 256) {
							objectStats[sim] -= 256;
						} else if (objectStats[sim] <= -256) {
							objectStats[sim] += 256;
						} else {
							objectStats[sim] = 0;
						}
					}
				}

				int selected = selectedObject;
				int timer = objectTimer;
				// the motive fed by the running action does not decay
				short ignoredMotive = -1;
				if (selected != -1) {
					// Column 1 of an action row is the motive it feeds; that motive skips the
					// per-minute change this tick.
					ignoredMotive = actions[selected][1];
				}

				for (int motive = 0; motive < motiveValues.length; motive++) {
					if (motive != ignoredMotive) {
						// This per-tick change is applied once no matter how many minutes passed;
						// larger jumps are covered by the catch-up block below.
						motiveValues[motive] += motives[motive][2];
						if (motiveValues[motive] < 0) {
							motiveValues[motive] = 0;
						}
						int value = motiveValues[motive];
						short decay = motives[motive][2];
						// Warns when the next change would take a motive below 1400: with change
						// -5, a value of 1403 passes since 1403 >= 1400 and 1398 < 1400.
						if (1400 <= value && 1400 > value + decay) {
							setupMenu(motives[motive][0]);
							changeState(MODE_MESSAGE);
						}
					}
				}

				if (selected != -1) {
					short gain = actions[selected][3];
					motiveValues[ignoredMotive] += gain;
					// Filling the motive to its 4000 cap ends the action early; otherwise the
					// timer counts down and the action ends at zero.
					if (motiveValues[ignoredMotive] >= 4000) {
						motiveValues[ignoredMotive] = 4000;
						selectedObject = -1;
						// 960 marks room, objects, selection marker and money dirty so the focused
						// object's redraw reflects the ended action.
						setUiFlag(960);
					} else if (timer > 0) {
						objectTimer--;
					} else if (timer == 0) {
						selectedObject = -1;
						setUiFlag(960);
					}
				}

				// An empty motive 0 shows message 91; returning to play from that message with
				// motive 0 still empty makes changeState call engine.requestMain.
				if (isMotiveEmpty(0)) {
					setupMenu(91);
					changeState(MODE_MESSAGE);
				} else if (isMotiveEmpty(1)) {
					// An empty motive 1 enters state 2, and leaving it runs the two-hour skip in
					// changeState.
					changeState(2);
				}

				// Bit 32 latches the empty-motive-2 message so it appears once per emptying and
				// may appear again after the motive recovers.
				if (hasEventFlag(32)) {
					if (!isMotiveEmpty(2)) {
						eventFlags &= ~0x20;
					}
				} else if (isMotiveEmpty(2)) {
					setEventFlag(32);
					setupMenu(108);
					changeState(MODE_MESSAGE);
				}

				setUiFlag(4);
				// Action timers and the effect timer run only while no message is showing; once
				// the effect timer runs out, bit 32 asks drawRoom to repaint the backdrop and
				// clear the effect sprite.
				if (state != MODE_MESSAGE) {
					for (int i = 0; i < 9; i++) {
						actionTimers[i] -= minutes;
					}
					if (effectTimer > 0) {
						effectTimer -= minutes;
					}
					if (effectTimer <= 0) {
						setUiFlag(32);
					}
				}
			}
			// Catch-up for multi-minute ticks such as the two-hour skip: each motive changes by
			// its per-minute amount times minutes, scaled during a boost to 12 percent for motive
			// 0 and 35 percent for motive 2. With change -3 over 120 minutes that is -43, -126 or
			// -360.
			if (minutes > 1) {
				int motive = motiveValues.length;
				while (--motive >= 0) {
					short decay = motives[motive][2];
					if (boostActive && motive == 0) {
						motiveValues[motive] += decay * minutes * 12 / 100;
					} else if (boostActive && motive == 2) {
						motiveValues[motive] += decay * minutes * 35 / 100;
					} else {
						motiveValues[motive] += decay * minutes;
					}
					if (motive != 2) {
						// Motives other than 2 keep a floor of 100 in this catch-up, while motive
						// 2 may fall to 0.
						if (motiveValues[motive] < 100) {
							motiveValues[motive] = 100;
						}
						continue;
					}
					if (motiveValues[motive] < 0) {
						motiveValues[motive] = 0;
					}
				}
			}
		}
	}

	private boolean isInTimeWindow(int from, int to, int time) {
		// Both ends are reduced to a day, so a window that runs past midnight is split: from 1430
		// to 1450 becomes 1430 to 10, which checks (1430, 1439] and (0, 10] and so contains minute
		// 1.
		int start = from % 1440;
		int end;
		if ((end = to % 1440) < start) {
			return isInTimeWindow(start, 1439, time) || isInTimeWindow(0, 0, time) || isInTimeWindow(0, end, time);
		} else {
			// The start is exclusive and the end inclusive, so crossing into a minute counts only
			// in the tick that reaches it.
			return start < time && time <= end;
		}
	}

	private void setObjectClass(int newClass) {
		int sim;
		// Only sims have relationship classes; for other objects this does nothing.
		if ((sim = getCurrentSimIndex()) == -1) {
			return;
		}

		int stat = objectStats[sim];
		byte currentClass = objectClasses[sim];
		short currentThreshold = classProps[currentClass][1];
		short newThreshold = classProps[newClass][1];
		// The new class is taken when the stat reaches its threshold and either the stat fell
		// below the current class's threshold or the new threshold is at least as high. With
		// current 500 and new 200, a stat of 300 switches and 600 stays.
		if (stat >= newThreshold && (stat < currentThreshold || stat >= currentThreshold && currentThreshold <= newThreshold)) {
			objectClasses[sim] = (byte) newClass;
		}
	}

	private static boolean isMotiveEmpty(int motive) {
		if (motiveValues[motive] <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first slot, 0 to 19, holding the given type, or -1 when the room has none.
	 */
	private int findObjectSlot(int type) {
		int offset = 0;
		int slot = 0;
		while (offset < 80) {
			if (objectSlots[offset] == type) {
				return slot;
			}
			offset += 4;
			slot++;
		}
		return -1;
	}

	private void performAction() {
		// Reads the type under the cursor and the action chosen in the menu, which is -1 for
		// objects with no menu.
		int slot = currentSlot;
		int offset = currentSlot << 2;
		int type = objectSlots[offset];
		int action = selectedObject;
		switch (type) {
		case 11:
			if (action == 47) {
				changeState(2);
			}
			break;
		case 13:
			money += 5;
			break;
		case 14:
			money += 5;
			break;
		case 16:
		case 17:
		case 18:
		case 19:
			// Door types carry their target room in the slot's extra value; after moving, the
			// cursor lands on the paired door (16 with 18, 17 with 19) so the player arrives at
			// the matching side.
			roomIndex = objectSlots[offset + 3];
			populateRoom();
			if (type == 18) {
				currentSlot = findObjectSlot(16);
			} else if (type == 19) {
				currentSlot = findObjectSlot(17);
			} else if (type == 17) {
				currentSlot = findObjectSlot(19);
			} else if (type == 16) {
				currentSlot = findObjectSlot(18);
			}
			chooseObjectChoices();
			// Keeps focusSlot on the door the cursor arrived at in the new room instead of the one
			// used to leave.
			slot = currentSlot;
			break;
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
			System.out.println("activating a sim");
			// Action index 0 on a sim accepts the first unfinished quest whose giver is this sim,
			// and startQuest shows its first page.
			if (action == 0) {
				System.out.println("Accepting quest from " + type);
				int quest = -1;
				for (int index = 0; index < questGiverIds.length; index++) {
					if (questGiverIds[index] == type && !isQuestDone(index)) {
						System.out.println("\t" + type + " is the giver of quest " + index);
						quest = index;
						break;
					}
				}
				if (quest >= 0) {
					questGiver = (byte) quest;
					questStep = 0;
					startQuest();
				}
				break;
			}
			if (action != 45 && action != 42) {
				break;
			}
			screen.playMusic();
			break;
		default:
			break;
		}

		// Every action is checked against the active quest step, including the quest acceptance
		// just made.
		applyQuestStep(type, action);
		// Rebuilding the room from the layout undoes nothing but re-applies sim placement and
		// clears per-slot changes.
		populateRoom();
		focusSlot = slot;
		// 992 adds the backdrop bit to the room, objects, marker and money bits.
		setUiFlag(992);
	}

	private void addObject(int type, int x, int y, int extra) {
		for (int offset = 0; offset < 80; offset += 4) {
			// Takes the first free slot (type -1); when all twenty are taken the object is not
			// added.
			if (objectSlots[offset] == -1) {
				objectSlots[offset] = type;
				objectSlots[offset + 1] = x;
				objectSlots[offset + 2] = y;
				objectSlots[offset + 3] = extra;
				setUiFlag(960);
				return;
			}
		}
	}

	private int getCurrentSimIndex() {
		int sim = -1;
		int index;
		// Sim types run from 21 to 29, so the result is the sim index 0 to 8 or -1 for any other
		// object.
		if ((index = objectSlots[currentSlot << 2] - 21) == 0 || index == 2 || index == 1 || index == 3 || index == 4
				|| index == 5 || index == 6 || index == 7 || index == 8) {
			sim = index;
		}
		return sim;
	}

	private void populateRoom() {
		// Out-of-range room indices wrap, so -1 becomes the last room and one past the end becomes
		// room 0.
		if (roomIndex < 0) {
			roomIndex = roomData.length - 1;
		} else if (roomIndex >= roomData.length) {
			roomIndex = 0;
		}

		System.out.println("SceneGame.populateCurrentRoom, --> " + roomIndex);

		int slot = 80;
		while (--slot >= 0) {
			objectSlots[slot] = -1;
		}

		for (int record = 0; record < 1000; record += 5) {
			/**
			 * Layout records are five bytes with the room index second; records never filled by
			 * setItemCount keep type -1 and are skipped.
			 */
			if (roomLayout[record + 1] == roomIndex && roomLayout[record] >= 0) {
				addObject(roomLayout[record], roomLayout[record + 2], roomLayout[record + 3], roomLayout[record + 4]);
			}
		}

		System.out.println("About to spawn NPC sims, count = " + simLocations.length);
		for (int sim = 0; sim < simLocations.length; sim++) {
			System.out.println("s_simLocation[" + sim + "] = " + simLocations[sim]);
			if (simLocations[sim] == roomIndex) {
				System.out.println("... this is current room");
				// Each sim placed in this room replaces the next remaining spawn point of type 20;
				// a sim with no point left stays hidden.
				int point = findObjectSlot(20);
				System.out.println("... ... found point: " + point);
				if (point >= 0) {
					System.out.println("replace");
					objectSlots[point << 2] = sim + 21;
				}
			}
		}
	}

	// picks the neighbour object for each of the four cursor directions
	private void chooseObjectChoices() {
		System.out.println(" -> finding new object choices");
		short[] sprites = objectSprites;
		int current = currentSlot;
		int[] offset = tmpOffset;
		int base = currentSlot << 2;
		int[] slots = objectSlots;
		// The origin is the current object's sprite offset point; the 64 added here cancels the 64
		// added to each dx, so distances are plain relative offsets.
		CodeOps.getSpriteOffset(offset, sprites[slots[base] << 1], 0, 0);
		int originX = slots[base + 1] + offset[0] + 64;
		int originY = slots[base + 2] + offset[1];
		int[] nearest = nearestSlots;
		int[] nearestDist = nearestDistances;
		int[] farthest = farthestSlots;
		int[] farthestDist = farthestDistances;
		int[] probe = probeCoords;

		int dir = 4;
		while (--dir >= 0) {
			// Every sector starts with the current slot as its answer, which the fallback below
			// uses to mean "nothing found".
			nearest[dir + 4] = current;
			nearest[dir] = current;
			nearestDist[dir] = Integer.MAX_VALUE;
			nearestDist[dir + 4] = Integer.MAX_VALUE;
			farthest[dir] = current;
			farthest[dir + 4] = current;
			farthestDist[dir] = 0;
			farthestDist[dir + 4] = 0;
		}

		int slotOffset = 0;
		int slot = 0;
		while (slotOffset < 80) {
			int type;
			// Empty slots and objects whose name entry is negative are never reachable by the
			// cursor.
			if ((type = slots[slotOffset]) >= 0 && sprites[(type << 1) + 1] >= 0) {
				CodeOps.getSpriteOffset(offset, sprites[type << 1], 0, 0);
				int dx = slots[slotOffset + 1] + offset[0] - originX + 64;
				int dy = slots[slotOffset + 2] + offset[1] - originY;
				// Squared distance; zero means the object sits on the origin, such as the current
				// object itself, and the distance > 0 check excludes it.
				int distance = dx * dx + dy * dy;
				probe[0] = dx + dy;
				probe[1] = -dx + dy;
				probe[2] = dx - dy;
				probe[3] = dx + dy;
				probe[4] = -dx - dy;
				probe[5] = -dx + dy;
				probe[6] = dx - dy;
				probe[7] = -dx - dy;
				probe[8] = dx + dy * 3;
				probe[9] = -dx + dy * 3;
				probe[10] = dx * 3 - dy;
				probe[11] = dx * 3 + dy;
				probe[12] = dx * -3 - dy;
				probe[13] = dx * -3 + dy;
				probe[14] = dx + dy * -3;
				probe[15] = -dx + dy * -3;
				// Pass 0 tests narrow cones (below, right, left, above: dy > |dx|, dx > |dy|, and
				// so on) into sectors 0 to 3; pass 1 tests wider 3:1 cones in the same order into
				// sectors 4 to 7.
				int sector = 0;
				for (int pass = 0; pass < 2; pass++) {
					int quadrant = 0;
					while (quadrant < 4) {
						int index = (pass << 3) + (quadrant << 1);
						if (probe[index] > 0 && probe[index + 1] > 0 && distance > 0) {
							if (distance < nearestDist[sector]) {
								nearestDist[sector] = distance;
								nearest[sector] = slot;
							}
							if (distance > farthestDist[sector]) {
								farthestDist[sector] = distance;
								farthest[sector] = slot;
							}
						}
						quadrant++;
						sector++;
					}
				}
			}
			slotOffset += 4;
			slot++;
		}

		for (int direction = 0; direction < 4; direction++) {
			// For each direction the narrow cone's nearest wins, then the wide cone's nearest; if
			// both are empty the cursor wraps to the farthest object in the opposite cone.
			if (nearest[direction] == current) {
				nearest[direction] = nearest[direction + 4];
			}
			if (nearest[direction] == current) {
				// ~direction & 3 pairs 0 with 3 and 1 with 2, so below wraps to the farthest above
				// and right wraps to the farthest left.
				int opposite = ~direction & 3;
				nearest[direction] = farthest[opposite];
				if (nearest[direction] == current) {
					nearest[direction] = farthest[opposite + 4];
				}
			}
		}

		// The four keys map onto the screen cones as stored here: left to the above cone, down to
		// the right cone, up to the left cone, right to the below cone.
		slotLeft = nearest[3];
		slotDown = nearest[1];
		slotUp = nearest[2];
		slotRight = nearest[0];
		// Each cursor move adds 300 ms to the accumulator, so moving the cursor also advances the
		// clock.
		hourAccumulator += 300;
	}

	private void processKeysGameInteract(int keys, int pressed) {
		GameEngine engine = screen;
		if (handleInput(keys, pressed, 4128, 8)) {
			engine.resetDpad();
			engine.clearKeyBits(4128);
			changeState(MODE_PLAY);
			boolean accepted = true;
			// The chosen text id is matched back to an action index; -1 means no action has that
			// text.
			short choice = choiceItems[5 + choiceItems[2]];
			int action = -1;
			for (int index = 0; index < actions.length; index++) {
				if (actions[index][0] == choice) {
					action = index;
					break;
				}
			}

			short cost;
			// Action 46 costs 15; an active quest step can also charge money when its money column
			// is negative and the step's action matches the one chosen.
			if (action == 46) {
				cost = -15;
			} else {
				cost = 0;
				if (action != -1 && questGiver != -1 && questStep != 1
						&& action == quests[questGiver][questStep][0]) {
					short textId = actions[action][0];
					if (textId != -1 && MenuPanel.isSelectableKey(textId)
							&& quests[questGiver][questStep][moneyField] < 0) {
						cost = quests[questGiver][questStep][moneyField];
					}
				}
			}

			// Without enough money the message 66 page opens and selectedObject keeps its earlier
			// value.
			if (money + cost < 0 && cost != 0) {
				accepted = false;
				setupMenu(66);
				changeState(MODE_MESSAGE);
			} else {
				money += cost;
			}

			if (accepted) {
				selectedObject = action;
				// Starting an action sets its duration from column 2 of the action row.
				objectTimer = actions[selectedObject][2];
			}

			performAction();

			int sim = getCurrentSimIndex();
			int change = 0;
			if (sim != -1) {
				switch (selectedObject) {
				case 36:
				case 45:
					change = -4096;
					break;
				case 37:
					change = 1024;
					break;
				case 38:
				case 42:
				case 43:
				case 44:
					change = 4096;
					break;
				case 39:
					change = 2048;
					break;
				case 40:
					change = -1024;
					break;
				case 41:
					change = 1024;
					break;
				default:
					break;
				}

				// The class multiplier scales the base change, so a multiplier of 2 turns 1024
				// into 2048; stats are then clamped to plus or minus 32767.
				int delta = change * classProps[objectClasses[sim]][2];
				objectStats[sim] += delta;
				// Gains show sprite 52 and losses sprite 51 above the focused sim for three game
				// minutes.
				if (getCurrentSimIndex() != -1 && delta != 0) {
					if (delta > 0) {
						effectSprite = 52;
					} else {
						effectSprite = 51;
					}
					effectTimer = 3;
				}

				for (int index = 0; index < objectStats.length; index++) {
					if (objectStats[index] > 32767) {
						objectStats[index] = 32767;
					}
					if (objectStats[index] < -32767) {
						objectStats[index] = -32767;
					}
				}
			}

			int simIndex;
			if ((simIndex = getCurrentSimIndex()) != -1) {
				byte simClass = objectClasses[simIndex];
				int chosen = selectedObject;
				// Each class tries its candidate classes in order, and each setObjectClass call
				// compares against the class the previous call may have just set. Classes 1 and 4
				// also try class 2 after the switch.
				switch (simClass) {
				case 0:
					setObjectClass(5);
					setObjectClass(1);
					return;
				case 1:
					setObjectClass(5);
					break;
				case 2:
					setObjectClass(1);
					setObjectClass(3);
					return;
				case 3:
					setObjectClass(2);
					if (chosen != 38 && chosen != 42) {
						return;
					}
					setObjectClass(4);
					return;
				case 4:
					break;
				case 5:
					setObjectClass(6);
					setObjectClass(1);
					return;
				case 6:
					setObjectClass(7);
					setObjectClass(5);
					return;
				case 7:
					setObjectClass(6);
					return;
				default:
					return;
				}
				setObjectClass(2);
			}
			return;
		}
		// The back input closes the action menu without performing anything.
		if (handleInput(keys, pressed, 0, 4)) {
			engine.resetDpad();
			changeState(MODE_PLAY);
			return;
		}
		engine.navigateMenu(choiceItems, keys);
	}

	public final void onKeyPress(int keys, int pressed) {
		int scene = sceneState;
		int mode = state;
		// Scene 1 is driven by setSelection's intro steps, and the interactive states 0 and 2
		// ignore keys unless the pause menu is open.
		if (scene == 1) {
			return;
		}
		if (isInteractiveState(state) && !paused) {
			return;
		}
		if (scene == 4) {
			if (paused) {
				processKeysPauseMenu(keys, pressed);
				setUiFlag(UI_SOFTKEYS);
				return;
			}
			// This input opens the pause menu from play.
			if (handleInput(keys, pressed, 0, 1)) {
				updateCursor();
			}
			if (mode == MODE_PLAY) {
				if (handleInput(keys, pressed, 4128, 16)) {
					int menuClass;
					// Object types pick an itemClasses row: 7 and 12 row 3, 11 row 2, 13 row 0, 14
					// row 1, sims row 4; any other type is performed directly with no action.
					switch (objectSlots[currentSlot << 2]) {
					case 7:
					case 12:
						menuClass = 3;
						break;
					case 11:
						menuClass = 2;
						break;
					case 13:
						menuClass = 0;
						break;
					case 14:
						menuClass = 1;
						break;
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
						menuClass = 4;
						break;
					default:
						menuClass = -1;
						break;
					}
					if (menuClass != -1) {
						short title = objectSprites[(objectSlots[currentSlot << 2] << 1) + 1];
						short[] items;
						GameEngine.initMenu(items = new short[18], title);
						int type = objectSlots[currentSlot << 2];
						int sim = getCurrentSimIndex();
						boolean showActions = true;
						// A sim who can give a quest gets entry 193; an object that is the active
						// quest step's target gets only that step's action text.
						if (isAvailableGiver(type)) {
							GameEngine.addMenuItem(items, 193);
						} else if (isQuestTarget(type)) {
							short questText = -1;
							if (questGiver != -1 && quests[questGiver][questStep][idField] == type) {
								short stepAction = quests[questGiver][questStep][0];
								if (stepAction != -1) {
									questText = actions[stepAction][0];
								}
							}
							System.out.println("The string with ID " + questText + " is: " + screen.allocText(questText));
							GameEngine.addMenuItem(items, questText);
							showActions = false;
						}
						if (sim != -1) {
							byte simClass = objectClasses[sim];
							int classMenu = 5;
							switch (simClass) {
							case 0:
								classMenu = 5;
								break;
							case 1:
								classMenu = 6;
								break;
							case 2:
								classMenu = 7;
								break;
							case 3:
								classMenu = 8;
								break;
							case 4:
								classMenu = 9;
								break;
							case 5:
								classMenu = 10;
								break;
							case 6:
								classMenu = 11;
								break;
							case 7:
								classMenu = 12;
								break;
							default:
								break;
							}
							// the sim menu shows the actions of the sim's current class
							itemClasses[4] = itemClasses[classMenu];
							for (int index = 0; index < itemClasses[menuClass].length; index++) {
								byte entry = itemClasses[menuClass][index];
								GameEngine.addMenuItem(items, actions[entry][0]);
							}
						} else if (showActions) {
							for (int index = 0; index < itemClasses[menuClass].length; index++) {
								byte entry = itemClasses[menuClass][index];
								GameEngine.addMenuItem(items, actions[entry][0]);
							}
						}
						choiceItems = items;
						// The interact state opens only if the menu holds something, judged by its
						// first element.
						if (items[0] > 0) {
							changeState(MODE_INTERACT);
						}
						return;
					}
					selectedObject = -1;
					objectTimer = 0;
					performAction();
					return;
				}
				// 123220 is the union of the four direction masks tested below: 32784 + 65600 +
				// 8196 + 16640.
				if (handleInput(keys, pressed, 123220, 0)) {
					if ((keys & 0x8010) != 0) {
						currentSlot = slotUp;
					} else if ((keys & 0x10040) != 0) {
						currentSlot = slotDown;
					} else if ((keys & 0x2004) != 0) {
						currentSlot = slotLeft;
					} else if ((keys & 0x4100) != 0) {
						currentSlot = slotRight;
					}
					// Moving the cursor cancels the effect sprite and recomputes the neighbours
					// from the new position.
					effectTimer = 0;
					chooseObjectChoices();
					setUiFlag(992);
					setUiFlag(1);
				}
				return;
			}
			if (mode == MODE_INTERACT) {
				processKeysGameInteract(keys, pressed);
				return;
			}
			// Keys are ignored during the 512 ms while a message page opens, matching
			// isMessageOpening.
			if (mode == MODE_MESSAGE && stateTicks >= 512) {
				GameEngine engine = screen;
				boolean scrolled = scrollByKey(keys);
				// The soft key that carries bit 8 decides which input closes the message; the
				// other input is only cleared.
				int confirmKey = ((engine.getSoftKeyRight() | engine.getSoftKeyLeft()) & 8) != 0 ? 4128 : 0;
				int otherKey = confirmKey == 0 ? 4128 : 0;
				if (handleInput(keys, pressed, confirmKey, 8)) {
					engine.resetDpad();
					engine.clearKeyBits(confirmKey);
					changeState(MODE_PLAY);
				} else if (handleInput(keys, pressed, otherKey, 32)) {
					engine.resetDpad();
					engine.clearKeyBits(otherKey);
				} else if (handleInput(keys, pressed, 0, 64)) {
					engine.resetDpad();
					changeState(MODE_PLAY);
				}
				if (scrolled) {
					setUiFlag(1024);
				}
			}
		}
	}

	// draws one 16x8 tile of the sprite sheet, clipped to the current clip area
	private static void drawClippedSprite(CodeWriter gfx, int x, int y, int tile) {
		int clipX = gfx.graphics.getClipX();
		int clipY = gfx.graphics.getClipY();
		int clipWidth = gfx.graphics.getClipWidth();
		int clipHeight = gfx.graphics.getClipHeight();
		// Tiles entirely outside the current clip are skipped; the test uses the tile's 16x8 size.
		if (x <= clipX + clipWidth && y <= clipY + clipHeight && x + 16 >= clipX && y + 8 >= clipY) {
			// Tiles are laid out eight per row on the sheet: tile 27 is column 3 and row 3, at
			// sheet position (48, 24).
			int tileX = (tile & 7) << 4;
			int tileY = tile >> 3 << 3;
			int height = 8;
			// The clip set below replaces the old one, so its height is cut where the tile would
			// pass the old clip's bottom.
			if (y + 8 > clipY + clipHeight) {
				height = clipY + clipHeight - y;
			}
			gfx.setClip(x, y, 16, height);
			// The whole sheet is drawn shifted so the wanted tile lands at (x, y), and the clip
			// hides everything else.
			gfx.drawImage(spriteSheet, x - tileX, y - tileY, 20);
			gfx.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	private static void drawSelector(CodeWriter gfx, int x, int y, int left, int right) {
		// Each segment is 16 px across and 8 px down, so the two lines drawn below run down-left
		// and down-right at a 2:1 slope.
		int leftWidth = left << 4;
		int leftHeight = leftWidth >> 1;
		int rightWidth = right << 4;
		int rightHeight = rightWidth >> 1;
		CodeOps.setColor(gfx, 1);
		gfx.drawLine(x, y - 3, x - leftWidth, y + leftHeight - 3);
		gfx.drawLine(x, y - 3, x + rightWidth, y + rightHeight - 3);
		CodeOps.setColor(gfx, 5);
		gfx.drawLine(x, y - 2, x - leftWidth, y + leftHeight - 2);
		gfx.drawLine(x, y - 2, x + rightWidth, y + rightHeight - 2);
		gfx.drawLine(x, y - 1, x - leftWidth, y + leftHeight - 1);
		gfx.drawLine(x, y - 1, x + rightWidth, y + rightHeight - 1);
		CodeOps.setColor(gfx, 31);
		gfx.drawLine(x, y, x - leftWidth, y + leftHeight);
		gfx.drawLine(x, y, x + rightWidth, y + rightHeight);
	}

	private void drawWallRow(CodeWriter gfx, int x, int count, int wallType, boolean right) {
		int y = 0;
		// The left wall starts at column 48 and steps left; the right wall starts at 64 and steps
		// right, each segment 8 px lower than the last.
		int step = -16;
		int column = 48;
		if (right) {
			step = 16;
			column = 64;
		}
		for (int i = 0; i < count; i++) {
			int rowY = y;
			int tileX = column + x;
			int variant = right ? 16 : 0;
			// Wall types 4 and 5 are drawn taller with six more tiles above, and they skip the
			// sprite 4/5 overlay.
			if (wallType == 4 || wallType == 5) {
				drawClippedSprite(gfx, tileX, rowY - 42, wallType + 24 + variant);
				drawClippedSprite(gfx, tileX, rowY - 38, wallType + 24 + variant);
				drawClippedSprite(gfx, tileX, rowY - 34, wallType + 24 + variant);
				drawClippedSprite(gfx, tileX, rowY - 30, wallType + 24 + variant);
				drawClippedSprite(gfx, tileX, rowY - 24, wallType + 24 + variant);
				drawClippedSprite(gfx, tileX, rowY - 16, wallType + 24 + variant);
			}
			drawClippedSprite(gfx, tileX, rowY - 8, wallType + 24 + variant);
			if (wallType != 4 && wallType != 5) {
				CodeOps.drawSprite(gfx, right ? 5 : 4, 0, tileX, rowY - 8);
			}
			drawClippedSprite(gfx, tileX, rowY, wallType + 24 + variant);
			drawClippedSprite(gfx, tileX, rowY + 8, wallType + 24 + variant);
			drawClippedSprite(gfx, tileX, rowY + 16, wallType + 24 + variant);
			// The bottom tile of each column uses the +32 variant of the wall type.
			drawClippedSprite(gfx, tileX, rowY + 24, wallType + 32 + variant);
			y += 8;
			column += step;
		}
	}

	private void drawRoom(CodeWriter gfx, int offsetX) {
		int clipX = gfx.graphics.getClipX();
		int clipY = gfx.graphics.getClipY();
		int clipWidth = gfx.graphics.getClipWidth();
		int clipHeight = gfx.graphics.getClipHeight();
		byte leftLength = roomData[roomIndex][0];
		byte rightLength = roomData[roomIndex][1];
		byte floorTile = roomData[roomIndex][2];
		byte wallType = roomData[roomIndex][3];
		// Room drawing is clipped to the 128x85 area above the HUD and the caller's clip is
		// restored at the end.
		gfx.setClip(0, 0, 128, 85);
		// A backdrop repaint wipes the room, so it re-marks room, objects, marker and money for
		// this same call.
		if ((uiFlags & 0x20) > 0) {
			MenuPanel.paintBackdrop(gfx, 0);
			clearUiFlag(32);
			setUiFlag(960);
		}

		// Nothing is drawn unless the room bit is set.
		if ((uiFlags & 0x40) == 0) {
			gfx.setClip(clipX, clipY, clipWidth, clipHeight);
			return;
		}

		// isometric floor, widening until one side of the room ends
		int rightEdge = 64;
		int leftStep = -16;
		int rightStep = 16;
		int leftRemaining = leftLength;
		int rightRemaining = rightLength;
		int rowY = 24;
		// Rows start 16 px wide at x 48 to 64 and widen 16 px per side per row; once a side's
		// length is used up, that edge turns inward and gets an edge tile, until the edges cross.
		for (int leftEdge = 48; leftEdge < rightEdge; leftEdge += leftStep, rightEdge += rightStep) {
			for (int tile = 0; tile < (rightEdge - leftEdge >> 4) + 1; tile++) {
				drawClippedSprite(gfx, offsetX + leftEdge + (tile << 4), rowY, floorTile);
			}
			rowY += 8;
			leftRemaining--;
			rightRemaining--;
			if (leftRemaining <= 0) {
				leftStep = 16;
				drawClippedSprite(gfx, offsetX + leftEdge, rowY, floorTile + 16);
			}
			if (rightRemaining <= 0) {
				rightStep = -16;
				drawClippedSprite(gfx, offsetX + rightEdge, rowY, floorTile + 8);
			}
		}

		drawWallRow(gfx, offsetX, leftLength, wallType, false);
		drawWallRow(gfx, offsetX, rightLength, wallType, true);
		// Wall types 4 and 5 get no edge lines.
		if (roomData[roomIndex][3] != 4 && roomData[roomIndex][3] != 5) {
			drawSelector(gfx, offsetX + 64, 24, leftLength, rightLength);
			drawSelector(gfx, offsetX + 64, -8, leftLength, rightLength);
		}

		if ((uiFlags & 0x80) != 0) {
			int[] offset = tmpOffset;
			GameEngine engine = screen;
			for (int slotOffset = 0; slotOffset < 80; slotOffset += 4) {
				int type;
				if ((type = objectSlots[slotOffset]) >= 0) {
					short sprite = objectSprites[type << 1];
					int spriteX = objectSlots[slotOffset + 1] + offsetX + 64;
					int spriteY = objectSlots[slotOffset + 2];
					CodeOps.drawSprite(gfx, sprite, 0, spriteX, spriteY);
					// The focused slot also gets the cursor sprite at its offset point and, while
					// effectTimer is positive, the effect sprite 35 px above it.
					if (focusSlot == slotOffset >> 2) {
						CodeOps.getSpriteOffset(offset, sprite, 0, 1);
						int cursorX = offset[0];
						int cursorY = offset[1];
						short cursor = engine.getVariantCode();
						if (effectTimer > 0) {
							CodeOps.drawSprite(gfx, effectSprite, 0, spriteX, spriteY - 35);
						}
						CodeOps.drawSprite(gfx, cursor, 0, spriteX + cursorX, spriteY + cursorY);
					}

					int marker;
					switch (type) {
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
						// Marker 54 shows a sim who can give a quest and 55 shows the active
						// step's target.
						marker = isAvailableGiver(type) ? 54 : isQuestTarget(type) ? 55 : -1;
						break;
					default:
						marker = -1;
						break;
					}
					if (marker != -1) {
						CodeOps.drawSprite(gfx, marker, 0, spriteX, spriteY - 30);
					}
				}
			}
			clearUiFlag(128);
		}
		clearUiFlag(64);
		gfx.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void paintContent(CodeWriter gfx) {
		GameEngine engine = screen;
		byte[] room = roomData[roomIndex];
		int mode = state;
		int ticks = stateTicks;
		boolean interactive = isInteractiveState(state);
		if (sceneState == 1) {
			paintFrame(gfx);
		} else if (sceneState == 4) {
			// The room and HUD are painted in play, interact and message states, in state 0, and
			// in state 2 only while paused.
			if (!interactive || mode == 0 || interactive && paused) {
				if (mode == 3 && getCurrentSimIndex() != -1) {
					// With a sim open in the menu the room shifts so the sim sprite lands at x 96:
					// offset 32 - x, plus 64 when drawn, clearing the left side for the menu.
					drawRoom(gfx, 32 - objectSlots[(currentSlot << 2) + 1]);
				} else {
					// (left - right) * 16 / 2 centres the floor diamond; with lengths 2 and 3 the
					// offset is -8.
					int offsetX = room[0] - room[1] << 4 >> 1;
					drawRoom(gfx, offsetX);
					if (mode != 4 && mode != 3) {
						if ((uiFlags & 0x100) != 0 && currentSlot >= 0) {
							int base = currentSlot << 2;
							int[] offset = tmpOffset;
							short sprite = objectSprites[objectSlots[base] << 1];
							int spriteX = objectSlots[base + 1] + 64;
							int spriteY = objectSlots[base + 2];
							CodeOps.getSpriteOffset(offset, sprite, 0, 0);
							CodeOps.drawSprite(gfx, 53, 0, spriteX + offset[0] + offsetX, spriteY + offset[1]);
							clearUiFlag(256);
						}
					}
				}

				if ((uiFlags & 0x10) != 0) {
					CodeOps.setColor(gfx, 7);
					gfx.fillRect(0, 94, 128, 24);
					clearUiFlag(16);
				}

				if ((uiFlags & 8) != 0) {
					CodeOps.setColor(gfx, 6);
					int motive = 0;
					int barX = 2;
					while (motive < motiveValues.length) {
						int iconOffset = 40 - CodeOps.spriteWidth(56, motive) >> 1;
						gfx.fillRect(barX, 96, 40, 16);
						CodeOps.drawSprite(gfx, 56, motive, barX + iconOffset, 96);
						motive++;
						barX += 42;
					}
					clearUiFlag(8);
				}

				if ((uiFlags & 4) != 0) {
					int motive = 0;
					int barX = 2;
					while (motive < motiveValues.length) {
						int value = motiveValues[motive];
						// A full 4000 fills 40 px, and 1400 fills 14 px in the low colours; any
						// nonzero value gets at least 1 px so it never looks empty.
						int width = value * 40 / 4000;
						boolean low = value <= 1400;
						if (width == 0 && value != 0) {
							width = 1;
						}
						CodeOps.setColor(gfx, 77);
						gfx.fillRect(barX, 112, 40, 4);
						CodeOps.setColor(gfx, low ? 49 : 46);
						gfx.fillRect(barX, 112, width, 4);
						CodeOps.setColor(gfx, low ? 51 : 48);
						gfx.drawRect(barX + 1, 113, width - 3, 0);
						CodeOps.setColor(gfx, low ? 50 : 47);
						gfx.drawRect(barX + 1, 114, width - 3, 0);
						motive++;
						barX += 42;
					}
					clearUiFlag(4);
				}

				if ((uiFlags & 1) != 0) {
					int clipX = gfx.graphics.getClipX();
					int clipY = gfx.graphics.getClipY();
					int clipWidth = gfx.graphics.getClipWidth();
					int clipHeight = gfx.graphics.getClipHeight();
					int base = currentSlot << 2;
					CodeOps.setColor(gfx, 6);
					gfx.setClip(0, 85, 106, 9);
					CodeOps.drawSprite(gfx, 58, 0, 0, 94);
					short label;
					// Objects named by text 111 take their label from the slot's extra value, 0 to
					// 6, instead.
					if ((label = objectSprites[(objectSlots[base] << 1) + 1]) == 111) {
						switch (objectSlots[base + 3]) {
						case 0:
							label = 119;
							break;
						case 1:
							label = 118;
							break;
						case 2:
							label = 120;
							break;
						case 3:
							label = 121;
							break;
						case 4:
							label = 122;
							break;
						case 5:
							label = 123;
							break;
						case 6:
							label = 124;
							break;
						default:
							break;
						}
					}
					engine.drawIcon(label, 1, 87, 20);
					clearUiFlag(1);
					gfx.setClip(clipX, clipY, clipWidth, clipHeight);
				}

				if ((uiFlags & UI_MONEY) != 0) {
					Layout text = engine.beginText();
					engine.appendSignedInt(money);
					CodeOps.drawSprite(gfx, 58, 0, 98, 94);
					engine.drawText(text, 127, 94 - CodeOps.spriteHeight(58, 0) + 1, 24);
					clearUiFlag(UI_MONEY);
				}
			}

			if (mode == 3) {
				paintLargeMenu(gfx, choiceItems);
				int sim;
				if ((sim = getCurrentSimIndex()) != -1) {
					int base = findObjectSlot(sim + 21) << 2;
					int stat = objectStats[sim];
					int barY;
					// The relationship bar sits 35 px above the sim, but not higher than y 9.
					if ((barY = objectSlots[base + 2] - 35) <= 7) {
						barY = 9;
					}
					// A stat of 16384 fills 12 of the 25 px; positive stats use colour 47 and
					// negative ones 50.
					int fill = Math.abs(stat) * 25 / 32767;
					int color = stat >= 0 ? 47 : 50;
					short label = classProps[objectClasses[sim]][0];
					int labelWidth = engine.measureIcon(label);
					int labelX = 101 - (labelWidth >> 1);
					int labelY = barY - 2 - 5;
					// The label is centred on x 101 and pushed left when it would pass the right
					// edge.
					if (labelX + labelWidth > 128) {
						labelX += 128 - (labelX + labelWidth);
					}
					CodeOps.setColor(gfx, 83);
					gfx.fillRect(89, barY, 25, 5);
					gfx.fillRect(labelX - 1, labelY - 1, labelWidth + 2, 7);
					CodeOps.setColor(gfx, color);
					gfx.fillRect(89, barY, fill, 5);
					engine.drawIcon(label, labelX, labelY, 20);
				}
			} else if (mode == 4) {
				if ((uiFlags & 0x400) != 0) {
					paintPageFrame(gfx, ticks);
					// After 512 ms the page is fully open, so it stops redrawing and shows the
					// soft keys once.
					if (ticks > 512) {
						clearUiFlag(1024);
						setUiFlag(UI_SOFTKEYS);
					}
				}
			} else if (interactive) {
				// Between 1000 and 2000 ms the value passed to paintScrollbar rises from 0 by 64
				// per ms; after 2000 the room is drawn again and the value falls from 65536,
				// stopping at 64 once the fade reaches 1023.
				if (ticks > 2000) {
					int offsetX = room[0] - room[1] << 4 >> 1;
					drawRoom(gfx, offsetX);
					// The second drawRoom runs after re-marking room, objects, marker and money,
					// so the room is drawn in full even if the first call found those bits clear.
					setUiFlag(960);
					drawRoom(gfx, offsetX);
					int fade;
					if ((fade = ticks - 2000) > 1023) {
						fade = 1023;
					}
					paintScrollbar(gfx, 65536 - (fade << 6) % 65536);
				} else if (ticks > 1000) {
					paintScrollbar(gfx, (ticks - 1000 << 6) % 65536);
				}
			}

			if (paused) {
				// 2050 keeps the menu and soft-key bits set, so they redraw every paused frame.
				setUiFlag(2050);
				switch (pauseMenuState) {
				case 0:
					if (!isActive()) {
						if ((uiFlags & 0x800) != 0) {
							paintSmallMenu(gfx, pauseMenuItems);
							clearUiFlag(2048);
						}
					}
					break;
				case 2: {
					MenuPanel.paintBackdrop(gfx, 77);
					int arrowX = 128 - CodeOps.spriteWidth(3, 0) >> 1;
					int arrowWidth = CodeOps.spriteWidth(1, 0);
					int arrowHeight;
					int listTop = (arrowHeight = CodeOps.spriteHeight(3, 0)) + 4 + 3;
					int listBottom;
					int listHeight = (listBottom = 114 - arrowHeight - 3) - listTop;
					int upY = arrowHeight + 2;
					// Rows are 16 px tall; the blink toggles every fourth frame and shifts the
					// scroll arrows 3 px.
					visibleRows = listHeight / 16;
					blinkCounter++;
					if (blinkCounter > 3) {
						blinkOn = !blinkOn;
						blinkCounter = 0;
					}
					int arrowY = upY;
					if (scrollTop > 0) {
						if (blinkOn) {
							arrowY += 3;
						}
						gfx.fillRect(arrowX, arrowY, arrowWidth, arrowHeight);
						CodeOps.drawSprite(gfx, 3, 0, arrowX, arrowY);
					}
					int downY = 116;
					if (scrollTop < objectStats.length - visibleRows) {
						if (blinkOn) {
							downY -= 3;
						}
						gfx.fillRect(arrowX, downY, arrowWidth, arrowHeight);
						CodeOps.drawSprite(gfx, 0, 0, arrowX, downY);
					}
					int rowY = listTop;
					int clipX = gfx.graphics.getClipX();
					int clipY = gfx.graphics.getClipY();
					int clipWidth = gfx.graphics.getClipWidth();
					int clipHeight = gfx.graphics.getClipHeight();
					gfx.setClip(2, listTop, 124, listHeight);
					for (int sim = scrollTop; sim < objectStats.length; sim++) {
						CodeOps.setColor(gfx, 83);
						gfx.fillRect(2, rowY, 124, 16);
						// Sim n's name is the name entry of object type n + 21.
						engine.drawIcon(objectSprites[(sim + 21 << 1) + 1], 4, rowY + 2, 20);
						rowY += 14;
						CodeOps.setColor(gfx, 85);
						gfx.fillRect(4, rowY - 5, 120, 5);
						// Sims still in class 0 show an empty bar; for the others the bar width is
						// |stat| * 120 / 32767, green-coloured for positive stats and 49 for
						// negative.
						if (objectClasses[sim] != 0) {
							int color = objectStats[sim] >= 0 ? 47 : 49;
							int width = Math.abs(objectStats[sim]) * 120 / 32767;
							CodeOps.setColor(gfx, color);
							gfx.fillRect(4, rowY - 5, width, 5);
						}
						rowY += 2;
						if (rowY > listBottom) {
							break;
						}
						rowY += 2;
					}
					gfx.setClip(clipX, clipY, clipWidth, clipHeight);
					break;
				}
				case 3: {
					MenuPanel.paintBackdrop(gfx, 77);
					paintMediumMenu(gfx, inventory);
					short first = inventory[3];
					short count = inventory[4];
					// Text 88 marks an empty inventory, so no counts are drawn.
					if (inventory[5] != 88) {
						int y = 14;
						int row = 0;
						int index = first + 5;
						while (row < count) {
							short itemText = inventory[index];
							int item = 0;
							int length = itemIds.length;
							while (item < length) {
								// Each visible row's text id is matched back to its item to draw
								// that item's count on the right.
								if (itemText != itemIds[item]) {
									item++;
									continue;
								}
								if (itemOwned[item] > 0) {
									Layout text = engine.beginText();
									text.append(itemOwned[item]);
									engine.drawText(text, 117, y, 24);
									y += 9;
								}
								break;
							}
							row++;
							index++;
						}
					}
					break;
				}
				case 4: {
					int y = 2;
					MenuPanel.paintBackdrop(gfx, 77);
					Layout title = engine.beginText();
					engine.appendIcon(45);
					engine.appendString(":");
					engine.drawText(title, 64, 2, 17);
					gfx.setColor(0);
					gfx.drawLine(0, 9, 128, 9);
					y += 12;
					blinkCounter++;
					if (blinkCounter > 3) {
						blinkOn = !blinkOn;
						blinkCounter = 0;
					}
					int upY = 16;
					if (listCursor > 0) {
						if (blinkOn) {
							upY += 3;
						}
						CodeOps.drawSprite(gfx, 3, 0, 119, upY);
					}
					if (listCursor < subMenuIds.length - 1) {
						int downY = 116;
						if (blinkOn) {
							downY -= 3;
						}
						CodeOps.drawSprite(gfx, 0, 0, 119, downY);
					}
					for (int quest = listScroll; quest < subMenuIds.length; quest++) {
						gfx.setColor(0);
						gfx.drawRect(2, y - 2, 8, 8);
						// Finished quests get a crossed box.
						if (isQuestDone(quest)) {
							gfx.drawLine(2, y - 2, 10, y - 2 + 8);
							gfx.drawLine(2, y - 2 + 8, 10, y - 2);
						}
						Layout name = engine.beginText();
						engine.appendIcon(subMenuIds[quest]);
						int lines = engine.layoutString(name, 105);
						if (quest == listCursor) {
							gfx.setColor(8749733);
							gfx.fillRect(12, y, 105, ItemFactory.lineHeight() * lines);
						}
						engine.drawLayout(12, y, 20);
						y += lines * 7 + 5;
					}
					canScrollDown = false;
					// Content ending past y 118 enables scrolling down in the key handler.
					if (y > 118) {
						canScrollDown = true;
					}
					break;
				}
				case 5: {
					int arrowX = 128 - CodeOps.spriteWidth(3, 0) >> 1;
					int arrowWidth = CodeOps.spriteWidth(1, 0);
					int arrowHeight = CodeOps.spriteHeight(3, 0);
					int textX = arrowWidth + 4 + 3;
					int textY = 4 + ItemFactory.lineHeight() + arrowHeight + 3;
					int textWidth = 128 - 2 * (arrowWidth + 3) - 8;
					int textHeight = 128 - 2 * (arrowHeight + 3) - 8 - 10 - ItemFactory.lineHeight();
					Layout header = engine.beginText();
					MenuPanel.paintBackdrop(gfx, 77);
					// A quest that has no finished step and is not the active one shows only text
					// 192.
					if (questProgress[listCursor] == 0 && listCursor != questGiver) {
						engine.appendIcon(192);
						engine.layoutString(header, textWidth);
						engine.drawLayout(64, 64, 3);
						break;
					}
					// -1 is treated as the last entry.
					if (subCursor == -1) {
						subCursor = listCount - 1;
					}
					blinkCounter++;
					if (blinkCounter > 3) {
						blinkOn = !blinkOn;
						blinkCounter = 0;
					}
					if (subCursor > 0) {
						int leftX = arrowWidth + 2;
						if (blinkOn) {
							leftX += 3;
						}
						CodeOps.drawSprite(gfx, 1, 0, leftX, 64);
					}
					if (subCursor < listCount - 1) {
						int rightX = 126 - arrowWidth;
						if (blinkOn) {
							rightX -= 3;
						}
						CodeOps.drawSprite(gfx, 2, 0, rightX, 64);
					}
					engine.appendInt(subCursor + 1);
					engine.appendString(" / ");
					engine.appendInt(listCount);
					engine.appendString(":");
					engine.layoutString(header, textWidth);
					engine.drawLayout(textX, 2, 20);
					Layout page = engine.beginText();
					engine.appendIcon(subList[subCursor]);
					// layoutString returns the line count, used for the scroll bounds.
					subTotal = engine.layoutString(page, textWidth);
					subVisible = textHeight / ItemFactory.lineHeight();
					if (subScroll > 0) {
						int upY = 2 + ItemFactory.lineHeight() + arrowHeight;
						if (blinkOn) {
							upY += 3;
						}
						CodeOps.drawSprite(gfx, 3, 0, arrowX, upY);
					}
					if (subScroll < subTotal - subVisible) {
						int downY = 116;
						if (blinkOn) {
							downY -= 3;
						}
						CodeOps.drawSprite(gfx, 0, 0, arrowX, downY);
					}
					int clipX = gfx.graphics.getClipX();
					int clipY = gfx.graphics.getClipY();
					int clipWidth = gfx.graphics.getClipWidth();
					int clipHeight = gfx.graphics.getClipHeight();
					gfx.setClip(textX, textY, textWidth, textHeight);
					engine.drawLayoutClipped(textX, textY, subScroll, subTotal);
					gfx.setClip(clipX, clipY, clipWidth, clipHeight);
					break;
				}
				case 6:
				case 7:
				case 8:
					paintPageFrame(gfx, 512);
					break;
				default:
					break;
				}
			}
		}

		if ((uiFlags & UI_SOFTKEYS) != 0) {
			engine.paintSoftKeys(gfx);
			clearUiFlag(UI_SOFTKEYS);
		}

		if (interactive && !paused) {
			GameEngine.paintFooter(gfx);
		}

		if (isActive() && (uiFlags & 0x800) != 0) {
			paint(gfx);
			clearUiFlag(2048);
		}
	}

	public final boolean isBusy() {
		return true;
	}

	public final void setItemCount(int scene) {
		System.out.println("SceneGame.init()");
		setSceneState(1);
		System.out.println("SceneGame.initData()");
		ResourceLoader loader = screen.getScreen();
		try {
			DataInputStream stream;
			// Resource 7 is read in this order: houses, rooms with their layout records, object
			// sprite pairs, menu classes, actions, motives, relationship states and items. Counts
			// are signed bytes.
			byte numHouses = (stream = new DataInputStream(loader.openResource(7))).readByte();
			System.out.println(" -> numHouses = " + numHouses);
			byte[][] houses = new byte[numHouses][];
			for (int house = 0; house < numHouses; house++) {
				byte numRoomsInHouse = stream.readByte();
				System.out.println(" -> numRoomsInHouse = " + numRoomsInHouse);
				houses[house] = new byte[numRoomsInHouse];
				// House lists are read only to move the stream past them; they are not kept.
				for (int index = 0; index < numRoomsInHouse; index++) {
					houses[house][index] = stream.readByte();
				}
			}

			// Unused layout records keep type -1, which populateRoom skips; 1000 bytes hold 200
			// five-byte records across all rooms.
			int index = 1000;
			while (--index >= 0) {
				roomLayout[index] = -1;
			}

			byte numRooms = stream.readByte();
			System.out.println(" -> numRooms = " + numRooms);
			byte[][] rooms = new byte[numRooms][4];
			int record = 0;
			for (int room = 0; room < numRooms; room++) {
				rooms[room][0] = stream.readByte();
				rooms[room][1] = stream.readByte();
				rooms[room][2] = stream.readByte();
				rooms[room][3] = stream.readByte();
				byte recordCount = stream.readByte();
				System.out.println(" -> room " + room + ", recordNumber = " + recordCount);
				for (int r = 0; r < recordCount; r++) {
					roomLayout[record++] = stream.readByte();
					// The room index is not in the resource; it is stored as the record's second
					// byte so populateRoom can filter by room.
					roomLayout[record++] = (byte) room;
					roomLayout[record++] = stream.readByte();
					roomLayout[record++] = stream.readByte();
					roomLayout[record++] = stream.readByte();
				}
			}

			byte numObjects = stream.readByte();
			System.out.println("numObjects = " + numObjects);
			short[] sprites = new short[numObjects << 1];
			int object = 0;
			int spriteIndex = 0;
			while (object < numObjects) {
				sprites[spriteIndex] = stream.readShort();
				sprites[spriteIndex + 1] = stream.readShort();
				object++;
				spriteIndex += 2;
			}

			byte numClasses = stream.readByte();
			System.out.println("numClasses = " + numClasses);
			byte[][] classes = new byte[numClasses][];
			for (int cls = 0; cls < numClasses; cls++) {
				byte classSize = stream.readByte();
				classes[cls] = new byte[classSize];
				for (int entry = 0; entry < classSize; entry++) {
					classes[cls][entry] = stream.readByte();
				}
			}

			byte numActions = stream.readByte();
			System.out.println("numActions = " + numActions);
			short[][] actionData = new short[numActions][4];
			for (int action = 0; action < numActions; action++) {
				actionData[action][0] = stream.readShort();
				// Actions are read as text, duration byte into column 2, motive byte into column
				// 1, then gain, so the columns do not follow the file order.
				actionData[action][2] = stream.readByte();
				actionData[action][1] = stream.readByte();
				actionData[action][3] = stream.readShort();
			}

			short motiveCount = stream.readByte();
			System.out.println("numMotives = " + motiveCount);
			short[][] motiveData = new short[motiveCount][3];
			for (int motive = 0; motive < motiveCount; motive++) {
				motiveData[motive][0] = stream.readShort();
				motiveData[motive][1] = stream.readShort();
				motiveData[motive][2] = stream.readByte();
			}

			byte numRelStates = stream.readByte();
			System.out.println("numRelStates = " + numRelStates);
			short[][] relStates = new short[numRelStates][3];
			for (int rel = 0; rel < numRelStates; rel++) {
				relStates[rel][0] = stream.readShort();
				relStates[rel][1] = stream.readShort();
				relStates[rel][2] = stream.readByte();
			}

			byte numItems = stream.readByte();
			System.out.println("numItems = " + numItems);
			itemIds = new short[numItems];
			for (int item = 0; item < numItems; item++) {
				itemIds[item] = stream.readShort();
			}

			stream.close();
			System.out.println("... done reading data!");
			// The loaded tables are published only after the whole stream has been read.
			roomData = rooms;
			objectSprites = sprites;
			itemClasses = classes;
			actions = actionData;
			numMotives = motiveCount;
			motives = motiveData;
			classProps = relStates;
		} catch (IOException e) {
			System.out.println(" -> SceneGame.initData() failed -> " + e.getMessage());
		}

		GameEngine.pauseFrame();
		GameEngine.pauseFrame();
		screen.pageRequest(8);
		currentSlot = 0;
		// The room and neighbours are built before motives and stats exist, since neither
		// populateRoom nor chooseObjectChoices uses them.
		populateRoom();
		chooseObjectChoices();
		startScene = scene;
		selectedObject = -1;
		motiveValues = new int[numMotives];
		objectStats = new int[9];
		objectClasses = new byte[9];
		itemOwned = new byte[itemIds.length];
		inventory = new short[5 + itemIds.length];
		System.out.println("SceneGame -> RMS Stuff");
		// A dirty save is restored through the engine; otherwise the defaults are set by
		// resetGameState.
		if (screen.isSaveDirty()) {
			System.out.println("SceneGame.start()::screen.loadRMSGameData(); ");
			screen.loadGame();
		} else {
			System.out.println("SceneGame.start()::screen.resetRMSGameData(); ");
			resetGameState();
		}

		System.out.println("SceneGame.initPauseMenu()");
		// The pause menu is built once per instance with nine entries and reused; only its cursor
		// is reset.
		if (pauseMenuItems == null) {
			pauseMenuItems = new short[20];
			GameEngine.initMenu(pauseMenuItems, 26);
			GameEngine.addMenuItem(pauseMenuItems, 27);
			GameEngine.addMenuItem(pauseMenuItems, 44);
			GameEngine.addMenuItem(pauseMenuItems, 46);
			GameEngine.addMenuItem(pauseMenuItems, 45);
			GameEngine.addMenuItem(pauseMenuItems, 21);
			GameEngine.addMenuItem(pauseMenuItems, 22);
			GameEngine.addMenuItem(pauseMenuItems, 29);
			GameEngine.addMenuItem(pauseMenuItems, 30);
			GameEngine.addMenuItem(pauseMenuItems, 32);
			GameEngine.clampMenuRows(pauseMenuItems);
		}
		pauseMenuItems[3] = 0;
		System.out.println("SceneGame -> transition to GAMESTATE_INTRO");
		// The intro state starts at 2000 ms, so painting begins in the fade-back phase, and
		// setSelection switches to play once stateTicks passes 3000.
		changeState(MODE_INTRO);
		stateTicks = 2000;
		setUiFlag(-1);
	}

	public final void setSelection(int delta) {
		if (sceneState == 1) {
			GameEngine engine = screen;
			// The intro runs in three calls: resume the engine, wait for the key with bit 8, then
			// enter the stored scene.
			switch (introStep) {
			case 0:
				introStep++;
				engine.resume();
				return;
			case 1:
				if (engine.handleKey(8)) {
					introStep++;
					return;
				}
				break;
			case 2:
				setSceneState(startScene);
				setUiFlag(-1);
				engine.setSoftKeys(1, 16);
				break;
			default:
				break;
			}
			return;
		}
		if (paused) {
			return;
		}
		// The interactive states 0 and 2 end by themselves after 3000 ms.
		if (isInteractiveState(state) && stateTicks > 3000) {
			changeState(MODE_PLAY);
		}
		// The world ticks before stateTicks grows, so changes in tickWorld that reset stateTicks
		// keep this frame's time.
		tickWorld(delta);
		stateTicks += delta;
		elapsedMs += delta;
	}

	private void changeState(int newState) {
		GameEngine engine = screen;
		int previous = state;
		state = newState;
		// Each state change restarts stateTicks and redraws everything.
		stateTicks = 0;
		switch (newState) {
		case MODE_PLAY:
			System.out.println("NEW STATE: PLAY");
			engine.setSoftKeys(1, 16);
			// Returning to play from state 2 skips 120 game minutes with the boosted catch-up.
			// Returning from state 0 does nothing more.
			if (isInteractiveState(previous)) {
				if (previous == 2) {
					// skip two hours at once with boosted recovery
					boolean wasEmpty = false;
					int[] values;
					// An empty motive 1 is lifted to 100 first so message 107 can report waking
					// from empty.
					if ((values = motiveValues)[1] == 0) {
						wasEmpty = true;
						values[1] = 100;
					}
					int energy = values[1];
					boostActive = true;
					// The two-hour tick runs with state already set to play, so its messages and
					// motive changes apply.
					tickWorld(120 * 1000);
					boostActive = false;
					for (int i = 0; i < actionTimers.length; i++) {
						actionTimers[i] -= 120;
					}
					// Motive 1 is set from its value before the skip plus action 47's gain for 120
					// minutes, replacing whatever the tick did to it, then capped at 4000.
					values[1] = energy + actions[47][3] * 120;
					if (values[1] > 4000) {
						values[1] = 4000;
					}
					if (wasEmpty) {
						setupMenu(107);
						changeState(MODE_MESSAGE);
					}
				}
				break;
			}
			// Closing a message while motive 0 is empty hands control to the engine's main screen.
			if (isMotiveEmpty(0) && previous == 4) {
				engine.requestMain();
			}
			break;
		case MODE_INTERACT:
			System.out.println("NEW STATE: INTERACT");
			engine.setSoftKeys(4, 8);
			break;
		case MODE_MESSAGE:
			System.out.println("NEW STATE: MESSAGE");
			engine.setSoftKeys(0, 8);
			break;
		default:
			break;
		}
		setUiFlag(-1);
	}

	public final boolean isMessageOpening() {
		// A message page counts as opening for its first 512 ms.
		if (state == 4 && stateTicks < 512) {
			return true;
		}
		return false;
	}

	private static boolean isInteractiveState(int mode) {
		// States 0 and 2 run without player input; 0 is the intro and 2 the two-hour skip.
		return mode == 0 || mode == 2;
	}

	private void setSceneState(int newScene) {
		GameEngine engine = screen;
		sceneState = newScene;
		elapsedMs = 0;
		// Entering any scene state drops pending key state so a held key does not carry over.
		engine.clearKeyState();
		engine.resetDpad();
		switch (newScene) {
		case 1:
			engine.setSoftKeys(0, 0);
			setUiFlag(UI_SOFTKEYS);
			return;
		case 2:
			engine.requestScene(screenX, screenY);
			return;
		case 3:
			GameEngine.quit();
			break;
		default:
			break;
		}
	}

	public final void resetGameState() {
		currentSlot = 0;
		eventFlags = 0;
		// The clock starts at minute 300, and each motive at its starting value from column 1.
		timeOfDay = 300;
		for (int motive = 0; motive < motiveValues.length; motive++) {
			motiveValues[motive] = motives[motive][1];
		}
		for (int sim = 0; sim < objectStats.length; sim++) {
			objectStats[sim] = 0;
			objectClasses[sim] = 0;
		}
		money = 30;
		int item = itemOwned.length;
		while (--item >= 0) {
			itemOwned[item] = 0;
		}
	}

	public final void loadState(DataInputStream stream) throws IOException {
		// Fields are read in exactly the order saveState writes them.
		eventFlags = stream.readInt();
		screen.setVariant(stream.readByte());
		for (int i = 0; i < motiveValues.length; i++) {
			motiveValues[i] = stream.readInt();
		}
		for (int i = 0; i < 9; i++) {
			objectStats[i] = stream.readInt();
			objectClasses[i] = stream.readByte();
		}
		money = stream.readInt();
		timeOfDay = stream.readInt();
		for (int i = 0; i < itemOwned.length; i++) {
			itemOwned[i] = stream.readByte();
		}
		// The nine timer ints written by saveState are read and discarded to stay aligned with the
		// stream.
		for (int i = 0; i < 9; i++) {
			stream.readInt();
		}
		questGiver = stream.readByte();
		questStep = stream.readByte();
		for (int i = 0; i < questProgress.length; i++) {
			questProgress[i] = stream.readInt();
		}
	}

	public final void saveState(DataOutputStream stream) throws IOException {
		stream.writeInt(eventFlags);
		stream.writeByte(screen.getVariant());
		for (int i = 0; i < motiveValues.length; i++) {
			stream.writeInt(motiveValues[i]);
		}
		for (int i = 0; i < 9; i++) {
			stream.writeInt(objectStats[i]);
			stream.writeByte(objectClasses[i]);
		}
		stream.writeInt(money);
		stream.writeInt(timeOfDay);
		for (int i = 0; i < itemOwned.length; i++) {
			stream.writeByte(itemOwned[i]);
		}
		for (int i = 0; i < 9; i++) {
			stream.writeInt(savedTimers[i]);
		}
		stream.writeByte(questGiver);
		stream.writeByte(questStep);
		for (int i = 0; i < questProgress.length; i++) {
			stream.writeInt(questProgress[i]);
		}
	}

	private boolean isQuestDone(int quest) {
		// The sign bit of a quest's progress marks it finished.
		if ((questProgress[quest] & Integer.MIN_VALUE) != 0) {
			return true;
		}
		return false;
	}

	// quest title followed by the text of every finished step
	private int[] getQuestSteps(int quest) {
		int count = 0;
		int bit = 0;
		// Counts consecutive finished steps from bit 0: progress 0b111 gives 3, so the array has
		// four entries, the quest title then the rewardField column of steps 0 to 2.
		while ((questProgress[quest] & 1 << bit) != 0) {
			bit++;
			count++;
		}
		int[] steps;
		(steps = new int[count + 1])[0] = questSprites[quest];
		int step = 0;
		int index = 1;
		while (step < count) {
			steps[index] = quests[quest][step][rewardField];
			step++;
			index++;
		}
		return steps;
	}

	private boolean isQuestTarget(int type) {
		if (questGiver == -1) {
			return false;
		}
		// Only the current step's target counts; earlier and later targets of the same quest do
		// not.
		if (quests[questGiver][questStep][idField] == type) {
			return true;
		}
		return false;
	}

	private boolean isAvailableGiver(int type) {
		if (questGiver != -1) {
			return false;
		}
		// Only the first unfinished quest's giver qualifies, so quests are offered in table order.
		for (int quest = 0; quest < questProgress.length; quest++) {
			if (!isQuestDone(quest)) {
				if (questGiverIds[quest] == type) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	private void applyQuestStep(int type, int action) {
		if (questGiver == -1) {
			return;
		}
		short[] step;
		// A step completes only when both the object type and the action index match its row.
		if ((step = quests[questGiver][questStep])[idField] == type && step[0] == action) {
			if (step[setItemField] != -1) {
				short item = step[setItemField];
				itemOwned[item] = 1;
			}
			if (step[clearItemField] != -1) {
				short item = step[clearItemField];
				itemOwned[item] = 0;
			}
			// Negative money amounts are charged in processKeysGameInteract before the action, so
			// only positive amounts are paid here.
			if (step[moneyField] > 0) {
				money += step[moneyField];
			}
			questProgress[questGiver] |= 1 << questStep;
			questStep++;
			// The quest page opens after every completed step, showing its newest entry.
			startQuest();
			screen.setAudioState(3);
			// Past the last step the quest is marked done, no quest stays active, and
			// allQuestsDone is recomputed over all four quests.
			if (questStep >= quests[questGiver].length) {
				questProgress[questGiver] |= Integer.MIN_VALUE;
				questGiver = -1;
				questStep = -1;
				allQuestsDone = true;
				for (int quest = 0; quest < questProgress.length; quest++) {
					if ((questProgress[quest] & Integer.MIN_VALUE) == 0) {
						allQuestsDone = false;
					}
				}
			}
		}
	}

	private void startQuest() {
		updateCursor();
		// Opens the pause menu straight onto the active quest's page, on its newest entry, with
		// subMode set so confirming returns to play.
		subList = getQuestSteps(questGiver);
		listCount = subList.length;
		subCursor = subList.length - 1;
		subVisible = 0;
		subScroll = 0;
		subMode = true;
		listCursor = questGiver;
		pauseMenuState = 5;
		screen.setSoftKeys(0, 8);
	}
}

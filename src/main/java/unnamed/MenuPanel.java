/*
 * Runs an in-game menu overlay whose integer mode picks the view: -1 draws nothing, 0 is a short
 * option list, 1 and 2 are paged text views, and 3 is a level list. paint and handleKeyEvent both
 * switch on that mode, and setMode prepares each view's data first. Option and level lists share
 * one short-array layout: [0] entry count, [1] title icon or -1, [2] selected index, [3] first
 * visible index, [4] visible count or -1, and entries from index 5. handleInput is the common key
 * filter, and the static repeatSuppressed flag is shared by every panel.
 */
package unnamed;

public abstract class MenuPanel
implements Selectable, Pageable, Navigable {

	private int rowsPerPage;

	/**
	 * Shared across all instances; when true, handleInput skips its audio cue. handleInput clears
	 * it on every call.
	 */
	public static boolean repeatSuppressed = false;
	/**
	 * Starts at -1 (inactive, see isActive) and is changed only through setMode.
	 */
	private int mode;

	public final GameEngine screen;
	private int pageCount;

	/**
	 * Both label codes are set per level by updateSoftKeys; labelCodeRight is drawn as the header
	 * sprite when a list has no title.
	 */
	protected short labelCodeLeft;
	private short labelCodeRight;
	private short[] menuData;
	private short[] itemData;
	private Layout[] items;

	/**
	 * Ranges from 0 to pageCount; scrollByKey keeps it inside those bounds.
	 */
	private int pageIndex;
	protected final int[] scratch;
	private Layout cursorItem;

	/**
	 * Returns false when no held bit matches holdMask and no pressed bit matches pressMask.
	 * Otherwise it plays a cue and clears the pressMask bits so the same press is not handled
	 * twice. Example: handleInput(p, h, 0, 4) has 4 & 0x1bb == 0 and 4 & 0x244 == 4, so it plays
	 * audio state 1.
	 */
	public final boolean handleInput(int pressed, int held, int pressMask, int holdMask) {
		if ((held & holdMask) == 0 && (pressed & pressMask) == 0) {
			repeatSuppressed = false;
			return false;
		}

		GameEngine gameEngine = screen;
		if (!repeatSuppressed) {
			if ((pressMask & 0x1020) != 0 || (holdMask & 0x1bb) != 0) {
				gameEngine.setAudioState(0);
			} else if ((holdMask & 0x244) != 0) {
				gameEngine.setAudioState(1);
			}

		}

		gameEngine.resetDpad();
		gameEngine.clearKeyBits(pressMask);
		repeatSuppressed = false;
		return true;
	}

	/**
	 * The option list gets title 21 and entries 35, 36 and 3, with entry 0 selected. Mode -1 keeps
	 * the panel hidden until setMode is called.
	 */
	public MenuPanel(GameEngine canvas) {
		screen = canvas;
		scratch = new int[4];
		int[] shopItems = {35, 36, 3};
		menuData = buildMenuData(21, shopItems);
		mode = -1;
	}

	// ═════════════════════════════════════════════════════════════
	//  ABSTRACT METHODS (subclasses must implement)
	// ═════════════════════════════════════════════════════════════

	public abstract void setItemCount(int i);

	public abstract void reset();

	public abstract void refresh();

	public abstract void paintContent(CodeWriter canvas);

	public abstract void onKeyPress(int i, int j);

	public abstract void setSelection(int sel);

	public abstract boolean isBusy();

	// ═════════════════════════════════════════════════════════════
	//  SHARED UTILITIES
	// ═════════════════════════════════════════════════════════════

	/** Paint the standard frame: backdrop + centered banner icon. */
	public final void paintFrame(CodeWriter canvas) {
		GameEngine gameEngine = screen;
		paintBackdrop(canvas, 77);
		gameEngine.drawIcon(7, 64, 96, 17);
	}

	/** Fill the whole screen with the given palette color. */
	public static void paintBackdrop(CodeWriter canvas, int borderCode) {
		CodeOps.setColor(canvas, borderCode);
		canvas.fillRect(0, 0, 128, 128);
	}

	/** Paint black bands at the top and bottom whose height grows with the given amount. */
	public final void paintScrollbar(CodeWriter canvas, int scrollOffset) {
		// bandHeight = offset * 42 >> 15, so an offset of 16384 gives 21. The top band covers rows
		// 0 to 20, and the second band starts at 128 - 21 - 43 = 64.
		if (scrollOffset <= 0) return;
		canvas.setColor(0);
		int bandHeight = scrollOffset * 42 >> 0xF;
		canvas.fillRect(0, 0, 128, bandHeight);
		canvas.fillRect(0, 128 - bandHeight - 43, 128, bandHeight);
	}

	/** Set soft key labels for the current game level (0-4). */
	protected final void updateSoftKeys() {
		// A level outside 0 to 4 leaves both labels unchanged.
		switch (screen.getLevel()) {
		case 0:  labelCodeLeft = 41; labelCodeRight = 46; break;
		case 1:  labelCodeLeft = 44; labelCodeRight = 49; break;
		case 2:  labelCodeLeft = 45; labelCodeRight = 50; break;
		case 3:  labelCodeLeft = 42; labelCodeRight = 47; break;
		case 4:  labelCodeLeft = 43; labelCodeRight = 48; break;
		default: break;
		}
	}

	// ═════════════════════════════════════════════════════════════
	//  PAINT
	// ═════════════════════════════════════════════════════════════

	/** Paint helper: small menu at fixed position (x=12, width=102, flags=2). */
	public final void paintSmallMenu(CodeWriter canvas, short[] menuData) {
		paintMenuItems(canvas, menuData, 12, 102, 2);
	}

	/** Paint helper: medium menu at fixed position (x=6, width=116, flags=1). */
	public final void paintMediumMenu(CodeWriter canvas, short[] menuData) {
		paintMenuItems(canvas, menuData, 6, 116, 1);
	}

	/** Paint helper: large menu at fixed position (x=2, width=94, flags=0). */
	public final void paintLargeMenu(CodeWriter canvas, short[] menuData) {
		paintMenuItems(canvas, menuData, 2, 94, 0);
	}

	// ═════════════════════════════════════════════════════════════
	//  INPUT
	// ═════════════════════════════════════════════════════════════

	public static boolean isSelectableKey(short code) {
		// Entries whose codes are in this set are drawn with frame 2, or frame 3 when selected, of
		// sprite 58. Other entries get frame 0 only when selected.
		switch (code) {
		case 128:  case 129:  case 132:  case 133:  case 136:  case 137:  case 139:  case 140:  case 144: 
		case 145:  case 149:  case 151:  case 154:  case 155:  case 157:  case 159:  case 161:  case 164: 
		case 166:  case 168:  case 170:  case 172:  case 174:  case 176:  case 178:  case 180:  case 182: 
		case 184:  case 186:  case 193: 
			return true;
		default:         return false;
		}
	}

	// ═════════════════════════════════════════════════════════════
	//  VERTICAL SCROLL LIST PAINTER
	// ═════════════════════════════════════════════════════════════

	/** Paint a list panel at x with the given width, including title or header sprite,
	 *  cursor markers, item labels and a scroll indicator. */
	private final void paintMenuItems(CodeWriter canvas, short[] menu, int x, int width, int flags) {
		GameEngine g = screen;
		// Without a title, the title bar is dropped (top = 0) and the labelCodeRight sprite is
		// drawn near the top of the screen instead.
		int noTitle = (menu[1] == -1) ? 1 : 0;
		int headerHeight = 0;
		int headerOffsetY = 0;
		int top = 7;

		if (noTitle != 0) {
			top = 0;
			headerHeight = CodeOps.spriteHeight(labelCodeRight, 0);
			headerOffsetY = -CodeOps.frameOffsetY(labelCodeRight, 0);
		}

		int centerX = x + (width >> 1) + 1;
		int titleColor = 17;
		int plainY = 2;
		int height = top + 5;
		// Each visible row adds 9 pixels. Example: a titled list of 3 unpaged entries is 7 + 5 +
		// 27 = 39 high, so with flags bit 2 windowY = (128 - 39) >> 1 = 44 and the first rowY =
		// 54.
		height = (menu[4] == -1) ? height + 9 * menu[0] : height + 9 * menu[4];
		int windowY = (flags & 2) != 0
				? ((noTitle == 0) ? (128 - height) >> 1 : headerHeight + 4)
				: plainY;
		int rowY = windowY + top + 3;

		// ── Border + background ───────────────────────────
		CodeOps.setColor(canvas, 77);
		canvas.fillRect(x, windowY, width, height);
		CodeOps.setColor(canvas, 76);
		canvas.drawRect(x, windowY, width, height);

		if (noTitle == 0) {
			// Title bar background
			CodeOps.setColor(canvas, 5);
			canvas.fillRect(x + 1, windowY + 1, width - 1, 7);
			CodeOps.setColor(canvas, 69);
			canvas.fillRect(x + 1, windowY + 1, width - 1, 3);
		}

		// ── Header: sprite when there is no title, else the title text ──
		if (noTitle != 0) {
			CodeOps.drawSprite(canvas, labelCodeRight, 0, 64, headerOffsetY + 2);
		} else {
			g.drawIcon(menu[1], centerX, windowY + 2, 17);
		}

		CodeOps.setColor(canvas, 1);

		// ── Item text ─────────────────────────────────────
		int textX = centerX;
		// Flags bit 1 moves the text to x + 4 and passes 20 instead of 17 as the last drawing
		// argument.
		if ((flags & 1) != 0) {
			textX = x + 4;
			titleColor = 20;
		}

		int itemCount = (menu[4] == -1) ? menu[0] : menu[4];

		// Only the visible slice from menu[3] is drawn. Entry i is read at menu[i + 5].
		for (int i = menu[3]; i < menu[3] + itemCount; i++) {
			// Save clip bounds
			int savedClipX = canvas.graphics.getClipX();
			int savedClipY = canvas.graphics.getClipY();
			int savedClipW = canvas.graphics.getClipWidth();
			int savedClipH = canvas.graphics.getClipHeight();
			canvas.setClip(x + 1, rowY, width - 1, 9);

			short cmd = menu[i + 5]; // parameter item at index 5+i
			if (isSelectableKey(cmd)) {
				if (i == menu[2]) {
					CodeOps.drawSprite(canvas, 58, 3, x + 1, rowY + 9);
				} else {
					CodeOps.drawSprite(canvas, 58, 2, x + 1, rowY + 9);
				}
			} else if (i == menu[2]) {
				CodeOps.drawSprite(canvas, 58, 0, x + 1, rowY + 9);
			} else if (noTitle != 0 && menu[i + 5] == 24) {
				CodeOps.drawSprite(canvas, 58, 1, x + 1, rowY + 9);
			}

			// Restore clip after selection painters
			canvas.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
			// The 2- and 7-pixel steps add up to the 9 pixels per row counted in height.
			rowY += 2;

			int toggle;
			// Entries with a toggle code draw both their label and the toggle icon at textX + 8,
			// using different last arguments.
			if ((toggle = g.getToggleCode(menu[i + 5])) != -1) {
				g.drawIcon(menu[i + 5], textX + 8, rowY, 24);
				g.drawIcon(toggle, textX + 8, rowY, 20);
			} else if ((flags & 4) != 0) {
				// Flags bit 4 draws the prebuilt Layout from items. paintItemsFull is the only
				// caller that passes it, so loadItems must have run first.
				g.drawText(items[i], textX, rowY, titleColor);
			} else {
				g.drawIcon(menu[i + 5], textX, rowY, titleColor);
			}

			rowY += 7;
		}

		// ── Scroll indicator when the list is paged ─────────
		if (menu[4] != -1) {
			int scrollX = x + width - 2;
			int scrollY = windowY + top + 1;
			int scrollHeight = height - top - 2;

			CodeOps.setColor(canvas, 76);
			canvas.fillRect(scrollX - 1, scrollY, 3, scrollHeight + 1);

			// The thumb's height and offset are proportional to the visible share and the first
			// index. Example: 5 of 10 entries with a title gives height 57, scrollHeight 48 and
			// thumb 24; with menu[3] = 5 the offset is 24.
			int thumbHeight = scrollHeight * itemCount / menu[0];
			int thumbOffset = thumbHeight * menu[3] / itemCount;
			CodeOps.setColor(canvas, 0);
			canvas.drawRect(scrollX, scrollY + thumbOffset, 1, thumbHeight);
		}
	}

	// ── Lays out the given text and shows it page by page ──────
	public final void setupMenu(int iconIndex) {
		System.out.println("Alex int" + iconIndex);
		System.out.println("Alex BOX_WIDTH" + 102);
		screen.layoutIcon(iconIndex, 0, 102);
		resetPaging();
	}

	// ── Paging system — page-by-page navigation

	private void resetPaging() {
		// pageCount holds the last page index. For example, 40 rows gives 39 / 16 = 2, which is
		// three pages. With 0 rows, integer division truncates -1 / 16 to 0.
		rowsPerPage = 0x10;
		pageCount = (screen.getLayoutWidth() - 1) / rowsPerPage;
		pageIndex = 0;
		updateCursor();
	}

	/** Builds the "page/pages" indicator text. */
	private void updateCursor() {
		// Rebuilds the indicator from current state as pageIndex + 1, icon 5, pageCount + 1. It
		// runs on every paint and every scroll.
		GameEngine g = screen;
		Layout item = g.beginText();
		g.appendInt(pageIndex + 1);
		g.appendIcon(5);
		g.appendInt(pageCount + 1);
		cursorItem = item;
	}

	// ── Paging view — paint + key dispatch ────────────────────
	protected final void paintPage(CodeWriter canvas) {
		paintPageFrame(canvas, 512);
	}

	/** Paint the paginated item list with scale animation.
	 *  Scale 512 = normal size (full); scale < 512 = animated expand. */
	public final void paintPageFrame(CodeWriter canvas, int scale) {
		GameEngine g = screen;

		// Calculate how many items fit on this page
		int totalItems = g.getLayoutWidth();
		int itemsPerPage = (totalItems > rowsPerPage) ? rowsPerPage : totalItems;
		int hasMultiple = (pageCount >= 1) ? 1 : 0;
		// One extra row is added for the indicator when there are several pages. Example: 16 rows
		// plus the indicator gives 17 * 6 + 3 = 105.
		int fullHeight = (itemsPerPage + hasMultiple) * 6 + 2 + 1;
		int boxWidth = 104;
		int boxHeight = fullHeight;

		// Scale animation: if scale < 512, interpolate size from 0→normal
		if (scale < 512) {
			// scale << 7 turns 512 into 65536, a 16.16 fraction of 1. A scale of 256 gives t =
			// 32768 and boxWidth 52.
			int t = Math.min(scale << 7, 65536);
			boxWidth = t * 104 >> 16;
			boxHeight = fullHeight * t >> 16;
		}

		// The shift binds looser than the minus, so this reads as (128 - boxWidth) >> 1.
		int boxX = 128 - boxWidth >> 1;
		int boxY = 128 - boxHeight >> 1;

		// Draw box border
		CodeOps.setColor(canvas, 1);
		canvas.fillRect(boxX, boxY, boxWidth, boxHeight);
		CodeOps.setColor(canvas, 0);
		canvas.drawRect(boxX, boxY, boxWidth, boxHeight);

		// Only show content when fully expanded
		if (scale >= 512) {
			// Draw paginated items
			g.drawLayoutClipped(
					boxX + 2, boxY + 2, pageIndex * rowsPerPage, rowsPerPage);

			// Draw page indicator text [pageIndex/pageCount]
			if (pageCount >= 1) {
				updateCursor();
				int pageIndicatorY = boxY + boxHeight;
				int pageIndicatorRight = boxX + boxWidth;
				int arrowW = CodeOps.spriteWidth(2, 0) + 1;

				// Right arrow (next page)
				if (pageIndex < pageCount) {
					CodeOps.drawSprite(canvas, 2, 0, pageIndicatorRight - arrowW, pageIndicatorY - 5);
				}
				int arrX = pageIndicatorRight - arrowW;

				// Page text
				g.drawText(cursorItem, arrX - 1, pageIndicatorY - 1, 40);

				// Left arrow (previous page)
				int prevArrX = arrX - (g.measureString(cursorItem) - 2);
				if (pageIndex > 0) {
					CodeOps.drawSprite(canvas, 1, 0, prevArrX - arrowW,
							pageIndicatorY - 5);
				}
			}
		}
	}

	// ── Page key dispatch ─────────────────────────────────────
	public final boolean scrollByKey(int pressed) {
		// Previous and next can both fire in one call and cancel out. The key bits are cleared
		// only when the move is within bounds.
		boolean scrolled = false;

		if ((pressed & 0x8010) != 0 && pageIndex != 0) {
			screen.clearKeyBits(0x8010);
			pageIndex--;
			scrolled = true;
		}

		if ((pressed & 0x10040) != 0 && pageIndex < pageCount) {
			screen.clearKeyBits(0x10040);
			pageIndex++;
			scrolled = true;
		}

		updateCursor();
		return scrolled;
	}
	// ── Build menu data helper ─────────────────────────────────
	private static short[] buildMenuData(int iconId, int[] itemIds) {
		// Five header slots come before the entries. initMenu writes the header, addMenuItem
		// appends each entry, and the selection is then forced to 0.
		short[] data = new short[5 + itemIds.length];
		GameEngine.initMenu(data, iconId);
		for (int i = 0; i < itemIds.length; i++) {
			GameEngine.addMenuItem(data, itemIds[i]);
		}
		data[2] = 0;
		return data;
	}
	// ═════════════════════════════════════════════════════════════
	//  MODE DISPATCH
	// ═════════════════════════════════════════════════════════════

	public final void paint(CodeWriter canvas) {
		// Modes 1 and 2 share the paged view; any other mode, including -1, draws nothing.
		switch (mode) {
		case 0:
			paintSmallMenu(canvas, menuData);
			break;
		case 1:
		case 2:
			paintPage(canvas);
			break;
		case 3:
			paintItemsFull(canvas);
			break;
		default:
			break;
		}
	}

	public final void handleKeyEvent(int pressed, int held) {
		GameEngine g = screen;
		switch (mode) {
		case 0:
			int selItem = 5 + menuData[2];
			boolean inputHandled = true;

			// Selecting entry 35 makes the next handleInput call skip its audio cue.
			if (menuData[selItem] == 35) {
				repeatSuppressed = true;
			}

			if (handleInput(pressed, held, 4128, 16)) {
				g.resetDpad();
				g.clearKeyBits(4128);

				switch (menuData[selItem]) {
				case 3:
					setMode(3);
					break;

				case 21:
					setMode(0);
					break;

				case 22:
					setMode(1);
					break;

				case 23:
					setMode(2);
					break;

				case 35:
					g.toggleSound();
					break;

				case 36:
					g.toggleMusic();
					break;

				default:
					break;
				}

				// A consumed confirm key skips menu navigation for this event.
				inputHandled = false;
			}

			// The flag is cleared before the back check, so the back key still gets its cue.
			repeatSuppressed = false;
			if (handleInput(pressed, held, 0, 4)) {
				g.resetDpad();
				setMode(-1);
				inputHandled = false;
			}

			if (inputHandled) {
				g.navigateMenu(menuData, pressed);
			}
			break;

		case 1:
		case 2:
			// Scrolling runs before the back check, so one event can both move the page and close
			// the view.
			scrollByKey(pressed);
			if (handleInput(pressed, held, 0, 4)) {
				g.resetDpad();
				g.clearKeyBits(4128);
				setMode(-1);
			}
			break;

		case 3:
			handleItemKey(pressed, held);
			break;

		default:
			break;
		}
	}

	/**
	 * Soft keys default to (4, 16). Modes 1 and 2 override them after building their text; modes 0
	 * and -1 keep the default.
	 */
	public final void setMode(int newMode) {
		GameEngine g = screen;
		mode = newMode;
		g.setSoftKeys(4, 16);

		switch (newMode) {
		case 1:
			// Builds three icons separated by "||", lays them out at width 102, and recomputes
			// paging over the result.
			Layout item = g.beginText();
			g.appendIcon(92);
			g.appendString("||");
			g.appendIcon(93);
			g.appendString("||");
			g.appendIcon(94);
			System.out.println("Alex SDK");
			g.layoutString(item, 102);
			resetPaging();
			g.setSoftKeys(4, 0);
			break;

		case 2:
			setupMenu(40);
			g.setSoftKeys(4, 0);
			break;

		case 3:
			loadItems();
			g.setSoftKeys(4, 16);
			break;

		default:
			break;
		}
	}

	public final boolean isActive() {
		return (mode != -1);
	}

	// ═════════════════════════════════════════════════════════════
	//  ITEM LIST VIEW (Mode 3)
	// ═════════════════════════════════════════════════════════════

	public final void loadItems() {
		// Builds one entry and one label per index from 0 to n - 1; n = 0 gives an empty list. The
		// selection is preset to the current level unless it is -1.
		int n = screen.getHeaderValue();
		short[] data = new short[5 + n];
		itemData = data;
		GameEngine.initMenu(data, 3);
		Layout[] nodes = new Layout[n];
		for (int i = 0; i < n; i++) {
			GameEngine.addMenuItem(data, i);
			nodes[i] = ItemFactory.createLabel(i, 0, null);
		}

		items = nodes;
		int lvl;
		if ((lvl = screen.getLevel()) != -1) {
			itemData[2] = (short) lvl;
		}
	}

	public final void paintItemsFull(CodeWriter canvas) {
		paintMenuItems(canvas, itemData, 12, 102, 6);
	}

	public final void handleItemKey(int pressed, int held) {
		GameEngine g = screen;
		// The selection is captured before navigation so a change can be detected afterwards.
		short selection = itemData[2];
		int currentLevel;
		// The back key and the return to mode 0 after confirming apply only when a level is
		// already set.
		boolean shouldReturn = ((currentLevel = g.getLevel()) >= 0);

		if (handleInput(pressed, held, 4128, 16)) {
			g.resetDpad();
			g.clearKeyBits(4128);

			// Confirming stores the highlighted entry as the level, saves, and refreshes the soft
			// key labels.
			g.setLevel(selection);
			g.saveGame();
			updateSoftKeys();

			if (shouldReturn) setMode(0);
		} else {
			if (shouldReturn && handleInput(pressed, held, 0, 4)) {
				g.resetDpad();
				// Leaving after moving the highlight previews the current level again.
				if (currentLevel != selection) ItemFactory.previewLevel(currentLevel);
				setMode(0);
				return;
			}

			// Any change of highlight triggers a preview of the newly selected level.
			g.navigateMenu(itemData, pressed);
			short newSelection = itemData[2];
			if (newSelection != selection) {
				ItemFactory.previewLevel(newSelection);
			}
		}
	}
}

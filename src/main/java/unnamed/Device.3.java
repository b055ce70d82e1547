/*
 * Device is a canvas class that holds most of the game's shared static state along with helper
 * routines: drawing wrappers, lazy sound registration and playback, a rotating pool of text
 * labels, and an A* pathfinder over a grid of tile types. Every drawing helper works on the static
 * graphics field, so setRenderTarget has to pick the screen or an off-screen image before any
 * drawing call. The pathfinder reads tileFlags. The block methods overwrite entries in tileFlags,
 * and restoreTiles puts the old values back, so any blocks placed before findPath change the route
 * it returns. findPath writes its path into the shared saveData buffer.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Device extends GameCanvas implements Runnable
{
	private static Device instance;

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

	private static int surfaceWidth;

	private static int surfaceHeight;

	private static boolean soundsRegistered = false;

	/**
	 * Both lists are empty, so the random branch of playEventSound finds nothing to choose from.
	 */
	private static final int[][] emptyIndexLists = { new int[0], new int[0] };

	private static int cameraX2;

	private static int cameraY3;

	private static boolean finished;

	private static short savedState;

	private static short state;

	private static boolean flashOn;

	private static int animFrame2;

	private static int cameraTargetY;

	private static int blinkTicks;

	private static int hintCount;

	private static int accelX;

	private static int accelY;

	private static boolean soundOn;

	private static short focusIcon;

	private static int actionCooldown;

	private static short animFrame;

	private static boolean paused;

	private static int holdTimer;

	private static boolean autoPlay;

	private static short cursorX2;

	private static short cursorY;

	private static TextLabel[] labelPool;

	private static int labelPoolIndex;

	/**
	 * Candidate ids for pickRandomId, which avoids returning the same id twice in a row.
	 */
	private static short[] randomIds = { 127, 130, 128, 129, 131, 132, 133 };

	private static short randomId;

	private static short lastRandomId;

	private static TextLabel[] buttons;

	/**
	 * Together with dirDy, index 0 steps +x, 1 steps +y, 2 steps -x and 3 steps -y, so adding 2 to
	 * an index reverses it.
	 */
	private static byte[] dirDx = { 1, 0, -1, 0 };

	private static byte[] dirDy = { 0, 1, 0, -1 };

	private static int openCount;

	/**
	 * Packed nodes waiting to be expanded, kept in insertion order; ties in f score go to
	 * whichever was pushed earliest.
	 */
	private static short[] openNodes;

	private static short[] fScores;

	private static short[] gScores;

	private static short[] parents;

	/**
	 * Maps a cell (x + boardCols * y) to its index in the score and parent arrays; -1 means the
	 * search has not touched the cell yet.
	 */
	private static short[] nodeSlots;

	private static short nodeCount;

	private static int goalX;

	private static int goalY;

	private static short goalNode;

	private static short startNode;

	private static int boardCols;

	public static byte[] saveData;

	/**
	 * Undo log of (tile index, old tile type) pairs, with flagCount pairs in use.
	 */
	private static short[] flags;

	private static byte flagCount;

	/**
	 * Row-major tile types, boardWidth per row: 0 costs 10, 1 costs 8, 3 is blocked, anything else
	 * costs 12.
	 */
	private static byte[] tileFlags;

	private static byte boardWidth;

	private static byte boardHeight;

	public static byte boardOriginX;

	public static byte boardOriginY;

	public static short cursorX3;

	public static short cursorY2;

	private static TextLabel[] reservedLabels = new TextLabel[30];

	public static byte lives;

	public static int counter;

	public static int[] actorX, actorY;

	public static short[] iconIds, enemyIds;

	public static int dirtyFlags;

	public static short[] spriteX;

	public static short[] spriteY;

	public static byte difficulty;

	public static Unit[] players;

	private static short[] imageCollection;

	private static short[] imageWidths;

	private static short[] imageHeights;

	private static Image[] images;

private static void resetCounters2() {
	cursorX = activeCount = tickCount = blinkTimer = cameraY = dragX = dragY = dragFrames = 0;
}

// -1 selects the screen, any other value one of the off-screen images
private static void setRenderTarget(int target) {
	// The screen surface is a fixed 320x240, whatever size the canvas reports.
	if (target == -1) {

		graphics = screenGraphics;
		surfaceWidth = 320;
		surfaceHeight = 240;

	} else {

		// target indexes the size tables directly, but reaches the image array only through
		// imageCollection, so two targets can share one image.
		short imageIndex = imageCollection[target];

		graphics = images[imageIndex].getGraphics();
		surfaceWidth = imageWidths[target];
		surfaceHeight = imageHeights[target];

	}
}

private static void setDrawColor(int color) {
	graphics.setColor(color);
}

private static void setRgbColor(int red, int green, int blue) {
	graphics.setColor(red, green, blue);
}

private static void fillRect(int x, int y, int w, int h) {
	graphics.fillRect(x, y, w, h);
}

private static void drawRectangle(int x, int y, int w, int h) {
	graphics.drawRect(x, y, w, h);
}

private static void drawLine(int x1, int y1, int x2, int y2) {
	graphics.drawLine(x1, y1, x2, y2);
}

private static void fillTriangleClipped(int x1, int y1, int x2, int y2, int x3, int y3) {
	// Skips the call only when all three vertices are past the same edge; a triangle that
	// straddles the surface is still drawn and clipped by Graphics.
	if( ( x1 < 0 && x2 < 0 && x3 < 0 ) || ( y1 < 0 && y2 < 0 && y3 < 0 ) ||
		( x1 > surfaceWidth && x2 > surfaceWidth && x3 > surfaceWidth ) ||
		( y1 > surfaceHeight && y2 > surfaceHeight && y3 > surfaceHeight ) )
	{
		return;
	}
	graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
}

private static void setClip(int x, int y, int w, int h) {
	graphics.setClip(x, y, w, h);
}

private static void resetClip() {
	graphics.setClip(0, 0, 320, 240);
}

private static boolean playSound(int id) {
	return startSound(id, 1);
}

// registers all sounds on first use
private static boolean startSound(int id, int loops) {
	// Registration happens once, on the first sound request, so the first call pays the cost of
	// setting every sound up.
	if (!soundsRegistered) {
		SoundManager.register(1, "main_menu_music", 1);
		SoundManager.register(0, "ui_toggle", 1);
		SoundManager.register(6, "sfx_bad_stuff", 1);
		SoundManager.register(12, "sfx_bell", 1);
		SoundManager.register(14, "sfx_complete_chapter", 1);
		SoundManager.register(8, "sfx_crafting", 1);
		SoundManager.register(10, "sfx_drama", 1);
		SoundManager.register(7, "sfx_fighting_cheer", 1);
		SoundManager.register(3, "sfx_lose_minigame", 1);
		SoundManager.register(5, "sfx_quest_complete", 1);
		SoundManager.register(13, "sfx_romantic", 1);
		SoundManager.register(11, "sfx_seething", 1);
		SoundManager.register(9, "sfx_violin", 1);
		SoundManager.register(2, "sfx_win_minigame", 1);
		soundsRegistered = true;
	}
	return SoundManager.play(id, loops);
}

private static void stopMusic(int id) {
	// Stops sound 1, the menu music, whatever id is passed in.
	SoundManager.stop(1);
}

public static void playEventSound(int type, int list) {
	int soundId = -1;
	switch (type) {
		case 0:
			soundId = 6;
			break;
		case 1:
			soundId = 13;
			break;
		case 2:
			soundId = 5;
			break;
		case 3:
			soundId = 4;
			break;
		case 4:
			{
				int length;
				// The length check stops an empty list from reaching a modulo by zero.
				if ((length = emptyIndexLists[list].length) > 0) {
					soundId = emptyIndexLists[list][nextRandom() % length];
				}
				break;
			}
		default:
			break;
	}
	if (soundId != -1) {
		startSound(soundId, 1);
	}
}

	private static void resetFlags() {
		hintCount = blinkTicks = cameraTargetY = animFrame2 = cameraY3 = cameraX2 = 0;
		flashOn = finished = false;
	}

private static void suspendState(boolean flag) {
	// If the state is already -8, it is not copied again, so savedState keeps the state that was
	// active before the suspension.
	if (!flashOn && state != -8) {
		savedState = state;
		state = -8;
	}
}

public static void setSavedState(int value) {
	savedState = (short) value;
}

// (160, 120) in 16.16 fixed point is the centre of the screen
public static void centerOn(int x, int y) {
	setPosition(x, y);
	// For example, cursorX3 = 200 gives cameraX2 = (200 - 160) << 16, so the camera's left edge
	// sits at x 40. The values used are cursorX3 and cursorY2 as they stand after setPosition.
	cameraX2 = (cursorX3 << 16) - 10485760;
	cameraY3 = (cursorY2 << 16) - 7864320;
}

	public static final boolean isFinished() {
		return finished;
	}

	private static void resetState2() {
		accelY = 0;
		accelX = 0;
		focusIcon = -1;
		paused = false;
		soundOn = false;
		actionCooldown = 0;
		cursorX2 = -1;
		autoPlay = false;
		holdTimer = 0;
		cursorY = 0;
		setAnimFrame(0);
	}

	private static final void setAnimFrame(int frame) {
		animFrame = (short) frame;
	}

	public static final short getSelectedSlot() { return focusIcon; }

	public static void setPaused(boolean value) {
		paused = value;
		// Unpausing clears cursor, cooldown, acceleration and animation state through resetState2,
		// so input held during the pause does not carry over.
		if (!value) {
			resetState2();
		}
	}

	public static final boolean isPaused() {
		return paused;
	}

// negative ids select a reserved label, others reuse the next label of the pool
private static TextLabel getLabel(int id) {
	if (id < 0) {
		// reservedLabels has 30 entries, so only ids -50 to -21 are valid; -50 maps to slot 0.
		return reservedLabels[id + 50];
	}
	// The index is incremented before it is used, so with 25 pool slots the 26th call reuses the
	// label from the 1st. Callers must not keep a pooled label across that many calls.
	if (++labelPoolIndex >= 25) {
		labelPoolIndex = 0;
	}
	return TextFactory.reuseText(id, labelPool[labelPoolIndex]);
}

private static void loadLabels() {
	TextLabel button = TextFactory.newText(174);
	buttons[0] = button;

	// The three dotted variants are built from the same base text, which gives four frames of an
	// ellipsis animation.
	buttons[1] = TextFactory.appendString(button, ".");
	buttons[2] = TextFactory.appendString(button, "..");
	buttons[3] = TextFactory.appendString(button, "...");
}

// picks an id that differs from the previous one, giving up after a few tries
private static void pickRandomId() {
	int length = randomIds.length;
	int tries = 8;
	int index;
	do {
		index = nextRandom() % length;
	} while ((randomId = randomIds[index]) == lastRandomId && tries-- > 0);
	lastRandomId = randomId;
}

public static void stopAllSounds() {
	SoundManager.stopAll();
}

private static void initLabels() {
	loadLabels();
}

// board-relative x in the high byte, y in the low byte
private static short packNode(int x, int y) {
	// Board-relative coordinates must lie between 0 and 255. For example, (5, 3) with origin (2,
	// 1) packs to (3 << 8) | 2 = 770.
	return (short) ((x - boardOriginX) << 8 | (y - boardOriginY));
}

// A* search; writes the path as x/y byte pairs into saveData and returns its length in bytes, or -1
public static int findPath(int fromX, int fromY, int toX, int toY, byte lastDir, boolean calcDir)
{
	// A blocked target fails at once, without any search.
	if ( getTile( toX, toY ) == 3 )
		return -1;

	openCount = 0;
	nodeCount = 0;

	// Every slot is cleared, so scores from the previous search are discarded; node slots are then
	// handed out again from 0.
	for ( int i=nodeSlots.length; --i>=0; )
		nodeSlots[i] = -1;

	startNode = packNode( fromX, fromY );
	goalNode = packNode( toX, toY );
	goalX = toX - boardOriginX;
	goalY = toY - boardOriginY;

	pushOpen( startNode );
	setGScore( startNode, (short)0 );
	setFScore( startNode, heuristic( startNode ) );
	// 30920 ends the parent chain
	setParent( startNode, (short)30920 );

	// The neighbour order comes from the start-to-goal direction, and because of the strict
	// comparison below, the first neighbour pushed wins any tie in f score.
	final byte startDir = getDirection( fromX, fromY, toX, toY );

	while ( openCount > 0 )
	{
		short bestScore = 32767;
		int aIndex = -1;

		// This is a linear scan, and the strict < keeps the earliest open node among equal scores.
		for ( int i = 0; i < openCount; ++i )
		{
			short score;
			if ( ( score = fScores[nodeIndex( openNodes[i] )] ) < bestScore )
			{
				bestScore = score;
				aIndex = i;
			}
		}

		final short aNode = openNodes[aIndex];

		if ( aNode == goalNode )
		{
			// Each cell of the path, from the goal back to the start, is stored as two bytes of
			// board-relative x and y. The start's parent sentinel ends the walk, so the start cell
			// is included.
			final byte[] buffer = saveData;

			short bufferO = 0x00;
			short cur = goalNode;

			while ( cur != 30920 )
			{
				buffer[bufferO]   = (byte)( cur >> 0x08 );
				buffer[bufferO+1] = (byte)cur;
				cur = parents[nodeIndex( cur )];
				bufferO += 0x02;
			}

			// reverse the pairs so that the path runs from start to goal
			final int bufferE = bufferO >> 0x01;

			for ( int i = 0x00; i < bufferE; i += 0x02 )
			{
				final byte tX = buffer[i];
				final byte tY = buffer[i + 1];
				buffer[i] = buffer[bufferO - 2 - i];
				buffer[i + 1] = buffer[bufferO - 1 - i];
				buffer[bufferO - 2 - i] = tX;
				buffer[bufferO - 1 - i] = tY;
			}
			// The return value is a byte count, two per cell; a path covering 4 cells returns 8.
			return bufferO;
		}

		// The expanded node is removed by shifting the later entries down, which keeps the
		// insertion order that breaks ties.
		for ( int i = 0; i < openCount; ++i )
			if ( openNodes[i] == aNode )
			{
				for ( int i2 = i; i2 < openCount - 1; ++i2 )
					openNodes[i2] = openNodes[i2 + 1];

				--openCount;
				break;
			}

		final int slotIndex = ( aNode >> 0x08 ) + boardCols * ( aNode & 0xFF );

		// Giving the expanded node a slot marks it as visited for the neighbour check below.
		if ( nodeSlots[slotIndex] == -1 )
			nodeSlots[slotIndex] = nodeCount++;

		final int aNodeX = aNode >> 0x08;
		final int aNodeY = aNode & 0xFF;

		for ( int i = 0x00; i < 0x04; ++i )
		{
			int dir;

			if ( !calcDir )
				dir = startDir + i;
			else
			{
				dir = lastDir + i;

				// the first step only tries the directions one and two turns from lastDir
				if ( i == 0x00 || i == 0x03 )
					continue;
			}

			// dir can reach 6 (3 + 3), so subtracting 4 once wraps it back into 0 to 3.
			if ( dir >= 0x04 )
				dir -= 0x04;

			final int cX = aNodeX + dirDx[dir];
			final int cY = aNodeY + dirDy[dir];
			// Cells off the board count as blocked, so the search never leaves the grid.
			final byte tile = cX >= 0 && cY >= 0 && cX < boardWidth && cY < boardHeight
					? tileFlags[boardWidth * cY + cX] : (byte) 3;

			if ( tile == 3 )
				continue;

			// 600 is the node budget; once that many cells have slots, the search gives up and
			// returns -1.
			if ( nodeCount >= 600 )
				return -1;

			final short cNode = (short) ( ( cX << 0x08 ) | cY );

			// Any cell that already has a slot, whether expanded or already pushed with a parent,
			// is not added again.
			if ( nodeSlots[( cNode >> 8 ) + boardCols * ( cNode & 0xFF )] != -1 )
				continue;

			boolean inOpen = false;

			for ( int j = 0x00; j < openCount; ++j )
				if ( openNodes[j] == cNode )
				{
					inOpen = true;
					break;
				}

			if ( !inOpen )
			{
				setParent( cNode, aNode );

				// g grows by the step cost of the neighbour's tile. From g 20 onto a type 1 tile,
				// for example, g becomes 28.
				final short gScore = (short) ( getGScore( aNode ) + moveCost( tile ) );
				final short hScore = heuristic( cNode );

				setGScore( cNode, gScore );
				setFScore( cNode, (short) ( gScore + hScore ) );
				pushOpen( cNode );
			}
			else
			{
				final int gScore = getGScore( aNode ) + moveCost( tile );

				if ( gScore > getGScore( cNode ) )
				{
					setParent( cNode, aNode );
					setGScore( cNode, (short)gScore );
					setFScore( cNode, (short) ( gScore + heuristic( cNode ) ) );
				}
			}
		}

		// After the first expansion, calcDir is cleared, so later nodes use the startDir ordering
		// over all four directions.
		calcDir = false;
	}
	return -1;
}

private static boolean isWalkable(int x, int y) {
	return getTile(x, y) != 3;
}

// slot of a packed node in the score arrays, assigned on first use
private static int nodeIndex(short key) {
	// Slots are handed out in order of first use, so the score arrays only need as many entries as
	// there are cells touched, which the 600-node check bounds.
	final int index = ( key >> 0x08 ) + boardCols * ( key & 0xFF );

	short s = nodeSlots[index];

	if (s == -1) {
		nodeSlots[index] = nodeCount;
		s = nodeCount++;
	}
	return s;
}

// tile type at a world position; 3 (blocked) outside the board
private static int getTile(int x, int y) {
	// World coordinates are shifted by the board origin before the bounds test.
	int x2 = x - boardOriginX;
	int y2 = y - boardOriginY;
	if (x2 >= 0 && y2 >= 0 && x2 < boardWidth && y2 < boardHeight)
		return tileFlags[boardWidth * y2 + x2];
	return 3;
}

private static void pushOpen(short node) {
	openNodes[openCount] = node;
	openCount++;
}

private static short moveCost(int tile) {
	if (tile == 0)
		return 10;
	if (tile == 1)
		return 8;
	return 12;
}

private static short heuristic(short node) {
	int dx2 = goalX - (node >> 8);
	int dy2 = goalY - (node & 0xFF);
	if (dx2 < 0)
		dx2 = -dx2;
	if (dy2 < 0)
		dy2 = -dy2;
	// This is Manhattan distance times 15. With dx = 3 and dy = -2, it gives 5 * 15 = 75.
	return (short) ((dx2 + dy2) * 15);
}

private static void setParent(short node, short parent) {
	parents[nodeIndex(node)] = parent;
}

private static void setFScore(short node, short value) {
	fScores[nodeIndex(node)] = value;
}

private static void setGScore(short node, short value) {
	gScores[nodeIndex(node)] = value;
}

private static short getGScore(short node) {
	return gScores[nodeIndex(node)];
}

// marks a tile as blocked and remembers its old type for restoreTiles
public static void blockTile(int x, int y) {
	int x2 = x - boardOriginX;
	int y2 = y - boardOriginY;
	// There are no bounds checks, so (x, y) must lie on the board, and flags must have room for
	// another pair.
	int index = flagCount << 1;
	int tileIndex = boardWidth * y2 + x2;
	short oldTile = (short) tileFlags[tileIndex];
	flags[index++] = (short) tileIndex;
	flags[index] = oldTile;
	tileFlags[tileIndex] = 3;
	flagCount++;
}

public static void blockHorizontal(int x1, int x2, int y, int gap1, int gap2) {
	short[] flagsArr = flags;
	byte[] tileArr = tileFlags;
	int minX = x1 - boardOriginX;
	int maxX = x2 - boardOriginX;
	int rowY = y - boardOriginY;
	int g1 = gap1 - boardOriginX;
	int g2 = gap2 - boardOriginX;
	if (minX > maxX) {
		int t = minX;
		minX = maxX;
		maxX = t;
	}
	// Entries are appended after the existing log, so several block calls can be undone together
	// by one restoreTiles.
	int c = flagCount << 1;
	int tileIndex = boardWidth * rowY + minX;
	int loopCount = maxX - minX + 1;
	for (int x = 0; x < loopCount; x++) {
		// Positions are skipped when the loop offset x equals g1 or g2.
		if (x != g1 && x != g2) {
			int idx = tileIndex + x;
			flagsArr[c++] = (short) idx;
			flagsArr[c++] = tileArr[idx];
			tileArr[idx] = 3;
			flagCount++;
		}
	}
}

public static void blockVertical(int y1, int y2, int x, int gap1, int gap2) {
	short[] flagsArr = flags;
	byte[] tileArr = tileFlags;
	int colX = x - boardOriginX;
	int minY = y1 - boardOriginY;
	int maxY = y2 - boardOriginY;
	int g1 = gap1 - boardOriginY;
	int g2 = gap2 - boardOriginY;
	if (minY > maxY) {
		int t = minY;
		minY = maxY;
		maxY = t;
	}
	int i = flagCount << 1;
	// Each step down one row advances tileIndex by a whole row width, whether or not that cell is
	// skipped.
	int tileIndex = boardWidth * minY + colX;
	int loopCount = maxY - minY + 1;
	for (int y = 0; y < loopCount; y++) {
		if (y != g1 && y != g2) {
			int idx = tileIndex;
			flagsArr[i++] = (short) idx;
			flagsArr[i++] = tileArr[idx];
			tileArr[idx] = 3;
			flagCount++;
			tileIndex += boardWidth;
		} else {
			tileIndex += boardWidth;
		}
	}
}

public static void blockRect(int x1, int y1, int x2, int y2) {
	short[] flagsArr = flags;
	byte[] tileArr = tileFlags;
	int minX = x1 - boardOriginX;
	int maxX = x2 - boardOriginX;
	int minY = y1 - boardOriginY;
	int maxY = y2 - boardOriginY;
	if (minX > maxX) {
		int t = minX;
		minX = maxX;
		maxX = t;
	}
	if (minY > maxY) {
		int t = minY;
		minY = maxY;
		maxY = t;
	}
	int i = flagCount << 1;
	int tileIndex = boardWidth * minY + minX;
	int rows = maxY - minY + 1;
	int cols = maxX - minX + 1;
	// Every cell in the inclusive rectangle is logged and blocked; a 2 by 3 rectangle adds 6
	// pairs.
	for (int y = 0; y < rows; y++) {
		for (int x = 0; x < cols; x++) {
			int idx = tileIndex + x;
			flagsArr[i++] = (short) idx;
			flagsArr[i++] = tileArr[idx];
			tileArr[idx] = 3;
			flagCount++;
		}
		tileIndex += boardWidth;
	}
}

public static void restoreTiles() {
	if (flagCount == 0)
		return;
	short[] flagsArr = flags;
	byte[] tileArr = tileFlags;
	// Restoring newest-first means a tile blocked twice gets its first recorded value, its
	// original type, written last.
	for (int i = flagCount; --i >= 0;) {
		int idx = i << 1;
		tileArr[flagsArr[idx]] = (byte) flagsArr[idx + 1];
	}
	flagCount = 0;
}
}

package unnamed;

import com.ea.sdk.SDKMIDlet;

import game.SceneGame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The central game controller.
 * <p>
 * GameEngine is the top-level singleton of the game. It coordinates:
 *
 * <ul>
 * <li><b>Start-up loading:</b> resources are loaded step by step in {@link #advance()},
 * with a progress bar painted until loading is done.</li>
 *
 * <li><b>Scene Management:</b> the active scene is held in currentScene and replaced
 * through {@link #requestScene(int, int)}.</li>
 *
 * <li><b>Input Handling:</b> key presses and releases are queued and applied once per frame.</li>
 *
 * <li><b>Text:</b> pooled text buffers, number formatting and multi-line layout.</li>
 *
 * <li><b>Persistence:</b> settings and game data are kept in RecordStores via
 * {@link #loadSave()}, {@link #saveGame()}, {@link #loadGame()} and {@link #saveGameData()}.</li>
 *
 * <li><b>Audio Control:</b> sound and music toggles.</li>
 * </ul>
 * </p>
 * <p>
 * This final class follows the singleton pattern with {@link #getInstance()} as the
 * access point. It implements the {@link Selectable}, {@link Pageable} and {@link Navigable}
 * interfaces.
 * </p>
 *
 */

public final class GameEngine implements Selectable, Pageable, Navigable {

    // Core engine state
    public boolean started;  // Scene painting enabled flag

    private MenuPanel currentScene;  // Currently active scene

    public boolean suspended;  // Suspended state

    // HUD system
    private Hud hud;  // HUD instance

    private boolean hudMode;  // HUD input mode flag

    // Shared screen object
    private ResourceLoader screen;

    // Audio system
    private Sound audio;  // Audio manager

    // Singleton instance
    private static GameEngine instance;  // Engine singleton

    // Loading state tracking
    private int initStep;  // Current loading step

    private int stepWidth;  // Progress bar step width

    private boolean ready;  // All assets loaded flag

    // Input state
    private int keyState;  // Current key bitmask

    private int dpadState;  // D-pad state snapshot

    private int[] keyQueue;  // Input event queue

    private int queueSize;  // Queue fill level

    // Soft key configuration
    private int softKeyLeft;  // Left soft key code

    private int softKeyRight;  // Right soft key code

    // Asset collections
    private Object[] imageSet;  // Loaded font

    private int headerValue;  // Header from /hdr resource

    private static byte[] readBuffer;  // 2600-byte read buffer

    // Layout system
    private int pageIndex;  // Text pool cycle counter

    private Layout[] textPool;  // Layout objects [10]

    private Layout activeText;  // Current text being built

    private Layout[] textBuffers;  // Layout[10] for composed texts

    private int textIndex;  // Text cycle counter

    private short[] layoutData;  // Line data of the last layout

    private Layout layoutText;  // Layout (1200 char capacity)

    private short[][] layoutCache;  // short[10][10]

    // Scene transition state
    private int pendingScene;  // Scene to transition to (-1 = none)

    private int pendingParam;  // Parameter for new scene

    // Table of [id, mask] pairs terminated by -1

    // Level management
    private int saveLevel;  // Current saved level

    private boolean musicOn;  // Music enabled flag

    private static int[] keyMap = new int[] {
        11,  4,
        12,  4,
         3,  8,
         2,  8,
         1,  8,
         5,  8,
         9, 12,
         8, 12,
        10,  8,
        14, 12,
        -1
    };

    // Menu navigation
    private int menuIndex;  // Current position in key map

    // Player data storage
    private Layout[] nameField;  // Layout[1]

    private boolean saveDirty;  // Set when game data has been saved

    // Multi-variant definition pairs
    private static short[][] pairTable = new short[][] {
        new short[] { 29, 30 },
        new short[] { 37, 38 }
    };

    // Variant selector
    private byte variant;  // 0 or 1

    /**
     * Returns the HUD manager.
     */
    public final Hud getHud() {
        return hud;
    }

    /**
     * Sets HUD input routing mode.
     */
    public final void setHudMode(boolean mode) {
        hudMode = mode;
    }

    /**
     * Returns the shared screen object.
     */
    public final ResourceLoader getScreen() {
        return screen;
    }

    /**
     * Creates the singleton GameEngine instance.
     */
    public static void init() {
        instance = new GameEngine();
    }

    /**
     * Returns the singleton instance.
     */
    public static GameEngine getInstance() {
        return instance;
    }

    private GameEngine() {
        hud = null;
        hudMode = false;
        screen = null;
        initStep = 0;
        stepWidth = 8;
        ready = false;
        started = false;
        keyQueue = new int[8];
        queueSize = 0;
        nameField = new Layout[1];
        screen = new ResourceLoader();

        // Initialize audio system
        Sound sound = Sound.getInstance();
        // Sound starts disabled.
        sound.setEnabled(false);
        sound.setScreen(screen);
        audio = sound;
    }

    /**
     * Resets loading state for re-initialization.
     */
    public final synchronized void reset() {
        // Shares the lock with paint, so a frame never sees the reset half done.
        ready = false;
        initStep = 0;
        stepWidth = 8;
        suspended = false;
    }

    /**
     * Executes one step of the start-up loading; returns true once loading is done.
     */
    private boolean advance() {
        // Each call runs a single step and returns, so the loading bar is repainted between steps.
        // The order matters: the HUD from step 4 is used in steps 6 and 8, and the settings loaded
        // in step 5 are read in steps 6 and 8.
        switch (initStep) {
            default: {
            } break;

            /**
             * Step 0: Transition to step 1.
             */
            case 0: {
                initStep++;
            } break;

            /**
             * Step 1: Load sounds.
             */
            case 1: {
                audio.load(0);
                audio.load(1);
                audio.load(2);
                audio.load(3);

                new Random();
                initStep++;
            } break;

            /**
             * Step 2: Graphics set-up.
             */
            case 2: {
                CodeOps.initGraphics(screen);
                initStep++;
            } break;

            /**
             * Step 3: Load tables.
             */
            case 3: {
                CodeOps.loadTables(screen);
                CodeOps.loadCommon(screen);
                initStep++;
            } break;

            /**
             * Step 4: Create HUD instance.
             */
            case 4: {
                hud = new Hud();
                initStep++;
            } break;

            /**
             * Step 5: Create the name buffer, load settings and set up text layout.
             */
            case 5: {
                for (int i = 0; i < 1; i++) {
                    Layout name = new Layout(8);
                    name.setLength(8);
                    for (int j = 0; j != 8; j++) {
                        name.setCharAt(j, ' ');
                    }
                    nameField[i] = name;
                }
                // loadSave writes into nameField[0], so the buffer must exist first. It also sets
                // saveLevel, which step 6 reads.
                loadSave();
                initLayout();
                initStep++;
            } break;

            /**
             * Step 6: Load the header, the font and the "More Games" data, and create the text pool.
             */
            case 6: {
                // readBuffer exists only while resources are read. It is nulled and collected
                // afterwards, so the 2600 bytes are not kept during play. readResource must only
                // be called while it is set.
                readBuffer = new byte[2600];
                headerValue = ItemFactory.readHeader(readResource("/hdr"));

                // With no stored level this gives -1, and loading uses 0 instead. setLevel
                // overwrites saveLevel, so the raw value is written back afterwards; step 8 tests
                // it for -1.
                int storedId = ItemFactory.resolveSet(0 + saveLevel);
                int introId = storedId;
                if (introId < 0) introId = 0;

                // Load image and font
                imageSet = new Object[1];
                Image[] imgBuffer = new Image[1];
                String imgPath = "/" + ItemFactory.folderName(introId);

                try {
                    // If the image fails to load, the slot stays null and createFont receives
                    // null.
                    imgBuffer[0] = ItemFactory.loadImage(imgPath + "small_black.png");
                } catch (IOException ex) {
                    // Ignored
                }

                byte[] fontData = readResource(imgPath + "small_font.rff");
                imageSet[0] = ItemFactory.createFont(imgBuffer[0], fontData);
                readBuffer = null;
                pauseFrame();
                setLevel(introId);

                // Keep the unclamped value
                saveLevel = storedId;

                // The same font is used for all five HUD slots
                hud.setFonts(new Object[] {
                        imageSet[0], imageSet[0], imageSet[0], imageSet[0], imageSet[0]
                        });

                // Load "More Games" data
                readBuffer = new byte[2600];
                byte[] moreGamesData = readResource("/moregames");
                hud.setMoreGames(moreGamesData);

                readBuffer = null;
                pauseFrame();

                // Initialize Layout pool (lazy initialization)
                if (textPool == null) {
                    textPool = new Layout[10];
                    for (int i = 0; i < 10; i++) {
                        textPool[i] = new Layout();
                    }
                }

                initStep++;
            } break;

            /**
             * Step 7: Pre-allocate text buffer array.
             */
            case 7: {
                textBuffers = new Layout[10];
                for (int i = 0; i < 10; i++) {
                    textBuffers[i] = new Layout(1200);
                }
                initStep++;
            } break;

            /**
             * Step 8: Request the first scene (parameter 4 when no level is stored, else 5).
             */
            case 8: {
                int initialLevel = 0x05;
                if (saveLevel == -1) initialLevel = 0x04;

                // The request is only queued; update applies it once loading is done.
                requestScene(1, initialLevel);
                hud.setFlags(0x80);
                initStep++;
            } break;

            /**
             * Step 9: Loading complete.
             */
            case 9: {
                ready = true;  // Loading complete
                initStep++;
            } break;
        }
        return ready;
    }

    /**
     * Main game update loop called each frame.
     */
    public final void update(int elapsed) { 
        GameEngine self = this;

        // Queue entries are masks from keyBit, positive for a press and negative for a release.
        // Releases are applied before presses, so a release and a press of the same key in one
        // frame leave the bit set until the end of update.
        int[] queue = self.keyQueue;
        int i = self.queueSize - 1;
        for ( ; i >= 0; i--) {
            if (queue[i] < 0) {
                self.keyState &= ~(-queue[i]);

                // Reset D-pad state when directional keys released
                if ( (-queue[i]) == (1 << 17) 
                        ||  (-queue[i]) == (1 << 18) 
                        ||  (-queue[i]) == (1 << 19)) 
                    self.dpadState = 0;
                }
        }

        // Apply key presses
        i = self.queueSize - 1;
        for (; i >= 0; i--) {
            if (queue[i] > 0) {
                self.keyState |= queue[i];

                // Track directional key state
                if (queue[i] == (1 << 19)) {
                    self.dpadState = 4;
                } else if (queue[i] == (1 << 18)) {
                    self.dpadState = self.softKeyLeft;
                } else if (queue[i] == (1 << 17)) {
                    self.dpadState = self.softKeyRight;
                }
            }
        }

        int releasedBits = 0;
        int j = 1;
        for (; j <= 18; j++) {
            int k = 0;
            for (; k < self.queueSize; k++) {
                if (queue[k] < 0) {
                    releasedBits |= -queue[k];

                } else if (releasedBits == (1 << j)) {
                    if (queue[k] > 0) {
                        releasedBits &= ~queue[k];
                    }
                }
                // Every entry is zeroed on this first pass, so the queue is empty before queueSize
                // is reset below.
                queue[k] = 0;
            }
        }

        self.queueSize = 0;
        int delta = elapsed;
        // The value passed to the scene's update is capped at 100.
        if (elapsed > 100) {
            delta = 100;
        }

        // Process asset loading if not ready
        boolean loaded = self.ready || self.advance();

        // One loading step runs per frame until advance reports done. Until then input is consumed
        // but no scene runs. The first scene, queued in step 8, is applied on the frame advance
        // returns true.
        if (loaded) {
            // Handle pending scene transitions
            if (self.pendingScene != -1) {
                int nextScene = self.pendingScene;
                int sceneParam = self.pendingParam;
                if (self.currentScene != null) {
                    // The old scene is destroyed and dropped, and pauseFrame collects garbage,
                    // before the new scene is built. The two are never both held here.
                    self.currentScene.refresh();  // Cleanup current scene
                }
                self.currentScene = null;
                pauseFrame();
                switch (nextScene) {
                default:
                case 0:
                    break;
                case 1:
                    self.currentScene = new TapInput(self);
                    break;
                case 2:
                    self.currentScene = new SceneGame(self);
                    break;
                }
                self.currentScene.setItemCount(sceneParam);
                // Keys held across the switch are cleared so the new scene starts with no input.
                self.keyState = 0;
                self.resetDpad();
                self.pendingScene = -1;
                self.pendingParam = -1;
            }

            // Update active scene
            if (self.currentScene != null && self.currentScene != null) {
                int keyCodeSend = 0;
                // A d-pad value of 4 is passed to the scene once and then cleared. If a soft key
                // is itself 4, the value stays latched until a directional key is released.
                if (self.dpadState == 4) {
                    if (self.softKeyLeft != 4 && self.softKeyRight != 4) {
                        keyCodeSend = 4;
                        self.dpadState = 0;
                    }
                }

                self.currentScene.onKeyPress(self.keyState, keyCodeSend | self.dpadState);
                self.currentScene.setSelection(delta);
            }
        }

        // Clear state for next frame
        // Bits released this frame are cleared from keyState only after the scene has handled
        // input. So a key pressed and released within one frame is still seen as held for exactly
        // one frame.
        clearKeyBits(releasedBits);
    }

    public static void quit() {
        SDKMIDlet.c();
    }

    /**
     * Clears input state and pauses the current scene.
     */
    public final void pause() {
        resetDpad();
        keyState = 0;
        if (currentScene != null) {
            currentScene.reset();
        }
        suspended = true;
    }

    /**
     * Clears input state and leaves the suspended state.
     */
    public final void resume() {
        resetDpad();
        keyState = 0;  // Clear input state
        queueSize = 0;
        suspended = false;
    }

    /**
     * Renders the current game frame, or the loading bar while loading.
     */
    public final synchronized void paint(CodeWriter surface) {
        // Resetting here restarts the composite text cycle every frame; beginText hands out buffer
        // 1 first.
        textIndex = 0;
        if (!ready) {
            surface.setColor(9777686); 
            surface.fillRect(0, 0, 128, 128);
            surface.setColor(13614005); 
            surface.fillRect(32, 59, 64, 10);

            surface.setColor(0);

            // Each finished step widens the bar by stepWidth pixels. For example, initStep 5 gives
            // 32 px and initStep 9 fills all 64. At initStep 0 the width is -8.
            surface.fillRect(32, 59, (initStep - 1) * stepWidth, 10);
            return;
        }

        ItemFactory.beginPaint(surface);

        // Render current scene if active
        if (currentScene != null && started) {
            currentScene.paintContent(surface);
        }

        return;
    }

    /**
     * Maps a key flag to the internal key mask.
     */
    private static int keyBit(int keyFlag) {
        switch (keyFlag) {
            case 1:      return 8192;
            case 2:      return 16384;
            case 4:      return 32768;
            case 8:      return 65536;
            case 16:     return 4096;
            case 32:     return 131072;
            case 64:     return 262144;
            case 128:    return 1;
            case 256:    return 2;
            case 512:    return 4;
            case 1024:   return 8;
            case 2048:   return 16;
            case 4096:   return 32;
            case 8192:   return 64;
            case 16384:  return 128;
            case 32768:  return 256;
            case 65536:  return 512;
            case 131072: return 2048;
            case 262144: return 1024;
            case 524288: return 524288;
            default: return 0;
        }
    }

    public final void pressKey(int keyFlag) {
        if (hudMode) {
            hud.keyPressed(keyFlag);
            return;
        }

        // Keys with no mapping give 0 and are dropped. At most 8 events are queued per frame and
        // later ones are lost. In HUD mode presses go straight to the HUD, while releases are
        // still queued.
        int mask = keyBit(keyFlag);
        if (mask != 0 && queueSize < keyQueue.length) {
            keyQueue[queueSize++] = mask;
        }
    }

    public final void releaseKey(int keyFlag) {
        int mask = keyBit(keyFlag);
        if (mask != 0 && queueSize < keyQueue.length) {
            keyQueue[queueSize++] = -mask;
        }
    }

    public final void clearKeyBits(int bits) { 
        // Same as keyState &= ~bits.
        keyState &= (bits ^ 0xffffffff);
    }

    public final void clearKeyState() {
        keyState = 0;
    }

    public final void resetDpad() {
        dpadState = 0;
        // Also drops the 1 << 19 bit, whose press sets dpadState to 4.
        clearKeyBits(0x80000);
    }

    public final void setSoftKeys(int left, int right) {
        if (left != softKeyLeft) {
            softKeyLeft = left;
        }
        if (right != softKeyRight) {
            softKeyRight = right;
        }
    }

    public final int getSoftKeyLeft() {
        return softKeyLeft;
    }

    public final int getSoftKeyRight() {
        return softKeyRight;
    }

    /**
     * Converts soft key bit flags to internal key codes.
     */
    private static final int mapKeyCode(int softKey) {
        if (softKey == 0) return -1;
        if (softKey == 1) return 9; 
        if (softKey == 2) return 10; 
        if (softKey == 4) return 11; 
        if (softKey == 8) return 12; 
        if (softKey == 16) return 13; 
        if (softKey == 32) return 15; 
        if (softKey == 64) return 16; 
        if (softKey == 128) return 17;
        if (softKey == 256) return 1;
        if (softKey == 512) return 2;
        return -1;
    }

    public final int getHeaderValue() {
        return headerValue;
    }

    public final void setLevel(int level) {
        saveLevel = level;
        ItemFactory.selectSet(level);

        ItemFactory.loadSet(1);
        ItemFactory.loadSet(2);
    }

    /**
     * Reads a resource file into a byte array.
     */ 
    private byte[] readResource(String path) {
        InputStream inputstream = null;
        byte data[] = null;
        int total = 0;
        int count = -1;
        try {
            if ((inputstream = getClass().getResourceAsStream(path)) != null) {
                // At most readBuffer.length bytes are returned: once the buffer is full the
                // requested length becomes 0 and the loop stops. A missing resource or a read
                // error returns null.
                for (count = inputstream.read(readBuffer); count > 0; count = inputstream.read(readBuffer, total, readBuffer.length - total)) {
                    total += count;
                }

                data = new byte[total];
                System.arraycopy(readBuffer, 0, data, 0, total);
            }
        } catch (IOException ioexception) {
        }
        try {
            if (inputstream != null) {
                inputstream.close();
            }
        } catch (IOException closeexception) {
        }
        return data;
    }

    /**
     * Draws the text with the given id.
     */
    public final void drawIcon(int id, int x, int y, int anchor) {
        if (id != -1) {
            drawText(allocText(id), x, y, anchor);
        }
    }

    /**
     * Draws a Layout at the specified position; anchor bit 2 centres it vertically using the font metrics.
     */
    public final void drawText(Layout text, int x, int y, int anchor) {
        if (text != null) {
            ItemFactory.setFont(imageSet[0]);
            if ((anchor & 2) != 0) {
                y -= (ItemFactory.fontHeight() - ItemFactory.fontBaseline()) >> 1;
                anchor &= ~2;
            }
            ItemFactory.drawString(text, x, y, anchor);
        }
    }

    /**
     * Fetches the text with the given id into the next Layout of the text pool.
     */
    public final Layout allocText(int id) {
        if (id < -2) {
            return null;
        }

        // Results come from a ring of 10 Layouts, so a returned Layout is overwritten by the tenth
        // following call and must not be kept longer. Ids -2 to 3 come from the system texts of
        // the current folder; ids below -2 give null.
        Layout result = textPool[pageIndex];

        pageIndex = (pageIndex + 1) % 10;

        if (id <= 3) {
            return ItemFactory.getSystemText(ItemFactory.currentFolder(), id, result);
        }

        return ItemFactory.getText(id, result);
    }

    /**
     * Calculates the pixel width of the text with the given id.
     */
    public final int measureIcon(int id) {
        ItemFactory.setFont(imageSet[0]);
        return ItemFactory.stringWidth(allocText(id));
    }

    /**
     * Calculates the pixel width of a text string.
     */
    public final int measureString(Layout text) {
        ItemFactory.setFont(imageSet[0]);
        return ItemFactory.stringWidth(text);
    }

    /**
     * Begins constructing a composite text using the text buffer pool.
     */
    public final Layout beginText() {
        // Composite texts cycle through 10 buffers of 1200 chars. A text is reused after ten more
        // beginText calls.
        textIndex++;
        if (textIndex >= 10) {
            textIndex = 0;
        }
        activeText = textBuffers[textIndex];
        activeText.setLength(0);
        return activeText;
    }

    /**
     * Appends the text with the given id to the current composite text.
     */
    public final void appendIcon(int id) {
        activeText.append(allocText(id));
    }

    /**
     * Appends a string to the current composite text.
     */
    public final void appendString(String str) {
        Layout target = activeText;

        int len = str.length();
        int strStart = target.length();
        target.setLength(strStart + len);

        int i = 0;
        for (; i != len; i++) {
            target.setCharAt(strStart + i, str.charAt(i));
        }
    }

    /**
     * Appends an integer as decimal text to the current composite text.
     */
    public final void appendInt(int value) {
        Layout buf;
        int strStart = (buf = activeText).length();
        int remaining = value;

        // Zero is handled apart because the digit loop prints nothing until the first nonzero
        // digit. For example, 305 skips divisors down to 1000 and then writes 3, 0, 5. -42 writes
        // '-' first and then 42.
        if (remaining == 0) {
            buf.setLength(strStart + 1);
            buf.setCharAt(strStart, '0'); 
            return;
        }

        if (remaining < 0) {
            buf.setLength(strStart + 1);
            buf.setCharAt(strStart++, '-');
            remaining = -remaining;
        }

        boolean leadingZero = false;
        int divisor = 1000000000;

        // Convert number to digits, skipping leading zeros
        for (; divisor > 0; divisor /= 10) {
            int digit = remaining / divisor;

            if (digit != 0 || leadingZero) {
                leadingZero = true;
                buf.setLength(strStart + 1);
                buf.setCharAt(strStart++, (char)(digit + '0'));
            }

            remaining -= digit * divisor;
        }
    }

    /**
     * Appends a signed integer, formatted through text 6, to the current composite text.
     */
    public final void appendSignedInt(int value) {
        // The number is built in its own buffer and formatted through text 6, with the sign
        // written outside the formatted text. For example, -1500 appends '-' and then text 6
        // formatted with "1500". textIndex and activeText are restored so the caller keeps
        // appending to its own text.
        int savedIndex = textIndex;
        Layout savedActive = activeText;
        Layout intSb = beginText();

        appendInt(Math.abs(value));
        Layout combined = allocText(6).format(intSb);

        if (value < 0) {
            savedActive.appendString("-");
        }

        savedActive.append(combined);

        activeText = savedActive;
        textIndex = savedIndex;
    }

    /**
     * Initializes the text layout system for multi-line formatting.
     */
    private void initLayout() {
        layoutData = new short[255];
        layoutData[0] = 0;
        layoutCache = new short[10][10];
        for (int i = 0; i < 10; i++) {
            layoutCache[i][0] = 0;
        }
        layoutText = new Layout(1200);
        layoutText.setLength(0);
    }

    /**
     * Processes text for multi-line rendering with word wrapping.
     */ 
    public final int layoutIcon(int textId, int maxWidth, int align) {
        ItemFactory.setFont(imageSet[0]);

        if (textId == -1) {
            return 0;
        }
        layoutText.setLength(0);
        // The text is copied so later allocText calls cannot overwrite what is laid out. Lines are
        // wrapped to 124 pixels.
        layoutText.appendString(allocText(textId).toString());

        // Text 40 gets the MIDlet version filled in
        if (textId == 0x28) {
            Layout tmp = new Layout(1200);
            tmp.append(layoutText);
            Layout version = tmp.formatString(SDKMIDlet.a("MIDlet-Version"));
            layoutText.setLength(0);
            layoutText.append(version);
        }

        // layoutData[0] holds the number of line entries that follow from index 1; drawLayout and
        // drawLayoutClipped read it.
        ItemFactory.wrapText(layoutText, layoutData, align, (short)124);
        return layoutData[0];
    }

    /**
     * Processes a Layout for multi-line rendering.
     */
    public final int layoutString(Layout str, int align) {
        ItemFactory.setFont(imageSet[0]);

        if (str == null) {
            return 0;
        }
        layoutText.setLength(0);
        layoutText.append(str);
        ItemFactory.wrapText(layoutText, layoutData, align, (short)124);
        return layoutData[0];
    }

    /**
     * Returns the first layout data entry of the last processed text.
     */
    public final int getLayoutWidth() {
        return layoutData[0];
    }

    /**
     * Renders the previously laid-out text.
     */
    public final void drawLayout(int ox, int oy, int align) {
        ItemFactory.setFont(imageSet[0]);
        ItemFactory.drawLines(layoutText, layoutData, 1, layoutData[0], ox, oy, align);
    }

    /**
     * Renders a range of the previously laid-out text.
     */
    public final void drawLayoutClipped(int x, int y, int firstLine, int maxLines) { 
        ItemFactory.setFont(imageSet[0]);

        // firstLine is the first line to draw and maxLines the most lines. For example, 12 lines with
        // firstLine 8 and maxLines 6 draws 4 lines starting at entry 9.
        int lineCount = Math.min(layoutData[0] - firstLine, maxLines);

        ItemFactory.drawLines(layoutText, layoutData, firstLine + 1, lineCount, x, y, 0x14);
    }

    /**
     * Runs the garbage collector, yields and sleeps for 15ms.
     */
    public static final void pauseFrame() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(15L);
        } catch (InterruptedException interruptedexception) { }
    }

    /**
     * Returns the current SceneGame instance if active.
     */
    private SceneGame getSceneGame() {
        // currentScene must not be null here.
        if (currentScene.isBusy()) {
            return (SceneGame) currentScene;
        }
        return null;
    }

    /**
     * Requests a transition to scene 1 with no parameter.
     */
    public final void requestMain() {
        requestScene(1, -1);    
    }

    /**
     * Requests a scene transition to the specified scene with parameter.
     */
    public final void requestScene(int scene, int param) {
        pendingScene = scene;
        pendingParam = param;    
    }

    public final void playMusic() {
        if (musicOn) {
            audio.play();
        }
    }

    public static void paintFooter(CodeWriter surface) {
        CodeOps.setColor(surface, 69);
        surface.fillRect(0, 118, 128, 10);
    }

    /**
     * Renders soft key labels for the current menu screen.
     */
    public final void paintSoftKeys(CodeWriter surface) {
        // mapKeyCode gives -1 for soft key values without a label, and that side is skipped. When
        // both are -1, nothing is drawn, not even the footer.
        int leftLabel = mapKeyCode(softKeyRight);
        int rightLabel = mapKeyCode(softKeyLeft);
        if (leftLabel >= 0 || rightLabel >= 0) {
            CodeOps.setColor(surface, 69);
            surface.fillRect(0, 118, 128, 10);

            // Labels are skipped while the game scene asks for it
            SceneGame scenegame;
            if ((scenegame = getSceneGame()) != null && scenegame.isMessageOpening()) {
                return;
            }

            // Render left soft key
            if (leftLabel >= 0) {
                // The label area is at least 25 px plus padding. For example, a 30 px label gives
                // leftEnd = 37 and centre (11 + 37) / 2 = 24. The label is drawn at y 123 with anchor
                // 3, inside the footer band from y 118 to 127.
                int leftEnd = Math.max(25, measureIcon(leftLabel)) + 11 - 4;
                int leftCenter = (11 + leftEnd) >> 1;
                CodeOps.drawSprite(surface, 59, 0, leftEnd, 128);
                CodeOps.drawSprite(surface, 57, 0, 11, 128);
                paintClipped(surface, 13, 128, leftEnd - 11 - 4);
                drawIcon(leftLabel, leftCenter, 123, 3);
            }

            // Render right soft key
            if (rightLabel >= 0) {
                // For example, a 30 px label gives rightStart = 91 and centre (91 + 117) / 2 = 104.
                int rightStart = 117 - Math.max(25, measureIcon(rightLabel)) + 4;
                int rightCenter = (rightStart + 117) >> 1;
                CodeOps.drawSprite(surface, 59, 0, 117, 128);
                CodeOps.drawSprite(surface, 57, 0, rightStart, 128);
                paintClipped(surface, rightStart + 2, 128, 117 - rightStart - 4);
                drawIcon(rightLabel, rightCenter, 123, 3);
            }
        }
    }

    /**
     * Helper method for rendering soft keys with clipping.
     */
    private static void paintClipped(CodeWriter surface, int x, int y, int width) {
        // The clip is narrowed to the strip from x to x + width so image 58 is cut there. The previous
        // clip is then restored.
        int clipX = surface.graphics.getClipX();
        int clipY = surface.graphics.getClipY();
        int clipWidth = surface.graphics.getClipWidth();
        int clipHeight = surface.graphics.getClipHeight();
        surface.setClip(x, clipY, width, clipHeight);
        CodeOps.drawSprite(surface, 58, 0, x, 128);
        surface.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void resetMenu() {
        menuIndex = 0;    
    }

    public final boolean handleKey(int keyBits) {
        return processKeys(keyBits, null, null, 0);
    }

    /**
     * Loads up to two table entries whose mask matches, trying each up to four times;
     * returns true once the end of the table is reached.
     */
    private boolean processKeys(int keyBits, int unusedArray1[], int unusedArray2[], int unusedValue) {
        int loadedCount = 0;
        // Resumes at menuIndex and loads at most two matching entries per call, so the work is
        // spread over calls. Each load is tried up to four times with a pauseFrame between tries.
        // Returns true once the -1 terminator is reached, and menuIndex stays there until
        // resetMenu.
        int entry = menuIndex;
        for (; keyMap[entry << 1] != -1 && loadedCount < 2; entry++) {
            if ((keyMap[(entry << 1) + 1] & keyBits) != 0) {
                int attempts = 1;
                while ((CodeOps.loadImage(screen, keyMap[entry << 1], null, 0))  == false && attempts < 4) { 
                    attempts++;
                    pauseFrame();
                }
                loadedCount++;
            }
        }
        menuIndex = entry;
        if (keyMap[entry << 1] == -1) {
            return true;
        }
        return false;
    }

    public final void pageRequest(int keyBit) {
        GameEngine gameengine = this;
        // Restarts from the first entry and loops until every matching entry has been tried.
        gameengine.menuIndex = 0;
        while (!gameengine.processKeys(keyBit, null, null, 0)) {
        }
    }

    /**
     * Releases the table entries whose mask matches, in all four banks.
     */
    public static void flashKeys(int keyBits, int extra) {
        int i = 0;
        for (; keyMap[i << 1] != -1; i++) {
            if ((keyMap[(i << 1) + 1] & keyBits) != 0) {
                int imageId = keyMap[i << 1];
                // The entry is unloaded in all four banks, and bank 0 is selected again
                // afterwards.
                for (int k = 0; k < 4; k++) {
                    CodeOps.setBank(k);
                    CodeOps.unloadImage(imageId);
                }
            }
        }
        CodeOps.setBank(0);
        pauseFrame();
    }

    /**
     * Initializes a menu data structure at given array index.
     */
    public static void initMenu(short menu[], int title) {
        initMenuRows(menu, title, -1);
    }

    /**
     * Initializes a menu data structure with a visible row limit.
     */
    public static void initMenuRows(short menu[], int title, int rowLimit) {
        // Array layout: [0] item count, [1] the given value, [2] selected index, [3] first visible
        // row, [4] visible row limit or -1 for none, items from [5]. The array needs 5 slots plus
        // one per item.
        menu[1] = (short)title;
        menu[2] = 0;
        menu[3] = 0;
        menu[4] = (short)rowLimit;
        menu[0] = 0;
    }

    /**
     * Adds a menu item to the list.
     */
    public static void addMenuItem(short menu[], int itemId) {
        int count = menu[0];
        menu[count + 5] = (short)itemId;
        menu[0]++;
    }

    /**
     * Handles menu navigation input and scrolling.
     */
    public final boolean navigateMenu(short menu[], int keybits) {
        short itemCount = menu[0];
        short oldSelection = menu[2];
        // Mask 0x2004 moves up and 0x4100 moves down, both wrapping. The keys are consumed so each
        // acts once. At least one item is needed, as the count is a divisor. For example, 5 items
        // with selection 0 and up gives (0 + 5 - 1) % 5 = 4.
        if ((keybits & 0x2004) != 0) {
            clearKeyBits(0x2004);
            menu[2] = (short)(((oldSelection + itemCount) - 1) % itemCount);
        }
        if ((keybits & 0x4100) != 0) {
            clearKeyBits(0x4100);
            menu[2] = (short)((oldSelection + 1) % itemCount);
        }
        if (menu[4] != -1) {
            // Keeps the selection inside the visible window. For example, limit 3 and selection 4
            // put the first visible row at 2. Returns true only when the selection changed.
            if (menu[2] - menu[3] >= menu[4]) {
                menu[3] = (short)((menu[2] - menu[4]) + 1);
            } else if (menu[2] < menu[3]) {
                menu[3] = menu[2];
            }
        }
        if (menu[2] != oldSelection) {
            return true;
        }
        return false;
    }

    /**
     * Limits the number of visible menu rows to maximum of 10.
     */
    public static void clampMenuRows(short menu[]) {
        // The row limit is the item count, at most 10.
        menu[4] = (short)Math.min(10, menu[0]);
    }

    public final int getLevel() {
        return saveLevel;
    }

    /**
     * Resets all save data to default values.
     */
    private void resetSave() {
        musicOn = true;
        saveLevel = -1;
        saveDirty = false;
    }

    /**
     * Loads settings from RecordStore.
     */
    private void loadSave() {
        RecordStore recordstore = null;
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        try {
            // Settings record: int 2, int 1, music flag, level byte, 8 name chars padded with
            // spaces, dirty flag. Any other version pair resets defaults and rewrites the record.
            // A missing store sets defaults without writing. Other errors leave the fields as they
            // were.
            recordstore = RecordStore.openRecordStore("sim3mset", false);
            byte record[] = recordstore.getRecord(1);
            bytearrayinputstream = new ByteArrayInputStream(record);
            datainputstream = new DataInputStream(bytearrayinputstream);
            int versionMajor = datainputstream.readInt();
            int versionMinor = datainputstream.readInt();
            if (versionMajor == 2 && versionMinor == 1) {
                musicOn = datainputstream.readBoolean();
                saveLevel = datainputstream.readByte();
                boolean nameEnded = false;
                Layout name = nameField[0];
                // The name ends at the first space; characters after it are read but dropped. With
                // no space all 8 are kept.
                for (int l = 0; l < 8; l++) {
                    char nameChar = datainputstream.readChar();
                    if (nameChar == ' ') {
                        nameEnded = true;
                        continue;
                    }
                    if (!nameEnded) {
                        name.setLength(l + 1);
                        name.setCharAt(l, nameChar);
                    }
                }
                if (!nameEnded) {
                    name.setLength(8);
                }
                saveDirty = datainputstream.readBoolean();
            } else {
                resetSave();
                saveGame();
            }
        } catch (RecordStoreNotFoundException recordstorenotfoundexception) {
            resetSave();
        } catch (Exception exception) {
        }
        try {
            datainputstream.close();
            bytearrayinputstream.close();
            if (recordstore != null) {
                recordstore.closeRecordStore();
            }
        } catch (Exception exception1) {
        }
    }

    /**
     * Saves game settings.
     */
    public final boolean saveGame() {
        try {
            // The store is deleted first, so the record is normally added afresh as record 1.
            // Returns true only if writing and closing both succeeded.
            RecordStore.deleteRecordStore("sim3mset");
        } catch (Exception exception) {
        }
        boolean failed = false;
        RecordStore recordstore = null;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            dataoutputstream.writeInt(2);
            dataoutputstream.writeInt(1);
            dataoutputstream.writeBoolean(musicOn);
            // Written as one byte, so levels must fit in -128 to 127. The -1 for no level reads
            // back as -1 through readByte.
            dataoutputstream.writeByte(saveLevel);
            Layout name = nameField[0];
            for (int l = 0; l != 8; l++) {
                char nameChar = ' ';
                if (l < name.length()) {
                    nameChar = name.charAt(l);
                }
                dataoutputstream.writeChar(nameChar);
            }

            dataoutputstream.writeBoolean(saveDirty);
            byte bytes[] = bytearrayoutputstream.toByteArray();
            recordstore = RecordStore.openRecordStore("sim3mset", true);
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(bytes, 0, bytes.length);
            } else {
                recordstore.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception exception1) {
            failed = true;
        }
        try {
            dataoutputstream.close();
            bytearrayoutputstream.close();
            recordstore.closeRecordStore();
        } catch (Exception exception2) {
            failed = true;
        }
        if (!failed) {
            return true;
        }
        return false;
    }

    /**
     * Resets game scene state to initial values.
     */ 
    private void resetScene() {
        SceneGame scenegame;
        if ((scenegame = getSceneGame()) != null) {
            scenegame.resetGameState();
        }
    }

    /**
     * Loads game data from RecordStore into the game scene.
     */
    public final void loadGame() {
        RecordStore recordstore = null;
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        try {
            // Only the version int 2 is checked here; the scene reads the rest. A wrong version or
            // any error resets the scene data and writes a fresh record.
            recordstore = RecordStore.openRecordStore("sim3mdat", false);
            byte record[] = recordstore.getRecord(1);
            bytearrayinputstream = new ByteArrayInputStream(record);
            datainputstream = new DataInputStream(bytearrayinputstream);
            int version = datainputstream.readInt();
            if (version == 2) {
                SceneGame scenegame;
                if ((scenegame = getSceneGame()) != null) {
                    scenegame.loadState(datainputstream);
                }
            } else {
                resetScene();
                saveGameData();
            }
        } catch (Exception exception) {
            resetScene();
            saveGameData();
        }
        try {
            datainputstream.close();
            bytearrayinputstream.close();
            if (recordstore != null) {
                recordstore.closeRecordStore();
            }
        } catch (Exception exception1) {
        }
    }

    /**
     * Saves the game scene's data.
     */
    public final boolean saveGameData() {
        String storeName = "sim3mdat";
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception exception) {
        }

        // Marks the settings dirty and rewrites them first, so the flag is stored even if the data
        // write fails.
        saveDirty = true;
        saveGame();

        boolean failed = false;
        RecordStore recordstore = null;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            // Without a game scene the record holds only the version int.
            dataoutputstream.writeInt(2);
            SceneGame scenegame;
            if ((scenegame = getSceneGame()) != null) {
                scenegame.saveState(dataoutputstream);
            }
            byte bytes[] = bytearrayoutputstream.toByteArray();
            recordstore = RecordStore.openRecordStore(storeName, true);
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(bytes, 0, bytes.length);
            } else {
                recordstore.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception exception1) {
            failed = true;
        }
        try {
            dataoutputstream.close();
            bytearrayoutputstream.close();
            if (recordstore != null) {
                recordstore.closeRecordStore();
            }
        } catch (Exception exception2) {
            failed = true;
        }
        if (!failed) {
            return true;
        }
        return false;
    }

    public static void deleteGameData() {
        try {
            RecordStore.deleteRecordStore("sim3mdat");
        } catch (Exception exception) {
        }
    }

    public final void clearDirty() {
        saveDirty = false;    
    }

    /**
     * Returns the toggle state for sound/music menu items.
     */
    public final int getToggleCode(int itemId) {
        // Item 35 shows the sound state and 36 the music state: 38 when on, 39 when off. Other
        // items give -1.
        if (itemId == 35) {
            if (audio.isEnabled()) {
                return 38;
            }
            return 39;
        }
        if (itemId == 36) {
            if (musicOn) {
                return 38;
            }
            return 39;
        }
        return -1;
    }

    public final boolean isSaveDirty() {
        return saveDirty;
    }

    public final void toggleSound() {
        // Only turning sound on plays sound 0. Unlike music, the sound state is not written to the
        // settings record.
        audio.setEnabled(!audio.isEnabled());
        if (audio.isEnabled()) {
            audio.playSound(0);
        }
    }

    public final void setAudioState(int soundId) {
        audio.playSound(soundId);    
    }

    public final void toggleMusic() {
        musicOn = !musicOn;
        if (musicOn) {
            playMusic();
        }
        // The music state is persisted at once.
        saveGame();
    }

    public final byte getVariant() {
        return variant;
    }

    public final void setVariant(byte newVariant) {
        variant = newVariant;
    }

    public final void toggleVariant() {
        // getVariantCode indexes the two-row pairTable with variant, so it must stay 0 or 1, also
        // when set through setVariant.
        variant = variant != 0 ? (byte)0 : (byte)1;
    }

    public final short getVariantCode() {
        return pairTable[variant][0];
    }

    public final Layout getNameField() {
        return nameField[0];
    }

    public final int getNameLength() {
        return nameField[0].length();    
    }

    public final void clearName() {
        nameField[0].setLength(0);    
    }

    public final void setNameChar(int index, char nameChar) {
        nameField[0].setCharAt(index, nameChar);    
    }

    public final void insertNameChar(int index, char nameChar) {
        Layout name = nameField[0];
        int oldLength = name.length();
        name.setLength(name.length() + 1);
        // Shifts characters right from the end down to index; index may range from 0 to the current
        // length.
        for (int k = oldLength; k > index; k--) {
            name.setCharAt(k, name.charAt(k - 1));
        }
        name.setCharAt(index, nameChar);
    }

    public final void removeNameChar(int index) {
        Layout name = nameField[0];
        int lastIndex = name.length() - 1;
        // Shifts characters left over position index, which must be below the length, then shortens
        // the name by one.
        while (index != lastIndex) {
            int next = index + 1;
            name.setCharAt(index, name.charAt(next));
            index = next;
        }
        name.setCharAt(index, ' ');
        name.setLength(lastIndex);
    }

}

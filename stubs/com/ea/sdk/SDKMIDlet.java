/*
 * STAND-IN for com.ea.sdk.SDKMIDlet, the maker's SDK MIDlet, which can't be had.
 * It starts the game engine and drives it from a GameCanvas: each frame update(ms), then paint
 * into the canvas's persistent 128x128 buffer. Keys become the engine's key flags.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import unnamed.CodeWriter;
import unnamed.GameEngine;

public class SDKMIDlet extends MIDlet {

    private static SDKMIDlet midlet;

    private Driver driver;

    /**
     * Gives an application property, or "" when it is not set.
     */
    public static String a(String key) {
        String value = midlet.getAppProperty(key);
        return value != null ? value : "";
    }

    /**
     * Ends the MIDlet.
     */
    public static void c() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    protected void startApp() {
        if (driver == null) {
            midlet = this;
            GameEngine.init();
            driver = new Driver(GameEngine.getInstance());
            new Thread(driver).start();
        }
        Display.getDisplay(this).setCurrent(driver);
    }

    protected void pauseApp() {
        GameEngine.getInstance().pause();
    }

    protected void destroyApp(boolean unconditional) {
        if (driver != null) {
            driver.running = false;
        }
    }

    private static final class Driver extends GameCanvas implements Runnable {

        private final GameEngine engine;

        private final CodeWriter surface;

        volatile boolean running = true;

        Driver(GameEngine engine) {
            super(false);
            setFullScreenMode(true);
            this.engine = engine;
            surface = new CodeWriter(getGraphics());
            engine.started = true;
        }

        public void run() {
            long last = System.currentTimeMillis();
            while (running) {
                long now = System.currentTimeMillis();
                if (!engine.suspended) {
                    engine.update((int) (now - last));
                }
                last = now;
                surface.graphics.setClip(0, 0, 128, 128);
                engine.paint(surface);
                flushGraphics();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Gives the engine's flag of a key: digits only as NUM flags, the soft keys, CLEAR,
         * '*' and '#', then the game actions; 0 for other keys.
         */
        private int flag(int keyCode) {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                return 128 << (keyCode - Canvas.KEY_NUM0);
            }
            switch (keyCode) {
                case Canvas.KEY_STAR: return 131072;
                case Canvas.KEY_POUND: return 262144;
                case -6: return 32;
                case -7: return 64;
                case -8: return 524288;
            }
            switch (getGameAction(keyCode)) {
                case UP: return 1;
                case DOWN: return 2;
                case LEFT: return 4;
                case RIGHT: return 8;
                case FIRE: return 16;
            }
            return 0;
        }

        protected void keyPressed(int keyCode) {
            engine.pressKey(flag(keyCode));
        }

        protected void keyReleased(int keyCode) {
            engine.releaseKey(flag(keyCode));
        }

        protected void hideNotify() {
            engine.pause();
        }

        protected void showNotify() {
            engine.resume();
        }
    }
}

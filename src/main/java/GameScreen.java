/*
 * Runs the game loop on its own thread and hosts the current screen in a 208 by 208 area centered
 * on the display, with black borders around it. keyPressed packs keys into a shared buffer under
 * the canvas lock; run takes the latest key once per frame, passes it to the screen's onKey, calls
 * onHide as the frame update and repaints. Hiding the canvas pauses the loop, which then only
 * repaints every half second; resuming waits for fire on DialerScreen outside its menu and happens
 * on show everywhere else.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

final class GameScreen extends Canvas implements Runnable {
    private Thread gameThread = null;
    public int frameDelay = 30;
    public int frameCount = 0;
    public int screenWidth;
    public int screenHeight;
    int offsetX;
    int offsetY;
    private boolean running = true;
    public boolean paused = false;
    private long keyBits = 0L;
    private long releaseBits = 0L;

    /**
     * Sizes below 208 are raised to 208 and the offsets center the play area; on a 240 by 320
     * display offsetX = 16 and offsetY = 56.
     */
    public GameScreen() {
        setFullScreenMode(true);
        screenWidth = this.getWidth();
        if (screenWidth < 208) {
            screenWidth = 208;
        }
        screenHeight = this.getHeight();
        if (screenHeight < 208) {
            screenHeight = 208;
        }
        offsetX = screenWidth - 208 >> 1;
        offsetY = screenHeight - 208 >> 1;
    }

    public final void start() {
        Display.getDisplay(ObrSW.game).setCurrent(this);
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * The thread is not interrupted; it leaves the loop after its current iteration, which may
     * still be sleeping for up to frameDelay or 500 ms.
     */
    public final void stop() {
        running = false;
        gameThread = null;
    }

    public final void hideNotify() {
        paused = true;
        ObrSW.suspended = true;
        ObrSW.game.screen.onFocusChanged(true);
    }


    public final void resetKeys() {
        keyBits = 0L;
        releaseBits = 0L;
    }

    /**
     * On DialerScreen outside its menu, the pause set by hideNotify stays until keyPressed sees
     * fire.
     */
    public final void showNotify() {
        if (!(ObrSW.game.screen instanceof DialerScreen) || MiniGameScreen.inMenu) {
            paused = false;
            ObrSW.suspended = false;
        }
    }


    public final void run() {
        while (running) {
            try {
                // While paused the loop still repaints every 500 ms so paint can show the paused
                // body, and SplashScreen keeps getting its onHide update.
                if (ObrSW.suspended || !this.isShown() || paused) {
                    if (ObrSW.game.screen instanceof SplashScreen) {
                        ObrSW.game.screen.onHide();
                    }
                    repaint();
                    serviceRepaints();
                    Thread.sleep(500L);
                    continue;
                }

                long startTime = System.currentTimeMillis();
                // Only the newest queued key is delivered per frame; older bytes are dropped by
                // the clear. The byte cast is signed, so a stored 250 comes back as -6 and 249 as
                // -7, while digit codes 48 to 57 are unchanged.
                if (keyBits > 0L) {
                    int key;
                    // keyPressed runs on another thread, so the read and the clear hold the same
                    // lock as its write and no key comes in between.
                    synchronized (this) {
                        // the most recent key sits in the lowest byte
                        key = (byte) keyBits;
                        if (key > 200) {
                            key -= 256;
                        }
                        keyBits = 0L;
                    }
                    ObrSW.game.screen.onKey(key);
                }
                if (releaseBits > 0L) {
                    releaseBits = 0L;
                }
                ObrSW.game.screen.onHide();
                ++frameCount;
                repaint();
                serviceRepaints();
                // Frames are paced to frameDelay ms: a 12 ms frame with the default 30 sleeps 18
                // ms, and an overrun only yields.
                long elapsed = System.currentTimeMillis() - startTime;
                if (frameDelay - elapsed > 0L) {
                    Thread.sleep(frameDelay - elapsed);
                } else {
                    Thread.yield();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public final void keyPressed(int key) {
        if (!(ObrSW.game.screen instanceof DialerScreen) || MiniGameScreen.inMenu) {
            paused = false;
        }
        // Key codes 6 and 7 are handled as the soft keys -6 and -7.
        if (key == 6 || key == 7) {
            key *= -1;
        }

        // While paused every key is ignored except fire, which resumes the loop and tells the
        // screen with onFocusChanged(false).
        if (paused) {
            int action = 0;
            if (key != -6 && key != -7) {
                try {
                    action = this.getGameAction(key);
                } catch (Exception ignored) {
                }
            }
            if (action == 8) {
                paused = false;
                ObrSW.suspended = false;
                ObrSW.game.screen.onFocusChanged(false);
            }
            return;
        }

        // keys are packed one per byte into the pending buffer
        if (key < 0) {
            // Negative codes are stored as 256 + key, so -6 is kept as 250 and -7 as 249.
            key = 256 + key;
        }
        synchronized (this) {
            keyBits = keyBits << 8 | key;
        }
    }

    /**
     * MIDP throws for key codes with no game action; this returns 0 for them instead, which
     * callers treat as no action.
     */
    public final int getGameAction(int key) {
        try {
            return super.getGameAction(key);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public final void keyReleased(int key) {
        if (key < 0) {
            key = 256 + key;
        }
        releaseBits = releaseBits << 8 | key;
    }

    /**
     * Reports at least 208 so the play area always fits vertically, matching the constructor's
     * clamp.
     */
    public final int getHeight() {
        if (super.getHeight() < 208) {
            return 208;
        }
        return super.getHeight();
    }

    /**
     * The screen is drawn in play-area coordinates, with its paused body over the game layer; then
     * the margins outside the 208 square are filled black (left, right, top and bottom), plus one
     * extra row just below the play area, which the clip height of screenHeight + 1 allows.
     */
    public final void paint(Graphics g) {
        g.translate(offsetX, offsetY);
        g.setClip(0, 0, 208, 208);
        try {
            ObrSW.game.screen.drawOverlay(g);
            if (paused) {
                ObrSW.game.screen.drawBody(g);
            }
        } catch (Exception ignored) {
        }
        g.translate(-offsetX, -offsetY);
        g.setClip(0, 0, screenWidth, screenHeight + 1);
        g.setColor(0);
        g.fillRect(0, 0, offsetX, screenHeight);
        g.fillRect(screenWidth - offsetX, 0, offsetX, screenHeight);
        g.fillRect(offsetX, 0, 208, screenHeight - 208 >> 1);
        g.fillRect(offsetX, screenHeight - (screenHeight - 208 >> 1), 208, screenHeight - 208 >> 1);
        g.fillRect(0, 208 + offsetY, 208 + offsetX, 1);
    }
}

/*
 * Full-screen canvas and its game-loop thread. Each frame run hands the newest buffered key press
 * to the current scene, updates the scene, draws and sleeps to hold about frameDelay ms. While
 * paused, hidden or not shown, it only redraws every 200 ms and pauses sound. The game draws in a
 * fixed 240x320 area centred on the screen, with black margins. Key presses arrive on the system
 * thread and are passed to the loop through pendingKeys.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class GameCanvasView extends GameCanvas
    implements Runnable
{

    private Thread thread;
    public int frameDelay;
    public int frameCount;
    public int screenWidth;
    public int screenHeight;
    int offsetX;
    int offsetY;
    private boolean running;
    public boolean hidden;
    private long pendingKeys;
    private long pendingReleases;

    public GameCanvasView()
    {
        super(false);
        thread = null;
        frameDelay = 30;
        frameCount = 0;
        running = true;
        hidden = false;
        pendingKeys = 0L;
        pendingReleases = 0L;
        setFullScreenMode(true);
        // Screens smaller than 240x320 are treated as that size, so the offsets are never
        // negative.
        screenWidth = super.getWidth();
        if (screenWidth < GameView.CANVAS_WIDTH)
            screenWidth = GameView.CANVAS_WIDTH;
        screenHeight = super.getHeight();
        if (screenHeight < GameView.CANVAS_HEIGHT)
            screenHeight = GameView.CANVAS_HEIGHT;
        // For example, a screen 360 pixels wide gives offsetX = (360-240)>>1 = 60.
        offsetX = screenWidth - GameView.CANVAS_WIDTH >> 1;
        offsetY = screenHeight - GameView.CANVAS_HEIGHT >> 1;
    }

    public final void start()
    {
        Display.getDisplay(ObrSW.instance).setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    public final void stop()
    {
        // Clearing running ends run's loop after its current pass; the thread is not interrupted.
        running = false;
        thread = null;
    }

    public final void hideNotify()
    {
        hidden = true;
        ObrSW.paused = true;
        ObrSW.instance.scene.onVisibilityChanged(true);
    }

    public final void resetKeys()
    {
        pendingKeys = pendingReleases = 0L;
    }

    public final void showNotify()
    {
        // When returning to a StartScreen outside the mini-game pause, the canvas stays hidden so
        // the overlay shows until keyPressed sees game action 8.
        if (!(ObrSW.instance.scene instanceof StartScreen) || MiniGameScreen.paused)
        {
            hidden = false;
            ObrSW.paused = false;
        }
    }

    public final void run()
    {
        while (running)
            try
            {
                if (ObrSW.paused || !isShown() || hidden)
                {
                    // A SplashScreen keeps updating even while the loop is paused.
                    if (ObrSW.instance.scene instanceof SplashScreen)
                        ObrSW.instance.scene.update();
                    ObrSW.instance.manager.pauseSound();
                    drawFrame(getGraphics());
                    flushGraphics();
                    Thread.sleep(200L);
                } else
                {
                    long frameStart = System.currentTimeMillis();
                    if (pendingKeys > 0L)
                    {
                        int key;
                        // keyPressed runs on another thread, so the read and the clear hold the
                        // same lock as its write and no press comes in between.
                        synchronized (this)
                        {
                            // The byte cast takes only the newest press and maps stored values 128
                            // to 255 back to negative codes. For example, soft key -6, stored as
                            // 250, is delivered as -6.
                            if ((key = (byte) pendingKeys) > 200)
                                key -= 256;
                            pendingKeys = 0L;
                        }
                        ObrSW.instance.scene.handleKey(key);
                    }
                    if (pendingReleases > 0L)
                    {
                        pendingReleases = 0L;
                    }
                    ObrSW.instance.scene.update();
                    frameCount++;
                    drawFrame(getGraphics());
                    flushGraphics();
                    long elapsed = System.currentTimeMillis() - frameStart;
                    // Sleeps for whatever is left of frameDelay, or only yields if the frame ran
                    // over.
                    if (frameDelay - elapsed > 0L)
                        Thread.sleep(frameDelay - elapsed);
                    else
                        Thread.yield();
                }
            }
            catch (Exception ignored) { }
    }

    public final void keyPressed(int keyCode)
    {
        if (!(ObrSW.instance.scene instanceof StartScreen) || MiniGameScreen.paused)
        {
            hidden = false;
        }
        // Codes 6 and 7 are negated so they reach the scene as the -6 and -7 soft-key codes the
        // screens test for.
        if (keyCode == 6 || keyCode == 7) keyCode *= -1;
        // While hidden, a press only resumes the game on game action 8; soft keys skip the lookup
        // and are dropped.
        if (hidden)
        {
            int action = 0;
            if (keyCode != -6 && keyCode != -7)
                try
                {
                    action = getGameAction(keyCode);
                }
                catch (Exception ignored)
                {
                    action = 0;
                }
            if (action == 8)
            {
                hidden = false;
                ObrSW.paused = false;
                ObrSW.instance.scene.onVisibilityChanged(false);
            }
            return;
        }
        if (keyCode < 0)
            keyCode = 256 + keyCode;
        // Each press is shifted in as one byte and run reads only the lowest byte, so only the
        // last press between two frames reaches the scene.
        synchronized (this)
        {
            pendingKeys = pendingKeys << 8 | keyCode;
        }
    }

    public final int getGameAction(int keyCode)
    {
        try
        {
            return super.getGameAction(keyCode);
        }
        catch (Exception ignored)
        {
            return 0;
        }
    }

    public final void keyReleased(int keyCode)
    {
        if (keyCode < 0)
            keyCode = 256 + keyCode;
        pendingReleases = pendingReleases << 8 | keyCode;
    }

    private void drawFrame(Graphics g)
    {
        // The scene draws in 240x320 game coordinates, and this shifts them into the centred area.
        g.translate(offsetX, offsetY);
        g.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);

        try
        {
            ObrSW.instance.scene.render(g);
            if (hidden)
                ObrSW.instance.scene.drawOverlay(g);
        }
        catch (Exception ignored) { }
        g.translate(-offsetX, -offsetY);
        g.setClip(0, 0, screenWidth, screenHeight + 1);
        g.setColor(0);
        // The four margins around the game area are filled black, plus one row just below it.
        g.fillRect(0, 0, offsetX, screenHeight);
        g.fillRect(screenWidth - offsetX, 0, offsetX, screenHeight);
        g.fillRect(offsetX, 0, GameView.CANVAS_WIDTH, screenHeight - GameView.CANVAS_HEIGHT >> 1);
        g.fillRect(offsetX, screenHeight - (screenHeight - GameView.CANVAS_HEIGHT >> 1), GameView.CANVAS_WIDTH, screenHeight - GameView.CANVAS_HEIGHT >> 1);
        g.fillRect(0, GameView.CANVAS_HEIGHT + offsetY, GameView.CANVAS_WIDTH, 1);
    }
}

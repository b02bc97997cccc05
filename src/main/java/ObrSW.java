/*
 * MIDlet entry point whose static instance gives every other class access to the shared canvas,
 * image and sound manager, font, mini-game state, settings and random source. The first startApp
 * builds all of these, enters the initial game state, loads saved data and starts the canvas loop.
 * destroyApp stops the loop, saves and releases sound.
 */
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public class ObrSW extends MIDlet
{
    public static ObrSW instance;
    public Screen scene;
    public GameView manager;
    public GameCanvasView canvas;
    public Settings storage;
    public Random random;
    public MiniGameScreen gameState;
    public BitmapFont font;
    public static boolean paused;
    public static boolean ready;
    public static boolean muted;
    public static String version = "1.0.0";

    public ObrSW()
    {
        scene = null;
        manager = null;
        canvas = null;
        storage = null;
        random = null;
        gameState = null;
        font = null;
        paused = false;
        instance = this;
        storage = new Settings();
        random = new Random(System.currentTimeMillis());
    }

    public final void startApp()
    {
        // A resume after pauseApp only clears the flag. The canvas null check keeps the shared
        // objects from being rebuilt.
        if (paused)
        {
            paused = false;
            return;
        }
        if (canvas == null)
        {
            canvas = new GameCanvasView();
            font = new BitmapFont("/1.dat");
            manager = new GameView();
            manager.clearImageCache();
            gameState = new MiniGameScreen();
            // The Screen constructor may call manager.clearImageCache and reads instance.scene, so
            // manager must exist first. Because scene is still null here, no cache clear happens
            // for this first screen.
            scene = new SplashScreen();
            gameState.enterState(20, (byte)0);
            storage.load();
            canvas.start();
            version = GameView.readProperty("MIDlet-Version");
        }
    }

    public final void pauseApp()
    {
        paused = true;
    }

    public final void destroyApp(boolean unconditional)
    {
        canvas.stop();
        try
        {
            // The pause gives the loop thread time to see running false before the state is saved.
            Thread.sleep(100L);
        }
        catch (Exception ignored) { }
        storage.save();
        instance.manager.releaseSound();
        notifyDestroyed();
    }

    public static void exitApp()
    {
        instance.destroyApp(true);
    }
}

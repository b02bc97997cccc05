import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts ObrSW the way MicroEmulator's Headless host starts it (system class loader,
 * memory record stores, the descriptor's properties), then stops the canvas loop so that a test
 * steps its frames by calling what GameCanvasView.run calls.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts a new emulator and MIDlet; each line is added to the descriptor (e.g. "More-Games: ..."). */
    static ObrSW start(String... extraDescriptorLines) throws Exception {
        System.setProperty("java.awt.headless", "true");
        ObrSW old = ObrSW.instance;
        if (old != null && !destroyed(old)) ObrSW.exitApp(); // ends in its own host
        resetStatics();
        File jad = File.createTempFile("ObrSW", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write(new String(Files.readAllBytes(Paths.get("ObrSW.jad")), "UTF-8"));
            for (String line : extraDescriptorLines) out.write(line + "\n");
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "-d", "device/240x320.xml", "ObrSW"});
        if (ObrSW.instance == old) throw new AssertionError("MIDlet not started");
        return halt();
    }

    /** Ends the MIDlet through exitApp and lets the same host (same record stores) start it anew. */
    static ObrSW restart() throws Exception {
        ObrSW old = ObrSW.instance;
        if (!destroyed(old)) ObrSW.exitApp();
        resetStatics();
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((Common) common.get(null)).initMIDlet(true);
        if (ObrSW.instance == old) throw new AssertionError("MIDlet not restarted");
        return halt();
    }

    /** Statics as a new JVM would have them: an earlier MIDlet ran in this one. */
    private static void resetStatics() {
        Settings.hasSavedGame = false;
        MiniGameScreen.paused = false;
        GameView.language = 0;
        GameView.loadedLanguage = 0;
    }

    /** Whether the MIDlet has called notifyDestroyed. */
    static boolean destroyed(ObrSW app) throws Exception {
        Field f = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(app);
    }

    private static ObrSW halt() throws Exception {
        ObrSW app = ObrSW.instance;
        app.canvas.stop();
        Thread.sleep(300); // the loop ends after its current pass
        return app;
    }

    /** One pass of GameCanvasView.run. */
    static void frame() throws Exception {
        ObrSW app = ObrSW.instance;
        GameCanvasView c = app.canvas;
        if (ObrSW.paused || !c.isShown() || c.hidden) {
            if (app.scene instanceof SplashScreen) app.scene.update();
            app.manager.pauseSound();
        } else {
            long keys = PENDING_KEYS.getLong(c);
            if (keys > 0L) {
                int i = (byte) (int) keys;
                PENDING_KEYS.setLong(c, 0L);
                app.scene.handleKey(i);
            }
            app.scene.update();
            c.frameCount++;
        }
        DRAW_FRAME.invoke(c, GET_GRAPHICS.invoke(c));
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) frame();
    }

    /** A key press on the canvas, then the frame that delivers it. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            ObrSW.instance.canvas.keyPressed(key);
            frame();
        }
    }

    /** Ages the splash timer by its three seconds, then runs a frame. */
    static void passSplashStage() throws Exception {
        SPLASH_TIMER.setLong(ObrSW.instance.scene, System.currentTimeMillis() - 3000L);
        frame();
    }

    /** From a first start to the main menu: splash, language picker, then the sound prompt. */
    static void toMainMenu(int language, boolean sound) throws Exception {
        passSplashStage();
        passSplashStage();
        for (int i = 0; i < language; i++) press(DOWN);
        press(FIRE);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        if (!(ObrSW.instance.scene instanceof MainMenuScreen)) throw new AssertionError("not at the main menu");
    }

    static Object get(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    private static final Field PENDING_KEYS;
    private static final Field SPLASH_TIMER;
    private static final Method DRAW_FRAME;
    private static final Method GET_GRAPHICS;

    static {
        try {
            PENDING_KEYS = GameCanvasView.class.getDeclaredField("pendingKeys");
            PENDING_KEYS.setAccessible(true);
            SPLASH_TIMER = SplashScreen.class.getDeclaredField("idleStartMillis");
            SPLASH_TIMER.setAccessible(true);
            DRAW_FRAME = GameCanvasView.class.getDeclaredMethod("drawFrame", javax.microedition.lcdui.Graphics.class);
            DRAW_FRAME.setAccessible(true);
            GET_GRAPHICS = GameCanvas.class.getDeclaredMethod("getGraphics");
            GET_GRAPHICS.setAccessible(true);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Emulator() {}
}

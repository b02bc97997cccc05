/*
 * Checks each main menu entry by pressing keys on a freshly started emulator and reading private
 * fields, such as selectedIndex and the sound manager's currentSound, by reflection. The menu has
 * five entries, or six when the descriptor carries a More-Games line. Submenus show as screen
 * states such as 31, 32 and 35 and return to 30. The More-Games test swaps the host for a proxy
 * that records platformRequest calls and answers whether the MIDlet must exit, then restores the
 * real host in finally. Record stores are opened directly to check what the menu saved, and
 * Emulator.restart shows which choices persist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The main menu's jobs, through keys on the running canvas. */
public class MainMenuTest {

    private static MainMenuScreen menu() {
        return (MainMenuScreen) ObrSW.instance.scene;
    }

    private static int selected() throws Exception {
        // selectedIndex is an int field, so it unboxes as Integer, unlike the byte fields read
        // elsewhere.
        return (Integer) Emulator.get(menu(), "selectedIndex");
    }

    private static int sound() throws Exception {
        // -1 means no sound is playing, as the table and options tests check.
        return (Byte) Emulator.get(ObrSW.instance.manager, "currentSound");
    }

    @Test
    public void upAndDownWrapOverFiveEntries() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(0, false);
        // UP from entry 0 wraps to the last entry.
        Emulator.press(Emulator.UP);
        assertEquals(4, selected());
        Emulator.press(Emulator.DOWN);
        assertEquals(0, selected());
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        assertEquals(2, selected());
    }

    @Test
    public void withMoreGamesSetTheMenuWrapsOverSixEntries() throws Exception {
        // The extra descriptor line adds a sixth entry at index 5.
        Emulator.start("More-Games: http://127.0.0.1/games");
        Emulator.toMainMenu(0, false);
        Emulator.press(Emulator.UP);
        assertEquals(5, selected());
        Emulator.press(Emulator.DOWN);
        assertEquals(0, selected());
    }

    @Test
    public void moreGamesHandsTheUrlToThePlatformAndExitsOnlyWhenItAsks() throws Exception {
        ObrSW app = Emulator.start("More-Games: http://127.0.0.1/games");
        Emulator.toMainMenu(0, false);
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        final List<String> requested = new ArrayList<>();
        final boolean[] mustExit = {false};
        // Only platformRequest is intercepted, and its return value tells the MIDlet whether it
        // must exit. Every other call goes to the real host.
        InvocationHandler platform = (proxy, method, args) -> {
            if (method.getName().equals("platformRequest")) {
                requested.add((String) args[0]);
                return mustExit[0];
            }
            return method.invoke(host, args);
        };
        // The proxy is installed before the press so that the MIDlet's request reaches it.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                MicroEmulator.class.getClassLoader(), new Class<?>[] {MicroEmulator.class}, platform));
        try {
            Emulator.press(Emulator.UP, Emulator.FIRE);
            assertEquals("[http://127.0.0.1/games]", requested.toString());
            assertFalse(Emulator.destroyed(app));
            // When exit is not required, the MIDlet stays alive but pauses itself.
            assertTrue(ObrSW.paused);

            // showNotify brings the canvas back, and the next FIRE repeats the request, which is
            // now answered with true.
            app.canvas.showNotify();
            mustExit[0] = true;
            Emulator.press(Emulator.FIRE);
            assertEquals(2, requested.size());
            assertTrue(Emulator.destroyed(app));
        } finally {
            // Restoring the host in finally keeps a failing assertion from leaving the proxy in
            // place for later tests.
            MIDletBridge.setMicroEmulator(host);
        }
    }

    @Test
    public void highScoresShowTheTableThenPlayOrGoBack() throws Exception {
        ObrSW app = Emulator.start();
        Emulator.toMainMenu(0, true);
        app.gameState.highScores[0][0] = "ANN";
        app.gameState.highScores[1][0] = "1200";
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(32, menu().screenState);
        // Opening the table stops the music, and going back restarts sound 0.
        assertEquals(-1, sound());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(30, menu().screenState);
        assertEquals(0, sound());

        // -6 in the table plays: a new game, as no game is saved
        Emulator.press(Emulator.DOWN, Emulator.FIRE, Emulator.SOFT_LEFT);
        assertTrue(app.scene instanceof StartScreen);
        assertEquals(20, app.gameState.coins);

        // save and quit from the pause menu, then -6 in the table asks to resume
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.FIRE);
        assertTrue(app.scene instanceof MainMenuScreen);
        assertTrue(Settings.hasSavedGame);
        Emulator.press(Emulator.DOWN, Emulator.FIRE, Emulator.SOFT_LEFT);
        assertEquals(34, menu().screenState);
    }

    @Test
    public void helpAndAboutPageForwardAndBack() throws Exception {
        Emulator.start("MIDlet-Version: 2.0.7");
        Emulator.toMainMenu(0, false);
        assertEquals("2.0.7", ObrSW.version);
        // Two DOWNs reach help, 35. SOFT_LEFT pages forward to 36, SOFT_RIGHT pages back, and
        // SOFT_LEFT twice from help returns to the menu.
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(35, menu().screenState);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(36, menu().screenState);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(35, menu().screenState);
        Emulator.press(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
        assertEquals(30, menu().screenState);
        // From entry 2, two more DOWNs reach entry 4, whose page SOFT_RIGHT closes back to 30.
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.SOFT_RIGHT);
        assertEquals(30, menu().screenState);
    }

    @Test
    public void optionsToggleSoundAndGoBack() throws Exception {
        ObrSW app = Emulator.start();
        Emulator.toMainMenu(0, false);
        Emulator.press(Emulator.UP, Emulator.FIRE);
        assertEquals(31, menu().screenState);
        // The check box image is not loaded until sound is first toggled.
        assertNull(app.manager.images[4]);
        Emulator.press(Emulator.FIRE);
        assertTrue(app.manager.soundOn);
        assertEquals(0, sound());
        assertNotNull("the check box is drawn", app.manager.images[4]);
        Emulator.press(Emulator.FIRE);
        assertFalse(app.manager.soundOn);
        assertEquals(-1, sound());
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(30, menu().screenState);
        Emulator.press(Emulator.UP, Emulator.FIRE, Emulator.SOFT_RIGHT);
        assertEquals(30, menu().screenState);
    }

    @Test
    public void languageChoiceIsSavedLoadedAndKeptAcrossARestart() throws Exception {
        ObrSW app = Emulator.start();
        Emulator.toMainMenu(0, false);
        // Options, then its third entry, opens the language list, state 40.
        Emulator.press(Emulator.UP, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(40, menu().screenState);
        assertEquals(0, GameView.language);
        // The language changes as the cursor moves, before it is confirmed.
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        assertEquals(1, GameView.language);
        // SOFT_LEFT confirms: the language is loaded and its index is written as the first byte of
        // record 1 in ObrSWLang.
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(31, menu().screenState);
        assertEquals(1, GameView.loadedLanguage);
        RecordStore store = RecordStore.openRecordStore("ObrSWLang", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();

        // restart resets the language statics to 0, so the value checked afterwards must come back
        // from the store.
        app = Emulator.restart();
        SplashScreen splash = (SplashScreen) app.scene;
        Emulator.passSplashStage();
        Emulator.passSplashStage();
        assertEquals("no picker", 4, splash.stage);
        assertEquals(1, GameView.loadedLanguage);
        // Font page 5 is loaded for the stored language.
        assertNotNull(app.font.getPage(5));
    }

    @Test
    public void exitAsksCancelsAndEndsTheMidletAfterSaving() throws Exception {
        ObrSW app = Emulator.start();
        Emulator.toMainMenu(0, false);
        // SOFT_RIGHT asks to exit, 37, and a second SOFT_RIGHT cancels.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(37, menu().screenState);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(30, menu().screenState);
        // SOFT_LEFT confirms: the game store holds one record once the MIDlet has ended.
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.SOFT_LEFT);
        assertTrue(Emulator.destroyed(app));
        RecordStore store = RecordStore.openRecordStore("ObrSWGame", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void hidingTheMenuStopsItsMusic() throws Exception {
        ObrSW app = Emulator.start();
        Emulator.toMainMenu(0, true);
        assertEquals(0, sound());
        // hideNotify both stops the menu music and pauses the app.
        app.canvas.hideNotify();
        assertEquals(-1, sound());
        assertTrue(ObrSW.paused);
    }
}

/*
 * Starts the app in the emulator and walks a first launch from the splash screen, through the
 * language choice and sound prompt, to the main menu. Frames are driven by hand, and the stored
 * language, the loaded font pages and the sound flag are checked along the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A first start in MicroEmulator: splash, language picker, sound prompt, main menu. */
public class StartTest {

    @Test
    public void firstStartPassesTheSplashPicksTheSecondLanguageAndReachesTheMainMenu() throws Exception {
        ObrSW app = Emulator.start();
        assertEquals("1.0.0", ObrSW.version);
        SplashScreen splash = (SplashScreen) app.scene;
        long begin = System.currentTimeMillis(), stage2 = 0L;
        // Frames run every 30 ms for up to 10 s, and the first time stage 2 is seen is recorded to
        // time that stage.
        while (splash.stage != 3 && System.currentTimeMillis() - begin < 10000L) {
            Emulator.frame();
            if (splash.stage == 2 && stage2 == 0L) stage2 = System.currentTimeMillis();
            Thread.sleep(30);
        }
        assertEquals(3, splash.stage);
        // the timer restarts when stage 2 begins, shortly before this loop sees it
        assertTrue("stage 2 lasts 3 s", System.currentTimeMillis() - stage2 >= 2900L);

        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameView.language);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, splash.stage);
        // Opening with false throws if the store does not exist, so this also checks that the
        // choice was saved; its first byte holds index 1.
        RecordStore store = RecordStore.openRecordStore("ObrSWLang", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
        assertEquals(1, GameView.loadedLanguage);
        assertNotNull(app.font.getPage(98));
        // The chosen language's font has 99 pages, indexed 0 to 98, so page 98 is its last.
        assertEquals(99, ((byte[][]) Emulator.get(app.font, "pageData")).length);

        // The left soft key answers the sound prompt with sound on and opens the main menu at
        // state 30.
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(app.scene instanceof MainMenuScreen);
        assertTrue(app.manager.soundOn);
        assertEquals(30, ((MainMenuScreen) app.scene).screenState);
    }
}

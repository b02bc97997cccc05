/*
 * Plays the wheel with keys on the headless canvas through the Game helpers. A new game waits in
 * screen state 20 with 20 coins, FIRE spins, and each result moves to its own state before the
 * game settles back at the wheel. Most tests turn on the key-sequence override, after which digit
 * keys and '*' force a result, so score, coins and the bonus can be checked with exact numbers.
 * loseAllCoins, shared with AfterGameTest, leaves a game at 0 coins in state 23 with 22800 points.
 * The last tests cover the pause menu, a host pause and the override itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The wheel and its results: StartScreen driving MiniGameScreen. */
public class GameTest {

    @Test
    public void aNewGameStartsAtTheWheelWithTwentyCoins() throws Exception {
        MiniGameScreen game = Game.newGame();
        assertTrue(ObrSW.instance.scene instanceof StartScreen);
        assertEquals(20, game.screenState);
        assertEquals(20, game.coins);
        assertEquals(0, game.score);
        assertFalse(game.hasBonus);
    }

    @Test
    public void fireSpinsWithTheMarkersStrengthAndTakesACoinWhenTheWheelStops() throws Exception {
        MiniGameScreen game = Game.newGame();
        assertEquals(1, Game.intField("power")); // the frame that entered the game moved it
        // FIRE spins with the marker's strength, and that strength also selects the canvas frame
        // delay from frameDelays.
        Emulator.press(Emulator.FIRE);
        assertEquals(21, game.screenState);
        assertEquals(SpinWheel.frameDelays[1], ObrSW.instance.canvas.frameDelay);
        Game.until(() -> game.screenState != 21);
        // The wheel has stopped in state 25, but the coin is not yet taken, and the delay is back
        // to 30.
        assertEquals(25, game.screenState);
        assertEquals(20, game.coins);
        assertEquals(30, ObrSW.instance.canvas.frameDelay);
        // One more frame takes the coin and moves on to the result.
        Emulator.frame();
        assertEquals(19, game.coins);
        SpinWheel wheel = (SpinWheel) Game.get("wheel");
        assertEquals(SpinWheel.spinLengths[1], wheel.rotation);
        // segment wheelOffsets[28 - 26/2] = 2: memory with a prize of 500
        assertEquals(15, game.screenState);
        // The 500 is held as pending points and is not yet in the score.
        assertEquals(500, game.pendingPoints);
    }

    @Test
    public void extraSpinResultsAddCoins() throws Exception {
        MiniGameScreen game = Game.newGame();
        Game.override();
        // Coins are checked once the forced state is reached, so the result's coins are already
        // counted.
        Game.force('0');
        assertEquals(4, game.screenState);
        assertEquals(21, game.coins);
        Game.backAtTheWheel();
        Game.force('8');
        assertEquals(5, game.screenState);
        assertEquals(23, game.coins);
        Game.backAtTheWheel();
        assertEquals(0, game.score);
    }

    @Test
    public void theBonusDoublesTheNextWinAndASecondOneGivesACoin() throws Exception {
        MiniGameScreen game = Game.newGame();
        Game.override();
        Game.force('7');
        assertEquals(6, game.screenState);
        assertTrue(game.hasBonus);
        Game.backAtTheWheel();
        Game.force('7');
        // A second bonus while one is held gives a coin instead: two spins take 20 down to 18, and
        // the bonus adds 1.
        assertEquals(18 + 1, game.coins);
        assertTrue(game.hasBonus);
        Game.backAtTheWheel();

        Game.force('6'); // dice
        Game.intro();
        int won = 0;
        // Each of the three dice slots is rolled with FIRE and is worth its value × slot number ×
        // 100, and DOWN moves to the next slot. Rolls 3, 5 and 2 give 300 + 1000 + 600 = 1900.
        for (int slot = 1; slot <= 3; slot++) {
            final int rolled = slot - 1;
            Emulator.press(Emulator.FIRE);
            Game.until(() -> Game.bytes("slotValues")[rolled] > 0);
            won += Game.bytes("slotValues")[slot - 1] * slot * 100;
            if (slot < 3) Emulator.press(Emulator.DOWN);
        }
        Game.backAtTheWheel();
        // The held bonus doubles the round, so 1900 would score 3800, and the bonus is then used
        // up.
        assertEquals(2 * won, game.score);
        assertFalse(game.hasBonus);
    }

    @Test
    public void aLostSpinWinsNothing() throws Exception {
        MiniGameScreen game = Game.newGame();
        Game.override();
        // '2' forces the lost result, state 8, and only the spin's coin is taken.
        Game.force('2');
        assertEquals(8, game.screenState);
        Game.backAtTheWheel();
        assertEquals(19, game.coins);
        assertEquals(0, game.score);
    }

    /** With the override: '9' takes the coins down to one, then a lost spin takes the last. */
    static void loseAllCoins(MiniGameScreen game) throws Exception {
        if (!game.useOverride) Game.override(); // it stays on until the MIDlet ends
        // 19 presses take 20 coins down to 1 and add 19 × 1200 = 22800. At one coin '9' still adds
        // points but keeps the coin, so the lost spin is what empties the purse.
        for (int i = 0; i < 19; i++) Emulator.press('9');
        assertEquals(1, game.coins);
        Game.force('2');
        // State 23 is reached at 0 coins. What follows depends on the score against the table.
        Game.until(() -> game.screenState == 23);
        assertEquals(0, game.coins);
    }

    @Test
    public void withNoCoinsLeftTheGameEndsInNameEntryWhenTheScoreQualifies() throws Exception {
        MiniGameScreen game = Game.newGame();
        loseAllCoins(game);
        Game.until(() -> game.screenState != 23);
        assertEquals(24, game.screenState);
        assertTrue(game.textBox != null);
        assertFalse(Settings.hasSavedGame);
    }

    @Test
    public void withNoCoinsLeftALowScoreGoesToTheTrophyOffer() throws Exception {
        MiniGameScreen game = Game.newGame();
        // Ten entries of 90000 leave no place for 22800, so the game goes straight to the trophy
        // offer with the score as its value.
        for (int i = 0; i < 10; i++) {
            game.highScores[0][i] = "TOP";
            game.highScores[1][i] = "90000";
        }
        loseAllCoins(game);
        Game.until(() -> !(ObrSW.instance.scene instanceof StartScreen));
        assertTrue(ObrSW.instance.scene instanceof SlotMenuScreen);
        assertEquals(40, (byte) (Byte) Emulator.get(ObrSW.instance.scene, "mode"));
        assertEquals(19 * 1200, (int) (Integer) Emulator.get(ObrSW.instance.scene, "newItemValue"));
    }

    @Test
    public void pauseMenuTogglesSoundRefusesSavingOutsideTheWheelResumesAndQuits() throws Exception {
        MiniGameScreen game = Game.newGame();
        // SOFT_RIGHT pauses. FIRE on the first entry turns sound on, and SOFT_LEFT turns it off.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(MiniGameScreen.paused);
        Emulator.press(Emulator.FIRE);
        assertTrue(ObrSW.instance.manager.soundOn);
        Emulator.press(Emulator.SOFT_LEFT);
        assertFalse(ObrSW.instance.manager.soundOn);
        Emulator.press(Emulator.UP, Emulator.FIRE); // entry 3, wrapping up from 0: resume
        assertFalse(MiniGameScreen.paused);

        Game.override();
        Game.force('4'); // the ladder
        Game.intro();
        // Save and quit is refused outside the wheel: menuHighlight 43 marks it, and the game
        // stays paused.
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.FIRE);
        assertEquals(43, game.menuHighlight);
        assertTrue(MiniGameScreen.paused);
        assertTrue(ObrSW.instance.scene instanceof StartScreen);
        // SOFT_RIGHT closes the menu and resets the highlight to -1.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse(MiniGameScreen.paused);
        assertEquals(-1, game.menuHighlight);

        Emulator.press(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE); // quit
        assertTrue(ObrSW.instance.scene instanceof MainMenuScreen);
        assertFalse(Settings.hasSavedGame);
        // Quitting leaves the game in state 23 and saves nothing.
        assertEquals(23, game.screenState);
    }

    @Test
    public void aHostPauseShowsTheOverlayUntilFireResumes() throws Exception {
        MiniGameScreen game = Game.newGame();
        // Sound is forced on so that the spin starts the music player.
        ObrSW.instance.manager.soundOn = true;
        Emulator.press(Emulator.FIRE);
        assertEquals(21, game.screenState);
        javax.microedition.media.Player music = (javax.microedition.media.Player) Emulator.get(ObrSW.instance.manager, "player");
        assertEquals(javax.microedition.media.Player.STARTED, music.getState());
        GameCanvasView canvas = ObrSW.instance.canvas;
        // hideNotify drops the player to PREFETCHED, and the frames that follow leave the wheel
        // unmoved.
        canvas.hideNotify();
        assertEquals(javax.microedition.media.Player.PREFETCHED, music.getState());
        SpinWheel wheel = (SpinWheel) Game.get("wheel");
        int rotation = wheel.rotation;
        Emulator.frames(5);
        assertEquals(rotation, wheel.rotation);
        // showNotify alone keeps the overlay up. LEFT and even SOFT_RIGHT neither resume nor open
        // the pause menu; only FIRE resumes.
        canvas.showNotify();
        assertTrue(canvas.hidden);
        Emulator.press(Emulator.LEFT, Emulator.SOFT_RIGHT);
        assertTrue(canvas.hidden);
        assertFalse(MiniGameScreen.paused);
        Emulator.press(Emulator.FIRE);
        assertFalse(canvas.hidden);
        assertFalse(ObrSW.paused);
        assertEquals(javax.microedition.media.Player.STARTED, music.getState());
        assertEquals("the resuming FIRE is not a key for the game", rotation + 1, wheel.rotation);
    }

    @Test
    public void theKeySequenceTurnsTheOverrideOnForNineAndStar() throws Exception {
        MiniGameScreen game = Game.newGame();
        // Before the sequence, '9' changes nothing.
        Emulator.press('9');
        assertEquals(0, game.score);
        Game.override();
        assertTrue(game.useOverride);
        Emulator.press('9');
        assertEquals(19, game.coins);
        assertEquals(1200, game.score);
        // LEFT is not a result key and leaves the wheel in state 20.
        Emulator.press(Emulator.LEFT);
        assertEquals(20, game.screenState);
        for (int i = 0; i < 18; i++) Emulator.press('9');
        assertEquals(1, game.coins);
        // At one coin '9' still adds 1200 but keeps the coin.
        Emulator.press('9');
        assertEquals(1, game.coins);
        assertEquals(20 * 1200, game.score);

        // '*' forces memory with two cards already down, worth 250.
        Game.force(Game.STAR);
        assertEquals(15, game.screenState);
        assertEquals(250, game.pendingPoints);
        int down = 0;
        for (byte card : Game.bytes("cardValues")) if (card < 0) down++;
        assertEquals(2, down);
        assertEquals(14, Game.intField("matchCount"));
    }
}

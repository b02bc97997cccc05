/*
 * Drives the end of a game through the headless emulator. nameEntry spends every coin with the
 * override and waits for screen state 24, where the name box takes keys. The tests then follow the
 * SlotMenuScreen that opens in mode 40 for the trophy offer and in mode 41 for the collection.
 * They read that screen's private fields through Emulator.get, and savedGame opens the ObrSWGame
 * record store to see what was written. savedGameAtTheMenu builds a game with a known score, coins
 * and bonus and saves it from the pause menu, so the last two tests can check that continuing, or
 * a restart of the same host, restores it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Name entry, the trophy offer and collection, saving and continuing a game. */
public class AfterGameTest {

    /**
     * There are 19 presses of '9' at 1200 each, and the final lost spin adds nothing, so the tests
     * compare against 22800.
     */
    private static final int SCORE = 19 * 1200; // what GameTest.loseAllCoins leaves

    private static SlotMenuScreen slots() {
        // The cast throws ClassCastException unless the game has already handed control to the
        // slot screen, which fails the test at once.
        return (SlotMenuScreen) ObrSW.instance.scene;
    }

    private static int mode() throws Exception {
        // The field is a byte in the screen, so the boxed Byte is unboxed and widened to int for
        // assertEquals.
        return (Byte) Emulator.get(slots(), "mode");
    }

    private static int cursor() throws Exception {
        return (Byte) Emulator.get(slots(), "cursor");
    }

    private static byte[] savedGame() throws Exception {
        // With create set to false this throws if nothing was ever saved, and only record 1 is
        // read.
        RecordStore store = RecordStore.openRecordStore("ObrSWGame", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** A game that ends with SCORE, at name entry. */
    private static MiniGameScreen nameEntry() throws Exception {
        MiniGameScreen game = Game.newGame();
        // Names go in row 0 and scores as strings in row 1, so 22800 falls between 30000 and 20000
        // and belongs at index 1.
        game.highScores[0][0] = "ANN";
        game.highScores[1][0] = "30000";
        game.highScores[0][1] = "BOB";
        game.highScores[1][1] = "20000";
        GameTest.loseAllCoins(game);
        // Game.until fails after 2000 frames if name entry is never reached.
        Game.until(() -> game.screenState == 24);
        return game;
    }

    @Test
    public void nameEntryTakesMultiTapLettersAndRecordsTheScoreInOrder() throws Exception {
        MiniGameScreen game = nameEntry();
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("a blank name is refused", 24, game.screenState);
        // Three taps on '5' in one window make the single letter L, as the later LBD check shows.
        Emulator.press('5', '5', '5');
        Emulator.frames(10); // the 250 ms multi-tap window closes
        // Two taps on '2' make B, and '3' is a different key, so it starts D at once without
        // waiting for a window to close.
        Emulator.press('2', '2', '3');
        assertEquals("LBD", game.textBox.getText());
        Emulator.press('*');
        assertEquals("LB", game.textBox.getText());
        // With a non-empty name the entry is accepted and the slot screen opens in offer mode 40.
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(ObrSW.instance.scene instanceof SlotMenuScreen);
        assertEquals(40, mode());
        // LB is inserted at index 1 and BOB moves down to 2. Unused entries are empty strings.
        assertArrayEquals(new String[] {"ANN", "LB", "BOB", "", "", "", "", "", "", ""}, game.highScores[0]);
        assertEquals(String.valueOf(SCORE), game.highScores[1][1]);
        assertEquals("20000", game.highScores[1][2]);
        // The record is read as UTF-8 text, so only the presence of the name is checked, not its
        // layout.
        assertTrue("saved", new String(savedGame(), "UTF-8").contains("LB"));

        Emulator.press(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT); // skip the trophy, to the menu
        // DOWN then FIRE on the main menu opens the high score table, screen state 32.
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(32, ((MainMenuScreen) ObrSW.instance.scene).screenState);
    }

    @Test
    public void theTrophyOfferAddsTheTrophyToTheFirstEmptySlotOrSkipsIt() throws Exception {
        MiniGameScreen game = nameEntry();
        // Only slot 0 holds a trophy, so the offer must land in slot 1.
        game.slotFlags[0] = 4;
        game.slotScores[0] = 28000;
        // Any single letter is enough to leave name entry.
        Emulator.press('2', Emulator.SOFT_LEFT);
        int type = (Byte) Emulator.get(slots(), "newItemType");
        assertTrue("under 25000: type 9 to 11", type >= 9 && type <= 11);
        // SOFT_LEFT accepts the offer and switches the screen to the collection, mode 41.
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(41, mode());
        assertEquals(type, game.slotFlags[1]);
        assertEquals(SCORE, game.slotScores[1]);
        byte[] record = savedGame();
        // The record ends with 24 five-byte slot entries, and slot 1's type is the first byte of
        // the second entry. For a 200-byte record that is index 200 - 120 + 5 = 85.
        assertEquals("trophies end the save record", type, record[record.length - 24 * 5 + 5]);

        Emulator.press(Emulator.SOFT_RIGHT); // to the menu; a new game, lost, and the offer skipped
        Emulator.press(Emulator.FIRE);
        // The override is still on, so loseAllCoins skips the key sequence and only spends coins.
        GameTest.loseAllCoins(game);
        Game.until(() -> game.screenState == 24);
        Emulator.frames(10); // the box is reused: its last letter's 250 ms window closes first
        // '2' gives a name, SOFT_LEFT accepts it, and SOFT_RIGHT declines the trophy.
        Emulator.press('2', Emulator.SOFT_LEFT, Emulator.SOFT_RIGHT);
        assertEquals(41, mode());
        // -1 marks an empty slot, so declining leaves slot 2 untouched.
        assertEquals(-1, game.slotFlags[2]);
    }

    @Test
    public void withAllSlotsFullTheFirstLowestTrophyMakesRoomAtTheEnd() throws Exception {
        MiniGameScreen game = nameEntry();
        // Types 0 to 7 repeat over all 24 slots, each with its index as score, so no slot is
        // empty.
        for (int i = 0; i < 24; i++) {
            game.slotFlags[i] = (byte) (i % 8);
            game.slotScores[i] = i;
        }
        Emulator.press('2', Emulator.SOFT_LEFT);
        int type = (Byte) Emulator.get(slots(), "newItemType");
        Emulator.press(Emulator.SOFT_LEFT);
        // slot 7 held the first type 7, the lowest trophy: the rest moved up one
        assertEquals(6, game.slotFlags[6]);
        // The entry that was in slot 8 (type 0, score 8) now sits in slot 7.
        assertEquals(0, game.slotFlags[7]);
        assertEquals(8, game.slotScores[7]);
        // The new trophy takes the last slot, which the shift freed.
        assertEquals(type, game.slotFlags[23]);
        assertEquals(SCORE, game.slotScores[23]);
    }

    @Test
    public void theCollectionMovesOntoTrophiesRemovesOneAndGoesBack() throws Exception {
        ObrSW app = Emulator.start();
        Emulator.toMainMenu(0, false);
        byte[] flags = {3, 5, 7, 0, 2};
        System.arraycopy(flags, 0, app.gameState.slotFlags, 0, flags.length);
        // UP twice from entry 0 wraps to entry 3 of five, which opens the collection.
        Emulator.press(Emulator.UP, Emulator.UP, Emulator.FIRE);
        assertEquals(41, mode());
        // DOWN adds 4 to the cursor. A second DOWN would reach slot 8, which is empty, so the
        // cursor stays on 4.
        Emulator.press(Emulator.DOWN);
        assertEquals(4, cursor());
        Emulator.press(Emulator.DOWN);
        assertEquals("slot 8 is empty", 4, cursor());
        // RIGHT from the last filled slot also leaves the cursor where it is.
        Emulator.press(Emulator.RIGHT);
        assertEquals(4, cursor());
        // UP goes back to 0, then RIGHT goes to 1, the type 5 trophy.
        Emulator.press(Emulator.UP, Emulator.RIGHT);
        assertEquals(1, cursor());
        // '*' removes the trophy under the cursor. Later trophies shift down, -1 fills the freed
        // end, and the cursor returns to 0.
        Emulator.press('*');
        assertEquals(0, cursor());
        assertArrayEquals(new byte[] {3, 7, 0, 2, -1}, java.util.Arrays.copyOf(app.gameState.slotFlags, 5));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(app.scene instanceof MainMenuScreen);
        Emulator.press(Emulator.UP, Emulator.UP, Emulator.FIRE, Emulator.SOFT_LEFT);
        assertTrue("no saved game: a new one", app.scene instanceof StartScreen);
    }

    /** A new game: a memory pair for 500, a held bonus and 1200 from '9'; then save and quit. */
    private static MiniGameScreen savedGameAtTheMenu() throws Exception {
        MiniGameScreen game = Game.newGame();
        Emulator.press(Emulator.FIRE);
        // The first spin's fixed strength lands on memory, state 15, as GameTest shows.
        Game.until(() -> game.screenState == 15);
        Game.intro();
        byte[] cards = Game.bytes("cardValues");
        int a = 0, b = 1;
        // Walks b over the 16 cards and moves a on when b runs out, skipping -2 values. If cards 0
        // and 3 match first, it stops at a = 0, b = 3.
        while (cards[b] != cards[a] || cards[a] == -2) {
            b++;
            if (b == 16) { a++; b = a + 1; }
        }
        Game.pick(a);
        Game.pick(b);
        Game.backAtTheWheel();
        Game.override();
        // '7' forces the bonus, which is held for a later win.
        Game.force('7');
        Game.backAtTheWheel();
        // '9' adds 1200 and takes a coin. That gives 500 + 1200 = 1700 points, and three spins
        // from 20 coins leave 17.
        Emulator.press('9');
        assertEquals(1700, game.score);
        assertEquals(17, game.coins);
        // SOFT_RIGHT pauses, and DOWN then FIRE picks save and quit.
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.FIRE);
        assertTrue(ObrSW.instance.scene instanceof MainMenuScreen);
        assertTrue(Settings.hasSavedGame);
        return game;
    }

    @Test
    public void playAfterSaveAndQuitContinuesOrStartsAnew() throws Exception {
        MiniGameScreen game = savedGameAtTheMenu();
        // The board is cloned so the later check compares against the board as saved, not the live
        // array.
        byte[] board = Game.bytes("cardValues").clone();
        // With a saved game, play opens the continue prompt, state 34.
        Emulator.press(Emulator.FIRE);
        assertEquals(34, ((MainMenuScreen) ObrSW.instance.scene).screenState);
        // SOFT_LEFT continues: state, score, coins, bonus and board come back, and the saved flag
        // is cleared.
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(ObrSW.instance.scene instanceof StartScreen);
        assertEquals(20, game.screenState);
        assertEquals(1700, game.score);
        assertEquals(17, game.coins);
        assertTrue(game.hasBonus);
        assertArrayEquals(board, Game.bytes("cardValues"));
        assertFalse(Settings.hasSavedGame);

        Emulator.press(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.FIRE); // save and quit again
        // FIRE reaches the prompt again, and SOFT_RIGHT refuses to continue, so a new game starts
        // with 20 coins and no bonus.
        Emulator.press(Emulator.FIRE, Emulator.SOFT_RIGHT);
        assertEquals(0, game.score);
        assertEquals(20, game.coins);
        assertFalse(game.hasBonus);
    }

    @Test
    public void scoresTrophiesAndTheSavedGameSurviveARestart() throws Exception {
        MiniGameScreen game = savedGameAtTheMenu();
        byte[] board = Game.bytes("cardValues").clone();
        // These changes come after the save and reach the store only through the save on exit.
        game.highScores[0][0] = "ZED";
        game.highScores[1][0] = "4200";
        game.slotFlags[0] = 2;
        game.slotScores[0] = 31000;
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.SOFT_LEFT); // exit, which saves

        // restart keeps the host's memory record stores, so only what was written survives into
        // the new MIDlet.
        ObrSW app = Emulator.restart();
        game = app.gameState;
        assertEquals("ZED", game.highScores[0][0]);
        assertEquals("4200", game.highScores[1][0]);
        assertEquals(2, game.slotFlags[0]);
        assertEquals(31000, game.slotScores[0]);
        assertTrue(Settings.hasSavedGame);
        // Two splash stages pass with no picker, because a language is already stored.
        Emulator.passSplashStage();
        Emulator.passSplashStage();
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.FIRE, Emulator.SOFT_LEFT); // sound off, play, continue
        assertTrue(app.scene instanceof StartScreen);
        assertEquals(1700, game.score);
        assertEquals(17, game.coins);
        assertTrue(game.hasBonus);
        assertArrayEquals(board, Game.bytes("cardValues"));
    }
}

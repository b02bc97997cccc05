/*
 * Drives each mini-game through the emulator and checks what it pays once play returns to the
 * wheel. The memory tests reach their game by spinning the wheel; the later tests call
 * Game.override() and Game.force with a key to jump straight to a mini-game, assert the screen
 * state it lands on, and skip its intro with Game.intro(). They then read internal fields and
 * arrays by name and pick tiles or press keys. In the card arrays a negative value marks a
 * face-down card and a positive one a face-up card, and the helpers search those arrays by that
 * sign.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each mini-game to its payout and back to the wheel. */
public class MiniGamesTest {

    /** The first spin of a new game (strength 1) lands on memory with a prize of 500. */
    private static MiniGameScreen memory() throws Exception {
        // One fire press spins the wheel; waiting for screen state 15 lets the spin land before
        // the intro is skipped.
        MiniGameScreen game = Game.newGame();
        Emulator.press(Emulator.FIRE);
        Game.until(() -> game.screenState == 15);
        Game.intro();
        return game;
    }

    /**
     * Finds the index other than card that holds the same value, which is its matching card while
     * both face the same way.
     */
    private static int partner(byte[] cards, int card) {
        for (int i = 0; i < 16; i++) if (i != card && cards[i] == cards[card]) return i;
        throw new AssertionError("no partner");
    }

    /**
     * While card is itself still face down, this skips its partner, because the partner holds the
     * same negative value.
     */
    private static int other(byte[] cards, int card) {
        for (int i = 0; i < 16; i++) if (cards[i] < 0 && cards[i] != cards[card]) return i;
        throw new AssertionError("no other card");
    }

    /**
     * Matches the exact value, so a negative value finds the first face-down card of that face.
     */
    private static int first(byte[] cards, int value) {
        for (int i = 0; i < 16; i++) if (cards[i] == value) return i;
        throw new AssertionError("no card " + value);
    }

    @Test
    public void memoryTurnsAMismatchBackAndPaysThePrizeForAPair() throws Exception {
        MiniGameScreen game = memory();
        byte[] cards = Game.bytes("cardValues");
        int a = first(cards, -1);
        int b = other(cards, a);
        // Picking a 1 and a card of another value is a mismatch; once secondPick returns to -1
        // both are face down again and matchedPairs reads 1.
        Game.pick(a);
        Game.pick(b);
        assertTrue(cards[a] > 0 && cards[b] > 0);
        Game.until(() -> game.secondPick == -1);
        assertTrue("turned back", cards[a] < 0 && cards[b] < 0);
        assertEquals(1, game.matchedPairs);

        // cards[a] is negative again here, so partner finds the other face-down 1; that pair pays
        // the prize of 500 and leaves 19 coins.
        int pair = partner(cards, a);
        Game.pick(a);
        Game.pick(pair);
        Game.backAtTheWheel();
        assertEquals(500, game.score);
        assertEquals(19, game.coins);
    }

    @Test
    public void memoryPairOfTwosGivesTwoCoinsInsteadOfPoints() throws Exception {
        MiniGameScreen game = memory();
        byte[] cards = Game.bytes("cardValues");
        // A pair of twos adds 2 coins to the 19 left after the spin and no points.
        int a = first(cards, -2);
        int b = partner(cards, a);
        Game.pick(a);
        Game.pick(b);
        Game.backAtTheWheel();
        assertEquals(0, game.score);
        assertEquals(21, game.coins);
    }

    @Test
    public void eightMismatchesEndTheMemoryRoundWithNothingWon() throws Exception {
        MiniGameScreen game = memory();
        byte[] cards = Game.bytes("cardValues");
        // Each miss waits for secondPick to reset, so the next search sees both cards turned back;
        // the eighth miss moves the round to screen state 20.
        for (int miss = 0; miss < 8; miss++) {
            int a = first(cards, -1);
            int b = other(cards, a); // before a is turned up, so never a's partner
            Game.pick(a);
            Game.pick(b);
            Game.until(() -> game.secondPick == -1);
        }
        assertEquals(20, game.screenState);
        Game.backAtTheWheel();
        assertEquals(0, game.score);
    }

    /** With the override: '*' reveals all but one pair, and finding it clears the board. */
    private static MiniGameScreen bonusChoice(MiniGameScreen game) throws Exception {
        Game.force(Game.STAR);
        Game.intro();
        byte[] cards = Game.bytes("cardValues");
        // cards[0] is used if it is still face down, otherwise the first face-down value; partner
        // then finds the other card of that value.
        int a = first(cards, cards[0] < 0 ? cards[0] : firstDown(cards));
        int b = partner(cards, a);
        Game.pick(a);
        Game.pick(b);
        // Screen 16 is the bonus choice shown once the board is cleared.
        Game.until(() -> game.screenState == 16);
        Game.intro();
        return game;
    }

    private static byte firstDown(byte[] cards) {
        for (byte c : cards) if (c < 0) return c;
        throw new AssertionError("no card down");
    }

    @Test
    public void bonusChoiceGivesThreeCoinsOr3500PointsOrTheFruitSlot() throws Exception {
        MiniGameScreen game = Game.newGame();
        // The override is set once; bonusChoice calls force again each time, so the same game
        // visits the choice three times.
        Game.override();
        bonusChoice(game);
        Emulator.press(Emulator.FIRE); // option 1
        // Option 1 adds 3 coins to the 19 left after the spin, before the wheel returns.
        assertEquals(19 + 3, game.coins);
        Game.backAtTheWheel();
        assertEquals(0, game.score);

        bonusChoice(game);
        Emulator.press(Emulator.DOWN, Emulator.FIRE); // option 2
        Game.backAtTheWheel();
        assertEquals(3500, game.score);

        bonusChoice(game);
        // Screen 13 is the fruit slot; it is checked only after the choice screen has closed.
        Emulator.press(Emulator.UP, Emulator.FIRE); // option 3, wrapping up from 1
        Game.until(() -> game.screenState != 16);
        assertEquals(13, game.screenState);
    }

    @Test
    public void comboPaysTheValueOfTheFirstCardFlippedTwice() throws Exception {
        MiniGameScreen game = Game.newGame();
        Game.override();
        Game.force('1');
        assertEquals(7, game.screenState);
        Game.intro();
        // The combo board is read from shuffled rather than cardValues.
        byte[] cards = Game.bytes("shuffled");
        int a = first(cards, -3);
        int b = partner(cards, a);
        Game.pick(a);
        // After the flip ends, secondPick is still -1, so a single card up is held as the first
        // pick; its partner then pays 1250.
        Game.until(() -> !game.flipping);
        assertEquals(-1, game.secondPick);
        Game.pick(b);
        Game.backAtTheWheel();
        assertEquals(1250, game.score);
    }

    @Test
    public void spadesPayEveryTileStillDownOnceTheFourOnesAreFound() throws Exception {
        MiniGameScreen game = Game.newGame();
        Game.override();
        Game.force('3');
        assertEquals(10, game.screenState);
        Game.intro();
        byte[] cards = Game.bytes("shuffled");
        int ones = 0;
        // Exactly four face-down ones must exist for the streak to reach 4.
        for (int i = 0; i < 16; i++) if (cards[i] == -1) ones++;
        assertEquals(4, ones);
        // Each first(cards, -1) finds the next 1 still down, because turned cards become positive.
        Game.pick(first(cards, -2));
        for (int i = 0; i < 4; i++) Game.pick(first(cards, -1));
        assertEquals(4, game.streak);
        // The sleep outlasts the delay before the payout: 16 tiles minus the two and the four ones
        // leaves 11 down, at 150 each, so 1650.
        Thread.sleep(2100L);
        Game.backAtTheWheel();
        assertEquals(11 * 150, game.score);
    }

    @Test
    public void pickNumberPaysEveryTileStillDownOnceTheTargetIsFound() throws Exception {
        MiniGameScreen game = Game.newGame();
        Game.override();
        Game.force(Game.POUND);
        assertEquals(11, game.screenState);
        Game.intro();
        int target = Game.intField("targetIndex");
        // Any tile but the target leaves firstPick at -1; only the target is recorded.
        Game.pick(target == 0 ? 1 : 0);
        assertEquals(-1, game.firstPick);
        Game.pick(target);
        assertEquals(target, game.firstPick);
        // With the wrong tile and the target up, 14 of 16 tiles stay down, paying 14 × 100 = 1400.
        Thread.sleep(2100L);
        Game.backAtTheWheel();
        assertEquals(14 * 100, game.score);
    }

    @Test
    public void ladderPaysTheLitRungsUntilTheRightColumnIsStopped() throws Exception {
        MiniGameScreen game = Game.newGame();
        Game.override();
        Game.force('4');
        assertEquals(12, game.screenState);
        Game.intro();
        // Each stop waits for the cursor to reach a column before firing; the two stops at cursor
        // 1 move round to 4 and then 3, and the stop at cursor 0 ends the ladder with 100 + 250 =
        // 350.
        Game.until(() -> Game.intField("cursor") == 1);
        Emulator.press(Emulator.FIRE);
        Game.until(() -> Game.intField("round") == 4);
        Game.until(() -> Game.intField("cursor") == 1);
        Emulator.press(Emulator.FIRE);
        Game.until(() -> Game.intField("round") == 3);
        Game.until(() -> Game.intField("cursor") == 0);
        Emulator.press(Emulator.FIRE);
        Game.backAtTheWheel();
        assertEquals(100 + 250, game.score);
    }

    @Test
    public void fruitSlotSpinsFiveTimesAndPaysTheMiddleRow() throws Exception {
        MiniGameScreen game = Game.newGame();
        // Seeding the shared Random before the slot starts makes the five spins repeatable.
        ObrSW.instance.random.setSeed(7L);
        Game.override();
        Game.force('5');
        assertEquals(13, game.screenState);
        Game.intro();
        int expected = 0;
        for (int spin = 1; spin <= 5; spin++) {
            Emulator.press(Emulator.FIRE);
            // waiting turns true once a spin has stopped, so the middle row is read before the
            // next press.
            Game.until(() -> game.waiting);
            byte[] middle = ((byte[][]) Game.get("grid"))[1];
            int ones = 0;
            for (byte symbol : middle) if (symbol == 1) ones++;
            boolean three = middle[0] == middle[1] && middle[1] == middle[2];
            // Three ones are tested before any three of a kind, so 1,1,1 pays 2500 rather than
            // 1500; a row 1,4,1 has two ones and pays 1000.
            expected += ones == 3 ? 2500 : three ? 1500 : ones == 2 ? 1000 : ones == 1 ? 500 : 0;
        }
        // Rules out a seed whose spins pay nothing, which would let 0 equal 0.
        assertTrue("the seed gives a win", expected > 0);
        Game.backAtTheWheel();
        assertEquals(expected, game.score);
    }

    @Test
    public void dicePayFaceTimesSlotTimes100() throws Exception {
        MiniGameScreen game = Game.newGame();
        Game.override();
        Game.force('6');
        assertEquals(14, game.screenState);
        Game.intro();
        // Up moves the cursor from slot 1 round to slot 3, so the dice are rolled in slot order 3,
        // 1, 2.
        Emulator.press(Emulator.UP); // slot 3
        int won = 0;
        for (int slot : new int[] {3, 1, 2}) {
            // slotValues is indexed from 0, so slot 3's die sits at index 2; a face above 0 means
            // that die has stopped.
            final int rolled = slot - 1;
            Emulator.press(Emulator.FIRE);
            Game.until(() -> Game.bytes("slotValues")[rolled] > 0);
            // Each die pays face × slot × 100, so a 4 in slot 3 gives 1200.
            won += Game.bytes("slotValues")[rolled] * slot * 100;
            if (slot == 3) {
                Emulator.press(Emulator.FIRE); // a rolled die stays
                // won holds only slot 3's payout here, so equality shows the second fire left that
                // die unchanged.
                assertEquals(won, Game.bytes("slotValues")[2] * 300);
            }
            // Down after slot 3 wraps to slot 1, and after slot 1 reaches slot 2; no move follows
            // the last die.
            if (slot != 2) Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE); // in the frame after the third die stops: ignored
        Game.backAtTheWheel();
        assertEquals(won, game.score);
    }
}

import java.util.function.BooleanSupplier;

/** Test helper: drives MiniGameScreen through StartScreen with keys on the running canvas. */
final class Game {
    static final int STAR = 42, POUND = 35;

    static MiniGameScreen game() {
        return ObrSW.instance.gameState;
    }

    /** A first start, the main menu (sound off), then the play entry: a new game at the wheel. */
    static MiniGameScreen newGame() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(0, false);
        Emulator.press(Emulator.FIRE);
        return game();
    }

    static int intField(String name) {
        return ((Number) get(name)).intValue();
    }

    static byte[] bytes(String name) {
        return (byte[]) get(name);
    }

    /** Steps frames until the condition holds (at most 2000). */
    static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            if (condition.getAsBoolean()) return;
            Emulator.frame();
        }
        throw new AssertionError("condition not reached, state " + game().screenState);
    }

    /** The game's key sequence that turns the result override on. */
    static void override() throws Exception {
        Emulator.press(STAR, POUND, '1', '3', '9', '7', POUND);
    }

    /** With the override on: a key that forces a wheel result, then the spin until the result's state. */
    static void force(int key) throws Exception {
        Emulator.press(key);
        until(() -> game().screenState != 21 && game().screenState != 25);
    }

    /** Steps over a round's intro. */
    static void intro() throws Exception {
        until(() -> !game().transition && !(Boolean) get("blocked"));
    }

    /** Waits for the end of the round's settle: back at the wheel, ready to spin. */
    static void backAtTheWheel() throws Exception {
        until(() -> game().screenState == 20 && !game().transition && !game().finished);
    }

    /** Moves the 4x4 cursor to the card (LEFT/RIGHT step one card) and presses FIRE. */
    static void pick(int card) throws Exception {
        for (int i = 0; i < 40 && intField("cursor") != card; i++)
            Emulator.press(intField("cursor") < card ? Emulator.RIGHT : Emulator.LEFT);
        if (intField("cursor") != card) throw new AssertionError("cursor stuck at " + intField("cursor"));
        Emulator.press(Emulator.FIRE);
    }

    static Object get(String field) {
        try {
            return Emulator.get(game(), field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Game() {}
}

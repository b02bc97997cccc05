/*
 * Runs a coin-fed board game on a 128×128 screen. A marker sweeps across ten columns, and
 * confirming sends a 56-step wheel spinning by a column-dependent distance; the square it stops
 * on, paid for with one coin, starts a short screen or one of several mini-games (tile hunts,
 * memory pairs, dice, slot reels, a two-way ladder, a three-way choice). onKey maps key codes to
 * moves for the current screenState, update advances that state once per tick using the shared
 * ObrSW.app.flow.ticks counter, and paint redraws only the regions whose bits are set in
 * visibleMask. Mini-game wins collect in pendingWin and finishRound counts them into score before
 * returning to the board; with no coins left the game moves to high-score name entry. enterScreen
 * must run before load, since it creates the wheel and card arrays that load fills, and save and
 * load share one fixed field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Screen states used here: 20 board, 21 spinning, 25 landing, 23 game over, 24 name entry, 4, 5, 6
 * and 8 short screens that return to the board after 12 ticks, 7, 10 and 11 tile grids, 12 ladder,
 * 13 slot reels, 14 dice, 15 memory pairs and 16 the three-way choice.
 */
public final class CherryGame implements ScreenLayout {
    /**
     * Ladder (state 12) labels, top row first: row r is lit when round equals r + 1, and update
     * pays the same amounts, 1500 for round 1 down to 100 for round 5.
     */
    private final String[] prizeLabels = {
        "1500", "750", "500", "250", "100"
    };

    /**
     * Top y of the 4×4 grid of 26×20 cells used by the tile and memory screens; it is static, so
     * every instance shares it and each constructor sets it again.
     */
    private static int gridTop;
    /**
     * Y of the title text, one line height plus a one-pixel gap above the grid.
     */
    private static int titleY;

    /**
     * -1 until enterScreen or load assigns a real state; every switch in onKey, update and paint
     * is keyed on it.
     */
    public int screenState = -1;

    /**
     * Spins left; one is charged in state 25 after each spin, and state 20 ends the game when none
     * remain.
     */
    public int coins;
    public int score;
    /**
     * Winnings of the current mini-game not yet added to score; finishRound moves them into score
     * in steps.
     */
    public int pendingWin;

    /**
     * Highlighted entry of the four-entry pause menu, 0 to 3 with wraparound in both directions.
     */
    private int menuIndex = 0;

    /**
     * X of the scrolling hint text; setHint starts it at 128 and update moves it left every tick.
     */
    private int hintX;
    /**
     * Marker position 0 to 9 on the board; it picks the spin length, the first jump, the frame
     * delay, the wheel speed scale and the tone played during a spin.
     */
    private int column;
    /**
     * Tick count saved by pause and restored by resume, so the current state sees the same tick
     * count after the menu closes as before it opened.
     */
    private int savedTimer;
    /**
     * Meaning depends on the state: grid cell 0 to 15 (or -1 for none) in the tile and memory
     * screens, die slot 1 to 3 (0 once all are set) in dice, row 1 to 3 in the choice screen, and
     * 1 or 0 for the left or right side in the ladder.
     */
    private int selected;
    /**
     * Face index 0 to 5 shown by the rolling die; the die stops when it equals targetIndex.
     */
    private byte tick;

    /**
     * Per-state counter: ladder step (5 down to 0), slot spins used (0 to 5), or face cycles
     * started by the rolling die.
     */
    private byte round;
    /**
     * Payout of the last slot spin, shown in the box under the reels and cleared when the next
     * spin is offered.
     */
    private int lastWin = 0;
    private int targetIndex;

    /**
     * Wheel steps covered so far in the current spin, compared with BoardView.spinLengths[column]
     * to stop it.
     */
    private int progress = 0;

    /**
     * Ladder only: 1 while a confirmed choice is being resolved; onKey ignores keys meanwhile.
     */
    private byte phase = 0;
    /**
     * When not -1 and resumeLast is set, state 25 starts this state instead of the one the wheel
     * landed on.
     */
    public byte savedScreen = -1;
    /**
     * One entry per die slot: negative before rolling (startState sets -1, -2, -3), 0 while
     * rolling, 1 to 6 once stopped.
     */
    private byte[] slotValues;

    /**
     * Encoded coin-count text, built with text entry 28 when coins is 1 and 27 otherwise; rebuilt
     * next to the coin changes made during play.
     */
    public byte[] countImage;

    /**
     * Scroll y of the blurred reel strip while a reel is fast (speed above 9); update wraps it
     * from above 67 back to 13.
     */
    private int[] reelY = {22, 32, 42};
    /**
     * Y of the first of the three symbol rows on each reel; it moves only once the speed is 9 or
     * less, by the speed each tick, so with a decrement every tick it gains 9 + 8 + … + 1 = 45 and
     * ends at 27, the top of the reel window.
     */
    private int[] reelOffset = {-18, -18, -18};
    /**
     * Current speed of each reel in pixels per tick, counting down from 22; a reel has stopped
     * when it is 0.
     */
    private byte[] reelSpins = {22, 22, 22};
    /**
     * Ticks between speed decrements for each reel; when reel 0 or 1 stops, the next reel takes
     * its delay, which staggers the stops from left to right.
     */
    private int[] reelDelay = {1, 2, 3};

    /**
     * Indexed [row][reel]; each symbol is 0 to 4 and row 1 is the line computePayout reads.
     */
    private byte[][] reelSymbols = {{-1,-1,-1}, {-1,-1,-1}, {-1,-1,-1}};

    /**
     * Blink and hold flag: finishRound and the slot result phase toggle it, drawStatus hides
     * pendingWin while it is set, and in state 16 it also marks a choice in progress so keys are
     * ignored.
     */
    public boolean waiting = false;
    /**
     * Granted by the state 6 square; finishRound then doubles the next positive payout outside the
     * memory game and clears it.
     */
    public boolean assisted = false;
    /**
     * Set while a doubled payout is being counted; save writes assisted as true while it is set.
     */
    public boolean doubled = false;
    /**
     * Toggled during the doubling countdown so the assist marker blinks.
     */
    public boolean paused = false;
    public boolean resumeLast = false;
    /**
     * Whether paint draws the panel at panelY.
     */
    public boolean redraw = true;
    public static boolean menuOpen = false;
    /**
     * Set when a mini-game has a result; onKey then ignores keys and update hands each tick to
     * finishRound or the state's own ending.
     */
    public boolean roundOver = false;
    /**
     * Direction of bounceColumn: true while column is moving back toward 0.
     */
    private boolean descending;
    /**
     * Slot reels: true while waiting for the next press, false while the reels move.
     */
    public boolean reshuffle = true;
    /**
     * Intro banner of the memory, slot and dice games; it blocks keys and update clears it after
     * 12 ticks, or 3 in state 15.
     */
    public boolean banner = false;
    /**
     * Intro icon phase of states 7, 10, 11, 12 and 16; keys are blocked and update clears it after
     * 6 ticks.
     */
    private boolean animating = false;
    /**
     * Ladder option: sets flow.state to 25 instead of 120 and keeps the hint on confirm; the
     * ladder clears it when it ends.
     */
    public boolean quick = false;

    // bit mask of the screen parts that get repainted
    public int visibleMask = 511;
    /**
     * Menu index before the last move, passed to drawMenuItems when only part of the menu is
     * repainted.
     */
    public int menuSaved = 0;
    /**
     * Text id of the scrolling hint, or -1 for none.
     */
    public int hintId = -1;

    /**
     * Passed as the first argument of sprites.drawTextById when the panel is drawn: 93 on the
     * board and short screens, 85 in mini-games and name entry.
     */
    public int panelY = 93;
    /**
     * Passed to the menu drawing calls; 43 after a refused save, -1 otherwise.
     */
    public int menuHighlight = -1;
    /**
     * Name entry field for state 24, created on first use and reset on later games.
     */
    public TextInput dialog = null;
    /**
     * Board wheel, created by the first enterScreen and kept across games; mode 0 resets it.
     */
    private BoardView wheel = null;

    private BitmapFont textRenderer;
    private AssetManager sprites;

    /**
     * Ten rows: [0] holds names and [1] scores as decimal strings, row 0 the highest, kept in
     * order by recordScore.
     */
    public String[][] highScores = new String[2][10];
    /**
     * Filled with -1 and 0 by the constructor and carried through every save and load as 24
     * byte/int pairs.
     */
    public byte[] saveFlags = new byte[24];
    public int[] saveScores = new int[24];

    /**
     * Prizes of state 7 by tile value: value v pays prizeAmounts[v - 1].
     */
    private final int[] prizeAmounts = {
        10, 250, 1250, 2500, 5000
    };

    /**
     * Memory game: mismatched attempts in the current visit; the eighth one sends the game back to
     * the board.
     */
    public byte pairsFound;
    /**
     * Set when the matched memory pair has value 2, which pays coins instead of pendingWin.
     */
    public boolean bonusFlag;
    /**
     * State 7: toggled each tick after a match so the two matched prizes blink.
     */
    public boolean revealed;
    /**
     * State 7: reveal animation running; selectCount counts its frames and the tile turns over
     * when it passes 2.
     */
    public boolean selecting;
    /**
     * Memory board of 16 cards, two each of values 1 to 8; negative means face down. It persists
     * across visits and saves, unlike tiles.
     */
    private byte[] cards = null;
    /**
     * Grid of states 7, 10 and 11, rebuilt on each entry; negative means face down and flipping
     * negates the value.
     */
    private byte[] tiles;
    /**
     * Memory game: first and second picks; state 7: the last revealed tile and its match; state
     * 11: the hidden tile once found. -1 when unset.
     */
    public byte firstPick;
    public byte secondPick;
    /**
     * Memory cards matched over all visits, two per pair; 16 means the board is cleared.
     */
    private byte matchTotal;
    /**
     * State 11: the one tile the player must find.
     */
    private byte hiddenIndex;
    /**
     * Payout steps counted after the search ends in states 10 and 11; paying stops once it passes
     * penaltyMax.
     */
    private byte penaltyTicks;
    /**
     * Starts at 16 and drops by one per flip, so it equals the tiles still face down when the
     * search ends.
     */
    private byte penaltyMax;
    /**
     * State 10: value-1 tiles found; four ends the search.
     */
    public byte foundCount;
    /**
     * Preset memory prize, shown in large digits on the result view when a pair other than value 2
     * is matched.
     */
    private int rewardBonus;
    /**
     * Frame count of the state 7 reveal animation, also the row taken from the flip sprite strip.
     */
    private byte selectCount;
    /**
     * Wall-clock time of the finishing pick in states 10 and 11; paying waits until 2000 ms have
     * passed.
     */
    public long lastPickTime = 0;

    /**
     * Fills the save tables and sets the high-score rows to "" so they can be written with
     * writeUTF before any load, then places the grid from the font's line height.
     */
    public CherryGame() {
        for (byte idx = 0; idx < 24; idx++) {
            saveScores[idx] = 0;
            saveFlags[idx] = -1;
        }

        for (int row = 0; row < 10; row++) {
            highScores[0][row] = "";
            highScores[1][row] = "";
        }

        textRenderer = ObrSW.app.font;
        sprites = ObrSW.app.assets;

        // With a line height of 10 the 80-pixel grid leaves (93 - 10 - 80 - 2) / 2 = 0 spare, so
        // gridTop is 12 and titleY is 12 - 1 - 10 = 1; any spare height is split above and below
        // the grid.
        gridTop = (93 - textRenderer.getLineHeightAt(1) - 80 - 2) / 2 + textRenderer.getLineHeightAt(1) + 2;
        titleY = gridTop - 1 - textRenderer.getLineHeightAt(1);
    }

    /**
     * Mode 0 is a fresh game with 20 coins, no score, a reset wheel and a new memory deal; any
     * other mode keeps coins, score, assist and the cards restored by load.
     */
    public final void enterScreen(int newScreen, byte mode) {
        selected = 0;
        panelY = 93;
        column = 0;
        pendingWin = 0;
        lastWin = 0;
        phase = 0;

        screenState = newScreen;
        visibleMask = 511;
        if (mode == 0) {
            score = 0;
            coins = 20;
            assisted = false;
        }
        roundOver = false;
        descending = false;
        paused = false;
        menuOpen = false;
        banner = false;
        animating = false;
        redraw = true;
        hintId = -1;
        menuHighlight = -1;

        if (coins == 1) {
            countImage = BitmapFont.appendBytes(BitmapFont.encodeText("" + coins),
                    textRenderer.getText(28), (byte) 5);
        } else {
            countImage = BitmapFont.appendBytes(BitmapFont.encodeText("" + coins),
                    textRenderer.getText(27), (byte) 5);
        }

        // The wheel is created only once, so a resumed game keeps the position load put there.
        if (wheel == null) {
            wheel = new BoardView();
        } else if (mode == 0) {
            wheel.reset();
        }

        // startDeal deals new memory cards only for mode 0; other modes keep the existing cards.
        startDeal(mode);

        // A new dice array on each entry; startState 14 fills it.
        slotValues = new byte[3];

        // The hint starts at the right edge: text 29 for a new game, 9 for a resumed one.
        if (mode == 0) {
            setHint(29, 128, false);
        } else {
            setHint(9, 128, false);
        }
    }

    /**
     * Key codes as used here: 0 up, 1 left, 2 confirm, 3 right, 4 down; the dice, choice and menu
     * screens read 0 and 4 as previous and next. An open pause menu takes every key; otherwise
     * input is dropped during banners, intros, ladder resolution and result counting.
     */
    public final void onKey(int key) {
        if (menuOpen) {
            switch (key) {
                case 0:
                    // Menu movement keeps the old index in menuSaved and clears the background,
                    // panel, score, coin, track and full-repaint bits so paint redraws only the
                    // menu items.
                    menuSaved = menuIndex;
                    visibleMask = 511;
                    setBit(0, false);
                    setBit(6, false);
                    setBit(4, false);
                    setBit(7, false);
                    setBit(1, false);
                    setBit(8, false);
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 3;
                    }
                    break;
                case 2:
                    visibleMask = 511;
                    // Entries: 0 toggles sound, 1 saves and quits (board only), 2 quits without a
                    // save, 3 resumes.
                    switch (menuIndex) {
                        case 0:
                            sprites.soundEnabled = !sprites.soundEnabled;
                            break;
                        case 1:
                            // Saving is allowed only on the board; elsewhere entry 1 is
                            // highlighted with id 43 and a sound plays.
                            if (screenState != 20) {
                                menuHighlight = 43;
                                sprites.playSound((byte) 6, false);
                            } else {
                                // Marks the save as present before ObrSW.app.menu.save, then
                                // leaves through state 23 to a new MenuScreen.
                                Prefs.hasSave = true;
                                ObrSW.app.menu.save();
                                changeScreen(23);
                                ObrSW.app.screen = new MenuScreen();
                                sprites.playSound((byte) 0, true);
                                menuHighlight = -1;
                                ObrSW.app.flow.state = 30;
                            }
                            break;
                        case 2:
                            menuHighlight = -1;
                            Prefs.hasSave = false;
                            changeScreen(23);
                            ObrSW.app.screen = new MenuScreen();
                            sprites.playSound((byte) 0, true);
                            ObrSW.app.flow.state = 30;
                            break;
                        case 3:
                            menuHighlight = -1;
                            resume();
                            break;
                    }
                    break;
                case 4:
                    menuSaved = menuIndex;
                    visibleMask = 511;
                    setBit(0, false);
                    setBit(6, false);
                    setBit(4, false);
                    setBit(7, false);
                    setBit(1, false);
                    setBit(8, false);
                    menuIndex = (menuIndex + 1) % 4;
                    break;
            }
            return;
        }

        // One check for every in-game state: no key is taken while a banner, intro, ladder
        // resolution or finished round is on screen.
        if (banner || phase == 1 || roundOver || animating) {
            return;
        }

        switch (screenState) {
            case 4:
            case 5:
            case 6:
            case 8:
                break;

            case 7:
            case 10:
            case 11:
            case 15:
                moveCursor(key);
                break;

            // Ladder: confirm locks in the currently lit side; update resolves it from tick 1.
            case 12:
                if (key == 2) {
                    phase = 1;
                    ObrSW.app.flow.ticks = 0;
                    if (!quick) {
                        setHint(-1, 0, true);
                    }
                }
                break;

            case 13:
                // Slot: a press starts a spin only between spins and while fewer than five have
                // been used.
                if (reshuffle && round < 5) {
                    if (reshuffle && round < 5 && key == 2) {
                        // Rerolls the symbols and speeds, counts the spin, and sets reshuffle
                        // false so update starts moving the reels.
                        resetReels();
                        round++;
                        setHint(-1, 0, true);

                        redraw = false;
                        reshuffle = !reshuffle;
                    }
                }
                break;

            case 14: // dice
                // selected is 1-based (1..3) in this state, and 0 once all three dice are set.
                // While a die is rolling (value 0), every key is ignored until it stops.
                if (selected == 0 || slotValues[selected - 1] == 0) {
                    return;
                }

                // Keys 0 and 4 cycle selected through 1, 2, 3 with wraparound; confirm acts only
                // on an unrolled slot.
                switch (key) {
                    case 0:
                        selected--;
                        if (selected <= 0) {
                            selected = 3;
                        }
                        break;
                    case 2:
                        if (slotValues[selected - 1]>0) {
                            return;
                        }

                        // A negative slot starts rolling: value 0, a random stop face 0 to 5 in
                        // targetIndex, and the face and cycle counters reset.
                        if (slotValues[selected - 1] < 0) {
                            slotValues[selected - 1] = 0;
                            tick = 0;
                            targetIndex = Math.abs(ObrSW.app.random.nextInt()) % 6;
                            round = 0;
                            ObrSW.app.flow.ticks = 1;
                            redraw = false;
                        }
                        break;
                    case 4:
                        // From 3, (3 + 1) % 4 = 0 is mapped to 1, so the cycle is 1, 2, 3, 1.
                        selected = (selected + 1) % 4;
                        if (selected == 0) {
                            selected = 1;
                        }
                        break;
                }
                break;

            // Keys 0 and 4 move over rows 1 to 3 with partial repaints; confirm fixes the choice
            // and starts the result phase.
            case 16:
                if (roundOver || waiting) {
                    break;
                }

                switch (key) {
                    case 0:
                        selected--;
                        if (selected <= 0) {
                            selected = 3;
                        }
                        visibleMask = 511;
                        setBit(0, false);
                        setBit(6, false);
                        setBit(4, false);
                        setBit(7, false);
                        setBit(8, false);
                        break;
                    case 2:
                        ObrSW.app.flow.ticks = 0;
                        roundOver = true;
                        waiting = true;
                        redraw = false;
                        visibleMask = 511;
                        // Row 2 pays 3500 through finishRound; row 1 adds three coins at once; row
                        // 3 pays nothing here and update later moves to the slot reels.
                        if (selected == 2) {
                            pendingWin = 3500;
                        } else if (selected == 1) {
                            sprites.playSound((byte) 8, false);
                            coins += 3;
                            countImage = BitmapFont.appendBytes(BitmapFont.encodeText(
                                    "" + coins), textRenderer.getText(27), (byte) 5);
                        }
                        break;
                    case 4:
                        selected = (selected + 1) % 4;
                        if (selected == 0) {
                            selected = 1;
                        }
                        visibleMask = 511;
                        setBit(0, false);
                        setBit(6, false);
                        setBit(4, false);
                        setBit(8, false);
                        setBit(7, false);
                        break;
                }
                break;

            // Confirm starts a spin only while coins remain; the coin itself is charged when the
            // spin lands in state 25.
            case 20: // board
                switch (key) {
                    case 2:
                        if (coins > 0) {
                            progress = 0;
                            wheel.savedPosition = wheel.position;
                            ObrSW.app.flow.state = BoardView.frameDelays[column];
                            // First jump: half the column's spin length, but 35 once that half is
                            // 30 or more, and fixed at 42 and 45 for columns 8 and 9. A length of
                            // 40 gives a jump of 20; a length of 70 gives 35.
                            progress = BoardView.spinLengths[column] / 2 >= 30 ? 35 : BoardView.spinLengths[column] / 2;
                            if (column == 9) {
                                progress = 45;
                            } else if (column == 8) {
                                progress = 42;
                            }
                            // The wheel has 56 positions, so the jump wraps with % 56.
                            wheel.position = (wheel.position + progress) % 56;
                            // flow.state starts from the column's frame delay and grows by 15 for
                            // every two steps of the jump, e.g. 17 * 15 = 255 for a jump of 35.
                            ObrSW.app.flow.state = ObrSW.app.flow.state + 15 * (progress / 2);
                            ObrSW.app.flow.ticks = 0;
                            screenState = 21;

                            // Columns 4 to 9 move 3 positions per tick until the slowdown, columns
                            // 0 to 3 move 1.
                            if (column > 3) {
                                wheel.scale = 3;
                            } else {
                                wheel.scale = 1;
                            }

                            redraw = false;
                            setHint(30, 128, true);
                            sprites.stopSound();
                            playTone(true);
                        }
                        break;
                }
                break;

            case 24: // high score name entry
                if (dialog != null) {
                    // Confirm stores the score only when the typed name is not blank after
                    // trimming; every other key goes to the text field.
                    if (key == 2 && !"".equals(dialog.text().trim())) {
                        recordScore(dialog.text());
                        ObrSW.app.screen = new ResultScreen((byte) 40, pickLevel(), score);
                        return;
                    }

                    dialog.handleKey(key);
                }
                break;
        }
    }

    /**
     * Does nothing while the menu is open and, while a banner is up, only waits for it to expire;
     * the hint scroll runs before the per-state switch.
     */
    public final void update() {
        if (menuOpen) {
            return;
        }

        if (banner) {
            if (ObrSW.app.flow.ticks > 12 || screenState == 15 && ObrSW.app.flow.ticks > 3) {
                banner = false;
                redraw = true;
                sprites.unloadImage((byte) 18);
            }
            return;
        }

        // ticks % 1 is always 0, so a set hint moves every tick: 5 pixels, 10 during results,
        // spins and idle slot screens, and 2 fewer in state 16 (3, or 8 once a choice is made).
        if (hintId != -1 && (ObrSW.app.flow.ticks % 1 == 0 || roundOver || screenState == 21)) {
            hintX -= 5;
            if (roundOver || screenState == 21 || reshuffle && screenState == 13) {
                hintX -= 5;
            }
            if (screenState == 16) {
                hintX += 2;
            }
        }

        switch (screenState) {
            // Short screens return to the board after 12 ticks.
            case 4:
            case 5:
                if (ObrSW.app.flow.ticks > 12) {
                    changeScreen(20);
                }
                break;

            case 6:
                if (ObrSW.app.flow.ticks > 12) {
                    changeScreen(20);
                }
                break;

            case 7:
            case 10:
            case 11:
                // After 6 ticks the intro icon is dropped and its image unloaded; updateGame runs
                // on every tick either way.
                if (animating && ObrSW.app.flow.ticks > 6) {
                    redraw = true;
                    animating = false;
                    sprites.unloadImage((byte) 18);
                }
                updateGame();
                break;

            case 8:
                if (ObrSW.app.flow.ticks > 12) {
                    changeScreen(20);
                }
                break;

            case 12:
                if (roundOver) {
                    finishRound();
                    return;
                }

                if (animating && ObrSW.app.flow.ticks > 6) {
                    redraw = true;
                    animating = false;
                    sprites.unloadImage((byte) 18);
                }

                // Phase 1 resolves a confirmed choice: at tick 1 it pays the current step if the
                // left side (selected 1) was lit, and after tick 3 it either ends the ladder or
                // moves to the next step.
                if (phase == 1) {
                    if (ObrSW.app.flow.ticks == 1) {
                        // The right side loses: nothing is added, and after tick 3 the round ends,
                        // keeping what earlier steps paid.
                        if (selected == 0) {
                            redraw = false;
                            sprites.playSound((byte) 6, false);
                            break;
                        }
                        sprites.stopSound();
                        sprites.playSound((byte) 7, false);

                        // Round 5 is the first step and pays 100; winning all five collects 100 +
                        // 250 + 500 + 750 + 1500 = 3100.
                        switch (round) {
                            case 1:
                                pendingWin += 1500;
                                break;
                            case 2:
                                pendingWin += 750;
                                break;
                            case 3:
                                pendingWin += 500;
                                break;
                            case 4:
                                pendingWin += 250;
                                break;
                            case 5:
                                pendingWin += 100;
                                break;
                            default:
                                break;
                        }
                    } else if (ObrSW.app.flow.ticks > 3) {
                        if (selected == 0) {
                            ObrSW.app.flow.state = 30;
                            roundOver = true;
                            phase = 0;
                            visibleMask = 511;

                            quick = false;
                        } else {
                            // Each win lowers round; after round 1 pays, round reaches 0 and the
                            // ladder ends.
                            round--;

                            if (round <= 0) {
                                ObrSW.app.flow.state = 30;
                                roundOver = true;
                                redraw = false;
                                visibleMask = 511;
                                quick = false;
                            } else {
                                // After a win the lit side switches from left (1) to right (0) for
                                // the next step.
                                selected = (selected + 1) % 2;
                            }
                            phase = 0;
                        }
                        ObrSW.app.flow.ticks = 0;
                        visibleMask = 511;
                    }
                } else if (round != 0 && ObrSW.app.flow.ticks % round == 0 && phase == 0) {
                    // While waiting, the lit side flips whenever ticks is a multiple of round:
                    // every 5 ticks on the first step, every tick on the last.
                    selected = (selected + 1) % 2;
                }
                break;

            case 13: // slot reels
                if (roundOver) {
                    finishRound();
                    return;
                }

                if (reshuffle) {
                    // After the fifth spin the idle phase ends the round at its tick 16.
                    if (round == 5 && ObrSW.app.flow.ticks == 16) {
                        roundOver = true;
                        ObrSW.app.flow.ticks = 0;
                        return;
                    }
                } else {
                    for (byte reel = 0; reel < 3; reel++) {
                        // Fast phase: reelY scrolls by the current speed and wraps below.
                        reelY[reel] += reelSpins[reel];

                        // reelOffset follows the reel only once it is slow, which brings the
                        // symbol rows into the window as it stops.
                        if (reelSpins[reel] <= 9) {
                            reelOffset[reel] += reelSpins[reel];
                        }

                        // Each reel slows by one every reelDelay ticks; reel 0 (delay 1) stops
                        // after 22 decrements, and reel 1, slowed every second tick until then,
                        // continues at reel 0's pace.
                        if (ObrSW.app.flow.ticks % reelDelay[reel] == 0 && reelSpins[reel] > 0) {
                            reelSpins[reel]--;

                            if (reelSpins[reel] == 0 && reel < 2) {
                                reelDelay[reel + 1] = reelDelay[reel];
                            }

                            // When the last reel stops, the payout is computed, shown in lastWin
                            // and added to pendingWin, and ticks restart for the result phase.
                            if (reel == 2 && reelSpins[reel] == 0) {
                                lastWin = computePayout();
                                waiting = true;

                                if (lastWin > 0) {
                                    sprites.playSound((byte) 7, false);
                                } else {
                                    sprites.playSound((byte) 6, false);
                                }
                                pendingWin += lastWin;
                                ObrSW.app.flow.state = 30;
                                ObrSW.app.flow.ticks = 0;
                            }
                        } else {
                            // Ten ticks after the last reel stops, the machine returns to idle and
                            // the hint 46 plus spins used appears; until then waiting is toggled
                            // on even ticks.
                            if (ObrSW.app.flow.ticks == 10 && reel == 2 && reelSpins[reel] == 0) {
                                reshuffle = true;
                                redraw = true;
                                waiting = false;
                                lastWin = 0;
                                ObrSW.app.flow.ticks = 0;
                                // After the fifth spin the panel stays off and the idle branch
                                // ends the round.
                                if (round == 5) {
                                    redraw = false;
                                }
                                setHint(46 + round, 128, true);
                            } else {
                                if (reel == 2 && reelSpins[reel] == 0 && ObrSW.app.flow.ticks % 2 == 0) {
                                    waiting = !waiting;
                                }
                            }
                        }

                        if (reelY[reel] > 67) {
                            reelY[reel] = 13;
                        }
                    }
                }
                break;

            case 14: // dice
                {
                    // filled counts slots already stopped (value above 0), taken before this
                    // tick's roll.
                    int filled = 0;

                    for (byte slot = 0; slot < 3; slot++) {
                        if (slotValues[slot] > 0) {
                            filled += 1;
                        }
                    }

                    if (roundOver) {
                        finishRound();

                    } else if (filled >= 3) {
                        // All three stopped: end the round so finishRound counts the dice winnings
                        // from the next tick.
                        ObrSW.app.flow.ticks = 0;
                        roundOver = true;
                        redraw = false;

                    } else if (ObrSW.app.flow.ticks % 2 == 0 && round < 3 && slotValues[selected - 1] == 0) {
                        // The die advances one face every second tick while the selected slot
                        // rolls; round counts the face cycles started and rolling stops at 3.
                        if (tick == 0) {
                            round += 1;
                        }

                        tick = (byte)((tick + 1) % 6);

                        // From the second cycle on, the die stops when the face equals
                        // targetIndex; that cycle passes indices 1 to 5 and then 0, so the stop
                        // comes before round could reach 3.
                        if (round >= 2 && tick == targetIndex) {

                            slotValues[selected - 1] = (byte)(tick + 1);
                            // Payout is face times slot number times 100: a 4 in slot 3 adds 4 * 3
                            // * 100 = 1200, matching the "x 100" to "x 300" labels.
                            pendingWin += (tick + 1) * selected * 100;
                            sprites.playSound((byte) 7, false);

                            // On the last die selected becomes 0, which makes onKey ignore keys
                            // and sends the next tick to the filled >= 3 branch, so
                            // slotValues[selected - 1] is never read with selected 0.
                            if (filled + 1 >= 3) {
                                selected = 0;
                                redraw = false;
                            } else {
                                redraw = true;
                            }

                        }

                    }

                }
                break;

            case 15: // memory pairs
                updateGame();
                break;

            case 16:
                if (animating && ObrSW.app.flow.ticks > 6) {
                    redraw = true;
                    animating = false;
                    sprites.unloadImage((byte) 18);
                }

                if (roundOver) {
                    // A row 2 choice is counted by finishRound, which returns to the board;
                    // waiting keeps toggling meanwhile.
                    if (selected == 2) {
                        finishRound();
                        waiting = !waiting;
                        return;
                    }

                    // The other choices blink for 10 ticks before taking effect.
                    if (ObrSW.app.flow.ticks < 10) {
                        waiting = !waiting;
                        return;
                    }

                    waiting = false;

                    switch (selected) {
                        case 1:
                            roundOver = false;
                            changeScreen(20);
                            return;

                        case 2:
                            return;

                        // Row 3 moves to the slot reels with a full slot setup from startState.
                        case 3:
                            screenState = 13;
                            startState(screenState);
                            break;
                    }
                }
                break;

            // The marker moves one column per tick while coins remain; with none left the game
            // moves to state 23.
            case 20:
                if (coins > 0) {
                    bounceColumn();
                } else {
                    changeScreen(23);

                    sprites.playSound((byte) 5, false);
                    ObrSW.app.flow.ticks = 0;
                }
                break;

            case 21:
                // Once progress reaches the column's spin length the wheel stops and state 25
                // settles it on the next tick.
                if (progress >= BoardView.spinLengths[column]) {
                    screenState = 25;
                    ObrSW.app.flow.state = 30;
                    ObrSW.app.flow.ticks = 0;
                    playTone(false);
                } else {
                    playTone(true);

                    // With scale 3, a length of 40 and a first jump of 20, progress runs 23, 26,
                    // 29, 32, 35; 35 passes 32 (four fifths of 40), so the speed drops to 1 and 36
                    // to 40 take one tick each.
                    wheel.position = (wheel.position + wheel.scale) % 56;
                    progress += wheel.scale;

                    if (progress > BoardView.spinLengths[column] * 4 / 5) {
                        if (column > 3) {
                            // flow.state grows each slow tick, by 20 on columns 4 to 9 and by 15
                            // on columns 0 to 3.
                            ObrSW.app.flow.state = ObrSW.app.flow.state + 20;
                        } else {
                            ObrSW.app.flow.state = ObrSW.app.flow.state + 15;
                        }
                        wheel.scale = 1;
                    }
                }
                break;

            // After 12 ticks the game goes to name entry if the score earns a place, otherwise
            // straight to the result screen; the save is marked absent either way.
            case 23:
                if (ObrSW.app.flow.ticks > 12) {
                    if (qualifiesForScore()) {
                        screenState = 24;
                        if (dialog == null) {
                            dialog = new TextInput("", 1, (byte) 12);
                        } else {
                            dialog.reset();
                        }
                        panelY = 85;
                    } else {
                        ObrSW.app.screen = new ResultScreen((byte) 40,
                                pickLevel(), score);
                    }
                    Prefs.hasSave = false;
                }
                break;

            case 24:
                dialog.tick();
                break;

            case 25:
                // The coin for the spin is charged here, when the spin lands.
                coins -= 1;

                if (coins == 1) {
                    countImage = BitmapFont.appendBytes(BitmapFont.encodeText("" + coins),
                            textRenderer.getText(28), (byte) 5);
                } else {
                    countImage = BitmapFont.appendBytes(BitmapFont.encodeText("" + coins),
                            textRenderer.getText(27), (byte) 5);
                }

                progress = 0;
                // One table entry per two wheel positions, counted backwards: position 10 gives
                // index 28 - 5 = 23, and position 0 uses entry 0.
                if (wheel.position == 0) {
                    screenState = BoardView.stepOffsets[0];
                } else {
                    screenState = BoardView.stepOffsets[28 - (wheel.position >> 1)];
                }

                if (savedScreen != -1 && resumeLast) {
                    screenState = savedScreen;
                }

                visibleMask = 511;

                // startState may change the state it is given, e.g. 0 to 3 become the memory game
                // 15.
                startState(screenState);
                break;
        }
    }

    /**
     * visibleMask bits: 0 board background, marker and panel, 1 wheel track, 2 menu and mini-game
     * area, 4 score box, 6 panels, 7 coin count, 8 full rather than partial redraw of the menu or
     * mini-game. Clearing uses XOR, which turns a bit off only when it is on, so repaint paths
     * reset the mask to 511 (bits 0 to 8) before clearing bits.
     */
    private void setBit(int bit, boolean on) {
        if (!on) {
            visibleMask ^= 1 << bit;
        } else {
            visibleMask |= 1 << bit;
        }
    }

    /**
     * Moves column one step back and forth between 0 and 9: up to 9, down to 0, then up again.
     */
    private void bounceColumn() {
        if (descending) {
            column--;
            if (column <= 0) {
                descending = false;
            }
        } else {
            column++;
            if (column >= 9) {
                descending = true;
            }
        }
    }

    /**
     * Draws in layers: board background and wheel track, the hint strip, then either the pause
     * menu or the status items and the current state's screen. Each layer is gated by its
     * visibleMask bit, and several branches reset the mask after drawing so later frames redraw
     * only what changes.
     */
    public final void paint(Graphics graphics) {
        if ((visibleMask >> 0) % 2 == 1) {
            sprites.drawImage(graphics, (byte) 7, 0, 0, 20);

            if (screenState == 20) {
                textRenderer.fontIndex = 0;
                textRenderer.drawTextById(graphics, 93, 64, 47, 3);
            }
        }

        // The wheel track shows on the board, spin, landing, short screens, game over and name
        // entry, and behind menus, banners and intros.
        if ((menuOpen || banner || animating || screenState == 24 ||
                screenState == 23 || screenState == 25 ||
                screenState == 20 || screenState == 21 || screenState == 5 ||
                screenState == 6 || screenState == 4 || screenState == 8) && (visibleMask >> 1) % 2 == 1) {
            wheel.drawTrack(graphics, screenState);
        }

        // Resets the clip, since the reel and icon drawing narrow it.
        graphics.setClip(0, 0, 128, 128);

        if (hintId != -1 && !menuOpen) {
            // Without a background repaint, the hint strip at y 105 is restored from the
            // background image before the text is drawn, so the moving text leaves no trail.
            if ((visibleMask >> 0) % 2 != 1) {
                sprites.drawClippedImage(graphics, (byte) 7, 0, 105, 128,
                        textRenderer.getLineHeightAt(0), 0, 105, 20);
            }

            textRenderer.fontIndex = 0;
            textRenderer.drawTextById(graphics, hintId, hintX, 105, 20);
        }

        // With bit 2 off the menu is skipped, and after a draw the mask keeps only bits 3 and 5
        // (511 - 471 = 40), so the menu is drawn once and again only after a key sets the bits;
        // bit 8 chooses a full menu draw over redrawing the items.
        if (menuOpen) {
            if ((visibleMask >> 2) % 2 != 1) {
                return;
            }

            if ((visibleMask >> 8) % 2 != 1) {
                sprites.drawMenuItems(graphics, (byte) 0, menuIndex, menuHighlight, menuSaved);
            } else {
                sprites.drawMenu(graphics, (byte) 0, menuIndex, menuHighlight);
            }
            sprites.drawTextById(graphics, 90, 88, 128, 36);
            sprites.drawTextById(graphics, 85, 0, 128, 36);

            visibleMask = 511;
            setBit(0, false);
            setBit(6, false);
            setBit(4, false);
            setBit(8, false);
            setBit(2, false);
            setBit(7, false);
            setBit(1, false);
            return;
        }

        textRenderer.fontIndex = 0;

        if ((visibleMask >> 7) % 2 == 1) {
            textRenderer.drawText(graphics, countImage, 62, 81, 3);
        }

        // Score box at the right of the status bar, centred on y 99.
        if ((visibleMask >> 4) % 2 == 1) {
            graphics.setColor(0x3b3b3b);
            graphics.fillRect(92, 99 - (textRenderer.getBaselineAt(0) >> 1), 32,
                    textRenderer.getBaselineAt(0));
            textRenderer.drawText(graphics,
                    BitmapFont.encodeText(score + ""), 108, 99, 3);
        }

        // Assist marker, hidden on the blink phases of paused.
        if (assisted && !paused && (visibleMask >> 0) % 2 == 1) {
            graphics.setColor(0x0);
            graphics.fillRoundRect(55, 85, 14, 6, 5, 5);

            textRenderer.fontIndex = 0;
            textRenderer.drawTextById(graphics, 31, 62, 83, 17);
        }

        // Board marker: column 0 is drawn at x 38 and column 9 at x 83, five pixels per column.
        if ((visibleMask >> 0) % 2 == 1) {
            graphics.setColor(0x0);
            graphics.fillRect(38 + column * 5, 26, 5, 8);
            graphics.setColor(0x5a7cd0);
            graphics.fillRect(38 + column * 5 + 1, 27, 3, 6);

            if (screenState == 21) {
                setBit(6, false);
            }
        }

        // While a banner is up only the icon also used for the spin is drawn, and the state screen
        // is skipped.
        if (banner) {
            drawIcon(graphics, 21);
            return;
        }

        // Panel 6 is drawn outside the landing, game over and name entry screens.
        if (screenState != 23 && screenState != 24 && !banner &&
                screenState != 25 && ((visibleMask >> 6) % 2 == 1 || (visibleMask >> 0) % 2 == 1)) {

            sprites.drawTextById(graphics, 6, 88, 128, 36);
        }
        if (redraw && screenState != 25 && screenState != 23 &&
                screenState != 24 && (visibleMask >> 6) % 2 == 1) {

            sprites.drawTextById(graphics, panelY, 0, 128, 36);
        }

        switch (screenState) {
            case 4:
                drawIcon(graphics, screenState);
                break;

            case 5:
                drawIcon(graphics, screenState);
                break;

            case 6:
                drawIcon(graphics, screenState);
                break;

            case 7:
                if (animating) {
                    drawIcon(graphics, screenState);
                    break;
                }

                drawStatus(graphics);

                if ((visibleMask >> 2) % 2 == 1) {
                    drawBoard(graphics);
                }
                break;

            case 8:
                drawIcon(graphics, screenState);
                break;

            case 10:
                if (animating) {
                    drawIcon(graphics, screenState);
                    break;
                }

                drawStatus(graphics);

                if ((visibleMask >> 2) % 2 == 1) {
                    drawBoard(graphics);
                }
                break;

            case 11:
                if (animating) {
                    drawIcon(graphics, screenState);
                    break;
                }

                drawStatus(graphics);

                if ((visibleMask >> 2) % 2 == 1) {
                    drawBoard(graphics);
                }
                break;

            // Ladder: five rows at y 10 + 16 * row with a green left cell and a red right cell;
            // the current step's row is drawn, brighter on the lit side, and a full repaint draws
            // every row.
            case 12:
                if (animating) {
                    drawIcon(graphics, screenState);
                    return;
                }

                drawStatus(graphics);

                if ((visibleMask >> 2) % 2 != 1) {
                    return;
                }

                if ((visibleMask >> 8) % 2 == 1) {
                    fillBackground(graphics, 0x303b7f);

                    graphics.setColor(0xeeeeee);
                    graphics.drawRect(40, 2, 47, 88);
                    graphics.setColor(0xf9b600);
                    graphics.fillRect(41, 3, 46, 87);
                }

                for (byte row = 0; row < 5; row++) {
                    int rowY = 10 + row * 16;

                    // The current step's row is round - 1, or row 0 when round is 0.
                    if (selected == 1 && (row + 1 == round || row == round && round == 0)) {
                        graphics.setColor(0x59da59);
                        graphics.fillRoundRect(18, rowY, 44, 13, 10, 10);
                    } else if (row + 1 == round || row == round && round == 0 || (visibleMask >> 8) % 2 == 1) {
                        graphics.setColor(0x308830);
                        graphics.fillRoundRect(18, rowY, 44, 13, 10, 10);
                    }

                    if (row + 1 == round || row == round && round == 0 || (visibleMask >> 8) % 2 == 1) {
                        textRenderer.fontIndex = 1;
                        textRenderer.drawText(graphics,
                                BitmapFont.encodeText(prizeLabels[row]), 40, rowY + 6, 3);
                    }

                    if (selected == 0 && (row + 1 == round || row == round && round == 0)) {
                        graphics.setColor(0xff766c);
                        graphics.fillRoundRect(66, rowY, 44, 13, 10, 10);
                    } else if (row + 1 == round || row == round && round == 0 || (visibleMask >> 8) % 2 == 1) {
                        graphics.setColor(0xc04438);
                        graphics.fillRoundRect(66, rowY, 44, 13, 10, 10);
                    }

                    if (row + 1 == round || row == round && round == 0 || (visibleMask >> 8) % 2 == 1) {
                        textRenderer.fontIndex = 1;
                        textRenderer.drawTextById(graphics, 60, 88, rowY + 6, 3);
                    }
                }
                // Later ladder frames skip the background, score, coin count and full repaint
                // until something resets the mask.
                visibleMask = 511;
                setBit(0, false);
                setBit(4, false);
                setBit(8, false);
                setBit(7, false);
                break;

            // Slot screen: header bar and title, then either the idle machine image with the
            // prompt, or the last payout box and the three reels.
            case 13: // slot reels
                fillBackground(graphics, 0x760076);

                graphics.setColor(0x9b9aad);
                graphics.fillRect(0, 0, 128, textRenderer.getLineHeightAt(0));
                graphics.setColor(0x368a36);
                graphics.fillRect(16, 0, 96, textRenderer.getLineHeightAt(0));

                textRenderer.fontIndex = 1;
                textRenderer.drawText(graphics, BitmapFont.encodeText("cherry triple"),
                        64, 0, 17);

                if (reshuffle) {
                    drawStatus(graphics);
                    sprites.drawClippedImage(graphics, (byte) 14, 64, 19, 120, 60, 0, 0, 17);

                    textRenderer.fontIndex = 1;
                    textRenderer.drawTextById(graphics, 45, 64, 93, 33);

                    return;
                }

                graphics.setColor(0x5b7dd4);
                graphics.fillRect(0, 93, 54, 11);
                graphics.setColor(0);
                graphics.fillRoundRect(2, 95, 37, 8, 6, 6);
                textRenderer.fontIndex = 0;
                textRenderer.drawText(graphics, BitmapFont.encodeText(lastWin + ""),
                        20, 99, 3);
                sprites.drawClippedImage(graphics, (byte) 14, 64, 19, 120, 66, 0, 60, 17);
                int clipY = 0;
                int spare = 0;
                int clipH = 0;

                // Slow reels draw three 13-pixel symbol cells clipped to the window from y 27 to
                // 67; fast reels draw the blurred strip at reelY.
                for (byte reel = 0; reel < 3; reel ++) {
                    if (reelSpins[reel] <= 9) {
                        for (byte sym = 0; sym < 3; sym ++) {
                            int rowOffset = reelOffset[reel] + sym * 13;

                            // Each cell is clipped to the part below y 27: a cell at y 20 gets
                            // clipY 27 and clipH 20 + 13 - 27 = 6, so its bottom 6 pixels show;
                            // cells wholly above get height 0.
                            clipY = 27 > rowOffset ? 27 : rowOffset;
                            clipH = rowOffset + 13 - 27 > 13 ? 13 : rowOffset + 13 - 27;
                            if (clipH < 0 || reelOffset[reel] + sym * 13 + 13 < 27) {
                                clipH = 0;
                            }

                            graphics.setClip(17 + reel * 35, clipY, 25, clipH);
                            // The symbol image is a column of 13-pixel cells; shifting it up by
                            // symbol * 13 puts the wanted cell in the clip.
                            sprites.drawImage(graphics, (byte) 13, 17 + reel * 35 + 12,
                                    reelOffset[reel] + sym * 13 - reelSymbols[sym][reel] * 13, 17);
                        }

                        // Below the last symbol the rest of the window gets the strip image from
                        // clipY down.
                        clipY += clipH;

                        graphics.setClip(17 + reel * 35, clipY, 25, 40 - (clipY - 27));
                        sprites.drawImage(graphics, (byte) 13, 17 + reel * 35 + 12, clipY, 17);
                    } else {
                        clipY = 27;
                        clipH = 40;
                        graphics.setClip(17 + reel * 35, 27, 25, 40);
                        // When reelY passes 40 a second copy, anchored by its bottom edge, covers
                        // the top of the window.
                        sprites.drawImage(graphics, (byte) 13, 17 + reel * 35 + 12, reelY[reel], 17);
                        if (reelY[reel] > 40) {
                            sprites.drawImage(graphics, (byte) 13, 17 + reel * 35 + 12, reelY[reel], 33);
                        }
                    }
                }
                graphics.setClip(0, 0, 128, 128);
                break;

            // Dice: three slots 29 pixels apart, each showing its final face, the rolling face
            // tick + 1, or the blank die sprite.
            case 14: // dice
                drawStatus(graphics);

                if ((visibleMask >> 2) % 2 != 1) {
                    return;
                }

                fillBackground(graphics, 0x885060);

                int count = 0;

                for (byte slot = 0; slot < 3; slot++) {
                    int slotY = 4 + slot * 29;

                    textRenderer.fontIndex = 1;
                    // (26 - baseline) >> 1 centres the label on the 26-pixel die; a baseline of 10
                    // gives slotY + 8.
                    textRenderer.drawText(graphics,
                            BitmapFont.encodeText("x " + ((slot + 1) * 100)),
                            86,
                            slotY + (26 - textRenderer.getBaselineAt(1) >> 1),
                            17);

                    if (slotValues[slot] > 0) {
                        drawDice(graphics, slotValues[slot], 34, slotY);
                    } else if (slotValues[slot] == 0) {
                        drawDice(graphics, tick + 1, 34, slotY);
                    } else {
                        sprites.drawClippedImage(graphics, (byte) 8, 34, slotY, 27, 26, 58, 88, 20);
                    }

                    // The selected slot is framed unless it is rolling or the round is over.
                    if (slot == selected - 1 && slotValues[slot] != 0 && !roundOver) {
                        graphics.setColor(0xffff00);
                        graphics.drawRect(32, slotY - 2, 28, 27);
                    }
                }
                break;

            case 15: // memory pairs
                drawBoard(graphics);
                break;

            // Choice screen: a full repaint draws the background, title and three rows with icons
            // and text; otherwise only the row frames are redrawn, gold on the selected row unless
            // a choice is in progress and background-coloured elsewhere.
            case 16:
                if (animating) {
                    drawIcon(graphics, screenState);
                    break;
                }

                if ((visibleMask >> 2) % 2 != 1) {
                    return;
                }

                if ((visibleMask >> 8) % 2 == 1) {
                    fillBackground(graphics, 0x355c95);
                }

                if ((visibleMask >> 8) % 2 == 1) {
                    textRenderer.fontIndex = 1;
                    textRenderer.drawTextById(graphics, 63, 64, titleY, 17);
                }

                for (byte row = 0; row < 3; row++) {
                    int rowY = 14 + row * 26;

                    if ((visibleMask >> 8) % 2 != 1) {
                        if (row == selected - 1 && !waiting) {
                            graphics.setColor(0xc89008);
                            graphics.drawRoundRect(4, rowY - 1, 119, 25, 21, 21);
                        } else {
                            graphics.setColor(0x355c95);
                            graphics.drawRoundRect(4, rowY - 1, 119, 25, 21, 21);
                        }
                    } else {
                        if (row == selected - 1 && !waiting) {
                            graphics.setColor(0xc89008);
                            graphics.drawRoundRect(4, rowY - 1, 119, 25, 21, 21);
                        }

                        graphics.setColor(0x2860);
                        graphics.fillRoundRect(5, rowY, 118, 24, 21, 21);
                        graphics.setClip(6, rowY + 3, 25, 19);
                        // The icon strip has 19-pixel cells; shifting it up by row * 19 shows the
                        // row's icon.
                        sprites.drawImage(graphics, (byte) 12, 6, rowY + 3 - row * 19, 20);
                        graphics.setClip(0, 0, 128, 128);

                        textRenderer.fontIndex = 1;
                        switch (row) {
                            case 0:
                                textRenderer.drawTextById(graphics, 64, 32, rowY + 5, 20);
                                break;
                            case 1:
                                textRenderer.drawTextById(graphics, 65, 32, rowY + 5, 20);
                                break;
                            case 2:
                                textRenderer.drawTextById(graphics, 94, 32, rowY + 2, 20);
                                textRenderer.drawTextById(graphics, 66, 32, rowY + 9, 20);
                                break;
                        }
                    }
                }

                visibleMask = 511;
                setBit(0, false);
                setBit(6, false);
                setBit(7, false);
                setBit(8, false);
                break;

            case 21:
            case 25:
                drawIcon(graphics, 21);
                break;

            case 23:
                drawIcon(graphics, 23);
                break;

            case 24: // high score name entry
                if (dialog != null) {
                    dialog.paint(graphics);
                }
                break;
        }

        // Once a round is over, later frames outside state 16 skip the mini-game area, background
        // and coin count while finishRound counts.
        if ((visibleMask >> 2) % 2 == 1 && roundOver &&
                screenState != 16) {
            visibleMask = 511;
            setBit(2, false);
            setBit(0, false);
            setBit(7, false);
        }
    }

    /**
     * Sets up the state the wheel landed on, or state 13 from the choice screen: clears the
     * previous round's flags and winnings, then runs the state's own setup; the final screenState
     * may differ from state.
     */
    private void startState(int state) {
        setHint(-1, 0, true);
        pendingWin = 0;

        lastWin = 0;
        waiting = false;
        roundOver = false;
        paused = false;
        banner = false;
        redraw = false;
        animating = false;
        panelY = 85;
        visibleMask = 511;

        ObrSW.app.flow.ticks = 0;

        switch (state) {
            // Squares 0 to 3 open the memory game (15) with a preset prize of 100, 250, 500 or
            // 750, which resetRound copies into rewardBonus.
            case 0: // 100
                pendingWin = 100;
                state = 15;
                resetRound(15);
                banner = true;
                setHint(53, 128, true);
                sprites.unloadImage((byte) 18);
                break;
            case 1: // 250
                pendingWin = 250;
                state = 15;
                resetRound(15);
                banner = true;
                setHint(53, 128, true);
                sprites.unloadImage((byte) 18);
                break;
            case 2: // 500
                pendingWin = 500;
                state = 15;
                resetRound(15);
                banner = true;
                setHint(53, 128, true);
                sprites.unloadImage((byte) 18);
                break;
            case 3: // 750
                pendingWin = 750;
                state = 15;
                resetRound(15);
                banner = true;
                setHint(53, 128, true);
                sprites.unloadImage((byte) 18);
                break;
            // Coin squares add 2 (state 4) or 3 (state 5) coins.
            case 4:
                coins = coins + 2;
                countImage = BitmapFont.appendBytes(BitmapFont.encodeText("" + coins), textRenderer.getText(27), (byte) 5);

                setHint(41, 128, true);
                panelY = 93;
                wheel.savedPosition = wheel.position;
                break;

            case 5:
                coins = coins + 3;
                countImage = BitmapFont.appendBytes(BitmapFont.encodeText("" + coins), textRenderer.getText(27), (byte) 5);

                setHint(42, 128, true);
                panelY = 93;
                wheel.savedPosition = wheel.position;
                break;

            // The assist square grants assisted; landing on it while assisted is still held also
            // adds one coin.
            case 6:
                if (assisted) {
                    setHint(36, 128, true);
                    coins++;
                    countImage = BitmapFont.appendBytes(BitmapFont.encodeText("" + coins), textRenderer.getText(27), (byte) 5);
                } else {
                    setHint(38, 128, true);
                }

                assisted = true;
                panelY = 93;
                wheel.savedPosition = wheel.position;
                break;

            // Tile games deal their grid in resetRound and start with the intro icon.
            case 7:
                resetRound(state);
                animating = true;
                setHint(58, 128, true);
                break;

            case 8:
                setHint(37, 128, true);
                panelY = 93;
                wheel.savedPosition = wheel.position;
                break;

            case 10:
                resetRound(state);
                animating = true;
                setHint(70, 128, true);
                break;

            case 11:
                resetRound(state);
                animating = true;
                setHint(72, 128, true);
                break;

            // The ladder starts at step 5 with the left side lit.
            case 12:
                round = 5;
                selected = 1;
                phase = 0;
                if (quick) {
                    ObrSW.app.flow.state = 25;
                } else {
                    ObrSW.app.flow.state = 120;
                }
                animating = true;
                setHint(61, 128, true);
                break;

            // Slot reels: five spins from round 0 with an intro banner; images 8 and 18 are
            // unloaded.
            case 13: // slot reels
                round = 0;
                pendingWin = 0;
                reshuffle = true;

                banner = true;
                setHint(44, 128, true);

                sprites.unloadImage((byte) 8);
                sprites.unloadImage((byte) 18);
                break;

            // Dice slots start at -1, -2, -3; any negative value marks a slot as unrolled.
            case 14: // dice
                selected = 1;
                tick = 0;
                round = 0;

                for (byte slot = 0; slot < 3; slot++) {
                    slotValues[slot] = (byte)(-1 * (slot + 1));
                }

                banner = true;
                setHint(62, 128, true);
                sprites.unloadImage((byte) 18);
                break;

            case 16:
                animating = true;
                setHint(67, 128, true);
                selected = 1;
                wheel.savedPosition = wheel.position;
                sprites.unloadImage((byte) 8);
                break;
        }

        // The state number is stored last, after case code that may have changed it.
        screenState = state;

        sprites.stopSound();

        sprites.playSound((byte) 10, false);
    }

    /**
     * Draws nine new symbols 0 to 4 and resets each reel to speed 22, offset -18 and delays 1, 2,
     * 3; reelY starts the strips at staggered heights. The outer index serves as the row for
     * symbols and as the reel for the other arrays.
     */
    private void resetReels() {
        for (byte row = 0; row < 3; row++) {
            for (byte col = 0; col < 3; col++) {
                reelSymbols[row][col] = (byte) (Math.abs(ObrSW.app.random.nextInt()) % 5);
            }
            reelSpins[row] = 22;
            reelDelay[row] = row + 1;
            reelOffset[row] = -18;
        }

        reelY[0] = 13;
        reelY[1] = 33;
        reelY[2] = 43;

        ObrSW.app.flow.state = 10;
        ObrSW.app.flow.ticks = 0;
    }

    /**
     * Shows hint text id starting at x; an id of -1 removes the hint.
     */
    private void setHint(int id, int x, boolean on) {
        hintId = id;
        hintX = x;
    }

    /**
     * Runs once per tick after a mini-game ends, using ticks as a script: with assist, blink for 7
     * ticks and double pendingWin; then blink pendingWin for 4 ticks; at tick 4 start the counting
     * sound and hint; then move 100 per tick (25 for small memory prizes) from pendingWin to
     * score; once empty, wait until ticks passes 13 and return to the board.
     */
    private void finishRound() {
        ObrSW.app.flow.state = 150;

        if (assisted && ObrSW.app.flow.ticks < 7 &&
                pendingWin > 0 && screenState != 15) {
            // Blinks the assist marker before the doubling; memory payouts are not doubled.
            paused = !paused;
            return;
        }

        if (assisted && ObrSW.app.flow.ticks == 7 &&
                pendingWin > 0 && screenState != 15) {
            assisted = false;
            doubled = true;
            // A slot total of 1500 becomes 3000; ticks restart so the normal blink follows.
            pendingWin *= 2;
            ObrSW.app.flow.ticks = 0;
            return;
        }

        // waiting hides pendingWin on alternate ticks.
        if (ObrSW.app.flow.ticks < 4 && pendingWin > 0) {
            waiting = !waiting;
            return;
        }

        if (ObrSW.app.flow.ticks == 4 && pendingWin > 0) {
            wheel.savedPosition = wheel.position;

            sprites.playSound((byte) 4, true);
            setHint(33, 128, true);

            waiting = false;
            visibleMask = 511;

            if (screenState != 16) {
                setBit(2, false);
            }
            setBit(0, false);
            setBit(7, false);
            setBit(8, false);

            if (doubled) {
                doubled = false;
                return;
            }
        } else if (pendingWin > 0) {
            int step;

            // The memory game counts in 25s once 100 or less remains: a 250 prize goes 150, 50,
            // 25, 0.
            if (screenState == 15 && pendingWin <= 100) {
                step = 25;
            } else {
                step = 100;
            }

            // A remainder smaller than the step is paid whole, so 250 outside the memory game is
            // paid as 100, 100, 50.
            if (pendingWin >= step) {
                pendingWin -= step;
                score += step;
            } else {
                score += pendingWin;
                pendingWin = 0;
            }

            sprites.playSound((byte) 4, false);

            if (pendingWin <= 0) {
                // Jumping ticks to 5 holds the finished screen in the else branch until ticks
                // passes 13.
                ObrSW.app.flow.ticks = 5;
            }
        } else {
            // Nothing left to count, including rounds that paid nothing: silence, then back to the
            // board after tick 13.
            sprites.stopSound();
            if (ObrSW.app.flow.ticks > 13) {
                ObrSW.app.flow.state = 30;
                changeScreen(20);
                setHint(-1, 0, true);
                roundOver = false;
            }
        }
    }

    /**
     * Reads the middle row: three equal symbols other than 1 pay 1500, three 1s pay 2500, any two
     * 1s pay 1000, a single 1 pays 500, otherwise 0. The row 1, 3, 1 pays 1000 through the
     * first-and-last check.
     */
    private int computePayout() {
        if (reelSymbols[1][0] != 1 && reelSymbols[1][0] == reelSymbols[1][1] &&
                reelSymbols[1][1] == reelSymbols[1][2]) {
            return 1500;
        }

        if (reelSymbols[1][0] == 1 && reelSymbols[1][0] == reelSymbols[1][1] &&
                reelSymbols[1][1] == reelSymbols[1][2]) {
            return 2500;
        }

        if (reelSymbols[1][0] == 1 && reelSymbols[1][0] == reelSymbols[1][1]) {
            return 1000;
        }

        if (reelSymbols[1][1] == 1 && reelSymbols[1][1] == reelSymbols[1][2]) {
            return 1000;
        }

        if (reelSymbols[1][0] == 1 && reelSymbols[1][0] == reelSymbols[1][2]) {
            return 1000;
        }

        return reelSymbols[1][0] == 1 || reelSymbols[1][1] == 1 ||
                reelSymbols[1][2] == 1 ? 500 : 0;
    }

    /**
     * Winnings box on the left of the status bar, hidden while waiting so finishRound can blink
     * it, with the assist marker to its right.
     */
    private void drawStatus(Graphics graphics) {
        graphics.setColor(0x5b7dd4);
        graphics.fillRect(0, 93, 54, 11);

        graphics.setColor(0);
        graphics.fillRoundRect(2, 95, 37, 8, 6, 6);

        if (!waiting) {
            textRenderer.fontIndex = 0;

            textRenderer.drawText(graphics, BitmapFont.encodeText(
                            pendingWin + ""), 20, 99, 3);
        }

        if (assisted && !paused) {
            textRenderer.fontIndex = 1;
            textRenderer.drawTextById(graphics, 31, 40,
                    99 + textRenderer.getBaselineAt(1), 36);
        }
    }

    /**
     * Draws the die face sprite and black pips for 1 to 6; pips sit at offsets 2, 9 and 16, the
     * left, middle and right (or top, middle and bottom) positions on the 27×26 face.
     */
    private void drawDice(Graphics graphics, int pips, int x, int y) {
        graphics.setColor(0x0);
        sprites.drawClippedImage(graphics, (byte) 8, x, y, 27, 26, 58, 114, 20);

        switch (pips) {
            case 1:
                graphics.fillRoundRect(x + 9, y + 9, 6, 6, 5, 5);
                break;

            case 2:
                graphics.fillRoundRect(x + 2, y + 2, 6, 6, 5, 5);
                graphics.fillRoundRect(x + 16, y + 16, 6, 6, 5, 5);
                break;

            case 3:
                graphics.fillRoundRect(x + 2, y + 2, 6, 6, 5, 5);
                graphics.fillRoundRect(x + 9, y + 9, 6, 6, 5, 5);
                graphics.fillRoundRect(x + 16, y + 16, 6, 6, 5, 5);
                break;

            case 4:
                graphics.fillRoundRect(x + 2, y + 2, 6, 6, 5, 5);
                graphics.fillRoundRect(x + 16, y + 2, 6, 6, 5, 5);
                graphics.fillRoundRect(x + 2, y + 16, 6, 6, 5, 5);
                graphics.fillRoundRect(x + 16, y + 16, 6, 6, 5, 5);
                break;

            case 5:
                graphics.fillRoundRect(x + 2, y + 2, 6, 6, 5, 5);
                graphics.fillRoundRect(x + 16, y + 2, 6, 6, 5, 5);
                graphics.fillRoundRect(x + 2, y + 16, 6, 6, 5, 5);
                graphics.fillRoundRect(x + 16, y + 16, 6, 6, 5, 5);
                graphics.fillRoundRect(x + 9, y + 9, 6, 7, 5, 5);
                break;

            case 6:
                graphics.fillRoundRect(x + 2, y + 2, 6, 6, 5, 5);
                graphics.fillRoundRect(x + 16, y + 2, 6, 6, 5, 5);
                graphics.fillRoundRect(x + 2, y + 16, 6, 6, 5, 5);
                graphics.fillRoundRect(x + 16, y + 16, 6, 6, 5, 5);
                graphics.fillRoundRect(x + 2, y + 9, 6, 6, 5, 5);
                graphics.fillRoundRect(x + 16, y + 9, 6, 6, 5, 5);
                break;
        }
    }

    /**
     * Fills the 128×93 play area; of the three fills only the last colour remains.
     */
    private static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(0x5b7dd4);
        graphics.fillRect(0, 0, 128, 93);

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 93);

        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 93);
    }

    /**
     * Black 45×42 frame in the middle, then a picture for the given state; sprite icons are cells
     * 41 pixels apart in image 18 (state 21 at 0, state 8 at 41, state 10 at 82), while states 4
     * and 5 are drawn from shapes and text.
     */
    private void drawIcon(Graphics graphics, int icon) {
        graphics.setColor(0x0);
        graphics.fillRect(40, 35, 45, 42);

        textRenderer.fontIndex = 1;

        switch (icon) {
            case 4:
                graphics.setColor(0x2f5a92);
                graphics.fillRect(41, 36, 43, 40);

                graphics.setColor(0xaf3826);
                graphics.fillRoundRect(49, 43, 25, 25, 45, 42);

                textRenderer.fontIndex = 0;
                textRenderer.drawTextById(graphics, 32, 63, 43, 33);
                textRenderer.drawTextById(graphics, 32, 63, 68, 17);

                textRenderer.fontIndex = 1;
                textRenderer.drawText(graphics, BitmapFont.encodeText("+1"), 61, 56, 3);
                break;

            case 5:
                graphics.setColor(0x2f5a92);
                graphics.fillRect(41, 36, 43, 40);

                graphics.setColor(0xaf3826);
                graphics.fillRoundRect(49, 43, 25, 25, 45, 42);

                textRenderer.fontIndex = 0;
                textRenderer.drawTextById(graphics, 32, 63, 43, 33);
                textRenderer.drawTextById(graphics, 32, 63, 68, 17);

                textRenderer.fontIndex = 1;
                textRenderer.drawText(graphics, BitmapFont.encodeText("+2"), 61, 56, 3);
                break;

            case 6:
                sprites.drawClippedImage(graphics, (byte) 18, 40, 35, 45, 42, 0, 328, 20);
                break;

            case 7:
                sprites.drawClippedImage(graphics, (byte) 18, 40, 35, 45, 42, 0, 123, 20);
                break;

            case 8:
                sprites.drawClippedImage(graphics, (byte) 18, 40, 35, 45, 42, 0, 41, 20);

                textRenderer.fontIndex = 0;
                textRenderer.drawTextById(graphics, 34, 63, 44, 33);
                textRenderer.drawTextById(graphics, 34, 63, 67, 17);
                break;

            case 10:
                sprites.drawClippedImage(graphics, (byte) 18, 40, 35, 45, 42, 0, 82, 20);
                break;

            case 11:
                sprites.drawClippedImage(graphics, (byte) 18, 40, 35, 45, 42, 0, 164, 20);
                break;

            case 12:
                sprites.drawClippedImage(graphics, (byte) 18, 40, 35, 45, 42, 0, 246, 20);
                break;

            case 16:
                sprites.drawClippedImage(graphics, (byte) 18, 40, 35, 45, 42, 0, 287, 20);
                break;

            case 21:
                sprites.drawClippedImage(graphics, (byte) 18, 40, 35, 45, 42, 0, 0, 20);
                break;

            case 23:
                sprites.drawClippedImage(graphics, (byte) 18, 40, 35, 45, 42, 0, 205, 20);
                break;
        }
    }

    /**
     * Closes the pause menu, restores the saved tick count and restarts the looping sound pause
     * stopped: the spin tone, or the counting sound when a round is counting with no doubling
     * pending.
     */
    public final void resume() {
        ObrSW.app.flow.ticks = savedTimer;
        menuOpen = false;
        visibleMask = 511;

        if (screenState == 21) {
            playTone(true);
        } else if (roundOver && pendingWin > 0 && (!assisted || screenState == 15)) {
            sprites.playSound((byte) 4, true);
        }
    }

    /**
     * Opens the menu at entry 0 unless it is already open or the game is on game over or name
     * entry; saves ticks and stops the spin, counting and grid payout sounds.
     */
    public final void pause() {
        if (menuOpen || screenState == 24 || screenState == 23) {
            return;
        }

        savedTimer = ObrSW.app.flow.ticks;

        menuOpen = true;
        menuIndex = 0;
        visibleMask = 511;
        menuSaved = 0;

        if (screenState == 21) {
            playTone(false);
        } else if (roundOver) {
            sprites.stopSound();
        } else if (screenState == 11 && firstPick != -1) {
            sprites.stopSound();
        } else if (screenState == 10 && foundCount == 4) {
            sprites.stopSound();
        }
    }

    /**
     * Field order: save flag, the constant 20, score, coins, assisted, screenState, memory board,
     * wheel, sound flag, ten name/score rows, then 24 flag/score pairs; load reads them in the
     * same order.
     */
    public final void save(DataOutputStream stream) throws Exception {
        boolean settled;

        // A round counts as settled once a choice is made in state 16, or once counting has
        // started (past tick 4, no doubling pending); its whole pendingWin is then added to score
        // for the save.
        if (roundOver && screenState == 16) {
            settled = true;
        } else settled = roundOver && (!assisted || screenState == 15) && ObrSW.app.flow.ticks > 4;

        if (settled) {
            score += pendingWin;
        }

        // On game over and name entry the save flag is left as it is.
        if (screenState != 24 && screenState != 23) {
            Prefs.hasSave = true;
        }

        stream.writeBoolean(Prefs.hasSave);
        stream.writeInt(20);

        stream.writeInt(score);
        // Adds back one coin unless the game is on the board, spinning, on a short screen, on game
        // over, or the round is settled; inside a mini-game this returns the coin its spin cost.
        if (screenState != 23 && screenState != 20 &&
                screenState != 21 && !settled && screenState != 4 &&
                screenState != 5 && screenState != 8 && screenState != 6) {
            coins++;
        }
        stream.writeInt(coins);
        // A doubling in progress is saved as a held assist.
        if (doubled) {
            assisted = true;
        }
        stream.writeBoolean(assisted);
        stream.writeInt(screenState);

        saveBoard(stream);
        wheel.save(stream);
        stream.writeBoolean(sprites.soundEnabled);

        for (int row = 0; row < 10; row++) {
            stream.writeUTF(highScores[0][row]);
            stream.writeUTF(highScores[1][row]);
        }

        for (int idx = 0; idx < 24; idx ++) {
            stream.writeByte(saveFlags[idx]);
            stream.writeInt(saveScores[idx]);
        }
    }

    /**
     * Reads the fields in save's order and needs the wheel and cards created by an earlier
     * enterScreen. With no save, the game fields are read and dropped so the sound flag and high
     * scores that follow still line up.
     */
    public final void load(DataInputStream stream) throws Exception {
        Prefs.hasSave = stream.readBoolean();

        if (Prefs.hasSave) {
            // The first int is the constant 20 written by save; the real state comes after
            // assisted and overwrites it.
            screenState = stream.readInt();

            score = stream.readInt();
            coins = stream.readInt();
            assisted = stream.readBoolean();
            screenState = stream.readInt();
            loadBoard(stream, true);
            wheel.load(stream, true);
        } else {
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readBoolean();
            stream.readInt();
            loadBoard(stream, false);
            wheel.load(stream, false);
        }

        sprites.soundEnabled = stream.readBoolean();

        for (int row = 0; row < 10; row++) {
            highScores[0][row] = stream.readUTF();
            highScores[1][row] = stream.readUTF();
        }

        for (int idx = 0; idx < 24; idx++) {
            saveFlags[idx] = stream.readByte();
            saveScores[idx] = stream.readInt();
        }

        setHint(9, 128, false);
    }

    /**
     * Chooses the spin sound by column band, 0 to 2, 3 to 6 and 7 to 9; turning off stops the
     * sound for the same bands.
     */
    public final void playTone(boolean on) {
        if (on) {
            if (column < 3) {
                sprites.playSound((byte) 1, false);
            } else if (column < 7) {
                sprites.playSound((byte) 2, false);
            } else if (column < 10) {
                sprites.playSound((byte) 3, false);
            }
        } else if (column < 3) {
            sprites.stopSound();
        } else if (column < 7) {
            sprites.stopSound();
        } else if (column < 10) {
            sprites.stopSound();
        }
    }

    /**
     * Switches screenState with per-target setup: 16 runs startState, 20 prepares the board, 23
     * clears the hint. Leaving the slot state unloads image 14.
     */
    private void changeScreen(int newScreen) {
        switch (newScreen) {
            case 16:
                panelY = 85;
                startState(16);
                break;

            case 20:
                panelY = 93;
                wheel.savedPosition = wheel.position;
                redraw = true;
                // The marker takes one step on each return to the board, and the board sound plays
                // only if coins remain.
                bounceColumn();

                if (coins > 0) {
                    sprites.stopSound();
                    sprites.playSound((byte) 9, false);
                }
                sprites.unloadImage((byte) 8);
                break;

            case 23:
                setHint(-1, 0, false);
                break;

            default:
                break;
        }

        if (screenState == 13) {
            sprites.unloadImage((byte) 14);
        }

        screenState = newScreen;
        visibleMask = 511;
    }

    /**
     * True when any of the ten rows is empty or holds a lower score, checked from the bottom row
     * up; a full table ending in 1200 lets 1300 in at the first check.
     */
    private boolean qualifiesForScore() {
        for (byte row = 9; row >= 0; row--) {
            if (highScores[1][row] == null || "".equals(highScores[1][row])) {
                return true;
            }

            int parsed = Integer.parseInt(highScores[1][row]);

            if (score > parsed) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps score to a level for ResultScreen: below 25000 a random 9 to 11, below 26999 6 to 8,
     * below 29999 3 to 5, then 2, 1, and 0 from 40000 up.
     */
    private byte pickLevel() {
        int level = -1;

        if (score < 25000) {
            level = (byte) (Math.abs(ObrSW.app.random.nextInt()) % 3) + 9;
        } else if (score < 26999) {
            level = (byte) (Math.abs(ObrSW.app.random.nextInt()) % 3) + 6;
        } else if (score < 29999) {
            level = (byte) (Math.abs(ObrSW.app.random.nextInt()) % 3) + 3;
        } else if (score < 34999) {
            level = 2;
        } else if (score < 39999) {
            level = 1;
        } else if (score >= 40000) {
            level = 0;
        }

        // Converts through a string to return the level as a byte.
        return Byte.parseByte(Integer.toString(level));
    }

    /**
     * Inserts at the first row whose score is not higher (empty rows count as 0), shifts the rows
     * below down and drops row 9; a row that fails to parse is cleared and counted as 0. With rows
     * 900, 500, 300 a score of 600 goes to row 1 and 500 moves to row 2. Saves through
     * ObrSW.app.menu.save in every case.
     */
    private void recordScore(String name) {
        for (int row = 0; row < 10; row++) {
            int parsed;
            try {
                if (highScores[1][row] == null || "".equals(highScores[1][row])) {
                    parsed = 0;
                } else {
                    parsed = Integer.parseInt(highScores[1][row]);
                }
            } catch (Exception e) {
                highScores[1][row] = "";
                highScores[0][row] = "";
                parsed = 0;
            }

            if (score >= parsed) {
                for (byte idx = 9; idx > row; idx--) {
                    highScores[1][idx] = highScores[1][idx - 1];
                    highScores[0][idx] = highScores[0][idx - 1];
                }

                highScores[1][row] = String.valueOf(score);
                highScores[0][row] = name;

                ObrSW.app.menu.save();
                return;
            }
        }

        ObrSW.app.menu.save();
    }

    /**
     * Drops the tile grid so the next tile game allocates it, creates the card array once, and
     * deals through shuffleCards.
     */
    private void startDeal(byte mode) {
        tiles = null;

        if (cards == null) {
            cards = new byte[16];
        }

        shuffleCards(mode);
    }

    /**
     * Runs resetRound(15); mode 0 then deals a new board of two cards each of -1 to -8, face down,
     * and clears matchTotal.
     */
    private void shuffleCards(byte mode) {
        int unusedCount = 0;

        resetRound(15);

        if (mode == 0) {
            matchTotal = 0;

            for (byte idx = 0; idx < 16; idx++) {
                cards[idx] = (byte)(-1 * (idx / 2 + 1));
            }

            // Fisher–Yates: each pass swaps a random card from the first left positions into
            // position left - 1.
            for (byte left = 16; left > 0; left--) {
                byte pick = (byte)(Math.abs(ObrSW.app.random.nextInt()) % left);
                byte hold = cards[pick];
                cards[pick] = cards[left - 1];
                cards[left - 1] = hold;
            }
        }

        bonusFlag = false;
    }

    /**
     * State 7 tiles: -1 to -5 three times each plus an extra -1 at the end, so value 1 has four
     * tiles; all face down, then shuffled.
     */
    private void shuffleTiles() {
        int unusedCount = 0;

        selectCount = 0;

        if (tiles == null) {
            tiles = new byte[16];
        }

        for (byte idx = 0; idx < 15; idx++) {
            tiles[idx] = (byte)(-1 * (idx / 3 + 1));
        }

        tiles[15] = -1;

        for (byte left = 16; left > 0; left--) {
            byte pick = (byte)(Math.abs(ObrSW.app.random.nextInt()) % left);
            byte hold = tiles[pick];
            tiles[pick] = tiles[left - 1];
            tiles[left - 1] = hold;
        }
    }

    /**
     * State 11 tiles: -1 to -16 in grid order and a random hidden index 0 to 15.
     */
    private void shuffleOne() {
        if (tiles == null) {
            tiles = new byte[16];
        }

        for (byte idx = 0; idx < 16; idx++) {
            tiles[idx] = (byte)(-1 * (idx + 1));
        }

        hiddenIndex = (byte)(Math.abs(ObrSW.app.random.nextInt()) % 16);
    }

    /**
     * State 10 tiles: four each of -1 to -4, shuffled, then gathered so one random row or column
     * holds all four -1 tiles.
     */
    private void shufflePairs() {
        int unusedCount = 0;

        if (tiles == null) {
            tiles = new byte[16];
        }

        for (byte idx = 0; idx < 16; idx++) {
            tiles[idx] = (byte)(-1 * (idx / 4 + 1));
        }

        for (byte left = 16; left > 0; left--) {
            byte pick = (byte)(Math.abs(ObrSW.app.random.nextInt()) % left);
            byte hold = tiles[pick];
            tiles[pick] = tiles[left - 1];
            tiles[left - 1] = hold;
        }

        // half chooses a row (1) or a column (0), and quarter which one.
        byte half = (byte)(Math.abs(ObrSW.app.random.nextInt()) % 2);
        byte quarter = (byte)(Math.abs(ObrSW.app.random.nextInt()) % 4);

        // move the -1 tiles out of one random row or column
        if (half == 1) {
            // Each cell of the row that is not -1 swaps with a -1 tile outside the row; four -1
            // tiles exist, so one is outside for each cell that needs it. quarter 2 covers cells 8
            // to 11.
            for (int cell = quarter * 4; cell < (quarter + 1) * 4; cell++) {
                if (tiles[cell] != -1) {
                    for (byte other = 0; other < 16; other++) {
                        if (tiles[other] == -1 && (other < quarter * 4 || other >= (quarter + 1) * 4)) {
                            byte swap = tiles[other];
                            tiles[other] = tiles[cell];
                            tiles[cell] = swap;
                            break;
                        }
                    }
                }
            }
        } else {
            // Column case: cells quarter, quarter + 4, + 8, + 12, e.g. 1, 5, 9, 13.
            for (byte cell = quarter; cell < 16; cell += 4) {
                if (tiles[cell] != -1) {
                    for (byte other = 0; other < 16; other++) {
                        if (tiles[other] == -1 && quarter != other % 4) {
                            byte swap = tiles[other];
                            tiles[other] = tiles[cell];
                            tiles[cell] = swap;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears picks and counters and puts the cursor on cell 0; penaltyMax 16 is one per tile.
     * Kinds 7, 10 and 11 deal their grid; 15 copies the preset pendingWin into rewardBonus.
     */
    private void resetRound(int kind) {
        selected = 0;
        pairsFound = 0;
        penaltyTicks = 0;
        penaltyMax = 16;
        foundCount = 0;
        firstPick = -1;
        secondPick = -1;

        revealed = false;
        bonusFlag = false;
        rewardBonus = 0;

        switch (kind) {
            case 7:
                shuffleTiles();
                break;
            case 10:
                shufflePairs();
                break;
            case 11:
                shuffleOne();
                break;
            case 15:
                rewardBonus = pendingWin;
                break;
        }
    }

    /**
     * Draws the current grid state: cell i sits at x 12 + (i % 4) * 26, y gridTop + (i / 4) * 20,
     * so cell 6 is at x 64 one row down; the selection frame comes last.
     */
    private void drawBoard(Graphics graphics) {
        int unusedA = 0;
        int unusedB = 0;
        byte shade = 0;
        byte penaltyShown = 0;

        switch (screenState) {
            case 7:
                if ((visibleMask >> 8) % 2 == 1) {
                    fillBackground(graphics, 0x355c95);
                    textRenderer.fontIndex = 1;
                    textRenderer.drawTextById(graphics, 57, 64, titleY, 17);
                }

                for (byte idx = 0; idx < 16; idx++) {
                    int cellX = 12 + idx % 4 * 26;
                    int cellY = gridTop + idx / 4 * 20;

                    if ((visibleMask >> 8) % 2 == 1) {
                        // Face-down tiles take a shade by row (top, middle two, bottom) and
                        // face-up tiles a fourth, each a 20-pixel row of image 8.
                        if (tiles[idx] < 0) {
                            if (idx / 4 == 0) {
                                shade = 0;
                            } else if (idx / 4 == 1 || idx / 4 == 2) {
                                shade = 1;
                            } else if (idx / 4 == 3) {
                                shade = 2;
                            }
                        } else {
                            shade = 3;
                        }

                        sprites.drawClippedImage(graphics, (byte) 8, cellX, cellY, 26, 20,
                                0, 0 + shade * 20, 20);

                        // Face-up tiles show their prize, except the matched pair while revealed
                        // is set, which makes them blink.
                        if (tiles[idx] > 0 &&
                                (secondPick == -1 || idx != secondPick && idx != firstPick ||
                                        !revealed)) {
                            shade = (byte)(tiles[idx] - 1);
                            drawText(graphics, 4, "" + prizeAmounts[shade], cellX + 13 - 1, cellY + 5, 17);
                        }
                    }
                }

                if (selected != -1) {
                    int cellX = 12 + selected % 4 * 26;

                    int cellY = gridTop + selected / 4 * 20;

                    // During the reveal animation the selected cell shows frame selectCount of the
                    // flip strip instead of the frame.
                    if (selecting) {
                        sprites.drawClippedImage(graphics, (byte) 8, cellX, cellY,
                                26, 20, 26, 0 + selectCount * 20, 20);
                        return;
                    }

                    graphics.setColor(0xffff00);
                    graphics.drawRect(cellX - 1, cellY - 1, 26, 20);
                    return;
                }
                break;

            case 10:
                fillBackground(graphics, 0x39a24a);
                textRenderer.fontIndex = 1;
                textRenderer.drawTextById(graphics, 69, 64, titleY, 17);

                for (byte idx = 0; idx < 16; idx++) {
                    int cellX = 12 + idx % 4 * 26;
                    int cellY = gridTop + idx / 4 * 20;

                    byte tileLevel;

                    // After the four -1 tiles are found, the first penaltyTicks face-down tiles in
                    // grid order are overlaid with 150, one more per paid step.
                    if (foundCount == 4 && tiles[idx] < 0 && penaltyShown < penaltyTicks) {
                        tileLevel = 0;
                    } else if (tiles[idx] < 0) {
                        tileLevel = 0;
                    } else {
                        tileLevel = tiles[idx];
                    }

                    sprites.drawClippedImage(graphics, (byte) 8, cellX, cellY, 26, 20,
                            0, 80 + tileLevel * 20, 20);

                    if (foundCount == 4 && tiles[idx] < 0 && penaltyShown < penaltyTicks) {
                        penaltyShown++;

                        graphics.setColor(0x90cc3e);
                        graphics.fillRect(cellX + 3, cellY + 3, 17, 12);
                        textRenderer.drawText(graphics,
                                BitmapFont.encodeText("150"), cellX + 13, cellY + 8, 3);
                    }
                }

                if (selected != -1) {
                    int cellX = 12 + selected % 4 * 26;
                    int cellY = gridTop + selected / 4 * 20;
                    graphics.setColor(0xffff00);
                    graphics.drawRect(cellX - 1, cellY - 1, 26, 20);
                }
                break;

            case 11:
                fillBackground(graphics, 0xf79d37);
                textRenderer.fontIndex = 1;
                textRenderer.drawTextById(graphics, 71, 64, titleY, 17);

                for (byte idx = 0; idx < 16; idx++) {
                    int cellX = 12 + idx % 4 * 26;
                    int cellY = gridTop + idx / 4 * 20;

                    int variant;

                    // Face-down tiles show their number idx + 1, the found hidden tile uses sprite
                    // variant 1, and other flipped tiles show text 73 before the hidden index or
                    // 74 after it; after the find, the paid face-down tiles show 100 instead of
                    // their number.
                    if (firstPick != -1 && tiles[idx] < 0 && penaltyShown < penaltyTicks) {
                        variant = 2;
                    } else if (tiles[idx] < 0) {
                        variant = 2;
                    } else if (idx >= hiddenIndex && idx <= hiddenIndex) {
                        variant = 1;
                    } else {
                        variant = 0;
                    }

                    sprites.drawClippedImage(graphics, (byte) 8, cellX, cellY, 26, 20,
                            58, 28 + variant * 20, 20);

                    if (firstPick != -1 && tiles[idx] < 0 && penaltyShown < penaltyTicks) {
                        penaltyShown++;

                        textRenderer.drawText(graphics, BitmapFont.encodeText("100"), cellX + 11,
                                cellY + 8, 3);
                    } else if (tiles[idx] < 0) {
                        textRenderer.drawText(graphics, BitmapFont.encodeText("" + (idx + 1)),
                                cellX + 11, cellY + 8, 3);
                    } else if (idx < hiddenIndex) {
                        textRenderer.drawLines(graphics,  textRenderer.wrapTextById(73, 26, 1),
                                cellX + 11 + 1, cellY + 8, 3, -3);
                    } else if (idx > hiddenIndex) {
                        textRenderer.drawLines(graphics,  textRenderer.wrapTextById(74, 26, 1),
                                cellX + 11 + 1, cellY + 8, 3, -3);
                    }
                }

                if (selected != -1) {
                    int cellX = 12 + selected % 4 * 26;
                    int cellY = gridTop + selected / 4 * 20;
                    graphics.setColor(0xffffff);
                    graphics.drawRect(cellX - 1, cellY - 1, 25, 20);
                    graphics.drawRect(cellX - 2, cellY, 25, 18);
                    return;
                }
                break;

            case 15: // memory pairs
                fillBackground(graphics, 0x355c95);
                // Result view: a value-2 pair shows a picture and text; any other match shows 11
                // coins and the preset prize in large digits.
                if (roundOver) {
                    if (bonusFlag) {
                        textRenderer.fontIndex = 1;
                        textRenderer.drawTextById(graphics, 32, 64, 6, 17);
                        graphics.setColor(0xcc7711);
                        graphics.fillRoundRect(35, 20, 57, 57, 57, 57);
                        sprites.drawImage(graphics, (byte) 15, 64, 36, 17);
                        textRenderer.drawTextById(graphics, 32, 64, 79, 17);
                    } else {
                        for (byte idx = 0; idx < 11; idx++) {
                            sprites.drawClippedImage(graphics, (byte) 8, ScreenLayout.COIN_POSITIONS[0][idx],
                                    ScreenLayout.COIN_POSITIONS[1][idx], 19, 17, 26, 58, 20);
                        }
                        drawText(graphics, 3, "" + rewardBonus, 64, 36, 17);
                    }
                    return;
                } else {
                    textRenderer.fontIndex = 1;
                    textRenderer.drawTextById(graphics, 52, 64, titleY, 17);
                }

                for (byte idx = 0; idx < 16; idx++) {
                    int cellX = 12 + idx % 4 * 26;
                    int cellY = gridTop + idx / 4 * 20;
                    // Face-down cards show the back; face-up cards the front plus the picture for
                    // their value, one 12-pixel row per value.
                    if (cards[idx] < 0) {
                        sprites.drawClippedImage(graphics, (byte) 8, cellX, cellY, 26, 20,
                                58, 160, 20);
                    } else {
                        sprites.drawClippedImage(graphics, (byte) 8, cellX, cellY, 26, 20,
                                58, 140, 20);
                        sprites.drawClippedImage(graphics, (byte) 8, cellX + 4, cellY + 4,
                                17, 12, 41, 84 + 12 * (cards[idx] - 1), 20);
                    }
                }

                if (selected != -1) {
                    int cellX = 12 + selected % 4 * 26;
                    int cellY = gridTop + selected / 4 * 20;
                    graphics.setColor(0xffff00);
                    graphics.drawRect(cellX - 1, cellY - 1, 26, 20);
                    return;
                }
                break;
        }
    }

    /**
     * Draws a number from digit sprites in image 8: size 3 uses 15×21 glyphs, any other size 4×9,
     * one pixel apart. flags follow the Graphics anchor bits: 8 right, 1 horizontal centre, 2
     * vertical centre, 32 bottom.
     */
    private void drawText(Graphics graphics, int size, String s, int x, int y, int flags) {
        int pad1 = 0;
        int pad2 = 0;
        int pad3 = 0;
        int pad4 = 0;
        int pad5 = 0;
        int sheetX;
        int sheetY;
        int glyphW;
        int glyphH;

        if (size == 3) {
            sheetX = 26;
            sheetY = 75;
            glyphW = 15;
            glyphH = 21;
        } else {
            sheetX = 53;
            sheetY = 0;
            glyphW = 4;
            glyphH = 9;
        }

        if ((flags & 8) == 8) {
            x -= s.length() * (glyphW + 1);
        } else if ((flags & 1) == 1) {
            // Centring moves x by half the width: "250" in size 4 is 3 * 5 = 15 wide, so x moves 7
            // left.
            x -= s.length() * (glyphW + 1) >> 1;
        }

        if ((flags & 2) == 2) {
            y -= glyphH >> 1;
        } else if ((flags & 32) == 32) {
            y -= glyphH;
        }

        for (int pos = 0; pos < s.length(); pos++) {
            // only the digits 0, 1, 2, 5 and 7 have glyphs
            int glyphRow = -1;
            // Fall-through counts the glyph row: '0' is 0, '1' is 1, '2' is 2, '5' is 3, '7' is 4.
            // The prize tables and preset memory prizes use only these digits.
            switch (s.charAt(pos)) {
                case '7':
                    glyphRow++;
                case '5':
                    glyphRow++;
                case '2':
                    glyphRow++;
                case '1':
                    glyphRow++;
                case '0':
                    glyphRow++;
                    break;
                default:
                    break;
            }

            sprites.drawClippedImage(graphics, (byte) 8, x, y, glyphW, glyphH, sheetX, sheetY + glyphRow * glyphH, 20);
            x += glyphW + 1;
        }
    }

    /**
     * Grid input for states 7, 10, 11 and 15, ignored once the current search has its result or
     * during the reveal animation. Moves are bounded only to cells 0 to 15, so left and right run
     * on across row ends (left from 4 goes to 3).
     */
    private void moveCursor(int dir) {
        if (roundOver) {
            return;
        }

        if (screenState == 15 && secondPick != -1) {
            return;
        }

        if (screenState == 11 && firstPick != -1) {
            return;
        }

        if (screenState == 10 && foundCount == 4) {
            return;
        }

        if (screenState == 7 && secondPick != -1) {
            return;
        }

        if (selecting) {
            return;
        }

        switch (dir) {
            case 0:
                if (selected - 4 >= 0) {
                    selected -= 4;
                }
                return;

            case 1:
                if (selected - 1 >= 0) {
                    selected--;
                }
                return;

            case 2:
                switch (screenState) {
                    // Confirm on a face-down tile starts the reveal animation; updateGame turns
                    // the tile over.
                    case 7:
                        if (tiles[selected] > 0) {
                            return;
                        }

                        sprites.stopSound();
                        selecting = true;

                        setBit(8, false);
                        setBit(0, false);
                        setBit(7, false);

                        selectCount = 0;
                        return;

                    // Flips the tile, and each flip lowers penaltyMax. The fourth -1 tile ends the
                    // search: cursor hidden, ticks and lastPickTime set for the payout timing.
                    case 10:
                        if (tiles[selected] > 0) {
                            return;
                        }

                        tiles[selected] *= -1;

                        penaltyMax--;

                        sprites.stopSound();

                        sprites.stopSound();

                        if (tiles[selected] == 1) {
                            foundCount++;

                            if (foundCount == 4) {
                                selected = -1;
                                redraw = false;
                                setHint(-1, 0, true);
                                ObrSW.app.flow.ticks = 0;
                                sprites.playSound((byte) 8, false);
                                ObrSW.app.flow.ticks = 0;
                                lastPickTime = System.currentTimeMillis();
                            } else {
                                sprites.playSound((byte) 7, false);
                            }
                        } else {
                            sprites.playSound((byte) 11, false);
                        }

                        ObrSW.app.flow.ticks = 0;
                        return;

                    // Flips the tile; hitting hiddenIndex ends the search the same way and records
                    // it in firstPick.
                    case 11:
                        if (tiles[selected] > 0) {
                            return;
                        }

                        tiles[selected] *= -1;

                        penaltyMax--;

                        sprites.stopSound();

                        if (selected == hiddenIndex) {
                            firstPick = (byte) selected;
                            selected = -1;
                            redraw = false;
                            setHint(-1, 0, true);

                            ObrSW.app.flow.ticks = 0;
                            sprites.playSound((byte) 8, false);
                            lastPickTime = System.currentTimeMillis();
                        } else {
                            sprites.playSound((byte) 11, false);
                        }

                        ObrSW.app.flow.ticks = 0;
                        return;

                    // The first pick turns one card; the second turns another, hides the cursor
                    // and restarts ticks so updateGame judges the pair after 3 ticks. A face-up
                    // card is positive, so picking it does nothing.
                    case 15:
                        if (cards[selected] > 0) {
                            return;
                        }

                        if (firstPick == -1) {
                            firstPick = (byte) selected;

                            cards[selected] *= -1;

                            sprites.stopSound();

                            sprites.playSound((byte) 11, false);
                            return;
                        } else if (firstPick != -1) {
                            secondPick = (byte) selected;
                            cards[selected] *= -1;

                            selected = -1;
                            ObrSW.app.flow.ticks = 0;
                            redraw = false;

                            if (cards[firstPick] != cards[secondPick]) {
                                sprites.stopSound();

                                sprites.playSound((byte) 11, false);
                                return;
                            }

                            sprites.stopSound();
                            sprites.playSound((byte) 8, false);

                            setHint(-1, 0, true);
                        }
                        return;
                }
                return;

            case 3:
                if (selected + 1 < 16) {
                    selected++;
                }
                return;

            case 4:
                if (selected + 4 < 16) {
                    selected += 4;
                }
                break;
        }
    }

    /**
     * Per-tick logic of the tile grids and the memory game.
     */
    private void updateGame() {
        switch (screenState) {
            case 7:
                if (roundOver) {
                    finishRound();
                } else if (selecting) {
                    // The animation runs three ticks, then the tile turns face up and becomes
                    // firstPick.
                    selectCount++;
                    if (selectCount > 2) {
                        tiles[selected] *= -1;
                        firstPick = (byte) selected;
                        selecting = false;
                        visibleMask = 511;
                        // A match needs another face-up tile of the same value and pays
                        // prizeAmounts for it: two 3s pay 1250.
                        if (findMatch()) {
                            selected = -1;
                            revealed = true;
                            sprites.playSound((byte) 8, false);
                            pendingWin += prizeAmounts[tiles[firstPick] - 1];

                            ObrSW.app.flow.ticks = 0;
                            redraw = false;
                            setHint(-1, 0, true);
                        } else {
                            sprites.playSound((byte) 11, false);
                        }
                    }
                } else if (firstPick != -1 && secondPick != -1) {
                    // The matched prizes blink for 6 ticks before the round ends.
                    if (ObrSW.app.flow.ticks < 6) {
                        revealed = !revealed;
                        return;
                    }

                    revealed = false;
                    roundOver = true;
                    ObrSW.app.flow.ticks = 0;
                }
                break;

            case 10:
                if (roundOver) {
                    finishRound();
                } else {
                    // After the fourth -1 tile and a 2-second pause, every second tick from tick
                    // 10 pays 150 per tile still face down: four found in 6 flips leaves
                    // penaltyMax at 10 and pays 1500.
                    if (foundCount == 4 && ObrSW.app.flow.ticks % 2 == 0 &&
                            ObrSW.app.flow.ticks > 8 && System.currentTimeMillis() - lastPickTime > 2000L) {
                        penaltyTicks++;

                        if (penaltyTicks > penaltyMax) {
                            roundOver = true;
                            ObrSW.app.flow.ticks = 0;
                        } else {
                            sprites.playSound((byte) 12, false);
                            pendingWin += 150;
                        }
                    } else if (foundCount == 4 && ObrSW.app.flow.ticks == 12) {
                        setBit(0, false);
                        setBit(8, false);
                    }
                }
                break;

            case 11:
                if (roundOver) {
                    finishRound();
                } else {
                    // The same payout at 100 per tile: finding the hidden tile on the third flip
                    // leaves 13 and pays 1300.
                    if (firstPick != -1 && ObrSW.app.flow.ticks % 2 == 0 &&
                            ObrSW.app.flow.ticks > 8 && System.currentTimeMillis() - lastPickTime > 2000L) {
                        penaltyTicks++;

                        if (penaltyTicks > penaltyMax) {
                            roundOver = true;
                            lastPickTime = 0;
                            ObrSW.app.flow.ticks = 0;
                        } else {
                            sprites.playSound((byte) 12, false);
                            pendingWin += 100;
                        }
                    } else if (firstPick != -1 && ObrSW.app.flow.ticks == 8) {
                        setBit(0, false);
                        setBit(8, false);
                    }
                }
                break;

            case 15: // memory pairs
                if (roundOver) {
                    finishRound();
                    break;
                }

                if (secondPick != -1 && ObrSW.app.flow.ticks > 3) {
                    // Mismatch: both cards turn back, the cursor stays on the second card and the
                    // miss is counted; the eighth miss returns to the board without finishRound,
                    // so the preset prize is not added to score.
                    if (cards[firstPick] != cards[secondPick]) {
                        cards[firstPick] *= -1;
                        cards[secondPick] *= -1;

                        selected = secondPick;
                        secondPick = -1;
                        firstPick = -1;

                        redraw = true;

                        pairsFound++;

                        if (pairsFound >= 8) {
                            secondPick = -1;
                            firstPick = -1;

                            changeScreen(20);
                            break;
                        }
                    } else {
                        // Match: two more cards done, and the round ends with the preset prize in
                        // pendingWin.
                        matchTotal += 2;
                        roundOver = true;

                        // A value-2 pair replaces the prize with two coins, unless it completes
                        // the board.
                        if (cards[firstPick] == 2) {
                            if (matchTotal != 16) {
                                coins += 2;
                                countImage = BitmapFont.appendBytes(BitmapFont.encodeText(
                                        "" + coins), textRenderer.getText(27), (byte) 5);
                            }
                            pendingWin = 0;
                            bonusFlag = true;
                        }

                        // All 16 matched: a new board is dealt for later visits and the game moves
                        // to the choice screen with no prize.
                        if (matchTotal == 16) {
                            shuffleCards((byte) 0);
                            pendingWin = 0;
                            changeScreen(16);
                        }

                        secondPick = -1;
                        firstPick = -1;

                        ObrSW.app.flow.ticks = 0;
                    }
                }
                break;
        }
    }

    /**
     * Looks for another tile equal to firstPick; face-down tiles are negative, so only a face-up
     * one can match.
     */
    private boolean findMatch() {
        if (firstPick == -1) {
            return false;
        }

        for (byte idx = 0; idx < 16; idx++) {
            if (idx != firstPick && tiles[idx] == tiles[firstPick]) {
                secondPick = idx;
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the 16 card values as ints and then matchTotal; cards turned for an unscored pick are
     * flipped back in the live array as well as in the stream.
     */
    private void saveBoard(DataOutputStream stream) throws Exception {
        // hide cards that are only turned up for the current move
        if (screenState == 15 && (!roundOver || ObrSW.app.flow.ticks <= 4)) {
            // Applies while no result is counting yet (round not over, or counting at tick 4 or
            // earlier).
            if (firstPick != -1 && secondPick != -1) {
                cards[firstPick] *= -1;
                cards[secondPick] *= -1;
            } else if (firstPick != -1) {
                cards[firstPick] *= -1;
            }
        }

        for (int idx = 0; idx < 16; idx++) {
            stream.writeInt(cards[idx]);
        }

        stream.writeInt(matchTotal);
    }

    /**
     * Reads what saveBoard wrote; with saved false the values are read and dropped so the stream
     * stays aligned.
     */
    private void loadBoard(DataInputStream stream, boolean saved) throws Exception {
        if (saved) {
            for (byte idx = 0; idx < 16; idx++) {
                cards[idx] = (byte) stream.readInt();
            }

            matchTotal = (byte) stream.readInt();
        } else {

            for (byte idx = 0; idx < 16; idx++) {
                stream.readInt();
            }

            stream.readInt();
        }
    }

    /**
     * Turns face up every hidden card except the first hidden one and its partner and sets
     * matchTotal to 14, leaving one pair to find.
     */
    public final void finishDeal() {
        byte first = -1;
        byte second = -1;
        byte end;

        for (end = 0;first == -1 && end < 16; end++) {
            if (cards[end] < 0) {
                first = end;
            }
        }

        // end is one past the first hidden card, or 16 if none was found; the method returns when
        // end is 16.
        if (end == 16) {
            return;
        }

        for (byte other = 0; second == -1 && other < 16; other++) {
            if (cards[other] < 0) {
                if (other != first && cards[other] == cards[first]) {
                    second = other;
                }
            }
        }

        // turn up every hidden card except one remaining pair
        for (byte other = 0; other < 16; other++) {
            if (other == first || other == second || cards[other] >= 0) {
                continue;
            }
            cards[other] *= -1;
        }
        // 14 of 16 cards count as matched, so the next match makes 16 and leads to the choice
        // screen.
        matchTotal = 14;
    }
}

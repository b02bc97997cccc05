/*
 * Runs a coin-fed prize wheel and the mini-games it lands on: handleKey takes keys, update
 * advances one timer step and paint draws the current screenState. State 20 sweeps the power bar,
 * 21 spins the wheel, and 25 spends a coin and passes the stopped position to changeState, which
 * sets up a game or an instant reward. Each game gathers winnings in pendingPoints and sets
 * finished. settle then counts them into score and returns to the wheel. With no coins left play
 * ends in state 23, then goes to name entry in state 24 when the score reaches the ten-entry
 * table.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Most fields are shared by several mini-games, each reading them with its own meaning, so
 * changeState and resetRound must reset them before a game begins.
 */
public final class MiniGameScreen implements ScreenLayout
{
	/**
	 * Current screen or mini-game state number; it is -1 until enterState runs, and changeState,
	 * transition and the spin steps in update reassign it.
	 */
	public int	screenState       = -1;

	/**
	 * Spins left: 20 on a new game, one taken per spin in state 25, and some outcomes add more.
	 * coinsText must be rebuilt after each change.
	 */
	public int	coins;

	/**
	 * Committed points; settle moves pendingPoints here in steps, and saveState adds any remainder
	 * once a result is settled.
	 */
	public int	score;

	/**
	 * Winnings of the running mini-game, not yet in score; changeState clears it and then seeds it
	 * for the memory game.
	 */
	public int	pendingPoints;

	/**
	 * Power level 0..9, swept up and down by stepPower; it indexes SpinWheel.frameDelays and
	 * spinLengths, picks the spin music and places the bar marker.
	 */
	private int	power;

	/**
	 * frameCount saved by pause and put back by resume.
	 */
	private int	savedTick;

	/**
	 * Selection whose meaning depends on the state: a grid cell 0..15 in the card games with -1
	 * hiding the marker, an option 1..3 in states 14 and 16, and 0 or 1 on the prize ladder.
	 */
	private int	cursor;

	/**
	 * Face index 0..5 of the die now rolling in state 14; the die shows stepCounter + 1.
	 */
	private byte	stepCounter;

	/**
	 * Counter reused per game: ladder rung 5 down to 1 in state 12, spins played 0..5 in state 13,
	 * and roll cycles in state 14.
	 */
	private byte	round;

	/**
	 * Random stop index 0..5 for the die now rolling in state 14.
	 */
	private int	target;

	/**
	 * Distance the wheel has turned in the current spin.
	 */
	private int	elapsed           = 0;

	/**
	 * 1 while a ladder stop in state 12 is being resolved; handleKey ignores game keys while it is
	 * set.
	 */
	private byte	subState          = 0;

	/**
	 * State to force after a spin in place of the wheel result, applied only when useOverride is
	 * also set; -1 means none.
	 */
	public byte	pendingSelect     = -1;

	/**
	 * Three dice in state 14: negative means not yet rolled, 0 rolling, and 1..6 the face it
	 * stopped on.
	 */
	private byte[]	slotValues;

	/**
	 * Coin count encoded for the bitmap font, with a page glyph appended.
	 */
	public byte[]	coinsText;

	/**
	 * Scroll offset of each reel in state 13; it wraps back to 13 once past 142.
	 */
	private int[]	barX              = { 13, 33, 43 };

	/**
	 * Vertical offset of each reel's symbol column, moved only once the reel's life is 11 or less.
	 */
	private int[]	barY              = { -3, -3, -3 };

	/**
	 * Per-reel countdown from 22. It is also the reel's scroll speed, and 0 means the reel has
	 * stopped.
	 */
	private byte[]	barLife           = { 22, 22, 22 };

	/**
	 * Frames between life decrements of each reel, so a larger period makes the reel run longer.
	 */
	private int[]	barPeriod         = { 1, 2, 3 };

	/**
	 * Reel symbols 0..4, stored as grid[row][reel]; computePayout reads only row 1.
	 */
	private byte[][] grid = { { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } };

	/**
	 * Toggled to blink results; drawStatus hides pendingPoints while it is true.
	 */
	public boolean	revealed          = false;

	/**
	 * Holds a doubler: settle doubles the next prize of any game except the memory game in state
	 * 15.
	 */
	public boolean	hasBonus          = false;

	/**
	 * Set when settle has just used the bonus and cleared when counting starts, so a save in
	 * between still writes hasBonus as held.
	 */
	public boolean	bonusReady        = false;

	/**
	 * Blink phase for the bonus marker while settle shows the doubling.
	 */
	public boolean	bonusHidden       = false;

	public boolean	useOverride       = false;

	/**
	 * Whether paint draws the left banner page leftLabel.
	 */
	public boolean	showHud           = true;

	/**
	 * Static, so one pause flag serves every instance; pause and resume set it, and handleKey
	 * sends keys to the menu while it is true.
	 */
	public static boolean paused        = false;

	/**
	 * Set when a game has ended; its update then calls settle, and handleKey ignores game keys.
	 */
	public boolean	finished          = false;

	/**
	 * True between reel spins in state 13.
	 */
	public boolean	waiting           = true;

	/**
	 * Intro phase of a state; update only counts it down, and paint shows a splash image instead
	 * of the game.
	 */
	public boolean	transition        = false;

	/**
	 * Intro flag for states 7, 10, 11, 12 and 16, which draw their own intro image; keys are
	 * ignored until update clears it after 38 frames.
	 */
	private boolean	blocked           = false;

	/**
	 * Font page shown as a scrolling line near the bottom; -1 shows none.
	 */
	public int	hintValue         = -1;

	/**
	 * Left edge of the scrolling hint, moved left on each update.
	 */
	private int	hintX;

	/**
	 * Page id of the left banner: 93 on the wheel, 85 inside most games and on name entry.
	 */
	public int	leftLabel         = 93;

	/**
	 * Option highlight passed to the options menu; -1 for none.
	 */
	public int	menuHighlight     = -1;

	/**
	 * Name entry box, created on the first visit to state 24 and cleared on later visits.
	 */
	public TextInput	textBox           = null;

	/**
	 * Created once in enterState and kept; a new game resets it instead of replacing it.
	 */
	private SpinWheel wheel             = null;

	private BitmapFont renderer;

	private GameView effects;

	/**
	 * Ten-entry table, best first: row 0 holds names and row 1 the scores as decimal text, with
	 * empty strings marking free entries.
	 */
	public String[][] highScores;

	/**
	 * Twenty-four slots written and read with each save. Here they are only initialised, with
	 * flags set to -1 and scores to 0.
	 */
	public byte[] slotFlags;

	public int[] slotScores;

	/**
	 * Ladder labels, top rung first; row p matches the prize paid at round p + 1.
	 */
	private final String[] prizeLabels = { "1500", "750", "500", "250", "100" };

	/**
	 * Payout in state 7 for a pair of face f, read as bonusScores[f - 1].
	 */
	private final int[] bonusScores     = { 10, 250, 1250, 2500, 5000 };

	/**
	 * Memory board for state 15: eight pairs of faces 1..8, negative while face down. It persists
	 * across visits and saves.
	 */
	private byte[]	cardValues        = null;

	/**
	 * Count of mismatched turns in the current state 15 visit; the eighth sends play back to the
	 * wheel.
	 */
	public byte	matchedPairs;

	/**
	 * First card picked this turn, -1 if none.
	 */
	public byte	firstPick;

	/**
	 * Second card of the turn, -1 if none; in state 7 it is the earlier tile that findPair
	 * matched.
	 */
	public byte	secondPick;

	/**
	 * Cards matched on the memory board, 0..16; at 16 the board is dealt again.
	 */
	private byte	matchCount;

	/**
	 * Hidden winning cell in state 11.
	 */
	private byte	targetIndex;

	/**
	 * Payout ticks after a win in states 10 and 11. Each tick pays one tile, and the game ends
	 * once the count exceeds remaining.
	 */
	private byte	mistakes;

	/**
	 * Face-down tiles left in states 10 and 11.
	 */
	private byte	remaining;

	/**
	 * Winning tiles found in state 10; four ends the search.
	 */
	public byte	streak;

	/**
	 * Prize shown on the state 15 result screen, copied from pendingPoints by resetRound.
	 */
	private int	resultValue;

	/**
	 * Set when a state 15 match is of face 2, which pays coins instead of points.
	 */
	public boolean	showResult;

	/**
	 * Blink phase for the matched pair in state 7.
	 */
	public boolean	flashed;

	/**
	 * Flip animation frame in state 7; the tile turns over once it passes 2.
	 */
	private byte	flipFrame;

	public boolean	flipping;

	/**
	 * Time of the winning pick in states 10 and 11; payout ticks wait until 2000 ms after it.
	 */
	public long	lastFlipTime      = 0L;

	/**
	 * Tiles for states 7, 10 and 11, negative while face down.
	 */
	private byte[]	shuffled;

	/**
	 * Payout of the last reel spin in state 13, shown under the reels.
	 */
	private int	lastReward        = 0;

	/**
	 * Selected pause-menu entry, 0..3.
	 */
	private int	menuIndex         = 0;

	/**
	 * Top of the 4 x 4 card grid inside the frame, computed in the constructor from the font
	 * height.
	 */
	private static int	gridTop	;

	private static int	titleY;

	public MiniGameScreen()
	{
		highScores = new String[2][10];
		slotFlags = new byte[24];
		slotScores = new int[24];

		for (byte slot = 0; slot < 24; slot++)
		{
			slotScores[slot] = 0;
			slotFlags[slot] = -1;
		}

		for (int i = 0; i < 10; i++)
		{
			highScores[0][i] = "";
			highScores[1][i] = "";
		}

		renderer = ObrSW.instance.font;
		effects = ObrSW.instance.manager;
		// The 160 pixels are four rows of 40 and 217 is the frame size. With a font height of 12
		// this gives 22 + (217 - 12 - 16 - 160 - 2) / 2 = 22 + 13 = 35.
		gridTop = 6 + 2 + renderer.getFontHeight(1) + 2 + (217 - renderer.getFontHeight(1) - 16 - 160 - 2) / 2;
		// With the same height, titleY = 8 + (35 - 20) / 2 = 15, which centres the title between
		// the frame border and the grid.
		titleY = 8 + (gridTop - 6 - 2 - renderer.getFontHeight(1)) / 2;
	}

	/**
	 * Prepares the screen in the given state. Mode 0 starts a new game with 20 coins, no score, a
	 * reset wheel and a freshly dealt board; any other mode keeps score, coins, bonus, wheel and
	 * board.
	 */
	public final void enterState(int state, byte mode)
	{
		cursor = 0;
		leftLabel = 93;
		power = 0;
		pendingPoints = 0;
		lastReward = 0;
		subState = 0;
		screenState = state;

		if (mode == 0)
		{
			score = 0;
			coins = 20;
			hasBonus = false;
		}

		finished = false;
		countingDown = false;
		bonusHidden = false;
		paused = false;
		transition = false;
		blocked = false;
		showHud = true;
		hintValue = -1;
		menuHighlight = -1;

		// Exactly one coin uses page 28 for the appended glyph; any other count uses page 27.
		if (coins == 1)
			coinsText = BitmapFont.appendByte(BitmapFont.encodeText("" + coins), renderer.getPage(28), (byte) 5);
		else
			coinsText = BitmapFont.appendByte(BitmapFont.encodeText("" + coins), renderer.getPage(27), (byte) 5);

		// The wheel is built once; later new games reset it, so a continued game keeps its
		// position.
		if (wheel == null)
			wheel = new SpinWheel();
		else if (mode == 0)
			wheel.reset();

		// resetCards reshuffles the board only for mode 0.
		resetCards(mode);
		// Every die starts at 0 here; changeState makes them negative when state 14 begins.
		slotValues = new byte[3];

		if (mode == 0)
			setHint(29, 240, false);
		else
			setHint(9, 240, false);
	}

	/**
	 * Routes one key code to the pause menu or the running game. Key 2 selects; in the grids keys
	 * 1 and 3 step one cell, and keys 0 and 4 step a row of four.
	 */
	public final void handleKey(int key)
	{
		if (paused)
		{
			switch (key)
			{
				// Key 0 moves back through the menu, wrapping from 0 to 3; key 4 moves forward and
				// wraps from 3 to 0 by the modulo.
				case 0:
					menuIndex--;
					if (menuIndex < 0)
					{
						menuIndex = 3;
					}
				break;

				case 2:
					// Option 0 toggles sound, 1 saves and quits only from the idle wheel, 2 quits
					// without saving, and 3 resumes.
					switch (menuIndex)
					{
					case 0:
						effects.soundOn = !effects.soundOn;
						break;

					case 1:
						if (screenState != 20)
						{
							// Outside the wheel state save-and-quit is refused: the menu gets
							// highlight 43 and a sound plays instead.
							menuHighlight = 43;
							effects.playSound((byte) 6, false);
						}
						else
						{
							Settings.hasSavedGame = true;
							ObrSW.instance.storage.save();
							transition(23);
							ObrSW.instance.scene = new MainMenuScreen();
							effects.playSound((byte) 0, true);
							menuHighlight = -1;
							ObrSW.instance.canvas.frameDelay = 30;
						}
						break;

					case 2:
						menuHighlight = -1;
						Settings.hasSavedGame = false;
						transition(23);
						ObrSW.instance.scene = new MainMenuScreen();
						effects.playSound((byte) 0, true);
						ObrSW.instance.canvas.frameDelay = 30;
						break;

					case 3:
						menuHighlight = -1;
						resume();
						break;
					}
				break;

				case 4:
					menuIndex = (menuIndex + 1) % 4;
				break;
			}

			return;
		}

		// Game keys are dropped during intros, a ladder stop, the end-of-game count and the intro
		// images of the games.
		if ((transition || subState == 1) || finished || blocked)
			return;

		switch (screenState)
		{
			default:
			break;

			case 20:
				switch (key)
				{
					case 2:
						if (coins <= 0)
							break;

						// A spin needs a coin left, but the coin itself is taken only when the
						// spin ends in state 25.
						elapsed = 0;
						wheel.savedRotation = wheel.rotation;
						// The wheel advances once per timer step, so the frame delay set here
						// controls how fast it turns at this power.
						ObrSW.instance.canvas.frameDelay = SpinWheel.frameDelays[power];
						ObrSW.instance.canvas.frameCount = 0;
						screenState = 21;
						showHud = false;
						setHint(30, 240, true);
						effects.stopSound();
						playLevelMusic(true);
					break;
				}
			break;

			case 12:
				// Select stops the ladder on the current cursor. update resolves the stop when
				// frameCount is 1 and moves on after 3.
				if (key == 2)
				{
					subState = 1;
					ObrSW.instance.canvas.frameCount = 0;
				}
			break;

			case 7:
			case 10:
			case 11:
			case 15:
				moveCursor(key);
			break;

			case 13:
				// A spin starts only between spins and while fewer than five have been played.
				if (!waiting || round >= 5)
					break;

				if (waiting && round < 5)
					if (key == 2)
					{
						// shuffleGrid draws the symbols the reels will land on before they start
						// moving.
						shuffleGrid();
						round++;
						setHint(-1, 0, true);
						showHud = false;
						waiting = !waiting;
						break;
					}
			break;

			case 14:
				// cursor is 1-based here (1..3) to index slotValues, and 0 once all three have
				// stopped; a value of 0 means the slot is currently rolling, so input is held until
				// it stops.
				if (cursor == 0 || slotValues[cursor - 1] == 0)
				{
					break;
				}
				switch (key)
				{
					case 2:
						// A die that has already stopped cannot be rolled again.
						if (slotValues[cursor - 1] > 0)
						{
							break;
						}
						if (slotValues[cursor - 1] < 0)
						{
							// Rolling starts with stepCounter 0, a random stop index 0..5 and
							// round 0; update then advances it on even frames.
							slotValues[cursor - 1] = 0;
							stepCounter = 0;
							target = Math.abs(ObrSW.instance.random.nextInt()) % 6;
							round = 0;
							ObrSW.instance.canvas.frameCount = 1;
							showHud = false;
						}
					break;

					case 4:
						// Key 4 steps 1 → 2 → 3 → 1, because (3 + 1) % 4 is 0, which is mapped to
						// 1.
						cursor = (cursor + 1) % 4;
						if (cursor == 0)
						{
							cursor = 1;
						}
					break;

					case 0:
						// Key 0 steps backward and wraps from 1 to 3.
						cursor--;
						if (cursor <= 0)
						{
							cursor = 3;
						}
					break;
				}
			break;

			case 16:
				if (finished || revealed)
					break;
				switch (key)
				{
					default:
					break;

					case 2:
						ObrSW.instance.canvas.frameCount = 0;
						finished = true;
						revealed = true;
						showHud = false;

						// Option 2 pays 3500 points through settle, option 1 gives three coins at
						// once, and option 3 leads to the reel game after the blink in update.
						if (cursor == 2)
							pendingPoints = 3500;
						else if (cursor == 1)
						{
							effects.playSound((byte) 8, false);
							coins += 3;
							coinsText = BitmapFont.appendByte(BitmapFont.encodeText("" + coins), renderer.getPage(27), (byte) 5);
						}
					break;

					case 4:
						cursor = (cursor + 1) % 4;
						if (cursor == 0)
						{
							cursor = 1;
						}
					break;

					case 0:
						cursor--;
						if (cursor <= 0)
						{
							cursor = 3;
						}
					break;
				}
			break;

			case 24:
				if (textBox == null)
					break;

				// Select with a non-blank name records it. Any other key, or select on a blank
				// name, goes to the text box.
				if (key == 2 && !"".equals(textBox.getText().trim()))
				{
					recordScore(textBox.getText());
					ObrSW.instance.scene = new SlotMenuScreen((byte) 40, pickRank(), score);
				}
				else
				{
					textBox.pressKey(key);
				}
			break;

			// These reward states only wait out their panel in update.
			case 4:
			case 5:
			case 6:
			case 8:
			break;
		}
	}

	/**
	 * Advances the current state by one timer step. It does nothing while paused and only counts
	 * down an intro while transition is set.
	 */
	public final void update()
	{
		if (paused)
			return;

		if (transition)
		{
			// An intro lasts 38 frames, except in the memory game, where 3 are enough.
			if (ObrSW.instance.canvas.frameCount > 38 || (screenState == 15 && ObrSW.instance.canvas.frameCount > 3))
			{
				transition = false;
				showHud = true;
			}

			return;
		}

		// frameCount % 1 is always 0, so the hint scrolls left 2 pixels every update, and 4 while
		// finished or spinning.
		if (hintValue != -1 && ((ObrSW.instance.canvas.frameCount % 1 == 0) || finished || screenState == 21))
		{
			hintX -= 2;

			if (finished || screenState == 21)
				hintX -= 2;
		}

		switch (screenState)
		{
			// While coins remain the power bar keeps sweeping; with none left the game ends
			// through state 23.
			case 20:
				if (coins > 0)
				{
					stepPower();
					break;
				}

				transition(23);
				effects.playSound((byte) 5, false);
				ObrSW.instance.canvas.frameCount = 0;
			break;

			// On the prize ladder, while idle the cursor flips between 0 (miss) and 1 (hit) every
			// round frames, so it flips faster as round falls from 5 toward 1.
			case 12:
				if (finished)
				{
					settle();
					break;
				}

				if (blocked && ObrSW.instance.canvas.frameCount > 38)
				{
					showHud = true;
					blocked = false;
				}

				// A stop on cursor 1 adds the rung for round and, three frames later, climbs with
				// round - 1; a stop on 0 ends the game with what was gathered. Hits at rounds 5, 4
				// and 3 followed by a miss give 100 + 250 + 500 = 850.
				if (subState == 1)
				{
					if (ObrSW.instance.canvas.frameCount == 1)
					{
						if (cursor == 0)
						{
							showHud = false;
							effects.playSound((byte) 6, false);
							break;
						}

						effects.stopSound();
						effects.playSound((byte) 7, false);

						switch (round)
						{
							case 1:
								pendingPoints += 1500;
							break;

							case 2:
								pendingPoints += 750;
							break;

							case 3:
								pendingPoints += 500;
							break;

							case 4:
								pendingPoints += 250;
							break;

							case 5:
								pendingPoints += 100;
							break;
						}

						break;
					}

					if (ObrSW.instance.canvas.frameCount > 3)
					{
						if (cursor == 0)
						{
							ObrSW.instance.canvas.frameDelay = 30;
							finished = true;
							subState = 0;
						}
						else
						{
							// Five hits in a row pay 100 + 250 + 500 + 750 + 1500 = 3100, and
							// round 0 then ends the game.
							round--;
							if (round <= 0)
							{
								ObrSW.instance.canvas.frameDelay = 30;
								finished = true;
								showHud = false;
							}
							else
								cursor = (cursor + 1) % 2;

							subState = 0;
						}

						ObrSW.instance.canvas.frameCount = 0;
					}
					break;
				}

				// Checking that round is nonzero first keeps the modulo from dividing by zero.
				if (round != 0 && ObrSW.instance.canvas.frameCount % round == 0 && subState == 0)
					cursor = (cursor + 1) % 2;
			break;

			// Reel game: five spins, each started by a key. After the fifth, waiting lasts until
			// frameCount 32 and then the game ends.
			case 13:
				if (finished)
				{
					settle();
					break;
				}

				if (waiting)
				{
					if (round == 5 && ObrSW.instance.canvas.frameCount == 32)
					{
						finished = true;
						ObrSW.instance.canvas.frameCount = 0;
					}
					break;
				}

				// Each reel scrolls by its life, so it slows as life falls; once life is 11 or
				// less its symbol column also moves down by the same amount.
				for (byte reel = 0; reel < 3; reel++)
				{
					barX[reel] += barLife[reel];

					if (barLife[reel] <= 11)
						barY[reel] += barLife[reel];

					// Life falls by one every barPeriod frames. When reel 0 or 1 stops, the next
					// reel takes its period, so once reel 0 stops reel 1 loses life every frame,
					// and reel 2 does the same after reel 1 stops.
					if (ObrSW.instance.canvas.frameCount % barPeriod[reel] == 0 && barLife[reel] > 0)
					{
						barLife[reel]--;

						if (barLife[reel] == 0 && reel < 2)
							barPeriod[reel + 1] = barPeriod[reel];

						if (reel == 2 && barLife[reel] == 0)
						{
							// The third reel stopping ends the spin: the payout is added to
							// pendingPoints, and frameCount restarts for the result blink.
							lastReward = computePayout();
							revealed = true;

							if (lastReward > 0)
								effects.playSound((byte) 7, false);
							else
								effects.playSound((byte) 6, false);

							pendingPoints += lastReward;
							ObrSW.instance.canvas.frameDelay = 30;
							ObrSW.instance.canvas.frameCount = 0;
						}
					}
					else if (ObrSW.instance.canvas.frameCount == 10 && reel == 2 && barLife[reel] == 0)
					{
						waiting = true;
						showHud = true;
						revealed = false;
						lastReward = 0;
						ObrSW.instance.canvas.frameCount = 0;

						if (round == 5)
							showHud = false;

						// The hint page follows the spins played: 47 after the first, up to 51
						// after the fifth.
						setHint(46 + round, 240, true);
					}
					else if (reel == 2 && barLife[reel] == 0 && ObrSW.instance.canvas.frameCount % 2 == 0)
					{
						revealed = !revealed;
					}

					if (barX[reel] > 142)
						barX[reel] = 13;
				}
			break;

			// Dice game: the selected die rolls one face per even frame until it reaches its
			// random stop index.
			case 14:
				// stopped counts the dice already showing a face before this step.
				int stopped = 0;

				for (byte slot = 0; slot < 3; slot++)
					if (slotValues[slot] > 0)
						stopped++;

				if (finished)
				{
					settle();
					break;
				}

				if (stopped >= 3)
				{
					ObrSW.instance.canvas.frameCount = 0;
					finished = true;
					showHud = false;
					break;
				}

				// With stepCounter starting at 0, round becomes 1 at once and 2 when the face
				// wraps back. So no die stops in its first cycle of six faces, and every target
				// 0..5 is met during the second.
				if (ObrSW.instance.canvas.frameCount % 2 == 0 && round < 3 && slotValues[cursor - 1] == 0)
				{
					if (stepCounter == 0)
						round++;

					stepCounter = (byte) ((stepCounter + 1) % 6);

					if (round >= 2 && stepCounter == target)
					{
						// The die shows stepCounter + 1 and pays that face times its slot number
						// times 100: face 5 on the third die pays 5 * 3 * 100 = 1500, matching its
						// x 300 label.
						slotValues[cursor - 1] = (byte) (stepCounter + 1);
						pendingPoints += (stepCounter + 1) * cursor * 100;
						effects.playSound((byte) 7, false);

						// stopped was counted before this stop, so stopped + 1 is three when this
						// was the last die; cursor 0 then blocks further input.
						if (stopped + 1 >= 3)
						{
							cursor = 0;
							showHud = false;
						}
						else
							showHud = true;
					}
				}
			break;

			case 16:
				if (blocked && ObrSW.instance.canvas.frameCount > 38)
				{
					showHud = true;
					blocked = false;
				}

				if (finished)
				{
					// Option 2 counts its 3500 points while blinking; the other options blink for
					// 10 frames and then act.
					if (cursor == 2)
					{
						settle();
						revealed = !revealed;
					}
					else if (ObrSW.instance.canvas.frameCount < 10)
						revealed = !revealed;
					else
					{
						revealed = false;

						switch (cursor)
						{
							default:
							break;

							// Option 3 goes straight to the reel game without another spin.
							case 3:
								screenState = 13;
								changeState(screenState);
							break;

							case 1:
								finished = false;
								transition(20);
							break;

							case 2:
							break;
						}
					}
				}
			break;

			case 15:
				updateGame();
			break;

			case 10:
			case 11:
			case 7:
				if (blocked && ObrSW.instance.canvas.frameCount > 38)
				{
					showHud = true;
					blocked = false;
				}

				updateGame();
			break;

			// Reward panels stay for 38 frames before the wheel returns.
			case 5:
			case 6:
			case 8:
			case 4:
				if (ObrSW.instance.canvas.frameCount > 38)
				{
					transition(20);
				}
			break;

			case 24:
				// textBox exists here because state 23 creates or clears it before switching to
				// 24.
				textBox.update();
			break;

			case 21:
				// The spin ends once elapsed reaches the distance for this power.
				if (elapsed >= SpinWheel.spinLengths[power])
				{
					screenState = 25;
					ObrSW.instance.canvas.frameDelay = 30;
					ObrSW.instance.canvas.frameCount = 0;
					playLevelMusic(false);
					break;
				}

				// The wheel has 56 positions, so rotation wraps from 55 to 0. elapsed is not
				// wrapped and keeps the full distance.
				wheel.rotation = (wheel.rotation + wheel.spinDirection) % 56;
				elapsed += wheel.spinDirection;

				// slow the wheel down over the last quarter of the spin
				if (elapsed > (SpinWheel.spinLengths[power] * 3) / 4)
				{
					// Raising the frame delay lengthens each step, so higher powers brake
					// harder.
					if (power > 4)
						ObrSW.instance.canvas.frameDelay += 20;
					else
						ObrSW.instance.canvas.frameDelay += 15;

					// From here the wheel moves one position per step. For a spin length of 100
					// this starts once elapsed passes 300 / 4 = 75, and each later step adds 15 or
					// 20 to the frame delay.
					wheel.spinDirection = 1;
				}
			break;

			case 25:
				// The spin takes its coin only now, after the wheel has stopped.
				coins--;	
				
				if (coins == 1)
					coinsText = BitmapFont.appendByte(BitmapFont.encodeText("" + coins), renderer.getPage(28), (byte) 5);	
				else
					coinsText = BitmapFont.appendByte(BitmapFont.encodeText("" + coins), renderer.getPage(27), (byte) 5);

				elapsed = 0;
				
				// Two wheel positions share each of 28 segments: rotation 10 gives index 28 - 5 =
				// 23, and rotation 0 uses index 0.
				if (wheel.rotation == 0)	
					screenState = SpinWheel.wheelOffsets[0];	
				else
					screenState = SpinWheel.wheelOffsets[(28 - (wheel.rotation >> 1))];
					
				// A pending override replaces the wheel result.
				if (pendingSelect != -1 && useOverride)
					screenState = pendingSelect;
					
				// The wheel result is used directly as the next state number.
				changeState(screenState);
			break;

			case 23:
				// After 38 frames of the game-over panel play moves to name entry if the score
				// places; otherwise a SlotMenuScreen built from pickRank and the score replaces
				// this scene.
				if (ObrSW.instance.canvas.frameCount > 38)
				{
					if (qualifiesForScore())
					{
						screenState = 24;

						if (textBox == null)
							textBox = new TextInput("", 1, (byte) 12);
						else
							textBox.clear();

						leftLabel = 85;
					}
					else
					{
						ObrSW.instance.scene = new SlotMenuScreen((byte) 40, pickRank(), score);
					}

					// hasSavedGame is cleared so the ended game is not marked as saved.
					Settings.hasSavedGame = false;
				}
			break;
		}
	}

	/**
	 * The power sweeps 0..9 and back on each update while the wheel waits, so the value when the
	 * key is pressed is the level used.
	 */
	private void stepPower()
	{
		// The sequence runs 0, 1, ..., 9, 8, ..., 0, 1, with the direction flipping on reaching
		// either end.
		if (countingDown)
		{
			power--;

			if (power <= 0)
				countingDown = false;
		}
		else
		{
			power++;

			if (power >= 9)
				countingDown = true;
		}
	}

	/**
	 * Direction of the power sweep; enterState clears it along with power, so each entry starts
	 * rising from 0.
	 */
	private boolean countingDown;

	/**
	 * Draws the background, then either the pause menu or the HUD and the current state. The wheel
	 * is drawn only on the wheel, reward, game-over, name-entry and pause screens and during
	 * intros.
	 */
	public final void paint(Graphics g)
	{
		effects.drawImage(g, (byte) 9, 0, 0, 20);
		renderer.currentFont = 0;
		renderer.drawPage(g, 93, 120, 116, 3);

		if (paused || transition || blocked || (screenState == 24) || (screenState == 23) || (screenState == 25) || (screenState == 20) || (screenState == 21) || screenState == 5 || screenState == 6 || screenState == 4 || screenState == 8)
			wheel.drawWheel(g);

		// Resets any clip left by the wheel drawing.
		g.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);

		if (hintValue != -1 && !paused)
		{
			renderer.currentFont = 0;
			renderer.drawPage(g, hintValue, hintX, 281, 20);
		}

		if (paused)
		{
			effects.drawOptions(g, (byte) 0, menuIndex, menuHighlight);
			effects.drawBannerById(g, 90, 160, GameView.CANVAS_HEIGHT, 36);
			effects.drawBannerById(g, 85, 0, GameView.CANVAS_HEIGHT, 36);
		}
		else
		{
			renderer.currentFont = 0;
			renderer.drawText(g, coinsText, 120, 198, 3);
			renderer.currentFont = 1;
			renderer.drawText(g, BitmapFont.encodeText("" + score), 182, 264, 3);

			if (hasBonus && !bonusHidden)
			{
				renderer.currentFont = 0;
				renderer.drawPage(g, 31, 120, 206, 17);
			}

			g.setColor(0);
			// The marker moves 7 pixels per power step along the bar.
			g.fillRect(84 + power * 7, 78, 7, 10);
			// The inner 5 x 8 fill sits one pixel inside the black 7 x 10 box.
			g.setColor(5930192);
			g.fillRect(84 + power * 7 + 1, 79, 5, 8);

			// During an intro only splash image 18 is drawn over the HUD.
			if (transition)
			{
				effects.drawImage(g, (byte) 18, 71, 94, 20);

				return;
			}

			if (screenState != 23 && screenState != 24 && !transition && screenState != 25)
				effects.drawBannerById(g, 6, 160, GameView.CANVAS_HEIGHT, 36);

			if (showHud && screenState != 25 && screenState != 23 && screenState != 24)
				effects.drawBannerById(g, leftLabel, 0, GameView.CANVAS_HEIGHT, 36);

			switch (screenState)
			{
				default:
				break;

				case 20:
				break;

				// The frame is drawn at offset 11, 18; drawStatus uses screen coordinates, so the
				// translation is undone around it.
				case 13:
				{
					drawBackground(g);
					g.translate(11, 18);

					drawFrame(g, 7733366);

					if (waiting)
					{
						g.translate(-11, -18);
						drawStatus(g);
						g.translate(11, 18);
						effects.drawImage(g, (byte) 22, 108, 7, 17);
						g.setColor(9315611);
						g.fillRect(7, 52, 203, 140);
						effects.drawImage(g, (byte) 16, 108, 54, 17);
						g.setColor(7798896);
						g.fillRect(7, 192, 203, 18);
						renderer.currentFont = 1;
						renderer.drawPage(g, 45, 114, 211, 33);
						g.translate(-11, -18);
						break;
					}

					g.translate(-11, -18);
					effects.drawImage(g, (byte) 19, 0, 253, 20);
					renderer.currentFont = 0;
					renderer.currentFont = 1;
					renderer.drawText(g, BitmapFont.encodeText("" + lastReward), 46, 264, 3);
					g.translate(11, 18);
					effects.drawImage(g, (byte) 22, 108, 7, 17);

					int top = 0;
					int height = 0;

					// A reel still at speed (life above 11) shows the strip scrolled by barX. A
					// slowing reel draws three rows at barY, each shifted by grid[row][reel] * 27,
					// so the clip shows that symbol's 27-pixel cell of image 15.
					for (byte reel = 0; reel < 3; reel++)
					{
						if (barLife[reel] <= 11)
						{
							for (byte row = 0; row < 3; row++)
							{
								int symbolY = barY[reel] + row * 27;
								// Each row is clipped to start no higher than y 64, the top of the
								// window, and a row ending above 64 gets zero height. With barY
								// -3, row 2 starts at 51, is clipped to 64 and keeps 51 + 27 - 64
								// = 14 pixels.
								top = 64 > symbolY ? 64 : symbolY;
								height = (symbolY + 27 - 64) > 27 ? 27 : symbolY + 27 - 64;

								if (height < 0 || barY[reel] + row * 27 + 27 < 64)
									height = 0;

								g.setClip(22 + reel * 63, top, 43, height);
								effects.drawImage(g, (byte) 15, 22 + reel * 63 + 21, barY[reel] + row * 27 - grid[row][reel] * 27, 17);
							}

							top += height;
							// The rest of the 78-pixel window below the last visible row is filled
							// from the top of the strip.
							g.setClip(22 + reel * 63, top, 43, 78 - (top - 64));
							effects.drawImage(g, (byte) 15, 22 + reel * 63 + 21, top, 17);
						}
						else
						{
							top = 64;
							height = 78;
							g.setClip(22 + reel * 63, 64, 43, 78);
							effects.drawImage(g, (byte) 15, 22 + reel * 63 + 21, barX[reel], 17);

							// Past 60, a second copy is drawn with its bottom at barX, covering
							// the window above the first.
							if (barX[reel] > 60)
								effects.drawImage(g, (byte) 15, 22 + reel * 63 + 21, barX[reel], 33);
						}
					}

					g.translate(-11, -18);
					g.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);
				}
				break;

				case 15:
					drawBoard(g);
				break;

				case 11:
					if (blocked)
						effects.drawImage(g, (byte) 32, 71, 94, 20);
					else
					{
						drawStatus(g);
						drawBoard(g);
					}
				break;

				case 10:
					if (blocked)
						effects.drawImage(g, (byte) 29, 71, 94, 20);
					else
					{
						drawStatus(g);
						drawBoard(g);
					}
				break;

				case 7:
					if (blocked)
						effects.drawImage(g, (byte) 31, 71, 94, 20);
					else
					{
						drawStatus(g);
						drawBoard(g);
					}
				break;

				case 24:
					if (textBox != null)
						textBox.draw(g);
				break;

				case 21:
				case 25:
					effects.drawImage(g, (byte) 18, 71, 94, 20);
				break;

				case 14:
				{
					drawStatus(g);
					drawBackground(g);
					g.translate(11, 18);
					drawFrame(g, 8933472);

					for (byte slot = 0; slot < 3; slot++)
					{
						int top = 35 + slot * 54;
						renderer.currentFont = 1;
						// The label is centred in the 39-pixel die height; >> binds after the
						// subtraction, so it halves 39 minus the spacing.
						renderer.drawText(g, BitmapFont.encodeText("x " + (slot + 1) * 100), 138, top + (39 - renderer.getSpacing(1) >> 1), 17);

						// A rolling die shows the face now passing, and an unrolled one shows a
						// blank tile.
						if (slotValues[slot] > 0)
							drawDots(g, slotValues[slot], 60, top);
						else if (slotValues[slot] == 0)
							drawDots(g, stepCounter + 1, 60, top);
						else
							effects.drawAligned(g, (byte) 10, 60, top, 40, 38, 0, 160, 20);

						// The box marks the selected die unless it is rolling or the game has
						// ended.
						if (slot == cursor - 1 && slotValues[slot] != 0 && !finished)
						{
							g.setColor(16776960);
							g.drawRect(58, top - 2, 41, 40);
						}
					}

					g.translate(-11, -18);
				}
				break;

				case 16:
					if (blocked)
					{
						effects.drawImage(g, (byte) 33, 71, 94, 20);
						break;
					}

					drawBackground(g);
					g.translate(11, 18);
					drawFrame(g, 3497109);
					renderer.currentFont = 1;
					renderer.drawPage(g, 63, 120, titleY, 17);

					for (int option = 0; option < 3; option++)
					{
						int top = 40 + option * 54;

						// The chosen option is outlined only while revealed is false, so the
						// outline blinks when update toggles it.
						if (option == cursor - 1 && !revealed)
						{
							g.setColor(13144072);
							g.fillRoundRect(20, top - 2, 176, 52, 35, 35);
						}

						g.setColor(10336);
						g.fillRoundRect(22, top, 172, 48, 35, 35);
						g.setClip(24, top + 5, 45, 37);
						// Image 14 holds the three option icons stacked 37 pixels apart; the clip
						// shows the one for this option.
						effects.drawImage(g, (byte) 14, 24, top + 5 - option * 37, 20);
						g.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);
						renderer.currentFont = 1;
						byte textOffset = (byte) (48 - renderer.getCurrentHeight() >> 1);

						switch (option)
						{
							case 0:
								renderer.drawPage(g, 64, 70, top + textOffset, 20);
							break;

							case 1:
								renderer.drawPage(g, 65, 70, top + textOffset, 20);
							break;

							case 2:
								// Option 2 has two lines, so its offset centres twice the line
								// height.
								textOffset = (byte) (48 - renderer.getCurrentHeight() * 2 >> 1);
								renderer.drawPage(g, 94, 70, top + textOffset, 20);
								renderer.drawPage(g, 66, 70, top + textOffset + renderer.getCurrentHeight(), 20);
							break;
						}
					}

					g.translate(-11, -18);
				break;

				case 12:
				{
					if (blocked)
					{
						effects.drawImage(g, (byte) 30, 71, 94, 20);
						break;
					}

					drawStatus(g);
					drawBackground(g);
					g.translate(11, 18);
					drawFrame(g, 3160959);
					g.setColor(15658734);
					g.drawRect(68, 8, 70, 200);
					g.setColor(16365056);
					g.fillRect(69, 9, 69, 199);

					for (byte prize = 0; prize < 5; prize++)
					{
						int top = 38 + prize * 28;
						g.setClip(33, top, 70, 28);

						// The rung for the current round is drawn from a different cell of image
						// 24: the left cell lights when cursor is 1 and the right one when it is
						// 0. Round 5 lights row 4, the 100 rung.
						if (cursor == 1 && (prize + 1 == round || (prize == round && round == 0)))
							effects.drawImage(g, (byte) 24, 68, top - 28, 17);
						else
							effects.drawImage(g, (byte) 24, 68, top, 17);

						g.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);
						renderer.currentFont = 1;
						renderer.drawText(g, BitmapFont.encodeText(prizeLabels[prize]), 67, top + 13, 3);
						g.setClip(104, top, 70, 28);

						if (cursor == 0 && (prize + 1 == round || (prize == round && round == 0)))
							effects.drawImage(g, (byte) 24, 139, top - 84, 17);
						else
							effects.drawImage(g, (byte) 24, 139, top - 56, 17);

						g.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);
						renderer.currentFont = 1;
						renderer.drawPage(g, 60, 138, top + 13, 3);
					}

					g.translate(-11, -18);
				}
				break;

				case 23:
					drawPanel(g, 23);
				break;

				case 5:
					drawPanel(g, screenState);
				break;

				case 6:
					effects.drawImage(g, (byte) 25, 71, 94, 20);
				break;

				case 8:
					drawPanel(g, screenState);
				break;

				case 4:
					drawPanel(g, screenState);
				break;
			}
		}
	}

	/**
	 * Sets up the state picked by the wheel: it clears per-game flags, seeds the prize, deals the
	 * matching game and plays sound 10. Results 0 to 3 all become the memory game, worth 100, 250,
	 * 500 or 750 in that order; 4 and 5 give 2 or 3 coins, 6 gives a bonus, and the rest start
	 * their own games.
	 */
	private void changeState(int state)
	{
		setHint(-1, 0, true);
		pendingPoints = 0;
		lastReward = 0;
		revealed = false;
		finished = false;
		bonusHidden = false;
		transition = false;
		showHud = false;
		blocked = false;
		leftLabel = 85;
		ObrSW.instance.canvas.frameCount = 0;

		switch (state)
		{
			case 1:
				pendingPoints = 250;
				// resetRound(15) copies the prize into resultValue, so pendingPoints must be set
				// first.
				state = 15;
				resetRound(15);
				transition = true;
				setHint(53, 240, true);
			break;

			case 2:
				pendingPoints = 500;
				state = 15;
				resetRound(15);
				transition = true;
				setHint(53, 240, true);
			break;

			case 0:
				pendingPoints = 100;
				state = 15;
				resetRound(15);
				transition = true;
				setHint(53, 240, true);
			break;

			case 3:
				pendingPoints = 750;
				state = 15;
				resetRound(15);
				transition = true;
				setHint(53, 240, true);
			break;

			case 4:
				coins += 2;
				// After adding coins the count is at least 2, so page 27 is always the one needed
				// here.
				coinsText = BitmapFont.appendByte(BitmapFont.encodeText("" + coins), renderer.getPage(27), (byte) 5);
				setHint(41, 240, true);
				leftLabel = 93;
				wheel.savedRotation = wheel.rotation;
			break;

			case 5:
				coins += 3;
				coinsText = BitmapFont.appendByte(BitmapFont.encodeText("" + coins), renderer.getPage(27), (byte) 5);
				setHint(42, 240, true);
				leftLabel = 93;
				wheel.savedRotation = wheel.rotation;
			break;

			case 8:
				setHint(37, 240, true);
				leftLabel = 93;
				wheel.savedRotation = wheel.rotation;
			break;

			case 6:
				// A second bonus while one is held becomes a coin instead; either way one bonus is
				// held afterwards.
				if (hasBonus)
				{
					setHint(36, 240, true);
					coins++;
					coinsText = BitmapFont.appendByte(BitmapFont.encodeText("" + coins), renderer.getPage(27), (byte) 5);
				}
				else
					setHint(38, 240, true);

				hasBonus = true;
				leftLabel = 93;
				wheel.savedRotation = wheel.rotation;
			break;

			case 7:
				resetRound(state);
				blocked = true;
				setHint(58, 240, true);
			break;

			case 10:
				resetRound(state);
				blocked = true;
				setHint(70, 240, true);
			break;

			case 11:
				resetRound(state);
				blocked = true;
				setHint(72, 240, true);
			break;

			case 16:
				blocked = true;
				setHint(67, 240, true);
				cursor = 1;
				wheel.savedRotation = wheel.rotation;
			break;

			// The ladder starts at rung 5 on the hit side, with a frame delay of 90 that sets its
			// pace.
			case 12:
				round = 5;
				cursor = 1;
				subState = 0;
				ObrSW.instance.canvas.frameDelay = 90;
				blocked = true;
				setHint(61, 240, true);
			break;

			case 14:
				cursor = 1;
				stepCounter = 0;
				round = 0;

				// The dice start at -1, -2 and -3, meaning not yet rolled.
				for (byte slot = 0; slot < 3; slot++)
					slotValues[slot] = (byte) (-1 * (slot + 1));

				transition = true;
				setHint(62, 240, true);
			break;

			case 13:
				round = 0;
				pendingPoints = 0;
				waiting = true;
				transition = true;
				setHint(44, 240, true);
			break;
		}

		// The local state is stored, so results 0..3 land in state 15 as replaced above.
		screenState = state;
		effects.stopSound();
		effects.playSound((byte) 10, false);
	}

	/**
	 * Draws new symbols 0..4 for all nine reel cells and restarts the three reels at full life,
	 * periods 1, 2 and 3 and their start offsets; the frame delay of 20 sets the spin's pace.
	 */
	private void shuffleGrid()
	{
		for (byte i = 0; i < 3; i++)
		{
			for (byte j = 0; j < 3; j++)
			{
				grid[i][j] = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % 5);
			}

			barLife[i] = (byte) 22;
			barPeriod[i] = (byte) (i + 1);
			barY[i] = -3;
		}

		barX[0] = 13;
		barX[1] = 33;
		barX[2] = 43;
		ObrSW.instance.canvas.frameDelay = 20;
		ObrSW.instance.canvas.frameCount = 0;
	}

	/**
	 * Shows page value starting at x; value -1 hides the hint.
	 */
	private void setHint(int value, int x, boolean animated)
	{
		hintValue = value;
		hintX = x;
	}

	/**
	 * Runs on each update after a game ends and is paced by frameCount. A held bonus blinks for
	 * frames 0..6 and doubles the prize at 7, the points then blink for frames 0..3, the count
	 * sound and hint start at 4, points move to score on each update, and the wheel returns once
	 * the count is done and frame 13 has passed.
	 */
	private void settle()
	{
		ObrSW.instance.canvas.frameDelay = 150;

		// The memory game (state 15) never doubles, and a zero prize skips the bonus and all
		// counting.
		if ((hasBonus) && (ObrSW.instance.canvas.frameCount < 7) && (pendingPoints > 0) && (screenState != 15))
		{
			bonusHidden = !bonusHidden;
		}
		else if ((hasBonus) && (ObrSW.instance.canvas.frameCount == 7) && (pendingPoints > 0) && (screenState != 15))
		{
			hasBonus = false;
			bonusReady = true;
			// Doubling restarts frameCount so the points blink begins at frame 0; 850 becomes
			// 1700.
			pendingPoints *= 2;
			ObrSW.instance.canvas.frameCount = 0;
		}
		else if ((ObrSW.instance.canvas.frameCount < 4) && (pendingPoints > 0))
		{
			revealed = !revealed;
		}
		else if ((ObrSW.instance.canvas.frameCount == 4) && (pendingPoints > 0))
		{
			wheel.savedRotation = wheel.rotation;
			effects.playSound((byte) 4, true);
			setHint(33, 240, true);
			revealed = false;

			if (bonusReady)
				bonusReady = false;
		}
		else if (pendingPoints > 0)
		{
			// The memory game counts in 25s and the others in 100s, so 1700 takes 17 updates; a
			// remainder below the step is added in one go.
			int step = screenState == 15 ? 25 : 100;

			if (pendingPoints >= step)
			{
				pendingPoints -= step;
				score += step;
			}
			else
			{
				score += pendingPoints;
				pendingPoints = 0;
			}

			// Setting frameCount to 5 when done keeps the count-up branch from being entered again.
			if (pendingPoints <= 0)
				ObrSW.instance.canvas.frameCount = 5;
		}
		else
		{
			// With nothing left to count, the wheel returns once frameCount passes 13.
			effects.stopSound();

			if (ObrSW.instance.canvas.frameCount > 13)
			{
				ObrSW.instance.canvas.frameDelay = 30;
				transition(20);
				setHint(-1, 0, true);
				finished = false;
			}
		}
	}

	/**
	 * Scores the middle row. Three equal non-1 symbols pay 1500, three 1s pay 2500, two 1s in any
	 * positions pay 1000, one 1 pays 500, and anything else pays 0. The row 1, 3, 1 fails the
	 * first four tests and pays 1000 on the fifth.
	 */
	private int computePayout()
	{
		if ((grid[1][0] != 1) && (grid[1][0] == grid[1][1]) && (grid[1][1] == grid[1][2]))
			return 1500;

		if ((grid[1][0] == 1) && (grid[1][0] == grid[1][1]) && (grid[1][1] == grid[1][2]))
			return 2500;

		if ((grid[1][0] == 1) && (grid[1][0] == grid[1][1]))
			return 1000;

		if ((grid[1][1] == 1) && (grid[1][1] == grid[1][2]))
			return 1000;

		if ((grid[1][0] == 1) && (grid[1][0] == grid[1][2]))
			return 1000;

		if ((grid[1][0] == 1) || (grid[1][1] == 1) || (grid[1][2] == 1))
			return 500;

		return 0;
	}

	/**
	 * Draws the winnings bar. pendingPoints is hidden while revealed is true, so it blinks as
	 * update and settle toggle that flag, and the bonus mark follows bonusHidden.
	 */
	private void drawStatus(Graphics g)
	{
		effects.drawImage(g, (byte) 19, 0, 253, 20);

		if (!revealed)
		{
			renderer.currentFont = 1;
			renderer.drawText(g, BitmapFont.encodeText("" + pendingPoints), 46, 264, 3);
		}

		if (hasBonus && !bonusHidden)
		{
			renderer.currentFont = 1;
			renderer.drawPage(g, 31, 93, 264 + renderer.getSpacing(1), 36);
		}
	}

	/**
	 * Draws a die tile at x, y and its pips from image 23; a face outside 1..6 gets only the tile.
	 */
	private void drawDots(Graphics g, int dots, int x, int y)
	{
		effects.drawAligned(g, (byte) 10, x, y, 40, 38, 0, 198, 20);

		switch (dots)
		{
			case 4:
				effects.drawImage(g, (byte) 23, x + 4, y + 4, 20);
				effects.drawImage(g, (byte) 23, x + 25, y + 4, 20);
				effects.drawImage(g, (byte) 23, x + 4, y + 24, 20);
				effects.drawImage(g, (byte) 23, x + 25, y + 24, 20);
			break;

			case 6:
				effects.drawImage(g, (byte) 23, x + 4, y + 4, 20);
				effects.drawImage(g, (byte) 23, x + 25, y + 4, 20);
				effects.drawImage(g, (byte) 23, x + 4, y + 24, 20);
				effects.drawImage(g, (byte) 23, x + 25, y + 24, 20);
				effects.drawImage(g, (byte) 23, x + 4, y + 14, 20);
				effects.drawImage(g, (byte) 23, x + 25, y + 14, 20);
			break;

			case 5:
				effects.drawImage(g, (byte) 23, x + 4, y + 4, 20);
				effects.drawImage(g, (byte) 23, x + 25, y + 4, 20);
				effects.drawImage(g, (byte) 23, x + 4, y + 24, 20);
				effects.drawImage(g, (byte) 23, x + 25, y + 24, 20);
				effects.drawImage(g, (byte) 23, x + 15, y + 14, 20);
			break;

			case 3:
				effects.drawImage(g, (byte) 23, x + 4, y + 4, 20);
				effects.drawImage(g, (byte) 23, x + 15, y + 14, 20);
				effects.drawImage(g, (byte) 23, x + 25, y + 24, 20);
			break;

			case 2:
				effects.drawImage(g, (byte) 23, x + 4, y + 4, 20);
				effects.drawImage(g, (byte) 23, x + 25, y + 24, 20);
			break;

			case 1:
				effects.drawImage(g, (byte) 23, x + 14, y + 14, 20);
			break;
		}
	}

	/**
	 * Tiles image 36 in 93 x 75 pieces over the top 253 pixels. The last row starts at 225 and is
	 * clipped to 28 pixels, so nothing spills below.
	 */
	private void drawBackground(Graphics g)
	{
		for (short y = 0; y < 253; y += 75)
			for (short x = 0; x < GameView.CANVAS_WIDTH; x += 93)
			{
				if (253 - y < 75)
					g.setClip(x, y, 93, 253 - y);

				effects.drawImage(g, (byte) 36, x, y, 20);
			}

		g.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);
	}

	/**
	 * Draws the 217-pixel square game frame: a 6-pixel outer border, a 2-pixel black line and the
	 * given colour inside.
	 */
	private static void drawFrame(Graphics g, int color)
	{
		g.setColor(5995988);
		g.fillRect(0, 0, 217, 217);
		g.setColor(0);
		g.fillRect(6, 6, 205, 205);
		g.setColor(color);
		g.fillRect(8, 8, 201, 201);
	}

	/**
	 * Draws the 98 x 90 reward panel at 71, 94 with a one-pixel black edge and the contents for
	 * panel 4, 5, 8 or 23.
	 */
	private void drawPanel(Graphics g, int panel)
	{
		g.setColor(0);
		g.fillRect(71, 94, 98, 90);

		switch (panel)
		{
			case 4:
				g.setColor(3103378);
				g.fillRect(72, 95, 96, 88);
				effects.drawImage(g, (byte) 27, 120, 139, 3);
				renderer.currentFont = 1;
				renderer.drawText(g, BitmapFont.encodeText("+1"), 119, 139, 3);
				renderer.currentFont = 0;
				renderer.drawPage(g, 32, 119, 95, 17);
				renderer.drawPage(g, 32, 119, 183, 33);
			break;

			case 5:
				g.setColor(3103378);
				g.fillRect(72, 95, 96, 88);
				effects.drawImage(g, (byte) 27, 120, 139, 3);
				renderer.currentFont = 1;
				renderer.drawText(g, BitmapFont.encodeText("+2"), 119, 139, 3);
				renderer.currentFont = 0;
				renderer.drawPage(g, 32, 119, 95, 17);
				renderer.drawPage(g, 32, 119, 183, 33);
			break;

			case 8:
				g.setColor(3103378);
				g.fillRect(72, 95, 96, 88);
				effects.drawImage(g, (byte) 26, 120, 139, 3);
				renderer.currentFont = 0;
				renderer.drawPage(g, 34, 119, 95, 17);
				renderer.drawPage(g, 34, 119, 183, 33);
			break;

			case 23:
				g.setColor(10232595);
				g.fillRect(72, 95, 96, 88);
				effects.drawImage(g, (byte) 28, 120, 94, 17);
			break;
		}
	}

	/**
	 * Leaves the pause menu, restoring frameCount so timed steps carry on where they stopped. Spin
	 * music restarts, and the looping count sound restarts when a result is being counted with no
	 * bonus left to show.
	 */
	public final void resume()
	{
		ObrSW.instance.canvas.frameCount = savedTick;
		paused = false;

		if (screenState == 21)
		{
			playLevelMusic(true);

			return;
		}

		if (finished && pendingPoints > 0 && (!hasBonus || screenState == 15))
			effects.playSound((byte) 4, true);
	}

	/**
	 * Opens the pause menu unless it is already open or play is on the game-over or name-entry
	 * screen. It records frameCount for resume and pauses the spin music or the count sound.
	 */
	public final void pause()
	{
		if (paused || (screenState == 24) || (screenState == 23))
			return;

		savedTick = ObrSW.instance.canvas.frameCount;
		paused = true;
		menuIndex = 0;

		if (screenState == 21)
		{
			playLevelMusic(false);

			return;
		}

		if (finished)
			effects.pauseSound();
	}

	/**
	 * Writes a save record, and loadState must read the same fields in this order. It changes live
	 * fields first: a settled result's remaining points go into score, and an interrupted game
	 * gives back its coin and, if it was just used, its bonus.
	 */
	public final void saveState(DataOutputStream out) throws Exception
	{
		// A result counts as settled once settle has passed frame 4 with no bonus left to show, or
		// at any point after the choice game (state 16) has finished.
		boolean settled = (finished && screenState == 16) || (finished && (!hasBonus || screenState == 15) && ObrSW.instance.canvas.frameCount > 4);

		if (settled)
			score += pendingPoints;

		if ((screenState != 24) && (screenState != 23))
			Settings.hasSavedGame = true;

		out.writeBoolean(Settings.hasSavedGame);
		// A fixed 20 fills the first int; loadState reads it into screenState and then overwrites
		// it.
		out.writeInt(20);
		out.writeInt(score);

		// a game interrupted mid-round gives its coin back
		if (!(screenState == 23 || screenState == 20 || screenState == 21 || settled || screenState == 4 || screenState == 5 || screenState == 8 || screenState == 6))
			coins++;

		out.writeInt(coins);

		// bonusReady covers the gap between doubling and counting, so the bonus is written as
		// still held.
		if (bonusReady)
			hasBonus = true;

		out.writeBoolean(hasBonus);
		out.writeInt(screenState);
		writeCards(out);
		wheel.writeState(out);
		out.writeBoolean(effects.soundOn);

		for (int i = 0; i < 10; i++)
		{
			out.writeUTF(highScores[0][i]);
			out.writeUTF(highScores[1][i]);
		}

		for (int j = 0; j < 24; j++)
		{
			out.writeByte(slotFlags[j]);
			out.writeInt(slotScores[j]);
		}
	}

	/**
	 * Reads a record in saveState's order. Game fields are applied only when the record is marked
	 * as saved; otherwise they are read and dropped, so the settings, table and slots after them
	 * still line up.
	 */
	public final void loadState(DataInputStream in) throws Exception
	{
		Settings.hasSavedGame = in.readBoolean();

		if (Settings.hasSavedGame)
		{
			screenState = in.readInt();
			score = in.readInt();
			coins = in.readInt();
			hasBonus = in.readBoolean();
			// The second int read here is the saved state, and it replaces the fixed 20 read
			// above.
			screenState = in.readInt();
			readCards(in, true);
			wheel.readState(in, true);
		}
		else
		{
			in.readInt();
			in.readInt();
			in.readInt();
			in.readBoolean();
			in.readInt();
			readCards(in, false);
			wheel.readState(in, false);
		}

		effects.soundOn = in.readBoolean();

		for (int i = 0; i < 10; i++)
		{
			highScores[0][i] = in.readUTF();
			highScores[1][i] = in.readUTF();
		}

		for (int j = 0; j < 24; j++)
		{
			slotFlags[j] = in.readByte();
			slotScores[j] = in.readInt();
		}

		setHint(9, 240, false);
	}

	/**
	 * Starts or pauses the spin music: power 0..2, 3..6 and 7..9 each start their own track, while
	 * pausing is the same call for all three.
	 */
	public final void playLevelMusic(boolean play)
	{
		if (play)
		{
			if (power < 3)
				effects.playSound((byte) 1, false);
			else if (power < 7)
				effects.playSound((byte) 2, false);
			else if (power < 10)
				effects.playSound((byte) 3, false);
		}
		else if (power < 3)
			effects.pauseSound();
		else if (power < 7)
			effects.pauseSound();
		else if (power < 10)
			effects.pauseSound();
	}

	/**
	 * Switches to state with the setup it needs: 16 runs changeState, 23 clears the hint, and 20
	 * restores the wheel HUD, steps the power bar and plays sound 9 when coins remain. It does not
	 * change the transition field.
	 */
	private void transition(int state)
	{
		switch (state)
		{
			case 16:
				leftLabel = 85;
				changeState(16);
			break;

			case 23:
				setHint(-1, 0, false);
			break;

			case 20:
				leftLabel = 93;
				wheel.savedRotation = wheel.rotation;
				showHud = true;
				stepPower();

				if (coins > 0)
				{
					effects.stopSound();
					effects.playSound((byte) 9, false);
				}
			break;
		}

		screenState = state;
	}

	/**
	 * True when the table has an empty entry or an entry the score beats, checked from the last
	 * entry upward; with a table sorted best first, the last entry decides.
	 */
	private boolean qualifiesForScore()
	{
		for (byte rank = 9; rank >= 0; rank--)
			if (highScores[1][rank] == null || "".equals(highScores[1][rank]))
				return true;
			else
			{
				int value = Integer.parseInt(highScores[1][rank]);

				if (score > value)
					return true;
			}

		return false;
	}

	/**
	 * Maps the final score to a rank byte for SlotMenuScreen: below 25000 a random 9..11, then a
	 * random 6..8 or 3..5 in the next two bands, and 2, 1 and 0 above those; 27500 gives 3 plus a
	 * random 0..2.
	 */
	private byte pickRank()
	{
		int rank = -1;

		if (score < 25000)
			rank = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % 3) + 9;
		else if (score < 26999)
			rank = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % 3) + 6;
		else if (score < 29999)
			rank = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % 3) + 3;
		else if (score < 34999)
			rank = 2;
		else if (score < 39999)
			rank = 1;
		else if (score >= 40000)
			rank = 0;

		return Byte.parseByte(Integer.toString(rank));
	}

	/**
	 * Inserts name and score before the first entry the score equals or beats, shifting later
	 * entries down and dropping the tenth; an unreadable entry is blanked and counted as 0. With
	 * 5000 and 3000 at the top, a score of 3000 goes second and the old 3000 moves to third. The
	 * table is saved whether or not the score placed.
	 */
	private void recordScore(String name)
	{
		for (int pos = 0; pos < 10; pos++)
		{
			int value;

			try
			{
				value = (highScores[1][pos] == null || "".equals(highScores[1][pos])) ? 0 : Integer.parseInt(highScores[1][pos]);
			}
			catch (Exception exception)
			{
				highScores[1][pos] = "";
				highScores[0][pos] = "";
				value = 0;
			}

			if (score >= value)
			{
				for (byte shift = 9; shift > pos; shift--)
				{
					highScores[1][shift] = highScores[1][shift - 1];
					highScores[0][shift] = highScores[0][shift - 1];
				}

				highScores[1][pos] = String.valueOf(score);
				highScores[0][pos] = name;
				ObrSW.instance.storage.save();
				return;
			}
		}

		ObrSW.instance.storage.save();
	}

	/**
	 * Drops the tile array and allocates the memory board once, then deals it again through
	 * shuffleCards.
	 */
	private void resetCards(byte mode)
	{
		shuffled = null;

		if (cardValues == null)
			cardValues = new byte[16];

		shuffleCards(mode);
	}

	/**
	 * Resets the round state. For a new game it deals eight pairs and shuffles them; otherwise the
	 * board is kept.
	 */
	private void shuffleCards(byte mode)
	{
		resetRound(15);

		if (mode == 0)
		{
			matchCount = 0;

			// eight face-down pairs, stored as negative values
			for (byte card = 0; card < 16; card++)
				cardValues[card] = (byte) (-1 * ((card / 2) + 1));

			// Fisher-Yates shuffle: each pass swaps the last unshuffled card with a random one at
			// or before it. Card 5 was dealt as -(5 / 2 + 1) = -3, so before shuffling cards 4 and
			// 5 form pair 3.
			for (byte left = 16; left > 0; left--)
			{
				byte pick = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % left);
				byte swap = cardValues[pick];
				cardValues[pick] = cardValues[left - 1];
				cardValues[left - 1] = swap;
			}
		}

		flashed = false;
	}

	/**
	 * Deals the state 7 tiles: cards 0..14 take -(card / 3 + 1), giving three each of faces 1..5,
	 * and the last tile adds a fourth face 1; then it shuffles them. Faces 1..5 line up with
	 * bonusScores.
	 */
	private void shuffleGridCards()
	{
		flipFrame = 0;

		if (shuffled == null)
			shuffled = new byte[16];

		byte columns = 4;
		byte rows = 4;

		for (byte card = 0; card < columns * rows - 1; card++)
			shuffled[card] = (byte) (-1 * ((card / (columns - 1)) + 1));

		shuffled[columns * rows - 1] = -1;

		for (byte left = (byte) (columns * rows); left > 0; left--)
		{
			byte pick = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % left);
			byte swap = shuffled[pick];
			shuffled[pick] = shuffled[left - 1];
			shuffled[left - 1] = swap;
		}
	}

	/**
	 * Numbers the state 11 tiles -1..-16 in order and picks one random cell as the target.
	 */
	private void initSingle()
	{
		byte columns = 4;
		byte rows = 4;

		if (shuffled == null)
			shuffled = new byte[16];

		for (byte card = 0; card < columns * rows; card++)
			shuffled[card] = (byte) (-1 * (card + 1));

		targetIndex = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % (columns * rows));
	}

	/**
	 * Deals four each of faces 1..4 for state 10, shuffles them, and then chooses a random row or
	 * column.
	 */
	private void initGridAlt()
	{
		byte columns = 4;
		byte rows = 4;

		if (shuffled == null)
			shuffled = new byte[16];

		for (byte card = 0; card < columns * rows; card++)
			shuffled[card] = (byte) (-1 * ((card / columns) + 1));

		for (byte left = (byte) (columns * rows); left > 0; left--)
		{
			byte pick = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % left);
			byte swap = shuffled[pick];
			shuffled[pick] = shuffled[left - 1];
			shuffled[left - 1] = swap;
		}

		byte byRow = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % 2);
		byte line = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % 4);

		// move every winning card out of one chosen row or column
		if (byRow == 1)
		{
			// Each cell of the line not holding -1 trades places with a -1 outside the line. There
			// are exactly four -1 tiles, so a partner is always found and the line ends up holding
			// all four, which flip to the face 1 tiles that state 10 counts.
			for (int i = line * columns; i < (line + 1) * columns; i++)
				if (shuffled[i] != -1)
					for (byte other = 0; other < columns * rows; other++)
					{
						if (shuffled[other] == -1 && (other < line * columns || other >= (line + 1) * columns))
						{
							byte swap = shuffled[other];
							shuffled[other] = shuffled[i];
							shuffled[i] = swap;
							break;
						}
					}

		}
		else
		{
			for (byte card = line; card < columns * rows; card += columns)
				if (shuffled[card] != -1)
					for (byte other = 0; other < columns * rows; other++)
					{
						// other % columns is the column of other, so the swap partner is taken
						// from outside the chosen column.
						if (shuffled[other] == -1 && line != other % columns)
						{
							byte swap = shuffled[other];
							shuffled[other] = shuffled[card];
							shuffled[card] = swap;

							break;
						}
					}

		}
	}

	/**
	 * Clears per-round picks and counters, then deals tiles for states 7, 10 and 11. For 15 it
	 * keeps the board and records the prize for the result screen.
	 */
	private void resetRound(int state)
	{
		cursor = 0;
		matchedPairs = 0;
		mistakes = 0;
		remaining = 16;
		streak = 0;
		firstPick = -1;
		secondPick = -1;
		flashed = false;
		showResult = false;
		resultValue = 0;

		switch (state)
		{
			case 7:
				shuffleGridCards();
			break;

			case 11:
				initSingle();
			break;

			case 15:
				resultValue = pendingPoints;
			break;

			case 10:
				initGridAlt();
			break;
		}
	}

	/**
	 * Moves or acts on the grid cursor for states 7, 10, 11 and 15; input is ignored while a
	 * result is pending or a tile is flipping.
	 */
	private void moveCursor(int key)
	{
		if (finished)
			return;

		if (screenState == 15 && secondPick != -1)
			return;

		if (screenState == 11 && firstPick != -1)
			return;

		if (screenState == 10 && streak == 4)
			return;

		if (screenState == 7 && secondPick != -1)
			return;

		if (flipping)
			return;

		switch (key)
		{
			default:
			break;

			case 0:
				// Key 0 moves up one row of four and key 4 down one, while keys 1 and 3 step one
				// cell; from cell 3, key 3 gives 4, so it runs on into the next row.
				if (cursor - 4 >= 0)
					cursor -= 4;
			break;

			case 1:
				if (cursor - 1 >= 0)
					cursor--;
			break;

			case 2:
				switch (screenState)
				{
					default:
					break;

					case 7:
						// State 7 only starts the flip here; updateGame turns the tile over once
						// the animation ends.
						if (shuffled[cursor] > 0)
							break;

						effects.stopSound();
						flipping = true;
						flipFrame = 0;
					break;

					case 10:
						if (shuffled[cursor] > 0)
							break;

						// Negating turns the tile face up; faces 1..4 come from initGridAlt, and
						// face 1 counts toward the four-tile win.
						shuffled[cursor] *= -1;
						remaining--;
						effects.stopSound();
						effects.stopSound();

						if (shuffled[cursor] == 1)
						{
							streak++;

							if (streak == 4)
							{
								// On the fourth face 1 the cursor hides, and lastFlipTime starts
								// the 2-second wait before the payout.
								cursor = -1;
								showHud = false;
								setHint(-1, 0, true);
								ObrSW.instance.canvas.frameCount = 0;
								effects.playSound((byte) 8, false);
								ObrSW.instance.canvas.frameCount = 0;
								lastFlipTime = System.currentTimeMillis();
							}
							else
								effects.playSound((byte) 7, false);
						}
						else
							effects.playSound((byte) 11, false);

						ObrSW.instance.canvas.frameCount = 0;
					break;

					case 11:
						if (shuffled[cursor] > 0)
							break;

						shuffled[cursor] *= -1;
						remaining--;
						effects.stopSound();

						// Finding the target ends the search; the pick is stored in firstPick,
						// which updateGame watches to start the payout.
						if (cursor == targetIndex)
						{
							firstPick = (byte) cursor;
							cursor = -1;
							showHud = false;
							setHint(-1, 0, true);
							ObrSW.instance.canvas.frameCount = 0;
							effects.playSound((byte) 8, false);
							lastFlipTime = System.currentTimeMillis();
						}
						else
							effects.playSound((byte) 11, false);

						ObrSW.instance.canvas.frameCount = 0;
					break;

					case 15:
						if (cardValues[cursor] > 0)
							break;

						// The first pick of a turn turns one card up. The second turns another up,
						// hides the cursor and restarts frameCount for the 12-frame look in
						// updateGame.
						if (firstPick == -1)
						{
							firstPick = (byte) cursor;
							cardValues[cursor] *= -1;
							effects.stopSound();
							effects.playSound((byte) 11, false);
							break;
						}

						secondPick = (byte) cursor;
						cardValues[cursor] *= -1;
						cursor = -1;
						ObrSW.instance.canvas.frameCount = 0;
						showHud = false;

						if (cardValues[firstPick] != cardValues[secondPick])
						{
							effects.stopSound();
							effects.playSound((byte) 11, false);
							break;
						}

						effects.stopSound();
						effects.playSound((byte) 8, false);
						setHint(-1, 0, true);
					break;
				}
			break;

			case 3:
				if (cursor + 1 < 16)
					cursor++;
			break;

			case 4:
				if (cursor + 4 < 16)
					cursor += 4;
			break;
		}
	}

	/**
	 * Advances the grid games: the flip and pair check in 7, paid tiles in 10 and 11, and turn
	 * results in 15. Each hands over to settle once finished.
	 */
	private void updateGame()
	{
		switch (screenState)
		{
			default:
			break;

			case 7:
				if (finished)
				{
					settle();
					break;
				}

				if (flipping)
				{
					if (ObrSW.instance.canvas.frameCount % 2 == 0)
						flipFrame++;

					// flipFrame rises on even frames, so the tile turns once it reaches 3.
					if (flipFrame > 2)
					{
						shuffled[cursor] *= -1;
						firstPick = (byte) cursor;
						flipping = false;

						// The turned tile can pair only with another face-up tile of the same
						// face, since face-down tiles are negative. A pair of face 3 pays
						// bonusScores[2] = 1250.
						if (findPair())
						{
							cursor = -1;
							flashed = true;
							effects.playSound((byte) 8, false);
							pendingPoints += bonusScores[shuffled[firstPick] - 1];
							ObrSW.instance.canvas.frameCount = 0;
							showHud = false;
							setHint(-1, 0, true);
							break;
						}

						effects.playSound((byte) 11, false);
					}
					break;
				}

				// After a pair the two tiles blink for six frames, and then the game ends.
				if (firstPick != -1 && secondPick != -1)
				{
					if (ObrSW.instance.canvas.frameCount < 6)
					{
						flashed = !flashed;
						break;
					}

					flashed = false;
					finished = true;
					ObrSW.instance.canvas.frameCount = 0;
				}
			break;

			case 10:
				if (finished)
				{
					settle();
					break;
				}

				// after a win, pay out the remaining face-down tiles one by one
				if (streak == 4 && ObrSW.instance.canvas.frameCount % 4 == 0 && ObrSW.instance.canvas.frameCount > 7 && System.currentTimeMillis() - lastFlipTime > 2000L)
				{
					// Past frame 7, every fourth frame and at least two seconds after the win,
					// each tick pays 150 for one more face-down tile. With 6 tiles left, six ticks
					// pay 900 and the seventh ends the game.
					mistakes++;

					if (mistakes > remaining)
					{
						finished = true;
						ObrSW.instance.canvas.frameCount = 0;
						break;
					}

					effects.pauseSound();
					effects.playSound((byte) 12, false);
					pendingPoints += 150;
				}
			break;

			case 11:
				if (finished)
				{
					settle();
					break;
				}

				if (firstPick != -1 && ObrSW.instance.canvas.frameCount % 3 == 0 && ObrSW.instance.canvas.frameCount > 7 && System.currentTimeMillis() - lastFlipTime > 2000L)
				{
					// State 11 pays 100 per face-down tile on every third frame; finding the
					// target on the fourth pick leaves 12 face down and pays 1200.
					mistakes++;

					if (mistakes > remaining)
					{
						finished = true;
						lastFlipTime = 0L;
						ObrSW.instance.canvas.frameCount = 0;
						break;
					}

					effects.pauseSound();
					effects.playSound((byte) 12, false);
					pendingPoints += 100;
				}
			break;

			case 15:
				if (finished)
				{
					settle();
					break;
				}

				if (secondPick != -1 && ObrSW.instance.canvas.frameCount > 12)
				{
					// A mismatch turns both cards back and counts a miss. The eighth miss returns
					// to the wheel without settle, so the prize is not added to score.
					if (cardValues[firstPick] != cardValues[secondPick])
					{
						cardValues[firstPick] *= -1;
						cardValues[secondPick] *= -1;
						cursor = secondPick;
						secondPick = -1;
						firstPick = -1;
						showHud = true;
						matchedPairs++;

						if (matchedPairs >= 8)
						{
							secondPick = -1;
							firstPick = -1;
							transition(20);
						}
						break;
					}

					// A match keeps both cards up and ends the turn through settle. A face 2 pair
					// pays 2 coins and no points, while a full board of 16 is dealt again and
					// leads to the choice screen instead.
					matchCount += 2;
					finished = true;

					if (cardValues[firstPick] == 2)
					{
						if (matchCount != 16)
						{
							coins += 2;
							coinsText = BitmapFont.appendByte(BitmapFont.encodeText("" + coins), renderer.getPage(27), (byte) 5);
						}

						pendingPoints = 0;
						showResult = true;
					}

					if (matchCount == 16)
					{
						shuffleCards((byte) 0);
						pendingPoints = 0;
						transition(16);
					}

					secondPick = -1;
					firstPick = -1;
					ObrSW.instance.canvas.frameCount = 0;
				}
			break;
		}
	}

	/**
	 * Looks for another tile holding the same value as firstPick and stores it in secondPick.
	 */
	private boolean findPair()
	{
		if (firstPick == -1)
			return false;

		for (byte card = 0; card < 16; card++)
		{
			if (card != firstPick && shuffled[card] == shuffled[firstPick])
			{
				secondPick = card;
				return true;
			}
		}

		return false;
	}

	/**
	 * Draws the 4 x 4 grid of the current card game inside the frame. Cell c sits at x 9 + (c % 4)
	 * * 50, y gridTop + (c / 4) * 40, so cell 6 is at 109, gridTop + 40.
	 */
	private void drawBoard(Graphics g)
	{
		int i = 0, j = 0;
		byte tileRow = 0;
		byte shownRewards = 0;

		switch (screenState)
		{
			case 7:
				drawBackground(g);
				g.translate(11, 18);
				drawFrame(g, 3497109);
				renderer.currentFont = 1;
				renderer.drawPage(g, 57, 108, titleY, 17);

				for (byte card = 0; card < 16; card++)
				{
					i = 9 + ((card % 4) * 50);
					j = gridTop + ((card / 4) * 40);

					// Face-down tiles take their backing by grid row (top, middle two, bottom),
					// and face-up tiles use the fourth row of the sheet.
					if (shuffled[card] < 0)
					{
						if (card / 4 == 0)
							tileRow = 0;
						else if (card / 4 == 1 || card / 4 == 2)
							tileRow = 1;
						else if (card / 4 == 3)
							tileRow = 2;
					}
					else 
						tileRow = 3;

					effects.drawAligned(g, (byte) 10, i, j, 50, 40, 0, 0 + tileRow * 40, 20);

					if (shuffled[card] > 0)
					{
						// Faces are drawn except for the matched pair during the off phase of its
						// blink.
						if ((secondPick == -1) || ((card != secondPick) && (card != firstPick)) || (!flashed))
						{
							tileRow = (byte) (shuffled[card] - 1);
							effects.drawAligned(g, (byte) 10, (i + 25 + 3), j + 12, 50, 15, 217, 120 + tileRow * 15, 17);
						}
					}
				}

				if (cursor != -1)
				{
					i = 9 + ((cursor % 4) * 50);
					j = gridTop + ((cursor / 4) * 40);

					if (flipping)
						effects.drawAligned(g, (byte) 10, i, j, 50, 40, 217, 0 + flipFrame * 40, 20);
					else
					{
						g.setColor(16776960);
						g.drawRect(i - 1, j - 1, 50, 40);
					}
				}

				g.translate(-11, -18);
			break;

			case 10:
				drawBackground(g);
				g.translate(11, 18);
				drawFrame(g, 3777098);
				renderer.currentFont = 1;
				renderer.drawPage(g, 69, 108, titleY, 17);

				for (byte card = 0; card < 16; card++)
				{
					i = 9 + ((card % 4) * 50);
					j = gridTop + ((card / 4) * 40);
					byte face;

					// After the win, the first mistakes face-down tiles carry the 150 badge,
					// showing how many have been paid.
					if (streak == 4 && shuffled[card] < 0 && shownRewards < mistakes)
						face = 0;
					else if (shuffled[card] < 0)
						face = 0;
					else
						face = shuffled[card];

					effects.drawAligned(g, (byte) 10, i, j, 50, 40, 100, 0 + face * 40, 20);

					if (streak == 4 && shuffled[card] < 0 && shownRewards < mistakes)
					{
						shownRewards++;
						g.setColor(9489470);
						g.fillRoundRect((i + 3), (j + 3), 41, 32, 50, 50);
						renderer.drawText(g, BitmapFont.encodeText("150"), i + 25, j + 18, 3);
					}
				}

				if (cursor != -1)
				{
					i = 9 + ((cursor % 4) * 50);
					j = gridTop + ((cursor / 4) * 40);
					g.setColor(16776960);
					g.drawRect(i - 1, j - 1, 50, 40);
				}

				g.translate(-11, -18);
			break;

			case 11:
				drawBackground(g);
				g.translate(11, 18);
				drawFrame(g, 16227639);
				renderer.currentFont = 1;
				renderer.drawPage(g, 71, 108, titleY, 17);

				for (byte card = 0; card < 16; card++)
				{
					i = 9 + ((card % 4) * 50);
					j = gridTop + ((card / 4) * 40);
					int face;

					if (firstPick != -1 && shuffled[card] < 0 && shownRewards < mistakes)
						face = 2;
					else if (shuffled[card] < 0)
						face = 2;
					else if (card >= targetIndex && card <= targetIndex)
						face = 1;
					else
						face = 0;

					effects.drawAligned(g, (byte) 10, i, j, 50, 40, 50, 80 + face * 40, 20);

					if (firstPick != -1 && shuffled[card] < 0 && shownRewards < mistakes)
					{
						shownRewards++;
						renderer.drawText(g, BitmapFont.encodeText("100"), i + 23, j + 18, 3);
					}
					else if (shuffled[card] < 0)
						renderer.drawText(g, BitmapFont.encodeText("" + (card + 1)), i + 23, j + 18, 3);
					else if (card < targetIndex)
						renderer.drawLines(g, renderer.wrapLines(73, 50, 1), i + 23, j + 18, 3, -3);
					else if (card > targetIndex)
						renderer.drawLines(g, renderer.wrapLines(74, 50, 1), i + 23, j + 18, 3, -3);
				}

				if (cursor != -1)
				{
					i = 9 + ((cursor % 4) * 50);
					j = gridTop + ((cursor / 4) * 40);
					g.setColor(16776960);
					g.drawRect(i - 1, j - 1, 49, 40);
				}

				g.translate(-11, -18);
			break;

			case 15:
				drawBackground(g);
				g.translate(11, 18);
				drawFrame(g, 3497109);

				if (finished)
				{
					// A face 2 pair shows image 17; other matches show the 11-part shape with
					// resultValue in large digits.
					if (showResult)
					{
						effects.drawImage(g, (byte) 17, 108, 108, 3);
						renderer.currentFont = 1;
						renderer.drawPage(g, 32, 114, 18, 17);
						renderer.drawPage(g, 32, 114, 199, 33);

						break;
					}

					for (byte part = 0; part < 11; part++)
					{
						effects.drawAligned(g, (byte) 10, ScreenLayout.shapeTables[0][part], ScreenLayout.shapeTables[1][part], 35, 34, 40, 200, 20);
					}

					// changeState sets resultValue to 100, 250, 500 or 750, and all of their
					// digits have glyphs in drawText.
					drawText(g, 2, "" + resultValue, 108, 88, 17);

					break;
				}

				renderer.currentFont = 1;
				renderer.drawPage(g, 52, 108, titleY, 17);

				for (byte card = 0; card < 16; card++)
				{
					i = 9 + ((card % 4) * 50);
					j = gridTop + ((card / 4) * 40);

					if (cardValues[card] < 0)
						effects.drawAligned(g, (byte) 10, i, j, 50, 40, 50, 40, 20);
					else
					{
						effects.drawAligned(g, (byte) 10, i, j, 50, 40, 50, 0, 20);
						effects.drawAligned(g, (byte) 10, i + 6, j + 6, 31, 26, 179, 0 + (26 * (cardValues[card] - 1)), 20);
					}
				}

				if (cursor != -1)
				{
					i = 9 + ((cursor % 4) * 50);
					j = gridTop + ((cursor / 4) * 40);
					g.setColor(16776960);
					g.drawRect(i - 1, j - 1, 50, 40);
				}

				g.translate(-11, -18);
			break;
		}
	}

	/**
	 * Draws s in the large digit glyphs, one pixel apart; font 2 uses 29 x 41 cells at x 150 of
	 * image 10. The anchor bits follow Graphics: 8 right, 1 centre, 2 vertical centre, 32 bottom.
	 * Centring 750 moves x left by 3 * 30 / 2 = 45.
	 */
	private void drawText(Graphics g, int font, String s, int x, int y, int anchor)
	{
		int width = 0;
		int height = 0;
		int sourceX = 0;

		if (font == 2)
		{
			sourceX = 150;
			width = 29;
			height = 41;
		}

		if ((anchor & 8) == 8)
			x -= s.length() * (width + 1);
		else if ((anchor & 1) == 1)
			x -= s.length() * (width + 1) >> 1;

		if ((anchor & 2) == 2)
			y -= height >> 1;
		else if ((anchor & 32) == 32)
			y -= height;

		for (int pos = 0; pos < s.length(); pos++)
		{
			int row = -1;

			// glyph rows in the sheet hold 0, 1, 2, 5 and 7
			switch (s.charAt(pos))
			{
				// Each case falls through to the ones below it, so row counts them: '0' gives 0,
				// '1' 1, '2' 2, '5' 3 and '7' 4. Any other character leaves row at -1.
				case '7':
					row++;

				case '5':
					row++;

				case '2':
					row++;

				case '1':
					row++;

				case '0':
					row++;
					break;
			}

			effects.drawAligned(g, (byte) 10, x, y, width, height, sourceX, 0 + row * height, 20);
			x += width + 1;
		}
	}

	/**
	 * Writes the 16 memory cards and matchCount. In an unresolved state 15 turn the picked cards
	 * are turned back first, so the saved board has them face down.
	 */
	private void writeCards(DataOutputStream out) throws Exception
	{
		// turn back cards that are only shown while a pair is being checked
		if (screenState == 15)
		{
			// Once a turn resolves both picks are cleared, so only cards of a turn still in
			// progress are flipped here.
			if ((!finished || ObrSW.instance.canvas.frameCount <= 4))
			{
				if ((firstPick != -1) && (secondPick != -1))
				{
					cardValues[firstPick] *= (byte) -1;
					cardValues[secondPick] *= (byte) -1;
				}
				else if (firstPick != -1)
				{
					cardValues[firstPick] *= (byte) -1;
				}
			}
		}

		for (int i = 0; i < 16; i++)
			out.writeInt(cardValues[i]);

		out.writeInt(matchCount);
	}

	/**
	 * Reads the board written by writeCards. When restore is false the values are read and dropped
	 * to keep the stream aligned.
	 */
	private void readCards(DataInputStream in, boolean restore) throws Exception
	{
		byte card = 0;

		if (restore)
		{
			for (card = 0; card < 16; card++)
			{
				cardValues[card] = (byte) in.readInt();
			}

			matchCount = (byte) in.readInt();
		}
		else
		{
			for (card = 0; card < 16; card++)
			{
				in.readInt();
			}

			in.readInt();
		}
	}

	/**
	 * Turns every face-down card up except the first one found and its partner, and sets
	 * matchCount to 14 so the next match completes the board.
	 */
	public final void revealAllButOnePair()
	{
		byte first = -1;
		byte partner = -1;
		byte card;

		// The loop stops one past the first face-down card; card is 16 once the scan has run to
		// the end, and then nothing is changed.
		for (card = 0; first == -1 && card < 16; card++)
			if (cardValues[card] < 0)
				first = card;

		if (card == 16)
			return;

		for (byte other = 0; partner == -1 && other < 16; other++)
			if (cardValues[other] < 0 && other != first && cardValues[other] == cardValues[first])
				partner = other;

		// turn every other face-down card face up, leaving one pair to find
		for (byte other = 0; other < 16; other++)
			if (other != first && other != partner && cardValues[other] < 0)
				cardValues[other] *= -1;

		matchCount = 14;
	}
}

/*
 * Displays a 24-slot tile grid (4 per row, 6 rows) and lets the player browse it, delete a tile or
 * add a pending one. State 40 offers the pending tile (tileId, tileLevel). Either key in that
 * state moves to state 41, the grid browser. State 34 shows a prompt and leads back to a menu.
 * Slot contents live in the shared arrays slots.ids and slots.levels, where a negative id marks an
 * empty slot. showSlotInfo rebuilds infoLines whenever the cursor or contents change, and init
 * must run before paint because it sets renderer.
 */
import javax.microedition.lcdui.Graphics;

public final class SlotScreen extends BaseScreen
{
	/**
	 * Mode that drives tick, handleKey and paint; only the values 34, 40 and 41 have behaviour.
	 */
	private byte state;
	private byte tileId;
	/**
	 * Row-major index 0..23 into the slots; it only moves onto slots whose id is non-negative.
	 */
	private byte cursor;
	private int tileLevel;
	private BitmapFont renderer;
	/**
	 * Null when the slot under the cursor is empty, in which case paint draws no info text.
	 */
	byte[][] infoLines;
	byte[][] helpLines;

	public SlotScreen(byte screenType)
	{
		state = screenType;
		cursor = 0;
	}

	public SlotScreen(byte screenType, byte tileType, int levelData)
	{
		this(screenType);
		tileId = tileType;
		tileLevel = levelData;
	}

	protected final void init()
	{
		cursor = 0;
		renderer = ObrSW.instance.font;
		showSlotInfo(ObrSW.instance.slots.ids[cursor], cursor);
		helpLines = renderer.wrapTextById(15, 49, 0);
	}

	protected final void onShowChanged(boolean isShown) { }

	public final void tick()
	{
		// The prompt is reissued on every tick for as long as the screen stays in state 34.
		if (state == 34)
		{
			ObrSW.instance.game.showPrompt(1, 8, 108);
		}
	}

	protected final void handleKey(int keyCode)
	{
		switch (state)
		{
		case 34:
			if (keyCode == -6)
			{
				ObrSW.instance.game.pause();
				Prefs.enabled = false;
				ObrSW.instance.screen = new MenuScreen((byte)1);
			}
			else if (keyCode == -7)
			{
				Prefs.enabled = false;
				ObrSW.instance.screen = new MenuScreen((byte)0);
			}
			break;
		case 40:
			if (keyCode == -6)
			{
				addItem();
				state = 41;
			}
			else if (keyCode == -7)
			{
				state = 41;
			}
			break;
		case 41:
			if (keyCode == -6)
			{
				// Prefs.enabled chooses between the prompt state and returning straight to the
				// menu.
				if (Prefs.enabled)
				{
					state = 34;
				}
				else
				{
					ObrSW.instance.screen = new MenuScreen((byte)0);
				}
			}
			else if (keyCode == -7)
			{
				ObrSW.instance.screen = new MenuScreen2();
				ObrSW.instance.game.setBit((byte)0, true);
			}
			else if (keyCode == 42)
			{
				// '*' removes the selected slot and shifts the rest down
				for (int i = cursor; i < 23; i++)
				{
					ObrSW.instance.slots.ids[i] = ObrSW.instance.slots.ids[i + 1];
					ObrSW.instance.slots.levels[i] = ObrSW.instance.slots.levels[i + 1];
				}
				// After the shift the last slot is cleared. For example, deleting at cursor 5
				// copies slots 6..23 into 5..22. The cursor returns to 0 because its old position
				// may now be empty.
				ObrSW.instance.slots.ids[23] = -1;
				ObrSW.instance.slots.levels[23] = 0;
				cursor = 0;
				showSlotInfo(ObrSW.instance.slots.ids[cursor], cursor);
			}

			// action stays 0 for keys -6 and -7, so those keys never also move the cursor. Codes
			// that getGameAction rejects are treated as no action.
			int action = 0;
			if (keyCode != -6 && keyCode != -7)
			{
				try
				{
					action = ObrSW.instance.canvas.getGameAction(keyCode);
				}
				catch (Exception e)
				{
					action = 0;
				}
			}

			switch (action)
			{
			// Canvas game actions UP, LEFT, RIGHT and DOWN; vertical moves step by a full row of
			// 4.
			case 1:
				if (cursor >= 4 && ObrSW.instance.slots.ids[cursor - 4] >= 0)
				{
					cursor = (byte)(cursor - 4);
				}
				showSlotInfo(ObrSW.instance.slots.ids[cursor], cursor);
				break;
			case 2:
				if (cursor > 0 && ObrSW.instance.slots.ids[cursor - 1] >= 0)
				{
					cursor--;
				}
				showSlotInfo(ObrSW.instance.slots.ids[cursor], cursor);
				break;
			case 5:
				if (cursor < 23 && ObrSW.instance.slots.ids[cursor + 1] >= 0)
				{
					cursor++;
				}
				showSlotInfo(ObrSW.instance.slots.ids[cursor], cursor);
				break;
			case 6:
				// cursor < 20 keeps cursor + 4 within slot 23.
				if (cursor < 20 && ObrSW.instance.slots.ids[cursor + 4] >= 0)
				{
					cursor = (byte)(cursor + 4);
				}
				showSlotInfo(ObrSW.instance.slots.ids[cursor], cursor);
				break;
			}
		}
	}

	/**
	 * slotIndex is the tile id used to pick text; slotPosition indexes the level. For example, id
	 * 0 at level 3 gives text 19, then "3", then text 22.
	 */
	private void showSlotInfo(int slotIndex, int slotPosition)
	{
		BitmapFont renderer = ObrSW.instance.font;
		int textId = 21;

		if (ObrSW.instance.slots.ids[slotPosition] < 0)
		{
			infoLines = (byte[][])null;
			return;
		}

		byte[] text;
		// fall-through selects text 19, 20 or 21 for types 0, 1 and 2
		switch (slotIndex)
		{
		case 0:
			textId--;
		case 1:
			textId--;
		case 2:
			text = BitmapFont.appendBytes(renderer.getText(textId), BitmapFont.encodeText("" + ObrSW.instance.slots.levels[slotPosition]), (byte)5);
			text = BitmapFont.appendBytes(text, renderer.getText(22), (byte)5);
			break;
		default:
			text = renderer.getText(18);
		}

		infoLines = renderer.wrapText(text, 50, 0);
	}

	private void addItem()
	{
		// The first empty slot takes the pending tile and the slots are saved.
		for (int i = 0; i < 24; i++)
		{
			if (ObrSW.instance.slots.ids[i] < 0)
			{
				ObrSW.instance.slots.ids[i] = tileId;
				ObrSW.instance.slots.levels[i] = tileLevel;
				ObrSW.instance.slotStore.save();
				cursor = 0;
				showSlotInfo(ObrSW.instance.slots.ids[cursor], cursor);
				return;
			}
		}

		// With no empty slot, the slot holding the largest id is removed; strict > keeps the
		// earliest one on ties. The remaining slots shift down and the new tile goes in slot 23.
		int maxIndex = 0;
		for (int i = 1; i < 24; i++)
		{
			if (ObrSW.instance.slots.ids[i] > ObrSW.instance.slots.ids[maxIndex])
			{
				maxIndex = i;
			}
		}

		for (int i = maxIndex; i < 23; i++)
		{
			ObrSW.instance.slots.ids[i] = ObrSW.instance.slots.ids[i + 1];
			ObrSW.instance.slots.levels[i] = ObrSW.instance.slots.levels[i + 1];
		}
		ObrSW.instance.slots.ids[23] = tileId;
		ObrSW.instance.slots.levels[23] = tileLevel;

		cursor = 0;
		showSlotInfo(ObrSW.instance.slots.ids[cursor], cursor);
		ObrSW.instance.slotStore.save();
	}

	protected final void paint(Graphics g)
	{
		try
		{
			ObrSW.instance.game.drawSprite(g, (byte)5, 0, 0, 20);

			renderer.savedScreen = 0;
			renderer.drawTextById(g, 17, 92, 3, 3);

			switch (state)
			{
			case 34:
				ObrSW.instance.game.drawSprite(g, (byte)4, 0, 0, 20);
				ObrSW.instance.game.drawStatusText(g, 84, 83);
				// Returns early, so no grid is drawn in state 34.
				return;

			case 40:
				int tileY = 0;
				int tileX = 0;
				g.setClip(17, 9, 18, 15);
				// The sprite sheet is 3 cells wide with 18x15 cells, and the clip shows one cell
				// at (17,9). For example, tileId 4 is column 1, row 1, giving tileX -1 and tileY
				// -6.
				tileX = 17 - 18 * (tileId % 3);
				tileY = 9 - 15 * (tileId / 3);
				ObrSW.instance.game.drawSprite(g, (byte)6, tileX, tileY, 20);
				g.setClip(0, 0, 128, 128);

				renderer.savedScreen = 0;
				renderer.drawLines(g, renderer.wrapTextById(23, 49, 0), 25, 40, 17, -1);

				g.setClip(0, 0, 128, 128);
				ObrSW.instance.game.drawBanner(g, 91, 0, 128, 36);
				ObrSW.instance.game.drawBanner(g, 92, 88, 128, 36);
				break;

			case 41:
				int rectX = 7;
				g.setClip(0, 0, 128, 128);
				ObrSW.instance.game.drawBanner(g, 88, 0, 128, 36);
				ObrSW.instance.game.drawBanner(g, 90, 88, 128, 36);

				renderer.savedScreen = 0;
				renderer.drawLines(g, helpLines, 25, 40, 17, -1);
				renderer.drawTextById(g, 16, 1, 113, 6);

				// Draws five 7-pixel bars from x 7 to 42, alternating between the two colours.
				for (int i = 0; i < 5; i++)
				{
					if (i % 2 != 0)
					{
						g.setColor(8992292);
						g.fillRect(rectX, 0, 7, 30);
					}
					else
					{
						g.setColor(6623751);
						g.fillRect(rectX, 0, 7, 30);
					}
					rectX += 7;
				}

				renderer.savedScreen = 0;
				if (infoLines != null)
				{
					renderer.drawLines(g, infoLines, 25, 16, 3, 0);
				}
			}

			for (int i = 0; i < 24; i++)
			{
				if (ObrSW.instance.slots.ids[i] >= 0)
				{
					// For example, slot 5 sits at column 1, row 1, so x 71 and y 27.
					int x = 53 + 18 * (i % 4);
					int y = 11 + 16 * (i / 4);

					g.setClip(x, y, 18, 15);
					int drawX = x - 18 * (ObrSW.instance.slots.ids[i] % 3);
					int drawY = y - 15 * (ObrSW.instance.slots.ids[i] / 3);
					ObrSW.instance.game.drawSprite(g, (byte)6, drawX, drawY, 20);
					g.setClip(0, 0, 128, 128);

					// The cursor box is hidden in state 40. cursorX and cursorY undo the sheet
					// offset to get back to the cell origin.
					if (i == cursor && state != 40)
					{
						int cursorX = drawX + 18 * (ObrSW.instance.slots.ids[i] % 3);
						int cursorY = drawY + 15 * (ObrSW.instance.slots.ids[i] / 3);
						g.setColor(16776960);
						g.drawRect(cursorX + 1, cursorY - 1, 15, 16);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
}

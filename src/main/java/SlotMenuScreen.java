/*
 * Shows a 24-slot item grid of 4 columns by 6 rows, backed by the shared slotFlags and slotScores
 * arrays in app.gameState, where a negative flag marks an empty slot. The byte mode drives both
 * handleKey and render: 40 offers to store a new item, 41 browses and deletes items, and 34 shows
 * a continue prompt that leads to the start screen. Adding and deleting both shift later slots
 * down by one, then reset the cursor to 0 and rebuild the hint text through updateHint. addItem
 * persists its change with app.storage.save().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SlotMenuScreen extends Screen {

	private BitmapFont text;
	private byte	   mode;
	private byte	   newItemType;
	private byte	   cursor;
	private int 	   newItemValue;
	byte[][] hintLines;
	byte[][] menuLines;

	public SlotMenuScreen(byte type) {
		mode = type;
		cursor = 0;
	}
	

	/**
	 * The item type and score are kept for addItem, which mode 40 calls on the left soft key.
	 */
	public SlotMenuScreen(byte type, byte itemType, int score) {
		this(type);
		newItemType = itemType;
		newItemValue = score;
	}


	protected final void enter() {
		ObrSW app = ObrSW.instance;
		cursor = 0;
		text = app.font;
		updateHint(app.gameState.slotFlags[cursor], cursor);
		// menuLines is wrapped once here because render in mode 41 also uses its length to place
		// the second text block.
		menuLines = text.wrapLines(15, 96, 0);
	}

	protected final void onVisibilityChanged(boolean hiding) {
	}

	public final void update() {
		ObrSW app = ObrSW.instance;
		
		// continue info mode
		if (mode == 34) {
			// Mode 34 refreshes the manager's menu text on every update.
			app.manager.setMenuText(1, 8, 220);
		}
	}
	
	protected final void handleKey(int key) {
		ObrSW app = ObrSW.instance;
		int action = 0;

		switch (mode) {
			// continue info
			case 34:
				if (key == -6) {
					app.manager.reset();
					Settings.hasSavedGame = false;
					app.scene = new StartScreen((byte) 1);
				} else if (key == -7) {
					Settings.hasSavedGame = false;
					app.scene = new StartScreen((byte) 0);
				} break;
			
			// add new item
			case 40:
				if (key == -6) {
					addItem();
					mode = 41;
				} else if (key == -7) {
					mode = 41;
				} break;
				
			// slot menu
			case 41:
				
				// soft keys and removal of the selected item
				if (key == -6) {
					// The left soft key goes to the continue prompt only while Settings reports a
					// saved game; otherwise it opens the start screen directly.
					if (Settings.hasSavedGame) {
						mode = 34;
					} else {
						app.scene = new StartScreen((byte) 0);
					}
				} else if (key == -7) {
					app.scene = new MainMenuScreen();
					app.manager.playSound((byte) 0, true);
				} else if(key == Canvas.KEY_STAR) {
					// Deleting copies slots cursor+1..23 down by one and clears slot 23 to flag -1
					// and score 0, so with cursor 5, slot 5 takes slot 6's entry and so on.
					for (int i = cursor; i < 23; i++) {
						app.gameState.slotFlags[i] = app.gameState.slotFlags[i + 1];
						app.gameState.slotScores[i] = app.gameState.slotScores[i + 1];
					}
					app.gameState.slotFlags[23] = -1;
					app.gameState.slotScores[23] = 0;
					cursor = 0;
					updateHint(app.gameState.slotFlags[cursor], cursor);
				}
				
				// cursor movement in the 4-column grid
				try { if (key != -6 && key != -7) action = app.canvas.getGameAction(key); } catch (Exception exce) { action = 0; }
				switch (action) {
					case Canvas.LEFT:
						// The cursor only moves onto a filled slot, but the hint is rebuilt either
						// way.
						if (cursor > 0 && app.gameState.slotFlags[cursor - 1] >= 0) cursor--;
						updateHint(app.gameState.slotFlags[cursor], cursor);
						break;
					case Canvas.RIGHT:
						if (cursor < 23 && app.gameState.slotFlags[cursor + 1] >= 0) cursor++;
						updateHint(app.gameState.slotFlags[cursor], cursor);
						break;
					case Canvas.UP:
						if (cursor >= 4 && app.gameState.slotFlags[cursor - 4] >= 0) cursor -= 4;
						updateHint(app.gameState.slotFlags[cursor], cursor);
						break;
					case Canvas.DOWN:
						// cursor < 20 keeps cursor + 4 within index 23.
						if (cursor < 20 && app.gameState.slotFlags[cursor + 4] >= 0) cursor += 4;
						updateHint(app.gameState.slotFlags[cursor], cursor);
						break;
				} break;
		}
	}

	private void updateHint(int itemType, int cursor) {
		ObrSW app = ObrSW.instance;
		BitmapFont text = app.font;
		int page = 21;
		byte[] hint = null;

		// An empty slot clears hintLines, which makes render skip the hint.
		if (app.gameState.slotFlags[cursor] < 0) {
			hintLines = null;
			return;
		}
		
		// types 0..2 use pages 19..21 followed by the stored score and page 22
		switch (itemType) {
			// The cases fall through: type 0 decrements twice to page 19, type 1 once to page 20,
			// and type 2 keeps page 21.
			case 0: 
				page--;
			case 1: 
				page--;
			case 2: 
				hint = text.getPage(page);
				// The slot's score digits and then page 22 are appended, each joined with byte 5.
				hint = BitmapFont.appendByte(hint, BitmapFont.encodeText("" + app.gameState.slotScores[cursor]), (byte)5);
				hint = BitmapFont.appendByte(hint, text.getPage(22), (byte)5);
				break;
			default:
				hint = text.getPage(18);
				break;
		} hintLines = text.wrapText(hint, 75, 0);
	}

	private void addItem() {
		ObrSW app = ObrSW.instance;

		for (int i = 0; i < 24; i++) {
			if (app.gameState.slotFlags[i] < 0) {
				app.gameState.slotFlags[i] = newItemType;
				app.gameState.slotScores[i] = newItemValue;
				app.storage.save();
				cursor = 0;
				updateHint(app.gameState.slotFlags[cursor], cursor);
				return;
			}
		}
		
		// all slots taken: drop the entry with the highest type and append the new one
		int highest = 0;
		// Strict > keeps the earliest index on ties, so if flags at 3 and 10 both hold the
		// maximum, slot 3 is removed.
		for (int i = 1; i < 24; i++) {
			if (app.gameState.slotFlags[i] > app.gameState.slotFlags[highest]) {
				highest = i;
			}
		}
		for (int i = highest; i < 23; i++) {
			app.gameState.slotFlags[i] = app.gameState.slotFlags[i + 1];
			app.gameState.slotScores[i] = app.gameState.slotScores[i + 1];
		}
		// After the shift, slot 23 is the free position for the new entry.
		app.gameState.slotFlags[23] = newItemType;
		app.gameState.slotScores[23] = newItemValue;
		cursor = 0;
		updateHint(app.gameState.slotFlags[cursor], cursor);
		app.storage.save();
	}
	
	protected final void render(Graphics g) {
		try {
			ObrSW app = ObrSW.instance;
	
			// background and frame
			app.manager.drawImage(g, (byte) 7, 0, 0, Graphics.TOP | Graphics.LEFT);
			text.currentFont = 0;
			text.drawPage(g, 17, 172, 14, 3);
			
			switch (mode) {
				case 34: 
					app.manager.drawImage(g, (byte) 6, 0, 0, Graphics.TOP | Graphics.LEFT);
					app.manager.drawMenu(g, 84, 83);
					// Returning here skips the item grid for the continue prompt.
					return;

				case 40: 
					int column, row;
					g.setClip(27, 30, 31, 24);
					// The sprite sheet holds 31x24 cells, 3 per row; type 4 gives offsets of 31
					// and 24, so the image is drawn at (-4, 6) and the clip shows only that cell.
					column = 27 - 31 * (newItemType % 3);
					row = 30 - 24 * (newItemType / 3);
					app.manager.drawImage(g, (byte) 8, column, row, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);
					text.currentFont = 0;
					text.drawLines(g, text.wrapLines(23, 96, 0), 49, 100, Graphics.HCENTER | Graphics.TOP, -1);
					g.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);
					app.manager.drawBannerById(g, 91, 0, GameView.CANVAS_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
					app.manager.drawBannerById(g, 92, 160, GameView.CANVAS_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
					break;

				case 41:
					g.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);
					app.manager.drawBannerById(g, 88, 0, GameView.CANVAS_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
					app.manager.drawBannerById(g, 90, 160, GameView.CANVAS_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);	
					
					// menu text
					text.currentFont = 0;
					text.drawLines(g, menuLines, 49, 100, Graphics.HCENTER | Graphics.TOP, -1);
					// The second block starts below menuLines, stepping height minus 1 per line.
					text.drawLines(g, text.wrapLines(16, 96, 0), 49, 100 + menuLines.length * (text.getCurrentHeight() - 1), Graphics.HCENTER | Graphics.TOP, -1);
					
					// hint for the selected item
					text.currentFont = 0;
					if (hintLines != null) {
						text.drawLines(g, hintLines, 44, 47, Graphics.HCENTER | Graphics.VCENTER, 0);
					}
					break;
			}
			
			// item grid, 4 columns of 31x24 cells
			for (int i = 0; i < 24; i++) {
				if (app.gameState.slotFlags[i] >= 0) {
					int column, row;
					// Cell i sits at x 107+31*(i%4) and y 36+35*(i/4); for i = 5, that is (138,
					// 71).
					g.setClip(107 + ((i % 4) * 31), 36 + ((i / 4) * 35), 31, 24);
					column = (107 + ((i % 4) * 31)) - 31 * (app.gameState.slotFlags[i] % 3);
					row = (36 + ((i / 4) * 35)) - 24 * (app.gameState.slotFlags[i] / 3);
					app.manager.drawImage(g, (byte) 8, column, row, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);				
					
					// selection frame
					if (i == cursor && mode != 40) {
						// Removing the sprite offset recovers the cell origin for the yellow
						// frame.
						column += 31 * (app.gameState.slotFlags[i] % 3);
						row += 24 * (app.gameState.slotFlags[i] / 3);
						g.setColor(0xFFFF00);
						g.drawRect(column + 1, row - 1, 28, 25);
					}
				}
			}
		} catch (Exception exce) {
			// drawing errors are ignored
		}
	}
}

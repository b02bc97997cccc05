/*
 * Shows a 4-by-6 grid of 24 record slots held in the shared mini-game arrays, where recordFlags
 * gives each slot's type (negative means empty) and recordScores its value. The mode byte picks
 * the behaviour: 40 offers a new item and can store it, 41 browses and deletes slots with a yellow
 * cursor box, and 34 plays a tone on every refresh until a soft key leaves. enter must run before
 * drawing, since it sets the font and the wrapped menu text that drawScreen reads. Adding or
 * deleting a slot resets the cursor to 0 and reloads the detail text for it.
 */
import javax.microedition.lcdui.Graphics;

public final class SlotGridScreen extends BaseScreen {
    private byte mode;
    private byte itemType;
    private byte cursor;
    private int itemCount;
    private BitmapFont font;
    byte[][] menuLines;
    byte[][] detailLines;

    public SlotGridScreen(byte screenMode) {
        this.mode = screenMode;
        this.cursor = 0;
    }

    public SlotGridScreen(byte screenMode, byte itemType, int itemCount) {
        this(screenMode);
        this.itemType = itemType;
        this.itemCount = itemCount;
    }

    protected final void enter() {
        this.cursor = 0;
        this.font = ObrSW.game.font;
        // Details must be loaded before the first draw; if slot 0 is empty they stay null and
        // nothing is drawn.
        this.loadDetails(ObrSW.game.miniGame.recordFlags[this.cursor], this.cursor);
        this.menuLines = this.font.wrapString(15, 68, 0);
    }

    protected final void onFocus(boolean focused) {
    }

    public final void refresh() {
        if (this.mode == 34) {
            // Runs on every refresh, so the tone repeats while mode 34 is shown.
            ObrSW.game.sprites.playTone(1, 8, 188);
        }
    }

    protected final void handleKey(int keyCode) {
        int gameAction;

        switch(this.mode) {
            case 34: {
                // Only -6 stops the sound before leaving; -7 leaves without stopping it, and both
                // clear Prefs.enabled.
                if (keyCode == -6) {
                    ObrSW.game.sprites.stopSound();
                    Prefs.enabled = false;
                    ObrSW.game.screen = new DialerScreen((byte)1);
                    return;
                }

                if (keyCode == -7) {
                    Prefs.enabled = false;
                    ObrSW.game.screen = new DialerScreen((byte)0);
                    return;
                }
                break;
            }
            case 40: {
                if (keyCode == -6) {
                    // Either key moves to mode 41, so the offer is shown only once; -6 stores the
                    // item first.
                    this.addItem();
                    this.mode = 41;
                    return;
                }

                if (keyCode == -7) {
                    this.mode = 41;
                    return;
                }
                break;
            }
            case 41: {
                if (keyCode == -6) {
                    // With Prefs.enabled set, -6 moves to the tone mode; otherwise it leaves for
                    // the dialer screen.
                    if (Prefs.enabled) {
                        this.mode = 34;
                        return;
                    }

                    ObrSW.game.screen = new DialerScreen((byte)0);
                } else if (keyCode == -7) {
                    ObrSW.game.screen = new MenuScreen();
                    ObrSW.game.sprites.playMusic((byte)0, true);
                } else if (keyCode == 42) {
                    int i;
                    // Deletes the slot under the cursor by moving each later slot down one place,
                    // so occupied slots stay packed from index 0; slot 23 is then marked empty.
                    for(i = this.cursor; i < 23; ++i) {
                        ObrSW.game.miniGame.recordFlags[i] = ObrSW.game.miniGame.recordFlags[i + 1];
                        ObrSW.game.miniGame.recordScores[i] = ObrSW.game.miniGame.recordScores[i + 1];
                    }

                    ObrSW.game.miniGame.recordFlags[23] = -1;
                    ObrSW.game.miniGame.recordScores[23] = 0;
                    this.cursor = 0;
                    this.loadDetails(ObrSW.game.miniGame.recordFlags[this.cursor], this.cursor);
                }

                // -6 and -7 keep action 0 and end in the default return; other keys, 42 included,
                // are mapped by the canvas, and a failed lookup counts as no action.
                gameAction = 0;
                if (keyCode != -6 && keyCode != -7) {
                    try {
                        gameAction = ObrSW.game.canvas.getGameAction(keyCode);
                    } catch (Exception e) {
                        gameAction = 0;
                    }
                }

                switch(gameAction) {
                    case 1:
                        // Up and down move one row of 4, left and right one cell; a move is made
                        // only onto an occupied slot. The guards keep the index in 0..23, for
                        // example cursor 19 may move down to 23 but cursor 20 may not.
                        if (this.cursor >= 4 && ObrSW.game.miniGame.recordFlags[this.cursor - 4] >= 0) {
                            this.cursor = (byte)(this.cursor - 4);
                        }
                        break;
                    case 2:
                        if (this.cursor > 0 && ObrSW.game.miniGame.recordFlags[this.cursor - 1] >= 0) {
                            --this.cursor;
                        }
                        break;
                    case 5:
                        if (this.cursor < 23 && ObrSW.game.miniGame.recordFlags[this.cursor + 1] >= 0) {
                            ++this.cursor;
                        }
                        break;
                    case 6:
                        if (this.cursor < 20 && ObrSW.game.miniGame.recordFlags[this.cursor + 4] >= 0) {
                            this.cursor = (byte)(this.cursor + 4);
                        }
                        break;
                    default:
                        return;
                }

                this.loadDetails(ObrSW.game.miniGame.recordFlags[this.cursor], this.cursor);
            }
        }

    }

    private void loadDetails(int type, int index) {
        BitmapFont f = ObrSW.game.font;
        // The cases fall through, so type 0 uses text 19, type 1 uses 20 and type 2 uses 21; each
        // is joined with the score and text 22. Any other type uses only text 18.
        int textId = 21;
        // Tests the slot at index, not the type argument; an empty slot clears the details so
        // drawScreen skips them.
        if (ObrSW.game.miniGame.recordFlags[index] < 0) {
            this.detailLines = (byte[][])null;
            return;
        }

        byte[] info;
        switch(type) {
            // fall through: lower types use lower text ids
            case 0:
                --textId;
            case 1:
                --textId;
            case 2:
                info = BitmapFont.appendByte(
                        BitmapFont.appendByte(f.getStringBytes(textId),
                                BitmapFont.encodeText("" + ObrSW.game.miniGame.recordScores[index]), (byte)5),
                        f.getStringBytes(22), (byte)5);
                break;
            default:
                info = f.getStringBytes(18);
                break;
        }

        this.detailLines = f.wrapLines(info, 55, 0);
    }

    private void addItem() {
        int i;
        // Takes the first empty slot and saves at once.
        for(i = 0; i < 24; ++i) {
            if (ObrSW.game.miniGame.recordFlags[i] < 0) {
                ObrSW.game.miniGame.recordFlags[i] = this.itemType;
                ObrSW.game.miniGame.recordScores[i] = this.itemCount;
                ObrSW.game.store.save();
                this.cursor = 0;
                this.loadDetails(ObrSW.game.miniGame.recordFlags[this.cursor], this.cursor);
                return;
            }
        }

        // no free slot: drop the slot with the highest type and append at the end
        int maxIdx = 0;

        // When all 24 are full, the strict comparison picks the first slot with the highest type.
        // For example, if slot 7 alone holds type 2 and the rest hold 0, slot 7 is dropped, slots
        // 8..23 move to 7..22, and the new item goes in 23.
        for(i = 1; i < 24; ++i) {
            if (ObrSW.game.miniGame.recordFlags[i] > ObrSW.game.miniGame.recordFlags[maxIdx]) {
                maxIdx = i;
            }
        }

        for(i = maxIdx; i < 23; ++i) {
            ObrSW.game.miniGame.recordFlags[i] = ObrSW.game.miniGame.recordFlags[i + 1];
            ObrSW.game.miniGame.recordScores[i] = ObrSW.game.miniGame.recordScores[i + 1];
        }

        ObrSW.game.miniGame.recordFlags[23] = this.itemType;
        ObrSW.game.miniGame.recordScores[23] = this.itemCount;
        this.cursor = 0;
        this.loadDetails(ObrSW.game.miniGame.recordFlags[this.cursor], this.cursor);
        ObrSW.game.store.save();
    }

    protected final void drawScreen(Graphics g) {
        try {
            ObrSW.game.sprites.drawSprite(g, (byte)7, 0, 0, 20);
            this.font.currentSheet = 0;
            // The title and background are drawn in every mode; mode 34 returns after its overlay,
            // so it never draws the grid.
            this.font.drawString(g, 17, 144, 8, 3);
            switch(this.mode) {
                case 34:
                    ObrSW.game.sprites.drawSprite(g, (byte)6, 0, 0, 20);
                    ObrSW.game.sprites.drawIcon(g, 84, 83);
                    return;
                case 40: {
                    g.setClip(38, 24, 26, 20);
                    // Sprite sheet 8 holds 26x20 tiles, three per row; shifting the sheet by the
                    // tile's offset puts the wanted tile inside the clip. For example, type 4 is
                    // column 1, row 1, so the sheet is drawn at 12, 4.
                    int sheetX = 38 - 26 * (this.itemType % 3);
                    int sheetY = 24 - 20 * (this.itemType / 3);
                    ObrSW.game.sprites.drawSprite(g, (byte)8, sheetX, sheetY, 20);
                    g.setClip(0, 0, 208, 208);
                    this.font.currentSheet = 0;
                    this.font.drawLines(g,
                            this.font.wrapString(23, 68, 0),
                            46, 73, 17, -1);
                    g.setClip(0, 0, 208, 208);
                    ObrSW.game.sprites.drawFrame(g, 91, 0, 208, 36);
                    ObrSW.game.sprites.drawFrame(g, 92, 146, 208, 36);
                    break;
                }
                case 41:
                    g.setClip(0, 0, 208, 208);
                    ObrSW.game.sprites.drawFrame(g, 88, 0, 208, 36);
                    ObrSW.game.sprites.drawFrame(g, 90, 146, 208, 36);
                    this.font.currentSheet = 0;
                    this.font.drawLines(g, this.menuLines, 46, 73, 17, -1);
                    // The second text block starts below the menu lines, one pixel less than the
                    // line height for each line.
                    this.font.drawLines(g,
                            this.font.wrapString(16, 68, 0),
                            46, 73 + this.menuLines.length * (this.font.getLineHeight() - 1),
                            17, -1);
                    this.font.currentSheet = 0;
                    if (this.detailLines != null) {
                        // Shown only when the cursor slot holds an item.
                        this.font.drawLines(g, this.detailLines, 50, 35, 3, 0);
                    }
                    break;
                default:
                    break;
            }

            for(int slot = 0; slot < 24; ++slot) {
                if (ObrSW.game.miniGame.recordFlags[slot] >= 0) {
                    // Slot 5, for example, is column 1, row 1, so its cell starts at 115, 46.
                    int cellX = 89 + 26 * (slot % 4);
                    int cellY = 21 + 25 * (slot / 4);
                    g.setClip(cellX, cellY, 26, 20);
                    int sheetX = cellX - 26 * (ObrSW.game.miniGame.recordFlags[slot] % 3);
                    int sheetY = cellY - 20 * (ObrSW.game.miniGame.recordFlags[slot] / 3);
                    ObrSW.game.sprites.drawSprite(g, (byte)8, sheetX, sheetY, 20);
                    g.setClip(0, 0, 208, 208);
                    if (slot == this.cursor && this.mode != 40) {
                        // Adding back the tile offset gives the cell origin again, so the yellow
                        // box frames the cell; it is hidden while mode 40 offers a new item.
                        int boxX = sheetX + 26 * (ObrSW.game.miniGame.recordFlags[slot] % 3);
                        int boxY = sheetY + 20 * (ObrSW.game.miniGame.recordFlags[slot] / 3);
                        g.setColor(16776960);
                        g.drawRect(boxX + 1, boxY - 1, 23, 21);
                    }
                }
            }
        } catch (Exception e) {
        }

    }
}

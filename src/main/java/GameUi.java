/*
 * Draws the game's 208x208 menus, buttons, text panels and language picker from PNG sheets, plays
 * MIDI cues through one Player, and saves the chosen language in a record store. Every picture
 * goes through drawImage, which loads an image on first use and caches it in images. Buttons are
 * built by clipping narrow slices of sheet 2 into place. Text comes from the shared font reached
 * through ObrSW.game, and several methods set its currentSheet before drawing. playSound reuses
 * the loaded Player when the same id is asked for again, and loadSound and stopSound keep
 * midiPlayer and currentSound in step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameUi {

    public static int mode = 0;

    /**
     * Set by the constructor: the two-id list when the font has exactly one glyph set, otherwise
     * the three-id list; drawMenuPanel draws it when markTitle is 1.
     */
    public static int[] activeMenuIds;

    private static final int[] smallMenuIds = { 24, 25 };

    private static final int[] longMenuIds = { 24, 25, 96 };

    /**
     * Button string ids that drawMenuPanel draws for any markTitle other than 1.
     */
    public static int[] mainMenuIds = { 24, 79, 98, 25 };

    /**
     * Index into midiPaths of the loaded player, or -1 when none is loaded; playSound compares it
     * with the requested id to decide whether to reload.
     */
    private byte currentSound = -1;

    public boolean soundOn;

    public byte[][] textLines;
    private int lastIndex = -1;

    /**
     * Panel width taken from the y argument of setTextBlock and read by drawTextPanel.
     */
    private int boxWidth = 0;

    public static int languageId = 0;

    /**
     * Indices into this list are the byte ids passed to drawImage: 2 is the button sheet, 3 and 4
     * the checkbox pair, 6 the menu background and 35 the arrow used by drawBadge.
     */
    public static final String[] imagePaths = {
             "/chars_small.png",
             "/chars_big.png",
             "/all_btns.png",
             "/check_box_empty.png",
             "/check_box.png",
             "/logo.png",
             "/menu.png",
             "/trophy.png",
             "/trophy_set.png",
             "/wheel.png",
             "/allItems.png",
             "/wheelItemsS.png",
             "/wheelItemsB.png",
             "/zoom.png",
             "/memoryBonus.png",
             "/slot_fruit_big.png",

             "/fruitscore.png",
             "/extra2.png",
             "/spinning.png",
             "/gamescore.png",
             "/quizCorrect.png",
             "/quizWrong.png",
             "/slot.png",
             "/black_dot.png",
             "/ladderItems.png",
             "/x2.png",

             "/spinLost.png",
             "/extraSpin.png",
             "/nomore.png",
             "/spades.png",
             "/ladderBonus.png",
             "/scombo.png",
             "/pickNum.png",
             "/bonus.png",
             "/score_page.png",
             "/arrow.png",
    };

    /**
     * Parallel to imagePaths; a null entry is loaded the next time drawImage asks for it.
     */
    public Image[] images = new Image[imagePaths.length];

    private Player midiPlayer;

    /**
     * Indexed by soundId; ids 1 to 3 are the spin tracks, which playSound does not rewind.
     */
    private String[] midiPaths = { "/open.mid", "/spin1.mid", "/spin2.mid",
            "/spin3.mid", "/count.mid", "/end_game.mid", "/wrong.mid",
            "/success1.mid", "/success2.mid", "/spin_ready.mid",
            "/open_game.mid", "/flip1.mid", "/flip2.mid"
    };

    /**
     * Reads a MIDlet attribute through the game object and turns any exception into null.
     */
    public static String getProperty(String s) {
        try {
            return ObrSW.game.getAppProperty(s);
        } catch (Exception e) {
            return null;
        }
    }


    public GameUi() {
        if (ObrSW.game.font.getAllGlyphs().length == 1) {
            activeMenuIds = smallMenuIds;
        } else {
            activeMenuIds = longMenuIds;
        }
    }

    public final void clearImages() {
        // Starts at 5, so entries 0 to 4 (both char sheets, the button sheet and the checkboxes)
        // stay cached; the rest reload on their next draw.
        for (byte i = 5; i < this.images.length; i++) {
            this.images[i] = null;
        }
        System.gc();
    }

    private void drawBadge(Graphics g, int direction, int x, int y) {
        // Shows a 12x7 window of the arrow image; direction 0 shows its top 7 rows, and direction
        // 1 shifts the image up 7 pixels so rows 7 to 13 show, e.g. y=114 puts the image at 104
        // and the clip at 111.
        g.setClip(x - 6, y - 3, 12, 7);
        drawImage(g, (byte) 35, x - 6, y - 3 - (7 * direction), 0);
    }


    public final void drawImage(Graphics g, byte sourceRect, int xSource,
            int ySource, int placement) {
        // A failed load is swallowed and leaves the entry null, so nothing is drawn and the load
        // is retried on the next call.
        if (images[sourceRect] == null) {
            try {
                images[sourceRect] = Image.createImage(imagePaths[sourceRect]);
                g.drawImage(images[sourceRect], xSource, ySource, placement);
            }

            catch (Exception e) {
            }
        } else {
            g.drawImage(images[sourceRect], xSource, ySource, placement);
        }
    }

    public final void setTextBlock(int index, int x, int y) {
        if (index != lastIndex) {
            // The y argument becomes the panel width in boxWidth, while x and y - 10 are handed to
            // wrapString with sheet 1.
            textLines = ObrSW.game.font.wrapString(x, y - 10, 1);
            boxWidth = y;
        }
    }

    public final void drawTextPanel(Graphics g, int topArrow, int bottomArrow) {
        if (textLines == null)
            return;
        ObrSW.game.font.currentSheet = 1;
        final int lineHeight = ObrSW.game.font.getLineHeight();
        // Reserves one extra line of height; with lineHeight 12 and three lines this gives 46, so
        // startY is 104 - 23 = 81 and the panel is centred vertically.
        final int textHeight = (textLines.length + 1) * lineHeight - 2;
        final int startY = (208 >> 1) - (textHeight >> 1);

        // Centres the box horizontally on the 208-pixel screen.
        final int x = (208 - boxWidth) >> 1;
        // Three nested rectangles, each inset 2 pixels, give an orange border, a black line and a
        // red fill.
        g.setColor(0xD89848);
        g.fillRect(x, startY - 4, boxWidth, textHeight + 4);
        g.setColor(0x000000);
        g.fillRect(x + 2, startY - 2, boxWidth - 4, textHeight);
        g.setColor(0xAD3036);
        g.fillRect(x + 4, startY, boxWidth - 8, textHeight - 4);
        // Anchor 17 is TOP|HCENTER, so every line is centred on x 105.
        ObrSW.game.font.drawLines(g, textLines, 105, startY + 2, 17, 0);

        if (topArrow != -1) {
            // Arrow values are string indices drawn as buttons; 40 (BOTTOM|RIGHT) pins one to the
            // bottom-right corner and 36 (BOTTOM|LEFT) the other to the bottom-left.
            drawIndexedImage(g, topArrow, 208, 208, 40);
        }
        if (bottomArrow != -1) {
            drawIndexedImage(g, bottomArrow, 0, 208, 36);
        }
    }

    public final void drawClippedImage(Graphics g, byte sourceRect, int x,
            int y, int w,
            int h, int xx, int yy, int placement) {
        // Turns the HCENTER (1), RIGHT (8), VCENTER (2) and BOTTOM (32) bits into a top-left
        // corner, then shows a w x h window in which sheet point (xx, yy) lands at that corner,
        // and restores the full-screen clip.
        if ((placement & 1) != 0)
            x -= w >> 1;
        else if ((placement & 8) != 0)
            x -= w;
        if ((placement & 2) != 0)
            y -= h >> 1;
        else if ((placement & 0x20) != 0)
            y -= h;

        g.setClip(x, y, w, h);
        drawImage(g, sourceRect, x - xx, y - yy, 20);
        g.setClip(0, 0, 208, 208);
    }

    public final void drawIndexedImage(Graphics g, int index, int x, int y,
            int placement) {
        drawDialogText(g, ObrSW.game.font.getStringBytes(index), x, y, placement);
    }

    private void drawDialogText(Graphics g, byte[] text, int x, int y,
            int placement) {
        g.setClip(0, 0, 208, 208);
        // Buttons here are a fixed 62 pixels wide; the BOTTOM bit raises them by 15 and HCENTER
        // moves them left by half the width, 31; the LEFT bit changes nothing.
        if ((placement & 0x20) == 32) {
            y -= 15;
        }
        if ((placement & 8) == 8) {
            x -= 62;
        }
        if ((placement & 1) == 1) {
            x -= 31;
        }
        // Fills the middle with 6-pixel slices, each showing sheet column 9 onward; with x=0 the
        // slices start at 9, 15, ... 45 and stop before reaching the right cap at 47.
        for (int i = x + 9; i + 6 < x + 62 - 9; i += 6) {
            g.setClip(i, y, 6, 20);
            drawImage(g, (byte) 2, i - 9, y, 20);
        }
        // The left cap shows the first 15 sheet columns; the right cap draws the sheet
        // right-anchored at x+62 so its last columns fall inside the 16-pixel clip.
        g.setClip(x, y, 15, 20);
        drawImage(g, (byte) 2, x, y, 20);
        g.setClip(x + 62 - 15, y, 16, 20);
        drawImage(g, (byte) 2, x + 62, y, 24);
        g.setClip(0, 0, 208, 208);
        ObrSW.game.font.currentSheet = 1;
        // The label is centred on the button, 2 pixels below its top.
        ObrSW.game.font.drawBytes(g, text, x + 31, y + 2, 17);
    }

    public final void drawButtonRow(Graphics g, int x, int y, int width,
            int placement, byte direction) {
        // Same slicing as drawDialogText but with a caller-given width, and the sheet is raised by
        // 15 + 20*direction, so direction 0 shows rows 15 to 34 (the highlighted look callers use
        // for the selection) and 1 shows rows 35 to 54.
        if ((placement & 0x20) == 32) {
            y -= 20;
        }
        if ((placement & 8) == 8) {
            x -= width;
        }
        if ((placement & 1) != 0) {
            x -= width >> 1;
        }
        for (int xx = x + 9; xx + 6 < x + width - 9; xx += 6) {
            g.setClip(xx, y, 6, 20);
            drawImage(g, (byte) 2, xx - 9, y - 20 * direction - 15, 20);
        }
        g.setClip(x, y, 15, 20);
        drawImage(g, (byte) 2, x, y - 20 * direction - 15, 20);
        g.setClip(x + width - 15, y, 16, 20);
        drawImage(g, (byte) 2, x + width, y - 20 * direction - 15, 24);
    }

    /**
     * Returns the first byte of record 1 in "ObrSWLang", or -1 when the store does not exist (it
     * is opened without create) or the read fails.
     */
    public static int readLanguage() {
        RecordStore rs = null;
        byte lang = -1;
        try {
            rs = RecordStore.openRecordStore("ObrSWLang", false);
            byte[] data = rs.getRecord(1);
            lang = data[0];
        } catch (Exception e) {
        }
        ;

        try {
            // Kept in its own try so a null rs from a failed open is swallowed here.
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return lang;

    }

    public static void saveLanguage() {
        final byte[] data = new byte[1];
        // The cast keeps only the low 8 bits of languageId.
        data[0] = (byte) GameUi.languageId;

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("ObrSWLang", true);

            try {
                // On a newly created store record 1 does not exist yet, so setRecord throws and
                // addRecord creates it; RMS numbers the first record 1.
                rs.setRecord(1, data, 0, data.length);

            } catch (InvalidRecordIDException irie) {
                rs.addRecord(data, 0, data.length);

            }
        }
        catch (Exception re) {
        }

        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void drawLanguageSelect(Graphics g, int id, boolean androidMenu) {
        ObrSW.game.ui.drawImage(g, (byte) 6, 0, 0, 20);

        BitmapFont f = ObrSW.game.font;
        f.currentSheet = 1;
        // Glyph 3 of the selected language is the title, 0 the left soft key label, and 2 or 1 the
        // right one depending on androidMenu.
        byte[] nextButton = f.getGlyph(id, (byte) 3);
        byte[] buttonLeft = f.getGlyph(id, (byte) 0);
        byte[] buttonRight = f.getGlyph(id, androidMenu ? (byte) 2 : (byte) 1);

        f.drawBytes(g, nextButton, 104, 98, 17);
        // Anchor 32|4 moves each button up 15 from the bottom edge; the right one is placed at 146
        // so its 62-pixel width ends at the screen edge.
        ObrSW.game.ui.drawDialogText(g, buttonLeft, 0, 208, 32 | 4);
        ObrSW.game.ui.drawDialogText(g, buttonRight, 208 - 62, 208, 32 | 4);

        int languageCount = f.getAllGlyphs().length;
        int visibleCount = languageCount < 3 ? languageCount : 3;

        // Keeps the selection centred in a window of at most three rows, clamped to the list; e.g.
        // 5 languages with id 4 gives 3, then 5 - 3 = 2, showing 2, 3 and 4.
        int scrollOffset = id - (visibleCount >> 1);
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (scrollOffset + visibleCount > languageCount) {
            scrollOffset = languageCount - visibleCount;
        }

        int itemY = 120;
        // Up and down badges appear only when the selection can still move that way.
        if (id > 0) {
            ObrSW.game.ui.drawBadge(g, 0, 104, itemY - 6);
        }

        int index = scrollOffset;
        for (int i = 0; i < visibleCount; i++) {
            byte state = index == id ? (byte) 0 : (byte) 1;
            // Anchor 17 includes HCENTER, so each 80-wide row is centred on 104.
            ObrSW.game.ui.drawButtonRow(g, 104, itemY, 80, 17, state);
            f.currentSheet = 1;
            f.drawBytes(g, f.getGlyph(index, (byte) 4), 104, itemY + 3, 17);
            itemY += 22;
            index++;
        }

        if (id < languageCount - 1) {
            ObrSW.game.ui.drawBadge(g, 1, 104, itemY + 3);
        }

    }

    public final void drawMenu(Graphics g, byte type, int menuSelection,
            int submenuSelection) {
        // The fourth argument names a string drawn under the buttons on the main menu, or nothing
        // when it is -1.
        drawMenuPanel(g, type, menuSelection, submenuSelection);
    }

    private void drawMenuPanel(Graphics g, byte markTitle, int markCursor,
            int playerPoints) {
        final int menuHeight;
        int[] buttonIds = mainMenuIds;
        if (markTitle == 1) {
            // With three ids this is 4 * 22 = 88, so top is 96 - 44 = 52; the main menu instead
            // reserves 110 plus two sheet-1 line heights for its title and footer.
            menuHeight = (activeMenuIds.length + 1) * 22;
            buttonIds = activeMenuIds;
        } else {
            menuHeight = 110 + (ObrSW.game.font.getSheetHeight(1) << 1);
        }
        final int top = 96 - (menuHeight >> 1);
        final int left = 30;
        g.setColor(0xD89848);
        g.fillRect(left, top - 4, 66 + 80, menuHeight + 8);
        g.setColor(0x000000);
        g.fillRect(left + 2, top - 2, 66 + 76, menuHeight + 4);
        g.setColor(0xAD3036);
        g.fillRect(left + 4, top, 66 + 72, menuHeight);
        ObrSW.game.font.currentSheet = 1;
        int pointerY = top + 5;
        if (markTitle == 0) {
            ObrSW.game.font.drawString(g, 80, (208 >> 1), pointerY, 17);
            pointerY += 2 + ObrSW.game.font.getSheetHeight(1);
        }
        int y = pointerY;
        for (int i = 0; i < buttonIds.length; i++, y += 22) {
            byte direction = i == markCursor ? (byte) 0 : (byte) 1;
            // Anchor 16|4 is TOP|LEFT, so drawButtonRow applies no shift.
            drawButtonRow(g, 43, y, 90, 16 | 4, direction);
            ObrSW.game.font.drawString(g, buttonIds[i], 20 + 32, y + 3,
                    16 | 4);
        }
        g.setClip(0, 0, 208, 208);
        // The empty checkbox sits on the first row and the tick image is drawn over it only while
        // soundOn is set.
        drawImage(g, (byte) 3, 134, pointerY, 16 | 4);
        if (soundOn) {
            drawImage(g, (byte) 4, 137, pointerY + 3, 16 | 4);
        }
        if (playerPoints != -1 && markTitle == 0) {
            ObrSW.game.font.currentSheet = 0;
            // Drawn just below the last button row, wrapped to 122 pixels with sheet 0.
            drawIndexedText(g, playerPoints, 43, y, 66 + 56, 0, 16 | 4, 0);
        }
    }

    public final void reset() {
        // Leaves drawTextPanel drawing nothing until setTextBlock fills textLines again.
        textLines = null;
        lastIndex = -1;
        boxWidth = 0;
    }

    public static void drawTextAt(Graphics g, byte[] text, int x, int y,
            int width, int sheet,
            int alignment, int align) {
        byte[][] lines = ObrSW.game.font.wrapLines(text, width, sheet);
        ObrSW.game.font.drawLines(g, lines, x, y, alignment, align);
    }

    private void drawIndexedText(Graphics g,
            int index,
            int x,
            int y,
            int width,
            int sheet,
            int alignment,
            int spacing) {
        drawTextAt(g, ObrSW.game.font.getStringBytes(index), x, y, width,
                sheet, alignment, spacing);
    }

    public final void playSound(byte soundId, boolean loop) {
        // Preferences and the global silence flag override soundOn.
        if (ObrSW.game.prefs.soundDisabled || ObrSW.silenced)
            return;

        if (soundOn) {
            try {
                if (midiPlayer == null || currentSound != soundId) {
                    loadSound(soundId);
                }

                // A player that is already playing is left alone, so repeated calls with the same
                // id do not restart it.
                if (midiPlayer != null && midiPlayer.getState() != Player.STARTED
                        && midiPlayer.getState() != Player.CLOSED) {
                    try {
                        // The spin tracks 1 to 3 keep their position, so they resume where
                        // pauseSound stopped them; every other sound restarts from the beginning.
                        if (soundId != 1 && soundId != 2
                                && soundId != 3)
                            midiPlayer.setMediaTime(0);
                    } catch (Exception ex) {
                    }

                    // A loop count of -1 repeats until stopped.
                    midiPlayer.setLoopCount(loop ? -1 : 1);
                    midiPlayer.start();
                }
            } catch (Exception e) {
                // Any failure frees the player, so the next call loads it again.
                stopSound();
            }
        }
    }

    private void loadSound(byte soundId) {
        // Stopping first keeps at most one player alive.
        stopSound();
        try {
            midiPlayer = Manager.createPlayer(ObrSW.game.getClass()
                    .getResourceAsStream(
                            midiPaths[soundId]),
                    "audio/midi");
            // Realizing and prefetching now shortens the delay when start is called.
            midiPlayer.realize();
            midiPlayer
                    .prefetch();

            currentSound = soundId;
        } catch (Exception e) {
            // Closes any half-built player and clears currentSound, so the next playSound retries
            // the load.
            currentSound = -1;
            if (midiPlayer != null) {
                midiPlayer.close();
            }
            midiPlayer = null;
        }
    }

    public final void pauseSound() {
        try {
            // Stops without deallocating and keeps currentSound, so playSound can resume the same
            // player.
            if (midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
                try {
                    midiPlayer.stop();
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
        }
    }

    public final void stopSound() {
        try {
            if (midiPlayer != null) {
                if (midiPlayer.getState() == Player.STARTED) {
                    try {
                        midiPlayer.stop();
                    } catch (Exception ex) {
                    }
                }
                // Deallocates before closing and then drops the reference, so the next playSound
                // must load a new player.
                if (midiPlayer.getState() != Player.CLOSED) {
                    midiPlayer.deallocate();
                }
                midiPlayer.close();
                midiPlayer = null;
            }
        } catch (Exception e) {
            midiPlayer.close();
            midiPlayer = null;
        }
        ;

        currentSound = -1;
    }

    public final void releaseSound() {
        // Releases the player through stopSound, which already clears currentSound.
        stopSound();
        currentSound = -1;
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Central view layer for rendering, image caching, sound playback
 * and storing the selected language.
 */
public final class GameView {

    /**
     * Fixed canvas size. All centring below halves these values, for example 240 >> 1 = 120.
     */
    static final int CANVAS_WIDTH = 240;
    static final int CANVAS_HEIGHT = 320;

    // Wrapped lines of the text shown by drawMenu().
    public byte menuLines[][];

    // Text ids of the option entries; activeChoices is picked in the constructor
    // depending on the number of available languages.
    private static final int[] singleChoiceItems = new int[]{
        24, 25
    };
    private static final int[] multiChoiceItems = new int[]{
        24, 25, 96
    };
    /**
     * This stays null until a GameView is constructed. drawOptionMenu reads it for menu type 1.
     */
    public static int activeChoices[] = null;
    public static int menuItemIds[] = new int[]{
        24, 79, 98, 25
    };

    // Index of the menu whose text was wrapped last.
    private int lastMenuIndex = -1;

    // Width of the menu text box in pixels; the text is wrapped to this width minus 10.
    private int menuWidth = 0;

    // Resource manifests and caches:
    // static imageNames[] lists needed game sprite assets.
    // images[] holds live Image objects once loaded.
    public static final String imageNames[] = {
        "/chars_small.png", "/chars_big.png", "/all_btns.png", "/check_box_empty.png", "/check_box.png", "/logo.png", "/menu.png", "/trophy.png", "/trophy_set.png", "/wheel.png", "/allItems.png", "/wheelItemsS.png", "/wheelItemsB.png", "/zoom.png", "/memoryBonus.png", "/slot_fruit_big.png", "/fruitscore.png", "/extra2.png", "/spinning.png", "/gamescore.png", "/quizCorrect.png", "/quizWrong.png", "/slot.png", "/black_dot.png", "/ladderItems.png", "/x2.png", "/spinLost.png", "/extraSpin.png", "/nomore.png", "/spades.png", "/ladderBonus.png", "/scombo.png", "/pickNum.png", "/bonus.png", "/score_page.png", "/arrow.png", "/blue_back.png"};
    /**
     * Each slot matches imageNames by index. A null slot means the image is not loaded yet.
     */
    public Image images[] = new Image[imageNames.length];

    // Sound assets: MIDI resources indexed by the sound number passed to playSound().
    private Player player;
    private String[] soundNames = {
        "/open.mid", "/spin1.mid", "/spin2.mid", "/spin3.mid", "/count.mid", "/end_game.mid",
        "/wrong.mid", "/success1.mid", "/success2.mid", "/spin_ready.mid", "/open_game.mid", "/flip1.mid",
        "/flip2.mid"};
    public boolean soundOn;
    private byte currentSound = -1;


    public static int language = 0;
    public static int loadedLanguage = 0;

    public GameView() {
        // With one language the option list has two entries. With more it also gets entry 96.
        if (ObrSW.instance.font.getAllPages().length == 1) {
            activeChoices = singleChoiceItems;
        } else {
            activeChoices = multiChoiceItems;
        }
    }

    /**
     * Returns null when the property is absent or when reading it throws.
     */
    public static String readProperty(String key) {
        try {
            return ObrSW.instance.getAppProperty(key);
        } catch (Exception e) {
            return null;
        }
    }

    public final void clearImageCache() {
        // Starts at 5, so images 0 to 4 stay cached across clears. System.gc() is only a hint to
        // the VM.
        for (byte i = 5; i < images.length; i++) {
            images[i] = null;
        }
        System.gc();
    }

    private void drawArrow(Graphics g, int which, int centerX, int centerY) {
        // The clip opens a 12x7 window. Image 35 is shifted up by which * 7, so which = 1 shows
        // the 7-pixel band below the first one.
        g.setClip(centerX - 6, centerY - 3, 12, 7);
        drawImage(g, (byte) 35, centerX - 6, centerY - 3 - which * 7, 0);
    }

    public final void drawImage(Graphics g, byte index, int x, int y, int anchor) {
        // Loading is lazy. If loading fails the slot stays null, nothing is drawn, and the next
        // call tries again.
        if (images[index] == null) {
            try {
                images[index] = Image.createImage(imageNames[index]);
                g.drawImage(images[index], x, y, anchor);
            } catch (Exception e) {
            }
        } else {
            g.drawImage(images[index], x, y, anchor);
        }
    }

    public final void setMenuText(int whichMenu, int textId, int width) {
        // Wrapping is skipped when the same menu index is requested again. Text is wrapped to
        // width - 10, for example 200 wraps at 190.
        if (whichMenu != lastMenuIndex) {
            menuLines =
                    ObrSW.instance.font.wrapLines(textId, width - 10, 1);
            menuWidth = width;
        }
    }

    /**
     * Draws the wrapped menu text in a framed box, with optional
     * soft-key labels in the bottom corners.
     */
    public final void drawMenu(Graphics g, int rightLabel, int leftLabel) {
        if (menuLines == null) {
            return;
        }
        ObrSW.instance.font.currentFont = 1;

        int fontHeight = ObrSW.instance.font.getCurrentHeight();
        // One row per line plus one spare row, minus 2. For example 3 lines at a 16-pixel font
        // gives 62.
        int menuHeight = (menuLines.length + 1) * fontHeight - 2;
        int menuY = (GameView.CANVAS_HEIGHT >> 1) - (menuHeight >> 1);
        // Centres the box including its 4-pixel border on each side. Width 200 gives (240 - 208) /
        // 2 = 16.
        int menuX = ((GameView.CANVAS_WIDTH - menuWidth - 8) >> 1);

        // Three nested rectangles make a 2-pixel outer frame, a 2-pixel black frame and the inner
        // fill.
        g.setColor(0xD89848);
        g.fillRect(menuX, menuY - 4, menuWidth + 8, menuHeight + 4);
        g.setColor(0);
        g.fillRect(menuX + 2, menuY - 2, menuWidth + 4, menuHeight);
        g.setColor(0xAD3036);
        g.fillRect(menuX + 4, menuY, menuWidth, menuHeight - 4);
        // The text is centred at x = 121 with TOP | HCENTER, independent of menuX.
        ObrSW.instance.font.drawLines(g, menuLines, 121, menuY + 6, Graphics.TOP | Graphics.HCENTER, 0);

        // -1 means no label for that corner.
        if (rightLabel != -1) {
            drawBannerById(g, rightLabel, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (leftLabel != -1) {
            drawBannerById(g, leftLabel, 0, GameView.CANVAS_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public final void drawAligned(Graphics g, byte index, int x, int y, int width, int height, int offsetX, int offsetY, int anchor) {
        // Turns the anchor into a top-left corner so the clip window can be placed directly.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= (width >> 1);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= (height >> 1);
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }

        g.setClip(x, y, width, height);
        drawImage(g, index, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        // Restores the full-canvas clip for later drawing.
        g.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);
    }

    public final void drawBannerById(Graphics g, int id, int x, int y, int anchor) {
        drawBanner(g, ObrSW.instance.font.getPage(id), x, y, anchor);
    }

    private void drawBanner(Graphics g, byte[] text, int centerX, int baseY, int anchor) {
        g.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);
        // vertical anchoring
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            // The banner is 80 pixels wide. BOTTOM lifts it by 22, RIGHT moves it left by the
            // whole width, and HCENTER by half.
            baseY -= 22;
        }
        // horizontal anchoring
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            centerX -= 80;
        }
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            centerX -= 40;
        }
        // draw repeated middle tiles
        for (int drawX = centerX + 14; drawX + 12 < centerX + 80 - 14; drawX += 12) {
            g.setClip(drawX, baseY, 12, 30);
            // The -14 source shift makes every tile take the 12 columns at x = 14 of sheet 2.
            drawImage(g, (byte) 2, drawX - 14, baseY, Graphics.TOP | Graphics.LEFT);
        }
        // left edge
        g.setClip(centerX, baseY, 26, 30);
        drawImage(g, (byte) 2, centerX, baseY, Graphics.TOP | Graphics.LEFT);
        // right edge
        g.setClip(centerX + 80 - 26, baseY, 27, 30);
        // The right cap is drawn RIGHT-anchored, so it shows the rightmost columns of sheet 2.
        drawImage(g, (byte) 2, centerX + 80, baseY, Graphics.TOP | Graphics.RIGHT);
        g.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);
        // draw label text
        ObrSW.instance.font.currentFont = 1;
        // The label is centred over the 80-pixel banner.
        ObrSW.instance.font.drawText(g, text, centerX + 40, baseY + 2, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawPanel(Graphics g, int centerX, int baseY, int width, int anchor, byte style) {
        // adjust vertical
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            // 30 is the panel tile height, so BOTTOM places the panel's lower edge at baseY.
            baseY -= 30;
        }
        // adjust horizontal
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            centerX -= width;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            centerX -= (width >> 1);
        }
        // draw segmented panel
        for (int drawX = centerX + 14; drawX + 12 < centerX + width - 14; drawX += 12) {
            g.setClip(drawX, baseY, 12, 30);
            // Each style selects a 30-pixel row of sheet 2, after a 22-pixel band at the top.
            // Style 0 shifts up 22 and style 1 shifts up 52.
            drawImage(g, (byte) 2, drawX - 14, baseY - ((style) * 30) - 22, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(centerX, baseY, 26, 30);
        drawImage(g, (byte) 2, centerX, baseY - ((style) * 30) - 22, Graphics.TOP | Graphics.LEFT);
        g.setClip(centerX + width - 26, baseY, 27, 30);
        drawImage(g, (byte) 2, centerX + width, baseY - ((style) * 30) - 22, Graphics.TOP | Graphics.RIGHT);
    }

    public static int readLanguage() {
        // -1 is returned when the store, record 1 or its first byte cannot be read.
        byte result = -1;
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("ObrSWLang", false);
            byte[] data = rms.getRecord(1);
            result = data[0];
        } catch (Exception e) {
        }
        // Close is always attempted. When the open failed, rms is null and the resulting exception
        // is swallowed.
        try {
            rms.closeRecordStore();
        } catch (Exception e) {
        }
        return result;
    }

    public static void saveLanguage() {
        byte[] data = new byte[1];
        data[0] = (byte) language;
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("ObrSWLang", true);
            try {
                // Record 1 is overwritten when it exists. Otherwise addRecord creates it, and in a
                // fresh store it gets id 1.
                rms.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException iride) {
                rms.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        }
        try {
            rms.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Draws the language selection list, showing the texts of the
     * highlighted language and up to four language names around it.
     */
    static void drawLanguageList(final Graphics g, int selected, boolean fromOptions) {
        ObrSW.instance.manager.drawImage(g, (byte) 6, 0, 0, Graphics.TOP | Graphics.LEFT);

        BitmapFont f = ObrSW.instance.font;
        f.currentFont = 1;

        // Built-in texts of the highlighted language: variant 3 is the heading, variant 0 the left
        // label, and variant 2 or 1 the right label depending on fromOptions.
        byte[] heading = f.getGlyphData(selected, 3);
        byte[] leftLabel = f.getGlyphData(selected, 0);
        byte[] rightLabel = f.getGlyphData(selected, fromOptions ? 2 : 1);

        f.drawText(g, heading, CANVAS_WIDTH >> 1, 130, Graphics.TOP | Graphics.HCENTER);
        ObrSW.instance.manager.drawBanner(g, leftLabel, 0, CANVAS_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        ObrSW.instance.manager.drawBanner(g, rightLabel, 160, CANVAS_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);

        // number of languages and the visible range around the selection
        int total = f.getAllPages().length;
        int visible = 4;
        if (total < visible) {
            visible = total;
        }

        // Shows up to 4 rows around the selection, clamped to the list. For total 6 and selected 5
        // the offset is 5 - 2 = 3, then clamped to 2, so rows 2 to 5 are shown.
        int offset = selected - (visible >> 1);
        if (offset < 0) {
            offset = 0;
        }
        if (offset + visible > total) {
            offset = total - visible;
        }
        int startY = 158;
        // Band 0 of image 35 is drawn above the list only when earlier entries exist. Band 1 is
        // drawn below it only when later ones exist.
        if (selected > 0) {
            ObrSW.instance.manager.drawArrow(g, 0, CANVAS_WIDTH >> 1, startY - 6);
        }

        int y = startY;
        int index = offset;
        for (int row = 0; row < visible; row++) {
            // The selected row uses panel style 0 and the others style 1.
            int which = (row == (selected - offset)) ? 0 : 1;
            ObrSW.instance.manager.drawPanel(g, CANVAS_WIDTH >> 1, y, 100, Graphics.TOP | Graphics.HCENTER, (byte) which);

            f.currentFont = 1;
            f.drawText(g, f.getGlyphData(index, 4), CANVAS_WIDTH >> 1, y + 5, Graphics.TOP | Graphics.HCENTER);
            y += 32;
            index++;
        }

        if (selected < total - 1) {
            ObrSW.instance.manager.drawArrow(g, 1, CANVAS_WIDTH >> 1, y + 4);
        }
    }

    public final void drawOptions(Graphics g, byte menuType, int highlighted, int hintId) {
        drawOptionMenu(g, menuType, highlighted, hintId);
    }

    /**
     * Main option renderer. Draws a framed box with one panel per option,
     * the sound check box and, for menu type 0, a title and a hint text.
     */
    private void drawOptionMenu(Graphics g, byte menuType, int highlighted, int hintId) {

        // The default box is 160 pixels plus two rows of font 1, which leaves room for the title
        // and the hint text.
        int boxHeight = 160 + (ObrSW.instance.font.getFontHeight(1) << 1);
        int[] ids = menuItemIds;

        // Menu type 1 shows the shorter option list
        if (menuType == 1) {
            // Type 1 gets one 32-pixel row per choice plus one. Three choices give 128.
            boxHeight = (activeChoices.length + 1) * 32;
            ids = activeChoices;
        }

        // The box is centred vertically around y = 149.
        int boxY = 149 - (boxHeight >> 1);

        // Draw the surrounding frame for the menu block
        g.setColor(0xD89848);
        g.fillRect(22, boxY - 4, 196, boxHeight + 8);
        g.setColor(0);
        g.fillRect(24, boxY - 2, 192, boxHeight + 4);
        g.setColor(0xAD3036);
        g.fillRect(26, boxY, 188, boxHeight);

        // Switch to the active font
        ObrSW.instance.font.currentFont = 1;
        boxY += 8;

        // Draw the title text for menu type 0
        if (menuType == 0) {
            ObrSW.instance.font.drawPage(g, 80, CANVAS_WIDTH >> 1, boxY, Graphics.TOP | Graphics.HCENTER);
            boxY += ObrSW.instance.font.getFontHeight(1) + 2;
        }

        int panelY = boxY;

        // Render the main option buttons
        for (int i = 0; i < ids.length; i++) {
            int which = 1;
            // The entry at index highlighted is drawn with style 0.
            if (i == highlighted) {
                which = 0;
            }
            drawPanel(g, 32, panelY, 120, Graphics.TOP | Graphics.LEFT, (byte) which);
            ObrSW.instance.font.drawPage(g, ids[i], 46, panelY + 5, Graphics.TOP | Graphics.LEFT);
            panelY += 32;
        }

        // Draw sound toggle icon
        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        // The check box sits beside the first option row. The tick is drawn 4 and 5 pixels inside
        // it only when sound is on.
        drawImage(g, (byte) 3, 170, boxY, Graphics.TOP | Graphics.LEFT);
        if (soundOn) {
            drawImage(g, (byte) 4, 174, boxY + 5, Graphics.TOP | Graphics.LEFT);
        }

        // Draw the optional hint text below the options
        if (hintId != -1 && menuType == 0) {
            ObrSW.instance.font.currentFont = 0;
            drawTextById(g, hintId, 32, panelY, 176, 0, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    public final void reset() {
        menuLines = null;
        lastMenuIndex = -1;
        menuWidth = 0;
    }

    public static void drawTextAt(final Graphics g, byte[] text, int x, int y, int width, int fontType, int align, int spacing) {
        byte wrappedLines[][] = ObrSW.instance.font.wrapText(text, width, fontType);

        ObrSW.instance.font.drawLines(g, wrappedLines, x, y, align, spacing);
    }

    private void drawTextById(final Graphics g, int textIndex, int x, int y, int width, int fontType, int align, int spacing) {
        drawTextAt(g, ObrSW.instance.font.getPage(textIndex), x, y, width, fontType, align, spacing);
    }

    /**
     * Starts playback of a predefined sound effect if sound is enabled.
     * Handles resource loading and playback state management.
     */
    public final void playSound(byte soundIndex, boolean loop) {
        // Sound plays only when neither the settings flag nor the global mute blocks it, and
        // soundOn is set.
        if (ObrSW.instance.storage.soundDisabled || ObrSW.muted) {
            return;
        }

        if (!soundOn) {
            return;
        }

        try {
            // A new Player is built only when none exists or a different sound is requested.
            // Repeating the current sound reuses it.
            if (player == null || currentSound != soundIndex) {
                loadSound(soundIndex);
            }

            if (player != null && player.getState() != Player.STARTED && player.getState() != Player.CLOSED) {
                try {
                    // Sounds 1, 2 and 3 continue from where they were stopped. All the others
                    // rewind to the start.
                    if (soundIndex != 1 && soundIndex != 2 && soundIndex != 3) {
                        player.setMediaTime(0);
                    }
                } catch (Exception e) {
                }

                // A loop count of -1 repeats until stopped. A count of 1 plays once.
                player.setLoopCount(loop ? -1 : 1);
                player.start();
            }
        } catch (Exception e) {
            // Any playback failure releases the player, so the next call reloads it.
            stopSound();
        }
    }

    /**
     * Loads and prepares a sound effect from resources.
     */
    private void loadSound(byte soundIndex) {
        // Only one Player exists at a time. The previous one is released before a new one is
        // created.
        stopSound();

        try {
            player = Manager.createPlayer(ObrSW.instance.getClass().getResourceAsStream(soundNames[soundIndex]), "audio/midi");
            player.realize();

            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                // The volume is set on the 0 to 100 scale only when the device exposes a
                // VolumeControl.
                vc.setLevel(45);
            }

            player.prefetch();
            currentSound = soundIndex;
        } catch (Exception e) {
            // On failure a created player is closed and both fields are reset, so the next
            // playSound tries to load again.
            currentSound = -1;
            if (player != null) {
                player.close();
            }
            player = null;
        }
    }

    public final void pauseSound() {
        if (player == null) {
            return;
        }

        try {
            // Pausing keeps the player prefetched, so playSound can restart it without reloading.
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    public final void stopSound() {
        try {
            if (player != null) {
                if (player.getState() == Player.STARTED) {
                    try {
                        player.stop();
                    } catch (Exception e) {
                    }
                }
                // Resources are released before close. After this method player is always null and
                // currentSound is -1.
                if (player.getState() != Player.CLOSED) {
                    player.deallocate();
                }
                player.close();
                player = null;
            }
        } catch (Exception e) {
            player.close();
            player = null;
        }

        currentSound = -1;
    }

    public final void releaseSound() {
        stopSound();
        currentSound = -1;
    }
}

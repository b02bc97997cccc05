/*
 * Runs the title menu as one screen whose byte state picks both the key handler and the painter:
 * home list, settings list, language picker, score table, help and about pages, and resume and
 * exit prompts. handleKey first turns the soft keys into a back step or a confirm, then passes the
 * key to the handler for the current state. Handlers either change state or replace
 * ObrSW.killer.currentScreen to start a game or open another screen. paint reads the same state
 * and homeCursor, so a key press shows on the next repaint. update loads the prompt text each
 * frame, and onShowChanged stops or restarts looping sound 0 as the screen is hidden or shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class MenuScreen extends BaseScreen {

    // String ids of the home menu rows; the last row is "More Games".
    public static int[] menuItems = { 2, 3, 5, 4, 6, 97 };

    /**
     * State codes stored in the byte field state, so each must stay within byte range; handleKey
     * and paint both switch on them, and a code they do not list does nothing and draws nothing.
     */
    static final int ST_HOME          = 30;
    static final int ST_SUBMENU       = 31;
    static final int ST_SCORES        = 32;
    static final int ST_RESUME_PROMPT = 34;
    static final int ST_HELP          = 35;
    static final int ST_ABOUT         = 36;
    static final int ST_EXIT_PROMPT   = 37;
    static final int ST_LANGUAGE      = 40;

    /**
     * Raw key codes for the two soft keys; handleKey keeps them away from getGameAction and
     * compares them directly.
     */
    private static final int KEY_SOFT_LEFT  = -6;
    private static final int KEY_SOFT_RIGHT = -7;

    /**
     * Current screen state, one of the ST_ codes; init sets it to ST_HOME.
     */
    public byte state;
    /**
     * Selected row, shared by the home list and the settings list; most moves back into a list
     * reset it to 0, so an index from one list does not carry into the other.
     */
    private int homeCursor = 0;

    public MenuScreen() {
    }

    /**
     * Starts on the home list, then zeroes canvas.idle and asks the canvas for a repaint.
     */
    protected final void init() {
        state = ST_HOME;
        ObrSW.killer.canvas.idle = 0;
        ObrSW.killer.canvas.refresh();
    }

    /**
     * hidden is true when the screen leaves view, and looping sound 0 is then stopped if sound is
     * on. When the screen comes back, the loop restarts only outside the resume prompt, help and
     * score states; the about state is not in that list, so sound restarts there.
     */
    protected final void onShowChanged(boolean hidden) {
        if (hidden) {
            if (ObrSW.killer.ui.soundOn) {
                ObrSW.killer.ui.stopSound();
                return;
            }
        } else if (state != ST_RESUME_PROMPT && state != ST_HELP
                && state != ST_SCORES && ObrSW.killer.ui.soundOn) {
            ObrSW.killer.ui.playSound((byte) 0, true);
        }
    }

    public final void update() {
        // Only the two prompt states load a text block, and paintPrompt shows it through
        // drawTextPanel; every other state leaves the block unchanged.
        if (state == ST_EXIT_PROMPT) {
            ObrSW.killer.ui.setTextBlock(0, 10, 188);
            return;
        }
        if (state == ST_RESUME_PROMPT) {
            ObrSW.killer.ui.setTextBlock(1, 8, 188);
        }
    }

    protected final void handleKey(int keyCode) {
        int action;
        try {
            // Soft keys skip getGameAction, which under the MIDP contract may throw
            // IllegalArgumentException for a key code it does not know. Action 0 matches no Canvas
            // game action, so the list handlers ignore it, and the catch gives any other key that
            // throws the same 0.
            action = (keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT)
                    ? 0 : ObrSW.killer.canvas.getGameAction(keyCode);
        } catch (Exception e) {
            action = 0;
        }

        // The left soft key confirms in the list states.
        if (keyCode == KEY_SOFT_LEFT && (state == ST_HOME
                || state == ST_SUBMENU || state == ST_LANGUAGE)) {
            action = Canvas.FIRE;
        }

        // The right soft key backs out one level in the list states: settings to home, language to
        // settings, home to the exit prompt. Each branch returns before the dispatch, so the list
        // handlers never see that key; in the other states it reaches the state handler.
        if (keyCode == KEY_SOFT_RIGHT && state == ST_SUBMENU) {
            state = ST_HOME;
            homeCursor = 0;
            return;
        }
        if (keyCode == KEY_SOFT_RIGHT && state == ST_LANGUAGE) {
            state = ST_SUBMENU;
            homeCursor = 0;
            return;
        }
        if (keyCode == KEY_SOFT_RIGHT && state == ST_HOME) {
            state = ST_EXIT_PROMPT;
            homeCursor = 0;
            return;
        }

        // List states get the game action, while page and prompt states get the raw key code
        // because they react only to the two soft keys.
        switch (state) {
            case ST_HOME:          handleHome(action);              break;
            case ST_SUBMENU:       handleSubmenu(action);           break;
            case ST_SCORES:        handleScores(keyCode);           break;
            case ST_RESUME_PROMPT: handleResumePrompt(keyCode);     break;
            case ST_HELP:          handleHelp(keyCode);             break;
            case ST_ABOUT:         handleAbout(keyCode);            break;
            case ST_EXIT_PROMPT:   handleExitPrompt(keyCode);       break;
            case ST_LANGUAGE:      handleLanguage(action);          break;
            default:
                break;
        }
    }

    /** Home menu: the cursor indexes menuItems[]; the "More Games" row is
     *  left out when no URL is configured. */
    private void handleHome(int action) {
        // itemCount is what gets subtracted from menuItems.length to find the last valid row: 1
        // with a More Games URL, giving rows 0 to 5, and 2 without one, giving rows 0 to 4 so row
        // 5 cannot be reached.
        int itemCount = 1;
        if (SplashScreen.moreGamesUrl == null) itemCount = 2;

        switch (action) {
            // Up from row 0 wraps to the last row, and down from the last row wraps to row 0; with
            // no URL, down on row 4 goes to row 0.
            case Canvas.UP:
                if (homeCursor > 0) homeCursor--;
                else homeCursor = menuItems.length - itemCount;
                break;
            case Canvas.DOWN:
                if (homeCursor < menuItems.length - itemCount) homeCursor++;
                else homeCursor = 0;
                break;
            case Canvas.FIRE: {
                // The cursor index, not the string id in menuItems, chooses the action, so
                // reordering menuItems would change the labels without changing what each row
                // does.
                switch (homeCursor) {
                    case 0:
                        // A resumable game goes through the resume prompt first; otherwise sound
                        // is stopped and a new DialerScreen replaces this screen.
                        if (Prefs.resumable) {
                            state = ST_RESUME_PROMPT;
                        } else {
                            ObrSW.killer.ui.stopSound();
                            ObrSW.killer.currentScreen = new DialerScreen((byte) 0);
                        }
                        break;
                    case 1:
                        ObrSW.killer.ui.stopSound();
                        state = ST_SCORES;
                        break;
                    case 2:
                        ObrSW.killer.ui.stopSound();
                        state = ST_HELP;
                        break;
                    case 3:
                        ObrSW.killer.ui.stopSound();
                        // Sound is stopped before the SlotGridScreen takes over from this screen.
                        ObrSW.killer.currentScreen = new SlotGridScreen((byte) 41);
                        break;
                    case 4:
                        state = ST_SUBMENU;
                        homeCursor = 0;
                        break;
                    case 5:
                        // "More Games": hand the URL to the platform and quit if asked to.
                        try {
                            // hideNotify runs before the platform request. A true result from
                            // platformRequest exits the MIDlet, and an exception from the request
                            // is caught, so the menu stays in place.
                            ObrSW.killer.canvas.hideNotify();
                            boolean mustExit;
                            if (mustExit = ObrSW.killer.platformRequest(SplashScreen.moreGamesUrl)) {
                                ObrSW.exit();
                            }
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /** Settings list: sound toggle, back to the home menu, language choice. */
    private void handleSubmenu(int action) {
        // Unlike the home list, the cursor stops at both ends instead of wrapping. Its last index
        // comes from GameUi.activeMenuIds, while FIRE acts only on rows 0 to 2.
        switch (action) {
            case Canvas.UP:
                if (homeCursor > 0) homeCursor--;
                break;
            case Canvas.DOWN:
                if (homeCursor < GameUi.activeMenuIds.length - 1) homeCursor++;
                break;
            case Canvas.FIRE:
                switch (homeCursor) {
                    case 0: // sound toggle
                        // Switching sound on restarts looping sound 0 at once; switching it off
                        // stops it.
                        ObrSW.killer.ui.soundOn = !ObrSW.killer.ui.soundOn;
                        if (ObrSW.killer.ui.soundOn) ObrSW.killer.ui.playSound((byte) 0, true);
                        else ObrSW.killer.ui.stopSound();
                        break;
                    case 1: // back to main menu
                        state = ST_HOME;
                        homeCursor = 0;
                        break;
                    case 2: // language choice
                        state = ST_LANGUAGE;
                        // The picker's selection lives in GameUi.languageId, seeded from the
                        // active GameUi.mode, and homeCursor takes the same value.
                        homeCursor = GameUi.languageId = GameUi.mode;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /** Language picker: up/down move the selection, fire stores it and
     *  returns to the settings list. */
    private void handleLanguage(int action) {
        // languageId is clamped from 0 to one less than the length of font.getAllGlyphs(), with no
        // wrapping.
        switch (action) {
            case Canvas.UP:
                if (GameUi.languageId > 0) GameUi.languageId--;
                break;
            case Canvas.DOWN:
                if (GameUi.languageId < ObrSW.killer.font.getAllGlyphs().length - 1) GameUi.languageId++;
                break;
            case Canvas.FIRE: {
                // FIRE saves languageId, reloads the font strings for it, then makes it the active
                // mode. Backing out with the right soft key skips all three, and the next entry
                // from the settings list reseeds languageId from mode, so an unconfirmed choice is
                // dropped.
                GameUi.saveLanguage();
                ObrSW.killer.font.loadStrings(GameUi.languageId);
                GameUi.mode = GameUi.languageId;
                state = ST_SUBMENU;
                homeCursor = 0;
                break;
            }
            default:
                break;
        }
    }

    /** High score table: the left soft key starts a game, the right one
     *  returns to the home menu. */
    private void handleScores(int keyCode) {
        // The left soft key starts play the same way home row 0 does, including the resume check.
        if (keyCode == KEY_SOFT_LEFT) {
            if (Prefs.resumable) {
                state = ST_RESUME_PROMPT;
                return;
            }
            ObrSW.killer.currentScreen = new DialerScreen((byte) 0);
            return;
        }
        if (keyCode == KEY_SOFT_RIGHT) {
            state = ST_HOME;
            // Sound was stopped when the table opened from the home list, so returning home
            // restarts the loop.
            ObrSW.killer.ui.playSound((byte) 0, true);
            homeCursor = 0;
        }
    }

    /** Resume prompt: the left soft key resumes the saved game, the right
     *  one starts a new game. Either way the resume flag is cleared. */
    private void handleResumePrompt(int keyCode) {
        // Both keys clear Prefs.resumable before leaving, so the prompt is not offered again for
        // the same save; DialerScreen receives 1 for the left key and 0 for the right.
        if (keyCode == KEY_SOFT_LEFT) {
            Prefs.resumable = false;
            ObrSW.killer.currentScreen = new DialerScreen((byte) 1);
            return;
        }
        if (keyCode == KEY_SOFT_RIGHT) {
            Prefs.resumable = false;
            ObrSW.killer.currentScreen = new DialerScreen((byte) 0);
        }
    }

    /** Help page: the left soft key goes on to the about page. */
    private void handleHelp(int keyCode) {
        if (keyCode == KEY_SOFT_LEFT) {
            state = ST_ABOUT;
            return;
        }
        if (keyCode == KEY_SOFT_RIGHT) {
            // Help was opened with sound stopped, so going home restarts the loop.
            state = ST_HOME;
            ObrSW.killer.ui.playSound((byte) 0, true);
            homeCursor = 0;
        }
    }

    /** About page: the left soft key returns home, the right one goes back to help. */
    private void handleAbout(int keyCode) {
        if (keyCode == KEY_SOFT_LEFT) {
            state = ST_HOME;
            // About is reached only from help, so the same sound restart applies on the way home.
            ObrSW.killer.ui.playSound((byte) 0, true);
            homeCursor = 0;
            return;
        }
        if (keyCode == KEY_SOFT_RIGHT) {
            state = ST_HELP;
        }
    }

    /** Exit prompt: yes quits the MIDlet, no returns to the home menu. */
    private void handleExitPrompt(int keyCode) {
        if (keyCode == KEY_SOFT_LEFT) {
            ObrSW.exit();
            return;
        }
        if (keyCode == KEY_SOFT_RIGHT) {
            // ui.reset() runs before the home list returns; update stops loading the exit text
            // once state leaves ST_EXIT_PROMPT.
            ObrSW.killer.ui.reset();
            state = ST_HOME;
            homeCursor = 0;
        }
    }

    // ---- paint -----------------------------------------------------------

    protected final void paint(Graphics g) {
        // Home, settings and language share one painter, the two prompts share one panel, and help
        // and about share one text layout.
        switch (state) {
            case ST_HOME:
            case ST_SUBMENU:
            case ST_LANGUAGE:
                paintHome(g);
                break;
            case ST_SCORES:
                paintScores(g);
                break;
            case ST_RESUME_PROMPT:
            case ST_EXIT_PROMPT:
                paintPrompt(g);
                break;
            case ST_HELP:
            case ST_ABOUT:
                paintText(g);
                break;
            default:
                break;
        }
    }

    /** Home menu, settings list and language picker over the title background. */
    private void paintHome(Graphics g) {
        BitmapFont font = ObrSW.killer.font;
        // Background image 6 is drawn first; the language picker draws over it and returns before
        // the soft key images.
        ObrSW.killer.ui.drawImage(g, (byte) 6, 0, 0, 20);
        if (state == ST_LANGUAGE) {
            GameUi.drawLanguageSelect(g, GameUi.languageId, true);
            return;
        }

        if (state == ST_HOME) {
            int rowCount = menuItems.length;
            // The row count drops by one without a URL, matching the cursor range in handleHome,
            // so the More Games button is not drawn.
            if (SplashScreen.moreGamesUrl == null) rowCount--;
            for (int i = 0; i < rowCount; i++) {
                if (state == ST_HOME) {
                    if (i == homeCursor) {
                        // Button style 0 marks the selected row and style 1 the others. x, y and
                        // width come from column i of PositionTable.buttonCoords, so that table
                        // needs a column for each row drawn.
                        ObrSW.killer.ui.drawButtonRow(g, PositionTable.buttonCoords[0][i], PositionTable.buttonCoords[1][i], PositionTable.buttonCoords[2][i], 17, (byte) 0);
                    } else {
                        ObrSW.killer.ui.drawButtonRow(g, PositionTable.buttonCoords[0][i], PositionTable.buttonCoords[1][i], PositionTable.buttonCoords[2][i], 17, (byte) 1);
                    }
                }
                font.currentSheet = 1;
                // Labels are drawn on font sheet 1, three pixels below the button's y.
                font.drawString(g, menuItems[i],
                        PositionTable.buttonCoords[0][i], PositionTable.buttonCoords[1][i] + 3, 17);
            }
        }

        // Soft key images sit at the bottom corners: 85 on the left, and on the right 87 for the
        // home list or 90 for the settings list.
        ObrSW.killer.ui.drawIndexedImage(g, 85, 0, 208, 36);
        if (state == ST_HOME) ObrSW.killer.ui.drawIndexedImage(g, 87, 146, 208, 36);
        else           ObrSW.killer.ui.drawIndexedImage(g, 90, 146, 208, 36);

        // The clip is reset to the full 208 by 208 screen before the settings list, so a clip left
        // by the drawing above cannot cut it off.
        g.setClip(0, 0, 208, 208);
        if (state == ST_SUBMENU) {
            ObrSW.killer.ui.drawMenu(g, (byte) 1, homeCursor, -1);
        }
    }

    /** High score table: two columns of ten entries. */
    private void paintScores(Graphics g) {
        BitmapFont font = ObrSW.killer.font;
        drawBackground(g);
        font.currentSheet = 1;
        font.drawString(g, 11, 104, 0, 17);
        // Row spacing is the sheet 1 glyph height plus half the spare line space, because >> binds
        // looser than minus. With char height 10 and line height 14 it is 10 + 2 = 12, so the ten
        // rows sit at y 26 to 134.
        int rowHeight = font.getCharHeight(1) + (font.getLineHeight() - font.getCharHeight(1) >> 1);
        for (byte row = 0; row < 10; row++) {
            // Column 0 of entries is drawn at x 19 and column 1 at x 128; null or empty slots are
            // skipped.
            if (ObrSW.killer.scores.entries[0][row] != null && !"".equals(ObrSW.killer.scores.entries[0][row])) {
                font.drawBytes(g, BitmapFont.toBytes(ObrSW.killer.scores.entries[0][row]), 19, 26 + row * rowHeight, 20);
            }
            if (ObrSW.killer.scores.entries[1][row] != null && !"".equals(ObrSW.killer.scores.entries[1][row])) {
                font.drawBytes(g, BitmapFont.toBytes(ObrSW.killer.scores.entries[1][row]), 128, 26 + row * rowHeight, 20);
            }
        }
        // Left image 88 and right image 90 label the soft keys that start a game and return home.
        ObrSW.killer.ui.drawIndexedImage(g, 88, 0, 208, 36);
        ObrSW.killer.ui.drawIndexedImage(g, 90, 146, 208, 36);
    }

    /** Resume and exit prompts: text panel over the title background. */
    private void paintPrompt(Graphics g) {
        ObrSW.killer.ui.drawImage(g, (byte) 6, 0, 0, 20);
        ObrSW.killer.ui.drawTextPanel(g, 84, 83);
    }

    /** Help page (left aligned text) and about page (centred text with the version). */
    private void paintText(Graphics g) {
        BitmapFont font = ObrSW.killer.font;
        drawBackground(g);
        font.currentSheet = 1;
        font.drawString(g, 5, 104, 0, 17);
        // Help shows string 12 at x 19 with anchor 20. About replaces it with strings 13 and 14
        // around ObrSW.version, built by two appendByte calls each given byte 5, centres it at x
        // 104 with anchor 17, and swaps the left soft key image from 89 to 82. The values 20 and
        // 17 equal the Graphics constants TOP|LEFT and TOP|HCENTER.
        byte[] text = font.getStringBytes(12);
        int anchor = 20;
        int x = 19;
        int leftButton = 89;
        if (state == ST_ABOUT) {
            text = BitmapFont.appendByte(
                    BitmapFont.appendByte(font.getStringBytes(13), BitmapFont.toBytes(ObrSW.version), (byte) 5),
                    font.getStringBytes(14), (byte) 5);
            x = 104;
            anchor = 17;
            leftButton = 82;
        }
        GameUi.drawTextAt(g, text, x, 26, 170, 0, anchor, -1);
        ObrSW.killer.ui.drawIndexedImage(g, leftButton, 0, 208, 36);
        ObrSW.killer.ui.drawIndexedImage(g, 90, 146, 208, 36);
    }

    // ---- panel drawers --------------------------------------------------

    /** Full-screen backdrop shared by the text pages. */
    private static void drawBackground(Graphics g) {
        // The clip is widened to the full screen before the backdrop, which also leaves it open
        // for the text drawn afterwards.
        g.setClip(0, 0, 208, 208);
        ObrSW.killer.ui.drawImage(g, (byte) 34, 0, 0, 20);
    }
}

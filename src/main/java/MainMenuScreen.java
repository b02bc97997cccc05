/*
 * Runs the title menu and its sub-pages as one screen, with the byte screenState choosing the
 * page. Page 30 is the main list, 31 options, 40 the language list, 32 a two-column list from
 * gameState.highScores, 35 and 36 two text pages, 34 the resume prompt and 37 a prompt whose left
 * soft key exits the application. handleKey turns key codes into MIDP game actions, moves
 * selectedIndex, switches screenState or puts another screen into ObrSW.instance.scene. render
 * draws only what the current page needs, and update refreshes the manager's menu text for the two
 * prompt pages. Every key that returns to the main list resets selectedIndex to 0.
 */
import javax.microedition.lcdui.Graphics;

final class MainMenuScreen extends Screen {
    /**
     * Current page, one of 30, 31, 32, 34, 35, 36, 37 or 40; enter sets 30 and handleKey moves
     * between the others.
     */
    public byte screenState;
    /**
     * Cursor on the main list or the options list. On page 40 GameView.language acts as the
     * cursor, though opening that page also copies the language into this field.
     */
    private int selectedIndex = 0;
    /**
     * Font page ids drawn as the main-list labels, in selection order. Index i here matches case i
     * of the fire switch in handleKey and column i of ScreenLayout.anchorPositions.
     */
    public static int[] menuItemIds = {2, 3, 5, 4, 6, 97};

    public MainMenuScreen() {}

    /**
     * Starts on the main list with the canvas frame counter at zero and its key state reset.
     */
    protected final void enter() {
        screenState = 30;
        ObrSW.instance.canvas.frameCount = 0;
        ObrSW.instance.canvas.resetKeys();
    }

    /**
     * On pause the sound is stopped if it is on. On resume, looping track 0 restarts only when
     * sound is on and the page is not 32, 34 or 35; entering 32 and 35 from the main list stops
     * the sound, so resuming on those pages keeps it off.
     */
    protected final void onVisibilityChanged(boolean paused) {
        if (paused) {
            if (ObrSW.instance.manager.soundOn) {
                ObrSW.instance.manager.stopSound();
                return;
            }
        } else if (screenState != 34 && screenState != 35 && screenState != 32 && ObrSW.instance.manager.soundOn) {
            ObrSW.instance.manager.playSound((byte) 0, true);
        }
    }

    /**
     * Only pages 37 and 34 need work here: each frame they set the manager's menu text, which
     * render then draws through drawMenu for those two pages.
     */
    public final void update() {
        if (screenState == 37) {
            ObrSW.instance.manager.setMenuText(0, 10, 220);
            return;
        }
        if (screenState == 34) {
            ObrSW.instance.manager.setMenuText(1, 8, 220);
        }
    }

    protected final void handleKey(int key) {
        // Soft keys -6 and -7 skip getGameAction and keep action 0. MIDP getGameAction throws
        // IllegalArgumentException for a key code it does not know, and the catch maps that to 0
        // as well. The actions tested below are the MIDP constants UP (1), DOWN (6) and FIRE (8).
        int action = 0;
        if (key != -6 && key != -7) {
            try {
                action = ObrSW.instance.canvas.getGameAction(key);
            } catch (Exception e) {
                action = 0;
            }
        }
        // The left soft key acts as fire on the menu screens
        if (key == -6 && (screenState == 30 || screenState == 31 || screenState == 40)) {
            action = 8;
        }
        // Key -7 steps back one level: options to the main list, language list to options, and
        // main list to page 37. Each branch must return, or page 31 would become 30 and then fall
        // into the state 30 check below, jumping straight on to 37.
        if (key == -7 && screenState == 31) {
            screenState = 30;
            selectedIndex = 0;
            return;
        }
        if (key == -7 && screenState == 40) {
            screenState = 31;
            selectedIndex = 0;
            return;
        }
        if (key == -7 && screenState == 30) {
            screenState = 37;
            selectedIndex = 0;
            return;
        }
        switch (screenState) {
            case 30:
                {
                    // The last item is hidden when no More-Games URL is configured
                    int menuCount = 1;
                    if (SplashScreen.moreGamesUrl == null) {
                        menuCount = 2;
                    }
                    switch (action) {
                        // UP at the top wraps to the last visible item. With no URL, 6 - 2 gives
                        // index 4; otherwise 6 - 1 gives index 5.
                        case 1:
                            if (selectedIndex > 0) {
                                selectedIndex--;
                                break;
                            }
                            selectedIndex = menuItemIds.length - menuCount;
                            break;
                        // DOWN past the last visible item wraps back to 0, using the same bound as
                        // UP.
                        case 6:
                            if (selectedIndex < menuItemIds.length - menuCount) {
                                selectedIndex++;
                                break;
                            }
                            selectedIndex = 0;
                            break;
                        case 8:
                            switch (selectedIndex) {
                                case 0:
                                    // With a saved game (Settings.hasSavedGame) the resume prompt
                                    // (state 34) is shown first; otherwise the game starts directly
                                    // with StartScreen mode 0.
                                    if (Settings.hasSavedGame) {
                                        screenState = 34;
                                        break;
                                    }
                                    ObrSW.instance.manager.stopSound();
                                    ObrSW.instance.scene = new StartScreen((byte) 0);
                                    break;
                                // Items 1 and 2 stop the music before opening page 32 or the first
                                // text page 35, and onVisibilityChanged keeps it off on those
                                // pages.
                                case 1:
                                    ObrSW.instance.manager.stopSound();
                                    screenState = 32;
                                    break;
                                case 2:
                                    ObrSW.instance.manager.stopSound();
                                    screenState = 35;
                                    break;
                                // Item 3 leaves this screen for a SlotMenuScreen built with 41.
                                case 3:
                                    ObrSW.instance.manager.stopSound();
                                    ObrSW.instance.scene = new SlotMenuScreen((byte) 41);
                                    break;
                                case 4:
                                    screenState = 31;
                                    selectedIndex = 0;
                                    break;
                                // Item 5 calls the canvas's hideNotify directly, then asks the
                                // MIDlet to open moreGamesUrl. MIDP platformRequest returns true
                                // when the suite must exit before the request can be served, so
                                // the app exits only in that case. Any exception leaves the menu
                                // as it was.
                                case 5:
                                    try {
                                        ObrSW.instance.canvas.hideNotify();
                                        if (ObrSW.instance.platformRequest(SplashScreen.moreGamesUrl)) {
                                            ObrSW.exitApp();
                                        }
                                        break;
                                    } catch (Exception e) {
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 31:
                switch (action) {
                    // Unlike the main list, the options cursor does not wrap; it stops at 0 and at
                    // GameView.activeChoices.length - 1.
                    case 1:
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        }
                        break;
                    case 6:
                        if (selectedIndex < GameView.activeChoices.length - 1) {
                            selectedIndex++;
                        }
                        break;
                    case 8:
                        switch (selectedIndex) {
                            case 0:
                                // Toggles manager.soundOn, the running view's sound flag.
                                ObrSW.instance.manager.soundOn = !ObrSW.instance.manager.soundOn;
                                if (ObrSW.instance.manager.soundOn) {
                                    ObrSW.instance.manager.playSound((byte) 0, true);
                                    break;
                                }
                                ObrSW.instance.manager.stopSound();
                                break;
                            case 1:
                                screenState = 30;
                                selectedIndex = 0;
                                break;
                            // Opening the language list first drops any unconfirmed choice by
                            // setting GameView.language back to the loaded one. Key -7 on page 40
                            // returns without restoring it, so this reset is what undoes an
                            // abandoned choice.
                            case 2:
                                screenState = 40;
                                selectedIndex = GameView.language = GameView.loadedLanguage;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Page 32 reacts only to the soft keys. -6 starts a game the same way as main item 0,
            // and -7 returns to the main list and restarts the music that item 1 stopped.
            case 32:
                if (key == -6) {
                    if (Settings.hasSavedGame) {
                        screenState = 34;
                        return;
                    }
                    ObrSW.instance.scene = new StartScreen((byte) 0);
                    return;
                }
                if (key == -7) {
                    screenState = 30;
                    ObrSW.instance.manager.playSound((byte) 0, true);
                    selectedIndex = 0;
                    return;
                }
                break;
            case 34:
                if (key == -6) {
                    // Either answer clears Settings.hasSavedGame, so the prompt is not shown again.
                    // The soft key chosen only picks StartScreen mode 1 or 0.
                    Settings.hasSavedGame = false;
                    ObrSW.instance.scene = new StartScreen((byte) 1);
                    return;
                }
                if (key == -7) {
                    Settings.hasSavedGame = false;
                    ObrSW.instance.scene = new StartScreen((byte) 0);
                    return;
                }
                break;
            // Pages 35 and 36 form two pages of text. -6 moves forward (35 to 36, then 36 to the
            // main list) and -7 moves back (36 to 35, then 35 to the main list); each exit to the
            // main list restarts the music.
            case 35:
                if (key == -6) {
                    screenState = 36;
                    return;
                }
                if (key == -7) {
                    screenState = 30;
                    ObrSW.instance.manager.playSound((byte) 0, true);
                    selectedIndex = 0;
                    return;
                }
                break;
            case 36:
                if (key == -6) {
                    screenState = 30;
                    ObrSW.instance.manager.playSound((byte) 0, true);
                    selectedIndex = 0;
                    return;
                }
                if (key == -7) {
                    screenState = 35;
                    return;
                }
                break;
            // -6 ends the application; -7 calls manager.reset() and returns to the main list.
            case 37:
                if (key == -6) {
                    ObrSW.exitApp();
                    return;
                }
                if (key == -7) {
                    ObrSW.instance.manager.reset();
                    screenState = 30;
                    selectedIndex = 0;
                    return;
                }
                break;
            case 40:
                // UP and DOWN move GameView.language between 0 and the number of font pages minus
                // 1 without wrapping; nothing is saved or loaded until FIRE.
                switch (action) {
                    case 1:
                        if (GameView.language > 0) {
                            GameView.language--;
                            return;
                        }
                        return;
                    case 6:
                        if (GameView.language < ObrSW.instance.font.getAllPages().length - 1) {
                            GameView.language++;
                            return;
                        }
                        return;
                    case 8:
                        // The choice is saved and its font page loaded before loadedLanguage is
                        // updated, so the options screen then reflects it.
                        GameView.saveLanguage();
                        ObrSW.instance.font.loadPage(GameView.language);
                        GameView.loadedLanguage = GameView.language;
                        screenState = 31;
                        selectedIndex = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Draws only the current page; any other state draws nothing.
     */
    protected final void render(Graphics graphics) {
        BitmapFont font = ObrSW.instance.font;
        switch (screenState) {
            case 30:
            case 31:
            case 40:
                {
                    // Pages 30, 31 and 40 share background image 6. Page 40 returns right after
                    // the language list, so only 30 and 31 get the bottom banners.
                    ObrSW.instance.manager.drawImage(graphics, (byte) 6, 0, 0, 20);
                    if (screenState == 40) {
                        GameView.drawLanguageList(graphics, GameView.language, true);
                        return;
                    }
                    if (screenState == 30) {
                        // Draws one panel and one label per visible item, dropping the last item
                        // when moreGamesUrl is null. Panel style 0 marks selectedIndex and style 1
                        // the rest. Rows 0, 1 and 2 of ScreenLayout.anchorPositions give the first
                        // three drawPanel arguments for item i, and the label is drawn 5 pixels
                        // below the row 1 value.
                        int count = menuItemIds.length;
                        if (SplashScreen.moreGamesUrl == null) {
                            count--;
                        }
                        for (int i = 0; i < count; i++) {
                            if (screenState == 30) {
                                if (i == selectedIndex) {
                                    ObrSW.instance.manager.drawPanel(graphics, ScreenLayout.anchorPositions[0][i], ScreenLayout.anchorPositions[1][i], ScreenLayout.anchorPositions[2][i], 17, (byte) 0);
                                } else {
                                    ObrSW.instance.manager.drawPanel(graphics, ScreenLayout.anchorPositions[0][i], ScreenLayout.anchorPositions[1][i], ScreenLayout.anchorPositions[2][i], 17, (byte) 1);
                                }
                            }
                            font.currentFont = 1;
                            font.drawPage(graphics, menuItemIds[i], ScreenLayout.anchorPositions[0][i], ScreenLayout.anchorPositions[1][i] + 5, 17);
                        }
                    }
                    // Left banner 85 at x 0 on both pages; the right banner at x 160 is 87 on the
                    // main list and 90 on options.
                    ObrSW.instance.manager.drawBannerById(graphics, 85, 0, GameView.CANVAS_HEIGHT, 36);
                    int rightLabel = 90;
                    if (screenState == 30) {
                        rightLabel = 87;
                    }
                    ObrSW.instance.manager.drawBannerById(graphics, rightLabel, 160, GameView.CANVAS_HEIGHT, 36);
                    // Resetting the clip to the whole canvas keeps drawOptions from being cut by
                    // any clip set by the calls above.
                    graphics.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);
                    if (screenState == 31) {
                        ObrSW.instance.manager.drawOptions(graphics, (byte) 1, selectedIndex, -1);
                        return;
                    }
                    break;
                }
            case 32:
                {
                    drawPageBackground(graphics);
                    font.currentFont = 1;
                    font.drawPage(graphics, 11, 120, 3, 17);
                    // Row height is the spacing of font 1 plus half of what the current height
                    // exceeds it by. Minus binds tighter than >>, so a height of 20 and a spacing
                    // of 4 give 4 + (16 >> 1) = 12, and row 9 then sits at 55 + 108 = 163.
                    int lineHeight = font.getSpacing(1) + (font.getCurrentHeight() - font.getSpacing(1) >> 1);
                    // Ten rows in two columns at x 25 and x 160, one column for each first index
                    // of highScores; a null or empty entry leaves its slot blank.
                    for (byte row = 0; row < 10; row++) {
                        if (ObrSW.instance.gameState.highScores[0][row] != null && !"".equals(ObrSW.instance.gameState.highScores[0][row])) {
                            font.drawText(graphics, BitmapFont.encodeText(ObrSW.instance.gameState.highScores[0][row]), 25, 55 + row * lineHeight, 20);
                        }
                        if (ObrSW.instance.gameState.highScores[1][row] != null && !"".equals(ObrSW.instance.gameState.highScores[1][row])) {
                            font.drawText(graphics, BitmapFont.encodeText(ObrSW.instance.gameState.highScores[1][row]), 160, 55 + row * lineHeight, 20);
                        }
                    }
                    ObrSW.instance.manager.drawBannerById(graphics, 88, 0, GameView.CANVAS_HEIGHT, 36);
                    ObrSW.instance.manager.drawBannerById(graphics, 90, 160, GameView.CANVAS_HEIGHT, 36);
                    return;
                }
            case 34:
            case 37:
                // Both prompt pages draw the same background and drawMenu call; they differ only
                // in what update passed to setMenuText.
                ObrSW.instance.manager.drawImage(graphics, (byte) 6, 0, 0, 20);
                ObrSW.instance.manager.drawMenu(graphics, 84, 83);
                break;
            case 35:
            case 36:
                {
                    drawPageBackground(graphics);
                    font.currentFont = 1;
                    font.drawPage(graphics, 5, 120, 3, 17);
                    // Page 35 shows font page 12 left-aligned at x 25 with left banner 89.
                    byte[] text = font.getPage(12);
                    int anchor = 20;
                    int x = 25;
                    int leftLabel = 89;
                    if (screenState == 36) {
                        // The second page wraps ObrSW.version between pages 13 and 14, with byte
                        // 5 joining each part. It is drawn centred (anchor 17) at x 120 instead of
                        // left-aligned at x 25.
                        text = BitmapFont.appendByte(BitmapFont.appendByte(font.getPage(13), BitmapFont.encodeText(ObrSW.version), (byte) 5), font.getPage(14), (byte) 5);
                        x = 120;
                        anchor = 17;
                        leftLabel = 82;
                    }
                    GameView.drawTextAt(graphics, text, x, 55, 190, 0, anchor, -1);
                    ObrSW.instance.manager.drawBannerById(graphics, leftLabel, 0, GameView.CANVAS_HEIGHT, 36);
                    ObrSW.instance.manager.drawBannerById(graphics, 90, 160, GameView.CANVAS_HEIGHT, 36);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Resets the clip before drawing image 34 at the origin, so the background is not cut by a
     * clip left over from earlier drawing.
     */
    private static void drawPageBackground(Graphics graphics) {
        graphics.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);
        ObrSW.instance.manager.drawImage(graphics, (byte) 34, 0, 0, 20);
    }
}

/*
 * Runs the start-up sequence as a stage counter. Stages 1 and 2 are timed splash images, stage 3
 * is a language list shown only when the font has several pages and no saved language, and stage 4
 * is a sound prompt. update moves 1 to 2, then 2 to 3 or 4, after three seconds each; handleKey
 * drives stages 3 and 4. A choice at stage 4 sets the sound flag and replaces the scene with
 * MainMenuScreen. enter also reads the More-Games property into moreGamesUrl, which MainMenuScreen
 * checks to show or hide its last item.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashScreen extends Screen {
    /**
     * Null when the application descriptor has no More-Games property, since MIDlet getAppProperty
     * returns null for an undefined key.
     */
    public static String moreGamesUrl;
    public byte stage = 1;
    /**
     * -1 means the stage timer has not started yet.
     */
    private long idleStartMillis = -1L;
    private long lastInputMillis;
    /**
     * Set by update once three seconds have passed, and cleared when stage 1 or stage 4 is left.
     */
    private boolean autoAdvance = false;

    protected final void enter() {
        moreGamesUrl = ObrSW.instance.getAppProperty("More-Games");
        this.stage = 1;

        try {
            // Loads splash image 5 before stage 1 draws it; a failure is ignored and leaves
            // images[5] as it was.
            ObrSW.instance.manager.images[5] = Image.createImage(GameView.imageNames[5]);
        } catch (Exception e) {
        }
    }

    protected final void onVisibilityChanged(boolean paused) {
    }

    protected final void update() {
        // Stages 1 and 2 run this timer only while ObrSW.ready is false, which it always is;
        // later stages run it at once.
        if ((this.stage != 1 && this.stage != 2 || !ObrSW.ready)) {
            // The first timed update starts the clock.
            if (this.idleStartMillis == -1L) {
                this.idleStartMillis = System.currentTimeMillis();
            }

            this.lastInputMillis = System.currentTimeMillis();
            // Each splash stage is shown for at least three seconds
            if (this.lastInputMillis - this.idleStartMillis >= 3000L) {
                // Restarting the clock here gives each stage its own three-second window.
                this.idleStartMillis = System.currentTimeMillis();
                this.autoAdvance = true;
            }

            switch (this.stage) {
                case 1:
                    if (this.autoAdvance) {
                        this.stage = 2;
                        this.autoAdvance = false;
                        ObrSW.instance.canvas.resetKeys();
                    }
                    break;
                case 2:
                    if (this.autoAdvance) {
                        // Stage 2 goes to the language list only when there is a choice to make:
                        // more than one font page and readLanguage returning -1. With a single
                        // page, page 0 is loaded; otherwise the saved language is loaded and
                        // recorded as loaded, and the sound prompt follows.
                        int savedLanguage = GameView.readLanguage();
                        if (ObrSW.instance.font.getAllPages().length > 1 && savedLanguage == -1) {
                            this.stage = 3;
                        } else {
                            if (ObrSW.instance.font.getAllPages().length == 1) {
                                ObrSW.instance.font.loadPage(0);
                            } else {
                                ObrSW.instance.font.loadPage(savedLanguage);
                                GameView.loadedLanguage = savedLanguage;
                            }

                            this.stage = 4;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    protected final void handleKey(int key) {
        int action = 0;
        if (key != -6 && key != -7) {
            try {
                action = ObrSW.instance.canvas.getGameAction(key);
            } catch (Exception e) {
                action = 0;
            }
        }

        this.lastInputMillis = System.currentTimeMillis();
        // Stage 4 ignores every key except -6, -7 and FIRE. -7 chooses silence; the others turn
        // sound on and start looping track 0 before MainMenuScreen takes over.
        if (this.stage == 4) {
            if (key != -6 && action != 8 && key != -7) {
                return;
            }

            if (key == -7) {
                ObrSW.instance.manager.soundOn = false;
            } else {
                ObrSW.instance.manager.soundOn = true;
                ObrSW.instance.manager.playSound((byte) 0, true);
            }

            ObrSW.instance.scene = new MainMenuScreen();
            this.autoAdvance = false;
            ObrSW.instance.canvas.resetKeys();
        } else if (this.stage == 3) {
            // In the language list, UP and DOWN move GameView.language between 0 and the last font
            // page without wrapping. FIRE is turned into key -6 so it confirms the same way as
            // that soft key.
            switch (action) {
                case 1:
                    if (GameView.language > 0) {
                        --GameView.language;
                    }
                    break;
                case 6:
                    if (GameView.language < ObrSW.instance.font.getAllPages().length - 1) {
                        ++GameView.language;
                    }
                    break;
                case 8:
                    key = -6;
                    break;
                default:
                    break;
            }

            if (key == -6 || key == -7) {
                // -6 saves the language, loads its font page and records it as loaded before
                // moving on to the sound prompt; -7 ends the application through notifyDestroyed.
                if (key == -6) {
                    GameView.saveLanguage();
                    ObrSW.instance.font.loadPage(GameView.language);
                    GameView.loadedLanguage = GameView.language;
                    this.stage = 4;
                } else {
                    ObrSW.instance.notifyDestroyed();
                }
            }
        }
    }

    protected final void render(Graphics graphics) {
        BitmapFont font = ObrSW.instance.font;
        // Stages 1 and 2 fill the whole canvas with a solid colour before drawing their image;
        // stage 4 reuses image 6 behind the prompt.
        if (this.stage == 1) {
            graphics.setColor(3684448);
            graphics.fillRect(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);
            ObrSW.instance.manager.drawImage(graphics, (byte) 5, 0, 0, 20);
        } else if (this.stage == 2) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);
            ObrSW.instance.manager.drawImage(graphics, (byte) 6, 0, 0, 20);
        } else if (this.stage == 3) {
            GameView.drawLanguageList(graphics, GameView.language, false);
        } else if (this.stage == 4) {
            ObrSW.instance.manager.drawImage(graphics, (byte) 6, 0, 0, 20);
            font.currentFont = 1;
            // Stage 4 sets the menu text on every frame before drawMenu, as MainMenuScreen.update
            // does for its prompt pages.
            ObrSW.instance.manager.setMenuText(3, 1, 220);
            ObrSW.instance.manager.drawMenu(graphics, 84, 83);
        }
    }
}

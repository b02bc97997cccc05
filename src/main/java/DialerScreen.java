/*
 * Drives the mini-game screen: it starts a level on construction, forwards per-frame updates,
 * painting and keys to ObrSW.game.miniGame, and draws a centered pause panel. GameScreen calls
 * onHide once per unpaused frame, drawOverlay on every paint, drawBody on top only while paused,
 * and onFocusChanged when the canvas is hidden or resumed. Keys pass through a fixed order: soft
 * keys first, then a seven-key sequence check, then a digit table that works only once that
 * sequence has set miniGame.canExit, then the raw path for state 24, and last the game-action
 * mapping.
 */
import javax.microedition.lcdui.Graphics;

public final class DialerScreen extends BaseScreen {
    /**
     * Seven-character sliding window of the latest key codes, seeded with spaces so substring(1)
     * always has a character to drop and the length stays seven.
     */
    private String recentKeys = "       ";
    public DialerScreen(byte levelCode) {
        ObrSW.game.miniGame.startLevel(20, levelCode);
    }
    protected final void onShow() {
        ObrSW.game.gameScreen.frameCount = 0;
        ObrSW.game.navigator.showMenu();
    }
    protected final void drawBody(Graphics g) {
        if (MiniGameScreen.inMenu) {
            return;
        }
        ObrSW.game.font.currentSheet = 1;
        // Shift binds looser than subtraction, so this is (208 - 3 * lineHeight) / 2, centering a
        // three-line box in the 208-pixel area; with a 12-pixel sheet-1 line, y = (208 - 36) >> 1
        // = 86.
        int y = 208 - ObrSW.game.font.getSheetHeight(1) * 3 >> 1;
        byte[] textBytes = ObrSW.game.font.getStringBytes(81);
        int boxWidth = ObrSW.game.font.measureWidth(textBytes);
        // Width is measured with sheet 1 active and capped at 204, so the box keeps at least 2
        // pixels of margin on each side of the 208-pixel area.
        if (boxWidth >= 204) {
            boxWidth = 204;
        }
        g.setColor(11023408);
        g.fillRoundRect(208 - boxWidth >> 1, y, boxWidth, ObrSW.game.font.getSheetHeight(1) * 3, 7, 7);
        g.setColor(0);
        g.drawRoundRect(208 - boxWidth >> 1, y, boxWidth, ObrSW.game.font.getSheetHeight(1) * 3, 7, 7);
        ObrSW.game.font.drawString(g, 80, 104, y + (ObrSW.game.font.getSheetHeight(1) >> 1), 17);
        ObrSW.game.font.currentSheet = 0;
        // The body text is wrapped with sheet 0 and 3 pixels of padding per side, then drawn one
        // sheet-1 line below the title's baseline row.
        byte[][] lines = ObrSW.game.font.wrapString(81, boxWidth - 6, 0);
        ObrSW.game.font.drawLines(g, lines, 104, y + (ObrSW.game.font.getSheetHeight(1) >> 1) + ObrSW.game.font.getSheetHeight(1), 17, 0);
    }
    /**
     * GameScreen.hideNotify passes true when the canvas is hidden, and GameScreen.keyPressed
     * passes false when fire resumes it; prize state 21 gets playPrizeSound with the opposite flag
     * in each case.
     */
    protected final void onFocusChanged(boolean gainedFocus) {
        if (MiniGameScreen.inMenu) {
            return;
        }
        if (gainedFocus) {
            if (ObrSW.game.miniGame.screenState == 21) {
                ObrSW.game.miniGame.playPrizeSound(false);
                return;
            }
            if (ObrSW.game.miniGame.finished) {
                ObrSW.game.navigator.showResults();
                return;
            }
            if (ObrSW.game.miniGame.screenState == 11 && ObrSW.game.miniGame.firstPick != -1) {
                ObrSW.game.navigator.showMenu();
                return;
            }
            if (ObrSW.game.miniGame.screenState == 10 && ObrSW.game.miniGame.found == 4) {
                ObrSW.game.navigator.showMenu();
                return;
            }
            return;
        }
        if (!MiniGameScreen.inMenu) {
            if (ObrSW.game.miniGame.screenState == 21) {
                ObrSW.game.miniGame.playPrizeSound(true);
                return;
            }
            // On resume, a finished game with a positive pot moves on to screen 4; a finished game
            // with no pot stays here.
            if (ObrSW.game.miniGame.finished && ObrSW.game.miniGame.pot > 0) {
                ObrSW.game.navigator.openScreen((byte) 4, false);
            }
        }
    }
    /**
     * GameScreen.run calls this once per unpaused frame, so it is the per-frame update step of the
     * mini-game rather than a teardown hook.
     */
    public final void onHide() {
        ObrSW.game.miniGame.update();
    }
    protected final void onKey(int rawKey) {
        int action = 0;
        // Soft keys -6 and -7 skip getGameAction, so their action stays 0 and they never reach the
        // action switch as a direction or fire.
        if (rawKey != -6 && rawKey != -7) {
            try {
                action = ObrSW.game.gameScreen.getGameAction(rawKey);
            } catch (Exception ignored) {
            }
        }
        // No return here: after -6 is handled, the key still goes through the sequence window and
        // the later branches.
        if (rawKey == -6) {
            ObrSW.game.miniGame.pendingScreen = -1;
            ObrSW.game.miniGame.onKey(2);
        }
        if (rawKey == -7) {
            // Inside the menu -7 resumes play; outside it, -7 pauses, except during the intro.
            if (MiniGameScreen.inMenu) {
                ObrSW.game.miniGame.hintY = -1;
                ObrSW.game.miniGame.resume();
                return;
            }
            if (!ObrSW.game.miniGame.intro) {
                ObrSW.game.miniGame.pause();
            }
        }
        // keep the last seven keys typed to detect the key sequence below
        recentKeys = recentKeys.substring(1) + (char) rawKey;
        // The charAt test is a cheap pre-check; only an exact seven-key match unlocks canExit, and
        // the key that completes it is consumed.
        if (recentKeys.charAt(0) == '*' && recentKeys.compareTo("*#1397#") == 0) {
            ObrSW.game.miniGame.canExit = true;
            return;
        }
        // Once unlocked, in state 20 outside the menu, each key in this table sets
        // miniGame.pendingScreen and then sends input 2; codes 48 to 57 are '0' to '9', 35 is '#'
        // and 42 is '*'.
        if (ObrSW.game.miniGame.canExit && ObrSW.game.miniGame.screenState == 20 && !MiniGameScreen.inMenu) {
            switch (rawKey) {
                case 48:
                    ObrSW.game.miniGame.pendingScreen = 4;
                    ObrSW.game.miniGame.onKey(2);
                    return;
                case 49:
                    ObrSW.game.miniGame.pendingScreen = 7;
                    ObrSW.game.miniGame.onKey(2);
                    return;
                case 50:
                    ObrSW.game.miniGame.pendingScreen = 8;
                    ObrSW.game.miniGame.onKey(2);
                    return;
                case 51:
                    ObrSW.game.miniGame.pendingScreen = 10;
                    ObrSW.game.miniGame.onKey(2);
                    return;
                case 52:
                    ObrSW.game.miniGame.pendingScreen = 12;
                    ObrSW.game.miniGame.onKey(2);
                    return;
                case 53:
                    ObrSW.game.miniGame.pendingScreen = 13;
                    ObrSW.game.miniGame.onKey(2);
                    return;
                case 54:
                    ObrSW.game.miniGame.pendingScreen = 14;
                    ObrSW.game.miniGame.onKey(2);
                    return;
                case 55:
                    ObrSW.game.miniGame.pendingScreen = 6;
                    ObrSW.game.miniGame.onKey(2);
                    return;
                case 56:
                    ObrSW.game.miniGame.pendingScreen = 5;
                    ObrSW.game.miniGame.onKey(2);
                    return;
                case 57:
                    // '9' lowers the level by one but not below 1, rebuilding the level label from
                    // its digits and string 27; the 1200 points are added even when the level is
                    // already 1.
                    if (ObrSW.game.miniGame.level >= 2) {
                        --ObrSW.game.miniGame.level;
                        byte[] digits = BitmapFont.encodeText("" + ObrSW.game.miniGame.level);
                        byte[] label = ObrSW.game.font.getStringBytes(27);
                        ObrSW.game.miniGame.levelImage = BitmapFont.appendByte(digits, label, (byte) 5);
                    }
                    ObrSW.game.miniGame.score += 1200;
                    return;
                case 35:
                    ObrSW.game.miniGame.pendingScreen = 11;
                    ObrSW.game.miniGame.onKey(2);
                    return;
                case 42:
                    ObrSW.game.miniGame.pendingScreen = 1;
                    ObrSW.game.miniGame.pairNegatives();
                    ObrSW.game.miniGame.onKey(2);
                    return;
                // Any other key in this mode is swallowed, except fire, which sends input 2 with
                // no pending screen.
                default:
                    if (action == 8) {
                        ObrSW.game.miniGame.pendingScreen = -1;
                        ObrSW.game.miniGame.onKey(2);
                    }
                    return;
            }
        }
        // State 24 takes raw key codes, so it bypasses the action mapping below.
        if (ObrSW.game.miniGame.screenState == 24) {
            ObrSW.game.miniGame.onKey(rawKey);
            return;
        }
        // Maps MIDP game actions to mini-game inputs: UP to 0, LEFT to 1, FIRE to 2, RIGHT to 3,
        // DOWN to 4; other actions are dropped.
        switch (action) {
            case 1:
                ObrSW.game.miniGame.onKey(0);
                return;
            case 2:
                ObrSW.game.miniGame.onKey(1);
                return;
            case 5:
                ObrSW.game.miniGame.onKey(3);
                return;
            case 6:
                ObrSW.game.miniGame.onKey(4);
                return;
            case 8:
                ObrSW.game.miniGame.onKey(2);
                return;
            default:
        }
    }
    protected final void drawOverlay(Graphics g) {
        // Paint errors are swallowed so a failing frame does not abort the rest of
        // GameScreen.paint.
        try {
            ObrSW.game.miniGame.paint(g);
        } catch (Exception ignored) {
        }
    }
}

/*
 * Screen that passes update and paint to the shared MiniGameScreen and turns device keys into its
 * action codes. Soft key -6 sends action 2, and -7 toggles the mini-game pause. Direction and fire
 * game actions map to actions 0 to 4. A rolling buffer of the last seven key codes watches for a
 * fixed sequence; once it is seen, keys in state 20 force selections through pendingSelect. While
 * the canvas is hidden, the screen draws a boxed message and adjusts sound by game state.
 */
import javax.microedition.lcdui.Graphics;

public final class StartScreen extends Screen
{

    /**
     * Seven characters, the length of the sequence tested in handleKey, start as spaces so
     * substring(1) always has input.
     */
    private String typed = "       ";

    public StartScreen(byte mode)
    {
        // enter() has already run from the Screen constructor, so frameCount is reset and sound is
        // stopped before this state change.
        ObrSW.instance.gameState.enterState(20, mode);
    }

    protected final void enter()
    {
        ObrSW.instance.canvas.frameCount = 0;
        ObrSW.instance.manager.stopSound();
    }

    protected final void drawOverlay(Graphics g)
    {
        if (MiniGameScreen.paused)
            return;
        ObrSW.instance.font.currentFont = 1;
        // The box is three font-1 lines tall and centred vertically in the 320-pixel area.
        int boxY = GameView.CANVAS_HEIGHT - ObrSW.instance.font.getFontHeight(1) * 3 >> 1;
        // The box width follows page 81's text but is capped at 236, leaving 2 pixels at each side
        // of the 240-wide area.
        int boxWidth = ObrSW.instance.font.measureWidth(ObrSW.instance.font.getPage(81));
        if (boxWidth >= 236)
        {
            boxWidth = 236;
        }
        g.setColor(0xa83430);
        g.fillRoundRect(GameView.CANVAS_WIDTH - boxWidth >> 1, boxY, boxWidth, ObrSW.instance.font.getFontHeight(1) * 3, 7, 7);
        g.setColor(0);
        g.drawRoundRect(GameView.CANVAS_WIDTH - boxWidth >> 1, boxY, boxWidth, ObrSW.instance.font.getFontHeight(1) * 3, 7, 7);
        ObrSW.instance.font.drawPage(g, 80, 120, boxY + (ObrSW.instance.font.getFontHeight(1) >> 1), 17);
        ObrSW.instance.font.currentFont = 0;
        // Page 81 is wrapped to the box width minus 6 and drawn one line below the title.
        byte lines[][] = ObrSW.instance.font.wrapLines(81, boxWidth - 6, 0);
        ObrSW.instance.font.drawLines(g, lines, 120, boxY + (ObrSW.instance.font.getFontHeight(1) >> 1) + ObrSW.instance.font.getFontHeight(1), 17, 0);
    }

    /**
     * hiding is true when the canvas hides and false when game action 8 resumes it. Nothing happens
     * while the mini-game's own pause is on.
     */
    protected final void onVisibilityChanged(boolean hiding)
    {
        if (MiniGameScreen.paused)
            return;
        if (hiding)
        {
            // On hiding, the sound action depends on the state. State 21 calls
            // playLevelMusic(false), a finished game pauses sound, and two in-progress cases stop
            // it.
            if (ObrSW.instance.gameState.screenState == 21)
            {
                ObrSW.instance.gameState.playLevelMusic(false);
                return;
            }
            if (ObrSW.instance.gameState.finished)
            {
                ObrSW.instance.manager.pauseSound();
                return;
            }
            if (ObrSW.instance.gameState.screenState == 11 && ObrSW.instance.gameState.firstPick != -1)
            {
                ObrSW.instance.manager.stopSound();
                return;
            }
            if (ObrSW.instance.gameState.screenState == 10 && ObrSW.instance.gameState.streak == 4)
            {
                ObrSW.instance.manager.stopSound();
                return;
            }
        } else
        if (!MiniGameScreen.paused)
        {
            // On resume, state 21 restarts level music. A finished game with pendingPoints left
            // plays sound 4 with the loop flag true.
            if (ObrSW.instance.gameState.screenState == 21)
            {
                ObrSW.instance.gameState.playLevelMusic(true);
                return;
            }
            if (ObrSW.instance.gameState.finished && ObrSW.instance.gameState.pendingPoints > 0)
                ObrSW.instance.manager.playSound((byte)4, true);
        }
    }

    public final void update()
    {
        ObrSW.instance.gameState.update();
    }

    protected final void handleKey(int key)
    {
        int action = 0;
        // Soft keys have no game action, so the lookup is skipped and action stays 0.
        if (key != -6 && key != -7)
            try
            {
                action = ObrSW.instance.canvas.getGameAction(key);
            }
            catch (Exception ignored)
            {
                action = 0;
            }
        if (key == -6)
        {
            ObrSW.instance.gameState.pendingSelect = -1;
            ObrSW.instance.gameState.handleKey(2);
        }
        
        // The -6 branch does not return. That key also enters the buffer below and, in state 24,
        // is passed on raw.
        if (key == -7)
        {
            // -7 while paused resumes with no menu entry highlighted; otherwise it pauses unless a
            // transition is running.
            if (MiniGameScreen.paused)
            {
                ObrSW.instance.gameState.menuHighlight = -1;
                ObrSW.instance.gameState.resume();
                return;
            }
            if (!ObrSW.instance.gameState.transition)
            {
                ObrSW.instance.gameState.pause();
            }
        }
        // Keep the last seven key codes to detect the cheat sequence
        typed = typed.substring(1) + (char)key;
        // The charAt test is a quick reject before the full compare. A match only sets useOverride
        // and consumes the key.
        if (typed.charAt(0) == '*' && typed.compareTo("*#1397#") == 0)
        {
            ObrSW.instance.gameState.useOverride = true;
            return;
        }
        // With override on, in state 20 and not paused, digits, '#' and '*' set a fixed
        // pendingSelect and send action 2. Fire sends action 2 with none set, and every other key
        // is swallowed.
        if (ObrSW.instance.gameState.useOverride && ObrSW.instance.gameState.screenState == 20 && !MiniGameScreen.paused)
        {
            switch (key)
            {
            case 48: // '0'
                ObrSW.instance.gameState.pendingSelect = 4;
                ObrSW.instance.gameState.handleKey(2);
                return;

            case 49: // '1'
                ObrSW.instance.gameState.pendingSelect = 7;
                ObrSW.instance.gameState.handleKey(2);
                return;

            case 50: // '2'
                ObrSW.instance.gameState.pendingSelect = 8;
                ObrSW.instance.gameState.handleKey(2);
                return;

            case 51: // '3'
                ObrSW.instance.gameState.pendingSelect = 10;
                ObrSW.instance.gameState.handleKey(2);
                return;

            case 52: // '4'
                ObrSW.instance.gameState.pendingSelect = 12;
                ObrSW.instance.gameState.handleKey(2);
                return;

            case 53: // '5'
                ObrSW.instance.gameState.pendingSelect = 13;
                ObrSW.instance.gameState.handleKey(2);
                return;

            case 54: // '6'
                ObrSW.instance.gameState.pendingSelect = 14;
                ObrSW.instance.gameState.handleKey(2);
                return;

            case 55: // '7'
                ObrSW.instance.gameState.pendingSelect = 6;
                ObrSW.instance.gameState.handleKey(2);
                return;

            case 56: // '8'
                ObrSW.instance.gameState.pendingSelect = 5;
                ObrSW.instance.gameState.handleKey(2);
                return;

            case 57: // '9'
                // Key '9' takes a coin only while at least two remain, so coins never drop below 1
                // here. It rebuilds coinsText from the new count and always adds 1200 to score.
                if (ObrSW.instance.gameState.coins >= 2)
                {
                    ObrSW.instance.gameState.coins--;
                    ObrSW.instance.gameState.coinsText = BitmapFont.appendByte(BitmapFont.encodeText("" + ObrSW.instance.gameState.coins), ObrSW.instance.font.getPage(27), (byte)5);
                }
                ObrSW.instance.gameState.score += 1200;
                return;

            case 35: // '#'
                ObrSW.instance.gameState.pendingSelect = 11;
                ObrSW.instance.gameState.handleKey(2);
                return;

            case 42: // '*'
                ObrSW.instance.gameState.pendingSelect = 1;
                // '*' reveals the pairs before its selection is sent.
                ObrSW.instance.gameState.revealAllButOnePair();
                ObrSW.instance.gameState.handleKey(2);
                return;
            }
            if (action == 8)
            {
                ObrSW.instance.gameState.pendingSelect = -1;
                ObrSW.instance.gameState.handleKey(2);
            }
            return;
        }
        // State 24 receives raw key codes instead of mapped actions.
        if (ObrSW.instance.gameState.screenState == 24)
        {
            ObrSW.instance.gameState.handleKey(key);
            return;
        }
        // MIDP game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 map to actions 0, 1, 3, 4 and
        // 2; any other action is ignored.
        switch (action)
        {
        case 1:
            ObrSW.instance.gameState.handleKey(0);
            return;

        case 2:
            ObrSW.instance.gameState.handleKey(1);
            return;

        case 5:
            ObrSW.instance.gameState.handleKey(3);
            return;

        case 6:
            ObrSW.instance.gameState.handleKey(4);
            return;

        case 8:
            ObrSW.instance.gameState.handleKey(2);
            return;
        }
    }

    protected final void render(Graphics g)
    {
        // Paint errors are swallowed so one bad frame cannot stop the canvas loop.
        try
        {
            ObrSW.instance.gameState.paint(g);
        }
        catch (Exception ignored) { }
    }
}

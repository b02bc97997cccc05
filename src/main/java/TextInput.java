/*
 * Multi-tap text box: digit keys append or cycle characters and star deletes the last one. update
 * commits a pending character after a timeout and blinks the cursor, and draw paints the framed
 * field with prompt pages from the font. In mode 0 the raw key code is appended; in other modes
 * keys map through phone-keypad letter groups.
 */
import javax.microedition.lcdui.Graphics;

public final class TextInput
{

    private StringBuffer text;
    private int cursorColor;
    private int cursorTimer;
    private boolean keyActive;
    private int maxLength;
    private int textMode;
    private byte keyPressCount;
    private int lastKey;
    /**
     * Indexed by key code minus 48, so key '2' (code 50) uses "ABC2".
     */
    private final String keyChars[] = {
        " 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };

    public TextInput(String initial, int mode, byte maxLen) {
        cursorTimer = 0;
        keyActive = false;
        keyPressCount = 0;
        text = new StringBuffer(initial);
        textMode = mode;
        maxLength = maxLen;
    }

    public final void clear()
    {
        text = new StringBuffer("");
        lastKey = 0;
    }

    public final void pressKey(int keyCode)
    {
        // Code 42 is the ASCII star key; on empty text it does nothing.
        if (keyCode == 42)
        {
            if (text.length() > 0)
                text.deleteCharAt(text.length() - 1);
            // The next digit starts a new character, even on the same key.
            lastKey = 0;
        } else
        if (keyCode >= 48 && keyCode <= 57)
        {
            // At full length only a repeated press of the same key may still cycle the last character
            if (text.length() < maxLength || (text.length() == maxLength) & keyActive && keyCode == lastKey)
            {
                keyPressCount++;
                if (!keyActive)
                {
                    // In mode 0 no character is pending, so a repeated key appends again.
                    keyActive = textMode != 0;
                    text.append(charFor(keyCode));
                    lastKey = keyCode;
                } else
                if (keyCode != lastKey)
                {
                    keyPressCount = 1;
                    text.append(charFor(keyCode));
                    lastKey = keyCode;
                } else
                {
                    // The same key inside the timeout replaces the last character with the next in
                    // its group, so three presses of '2' give A, then B, then C.
                    text.setCharAt(text.length() - 1, charFor(keyCode));
                }
                // Restarts the 250 ms window in which another press of the same key cycles instead
                // of appending.
                cursorTimer = 0;
            }
        }
    }

    public final void update()
    {
        if (keyActive)
        {
            cursorColor = 0xffffff;
            cursorTimer += ObrSW.instance.canvas.frameDelay;
            // Once more than 250 ms of frame delays pass with no press, the character is committed
            // and the next press appends a new one.
            if (cursorTimer > 250)
            {
                keyActive = false;
                cursorTimer = 0;
                keyPressCount = 0;
            }
        } else
        if (ObrSW.instance.canvas.frameCount % 10 == 0)
            cursorColor = cursorColor == 0 ? 0xffffff : 0;
    }

    public final String getText()
    {
        return text.toString();
    }

    public final void draw(Graphics g)
    {
        byte lines[][];
        g.setColor(0xd89848);
        g.fillRect(22, 80, 196, 165);
        g.setColor(0);
        g.fillRect(24, 82, 192, 161);
        g.setColor(0xad3036);
        g.fillRect(26, 84, 188, 157);
        ObrSW.instance.font.currentFont = 1;
        lines = ObrSW.instance.font.wrapText(ObrSW.instance.font.getPage(75), 176, 1);
        ObrSW.instance.font.drawLines(g, lines, 120, 87, 17, 0);
        // The input field starts one pixel below the wrapped prompt lines.
        int y = 87 + lines.length * ObrSW.instance.font.getCurrentHeight() + 1;
        g.setColor(0x60a050);
        g.fillRect(42, y, 156, 28);
        g.setColor(0x80c070);
        g.fillRect(43, y + 1, 154, 26);
        g.setColor(0x377727);
        g.fillRect(47, y + 4, 146, 20);
        g.setColor(0);
        g.fillRect(48, y + 5, 144, 18);
        ObrSW.instance.font.currentFont = 1;
        ObrSW.instance.font.drawText(g, BitmapFont.encodeText(text.toString()), 49, y + 14, 6);
        int cursorX = 49 + ObrSW.instance.font.measureWidth(BitmapFont.encodeText(text.toString()));
        g.setColor(cursorColor);
        // The cursor is a 1-pixel bar centred on the text line at y+14 and sized from font 1's
        // spacing.
        g.fillRect(cursorX, y + 14 - (ObrSW.instance.font.getSpacing(1) >> 1), 1, ObrSW.instance.font.getSpacing(1) + 1);
        y += 30;
        ObrSW.instance.font.currentFont = 0;
        ObrSW.instance.font.drawPage(g, 76, 120, y, 17);
        y += ObrSW.instance.font.getCurrentHeight() + 2;
        ObrSW.instance.font.drawPage(g, 77, 120, y, 17);
        y += ObrSW.instance.font.getCurrentHeight();
        lines = ObrSW.instance.font.wrapLines(78, 186, 0);
        ObrSW.instance.font.drawLines(g, lines, 120, y, 17, 0);
        ObrSW.instance.manager.drawBannerById(g, 85, 0, GameView.CANVAS_HEIGHT, 36);
    }

    private char charFor(int keyCode)
    {
        if (textMode == 0)
            return (char)keyCode;
        String s = keyChars[keyCode - 48];
        // keyPressCount is at least 1 here, so the index wraps: a fifth press on '2' gives (5-1)%4
        // = 0, which is A.
        return s.charAt((keyPressCount - 1) % s.length());
    }
}

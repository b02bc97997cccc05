/*
 * Holds a short text entry typed on a phone keypad and draws it inside a framed prompt. In mode 0
 * each digit key adds its own character; in any other mode, repeated presses of one key within
 * about 250 ms cycle through that key's letters, and tick, called once per frame, ends the cycle
 * and drives the blinking cursor. Input is capped at maxLength characters.
 */
import javax.microedition.lcdui.Graphics;

public final class MultiTapField {
    /**
     * Indexed by key code minus 48, so '0' gives space then 0, and '2' gives A, B, C, 2.
     */
    private final String[] keyLetters = {" 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    private StringBuffer text;
    private int mode;
    private int maxLength;
    private int lastKey;
    private boolean pending = false;
    private byte pressCount = 0;
    private int cursorColor;
    private int idleTicks = 0;

    public MultiTapField(String initial, int mode, byte maxLen) {
        text = new StringBuffer(initial);
        this.mode = mode;
        maxLength = maxLen;
    }

    public final void clear() {
        text = new StringBuffer("");
        lastKey = 0;
    }

    public final void pressKey(int key) {
        // Key code 42 is '*', which acts as backspace; the next digit starts a new letter, even on
        // the same key.
        if (key == 42) {
            if (text.length() > 0) {
                text.deleteCharAt(text.length() - 1);
            }
            lastKey = 0;
            return;
        }
        // Only digit keys count; at the length cap a key is still accepted when it cycles the
        // pending last letter on the same key, since that replaces rather than appends.
        if (key >= 48 && key <= 57 && (text.length() < maxLength || (text.length() == maxLength && pending && key == lastKey))) {
            pressCount++;
            if (!pending) {
                // In mode 0 no letter is pending, so a repeated key appends again.
                pending = mode != 0;
                text.append(letterFor(key));
                lastKey = key;
            } else if (key != lastKey) {
                pressCount = 1;
                text.append(letterFor(key));
                lastKey = key;
            } else {
                // The same key while pending replaces the last letter; pressing '2' five times
                // gives A, B, C, 2, A.
                text.setCharAt(text.length() - 1, letterFor(key));
            }
            idleTicks = 0;
        }
    }

    public final void tick() {
        if (pending) {
            cursorColor = 0xffffff;
            idleTicks += ObrSW.game.gameScreen.frameDelay;
            // idleTicks sums frameDelay per tick, so with 30 ms frames the ninth idle tick reaches
            // 270 and commits the letter; the next press then starts a new one.
            if (idleTicks > 250) {
                pending = false;
                idleTicks = 0;
                pressCount = 0;
            }
        } else if (ObrSW.game.gameScreen.frameCount % 2 == 0) {
            cursorColor = cursorColor == 0 ? 0xffffff : 0;
        }
    }

    public final String getText() {
        return text.toString();
    }

    public final void draw(Graphics graphics) {
        int y = 0;
        graphics.setColor(0xd89848);
        graphics.fillRect(30, 36, 146, 125);
        graphics.setColor(0);
        graphics.fillRect(32, 38, 142, 121);
        graphics.setColor(0xad3036);
        graphics.fillRect(34, 40, 138, 117);
        y = 46;
        ObrSW.game.font.currentSheet = 1;
        byte[][] lines = ObrSW.game.font.wrapString(ObrSW.game.font.getStringBytes(75), 126, 1);
        ObrSW.game.font.drawLines(graphics, lines, 104, y, 17, 0);
        y += lines.length * ObrSW.game.font.getLineHeight() + 1;
        graphics.setColor(0x60a050);
        graphics.fillRect(45, y, 116, 28);
        graphics.setColor(0x80c070);
        graphics.fillRect(46, y + 1, 114, 26);
        graphics.setColor(0x377727);
        graphics.fillRect(50, y + 4, 106, 20);
        graphics.setColor(0);
        graphics.fillRect(51, y + 5, 104, 18);
        ObrSW.game.font.currentSheet = 1;
        byte[] fieldText = BitmapFont.encodeText(text.toString());
        // Anchor 6 is LEFT | VCENTER, so the text is left-aligned and vertically centered on y +
        // 14 inside the black box.
        ObrSW.game.font.drawBytes(graphics, fieldText, 52, y + 14, 6);
        // The cursor sits right after the text, one pixel wide and centered on the same middle
        // line.
        int cursorX = 52 + ObrSW.game.font.measureWidth(BitmapFont.encodeText(text.toString()));
        graphics.setColor(cursorColor);
        graphics.fillRect(cursorX, (y + 14) - (ObrSW.game.font.getGlyphWidth(1) >> 1), 1, ObrSW.game.font.getGlyphWidth(1) + 1);
        y += 30;
        ObrSW.game.font.currentSheet = 0;
        ObrSW.game.font.drawString(graphics, 76, 104, y, 17);
        y += ObrSW.game.font.getLineHeight() + 2;
        ObrSW.game.font.drawString(graphics, 77, 104, y, 17);
        y += ObrSW.game.font.getLineHeight();
        byte[][] hintLines = ObrSW.game.font.wrapString(78, 136, 0);
        ObrSW.game.font.drawLines(graphics, hintLines, 104, y, 17, 0);
        ObrSW.game.navigator.drawFrame(graphics, 85, 0, 208, 36);
    }

    // Multi-tap: repeated presses of the same key cycle through its letters
    private char letterFor(int key) {
        if (mode == 0) {
            return (char) key;
        }
        String chars = keyLetters[key - 48];
        int len = chars.length();
        // pressCount is 1 for the first press of a letter, so (pressCount - 1) wraps through the
        // key's letters.
        int index = (pressCount - 1) % len;
        return chars.charAt(index);
    }
}

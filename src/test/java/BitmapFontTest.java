import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Glyph encoding and line wrapping of BitmapFont. */
public class BitmapFontTest {

    @Test
    public void encodeTextUpperCasesAndMapsSpaceBreakDigitsAndLetters() {
        assertArrayEquals(new byte[] {38, 5, 21, 30, 70, 63, 70, 19, 16},
                BitmapFont.encodeText("a 09|Z\n.+"));
    }

    @Test
    public void wrapTextBreaksAtTheLastSpaceAndAtLineBreaks() throws Exception {
        Emulator.start();
        BitmapFont font = ObrSW.instance.font;
        // font 0 glyphs are 6 px wide plus 1 px spacing: 7 px a character
        byte[][] lines = font.wrapText(BitmapFont.encodeText("AB CD EF|G"), 5 * 7, 0);
        assertEquals(3, lines.length);
        assertArrayEquals(BitmapFont.encodeText("AB CD"), lines[0]);
        assertArrayEquals(BitmapFont.encodeText("EF"), lines[1]);
        assertArrayEquals(BitmapFont.encodeText("G"), lines[2]);
        // a word longer than the width is cut where the width runs out
        lines = font.wrapText(BitmapFont.encodeText("ABCDEFG"), 3 * 7, 0);
        assertArrayEquals(BitmapFont.encodeText("ABC"), lines[0]);
        assertEquals(0, font.currentFont);
    }
}

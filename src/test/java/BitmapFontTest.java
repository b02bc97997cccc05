import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Glyph encoding and line wrapping of BitmapFont. */
public class BitmapFontTest {

    @Test
    public void encodeTextUpperCasesAndMapsSpaceBreakDigitsAndLetters() {
        assertArrayEquals(new byte[] {38, 5, 21, 30, 70, 63, 70, 19, 16},
                BitmapFont.encodeText("a 09|Z\n.+"));
    }
}

/*
 * Checks multi-tap entry in TextInput by feeding key codes as characters: mode 1 cycles a key's
 * letters, mode 0 appends codes, and the last constructor argument caps the length.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Multi-tap rules of the name entry box (no host needed: keys arrive as raw codes). */
public class TextInputTest {

    /**
     * Each character goes straight to pressKey as its key code, so '2' stands for the 2 key.
     */
    private static void keys(TextInput box, String codes) {
        for (char c : codes.toCharArray()) box.pressKey(c);
    }

    @Test
    public void repeatedPressesCycleTheKeysLettersAndAnotherKeyAppends() {
        TextInput box = new TextInput("", 1, (byte) 12);
        // Three presses of 2 give A, B, C; the fourth gives the digit and the fifth wraps back to
        // A.
        keys(box, "222");
        assertEquals("C", box.getText());
        keys(box, "2");
        assertEquals("2", box.getText());
        keys(box, "2");
        assertEquals("A", box.getText());
        keys(box, "3");
        assertEquals("AD", box.getText());
        // 0 appends a space.
        keys(box, "0");
        assertEquals("AD ", box.getText());
    }

    @Test
    public void starDeletesTheLastCharacterAndDoesNothingOnEmptyText() {
        TextInput box = new TextInput("", 1, (byte) 12);
        keys(box, "*");
        assertEquals("", box.getText());
        keys(box, "23*");
        assertEquals("A", box.getText());
    }

    @Test
    public void afterStarOrClearTheSameKeyAppendsANewCharacter() {
        TextInput box = new TextInput("", 1, (byte) 12);
        // 3 gives D, 2 appends A, * removes it, and the next 2 appends A again instead of cycling
        // to B.
        keys(box, "32*2");
        assertEquals("DA", box.getText());
        box.clear();
        keys(box, "2");
        assertEquals("A", box.getText());
    }

    @Test
    public void atFullLengthOnlyTheSameKeyStillCycles() {
        TextInput box = new TextInput("", 1, (byte) 2);
        // With a limit of 2 the 4 is dropped, but a further 3 still cycles the last D to E.
        keys(box, "234");
        assertEquals("AD", box.getText());
        keys(box, "3");
        assertEquals("AE", box.getText());
    }

    @Test
    public void modeZeroAppendsRawCodes() {
        TextInput box = new TextInput("", 0, (byte) 12);
        // In mode 0 a repeated key appends again instead of cycling.
        keys(box, "29");
        assertEquals("29", box.getText());
        keys(box, "9");
        assertEquals("299", box.getText());
    }
}

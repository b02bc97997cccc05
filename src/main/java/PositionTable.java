/**
 * Holds shared screen coordinate tables as interface constants. spriteCoords is two rows of eleven
 * shorts built by buildSpriteCoords, and buttonCoords gives x, y and width for the six home menu
 * buttons that MenuScreen.paintHome indexes by row. loaded is always true.
 */
public interface PositionTable {

    static short[][] buildSpriteCoords() {
        return new short[][]{
                {95, 127, 145, 147, 131, 101, 67, 40, 29, 37, 62},
                {6, 18, 44, 78, 109, 124, 121, 101, 69, 35, 12}
        };
    }

    public static final short[][] spriteCoords = buildSpriteCoords();

    // Home menu rows: x, y and width of each button.
    public static final int[][] buttonCoords = {
            // x
            { 104, 56, 56, 152, 152, 104},
            // y
            { 102,124,146,124, 146, 168},
            // width
            {  90, 80, 80, 80,  80,  80},
    };

    static boolean setup() {
        return true;
    }
    public static final boolean loaded = setup();

}

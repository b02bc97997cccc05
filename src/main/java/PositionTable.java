public interface PositionTable {

    /**
     * Returns two rows of 11 values each. spriteCoords is built once, when the interface is
     * initialised.
     */
    static short[][] buildSpriteCoords() {
        short[][] layout = new short[3][];
        layout[0] = new short[]{ 142,121,123, 62, 81, 81, 94, 94, 78, 78, 125 };
        layout[1] = new short[]{  48, 18, 20, 15, 18, 18, 20, 20, 20, 20,  21 };
        layout[2] = new short[]{   0, 48, 66, 86,101,119,137,157,137,157,   0 };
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
        byte[] values = new byte[]{88,74,65,58,36,23,8};
        return true;
    }
    public static final boolean loaded = setup();

}

/**
 * Constant tables shared by implementers; MainMenuScreen reads anchorPositions rows 0 to 2 to
 * place each main-menu panel and label.
 */
public interface ScreenLayout {
    short[][] shapeTables = new short[][]{{97, 136, 159, 160, 142, 105, 65, 34, 20, 29, 59}, {20, 35, 67, 108, 142, 162, 158, 134, 96, 56, 29}};
    int[][] anchorPositions = new int[][]{{120, 63, 63, 177, 177, 120}, {140, 180, 220, 180, 220, 260}, {120, 100, 100, 100, 100, 100, 120}};
    boolean initDone = true;
}

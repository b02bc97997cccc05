/*
 * Draws a ring of up to 28 sprites over 56 screen slots and keeps the ring's rotation, along with
 * a saved copy that is the only value streamed. drawWheel walks every second ring position, adds
 * rotation modulo 56 to pick a slot, and takes the sprite frame for that ring position from
 * wheelOffsets. Slots 0 to 2, 54 and 55 use the larger image 12 at markerPositions, slots 3 and 53
 * are skipped, and every other slot uses image 11 at wheelPositions.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class SpinWheel {
    /**
     * Sprite frame for each of the 28 ring items, indexed by step >> 1, so a frame travels with
     * its item as the ring turns.
     */
    public static final byte[] wheelOffsets = new byte[]{7, 1, 5, 0, 14, 3, 6, 8, 13, 1, 11, 2, 12, 0, 7, 2, 10, 3, 1, 6, 0, 4, 13, 2, 11, 1, 10, 3};
    public static final byte[] spinLengths = new byte[]{20, 26, 32, 38, 44, 50, 56, 62, 68, 72};
    public static final short[] frameDelays = new short[]{225, 200, 160, 140, 120, 100, 80, 60, 50, 30};
    /**
     * Screen x (row 0) and y (row 1) of all 56 slots; drawWheel reads only slots 4 to 52 from here
     * and handles the others through markerPositions or skips them.
     */
    private static final short[][] wheelPositions = new short[][]{
            {112, 123, 134, 144, 155, 164, 173, 181, 189, 195, 200, 205, 208, 209, 210, 209, 208, 205, 200, 195, 189, 181, 173, 164, 155, 144, 134, 123, 112, 101, 90, 80, 69, 60, 51, 43, 35, 29, 24, 19, 16, 15, 14, 15, 16, 19, 24, 29, 35, 43, 51, 60, 69, 80, 90, 101},
            {33, 34, 35, 38, 43, 48, 54, 62, 70, 79, 88, 99, 109, 120, 131, 142, 153, 163, 174, 183, 192, 200, 208, 214, 219, 224, 227, 228, 229, 228, 227, 224, 219, 214, 208, 200, 192, 183, 174, 163, 153, 142, 131, 120, 109, 99, 88, 79, 70, 62, 54, 48, 43, 38, 35, 34}};
    /**
     * Top-left corners for the larger image: columns 0 to 4 serve slots 54, 55, 0, 1 and 2 in that
     * order.
     */
    private static final short[][] markerPositions = new short[][]{{82, 86, 104, 123, 142}, {25, 24, 22, 24, 25}};
    public int rotation;
    public int savedRotation;
    public int spinDirection;

    public SpinWheel() {
        this.reset();
    }

    public final void reset() {
        this.rotation = 0;
        this.savedRotation = 0;
        this.spinDirection = 1;
    }

    /**
     * Only savedRotation is written, not rotation.
     */
    public final void writeState(DataOutputStream stream) throws Exception {
        stream.writeInt(this.savedRotation);
    }

    /**
     * The int is always read so the stream stays aligned for whatever follows; it is copied into
     * rotation and savedRotation only when apply is true.
     */
    public final void readState(DataInputStream stream, boolean apply) throws Exception {
        if (apply) {
            this.rotation = stream.readInt();
            this.savedRotation = this.rotation;
        } else {
            stream.readInt();
        }
    }

    public final void drawWheel(Graphics graphics) {
        for (int step = 0; step < 56; step += 2) {
            int slot;
            // rotation must not be negative, because Java % keeps the sign and a negative slot
            // would index wheelPositions out of range. Example: rotation 3 and step 52 give slot
            // 55, drawn at marker column 1.
            switch (slot = (step + this.rotation) % 56) {
                case 0:
                    graphics.setClip(markerPositions[0][2], markerPositions[1][2], 31, 31);
                    // The image is shifted up by 31 pixels per frame so the 31-pixel clip shows a
                    // single frame. At step 4, wheelOffsets[2] is 5, so the image is drawn 155
                    // pixels up and frame 5 falls inside the clip.
                    ObrSW.instance.manager.drawImage(graphics, (byte) 12, markerPositions[0][2], markerPositions[1][2] - 31 * wheelOffsets[step >> 1], 20);
                    break;
                case 1:
                    graphics.setClip(markerPositions[0][3], markerPositions[1][3], 31, 31);
                    ObrSW.instance.manager.drawImage(graphics, (byte) 12, markerPositions[0][3], markerPositions[1][3] - 31 * wheelOffsets[step >> 1], 20);
                    break;
                case 2:
                    // Slots 2 and 54 clip to narrower widths, 15 and 16 pixels, than the other
                    // marker slots.
                    graphics.setClip(markerPositions[0][4], markerPositions[1][4], 15, 31);
                    ObrSW.instance.manager.drawImage(graphics, (byte) 12, markerPositions[0][4], markerPositions[1][4] - 31 * wheelOffsets[step >> 1], 20);
                    break;
                case 3:
                case 53:
                    break;
                case 54:
                    graphics.setClip(markerPositions[0][0], markerPositions[1][0], 16, 31);
                    ObrSW.instance.manager.drawImage(graphics, (byte) 12, markerPositions[0][0], markerPositions[1][0] - 31 * wheelOffsets[step >> 1], 17);
                    break;
                case 55:
                    graphics.setClip(markerPositions[0][1], markerPositions[1][1], 31, 31);
                    ObrSW.instance.manager.drawImage(graphics, (byte) 12, markerPositions[0][1], markerPositions[1][1] - 31 * wheelOffsets[step >> 1], 20);
                    break;
                default:
                    graphics.setClip(wheelPositions[0][slot], wheelPositions[1][slot], 17, 17);
                    ObrSW.instance.manager.drawImage(graphics, (byte) 11, wheelPositions[0][slot], wheelPositions[1][slot] - 17 * wheelOffsets[step >> 1], 20);
                    break;
            }
        }
        // The clip is reset before image 13 so the overlay is not cut to the last sprite's window.
        graphics.setClip(0, 0, GameView.CANVAS_WIDTH, GameView.CANVAS_HEIGHT);
        ObrSW.instance.manager.drawImage(graphics, (byte) 13, 75, 0, 20);
    }
}

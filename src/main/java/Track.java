/*
 * Keeps a rotating position on a closed loop of 56 steps and paints every second step as a clipped
 * frame from a sprite strip, so each paint shows the loop shifted by position. Steps 54, 55, 0, 1
 * and 2 use the larger image 12 at homeCoords, and the rest use image 11 at trackCoords. reset
 * zeroes both positions, save writes only savedPosition, and load copies it into both fields when
 * replaying.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Track {

    // Sprite frame shown at every second track step.
    public static final byte[] stepOffsets = {
            7, 1, 5, 0, 14, 3, 6, 8, 13, 1,
            11,2, 12,0, 7, 2, 10,3, 1,  6,
            0, 4, 13,2, 11,1, 10,3
    };

    /**
     * Ten lengths rising by 6 from 20 to 68 and then 72; frameDelays holds ten values falling from
     * 225 to 30.
     */
    public static final byte[] spinLengths = {
            20, 26, 32, 38, 44, 50, 56, 62, 68, 72
    };

    public static final short[] frameDelays = {
            225,200,160,140,120,100,80,60,50,30
    };

    // Top-left corner of each of the 56 track steps. Row 0 = x, row 1 = y.
    private static final short[][] trackCoords = {
            // x[]
            {   98,106,113,120,128,134,140,146,151,156,159,162,164,166,166,166,
                164,162,159,156,151,146,140,134,128,120,113,106, 98, 90, 83, 76,
                 68, 62, 56, 50, 45, 40, 37, 34, 32, 30, 30, 30, 32, 34, 37, 40,
                 45, 50, 56, 62, 68, 76, 83, 90
            },
            // y[]
            {   15, 15, 17, 19, 22, 25, 30, 35, 41, 47, 53, 61, 68, 75, 83, 91,
                 98,105,113,119,125,131,136,141,144,147,149,151,151,151,149,147,
                144,141,136,131,125,119,113,105, 98, 91, 83, 75, 68, 61, 53, 47,
                 41, 35, 30, 25, 22, 19, 17, 15
            }
    };

    // Positions of the larger sprites drawn at steps 54, 55, 0, 1 and 2.
    // Row 0 = x, row 1 = y.
    private static final byte[][] homeCoords = {
            // x
            { 83, 84, 95,105,116 },
            // y
            { 12, 10,  9, 10, 12 }
    };

    /**
     * Current rotation in steps; paint needs it to be non-negative, because a negative value gives
     * a negative % 56 index.
     */
    public int position;
    /**
     * Written by save and set by load; reset puts it back to 0.
     */
    public int savedPosition;
    public int direction;
    public Track() {
        int[] values = {79,111,129,131,115,85,51,24,13,21,46};
        for (int i=0;i< values.length;i++) {
            System.out.print((values[i]+16) + ",");
        }
        // reset gives the starting position 0 and direction 1.
        reset();
    }
    public void reset() {
        position      = 0;
        savedPosition = 0;
        direction     = 1;
    }

    public void save(DataOutputStream d) throws Exception {
        d.writeInt(savedPosition);
    }

    public void load(DataInputStream d, boolean replay) throws Exception {
        // The int is read even when not replaying, so the stream stays aligned for whatever is
        // read next.
        if (replay)     position = savedPosition = d.readInt();
        else            d.readInt();
    }

    // -----------------------

    // Draws every second one of the 56 steps, rotated by the current position.
    public void paint(Graphics g) {
        // p takes only even values, so 28 steps are drawn and col keeps the parity of position.
        // With position 3, p 0 gives col 3, p 52 gives col 55 and p 54 gives col 1.
        for (int p = 0; p < 56; p += 2) {

            int col = (position + p) % 56;

            // Each case clips to one frame and draws the strip shifted up by the frame height
            // times stepOffsets[p >> 1]: 19 for image 12 and 13 for image 11. With p = 4 the
            // offset is 5, so a small sprite is drawn 65 pixels above its step.
            switch (col) {
                case 0:
                    g.setClip(homeCoords[0][2], homeCoords[1][2], 19, 19);
                    ObrSW.instance.manager.drawImage(g, (byte) 12,
                            homeCoords[0][2],
                            homeCoords[1][2] - 0x13 * stepOffsets[p >> 1],
                            20);
                    break;

                case 1:
                    g.setClip(homeCoords[0][3], homeCoords[1][3], 19, 19);
                    ObrSW.instance.manager.drawImage(g, (byte) 12,
                            homeCoords[0][3],
                            homeCoords[1][3] - 0x13 * stepOffsets[p >> 1],
                            20);
                    break;

                case 2:
                    g.setClip(homeCoords[0][4], homeCoords[1][4], 9, 19);
                    ObrSW.instance.manager.drawImage(g, (byte) 12,
                            homeCoords[0][4],
                            homeCoords[1][4] - 0x13 * stepOffsets[p >> 1],
                            20);
                    break;

                case 3:
                    // Step 3 clips from 5 pixels right of its corner and 8 wide, and step 53 clips
                    // 6 wide, both narrower than the 13 by 13 default.
                    g.setClip(trackCoords[0][col] + 5, trackCoords[1][col], 8, 13);
                    ObrSW.instance.manager.drawImage(g, (byte) 11,
                            trackCoords[0][col],
                            trackCoords[1][col] - 0xD * stepOffsets[p >> 1],
                            20);
                    break;

                case 53:
                    g.setClip(trackCoords[0][col],
                            trackCoords[1][col],
                            6, 13);
                    ObrSW.instance.manager.drawImage(g, (byte) 11,
                            trackCoords[0][col],
                            trackCoords[1][col] - 0xD * stepOffsets[p >> 1],
                            20);
                    break;

                case 54:
                    // Step 54 clips 10 wide and passes anchor 17 instead of the 20 used by every
                    // other step.
                    g.setClip(homeCoords[0][0], homeCoords[1][0], 10, 19);
                    ObrSW.instance.manager.drawImage(g, (byte) 12,
                            homeCoords[0][0],
                            homeCoords[1][0] - 0x13 * stepOffsets[p >> 1],
                            17);
                    break;

                case 55:
                    g.setClip(homeCoords[0][1], homeCoords[1][1], 19, 19);
                    ObrSW.instance.manager.drawImage(g, (byte) 12,
                            homeCoords[0][1],
                            homeCoords[1][1] - 0x13 * stepOffsets[p >> 1],
                            20);
                    break;

                default:
                    g.setClip(trackCoords[0][col],
                            trackCoords[1][col],
                            13, 13);
                    ObrSW.instance.manager.drawImage(g, (byte) 11,
                            trackCoords[0][col],
                            trackCoords[1][col] - 0xD * stepOffsets[p >> 1],
                            20);
                    break;
            }
        }

        // The clip is reopened to the full screen before image 13 is drawn at 79, -3 over the
        // track.
        g.setClip(0, 0, 208, 208);
        ObrSW.instance.manager.drawImage(g, (byte) 13, 79, -3, 20);
    }
}

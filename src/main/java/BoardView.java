/*
 * Draws an animated ring of 56 track cells under a fixed overlay image, and keeps the ring's
 * offset, which save and load carry through a data stream. Each cell shows one frame of a vertical
 * sprite strip through a clip window. Five cells near the top use a larger sprite and four are
 * left blank.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class BoardView {
public static final byte[] frameIndices = new byte[]{7, 1, 5, 0, 14, 3, 6, 8, 13, 1, 11, 2, 12, 0, 7, 2, 10, 3, 1, 6, 0, 4, 13, 2, 11, 1, 10, 3};
public static final byte[] spinLengths = new byte[]{20, 26, 32, 38, 44, 50, 56, 62, 68, 72};
public static final short[] frameDelays = new short[]{225, 200, 175, 150, 125, 100, 75, 50, 25, 5};
/**
 * x (row 0) and y (row 1) of cells 0..55.
 */
private static final byte[][] trackCoords = new byte[][]{{62, 67, 72, 77, 82, 86, 90, 94, 97, 100, 103, 104, 106, 107, 107, 107, 106, 104, 103, 100, 97, 94, 90, 86, 82, 77, 72, 67, 62, 57, 52, 47, 42, 38, 34, 30, 27, 24, 22, 21, 19, 18, 18, 18, 19, 21, 22, 25, 28, 31, 35, 38, 42, 47, 52, 57}, {9, 9, 10, 12, 13, 16, 19, 22, 26, 30, 34, 39, 44, 49, 54, 59, 64, 69, 74, 78, 82, 86, 89, 92, 95, 96, 98, 99, 99, 99, 98, 96, 95, 92, 89, 86, 82, 78, 74, 69, 64, 59, 54, 49, 44, 39, 34, 30, 26, 22, 19, 16, 13, 12, 10, 9}};
/**
 * Larger cells, in order 54, 55, 0, 1, 2.
 */
private static final byte[][] homeCoords = new byte[][]{{41, 51, 62, 72, 74}, {11, 9, 8, 9, 11}};
public int position;
public int savedPosition;
public int step;

public BoardView() {
this.reset();
}

public final void reset() {
this.position = 0;
this.savedPosition = 0;
this.step = 1;
}

public final void save(DataOutputStream stream) throws Exception {
stream.writeInt(this.savedPosition);
}

public final void load(DataInputStream stream, boolean restore) throws Exception {
// Without restore the int is still read, so the stream stays aligned.
if(restore) {
this.position = stream.readInt();
this.savedPosition = this.position;
} else {
stream.readInt();
}

}

public final void drawTrack(Graphics graphics, int n) {
if(n == 21) {
graphics.setColor(0);
graphics.fillRoundRect(41, 5, 42, 20, 5, 5);
}

// n doubles as the counter, so 28 even offsets are visited, each with frame frameIndices[n >> 1].
// With position 3, n = 2 gives cell 5.
for(n = 0; n < 56; n += 2) {
int cell = (n + this.position) % 56;
switch(cell) {
case 0:
graphics.setClip(homeCoords[0][2] - 9, homeCoords[1][2] - 9, 19, 19);
// Shifting up by 19 per frame puts frame f's top at the clip's top.
ObrSW.instance.manager.drawImage(graphics, (byte) 10, homeCoords[0][2], homeCoords[1][2] - 19 * frameIndices[n >> 1] - 9, 17);
break;
case 1:
graphics.setClip(homeCoords[0][3] - 9, homeCoords[1][3] - 9, 19, 19);
ObrSW.instance.manager.drawImage(graphics, (byte) 10, homeCoords[0][3], homeCoords[1][3] - 19 * frameIndices[n >> 1] - 9, 17);
break;
case 2:
// Cells 2 and 54 clip beside x, so cell 2 shows the frame's left columns and cell 54, drawn 9
// pixels left, shows its right ones.
graphics.setClip(homeCoords[0][4], homeCoords[1][4] - 9, 9, 19);
ObrSW.instance.manager.drawImage(graphics, (byte) 10, homeCoords[0][4], homeCoords[1][4] - 19 * frameIndices[n >> 1] - 9, 20);
break;
case 3:
case 4:
case 52:
case 53:
break;
case 5:
// The clip starts at x, not x - 4, so only the right half of the centred 8-pixel frame shows.
graphics.setClip(trackCoords[0][cell], trackCoords[1][cell] - 4, 4, 8);
ObrSW.instance.manager.drawImage(graphics, (byte) 9, trackCoords[0][cell], trackCoords[1][cell] - 8 * frameIndices[n >> 1] - 4, 17);
break;
case 54:
graphics.setClip(homeCoords[0][0], homeCoords[1][0] - 9, 10, 19);
ObrSW.instance.manager.drawImage(graphics, (byte) 10, homeCoords[0][0] - 9, homeCoords[1][0] - 19 * frameIndices[n >> 1] - 9, 20);
break;
case 55:
graphics.setClip(homeCoords[0][1] - 9, homeCoords[1][1] - 9, 19, 19);
ObrSW.instance.manager.drawImage(graphics, (byte) 10, homeCoords[0][1], homeCoords[1][1] - 19 * frameIndices[n >> 1] - 9, 17);
break;
default:
graphics.setClip(trackCoords[0][cell] - 4, trackCoords[1][cell] - 4, 8, 8);
ObrSW.instance.manager.drawImage(graphics, (byte) 9, trackCoords[0][cell], trackCoords[1][cell] - 8 * frameIndices[n >> 1] - 4, 17);
}
}

// The clip returns to full screen so the overlay isn't cut by the last cell's clip.
graphics.setClip(0, 0, 128, 128);
ObrSW.instance.manager.drawImage(graphics, (byte) 11, 37, -6, 20);
}
}

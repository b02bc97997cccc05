/*
 * Runs the title menu as a state machine over the STATE_ values. handleKey moves between the main
 * list, options, hiscores, two about pages and the levels and exit prompts, and paint draws the
 * current state. Soft keys -6 and -7 drive most moves, while up, down and fire game actions steer
 * the two lists. update prepares the dialog that paint draws for the two prompts.
 */
import javax.microedition.lcdui.Graphics;

final class MenuScreen2 extends BaseScreen {
public static int[] menuLabels = {2, 3, 5, 4, 6};
public byte state;
/**
 * Highlighted row of the main or options list.
 */
private int selection = 0;
private static final byte STATE_MAIN = 30;
private static final byte STATE_OPTIONS = 31;
private static final byte STATE_HISCORES = 32;
private static final byte STATE_LEVELS = 34;
private static final byte STATE_ABOUT = 35;
private static final byte STATE_ABOUT_PAGE2 = 36;
private static final byte STATE_EXIT = 37;

public MenuScreen2() {
}

protected final void restart() {
state = STATE_MAIN;
ObrSW.app.display.mode = 0;
ObrSW.app.display.refresh();
}

/**
 * On return to view, looping sound 0 resumes except in the levels, both about pages and the
 * hiscores states, which keep it off.
 */
protected final void onVisibilityChanged(boolean hidden) {
if(hidden) {
if(ObrSW.app.assets.soundEnabled) {
ObrSW.app.assets.stopSound();
}
} else if(state != STATE_LEVELS && state != STATE_ABOUT && state != STATE_ABOUT_PAGE2
&& state != STATE_HISCORES && ObrSW.app.assets.soundEnabled) {
ObrSW.app.assets.playSound((byte) 0, true);
}

}

public final void update() {
// Prepares the dialog for the exit or levels prompt on each call; paint shows it with drawDialog.
if(state == STATE_EXIT) {
ObrSW.app.assets.prepareDialog(0, 10, 108);
} else if(state == STATE_LEVELS) {
ObrSW.app.assets.prepareDialog(1, 8, 108);
}
}

protected final void handleKey(int key) {
int action = 0;

// -6 and -7 are the left and right soft keys
if(key != -6 && key != -7) {
// getGameAction throws IllegalArgumentException for an invalid key code; action 0 then matches no
// case.
try {
action = ObrSW.app.display.getGameAction(key);
} catch (Exception e) {
action = 0;
}
}

// The left soft key acts as fire (Canvas.FIRE = 8) on the two list screens.
if(key == -6 && (state == STATE_MAIN || state == STATE_OPTIONS)) {
action = 8;
}

if(key == -7 && state == STATE_OPTIONS) {
state = STATE_MAIN;
this.selection = 0;
} else if(key == -7 && state == STATE_MAIN) {
state = STATE_EXIT;
this.selection = 0;
} else {
switch(state) {
case STATE_MAIN:
switch(action) {
// Up (1) and down (6) wrap: from row 0, up goes to row 4, the last of menuLabels' five entries.
case 1:
if(this.selection > 0) {
--this.selection;
} else {
this.selection = menuLabels.length - 1;
}
return;
case 6:
if(this.selection < menuLabels.length - 1) {
++this.selection;
} else {
this.selection = 0;
}
return;
case 8:
switch(this.selection) {
case 0:
// With Prefs.seen set, the levels prompt is shown first; otherwise a new MenuScreen(0) replaces
// this screen.
if(Prefs.seen) {
state = STATE_LEVELS;
} else {
ObrSW.app.assets.stopSound();
ObrSW.app.screen = new MenuScreen((byte) 0);
}
break;
case 1:
ObrSW.app.assets.stopSound();
state = STATE_HISCORES;
break;
case 2:
ObrSW.app.assets.stopSound();
state = STATE_ABOUT;
break;
case 3:
ObrSW.app.assets.stopSound();
ObrSW.app.screen = new InfoScreen((byte) 41);
break;
case 4:
state = STATE_OPTIONS;
this.selection = 0;
}
}

return;
case STATE_OPTIONS:
switch(action) {
// Options move without wrapping. At either end the key falls through to break and nothing changes.
case 1:
if(this.selection > 0) {
--this.selection;
return;
}
break;
case 6:
if(this.selection < Resources.optionItems.length - 1) {
++this.selection;
return;
}
break;
case 8:
switch(this.selection) {
case 0:
ObrSW.app.assets.soundEnabled = !ObrSW.app.assets.soundEnabled;
if(ObrSW.app.assets.soundEnabled) {
ObrSW.app.assets.playSound((byte) 0, true);
} else {
ObrSW.app.assets.stopSound();
}
return;
case 1:
state = STATE_MAIN;
this.selection = 0;
}
}
break;
case STATE_HISCORES:
// The left key takes the same branch as main row 0: the levels prompt when Prefs.seen is set, else
// a new MenuScreen(0).
if(key == -6) {
if(Prefs.seen) {
state = STATE_LEVELS;
} else {
ObrSW.app.screen = new MenuScreen((byte) 0);
}
return;
}

if(key == -7) {
state = STATE_MAIN;
ObrSW.app.assets.playSound((byte) 0, true);
this.selection = 0;
return;
}
break;
case STATE_LEVELS:
// Both answers clear Prefs.seen before leaving. Left opens MenuScreen(1), right opens
// MenuScreen(0).
if(key == -6) {
Prefs.seen = false;
ObrSW.app.screen = new MenuScreen((byte) 1);
} else if(key == -7) {
Prefs.seen = false;
ObrSW.app.screen = new MenuScreen((byte) 0);
}
break;
case STATE_ABOUT:
if(key == -6) {
state = STATE_ABOUT_PAGE2;
return;
}

if(key == -7) {
state = STATE_MAIN;
ObrSW.app.assets.playSound((byte) 0, true);
this.selection = 0;
return;
}
break;
case STATE_ABOUT_PAGE2:
if(key == -6) {
state = STATE_MAIN;
ObrSW.app.assets.playSound((byte) 0, true);
this.selection = 0;
} else if(key == -7) {
state = STATE_ABOUT;
}
break;
case STATE_EXIT:
// Left quits through ObrSW.exitApp; right closes the dialog and returns to the main list.
if(key == -6) {
ObrSW.exitApp();
return;
} else {
if(key == -7) {
ObrSW.app.assets.closeDialog();
state = STATE_MAIN;
this.selection = 0;
return;
}
break;
}
}

}

}

protected final void paint(Graphics graphics) {
BitmapFont font = ObrSW.app.font;
switch(state) {
case STATE_MAIN:
case STATE_OPTIONS:
ObrSW.app.assets.drawImage(graphics, (byte) 4, 0, 0, 20);
if(state == STATE_MAIN) {
int count = menuLabels.length;

for(int index = 0; index < count; ++index) {
if(state == STATE_MAIN) {
if(index == this.selection) {
// Style 0 marks the selected button and 1 the rest. Labels go 2 pixels lower, centred (17 = TOP |
// HCENTER).
ObrSW.app.assets.drawButton(graphics, ScreenLayout.buttonCoords[0][index], ScreenLayout.buttonCoords[1][index], ScreenLayout.buttonCoords[2][index], 17, (byte) 0);
} else {
ObrSW.app.assets.drawButton(graphics, ScreenLayout.buttonCoords[0][index], ScreenLayout.buttonCoords[1][index], ScreenLayout.buttonCoords[2][index], 17, (byte) 1);
}
}

font.fontIndex = 1;
font.drawText(graphics, menuLabels[index], ScreenLayout.buttonCoords[0][index], ScreenLayout.buttonCoords[1][index] + 2, 17);
}
}

// Soft-key icons: left is always 85, right is 87 on the main list and 90 in options.
ObrSW.app.assets.drawIcon(graphics, 85, 0, 128, 36);
int rightKey;
if(state == STATE_MAIN) {
rightKey = 87;
} else {
rightKey = 90;
}

ObrSW.app.assets.drawIcon(graphics, rightKey, 88, 128, 36);
graphics.setClip(0, 0, 128, 128);
if(state == STATE_OPTIONS) {
ObrSW.app.assets.drawList(graphics, (byte) 1, this.selection, -1);
return;
}
break;
case STATE_HISCORES:
drawFrame(graphics);
font.fontIndex = 1;
font.drawText(graphics, 11, 64, 0, 17);
// The row pitch is the baseline plus half the space below it, since shift binds after minus.
// Baseline 8 and height 11 give 8 + (3 >> 1) = 9.
int lineHeight = font.getBaselineAt(1) + (font.getHeight() - font.getBaselineAt(1) >> 1);

// Ten rows in two columns at x 12 and 96. Null or empty entries are skipped, leaving that row
// blank.
for(byte row = 0; row < 10; ++row) {
if(ObrSW.app.game.highScores[0][row] != null
&& !"".equals(ObrSW.app.game.highScores[0][row])) {
font.drawChars(graphics, BitmapFont.encodeText(ObrSW.app.game.highScores[0][row]), 12, 13 + row * lineHeight, 20);
}

if(ObrSW.app.game.highScores[1][row] != null
&& !"".equals(ObrSW.app.game.highScores[1][row])) {
font.drawChars(graphics, BitmapFont.encodeText(ObrSW.app.game.highScores[1][row]), 96, 13 + row * lineHeight, 20);
}
}

ObrSW.app.assets.drawIcon(graphics, 88, 0, 128, 36);
ObrSW.app.assets.drawIcon(graphics, 90, 88, 128, 36);
return;
case STATE_LEVELS:
case STATE_EXIT:
ObrSW.app.assets.drawImage(graphics, (byte) 4, 0, 0, 20);
ObrSW.app.assets.drawDialog(graphics, 84, 83);
break;
case STATE_ABOUT:
case STATE_ABOUT_PAGE2:
drawFrame(graphics);
font.fontIndex = 1;
font.drawText(graphics, 5, 64, 0, 17);
byte[] text = font.getText(12);
int anchor = 20;
int x = 12;
int leftKey = 89;
if(state == STATE_ABOUT_PAGE2) {
// Page 2 joins texts 13, ObrSW.pendingText and 14, separated by byte 5, and centres them at x 64
// instead of left-aligning at 12.
text = BitmapFont.appendBytes(BitmapFont.appendBytes(font.getText(13), BitmapFont.encodeText(ObrSW.pendingText), (byte) 5), font.getText(14), (byte) 5);
x = 64;
anchor = 17;
leftKey = 82;
}

Resources.drawWrappedText(graphics, text, x, 13, 104, 0, anchor, -1);
ObrSW.app.assets.drawIcon(graphics, leftKey, 0, 128, 36);
ObrSW.app.assets.drawIcon(graphics, 90, 88, 128, 36);
return;
default:
break;
}
}

/**
 * The background is anchored bottom-centre (33 = BOTTOM | HCENTER). Nested rectangles follow, each
 * inset and painted over the last; the innermost starts at (11, 13), where text rows begin.
 */
private static void drawFrame(Graphics graphics) {
ObrSW.app.assets.drawImage(graphics, (byte) 4, 64, 128, 33);
graphics.setColor(4605560);
graphics.fillRect(0, 0, 128, 15);
graphics.setColor(9245710);
graphics.fillRoundRect(1, 3, 126, 116, 5, 5);
graphics.setColor(13325397);
graphics.fillRoundRect(3, 5, 122, 112, 5, 5);
graphics.setColor(14994505);
graphics.drawRect(7, 9, 114, 102);
graphics.setColor(5707579);
graphics.fillRect(8, 10, 113, 101);
graphics.setColor(7221072);
graphics.fillRect(11, 13, 107, 95);
}
}

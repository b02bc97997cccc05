/*
 * Draws the game's menus, message boxes, labels and button bars onto a 128x128 screen, and plays
 * tone sounds through the Nokia Sound API. Images load lazily into a cache whose slots match
 * imagePaths by index, so every drawing method goes through drawImage. Text is wrapped and drawn
 * by ObrSW.game.font, and these methods set its fontIndex before each use. setMessage stores
 * wrapped lines that drawMessage later renders until clearMessage drops them. Sound state lives in
 * a static Sound plus currentSound, so playSound reloads only when the requested id differs.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AssetManager {
   /**
    * Id of the tone now held in sound, or -1 when none is loaded, which makes the next playSound
    * load again.
    */
   private byte currentSound = -1;
   private int lastMenuId = -1;
   private int menuWidth = 0;
   /**
    * Wrapped lines for the message box; null means drawMessage draws nothing.
    */
   public byte[][] menuLines;
   private static final int[] defaultMenu = new int[]{24, 25};
   public static int[] mainMenu = new int[]{24, 79, 98, 25};
   /**
    * Shared by all instances; the constructor resets it to the two-item defaultMenu, and
    * drawMenuItems uses it when type is 1.
    */
   public static int[] currentMenu;
   public static final String[] imagePaths = new String[]{"/chars_small.png", "/chars_big.png", "/chars_special.png", "/logo.png", "/menu.png", "/trophy.png", "/trophy_set.png", "/wheel.png", "/allItems.png", "/wheelItemsS.png", "/wheelItemsB.png", "/zoom.png", "/memoryBonus.png", "/slot_fruit_big.png", "/fruitscore.png", "/extra2.png", "/button_big.png", "/arrow.png", "/games.png"};
   /**
    * Cache indexed like imagePaths; a null slot is loaded on its next draw.
    */
   public Image[] images;
   public boolean soundEnabled;
   private static Sound sound;
   private static final byte[][] soundData = new byte[][]{{2, 74, 58, 68, -60, 12, 0, 51, 30, -106, 88, -78, 73, 100, 30, 101, -28, 30, -94, 79, 32, -76, -106, 121, 39, -112, 90, 14, 60, -126, -46, 81, -28, 30, 93, -28, 22, 113, -32, 16, -120, -12, -78, -59, -107, 18, 121, 5, -128, 17, -93, -46, -53, 22, 84, 85, -28, 22, 93, -28, 22, 85, -28, 22, 73, -28, 30, -109, -113, 32, -75, 18, 121, 5, -92, -53, -50, 60, -126, -50, 60, -126, -44, 73, -28, 22, 73, -28, 30, -109, -113, 32, -75, 18, -79, 10, 86, 73, 121, -112, -102, -115, 76, -124, -50, 76, -124, -46, 94, 100, 38, -93, 83, 33, 51, -109, 33, 52, -105, -103, 9, -88, -44, -56, 77, 39, 38, 66, 101, -26, 66, 102, -90, 66, 103, 38, 66, 101, -26, 0}, {2, 74, 58, 64, 4, 0, 9, 28, -126, 52, 49, 64, 0}, {2, 74, 58, 64, 4, 0, 9, 28, -126, 52, 49, 64, 0}, {2, 74, 58, 64, 4, 0, 9, 28, -126, 52, 49, 64, 0}, {2, 74, 58, 64, 4, 0, 9, 28, -126, 52, 49, 64, 0}, {2, 74, 58, 64, 4, 0, 35, 28, 90, -122, 40, 90, -124, 32, 66, -124, 104, 78, -92, 104, 66, 4, 40, -125, 112, 32, -62, 20, 73, 106, -128, 0}, {2, 74, 58, 64, 4, 0, 19, 40, 94, 4, 32, 70, 36, 40, 94, 4, 32, -125, 76, 0}, {2, 74, 58, 64, 4, 0, 11, 28, -125, 21, 73, 24, 0, 0}, {2, 74, 58, 64, 4, 0, 13, 28, -126, 112, 53, 4, -105, 104, 0}, {2, 74, 58, 64, 4, 0, 15, 28, -126, -107, 49, 83, 117, 73, 72, -128, 0}, {2, 74, 58, 68, -60, 4, 0, 31, 26, -106, 86, 38, -62, 20, 39, 66, 23, 47, 98, 19, 53, 98, 22, -82, -94, 114, 0}, {2, 74, 58, 64, 4, 0, 7, 24, -125, 21, 0}, {2, 74, 58, 64, 4, 0, 7, 32, -125, -108, 0}};

   public AssetManager() {
      currentMenu = defaultMenu;
      this.images = new Image[imagePaths.length];
   }

   public static String readAppProperty(String key) {
      try {
         // Any failure in the lookup yields null, the same as a missing key.
         return ObrSW.game.getAppProperty(key);
      } catch (Exception e) {
         return null;
      }
   }

   public final void unloadImage(byte index) {
      this.images[index] = null;
      System.gc();
   }

   public final void unloadImages() {
      // Starts at 3, so entries 0 to 2 stay loaded while all later images are released.
      for(byte index = 3; index < this.images.length; ++index) {
         this.images[index] = null;
      }

      System.gc();
   }

   public final void drawImage(Graphics graphics, byte id, int x, int y, int anchor) {
      // On a load failure the exception is swallowed, nothing is drawn and the slot stays null, so
      // the load is tried again on the next call.
      if (this.images[id] == null) {
         try {
            this.images[id] = Image.createImage(imagePaths[id]);
            graphics.drawImage(this.images[id], x, y, anchor);
         } catch (Exception e) {
         }
      } else {
         graphics.drawImage(this.images[id], x, y, anchor);
      }

   }

   public final void setMessage(int messageId, int textId, int width) {
      if (messageId != this.lastMenuId) {
         // The usable width is 10 pixels narrower than the box, leaving a margin inside the frame.
         this.menuLines = ObrSW.game.font.wrapTextById(textId, width - 10, 1);
         this.menuWidth = width;
      }

   }

   public final void drawMessage(Graphics graphics, int rightLabelId, int leftLabelId) {
      if (this.menuLines != null) {
         ObrSW.game.font.fontIndex = 1;
         int lineHeight = ObrSW.game.font.getLineHeight();
         // One extra line of height is added as padding; with 3 lines of 10 pixels this gives
         // 4*10-2 = 38, and top = 64-19 = 45 centres the box vertically.
         int boxHeight = (this.menuLines.length + 1) * lineHeight - 2;
         int top = 64 - (boxHeight >> 1);
         // Shift binds looser than subtraction, so this is (128-menuWidth-8)/2; for menuWidth 100
         // it gives 10, centring the 108-pixel outer frame.
         int left = 128 - this.menuWidth - 8 >> 1;
         // Three nested rectangles, each 2 pixels smaller on every side, form an outer border, a
         // black ring and the inner panel.
         graphics.setColor(14194760);
         graphics.fillRect(left, top - 4, this.menuWidth + 8, boxHeight + 4);
         graphics.setColor(0);
         graphics.fillRect(left + 2, top - 2, this.menuWidth + 4, boxHeight);
         graphics.setColor(11350070);
         graphics.fillRect(left + 4, top, this.menuWidth, boxHeight - 4);
         ObrSW.game.font.drawLines(graphics, this.menuLines, 65, top + 2, 17, 0);
         if (rightLabelId != -1) {
            // Anchor 40 is BOTTOM|RIGHT, putting this label in the bottom-right corner; anchor 36
            // below puts the other in the bottom-left.
            this.drawTextById(graphics, rightLabelId, 128, 128, 40);
         }

         if (leftLabelId != -1) {
            this.drawTextById(graphics, leftLabelId, 0, 128, 36);
         }

      }
   }

   public final void drawClippedImage(Graphics graphics, byte id, int x, int y, int width, int height, int offsetX, int offsetY, int anchor) {
      // Anchor bits follow Graphics: 1 is HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM; the position is
      // turned into a top-left corner before clipping.
      if ((anchor & 1) != 0) {
         x -= width >> 1;
      } else if ((anchor & 8) != 0) {
         x -= width;
      }

      if ((anchor & 2) != 0) {
         y -= height >> 1;
      } else if ((anchor & 32) != 0) {
         y -= height;
      }

      graphics.setClip(x, y, width, height);
      // Shifting the whole image by the offsets makes the clip window show the region that starts
      // at (offsetX, offsetY) in the image.
      this.drawImage(graphics, id, x - offsetX, y - offsetY, 20);
      // Restores a full-screen clip so later drawing is not cut to this window.
      graphics.setClip(0, 0, 128, 128);
   }

   public final void drawTextById(Graphics graphics, int textId, int x, int y, int anchor) {
      drawLabel(graphics, ObrSW.game.font.getText(textId), x, y, anchor);
   }

   private static void drawLabel(Graphics graphics, byte[] text, int x, int y, int anchor) {
      graphics.setClip(0, 0, 128, 128);
      // The label is a fixed 40x11 box, so the anchor adjustments use those sizes directly instead
      // of measuring the text.
      if ((anchor & 32) == 32) {
         y -= 11;
      }

      if ((anchor & 8) == 8) {
         x -= 40;
      }

      if ((anchor & 1) == 1) {
         x -= 20;
      }

      graphics.setColor(16759378);
      graphics.fillRect(x, y, 40, 11);
      graphics.setColor(11341906);
      graphics.fillRect(x + 1, y + 1, 38, 10);
      ObrSW.game.font.fontIndex = 0;
      // Anchor 17 is TOP|HCENTER, so the text is centred in the 40-pixel box.
      ObrSW.game.font.drawText(graphics, text, x + 20, y + 1, 17);
   }

   public final void drawTiledBar(Graphics graphics, int x, int y, int width, int anchor, byte row) {
      // Image 16 is a strip sheet of 15-pixel rows; row picks which strip shows through, via y -
      // 15*row.
      if ((anchor & 32) == 32) {
         y -= 15;
      }

      if ((anchor & 8) == 8) {
         x -= width;
      }

      if ((anchor & 1) != 0) {
         x -= width >> 1;
      }

      // Middle tiles first, then the left and right caps
      for(int tileX = x + 6; tileX + 12 < x + width - 6; tileX += 12) {
         graphics.setClip(tileX, y, 12, 15);
         this.drawImage(graphics, (byte)16, tileX - 6, y - 15 * row, 20);
      }

      graphics.setClip(x, y, 18, 15);
      this.drawImage(graphics, (byte)16, x, y - 15 * row, 20);
      graphics.setClip(x + width - 18, y, 19, 15);
      // Anchor 24 is TOP|RIGHT, so the image's right edge meets the bar's right edge and the right
      // cap covers the last pixels.
      this.drawImage(graphics, (byte)16, x + width, y - 15 * row, 24);
   }

   public final void drawMenu(Graphics graphics, byte type, int selected, int footerTextId) {
      // Passing -1 as background makes the framed panel always draw.
      this.drawMenuItems(graphics, type, selected, footerTextId, -1);
   }

   public final void drawMenuItems(Graphics graphics, byte type, int selected, int footerTextId, int background) {
      // Type 0 uses mainMenu with a height that leaves room for the title; type 1 uses 16 pixels
      // per item plus one, so two items give 48 and top = 58-24 = 34.
      int height = 80 + (ObrSW.game.font.getLineHeightAt(1) << 1);
      int[] items = mainMenu;
      if (type == 1) {
         items = currentMenu;
         height = (currentMenu.length + 1) * 16;
      }

      int top = 58 - (height >> 1);
      if (background == -1) {
         graphics.setColor(14194760);
         graphics.fillRect(8, top - 4, 112, height + 8);
         graphics.setColor(0);
         graphics.fillRect(10, top - 2, 108, height + 4);
         graphics.setColor(11350070);
         graphics.fillRect(12, top, 104, height);
      }

      ObrSW.game.font.fontIndex = 1;
      top += 4;
      if (type == 0) {
         // Only the type 0 menu has a title line, which moves the items down by one line height
         // plus 2.
         ObrSW.game.font.drawTextById(graphics, 80, 64, top, 17);
         top += ObrSW.game.font.getLineHeightAt(1) + 2;
      }

      int itemY = top;

      for(int index = 0; index < items.length; ++index) {
         byte row = 1;
         // The selected item uses strip row 0 of the bar image, the others row 1.
         if (index == selected) {
            row = 0;
         }

         this.drawTiledBar(graphics, 16, itemY, 72, 20, row);
         ObrSW.game.font.drawTextById(graphics, items[index], 22, itemY + 2, 20);
         itemY += 16;
      }

      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(3634983);
      // A small box at the right of the first row shows the sound setting, with its inner colour
      // chosen by soundEnabled.
      graphics.fillRect(92, top, 17, 14);
      if (this.soundEnabled) {
         graphics.setColor(65275);
      } else {
         graphics.setColor(4671290);
      }

      graphics.fillRect(95, top + 3, 11, 8);
      // The footer is wrapped to 96 pixels and drawn below the last item, only for type 0.
      if (footerTextId != -1 && type == 0) {
         ObrSW.game.font.fontIndex = 0;
         this.drawTextClipped(graphics, footerTextId, 16, itemY, 96, 0, 20, 0);
      }

   }

   public final void clearMessage() {
      this.menuLines = null;
      this.lastMenuId = -1;
      this.menuWidth = 0;
   }

   public static void drawWrappedText(Graphics graphics, byte[] text, int x, int y, int width, int fontIndex, int anchor, int lineSpacing) {
      byte[][] lines = ObrSW.game.font.wrapText(text, width, fontIndex);
      ObrSW.game.font.drawLines(graphics, lines, x, y, anchor, lineSpacing);
   }

   private void drawTextClipped(Graphics graphics, int textId, int x, int y, int width, int fontIndex, int anchor, int lineSpacing) {
      drawWrappedText(graphics, ObrSW.game.font.getText(textId), x, y, width, fontIndex, anchor, lineSpacing);
   }

   private void loadSound(byte id) {
      this.stopSound();

      try {
         // The same data is passed both to the constructor and to init with format 1; any failure
         // releases the partly built Sound and leaves currentSound at -1.
         sound = new Sound(soundData[id], 1);
         sound.init(soundData[id], 1);
         this.currentSound = id;
      } catch (Exception e) {
         this.currentSound = -1;
         if (sound != null) {
            sound.release();
         }
         sound = null;
      }

   }

   public final void stopSound() {
      try {
         if (sound != null) {
            // Stops only when in state 0, the playing state; the Sound is released either way, and
            // any exception still drops the reference.
            if (sound.getState() == 0) {
               sound.stop();
            }

            sound.release();
            sound = null;
         }
      } catch (Exception e) {
         sound = null;
      }

      this.currentSound = -1;
   }

   public final void playSound(byte id, boolean loop) {
      // Nothing plays if either mute flag is set or soundEnabled is false.
      if (!ObrSW.game.prefs.muted && !ObrSW.muted) {
         if (this.soundEnabled) {
            try {
               if (sound == null || this.currentSound != id) {
                  this.loadSound(id);
               }

               // With loop the argument 0 repeats the tone without end, otherwise it plays once;
               // if loading failed, the exception from the null sound is swallowed here.
               sound.play(loop ? 0 : 1);
            } catch (Exception e) {
            }
         }

      }
   }

   public final void resetSoundId() {
      // Forces the next playSound to reload even for the same id.
      this.currentSound = -1;
   }
}

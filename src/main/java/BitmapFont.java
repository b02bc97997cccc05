import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font renderer with support for multilingual text,
 * text wrapping and alignment.
 *
 * The font file contains:
 * - The list of languages and a set of built-in texts per language
 * - Several font images with per-glyph offsets
 */
public final class BitmapFont {

    /**
     * Language codes in the order stored in the font file.
     */
    StringBuffer fileLanguages = new StringBuffer();

    /**
     * Language codes in display order; taken from the Default-Languages
     * application property when it is set.
     */
    String languageChars = "";

    /**
     * Built-in encoded texts of every language.
     * Indexed as [language][textIndex][character].
     */
    public byte glyphData[][][];

    /**
     * Number of rows in each font image.
     */
    private byte rowCount[];

    /**
     * Texts of the loaded language file, indexed by text id.
     */
    private byte pageData[][] = null;

    /**
     * The actual image sheets for font rendering.
     */
    public Image fontImages[];

    /**
     * Number of languages in the font file.
     */
    private byte languageCount;

    /**
     * Row height of each font image.
     */
    private byte glyphHeights[];

    /**
     * Per-font spacing value read from the font file.
     */
    private byte spacing[];

    /**
     * Per-font value read from the font file.
     */
    private byte extraGap[];

    /**
     * Horizontal gap between glyphs for each font.
     */
    private byte letterSpacing[];

    /**
     * X coordinate offsets for glyphs inside the font image.
     */
    private short glyphOffsets[][];

    /**
     * Current active font index used for rendering.
     */
    public int currentFont;

    /**
     * Row of the font image used when drawing.
     */
    public int lineShift;

    /**
     * Number of built-in texts per language.
     */
    private byte variantCount;

    /**
     * Loads a font from a binary resource containing language texts and font images.
     *
     * @param resourcePath Path to the font resource file.
     */
    BitmapFont(String resourcePath) {
        // Any read or decode failure stops loading here. Later fields then stay null or 0, and the
        // exception is swallowed.
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePath));

            // Header: language codes
            languageCount = in.readByte();
            // An application property can reorder the languages. Without it the file order is
            // used.
            languageChars =
                    ObrSW.instance.getAppProperty("Default-Languages");

            for (int i = 0; i < languageCount; i++) {
                fileLanguages.append((char) in.readByte());
            }

            if (languageChars == null || languageChars.equals("")) {
                languageChars = fileLanguages.toString();
            }

            // Build index mapping
            int[] indexMap = new int[fileLanguages.length()];
            int maxIndex = fileLanguages.length();

            // Maps each file position to a display position. Codes missing from the property are
            // placed from the end backwards. For example, file "EDF" with property "DE" maps E to
            // 1, D to 0 and F to 2.
            for (int i = 0; i < indexMap.length; i++) {
                int idx = languageChars.indexOf(fileLanguages.charAt(i));
                if (idx < 0) {
                    idx = --maxIndex;
                }
                indexMap[i] = idx;
            }

            // Built-in texts
            variantCount = in.readByte();
            glyphData = new byte[languageCount][variantCount][];
            short sizes[][] = new short[languageCount][variantCount];

            for (int i = 0; i < sizes.length; i++) {
                for (int j = 0; j < sizes[i].length; j++) {
                    // Sizes and texts are stored by display index, so glyphData is in display
                    // order.
                    sizes[indexMap[i]][j] = in.readShort();
                }
            }

            for (int i = 0; i < sizes.length; i++) {
                for (int j = 0; j < sizes[i].length; j++) {
                    glyphData[indexMap[i]][j] = new byte[sizes[indexMap[i]][j]];
                    in.readFully(glyphData[indexMap[i]][j]);
                }
            }

            // Font images
            byte imageCount = in.readByte();
            byte glyphCount = in.readByte();

            fontImages = new Image[imageCount];
            rowCount = new byte[imageCount];
            spacing = new byte[imageCount];
            glyphHeights = new byte[imageCount];
            extraGap = new byte[imageCount];
            letterSpacing = new byte[imageCount];
            glyphOffsets = new short[imageCount][];

            for (int i = 0; i < imageCount; i++) {
                byte buffer[] = new byte[in.readShort()];
                in.readFully(buffer);

                fontImages[i] = Image.createImage(buffer, 0, buffer.length);

                rowCount[i] = in.readByte();
                // Row height is the image height divided by the row count. For example 60 / 3 =
                // 20.
                glyphHeights[i] = (byte) (fontImages[i].getHeight() / rowCount[i]);

                spacing[i] = in.readByte();
                extraGap[i] = in.readByte();
                letterSpacing[i] = in.readByte();

                // There are glyphCount + 2 offsets. A glyph's width is the next offset minus its
                // own.
                glyphOffsets[i] = new short[glyphCount + 2];

                for (int j = 0; j < glyphOffsets[i].length; j++) {
                    glyphOffsets[i][j] = in.readShort();
                }
            }

            in.close();

            currentFont = 0;
            lineShift = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Loads a language file and splits it into separate strings.
     *
     * @param pageIndex Index of the language to load.
     */
    public final void loadPage(int pageIndex) {
        try {
            DataInputStream in = new DataInputStream(
                    ObrSW.instance.getClass().getResourceAsStream("/" + languageChars.charAt(pageIndex)));

            int size = in.readShort();
            // A language file holds exactly 99 texts, preceded by a table of 99 two-byte offsets
            // (198 bytes). The last text ends at size - 198.
            pageData = new byte[99][];

            int offsets[] = new int[99];

            for (int i = 0; i < 99; i++) {
                // Offsets are little-endian, unlike the big-endian size read through readShort.
                int lsb = in.read();
                int msb = in.read();
                offsets[i] = lsb | (msb << 8);
            }

            for (int i = 0; i < 99; i++) {
                int begin = offsets[i];
                int end = i < 98 ? offsets[i + 1] : size - 198;

                pageData[i] = new byte[end - begin];
                in.readFully(pageData[i]);
            }

            in.close();

            for (int i = 0; i < 99; i++) {
                // Reports through the catch below; pageData is still replaced, whatever its state.
                if (pageData[i] == null) {
                    throw new Exception("exp " + i);
                }
            }

        } catch (Exception e) {
            System.out.println("EXP LOAD " + e);
        }
    }

    public final byte[] getGlyphData(int charIndex, int variantIndex) {
        return glyphData[charIndex][variantIndex];
    }

    /**
     * Returns the pixel width of a text string with spacing applied.
     */
    public final int measureWidth(byte text[]) {
        int width = 0;

        for (int i = 0; i < text.length; i++) {
            // Adds the spacing after every glyph, then removes the final one. Empty text therefore
            // measures -letterSpacing.
            width += glyphWidth(text[i]) + letterSpacing[currentFont];
        }

        return width - letterSpacing[currentFont];
    }

    /**
     * Calculates the width of a single glyph.
     */
    private int glyphWidth(int charIndex) {
        // Codes below 5 have no width. Code 5 (space) maps to offset slot 0.
        if (charIndex >= 5) {
            return glyphOffsets[currentFont][charIndex - 5 + 1] -
                    glyphOffsets[currentFont][charIndex - 5];
        }
        return 0;
    }

    /**
     * Returns the current font's row height.
     */
    public final int getCurrentHeight() {
        return glyphHeights[currentFont];
    }

    /**
     * Returns the height of any font index.
     */
    public final int getFontHeight(int index) {
        return glyphHeights[index];
    }

    /**
     * Returns the spacing value for a font index.
     */
    public final int getSpacing(int index) {
        return spacing[index];
    }

    /**
     * Wraps a string based on index then returns the resulting lines.
     */
    public final byte[][] wrapLines(int index, int width, int font) {
        // The index selects a text of the loaded language file.
        return wrapText(pageData[index], width, font);
    }

    /**
     * Retrieves a loaded text, or empty text when the index is -1 or nothing is loaded.
     */
    public final byte[] getPage(int index) {
        if (index != -1 && pageData != null) {
            return pageData[index];
        }
        return encodeText("");
    }

    /**
     * Wraps text to a maximum width. Handles spaces, line breaks, and custom delimiters.
     */
    public final byte[][] wrapText(byte src[], int maxWidth, int font) {
        byte[][] result;
        // This also leaves currentFont set to the given font for later drawing.
        currentFont = font;

        Vector lines = new Vector<>();

        for (int i = 0, start = 0; i < src.length; i = start) {
            int width = 0;
            int lastSpace = -1;

            // Collects glyphs until the width is reached, a line break (70) is found or the text
            // ends. The position of the last space (5) is remembered.
            while (width < maxWidth && start < src.length && src[start] != 70) {
                width += glyphWidth(src[start]) + letterSpacing[currentFont];

                if (src[start] == 5) {
                    lastSpace = start;
                }

                start++;
            }

            // A break at the start of a line yields an empty line, and the break is consumed.
            if (i == start) {
                lines.addElement(new byte[0]);
                start++;
            } else {
                // A line that overflows, or ends exactly full in the middle of a word, is cut back
                // to its last space when one exists.
                boolean spaceFix =
                        width > maxWidth ||
                                (width == maxWidth && start <= src.length - 1 &&
                                        src[start] != 5 && src[start - 1] != 5);

                if (spaceFix && lastSpace >= 0) {
                    start = lastSpace;
                }

                byte line[] = new byte[start - i];
                System.arraycopy(src, i, line, 0, start - i);
                lines.addElement(line);

                // A space or break at the cut, or right after it, is skipped so the next line does
                // not begin with it.
                if (start < src.length &&
                        (src[start] == 70 || src[start] == 5)) {
                    start++;
                } else if (start < src.length - 1 &&
                        (src[start + 1] == 70 || src[start + 1] == 5)) {
                    start += 2;
                }
            }
        }

        result = new byte[lines.size()][];

        for (int i = 0; i < result.length; i++) {
            result[i] = (byte[]) lines.elementAt(i);
        }

        return result;
    }

    /**
     * Joins two byte arrays with a delimiter.
     */
    public static byte[] appendByte(byte src[], byte tail[], byte delim) {
        byte result[] = new byte[src.length + tail.length + 1];

        int i = 0, j = 0;

        for (i = 0; i < src.length; i++) {
            result[i] = src[i];
        }

        result[i++] = delim;

        for (j = 0; j < tail.length; j++, i++) {
            result[i] = tail[j];
        }

        return result;
    }

    /**
     * Draws multiple lines of text with spacing or vertical centering.
     */
    public final int drawLines(Graphics g, byte src[][], int x, int y, int align, int spacingAdd) {
        if ((align & Graphics.VCENTER) == Graphics.VCENTER) {
            align &= ~Graphics.VCENTER;
            // Moves up by half the block height. An odd line count moves up another half row.
            y -= ((glyphHeights[currentFont] + spacingAdd) * (src.length >> 1));

            if (src.length % 2 != 0) {
                y -= (glyphHeights[currentFont] + spacingAdd) >> 1;
            }
        }

        if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) {
            align &= ~Graphics.BOTTOM;
            y -= ((glyphHeights[currentFont] + spacingAdd) * src.length);
        }

        for (int i = 0; i < src.length; i++) {
            drawText(g, src[i], x, y, align);
            y += glyphHeights[currentFont] + spacingAdd;
        }

        return y;
    }

    /**
     * Draws a pre-loaded page directly.
     */
    public final void drawPage(Graphics gfx, int index, int x, int y, int align) {
        drawText(gfx, pageData[index], x, y, align);
    }

    /**
     * Draws a single string using the current font.
     */
    public final void drawText(Graphics g, byte textData[], int textX, int textY, int alignment) {
        // The caller's clip is saved, because each glyph sets its own clip.
        int clipH = g.getClipHeight();
        int clipW = g.getClipWidth();
        int clipX = g.getClipX();
        int clipY = g.getClipY();

        int cursorX = textX;

        if ((alignment & Graphics.RIGHT) == Graphics.RIGHT) {
            cursorX -= measureWidth(textData);
        } else if ((alignment & Graphics.HCENTER) == Graphics.HCENTER) {
            cursorX -= measureWidth(textData) >> 1;
        }

        if ((alignment & Graphics.VCENTER) == Graphics.VCENTER) {
            textY -= getCurrentHeight() >> 1;
        } else if ((alignment & Graphics.BOTTOM) == Graphics.BOTTOM) {
            textY -= getCurrentHeight();
        }

        int glyphIndex = 0;

        for (int i = 0; i < textData.length; i++) {
            int w = glyphWidth(textData[i]);

            if (textData[i] >= 5) {
                // Glyphs entirely left of 0 or right of the canvas are skipped, but the cursor
                // still advances.
                if (cursorX > -w && cursorX < GameView.CANVAS_WIDTH) {

                    g.setClip(cursorX, textY, w, glyphHeights[currentFont]);

                    // The glyph's offset moves the sheet so the glyph falls inside the clip.
                    // lineShift selects a row of the sheet.
                    g.drawImage(
                            fontImages[currentFont],
                            cursorX - glyphOffsets[currentFont][textData[i] - 5],
                            textY - lineShift * glyphHeights[currentFont],
                            Graphics.TOP | Graphics.LEFT
                    );
                }
            }

            cursorX += w + letterSpacing[currentFont];
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Converts raw text into an encoded character stream used by the font.
     */
    public static byte[] encodeText(String text) {
        // Uppercase ASCII is shifted into glyph codes. For example 'A' (65) becomes 38 and '0'
        // (48) becomes 21. Space becomes 5, and '|' or newline becomes 70. A carriage return and
        // newline pair becomes 5 and 70.
        byte result[] = text.toUpperCase().getBytes();

        for (int i = 0; i < result.length; i++) {
            if (result[i] == 32) {
                result[i] = 5;  // space
            } else if (result[i] == 124 || result[i] == 10) {
                result[i] = 70; // line break
            } else if (result[i] == 13 && i + 1 < result.length && result[i + 1] == 10) {
                result[i] = 5;
                result[++i] = 70;
            } else {
                result[i] = (byte) (result[i] < 97
                        ? result[i] - 27
                        : result[i] - 54);
            }
        }

        return result;
    }

    /**
     * Returns the built-in text 4 of every language, in display order.
     */
    public final byte[][] getAllPages() {
        // One entry per language in display order. The length of this array is used as the
        // language count.
        byte result[][] = new byte[languageChars.length()][];

        for (int i = 0; i < languageChars.length(); i++) {
            result[i] = getGlyphData(i, 4);
        }

        return result;
    }
}

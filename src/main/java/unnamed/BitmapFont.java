/*
 * Renders text in a proportional bitmap font cut from one atlas image. load reads 128 glyph widths
 * from a ".chw" resource, places the glyphs left to right in rows across the atlas width to get
 * each one's source offset, and takes the row height from the atlas height. Entry i of the width
 * table serves character code i+32, and codes outside the table count as 4 pixels. drawText and
 * drawWrappedText both draw through drawLine, which uses clip-and-offset drawing, while wrapText
 * only splits text into an array of lines.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Pixel height of one glyph row, set by load from the atlas height.
     */
    private int lineHeight;
    /**
     * Source offsets of each glyph in the atlas, indexed like charWidths; charY holds a row number
     * until load's second loop turns it into pixels.
     */
    private short[] charX;
    private short[] charY;
    /**
     * Advance widths read as raw signed bytes; entry i is used for character code i+32.
     */
    private byte[] charWidths;
    private Image image;
    private int baseline;
    /**
     * Vertical step between wrapped lines: the glyph height plus the gap given to load, e.g. 12 +
     * 2 = 14.
     */
    public int lineSpacing;

    /**
     * Must run before any measuring or drawing, since every other method reads charWidths. Any
     * exception, such as a missing or short resource, is printed and swallowed, so the caller sees
     * no error and the fields set up to that point stay as they are.
     */
    public final void load(String base, Image atlas, int lineGap) {
        try {
            this.charWidths = new byte[128];
            // The resource name is the base plus ".chw", and it needs at least 128 bytes or
            // readFully throws.
            InputStream metricsStream = this.getClass().getResourceAsStream(new StringBuffer().append(base).append(".chw").toString());
            new DataInputStream(metricsStream).readFully(this.charWidths);
            metricsStream.close();
            this.image = atlas;
            this.charX = new short[128];
            this.charY = new short[128];
            int atlasWidth = this.image.getWidth();
            int currentX = 0;
            int currentY = 0;
            for (int i = 0; i < 128; ++i) {
                int glyphWidth = this.charWidths[i];
                // A glyph that would pass the atlas edge starts a new row: with a 100-pixel atlas,
                // x at 95 and width 8, it goes to x 0 of the next row.
                if (currentX + glyphWidth > atlasWidth) {
                    currentX = 0;
                    ++currentY;
                }
                this.charX[i] = (short) currentX;
                this.charY[i] = (short) currentY;
                // The cursor moves by each width, so a zero-width entry takes no atlas space.
                currentX += glyphWidth;
            }
            // Glyph height is the atlas height shared among the rows used.
            this.lineHeight = this.image.getHeight() / (currentY + 1);
            // convert row numbers to pixel offsets
            for (int i = 0; i < 128; ++i) {
                this.charY[i] *= this.lineHeight;
            }
            this.baseline = this.lineHeight;
            this.lineSpacing = this.baseline + lineGap;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void drawText(Graphics gfx, String text, int x, int y, int anchor) {
        this.drawLine(gfx, text, x, y, anchor);
    }

    // Lines break at '^' or once wider than 180 pixels and are drawn centred; x, anchor and maxWidth are not used.
    public final void drawWrappedText(Graphics gfx, String text, int x, int y, int anchor, int maxWidth) {
        boolean done = false;
        // Each pass draws one line and cuts it off the front of text; the loop ends when no break
        // point is found and the remainder is drawn.
        while (!done) {
            int currentWidth = 0;
            int searchIndex = 0;
            // Stays 0 when the rest fits in 180 pixels with no '^', which makes the pass below
            // draw everything and return.
            int breakPoint = 0;
            int lastSpace = -1;
            int textLength = text.length();
            while (searchIndex < textLength) {
                char ch;
                // A '^' forces a break; breakPoint points past it so the caret can be trimmed off
                // below.
                if ((ch = text.charAt(searchIndex)) == '^') {
                    breakPoint = searchIndex + 1;
                    break;
                }
                if (ch == ' ') {
                    lastSpace = searchIndex;
                }
                int baseChar = ch - 32;
                // Unlike measureText, a zero-width entry counts as 0 here; only codes outside the
                // table get 4.
                int charWidth = (baseChar >= 0 && baseChar < this.charWidths.length) ? this.charWidths[baseChar] : 4;
                if ((currentWidth += charWidth) > 180) {
                    // Backs up to the last space so a word is not split: for "ab cd" overflowing
                    // at index 4, the break moves to index 2 and the line is "ab". With no space
                    // the overflowing character starts the next line.
                    if (lastSpace >= 0) {
                        searchIndex = lastSpace;
                    }
                    int breakIndex = searchIndex + 1;
                    breakPoint = searchIndex;
                    // keep trailing punctuation on the current line
                    while (breakIndex < textLength) {
                        int pos = 0;
                        char puncChar = text.charAt(breakIndex);
                        boolean isPunct = false;
                        while (pos < MenuScreen3.punctuationChars.length) {
                            if (puncChar == MenuScreen3.punctuationChars[pos]) {
                                isPunct = true;
                                ++breakIndex;
                                break;
                            }
                            ++pos;
                        }
                        if (!isPunct) {
                            // If nothing was pulled in, breakPoint stays at the break character.
                            breakPoint = breakIndex > searchIndex + 1 ? breakIndex : searchIndex;
                            break;
                        }
                    }
                    // When punctuation runs to the end of the text, the line takes all of it.
                    if (breakIndex == textLength) {
                        breakPoint = breakIndex > searchIndex + 1 ? breakIndex : searchIndex;
                    }
                    break;
                }
                ++searchIndex;
            }
            if (breakPoint == 0) {
                // Every line is drawn centred on x 120 (anchor bit 2) at the current y.
                this.drawLine(gfx, text, 120, y, 2);
                return;
            }
            String lineStr;
            // A line ended by '^' drops the caret.
            if (text.charAt(breakPoint - 1) == '^') {
                lineStr = text.substring(0, breakPoint - 1);
            } else {
                lineStr = text.substring(0, breakPoint);
            }
            this.drawLine(gfx, lineStr, 120, y, 2);
            // Text resumes at breakPoint, so a break at a space leaves that space leading the next
            // line.
            text = text.substring(breakPoint, text.length());
            y += this.lineSpacing;
        }

    }

    /**
     * Runs the same line-breaking rules twice: the first loop counts lines to size the array, the
     * second fills it, so the two loops must stay in step or lines are lost or the array
     * overflows. A line ends at '^', which is dropped, or when the text from the line start
     * measures wider than maxWidth; then it ends after the last space in the line, or before the
     * overflowing character if there is none, plus any punctuation that follows. Counting stops at
     * 100 lines.
     */
    public static String[] wrapText(String text, BitmapFont font, int maxWidth, int maxLines, int reserved) {
        boolean countComplete = true;
        int totalLen = text.length();
        int count = 0;
        int endIndex = 0;
        int pos = 0;
        int lastBreak = -1;
        while (pos < totalLen) {
            // At the 100-line cap the rest of the text is left out, tail included.
            if (count >= 100) {
                countComplete = false;
                break;
            }
            char ch;
            if ((ch = text.charAt(pos)) == '^') {
                count++;
                pos++;
                endIndex = pos;
                continue;
            }
            if (ch == ' ') {
                lastBreak = pos;
            }
            // Each growing prefix of the current line is measured again, so the cost rises with
            // the square of the line length.
            String sub = text.substring(endIndex, pos + 1);
            if (font.measureText(sub) > maxWidth) {
                // For "hello world" from index 0, overflowing at 8 with the last space at 5, the
                // line ends at 5 and keeps its trailing space; a space before endIndex belongs to
                // an earlier line and is ignored.
                int breakAt = lastBreak < endIndex ? pos - 1 : lastBreak;
                pos = breakAt + 1;
                // Walks forward over punctuation; the first other character leaves breakAt just
                // before it.
                while (pos < totalLen) {
                    int i = 0;
                    char nextChar = text.charAt(pos);
                    boolean found = false;
                    while (i < MenuScreen3.punctuationChars.length) {
                        if (nextChar == MenuScreen3.punctuationChars[i]) {
                            found = true;
                            pos++;
                            break;
                        }
                        i++;
                    }
                    if (!found) {
                        breakAt = pos - 1;
                        break;
                    }
                }
                // Punctuation ran to the end of the text, so this line takes all of it.
                if (pos == totalLen) {
                    breakAt = pos - 1;
                }
                count++;
                pos = breakAt + 1;
                endIndex = pos;
            } else {
                pos++;
            }
        }

        // Tail check
        if (endIndex < totalLen) {
            if (countComplete) {
                count++;
            }
        }

        // Allocate result array
        String[] result = new String[count];
        pos = 0;
        endIndex = 0;
        int resultIdx = 0;
        boolean fillComplete = true;
        lastBreak = -1;

        while (pos < totalLen) {
            if (resultIdx >= 100) {
                fillComplete = false;
                break;
            }
            char ch;
            if ((ch = text.charAt(pos)) == '^') {
                // The caret itself is left out of both lines.
                result[resultIdx] = text.substring(endIndex, pos);
                pos++;
                endIndex = pos;
                resultIdx++;
                continue;
            }
            if (ch == ' ') {
                lastBreak = pos;
            }
            String sub = text.substring(endIndex, pos + 1);
            if (font.measureText(sub) > maxWidth) {
                int breakAt = lastBreak < endIndex ? pos - 1 : lastBreak;
                pos = breakAt + 1;
                while (pos < totalLen) {
                    int i = 0;
                    char nextChar = text.charAt(pos);
                    boolean found = false;
                    while (i < MenuScreen3.punctuationChars.length) {
                        if (nextChar == MenuScreen3.punctuationChars[i]) {
                            found = true;
                            pos++;
                            break;
                        }
                        i++;
                    }
                    if (!found) {
                        breakAt = pos - 1;
                        break;
                    }
                }
                if (pos == totalLen) {
                    breakAt = pos - 1;
                }
                // The end index is exclusive, so the line includes breakAt itself.
                result[resultIdx] = text.substring(endIndex, breakAt + 1);
                pos = breakAt + 1;
                endIndex = pos;
                resultIdx++;
            } else {
                pos++;
            }
        }

        if (endIndex < totalLen) {
            if (fillComplete) {
                result[resultIdx] = text.substring(endIndex, totalLen);
            }
        }

        return result;
    }

    /**
     * Sums advance widths, using 4 pixels for codes outside the table or with zero width; an empty
     * string gives 0.
     */
    public final int measureText(String text) {
        int totalWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            int offset;
            if ((offset = text.charAt(i) - 32) < 0 || offset >= this.charWidths.length || this.charWidths[offset] == 0) {
                totalWidth += 4;
            } else {
                totalWidth += this.charWidths[offset];
            }
        }
        return totalWidth;
    }

    /**
     * Anchor bit 2 centres the text on x, otherwise bit 4 right-aligns it at x, and with neither x
     * is the left edge; y is the top. Glyphs with no entry or zero width are skipped but still
     * advance 4 pixels.
     */
    private void drawLine(Graphics g, String text, int x, int y, int anchor) {
        int offset;
        int glyphWidth;
        int textLen = text.length();
        if ((anchor & 2) != 0) {
            x -= this.measureText(text) >> 1;
        } else if ((anchor & 4) != 0) {
            x -= this.measureText(text);
        }
        for (int i = 0; i < textLen; ++i, x += glyphWidth) {
            if ((offset = text.charAt(i) - 32) < 0 || offset >= this.charWidths.length || (glyphWidth = this.charWidths[offset]) == 0) {
                glyphWidth = 4;
            } else {
                // Clips to the glyph cell and draws the whole atlas offset so only that glyph
                // shows through, drawn one pixel lower. The clip height of lineHeight+1 covers
                // that shift.
                g.setClip(x, y, glyphWidth, this.lineHeight + 1);
                g.drawImage(this.image, x - this.charX[offset], y - this.charY[offset] + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Resets the clip to the full 240x320 screen, so any clip the caller had set is gone
        // afterwards.
        g.setClip(0, 0, 240, 320);
    }
}

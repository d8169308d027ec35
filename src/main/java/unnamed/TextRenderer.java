/*
 * Draws text on an MIDP Graphics using monospace fonts. Each renderer holds a font, its line
 * spacing, a fill color and an outline color, set through setFont and setColors; the constructor
 * picks the small font in white with a black outline. drawOutlinedString and drawWrappedString
 * draw text directly. splitLines returns wrapped lines as an array. Both wrapping methods end a
 * line at a '^' marker or where the text grows too wide, then pull any following characters from
 * MainMenuScreen.punctuationChars onto that line.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
	public static final Font boldFont;
	public static final Font plainFont;
	private static Font smallFont;
	private int color;
	private Font font;
	private int fontHeight;
	private int lineSpacing;
	private int outlineColor;

	static {
		smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	public TextRenderer() {
		this.setFont(smallFont, 1);
		this.setColors(16777215, 0);
	}

	public final void setFont(Font font, int alignment) {
		this.font = font;
		this.fontHeight = font.getHeight();
		// One spare pixel separates consecutive lines.
		this.lineSpacing = this.fontHeight + 1;
	}

	public final int getLineSpacing() {
		return this.lineSpacing;
	}

	public final int textWidth(String text) {
		return this.font.stringWidth(text);
	}

	public final void setColors(int color, int outlineColor) {
		this.color = color;
		this.outlineColor = outlineColor;
	}

	public final void drawOutlinedString(Graphics g, String text, int x, int y, int align) {
		g.setFont(this.font);
		// The four copies offset by one pixel form the outline. The fill color is drawn last so it
		// sits on top of them.
		g.setColor(this.outlineColor);

		g.drawString(text, (x - 1), y, align);
		g.drawString(text, (x + 1), y, align);
		g.drawString(text, x, (y - 1), align);
		g.drawString(text, x, (y + 1), align);

		g.setColor(this.color);
		g.drawString(text, x, y, align);
	}

	public final void drawWrappedString(Graphics g, String text, int x, int y, int alignment,
			int secondAlignment) {
		g.setFont(this.font);
		g.setColor(this.color);

		while (true) {
			// Lines wrap once the summed character widths exceed 132 pixels.
			int maxWidth = 132;
			int lineWidth = 0;
			int length = text.length();
			int lastSpace = -1;
			int index = 0;
			int breakIndex;

			// Find where the current line ends: after a '^' marker, or near the last space once the line is too wide
			while (true) {
				if (index >= length) {
					// A breakIndex of 0 means the rest fits. A break computed at position 0 ends
					// the outer loop the same way, drawing the remainder whole.
					breakIndex = 0;
					break;
				}

				char ch;
				if ((ch = text.charAt(index)) == '^') {
					breakIndex = index + 1;
					break;
				}

				if (ch == 32) {
					lastSpace = index;
				}

				lineWidth += this.font.charWidth(ch);
				if (lineWidth > maxWidth) {
					if (lastSpace >= 0) {
						// Falls back to the last space. When no punctuation follows, that space
						// starts the next line.
						index = lastSpace;
					}

					// Move the break point past any punctuation that follows it
					int next = index + 1;
					while (next < length) {
						int punctIdx = 0;
						char nextChar = text.charAt(next);

						for (; punctIdx < MainMenuScreen.punctuationChars.length; ++punctIdx) {
							if (nextChar == MainMenuScreen.punctuationChars[punctIdx]) {
								++next;
								break;
							}
						}

						if (punctIdx == MainMenuScreen.punctuationChars.length) {
							// Moves the break only if at least one punctuation character was
							// skipped. For example, with a space at 5 and punctuation at 6 and 7,
							// next reaches 8 and the line becomes text[0..8).
							index = next > index + 1 ? next : index;
							break;
						}
					}

					// If punctuation runs to the end of the text, the whole tail joins this line.
					if (next == length) {
						index = next > index + 1 ? next : index;
					}

					breakIndex = index;
					break;
				}

				++index;
			}

			if (breakIndex == 0) {
				g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
				return;
			}

			String line;
			// The '^' marker is consumed but not drawn.
			if (text.charAt(breakIndex - 1) == '^') {
				line = text.substring(0, breakIndex - 1);
			} else {
				line = text.substring(0, breakIndex);
			}

			g.drawString(line, x, y, Graphics.TOP | Graphics.HCENTER);
			text = text.substring(breakIndex, text.length());
			y += this.lineSpacing;
		}
	}

	/**
	 * Runs the same scan twice: once to count lines and size the array, once to fill it. The two
	 * passes must make identical decisions. Each pass stops at 100 lines. Width is measured on the
	 * substring from the line start through the current character.
	 */
	public static String[] splitLines(String text, TextRenderer renderer, int maxWidth,
			int secondAlignment, int thirdAlignment) {
		int length = text.length();
		int lineStart = 0;
		int pos = 0;
		int lineCount = 0;
		int complete = 1;

		// First pass: count the lines
		while (pos < length) {
			if (lineCount >= 100) {
				complete = 0;
				break;
			}

			char ch;
			if ((ch = text.charAt(pos)) == '^') {
				pos = lineStart = pos + 1;
				++lineCount;
				continue;
			}

			if (renderer.textWidth(text.substring(lineStart, pos + 1)) > maxWidth) {
				// Steps back so the line ends just before the character that overflowed. For
				// example, if characters 0 to 9 fit and character 10 does not, the line is
				// [lineStart, 10) plus any punctuation pulled in after it.
				--pos;
				int next = pos + 1;

				while (next < length) {
					int punctIdx = 0;
					ch = text.charAt(next);

					for (; punctIdx < MainMenuScreen.punctuationChars.length; ++punctIdx) {
						if (ch == MainMenuScreen.punctuationChars[punctIdx]) {
							++next;
							break;
						}
					}

					if (punctIdx == MainMenuScreen.punctuationChars.length) {
						pos = next - 1;
						break;
					}
				}

				if (next == length) {
					pos = next - 1;
				}

				pos = lineStart = pos + 1;
				++lineCount;
				continue;
			}

			++pos;
		}

		// Text left after the last break becomes a final line unless the 100-line cap stopped
		// counting. A '^' at the very end adds no empty line.
		if (lineStart < length && complete != 0) {
			++lineCount;
		}

		String[] lines = new String[lineCount];

		// Second pass: fill in the lines
		int start = 0;
		int index = 0;
		int lineIndex = 0;
		int finished = 1;

		while (index < length) {
			if (lineIndex >= 100) {
				finished = 0;
				break;
			}

			char ch;
			if ((ch = text.charAt(index)) == '^') {
				lines[lineIndex] = text.substring(start, index);
				index = start = index + 1;
				++lineIndex;
				continue;
			}

			if (renderer.textWidth(text.substring(start, index + 1)) > maxWidth) {
				--index;
				int next = index + 1;

				while (next < length) {
					int punctIdx = 0;
					ch = text.charAt(next);

					for (; punctIdx < MainMenuScreen.punctuationChars.length; ++punctIdx) {
						if (ch == MainMenuScreen.punctuationChars[punctIdx]) {
							++next;
							break;
						}
					}

					if (punctIdx == MainMenuScreen.punctuationChars.length) {
						index = next - 1;
						break;
					}
				}

				if (next == length) {
					index = next - 1;
				}

				lines[lineIndex] = text.substring(start, index + 1);
				index = start = index + 1;
				++lineIndex;
				continue;
			}

			++index;
		}

		// Mirrors the final-line rule of the counting pass so the last array slot is filled
		// exactly when it was counted.
		if (start < length && finished != 0) {
			lines[lineIndex] = text.substring(start, length);
		}

		return lines;
	}
}

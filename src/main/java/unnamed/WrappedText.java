/*
 * Breaks a string into lines that fit a pixel width in a given BitmapFont and paints them top to
 * bottom, skipping lines outside the clip. wrap stores the lines and sets height to the line count
 * times the font height. layout rewraps with a new width.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class WrappedText extends Widget {
	private BitmapFont font;
	String[] lines;
	/**
	 * -1 means no fill; paint fills only for values above 0.
	 */
	private int backgroundColor = -1;
	public int align = 0;

	public WrappedText(String text, int width, BitmapFont font) {
		this.width = width;
		this.font = font;
		this.wrap(text);
	}

	public final void release() {
		this.lines = null;
	}

	public final synchronized void layout(int width, String text) {
		this.width = width;
		this.wrap(text);
	}

	/**
	 * Greedy wrap: a line breaks at a newline or when the next character would bring its width to
	 * the limit, so a line's width stays below the limit; carriage returns are dropped.
	 */
	private synchronized void wrap(String text) {
		int limit = this.width;
		BitmapFont font = this.font;
		StringBuffer line = new StringBuffer("");
		Vector wrapped = new Vector();
		int lineWidth = 0;
		int lastSpace = -1;

		int index;
		for(index = 0; index < text.length(); ++index) {
			boolean keepChar = true;
			char ch = text.charAt(index);
			int charWidth = 0;
			if(ch == 32) {
				lastSpace = index;
				charWidth = font.charWidth(ch);
			} else if(ch == 13) {
				continue;
			}

			if(ch == 10 || lineWidth + (charWidth = font.charWidth(ch)) >= limit) {
				// on overflow, cut the line back to the last space and restart from there
				if(lastSpace != -1 && ch != 10) {
					line.delete(line.length() - (index - lastSpace), line.length());
					index = lastSpace;
					ch = text.charAt(lastSpace);
					charWidth = font.charWidth(ch);
				}

				wrapped.addElement(line.toString());
				line.delete(0, line.length());
				lineWidth = 0;
				// The breaking newline or space is not carried to the next line, while any other
				// overflowing character begins it.
				if(ch == 10 || ch == 32) {
					keepChar = false;
				}

				lastSpace = -1;
			}

			if(keepChar) {
				lineWidth += charWidth;
				line.append(ch);
			}
		}

		// Keeps the trailing partial line; empty text yields no lines and height 0.
		if(line.length() > 0) {
			wrapped.addElement(line.toString());
		}

		String[] result = new String[wrapped.size()];

		for(index = 0; index < wrapped.size(); ++index) {
			result[index] = (String)wrapped.elementAt(index);
		}

		this.lines = result;
		this.height = this.font.charHeight * this.lines.length;
	}

	public synchronized void paint(Graphics g) {
		if(this.backgroundColor > 0) {
			g.setColor(this.backgroundColor);
			g.fillRect(0, 0, this.width, this.height);
		}

		int y = 0;

		for(int i = 0; i < this.lines.length; ++i) {
			// Only lines that overlap the clip vertically are drawn; with align 1 the text is
			// right-aligned to width.
			if(y <= g.getClipY() + g.getClipHeight() && y + this.font.charHeight >= g.getClipY()) {
				this.font.drawAligned(g, this.lines[i], this.align == 1?this.width:0, y, this.align, -1);
			}

			y += this.font.charHeight;
		}

	}
}

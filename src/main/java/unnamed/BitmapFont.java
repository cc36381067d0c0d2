/*
 * Draws text from a single-row glyph strip image in which each glyph takes a column whose width
 * comes from a per-glyph table. The constructor sums those widths into start offsets. charIndex
 * maps a character code to a table position, and charWidth and textWidth measure text with it.
 * drawAligned clips to one glyph cell at a time and draws the whole strip shifted left so only
 * that glyph shows, restoring the saved clip after each one. The clip save array is shared per
 * instance, so the drawing methods are synchronized.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.furka.M;

public final class BitmapFont {
	private Image image;
	private int[] charWidths;
	private int[] charOffsets;
	private int spaceWidth;
	public int charHeight;
	private int[] clipSave = new int[4];
	/**
	 * Holds the most recently built font so the other constants can be assigned from it; all four
	 * public constants end up referring to the same instance.
	 */
	private static BitmapFont lastCreated;
	public static final BitmapFont REGULAR = BitmapFont.lastCreated = new BitmapFont(M.unscramble("fS"), new int[]{2, 4, 6, 6, 6, 7, 2, 3, 3, 6, 6, 3, 5, 2, 6, 6, 3, 6, 6, 6, 6, 6, 5, 6, 6, 2, 3, 4, 6, 4, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 2, 5, 6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 6, 3, 6, 3, 4, 6, 2, 5, 5, 5, 5, 5, 3, 5, 5, 2, 3, 5, 2, 8, 5, 5, 5, 5, 4, 5, 4, 5, 5, 8, 5, 5, 5, 4, 2, 4, 5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6});
	public static final BitmapFont BOLD = BitmapFont.lastCreated;
	public static final BitmapFont SMALL = BitmapFont.lastCreated;
	public static final BitmapFont TINY = BOLD;

	/**
	 * The glyph height is the full strip height, and the space advance is a fixed 3 pixels rather
	 * than a table entry.
	 */
	private BitmapFont(Image image, int[] charWidths) {
		this.image = image;
		this.charWidths = charWidths;
		this.spaceWidth = 3;
		this.charHeight = image.getHeight();
		this.charOffsets = new int[this.charWidths.length];

		// x position of each glyph inside the font strip
		this.charOffsets[0] = 0;
        // Prefix sums: widths 2, 4, 6 give offsets 0, 2, 6; the last width is never added because
        // no glyph follows it.
        for(int i = 0; i < this.charWidths.length - 1; ++i) {
			this.charOffsets[i + 1] = this.charOffsets[i] + this.charWidths[i];
		}

	}

	/**
	 * A space returns spaceWidth, indices 0 to 111 return their table width, and characters with
	 * no glyph return 0 because Integer.MIN_VALUE fails the range check.
	 */
	public final int charWidth(int c) {
		int index;
		if((index = charIndex(c)) == -1) {
			return this.spaceWidth;
		} else {
			return index >= 0 && index < 112?this.charWidths[index]:0;
		}
	}

	public final int textWidth(String text) {
		int width = 0;
		int length = text.length();

		for(int i = 0; i < length; ++i) {
			width += this.charWidth(text.charAt(i));
		}

		return width;
	}

	// maps a character to its glyph index; -1 is the space, Integer.MIN_VALUE means no glyph
	public static int charIndex(int c) {
		if(c < 127) {
			// Codes below 127 shift down by 33, so the space (32) becomes -1, 33 becomes 0 and 126
			// becomes 93; codes below 32 fall under -1 and get no glyph.
			c = c - 33;
			if(c >= -1 && c < 112) {
				return c;
			}
		} else {
			// Codes from 127 up match only the 18 listed code points, which map to indices 94 to
			// 111; for example 260 gives 103 and 261 gives 94.
			switch(c) {
			case 211:
				return 108;
			case 243:
				return 99;
			case 260:
				return 103;
			case 261:
				return 94;
			case 262:
				return 104;
			case 263:
				return 95;
			case 280:
				return 105;
			case 281:
				return 96;
			case 321:
				return 106;
			case 322:
				return 97;
			case 323:
				return 107;
			case 324:
				return 98;
			case 346:
				return 109;
			case 347:
				return 100;
			case 377:
				return 110;
			case 378:
				return 101;
			case 379:
				return 111;
			case 380:
				return 102;
			}
		}

		return Integer.MIN_VALUE;
	}

	/**
	 * Draws the whole string left-aligned, starting at x.
	 */
	public final synchronized void draw(Graphics g, String text, int x, int y) {
		this.drawAligned(g, text, x, y, 0, -1);
	}

	/**
	 * align 0 starts the text at x, 1 ends it at x and 2 centers it on x; length -1 means the
	 * whole string, and the shift is always measured on the entire string.
	 */
	public final synchronized void drawAligned(Graphics g, String text, int x, int y, int align, int length) {
		if(text == null) {
			return;
		}

		this.clipSave[0] = g.getClipX();
		this.clipSave[1] = g.getClipY();
		this.clipSave[2] = g.getClipWidth();
		this.clipSave[3] = g.getClipHeight();
		int shift = 0;
		if(align == 2) {
			// A 30-pixel string gives a shift of -15, so drawing starts 15 pixels left of x.
			shift = -(this.textWidth(text) >> 1);
		} else if(align == 1) {
			shift = -this.textWidth(text);
		}

		if(length == -1) {
			length = text.length();
		}

		for(int i = 0; i < length; ++i) {
			int index;
			// Characters without a glyph are skipped without moving x, and a space only advances
			// x.
			if((index = charIndex(text.charAt(i))) >= -1) {
				if(index == -1) {
					x += this.spaceWidth;
				} else {
					// Clip to the glyph cell, then place the strip so the glyph's offset lands at
					// the cell's left edge: a glyph at offset 20 drawn at x 50 puts the strip at x
					// 30.
					g.clipRect(x + shift, y, this.charWidths[index], this.charHeight);
					g.drawImage(this.image, x + shift - this.charOffsets[index], y, Graphics.TOP | Graphics.LEFT);
					x += this.charWidths[index];
					// clipRect intersects with the current clip, so the saved clip must be
					// restored before the next cell or that cell would be clipped away.
					g.setClip(this.clipSave[0], this.clipSave[1], this.clipSave[2], this.clipSave[3]);
				}
			}
		}

	}
}

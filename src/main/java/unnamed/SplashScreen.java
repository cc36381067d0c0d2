/*
 * Intro screen that clears the area, centers a logo and, for about one second, slides the
 * background image in as eight horizontal strips, each starting further to the left. The
 * one-second clock starts on the first paint. After the deadline, each paint calls
 * M.instance.switchScreen(2, 0) and draws the background whole. release drops the logo and the
 * strip arrays, after which paint draws only the cleared area until the deadline.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.furka.M;

public final class SplashScreen extends Widget {
	private Image logo;
	private Image background;
	private int[] offsets;
	private int[] shifts;
	private int stripHeight;
	private long endTime;
	private boolean firstPaint = true;

	public SplashScreen(Image background) {
		// The widget takes the background's size.
		super(background.getWidth(), background.getHeight());
		this.logo = M.unscramble("lg");
		this.background = background;
		this.stripHeight = this.height / 8;
		this.offsets = new int[8];

		for(int i = 0; i < 8; ++i) {
			// Strip i starts (i + 2) widths to the left: with width 120, strip 0 starts at -240
			// and strip 7 at -1080.
			this.offsets[i] = -(this.width + (i + 1) * this.width);
		}

		this.shifts = new int[8];
	}

	public final synchronized void paint(Graphics g) {
		g.setClip(0, 0, this.width, this.height);
		g.setColor(0);
		g.fillRect(0, 0, this.width, this.height);
		if(this.logo != null) {
			g.drawImage(this.logo, this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}

		long now = M.now();
		int i;
		if(this.firstPaint) {
			this.firstPaint = false;
			// Construction time does not count toward the one-second window.
			this.endTime = now + 1000L;
			if(this.shifts != null) {
				for(i = 0; i < 8; ++i) {
					this.shifts[i] = 0;
				}
			}
		}

		if(this.endTime < now) {
			M.instance.switchScreen(2, 0);
			g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			if(this.shifts != null) {
				// each strip slides in along the easing curve over one second
				for(i = 0; i < 8; ++i) {
					// The table index runs from 0 at the start to the last entry at the deadline;
					// the product is shifted right by 10, so a table value of 1024 cancels the
					// offset and puts the strip at x 0.
					this.shifts[i] = M.easing[(1000 - (int)(this.endTime - now)) * (M.easing.length - 1) / 1000] * this.offsets[i] >> 10;
				}

				for(i = 0; i < 8; ++i) {
					// Each strip shows only its band of the full image; with height 100, strips
					// are 12 pixels high and cover rows 0 to 95.
					g.setClip(0, i * this.stripHeight, this.width, this.stripHeight);
					g.drawImage(this.background, this.offsets[i] - this.shifts[i], 0, Graphics.TOP | Graphics.LEFT);
				}
			}

		}
	}

	public final synchronized void release() {
		this.logo = null;
		this.shifts = null;
		this.offsets = null;
	}
}

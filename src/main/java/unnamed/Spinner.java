/*
 * Loading indicator that draws eight 7-pixel dots in a ring around a point centered horizontally
 * and 21 pixels above the screen bottom. Each dot takes its colour from an 8-step palette indexed
 * by a phase that advances on every paint, so the colours rotate around the ring.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Spinner extends Widget {
	private int[] palette;
	private int phase = 0;

	public Spinner() {
		this.offsetX = RaceCanvas.screenWidth / 2;
		this.offsetY = RaceCanvas.screenHeight - 21;
		this.palette = new int[]{16252928, 14155776, 12189696, 10158080, 8126464, 6160384, 4128768, 0};
	}

	public final void paint(Graphics g) {
		// phase rises by 5 per paint and wraps at 80, so phase / 10 changes every second paint and
		// a full cycle takes 16 paints.
		this.phase += 5;
		if(this.phase == this.palette.length * 10) {
			this.phase = 0;
		}

		// Dot k uses entry (phase / 10 + k) % 8: at phase 0 the top dot gets entry 1 and the
		// top-left dot entry 0.
		g.setColor(this.palette[(this.phase / 10 + 1) % this.palette.length]);
		g.fillRoundRect(0, -10, 7, 7, 7, 7);
		g.setColor(this.palette[(this.phase / 10 + 2) % this.palette.length]);
		g.fillRoundRect(7, -7, 7, 7, 7, 7);
		g.setColor(this.palette[(this.phase / 10 + 3) % this.palette.length]);
		g.fillRoundRect(10, 0, 7, 7, 7, 7);
		g.setColor(this.palette[(this.phase / 10 + 4) % this.palette.length]);
		g.fillRoundRect(7, 7, 7, 7, 7, 7);
		g.setColor(this.palette[(this.phase / 10 + 5) % this.palette.length]);
		g.fillRoundRect(0, 10, 7, 7, 7, 7);
		g.setColor(this.palette[(this.phase / 10 + 6) % this.palette.length]);
		g.fillRoundRect(-7, 7, 7, 7, 7, 7);
		g.setColor(this.palette[(this.phase / 10 + 7) % this.palette.length]);
		g.fillRoundRect(-10, 0, 7, 7, 7, 7);
		g.setColor(this.palette[(this.phase / 10 + 8) % this.palette.length]);
		g.fillRoundRect(-7, -7, 7, 7, 7, 7);
	}
}

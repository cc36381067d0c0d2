/*
 * Base for positioned drawables: draw moves the Graphics origin to offsetX, offsetY, lets the
 * subclass paint in local coordinates, then moves it back. release does nothing by default, and
 * handleCommand returns true unless overridden.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;

	public Widget() {
		this(0, 0);
	}

	public Widget(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Widget(int offsetY, int width, int height) {
		this.offsetX = 0;
		this.offsetY = offsetY;
		this.width = width;
		this.height = height;
	}

	public final void draw(Graphics g) {
		g.translate(this.offsetX, this.offsetY);
		this.paint(g);
		g.translate(-this.offsetX, -this.offsetY);
	}

	public void release() {
		;
	}

	public boolean handleCommand(int key) {
		return true;
	}

    public abstract void paint(Graphics g);
}

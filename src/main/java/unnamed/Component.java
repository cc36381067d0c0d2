/*
 * Base for drawable screen parts, laid out by offsetX/offsetY and width/height. renderAt shifts
 * the Graphics origin so a subclass paints in its own local coordinates. The default input
 * handlers only return true, and release does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Component {

    public int offsetX, offsetY;
    public int width, height;

    public Component() {
    }

    public Component(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Component(int offsetY, int width, int height) {
        this.offsetX = 0;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
    }

    /**
     * The translation is undone after painting, so the caller's origin is left as it was.
     */
    public final void renderAt(Graphics g) {
        g.translate(offsetX, offsetY);
        paint(g);
        g.translate(-offsetX, -offsetY);
    }

    public abstract void paint(Graphics g);

    public boolean handleCommand(int commandId) {
        return true;
    }

    public boolean handlePointer(int action, int x, int y) {
        return true;
    }

    public void release() {}
}

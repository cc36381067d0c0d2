/*
 * Chat message widget: it wraps the text to the list width minus 22 pixels, keeps the timestamp,
 * the direction and a preformatted time string, and paints a bordered rounded box behind the text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import pl.ctsms.furka.M;

final class MessageBubble extends WrappedText {
	protected long timestamp;
	protected boolean outgoing;
	protected String timeText;

	public MessageBubble(String text, long timestamp, boolean outgoing, int listWidth) {
		super(text, listWidth - 12 - 10, BitmapFont.TINY);
		this.timestamp = timestamp;
		this.outgoing = outgoing;
		if(outgoing) {
			// Outgoing bubbles sit 17 pixels from the left and incoming ones 1 pixel.
			this.offsetX = 17;
		} else {
			this.offsetX = 1;
		}
		this.timeText = M.formatTime(timestamp);
	}

	public final void paint(Graphics g) {
		g.setColor(16777215);
		// The outer box is 2 pixels larger each way and is drawn first, so a 1-pixel rim stays
		// around the inner fill, whose colour depends on direction.
		g.fillRoundRect(-6, -2, this.width + 10 + 2, this.height + 4 + 2, 5, 5);
		g.setColor(this.outgoing?5263440:10944512);
		g.fillRoundRect(-5, -1, this.width + 10, this.height + 4, 5, 5);
		super.paint(g);
	}
}

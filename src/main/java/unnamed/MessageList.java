/*
 * Scrollable chat view that stacks MessageBubble widgets vertically, with a centered time header
 * before the first message and wherever consecutive timestamps differ by more than GAP_MILLIS.
 * layout computes the total content height, whether an older page exists and the starting scroll
 * offset. handleKey starts a scroll animation that paint advances one step per call; paint then
 * recomputes bubble positions, draws only what is visible and adds a scroll bar. When an older
 * page exists, a hint row sits above the messages and blinks through a Timer whose BlinkTask
 * toggles showHint.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import pl.ctsms.furka.M;

public final class MessageList extends Widget {
	/**
	 * Ten minutes in milliseconds; a bubble stamped more than this after the previous one gets its
	 * own time header.
	 */
	private static int GAP_MILLIS = 600000;
	private Vector messages = new Vector();
	private int animFrames;
	private int animState = 0;
	/**
	 * Each bubble adds its height plus 4 plus 6 pixels, or plus 10 and one TINY line when it
	 * carries a time header.
	 */
	private int contentHeight;
	private boolean overflow;
	private boolean showHint;
	private Timer blinkTimer = null;
	public int messageCount;
	/**
	 * Vertical shift of the content: 0 shows the top, and height - contentHeight (negative on
	 * overflow) shows the bottom.
	 */
	public int scrollOffset;
	public boolean hasMore = false;
	public int page;
	private int[] clipSave = new int[4];

	public MessageList(int offsetY, int width, int height) {
		super(offsetY, width, height);
	}

	public final synchronized void addMessage(String text, long timestamp, boolean outgoing) {
		// No relayout happens here; layout must run afterwards so that contentHeight, hasMore and
		// the scroll offset include the new message.
		this.messages.addElement(new MessageBubble(text, timestamp, outgoing, this.width));
	}

	public final synchronized void layout() {
		int count = this.messages.size();
		this.contentHeight = 0;

		for(int i = 0; i < count; ++i) {
			// a time header is shown before the first message and after each long pause
			if(i == 0 || i > 0 && ((MessageBubble)this.messages.elementAt(i)).timestamp - ((MessageBubble)this.messages.elementAt(i - 1)).timestamp > GAP_MILLIS) {
				this.contentHeight += ((MessageBubble)this.messages.elementAt(i)).height + 4 + 10 + BitmapFont.TINY.charHeight;
			} else {
				this.contentHeight += ((MessageBubble)this.messages.elementAt(i)).height + 4 + 6;
			}
		}

		// Pages hold 10 messages: with messageCount 25, pages 0 and 1 have more and page 2 does
		// not.
		if((this.page + 1) * 10 < this.messageCount) {
			this.hasMore = true;
			this.contentHeight += BitmapFont.SMALL.charHeight + 2;
		} else {
			this.hasMore = false;
		}

		if(this.contentHeight > this.height) {
			this.overflow = true;
		} else {
			this.overflow = false;
		}

		if(this.overflow) {
			// Page 0 opens at the bottom limit, showing the last bubbles.
			if(this.page == 0) {
				this.scrollOffset = -this.contentHeight + this.height;
				return;
			}

			// For later pages the offset is minus the summed heights of the first size - 10 * page
			// bubbles, plus the older row's height, and it is kept only if it does not pass the
			// bottom limit.
			this.scrollOffset = 0;

			int i;
			for(i = 0; i < this.messages.size() - 10 * this.page; ++i) {
				if(i == 0 || i > 0 && ((MessageBubble)this.messages.elementAt(i)).timestamp - ((MessageBubble)this.messages.elementAt(i - 1)).timestamp > GAP_MILLIS) {
					this.scrollOffset -= ((MessageBubble)this.messages.elementAt(i)).height + 4 + 10 + BitmapFont.TINY.charHeight;
				} else {
					this.scrollOffset -= ((MessageBubble)this.messages.elementAt(i)).height + 4 + 6;
				}
			}

			this.scrollOffset += BitmapFont.SMALL.charHeight + 2;
			if(this.scrollOffset >= this.height - this.contentHeight) {
				return;
			}
		}

		// Also reached when the content fits: with height 100 and contentHeight 60 the offset is
		// 40, so the messages sit at the bottom.
		this.scrollOffset = this.height - this.contentHeight;
	}

	/**
	 * -1 scrolls up, -2 down; each starts five frames of 12 pixels and sets RaceCanvas.inputLocked until
	 * the animation ends.
	 */
	public final void handleKey(int key) {
		switch(key) {
		case -2:
			// A scroll starts only when the content overflows and is not already at the limit; 5
			// frames of 12 pixels move at most 60 pixels per key.
			if(this.overflow && this.scrollOffset > -this.contentHeight + this.height) {
				this.animState = 2;
				this.animFrames = 5;
				RaceCanvas.inputLocked = true;
			}
			break;
		case -1:
			if(this.overflow && this.scrollOffset < 0) {
				this.animState = 1;
				this.animFrames = 5;
				RaceCanvas.inputLocked = true;
			}
		}

	}

	public final synchronized void paint(Graphics g) {
		// Each paint moves a running animation one 12-pixel step, clamps it at 0 or the bottom
		// limit and ends it there early; at zero frames it clears animState and unlocks input.
		switch(this.animState) {
		case 1:
			this.scrollOffset += 12;
			--this.animFrames;
			if(this.scrollOffset >= 0) {
				this.scrollOffset = 0;
				this.animFrames = 0;
			}

			if(this.animFrames == 0) {
				this.animState = 0;
				RaceCanvas.inputLocked = false;
			}
			break;
		case 2:
			this.scrollOffset -= 12;
			--this.animFrames;
			if(this.scrollOffset <= -this.contentHeight + this.height) {
				this.scrollOffset = -this.contentHeight + this.height;
				this.animFrames = 0;
			}

			if(this.animFrames == 0) {
				this.animState = 0;
				RaceCanvas.inputLocked = false;
			}
		}

		this.clipSave[0] = g.getClipX();
		this.clipSave[1] = g.getClipY();
		this.clipSave[2] = g.getClipWidth();
		this.clipSave[3] = g.getClipHeight();
		int count = this.messages.size();
		// Drawing is limited to the widget's own area; the caller's clip is restored at the end.
		g.setClip(0, 0, this.width, this.height);
		// Rebuilt during this pass with the same sums layout uses, starting with the older row
		// when hasMore is set.
		this.contentHeight = 0;
		int index;
		if(this.hasMore) {
			// While the "older" row is partly scrolled in it is drawn steadily; fully in view it
			// blinks every 600 ms via a timer, which is cancelled once the row leaves view or the
			// list has no older page.
			if(this.scrollOffset > -BitmapFont.SMALL.charHeight && this.scrollOffset < 0) {
				g.setColor(10944512);
				g.fillRect(0, 0, this.width, BitmapFont.SMALL.charHeight);
				// Centered on the list's middle (align 2) and moving with the scroll offset.
				BitmapFont.SMALL.drawAligned(g, "zobacz starsze...", this.width >> 1, this.scrollOffset + 1, 2, -1);
				this.showHint = true;
			} else if(this.scrollOffset >= 0) {
				if(this.blinkTimer == null) {
					this.blinkTimer = new Timer();
					this.blinkTimer.schedule(new BlinkTask(this), 0L, 600L);
				}

				g.setColor(10944512);
				g.fillRect(0, 0, this.width, BitmapFont.SMALL.charHeight);
				if(this.showHint) {
					BitmapFont.SMALL.drawAligned(g, "zobacz starsze...", this.width >> 1, this.scrollOffset + 1, 2, -1);
				}
			} else if(this.blinkTimer != null) {
				this.blinkTimer.cancel();
				this.blinkTimer = null;
			}

			this.contentHeight = BitmapFont.SMALL.charHeight + 2;
		} else if(this.blinkTimer != null) {
			this.blinkTimer.cancel();
			this.blinkTimer = null;
		}

		for(index = 0; index < count; ++index) {
			MessageBubble bubble = (MessageBubble)this.messages.elementAt(index);
			if(index == 0 || index > 0 && bubble.timestamp - ((MessageBubble)this.messages.elementAt(index - 1)).timestamp > GAP_MILLIS) {
				// The header is drawn only if part of it lies between 0 and height.
				if(this.contentHeight + this.scrollOffset + BitmapFont.TINY.charHeight > 0 && this.contentHeight + this.scrollOffset < this.height) {
					String timeText = bubble.timeText;
					int textWidth = BitmapFont.TINY.textWidth(timeText);
					// With width 128 and a 40-pixel time string, left is 44 and the header box
					// spans 39 to 89.
					int left = this.width - textWidth >> 1;
					g.setColor(bubble.outgoing?5263440:10944512);
					g.fillRoundRect(left - 5, this.contentHeight + this.scrollOffset + 2, textWidth + 10, 10 + BitmapFont.TINY.charHeight, 10, 10);
					BitmapFont.TINY.drawAligned(g, timeText, left, this.contentHeight + this.scrollOffset + 4, 0, -1);
				}

				// The bubble sits 6 pixels plus one TINY line below the header's top; Widget.draw
				// later translates by this offsetY.
				bubble.offsetY = this.contentHeight + 6 + BitmapFont.TINY.charHeight + this.scrollOffset;
				this.contentHeight += bubble.height + 4 + 10 + BitmapFont.TINY.charHeight;
			} else {
				bubble.offsetY = this.contentHeight + this.scrollOffset + 2;
				this.contentHeight += bubble.height + 4 + 6;
			}

			// Bubbles wholly outside the visible band are not drawn, but their offsetY is still
			// updated.
			if(bubble.offsetY + (bubble.height + 4) > 0 && bubble.offsetY < this.height) {
				bubble.draw(g);
			}
		}

		M.drawScrollBar(g, this.width - 3, 0, this.height, this.contentHeight, this.scrollOffset, 3);
		g.setClip(this.clipSave[0], this.clipSave[1], this.clipSave[2], this.clipSave[3]);
	}

	/**
	 * page is reset even when the list is empty; the other state is reset only if messages
	 * existed.
	 */
	public final synchronized void clear() {
		this.page = 0;
		int count = this.messages.size();
		if(count > 0) {
			this.scrollOffset = 0;
			this.messages.removeAllElements();
			this.contentHeight = 0;
			this.overflow = false;
			this.hasMore = false;
		}

	}

	/**
	 * Static accessors through which BlinkTask reads and flips showHint from the timer's thread.
	 */
	static boolean setShowHint(MessageList list, boolean showHint) {
		list.showHint = showHint;
		return showHint;
	}

	static boolean isShowHint(MessageList list) {
		return list.showHint;
	}
}

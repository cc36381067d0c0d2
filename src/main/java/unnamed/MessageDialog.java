/*
 * Shows a bordered dialog with word-wrapped text and a footer that holds either a selectable
 * option label with bobbing arrows or an animated "please wait" line. setText sizes the dialog to
 * its text and turns on scrolling when the text overflows. handleCommand starts 12 px-per-frame
 * scroll steps that paint plays out, locking input until each step ends. Every key is forwarded to
 * M.instance.sendCommand. animState is static, so all dialogs share one scroll animation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.ctsms.furka.M;

public final class MessageDialog extends Widget {

	private WrappedText textView;
	public String[] options;
	public int selectedOption;
	private Image[] optionImages;
	private int textAreaHeight;
	private int dialogHeight;
	private int textBaseY;
	private int scrollY;
	/**
	 * scrollFrames is the number of frames left in a scroll step; each step moves up to 5 * 12 =
	 * 60 px.
	 */
	private int scrollFrames;
	private int dotTick;
	private boolean canScroll;
	private boolean showBusy;
	private BitmapFont font;
	private int pulseIndex;
	private int pulseStep;
	private int arrowY;
	private int arrowLeftX;
	private int arrowRightX;
	private static int animState;

	public MessageDialog(int width, int height, String text, String[] options, boolean showBusy,
			BitmapFont font, BitmapFont labelFont) {
		this.width = width;
		this.offsetX = RaceCanvas.screenWidth - width >> 1;
		this.dialogHeight = height;
		this.height = height;
		this.showBusy = showBusy;
		this.font = font;
		if (options != null) {
			this.options = options;
			this.optionImages = new Image[options.length];
			for (int i = 0; i < options.length; i++)
				optionImages[i] = M.renderLabel(options[i], labelFont);

		}
		setText(text);
	}

	public synchronized void setText(String text) {
		textView = new WrappedText(text, width - 6, font);
		textView.offsetX = 3;
		scrollY = 0;
		// 4 px is reserved above and below the text, and another row plus a 4 px gap for the busy
		// line or the option label.
		textAreaHeight = (dialogHeight - 4) - 4;
		textView.offsetY = 4;
		if (showBusy)
			textAreaHeight -= 4 + font.charHeight;
		else
		if (optionImages != null && optionImages.length > 0)
			textAreaHeight -= 4 + optionImages[0].getHeight();
		canScroll = false;
		// Short text shrinks the dialog to fit. Long text keeps the full height and is re-wrapped
		// 2 px narrower to leave room for the scroll bar. Text that fits exactly gets neither.
		if (textView.height < textAreaHeight) {
			height = dialogHeight - (textAreaHeight - textView.height);
			textAreaHeight = textView.height;
		} else
		if (textView.height > textAreaHeight) {
			height = dialogHeight;
			canScroll = true;
			textView.layout((width - 6) - 2, text);
		}
		offsetY = RaceCanvas.screenHeight - height >> 1;
		textBaseY = textView.offsetY;
		if (optionImages != null && optionImages.length > 1) {
			pulseIndex = M.bobOffsets.length - 1 >> 1;
			pulseStep = 1;
			// The arrows are centred vertically on the option label, which is drawn just below the
			// text area.
			arrowY = (textBaseY + textAreaHeight) + 2 + (optionImages[selectedOption].getHeight() >> 1) + 2;
			layoutArrows();
		}
	}

	private void layoutArrows() {
		if (optionImages != null && optionImages.length > 0) {
			// The arrows stay at least 50 px apart: with a 30 px label in a 160 px dialog they sit
			// at 80 - 25 - 1 = 54 and 80 + 25 + 1 = 106.
			int spanWidth = Math.max(optionImages[selectedOption].getWidth(), 50);
			arrowLeftX = (width >> 1) - (spanWidth >> 1) - 1;
			arrowRightX = (width >> 1) + (spanWidth - (spanWidth >> 1)) + 1;
		}
	}

	public synchronized boolean handleCommand(int key) {
		switch (key) {
		case -1:
			// scrollY runs from 0 (the top) down to textAreaHeight - textView.height (the bottom);
			// a step starts only if there is room left.
			if (canScroll && scrollY < 0) {
				animState = 1;
				scrollFrames = 5;
				RaceCanvas.inputLocked = true;
			}
			break;

		case -2:
			if (canScroll && scrollY > -textView.height + textAreaHeight) {
				animState = 2;
				scrollFrames = 5;
				RaceCanvas.inputLocked = true;
			}
			break;

		case -3:
			if (optionImages != null && optionImages.length > 1) {
				selectedOption--;
				if (selectedOption < 0)
					selectedOption = optionImages.length - 1;
				layoutArrows();
			}
			break;

		case -4:
			if (optionImages != null && optionImages.length > 1) {
				selectedOption++;
				if (selectedOption > optionImages.length - 1)
					selectedOption = 0;
				layoutArrows();
			}
			break;
		}
		// fire reports the chosen option with the sign bit set
		if (key == -5)
			M.instance.sendCommand(Integer.MIN_VALUE + selectedOption);
		else
			M.instance.sendCommand(key);
		// Returning false after every key, whether or not the dialog used it.
		return false;
	}

	public synchronized void paint(Graphics g) {
		switch (animState) {
		case 1:
			// Each frame moves 12 px and is clamped at the limit. Reaching the limit ends the step
			// early and unlocks input.
			scrollY += 12;
			scrollFrames--;
			if (scrollY >= 0) {
				scrollY = 0;
				scrollFrames = 0;
			}
			if (scrollFrames == 0) {
				animState = 0;
				RaceCanvas.inputLocked = false;
			}
			break;

		case 2:
			scrollY -= 12;
			scrollFrames--;
			if (scrollY <= -textView.height + textAreaHeight) {
				scrollY = -textView.height + textAreaHeight;
				scrollFrames = 0;
			}
			if (scrollFrames == 0) {
				animState = 0;
				RaceCanvas.inputLocked = false;
			}
			break;
		}
		textView.offsetY = textBaseY + scrollY;
		if ((optionImages == null || optionImages.length == 0) && showBusy) {
			// dotTick wraps at 64, so the value passed to drawAligned below cycles from 0 to 15.
			dotTick++;
			if (dotTick == 64)
				dotTick = 0;
		}
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0x404040);
		g.fillRect(1, 1, width - 2, height - 2);
		if (optionImages != null && optionImages.length > 0) {
			g.drawImage(optionImages[selectedOption], width >> 1, (5 + textAreaHeight) + 2, Graphics.HCENTER | Graphics.TOP);
			if (optionImages.length > 1) {
				g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_NONE, arrowLeftX
						- M.bobOffsets[pulseIndex], arrowY, Graphics.RIGHT | Graphics.VCENTER);
				g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_MIRROR, arrowRightX
						+ M.bobOffsets[pulseIndex], arrowY, Graphics.LEFT | Graphics.VCENTER);
			}
		} else
		if (showBusy)
			font.drawAligned(g, "Proszę czekać...", width >> 1, (5 + textAreaHeight) + 2,
					2, dotTick / 4);
		if (canScroll)
			M.drawScrollBar(g, (width - 2) - 2, textBaseY, textAreaHeight, textView.height, scrollY, 2);
		// The clip keeps scrolled text inside the text area; it is set after the footer and scroll
		// bar have been drawn.
		g.setClip(3, textBaseY, width - 6, textAreaHeight);
		textView.draw(g);
		if (optionImages != null && optionImages.length > 1) {
			// The arrow bob advances after drawing, bouncing at both ends of M.bobOffsets.
			if (pulseIndex <= 0 || pulseIndex >= M.bobOffsets.length - 1)
				pulseStep = -pulseStep;
			pulseIndex += pulseStep;
		}
	}

	public synchronized void release() {
		textView.lines = null;
		if (optionImages != null) {
			for (int i = 0; i < optionImages.length; i++)
				optionImages[i] = null;

		}
		textView = null;
	}

}

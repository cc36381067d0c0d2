/*
 * Shows a centred box of wrapped text, with either a "please wait" line or a row of label images
 * under it. setText works out the text area, popup height and arrow positions from the text and
 * the first image, and must run before paint. handleCommand changes the image index or starts a
 * scroll, and it forwards every command to M.instance.sendCommand. handlePointer only turns taps
 * into those commands. A scroll locks RaceCanvas.inputLocked, and paint moves it 12 pixels per
 * frame for up to 5 frames before unlocking. release drops the text and images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.ctsms.furka.M;

/**
 * A modal message-box overlay that displays text and an optional image carousel.
 * <p>
 * When the text is too long to fit, it becomes scrollable with a scrollbar. Arrow sprites on either
 * side cycle through multiple images. Pointer touches forward scroll and navigation commands.
 */
public final class ImagePopup extends Component {
    /**
     * Holds the wrapped text; setText creates it, also for an empty text.
     */
    private WrappedText text;
    /**
     * The strings given to the constructor; each one is rendered into the image at the same index.
     */
    public String[] options;
    public int imageIndex;
    /**
     * Null when no options were given; one entry means no arrows and no switching.
     */
    private Image[] images;
    /**
     * Visible height of the text viewport; setText shrinks it to the text height when the text is
     * short.
     */
    private int textAreaHeight;
    /**
     * Full height given to the constructor; height can end up smaller, while this stays as the
     * upper bound.
     */
    private int popupHeight;
    private int textTop;
    /**
     * Static, so it is shared by every ImagePopup: 0 idle, 1 scrolling up, 2 scrolling down.
     */
    private static int scrollMode;
    /**
     * Zero or negative, limited below by textAreaHeight - text.height.
     */
    private int scrollOffset;
    /**
     * Frames left in the current scroll; 5 steps of 12 move at most 60 pixels per command.
     */
    private int animFrames;
    /**
     * Counts 0 to 63 while waiting without images; paint passes a quarter of it to drawAligned.
     */
    private int waitTicks;
    /** Y position of the top of the image area, below the text. */
    private int contentY;
    /**
     * Set only when the wrapped text is taller than the text area.
     */
    private boolean scrollable;
    private boolean waiting;
    private BitmapFont font;
    private int arrowPhase;
    private int arrowStep;
    private int arrowY;
    private int leftArrowX;
    private int rightArrowX;

    /**
     * The popup is centred horizontally here; setText centres it vertically once the final height
     * is known.
     */
    public ImagePopup(int width, int maxHeight, String text, String[] options, boolean waiting, BitmapFont font, BitmapFont labelFont) {
        this.width = width;
        this.offsetX = (RaceCanvas.screenWidth - width) >> 1;
        this.popupHeight = maxHeight;
        this.height = maxHeight;
        this.waiting = waiting;
        this.font = font;
        if (options != null) {
            this.options = options;
            this.images = new Image[options.length];
            for (int i = 0; i < options.length; i++) {
                this.images[i] = M.renderLabel(options[i], labelFont);
            }
        }
        setText(text);
    }

    public final synchronized void setText(String text) {
        // Wraps to the popup width less 3 pixels on each side, matching the text offsetX and the
        // clip set in paint.
        this.text = new WrappedText(text, width - 6, this.font);
        this.text.offsetX = 3;
        this.scrollOffset = 0;
        // textAreaHeight starts as the popup height less fixed margins and then shrinks to make
        // room for the wait message or the first image.
        this.textAreaHeight = this.popupHeight - 4 - 9;
        this.text.offsetY = 6;

        if (this.waiting) {
            // Space for the wait line is reserved instead of the image row; with images and
            // waiting both set, the wait line wins.
            this.textAreaHeight -= 4 + this.font.charHeight;
        } else if (this.images != null && this.images.length > 0) {
            this.textAreaHeight -= 4 + this.images[0].getHeight();
        }

        this.scrollable = false;
        // Short text shrinks the popup by the unused height. For example, popupHeight 200,
        // textAreaHeight 150 and text height 90 give height 140 and textAreaHeight 90. Long text keeps the full height and
        // is rewrapped 2 pixels narrower to leave room for the scrollbar.
        if (this.text.height < this.textAreaHeight) {
            this.height = this.popupHeight - (this.textAreaHeight - this.text.height);
            this.textAreaHeight = this.text.height;
        } else if (this.text.height > this.textAreaHeight) {
            this.height = this.popupHeight;
            this.scrollable = true;
            this.text.layout(width - 6 - 2, text);
        }

        // Centres the possibly shrunken popup vertically on the screen.
        this.offsetY = (RaceCanvas.screenHeight - this.height) >> 1;
        this.textTop = this.text.offsetY;
        // Arrows are placed only when there are at least two images, centred on the height of the
        // image now shown.
        if (this.images != null && this.images.length > 1) {
            this.arrowPhase = (M.bobOffsets.length - 1) >> 1;
            this.arrowStep = 1;
            this.arrowY = this.textTop + this.textAreaHeight + 4 + (this.images[this.imageIndex].getHeight() >> 1);
            updateArrowBounds();
        }
        // Top of the image row, later checked by handlePointer.
        this.contentY = 5 + this.textAreaHeight + 4;
    }

    /**
     * Spaces the arrows 6 pixels outside a box at least 100 wide, so narrow images don't pull them
     * inward; e.g. width 200 and an 81-wide image give 44 and 156.
     */
    private void updateArrowBounds() {
        if (this.images != null && this.images.length > 0) {
            int maxWidth = Math.max(this.images[this.imageIndex].getWidth(), 100);
            this.leftArrowX = (width >> 1) - (maxWidth >> 1) - 6;
            // For odd widths the larger half goes to the right, e.g. 121 gives 60 on the left and
            // 61 on the right.
            this.rightArrowX = (width >> 1) + (maxWidth - (maxWidth >> 1)) + 6;
        }
    }

    public final synchronized boolean handleCommand(int command) {
        switch (command) {
            case -4: // next image
                // Switching needs two or more images; the index wraps and the arrows are
                // recomputed for the new width.
                if (this.images != null && this.images.length > 1) {
                    this.imageIndex++;
                    if (this.imageIndex > this.images.length - 1) {
                        this.imageIndex = 0;
                    }
                    updateArrowBounds();
                }
                break;
            case -3: // previous image
                if (this.images != null && this.images.length > 1) {
                    this.imageIndex--;
                    if (this.imageIndex < 0) {
                        this.imageIndex = this.images.length - 1;
                    }
                    updateArrowBounds();
                }
                break;
            case -2: // scroll down
                // The lowest allowed offset is textAreaHeight - text.height, which puts the last
                // line at the bottom of the viewport.
                if (this.scrollable && this.scrollOffset > -this.text.height + this.textAreaHeight) {
                    // A scroll starts only if there is still room; paint does the moving, and
                    // input stays locked until it ends.
                    scrollMode = 2;
                    this.animFrames = 5;
                    RaceCanvas.inputLocked = true;
                }
                break;
            case -1: // scroll up
                if (this.scrollable && this.scrollOffset < 0) {
                    scrollMode = 1;
                    this.animFrames = 5;
                    RaceCanvas.inputLocked = true;
                }
                break;
        }

        // Every command is forwarded, including ones that changed nothing here.
        if (command == -5) {
            // the selected image index is sent offset by Integer.MIN_VALUE
            M.instance.sendCommand(Integer.MIN_VALUE + this.imageIndex);
        } else {
            M.instance.sendCommand(command);
        }

        // Always returns false.
        return false;
    }

    /**
     * x and y are screen coordinates, so popup-relative positions are shifted by offsetX and
     * offsetY.
     */
    public final boolean handlePointer(int type, int x, int y) {
        switch (type) {
            case 0: // pointer press
                if (this.images != null && this.images.length > 0) {
                    Image currentImage = this.images[this.imageIndex];
                    int imgWidth = currentImage.getWidth();
                    int imgLeft = this.offsetX + ((this.width - imgWidth) >> 1);
                    int imgRight = imgLeft + imgWidth;
                    int imgBottom = this.offsetY + this.contentY + currentImage.getHeight();
                    // Only taps in the image row count: left of the image is previous, right of it
                    // is next, and on it selects it.
                    if (y >= this.contentY + this.offsetY && y <= imgBottom) {
                        if (x < imgLeft) {
                            handleCommand(-3);
                        } else if (x > imgRight) {
                            handleCommand(-4);
                        } else {
                            handleCommand(-5);
                        }
                    }
                }
                break;
            // Type 3 scrolls up and type 2 scrolls down, through handleCommand.
            case 3:
                handleCommand(-1);
                break;
            case 2:
                handleCommand(-2);
                break;
        }
        return false;
    }

    public final synchronized void paint(Graphics g) {
        // Each frame moves 12 pixels and clamps at either end; reaching the end or running out of
        // frames stops the scroll and unlocks input.
        switch (scrollMode) {
            case 1:
                this.scrollOffset += 12;
                this.animFrames--;
                if (this.scrollOffset >= 0) {
                    this.scrollOffset = 0;
                    this.animFrames = 0;
                }
                if (this.animFrames == 0) {
                    scrollMode = 0;
                    RaceCanvas.inputLocked = false;
                }
                break;
            case 2:
                this.scrollOffset -= 12;
                this.animFrames--;
                if (this.scrollOffset <= -this.text.height + this.textAreaHeight) {
                    this.scrollOffset = -this.text.height + this.textAreaHeight;
                    this.animFrames = 0;
                }
                if (this.animFrames == 0) {
                    scrollMode = 0;
                    RaceCanvas.inputLocked = false;
                }
                break;
        }

        // The text is redrawn at its fixed top shifted by the current scroll.
        this.text.offsetY = this.textTop + this.scrollOffset;
        if (this.images == null || this.images.length == 0) {
            if (this.waiting) {
                this.waitTicks++;
                if (this.waitTicks == 64) {
                    this.waitTicks = 0;
                }
            }
        }
        // White fill with a dark fill inset by 2 leaves a 2-pixel white border.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0x404040);
        g.fillRect(2, 2, width - 4, height - 4);
        if (this.images != null && this.images.length > 0) {
            // The image is centred under the text area.
            g.drawImage(this.images[this.imageIndex], width >> 1, 5 + this.textAreaHeight + 4, Graphics.HCENTER | Graphics.TOP);
            if (this.images.length > 1) {
                // The right arrow is mirrored, and the bob offset moves each arrow outward.
                g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_NONE, this.leftArrowX - M.bobOffsets[this.arrowPhase], this.arrowY, Graphics.RIGHT | Graphics.VCENTER);
                g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_MIRROR, this.rightArrowX + M.bobOffsets[this.arrowPhase], this.arrowY, Graphics.LEFT | Graphics.VCENTER);
            }
        } else if (this.waiting) {
            // A quarter of waitTicks, 0 to 15, is passed as the last drawAligned argument, so it
            // cycles once every 64 frames.
            this.font.drawAligned(g, "Proszę czekać...", width >> 1, 5 + this.textAreaHeight + 4, 2, this.waitTicks / 4);
        }
        if (this.scrollable) {
            M.drawScrollBar(g, width - 2 - 2, this.textTop, this.textAreaHeight, this.text.height, this.scrollOffset, 2);
        }
        // Clipping keeps scrolled text off the border and the image row.
        g.setClip(3, this.textTop, width - 6, this.textAreaHeight);
        this.text.draw(g);
        // The bob advances after drawing, so the arrows drawn above used the previous phase.
        if (this.images != null && this.images.length > 1) {
            if (this.arrowPhase <= 0 || this.arrowPhase >= M.bobOffsets.length - 1) {
                this.arrowStep = -this.arrowStep;
            }
            this.arrowPhase += this.arrowStep;
        }
    }

    /**
     * Drops the wrapped lines, the image references and the text; setText must run again before
     * paint can use this popup.
     */
    public final synchronized void release() {
        this.text.lines = null;
        if (this.images != null) {
            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = null;
            }
        }
        this.text = null;
    }
}

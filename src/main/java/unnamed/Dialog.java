/*
 * Shows a centered box of wrapped text. The box shrinks to fit short text, and long text scrolls
 * in steps of up to three 20-pixel frames. Below the text it draws either the selected button
 * label image with bobbing side arrows, or a blinking wait message when progress is requested.
 * handleKey changes the selection or starts a scroll, and each paint call advances that scroll
 * before drawing the frame, footer, scroll bar and clipped text. Key handling, painting and
 * disposal are synchronized on the dialog, but the static scrollMode is shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.ctsms.furka.M;

public final class Dialog extends Widget
{
  private WrappedText content;
  private int viewHeight;
  private int totalHeight;
  private int contentTop;
  private int scrollY;
  private int animFrames;
  private int blinkFrame;
  private int pulseIndex;
  private int pulseStep;
  private int arrowY;
  private int arrowLeftX;
  private int arrowRightX;
  private boolean scrollable;
  private boolean showProgress;
  private Image[] buttonImages;
  private BitmapFont font;
  /**
   * 0 means idle, 1 scrolls the text down toward the top, and 2 scrolls it up toward the end.
   * Being static, one dialog's animation state is seen by all.
   */
  private static int scrollMode;
  public String[] buttons;
  public int selectedButton;

  public Dialog(int width, int height, String text, String[] buttons, boolean showProgress, BitmapFont font, BitmapFont labelFont) {
    this.width = width;
    // Shift binds looser than minus, so this is (screenWidth - width) / 2, which centers the box
    // horizontally.
    super.offsetX = RaceCanvas.screenWidth - width >> 1;
    this.totalHeight = height;
    this.height = height;
    this.showProgress = showProgress;
    this.font = font;
    if (buttons != null) {
      this.buttons = buttons;
      this.buttonImages = new Image[buttons.length];

      for(int i = 0; i < buttons.length; ++i) {
        this.buttonImages[i] = M.renderLabel(buttons[i], labelFont);
      }
    }

    this.setText(text);

  }

  public final synchronized void setText(String text) {
    this.content = new WrappedText(text, this.width - 6, this.font);
    this.content.offsetX = 3;
    this.scrollY = 0;
    // Starts from the frame height minus 10 pixels of margin, then reserves the footer row plus a
    // 4-pixel gap.
    this.viewHeight = this.totalHeight - 4 - 6;
    this.content.offsetY = 5;
    if (this.showProgress) {
      this.viewHeight -= 4 + this.font.charHeight;
    } else if (this.buttonImages != null && this.buttonImages.length > 0) {
      this.viewHeight -= 4 + this.buttonImages[0].getHeight();
    }

    this.scrollable = false;
    // For example, totalHeight 100 gives a viewHeight of 90. With content height 50, the box
    // becomes 60 high and the view 50, so short text leaves no empty band.
    if (this.content.height < this.viewHeight) {
      this.height = this.totalHeight - (this.viewHeight - this.content.height);
      this.viewHeight = this.content.height;
    } else if (this.content.height > this.viewHeight) {
      this.height = this.totalHeight;
      this.scrollable = true;
      // narrower text leaves room for the scroll bar
      this.content.layout(this.width - 6 - 2, text);
    }

    super.offsetY = RaceCanvas.screenHeight - this.height >> 1;
    this.contentTop = this.content.offsetY;
    if (this.buttonImages != null && this.buttonImages.length > 1) {
      // Starts the arrow bob at the middle of bobOffsets, for example index 2 of 5 entries.
      this.pulseIndex = M.bobOffsets.length - 1 >> 1;
      this.pulseStep = 1;
      // Centers the arrows vertically on the button row, which sits 3 pixels below the text view.
      this.arrowY = this.contentTop + this.viewHeight + 3 + (this.buttonImages[this.selectedButton].getHeight() >> 1);
      this.updateArrows();
    }

  }

  private void updateArrows() {
    if (this.buttonImages != null && this.buttonImages.length > 0) {
      int iconWidth = this.buttonImages[this.selectedButton].getWidth();
      // A 100-pixel floor keeps the arrows apart for narrow labels. With a width of 176 and a
      // 60-pixel label, the arrows sit at 88-50-3=35 and 88+50+3=141.
      if (iconWidth < 100) {
        iconWidth = 100;
      }

      this.arrowLeftX = (this.width >> 1) - (iconWidth >> 1) - 3;
      this.arrowRightX = (this.width >> 1) + (iconWidth - (iconWidth >> 1)) + 3;
    }

  }

  /**
   * Right (-4) and left (-3) cycle the selection with wraparound. Down (-2) and up (-1) start a
   * scroll. Every key is then forwarded to sendCommand, and the method always returns false.
   */
  public final synchronized boolean handleKey(int key) {
    switch(key) {
      case -4:
        if (this.buttonImages != null && this.buttonImages.length > 1) {
          ++this.selectedButton;
          if (this.selectedButton > this.buttonImages.length - 1) {
            this.selectedButton = 0;
          }

          this.updateArrows();
        }
        break;
      case -3:
        if (this.buttonImages != null && this.buttonImages.length > 1) {
          --this.selectedButton;
          if (this.selectedButton < 0) {
            this.selectedButton = this.buttonImages.length - 1;
          }

          this.updateArrows();
        }
        break;
      case -2:
        // The lowest allowed scrollY is viewHeight - content.height, where the last line meets the
        // bottom of the view.
        if (this.scrollable && this.scrollY > -this.content.height + this.viewHeight) {
          scrollMode = 2;
          this.animFrames = 3;
          // Input stays locked until paint finishes the animation and clears the flag.
          RaceCanvas.inputLocked = true;
        }
        break;
      case -1:
        if (this.scrollable && this.scrollY < 0) {
          scrollMode = 1;
          this.animFrames = 3;
          RaceCanvas.inputLocked = true;
        }
    }

    // fire reports the chosen button as an offset from Integer.MIN_VALUE
    if (key == -5) {
      M.instance.sendCommand(Integer.MIN_VALUE + this.selectedButton);
    } else {
      M.instance.sendCommand(key);
    }

    return false;
  }

  public final synchronized void paint(Graphics graphics) {
    switch(scrollMode) {
      case 1:
        // Each press moves at most 3 × 20 = 60 pixels, clamped so the text never scrolls past its
        // top.
        this.scrollY += 20;
        --this.animFrames;
        if (this.scrollY >= 0) {
          this.scrollY = 0;
          this.animFrames = 0;
        }

        if (this.animFrames == 0) {
          scrollMode = 0;
          RaceCanvas.inputLocked = false;
        }
        break;
      case 2:
        this.scrollY -= 20;
        --this.animFrames;
        if (this.scrollY <= -this.content.height + this.viewHeight) {
          this.scrollY = -this.content.height + this.viewHeight;
          this.animFrames = 0;
        }

        if (this.animFrames == 0) {
          scrollMode = 0;
          RaceCanvas.inputLocked = false;
        }
    }

    // The scroll position is applied to the text only here, once per frame.
    this.content.offsetY = this.contentTop + this.scrollY;
    if ((this.buttonImages == null || this.buttonImages.length == 0) && this.showProgress) {
      ++this.blinkFrame;
      // blinkFrame cycles from 0 to 63, so blinkFrame / 4 hands drawAligned a phase from 0 to 15.
      if (this.blinkFrame == 64) {
        this.blinkFrame = 0;
      }
    }

    // A white rectangle with a dark gray rectangle inset by 1 pixel leaves a 1-pixel white border.
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, this.width, this.height);
    graphics.setColor(4210752);
    graphics.fillRect(1, 1, this.width - 1 * 2, this.height - 1 * 2);
    if (this.buttonImages != null && this.buttonImages.length > 0) {
      graphics.drawImage(this.buttonImages[this.selectedButton], this.width >> 1, 5 + this.viewHeight + 3, Graphics.HCENTER | Graphics.TOP);
      if (this.buttonImages.length > 1) {
        graphics.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_NONE, this.arrowLeftX - M.bobOffsets[this.pulseIndex], this.arrowY, Graphics.RIGHT | Graphics.VCENTER);
        graphics.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_MIRROR, this.arrowRightX + M.bobOffsets[this.pulseIndex], this.arrowY, Graphics.LEFT | Graphics.VCENTER);
      }
    } else if (this.showProgress) {
      this.font.drawAligned(graphics, "Proszę czekać...", this.width >> 1, 5 + this.viewHeight + 3, 2, this.blinkFrame / 4);
    }

    if (this.scrollable) {
      M.drawScrollBar(graphics, this.width - 2 - 2, this.contentTop, this.viewHeight, this.content.height, this.scrollY, 2);
    }

    // The clip confines the wrapped text to the view area, so scrolled lines outside it are
    // hidden.
    graphics.setClip(3, this.contentTop, this.width - 3 * 2, this.viewHeight);
    this.content.draw(graphics);
    if (this.buttonImages != null && this.buttonImages.length > 1) {
      // pulseIndex bounces between 0 and the last index of bobOffsets, reversing direction at
      // either end.
      if (this.pulseIndex <= 0 || this.pulseIndex >= M.bobOffsets.length - 1) {
        this.pulseStep = -this.pulseStep;
      }

      this.pulseIndex += this.pulseStep;
    }

  }

  public final synchronized void dispose() {
    // Afterwards content is null, so setText must run again before paint can be called.
    this.content.lines = null;
    if (this.buttonImages != null) {
      for(int i = 0; i < this.buttonImages.length; ++i) {
        this.buttonImages[i] = null;
      }
    }

    this.content = null;
  }
}

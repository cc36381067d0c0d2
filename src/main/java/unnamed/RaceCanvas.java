/*
 * Runs a full-screen game canvas that draws each landscape frame into an off-screen buffer and
 * copies it to the screen, rotated on portrait displays. A thread started by the constructor paces
 * frames about 30 ms apart, repeats held keys and waits while the canvas is hidden. Most entry
 * points, including render, keyPressed and commandAction, synchronize on the canvas, so they never
 * run at the same time. The static mode field decides whether widgets, a modal dialog, a native
 * text box or form, or the sliding stats panel is active, and input and drawing branch on it. Text
 * and form input is routed by M.state and M.screenId to validation, sub-state changes and network
 * requests on M.instance.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import pl.ctsms.furka.M;

/**
 * Canvas, render loop and input router in one class. The Runnable side is the frame loop, and the
 * CommandListener side receives OK and cancel from the native text box and form.
 */
public final class RaceCanvas extends GameCanvas implements Runnable, CommandListener {

  /**
   * Display used to switch between this canvas, the text box and the form. It is only read here,
   * so it must be assigned before any of those are shown.
   */
  public static Display display;

  // Set while the stats panel slides in or out; key presses are ignored meanwhile.
  public static boolean inputLocked = false;

  // 0 = widgets, 1 = dialog, 2 = text box or form, 3 = stats opening, 4 = stats shown, 5 = stats closing
  public static int mode;

  /**
   * Button label sets passed to showDialog. The index of the chosen label is what a dialog reports
   * back.
   */
  public static final String[] OPTIONS_OK = { "OK" };

  public static final String[] OPTIONS_YES_NO = { "Tak", "Nie" };

  public static final String[] OPTIONS_BANK = { "Pobierz z banku", "Rezygnuję" };

  public static final String[] OPTIONS_RETRY = { "Jeszcze raz", "Anuluj" };

  /**
   * Mirrors the platform's show and hide callbacks. run waits on the canvas while this is false.
   */
  private boolean visible;

  /**
   * Time of the last paced frame. run moves it forward in 30 ms steps to keep an even frame rate.
   */
  private long lastFrameTime = M.now();

  /**
   * Logical landscape size. The constructor swaps these on a portrait screen, so screenWidth is
   * the longer side.
   */
  public static int screenWidth, screenHeight;

  /**
   * Widgets drawn in order, each frame, in the widget and stats modes. render draws nothing at all
   * while this is null or empty.
   */
  private Widget[] widgets;

  /**
   * Index of the widget that sees keys first, or -1 for none. An index outside the array is
   * ignored.
   */
  private int focusedWidget;

  public MessageDialog dialog;

  /**
   * Off-screen image at landscape size. Each frame is built here and then blitted with transform.
   */
  private Image buffer;

  private Graphics bufferGraphics;

  /**
   * Sprite transform for the final blit, TRANS_ROT90 on portrait displays.
   */
  public int transform = Sprite.TRANS_NONE;

  /**
   * Text box awaiting a command. commandAction reads it and clears it.
   */
  private TextBox textBox;

  /**
   * The OK command of the current text box or form. commandAction compares the pressed command
   * against it to tell OK from cancel.
   */
  private Command okCommand;

  /**
   * Mode to return to once the text box or form is dismissed.
   */
  private int previousMode;

  private Form form;

  private DateField birthDateField;

  private ChoiceGroup genderChoice;

  /**
   * End time of the panel slide, or Long.MIN_VALUE when no slide is running.
   */
  private long animationEnd;

  /**
   * Width of the stats panel, at most the screen width.
   */
  private final int panelWidth;

  /**
   * panelOffset is how far the panel has slid in, from 0 to panelWidth. scrollY is the vertical
   * scroll of its text, and contentHeight is the height of that text as measured during the last
   * render.
   */
  private int panelOffset, scrollY = 0, contentHeight;

  /**
   * Guards the notifications queue, which other threads may fill while render drains it.
   */
  public Object notificationLock = new Object();

  /**
   * FIFO of String messages waiting to appear in the top notification bar.
   */
  public Vector notifications = new Vector(5);

  private long notificationEnd;

  private WrappedText notification;

  /**
   * notificationState is 0 when no bar is shown and 1 while a message is on screen until
   * notificationEnd.
   */
  private int notificationWidth, notificationHeight, notificationState;

  private BitmapFont font = BitmapFont.REGULAR;
  private int lineHeight = font.charHeight;

  /**
   * Ping-pong index into M.bobOffsets that makes the panel's scroll arrows bob, and its step of +1
   * or -1.
   */
  private int bounceIndex, bounceStep;

  /**
   * Time the held key went down, or 0 when no key is held. run compares it with keyRepeatDelay to
   * fire repeats.
   */
  public long keyPressTime = 0;

  private long keyRepeatDelay;

  private int repeatKeyCode;

  /**
   * Stats panel text, built once by showStats. The panel shows a snapshot from the moment it
   * opened, not live values.
   */
  private String levelLine, moneyLine, mileageLine, fuelLine, oilLine,
      prestigeLine, pimpLine, penaltyLine, carLine, weightLine, priceLine,
      dragLine, powerLine, torqueLine, girlfriendLine, girlfriendCostLine,
      girlfriendMoodLine, winsLine, lossesLine, reflexLine, jobLine, wageLine,
      payLine, trainingLine, trainingWageLine, trainingEndLine, playTimeLine,
      onlineWonLine, onlineLostLine, onlineResultsLine, waitingLine;

  /**
   * Screen Graphics, taken by run when the thread starts. showDialog draws through it, so it is
   * null until the thread has begun.
   */
  public Graphics screenGraphics;

  /**
   * Sets up full-screen landscape drawing and starts the frame thread. The thread waits until
   * showNotify makes the canvas visible.
   */
  public RaceCanvas() {
    super(false);
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    // The game is drawn in landscape; portrait screens get the buffer rotated.
    if (getWidth() < getHeight()) {
      int tmp = screenWidth;
      screenWidth = screenHeight;
      screenHeight = tmp;
      transform = Sprite.TRANS_ROT90;
    } else
      transform = Sprite.TRANS_NONE;
    buffer = Image.createImage(screenWidth, screenHeight);
    bufferGraphics = buffer.getGraphics();
    // Narrows the panel by 15 minus the sprite width when the sprite is narrower than 15. For
    // example, a 320 wide screen with a 10 wide sprite gives a 315 wide panel.
    this.panelWidth = Math.min(screenWidth, screenWidth - 15 + M.spriteWidth);
    // Leaves one line height of margin on each side of the notification bar.
    this.notificationWidth = screenWidth - (this.lineHeight << 1);
    this.visible = false;
    new Thread(this).start();
  }

  public final synchronized void sizeChanged(int width, int height) {
    // Only the blit rotation is updated here. The buffer keeps the size chosen in the constructor.
    transform = width < height ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
  }

  /**
   * Wakes the frame thread blocked in run's wait. Clearing keyPressTime stops a key held before
   * the canvas was hidden from repeating.
   */
  public final void showNotify() {
    if (!this.visible) {
      this.visible = true;
      synchronized (this) {
        keyPressTime = 0;
        this.notifyAll();
      }
    }
  }

  public final void hideNotify() {
    this.visible = false;
    synchronized (this) {
      keyPressTime = 0;
    }
    // Switches the backlight back to its default. run forces it to full brightness on every frame.
    DeviceControl.setLights(0, 0);
  }

  /**
   * Single OK button, regular title font and small body font.
   */
  public final synchronized MessageDialog showDialog(String msg) {
    return this.showDialog(msg, OPTIONS_OK, false, BitmapFont.REGULAR, BitmapFont.SMALL);
  }

  public final synchronized MessageDialog showDialog(String msg, String[] options) {
    return this.showDialog(msg, options, false, BitmapFont.REGULAR, BitmapFont.SMALL);
  }

  /**
   * Opening a dialog cancels any stats panel state, so the panel is dropped without its closing
   * slide. The dialog takes 90% of the width and screenHeight minus one fourteenth of the height.
   * It is rendered and flushed once before mode becomes 1, so that frame uses whatever mode was
   * active. The caller may set selectedOption on the returned dialog.
   */
  public final synchronized MessageDialog showDialog(String s, String[] options,
      boolean cancellable, BitmapFont titleFont, BitmapFont viewFont) {
    if (mode == 4 || mode == 3 || mode == 5) mode = 0;
    dialog = new MessageDialog(screenWidth - (screenWidth / 10), screenHeight - (screenHeight / 14), s, options,
        cancellable, titleFont, viewFont);
    this.render(screenGraphics);
    this.flushGraphics();
    mode = 1;
    return dialog;
  }

  public final synchronized boolean isDialogShown() {
    if (mode == 1) return true;
    return false;
  }

  /**
   * Resets mode to 0 only if a dialog exists, so calling it twice does nothing the second time.
   */
  public final synchronized void closeDialog() {
    if (dialog != null) {
      dialog.release();
      dialog = null;
      mode = 0;
    }
  }

  /**
   * Hands input to a native TextBox. The result arrives later through commandAction, which
   * restores the saved mode. A new OK command replaces okCommand, so only this box's OK counts as
   * confirming.
   */
  public final synchronized void showTextBox(String title, String initialValue,
      int maxSize, int constraints, boolean useCancel) {
    textBox = new TextBox(title, initialValue, maxSize, constraints);
    textBox.addCommand(okCommand = new Command("OK", Command.OK, 0));
    if (useCancel) textBox.addCommand(new Command("Anuluj", Command.CANCEL, 1));
    textBox.setCommandListener(this);
    display.setCurrent(textBox);
    previousMode = mode;
    mode = 2;
  }

  /**
   * Native form for birth date and gender. When M.instance.birthDate is Long.MIN_VALUE, the date
   * is left empty and the gender choice starts on its placeholder at index 0. Otherwise index 1 or
   * 2 is preselected from isMale.
   */
  public final synchronized void showProfileForm() {
    form = new Form("Podaj dodatkowe dane");
    form.append(birthDateField = new DateField("Podaj datę urodzenia", DateField.DATE,
        null));
    if (M.instance.birthDate != Long.MIN_VALUE)
      birthDateField.setDate(new Date(M.instance.birthDate));
    form.append(genderChoice = new ChoiceGroup("Podaj płeć", ChoiceGroup.EXCLUSIVE,
        new String[] { "Wybierz...", "Chłopak", "Dziewczyna" }, null));
    genderChoice.setSelectedIndex(M.instance.birthDate == Long.MIN_VALUE ? 0
        : (M.instance.isMale ? 1 : 2), true);
    form.addCommand(okCommand = new Command("OK", Command.OK, 0));
    form.addCommand(new Command("Anuluj", Command.CANCEL, 1));
    form.setCommandListener(this);
    display.setCurrent(form);
    previousMode = mode;
    mode = 2;
  }

  /**
   * Reads every input value first, then clears the text box and form fields and returns the
   * display to the canvas. After that it acts on M.state and M.screenId. A missing text box gives
   * null text, and a missing form or empty date gives Long.MIN_VALUE as the birth date. Each
   * branch that needs more input opens the next text box, form or dialog itself and returns.
   */
  public final synchronized void commandAction(Command cmd, Displayable d) {
    String text = textBox == null ? null : textBox.getString().trim();
    textBox = null;
    long birthDate = birthDateField != null && birthDateField.getDate() != null ? birthDateField.getDate()
        .getTime() : Long.MIN_VALUE;
    int genderIndex = genderChoice != null ? genderChoice.getSelectedIndex() : -1;
    form = null;
    birthDateField = null;
    genderChoice = null;
    // Any other command, such as the added cancel, counts as cancel.
    boolean okPressed = cmd == okCommand;
    okCommand = null;
    display.setCurrent(this);
    mode = previousMode;
    // Order flow: at step 11 of order kind 0 or 2, the text box held the friend's phone number.
    if (M.state == 3
        && M.screenId == 3075
        && M.instance.order.step == 11
        && (M.instance.order.kind == 0 || M.instance.order.kind == 2)) {
      if (okPressed == true) {
        M.instance.order.phoneNumber = text;
        if (M.isValidPhoneNumber(M.instance.order.phoneNumber)) {
          // A valid number without a leading '+' gets the +48 prefix. For example, 600123456
          // becomes +48600123456.
          if (M.instance.order.phoneNumber.charAt(0) != '+') {
            M.instance.order.phoneNumber = "+48" + M.instance.order.phoneNumber;
          }
          // The message body joins the recipient number, the order tag, the product code (a fixed
          // code for kind 0, otherwise the selected entry of M.productCodes) and the build id.
          M.instance.sendSms("Wysyłam darmowego SMSa by zamówić grę znajomemu...",
              (29476318 - M.smsNumberOffset) / M.smsNumberDivisor + "", M.instance.order.phoneNumber
                  + ":J2MEORDER#"
                  + (M.instance.order.kind == 0 ? "FURA" : M.productCodes[M.selectedProduct])
                  + "#FURA" + M.buildId, 0);
        } else
          showDialog("Podaj poprawny, 9-cio cyfrowy, numer telefonu (ewentualnie poprzedzony +48)", OPTIONS_OK);
        return;
      }
      // Cancel ends the order; for another game the games list comes back.
      M.instance.order.step = 0;
      if (M.instance.order.kind == 2) {
        showDialog(M.productDescriptions[M.selectedProduct], M.productOptions);
        dialog.selectedOption = M.selectedProduct;
        return;
      }
    } else if (M.state == 5) {
      if (okPressed == true) {
        switch (M.screenId) {
        // First password entry must have at least 6 characters. It then asks for the same password
        // again under sub-state 5138.
        case 5137: {
          M.instance.password = text;
          if (M.instance.password != null && M.instance.password.length() >= 6) {
            M.instance.setSubState(5138);
            showTextBox("Powtórz hasło", null, 64, TextField.PASSWORD, true);
          } else
            showDialog("Hasło musi składać się z przynajmniej 6 znaków, spróbuj jeszcze raz.");
          return;
        }
        // The repeat must equal the stored password exactly. On success the profile defaults are
        // reset, so the form opens empty.
        case 5138: {
          if (M.instance.password.equals(text)) {
            M.instance.setSubState(5139);
            M.instance.birthDate = Long.MIN_VALUE;
            M.instance.isMale = true;
            showProfileForm();
          } else
            showDialog("Hasła nie są takie same, wpisz dwukrotnie takie samo hasło.");
          return;
        }
        case 5139: {
          M.instance.birthDate = birthDate;
          // Index 2 means female. Indexes 0 and 1 both leave isMale true, and index 0 is rejected
          // further down anyway.
          M.instance.isMale = genderIndex < 2;
          // Accepted ages are 5 to 105 years.
          if (birthDate >= M.now() - 105 * 31536000000L
              && birthDate <= M.now() - 5 * 31536000000L) {
            // Index 0 is the placeholder entry, so an explicit choice is required.
            if (genderIndex > 0) {
              M.instance.setSubState(5140);
              showDialog("Wyrażam dobrowolną zgodę na przetwarzanie moich danych osobowych w celach statystycznych, marketingowych oraz badania opinii publicznej przez Przykładowa Spółka S.A. z siedzibą w Przykładowie, przy ul. Przykładowej 1, 00-000 Przykładowo a także inne zainteresowane podmioty, bez względu na przedmiot ich działalności. Oświadczam, że zostałem poinformowany o prawie wglądu do moich danych oraz ich poprawiania.",
                  OPTIONS_YES_NO);
            } else
              showDialog("Wybierz swoją płeć.");
          } else
            showDialog("Gra jest przeznaczona dla graczy od lat 5 do 105, wpisz jeszcze raz.");
          return;
        }
        // Login phone number: +48 is added unless the text already starts with it. The flow then
        // asks for the password under sub-state 5146.
        case 5145: {
          M.instance.phoneNumber = text;
          if (M.isValidPhoneNumber(text) == true) {
            if (!text.startsWith("+48"))
              M.instance.phoneNumber = "+48" + text;
            M.instance.setSubState(5146);
            showTextBox("Podaj hasło", null, 64, TextField.PASSWORD, true);
          } else
            showDialog("Nieprawidłowy numer telefonu, spróbuj jeszcze raz.");
          return;
        }
        // Password of at least 6 characters. nextAction -2 is left for M.instance to act on once
        // the connection notice is dismissed.
        case 5146: {
          M.instance.password = text;
          if (text == null || text.length() < 6) {
            showDialog("Hasło musi składać się z przynajmniej 6 znaków, spróbuj jeszcze raz.");
          } else {
            M.instance.setSubState(5147);
            showDialog("Aby zalogować/utworzyć konto w grze konieczne jest połączenie z Internetem.");
            M.instance.nextAction = -2;
          }
          return;
        }
        // Nickname of 4 to 12 characters. Every character the bitmap font cannot draw (charIndex
        // returns Integer.MIN_VALUE) is gathered and listed in the error. For example, "ab€cd"
        // reports "€".
        case 5149:
        case 5271: {
          M.instance.nickname = text;
          if (text == null || text.length() < 4 || text.length() > 12) {
            showDialog("Ksywa musi składać się z przynajmniej 4 znaków i najwyżej 12 znaków, tylko litery i cyfry oraz znaki !?#$%&@*+-<=>/\\^_~:;()[]{}|\"'`,. spróbuj jeszcze raz.");
          } else {
            String disallowedCharacters = "";
            for (int i = 0; i < text.length(); i++)
              if (BitmapFont.charIndex(text.charAt(i)) == Integer.MIN_VALUE)
                disallowedCharacters += text.charAt(i);
            if (disallowedCharacters.length() > 0) {
              showDialog("Nieprawidłowe znaki w ksywie - " + disallowedCharacters
                  + ". Ksywa musi składać się z przynajmniej 4 znaków i najwyżej 12 znaków, tylko litery i cyfry oraz znaki !?#$%&@*+-<=>/\\^_~:;()[]{}|\"'`,. spróbuj jeszcze raz.");
              return;
            }
            // Sub-state 5271 continues to 5272 and 5149 continues to 5150, and both save the
            // nickname with the same request.
            M.instance.setSubState(M.screenId == 5271 ? 5272 : 5150);
            M.instance.sendRequest("Zapisuje ksywę...",
                "http://www.game-server.example/j2me/AccountNickname.ashx",
                32775, M.instance.buildRequest(16387));
          }
          return;
        }
        // Recipient nickname search: same length and font checks as above, but the error does not
        // list the offending characters.
        case 5251: {
          if (text == null || text.length() < 4 || text.length() > 12) {
            showDialog("Ksywa musi składać się z przynajmniej 4 znaków i najwyżej 12 znaków, tylko litery i cyfry oraz znaki !?#$%&@*+-<=>/\\^_~:;()[]{}|\"'`,. spróbuj jeszcze raz.");
          } else {
            boolean invalid = false;
            for (int i = 0; i < text.length(); i++)
              if (BitmapFont.charIndex(text.charAt(i)) == Integer.MIN_VALUE) {
                invalid = true;
                break;
              }
            if (invalid) {
              showDialog("Ksywa musi składać się z przynajmniej 4 znaków i najwyżej 12 znaków, tylko litery i cyfry oraz znaki !?#$%&@*+-<=>/\\^_~:;()[]{}|\"'`,. spróbuj jeszcze raz.");
              return;
            }
            M.instance.mailbox.recipientNick = text;
            M.instance.setSubState(5252);
            M.instance.sendRequest("Wyszukuję...",
                "http://www.game-server.example/j2me/MessageFindRecipient.ashx",
                32777, M.instance.buildRequest(49157));
          }
          return;
        }
        case 5255:
          if (M.isValidPhoneNumber(text)) {
            // Only a 9 digit number gets +48. Any other accepted form is stored unchanged.
            M.instance.mailbox.recipientPhone = text.length() == 9 ? "+48" + text
                : text;
            M.instance.mailbox.messageTitle = "";
            M.instance.setSubState(5256);
            showTextBox("Wpisz treść", null, 250, TextField.ANY, true);
          } else
            showDialog("Nieprawidłowy numer telefonu, spróbuj jeszcze raz.");
          return;
        case 5256:
          // Message body of 1 to 250 characters, matching the text box's maximum size.
          if (text == null || text.length() == 0 || text.length() > 250)
            showDialog("Wiadomośc nie może być pusta i nie może mieć więcej niż 250 znaków");
          else {
            M.instance.mailbox.messageText = text;
            M.instance.setSubState(5257);
            M.instance.sendRequest("Wysyłam...",
                "http://www.game-server.example/j2me/MessageSend.ashx",
                32778, M.instance.buildRequest(49158));
          }
          return;
        case 5380:
          try {
            // The bet is taken as an absolute value, so "-50" means 50. A bet above the money on
            // hand resets to 0 and offers the bank. Non-numeric text returns to the stake choice.
            M.instance.bet = Math.abs(Integer.parseInt(text));
            if (M.instance.bet > M.instance.money) {
              M.instance.bet = 0;
              showDialog("Masz za mało kasy na taką stawkę, wpisz mniej albo weź z banku. Maksymalnie możesz postawić " + M.instance.money + "zł", OPTIONS_BANK);
              return;
            }
            M.instance.setSubState(5381);
            M.instance.sendRequest("Zgłaszam do wyścigu...",
                "http://www.game-server.example/j2me/DuelParticipate.ashx",
                32784, M.instance.buildRequest(57356));
          } catch (NumberFormatException ex) {
            M.instance.setSubState(5379);
            showDialog("Wybierz 'Stawka', aby podać stawkę za jaką chcesz walczyć. Jeżeli nie chcesz walczyć na pieniądze wybierz 'Bez kasy'", new String[] { "Stawka", "Bez kasy", "Anuluj" });
          }
          return;
        case 5430:
          // An empty comment after trimming is stored as null.
          M.instance.bannerComment = text.trim();
          if (M.instance.bannerComment != null && M.instance.bannerComment.length() == 0)
            M.instance.bannerComment = null;
          M.instance.setSubState(5376);
          break;
        }
      } else {
        // Cancel: each screen returns to a fixed sub-state. A message body goes back to 5264 when
        // it was a reply, and unlisted screens fall back to 5132.
        switch (M.screenId) {
        case 5251:
        case 5255:
          M.instance.setSubState(5248);
          break;
        case 5256:
          M.instance.setSubState(M.instance.mailbox.isReply ? 5264
              : 5248);
          break;
        case 5380:
          M.instance.setSubState(5379);
          showDialog("Wybierz 'Stawka', aby podać stawkę za jaką chcesz walczyć. Jeżeli nie chcesz walczyć na pieniądze wybierz 'Bez kasy'", new String[] { "Stawka", "Bez kasy", "Anuluj" });
          break;
        case 5430:
          M.instance.setSubState(5376);
          break;
        default:
          M.instance.setSubState(5132);
          break;
        }
      }
    }
  }

  /**
   * Builds a frame in the buffer, then blits it to g with the current transform. Nothing is drawn
   * while widgets is empty or g is null. Mode 1 draws only the dialog over the buffer's previous
   * content. The other listed modes draw widgets, then the stats panel in modes 3 to 5, then the
   * notification bar. Mode 2 leaves the buffer untouched.
   */
  public final synchronized void render(Graphics g) {
    if (widgets != null && widgets.length != 0 && g != null) {
      bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
      switch (mode) {
      case 0:
      case 3:
      case 4:
      case 5: {
        for (int i = 0; i < this.widgets.length; i++)
          this.widgets[i].draw(bufferGraphics);
        if (mode == 3 || mode == 4
            || mode == 5) {
          long t = M.now();
          // Once the slide time has passed, the slide is finished: closing ends at offset 0 in
          // mode 0, opening ends at full width in mode 4, and input is unlocked.
          if (animationEnd < t) {
            inputLocked = false;
            panelOffset = mode == 5 ? 0 : panelWidth;
            animationEnd = Long.MIN_VALUE;
            mode = mode == 5 ? 0 : 4;
          } else {
            // Slide the stats panel along the easing table over 500 ms.
            panelOffset = (M.easing[((mode == 5 ? 0 : 500)
                + (mode == 5 ? 1 : -1)
                * (int) (animationEnd - t))
                * (M.easing.length - 1) / 500] * panelWidth) >> 10;
          }
          // Shifts drawing left by the part of the panel not yet slid in, so the panel enters from
          // the left edge.
          bufferGraphics.translate(-(panelWidth - panelOffset), 0);
          bufferGraphics.setColor(0x000000);
          bufferGraphics.fillRect(0, 0, panelWidth, screenHeight);
          // The up arrow shows unless scrolled to the top, and the down arrow unless scrolled to
          // the bottom. Both bob by the current bounceIndex offset.
          if (scrollY != 0)
            bufferGraphics.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth,
                M.spriteHeight, Sprite.TRANS_ROT90,
                panelWidth - M.spriteWidth - 2,
                M.bobOffsets[M.bobOffsets.length - 1]
                    - M.bobOffsets[bounceIndex], Graphics.TOP
                    | Graphics.LEFT);
          if (scrollY != contentHeight - screenHeight)
            bufferGraphics.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth,
                M.spriteHeight, Sprite.TRANS_ROT270,
                panelWidth - M.spriteWidth - 2, screenHeight
                    - M.bobOffsets[M.bobOffsets.length - 1]
                    + M.bobOffsets[bounceIndex], Graphics.BOTTOM
                    | Graphics.LEFT);
          M.drawScrollBar(bufferGraphics, panelWidth - 2, 0, screenHeight, contentHeight, scrollY, 2);
          // y starts one line above 0 and every line advances it first. contentHeight briefly
          // holds that start value, so the subtraction after the list yields the total drawn
          // height.
          int y = -lineHeight;
          bufferGraphics.translate(0, -scrollY);
          contentHeight = y;

          try {
            y += lineHeight;
            font.draw(bufferGraphics, levelLine, 0, y);
            y += lineHeight;
            font.draw(bufferGraphics, moneyLine, 0, y);
            y += lineHeight;
            font.draw(bufferGraphics, mileageLine, 0, y);
            y += lineHeight;
            font.draw(bufferGraphics, fuelLine, 0, y);
            y += lineHeight;
            font.draw(bufferGraphics, oilLine, 0, y);
            y += lineHeight;
            font.draw(bufferGraphics, prestigeLine, 0, y);
            y += lineHeight;
            font.draw(bufferGraphics, pimpLine, 0, y);
            y += lineHeight;
            // Double advances leave a blank line between sections.
            y += lineHeight;
            font.draw(bufferGraphics, penaltyLine, 0, y);
            y += lineHeight;
            y += lineHeight;
            font.draw(bufferGraphics, carLine, 0, y);
            y += lineHeight;
            font.draw(bufferGraphics, weightLine, 0, y);
            y += lineHeight;
            font.draw(bufferGraphics, priceLine, 0, y);
            y += lineHeight;
            font.draw(bufferGraphics, dragLine, 0, y);
            y += lineHeight;
            font.draw(bufferGraphics, powerLine, 0, y);
            y += lineHeight;
            font.draw(bufferGraphics, torqueLine, 0, y);
            y += lineHeight;
            if (girlfriendLine != null) {
              y += lineHeight;
              font.draw(bufferGraphics, girlfriendLine, 0, y);
              y += lineHeight;
              font.draw(bufferGraphics, girlfriendCostLine, 0, y);
              y += lineHeight;
              font.draw(bufferGraphics, girlfriendMoodLine, 0, y);
            } else {
              y += lineHeight;
              font.draw(bufferGraphics, "Laska: brak", 0, y);
            }
            y += lineHeight;
            y += lineHeight;
            font.draw(bufferGraphics, "Wyścigi:", 0, y);
            y += lineHeight;
            font.draw(bufferGraphics, winsLine, 0, y);
            y += lineHeight;
            font.draw(bufferGraphics, lossesLine, 0, y);
            y += lineHeight;
            font.draw(bufferGraphics, reflexLine, 0, y);
            y += lineHeight;
            // A job of -1 or below means no job. Otherwise the job and training blocks appear only
            // if showStats built their lines.
            if (M.instance.job >= 0) {
              if (jobLine != null) {
                y += lineHeight;
                font.draw(bufferGraphics, jobLine, 0, y);
                y += lineHeight;
                font.draw(bufferGraphics, wageLine, 0, y);
                y += lineHeight;
                font.draw(bufferGraphics, payLine, 0, y);
              }
              if (trainingLine != null) {
                y += lineHeight;
                font.draw(bufferGraphics, trainingLine, 0, y);
                y += lineHeight;
                font.draw(bufferGraphics, trainingWageLine, 0, y);
                y += lineHeight;
                font.draw(bufferGraphics, trainingEndLine, 0, y);
              }
            } else {
              y += lineHeight;
              font.draw(bufferGraphics, "Praca: brak", 0, y);
            }
            y += lineHeight;
            y += lineHeight;
            font.draw(bufferGraphics, playTimeLine, 0, y);
            y += lineHeight;
            y += lineHeight;
            font.draw(bufferGraphics, "Multiplayer:", 0, y);
            if (M.instance.waitingForOpponent) {
              y += lineHeight;
              font.draw(bufferGraphics, waitingLine, 0, y);
            }
            y += lineHeight;
            font.draw(bufferGraphics, onlineWonLine, 0, y);
            y += lineHeight;
            font.draw(bufferGraphics, onlineLostLine, 0, y);
            y += lineHeight;
            font.draw(bufferGraphics, onlineResultsLine, 0, y);
          } catch (NullPointerException npe) {
          }
          // If a draw throws, the height covers only the lines reached, and keyPressed clamps
          // scrolling to that height.
          contentHeight = y - contentHeight;
          // Undoes both translations in reverse order, so the notification bar and later drawing
          // use screen coordinates.
          bufferGraphics.translate(0, scrollY);
          bufferGraphics.translate(panelWidth - panelOffset, 0);
        }
        // Queued notifications are shown one at a time for 2.5 s each.
        synchronized (notificationLock) {
          if (notifications.size() > 0) {
            // The next message replaces the current one only when the bar is idle or the current
            // message's 2.5 s have run out. For example, three queued messages take about 7.5 s in
            // total.
            if (notificationState == 0
                || (notificationState == 1 && M.now() > notificationEnd)) {
              notificationState = 1;
              notificationEnd = M.now() + 2500;
              notification = new WrappedText((String) notifications.elementAt(0),
                  notificationWidth - 2, BitmapFont.REGULAR);
              notification.offsetY = 0;
              notification.offsetX = 0;
              notification.align = 1;
              notificationHeight = notification.height + 1;
              notifications.removeElementAt(0);
            }
          } else if (notificationState == 1 && M.now() > notificationEnd) {
            notificationState = 0;
            notification = null;
          }
        }

        if (notificationState == 1) {
          bufferGraphics.setColor(0x000000);
          bufferGraphics.fillRect(0, 0, notificationWidth, notificationHeight);
          bufferGraphics.setColor(0xf80000);
          bufferGraphics.drawLine(0, notificationHeight, notificationWidth, notificationHeight);
          notification.draw(bufferGraphics);

        }

        // Reverses direction at either end of M.bobOffsets, so the index swings back and forth
        // between them.
        if (bounceIndex <= 0
            || bounceIndex >= M.bobOffsets.length - 1) {
          bounceStep = -bounceStep;
        }
        bounceIndex = bounceIndex + bounceStep;
        break;
      }
      case 1: {
        dialog.draw(bufferGraphics);
        break;
      }
      }
      // Uses a local copy, so a sizeChanged call from another thread mid-frame does not matter.
      int transform = this.transform;
      g.drawRegion(buffer, 0, 0, screenWidth, screenHeight,
          transform, 0, 0, Graphics.TOP
              | Graphics.LEFT);
    }
  }

  /**
   * No widget gets keys first, so every key goes straight to M.instance.sendCommand.
   */
  public final synchronized void setWidgets(Widget[] widgets) {
    applyWidgets(widgets, -1);
  }

  public final synchronized void setWidgets(Widget[] widgets, int focused) {
    applyWidgets(widgets, focused);
  }

  /**
   * Brings the canvas back onto the display when a text box, form or other screen is current.
   */
  private void applyWidgets(Widget[] widgets, int focused) {
    this.widgets = widgets;
    focusedWidget = focused;
    if (!this.isShown())
      display.setCurrent(this);
  }

  /**
   * Releasing any key stops the repeat loop in run.
   */
  public final synchronized void keyReleased(int keyCode) {
    keyPressTime = 0;
  }

  /**
   * Called both by the platform and by run for repeats. The first press arms the repeat with an
   * 800 ms delay, and run shortens it to 100 ms after that. Input does nothing while a slide runs
   * or the canvas is hidden, and modes 2, 3 and 5 ignore keys entirely.
   */
  public final synchronized void keyPressed(int keyCode) {
    if (inputLocked == false && isShown()) {
      // Remember the key so the run loop can repeat it while held.
      if (keyPressTime == 0) {
        keyPressTime = M.now();
        keyRepeatDelay = 800;
        repeatKeyCode = keyCode;
      }
      int action = M.mapKey(keyCode);

      switch (mode) {
      case 0: {
        // The # key opens the stats panel when the game allows it. Otherwise the key is
        // ignored.
        if (action == KEY_POUND) {
          if (M.instance.canShowStats()) {
            showStats();
            return;
          }
          break;
        }
        // The focused widget returns false to consume the key. If it throws, dispatch stays true
        // and the key still reaches the game.
        boolean dispatch = true;
        if (focusedWidget >= 0 && mode != 1) {
          Widget[] shownWidgets;
          int focused;
          try {
            shownWidgets = widgets;
            focused = focusedWidget;
            if (focused >= 0 && focused < shownWidgets.length) {
              try {
                dispatch &= shownWidgets[focused].handleCommand(action);
              } catch (Exception ignored) {
              }
            }
          } catch (Exception ignored) {
          }
        }
        if (dispatch)
          M.instance.sendCommand(action);
        return;
      }
      case 1: {
        dialog.handleCommand(action);
        break;
      }
      // Stats panel: -2 scrolls down and -1 scrolls up, one line at a time, clamped to the
      // measured content. Any other action starts the 500 ms closing slide.
      case 4:
        switch (action) {
        case -2:
          scrollY += lineHeight;
          if (scrollY > contentHeight - screenHeight) {
            scrollY = contentHeight - screenHeight;
          }
          return;
        case -1:
          scrollY -= lineHeight;
          if (scrollY < 0) {
            scrollY = 0;
          }
          return;
        default:
          mode = 5;
          animationEnd = M.now() + 500;
          inputLocked = true;
          return;
        }
      }
    }
  }

  /**
   * Does nothing when M.state is 2. Otherwise it builds the snapshot text and starts the opening
   * slide. It is not synchronized, so render may draw a frame while the lines are still being
   * filled in.
   */
  public final void showStats() {
    if (M.state == 2)
      return;
    else {
      levelLine = "Poziom: " + M.instance.level;
      moneyLine = "Kasa: " + M.instance.money + "zł";
      mileageLine = "Przebieg: " + M.instance.mileage;
      // Tank units are 32 per eighth. Any fraction rounds up a unit, so fuel 95 with a fraction
      // gives 96 >> 5 = 3/8.
      fuelLine = "Wacha: "
          + ((M.instance.fuel + (M.instance.fuelFraction > 0 ? 1 : 0)) >> 5) + "/8";
      oilLine = "Olej: "
          + ((M.instance.oil + (M.instance.oilFraction > 0 ? 1 : 0)) >> 5) + "/8";
      // The displayed level never goes below 1.
      prestigeLine = "Lans: " + Math.max(M.instance.prestige, 1) + "/100";
      // pimpLevel is scaled to 1024. For example, 512 gives 51200 >> 10 = 50/100.
      pimpLine = "Pic: " + ((M.instance.car.pimpLevel * 100) >> 10) + "/100";
      penaltyLine = "Punkty karne: " + M.instance.penaltyPoints + "/24";
      carLine = "Furka: " + TuningCar.parts[0][TuningCar.slotIndex[0][M.instance.car.selected[0]]].name;
      weightLine = "  Waga: " + M.instance.car.computeWeight() + "kg";
      priceLine = "  Cena: " + M.instance.car.computePrice() + "zł";
      int dragArea = M.instance.car.computeStats();
      // computeStats returns drag area in hundredths. For example, 1234 shows as 12 followed by
      // the padded 34.
      dragLine = "  CxA: " + (dragArea / 100) + "." + M.pad(dragArea % 100, 2) + " m2";
      powerLine = "  Moc: " + M.instance.car.peakPowerRaw + "kW/" + M.instance.car.peakPowerHp
          + "HP @" + (M.instance.car.peakPowerRpm / 100) + "rpm";
      torqueLine = "  Moment: " + M.instance.car.peakTorque + "Nm @"
          + (M.instance.car.peakTorqueRpm / 100) + "rpm";
      if (M.instance.hasGirlfriend()) {
        girlfriendLine = "Laska: "
            + TuningCar.parts[9][TuningCar.slotIndex[9][M.instance.car.selected[9]]].name;
        girlfriendCostLine = "Laska wysysa " + M.instance.girlfriendCost + "zł/24h";
        // Mood is clamped to 0 to 99 and then divided into five bands of 20. For example, 45
        // selects index 2.
        girlfriendMoodLine = "Laska humor: "
            + (new String[] { "dno", "chłód", "luz", "git", "super" })[Math.max(
                Math.min(M.instance.girlfriendMood, 99), 0) / 20];
      } else
        girlfriendLine = null;
      winsLine = "  Wygrane: " + M.instance.wins;
      lossesLine = "  Przegranych: " + M.instance.losses;
      reflexLine = "  Refleks: " + M.instance.reflex + "ms";
      if (M.instance.job >= 0) {
        long training = M.instance.trainingRemaining();
        // While training, the current job is the one before the trained one.
        if (M.instance.job > 0 || training <= 0 && M.instance.job == 0) {
          jobLine = "Praca: "
              + M.jobNames[M.instance.job - (training > 0 ? 1 : 0)];
          wageLine = "  Dniówka: "
              + M.jobWages[M.instance.job - (training > 0 ? 1 : 0)] + "zł";
          payLine = "  Wypłata za: "
              + M.formatDuration(86400000L - (M.now() - M.instance.lastPayTime));
        } else
          jobLine = null;
        if (training > 0) {
          trainingLine = "Szkolenie: " + M.jobNames[M.instance.job];
          trainingWageLine = "  Dniówka: " + M.jobWages[M.instance.job] + "zł";
          trainingEndLine = "  Koniec za: " + M.formatDuration(training);
        } else
          trainingLine = null;
      } else
        jobLine = trainingLine = null;
      // Play time in whole minutes, split into days of 1440 minutes. For example, 3000 minutes is
      // 2 days and (3000 - 2880) / 60 = 2 hours.
      int minutes = (int) ((M.now() - M.instance.startTime) / 60000);
      playTimeLine = "Gra trwa " + (minutes / 1440) + " dni "
          + ((minutes - ((minutes / 1440) * 1440)) / 60) + " godz.";
      onlineWonLine = "  Kasa wygrana: " + M.instance.onlineMoneyWon + "zł";
      onlineLostLine = "  Kasa przegrana: " + M.instance.onlineMoneyLost + "zł";
      onlineResultsLine = "  Wygrane/przegrane/remis: " + M.instance.onlineWins + "/"
          + M.instance.onlineLosses + "/" + M.instance.onlineDraws;
      if (M.instance.waitingForOpponent) {
        waitingLine = "  Czekam na przeciwnika, stawka: "
            + (M.instance.bet > 0 ? M.instance.bet + "zł" : "brak");
      } else
        waitingLine = null;
      animationEnd = M.now() + 500;
      inputLocked = true;
      mode = 3;
      // The bob starts from the middle of the table moving forward.
      bounceIndex = (M.bobOffsets.length - 1) >> 1;
      bounceStep = 1;
    }
  }

  /**
   * Frame loop. Any exception leaves the loop and ends the thread, after which no more frames are
   * drawn or keys repeated.
   */
  public final void run() {

    try {
      this.screenGraphics = this.getGraphics();
      while (true) {
        if (this.visible == true) {
          Graphics g = this.screenGraphics;

          long t = M.now();
          // Checked once without the lock and again under it, because keyReleased or hideNotify
          // may clear keyPressTime in between.
          if (this.keyPressTime > 0
              && t - this.keyPressTime >= this.keyRepeatDelay) {
            synchronized (this) {
              if (this.keyPressTime > 0
                  && t - this.keyPressTime >= this.keyRepeatDelay) {
                this.keyPressed(this.repeatKeyCode);
                // Restarts the repeat interval from this frame's time.
                this.keyPressTime = t;
                this.keyRepeatDelay = 100;
              }
            }
          }
          // Keep frames at least 30 ms apart.
          if (0 < t - this.lastFrameTime
              && t - this.lastFrameTime < 30) {
            try {
              Thread.sleep(30 - t + this.lastFrameTime);
            } catch (InterruptedException ignored) {
            }
            this.lastFrameTime += 30;
          } else
            this.lastFrameTime = t;

          this.render(g);
          try {
            // Keeps the backlight at full while frames are drawn. Errors are ignored, so devices
            // without this control keep running.
            DeviceControl.setLights(0, 100);
          } catch (Throwable ignored) {
          }

          this.flushGraphics();

        } else {
          synchronized (this) {
            try {
              // Woken by notifyAll in showNotify.
              this.wait();
            } catch (InterruptedException ignored) {
            }
          }
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Draws the text centred on a red strip 10 pixels wider than the text, then copies it rotated
   * 270 degrees into an image with width and height swapped, giving a vertical label.
   */
  public final static Image createLabelImage(BitmapFont font, String s) {
    Image image = Image.createImage(font.textWidth(s) + 10, font.charHeight);
    Graphics g = image.getGraphics();
    g.setColor(0x000000);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    g.setColor(0xf80000);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    font.drawAligned(g, s, image.getWidth() >> 1, 0, 2, -1);
    Image rotated = Image.createImage(image.getHeight(), image.getWidth());
    rotated.getGraphics().drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
        Sprite.TRANS_ROT270, 0, 0, Graphics.TOP
            | Graphics.LEFT);
    return rotated;
  }

  /**
   * Draws against the right screen edge: position 0 at the top, 1 at the bottom, and any other
   * value centred vertically.
   */
  public final static void drawAligned(Graphics g, Image image, int position) {
    if (position == 0)
      g.drawImage(image, screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
    else if (position == 1)
      g.drawImage(image, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
    else
      g.drawImage(image, screenWidth, screenHeight >> 1, Graphics.RIGHT | Graphics.VCENTER);
  }
}

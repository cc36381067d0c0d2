package pl.ctsms.furka;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.MainMenu;
import unnamed.RaceCanvas;
import unnamed.SplashScreen;
import unnamed.TuningCar;
import unnamed.Widget;

/**
 * The MIDlet: starts the canvas, runs the state machine (2 main menu, 3 garage and city, 4 dealer,
 * 5 races and online), takes every key the canvas, the screens and the dialogs hand on, and holds
 * the game state.
 */
public final class M extends MIDlet {

	public static M instance;
	public static RaceCanvas canvas;

	// major state, and the sub-state code (state << 10) | n, or 0 for the state's default view
	public static int state, screenId, lastScreenId;

	public static final Random random = new Random();

	// 0 the date is fine, 1 the clock looks unset, 3 the clock is before the last time the game ran
	public static int dateStatus;

	public static final int[] easing = new int[33];
	public static final int[] bobOffsets = { 0, 1, 2, 3, 4 };
	public static final int[] palette = new int[64];

	public static Image spriteSheet;
	public static int spriteWidth, spriteHeight;

	static {
		for (int i = 0; i < easing.length; i++)
			easing[i] = 1024 - (1024 * (32 - i) * (32 - i) >> 10);
		// columns 0 and 1 are greys and whites, the others fourteen hues, darker row by row
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 16; c++) {
				int v = 255 - r * 48, rgb;
				if (c == 0)
					rgb = (r * 40) * 0x10101;
				else if (c == 1)
					rgb = v * 0x10101;
				else {
					int h = (c - 2) * 1536 / 14, f = h & 255, p = v * f >> 8, q = v - p;
					int[] k = { v, p, 0, q, v, 0, 0, v, p, 0, q, v, p, 0, v, v, 0, q };
					int s = (h >> 8) * 3;
					rgb = k[s] << 16 | k[s + 1] << 8 | k[s + 2];
				}
				palette[r * 16 + c] = rgb;
			}
	}

	public static final String infoPrefix = "Furka, wersja 1.0. ";
	public static final int servicesId = -1;
	public static final String[] pages = {
			"Zaczynasz z kasą i bez furki. Kup pierwszą furkę w Dziupli, potem dbaj o nią w garażu: zmieniaj części w Składziku, tankuj i wymieniaj olej na Stacji.",
			"W mieście są Stacja, Bank, Pośredniak, Części, Lakiernik, Remiza, Wystawa, Refleks, Dziupla, Wyścigi, Urząd, Poczta i Złom. Pośredniak daje pracę, a praca daje kasę co 24 godziny.",
			"Na Wyścigach ścigasz się legalnie albo nielegalnie o kasę i lans. Zmieniaj biegi na czas, a wygrasz. Uważaj na punkty karne, paliwo i olej: bez nich furka staje.",
			"Zadania prowadzą Cię przez grę poziom po poziomie. Klawisz # pokazuje Twoje statystyki. Online możesz pisać do innych graczy i ścigać się z nimi." };
	public static final String[] pageOptions = { "Dalej", "Wstecz", "Zamknij" };
	public static int pageIndex;

	public static final String[] jobNames = { "Myjnia", "Kurier", "Mechanik", "Taksówkarz", "Tuner" };
	public static final int[] jobWages = { 100, 200, 400, 700, 1200 };

	// the free order SMS; the real number and codes are not in this build
	public static final int smsNumberOffset = 0, smsNumberDivisor = 1;
	public static final String buildId = "0";
	public static final String[] productCodes = { "GRA1", "GRA2" };
	public static final String[] productDescriptions = { "Gra 1 za darmo.", "Gra 2 za darmo." };
	public static final String[] productOptions = { "Wyślij znajomemu", "Następna", "Zamknij" };
	public static int selectedProduct;

	private MainMenu menu;

	// the game: a save holds all of these
	public int hintFlags, level, job = -1, prestige, penaltyPoints, girlfriendCost, girlfriendMood, wins, losses,
			reflex, fuel, fuelFraction, oil, oilFraction, bet, nextAction;
	public long money, mileage, lastPayTime, startTime, trainingEnd, onlineMoneyWon, onlineMoneyLost;
	public int onlineWins, onlineLosses, onlineDraws;
	public boolean waitingForOpponent, isMale;
	public TuningCar car;

	// the online account
	public long birthDate = Long.MIN_VALUE;
	public String password, phoneNumber, nickname, bannerComment;

	public final Order order = new Order();
	public final Mailbox mailbox = new Mailbox();

	/** The free-game order of the post office: step 11 waits for the friend's number. */
	public static final class Order {
		public int step, kind;
		public String phoneNumber;
	}

	/** A message being written: to a nickname or a phone number. */
	public static final class Mailbox {
		public String recipientNick, recipientPhone, messageTitle, messageText;
		public boolean isNewFriend;
	}

	public M() {
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) {
			// images load through the running MIDlet, so not in the static initializer
			spriteSheet = loadImage("ar");
			spriteWidth = spriteSheet.getWidth();
			spriteHeight = spriteSheet.getHeight();
			RaceCanvas.display = Display.getDisplay(this);
			canvas = new RaceCanvas();
			state = 1;
			canvas.setWidgets(new Widget[] { new SplashScreen(loadImage("sp")) });
		} else
			RaceCanvas.display.setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * Changes the major state, builds its widgets and enters the sub-state.
	 */
	public void switchScreen(int newState, int sub) {
		synchronized (canvas) {
			canvas.close();
			state = newState;
			lastScreenId = screenId;
			screenId = sub;
			switch (newState) {
			case 2:
				menu = new MainMenu(null, false);
				canvas.setWidgets(new Widget[] { menu }, 0);
				break;
			}
		}
	}

	public boolean isGameStarted() {
		return car != null;
	}

	public boolean canShowStats() {
		return car != null && state != 2;
	}

	public boolean hasGirlfriend() {
		return car.selected[9] != -1;
	}

	public long trainingRemaining() {
		return trainingEnd - now();
	}

	public void sendSms(String busyText, String number, String body, int kind) {
	}

	public byte[] buildRequest(int code) {
		return null;
	}

	public void sendRequest(String busyText, String url, int requestId, byte[] body) {
	}

	public static boolean isValidPhoneNumber(String s) {
		if (s == null)
			return false;
		if (s.startsWith("+48"))
			s = s.substring(3);
		if (s.length() != 9)
			return false;
		for (int i = 0; i < 9; i++)
			if (s.charAt(i) < '0' || s.charAt(i) > '9')
				return false;
		return true;
	}

	public static String formatDuration(long ms) {
		long m = Math.max(ms, 0) / 60000;
		return m >= 1440 ? m / 1440 + " dni " + m % 1440 / 60 + " godz." : m / 60 + " godz. " + m % 60 + " min";
	}

	public void setSubState(int code) {
		lastScreenId = screenId;
		screenId = code;
	}

	/**
	 * The one entry for keys: -1..-7 from the canvas and the screens, Integer.MIN_VALUE + option for
	 * a dialog's choice.
	 */
	public void sendCommand(int key) {
		if (key >= Integer.MIN_VALUE && key < Integer.MIN_VALUE + 64) {
			if (state == 2)
				menuChoice(key - Integer.MIN_VALUE);
		}
	}

	private void menuChoice(int option) {
		canvas.close();
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Nokia-style codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 and -7 the soft keys; the
	 * digits 2, 8, 4, 6, 5 stand for the arrows and fire, 1 and 3 for the soft keys.
	 */
	public static int mapKey(int keyCode) {
		switch (keyCode) {
		case '1':
			return -6;
		case '3':
			return -7;
		case '2':
			return -1;
		case '8':
			return -2;
		case '4':
			return -3;
		case '6':
			return -4;
		case '5':
			return -5;
		case -6:
		case -7:
			return keyCode;
		}
		if (keyCode >= 0)
			return keyCode;
		try {
			switch (canvas.getGameAction(keyCode)) {
			case Canvas.UP:
				return -1;
			case Canvas.DOWN:
				return -2;
			case Canvas.LEFT:
				return -3;
			case Canvas.RIGHT:
				return -4;
			case Canvas.FIRE:
				return -5;
			}
		} catch (Exception e) {
		}
		return keyCode;
	}

	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The font strip and the logo; the placeholders ship plain, so nothing is decoded.
	 */
	public static Image unscramble(String name) {
		return loadImage(name);
	}

	/**
	 * A dialog option: the text centred on a red box 10 px wider than it.
	 */
	public static Image renderLabel(String text, BitmapFont font) {
		Image image = Image.createImage(font.textWidth(text) + 10, font.charHeight);
		Graphics g = image.getGraphics();
		g.setColor(0xf80000);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		font.drawAligned(g, text, image.getWidth() >> 1, 0, 2, -1);
		return image;
	}

	/**
	 * A copy of a part sprite in the palette colour: each pixel's brightness scales the colour,
	 * and its alpha is kept.
	 */
	public static Image tintImage(Image src, int variant) {
		int w = src.getWidth(), h = src.getHeight(), c = palette[variant & 63];
		int[] px = new int[w * h];
		src.getRGB(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			int l = ((px[i] >> 16 & 255) + (px[i] >> 8 & 255) + (px[i] & 255)) / 3;
			px[i] = px[i] & 0xff000000 | ((c >> 16 & 255) * l >> 8) << 16 | ((c >> 8 & 255) * l >> 8) << 8
					| (c & 255) * l >> 8;
		}
		return Image.createRGBImage(px, w, h, true);
	}

	/**
	 * A bar of barW px at x, from y over viewH, with the thumb where scroll (either sign) stands in
	 * contentH.
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int viewH, int contentH, int scroll, int barW) {
		g.setColor(0x202020);
		g.fillRect(x, y, barW, viewH);
		int thumb = contentH <= viewH ? viewH : Math.max(4, viewH * viewH / contentH);
		int pos = contentH <= viewH ? 0 : Math.min(Math.abs(scroll), contentH - viewH) * (viewH - thumb) / (contentH - viewH);
		g.setColor(0xf80000);
		g.fillRect(x, y + pos, barW, thumb);
	}
}

package pl.ctsms.furka;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.BitmapFont;
import unnamed.CarConfigScreen;
import unnamed.GarageCanvas;
import unnamed.MainMenu;
import unnamed.Part;
import unnamed.RaceScreen;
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
	public static final String[] productCodes = { "GRA1", "GRA2", "GRA3" };
	public static final String[] productDescriptions = { "Wybierz grę strzałkami i naciśnij fire. Gra 1: wyścigi po mieście.",
			"Wybierz grę strzałkami i naciśnij fire. Gra 2: rajd terenowy.", "Wybierz grę strzałkami i naciśnij fire. Gra 3: tuning motocykli." };
	public static final String[] productOptions = { "Gra 1", "Gra 2", "Gra 3", "Anuluj" };
	// the paid services' short number (a placeholder: the real one is not in this build)
	private static final String PAID_NUMBER = "7246";
	public static int selectedProduct;

	public static final String[] jobDescriptions = { "Myjesz fury na myjni za grosze.", "Rozwozisz paczki po mieście.",
			"Grzebiesz w silnikach w warsztacie.", "Wozisz ludzi po mieście.", "Stroisz fury najlepszym w mieście." };

	// the tasks: each level's tasks as "name|details"
	public static final String[][] LEVELS = {
			{ "Pierwsza fura|Kup w Dziupli swoją pierwszą furę.", "Do pełna|Zatankuj furę na Stacji.",
					"Robota|Weź pracę w Pośredniaku.", "Papiery|Zarejestruj furę w Urzędzie." },
			{ "OC|Wykup OC w Urzędzie, bez niego zbierasz punkty karne.", "Nowa część|Kup nową część w Częściach.",
					"Wyścig|Wygraj legalny wyścig na Wyścigach.", "Refleks|Zrób test refleksu w mieście." },
			{ "Lakiernik|Pomaluj coś u Lakiernika.", "Wystawa|Wystaw furę na Wystawie.",
					"Nielegal|Wygraj nielegalny wyścig.", "Laseczka|Poderwij laskę w Remizie." } };
	// what marks each task done, [level][task]
	private static final int[][] TASKS = { { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 8, 9, 10, 11 } };
	private static final int BUY_CAR = 0, FUEL = 1, JOB = 2, REGISTER = 3, INSURANCE = 4, PART = 5, LEGAL_WIN = 6, REFLEX = 7,
			PAINT = 8, EXHIBIT = 9, ILLEGAL_WIN = 10, GIRL = 11;

	private static final long DAY = 86400000L;
	// a full tank lasts three days and the oil ten, at 200 km a day; the use is per km in 1/256 units
	private static final int FUEL_PER_KM = 256 * 256 / 600, OIL_PER_KM = 256 * 256 / 2000;
	private static final int[] TANK_LITRES = { 50, 5 }, LITRE_MULTIPLIERS = { 5, 50 };
	private static final int REGISTRATION_PRICE = 300, INSURANCE_PRICE = 500, PICTURES_PRICE = 50, PAINT_PRICE = 100,
			RESCUE_PRICE = 200;

	private MainMenu menu;
	private GarageCanvas garage;
	private CarConfigScreen dealer;
	private RaceScreen raceScreen;

	public final Object saveLock = new Object(), drawLock = new Object();
	private final Vector messages = new Vector();

	// the game: a save holds all of these
	public int hintFlags, level, job = -1, prestige, penaltyPoints, girlfriendCost, girlfriendMood, wins, losses,
			reflex, fuel, fuelFraction, oil, oilFraction, bet, nextAction, pendingPlace = -1, endingType = -1;
	public long money, mileage, lastPayTime, startTime, trainingEnd, onlineMoneyWon, onlineMoneyLost, insuranceEnd = Integer.MIN_VALUE,
			exhibitTime, debt;
	private long lastTime, girlTime, picturesTime, debtRate;
	private boolean registered, saved, training;
	public int onlineWins, onlineLosses, onlineDraws;
	public boolean waitingForOpponent, isMale;
	public TuningCar car;
	public Vector[] partChoices;
	public boolean[][] taskDone;

	// the races: records per distance, streaks, the hourly offers and the stake of the race run now
	private static final int[] DISTANCES = { 402, 800, 1500, 3000, 10000 };
	public int[] bestTimes = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };
	public int skill, winStreak, illegalStreak, seedOffset, startupTab, membership;
	public long[][] offerSeeds = new long[4][5];
	public boolean[][][] offerUsed = new boolean[4][5][];
	public int[] savedTargets;
	public boolean engineBlown, resultReady;
	private int raceStake;

	// the garage's status bar: three rows of two
	public int leftWidth, rightWidth;
	public String moneyLabel, debtLabel, fuelLabel, oilLabel, penaltyLabel, prestigeLabel;

	// the reflex test: 0 off, -1 waiting for the signal, else the time it showed
	private long reflexShown;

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
		public boolean isReply;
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
			load();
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
		if (saved)
			saveGame();
		notifyDestroyed();
	}

	/**
	 * Changes the major state, builds its widgets and enters the sub-state.
	 */
	public void switchScreen(int newState, int sub) {
		synchronized (canvas) {
			canvas.closeDialog();
			if (state == 3 || state == 4)
				saveGame();
			state = newState;
			lastScreenId = screenId;
			screenId = sub;
			garage = null;
			dealer = null;
			raceScreen = null;
			switch (newState) {
			case 2:
				menu = new MainMenu(null, isGameStarted());
				canvas.setWidgets(new Widget[] { menu }, 0);
				break;
			case 3:
				garage = new GarageCanvas();
				canvas.setWidgets(new Widget[] { garage });
				enterGarage();
				break;
			case 4:
				dealer = new CarConfigScreen();
				canvas.setWidgets(new Widget[] { dealer });
				break;
			case 5:
				// the garage's menu comes in at 0x1401, the city at 0; "Wróć" goes back there
				startupTab = sub == 0 ? 0 : Integer.MIN_VALUE;
				raceScreen = new RaceScreen();
				canvas.setWidgets(new Widget[] { raceScreen });
				raceScreen.enterState();
				break;
			}
		}
	}

	public void setSubState(int code) {
		synchronized (canvas) {
			lastScreenId = screenId;
			screenId = code;
			if (state == 3)
				enterGarage();
			else if (state == 5 && code == 0x1408)
				// the race's own thread ends the race: its dialog opens on the event thread, as
				// a dialog opened under the canvas's lock elsewhere can wait on it for ever
				RaceCanvas.display.callSerially(new Runnable() {
					public void run() {
						synchronized (canvas) {
							if (state == 5 && screenId == 0x1408)
								raceScreen.enterState();
						}
					}
				});
			else if (state == 5) {
				raceScreen.enterState();
				if (code >= 0x140c)
					onlineEntered();
			}
		}
	}

	/** The garage's views: a game that has ended shows why first. */
	private void enterGarage() {
		// without a car the garage is empty, as in a new game
		if (screenId == 0 && car.selected[0] == -1)
			screenId = 3076;
		if ((screenId == 0 || screenId == 3076) && ending() >= 0 && ending() <= 3)
			screenId = 3078;
		labels();
		garage.refresh();
	}

	/**
	 * The one entry for keys: -1..-7 from the canvas and the screens, Integer.MIN_VALUE + option for
	 * a dialog's choice.
	 */
	public void sendCommand(int key) {
		synchronized (canvas) {
			if (key >= Integer.MIN_VALUE && key < Integer.MIN_VALUE + 64) {
				int option = key - Integer.MIN_VALUE;
				String[] options = canvas.dialog == null ? null : canvas.dialog.options;
				canvas.closeDialog();
				if (state == 2)
					menuChoice(option);
				else if (state == 3)
					garageChoice(option, options);
				else if (state == 4 && options == RaceCanvas.OPTIONS_BANK && option == 0) {
					pendingPlace = 1;
					switchScreen(3, 3075);
				}
				else if (state == 5 && screenId >= 0x140c)
					onlineChoice(option, options);
				else if (state == 5)
					raceChoice(option);
				return;
			}
			if (canvas.isDialogShown())
				return;
			if (state == 3)
				garageKey(key);
			else if (state == 4)
				dealerKey(key);
			else if (state == 5 && screenId >= 0x140c)
				onlineKey(key);
			else if (state == 5)
				raceKey(key);
		}
	}

	/** The races (state 5 up to the online menu). */
	private void raceKey(int key) {
		RaceScreen rs = raceScreen;
		switch (screenId) {
		case 0:
		case 0x1401:
			if (key == -7)
				switchScreen(3, startupTab == Integer.MIN_VALUE ? 0 : 3075);
			else if (key == -5)
				setSubState(rs.legalityIndex < 2 ? 0x1402 : rs.legalityIndex == 2 ? 0x140c : 0x140a);
			else
				break;
			return;
		case 0x1402:
			if (key == -7)
				setSubState(0x1401);
			else if (key == -5)
				setSubState(hasFuelFor(rs.distanceIndex) ? 0x1403 : 0x140b);
			else
				break;
			return;
		case 0x1403:
			if (key == -7)
				setSubState(0x1402);
			else if (key == -5) {
				int stake = rs.opponentStakes == null ? 0 : rs.opponentStakes[rs.opponentIndex];
				if (!hasFuelFor(rs.distanceIndex))
					setSubState(0x140b);
				else if (stake + (rs.legalityIndex == 0 && rs.firstRaceRound ? 10 : 0) > money)
					canvas.showDialog("Masz za mało kasy na ten wyścig.");
				else {
					offerUsed[rs.legalityIndex][rs.distanceIndex][rs.opponentIndex] = true;
					setSubState(0x1404);
				}
			} else
				break;
			return;
		case 0x1409:
			if (key == -7)
				setSubState(0x1403);
			return;
		case 0x140a:
			if (key == -7)
				setSubState(0x1401);
			return;
		}
		rs.handleKey(screenId, key);
	}

	private void raceChoice(int option) {
		switch (screenId) {
		case 0x1404:
			setSubState(0x1405);
			break;
		case 0x1408:
			if (engineBlown) {
				// the engine is gone: the game ends in the garage
				engineBlown = resultReady = false;
				endingType = 3;
				switchScreen(3, 0);
			} else
				setSubState(option == 0 ? 0x1403 : 0x1409);
			break;
		case 0x140b:
			setSubState(0x1401);
			break;
		}
	}

	private boolean hasFuelFor(int distance) {
		return fuel * 256 + fuelFraction > raceKm(distance) * FUEL_PER_KM * 4;
	}

	private static int raceKm(int distance) {
		return Math.max(1, DISTANCES[distance] / 1000);
	}

	/** At the start: the stake and the 10 zł entry are paid; quitting the race loses them. */
	public void placeStake(int stake, boolean payEntryFee) {
		raceStake = stake;
		money -= stake + (payEntryFee ? 10 : 0);
		losses++;
		saveGame();
	}

	/** After the race: 0 win, 1 loss, 2 draw; the stake comes back doubled on a win. */
	public void settleStake(int outcome, int signedStake) {
		boolean legal = raceScreen.legalityIndex == 0;
		int km = raceKm(raceScreen.distanceIndex);
		mileage += km;
		burnFuel(km * FUEL_PER_KM * 4);
		if (outcome != 1) {
			losses--;
			money += raceStake * (outcome == 0 ? 2 : 1);
		}
		if (outcome == 0) {
			wins++;
			prestige = Math.min(100, prestige + (legal ? 1 : 2));
			girlfriendMood = Math.min(99, girlfriendMood + 5);
			task(legal ? LEGAL_WIN : ILLEGAL_WIN);
		} else if (outcome == 1)
			prestige = Math.max(0, prestige - 1);
		if (legal)
			winStreak = outcome == 0 ? winStreak + 1 : 0;
		else {
			illegalStreak = outcome == 0 ? illegalStreak + 1 : 0;
			// the police watch the illegal races
			if (randomInt(5) == 0) {
				penaltyPoints += 4;
				showNotice("Policja! +4 punkty karne");
			}
		}
		skill = wins - losses;
		raceStake = 0;
		saveGame();
	}

	private void menuChoice(int option) {
		switch (screenId) {
		case 2052:
			// the controls help is seen: play goes on from where it stopped
			hintFlags |= 1;
			saveGame();
			screenId = 0;
			menu.handleCommand(-5);
			return;
		case 2054: {
			String choice = menu.menuItems[option];
			if (choice.equals("Regulamin"))
				openAddress("http://www.racing-game.example/regulamin");
			else if (choice.equals("Aktualizacja"))
				openAddress("http://www.racing-game.example/furka");
			else if (choice.equals("Serwisy"))
				openAddress("http://www.racing-game.example/serwisy?id=" + servicesId);
			break;
		}
		case 2058:
			if (option != 2) {
				pageIndex = (pageIndex + (option == 0 ? 1 : pages.length - 1)) % pages.length;
				canvas.showDialog(pages[pageIndex], pageOptions);
				return;
			}
			break;
		case 2059:
			if (option == 0) {
				destroyApp(true);
				return;
			}
			newGame();
			dateStatus = 0;
			menu.state = 3;
			break;
		case 2060:
			menu.state = 3;
			break;
		}
		screenId = 0;
	}

	private void openAddress(String url) {
		try {
			platformRequest(url);
		} catch (Exception e) {
			canvas.showDialog("Nie udało się otworzyć strony " + url);
		}
	}

	/** The garage and the city (state 3). */
	private void garageKey(int key) {
		switch (screenId) {
		case 0:
		case 3076:
			if (key == -7) {
				switchScreen(2, 0);
				return;
			}
			if (key == -6) {
				setSubState(3074);
				return;
			}
			if (key == '0') {
				setSubState(3075);
				return;
			}
			if (key == -5) {
				int st = garage.menuStates[garage.menuSelection << 1], sub = garage.menuStates[(garage.menuSelection << 1) + 1];
				if (sub == Integer.MIN_VALUE)
					canvas.showStats();
				else if (st == state)
					setSubState(sub);
				else {
					startupTab = Integer.MIN_VALUE;
					switchScreen(st, sub);
				}
				return;
			}
			break;
		case 3073:
			if (key == -7) {
				saveGame();
				setSubState(0);
				return;
			}
			break;
		case 3074:
			if (key == -7) {
				setSubState(0);
				return;
			}
			if (key == -6 && level < LEVELS.length && !taskDone[level][garage.selectedEntry]) {
				// "Omiń": the task counts as done
				markTask(level, garage.selectedEntry);
				saveGame();
				garage.refresh();
				return;
			}
			break;
		case 3075:
			if (!garage.inCityMenu) {
				if (key == -7) {
					setSubState(0);
					return;
				}
				GarageCanvas city = garage;
				city.onKeyPressed(screenId, key);
				if (city.inCityMenu && city.selectedTown == 4)
					hintFlags |= 8;
				return;
			}
			int town = garage.selectedTown, row = garage.selectedRow;
			if (key == -5 && (town <= 2 || town == 6 || town == 10 || town == 11)) {
				cityAction(town, row);
				return;
			}
			if (key == -6 && town == 3 && garage.focusState == 1) {
				buyPart();
				return;
			}
			if (key == -6 && town == 4) {
				paint();
				return;
			}
			break;
		}
		garage.onKeyPressed(screenId, key);
	}

	private void garageChoice(int option, String[] options) {
		switch (screenId) {
		case 3076:
		case 3079:
			switchScreen(4, 0);
			return;
		case 3077:
			setSubState(option == 0 ? 3074 : 0);
			return;
		case 3078:
			if (option == 1) {
				newGame();
				setSubState(3076);
			} else
				rescue();
			return;
		case 3075:
			if (reflexShown != 0) {
				reflexChoice();
				return;
			}
			if (options == RaceCanvas.OPTIONS_YES_NO) {
				// asked once a week at the most
				prizeDeadline = now() + 7 * DAY;
				if (option == 0)
					orderPrize();
				return;
			}
			if (options != null && options.length == 2 && options[1].equals("Gram od nowa")) {
				if (option == 1) {
					newGame();
					setSubState(3076);
				}
				return;
			}
			if (options == productOptions) {
				if (option < productCodes.length)
					orderProduct(option);
			} else if (order.step == 11)
				// a bad number: the friend's number is asked again
				askFriendNumber();
			return;
		}
	}

	/** Acts on fire in a city place with a list. */
	private void cityAction(int town, int row) {
		switch (town) {
		case 0: {
			// fills the tank or the oil to full, priced per litre as the station shows
			int have = row == 0 ? fuel : oil, litres = ((256 - have) * TANK_LITRES[row] + 255) >> 8;
			long cost = (long) litres * garage.fuelNumerators[row] * LITRE_MULTIPLIERS[row] / garage.fuelDenominators[row];
			if (have >= 256)
				canvas.showDialog(row == 0 ? "Bak jest pełny." : "Oleju jest do pełna.");
			else if (cost > money)
				canvas.showDialog("Masz za mało kasy, do pełna trzeba " + cost + "zł.");
			else {
				money -= cost;
				if (row == 0) {
					fuel = 256;
					fuelFraction = 0;
				} else {
					oil = 256;
					oilFraction = 0;
				}
				task(FUEL);
				showNotice((row == 0 ? "Zatankowane do pełna: " : "Olej wymieniony: ") + litres + "L za " + cost + "zł");
			}
			break;
		}
		case 1: {
			// a loan is paid back in ten daily instalments with 10% on top
			int amount = garage.loanAmounts[row];
			money += amount;
			debt += amount + amount / 10;
			debtRate = Math.max(debtRate, debt / 10);
			showNotice("Pożyczka: +" + amount + "zł, do spłaty " + debt + "zł");
			break;
		}
		case 2: {
			if (row == job)
				canvas.showDialog("Już tu pracujesz.");
			else if (row < job)
				canvas.showDialog("Masz już lepszą robotę.");
			else if (row > job + 1)
				canvas.showDialog("Najpierw musisz popracować jako " + jobNames[row - 1] + ".");
			else if (money < jobWages[row] >> 1)
				canvas.showDialog("Szkolenie kosztuje " + (jobWages[row] >> 1) + "zł, masz za mało kasy.");
			else {
				// the training costs half a day's pay and lasts as many days as the job's place on the list
				money -= jobWages[row] >> 1;
				payWages();
				job = row;
				trainingEnd = now() + row * DAY;
				training = row > 0;
				if (row == 0)
					lastPayTime = now();
				task(JOB);
				showNotice(row == 0 ? "Zaczynasz pracę: " + jobNames[row] : "Szkolenie na " + jobNames[row] + " potrwa " + formatDuration(row * DAY));
			}
			break;
		}
		case 6: {
			int price = garage.exhibitPrices[row];
			if (price > money) {
				canvas.showDialog("Masz za mało kasy na to miejsce.");
				break;
			}
			money -= price;
			exhibitTime = now();
			task(EXHIBIT);
			// the better the place, the pic and the girl, the better the chance and the prize
			int chance = (car.pimpLevel * (30 + 15 * row) >> 10) + (hasGirlfriend() ? 15 : 0);
			if (randomInt(100) < chance) {
				int prize = price * (3 + row) + (hasGirlfriend() ? price : 0);
				money += prize;
				prestige = Math.min(100, prestige + 1 + row);
				canvas.showDialog("Fura się podobała! Zarobiłeś " + prize + "zł, lans w górę.");
			} else
				canvas.showDialog("Nikt nie zwrócił uwagi na Twoją furę. Odpicuj ją bardziej i spróbuj jutro.");
			garage.inCityMenu = false;
			break;
		}
		case 10: {
			long left = picturesTime + DAY - now();
			if (row == 0 && registered)
				canvas.showDialog("Fura jest już zarejestrowana.");
			else if (row == 2 && left > 0)
				canvas.showDialog("Na pokaz zdjęć możesz iść raz na 24h, spróbuj za " + formatPeriod(left));
			else if (row == 2 && penaltyPoints == 0)
				canvas.showDialog("Nie masz punktów karnych.");
			else {
				int price = row == 0 ? REGISTRATION_PRICE : row == 1 ? INSURANCE_PRICE : PICTURES_PRICE;
				if (price > money) {
					canvas.showDialog("Masz za mało kasy, to kosztuje " + price + "zł.");
					break;
				}
				money -= price;
				if (row == 0) {
					registered = true;
					task(REGISTER);
					canvas.showDialog("Fura zarejestrowana, " + price + "zł.");
				} else if (row == 1) {
					insuranceEnd = now();
					task(INSURANCE);
					canvas.showDialog("OC wykupione na 30 dni, " + price + "zł.");
				} else {
					picturesTime = now();
					penaltyPoints = Math.max(0, penaltyPoints - 10);
					canvas.showDialog("Obejrzałeś pokaz, masz teraz " + penaltyPoints + " punktów karnych.");
				}
			}
			break;
		}
		case 11:
			order.kind = row;
			if (row == 0)
				askFriendNumber();
			else
				canvas.showDialog(productDescriptions[selectedProduct], productOptions).selectedOption = selectedProduct;
			return;
		}
		labels();
		saveGame();
	}

	/** Części: "Kup" buys the part the shop shows, fitted at once. */
	private void buyPart() {
		Part part = TuningCar.parts[garage.selectedCategory][garage.selectedPart];
		Vector owned = partChoices[garage.selectedCategory];
		for (int i = 0; i < owned.size(); i++)
			if ((((Integer) owned.elementAt(i)).intValue() & 255) == part.id)
				return;
		if (part.price > money) {
			canvas.showDialog("Masz za mało kasy, " + part.name + " kosztuje " + part.price + "zł.");
			return;
		}
		money -= part.price;
		owned.addElement(new Integer(part.id | garage.selectedVariant << 8));
		car.setPart(garage.selectedCategory, part.id, garage.selectedVariant);
		garage.setPartInfo(true);
		task(PART);
		showNotice("Kupiłeś " + part.name + " za " + part.price + "zł");
		labels();
		saveGame();
	}

	/** Lakiernik: "Maluj" gives every chosen part its new colour, priced per part. */
	private void paint() {
		int[] colors = garage.slotColors;
		int count = 0;
		for (int pass = 0; pass < 2; pass++) {
			if (pass == 1 && (count == 0 || count * PAINT_PRICE > money))
				break;
			for (int i = 0; i < TuningCar.categoryCount; i++) {
				if (!TuningCar.isUpgradeSlot(i) || car.selected[i] == -1 || colors[i] == -1)
					continue;
				Vector owned = partChoices[i];
				for (int k = 0; k < owned.size(); k++) {
					int value = ((Integer) owned.elementAt(k)).intValue();
					if ((value & 255) == car.selected[i] && (value >> 8 & 255) != colors[i]) {
						if (pass == 0)
							count++;
						else {
							owned.setElementAt(new Integer(value & 255 | colors[i] << 8), k);
							car.loadImage(i, colors[i]);
						}
					}
				}
			}
		}
		if (count == 0) {
			canvas.showDialog("Wybierz nowy kolor, zanim naciśniesz 'Maluj'.");
			return;
		}
		if (count * PAINT_PRICE > money) {
			canvas.showDialog("Malowanie kosztuje " + count * PAINT_PRICE + "zł, masz za mało kasy.");
			return;
		}
		money -= count * PAINT_PRICE;
		task(PAINT);
		canvas.showDialog("Pomalowane! " + count * PAINT_PRICE + "zł.");
		labels();
		saveGame();
	}

	/** The dealer (state 4): browse, colour, buy. */
	private void dealerKey(int key) {
		if (key == -7 && !dealer.canBuy) {
			switchScreen(3, 3075);
			return;
		}
		if (key == -7 || key == -5) {
			int price = dealer.car.computePrice();
			if (price > money) {
				// without a car there is no other way on than the bank
				canvas.showDialog("Masz za mało kasy na tę furę, kosztuje " + price + "zł, a masz " + money + "zł.",
						dealer.canBuy ? RaceCanvas.OPTIONS_BANK : RaceCanvas.OPTIONS_OK);
				return;
			}
			boolean first = !isGameStarted() && level == 0 && !taskDone[0][0];
			money -= price;
			// the old car goes; the new one comes with its body, wheels, engine and gearbox
			int[] fitted = new int[TuningCar.categoryCount];
			partChoices = new Vector[TuningCar.categoryCount];
			for (int i = 0; i < fitted.length; i++) {
				partChoices[i] = new Vector();
				fitted[i] = dealer.car.selected[i];
				if (fitted[i] != -1)
					partChoices[i].addElement(new Integer(fitted[i] | (i == 0 ? dealer.colorIndex : i == 1 ? 16 : 0) << 8));
			}
			car = new TuningCar(partChoices, fitted);
			fuel = oil = 256;
			fuelFraction = oilFraction = 0;
			registered = false;
			endingType = -1;
			lastTime = now();
			task(BUY_CAR);
			labels();
			saved = true;
			switchScreen(3, first ? 3077 : 0);
			return;
		}
		dealer.handleKey(key);
	}

	public boolean isBuyMode() {
		return car.selected[0] == -1;
	}

	public boolean isGameStarted() {
		return saved && car.selected[0] != -1;
	}

	public boolean canShowStats() {
		return state != 2 && car.selected[0] != -1;
	}

	public boolean hasGirlfriend() {
		return car.selected[9] != -1;
	}

	public long trainingRemaining() {
		return trainingEnd - now();
	}

	/** Why the game ended: 0 fuel, 1 oil, 2 penalty points, 3 the engine; -1 it goes on. */
	public int ending() {
		return endingType;
	}

	/** Uratuj: out of fuel, a can brings you home; else the car is lost and a new one is needed. */
	private void rescue() {
		if (endingType == 0) {
			endingType = -1;
			fuel = 32;
			money -= RESCUE_PRICE;
			lastTime = now();
			queue("Przywieźli Ci kanister, " + RESCUE_PRICE + "zł");
			setSubState(0);
		} else {
			endingType = -1;
			if (penaltyPoints >= 24)
				penaltyPoints = 0;
			loseCar();
			setSubState(3079);
		}
		saveGame();
	}

	private void loseCar() {
		car = new TuningCar(null, null);
		partChoices = new Vector[TuningCar.categoryCount];
		for (int i = 0; i < partChoices.length; i++)
			partChoices[i] = new Vector();
		girlfriendCost = 0;
	}

	/** A new game: money and no car; the save is overwritten. */
	private void newGame() {
		synchronized (saveLock) {
			reset();
			saved = true;
			saveGame();
		}
	}

	private void reset() {
		{
			loseCar();
			taskDone = new boolean[LEVELS.length][];
			for (int i = 0; i < LEVELS.length; i++)
				taskDone[i] = new boolean[LEVELS[i].length];
			hintFlags &= 1;
			level = prestige = penaltyPoints = wins = losses = girlfriendMood = 0;
			job = endingType = -1;
			money = 110000;
			mileage = debt = debtRate = exhibitTime = picturesTime = 0;
			insuranceEnd = Integer.MIN_VALUE;
			registered = false;
			reflex = 1000;
			startTime = lastTime = lastPayTime = girlTime = now();
			fuel = oil = 256;
			messages.removeAllElements();
		}
	}

	/** Called by a new garage: time runs on to now and the status bar is rebuilt. */
	public void refresh() {
		advanceTime();
		labels();
	}

	/** Runs time on from the last time the game saw to now, also over the time it was closed. */
	private void advanceTime() {
		long now = now();
		if (car.selected[0] == -1 || endingType >= 0) {
			lastTime = now;
			return;
		}
		payWages();
		// 200 km a day: one km every 432 s
		long km = (now - lastTime) / 432000L;
		if (km <= 0)
			return;
		lastTime += km * 432000L;
		mileage += km;
		boolean dry = !burnFuel(km * FUEL_PER_KM);
		int o = oil * 256 + oilFraction - (int) Math.min(km * OIL_PER_KM, 65536);
		oil = Math.max(o, 0) >> 8;
		oilFraction = Math.max(o, 0) & 255;
		// each day on the road: the police take points without registration or OC
		for (long day = (mileage - km) / 200; day < mileage / 200; day++) {
			// the day ends when its 200 km are driven
			if (!registered || insuranceEnd + 30 * DAY < lastTime - (mileage - 200 * day - 200) * 432000L) {
				penaltyPoints += 2;
				queue("Policja: jazda bez " + (registered ? "OC" : "rejestracji") + ", +2 punkty karne");
			}
		}
		if (dry)
			endingType = 0;
		else if (o <= 0)
			endingType = 1;
		else if (penaltyPoints >= 24)
			endingType = 2;
	}

	/** Takes what driving uses from the tank, in 1/256 of a unit; false once it is dry. */
	private boolean burnFuel(long use) {
		int f = (int) Math.max(fuel * 256 + fuelFraction - Math.min(use, 65536), 0);
		fuel = f >> 8;
		fuelFraction = f & 255;
		return f > 0;
	}

	/** Pays the job, the debt and the girl for every 24 h that passed. */
	private void payWages() {
		long now = now();
		int paid = 0;
		while (job >= 0 && now - lastPayTime >= DAY) {
			lastPayTime += DAY;
			int working = lastPayTime < trainingEnd ? job - 1 : job;
			if (working >= 0)
				paid += jobWages[working];
		}
		if (training && now >= trainingEnd) {
			training = false;
			queue("Szkolenie skończone, pracujesz jako " + jobNames[job]);
		}
		if (paid > 0) {
			money += paid;
			queue("Wypłata: +" + paid + "zł");
		}
		while (now - girlTime >= DAY) {
			girlTime += DAY;
			if (debt > 0) {
				long rate = Math.min(debt, debtRate);
				money -= rate;
				debt -= rate;
				queue("Rata pożyczki: -" + rate + "zł");
			}
			if (hasGirlfriend()) {
				money -= girlfriendCost;
				girlfriendMood += money < 0 ? -30 : -10;
				if (girlfriendMood < 0) {
					queue("Laska Cię rzuciła!");
					car.setPart(9, -1, -1);
					partChoices[9].removeAllElements();
				} else
					queue("Laska wydała " + girlfriendCost + "zł");
			}
		}
	}

	/** Rebuilds the garage's status bar from the player's figures. */
	private void labels() {
		synchronized (drawLock) {
			moneyLabel = "Kasa: " + money + "zł";
			debtLabel = "Dług: " + debt + "zł";
			fuelLabel = "Wacha: " + ((fuel + (fuelFraction > 0 ? 1 : 0)) >> 5) + "/8";
			oilLabel = "Olej: " + ((oil + (oilFraction > 0 ? 1 : 0)) >> 5) + "/8";
			penaltyLabel = "Karne: " + penaltyPoints + "/24";
			prestigeLabel = "Lans: " + Math.max(prestige, 1) + "/100";
			BitmapFont font = BitmapFont.BOLD;
			leftWidth = Math.max(font.textWidth(moneyLabel), Math.max(font.textWidth(fuelLabel), font.textWidth(penaltyLabel)));
			rightWidth = Math.max(font.textWidth(debtLabel), Math.max(font.textWidth(oilLabel), font.textWidth(prestigeLabel)));
		}
	}

	private void queue(String message) {
		messages.addElement(message);
	}

	/** The next game message to show, or null. */
	public String nextMessage(String none) {
		if (messages.size() == 0)
			return none;
		String message = (String) messages.elementAt(0);
		messages.removeElementAt(0);
		return message;
	}

	public static void showNotice(String message) {
		synchronized (canvas.notificationLock) {
			canvas.notifications.addElement(message);
		}
	}

	/** Marks the task of the current level that the action completes. */
	private void task(int action) {
		if (level < LEVELS.length)
			for (int i = 0; i < TASKS[level].length; i++)
				if (TASKS[level][i] == action && !taskDone[level][i]) {
					queue("Zadanie wykonane: " + LEVELS[level][i].substring(0, LEVELS[level][i].indexOf('|')));
					markTask(level, i);
					return;
				}
	}

	/** A task is done; with all of its level's done the level goes up. */
	private void markTask(int lvl, int i) {
		taskDone[lvl][i] = true;
		for (int k = 0; k < taskDone[lvl].length; k++)
			if (!taskDone[lvl][k])
				return;
		level = lvl + 1;
		prestige = Math.min(100, prestige + 5);
		queue(level < LEVELS.length ? "Awans na poziom " + level + "!" : "Przeszedłeś wszystkie poziomy!");
	}

	/** Remiza: the party at the fire station, where a girl may join you. */
	public void enterFireStation() {
		if (hasGirlfriend()) {
			girlfriendMood = Math.min(99, girlfriendMood + 10);
			canvas.showDialog("Zabawa w remizie z laską była super, humor jej dopisuje!");
			return;
		}
		Part best = null;
		for (int i = 0; i < TuningCar.parts[9].length; i++) {
			Part girl = TuningCar.parts[9][i];
			if (girl.id >= 0 && (girl.fitMask & 1 << car.selected[0]) != 0 && girl.price <= Math.max(prestige, 1) + (car.pimpLevel * 10 >> 10))
				best = girl;
		}
		if (best == null) {
			canvas.showDialog("Żadna laska nie chce z Tobą gadać. Podbij lans i odpicuj furę.");
			return;
		}
		partChoices[9].removeAllElements();
		partChoices[9].addElement(new Integer(best.id));
		car.setPart(9, best.id, 0);
		girlfriendCost = best.price * 20;
		girlfriendMood = 60;
		girlTime = now();
		task(GIRL);
		canvas.showDialog("Poderwałeś laskę: " + best.name + "! Będzie wysysać " + girlfriendCost + "zł na dobę.");
		saveGame();
	}

	/** Refleks: fire as soon as the signal shows; the time is kept in ms. */
	public void startReflexGame() {
		reflexShown = -1;
		canvas.showDialog("Czekaj na sygnał i wtedy od razu naciśnij fire...", new String[0], true, BitmapFont.REGULAR, BitmapFont.SMALL);
		new java.util.Timer().schedule(new java.util.TimerTask() {
			public void run() {
				RaceCanvas.display.callSerially(new Runnable() {
					public void run() {
						synchronized (canvas) {
							if (reflexShown == -1 && canvas.isDialogShown()) {
								canvas.showDialog("TERAZ!", new String[] { "STOP" });
								reflexShown = now();
							}
						}
					}
				});
			}
		}, 1500 + randomInt(2500));
	}

	private void reflexChoice() {
		if (reflexShown == -1)
			canvas.showDialog("Falstart! Naciskaj dopiero na sygnał.");
		else {
			reflex = (int) Math.max(100, Math.min(1499, now() - reflexShown));
			task(REFLEX);
			canvas.showDialog("Twój refleks: " + reflex + "ms");
			saveGame();
		}
		reflexShown = 0;
	}

	/** The exhibition's prize: 50000 zł with the weekly MMS, a paid service. */
	private void orderPrize() {
		sendSms("Wysyłam SMSa po nagrodę...", PAID_NUMBER, "FURA MMS", 1);
	}

	private void askFriendNumber() {
		order.step = 11;
		canvas.showTextBox("Numer telefonu znajomego", null, 12, TextField.PHONENUMBER, true);
	}

	/** Poczta's other games: for yourself at once, for a friend after the friend's number. */
	private void orderProduct(int product) {
		selectedProduct = product;
		if (order.kind == 2) {
			askFriendNumber();
		} else
			sendSms("Wysyłam darmowego SMSa by zamówić grę...", (29476318 - smsNumberOffset) / smsNumberDivisor + "",
					"J2MEORDER#" + productCodes[product] + "#FURA" + buildId, 0);
	}

	/**
	 * Sends a text through the phone's SMS API under the busy dialog: kind 0 a free order, 1 the
	 * prize offer; a paid text that the operator refuses grants nothing.
	 */
	public void sendSms(String busyText, final String number, final String body, final int kind) {
		canvas.showDialog(busyText, new String[0], true, BitmapFont.REGULAR, BitmapFont.SMALL);
		new Thread() {
			public void run() {
				boolean sent = false;
				try {
					MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
					TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
					message.setPayloadText(body);
					try {
						connection.send(message);
						sent = true;
					} finally {
						connection.close();
					}
				} catch (Throwable e) {
				}
				final boolean done = sent;
				RaceCanvas.display.callSerially(new Runnable() {
					public void run() {
						synchronized (canvas) {
							canvas.closeDialog();
							smsSent(kind, done);
						}
					}
				});
			}
		}.start();
	}

	private void smsSent(int kind, boolean sent) {
		order.step = 0;
		if (kind == 0)
			canvas.showDialog(sent ? "SMS wysłany, gra jest już w drodze!" : "Nie udało się wysłać SMSa, spróbuj później.");
		else if (kind == 1 && sent) {
			prizeClaimed = true;
			money += 50000;
			labels();
			saveGame();
			canvas.showDialog("Nagroda jest Twoja: 50000zł! MMSy będą przychodzić co tydzień.");
		} else if (kind == 1)
			canvas.showDialog("Płatność nie przeszła, nagroda nie została przyznana.");
		else
			onlineSmsSent(kind, sent);
	}

	// ---- the online part (state 5 from 0x140c on): the account, the messages, the duels, the rankings

	// the requests: the id tells the answer's handler, the body code which fields go into the body:
	// 0x4000 the account, 0x8000 the player's figures, 0x2000 the car and how it is driven, the low
	// bits the request's own fields
	private static final int LOGIN = 32769, CREATE = 32770, NICK = 32775, FIND = 32777, SEND = 32778, LIST = 32779,
			CHAT = 32780, DELETE = 32781, SUBSCRIPTION = 32782, ENTRY = 32784, RESULT = 32785, WITHDRAW = 32786, DUELS = 32787,
			CHALLENGE = 32788, NOTIFY = 32789, RANKING = 32790, RECENT = 32791;

	// the online menu's rows without an account, as the rows of the menu with one
	private static final int[] GUEST_MENU = { 4, 2, 3, 5, 0, 1 };

	private static final String[] ACCOUNT_OPTIONS = { "Zmień ksywę", "Zaloguj jako inny", "Anuluj" },
			WRITE_OPTIONS = { "Do ksywy", "Na numer", "Anuluj" }, CHAT_OPTIONS = { "Otwórz", "Odpowiedz", "Usuń rozmowę", "Anuluj" },
			RANKING_OPTIONS = { "Współczynnik", "Wygrane-przegrane", "Poza siecią", "Anuluj" },
			WAIT_OPTIONS = { "OK", "Wycofaj zgłoszenie" }, STAKE_OPTIONS = { "Stawka", "Bez kasy", "Anuluj" };

	private static final String NO_CONNECTION = "Nie udało się połączyć z serwerem gry. Sprawdź połączenie z Internetem i spróbuj jeszcze raz.",
			NEED_ACCOUNT = "Najpierw załóż konto albo zaloguj się: wybierz 'Konto'.",
			ONLINE_INFO = "Wyścigi w Internecie: załóż konto w 'Konto', podaj ksywę i ścigaj się z innymi graczami o kasę. W 'Wyścigi' wystawisz się do walki albo znajdziesz rywala, w 'Rozmowy' napiszesz do innych, w 'Ranking' zobaczysz najlepszych. Za połączenie z Internetem płacisz według stawek Twojego operatora.",
			CHAT_HELP = "Napisz: wiadomość do gracza, którego znajdziesz po ksywie albo po numerze telefonu. Moje rozmowy: najnowsze na górze; w rozmowie 'Odpowiedz' pozwala odpisać, a 'Wgraj starsze' pokazuje starsze wiadomości. Pisanie wymaga abonamentu, nowe konto ma tydzień za darmo.",
			DUEL_HELP = "Wystaw do walki: ustaw obroty zmiany biegów i przetrzymanie, Twoja fura przejedzie próbę, a Ty czekasz na rywala. Znajdź rywala: wybierz gracza z listy i zmierz się z jego przejazdem. Wygrywa krótszy czas, zwycięzca bierze stawkę.";

	// the busy text while a request runs (null: none)
	private String requestText;
	// the set-up being driven (0 an own entry, 1 a rival's entry) and its hold times, the rivals'
	// accounts and distance, the open chat's player and how many of its messages, the player a reply
	// goes to, the pages of conversations, their players and the last duel's result
	private int duelMode, listDistance, chatWith, chatCount = 10, replyTo, messagePage;
	private int[] holdCopy, entryIds;
	private String[] chatNames;
	private String duelText;
	// a paid text just sent (2 the chat subscription, 3 the notifications) and what it was before
	private int paymentKind;
	private long paidBefore;

	/** The online part's keys when no dialog is open: the menus, the lists and the duel set-up. */
	private void onlineKey(int key) {
		RaceScreen rs = raceScreen;
		int row;
		switch (screenId) {
		case 0x140c:
			if (key == -7)
				setSubState(0x1401);
			else if (key == -5)
				onlineMenu(membership != 0 ? rs.selectedMainMenu : GUEST_MENU[rs.selectedMainMenu]);
			else
				break;
			return;
		case 0x1480:
			if (key == -7)
				setSubState(0x140c);
			else if (key == -5)
				chatMenu(rs.selectedSubMenu);
			else
				break;
			return;
		case 0x1485:
			if (key == -7)
				setSubState(0x1480);
			else if (key == -5) {
				mailbox.recipientNick = rs.playerNames[rs.selectedPlayer];
				mailbox.recipientPhone = null;
				mailbox.messageTitle = "";
				mailbox.isReply = false;
				replyTo = 0;
				box(5256);
			} else
				break;
			return;
		case 0x148b:
			row = rs.selectedMessage;
			if (key == -7)
				setSubState(0x1480);
			else if (key == -5 && row == rs.messageIds.length) {
				messagePage++;
				request(LIST);
			} else if (key == -5)
				openChat(row);
			else if (key == -6 && row < rs.messageIds.length)
				canvas.showDialog("Rozmowa z " + chatNames[row], CHAT_OPTIONS);
			else
				break;
			return;
		case 0x1490:
			if (key == -7)
				setSubState(0x148b);
			else if (key == -6 && rs.conversationPanel.hasMore && rs.conversationPanel.scrollOffset >= 0) {
				rs.conversationPanel.page++;
				chatCount = (rs.conversationPanel.page + 1) * 10;
				request(CHAT);
			} else if (key == -6) {
				mailbox.isReply = true;
				replyTo = chatWith;
				box(5256);
			} else
				break;
			return;
		case 0x1491:
		case 0x1541:
			if (key == -7)
				setSubState(screenId == 0x1491 ? 0x1480 : 0x1500);
			else if (key == -5 && screenId == 0x1491)
				sendSms("Wysyłam SMSa z zamówieniem abonamentu...", PAID_NUMBER, "FURA ABO " + rs.subscriptionDaysOptions[rs.selectedOption] + " "
						+ phoneNumber, 2);
			else if (key == -5)
				sendSms("Wysyłam SMSa z zamówieniem powiadomień...", PAID_NUMBER, "FURA POW " + rs.subscriptionDays[rs.selectedOption] + " "
						+ phoneNumber, 3);
			else
				break;
			return;
		case 0x1500:
			if (key == -7)
				setSubState(0x140c);
			else if (key == -5)
				duelMenu(rs.selectedSubMenu);
			else
				break;
			return;
		case 0x1502:
		case 0x150a:
		case 0x150f:
			row = rs.selectedOption;
			if (key == -7 && screenId != 0x150f)
				setSubState(0x1500);
			else if (key == -5 && screenId == 0x150a) {
				listDistance = row == 5 ? -1 : row;
				request(DUELS);
			} else if (key == -5) {
				rs.savedDistanceIndex = row == 5 ? -1 : row;
				duelMode = screenId == 0x1502 ? 0 : 1;
				setSubState(0x1518);
			} else
				break;
			return;
		case 0x150e:
			row = rs.selectedOpponentRow;
			if (key == -7)
				setSubState(0x150a);
			else if (key == '*')
				request(DUELS);
			else if (key == -5 && rs.opponentStakeAmounts[row] > money)
				canvas.showDialog("Masz za mało kasy, ten rywal ściga się o " + rs.opponentStakeAmounts[row] + "zł. Weź z banku albo wybierz innego.",
						RaceCanvas.OPTIONS_BANK);
			else if (key == -5 && rs.opponentDistanceIndices[row] == -1)
				setSubState(0x150f);
			else if (key == -5) {
				rs.savedDistanceIndex = rs.opponentDistanceIndices[row];
				duelMode = 1;
				setSubState(0x1518);
			} else
				break;
			return;
		case 0x1518:
			if (key == -7)
				setSubState(duelMode == 0 ? 0x1502 : 0x150e);
			else if (key == -6) {
				savedTargets = copy(rs.shiftRpms);
				setSubState(0x1519);
			} else
				break;
			return;
		case 0x1519:
			if (key == -7)
				setSubState(0x1518);
			else if (key == -6) {
				holdCopy = copy(rs.holdSeconds);
				rs.runDistanceIndex = -1;
				setSubState(0x151a);
			} else if (canHold(rs.holdSeconds))
				break;
			return;
		case 0x154c:
		case 0x1555:
			if (key == -7) {
				setSubState(0x140c);
				return;
			}
			break;
		default:
			// the text boxes' codes, the runs and the replays take no keys here
			return;
		}
		rs.handleKey(screenId, key);
	}

	/** Fire on the online menu: item as in the menu with an account. */
	private void onlineMenu(int item) {
		switch (item) {
		case 0:
		case 1:
			if (membership == 0)
				canvas.showDialog(NEED_ACCOUNT);
			else
				setSubState(item == 0 ? 0x1500 : 0x1480);
			break;
		case 2:
			canvas.showDialog("Który ranking chcesz zobaczyć?", RANKING_OPTIONS);
			break;
		case 3:
			request(RECENT);
			break;
		case 4:
			if (membership == 0)
				box(5145);
			else
				canvas.showDialog("Twoje konto: " + phoneNumber + (nickname != null ? ", ksywa " + nickname : "") + ".", ACCOUNT_OPTIONS);
			break;
		case 5:
			canvas.showDialog(ONLINE_INFO);
			break;
		}
	}

	private void chatMenu(int item) {
		switch (item) {
		case 0:
			if (nickname == null)
				box(5271);
			else
				canvas.showDialog("Do kogo chcesz napisać?", WRITE_OPTIONS);
			break;
		case 1:
			messagePage = 0;
			request(LIST);
			break;
		case 2:
			request(SUBSCRIPTION);
			break;
		case 3:
			canvas.showDialog(CHAT_HELP);
			break;
		}
	}

	private void duelMenu(int item) {
		switch (item) {
		case 0:
			if (waitingForOpponent)
				request(RESULT);
			else
				setSubState(0x1502);
			break;
		case 1:
			setSubState(0x150a);
			break;
		case 2:
			box(5430);
			break;
		case 3:
			request(NOTIFY);
			break;
		case 4:
			canvas.showDialog(DUEL_HELP);
			break;
		}
	}

	private void openChat(int row) {
		chatWith = raceScreen.messageIds[row];
		raceScreen.messageIsNew[row] = false;
		raceScreen.hasPendingReply = false;
		chatCount = 10;
		request(CHAT);
	}

	/** Enters one of RaceCanvas's input codes and opens its text box or the profile form. */
	private void box(int code) {
		setSubState(code);
		switch (code) {
		case 5137:
			canvas.showTextBox("Podaj hasło do nowego konta", null, 64, TextField.PASSWORD, true);
			break;
		case 5139:
			canvas.showProfileForm();
			break;
		case 5145:
			canvas.showTextBox("Podaj swój numer telefonu", phoneNumber, 13, TextField.PHONENUMBER, true);
			break;
		case 5146:
			canvas.showTextBox("Podaj hasło", null, 64, TextField.PASSWORD, true);
			break;
		case 5149:
		case 5271:
			canvas.showTextBox("Podaj swoją ksywę", nickname, 12, TextField.ANY, true);
			break;
		case 5251:
			canvas.showTextBox("Podaj ksywę gracza", mailbox.recipientNick, 12, TextField.ANY, true);
			break;
		case 5255:
			canvas.showTextBox("Podaj numer telefonu gracza", null, 13, TextField.PHONENUMBER, true);
			break;
		case 5256:
			canvas.showTextBox("Wpisz treść", null, 250, TextField.ANY, true);
			break;
		case 5380:
			canvas.showTextBox("Podaj stawkę w zł", null, 7, TextField.NUMERIC, true);
			break;
		case 5430:
			canvas.showTextBox("Tekst dla rywala", bannerComment, 64, TextField.ANY, true);
			break;
		}
	}

	/** A dialog's choice in the online part (the dialog is closed already). */
	private void onlineChoice(int option, String[] options) {
		if (requestText != null) {
			// the busy dialog stays until the answer comes
			canvas.showDialog(requestText, new String[0], true, BitmapFont.REGULAR, BitmapFont.SMALL);
			return;
		}
		if (options == RaceCanvas.OPTIONS_BANK) {
			if (option == 0) {
				pendingPlace = 1;
				switchScreen(3, 3075);
			} else if (screenId == 5380)
				stakeChoice();
			return;
		}
		if (options == ACCOUNT_OPTIONS) {
			if (option < 2)
				box(option == 0 ? 5149 : 5145);
			return;
		}
		if (options == WRITE_OPTIONS) {
			mailbox.isReply = false;
			replyTo = 0;
			if (option < 2)
				box(option == 0 ? 5251 : 5255);
			return;
		}
		if (options == CHAT_OPTIONS) {
			int row = raceScreen.selectedMessage;
			if (option == 0)
				openChat(row);
			else if (option == 1) {
				mailbox.isReply = false;
				replyTo = raceScreen.messageIds[row];
				box(5256);
			} else if (option == 2) {
				chatWith = raceScreen.messageIds[row];
				request(DELETE);
			}
			return;
		}
		if (options == RANKING_OPTIONS) {
			if (option < 3) {
				raceScreen.rankingType = option + 1;
				request(RANKING);
			}
			return;
		}
		if (options == WAIT_OPTIONS) {
			if (option == 1)
				request(WITHDRAW);
			return;
		}
		switch (screenId) {
		case 5137:
		case 5138:
			// a short password, or the two differ: both again
			box(5137);
			break;
		case 5139:
		case 5145:
		case 5146:
		case 5149:
		case 5251:
		case 5255:
		case 5256:
		case 5271:
			// RaceCanvas said the input was wrong: the same box again
			box(screenId);
			break;
		case 5140:
			if (option == 0) {
				setSubState(5141);
				request(CREATE);
			} else {
				setSubState(0x140c);
				canvas.showDialog("Bez tej zgody nie założysz konta.");
			}
			break;
		case 5147:
			if (nextAction == -2) {
				nextAction = 0;
				request(LOGIN);
			}
			break;
		case 5148:
			if (option == 0)
				box(5137);
			else
				setSubState(0x140c);
			break;
		case 5379:
			if (option == 0)
				box(5380);
			else if (option == 1) {
				bet = 0;
				setSubState(5381);
				request(ENTRY);
			} else
				setSubState(0x1500);
			break;
		case 0x152f:
			setSubState(0x1500);
			break;
		}
	}

	/**
	 * After a paid text of kind 2 (the chat subscription) or 3 (the result notifications): the
	 * server tells whether the operator billed it.
	 */
	private void onlineSmsSent(int kind, boolean sent) {
		if (!sent) {
			canvas.showDialog("Nie udało się wysłać SMSa, spróbuj później.");
			return;
		}
		paymentKind = kind;
		paidBefore = kind == 2 ? raceScreen.subscriptionExpiry : raceScreen.savedNotifications;
		request(kind == 2 ? SUBSCRIPTION : NOTIFY);
	}

	private void stakeChoice() {
		setSubState(5379);
		canvas.showDialog("Wybierz 'Stawka', aby podać stawkę za jaką chcesz walczyć. Jeżeli nie chcesz walczyć na pieniądze wybierz 'Bez kasy'",
				STAKE_OPTIONS);
	}

	/**
	 * After every sub-state change in state 5 from 0x140c on: the steps that follow the runs by
	 * themselves (the runs end on the race thread).
	 */
	private void onlineEntered() {
		final int code = screenId;
		if (code == 0x151b || code == 0x152f)
			// the run's thread holds the canvas: the next step goes on on the event thread
			RaceCanvas.display.callSerially(new Runnable() {
				public void run() {
					synchronized (canvas) {
						if (state == 5 && screenId == code)
							runEnded();
					}
				}
			});
	}

	/** A run has ended: the next distance, the stake, the race against the rival, or the result. */
	private void runEnded() {
		RaceScreen rs = raceScreen;
		if (screenId == 0x151b) {
			if (duelMode == 0 && rs.savedDistanceIndex == -1 && rs.runDistanceIndex < 4) {
				// an entry for all distances: each one is driven in turn, with the same hold times
				rs.runDistanceIndex++;
				rs.holdSeconds = copy(holdCopy);
				setSubState(0x151a);
			} else if (duelMode == 0)
				stakeChoice();
			else
				request(CHALLENGE);
		} else if (screenId == 0x152f) {
			canvas.showDialog(duelText);
			// the next set-up starts from the saved targets again
			rs.shiftRpms = null;
		}
	}

	/** Whether a gear's hold time can be set: only the gears shifted at the redline have one. */
	private static boolean canHold(int[] holds) {
		for (int g = 0; g < holds.length; g++)
			if (holds[g] != -1)
				return true;
		return false;
	}

	private static int[] copy(int[] a) {
		if (a == null)
			return null;
		int[] c = new int[a.length];
		System.arraycopy(a, 0, c, 0, a.length);
		return c;
	}

	/** Sends one of the requests that the online menus make. */
	private void request(int requestId) {
		String busy = "Łączę się z serwerem...", name;
		int bodyCode;
		switch (requestId) {
		case LOGIN:
			busy = "Loguję...";
			name = "AccountLogin";
			bodyCode = 49153;
			break;
		case CREATE:
			busy = "Zakładam konto...";
			name = "AccountCreate";
			bodyCode = 49154;
			break;
		case LIST:
			busy = "Pobieram rozmowy...";
			name = "MessageList";
			bodyCode = 16391;
			break;
		case CHAT:
			busy = "Pobieram wiadomości...";
			name = "MessageConversation";
			bodyCode = 16392;
			break;
		case DELETE:
			busy = "Usuwam rozmowę...";
			name = "MessageDelete";
			bodyCode = 16393;
			break;
		case SUBSCRIPTION:
			name = "Subscription";
			bodyCode = 16394;
			break;
		case ENTRY:
			busy = "Zgłaszam do wyścigu...";
			name = "DuelParticipate";
			bodyCode = 57356;
			break;
		case RESULT:
			busy = "Sprawdzam wynik walki...";
			name = "DuelResult";
			bodyCode = 16397;
			break;
		case WITHDRAW:
			busy = "Wycofuję zgłoszenie...";
			name = "DuelWithdraw";
			bodyCode = 16398;
			break;
		case DUELS:
			busy = "Szukam rywali...";
			name = "DuelList";
			bodyCode = 49167;
			break;
		case CHALLENGE:
			busy = "Ścigam się z rywalem...";
			name = "DuelChallenge";
			bodyCode = 57360;
			break;
		case NOTIFY:
			name = "DuelNotifications";
			bodyCode = 16401;
			break;
		case RANKING:
			busy = "Pobieram ranking...";
			name = "Ranking";
			bodyCode = 16402;
			break;
		default:
			busy = "Pobieram ostatnie wyścigi...";
			name = "DuelRecent";
			bodyCode = 16403;
			break;
		}
		sendRequest(busy, "http://www.game-server.example/j2me/" + name + ".ashx", requestId, buildRequest(bodyCode));
	}

	/** The body of a request: "key=value" lines in UTF-8; the code says which fields. */
	public byte[] buildRequest(int code) {
		RaceScreen rs = raceScreen;
		StringBuffer b = new StringBuffer();
		if ((code & 0x4000) != 0 && phoneNumber != null) {
			put(b, "phone", phoneNumber);
			put(b, "password", password);
		}
		if ((code & 0x8000) != 0) {
			put(b, "car", car.selected[0]);
			put(b, "lans", Math.max(prestige, 1));
			put(b, "pic", car.pimpLevel * 100 >> 10);
			put(b, "wins", wins);
		}
		if ((code & 0x2000) != 0) {
			int[] targets = copy(rs.shiftRpms);
			for (int g = 0; g < targets.length; g++)
				targets[g] += rs.targetAdjustments[g];
			put(b, "cars", car.selected);
			put(b, "colors", car.loadedVariants);
			put(b, "delay", reflex);
			put(b, "targets", targets);
			put(b, "holds", holdCopy);
			put(b, "start", rs.playerStartDelay);
			if (bannerComment != null)
				put(b, "banner", bannerComment);
		}
		switch (code & 0x1fff) {
		case 2:
			put(b, "birth", String.valueOf(birthDate));
			put(b, "male", isMale ? 1 : 0);
			break;
		case 3:
			put(b, "nick", nickname);
			break;
		case 5:
			put(b, "nick", mailbox.recipientNick);
			break;
		case 6:
			if (replyTo != 0)
				put(b, "toId", replyTo);
			else if (mailbox.recipientPhone != null)
				put(b, "toPhone", mailbox.recipientPhone);
			else
				put(b, "to", mailbox.recipientNick);
			put(b, "text", mailbox.messageText);
			break;
		case 7:
			put(b, "count", (messagePage + 1) * 10);
			break;
		case 8:
			put(b, "with", chatWith);
			put(b, "count", chatCount);
			break;
		case 9:
			put(b, "with", chatWith);
			break;
		case 12: {
			int[] times = new int[5];
			for (int d = 0; d < times.length; d++)
				times[d] = rs.savedDistanceIndex == -1 || rs.savedDistanceIndex == d ? rs.runTimes[d] : -1;
			put(b, "distance", rs.savedDistanceIndex);
			put(b, "stake", bet);
			put(b, "times", times);
			break;
		}
		case 15:
			put(b, "distance", listDistance);
			break;
		case 16:
			put(b, "id", entryIds[rs.selectedOpponentRow]);
			put(b, "distance", rs.savedDistanceIndex);
			put(b, "time", rs.runTimes[rs.savedDistanceIndex]);
			break;
		case 18:
			put(b, "type", rs.rankingType);
			break;
		}
		try {
			return b.toString().getBytes("UTF-8");
		} catch (IOException e) {
			return b.toString().getBytes();
		}
	}

	private static void put(StringBuffer b, String key, String value) {
		b.append(key).append('=');
		for (int i = 0; value != null && i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\')
				b.append("\\\\");
			else if (c == '\n')
				b.append("\\n");
			else if (c != '\r')
				b.append(c);
		}
		b.append('\n');
	}

	private static void put(StringBuffer b, String key, int value) {
		put(b, key, String.valueOf(value));
	}

	private static void put(StringBuffer b, String key, int[] values) {
		StringBuffer list = new StringBuffer();
		for (int i = 0; values != null && i < values.length; i++)
			list.append(i > 0 ? "," : "").append(values[i]);
		put(b, key, list.toString());
	}

	/**
	 * Posts the request on a new thread under the busy dialog, then reads the answer into the game
	 * and the screen and goes on to the sub-state that the answer leads to.
	 */
	public void sendRequest(String busyText, final String url, final int requestId, final byte[] body) {
		requestText = busyText;
		canvas.showDialog(busyText, new String[0], true, BitmapFont.REGULAR, BitmapFont.SMALL);
		new Thread() {
			public void run() {
				final Hashtable answer = post(url, body);
				// read on the event thread, as the keys are: a dialog shown from another thread under
				// the canvas lock waits for the event thread, which may wait for the lock with a key
				RaceCanvas.display.callSerially(new Runnable() {
					public void run() {
						synchronized (canvas) {
							requestText = null;
							canvas.closeDialog();
							answer(requestId, answer);
						}
					}
				});
			}
		}.start();
	}

	/** The answer's "key=value" lines, or null when the server could not be reached. */
	private static Hashtable post(String url, byte[] body) {
		HttpConnection c = null;
		try {
			c = (HttpConnection) Connector.open(url);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			OutputStream os = c.openOutputStream();
			os.write(body);
			os.close();
			if (c.getResponseCode() != HttpConnection.HTTP_OK)
				return null;
			InputStream is = c.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			for (int n; (n = is.read(buf)) > 0;)
				bytes.write(buf, 0, n);
			is.close();
			String text = new String(bytes.toByteArray(), "UTF-8");
			Hashtable answer = new Hashtable();
			for (int start = 0, end; start < text.length(); start = end + 1) {
				end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				int eq = text.indexOf('=', start);
				if (eq > start && eq < end) {
					StringBuffer value = new StringBuffer();
					for (int i = eq + 1; i < end; i++)
						value.append(text.charAt(i) == '\\' && i + 1 < end ? text.charAt(++i) == 'n' ? '\n' : text.charAt(i) : text.charAt(i));
					answer.put(text.substring(start, eq), value.toString());
				}
			}
			return answer;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (c != null)
					c.close();
			} catch (IOException e) {
			}
		}
	}

	private static String str(Hashtable a, String key) {
		String v = (String) a.get(key);
		return v == null ? "" : v;
	}

	private static int num(Hashtable a, String key) {
		try {
			return Integer.parseInt(str(a, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int[] nums(Hashtable a, String key) {
		String list = str(a, key);
		Vector v = new Vector();
		for (int start = 0, end; start < list.length(); start = end + 1) {
			end = list.indexOf(',', start);
			if (end < 0)
				end = list.length();
			v.addElement(list.substring(start, end));
		}
		int[] values = new int[v.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = Integer.parseInt((String) v.elementAt(i));
		return values;
	}

	/** The account's figures, which come with every answer to a logged-in player. */
	private void status(Hashtable a) {
		if (a.get("membership") == null)
			return;
		membership = num(a, "membership");
		nickname = str(a, "nickname").length() > 0 ? str(a, "nickname") : null;
		onlineWins = num(a, "wins");
		onlineLosses = num(a, "losses");
		onlineDraws = num(a, "draws");
		onlineMoneyWon = num(a, "won");
		onlineMoneyLost = num(a, "lost");
		waitingForOpponent = num(a, "waiting") == 1;
		bet = num(a, "bet");
		raceScreen.hasUnreadMessages = num(a, "unread") > 0;
		raceScreen.subscriptionExpiry = Long.parseLong(str(a, "subscription"));
		raceScreen.hasSubscription = raceScreen.subscriptionExpiry > 0;
		raceScreen.savedNotifications = num(a, "notifications");
	}

	/** Reads an answer (null: no connection) on the request's thread, under the canvas lock. */
	private void answer(int requestId, Hashtable a) {
		RaceScreen rs = raceScreen;
		if (a != null)
			status(a);
		if (a == null || num(a, "ok") != 1) {
			int back;
			switch (requestId) {
			case LOGIN:
				if (a != null && num(a, "unknown") == 1) {
					setSubState(5148);
					canvas.showDialog(str(a, "error") + " Założyć nowe konto z tym numerem?", RaceCanvas.OPTIONS_YES_NO);
					return;
				}
				membership = 0;
				back = 0x140c;
				break;
			case NICK:
				// a nickname the server refuses is asked again
				back = a == null ? screenId == 5272 ? 0x1480 : 0x140c : screenId == 5272 ? 5271 : 5149;
				break;
			case FIND:
			case LIST:
			case SUBSCRIPTION:
				back = 0x1480;
				break;
			case SEND:
				back = mailbox.isReply ? 0x1490 : 0x1480;
				break;
			case CHAT:
				// only the older page is asked for in the chat itself
				if (screenId == 0x1490)
					rs.conversationPanel.page--;
				back = screenId == 0x148b ? 0x148b : 0x1490;
				break;
			case DELETE:
				back = 0x148b;
				break;
			case ENTRY:
			case RESULT:
			case WITHDRAW:
			case NOTIFY:
				back = 0x1500;
				break;
			case DUELS:
				back = screenId == 0x150e ? 0x150e : 0x150a;
				break;
			case CHALLENGE:
				back = 0x150a;
				break;
			default:
				back = 0x140c;
				break;
			}
			setSubState(back);
			canvas.showDialog(a == null ? NO_CONNECTION : str(a, "error"));
			return;
		}
		int n = num(a, "n");
		switch (requestId) {
		case LOGIN:
		case CREATE:
			saveGame();
			if (nickname == null)
				box(5149);
			else {
				setSubState(0x140c);
				canvas.showDialog("Jesteś zalogowany jako " + nickname + ".");
			}
			break;
		case NICK:
			saveGame();
			if (screenId == 5272) {
				setSubState(0x1480);
				canvas.showDialog("Do kogo chcesz napisać?", WRITE_OPTIONS);
			} else {
				setSubState(0x140c);
				canvas.showDialog("Twoja ksywa to teraz " + nickname + ".");
			}
			break;
		case FIND:
			if (n == 0) {
				setSubState(5251);
				canvas.showDialog("Nie ma gracza o ksywie " + mailbox.recipientNick + ", spróbuj jeszcze raz.");
				break;
			}
			rs.playerEntries = new String[n];
			rs.playerNames = new String[n];
			rs.playerPhoneDigits = new String[n];
			rs.playerCarIds = new int[n];
			rs.playerLans = new int[n];
			rs.playerPicks = new int[n];
			for (int i = 0; i < n; i++) {
				rs.playerEntries[i] = rs.playerNames[i] = str(a, "nick." + i);
				rs.playerPhoneDigits[i] = str(a, "digits." + i);
				rs.playerCarIds[i] = num(a, "car." + i);
				rs.playerLans[i] = num(a, "lans." + i);
				rs.playerPicks[i] = num(a, "pic." + i);
			}
			setSubState(0x1485);
			break;
		case SEND:
			if (mailbox.isReply) {
				// a reply: the chat again, scrolled to the newest
				rs.hasPendingReply = true;
				chatCount = 10;
				request(CHAT);
			} else {
				setSubState(0x1480);
				canvas.showDialog("Wiadomość wysłana.");
			}
			break;
		case LIST:
			if (n == 0) {
				setSubState(0x1480);
				canvas.showDialog("Nie masz jeszcze żadnych rozmów. Napisz do kogoś!");
				break;
			}
			rs.messageIds = new int[n];
			rs.messageTexts = new String[n];
			rs.messageIsNew = new boolean[n];
			chatNames = new String[n];
			for (int i = 0; i < n; i++) {
				rs.messageIds[i] = num(a, "id." + i);
				chatNames[i] = str(a, "name." + i);
				rs.messageTexts[i] = (chatNames[i] + ": " + str(a, "text." + i)).replace('\n', ' ');
				rs.messageIsNew[i] = num(a, "new." + i) == 1;
			}
			rs.hasOlderMessages = num(a, "more") == 1;
			setSubState(0x148b);
			break;
		case CHAT:
			rs.conversationLines = new String[n];
			rs.conversationTimes = new long[n];
			rs.conversationOutgoing = new boolean[n];
			for (int i = 0; i < n; i++) {
				rs.conversationLines[i] = str(a, "text." + i);
				rs.conversationTimes[i] = Long.parseLong(str(a, "time." + i));
				rs.conversationOutgoing[i] = num(a, "out." + i) == 1;
			}
			rs.conversationId = num(a, "total");
			setSubState(0x1490);
			rs.hasPendingReply = false;
			break;
		case DELETE:
			messagePage = 0;
			request(LIST);
			break;
		case SUBSCRIPTION:
		case NOTIFY:
			setSubState(requestId == SUBSCRIPTION ? 0x1491 : 0x1541);
			if (paymentKind != 0) {
				boolean paid = (paymentKind == 2 ? rs.subscriptionExpiry : rs.savedNotifications) > paidBefore;
				paymentKind = 0;
				canvas.showDialog(paid ? "Dziękujemy, zamówienie przyjęte." : "Płatność nie przeszła, nic nie zostało dokupione.");
			}
			break;
		case ENTRY:
			money -= bet;
			saveGame();
			setSubState(0x1500);
			canvas.showDialog("Jesteś na liście gotowych do wyścigu" + (bet > 0 ? " o " + bet + "zł" : " bez kasy")
					+ ". Gdy ktoś podejmie wyzwanie, wynik zobaczysz w 'Sprawdź wynik walki'.");
			break;
		case RESULT:
			if (a.get("result") == null) {
				setSubState(0x1500);
				canvas.showDialog("Nikt jeszcze nie podjął Twojego wyzwania, zajrzyj później.", WAIT_OPTIONS);
			} else
				duel(a);
			break;
		case WITHDRAW:
			money += num(a, "stake");
			saveGame();
			setSubState(0x1500);
			canvas.showDialog("Zgłoszenie wycofane, stawka wróciła do Ciebie.");
			break;
		case DUELS:
			if (n == 0) {
				setSubState(0x150a);
				canvas.showDialog("Nikt teraz nie czeka na wyścig na tym dystansie. Wystaw się sam albo zajrzyj później.");
				break;
			}
			entryIds = new int[n];
			rs.opponentLabels = new String[n];
			rs.opponentSubtitles = new String[n];
			rs.opponentCarIds = new int[n];
			rs.opponentDistanceIndices = new int[n];
			rs.opponentLans = new int[n];
			rs.opponentPicks = new int[n];
			rs.opponentStakeAmounts = new int[n];
			rs.opponentDifficulty = new byte[n];
			for (int i = 0; i < n; i++) {
				entryIds[i] = num(a, "id." + i);
				rs.opponentLabels[i] = rs.opponentSubtitles[i] = str(a, "nick." + i);
				rs.opponentCarIds[i] = num(a, "car." + i);
				rs.opponentDistanceIndices[i] = num(a, "distance." + i);
				rs.opponentLans[i] = num(a, "lans." + i);
				rs.opponentPicks[i] = num(a, "pic." + i);
				rs.opponentStakeAmounts[i] = num(a, "stake." + i);
				rs.opponentDifficulty[i] = (byte) num(a, "level." + i);
			}
			setSubState(0x150e);
			break;
		case CHALLENGE:
			duel(a);
			break;
		case RANKING:
			if (n == 0) {
				setSubState(0x140c);
				canvas.showDialog("Ranking jest jeszcze pusty.");
				break;
			}
			rs.rankingType = num(a, "type");
			rs.playerRank = num(a, "rank");
			rs.rankingScores = new int[n];
			rs.rankingNames = new String[n];
			rs.rankingCarIds = new int[n];
			rs.rankingLans = new int[n];
			rs.rankingPicks = new int[n];
			rs.rankingWins = new int[n];
			rs.rankingLosses = new int[n];
			rs.rankingDraws = new int[n];
			for (int i = 0; i < n; i++) {
				rs.rankingScores[i] = num(a, "score." + i);
				rs.rankingNames[i] = str(a, "nick." + i);
				rs.rankingCarIds[i] = num(a, "car." + i);
				rs.rankingLans[i] = num(a, "lans." + i);
				rs.rankingPicks[i] = num(a, "pic." + i);
				rs.rankingWins[i] = num(a, "wins." + i);
				rs.rankingLosses[i] = num(a, "losses." + i);
				rs.rankingDraws[i] = num(a, "draws." + i);
			}
			setSubState(0x154c);
			break;
		case RECENT:
			if (n == 0) {
				setSubState(0x140c);
				canvas.showDialog("Nikt jeszcze nie rozegrał wyścigu w Internecie.");
				break;
			}
			rs.pairResults = new byte[n];
			rs.pairPlayerNames = new String[2 * n];
			rs.pairCarIds = new int[2 * n];
			rs.pairLans = new int[2 * n];
			rs.pairPicks = new int[2 * n];
			rs.pairWins = new int[2 * n];
			rs.pairLosses = new int[2 * n];
			rs.pairDraws = new int[2 * n];
			for (int i = 0; i < 2 * n; i++) {
				String k = (i & 1) + 1 + "." + (i >> 1);
				rs.pairResults[i >> 1] = (byte) num(a, "result." + (i >> 1));
				rs.pairPlayerNames[i] = str(a, "nick" + k);
				rs.pairCarIds[i] = num(a, "car" + k);
				rs.pairLans[i] = num(a, "lans" + k);
				rs.pairPicks[i] = num(a, "pic" + k);
				rs.pairWins[i] = num(a, "wins" + k);
				rs.pairLosses[i] = num(a, "losses" + k);
				rs.pairDraws[i] = num(a, "draws" + k);
			}
			setSubState(0x1555);
			break;
		}
	}

	/**
	 * A duel's result: the money is settled now, the race is replayed from both sides' set-ups,
	 * and the server's result shows when the replay ends (0x152f).
	 */
	private void duel(Hashtable a) {
		RaceScreen rs = raceScreen;
		int result = num(a, "result"), stake = num(a, "stake");
		// the entrant's stake was paid at the entry: a win brings it back doubled, a draw back
		if (num(a, "entrant") == 1)
			money += result == 0 ? 2 * stake : result == 2 ? stake : 0;
		else
			money += result == 0 ? stake : result == 1 ? -stake : 0;
		saveGame();
		String rival = str(a, "rival");
		duelText = (result == 0 ? "Wygrałeś z " : result == 1 ? "Przegrałeś z " : "Remis z ") + rival + "!"
				+ (stake > 0 && result != 2 ? (result == 0 ? " Dostajesz " : " Tracisz ") + stake + "zł." : "") + " Twój czas: "
				+ raceTime(num(a, "mytime")) + ", rywala: " + raceTime(num(a, "rivaltime")) + "."
				+ (a.get("banner") != null ? "\n" + rival + ": " + str(a, "banner") : "");
		rs.savedDistanceIndex = num(a, "distance");
		rs.playerPartIds = nums(a, "me.cars");
		rs.playerPartColors = nums(a, "me.colors");
		rs.playerShiftDelay = num(a, "me.delay");
		rs.shiftRpms = nums(a, "me.targets");
		rs.targetAdjustments = new int[rs.shiftRpms.length];
		rs.holdSeconds = nums(a, "me.holds");
		rs.playerStartDelay = num(a, "me.start");
		rs.opponentPartIds = nums(a, "rival.cars");
		rs.opponentPartColors = nums(a, "rival.colors");
		rs.opponentShiftDelay = num(a, "rival.delay");
		rs.opponentShiftRpms = nums(a, "rival.targets");
		rs.opponentHoldSeconds = nums(a, "rival.holds");
		rs.opponentStartDelay = num(a, "rival.start");
		setSubState(0x152c);
		setSubState(0x152d);
	}

	/** A race time as mm:ss.mmm. */
	private static String raceTime(int ms) {
		return pad(ms / 60000, 2) + ":" + pad(ms / 1000 % 60, 2) + "." + pad(ms % 1000, 3);
	}

	/** Saves the game to the record store. */
	public void saveGame() {
		synchronized (saveLock) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				out = new DataOutputStream(bytes);
				record();
				out = null;
				RecordStore store = RecordStore.openRecordStore("furka", true);
				byte[] data = bytes.toByteArray();
				if (store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
				store.closeRecordStore();
			} catch (Exception e) {
				out = null;
			}
		}
	}

	/** Loads the saved game, or starts a new one; then checks the phone's clock. */
	private void load() {
		reset();
		try {
			RecordStore store = RecordStore.openRecordStore("furka", true);
			if (store.getNumRecords() > 0) {
				in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				record();
				saved = true;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			reset();
		}
		in = null;
		// the clock is before the last time the game saw it, or looks unset
		dateStatus = now() < lastTime - 3600000L ? 3 : now() < 1262304000000L ? 1 : 0;
		if (dateStatus == 0)
			advanceTime();
		labels();
	}

	private DataInputStream in;
	private DataOutputStream out;

	/** Writes the game out, or reads it back in the same order. */
	private void record() throws IOException {
		hintFlags = i(hintFlags);
		level = i(level);
		for (int l = 0; l < taskDone.length; l++)
			for (int t = 0; t < taskDone[l].length; t++)
				taskDone[l][t] = i(taskDone[l][t] ? 1 : 0) != 0;
		int[] fitted = car.selected;
		for (int c = 0; c < fitted.length; c++) {
			fitted[c] = i(fitted[c]);
			int n = i(partChoices[c].size());
			for (int k = 0; k < n; k++) {
				int v = i(k < partChoices[c].size() ? ((Integer) partChoices[c].elementAt(k)).intValue() : 0);
				if (in != null)
					partChoices[c].addElement(new Integer(v));
			}
		}
		if (in != null && fitted[0] != -1)
			car = new TuningCar(partChoices, fitted);
		money = l(money);
		debt = l(debt);
		debtRate = l(debtRate);
		mileage = l(mileage);
		lastTime = l(lastTime);
		fuel = i(fuel);
		fuelFraction = i(fuelFraction);
		oil = i(oil);
		oilFraction = i(oilFraction);
		prestige = i(prestige);
		penaltyPoints = i(penaltyPoints);
		job = i(job);
		trainingEnd = l(trainingEnd);
		lastPayTime = l(lastPayTime);
		startTime = l(startTime);
		insuranceEnd = l(insuranceEnd);
		registered = i(registered ? 1 : 0) != 0;
		training = i(training ? 1 : 0) != 0;
		exhibitTime = l(exhibitTime);
		picturesTime = l(picturesTime);
		girlfriendCost = i(girlfriendCost);
		girlfriendMood = i(girlfriendMood);
		girlTime = l(girlTime);
		wins = i(wins);
		losses = i(losses);
		reflex = i(reflex);
		endingType = i(endingType);
		for (int d = 0; d < bestTimes.length; d++)
			bestTimes[d] = i(bestTimes[d]);
		winStreak = i(winStreak);
		illegalStreak = i(illegalStreak);
		skill = i(skill);
		phoneNumber = s(phoneNumber);
		password = s(password);
		nickname = s(nickname);
		bannerComment = s(bannerComment);
		birthDate = l(birthDate);
		isMale = i(isMale ? 1 : 0) != 0;
		membership = i(membership);
		bet = i(bet);
		waitingForOpponent = i(waitingForOpponent ? 1 : 0) != 0;
		onlineWins = i(onlineWins);
		onlineLosses = i(onlineLosses);
		onlineDraws = i(onlineDraws);
		onlineMoneyWon = l(onlineMoneyWon);
		onlineMoneyLost = l(onlineMoneyLost);
		int targets = i(savedTargets == null ? -1 : savedTargets.length);
		if (in != null)
			savedTargets = targets < 0 ? null : new int[targets];
		for (int g = 0; g < targets; g++)
			savedTargets[g] = i(savedTargets[g]);
		prizeClaimed = i(prizeClaimed ? 1 : 0) != 0;
		prizeDeadline = l(prizeDeadline);
	}

	private int i(int v) throws IOException {
		if (out != null)
			out.writeInt(v);
		return in != null ? in.readInt() : v;
	}

	private long l(long v) throws IOException {
		if (out != null)
			out.writeLong(v);
		return in != null ? in.readLong() : v;
	}

	private String s(String v) throws IOException {
		if (out != null) {
			out.writeBoolean(v != null);
			if (v != null)
				out.writeUTF(v);
		}
		return in == null ? v : in.readBoolean() ? in.readUTF() : null;
	}

	public static int randomInt(int n) {
		return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
	}

	public static String formatPeriod(long ms) {
		long m = Math.max(ms, 0) / 60000;
		return m >= 1440 ? m / 1440 + " dni" : m >= 60 ? m / 60 + " godz." : m + " min";
	}

	/** The date and time above a group of chat messages, e.g. "12.03 14:05". */
	public static String formatTime(long time) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTime(new java.util.Date(time));
		return c.get(java.util.Calendar.DAY_OF_MONTH) + "." + pad(c.get(java.util.Calendar.MONTH) + 1, 2) + " "
				+ c.get(java.util.Calendar.HOUR_OF_DAY) + ":" + pad(c.get(java.util.Calendar.MINUTE), 2);
	}

	/** v with leading zeros to the given number of digits. */
	public static String pad(int v, int digits) {
		String s = String.valueOf(v);
		while (s.length() < digits)
			s = "0" + s;
		return s;
	}

	public static String buildPrompt(String lead, String body, String cost) {
		return lead + body + " " + cost;
	}

	public static boolean prizeClaimed;
	public static long prizeDeadline;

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

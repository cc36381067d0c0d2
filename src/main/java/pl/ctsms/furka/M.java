package pl.ctsms.furka;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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
	public boolean hasPendingResult, resultReady;
	private int raceStake;

	// the garage's status bar: three rows of two
	public int leftWidth, rightWidth;
	public String bankLabel1, bankLabel2, bankLabel3, bankLabel4, bankLabel5, bankLabel6;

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
			canvas.close();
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
			else if (state == 5)
				raceScreen.enterState();
		}
	}

	/** The garage's views: a game that has ended shows why first. */
	private void enterGarage() {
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
				canvas.close();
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
				else if (stake + (rs.legalityIndex == 0 ? 10 : 0) > money)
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
			if (hasPendingResult) {
				// the engine is gone: the game ends in the garage
				hasPendingResult = resultReady = false;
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
		int km = raceKm(raceScreen.distanceIndex), f = fuel * 256 + fuelFraction - km * FUEL_PER_KM * 4;
		mileage += km;
		fuel = Math.max(f, 0) >> 8;
		fuelFraction = Math.max(f, 0) & 255;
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
				queue((row == 0 ? "Zatankowane do pełna: " : "Olej wymieniony: ") + litres + "L za " + cost + "zł");
			}
			break;
		}
		case 1: {
			// a loan is paid back in ten daily instalments with 10% on top
			int amount = garage.loanAmounts[row];
			money += amount;
			debt += amount + amount / 10;
			debtRate = Math.max(debtRate, debt / 10);
			queue("Pożyczka: +" + amount + "zł, do spłaty " + debt + "zł");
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
				queue(row == 0 ? "Zaczynasz pracę: " + jobNames[row] : "Szkolenie na " + jobNames[row] + " potrwa " + formatDuration(row * DAY));
			}
			break;
		}
		case 6: {
			int price = garage.workshopPrices[row];
			if (price > money) {
				canvas.showDialog("Masz za mało kasy na to miejsce.");
				break;
			}
			money -= price;
			exhibitTime = now();
			task(EXHIBIT);
			// the better the place, the pic and the girl, the better the chance and the prize
			int chance = (car.fillLevel * (30 + 15 * row) >> 10) + (hasGirlfriend() ? 15 : 0);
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
			if ((((Integer) owned.elementAt(i)).intValue() & 255) == part.slot)
				return;
		if (part.level > money) {
			canvas.showDialog("Masz za mało kasy, " + part.name + " kosztuje " + part.level + "zł.");
			return;
		}
		money -= part.level;
		owned.addElement(new Integer(part.slot | garage.selectedVariant << 8));
		car.setPart(garage.selectedCategory, part.slot, garage.selectedVariant);
		garage.setPartInfo(true);
		task(PART);
		queue("Kupiłeś " + part.name + " za " + part.level + "zł");
		labels();
		saveGame();
	}

	/** Lakiernik: "Maluj" gives every chosen part its new colour, priced per part. */
	private void paint() {
		int[] colors = garage.tuningValues;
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
			int price = dealer.part.computeWeight();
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
				fitted[i] = dealer.part.selected[i];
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
		int f = fuel * 256 + fuelFraction - (int) Math.min(km * FUEL_PER_KM, 65536);
		int o = oil * 256 + oilFraction - (int) Math.min(km * OIL_PER_KM, 65536);
		fuel = Math.max(f, 0) >> 8;
		fuelFraction = Math.max(f, 0) & 255;
		oil = Math.max(o, 0) >> 8;
		oilFraction = Math.max(o, 0) & 255;
		// each day on the road: the police take points without registration or OC
		for (long day = (mileage - km) / 200; day < mileage / 200; day++) {
			if (!registered || insuranceEnd + 30 * DAY < now) {
				penaltyPoints += 2;
				queue("Policja: jazda bez " + (registered ? "OC" : "rejestracji") + ", +2 punkty karne");
			}
		}
		if (f <= 0)
			endingType = 0;
		else if (o <= 0)
			endingType = 1;
		else if (penaltyPoints >= 24)
			endingType = 2;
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
			bankLabel1 = "Kasa: " + money + "zł";
			bankLabel2 = "Dług: " + debt + "zł";
			bankLabel3 = "Wacha: " + ((fuel + (fuelFraction > 0 ? 1 : 0)) >> 5) + "/8";
			bankLabel4 = "Olej: " + ((oil + (oilFraction > 0 ? 1 : 0)) >> 5) + "/8";
			bankLabel5 = "Karne: " + penaltyPoints + "/24";
			bankLabel6 = "Lans: " + Math.max(prestige, 1) + "/100";
			BitmapFont font = BitmapFont.BOLD;
			leftWidth = Math.max(font.textWidth(bankLabel1), Math.max(font.textWidth(bankLabel3), font.textWidth(bankLabel5)));
			rightWidth = Math.max(font.textWidth(bankLabel2), Math.max(font.textWidth(bankLabel4), font.textWidth(bankLabel6)));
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
					markTask(level, i);
					queue("Zadanie wykonane: " + LEVELS[level][i].substring(0, LEVELS[level][i].indexOf('|')));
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
			if (girl.slot >= 0 && (girl.flags & 1 << car.selected[0]) != 0 && girl.level <= Math.max(prestige, 1) + (car.fillLevel * 10 >> 10))
				best = girl;
		}
		if (best == null) {
			canvas.showDialog("Żadna laska nie chce z Tobą gadać. Podbij lans i odpicuj furę.");
			return;
		}
		partChoices[9].removeAllElements();
		partChoices[9].addElement(new Integer(best.slot));
		car.setPart(9, best.slot, 0);
		girlfriendCost = best.level * 20;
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
		final long wait = 1500 + randomInt(2500);
		new Thread() {
			public void run() {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
				synchronized (canvas) {
					if (reflexShown == -1 && canvas.isDialogShown()) {
						canvas.showDialog("TERAZ!", new String[] { "STOP" });
						reflexShown = now();
					}
				}
			}
		}.start();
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
		canvas.showTextBox("Numer telefonu znajomego", null, 12, javax.microedition.lcdui.TextField.PHONENUMBER, true);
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
				synchronized (canvas) {
					canvas.close();
					smsSent(kind, sent);
				}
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
	}

	private void onlineKey(int key) {
	}

	private void onlineChoice(int option, String[] options) {
	}

	public byte[] buildRequest(int code) {
		return null;
	}

	public void sendRequest(String busyText, String url, int requestId, byte[] body) {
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

/*
 * Drives each of the thirteen city places through one running game that starts with a car. For
 * each place it checks the money, fuel, oil, debt, job, parts, colour, prestige and task flags
 * that place changes. The tests share the static M instance and run in name order, so each starts
 * where the last one ended. The Bank's debt from b is repaid in b's own daily pass, the girl who
 * joins in f raises the Wystawa prize in h, the registration in k closes level 0, and z wipes the
 * game last.
 */
package pl.ctsms.furka;

import static org.junit.Assert.*;
import static pl.ctsms.furka.Phone.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CarConfigScreen;
import unnamed.GarageCanvas;
import unnamed.RaceCanvas;
import unnamed.TuningCar;

/** The city's thirteen places and their guards. One phone, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityTest {

	/**
	 * The one game instance every test reads and changes, taken once after the phone starts.
	 */
	static M m;

	@BeforeClass
	public static void phone() throws Exception {
		startWithCar();
		m = M.instance;
		// Set once here, so this hint bit is already on for every test that follows in this class.
		m.hintFlags |= 0x40000000;
	}

	/** A key in a place (fire on its row if none is given): the dialog says the words and is closed. */
	static void act(String words, int... key) throws Exception {
		key(key.length > 0 ? key[0] : -5);
		says(words);
		key(-5);
	}

	@Test
	public void a_stacjaFillsUpPerLitreAndRefusesWithoutMoney() throws Exception {
		place(0);
		assertTrue(garage().inCityMenu);
		act("Bak jest pełny.");
		long money = m.money;
		// Filling from 128 to 256 is charged as 25 litres at 2 zł, so the money drops by 50 and
		// the message reads 25L for 50zł.
		m.fuel = 128;
		key(-5);
		assertEquals(256, m.fuel);
		assertEquals(money - 25 * 2, m.money);
		assertTrue(m.taskDone[0][1]);
		told("Zatankowane do pełna: 25L za 50zł");
		key(-2);
		// An empty oil tank costs 5 × 20 = 100 zł to fill. With 10 zł the offer is refused and the
		// oil stays at 0. With the money back, one more fire fills it to 256.
		m.oil = 0;
		m.money = 10;
		act("Masz za mało kasy, do pełna trzeba 100zł.");
		assertEquals(0, m.oil);
		m.money = money;
		key(-5);
		assertEquals(256, m.oil);
		assertEquals(money - 5 * 20, m.money);
		assertEquals("Kasa: " + m.money + "zł", m.moneyLabel);
		key(-7);
		assertFalse(garage().inCityMenu);
		key(-7);
		// The first back leaves the city menu and the second leaves the city, landing on garage
		// screen 0.
		waitFor("the garage", () -> M.screenId == 0);
	}

	@Test
	public void b_bankLendsAndTheDebtIsPaidBackDaily() throws Exception {
		keys(-6, -7);
		place(1);
		long money = m.money;
		key(-5);
		// The loan adds 50000 zł to the money but books 55000 zł of debt.
		assertEquals(money + 50000, m.money);
		assertEquals(55000, m.debt);
		assertEquals("Dług: 55000zł", m.debtLabel);
		told("Pożyczka: +50000zł");
		keys(-7, -7, -6);
		// the tasks seen before the Bank show their task again, not the Bank's text
		waitFor("the tasks", () -> M.screenId == 3074);
		String task = ((String[]) get(garage(), "levelDescriptions"))[garage().selectedEntry];
		assertEquals(task.replace(" ", ""), String.join("", (String[]) get(get(garage(), "currentDialog"), "lines")).replace(" ", ""));
		key(-7);
		m.fuel = 256;
		// One day later an instalment of 5500 zł comes off both the money and the debt: 55000 −
		// 5500 = 49500. The car is only registered in k, so the same daily pass also brings the
		// police notice.
		daysPass(1);
		reenter();
		assertEquals(money + 50000 - 5500, m.money);
		assertEquals(49500, m.debt);
		told("Rata pożyczki: -5500zł");
		told("Policja: jazda bez rejestracji");
	}

	@Test
	public void c_posredniakJobsTrainingAndItsGuards() throws Exception {
		place(2);
		long money = m.money;
		// The first job costs 50 zł and ticks level 0's task 2.
		key(-5);
		assertEquals(0, m.job);
		assertEquals(money - 50, m.money);
		assertTrue(m.taskDone[0][2]);
		act("Już tu pracujesz.");
		keys(-2, -2);
		act("Najpierw musisz popracować jako Kurier.");
		// Going back up to the courier row and firing starts its training, which costs 100 zł more
		// (money − 150 in all) and lasts about one day, checked to within a minute.
		key(-1);
		key(-5);
		assertEquals(1, m.job);
		assertEquals(money - 150, m.money);
		assertEquals(Phone.DAY, m.trainingRemaining(), 60000);
		key(-7);
		act("Szkolenie na stanowisko Kurier nadal trwa");
		// Moving the training end into the past ends it. The next training is then offered at 200
		// zł and refused with only 10 zł, and the job stays 1.
		m.trainingEnd = M.now() - 1;
		m.money = 10;
		keys(-5, -2, -2);
		act("Szkolenie kosztuje 200zł, masz za mało kasy.");
		assertEquals(1, m.job);
		m.money = money;
		key(-7);
	}

	@Test
	public void d_czesciBuysAndFitsAPartAndRefusesWithoutMoney() throws Exception {
		place(3);
		says("Części do fury");
		key(-5);
		GarageCanvas g = garage();
		assertEquals(1, g.selectedCategory);
		keys(-5, -4);
		// The part bought here costs 500 zł and is fitted at once. Owned entries keep the part id
		// in the low byte, hence the & 255.
		int part = TuningCar.parts[1][g.selectedPart].id;
		long money = m.money;
		key(-6);
		assertEquals(money - 500, m.money);
		assertEquals(part, m.car.selected[1]);
		assertEquals(part, (Integer) m.partChoices[1].lastElement() & 255);
		// Buying the already fitted part again leaves the money unchanged.
		key(-6);
		assertEquals(money - 500, m.money);
		key(-4);
		// With 100 zł the next part is refused, and the owned list for category 1 stays at two
		// entries.
		m.money = 100;
		key(-6);
		says("Masz za mało kasy");
		key(-5);
		assertEquals(2, m.partChoices[1].size());
		m.money = money;
		// Entering again straight after opens no dialog, unlike the first entry, which greeted.
		place(3);
		assertFalse(dialog());
	}

	@Test
	public void e1_lakiernikPaintsForMoney() throws Exception {
		place(4);
		says("Żyj kolorowo");
		key(-5);
		act("Wybierz nowy kolor", -6);
		// Owned entries keep the colour above the low byte, so a right shift by 8 reads it.
		int old = (Integer) m.partChoices[0].elementAt(0) >> 8;
		long money = m.money;
		keys(-5, -4, -5);
		int colour = garage().slotColors[0];
		assertNotEquals(old, colour);
		// Painting costs 100 zł and writes the new colour into the first owned body entry.
		key(-6);
		says("Pomalowane! 100zł.");
		key(-5);
		assertEquals(money - 100, m.money);
		assertEquals(colour, (Integer) m.partChoices[0].elementAt(0) >> 8);
		place(4);
		assertFalse(dialog());
	}

	@Test
	public void e2_thePaintedCarShowsTheNewColour() throws Exception {
		// Runs after e1 and checks that the car's loaded body variant follows the paint.
		assertEquals((Integer) m.partChoices[0].elementAt(0) >> 8, m.car.loadedVariants[0]);
	}

	@Test
	public void e3_withoutTheMoneyNothingIsPainted() throws Exception {
		int colour = (Integer) m.partChoices[0].elementAt(0) >> 8;
		long money = m.money;
		place(4);
		// A different colour is picked, but with no money the owned entry keeps the old one.
		keys(-5, -2, -5);
		assertNotEquals(colour, garage().slotColors[0]);
		m.money = 0;
		act("masz za mało kasy", -6);
		m.money = money;
		assertEquals(colour, (Integer) m.partChoices[0].elementAt(0) >> 8);
	}

	@Test
	public void f_remizaNeedsLansThenAGirlJoins() throws Exception {
		place(5);
		says("Żadna laska nie chce z Tobą gadać");
		key(-5);
		// With no prestige no girl will talk. At 10 prestige one joins at 100 zł a day, and the
		// party then sets her mood to 70.
		m.prestige = 10;
		act("Poderwałeś laskę: Wporzo dupa! Będzie wysysać 100zł na dobę.");
		assertTrue(m.hasGirlfriend());
		assertEquals(0, m.car.loadedVariants[9]);
		act("Zabawa w remizie");
		assertEquals(70, m.girlfriendMood);
	}

	/** Enters Wystawa, saying no to the prize offer if it shows. */
	static void wystawa() throws Exception {
		place(6);
		// The prize offer comes as a yes/no dialog, and option 1 declines it so the place itself
		// opens.
		if (dialog() && M.canvas.dialog.options == RaceCanvas.OPTIONS_YES_NO)
			pick(1);
	}

	@Test
	public void g_wystawaNeedsPic25AndADaySinceTheLastShow() throws Exception {
		wystawa();
		wystawa();
		says("bez picu 25/100");
		key(-5);
		// Raising pimpLevel passes the pic check, but an exhibit time of now shuts the show for
		// the day.
		m.car.pimpLevel = 512;
		m.exhibitTime = M.now();
		wystawa();
		says("Dziś wystawa nieczynna");
		key(-5);
	}

	@Test
	public void h_wystawaShowsTheCarForItsPrice() throws Exception {
		m.car.pimpLevel = 512;
		// An exhibit time of 0 lies far enough back for the show to open.
		m.exhibitTime = 0;
		long money = m.money;
		int lans = m.prestige;
		wystawa();
		assertTrue(garage().inCityMenu);
		key(-5);
		waitFor("the verdict", () -> dialog());
		assertEquals(M.now(), m.exhibitTime, 5000);
		// Entry costs 100 zł. The prize is 400 zł with a girlfriend (she joined in f) and 300
		// without, and a win also adds one prestige: money − 100 + 400.
		int prize = m.hasGirlfriend() ? 400 : 300;
		if (m.money == money - 100)
			says("Nikt nie zwrócił uwagi");
		else {
			says("Zarobiłeś " + prize + "zł");
			assertEquals(money - 100 + prize, m.money);
			assertEquals(lans + 1, m.prestige);
		}
		key(-5);
	}

	@Test
	public void i_refleksMeasuresTheReactionAndCatchesAFalseStart() throws Exception {
		place(7);
		says("Czekaj na sygnał");
		// Fire before the signal is a false start. Fire after the signal measures the reaction,
		// which must fall between 100 and 999 ms.
		act("Falstart!");
		key(-5);
		says("TERAZ!");
		key(-5);
		says("Twój refleks: " + m.reflex + "ms");
		assertTrue(m.reflex >= 100 && m.reflex < 1000);
		key(-5);
	}

	@Test
	public void j_dziuplaAndWyscigiAndBackToTheCity() throws Exception {
		place(8);
		waitFor("the dealer", () -> M.state == 4);
		// With a car already owned, the dealer opens with canBuy off, unlike the empty-garage
		// dealer in DealerTest.
		assertFalse(((CarConfigScreen) widgets()[0]).canBuy);
		key(-7);
		waitFor("the city", () -> M.state == 3 && M.screenId == 3075);
		place(9);
		waitFor("the races", () -> M.state == 5);
		key(-7);
		waitFor("the city", () -> M.state == 3 && M.screenId == 3075);
	}

	@Test
	public void k_urzadRegistersInsuresAndShowsPicturesOncePerDay() throws Exception {
		place(10);
		long money = m.money;
		// Registration costs 300 zł, insurance 500 zł, and cutting the points from 12 to 2 costs
		// the remaining 50: 300 + 500 + 50 = 850. A second try the same day is refused.
		act("Fura zarejestrowana, 300zł.");
		act("Fura jest już zarejestrowana.");
		key(-2);
		act("OC wykupione na 30 dni, 500zł.");
		assertEquals(M.now(), m.insuranceEnd, 5000);
		key(-2);
		m.penaltyPoints = 0;
		act("Nie masz punktów karnych.");
		m.penaltyPoints = 12;
		act("masz teraz 2 punktów karnych");
		act("raz na 24h");
		assertEquals(money - 850, m.money);
		key(-1);
		// Insurance again with 10 zł is refused at its 500 zł price.
		m.money = 10;
		act("Masz za mało kasy, to kosztuje 500zł.");
		m.money = money;
		// the registration was level 0's last task: the garage tells it
		keys(-7, -7);
		told("Zadanie wykonane: Papiery");
		assertEquals(1, m.level);
	}

	@Test
	public void l_pocztaAsksForTheFriendsNumberAndCancelGoesBack() throws Exception {
		place(11);
		key(-5);
		waitFor("the text box", () -> RaceCanvas.display.getCurrent() instanceof TextBox);
		// The cancel command goes straight to the canvas, as the text box's Anuluj would send it.
		M.canvas.commandAction(new Command("Anuluj", Command.CANCEL, 1), null);
		waitFor("the city", () -> M.canvas.isShown() && RaceCanvas.mode == 0 && garage().inCityMenu);
		// the order is over: the next plain dialog does not bring the box back
		m.fuel = 256;
		place(0);
		act("Bak jest pełny.");
		assertFalse(RaceCanvas.display.getCurrent() instanceof TextBox);
	}

	@Test
	public void y_theGamesLastTaskEndsTheLevelsAndPlayGoesOn() throws Exception {
		// Every task is marked done except level 2's first, and the level is set to 2, so painting
		// once more completes the game's last task.
		for (boolean[] done : m.taskDone)
			java.util.Arrays.fill(done, true);
		m.taskDone[2][0] = false;
		m.level = 2;
		place(4);
		keys(-5, -2, -5);
		key(-6);
		says("Pomalowane!");
		keys(-5, -7, -7);
		told("Zadanie wykonane: Lakiernik");
		told("Przeszedłeś wszystkie poziomy!");
		// Past the last level, the level equals LEVELS.length and the places still open.
		assertEquals(M.LEVELS.length, m.level);
		place(4);
		assertTrue(garage().inCityMenu);
	}

	@Test
	public void z_zlomAsksThenWipesTheGame() throws Exception {
		place(12);
		says("Chcesz zacząć od zera?");
		// Option 0 declines and the car stays. Option 1 confirms and restarts the game with 110000
		// zł, no car and no debt.
		pick(0);
		assertNotEquals(-1, m.car.selected[0]);
		key(-5);
		pick(1);
		says("Garaż pusty");
		assertEquals(110000, m.money);
		assertEquals(-1, m.car.selected[0]);
		assertEquals(0, m.debt);
		java.io.DataInputStream save = save();
		// After fourteen four-byte ints the save holds the body slot, here -1 for no car.
		save.skipBytes(4 * 14);
		assertEquals(-1, save.readInt());
	}
}

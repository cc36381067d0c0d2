/*
 * Runs the car dealer from a new game with an empty garage, then again with a car owned. It checks
 * the model browser, the colour picker, the price and weight texts, and what a purchase writes
 * into money, owned parts and the save. Both tests share one game and run in name order, so the
 * first car bought in a is the one b replaces.
 */
package pl.ctsms.furka;

import static org.junit.Assert.*;
import static pl.ctsms.furka.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CarConfigScreen;
import unnamed.TuningCar;

/** The dealer: browse models and colours, buy with and without the money. One phone, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DealerTest {

	static M m;
	/**
	 * Fetched again each time the dealer screen opens, since a new widget is shown then.
	 */
	static CarConfigScreen dealer;

	@BeforeClass
	public static void phone() throws Exception {
		start();
		m = M.instance;
	}

	/**
	 * Maps a model row of category 0 to its part id, the value kept in the car's body slot.
	 */
	static int body(int model) {
		return TuningCar.parts[0][model].id;
	}

	static void assertModel(int model) throws Exception {
		assertEquals(body(model), dealer.car.selected[0]);
		assertNotEquals(-1, dealer.car.selected[10]);
		assertNotEquals(-1, dealer.car.selected[11]);
		// The price and weight texts must equal Phone.sum over the selected parts.
		assertEquals("Cena: " + sum(dealer.car.selected, false) + " zł", get(dealer, "priceText"));
		assertEquals("Waga: " + sum(dealer.car.selected, true) + " kg", get(dealer, "weightText"));
		assertEquals("W kieszeni masz " + m.money + "zł", get(dealer, "moneyText"));
	}

	@Test
	public void a_browseModelsAndColoursRefusedWithoutMoneyThenTheFirstCar() throws Exception {
		keys(-5, -5);
		says("Garaż pusty");
		key(-5);
		waitFor("the dealer", () -> M.state == 4);
		dealer = (CarConfigScreen) widgets()[0];
		assertTrue(dealer.canBuy);
		assertModel(0);
		key(-4);
		assertModel(1);
		key(-7);
		// Model 1 costs more than the 110000 zł start money, so buying it is refused.
		says("Masz za mało kasy na tę furę, kosztuje " + sum(dealer.car.selected, false) + "zł");
		// with no car the bank is offered; "Rezygnuję" stays at the dealer
		assertSame(unnamed.RaceCanvas.OPTIONS_BANK, M.canvas.dialog.options);
		pick(1);
		assertEquals(110000, m.money);
		assertEquals(-1, m.car.selected[0]);
		// "Pobierz z banku": the bank, and back from the city the garage is still empty
		key(-7);
		pick(0);
		waitFor("the bank", () -> M.screenId == 3075 && garage().selectedTown == 1);
		keys(-7, -7);
		says("Garaż pusty");
		key(-5);
		waitFor("the dealer", () -> M.state == 4);
		dealer = (CarConfigScreen) widgets()[0];
		// From model 0, this key wraps to the last model and -4 then wraps back to model 0.
		key(-3);
		assertModel(TuningCar.parts[0].length - 1);
		key(-4);
		assertModel(0);
		key(-6);
		waitFor("the colours", () -> (Integer) get(dealer, "mode") == 1);
		keys(-4, -2);
		assertEquals(19, dealer.colorIndex);
		keys(-1, -3, -3, -3, -3);
		assertEquals(63, dealer.colorIndex);
		key(-6);
		waitFor("the parameters", () -> (Integer) get(dealer, "mode") == 0);
		int price = sum(dealer.car.selected, false);
		key(-7);
		waitFor("the garage", () -> M.state == 3 && M.screenId == 3077);
		assertEquals(110000 - price, m.money);
		// The bought body is stored with its colour index above the low byte: body(0) | 63 << 8.
		assertEquals(body(0) | 63 << 8, m.partChoices[0].elementAt(0));
		pick(1);
		says("Garaż to Twoja");
		key(-5);
	}

	@Test
	public void b_aBetterCarReplacesTheOldOneAndMiastoGoesBack() throws Exception {
		// A part owned in category 2 before the trade-in; buying the new car empties that list.
		m.partChoices[2].addElement(0);
		m.money = 500000;
		// as the city's Dziupla does (its key path: CityTest.j)
		M.instance.switchScreen(4, 0);
		dealer = (CarConfigScreen) widgets()[0];
		assertFalse(dealer.canBuy);
		keys(-4, -4);
		assertModel(2);
		int price = sum(dealer.car.selected, false);
		int[] car = dealer.car.selected.clone();
		key(-5);
		waitFor("the garage", () -> M.state == 3 && M.screenId == 0);
		assertEquals(500000 - price, m.money);
		assertArrayEquals(car, m.car.selected);
		assertEquals(0, m.partChoices[2].size());
		java.io.DataInputStream save = save();
		// Fourteen ints in, the save holds the new body id.
		save.skipBytes(4 * 14);
		assertEquals(body(2), save.readInt());
		M.instance.switchScreen(4, 0);
		key(-7);
		waitFor("the city", () -> M.state == 3 && M.screenId == 3075);
		assertArrayEquals(car, m.car.selected);
	}
}

package pl.ctsms.furka;

import static org.junit.Assert.*;
import static pl.ctsms.furka.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CarConfigScreen;
import unnamed.TuningCar;

/** Issue 6: the dealer: browse models and colours, buy with and without the money. One phone, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DealerTest {

	static M m;
	static CarConfigScreen d;

	@BeforeClass
	public static void phone() throws Exception {
		start();
		m = M.instance;
	}

	static int body(int model) {
		return TuningCar.parts[0][model].slot;
	}

	static void model(int n) throws Exception {
		assertEquals(body(n), d.part.selected[0]);
		assertNotEquals(-1, d.part.selected[10]);
		assertNotEquals(-1, d.part.selected[11]);
		assertEquals("Cena: " + sum(d.part.selected, false) + " zł", get(d, "priceText"));
		assertEquals("Waga: " + sum(d.part.selected, true) + " kg", get(d, "weightText"));
		assertEquals("W kieszeni masz " + m.money + "zł", get(d, "moneyText"));
	}

	@Test
	public void a_browseModelsAndColoursRefusedWithoutMoneyThenTheFirstCar() throws Exception {
		keys(-5, -5);
		says("Garaż pusty");
		key(-5);
		waitFor("the dealer", () -> M.state == 4);
		d = (CarConfigScreen) widgets()[0];
		assertTrue(d.canBuy);
		model(0);
		key(-4);
		model(1);
		key(-7);
		says("Masz za mało kasy na tę furę, kosztuje " + sum(d.part.selected, false) + "zł");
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
		d = (CarConfigScreen) widgets()[0];
		key(-3);
		model(TuningCar.parts[0].length - 1);
		key(-4);
		model(0);
		key(-6);
		waitFor("the colours", () -> (Integer) get(d, "mode") == 1);
		keys(-4, -2);
		assertEquals(19, d.colorIndex);
		keys(-1, -3, -3, -3, -3);
		assertEquals(63, d.colorIndex);
		key(-6);
		waitFor("the parameters", () -> (Integer) get(d, "mode") == 0);
		int price = sum(d.part.selected, false);
		key(-7);
		waitFor("the garage", () -> M.state == 3 && M.screenId == 3077);
		assertEquals(110000 - price, m.money);
		assertEquals(body(0) | 63 << 8, m.partChoices[0].elementAt(0));
		pick(1);
		says("Garaż to Twoja");
		key(-5);
	}

	@Test
	public void b_aBetterCarReplacesTheOldOneAndMiastoGoesBack() throws Exception {
		m.partChoices[2].addElement(0);
		m.money = 500000;
		// as the city's Dziupla does (its key path: CityTest.j)
		M.instance.switchScreen(4, 0);
		d = (CarConfigScreen) widgets()[0];
		assertFalse(d.canBuy);
		keys(-4, -4);
		model(2);
		int price = sum(d.part.selected, false);
		int[] car = d.part.selected.clone();
		key(-5);
		waitFor("the garage", () -> M.state == 3 && M.screenId == 0);
		assertEquals(500000 - price, m.money);
		assertArrayEquals(car, m.car.selected);
		assertEquals(0, m.partChoices[2].size());
		java.io.DataInputStream save = save();
		save.skipBytes(4 * 14);
		assertEquals(body(2), save.readInt());
		M.instance.switchScreen(4, 0);
		key(-7);
		waitFor("the city", () -> M.state == 3 && M.screenId == 3075);
		assertArrayEquals(car, m.car.selected);
	}
}

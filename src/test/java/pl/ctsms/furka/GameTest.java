/*
 * Plays a new game from an empty garage through buying the first car and then the garage menu,
 * status bar and stats panel. It goes on to fit owned parts in Składzik, skip every task to the
 * last level, and restart from the save. One game is shared and the methods run in name order, so
 * each test relies on what the previous one left, as f reads the prestige that e produced.
 */
package pl.ctsms.furka;

import static org.junit.Assert.*;
import static pl.ctsms.furka.Phone.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CarConfigScreen;
import unnamed.RaceCanvas;
import unnamed.TuningCar;

/** A new game and its first car, garage, stats, Składzik, tasks, save and load. One phone, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	@BeforeClass
	public static void phone() throws Exception {
		start();
	}

	static void waitForGarage() throws Exception {
		// Waits for the garage with no dialog open, so the next key reaches its menu.
		waitFor("the garage", () -> M.state == 3 && M.screenId == 0 && !dialog());
	}

	@Test
	public void a_newGameEmptyGarageThenTheFirstCar() throws Exception {
		keys(-5, -5);
		says("Garaż pusty");
		assertEquals(3076, M.screenId);
		assertEquals(110000, M.instance.money);
		assertEquals(-1, M.instance.car.selected[0]);
		assertFalse(M.instance.isGameStarted());
		key(-5);
		waitFor("the dealer", () -> M.state == 4);
		CarConfigScreen dealer = (CarConfigScreen) widgets()[0];
		assertTrue(dealer.canBuy);
		int[] model = dealer.car.selected.clone();
		int price = sum(model, false);
		key(-7);
		// Buying the first car also ticks level 0's first task and starts the game.
		says("Fura jest, dobrze jest");
		assertArrayEquals(new String[] { "Zadania", "Chrzanić zadania" }, M.canvas.dialog.options);
		assertEquals(110000 - price, M.instance.money);
		assertArrayEquals(model, M.instance.car.selected);
		assertEquals(dealer.colorIndex, ((Integer) M.instance.partChoices[0].elementAt(0)) >> 8);
		assertTrue(M.instance.isGameStarted());
		assertTrue(M.instance.taskDone[0][0]);
		key(-5);
		waitFor("the tasks", () -> M.screenId == 3074);
		key(-7);
		says("Garaż to Twoja ulubiona miejscówka");
		key(-5);
		waitForGarage();
		// The save's first int carries hint flags, and bit value 2 must be set after this first
		// pass through the garage.
		assertEquals(2, save().readInt() & 2);
	}

	@Test
	public void b_garageMenuSoftKeysHintsAndStatusBar() throws Exception {
		keys(-6);
		waitFor("the tasks", () -> M.screenId == 3074);
		key(-7);
		says("Ścigaj się przez Internet");
		key(-5);
		keys(-6, -7);
		waitForGarage();
		assertEquals(0x40000002, save().readInt() & 0x40000002);
		assertEquals("Kasa: " + M.instance.money + "zł", M.instance.moneyLabel);
		assertEquals(Arrays.asList("Dług: 0zł", "Wacha: 8/8", "Olej: 8/8", "Karne: 0/24", "Lans: 1/100"), Arrays.asList(
				M.instance.debtLabel, M.instance.fuelLabel, M.instance.oilLabel, M.instance.penaltyLabel, M.instance.prestigeLabel));
		assertEquals(0, garage().menuSelection);
		// -1 steps the menu forward with wrap-around: four presses from entry 0 come back to 0,
		// and -2 from 0 wraps to entry 3, the stats.
		keys(-1, -1, -1, -1);
		assertEquals(0, garage().menuSelection);
		key(-2);
		assertEquals(3, garage().menuSelection);
		key(-5);
		waitFor("the stats", () -> RaceCanvas.mode == 4);
		key(-5);
		waitFor("the stats to close", () -> RaceCanvas.mode == 0);
		// Entries 0 to 2 open the city, screen 0x1401 and Składzik. Each is left with a back key
		// to the garage.
		int[] screens = { 3075, 0x1401, 3073 };
		for (int sel = 0; sel < 3; sel++) {
			while (garage().menuSelection != sel)
				key(-1);
			key(-5);
			int screen = screens[sel];
			waitFor("screen " + screen, () -> M.screenId == screen);
			key(-7);
			waitForGarage();
		}
		// '0' also opens the city. Key 35, '#', does nothing in the main menu, while in the garage
		// it opens the stats (see c).
		key('0');
		waitFor("the city", () -> M.screenId == 3075);
		key(-7);
		waitForGarage();
		key(-7);
		waitForMenu();
		key(35);
		assertEquals(0, RaceCanvas.mode);
		key(-5);
		waitForGarage();
	}

	@Test
	public void c_statsPanelShowsTheRealFigures() throws Exception {
		// A fixed mileage and no job let the panel lines be compared exactly.
		M.instance.mileage = 1234;
		M.instance.job = -1;
		key(35);
		waitFor("the stats", () -> RaceCanvas.mode == 4);
		int price = sum(M.instance.car.selected, false), weight = sum(M.instance.car.selected, true);
		Object canvas = M.canvas;
		assertEquals("Kasa: " + M.instance.money + "zł", get(canvas, "moneyLine"));
		assertEquals("Przebieg: 1234", get(canvas, "mileageLine"));
		assertEquals("Wacha: 8/8", get(canvas, "fuelLine"));
		assertEquals("Furka: " + TuningCar.parts[0][TuningCar.slotIndex[0][M.instance.car.selected[0]]].name, get(canvas, "carLine"));
		assertEquals("  Cena: " + price + "zł", get(canvas, "priceLine"));
		assertEquals("  Waga: " + weight + "kg", get(canvas, "weightLine"));
		assertTrue(M.instance.car.peakPowerRaw > 0);
		assertTrue(((String) get(canvas, "powerLine")).startsWith("  Moc: " + M.instance.car.peakPowerRaw + "kW/"));
		assertEquals("  Refleks: 1000ms", get(canvas, "reflexLine"));
		// Scrolling down lifts scrollY above 0, and scrolling up returns it to 0.
		key(-2);
		assertTrue((Integer) get(canvas, "scrollY") > 0);
		key(-1);
		assertEquals(0, get(canvas, "scrollY"));
		key(-4);
		waitFor("the stats to close", () -> RaceCanvas.mode == 0);
	}

	@Test
	public void d_skladzikFitsTheOwnedParts() throws Exception {
		// Owned entries pack the part id in the low byte and the variant above it: 4 | 16 << 8 is
		// part 4 with variant 16, and 0 | 5 << 8 is part 0 with variant 5.
		M.instance.partChoices[1].addElement(4 | 16 << 8);
		M.instance.partChoices[2].addElement(0 | 5 << 8);
		int price = M.instance.car.computePrice();
		while (garage().menuSelection != 2)
			key(-1);
		key(-5);
		waitFor("Składzik", () -> M.screenId == 3073);
		assertEquals(1, garage().selectedCategory);
		keys(-5, -4);
		assertEquals(4, M.instance.car.selected[1]);
		// Fitting part 4 in category 1 raises the price by 250.
		assertEquals(price + 250, M.instance.car.computePrice());
		key(-4);
		assertEquals(0, M.instance.car.selected[1]);
		keys(-5, -4, -5);
		assertEquals(2, garage().selectedCategory);
		assertEquals(-1, garage().selectedPart);
		// In category 2, -4 steps from no part (-1) to part 0 with variant 5, then to -1 again,
		// and -3 goes back. The final price, 100 above the start, counts that part after category
		// 1 was set back to part 0.
		key(-4);
		assertEquals(0, M.instance.car.selected[2]);
		assertEquals(5, M.instance.car.loadedVariants[2]);
		key(-4);
		assertEquals(-1, M.instance.car.selected[2]);
		key(-3);
		assertEquals(0, M.instance.car.selected[2]);
		assertEquals(price + 100, M.instance.car.computePrice());
		key(-7);
		waitForGarage();
	}

	@Test
	public void e_tasksSkipLevelUpAndTheChampion() throws Exception {
		key(-6);
		waitFor("the tasks", () -> M.screenId == 3074);
		key(-6);
		assertEquals(0, M.instance.level);
		// Walks every level's tasks in order, pressing on each undone one and moving down. The
		// level rises once a level's last task is done.
		for (int lvl = 0; lvl < M.LEVELS.length; lvl++) {
			assertEquals(lvl, M.instance.level);
			for (int t = 0; t < M.LEVELS[lvl].length; t++) {
				assertEquals(t, garage().selectedEntry);
				if (!M.instance.taskDone[lvl][t])
					key(-6);
				assertTrue(M.instance.taskDone[lvl][t]);
				if (t < M.LEVELS[lvl].length - 1)
					key(-2);
			}
		}
		assertEquals(M.LEVELS.length, M.instance.level);
		// Finishing all levels leaves prestige at 15 and sets the champion particle effect.
		assertEquals(15, M.instance.prestige);
		assertNotNull(get(garage(), "particleDead"));
		// Another press at the final level leaves the level where it is.
		key(-6);
		assertEquals(M.LEVELS.length, M.instance.level);
		key(-7);
		waitForGarage();
	}

	@Test
	public void f_statusBarFollowsTheLevelUp() throws Exception {
		assertEquals("Lans: 15/100", M.instance.prestigeLabel);
	}

	@Test
	public void g_theSaveGoesOnAfterARestartAndTimeRunsWhileClosed() throws Exception {
		M.instance.mileage = 0;
		int[] car = M.instance.car.selected.clone();
		String parts = Arrays.toString(M.instance.partChoices);
		long money = M.instance.money;
		int hints = M.instance.hintFlags;
		// Half a day passes while the game is closed, so the mileage reset to 0 here comes back as
		// 100 after the restart.
		daysPass(0.5);
		M prior = M.instance;
		restart();
		// The restart must build a new M instance from the save.
		assertNotSame(prior, M.instance);
		assertTrue(M.instance.isGameStarted());
		assertArrayEquals(car, M.instance.car.selected);
		assertEquals(parts, Arrays.toString(M.instance.partChoices));
		assertEquals(money, M.instance.money);
		assertEquals(hints, M.instance.hintFlags);
		assertEquals(M.LEVELS.length, M.instance.level);
		assertEquals(100, M.instance.mileage);
		key(-5);
		waitForGarage();
	}
}

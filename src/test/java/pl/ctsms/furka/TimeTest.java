/*
 * Every test shares one game through the static m. A test moves the stored times back with
 * daysPass and re-enters the garage so the game catches up, then checks fuel, oil, wages, the
 * girlfriend, police points and the endings. Later tests rely on what earlier ones leave behind:
 * the 32 litres of f's rescue are read by g, and h buys the car that i loses.
 */
package pl.ctsms.furka;

import static org.junit.Assert.*;
import static pl.ctsms.furka.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Time runs on from the clock (moved back by the test), and the game's endings. One phone, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimeTest {

	static M m;

	@BeforeClass
	public static void phone() throws Exception {
		startWithCar();
		m = M.instance;
		m.hintFlags |= 0x40000000;
	}

	/** A day passes with a full tank and oil, then the garage is entered again. */
	static void day() throws Exception {
		// Both tanks are filled, so a normal day never runs out and sets off the endings that f
		// and i test on purpose.
		m.fuel = m.oil = 256;
		daysPass(1);
		reenter();
	}

	@Test
	public void a_aDayDrives200kmUsesFuelAndOilAndThePoliceStopAnUnregisteredCar() throws Exception {
		day();
		assertEquals(200, m.mileage);
		// 200 km takes a third of 256 fuel, leaving about 170.7, and a tenth of the oil, leaving
		// 230.4. The fractions are in 256ths, and the tolerance is 1.
		assertEquals(256 * 2 / 3.0, m.fuel + m.fuelFraction / 256.0, 1);
		assertEquals(256 * 0.9, m.oil + m.oilFraction / 256.0, 1);
		assertEquals(2, m.penaltyPoints);
		told("Policja");
	}

	@Test
	public void b_theJobPaysEveryDayAndThePreviousWageDuringTraining() throws Exception {
		m.job = 1;
		m.lastPayTime = M.now();
		// Training ends 1.5 days in and two days pass, so one day is paid at jobWages[0] and one
		// at jobWages[1].
		m.trainingEnd = M.now() + 3 * DAY / 2;
		long money = m.money;
		m.fuel = 256;
		daysPass(2);
		reenter();
		assertEquals(money + M.jobWages[0] + M.jobWages[1], m.money);
		told("Wypłata: +" + (M.jobWages[0] + M.jobWages[1]) + "zł");
		m.job = -1;
	}

	@Test
	public void c_theTrainingsEndIsTold() throws Exception {
		m.job = 1;
		m.lastPayTime = M.now();
		m.trainingEnd = M.now() + 3 * DAY / 2;
		java.lang.reflect.Field training = M.class.getDeclaredField("training");
		training.setAccessible(true);
		training.setBoolean(m, true);
		m.fuel = 256;
		try {
			daysPass(2);
			reenter();
			told("Szkolenie skończone");
		} finally {
			// The job is reset in finally, so a told that times out doesn't leave wages flowing
			// into later tests.
			m.job = -1;
		}
	}

	@Test
	public void d_theGirlfriendCostsEachDayHerMoodFallsAndSheLeaves() throws Exception {
		// she is set up here: Remiza's own path is CityTest's
		m.partChoices[9].addElement(0);
		m.car.setPart(9, 0, 0);
		m.girlfriendCost = 100;
		m.girlfriendMood = 60;
		long money = m.money;
		day();
		assertEquals(money - 100, m.money);
		// A paid day takes the mood from 60 to 50. With no money, the next day drops it to 20, and
		// the day after that she leaves.
		assertEquals(50, m.girlfriendMood);
		told("Laska wydała 100zł");
		m.money = 0;
		day();
		assertEquals(20, m.girlfriendMood);
		day();
		assertFalse(m.hasGirlfriend());
		told("Laska Cię rzuciła!");
		m.money = 100000;
	}

	@Test
	public void e_registrationAndOcKeepThePoliceAwayFor30Days() throws Exception {
		place(10);
		key(-5);
		says("zarejestrowana");
		keys(-5, -2, -5);
		says("OC wykupione");
		keys(-5, -7, -7);
		int points = m.penaltyPoints;
		day();
		assertEquals(points, m.penaltyPoints);
		m.insuranceEnd -= 30 * DAY;
		day();
		assertEquals(points + 2, m.penaltyPoints);
		told("bez OC");
		// a three-day absence with OC for two and a half of them: the last day alone costs points
		m.insuranceEnd = M.now() - 55 * DAY / 2;
		m.fuel = m.oil = 256;
		daysPass(3);
		reenter();
		assertEquals(points + 4, m.penaltyPoints);
	}

	@Test
	public void f_outOfFuelEndsTheGameAndUratujBringsACan() throws Exception {
		// 10 cannot cover a day's use of about 85 (a third of 256), so the game ends.
		m.fuel = 10;
		daysPass(1);
		reenter();
		says("Skończyła się wacha");
		assertArrayEquals(new String[] { "Uratuj", "Graj od nowa" }, M.canvas.dialog.options);
		long money = m.money;
		key(-5);
		waitFor("the garage", () -> M.screenId == 0);
		assertEquals(-1, m.ending());
		// The rescue leaves 32 of 256 in the tank, which g expects the garage to show as 1/8.
		assertEquals(32, m.fuel);
		assertTrue(m.money < money);
	}

	@Test
	public void g_theGarageBarFollowsTheRescue() throws Exception {
		assertEquals("Kasa: " + m.money + "zł", m.moneyLabel);
		assertEquals("Wacha: 1/8", m.fuelLabel);
	}

	@Test
	public void h_24PenaltyPointsEndTheGameAndTheCarIsLost() throws Exception {
		// The OC has run out since e, so one day adds 2 points: 23 becomes 25, which is past 24.
		m.penaltyPoints = 23;
		m.money = 200000;
		day();
		says("nagrabiłeś punkciochów");
		key(-5);
		says("Musisz zdobyć nową furę");
		assertEquals(-1, m.car.selected[0]);
		assertEquals(0, m.penaltyPoints);
		key(-5);
		waitFor("the dealer", () -> M.state == 4);
		key(-7);
		waitFor("the garage with the new car", () -> M.screenId == 0 && m.car.selected[0] != -1);
	}

	@Test
	public void i_outOfOilEndsTheGameAndGrajOdNowaStartsANewOne() throws Exception {
		m.fuel = 256;
		m.oil = 10;
		daysPass(1);
		reenter();
		says("Skończył się olej");
		pick(1);
		says("Garaż pusty");
		assertEquals(110000, m.money);
		assertEquals(-1, m.car.selected[0]);
		assertEquals(0, m.mileage);
	}
}

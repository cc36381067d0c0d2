/*
 * Plays one race from the garage with Phone and checks the money at each step. The entry is paid
 * when the start dialog shows: the stake and 10 leave the account. After the result, the wins,
 * losses, best time and streak must agree with the money, and the opponent's offer must be marked
 * used.
 */
package pl.ctsms.furka;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.RaceScreen;

public class RaceTest {

	@Test
	public void aLegalRaceRunsToTheEndAndIsSettled() throws Exception {
		Phone.startWithCar();
		Phone.keys(-1, -5);
		Phone.waitFor("races", () -> M.state == 5);
		RaceScreen rs = (RaceScreen) Phone.widgets()[0];
		long money = M.instance.money;
		Phone.keys(-5, -5);
		Phone.waitFor("opponents", () -> M.screenId == 0x1403);
		Phone.key(-5);
		Phone.waitFor("start", () -> M.screenId == 0x1404 && M.canvas.isDialogShown());
		// The stake is read before the race, because the settlement below is checked against it; a
		// screen with no opponentStakes counts as a stake of 0.
		int stake = rs.opponentStakes == null ? 0 : rs.opponentStakes[rs.opponentIndex];
		assertEquals(money - stake - 10, M.instance.money);
		Phone.key(-5);
		Phone.waitFor("the race", () -> M.screenId == 0x1407);
		Phone.key(-4);
		// shifts up near the redline, then lets the top gear run to the line
		unnamed.TuningCar car = M.instance.car;
		// The loop is bounded at 60 s, so a race that never ends falls through to the waitFor
		// below, which times out and reports the state.
		long end = System.currentTimeMillis() + 60000;
		while (M.screenId == 0x1407 && System.currentTimeMillis() < end) {
			// In the top gear, -6 is pressed on every tick. Otherwise -1 shifts up only when no
			// shift is pending and rpm has reached nine tenths of redlineRpm, for example 7200 at
			// a redline of 8000.
			if (car.gear == car.gearRatios.length - 1)
				Phone.key(-6);
			else if (car.pendingGear < 0 && car.rpm >= car.redlineRpm * 9 / 10)
				Phone.key(-1);
			Thread.sleep(20);
		}
		Phone.waitFor("the result", () -> M.screenId == 0x1408 && M.canvas.isDialogShown());
		int wins = M.instance.wins, losses = M.instance.losses;
		assertEquals(1, wins + losses + (M.instance.money == money - 10 ? 1 : 0));
		// Start 1000 with a stake of 200: a win leaves 1190, a loss 790, and neither leaves 990.
		assertEquals(money - 10 + (wins - losses) * stake, M.instance.money);
		assertEquals(wins == 1, M.instance.bestTimes[0] < Integer.MAX_VALUE);
		assertEquals(wins, M.instance.winStreak);
		Phone.keys(-4, -5);
		Phone.waitFor("the statistics", () -> M.screenId == 0x1409);
		Phone.key(-7);
		Phone.waitFor("the next offers", () -> M.screenId == 0x1403);
		assertTrue(M.instance.offerUsed[0][0][rs.opponentIndex]);
	}
}

package pl.ctsms.furka;

import static org.junit.Assert.*;
import static pl.ctsms.furka.Phone.*;

import org.junit.Test;

import unnamed.RaceScreen;

public class RaceRulesTest {

	@Test
	public void withoutFuelThereIsNoRaceAndQuittingARaceLosesIt() throws Exception {
		startWithCar();
		keys(-1, -5);
		waitFor("races", () -> M.state == 5);
		RaceScreen rs = (RaceScreen) widgets()[0];
		// the tank holds less than the 10 km race needs
		M.instance.fuel = 2;
		keys(-5, -2, -2, -2, -2);
		assertEquals(4, rs.distanceIndex);
		key(-5);
		says("Padaka!");
		key(-5);
		waitFor("the race types", () -> M.screenId == 0x1401);
		M.instance.fuel = 256;
		keys(-5, -5);
		waitFor("the offers", () -> M.screenId == 0x1403);
		long money = M.instance.money;
		int stake = rs.opponentStakes == null ? 0 : rs.opponentStakes[rs.opponentIndex];
		key(-5);
		says("Stoisz na starcie");
		// the game is closed on the start line: the race is lost by walkover
		M.instance.destroyApp(true);
		relaunch();
		assertEquals(money - stake - 10, M.instance.money);
		assertEquals(1, M.instance.losses);
	}
}

package pl.ctsms.furka;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.CarConfigScreen;
import unnamed.GarageCanvas;
import unnamed.MainMenu;
import unnamed.RaceCanvas;

public class NewGameTest {

	@Test
	public void newGameShowsTheHelpThenTheEmptyGarageAndTheFirstCar() throws Exception {
		Phone.start();
		final MainMenu menu = (MainMenu) Phone.widgets()[0];
		Phone.waitFor("the menu", () -> menu.state == 2);
		Phone.key(-5);
		Phone.waitFor("the controls help", () -> M.screenId == 2052 && M.canvas.isDialogShown());
		Phone.key(-5);
		Phone.waitFor("the garage", () -> M.state == 3 && M.screenId == 3076 && M.canvas.isDialogShown());
		assertEquals(1, M.instance.hintFlags & 1);
		Phone.key(-5);
		Phone.waitFor("the dealer", () -> M.state == 4 && Phone.widgets()[0] instanceof CarConfigScreen);
		CarConfigScreen dealer = (CarConfigScreen) Phone.widgets()[0];
		assertTrue(dealer.canBuy);
		int price = dealer.part.computeWeight();
		long money = M.instance.money;
		Phone.key(-7);
		Phone.waitFor("the garage", () -> M.state == 3 && M.screenId == 3077);
		assertEquals(money - price, M.instance.money);
		assertTrue(M.instance.isGameStarted());
		assertTrue(Phone.widgets()[0] instanceof GarageCanvas);
		System.out.println("dialog " + M.canvas.dialog.options[0]);
		Phone.key(-5);
		Phone.waitFor("the tasks", () -> M.screenId == 3074);
	}
}

/*
 * Starts the game and checks the screen width and how the menu's selection moves: -2 goes from 0
 * to 1, '8' to 2, and three presses of -1 end on 3. Firing there ends the MIDlet, and the menu is
 * left in state 6.
 */
package pl.ctsms.furka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MainMenu;
import unnamed.RaceCanvas;

public class StartTest {

	@Test
	public void splashHandsOverToTheMenuAndExitEndsTheMidlet() throws Exception {
		Phone.start();
		assertEquals(220, RaceCanvas.screenWidth);
		final MainMenu menu = (MainMenu) Phone.widgets()[0];
		Phone.waitFor("the menu to slide in", new Phone.Check() {
			public boolean ok() {
				return menu.state == 2;
			}
		});
		Phone.key(-2);
		assertEquals(1, menu.selected);
		Phone.key('8');
		assertEquals(2, menu.selected);
		Phone.keys(-1, -1, -1);
		assertEquals(3, menu.selected);
		Phone.key(-5);
		Phone.waitFor("the MIDlet to end", new Phone.Check() {
			public boolean ok() {
				return !Phone.running();
			}
		});
		assertTrue(menu.state == 6);
	}
}

/*
 * Drives the main menu of one running MIDlet. It covers the info dialog and the addresses it hands
 * to the phone, the help pages, the first play with its one-time controls help, and the outcomes
 * of the date check. The tests run in name order on a shared game, and h ends the MIDlet, so it
 * must stay last.
 */
package pl.ctsms.furka;

import static org.junit.Assert.*;
import static pl.ctsms.furka.Phone.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import unnamed.MainMenu;

/** The main menu's entries, the dialog, and the date check. One phone, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

	/**
	 * Texts of MicroEmulator messages, collected by the listener that is added before the phone
	 * starts; this is how the address requests are seen.
	 */
	static final List<String> requests = new ArrayList<>();

	@BeforeClass
	public static void phone() throws Exception {
		Message.addListener((level, title, text, e) -> requests.add(text));
		start();
	}

	static MainMenu menu() throws Exception {
		return (MainMenu) widgets()[0];
	}

	/** Fire on a menu entry. */
	static void choose(int entry) throws Exception {
		while (menu().selected != entry)
			key(-2);
		key(-5);
	}

	/** Back from the garage to the menu, as its "Menu" key does (the garage may show a dialog). */
	static void backToMenu() throws Exception {
		// Switches screens directly rather than pressing keys, since the garage may be showing a
		// dialog.
		M.instance.switchScreen(2, 0);
		waitForMenu();
	}

	@Test
	public void a_infoOkClosesAndTheAddressesGoToThePhone() throws Exception {
		// Option 0 (OK) only closes the dialog. Options 1 and 2 must each send exactly one request
		// ending with their address.
		String[] urls = { null, "http://www.racing-game.example/regulamin", "http://www.racing-game.example/furka" };
		for (int option = 0; option < 3; option++) {
			choose(1);
			says(M.infoPrefix + "Aby przeczytać regulamin");
			assertArrayEquals(new String[] { "OK", "Regulamin", "Aktualizacja" }, M.canvas.dialog.options);
			requests.clear();
			pick(option);
			waitFor("the menu back", () -> !dialog() && M.screenId == 0 && menu().state == 2);
			String url = urls[option];
			if (url != null)
				waitFor(url, () -> requests.size() == 1 && requests.get(0).endsWith(url));
		}
	}

	@Test
	public void b_helpPagesGoOnBackAndClose() throws Exception {
		choose(2);
		says(M.pages[0]);
		assertSame(M.pageOptions, M.canvas.dialog.options);
		// Option 0 goes to the next page and option 1 goes back, and going back from the first
		// page wraps to the last.
		pick(0);
		says(M.pages[1]);
		pick(1);
		says(M.pages[0]);
		pick(1);
		says(M.pages[M.pages.length - 1]);
		keys(-3, -5);
		waitFor("the menu back", () -> !dialog() && menu().state == 2);
	}

	@Test
	public void c_playShowsTheControlsOnceThenTheGame() throws Exception {
		choose(0);
		says("Aby poruszać się po grze");
		assertEquals(2052, M.screenId);
		key(-5);
		waitFor("the empty garage", () -> M.state == 3 && M.screenId == 3076);
		// The first play shows the controls and records this in hint bit 1, both in memory and in
		// the save, so the second play goes straight to the garage.
		assertEquals(1, M.instance.hintFlags & 1);
		assertEquals(1, save().readInt() & 1);
		backToMenu();
		choose(0);
		waitFor("the garage, no help", () -> M.state == 3 && M.screenId == 3076);
		backToMenu();
	}

	@Test
	public void d_unsetDateIsNoticedThenTheGameGoesOn() throws Exception {
		// Each dateStatus set before play leads to one outcome of the date check: here the notice
		// alone, in e the notice after the help, and in f and h the wrong-date choice.
		M.dateStatus = 2;
		choose(0);
		says("musisz ustawić bieżącą datę");
		assertEquals(2060, M.screenId);
		key(-5);
		waitFor("the garage", () -> M.state == 3);
		backToMenu();
	}

	@Test
	public void e_unsetDateNoticeAlsoFollowsTheControlsHelp() throws Exception {
		M.instance.hintFlags &= ~1;
		M.dateStatus = 1;
		choose(0);
		says("Aby poruszać się po grze");
		key(-5);
		says("musisz ustawić bieżącą datę");
		key(-5);
		waitFor("the garage", () -> M.state == 3);
		backToMenu();
	}

	@Test
	public void f_wrongDateNewGameStartsANewGame() throws Exception {
		M.dateStatus = 3;
		// Money of 5 marks the old game, and 110000 after the choice shows that a new game began.
		M.instance.money = 5;
		choose(0);
		says("Ustaw prawidłową datę");
		assertArrayEquals(new String[] { "Wyjdź i zmień", "Gram od nowa" }, M.canvas.dialog.options);
		pick(1);
		waitFor("the new game's empty garage", () -> M.state == 3 && M.screenId == 3076);
		assertEquals(110000, M.instance.money);
		backToMenu();
	}

	@Test
	public void g_afterTheNewGameTheDateIsNotAskedAgain() throws Exception {
		try {
			choose(0);
			waitFor("the garage", () -> M.state == 3 && M.screenId == 3076);
		} finally {
			// Runs even when the wait fails, so h still starts from the menu.
			backToMenu();
		}
	}

	@Test
	public void h_wrongDateExitEndsTheMidlet() throws Exception {
		M.dateStatus = 4;
		choose(0);
		says("Ustaw prawidłową datę");
		pick(0);
		waitFor("the MIDlet to end", () -> !running());
	}
}

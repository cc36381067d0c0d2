package pl.ctsms.furka;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import gameserver.GameServer;
import unnamed.MainMenu;
import unnamed.RaceCanvas;
import unnamed.RaceScreen;

/**
 * The online part against the stand-in game server, which the phone reaches through the JVM's
 * proxy setting. One phone and one server for the three tests; each test makes its own accounts.
 */
public class OnlineTest {

	private static RaceScreen rs;

	@BeforeClass
	public static void toTheOnlineMenu() throws Exception {
		GameServer server = GameServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Phone.start();
		final MainMenu menu = (MainMenu) Phone.widgets()[0];
		Phone.waitFor("the menu", () -> menu.state == 2);
		Phone.key(-5);
		Phone.waitFor("help", () -> M.screenId == 2052);
		Phone.key(-5);
		Phone.waitFor("garage", () -> M.screenId == 3076 && M.canvas.isDialogShown());
		Phone.key(-5);
		Phone.waitFor("dealer", () -> M.state == 4);
		Phone.key(-7);
		Phone.waitFor("first car", () -> M.screenId == 3077 && M.canvas.isDialogShown());
		Phone.keys(-4, -5);
		Phone.waitFor("the garage's tip", () -> M.screenId == 0 && M.canvas.isDialogShown());
		Phone.keys(-5, -1, -5);
		Phone.waitFor("races", () -> M.state == 5);
		rs = (RaceScreen) Phone.widgets()[0];
		key(-2, -2, -5);
		dialog(0x140c);
		key(-5);
	}

	@Test
	public void anAccountGetsANicknameAndLogsInAgain() throws Exception {
		register("600100001");
		// too short: the game says so and asks again
		type("ab");
		dialog(5149);
		key(-5);
		type("Alfa");
		dialog(0x140c);
		key(-5);
		assertTrue(M.instance.membership > 0);
		assertEquals("Alfa", M.instance.nickname);
		assertEquals("+48600100001", M.instance.phoneNumber);
		// a new nickname, then a new login: the server gives it back
		menu(4);
		key(-5);
		type("Alfa Romeo");
		dialog(0x140c);
		key(-5);
		login("600100001");
		assertEquals("Alfa Romeo", M.instance.nickname);
	}

	@Test
	public void aMessageGoesToAnotherAccountAndBack() throws Exception {
		account("600200001", "Bravo");
		account("600200002", "Charlie");
		menu(1);
		select(() -> rs.selectedSubMenu, 0);
		key(-5);
		dialog(0x1480);
		key(-5);
		type("brav");
		until("the players found", () -> M.screenId == 0x1485);
		assertEquals("Bravo", rs.playerEntries[0]);
		key(-5);
		type("Cześć Bravo");
		dialog(0x1480);
		key(-5, -7);
		login("600200001");
		assertTrue(rs.hasUnreadMessages);
		conversation();
		assertArrayEquals(new String[] { "Cześć Bravo" }, rs.conversationLines);
		assertFalse(rs.conversationOutgoing[0]);
		// the reply: the chat comes back with it at the end
		key(-6);
		type("Hej Charlie");
		until("the chat again", () -> M.screenId == 0x1490 && rs.conversationLines.length == 2);
		assertTrue(rs.conversationOutgoing[1]);
		// and one to Charlie's phone number
		key(-7, -7);
		select(() -> rs.selectedSubMenu, 0);
		key(-5);
		dialog(0x1480);
		key(-4, -5);
		type("600200002");
		type("Po numerze");
		dialog(0x1480);
		key(-5, -7);
		login("600200002");
		conversation();
		assertArrayEquals(new String[] { "Cześć Bravo", "Hej Charlie", "Po numerze" }, rs.conversationLines);
		assertTrue(rs.conversationOutgoing[0]);
		assertFalse(rs.conversationOutgoing[2]);
		key(-7, -7, -7);
	}

	@Test
	public void aDuelBetweenTwoAccounts() throws Exception {
		account("600300001", "Delta");
		long money = M.instance.money;
		// Delta enters for 402 m with a stake of 100 zł
		menu(0);
		select(() -> rs.selectedSubMenu, 0);
		key(-5);
		until("the distances", () -> M.screenId == 0x1502);
		select(() -> rs.selectedOption, 0);
		key(-5, -6, -6);
		dialog(5379);
		key(-5);
		type("100");
		dialog(0x1500);
		key(-5);
		assertTrue(M.instance.waitingForOpponent);
		assertEquals(money - 100, M.instance.money);
		key(-7);
		// Echo finds Delta and races
		account("600300002", "Echo");
		menu(0);
		select(() -> rs.selectedSubMenu, 1);
		key(-5);
		until("the distances", () -> M.screenId == 0x150a);
		select(() -> rs.selectedOption, 0);
		key(-5);
		until("the rivals", () -> M.screenId == 0x150e);
		assertEquals("Delta", rs.opponentSubtitles[0]);
		assertEquals(100, rs.opponentStakeAmounts[0]);
		key(-5, -6, -6);
		dialog(0x152f);
		int won = M.instance.onlineWins, lost = M.instance.onlineLosses, drawn = M.instance.onlineDraws;
		assertEquals(1, won + lost + drawn);
		assertEquals(money - 100 + (won - lost) * 100, M.instance.money);
		key(-5);
		until("the duels", () -> M.screenId == 0x1500);
		key(-7);
		// Delta sees the result: the two stakes went to the winner
		login("600300001");
		assertTrue(M.instance.waitingForOpponent);
		menu(0);
		select(() -> rs.selectedSubMenu, 0);
		key(-5);
		dialog(0x152f);
		assertEquals(lost, M.instance.onlineWins);
		assertEquals(won, M.instance.onlineLosses);
		assertEquals(money, M.instance.money);
		assertFalse(M.instance.waitingForOpponent);
		key(-5);
		until("the duels", () -> M.screenId == 0x1500);
		key(-7);
	}

	/** A new account, from the online menu up to the nickname's text box. */
	private static void register(String phone) throws Exception {
		konto(phone);
		dialog(5148);
		key(-5);
		type("tajne123");
		type("tajne123");
		profile();
		dialog(5140);
		key(-5);
	}

	/** A new account with its nickname, from the online menu back to it. */
	private static void account(String phone, String nick) throws Exception {
		register(phone);
		type(nick);
		dialog(0x140c);
		key(-5);
	}

	private static void login(String phone) throws Exception {
		konto(phone);
		dialog(0x140c);
		key(-5);
	}

	/** Konto: the number and the password, up to the login's answer. */
	private static void konto(String phone) throws Exception {
		menu(4);
		if (M.instance.membership != 0)
			key(-4, -5);
		type(phone);
		type("tajne123");
		dialog(5147);
		key(-5);
	}

	/** Rozmowy, Moje rozmowy, the first conversation. */
	private static void conversation() throws Exception {
		menu(1);
		select(() -> rs.selectedSubMenu, 1);
		key(-5);
		until("the conversations", () -> M.screenId == 0x148b);
		key(-5);
		until("the chat", () -> M.screenId == 0x1490);
	}

	/** Fire on an online menu item: 0 Wyścigi, 1 Rozmowy, 2 Ranking, 3 Ostatnie wyścigi, 4 Konto. */
	private static void menu(int item) throws Exception {
		until("the online menu", () -> M.screenId == 0x140c);
		int row = M.instance.membership != 0 ? item : new int[] { 4, 5, 1, 2, 0 }[item];
		select(() -> rs.selectedMainMenu, row);
		key(-5);
	}

	private static void select(IntSupplier selected, int row) throws Exception {
		while (selected.getAsInt() != row)
			key(-2);
	}

	/**
	 * Keys and commands go in on MicroEmulator's event thread, as the phone's own do. A key is
	 * tapped: the canvas's own thread would repeat a held one.
	 */
	private static void key(int... codes) throws Exception {
		for (int code : codes) {
			until("the canvas", () -> M.canvas.isShown() && !RaceCanvas.inputLocked);
			onEventThread(() -> {
				M.canvas.keyPressTime = Long.MAX_VALUE;
				M.canvas.keyPressed(code);
				M.canvas.keyReleased(code);
			});
			Thread.sleep(60);
		}
	}

	private static void onEventThread(Runnable r) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		RaceCanvas.display.callSerially(() -> {
			try {
				r.run();
			} finally {
				done.countDown();
			}
		});
		assertTrue("the event thread is stuck", done.await(90, TimeUnit.SECONDS));
	}

	/** A dialog with options (not the busy one) at the screen. */
	private static void dialog(int screen) throws Exception {
		until("a dialog at " + screen, () -> M.screenId == screen && M.canvas.isDialogShown() && M.canvas.dialog.options.length > 0);
	}

	private static void type(String text) throws Exception {
		until("a text box", () -> field("textBox") != null && RaceCanvas.mode == 2);
		TextBox box = (TextBox) field("textBox");
		Command ok = (Command) field("okCommand");
		box.setString(text);
		onEventThread(() -> M.canvas.commandAction(ok, box));
	}

	private static void profile() throws Exception {
		until("the profile form", () -> field("form") != null && RaceCanvas.mode == 2);
		((DateField) field("birthDateField")).setDate(new Date(631152000000L));
		((ChoiceGroup) field("genderChoice")).setSelectedIndex(1, true);
		Command ok = (Command) field("okCommand");
		Displayable form = (Displayable) field("form");
		onEventThread(() -> M.canvas.commandAction(ok, form));
	}

	private static Object field(String name) throws Exception {
		Field f = RaceCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(M.canvas);
	}

	private static void until(String what, Phone.Check check) throws Exception {
		long end = System.currentTimeMillis() + 90000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " at screen " + M.screenId);
			Thread.sleep(20);
		}
	}
}

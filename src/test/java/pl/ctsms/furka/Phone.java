package pl.ctsms.furka;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.GarageCanvas;
import unnamed.MainMenu;
import unnamed.Part;
import unnamed.RaceCanvas;
import unnamed.TuningCar;
import unnamed.Widget;

/**
 * Test helper: starts the MIDlet in MicroEmulator without a window and presses the phone's keys
 * on its canvas, as a player would.
 */
public final class Phone {

	static final long DAY = 86400000L;

	/** Starts the game with an empty record store (Headless keeps it in memory) and waits for the menu. */
	public static void start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "pl.ctsms.furka.M" });
		waitForMenu();
	}

	/**
	 * Closes the game through the menu's exit and starts it again in the same emulator, so on the
	 * same record store. M's statics would be new in a new VM: the canvas is dropped, so startApp
	 * builds it and loads the save again.
	 */
	public static void restart() throws Exception {
		key(-7);
		waitForMenu();
		keys(-1, -5);
		relaunch();
	}

	/** Starts the game again after it ended, on the same record store. */
	public static void relaunch() throws Exception {
		waitFor("the MIDlet to end", () -> !running());
		// a new VM would start these over
		M.canvas = null;
		M.state = M.screenId = RaceCanvas.mode = 0;
		RaceCanvas.inputLocked = false;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitForMenu();
	}

	static void waitForMenu() throws Exception {
		waitFor("the main menu", () -> M.canvas != null && M.state == 2 && M.canvas.isShown()
				&& widgets()[0] instanceof MainMenu && ((MainMenu) widgets()[0]).state == 2);
	}

	/** From the menu of a new game: the help, the empty garage, the dealer's first car, its hint. */
	public static void firstCar() throws Exception {
		key(-5);
		if (M.screenId == 2052)
			key(-5);
		waitFor("the empty garage", () -> M.screenId == 3076 && dialog());
		key(-5);
		waitFor("the dealer", () -> M.state == 4);
		key(-7);
		waitFor("the tasks prompt", () -> M.screenId == 3077 && dialog());
		pick(1);
		waitFor("the garage's hint", () -> M.screenId == 0 && dialog());
		key(-5);
	}

	/** Time runs on: every time the game keeps is moved back by the given days. */
	public static void daysPass(double days) throws Exception {
		long d = (long) (days * DAY);
		for (String name : new String[] { "lastTime", "lastPayTime", "girlTime", "trainingEnd", "exhibitTime",
				"picturesTime", "insuranceEnd", "startTime" }) {
			Field f = M.class.getDeclaredField(name);
			f.setAccessible(true);
			long v = f.getLong(M.instance);
			if (v != Integer.MIN_VALUE && v != 0)
				f.setLong(M.instance, v - d);
		}
	}

	/** Leaves the garage for the menu and plays again: a new garage runs time on to now. */
	public static void reenter() throws Exception {
		key(-7);
		waitForMenu();
		key(-5);
		waitFor("the garage", () -> M.state == 3 && !(widgets()[0] instanceof MainMenu));
	}

	/** Starts a new game, buys the first car at the dealer and waits in the garage. */
	public static void startWithCar() throws Exception {
		start();
		firstCar();
	}

	/** From the garage or the city: goes to a city place and fires on it. */
	public static void place(int town) throws Exception {
		if (M.screenId != 3075)
			key('0');
		waitFor("the city", () -> M.screenId == 3075 && !dialog());
		if (garage().inCityMenu)
			key(-7);
		while (garage().selectedTown != town)
			key(-2);
		key(-5);
	}

	/** A car's price (the catalog's levels) or, with weight set, its weight (the counts), summed over the parts fitted. */
	public static int sum(int[] fitted, boolean weight) {
		int sum = 0;
		for (int c = 0; c < 12; c++)
			if (c != 9 && fitted[c] != -1) {
				Part p = TuningCar.parts[c][TuningCar.slotIndex[c][fitted[c]]];
				sum += weight ? p.weight : p.price;
			}
		return sum;
	}

	/** Presses and releases a key: a key code as MicroEmulator's default phone gives it. */
	public static void key(int code) throws Exception {
		assertDrawing();
		waitFor("input", () -> !RaceCanvas.inputLocked && M.canvas.isShown());
		M.canvas.keyPressed(code);
		M.canvas.keyReleased(code);
		Thread.sleep(60);
	}

	/** The canvas's frame loop ends on any exception a screen throws while it draws: the game would freeze. */
	public static void assertDrawing() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals(RaceCanvas.class.getName()) && e.getMethodName().equals("run"))
					return;
		throw new AssertionError("the canvas no longer draws in state " + M.state + ", screen " + M.screenId);
	}

	public static void keys(int... codes) throws Exception {
		for (int code : codes)
			key(code);
	}

	/** Picks a dialog's option: right to it, then fire. */
	public static void pick(int option) throws Exception {
		for (int i = 0; i < option; i++)
			key(-4);
		key(-5);
	}

	public static boolean dialog() {
		return M.canvas.isDialogShown();
	}

	/** The text of the dialog shown, or null. */
	public static String text() throws Exception {
		if (!dialog())
			return null;
		Object view = get(M.canvas.dialog, "textView");
		return String.join(" ", (String[]) get(view, "lines")).replaceAll("\\s+", " ");
	}

	/** Waits for a dialog whose text holds the words. */
	public static void says(String words) throws Exception {
		waitFor("a dialog saying " + words, () -> text() != null && text().contains(words));
	}

	/** Waits for the game to tell the player: a message waiting for the notification band, or in it. */
	public static void told(String words) throws Exception {
		waitFor("a message saying " + words, () -> {
			StringBuilder b = new StringBuilder();
			synchronized (M.canvas.notificationLock) {
				b.append(M.canvas.notifications);
				Object band = get(M.canvas, "notification");
				if (band != null)
					b.append(String.join(" ", (String[]) get(band, "lines")));
			}
			return b.toString().contains(words);
		});
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " in state " + M.state + ", screen " + M.screenId
						+ ", canvas mode " + RaceCanvas.mode + ", dialog " + text());
			Thread.sleep(20);
		}
	}

	/** A private field of the object (or of its class's superclass). */
	public static Object get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass();; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	/** The widgets the canvas shows now. */
	public static Widget[] widgets() throws Exception {
		return (Widget[]) get(M.canvas, "widgets");
	}

	public static GarageCanvas garage() throws Exception {
		return (GarageCanvas) widgets()[0];
	}

	/** The saved game as the record store holds it. */
	public static DataInputStream save() throws Exception {
		RecordStore store = RecordStore.openRecordStore("furka", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/** After the game ends, MicroEmulator runs its launcher instead. */
	public static boolean running() {
		return MIDletBridge.getCurrentMIDlet() instanceof M;
	}
}

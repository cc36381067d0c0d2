package pl.ctsms.furka;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.MainMenu;
import unnamed.RaceCanvas;
import unnamed.Widget;

/**
 * Test helper: starts the MIDlet in MicroEmulator without a window and presses the phone's keys
 * on its canvas, as a player would.
 */
public final class Phone {

	/** Starts the game with an empty record store and waits for the splash to hand over to the menu. */
	public static void start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "pl.ctsms.furka.M" });
		waitFor("the main menu", new Check() {
			public boolean ok() throws Exception {
				return M.state == 2 && M.canvas.isShown() && widgets()[0] instanceof MainMenu;
			}
		});
	}

	/** Presses and releases a key: a key code as MicroEmulator's default phone gives it. */
	public static void key(int code) throws InterruptedException {
		M.canvas.keyPressed(code);
		M.canvas.keyReleased(code);
		Thread.sleep(60);
	}

	public static void keys(int... codes) throws InterruptedException {
		for (int code : codes)
			key(code);
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " in state " + M.state + ", screen " + M.screenId
						+ ", canvas mode " + RaceCanvas.mode);
			Thread.sleep(20);
		}
	}

	/** The widgets the canvas shows now. */
	public static Widget[] widgets() throws Exception {
		Field f = RaceCanvas.class.getDeclaredField("widgets");
		f.setAccessible(true);
		return (Widget[]) f.get(M.canvas);
	}

	/** After the game ends, MicroEmulator runs its launcher instead. */
	public static boolean running() {
		return MIDletBridge.getCurrentMIDlet() instanceof M;
	}
}

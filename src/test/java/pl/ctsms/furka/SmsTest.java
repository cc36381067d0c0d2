/*
 * Takes the first car into the city and uses the post office at town 11. A malformed number brings
 * a message and then the text box again. A good number sends exactly one SMS through SmsCentre,
 * whose number and body are checked. Accepting the prize offer sends a second SMS; the answer is a
 * refusal, and the money and M.prizeClaimed stay as they were.
 */
package pl.ctsms.furka;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import smscentre.SmsCentre;
import unnamed.GarageCanvas;
import unnamed.RaceCanvas;

public class SmsTest {

	/** Types a number into the text box the game shows and presses its OK. */
	private static void typeNumber(String number) throws Exception {
		Phone.waitFor("the text box", () -> RaceCanvas.display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) RaceCanvas.display.getCurrent();
		box.setString(number);
		Field ok = RaceCanvas.class.getDeclaredField("okCommand");
		ok.setAccessible(true);
		// The canvas's private okCommand is delivered straight to commandAction, as pressing OK on
		// the TextBox would do, because the box, not the canvas, is the display's current screen.
		M.canvas.commandAction((Command) ok.get(M.canvas), box);
	}

	/**
	 * Unlike Phone.text, this keeps the whitespace of the lines. It reads M.canvas.dialog, so
	 * callers first wait for a dialog to be shown.
	 */
	private static String dialogText() throws Exception {
		Field f = unnamed.MessageDialog.class.getDeclaredField("textView");
		f.setAccessible(true);
		Field lines = unnamed.WrappedText.class.getDeclaredField("lines");
		lines.setAccessible(true);
		return String.join(" ", (String[]) lines.get(f.get(M.canvas.dialog)));
	}

	@Test
	public void thePostOfficeSendsTheGameToAFriendAndThePrizeIsRefusedUnpaid() throws Exception {
		Phone.startWithCar();
		GarageCanvas garage = (GarageCanvas) Phone.widgets()[0];
		Phone.key('0');
		Phone.waitFor("the city", () -> M.screenId == 3075 && !M.canvas.isDialogShown());
		// Eleven presses of -2 move the city selection to town 11, which the next line asserts.
		for (int i = 0; i < 11; i++)
			Phone.key(-2);
		assertEquals(11, garage.selectedTown);
		Phone.keys(-5, -5);
		// a bad number: the code's message, then the text box again
		typeNumber("12345");
		Phone.waitFor("the message", () -> M.canvas.isDialogShown());
		assertTrue(dialogText().startsWith("Podaj poprawny"));
		Phone.key(-5);
		typeNumber("600100200");
		// Waiting for a dialog with a single option tells the answer apart from dialogs that offer
		// a choice.
		Phone.waitFor("the answer", () -> M.canvas.isDialogShown() && M.canvas.dialog.options.length == 1);
		SmsCentre.Sms[] sent = SmsCentre.getSent();
		assertEquals(1, sent.length);
		assertEquals("29476318", sent[0].number);
		assertEquals("+48600100200:J2MEORDER#FURA#FURA0", sent[0].body);
		Phone.keys(-5, -7);
		// Wystawa offers the prize; the operator answers unpaid, so nothing is granted
		for (int i = 0; i < 5; i++)
			Phone.key(-1);
		// The money is read just before the offer, so the last assertions show that the refusal
		// neither charged nor granted anything.
		long money = M.instance.money;
		Phone.key(-5);
		Phone.waitFor("the offer", () -> M.canvas.isDialogShown() && M.canvas.dialog.options == RaceCanvas.OPTIONS_YES_NO);
		Phone.key(-5);
		// The wait also needs the second SMS to be sent, so the dialog checked is the one that
		// follows the sending.
		Phone.waitFor("the refusal", () -> SmsCentre.getSent().length == 2 && M.canvas.isDialogShown() && M.canvas.dialog.options.length == 1);
		assertTrue(dialogText().startsWith("Płatność nie przeszła"));
		assertEquals(money, M.instance.money);
		assertFalse(M.prizeClaimed);
	}
}

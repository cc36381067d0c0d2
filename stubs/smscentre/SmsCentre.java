// Stand-in SMS centre and billing, for running the game in MicroEmulator: nothing is really sent
// or charged. Keeps every text sent through Connector.open("sms://...") in memory, in order, and
// appends it to the file named by the system property smscentre.log if set. Billing answers
// unpaid: a text to a premium number is refused. The game reaches this class only through the sms
// connection (MicroEmulator's MIDlet class loader would give a direct caller a copy of its own).
package smscentre;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

public class SmsCentre {

	private static final Vector sent = new Vector();

	public static class Sms {
		public final String number;
		public final String body;

		Sms(String number, String body) {
			this.number = number;
			this.body = body;
		}
	}

	public static void record(String number, String body) {
		synchronized (sent) {
			sent.addElement(new Sms(number, body));
			String log = System.getProperty("smscentre.log");
			if (log != null && log.length() > 0) {
				try {
					Writer w = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
					w.write(new java.util.Date() + "\tto " + number + "\t" + body.replace("\n", "\\n") + "\n");
					w.close();
				} catch (IOException e) {
					System.err.println("smscentre: cannot write " + log + ": " + e);
				}
			}
		}
	}

	// Every text sent so far, oldest first (a copy).
	public static Sms[] getSent() {
		synchronized (sent) {
			Sms[] all = new Sms[sent.size()];
			sent.copyInto(all);
			return all;
		}
	}

	// Premium-rate numbers are the short ones (up to five digits); texts to them are paid requests.
	public static boolean isPremium(String number) {
		return number.length() <= 5;
	}
}

// Stand-in "sms" protocol for MicroEmulator, not a real SMS sender. MicroEmulator's ConnectorImpl
// opens "<scheme>://..." by loading the class org.microemu.cldc.<scheme>.Connection, so
// Connector.open("sms://<number>") lands here. A sent text goes to smscentre.SmsCentre only.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

import smscentre.SmsCentre;

public class Connection implements MessageConnection, ConnectionImplementation {

	private static final String PREFIX = "sms://";

	private String number;
	private boolean closed;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		if (!name.startsWith(PREFIX) || name.length() == PREFIX.length() || name.charAt(PREFIX.length()) == ':') {
			throw new IOException("sms stand-in: no destination number in " + name);
		}
		number = name.substring(PREFIX.length());
		return this;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("sms stand-in: only text messages, not " + type);
		}
		return new Text();
	}

	public void send(Message msg) throws IOException {
		if (closed) {
			throw new IOException("sms stand-in: connection closed");
		}
		String body = ((TextMessage) msg).getPayloadText();
		SmsCentre.record(number, body == null ? "" : body);
		// a premium number bills the sender, and the billing stand-in answers unpaid: the text is refused
		if (SmsCentre.isPremium(number)) {
			throw new IOException("sms stand-in: payment refused");
		}
	}

	public void close() throws IOException {
		closed = true;
	}

	private static class Text implements TextMessage {

		private String text;

		public void setPayloadText(String data) {
			text = data;
		}

		public String getPayloadText() {
			return text;
		}
	}
}

// Stand-in for JSR 120 javax.wireless.messaging.MessageConnection, which MicroEmulator lacks; only
// what the game uses. Not the real Wireless Messaging API. Connector.open("sms://<number>") in
// MicroEmulator returns org.microemu.cldc.sms.Connection, which hands the text to smscentre.SmsCentre.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	public static final String TEXT_MESSAGE = "text";

	public Message newMessage(String type);

	public void send(Message msg) throws IOException;
}

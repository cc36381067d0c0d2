// Stand-in for JSR 120 javax.wireless.messaging.TextMessage, which MicroEmulator lacks; only what
// the game and the sms stand-in use. Not the real Wireless Messaging API.
package javax.wireless.messaging;

public interface TextMessage extends Message {

	public void setPayloadText(String data);

	public String getPayloadText();
}

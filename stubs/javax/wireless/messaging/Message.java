// Stand-in for JSR 120 javax.wireless.messaging.Message, which MicroEmulator lacks; only what
// the game uses. Not the real Wireless Messaging API.
package javax.wireless.messaging;

public interface Message {
}

/*
 * Timer task that flips the list's showHint flag on each run, making the older-messages row blink.
 */
package unnamed;

import java.util.TimerTask;

final class BlinkTask extends TimerTask {
    private final MessageList owner;

    BlinkTask(MessageList owner) {
        this.owner = owner;
    }

    public final void run() {
        MessageList.setShowHint(owner, !MessageList.isShowHint(owner));
    }
}

/*
 * Defers refreshing a send button through the bubble, binding the ImageButton at construction so
 * the later run updates that same button.
 */
package app.hasi.assistant;

import android.widget.ImageButton;

public final class SendButtonRunnable implements Runnable {
    public final Bubble bubble;
    public final ImageButton button;

    public SendButtonRunnable(Bubble bubble, ImageButton button) {
        this.bubble = bubble;
        this.button = button;
    }

    @Override
    public void run() {
        bubble.refreshSendButton(button);
    }
}

/*
 * Wraps the bubble's updatePaste in a Runnable so the call can be posted for later.
 */
package app.hasi.assistant;

public final class UpdatePasteRunnable implements Runnable {
    public final Bubble bubble;

    public UpdatePasteRunnable(Bubble bubble) {
        this.bubble = bubble;
    }

    @Override
    public void run() {
        bubble.updatePaste();
    }
}

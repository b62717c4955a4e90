/*
 * Wraps the bubble's finishExpand in a Runnable so the call can be posted for later.
 */
package app.hasi.assistant;

public final class FinishExpandRunnable implements Runnable {
    public final Bubble bubble;

    public FinishExpandRunnable(Bubble bubble) {
        this.bubble = bubble;
    }

    @Override
    public void run() {
        bubble.finishExpand();
    }
}

/*
 * Wraps the drag listener's onHoldElapsed in a Runnable so it can be posted to fire later.
 */
package app.hasi.assistant;

public final class HoldElapsedRunnable implements Runnable {
    public final Bubble.DragListener listener;

    public HoldElapsedRunnable(Bubble.DragListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onHoldElapsed();
    }
}

/*
 * Defers a drag listener's finishTouch call, carrying the tap flag fixed when the runnable was
 * created rather than when it runs.
 */
package app.hasi.assistant;

public final class FinishTouchRunnable implements Runnable {
    public final Bubble.DragListener listener;
    public final boolean tap;

    public FinishTouchRunnable(Bubble.DragListener listener, boolean tap) {
        this.listener = listener;
        this.tap = tap;
    }

    @Override
    public void run() {
        listener.finishTouch(tap);
    }
}

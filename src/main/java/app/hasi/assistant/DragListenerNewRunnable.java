package app.hasi.assistant;

/**
 * Calls onHoldElapsed on the given drag listener each time it runs.
 */
public final class DragListenerNewRunnable implements Runnable {
    public final Bubble.DragListener listener;

    public DragListenerNewRunnable(Bubble.DragListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onHoldElapsed();
    }
}

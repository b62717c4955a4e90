package app.hasi.assistant;

public final class DragListenerTouchRunnable implements Runnable {
    public final Bubble.DragListener listener;
    public final boolean value;

    /**
     * The flag is fixed at construction, so every run passes the same value.
     */
    public DragListenerTouchRunnable(Bubble.DragListener listener, boolean value) {
        this.listener = listener;
        this.value = value;
    }

    @Override
    public void run() {
        listener.finishTouch(value);
    }
}

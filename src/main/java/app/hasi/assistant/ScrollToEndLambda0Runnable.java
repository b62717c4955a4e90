package app.hasi.assistant;

/**
 * Calls scrollToEndLambda0 on the activity each time it is run.
 */
public final class ScrollToEndLambda0Runnable implements Runnable {
    public final ChatActivity activity;

    public ScrollToEndLambda0Runnable(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.scrollToEndLambda0();
    }
}

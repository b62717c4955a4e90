package app.hasi.assistant;

/**
 * Calls scrollDown on the activity each time it is run.
 */
public final class ChatScrollDownRunnable implements Runnable {
    public final ChatActivity activity;

    public ChatScrollDownRunnable(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.scrollDown();
    }
}

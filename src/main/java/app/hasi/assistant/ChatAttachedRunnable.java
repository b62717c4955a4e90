package app.hasi.assistant;

import java.util.List;

/**
 * Hands the captured list to onAttached. The list itself is held, not copied.
 */
public final class ChatAttachedRunnable implements Runnable {
    public final ChatActivity activity;
    public final List items;

    public ChatAttachedRunnable(ChatActivity activity, List items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void run() {
        activity.onAttached(items);
    }
}

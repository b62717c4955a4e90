package app.hasi.assistant;

import java.util.List;

/**
 * Hands the captured list to onAttached. The list itself is held, not copied.
 */
public final class ChatAttachedRunnable implements Runnable {
    public final ChatActivity activity;
    public final List<String> paths;

    public ChatAttachedRunnable(ChatActivity activity, List<String> paths) {
        this.activity = activity;
        this.paths = paths;
    }

    @Override
    public final void run() {
        activity.onAttached(paths);
    }
}

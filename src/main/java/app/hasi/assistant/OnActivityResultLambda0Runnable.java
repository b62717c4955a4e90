package app.hasi.assistant;

import java.util.List;

/**
 * Hands the captured list to onActivityResultLambda0. The list itself is held, not copied.
 */
public final class OnActivityResultLambda0Runnable implements Runnable {
    public final ChatActivity activity;
    public final List items;

    public OnActivityResultLambda0Runnable(ChatActivity activity, List items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void run() {
        activity.onActivityResultLambda0(items);
    }
}

/*
 * Defers a call to onAttachError: the paths and text are fixed at construction and passed
 * unchanged each time run executes.
 */
package app.hasi.assistant;

import java.util.List;

public final class ChatAttachErrorRunnable implements Runnable {
    public final ChatActivity activity;
    /**
     * Kept by reference, so changes to the list before run are seen.
     */
    public final List<String> paths;
    public final String text;

    public ChatAttachErrorRunnable(ChatActivity activity, List<String> paths, String text) {
        this.activity = activity;
        this.paths = paths;
        this.text = text;
    }

    @Override
    public final void run() {
        activity.onAttachError(paths, text);
    }
}

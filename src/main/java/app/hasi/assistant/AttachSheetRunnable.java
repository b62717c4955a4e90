/*
 * Wraps a call to attachSheet on the stored activity in a Runnable, so it can run later.
 */
package app.hasi.assistant;

public final class AttachSheetRunnable implements Runnable {
    public final ChatActivity activity;

    public AttachSheetRunnable(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.attachSheet();
    }
}

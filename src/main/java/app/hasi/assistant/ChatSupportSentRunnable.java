package app.hasi.assistant;

import android.app.Dialog;

/**
 * Calls onSupportSent with the shared dialog array and the text captured at construction.
 */
public final class ChatSupportSentRunnable implements Runnable {
    public final ChatActivity activity;
    public final Dialog[] dialogs;
    public final String text;

    public ChatSupportSentRunnable(ChatActivity activity, Dialog[] dialogs, String text) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.text = text;
    }

    @Override
    public final void run() {
        activity.onSupportSent(dialogs, text);
    }
}

/*
 * Defers a support send: the subject and body are plain strings fixed at construction, so later
 * edits to the form don't change them.
 */
package app.hasi.assistant;

import android.app.Dialog;

/**
 * Calls sendSupport with the subject, body and dialog array fixed when built.
 */
public final class ChatSupportSendRunnable implements Runnable {
    public final ChatActivity activity;
    public final String subject;
    public final String body;
    public final Dialog[] dialogs;

    public ChatSupportSendRunnable(ChatActivity activity, String subject, String body, Dialog[] dialogs) {
        this.activity = activity;
        this.subject = subject;
        this.body = body;
        this.dialogs = dialogs;
    }

    @Override
    public final void run() {
        // Each run repeats the same call with the same values.
        activity.sendSupport(subject, body, dialogs);
    }
}

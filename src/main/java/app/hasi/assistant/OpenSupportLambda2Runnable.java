package app.hasi.assistant;

import android.app.Dialog;

/**
 * Calls openSupportLambda2 with the shared dialog array and the text captured at construction.
 */
public final class OpenSupportLambda2Runnable implements Runnable {
    public final ChatActivity activity;
    public final Dialog[] dialogs;
    public final String text;

    public OpenSupportLambda2Runnable(ChatActivity activity, Dialog[] dialogs, String text) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.text = text;
    }

    @Override
    public final void run() {
        activity.openSupportLambda2(dialogs, text);
    }
}

package app.hasi.assistant;

import android.app.Dialog;

/**
 * Passes each picked name, with the captured dialog array, to onRecentModel.
 */
public final class ChatRecentModelPick implements Ui.Pick {
    public final ChatActivity activity;
    public final Dialog[] dialogs;

    public ChatRecentModelPick(ChatActivity activity, Dialog[] dialogs) {
        this.activity = activity;
        this.dialogs = dialogs;
    }

    @Override
    public final void onPick(String name) {
        activity.onRecentModel(dialogs, name);
    }
}

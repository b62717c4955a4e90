package app.hasi.assistant;

import android.app.Dialog;

/**
 * Passes each picked name, with the captured dialog array, to chooseModelLambda0.
 */
public final class ChooseModelLambda0Pick implements Ui.Pick {
    public final ChatActivity activity;
    public final Dialog[] dialogs;

    public ChooseModelLambda0Pick(ChatActivity activity, Dialog[] dialogs) {
        this.activity = activity;
        this.dialogs = dialogs;
    }

    @Override
    public final void onPick(String name) {
        activity.chooseModelLambda0(dialogs, name);
    }
}

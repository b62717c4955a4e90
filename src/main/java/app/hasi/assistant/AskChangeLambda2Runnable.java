package app.hasi.assistant;

import android.widget.EditText;

/**
 * Calls askChangeLambda2 with the captured input field whenever it is run.
 */
public final class AskChangeLambda2Runnable implements Runnable {
    public final ChatActivity activity;
    public final EditText input;

    public AskChangeLambda2Runnable(ChatActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void run() {
        activity.askChangeLambda2(input);
    }
}

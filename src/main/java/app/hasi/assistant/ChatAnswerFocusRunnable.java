package app.hasi.assistant;

import android.widget.EditText;

/**
 * Calls focusAnswer with the captured input field whenever it is run.
 */
public final class ChatAnswerFocusRunnable implements Runnable {
    public final ChatActivity activity;
    public final EditText input;

    public ChatAnswerFocusRunnable(ChatActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void run() {
        activity.focusAnswer(input);
    }
}

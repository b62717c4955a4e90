package app.hasi.assistant;

import android.view.View;
import android.widget.EditText;

/**
 * Forwards clicks to onAnswerBack along with the input field captured at construction.
 */
public final class ChatAnswerBackClick implements View.OnClickListener {
    public final ChatActivity activity;
    public final EditText input;

    public ChatAnswerBackClick(ChatActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(View view) {
        activity.onAnswerBack(input, view);
    }
}

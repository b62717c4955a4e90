package app.hasi.assistant;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

/**
 * Forwards clicks to onCustomModel with the dialog array and input field captured when built.
 */
public final class ChatCustomModelClick implements View.OnClickListener {
    public final ChatActivity activity;
    public final Dialog[] dialogs;
    public final EditText input;

    public ChatCustomModelClick(ChatActivity activity, Dialog[] dialogs, EditText input) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.input = input;
    }

    @Override
    public final void onClick(View view) {
        activity.onCustomModel(dialogs, input, view);
    }
}

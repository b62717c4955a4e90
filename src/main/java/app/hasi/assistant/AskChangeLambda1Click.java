package app.hasi.assistant;

import android.view.View;
import android.widget.EditText;

/**
 * Forwards clicks to askChangeLambda1 along with the input field captured at construction.
 */
public final class AskChangeLambda1Click implements View.OnClickListener {
    public final ChatActivity activity;
    public final EditText input;

    public AskChangeLambda1Click(ChatActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(View view) {
        activity.askChangeLambda1(input, view);
    }
}

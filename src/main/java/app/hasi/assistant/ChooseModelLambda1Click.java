package app.hasi.assistant;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

/**
 * Forwards clicks to chooseModelLambda1 with the dialog array and input field captured when built.
 */
public final class ChooseModelLambda1Click implements View.OnClickListener {
    public final ChatActivity activity;
    public final Dialog[] dialogs;
    public final EditText input;

    public ChooseModelLambda1Click(ChatActivity activity, Dialog[] dialogs, EditText input) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.input = input;
    }

    @Override
    public final void onClick(View view) {
        activity.chooseModelLambda1(dialogs, input, view);
    }
}

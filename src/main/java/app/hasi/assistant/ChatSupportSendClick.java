/*
 * Wires a support-form button to the activity, handing it both input fields, the button itself and
 * the shared dialog array.
 */
package app.hasi.assistant;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Forwards clicks to onSupportSend with both input fields, the button and the dialog array.
 */
public final class ChatSupportSendClick implements View.OnClickListener {
    public final ChatActivity activity;
    public final EditText subjectInput;
    public final EditText bodyInput;
    public final Button button;
    /**
     * Shared by reference with whoever built the listener, so the dialog slot may be filled in
     * after construction.
     */
    public final Dialog[] dialogs;

    public ChatSupportSendClick(ChatActivity activity, EditText subjectInput, EditText bodyInput, Button button, Dialog[] dialogs) {
        this.activity = activity;
        this.subjectInput = subjectInput;
        this.bodyInput = bodyInput;
        this.button = button;
        this.dialogs = dialogs;
    }

    @Override
    public final void onClick(View view) {
        // The subject field comes before the body field, matching the constructor's order.
        activity.onSupportSend(subjectInput, bodyInput, button, dialogs, view);
    }
}

/*
 * Carries the answer's container, input field, two rows and an approval flag, so a click calls the
 * activity with everything it needs.
 */
package app.hasi.assistant;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Forwards clicks to onSendAnswer with the layouts, input and approval flag fixed at construction.
 */
public final class ChatSendAnswerClick implements View.OnClickListener {
    public final ChatActivity activity;
    public final LinearLayout container;
    public final EditText input;
    public final LinearLayout firstRow;
    public final LinearLayout secondRow;
    /**
     * Fixed for the listener's lifetime, so two listeners on the same input can differ only by
     * this flag, for example true on one button and false on another.
     */
    public final boolean approval;

    public ChatSendAnswerClick(ChatActivity activity, LinearLayout container, EditText input, LinearLayout firstRow, LinearLayout secondRow, boolean approval) {
        this.activity = activity;
        this.container = container;
        this.input = input;
        this.firstRow = firstRow;
        this.secondRow = secondRow;
        this.approval = approval;
    }

    @Override
    public final void onClick(View view) {
        // The arguments keep the constructor's order, with firstRow before secondRow and the
        // clicked view last.
        activity.onSendAnswer(container, input, firstRow, secondRow, approval, view);
    }
}

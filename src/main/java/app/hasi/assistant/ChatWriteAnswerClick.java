package app.hasi.assistant;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Forwards clicks to onWriteAnswer with three layouts captured at construction.
 */
public final class ChatWriteAnswerClick implements View.OnClickListener {
    public final ChatActivity activity;
    public final LinearLayout first;
    public final LinearLayout second;
    public final LinearLayout card;

    public ChatWriteAnswerClick(ChatActivity activity, LinearLayout first, LinearLayout second, LinearLayout card) {
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        // The order matters: first, second and card reach the activity in the same positions.
        activity.onWriteAnswer(first, second, card, view);
    }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click and its view to onApprove on the activity.
 */
public final class ChatApproveClick implements View.OnClickListener {
    public final ChatActivity activity;

    public ChatApproveClick(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onApprove(view);
    }
}

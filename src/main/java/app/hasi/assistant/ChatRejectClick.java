package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click and its view to onReject on the activity.
 */
public final class ChatRejectClick implements View.OnClickListener {
    public final ChatActivity activity;

    public ChatRejectClick(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onReject(view);
    }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click, with its view, to the activity's onSupport.
 */
public final class ChatSupportClick implements View.OnClickListener {
    public final ChatActivity activity;

    public ChatSupportClick(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onSupport(view);
    }
}

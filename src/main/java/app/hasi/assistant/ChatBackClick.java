package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click, with its view, to the activity's onBack.
 */
public final class ChatBackClick implements View.OnClickListener {
    public final ChatActivity activity;

    public ChatBackClick(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onBack(view);
    }
}

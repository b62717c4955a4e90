package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click and its view to onSkip on the activity.
 */
public final class ChatSkipClick implements View.OnClickListener {
    public final ChatActivity activity;

    public ChatSkipClick(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onSkip(view);
    }
}

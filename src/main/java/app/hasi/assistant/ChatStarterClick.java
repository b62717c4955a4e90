package app.hasi.assistant;

import android.view.View;

/**
 * Forwards clicks to onStarter with the text fixed at construction.
 */
public final class ChatStarterClick implements View.OnClickListener {
    public final ChatActivity activity;
    public final String text;

    public ChatStarterClick(ChatActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        activity.onStarter(text, view);
    }
}

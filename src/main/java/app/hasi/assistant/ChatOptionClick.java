package app.hasi.assistant;

import android.view.View;

/**
 * Forwards clicks to onOption with the text fixed when this listener was made.
 */
public final class ChatOptionClick implements View.OnClickListener {
    public final ChatActivity activity;
    public final String text;

    public ChatOptionClick(ChatActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        activity.onOption(text, view);
    }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Passes the captured text to onCopy. Its boolean result decides whether the long
 * press is consumed.
 */
public final class ChatCopyLongClick implements View.OnLongClickListener {
    public final ChatActivity activity;
    public final String text;

    public ChatCopyLongClick(ChatActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final boolean onLongClick(View view) {
        return activity.onCopy(text, view);
    }
}

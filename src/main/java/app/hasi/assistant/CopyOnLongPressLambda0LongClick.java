package app.hasi.assistant;

import android.view.View;

/**
 * Passes the captured text to copyOnLongPressLambda0. Its boolean result decides whether the long
 * press is consumed.
 */
public final class CopyOnLongPressLambda0LongClick implements View.OnLongClickListener {
    public final ChatActivity activity;
    public final String text;

    public CopyOnLongPressLambda0LongClick(ChatActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final boolean onLongClick(View view) {
        return activity.copyOnLongPressLambda0(text, view);
    }
}

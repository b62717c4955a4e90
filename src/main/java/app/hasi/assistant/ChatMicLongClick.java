package app.hasi.assistant;

import android.view.View;

/**
 * Returns onMicLongPress's result. True tells Android the long press was handled.
 */
public final class ChatMicLongClick implements View.OnLongClickListener {
    public final ChatActivity activity;

    public ChatMicLongClick(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        return activity.onMicLongPress(view);
    }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click, with its view, to the activity's onMic.
 */
public final class ChatMicClick implements View.OnClickListener {
    public final ChatActivity activity;

    public ChatMicClick(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onMic(view);
    }
}

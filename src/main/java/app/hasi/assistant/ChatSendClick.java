package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click, with its view, to the activity's onSend.
 */
public final class ChatSendClick implements View.OnClickListener {
    public final ChatActivity activity;

    public ChatSendClick(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onSend(view);
    }
}

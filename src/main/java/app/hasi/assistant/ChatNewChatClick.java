package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click, with its view, to the activity's onNewChat.
 */
public final class ChatNewChatClick implements View.OnClickListener {
    public final ChatActivity activity;

    public ChatNewChatClick(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onNewChat(view);
    }
}

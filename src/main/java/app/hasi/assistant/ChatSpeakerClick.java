package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click, with its view, to the activity's onSpeaker.
 */
public final class ChatSpeakerClick implements View.OnClickListener {
    public final ChatActivity activity;

    public ChatSpeakerClick(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onSpeaker(view);
    }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click, with its view, to the activity's onAttach.
 */
public final class ChatAttachClick implements View.OnClickListener {
    public final ChatActivity activity;

    public ChatAttachClick(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onAttach(view);
    }
}

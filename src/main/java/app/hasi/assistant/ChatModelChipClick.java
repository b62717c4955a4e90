package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click, with its view, to the activity's onModelChip.
 */
public final class ChatModelChipClick implements View.OnClickListener {
    public final ChatActivity activity;

    public ChatModelChipClick(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onModelChip(view);
    }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Forwards clicks to onHeader on the captured ToolLog, not on the activity.
 */
public final class ChatToolLogClick implements View.OnClickListener {
    public final ChatActivity.ToolLog log;

    public ChatToolLogClick(ChatActivity.ToolLog log) {
        this.log = log;
    }

    @Override
    public final void onClick(View view) {
        log.onHeader(view);
    }
}

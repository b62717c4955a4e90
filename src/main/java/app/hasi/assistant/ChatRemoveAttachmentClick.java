package app.hasi.assistant;

import android.view.View;

/**
 * Forwards clicks to onRemoveAttachment with the path captured when the listener was made.
 */
public final class ChatRemoveAttachmentClick implements View.OnClickListener {
    public final ChatActivity activity;
    public final String path;

    public ChatRemoveAttachmentClick(ChatActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public final void onClick(View view) {
        activity.onRemoveAttachment(path, view);
    }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Forwards clicks to onRemoveAttachment with the text captured when the listener was made.
 */
public final class ChatRemoveAttachmentClick implements View.OnClickListener {
    public final ChatActivity activity;
    public final String text;

    public ChatRemoveAttachmentClick(ChatActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        activity.onRemoveAttachment(text, view);
    }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Forwards clicks to attachmentViewLambda0 with the text captured when the listener was made.
 */
public final class AttachmentViewLambda0Click implements View.OnClickListener {
    public final ChatActivity activity;
    public final String text;

    public AttachmentViewLambda0Click(ChatActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        activity.attachmentViewLambda0(text, view);
    }
}

/*
 * Lets one shared listener class serve several attach-source rows, each built with its own fixed
 * index.
 */
package app.hasi.assistant;

import android.app.Dialog;
import android.view.View;

/**
 * Forwards clicks to onAttachSource with the index captured at construction.
 */
public final class ChatAttachSourceClick implements View.OnClickListener {
    public final ChatActivity activity;
    /**
     * Shared by reference, so a dialog placed into the array after construction is the one
     * onAttachSource receives.
     */
    public final Dialog[] dialogs;
    public final int index;

    public ChatAttachSourceClick(ChatActivity activity, Dialog[] dialogs, int index) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view always goes last, after the captured values.
        activity.onAttachSource(dialogs, index, view);
    }
}

package app.hasi.assistant;

import android.app.Dialog;
import android.view.View;

/**
 * Forwards clicks to onLanguage with the captured tag and the dialog array, which is
 * shared by reference.
 */
public final class ChatLanguageClick implements View.OnClickListener {
    public final ChatActivity activity;
    public final String tag;
    public final Dialog[] dialogs;

    public ChatLanguageClick(ChatActivity activity, String tag, Dialog[] dialogs) {
        this.activity = activity;
        this.tag = tag;
        this.dialogs = dialogs;
    }

    @Override
    public final void onClick(View view) {
        activity.onLanguage(tag, dialogs, view);
    }
}

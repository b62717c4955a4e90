package app.hasi.assistant;

import android.app.Dialog;
import android.view.View;

/**
 * Forwards clicks to onLanguage with the captured text and the dialog array, which is
 * shared by reference.
 */
public final class ChatLanguageClick implements View.OnClickListener {
    public final ChatActivity activity;
    public final String text;
    public final Dialog[] dialogs;

    public ChatLanguageClick(ChatActivity activity, String text, Dialog[] dialogs) {
        this.activity = activity;
        this.text = text;
        this.dialogs = dialogs;
    }

    @Override
    public final void onClick(View view) {
        activity.onLanguage(text, dialogs, view);
    }
}

package app.hasi.assistant;

import android.app.Dialog;
import android.view.View;

/**
 * Forwards clicks to languageSheetLambda0 with the captured text and the dialog array, which is
 * shared by reference.
 */
public final class LanguageSheetLambda0Click implements View.OnClickListener {
    public final ChatActivity activity;
    public final String text;
    public final Dialog[] dialogs;

    public LanguageSheetLambda0Click(ChatActivity activity, String text, Dialog[] dialogs) {
        this.activity = activity;
        this.text = text;
        this.dialogs = dialogs;
    }

    @Override
    public final void onClick(View view) {
        activity.languageSheetLambda0(text, dialogs, view);
    }
}

/*
 * Binds one model row to its model and session, so a click reports which row was chosen without
 * any lookup.
 */
package app.hasi.assistant;

import android.app.Dialog;
import android.view.View;

/**
 * Forwards clicks to onModelRow with the dialog array, model and session captured when
 * built.
 */
public final class ChatModelRowClick implements View.OnClickListener {
    public final ChatActivity activity;
    public final Dialog[] dialogs;
    /**
     * An array, not a single string, and stored by reference, so its contents at click time are
     * what onModelRow sees.
     */
    public final String[] model;
    /**
     * Fixed per listener, so each row always reports the session it was built with.
     */
    public final Sessions.Session session;

    public ChatModelRowClick(ChatActivity activity, Dialog[] dialogs, String[] model, Sessions.Session session) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.model = model;
        this.session = session;
    }

    @Override
    public final void onClick(View view) {
        activity.onModelRow(dialogs, model, session, view);
    }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click, with its view, to the activity's onCreateLambda5.
 */
public final class OnCreateLambda5Click implements View.OnClickListener {
    public final ChatActivity activity;

    public OnCreateLambda5Click(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onCreateLambda5(view);
    }
}

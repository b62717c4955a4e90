package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click, with its view, to the activity's onCreateLambda2.
 */
public final class OnCreateLambda2Click implements View.OnClickListener {
    public final ChatActivity activity;

    public OnCreateLambda2Click(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onCreateLambda2(view);
    }
}

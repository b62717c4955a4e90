package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click, with its view, to the activity's onCreateLambda8.
 */
public final class OnCreateLambda8Click implements View.OnClickListener {
    public final ChatActivity activity;

    public OnCreateLambda8Click(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onCreateLambda8(view);
    }
}

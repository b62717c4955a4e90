package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click, with its view, to the activity's onCreateLambda3.
 */
public final class OnCreateLambda3Click implements View.OnClickListener {
    public final ChatActivity activity;

    public OnCreateLambda3Click(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onCreateLambda3(view);
    }
}

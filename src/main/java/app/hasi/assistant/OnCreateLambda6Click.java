package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click, with its view, to the activity's onCreateLambda6.
 */
public final class OnCreateLambda6Click implements View.OnClickListener {
    public final ChatActivity activity;

    public OnCreateLambda6Click(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onCreateLambda6(view);
    }
}

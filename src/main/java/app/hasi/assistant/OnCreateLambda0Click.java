package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click, with its view, to the activity's onCreateLambda0.
 */
public final class OnCreateLambda0Click implements View.OnClickListener {
    public final ChatActivity activity;

    public OnCreateLambda0Click(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onCreateLambda0(view);
    }
}

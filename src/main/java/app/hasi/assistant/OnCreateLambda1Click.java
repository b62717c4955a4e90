package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click, with its view, to the activity's onCreateLambda1.
 */
public final class OnCreateLambda1Click implements View.OnClickListener {
    public final ChatActivity activity;

    public OnCreateLambda1Click(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onCreateLambda1(view);
    }
}

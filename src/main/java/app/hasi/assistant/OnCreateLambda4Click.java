package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click, with its view, to the activity's onCreateLambda4.
 */
public final class OnCreateLambda4Click implements View.OnClickListener {
    public final ChatActivity activity;

    public OnCreateLambda4Click(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onCreateLambda4(view);
    }
}

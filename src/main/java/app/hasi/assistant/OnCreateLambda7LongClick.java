package app.hasi.assistant;

import android.view.View;

/**
 * Returns onCreateLambda7's result. True tells Android the long press was handled.
 */
public final class OnCreateLambda7LongClick implements View.OnLongClickListener {
    public final ChatActivity activity;

    public OnCreateLambda7LongClick(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        return activity.onCreateLambda7(view);
    }
}

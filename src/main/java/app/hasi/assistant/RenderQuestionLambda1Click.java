package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click and its view to renderQuestionLambda1 on the activity.
 */
public final class RenderQuestionLambda1Click implements View.OnClickListener {
    public final ChatActivity activity;

    public RenderQuestionLambda1Click(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.renderQuestionLambda1(view);
    }
}

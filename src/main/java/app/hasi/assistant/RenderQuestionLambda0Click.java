package app.hasi.assistant;

import android.view.View;

/**
 * Forwards clicks to renderQuestionLambda0 with the text fixed when this listener was made.
 */
public final class RenderQuestionLambda0Click implements View.OnClickListener {
    public final ChatActivity activity;
    public final String text;

    public RenderQuestionLambda0Click(ChatActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        activity.renderQuestionLambda0(text, view);
    }
}

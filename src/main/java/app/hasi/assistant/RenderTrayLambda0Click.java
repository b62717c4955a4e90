package app.hasi.assistant;

import android.view.View;

/**
 * Forwards clicks to renderTrayLambda0 with the text fixed at construction.
 */
public final class RenderTrayLambda0Click implements View.OnClickListener {
    public final ChatActivity activity;
    public final String text;

    public RenderTrayLambda0Click(ChatActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        activity.renderTrayLambda0(text, view);
    }
}

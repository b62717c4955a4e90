package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click and its view to renderApprovalLambda0 on the activity.
 */
public final class RenderApprovalLambda0Click implements View.OnClickListener {
    public final ChatActivity activity;

    public RenderApprovalLambda0Click(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.renderApprovalLambda0(view);
    }
}

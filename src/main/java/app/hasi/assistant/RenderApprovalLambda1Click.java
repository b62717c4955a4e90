package app.hasi.assistant;

import android.view.View;

/**
 * Forwards each click and its view to renderApprovalLambda1 on the activity.
 */
public final class RenderApprovalLambda1Click implements View.OnClickListener {
    public final ChatActivity activity;

    public RenderApprovalLambda1Click(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.renderApprovalLambda1(view);
    }
}

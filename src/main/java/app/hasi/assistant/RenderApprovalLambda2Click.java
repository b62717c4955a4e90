package app.hasi.assistant;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Forwards clicks to renderApprovalLambda2 with two layouts captured at construction, passed in
 * the same order.
 */
public final class RenderApprovalLambda2Click implements View.OnClickListener {
    public final ChatActivity activity;
    public final LinearLayout first;
    public final LinearLayout second;

    public RenderApprovalLambda2Click(ChatActivity activity, LinearLayout first, LinearLayout second) {
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        activity.renderApprovalLambda2(first, second, view);
    }
}

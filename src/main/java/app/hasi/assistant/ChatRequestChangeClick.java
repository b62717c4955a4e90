package app.hasi.assistant;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Forwards clicks to onRequestChange with two layouts captured at construction, passed in
 * the same order.
 */
public final class ChatRequestChangeClick implements View.OnClickListener {
    public final ChatActivity activity;
    public final LinearLayout first;
    public final LinearLayout second;

    public ChatRequestChangeClick(ChatActivity activity, LinearLayout first, LinearLayout second) {
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        activity.onRequestChange(first, second, view);
    }
}

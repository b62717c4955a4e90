package app.hasi.assistant;

import android.view.View;

/**
 * Forwards clicks to newLambda0 on the captured ToolLog, not on the activity.
 */
public final class NewLambda0Click implements View.OnClickListener {
    public final ChatActivity.ToolLog log;

    public NewLambda0Click(ChatActivity.ToolLog log) {
        this.log = log;
    }

    @Override
    public final void onClick(View view) {
        log.newLambda0(view);
    }
}

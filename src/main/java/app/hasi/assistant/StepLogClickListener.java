/*
 * Forwards a click to the step log's onLogClick and passes the clicked view along.
 */
package app.hasi.assistant;

import android.view.View;

public final class StepLogClickListener implements View.OnClickListener {
    public final Bubble.StepLog log;

    public StepLogClickListener(Bubble.StepLog log) {
        this.log = log;
    }

    @Override
    public void onClick(View v) {
        log.onLogClick(v);
    }
}

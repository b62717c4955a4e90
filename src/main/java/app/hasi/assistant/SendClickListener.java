package app.hasi.assistant;

import android.view.View;

/**
 * Forwards every click to Bubble.onSendClick, passing the clicked view through.
 */
public final class SendClickListener implements View.OnClickListener {
    public final Bubble bubble;

    public SendClickListener(Bubble bubble) {
        this.bubble = bubble;
    }

    @Override
    public void onClick(View v) {
        bubble.onSendClick(v);
    }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Forwards every click to Bubble.onChangeClick, passing the clicked view through.
 */
public final class ChangeClickListener implements View.OnClickListener {
    public final Bubble bubble;

    public ChangeClickListener(Bubble bubble) {
        this.bubble = bubble;
    }

    @Override
    public void onClick(View v) {
        bubble.onChangeClick(v);
    }
}

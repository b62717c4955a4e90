package app.hasi.assistant;

import android.view.View;

/**
 * Forwards every click to Bubble.onPanelClick, passing the clicked view through.
 */
public final class PanelClickListener implements View.OnClickListener {
    public final Bubble bubble;

    public PanelClickListener(Bubble bubble) {
        this.bubble = bubble;
    }

    @Override
    public void onClick(View v) {
        bubble.onPanelClick(v);
    }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Forwards every click to Bubble.onPanelAltClick, passing the clicked view through.
 */
public final class PanelAltClickListener implements View.OnClickListener {
    public final Bubble bubble;

    public PanelAltClickListener(Bubble bubble) {
        this.bubble = bubble;
    }

    @Override
    public void onClick(View v) {
        bubble.onPanelAltClick(v);
    }
}

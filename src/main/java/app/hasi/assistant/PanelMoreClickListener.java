/*
 * Forwards a click on its view to the bubble's onPanelMoreClick and passes the clicked view along.
 */
package app.hasi.assistant;

import android.view.View;

public final class PanelMoreClickListener implements View.OnClickListener {
    public final Bubble bubble;

    public PanelMoreClickListener(Bubble bubble) {
        this.bubble = bubble;
    }

    @Override
    public void onClick(View v) {
        bubble.onPanelMoreClick(v);
    }
}

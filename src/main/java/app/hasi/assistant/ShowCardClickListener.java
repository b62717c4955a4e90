package app.hasi.assistant;

import android.view.View;

/**
 * Forwards every click to Bubble.onCardClick, passing the clicked view through.
 */
public final class ShowCardClickListener implements View.OnClickListener {
    public final Bubble bubble;

    public ShowCardClickListener(Bubble bubble) {
        this.bubble = bubble;
    }

    @Override
    public void onClick(View v) {
        bubble.onCardClick(v);
    }
}

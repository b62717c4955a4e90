package app.hasi.assistant;

import android.view.View;

/**
 * Forwards every click to Bubble.onMicClick, passing the clicked view through.
 */
public final class MicClickListener implements View.OnClickListener {
    public final Bubble bubble;

    public MicClickListener(Bubble bubble) {
        this.bubble = bubble;
    }

    @Override
    public void onClick(View v) {
        bubble.onMicClick(v);
    }
}

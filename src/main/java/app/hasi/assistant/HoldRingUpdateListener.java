/*
 * Forwards each animation frame from a ValueAnimator to the hold ring, passing the animator itself
 * rather than an extracted value.
 */
package app.hasi.assistant;

import android.animation.ValueAnimator;

public final class HoldRingUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final Bubble.HoldRing ring;

    public HoldRingUpdateListener(Bubble.HoldRing ring) {
        this.ring = ring;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        ring.onProgressUpdate(animator);
    }
}

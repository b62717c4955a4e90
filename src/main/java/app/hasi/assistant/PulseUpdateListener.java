package app.hasi.assistant;

import android.animation.ValueAnimator;

/**
 * Called once per animation frame. The animator carries the current fraction and value.
 */
public final class PulseUpdateListener implements ValueAnimator.AnimatorUpdateListener {
  public final Bubble bubble;
  public PulseUpdateListener(Bubble bubble) { this.bubble = bubble; }
  @Override public void onAnimationUpdate(ValueAnimator animator) { bubble.onPulseUpdate(animator); }
}

package app.hasi.assistant;

import android.animation.ValueAnimator;

/**
 * Called once per animation frame. The animator carries the current fraction and value.
 */
public final class PulseUpdateListener implements ValueAnimator.AnimatorUpdateListener {
  public final Bubble $self;
  public PulseUpdateListener(Bubble self) { this.$self = self; }
  @Override public void onAnimationUpdate(ValueAnimator animator) { $self.onPulseUpdate(animator); }
}

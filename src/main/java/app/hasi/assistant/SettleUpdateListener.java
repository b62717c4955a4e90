package app.hasi.assistant;

import android.animation.ValueAnimator;

/**
 * Frame listener for window movement. Start (fx, fy) and end (tx, ty) are fixed when built, and
 * every frame passes them along with the animator.
 */
public final class SettleUpdateListener implements ValueAnimator.AnimatorUpdateListener {
  public final Bubble bubble;
  public final int fx;
  public final int fy;
  public final int tx;
  public final int ty;
  public SettleUpdateListener(Bubble bubble, int fx, int fy, int tx, int ty) { this.bubble = bubble; this.fx = fx; this.fy = fy; this.tx = tx; this.ty = ty; }
  @Override public void onAnimationUpdate(ValueAnimator animator) { bubble.onSettleUpdate(fx, fy, tx, ty, animator); }
}

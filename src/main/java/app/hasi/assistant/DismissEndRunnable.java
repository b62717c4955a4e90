package app.hasi.assistant;

import android.view.View;

/**
 * Captures the view to animate when built. It cannot be swapped afterwards.
 */
public final class DismissEndRunnable implements Runnable {
  public final Bubble bubble;
  public final View toanim;
  public DismissEndRunnable(Bubble bubble, View toanim) { this.bubble = bubble; this.toanim = toanim; }
  @Override public void run() { bubble.onDismissAnimationEnd(toanim); }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Captures the view to animate when built. It cannot be swapped afterwards.
 */
public final class DismissEndRunnable implements Runnable {
  public final Bubble $self;
  public final View toanim;
  public DismissEndRunnable(Bubble self, View toanim) { this.$self = self; this.toanim = toanim; }
  @Override public void run() { $self.onDismissAnimationEnd(toanim); }
}

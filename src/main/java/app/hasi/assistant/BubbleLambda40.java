package app.hasi.assistant;

import android.view.View;

/**
 * Captures the view to animate when built. It cannot be swapped afterwards.
 */
public final class BubbleLambda40 implements Runnable {
  public final Bubble $self;
  public final View toanim;
  public BubbleLambda40(Bubble self, View toanim) { this.$self = self; this.toanim = toanim; }
  @Override public void run() { $self.dismissToNotificationLambda0(toanim); }
}

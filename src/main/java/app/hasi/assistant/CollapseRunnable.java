package app.hasi.assistant;

/**
 * Runnable calling collapse, so collapsing can be scheduled or passed as a callback.
 */
public final class CollapseRunnable implements Runnable {
  public final Bubble $self;
  public CollapseRunnable(Bubble self) { this.$self = self; }
  @Override public void run() { $self.collapse(); }
}

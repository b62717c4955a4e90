package app.hasi.assistant;

/**
 * Runnable calling expand, so expanding can be scheduled rather than done inline.
 */
public final class ExpandPanelRunnable implements Runnable {
  public final Bubble $self;
  public ExpandPanelRunnable(Bubble self) { this.$self = self; }
  @Override public void run() { $self.expand(); }
}

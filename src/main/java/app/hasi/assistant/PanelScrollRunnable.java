package app.hasi.assistant;

/**
 * Runnable wrapper so fullScrollDown can be posted or delayed on a handler.
 */
public final class PanelScrollRunnable implements Runnable {
  public final Bubble $self;
  public PanelScrollRunnable(Bubble self) { this.$self = self; }
  @Override public void run() { $self.fullScrollDown(); }
}

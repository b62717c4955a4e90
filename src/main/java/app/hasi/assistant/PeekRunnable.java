package app.hasi.assistant;

/**
 * Captures only the Bubble, so state is read when it runs, not when posted.
 */
public final class PeekRunnable implements Runnable {
  public final Bubble $self;
  public PeekRunnable(Bubble self) { this.$self = self; }
  @Override public void run() { $self.showPeek(); }
}

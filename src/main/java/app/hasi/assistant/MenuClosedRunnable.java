package app.hasi.assistant;

/**
 * Runnable for onMenuClosed. The state it reads comes from the Bubble at run time.
 */
public final class MenuClosedRunnable implements Runnable {
  public final Bubble $self;
  public MenuClosedRunnable(Bubble self) { this.$self = self; }
  @Override public void run() { $self.onMenuClosed(); }
}

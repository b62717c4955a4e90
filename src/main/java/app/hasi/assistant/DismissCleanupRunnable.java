package app.hasi.assistant;

/**
 * Runnable for removeIfDismissed. It takes no view, unlike DismissEndRunnable.
 */
public final class DismissCleanupRunnable implements Runnable {
  public final Bubble $self;
  public DismissCleanupRunnable(Bubble self) { this.$self = self; }
  @Override public void run() { $self.removeIfDismissed(); }
}

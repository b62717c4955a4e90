package app.hasi.assistant;

/**
 * One of three dismissToNotification steps; see also DismissEndRunnable and DismissCleanupRunnable.
 */
public final class RestoreRunnable implements Runnable {
  public final Bubble $self;
  public RestoreRunnable(Bubble self) { this.$self = self; }
  @Override public void run() { $self.restoreFromNotification(); }
}

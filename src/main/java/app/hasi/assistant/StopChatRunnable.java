package app.hasi.assistant;

/**
 * Runnable for stopSelectedChat. See also openInApp and onMenuClosed.
 */
public final class StopChatRunnable implements Runnable {
  public final Bubble $self;
  public StopChatRunnable(Bubble self) { this.$self = self; }
  @Override public void run() { $self.stopSelectedChat(); }
}

package app.hasi.assistant;

/**
 * Runnable so dismissToNotification can be handed to callbacks or timers as an action.
 */
public final class DismissRunnable implements Runnable {
  public final Bubble $self;
  public DismissRunnable(Bubble self) { this.$self = self; }
  @Override public void run() { $self.dismissToNotification(); }
}

package app.hasi.assistant;

/**
 * Runnable so dismissToNotification can be handed to callbacks or timers as an action.
 */
public final class BubbleLambda27 implements Runnable {
  public final Bubble $self;
  public BubbleLambda27(Bubble self) { this.$self = self; }
  @Override public void run() { $self.dismissToNotification(); }
}

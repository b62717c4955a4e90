package app.hasi.assistant;

/**
 * One of three dismissToNotification steps; see also BubbleLambda40 and BubbleLambda41.
 */
public final class BubbleLambda36 implements Runnable {
  public final Bubble $self;
  public BubbleLambda36(Bubble self) { this.$self = self; }
  @Override public void run() { $self.dismissToNotificationLambda2(); }
}

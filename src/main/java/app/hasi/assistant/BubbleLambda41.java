package app.hasi.assistant;

/**
 * Runnable for dismissToNotificationLambda1. It takes no view, unlike BubbleLambda40.
 */
public final class BubbleLambda41 implements Runnable {
  public final Bubble $self;
  public BubbleLambda41(Bubble self) { this.$self = self; }
  @Override public void run() { $self.dismissToNotificationLambda1(); }
}

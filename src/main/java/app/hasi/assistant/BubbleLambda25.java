package app.hasi.assistant;

/**
 * Runnable for openMenuLambda1. See also openMenuLambda0 and openMenuLambda2.
 */
public final class BubbleLambda25 implements Runnable {
  public final Bubble $self;
  public BubbleLambda25(Bubble self) { this.$self = self; }
  @Override public void run() { $self.openMenuLambda1(); }
}

package app.hasi.assistant;

/**
 * Runnable for openMenuLambda2. The state it reads comes from the Bubble at run time.
 */
public final class BubbleLambda28 implements Runnable {
  public final Bubble $self;
  public BubbleLambda28(Bubble self) { this.$self = self; }
  @Override public void run() { $self.openMenuLambda2(); }
}

package app.hasi.assistant;

/**
 * Runnable for constructorLambda0. It reads Bubble fields when run, not when created.
 */
public final class BubbleLambda51 implements Runnable {
  public final Bubble $self;
  public BubbleLambda51(Bubble self) { this.$self = self; }
  @Override public void run() { $self.constructorLambda0(); }
}

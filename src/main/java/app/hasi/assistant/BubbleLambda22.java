package app.hasi.assistant;

/**
 * Runnable for openMenuLambda0. Bubble state is read at run time, not at creation.
 */
public final class BubbleLambda22 implements Runnable {
  public final Bubble $self;
  public BubbleLambda22(Bubble self) { this.$self = self; }
  @Override public void run() { $self.openMenuLambda0(); }
}

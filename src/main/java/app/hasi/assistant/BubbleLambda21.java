package app.hasi.assistant;

/**
 * Captures only the Bubble, so state is read when it runs, not when posted.
 */
public final class BubbleLambda21 implements Runnable {
  public final Bubble $self;
  public BubbleLambda21(Bubble self) { this.$self = self; }
  @Override public void run() { $self.maybePeekLambda0(); }
}

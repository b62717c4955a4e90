package app.hasi.assistant;

/**
 * Runnable wrapper so scrollToEndLambda0 can be posted or delayed on a handler.
 */
public final class BubbleLambda20 implements Runnable {
  public final Bubble $self;
  public BubbleLambda20(Bubble self) { this.$self = self; }
  @Override public void run() { $self.scrollToEndLambda0(); }
}

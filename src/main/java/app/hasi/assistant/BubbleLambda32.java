package app.hasi.assistant;

/**
 * Runnable calling collapse, so collapsing can be scheduled or passed as a callback.
 */
public final class BubbleLambda32 implements Runnable {
  public final Bubble $self;
  public BubbleLambda32(Bubble self) { this.$self = self; }
  @Override public void run() { $self.collapse(); }
}

package app.hasi.assistant;

/**
 * Runnable calling expand, so expanding can be scheduled rather than done inline.
 */
public final class BubbleLambda26 implements Runnable {
  public final Bubble $self;
  public BubbleLambda26(Bubble self) { this.$self = self; }
  @Override public void run() { $self.expand(); }
}

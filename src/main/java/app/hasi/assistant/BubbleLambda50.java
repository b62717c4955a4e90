package app.hasi.assistant;

/**
 * Runnable so fitKeyboard can be scheduled instead of run inline.
 */
public final class BubbleLambda50 implements Runnable {
  public final Bubble $self;
  public BubbleLambda50(Bubble self) { this.$self = self; }
  @Override public void run() { $self.fitKeyboard(); }
}

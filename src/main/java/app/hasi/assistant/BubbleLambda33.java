package app.hasi.assistant;

/**
 * Runnable for startChangeLambda0. Bubble fields are read at run time, not at creation.
 */
public final class BubbleLambda33 implements Runnable {
  public final Bubble $self;
  public BubbleLambda33(Bubble self) { this.$self = self; }
  @Override public void run() { $self.startChangeLambda0(); }
}

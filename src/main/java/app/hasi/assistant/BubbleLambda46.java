package app.hasi.assistant;

/**
 * Runnable so scheduleVoiceResumeLambda0 can run from a posted or delayed action.
 */
public final class BubbleLambda46 implements Runnable {
  public final Bubble $self;
  public BubbleLambda46(Bubble self) { this.$self = self; }
  @Override public void run() { $self.scheduleVoiceResumeLambda0(); }
}

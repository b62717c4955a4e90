package app.hasi.assistant;

/**
 * Runnable for prepareVoice. It reads Bubble fields when run, not when created.
 */
public final class PrepareVoiceRunnable implements Runnable {
  public final Bubble $self;
  public PrepareVoiceRunnable(Bubble self) { this.$self = self; }
  @Override public void run() { $self.prepareVoice(); }
}

package app.hasi.assistant;

/**
 * Runnable so resumeVoice can run from a posted or delayed action.
 */
public final class PanelVoiceResumeRunnable implements Runnable {
  public final Bubble $self;
  public PanelVoiceResumeRunnable(Bubble self) { this.$self = self; }
  @Override public void run() { $self.resumeVoice(); }
}

package app.hasi.assistant;

/**
 * Runnable so resumeVoice can run from a posted or delayed action.
 */
public final class PanelVoiceResumeRunnable implements Runnable {
  public final Bubble bubble;
  public PanelVoiceResumeRunnable(Bubble bubble) { this.bubble = bubble; }
  @Override public void run() { bubble.resumeVoice(); }
}

package app.hasi.assistant;

/**
 * Runnable for prepareVoice. It reads Bubble fields when run, not when created.
 */
public final class PrepareVoiceRunnable implements Runnable {
  public final Bubble bubble;
  public PrepareVoiceRunnable(Bubble bubble) { this.bubble = bubble; }
  @Override public void run() { bubble.prepareVoice(); }
}

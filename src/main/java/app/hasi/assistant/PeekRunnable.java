package app.hasi.assistant;

/**
 * Captures only the Bubble, so state is read when it runs, not when posted.
 */
public final class PeekRunnable implements Runnable {
  public final Bubble bubble;
  public PeekRunnable(Bubble bubble) { this.bubble = bubble; }
  @Override public void run() { bubble.showPeek(); }
}

package app.hasi.assistant;

/**
 * Runnable wrapper so fullScrollDown can be posted or delayed on a handler.
 */
public final class PanelScrollRunnable implements Runnable {
  public final Bubble bubble;
  public PanelScrollRunnable(Bubble bubble) { this.bubble = bubble; }
  @Override public void run() { bubble.fullScrollDown(); }
}

/*
 * Wraps a Bubble so its collapse step can run wherever a Runnable is accepted.
 */
package app.hasi.assistant;

public final class CollapseRunnable implements Runnable {
  public final Bubble bubble;
  public CollapseRunnable(Bubble bubble) { this.bubble = bubble; }
  @Override public void run() { bubble.collapse(); }
}

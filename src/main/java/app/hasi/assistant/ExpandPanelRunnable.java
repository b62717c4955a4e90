/*
 * Wraps a Bubble so its expand step can run wherever a Runnable is accepted.
 */
package app.hasi.assistant;

public final class ExpandPanelRunnable implements Runnable {
  public final Bubble bubble;
  public ExpandPanelRunnable(Bubble bubble) { this.bubble = bubble; }
  @Override public void run() { bubble.expand(); }
}

/*
 * Wraps a Bubble so toggling its microphone can run wherever a Runnable is accepted.
 */
package app.hasi.assistant;

public final class ToggleMicRunnable implements Runnable {
  public final Bubble bubble;
  public ToggleMicRunnable(Bubble bubble) { this.bubble = bubble; }
  @Override public void run() { bubble.toggleMic(); }
}

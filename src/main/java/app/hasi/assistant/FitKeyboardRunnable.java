/*
 * Wraps a Bubble so its keyboard fitting can run wherever a Runnable is accepted.
 */
package app.hasi.assistant;

public final class FitKeyboardRunnable implements Runnable {
  public final Bubble bubble;
  public FitKeyboardRunnable(Bubble bubble) { this.bubble = bubble; }
  @Override public void run() { bubble.fitKeyboard(); }
}

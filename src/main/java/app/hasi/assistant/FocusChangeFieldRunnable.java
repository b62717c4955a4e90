package app.hasi.assistant;

/**
 * Runnable for focusChangeField. Bubble fields are read at run time, not at creation.
 */
public final class FocusChangeFieldRunnable implements Runnable {
  public final Bubble bubble;
  public FocusChangeFieldRunnable(Bubble bubble) { this.bubble = bubble; }
  @Override public void run() { bubble.focusChangeField(); }
}

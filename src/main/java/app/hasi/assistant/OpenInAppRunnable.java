package app.hasi.assistant;

/**
 * Runnable for openInApp. Bubble state is read at run time, not at creation.
 */
public final class OpenInAppRunnable implements Runnable {
  public final Bubble bubble;
  public OpenInAppRunnable(Bubble bubble) { this.bubble = bubble; }
  @Override public void run() { bubble.openInApp(); }
}

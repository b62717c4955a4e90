package app.hasi.assistant;

/**
 * Runnable for removeIfDismissed. It takes no view, unlike DismissEndRunnable.
 */
public final class DismissCleanupRunnable implements Runnable {
  public final Bubble bubble;
  public DismissCleanupRunnable(Bubble bubble) { this.bubble = bubble; }
  @Override public void run() { bubble.removeIfDismissed(); }
}

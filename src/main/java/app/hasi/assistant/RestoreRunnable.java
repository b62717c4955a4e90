package app.hasi.assistant;

/**
 * One of three dismissToNotification steps; see also DismissEndRunnable and DismissCleanupRunnable.
 */
public final class RestoreRunnable implements Runnable {
  public final Bubble bubble;
  public RestoreRunnable(Bubble bubble) { this.bubble = bubble; }
  @Override public void run() { bubble.restoreFromNotification(); }
}

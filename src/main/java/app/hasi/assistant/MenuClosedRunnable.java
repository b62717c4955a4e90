package app.hasi.assistant;

/**
 * Runnable for onMenuClosed. The state it reads comes from the Bubble at run time.
 */
public final class MenuClosedRunnable implements Runnable {
  public final Bubble bubble;
  public MenuClosedRunnable(Bubble bubble) { this.bubble = bubble; }
  @Override public void run() { bubble.onMenuClosed(); }
}

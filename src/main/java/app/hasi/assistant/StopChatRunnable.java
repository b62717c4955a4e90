package app.hasi.assistant;

/**
 * Runnable for stopSelectedChat. See also openInApp and onMenuClosed.
 */
public final class StopChatRunnable implements Runnable {
  public final Bubble bubble;
  public StopChatRunnable(Bubble bubble) { this.bubble = bubble; }
  @Override public void run() { bubble.stopSelectedChat(); }
}

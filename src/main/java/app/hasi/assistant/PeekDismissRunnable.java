package app.hasi.assistant;

/**
 * Static target peekDismiss. It is stateless, so a single shared instance would behave the
 * same.
 */
public final class PeekDismissRunnable implements Runnable {
  public PeekDismissRunnable() {}
  @Override public void run() { Bubble.peekDismiss(); }
}

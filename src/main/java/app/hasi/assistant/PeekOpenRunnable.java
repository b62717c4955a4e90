package app.hasi.assistant;

/**
 * Static target peekOpen. It holds no Bubble reference, so it keeps none alive.
 */
public final class PeekOpenRunnable implements Runnable {
  public PeekOpenRunnable() {}
  @Override public void run() { Bubble.peekOpen(); }
}

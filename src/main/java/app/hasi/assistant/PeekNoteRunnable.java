package app.hasi.assistant;

/**
 * Captures nothing. peekNote is static, so no Bubble instance is kept alive.
 */
public final class PeekNoteRunnable implements Runnable {
  public PeekNoteRunnable() {}
  @Override public void run() { Bubble.peekNote(); }
}

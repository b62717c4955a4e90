package app.hasi.assistant;

/**
 * Captures nothing. maybePeekLambda1 is static, so no Bubble instance is kept alive.
 */
public final class BubbleLambda47 implements Runnable {
  public BubbleLambda47() {}
  @Override public void run() { Bubble.maybePeekLambda1(); }
}

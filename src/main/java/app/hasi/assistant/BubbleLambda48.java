package app.hasi.assistant;

/**
 * Static target maybePeekLambda2. It holds no Bubble reference, so it keeps none alive.
 */
public final class BubbleLambda48 implements Runnable {
  public BubbleLambda48() {}
  @Override public void run() { Bubble.maybePeekLambda2(); }
}

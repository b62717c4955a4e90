package app.hasi.assistant;

/**
 * Static target maybePeekLambda3. It is stateless, so a single shared instance would behave the
 * same.
 */
public final class BubbleLambda49 implements Runnable {
  public BubbleLambda49() {}
  @Override public void run() { Bubble.maybePeekLambda3(); }
}

package app.hasi.assistant;

/**
 * Captures nothing. Voice.stopSpeaking is static, so every instance behaves the same.
 */
public final class BubbleLambda24 implements Runnable {
  public BubbleLambda24() {}
  @Override public void run() { Voice.stopSpeaking(); }
}

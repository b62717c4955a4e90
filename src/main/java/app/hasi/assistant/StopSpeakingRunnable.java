/*
 * Holds no Bubble; running it calls the static Voice.stopSpeaking, so any instance works.
 */
package app.hasi.assistant;

public final class StopSpeakingRunnable implements Runnable {
  public StopSpeakingRunnable() {}
  @Override public void run() { Voice.stopSpeaking(); }
}

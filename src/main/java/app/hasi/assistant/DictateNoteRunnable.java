/*
 * Wraps a Bubble so its note dictation can run wherever a Runnable is accepted.
 */
package app.hasi.assistant;

public final class DictateNoteRunnable implements Runnable {
  public final Bubble bubble;
  public DictateNoteRunnable(Bubble bubble) { this.bubble = bubble; }
  @Override public void run() { bubble.dictateNote(); }
}

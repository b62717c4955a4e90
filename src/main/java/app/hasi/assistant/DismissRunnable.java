/*
 * Wraps a Bubble so dismissing it to the notification can run as a Runnable.
 */
package app.hasi.assistant;

public final class DismissRunnable implements Runnable {
  public final Bubble bubble;
  public DismissRunnable(Bubble bubble) { this.bubble = bubble; }
  @Override public void run() { bubble.dismissToNotification(); }
}

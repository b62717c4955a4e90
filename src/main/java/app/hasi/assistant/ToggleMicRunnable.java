package app.hasi.assistant;

/**
 * Runnable calling toggleMic. toggleMic takes no argument, so the action carries none.
 */
public final class ToggleMicRunnable implements Runnable {
  public final Bubble $self;
  public ToggleMicRunnable(Bubble self) { this.$self = self; }
  @Override public void run() { $self.toggleMic(); }
}

package app.hasi.assistant;

/**
 * Runnable for openInApp. Bubble state is read at run time, not at creation.
 */
public final class OpenInAppRunnable implements Runnable {
  public final Bubble $self;
  public OpenInAppRunnable(Bubble self) { this.$self = self; }
  @Override public void run() { $self.openInApp(); }
}

package app.hasi.assistant;

/**
 * Runnable for focusChangeField. Bubble fields are read at run time, not at creation.
 */
public final class FocusChangeFieldRunnable implements Runnable {
  public final Bubble $self;
  public FocusChangeFieldRunnable(Bubble self) { this.$self = self; }
  @Override public void run() { $self.focusChangeField(); }
}

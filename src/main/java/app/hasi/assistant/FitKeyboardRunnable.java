package app.hasi.assistant;

/**
 * Runnable so fitKeyboard can be scheduled instead of run inline.
 */
public final class FitKeyboardRunnable implements Runnable {
  public final Bubble $self;
  public FitKeyboardRunnable(Bubble self) { this.$self = self; }
  @Override public void run() { $self.fitKeyboard(); }
}

package app.hasi.assistant;

/**
 * Calls dictateNote. It is a Runnable so it can be passed around as an action.
 */
public final class DictateNoteRunnable implements Runnable {
  public final Bubble $self;
  public DictateNoteRunnable(Bubble self) { this.$self = self; }
  @Override public void run() { $self.dictateNote(); }
}

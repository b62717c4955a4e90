package app.hasi.assistant;

/**
 * Model picker callback. It passes the chosen model name together with the captured session s.
 */
public final class PanelModelPick implements Ui.Pick {
  public final Bubble $self;
  public final Sessions.Session s;
  public PanelModelPick(Bubble self, Sessions.Session s) { this.$self = self; this.s = s; }
  @Override public void onPick(String model) { $self.pickModel(s, model); }
}

package app.hasi.assistant;

/**
 * Model picker callback. It passes the chosen model name together with the captured session s.
 */
public final class PanelModelPick implements Ui.Pick {
  public final Bubble bubble;
  public final Sessions.Session s;
  public PanelModelPick(Bubble bubble, Sessions.Session s) { this.bubble = bubble; this.s = s; }
  @Override public void onPick(String model) { bubble.pickModel(s, model); }
}

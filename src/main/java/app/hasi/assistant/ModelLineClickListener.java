package app.hasi.assistant;

import android.view.View;

/**
 * Captures session s. The handler receives it alongside the clicked view.
 */
public final class ModelLineClickListener implements View.OnClickListener {
  public final Bubble bubble;
  public final Sessions.Session s;
  public ModelLineClickListener(Bubble bubble, Sessions.Session s) { this.bubble = bubble; this.s = s; }
  @Override public void onClick(View view) { bubble.onModelLineClick(s, view); }
}

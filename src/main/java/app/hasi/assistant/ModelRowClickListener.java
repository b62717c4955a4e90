package app.hasi.assistant;

import android.view.View;

/**
 * Stores the model array reference without copying, so later element changes are seen when
 * clicked.
 */
public final class ModelRowClickListener implements View.OnClickListener {
  public final Bubble bubble;
  public final String[] model;
  public final Sessions.Session s;
  public ModelRowClickListener(Bubble bubble, String[] model, Sessions.Session s) { this.bubble = bubble; this.model = model; this.s = s; }
  @Override public void onClick(View view) { bubble.onModelRowClick(model, s, view); }
}

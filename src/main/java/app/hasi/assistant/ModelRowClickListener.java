package app.hasi.assistant;

import android.view.View;

/**
 * Stores the model array reference without copying, so later element changes are seen when
 * clicked.
 */
public final class ModelRowClickListener implements View.OnClickListener {
  public final Bubble $self;
  public final String[] model;
  public final Sessions.Session s;
  public ModelRowClickListener(Bubble self, String[] model, Sessions.Session s) { this.$self = self; this.model = model; this.s = s; }
  @Override public void onClick(View view) { $self.onModelRowClick(model, s, view); }
}

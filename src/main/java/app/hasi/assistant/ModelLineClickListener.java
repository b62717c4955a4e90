package app.hasi.assistant;

import android.view.View;

/**
 * Captures session s. The handler receives it alongside the clicked view.
 */
public final class ModelLineClickListener implements View.OnClickListener {
  public final Bubble $self;
  public final Sessions.Session s;
  public ModelLineClickListener(Bubble self, Sessions.Session s) { this.$self = self; this.s = s; }
  @Override public void onClick(View view) { $self.onModelLineClick(s, view); }
}

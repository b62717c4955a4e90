package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onMinimizeClick. The clicked view is passed through unchanged.
 */
public final class MinimizeClickListener implements View.OnClickListener {
  public final Bubble $self;
  public MinimizeClickListener(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.onMinimizeClick(view); }
}

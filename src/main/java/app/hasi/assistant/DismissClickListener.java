package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onDismissClick. It holds only the Bubble reference.
 */
public final class DismissClickListener implements View.OnClickListener {
  public final Bubble $self;
  public DismissClickListener(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.onDismissClick(view); }
}

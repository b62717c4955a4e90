package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onPasteClick. It captures no values, so any instance behaves alike.
 */
public final class PasteClickListener implements View.OnClickListener {
  public final Bubble $self;
  public PasteClickListener(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.onPasteClick(view); }
}

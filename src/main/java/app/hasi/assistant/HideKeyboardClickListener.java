package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onHideKeyboardClick. The Bubble reference is fixed at construction.
 */
public final class HideKeyboardClickListener implements View.OnClickListener {
  public final Bubble $self;
  public HideKeyboardClickListener(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.onHideKeyboardClick(view); }
}

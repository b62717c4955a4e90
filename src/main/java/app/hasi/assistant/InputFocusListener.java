package app.hasi.assistant;

import android.view.View;

/**
 * Focus adapter. It fires on both gain and loss, and hasFocus tells which.
 */
public final class InputFocusListener implements View.OnFocusChangeListener {
  public final Bubble $self;
  public InputFocusListener(Bubble self) { this.$self = self; }
  @Override public void onFocusChange(View view, boolean hasFocus) { $self.onInputFocusChange(view, hasFocus); }
}

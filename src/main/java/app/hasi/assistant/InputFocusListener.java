package app.hasi.assistant;

import android.view.View;

/**
 * Focus adapter. It fires on both gain and loss, and hasFocus tells which.
 */
public final class InputFocusListener implements View.OnFocusChangeListener {
  public final Bubble bubble;
  public InputFocusListener(Bubble bubble) { this.bubble = bubble; }
  @Override public void onFocusChange(View view, boolean hasFocus) { bubble.onInputFocusChange(view, hasFocus); }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Focus adapter. It fires on both gain and loss, and hasFocus tells which.
 */
public final class BubbleLambda2 implements View.OnFocusChangeListener {
  public final Bubble $self;
  public BubbleLambda2(Bubble self) { this.$self = self; }
  @Override public void onFocusChange(View view, boolean hasFocus) { $self.buildPanelLambda11(view, hasFocus); }
}

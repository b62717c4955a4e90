package app.hasi.assistant;

import android.view.ViewTreeObserver;

/**
 * Window focus listener. It fires when the whole window gains or loses focus, not a single view.
 */
public final class BubbleLambda3 implements ViewTreeObserver.OnWindowFocusChangeListener {
  public final Bubble $self;
  public BubbleLambda3(Bubble self) { this.$self = self; }
  @Override public void onWindowFocusChanged(boolean hasFocus) { $self.buildPanelLambda12(hasFocus); }
}

package app.hasi.assistant;

import android.view.ViewTreeObserver;

/**
 * Window focus listener. It fires when the whole window gains or loses focus, not a single view.
 */
public final class PanelFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
  public final Bubble $self;
  public PanelFocusListener(Bubble self) { this.$self = self; }
  @Override public void onWindowFocusChanged(boolean hasFocus) { $self.onPanelFocusChange(hasFocus); }
}

package app.hasi.assistant;

import android.view.ViewTreeObserver;

/**
 * Window focus listener. It fires when the whole window gains or loses focus, not a single view.
 */
public final class PanelFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
  public final Bubble bubble;
  public PanelFocusListener(Bubble bubble) { this.bubble = bubble; }
  @Override public void onWindowFocusChanged(boolean hasFocus) { bubble.onPanelFocusChange(hasFocus); }
}

package app.hasi.assistant;

import android.view.View;
import android.view.WindowInsets;

/**
 * Insets listener. The insets it returns, not the ones passed in, are what the view applies.
 */
public final class KeyboardInsetsListener implements View.OnApplyWindowInsetsListener {
  public final Bubble bubble;
  public KeyboardInsetsListener(Bubble bubble) { this.bubble = bubble; }
  @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) { return bubble.onKeyboardInsets(view, insets); }
}

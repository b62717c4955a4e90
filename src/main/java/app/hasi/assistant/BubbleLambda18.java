package app.hasi.assistant;

import android.view.View;
import android.view.WindowInsets;

/**
 * Insets listener. The insets it returns, not the ones passed in, are what the view applies.
 */
public final class BubbleLambda18 implements View.OnApplyWindowInsetsListener {
  public final Bubble $self;
  public BubbleLambda18(Bubble self) { this.$self = self; }
  @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) { return $self.followKeyboardLambda0(view, insets); }
}

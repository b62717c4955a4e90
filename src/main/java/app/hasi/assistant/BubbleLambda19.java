package app.hasi.assistant;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch adapter for showLambda0. Its boolean result decides whether the touch is consumed.
 */
public final class BubbleLambda19 implements View.OnTouchListener {
  public final Bubble $self;
  public BubbleLambda19(Bubble self) { this.$self = self; }
  @Override public boolean onTouch(View view, MotionEvent event) { return $self.showLambda0(view, event); }
}

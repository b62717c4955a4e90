package app.hasi.assistant;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch adapter for buildPanelLambda6. If it does not return true on ACTION_DOWN, no later events
 * of that gesture reach it.
 */
public final class BubbleLambda14 implements View.OnTouchListener {
  public final Bubble $self;
  public BubbleLambda14(Bubble self) { this.$self = self; }
  @Override public boolean onTouch(View view, MotionEvent event) { return $self.buildPanelLambda6(view, event); }
}

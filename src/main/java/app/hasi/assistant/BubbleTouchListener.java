package app.hasi.assistant;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch adapter for onBubbleTouch. Its boolean result decides whether the touch is consumed.
 */
public final class BubbleTouchListener implements View.OnTouchListener {
  public final Bubble bubble;
  public BubbleTouchListener(Bubble bubble) { this.bubble = bubble; }
  @Override public boolean onTouch(View view, MotionEvent event) { return bubble.onBubbleTouch(view, event); }
}

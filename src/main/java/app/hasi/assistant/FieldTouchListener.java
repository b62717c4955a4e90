package app.hasi.assistant;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch adapter for onFieldTouch. If it does not return true on ACTION_DOWN, no later events
 * of that gesture reach it.
 */
public final class FieldTouchListener implements View.OnTouchListener {
  public final Bubble bubble;
  public FieldTouchListener(Bubble bubble) { this.bubble = bubble; }
  @Override public boolean onTouch(View view, MotionEvent event) { return bubble.onFieldTouch(view, event); }
}

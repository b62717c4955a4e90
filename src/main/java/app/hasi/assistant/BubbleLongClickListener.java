package app.hasi.assistant;

import android.view.View;

/**
 * Long click on the collapsed bubble. A true result stops the ordinary click from firing.
 */
public final class BubbleLongClickListener implements View.OnLongClickListener {
  public final Bubble bubble;
  public BubbleLongClickListener(Bubble bubble) { this.bubble = bubble; }
  @Override public boolean onLongClick(View view) { return bubble.onBubbleLongClick(view); }
}

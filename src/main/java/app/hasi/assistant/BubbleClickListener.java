package app.hasi.assistant;

import android.view.View;

/**
 * Click on the collapsed bubble. It does not fire when the long-click handler returns true.
 */
public final class BubbleClickListener implements View.OnClickListener {
  public final Bubble bubble;
  public BubbleClickListener(Bubble bubble) { this.bubble = bubble; }
  @Override public void onClick(View view) { bubble.onBubbleClick(view); }
}

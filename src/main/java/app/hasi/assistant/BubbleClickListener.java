package app.hasi.assistant;

import android.view.View;

/**
 * Click on the collapsed bubble. It does not fire when the long-click handler returns true.
 */
public final class BubbleClickListener implements View.OnClickListener {
  public final Bubble $self;
  public BubbleClickListener(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.onBubbleClick(view); }
}

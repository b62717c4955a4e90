package app.hasi.assistant;

import android.view.View;

/**
 * Long click on the collapsed bubble. A true result stops the ordinary click from firing.
 */
public final class BubbleLongClickListener implements View.OnLongClickListener {
  public final Bubble $self;
  public BubbleLongClickListener(Bubble self) { this.$self = self; }
  @Override public boolean onLongClick(View view) { return $self.onBubbleLongClick(view); }
}

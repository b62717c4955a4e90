package app.hasi.assistant;

import android.view.View;

/**
 * Click on the collapsed bubble. It does not fire when the long-click handler returns true.
 */
public final class BubbleLambda45 implements View.OnClickListener {
  public final Bubble $self;
  public BubbleLambda45(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.buildCollapsedLambda1(view); }
}

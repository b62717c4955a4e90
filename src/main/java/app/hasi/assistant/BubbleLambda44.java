package app.hasi.assistant;

import android.view.View;

/**
 * Long click on the collapsed bubble. A true result stops the ordinary click from firing.
 */
public final class BubbleLambda44 implements View.OnLongClickListener {
  public final Bubble $self;
  public BubbleLambda44(Bubble self) { this.$self = self; }
  @Override public boolean onLongClick(View view) { return $self.buildCollapsedLambda0(view); }
}

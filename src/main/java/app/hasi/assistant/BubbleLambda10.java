package app.hasi.assistant;

import android.view.View;

/**
 * Forwards to buildPanelLambda2. The class suffix and the target suffix are unrelated numbers.
 */
public final class BubbleLambda10 implements View.OnClickListener {
  public final Bubble $self;
  public BubbleLambda10(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.buildPanelLambda2(view); }
}

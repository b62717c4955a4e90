package app.hasi.assistant;

import android.view.View;

/**
 * The class number does not match the target: this one forwards to buildPanelLambda10.
 */
public final class BubbleLambda1 implements View.OnClickListener {
  public final Bubble $self;
  public BubbleLambda1(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.buildPanelLambda10(view); }
}

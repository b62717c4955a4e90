package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for buildPanelLambda3. It carries no state beyond the Bubble.
 */
public final class BubbleLambda11 implements View.OnClickListener {
  public final Bubble $self;
  public BubbleLambda11(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.buildPanelLambda3(view); }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for buildPanelLambda9. The Bubble reference is fixed at construction.
 */
public final class BubbleLambda17 implements View.OnClickListener {
  public final Bubble $self;
  public BubbleLambda17(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.buildPanelLambda9(view); }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for buildPanelLambda0. It holds the Bubble strongly for as long as the view keeps
 * it.
 */
public final class BubbleLambda0 implements View.OnClickListener {
  public final Bubble $self;
  public BubbleLambda0(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.buildPanelLambda0(view); }
}

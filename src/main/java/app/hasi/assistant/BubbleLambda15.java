package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for buildPanelLambda7. It captures no values, so any instance behaves alike.
 */
public final class BubbleLambda15 implements View.OnClickListener {
  public final Bubble $self;
  public BubbleLambda15(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.buildPanelLambda7(view); }
}

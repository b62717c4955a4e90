package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for buildPanelLambda8. Changing the target here changes which action the button
 * runs.
 */
public final class BubbleLambda16 implements View.OnClickListener {
  public final Bubble $self;
  public BubbleLambda16(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.buildPanelLambda8(view); }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for buildPanelLambda5. The clicked view is passed through unchanged.
 */
public final class BubbleLambda13 implements View.OnClickListener {
  public final Bubble $self;
  public BubbleLambda13(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.buildPanelLambda5(view); }
}

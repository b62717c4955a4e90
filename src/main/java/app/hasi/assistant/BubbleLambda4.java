package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for buildPanelLambda13. It holds only the Bubble reference.
 */
public final class BubbleLambda4 implements View.OnClickListener {
  public final Bubble $self;
  public BubbleLambda4(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.buildPanelLambda13(view); }
}

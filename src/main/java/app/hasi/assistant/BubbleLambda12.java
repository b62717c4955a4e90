package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for buildPanelLambda4. Android delivers clicks on the view's UI thread.
 */
public final class BubbleLambda12 implements View.OnClickListener {
  public final Bubble $self;
  public BubbleLambda12(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.buildPanelLambda4(view); }
}

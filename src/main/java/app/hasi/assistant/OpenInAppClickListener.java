package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onOpenInAppClick. Android delivers clicks on the view's UI thread.
 */
public final class OpenInAppClickListener implements View.OnClickListener {
  public final Bubble $self;
  public OpenInAppClickListener(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.onOpenInAppClick(view); }
}

package app.hasi.assistant;

import android.window.OnBackInvokedCallback;

/**
 * Back callback. The OnBackInvokedCallback type requires Android 13 (API 33) or later.
 */
public final class PanelBackCallback implements OnBackInvokedCallback {
  public final Bubble $self;
  public PanelBackCallback(Bubble self) { this.$self = self; }
  @Override public void onBackInvoked() { $self.onBack(); }
}

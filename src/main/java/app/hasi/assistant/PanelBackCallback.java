/*
 * Forwards the platform's back-invoked event to the Bubble's onBack once this callback is
 * registered with a back dispatcher.
 */
package app.hasi.assistant;

import android.window.OnBackInvokedCallback;

public final class PanelBackCallback implements OnBackInvokedCallback {
  public final Bubble bubble;
  public PanelBackCallback(Bubble bubble) { this.bubble = bubble; }
  @Override public void onBackInvoked() { bubble.onBack(); }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onOpenInAppClick. Android delivers clicks on the view's UI thread.
 */
public final class OpenInAppClickListener implements View.OnClickListener {
  public final Bubble bubble;
  public OpenInAppClickListener(Bubble bubble) { this.bubble = bubble; }
  @Override public void onClick(View view) { bubble.onOpenInAppClick(view); }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onMinimizeClick. The clicked view is passed through unchanged.
 */
public final class MinimizeClickListener implements View.OnClickListener {
  public final Bubble bubble;
  public MinimizeClickListener(Bubble bubble) { this.bubble = bubble; }
  @Override public void onClick(View view) { bubble.onMinimizeClick(view); }
}

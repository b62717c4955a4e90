package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onHideKeyboardClick. The Bubble reference is fixed at construction.
 */
public final class HideKeyboardClickListener implements View.OnClickListener {
  public final Bubble bubble;
  public HideKeyboardClickListener(Bubble bubble) { this.bubble = bubble; }
  @Override public void onClick(View view) { bubble.onHideKeyboardClick(view); }
}

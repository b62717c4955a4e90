package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onBackClick. It holds the Bubble strongly for as long as the view keeps
 * it.
 */
public final class BackClickListener implements View.OnClickListener {
  public final Bubble bubble;
  public BackClickListener(Bubble bubble) { this.bubble = bubble; }
  @Override public void onClick(View view) { bubble.onBackClick(view); }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onDismissClick. It holds only the Bubble reference.
 */
public final class DismissClickListener implements View.OnClickListener {
  public final Bubble bubble;
  public DismissClickListener(Bubble bubble) { this.bubble = bubble; }
  @Override public void onClick(View view) { bubble.onDismissClick(view); }
}

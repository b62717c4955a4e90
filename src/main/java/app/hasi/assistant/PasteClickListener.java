package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onPasteClick. It captures no values, so any instance behaves alike.
 */
public final class PasteClickListener implements View.OnClickListener {
  public final Bubble bubble;
  public PasteClickListener(Bubble bubble) { this.bubble = bubble; }
  @Override public void onClick(View view) { bubble.onPasteClick(view); }
}

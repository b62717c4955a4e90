package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onHeaderClick. Unlike its neighbours, it captures no session.
 */
public final class HeaderClickListener implements View.OnClickListener {
  public final Bubble bubble;
  public HeaderClickListener(Bubble bubble) { this.bubble = bubble; }
  @Override public void onClick(View view) { bubble.onHeaderClick(view); }
}

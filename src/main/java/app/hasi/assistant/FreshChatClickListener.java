package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onFreshChatClick. It carries no state beyond the Bubble.
 */
public final class FreshChatClickListener implements View.OnClickListener {
  public final Bubble bubble;
  public FreshChatClickListener(Bubble bubble) { this.bubble = bubble; }
  @Override public void onClick(View view) { bubble.onFreshChatClick(view); }
}

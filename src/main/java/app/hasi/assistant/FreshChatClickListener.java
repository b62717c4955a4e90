package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onFreshChatClick. It carries no state beyond the Bubble.
 */
public final class FreshChatClickListener implements View.OnClickListener {
  public final Bubble $self;
  public FreshChatClickListener(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.onFreshChatClick(view); }
}

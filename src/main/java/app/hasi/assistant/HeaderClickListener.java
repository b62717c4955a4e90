package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onHeaderClick. Unlike its neighbours, it captures no session.
 */
public final class HeaderClickListener implements View.OnClickListener {
  public final Bubble $self;
  public HeaderClickListener(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.onHeaderClick(view); }
}

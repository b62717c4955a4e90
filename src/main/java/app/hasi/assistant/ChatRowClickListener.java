package app.hasi.assistant;

import android.view.View;

/**
 * Captures session s at creation, so the click acts on that row's session.
 */
public final class ChatRowClickListener implements View.OnClickListener {
  public final Bubble $self;
  public final Sessions.Session s;
  public ChatRowClickListener(Bubble self, Sessions.Session s) { this.$self = self; this.s = s; }
  @Override public void onClick(View view) { $self.onChatRowClick(s, view); }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Captures session s at creation, so the click acts on that row's session.
 */
public final class ChatRowClickListener implements View.OnClickListener {
  public final Bubble bubble;
  public final Sessions.Session s;
  public ChatRowClickListener(Bubble bubble, Sessions.Session s) { this.bubble = bubble; this.s = s; }
  @Override public void onClick(View view) { bubble.onChatRowClick(s, view); }
}

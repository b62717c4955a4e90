package app.hasi.assistant;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Long-click adapter that captures the row and its session. A true result suppresses the follow-up
 * click.
 */
public final class ChatRowLongClickListener implements View.OnLongClickListener {
  public final Bubble bubble;
  public final LinearLayout row;
  public final Sessions.Session s;
  public ChatRowLongClickListener(Bubble bubble, LinearLayout row, Sessions.Session s) { this.bubble = bubble; this.row = row; this.s = s; }
  @Override public boolean onLongClick(View view) { return bubble.onChatRowLongClick(row, s, view); }
}

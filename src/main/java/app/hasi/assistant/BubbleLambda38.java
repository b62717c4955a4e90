package app.hasi.assistant;

import android.view.View;

/**
 * Captures session s. The handler receives it alongside the clicked view.
 */
public final class BubbleLambda38 implements View.OnClickListener {
  public final Bubble $self;
  public final Sessions.Session s;
  public BubbleLambda38(Bubble self, Sessions.Session s) { this.$self = self; this.s = s; }
  @Override public void onClick(View view) { $self.chatRowLambda3(s, view); }
}

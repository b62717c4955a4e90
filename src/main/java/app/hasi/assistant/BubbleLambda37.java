package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for chatRowLambda2. Unlike its neighbours, it captures no session.
 */
public final class BubbleLambda37 implements View.OnClickListener {
  public final Bubble $self;
  public BubbleLambda37(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.chatRowLambda2(view); }
}

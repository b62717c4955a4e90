package app.hasi.assistant;

import android.view.View;

/**
 * Captures key k at creation, so each card's listener keeps its own key.
 */
public final class BubbleLambda52 implements View.OnClickListener {
  public final Bubble $self;
  public final String k;
  public BubbleLambda52(Bubble self, String k) { this.$self = self; this.k = k; }
  @Override public void onClick(View view) { $self.showCardLambda0(k, view); }
}

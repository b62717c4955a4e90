package app.hasi.assistant;

import android.view.View;

/**
 * Captures key k at creation, so each card's listener keeps its own key.
 */
public final class CardAnswerClickListener implements View.OnClickListener {
  public final Bubble $self;
  public final String k;
  public CardAnswerClickListener(Bubble self, String k) { this.$self = self; this.k = k; }
  @Override public void onClick(View view) { $self.onCardAnswerClick(k, view); }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Captures key k at creation, so each card's listener keeps its own key.
 */
public final class CardAnswerClickListener implements View.OnClickListener {
  public final Bubble bubble;
  public final String k;
  public CardAnswerClickListener(Bubble bubble, String k) { this.bubble = bubble; this.k = k; }
  @Override public void onClick(View view) { bubble.onCardAnswerClick(k, view); }
}

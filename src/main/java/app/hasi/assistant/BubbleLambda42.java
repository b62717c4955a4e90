package app.hasi.assistant;

import android.view.View;

/**
 * Stores the models array reference without copying, so later element changes are seen when
 * clicked.
 */
public final class BubbleLambda42 implements View.OnClickListener {
  public final Bubble $self;
  public final String[] models;
  public final Sessions.Session s;
  public BubbleLambda42(Bubble self, String[] models, Sessions.Session s) { this.$self = self; this.models = models; this.s = s; }
  @Override public void onClick(View view) { $self.fillModelsLambda0(models, s, view); }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onSettingsClick, the panel's button to Ajustes.
 */
public final class SettingsClickListener implements View.OnClickListener {
  public final Bubble $self;
  public SettingsClickListener(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.onSettingsClick(view); }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onSettingsClick, the panel's button to Ajustes.
 */
public final class SettingsClickListener implements View.OnClickListener {
  public final Bubble bubble;
  public SettingsClickListener(Bubble bubble) { this.bubble = bubble; }
  @Override public void onClick(View view) { bubble.onSettingsClick(view); }
}

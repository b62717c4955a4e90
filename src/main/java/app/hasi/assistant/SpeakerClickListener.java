package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onSpeakerClick, which turns reading replies aloud on or off.
 */
public final class SpeakerClickListener implements View.OnClickListener {
  public final Bubble bubble;
  public SpeakerClickListener(Bubble bubble) { this.bubble = bubble; }
  @Override public void onClick(View view) { bubble.onSpeakerClick(view); }
}

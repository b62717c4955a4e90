package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onSpeakerClick, which turns reading replies aloud on or off.
 */
public final class SpeakerClickListener implements View.OnClickListener {
  public final Bubble $self;
  public SpeakerClickListener(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.onSpeakerClick(view); }
}

package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onCopyReplyClick. Changing the target here changes which action the button
 * runs.
 */
public final class CopyReplyClickListener implements View.OnClickListener {
  public final Bubble $self;
  public CopyReplyClickListener(Bubble self) { this.$self = self; }
  @Override public void onClick(View view) { $self.onCopyReplyClick(view); }
}

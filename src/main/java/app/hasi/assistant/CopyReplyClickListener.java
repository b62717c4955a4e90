package app.hasi.assistant;

import android.view.View;

/**
 * Click adapter for onCopyReplyClick. Changing the target here changes which action the button
 * runs.
 */
public final class CopyReplyClickListener implements View.OnClickListener {
  public final Bubble bubble;
  public CopyReplyClickListener(Bubble bubble) { this.bubble = bubble; }
  @Override public void onClick(View view) { bubble.onCopyReplyClick(view); }
}

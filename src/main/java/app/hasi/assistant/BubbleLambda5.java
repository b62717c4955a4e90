package app.hasi.assistant;

import android.content.ClipboardManager;

/**
 * Clipboard listener. It fires on every primary clip change, including changes made by other apps.
 */
public final class BubbleLambda5 implements ClipboardManager.OnPrimaryClipChangedListener {
  public final Bubble $self;
  public BubbleLambda5(Bubble self) { this.$self = self; }
  @Override public void onPrimaryClipChanged() { $self.buildPanelLambda14(); }
}

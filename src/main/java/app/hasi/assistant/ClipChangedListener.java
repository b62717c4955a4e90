package app.hasi.assistant;

import android.content.ClipboardManager;

/**
 * Clipboard listener. It fires on every primary clip change, including changes made by other apps.
 */
public final class ClipChangedListener implements ClipboardManager.OnPrimaryClipChangedListener {
  public final Bubble $self;
  public ClipChangedListener(Bubble self) { this.$self = self; }
  @Override public void onPrimaryClipChanged() { $self.onClipChanged(); }
}

package app.hasi.assistant;

import android.content.ClipboardManager;

/**
 * Clipboard listener. It fires on every primary clip change, including changes made by other apps.
 */
public final class ClipChangedListener implements ClipboardManager.OnPrimaryClipChangedListener {
  public final Bubble bubble;
  public ClipChangedListener(Bubble bubble) { this.bubble = bubble; }
  @Override public void onPrimaryClipChanged() { bubble.onClipChanged(); }
}

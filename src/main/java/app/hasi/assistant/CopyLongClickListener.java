/*
 * Forwards a long press to the bubble's copy handler with the text fixed at construction, and the
 * handler's return value decides whether Android treats the press as consumed.
 */
package app.hasi.assistant;

import android.view.View;

public final class CopyLongClickListener implements View.OnLongClickListener {
    public final Bubble bubble;
    public final String text;

    public CopyLongClickListener(Bubble bubble, String text) {
        this.bubble = bubble;
        this.text = text;
    }

    @Override
    public boolean onLongClick(View v) {
        return bubble.onCopyLongClick(text, v);
    }
}

/*
 * Forwards a click to the bubble's new-chat handler with the selected flag and account captured at
 * construction, and passes the clicked view along too.
 */
package app.hasi.assistant;

import android.view.View;

public final class NewChatClickListener implements View.OnClickListener {
    public final Bubble bubble;
    public final boolean selected;
    public final Account account;

    public NewChatClickListener(Bubble bubble, boolean selected, Account account) {
        this.bubble = bubble;
        this.selected = selected;
        this.account = account;
    }

    @Override
    public void onClick(View v) {
        bubble.onNewChatClick(selected, account, v);
    }
}

package app.hasi.assistant;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Forwards clicks to askChangeLambda0 with the layouts, input and flag fixed at construction.
 */
public final class AskChangeLambda0Click implements View.OnClickListener {
    public final ChatActivity activity;
    public final LinearLayout container;
    public final EditText input;
    public final LinearLayout firstRow;
    public final LinearLayout secondRow;
    /**
     * Stored by value, so a later change to the value passed in is not seen at click time.
     */
    public final boolean flag;

    public AskChangeLambda0Click(ChatActivity activity, LinearLayout container, EditText input, LinearLayout firstRow, LinearLayout secondRow, boolean flag) {
        this.activity = activity;
        this.container = container;
        this.input = input;
        this.firstRow = firstRow;
        this.secondRow = secondRow;
        this.flag = flag;
    }

    @Override
    public final void onClick(View view) {
        activity.askChangeLambda0(container, input, firstRow, secondRow, flag, view);
    }
}

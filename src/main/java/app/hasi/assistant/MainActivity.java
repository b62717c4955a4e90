package app.hasi.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The launcher and the chats tab: the user's chats with the agents, and a new chat. The other tabs
 * are reached through the bottom nav.
 */
public class MainActivity extends Screen {
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        LinearLayout header = Ui.row(this);
        header.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 8));
        header.addView(Ui.title(this, "Chats", 24), Ui.weight1());
        root.addView(header, Ui.full());
        ScrollView scroll = new ScrollView(this);
        list = Ui.column(this);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(Ui.bottomNav(this, 0, 0), Ui.full());
        setContentView(root);
        Updates.maybeCheck(this);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        render();
    }

    /** The extras of the notifications that open this screen. */
    private void handle(Intent intent) {
        if (intent.getBooleanExtra("update", false)) {
            intent.removeExtra("update");
            Updates.showSheet(this);
        }
    }

    private void render() {
        list.removeAllViews();
        LinearLayout.LayoutParams p = Ui.full();
        p.setMargins(Ui.dp(this, 20), Ui.dp(this, 24), Ui.dp(this, 20), 0);
        list.addView(Ui.text(this, "Nenhum chat ainda.", 14, Ui.MUTED), p);
    }

    /** A relative time label in Portuguese: "agora", "há 5 min", "há 3 h", "ontem", "há 4 dias". */
    static String ago(long epochMillis) {
        long s = Math.max(0, (System.currentTimeMillis() - epochMillis) / 1000);
        if (s < 60) return "agora";
        if (s < 3600) return "há " + s / 60 + " min";
        if (s < 86400) return "há " + s / 3600 + " h";
        long days = s / 86400;
        return days == 1 ? "ontem" : "há " + days + " dias";
    }
}

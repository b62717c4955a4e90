/*
 * Builds the chats list screen and keeps it in step with ChatHub. The list is rebuilt from
 * ChatHub's sessions on every resume and whenever ChatHub reports a change, but only while the
 * screen is in front. Incoming intents can carry an "update" flag, which opens the update sheet,
 * or a "routine_prompt", which starts a new chat. Starting a chat first asks for the agent in a
 * bottom sheet.
 */
package app.hasi.assistant;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The launcher and the chats tab: the user's chats with the agents, and a new chat. The other tabs
 * are reached through the bottom nav.
 */
public class MainActivity extends Screen {
    private LinearLayout list;
    /**
     * Added in onResume and removed in onPause, so the list is only redrawn while visible and the
     * hub holds no reference to a paused screen.
     */
    private final ChatHub.Listener changed = s -> render();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        LinearLayout header = Ui.row(this);
        header.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 8));
        header.addView(Ui.title(this, "Chats", 24), Ui.weight1());
        ImageButton add = Ui.iconButton(this, R.drawable.ms_add, "Novo chat", Ui.ACCENT_TEXT);
        add.setOnClickListener(v -> newChat(null));
        header.addView(add);
        root.addView(header, Ui.full());
        ScrollView scroll = new ScrollView(this);
        list = Ui.column(this);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Tab index 0 marks chats as current; the running count is read once here and not
        // refreshed on later changes.
        root.addView(Ui.bottomNav(this, 0, ChatHub.get(this).runningCount()), Ui.full());
        setContentView(root);
        Updates.maybeCheck(this);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the intent that first created the screen.
        setIntent(intent);
        handle(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChatHub.get(this).addListener(changed);
        // A render right after subscribing picks up changes made while the screen was paused.
        render();
    }

    @Override
    protected void onPause() {
        ChatHub.get(this).removeListener(changed);
        super.onPause();
    }

    /** The extras of the notifications that open this screen. */
    private void handle(Intent intent) {
        if (intent.getBooleanExtra("update", false)) {
            // Each extra is removed once handled, so handling the same intent again does not
            // reopen the sheet or start a second chat.
            intent.removeExtra("update");
            Updates.showSheet(this);
        }
        String prompt = intent.getStringExtra("routine_prompt");
        if (prompt != null) {
            intent.removeExtra("routine_prompt");
            newChat(prompt);
        }
    }

    /** Picks the agent of a new chat and opens it; a routine's prompt waits in its composer. */
    private void newChat(String prompt) {
        // A one-slot array lets the row lambdas dismiss a dialog that only exists after the rows
        // are built.
        Dialog[] sheet = new Dialog[1];
        LinearLayout box = Ui.column(this);
        box.addView(Ui.title(this, "Novo chat com", 18));
        for (String agent : new String[]{"claude", "codex", "opencode"}) {
            TextView row = Ui.text(this, Account.nameOf(agent), 16, Ui.TEXT);
            row.setPadding(Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 4), Ui.dp(this, 14));
            row.setOnClickListener(v -> {
                sheet[0].dismiss();
                startActivity(new Intent(this, ChatActivity.class)
                        .putExtra("id", ChatHub.get(this).create(agent).id).putExtra("text", prompt));
            });
            box.addView(row, Ui.full());
        }
        sheet[0] = Ui.bottomSheet(this, box);
        sheet[0].show();
    }

    private void render() {
        // The whole list is rebuilt each time rather than patched, so removed sessions simply
        // vanish.
        list.removeAllViews();
        for (Sessions.Session s : ChatHub.get(this).sessions()) {
            // A chat opened and left without a message is not worth a row.
            if (s.messages.isEmpty()) continue;
            LinearLayout row = Ui.column(this);
            row.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 12));
            row.setBackgroundResource(Ui.ripple(this, false));
            row.addView(Ui.single(Ui.title(this, s.title, 16)));
            row.addView(Ui.single(Ui.text(this, Account.nameOf(s.agent) + " · " + (s.running ? "trabalhando…" : ago(s.updatedAt)),
                    12, s.running ? Ui.ACCENT_TEXT : Ui.MUTED)));
            row.setOnClickListener(v -> startActivity(new Intent(this, ChatActivity.class).putExtra("id", s.id)));
            list.addView(row, Ui.full());
        }
        // Nothing was added when there are no sessions or all of them are empty, so the
        // placeholder text is shown.
        if (list.getChildCount() > 0) return;
        LinearLayout.LayoutParams p = Ui.full();
        p.setMargins(Ui.dp(this, 20), Ui.dp(this, 24), Ui.dp(this, 20), 0);
        list.addView(Ui.text(this, "Nenhum chat ainda.", 14, Ui.MUTED), p);
    }

    /** A relative time label in Portuguese: "agora", "há 5 min", "há 3 h", "ontem", "há 4 dias". */
    static String ago(long epochMillis) {
        // A time in the future is clamped to zero and reads "agora". Integer division rounds down:
        // 7,200 s gives "há 2 h", 100,000 s gives one day, "ontem", and 200,000 s gives "há 2
        // dias".
        long s = Math.max(0, (System.currentTimeMillis() - epochMillis) / 1000);
        if (s < 60) return "agora";
        if (s < 3600) return "há " + s / 60 + " min";
        if (s < 86400) return "há " + s / 3600 + " h";
        long days = s / 86400;
        return days == 1 ? "ontem" : "há " + days + " dias";
    }
}

/*
 * Lists the providers the terminal agent's CLI reports as connected, each with a button that
 * removes it, plus a button that opens the terminal to connect another. Every listing goes through
 * load, which shows a spinner, runs the CLI on a background thread and posts the ids back to
 * render on the UI thread. onResume calls load on every return to the screen. A removal goes
 * through the same path, running the logout command before the list is read again.
 */
package app.hasi.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** The terminal agent's connected providers, as its CLI lists them, each removable; another one
 *  is connected in the terminal, where the CLI asks for it. Extra "scope": the agent. */
public class ProviderManagementActivity extends Screen {
    private Account acc;
    private LinearLayout list;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The scope extra picks the Account; here it only decides the flags of the login command.
        acc = Account.of(getIntent().getStringExtra("scope"));
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.setFitsSystemWindows(true);
        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 4));
        ImageButton back = Ui.iconButton(this, R.drawable.ms_arrow_back, "Voltar");
        back.setOnClickListener(v -> finish());
        top.addView(back);
        top.addView(Ui.title(this, "Provedores", 20), Ui.weight1());
        root.addView(top, Ui.full());
        ScrollView scroll = new ScrollView(this);
        list = Ui.column(this);
        list.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 20));
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button add = Ui.button(this, "Conectar outro provedor", true);
        // The command is passed to TerminalActivity as its "run" extra; when acc.opencode2 is set
        // it carries --standalone, matching the flag the list command always uses.
        add.setOnClickListener(v -> startActivity(new Intent(this, TerminalActivity.class)
                .putExtra("run", acc.opencode2 ? "opencode auth login --standalone" : "opencode auth login")));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52));
        ap.setMargins(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 16));
        root.addView(add, ap);
        setContentView(root);
    }

    /** Read again on every return: a provider connected in the terminal shows at once. */
    @Override protected void onResume() {
        super.onResume();
        load(null);
    }

    /** Runs an optional CLI command, then lists the providers again. */
    private void load(String command) {
        list.removeAllViews();
        list.addView(Ui.spinner(this, 22));
        new Thread(() -> {
            List<String> ids = new ArrayList<>();
            String error = null;
            try {
                // The command finishes before the list is read, so a provider just logged out is
                // already gone from the list that follows.
                if (command != null) Linux.exec(this, command, 60);
                // 2>/dev/null drops stderr, so only the JSON output reaches the parser.
                String out = Linux.exec(this, "opencode auth list --standalone --format json 2>/dev/null", 30).trim();
                // Empty output parses as "{}" and gives an empty list instead of an exception; the
                // top-level keys are the ids, so {"a":{…},"b":{…}} gives [a, b].
                JSONObject json = new JSONObject(out.isEmpty() ? "{}" : out);
                for (Iterator<String> k = json.keys(); k.hasNext(); ) ids.add(k.next());
            } catch (Exception e) {
                error = "Não foi possível ler os provedores: " + e.getMessage();
            }
            // An effectively final copy of error, so the lambda below can capture it.
            String why = error;
            // If the activity was destroyed while the thread ran, its views are left alone.
            runOnUiThread(() -> { if (!isDestroyed()) render(ids, why); });
        }, "providers").start();
    }

    private void render(List<String> ids, String error) {
        list.removeAllViews();
        // An error takes precedence over the empty-list message.
        if (error != null || ids.isEmpty()) {
            list.addView(Ui.text(this, error != null ? error
                    : "Nenhum provedor conectado. Os modelos gratuitos disponíveis continuam acessíveis.", 15, Ui.MUTED));
            return;
        }
        for (String id : ids) {
            LinearLayout row = Ui.row(this);
            row.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
            row.setBackground(Ui.rounded(this, Ui.CARD, 14));
            row.addView(Ui.title(this, Account.providerName(id), 15), Ui.weight1());
            Button remove = Ui.button(this, "Remover", false);
            // Confirming runs the logout through load, so the list refreshes right after it.
            remove.setOnClickListener(v -> Ui.confirmSheet(this, "Remover " + Account.providerName(id) + "?",
                    "O Terminal HASi deixa de usar este provedor até você conectá-lo de novo.", "Remover", true,
                    () -> load("opencode auth logout '" + id.replace("'", "") + "'")));
            row.addView(remove, Ui.wrap());
            LinearLayout.LayoutParams lp = Ui.full();
            lp.topMargin = Ui.dp(this, 8);
            list.addView(row, lp);
        }
    }
}

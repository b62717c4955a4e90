/*
 * Shows a screen where the user picks an access mode (chat, read or execute) for each launchable
 * app and edits per-app word and button rules. One scrolling `body` is rebuilt from scratch for
 * either the app list (`renderApps`) or one app's details (`renderAppDetails`). The `selectedApp`
 * field decides which view the back button and `onResume` rebuild. Apps are loaded on a background
 * thread and posted back to the UI thread. Every mode change or rule change is written through
 * `Prefs` or `Guard`, and then the current view is re-rendered, so what is shown always comes from
 * those stores.
 */
package app.hasi.assistant;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppPermissionsActivity extends Screen {
    /**
     * Each pair is a stored mode key and its on-screen label. The array order sets the button
     * order in every segmented control. The keys are compared with the first element of
     * `Guard.modeWhy` and passed to `Prefs.setAppSafety`.
     */
    private static final String[][] MODES = {{"chat", "Chat"}, {"read", "Leitura"},
            {"execute", "Execução"}};
    /**
     * Filled only in `loadApps`, off the UI thread. `label` drives both the alphabetical sort and
     * the tie-break in the mode sort.
     */
    private static final class App { String pkg, label; Drawable icon; }

    /**
     * Content of the scroll view. Both the list view and the detail view clear it with
     * `removeAllViews` before drawing.
     */
    private LinearLayout body;
    /**
     * Empty means plain alphabetical order. Otherwise it holds a MODES key, and apps currently in
     * that mode are moved to the top. It is a field, so it survives each `renderApps` call.
     */
    private String sortMode = "";
    /**
     * Non-null while the detail view is showing.
     */
    private App selectedApp;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout bar = Ui.row(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 4));
        ImageButton back = Ui.iconButton(this, R.drawable.ms_arrow_back, "Voltar");
        back.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        // Back first returns from the details to the list. Only from the list does it close the
        // activity.
        back.setOnClickListener(v -> {
            if (selectedApp != null) { selectedApp = null; renderApps(); }
            else finish();
        });
        bar.addView(back);
        TextView title = Ui.title(this, "Permissões por app", 18);
        title.setPadding(Ui.dp(this, 6), 0, 0, 0);
        bar.addView(title, Ui.weight1());
        root.addView(bar, Ui.full());

        ScrollView scroll = new ScrollView(this);
        body = Ui.column(this);
        body.setPadding(Ui.dp(this, 20), Ui.dp(this, 4),
                Ui.dp(this, 20), Ui.dp(this, 32));
        scroll.addView(body);
        // Height 0 with weight 1 makes the scroll view fill whatever space is left below the top
        // bar.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(Ui.BG);
        page.setFitsSystemWindows(true);
        page.addView(root);
        setContentView(Ui.protect(page));
    }

    @Override protected void onResume() {
        super.onResume();
        // `onCreate` does not render any content, so this is also the first render. Re-rendering
        // on every resume picks up mode or rule changes made while the screen was hidden.
        if (selectedApp == null) renderApps();
        else renderAppDetails(selectedApp);
    }

    private void renderApps() {
        body.removeAllViews();
        body.addView(Ui.text(this,
                "Chat: o agente conversa sobre este app, sem abrir nem controlar a tela.\n"
                + "Leitura: pode abrir, navegar e consultar a tela, mas nunca digita nem executa "
                + "ações.\n"
                + "Execução: pode interagir com o app; as regras de botões continuam valendo.\n"
                + "Em todos os modos, o agente nunca pode tocar na própria bolha, nos cartões "
                + "ou nos ajustes do HASi.", 13, Ui.MUTED), Ui.full());
        body.addView(label("Apps"), gap(12));
        LinearLayout appList = Ui.column(this);
        body.addView(appList, Ui.full());
        // Placeholder spinner. The background load removes it once the app list is ready.
        appList.addView(Ui.spinner(this, 28), gap(16));
        // Querying the `PackageManager` and loading icons can be slow, so they run on a named
        // worker thread. Only the view updates are posted back with `runOnUiThread`.
        new Thread(() -> {
            List<App> apps = loadApps();
            runOnUiThread(() -> {
                // Skips touching views when the activity is already finishing by the time the load
                // completes.
                if (isFinishing()) return;
                appList.removeAllViews();
                fillApps(appList, apps);
            });
        }, "app-permissions").start();
    }

    private List<App> loadApps() {
        PackageManager pm = getPackageManager();
        List<App> apps = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        // One package can expose several launcher activities. The `seen` set keeps only the first
        // entry, with its label and icon, for each package, and this app's own package is left
        // out.
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(launcher, 0)) {
            String pkg = resolveInfo.activityInfo.packageName;
            if (pkg.equals(getPackageName()) || !seen.add(pkg)) continue;
            App app = new App();
            app.pkg = pkg;
            app.label = String.valueOf(resolveInfo.loadLabel(pm));
            app.icon = resolveInfo.loadIcon(pm);
            apps.add(app);
        }
        // Case-insensitive, so "android" and "Banco" sort as a, B rather than B, a.
        apps.sort((a, b) -> a.label.compareToIgnoreCase(b.label));
        return apps;
    }

    private void fillApps(LinearLayout container, List<App> apps) {
        LinearLayout filters = Ui.row(this);
        filters.setGravity(Gravity.CENTER_VERTICAL);
        filters.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        LinearLayout sortText = Ui.column(this);
        sortText.addView(Ui.title(this, "Todos os apps", 15));
        sortText.addView(Ui.text(this, "Ordenar por permissão", 12, Ui.MUTED));
        TextView auto = Ui.text(this, "Voltar ao sugerido", 12, Ui.ACCENT_TEXT);
        auto.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        auto.setOnClickListener(v -> {
            // Passing null clears the stored mode of every listed app, then the list is rebuilt.
            // `sortMode` is not reset by this.
            for (App app : apps) Prefs.setAppSafety(this, app.pkg, null);
            renderApps();
        });
        sortText.addView(auto);
        filters.addView(sortText, Ui.weight1());
        // This control sets only the list order, not any app's mode. `sortMode` starts empty, so
        // no button is highlighted until one is picked.
        filters.addView(compact(MODES, sortMode, value -> {
            sortMode = value;
            Toast.makeText(this, "Lista ordenada por " + modeLabel(value) + ".",
                    Toast.LENGTH_SHORT).show();
            renderApps();
        }));
        container.addView(filters, Ui.full());
        View divider = new View(this);
        divider.setBackgroundColor(Ui.LINE);
        LinearLayout.LayoutParams dividerLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 1));
        dividerLayout.topMargin = dividerLayout.bottomMargin = Ui.dp(this, 6);
        container.addView(divider, dividerLayout);

        // Sorts a copy, so the alphabetical `apps` list passed in keeps its order.
        List<App> ordered = new ArrayList<>(apps);
        if (!sortMode.isEmpty()) {
            // Apps whose current mode equals `sortMode` come first, and both groups stay
            // alphabetical. Example: with `sortMode` "read", Zap in read sorts before Agenda in
            // chat. `Guard.modeWhy` is called for both apps on every comparison.
            ordered.sort((a, b) -> {
                String modeA = Guard.modeWhy(this, a.pkg, a.label)[0];
                String modeB = Guard.modeWhy(this, b.pkg, b.label)[0];
                boolean matchA = sortMode.equals(modeA);
                boolean matchB = sortMode.equals(modeB);
                if (matchA != matchB) return matchA ? -1 : 1;
                return a.label.compareToIgnoreCase(b.label);
            });
        }
        for (App app : ordered) container.addView(appRow(app), Ui.full());
    }

    private View appRow(App app) {
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(app.icon);
        row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 32), Ui.dp(this, 32)));
        LinearLayout texts = Ui.column(this);
        texts.addView(Ui.single(Ui.text(this, app.label, 14, Ui.TEXT)));
        // The second element of `modeWhy` is shown as a one-line muted subtitle under the label.
        texts.addView(Ui.single(Ui.text(this, Guard.modeWhy(this, app.pkg, app.label)[1], 11, Ui.MUTED)));
        LinearLayout.LayoutParams textLayout = Ui.weight1();
        textLayout.leftMargin = textLayout.rightMargin = Ui.dp(this, 10);
        texts.setBackgroundResource(Ui.ripple(this, false));
        // Only the text column opens the details. The icon and the chevron have no click handler.
        texts.setOnClickListener(v -> {
            selectedApp = app;
            renderAppDetails(app);
        });
        row.addView(texts, textLayout);
        String[] info = Guard.modeWhy(this, app.pkg, app.label);
        // Picking a mode stores it for this package and rebuilds the whole list, which reloads
        // every app on a new thread.
        row.addView(compact(MODES, info[0], mode -> {
            Prefs.setAppSafety(this, app.pkg, mode);
            renderApps();
        }));
        row.addView(Ui.icon(this, R.drawable.ms_chevron_right, Ui.MUTED, 20));
        return row;
    }

    private void renderAppDetails(App app) {
        body.removeAllViews();
        body.addView(Ui.title(this, app.label, 20), gap(4));
        String[] info = Guard.modeWhy(this, app.pkg, app.label);
        body.addView(Ui.text(this, "Nível de acesso atual: " + modeLabel(info[0])
                        + ". As opções Chat, Leitura e Execução ficam na lista de aplicativos.",
                13, Ui.MUTED), gap(12));

        body.addView(label("Regras deste aplicativo"), gap(22));
        body.addView(Ui.text(this, "No modo Execução, as regras continuam valendo: elas podem exigir "
                + "confirmação ou liberar um botão específico.", 13, Ui.MUTED), gap(4));
        // This switch reads and writes a global preference, not one for this app. Toggling it
        // redraws the details.
        body.addView(Ui.switchRow(this, "Palavras de risco internas",
                "Palavras como Send, Pay, Delete e Log out sempre pedem confirmação. "
                        + "Esta proteção vale para todos os aplicativos.", Prefs.guardBuiltin(this),
                value -> { Prefs.setGuardBuiltin(this, value); renderAppDetails(app); }), gap(8));
        // Builds one section each for the "ask" and "allow" rule lists: existing rules first, then
        // an input row for adding one.
        String[][] buckets = {{"ask", "Sempre perguntar"}, {"allow", "Nunca perguntar"}};
        for (String[] bucket : buckets) {
            String key = bucket[0];
            body.addView(label(bucket[1]), gap(14));
            // `Guard.rules` returns the rules for this key across all apps, so entries are
            // filtered to this package.
            for (Guard.Rule rule : Guard.rules(this, key)) {
                if (!app.pkg.equals(rule.pkg)) continue;
                TextView item = Ui.text(this, rule.label + "   ✕", 14, Ui.TEXT);
                item.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
                item.setBackground(Ui.rounded(this, Ui.CARD2, 10));
                item.setOnClickListener(click -> {
                    // Re-reads the stored list at click time instead of reusing the one being
                    // looped over. It removes every rule with this package and label, duplicates
                    // included, and then saves.
                    List<Guard.Rule> updated = Guard.rules(this, key);
                    updated.removeIf(existing -> app.pkg.equals(existing.pkg)
                            && existing.label.equals(rule.label));
                    Guard.saveRules(this, key, updated);
                    renderAppDetails(app);
                });
                body.addView(item, gap(4));
            }
            LinearLayout addRow = Ui.row(this);
            AutoCompleteTextView input = new AutoCompleteTextView(this);
            input.setHint("Adicionar palavra ou botão");
            input.setSingleLine(true); input.setTextColor(Ui.TEXT);
            input.setHintTextColor(Ui.MUTED);
            input.setBackground(Ui.outlined(this, Ui.CARD, 10, Ui.OUTLINE, 1));
            input.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            addRow.addView(input, Ui.weight1());
            Button add = Ui.button(this, "Adicionar", true);
            LinearLayout.LayoutParams buttonLayout = Ui.wrap();
            buttonLayout.leftMargin = Ui.dp(this, 8);
            addRow.addView(add, buttonLayout);
            add.setOnClickListener(click -> {
                // Input is trimmed, and blank input is ignored. Duplicate words are not checked
                // here.
                String word = input.getText().toString().trim();
                if (!word.isEmpty()) {
                    Guard.addRule(this, key, new Guard.Rule(word, app.pkg, app.label));
                    renderAppDetails(app);
                }
            });
            body.addView(addRow, gap(6));
        }
    }

    /**
     * Returns the one stored mode that every app shares, or "" when any app has none, the modes
     * differ, or the list is empty. Example: read, read gives "read"; read, unset gives "".
     */
    private String commonMode(List<App> apps) {
        String common = null;
        for (App app : apps) {
            String mode = Prefs.appSafety(this, app.pkg);
            if (mode == null) return "";
            if (common == null) common = mode;
            else if (!common.equals(mode)) return "";
        }
        return common == null ? "" : common;
    }

    /**
     * Builds a segmented row. The option whose key equals `selected` gets a card background and
     * weight 600, and tapping it does nothing. Tapping any other option reports its key through
     * `picked`. If `selected` matches no key, every option looks unselected.
     */
    private LinearLayout compact(String[][] options, String selected, Ui.Pick picked) {
        LinearLayout overall = Ui.row(this);
        overall.setPadding(Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2));
        overall.setBackground(Ui.rounded(this, Ui.CARD, 10));
        for (String[] opt : options) {
            boolean cur = opt[0].equals(selected);
            TextView btn = Ui.text(this, opt[1], 12, cur ? Ui.TEXT : Ui.MUTED);
            btn.setSingleLine(true);
            btn.setTypeface(Ui.sans(this, cur ? 600 : 500));
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(Ui.dp(this, 9), Ui.dp(this, 6), Ui.dp(this, 9), Ui.dp(this, 6));
            if (cur) btn.setBackground(Ui.rounded(this, Ui.CARD2, 8));
            else btn.setBackgroundResource(Ui.ripple(this, false));
            btn.setOnClickListener(v -> { if (!cur) picked.onPick(opt[0]); });
            overall.addView(btn);
        }
        return overall;
    }

    /**
     * Any value other than "chat" or "read", null included, falls through to the execute
     * description.
     */
    private String modeDescription(String mode) {
        if ("chat".equals(mode)) {
            return "Chat: responde sobre o app, sem abrir nem controlar a tela.";
        }
        if ("read".equals(mode)) {
            return "Leitura: pode navegar e consultar, mas não digita nem executa ações.";
        }
        return "Execução: pode interagir com o app; as regras de botões continuam valendo.";
    }

    /**
     * Uses the same fallback as `modeDescription`: null or an unknown key is labelled "Execução".
     */
    private String modeLabel(String mode) {
        if ("chat".equals(mode)) return "Chat";
        if ("read".equals(mode)) return "Leitura";
        return "Execução";
    }

    private View label(String text) { return Ui.title(this, text, 15); }

    /**
     * Full-width layout params with a top margin of `top` dp, used as the spacing between stacked
     * views.
     */
    private LinearLayout.LayoutParams gap(int top) {
        LinearLayout.LayoutParams p = Ui.full();
        p.topMargin = Ui.dp(this, top);
        return p;
    }
}

/*
 * Builds the whole settings list in render, from Prefs, Account and AuthStore, and rebuilds it on
 * each resume, after each pick in a sheet, and when the agents' states change. The Account
 * listener is added in onResume and removed in onPause, so redraws only reach a screen in the
 * foreground. shownStates keeps the agent-row text from the last render, so onAccountChanged
 * redraws only when that text has changed. Rows come from section, link and choice, plus
 * Ui.switchRow; choice, languages and bankApps open bottom sheets whose taps save a preference and
 * then rebuild the list.
 */
package app.hasi.assistant;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Ajustes: the agents and their default models, voice, safety, bank mode, updates, and the way to
 * skills, connectors, the terminal, finance and the HASi account. Every row reaches existing code
 * or sets a preference that existing code reads.
 */
public class SetupActivity extends Screen implements Account.Listener {
    private LinearLayout list;
    /**
     * The agentStates string as of the last render; onAccountChanged compares the current one
     * against it.
     */
    private String shownStates = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        LinearLayout header = Ui.row(this);
        header.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 8));
        header.addView(Ui.title(this, "Ajustes", 24), Ui.weight1());
        root.addView(header, Ui.full());
        ScrollView scroll = new ScrollView(this);
        list = Ui.column(this);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(Ui.bottomNav(this, 3, 0), Ui.full());
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every return, so sign-ins and choices made elsewhere show, and again when an
        // agent's account has looked at what is installed.
        Account.addListener(this);
        // The listener is added before these refreshes start, so a state change they produce
        // reaches onAccountChanged. Only agents still in the CHECKING step are refreshed.
        for (String agent : new String[]{"opencode", "claude", "codex"})
            if (Account.of(agent).step == Account.Step.CHECKING) Account.of(agent).refresh(this);
        render();
    }

    /**
     * Paired with addListener in onResume, so a paused screen is not redrawn.
     */
    @Override protected void onPause() { Account.removeListener(this); super.onPause(); }

    /** Redrawn when a change shows in the agents' rows, not on every step of an install. */
    @Override public void onAccountChanged() {
        // States look like "Pronto|Conectado|Instalar e entrar"; install steps that leave this
        // string unchanged cause no redraw.
        if (!isFinishing() && !isDestroyed() && !agentStates().equals(shownStates)) render();
    }

    /** What the agent's own screen says of it: not installed, signed in, or installed and waiting
     *  for a sign-in (the Terminal HASi is ready then). */
    private String agentState(String agent) {
        // A sign-in is checked first and wins over everything; an empty version means not
        // installed. An installed opencode counts as "Pronto" without a sign-in, while claude or
        // codex with a version but no sign-in shows "Instalado · falta entrar".
        return SetupState.signedIn(this, agent) ? "Conectado" : Account.of(agent).version.isEmpty() ? "Instalar e entrar"
                : "opencode".equals(agent) ? "Pronto" : "Instalado · falta entrar";
    }

    private String agentStates() {
        return agentState("opencode") + "|" + agentState("claude") + "|" + agentState("codex");
    }

    private void render() {
        list.removeAllViews();
        // Every render resets the baseline, including one caused by a pick.
        shownStates = agentStates();
        section("AGENTES");
        for (String agent : new String[]{"opencode", "claude", "codex"})
            link(Account.nameOf(agent), agentState(agent),
                    () -> startActivity(new Intent(this, SignInActivity.class).putExtra("agent", agent)));
        section("MODELO PADRÃO");
        for (String agent : new String[]{"opencode", "claude", "codex"}) {
            String id = Prefs.defaultModel(this, agent);
            // displayId drops the agent's own prefix, so opencode with "opencode/kimi-k2" shows
            // "kimi-k2"; the picker calls render after a choice.
            link(Account.nameOf(agent), id == null ? "Padrão do agente" : Models.displayId(agent, id),
                    () -> DefaultModelPicker.show(this, agent, this::render));
        }

        section("VOZ");
        // A chosen engine or language starts warming up at once, so the first dictation is quick.
        choice("Ditado", new String[][]{{"phone", "Telefone"}, {"claude", "Claude"}, {"chatgpt", "ChatGPT"}},
                Prefs.voiceEngine(this), v -> { Prefs.setVoiceEngine(this, v); Voice.prepare(this); });
        choice("Idioma principal", Voice.LANGUAGES, Prefs.voiceLang(this), v -> {
            // The new main language is appended to the set (or moved to its end), and the old main
            // one stays in it. With main pt-BR and set "pt-BR", picking en-US gives set
            // "pt-BR,en-US", so pt-BR then shows under "Outros idiomas".
            Prefs.setVoiceLangs(this, withLang(Prefs.voiceLangs(this), v, true));
            Prefs.setVoiceLang(this, v);
            Voice.prepare(this);
        });
        StringBuilder others = new StringBuilder();
        for (String tag : Prefs.voiceLangs(this).split(","))
            if (!tag.equals(Prefs.voiceLang(this))) others.append(others.length() > 0 ? ", " : "").append(Voice.languageName(tag));
        link("Outros idiomas", others.length() > 0 ? others.toString() : "Nenhum: só o idioma principal", this::languages);
        choice("Voz das respostas", new String[][]{{"phone", "Telefone"}, {"chatgpt", "ChatGPT"}},
                Prefs.speechEngine(this), v -> Prefs.setSpeechEngine(this, v));
        // Only shown while speech goes through ChatGPT; the choice of engine rebuilds the list, so
        // this row appears or disappears at once.
        if ("chatgpt".equals(Prefs.speechEngine(this)))
            choice("Voz do ChatGPT", CodexSpeech.VOICES, Prefs.speechVoice(this), v -> Prefs.setSpeechVoice(this, v));

        section("HASI");
        link("Skills", "Skills pessoais e memória", () -> open(SkillsActivity.class));
        link("Conectores MCP", "Servidores que dão ferramentas aos agentes", () -> open(McpsActivity.class));
        link("Terminal", "Um shell no Linux do HASi", () -> open(TerminalActivity.class));

        section("CONTA HASI");
        // Read at render time; the row's tap uses this captured value.
        boolean signedIn = AuthStore.hasSession(this);
        link(signedIn ? AuthStore.email(this) : "Entrar na conta HASi",
                signedIn ? "Aparelhos conectados e sair" : "Agentes, skills e memórias em todos os aparelhos",
                () -> startActivity(signedIn ? new Intent(this, SessionManagerActivity.class)
                        : new Intent(this, AuthActivity.class).putExtra("mode", "login")));
        link("Uso e financeiro", "Plano, pagamentos e uso de IA", () -> open(FinanceActivity.class));

        section("SEGURANÇA");
        choice("Revisor de cada toque", new String[][]{{"same", "O agente do próprio chat"},
                {"claude", "Claude Code"}, {"codex", "Codex"}}, Prefs.reviewer(this), v -> Prefs.setReviewer(this, v));
        // A toggle saves its value at once, with no rebuild of the list.
        list.addView(Ui.switchRow(this, "Execução por padrão",
                "Apps sem escolha sua começam em Execução; desligado, em Leitura.", Prefs.autonomousDefault(this),
                value -> Prefs.setAutonomousDefault(this, value)), rowParams());
        list.addView(Ui.switchRow(this, "Agentes podem tocar no HASi",
                "A bolha, os cartões e os ajustes continuam fora do alcance.", Prefs.agentsTapHasi(this),
                value -> Prefs.setAgentsTapHasi(this, value)), rowParams());
        link("Permissões por app", "Chat, Leitura ou Execução e regras de botões", () -> open(AppPermissionsActivity.class));

        section("MODO BANCO");
        list.addView(Ui.switchRow(this, "Modo banco",
                "O HASi se desliga quando você abre um app de banco, para o banco não travar.", Prefs.bankGuard(this),
                value -> Prefs.setBankGuard(this, value)), rowParams());
        // The subtitle reflects access at render time; the rebuild in onResume updates it when the
        // user comes back.
        link("Acesso ao uso de apps", BankGuard.hasUsageAccess(this) ? "Permitido: avisa quando você sair do banco"
                : "Necessário para avisar quando você sair do banco", () -> BankGuard.requestUsageAccess(this));
        bankApps();

        section("ATUALIZAÇÕES");
        list.addView(Ui.switchRow(this, "Avisar sobre novas versões",
                "Uma checagem por dia, em segundo plano.", Prefs.updateNotices(this),
                value -> Prefs.setUpdateNotices(this, value)), rowParams());
        link("Procurar atualização", "Você tem a " + BuildInfo.VERSION, () -> Updates.showSheet(this));
    }

    /** The languages the phone recognizer may detect besides the main one, switched on and off. */
    private void languages() {
        LinearLayout box = Ui.column(this);
        box.addView(Ui.title(this, "Outros idiomas", 18));
        // Every language except the main one gets a switch. The commas around both sides make the
        // match exact: ",pt-BR,en-US," does not contain ",en,".
        for (String[] l : Voice.LANGUAGES) {
            if (l[0].equals(Prefs.voiceLang(this))) continue;
            // Each toggle reads the stored set again, so several toggles in one sheet build on
            // each other.
            box.addView(Ui.switchRow(this, l[1], l[0], ("," + Prefs.voiceLangs(this) + ",").contains("," + l[0] + ","),
                    on -> Prefs.setVoiceLangs(this, withLang(Prefs.voiceLangs(this), l[0], on))), rowParams());
        }
        Dialog sheet = Ui.bottomSheet(this, box);
        // The rebuild on dismiss updates the "Outros idiomas" subtitle after the toggles.
        sheet.setOnDismissListener(d -> render());
        sheet.show();
    }

    /** The comma-separated set with tag added (last) or removed. */
    static String withLang(String tags, String tag, boolean on) {
        // Empty pieces and every copy of tag are dropped, then tag goes last if on:
        // withLang("pt-BR,,en-US", "pt-BR", true) gives "en-US,pt-BR".
        StringBuilder out = new StringBuilder();
        for (String t : tags.split(","))
            if (!t.isEmpty() && !t.equals(tag)) out.append(out.length() > 0 ? "," : "").append(t);
        if (on) out.append(out.length() > 0 ? "," : "").append(tag);
        return out.toString();
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }

    private void section(String label) {
        LinearLayout.LayoutParams p = Ui.full();
        p.setMargins(Ui.dp(this, 20), Ui.dp(this, 22), Ui.dp(this, 20), Ui.dp(this, 6));
        list.addView(Ui.sectionLabel(this, label), p);
    }

    private LinearLayout.LayoutParams rowParams() {
        LinearLayout.LayoutParams p = Ui.full();
        p.setMargins(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), 0);
        return p;
    }

    /** A row that opens something: title, a muted line under it, a chevron. */
    private void link(String title, String subtitle, Runnable action) {
        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        row.setBackground(Ui.rounded(this, Ui.CARD, 14));
        LinearLayout labels = Ui.column(this);
        labels.addView(Ui.title(this, title, 15));
        if (subtitle != null) labels.addView(Ui.single(Ui.text(this, subtitle, 12, Ui.MUTED)));
        row.addView(labels, Ui.weight1());
        row.addView(Ui.icon(this, R.drawable.ms_chevron_right, Ui.MUTED, 20));
        row.setOnClickListener(v -> action.run());
        list.addView(row, rowParams());
    }

    /** The user's own bank apps, picked from the installed apps; a tap adds or removes one. */
    private void bankApps() {
        // Prefs.bankPackages returns a fresh set, so edits to mine are only stored when saved
        // below; each render gets a new copy.
        java.util.Set<String> mine = Prefs.bankPackages(this);
        link("Seus apps de banco", mine.isEmpty() ? "Além dos bancos conhecidos" : mine.size() + " escolhidos", () -> {
            LinearLayout box = Ui.column(this);
            box.addView(Ui.title(this, "Seus apps de banco", 18));
            // A one-element array lets the click lambdas reach the dialog, which is created after
            // them.
            Dialog[] sheet = new Dialog[1];
            android.content.pm.PackageManager pm = getPackageManager();
            // Only apps with a launcher activity are listed; a package with several launcher
            // entries shows once per entry.
            for (android.content.pm.ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
                String pkg = r.activityInfo.packageName;
                if (pkg.equals(getPackageName())) continue;
                TextView t = Ui.text(this, (mine.contains(pkg) ? "✓ " : "   ") + r.loadLabel(pm), 15, Ui.TEXT);
                t.setPadding(Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12));
                t.setOnClickListener(v -> {
                    // remove returns false when the package is absent, so one tap toggles it.
                    if (!mine.remove(pkg)) mine.add(pkg);
                    Prefs.setBankPackages(this, mine);
                    // The sheet closes and the list is rebuilt, so the subtitle's count is
                    // updated.
                    sheet[0].dismiss();
                    render();
                });
                box.addView(t, Ui.full());
            }
            sheet[0] = Ui.bottomSheet(this, box);
            sheet[0].show();
        });
    }

    /** A row whose value is one of options ({value, label}), picked in a bottom sheet. */
    private void choice(String title, String[][] options, String current, Ui.Pick picked) {
        String shown = current;
        // With no matching option, the raw stored value is shown.
        for (String[] o : options) if (o[0].equals(current)) shown = o[1];
        link(title, shown, () -> {
            LinearLayout box = Ui.column(this);
            box.addView(Ui.title(this, title, 18));
            // Same one-element holder as in bankApps, filled once the sheet exists.
            Dialog[] sheet = new Dialog[1];
            for (String[] o : options) {
                // The check mark follows current as captured at render, which stays correct
                // because every pick rebuilds.
                TextView t = Ui.text(this, (o[0].equals(current) ? "✓ " : "   ") + o[1], 15, Ui.TEXT);
                t.setPadding(Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12));
                t.setBackgroundResource(Ui.ripple(this, false));
                t.setOnClickListener(v -> {
                    // The preference is written in onPick before render, so the rebuilt row shows
                    // the new value.
                    sheet[0].dismiss();
                    picked.onPick(o[0]);
                    render();
                });
                box.addView(t, Ui.full());
            }
            sheet[0] = Ui.bottomSheet(this, box);
            sheet[0].show();
        });
    }
}

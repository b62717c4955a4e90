/*
 * Renders a sign-in screen for the agent named by the "agent" intent extra, rebuilding both the
 * scrolling body and the bottom button strip from the Account's current step every time render()
 * runs. onResume registers this activity as an Account listener, refreshes steps that may have
 * changed while the screen was away, and draws. onPause unregisters it, so account changes
 * re-render only while the screen is in front. Button handlers call into Account (install,
 * startLogin, submit, cancelLogin, update, logout) instead of changing views directly. Two fields
 * outlive each rebuild: openedUrl, which stops the same login page from reopening, and pasteOpen,
 * which keeps the paste box expanded or collapsed.
 */
package app.hasi.assistant;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * The agent's sign-in, driven by {@link Account}. The steps mirror
 * what actually happens: install the bundled agent (a few minutes), open the
 * provider's page, and finish either automatically or by pasting one code.
 */
public class SignInActivity extends Screen implements Account.Listener {

    /**
     * Account for the agent in the intent extra. Every render reads its step and the fields shown
     * for that step.
     */
    private Account acc;
    /**
     * body holds the scrolling content and bottom holds the pinned action buttons. render()
     * empties and refills both, so nothing added to them persists across steps.
     */
    private LinearLayout body, bottom;

    /** The page we already opened, so a re-render doesn't reopen it. */
    private String openedUrl;

    /** Whether the paste box is expanded. */
    private boolean pasteOpen;

    /**
     * Builds only the static frame: the back bar, the scroll area and the bottom strip. The
     * content is filled in by render() from onResume, so the frame is empty until the activity
     * resumes.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The id comes from the "agent" extra. The API-key button further down reopens this screen
        // with "opencode".
        acc = Account.of(getIntent().getStringExtra("agent"));

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.setFitsSystemWindows(true);

        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 4));
        ImageButton back = Ui.iconButton(this, R.drawable.ms_arrow_back, "Voltar");
        back.setOnClickListener(v -> finish());
        top.addView(back);
        root.addView(top, Ui.full());

        ScrollView scroll = new ScrollView(this);
        body = Ui.column(this);
        body.setPadding(Ui.dp(this, 24), Ui.dp(this, 8), Ui.dp(this, 24), Ui.dp(this, 24));
        scroll.addView(body);
        // Zero height with weight 1 lets the scroll area take all the space between the top bar,
        // so the bottom buttons stay pinned however long the body grows.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        bottom = Ui.column(this);
        bottom.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 16));
        root.addView(bottom, Ui.full());

        setContentView(root);
    }

    @Override protected void onResume() {
        super.onResume();
        // Skips registering and refreshing once the activity is closing, for example right after a
        // handler called finish().
        if (isFinishing()) return;
        // Paired with removeListener in onPause, so callbacks only arrive while the screen is
        // visible.
        Account.addListener(this);
        // Settled states may have changed while we were away (installed
        // elsewhere, signed in by another app).
        Account.Step s = acc.step;
        // Steps with work in flight (INSTALLING, WAITING_BROWSER, FINISHING) are not refreshed, so
        // a running install or login is not restarted. ERROR is only refreshed by its retry
        // button.
        if (s == Account.Step.CHECKING || s == Account.Step.SIGNED_OUT
                || s == Account.Step.SIGNED_IN || s == Account.Step.NEED_INSTALL)
            acc.refresh(this);
        // Draws the step as it stands now, even if refresh has just been asked for.
        render();
    }

    @Override protected void onPause() { Account.removeListener(this); super.onPause(); }

    /**
     * Ignores callbacks that land after the activity began finishing or was destroyed, when
     * rebuilding views would be pointless.
     */
    @Override public void onAccountChanged() { if (!isFinishing() && !isDestroyed()) render(); }

    /** Coming back from a browser is when a code is most likely on the clipboard. */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only when the window gains focus while Account reports that it is waiting for a
        // code; otherwise the clipboard is never read.
        if (!hasFocus || !acc.waitingForCode()) return;
        // Any clipboard failure is swallowed, because this auto-submit is only a shortcut beside
        // the paste box.
        try {
            ClipData clip = getSystemService(ClipboardManager.class).getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return;
            // Only the first clip item is checked. findCode returns null when the text holds no
            // usable code, and then nothing is submitted.
            String code = acc.findCode(clip.getItemAt(0).coerceToText(this));
            if (code != null) acc.submit(code);
        } catch (Exception ignored) {}
    }

    /**
     * Call order inside each case is visual order: header and notes stack in body, then primary
     * and secondary buttons stack in bottom.
     */
    private void render() {
        body.removeAllViews();
        bottom.removeAllViews();
        switch (acc.step) {
            case CHECKING:
                header(R.drawable.ms_terminal, terminalName(), "Verificando…", false);
                spinnerRow();
                break;

            // The texts branch three ways: claude, opencode, and otherwise the Codex wording.
            case NEED_INSTALL:
                header(R.drawable.ms_terminal,
                        acc.opencode() ? "Instalar Terminal HASi" : "Instalar " + acc.name(),
                        acc.claude()
                                ? "Roda o Claude Code dentro do HASi na sua assinatura do Claude."
                                : acc.opencode()
                                    ? "Roda o HASi em um terminal privado dentro do seu aparelho. Acesse modelos gratuitos, quando disponíveis, ou conecte o provedor de IA que preferir."
                                    : "Roda o Codex dentro do HASi no seu plano do ChatGPT.", false);
                note(acc.claude()
                        ? "Baixa cerca de 235 MB uma vez: o Linux do HASi e o Claude Code da Anthropic. Use Wi-Fi se puder."
                        : acc.opencode()
                            ? "Baixa cerca de 230 MB uma única vez: o Linux do HASi e as ferramentas necessárias para rodar seus modelos. Use Wi-Fi se puder."
                            : "Baixa cerca de 150 MB uma vez: o Linux do HASi, o Node.js e o Codex da OpenAI. Use Wi-Fi se puder.");
                // The negated check gives the same split as the header title: opencode is labelled
                // with the terminal name, while other agents get "Instalar" plus their name.
                primary(!acc.opencode() ? "Instalar " + acc.name() : "Instalar Terminal HASi", v -> acc.install(this));
                break;

            case INSTALLING:
                // updating is checked first, so an update shows "Atualizando" for any agent.
                header(R.drawable.ms_terminal,
                        acc.updating ? "Atualizando"
                                : acc.opencode() ? "Instalando Terminal HASi" : "Instalando",
                        installDetail(), false);
                spinnerRow();
                note("Isso leva alguns minutos. Você pode sair desta tela; continua rodando.");
                break;

            case SIGNED_OUT:
                // opencode has no sign-in page in this state and shows the same ready screen as in
                // SIGNED_IN, with its Google connect option.
                if (acc.opencode()) { openCodeReady(); break; }
                header(R.drawable.ms_shield_person,
                        acc.claude() ? "Entrar no Claude" : "Entrar no ChatGPT",
                        (acc.claude() ? "Use sua conta Claude (Pro ou Max)."
                                      : "Use sua conta ChatGPT (Plus, Pro ou Business).")
                                + " O navegador abre; aprove lá e o HASi volta sozinho.", false);
                primary(acc.claude() ? "Entrar com o Claude" : "Entrar com o ChatGPT",
                        v -> acc.startLogin(this));
                secondary(acc.claude() ? "Entrar em outro aparelho" : "Entrar com um código", v -> {
                    // Expand the paste box and start the login for another device.
                    pasteOpen = true;
                    // pasteOpen is set before the login starts, so the Claude paste box is already
                    // expanded the next time the screen renders. Passing true selects the
                    // other-device login.
                    acc.startLogin(this, true);
                });
                // Starts a new instance of this activity for the opencode agent instead of
                // switching acc in place.
                secondary("Usar uma chave API no Terminal HASi",
                        v -> startActivity(new Intent(this, SignInActivity.class)
                                .putExtra("agent", "opencode")));
                break;

            case WAITING_BROWSER:
                // No URL yet: the login is still starting.
                if (acc.url == null) {
                    header(R.drawable.ms_shield_person, "Entrar", "Iniciando login…", false);
                    spinnerRow();
                } else if (acc.remote) {
                    remoteSignIn();
                } else {
                    // Called on every render in this state, but it opens the browser only when the
                    // URL differs from the last one opened.
                    openBrowserOnce();
                    header(R.drawable.ms_shield_person,
                            "Aprove no navegador",
                            acc.claude()
                                    ? "Toque em Autorizar na página do Claude. O HASi pega o código e volta sozinho."
                                    : acc.opencode()
                                        ? "Entre com o Google para conectar sua conta. O HASi volta sozinho."
                                        : "Entre e autorize o Codex. Depois volte ao HASi; ele conclui sozinho.", false);
                    // Clearing openedUrl defeats the once-per-URL guard, so the same page opens
                    // again.
                    primary("Abrir a página de login de novo", v -> { openedUrl = null; openBrowserOnce(); });
                    // Only Claude gets the paste box.
                    if (acc.claude()) pasteBox();
                    secondary("Cancelar", v -> acc.cancelLogin());
                }
                break;

            case FINISHING:
                header(R.drawable.ms_shield_person, "Entrando", "Concluindo o login…", false);
                spinnerRow();
                break;

            case SIGNED_IN:
                if (acc.opencode()) { openCodeReady(); break; }
                // The email is preferred over the generic ready text, and the plan is appended
                // after a middle dot only when it is non-empty. For example, plan "Pro" with no
                // email gives "<name> está pronto. · Pro".
                header(R.drawable.ms_check, "Conectado",
                        (acc.email.isEmpty() ? acc.name() + " está pronto." : acc.email)
                                + (acc.plan.isEmpty() ? "" : " · " + acc.plan), true);
                versionNote();
                primary("Concluído", v -> finish());
                updateButton();
                // Logout runs only after the user confirms in the sheet.
                secondary("Sair da conta", v -> Ui.confirmSheet(this,
                        "Sair da conta do " + acc.name() + "?",
                        acc.name() + " no HASi para de funcionar até você entrar de novo.",
                        "Sair da conta", true, () -> acc.logout(this)));
                break;

            case ERROR:
                header(R.drawable.ms_error, "Algo deu errado", acc.detail, false);
                // Sets CHECKING locally and renders at once, so the spinner replaces the error
                // while refresh runs.
                primary("Tentar de novo", v -> { acc.step = Account.Step.CHECKING; acc.refresh(this); render(); });
                break;
        }
    }

    /**
     * Plan text drives both the detail line and whether a Google connection is treated as present.
     */
    private void openCodeReady() {
        // An empty plan or the exact label "modelos grátis" counts as free models only. Any other
        // plan is shown as a connected provider.
        boolean freeModels = acc.plan.isEmpty() || "modelos grátis".equals(acc.plan);
        // A Google connection is inferred when the plan contains "opencode" in any case.
        // Locale.ROOT keeps the lowercasing independent of the device language.
        boolean googleReady = acc.plan.toLowerCase(Locale.ROOT).contains("opencode");
        header(R.drawable.ms_check, "Terminal HASi pronto",
                freeModels ? "Acesso aos modelos gratuitos, se disponíveis, sujeito aos limites do provedor."
                        : "Provedor conectado: " + acc.plan + ". Os modelos gratuitos disponíveis continuam acessíveis.",
                true);
        note(googleReady
                ? "Sua conta está conectada. Os modelos disponíveis continuam acessíveis no HASi."
                : "Conecte sua conta com Google para usar os modelos disponíveis e manter sua configuração isolada neste aparelho.");
        versionNote();
        // When Google is connected the user just closes the screen; otherwise the primary action
        // starts the Google login.
        if (googleReady) primary("Concluído", v -> finish());
        else primary("Conectar com Google", v -> acc.startLogin(this));
        updateButton();
        secondary("Gerenciar provedores", v -> startActivity(
                new Intent(this, ProviderManagementActivity.class).putExtra("scope", acc.agent)));
        // One button with two meanings. When Google is connected it opens the terminal running the
        // auth login command for another provider; otherwise it closes the screen.
        secondary(googleReady ? "Conectar outro provedor" : "Usar depois", v -> {
            if (googleReady) {
                startActivity(new Intent(this, TerminalActivity.class)
                        .putExtra("run", acc.opencode2
                                ? "opencode auth login --standalone" : "opencode auth login"));
            } else finish();
        });
    }

    private void versionNote() {
        // A non-empty updateNote replaces the version line entirely. With neither value set, no
        // note is added.
        if (!acc.updateNote.isEmpty()) {
            note(acc.updateNote);
        } else if (!acc.version.isEmpty()) {
            // For example, version "1.2" gives "Terminal HASi 1.2." for opencode. When
            // oldOpencode() is true, the update sentence takes the place of the final period.
            note(terminalName() + " " + acc.version + (acc.oldOpencode()
                    ? ". Há uma atualização disponível. Seus provedores conectados são mantidos." : "."));
        }
    }

    private void updateButton() {
        // Only the label depends on oldOpencode(); the action always calls acc.update.
        secondary(acc.oldOpencode() ? "Atualizar Terminal HASi" : "Verificar atualizações",
                v -> acc.update(this));
    }

    private String terminalName() {
        return acc.opencode() ? "Terminal HASi" : acc.name();
    }

    private String installDetail() {
        // Rewrites the provider name in Account's progress text to the app's terminal name, for
        // opencode only.
        return acc.opencode() ? acc.detail.replace("OpenCode", "Terminal HASi") : acc.detail;
    }

    /** Sign-in on another device: the URL to share and, outside Claude, the code to type. */
    private void remoteSignIn() {
        // The URL is captured once, so the copy, share and open buttons use the link that is on
        // screen even if acc.url changes before a tap.
        String url = acc.url;
        if (acc.claude()) {
            header(R.drawable.ms_shield_person, "Entrar em outro aparelho",
                    "Abra este link em qualquer aparelho e aprove. Depois copie o código que a página mostra e cole abaixo.", false);
        } else {
            header(R.drawable.ms_shield_person, "Digite este código",
                    "Em qualquer aparelho, abra o link abaixo, entre no ChatGPT e digite o código. O HASi conclui sozinho.", false);
            // userCode can still be null, and an ellipsis stands in until it is set.
            TextView code = Ui.monoText(this, acc.userCode == null ? "…" : acc.userCode, 34, Ui.TEXT);
            code.setTypeface(Ui.mono(this, 600));
            code.setLetterSpacing(0.08f);
            code.setTextIsSelectable(true);
            code.setGravity(Gravity.CENTER);
            code.setPadding(Ui.dp(this, 12), Ui.dp(this, 18), Ui.dp(this, 12), Ui.dp(this, 18));
            code.setBackground(Ui.rounded(this, Ui.CARD, 16));
            LinearLayout.LayoutParams cp = Ui.full();
            cp.topMargin = Ui.dp(this, 20);
            body.addView(code, cp);
            Button copyCode = Ui.button(this, "Copiar código", false);
            // Reads acc.userCode at tap time. copy() ignores null, so a tap before the code exists
            // does nothing.
            copyCode.setOnClickListener(v -> copy(acc.userCode, "Código copiado"));
            LinearLayout.LayoutParams ccp = Ui.wrap();
            ccp.topMargin = Ui.dp(this, 8);
            body.addView(copyCode, ccp);
            TextView expiry = Ui.text(this, "O código vale por 15 minutos.", 13, Ui.MUTED);
            expiry.setPadding(0, Ui.dp(this, 6), 0, 0);
            body.addView(expiry);
        }

        TextView link = Ui.monoText(this, url, 13, Ui.ACCENT_TEXT);
        link.setTextIsSelectable(true);
        // Claude links get one extra line before they are ellipsized. The full text stays
        // selectable, and the copy button copies all of it.
        link.setMaxLines(acc.claude() ? 3 : 2);
        link.setEllipsize(TextUtils.TruncateAt.END);
        link.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        link.setBackground(Ui.outlined(this, Ui.BG, 12, Ui.OUTLINE, 1));
        LinearLayout.LayoutParams lp = Ui.full();
        lp.topMargin = Ui.dp(this, 20);
        body.addView(link, lp);

        LinearLayout actions = Ui.row(this);
        Button copy = Ui.button(this, "Copiar link", false);
        copy.setOnClickListener(v -> copy(url, "Link copiado"));
        actions.addView(copy, Ui.wrap());
        Button share = Ui.button(this, "Compartilhar", false);
        // A chooser with a null title lets the user send the link through any app that accepts
        // plain text.
        share.setOnClickListener(v -> startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, url), null)));
        LinearLayout.LayoutParams shp = Ui.wrap();
        shp.leftMargin = Ui.dp(this, 8);
        actions.addView(share, shp);
        Button open = Ui.button(this, "Abrir aqui", false);
        // ACTION_VIEW throws when no activity can handle the URL. That case is reported as a toast
        // instead of crashing.
        open.setOnClickListener(v -> { try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) { Toast.makeText(this, "Nenhum navegador encontrado.", Toast.LENGTH_SHORT).show(); } });
        LinearLayout.LayoutParams olp = Ui.wrap();
        olp.leftMargin = Ui.dp(this, 8);
        actions.addView(open, olp);
        LinearLayout.LayoutParams alp = Ui.full();
        alp.topMargin = Ui.dp(this, 10);
        body.addView(actions, alp);

        // Only the Claude remote flow ends with a code pasted back here. The other flow finishes
        // once the code is typed on the other device.
        if (acc.claude()) pasteBox();
        secondary("Cancelar", v -> acc.cancelLogin());
    }

    private void copy(String text, String toast) {
        // Null is ignored, so copy buttons do nothing until their value exists.
        if (text == null) return;
        getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("Sign-in", text));
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the provider's page once per URL. Reopening on every render would
     * stack a browser tab each time the screen rebuilds.
     */
    private void openBrowserOnce() {
        String url = acc.url;
        // Returns early for a null URL or one already opened. openedUrl is set before the open
        // attempt, so a failed open is not retried by the next render.
        if (url == null || url.equals(openedUrl)) return;
        openedUrl = url;
        // Let the service watch for the login code while the browser is open.
        HasiService svc = HasiService.get();
        // get() may return null when the service is not running, and then no watch is started.
        if (svc != null) svc.watchForLoginCode();
        // open() returns false when no browser could be launched for the page.
        if (!ExternalAuthBrowser.open(this, url))
            Toast.makeText(this, "Nenhum navegador encontrado para abrir a página de login.",
                    Toast.LENGTH_LONG).show();
    }

    /** Collapsible fallback for pasting the code shown on Claude's page. */
    private void pasteBox() {
        LinearLayout box = Ui.column(this);
        LinearLayout head = Ui.row(this);
        head.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        head.setBackgroundResource(Ui.ripple(this, false));
        TextView title = Ui.title(this, "Colar o código em vez disso", 14);
        title.setTextColor(Ui.ACCENT_TEXT);
        head.addView(title, Ui.weight1());
        head.addView(Ui.icon(this, pasteOpen ? R.drawable.ms_expand_less
                : R.drawable.ms_expand_more, Ui.ACCENT_TEXT, 20));
        // Toggling flips the flag and rebuilds the whole screen, which recreates the box in its
        // new state. Text typed in the field is not carried into the new EditText.
        head.setOnClickListener(v -> { pasteOpen = !pasteOpen; render(); });
        box.addView(head, Ui.full());

        if (pasteOpen) {
            box.addView(Ui.text(this,
                    "Se o HASi não voltar sozinho: toque em Copiar Código na página do Claude e cole aqui.",
                    14, Ui.MUTED));

            LinearLayout input = Ui.row(this);
            input.setPadding(0, Ui.dp(this, 10), 0, 0);
            EditText code = new EditText(this);
            code.setHint("código");
            code.setHintTextColor(Ui.MUTED);
            code.setTextColor(Ui.TEXT);
            code.setTypeface(Ui.mono(this, 400));
            code.setTextSize(14);
            code.setSingleLine(true);
            code.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            code.setBackground(Ui.outlined(this, Ui.BG, 12, Ui.OUTLINE, 1));
            input.addView(code, Ui.weight1());
            Button use = Ui.button(this, "Usar", true);
            // The fixed 44dp height matches the input row.
            LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 44));
            up.leftMargin = Ui.dp(this, 8);
            input.addView(use, up);
            // The text is passed as typed, with no trimming here. What counts as valid is decided
            // by submit.
            use.setOnClickListener(v -> {
                // submit() fails when no login is in progress.
                if (!acc.submit(code.getText().toString()))
                    Toast.makeText(this, "Inicie o login de novo primeiro.",
                            Toast.LENGTH_SHORT).show();
            });
            box.addView(input, Ui.full());
        }

        LinearLayout.LayoutParams lp = Ui.full();
        lp.topMargin = Ui.dp(this, 18);
        body.addView(box, lp);
    }

    // --- shared pieces ---

    private void header(int icon, String title, String detail, boolean ok) {
        FrameLayout badge = new FrameLayout(this);
        // The badge pairs a tinted OK colour with a green icon for success states, and the soft
        // accent with accent icons for the rest.
        badge.setBackground(Ui.oval(ok ? Theme.withAlpha(Ui.OK, 46) : Ui.ACCENT_SOFT));
        badge.addView(Ui.icon(this, icon, ok ? Ui.OK : Ui.ACCENT_TEXT, 28),
                new FrameLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28), Gravity.CENTER));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56));
        bp.topMargin = Ui.dp(this, 8);
        body.addView(badge, bp);

        TextView h = Ui.title(this, title, 26);
        h.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 6));
        body.addView(h);

        // In the ERROR state this detail is the raw acc.detail text.
        body.addView(Ui.text(this, detail, 16, Ui.MUTED));
    }

    private void spinnerRow() {
        // The spinner sits in its own row with a top gap, under the header text.
        LinearLayout r = Ui.row(this);
        r.setPadding(0, Ui.dp(this, 20), 0, 0);
        r.addView(Ui.spinner(this, 22));
        body.addView(r, Ui.full());
    }

    private void note(String s) {
        TextView t = Ui.text(this, s, 14, Ui.MUTED);
        LinearLayout.LayoutParams lp = Ui.full();
        lp.topMargin = Ui.dp(this, 14);
        body.addView(t, lp);
    }

    /**
     * Primary buttons use the filled style, and each one added stacks above any secondary buttons
     * added after it.
     */
    private void primary(String label, View.OnClickListener click) {
        Button b = Ui.button(this, label, true);
        b.setOnClickListener(click);
        // Every bottom button spans the full width at 52dp high.
        bottom.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52)));
    }

    private void secondary(String label, View.OnClickListener click) {
        Button b = Ui.button(this, label, false);
        // A ripple background and plain text colour make these read as text buttons beneath the
        // primary one. The 4dp top margin spaces them apart.
        b.setBackgroundResource(Ui.ripple(this, false));
        b.setTextColor(Ui.TEXT);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52));
        lp.topMargin = Ui.dp(this, 4);
        bottom.addView(b, lp);
    }
}

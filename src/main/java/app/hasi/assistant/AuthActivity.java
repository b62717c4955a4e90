/*
 * Shows a sign-in or registration form, built in code and rebuilt whenever the user switches
 * between the two modes. The submit step checks for an empty e-mail or password, then calls the
 * control plane on a background thread. On success it stores the tokens and e-mail, queues a cloud
 * sync and closes the screen. On failure it re-enables the button and shows the error message on
 * the UI thread. The fields are recreated by render, and submit reads whichever ones are current.
 */
package app.hasi.assistant;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Signs in to the HASi account (extra "mode": "login" or "register"). The tokens go into AuthStore
 * and a cloud sync is queued, so the account's state follows the phone; the server's own message
 * is shown when it refuses.
 */
public final class AuthActivity extends Screen {
    /**
     * Starts from the "mode" extra and is flipped by the switch button. It chooses the title and
     * labels, and whether a name field exists.
     */
    private boolean register;
    private LinearLayout form;
    private EditText name, email, password;
    private TextView error;
    private Button submit;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Any other value, or no extra at all, opens the login form.
        register = "register".equals(getIntent().getStringExtra("mode"));
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.setFitsSystemWindows(true);
        LinearLayout header = Ui.row(this);
        header.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 4));
        ImageButton back = Ui.iconButton(this, R.drawable.ms_arrow_back, "Voltar", Ui.ACCENT_TEXT);
        back.setOnClickListener(v -> finish());
        header.addView(back);
        root.addView(header, Ui.full());
        ScrollView scroll = new ScrollView(this);
        form = Ui.column(this);
        form.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 32));
        scroll.addView(form, Ui.full());
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        render();
    }

    /** Rebuilds the form for the current mode; what was typed in e-mail and password is kept. */
    private void render() {
        // On the first render the fields are still null, so both start empty. On later renders the
        // typed e-mail and password carry over, but the name starts blank again.
        String typedEmail = email == null ? "" : email.getText().toString();
        String typedPassword = password == null ? "" : password.getText().toString();
        form.removeAllViews();
        form.addView(Ui.title(this, register ? "Criar conta HASi" : "Entrar na conta HASi", 24), Ui.full());
        TextView hint = Ui.text(this, "A conta guarda seus agentes, habilidades e memórias e liga o celular ao HASi Desktop.", 14, Ui.MUTED);
        hint.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 10));
        form.addView(hint, Ui.full());
        // The name field exists only in register mode. Submit treats a null name as the choice of
        // login over register.
        name = register ? field("Seu nome", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "") : null;
        email = field("E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, typedEmail);
        password = field("Senha", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, typedPassword);
        error = Ui.text(this, "", 13, Ui.ERR);
        error.setVisibility(View.GONE);
        form.addView(error, gap(10));
        submit = Ui.button(this, register ? "Criar conta" : "Entrar", true);
        submit.setOnClickListener(v -> submit());
        form.addView(submit, gap(14));
        Button other = Ui.button(this, register ? "Já tenho conta" : "Criar uma conta", false);
        other.setOnClickListener(v -> { register = !register; render(); });
        form.addView(other, gap(8));
    }

    private EditText field(String hint, int type, String value) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        e.setSingleLine(true);
        e.setInputType(type);
        e.setTextColor(Ui.TEXT);
        e.setHintTextColor(Ui.MUTED);
        e.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        e.setBackground(Ui.outlined(this, Ui.CARD, 12, Ui.OUTLINE, 1));
        // Each field adds itself to the form, so the order of these calls is the order on screen.
        form.addView(e, gap(10));
        return e;
    }

    private void submit() {
        String mail = email.getText().toString().trim();
        String secret = password.getText().toString();
        String display = name == null ? null : name.getText().toString().trim();
        // The password is not trimmed, so a password of only spaces passes this check.
        if (mail.isEmpty() || secret.isEmpty()) { showError("Informe o e-mail e a senha."); return; }
        // Disabled while the request runs so a second tap can't send again. Only the failure path
        // enables it again, since success closes the screen.
        submit.setEnabled(false);
        error.setVisibility(View.GONE);
        new Thread(() -> {
            try {
                ControlPlaneClient client = new ControlPlaneClient(this);
                ControlPlaneClient.Tokens tokens = display == null ? client.login(mail, secret) : client.register(display, mail, secret);
                AuthStore.save(this, tokens.accessToken, tokens.refreshToken);
                // The server's copy of the e-mail wins; the typed one covers a reply without "user".
                AuthStore.setEmail(this, tokens.email.isEmpty() ? mail : tokens.email);
                CloudSyncManager.enqueue(this);
                runOnUiThread(this::finish);
            } catch (Exception e) {
                // An exception without a message gets a generic connection hint instead of a blank
                // error.
                String message = e.getMessage() == null ? "Não foi possível entrar. Verifique a conexão." : e.getMessage();
                runOnUiThread(() -> { submit.setEnabled(true); showError(message); });
            }
        }, "hasi-auth").start();
    }

    private void showError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    private LinearLayout.LayoutParams gap(int dp) {
        // For example, gap(10) gives full-width parameters with a 10 dp top margin above the view.
        LinearLayout.LayoutParams p = Ui.full();
        p.topMargin = Ui.dp(this, dp);
        return p;
    }
}

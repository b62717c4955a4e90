package app.hasi.assistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * One agent's state as {@link SignInActivity} shows it: is its CLI installed in the app's Linux,
 * is it signed in, and the install, update and sign-in flows that move it between steps. One
 * shared instance per agent, so a flow keeps running when the screen is left. Listeners hear of
 * every change on the main thread.
 */
final class Account {
    enum Step { CHECKING, NEED_INSTALL, INSTALLING, SIGNED_OUT, WAITING_BROWSER, FINISHING, SIGNED_IN, ERROR }

    interface Listener { void onAccountChanged(); }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Pattern VERSION = Pattern.compile("\\d+\\.\\d+(\\.\\d+)*");
    private static final Pattern URL = Pattern.compile("https?://[^\\s\\u001b]+");
    /** Claude's page shows its code as CODE#STATE. */
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9_-]{8,}#[A-Za-z0-9_-]{8,}");
    /** A device code as the device page asks for it, such as ABCD-1234. */
    private static final Pattern USER_CODE = Pattern.compile("\\b[A-Z0-9]{4}-[A-Z0-9]{4,5}\\b");

    final String agent;
    volatile Step step = Step.CHECKING;
    /** The sign-in page, once the login printed it. */
    volatile String url;
    /** The code to type on another device (device login), once shown. */
    volatile String userCode;
    /** The login is for another device. */
    volatile boolean remote;
    /** INSTALLING is an update. */
    volatile boolean updating;
    /** The installed OpenCode is 2.x, whose logins run with --standalone. */
    volatile boolean opencode2;
    volatile String detail = "", email = "", plan = "", updateNote = "", version = "";

    private Context app;
    private TermSession login;
    private OpenCodeDeviceLogin deviceLogin;

    private Account(String agent) { this.agent = agent; }

    /** The account of an agent id; anything but claude and codex is the terminal agent. */
    static synchronized Account of(String agent) {
        String id = "claude".equals(agent) || "codex".equals(agent) ? agent : "opencode";
        Account a = accounts.get(id);
        if (a == null) accounts.put(id, a = new Account(id));
        return a;
    }

    static String nameOf(String provider) {
        return "claude".equals(provider) ? "Claude Code" : "codex".equals(provider) ? "Codex" : "Terminal HASi";
    }

    static void addListener(Listener l) { listeners.add(l); }

    static void removeListener(Listener l) { listeners.remove(l); }

    boolean claude() { return agent.equals("claude"); }

    boolean opencode() { return agent.equals("opencode"); }

    /** The engine's own name; the screens say "Terminal HASi" for OpenCode themselves. */
    String name() { return opencode() ? "OpenCode" : nameOf(agent); }

    /** An OpenCode older than 2.x is installed: an update is offered, keeping the providers. */
    boolean oldOpencode() { return opencode() && !version.isEmpty() && !opencode2; }

    private String cli() { return opencode() ? "opencode" : agent; }

    /** The npm package of the agent's CLI. */
    private String pkg() {
        return claude() ? "@anthropic-ai/claude-code" : opencode() ? "opencode-ai" : "@openai/codex";
    }

    private void changed() {
        main.post(() -> { for (Listener l : listeners) l.onAccountChanged(); });
    }

    private void fail(String why) {
        step = Step.ERROR;
        updating = false;
        detail = why;
        changed();
    }

    private void work(String name, Runnable r) {
        new Thread(r, "account-" + agent + "-" + name).start();
    }

    // ── Install side ───────────────────────────────────────────────────

    /** Reads the settled state again: installed, version, signed in. In-progress steps win over
     *  a refresh that ends after they started. */
    void refresh(Context ctx) {
        app = ctx.getApplicationContext();
        work("refresh", () -> {
            Step s = null;
            String why = null;
            try { s = settled(); }
            catch (Exception e) { why = reason(e); }
            Step now = step;
            if (now == Step.INSTALLING || now == Step.WAITING_BROWSER || now == Step.FINISHING) return;
            if (s == null) { fail(why); return; }
            step = s;
            changed();
        });
    }

    /** On a worker thread: NEED_INSTALL, SIGNED_OUT or SIGNED_IN, with version, email and plan. */
    private Step settled() throws Exception {
        if (!Linux.installed(app)) { version = ""; return Step.NEED_INSTALL; }
        String out = Linux.exec(app, "command -v " + cli() + " >/dev/null && " + cli() + " --version", 60);
        Matcher m = VERSION.matcher(out);
        if (!m.find()) { version = ""; return Step.NEED_INSTALL; }
        version = m.group();
        opencode2 = opencode() && Integer.parseInt(version.split("\\.")[0]) >= 2;
        email = "";
        plan = "";
        if (!SetupState.signedIn(app, agent)) return Step.SIGNED_OUT;
        JSONObject creds;
        try {
            creds = new JSONObject(new String(Files.readAllBytes(
                    SetupState.credentials(app, agent).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return Step.SIGNED_IN;                  // a login the CLI keeps in its own format
        }
        if (opencode()) {
            // The providers the terminal agent holds keys for.
            StringBuilder names = new StringBuilder();
            for (Iterator<String> k = creds.keys(); k.hasNext(); )
                names.append(names.length() > 0 ? ", " : "").append(providerName(k.next()));
            plan = names.toString();
        } else {
            email = creds.optString("email");
            plan = creds.optString("plan");
        }
        return Step.SIGNED_IN;
    }

    static String providerName(String id) {
        return "opencode".equals(id) ? "OpenCode (Google)" : id.isEmpty() ? id
                : Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }

    /** Linux first when missing, then the agent's CLI; failures end in ERROR with the reason. */
    void install(Context ctx) {
        if (step == Step.INSTALLING) return;                    // a second tap while it runs
        app = ctx.getApplicationContext();
        updating = false;
        updateNote = "";
        step = Step.INSTALLING;
        detail = "Preparando…";
        changed();
        work("install", () -> {
            try {
                if (!Linux.installed(app)) {
                    try { Linux.install(app, d -> { detail = d; changed(); }); }
                    catch (Exception e) { throw new Exception("Não foi possível instalar o Linux do HASi: " + reason(e)); }
                }
                detail = "Instalando o " + name() + "…";
                changed();
                String out = Linux.exec(app, "set -e; command -v npm >/dev/null || apk add -q npm; "
                        + "npm install -g " + pkg(), 1800);
                Step s = settled();
                if (s == Step.NEED_INSTALL)
                    throw new Exception("A instalação do " + name() + " falhou: " + tail(out));
                step = s;
                changed();
            } catch (Exception e) {
                fail(reason(e));
            }
        });
    }

    /** Installs the latest version of the agent's CLI; updateNote tells what changed. */
    void update(Context ctx) {
        if (step == Step.INSTALLING) return;
        app = ctx.getApplicationContext();
        String before = version;
        updating = true;
        step = Step.INSTALLING;
        detail = "Procurando a versão mais recente do " + name() + "…";
        changed();
        work("update", () -> {
            try {
                String out = Linux.exec(app, "npm install -g " + pkg() + "@latest", 1800);
                Step s = settled();
                if (s == Step.NEED_INSTALL)
                    throw new Exception("A atualização do " + name() + " falhou: " + tail(out));
                String shown = opencode() ? "Terminal HASi" : name();
                updateNote = version.equals(before) ? shown + " " + version + " já é a versão mais recente."
                        : shown + " atualizado para a versão " + version + ".";
                updating = false;
                step = s;
                changed();
            } catch (Exception e) {
                fail(reason(e));
            }
        });
    }

    // ── Sign-in side ───────────────────────────────────────────────────

    void startLogin(Activity a) { startLogin(a, false); }

    /**
     * Runs the CLI's login in a hidden terminal and shows what it prints: the page (url), and for
     * a device login the code to type there (userCode). It ends when the CLI exits: signed in, or
     * ERROR with what the CLI said (a refused code, for one). The terminal agent signs in through
     * {@link OpenCodeDeviceLogin}.
     */
    void startLogin(Activity a, boolean remote) {
        app = a.getApplicationContext();
        stopLogin();
        this.remote = remote;
        url = null;
        userCode = null;
        step = Step.WAITING_BROWSER;
        changed();
        if (opencode()) {
            OpenCodeDeviceLogin[] self = new OpenCodeDeviceLogin[1];
            self[0] = deviceLogin = new OpenCodeDeviceLogin(app, new OpenCodeDeviceLogin.Listener() {
                @Override public void onUrl(String u) { if (deviceLogin == self[0]) { url = u; changed(); } }
                @Override public void onComplete() {
                    if (deviceLogin != self[0]) return;
                    deviceLogin = null;
                    // Closes the internal browser if the page was opened there.
                    app.sendBroadcast(new Intent("app.hasi.assistant.OPENCODE_AUTH_COMPLETE")
                            .setPackage(app.getPackageName()));
                    signedInNow();
                }
                @Override public void onError(String m) { if (deviceLogin == self[0]) { deviceLogin = null; fail(m); } }
            });
            deviceLogin.start();
            return;
        }
        String cmd = claude() ? "claude auth login" : remote ? "codex login --device-auth" : "codex login";
        work("login", () -> {
            try {
                TermSession s = TermSession.startHidden(app, 30, 100, "cd /root && exec " + cmd);
                main.post(() -> {
                    if (step != Step.WAITING_BROWSER || login != null) { s.finish(); return; }
                    login = s;
                    s.setListener(new TermSession.Listener() {
                        @Override public void onScreenChanged() { inspect(s); }
                        @Override public void onTitleChanged(String title) {}
                        @Override public void onExited(int code) { ended(s, code); }
                        @Override public void onBell() {}
                    });
                    // Output, or the end, may have come before the listener.
                    inspect(s);
                    if (s.exited) ended(s, s.exitCode);
                });
            } catch (Exception e) {
                fail("Não foi possível iniciar o login: " + reason(e));
            }
        });
    }

    /** On the main thread: the page and the device code, once the login printed them. */
    private void inspect(TermSession s) {
        if (login != s) return;
        String text = s.transcript().replaceAll("\\u001B\\[[0-9;?]*[ -/]*[@-~]", "");
        boolean news = false;
        Matcher m = URL.matcher(text);
        // The page to open, not the login's own local server (codex: http://localhost:1455).
        while (url == null && m.find())
            if (!m.group().startsWith("http://localhost")) { url = m.group(); news = true; }
        Matcher c = USER_CODE.matcher(text);
        if (remote && !claude() && userCode == null && c.find()) { userCode = c.group(); news = true; }
        if (news) changed();
    }

    private void ended(TermSession s, int code) {
        if (login != s) return;
        login = null;
        if (code == 0) { signedInNow(); return; }
        String said = tail(s.emulator.screenText());
        fail(claude() ? "O Claude Code recusou o código: " + said : "O login não foi concluído: " + said);
    }

    private void signedInNow() {
        step = Step.FINISHING;
        changed();
        work("signed-in", () -> {
            try { step = settled(); changed(); }
            catch (Exception e) { fail(reason(e)); }
        });
    }

    /** A code can be pasted while Claude's login waits for one. */
    boolean waitingForCode() {
        TermSession s = login;
        return claude() && step == Step.WAITING_BROWSER && s != null && !s.exited;
    }

    /** The CODE#STATE code in a text (a clipboard, a pasted box), or null when it has none. */
    String findCode(CharSequence text) {
        if (text == null) return null;
        Matcher m = CODE.matcher(text);
        return m.find() ? m.group() : null;
    }

    /** Hands a pasted code to the running login; false when no login runs. */
    boolean submit(String code) {
        TermSession s = login;
        if (s == null || s.exited) return false;
        s.write(code.trim() + "\r");
        step = Step.FINISHING;
        changed();
        return true;
    }

    void cancelLogin() {
        stopLogin();
        step = Step.CHECKING;
        changed();
        if (app != null) refresh(app);
    }

    private void stopLogin() {
        TermSession s = login;
        login = null;
        if (s != null) s.finish();
        OpenCodeDeviceLogin d = deviceLogin;
        deviceLogin = null;
        if (d != null) d.cancel();
    }

    void logout(Context ctx) {
        app = ctx.getApplicationContext();
        step = Step.CHECKING;
        changed();
        work("logout", () -> {
            try {
                Linux.exec(app, claude() ? "claude auth logout" : "codex logout", 60);
                step = settled();
                changed();
            } catch (Exception e) {
                fail(reason(e));
            }
        });
    }

    private static String reason(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /** The last lines of a command's output, for an error message. */
    private static String tail(String out) {
        String[] lines = out.trim().split("\n");
        StringBuilder b = new StringBuilder();
        for (int i = Math.max(0, lines.length - 3); i < lines.length; i++) b.append(lines[i].trim()).append(' ');
        return b.toString().trim();
    }
}

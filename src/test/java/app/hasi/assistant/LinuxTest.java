package app.hasi.assistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Linux, the agents' install and sign-in, and the terminal, against the stand-in rootfs. */
@RunWith(RobolectricTestRunner.class)
public class LinuxTest {
    /**
     * Created once per class in serve and stopped in stop, so every test downloads from the same
     * server.
     */
    private static HttpServer server;
    /**
     * When true, the handler closes the exchange without any response, so the client sees a failed
     * connection; volatile because the handler reads it on the server's own thread.
     */
    private static volatile boolean down;
    /** How much of the rootfs the stand-in sends before it drops the connection. */
    private static volatile int cut = Integer.MAX_VALUE;

    /** The control plane's rootfs download, on its port (another test run may hold it a while).
     *  The stand-in keeps the port while it is "down", so no other run answers for it. */
    @BeforeClass public static void serve() throws Exception {
        // The archive is built once, and every request is answered from these same bytes.
        byte[] rootfs = stubs.Rootfs.tarGz();
        // Retries the bind every 200 ms while server is still null. Once 60 s have passed, the
        // BindException is rethrown, so the class fails instead of waiting forever for the port.
        for (long end = System.currentTimeMillis() + 60_000; server == null; Thread.sleep(200)) {
            // A backlog of 0 lets the JDK choose its default queue length.
            try { server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8787), 0); }
            catch (BindException e) { if (System.currentTimeMillis() > end) throw e; }
        }
        // This path is the only one served, so any other URL gets the server's default not-found
        // answer.
        server.createContext("/linux/rootfs.tar.gz", x -> {
            if (down) { x.close(); return; }                // drops the connection unanswered
            // A cut download ends early (chunked, so the client sees the end at once).
            x.sendResponseHeaders(200, cut < rootfs.length ? 0 : rootfs.length);
            // Writes at most cut bytes; for example, cut = length / 2 sends only the first half.
            // An IOException from the client hanging up mid-write is swallowed so the handler
            // thread ends quietly.
            try (OutputStream out = x.getResponseBody()) { out.write(rootfs, 0, Math.min(cut, rootfs.length)); }
            catch (IOException ignored) {}
        });
        // Started only after the context is registered, so the first request already finds the
        // handler.
        server.start();
    }

    /**
     * A delay of 0 stops at once without waiting for exchanges still in flight.
     */
    @AfterClass public static void stop() { server.stop(0); }

    @After public void cleanUp() throws Exception {
        // Finishes each session left open, so terminal sessions from one test do not carry into
        // the next.
        for (TermSession s : TermSession.all) s.finish();
        // Resets the flag even when a test failed while it was set, so later installs can reach
        // the server.
        down = false;
    }

    /**
     * Installs Linux from the local server with a progress callback that ignores its value;
     * install throws IOException if the download fails, which fails the calling test.
     */
    private static Context installed() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Linux.install(ctx, d -> {});
        return ctx;
    }

    // ── Jobs ───────────────────────────────────────────────────────────

    @Test public void ajustesInstallsAnAgentAndRetriesAfterAFailure() throws Exception {
        // The server starts out down, so the first install attempt fails and the error screen and
        // its retry path are covered first.
        down = true;
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Tapping the agent's row in Ajustes starts SignInActivity with the agent id as the
        // "agent" extra.
        Screens.tap(Screens.root(setup), "Claude Code");
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals("claude", next.getStringExtra("agent"));
        // Built from the captured intent, so the sign-in screen gets exactly the extras that
        // Ajustes sent.
        SignInActivity sign = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
        until(sign, "Instalar Claude Code");
        tapButton(Screens.root(sign), "Instalar Claude Code");
        until(sign, "Algo deu errado");
        assertNotNull(Screens.find(Screens.root(sign), "sem conexão com o servidor do HASi"));

        // The server must be up again before the retry, or the second attempt would fail the same
        // way.
        down = false;
        tapButton(Screens.root(sign), "Tentar de novo");
        until(sign, "Instalar Claude Code");
        // A one-element array, because the lambda can set an element but cannot assign a local
        // variable.
        boolean[] shown = {false};
        // Runs on every Account change and records whether the "Instalando" step was ever on
        // screen; that step passes quickly, so checking only after the install would miss it.
        Account.Listener steps = () -> shown[0] |= Screens.find(Screens.root(sign), "Instalando") != null;
        Account.addListener(steps);
        tapButton(Screens.root(sign), "Instalar Claude Code");
        until(sign, "Entrar com o Claude");
        // Removed so the listener does not keep firing in later tests through the shared Account
        // registry.
        Account.removeListener(steps);
        assertTrue(shown[0]);
        // The version is read from the agent installed inside the rootfs.
        assertEquals("2.0.0", Account.of("claude").version);

        // The Terminal HASi finds Linux there and shows its version once installed.
        SignInActivity term = Robolectric.buildActivity(SignInActivity.class,
                new Intent().putExtra("agent", "opencode")).setup().get();
        // The "opencode" agent appears as Terminal HASi, and it installs into the Linux that the
        // claude install above already set up.
        until(term, "Instalar Terminal HASi");
        tapButton(Screens.root(term), "Instalar Terminal HASi");
        until(term, "Terminal HASi 2.0.0.");
        tapButton(Screens.root(term), "Verificar atualizações");
        until(term, "Terminal HASi 2.0.0 já é a versão mais recente.");

        // Back in Ajustes, each agent's row says what its own screen says.
        List<String> rows = Screens.texts(Screens.root(Robolectric.buildActivity(SetupActivity.class).setup().get()));
        // Screens.texts lists each row's label followed by its status, so indexOf + 1 reads the
        // status shown under that label.
        assertEquals("Pronto", rows.get(rows.indexOf("Terminal HASi") + 1));
        assertEquals("Instalado · falta entrar", rows.get(rows.indexOf("Claude Code") + 1));
    }

    @Test public void terminalRunsSessionsInTabs() throws Exception {
        // Linux is not installed yet, so the terminal shows a toast and sends the user to
        // SetupActivity.
        TerminalActivity early = Robolectric.buildActivity(TerminalActivity.class).setup().get();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Instale primeiro"));
        assertEquals(SetupActivity.class.getName(),
                shadowOf(early).getNextStartedActivity().getComponent().getClassName());

        Context ctx = installed();
        TerminalActivity t = Robolectric.buildActivity(TerminalActivity.class).setup().get();
        View root = Screens.root(t);
        // Lets the main looper start the first session, so that TermSession.current is set before
        // it is read.
        ShadowLooper.idleMainLooper();
        TermSession first = TermSession.current;
        TermView view = find(root, TermView.class);
        // Committed through the input connection as a keyboard would send it. The $((6*7)) is
        // shell arithmetic, so seeing "oi-42" proves a shell ran the line rather than just echoing
        // it. The cd /tmp changes the prompt to "/tmp #".
        view.onCreateInputConnection(new EditorInfo()).commitText("echo oi-$((6*7)); touch /root/nota; ls /root; cd /tmp\n", 1);
        screenHas(first, "oi-42\n");
        screenHas(first, "nota\n/tmp #");

        // Paste and the extra keys act on the shown session; zoom changes the text size.
        ctx.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "echo colado\n"));
        tapDesc(root, "Colar");
        screenHas(first, "colado\n/tmp #");                  // typed after the prompt, as a user does
        // Types "echo abc", then arms ctrl so the next key goes out as ctrl-U; ctrl is cleared
        // after one key, as the assertFalse below checks.
        view.type("echo abc");
        Screens.tap(root, "ctrl");
        view.type("u");                                      // ctrl-U drops the line typed so far
        assertFalse(view.ctrl);
        // \r acts as the Enter key.
        view.type("echo def\r");
        screenHas(first, "def\n");
        // The ctrl-U removed the echoed "abc", so it must not appear anywhere on the final screen.
        assertFalse(first.emulator.screenText().contains("abc"));
        float size = view.fontSize();
        tapDesc(root, "Menu");
        // The size option sits in the dialog that the Menu button opens.
        tapButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Larger text");
        assertTrue(view.fontSize() > size);

        tapDesc(root, "New session");
        assertEquals(2, TermSession.all.size());
        // The tab is found by the first session's label; its parent is the tab view whose long
        // click opens the dialog with Fechar.
        View tab = Screens.find(root, first.label());
        assertNotNull(first.label() + " in " + Screens.texts(root), tab);
        ((View) tab.getParent()).performLongClick();
        // Idles the looper so the dialog is showing before its button is looked up.
        ShadowLooper.idleMainLooper();
        tapButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Fechar");
        assertFalse(TermSession.all.contains(first));

        // With the first session closed, the remaining session becomes current.
        TermSession second = TermSession.current;
        // The shell exits with status 3, which the screen reports as "código 3".
        second.write("exit 3\r");
        until(t, "Sessão encerrada · código 3");
        // Reiniciar replaces the ended session with a fresh one, so current changes and the exit
        // banner goes away.
        tapButton(root, "Reiniciar");
        assertNotSame(second, TermSession.current);
        assertFalse(TermSession.current.exited);
        assertNull(Screens.find(root, "Sessão encerrada"));
    }

    @Test public void claudeSignsInWithAPastedCodeRefusesAWrongOneAndSignsOut() throws Exception {
        Context ctx = installed();
        // Installs the agent's npm package inside the rootfs, with a 60 s timeout on the command.
        Linux.exec(ctx, "apk add -q npm && npm install -g @anthropic-ai/claude-code", 60);
        SignInActivity sign = Robolectric.buildActivity(SignInActivity.class,
                new Intent().putExtra("agent", "claude")).setup().get();
        Account acc = Account.of("claude");
        // Returns false because no login process is running yet to receive the code.
        assertFalse(acc.submit("x#y"));                        // no login runs
        until(sign, "Entrar com o Claude");
        // Without a matching activity, the https VIEW intent would not resolve and the sign-in
        // could not open the login page.
        browser(ctx);                                          // it opens Claude's page
        tapButton(Screens.root(sign), "Entrar com o Claude");
        until(sign, "Aprove no navegador");
        // The started activity's data URL is the same as acc.url.
        assertEquals(acc.url, shadowOf(sign).getNextStartedActivity().getDataString());
        // Takes everything after "state=" (6 characters); for example,
        // ".../authorize?x=1&state=ab12" gives "ab12". This relies on state being the last
        // parameter.
        String state = acc.url.substring(acc.url.indexOf("state=") + 6);
        assertNull(acc.findCode("Copie o código da página"));
        // findCode returns null when the text holds no code, and otherwise returns only the
        // "code#state" token, without the surrounding words.
        assertEquals("wrongcode#" + state, acc.findCode("Código: wrongcode#" + state + " (copie)"));

        // Sends a code whose state does not match the login's, which the login refuses.
        paste(sign, "wrongcode#XXXXXXXXXXXX");
        until(sign, "Algo deu errado");
        assertEquals(Account.Step.ERROR, acc.step);
        assertNotNull(Screens.find(Screens.root(sign), "recusou o código"));

        tapButton(Screens.root(sign), "Tentar de novo");
        tapButton(Screens.root(until(sign, "Entrar com o Claude")), "Entrar com o Claude");
        until(sign, "Aprove no navegador");
        String url = acc.url;
        // Sends a code that carries the current login's state. The URL is read again because the
        // retry started a new login with a new state.
        paste(sign, "rightcode#" + url.substring(url.indexOf("state=") + 6));
        until(sign, "Conectado");
        assertTrue(SetupState.signedIn(ctx, "claude"));

        tapButton(Screens.root(sign), "Sair da conta");
        // The first tap asks for confirmation; the second tap hits the button with the same label
        // in the dialog.
        tapButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Sair da conta");
        until(sign, "Entrar com o Claude");
        assertFalse(SetupState.signedIn(ctx, "claude"));
    }

    @Test public void codexSignsInThroughTheBrowserOrWithADeviceCode() throws Exception {
        Context ctx = installed();
        Linux.exec(ctx, "apk add -q npm && npm install -g @openai/codex", 60);
        SignInActivity sign = Robolectric.buildActivity(SignInActivity.class,
                new Intent().putExtra("agent", "codex")).setup().get();
        browser(ctx);
        tapButton(Screens.root(until(sign, "Entrar com o ChatGPT")), "Entrar com o ChatGPT");
        until(sign, "Aprove no navegador");
        String page = shadowOf(sign).getNextStartedActivity().getDataString();
        assertTrue(page, page.startsWith("https://auth.openai.com/oauth/authorize?"));
        // The page sends the browser back to the login's own server, with the state it was given.
        String back = "GET /auth/callback?code=c0de&state=" + page.substring(page.indexOf("state=") + 6) + " HTTP/1.1\r\n\r\n";
        // Retries every 100 ms for up to 10 s, because the login's listener on port 1455 may not
        // be accepting connections yet.
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(100)) {
            try (Socket browserReturn = new Socket("127.0.0.1", 1455)) {
                browserReturn.getOutputStream().write(back.getBytes());
                break;
            } catch (IOException notYetListening) {
                if (System.currentTimeMillis() > end) throw notYetListening;
            }
        }
        until(sign, "Conectado");
        tapButton(Screens.root(sign), "Sair da conta");
        tapButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Sair da conta");

        // Signing out shows the sign-in choices again, and this time the device-code path is
        // taken.
        tapButton(Screens.root(until(sign, "Entrar com um código")), "Entrar com um código");
        until(sign, "Digite este código");
        Account acc = Account.of("codex");
        // The code is filled in by a background step, so the loop idles the looper until it is set
        // or 10 s pass.
        for (long end = System.currentTimeMillis() + 10_000; acc.userCode == null && System.currentTimeMillis() < end; Thread.sleep(50))
            ShadowLooper.idleMainLooper();
        until(sign, acc.userCode);
        assertNotNull(Screens.find(Screens.root(sign), "https://auth.openai.com/codex/device"));
        // The user types the code on the device page.
        Linux.exec(ctx, "mkdir -p /tmp/device-page && touch /tmp/device-page/" + acc.userCode, 10);
        until(sign, "Conectado");
    }

    /** The Terminal HASi installed after {@code more} (a shell command) ran, its sign-in screen
     *  waiting for the Google login's approval. */
    private static SignInActivity googleLogin(Context ctx, String more) throws Exception {
        // more is appended to the same command line, so it runs after the npm install and only if
        // that install succeeds.
        Linux.exec(ctx, "apk add -q npm && npm install -g opencode-ai" + more, 60);
        SignInActivity sign = Robolectric.buildActivity(SignInActivity.class,
                new Intent().putExtra("agent", "opencode")).setup().get();
        tapButton(Screens.root(until(sign, "Conectar com Google")), "Conectar com Google");
        // Returns the activity once it shows the approval step.
        return until(sign, "Aprove no navegador");
    }

    /** The user answers on the device page: a file named after the login's code, saying {@code answer}. */
    private static void answerDevicePage(Context ctx, String answer) throws Exception {
        // "user_code=" is 10 characters, so the code is the rest of the URL.
        String url = Account.of("opencode").url;
        // The answer is written to a temporary file and then moved into place; a rename within
        // /tmp is atomic, so a reader never sees a half-written answer.
        Linux.exec(ctx, "mkdir -p /tmp/device-page && echo " + answer + " > /tmp/answer && mv /tmp/answer /tmp/device-page/"
                + url.substring(url.indexOf("user_code=") + 10), 10);
    }

    @Test public void terminalAgentConnectsGoogleAndManagesProviders() throws Exception {
        Context ctx = installed();
        SignInActivity sign = googleLogin(ctx, "");
        Intent page = shadowOf(sign).getNextStartedActivity();
        // The Google login opens in the app's own BrowserActivity, with the account's URL passed
        // in EXTRA_URL.
        assertEquals(Account.of("opencode").url, page.getStringExtra(BrowserActivity.EXTRA_URL));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, page).setup().get();
        answerDevicePage(ctx, "approved");
        until(sign, "Provedor conectado: OpenCode (Google)");
        // The approval also closes the in-app browser.
        assertTrue(browser.isFinishing());

        tapButton(Screens.root(sign), "Gerenciar provedores");
        Intent next = shadowOf(sign).getNextStartedActivity();
        ProviderManagementActivity p = Robolectric.buildActivity(ProviderManagementActivity.class, next).setup().get();
        until(p, "OpenCode (Google)");
        // The first Remover asks for confirmation and the dialog's Remover removes the provider.
        // It was the only one, so the agent counts as signed out.
        tapButton(Screens.root(p), "Remover");
        tapButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remover");
        until(p, "Nenhum provedor conectado");
        assertFalse(SetupState.signedIn(ctx, "opencode"));
    }

    @Test public void terminalAgentsRefusedGoogleLoginEndsInAnError() throws Exception {
        Context ctx = installed();
        SignInActivity sign = googleLogin(ctx, "");
        answerDevicePage(ctx, "denied");
        // A "denied" answer ends the login with this error instead of connecting a provider.
        until(sign, "O login do Terminal HASi não foi concluído.");
        tapButton(Screens.root(sign), "Tentar de novo");
        until(sign, "Conectar com Google");                  // still signed out
    }

    @Test public void terminalAgentWithAProviderAlreadyWaitsForTheGoogleApproval() throws Exception {
        Context ctx = installed();
        // printf feeds a blank line and a key into the agent's auth login, so one provider already
        // exists before the Google login.
        SignInActivity sign = googleLogin(ctx, " && printf '\\nsk-1\\n' | opencode auth login");
        // Waits 3 s so that provider polls run while the Google approval is still pending; the
        // final list must still show both providers.
        Thread.sleep(3_000);                                   // the first polls of the providers ran
        answerDevicePage(ctx, "approved");
        until(sign, "Provedor conectado: Anthropic, OpenCode (Google)");
    }

    // ── Rules ──────────────────────────────────────────────────────────

    @Test public void execReturnsOutputOfFailingCommandAndThrowsOnTimeout() throws Exception {
        Context ctx = installed();
        assertTrue(Linux.installed(ctx));
        // The command exits with 3, yet exec still returns its output, stdout and stderr together:
        // $HOME is /root, and ls reports the missing path.
        String out = Linux.exec(ctx, "echo $HOME; ls /nowhere; exit 3", 20);
        assertTrue(out, out.startsWith("/root\n") && out.contains("nowhere"));
        long t = System.currentTimeMillis();
        // A 1 s timeout against sleep 30 must throw IOException, and must do so well within 10 s
        // rather than after the sleep ends.
        try { Linux.exec(ctx, "sleep 30", 1); fail(); }
        catch (IOException expected) { assertTrue(System.currentTimeMillis() - t < 10_000); }
    }

    @Test public void interruptedInstallLeavesLinuxNotInstalled() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Sends half the archive. The install must throw and leave Linux marked as not installed,
        // and finally restores cut for the other tests.
        cut = stubs.Rootfs.tarGz().length / 2;
        try { Linux.install(ctx, d -> {}); fail(); }
        catch (IOException expected) { assertFalse(Linux.installed(ctx)); }
        finally { cut = Integer.MAX_VALUE; }
        // A full download afterwards succeeds, so the failed attempt left nothing that blocks a
        // new install.
        Linux.install(ctx, d -> {});
        assertTrue(Linux.installed(ctx));
    }

    @Test public void screenFollowsCursorMovesWrapsAndClears() {
        // A screen of 3 rows by 5 columns, as the wrapped output below shows.
        TermSession.Emulator e = new TermSession.Emulator(3, 5);
        // Trace: "abcdefg" fills row 1 with "abcde" and wraps "fg" to row 2; CR LF then "xy" goes
        // to row 3. ESC[1;4H moves to row 1, column 4, where Z replaces d. ESC[2B moves down two
        // rows to row 3, column 5; ESC[2D moves back to column 3, where Q lands after "xy".
        e.append("abcdefg\r\nxy\u001b[1;4HZ\u001b[2B\u001b[2DQ");
        assertEquals("abcZe\nfg\nxyQ", e.screenText());
        // Trace: ESC[1;2H then ESC[K erases row 1 from column 2 onward. ESC[2;1H then ESC[1J
        // erases from the top of the screen through row 2, column 1, leaving row 1 blank and " g".
        // CR LF moves to row 3. "12345678" fills row 3 and wraps, scrolling the screen up one row:
        // " g", "12345", "678".
        e.append("\u001b[1;2H\u001b[K\u001b[2;1H\u001b[1J\r\n12345678");
        assertEquals(" g\n12345\n678", e.screenText());
        // ESC[2J clears the whole screen, leaving three empty rows joined by newlines.
        e.append("\u001b[2J");
        assertEquals("\n\n", e.screenText());
    }

    // ── Helpers ────────────────────────────────────────────────────────

    /** Runs the main looper until the screen shows text (the work runs on other threads). */
    private static <A extends Activity> A until(A a, String text) throws InterruptedException {
        // The deadline is 30 s, and each pass idles the main looper so posted UI updates run
        // before the screen is checked.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (Screens.find(Screens.root(a), text) != null) return a;
        }
        // The failure message lists every text on screen, to show what appeared instead.
        fail("\"" + text + "\" not in " + Screens.texts(Screens.root(a)));
        // fail always throws; this return only satisfies Java's rule that the method must return a
        // value.
        return a;
    }

    private static void screenHas(TermSession s, String text) throws InterruptedException {
        // The deadline is 10 s, and the check is a substring test on the emulator's whole screen
        // text.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (s.emulator.screenText().contains(text)) return;
        }
        fail(s.emulator.screenText());
    }

    /** A browser on the phone, for https pages. */
    private static void browser(Context ctx) {
        // A made-up component, registered only so Robolectric's package manager has an activity
        // that resolves https VIEW intents.
        ComponentName browser = new ComponentName("browser", "Browser");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    private static void paste(SignInActivity sign, String code) {
        View root = Screens.root(sign);
        // The text field appears only after tapping this link, so the link is tapped only when no
        // EditText is showing yet.
        if (find(root, EditText.class) == null) Screens.tap(root, "Colar o código em vez disso");
        find(root, EditText.class).setText(code);
        // The code reaches the login only when Usar is tapped.
        tapButton(root, "Usar");
    }

    private static void tapButton(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so the list may include longer
        // labels that contain this one.
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if ((v instanceof Button || v.isClickable()) && ((android.widget.TextView) v).getText().toString().equals(label)) {
                v.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        // If no exact clickable match is found, Screens.tap handles the label instead.
        Screens.tap(root, label);
    }

    private static void tapDesc(View root, String desc) {
        ArrayList<View> found = new ArrayList<>();
        // Matches by content description, which is how icon-only controls such as Colar and Menu
        // are found.
        root.findViewsWithText(found, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("no " + desc, found.isEmpty());
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that checks the view itself first, then its children in order; it
        // returns the first match, or null if none is found.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }
}

package app.hasi.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.ControlPlane;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The phone tools as an agent's CLI reaches them: MCP over HTTP with the token from Linux, on a
 * screen the accessibility service sees (windows built here), under the rules of Guard.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneToolsTest {
    /**
     * Package of the app shown in front; the per-app modes and Guard rules are keyed by it.
     */
    private static final String APP = "com.example.notes";
    private Application app;
    /**
     * Kept so tearDown can destroy the service it created.
     */
    private ServiceController<HasiService> running;
    private HasiService service;
    /**
     * Kept so tests can check which accessibility actions were performed on each button.
     */
    private AccessibilityNodeInfo settings, send;
    /**
     * Calls that block until the user answers a card run on this thread, which leaves the test
     * thread free to answer.
     */
    private final ExecutorService agent = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // No service exists before create. After onServiceConnected the service registers itself,
        // and tearDown checks that destroy clears it again, so a leaked service fails the next
        // setUp.
        assertNull(HasiService.get());
        running = Robolectric.buildService(HasiService.class).create();
        service = running.get();
        service.onServiceConnected();
        assertSame(service, HasiService.get());
        // Another test run may hold the port for a while; the server binds on a later start.
        for (long end = System.currentTimeMillis() + 60_000; !serving() && System.currentTimeMillis() < end; Thread.sleep(300))
            McpServer.start(app);
        // The app in front: a settings button and a send button.
        AccessibilityNodeInfo root = node(APP, null, 0, 0, 1080, 2000);
        // Settings sits at the top and send near the bottom; read_screen numbers them as refs 1
        // and 2, the refs the tests tap.
        settings = node(APP, "Configurações", 0, 0, 500, 100);
        send = node(APP, "Enviar mensagem", 0, 1800, 500, 1900);
        shadowOf(root).addChild(settings);
        shadowOf(root).addChild(send);
        show(root);
    }

    @After
    public void tearDown() {
        // shutdownNow interrupts any tool call still waiting on a card, so it cannot outlive the
        // test.
        agent.shutdownNow();
        running.destroy();
        assertNull(HasiService.get());
        // Stopped after every test, so the next setUp starts the server again on the same port.
        McpServer.stop();
    }

    @Test
    public void anAgentReadsTheScreenAndTapsOnlyWithTheToken() throws Exception {
        String token = token();
        // A wrong bearer token is rejected with 401 before the method is looked at.
        post("wrong", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}", null);
        assertEquals(401, status);
        String list = post(token, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}", null);
        for (String tool : new String[]{"read_screen", "screenshot", "list_apps", "confirm", "ask", "tap", "type"})
            assertTrue(tool, list.contains("\"" + tool + "\""));

        String screen = tool("read_screen", "{}", null);
        // Each element is listed as "[ref] Class "text"" followed by the actions the agent may
        // use.
        assertTrue(screen, screen.contains("[1] Button \"Configurações\" {tap}"));
        assertEquals("tapped “Configurações”", tool("tap", "{\"ref\":1}", null));
        // The tap reached the node as an accessibility click.
        assertTrue(shadowOf(settings).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
    }

    @Test
    public void inAChatTheAgentReadsTheScreenAndTapsWhatTheUserNames() throws Exception {
        // The control plane is needed only for the install and is stopped in finally even if the
        // install fails.
        ControlPlane plane = Screens.controlPlane(60);
        try {
            Linux.install(app, d -> {});
            // Writes a credentials file so that claude counts as signed in. The trailing echo OK
            // lets the test check, from the output's last line, that every step succeeded.
            String out = Linux.exec(app, "apk add -q npm && npm install -g @anthropic-ai/claude-code && mkdir -p .claude"
                    + " && echo '{\"accessToken\":\"t\"}' > .claude/.credentials.json && echo OK", 120);
            assertTrue(out, out.trim().endsWith("OK"));
        } finally {
            plane.stop();
        }
        ChatHub hub = ChatHub.get(app);
        Sessions.Session chat = hub.create("claude");
        assertTrue(turn(hub, chat, "leia a tela", null).contains("Button \"Configurações\""));
        assertTrue(turn(hub, chat, "toque em Configurações", null).contains("tap: tapped “Configurações”"));
        assertTrue(shadowOf(settings).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
        Prefs.setAppSafety(app, APP, "read");
        // In read mode the tap is refused, and the refusal reaches the chat's reply.
        assertTrue(turn(hub, chat, "toque em Configurações", null).contains("tap: refused: " + APP + " is in Read"));
        Prefs.setAppSafety(app, APP, "execute");
        // The user answers the card with "no", so the tap never reaches the send button.
        assertTrue(turn(hub, chat, "toque em Enviar mensagem", "no").contains("tap: the user rejected tapping"));
        assertTrue(shadowOf(send).getPerformedActions().isEmpty());
    }

    /** One turn of the chat's agent, the card it raises answered; the reply. */
    private static String turn(ChatHub hub, Sessions.Session chat, String text, String answer) throws Exception {
        // send returns null when the message is accepted.
        assertNull(hub.send(chat, text, null));
        for (long end = System.currentTimeMillis() + 30_000; chat.running && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            // Answers any card the agent raises while its turn is running, each with the same
            // answer.
            if (chat.cardKind != null) hub.answer(chat, answer);
        }
        assertFalse(chat.running);
        return chat.last().text;
    }

    @Test
    public void aMemoryTheUserApprovesInAChatReachesTheServerAndSoDoesItsRemoval() throws Exception {
        ControlPlane plane = Screens.controlPlane(60);
        try {
            ControlPlaneClient client = new ControlPlaneClient(app);
            // A fresh e-mail on each run, using nanoTime, so repeated runs never collide on
            // registration.
            ControlPlaneClient.Tokens t = client.register("Ana", "memoria" + System.nanoTime() + "@hasi.test", "segredo123");
            AuthStore.save(app, t.accessToken, t.refreshToken);
            ChatHub hub = ChatHub.get(app);
            Sessions.Session chat = hub.create("claude");
            assertEquals("saved", answering(hub, chat, "yes", "remember", "{\"title\":\"Café\",\"text\":\"Sem açúcar\"}"));
            // Uploads happen in the background, so this polls the server's user state for up to
            // 500 × 20 ms = 10 s.
            for (int i = 0; i < 500 && !client.downloadUserState().toString().contains("Sem açúcar"); i++) Thread.sleep(20);
            assertTrue(client.downloadUserState().toString().contains("Sem açúcar"));
            assertEquals("removed", answering(hub, chat, "yes", "forget", "{\"title\":\"Café\"}"));
            for (int i = 0; i < 500 && client.downloadUserState().toString().contains("Sem açúcar"); i++) Thread.sleep(20);
            assertFalse(client.downloadUserState().toString().contains("Sem açúcar"));
        } finally {
            plane.stop();
        }
    }

    @Test
    public void theAppsModeDecides() throws Exception {
        // read_screen assigns the refs, so it runs before any tap by ref.
        tool("read_screen", "{}", null);
        Prefs.setAppSafety(app, APP, "read");
        assertTrue(tool("tap", "{\"ref\":1}", null).contains("Read"));
        assertTrue(shadowOf(settings).getPerformedActions().isEmpty());
        Prefs.setAppSafety(app, APP, "chat");
        assertTrue(tool("read_screen", "{}", null).contains("Chat"));
        // The ask list holds a harmless label too.
        Prefs.setAppSafety(app, APP, "execute");
        // With an ask rule on this label and no chat (chat is null), there is no one to ask, so
        // the tap is refused.
        Guard.addRule(app, "ask", new Guard.Rule("Configurações", APP, "Notas"));
        assertTrue(tool("tap", "{\"ref\":1}", null).contains("no HASi chat"));
    }

    @Test
    public void theAppsPermissionsScreenSetsTheRulesTheNextTapFollows() throws Exception {
        // Installs a package with a launcher activity, so the permissions screen lists it under
        // the label "Notas".
        PackageInfo notes = new PackageInfo();
        notes.packageName = APP;
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = APP;
        notes.applicationInfo.nonLocalizedLabel = "Notas";
        shadowOf(app.getPackageManager()).installPackage(notes);
        ComponentName main = new ComponentName(APP, APP + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        AppPermissionsActivity screen = Robolectric.buildActivity(AppPermissionsActivity.class).setup().get();
        // The app's row: its names, then Chat | Leitura | Execução.
        ViewGroup row = (ViewGroup) loaded(screen, "Notas").getParent().getParent();
        ((ViewGroup) row.getChildAt(2)).getChildAt(1).performClick();
        tool("read_screen", "{}", null);
        assertTrue(tool("tap", "{\"ref\":1}", null).contains("Read"));

        // The row is looked up again because the list may have rebuilt after the previous click.
        row = (ViewGroup) loaded(screen, "Notas").getParent().getParent();
        ((ViewGroup) row.getChildAt(2)).getChildAt(2).performClick();
        ((View) loaded(screen, "Notas").getParent()).performClick();
        // The first list is "Sempre perguntar": its field, then Adicionar.
        TextView add = Screens.find(Screens.root(screen), "Adicionar");
        ((TextView) ((ViewGroup) add.getParent()).getChildAt(0)).setText("Configurações");
        add.performClick();
        assertTrue(tool("tap", "{\"ref\":1}", null).contains("no HASi chat to ask"));
    }

    /** The view showing text once the app list, loaded off the main thread, is in. */
    private static TextView loaded(AppPermissionsActivity screen, String text) throws Exception {
        // Waits at most 300 × 10 ms (about 3 s) and then returns whatever is found, or null.
        for (int i = 0; i < 300 && Screens.find(Screens.root(screen), text) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return Screens.find(Screens.root(screen), text);
    }

    @Test
    public void ajustesHoldTheSafetyAndBankChoices() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        View root = Screens.root(setup);
        Screens.tap(root, "Modo banco");
        assertTrue(Prefs.bankGuard(app));
        Screens.tap(root, "Seus apps de banco");
        View banks = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The app's own name must not appear among the bank apps offered.
        assertNull(Screens.texts(banks).toString(), Screens.find(banks, app.getString(R.string.app_name)));
        ShadowDialog.getLatestDialog().dismiss();
        Screens.tap(root, "Revisor de cada toque");
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Codex");
        assertEquals("codex", Prefs.reviewer(app));
        Screens.tap(root, "Permissões por app");
        assertEquals(AppPermissionsActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hasisOwnControlsAreOffLimits() throws Exception {
        // A button in HASi's own package; read_screen must not offer it for tapping.
        AccessibilityNodeInfo mine = node(app.getPackageName(), "Aprovar", 0, 0, 500, 100);
        show(mine);
        assertFalse(tool("read_screen", "{}", null).contains("\"Aprovar\" {tap}"));
        // The point 100,50 lies inside that button's bounds (0,0,500,100), and its window is on
        // top.
        String t = tool("tap", "{\"x\":100,\"y\":50}", null);
        assertTrue(t, t.contains("off limits"));
        // Even where agents may tap HASi, a protected control stays out of reach.
        Prefs.setAgentsTapHasi(app, true);
        // The protected extra keeps the control off limits even though tapping HASi is now
        // allowed.
        mine.getExtras().putBoolean("app.hasi.protected", true);
        assertTrue(tool("tap", "{\"x\":100,\"y\":50}", null).contains("off limits"));
        assertTrue(shadowOf(mine).getPerformedActions().isEmpty());
    }

    @Test
    public void aRiskyTapWaitsForTheUsersCardAndAnApprovalServesOnce() throws Exception {
        ChatHub hub = ChatHub.get(app);
        Sessions.Session chat = hub.create("claude");
        tool("read_screen", "{}", chat.id);
        // Ref 2 is the send button, whose tap is treated as risky, so a card asks the user first.
        assertEquals("the user rejected tapping “Enviar mensagem”", answering(hub, chat, "no", "tap", "{\"ref\":2}"));
        assertTrue(card, card.endsWith("(“Enviar mensagem” é uma ação arriscada)"));
        // A typed answer becomes a "change:" reply, and no tap is made.
        assertEquals("change: Só o rascunho", answering(hub, chat, ChatViews.typedAnswer(true, "Só o rascunho"), "tap", "{\"ref\":2}"));
        assertTrue(shadowOf(send).getPerformedActions().isEmpty());
        assertEquals("Verde", answering(hub, chat, "Verde", "ask", "{\"question\":\"Qual cor?\",\"options\":\"Azul|Verde\"}"));
        assertEquals("approved", answering(hub, chat, "yes", "confirm", "{\"plan\":\"Enviar a nota\"}"));
        // After the confirm is approved, one risky tap goes through without a card. The very next
        // tap raises a card again, so the approval served only once.
        assertEquals("tapped “Enviar mensagem”", tool("tap", "{\"ref\":2}", chat.id));
        assertEquals("tapped “Enviar mensagem”", answering(hub, chat, "yes", "tap", "{\"ref\":2}"));
        // An allow rule for this label and package lets the tap through with no card.
        Guard.addRule(app, "allow", new Guard.Rule("Enviar mensagem", APP, "Notas"));
        assertEquals("tapped “Enviar mensagem”", tool("tap", "{\"ref\":2}", chat.id));
        // In a money app the user sees every such tap, allowed or not.
        String wallet = "com.paypal.android.p2pmobile";
        // A window for the wallet package is shown on top, with a button carrying the same label.
        show(node(wallet, "Enviar mensagem", 0, 0, 500, 100));
        Prefs.setAppSafety(app, wallet, "execute");
        Guard.addRule(app, "allow", new Guard.Rule("Enviar mensagem", wallet, "PayPal"));
        assertTrue(tool("read_screen", "{}", chat.id).contains("[3] Button \"Enviar mensagem\""));
        // Even with an allow rule, a card is raised in this package, and "no" stops the tap.
        assertEquals("the user rejected tapping “Enviar mensagem”", answering(hub, chat, "no", "tap", "{\"ref\":3}"));
    }

    @Test
    public void aPageInTheBrowserFollowsTheRulesOfTheAppItActsFor() throws Exception {
        assertEquals("opened https://web.whatsapp.com with the rules of com.whatsapp", tool("open_browser",
                "{\"url\":\"https://web.whatsapp.com\",\"permission_package\":\"com.whatsapp\"}", null));
        // open_browser starts BrowserActivity, and the activity is built from the intent it sent.
        ActivityController<BrowserActivity> browser =
                Robolectric.buildActivity(BrowserActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        try {
            // Robolectric's WebView runs no script: the page shows no elements, but its rules apply.
            String page = tool("read_screen", "{}", null);
            assertTrue(page, page.startsWith("App: com.whatsapp · mode read"));
            assertTrue(tool("tap", "{\"ref\":0}", null).contains("Read"));
        } finally {
            // The browser is taken down in finally so its activity does not outlive the test.
            browser.pause().stop().destroy();
        }
    }

    @Test
    public void anUnreadableReviewHoldsTheTapForTheUser() throws Exception {
        // Claude is signed in, but its review of the tap answers nothing readable.
        File linux = Linux.root(app);
        // The marker file and a "{}" credentials file make Linux look installed and claude signed
        // in, without running any install.
        new File(linux, "root/.claude").mkdirs();
        Files.write(new File(linux, ".hasi-installed").toPath(), new byte[0]);
        Files.write(new File(linux, "root/.claude/.credentials.json").toPath(), "{}".getBytes());
        ChatHub hub = ChatHub.get(app);
        Sessions.Session chat = hub.create("claude");
        tool("read_screen", "{}", chat.id);
        // The review gives nothing readable, so the card goes to the user; the "yes" answer lets
        // the tap through.
        assertEquals("tapped “Configurações”", answering(hub, chat, "yes", "tap", "{\"ref\":1}"));
        assertTrue(card, card.contains("Claude pede confirmação: the reviewer couldn't answer"));
    }

    @Test
    public void aBankAppInFrontTurnsTheServiceOffInBankMode() throws Exception {
        Prefs.setBankGuard(app, true);
        // A window change to a bank package, with bank mode on, pauses the service and turns it
        // off.
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName("com.nu.production");
        service.onAccessibilityEvent(e);
        assertTrue(Prefs.bankPaused(app));
        assertNull(HasiService.get());
        // With usage access the monitor takes over, to tell when the user leaves the bank.
        assertEquals(BankGuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // It runs in the foreground as special use, the type its manifest entry declares.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, BankGuardService.class), 0).getForegroundServiceType());
        // Turned back on from the accessibility settings: the pause ends.
        service.onServiceConnected();
        // Connecting the service again clears the pause flag.
        assertFalse(Prefs.bankPaused(app));
    }

    // ── helpers ──

    private static AccessibilityNodeInfo node(String pkg, String text, int l, int t, int r, int b) {
        // With null text the node is a non-clickable FrameLayout container; with text it is a
        // clickable Button.
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setPackageName(pkg);
        n.setClassName(text == null ? "android.widget.FrameLayout" : "android.widget.Button");
        n.setText(text);
        n.setClickable(text != null);
        n.setVisibleToUser(true);
        n.setBoundsInScreen(new Rect(l, t, r, b));
        return n;
    }

    /** Puts a window with this root on top of the ones the service sees. */
    private void show(AccessibilityNodeInfo root) {
        AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
        shadowOf(w).setRoot(root);
        shadowOf(w).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(w).setBoundsInScreen(new Rect(0, 0, 1080, 2000));
        // The layer is set to the current window count, so each window added is above every
        // earlier one.
        shadowOf(w).setLayer(service.getWindows().size());
        shadowOf(w).setActive(true);
        java.util.List<AccessibilityWindowInfo> windows = new java.util.ArrayList<>(service.getWindows());
        windows.add(w);
        shadowOf(service).setWindows(windows);
        // The new root also becomes the active window's root, which the service reads as the
        // screen in front.
        shadowOf(service).setRootInActiveWindow(root);
    }

    /**
     * Code of the last response from post, overwritten by each call and read by the assertions
     * after it.
     */
    private static int status;

    private boolean serving() {
        try {
            // Any exception means the server is not ready yet, for example when the token file is
            // not written or the connection is refused.
            post(token(), "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}", null);
            return status == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private String token() throws Exception {
        // The server writes its token to root/.hasi/mcp-token under the Linux root; trim drops a
        // trailing newline.
        return new String(Files.readAllBytes(new File(Linux.root(app), "root/.hasi/mcp-token").toPath())).trim();
    }

    /** A JSON-RPC POST as the CLI sends it; the body of the answer, its code in status. */
    private static String post(String token, String body, String chat) throws Exception {
        // A chat id is added to the path, which ties the call to that chat's cards; without one,
        // the call comes from outside HASi's chats.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + McpServer.PORT + "/mcp" + (chat == null ? "" : "/" + chat)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        status = c.getResponseCode();
        // Error codes, 400 and above, carry their body on the error stream; a missing stream gives
        // "".
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** One tools/call from the chat (null: from outside HASi's chats); the text the agent gets. */
    private String tool(String name, String args, String chat) throws Exception {
        String token = token();
        String body = new JSONObject().put("jsonrpc", "2.0").put("id", 7).put("method", "tools/call")
                .put("params", new JSONObject().put("name", name).put("arguments", new JSONObject(args))).toString();
        JSONObject reply = new JSONObject(post(token, body, chat));
        // Reads result.content[0].text; a reply with an error and no result makes getJSONObject
        // throw.
        return reply.getJSONObject("result").getJSONArray("content").getJSONObject(0).getString("text");
    }

    /** The text of the last card answered. */
    private String card;

    /** A call that raises a card on the chat, answered there as the user would. */
    private String answering(ChatHub hub, Sessions.Session chat, String answer, String name, String args) throws Exception {
        // The call blocks until its card is answered, so it runs on the agent thread.
        Future<String> call = agent.submit(() -> tool(name, args, chat.id));
        // Waits up to 500 × 10 ms for the card, idling the looper so the card can be posted.
        for (int i = 0; i < 500 && chat.cardKind == null; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); }
        assertNotNull("a card is shown", chat.cardKind);
        card = chat.cardText;
        hub.answer(chat, answer);
        // After the answer, waits up to 5 s more; get then returns the tool's text or rethrows its
        // failure.
        for (int i = 0; i < 500 && !call.isDone(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); }
        return call.get();
    }
}

/*
 * Drives chats end to end in Robolectric. Before each test, the app's Linux environment is
 * installed along with three agent CLIs and minimal credential files, and the shared hub is
 * fetched. Tests then act through MainActivity, ChatActivity, RoutineReceiver or ChatHub, and
 * check replies, sessions saved to disk, notifications and what reached local HTTP endpoints.
 * Turns finish asynchronously, so every wait mixes main-looper passes with short real sleeps under
 * a wall-clock deadline. settle waits until a session stops running, and waitFor waits until a
 * label appears. find locates views by text, description or hint, and tap clicks the nearest
 * listening ancestor.
 */
package app.hasi.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ControlPlane;

/**
 * Chats: turns of the agent CLI stand-ins in the app's Linux (installed from the control-plane
 * stand-in, with the three agents installed and signed in), shown in ChatActivity and kept on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * ControlPlane server shared by every test of the class. Tests read the reports it received
     * for each account e-mail.
     */
    private static ControlPlane plane;
    /**
     * Counter behind signIn's addresses. It is static because JUnit builds a new instance per
     * test, so every account in one run gets a distinct number.
     */
    private static int accounts;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set anew in agents() before each test from ChatHub.get. Tests create sessions and send turns
     * through it.
     */
    private ChatHub hub;

    @BeforeClass public static void serve() throws Exception {
        // Started once before all tests and stopped in stop() after the last one.
        plane = Screens.controlPlane(180);
    }

    @AfterClass public static void stop() { plane.stop(); }

    @Before public void agents() throws Exception {
        // The Linux environment must exist before the exec below, which runs inside it. The
        // callback ignores whatever it receives.
        Linux.install(ctx, d -> {});
        // Installs npm and the three agent CLIs globally, then writes minimal credential files for
        // two of them. The final echo runs only when every step of the && chain succeeded, since
        // the first failure ends the chain.
        String out = Linux.exec(ctx, "apk add -q npm && npm install -g @anthropic-ai/claude-code @openai/codex opencode-ai"
                + " && mkdir -p .claude .codex && echo '{\"accessToken\":\"t\"}' > .claude/.credentials.json"
                + " && echo '{\"tokens\":{}}' > .codex/auth.json && echo OK", 120);
        // The whole output is the assertion message, so a failed install shows its log.
        assertTrue(out, out.trim().endsWith("OK"));
        hub = ChatHub.get(ctx);
    }

    /** The phone-tools server a turn started keeps its token in this test's Linux: it goes too. */
    @After public void stopTools() { McpServer.stop(); }

    /** Signs in to HASi with a new account of the stand-in; returns its e-mail. */
    private String signIn() throws Exception {
        // Pre-increment makes the first address number 1 and every later one distinct.
        String email = "chat" + (++accounts) + "@exemplo.com";
        ControlPlaneClient.Tokens t = new ControlPlaneClient(ctx).register("Ana", email, "senha-boa-1");
        // Stores the new account's tokens so later calls and failure reports run as that account.
        AuthStore.save(ctx, t.accessToken, t.refreshToken);
        return email;
    }

    @Test
    public void aChatStartedAtHomeAnswersAndSurvivesARestart() throws Exception {
        // Each row pairs the label shown in home's new-chat sheet with the agent id the created
        // session must carry.
        for (String[] agent : new String[][]{{"Claude Code", "claude"}, {"Codex", "codex"}, {"Terminal HASi", "opencode"}}) {
            ChatActivity chat = newChat(Robolectric.buildActivity(MainActivity.class).setup().get(), agent[0]);
            // The started intent's "id" extra names the session that ChatActivity shows.
            Sessions.Session s = hub.find(chat.getIntent().getStringExtra("id"));
            assertEquals(agent[1], s.agent);
            // Sending with an empty composer must add nothing to the session.
            click(chat, "Enviar");
            assertTrue("an empty message is not sent", s.messages.isEmpty());
            type(chat, "Resuma: a reunião foi adiada para sexta");
            click(chat, "Enviar");
            settle(s);
            assertNotNull(agent[0], find(root(chat), "Resumo: a reunião foi adiada para sexta."));
            // A second MainActivity, as when returning home, must list the chat with its first
            // message and the agent label followed by "agora".
            View home = root(Robolectric.buildActivity(MainActivity.class).setup().get());
            assertNotNull(find(home, "Resuma: a reunião foi adiada para sexta"));
            assertNotNull(find(home, agent[0] + " · agora"));
            // A hub built with new instead of ChatHub.get has to read the session from disk, as
            // after a restart. Index 1 is the reply that followed the user's message at index 0.
            Sessions.Session again = new ChatHub(ctx).find(s.id);
            assertEquals(s.messages.get(1).text, again.messages.get(1).text);
            // The CLI session id comes back from disk as well.
            assertEquals(s.cliSession, again.cliSession);
        }
    }

    @Test
    public void aRoutineThatOnlyNotifiesOpensANewChatWithItsPrompt() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(ctx, MainActivity.class).putExtra("routine_prompt", "Liste minhas tarefas")).setup().get();
        // Lets home act on the routine_prompt extra first. newChat then reuses the sheet if home
        // already shows one.
        idle();
        ChatActivity chat = newChat(home, "Codex");
        // The composer, found by its hint, arrives filled with the routine's prompt.
        assertEquals("Liste minhas tarefas", ((EditText) find(root(chat), "Mensagem")).getText().toString());
    }

    @Test
    public void anAgentThatRunsByItselfRunsItsPromptInAChatItsNotificationOpens() throws Exception {
        signIn();
        RoutineStore.save(ctx, null, "Resumo da manhã", "Resuma: a equipe chega às nove", "08:00", true,
                "opencode", "", "days", Recurrence.ALL, 1, System.currentTimeMillis(), 1, true);
        RoutineStore.Routine routine = RoutineStore.list(ctx).get(0);
        // Hands the intent held by RoutineStore.pending straight to RoutineReceiver, so the
        // routine runs without waiting for its time.
        new RoutineReceiver().onReceive(ctx, shadowOf(RoutineStore.pending(ctx, routine)).getSavedIntent());
        // The receiver leaves the routine's new chat selected in the hub, titled after the
        // routine.
        Sessions.Session s = hub.selected();
        assertEquals("Resumo da manhã", s.title);
        // While the turn runs, the Agents screen counts that one chat.
        assertNotNull(find(root(Robolectric.buildActivity(AgentsActivity.class).setup().get()), "Chats · 1"));
        settle(s);
        assertEquals("Resumo: a equipe chega às nove.", s.last().text);
        // The first posted notification must open ChatActivity on that very session.
        Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(s.id, open.getStringExtra("id"));
    }

    /** Picks the agent in home's new-chat sheet (opening the sheet unless it shows) and opens the chat. */
    private ChatActivity newChat(MainActivity home, String agent) {
        // A sheet that home opened by itself, as for a routine prompt, is reused. Otherwise "Novo
        // chat" opens one.
        Dialog sheet = ShadowDialog.getLatestDialog();
        if (sheet == null || !sheet.isShowing()) click(home, "Novo chat");
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), agent));
        // Robolectric records started activities but does not launch them, so the intent home
        // started is taken here and built by hand.
        Intent opened = shadowOf(home).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened).setup().get();
        idle();
        return chat;
    }

    @Test
    public void theTerminalAgentReachesEachEnabledConnectorWithItsKey() throws Exception {
        // Concurrent map because the server's handler threads write to it while the test thread
        // compares it.
        Map<String, String> heard = new ConcurrentHashMap<>();
        // Port 0 takes a free loopback port, and backlog 0 leaves the default.
        HttpServer connectors = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        connectors.createContext("/", x -> {
            // String.valueOf turns a missing Authorization header into "null", which is how the
            // keyless connector is expected below.
            heard.put(x.getRequestURI().getPath(), String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
            // Status 200 with length -1 sends no body.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        connectors.start();
        try {
            String at = "http://127.0.0.1:" + connectors.getAddress().getPort();
            // Saves two connectors with keys, one without a key, and a fourth keyed one that is
            // then disabled.
            McpStore.save(ctx, "busca", at + "/busca", "chave-1");
            McpStore.save(ctx, "docs", at + "/docs", "chave-2");
            McpStore.save(ctx, "aberto", at + "/aberto");
            McpStore.save(ctx, "parado", at + "/parado", "chave-3");
            McpStore.setEnabled(ctx, "parado", false);
            Sessions.Session s = hub.create("opencode");
            // A null result is what an accepted send returns in these tests.
            assertNull(hub.send(s, "Olá", null));
            settle(s);
            // Exact map equality also proves the disabled connector at /parado was never called.
            assertEquals(Map.of("/busca", "Bearer chave-1", "/docs", "Bearer chave-2", "/aberto", "null"), heard);
        } finally {
            // Runs in finally with no delay, so the port is freed even when an assertion fails.
            connectors.stop(0);
        }
    }

    @Test
    public void toolStepsFoldAndStopEndsTheTurn() throws Exception {
        Sessions.Session s = hub.create("codex");
        ChatActivity chat = open(s);
        type(chat, "Mostre os passos e demore");
        click(chat, "Enviar");
        // Waits for the folded header counting two steps and taps it to unfold. A finished step
        // then shows ✓ and the running one ▶.
        tap(waitFor(chat, "▸ 2 passos"));
        assertNotNull(find(root(chat), "✓ date -u +%H:%M · "));
        assertNotNull(find(root(chat), "▶ sleep 60 · "));
        // Stop must end the turn at once. Right after the click and one looper pass, the session
        // is not running and the hub counts no running turns.
        click(chat, "Parar");
        assertFalse(s.running);
        assertEquals(0, hub.runningCount());
        assertNotNull(find(root(chat), "Parado."));
    }

    @Test
    public void eachChatHasItsOwnModelAndNewChatsTakeTheDefault() throws Exception {
        Prefs.setDefaultModel(ctx, "opencode", "padrao-1");
        // Both sessions take the agent's default model when created, so a later change to one must
        // not reach the other.
        Sessions.Session a = hub.create("opencode"), b = hub.create("opencode");
        assertEquals("padrao-1", a.model);
        ChatActivity chat = open(a);
        click(chat, "Modelo");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) find(sheet, "outro modelo (id)")).setText("rapido-2");
        // The id typed in the sheet's field becomes chat a's model, which the agent's reply then
        // names.
        tap(find(sheet, "Usar"));
        type(chat, "Qual modelo?");
        click(chat, "Enviar");
        settle(a);
        assertNotNull(find(root(chat), "Modelo: rapido-2."));
        assertEquals("padrao-1", b.model);
    }

    @Test
    public void anAttachedFileReachesTheAgent() throws Exception {
        Sessions.Session s = hub.create("claude");
        ChatActivity chat = open(s);
        File f = new File(ctx.getCacheDir(), "notas.txt");
        // The reply's counts follow from this content. "primeira linha\n" is 15 bytes and
        // "segunda\n" is 8, giving 23 bytes, 2 lines and 3 words.
        Files.write(f.toPath(), "primeira linha\nsegunda\n".getBytes());
        click(chat, "Anexar");
        idle();
        // The attach sheet's "Arquivo" row starts a picker for a result, whose intent is captured
        // next.
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Arquivo"));
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Answering the picker with the file's URI attaches the file.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // Removing the attachment must clear its chip. Answering the same picker intent again
        // reattaches the file without reopening the sheet.
        tap(waitFor(chat, "Remover anexo"));
        assertNull(find(root(chat), "📎 notas.txt"));
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertNotNull(waitFor(chat, "📎 notas.txt"));
        type(chat, "Leia o anexo");
        click(chat, "Enviar");
        settle(s);
        assertNotNull(find(root(chat), "notas.txt: 2 linhas, 3 palavras, 23 bytes; começa com «primeira linha»."));
    }

    @Test
    public void transientFailuresAreRetriedAtMostTwiceAndLastingOnesReported() throws Exception {
        // Signed in so that failures are reported to the server under this e-mail.
        String email = signIn();
        Sessions.Session s = hub.create("claude");
        // The assertions expect one automatic retry for this prompt, after which an assistant
        // reply arrives.
        assertNull(hub.send(s, "resposta instável", null));
        settle(s);
        assertEquals(1, s.recoveryAttempts);
        assertEquals("assistant", s.last().role);
        // A failure that keeps recurring is retried up to RecoveryPolicy.MAX_AUTOMATIC_RETRIES
        // times, and its last error becomes the last message.
        assertNull(hub.send(s, "sem rede agora", null));
        settle(s);
        assertEquals(RecoveryPolicy.MAX_AUTOMATIC_RETRIES, s.recoveryAttempts);
        assertEquals("network unavailable: sem rede para o modelo", s.last().text);
        // A lasting failure is not retried: the counter is back at 0 and the last message has the
        // error role.
        assertNull(hub.send(s, "falhe de vez", null));
        settle(s);
        assertEquals(0, s.recoveryAttempts);
        assertEquals("error", s.last().role);
        // A run that used a phone tool is not run again by itself, however transient its failure.
        assertNull(hub.send(s, "Quais aplicativos tenho? Estou sem rede", null));
        settle(s);
        assertTrue(s.runUsedPhoneTool);
        assertEquals(0, s.recoveryAttempts);
        // The message before the last carries the tool step whose label is the phone tool's name.
        assertEquals("mcp__phone__list_apps", s.messages.get(s.messages.size() - 2).steps.get(0).label);
        // Reports arrive asynchronously, so this polls for up to 5 s until there are three. The
        // second one is the lasting failure's.
        for (long end = System.currentTimeMillis() + 5_000; plane.reports(email, true).size() < 3 && System.currentTimeMillis() < end; ) idle();
        assertEquals(3, plane.reports(email, true).size());
        assertEquals("O pedido mandou falhar: falhe de vez", plane.reports(email, true).get(1).optString("message"));
    }

    @Test
    public void supportFromTheChatReachesTheControlPlane() throws Exception {
        String email = signIn();
        ChatActivity chat = open(hub.create("opencode"));
        click(chat, "Suporte");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(find(sheet, "Enviar"));
        // An empty description sets an error on the field instead of being sent.
        assertNotNull("an empty message is refused", ((EditText) find(sheet, "Descreva o que aconteceu")).getError());
        ((EditText) find(sheet, "Descreva o que aconteceu")).setText("O chat não abre anexos");
        tap(find(sheet, "Enviar"));
        // The send completes asynchronously, so the test waits up to 5 s for the confirmation
        // toast.
        for (long end = System.currentTimeMillis() + 5_000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; ) idle();
        assertEquals("Mensagem enviada ao suporte.", ShadowToast.getTextOfLatestToast());
        // The server holds the support message under the account, read with false where the
        // failure reports used true.
        assertTrue(plane.reports(email, false).get(0).toString().contains("O chat não abre anexos"));
    }

    @Test
    public void theAgentsCardsTakeTheUsersAnswers() throws Exception {
        Sessions.Session s = hub.create("claude");
        ChatActivity chat = open(s);
        // Holds the two answers the tool thread receives. The join below makes its writes visible
        // here.
        String[] got = new String[2];
        // ask waits up to 10 s for each of the user's answers. It therefore runs on its own thread
        // while this one pumps the main looper and taps the cards.
        Thread tools = new Thread(() -> {
            try {
                // A question card offers its options as choices to tap.
                got[0] = hub.ask(s, "question", "Qual cor?", new String[]{"Azul", "Verde"}, 10_000);
                // An approval card has no options. Asking for a change returns the typed text
                // after "change: ".
                got[1] = hub.ask(s, "approval", "Pagar a conta de luz no app do banco", null, 10_000);
            } catch (InterruptedException ignored) {
            }
        });
        tools.start();
        tap(waitFor(chat, "Verde"));
        tap(waitFor(chat, "Pedir mudança"));
        EditText change = (EditText) find(root(chat), "O que mudar no plano?");
        change.setText("Só depois do dia 10");
        // Looks for "Enviar" beside the change field, so the composer's send button is not hit.
        tap(find((View) change.getParent(), "Enviar"));
        tools.join(5_000);
        assertEquals("Verde", got[0]);
        assertEquals("change: Só depois do dia 10", got[1]);
        // Answered cards leave the chat.
        assertNull(find(root(chat), "Pagar a conta"));
    }

    private ChatActivity open(Sessions.Session s) {
        // Opens the session by the same "id" extra that home uses.
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class,
                new Intent(ctx, ChatActivity.class).putExtra("id", s.id)).setup();
        idle();
        return c.get();
    }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * The composer is the field whose hint is "Mensagem".
     */
    private static void type(Activity a, String text) {
        ((EditText) find(root(a), "Mensagem")).setText(text);
    }

    private static void click(Activity a, String label) {
        tap(find(root(a), label));
    }

    /** Clicks the view, or the row around it that listens. */
    private static void tap(View v) {
        // A missing view fails here with a clear assertion instead of a NullPointerException.
        // Labels often sit in a TextView inside a clickable row, so the loop climbs to the nearest
        // ancestor with a listener and ends at the root when none has one.
        assertNotNull(v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Runs the main looper, moving its clock, until the chat's turn (retries included) ends. */
    private static void settle(Sessions.Session s) throws InterruptedException {
        // Gives the turn at most 20 s of wall time. idleFor also moves the looper's clock 200 ms
        // per pass, so delayed posts such as retries come due.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Checked after each pass, so a turn that ends during a pass returns at once.
            if (!s.running) return;
            // The short sleep lets the turn's other threads progress between passes.
            Thread.sleep(10);
        }
        throw new AssertionError("the turn did not end");
    }

    private static View waitFor(Activity a, String label) {
        // Returns null when the label has not appeared after 5 s, and tap then fails on it.
        for (long end = System.currentTimeMillis() + 5_000; find(root(a), label) == null && System.currentTimeMillis() < end; ) idle();
        return find(root(a), label);
    }

    private static void idle() {
        // Runs what is already due on the main looper without moving its clock, then sleeps 10 ms
        // for other threads.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException ignored) {
        }
    }

    /** The first view whose text contains, or whose description or hint equals, the label. */
    static View find(View v, String label) {
        // The search is depth-first, a parent before its children, and the first match wins.
        // String.valueOf makes an absent description compare as "null".
        if (label.equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Text matches by containment, so a label may be part of a longer line such as a step
            // with its prefix, while hints must match whole. Buttons are TextViews and match the
            // same way.
            if (t.getText().toString().contains(label) || label.equals(String.valueOf(t.getHint()))) return v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }
}

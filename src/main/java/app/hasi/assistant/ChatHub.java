package app.hasi.assistant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the local chats and runs their turns. The chat screen, the home list and the bubble are
 * faces of the same hub: they change chats through it and hear every change through Listener, on
 * the main thread. All chat state is touched on the main thread only; a turn's reader thread posts
 * each output line there.
 *
 * <p>A turn runs the chat's agent CLI inside Linux ({@code /bin/sh -c "exec ..."}, in /root),
 * with the chat's model, the CLI's own session id to resume and the phone tools (McpServer) as the
 * MCP server "phone" at U = http://127.0.0.1:8767/mcp/CHAT_ID, its token exported from
 * /root/.hasi/mcp-token as HASI_MCP_TOKEN. It reads the CLI's output line by line:
 * <pre>
 * claude -p --output-format stream-json --verbose [--model M] [--resume ID]     (prompt on stdin)
 *     --mcp-config '{"mcpServers":{"phone":{"type":"http","url":U,"headers":{"Authorization":"Bearer ${HASI_MCP_TOKEN}"}}}}'
 *   {"type":"system","subtype":"init","session_id":ID}
 *   {"type":"assistant","message":{"content":[{"type":"text","text":T} | {"type":"tool_use","id":K,"name":N,"input":{..}}]}}
 *   {"type":"user","message":{"content":[{"type":"tool_result","tool_use_id":K}]}}
 *   {"type":"result","is_error":B,"result":T,"session_id":ID}
 * codex exec --json --skip-git-repo-check [-m M] -c 'mcp_servers.phone.url="U"'  (prompt on stdin)
 *     -c 'mcp_servers.phone.bearer_token_env_var="HASI_MCP_TOKEN"' [resume ID] -
 *   {"type":"thread.started","thread_id":ID}
 *   {"type":"item.started","item":{"id":K,"type":"command_execution","command":C}
 *                                  | {"id":K,"type":"mcp_tool_call","server":S,"tool":N}}
 *   {"type":"item.completed","item":{"id":K,"type":"agent_message","text":T} | the started item}
 *   {"type":"turn.completed"} | {"type":"turn.failed","error":{"message":E}} | {"type":"error","message":E}
 * OPENCODE_CONFIG_CONTENT='{"mcp":{NAME:{"type":"remote","url":..},..,"phone":{"type":"remote","url":U,
 *     "headers":{"Authorization":"Bearer {env:HASI_MCP_TOKEN}"}}}}' opencode run --format json [-m M] [--session ID] PROMPT
 *   {"type":"text","sessionID":ID,"part":{"text":T}}
 *   {"type":"tool_use","sessionID":ID,"part":{"id":K,"tool":N,"state":{"input":{..},"time":{"start":MS,"end":MS}}}}
 *   {"type":"error","error":{"message":E}}
 * </pre>
 * Texts are paragraphs of the reply; tools become its steps. Other lines, stderr included, are
 * kept only to explain a failed exit. A failed turn is retried by RecoveryPolicy, else shown as an
 * error and reported as an execution incident when signed in to HASi.
 */
final class ChatHub {
    /** Hears every change to a chat (or a new one), on the main thread. */
    interface Listener {
        void onChatChanged(Sessions.Session session);
    }

    private static ChatHub instance;

    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Sessions.Session> sessions;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Run> runs = new HashMap<>();
    private final Map<String, CountDownLatch> cards = new HashMap<>();
    private Sessions.Session selected;

    ChatHub(Context ctx) {
        this.ctx = ctx;
        sessions = Sessions.load(ctx);
    }

    /** The process-wide hub; a new application (another process, or a test) gets a new one. */
    static synchronized ChatHub get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.ctx != app) instance = new ChatHub(app);
        return instance;
    }

    void addListener(Listener l) { listeners.add(l); }

    void removeListener(Listener l) { listeners.remove(l); }

    /** The chats, the most recently active first. */
    List<Sessions.Session> sessions() {
        List<Sessions.Session> out = new ArrayList<>(sessions);
        out.sort((a, b) -> Long.compare(b.updatedAt, a.updatedAt));
        return out;
    }

    Sessions.Session find(String id) {
        for (Sessions.Session s : sessions) if (s.id.equals(id)) return s;
        return null;
    }

    /** The chat the user is on, in the app or in the bubble; null before any is chosen. */
    Sessions.Session selected() { return selected; }

    /** A new chat with one agent, its model the default from Ajustes. */
    Sessions.Session create(String agent) {
        Sessions.Session s = Sessions.create(agent);
        s.model = Prefs.defaultModel(ctx, agent);
        sessions.add(s);
        Sessions.save(ctx, s);
        changed(s);
        return s;
    }

    void select(Sessions.Session s) {
        selected = s;
        changed(s);
    }

    /** Changes this chat's model only; the next turn uses it. */
    void setModel(Sessions.Session s, String model) {
        s.model = model == null || model.trim().isEmpty() ? null : model.trim();
        Sessions.save(ctx, s);
        changed(s);
    }

    /** Models the other chats of this agent use, newest first: one tap away in both model pickers. */
    String[] recentModels(Sessions.Session s) {
        LinkedHashSet<String> recent = new LinkedHashSet<>();
        for (Sessions.Session o : sessions())
            if (o != s && o.agent.equals(s.agent) && o.model != null && !o.model.equals(s.model)) recent.add(o.model);
        return recent.toArray(new String[0]);
    }

    int runningCount() {
        int n = 0;
        for (Sessions.Session s : sessions) if (s.running) n++;
        return n;
    }

    /**
     * Starts a turn with the text and the attached files (paths inside Linux, may be null).
     * Returns at once: an error to show, or null when the turn started.
     */
    String send(Sessions.Session s, String text, List<String> files) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty() && (files == null || files.isEmpty())) return "Escreva uma mensagem.";
        if (s.running) return "Este chat ainda está trabalhando. Toque em parar para interromper.";
        if (!Linux.installed(ctx))
            return "Instale o Linux do HASi nos Ajustes para conversar com " + Account.nameOf(s.agent) + ".";
        // The terminal agent has free models; the other two need their own sign-in.
        if (!"opencode".equals(s.agent) && !SetupState.signedIn(ctx, s.agent))
            return "Entre no " + Account.nameOf(s.agent) + " nos Ajustes para conversar.";
        Sessions.Message m = new Sessions.Message("user", t, System.currentTimeMillis());
        if (files != null) m.files.addAll(files);
        s.messages.add(m);
        if ("Novo chat".equals(s.title) && !t.isEmpty()) {
            String first = t.split("\n")[0];
            s.title = first.length() > 48 ? first.substring(0, 47) + "…" : first;
        }
        s.pendingText = t;
        s.pendingFiles = m.files;
        s.recoveryAttempts = 0;
        s.recoveryNeedsUser = false;
        start(s);
        return null;
    }

    /** Ends the chat's turn, or cancels its pending retry. */
    void stop(Sessions.Session s) {
        main.removeCallbacksAndMessages(s);
        Guard.endRun(s.id);
        Run r = runs.remove(s.id);
        if (r != null) {
            r.stopped = true;
            Process p = r.process;
            // Killing waits for what runs inside Linux to go, so it is done off the main thread.
            if (p != null) new Thread(() -> Linux.kill(p)).start();
        }
        if (!s.running) return;
        s.running = false;
        s.status = null;
        Sessions.Message last = s.last();
        if (last != null && "assistant".equals(last.role) && last.text.isEmpty() && last.steps.isEmpty())
            s.messages.remove(last);
        s.messages.add(new Sessions.Message("error", "Parado.", System.currentTimeMillis()));
        Sessions.save(ctx, s);
        changed(s);
    }

    /**
     * For the phone tools: shows an approval ("approval") or a question card on the chat and waits,
     * off the main thread, for the user's answer: "yes", "no", an option, "change: …" for a change
     * request, or "" when skipped or not answered in time. A "yes" makes the text the plan the
     * Reviewer trusts: the caller records it with Guard.approved.
     */
    String ask(Sessions.Session s, String kind, String text, String[] options, long timeoutMs) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        main.post(() -> {
            cards.put(s.id, latch);
            s.cardKind = kind;
            s.cardText = text;
            s.cardOptions = options;
            s.cardAnswer = null;
            s.recoveryNeedsUser = true;
            changed(s);
        });
        if (latch.await(timeoutMs, TimeUnit.MILLISECONDS)) return s.cardAnswer;
        // Unanswered: the card goes away, unless another question took its place meanwhile.
        main.post(() -> { if (cards.get(s.id) == latch) answer(s, ""); });
        return "";
    }

    /** The user's answer to the chat's card; it closes the card. */
    void answer(Sessions.Session s, String answer) {
        s.cardAnswer = answer;
        s.cardKind = null;
        s.cardText = null;
        s.cardOptions = null;
        CountDownLatch latch = cards.remove(s.id);
        if (latch != null) latch.countDown();
        changed(s);
    }

    private void changed(Sessions.Session s) {
        for (Listener l : listeners) l.onChatChanged(s);
    }

    private void start(Sessions.Session s) {
        long now = System.currentTimeMillis();
        s.running = true;
        s.status = "Trabalhando…";
        s.runUsedPhoneTool = false;
        s.updatedAt = now;
        Run run = new Run(s, new Sessions.Message("assistant", "", now));
        s.messages.add(run.reply);
        runs.put(s.id, run);
        Sessions.save(ctx, s);
        changed(s);
        String prompt = s.pendingText;
        if (s.pendingFiles != null && !s.pendingFiles.isEmpty())
            prompt += "\n\nArquivos anexados:\n" + String.join("\n", s.pendingFiles);
        String model = s.model == null ? "" : s.model;
        String resume = s.cliSession == null ? "" : s.cliSession;
        // The phone tools, as the server "phone" at this chat's address; the token stays in Linux.
        McpServer.start(ctx);
        String url = "http://127.0.0.1:" + McpServer.PORT + "/mcp/" + s.id;
        String cmd;
        boolean stdin = true;
        if ("claude".equals(s.agent)) {
            cmd = "claude -p --output-format stream-json --verbose" + (model.isEmpty() ? "" : " --model " + q(model))
                    + (resume.isEmpty() ? "" : " --resume " + q(resume)) + " --mcp-config " + q("{\"mcpServers\":{\"phone\":"
                    + "{\"type\":\"http\",\"url\":\"" + url + "\",\"headers\":{\"Authorization\":\"Bearer ${HASI_MCP_TOKEN}\"}}}}");
        } else if ("codex".equals(s.agent)) {
            cmd = "codex exec --json --skip-git-repo-check" + (model.isEmpty() ? "" : " -m " + q(model))
                    + " -c " + q("mcp_servers.phone.url=\"" + url + "\"")
                    + " -c " + q("mcp_servers.phone.bearer_token_env_var=\"HASI_MCP_TOKEN\"")
                    + (resume.isEmpty() ? "" : " resume " + q(resume)) + " -";
        } else {
            // The terminal agent also takes the user's remote MCPs (Ajustes → MCPs) on every turn,
            // each with its key from the mirror McpSecrets keeps in Linux.
            JSONObject config = new JSONObject(), keys;
            try {
                keys = new JSONObject(new String(Files.readAllBytes(new File(Linux.root(ctx),
                        "root/.hasi/mcps-secrets.json").toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                keys = new JSONObject();                    // no key saved yet
            }
            try {
                JSONObject mcp = new JSONObject();
                for (McpStore.Mcp m : McpStore.list(ctx)) {
                    if (m.disabled) continue;
                    JSONObject server = new JSONObject().put("type", "remote").put("url", m.url);
                    if (!keys.optString(m.name).isEmpty())
                        server.put("headers", new JSONObject().put("Authorization", "Bearer " + keys.optString(m.name)));
                    mcp.put(m.name, server);
                }
                mcp.put("phone", new JSONObject().put("type", "remote").put("url", url)
                        .put("headers", new JSONObject().put("Authorization", "Bearer {env:HASI_MCP_TOKEN}")));
                config.put("mcp", mcp);
            } catch (Exception ignored) {
                // put only throws on a null key, and names are never null.
            }
            cmd = "env OPENCODE_CONFIG_CONTENT=" + q(config.toString())
                    + " opencode run --format json" + (model.isEmpty() ? "" : " -m " + q(model))
                    + (resume.isEmpty() ? "" : " --session " + q(resume)) + " " + q(prompt);
            stdin = false;
        }
        String shell = "export HASI_MCP_TOKEN=\"$(cat /root/.hasi/mcp-token 2>/dev/null)\"; exec " + cmd;
        String input = stdin ? prompt : "";
        new Thread(() -> run.read(shell, input), "chat-" + s.id).start();
    }

    private static String q(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /** The end of a turn's process, on the main thread. */
    private void finish(Run run, String exitError, String phase) {
        Sessions.Session s = run.session;
        if (run.stopped) return;
        runs.remove(s.id);
        String error = run.error != null ? run.error : exitError;
        run.reply.unverified = run.evidence.requiresVerification();
        if (error != null && run.reply.text.isEmpty() && run.reply.steps.isEmpty()) s.messages.remove(run.reply);
        if (error != null && RecoveryPolicy.looksTransient(error) && RecoveryPolicy.canRetry(s)) {
            // The turn goes on: still running, its text sent again after a pause.
            long delay = RecoveryPolicy.delayMs(s.recoveryAttempts);
            s.recoveryAttempts++;
            s.status = "Falha temporária. Tentando de novo (" + s.recoveryAttempts + "/"
                    + RecoveryPolicy.MAX_AUTOMATIC_RETRIES + ")…";
            main.postDelayed(() -> start(s), s, delay);
        } else {
            s.running = false;
            s.status = null;
            // A scheduled agent's grant to act without asking ends with its run.
            Guard.endRun(s.id);
            if (error == null) {
                s.pendingText = "";
            } else {
                s.messages.add(new Sessions.Message("error", error, System.currentTimeMillis()));
                if (AuthStore.hasSession(ctx)) {
                    new Thread(() -> {
                        try {
                            new ControlPlaneClient(ctx).reportExecutionIncident(s.id, s.agent, phase, error);
                        } catch (Exception ignored) {
                            // The incident is a diagnostic; the chat already shows the error.
                        }
                    }).start();
                }
            }
        }
        s.updatedAt = System.currentTimeMillis();
        Sessions.save(ctx, s);
        changed(s);
    }

    /** One turn's process: read on its own thread, applied on the main thread. */
    private final class Run {
        final Sessions.Session session;
        final Sessions.Message reply;
        final ExecutionEvidence evidence = new ExecutionEvidence();
        volatile Process process;
        volatile boolean stopped;
        String error;

        Run(Sessions.Session session, Sessions.Message reply) {
            this.session = session;
            this.reply = reply;
        }

        void read(String shell, String input) {
            ArrayDeque<String> noise = new ArrayDeque<>();
            String exitError = null;
            String phase = "run";
            try {
                ProcessBuilder pb = Linux.builder(ctx, "/bin/sh", "-c", shell);
                pb.redirectErrorStream(true);
                phase = "start";
                process = pb.start();
                phase = "run";
                if (stopped) Linux.kill(process);
                try (OutputStream out = process.getOutputStream()) {
                    out.write(input.getBytes(StandardCharsets.UTF_8));
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    String l = line.trim();
                    if (l.startsWith("{")) {
                        main.post(() -> { if (!stopped) apply(l); });
                    } else if (!l.isEmpty()) {
                        noise.add(l);
                        if (noise.size() > 4) noise.poll();
                    }
                }
                int code = process.waitFor();
                if (code != 0)
                    exitError = noise.isEmpty() ? Account.nameOf(session.agent) + " terminou com o código " + code + "." : String.join("\n", noise);
            } catch (Exception e) {
                exitError = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            String err = exitError, ph = phase;
            main.post(() -> finish(this, err, ph));
        }

        /** One JSON line of the CLI (see the formats above). */
        void apply(String line) {
            JSONObject o;
            try {
                o = new JSONObject(line);
            } catch (Exception e) {
                return;
            }
            String id = o.optString("session_id", o.optString("thread_id", o.optString("sessionID", "")));
            if (!id.isEmpty()) session.cliSession = id;
            JSONObject part = o.optJSONObject("part");
            JSONObject item = o.optJSONObject("item");
            long now = System.currentTimeMillis();
            switch (o.optString("type")) {
                case "assistant":
                case "user": {
                    JSONObject message = o.optJSONObject("message");
                    JSONArray content = message == null ? null : message.optJSONArray("content");
                    for (int i = 0; content != null && i < content.length(); i++) {
                        JSONObject c = content.optJSONObject(i);
                        if (c == null) continue;
                        String type = c.optString("type");
                        if ("text".equals(type)) text(c.optString("text"));
                        else if ("tool_use".equals(type)) step(c.optString("id"), c.optString("name"), c.optJSONObject("input"), now, 0);
                        else if ("tool_result".equals(type)) end(c.optString("tool_use_id"), now);
                    }
                    break;
                }
                case "result":
                    if (o.optBoolean("is_error")) error = o.optString("result", "O agente falhou.");
                    else if (reply.text.isEmpty()) text(o.optString("result"));
                    break;
                case "item.started":
                case "item.completed":
                    if (item == null) break;
                    if ("agent_message".equals(item.optString("type"))) {
                        text(item.optString("text"));
                    } else if (!"reasoning".equals(item.optString("type"))) {
                        String name = item.has("tool") ? "mcp__" + item.optString("server") + "__" + item.optString("tool")
                                : item.optString("command", item.optString("type"));
                        if (o.optString("type").equals("item.started") || find(item.optString("id")) == null)
                            step(item.optString("id"), name, null, now, 0);
                        if (o.optString("type").equals("item.completed")) end(item.optString("id"), now);
                    }
                    break;
                case "text":
                    if (part != null) text(part.optString("text"));
                    break;
                case "tool_use":
                    if (part == null) break;
                    JSONObject state = part.optJSONObject("state");
                    JSONObject time = state == null ? null : state.optJSONObject("time");
                    String tool = part.optString("tool");
                    if (tool.startsWith("phone_")) tool = "mcp__phone__" + tool.substring(6);
                    step(part.optString("id"), tool, state == null ? null : state.optJSONObject("input"),
                            time == null ? now : time.optLong("start", now), time == null ? now : time.optLong("end", now));
                    break;
                case "turn.failed":
                case "error": {
                    JSONObject e = o.optJSONObject("error");
                    error = e != null ? e.optString("message", "O agente falhou.") : o.optString("message", "O agente falhou.");
                    break;
                }
                default:
                    return;
            }
            changed(session);
        }

        private void text(String t) {
            if (t == null || t.trim().isEmpty()) return;
            reply.text = reply.text.isEmpty() ? t.trim() : reply.text + "\n\n" + t.trim();
        }

        private void step(String id, String name, JSONObject input, long start, long end) {
            evidence.recordTool(name);
            if (name.startsWith("mcp__phone__")) session.runUsedPhoneTool = true;
            String label = name;
            // The first text argument (a command, a path, a query) says what the step did.
            for (int i = 0; input != null && input.names() != null && i < input.names().length(); i++) {
                Object v = input.opt(input.names().optString(i));
                if (v instanceof String && !((String) v).isEmpty()) {
                    String a = ((String) v).replace('\n', ' ');
                    label += ": " + (a.length() > 60 ? a.substring(0, 59) + "…" : a);
                    break;
                }
            }
            reply.steps.add(new Sessions.Step(id, label, start, end));
        }

        private Sessions.Step find(String id) {
            for (Sessions.Step st : reply.steps) if (st.id.equals(id)) return st;
            return null;
        }

        private void end(String id, long at) {
            Sessions.Step st = find(id);
            if (st != null && st.finishedAt == 0) st.finishedAt = at;
        }
    }
}

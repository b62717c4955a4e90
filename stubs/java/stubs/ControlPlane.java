package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the HASi control-plane server (the app's R.string.hasi_control_plane_url): it
 * serves exactly the routes the app calls, with the JSON shapes its callers read, and keeps all
 * state in memory, computed from what it is sent. Each account gets a stand-in desktop (a desktop
 * device that is online while not revoked, one empty desktop chat) that runs the remote tasks sent
 * to it and answers from their prompt. Billing is a plain stand-in: checkouts stay unpaid.
 * Tests start it in-process with start(8787), the port hasi_control_plane_url names; for runs: `mvn -q -o test-compile && java -cp
 * target/test-classes:$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 * stubs.ControlPlane` (port 8787, or the first argument).
 */
public final class ControlPlane {
    /** The release the update feed announces; the app asks with its own versionCode. */
    private static final String RELEASE_NAME = "2.3.30";
    private static final int RELEASE_CODE = 226;
    private static final String RELEASE_NOTES = "## Novidades\n- **Desktop**: tarefas mostram o andamento ao vivo.\n"
            + "- Sessões: encerrar um aparelho desconecta na hora.";
    private static final long ACCESS_TTL_MS = 15 * 60_000L;
    /** Pause between the stand-in desktop's steps of a task, so a cancel can land in between. */
    private static final long STEP_MS = 150;
    /** plan code, name, product, monthly price in cents, months */
    private static final Object[][] PLANS = {
            {"mobile_monthly", "HASi APK", "mobile", 2990, 1},
            {"desktop_monthly", "HASi Desktop", "desktop", 3990, 1},
            {"bundle_yearly", "HASi Desktop + APK anual", "bundle", 4990, 12},
    };

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ScheduledExecutorService desktop = Executors.newSingleThreadScheduledExecutor();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Grant> byAccess = new HashMap<>();
    private final Map<String, Grant> byRefresh = new HashMap<>();
    private int ids;
    private volatile boolean stopped;

    private ControlPlane(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ControlPlane start(int port) throws IOException { return new ControlPlane(port); }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        stopped = true;
        synchronized (this) { notifyAll(); }
        server.stop(0);
        desktop.shutdownNow();
        pool.shutdownNow();
    }

    /**
     * The account's stand-in desktop quits: its last heartbeat stays at {@code lastSeen}, so it
     * reads as online until that is 45 s old, as a desktop host that was closed then; the tasks
     * sent to it meanwhile stay pending.
     */
    public synchronized void closeDesktop(String email, Instant lastSeen) {
        for (Device d : accounts.get(email.toLowerCase()).devices) if ("desktop".equals(d.platform)) d.lastSeen = lastSeen;
    }

    /** What the account's app reported, for tests: its execution incidents, or its diagnostics (support). */
    public synchronized List<JSONObject> reports(String email, boolean incidents) {
        Account a = accounts.get(email.toLowerCase());
        return new ArrayList<>(incidents ? a.incidents : a.diagnostics);
    }

    public static void main(String[] args) throws Exception {
        ControlPlane plane = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("HASi control-plane stand-in on http://127.0.0.1:" + plane.port());
        Thread.currentThread().join();
    }

    // -- state ---------------------------------------------------------------------------------

    private static final class Account {
        String id, email, displayName, salt, hash;
        final Instant created = Instant.now();
        JSONObject state = new JSONObject();
        JSONArray agents = new JSONArray(), skills = new JSONArray();
        final List<Device> devices = new ArrayList<>();
        final List<JSONObject> diagnostics = new ArrayList<>(), incidents = new ArrayList<>();
        final List<Task> tasks = new ArrayList<>();
        final List<Chat> chats = new ArrayList<>();
        final List<JSONObject> payments = new ArrayList<>();
        final Map<String, JSONObject> subscriptions = new TreeMap<>();
    }

    private static final class Device {
        String id, name, platform, installationId, appVersion;
        Instant lastSeen, revokedAt;
    }

    /** One signed-in session of a device: a refresh token and the access token it last issued. */
    private static final class Grant {
        Account account; Device device; String access, refresh; long expires; boolean ended;
    }

    private static final class Chat {
        String id, title, directory; Instant updated = Instant.now();
        final JSONArray messages = new JSONArray();
    }

    private static final class Task {
        String id, prompt, model, sessionId, key, status = "pending", result, error;
        Instant created = Instant.now(), updated = created;
        final List<JSONObject> events = new ArrayList<>();
    }

    // -- HTTP ----------------------------------------------------------------------------------

    /** A refusal carrying the HTTP status and the `error` text the app shows or maps. */
    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String error) { super(error); this.status = status; }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestMethod(), ex.getRequestURI().getRawPath().replaceAll("/+$", ""));
        } catch (Refusal r) {
            fail(ex, r.status, r.getMessage());
        } catch (Exception e) {
            fail(ex, 500, String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path) throws Exception {
        String[] p = path.substring(1).split("/");
        for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], "UTF-8");
        // The route's key puts "*" in place of the id segment; p keeps the ids.
        String[] key = p.clone();
        if (p.length == 3 && p[0].equals("me") && p[1].equals("devices") && !p[2].equals("touch")) key[2] = "*";
        if (p.length >= 4 && p[0].equals("me") && p[1].equals("remote")) key[3] = "*";
        if (p.length == 2 && (p[0].equals("checkout") || p[0].equals("updates") && !p[1].equals("latest"))) key[1] = "*";
        String route = method + " /" + String.join("/", key);
        switch (route) {
            case "POST /auth/register": send(ex, 200, register(body(ex))); return;
            case "POST /auth/login": send(ex, 200, login(body(ex))); return;
            case "POST /auth/refresh": send(ex, 200, refresh(body(ex))); return;
            case "POST /auth/logout": send(ex, 200, logout(body(ex))); return;
            case "GET /updates/latest": send(ex, 200, latest(ex)); return;
            case "GET /updates/*": apk(ex, p[1]); return;
            case "GET /checkout/*": checkoutPage(ex, p[1]); return;
            case "GET /linux/rootfs.tar.gz": rootfs(ex); return;
            default:
        }
        if (!p[0].equals("me")) throw new Refusal(404, "Rota desconhecida: " + route);
        Grant g = grant(ex);
        Account a = g.account;
        if (route.equals("GET /me/remote/tasks/*/events/stream")) {
            Task t;
            synchronized (this) { t = find(a, p[3]); }
            stream(ex, t, query(ex, "after", 0));
            return;
        }
        synchronized (this) {
            switch (route) {
                case "GET /me": send(ex, 200, me(a)); return;
                case "PATCH /me/devices/touch": g.device.lastSeen = Instant.now(); send(ex, 200, json("device", device(g.device))); return;
                case "GET /me/devices": send(ex, 200, devices(a)); return;
                case "DELETE /me/devices/*": send(ex, 200, revoke(a, p[2])); return;
                case "GET /me/entitlements": send(ex, 200, entitlements(a)); return;
                case "POST /me/execution-incidents": send(ex, 200, record(a.incidents, "inc", incident(body(ex)))); return;
                case "POST /me/diagnostics": send(ex, 200, record(a.diagnostics, "diag", diagnostic(body(ex)))); return;
                case "GET /me/sync": send(ex, 200, json("state", a.state)); return;
                case "PUT /me/sync": a.state = state(body(ex)); send(ex, 200, json("updated_at", now())); return;
                case "GET /me/agents": send(ex, 200, json("agents", a.agents)); return;
                case "PUT /me/agents": a.agents = array(ex); send(ex, 200, json("count", a.agents.length())); return;
                case "GET /me/skills": send(ex, 200, json("skills", a.skills)); return;
                case "PUT /me/skills": a.skills = array(ex); send(ex, 200, json("count", a.skills.length())); return;
                case "GET /me/desktop/sessions": send(ex, 200, chats(a)); return;
                case "POST /me/remote/tasks": send(ex, 200, createTask(a, body(ex))); return;
                case "GET /me/remote/tasks": send(ex, 200, listTasks(a, query(ex, "limit", 50))); return;
                case "GET /me/remote/tasks/*": send(ex, 200, task(find(a, p[3]))); return;
                case "GET /me/remote/tasks/*/events":
                    send(ex, 200, events(find(a, p[3]), query(ex, "after", 0), query(ex, "limit", 100))); return;
                case "POST /me/remote/tasks/*/cancel": send(ex, 200, cancel(a, find(a, p[3]))); return;
                case "GET /me/plans": send(ex, 200, plans()); return;
                case "POST /me/checkout": send(ex, 200, checkout(ex, a, body(ex))); return;
                case "GET /me/finance": send(ex, 200, finance(a)); return;
                default: throw new Refusal(404, "Rota desconhecida: " + route);
            }
        }
    }

    private static void fail(HttpExchange ex, int status, String error) throws IOException {
        send(ex, status, "application/json; charset=utf-8",
                ("{\"error\":" + JSONObject.quote(error) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject body(HttpExchange ex) throws Exception {
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        try { return raw.isEmpty() ? new JSONObject() : new JSONObject(raw); }
        catch (Exception e) { throw new Refusal(400, "JSON inválido."); }
    }

    private static JSONArray array(HttpExchange ex) throws Exception {
        try { return new JSONArray(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new Refusal(400, "Esperava uma lista JSON."); }
    }

    private static int query(HttpExchange ex, String name, int fallback) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String pair : q.split("&")) {
            if (pair.startsWith(name + "=")) {
                try { return Integer.parseInt(pair.substring(name.length() + 1)); } catch (NumberFormatException ignored) { }
            }
        }
        return fallback;
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static JSONObject json(String key, Object value) throws Exception { return new JSONObject().put(key, value); }

    private static String now() { return Instant.now().toString(); }

    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null ? "127.0.0.1:" + ex.getLocalAddress().getPort() : host);
    }

    private synchronized String id(String prefix) { return prefix + "_" + (++ids); }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // -- accounts and tokens -------------------------------------------------------------------

    private String hash(String salt, String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(digest);
    }

    private synchronized JSONObject register(JSONObject body) throws Exception {
        String email = body.optString("email", "").trim().toLowerCase();
        String password = body.optString("password", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(400, "Informe um e-mail válido.");
        if (password.length() < 8) throw new Refusal(400, "A senha precisa de pelo menos 8 caracteres.");
        if (accounts.containsKey(email)) throw new Refusal(409, "Este e-mail já tem uma conta HASi.");
        Account a = new Account();
        a.id = id("usr");
        a.email = email;
        String name = body.optString("displayName", "").trim();
        a.displayName = name.isEmpty() ? email.substring(0, email.indexOf('@')) : name;
        a.salt = token();
        a.hash = hash(a.salt, password);
        // The account's stand-in desktop: a desktop device and one empty chat in its home folder.
        Device pc = new Device();
        pc.id = id("dev");
        pc.name = "Desktop de " + a.displayName;
        pc.platform = "desktop";
        pc.installationId = "desktop-" + a.id;
        a.devices.add(pc);
        Chat chat = new Chat();
        chat.id = id("ses");
        chat.title = "Novo chat";
        chat.directory = "/home/" + email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9._-]", "") + "/hasi";
        a.chats.add(chat);
        accounts.put(email, a);
        return signIn(a, body.optJSONObject("device"));
    }

    private synchronized JSONObject login(JSONObject body) throws Exception {
        Account a = accounts.get(body.optString("email", "").trim().toLowerCase());
        if (a == null) throw new Refusal(401, "Nenhuma conta HASi com este e-mail.");
        if (!a.hash.equals(hash(a.salt, body.optString("password", "")))) throw new Refusal(401, "Senha incorreta.");
        return signIn(a, body.optJSONObject("device"));
    }

    /** The device is found by its installation id, so signing in again revives the same entry. */
    private JSONObject signIn(Account a, JSONObject info) throws Exception {
        if (info == null) info = new JSONObject();
        String installation = info.optString("installationId", "");
        Device d = null;
        for (Device each : a.devices) if (!installation.isEmpty() && installation.equals(each.installationId)) d = each;
        if (d == null) {
            d = new Device();
            d.id = id("dev");
            d.installationId = installation.isEmpty() ? d.id : installation;
            a.devices.add(d);
        }
        d.name = info.optString("name", "Aparelho");
        d.platform = info.optString("platform", "android");
        d.appVersion = info.optString("appVersion", "");
        d.lastSeen = Instant.now();
        d.revokedAt = null;
        Grant g = new Grant();
        g.account = a;
        g.device = d;
        issue(g);
        return tokens(g).put("user", me(a));
    }

    private void issue(Grant g) {
        byAccess.remove(g.access);
        byRefresh.remove(g.refresh);
        g.access = token();
        g.refresh = token();
        g.expires = System.currentTimeMillis() + ACCESS_TTL_MS;
        byAccess.put(g.access, g);
        byRefresh.put(g.refresh, g);
    }

    private static JSONObject tokens(Grant g) throws Exception {
        return new JSONObject().put("accessToken", g.access).put("refreshToken", g.refresh)
                .put("expiresIn", ACCESS_TTL_MS / 1000);
    }

    /** Refresh rotates both tokens; the old refresh token is spent. */
    private synchronized JSONObject refresh(JSONObject body) throws Exception {
        Grant g = byRefresh.get(body.optString("refreshToken", ""));
        if (g == null) throw new Refusal(401, "invalid_refresh_token");
        issue(g);
        return tokens(g);
    }

    private synchronized JSONObject logout(JSONObject body) throws Exception {
        Grant g = byRefresh.get(body.optString("refreshToken", ""));
        if (g != null) end(g.device);
        return json("ok", true);
    }

    /**
     * Revoking a device ends its sessions: their access tokens answer 401 session_revoked and their
     * refresh tokens are spent, even if the device signs in again later.
     */
    private void end(Device d) {
        d.revokedAt = Instant.now();
        for (Grant g : byAccess.values()) if (g.device == d) g.ended = true;
        byRefresh.values().removeIf(g -> g.device == d);
    }

    private synchronized Grant grant(HttpExchange ex) throws Refusal {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Grant g = header == null || !header.startsWith("Bearer ") ? null : byAccess.get(header.substring(7).trim());
        if (g == null) throw new Refusal(401, "Sessão HASi inválida.");
        if (g.ended) throw new Refusal(401, "session_revoked");
        if (System.currentTimeMillis() > g.expires) throw new Refusal(401, "Sessão HASi expirada.");
        return g;
    }

    private static JSONObject me(Account a) throws Exception {
        return new JSONObject().put("id", a.id).put("email", a.email).put("displayName", a.displayName)
                .put("created_at", a.created.toString());
    }

    // -- devices, entitlements, diagnostics ----------------------------------------------------

    /** The stand-in desktop heartbeats (is seen now) while it runs: until it is closed or revoked. */
    private static JSONObject device(Device d) throws Exception {
        Instant seen = "desktop".equals(d.platform) && d.revokedAt == null && d.lastSeen == null ? Instant.now() : d.lastSeen;
        JSONObject o = new JSONObject().put("id", d.id).put("name", d.name).put("platform", d.platform)
                .put("installation_id", d.installationId);
        if (d.appVersion != null && !d.appVersion.isEmpty()) o.put("app_version", d.appVersion);
        if (seen != null) o.put("last_seen_at", seen.toString());
        if (d.revokedAt != null) o.put("revoked_at", d.revokedAt.toString());
        return o;
    }

    private static JSONObject devices(Account a) throws Exception {
        JSONArray list = new JSONArray();
        for (Device d : a.devices) list.put(device(d));
        return json("devices", list);
    }

    private JSONObject revoke(Account a, String id) throws Exception {
        for (Device d : a.devices) {
            if (d.id.equals(id)) {
                if (d.revokedAt == null) end(d);
                return json("device", device(d));
            }
        }
        throw new Refusal(404, "Aparelho não encontrado.");
    }

    /** Products come only from active subscriptions, and the stand-in billing never activates one. */
    private static JSONObject entitlements(Account a) throws Exception {
        JSONArray products = new JSONArray();
        for (JSONObject s : a.subscriptions.values()) if ("active".equals(s.optString("status"))) products.put(s.optString("product"));
        return new JSONObject().put("plan", products.length() == 0 ? "free" : "paid").put("products", products);
    }

    private static JSONObject incident(JSONObject body) throws Exception {
        if (body.optString("message", "").trim().isEmpty()) throw new Refusal(400, "Incidente sem mensagem.");
        JSONObject o = new JSONObject();
        for (String key : new String[] {"sessionId", "backend", "phase", "message"}) o.put(key, body.optString(key, ""));
        return o;
    }

    private static JSONObject diagnostic(JSONObject body) throws Exception {
        String summary = body.optString("summary", "").trim();
        if (summary.isEmpty()) throw new Refusal(400, "Escreva a mensagem para o suporte.");
        return new JSONObject().put("scope", body.optString("scope", "support"))
                .put("subject", body.optString("subject", summary.length() > 60 ? summary.substring(0, 60) : summary))
                .put("summary", summary);
    }

    private JSONObject record(List<JSONObject> into, String prefix, JSONObject item) throws Exception {
        item.put("id", id(prefix)).put("created_at", now()).put("status", "received");
        into.add(item);
        return item;
    }

    private static JSONObject state(JSONObject body) throws Exception {
        JSONObject state = body.optJSONObject("state");
        if (state == null) throw new Refusal(400, "Corpo sem \"state\".");
        return state;
    }

    // -- the stand-in desktop: chats and remote tasks -----------------------------------------

    private static JSONObject chats(Account a) throws Exception {
        JSONArray list = new JSONArray();
        for (Chat c : a.chats) {
            JSONObject last = c.messages.length() == 0 ? null : c.messages.getJSONObject(c.messages.length() - 1);
            list.put(new JSONObject().put("sessionId", c.id).put("title", c.title).put("directory", c.directory)
                    .put("excerpt", last == null ? "" : last.optString("text")).put("timeUpdated", c.updated.toString())
                    .put("messages", c.messages));
        }
        return json("sessions", list);
    }

    private Chat chat(Account a, String id) {
        for (Chat c : a.chats) if (c.id.equals(id)) return c;
        return null;
    }

    /** The same 45 s heartbeat window the app applies. */
    private static boolean desktopOnline(Account a) {
        Instant cutoff = Instant.now().minusSeconds(45);
        for (Device d : a.devices) {
            if ("desktop".equals(d.platform) && d.revokedAt == null && (d.lastSeen == null || d.lastSeen.isAfter(cutoff))) return true;
        }
        return false;
    }

    private JSONObject createTask(Account a, JSONObject body) throws Exception {
        String prompt = body.optString("prompt", "").trim();
        if (prompt.isEmpty()) throw new Refusal(400, "Escreva o que o Desktop deve fazer.");
        String key = body.optString("idempotencyKey", "");
        for (Task t : a.tasks) if (!key.isEmpty() && key.equals(t.key)) return task(t);
        if (!desktopOnline(a)) throw new Refusal(409, "desktop_offline");
        String session = body.optString("sessionId", "");
        Chat chat = session.isEmpty() ? null : chat(a, session);
        if (!session.isEmpty() && chat == null) throw new Refusal(404, "Chat do Desktop não encontrado.");
        Task t = new Task();
        t.id = id("task");
        t.prompt = prompt;
        t.key = key;
        t.model = body.optString("model", "");
        t.sessionId = session;
        a.tasks.add(t);
        event(t, "task.created", "Recebida pelo Desktop");
        if (chat != null) say(chat, "user", prompt);
        desktop.schedule(() -> step(a, t, 1), STEP_MS, TimeUnit.MILLISECONDS);
        return task(t);
    }

    /** The desktop leases the task, works on the prompt and finishes, one step at a time; a closed one leases none. */
    private synchronized void step(Account a, Task t, int n) {
        if (!"pending".equals(t.status) && !"leased".equals(t.status) && !"running".equals(t.status)) return;
        for (Device d : a.devices) if (n == 1 && "desktop".equals(d.platform) && d.lastSeen != null) return;
        try {
            if (n == 1) {
                t.status = "leased";
                event(t, "task.leased", "Reservada pelo PC");
            } else if (n == 2) {
                t.status = "running";
                event(t, "task.started", "Trabalhando no PC");
                event(t, "task.progress", "Lendo o pedido: " + words(t.prompt) + " palavras");
            } else {
                String answer = answer(t.prompt);
                event(t, "task.stdout", "$ hasi " + t.prompt + "\n" + answer + "\n");
                t.status = "succeeded";
                t.result = answer;
                event(t, "task.succeeded", answer);
                Chat chat = chat(a, t.sessionId);
                if (chat != null) say(chat, "assistant", answer);
                return;
            }
        } catch (Exception e) {
            t.status = "failed";
            t.error = String.valueOf(e.getMessage());
            return;
        }
        desktop.schedule(() -> step(a, t, n + 1), STEP_MS, TimeUnit.MILLISECONDS);
    }

    private static int words(String text) { return text.trim().split("\\s+").length; }

    private static final Pattern ARITHMETIC = Pattern.compile("-?\\d+(?:[.,]\\d+)?(?:\\s*[-+*/x×]\\s*-?\\d+(?:[.,]\\d+)?)+");

    /** The desktop's answer: an arithmetic expression in the prompt is worked out, any other prompt is acknowledged as done. */
    private static String answer(String prompt) {
        Matcher m = ARITHMETIC.matcher(prompt);
        if (m.find()) {
            String expr = m.group().replace(',', '.').replace('x', '*').replace('×', '*').replaceAll("\\s+", "");
            double value = evaluate(expr);
            String shown = value == Math.rint(value) && !Double.isInfinite(value) ? String.valueOf((long) value) : String.valueOf(value);
            return m.group().trim() + " = " + shown;
        }
        return "Feito no Desktop: " + prompt + " (" + words(prompt) + " palavras)";
    }

    /** Evaluates + - * / with the usual precedence, left to right. */
    private static double evaluate(String expr) {
        Matcher t = Pattern.compile("([-+]?)(-?\\d+(?:\\.\\d+)?)((?:[*/]-?\\d+(?:\\.\\d+)?)*)").matcher(expr);
        double total = 0;
        while (t.find()) {
            if (t.group().isEmpty()) continue;
            double term = Double.parseDouble(t.group(2));
            Matcher f = Pattern.compile("([*/])(-?\\d+(?:\\.\\d+)?)").matcher(t.group(3));
            while (f.find()) term = f.group(1).equals("*") ? term * Double.parseDouble(f.group(2)) : term / Double.parseDouble(f.group(2));
            total += "-".equals(t.group(1)) ? -term : term;
        }
        return total;
    }

    private void say(Chat chat, String role, String text) throws Exception {
        chat.messages.put(new JSONObject().put("role", role).put("text", text).put("time", now()));
        if ("Novo chat".equals(chat.title) && "user".equals(role)) chat.title = text.length() > 40 ? text.substring(0, 40) : text;
        chat.updated = Instant.now();
    }

    private void event(Task t, String type, String text) throws Exception {
        t.events.add(new JSONObject().put("sequence", t.events.size() + 1).put("event_type", type)
                .put("payload", json("text", text)).put("created_at", now()));
        t.updated = Instant.now();
        notifyAll();
    }

    private static JSONObject task(Task t) throws Exception {
        JSONObject o = new JSONObject().put("id", t.id).put("prompt", t.prompt).put("status", t.status)
                .put("created_at", t.created.toString()).put("updated_at", t.updated.toString());
        if (!t.model.isEmpty()) o.put("model", t.model);
        if (!t.sessionId.isEmpty()) o.put("session_id", t.sessionId);
        if (t.result != null) o.put("result", t.result);
        if (t.error != null) o.put("error_message", t.error);
        return o;
    }

    private static Task find(Account a, String id) throws Refusal {
        for (Task t : a.tasks) if (t.id.equals(id)) return t;
        throw new Refusal(404, "Tarefa não encontrada.");
    }

    private static JSONObject listTasks(Account a, int limit) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = a.tasks.size() - 1; i >= 0 && list.length() < Math.max(1, Math.min(limit, 100)); i--) list.put(task(a.tasks.get(i)));
        return json("tasks", list);
    }

    private static JSONObject events(Task t, int after, int limit) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject e : t.events) if (e.getInt("sequence") > after && list.length() < Math.max(1, Math.min(limit, 100))) list.put(e);
        return json("events", list);
    }

    private JSONObject cancel(Account a, Task t) throws Exception {
        if (!"pending".equals(t.status) && !"leased".equals(t.status) && !"running".equals(t.status)) {
            throw new Refusal(409, "A tarefa já terminou.");
        }
        t.status = "canceled";
        event(t, "task.canceled", "Cancelada pelo celular");
        Chat chat = chat(a, t.sessionId);
        if (chat != null) say(chat, "assistant", "Tarefa cancelada.");
        return task(t);
    }

    /**
     * Server-sent events of one task from the cursor on. The stream stays open (with a comment
     * every 15 s) until the client leaves or the server stops, as a live stream does.
     */
    private void stream(HttpExchange ex, Task t, int after) throws Exception {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        int cursor = after;
        while (!stopped) {
            List<JSONObject> fresh = new ArrayList<>();
            synchronized (this) {
                for (JSONObject e : t.events) if (e.getInt("sequence") > cursor) fresh.add(e);
                if (fresh.isEmpty()) wait(15_000);
            }
            StringBuilder chunk = new StringBuilder(fresh.isEmpty() ? ": ping\n\n" : "");
            for (JSONObject e : fresh) {
                chunk.append("data: ").append(e).append("\n\n");
                cursor = e.getInt("sequence");
            }
            try {
                out.write(chunk.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException gone) {
                return;
            }
        }
    }

    // -- billing (stand-in: checkouts never turn paid) -----------------------------------------

    private static JSONObject plans() throws Exception {
        JSONArray list = new JSONArray();
        for (Object[] p : PLANS) list.put(plan(p));
        return json("plans", list);
    }

    private static JSONObject plan(Object[] p) throws Exception {
        return new JSONObject().put("code", p[0]).put("name", p[1]).put("product", p[2])
                .put("monthly_price_cents", p[3]).put("period_months", p[4]);
    }

    /** Records a pending payment and subscription and hands back a link that never turns paid. */
    private JSONObject checkout(HttpExchange ex, Account a, JSONObject body) throws Exception {
        String code = body.optString("planCode", "");
        for (Object[] p : PLANS) {
            if (!p[0].equals(code)) continue;
            JSONObject payment = new JSONObject().put("id", id("pay")).put("plan_code", code).put("plan_name", p[1])
                    .put("product", p[2]).put("amount_cents", (int) p[3] * (int) p[4]).put("status", "pending")
                    .put("created_at", now());
            a.payments.add(payment);
            if (!a.subscriptions.containsKey(code)) {
                a.subscriptions.put(code, new JSONObject().put("name", p[1]).put("product", p[2]).put("status", "pending"));
            }
            return json("url", base(ex) + "/checkout/" + payment.getString("id"));
        }
        throw new Refusal(404, "Plano desconhecido: " + code);
    }

    private void checkoutPage(HttpExchange ex, String id) throws Exception {
        JSONObject payment = null;
        synchronized (this) {
            for (Account a : accounts.values()) for (JSONObject p : a.payments) if (id.equals(p.optString("id"))) payment = p;
        }
        if (payment == null) throw new Refusal(404, "Pagamento não encontrado.");
        String html = "<!doctype html><meta charset=utf-8><title>HASi checkout</title><h1>" + payment.optString("plan_name")
                + "</h1><p>Valor: " + payment.optInt("amount_cents") / 100.0 + "</p>"
                + "<p>Pagamento pendente: este servidor de teste não cobra, a assinatura fica sem pagamento.</p>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject finance(Account a) throws Exception {
        JSONArray subs = new JSONArray(), payments = new JSONArray();
        for (JSONObject s : a.subscriptions.values()) subs.put(s);
        for (int i = a.payments.size() - 1; i >= 0; i--) payments.put(a.payments.get(i));
        // Usage: one event per remote task the account ran, bucketed by UTC day, month and year.
        JSONObject usage = new JSONObject();
        String[][] periods = {{"daily", "yyyy-MM-dd"}, {"monthly", "yyyy-MM"}, {"yearly", "yyyy"}};
        for (String[] period : periods) {
            TreeMap<String, Integer> counts = new TreeMap<>();
            DateTimeFormatter f = DateTimeFormatter.ofPattern(period[1]).withZone(ZoneOffset.UTC);
            for (Task t : a.tasks) counts.merge(f.format(t.created), 1, Integer::sum);
            JSONArray buckets = new JSONArray();
            for (Map.Entry<String, Integer> e : counts.entrySet()) buckets.put(new JSONObject().put("bucket", e.getKey()).put("events", e.getValue()));
            usage.put(period[0], buckets);
        }
        return new JSONObject().put("subscriptions", subs).put("wallet", json("balanceCents", 0))
                .put("payments", payments).put("usage", usage);
    }

    // -- updates and downloads -----------------------------------------------------------------

    /** Announces the release only to a client whose versionCode is older. */
    private static JSONObject latest(HttpExchange ex) throws Exception {
        if (query(ex, "versionCode", 0) >= RELEASE_CODE) return new JSONObject();
        return json("update", new JSONObject().put("versionName", RELEASE_NAME).put("versionCode", RELEASE_CODE)
                .put("notes", RELEASE_NOTES).put("apkUrl", base(ex) + "/updates/hasi-" + RELEASE_NAME + ".apk"));
    }

    /** The release file: a package of the release (its manifest alone: package, versionCode and
     *  versionName), made at run time by the aapt the build uses. */
    private static void apk(HttpExchange ex, String name) throws Exception {
        if (!name.equals("hasi-" + RELEASE_NAME + ".apk")) throw new Refusal(404, "Arquivo desconhecido: " + name);
        Path dir = Files.createTempDirectory("hasi-release");
        try {
            Files.write(dir.resolve("AndroidManifest.xml"), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"app.hasi.assistant\" android:versionCode=\"" + RELEASE_CODE + "\" android:versionName=\""
                    + RELEASE_NAME + "\" />").getBytes(StandardCharsets.UTF_8));
            Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir.resolve("AndroidManifest.xml").toString(),
                    "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", dir.resolve("hasi.apk").toString())
                    .redirectErrorStream(true).start();
            String said = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (aapt.waitFor() != 0) throw new Refusal(500, "aapt falhou: " + said);
            send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(dir.resolve("hasi.apk")));
        } finally {
            for (String f : new String[]{"AndroidManifest.xml", "hasi.apk"}) Files.deleteIfExists(dir.resolve(f));
            Files.delete(dir);
        }
    }

    private static void rootfs(HttpExchange ex) throws Exception {
        byte[] bytes;
        try {
            bytes = Rootfs.tarGz();
        } catch (FileNotFoundException e) {
            throw new Refusal(404, "Linux indisponível: " + e.getMessage());
        }
        send(ex, 200, "application/gzip", bytes);
    }
}

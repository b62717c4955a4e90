package app.hasi.assistant;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The phone tools for the agents: an MCP server (JSON-RPC 2.0 over HTTP POST, the streamable-HTTP
 * transport answering with plain JSON) on loopback, which the agent CLIs inside Linux reach as the
 * server "phone", so their tools are named mcp__phone__read_screen and so on.
 *
 * <p>Like MicServer, a fresh token is written into Linux at every start
 * ({@code /root/.hasi/mcp-token}); a request must carry {@code Authorization: Bearer TOKEN}. The
 * chat whose agent calls is the last path segment: a chat turn points its CLI at
 * {@code http://127.0.0.1:8767/mcp/CHAT_ID}. Calls without a chat (an agent outside HASi's chats)
 * go to {@code /mcp} and cannot raise cards.
 *
 * <p>Every action goes through the rules of Guard (the app's mode, Hasi's own controls, risky and
 * money labels, the ask and allow lists, approvals and run grants) and, for taps, the Reviewer.
 * confirm and ask, and any action the rules hold, wait on the calling chat's card (ChatHub.ask).
 */
final class McpServer {
    static final int PORT = 8767;

    /** The chat whose agent made the call running on this thread; null outside a call. */
    static final ThreadLocal<String> CALLER_CHAT = new ThreadLocal<>();

    /** How long a card waits for the user before the agent hears "no answer". */
    private static final long CARD_MS = 5 * 60_000L;

    private static String token;
    private static ServerSocket server;
    private static Context app;

    /** The action space of the last read_screen: refs index into it. Web refs are the page's own. */
    private static List<AccessibilityNodeInfo> lastNodes = new ArrayList<>();
    private static boolean lastWeb;

    private McpServer() {}

    /**
     * Serves on loopback with a fresh token. Idempotent: a running server stays, and its token is
     * written into Linux again, so a Linux installed anew since (or another context's) has it.
     */
    static synchronized void start(Context ctx) {
        app = ctx.getApplicationContext();
        try {
            if (server == null) {
                byte[] b = new byte[16];
                new SecureRandom().nextBytes(b);
                StringBuilder t = new StringBuilder();
                for (byte x : b) t.append(String.format("%02x", x));
                token = t.toString();
            }
            File tok = new File(Linux.root(ctx), "root/.hasi/mcp-token");
            tok.getParentFile().mkdirs();
            try (FileOutputStream os = new FileOutputStream(tok)) {
                os.write((token + "\n").getBytes(StandardCharsets.UTF_8));
            }
            if (server != null) return;
            // Loopback only: reachable from the proot, not from the network.
            server = new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) { return; }
        final ServerSocket srv = server;
        Thread accept = new Thread(() -> {
            while (!srv.isClosed()) {
                try {
                    Socket s = srv.accept();
                    // A card can hold a call for minutes, so every connection has its own thread.
                    new Thread(() -> serve(s), "mcp-client").start();
                } catch (IOException e) { break; }
            }
        }, "mcp-server");
        accept.setDaemon(true);
        accept.start();
    }

    static synchronized void stop() {
        if (server == null) return;
        try { server.close(); } catch (IOException ignored) { }
        server = null;
    }

    /** One connection, kept alive for as many requests as the client sends on it. */
    private static void serve(Socket sock) {
        try (Socket s = sock) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true) {
                String request = line(in);
                if (request == null || request.isEmpty()) return;
                Map<String, String> headers = new HashMap<>();
                for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                    int colon = h.indexOf(':');
                    if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
                int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
                byte[] body = new byte[length];
                for (int n = 0; n < length; ) {
                    int r = in.read(body, n, length - n);
                    if (r < 0) return;
                    n += r;
                }
                String[] parts = request.split(" ");
                String path = parts.length > 1 ? parts[1] : "";
                if (!("Bearer " + token).equals(headers.get("authorization"))) {
                    reply(out, 401, "{\"error\":\"unauthorized\"}");
                } else if (!"POST".equals(parts[0]) || !path.startsWith("/mcp")) {
                    // No server-sent event stream: every answer comes back on its POST.
                    reply(out, 405, "");
                } else {
                    String chat = path.startsWith("/mcp/") ? URLDecoder.decode(path.substring(5), "UTF-8") : null;
                    String answer = rpc(new JSONObject(new String(body, StandardCharsets.UTF_8)), chat);
                    if (answer == null) reply(out, 202, "");
                    else reply(out, 200, answer);
                }
            }
        } catch (Exception ignored) {
            // Client gone or a request that isn't HTTP: the connection just ends.
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) return b.size() == 0 ? null : b.toString("UTF-8");
            if (c != '\r') b.write(c);
        }
        return b.toString("UTF-8");
    }

    private static void reply(OutputStream out, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : code == 202 ? " Accepted" : " Error")
                + "\r\nContent-Type: application/json\r\nContent-Length: " + b.length + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(b);
        out.flush();
    }

    /** One JSON-RPC message; null for a notification, which gets no answer. */
    private static String rpc(JSONObject msg, String chat) throws Exception {
        if (!msg.has("id")) return null;
        String method = msg.optString("method");
        JSONObject params = msg.optJSONObject("params");
        if (params == null) params = new JSONObject();
        JSONObject out = new JSONObject().put("jsonrpc", "2.0").put("id", msg.get("id"));
        switch (method) {
            case "initialize":
                return out.put("result", new JSONObject()
                        .put("protocolVersion", params.optString("protocolVersion", "2025-06-18"))
                        .put("capabilities", new JSONObject().put("tools", new JSONObject()))
                        .put("serverInfo", new JSONObject().put("name", "phone").put("version", "1"))).toString();
            case "ping":
                return out.put("result", new JSONObject()).toString();
            case "tools/list":
                return out.put("result", new JSONObject().put("tools", tools())).toString();
            case "tools/call":
                JSONObject result = new JSONObject();
                CALLER_CHAT.set(chat);
                try {
                    Object content = call(params.optString("name"), params.optJSONObject("arguments") == null
                            ? new JSONObject() : params.getJSONObject("arguments"), chat);
                    result.put("content", content instanceof JSONArray ? content : text((String) content));
                } catch (Exception e) {
                    result.put("content", text(String.valueOf(e.getMessage()))).put("isError", true);
                } finally {
                    CALLER_CHAT.remove();
                }
                return out.put("result", result).toString();
            default:
                return out.put("error", new JSONObject().put("code", -32601).put("message", "unknown method " + method)).toString();
        }
    }

    private static JSONArray text(String s) throws Exception {
        return new JSONArray().put(new JSONObject().put("type", "text").put("text", s));
    }

    /** A tool's refusal, told to the agent as the call's error with the reason. */
    static final class Refused extends Exception {
        Refused(String why) { super(why); }
    }

    private static JSONArray tools() throws Exception {
        String[][] defs = {
            {"read_screen", "Read the app in front: its texts and an action space of numbered refs to tap, type into or scroll.", ""},
            {"screenshot", "A picture of the screen.", ""},
            {"list_apps", "The installed apps with their package and the access the user gives agents in each.", ""},
            {"get_location", "The phone's last known location.", ""},
            {"confirm", "Ask the user to approve a plan on an approval card; answers approved, rejected or the change wanted.", "plan"},
            {"ask", "Ask the user a question on a card, optionally with options (separated by |).", "question,options?"},
            {"notify", "Show a notification to the user.", "title,text"},
            {"open_app", "Open an installed app by package.", "package"},
            {"open_browser", "Open a page in HASi's browser, under the rules of the app named by permission_package.", "url,permission_package"},
            {"tap", "Tap the element with this ref from the last read_screen (or the point x,y). why: your reason.", "ref?,x?,y?,why?"},
            {"type", "Type text into the field with this ref from the last read_screen.", "ref,text"},
            {"scroll", "Scroll the screen (or the element ref) up or down.", "direction,ref?"},
            {"remember", "Save a memory about the user after they approve it.", "title,text"},
            {"forget", "Remove the memory with this title after the user approves.", "title"},
        };
        JSONArray out = new JSONArray();
        for (String[] d : defs) {
            JSONObject props = new JSONObject();
            JSONArray required = new JSONArray();
            for (String p : d[2].isEmpty() ? new String[0] : d[2].split(",")) {
                boolean optional = p.endsWith("?");
                String name = optional ? p.substring(0, p.length() - 1) : p;
                boolean number = name.equals("ref") || name.equals("x") || name.equals("y");
                props.put(name, new JSONObject().put("type", number ? "integer" : "string"));
                if (!optional) required.put(name);
            }
            out.put(new JSONObject().put("name", d[0]).put("description", d[1])
                    .put("inputSchema", new JSONObject().put("type", "object").put("properties", props).put("required", required)));
        }
        return out;
    }

    /** Runs one tool: a text for the agent, or a content array (the screenshot). */
    private static Object call(String name, JSONObject a, String chat) throws Exception {
        Context ctx = app;
        switch (name) {
            case "read_screen": return readScreen(ctx);
            case "screenshot": return screenshot(ctx);
            case "list_apps": return listApps(ctx);
            case "get_location": return location(ctx);
            case "confirm": {
                String plan = a.optString("plan"), answer = card(chat, "approval", plan, null);
                // The approved plan is the one the Reviewer trusts, and it covers one held action.
                if ("yes".equals(answer)) Guard.approved(plan);
                return "yes".equals(answer) ? "approved" : "no".equals(answer) ? "rejected"
                        : answer.isEmpty() ? "no answer" : answer;
            }
            case "ask": {
                String options = a.optString("options");
                String answer = card(chat, "question", a.optString("question"), options.isEmpty() ? null : options.split("\\|"));
                return answer.isEmpty() ? "no answer" : answer;
            }
            case "notify": return notify(ctx, a.optString("title"), a.optString("text"));
            case "open_app": return openApp(ctx, a.optString("package"));
            case "open_browser": return openBrowser(ctx, a.optString("url"), a.optString("permission_package"));
            case "tap": return tap(ctx, a, chat);
            case "type": return type(ctx, a.optInt("ref", -1), a.optString("text"));
            case "scroll": return scroll(ctx, a.optString("direction"), a.optInt("ref", -1));
            case "remember": {
                String title = a.optString("title"), body = a.optString("text");
                if (!"yes".equals(card(chat, "approval", "Lembrar: " + title + "\n" + body, null)))
                    throw new Refused("the user did not approve this memory");
                MemoryStore.save(ctx, "", title, body);
                CloudSyncManager.upload(ctx);
                return "saved";
            }
            case "forget": {
                String title = a.optString("title");
                if (!"yes".equals(card(chat, "approval", "Esquecer a memória: " + title, null)))
                    throw new Refused("the user did not approve removing this memory");
                MemoryStore.removeByTitle(ctx, title);
                CloudSyncManager.upload(ctx);
                return "removed";
            }
            default: throw new Refused("unknown tool " + name);
        }
    }

    // ── Cards ────────────────────────────────────────────────────────────

    /** The user's answer on the calling chat's card ("" when unanswered in time). */
    private static String card(String chat, String kind, String text, String[] options) throws Exception {
        Sessions.Session s = chat == null ? null : ChatHub.get(app).find(chat);
        if (s == null) throw new Refused("no HASi chat to ask the user in: call from a HASi chat");
        return ChatHub.get(app).ask(s, kind, text, options, CARD_MS);
    }

    // ── Reading ──────────────────────────────────────────────────────────

    private static HasiService service() throws Refused {
        HasiService s = HasiService.get();
        if (s == null) throw new Refused("HASi's accessibility service is off: ask the user to turn it on in Android's accessibility settings");
        return s;
    }

    /** The app whose rules apply to what is in front: the browser's identity while it is visible. */
    private static String front(Context ctx) throws Refused {
        if (BrowserActivity.agentBridge() != null) return Guard.foregroundPermissionPackage(ctx.getPackageName());
        AccessibilityNodeInfo root = service().getRootInActiveWindow();
        return root == null || root.getPackageName() == null ? null : root.getPackageName().toString();
    }

    /** Refuses when the app's mode is below the one the action needs (read, then execute). */
    private static void allow(Context ctx, String pkg, String need) throws Refused {
        if (pkg == null) throw new Refused("no app is in front");
        String[] mode = Guard.modeWhy(ctx, pkg, null);
        if ("execute".equals(mode[0]) || mode[0].equals(need)) return;
        String shown = "chat".equals(mode[0]) ? "Chat (no opening or reading its screen)" : "Read (reading and navigating only, no tapping or typing)";
        throw new Refused("refused: " + pkg + " is in " + shown + " mode" + (mode[1].isEmpty() ? "" : " · " + mode[1])
                + ". The user can change it in Ajustes › Permissões por app.");
    }

    private static String readScreen(Context ctx) throws Exception {
        String pkg = front(ctx);
        allow(ctx, pkg, "read");
        String head = "App: " + pkg + " · mode " + Guard.mode(ctx, pkg, null) + "\n";
        AgentWebViewBridge web = BrowserActivity.agentBridge();
        synchronized (McpServer.class) {
            lastWeb = web != null;
            if (web != null) return head + web.render();
            List<AccessibilityWindowInfo> windows = service().getWindows();
            lastNodes = new ArrayList<>();
            for (AccessibilityWindowInfo w : windows) {
                int type = w.getType();
                if (type == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY || type == AccessibilityWindowInfo.TYPE_INPUT_METHOD) continue;
                collect(ctx, w.getRoot(), lastNodes, 0);
            }
            return head + Reviewer.screen(windows, null) + "\n" + BrowserActionSpace.render(lastNodes);
        }
    }

    /** Visible nodes in window order, leaving out Hasi's own controls the agent may not touch. */
    private static void collect(Context ctx, AccessibilityNodeInfo n, List<AccessibilityNodeInfo> out, int depth) {
        if (n == null || !n.isVisibleToUser() || depth > 40 || out.size() > 300) return;
        if (Guard.offLimits(ctx, n)) return;
        out.add(n);
        for (int i = 0; i < n.getChildCount(); i++) collect(ctx, n.getChild(i), out, depth + 1);
    }

    private static Object screenshot(Context ctx) throws Exception {
        allow(ctx, front(ctx), "read");
        String png = service().screenshot();
        if (png == null) throw new Refused("the screen could not be captured");
        return new JSONArray().put(new JSONObject().put("type", "image").put("data", png).put("mimeType", "image/png"));
    }

    private static String listApps(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        StringBuilder out = new StringBuilder();
        for (ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            String pkg = r.activityInfo.packageName;
            if (pkg.equals(ctx.getPackageName())) continue;
            out.append(r.loadLabel(pm)).append(" · ").append(pkg).append(" · ").append(Guard.mode(ctx, pkg, null)).append('\n');
        }
        return out.length() == 0 ? "(no apps)" : out.toString();
    }

    private static String location(Context ctx) throws Refused {
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new Refused("HASi has no location permission");
        LocationManager lm = ctx.getSystemService(LocationManager.class);
        Location best = null;
        for (String p : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        if (best == null) throw new Refused("no known location yet");
        return best.getLatitude() + "," + best.getLongitude() + " (±" + Math.round(best.getAccuracy()) + " m)";
    }

    // ── Acting ───────────────────────────────────────────────────────────

    private static String notify(Context ctx, String title, String text) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("agent", "Avisos dos agentes", NotificationManager.IMPORTANCE_DEFAULT));
        Notification n = new Notification.Builder(ctx, "agent").setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true).build();
        try { nm.notify((int) (System.nanoTime() & 0xffff) + 100, n); } catch (SecurityException e) { return "notifications are off"; }
        return "shown";
    }

    private static String openApp(Context ctx, String pkg) throws Refused {
        allow(ctx, pkg, "read");
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) throw new Refused("no app " + pkg + " to open");
        ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return "opened " + pkg;
    }

    private static String openBrowser(Context ctx, String url, String pkg) throws Refused {
        if (pkg.trim().isEmpty()) throw new Refused("permission_package is required: the app whose rules apply to this page");
        allow(ctx, pkg, "read");
        ctx.startActivity(new Intent(ctx, BrowserActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(BrowserActivity.EXTRA_URL, url).putExtra(BrowserActivity.EXTRA_PERMISSION_PACKAGE, pkg));
        return "opened " + url + " with the rules of " + pkg;
    }

    /** The web bridge when the last read_screen was of the browser and it is still in front. */
    private static AgentWebViewBridge web() {
        AgentWebViewBridge web = BrowserActivity.agentBridge();
        return lastWeb && web != null ? web : null;
    }

    private static AccessibilityNodeInfo node(int ref) throws Refused {
        synchronized (McpServer.class) {
            if (ref < 0 || ref >= lastNodes.size()) throw new Refused("no element " + ref + ": call read_screen and use its refs");
            return lastNodes.get(ref);
        }
    }

    private static String tap(Context ctx, JSONObject a, String chat) throws Exception {
        int ref = a.optInt("ref", -1);
        AgentWebViewBridge web = web();
        if (web != null) {
            String pkg = BrowserActivity.activePermissionPackage();
            allow(ctx, pkg, "execute");
            String label = web.refLabel(ref);
            gate(ctx, chat, pkg, label, Guard.riskyString(label), a.optString("why"), null, null);
            if (!web.click(ref)) throw new Refused("the page did not answer");
            Guard.remember(ctx, label, pkg, appName(ctx, pkg));
            return "tapped [" + ref + "] " + label;
        }
        HasiService svc = service();
        List<AccessibilityWindowInfo> windows = svc.getWindows();
        AccessibilityNodeInfo n = a.has("x") ? Guard.nodeAt(windows, a.optInt("x"), a.optInt("y")) : node(ref);
        if (n == null) throw new Refused("nothing there to tap");
        if (Guard.offLimits(ctx, n)) throw new Refused("refused: HASi's own controls (its bubble, cards and settings) are off limits to agents");
        String pkg = Guard.permissionPackage(n);
        String label = Guard.buttonLabel(n);
        gate(ctx, chat, pkg, label, Prefs.guardBuiltin(ctx) ? Guard.riskyLabel(n) : null, a.optString("why"), n, windows);
        if (!svc.tap(n)) throw new Refused("the tap did not go through");
        Guard.remember(ctx, label, pkg, appName(ctx, pkg));
        return "tapped " + (label == null ? "the element" : "“" + label + "”");
    }

    /**
     * The rules for a tap, in order: the app's mode; money always asks the user; a label on the ask
     * list, or a risky one not on the allow list, asks unless the chat's run was authorized or a
     * plan was just approved (used once); otherwise the Reviewer judges, unless the user allowed
     * the label. An approval card that isn't approved refuses with the user's answer.
     */
    private static void gate(Context ctx, String chat, String pkg, String label, String risky, String why,
                             AccessibilityNodeInfo target, List<AccessibilityWindowInfo> windows) throws Exception {
        allow(ctx, pkg, "execute");
        boolean money = Guard.moneyRisk(label) || Guard.moneyApp(pkg);
        boolean allowed = Guard.listed(ctx, "allow", label, pkg);
        String reason = money ? "envolve dinheiro" : Guard.listed(ctx, "ask", label, pkg) ? "está em Sempre perguntar"
                : risky != null && !allowed ? "“" + risky + "” é uma ação arriscada" : null;
        if (reason != null && !money && (Guard.autoRun() || Guard.takeApproval())) reason = null;
        else if (reason == null && !allowed) {
            Sessions.Session s = chat == null ? null : ChatHub.get(app).find(chat);
            String harness = Reviewer.harness(ctx, s == null ? null : s.agent);
            if (harness != null) {
                Reviewer.Decision d = Reviewer.review(ctx, harness, s == null ? null : s.pendingText, why,
                        "tap “" + label + "” in " + pkg, windows == null ? "(a web page)" : Reviewer.screen(windows, target));
                if ("block".equals(d.decision)) throw new Refused("blocked by the safety reviewer (" + d.by + "): " + d.reason);
                if ("ask".equals(d.decision)) reason = d.by + " pede confirmação: " + d.reason;
            }
        }
        if (reason == null) return;
        String answer = card(chat, "approval", "Tocar em “" + label + "” em " + appName(ctx, pkg) + "? (" + reason + ")", null);
        if (!"yes".equals(answer)) throw new Refused(answer.isEmpty() ? "the user did not answer; nothing was tapped"
                : "no".equals(answer) ? "the user rejected tapping “" + label + "”" : answer);
    }

    private static String type(Context ctx, int ref, String text) throws Exception {
        AgentWebViewBridge web = web();
        if (web != null) {
            allow(ctx, BrowserActivity.activePermissionPackage(), "execute");
            if (!web.setText(ref, text, false)) throw new Refused("the page did not answer");
            return "typed";
        }
        HasiService svc = service();
        AccessibilityNodeInfo n = node(ref);
        if (Guard.offLimits(ctx, n)) throw new Refused("refused: HASi's own controls are off limits to agents");
        allow(ctx, Guard.permissionPackage(n), "execute");
        if (!n.isEditable()) throw new Refused("element " + ref + " is not a text field");
        if (!svc.type(n, text)) throw new Refused("the text did not go in");
        return "typed";
    }

    private static String scroll(Context ctx, String direction, int ref) throws Exception {
        AgentWebViewBridge web = web();
        if (web != null) {
            allow(ctx, BrowserActivity.activePermissionPackage(), "read");
            if (!web.scroll(direction)) throw new Refused("direction is up, down, left or right");
            return "scrolled " + direction;
        }
        service();
        AccessibilityNodeInfo n = ref >= 0 ? node(ref) : null;
        if (n == null) synchronized (McpServer.class) {
            for (AccessibilityNodeInfo x : lastNodes) if (x.isScrollable()) { n = x; break; }
        }
        if (n == null) throw new Refused("nothing scrollable: call read_screen first");
        if (Guard.offLimits(ctx, n)) throw new Refused("refused: HASi's own controls are off limits to agents");
        allow(ctx, Guard.permissionPackage(n), "read");
        boolean back = "up".equals(direction) || "left".equals(direction);
        if (!n.performAction(back ? AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD : AccessibilityNodeInfo.ACTION_SCROLL_FORWARD))
            throw new Refused("it did not scroll");
        return "scrolled " + direction;
    }

    private static String appName(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) { return pkg; }
    }
}

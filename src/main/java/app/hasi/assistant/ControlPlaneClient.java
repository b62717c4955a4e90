/*
 * Talks JSON over HTTP to a control-plane server whose base URL comes from a string resource.
 * login and register post credentials plus device details and return a Tokens pair. Almost every
 * account call first goes through syncSession, which checks /me with the stored access token,
 * refreshes once on a 401, saves the new pair and returns the token to use next. request and
 * requestArray share URL validation, timeouts, bearer auth and the mapping of non-2xx replies into
 * ServerException with its HTTP status, which syncSession reads to decide between refreshing and
 * signalling LoginGate.sessionLost.
 */
package app.hasi.assistant;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class ControlPlaneClient {
    private final Context context;
    /**
     * Keeps the application context, so the client can outlive the Activity or Service that built
     * it.
     */
    ControlPlaneClient(Context context) { this.context = context.getApplicationContext(); }

    Tokens login(String email, String password) throws Exception { return authenticate("/auth/login", email, password, null); }
    /**
     * Same flow as login; only register passes a displayName, and login's null leaves the field
     * out of the body.
     */
    Tokens register(String displayName, String email, String password) throws Exception { return authenticate("/auth/register", email, password, displayName); }

    /**
     * Needs both stored tokens, or throws with status 0. A 401 from /me triggers exactly one
     * refresh and one retry, so a second 401 still propagates, and any other error status is
     * rethrown untouched. The returned token is the one the caller must use for its follow-up
     * request.
     */
    String syncSession() throws Exception {
        String access = AuthStore.accessToken(context);
        String refresh = AuthStore.refreshToken(context);
        if (access == null || refresh == null) throw new ServerException("Sessão HASi não encontrada.");
        try {
            JSONObject me = request("GET", "/me", null, access);
            remember(me);
        } catch (ServerException e) {
            if (e.status != 401) throw e;
            Tokens refreshed;
            try {
                refreshed = refresh(refresh);
            } catch (ServerException refreshError) {
                // Only an explicit 401/403 from the refresh endpoint ends the local session;
                // network errors or 5xx leave the stored tokens for a later retry.
                if (refreshError.status == 401 || refreshError.status == 403) LoginGate.sessionLost(context);
                throw refreshError;
            }
            // The pair is saved before the retry, so the rotated refresh token is kept even if the
            // retried /me call then fails.
            AuthStore.save(context, refreshed.accessToken, refreshed.refreshToken);
            access = refreshed.accessToken;
            JSONObject me = request("GET", "/me", null, access);
            remember(me);
        }
        touch();
        return access;
    }

    /**
     * Device heartbeat throttled to one PATCH per 3,600,000 ms, i.e. one hour: a touch 59 minutes
     * ago skips, 60 minutes sends. The timestamp moves only after a successful PATCH, so a failure
     * is retried on the next sync, and every exception is swallowed so the heartbeat can never
     * fail syncSession.
     */
    private void touch() {
        long now = System.currentTimeMillis();
        if (now - AuthStore.touchAt(context) < 3_600_000L) return;
        try {
            String access = AuthStore.accessToken(context);
            if (access == null) return;
            request("PATCH", "/me/devices/touch", null, access);
            AuthStore.setTouchAt(context, now);
        } catch (Exception ignored) { }
    }

    /**
     * Joins trimmed manufacturer and model, e.g. "Google" + "Pixel 7" gives "Google Pixel 7"; an
     * empty manufacturer yields just the model, both empty yield the fallback, and the result is
     * capped at 80 characters.
     */
    private static String deviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String name = manufacturer.isEmpty() ? model : manufacturer + " " + model;
        name = name.trim();
        if (name.isEmpty()) name = "Aparelho Android";
        return name.length() > 80 ? name.substring(0, 80) : name;
    }

    /**
     * Stores the account email only when /me returns a non-empty one; a storage failure is ignored
     * so it cannot break the session sync.
     */
    private void remember(JSONObject me) {
        String email = me.optString("email", "");
        if (!email.isEmpty()) {
            try { AuthStore.setEmail(context, email); } catch (Exception ignored) { }
        }
    }

    // Best-effort server-side sign-out; the local session is dropped either way.
    void logout() {
        // The refresh token is read and sent, without a bearer header, before
        // LoginGate.sessionLost runs, which happens even when the request throws.
        try {
            String refresh = AuthStore.refreshToken(context);
            if (refresh != null) request("POST", "/auth/logout", new JSONObject().put("refreshToken", refresh), null);
        } catch (Exception ignored) { }
        LoginGate.sessionLost(context);
    }

    /**
     * The entitlements reply is discarded; the call only proves the session is valid and the
     * endpoint answers 2xx.
     */
    void syncAccount() throws Exception {
        String access = syncSession();
        request("GET", "/me/entitlements", null, access);
    }

    void reportExecutionIncident(String sessionId, String backend, String phase,
                                 String message) throws Exception {
        String access = syncSession();
        // org.json's put removes a key when its value is null, so null arguments are simply left
        // out of the body.
        request("POST", "/me/execution-incidents", new JSONObject()
                .put("sessionId", sessionId)
                .put("backend", backend)
                .put("phase", phase)
                .put("message", message), access);
    }

    void sendSupportMessage(String subject, String summary) throws Exception {
        String access = syncSession();
        // Scope is fixed to support; the subject is trimmed and sent only when it is non-blank.
        JSONObject body = new JSONObject().put("scope", "support").put("summary", summary);
        if (subject != null && !subject.trim().isEmpty()) body.put("subject", subject.trim());
        request("POST", "/me/diagnostics", body, access);
    }

    JSONObject entitlements() throws Exception {
        String access = syncSession();
        return request("GET", "/me/entitlements", null, access);
    }

    JSONObject downloadUserState() throws Exception {
        String access = syncSession();
        return request("GET", "/me/sync", null, access);
    }

    JSONObject uploadUserState(JSONObject state) throws Exception {
        String access = syncSession();
        // The state object is wrapped under a "state" key rather than sent as the body itself.
        return request("PUT", "/me/sync", new JSONObject().put("state", state), access);
    }

    JSONArray downloadAgents() throws Exception {
        String access = syncSession();
        // Returns null when the reply has no "agents" array, since optJSONArray yields null for a
        // missing key.
        return requestArray("GET", "/me/agents", access).optJSONArray("agents");
    }

    JSONObject uploadAgents(JSONArray agents) throws Exception {
        String access = syncSession();
        // Unlike request, the body here is a bare JSON array; the reply must still be a JSON
        // object.
        return requestArray("PUT", "/me/agents", access, agents);
    }
    JSONObject uploadSkills(JSONArray skills) throws Exception {
        String access = syncSession();
        return requestArray("PUT", "/me/skills", access, skills);
    }

    JSONArray downloadSkills() throws Exception {
        String access = syncSession();
        return requestArray("GET", "/me/skills", access).optJSONArray("skills");
    }

    private JSONObject requestArray(String method, String path, String token) throws Exception {
        // A null body means no output stream is opened, which suits GET.
        return requestArray(method, path, token, null);
    }

    private JSONObject requestArray(String method, String path, String token,
                                    JSONArray body) throws Exception {
        URI base = URI.create(context.getString(R.string.hasi_control_plane_url).trim());
        if (base.getHost() == null || (!"https".equalsIgnoreCase(base.getScheme())
                && !isLocal(base.getHost()))) {
            throw new ServerException("Servidor HASi não configurado com uma URL HTTPS válida.");
        }
        HttpURLConnection connection = (HttpURLConnection) endpoint(base, path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setDoOutput(body != null);
        connection.setRequestProperty("Accept", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // Statuses of 400 and up are read from the error stream; 3xx codes come from the normal
        // stream but are still rejected just below.
        String raw = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
        if (status < 200 || status >= 300) {
            String message = "Não foi possível sincronizar os agentes.";
            // The server's "error" code goes through messageForError; a non-JSON body, or JSON
            // without "error", keeps the fallback text.
            try { message = messageForError(new JSONObject(raw).optString("error",
                    message)); } catch (Exception ignored) { }
            throw new ServerException(status, message);
        }
        // A 2xx reply must hold a JSON object; an empty body makes the JSONObject constructor
        // throw.
        return new JSONObject(raw);
    }

    private Tokens refresh(String refresh) throws Exception {
        // Sent without a bearer header, since the access token may already be expired.
        JSONObject response = request("POST", "/auth/refresh",
                new JSONObject().put("refreshToken", refresh), null);
        String access = response.optString("accessToken", "");
        String next = response.optString("refreshToken", "");
        if (access.isEmpty() || next.isEmpty()) {
            throw new ServerException("Refresh de sessão inválido.");
        }
        // The email comes from local storage, as this reply is not read for user details.
        return new Tokens(access, next, AuthStore.email(context));
    }

    private Tokens authenticate(String route, String email, String password, String displayName) throws Exception {
        JSONObject body = new JSONObject().put("email", email).put("password", password);
        if (displayName != null) body.put("displayName", displayName);
        // Device name, platform, installation id and app version travel with every login and
        // register so the server can record this device.
        body.put("device", new JSONObject().put("name", deviceName()).put("platform", "android")
                .put("installationId", AuthStore.installationId(context)).put("appVersion", BuildInfo.VERSION));
        JSONObject response = request("POST", route, body, null);
        String access = response.optString("accessToken", "");
        String refresh = response.optString("refreshToken", "");
        if (access.isEmpty() || refresh.isEmpty()) throw new ServerException("Resposta de autenticação inválida.");
        JSONObject user = response.optJSONObject("user");
        // A missing user object or email gives an empty string, never null.
        return new Tokens(access, refresh, user == null ? "" : user.optString("email", ""));
    }

    /**
     * Shared core for almost every call; locally raised errors carry status 0, server replies
     * carry their HTTP status.
     */
    JSONObject request(String method, String route, JSONObject body, String token) throws Exception {
        URI base = URI.create(context.getString(R.string.hasi_control_plane_url).trim());
        if (base.getHost() == null || (!"https".equalsIgnoreCase(base.getScheme()) && !isLocal(base.getHost()))) {
            throw new ServerException("Servidor HASi não configurado com uma URL HTTPS válida.");
        }
        HttpURLConnection connection = (HttpURLConnection) endpoint(base, route).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setDoOutput(body != null);
        connection.setRequestProperty("Accept", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        String raw = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
        if (status < 200 || status >= 300) {
            String message = "Não foi possível concluir a autenticação.";
            try { message = messageForError(new JSONObject(raw).optString("error", message)); } catch (Exception ignored) { }
            throw new ServerException(status, message);
        }
        return new JSONObject(raw);
    }

    /**
     * Turns the three known server codes into user-facing text; any other code is returned
     * unchanged as the message.
     */
    private static String messageForError(String code) {
        if ("session_revoked".equals(code)) {
            return "Esta sessão foi encerrada porque a conta foi conectada em outro dispositivo.";
        }
        if ("invalid_refresh_token".equals(code)) {
            return "A sessão HASi expirou ou foi encerrada em outro dispositivo.";
        }
        if ("desktop_offline".equals(code)) {
            return "O HASi Desktop não está conectado. Abra o aplicativo no PC e tente novamente.";
        }
        return code;
    }

    // -- Execução do PC pelo celular --------------------------------------------
    // Cada chamada passa pelo syncSession(), que valida a sessão e renova o
    // token quando preciso.

    JSONObject createRemoteTask(String prompt, String modelLabel, String idempotencyKey,
                               String desktopSessionId) throws Exception {
        // The idempotency key is always sent; model and sessionId are added only when non-empty.
        String access = syncSession();
        JSONObject body = new JSONObject()
                .put("prompt", prompt).put("idempotencyKey", idempotencyKey);
        if (modelLabel != null && !modelLabel.isEmpty()) body.put("model", modelLabel);
        if (desktopSessionId != null && !desktopSessionId.isEmpty()) {
            body.put("sessionId", desktopSessionId);
        }
        return request("POST", "/me/remote/tasks", body, access);
    }

    /**
     * Counts a device as an online desktop only if its platform is "desktop", it has no revocation
     * time and its last-seen Instant is within 45,000 ms. With now at 100,000 ms the cutoff is
     * 55,000, so a device seen at 60,000 counts. Unparseable timestamps are skipped rather than
     * failing the call.
     */
    boolean desktopOnline() throws Exception {
        String access = syncSession();
        JSONArray devices = request("GET", "/me/devices", null, access).optJSONArray("devices");
        if (devices == null) return false;
        long cutoff = System.currentTimeMillis() - 45_000L;
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device == null || !"desktop".equalsIgnoreCase(device.optString("platform", ""))) continue;
            if (firstString(device, "revoked_at", "revokedAt") != null) continue;
            String seen = firstString(device, "last_seen_at", "lastSeenAt");
            if (seen == null) continue;
            try {
                if (Instant.parse(seen).toEpochMilli() >= cutoff) return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Tries each key in turn and treats blank or the literal text "null" as absent, because
     * optString renders a JSON null as "null".
     */
    private static String firstString(JSONObject object, String... names) {
        for (String name : names) {
            String value = object.optString(name, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) return value;
        }
        return null;
    }

    JSONObject plans() throws Exception {
        String access = syncSession();
        return request("GET", "/me/plans", null, access);
    }

    JSONObject checkout(String plan) throws Exception {
        String access = syncSession();
        return request("POST", "/me/checkout", new JSONObject().put("planCode", plan), access);
    }

    JSONObject finance() throws Exception {
        String access = syncSession();
        return request("GET", "/me/finance", null, access);
    }

    JSONObject devices() throws Exception {
        String access = syncSession();
        return request("GET", "/me/devices", null, access);
    }

    void revokeDevice(String id) throws Exception {
        String access = syncSession();
        // The id is form-encoded so it stays a single path segment; URLEncoder turns a space into
        // "+".
        request("DELETE", "/me/devices/" + URLEncoder.encode(id, StandardCharsets.UTF_8.name()), null, access);
    }

    JSONObject desktopChats() throws Exception {
        String access = syncSession();
        return request("GET", "/me/desktop/sessions", null, access);
    }

    JSONObject remoteCreate(String prompt, String model, String desktopSessionId) throws Exception {
        // Each call gets a fresh idempotency key from System.nanoTime().
        return createRemoteTask(prompt, model, String.valueOf(System.nanoTime()), desktopSessionId);
    }

    JSONObject remoteTaskEvents(String id, int after) throws Exception {
        String access = syncSession();
        String encoded = URLEncoder.encode(id, StandardCharsets.UTF_8.name());
        // after is the event cursor sent to the server; each page asks for at most 100 events.
        return request("GET", "/me/remote/tasks/" + encoded + "/events?after=" + after + "&limit=100", null, access);
    }

    JSONObject remoteTasks(int limit) throws Exception {
        String access = syncSession();
        // The limit is clamped to 1..100, e.g. 0 becomes 1 and 250 becomes 100.
        return request("GET", "/me/remote/tasks?limit=" + Math.max(1, Math.min(limit, 100)), null, access);
    }

    JSONObject remoteTask(String id) throws Exception {
        String access = syncSession();
        String encoded = URLEncoder.encode(id, StandardCharsets.UTF_8.name());
        return request("GET", "/me/remote/tasks/" + encoded, null, access);
    }

    void cancelRemoteTask(String id) throws Exception {
        String access = syncSession();
        String encoded = URLEncoder.encode(id, StandardCharsets.UTF_8.name());
        request("POST", "/me/remote/tasks/" + encoded + "/cancel", null, access);
    }

    private static boolean isLocal(String host) {
        // Only these two hosts may be reached over plain http.
        return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host);
    }

    /**
     * Strips trailing slashes from the base and leading slashes from the route, then joins them
     * with one slash, so a base ending "v1//" and the route "//me" give "v1/me"; a query string in
     * the route is kept.
     */
    private static URL endpoint(URI base, String route) throws Exception {
        String root = base.toString().replaceAll("/+$", "");
        String path = route.replaceFirst("^/+", "");
        return new URI(root + "/" + path).toURL();
    }

    /**
     * A null stream yields an empty string; lines are joined without newlines, which is harmless
     * for JSON.
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) out.append(line);
        }
        return out.toString();
    }

    /**
     * email may be empty when the server reply carried none.
     */
    static final class Tokens {
        final String accessToken;
        final String refreshToken;
        final String email;
        Tokens(String accessToken, String refreshToken, String email) {
            this.accessToken = accessToken; this.refreshToken = refreshToken; this.email = email;
        }
    }

    /**
     * status is 0 for errors raised locally and the HTTP code otherwise; syncSession relies on 401
     * and 403 here.
     */
    static final class ServerException extends Exception {
        final int status;
        ServerException(String message) { this(0, message); }
        ServerException(int status, String message) { super(message); this.status = status; }
    }
}

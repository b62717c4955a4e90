/*
 * Runs voice dictation with one long-lived `codex app-server` child process, spoken to as
 * newline-delimited JSON-RPC over stdin/stdout, and a hidden WebView that holds the WebRTC peer
 * connection. listen starts mic capture and loads the page while ensureServer, on another thread,
 * starts the process and opens a thread; when the page posts its SDP offer, startCall waits for
 * that thread id and asks for a realtime call, and the answer SDP comes back as a notification
 * that is passed into the page. A reader thread routes replies to the request slots waiting on
 * them, and routes notifications to transcript handling, review buffers or CodexSpeech. Session
 * state lives in static fields; late callbacks compare their WebView or listener with the current
 * one, so a stale session cannot touch a newer one. finish polls until the transcript settles and
 * then delivers it. review reuses the same server for one-shot text turns.
 */
package app.hasi.assistant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Voice dictation through the ChatGPT realtime voice of `codex app-server`, driven over
 * JSON-RPC on its stdin/stdout. A hidden WebView page is the WebRTC end of the call: it
 * feeds the microphone's PCM into the peer connection, and the user's transcript comes
 * back as app-server notifications.
 */
final class CodexDictation {
    /**
     * Working directory of the server process and the cwd of each thread it opens; it also holds
     * server.log, which serverLog tails when a request finds the process dead.
     */
    static final String DIR = "/root/dictation";

    // dictation: the user dictates a message rather than talking TO the model, so the
    // instructions must forbid answering.
    private static final String PROMPT = "You are a dictation microphone. The user is "
            + "dictating a message to send elsewhere, not talking to you. Never answer, "
            + "never ask questions, never hand anything off or start tasks. Stay silent.";
    // the page pulls 16-bit little-endian mic PCM over the HASi bridge, resamples it to
    // the AudioContext's rate and sends it as the call's outgoing track; the model's
    // incoming audio track is disabled.
    private static final String PAGE = "<!doctype html><html><body><script>\n" +
            "let pc, connected = false;\n" +
            "async function start() {\n" +
            "  try {\n" +
            "    const ctx = new AudioContext({sampleRate: 16000}); ctx.resume();\n" +
            "    const ratio = 16000 / ctx.sampleRate;\n" +
            "    const proc = ctx.createScriptProcessor(1024, 1, 1);\n" +
            "    const dest = ctx.createMediaStreamDestination();\n" +
            "    const idle = ctx.createConstantSource(); idle.offset.value = 0; idle.connect(proc); idle.start();\n" +
            "    let fifo = new Float32Array(0), pos = 0, playing = false;\n" +
            "    proc.onaudioprocess = e => {\n" +
            "      const out = e.outputBuffer.getChannelData(0); out.fill(0);\n" +
            "      if (!connected) return;\n" +
            "      const bin = atob(HASi.pull(6400));\n" +
            "      if (bin.length > 1) {\n" +
            "        const add = new Float32Array(bin.length >> 1);\n" +
            "        for (let i = 0; i < add.length; i++) { let v = bin.charCodeAt(2 * i) | (bin.charCodeAt(2 * i + 1) << 8); if (v > 32767) v -= 65536; add[i] = v / 32768; }\n" +
            "        const f = new Float32Array(fifo.length + add.length); f.set(fifo); f.set(add, fifo.length); fifo = f;\n" +
            "      }\n" +
            "      const need = Math.ceil(out.length * ratio + pos) + 2;\n" +
            "      if (!playing && fifo.length < need + 2400) { if (!bin.length) HASi.idle(); return; }\n" +
            "      playing = true;\n" +
            "      if (fifo.length < need) { if (!bin.length) HASi.idle(); return; }\n" +
            "      for (let i = 0; i < out.length; i++) { const x = i * ratio + pos, k = x | 0, t = x - k; out[i] = fifo[k] * (1 - t) + fifo[k + 1] * t; }\n" +
            "      const end = out.length * ratio + pos, used = Math.floor(end); pos = end - used; fifo = fifo.subarray(used);\n" +
            "    };\n" +
            "    proc.connect(dest);\n" +
            "    pc = new RTCPeerConnection();\n" +
            "    pc.addTrack(dest.stream.getAudioTracks()[0], dest.stream);\n" +
            "    pc.createDataChannel('oai-events');\n" +
            "    pc.ontrack = e => { e.track.enabled = false; };\n" +
            "    pc.onconnectionstatechange = () => {\n" +
            "      if (pc.connectionState === 'connected') { connected = true; HASi.connected(); }\n" +
            "      else if (pc.connectionState === 'failed') HASi.failed('a conexão falhou');\n" +
            "    };\n" +
            "    await pc.setLocalDescription(await pc.createOffer());\n" +
            "    await new Promise(r => { if (pc.iceGatheringState === 'complete') r(); else { pc.onicegatheringstatechange = () => { if (pc.iceGatheringState === 'complete') r(); }; setTimeout(r, 1500); } });\n" +
            "    HASi.offer(pc.localDescription.sdp);\n" +
            "  } catch (e) { HASi.failed(String(e && e.message || e)); }\n" +
            "}\n" +
            "function answer(sdp) { pc.setRemoteDescription({type: 'answer', sdp}).catch(e => HASi.failed(String(e.message || e))); }\n" +
            "start();\n" +
            "</script></body></html>";

    /**
     * Level updates, page events and transcript pieces are posted here, so the session flags and
     * transcript buffers are mostly changed from the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Pending requests keyed by JSON-RPC id; each value is a one-element array that read() fills
     * and notifies. Its monitor also guards nextId.
     */
    private static final Map<Integer, JSONObject[]> replies = new HashMap<>();
    /**
     * Readable step of the call setup, written from several threads and quoted in the message
     * finish gives when the call never connects.
     */
    private static volatile String stage = "";
    /**
     * Output buffers of running review turns keyed by thread id; a NUL char appended by
     * notification marks the turn as completed.
     */
    private static final Map<String, StringBuilder> reviews = new ConcurrentHashMap<>();
    /**
     * Sentinel reply that request() puts in a slot when it sees the server process gone; it is
     * compared by identity and never sent.
     */
    private static final JSONObject DIED = new JSONObject();

    /**
     * Kept so serverLog can run from request(), which has no Context of its own.
     */
    private static Context appContext;
    /**
     * Current app-server process; read() clears it, together with threadId, when that process's
     * output ends, so ensureServer rebuilds on the next call.
     */
    private static Process server;
    private static OutputStream toServer;
    /**
     * Last JSON-RPC id issued; incremented only under the replies lock.
     */
    private static int nextId;
    /**
     * Model chosen once for review turns; an empty string means none matched and the server
     * default is used.
     */
    private static String reviewModel;

    // the live dictation session
    private static Voice.Listener listener;
    /**
     * Dictation thread on the server, null while no usable server is up; startCall polls it to
     * learn when ensureServer has finished.
     */
    private static String threadId;
    /**
     * connected: the page reported the peer connection as connected. finishing: finish has started
     * polling, so level updates and repeat finish calls are ignored. drained: the page found no
     * mic audio left after capture stopped.
     */
    private static boolean connected, finishing, drained;
    /**
     * Time of the last transcript piece; finish uses it to decide when speech has gone quiet.
     */
    private static long lastHeard;
    /**
     * Completed transcript items joined by single spaces; partial holds the deltas of the item
     * still in progress.
     */
    private static final StringBuilder done = new StringBuilder();
    private static String partial = "";
    /**
     * The page owning the current call; bridge callbacks compare their own WebView to it to drop
     * events from a replaced page.
     */
    private static WebView web;

    private CodexDictation() {}

    /**
     * A session counts as active from listen until its listener is cleared by delivery, cancel or
     * end.
     */
    static boolean active() {
        return listener != null;
    }

    /** Starts a session. Returns null on success (the listener then gets onFinal or
     * onEnd), otherwise an error message (onEnd will NOT be called). */
    static String listen(Context context, Voice.Listener l) {
        // Checked first, so a signed-out user gets the message without any session state being
        // touched.
        if (!SetupState.signedIn(context, "codex"))
            return "Entre no Codex em Ajustes para usar a voz do ChatGPT.";
        Context app = context.getApplicationContext();
        // A previous listener is simply replaced here; its pending callbacks then fail their
        // listener != l checks.
        listener = l;
        connected = false;
        finishing = false;
        drained = false;
        stage = "abrindo a página";
        done.setLength(0);
        partial = "";
        l.onPartial("");
        Voice.EndOfSpeech eos = new Voice.EndOfSpeech();
        // Level callbacks are posted to main and dropped once this session is replaced or
        // finishing; when end-of-speech detection fires on them, finish runs on its own, without
        // the user stopping by hand.
        MicServer.levels = rms -> main.post(() -> {
            if (listener != l || finishing) return;
            l.onLevel(rms);
            if (eos.feed(rms)) finish();
        });
        // On failure the levels hook is removed and the listener cleared, so active() is false and
        // the caller gets the message instead of onEnd.
        if (!MicServer.startCapture(app)) {
            listener = null;
            MicServer.levels = null;
            return "Não foi possível abrir o microfone.";
        }
        l.onStatus(null);
        try {
            // The page begins its offer as soon as it loads, and startCall waits for threadId, so
            // page load and server startup may finish in either order.
            openPage(context);
        } catch (Exception e) {
            listener = null;
            MicServer.levels = null;
            MicServer.endCapture();
            return "A voz do ChatGPT não pôde iniciar: " + e.getMessage();
        }
        // ensureServer blocks on process start and requests with up to 60 s timeouts, so it runs
        // off the main thread; its failure goes through end, which ignores it if a newer session
        // has started.
        new Thread(() -> {
            try {
                ensureServer(app);    // page load overlaps this; the call waits for both
            } catch (Exception e) {
                main.post(() -> end(l, "A voz do ChatGPT não pôde iniciar: " + e.getMessage()));
            }
        }, "codex-dictation").start();
        // null means the session is running; the outcome arrives later through onFinal or onEnd.
        return null;
    }

    /** Stops capture and delivers the transcript once the stream has settled. Idempotent. */
    static void finish() {
        // Captured so the polling runnable can tell whether this session was cancelled or replaced
        // in the meantime.
        Voice.Listener l = listener;
        if (l == null || finishing) return;
        finishing = true;
        l.onStatus("Transcrevendo…");
        // Capture stops, but the page keeps pulling what is buffered; that is how drained
        // eventually becomes true.
        MicServer.stopCapture();
        final long asked = System.currentTimeMillis();
        // poll at 10 Hz: wait for the call to connect, then deliver once the transcript
        // has gone quiet, or give up after the backstops.
        main.post(new Runnable() {
            @Override public void run() {
                if (listener != l) return;
                long now = System.currentTimeMillis();
                // Before the call connects nothing can be transcribed; 30 s after finish the
                // session ends, naming the stage reached, such as the one startCall sets while
                // thread/realtime/start is pending.
                if (!connected) {
                    if (now - asked > 30000) end(l, "ChatGPT voice didn't connect (" + stage + ").");
                    else main.postDelayed(this, 100);
                    return;
                }
                // the mic audio is drained, no partial is pending and nothing was heard for 600 ms
                boolean settled = drained && partial.isEmpty() && now - lastHeard > 600 && now - asked > 1000;
                // drained and nothing heard for 3.5 s: deliver whatever there is
                boolean deaf = drained && now - Math.max(lastHeard, asked) > 3500;
                // Delivery needs settled with some completed text, or deaf, or 20 s since finish
                // in any case; settled with nothing completed waits for deaf, leaving room for a
                // late transcript. Example: finish at 0 ms, last item done at 800 ms, drained at
                // 900 ms: settled first holds at the poll after 1400 ms, the later of 800 + 600
                // and 0 + 1000.
                if (settled && done.length() > 0 || deaf || now - asked > 20000) {
                    // The pending partial is included so words whose done event never came are not
                    // lost.
                    String out = (done + " " + partial).replaceAll("\\s+", " ").trim();
                    // Torn down and cleared before the callback, so a listen started from inside
                    // onFinal or onEnd begins from a clean state and is not cleared afterwards.
                    stopSession();
                    listener = null;
                    if (out.isEmpty()) l.onEnd("Não entendi.");
                    else l.onFinal(out);
                    return;
                }
                main.postDelayed(this, 100);
            }
        });
    }

    /** Aborts the session; the listener gets onEnd(null). */
    static void cancel() {
        // Unlike end, this tears down whatever is running even with no session; onEnd is skipped
        // only when there was no listener.
        Voice.Listener l = listener;
        listener = null;
        stopSession();
        if (l != null) l.onEnd(null);
    }

    private static void end(Voice.Listener l, String what) {
        // Only the current session ends here. An old one has had its onEnd already, and its
        // late failure must not cut off a newer one.
        if (listener != l) return;
        listener = null;
        stopSession();
        l.onEnd(what);
    }

    private static void stopSession() {
        // Reset so the next finish can run; a poller left from a cancelled session stops on its
        // own listener check.
        finishing = false;
        MicServer.levels = null;
        MicServer.endCapture();
        // Destroying the page also ends its peer connection.
        if (web != null) { web.destroy(); web = null; }    // takes the call down with it
        // The stop request runs on its own thread because request blocks up to 5 s for the reply;
        // failures are ignored since the call is already down locally, and the thread itself stays
        // for the next session.
        if (threadId != null && server != null) {
            final String t = threadId;
            new Thread(() -> {
                try { request("thread/realtime/stop", new JSONObject().put("threadId", t), 5_000); }
                catch (Exception e) {}
            }, "codex-dictation-stop").start();
        }
    }

    private static void openPage(Context context) {
        // Any earlier page is destroyed, so only one call is live at a time.
        if (web != null) web.destroy();
        web = new WebView(context.getApplicationContext());
        web.getSettings().setJavaScriptEnabled(true);
        // Lets the page's audio start without a tap, since the WebView is never shown.
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest r) {
                // Grants audio capture on any permission request from this page.
                r.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            }
        });
        // Captured so each bridge method can tell whether its page is still the current one, as a
        // later listen replaces web.
        final WebView mine = web;
        web.addJavascriptInterface(new Object() {
            // Called by the page once ICE gathering completes or after its 1.5 s cap; startCall
            // blocks, so it gets its own thread instead of holding the bridge thread.
            @JavascriptInterface public void offer(String sdp) {
                stage = "aguardando o Codex";
                new Thread(() -> CodexDictation.startCall(mine, sdp), "codex-dictation-call").start();
            }
            // Returns up to the requested bytes of 16-bit mic PCM as base64; a replaced page gets
            // an empty string, which it treats as no audio. The page asks for 6400 bytes, that is
            // 3200 samples or 200 ms at 16 kHz, per 1024-frame callback.
            @JavascriptInterface public String pull(int bytes) {
                return mine != web ? "" : Base64.encodeToString(MicServer.pull(bytes), Base64.NO_WRAP);
            }
            @JavascriptInterface public void idle() {
                // the page ran dry: once the mic has stopped and nothing is left to pull,
                // all audio has been sent
                if (!MicServer.recording() && MicServer.pull(2).length == 0)
                    main.post(() -> { if (mine == web) drained = true; });
            }
            @JavascriptInterface public void connected() {
                // Posted to main so the session flags are set on the same thread that reads them.
                main.post(() -> { if (mine == web) connected = true; });
            }
            @JavascriptInterface public void failed(String why) {
                // Only the current page may end a session, and only while one is active.
                main.post(() -> { if (mine == web && listener != null) end(listener, "Voz do ChatGPT: " + why); });
            }
        }, "HASi");
        web.loadDataWithBaseURL("https://https://app.example/HASi/api/", PAGE, "text/html", "utf-8", null);
    }

    private static void startCall(WebView mine, String sdp) {
        try {
            // Waits up to 600 × 100 ms = 60 s for ensureServer to publish threadId.
            for (int i = 0; i < 600 && threadId == null; i++) Thread.sleep(100);
            if (threadId == null) throw new Exception("O Codex não iniciou");
            stage = "fazendo a chamada";
            // The page's offer SDP goes in the transport; the answer SDP does not come in this
            // reply but later, as a thread/realtime/sdp notification.
            JSONObject r = request("thread/realtime/start", new JSONObject()
                    .put("threadId", threadId)
                    .put("transport", new JSONObject().put("type", "webrtc").put("sdp", sdp))
                    .put("version", "v3").put("outputModality", "audio")
                    .put("delegationAckFiller", false).put("prompt", PROMPT)
                    .put("includeStartupContext", false), 30_000);
            // An error reply becomes an exception so it takes the same failure path as a timeout.
            if (r.has("error")) throw new Exception(r.getJSONObject("error").optString("message"));
            stage = "aguardando o ChatGPT responder";
        } catch (Exception e) {
            main.post(() -> {
                // A failure for a page already replaced is dropped so it cannot end the newer
                // session.
                if (mine != web) return;
                Voice.Listener l = listener;
                if (l != null) end(l, "A voz do ChatGPT não pôde iniciar: " + e.getMessage());
            });
        }
    }

    /** Starts the app-server, initializes it and opens the dictation thread.
     * Idempotent; a dead server is rebuilt. */
    static synchronized void ensureServer(Context context) throws Exception {
        // synchronized makes concurrent prepare and listen calls start a single server; a second
        // caller returns here once the first has set threadId.
        if (server != null && server.isAlive() && threadId != null) return;
        // A dead or half-initialized process is killed and its thread id dropped before a fresh
        // start.
        if (server != null) server.destroy();
        threadId = null;
        appContext = context.getApplicationContext();
        Linux.exec(context, "mkdir -p " + DIR, 30);
        // exec replaces the shell, so destroy() reaches codex itself; stderr goes to the log file,
        // leaving stdout for JSON-RPC only.
        Process p = Linux.builder(context, "/bin/sh", "-c",
                "cd " + DIR + " && exec codex app-server -c features.apps=false 2>" + DIR + "/server.log").start();
        server = p;
        toServer = p.getOutputStream();
        // The reader must run before the first request, or initialize's reply would never fill its
        // slot; as a daemon it does not keep the VM alive.
        Thread reader = new Thread(() -> read(p), "codex-dictation-server");
        reader.setDaemon(true);
        reader.start();

        // Handshake order: the initialize request, then the initialized notification, which has no
        // id and so awaits no reply, then the dictation thread.
        JSONObject init = request("initialize",
                new JSONObject().put("clientInfo", new JSONObject().put("name", "hasi").put("version", "2.3.29"))
                        .put("capabilities", new JSONObject().put("experimentalApi", true)), 60_000);
        if (init.has("error")) throw new Exception(init.getJSONObject("error").optString("message"));
        send(new JSONObject().put("method", "initialized"));
        // Set last, so a non-null threadId marks a fully ready server for the early return above
        // and for startCall.
        threadId = newThread();
    }

    /** Runs one review turn on an ephemeral read-only thread with the given instructions
     * and returns the agent's streamed text once the turn completes. */
    static String review(Context context, String instructions, String input, long timeoutMs) throws Exception {
        // Review turns share the dictation server and its startup.
        ensureServer(context);
        // The model list is fetched only while reviewModel is null; a failed listing stores an
        // empty choice too, so the server default is used from then on.
        if (reviewModel == null) {
            // prefer a "luna" or "mini" model when the list offers one
            String m = "";
            try {
                JSONArray data = request("model/list", new JSONObject(), 20_000)
                        .getJSONObject("result").getJSONArray("data");
                for (int i = 0; i < data.length() && m.isEmpty(); i++) {
                    // Entries may name their model under "id" or under "model".
                    String id = data.getJSONObject(i).optString("id", data.getJSONObject(i).optString("model"));
                    if (id.contains("luna") || id.contains("mini")) m = id;
                }
            } catch (Exception e) {}
            reviewModel = m;
        }
        // Ephemeral read-only thread with no approvals, where the caller's instructions become the
        // base instructions.
        JSONObject start = new JSONObject().put("ephemeral", true).put("cwd", DIR)
                .put("sandbox", "read-only").put("approvalPolicy", "never")
                .put("baseInstructions", instructions);
        if (!reviewModel.isEmpty()) start.put("model", reviewModel);
        JSONObject r = request("thread/start", start, 30_000);
        if (r.has("error")) throw new Exception(r.getJSONObject("error").optString("message"));
        String tid = r.getJSONObject("result").getJSONObject("thread").getString("id");
        StringBuilder out = new StringBuilder();
        // Registered before turn/start so deltas that arrive right after the reply are caught;
        // notification appends them to this buffer.
        reviews.put(tid, out);
        try {
            JSONObject t = request("turn/start", new JSONObject().put("threadId", tid)
                    .put("effort", "low")
                    .put("input", new JSONArray().put(new JSONObject().put("type", "text").put("text", input))), 30_000);
            if (t.has("error")) throw new Exception(t.getJSONObject("error").optString("message"));
            long deadline = System.currentTimeMillis() + timeoutMs;
            // Waits in 200 ms steps for the NUL that turn/completed appends; notifyAll there wakes
            // it early.
            synchronized (out) {
                while (out.indexOf("\0") < 0 && System.currentTimeMillis() < deadline) out.wait(200);
            }
            if (out.indexOf("\0") < 0) throw new Exception("timed out");
            // The NUL end marker is removed from the text returned.
            return out.toString().replace("\0", "");
        } finally {
            // Unregistered on every path, so later events for this thread are no longer collected.
            reviews.remove(tid);
        }
    }

    /** The shared app-server process. */
    static Process server() {
        // Null when no server has started or after read() saw the process's output end.
        return server;
    }

    /** Starts one more ephemeral read-only voice thread on the shared server. */
    static String newThread() throws Exception {
        // ensureServer uses this for the dictation thread; the developer instructions keep the
        // thread from acting.
        JSONObject start = new JSONObject().put("ephemeral", true).put("cwd", DIR)
                .put("sandbox", "read-only").put("approvalPolicy", "never")
                .put("developerInstructions", "Voice only. Do nothing: no commands, no file "
                        + "access, no tools. Reply \"ok\".");
        JSONObject r = request("thread/start", start, 60_000);
        if (r.has("error")) throw new Exception(r.getJSONObject("error").optString("message"));
        return r.getJSONObject("result").getJSONObject("thread").getString("id");
    }

    /** Boots the server in the background ahead of the first dictation, when signed in. */
    static void prepare(Context context) {
        // Nothing is booted without a Codex sign-in.
        if (!SetupState.signedIn(context, "codex")) return;
        // Checked without the lock as a cheap skip; ensureServer checks again under its lock.
        if (server == null || !server.isAlive() || threadId == null) {
            Context app = context.getApplicationContext();
            new Thread(() -> {
                try { ensureServer(app); } catch (Exception e) {}   // surfaces when listen runs
            }, "codex-dictation-prep").start();
        }
    }

    private static void read(Process p) {
        // One JSON object per line; lines that do not parse are skipped.
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject msg;
                try { msg = new JSONObject(line); } catch (Exception e) { continue; }
                // Messages are told apart by their fields: id with method is a server request, id
                // alone a reply, method alone a notification.
                if (msg.has("id") && msg.has("method")) {
                    // server-initiated request: decline, there is nothing to approve
                    send(new JSONObject().put("id", msg.get("id"))
                            .put("error", new JSONObject().put("code", -32000).put("message", "declined")));
                } else if (msg.has("id")) {
                    JSONObject[] slot;
                    // A reply with no waiting slot, from a timed-out request or from
                    // turn/interrupt, is dropped.
                    synchronized (replies) { slot = replies.get(msg.optInt("id")); }
                    // Filling the slot under its own lock and notifying wakes request() from its
                    // wait.
                    if (slot != null) synchronized (slot) { slot[0] = msg; slot.notifyAll(); }
                } else if (msg.has("method")) {
                    // Notifications are handled on this reader thread; their UI effects are posted
                    // to main from there.
                    notification(msg.getString("method"), msg.optJSONObject("params"));
                }
            }
        } catch (Exception e) {
        }
        // Only the process this reader served is cleared, so a newer one started by ensureServer
        // stays; waiting requests notice the dead process within 300 ms.
        if (server == p) { server = null; threadId = null; }    // next call rebuilds
    }

    private static void notification(String method, JSONObject params) throws Exception {
        // Notifications without params carry no threadId and are ignored.
        if (params == null) return;
        // Review threads are matched first, so their events never reach dictation handling.
        StringBuilder out = reviews.get(params.optString("threadId"));
        if (out != null) {
            synchronized (out) {
                if ("item/agentMessage/delta".equals(method)) out.append(params.optString("delta"));
                else if ("turn/completed".equals(method)) { out.append('\0'); out.notifyAll(); }
            }
            return;
        }
        // threads owned by CodexSpeech get their realtime events there
        if (method.startsWith("thread/realtime/") && CodexSpeech.owns(params.optString("threadId"))) {
            CodexSpeech.notification(method, params);
            return;
        }
        // Methods not listed here are ignored.
        switch (method) {
            case "thread/realtime/sdp": {
                // hand the call's answer to the page
                stage = "conectando";
                final String sdp = params.optString("sdp");
                // JSONObject.quote makes the SDP a quoted string literal for the page's answer(),
                // which sets it as the remote description so ICE can connect the call.
                main.post(() -> js("answer(" + JSONObject.quote(sdp) + ")"));
                break;
            }
            // Deltas build the pending partial of the user's speech until the item's done event
            // replaces them.
            case "thread/realtime/transcript/delta":
                // only the user's words go into the field, never the model's
                if (!"assistant".equals(params.optString("role")))
                    main.post(() -> heard(params.optString("delta"), false));
                break;
            case "thread/realtime/transcript/done":
                if (!"assistant".equals(params.optString("role")))
                    main.post(() -> heard(params.optString("text"), true));
                break;
            case "turn/started": {
                // dictation wants no answers: interrupt every turn the model starts
                JSONObject turn = params.has("turn") ? params.getJSONObject("turn") : null;
                // The turn id may come nested in a turn object or flat as turnId.
                String turnId = turn != null ? turn.optString("id") : params.optString("turnId");
                // No reply slot is registered for this id, so the server's answer is dropped by
                // read(). The id is taken under the replies lock, as request() takes its own.
                int id;
                synchronized (replies) { id = ++nextId; }
                // Sent with send, not request: this runs on the reader thread, which alone reads
                // replies, so waiting for one here would block until the timeout. The dictation
                // thread stands in when the notification names none.
                send(new JSONObject().put("id", id).put("method", "turn/interrupt")
                        .put("params", new JSONObject().put("threadId", params.optString("threadId", threadId))
                                .put("turnId", turnId)));
                break;
            }
            case "thread/realtime/error": {
                // A realtime error ends whichever session is current.
                String msg = params.optString("message");
                main.post(() -> {
                    Voice.Listener l = listener;
                    if (l != null) end(l, "Voz do ChatGPT: " + msg);
                });
                break;
            }
        }
    }

    private static void heard(String piece, boolean itemDone) {
        Voice.Listener l = listener;
        // Transcripts arriving after the session ended are dropped.
        if (l == null) return;
        lastHeard = System.currentTimeMillis();
        if (itemDone) {
            // the final transcript of an item replaces its accumulated deltas
            if (done.length() > 0) done.append(' ');
            // Example: with done "hello", deltas "wor" and "ld" make partial "world"; then the
            // done event with "world" makes done "hello world" and partial "".
            done.append(piece.trim());
            partial = "";
        } else {
            // deltas accumulate until the item's final transcript lands
            partial += piece;
        }
        // The listener sees completed and pending text joined, with whitespace runs collapsed to
        // single spaces.
        l.onPartial((done + " " + partial).replaceAll("\\s+", " ").trim());
    }

    private static void js(String code) {
        WebView w = web;
        // Dropped once the page is gone; callers post here to main, the thread the WebView was
        // created on.
        if (w != null) w.evaluateJavascript(code, null);
    }

    private static void send(JSONObject message) throws Exception {
        // One JSON object per line, the framing read() expects on its side as well.
        byte[] line = (message.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        // Locked so lines written from the reader thread, review callers and request() never
        // interleave.
        synchronized (CodexDictation.class) {
            toServer.write(line);
            toServer.flush();
        }
    }

    private static String serverLog() {
        try {
            // The last three lines of the log's final 400 bytes, without bubblewrap lines, for the
            // message shown when the server died.
            String t = Linux.exec(appContext,
                    "tail -c 400 " + DIR + "/server.log | grep -v bubblewrap | tail -3", 20).trim();
            return t.isEmpty() ? "sem detalhes" : t;
        } catch (Exception e) {
            return "sem detalhes";
        }
    }

    static JSONObject request(String method, JSONObject params, long timeoutMs) throws Exception {
        // The slot is registered under the lock before sending, so a fast reply always finds it in
        // read().
        JSONObject[] slot = new JSONObject[1];
        int id;
        synchronized (replies) {
            id = ++nextId;
            replies.put(id, slot);
        }
        try {
            send(new JSONObject().put("id", id).put("method", method).put("params", params));
            synchronized (slot) {
                long deadline = System.currentTimeMillis() + timeoutMs;
                while (slot[0] == null && System.currentTimeMillis() < deadline) {
                    // Waits at most 300 ms at a time so process death is noticed; Math.max keeps
                    // the wait above 0, since wait(0) would block with no timeout.
                    slot.wait(Math.max(1, Math.min(300, deadline - System.currentTimeMillis())));
                    // a server that died with our request in flight answers nothing, ever:
                    // report it instead of spending the whole timeout
                    Process p = server;
                    if (slot[0] == null && (p == null || !p.isAlive())) slot[0] = DIED;
                }
            }
            // Example: with timeoutMs 5000 and a live but silent server, the loop ends after about
            // 17 waits of 300 ms and this throws.
            if (slot[0] == null) throw new Exception(method + " timed out");
            if (slot[0] == DIED) throw new Exception("O Codex parou: " + serverLog());
            return slot[0];
        } finally {
            synchronized (replies) {
                // Removed on every outcome, so a late reply finds no slot and is dropped.
                replies.remove(id);
            }
        }
    }
}

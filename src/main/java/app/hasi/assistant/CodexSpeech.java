/*
 * Speaks queued text aloud through a realtime voice session on a CodexDictation thread. A hidden
 * WebView builds a WebRTC offer, startCall sends it to the server, and notification feeds the
 * server's answer SDP back into the page. Once the page reports a connection, queued texts are
 * sent one at a time. A watchdog on the main looper uses the page's sound-level reports to move to
 * the next text or close when the queue empties, and it fails the session on timeouts. On failure
 * the session is torn down and any unspoken text goes to the Fallback.
 */
package app.hasi.assistant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayDeque;

import org.json.JSONObject;

final class CodexSpeech {
    /**
     * Receives the text a failed session did not speak: the text in flight followed by queued
     * texts, joined by newlines.
     */
    interface Fallback { void say(String message); }

    /**
     * Each entry pairs a voice id with its display label.
     */
    static final String[][] VOICES = {{"juniper", "Juniper"}, {"maple", "Maple"}, {"ember", "Ember"}, {"cove", "Cove"}};
    /**
     * The outgoing track comes from a constant source with offset 0, so it carries only silence.
     * The offer is sent once ICE gathering completes or after 1500 ms. Every 100 ms the page
     * reports sound(true) while the peak level exceeds 0.01, and one sound(false) when it drops
     * back, so a peak of 0.02 followed by 0.005 gives one true and then one false.
     */
    private static final String PAGE =
            "<!doctype html><html><body><audio id=out autoplay></audio><script>\n"
            + "let pc;\n"
            + "async function start() {\n"
            + "  try {\n"
            + "    const ctx = new AudioContext(); ctx.resume();\n"
            + "    const osc = ctx.createConstantSource(); osc.offset.value = 0;\n"
            + "    const dest = ctx.createMediaStreamDestination(); osc.connect(dest); osc.start();\n"
            + "    pc = new RTCPeerConnection();\n"
            + "    pc.addTrack(dest.stream.getAudioTracks()[0], dest.stream);\n"
            + "    pc.createDataChannel('oai-events');\n"
            + "    pc.ontrack = e => {\n"
            + "      const s = e.streams[0] || new MediaStream([e.track]);\n"
            + "      const out = document.getElementById('out'); out.srcObject = s; out.play().catch(() => {});\n"
            + "      const an = ctx.createAnalyser(); an.fftSize = 1024; ctx.createMediaStreamSource(s).connect(an);\n"
            + "      const buf = new Float32Array(an.fftSize); let was = false;\n"
            + "      setInterval(() => { an.getFloatTimeDomainData(buf); let m = 0; for (const v of buf) m = Math.max(m, Math.abs(v));\n"
            + "        const on = m > 0.01; if (on || was) HASi.sound(on); was = on; }, 100);\n"
            + "    };\n"
            + "    pc.onconnectionstatechange = () => {\n"
            + "      if (pc.connectionState === 'connected') HASi.connected();\n"
            + "      else if (pc.connectionState === 'failed') HASi.failed('the connection failed');\n"
            + "    };\n"
            + "    await pc.setLocalDescription(await pc.createOffer());\n"
            + "    await new Promise(r => { if (pc.iceGatheringState === 'complete') r(); else { pc.onicegatheringstatechange = () => { if (pc.iceGatheringState === 'complete') r(); }; setTimeout(r, 1500); } });\n"
            + "    HASi.offer(pc.localDescription.sdp);\n"
            + "  } catch (e) { HASi.failed(String(e && e.message || e)); }\n"
            + "}\n"
            + "function answer(sdp) { pc.setRemoteDescription({type: 'answer', sdp}).catch(e => HASi.failed(String(e.message || e))); }\n"
            + "start();\n</script></body></html>";

    private static final String PROMPT = "You are the voice of HASi, a phone assistant. You only read text aloud. Each time you're given text, read it exactly as written, word for word, in the language it is in, naturally and warmly. Never add, answer, comment, ask, or hand anything off. Say nothing else.";
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final ArrayDeque<String> queue = new ArrayDeque<>();
    private static Context appContext;
    private static WebView web;
    private static Process threadServer;
    private static String threadId;
    /**
     * Volatile because startCall writes it on a worker thread while other threads read it through
     * owns.
     */
    private static volatile String sessionThread;
    /**
     * reading stays true from sending a text until the watchdog sees its playback go quiet;
     * playing holds the latest level report from the page.
     */
    private static boolean connected, playing, reading;
    /**
     * opened drives the 20 s connect timeout, sentAt the 60 s reply timeout, and lastSound the 700
     * ms quiet check.
     */
    private static long opened, sentAt, lastSound;
    /**
     * The text in flight, cleared when the assistant transcript finishes.
     */
    private static String current;
    private static Fallback fallback;

    private CodexSpeech() {}

    /**
     * True as soon as a page exists, even before it connects.
     */
    static boolean active() { return web != null; }
    static boolean owns(String thread) { return thread != null && thread.equals(sessionThread); }

    /**
     * A text that arrives while the page is still connecting waits in the queue until connected()
     * calls next. Each call replaces the fallback.
     */
    static void speak(Context context, String message, Fallback onFail) {
        appContext = context.getApplicationContext();
        fallback = onFail;
        queue.add(message);
        if (web == null) open();
        else if (connected) next();
    }

    /**
     * Dropped texts are not passed to the fallback.
     */
    static void stop() {
        queue.clear();
        close();
    }

    private static void open() {
        // Resets flags so state from an earlier session cannot leak into this one.
        playing = false; reading = false; connected = false; current = null;
        opened = System.currentTimeMillis();
        web = new WebView(appContext);
        web.getSettings().setJavaScriptEnabled(true);
        // Lets the remote audio autoplay without a user gesture.
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Each callback compares web with mine, so calls from a destroyed or replaced page are
        // ignored.
        WebView mine = web;
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface public void offer(String sdp) {
                // startCall makes blocking requests, so it runs on its own thread instead of the
                // bridge thread.
                new Thread(() -> startCall(mine, sdp), "codex-speech-call").start();
            }
            @JavascriptInterface public void connected() {
                main.post(() -> {
                    if (web != mine) return;
                    connected = true;
                    next();
                });
            }
            @JavascriptInterface public void sound(boolean on) {
                main.post(() -> {
                    if (web != mine) return;
                    playing = on;
                    lastSound = System.currentTimeMillis();
                });
            }
            @JavascriptInterface public void failed(String reason) {
                main.post(() -> { if (web == mine) fail(); });
            }
        }, "HASi");
        web.loadDataWithBaseURL("https://https://assistant.example/HASi/api/", PAGE, "text/html", "utf-8", null);
        // Starts the watchdog polling one second after the page opens.
        main.postDelayed(watchdog, 1000);
    }

    private static void startCall(WebView mine, String sdp) {
        try {
            CodexDictation.ensureServer(appContext);
            // Keeps the same thread while the server process stays the same, and starts a new
            // thread once it changes.
            if (threadId == null || threadServer != CodexDictation.server()) {
                threadId = CodexDictation.newThread();
                threadServer = CodexDictation.server();
            }
            sessionThread = threadId;
            JSONObject response = CodexDictation.request("thread/realtime/start", new JSONObject()
                    .put("threadId", threadId)
                    .put("transport", new JSONObject().put("type", "webrtc").put("sdp", sdp))
                    .put("version", "v3").put("outputModality", "audio")
                    .put("voice", Prefs.speechVoice(appContext))
                    .put("delegationAckFiller", false)
                    .put("prompt", PROMPT)
                    .put("includeStartupContext", false), 30000);
            // An error field in the reply is treated as a failure, just like an exception.
            if (response.has("error")) throw new Exception(response.getJSONObject("error").optString("message"));
        } catch (Exception cause) {
            main.post(() -> { if (web == mine) fail(); });
        }
    }

    private static void next() {
        // Only one text is in flight at a time, and only after the page connects.
        if (reading || queue.isEmpty() || !connected) return;
        current = queue.poll();
        reading = true;
        sentAt = System.currentTimeMillis();
        String thread = sessionThread;
        String request = current;
        WebView mine = web;
        new Thread(() -> {
            try {
                JSONObject response = CodexDictation.request("thread/realtime/appendText", new JSONObject()
                        .put("threadId", thread).put("role", "user")
                        .put("text", "Read this aloud exactly, word for word, nothing else:\n\n" + request), 15000);
                if (response.has("error")) throw new Exception(response.getJSONObject("error").optString("message"));
            } catch (Exception cause) {
                // Only the page this text was sent on fails; a later session is left alone.
                main.post(() -> { if (web == mine) fail(); });
            }
        }, "codex-speech-text").start();
    }

    /**
     * Called from outside the main thread, so every state change is posted to the main looper.
     */
    static void notification(String method, JSONObject params) {
        switch (method) {
            case "thread/realtime/transcript/done":
                // The watchdog takes a null current to mean the reply is done, then waits for the
                // audio to go quiet.
                if ("assistant".equals(params.optString("role"))) main.post(() -> { current = null; });
                break;
            case "thread/realtime/sdp": {
                String remote = params.optString("sdp");
                // quote makes the SDP a safe JavaScript string literal. An answer that arrives
                // after close is dropped.
                main.post(() -> { if (web != null) web.evaluateJavascript("answer(" + JSONObject.quote(remote) + ")", null); });
                break;
            }
            case "thread/realtime/error":
            case "thread/realtime/closed":
                // fail does nothing if the session is already closed, so repeated events are
                // harmless.
                main.post(CodexSpeech::fail);
                break;
        }
    }

    private static void fail() {
        if (web == null) return;
        StringBuilder spoken = new StringBuilder();
        if (current != null) spoken.append(current);
        for (String message : queue) spoken.append(spoken.length() > 0 ? "\n" : "").append(message);
        queue.clear();
        close();
        // The fallback runs after close, so the session state is already reset when it is called.
        if (spoken.length() > 0 && fallback != null) fallback.say(spoken.toString());
    }

    private static void close() {
        main.removeCallbacks(watchdog);
        opened = 0; sentAt = 0; reading = false; current = null;
        if (web != null) { web.destroy(); web = null; }
        String thread = sessionThread;
        sessionThread = null;
        connected = false;
        // The stop request runs on a background thread, and its errors are ignored because the
        // page is already gone.
        if (thread != null) new Thread(() -> {
            try { CodexDictation.request("thread/realtime/stop", new JSONObject().put("threadId", thread), 5000); }
            catch (Exception ignored) {}
        }, "codex-speech-stop").start();
    }

    // Moves on once playback of a text has gone quiet, and fails on reply or connection timeouts.
    private static final Runnable watchdog = new Runnable() {
        @Override public void run() {
            if (web == null) return;
            long now = System.currentTimeMillis();
            // A text counts as finished when its transcript is done, the page reports quiet, and
            // 700 ms have passed since the last report. For example, if the quiet report came at
            // time t, the watchdog moves on at the first tick after t+700.
            if (reading && current == null && !playing && now - lastSound > 700) {
                reading = false;
                if (queue.isEmpty()) {
                    close();
                    return;
                }
                next();
            } else if (reading && current != null && now - sentAt > 60000) {
                fail();
                return;
            } else if (!connected && now - opened > 20000) {
                fail();
                return;
            }
            // Polls every 200 ms. Branches that close or fail return before this point, so they
            // stop the loop.
            main.postDelayed(this, 200);
        }
    };

}

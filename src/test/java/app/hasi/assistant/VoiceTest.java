package app.hasi.assistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioRecord;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Dictation and speech with each engine. Robolectric's microphone is fed here with speech in the
 * code the Claude stand-in hears (stubs/linux/usr/lib/hasi-stub/claude-tui.sh); its WebView runs
 * no page, so the ChatGPT calls go as far as the page.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private static stubs.ControlPlane cp;
    private Application app;

    @BeforeClass public static void serve() throws Exception {
        // Another test class may still hold the port for a moment.
        for (long end = System.currentTimeMillis() + 300_000; cp == null; Thread.sleep(500)) {
            try { cp = stubs.ControlPlane.start(8787); }
            catch (BindException e) { if (System.currentTimeMillis() > end) throw e; }
        }
    }

    @AfterClass public static void stop() { cp.stop(); }

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** What a listener heard: partial texts, then the final text or the end's reason. */
    static final class Heard implements Voice.Listener {
        final List<String> partials = new ArrayList<>();
        String fin, end;
        boolean over;
        @Override public void onPartial(String text) { partials.add(text); }
        @Override public void onFinal(String text) { fin = text; over = true; }
        @Override public void onEnd(String reason) { end = reason; over = true; }
    }

    /** Runs the main looper alongside real time (the agents run in real time) until it's over. */
    private static void await(Heard h, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !h.over; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue("still listening", h.over);
    }

    /** The microphone, paced like a real one: 150 ms of quiet, the phrase in the stand-in's code
     *  (each UTF-8 byte B is 80 ms of a square wave of +-128*B), then quiet. */
    private static void speak(String phrase) {
        byte[] text = phrase.getBytes(StandardCharsets.UTF_8);
        byte[] pcm = new byte[4800 + text.length * 2560];
        for (int i = 0; i < text.length; i++)
            for (int s = 0; s < 1280; s++) {
                int v = (s % 2 == 0 ? 128 : -128) * (text[i] & 0xff), at = 4800 + i * 2560 + s * 2;
                pcm[at] = (byte) v;
                pcm[at + 1] = (byte) (v >> 8);
            }
        // Robolectric asks the provider on every read: one source (one position) per recorder.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> mics = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> mics.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            int pos;
            @Override public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
                try { Thread.sleep(size / 32); } catch (InterruptedException e) { return 0; }
                Arrays.fill(buf, off, off + size, (byte) 0);
                if (pos < pcm.length) System.arraycopy(pcm, pos, buf, off, Math.min(size, pcm.length - pos));
                pos += size;
                return size;
            }
        }));
    }

    private void signIn(String path, String json) throws Exception {
        File f = new File(Linux.root(app), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
    }

    private void installAgent(String pkg) throws Exception {
        Linux.install(app, d -> {});
        String out = Linux.exec(app, "apk add -q npm && npm install -g " + pkg, 60);
        assertTrue(out, out.contains("package"));
    }

    @Test public void claudeDictatesThroughTheAgentAndSaysWhenSignedOut() throws Exception {
        installAgent("@anthropic-ai/claude-code");
        Prefs.setVoiceEngine(app, "claude");
        Prefs.setVoiceLang(app, "pt-BR");
        assertEquals("Entre no Claude Code em Ajustes para usar a voz do Claude.", Voice.listen(app, new Heard()));

        signIn("root/.claude/.credentials.json", "{\"claudeAiOauth\":{\"accessToken\":\"sk-ant-oat01-test\","
                + "\"refreshToken\":\"sk-ant-ort01-test\",\"expiresAt\":4102444800000,\"scopes\":[\"user:inference\"]}}");
        speak("liga para a Mãe");
        Heard h = new Heard();
        assertNull(Voice.listen(app, h));
        assertTrue(Voice.listening());
        await(h, 90);
        assertEquals("liga para a Mãe", h.fin);
        assertTrue(h.partials.toString(), h.partials.stream().anyMatch(p -> p.startsWith("liga")));
        assertFalse(Voice.listening());
    }

    @Test public void chatgptDictationRunsUpToTheCallAndSaysItDidNotConnect() throws Exception {
        installAgent("@openai/codex");
        Prefs.setVoiceEngine(app, "chatgpt");
        assertEquals("Entre no Codex em Ajustes para usar a voz do ChatGPT.", Voice.listen(app, new Heard()));

        signIn("root/.codex/auth.json", "{\"OPENAI_API_KEY\":null,\"tokens\":{\"id_token\":\"eyJ0\","
                + "\"access_token\":\"eyJ1\",\"refresh_token\":\"rt_1\",\"account_id\":\"acct_1\"}}");
        speak("oi");
        Heard h = new Heard();
        assertNull(Voice.listen(app, h));
        // The agent's app-server starts (initialize, the voice thread) while the page loads. The
        // page would make the WebRTC offer; Robolectric runs none, so the test makes it, and the
        // app-server can't reach the voice service from here: the dictation says so.
        offer(CodexDictation.class);
        await(h, 60);
        assertEquals("A voz do ChatGPT não pôde iniciar: realtime voice unavailable: "
                + "the voice service can't be reached from here", h.end);
        assertFalse(Voice.listening());
    }

    /** What the hidden page of a ChatGPT voice class does once its peer connection has an offer. */
    private static void offer(Class<?> owner) throws Exception {
        Field web = owner.getDeclaredField("web");
        web.setAccessible(true);
        Object bridge = shadowOf((WebView) web.get(null)).getJavascriptInterface("HASi");
        Method offer = bridge.getClass().getMethod("offer", String.class);
        offer.setAccessible(true);
        offer.invoke(bridge, "v=0\r\no=- 4611731400430051336 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=rtpmap:111 opus/48000/2\r\n");
    }

    @Test public void phoneRecognizerListensInTheChosenLanguages() {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.recognizer";
        service.serviceInfo.name = "Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        Prefs.setVoiceEngine(app, "phone");
        Prefs.setVoiceLang(app, "fr-FR");
        Prefs.setVoiceLangs(app, "fr-FR,en-US");
        Heard h = new Heard();
        assertNull(Voice.listen(app, h));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent asked = recognizer.getLastRecognizerIntent();
        assertEquals("fr-FR", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(Arrays.asList("fr-FR", "en-US"),
                asked.getStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES));
        recognizer.triggerOnPartialResults(results("bonjour"));
        recognizer.triggerOnResults(results("bonjour à tous "));
        assertEquals(Arrays.asList("bonjour"), h.partials);
        assertEquals("bonjour à tous", h.fin);

        // Claude takes no Arabic: with Claude chosen, the phone's recognizer listens instead.
        Prefs.setVoiceEngine(app, "claude");
        Prefs.setVoiceLang(app, "ar-SA");
        assertNull(Voice.listen(app, new Heard()));
        ShadowLooper.idleMainLooper();
        assertEquals("ar-SA", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Voice.stopListening();

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(Voice.listen(app, new Heard()).startsWith("O HASi precisa do microfone."));
    }

    private static Bundle results(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }

    @Test public void repliesAreSpokenByThePhoneAndByItWhenTheChatGptVoiceCantConnect() throws Exception {
        Prefs.setSpeechEngine(app, "phone");
        Voice.speak(app, "**Pronto**: veja [o recibo](https://example.com/r).");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        awaitSpoken(tts, "Pronto: veja o recibo.");

        installAgent("@openai/codex");
        signIn("root/.codex/auth.json", "{\"tokens\":{\"access_token\":\"eyJ1\",\"account_id\":\"acct_1\"}}");
        Prefs.setSpeechEngine(app, "chatgpt");
        Voice.speak(app, "Tudo certo.");
        assertTrue(Voice.isSpeaking());
        // The call can't reach the voice service from here: the phone says the text.
        offer(CodexSpeech.class);
        awaitSpoken(tts, "Tudo certo.");
        assertFalse(Voice.isSpeaking());
    }

    /** The phone voice speaks after a language check on a worker thread. */
    private static void awaitSpoken(ShadowTextToSpeech tts, String text) throws InterruptedException {
        for (int i = 0; i < 1500 && !text.equals(tts.getLastSpokenText()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(text, tts.getLastSpokenText());
    }

    @Test public void endOfSpeechEndsAPauseAfterSpeech() throws InterruptedException {
        Voice.EndOfSpeech utterance = new Voice.EndOfSpeech();
        assertFalse(utterance.feed(0.05f));
        assertFalse(utterance.feed(0.6f));                    // speech, well above the floor
        assertFalse(utterance.feed(0.06f));                   // quiet starts
        Thread.sleep(1000);
        assertFalse(utterance.feed(0.2f));                    // between the marks: nothing changes
        Thread.sleep(900);
        assertTrue(utterance.feed(0.06f));
    }
}

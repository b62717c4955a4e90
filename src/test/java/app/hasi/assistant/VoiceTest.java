package app.hasi.assistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Dictation and speech with each engine. Robolectric's microphone is fed here with speech in the
 * code the Claude stand-in hears (stubs/linux/usr/lib/hasi-stub/claude-tui.sh). Its WebView runs
 * no page: the test makes the hidden page's WebRTC offer through the page's bridge, and the call
 * goes on to the Codex app-server stand-in, which can't reach the voice service from here.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /** As the sign-in leaves it (stubs' `codex login`). */
    private static final String CODEX_LOGIN = "{\"auth_mode\": \"chatgpt\", \"email\": \"\", \"plan\": \"\", \"token\": \"t1\"}";
    private static stubs.ControlPlane plane;
    private Application app;

    @BeforeClass public static void serve() throws Exception {
        plane = Screens.controlPlane(300);
    }

    @AfterClass public static void stop() { plane.stop(); }

    /** A chat turn started the phone-tools server with its token in this test's Linux. */
    @After public void stopTools() { McpServer.stop(); }

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** What a listener heard: partial texts, then the final text. */
    static final class Heard implements Voice.Listener {
        final List<String> partials = new ArrayList<>();
        String finalText;
        final List<String> ends = new ArrayList<>();
        @Override public void onPartial(String text) { partials.add(text); }
        @Override public void onFinal(String text) { finalText = text; }
        @Override public void onEnd(String reason) { ends.add(reason); }
    }

    /** The microphone, paced like a real one: 150 ms of quiet, the phrase in the stand-in's code
     *  (each UTF-8 byte B is 80 ms of a square wave of +-128*B), then quiet; returns what one
     *  recorder reads first. */
    private static byte[] speak(String phrase) {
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
        return pcm;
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

    @Test public void ajustesVoiceClaudeDictatesInAChatAndTheMicSaysWhenSignedOut() throws Exception {
        installAgent("@anthropic-ai/claude-code");
        // As the sign-in leaves it (stubs' `claude auth login`).
        signIn("root/.claude/.credentials.json", "{\"accessToken\": \"sk-ant-oat01-1\", \"email\": \"\", \"plan\": \"\"}");
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Screens.tap(Screens.root(setup), "Ditado");
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Claude");
        assertEquals("claude", Prefs.voiceEngine(app));
        assertNotNull(Screens.find(Screens.root(setup), "Claude"));

        Sessions.Session chat = ChatHub.get(app).create("claude");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("id", chat.id)).setup().get();
        speak("liga para a Mãe");
        mic(activity);
        // The words the agent has heard so far show in the voice bar, then the message is sent.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 90 * 20 && chat.messages.isEmpty(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            if (Voice.listening() && Screens.find(Screens.root(activity), "liga") != null)
                shown.add(Screens.find(Screens.root(activity), "liga").getText().toString());
        }
        assertFalse("the voice bar showed nothing", shown.isEmpty());
        assertEquals("liga para a Mãe", chat.messages.get(0).text);

        new File(Linux.root(app), "root/.claude/.credentials.json").delete();
        mic(activity);
        assertEquals("Entre no Claude Code em Ajustes para usar a voz do Claude.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void claudeDictationWorksAgainAfterAStartThatShowedNoPrompt() throws Exception {
        installAgent("@anthropic-ai/claude-code");
        signIn("root/.claude/.credentials.json", "{\"accessToken\": \"sk-ant-oat01-1\", \"email\": \"\", \"plan\": \"\"}");
        // Claude Code's first start shows nothing for a minute; later starts are as usual.
        Linux.exec(app, "cd /usr/local/bin && mv claude claude.real && touch /tmp/slow && printf '#!/bin/sh\\n"
                + "[ -e /tmp/slow ] && rm /tmp/slow && exec sleep 60\\nexec claude.real \"$@\"\\n' > claude && chmod +x claude", 10);
        Prefs.setVoiceEngine(app, "claude");
        Prefs.setVoiceLang(app, "en-US");       // a language of its own: no earlier case's session fits
        speak("hello");
        // The first dictation fails after waiting 30 s for the prompt; the next one starts anew.
        Heard h = new Heard();
        for (Heard each : Arrays.asList(new Heard(), h)) {
            assertNull(Voice.listen(app, each));
            for (int i = 0; i < 60 * 20 && Voice.listening(); i++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
        }
        assertEquals("hello", h.finalText);
    }

    private static void mic(Activity a) {
        ArrayList<View> found = new ArrayList<>();
        Screens.root(a).findViewsWithText(found, "Falar", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void chatgptDictationRunsUpToTheCallAndTheChatSaysItCantConnect() throws Exception {
        installAgent("@openai/codex");
        Prefs.setVoiceEngine(app, "chatgpt");
        assertEquals("Entre no Codex em Ajustes para usar a voz do ChatGPT.", Voice.listen(app, new Heard()));

        signIn("root/.codex/auth.json", CODEX_LOGIN);
        Sessions.Session chat = ChatHub.get(app).create("codex");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("id", chat.id)).setup().get();
        speak("oi");
        mic(activity);
        assertTrue(Voice.listening());
        // The agent's app-server starts (initialize, the voice thread) while the page loads. The
        // page would make the WebRTC offer; Robolectric runs none, so the test makes it, and the
        // app-server can't reach the voice service from here: the chat says so.
        offer(CodexDictation.class);
        for (int i = 0; i < 60 * 20 && Voice.listening(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertEquals("A voz do ChatGPT não pôde iniciar: realtime voice unavailable: "
                + "the voice service can't be reached from here", ShadowToast.getTextOfLatestToast());
        assertTrue(chat.messages.isEmpty());
    }

    @Test public void chatgptDictationThatFailsToStartAfterACancelLeavesTheNextOneAlone() throws Exception {
        // Signed in, but the agent isn't installed: its app-server can't start.
        Linux.install(app, d -> {});
        signIn("root/.codex/auth.json", CODEX_LOGIN);
        Prefs.setVoiceEngine(app, "chatgpt");
        // An app-server that an earlier test left running would serve this one.
        if (CodexDictation.server() != null) Linux.kill(CodexDictation.server());
        speak("oi");
        Heard first = new Heard(), next = new Heard();
        assertNull(Voice.listen(app, first));
        Voice.stopListening();
        assertNull(Voice.listen(app, next));
        for (int i = 0; i < 60 * 20 && next.ends.isEmpty(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // The cancelled dictation's failure comes after the next one began: it ends nothing more.
        assertEquals(Arrays.asList((String) null), first.ends);
    }

    @Test public void chatgptVoiceTextThatFailsAfterItsPageClosedLeavesTheNextPageSpeaking() throws Exception {
        Linux.install(app, d -> {});
        signIn("root/.codex/auth.json", CODEX_LOGIN);
        Prefs.setSpeechEngine(app, "chatgpt");
        Voice.speak(app, "Um.");
        // The page's call connects and the text goes out; no voice service takes it here.
        Field web = CodexSpeech.class.getDeclaredField("web");
        web.setAccessible(true);
        Object bridge = shadowOf((WebView) web.get(null)).getJavascriptInterface("HASi");
        Method connected = bridge.getClass().getMethod("connected");
        connected.setAccessible(true);
        connected.invoke(bridge);
        ShadowLooper.idleMainLooper();
        // Stopped, and the next reply's page opens before that text's request fails.
        Voice.stopSpeaking();
        Voice.speak(app, "Dois.");
        for (int i = 0; i < 40 && Voice.isSpeaking(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(Voice.isSpeaking());
        Voice.stopSpeaking();
    }

    @Test public void aNewCaptureHoldsOnlyItsOwnRecordersAudio() throws Exception {
        byte[] pcm = speak("oi");
        assertTrue(MicServer.startCapture(app));
        Thread.sleep(200);
        // The first capture's recorder is in one of its 40 ms reads when the next capture starts.
        assertTrue(MicServer.startCapture(app));
        Thread.sleep(400);
        byte[] got = MicServer.pull(1 << 20);
        MicServer.endCapture();
        assertArrayEquals(Arrays.copyOf(pcm, got.length), got);
    }

    @Test public void aStreamOfTheSharedCaptureEndsWhenTheNextCaptureReplacesIt() throws Exception {
        speak("oi");
        MicServer.stop();   // a server an earlier screen left running keeps an old token
        MicServer.start(app, null);
        assertTrue(MicServer.startCapture(app));
        Thread.sleep(400);
        MicServer.stopCapture();
        try (Socket s = new Socket("127.0.0.1", MicServer.PORT)) {
            s.setSoTimeout(3000);
            s.getOutputStream().write(Files.readAllBytes(new File(Linux.root(app), "root/.hasi/mic-token").toPath()));
            byte[] buf = new byte[1280];
            // The client takes the capture, then quiet; then the next dictation starts a capture.
            while (!MicServer.drained) s.getInputStream().read(buf);
            assertTrue(MicServer.startCapture(app));
            int n = 0;
            for (long until = System.currentTimeMillis() + 2000; n >= 0 && System.currentTimeMillis() < until; )
                n = s.getInputStream().read(buf);
            assertEquals(-1, n);
        } finally {
            MicServer.endCapture();
            MicServer.stop();
        }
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
        // Ajustes → VOZ: French as the main language, English besides it (Portuguese stays on).
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Screens.tap(Screens.root(setup), "Idioma principal");
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Français");
        Screens.tap(Screens.root(setup), "Outros idiomas");
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "English");
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertNotNull(Screens.find(Screens.root(setup), "Português (Brasil), English"));
        Heard h = new Heard();
        assertNull(Voice.listen(app, h));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent asked = recognizer.getLastRecognizerIntent();
        assertEquals("fr-FR", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(Arrays.asList("pt-BR", "fr-FR", "en-US"),
                asked.getStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES));
        recognizer.triggerOnPartialResults(results("bonjour"));
        recognizer.triggerOnResults(results("bonjour à tous "));
        assertEquals(Arrays.asList("bonjour"), h.partials);
        assertEquals("bonjour à tous", h.finalText);
        // A chat's mic, held: Italian, which the recognizer may then detect as well.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("id", ChatHub.get(app).create("claude").id)).setup().get();
        ArrayList<View> mic = new ArrayList<>();
        Screens.root(chat).findViewsWithText(mic, "Falar", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        mic.get(0).performLongClick();
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Italiano");
        assertNull(Voice.listen(app, new Heard()));
        asked = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        assertEquals("it-IT", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(Arrays.asList("pt-BR", "fr-FR", "en-US", "it-IT"),
                asked.getStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES));
        Voice.stopListening();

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
        signIn("root/.codex/auth.json", CODEX_LOGIN);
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

/*
 * Routes the app's speech in and out through static state shared by every caller. listen picks an
 * engine from Prefs: ClaudeDictation when chosen and it supports the language, CodexDictation when
 * chosen, else the platform SpeechRecognizer, whose callbacks report to the shared current
 * Listener until finish clears it. speak strips markdown and hands the text to CodexSpeech or
 * phoneSpeak, which creates one shared TextToSpeech on first use and parks text in pending until
 * it starts. say then detects the language on one worker thread and speaks on the main thread.
 * EndOfSpeech is a separate per-utterance silence detector fed loudness frames.
 */
package app.hasi.assistant;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextLanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Speech. Recognition: the dictation engine picked in Settings (Claude or ChatGPT), else the
 * phone's own recognizer, which may detect and switch between several chosen languages on
 * SDK 33+ / 34+. Synthesis: the ChatGPT voice when chosen and signed in, else the phone's.
 */
final class Voice {
    /** The phone-language choices: BCP-47 tag plus a name the way that language writes it. */
    static final String[][] LANGUAGES = {
            {"en-US", "English"},
            {"fr-FR", "Français"},
            {"de-DE", "Deutsch"},
            {"ar-TN", "العربية · تونس"},
            {"ar-SA", "العربية"},
            {"es-ES", "Español"},
            {"it-IT", "Italiano"},
            {"pt-BR", "Português (Brasil)"},
            {"pt-PT", "Português (Portugal)"},
            {"nl-NL", "Nederlands"},
            {"tr-TR", "Türkçe"},
            {"ru-RU", "Русский"},
            {"ja-JP", "日本語"}};

    /** What happened in the current listening session; one of onFinal / onEnd runs, once. */
    interface Listener {
        void onPartial(String text);

        void onFinal(String text);

        /**
         * A null status means the recognizer is ready and any status text should be cleared;
         * listen sends "Iniciando…" first, null from onReadyForSpeech, then "Concluindo…" at end
         * of speech.
         */
        default void onStatus(String text) {}

        /** Loudness 0..1. */
        default void onLevel(float level) {}

        /** Session ended without a result — null unless an error is worth telling the user. */
        void onEnd(String reason);
    }

    /**
     * Non-null only while a platform recognizer session runs; finish destroys it and sets it back
     * to null.
     */
    private static SpeechRecognizer recognizer;
    /**
     * The partial, status and level callbacks compare themselves against this field, so a session
     * that was stopped or replaced stops reporting those events.
     */
    private static Listener current;
    private static TextToSpeech tts;
    /**
     * True only after the engine's init callback reported SUCCESS; until then speech is parked in
     * pending instead of spoken.
     */
    private static boolean ttsReady;
    /**
     * Set on each phoneSpeak and read by say, so language detection always uses the application
     * context.
     */
    private static Context appCtx;
    /**
     * Only the latest text survives while the engine starts, because each call overwrites it; the
     * init callback speaks it and then clears it.
     */
    private static String pending;
    /**
     * A single thread, so detections finish and post to the main thread in the order say was
     * called.
     */
    private static final ExecutorService SAYER =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "tts-language"));

    private Voice() {}

    /** Whether the app may record audio. */
    static boolean micAllowed(Context ctx) {
        return ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean listening() {
        // True while any of the three engines holds a session, not just the platform recognizer.
        return current != null || ClaudeDictation.active() || CodexDictation.active();
    }

    /** The language name a BCP-47 tag stands for, or the tag itself if it isn't listed. */
    static String languageName(String tag) {
        // Linear scan of the table; the first matching tag wins, and an unlisted tag is returned
        // unchanged as its own name.
        for (String[] l : LANGUAGES) if (l[0].equals(tag)) return l[1];
        return tag;
    }

    /** Warm up whichever dictation engine the user picked, ahead of listening. */
    static void prepare(Context ctx) {
        String engine = Prefs.voiceEngine(ctx);
        String lang = Prefs.voiceLang(ctx);
        // Same test as listen uses, so the engine warmed here is the one listen will pick for this
        // language.
        if ("claude".equals(engine) && ClaudeDictation.supports(lang)) {
            ClaudeDictation.prepare(ctx, lang);
        } else if ("chatgpt".equals(engine)) {
            CodexDictation.prepare(ctx);
        }
    }

    /** Starts listening; returns an error string to show, else null. */
    static String listen(Context ctx, Listener callback) {
        // Checked before anything is stopped, so a refusal leaves a running session and playback
        // untouched.
        if (!micAllowed(ctx)) {
            return "O HASi precisa do microfone. Abra o app HASi e toque em \ud83c\udf99 uma vez para permitir.";
        }
        // Ends any earlier session (a platform one gets onEnd(null)) and silences speech so the
        // reply isn't picked up by the mic.
        stopListening();
        stopSpeaking();
        String lang = Prefs.voiceLang(ctx);
        // With the first engine chosen but the language unsupported, neither branch matches and
        // the platform recognizer is used.
        if ("claude".equals(Prefs.voiceEngine(ctx)) && ClaudeDictation.supports(lang)) {
            return ClaudeDictation.listen(ctx, lang, callback);
        }
        if ("chatgpt".equals(Prefs.voiceEngine(ctx))) {
            return CodexDictation.listen(ctx, callback);
        }
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            return "Nenhum serviço de reconhecimento de voz neste telefone.";
        }
        // Set before the recognizer exists so its callbacks can compare against this session's
        // callback.
        current = callback;
        callback.onStatus("Iniciando…");
        recognizer = SpeechRecognizer.createSpeechRecognizer(ctx.getApplicationContext());
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                if (current == callback) callback.onStatus(null);
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                // Maps roughly -2..10 dB onto 0..1 and clamps: -2 gives 0, 4 gives 0.5, 10 or more
                // gives 1.
                if (current == callback)
                    callback.onLevel(Math.max(0f, Math.min(1f, (rmsdB + 2f) / 12f)));
            }

            @Override
            public void onEndOfSpeech() {
                if (current == callback) callback.onStatus("Concluindo…");
            }

            @Override
            public void onBeginningOfSpeech() {}

            @Override
            public void onBufferReceived(byte[] buffer) {}

            @Override
            public void onEvent(int type, Bundle params) {}

            @Override
            public void onPartialResults(Bundle results) {
                String text = best(results);
                if (text != null && current == callback) callback.onPartial(text);
            }

            @Override
            public void onResults(Bundle results) {
                String text = best(results);
                // Runs before the callback so current and the recognizer are already cleared; a
                // callback that calls listen again then ends no session and triggers no second
                // onEnd.
                finish();
                // Missing or blank text counts as not understood and goes to onEnd; otherwise the
                // trimmed text goes to onFinal.
                if (text == null || text.trim().isEmpty())
                    callback.onEnd("Não entendi.");
                else callback.onFinal(text.trim());
            }

            @Override
            public void onError(int error) {
                finish();
                String msg;
                switch (error) {
                    case SpeechRecognizer.ERROR_NO_MATCH:
                    case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                        msg = "Não entendi.";
                        break;
                    case SpeechRecognizer.ERROR_CLIENT:
                        // Ends quietly, with no message.
                        msg = null;
                        break;
                    default:
                        // Any other error code is shown to the user with its number appended.
                        msg = "Erro no reconhecimento de voz " + error + ".";
                        break;
                }
                callback.onEnd(msg);
            }
        });
        // The same tag is both the language and the preference, with one candidate and partial
        // results on.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
        // The stored list is comma-separated; a value without a comma gives one entry, so neither
        // detection nor switching is asked for.
        ArrayList<String> langs =
                new ArrayList<>(Arrays.asList(Prefs.voiceLangs(ctx).split(",")));
        if (langs.size() > 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Several languages chosen: let the recognizer detect which one is spoken.
            intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES,
                            langs);
        }
        if (langs.size() > 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // SDK 34+: also allow switching between them while speaking.
            intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, "balanced")
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES,
                            langs);
        }
        // Results arrive later through the listener; null tells the caller that starting worked.
        recognizer.startListening(intent);
        return null;
    }

    /** Ask for the result NOW instead of waiting out the engine's silence timeout. */
    static void finishListening() {
        // Same priority as stopListening: an active dictation engine is finished first, and the
        // platform recognizer only if neither is active.
        if (ClaudeDictation.active()) ClaudeDictation.finish();
        else if (CodexDictation.active()) CodexDictation.finish();
        else if (recognizer != null) recognizer.stopListening();
    }

    static void stopListening() {
        if (ClaudeDictation.active()) {
            ClaudeDictation.cancel();
            return;
        }
        if (CodexDictation.active()) {
            CodexDictation.cancel();
            return;
        }
        // Kept before finish clears current, so the session's listener still gets its single
        // onEnd(null); with no session nothing is reported.
        Listener c = current;
        if (recognizer != null) recognizer.cancel();
        finish();
        if (c != null) c.onEnd(null);
    }

    /** Clears the session, then releases the recognizer. */
    private static void finish() {
        // Only clears state and frees the recognizer; callers decide whether the listener hears
        // about it.
        current = null;
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    private static String best(Bundle results) {
        // Only the first candidate is used, matching the single result requested in listen.
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return texts == null || texts.isEmpty() ? null : texts.get(0);
    }

    /** Speaks the reply, minus markdown that a synthesiser would read aloud as noise. */
    static void speak(Context ctx, String text) {
        String clean =
                text.replaceAll("```[\\s\\S]*?```", " código omitido. ")
                        .replaceAll("[*_`#>|]", "")
                        .replaceAll("\\[(.*?)\\]\\(.*?\\)", "$1")
                        .replaceAll("https?://\\S+", "link")
                        .trim();
        // Text made only of markup yields nothing, and no engine is started for it.
        if (clean.isEmpty()) return;
        // CodexSpeech is used only when chosen in Prefs and signed in; otherwise the phone voice
        // speaks.
        if ("chatgpt".equals(Prefs.speechEngine(ctx))
                && SetupState.signedIn(ctx, "codex")) {
            Context app = ctx.getApplicationContext();
            // The phone voice speaks whatever text the ChatGPT voice hands back.
            CodexSpeech.speak(app, clean, fallback -> phoneSpeak(app, fallback));
            return;
        }
        phoneSpeak(ctx, clean);
    }

    private static void phoneSpeak(Context ctx, String clean) {
        appCtx = ctx.getApplicationContext();
        // Three states: no engine means create it and park the text, ready means speak now,
        // starting means replace the parked text.
        if (tts == null) {
            pending = clean;
            tts = new TextToSpeech(ctx.getApplicationContext(), status -> {
                ttsReady = status == TextToSpeech.SUCCESS;
                if (ttsReady) {
                    tts.setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build());
                    // Reads pending, which was set before the constructor, so the text that
                    // triggered the start is spoken once the engine is up.
                    if (pending != null) say(pending);
                } else {
                    // A failed start is dropped, so the next reply starts the engine again.
                    tts.shutdown();
                    tts = null;
                }
                // Cleared on both outcomes, so text parked during a failed start is dropped.
                pending = null;
            });
        } else if (ttsReady) {
            say(clean);
        } else {
            pending = clean;
        }
    }

    /** Detects the text's language off the main thread, then speaks it with the best matching voice. */
    private static void say(String clean) {
        // Read now, on the caller's thread, before the work moves to the worker.
        Context ctx = appCtx;
        // Language detection runs on one worker thread, one reply after another, so replies are
        // posted back to the main thread, where every TextToSpeech call runs, in the order given.
        SAYER.execute(
                        () -> {
                            // Without a context no language is detected and the engine's current
                            // language and voice are used.
                            Locale language = ctx == null ? null : speechLocale(ctx, detectLanguage(ctx, clean));
                            new Handler(Looper.getMainLooper())
                                    .post(
                                            () -> {
                                                // The engine may have failed or been dropped while
                                                // detection ran; the text is then not spoken.
                                                if (tts == null || !ttsReady) return;
                                                // An unavailable language leaves the engine's
                                                // previous language and voice in place.
                                                if (language != null
                                                        && tts.isLanguageAvailable(language)
                                                                >= TextToSpeech.LANG_AVAILABLE) {
                                                    tts.setLanguage(language);
                                                    android.speech.tts.Voice match = null;
                                                    // Picks the best installed voice of the same base
                                                    // language; on equal quality an exact locale match
                                                    // replaces an earlier choice. For pt-BR, a pt-PT
                                                    // voice of quality 400 beats a pt-BR one of 300,
                                                    // while at 400 each the pt-BR voice wins.
                                                    for (android.speech.tts.Voice voice : tts.getVoices()) {
                                                        if (!voice.getLocale()
                                                                        .getLanguage()
                                                                        .equals(language.getLanguage())
                                                                || voice.getFeatures()
                                                                        .contains("notInstalled")) continue;
                                                        if (match == null
                                                                || voice.getQuality() > match.getQuality()
                                                                || voice.getQuality() == match.getQuality()
                                                                        && voice.getLocale().equals(language))
                                                            match = voice;
                                                    }
                                                    if (match != null) tts.setVoice(match);
                                                }
                                                // QUEUE_ADD lets replies follow one another instead
                                                // of cutting each other off; nanoTime gives each
                                                // utterance its own id.
                                                tts.speak(
                                                        clean,
                                                        TextToSpeech.QUEUE_ADD,
                                                        new Bundle(),
                                                        "hasi-" + System.nanoTime());
                                            });
                        });
    }

    private static Locale detectLanguage(Context ctx, String text) {
        try {
            TextClassificationManager manager =
                    ctx.getSystemService(TextClassificationManager.class);
            TextLanguage detected =
                    manager
                            .getTextClassifier()
                            .detectLanguage(
                                    new TextLanguage.Request.Builder(text)
                                            .build());
            // Only the top hypothesis, and only above 0.5 confidence; exactly 0.5 returns null and
            // leaves the voice unchanged.
            return detected.getLocaleHypothesisCount() > 0
                            && detected.getConfidenceScore(detected.getLocale(0)) > 0.5f
                    ? detected.getLocale(0).toLocale()
                    : null;
        } catch (Exception e) {
            // Any failure of the classifier just means no language switch.
            return null;
        }
    }

    private static Locale speechLocale(Context ctx, Locale detected) {
        // Only Portuguese is refined, using the region of the selected dictation language:
        // detected pt with pt-PT selected becomes pt-PT. Other results pass through.
        if (detected == null || !"pt".equals(detected.getLanguage())) return detected;
        String selected = Prefs.voiceLang(ctx);
        if (selected.startsWith("pt-BR")) return Locale.forLanguageTag("pt-BR");
        if (selected.startsWith("pt-PT")) return Locale.forLanguageTag("pt-PT");
        return detected;
    }

    /** Whether anything is playing right now. */
    static boolean isSpeaking() {
        // Phone speech counts only once the engine is ready.
        return CodexSpeech.active()
                || tts != null && ttsReady && tts.isSpeaking();
    }

    /** Silence whichever voice is playing — the phone's own and the ChatGPT one both. */
    static void stopSpeaking() {
        // Both voices are stopped every time, whichever one is playing.
        CodexSpeech.stop();
        if (tts != null && ttsReady) tts.stop();
    }

    /** One utterance of voice-activity detection against a noise floor that drops at once
     * and rises slowly. */
    static final class EndOfSpeech {
        /**
         * A pause longer than 1.8 s after speech ends the utterance; with no speech at all, it
         * ends after 8 s.
         */
        private static final long PAUSE_MS = 1800, NOTHING_SAID_MS = 8000;
        /**
         * Counted from construction, so each utterance needs a new instance.
         */
        private final long start = System.currentTimeMillis();
        /**
         * Negative means no frame yet; the first frame becomes the floor.
         */
        private float floor = -1f;
        private long quietSince;
        private boolean spoke;

        /** Feed one loudness frame (0..1); true once the utterance is over. */
        boolean feed(float loudness) {
            long now = System.currentTimeMillis();
            // Drops at once to a quieter frame, else creeps up 0.3% of the gap per frame: floor
            // 0.1 and loudness 0.5 give 0.1012.
            floor = floor < 0 || loudness < floor ? loudness : floor + (loudness - floor) * 0.003f;
            // Hysteresis: above floor+0.18 is speech and clears the quiet timer, below floor+0.10
            // starts it, and frames in between change neither.
            if (loudness > floor + 0.18f) {
                spoke = true;
                quietSince = 0;
            } else if (loudness < floor + 0.10f && quietSince == 0) {
                quietSince = now;
            }
            // Zero in quietSince means no quiet stretch has started; clock millis are never zero.
            if (spoke) return quietSince != 0 && now - quietSince > PAUSE_MS;
            return now - start > NOTHING_SAID_MS;
        }
    }
}

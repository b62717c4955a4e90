package app.hasi.assistant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Dictado por voz con /voice de Claude Code en una sesión de terminal oculta.
 */
final class ClaudeDictation {
    static final String DIR = "/root/dictation";
    static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList(
            "en", "es", "fr", "ja", "de", "pt", "it", "ko", "hi",
            "id", "ru", "pl", "tr", "nl", "uk", "el", "cs", "da", "sv", "no"));

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static TermSession session;           // sesión claude dedicada
    private static String sessionLang;             // idioma con que se creó
    private static Voice.Listener listener;        // non-null = dictado activo
    private static boolean holding, finishing;
    private static long holdStart, lastChange;
    private static String lastText = "";

    private ClaudeDictation() {}

    static boolean supports(String lang) {
        // Only the primary subtag is checked, so "pt-BR" checks "pt". A null lang throws.
        return SUPPORTED.contains(lang.split("-")[0].toLowerCase(Locale.ROOT));
    }

    static boolean active() { return listener != null; }

    /** Arranca la escucha. El mic queda abierto; la transcripción inicia al llamar finish(). */
    static String listen(Context ctx, String lang, Voice.Listener l) {
        if (!SetupState.signedIn(ctx, "claude")) {
            return "Entre no Claude Code em Ajustes para usar a voz do Claude.";
        }
        Context app = ctx.getApplicationContext();
        // Setting listener first makes every callback left from an earlier dictation fail its
        // listener == l check and stop.
        listener = l;
        holding = false; finishing = false; lastText = "";
        l.onPartial("");                  // limpia el texto parcial anterior
        String code = code(lang);
        // Detecta el final de la frase y finaliza el dictado por sí solo.
        Voice.EndOfSpeech autoEnd = new Voice.EndOfSpeech();
        // Levels arrive off the main thread and are posted, so dictation state is only touched on
        // the main looper. Once finishing, levels stop reaching the UI and end-of-speech
        // detection.
        MicServer.levels = level -> main.post(() -> {
            if (listener == l && !finishing) {
                l.onLevel(level);
                if (autoEnd.feed(level)) finish();   // detecta la frase y envía sola
            }
        });
        // A true result from startCapture clears the status. Otherwise the message says whether a
        // matching session already exists.
        l.onStatus(MicServer.startCapture(app) ? null
                : (ready(code) ? "Iniciando…" : "Iniciando o Claude…"));
        new Thread(() -> {                // red y arranque, fuera de la UI
            try {
                MicServer.start(app, null);
                ensureSession(app, code);
                if (listener != l) return;    // cancelado durante el arranque
                main.post(() -> startHolding(l));
            } catch (Exception e) {
                main.post(() -> end(l, "A voz do Claude não pôde iniciar: " + e.getMessage()));
            }
        }, "claude-dictation").start();
        return null;    // null = sin error
    }

    /** Prepara la sesión de Claude Code por adelantado. */
    static void prepare(Context ctx, String lang) {
        if (!SetupState.signedIn(ctx, "claude")) return;
        String code = code(lang);
        if (ready(code)) return;
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                MicServer.start(app, null);
                ensureSession(app, code);
            } catch (Exception ignored) {
                // listen vuelve a intentarlo y muestra el error exacto.
            } finally {
                // Keeps the mic server running if a dictation started meanwhile.
                if (listener == null) MicServer.stop();
            }
        }, "claude-dictation-prep").start();
    }

    private static String code(String lang) { return lang.split("-")[0].toLowerCase(Locale.ROOT); }

    private static boolean ready(String lang) {
        return session != null && !session.exited && lang.equals(sessionLang);
    }

    /** Cierra el micrófono y luego deja que Claude transcriba internamente el audio capturado. */
    static void finish() {
        // Repeated calls, such as end-of-speech detection followed by a manual finish, run this
        // only once.
        if (listener == null || finishing) return;
        finishing = true;
        MicServer.stopCapture();
        Voice.Listener l = listener;
        l.onStatus("Transcrevendo…");
        long asked = System.currentTimeMillis();
        main.post(new Runnable() {
            @Override public void run() {
                if (listener != l) return;
                long now = System.currentTimeMillis();
                // Setup may still be running. This polls every 100 ms and gives up 45 s after
                // finish().
                if (!holding) {
                    if (now - asked > 45_000) { end(l, "A voz do Claude não iniciou."); return; }
                    main.postDelayed(this, 100);
                    return;
                }
                // Suelta el espacio cuando lleva más de 800 ms pulsado, pasaron 500 ms
                // desde finish() y el audio salió del mic (o pasaron 5 s); a los 15 s siempre.
                boolean keyReleased = now - holdStart > 800;
                boolean audioOutOfMic = MicServer.drained
                        || now - asked > 5_000;
                // Example: with finish() 300 ms into the hold, release comes no earlier than 801
                // ms after the hold began if drained. Otherwise it waits until 5,301 ms. At 15 s
                // after finish() it happens regardless.
                if ((keyReleased && now - asked > 500 && audioOutOfMic)
                        || now - asked >= 15_000) {
                    // Clearing holding stops the space-sending loop, which releases the hold.
                    holding = false;
                    readResult(l);
                    return;
                }
                main.postDelayed(this, 50);
            }
        });
    }

    private static void readResult(Voice.Listener l) {
        // Seeds the quiet timer, so the 1.2 s without changes counts from here.
        lastChange = System.currentTimeMillis();
        main.postDelayed(new Runnable() {
            final long started = System.currentTimeMillis();
            @Override public void run() {
                if (listener != l) return;
                String t = promptText();
                if (!t.equals(lastText)) {
                    lastText = t; lastChange = System.currentTimeMillis();
                    l.onPartial(t);
                }
                long elapsed = System.currentTimeMillis() - started;
                // Settled means unchanged for 1.2 s with no busy word on screen. An empty result
                // is accepted only after 3 s, and 20 s caps the wait.
                boolean settled = System.currentTimeMillis() - lastChange > 1200
                        && !busy() && (!t.isEmpty() || elapsed > 3000);
                if (settled || elapsed > 20_000) {
                    clearPrompt();
                    stopMic();
                    // The prompt is cleared and listener nulled before the callback, so active()
                    // is already false inside onFinal or onEnd.
                    listener = null; finishing = false;
                    if (t.isEmpty()) l.onEnd("Não entendi.");
                    else l.onFinal(t);
                    return;
                }
                main.postDelayed(this, 200);
            }
        }, 500);
    }

    private static void stopMic() {
        MicServer.levels = null;
        MicServer.endCapture();
        MicServer.stop();
    }

    static void cancel() {
        Voice.Listener l = listener;
        listener = null; holding = false; finishing = false;
        stopMic();
        // Only a live session receives the clearing input.
        if (session != null && !session.exited) clearPrompt();
        if (l != null) l.onEnd(null);
    }

    private static void end(Voice.Listener l, String msg) {
        // Only the live dictation ends: a cancelled one already got onEnd, and a newer one keeps
        // its mic and state.
        if (listener != l) return;
        listener = null;
        holding = false; finishing = false;
        stopMic();
        l.onEnd(msg);
    }

    /**
     * Synchronized because listen and prepare can both call this from their own threads. The
     * second caller finds the session ready and returns at once.
     */
    private static synchronized void ensureSession(Context ctx, String lang) throws Exception {
        if (session != null && !session.exited && lang.equals(sessionLang)) return;  // ya lista
        // An exited session or one for another language is finished and replaced.
        if (session != null) session.finish();
        session = null;

        // Solo caracteres seguros del código de idioma llegan al shell.
        String safeLang = lang.replaceAll("[^A-Za-z0-9_]", "");
        // Instala sox si falta. La carpeta debe ser un proyecto confiado y ya
        // visto para que `claude` arranque directo, sin onboarding.
        String setup = "set -e; command -v sox >/dev/null || apk add -q sox; mkdir -p "
                + DIR + "/.claude; f=/root/.claude.json; [ -s $f ] || echo '{}' > $f; "
                + "jq --arg d " + DIR
                + " '.hasCompletedOnboarding=true | .theme=(.theme // \"dark\") | .fullscreenUpsellSeenCount=99"
                + " | .hasSeenAutoDefaultNotice=true | .projects[$d].hasTrustDialogAccepted=true"
                + " | .projects[$d].hasCompletedProjectOnboarding=true' $f > /tmp/claude-d.json"
                + " && cat /tmp/claude-d.json > $f; "
                // Idioma del dictado y voz activada para esta carpeta.
                + "echo '{\"language\": \"" + safeLang + "\", \"voiceEnabled\": true}' > "
                + DIR + "/.claude/settings.json; echo PREP_OK";
        // set -e stops the script at the first failing step, so PREP_OK is missing and the shell
        // output becomes the error message.
        String out = Linux.exec(ctx, setup, 120);
        if (!out.contains("PREP_OK")) throw new Exception(out.trim());

        // Redirecting stderr keeps it off the screen text that is parsed.
        session = TermSession.startHidden(ctx, 30, 100,
                "cd " + DIR + " && exec claude 2>>/tmp/dictation.err");
        sessionLang = lang;
        // Waits up to 30 s, checking every 300 ms, for the prompt marker.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline && !session.exited) {
            if (session.emulator.screenText().contains("\u276F")) break;     // listo
            Thread.sleep(300);
        }
        if (session.exited || !session.emulator.screenText().contains("\u276F")) {
            // Not kept, so the next call starts a new session and sets up its voice hold.
            session.finish();
            session = null;
            throw new Exception("O Claude Code não iniciou");
        }
        Thread.sleep(400);
        session.write("/voice hold\r");     // activa y fija hold
        Thread.sleep(1500);
        clearPrompt();
    }

    private static void startHolding(Voice.Listener l) {
        if (listener != l) return;
        clearPrompt();
        MicServer.drained = false;          // reinicia la marca de audio vaciado
        holdStart = System.currentTimeMillis();
        holding = true;
        // If finish() already ran, its status is kept.
        if (!finishing) l.onStatus(null);
        // Mantiene pulsado el espacio enviando uno cada 40 ms y refresca el
        // texto parcial cada 10 envíos.
        main.post(new Runnable() {
            int n;
            @Override public void run() {
                if (!holding || listener != l) return;
                session.write(" ");
                if (++n % 10 == 0) {
                    String t = promptText();
                    if (!t.equals(lastText)) { lastText = t; l.onPartial(t); }
                }
                main.postDelayed(this, 40);
            }
        });
    }

    private static boolean busy() {
        String s = session == null ? "" : session.emulator.screenText().toLowerCase(Locale.ROOT);
        // Any of these words means the TUI is still handling audio, and readResult keeps waiting.
        return s.contains("transcribing") || s.contains("recording") || s.contains("listening");
    }

    /** Texto del último prompt (puede ocupar varias líneas envueltas), o "". */
    static String promptText() {
        if (session == null) return "";
        String[] lines = session.emulator.screenText().split("\n");
        int start = -1;
        // Takes the last prompt marker on screen, so earlier prompts higher up are ignored.
        for (int i = lines.length - 1; i >= 0; i--)
            if (lines[i].contains("\u276F")) { start = i; break; }
        if (start < 0) return "";
        StringBuilder t = new StringBuilder(
                lines[start].substring(lines[start].indexOf('\u276F') + 1));
        for (int i = start + 1; i < lines.length; i++) {
            String l = lines[i];
            // Wrapped continuation ends at a blank line or a line starting with a horizontal rule.
            if (l.trim().startsWith("\u2500") || l.trim().isEmpty()) break;
            t.append(' ').append(l.trim());
        }
        String text = t.toString();
        // Descarta ruido de ALSA y avisos de la TUI.
        if (text.contains("ALSA lib") || text.contains("keep holding")) return "";
        // Collapses the joins and any runs of whitespace into single spaces.
        return text.replaceAll("\\s+", " ").trim();
    }

    /** Limpia el prompt de claude para la siguiente grabación. */
    private static void clearPrompt() {
        if (session == null) return;
        for (int i = 0; i < 4; i++) session.write("\u0015");
        // The next non-empty read then counts as a change.
        lastText = "";
    }
}

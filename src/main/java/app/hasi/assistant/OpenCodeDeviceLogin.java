package app.hasi.assistant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class OpenCodeDeviceLogin {
    private static final Pattern URL = Pattern.compile(
            "https://opencode\\.ai/console/device\\?[^\\s\\u001b]+");

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context appContext;
    private final Listener listener;
    private volatile TermSession session;
    private volatile boolean cancelled;
    /** The providers' list before this login; only a change to it is this login's success. */
    private volatile String providersBefore;
    private boolean integrationSelected;
    private boolean loginMethodSelected;
    private boolean urlSent;
    private boolean completed;
    private boolean authorizationPollStarted;

    OpenCodeDeviceLogin(Context context, Listener listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    void start() {
        new Thread(() -> {
            try {
                providersBefore = Linux.exec(appContext,
                        "opencode auth list --standalone --format json 2>/dev/null", 15).trim();
                session = TermSession.startHidden(appContext, 30, 100,
                        "cd /root; exec opencode auth login --standalone");
                session.setListener(new TermSession.Listener() {
                    @Override public void onScreenChanged() { inspect(); }
                    @Override public void onExited(int status) { inspect(); }
                    @Override public void onTitleChanged(String title) {}
                    @Override public void onBell() {}
                });
                inspect();
                main.postDelayed(() -> {
                    if (!cancelled && !urlSent && !completed)
                        fail("O Terminal HASi não forneceu o link de login.");
                }, 90_000L);
            } catch (Exception e) {
                fail("Não foi possível iniciar o login do Terminal HASi.");
            }
        }, "opencode-device-login").start();
    }

    void cancel() {
        cancelled = true;
        TermSession current = session;
        if (current != null) current.finish();
    }

    private void inspect() {
        TermSession current = session;
        if (current == null || cancelled) return;
        String screen = stripAnsi(current.transcript());
        if (!integrationSelected
                && screen.contains("Select integration")
                && screen.contains("OpenCode Console")) {
            current.write("\u001b[B");
            current.write("\r");
            integrationSelected = true;
        }
        if (integrationSelected
                && !loginMethodSelected
                && screen.contains("Select login method")
                && screen.contains("OpenCode Console account")) {
            current.write("\r");
            loginMethodSelected = true;
        }
        if (!urlSent) {
            Matcher matcher = URL.matcher(screen);
            if (matcher.find()) {
                urlSent = true;
                String url = trimUrl(matcher.group());
                main.post(() -> { if (!cancelled) listener.onUrl(url); });
                startAuthorizationPoll();
            }
        }
        if (current.exited && !completed) {
            if (urlSent && current.exitCode == 0) complete();
            else fail(urlSent ? "O login do Terminal HASi não foi concluído."
                    : "O Terminal HASi encerrou antes de gerar o link de login.");
        }
    }

    private synchronized void complete() {
        if (completed || cancelled) return;
        completed = true;
        TermSession current = session;
        if (current != null && !current.exited) current.finish();
        main.post(() -> { if (!cancelled) listener.onComplete(); });
    }

    private void startAuthorizationPoll() {
        if (authorizationPollStarted)
            return;
        authorizationPollStarted = true;
        new Thread(() -> {
            for (int attempt = 0; attempt < 45 && !cancelled && !completed; attempt++) {
                try {
                    String providers = Linux.exec(appContext,
                            "opencode auth list --standalone --format json 2>/dev/null",
                            15).trim();
                    if (!providers.equals(providersBefore) && hasAuthorizedProvider(providers)) {
                        complete();
                        return;
                    }
                } catch (Exception ignored) {
                }
                try { Thread.sleep(2_000L); }
                catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }, "opencode-auth-poll").start();
    }

    private static boolean hasAuthorizedProvider(String providers) {
        if (providers == null || providers.trim().isEmpty())
            return false;
        try {
            String json = providers.trim();
            if (json.startsWith("["))
                return new JSONArray(json).length() > 0;
            return json.startsWith("{")
                    && new JSONObject(json).keys().hasNext();
        } catch (Exception ignored) {
            return false;
        }
    }

    private synchronized void fail(String message) {
        if (completed || cancelled) return;
        completed = true;
        TermSession current = session;
        if (current != null && !current.exited) current.finish();
        main.post(() -> { if (!cancelled) listener.onError(message); });
    }

    private static String trimUrl(String url) {
        return url.replaceAll("[\\u001b\\]\\)\\],.;]+$", "");
    }

    private static String stripAnsi(String value) {
        return value.replaceAll("\\u001B\\[[0-9;?]*[ -/]*[@-~]", "")
                .replaceAll("\\u001B\\][^\\u0007]*\\u0007", "");
    }

    interface Listener {
        void onUrl(String url);
        void onComplete();
        void onError(String message);
    }
}

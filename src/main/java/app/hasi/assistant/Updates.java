/*
 * Checks a server for a newer Android build of the app, tells the user about it, and downloads and
 * hands the APK to the system installer. maybeCheck runs at most one silent check per day and
 * posts a notification, while showSheet checks on demand and opens a bottom sheet whose button
 * calls install on a worker thread. Both paths use latest, which fetches and parses the server's
 * JSON into a Release. Shared state lives in Prefs: whether notices are on, when the last check
 * succeeded, and which version was already announced. The receiver side only handles the mute
 * action from the notification.
 */
package app.hasi.assistant;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class Updates extends BroadcastReceiver {
    private static final String CHANNEL = "updates";
    private static final int ID = 3;
    private static final String ACTION_MUTE = "app.hasi.assistant.MUTE_UPDATES";
    /**
     * One day in milliseconds, the minimum gap between background checks.
     */
    private static final long DAY = 86_400_000L;
    private static final boolean SELF_UPDATES_ENABLED = true;

    static boolean enabled() { return SELF_UPDATES_ENABLED; }

    static final class Release {
        final String version;
        final String notes;
        final String apkUrl;

        Release(String version, String notes, String apkUrl) {
            this.version = version; this.notes = notes; this.apkUrl = apkUrl;
        }

        /**
         * A release counts as newer only when its version string compares strictly above the
         * running BuildInfo.VERSION.
         */
        boolean newer() { return compare(version, BuildInfo.VERSION) > 0; }
    }

    /**
     * Sentinel results from install. Any other returned string is a user-facing error message.
     */
    static final String NEEDS_PERMISSION = "permission";
    static final String OPENED = "opened";
    static final String MANUAL =
        "Se o Android bloquear a instalação, permita instalações pelo HASi e tente novamente.";

    // Pergunta ao servidor pela versao mais nova, passando o versionCode atual.
    static Release latest(Context context) throws Exception {
        String base = context.getString(R.string.hasi_control_plane_url)
            .replaceAll("/+$", "");
        String json = get(base + "/updates/latest?platform=android"
            + "&versionCode=" + BuildInfo.VERSION_CODE);
        // A missing or non-object "update" field means nothing is offered, so null is returned
        // rather than an empty Release.
        JSONObject update = new JSONObject(json).optJSONObject("update");
        if (update == null) return null;

        String notes = update.optString("notes").trim();
        // Notes longer than 1,200 characters are cut to 1,200 and given an ellipsis, bounding the
        // text the sheet must show.
        if (notes.length() > 1_200) notes = notes.substring(0, 1_200) + "…";
        // A missing versionName becomes an empty string, which compare treats as 0. A missing
        // apkUrl stays null, which install and maybeCheck both check for.
        return new Release(
            update.optString("versionName"),
            notes,
            update.optString("apkUrl", null));
    }

    /**
     * Blocking network call, so it must run off the main thread. It returns OPENED,
     * NEEDS_PERMISSION or an error message.
     */
    static String install(Context context, Release release) {
        if (release.apkUrl == null) return "A versão ainda não tem o hasi.apk.";

        File apk = FilesProvider.apkFile(context);
        try {
            HttpURLConnection connection =
                (HttpURLConnection) new URL(release.apkUrl).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(60_000);
            // The download overwrites the same file each time. The streams close before the
            // connection is disconnected in the finally block.
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(apk)) {
                copy(input, output);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return "O download falhou (" + e.getMessage() + ").";
        }

        // So abre se o arquivo for MESMO uma versao mais nova que a atual.
        PackageInfo fetched = context.getPackageManager()
            .getPackageArchiveInfo(apk.getPath(), 0);
        // The downloaded file is opened only if Android can parse it, it has this app's package
        // name and its versionCode is strictly above the running one. An equal versionCode is
        // rejected too.
        if (fetched == null
            || !context.getPackageName().equals(fetched.packageName)
            || fetched.getLongVersionCode() <= BuildInfo.VERSION_CODE) {
            return "O arquivo baixado não é uma versão mais nova do HASi, "
                + "então não foi aberto.";
        }

        // Without permission to install packages, the user is sent to this app's unknown-sources
        // settings page, and the caller must let them press the button again.
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            context.startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return NEEDS_PERMISSION;
        }

        // The installer gets a content URI with a read grant, not a file path, so it can read the
        // APK stored in this app's files.
        context.startActivity(new Intent(Intent.ACTION_VIEW)
            .setDataAndType(FilesProvider.apkUri(),
                "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        cancel(context); // nao ficar avisando de uma versao que ja esta aberta
        return OPENED;
    }

    // Uma checagem por dia, em background.
    static void maybeCheck(Context context) {
        // Once the user mutes notices through the notification action, every later background
        // check stops here.
        if (!Prefs.updateNotices(context)) return;
        long now = System.currentTimeMillis();
        if (now - Prefs.updateCheckedAt(context) < DAY) return;

        // The check runs on a plain thread because latest does network I/O. Any exception is
        // swallowed and leaves the timestamp untouched.
        new Thread(() -> {
            try {
                Release release = latest(context);
                // The check time is saved only after latest succeeds, so a failed request is
                // retried on the next call instead of waiting a day.
                Prefs.setUpdateCheckedAt(context, now);
                if (release == null || !release.newer() || release.apkUrl == null) return;
                // Each version is announced at most once. For example, if 2.4.0 was already
                // notified, later daily checks that still return 2.4.0 post nothing.
                if (release.version.equals(Prefs.updateNotified(context))) return;
                notify(context, release);
                Prefs.setUpdateNotified(context, release.version);
            } catch (Exception ignored) {
            }
        }).start();
    }

    private static void notify(Context context, Release release) {
        NotificationManager manager =
            context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
            CHANNEL, "Atualizações do HASi", NotificationManager.IMPORTANCE_DEFAULT));

        // Request codes 30 and 31 keep the two PendingIntents distinct. The open intent serves
        // both the tap on the notification and its "Atualizar" action.
        PendingIntent open = PendingIntent.getActivity(context, 30,
            new Intent(context, MainActivity.class)
                .putExtra("update", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent mute = PendingIntent.getBroadcast(context, 31,
            new Intent(context, Updates.class).setAction(ACTION_MUTE),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String body = "Nova versão HASi " + release.version + " disponível. "
            + "Toque para ver as novidades e atualizar; seus chats continuam.";
        Notification notification = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle("HASi " + release.version + " disponível")
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .addAction(new Notification.Action.Builder(null, "Atualizar", open).build())
            .addAction(new Notification.Action.Builder(null, "Não me avisar", mute).build())
            .setAutoCancel(true)
            .build();
        // If posting throws SecurityException, the notification is silently dropped.
        try {
            manager.notify(ID, notification);
        } catch (SecurityException ignored) {
        }
    }

    static void cancel(Context context) {
        context.getSystemService(NotificationManager.class).cancel(ID);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the mute action is handled. Any other intent is ignored.
        if (!ACTION_MUTE.equals(intent.getAction())) return;
        Prefs.setUpdateNotices(context, false);
        cancel(context);
        Toast.makeText(context, "Não avisaremos mais sobre atualizações. "
            + "Você pode reativar nos Ajustes.", Toast.LENGTH_LONG).show();
    }

    // Busca na hora e, se nao houver nada, diz isso.
    static void showSheet(Activity activity) {
        // Toasts and the sheet must be shown on the main thread, so results from the worker thread
        // are posted through this handler.
        Handler main = new Handler(Looper.getMainLooper());
        Toast checking = Toast.makeText(activity, "Verificando atualizações…",
            Toast.LENGTH_SHORT);
        checking.show();
        new Thread(() -> {
            Release release;
            try {
                release = latest(activity);
            } catch (Exception e) {
                main.post(() -> Toast.makeText(activity,
                    "Não foi possível acessar o servidor HASi. Tente de novo mais tarde.",
                    Toast.LENGTH_LONG).show());
                return;
            }
            main.post(() -> {
                checking.cancel();
                // The activity may have closed during the request, and showing a dialog on it
                // would fail.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // A server answer with no newer release reports the app as current and clears any
                // pending update notification.
                if (release != null && release.newer()) sheet(activity, release);
                else {
                    Toast.makeText(activity,
                        "HASi 2.3.29 está atualizado.", Toast.LENGTH_LONG).show();
                    cancel(activity);
                }
            });
        }).start();
    }

    /**
     * Builds the sheet from Ui helpers: a title, a line about the current version, optional
     * scrolling notes and two equal-width buttons.
     */
    private static void sheet(Activity activity, Release release) {
        LinearLayout body = Ui.column(activity);
        body.addView(Ui.title(activity, "HASi " + release.version + " disponível", 18));
        TextView current = Ui.text(activity, "Você tem a 2.3.29. Atualizar mantém seus chats, "
            + "ajustes e contas conectadas.", 13, Ui.MUTED);
        current.setPadding(0, Ui.dp(activity, 4), 0, Ui.dp(activity, 12));
        body.addView(current);

        if (!release.notes.isEmpty()) {
            ScrollView scroll = new ScrollView(activity);
            // Common Markdown markers are removed because the notes are shown as plain text.
            TextView notes = Ui.text(activity, release.notes.replace("**", "")
                .replace("## ", "").replace("### ", ""), 14, Ui.TEXT);
            notes.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10),
                Ui.dp(activity, 12), Ui.dp(activity, 10));
            scroll.addView(notes);
            scroll.setBackground(Ui.rounded(activity, Ui.BG, 12));
            // The notes area is capped at the smaller of 280dp and 40% of screen height. For
            // example, with 2000px of height and density 3, that is min(840, 800) = 800px.
            body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.min(Ui.dp(activity, 280),
                    (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.4f))));
        }

        LinearLayout buttons = Ui.row(activity);
        Button later = Ui.button(activity, "Depois", false);
        Button now = Ui.button(activity, "Atualizar", true);
        buttons.addView(later, new LinearLayout.LayoutParams(0, Ui.dp(activity, 44), 1));
        // The anonymous subclass sets a 10dp left margin, spacing the two weighted buttons apart.
        buttons.addView(now, new LinearLayout.LayoutParams(0, Ui.dp(activity, 44), 1) {{
            leftMargin = Ui.dp(activity, 10);
        }});
        LinearLayout.LayoutParams buttonsParams = Ui.full();
        buttonsParams.topMargin = Ui.dp(activity, 14);
        body.addView(buttons, buttonsParams);

        Dialog dialog = Ui.bottomSheet(activity, body);
        later.setOnClickListener(v -> dialog.dismiss());
        Handler main = new Handler(Looper.getMainLooper());
        // The button is disabled while install runs on a worker thread, which stops a second
        // download from starting. It is enabled again on any result except OPENED.
        now.setOnClickListener(v -> {
            now.setEnabled(false);
            now.setText("Baixando…");
            new Thread(() -> {
                String result = install(activity, release);
                main.post(() -> {
                    // Only a handed-off installer closes the sheet. Permission and error results
                    // keep it open so the user can retry.
                    if (OPENED.equals(result)) dialog.dismiss();
                    else if (NEEDS_PERMISSION.equals(result)) {
                        Toast.makeText(activity,
                            "Permita que o HASi instale apps e toque em Atualizar de novo.",
                            Toast.LENGTH_LONG).show();
                        now.setEnabled(true);
                        now.setText("Atualizar");
                    } else {
                        Toast.makeText(activity, result + " " + MANUAL,
                            Toast.LENGTH_LONG).show();
                        now.setEnabled(true);
                        now.setText("Atualizar");
                    }
                });
            }).start();
        });
        dialog.show();
    }

    /**
     * Reads the whole response body into memory and decodes it as UTF-8. A non-success status
     * makes getInputStream throw IOException.
     */
    private static String get(String url) throws IOException {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copy(input, output);
            return output.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies until read returns -1. The 64 KiB buffer is never empty, so read never returns 0
     * before the stream ends.
     */
    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65_536];
        int read;
        while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
    }

    /**
     * Compares dotted versions part by part, padding the shorter one with zeros. For example,
     * "2.3.10" beats "2.3.9" because 10 > 9, and "2.3" equals "2.3.0".
     */
    static int compare(String a, String b) {
        String[] left = a.split("\\."), right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? num(left[i]) : 0;
            int r = i < right.length ? num(right[i]) : 0;
            if (l != r) return Integer.compare(l, r);
        }
        return 0;
    }

    private static int num(String text) {
        try {
            // Everything from the first non-digit onward is dropped, so "10-beta" reads as 10.
            // Empty, non-numeric or int-overflowing parts become 0.
            return Integer.parseInt(text.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

/*
 * Shows the user's desktop chats, grouped by project, and the remote tasks sent to the computer,
 * and opens a live event sheet for a chosen task. loadTasks fetches on a background single-thread
 * executor and posts render, renderDesktopOffline or renderError back to the main thread, and each
 * of these clears the list container and rebuilds it. While the screen is resumed and any task is
 * pending, leased or running, render schedules the refresh runnable, which reloads after four
 * seconds. The details sheet starts streamEvents on a second executor. The volatile listening
 * flag, together with listeningTask, decides when that stream stops or reconnects.
 */
package app.hasi.assistant;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteTasksActivity extends Screen {

    /**
     * Runs list loads and detail fetches one at a time on a single background thread, so queued
     * reloads and detail fetches run in order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from executor so the long blocking stream read does not hold up list reloads.
     */
    private final ExecutorService listener = Executors.newSingleThreadExecutor();
    /**
     * Every view change is posted here, since both executors run off the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Container that every render method clears and refills; it is null before onCreate sets it,
     * which the render methods check.
     */
    private LinearLayout list;
    private Dialog detailsDialog;
    /**
     * Written on the main thread and read by the listener thread's loop, hence volatile; false
     * stops streaming and any reconnect.
     */
    private volatile boolean listening;
    /**
     * Id of the task whose sheet owns the stream; a loop for a different id exits once it reads
     * its next line.
     */
    private volatile String listeningTask;
    /**
     * Set by each render from the fetched tasks and read by refresh to decide whether polling
     * continues.
     */
    private boolean hasActiveTasks;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Builds a column with the header, a scrolling list that takes all remaining height
        // through weight 1, and the bottom navigation.
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout header = Ui.row(this);
        header.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        ImageButton back = Ui.iconButton(this, R.drawable.ms_arrow_back, "Voltar", Ui.ACCENT_TEXT);
        back.setOnClickListener(v -> finish());
        header.addView(back);
        TextView title = Ui.title(this, "Desktop", 22);
        title.setPadding(Ui.dp(this, 8), 0, 0, 0);
        header.addView(title, Ui.weight1());
        ImageButton refresh = Ui.iconButton(this, R.drawable.ms_refresh, "Atualizar", Ui.ACCENT_TEXT);
        // A manual refresh reloads both chats and tasks through the same path as polling.
        refresh.setOnClickListener(v -> loadTasks());
        header.addView(refresh);
        root.addView(header, Ui.full());

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        list = Ui.column(this);
        list.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 32));
        scroll.addView(list, Ui.full());
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(Ui.bottomNav(this, 1, 0), Ui.full());
        setContentView(root);
    }

    /**
     * resumed is set before loadTasks because loadTasks returns early while the screen is not
     * resumed; removing the refresh callback drops any poll still queued.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; loadTasks(); main.removeCallbacks(refresh); }
    /**
     * Clearing resumed stops render from scheduling further polls while the screen is hidden.
     */
    @Override protected void onPause() { resumed = false; main.removeCallbacks(refresh); super.onPause(); }
    /**
     * Clearing listening stops the read loop at its next line and prevents any reconnect after the
     * executors are shut down. A showing sheet is dismissed with the screen.
     */
    @Override protected void onDestroy() { listening = false; if (detailsDialog != null) detailsDialog.dismiss(); listener.shutdownNow(); executor.shutdownNow(); super.onDestroy(); }

    private void loadTasks() {
        // Once the layout exists, a call while the screen is not resumed does nothing, so a toggle
        // or stream event arriving after onPause starts no network load.
        if (!resumed && list != null) return;
        // Cancels a queued poll so that it does not fire while this reload is still running.
        main.removeCallbacks(refresh);
        // The loading text replaces only an empty list, so a reload keeps the old rows visible
        // until the new render arrives.
        if (list != null && list.getChildCount() == 0) showLoading();
        executor.execute(() -> {
            try {
                ControlPlaneClient client = new ControlPlaneClient(this);
                // When the desktop is not online, the chat and task requests are skipped and the
                // offline notice is shown instead.
                if (!client.desktopOnline()) { main.post(this::renderDesktopOffline); return; }
                JSONObject chats = client.desktopChats();
                JSONObject remote = client.remoteTasks(50);
                // Up to 50 tasks are requested; a missing tasks array yields an empty list.
                List<TaskInfo> tasks = parseTasks(remote.optJSONArray("tasks"));
                JSONArray sessions = chats.optJSONArray("sessions");
                // Both results go to render on the main thread together, so chats and tasks are
                // replaced in one pass; a failure in any of the three calls goes to renderError
                // instead.
                main.post(() -> render(sessions, tasks));
            } catch (Exception e) { main.post(() -> renderError(e)); }
        });
    }

    /**
     * Entries that are not JSON objects are skipped, so the result can be shorter than the array;
     * a null array gives an empty list.
     */
    private static List<TaskInfo> parseTasks(JSONArray a) {
        List<TaskInfo> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.add(TaskInfo.from(o));
        }
        return out;
    }

    private void showLoading() {
        if (list == null) return;
        list.removeAllViews();
        list.addView(Ui.text(this, "Carregando tarefas do Desktop…", 16, Ui.MUTED), Ui.full());
    }
    /**
     * Lists chats first, then picks one of three layouts: a full empty state when there are
     * neither chats nor tasks, a short hint when only tasks are missing, or the task header and
     * one card per task.
     */
    private void render(JSONArray sessions, List<TaskInfo> items) {
        if (list == null) return;
        // Computed before the early returns, so an empty task list clears the flag and any pending
        // refresh then does nothing.
        hasActiveTasks = hasActive(items);
        list.removeAllViews();
        addDesktopChats(sessions);
        if (items.isEmpty() && (sessions == null || sessions.length() == 0)) {
            list.addView(Ui.title(this, "Nenhuma tarefa no Desktop", 18), Ui.full());
            TextView help = Ui.text(this, "Envie uma mensagem pelo celular escolhendo “Desktop” para acompanhar a execução aqui.", 14, Ui.MUTED);
            help.setPadding(0, Ui.dp(this, 8), 0, 0);
            list.addView(help, Ui.full());
            return;
        }
        if (items.isEmpty()) {
            TextView empty = Ui.text(this, "Envie uma mensagem escolhendo “Desktop” e acompanhe a execução aqui.", 12, Ui.MUTED);
            empty.setPadding(0, Ui.dp(this, 18), 0, 0);
            list.addView(empty, Ui.full());
            return;
        }
        TextView taskHeader = Ui.text(this, "Tarefas enviadas para execução no computador", 14, Ui.MUTED);
        taskHeader.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 12));
        list.addView(taskHeader, Ui.full());
        for (TaskInfo item : items) addTask(item);
        // Polling is scheduled only on this branch, with tasks present; each poll renders again
        // and reschedules until no task is pending, leased or running, or the screen pauses.
        if (hasActiveTasks && resumed) main.postDelayed(refresh, 4000);
    }

    /**
     * Groups sessions by the last segment of their directory and draws one card per group, with a
     * header that collapses or expands that group's chat rows.
     */
    private void addDesktopChats(JSONArray sessions) {
        TextView title = Ui.title(this, "Chats do Desktop", 16);
        title.setPadding(0, 0, 0, Ui.dp(this, 10));
        list.addView(title, Ui.full());
        if (sessions == null || sessions.length() == 0) {
            TextView empty = Ui.text(this, "Nenhum chat sincronizado ainda. O Desktop publica seus chats aqui quando o app do computador está aberto e conectado.", 13, Ui.MUTED);
            empty.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 2));
            empty.setLineSpacing(1.0f, 1.0f);
            list.addView(empty, Ui.full());
            return;
        }
        // The LinkedHashMap keeps first-seen order. For example, directories "/work/app" and
        // "/work/app/" both map to "app" and share one card, while an empty directory goes under
        // "Outros".
        java.util.LinkedHashMap<String, List<JSONObject>> groups = new java.util.LinkedHashMap<>();
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.optJSONObject(i);
            if (session == null) continue;
            String project = projectLabel(session.optString("directory", ""));
            List<JSONObject> bucket = groups.get(project);
            if (bucket == null) { bucket = new ArrayList<>(); groups.put(project, bucket); }
            bucket.add(session);
        }
        // On first render only the first project stays expanded
        boolean first = true;
        // The set is filled only once per activity, so projects first seen on a later reload are
        // absent from it and appear expanded.
        if (!projectStateInitialized) {
            for (String project : groups.keySet()) {
                if (first) { first = false; continue; }
                collapsedProjects.add(project);
            }
            projectStateInitialized = true;
        }
        for (java.util.Map.Entry<String, List<JSONObject>> group : groups.entrySet()) {
            String project = group.getKey();
            boolean collapsed = collapsedProjects.contains(project);
            LinearLayout card = Ui.column(this);
            card.setPadding(0, 0, 0, Ui.dp(this, 10));
            card.setBackground(Ui.outlined(this, Ui.CARD, 18, Theme.withAlpha(Ui.ACCENT, 36), 1));
            LinearLayout heading = Ui.row(this);
            heading.setGravity(Gravity.CENTER_VERTICAL);
            heading.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
            // Tapping a header flips its project in collapsedProjects and reloads, so the new
            // state shows only after the next fetch returns.
            heading.setOnClickListener(v -> toggleProject(project));
            ImageView avatar = new ImageView(this);
            avatar.setImageResource(R.drawable.hasi_mascote);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28));
            avatarParams.rightMargin = Ui.dp(this, 12);
            heading.addView(avatar, avatarParams);
            heading.addView(Ui.single(Ui.title(this, project.toUpperCase(), 16)), Ui.weight1());
            // The number is how many sessions fell into this project group.
            TextView count = Ui.single(Ui.text(this, String.valueOf(group.getValue().size()), 12, Ui.MUTED));
            count.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 4), 0);
            heading.addView(count, Ui.wrap());
            ImageView chevron = new ImageView(this);
            chevron.setImageResource(R.drawable.ms_chevron_right);
            chevron.setColorFilter(Ui.ACCENT_TEXT);
            // The chevron points right when collapsed and down, rotated 90 degrees, when expanded,
            // matching the visibility set on the chats column.
            chevron.setRotation(collapsed ? 0 : 90);
            heading.addView(chevron, new LinearLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20)));
            card.addView(heading, Ui.full());
            LinearLayout chats = Ui.column(this);
            chats.setId(View.generateViewId());
            chats.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            chats.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 10), Ui.dp(this, 10));
            for (JSONObject session : group.getValue()) {
                LinearLayout row = chatRow(session);
                LinearLayout.LayoutParams rowParams = Ui.full();
                rowParams.leftMargin = Ui.dp(this, 28);
                rowParams.bottomMargin = Ui.dp(this, 6);
                chats.addView(row, rowParams);
            }
            card.addView(chats, Ui.full());
            list.addView(card, Ui.full());
        }
    }
    /**
     * Holds project labels, not directories, and lasts for the activity instance, so collapse
     * choices survive reloads but not a new screen.
     */
    private final java.util.Set<String> collapsedProjects = new java.util.HashSet<>();
    private boolean projectStateInitialized;
    private void toggleProject(String project) {
        if (collapsedProjects.contains(project)) collapsedProjects.remove(project); else collapsedProjects.add(project);
        loadTasks();
    }
    /**
     * Strips trailing slashes and keeps the text after the last slash: "/home/dev/app/" becomes
     * "app", "app" stays "app", and "" or "/" becomes "Outros".
     */
    private static String projectLabel(String directory) {
        String value = directory == null ? "" : directory.trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        int slash = value.lastIndexOf('/');
        if (slash >= 0 && slash < value.length() - 1) return value.substring(slash + 1);
        return value.isEmpty() ? "Outros" : value;
    }
    private static String compactPath(String path) {
        String value = path == null ? "" : path.trim();
        if (value.startsWith("/Users/") || value.startsWith("/home/")) {
            String[] parts = value.split("/");
            if (parts.length > 3) return "~/" + String.join("/", Arrays.copyOfRange(parts, 3, parts.length));
        }
        if (value.length() > 58) {
            int slash = value.lastIndexOf('/', value.length() - 59);
            if (slash > 0) value = "…/" + value.substring(slash + 1);
        }
        return value;
    }

    /**
     * Turns markdown into plain preview text. Fenced code blocks become a space, images and links
     * keep only their bracket text, the characters # * _ ` > are dropped, and whitespace runs
     * collapse. For example, "See [docs](u) **now**" becomes "See docs now".
     */
    private static String cleanExcerpt(String text) {
        if (text == null) return "";
        return text.trim()
                .replaceAll("```[\\s\\S]*?```", " ")
                .replaceAll("!\\[([^]]*)\\]\\([^)]+\\)", "$1")
                .replaceAll("\\[([^]]+)\\]\\([^)]+\\)", "$1")
                .replaceAll("[#*_`>]", "")
                .replaceAll("\\s+", " ")
                .trim();
    }
    /**
     * Builds one tappable card per chat session; a null session yields an empty column.
     */
    private LinearLayout chatRow(JSONObject session) {
        if (session == null) return Ui.column(this);
        String id = session.optString("sessionId");
        String title = session.optString("title", "Chat sem título");
        String directory = session.optString("directory", "");
        String excerpt = session.optString("excerpt", "");
        String updated = session.optString("timeUpdated", "");
        LinearLayout row = Ui.column(this);
        row.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        row.setBackground(Ui.outlined(this, Ui.CARD, 18, Theme.withAlpha(Ui.ACCENT, 46), 1));
        // The session id is captured when the row is built and passed to DesktopChatActivity; a
        // missing sessionId is sent as an empty string.
        row.setOnClickListener(v -> startActivity(new Intent(this, DesktopChatActivity.class).putExtra(DesktopChatActivity.EXTRA_SESSION_ID, id)));
        LinearLayout head = Ui.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.single(Ui.title(this, title, 15)), Ui.weight1());
        head.addView(Ui.iconButton(this, R.drawable.ms_chevron_right, "Abrir chat", Ui.ACCENT_TEXT));
        row.addView(head, Ui.full());
        if (!excerpt.isEmpty()) {
            TextView excerptView = Ui.text(this, cleanExcerpt(excerpt), 13, Ui.MUTED);
            excerptView.setPadding(0, Ui.dp(this, 8), 0, 0);
            // The preview is cut to two lines, with an ellipsis at the end.
            excerptView.setMaxLines(2);
            excerptView.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(excerptView, Ui.full());
        }
        // Mostrar a idade só quando timeUpdated é uma data válida
        long time = parseDate(updated);
        // Relies on this class's parseDate returning 0 for a missing or malformed timestamp,
        // unlike TaskInfo's version, which falls back to the current time.
        if (time > 0) {
            TextView age = Ui.text(this, MainActivity.ago(time), 11, Ui.MUTED);
            age.setPadding(0, Ui.dp(this, 8), 0, 0);
            row.addView(age, Ui.full());
        }
        // Ajustar LayoutParams para afastar os itens
        LinearLayout.LayoutParams p = Ui.full();
        p.bottomMargin = Ui.dp(this, 2);
        row.setLayoutParams(p);
        return row;
    }

    /**
     * Replaces the whole list, chats included, with a notice and a button that closes the screen;
     * no refresh is scheduled, so the notice stays until the refresh button or the next resume.
     */
    private void renderDesktopOffline() {
        if (list == null) return;
        list.removeAllViews();
        list.addView(Ui.title(this, "Abra o HASi no Desktop", 18), Ui.full());
        TextView help = Ui.text(this, "O Desktop não está aberto no computador. Abra o HASi Desktop no Mac e tente novamente.", 14, Ui.MUTED);
        help.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 16));
        list.addView(help, Ui.full());
        Button back = Ui.button(this, "Voltar", true);
        back.setOnClickListener(v -> finish());
        list.addView(back, Ui.full());
    }

    /**
     * Used for both list and detail failures. Without a stored session, the title, text and button
     * switch to a login prompt that opens AuthActivity in login mode; with one, the exception
     * message or a generic connection hint is shown and the button retries loadTasks.
     */
    private void renderError(Exception e) {
        if (list == null) return;
        list.removeAllViews();
        list.addView(Ui.title(this, AuthStore.hasSession(this) ? "Não foi possível carregar o Desktop" : "Entre na conta HASi", 18), Ui.full());
        TextView detail = Ui.text(this, AuthStore.hasSession(this) ? (e.getMessage() == null ? "Verifique a conexão e tente novamente." : e.getMessage()) : "Faça login para consultar as tarefas do seu computador.", 14, Ui.MUTED);
        detail.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 16));
        list.addView(detail, Ui.full());
        Button action = Ui.button(this, AuthStore.hasSession(this) ? "Tentar novamente" : "Entrar", true);
        action.setOnClickListener(v -> {
            // The session is checked again on tap, not only when the button was built.
            if (AuthStore.hasSession(this)) loadTasks();
            else startActivity(new Intent(this, AuthActivity.class).putExtra("mode", "login"));
        });
        list.addView(action, Ui.full());
    }

    /**
     * Each card's border uses the status color at alpha 102 of 255, and tapping the card fetches
     * that task's details.
     */
    private void addTask(TaskInfo task) {
        LinearLayout row = Ui.column(this);
        row.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        row.setBackground(Ui.outlined(this, Ui.CARD, 16, Theme.withAlpha(statusColor(task.status), 102), 1));
        row.setOnClickListener(v -> showDetails(task.id));
        LinearLayout head = Ui.row(this);
        // shorten with 58 keeps the title at 58 characters at most, ellipsis included.
        head.addView(Ui.single(Ui.title(this, shorten(task.prompt, 58), 16)), Ui.weight1());
        TextView badge = Ui.single(Ui.text(this, statusText(task.status), 12, statusColor(task.status)));
        head.addView(badge, Ui.wrap());
        row.addView(head, Ui.full());
        TextView meta = Ui.text(this, "Desktop · " + MainActivity.ago(task.updatedAt), 12, Ui.MUTED);
        meta.setPadding(0, Ui.dp(this, 6), 0, 0);
        row.addView(meta, Ui.full());
        // An error message takes precedence over the result, so a failed task shows its error in
        // the card.
        String snippet = task.errorMessage != null && !task.errorMessage.isEmpty() ? task.errorMessage : task.result;
        if (snippet != null && !snippet.isEmpty()) {
            TextView excerpt = Ui.text(this, shorten(snippet, 120), 13, Ui.MUTED);
            excerpt.setPadding(0, Ui.dp(this, 8), 0, 0);
            row.addView(excerpt, Ui.full());
        }
        LinearLayout.LayoutParams p = Ui.full();
        p.bottomMargin = Ui.dp(this, 10);
        list.addView(row, p);
    }

    /**
     * Accepts only ISO-8601 instants as read by Instant.parse; null or any other text is caught
     * and yields 0.
     */
    private static long parseDate(String s) {
        try { return Instant.parse(s).toEpochMilli(); }
        catch (Exception ignored) { return 0; }
    }

    /**
     * Fetches the task and its full event list from sequence 0 on executor, then opens the sheet
     * on the main thread; a failure replaces the task list with the error view instead of opening
     * a sheet.
     */
    private void showDetails(String id) {
        executor.execute(() -> {
            try {
                ControlPlaneClient c = new ControlPlaneClient(this);
                JSONObject task = c.remoteTask(id);
                JSONObject eventsPayload = c.remoteTaskEvents(id, 0);
                JSONArray events = eventsPayload.optJSONArray("events");
                main.post(() -> showDetailsSheet(id, task, events));
            } catch (Exception e) { main.post(() -> renderError(e)); }
        });
    }

    private void showDetailsSheet(String id, JSONObject task, JSONArray events) {
        // Clearing the flag first makes any stream from a previous sheet stop at its next line,
        // before streamEvents sets the flag again below.
        listening = false;
        LinearLayout root = Ui.column(this);
        TextView title = Ui.title(this, "Tarefa no Desktop", 19);
        root.addView(title, Ui.full());
        TextView status = Ui.text(this, statusText(task.optString("status")), 13, statusColor(task.optString("status")));
        status.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 12));
        root.addView(status, Ui.full());
        TextView prompt = Ui.text(this, task.optString("prompt", ""), 15, Ui.TEXT);
        root.addView(prompt, Ui.full());
        LinearLayout timeline = Ui.column(this);
        addEvents(timeline, events);
        root.addView(timeline, Ui.full());
        // An error message, when present, is shown instead of the result.
        String result = task.optString("error_message", "");
        if (result.isEmpty()) result = readable(task.opt("result"));
        if (!result.isEmpty()) {
            TextView value = Ui.text(this, result, 14, Ui.MUTED);
            value.setPadding(0, Ui.dp(this, 14), 0, 0);
            root.addView(value, Ui.full());
        }
        detailsDialog = Ui.bottomSheet(this, root);
        // Dismissing the sheet clears listening, which ends the stream loop and its reconnects.
        detailsDialog.setOnDismissListener(d -> listening = false);
        detailsDialog.show();
        long latest = 0;
        // The highest sequence seen becomes the stream cursor. For example, sequences 1, 2 and 5
        // make the stream request after=5.
        if (events != null) for (int i = 0; i < events.length(); i++) { JSONObject e = events.optJSONObject(i); if (e != null) latest = Math.max(latest, e.optLong("sequence")); }
        streamEvents(id, latest, timeline);
    }

    /**
     * Opens a server-sent events connection for one task on the listener thread and appends each
     * event to the sheet's timeline. cursor is a one-element array so the lambda can advance it.
     * When the connection ends or fails while this task still owns the stream, the method calls
     * itself with the latest cursor, queuing a new connection on the same single-thread executor.
     */
    private void streamEvents(String remoteTaskId, long after, LinearLayout timeline) {
        listening = true;
        listeningTask = remoteTaskId;
        long[] cursor = new long[] { after };
        listener.execute(() -> {
            HttpURLConnection c = null;
            try {
                String base = getString(R.string.hasi_control_plane_url).replaceAll("/+$", "");
                // Trailing slashes are removed from the base URL so it joins the path with exactly
                // one slash; the task id is URL-encoded.
                URL url = new URL(base + "/me/remote/tasks/" + URLEncoder.encode(remoteTaskId, "UTF-8") + "/events/stream?after=" + cursor[0]);
                c = (HttpURLConnection) url.openConnection();
                String token = AuthStore.accessToken(this);
                // Without a stored token, the request is sent with no Authorization header.
                if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
                c.setRequestProperty("Accept", "text/event-stream");
                // Allows 15 s to connect and 35 s per read; a read timeout throws, is swallowed
                // below, and leads to a reconnect from the cursor.
                c.setConnectTimeout(15000); c.setReadTimeout(35000);
                // An HTTP error ends the stream without reconnecting
                if (c.getResponseCode() >= 400) return;
                try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                    String line; StringBuilder payload = new StringBuilder();
                    // Checks listening and the task only between lines, so a blocked read ends
                    // when the next line arrives or the 35 s read timeout fires, also once another
                    // task's sheet took over.
                    while (listening && remoteTaskId.equals(listeningTask) && (line = r.readLine()) != null) {
                        // Data lines accumulate until a blank line ends the event, as in the
                        // event-stream format; several data lines are joined with no separator,
                        // and the "data:" prefix and surrounding spaces are removed.
                        if (line.startsWith("data:")) payload.append(line.substring(5).trim());
                        else if (line.isEmpty() && payload.length() > 0) {
                            // The buffer is reset before parsing, so a payload that is not valid
                            // JSON is dropped without affecting the next event.
                            String data = payload.toString(); payload.setLength(0);
                            try {
                                JSONObject e = new JSONObject(data);
                                // The cursor only moves forward, so a reconnect after an
                                // out-of-order event still resumes from the highest sequence.
                                cursor[0] = Math.max(cursor[0], e.optLong("sequence"));
                                String type = e.optString("event_type");
                                // Views change only on the main thread and only while the sheet is
                                // still showing. Event types starting with "task.", other than
                                // task.created, also reload the list so the card badges follow the
                                // stream.
                                main.post(() -> { if (listening && detailsDialog != null && detailsDialog.isShowing()) { addEvents(timeline, new JSONArray().put(e)); if (type.startsWith("task.") && !"task.created".equals(type)) loadTasks(); } });
                            } catch (Exception ignored) {}
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
            // Reconnection happens here only after a normal end or a caught exception; the return
            // on an HTTP error above skips it.
            if (listening && remoteTaskId.equals(listeningTask)) streamEvents(remoteTaskId, cursor[0], timeline);
        });
    }

    /**
     * The "Acompanhamento" heading is added only while the timeline is still empty, so the initial
     * events and later streamed ones share one heading; an empty or null array adds nothing.
     */
    private void addEvents(LinearLayout timeline, JSONArray events) {
        if (events == null || events.length() == 0) return;
        if (timeline.getChildCount() == 0) {
            TextView h = Ui.title(this, "Acompanhamento", 15);
            h.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 6));
            timeline.addView(h, Ui.full());
        }
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            if (e != null) {
                // Each line reads "type: payload", with a missing type shown as "evento" and the
                // payload converted by readable.
                TextView entry = Ui.text(this, e.optString("event_type", "evento") + ": " + readable(e.opt("payload")), 13, Ui.MUTED);
                entry.setPadding(0, Ui.dp(this, 4), 0, 0);
                timeline.addView(entry, Ui.full());
            }
        }
    }

    /**
     * A null value or JSON null becomes "", objects and arrays become their JSON text, and
     * anything else becomes its string form; for example, 42 gives "42".
     */
    private static String readable(Object v) {
        return v == null || JSONObject.NULL.equals(v) ? "" : (v instanceof JSONObject || v instanceof JSONArray) ? v.toString() : String.valueOf(v);
    }
    /**
     * Maps known status codes to labels and passes unknown ones through unchanged; callers pass
     * optString results, so a missing status arrives as "" and shows as "Desconhecida".
     */
    private static String statusText(String status) {
        switch (status) {
            case "pending": return "Na fila";
            case "leased": return "Reservada pelo PC";
            case "running": return "Trabalhando";
            case "succeeded": return "Concluída";
            case "failed": return "Falhou";
            case "canceled": return "Cancelada";
            default: return status.isEmpty() ? "Desconhecida" : status;
        }
    }
    /**
     * Runs on the main thread after render's four-second delay; it checks resumed and
     * hasActiveTasks again because either can change during the wait.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() { if (resumed && hasActiveTasks) loadTasks(); }
    };
    private boolean resumed;
    /**
     * Pending, leased and running count as active; any one of them keeps polling alive.
     */
    private static boolean hasActive(List<TaskInfo> tasks) {
        for (TaskInfo t : tasks) if ("pending".equals(t.status) || "leased".equals(t.status) || "running".equals(t.status)) return true;
        return false;
    }
    /**
     * Pending, leased and unknown statuses fall back to ACCENT_TEXT.
     */
    private static int statusColor(String status) {
        if ("running".equals(status)) return Ui.ACCENT;
        if ("succeeded".equals(status)) return Ui.OK;
        if ("failed".equals(status) || "canceled".equals(status)) return Ui.ERR;
        return Ui.ACCENT_TEXT;
    }
    /**
     * Collapses whitespace, then cuts the text to limit-1 characters plus an ellipsis, so the
     * result never exceeds limit; for example, a 100-character prompt with limit 58 becomes 57
     * characters and "…".
     */
    private static String shorten(String value, int limit) {
        if (value == null) return "";
        String compact = value.replaceAll("\\s+", " ").trim();
        return compact.length() <= limit ? compact : compact.substring(0, limit - 1) + "…";
    }

    /**
     * Immutable snapshot of one entry in the tasks array, built by from with optString defaults
     * for every text field.
     */
    private static final class TaskInfo {
        final String id, prompt, status, result, errorMessage; final long updatedAt;
        /**
         * A non-positive timestamp is replaced with the current time, so MainActivity.ago always
         * receives a positive value.
         */
        private TaskInfo(String id, String prompt, String status, String result, String error, long updatedAt) { this.id = id; this.prompt = prompt; this.status = status; this.result = result; this.errorMessage = error; this.updatedAt = updatedAt > 0 ? updatedAt : System.currentTimeMillis(); }
        static TaskInfo from(JSONObject o) { return new TaskInfo(o.optString("id"), o.optString("prompt", "Tarefa sem descrição"), o.optString("status"), readable(o.opt("result")), o.optString("error_message", ""), parseDate(o.optString("updated_at"))); }
        /**
         * Unlike the outer parseDate, a failure here gives the current time, so a task with a
         * missing or malformed updated_at shows as just updated.
         */
        private static long parseDate(String value) { try { return Instant.parse(value).toEpochMilli(); } catch (Exception ignored) { return System.currentTimeMillis(); } }
    }
}

/*
 * Shows one desktop chat session, picked by the session id extra, and sends commands to it.
 * onCreate builds the whole view tree in code, and every resume calls loadSession. Loading and
 * task polling run on one worker thread and post each view change back through the main-looper
 * handler. A send creates a remote task, then polls its events and status, showing event text in
 * the progress line until the task ends, and then reloads the session. The running flag blocks
 * overlapping sends, and desktopOnline gates sending at all.
 */
package app.hasi.assistant;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DesktopChatActivity extends Screen {

    /**
     * Intent extra key for the session to show; onCreate finishes at once when it is missing or
     * empty, so later methods can rely on a non-empty sessionId.
     */
    static final String EXTRA_SESSION_ID = "session_id";

    /**
     * With a single worker thread, loads and polling run one at a time in submission order, so a
     * refresh tapped while a task is being polled only runs after polling ends.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Worker code never touches views directly; each UI change is posted here, and posts run in
     * the order they were made.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<String> liveParts = new ArrayList<>();

    private LinearLayout emptyState;
    private TextView emptyText;
    private TextView title;
    private TextView note;
    private TextView progress;
    private LinearLayout messageList;
    private ScrollView scroll;
    private EditText input;
    private Button send;
    private ProgressBar busy;

    /**
     * Set on the main thread in sendMessage and read by the worker's polling loop, so it is
     * volatile; both completion paths clear it on the main thread.
     */
    private volatile boolean running;
    /**
     * Written by the worker in loadSession and read by sendMessage on the main thread; it starts
     * false, so sends are refused until a load reports the desktop online.
     */
    private volatile boolean desktopOnline;

    private String sessionId;
    private String chatTitle = "Chat do Desktop";
    private volatile String activeTaskId = null;
    /**
     * Last non-user bubble added; cleared on every full render and after a local user message is
     * appended.
     */
    private TextView liveBubble;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionId = getIntent().getStringExtra(EXTRA_SESSION_ID);
        // Returning right after finish() skips building the views, so no field below is assigned
        // in this case.
        if (sessionId == null || sessionId.isEmpty()) {
            finish();
            return;
        }

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 2));
        ImageButton back = Ui.iconButton(this, R.drawable.ms_arrow_back, "Voltar", Ui.ACCENT_TEXT);
        back.setOnClickListener(v -> finish());
        bar.addView(back);
        title = Ui.single(Ui.title(this, chatTitle, 18));
        bar.addView(title, Ui.weight1());
        ImageButton refresh = Ui.iconButton(this, R.drawable.ms_refresh, "Atualizar", Ui.ACCENT_TEXT);
        refresh.setOnClickListener(v -> loadSession());
        bar.addView(refresh);
        root.addView(bar, Ui.full());

        note = Ui.text(this, "Esta conversa acontece no computador; o celular só envia o comando.", 11, Ui.MUTED);
        note.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 8));
        root.addView(note, Ui.full());

        progress = Ui.text(this, "Trabalhando…", 12, Ui.ACCENT_TEXT);
        progress.setGravity(Gravity.START);
        progress.setPadding(Ui.dp(this, 16), Ui.dp(this, 2), Ui.dp(this, 16), Ui.dp(this, 10));
        progress.setVisibility(View.GONE);
        root.addView(progress, Ui.full());

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = Ui.column(this);
        messageList = Ui.column(this);
        messageList.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 12));
        content.addView(messageList, Ui.full());

        emptyState = Ui.column(this);
        emptyState.setPadding(Ui.dp(this, 24), Ui.dp(this, 48), Ui.dp(this, 24), Ui.dp(this, 48));
        emptyText = Ui.text(this, "O Desktop ainda não sincronizou esta conversa.\nAbra o HASi no computador e tente de novo.", 14, Ui.MUTED);
        emptyText.setGravity(Gravity.CENTER);
        emptyState.addView(emptyText, Ui.full());
        content.addView(emptyState, Ui.full());
        emptyState.setVisibility(View.GONE);
        scroll.addView(content, Ui.full());
        // Height 0 with weight 1 makes the scroll area take all space left between the header rows
        // and the bottom bar.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        busy = Ui.thinBar(this);
        busy.setVisibility(View.GONE);
        root.addView(busy, Ui.full());

        LinearLayout bottom = Ui.row(this);
        bottom.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 12));
        input = new EditText(this);
        input.setHint("Mandar comando para o Desktop…");
        input.setHintTextColor(Ui.MUTED);
        input.setTextColor(Ui.TEXT);
        input.setTextSize(15);
        input.setSingleLine(false);
        input.setMinLines(1);
        input.setGravity(Gravity.TOP);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        input.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        input.setBackground(Ui.outlined(this, Ui.CARD, 22, Ui.OUTLINE, 1));
        // The keyboard's send action goes through the same sendMessage path as the button;
        // returning true consumes the action.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage();
                return true;
            }
            return false;
        });
        bottom.addView(input, new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1f));
        send = Ui.button(this, "Enviar", true);
        // Input and button start disabled and are enabled only by renderDesktopOnline once a load
        // confirms the desktop is online.
        send.setEnabled(false);
        input.setEnabled(false);
        send.setOnClickListener(v -> sendMessage());
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(Ui.dp(this, 96), Ui.dp(this, 44));
        sl.leftMargin = Ui.dp(this, 10);
        send.setLayoutParams(sl);
        bottom.addView(send, sl);
        root.addView(bottom, Ui.full());

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means the list reflects changes made while this screen was in
        // the background.
        loadSession();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow discards queued loads and interrupts whatever the worker is running.
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Runs on the worker: checks the desktop, then fetches all desktop chats and picks the one
     * whose sessionId matches, posting each rendering step to the main thread.
     */
    private void loadSession() {
        io.execute(() -> {
            try {
                ControlPlaneClient client = new ControlPlaneClient(this);
                // The result is stored both in the shared field, read by sendMessage, and in a
                // local for the check below.
                boolean online = desktopOnline = client.desktopOnline();
                if (!online) {
                    main.post(this::renderOffline);
                    return;
                }
                // Posted before the chat list is fetched, so input becomes enabled even if
                // desktopChats later throws; the handler runs this before the renderSession posted
                // afterwards.
                main.post(this::renderDesktopOnline);
                JSONObject payload = client.desktopChats();
                JSONArray sessions = payload.optJSONArray("sessions");
                JSONObject found = null;
                if (sessions != null) {
                    for (int i = 0; i < sessions.length(); i++) {
                        JSONObject session = sessions.optJSONObject(i);
                        // The first matching entry wins; with no match, found stays null and
                        // renderSession shows the empty state.
                        if (session != null && sessionId.equals(session.optString("sessionId"))) {
                            found = session;
                            break;
                        }
                    }
                }
                // found is reassigned inside the loop, so an effectively final copy is needed for
                // the lambda.
                JSONObject match = found;
                main.post(() -> renderSession(match));
            } catch (Exception error) {
                // Any failure, network or JSON, only shows a toast and leaves the current view
                // unchanged.
                String message = error.getMessage() == null ? "Não foi possível carregar o chat do Desktop." : error.getMessage();
                main.post(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
            }
        });
    }

    private void renderDesktopOnline() {
        clearProgress();
        scroll.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);
        input.setEnabled(true);
        send.setEnabled(true);
    }

    private void setProgress(String text) {
        // The null check covers calls made when onCreate returned before building the views.
        if (progress == null) return;
        progress.setText(text);
        progress.setVisibility(View.VISIBLE);
    }

    private void clearProgress() {
        if (progress == null) return;
        progress.setVisibility(View.GONE);
    }

    /**
     * Hides the message area entirely and reuses the empty-state text for the offline message.
     */
    private void renderOffline() {
        clearProgress();
        busy.setVisibility(View.GONE);
        scroll.setVisibility(View.GONE);
        emptyText.setText("Abra o HASi no computador para sincronizar as conversas e enviar comandos.");
        emptyState.setVisibility(View.VISIBLE);
        input.setEnabled(false);
        send.setEnabled(false);
    }

    /**
     * Rebuilds the whole list from the server copy, so a user bubble added locally by sendMessage
     * is replaced by what the desktop stored.
     */
    private void renderSession(JSONObject session) {
        clearProgress();
        messageList.removeAllViews();
        liveBubble = null;
        if (session == null) {
            emptyState.setVisibility(View.VISIBLE);
            return;
        }
        emptyState.setVisibility(View.GONE);
        // When the session has no title, the previous title is kept through the fallback.
        chatTitle = session.optString("title", chatTitle);
        title.setText(chatTitle);
        JSONArray messages = session.optJSONArray("messages");
        if (messages != null) {
            for (int i = 0; i < messages.length(); i++) {
                addMessage(messages.optJSONObject(i));
            }
        }
        scrollToBottom();
    }

    /**
     * Null entries and blank text are skipped; the role "user" gets a right-aligned accent bubble
     * with white text, and any other role a left-aligned card bubble.
     */
    private void addMessage(JSONObject message) {
        if (message == null) return;
        String role = message.optString("role");
        String text = message.optString("text", "").trim();
        if (text.isEmpty()) return;

        boolean user = "user".equals(role);
        LinearLayout row = Ui.column(this);
        row.setGravity(user ? Gravity.END : Gravity.START);

        TextView bubble = Ui.text(this, text, 14, user ? 0xffffffff : Ui.TEXT);
        bubble.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        bubble.setBackground(bubbleBackground(this, user ? Ui.ACCENT : Ui.CARD));
        bubble.setLineSpacing(1, 1.0f);
        bubble.setTypeface(Ui.sans(this, 400));
        row.addView(bubble, bubbleLayoutParams(this, user));

        messageList.addView(row, Ui.full());
        if (!user) liveBubble = bubble;
    }

    private void scrollToBottom() {
        // Posting defers the scroll until the newly added rows have been laid out; scrolling at
        // once would use the old content height.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Validates and shows the command locally, then on the worker creates a remote task and polls
     * it until a final status, after which the session is reloaded.
     */
    private void sendMessage() {
        // The online check runs before the input is read, so the typed text is kept when the
        // desktop is offline.
        if (!desktopOnline) {
            Toast.makeText(this, "Abra o HASi no computador para enviar comandos.", Toast.LENGTH_LONG).show();
            return;
        }
        String command = input.getText().toString().trim();
        // Blank commands and sends while a task is still being polled are ignored, without
        // clearing the input.
        if (command.isEmpty() || running) return;

        running = true;
        send.setEnabled(false);
        busy.setVisibility(View.VISIBLE);
        input.setText("");
        liveParts.clear();
        setProgress("Enviando para o Desktop…");
        // The user's command appears at once, before the desktop confirms anything.
        addMessage(localMessage("user", command));
        liveBubble = null;
        scrollToBottom();

        io.execute(() -> {
            try {
                ControlPlaneClient client = new ControlPlaneClient(this);
                // A fresh System.nanoTime string is passed on every send, so no two calls pass the
                // same value.
                JSONObject task = client.createRemoteTask(command, null, String.valueOf(System.nanoTime()), sessionId);
                String taskId = task.optString("id");
                activeTaskId = taskId;
                // Event cursor: it starts at 0 and rises to the highest sequence seen, which the
                // next poll passes; for example, after events 3, 4 and 5 the next request sends 5.
                int sequence = 0;
                boolean done = false;
                // Poll task events and status until the task reaches a final state.
                while (!done && running) {
                    JSONObject response = client.remoteTaskEvents(taskId, sequence);
                    JSONArray events = response.optJSONArray("events");
                    if (events != null) {
                        for (int i = 0; i < events.length(); i++) {
                            JSONObject event = events.optJSONObject(i);
                            if (event == null) continue;
                            // An event without a sequence keeps the current cursor, and Math.max
                            // keeps it from moving backwards.
                            sequence = Math.max(sequence, event.optInt("sequence", sequence));
                            String type = event.optString("event_type");
                            JSONObject payload = event.optJSONObject("payload");
                            String text = payload == null ? "" : payload.optString("text", "");
                            if ("task.progress".equals(type) && !text.isEmpty()) {
                                main.post(() -> setProgress(text));
                            } else if ("task.created".equals(type)) {
                                main.post(() -> setProgress("Enviado — aguardando o Desktop…"));
                            } else if ("task.started".equals(type)) {
                                main.post(() -> setProgress("Trabalhando…"));
                            } else if ("task.stdout".equals(type) && !text.isEmpty()) {
                                // Newlines become spaces so output fits the one progress line;
                                // "a\nb\n" becomes "a b".
                                final String chunk = text.replace('\n', ' ').trim();
                                if (!chunk.isEmpty()) main.post(() -> setProgress(chunk));
                            } else if ("task.stderr".equals(type) && !text.isEmpty()) {
                                final String chunk = text.replace('\n', ' ').trim();
                                if (!chunk.isEmpty()) main.post(() -> setProgress(chunk));
                            }
                        }
                    }

                    // Status is checked after the events of each pass, so events from the final
                    // pass are still shown before the loop exits.
                    JSONObject current = client.remoteTask(taskId);
                    String status = current.optString("status", "");
                    // Only these three statuses end polling; any other value, including an empty
                    // one, waits 1.2 seconds and polls again.
                    if ("succeeded".equals(status) || "failed".equals(status) || "canceled".equals(status)) {
                        done = true;
                    } else {
                        Thread.sleep(1200);
                    }
                }
                // On normal completion the controls are restored and the session is reloaded to
                // show the desktop's reply.
                main.post(() -> {
                    running = false;
                    send.setEnabled(true);
                    busy.setVisibility(View.GONE);
                    clearProgress();
                    loadSession();
                });
            } catch (Exception error) {
                // On failure, no reload happens, so the local user bubble stays until the next
                // load.
                String message = error.getMessage() == null ? "O Desktop não respondeu." : error.getMessage();
                main.post(() -> {
                    running = false;
                    send.setEnabled(true);
                    busy.setVisibility(View.GONE);
                    clearProgress();
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void renderLive() {
        if (liveBubble == null) {
            addMessage(localMessage("assistant", joinParts()));
        } else {
            StringBuilder answer = new StringBuilder();
            for (String part : liveParts) answer.append(part);
            liveBubble.setText(answer.toString().trim());
            scrollToBottom();
        }
    }

    private String joinParts() {
        StringBuilder answer = new StringBuilder();
        for (String part : liveParts) answer.append(part);
        return answer.toString().trim();
    }

    /**
     * The catch exists because JSONObject.put declares the checked JSONException.
     */
    private static JSONObject localMessage(String role, String text) {
        JSONObject object = new JSONObject();
        try {
            object.put("role", role);
            object.put("text", text);
        } catch (Exception ignored) {
        }
        return object;
    }

    private static LinearLayout.LayoutParams bubbleLayoutParams(Activity activity, boolean user) {
        LinearLayout.LayoutParams params = Ui.full();
        // User bubbles get a 40 dp left margin and others a 40 dp right margin, so the two sides
        // stay apart; each bubble has an 8 dp gap below.
        params.setMargins(user ? Ui.dp(activity, 40) : 0, 0, user ? 0 : Ui.dp(activity, 40), Ui.dp(activity, 8));
        return params;
    }

    private static GradientDrawable bubbleBackground(Activity activity, int color) {
        return Ui.rounded(activity, color, 18);
    }
}

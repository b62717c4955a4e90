/*
 * Shows one chat held by ChatHub and keeps the screen in step with it. onCreate builds every view,
 * then registers a hub listener and selects the chat; each hub change for this exact session
 * object triggers render, which rebuilds messages, status, cards, starters and attachment chips
 * from the session's fields. User actions go back to the hub: send or stop, answer a card, or set
 * the model. Picked files are copied on a worker thread into the Linux uploads folder, and their
 * paths wait in pending until the next send. Voice input fills the composer and sends it, and with
 * replies read aloud the mic reopens after each turn.
 */
package app.hasi.assistant;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One local chat (extra "id"): its messages with their tool logs, the approval and question cards
 * the agent raises, and the composer with attachments, voice and the chat's own model. Single top:
 * a new intent switches to the chat it names.
 */
public final class ChatActivity extends Screen {
    /**
     * Base request code for attachments: PICK + source index, so 100 is the camera, 101 an image
     * and 102 any file; onActivityResult accepts only that range.
     */
    private static final int PICK = 100;
    /** Starters offered while a chat is empty; a tap puts one in the composer. */
    private static final String[] STARTERS = {
        "Resuma o texto que vou colar", "O que há na minha tela agora?", "Planeje meu dia com a agenda"};

    /**
     * Hub shared by every chat; it owns the sessions and calls the listener below on each change.
     */
    private ChatHub hub;
    /**
     * The chat on screen; onNewIntent can swap it for another while the activity stays alive.
     */
    private Sessions.Session session;
    /**
     * Linux paths such as /root/uploads/x.pdf waiting to go with the next message; filled by
     * finished copies and cleared after a successful send or a chat switch.
     */
    private final List<String> pending = new ArrayList<>();
    /** Tool logs the user unfolded, kept across re-renders. */
    private final Set<Sessions.Message> openLogs = new HashSet<>();
    /**
     * speakReplies follows the speaker button; wasRunning holds session.running from the previous
     * render, so render can spot the one render where a turn goes from running to stopped.
     */
    private boolean speakReplies, wasRunning;
    /**
     * Key of the card now built in the cards column; null forces renderCards to rebuild it.
     */
    private String shownCard;

    private TextView title, modelChip, status;
    private RingView ring;
    private LinearLayout messages, cards, tray, attachments, statusRow;
    private ScrollView scroll;
    private EditText input;
    private ImageButton sendButton, speaker;
    private VoiceBar voiceBar;
    private VoiceWaves waves;

    /**
     * The hub reports changes to any chat, so only the session on screen, compared by identity, is
     * re-rendered.
     */
    private final ChatHub.Listener listener = new ChatHub.Listener() {
        @Override public void onChatChanged(Sessions.Session s) {
            if (s == session) render();
        }
    };

    /**
     * Callbacks from speech recognition; they drive the voice bar and the waves together.
     */
    private final Voice.Listener voice = new Voice.Listener() {
        @Override public void onPartial(String text) { voiceBar.setHeard(text); }

        // A final transcript replaces the composer text and goes out at once through the same path
        // as the send button.
        @Override public void onFinal(String text) {
            voiceBar.setVisibility(View.GONE);
            waves.setLive(false);
            input.setText(text);
            sendNow();
        }

        @Override public void onStatus(String text) { voiceBar.setState(text); }

        @Override public void onLevel(float level) {
            voiceBar.level(level);
            waves.level(level);
        }

        // A null reason is a normal end and shows no toast.
        @Override public void onEnd(String reason) {
            voiceBar.setVisibility(View.GONE);
            waves.setLive(false);
            if (reason != null) toast(reason);
        }
    };

    /**
     * Views are built in a fixed order, top to bottom: header bar, messages, status row, cards,
     * starter tray, attachments, voice bar, waves, composer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hub = ChatHub.get(this);
        session = hub.find(getIntent().getStringExtra("id"));
        // An unknown chat (removed, or a stale notification) has nothing to show.
        if (session == null) {
            finish();
            return;
        }
        // Every field set below must exist before the hub listener is added at the end, because
        // render reads all of them.
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout bar = Ui.row(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 4));
        ImageButton back = Ui.iconButton(this, R.drawable.ms_arrow_back, "Voltar", Ui.ACCENT_TEXT);
        back.setOnClickListener(new ChatBackClick(this));
        bar.addView(back);
        LinearLayout heading = Ui.column(this);
        title = Ui.single(Ui.title(this, "", 17));
        heading.addView(title);
        modelChip = Ui.single(Ui.text(this, "", 12, Ui.ACCENT_TEXT));
        modelChip.setContentDescription("Modelo");
        modelChip.setOnClickListener(new ChatModelChipClick(this));
        heading.addView(modelChip);
        bar.addView(heading, Ui.weight1());
        ImageButton fresh = Ui.iconButton(this, R.drawable.ms_add, "Novo chat", Ui.ACCENT_TEXT);
        fresh.setOnClickListener(new ChatNewChatClick(this));
        bar.addView(fresh);
        ImageButton support = Ui.iconButton(this, R.drawable.ms_forum, "Suporte", Ui.ACCENT_TEXT);
        support.setOnClickListener(new ChatSupportClick(this));
        bar.addView(support);
        speaker = Ui.iconButton(this, R.drawable.ms_volume_off, "Ler respostas", Ui.ACCENT_TEXT);
        speaker.setOnClickListener(new ChatSpeakerClick(this));
        bar.addView(speaker);
        root.addView(bar, Ui.full());

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        messages = Ui.column(this);
        messages.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 12));
        scroll.addView(messages, Ui.full());
        // Zero height with weight 1 makes the message list take all space left by the other rows.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        statusRow = Ui.row(this);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        statusRow.setPadding(Ui.dp(this, 16), Ui.dp(this, 2), Ui.dp(this, 16), Ui.dp(this, 4));
        ring = new RingView(this);
        status = ChatViews.statusLine(this, statusRow, ring, false);
        root.addView(statusRow, Ui.full());

        cards = Ui.column(this);
        cards.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        root.addView(cards, Ui.full());
        tray = Ui.row(this);
        tray.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 4));
        HorizontalScrollView trayScroll = new HorizontalScrollView(this);
        trayScroll.setHorizontalScrollBarEnabled(false);
        trayScroll.addView(tray);
        root.addView(trayScroll, Ui.full());
        attachments = Ui.column(this);
        attachments.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        root.addView(attachments, Ui.full());

        voiceBar = ChatViews.voiceBar(this);
        root.addView(voiceBar, Ui.full());
        // Shown while replies are read aloud: a spoken conversation, calm until the mic listens.
        waves = new VoiceWaves(this);
        waves.setVisibility(View.GONE);
        root.addView(waves, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));

        LinearLayout composer = Ui.row(this);
        composer.setGravity(Gravity.CENTER_VERTICAL);
        composer.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 10));
        ImageButton attach = Ui.iconButton(this, R.drawable.ms_attach_file, "Anexar", Ui.MUTED);
        attach.setOnClickListener(new ChatAttachClick(this));
        composer.addView(attach);
        input = ChatViews.input(this, false);
        composer.addView(input, Ui.weight1());
        ImageButton mic = Ui.iconButton(this, R.drawable.ms_mic, "Falar", Ui.MUTED);
        mic.setOnClickListener(new ChatMicClick(this));
        // A long press on the mic picks the language the phone listens in.
        mic.setOnLongClickListener(new ChatMicLongClick(this));
        composer.addView(mic);
        sendButton = Ui.iconButton(this, R.drawable.ms_arrow_upward, "Enviar", Ui.ACCENT_TEXT);
        sendButton.setOnClickListener(new ChatSendClick(this));
        composer.addView(sendButton);
        root.addView(composer, Ui.full());
        setContentView(root);

        // An optional text extra fills the composer without sending it.
        String text = getIntent().getStringExtra("text");
        if (text != null) input.setText(text);
        // The listener is added only after setContentView, so a render caused by select or by any
        // later change finds every view ready.
        hub.addListener(listener);
        hub.select(session);
    }

    /**
     * Reached when a SINGLE_TOP start targets this activity while it is on top, as onNewChat does.
     * An unknown id leaves the current chat untouched.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Sessions.Session other = hub == null ? null : hub.find(intent.getStringExtra("id"));
        if (other == null) return;
        setIntent(intent);
        session = other;
        // State tied to the old chat is dropped: its unsent attachments and its built card, so
        // renderCards rebuilds for the new one.
        pending.clear();
        shownCard = null;
        String text = intent.getStringExtra("text");
        // The composer is always replaced, and emptied when the intent carries no text.
        input.setText(text == null ? "" : text);
        hub.select(session);
    }

    /**
     * The listener is removed so the hub stops calling into a dead screen; recognition is stopped
     * only when the voice bar is showing, that is while this screen listens.
     */
    @Override
    protected void onDestroy() {
        if (hub != null) hub.removeListener(listener);
        if (voiceBar != null && voiceBar.getVisibility() == View.VISIBLE) Voice.stopListening();
        super.onDestroy();
    }

    /** Everything from the chat's state; called on every change of this chat. */
    private void render() {
        title.setText(session.title);
        // Chip text joins the agent's name and the model's name, with a ▾ marking it as a menu.
        modelChip.setText(Account.nameOf(session.agent) + " · " + ChatViews.modelName(session) + " ▾");
        messages.removeAllViews();
        for (Sessions.Message m : session.messages) addMessage(m);
        ChatViews.showStatus(ring, status, session);
        // The status row is shown only while a turn runs.
        statusRow.setVisibility(session.running ? View.VISIBLE : View.GONE);
        ChatViews.showSend(sendButton, session.running);
        renderCards();
        renderTray();
        renderAttachments();
        // The reply is read aloud when a turn ends, and then the mic opens again.
        if (wasRunning && !session.running && speakReplies && ChatViews.speakLast(this, session)) scheduleVoiceResume();
        wasRunning = session.running;
        scrollToEnd();
    }

    /**
     * A message with no tool steps gets no log view; a long click on any message copies its text.
     */
    private void addMessage(Sessions.Message m) {
        ChatViews.addMessage(this, messages, m, m.steps.isEmpty() ? null : new ToolLog(m).view,
                new ChatCopyLongClick(this, m.text), false);
    }

    boolean onCopy(String text, View v) { return ChatViews.copy(this, text); }

    /** A turn's tool steps, as in the bubble. */
    final class ToolLog extends ChatViews.Steps {
        ToolLog(Sessions.Message message) {
            super(ChatActivity.this, message, openLogs);
            header.setOnClickListener(new ChatToolLogClick(this));
        }

        void onHeader(View v) { toggle(); }
    }

    // Header and composer controls.

    void onBack(View v) { finish(); }

    void onModelChip(View v) { chooseModel(); }

    /** A new chat with the same agent, opened in place of this one. */
    void onNewChat(View v) {
        Sessions.Session s = hub.create(session.agent);
        startActivity(new Intent(this, ChatActivity.class).putExtra("id", s.id)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    void onSupport(View v) { openSupport(); }

    /** The keyboard goes down first, so the sheet opens on a settled screen. */
    void onAttach(View v) {
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(input.getWindowToken(), 0);
        // Posting defers the sheet until the queued work after the keyboard request has run.
        input.post(new AttachSheetRunnable(this));
    }

    /**
     * A tap while listening ends recognition so the final transcript arrives; otherwise it starts
     * listening.
     */
    void onMic(View v) {
        if (Voice.listening()) Voice.finishListening();
        else listen();
    }

    /**
     * While a turn runs the send button acts as stop.
     */
    void onSend(View v) {
        if (session.running) hub.stop(session);
        else sendNow();
    }

    /**
     * Returning true consumes the long press, so the mic's ordinary click does not also start
     * listening.
     */
    boolean onMicLongPress(View v) {
        languageSheet();
        return true;
    }

    /** Reading replies aloud also keeps a spoken conversation going. */
    void onSpeaker(View v) {
        speakReplies = !speakReplies;
        waves.setVisibility(speakReplies ? View.VISIBLE : View.GONE);
        ChatViews.showSpeaker(this, speaker, speakReplies);
    }

    /**
     * Text that is only spaces still goes if files are attached.
     */
    private void sendNow() {
        String text = input.getText().toString();
        // An empty message is not sent.
        if (text.trim().isEmpty() && pending.isEmpty()) return;
        // A copy of pending is sent, so clearing pending below leaves the sent list alone. On
        // error the text and attachments stay in place for another try.
        String error = hub.send(session, text, new ArrayList<>(pending));
        if (error != null) {
            toast(error);
            return;
        }
        input.setText("");
        pending.clear();
        renderAttachments();
    }

    private void listen() {
        // The permission request is asynchronous and listening is attempted anyway; if
        // ChatViews.listen returns false the waves go quiet again.
        if (!Voice.micAllowed(this)) requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        waves.setLive(true);
        if (!ChatViews.listen(this, voiceBar, "Ouvindo…", voice)) waves.setLive(false);
    }

    private void scheduleVoiceResume() {
        // Polls every 400 ms through resumeVoice until playback ends.
        input.postDelayed(new ChatVoiceResumeRunnable(this), 400);
    }

    /** Waits for the reply to finish playing, then listens again; leaving or muting ends the loop. */
    void resumeVoice() {
        // Muting the speaker or leaving the screen stops the polling; an already open mic is not
        // opened twice.
        if (!speakReplies || isFinishing()) return;
        if (Voice.isSpeaking()) scheduleVoiceResume();
        else if (!Voice.listening()) listen();
    }

    private void scrollToEnd() {
        // Posted so the scroll runs after the rebuilt message list has been laid out; scrolling at
        // once would stop short of new messages.
        scroll.post(new ChatScrollDownRunnable(this));
    }

    void scrollDown() { scroll.fullScroll(View.FOCUS_DOWN); }

    // Model.

    private void chooseModel() {
        // One-slot holder: the click handlers are made before the dialog exists and read slot 0
        // when clicked, after it is filled below.
        Dialog[] dialogs = new Dialog[1];
        LinearLayout box = Ui.column(this);
        ChatViews.modelHeading(this, box, false);
        String[] recent = hub.recentModels(session);
        // The recent row is left out when the chat has no recent models.
        if (recent.length > 0) box.addView(chips(recent, new ChatRecentModelPick(this, dialogs)), Ui.full());
        LinearLayout list = Ui.column(this);
        fillModels(list, dialogs);
        ScrollView sc = new ScrollView(this);
        sc.addView(list, Ui.full());
        // A fixed 280 dp list height keeps the custom id row visible under a long model list.
        box.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 280)));
        LinearLayout custom = Ui.row(this);
        EditText id = new EditText(this);
        id.setHint("outro modelo (id)");
        id.setSingleLine(true);
        id.setTextColor(Ui.TEXT);
        id.setHintTextColor(Ui.MUTED);
        custom.addView(id, Ui.weight1());
        Button use = Ui.button(this, "Usar", false);
        use.setOnClickListener(new ChatCustomModelClick(this, dialogs, id));
        custom.addView(use, Ui.wrap());
        box.addView(custom, Ui.full());
        dialogs[0] = Ui.bottomSheet(this, box);
        dialogs[0].show();
    }

    private LinearLayout chips(String[] names, Ui.Pick pick) {
        LinearLayout row = Ui.row(this);
        for (String name : names) {
            // The chip shows Models.displayId for the chat's agent, but a tap passes the raw name
            // to the pick.
            TextView chip = ChatViews.chip(this, Models.displayId(session.agent, name), false);
            chip.setOnClickListener(v -> pick.onPick(name));
            row.addView(chip, ChatViews.chipParams(this));
        }
        return row;
    }

    void onRecentModel(Dialog[] dialogs, String name) {
        hub.setModel(session, name);
        dialogs[0].dismiss();
    }

    /**
     * A blank id shows an error on the field and leaves the sheet open; otherwise the trimmed id
     * becomes the chat's model.
     */
    void onCustomModel(Dialog[] dialogs, EditText id, View v) {
        String model = id.getText().toString().trim();
        if (model.isEmpty()) {
            id.setError("Digite o id do modelo");
            return;
        }
        hub.setModel(session, model);
        dialogs[0].dismiss();
    }

    private void fillModels(LinearLayout list, Dialog[] dialogs) {
        // The chat is captured now, so the pick lands on the chat the sheet was opened for.
        for (String[] model : Models.freeForBackend(session.agent))
            list.addView(ChatViews.modelRow(this, session, model, new ChatModelRowClick(this, dialogs, model, session)), Ui.full());
    }

    /**
     * The session passed in, not the field, receives the model.
     */
    void onModelRow(Dialog[] dialogs, String[] model, Sessions.Session s, View v) {
        hub.setModel(s, model[0]);
        dialogs[0].dismiss();
    }

    // Voice language.

    private void languageSheet() {
        // Each entry of Voice.LANGUAGES is read as tag then display name; the current tag gets a
        // dot in front.
        Dialog[] dialogs = new Dialog[1];
        LinearLayout box = Ui.column(this);
        box.addView(Ui.title(this, "Idioma da voz", 18));
        String current = Prefs.voiceLang(this);
        for (String[] lang : Voice.LANGUAGES) {
            TextView row = Ui.text(this, (lang[0].equals(current) ? "● " : "") + lang[1], 15, Ui.TEXT);
            row.setPadding(Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12));
            row.setOnClickListener(new ChatLanguageClick(this, lang[0], dialogs));
            box.addView(row, Ui.full());
        }
        ScrollView sc = new ScrollView(this);
        sc.addView(box, Ui.full());
        dialogs[0] = Ui.bottomSheet(this, sc);
        dialogs[0].show();
    }

    void onLanguage(String tag, Dialog[] dialogs, View v) {
        // The tag is added to the saved list of voice languages and also made the one used for
        // listening.
        Prefs.setVoiceLangs(this, SetupActivity.withLang(Prefs.voiceLangs(this), tag, true));
        Prefs.setVoiceLang(this, tag);
        dialogs[0].dismiss();
        toast("Voz: " + Voice.languageName(tag));
    }

    // Attachments.

    void attachSheet() {
        Dialog[] dialogs = new Dialog[1];
        LinearLayout box = Ui.column(this);
        box.addView(Ui.title(this, "Anexar", 18));
        // icons and labels are parallel arrays; row i carries index i on to onAttachSource, where
        // it picks both the intent and the request code.
        int[] icons = {R.drawable.ms_photo_camera, R.drawable.ms_image, R.drawable.ms_description};
        String[] labels = {"Câmera", "Imagem", "Arquivo"};
        for (int i = 0; i < icons.length; i++) {
            LinearLayout row = Ui.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12));
            row.addView(Ui.icon(this, icons[i], Ui.ACCENT_TEXT, 22));
            TextView label = Ui.text(this, labels[i], 15, Ui.TEXT);
            label.setPadding(Ui.dp(this, 14), 0, 0, 0);
            row.addView(label, Ui.weight1());
            row.setOnClickListener(new ChatAttachSourceClick(this, dialogs, i));
            box.addView(row, Ui.full());
        }
        dialogs[0] = Ui.bottomSheet(this, box);
        dialogs[0].show();
    }

    void onAttachSource(Dialog[] dialogs, int index, View v) {
        dialogs[0].dismiss();
        // Index 0 opens the camera with no output file, so the result carries only a small bitmap
        // under the "data" extra; 1 and 2 open a document picker for images or any type, allowing
        // several picks.
        Intent pick = index == 0 ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                : new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(index == 1 ? "image/*" : "*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Starting fails when no installed app handles the intent; the user gets a toast instead.
        try {
            startActivityForResult(pick, PICK + index);
        } catch (Exception e) {
            toast("Nenhum app deste telefone abre isso.");
        }
    }

    /** The picked files are copied into Linux (/root/uploads), where the agent reads them. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, cancelled picks and empty data are ignored.
        if (requestCode < PICK || requestCode > PICK + 2 || resultCode != RESULT_OK || data == null) return;
        List<Uri> uris = new ArrayList<>();
        // Several picked items arrive as clip data; a single one as the intent's data.
        if (data.getClipData() != null)
            for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        // Only a camera result carries a bitmap.
        Bitmap photo = requestCode == PICK ? data.getParcelableExtra("data", Bitmap.class) : null;
        File dir = new File(Linux.root(this), "root/uploads");
        // Copying runs off the main thread; results go back through runOnUiThread because pending
        // and the views belong to the main thread.
        new Thread(() -> {
            List<String> paths = new ArrayList<>();
            List<String> failed = new ArrayList<>();
            dir.mkdirs();
            if (photo != null) {
                // A millisecond timestamp names the photo, so each capture gets its own file.
                File f = new File(dir, "foto-" + System.currentTimeMillis() + ".jpg");
                try (OutputStream out = new FileOutputStream(f)) {
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    paths.add("/root/uploads/" + f.getName());
                } catch (Exception e) {
                    failed.add("foto");
                }
            }
            for (Uri uri : uris) {
                String name = displayName(uri);
                // A file already in uploads with the same name is overwritten.
                File f = new File(dir, name);
                try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(f)) {
                    in.transferTo(out);
                    paths.add("/root/uploads/" + name);
                } catch (Exception e) {
                    failed.add(name);
                }
            }
            // Failures do not block the rest: files that copied are still attached, and the names
            // that failed are listed in a toast.
            runOnUiThread(failed.isEmpty() ? new ChatAttachedRunnable(this, paths)
                    : new ChatAttachErrorRunnable(this, paths, "Não foi possível anexar: " + String.join(", ", failed)));
        }).start();
    }

    /** A safe file name for the picked item: its own name, without any path. */
    private String displayName(Uri uri) {
        // The provider's display name comes first; a failed or empty query falls back to the URI's
        // last path segment.
        String name = null;
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (Exception ignored) {
        }
        if (name == null) name = uri.getLastPathSegment();
        // Slashes and backslashes become underscores and leading dots go. Example: "../a/b.txt"
        // turns into ".._a_b.txt", then "_a_b.txt"; "..." turns empty and becomes "arquivo-" plus
        // the current time in milliseconds.
        name = name == null ? "" : name.replaceAll("[/\\\\]", "_").replaceAll("^\\.+", "");
        return name.isEmpty() ? "arquivo-" + System.currentTimeMillis() : name;
    }

    void onAttached(List<String> paths) {
        // Paths are appended in order; picking the same name twice adds it twice.
        for (String path : paths) pending.add(path);
        renderAttachments();
    }

    void onAttachError(List<String> paths, String text) {
        onAttached(paths);
        toast(text);
    }

    private void renderAttachments() {
        attachments.removeAllViews();
        // The list is rebuilt from pending each time, so it never drifts from what will be sent.
        for (String path : pending) attachments.addView(attachmentView(path), Ui.full());
    }

    private View attachmentView(String path) {
        LinearLayout chip = Ui.row(this);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        chip.setBackground(Ui.rounded(this, Ui.CARD, 14));
        // Only the file name is shown, not the /root/uploads folder.
        chip.addView(Ui.single(Ui.monoText(this, "📎 " + new File(path).getName(), 13, Ui.TEXT)), Ui.weight1());
        ImageButton remove = Ui.iconButton(this, R.drawable.ms_close, "Remover anexo", Ui.MUTED);
        remove.setOnClickListener(new ChatRemoveAttachmentClick(this, path));
        chip.addView(remove);
        return chip;
    }

    void onRemoveAttachment(String path, View v) {
        // List.remove drops the first equal path only, so a duplicate stays until removed again.
        pending.remove(path);
        renderAttachments();
    }

    // Starters.

    private void renderTray() {
        // Starters show only while the chat has no messages; once one exists the tray stays empty.
        tray.removeAllViews();
        if (!session.messages.isEmpty()) return;
        for (String starter : STARTERS) {
            TextView chip = ChatViews.chip(this, starter, false);
            chip.setOnClickListener(new ChatStarterClick(this, starter));
            tray.addView(chip, ChatViews.chipParams(this));
        }
    }

    void onStarter(String text, View v) {
        input.setText(text);
        // The cursor goes to the end so the user can keep typing after the starter.
        input.setSelection(text.length());
    }

    // Cards the phone tools raise.

    /** Rebuilt only when the card changes, so a change being typed survives streamed output. */
    private void renderCards() {
        String card = ChatViews.cardKey(session);
        // A null key never matches, so with no card the column is cleared on each render, which
        // leaves it empty.
        if (card != null && card.equals(shownCard)) return;
        shownCard = card;
        cards.removeAllViews();
        // Only the card kind "approval" gets approve, reject and change buttons; any other
        // non-null kind is shown as a question.
        if ("approval".equals(session.cardKind)) renderApproval();
        else if (session.cardKind != null) renderQuestion();
    }

    private void renderApproval() {
        LinearLayout card = ChatViews.card(this, cards, session, false);
        LinearLayout first = Ui.row(this);
        Button yes = Ui.button(this, "Aprovar", true);
        yes.setOnClickListener(new ChatApproveClick(this));
        first.addView(yes, Ui.weight1());
        Button no = Ui.button(this, "Recusar", false);
        no.setOnClickListener(new ChatRejectClick(this));
        first.addView(no, Ui.weight1());
        card.addView(first, Ui.full());
        LinearLayout second = Ui.row(this);
        Button change = Ui.button(this, "Pedir mudança", false);
        // Both rows are handed on so the text editor can hide them and bring them back.
        change.setOnClickListener(new ChatRequestChangeClick(this, first, second));
        second.addView(change, Ui.weight1());
        card.addView(second, Ui.full());
    }

    void onApprove(View v) { hub.answer(session, "yes"); }

    void onReject(View v) { hub.answer(session, "no"); }

    /**
     * The rows' parent is the card itself, which then receives the editor row.
     */
    void onRequestChange(LinearLayout first, LinearLayout second, View v) {
        askChange((LinearLayout) first.getParent(), first, second, true);
    }

    private void renderQuestion() {
        LinearLayout card = ChatViews.card(this, cards, session, false);
        LinearLayout first = Ui.column(this);
        // A question may have no options; then only the write and skip buttons appear.
        if (session.cardOptions != null)
            for (String option : session.cardOptions) {
                Button b = Ui.button(this, option, false);
                b.setOnClickListener(new ChatOptionClick(this, option));
                first.addView(b, Ui.full());
            }
        card.addView(first, Ui.full());
        LinearLayout second = Ui.row(this);
        Button write = Ui.button(this, "Responder", true);
        write.setOnClickListener(new ChatWriteAnswerClick(this, first, second, card));
        second.addView(write, Ui.weight1());
        Button skip = Ui.button(this, "Pular", false);
        skip.setOnClickListener(new ChatSkipClick(this));
        second.addView(skip, Ui.weight1());
        card.addView(second, Ui.full());
    }

    void onOption(String option, View v) { hub.answer(session, option); }

    /**
     * Skipping answers the card with an empty string.
     */
    void onSkip(View v) { hub.answer(session, ""); }

    void onWriteAnswer(LinearLayout first, LinearLayout second, LinearLayout card, View v) {
        askChange(card, first, second, false);
    }

    /** Swaps the card's rows for a text answer: a change to the plan, or a written reply. */
    private void askChange(LinearLayout container, LinearLayout firstRow, LinearLayout secondRow, boolean approval) {
        // The button rows are hidden, not removed, so an empty answer can show them again.
        firstRow.setVisibility(View.GONE);
        secondRow.setVisibility(View.GONE);
        LinearLayout edit = Ui.row(this);
        EditText field = ChatViews.answerField(this, approval);
        edit.addView(field, Ui.weight1());
        Button send = Ui.button(this, "Enviar", true);
        send.setOnClickListener(new ChatSendAnswerClick(this, container, field, firstRow, secondRow, approval));
        edit.addView(send, Ui.wrap());
        Button back = Ui.button(this, "Voltar", false);
        back.setOnClickListener(new ChatAnswerBackClick(this, field));
        edit.addView(back, Ui.wrap());
        container.addView(edit, Ui.full());
        // Posted so the field is attached and laid out before it takes focus and the keyboard.
        field.post(new ChatAnswerFocusRunnable(this, field));
    }

    /** Sends the typed answer; an empty one goes back to the card's buttons. */
    void onSendAnswer(LinearLayout container, EditText field, LinearLayout firstRow, LinearLayout secondRow, boolean approval, View v) {
        String text = field.getText().toString().trim();
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(field.getWindowToken(), 0);
        if (text.isEmpty()) {
            // The editor row is the field's parent; removing it restores the card as it was.
            container.removeView((View) field.getParent());
            firstRow.setVisibility(View.VISIBLE);
            secondRow.setVisibility(View.VISIBLE);
            return;
        }
        // ChatViews.typedAnswer shapes the text as a change request or a reply depending on
        // approval; the card stays as it is until its key changes and renderCards rebuilds it.
        hub.answer(session, ChatViews.typedAnswer(approval, text));
    }

    void onAnswerBack(EditText field, View v) {
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(field.getWindowToken(), 0);
        // Clearing shownCard makes renderCards rebuild the card, dropping the editor and whatever
        // was typed.
        shownCard = null;
        renderCards();
    }

    void focusAnswer(EditText field) {
        field.requestFocus();
        getSystemService(InputMethodManager.class).showSoftInput(field, 0);
    }

    // Support.

    private void openSupport() {
        Dialog[] dialogs = new Dialog[1];
        LinearLayout box = Ui.column(this);
        box.addView(Ui.title(this, "Falar com o suporte", 18));
        // The body is required and the subject optional; both are styled alike in the loop below.
        box.addView(Ui.text(this, "A equipe do HASi recebe sua mensagem com o agente e o modelo deste chat.", 13, Ui.MUTED));
        EditText subject = new EditText(this);
        subject.setHint("Assunto (opcional)");
        subject.setSingleLine(true);
        EditText body = new EditText(this);
        body.setHint("Descreva o que aconteceu");
        body.setMinLines(3);
        for (EditText e : new EditText[]{subject, body}) {
            e.setTextColor(Ui.TEXT);
            e.setHintTextColor(Ui.MUTED);
            box.addView(e, Ui.full());
        }
        Button send = Ui.button(this, "Enviar", true);
        send.setOnClickListener(new ChatSupportSendClick(this, subject, body, send, dialogs));
        box.addView(send, Ui.full());
        dialogs[0] = Ui.bottomSheet(this, box);
        dialogs[0].show();
    }

    /**
     * Checks run in order: a blank body shows a field error, then a missing sign-in shows a toast;
     * either way the sheet stays open.
     */
    void onSupportSend(EditText subject, EditText body, Button send, Dialog[] dialogs, View v) {
        String text = body.getText().toString().trim();
        if (text.isEmpty()) {
            body.setError("Escreva sua mensagem.");
            return;
        }
        if (!AuthStore.hasSession(this)) {
            toast("Entre na sua conta HASi nos Ajustes para falar com o suporte.");
            return;
        }
        // The button is disabled so a second tap cannot send the message again while the first is
        // in flight.
        send.setEnabled(false);
        send.setText("Enviando…");
        // Example: body "App travou" with model m1 becomes "App travou", a blank line, then "— "
        // with the agent's name and " · m1"; with no model the " · " part is omitted.
        String summary = text + "\n\n— " + Account.nameOf(session.agent)
                + (session.model == null ? "" : " · " + session.model);
        new Thread(new ChatSupportSendRunnable(this, subject.getText().toString(), summary, dialogs)).start();
    }

    /** On a worker: the network call, then the outcome back on the main thread. */
    void sendSupport(String subject, String body, Dialog[] dialogs) {
        String result;
        try {
            new ControlPlaneClient(this).sendSupportMessage(subject, body);
            result = "Mensagem enviada ao suporte.";
        } catch (Exception e) {
            // When the exception has no message its own text is shown instead.
            result = "Não foi possível enviar: " + (e.getMessage() == null ? e : e.getMessage());
        }
        runOnUiThread(new ChatSupportSentRunnable(this, dialogs, result));
    }

    /**
     * Runs on the main thread; the sheet closes whether or not the send worked, and the toast
     * tells which.
     */
    void onSupportSent(Dialog[] dialogs, String text) {
        dialogs[0].dismiss();
        toast(text);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}

package app.hasi.assistant;

import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The floating bubble over other apps, in the accessibility service's overlay windows: one more
 * face of the chats of ChatHub, beside ChatActivity. Collapsed it is the mascot's face (thinking
 * while a chat works): a tap opens the panel, holding it (or a long click) opens the RadialMenu,
 * dragging moves it and it settles at the nearest side. The panel lists the chats, starts a new
 * one per agent and shows one chat with its messages, steps and cards, its model and a composer
 * with paste and voice. Every window is protected (Guard.offLimits), so agents never tap it.
 * Main thread only.
 */
final class Bubble {
    /** How long a finger rests on the bubble before the menu opens. */
    static final long HOLD_MS = 450;
    private static final String CHANNEL = "bubble";
    private static final int NOTIFICATION = 31;
    private static final String BACK = "app.hasi.assistant.BUBBLE_BACK";
    private static final String[] AGENTS = {"claude", "codex", "opencode"};

    /** The bubble HasiService shows; null while the service is off. */
    static Bubble current;

    private final Context ctx;
    private final WindowManager wm;
    private final ChatHub hub;
    private final Handler main = new Handler(Looper.getMainLooper());
    final RadialMenu menu;
    private final int size;

    // The collapsed bubble.
    final FrameLayout bubble;
    private final HasiIconView face;
    private final HoldRing ring;
    private final WindowManager.LayoutParams bubbleParams;
    private final DragListener drag;
    private boolean working;
    private Runnable peek;
    private ValueAnimator pulse;

    // The panel; built on the first expand.
    LinearLayout panel;
    private WindowManager.LayoutParams panelParams;
    private LinearLayout headerBox, overflow, body, cards, statusRow;
    private ScrollView scroll;
    private TextView status;
    private RingView spinner;
    private VoiceBar voiceBar;
    private LinearLayout composer;
    EditText input;
    private ImageButton paste, hideKeyboard, speaker, fresh;
    ImageButton sendButton;
    private ClipboardManager clipboard;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;
    private Object backCallback;
    private int keyboard;

    /** The chat in the panel; null shows the list of chats. */
    Sessions.Session session;
    private boolean picking, speakReplies, noteMode, wasRunning, dismissed;
    private final Set<Sessions.Message> openLogs = new HashSet<>();
    private String shownCard;
    private EditText changeField;

    private final ChatHub.Listener listener = new ChatHub.Listener() {
        @Override public void onChatChanged(Sessions.Session s) {
            setWorking(hub.runningCount() > 0);
            if (up(panel) && (session == null || s == session)) render();
        }
    };

    private final Voice.Listener voice = new Voice.Listener() {
        @Override public void onPartial(String text) { voiceBar.setHeard(text); }

        @Override public void onFinal(String text) {
            voiceBar.setVisibility(View.GONE);
            if (noteMode) saveNote(text);
            else {
                input.setText(text);
                sendNow();
            }
        }

        @Override public void onStatus(String text) { voiceBar.setState(text); }

        @Override public void onLevel(float level) { voiceBar.level(level); }

        @Override public void onEnd(String reason) {
            voiceBar.setVisibility(View.GONE);
            if (reason != null) toast(reason);
        }
    };

    /** The notification's intent: it brings the dismissed bubble back. */
    private final BroadcastReceiver back = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            // Posted: the shade is still closing over the screen the bubble comes back to.
            main.post(new RestoreRunnable(Bubble.this));
        }
    };

    /** service: the accessibility service, whose context may add accessibility overlay windows. */
    Bubble(Context service) {
        ctx = service;
        wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        hub = ChatHub.get(service);
        menu = new RadialMenu(service, wm);
        size = Ui.dp(ctx, 60);
        drag = new DragListener();
        bubble = buildCollapsed();
        face = (HasiIconView) bubble.getChildAt(0);
        ring = (HoldRing) bubble.getChildAt(1);
        bubbleParams = overlay(size, size, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        bubbleParams.gravity = Gravity.TOP | Gravity.START;
        bubbleParams.x = screenW() - size;
        bubbleParams.y = screenH() / 3;
        hub.addListener(listener);
        main.post(new PrepareVoiceRunnable(this));
    }

    /** Warms the dictation engine up once the service runs, so the menu's mic answers at once. */
    void prepareVoice() { Voice.prepare(ctx); }

    /**
     * HasiService's entry: shows the bubble of this service (once connected); a bubble already
     * shown by it stays, one of an earlier service instance is replaced.
     */
    static Bubble show(Context service) {
        if (current != null && current.ctx != service) hide();
        if (current == null) current = new Bubble(service);
        current.show();
        return current;
    }

    /** HasiService's exit (unbound or destroyed): every window and the notification go. */
    static void hide() {
        if (current == null) return;
        current.remove();
        current = null;
    }

    private static WindowManager.LayoutParams overlay(int w, int h, int flags) {
        return new WindowManager.LayoutParams(w, h, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                flags | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
    }

    /** Whether the view's window is added; attaching itself waits for the next frame. */
    private static boolean up(View v) { return v != null && v.getParent() != null; }

    private int screenW() { return ctx.getResources().getDisplayMetrics().widthPixels; }

    private int screenH() { return ctx.getResources().getDisplayMetrics().heightPixels; }

    /** Adds the collapsed bubble, unless it or the panel is up. */
    void show() {
        if (dismissed) return;
        setWorking(hub.runningCount() > 0);
        if (up(bubble) || up(panel)) return;
        bubble.setOnTouchListener(new BubbleTouchListener(this));
        wm.addView(bubble, bubbleParams);
        maybePeek();
    }

    boolean onBubbleTouch(View v, MotionEvent e) { return drag.touch(v, e); }

    private void remove() {
        hub.removeListener(listener);
        menu.close(false);
        removeWindows();
        undismiss();
        if (clipListener != null) clipboard.removePrimaryClipChangedListener(clipListener);
        if (pulse != null) pulse.cancel();
        if (Voice.listening()) Voice.stopListening();
    }

    private void removeWindows() {
        for (View w : new View[]{bubble, panel})
            if (up(w)) wm.removeViewImmediate(w);
    }

    // ── The collapsed bubble ────────────────────────────────────────────

    private FrameLayout buildCollapsed() {
        FrameLayout root = new FrameLayout(ctx);
        HasiIconView icon = new HasiIconView(ctx);
        icon.setImageResource(R.drawable.bubble_face);
        int pad = Ui.dp(ctx, 4);
        icon.setPadding(pad, pad, pad, pad);
        root.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(new HoldRing(ctx), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setContentDescription("HASi");
        // The touch handler taps and holds by itself; these answer screen readers' click and long click.
        root.setOnLongClickListener(new BubbleLongClickListener(this));
        root.setOnClickListener(new BubbleClickListener(this));
        Ui.protect(root);
        return root;
    }

    boolean onBubbleLongClick(View v) {
        openMenu();
        return true;
    }

    void onBubbleClick(View v) { expand(); }

    private void setFace(HasiIconView.State state) {
        face.setState(state);
        face.setImageResource(state == HasiIconView.State.THINKING ? R.drawable.bubble_face_thinking
                : state == HasiIconView.State.BRACE ? R.drawable.bubble_face_brace
                : state == HasiIconView.State.FIRED ? R.drawable.bubble_face_fired : R.drawable.bubble_face);
    }

    private void restFace() { setFace(working ? HasiIconView.State.THINKING : HasiIconView.State.NORMAL); }

    /** While any chat works the face thinks and breathes. */
    void setWorking(boolean on) {
        if (on == working) return;
        working = on;
        restFace();
        if (pulse != null) pulse.cancel();
        face.setScaleX(1);
        face.setScaleY(1);
        if (!on) return;
        pulse = ValueAnimator.ofFloat(0, 1);
        pulse.setDuration(900);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(new PulseUpdateListener(this));
        pulse.start();
    }

    void onPulseUpdate(ValueAnimator a) {
        float s = 1 + 0.07f * (float) a.getAnimatedValue();
        face.setScaleX(s);
        face.setScaleY(s);
    }

    private boolean onRight() { return bubbleParams.x + size / 2 > screenW() / 2; }

    /** Settles the bubble on the nearer side, inside the screen. */
    private void settle() {
        int tx = onRight() ? screenW() - size : 0;
        int ty = Math.max(0, Math.min(screenH() - size, bubbleParams.y));
        ValueAnimator a = ValueAnimator.ofFloat(0, 1);
        a.setDuration(220);
        a.addUpdateListener(new SettleUpdateListener(this, bubbleParams.x, bubbleParams.y, tx, ty));
        a.start();
    }

    void onSettleUpdate(int fx, int fy, int tx, int ty, ValueAnimator a) {
        if (!up(bubble)) return;
        float f = a.getAnimatedFraction();
        bubbleParams.x = Math.round(fx + (tx - fx) * f);
        bubbleParams.y = Math.round(fy + (ty - fy) * f);
        wm.updateViewLayout(bubble, bubbleParams);
    }

    /** Touches on the collapsed bubble: a tap, a drag, or a hold that opens the menu under the finger. */
    final class DragListener {
        private final Runnable hold = new HoldElapsedRunnable(this);
        private final int slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
        private float downX, downY;
        private int startX, startY;
        private boolean dragging, held;

        boolean touch(View v, MotionEvent e) {
            float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX();
                    downY = e.getRawY();
                    startX = bubbleParams.x;
                    startY = bubbleParams.y;
                    dragging = held = false;
                    // A finger on the bubble already knows where it is: no peek now.
                    v.removeCallbacks(peek);
                    menu.close(false);
                    v.postDelayed(hold, HOLD_MS);
                    ring.start();
                    setFace(HasiIconView.State.BRACE);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (held) menu.hover(e.getRawX(), e.getRawY());
                    else if (dragging || Math.hypot(dx, dy) > slop) {
                        if (!dragging) stopHold(v);
                        dragging = true;
                        bubbleParams.x = startX + Math.round(dx);
                        bubbleParams.y = startY + Math.round(dy);
                        wm.updateViewLayout(bubble, bubbleParams);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopHold(v);
                    boolean up = e.getActionMasked() == MotionEvent.ACTION_UP;
                    // A hold that ends on an action picks it; elsewhere the menu stays open.
                    if (held) {
                        if (up) menu.release();
                    } else {
                        // Posted: the panel must not replace this window inside its own touch dispatch.
                        v.post(new FinishTouchRunnable(this, up && !dragging));
                    }
                    return true;
                default:
                    return false;
            }
        }

        private void stopHold(View v) {
            v.removeCallbacks(hold);
            ring.cancel();
            if (!held) restFace();
        }

        void onHoldElapsed() {
            held = true;
            ring.cancel();
            bubble.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            Prefs.setBubbleHeld(ctx);
            openMenu();
        }

        /** tap: the touch was a short tap, else a drag (or a cancel) that ends at a side. */
        void finishTouch(boolean tap) {
            if (tap) bubble.performClick();
            else settle();
        }
    }

    /** The arc that fills while the finger holds the bubble. */
    final class HoldRing extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private ValueAnimator progress;
        private float sweep;

        HoldRing(Context c) {
            super(c);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Ui.dp(c, 3));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Ui.ACCENT);
        }

        void start() {
            cancel();
            progress = ValueAnimator.ofFloat(0, 360);
            progress.setDuration(HOLD_MS);
            progress.addUpdateListener(new HoldRingUpdateListener(this));
            progress.start();
        }

        void cancel() {
            if (progress != null) progress.cancel();
            sweep = 0;
            invalidate();
        }

        void onProgressUpdate(ValueAnimator a) {
            sweep = (float) a.getAnimatedValue();
            invalidate();
        }

        @Override protected void onDraw(Canvas c) {
            if (sweep <= 0) return;
            float inset = paint.getStrokeWidth();
            box.set(inset, inset, getWidth() - inset, getHeight() - inset);
            c.drawArc(box, -90, sweep, false, paint);
        }
    }

    /** Until the user has once held the bubble, it shows the menu's fan for a moment, asking to be held. */
    private void maybePeek() {
        if (Prefs.bubbleHeld(ctx)) return;
        bubble.removeCallbacks(peek);
        peek = new PeekRunnable(this);
        bubble.postDelayed(peek, 1200);
    }

    void showPeek() {
        if (!up(bubble) || menu.isOpen() || Prefs.bubbleHeld(ctx)) return;
        List<RadialMenu.Action> fan = new ArrayList<>();
        fan.add(new RadialMenu.Action(R.drawable.ms_description, "Nota", false, new PeekNoteRunnable()));
        fan.add(new RadialMenu.Action(R.drawable.ms_open_in_full, "Abrir", false, new PeekOpenRunnable()));
        fan.add(new RadialMenu.Action(R.drawable.ic_dismiss, "Dispensar", true, new PeekDismissRunnable()));
        menu.peek(bubbleParams.x + size / 2, bubbleParams.y + size / 2, onRight(), fan);
    }

    // A peek takes no touch, so its actions never run.
    static void peekNote() {}

    static void peekOpen() {}

    static void peekDismiss() {}

    // ── The radial menu ─────────────────────────────────────────────────

    void openMenu() {
        List<RadialMenu.Action> actions = new ArrayList<>();
        actions.add(new RadialMenu.Action(R.drawable.ms_open_in_full, "Abrir", false, new OpenInAppRunnable(this)));
        actions.add(new RadialMenu.Action(R.drawable.ms_description, "Nota", false, new DictateNoteRunnable(this)));
        if (Voice.isSpeaking())
            actions.add(new RadialMenu.Action(R.drawable.ms_volume_off, "Silenciar", false, new StopSpeakingRunnable()));
        Sessions.Session s = hub.selected();
        if (s != null && s.running)
            actions.add(new RadialMenu.Action(R.drawable.ic_stop, "Parar", true, new StopChatRunnable(this)));
        actions.add(new RadialMenu.Action(R.drawable.ms_forum, "Chats", false, new ExpandPanelRunnable(this)));
        actions.add(new RadialMenu.Action(R.drawable.ic_dismiss, "Dispensar", true, new DismissRunnable(this)));
        actions.add(new RadialMenu.Action(R.drawable.ms_mic, "Falar", false, new ToggleMicRunnable(this)));
        setFace(HasiIconView.State.FIRED);
        menu.open(bubbleParams.x + size / 2, bubbleParams.y + size / 2, onRight(), actions, new MenuClosedRunnable(this));
    }

    /** Open in full: the chat in ChatActivity, or the chats when none is chosen. */
    void openInApp() {
        Sessions.Session s = session != null ? session : hub.selected();
        Intent i = s == null ? new Intent(ctx, MainActivity.class)
                : new Intent(ctx, ChatActivity.class).putExtra("id", s.id).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (up(panel)) collapse();
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    void stopSelectedChat() {
        Sessions.Session s = hub.selected();
        if (s != null) hub.stop(s);
    }

    /** The menu closed, picked or not. */
    void onMenuClosed() { restFace(); }

    // ── Panel ───────────────────────────────────────────────────────────

    void expand() {
        menu.close(false);
        if (panel == null) buildPanel();
        if (up(panel)) return;
        if (session == null) session = hub.selected();
        picking = false;
        if (up(bubble)) wm.removeViewImmediate(bubble);
        wm.addView(panel, panelParams);
        render();
        panel.post(new FinishExpandRunnable(this));
    }

    /** Once the panel is laid out in its window. */
    void finishExpand() {
        updatePaste();
        registerBack();
        scrollToEnd();
    }

    void collapse() {
        if (panel == null || !up(panel)) return;
        hideKeyboard();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null)
            panel.findOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((PanelBackCallback) backCallback);
        backCallback = null;
        wm.removeViewImmediate(panel);
        if (!dismissed) {
            wm.addView(bubble, bubbleParams);
            maybePeek();
        }
    }

    /** Back leaves the model picker, then the chat for the list, then the panel. */
    void onBack() {
        if (picking) picking = false;
        else if (session != null) session = null;
        else {
            collapse();
            return;
        }
        render();
    }

    void registerBack() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || backCallback != null || !up(panel)) return;
        OnBackInvokedDispatcher d = panel.findOnBackInvokedDispatcher();
        if (d == null) return;
        PanelBackCallback cb = new PanelBackCallback(this);
        d.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
        backCallback = cb;
    }

    private void buildPanel() {
        // Back also comes as a key where the window's back callback is not in use.
        panel = new LinearLayout(ctx) {
            @Override public boolean dispatchKeyEvent(KeyEvent e) {
                if (e.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(e);
                if (e.getAction() == KeyEvent.ACTION_UP) onBack();
                return true;
            }
        };
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(Ui.outlined(ctx, Ui.BG, 24, Ui.OUTLINE, 1));
        panel.setElevation(Ui.dp(ctx, 12));
        panel.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 6), Ui.dp(ctx, 6), Ui.dp(ctx, 8));
        Ui.protect(panel);

        LinearLayout bar = Ui.row(ctx);
        ImageButton backButton = Ui.iconButton(ctx, R.drawable.ms_arrow_back, "Voltar", Ui.ACCENT_TEXT);
        backButton.setOnClickListener(new BackClickListener(this));
        bar.addView(backButton);
        headerBox = Ui.column(ctx);
        bar.addView(headerBox, Ui.weight1());
        fresh = Ui.iconButton(ctx, R.drawable.ms_add, "Novo chat", Ui.ACCENT_TEXT);
        fresh.setOnClickListener(new FreshChatClickListener(this));
        bar.addView(fresh);
        ImageButton more = Ui.iconButton(ctx, R.drawable.ms_more_vert, "Mais", Ui.ACCENT_TEXT);
        more.setOnClickListener(new PanelMoreClickListener(this));
        bar.addView(more);
        ImageButton minimize = Ui.iconButton(ctx, R.drawable.ms_expand_more, "Recolher", Ui.ACCENT_TEXT);
        minimize.setOnClickListener(new MinimizeClickListener(this));
        bar.addView(minimize);
        panel.addView(bar, Ui.full());

        overflow = Ui.row(ctx);
        overflow.setGravity(Gravity.END);
        overflow.setVisibility(View.GONE);
        ImageButton full = Ui.iconButton(ctx, R.drawable.ms_open_in_full, "Abrir no app", Ui.TEXT);
        full.setOnClickListener(new OpenInAppClickListener(this));
        overflow.addView(full);
        speaker = Ui.iconButton(ctx, R.drawable.ms_volume_off, "Ler respostas", Ui.TEXT);
        speaker.setOnClickListener(new SpeakerClickListener(this));
        overflow.addView(speaker);
        ImageButton copy = Ui.iconButton(ctx, R.drawable.ms_content_copy, "Copiar resposta", Ui.TEXT);
        copy.setOnClickListener(new CopyReplyClickListener(this));
        overflow.addView(copy);
        ImageButton settings = Ui.iconButton(ctx, R.drawable.ms_tune, "Ajustes", Ui.TEXT);
        settings.setOnClickListener(new SettingsClickListener(this));
        overflow.addView(settings);
        ImageButton away = Ui.iconButton(ctx, R.drawable.ic_dismiss, "Dispensar", Ui.ERR);
        away.setOnClickListener(new DismissClickListener(this));
        overflow.addView(away);
        panel.addView(overflow, Ui.full());

        scroll = new ScrollView(ctx);
        body = Ui.column(ctx);
        body.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 4), Ui.dp(ctx, 8), Ui.dp(ctx, 8));
        scroll.addView(body, Ui.full());
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        statusRow = Ui.row(ctx);
        statusRow.setPadding(Ui.dp(ctx, 10), 0, Ui.dp(ctx, 10), Ui.dp(ctx, 2));
        spinner = new RingView(ctx);
        status = ChatViews.statusLine(ctx, statusRow, spinner, true);
        panel.addView(statusRow, Ui.full());
        cards = Ui.column(ctx);
        cards.setPadding(Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8), 0);
        panel.addView(cards, Ui.full());

        voiceBar = ChatViews.voiceBar(ctx);
        panel.addView(voiceBar, Ui.full());

        composer = Ui.row(ctx);
        paste = Ui.iconButton(ctx, R.drawable.ms_content_paste, "Colar", Ui.MUTED);
        paste.setOnClickListener(new PasteClickListener(this));
        composer.addView(paste);
        input = ChatViews.input(ctx, true);
        input.setOnTouchListener(new FieldTouchListener(this));
        input.setOnFocusChangeListener(new InputFocusListener(this));
        composer.addView(input, Ui.weight1());
        hideKeyboard = Ui.iconButton(ctx, R.drawable.ms_keyboard_hide, "Fechar teclado", Ui.MUTED);
        hideKeyboard.setOnClickListener(new HideKeyboardClickListener(this));
        hideKeyboard.setVisibility(View.GONE);
        composer.addView(hideKeyboard);
        ImageButton mic = Ui.iconButton(ctx, R.drawable.ms_mic, "Falar", Ui.MUTED);
        mic.setOnClickListener(new MicClickListener(this));
        composer.addView(mic);
        sendButton = Ui.iconButton(ctx, R.drawable.ms_arrow_upward, "Enviar", Ui.ACCENT_TEXT);
        sendButton.setOnClickListener(new SendClickListener(this));
        composer.addView(sendButton);
        panel.addView(composer, Ui.full());

        panelParams = overlay(Math.min(screenW() - Ui.dp(ctx, 16), Ui.dp(ctx, 440)), panelHeight(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        panelParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        panelParams.y = Ui.dp(ctx, 8);
        panel.getViewTreeObserver().addOnWindowFocusChangeListener(new PanelFocusListener(this));
        clipboard = ctx.getSystemService(ClipboardManager.class);
        clipListener = new ClipChangedListener(this);
        clipboard.addPrimaryClipChangedListener(clipListener);
        followKeyboard();
    }

    private int panelHeight() {
        return Math.min(Ui.dp(ctx, 560), screenH() - keyboard - Ui.dp(ctx, 64));
    }

    // Header.

    void onBackClick(View v) { onBack(); }

    /** In a chat: a new chat with the same agent. The list has no such button: its new chats are per agent. */
    void onFreshChatClick(View v) {
        open(hub.create(session.agent));
    }

    void onPanelMoreClick(View v) {
        overflow.setVisibility(overflow.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    void onMinimizeClick(View v) { collapse(); }

    // Overflow.

    void onOpenInAppClick(View v) { openInApp(); }

    /** Reading replies aloud also keeps a spoken conversation going, as in ChatActivity. */
    void onSpeakerClick(View v) {
        speakReplies = !speakReplies;
        ChatViews.showSpeaker(ctx, speaker, speakReplies);
    }

    /** Copies the chat's last reply, to paste it into the app below. */
    void onCopyReplyClick(View v) {
        for (int i = session == null ? -1 : session.messages.size() - 1; i >= 0; i--) {
            Sessions.Message m = session.messages.get(i);
            if ("assistant".equals(m.role) && !m.text.isEmpty()) {
                onCopyLongClick(m.text, v);
                return;
            }
        }
        toast("Nenhuma resposta para copiar.");
    }

    void onDismissClick(View v) { dismissToNotification(); }

    /** Ajustes, where the voice, the default models and the agents' sign-ins live. */
    void onSettingsClick(View v) {
        collapse();
        ctx.startActivity(new Intent(ctx, SetupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // Composer.

    void onSendClick(View v) {
        if (session.running) hub.stop(session);
        else sendNow();
    }

    void onMicClick(View v) { toggleMic(); }

    void refreshSendButton(ImageButton b) { ChatViews.showSend(b, session != null && session.running); }

    /** The window takes no keys until the composer is touched, so the app below keeps its keyboard. */
    boolean onFieldTouch(View v, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) setFocusable(true);
        return false;
    }

    void onInputFocusChange(View v, boolean hasFocus) {
        if (hasFocus) ctx.getSystemService(InputMethodManager.class).showSoftInput(input, 0);
    }

    /** Focus comes with a touch on the composer and goes with a touch on another window. */
    void onPanelFocusChange(boolean hasFocus) {
        if (hasFocus) panel.post(new UpdatePasteRunnable(this));
        else setFocusable(false);
    }

    void onClipChanged() { paste.post(new UpdatePasteRunnable(this)); }

    /** Paste shows while the clipboard holds text (readable while the panel has focus). */
    void updatePaste() {
        paste.setVisibility(clipText().isEmpty() ? View.GONE : View.VISIBLE);
    }

    private String clipText() {
        ClipData clip = clipboard.getPrimaryClip();
        CharSequence t = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(ctx);
        return t == null ? "" : t.toString();
    }

    void onPasteClick(View v) {
        String t = clipText();
        int at = Math.max(0, input.getSelectionStart());
        input.getText().insert(at, t);
    }

    void onHideKeyboardClick(View v) { hideKeyboard(); }

    private void hideKeyboard() {
        if (input.hasFocus()) input.clearFocus();
        ctx.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(input.getWindowToken(), 0);
        setFocusable(false);
    }

    private void setFocusable(boolean on) {
        int f = panelParams.flags;
        panelParams.flags = on ? f & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                : f | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (f != panelParams.flags && up(panel)) wm.updateViewLayout(panel, panelParams);
    }

    /** Keeps the panel above the keyboard: overlay windows are not resized for it. */
    private void followKeyboard() {
        panel.setOnApplyWindowInsetsListener(new KeyboardInsetsListener(this));
    }

    WindowInsets onKeyboardInsets(View v, WindowInsets insets) {
        int ime = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? insets.getInsets(WindowInsets.Type.ime()).bottom
                : insets.getSystemWindowInsetBottom();
        if (ime != keyboard) {
            keyboard = ime;
            v.post(new FitKeyboardRunnable(this));
        }
        // The panel places itself; its views take no system bar padding.
        return insets.consumeSystemWindowInsets();
    }

    void fitKeyboard() {
        hideKeyboard.setVisibility(keyboard > 0 ? View.VISIBLE : View.GONE);
        panelParams.y = Ui.dp(ctx, 8) + keyboard;
        panelParams.height = panelHeight();
        if (up(panel)) wm.updateViewLayout(panel, panelParams);
    }

    private void sendNow() {
        String text = input.getText().toString();
        if (text.trim().isEmpty()) return;
        String error = hub.send(session, text, null);
        if (error != null) toast(error);
        else input.setText("");
    }

    private void scrollToEnd() { scroll.post(new PanelScrollRunnable(this)); }

    void fullScrollDown() { scroll.fullScroll(View.FOCUS_DOWN); }

    // ── What the panel shows ────────────────────────────────────────────

    private void open(Sessions.Session s) {
        session = s;
        picking = false;
        shownCard = null;
        hub.select(s);
        render();
    }

    /** Everything from the chats' state; called on every change of the chat shown (or of any, in the list). */
    private void render() {
        headerBox.removeAllViews();
        body.removeAllViews();
        boolean chat = session != null && !picking;
        composer.setVisibility(chat ? View.VISIBLE : View.GONE);
        statusRow.setVisibility(chat && session.running ? View.VISIBLE : View.GONE);
        cards.setVisibility(chat ? View.VISIBLE : View.GONE);
        fresh.setVisibility(session != null ? View.VISIBLE : View.GONE);
        if (session == null) {
            headerBox.addView(Ui.title(ctx, "Chats", 17));
            renderList();
            return;
        }
        headerBox.addView(chatRow(session, true), Ui.full());
        if (picking) {
            renderModelPicker(session);
            return;
        }
        for (Sessions.Message m : session.messages) addMessage(m);
        ChatViews.showStatus(spinner, status, session);
        sendButton.post(new SendButtonRunnable(this, sendButton));
        renderCards();
        if (wasRunning && !session.running && speakReplies && ChatViews.speakLast(ctx, session)) scheduleVoiceResume();
        wasRunning = session.running;
        scrollToEnd();
    }

    private void renderList() {
        body.addView(Ui.sectionLabel(ctx, "NOVO CHAT"));
        LinearLayout agents = Ui.row(ctx);
        Sessions.Session last = hub.selected();
        for (String agent : AGENTS) {
            boolean selected = last != null && last.agent.equals(agent);
            TextView chip = ChatViews.chip(ctx, Account.nameOf(agent), selected);
            chip.setOnClickListener(new NewChatClickListener(this, selected, Account.of(agent)));
            agents.addView(chip, ChatViews.chipParams(ctx));
        }
        body.addView(agents, Ui.full());
        List<Sessions.Session> all = hub.sessions();
        body.addView(Ui.sectionLabel(ctx, "CHATS"));
        if (all.isEmpty()) body.addView(Ui.text(ctx, "Nenhum chat ainda.", 14, Ui.MUTED));
        for (Sessions.Session s : all) body.addView(chatRow(s, false), Ui.full());
    }

    /**
     * A new chat with the account's agent. The chip of the agent last used reopens its chat while
     * that one is still empty, rather than piling up empty chats.
     */
    void onNewChatClick(boolean selected, Account account, View v) {
        Sessions.Session last = hub.selected();
        open(selected && last != null && last.messages.isEmpty() ? last : hub.create(account.agent));
    }

    /** One chat: its title, agent and model, working or when. As the header of the open chat a tap goes back to the list. */
    private LinearLayout chatRow(Sessions.Session s, boolean header) {
        LinearLayout row = Ui.row(ctx);
        row.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 8), Ui.dp(ctx, 6), Ui.dp(ctx, 8));
        row.setBackgroundResource(Ui.ripple(ctx, false));
        LinearLayout texts = Ui.column(ctx);
        texts.addView(Ui.single(Ui.title(ctx, s.title, header ? 16 : 15)));
        TextView sub = Ui.single(Ui.text(ctx, Account.nameOf(s.agent) + " · "
                + (header ? ChatViews.modelName(s) + " ▾" : s.running ? "trabalhando…" : MainActivity.ago(s.updatedAt)), 12,
                header ? Ui.ACCENT_TEXT : Ui.MUTED));
        texts.addView(sub);
        row.addView(texts, Ui.weight1());
        if (header) {
            row.setOnClickListener(new HeaderClickListener(this));
            sub.setOnClickListener(new ModelLineClickListener(this, s));
        } else {
            RingView r = new RingView(ctx);
            r.setSpinning(s.running);
            row.addView(r, new LinearLayout.LayoutParams(Ui.dp(ctx, 18), Ui.dp(ctx, 18)));
            row.setOnClickListener(new ChatRowClickListener(this, s));
            row.setOnLongClickListener(new ChatRowLongClickListener(this, row, s));
        }
        return row;
    }

    void onChatRowClick(Sessions.Session s, View v) { open(s); }

    /** A long press opens the chat in full, in ChatActivity. */
    boolean onChatRowLongClick(LinearLayout row, Sessions.Session s, View v) {
        row.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        session = s;
        openInApp();
        return true;
    }

    void onHeaderClick(View v) { onBack(); }

    void onModelLineClick(Sessions.Session s, View v) {
        picking = true;
        render();
    }

    /** The chat's own model: other chats' models of the same agent, then the agent's list. */
    private void renderModelPicker(Sessions.Session s) {
        ChatViews.modelHeading(ctx, body, true);
        Ui.Pick pick = new PanelModelPick(this, s);
        LinearLayout chips = Ui.row(ctx);
        for (String m : hub.recentModels(s)) {
            TextView chip = ChatViews.chip(ctx, Models.displayId(s.agent, m), false);
            chip.setOnClickListener(v -> pick.onPick(m));
            chips.addView(chip, Ui.wrap());
        }
        body.addView(chips, Ui.full());
        fillModels(s);
    }

    void pickModel(Sessions.Session s, String model) {
        picking = false;
        hub.setModel(s, model);
    }

    private void fillModels(Sessions.Session s) {
        // The chat is captured now, so the pick lands on the chat the list was opened for.
        for (String[] model : Models.freeForBackend(s.agent))
            body.addView(ChatViews.modelRow(ctx, s, model, new ModelRowClickListener(this, model, s)), Ui.full());
    }

    void onModelRowClick(String[] model, Sessions.Session s, View v) {
        pickModel(s, model[0]);
    }

    private void addMessage(Sessions.Message m) {
        ChatViews.addMessage(ctx, body, m, m.steps.isEmpty() ? null : new StepLog(m).view,
                new CopyLongClickListener(this, m.text), true);
    }

    boolean onCopyLongClick(String text, View v) { return ChatViews.copy(ctx, text); }

    /** A turn's steps, as in ChatActivity. */
    final class StepLog extends ChatViews.Steps {
        StepLog(Sessions.Message message) {
            super(ctx, message, openLogs);
            header.setOnClickListener(new StepLogClickListener(this));
        }

        void onLogClick(View v) { toggle(); }
    }

    // ── Cards the phone tools raise ─────────────────────────────────────

    /** Rebuilt only when the card changes, so a change being typed survives streamed output. */
    private void renderCards() {
        String card = ChatViews.cardKey(session);
        if (card != null && card.equals(shownCard)) return;
        shownCard = card;
        changeField = null;
        cards.removeAllViews();
        if (card != null) showCard();
    }

    /** An approval (approve, refuse, ask for a change) or a question (its options, answer, skip). */
    private void showCard() {
        boolean approval = "approval".equals(session.cardKind);
        LinearLayout card = ChatViews.card(ctx, cards, session, true);
        LinearLayout buttons = Ui.column(ctx);
        String[] keys = approval ? new String[]{"yes", "no"} : session.cardOptions == null ? new String[0] : session.cardOptions;
        for (String k : keys) {
            Button b = Ui.button(ctx, "yes".equals(k) && approval ? "Aprovar" : "no".equals(k) && approval ? "Recusar" : k, approval && "yes".equals(k));
            b.setOnClickListener(new CardAnswerClickListener(this, k));
            buttons.addView(b, Ui.full());
        }
        Button change = Ui.button(ctx, approval ? "Pedir mudança" : "Responder", !approval);
        change.setOnClickListener(new ChangeClickListener(this));
        buttons.addView(change, Ui.full());
        if (!approval) {
            Button skip = Ui.button(ctx, "Pular", false);
            skip.setOnClickListener(new CardAnswerClickListener(this, ""));
            buttons.addView(skip, Ui.full());
        }
        card.addView(buttons, Ui.full());
    }

    /** The answer goes to the tool that raised the card; McpServer records an approved plan. */
    void onCardAnswerClick(String k, View v) {
        hub.answer(session, k);
    }

    /** The change (or written answer) button: first it opens a field, then it sends what was typed. */
    void onChangeClick(View v) {
        if (changeField == null) startChange((Button) v);
        else {
            String text = changeField.getText().toString().trim();
            if (text.isEmpty()) return;
            hideKeyboard();
            hub.answer(session, ChatViews.typedAnswer("approval".equals(session.cardKind), text));
        }
    }

    private void startChange(Button send) {
        changeField = ChatViews.answerField(ctx, "approval".equals(session.cardKind));
        changeField.setOnTouchListener(new FieldTouchListener(this));
        LinearLayout buttons = (LinearLayout) send.getParent();
        buttons.addView(changeField, buttons.indexOfChild(send), Ui.full());
        send.setText("Enviar");
        changeField.post(new FocusChangeFieldRunnable(this));
    }

    void focusChangeField() {
        if (changeField == null) return;
        setFocusable(true);
        changeField.requestFocus();
        ctx.getSystemService(InputMethodManager.class).showSoftInput(changeField, 0);
    }

    // ── Voice ───────────────────────────────────────────────────────────

    /** The mic: stops and sends what was heard, or listens for a message to the chat in view. */
    void toggleMic() {
        if (Voice.listening()) {
            Voice.finishListening();
            return;
        }
        expand();
        if (session == null) {
            List<Sessions.Session> all = hub.sessions();
            if (all.isEmpty()) {
                toast("Comece um chat para falar com um agente.");
                return;
            }
            open(all.get(0));
        }
        listen(false);
    }

    /** A spoken note, kept among the memories the agents read. */
    void dictateNote() {
        expand();
        listen(true);
    }

    private void listen(boolean note) {
        noteMode = note;
        ChatViews.listen(ctx, voiceBar, note ? "Dite a nota…" : "Ouvindo…", voice);
    }

    private void saveNote(String text) {
        String t = text.trim();
        String first = t.split("\n")[0];
        String title = first.length() > 60 ? first.substring(0, 59) + "…" : first;
        new Thread(() -> {
            String result;
            try {
                MemoryStore.save(ctx, "", title, t);
                result = "Nota salva nas memórias.";
            } catch (Exception e) {
                result = "Não foi possível salvar a nota: " + e.getMessage();
            }
            String r = result;
            main.post(() -> toast(r));
        }).start();
    }

    private void scheduleVoiceResume() {
        input.postDelayed(new PanelVoiceResumeRunnable(this), 400);
    }

    /** Waits for the reply to finish playing, then listens again; collapsing or muting ends the loop. */
    void resumeVoice() {
        if (!speakReplies || !up(panel)) return;
        if (Voice.isSpeaking()) scheduleVoiceResume();
        else if (!Voice.listening()) listen(false);
    }

    // ── Dismissed to a notification ─────────────────────────────────────

    /**
     * Hides the bubble until its notification is tapped. Without notifications it would be lost
     * until the service restarts, so it stays.
     */
    void dismissToNotification() {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (!nm.areNotificationsEnabled()) {
            toast("Permita as notificações do HASi para dispensar a bolha.");
            return;
        }
        menu.close(false);
        if (up(panel)) hideKeyboard();
        if (!dismissed) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Bolha do HASi", NotificationManager.IMPORTANCE_LOW));
            Intent again = new Intent(BACK).setPackage(ctx.getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(ctx, NOTIFICATION, again,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx.registerReceiver(back, new IntentFilter(BACK), Context.RECEIVER_NOT_EXPORTED);
            else ctx.registerReceiver(back, new IntentFilter(BACK));
            nm.notify(NOTIFICATION, new Notification.Builder(ctx, CHANNEL)
                    .setSmallIcon(R.drawable.ic_launcher_monochrome)
                    .setContentTitle("HASi dispensado")
                    .setContentText("Toque para trazer a bolha de volta.")
                    .setContentIntent(pi)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        }
        dismissed = true;
        View toanim = up(panel) ? panel : bubble;
        toanim.animate().scaleX(0.3f).scaleY(0.3f).alpha(0).setDuration(180)
                .withEndAction(new DismissEndRunnable(this, toanim)).start();
        // An end action does not run when the animation is cancelled (a detach); this still clears.
        main.postDelayed(new DismissCleanupRunnable(this), 400);
    }

    void onDismissAnimationEnd(View toanim) {
        unshrink(toanim);
        removeIfDismissed();
    }

    void removeIfDismissed() {
        if (dismissed) removeWindows();
    }

    /** The notification was tapped: the bubble comes back where it was. */
    void restoreFromNotification() {
        if (!undismiss()) return;
        for (View w : new View[]{bubble, panel})
            if (w != null) {
                w.animate().cancel();
                unshrink(w);
            }
        show();
    }

    /** Drops the notification of a dismissed bubble; whether it was dismissed. */
    private boolean undismiss() {
        if (!dismissed) return false;
        dismissed = false;
        ctx.unregisterReceiver(back);
        ctx.getSystemService(NotificationManager.class).cancel(NOTIFICATION);
        return true;
    }

    /** Undoes the dismissing animation. */
    private static void unshrink(View w) {
        w.setScaleX(1);
        w.setScaleY(1);
        w.setAlpha(1);
    }

    private void toast(String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
    }
}

/*
 * Builds a dark terminal screen: a header, a strip of session tabs, the TermView, a hidden
 * "session ended" bar and a scrollable row of extra keys. If the local Linux is not installed,
 * onCreate sends the user to setup and closes. Otherwise it starts a session (running the "run"
 * intent extra when present) or reattaches to TermSession.current. show() is the one place that
 * switches sessions: it updates the session field and TermSession.current, puts a fresh Watch
 * listener on every session in the shared static TermSession.all, attaches the view and redraws
 * the tabs. The microphone server runs between onResume and onPause.
 */
package app.hasi.assistant;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** An interactive terminal, running inside the app's own Alpine Linux.
 *  Multiple sessions can be live at once and are switchable from the tab
 *  strip; any session keeps running until it exits or is explicitly closed,
 *  independent of this screen's lifecycle. */
public class TerminalActivity extends Screen implements TermView.Callbacks {

    private TermView term;
    /**
     * ctrlKey and altKey are assigned inside extraKeys(); paintToggle checks for null so that a
     * repaint before then does nothing.
     */
    private TextView titleView, subView, endedText, ctrlKey, altKey;
    private View statusDot;
    private HorizontalScrollView tabScroll;
    private LinearLayout tabs, ended;
    private TermSession session; // the one currently shown in the view

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // With adjustResize the window shrinks when the soft keyboard opens, so the weighted
        // TermView gets shorter instead of having its bottom rows and the extra keys covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The terminal is dark in any app theme — it shows a shell.
        TermColors.apply(Ui.DARK, Ui.ACCENT);
        int bg = TermColors.DEFAULT_BG, fg = TermColors.DEFAULT_FG;
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);
        // The keep-screen-on preference is applied here once; after that, only the menu toggle
        // adds or clears the flag.
        if (Prefs.termAwake(this)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(bg);
        root.setFitsSystemWindows(true);

        // Header
        LinearLayout head = Ui.row(this);
        head.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), 0);
        ImageButton back = Ui.iconButton(this, R.drawable.ms_arrow_back, "Voltar", fg);
        back.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        back.setOnClickListener(v -> finish());
        head.addView(back);

        LinearLayout titles = Ui.column(this);
        titles.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        titleView = Ui.single(Ui.title(this, "Terminal", 16));
        titleView.setTextColor(fg);
        titles.addView(titleView);
        LinearLayout sub = Ui.row(this);
        statusDot = Ui.dot(this, Ui.OK, 7);
        sub.addView(statusDot);
        subView = Ui.single(Ui.monoText(this, "hasi linux · alpine", 12,
                Theme.withAlpha(fg, 153)));
        subView.setPadding(Ui.dp(this, 6), 0, 0, 0);
        sub.addView(subView);
        titles.addView(sub);
        head.addView(titles, Ui.weight1());

        ImageButton kb = Ui.iconButton(this, R.drawable.ms_keyboard_hide, "Hide keyboard", fg);
        kb.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        kb.setOnClickListener(v -> term.hideKeyboard());
        head.addView(kb);

        ImageButton menu = Ui.iconButton(this, R.drawable.ms_more_vert, "Menu", fg);
        menu.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        menu.setOnClickListener(v -> menu());
        head.addView(menu);
        root.addView(head, Ui.full());

        // Tab strip
        tabScroll = new HorizontalScrollView(this);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabs = Ui.row(this);
        tabs.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 8));
        tabScroll.addView(tabs);
        root.addView(tabScroll, Ui.full());

        View rule = new View(this);
        rule.setBackgroundColor(Theme.withAlpha(fg, 20));
        root.addView(rule, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 1)));

        term = new TermView(this);
        // A height of 0 with weight 1 gives the terminal all the vertical space the header, tabs,
        // ended bar and key row leave free.
        root.addView(term, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // "session ended" bar
        ended = Ui.row(this);
        ended.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        ended.setBackgroundColor(Theme.withAlpha(fg, 15));
        endedText = Ui.text(this, "Sessão encerrada", 14, fg);
        ended.addView(endedText, Ui.weight1());
        Button close = Ui.button(this, "Fechar", false);
        // Reads the session field when clicked, so it closes whichever session is shown at that
        // moment.
        close.setOnClickListener(v -> closeSession(session));
        ended.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 38)));
        Button restart = Ui.button(this, "Reiniciar", true);
        restart.setOnClickListener(v -> {
            // Captured first because newSession() goes through show(), which replaces the session
            // field with the new session.
            TermSession finished = session;
            newSession();
            // Close the dead one only once its replacement is up.
            if (finished != null) { finished.finish(); renderTabs(); }
        });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 38));
        rp.leftMargin = Ui.dp(this, 8);
        ended.addView(restart, rp);
        // Stays hidden until showEnded() reveals it for an exited session; show() hides it again
        // for a live one.
        ended.setVisibility(View.GONE);
        root.addView(ended, Ui.full());

        root.addView(extraKeys(), Ui.full());
        setContentView(root);

        // The check comes after setContentView, so the screen briefly has its layout before
        // finish() closes it and the early return skips session setup.
        if (!Linux.installed(this)) {
            Toast.makeText(this, "Instale primeiro o Claude Code, o Codex ou o OpenCode "
                    + "nos Ajustes: isso prepara o Linux do HASi.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, SetupActivity.class));
            finish();
            return;
        }

        String run = getIntent().getStringExtra("run");
        TermSession existing = TermSession.current;
        // New sessions are posted so they start after the first layout pass, when term has a real
        // size for gridFor; reattaching needs no size, so it runs directly.
        if (run != null) {
            term.post(() -> newSession(run));       // fires initialCommand
        } else if (existing == null) {
            term.post(this::newSession);
        } else {
            show(existing);                         // reattach to a live one
        }
    }

    // ── Sessions ────────────────────────────────────────────────────────

    private void newSession() { newSession(null); }

    private void newSession(String initialCommand) {
        // Before layout the view reports 0, so the full display width and half the display height
        // are used instead; a 1080×2400 display gives gridFor(1080, 1200).
        int[] g = term.gridFor(
                term.getWidth() > 0 ? term.getWidth() : getResources().getDisplayMetrics().widthPixels,
                term.getHeight() > 0 ? term.getHeight() : getResources().getDisplayMetrics().heightPixels / 2);
        TermSession s;
        try {
            // If start throws, the error is shown in a toast and the return leaves the shown
            // session and the view as they were.
            s = TermSession.start(this, g[0], g[1], initialCommand);
        } catch (Exception e) {
            Toast.makeText(this, "Não foi possível iniciar o terminal: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            return;
        }
        show(s);
        term.showKeyboard();
    }

    private void show(TermSession s) {
        session = s;
        TermSession.current = s;
        // Every session gets a new Watch, the shown one included, which reconnects listeners that
        // onDestroy cleared and covers sessions created since; each Watch checks the session field
        // when a callback arrives.
        for (TermSession other : TermSession.all) other.setListener(new Watch(other));
        // Drop any in-progress selection: its rows are of the *previous*
        // transcript, so carrying it across sessions would copy the wrong text.
        term.clearSelection();
        // Attached only after the selection is cleared, so the new transcript never sees the old
        // selection.
        term.attach(s, this);
        titleView.setText(s.label());
        if (s.exited) showEnded();
        else { ended.setVisibility(View.GONE); statusDot.setBackground(Ui.oval(Ui.OK)); }
        renderTabs();
    }

    private void showEnded() {
        statusDot.setBackground(Ui.oval(Ui.MUTED));
        // The exit code is added only when it is nonzero: code 127 gives "Sessão encerrada ·
        // código 127", code 0 gives the plain text.
        endedText.setText("Sessão encerrada" + (session != null && session.exitCode != 0
                ? " · código " + session.exitCode : ""));
        ended.setVisibility(View.VISIBLE);
        term.invalidate();
    }

    /**
     * Null is ignored. After finish(), the activity closes if TermSession.all is empty; otherwise
     * the last session in that list is shown.
     */
    private void closeSession(TermSession s) {
        if (s == null) return;
        s.finish();
        if (TermSession.all.isEmpty()) finish();
        else show(TermSession.all.get(TermSession.all.size() - 1));
    }

    /**
     * Rebuilds every tab from scratch, so it can be called after any title change, exit, switch or
     * close without tracking earlier views.
     */
    private void renderTabs() {
        tabs.removeAllViews();
        int fg = TermColors.DEFAULT_FG;
        for (TermSession s : TermSession.all) {
            boolean active = s == session;
            LinearLayout tab = Ui.row(this);
            tab.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
            tab.setBackground(Ui.rounded(this,
                    active ? Theme.withAlpha(TermColors.CURSOR, 51) : Theme.withAlpha(fg, 15), 10));
            // Only running sessions get a dot (cursor colour when active); exited ones have no dot
            // and a label dimmed to alpha 102 of 255.
            if (!s.exited) {
                View dot = Ui.dot(this, active ? TermColors.CURSOR : Ui.OK, 6);
                // Changes the layout params already set on the dot, which addView(dot) keeps
                // because it passes no params of its own.
                LinearLayout.LayoutParams dp = (LinearLayout.LayoutParams) dot.getLayoutParams();
                dp.rightMargin = Ui.dp(this, 7);
                tab.addView(dot);
            }
            TextView label = Ui.single(Ui.monoText(this, s.label(), 12,
                    s.exited ? Theme.withAlpha(fg, 102) : fg));
            label.setMaxWidth(Ui.dp(this, 150));
            if (active) label.setTypeface(Ui.mono(this, 600));
            tab.addView(label);
            // A tap on the tab already shown does nothing.
            tab.setOnClickListener(v -> { if (s != session) show(s); });
            // Long-pressing a tab asks before closing it.
            tab.setOnLongClickListener(v -> {
                // Exited sessions pass a null message, so only a session that is still running
                // gets the warning that closing it stops everything it started.
                Ui.confirmSheet(this, "Fechar " + s.label() + "?",
                        s.exited ? null : "Ainda está rodando. Fechá-la a para, junto com tudo o "
                                + "que ela iniciou.", "Fechar", true, () -> closeSession(s));
                return true;
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 32));
            lp.rightMargin = Ui.dp(this, 6);
            tabs.addView(tab, lp);
        }
        // The add button is appended after all tabs, so child indices 0..n-1 follow the order of
        // TermSession.all, which the scroll below depends on.
        ImageButton add = Ui.iconButton(this, R.drawable.ms_add, "New session", fg);
        add.setBackground(Ui.rounded(this, Theme.withAlpha(fg, 15), 10));
        tabs.addView(add, new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 32)));
        add.setOnClickListener(v -> newSession());

        // Keep the active tab in view.
        tabScroll.post(() -> {
            // Posted so the new children are laid out and getLeft() is valid. indexOf returns -1
            // for a session missing from the list, which clamps to the first tab; the scroll
            // leaves 24dp before the tab's left edge and never goes below 0.
            View active = tabs.getChildAt(Math.max(0, TermSession.all.indexOf(session)));
            if (active != null) tabScroll.smoothScrollTo(Math.max(0, active.getLeft() - Ui.dp(this, 24)), 0);
        });
        // With three sessions the subtitle reads "3 sessões · hasi linux"; with one it shows the
        // fixed Alpine text.
        subView.setText(TermSession.all.size() > 1
                ? TermSession.all.size() + " sessões · hasi linux" : "hasi linux · alpine");
    }

    // ── Lifecycle ───────────────────────────────────────────────────────

    @Override protected void onResume() {
        super.onResume();
        // Focus, and with it keyboard input, is requested only for a live session.
        if (session != null && !session.exited) term.requestFocus();
        // The mic server runs while the terminal is on screen, and stops when it isn't.
        MicServer.start(this, new MicServer.Host() {
            public void needMicPermission() {
                // Host callbacks go through runOnUiThread so that the permission request and view
                // changes run on the main thread whatever thread calls them; 7 is the request
                // code.
                runOnUiThread(() -> requestPermissions(
                        new String[]{android.Manifest.permission.RECORD_AUDIO}, 7));
            }
            public void onListening(boolean listening) {
                runOnUiThread(() -> {
                    // When listening stops, the subtitle and dot go back to what renderTabs and
                    // show/showEnded would set: muted for an exited session, OK otherwise.
                    subView.setText(listening ? "ouvindo · microfone ligado"
                            : (TermSession.all.size() > 1
                                ? TermSession.all.size() + " sessões · hasi linux" : "hasi linux · alpine"));
                    statusDot.setBackground(Ui.oval(listening ? Ui.ERR
                            : (session != null && session.exited ? Ui.MUTED : Ui.OK)));
                });
            }
        });
    }

    @Override protected void onPause() {
        // Stops the server before the superclass pause, so it never runs while the screen is
        // off-screen.
        MicServer.stop();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Sessions outlive this screen; just stop pushing updates to a dead view.
        for (TermSession s : TermSession.all) s.setListener(null);
        super.onDestroy();
    }

    @Override public void onLongPress() { menu(); }

    @Override public void onPaste() { paste(); }

    // ── Sticky modifiers ────────────────────────────────────────────────

    @Override public void onModifiersUsed() {
        paintToggle(ctrlKey, false);
        paintToggle(altKey, false);
    }

    private View extraKeys() {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setBackgroundColor(Theme.withAlpha(TermColors.DEFAULT_FG, 10));
        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));

        // esc sends the escape character 0x1B and tab sends a horizontal tab, both written
        // directly with send().
        addKey(row, "esc", v -> term.send("\u001B"));
        addKey(row, "tab", v -> term.send("\t"));
        // The toggles only flip TermView's ctrl and alt flags; the flags stay set until a key uses
        // them, then they are cleared.
        ctrlKey = addKey(row, "ctrl", v -> { term.ctrl = !term.ctrl; paintToggle(ctrlKey, term.ctrl); });
        altKey  = addKey(row, "alt", v -> { term.alt = !term.alt; paintToggle(altKey, term.alt); });
        // Each pair holds a key code for sendKey and a Unicode arrow code point used only as the
        // key's label.
        int[][] special = {
                {KeyEvent.KEYCODE_DPAD_LEFT,  0x2190},
                {KeyEvent.KEYCODE_DPAD_DOWN,  0x2193},
                {KeyEvent.KEYCODE_DPAD_UP,    0x2191},
                {KeyEvent.KEYCODE_DPAD_RIGHT, 0x2192},
        };
        for (int[] k : special)
            addKey(row, String.valueOf((char) k[1]), v -> sendKey(k[0]));
        addKey(row, "home", v -> sendKey(KeyEvent.KEYCODE_MOVE_HOME));
        addKey(row, "end", v -> sendKey(KeyEvent.KEYCODE_MOVE_END));
        addKey(row, "pgup", v -> sendKey(KeyEvent.KEYCODE_PAGE_UP));
        addKey(row, "pgdn", v -> sendKey(KeyEvent.KEYCODE_PAGE_DOWN));
        // Shell symbols that are painful to type on a phone keyboard.
        for (String s : new String[]{"|", "/", "-", "~", "_", ":"})
            addKey(row, s, v -> term.type(s));
        // Paste has its own key.
        TextView paste = addKey(row, "", v -> paste());
        paste.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ms_content_paste, 0, 0, 0);
        paste.setCompoundDrawableTintList(ColorStateList.valueOf(TermColors.DEFAULT_FG));
        paste.setContentDescription("Colar");

        scroll.addView(row);
        return scroll;
    }

    private void sendKey(int code) {
        // A null sequence sends nothing. Modifiers are used up either way: with ctrl on, a tap on
        // ← asks for the ctrl variant, then both flags are reset and the toggles repainted.
        String seq = term.keySequence(code, false, term.alt, term.ctrl);
        if (seq != null) term.send(seq);
        if (term.ctrl || term.alt) { term.alt = false; term.ctrl = false; onModifiersUsed(); }
    }

    private TextView addKey(LinearLayout row, String label, View.OnClickListener click) {
        TextView k = Ui.monoText(this, label, 13, TermColors.DEFAULT_FG);
        k.setGravity(Gravity.CENTER);
        k.setMinWidth(Ui.dp(this, 40));
        k.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        k.setBackground(Ui.rounded(this, Theme.withAlpha(TermColors.DEFAULT_FG, 20), 10));
        k.setForeground(getDrawable(Ui.ripple(this, false)));
        // A haptic tap fires before each key's action. Keys are 38dp high and at least 40dp wide,
        // 6dp apart.
        k.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); click.onClick(v); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 38));
        lp.rightMargin = Ui.dp(this, 6);
        row.addView(k, lp);
        return k;
    }

    private void paintToggle(TextView k, boolean on) {
        if (k == null) return;
        // On: cursor-coloured background, ON_ACCENT text, weight 600. Off: fg at alpha 20 with
        // regular weight 400, the same as addKey's default look.
        k.setBackground(Ui.rounded(this, on ? TermColors.CURSOR
                : Theme.withAlpha(TermColors.DEFAULT_FG, 20), 10));
        k.setTextColor(on ? Ui.ON_ACCENT : TermColors.DEFAULT_FG);
        k.setTypeface(Ui.mono(this, on ? 600 : 400));
    }

    // ── Paste ───────────────────────────────────────────────────────────

    private void paste() {
        // Only the first clip item is used, turned into text; nothing is sent when there is no
        // session or the session has exited.
        ClipData clip = getSystemService(ClipboardManager.class).getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return;
        CharSequence text = clip.getItemAt(0).coerceToText(this);
        if (text == null || session == null || session.exited) return;
        // Pasting is composing: if the user's scrolled into history, snap back
        // to the prompt first, or they'd paste against text they can't see.
        term.scrollToBottom();
        session.paste(text.toString());
    }

    // ── Menu ────────────────────────────────────────────────────────────

    private void menu() {
        LinearLayout body = Ui.column(this);
        TextView t = Ui.title(this, "Terminal", 18);
        t.setPadding(0, 0, 0, Ui.dp(this, 6));
        body.addView(t);
        // A one-element array lets each row's lambda reach the dialog, which is only assigned
        // after all rows are built.
        final Dialog[] d = new Dialog[1];
        // The awake state is read once per menu, so the label and the toggle both use this
        // snapshot; opening the menu again reads it afresh.
        boolean awake = Prefs.termAwake(this);
        Object[][] items = {
                {R.drawable.ms_terminal, "New session", (Runnable) this::newSession},
                {R.drawable.ms_content_paste, "Colar", (Runnable) this::paste},
                {R.drawable.ms_content_copy, "Selecionar tudo", (Runnable) () -> term.selectAll()},
                {R.drawable.ms_add, "Larger text", (Runnable) () -> zoom(1.15f)},
                {R.drawable.ms_expand_more, "Smaller text", (Runnable) () -> zoom(1 / 1.15f)},
                {R.drawable.ms_build_circle,
                        awake ? "Deixar a tela dormir" : "Manter a tela ligada",
                        (Runnable) () -> { Prefs.setTermAwake(this, !awake);
                            if (!awake) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }},
                {R.drawable.ms_close, "Fechar esta sessão", (Runnable) () -> { if (session != null)
                        Ui.confirmSheet(this, "Fechar " + session.label() + "?",
                                session.exited ? null : "Ainda está rodando. Fechá-la a para, junto "
                                        + "com tudo o que ela iniciou.", "Fechar", true,
                                () -> closeSession(session)); }},
        };
        for (Object[] it : items) {
            LinearLayout r = Ui.row(this);
            r.setPadding(Ui.dp(this, 4), Ui.dp(this, 11), Ui.dp(this, 4), Ui.dp(this, 11));
            r.setBackgroundResource(Ui.ripple(this, false));
            FrameLayout sq = new FrameLayout(this);
            sq.setBackground(Ui.rounded(this, Ui.ACCENT_SOFT, 12));
            sq.addView(Ui.icon(this, (int) it[0], Ui.ACCENT_TEXT, 20),
                    new FrameLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20), Gravity.CENTER));
            r.addView(sq, new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 36)));
            TextView ti = Ui.title(this, (String) it[1], 15);
            ti.setPadding(Ui.dp(this, 14), 0, 0, 0);
            r.addView(ti, Ui.weight1());
            // The sheet is dismissed before the action runs, so a confirm sheet or another menu
            // opened by the action does not sit under this one.
            r.setOnClickListener(v -> { d[0].dismiss(); ((Runnable) it[2]).run(); });
            body.addView(r, Ui.full());
        }
        TextView hint = Ui.text(this, "Pressione e segure para selecionar texto ou um link. "
                + "Pinça para dar zoom, arraste para rolar para trás. Pressione e segure uma aba para fechá-la.", 13, Ui.MUTED);
        hint.setPadding(0, Ui.dp(this, 8), 0, 0);
        body.addView(hint);
        d[0] = Ui.bottomSheet(this, body);
        d[0].show();
    }

    private void zoom(float factor) {
        // The size is clamped to 8–30: 28×1.15 = 32.2 becomes 30, and 8/1.15 ≈ 6.96 becomes 8. The
        // size term reports back is saved, then the grid is recomputed for the new cell size.
        float size = Math.max(8f, Math.min(30f, term.fontSize() * factor));
        term.setFontSize(size);
        Prefs.setTermFont(this, term.fontSize());
        term.resizeGrid();
    }

    /** Per-session callbacks, kept by session so a backgrounded one can still
     *  update its tab. */
    private final class Watch implements TermSession.Listener {
        /**
         * Each Watch belongs to one session, so a callback can tell whether its session is the one
         * on screen.
         */
        final TermSession s;
        Watch(TermSession s) { this.s = s; }
        public void onScreenChanged() {
            // Only the shown session repaints the view; a background session's output waits until
            // show() attaches it.
            if (s == session) term.invalidate();
        }
        public void onTitleChanged(String title) {
            if (s == session) titleView.setText(s.label());
            // Tabs are redrawn for any session, since each tab shows its own label and running
            // dot.
            renderTabs();
        }
        public void onExited(int code) {
            if (s == session) showEnded();
            renderTabs();
        }
        public void onBell() {
            // The bell gives a haptic tap only for the shown session; bells from background
            // sessions are ignored.
            if (s == session) term.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
    }
}

/*
 * Draws the attached session's screen and scrollback, and turns hardware keys, soft-keyboard
 * commits and gestures into strings passed to TermSession.write. attach stores the session and
 * callbacks, resets scrolling and sizes the emulator's grid from the view's pixels through
 * gridFor; a size change and the end of a pinch resize it again. Every piece of input goes through
 * send, which drops it once the session has exited and otherwise scrolls to the bottom first. The
 * sticky ctrl and alt flags are shared by type, onKeyDown and the input connection, and are
 * cleared after one use. onDraw reads the emulator's lines and cursor afresh on every frame.
 */
package app.hasi.assistant;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.List;

/** Draws a {@link TermSession}'s screen and turns keys, the soft keyboard and gestures into its
 *  input: a tap opens the keyboard, a drag scrolls back, a pinch zooms, a long press asks the
 *  screen for its menu. */
final class TermView extends View {
    /**
     * Hooks into the hosting screen: a long press, a paste chosen from the keyboard's context
     * menu, and a notice after the sticky ctrl or alt has been consumed and cleared.
     */
    interface Callbacks {
        void onLongPress();
        void onPaste();
        void onModifiersUsed();
    }

    /** Sticky modifiers from the extra keys: they apply to the next key typed. */
    public boolean ctrl, alt;

    private TermSession session;
    private Callbacks callbacks;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * setFontSize sets all four: fontSp is in sp, cellW and cellH are one character cell in
     * pixels, and ascent is the baseline's offset from the top of a cell.
     */
    private float fontSp, cellW, cellH, ascent;
    private int scroll;                 // lines scrolled back from the bottom
    /**
     * Drag distance in pixels that has not yet added up to a whole line, carried over between
     * onScroll calls.
     */
    private float scrollRest;
    /**
     * Set by selectAll, which tints the whole view, and cleared by clearSelection.
     */
    private boolean selected;
    private final GestureDetector gestures;
    private final ScaleGestureDetector pinch;

    TermView(Context ctx) {
        super(ctx);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Padding is 6 dp on the sides and 3 dp at the top and bottom; gridFor subtracts it before
        // counting cells.
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        paint.setTypeface(Typeface.MONOSPACE);
        setFontSize(Prefs.termFont(ctx));
        gestures = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets the detector see the rest of the gesture.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent e) { showKeyboard(); return true; }
            @Override public void onLongPress(MotionEvent e) { if (callbacks != null) callbacks.onLongPress(); }
            @Override public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy) {
                if (session == null) return false;
                // Dragging the finger down gives a negative dy, so scrollRest grows and the view
                // scrolls back. With cellH 40 and dy -100, scrollRest becomes 100, lines is 2 and
                // 20 px carry over.
                scrollRest -= dy;
                int lines = (int) (scrollRest / cellH);
                scrollRest -= lines * cellH;
                // lines() is history plus the screen rows, so max equals the history length and is
                // never negative.
                int max = session.emulator.lines().size() - session.emulator.rows();
                scroll = Math.max(0, Math.min(max, scroll + lines));
                invalidate();
                return true;
            }
        });
        pinch = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                // The size is kept between 8 and 30 sp; during the pinch only the drawing changes,
                // and the grid keeps its size.
                setFontSize(Math.max(8f, Math.min(30f, fontSp * d.getScaleFactor())));
                invalidate();
                return true;
            }
            @Override public void onScaleEnd(ScaleGestureDetector d) {
                // The size is saved and the session resized only once, when the pinch ends.
                Prefs.setTermFont(getContext(), fontSp);
                resizeGrid();
            }
        });
    }

    float fontSize() { return fontSp; }

    void setFontSize(float sp) {
        fontSp = sp;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getResources().getDisplayMetrics()));
        // The clamp to 1 keeps gridFor and the scroll step from dividing by zero.
        cellW = Math.max(1f, paint.measureText("M"));
        cellH = Math.max(1f, paint.getFontSpacing());
        ascent = -paint.ascent();
    }

    /** {rows, cols} that fit in a size in pixels. */
    int[] gridFor(int widthPx, int heightPx) {
        // For example, a height of 600 px with 18 px of vertical padding and cellH 40 gives (600 -
        // 18) / 40 = 14.55, so 14 rows; the grid never drops below 1 by 1.
        return new int[]{Math.max(1, (int) ((heightPx - getPaddingTop() - getPaddingBottom()) / cellH)),
                Math.max(1, (int) ((widthPx - getPaddingLeft() - getPaddingRight()) / cellW))};
    }

    void resizeGrid() {
        // Before layout the size is zero and nothing is resized; onSizeChanged calls this again
        // once the view has a size.
        if (session != null && getWidth() > 0 && getHeight() > 0) {
            int[] g = gridFor(getWidth(), getHeight());
            session.resize(g[0], g[1]);
        }
        invalidate();
    }

    void attach(TermSession s, Callbacks cb) {
        session = s;
        callbacks = cb;
        scroll = 0;
        resizeGrid();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { resizeGrid(); }

    @Override protected void onDraw(Canvas c) {
        c.drawColor(TermColors.DEFAULT_BG);
        if (session == null) return;
        TermSession.Emulator em = session.emulator;
        List<String> lines = em.lines();
        // top is the index in lines of the first row drawn. With 100 history lines, 24 rows and
        // scroll 10, lines has 124 entries and rows 90 to 113 are drawn.
        int rows = em.rows(), top = lines.size() - rows - scroll;
        float x0 = getPaddingLeft(), y0 = getPaddingTop();
        if (selected) {
            // The selection tint is the cursor colour at alpha 60, drawn over the whole view.
            paint.setColor(Theme.withAlpha(TermColors.CURSOR, 60));
            c.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
        paint.setColor(TermColors.DEFAULT_FG);
        for (int r = 0; r < rows; r++) {
            int i = top + r;
            // Indices outside the list are skipped, so rows and the list can disagree without an
            // exception.
            if (i >= 0 && i < lines.size()) c.drawText(lines.get(i), x0, y0 + r * cellH + ascent, paint);
        }
        // at is the cursor row's index in lines; the cursor is a filled block, shown only at the
        // bottom of the scrollback and while the program runs.
        int cr = em.cursorRow(), cc = em.cursorCol(), at = lines.size() - rows + cr;
        // The output thread may have resized the screen since lines() was read.
        if (scroll == 0 && !session.exited && at >= 0 && at < lines.size()) {
            float x = x0 + cc * cellW, y = y0 + cr * cellH;
            paint.setColor(TermColors.CURSOR);
            c.drawRect(x, y, x + cellW, y + cellH, paint);
            String line = lines.get(at);
            // Past the end of the trimmed line the cell is blank, so only the block is drawn.
            if (cc < line.length()) {
                paint.setColor(TermColors.DEFAULT_BG);
                c.drawText(line, cc, cc + 1, x, y + ascent, paint);
            }
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // The pinch detector sees every event; while a pinch is in progress, taps, drags and long
        // presses are not detected.
        pinch.onTouchEvent(e);
        if (pinch.isInProgress()) return true;
        return gestures.onTouchEvent(e) || super.onTouchEvent(e);
    }

    // ── Input ──────────────────────────────────────────────────────────

    void showKeyboard() {
        requestFocus();
        getContext().getSystemService(InputMethodManager.class).showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    void hideKeyboard() {
        getContext().getSystemService(InputMethodManager.class).hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /** Raw input for the session, as is. */
    void send(String s) {
        if (session == null || session.exited) return;
        scrollToBottom();
        session.write(s);
    }

    /** Typed text: the sticky ctrl turns its first character into a control character, the
     *  sticky alt puts ESC before it; both are then released. */
    void type(String text) {
        if (text.isEmpty()) return;
        if (!ctrl && !alt) { send(text); return; }
        char first = text.charAt(0);
        if (ctrl) {
            // Only the first character changes. For example, 'c' (0x63) & 0x1f gives 0x03
            // (ctrl-C), and '?' becomes DEL; digits and other characters pass through unchanged.
            if (first == '?') first = 0x7f;
            else if (first == ' ' || (first >= '@' && first <= '~')) first = (char) (first & 0x1f);
        }
        String out = (alt ? "\u001b" : "") + first + text.substring(1);
        ctrl = false;
        alt = false;
        if (callbacks != null) callbacks.onModifiersUsed();
        send(out);
    }

    /** The sequence a key sends (xterm's), or null for keys that are typed as text. */
    String keySequence(int keyCode, boolean shift, boolean alt, boolean ctrl) {
        // xterm's modifier parameter is 1 plus shift 1, alt 2 and ctrl 4. For example,
        // ctrl+shift+up gives 6 and sends ESC [1;6A, and alt+Insert sends ESC [2;3~.
        int mod = 1 + (shift ? 1 : 0) + (alt ? 2 : 0) + (ctrl ? 4 : 0);
        String cursor = null, tilde = null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: cursor = "A"; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: cursor = "B"; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: cursor = "C"; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: cursor = "D"; break;
            case KeyEvent.KEYCODE_MOVE_HOME: cursor = "H"; break;
            case KeyEvent.KEYCODE_MOVE_END: cursor = "F"; break;
            case KeyEvent.KEYCODE_INSERT: tilde = "2"; break;
            case KeyEvent.KEYCODE_FORWARD_DEL: tilde = "3"; break;
            case KeyEvent.KEYCODE_PAGE_UP: tilde = "5"; break;
            case KeyEvent.KEYCODE_PAGE_DOWN: tilde = "6"; break;
            // Enter and backspace ignore ctrl and shift and get an ESC prefix only with alt; Tab
            // checks shift alone.
            case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER: return alt ? "\u001b\r" : "\r";
            case KeyEvent.KEYCODE_DEL: return alt ? "\u001b\u007f" : "\u007f";
            case KeyEvent.KEYCODE_TAB: return shift ? "\u001b[Z" : "\t";
            case KeyEvent.KEYCODE_ESCAPE: return "\u001b";
            default: return null;
        }
        if (cursor != null) return mod == 1 ? "\u001b[" + cursor : "\u001b[1;" + mod + cursor;
        return "\u001b[" + tilde + (mod == 1 ? "" : ";" + mod) + "~";
    }

    @Override public boolean onKeyDown(int code, KeyEvent e) {
        if (code == KeyEvent.KEYCODE_BACK) return super.onKeyDown(code, e);
        // The sticky flags are merged with the modifiers the physical keyboard reports.
        boolean c = ctrl || e.isCtrlPressed(), a = alt || e.isAltPressed();
        String seq = keySequence(code, e.isShiftPressed(), a, c);
        if (seq != null) {
            // A special key also uses up the sticky modifiers.
            if (ctrl || alt) { ctrl = false; alt = false; if (callbacks != null) callbacks.onModifiersUsed(); }
            send(seq);
            return true;
        }
        // The character is looked up without ctrl and alt, so ctrl+C yields 'c' and type maps it;
        // 0 means the key makes no character, such as a lone modifier.
        int ch = e.getUnicodeChar(e.getMetaState() & ~(KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK));
        if (ch == 0) return super.onKeyDown(code, e);
        // The fields briefly hold the combined state so that type applies physical modifiers too;
        // type clears them whenever either one is set.
        boolean stickyCtrl = ctrl, stickyAlt = alt;
        ctrl = c;
        alt = a;
        type(new String(Character.toChars(ch)));
        if (!stickyCtrl && !stickyAlt) { ctrl = false; alt = false; }
        return true;
    }

    /**
     * Returning true lets the soft keyboard attach to this view.
     */
    @Override public boolean onCheckIsTextEditor() { return true; }

    @Override public InputConnection onCreateInputConnection(EditorInfo out) {
        // No suggestions and no fullscreen editor: every key goes straight to the shell.
        out.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        out.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NONE;
        return new BaseInputConnection(this, false) {
            // A newline from the keyboard becomes Enter, and the text goes through type so the
            // sticky modifiers apply to its first character.
            @Override public boolean commitText(CharSequence text, int pos) {
                type(text.toString().replace('\n', '\r'));
                return true;
            }
            @Override public boolean deleteSurroundingText(int before, int after) {
                // The view holds no text, so each deleted character before the cursor becomes one
                // DEL sent to the session; characters after the cursor are ignored.
                for (int i = 0; i < before; i++) send("\u007f");
                return true;
            }
            @Override public boolean sendKeyEvent(KeyEvent e) {
                // Only key-down events are acted on; key-ups are consumed.
                if (e.getAction() == KeyEvent.ACTION_DOWN) onKeyDown(e.getKeyCode(), e);
                return true;
            }
            // Any editor action is sent as Enter.
            @Override public boolean performEditorAction(int action) { send("\r"); return true; }
            @Override public boolean performContextMenuAction(int id) {
                if (id == android.R.id.paste && callbacks != null) callbacks.onPaste();
                return true;
            }
        };
    }

    // ── Selection and scrolling ────────────────────────────────────────

    /** Marks the whole text and copies it (history and screen). */
    void selectAll() {
        if (session == null) return;
        selected = true;
        invalidate();
        // All history and screen lines are copied, and the trailing whitespace at the end, such as
        // blank rows below the cursor, is removed.
        getContext().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(
                "Terminal", String.join("\n", session.emulator.lines()).replaceAll("\\s+$", "")));
        Toast.makeText(getContext(), "Texto copiado", Toast.LENGTH_SHORT).show();
    }

    void clearSelection() { selected = false; invalidate(); }

    /**
     * scrollRest is reset too, so a partial drag does not carry over into the next scroll.
     */
    void scrollToBottom() { scroll = 0; scrollRest = 0; invalidate(); }
}

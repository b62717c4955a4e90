package app.hasi.assistant;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The app's UI toolkit: the dark palette and the views, drawables and sheets every screen is
 * built from in code. Every member is static and takes the Context it builds with, so plain
 * contexts (the bubble's service, the voice bar) use it as well as the screens.
 */
public final class Ui {
    private Ui() {}

    /** A choice made among string values (a mode, a model id…). */
    public interface Pick { void onPick(String value); }

    /** A switch turned on or off. */
    public interface Toggle { void onToggle(boolean on); }

    // The palette. Kept as plain statics rather than compile-time constants so it stays one place
    // to retheme; the app is dark only.
    public static boolean DARK = true;
    public static int BG = 0xFF0F0F13;
    public static int CARD = 0xFF1B1B22;
    public static int CARD2 = 0xFF26262F;
    public static int TEXT = 0xFFEDEDF2;
    public static int MUTED = 0xFF9B9BAA;
    public static int ACCENT = 0xFF6F5CF6;
    public static int ACCENT_TEXT = 0xFFB4A9FF;
    public static int ACCENT_SOFT = 0x386F5CF6;
    public static int ON_ACCENT = 0xFFFFFFFF;
    public static int OK = 0xFF4CC38A;
    public static int ERR = 0xFFFF6B6B;
    public static int ERR_SOFT = 0x26FF6B6B;
    public static int OUTLINE = 0xFF363642;
    public static int LINE = 0xFF25252E;

    // ── Layout ──────────────────────────────────────────────────────────

    static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** Full width, content height. A new instance every call, since callers change margins. */
    static LinearLayout.LayoutParams full() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Takes the width left in a row. */
    static LinearLayout.LayoutParams weight1() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** Horizontal, children centred vertically. */
    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    // ── Text and controls ───────────────────────────────────────────────

    static TextView text(Context c, String s, int sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(sans(c, 400));
        return t;
    }

    static TextView title(Context c, String s, int sp) {
        TextView t = text(c, s, sp, TEXT);
        t.setTypeface(sans(c, 600));
        return t;
    }

    static TextView monoText(Context c, String s, int sp, int color) {
        TextView t = text(c, s, sp, color);
        t.setTypeface(mono(c, 400));
        return t;
    }

    /** One line, cut with an ellipsis at the end. Returns the same view. */
    static TextView single(TextView t) {
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /** The small muted heading above a group of cards. */
    static TextView sectionLabel(Context c, String s) {
        TextView t = text(c, s, 12, MUTED);
        t.setTypeface(sans(c, 600));
        t.setLetterSpacing(0.06f);
        t.setPadding(dp(c, 4), dp(c, 4), dp(c, 4), dp(c, 6));
        return t;
    }

    /** A rounded button: filled with the accent when primary, a quiet outlined card otherwise. */
    static Button button(Context c, String s, boolean primary) {
        Button b = new Button(c);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTypeface(sans(c, 600));
        b.setStateListAnimator(null);
        b.setMinHeight(dp(c, 44));
        b.setMinimumHeight(dp(c, 44));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(c, 16), dp(c, 10), dp(c, 16), dp(c, 10));
        b.setTextColor(primary ? ON_ACCENT : TEXT);
        GradientDrawable shape = rounded(c, primary ? ACCENT : CARD, 14);
        if (!primary) shape.setStroke(dp(c, 1), OUTLINE);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(Theme.withAlpha(TEXT, 40)),
                shape, null));
        return b;
    }

    static Button outlinedButton(Context c, String s, int textColor) {
        Button b = button(c, s, false);
        b.setTextColor(textColor);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(Theme.withAlpha(TEXT, 40)),
                outlined(c, 0, 14, OUTLINE, 1), null));
        return b;
    }

    static ImageButton iconButton(Context c, int res, String desc) {
        return iconButton(c, res, desc, TEXT);
    }

    /** A 40 dp tinted icon with a borderless press ripple; desc is read by screen readers. */
    static ImageButton iconButton(Context c, int res, String desc, int tint) {
        ImageButton b = new ImageButton(c);
        b.setImageResource(res);
        b.setImageTintList(ColorStateList.valueOf(tint));
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b.setContentDescription(desc);
        b.setBackgroundResource(ripple(c, true));
        b.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8));
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 40), dp(c, 40)));
        return b;
    }

    /** A tinted, square, non-clickable icon that already carries its size. */
    static View icon(Context c, int res, int tint, int sizeDp) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        v.setImageTintList(ColorStateList.valueOf(tint));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return v;
    }

    /** A round status dot carrying LinearLayout params, which callers adjust. */
    static View dot(Context c, int color, int sizeDp) {
        View v = new View(c);
        v.setBackground(oval(color));
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return v;
    }

    /** A spinning ring of sizeDp, centred in whatever width the caller gives it. */
    static View spinner(Context c, int sizeDp) {
        FrameLayout box = new FrameLayout(c);
        ProgressBar p = new ProgressBar(c);
        p.setIndeterminate(true);
        p.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
        box.addView(p, new FrameLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp), Gravity.CENTER));
        return box;
    }

    /** A thin indeterminate bar for work in progress under a header. */
    static ProgressBar thinBar(Context c) {
        ProgressBar p = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        p.setIndeterminate(true);
        p.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
        p.setMinimumHeight(dp(c, 3));
        return p;
    }

    /** A title and explanation beside a switch; tapping anywhere on the row flips it. */
    static View switchRow(Context c, String title, String subtitle, boolean checked, Toggle onChange) {
        LinearLayout row = row(c);
        row.setPadding(dp(c, 14), dp(c, 12), dp(c, 10), dp(c, 12));
        row.setBackground(rounded(c, CARD, 12));
        LinearLayout texts = column(c);
        texts.addView(title(c, title, 15));
        TextView sub = text(c, subtitle, 12, MUTED);
        sub.setPadding(0, dp(c, 2), 0, 0);
        texts.addView(sub);
        row.addView(texts, weight1());
        Switch sw = new Switch(c);
        sw.setChecked(checked);
        sw.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{ACCENT_TEXT, MUTED}));
        sw.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{ACCENT, OUTLINE}));
        sw.setContentDescription(title);
        sw.setOnCheckedChangeListener((v, on) -> onChange.onToggle(on));
        LinearLayout.LayoutParams lp = wrap();
        lp.leftMargin = dp(c, 10);
        row.addView(sw, lp);
        row.setOnClickListener(v -> sw.toggle());
        return row;
    }

    /**
     * The tab bar at the bottom of the main screens: Chats (with the number of chats running),
     * Desktop, Agentes and Ajustes. The selected tab does nothing; another brings its screen to
     * the front, reusing it when it is already open.
     */
    static View bottomNav(Activity a, int selected, int runningCount) {
        Object[][] tabs = {
                {MainActivity.class, R.drawable.ms_forum,
                        runningCount > 0 ? "Chats · " + runningCount : "Chats"},
                {RemoteTasksActivity.class, R.drawable.ic_remote, "Desktop"},
                {AgentsActivity.class, R.drawable.ms_build_circle, "Agentes"},
                {SetupActivity.class, R.drawable.ms_tune, "Ajustes"},
        };
        LinearLayout nav = column(a);
        nav.setBackgroundColor(BG);
        View line = new View(a);
        line.setBackgroundColor(LINE);
        nav.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 1)));
        LinearLayout bar = row(a);
        bar.setPadding(dp(a, 6), dp(a, 4), dp(a, 6), dp(a, 6));
        for (int i = 0; i < tabs.length; i++) {
            boolean on = i == selected;
            int color = on ? ACCENT_TEXT : MUTED;
            LinearLayout tab = column(a);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, dp(a, 6), 0, dp(a, 6));
            tab.setBackgroundResource(ripple(a, false));
            tab.addView(icon(a, (int) tabs[i][1], color, 22));
            TextView label = single(text(a, (String) tabs[i][2], 11, color));
            label.setTypeface(sans(a, on ? 600 : 500));
            label.setPadding(0, dp(a, 3), 0, 0);
            label.setGravity(Gravity.CENTER);
            tab.addView(label, full());
            Class<?> target = (Class<?>) tabs[i][0];
            tab.setOnClickListener(v -> {
                if (on) return;
                a.startActivity(new Intent(a, target).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            });
            bar.addView(tab, weight1());
        }
        nav.addView(bar, full());
        return nav;
    }

    /**
     * Marks a tree as protected: its root reports the accessibility extra that Guard.offLimits
     * looks for on every ancestor of a node, so agents can never tap anything inside it.
     */
    static View protect(View root) {
        root.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.getExtras().putBoolean("app.hasi.protected", true);
            }
        });
        return root;
    }

    // ── Drawables and typefaces ─────────────────────────────────────────

    static GradientDrawable rounded(Context c, int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /** A rounded fill (0 is transparent) with a stroke of strokeDp. */
    static Drawable outlined(Context c, int fill, int radiusDp, int stroke, int strokeDp) {
        GradientDrawable d = rounded(c, fill, radiusDp);
        d.setStroke(dp(c, strokeDp), stroke);
        return d;
    }

    /** Corner radii in dp, clockwise from the top left. */
    static Drawable corners(Context c, int color, int topLeft, int topRight, int bottomRight,
                            int bottomLeft) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        float tl = dp(c, topLeft), tr = dp(c, topRight), br = dp(c, bottomRight), bl = dp(c, bottomLeft);
        d.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
        return d;
    }

    static Drawable oval(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    /**
     * The theme's press-feedback drawable as a resource id (callers use setBackgroundResource and
     * getDrawable, which give each view its own instance). Borderless spills beyond the bounds,
     * for icon buttons.
     */
    static int ripple(Context c, boolean borderless) {
        TypedValue v = new TypedValue();
        boolean found = c.getTheme().resolveAttribute(borderless
                ? android.R.attr.selectableItemBackgroundBorderless
                : android.R.attr.selectableItemBackground, v, true);
        return found && v.resourceId != 0 ? v.resourceId : android.R.drawable.list_selector_background;
    }

    static Typeface sans(Context c, int weight) {
        return Typeface.create(Typeface.SANS_SERIF, weight, false);
    }

    static Typeface mono(Context c, int weight) {
        return Typeface.create(Typeface.MONOSPACE, weight, false);
    }

    // ── Sheets ──────────────────────────────────────────────────────────

    /**
     * A dialog sliding up from the bottom with content in a rounded card, scrolling when taller
     * than the screen. It is returned unshown so callers can wire it first.
     */
    static Dialog bottomSheet(Activity a, View content) {
        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = column(a);
        card.setBackground(corners(a, CARD, 24, 24, 0, 0));
        card.setPadding(dp(a, 20), dp(a, 10), dp(a, 20), dp(a, 20));
        View handle = new View(a);
        handle.setBackground(rounded(a, OUTLINE, 2));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(dp(a, 36), dp(a, 4));
        hp.gravity = Gravity.CENTER_HORIZONTAL;
        hp.bottomMargin = dp(a, 14);
        card.addView(handle, hp);
        ScrollView scroll = new ScrollView(a);
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(scroll, full());
        d.setContentView(card);
        d.setCanceledOnTouchOutside(true);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.55f);
        }
        return d;
    }

    /**
     * Asks before an action and shows itself: onConfirm runs only after the confirm button,
     * once the sheet has closed. A danger action gets the error colours. message may be null.
     */
    static void confirmSheet(Activity a, String title, String message, String confirmLabel,
                             boolean danger, Runnable onConfirm) {
        LinearLayout body = column(a);
        body.addView(title(a, title, 18));
        if (message != null) {
            TextView m = text(a, message, 14, MUTED);
            m.setPadding(0, dp(a, 6), 0, 0);
            body.addView(m);
        }
        LinearLayout buttons = row(a);
        Button cancel = button(a, "Cancelar", false);
        Button confirm = button(a, confirmLabel, true);
        if (danger) {
            confirm.setTextColor(ERR);
            confirm.setBackground(new RippleDrawable(ColorStateList.valueOf(Theme.withAlpha(ERR, 60)),
                    outlined(a, ERR_SOFT, 14, Theme.withAlpha(ERR, 0x66), 1), null));
        }
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, dp(a, 48), 1));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, dp(a, 48), 1);
        cp.leftMargin = dp(a, 10);
        buttons.addView(confirm, cp);
        LinearLayout.LayoutParams bp = full();
        bp.topMargin = dp(a, 20);
        body.addView(buttons, bp);
        Dialog d = bottomSheet(a, body);
        cancel.setOnClickListener(v -> d.dismiss());
        confirm.setOnClickListener(v -> { d.dismiss(); onConfirm.run(); });
        d.show();
    }
}

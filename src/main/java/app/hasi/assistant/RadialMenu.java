/*
 * Shows a fan of action buttons in a square overlay window centered on a screen point, animating
 * each button from the center to a seat on an arc while a Glow view pulses behind them and draws a
 * line to each button. open builds the window and stores each seat's window-local center in
 * targets, in the same index order as actions and items. hover turns screen coordinates into
 * window coordinates and enlarges the nearest seat within 40dp; release, or a tap on a button,
 * runs that action through pick. close clears the open state at once and removes the window,
 * immediately or after a fade. peek reuses open for a shrunken, untouchable preview that closes
 * itself.
 */
package app.hasi.assistant;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// Menu radial em janela sobreposta: as ações saem do centro e se abrem em leque.
// O toque pode deslizar até a ação mais próxima; soltar nela executa. Tocar fora fecha sem agir.
final class RadialMenu {
    /**
     * One menu entry: the icon resource, the label shown under it, a danger flag that picks the
     * error tint instead of the accent, and the code run when the entry is picked.
     */
    static final class Action {
        final int icon;
        final String label;
        final boolean danger;
        final Runnable run;
        Action(int icon, String label, boolean danger, Runnable run) {
            this.icon = icon; this.label = label; this.danger = danger; this.run = run;
        }
    }

    private final Context c;
    private final WindowManager wm;
    private FrameLayout win;
    /**
     * Screen position of the window's top-left corner, which hover subtracts to get window-local
     * coordinates; size is the side of the square window in pixels.
     */
    private int originX, originY, size;
    private List<Action> actions;
    private final List<View> items = new ArrayList<>();
    private final List<float[]> targets = new ArrayList<>(); // centros alvo, locais à janela
    /**
     * Index into items and targets of the enlarged action, or -1 for none; close resets it.
     */
    private int hovered = -1;
    /**
     * Runs on each close that finds a window open, including the close(false) at the start of a
     * later open, which runs the previous menu's callback.
     */
    private Runnable onClosed;
    private Glow glow;

    RadialMenu(Context c, WindowManager wm) { this.c = c; this.wm = wm; }

    /**
     * Open means a window exists; close sets it to null before any fade, so this turns false right
     * away.
     */
    boolean isOpen() { return win != null; }

    // x,y = foco (a bolha). right = lado do mascote → abre espelhado.
    void open(int x, int y, boolean right, List<Action> actions, Runnable onClosed) {
        // Drops any earlier menu without animation before its fields are overwritten.
        close(false);
        this.actions = actions;
        this.onClosed = onClosed;
        // A 320dp square centered on (x, y); at density 2 it is 640px and originX is x - 320.
        size = dp(320);
        originX = x - size / 2;
        originY = y - size / 2;

        win = new FrameLayout(c);
        win.setClipChildren(false);
        glow = new Glow(c);
        win.addView(glow, new FrameLayout.LayoutParams(size, size));

        // Arco de no máximo 170°, com 44° entre ações vizinhas.
        int n = actions.size();
        // The radius grows from 100dp to 112dp once there are more than four actions.
        float radius = dp(n > 4 ? 112 : 100);
        // Three actions span 88°, with 44° between them; five would need 176° and are capped at
        // 170°, which narrows their gaps to 42.5°.
        float spread = Math.min(170, 44f * (n - 1));
        // Angle 0° points right and 180° points left, so right = true fans the actions out to the
        // left of the focus; screen y grows downward, so negative angles lie above the center.
        float base = right ? 180f : 0f;
        items.clear(); targets.clear();
        for (int i = 0; i < n; i++) {
            // Angles run from base - spread/2 to base + spread/2; with three actions and base 0
            // they are -44°, 0° and 44°. A single action sits at base, which avoids the 0/0
            // division that would give NaN.
            double a = Math.toRadians(n == 1 ? base : base - spread / 2f + spread * i / (n - 1F));
            float tx = size / 2f + (float) (Math.cos(a) * radius);
            float ty = size / 2f + (float) (Math.sin(a) * radius);
            targets.add(new float[]{tx, ty});

            View item = item(actions.get(i));
            // A 72dp-wide cell whose 52dp icon disc sits on top; subtracting dp(26), half the
            // disc, from y puts the disc's center on the target point, and peek, close and Glow
            // use the same offset.
            FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(dp(72), dp(78));
            win.addView(item, ip);
            // nasce no centro (sai da bolha) e desliza/cresce até o seu assento com leve salto
            item.setX(size / 2F - dp(72) / 2F); item.setY(size / 2F - dp(26));
            item.setScaleX(0.2f); item.setScaleY(0.2f); item.setAlpha(0f);
            final int idx = i;
            // A plain tap on a button picks it, just as release does.
            item.setOnClickListener(v -> pick(idx));
            items.add(item);
            item.animate().x(tx - dp(72) / 2F).y(ty - dp(26))
                    .scaleX(1).scaleY(1).alpha(1)
                    .setStartDelay(i * 25L).setDuration(320)
                    .setInterpolator(new OvershootInterpolator(1.6f))
                    .setUpdateListener(a1 -> glow.invalidate())
                    .start();
        }

        // fora → solta sem agir (aborta). Os itens consomem seus próprios toques.
        win.setOnTouchListener((v, e) -> {
            // FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE for touches beyond the window, and
            // a DOWN that reaches the background (buttons consume their own) also closes.
            // Returning false leaves the event unconsumed.
            if (e.getActionMasked() == MotionEvent.ACTION_OUTSIDE
                    || e.getActionMasked() == MotionEvent.ACTION_DOWN) close(true);
            return false;
        });

        // Uses the overlay window type meant for accessibility services. It is not focusable, so
        // it takes no key focus, and it may extend past the screen edges when the focus lies near
        // one.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // Top-start gravity makes p.x and p.y absolute offsets from the screen's top-left, which
        // matches the originX/originY that hover subtracts.
        p.gravity = Gravity.TOP | Gravity.START;
        p.x = originX; p.y = originY;
        wm.addView(win, p);
        // The pulse starts only after the window is attached.
        glow.start();
    }

    /**
     * Builds one button: a tinted icon on a dark round disc with an 80%-alpha outline, and a
     * single-line label below it.
     */
    private View item(Action a) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView icon = new ImageView(c);
        icon.setImageResource(a.icon);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        int tint = a.danger ? Ui.ERR : Ui.ACCENT;
        icon.setImageTintList(ColorStateList.valueOf(tint));
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(0xF0181614);
        disc.setStroke(dp(1.5f), Theme.withAlpha(tint, 204));
        icon.setBackground(disc);
        icon.setElevation(dp(10));
        col.addView(icon, new LinearLayout.LayoutParams(dp(52), dp(52)));

        TextView tv = new TextView(c);
        tv.setText(a.label);
        tv.setTextColor(0xFFF4EFE6);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        tv.setTypeface(Ui.sans(c, 600));
        tv.setSingleLine(true);
        tv.setShadowLayer(dp(4), 0, 0, 0xFF000000);
        tv.setPadding(0, dp(4), 0, 0);
        col.addView(tv);
        return col;
    }

    // Prévia do menu: as ações surgem contraídas ao redor da bolha, sem receber toque,
    // com um convite para segurar; recolhe-se sozinha depois de um tempo.
    void peek(int x, int y, boolean right, List<Action> actions) {
        // A preview never replaces a menu that is already open.
        if (win != null) return;
        // No onClosed, so closing the preview notifies no one.
        open(x, y, right, actions, null);
        final FrameLayout w = win;
        // a janela da prévia não recebe toque
        WindowManager.LayoutParams pl = (WindowManager.LayoutParams) w.getLayoutParams();
        // FLAG_NOT_TOUCHABLE lets touches pass through, so neither the outside listener nor the
        // button clicks fire during the preview.
        pl.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        wm.updateViewLayout(w, pl);
        // o leque abre a meio caminho: visível, mas ainda pedindo o segundo tempo
        for (int i = 0; i < items.size(); i++) {
            View item = items.get(i);
            float[] t = targets.get(i);
            // Each button sits 62% of the way from the center to its seat; a seat 100dp right of
            // center gives 62dp.
            float cx = size / 2f + (t[0] - size / 2f) * 0.62f;
            float cy = size / 2f + (t[1] - size / 2f) * 0.62f;
            // Cancels the opening animation so the new one starts from wherever the button is now;
            // dp(36) below is half the 72dp cell width.
            item.animate().cancel();
            item.animate().x(cx - dp(36)).y(cy - dp(26))
                    .scaleX(0.72f).scaleY(0.72f).alpha(0.9f)
                    .setStartDelay(i * 40L).setDuration(360)
                    .setInterpolator(new OvershootInterpolator(2))
                    .setUpdateListener(a -> glow.invalidate()).start();
        }
        TextView hint = new TextView(c);
        hint.setText("Me segure");
        hint.setTextColor(0xFFF4EFE6);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        hint.setTypeface(Ui.sans(c, 700));
        hint.setPadding(dp(10), dp(4), dp(10), dp(4));
        GradientDrawable hintBg = new GradientDrawable();
        hintBg.setCornerRadius(dp(12));
        hintBg.setColor(Ui.ACCENT);
        hint.setBackground(hintBg);
        hint.setTextColor(Ui.ON_ACCENT);
        // Measured before being added so its width can center it horizontally.
        hint.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        w.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        hint.setX(size / 2f - hint.getMeasuredWidth() / 2f);
        hint.setY(size / 2f + dp(40));
        hint.setAlpha(0f);
        hint.animate().alpha(1f).translationYBy(-dp(6)).setDuration(300).start();
        // o leque se recolhe sozinho, se ainda for esta mesma janela
        w.postDelayed(() -> {
            if (win == w) close(true);
        }, 1900);
    }

    // A ação mais próxima do dedo (até 40dp) cresce e vibra; só a troca de alvo anima.
    void hover(float sx, float sy) {
        // Does nothing when no menu is open.
        if (win == null) return;
        float x = sx - originX, y = sy - originY;
        // Only seats closer than 40dp qualify, and the strict comparison keeps the earlier index
        // on a tie. A finger 30dp from seat 0 and 20dp from seat 1 selects seat 1.
        int best = -1; float bestD = dp(40);
        for (int i = 0; i < targets.size(); i++) {
            float d = (float) Math.hypot(x - targets.get(i)[0], y - targets.get(i)[1]);
            if (d < bestD) { bestD = d; best = i; }
        }
        // An unchanged target returns early, so the haptic tick and scaling happen only when the
        // target changes, including a change to none.
        if (best == hovered) return;
        if (hovered >= 0) items.get(hovered).animate().scaleX(1).scaleY(1).setDuration(120).start();
        hovered = best;
        if (hovered >= 0) {
            items.get(hovered).animate().scaleX(1.22f).scaleY(1.22f)
                    .setDuration(140).setInterpolator(new OvershootInterpolator(3)).start();
            items.get(hovered).performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        }
        // Glow draws the hovered line brighter, so it must redraw.
        glow.invalidate();
    }

    // Soltou: age na ação sob o dedo (se houver).
    void release() {
        if (win == null) return;
        // With nothing hovered, release does nothing and the menu stays open.
        if (hovered >= 0) pick(hovered);
    }

    private void pick(int i) {
        // The action and view are read before close, which resets hovered and animates every item.
        Action a = actions.get(i);
        View picked = items.get(i);
        // close runs onClosed before the action, and win is already null while the action runs.
        close(true);
        // Started after close, whose collapse would otherwise replace it on the picked item.
        picked.animate().cancel();
        picked.animate().scaleX(1.5f).scaleY(1.5f).alpha(0).setDuration(180).start();
        a.run.run();
    }

    void close(boolean animated) {
        // Repeated calls are harmless, because the first one nulls win.
        if (win == null) return;
        FrameLayout w = win;
        win = null;
        hovered = -1;
        glow.stop();
        // Any exception from removing the window is ignored.
        Runnable remove = () -> { try { wm.removeView(w); } catch (Exception ignored) {} };
        if (animated) {
            // Each button collapses back toward the center using its real measured width.
            for (View v : items) v.animate().x(size / 2F - v.getWidth() / 2F).y(size / 2F - dp(26))
                    .scaleX(0.2f).scaleY(0.2f).alpha(0)
                    .setStartDelay(0).setDuration(180).start();
            // The window fades over 200ms and is removed when the fade ends.
            w.animate().alpha(0).setDuration(200).withEndAction(remove).start();
        } else remove.run();
        // onClosed runs at once, before any fade finishes.
        if (onClosed != null) onClosed.run();
    }

    /**
     * Fills the whole window behind the buttons and reads the outer items and hovered on each
     * draw.
     */
    private final class Glow extends View {
        /**
         * t is the phase of the pulse loop.
         */
        float t; // 0..1 em loop (os círculos)
        ValueAnimator pulse;
        final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        Glow(Context c) {
            super(c);
            ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(dp(2));
            line.setStrokeWidth(dp(1.5f)); line.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * A 1400ms loop that stores the phase in t and redraws on each frame.
         */
        void start() {
            pulse = ValueAnimator.ofFloat(0, 1);
            pulse.setDuration(1400);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.addUpdateListener(a -> { t = (float) a.getAnimatedValue(); invalidate(); });
            pulse.start();
        }

        /**
         * pulse is null when start was never called.
         */
        void stop() { if (pulse != null) pulse.cancel(); }

        @Override protected void onDraw(Canvas cv) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // brilho suave sob o arco
            halo.setShader(new RadialGradient(cx, cy, dp(120),
                    Theme.withAlpha(Ui.ACCENT, 85), 0, Shader.TileMode.CLAMP));
            cv.drawCircle(cx, cy, dp(120), halo);

            // anéis emanando do centro
            for (int k = 0; k < 2; k++) {
                // Two rings half a cycle apart, each growing from 38dp to 108dp while its alpha
                // falls from 170 to 0. At t = 0.7 they are at phases 0.7 and 0.2.
                float p = (t + k * 0.5f) % 1f;
                ring.setColor(Theme.withAlpha(Ui.ACCENT, (int) ((1 - p) * 170)));
                cv.drawCircle(cx, cy, dp(38) + p * dp(70), ring);
            }
            // linha até cada ação (mais forte na ação sob o dedo)
            for (int i = 0; i < items.size(); i++) {
                View v = items.get(i);
                // Uses each button's current animated position, so the lines follow the buttons
                // while they move.
                float tx = v.getX() + v.getWidth() / 2f, ty = v.getY() + dp(26);
                boolean hit = i == hovered;
                // Alpha 255 for the hovered button and 102 for the others, scaled by the button's
                // alpha so the lines fade with it.
                line.setColor(Theme.withAlpha(Ui.ACCENT, (int) ((hit ? 255 : 102) * v.getAlpha())));
                float dx = tx - cx, dy = ty - cy, len = (float) Math.hypot(dx, dy);
                // Skips buttons still within 40dp of the center, such as right after they appear,
                // which also keeps len well away from zero.
                if (len < dp(40)) continue;
                // The line starts 36dp out from the center and stops 28dp short of the disc
                // center, just outside the 26dp disc radius.
                float sx = cx + dx / len * dp(36), sy = cy + dy / len * dp(36);
                float ex = tx - dx / len * dp(28), ey = ty - dy / len * dp(28);
                cv.drawLine(sx, sy, ex, ey, line);
                // pulso percorrendo a linha
                float q = (t * 1.6f + i * 0.17f) % 1f;
                line.setColor(Theme.withAlpha(0xFFFFFFFF, (int) (204 * v.getAlpha())));
                cv.drawCircle(sx + (ex - sx) * q, sy + (ey - sy) * q, dp(hit ? 2.5f : 1.6f), line);
            }
        }
    }

    /**
     * Converts dp to pixels for the current display, truncated to an int.
     */
    private int dp(float d) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, c.getResources().getDisplayMetrics()); }
}

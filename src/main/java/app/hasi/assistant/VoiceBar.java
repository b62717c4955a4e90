/*
 * Builds the listening bar as a vertical layout: a hidden transcript line above a row of cancel
 * button, loudness wave, status text and send button, whose taps go to the Actions given at
 * construction. While attached to a window, a 70 ms ticker pushes the peak loudness collected by
 * level into the wave and refreshes the clock or status. begin resets everything for a new
 * session, and setState switches between status text and a running clock.
 */
package app.hasi.assistant;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

/**
 * The listening bar: what was heard so far, a live level waveform, elapsed time or a status,
 * and cancel / stop-and-send buttons.
 */
final class VoiceBar extends LinearLayout {
    interface Actions {
        void cancel();

        void send();
    }

    /** Scrolling bars of recent loudness peaks. */
    private static final class Wave extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Ring buffer of 64 peaks; head is the next slot to write and so also the oldest entry.
         */
        private final float[] bars = new float[64];
        private int head;
        /**
         * Peak loudness since the last push, raised by VoiceBar.level and reset to zero by push.
         */
        float level;
        /** True = captured voice; false = idle flat line. */
        boolean live = true;

        Wave(Context ctx) {
            super(ctx);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        void reset() {
            Arrays.fill(bars, 0f);
            level = 0f;
        }

        void push() {
            // Not live records zero, which draws as minimum-height dots.
            bars[head] = live ? level : 0f;
            head = (head + 1) % bars.length;
            level = 0f;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), mid = getHeight() / 2f;
            float slot = 5f * getResources().getDisplayMetrics().density;
            // Only as many bars as fit the width: at density 2 a slot is 10 px, so 300 px shows 30
            // of the 64.
            int visible = Math.min(bars.length, (int) (w / slot));
            paint.setStrokeWidth(slot * 0.55f);
            paint.setColor(live ? Ui.ACCENT : Ui.MUTED);
            for (int i = 0; i < visible; i++) {
                // Walks from the oldest visible bar to the newest at head-1; adding twice the
                // length keeps the index non-negative. With head 5 and visible 30, i 0 reads
                // (5-30+128)%64 = 39.
                float value = bars[(head - visible + i + bars.length * 2) % bars.length];
                // Silent bars keep a half-height of slot*0.3, and a full bar stops the same
                // distance from the edge, which leaves room for the round cap (half the 0.55-slot
                // stroke).
                float half = Math.max(slot * 0.3f, value * (mid - slot * 0.3f));
                // The newest bar sits half a slot in from the right edge, and older ones step
                // left.
                float x = w - (visible - i) * slot + slot / 2f;
                // Gaps between bars; anti-aliased round caps, not rectangles.
                canvas.drawLine(x, mid - half, x, mid + half, paint);
            }
        }
    }

    private final TextView heard;
    private final TextView status;
    private final Wave wave;
    private long started;
    /**
     * Null means capturing, and the status shows the elapsed clock; otherwise this text is shown
     * and the wave lies flat.
     */
    private String state;

    /**
     * Reschedules itself every 70 ms even while hidden, doing work only when visible; detaching is
     * the only thing that stops it.
     */
    private final Runnable ticker =
            new Runnable() {
                @Override
                public void run() {
                    if (getVisibility() == VISIBLE) {
                        wave.push();
                        tick();
                    }
                    postDelayed(this, 70);
                }
            };

    VoiceBar(Context ctx, Actions actions) {
        super(ctx);
        setOrientation(VERTICAL);

        heard = Ui.text(ctx, "", 14, Ui.MUTED);
        heard.setMaxLines(3);
        // Past three lines, bottom gravity scrolls the text up, keeping the most recent words in
        // view (start ellipsizing does nothing on more than one line).
        heard.setGravity(Gravity.BOTTOM);
        heard.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 8), Ui.dp(ctx, 14), 0);
        heard.setVisibility(GONE);
        addView(heard, Ui.full());

        LinearLayout controls = Ui.row(ctx);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4));

        ImageButton cancel = Ui.iconButton(ctx, R.drawable.ms_close, "Cancelar", Ui.MUTED);
        cancel.setLayoutParams(new LayoutParams(Ui.dp(ctx, 40), Ui.dp(ctx, 40)));
        cancel.setOnClickListener(v -> actions.cancel());
        controls.addView(cancel);

        wave = new Wave(ctx);
        LayoutParams waveLp = new LayoutParams(0, Ui.dp(ctx, 32), 1f);
        waveLp.leftMargin = waveLp.rightMargin = Ui.dp(ctx, 6);
        controls.addView(wave, waveLp);

        status = Ui.monoText(ctx, "", 12, Ui.MUTED);
        status.setSingleLine(true);
        controls.addView(status, Ui.wrap());

        // Stop: ends listening and sends.
        ImageButton stop = new ImageButton(ctx);
        stop.setImageResource(R.drawable.ms_arrow_upward);
        stop.setContentDescription("Parar e enviar");
        stop.setScaleType(ImageView.ScaleType.CENTER);
        stop.setImageTintList(ColorStateList.valueOf(Ui.ON_ACCENT));
        stop.setBackground(Ui.oval(Ui.ACCENT));
        stop.setOnClickListener(v -> actions.send());
        LayoutParams stopLp = new LayoutParams(Ui.dp(ctx, 40), Ui.dp(ctx, 40));
        stopLp.leftMargin = Ui.dp(ctx, 8);
        controls.addView(stop, stopLp);

        addView(controls, Ui.full());
        setBackground(Ui.outlined(ctx, Ui.CARD, 26, Ui.ACCENT, 1));
    }

    void begin(String stateText) {
        started = System.currentTimeMillis();
        state = stateText;
        // A non-null state starts the session in status mode with the flat wave.
        wave.live = stateText == null;
        heard.setText("");
        heard.setVisibility(GONE);
        wave.reset();
        tick();
    }

    /**
     * null = capturing. When capture resumes after a status was shown, the elapsed-time counter
     * restarts from zero.
     */
    void setState(String stateText) {
        if (stateText == null && state != null) started = System.currentTimeMillis();
        state = stateText;
        wave.live = stateText == null;
        tick();
    }

    void setHeard(String text) {
        heard.setText(text);
        // Null or empty text hides the line so it takes no space.
        heard.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    void level(float rms) {
        // Keeps the highest value until the ticker's next push records and clears it.
        wave.level = Math.max(wave.level, rms);
    }

    private void tick() {
        if (state != null) {
            status.setText(state);
            return;
        }
        // Whole seconds since started, as minutes:seconds: 75 s shows "1:15"; Locale.ROOT keeps
        // the digits ASCII.
        long sec = (System.currentTimeMillis() - started) / 1000;
        status.setText(String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The ticker starts with the window and is removed on detach, so a detached bar leaves no
        // repeating callback queued.
        post(ticker);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }
}

package app.hasi.assistant;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Three glowing sine curves whose amplitude follows the mic level; each further curve is
 * higher in frequency, moves faster and reaches less far. The level rises fast and decays
 * slowly so the curves don't stutter.
 */
final class VoiceWaves extends View {
    // The accent, then a light blue and a lavender.
    private static final int[] COLORS = {Ui.ACCENT, 0xFF7FD4FF, 0xFFB48CFF};

    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float level, target, phase;
    private boolean live;

    VoiceWaves(Context ctx) {
        super(ctx);
        // The blur mask filter needs a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        float density = ctx.getResources().getDisplayMetrics().density;
        glow.setStyle(Paint.Style.STROKE);
        glow.setStrokeWidth(4f * density);
        glow.setMaskFilter(new BlurMaskFilter(5f * density, BlurMaskFilter.Blur.NORMAL));
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(1.6f * density);
        line.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Loudness of the mic, 0..1; only the peak between frames is kept. */
    void level(float v) {
        // Holds the peak until the next frame, which eases toward it and decays it.
        target = Math.max(target, v);
    }

    /** Calm breathing while waiting, spikes only while listening. */
    void setLive(boolean on) {
        live = on;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), mid = getHeight() / 2f;
        // Level follows the peak (rises fast, falls slow).
        float aim = live ? target : 0.12f;
        // Rising uses 0.45 of the gap per frame and falling uses 0.12. The target itself shrinks
        // 15% per frame, so a lone spike fades out.
        level += (aim - level) * (target > level ? 0.45f : 0.12f);
        target *= 0.85f;
        phase += live ? 0.16f : 0.07f;

        // At least 12% of the half-height (minus 4 px). Full height is reached at level 1/1.4,
        // about 0.71.
        float amplitude = (0.12f + Math.min(1f, level * 1.4f) * 0.88f) * (mid - 4f);
        for (int i = 0; i < COLORS.length; i++) {
            // Curves 0..2 get reach 1, 0.78, 0.56 and 1.6, 2.15, 2.7 cycles across the width.
            float reachFactor = 1f - i * 0.22f;
            float frequency = 1.6f + i * 0.55f;
            float speed = 1f + i * 0.35f;
            float wavePhase = phase * speed + i * 2.1f;
            float reach = amplitude * reachFactor;
            path.reset();
            int steps = 48;
            for (int s = 0; s <= steps; s++) {
                float x = w * s / steps;
                // Envelope: the curves vanish at the edges.
                float envelope = (float) Math.pow(Math.sin(Math.PI * s / steps), 2);
                float y =
                        mid
                                + reach
                                        * envelope
                                        * (float)
                                                Math.sin(
                                                        2 * Math.PI * frequency * x / w
                                                                + wavePhase);
                if (s == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            int baseColor = COLORS[i];
            // Same RGB at alpha 0x99 for the blurred halo under the sharp line.
            glow.setColor(baseColor & 0xFFFFFF | 0x99000000);
            line.setColor(baseColor);
            canvas.drawPath(path, glow);
            canvas.drawPath(path, line);
        }
        // Each frame schedules the next. Once hidden the loop stops until something else redraws
        // the view.
        if (getVisibility() == VISIBLE) postInvalidateOnAnimation();
    }
}

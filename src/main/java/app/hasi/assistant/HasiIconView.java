/*
 * Draws an animated hexagonal emblem: a pulsing glow, six outer facets that grow in one after
 * another, a three-faced cube that gently swells, and a shine band late in each cycle. A looping
 * animator runs while the view is attached, stores its 0 to 1 fraction in a field and invalidates.
 * onDraw then maps the view to a 200-unit box and paints the layers in order, each reading that
 * fraction. All layers share one Paint and one Path, so each step sets shader and style before
 * drawing.
 */
package app.hasi.assistant;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

final class HasiIconView extends ImageView {
    /**
     * Vertices are computed around (CENTER, CENTER) and have CENTER subtracted before drawing,
     * because the canvas origin is moved to the view's middle.
     */
    private static final float CENTER = 100f;
    private static final float OUTER_RADIUS = 88f;
    private static final float INNER_RADIUS = 62f;
    private static final float CUBE_RADIUS = 40f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final ValueAnimator animator;
    private State state = State.NORMAL;
    /**
     * Animator fraction in [0, 1], written by the update listener and read by every draw step.
     */
    private float animation;

    HasiIconView(Context context) {
        super(context);
        setBackground(new ColorDrawable(Color.TRANSPARENT));
        setScaleType(ScaleType.CENTER_INSIDE);
        setWillNotDraw(false);
        // Linear timing with infinite repeats makes the fraction rise steadily over 4.2 s and then
        // start again from 0.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(4200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            this.animation = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    void setState(State state) {
        // A null state falls back to NORMAL; the invalidate repaints even while the animator is
        // stopped.
        this.state = state == null ? State.NORMAL : state;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The guard avoids restarting a running loop; detaching cancels it, so the next attach
        // starts it again.
        if (!animator.isStarted()) animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops the update callbacks, so a detached view no longer invalidates itself.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // Before layout the size is 0, which would give a zero scale, so nothing is drawn.
        if (size <= 0f) return;
        canvas.save();
        // Drawing coordinates are a 200x200 box centred on the view.
        float scale = size / 200f;
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.scale(scale, scale);

        // Later layers paint over earlier ones, so the glow sits behind and the shine on top.
        drawGlow(canvas);
        drawFacets(canvas);
        drawCube(canvas);
        drawShine(canvas);
        canvas.restore();
    }

    private void drawGlow(Canvas canvas) {
        float pulse = 0.5f + (float) Math.sin(animation * Math.PI * 2.0) * 0.5f;
        float glow = pulse * 0.35f + 0.2f;
        // The pulse maps the sine to 0..1, so glow runs 0.2..0.55; THINKING adds 0.2 with a 0.75
        // cap, e.g. the peak 0.55 becomes 0.75.
        float alpha = state == State.THINKING ? Math.min(0.75f, glow + 0.2f) : glow;
        int color = 0xFF16BCEB;
        paint.setShader(new RadialGradient(0f, 0f, 46f, withAlpha(color, alpha), Color.TRANSPARENT, Shader.TileMode.CLAMP));
        // The cube's outlines leave the shared paint stroking; the glow fills its disc.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(0f, 0f, 46f, paint);
        paint.setShader(null);
    }

    private void drawFacets(Canvas canvas) {
        // Facets i and 5 - i share a colour group, mirroring the colours across the vertical axis.
        int[] groups = {0, 1, 2, 2, 1, 0};
        for (int i = 0; i < 6; i++) {
            // The offset is i * 0.1, since 0.12 / 1.2 is 0.1; at animation 0.05 facet 0 gets 0.21
            // / 0.45 = 0.467, stagger 0.533, scale 0.716. At animation 0 every facet has scale 0.
            float stagger = 1f - Math.max(0f, Math.min(1f, (animation * 4.2f - i * 0.12f / 1.2f) / 0.45f));
            float scale = 1f - stagger * stagger;
            canvas.save();
            canvas.scale(scale, scale);
            drawOuterFacet(canvas, i, groups[i]);
            canvas.restore();
        }
    }

    /**
     * Fills the band between the outer and inner edges joining vertices index and index + 1, then
     * outlines it, leaving the paint stroking.
     */
    private void drawOuterFacet(Canvas canvas, int index, int group) {
        float[] a0 = point(OUTER_RADIUS, index);
        float[] a1 = point(OUTER_RADIUS, index + 1);
        float[] b1 = point(INNER_RADIUS, index + 1);
        float[] b0 = point(INNER_RADIUS, index);
        path.reset();
        path.moveTo(a0[0] - CENTER, a0[1] - CENTER);
        path.lineTo(a1[0] - CENTER, a1[1] - CENTER);
        path.lineTo(b1[0] - CENTER, b1[1] - CENTER);
        path.lineTo(b0[0] - CENTER, b0[1] - CENTER);
        path.close();
        paint.setShader(gradient(group));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f);
        paint.setColor(0x6699F1FF);
        canvas.drawPath(path, paint);
    }

    private void drawCube(Canvas canvas) {
        float breathe = 0.5f + (float) Math.sin(animation * Math.PI * 2.0) * 0.5f;
        // Uses the same sine as the glow, so the cube reaches its 1.06 scale when the glow peaks.
        float scale = 1f + breathe * 0.06f;
        canvas.save();
        canvas.scale(scale, scale);
        // Each face joins the centre to three consecutive vertices; starts 5, 1 and 3 cover all
        // six vertices, relying on point wrapping indices past 5.
        drawCubeFace(canvas, 5, 0);
        drawCubeFace(canvas, 1, 2);
        drawCubeFace(canvas, 3, 1);
        canvas.restore();
    }

    private void drawCubeFace(Canvas canvas, int start, int group) {
        float[] p0 = point(CUBE_RADIUS, start);
        float[] p1 = point(CUBE_RADIUS, start + 1);
        float[] p2 = point(CUBE_RADIUS, start + 2);
        float[] center = new float[]{CENTER, CENTER};
        path.reset();
        path.moveTo(center[0] - CENTER, center[1] - CENTER);
        path.lineTo(p0[0] - CENTER, p0[1] - CENTER);
        path.lineTo(p1[0] - CENTER, p1[1] - CENTER);
        path.lineTo(p2[0] - CENTER, p2[1] - CENTER);
        path.close();
        paint.setShader(gradient(group));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f);
        paint.setColor(0xAA99F1FF);
        canvas.drawPath(path, paint);
    }

    private void drawShine(Canvas canvas) {
        // The shine waits for the first 60% of the cycle, then runs over the last 40%; at
        // animation 0.8 progress is 0.5, so the offset is 130.
        float progress = animation < 0.6f ? 0f : (animation - 0.6f) / 0.4f;
        canvas.save();
        path.reset();
        for (int i = 0; i < 6; i++) {
            float[] point = point(OUTER_RADIUS, i);
            if (i == 0) path.moveTo(point[0] - CENTER, point[1] - CENTER);
            else path.lineTo(point[0] - CENTER, point[1] - CENTER);
        }
        path.close();
        // Clipping to the outer hexagon happens before the skew, so the clip stays unskewed and
        // the band shows only inside the emblem.
        canvas.clipPath(path);
        canvas.skew(-0.28f, 0f);
        float offset = progress * 260f;
        paint.setShader(new LinearGradient(-50f + offset, -10f, offset + 10f, -10f,
                new int[]{Color.TRANSPARENT, 0x8899DFFF, 0xDDC4F8FF, Color.TRANSPARENT},
                new float[]{0f, 0.3f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        // drawCube leaves the shared paint stroking; the band is filled.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(-50f, -10f, 10f, 210f, paint);
        paint.setShader(null);
        canvas.restore();
    }

    /**
     * The pairs chain, with each group's end colour starting the next group; any group other than
     * 0 or 1 gets the last pair.
     */
    private Shader gradient(int group) {
        int start;
        int end;
        if (group == 0) {
            start = 0xFF9C55F5;
            end = 0xFF4B219C;
        } else if (group == 1) {
            start = 0xFF4B219C;
            end = 0xFF316EEB;
        } else {
            start = 0xFF316EEB;
            end = 0xFF12BDEB;
        }
        return new LinearGradient(-80f, -80f, 80f, 80f, start, end, Shader.TileMode.CLAMP);
    }

    // Vertex of a hexagon centred at (CENTER, CENTER), starting at the top.
    private static float[] point(float radius, int index) {
        // Index 0 lands at -90 degrees, the top vertex, since screen y grows downward; index % 6
        // maps 6 back to 0.
        double angle = Math.toRadians(60.0 * (index % 6) - 90.0);
        return new float[]{
                CENTER + (float) Math.cos(angle) * radius,
                CENTER + (float) Math.sin(angle) * radius
        };
    }

    private static int withAlpha(int color, float alpha) {
        // Replaces the colour's top byte; alpha 0.55 gives round(140.25) = 140.
        int value = Math.round(alpha * 255f);
        return (color & 0x00FFFFFF) | (value << 24);
    }

    /**
     * Only THINKING is read, by drawGlow; the other values draw like NORMAL.
     */
    enum State {
        NORMAL, THINKING, BRACE, FIRED
    }
}

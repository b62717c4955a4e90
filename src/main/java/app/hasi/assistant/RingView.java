package app.hasi.assistant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Spinner ring: three accent arcs spinning at different speeds. Draws nothing while not spinning.
 */
final class RingView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF box = new RectF();
  private final float dp;
  private boolean spinning;
  private long start;

  RingView(Context context) {
    super(context);
    dp = context.getResources().getDisplayMetrics().density;
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
  }

  /** Start or stop the motion; the view is hidden while stopped. */
  void setSpinning(boolean spin) {
    // A repeated call does nothing, so the spin doesn't restart mid-motion.
    if (spinning == spin)
      return;
    spinning = spin;
    start = System.currentTimeMillis();
    setVisibility(spin ? View.VISIBLE : View.GONE);
    if (spin)
      postInvalidateOnAnimation();
  }

  @Override protected void onDraw(Canvas canvas) {
    if (!spinning)
      return;
    float time = (System.currentTimeMillis() - start) / 1000f;
    float cx = getWidth() / 2f, cy = getHeight() / 2f;
    // Each arc has its own speed in degrees per second (negative runs backwards), sweep and alpha.
    float[] speed = {260, -190, 330};
    float[] sweep = {95, 70, 55};
    int[] alpha = {235, 170, 120};
    for (int i = 0; i < 3; i++) {
      // The arcs are inset 2.5, 5.5 and 8.5 dp with strokes of 3.4, 2.7 and 2.0 dp, so they nest
      // without touching.
      float radius = Math.min(cx, cy) - (2.5f + i * 3) * dp;
      box.set(cx - radius, cy - radius, cx + radius, cy + radius);
      paint.setStrokeWidth((3.4f - i * 0.7f) * dp);
      paint.setColor(Theme.withAlpha(Ui.ACCENT, alpha[i]));
      // The starts are offset 0, 120 and 240 degrees. The backward arc gives negative angles,
      // which drawArc accepts.
      float begin = (time * speed[i] + i * 120) % 360;
      // The arcs breathe too: the length wanders instead of sitting still.
      float length = sweep[i] + (float) Math.sin(time * 2.6f + i) * 25;
      canvas.drawArc(box, begin, length, false, paint);
    }
    // This schedules the next frame. Once spinning is false, onDraw returns early and the loop
    // stops.
    postInvalidateOnAnimation();
  }
}

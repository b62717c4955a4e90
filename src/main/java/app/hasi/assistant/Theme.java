package app.hasi.assistant;

/** Colour arithmetic shared by the screens and the custom views. */
final class Theme {
    private Theme() {}

    /** The colour with its alpha replaced by alpha (0–255; values outside are clamped). */
    static int withAlpha(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }
}

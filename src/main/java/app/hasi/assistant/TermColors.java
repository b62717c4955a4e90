package app.hasi.assistant;

/** The terminal's palette. The terminal is dark in any app theme; against a light app it is a
 *  softer dark, and its cursor takes the app's accent. */
final class TermColors {
    private TermColors() {}

    static int DEFAULT_BG = 0xFF0F1113, DEFAULT_FG = 0xFFE3E5E8, CURSOR = 0xFF7FB4FF;

    static void apply(boolean dark, int accent) {
        DEFAULT_BG = dark ? 0xFF0F1113 : 0xFF1C1F24;
        DEFAULT_FG = 0xFFE3E5E8;
        CURSOR = accent;
    }
}

/*
 * Decides from a session's fields whether a failed run may be retried automatically, how long to
 * wait before each retry, and whether an error message looks like a passing transport failure.
 */
package app.hasi.assistant;

import java.util.Locale;

// Política pura de retomada: decide se uma nova tentativa automática é permitida.
final class RecoveryPolicy {
    static final int MAX_AUTOMATIC_RETRIES = 2;
    private static final long[] DELAYS_MS = {2500, 8000};

    private RecoveryPolicy() {}

    /**
     * A retry needs pending text, no flag asking for the user, no phone tool used in the run, and
     * fewer than two attempts so far.
     */
    static boolean canRetry(Sessions.Session s) {
        return !s.pendingText.isEmpty()
                && !s.recoveryNeedsUser
                && !s.runUsedPhoneTool
                && s.recoveryAttempts < MAX_AUTOMATIC_RETRIES;
    }

    static long delayMs(int attempts) {
        // Attempts are clamped to the table: 0 or less gives 2500ms, and 1 or more gives 8000ms.
        int index = Math.max(0, Math.min(attempts, DELAYS_MS.length - 1));
        return DELAYS_MS[index];
    }

    // Só erros de transporte/disponibilidade contam como transitórios.
    static boolean looksTransient(String message) {
        // A null message counts as empty and is not transient. Matching is a case-insensitive
        // substring test, so "503" or "eof" anywhere in the text counts.
        String m = message == null ? "" : message.toLowerCase(Locale.ROOT);
        return m.contains("timeout") || m.contains("timed out") || m.contains("connection")
                || m.contains("network") || m.contains("unavailable") || m.contains("broken pipe")
                || m.contains("eof") || m.contains("interrupted") || m.contains("closed")
                || m.contains("502") || m.contains("503") || m.contains("504");
    }
}

/*
 * Formats an action label with its elapsed time in short Portuguese text.
 */
package app.hasi.assistant;

final class ExecutionTrace {
    private ExecutionTrace() {
    }

    static String action(String label, long startedAt, long finishedAt) {
        if (startedAt <= 0) {
            return label;
        }
        // A non-positive start time returns the bare label, and a finish before the start counts
        // as zero.
        return label + " · " + duration(Math.max(0, finishedAt - startedAt));
    }

    static String duration(long milliseconds) {
        if (milliseconds < 1_000) {
            return "menos de 1s";
        }
        if (milliseconds < 60_000) {
            return (milliseconds / 1000) + "s";
        }
        // 125000 ms gives "2m 5s", 45000 ms gives "45s", and anything under 1000 ms gives "menos
        // de 1s".
        return (milliseconds / 60_000) + "m "
                + ((milliseconds / 1000) % 60) + "s";
    }
}

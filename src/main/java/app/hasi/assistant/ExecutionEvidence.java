/*
 * Tracks whether a phone-acting tool ran since the last screen observation. Each recordTool call
 * updates one flag, requiresVerification reports it, and reset clears it.
 */
package app.hasi.assistant;

final class ExecutionEvidence {
    private boolean verificationPending;

    void recordTool(String toolName) {
        String tool = toolName == null ? "" : toolName;
        // Observation is tested first, so "mcp__phone__read_screen" clears the flag even though it
        // also carries the phone prefix.
        if (isObservation(tool)) {
            verificationPending = false;
            return;
        }
        if (isPhoneAction(tool)) verificationPending = true;
    }

    boolean requiresVerification() {
        return verificationPending;
    }

    void reset() {
        verificationPending = false;
    }

    private static boolean isObservation(String tool) {
        return tool.endsWith("read_screen") || tool.endsWith("screenshot");
    }

    private static boolean isPhoneAction(String tool) {
        return tool.startsWith("mcp__phone__")
                && !tool.endsWith("list_apps")
                && !tool.endsWith("get_location")
                && !tool.endsWith("confirm")
                && !tool.endsWith("ask")
                && !tool.endsWith("notify");
    }
}

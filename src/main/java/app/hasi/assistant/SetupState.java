package app.hasi.assistant;

import android.content.Context;

import java.io.File;

/**
 * Whether an agent is signed in: the credentials its CLI keeps inside the app's Linux, the same
 * files Account reads. A file check, cheap enough for the dictation and review paths.
 */
final class SetupState {
    private SetupState() {}

    static boolean signedIn(Context ctx, String agent) {
        File f = credentials(ctx, agent);
        return Linux.installed(ctx) && f != null && f.length() > 0;
    }

    /** Where each agent CLI keeps its login inside Linux; null for an unknown agent. */
    static File credentials(Context ctx, String agent) {
        String path = "claude".equals(agent) ? "root/.claude/.credentials.json"
                : "codex".equals(agent) ? "root/.codex/auth.json"
                : "opencode".equals(agent) ? "root/.local/share/opencode/auth.json" : null;
        return path == null ? null : new File(Linux.root(ctx), path);
    }
}

/*
 * Keeps local data and a per-user copy on the control-plane server in step, with all network work
 * on a background thread. enqueue runs a full sync: if the server holds no state it is seeded from
 * the local snapshot, otherwise the server state is written over local stores. upload only pushes
 * the local snapshot and the agent and skill tables. Both run on one single-thread executor, so
 * syncs and uploads run one at a time in the order they were queued. Every failure is logged, not
 * thrown.
 */
package app.hasi.assistant;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Single background synchronizer. Network failure never blocks the local UI. */
final class CloudSyncManager {
    /**
     * One worker thread, so a sync and an upload never touch the stores at the same time.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private CloudSyncManager() {}

    static void enqueue(Context context) {
        // Only the application context goes to the worker, which may run after the caller's
        // context is gone.
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                sync(app);
            } catch (Exception e) {
                // Cloud sync is an optional mirror of local data, not a UI dependency.
                Log.w("HASi", "Sincronização indisponível", e);
            }
        });
    }

    /** Sube el estado local y las tablas personales en segundo plano. */
    static void upload(Context context) {
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                // Without a signed-in session the task returns quietly and sends nothing.
                if (!AuthStore.hasSession(app)) return;
                ControlPlaneClient client = new ControlPlaneClient(app);
                client.uploadUserState(snapshot(app));
                uploadPersonalTables(app, client);
            } catch (Exception e) {
                Log.w("HASi", "Sincronização indisponível", e);
            }
        });
    }

    /**
     * Errors are caught here, so an agent or skill failure does not undo or report the state
     * upload that already ran.
     */
    private static void uploadPersonalTables(Context app, ControlPlaneClient client) {
        try {
            JSONArray agents = AgentStore.agentsForServer(app);
            // Empty lists are skipped, and no request is made for them.
            if (agents.length() > 0) client.uploadAgents(agents);
            JSONArray skills = AgentStore.skillsForServer(app);
            if (skills.length() > 0) client.uploadSkills(skills);
        } catch (Exception e) {
            Log.w("HASi", "Sincronização de agentes indisponível", e);
        }
    }

    private static void sync(Context context) throws Exception {
        if (!AuthStore.hasSession(context)) return;
        ControlPlaneClient client = new ControlPlaneClient(context);
        // A missing "state" key, or an empty object such as {}, counts as no remote state and
        // takes the seeding branch.
        JSONObject remote = client.downloadUserState().optJSONObject("state");
        if (remote == null || remote.length() == 0) {
            // Sin estado remoto: restaura los agentes y sube el estado local.
            restorePersonalTables(context, client);
            client.uploadUserState(snapshot(context));
            uploadPersonalTables(context, client);
            return;
        }
        // When remote state exists it takes precedence. The personal tables are restored first and
        // the state is applied over them; nothing is uploaded.
        restorePersonalTables(context, client);
        restore(context, remote);
    }

    /**
     * Errors are swallowed here, so sync still goes on to upload or restore the main state.
     */
    private static void restorePersonalTables(Context app,
            ControlPlaneClient client) {
        try {
            JSONArray agents = client.downloadAgents();
            if (agents != null && agents.length() > 0) {
                AgentStore.restoreAgents(app, agents);
            }
            JSONArray skills = client.downloadSkills();
            if (skills != null && skills.length() > 0) {
                AgentStore.restoreSkills(app, skills);
            }
        } catch (Exception e) {
            Log.w("HASi", "Restauração de agentes indisponível", e);
        }
    }

    /**
     * The keys written here are the ones restore reads back: preferences, skills, memories and
     * routines.
     */
    private static JSONObject snapshot(Context context) throws Exception {
        return new JSONObject()
                .put("version", 1)
                .put("preferences", Prefs.cloudJson(context))
                .put("skills", SkillStore.cloudJson(context))
                .put("memories", MemoryStore.cloudJson(context))
                .put("routines", RoutineStore.cloudJson(context));
    }

    /**
     * Each section is optional. A missing key leaves that local store unchanged.
     */
    private static void restore(Context context, JSONObject state) throws Exception {
        JSONObject preferences = state.optJSONObject("preferences");
        if (preferences != null) Prefs.restoreCloud(context, preferences);
        JSONArray skills = state.optJSONArray("skills");
        if (skills != null) SkillStore.restoreCloud(context, skills);
        JSONArray memories = state.optJSONArray("memories");
        if (memories != null) MemoryStore.restoreCloud(context, memories);
        JSONArray routines = state.optJSONArray("routines");
        if (routines != null) RoutineStore.restoreCloud(context, routines);
        // Runs after the memory restore, so it works on the memories just written.
        MemoryStore.syncToLinux(context);
    }
}

package app.hasi.assistant;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The local chats, one JSON file each under files/chats, so they survive a restart. Only
 * ChatHub reads and writes them, on the main thread.
 */
final class Sessions {
    private Sessions() {}

    /** One step the agent took in a turn: a tool call with its times (0 end = still running). */
    static final class Step {
        final String id, label;
        final long startedAt;
        long finishedAt;

        Step(String id, String label, long startedAt, long finishedAt) {
            this.id = id;
            this.label = label;
            this.startedAt = startedAt;
            this.finishedAt = finishedAt;
        }
    }

    /** A line of the chat: "user", "assistant" or "error", with its files and tool steps. */
    static final class Message {
        final String role;
        String text;
        final long at;
        final List<String> files = new ArrayList<>();
        final List<Step> steps = new ArrayList<>();
        /** A phone action ran and no later screen read confirmed it (ExecutionEvidence). */
        boolean unverified;

        Message(String role, String text, long at) {
            this.role = role;
            this.text = text;
            this.at = at;
        }
    }

    /** One local chat with one agent ("opencode", "claude" or "codex"). */
    static final class Session {
        final String id, agent;
        String title = "Novo chat";
        /** The chat's model id, null for the agent's own default. */
        String model;
        /** The agent CLI's own session id, resumed on the next turn. */
        String cliSession;
        long updatedAt;
        final List<Message> messages = new ArrayList<>();

        // Run state; not saved, since no run survives the process.
        boolean running;
        /** What the running turn is doing, shown under the messages; null when idle. */
        String status;
        /** The user text of the run in progress, kept so that a retry can send it again. */
        String pendingText = "";
        List<String> pendingFiles;
        boolean recoveryNeedsUser, runUsedPhoneTool;
        int recoveryAttempts;
        /** The approval or question the agent waits on (phone tools), null when none. */
        String cardKind, cardText;
        String[] cardOptions;
        String cardAnswer;

        Session(String id, String agent) {
            this.id = id;
            this.agent = agent;
        }

        Message last() {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    static Session create(String agent) {
        Session s = new Session(UUID.randomUUID().toString(), agent);
        s.updatedAt = System.currentTimeMillis();
        return s;
    }

    private static File dir(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "chats");
        dir.mkdirs();
        return dir;
    }

    /** Every saved chat; a damaged file is skipped rather than losing the others. */
    static List<Session> load(Context ctx) {
        List<Session> out = new ArrayList<>();
        File[] files = dir(ctx).listFiles((d, name) -> name.endsWith(".json"));
        if (files == null) return out;
        for (File f : files) {
            try {
                out.add(fromJson(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    static void save(Context ctx, Session s) {
        File dir = dir(ctx);
        File tmp = new File(dir, s.id + ".tmp");
        // Written aside and renamed, so a crash mid-write keeps the previous copy.
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(toJson(s).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return;
        }
        tmp.renameTo(new File(dir, s.id + ".json"));
    }

    private static JSONObject toJson(Session s) throws Exception {
        JSONArray messages = new JSONArray();
        for (Message m : s.messages) {
            JSONArray steps = new JSONArray();
            for (Step st : m.steps)
                steps.put(new JSONObject().put("id", st.id).put("label", st.label)
                        .put("start", st.startedAt).put("end", st.finishedAt));
            messages.put(new JSONObject().put("role", m.role).put("text", m.text).put("at", m.at)
                    .put("files", new JSONArray(m.files)).put("steps", steps).put("unverified", m.unverified));
        }
        return new JSONObject().put("id", s.id).put("agent", s.agent).put("title", s.title)
                .put("model", s.model == null ? JSONObject.NULL : s.model)
                .put("cli", s.cliSession == null ? JSONObject.NULL : s.cliSession)
                .put("updated", s.updatedAt).put("messages", messages);
    }

    private static Session fromJson(JSONObject o) throws Exception {
        Session s = new Session(o.getString("id"), o.getString("agent"));
        s.title = o.optString("title", s.title);
        s.model = o.isNull("model") ? null : o.optString("model", null);
        s.cliSession = o.isNull("cli") ? null : o.optString("cli", null);
        s.updatedAt = o.optLong("updated");
        JSONArray messages = o.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject j = messages.getJSONObject(i);
            Message m = new Message(j.getString("role"), j.optString("text"), j.optLong("at"));
            m.unverified = j.optBoolean("unverified");
            JSONArray files = j.optJSONArray("files");
            for (int k = 0; files != null && k < files.length(); k++) m.files.add(files.getString(k));
            JSONArray steps = j.optJSONArray("steps");
            for (int k = 0; steps != null && k < steps.length(); k++) {
                JSONObject st = steps.getJSONObject(k);
                m.steps.add(new Step(st.optString("id"), st.optString("label"), st.optLong("start"), st.optLong("end")));
            }
            // A reply cut off by the app's end before any output would only show a placeholder.
            if (!"assistant".equals(m.role) || !m.text.isEmpty() || !m.steps.isEmpty()) s.messages.add(m);
        }
        return s;
    }
}

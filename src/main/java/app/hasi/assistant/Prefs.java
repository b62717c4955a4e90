package app.hasi.assistant;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The app's settings, in one SharedPreferences file. Getters give the default a caller relies on
 * when nothing was chosen. The user's choices travel with the HASi account (cloudJson /
 * restoreCloud); state that only makes sense on this phone stays here.
 */
final class Prefs {
    private static final String FILE = "hasi_prefs";
    /** Device-local keys: never uploaded, never overwritten by a restore. */
    private static final Set<String> LOCAL = new HashSet<>(Arrays.asList(
            "bank_paused", "update_checked_at", "update_notified", "term_awake"));

    private Prefs() {}

    private static SharedPreferences p(Context c) {
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** "chat", "read" or "execute"; null when the user made no explicit choice for the app. */
    static String appSafety(Context c, String pkg) { return p(c).getString("safety_" + pkg, null); }

    /** null clears the choice, so the suggested mode applies again. */
    static void setAppSafety(Context c, String pkg, String mode) {
        if (mode == null) p(c).edit().remove("safety_" + pkg).apply();
        else p(c).edit().putString("safety_" + pkg, mode).apply();
    }

    static boolean autonomousDefault(Context c) { return p(c).getBoolean("autonomous_default", true); }
    static void setAutonomousDefault(Context c, boolean v) { p(c).edit().putBoolean("autonomous_default", v).apply(); }

    static boolean agentsTapHasi(Context c) { return p(c).getBoolean("agents_tap_hasi", false); }
    static void setAgentsTapHasi(Context c, boolean v) { p(c).edit().putBoolean("agents_tap_hasi", v).apply(); }

    static boolean guardBuiltin(Context c) { return p(c).getBoolean("guard_builtin", true); }
    static void setGuardBuiltin(Context c, boolean v) { p(c).edit().putBoolean("guard_builtin", v).apply(); }

    /** JSON array text of the list named key ("ask", "allow", "seen"); "" when none. */
    static String guardList(Context c, String key) { return p(c).getString("guard_" + key, ""); }
    static void setGuardList(Context c, String key, String json) { p(c).edit().putString("guard_" + key, json).apply(); }

    static boolean bankGuard(Context c) { return p(c).getBoolean("bank_guard", false); }
    static void setBankGuard(Context c, boolean v) { p(c).edit().putBoolean("bank_guard", v).apply(); }

    /** The user's own bank apps, besides the built-in list. */
    static Set<String> bankPackages(Context c) {
        return new HashSet<>(p(c).getStringSet("bank_packages", new HashSet<>()));
    }
    static void setBankPackages(Context c, Set<String> pkgs) { p(c).edit().putStringSet("bank_packages", new HashSet<>(pkgs)).apply(); }

    static boolean bankPaused(Context c) { return p(c).getBoolean("bank_paused", false); }
    static void setBankPaused(Context c, boolean v) { p(c).edit().putBoolean("bank_paused", v).apply(); }

    /** The user has once held the bubble open, so its peek no longer teaches that. */
    static boolean bubbleHeld(Context c) { return p(c).getBoolean("bubble_held", false); }
    static void setBubbleHeld(Context c) { p(c).edit().putBoolean("bubble_held", true).apply(); }

    static boolean termAwake(Context c) { return p(c).getBoolean("term_awake", false); }
    static void setTermAwake(Context c, boolean v) { p(c).edit().putBoolean("term_awake", v).apply(); }

    static float termFont(Context c) { return p(c).getFloat("term_font", 13f); }
    static void setTermFont(Context c, float sp) { p(c).edit().putFloat("term_font", sp).apply(); }

    /** The model new chats of this backend start with; null when the backend's default applies. */
    static String defaultModel(Context c, String backend) { return p(c).getString("model_" + backend, null); }
    static void setDefaultModel(Context c, String backend, String id) { p(c).edit().putString("model_" + backend, id).apply(); }

    /** "same", "claude" or "codex". */
    static String reviewer(Context c) { return p(c).getString("reviewer", "same"); }
    static void setReviewer(Context c, String v) { p(c).edit().putString("reviewer", v).apply(); }

    /** "phone", "claude" or "chatgpt". */
    static String voiceEngine(Context c) { return p(c).getString("voice_engine", "phone"); }
    static void setVoiceEngine(Context c, String v) { p(c).edit().putString("voice_engine", v).apply(); }

    /** The main dictation language; never null. */
    static String voiceLang(Context c) { return p(c).getString("voice_lang", "pt-BR"); }
    static void setVoiceLang(Context c, String tag) { p(c).edit().putString("voice_lang", tag).apply(); }

    /** Every language the user speaks, comma-separated; at least the main one. */
    static String voiceLangs(Context c) { return p(c).getString("voice_langs", voiceLang(c)); }
    static void setVoiceLangs(Context c, String tags) { p(c).edit().putString("voice_langs", tags).apply(); }

    /** "phone" or "chatgpt". */
    static String speechEngine(Context c) { return p(c).getString("speech_engine", "phone"); }
    static void setSpeechEngine(Context c, String v) { p(c).edit().putString("speech_engine", v).apply(); }

    static String speechVoice(Context c) { return p(c).getString("speech_voice", "juniper"); }
    static void setSpeechVoice(Context c, String id) { p(c).edit().putString("speech_voice", id).apply(); }

    static boolean updateNotices(Context c) { return p(c).getBoolean("update_notices", true); }
    static void setUpdateNotices(Context c, boolean v) { p(c).edit().putBoolean("update_notices", v).apply(); }

    static long updateCheckedAt(Context c) { return p(c).getLong("update_checked_at", 0); }
    static void setUpdateCheckedAt(Context c, long at) { p(c).edit().putLong("update_checked_at", at).apply(); }

    static String updateNotified(Context c) { return p(c).getString("update_notified", ""); }
    static void setUpdateNotified(Context c, String version) { p(c).edit().putString("update_notified", version).apply(); }

    /** The user's choices as JSON, for the account's cloud copy. */
    static JSONObject cloudJson(Context c) throws JSONException {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, ?> e : p(c).getAll().entrySet()) {
            if (LOCAL.contains(e.getKey())) continue;
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof Set ? new org.json.JSONArray((Set<?>) v) : v);
        }
        return out;
    }

    /** Writes back what cloudJson gave; keys it does not hold stay as they are. */
    static void restoreCloud(Context c, JSONObject json) throws JSONException {
        SharedPreferences.Editor e = p(c).edit();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String k = it.next();
            if (LOCAL.contains(k)) continue;
            Object v = json.get(k);
            if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
            else if (v instanceof String) e.putString(k, (String) v);
            else if (v instanceof Number) e.putFloat(k, ((Number) v).floatValue());
            else if (v instanceof org.json.JSONArray) {
                Set<String> set = new HashSet<>();
                for (int i = 0; i < ((org.json.JSONArray) v).length(); i++) set.add(((org.json.JSONArray) v).getString(i));
                e.putStringSet(k, set);
            }
        }
        e.apply();
    }
}

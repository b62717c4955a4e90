package app.hasi.assistant;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The HASi account's session on this phone: the control plane's tokens, the e-mail shown, the last
 * device heartbeat and this installation's id. Read from the main thread and from workers;
 * SharedPreferences is safe for both.
 */
final class AuthStore {
    private AuthStore() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("hasi_auth", Context.MODE_PRIVATE);
    }

    static boolean hasSession(Context c) { return refreshToken(c) != null; }

    /** null when signed out. */
    static String accessToken(Context c) { return prefs(c).getString("access", null); }

    /** null when signed out. */
    static String refreshToken(Context c) { return prefs(c).getString("refresh", null); }

    static void save(Context c, String access, String refresh) {
        prefs(c).edit().putString("access", access).putString("refresh", refresh).commit();
    }

    /** Drops the tokens and what belongs to the signed-in account; the installation id stays. */
    static void clear(Context c) {
        prefs(c).edit().remove("access").remove("refresh").remove("email").remove("touch_at").commit();
    }

    static long touchAt(Context c) { return prefs(c).getLong("touch_at", 0); }
    static void setTouchAt(Context c, long at) { prefs(c).edit().putLong("touch_at", at).apply(); }

    static String email(Context c) { return prefs(c).getString("email", ""); }
    static void setEmail(Context c, String email) { prefs(c).edit().putString("email", email).apply(); }

    /** Stable for the life of the install, so the server can tell this phone apart. */
    static synchronized String installationId(Context c) {
        String id = prefs(c).getString("installation_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs(c).edit().putString("installation_id", id).commit();
        }
        return id;
    }
}

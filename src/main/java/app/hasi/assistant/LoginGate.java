package app.hasi.assistant;

import android.content.Context;

/**
 * Ends the HASi session on this phone when the server no longer accepts it, when the user signs
 * out or revokes this device. The screens read AuthStore, so they show their signed-out state
 * from here on. Safe on any thread.
 */
final class LoginGate {
    private LoginGate() {}

    static void sessionLost(Context context) {
        AuthStore.clear(context);
    }
}

package app.hasi.assistant;

import android.app.Application;

/** The application Robolectric runs the tests and the start in: the phone's key store stand-in is in. */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        stubs.AndroidKeyStore.install();
    }
}

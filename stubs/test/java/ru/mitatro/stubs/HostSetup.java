package ru.mitatro.stubs;

// Stands in for the device and network around the app on the Robolectric host: installs the
// AndroidKeyStore stand-in, gives the device an ANDROID_ID, starts the stand-in server on
// 127.0.0.1 and points the app's server settings (system properties read by BuildConfig) at it.

import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import javax.net.ssl.HttpsURLConnection;

public final class HostSetup {
    public static final String ANDROID_ID = "9774d56d682e549c";
    private static StandInServer current;

    private HostSetup() {
    }

    /**
     * Call from a test's @Before (or the start command) once the application exists. Stops the
     * server of an earlier call and returns a new one with fresh state (one seeded owner).
     */
    public static synchronized StandInServer start() {
        StandInKeyStore.install();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        if (current != null) current.stop();
        try {
            current = new StandInServer();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
        System.setProperty("mitatro.api.base", current.baseUrl());
        System.setProperty("mitatro.update.base", current.baseUrl());
        System.setProperty("mitatro.fallback.address", "127.0.0.1");
        HttpsURLConnection.setDefaultSSLSocketFactory(current.clientContext().getSocketFactory());
        return current;
    }
}

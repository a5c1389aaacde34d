package ru.mitatro.app;

/** Build constants (written by hand: nothing in the build generates this class). */
public final class BuildConfig {
    public static final String VERSION_NAME = "0.4.36";
    public static final int VERSION_CODE = 41;
    public static final String API_BASE_URL = "https://api.example";
    public static final String UPDATE_BASE_URL = "https://updates.example";
    public static final String FALLBACK_ADDRESS = "203.0.113.10";

    private BuildConfig() {
    }

    // The servers can be set from JVM system properties; they are read at each use.
    public static String apiBaseUrl() {
        return System.getProperty("mitatro.api.base", API_BASE_URL);
    }

    public static String updateBaseUrl() {
        return System.getProperty("mitatro.update.base", UPDATE_BASE_URL);
    }

    public static String fallbackAddress() {
        return System.getProperty("mitatro.fallback.address", FALLBACK_ADDRESS);
    }
}

package de.fendabex.tafel.launcher;

/**
 * Auto-generated build time constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.fendabex.tafel.launcher";
    public static final String BUILD_TYPE = "release";
    public static final String DEFAULT_SERVER_URL = "https://board-server.example";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
}

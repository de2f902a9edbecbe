/*
 * Holds the OkHttp cache subdirectory name and the 5–50 MiB bounds on its size.
 */
package ph.com.telvanix.smac.core;

public final class Config {

    public static final String OK_HTTP_CACHE_DIR = "OkHttp";

    public static final long MIN_CACHE_SIZE = 5 * 1024 * 1024; // 5MiB
    public static final long MAX_CACHE_SIZE = 50 * 1024 * 1024; // 50MiB

    private Config() {
    }
}

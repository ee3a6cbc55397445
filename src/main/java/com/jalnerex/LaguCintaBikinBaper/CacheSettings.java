package com.jalnerex.LaguCintaBikinBaper;

/**
 * The audio cache's settings. The app ships with caching on and with queued tracks downloaded
 * automatically; nothing changes them at run time.
 */
public final class CacheSettings {
    /**
     * Both are fixed constants, so any branch taken when they are false never runs.
     */
    private static final boolean CACHE_ENABLED = true;
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    // Cached files are used, and tracks may be downloaded into the cache
    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    // Items left QUEUED are downloaded when a screen syncs with the cache
    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}

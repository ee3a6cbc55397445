package com.jalnerex.LaguCintaBikinBaper;

/**
 * One entry of the audio cache, kept by AudioCacheMap under its source URI: the path of the stored
 * file, the download or playback state, the "cached" flag (the file is in and counts) and the saved
 * playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Empty, not null, until a file is stored.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean cached;
    public int progress;

    /**
     * A fresh entry: no file, state NONE, not cached, position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

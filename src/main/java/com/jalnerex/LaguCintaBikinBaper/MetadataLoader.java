package com.jalnerex.LaguCintaBikinBaper;

/**
 * The cache side of a screen's connection to AudioCacheService, which implements it.
 */
public interface MetadataLoader {
    // Told of every change of an item's state in the cache
    interface CacheStatusListener {
        /**
         * Called once per change, with the item's cache key.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}

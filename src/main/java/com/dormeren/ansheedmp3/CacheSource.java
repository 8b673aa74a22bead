package com.dormeren.ansheedmp3;

/**
 * Answers the cache state and the saved play position of a track, keyed by its uri.
 */
public interface CacheSource {

    /** Hears every change of a cached track's state. */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);
}

package com.dormeren.ansheedmp3;

/**
 * The cache entry of one remote track: its download state, whether it is kept, and its file.
 */
public class CacheItem {

    /** State of a cached track; sent in broadcasts by name. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, ERROR, CANCELLED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** True when a finished download is kept. */
    public boolean locked;
    public String fileName;

    /** Shared placeholder for "no entry" (state NONE). */
    public static CacheItem empty() {
        return EMPTY;
    }
}

package com.dormeren.ansheedmp3;

import android.content.Context;

/**
 * The cache entry of one remote track: its download state, whether it is kept, and its file.
 */
public class CacheItem {

    /** State of a cached track; sent in broadcasts by name. */
    public enum CacheState {
        NONE(0),
        QUEUED(R.string.cache_item_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_item_downloaded),
        READY(0),
        STREAMING(R.string.cache_item_streaming),
        PLAYING(R.string.cache_item_playing),
        PAUSED(R.string.cache_item_paused),
        STOPPED(0),
        ERROR(R.string.cache_item_error),
        CANCELLED(R.string.cache_item_cancelled);

        private final int label;

        CacheState(final int label) {
            this.label = label;
        }

        /** The text shown for this state; "" for NONE, and for READY and STOPPED, which the screens show as "". */
        public String getLabel(final Context context) {
            return label == 0 ? "" : context.getString(label);
        }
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

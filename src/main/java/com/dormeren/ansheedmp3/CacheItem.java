package com.dormeren.ansheedmp3;

import android.content.Context;

/**
 * The cache entry of one remote track: its download state, whether it is kept, and its file.
 */
public class CacheItem {

    /** State of a cached track; sent in broadcasts by name. */
    public enum CacheState {
        NONE(0),
        QUEUED(R.string.status_downloading),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(0),
        READY(0),
        STREAMING(R.string.audio_context_menu_stream),
        PLAYING(R.string.audio_context_menu_play),
        PAUSED(R.string.audio_context_menu_pause),
        STOPPED(R.string.audio_context_menu_stop),
        ERROR(R.string.error_unable_to_start_download),
        CANCELLED(R.string.audio_context_menu_cancel_download);

        private final int label;

        CacheState(final int label) {
            this.label = label;
        }

        /** The text shown for this state; "" for the states that show none. */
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

package com.dormeren.ansheedmp3;

/**
 * Receives the tags a track-info task read, on the main thread.
 */
public interface TrackInfoListener {

    /** The tags, or null when they could not be read. */
    void onTrackInfo(TrackInfo info);
}

package com.dormeren.ansheedmp3;

import android.widget.Toast;

/** Used when we can't get an info object for a track. */
final class TrackInfoFailedRunnable implements Runnable {

    final Podcast32483 podcast;

    TrackInfoFailedRunnable(Podcast32483 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

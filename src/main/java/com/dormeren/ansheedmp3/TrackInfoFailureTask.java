/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dormeren.ansheedmp3;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {

    final Podcast32479 podcast;

    TrackInfoFailureTask(Podcast32479 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 on the podcast screen and then shows a long toast saying track info could not be
 * fetched.
 */
package com.dormeren.ansheedmp3;

import android.widget.Toast;

final class Podcast32477ToastRunnable implements Runnable {
    final Podcast32477 podcast;

    Podcast32477ToastRunnable(Podcast32477 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // The podcast screen serves as the toast's Context.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got; the podcast's
 * pending task and item are left as they are.
 */
package com.dormeren.ansheedmp3;

import android.widget.Toast;

final class Podcast32487ToastRunnable implements Runnable {
    final Podcast32487 podcast;
    
    Podcast32487ToastRunnable(final Podcast32487 podcast) {
        super();
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 of Podcast32485 and shows a long toast, with Podcast32485 as its Context, saying
 * the track information could not be got.
 */
package com.dormeren.ansheedmp3;

import android.widget.Toast;

final class Podcast32485ToastRunnable implements Runnable {
    final Podcast32485 outer;
    Podcast32485ToastRunnable(Podcast32485 podcast) {
        outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

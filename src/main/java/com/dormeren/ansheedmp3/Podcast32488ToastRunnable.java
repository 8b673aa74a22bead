package com.dormeren.ansheedmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
final class Podcast32488ToastRunnable implements Runnable {
    private final Podcast32488 outer;

    Podcast32488ToastRunnable(Podcast32488 podcast32488) {
        outer = podcast32488;
    }

    @Override
    final public void run() {
        // Close Getting track info dialog and tell user we were unable to get information
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 of Podcast32481 and shows a long toast, with Podcast32481 as its Context, saying
 * the track information could not be got.
 */
package com.dormeren.ansheedmp3;

import android.widget.Toast;

final class Podcast32481ToastRunnable implements Runnable {
    
	final Podcast32481 podcast;

	Podcast32481ToastRunnable(final Podcast32481 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

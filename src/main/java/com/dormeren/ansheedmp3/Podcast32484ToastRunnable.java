/*
 * Reports a failed track info lookup by removing dialog 3 on Podcast32484 and then showing a long
 * toast, with the podcast as Context.
 */
package com.dormeren.ansheedmp3;

import android.widget.Toast;

final class Podcast32484ToastRunnable implements Runnable {
	final 
	Podcast32484 podcast;

	Podcast32484ToastRunnable(Podcast32484 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}

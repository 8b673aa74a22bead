/*
 * Closes dialog 3 on the podcast screen, then shows a long toast saying track info could not be
 * fetched, using the podcast as the Context.
 */
package com.dormeren.ansheedmp3;

import android.widget.Toast;

final class Podcast32478ToastRunnable implements Runnable {


    Podcast32478ToastRunnable(Podcast32478 podcast)
    {
        super();
        this.podcast = podcast;
    }

	@Override
	public final void run() {
	      podcast.removeDialog(3);
	      Toast.makeText(
	              podcast,
	              R.string.unable_to_get_track_info,
	              Toast.LENGTH_LONG).show();
	}
	
    final Podcast32478 podcast;
}

/*
 * Holds only its owning Podcast32482, which is both the dialog host and the Context the toast is
 * built from.
 */
package com.dormeren.ansheedmp3;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the unable_to_get_track_info message.
 */
final class Podcast32482ToastRunnable implements Runnable
{
	
	Podcast32482ToastRunnable(Podcast32482 podcast32482)
	{
		podcast = podcast32482;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Podcast32482 podcast;
}

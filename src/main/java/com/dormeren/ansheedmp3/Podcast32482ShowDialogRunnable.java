/*
 * Opens Podcast32482's track-info dialog 2 for one AudioItem without any tags. It closes dialog 3
 * and ends the pending lookup, takes the title and description from the item, and blanks artist,
 * album, year and shoutcast.
 */
package com.dormeren.ansheedmp3;

final class Podcast32482ShowDialogRunnable implements Runnable
{
	
	Podcast32482ShowDialogRunnable(Podcast32482 podcast32482, AudioItem anAudioItem)
	{
		podcast = podcast32482;
		item = anAudioItem;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.pendingItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		// This matches what Podcast32482TrackInfoCallback does with a null TrackInfo.
		podcast.showDialog(2);
	}
	
	final Podcast32482 podcast;
	final AudioItem item;
}

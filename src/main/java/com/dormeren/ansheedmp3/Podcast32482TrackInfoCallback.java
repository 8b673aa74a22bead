/*
 * Receives the tags looked up for one AudioItem and fills Podcast32482's track-info fields from
 * them, then opens dialog 2 after closing dialog 3 and clearing the pending task and item.
 */
package com.dormeren.ansheedmp3;

final class Podcast32482TrackInfoCallback implements TrackInfoListener
{
	
	Podcast32482TrackInfoCallback(Podcast32482 podcast32482, AudioItem anAudioItem)
	{
		podcast = podcast32482;
		item = anAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.pendingItem = null;
		// The title comes from the item, not from TrackInfo.title.
		podcast.trackInfoTitle = item.title;
		// Null means the tags could not be read, so the fields get empty strings.
		if (info != null)
		{
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
	
	final Podcast32482 podcast;
	final AudioItem item;
}

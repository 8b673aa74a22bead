package com.dormeren.ansheedmp3;

/**
 * Fills the track info fields for one item and shows dialog 2 once the info arrives.
 */
final class Podcast32482$16 implements TrackInfoCallback
{
	
	Podcast32482$16(Podcast32482 podcast32482, AudioItem anAudioItem)
	{
		podcast = podcast32482;
		item = anAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		podcast.removeDialog(3);
		Podcast32482.access$4700(podcast);
		podcast.trackInfoTitle = item.title;
		// Without info, artist, album and year are blanked so values from a previous item are not
		// shown.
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
		Podcast32482.access$4500(podcast);
		// All fields and the flag are set before showDialog(2) is called.
		podcast.showingTrackInfo = true;
		Podcast32482.access$4900(podcast);
		podcast.showDialog(2);
	}
	
	final Podcast32482 podcast;
	final AudioItem item;
}

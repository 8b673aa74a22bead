/*
 * Turns the tag lookup for one AudioItem into Podcast32481's track-info state and opens dialog 2.
 * It closes dialog 3 and clears the pending task and item. It takes the title and description from
 * the item and the artist, album and year from the tags.
 */
package com.dormeren.ansheedmp3;

final class Podcast32481TrackInfoCallback implements TrackInfoListener {
    
	final AudioItem item;
    
	final Podcast32481 podcast;

	Podcast32481TrackInfoCallback(final Podcast32481 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = this.item.title;
		// A null TrackInfo means the tags could not be read, so the three fields become empty
		// strings rather than null.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = this.item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}

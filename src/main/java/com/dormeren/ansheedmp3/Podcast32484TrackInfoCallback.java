/*
 * Receives the tags read for one AudioItem and copies them into Podcast32484's track fields, then
 * opens dialog 2. Artist, album and year come from the tags. The title and description come from
 * the item. Shoutcast is always blank.
 */
package com.dormeren.ansheedmp3;

final class Podcast32484TrackInfoCallback implements TrackInfoListener {
	final 
	Podcast32484 podcast;
	final 
	AudioItem item;

	Podcast32484TrackInfoCallback(Podcast32484 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed and the pending lookup cleared before the fields are filled.
		this.podcast.removeDialog(3);
		this.podcast.pendingTask = null;
		this.podcast.pendingAudioItem = null;

		// The title always comes from the item, even though TrackInfo carries a title of its own.
		this.podcast.trackTitle = this.item.title;

		// A null TrackInfo means the tags could not be read, so the fields become "" instead of
		// null.
		if (trackInfo != null) {
			this.podcast.trackArtist = trackInfo.artist;
			this.podcast.trackAlbum = trackInfo.album;
			this.podcast.trackYear = trackInfo.year;
		} else {
			this.podcast.trackArtist = "";
			this.podcast.trackAlbum = "";
			this.podcast.trackYear = "";
		}

		this.podcast.trackShoutcast = "";
		this.podcast.trackDescription = this.item.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}

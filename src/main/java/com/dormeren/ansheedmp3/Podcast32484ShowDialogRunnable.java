/*
 * Opens Podcast32484's track-info dialog 2 for one AudioItem with no tags. It closes dialog 3 and
 * clears pendingTask and pendingAudioItem. The title and description come from the item, and
 * artist, album, year and shoutcast are blank.
 */
package com.dormeren.ansheedmp3;

final class Podcast32484ShowDialogRunnable implements Runnable {
	final 
	Podcast32484 podcast;
	final 
	AudioItem item;

	Podcast32484ShowDialogRunnable(Podcast32484 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		this.podcast.pendingTask = null;
		this.podcast.pendingAudioItem = null;
		this.podcast.trackTitle = this.item.title;
		this.podcast.trackArtist = "";
		this.podcast.trackAlbum = "";
		this.podcast.trackYear = "";
		this.podcast.trackShoutcast = "";
		this.podcast.trackDescription = this.item.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		// Called last, after every track field has been set for this item.
		this.podcast.showDialog(2);
		}
}

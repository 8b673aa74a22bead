/*
 * Opens the podcast's track-info dialog without lookup results. It closes dialog 3, drops the
 * pending task and item, and shows only the item's title and description.
 */
package com.dormeren.ansheedmp3;

final class Podcast32481ShowDialogRunnable implements Runnable {
    
	final AudioItem item;
    
	final Podcast32481 podcast;

	Podcast32481ShowDialogRunnable(final Podcast32481 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast text are blanked so that no earlier track's values
		// remain.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = this.item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}

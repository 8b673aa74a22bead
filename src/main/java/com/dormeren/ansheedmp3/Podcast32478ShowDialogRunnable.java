/*
 * Fallback display for one item: it stops tracking the pending lookup, fills the shared track info
 * fields on its owner and swaps dialog 3 for dialog 2.
 */
package com.dormeren.ansheedmp3;

/**
 * Opens dialog 2 with only the item's title and description. All other fields are emptied.
 */
final class Podcast32478ShowDialogRunnable implements Runnable {


    Podcast32478ShowDialogRunnable(Podcast32478 podcast, AudioItem item)
    {
        super();
        this.podcast = podcast;
        this.item = item;
    }

	@Override
	public final void run() {
      podcast.removeDialog(3);
      podcast.pendingTrackInfoTask = null; podcast.pendingAudioItem = null;
      
      podcast.trackInfoTitle = item.title;
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription =
          item.description;
      
      // The scroll position is reset to the top so that an offset left by a previous item is not
      // reused.
      podcast.trackInfoScrollY = 0;
      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
	}
	
    final Podcast32478 podcast;
    final AudioItem item;
}

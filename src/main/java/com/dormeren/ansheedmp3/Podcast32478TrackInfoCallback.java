/*
 * Opens the podcast's track-info dialog once a lookup ends. It closes dialog 3, clears the pending
 * task and item, fills the trackInfo fields from the item and the result, resets the scroll to the
 * top, and shows dialog 2.
 */
package com.dormeren.ansheedmp3;

final class Podcast32478TrackInfoCallback implements TrackInfoListener {


    Podcast32478TrackInfoCallback(Podcast32478 podcast, AudioItem item)
    {
        super();
        this.podcast = podcast;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
      podcast.removeDialog(3);
      podcast.pendingTrackInfoTask = null; podcast.pendingAudioItem = null;
      podcast.trackInfoTitle = item.title;
      
      // On a null result, artist, album and year become empty strings, so the dialog still opens.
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
      podcast.trackInfoDescription =
          item.description;
      
      podcast.trackInfoScrollY = 0;
      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
	}

    final Podcast32478 podcast;
    final AudioItem item;
}

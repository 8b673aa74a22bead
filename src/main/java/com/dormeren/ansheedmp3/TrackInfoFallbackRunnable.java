/*
 * Swaps dialog 3 for dialog 2 on the podcast screen, filling the track-info fields from the item's
 * own title and description and leaving artist, album, year and shoutcast as empty strings.
 */
package com.dormeren.ansheedmp3;

/** Shows the track info dialog without artist, album and year. */
final class TrackInfoFallbackRunnable implements Runnable {

    final Podcast32483 podcast;
    final AudioItem item;

    TrackInfoFallbackRunnable(Podcast32483 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfo = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Each shown track starts with its scroll offset at 0.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}

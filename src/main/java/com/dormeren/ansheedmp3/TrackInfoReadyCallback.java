/*
 * When track info arrives, removes dialog 3, fills the podcast screen's track-info fields and
 * shows dialog 2. Artist, album and year come from the info, while title and description come from
 * the item.
 */
package com.dormeren.ansheedmp3;

final class TrackInfoReadyCallback implements TrackInfoListener {
    final Podcast32483 podcast;
    final AudioItem item;

    TrackInfoReadyCallback(Podcast32483 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfo = null;
        podcast.trackInfoTitle = item.title;
        // A null result leaves empty strings rather than nulls, the same values the fallback
        // runnable sets.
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
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
